import javax.microedition.lcdui.Graphics;

// A short zoom mark at the cursor: a box that grows after zoom in and shrinks after zoom out.
public final class Marker {

    private static final int FRAMES = 4;
    private final int width;
    private final int height;
    private int x;
    private int y;
    // Paints left to draw; 0 when idle.
    private int frame;
    private boolean zoomingIn;

    public Marker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void zoomIn(int x, int y) {
        start(x, y, true);
    }

    public void zoomOut(int x, int y) {
        start(x, y, false);
    }

    private void start(int x, int y, boolean in) {
        this.x = x;
        this.y = y;
        zoomingIn = in;
        frame = FRAMES;
    }

    // g is translated by -offset, so the screen point x, y lies at offset + x, y.
    public void draw(int offsetX, int offsetY, Graphics g) {
        if (frame == 0) {
            return;
        }
        int size = zoomingIn ? FRAMES + 1 - frame : frame;
        --frame;
        int w = width * size / 8;
        int h = height * size / 8;
        g.setColor(0xBB0000);
        g.drawRect(offsetX + x - w / 2, offsetY + y - h / 2, w, h);
    }
}
