import javax.microedition.lcdui.*;
// SKELETON
public class Config {
    public static Object handler;
    public static Object create() { return null;}
    public static void setOwner(NetworkWorker a0) {}
}
