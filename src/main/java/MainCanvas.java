/*
 * Runs the full-screen map interface. The constructor creates MapView, NetworkWorker, the soft-key
 * bar, Cursor and MenuController, then loads the saved configuration, builds the screens and loads
 * help text. Key and pointer callbacks mostly just record state in pendingKey, the held-direction
 * flags and the drag position. run() consumes that state every 60 ms on its own thread: it reloads
 * the map when reloadMap is set, moves the cursor or pans the map, and repaints. paint() draws
 * either a drag preview or the full frame with labels, overlays and a banner message, and the
 * settings persist in a 64-byte emap.cfg.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Loop condition for run(); AppMidlet sets it before starting the thread and clears it in
     * destroyApp.
     */
    public boolean running = true;
    private boolean dragging;
    public int screenWidth;
    public int screenHeight;
    // The bar under the map: MapView gets the screen height less this.
    public int bottomBarHeight = 22;
    public Cursor cursor;
    private Graphics graphics;
    public Display display;
    public MapView mapView;
    public NetworkWorker network;
    private boolean keyHeld;
    /**
     * Arrow-key flags, set on press and cleared on release; on each run() pass they move the
     * cursor, or step an open menu once.
     */
    private boolean panLeftHeld;
    private boolean panRightHeld;
    private boolean panUpHeld;
    private boolean panDownHeld;
    /**
     * Keys 2, 4, 6 and 8 set these; while they are held and the cursor is active, run() pans the
     * map by Assets.panStep per pass.
     */
    private boolean scrollLeftHeld;
    private boolean scrollRightHeld;
    private boolean scrollUpHeld;
    private boolean scrollDownHeld;
    /**
     * Last key pressed after remapping; 0 means none. A new press overwrites a key that run() has
     * not consumed yet.
     */
    public int pendingKey;
    public String[] helpTitles;
    public String[] helpTexts;
    public int helpCount;
    /**
     * Set to ask run() to reload the map on its next pass; localMap is passed to loadMap along
     * with it.
     */
    public boolean reloadMap;
    public boolean localMap;
    /**
     * True when the device reports Canvas.FIRE as key code -20; then every key code goes through
     * softKeyToKeyCode first.
     */
    private boolean reversedKeys;
    public Bounds2 softKeyBar;
    public boolean labelsVisible;
    private String message;
    public String leftLabel;
    public String rightLabel;
    public int rightLabelWidth;
    private boolean messageScrolls;
    private int messageX;
    private int messageWidth;
    private Font messageFont;
    public MenuController screens;
    /**
     * Drawn in red at the top-left corner when not null; key code -8 clears it.
     */
    public static String statusText;
    /**
     * Latest pointer position during a drag; paint draws the map preview at this point.
     */
    public int dragX, dragY;

    public MainCanvas(AppMidlet midlet) {
        super(false);
        keyHeld = false;
        labelsVisible = false;
        messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        display = midlet.getDisplay();
        reversedKeys = getKeyCode(Canvas.FIRE) == -20;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Height overrides: exactly 182 becomes 204, anything below 182 becomes 208, and larger
        // heights stay. A 160-pixel screen thus gives MapView 208 - 22 = 186 pixels.
        if (screenHeight == 182) {
            screenHeight = 204;
        }
        if (screenHeight < 182) {
            screenHeight = 208;
        }
        System.out.println("h=" + screenHeight);
        System.out.println("test=1");
        graphics = getGraphics();
        FlagTable.init();
        Labels.init();
        mapView = new MapView(this, screenHeight - bottomBarHeight);
        network = new NetworkWorker(mapView);
        softKeyBar = new Bounds2(this);
        cursor = new Cursor(this);
        screens = new MenuController(midlet, this);
        // loadConfig needs mapView, cursor and screens to exist. It may change Labels.languageIndex,
        // which loadHelp reads to pick its file, so it runs before both calls below.
        loadConfig();
        screens.createScreens();
        loadHelp();

        setCommandListener(this);
    }

    /**
     * Loads /txt/<language code>_help.txt, splits it at every '_' into sections, and splits each
     * section at its first newline into title and body. For "Keys\nPress 5_Map\nDrag" this gives
     * two sections, titled Keys and Map. A section without a newline leaves its title and text
     * null, and a missing file leaves the previous help untouched.
     */
    public final void loadHelp() {
        String text;
        String lang = Labels.languageCodes[Labels.languageIndex];
        text = IoUtil.readText("/txt/" + lang + "_help.txt");
        if (text != null) {
            String[] arr = IoUtil.split(text, '_');
            helpCount = arr.length;
            helpTitles = new String[helpCount];
            helpTexts = new String[helpCount];
            for (int i = 0; i < helpCount; ++i) {
                int p = arr[i].indexOf('\n');
                if (p > -1) {
                    helpTitles[i] = arr[i].substring(0, p);
                    helpTexts[i] = arr[i].substring(p + 1);
                }
            }
        }
    }

    /**
     * Main loop of the canvas thread; each pass handles queued work and then sleeps 60 ms, so held
     * keys repeat about every 60 ms plus the pass's own time.
     */
    public final void run() {
        System.gc();
        System.out.println("free:" + Runtime.getRuntime().freeMemory());
        while (running) {
            try {
                // The old map is released and memory collected before loadMap, so the old and new
                // maps are not held at once.
                if (reloadMap) {
                    reloadMap = false;
                    mapView.releaseResources();
                    System.gc();
                    mapView.loadMap(localMap, graphics);
                }
                // Nothing below runs while another screen is shown, so pending keys and held flags
                // wait until the canvas is current again.
                if (display.getCurrent() == this) {
                    // The key is cleared only once the menu opens, so while the map is busy it is
                    // retried on the next pass.
                    if (pendingKey == -6) {
                        if (!mapView.busy) {
                            display.setCurrent(screens.mainMenu);
                            softKeyBar.needsRepaint = true;
                            pendingKey = 0;
                        }
                    }
                    if (pendingKey == -7) {
                        // The account menu also needs an unblocked soft-key bar and a non-empty
                        // map name.
                        if (!(softKeyBar.blocked || mapView.busy)
                                && mapView.mapName != null && mapView.mapName.length() > 0) {
                            display.setCurrent(screens.accountMenu);
                            softKeyBar.needsRepaint = true;
                            pendingKey = 0;
                        }
                    }
                    // pendingKey is not cleared here, so on a loaded map the same key is also
                    // passed to onKeyPressed below.
                    if (pendingKey == Canvas.KEY_POUND
                            && !mapView.busy) {
                        mapView.resetRoute();
                    }
                    if (mapView.loaded) {
                        // Keys are forwarded only when a map is loaded; before that the key stays
                        // pending until a later press replaces it.
                        if (pendingKey != 0) {
                            int key = pendingKey;
                            pendingKey = 0;
                            mapView.onKeyPressed(key);
                        }
                        if (panLeftHeld && !mapView.busy
                                && mapView.activeMenu == null) {
                            // While an arrow is held the cursor moves Assets.cursorStep pixels
                            // each pass; left and right do nothing while a menu is open.
                            cursor.move(-Assets.cursorStep, 0);
                        }
                        if (panRightHeld && !mapView.busy
                                && mapView.activeMenu == null) {
                            cursor.move(Assets.cursorStep, 0);
                        }
                        if (panUpHeld && !mapView.busy) {
                            // With a menu open, one press moves the selection only once, because
                            // the held flag is cleared right after.
                            if (mapView.activeMenu == null) {
                                cursor.move(0, -Assets.cursorStep);
                            } else {
                                if (!mapView.busy) {
                                    mapView.activeMenu.moveUp();
                                }
                                panUpHeld = false;
                            }
                        }
                        if (panDownHeld && !mapView.busy) {
                            if (mapView.activeMenu == null) {
                                cursor.move(0, Assets.cursorStep);
                            } else {
                                if (!mapView.busy) {
                                    mapView.activeMenu.moveDown();
                                }
                                panDownHeld = false;
                            }
                        }
                        if (cursor.active && !mapView.busy) {
                            if (scrollLeftHeld) {
                                mapView.panBy(-Assets.panStep, 0);
                            }
                            if (scrollRightHeld) {
                                mapView.panBy(Assets.panStep, 0);
                            }
                            if (scrollUpHeld) {
                                mapView.panBy(0, -Assets.panStep);
                            }
                            if (scrollDownHeld) {
                                mapView.panBy(0, Assets.panStep);
                            }
                        }
                        // The buffer is refreshed only when no movement key is held and
                        // pendingDirection is -1 or lower, so redrawing waits until movement
                        // stops.
                        if (!(panLeftHeld || panRightHeld || panUpHeld || panDownHeld
                                || scrollLeftHeld || scrollRightHeld || scrollUpHeld || scrollDownHeld)
                                && mapView.pendingDirection <= -1) {
                            mapView.refreshBuffer();
                        }
                    }
                    // serviceRepaints blocks until paint has run, so each frame completes before
                    // the sleep.
                    repaint();
                    serviceRepaints();
                }
                Thread.sleep(60);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applied only when reversedKeys is set. For example, a raw -21 becomes -6, the code run()
     * uses to open the main menu, and a raw -2 becomes -3, which keyPressed treats as left; codes
     * not listed pass through unchanged.
     */
    private static int softKeyToKeyCode(int c) {
        switch (c) {
            case -6:
                return -2;
            case -5:
                return -4;
            case -2:
                return -3;
            case -20:
                return -5;
            case -21:
                return -6;
            case -22:
                return -7;
            case -23:
                return -8;
        }
        return c;
    }

    // maps QWERTY letters to the keypad keys at the same place
    private static int normalizeKey(int c) {
        // Runs after softKeyToKeyCode in both keyPressed and keyReleased, so pressing and
        // releasing 'f' set and clear the same flag as key 4.
        switch (c) {
            case 'b':
                return Canvas.KEY_NUM8;
            case 'f':
                return Canvas.KEY_NUM4;
            case 'g':
                return Canvas.KEY_NUM5;
            case 'h':
                return Canvas.KEY_NUM6;
            case 'j':
                return Canvas.KEY_POUND;
            case 'm':
                return Canvas.KEY_NUM0;
            case 'n':
                return Canvas.KEY_NUM9;
            case 'r':
                return Canvas.KEY_NUM1;
            case 't':
                return Canvas.KEY_NUM2;
            case 'u':
                return Canvas.KEY_STAR;
            case 'v':
                return Canvas.KEY_NUM7;
            case 'y':
                return Canvas.KEY_NUM3;
        }
        return c;
    }

    public final void keyPressed(int k) {
        if (reversedKeys) {
            k = softKeyToKeyCode(k);
        }
        k = normalizeKey(k);
        if (!keyHeld && k >= 100) {
            keyHeld = true;
        }
        pendingKey = k;
        switch (k) {
            case -8:
                statusText = null;
                break;
            case -1: // up
                panUpHeld = true;
                break;
            case -2: // down
                panDownHeld = true;
                break;
            case -3: // left
                panLeftHeld = true;
                break;
            case -4: // right
                panRightHeld = true;
                break;
            case Canvas.KEY_NUM2:
                scrollUpHeld = true;
                break;
            case Canvas.KEY_NUM6:
                scrollRightHeld = true;
                break;
            case Canvas.KEY_NUM4:
                scrollLeftHeld = true;
                break;
            case Canvas.KEY_NUM5:
                // Key 5 opens account options straight from the event thread, only when connected
                // and the map is not busy; pendingKey still holds it for run() to forward.
                if (network.isConnected() && !mapView.busy) {
                    screens.showAccountOptions();
                }
                break;
            case Canvas.KEY_NUM8:
                scrollDownHeld = true;
                break;
        }
    }

    public final void keyReleased(int k) {
        if (reversedKeys) {
            k = softKeyToKeyCode(k);
        }
        k = normalizeKey(k);
        // Only the held flags are cleared; pendingKey and statusText are left as they are, and
        // keys with no flag have no release action.
        switch (k) {
            case -1: // up
                panUpHeld = false;
                break;
            case -2: // down
                panDownHeld = false;
                break;
            case -3: // left
                panLeftHeld = false;
                break;
            case -4: // right
                panRightHeld = false;
                break;
            case Canvas.KEY_NUM2:
                scrollUpHeld = false;
                break;
            case Canvas.KEY_NUM6:
                scrollRightHeld = false;
                break;
            case Canvas.KEY_NUM4:
                scrollLeftHeld = false;
                break;
            case Canvas.KEY_NUM8:
                scrollDownHeld = false;
                break;
        }
    }

    /**
     * Touches inside softKeyBar are left to it. Otherwise a drag starts here with the cursor
     * anchored at the touch point.
     */
    public final void pointerPressed(int x, int y) {
        if (softKeyBar.contains(x, y)) {
            return;
        }
        // Touches before a map loads are ignored, so dragging stays false.
        if (!mapView.loaded) {
            return;
        }
        System.out.println("<waypoint time=\"1500\" latitude=\"" + mapView.nodeLatitude(
                MapView.unscaleY(mapView.offsetY + y)) + "\" longitude=\"" + mapView.nodeLongitude(
                MapView.unscaleX(mapView.offsetX + x)) + "\" altitude=\"310\" />"); // DEBUG

        cursor.setAnchor(x, y);
        // From here on paint draws the drag preview instead of the full frame.
        dragging = true;
        dragX = x;
        dragY = y;
    }

    public final void pointerReleased(int x, int y) {
        if (!mapView.loaded) {
            return;
        }
        // A release with no accepted press, such as after touching the soft-key bar, only clears
        // pendingKey.
        if (!dragging) {
            pendingKey = 0;
        } else if (!(x == cursor.cursorX && y == cursor.cursorY)) {
            // The map is panned by the reverse of the finger's offset from the cursor: with the
            // cursor at (100, 80) and a release at (130, 70), panBy(-30, 10) is called. setAnchor
            // is then given the release point. A release exactly on the cursor's point is a tap
            // instead.
            mapView.panBy(-(x - cursor.cursorX), -(y - cursor.cursorY));
            cursor.setAnchor(x, y);
        } else {
            // A tap selects what lies under it: a place, a user or a street name.
            mapView.handlePointer(x, y);
        }
        dragging = false;
    }

    public final void pointerDragged(int x, int y) {
        if (!mapView.loaded) {
            return;
        }
        // Only the position is stored; the map itself pans when the finger is lifted.
        if (dragging) {
            dragX = x;
            dragY = y;
        }
    }

    public final void paint(Graphics g) {
        // During a drag only the map preview and the bottom labels are drawn, and the method
        // returns before the overlays and the banner message.
        if (dragging) {
            g.setClip(0, 0, MapView.width, MapView.height);
            mapView.paintAt(dragX, dragY, g);
            if (mapView.loaded && labelsVisible) {
                if (leftLabel != null) {
                    Popup.drawLabel(leftLabel, 4, screenHeight - 28, 36, 0xBB0000, 0xffffff, g);
                }
                if (rightLabel != null) {
                    Popup.drawLabel(rightLabel, screenWidth - 4, screenHeight - 28, 40, 0xBB0000, 0xffffff, g);
                    // Underlines the right label from screenWidth - rightLabelWidth - 6 to
                    // screenWidth - 6, with short end ticks; on a 240-pixel screen with a 50-pixel
                    // label, the line spans x 184 to 234.
                    g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 26, screenWidth - 6, screenHeight - 26);
                    g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 25, screenWidth - rightLabelWidth - 6, screenHeight - 27);
                    g.drawLine(screenWidth - 6, screenHeight - 25, screenWidth - 6, screenHeight - 27);
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        } else {
            g.setClip(0, 0, MapView.width, MapView.height);
            mapView.paintMap(g);

            // translate to 0
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            if (mapView.loaded) {
                if (mapView.streets.loading) {
                    // While streets load, the label shows integer progress, so 250 of 1000 nodes
                    // reads 25%. Otherwise the side labels appear only when labelsVisible is set.
                    Popup.drawLabel(Labels.loadingText + "..." + (mapView.streets.progress * 100 / mapView.nodeCount) + "%", 4, screenHeight - 22, 36, 0xBB0000, 0xffffff, g);
                } else if (mapView.loaded && labelsVisible) {
                    if (leftLabel != null) {
                        Popup.drawLabel(leftLabel, 4, screenHeight - 28, 36, 0xBB0000, 0xffffff, g);
                    }
                    if (rightLabel != null) {
                        Popup.drawLabel(rightLabel, screenWidth - 4, screenHeight - 28, 40, 0xBB0000, 0xffffff, g);
                        g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 26, screenWidth - 6, screenHeight - 26);
                        g.drawLine(screenWidth - rightLabelWidth - 6, screenHeight - 25, screenWidth - rightLabelWidth - 6, screenHeight - 27);
                        g.drawLine(screenWidth - 6, screenHeight - 25, screenWidth - 6, screenHeight - 27);
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Overlays are drawn in this order, so each later one covers the earlier: soft-key
            // bar, network overlay, panel, cursor, open menu, status text.
            softKeyBar.paint(g);
            network.paintOverlay(g);
            mapView.panel.paint(g);
            cursor.paint(g);
            if (mapView.activeMenu != null) {
                mapView.activeMenu.paint(g);
            }
            if (statusText != null) {
                g.setColor(0xBB0000);
                g.drawString(statusText, 0, 0, 0);
            }
        }
        g.setFont(messageFont);
        if (message != null) {
            // A message wider than the screen slides left one pixel per paint and restarts at the
            // right edge once it is fully gone. With width 300 on a 240-pixel screen, messageX
            // runs from 5 down to -301, then jumps to 240.
            if (messageScrolls) {
                if (--messageX < -messageWidth) {
                    messageX = screenWidth;
                }
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, messageFont.getHeight() + 6);
            g.setColor(0x6D6D6D);
            g.drawRect(0, 0, screenWidth - 1, messageFont.getHeight() + 5);
            g.setColor(0x095498);
            g.drawString(message, messageX + 20, 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void moveCursor(int x, int y) {
        cursor.setAnchor(x, y);
    }

    public final void setMessage(String s) {
        message = s;
        // Null or empty hides the banner; otherwise the width is measured once here, and scrolling
        // is chosen only when the text is wider than the screen.
        if (message != null) {
            if (s.length() == 0) {
                message = null;
                return;
            }
            messageWidth = messageFont.stringWidth(s);
            messageScrolls = messageWidth > screenWidth;
            messageX = 5;
        }
    }

    /**
     * The 64-byte layout is: 0-15 map name, 16/18 offset x/y, 20/22 cursor x/y, 24 zoom, 25
     * locked, 26 language, 28 trail, 29 local map, 32-47 flag bits, 48-63 user tag. A file of any
     * other length is ignored.
     */
    private void loadConfig() {
        byte[] arr;
        boolean hasSettings;
        int i;

        arr = IoUtil.readFile("emap.cfg");
        hasSettings = false;
        if (arr != null && arr.length == 64) {
            mapView.mapName = IoUtil.readString(0, 16, arr);
            mapView.offsetX = IoUtil.readShort(16, arr);
            mapView.offsetY = IoUtil.readShort(18, arr);
            cursor.cursorX = IoUtil.readShort(20, arr);
            cursor.cursorY = IoUtil.readShort(22, arr);
            // Zoom is read as an unsigned byte and checked against the range 1 to 7 at the end.
            MapView.zoom = IoUtil.toUnsigned(arr[24]);
            mapView.locked = arr[25] != 0;
            // An out-of-range language byte keeps the current language; a valid one is applied and
            // FlagTable.reload() runs.
            if (arr[26] >= 0 && arr[26] < Labels.languageCodes.length) {
                Labels.languageIndex = arr[26];
                FlagTable.reload();
            }
            mapView.trailVisible = arr[28] != 0;
            localMap = arr[29] != 0;
            for (i = 0; i < FlagTable.count; ++i) {
                // Flags are read from bit 7 down: each shift brings the next bit into bit 7, and i
                // / 8 moves to the next byte every eight flags. A byte 0xA0 yields true, false,
                // true and then five false.
                FlagTable.enabled[i] = (arr[32 + i / 8] & 0x80) == 0x80;
                arr[32 + i / 8] <<= 1;
                System.out.println(i + " " + FlagTable.enabled[i]);
            }
            screens.userTag = IoUtil.readString(48, 16, arr);

            hasSettings = true;
            // Only a non-empty saved map name triggers a load, which run() performs on its first
            // pass.
            if (mapView.mapName.length() != 0) {
                reloadMap = true;
            }
            System.out.println(mapView.mapName + " uid=" + screens.userTag);
        }
        if (!hasSettings) {
            // Without a valid file a new random user tag is made, which saveConfig later stores.
            screens.userTag = String.valueOf(IoUtil.randomId(Integer.MAX_VALUE));
            System.out.println("uid=" + screens.userTag);
        }
        // A cursor at (0, 0) is treated as unset and centred, for example at (120, 160) on a 240
        // by 320 screen.
        if ((cursor.cursorX == 0 && cursor.cursorY == 0)) {
            moveCursor(screenWidth / 2, screenHeight / 2);
        }
        if (MapView.zoom < 1 || MapView.zoom > 7) {
            MapView.zoom = 1;
        }
    }

    public final void saveConfig() {
        byte[] arr = new byte[64];

        // A null name is stored as empty, and an empty name makes the next loadConfig skip the map
        // reload.
        if (mapView.mapName == null) {
            mapView.mapName = "";
        }
        IoUtil.writeString(mapView.mapName, 16, 0, arr);
        // Positions are cut to 16 bits, so a value outside -32768 to 32767 wraps; 40000 is stored
        // as -25536.
        IoUtil.writeShort((short) mapView.offsetX, 16, arr);
        IoUtil.writeShort((short) mapView.offsetY, 18, arr);
        IoUtil.writeShort((short) cursor.cursorX, 20, arr);
        IoUtil.writeShort((short) cursor.cursorY, 22, arr);
        arr[24] = (byte) MapView.zoom;
        arr[25] = (byte) (mapView.locked ? 1 : 0);
        arr[26] = (byte) Labels.languageIndex;
        arr[27] = (byte) (MenuController.serverUrl == "http://203.0.113.1/service/" ? 0 : 1);
        arr[28] = (byte) (mapView.trailVisible ? 1 : 0);
        arr[29] = (byte) (localMap ? 1 : 0);

        // Packs flags from bit 7 down, the layout loadConfig reads; each byte is zeroed when its
        // first flag arrives. Flag 9 goes to byte 33, bit 6.
        for (int i = 0; i < FlagTable.count; ++i) {
            if ((i & 7) == 0) {
                arr[32 + i / 8] = 0;
            }
            arr[32 + i / 8] |= (FlagTable.enabled[i] ? 1 : 0) << (7 - (i & 7));
        }
        IoUtil.writeString(screens.userTag, 16, 48, arr);
        // The full 64 bytes are written, the only length loadConfig accepts.
        IoUtil.writeFile(arr, "emap.cfg");
        System.out.println("Save config "
                + mapView.offsetX + " " + mapView.offsetY);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == null) {
            // A null command sends the cursor's position, converted as in the send-location menu
            // action.
            float longitude = mapView.nodeLongitude(
                    MapView.unscaleX(cursor.cursorX + mapView.offsetX));
            float latitude = mapView.nodeLatitude(
                    MapView.unscaleY(cursor.cursorY + mapView.offsetY));
            network.startSendPosition(longitude, latitude);
        }

        else if (cmd == null) {
            screens.showPostPlaceForm();
        }
        else if (cmd == null) {
            screens.showAddPlaceForm();
        }
        else if (cmd == null) {
            display.setCurrent(screens.mainMenu);
        }
        else if (cmd == null) {
            screens.showProfileForm();
        }
    }
    /**
     * Shared small plain font, assigned in the constructor and read by ActionMenu for its row
     * height.
     */
    public static Font smallFont;
}
