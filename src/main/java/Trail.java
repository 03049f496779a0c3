import javax.microedition.lcdui.Graphics;

// The map's filled areas (parks, water): polygons over the map's nodes, drawn as triangle fans.
public final class Trail {

    public int polygonCount;
    public int pointCount;

    private MapView mapView;
    // polygon i: its node indexes and its colour
    private short[][] polygons = new short[8][];
    private int[] colors = new int[8];

    public Trail(MapView mapView) {
        this.mapView = mapView;
    }

    public final void addPolygon(short[] nodes, int rgb) {
        if (polygonCount == colors.length) {
            short[][] morePolygons = new short[polygonCount * 2][];
            int[] moreColors = new int[polygonCount * 2];
            System.arraycopy(polygons, 0, morePolygons, 0, polygonCount);
            System.arraycopy(colors, 0, moreColors, 0, polygonCount);
            polygons = morePolygons;
            colors = moreColors;
        }
        polygons[polygonCount] = nodes;
        colors[polygonCount++] = rgb;
        pointCount += nodes.length;
    }

    // Fills each polygon in map pixels as a fan from its first node.
    public final void draw(Graphics g) {
        for (int i = 0; i < polygonCount; i++) {
            short[] p = polygons[i];
            g.setColor(colors[i]);
            for (int k = 2; k < p.length; k++) {
                g.fillTriangle(mapView.screenX(p[0]), mapView.screenY(p[0]), mapView.screenX(p[k - 1]),
                        mapView.screenY(p[k - 1]), mapView.screenX(p[k]), mapView.screenY(p[k]));
            }
        }
    }
}
