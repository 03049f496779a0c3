import javax.microedition.lcdui.*;
// SKELETON
public class Network {
    public static void configure(Object a0, Object a1) {}
    public static void connect(String a0, String a1, int a2) {}
    public static void disconnect() {}
    public static boolean isOpen() { return false;}
    public static void send(Packet a0) {}
}
