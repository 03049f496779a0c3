import javax.microedition.lcdui.*;
// SKELETON
public class Marker {
    public Marker(int a0, int a1) {}
    public void draw(int a0, int a1, Graphics a2) {}
    public void zoomIn(int a0, int a1) {}
    public void zoomOut(int a0, int a1) {}
}
