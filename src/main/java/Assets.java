import javax.microedition.lcdui.Font;

// The map screen's shared font and step sizes.
public final class Assets {
    // The map title on the loading screen and the soft-key labels of the bar.
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Pixels the cursor moves on each 60 ms pass of the run loop while an arrow is held.
    public static final int cursorStep = 4;
    // Pixels the map pans on each pass while 2, 4, 6 or 8 is held.
    public static final int panStep = 8;
}
