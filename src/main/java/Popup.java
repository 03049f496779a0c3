import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text labels on the map and the box of the message bubble.
public final class Popup {

    // A label in a filled box; the anchor (LEFT or RIGHT with TOP or BOTTOM) says which corner x, y is.
    public static void drawLabel(String text, int x, int y, int anchor, int bgColor, int fgColor, Graphics g) {
        Font f = MainCanvas.smallFont;
        int w = f.stringWidth(text) + 4;
        int h = f.getHeight() + 2;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(fgColor);
        g.setFont(f);
        g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    // A rounded box with a border; the caller writes the text into it. A suffix goes at its bottom right.
    public static void draw(Graphics g, int x, int y, int w, int h, int border, int bg, int text, String suffix) {
        g.setColor(bg);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(border);
        g.drawRoundRect(x, y, w, h, 8, 8);
        if (suffix.length() > 0) {
            g.setColor(text);
            g.drawString(suffix, x + w - 4, y + h - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
