import javax.microedition.lcdui.Graphics;

// The street layer: segments and their names, drawing, picking, the name search and the route between two flags.
public final class SpriteLayer implements Runnable {

    // street width in map units per lineType
    private static final int[] STREET_WIDTH = { 10, 14, 18, 26 };

    // segment i joins nodes lineX[i] and lineY[i]; lineType[i] is the kind of street
    public short lineCount;
    public short[] lineX;
    public short[] lineY;
    public byte[] lineType;

    // name i spans segments nameStart[i] up to nameStart[i + 1]
    public short nameCount;
    public String[] names;
    public short[] nameStart;

    // prepare() builds the node links in the background; progress counts nodes
    public boolean loading;
    public int progress;

    // picked segment (-1 = none) and the picked point in map units
    public int selected = -1;
    public int selectedX;
    public int selectedY;

    // flag nodes (-1 = none) and their map points
    public int startFlag = -1;
    public int endFlag = -1;
    public short startX;
    public short startY;
    public short endX;
    public short endY;

    /**
     * The route: path holds the nodes between the flags from the end side back to the start side,
     * pathLines[k] the segment that ends at path[k - 1] (pathLines[0] ends at the end flag).
     */
    public short[] path;
    public int pathLength;
    public short[] pathLines;
    public String routeDescription;

    // sent with an addevent request (MenuController.addEvent)
    public int userX;
    public int userY;

    private MapView mapView;
    // pixel width per lineType at the current zoom
    private int[] widths = new int[4];
    // segments of node n are links[first[n]] up to links[first[n + 1]]
    private int[] first;
    private short[] links;

    public SpriteLayer(MapView mapView) {
        this.mapView = mapView;
    }

    // Makes room for the counts that loadMap has just read.
    public final void allocate() {
        lineX = new short[lineCount];
        lineY = new short[lineCount];
        lineType = new byte[lineCount];
        names = new String[nameCount];
        nameStart = new short[nameCount + 1];
    }

    // Builds the node links for the route search in the background.
    public final void prepare() {
        progress = 0;
        loading = true;
        new Thread(this).start();
    }

    // Lists each node's segments; the route search waits for this.
    public final void run() {
        int n = mapView.nodeCount;
        int[] start = new int[n + 1];
        for (int i = 0; i < lineCount; i++) {
            start[lineX[i]]++;
            start[lineY[i]]++;
        }
        for (int i = 1; i <= n; i++) {
            start[i] += start[i - 1];
            progress = i;
        }
        // Filling each node's block from its end leaves start[v] at the beginning of node v's block.
        short[] list = new short[start[n]];
        for (int i = 0; i < lineCount; i++) {
            list[--start[lineX[i]]] = (short) i;
            list[--start[lineY[i]]] = (short) i;
        }
        first = start;
        links = list;
        loading = false;
        findRoute();
    }

    // Sets the street widths for the current zoom.
    public final void rescale() {
        for (int i = 0; i < 4; i++) {
            widths[i] = MapView.scaleX(STREET_WIDTH[i]) + 1;
        }
    }

    public final void release() {
        lineX = null;
        lineY = null;
        lineType = null;
        names = null;
        nameStart = null;
        first = null;
        links = null;
        path = null;
        routeDescription = null;
        startFlag = -1;
        endFlag = -1;
        selected = -1;
        mapView.canvas.softKeyBar.setEnabled(false);
    }

    // Draws the streets, the route and the street names inside the given map-pixel rectangle.
    public final void draw(int left, int top, int width, int height, int zoom, Graphics g) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < lineCount; i++) {
                int w = widths[lineType[i]];
                g.setColor(pass == 0 ? MapView.SHADOW_COLOR : MapView.PALETTE[lineType[i]]);
                drawSegment(i, pass == 0 ? w + 2 : w, left, top, width, height, g);
            }
        }
        if (path != null) {
            g.setColor(MapView.HIGHLIGHT_COLOR);
            for (int k = 0; k <= pathLength; k++) {
                drawSegment(pathLines[k], widths[lineType[pathLines[k]]], left, top, width, height, g);
            }
        }
        g.setFont(Assets.font);
        g.setColor(0x404040);
        for (int i = 0; i < nameCount; i++) {
            // A name is written along its longest segment when that is longer than the text.
            int longest = 0;
            int x = 0;
            int y = 0;
            for (int s = nameStart[i]; s < nameStart[i + 1]; s++) {
                int x1 = mapView.screenX(lineX[s]);
                int y1 = mapView.screenY(lineX[s]);
                int x2 = mapView.screenX(lineY[s]);
                int y2 = mapView.screenY(lineY[s]);
                int length = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
                if (length > longest) {
                    longest = length;
                    x = (x1 + x2) / 2;
                    y = (y1 + y2) / 2;
                }
            }
            if (longest > g.getFont().stringWidth(names[i])) {
                g.drawString(names[i], x, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    // Draws segment i as a band of w parallel lines, with round ends, if it meets the rectangle.
    private void drawSegment(int i, int w, int left, int top, int width, int height, Graphics g) {
        int x1 = mapView.screenX(lineX[i]);
        int y1 = mapView.screenY(lineX[i]);
        int x2 = mapView.screenX(lineY[i]);
        int y2 = mapView.screenY(lineY[i]);
        if (Math.max(x1, x2) + w < left || Math.min(x1, x2) - w > left + width
                || Math.max(y1, y2) + w < top || Math.min(y1, y2) - w > top + height) {
            return;
        }
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        for (int k = -w / 2; k < w - w / 2; k++) {
            if (steep) {
                g.drawLine(x1 + k, y1, x2 + k, y2);
            } else {
                g.drawLine(x1, y1 + k, x2, y2 + k);
            }
        }
        if (w > 2) {
            g.fillArc(x1 - w / 2, y1 - w / 2, w, w, 0, 360);
            g.fillArc(x2 - w / 2, y2 - w / 2, w, w, 0, 360);
        }
    }

    public final void drawStart(Graphics g) {
        drawFlag(MapView.scaleX(startX), MapView.scaleY(startY), 0x00a000, g);
    }

    public final void drawEnd(Graphics g) {
        drawFlag(MapView.scaleX(endX), MapView.scaleY(endY), 0xd00000, g);
    }

    private static void drawFlag(int x, int y, int color, Graphics g) {
        g.setColor(0);
        g.drawLine(x, y, x, y - 14);
        g.setColor(color);
        g.fillTriangle(x + 1, y - 14, x + 1, y - 6, x + 10, y - 10);
    }

    // Selects the named segment nearest to map pixel (mapX, mapY), within 12 pixels, and shows its name.
    public final void pick(int mapX, int mapY) {
        int px = MapView.unscaleX(mapX);
        int py = MapView.unscaleY(mapY);
        long best = MapView.unscaleX(12);
        best *= best;
        int name = -1;
        for (int i = 0; i < nameCount; i++) {
            if (names[i].length() == 0) {
                continue;
            }
            for (int s = nameStart[i]; s < nameStart[i + 1]; s++) {
                int ax = mapView.nodeCenterX(lineX[s]);
                int ay = mapView.nodeCenterY(lineX[s]);
                long dx = mapView.nodeCenterX(lineY[s]) - ax;
                long dy = mapView.nodeCenterY(lineY[s]) - ay;
                long len = dx * dx + dy * dy;
                // t is the nearest point's place along the segment, in 1/1024ths
                long t = len == 0 ? 0 : Math.min(1024, Math.max(0, ((px - ax) * dx + (py - ay) * dy) * 1024 / len));
                int qx = (int) (ax + dx * t / 1024);
                int qy = (int) (ay + dy * t / 1024);
                long d = (long) (px - qx) * (px - qx) + (long) (py - qy) * (py - qy);
                if (d <= best) {
                    best = d;
                    name = i;
                    selected = s;
                    selectedX = qx;
                    selectedY = qy;
                }
            }
        }
        if (name > -1) {
            mapView.canvas.setMessage(names[name]);
        }
    }

    // Centres the map on the middle segment of the first street with this name and selects it.
    public final void findByName(String name) {
        for (int i = 0; i < nameCount; i++) {
            if (nameStart[i] < nameStart[i + 1] && names[i].equals(name)) {
                int s = (nameStart[i] + nameStart[i + 1] - 1) / 2;
                int x = (mapView.nodeCenterX(lineX[s]) + mapView.nodeCenterX(lineY[s])) / 2;
                int y = (mapView.nodeCenterY(lineX[s]) + mapView.nodeCenterY(lineY[s])) / 2;
                mapView.centerOn(x, y);
                selected = s;
                selectedX = x;
                selectedY = y;
                mapView.canvas.setMessage(name);
                return;
            }
        }
    }

    // The name index whose span holds the segment.
    public final short nameIndex(short segment) {
        short i = (short) (nameCount - 1);
        while (nameStart[i] > segment) {
            i--;
        }
        return i;
    }

    public final void placeStart() {
        startFlag = nearestNode();
        startX = (short) mapView.nodeCenterX(startFlag);
        startY = (short) mapView.nodeCenterY(startFlag);
        findRoute();
    }

    public final void placeEnd() {
        endFlag = nearestNode();
        endX = (short) mapView.nodeCenterX(endFlag);
        endY = (short) mapView.nodeCenterY(endFlag);
        findRoute();
    }

    // The street node nearest to the cursor.
    private int nearestNode() {
        int x = MapView.unscaleX(mapView.offsetX + mapView.canvas.cursor.cursorX);
        int y = MapView.unscaleY(mapView.offsetY + mapView.canvas.cursor.cursorY);
        int node = -1;
        long best = Long.MAX_VALUE;
        // both ends of every segment
        for (int i = 0; i < 2 * lineCount; i++) {
            int n = (i & 1) == 0 ? lineX[i >> 1] : lineY[i >> 1];
            long dx = mapView.nodeCenterX(n) - x;
            long dy = mapView.nodeCenterY(n) - y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                node = n;
            }
        }
        return node;
    }

    // The node at the other end of segment s from node v.
    private int otherEnd(int s, int v) {
        return lineX[s] == v ? lineY[s] : lineX[s];
    }

    // Dijkstra from the start flag over the segments by their length; no route leaves path null.
    private void findRoute() {
        path = null;
        routeDescription = null;
        mapView.needsRedraw = true;
        if (startFlag == -1 || endFlag == -1 || links == null) {
            return;
        }
        int n = mapView.nodeCount;
        int[] dist = new int[n];
        short[] via = new short[n];
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) {
            dist[i] = Integer.MAX_VALUE;
            via[i] = -1;
        }
        dist[startFlag] = 0;
        while (true) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && dist[i] != Integer.MAX_VALUE && (u == -1 || dist[i] < dist[u])) {
                    u = i;
                }
            }
            if (u == -1 || u == endFlag) {
                break;
            }
            done[u] = true;
            for (int k = first[u]; k < first[u + 1]; k++) {
                short s = links[k];
                int v = otherEnd(s, u);
                int dx = mapView.nodeX[v] - mapView.nodeX[u];
                int dy = mapView.nodeY[v] - mapView.nodeY[u];
                int d = dist[u] + (int) Math.sqrt((double) dx * dx + (double) dy * dy);
                if (d < dist[v]) {
                    dist[v] = d;
                    via[v] = s;
                }
            }
        }
        // Start equal to end, or an end the search never reached: no route.
        if (via[endFlag] != -1) {
            int m = 0;
            for (int v = endFlag; v != startFlag; m++) {
                v = otherEnd(via[v], v);
            }
            short[] nodes = new short[m - 1];
            short[] lines = new short[m];
            int v = endFlag;
            for (int k = 0; k < m; k++) {
                lines[k] = via[v];
                v = otherEnd(via[v], v);
                if (k < m - 1) {
                    nodes[k] = (short) v;
                }
            }
            // The streets from the start, each once in a row.
            StringBuffer text = new StringBuffer();
            String last = "";
            for (int k = m - 1; k >= 0; k--) {
                String name = names[nameIndex(lines[k])];
                if (name.length() > 0 && !name.equals(last)) {
                    text.append(text.length() > 0 ? "\n" : "").append(name);
                    last = name;
                }
            }
            pathLines = lines;
            pathLength = m - 1;
            routeDescription = text.toString();
            path = nodes;
        }
        mapView.canvas.softKeyBar.setEnabled(path != null);
    }
}
