/*
 * Renders a scrollable, zoomable map on a MIDP canvas and turns key and pointer input into camera
 * moves, selections, route flags and a route animation. loadMap parses a map resource or file
 * section by section into node arrays, the street layer, trail polygons and a place table, and
 * sets loaded only once every section check passes. Until then, paintMap draws only the background
 * grid. refreshBuffer draws the map into an off-screen image anchored at the current offset, and
 * paintMap draws that image translated by the offset, then adds the selection and animation
 * overlays. The static zoom shift feeds every scale and unscale conversion, and clampOffset keeps
 * the offset in range after each move.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Core map renderer. Owns the viewport, camera scroll, zoom, node projection, and draws the map, trail, streets, and flag overlays.
public final class MapView {

    private static int BACKGROUND_COLOR = 0xe1e1e1;
    public static int HIGHLIGHT_COLOR = 0xff6161;
    public static int SHADOW_COLOR = 0xbcb2a1;
    public static int[] PALETTE = { 0xffffff, 0xffffff, 0xffffff, 0xfffa73 };
    /**
     * Raw node coordinates centred on zero, one entry per node, both arrays sized by the header
     * node count; nodeCenterX and nodeCenterY shift them into map space before any scaling.
     */
    public short[] nodeX;
    public short[] nodeY;
    public short nodeCount;
    public short mapWidth;
    public short mapHeight;

    /**
     * Map width and height scaled to the current zoom, cached by updateViewBounds; clampOffset and
     * paintAt compare them with the screen size to choose between centring the map and limiting
     * overscroll.
     */
    private int viewWidth;
    private int viewHeight;
    public ActionMenu cursorMenu;
    public ActionState snapMenu;

    /**
     * Null while no menu is open; the fire key sets it to snapMenu or cursorMenu, and the next
     * fire press runs execute on it and clears it.
     */
    public MapState activeMenu;
    public CameraPanel panel;

    public MainCanvas canvas;

    private Image buffer;
    public SpriteLayer streets;
    public FlagTable places;
    private Trail trail;

    public int offsetX;
    public int offsetY;

    /**
     * Static, so the static helpers and other classes read the screen size through the class; each
     * constructor call overwrites it.
     */
    public static int width;
    public static int height;

    // zoom level as a shift: screen = map << zoom >> 7
    public static int zoom;

    /**
     * Map-pixel position of the buffer's top-left corner at the last refreshBuffer; paintMap draws
     * the buffer there, and zooming shifts it so the stale image stays aligned until the next
     * redraw.
     */
    private int cacheX;
    private int cacheY;
    /**
     * Zoom that was in effect at the last buffer refresh; advanceAnimation compares it with zoom
     * to decide whether the buffer must be redrawn.
     */
    private int cacheZoom;
    private int bufferWidth;
    private int bufferHeight;
    private int spare = 0;

    /**
     * Set only at the end of a fully successful loadMap and cleared by releaseResources or a parse
     * exception; paintMap relies on it to know that places and the geometry exist.
     */
    public boolean loaded = false;
    /**
     * Spacing in screen pixels of the background grid drawn by paintMap.
     */
    private int gridStep = 64;
    /**
     * Screen-independent distance used by updateScaleLabel to size the scale bar; loadMap reads it
     * from the header, but sets it back to 895 once parsing ends.
     */
    public int baseDistance;

    public String mapName;
    public String pathFile;

    public boolean locked;

    /**
     * Top-left of the loading progress bar, set in loadMap below the logo and used by
     * drawProgress.
     */
    private int legendX;
    private int legendY;

    private Marker marker;

    /**
     * -1 means no route animation is running. Otherwise it is the index of the current path
     * segment, counting down toward 0, and the animation stops once it drops back to -1.
     */
    public int animStep;
    /**
     * Start and end of the current animation segment in zoomed map pixels; animX and animY hold
     * the moving point between them.
     */
    private int animStartX;
    private int animStartY;
    private int animEndX;
    private int animEndY;

    private int animX;
    private int animY;
    private int animIndex;

    // geographic offsets read from the map header
    private int xConst;
    private int yConst;

    /**
     * Header constants combined with xConst and yConst in the longitude and latitude conversions,
     * weighted by 100000.
     */
    private int x1Const;
    private int y1Const;

    /**
     * Node coordinates are stored relative to the middle of this extent, so half of it is added or
     * subtracted when converting nodes to map space.
     */
    public int mapExtentX = 30000;
    public int mapExtentY = 30000;

    /**
     * Forces refreshBuffer to redraw even when the offset has not changed; refreshBuffer clears it
     * after each redraw.
     */
    public boolean needsRedraw;
    public boolean trailVisible = true;

    /**
     * While true, onKeyPressed skips its own handling and passes every key to the panel.
     */
    public boolean busy;
    public int pendingDirection = -1;

    // Creates a new map view, assigns child objects, allocates the map buffer, and applies the initial screen size.
    public MapView(MainCanvas canvas, int screenHeight) {
        // Width comes from the canvas, but height is passed in, because the bottom bar below the
        // map is not part of the map area (loadMap clears height plus bottomBarHeight).
        width = canvas.screenWidth;
        height = screenHeight;
        this.streets = new SpriteLayer(this);
        this.trail = new Trail(this);
        this.canvas = canvas;
        this.bufferWidth = width;
        this.bufferHeight = height;
        // The off-screen buffer is exactly one screen in size, so it covers only the area visible
        // when it was drawn and must be redrawn whenever the view leaves that area.
        this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.marker = new Marker(width, height);
        this.activeMenu = null;
        this.panel = new CameraPanel(this);
        this.busy = false;
        this.cursorMenu = new ActionMenu(this);
        this.snapMenu = new ActionState(this);
    }

    // Loads a .map asset/file, reads header and geometry data, initializes route data, and prepares the first rendered view.
    public final void loadMap(boolean fromFile, Graphics graphics) {
        Image image = null;
        // With no map name set, nothing is drawn or loaded, and loaded keeps its previous value.
        if (this.mapName == null || this.mapName.compareTo("") == 0) {
            return;
        }

        // Place data is read from a companion file named after the map, passed to FlagTable
        // further down.
        this.pathFile = this.mapName + ".pl";
        image = IoUtil.loadImage("/logo.png");
        int logoWidth = image.getWidth();
        int logoHeight = image.getHeight();
        // Splash screen: the whole screen, bottom bar included, is cleared and the logo is centred
        // in the map area before any parsing.
        graphics.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height + this.canvas.bottomBarHeight);
        graphics.drawImage(image, (width - logoWidth) / 2, (height - logoHeight) / 2, 0);
        // The progress bar is 64 pixels wide, centred horizontally and placed 4 pixels below the
        // logo.
        this.legendX = (width - 64) / 2;
        this.legendY = (height - logoHeight) / 2 + logoHeight + 4;
        this.canvas.flushGraphics();

        System.out.println("Loading file " + this.mapName + " " + fromFile);
        this.baseDistance = 895;
        ByteReader byteReader = null;
        try {
            if (fromFile) {
                // The bytes are first run through Decoder.decode; if that or the read throws, the
                // catch below retries with the raw bytes.
                byteReader = new ByteReader(Decoder.decode(IoUtil.readFile(this.mapName)));
            } else {
                byteReader = new ByteReader(Decoder.decode(IoUtil.readResource("/" + this.mapName)));
            }
            System.gc();
        } catch (Exception exception) {
            // fall back to reading the data undecoded
            try {
                if (fromFile) {
                    byteReader = new ByteReader(IoUtil.readFile(this.mapName));
                } else {
                    byteReader = new ByteReader(IoUtil.readResource("/" + this.mapName));
                }
            } catch (Exception exception2) {
                // Only when both attempts fail is the alert shown, and it carries the first
                // exception's text, not the second one.
                this.canvas.screens.showAlertThen(exception.toString(), this.canvas);
                exception2.printStackTrace();
                this.loaded = false;
            }
        }
        System.gc();

        // When neither read succeeded, the method stops here and skips the redraw flags and
        // network.init at the end.
        if (byteReader == null) {
            return;
        }

        try {
            int index = 0;
            // The first short must match a fixed header value; on a mismatch the reader is closed
            // and the method returns without any alert.
            if (byteReader.readShort() != 8405) {
                byteReader.close();
                return;
            }

            String string = byteReader.readString();
            graphics.setColor(0xffffff);
            graphics.setFont(Assets.font);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the map title is centred
            // horizontally, 15 pixels below the logo.
            graphics.drawString(string, width / 2, (height - logoHeight) / 2 + logoHeight + 15, 17);

            this.mapWidth = byteReader.readShort();
            this.mapHeight = byteReader.readShort();
            this.baseDistance = byteReader.readShort();

            this.nodeCount = byteReader.readShort();
            this.streets.lineCount = byteReader.readShort();
            this.streets.nameCount = byteReader.readShort();

            // Number of trail polygons, read in the polygon section further down; the short after
            // it is read and discarded.
            short nply = byteReader.readShort();
            byteReader.readShort();
            System.out.println("Header: " + string + " np:" + this.nodeCount + " nl:" + this.streets.lineCount + " nw:" + this.streets.nameCount + " nply:" + nply);

            this.nodeX = new short[this.nodeCount];
            this.nodeY = new short[this.nodeCount];

            // Street arrays are sized from the line and name counts assigned just above, so this
            // call must follow those reads.
            this.streets.allocate();
            // Each data section is followed by the same marker value. A mismatch closes the
            // reader, shows an alert and returns, which leaves loaded false and skips the redraw
            // flags and network.init.
            int check = byteReader.readShort();
            if (check != 1234) {
                byteReader.close();
                System.out.println("test1...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }
            // Four ints kept for nodeLongitude, nodeLatitude, toMapX and toMapY.
            this.xConst = byteReader.readInt();
            this.yConst = byteReader.readInt();
            this.x1Const = byteReader.readInt();
            this.y1Const = byteReader.readInt();
            System.out.println("XConst : " + this.xConst);
            System.out.println("YConst : " + this.yConst);
            System.out.println("X1Const : " + this.x1Const);
            System.out.println("Y1Const : " + this.y1Const);

            drawProgress(0, graphics);
            index = 0;
            while (index < this.nodeCount) {
                // Nodes are stored as interleaved pairs of shorts, x then y, one pair per node.
                this.nodeX[index] = byteReader.readShort();
                this.nodeY[index] = byteReader.readShort();
                ++index;
            }
            check = byteReader.readShort();
            if (check != 1234) {
                byteReader.close();
                System.out.println("test2...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(20, graphics);
            index = 0;
            while (index < this.streets.lineCount) {
                // Each street line record is two shorts for its point and one byte for its type.
                this.streets.lineX[index] = byteReader.readShort();
                this.streets.lineY[index] = byteReader.readShort();
                this.streets.lineType[index] = byteReader.readByte();
                ++index;
            }
            check = byteReader.readShort();
            if (check != 1234) {
                byteReader.close();
                System.out.println("test3...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(40, graphics);
            index = 0;
            while (index < this.streets.nameCount) {
                // Each name record is a string followed by the index of its first line.
                this.streets.names[index] = byteReader.readString();
                this.streets.nameStart[index] = byteReader.readShort();
                ++index;
            }
            // A final entry equal to lineCount closes the last range, so name i covers lines
            // nameStart[i] up to nameStart[i + 1]; nameStart must hold nameCount + 1 entries.
            this.streets.nameStart[index] = this.streets.lineCount;
            if (index > 0) {
                // The last stored name is replaced with an empty string.
                this.streets.names[index - 1] = "";
            }
            check = byteReader.readShort();
            if (check != 1234) {
                byteReader.close();
                System.out.println("test4...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }

            drawProgress(60, graphics);
            // The trail is emptied before polygons are added, so a reload does not keep polygons
            // from the previous map.
            this.trail.polygonCount = 0;
            index = 0;
            while (index < nply) {
                // Polygon record: three colour bytes, a count, then that many shorts of line
                // indexes.
                int red = IoUtil.toUnsigned(byteReader.readByte());
                int green = IoUtil.toUnsigned(byteReader.readByte());
                int blue = IoUtil.toUnsigned(byteReader.readByte());
                short nLine = byteReader.readShort();
                short[] lineIndexs = new short[nLine];
                byteReader.readShorts(lineIndexs);
                // The colour bytes are packed as 0xRRGGBB, for example red 255, green 128, blue 0
                // gives 0xff8000.
                this.trail.addPolygon(lineIndexs, red << 16 | green << 8 | blue);
                ++index;
            }
            check = byteReader.readShort();
            if (check != 1234) {
                byteReader.close();
                System.out.println("test5...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }
            drawProgress(70, graphics);

            check = byteReader.readShort();
            // Only this last marker leads to success: the places are built, the streets prepared
            // and loaded set, so places exists whenever loaded is true.
            if (check == 1234) {
                byteReader.close();
                this.places = new FlagTable(this, fromFile, this.pathFile);
                this.places.load();
                drawProgress(80, graphics);
                byteReader.close();
                System.gc();
                this.streets.prepare();
                drawProgress(100, graphics);

                // The view is centred on the middle of the map only when the offset is still at
                // its initial 0,0, so a saved offset survives the load.
                if (this.offsetX == 0 && this.offsetY == 0) {
                    this.centerOn(this.mapWidth / 2, this.mapHeight / 2);
                }
                this.canvas.setMessage(null);
                this.loaded = true;
                // Street scaling, cached view bounds and the scale label must all match the
                // current zoom before clampOffset uses viewWidth and viewHeight.
                this.streets.rescale();
                this.updateViewBounds();
                this.updateScaleLabel();
                // The left label starts as the unzoomed map coordinate under the cursor, as
                // integers.
                int cursorMapX = unscaleX(this.offsetX + this.canvas.cursor.cursorX);
                int cursorMapY = unscaleY(this.offsetY + this.canvas.cursor.cursorY);
                this.canvas.leftLabel = cursorMapX + "," + cursorMapY;
                this.clampOffset(0);
            } else {
                byteReader.close();
                System.out.println("test6...error");
                this.canvas.screens.showAlert("Loi file du lieu");
                return;
            }
        } catch (Exception exception) {
            System.out.println(" null null null ");
            this.canvas.screens.showAlertThen(exception.toString(), this.canvas);
            exception.printStackTrace();
            this.loaded = false;
        }
        if (byteReader != null) {
            byteReader.close();
        }
        this.needsRedraw = true;
        this.canvas.softKeyBar.needsRepaint = true;
        System.out.println("free:" + Runtime.getRuntime().freeMemory());
        // Runs on every path that reaches this point, overriding the header value after the label
        // was already computed with it.
        this.baseDistance = 895;
        this.canvas.network.init();
    }

    // Paints the complete map scene: background, grid, map image buffer, streets, route, and temporary animation/selection markers.
    public final void paintMap(Graphics context) {
        // Background and grid are drawn on every paint, even before a map is loaded.
        context.setColor(15658734); // clear background
        context.fillRect(0, 0, width, height);

        int color = 14540253; // grid color
        context.setColor(color);
        int lineX;
        // Grid lines sit at multiples of gridStep minus the offset, starting from index 0: with
        // offsetX 100 and step 64, the lines fall at -100, -36, 28, 92 and so on, until one
        // reaches the screen width.
        for (int i = 0; (lineX = i * this.gridStep - this.offsetX) < width; i++) {
            context.drawLine(lineX, 0, lineX, height);
        }
        int lineY;
        for (int i = 0; (lineY = i * this.gridStep - this.offsetY) < height; i++) {
            context.drawLine(0, lineY, width, lineY);
        }

        if (this.loaded == false) {
            return;
        }

        if (this.animStep > -1) {
            // With no route path, a pending animation is cancelled instead of stepped.
            if (this.streets.path == null) {
                this.animStep = -1;
            } else {
                if (this.animStep >= 0) {
                    int dx = this.animEndX - this.animStartX;
                    int dy = this.animEndY - this.animStartY;
                    // A zero-length segment is skipped at once, which avoids dividing by a zero
                    // delta below.
                    if (dx == 0 && dy == 0) {
                        this.advanceAnimation();
                    }
                    else if (Math.abs(dx) > Math.abs(dy)) {
                        if (this.animEndX > this.animStartX) {
                            this.animX = this.animX + 2;
                            this.animY = this.animStartY + (this.animX - this.animStartX) * dy / dx;
                            if (this.animX >= this.animEndX) {
                                this.advanceAnimation();
                            }
                        } else {
                            this.animX = this.animX - 2;
                            this.animY = this.animStartY + (this.animX - this.animStartX) * dy / dx;
                            if (this.animX <= this.animEndX) {
                                this.advanceAnimation();
                            }
                        }
                    } else if (this.animEndY > this.animStartY) {
                        this.animY = this.animY + 2;
                        this.animX = this.animStartX + (this.animY - this.animStartY) * dx / dy;
                        if (this.animY >= this.animEndY) {
                            this.advanceAnimation();
                        }
                    } else {
                        this.animY = this.animY - 2;
                        this.animX = this.animStartX + (this.animY - this.animStartY) * dx / dy;
                        if (this.animY <= this.animEndY) {
                            this.advanceAnimation();
                        }
                    }
                }
                // The camera follows the animated point: it is centred on screen, the cursor moves
                // to it, and clamping may shift both near the map edges.
                this.offsetX = this.animX - width / 2;
                this.offsetY = this.animY - height / 2;
                this.streets.selected = -1;
                this.canvas.moveCursor(width / 2, height / 2);
                this.clampOffset(0);
                // The buffer is redrawn only when the animated point leaves the rectangle it was
                // last drawn for.
                if (!Bounds.contains(this.canvas.cursor.cursorX + this.offsetX, this.canvas.cursor.cursorY + this.offsetY,
                        this.cacheX, this.cacheY, this.bufferWidth, this.bufferHeight)) {
                    this.refreshBuffer();
                }
            }
        }
        // After this translate, drawing uses map-pixel coordinates, so the buffer goes at its
        // cached map position.
        context.translate(-offsetX, -offsetY);
        context.drawImage(this.buffer, this.cacheX, this.cacheY, 0);

        context.setColor(0xff0000);
        // The selected street point gets two nested squares, 10 and 8 pixels wide, around its
        // zoomed position.
        if (this.streets.selected > -1) {
            int x = scaleX(streets.selectedX);
            int y = scaleY(streets.selectedY);
            context.drawRect(x-5, y-5, 10, 10);
            context.drawRect(x-4, y-4, 8, 8);
        }
        // Reached only when loaded, and loaded becomes true only after places is assigned in
        // loadMap.
        if (this.places.selected > -1) {
            this.places.drawSelected(context);
        }
        // The marker is given the offset and drawn last, so it sits above every other overlay.
        this.marker.draw(offsetX, offsetY, context);
    }

    public final void paintAt(int x, int y, Graphics graphics) {
        // The cached buffer is shifted by how far (x, y) lies from the cursor, less how far the
        // view has moved since the buffer was drawn.
        int drawX = x - this.canvas.cursor.cursorX - (this.offsetX - this.cacheX);
        int drawY = y - this.canvas.cursor.cursorY - (this.offsetY - this.cacheY);
        if (this.viewWidth < width) {
            // Shift binds looser than minus, so this is (width - scaled map width) / 2: with a
            // 240-pixel screen and a 200-pixel map, the map is centred with a margin of 20.
            int margin = width - MapView.scaleX(this.mapWidth) >> 1;
            drawX = this.cacheX + margin;
        } else if (drawX - this.cacheX > 10) {
            drawX = this.cacheX + 10;
        } else if (drawX - this.cacheX + this.viewWidth < width - 10) {
            drawX = this.cacheX - this.viewWidth + width - 10;
        }
        if (this.viewHeight < height) {
            int margin = height - MapView.scaleY(this.mapHeight) >> 1;
            drawY = this.cacheY + margin;
        } else if (drawY - this.cacheY > 10) {
            drawY = this.cacheY + 10;
        } else if (drawY - this.cacheY + this.viewHeight < height - 10) {
            drawY = this.cacheY - this.viewHeight + height - 10;
        }
        graphics.setColor(15658734);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(this.buffer, drawX, drawY, 0);
    }

    // Redraws the off-screen map buffer when the view moved or a redraw was requested.
    public final void refreshBuffer() {
        // The buffer is already valid when it was drawn at this exact offset and no redraw was
        // requested.
        if (this.cacheX == this.offsetX && this.cacheY == this.offsetY && !this.needsRedraw) {
            return;
        }
        System.currentTimeMillis();
        Graphics graphics = this.buffer.getGraphics();
        int left = this.offsetX;
        int top = this.offsetY;
        // Subtracting the current translation makes the result absolute, so the buffer's top-left
        // corner maps to map pixel (left, top) whatever translation the Graphics object already
        // had.
        graphics.translate(-left - graphics.getTranslateX(),
                -top - graphics.getTranslateY());
        // The whole buffer is cleared first. The second clip then limits drawing to the zoomed map
        // extent, so the area beyond the map keeps the plain clear colour.
        graphics.setClip(left, top, this.bufferWidth,
                this.bufferHeight);
        graphics.setColor(15658734);
        graphics.fillRect(left, top, this.bufferWidth, this.bufferHeight);
        graphics.setClip(0, 0, scaleX(this.mapWidth),
                scaleY(this.mapHeight));

        graphics.setColor(BACKGROUND_COLOR);
        graphics.fillRect(left, top, this.bufferWidth, this.bufferHeight);

        // draw trail
        if (this.trailVisible) {
            // Draw order sets layering: trail, streets, places, flags, then the network overlay
            // on top.
            this.trail.draw(graphics);
        }
        // Drawing order sets the layering: trail, streets, places, flags, then the network overlay
        // on top.
        this.streets.draw(left, top, bufferWidth, bufferHeight, zoom, graphics);
        this.places.draw(graphics);

        if (this.streets.startFlag != -1) {
            this.streets.drawStart(graphics);
        }
        if (this.streets.endFlag != -1) {
            this.streets.drawEnd(graphics);
        }
        this.canvas.network.paintFriends(graphics);
        // The buffer's origin and zoom are recorded so that paintMap and advanceAnimation can tell
        // when it is stale.
        this.cacheX = left;
        this.cacheY = top;
        this.cacheZoom = zoom;
        this.needsRedraw = false;
    }

    // Converts original map X coordinates into the current zoom level on screen.
    public static int scaleX(int value) {
        // Shift left by zoom, then right by 7: at zoom 3, map value 1000 becomes 8000 >> 7 = 62;
        // at zoom 7 the value is unchanged.
        return value << zoom >> 7;
    }

    // Converts original map Y coordinates into the current zoom level on screen.
    public static int scaleY(int value) {
        return value << zoom >> 7;
    }

    // Converts map node index X into the current zoom level on screen.
    public final int screenX(int nodeIndex) {
        return this.nodeCenterX(nodeIndex) << zoom >> 7;
    }

    // Converts node index Y into the current zoom level on screen.
    public final int screenY(int nodeIndex) {
        return this.nodeCenterY(nodeIndex) << zoom >> 7;
    }

    // Returns a node's X in map space, shifted by half the map extent.
    public final int nodeCenterX(int nodeIndex) {
        // Nodes are stored relative to the map centre; with the default extent of 30000, a node x
        // of -200 becomes 14800.
        return this.nodeX[nodeIndex] + this.mapExtentX / 2;
    }

    // Returns a node's Y in map space, flipped and shifted by half the map extent.
    public final int nodeCenterY(int nodeIndex) {
        // Y is flipped as well as shifted, so a stored node y of 200 becomes 14800 and larger
        // stored values move up the screen.
        return this.mapExtentY / 2 - this.nodeY[nodeIndex];
    }

    // Converts map X into longitude using the original map constants.
    public final float nodeLongitude(int x) {
        // The map x is re-centred and the header offsets added, then the sum is multiplied by 10
        // and divided by 1e6, which makes one map unit 1/100000 of the output. For example, x =
        // 15000 with x1Const 1 and xConst 0 gives 1.0.
        return (x - this.mapExtentX / 2 + 100000 * this.x1Const + this.xConst) * 10 / 1.0E6f;
    }

    // Converts map Y into latitude using the original map constants.
    public final float nodeLatitude(int y) {
        return (this.mapExtentY / 2 - y + 100000 * this.y1Const + this.yConst) * 10 / 1.0E6f;
    }

    public final short toMapX(float longitude) {
        // Inverse of nodeLongitude; the cast to short truncates the fraction, and results outside
        // the short range wrap around.
        return (short) (longitude * 1.0E6f / 10.0f + this.mapExtentX / 2 - 100000 * this.x1Const - this.xConst);
    }

    public final short toMapY(float latitude) {
        // Inverse of nodeLatitude, flipped in the same way; the short cast truncates and can wrap.
        return (short) (this.mapExtentY / 2 - latitude * 1.0E6f / 10.0f + 100000 * this.y1Const + this.yConst);
    }

    public static int unscaleX(int value) {
        // Inverse of scaleX, losing what the right shift dropped: 62 at zoom 3 gives 7936 >> 3 =
        // 992, not the original 1000.
        return value << 7 >> zoom;
    }

    public static int unscaleY(int value) {
        return value << 7 >> zoom;
    }

    // Updates cached map pixel dimensions for the current zoom level.
    private void updateViewBounds() {
        // Must be called after every zoom change, because clampOffset and paintAt read these
        // cached sizes.
        this.viewWidth = MapView.scaleX(this.mapWidth);
        this.viewHeight = MapView.scaleY(this.mapHeight);
    }

    // Updates the visible scale text and distance label after zooming.
    private void updateScaleLabel() {
        switch (zoom) {
            case 1:
                // Each label pairs a distance with a bar width taken from baseDistance; at zoom 3
                // with baseDistance 895, the bar is scaleX(447) = 27 pixels. Zoom values outside 1
                // to 7 leave the label unchanged.
                canvas.rightLabelWidth = scaleX(baseDistance << 1);
                canvas.rightLabel = "2km - 0.25X";
                break;
            case 2:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance);
                canvas.rightLabel = "1km - 0.5X";
                break;
            case 3:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance / 2);
                canvas.rightLabel = "500m - 1X";
                break;
            case 4:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance / 4);
                canvas.rightLabel = "250m - 2X";
                break;
            case 5:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance / 10);
                canvas.rightLabel = "100m - 4X";
                break;
            case 6:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance / 20);
                canvas.rightLabel = "50m - 8X";
                break;
            case 7:
                canvas.rightLabelWidth = MapView.scaleX(this.baseDistance / 40);
                canvas.rightLabel = "25m - 16X";
                break;
            default:
                break;
        }
    }

    // Handles map keys: route details, action menus, zoom, and start/end flags. While busy, keys go to the panel.
    public final void onKeyPressed(int keyCode) {
        // While busy, the whole switch is skipped and the key goes to the panel at the end of the
        // method.
        if (!busy) {
            System.out.println("Key pressed in map " + keyCode);
            switch (keyCode) {
            // show the route details screen
            case -7:
                // The route details screen opens only when a route path exists.
                if (this.streets.path != null) {
                    this.canvas.screens.resultText.setText(this.streets.routeDescription);
                    this.canvas.display.setCurrent(this.canvas.screens.statusForm);
                    this.canvas.softKeyBar.needsRepaint = true;
                    return;
                }
                return;

            case -6:
                return;

            // fire: click the panel, or open / run an action menu
            case -5:
                if (panel.visible == true) {
                    System.out.println(" visible");
                } else {
                    System.out.println(" invisible");
                }
                if (!busy) {
                    // When the panel is showing and the cursor lies in the bottom panelHeight
                    // strip of the map, the press goes to the panel instead of the map.
                    if (panel.visible == true && canvas.cursor.cursorY > MapView.height - CameraPanel.panelHeight) {
                        panel.activate();
                        return;
                    }
                    // The fire key works in two presses: the first opens a menu (the snap menu if
                    // the network reports a point under the cursor, otherwise the cursor menu),
                    // and the second runs that menu's action and closes it.
                    if (activeMenu == null) {
                        int cx = canvas.cursor.cursorX;
                        int cy = canvas.cursor.cursorY;
                        int mapX = this.offsetX + cx;
                        int mapY = this.offsetY + cy;
                        if (this.canvas.network.selectAt(mapX, mapY)) {
                            System.out.println("snap success");
                            this.activeMenu = this.snapMenu;
                            return;
                        }
                        this.activeMenu = cursorMenu;
                        return;
                    } else {
                        this.activeMenu.execute();
                        this.activeMenu = null;
                        return;
                    }
                }
                break;

            // key 3: zoom out
            case Canvas.KEY_NUM3: {
                int zoomed;
                int mouseX = canvas.cursor.cursorX;
                int mouseY = canvas.cursor.cursorY;
                int oldZoom = zoom;
                // Zoom out is refused at zoom 1, and zoom in (below) at zoom 7, so zoom stays
                // between 1 and 7 as long as it starts there.
                if (oldZoom > 1) {
                    // The map point under the cursor is converted at the old zoom and rescaled at
                    // the new one, and the offset is set so that this point stays under the
                    // cursor.
                    int cx = MapView.unscaleX(offsetX + mouseX);
                    int cy = MapView.unscaleY(offsetY + mouseY);
                    zoom--;
                    System.out.println("zoom=" + zoom);

                    int scaledX = MapView.scaleX(cx);
                    int scaledY = MapView.scaleY(cy);
                    // The cached buffer position moves by the same amount as the offset, which
                    // keeps the stale image aligned with the view until the forced redraw. For
                    // example, going from zoom 3 to 4 with the cursor at x 120 and offsetX 380,
                    // the map x is 8000, the new offset is 880, and cacheX grows by 500.
                    this.cacheX -= this.offsetX - scaledX + mouseX;
                    this.cacheY -= this.offsetY - scaledY + mouseY;
                    this.offsetX = scaledX - mouseX;
                    this.offsetY = scaledY - mouseY;
                    this.streets.rescale();
                    this.updateScaleLabel();
                    this.updateViewBounds();
                    this.clampOffset(0);
                    this.streets.selected = -1;
                    this.places.selected = -1;
                    this.needsRedraw = true;
                    zoomed = 1;
                } else {
                    zoomed = 0;
                }

                if (zoomed != 0) {
                    marker.zoomOut(canvas.cursor.cursorX, canvas.cursor.cursorY);
                }

                // A zoom during an animation also moves it to the next segment, and
                // advanceAnimation then redraws the buffer because the zoom no longer matches
                // cacheZoom.
                if (animStep > -1) {
                    this.advanceAnimation();
                    return;
                }
                return;
            }

            // key 1: zoom in
            case Canvas.KEY_NUM1: {
                int zoomed;
                int mouseX = canvas.cursor.cursorX;
                int mouseY = canvas.cursor.cursorY;

                int oldZoom = zoom;

                if (oldZoom < 7) {
                    int cx = MapView.unscaleX(offsetX + mouseX);
                    int cy = MapView.unscaleY(offsetY + mouseY);
                    zoom++;
                    System.out.println("zoom=" + zoom);

                    int scaledX = MapView.scaleX(cx);
                    int scaledY = MapView.scaleY(cy);
                    this.cacheX -= this.offsetX - scaledX + mouseX;
                    this.cacheY -= this.offsetY - scaledY + mouseY;
                    this.offsetX = scaledX - mouseX;
                    this.offsetY = scaledY - mouseY;
                    this.streets.rescale();
                    this.updateScaleLabel();
                    this.updateViewBounds();
                    this.clampOffset(0);
                    this.streets.selected = -1;
                    this.places.selected = -1;
                    this.needsRedraw = true;
                    zoomed = 1;
                } else {
                    zoomed = 0;
                }

                if (zoomed != 0) {
                    marker.zoomIn(canvas.cursor.cursorX, canvas.cursor.cursorY);
                }

                if (animStep > -1) {
                    this.advanceAnimation();
                    return;
                }
                return;
            }

            case Canvas.KEY_NUM5:
                return;

            // key 7: place the start flag, step or start the route animation
            case Canvas.KEY_NUM7:
                // The first press places the start flag; while animating, each press steps to the
                // next segment; otherwise the press either starts the animation or centres on the
                // start flag.
                if (this.streets.startFlag == -1) {
                    this.streets.placeStart();
                    return;
                }
                if (this.animStep > -1) {
                    this.advanceAnimation();
                    return;
                }
                // Exact pixel match of the cursor with the start flag. centerOn puts the cursor on
                // the flag, and clampOffset moves the cursor back by any correction, so pressing 7
                // once centres and pressing it again starts the animation.
                if ((this.offsetX + this.canvas.cursor.cursorX == MapView.scaleX(this.streets.startX))
                        && (this.offsetY + this.canvas.cursor.cursorY == MapView.scaleY(this.streets.startY))) {
                    System.out.println("animation path ...................");
                    if (this.streets.path != null) {
                        System.out.println(" nPath : ------------------------" + this.streets.pathLength);
                        // The path is walked from its highest index down: segment k runs from
                        // path[k] to path[k - 1], the first one starts at the start flag, and
                        // index 0 leads to the end flag.
                        this.animStep = this.streets.pathLength;
                        this.animX = MapView.scaleX(this.streets.startX);
                        this.animY = MapView.scaleY(this.streets.startY);
                        this.animStartX = this.animX;
                        this.animStartY = this.animY;
                        if (this.animStep == 0) {
                            this.animEndX = MapView.scaleX(this.streets.endX);
                            this.animEndY = MapView.scaleY(this.streets.endY);
                        } else {
                            this.animEndX = this.screenX(this.streets.path[this.animStep - 1]);
                            this.animEndY = this.screenY(this.streets.path[this.animStep - 1]);
                        }
                        this.animIndex = this.streets.nameIndex(this.streets.pathLines[this.animStep]);
                        this.canvas.setMessage(this.streets.names[this.animIndex]);
                    }
                    return;
                }
                this.centerOn(this.streets.startX, this.streets.startY);
                return;

            // key 9: place the end flag or stop the route animation
            case Canvas.KEY_NUM9:
                // The first press places the end flag, a press during an animation stops it, and
                // later presses centre on the end flag.
                if (this.streets.endFlag == -1) {
                    this.streets.placeEnd();
                    return;
                }
                if (this.animStep > -1) {
                    this.animStep = -1;
                    return;
                }
                this.centerOn(this.streets.endX, this.streets.endY);
                return;

            default:
                return;
            }
        }
        // Reached only while busy, because every case of the switch above returns.
        panel.handleKey(keyCode);
    }

    // Places the start flag at the snapped point and the end flag under the cursor.
    public final void snapToSelection() {
        // A selected point with a zero or negative coordinate is treated as no selection, and
        // nothing changes.
        if (this.canvas.network.selectedPoint.mapX <= 0 || this.canvas.network.selectedPoint.mapY <= 0) {
            return;
        } else {
            this.streets.startX = (short) this.canvas.network.selectedPoint.mapX;
            this.streets.startY = (short) this.canvas.network.selectedPoint.mapY;
            // The end point is read from the cursor before any centerOn call, because centerOn
            // moves both the offset and the cursor.
            this.streets.endX = (short) unscaleX(this.canvas.cursor.cursorX + this.offsetX);
            this.streets.endY = (short) unscaleY(this.canvas.cursor.cursorY + this.offsetY);
            // Each flag is placed right after centerOn moves the view and the cursor onto its
            // point; the view finishes centred on the start flag.
            this.centerOn(this.streets.startX, this.streets.startY);
            this.streets.placeStart();
            this.centerOn(this.streets.endX, this.streets.endY);
            this.streets.placeEnd();
            this.centerOn(this.streets.startX, this.streets.startY);
            return;

        }
    }

    // Clears current route, selected flags, drawn nodes, and route painting state.
    public final void resetRoute() {
        // Flags, path and description are cleared together, so the route screen and the animation
        // both see that no route exists.
        this.streets.startFlag = -1;
        this.streets.endFlag = -1;
        this.streets.path = null;
        this.streets.routeDescription = null;
        this.places.current = -1;
        this.places.currentPath = null;

        this.canvas.softKeyBar.setEnabled(false);

        this.places.pointCount = 0;
        this.places.pathCount = 0;
        this.canvas.network.routeIndex = 0;
        this.needsRedraw = true;
    }

    // Handles touch/drag pointer coordinates by converting them into map coordinates and selecting a place, a user, or the nearest street.
    public final void handlePointer(int x, int y) {
        int mapX = this.offsetX + x;
        int mapY = this.offsetY + y;
        boolean handled = false;
        this.canvas.setMessage(null);
        this.streets.selected = -1;
        if (this.places != null) {
            this.places.selected = -1;
        }

        // Places are picked only above zoom 1; then the network selection is tried, and the
        // nearest street is picked only when neither matched.
        if (zoom > 1) {
            handled = this.places.pick(mapX, mapY);
        }

        if (!handled) {
            handled = this.canvas.network.selectAt(mapX, mapY);
            if (!handled) {
                this.streets.pick(mapX, mapY);
                // A street pick also clears the network's selected message.
                this.canvas.network.selectedMessage = "";
                return;
            }
        }
    }

    // Moves the viewport by a pointer drag delta and immediately updates map coordinate labels.
    public final void panBy(int deltaX, int deltaY) {
        this.offsetX += deltaX;
        this.offsetY += deltaY;
        // Mode 1 corrects only the offset and leaves the cursor where it is on screen.
        this.clampOffset(1);
        // Unlike the integer map coordinates set in loadMap, the label here shows longitude and
        // latitude as floats.
        float lon = this.nodeLongitude(MapView.unscaleX(this.offsetX + this.canvas.cursor.cursorX));
        float lat = this.nodeLatitude(MapView.unscaleY(this.offsetY + this.canvas.cursor.cursorY));
        this.canvas.leftLabel = lon + "," + lat;
        this.streets.selected = -1;
        this.places.selected = -1;
        this.canvas.setMessage(null);
    }

    // Draws map loading progress while the .map file is being parsed.
    private void drawProgress(int n, Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.drawRect(this.legendX, this.legendY, 67, 7);
        // The inner bar is up to 64 pixels wide, scaled by the percentage: 40 percent gives 40 *
        // 64 / 100 = 25 pixels.
        graphics.fillRect(this.legendX + 2, this.legendY + 2, n * 64 / 100,
                4);
        // Flushing after each step makes the progress visible while the parse keeps the thread
        // busy.
        this.canvas.flushGraphics();
    }

    // Centers the camera on a map coordinate (used when snapping to selection and etc.).
    public final void centerOn(int x, int y) {
        int sx = MapView.scaleX(x); // scale to the current zoom level
        int sy = MapView.scaleY(y);

        this.offsetX = sx - width / 2; // Update the offset of drawable image.
        this.offsetY = sy - height / 2;
        this.streets.selected = -1;
        // Keeps the cursor on the centred point; clampOffset mode 0 then shifts the cursor by the
        // same correction it applies to the offset.
        this.canvas.moveCursor(width / 2, height / 2);
        this.clampOffset(0);
    }

    // Prevents the camera from panning outside the current zoomed map bounds; mode 0 also moves the cursor back by the correction.
    private void clampOffset(int mode) {
        int dx = 0;
        int dy = 0;
        int spareX = 0;
        int spareY = 0;
        // When the zoomed map is narrower than the screen, the offset is forced so that the map is
        // centred: a 240-pixel screen with a 200-pixel map ends with offsetX = -20.
        if (this.viewWidth < width) {
            dx = width - MapView.scaleX(this.mapWidth) >> 1;
            dx = -this.offsetX - dx;
        } else if (this.offsetX < -10) {
            dx = -this.offsetX - 10;
        } else if (this.offsetX + width > this.viewWidth + 10) {
            dx = -(this.offsetX + width - this.viewWidth) + 10;
        }
        if (this.viewHeight < height) {
            dy = height - MapView.scaleY(this.mapHeight) >> 1;
            dy = -this.offsetY - dy;
        } else if (this.offsetY < -10) {
            dy = -this.offsetY - 10;
        } else if (this.offsetY + height > this.viewHeight + 10) {
            dy = -(this.offsetY + height - this.viewHeight) + 10;
        }
        this.offsetX += dx;
        this.offsetY += dy;
        if (mode == 0) {
            // Moving the cursor against the correction keeps it over the same map point it was on
            // before the clamp.
            this.canvas.cursor.move(-dx, -dy);
        }
    }

    public final void centerOnNode(int n) {
        // Node coordinates are first shifted into map space, then centred like any other map
        // point.
        this.centerOn(this.nodeCenterX(n), this.nodeCenterY(n));
    }

    // Steps the route animation back to the previous path segment and shows its name.
    private void advanceAnimation() {
        --this.animStep;
        System.out.println("animation path: " + this.animStep);
        // A zoom change since the last refresh leaves the buffer at the wrong scale, so it is
        // redrawn before the next segment is computed.
        if (zoom != this.cacheZoom) {
            this.refreshBuffer();
        }
        if (this.animStep == -1) {
            return;
        }
        // The street name shown is the one whose line range contains the line of this segment.
        short nameIdx = this.streets.nameIndex(this.streets.pathLines[this.animStep]);
        this.canvas.setMessage(this.streets.names[nameIdx]);
        // Segment endpoints are computed at the current zoom, so a zoom change during the
        // animation takes effect from the next segment.
        this.animStartX = this.screenX(this.streets.path[this.animStep]);
        this.animX = this.animStartX;
        this.animStartY = this.screenY(this.streets.path[this.animStep]);
        this.animY = this.animStartY;
        if (this.animStep > 0) {
            this.animEndX = this.screenX(this.streets.path[this.animStep - 1]);
            this.animEndY = this.screenY(this.streets.path[this.animStep - 1]);
        } else {
            // The segment at index 0 ends at the end flag instead of a path node.
            this.animEndX = MapView.scaleX(this.streets.endX);
            this.animEndY = MapView.scaleY(this.streets.endY);
        }
    }

    // Releases the in-memory map geometry and streets.
    public final void releaseResources() {
        // After this, loaded is false, so paintMap stops after the grid until loadMap succeeds
        // again.
        this.nodeX = null;
        this.nodeY = null;
        this.streets.release();
        this.trail.pointCount = 0;
        this.trail.polygonCount = 0;
        this.loaded = false;
        System.gc();
    }
}
