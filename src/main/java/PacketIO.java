import javax.microedition.lcdui.*;
// SKELETON
public class PacketIO {
    public static int readInt(Packet a0) { return 0;}
    public static long readLong(Packet a0) { return 0;}
    public static String readString(Packet a0) { return null;}
    public static void writeInt(int a0, Packet a1) {}
    public static void writeString(String a0, Packet a1) {}
}
