import javax.microedition.lcdui.*;
// SKELETON
public class Popup {
    public static void draw(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, String a8) {}
    public static void drawLabel(String a0, int a1, int a2, int a3, int a4, int a5, Graphics a6) {}
}
