import javax.microedition.lcdui.Graphics;

// The bar under the map with the two soft-key labels; a tap on either half acts as that soft key.
public final class Bounds2 {

    private final MainCanvas canvas;
    // Set whenever the bar must be drawn again, e.g. after another screen covered it.
    public boolean needsRepaint = true;
    // Holds the account soft key back, so -7 reaches the map, which shows the route description.
    public boolean blocked;

    public Bounds2(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // Switches the right soft key between the route (on) and the account menu (off).
    public void setEnabled(boolean on) {
        blocked = on;
        needsRepaint = true;
    }

    // A point in the bar is a tap on its soft key, left to the run loop as pendingKey.
    public boolean contains(int x, int y) {
        if (y < canvas.screenHeight - canvas.bottomBarHeight) {
            return false;
        }
        canvas.pendingKey = x < canvas.screenWidth / 2 ? -6 : -7;
        return true;
    }

    public void paint(Graphics g) {
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        int top = canvas.screenHeight - canvas.bottomBarHeight;
        int y = top + (canvas.bottomBarHeight - Assets.font.getHeight()) / 2;
        g.setColor(0x095498);
        g.fillRect(0, top, canvas.screenWidth, canvas.bottomBarHeight);
        g.setColor(0xffffff);
        g.setFont(Assets.font);
        g.drawString(Labels.menu, 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(blocked ? Labels.detail : Labels.account, canvas.screenWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
    }
}
