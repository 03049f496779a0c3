import javax.microedition.lcdui.Graphics;

// A pop-up menu over the map beside the cursor; subclasses fill the items and run the chosen one.
public abstract class MapState {

    public MapView mapView;
    public String[] items = new String[9];
    public int itemCount;
    public int selectedIndex;
    // First item shown when not all fit.
    public int scrollTop;
    public int lineHeight;
    private int menuWidth;
    // Items shown at once.
    private int rows;

    public abstract void execute();

    // Measures the items; a menu that sets no lineHeight gets the small font's height plus 4.
    public void layout() {
        if (lineHeight == 0) {
            lineHeight = MainCanvas.smallFont.getHeight() + 4;
        }
        menuWidth = 0;
        for (int i = 0; i < itemCount; ++i) {
            menuWidth = Math.max(menuWidth, MainCanvas.smallFont.stringWidth(items[i]));
        }
        menuWidth += 12;
        rows = Math.min(itemCount, MapView.height / lineHeight);
    }

    public void moveUp() {
        if (selectedIndex > 0) {
            --selectedIndex;
        }
        if (selectedIndex < scrollTop) {
            scrollTop = selectedIndex;
        }
    }

    public void moveDown() {
        if (selectedIndex < itemCount - 1) {
            ++selectedIndex;
        }
        if (selectedIndex >= scrollTop + rows) {
            scrollTop = selectedIndex - rows + 1;
        }
    }

    // Right of the cursor, or left of it when there is no room, and kept inside the map area.
    public void paint(Graphics g) {
        int cx = mapView.canvas.cursor.cursorX;
        int h = rows * lineHeight;
        int x = cx + 8;
        if (x + menuWidth > MapView.width) {
            x = Math.max(0, cx - 8 - menuWidth);
        }
        int y = Math.max(0, Math.min(mapView.canvas.cursor.cursorY - h / 2, MapView.height - h - 1));
        g.setFont(MainCanvas.smallFont);
        g.setColor(0xffffff);
        g.fillRect(x, y, menuWidth, h);
        for (int r = 0; r < rows; ++r) {
            int i = scrollTop + r;
            if (i == selectedIndex) {
                g.setColor(0x095498);
                g.fillRect(x, y + r * lineHeight, menuWidth, lineHeight);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            g.drawString(items[i], x + 6, y + r * lineHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x6D6D6D);
        g.drawRect(x, y, menuWidth, h);
    }
}
