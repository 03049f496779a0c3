import javax.microedition.lcdui.*;
// SKELETON
public class CameraPanel {
    public CameraPanel(MapView a0) {}
    public static int panelHeight;
    public boolean visible;
    public void activate() {}
    public void addUser(String a0) {}
    public void handleKey(int a0) {}
    public void paint(Graphics a0) {}
    public void put(String a0, String a1) {}
    public void reset() {}
}
