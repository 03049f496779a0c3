import javax.microedition.lcdui.*;
// SKELETON
public class Trail {
    public Trail(MapView a0) {}
    public int pointCount;
    public int polygonCount;
    public void addPolygon(short[] a0, int a1) {}
    public void draw(Graphics a0) {}
}
