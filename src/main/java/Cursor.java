import javax.microedition.lcdui.Graphics;

// The map cursor: a crosshair at a screen position inside the map area above the bar.
public final class Cursor {

    private final MainCanvas canvas;
    public int cursorX;
    public int cursorY;
    // 2, 4, 6 and 8 pan the map only while the cursor is active.
    public boolean active = true;

    public Cursor(MainCanvas canvas) {
        this.canvas = canvas;
    }

    // Moves by dx, dy, kept on the map area; the coordinate label follows as in MapView.panBy.
    public void move(int dx, int dy) {
        int x = Math.max(0, Math.min(MapView.width - 1, cursorX + dx));
        int y = Math.max(0, Math.min(MapView.height - 1, cursorY + dy));
        if (x == cursorX && y == cursorY) {
            return;
        }
        cursorX = x;
        cursorY = y;
        MapView m = canvas.mapView;
        float lon = m.nodeLongitude(MapView.unscaleX(m.offsetX + x));
        float lat = m.nodeLatitude(MapView.unscaleY(m.offsetY + y));
        canvas.leftLabel = lon + "," + lat;
    }

    // Puts the cursor at the screen point x, y.
    public void setAnchor(int x, int y) {
        move(x - cursorX, y - cursorY);
    }

    public void paint(Graphics g) {
        int x = cursorX;
        int y = cursorY;
        g.setColor(0xBB0000);
        g.drawLine(x - 8, y, x - 3, y);
        g.drawLine(x + 3, y, x + 8, y);
        g.drawLine(x, y - 8, x, y - 3);
        g.drawLine(x, y + 3, x, y + 8);
        g.drawRect(x - 1, y - 1, 2, 2);
    }
}
