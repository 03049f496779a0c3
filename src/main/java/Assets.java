import javax.microedition.lcdui.*;
// SKELETON
public class Assets {
    public static int cursorStep;
    public static Font font;
    public static int panStep;
}
