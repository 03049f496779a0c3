import javax.microedition.lcdui.*;
// SKELETON
public abstract class MapState {
    public int itemCount;
    public String[] items = new String[9];
    public int lineHeight;
    public MapView mapView;
    public int scrollTop;
    public int selectedIndex;
    public void execute() {}
    public void layout() {}
    public void moveDown() {}
    public void moveUp() {}
    public void paint(Graphics a0) {}
}
