import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The strip of users along the bottom of the map: the snap menu's Add user fills it and put gives a
 * user the value the server resolved. Fire on the strip makes it take the keys (the map is busy):
 * left and right pick a user, fire or a soft key gives the keys back.
 */
public final class CameraPanel {

    public static int panelHeight = 20;
    public boolean visible;
    private final MapView mapView;
    private final Vector users = new Vector();
    private final Hashtable values = new Hashtable();
    // The highlighted user while the strip has the keys, else -1.
    private int selected = -1;

    public CameraPanel(MapView mapView) {
        this.mapView = mapView;
    }

    public void addUser(String name) {
        if (!users.contains(name)) {
            users.addElement(name);
        }
        visible = true;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    // Empties the strip and gives the keys back to the map.
    public void reset() {
        users.removeAllElements();
        values.clear();
        visible = false;
        selected = -1;
        mapView.busy = false;
    }

    public void activate() {
        selected = 0;
        mapView.busy = true;
    }

    public void handleKey(int keyCode) {
        if (keyCode == -3 && selected > 0) {
            --selected;
        } else if (keyCode == -4 && selected < users.size() - 1) {
            ++selected;
        } else if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
            selected = -1;
            mapView.busy = false;
        }
    }

    // One cell per user, "name value", starting at the highlighted one.
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int top = MapView.height - panelHeight;
        g.setFont(MainCanvas.smallFont);
        g.setColor(0xffffff);
        g.fillRect(0, top, MapView.width, panelHeight);
        int x = 0;
        for (int i = Math.max(0, selected); i < users.size() && x < MapView.width; ++i) {
            String name = (String) users.elementAt(i);
            String value = (String) values.get(name);
            String text = value == null ? name : name + ' ' + value;
            int w = MainCanvas.smallFont.stringWidth(text) + 8;
            g.setColor(i == selected ? 0x095498 : 0xCAE3FF);
            g.fillRect(x + 1, top + 2, w - 2, panelHeight - 4);
            g.setColor(i == selected ? 0xffffff : 0);
            g.drawString(text, x + 4, top + (panelHeight - MainCanvas.smallFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += w;
        }
        g.setColor(0x6D6D6D);
        g.drawLine(0, top, MapView.width, top);
    }
}
