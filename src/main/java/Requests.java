import javax.microedition.lcdui.*;
// SKELETON
public class Requests {
    public static void sendMapStatus(String a0, String a1, String a2, String a3, String a4, String a5, int a6, String a7) {}
}
