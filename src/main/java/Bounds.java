import javax.microedition.lcdui.*;
// SKELETON
public class Bounds {
    public static boolean contains(int a0, int a1, int a2, int a3, int a4, int a5) { return false;}
}
