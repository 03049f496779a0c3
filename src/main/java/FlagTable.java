import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The map's places: categories and their filter, the places file, saved, found and shared places, and events.
public final class FlagTable {

    // Category 0 holds the saved places ("my places"); the places file uses the others.
    public static int count;
    public static String[] names;
    // The categories the map shows, kept in the config's bytes 32..47.
    public static boolean[] enabled;

    // The table of the loaded map, which itemCount counts.
    private static FlagTable table;

    private static final int MAX = 100;
    // Marker colours by category.
    private static final int[] COLORS = { 0xff00ff, 0xd00000, 0x0000d0, 0x008000, 0xc06000, 0x800080, 0x008080, 0x806000,
            0x404040 };

    // Set to their start values by MapView.resetRoute.
    public int current;
    public Object currentPath;
    public int pointCount;
    public int pathCount;

    // -1, or the index of the place drawn as selected, at (selX, selY); selText is its message.
    public int selected = -1;
    private int selX;
    private int selY;
    private String selText;
    public String selectedName;

    private MapView mapView;
    private boolean fromFile;
    private String file;
    private String store;
    // A category the filter hides, shown while its places are listed or chosen.
    private int shown = -1;

    // The places file: one place a line, category|name|address|description|x|y, in map units.
    private int placeCount;
    private byte[] placeCategory;
    private String[] placeNames;
    private String[] placeInfo;
    private short[] placeX;
    private short[] placeY;

    // Saved places (id 0: made here, else the server's id), kept in the record store <map>.sv.
    public int savedPlaceCount;
    public String[] savedPlaceNames = new String[MAX];
    public String[] savedPlaceAddresses = new String[MAX];
    public String[] savedPlaceDescriptions = new String[MAX];
    public short[] savedPlaceX = new short[MAX];
    public short[] savedPlaceY = new short[MAX];
    public long[] savedPlaceIds = new long[MAX];

    // Online search results, shown five to a page.
    public int page;
    public int resultCount;
    public long[] resultIds = new long[MAX];
    public String[] resultNames = new String[MAX];
    public String[] resultDescriptions = new String[MAX];
    public String[] resultAddresses = new String[MAX];
    public short[] resultX = new short[MAX];
    public short[] resultY = new short[MAX];
    public String[] resultUsers = new String[MAX];
    public int[] resultRatings = new int[MAX];

    // The user's places on the server (the myplaces answer).
    public int myPlaceCount;
    public String[] myPlaceNames;
    private short[] myPlaceX;
    private short[] myPlaceY;

    // Places that friends shared.
    public int sharedCount;
    public String[] sharedNames = new String[MAX];
    public String[] sharedAddresses = new String[MAX];
    public String[] sharedDescriptions = new String[MAX];
    public String[] sharedSenders = new String[MAX];
    public short[] sharedX = new short[MAX];
    public short[] sharedY = new short[MAX];

    // Events, drawn on the map.
    private int eventCount;
    private String[] eventNames = new String[MAX];
    private short[] eventX = new short[MAX];
    private short[] eventY = new short[MAX];

    public FlagTable(MapView mapView, boolean fromFile, String file) {
        this.mapView = mapView;
        this.fromFile = fromFile;
        this.file = file;
        this.store = mapView.mapName + ".sv";
    }

    // Reads the category names and shows every category.
    public static void init() {
        reload();
        enabled = new boolean[count];
        for (int i = 0; i < count; i++) {
            enabled[i] = true;
        }
    }

    // Category names in the current language: /txt/categories.txt, one category a line, Vietnamese|English.
    public static void reload() {
        String[][] rows = rows(IoUtil.readText("/txt/categories.txt"));
        count = rows.length;
        names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = rows[i][Labels.languageIndex];
        }
    }

    public static int itemCount(byte category) {
        String[] list = table.getCategoryNames(category);
        return list == null ? 0 : list.length;
    }

    // Reads the places file (a record store for a downloaded map, else a resource) and the saved places.
    public void load() {
        table = this;
        String[][] rows = rows(fromFile ? text(IoUtil.readFile(file)) : IoUtil.readText("/" + file));
        placeCount = rows.length;
        placeCategory = new byte[placeCount];
        placeNames = new String[placeCount];
        placeInfo = new String[placeCount];
        placeX = new short[placeCount];
        placeY = new short[placeCount];
        for (int i = 0; i < placeCount; i++) {
            String[] f = rows[i];
            placeCategory[i] = Byte.parseByte(f[0]);
            if (placeCategory[i] < 1 || placeCategory[i] >= count) {
                throw new IllegalArgumentException(file + ": " + f[0]);
            }
            placeNames[i] = f[1];
            placeInfo[i] = info(f[1], f[2], f[3]);
            placeX[i] = Short.parseShort(f[4]);
            placeY[i] = Short.parseShort(f[5]);
        }
        rows = rows(text(IoUtil.readFile(store)));
        savedPlaceCount = 0;
        for (int i = 0; i < rows.length; i++) {
            String[] f = rows[i];
            addSaved(f[0], f[1], f[2], Short.parseShort(f[3]), Short.parseShort(f[4]), Long.parseLong(f[5]));
        }
    }

    // The non-empty lines of a text, each split on '|'; none when there is no text.
    private static String[][] rows(String text) {
        Vector v = new Vector();
        String[] lines = text == null ? new String[0] : IoUtil.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                v.addElement(IoUtil.split(line, '|'));
            }
        }
        String[][] rows = new String[v.size()][];
        v.copyInto(rows);
        return rows;
    }

    private static String text(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // The message of a place: its name, then its address and description when they are given.
    private static String info(String name, String address, String description) {
        return name + (address.length() > 0 ? ", " + address : "") + (description.length() > 0 ? ", " + description : "");
    }

    private boolean visible(int category) {
        return enabled[category] || category == shown;
    }

    // Draws the shown places and the events, in map pixels.
    public void draw(Graphics g) {
        for (int i = 0; i < placeCount; i++) {
            if (visible(placeCategory[i])) {
                mark(g, placeX[i], placeY[i], COLORS[placeCategory[i] % COLORS.length]);
            }
        }
        for (int i = 0; visible(0) && i < savedPlaceCount; i++) {
            mark(g, savedPlaceX[i], savedPlaceY[i], COLORS[0]);
        }
        for (int i = 0; i < eventCount; i++) {
            mark(g, eventX[i], eventY[i], 0xff8000);
        }
    }

    private static void mark(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(MapView.scaleX(x) - 3, MapView.scaleY(y) - 3, 7, 7);
        g.setColor(0xffffff);
        g.drawRect(MapView.scaleX(x) - 3, MapView.scaleY(y) - 3, 6, 6);
    }

    public void drawSelected(Graphics g) {
        int x = MapView.scaleX(selX);
        int y = MapView.scaleY(selY);
        g.setColor(MapView.HIGHLIGHT_COLOR);
        g.drawArc(x - 7, y - 7, 14, 14, 0, 360);
        g.drawArc(x - 6, y - 6, 12, 12, 0, 360);
    }

    // Selects the shown place or event nearest to a map pixel, within 10 pixels, and shows its message.
    public boolean pick(int mapX, int mapY) {
        int best = 100;
        for (int i = 0; i < placeCount; i++) {
            if (visible(placeCategory[i])) {
                best = nearer(best, i, placeX[i], placeY[i], placeInfo[i], mapX, mapY);
            }
        }
        for (int i = 0; visible(0) && i < savedPlaceCount; i++) {
            best = nearer(best, i, savedPlaceX[i], savedPlaceY[i], savedInfo(i), mapX, mapY);
        }
        for (int i = 0; i < eventCount; i++) {
            best = nearer(best, i, eventX[i], eventY[i], eventNames[i], mapX, mapY);
        }
        if (selected > -1) {
            mapView.canvas.setMessage(selText);
        }
        return selected > -1;
    }

    private String savedInfo(int i) {
        return info(savedPlaceNames[i], savedPlaceAddresses[i], savedPlaceDescriptions[i]);
    }

    private int nearer(int best, int i, int x, int y, String text, int mapX, int mapY) {
        int dx = MapView.scaleX(x) - mapX;
        int dy = MapView.scaleY(y) - mapY;
        if (dx * dx + dy * dy >= best) {
            return best;
        }
        select(i, x, y, text);
        return dx * dx + dy * dy;
    }

    private void select(int i, int x, int y, String text) {
        selected = i;
        selX = x;
        selY = y;
        selText = text;
    }

    // Selects a place, centres the map on it and shows its message.
    private void show(int i, int x, int y, String text) {
        select(i, x, y, text);
        mapView.centerOn(x, y);
        mapView.canvas.setMessage(text);
        mapView.needsRedraw = true;
    }

    // The names of a category's places, or null when it has none.
    public String[] getCategoryNames(byte category) {
        Vector v = new Vector();
        for (int i = 0; category == 0 && i < savedPlaceCount; i++) {
            v.addElement(savedPlaceNames[i]);
        }
        for (int i = 0; i < placeCount; i++) {
            if (placeCategory[i] == category) {
                v.addElement(placeNames[i]);
            }
        }
        if (v.size() == 0) {
            return null;
        }
        String[] list = new String[v.size()];
        v.copyInto(list);
        return list;
    }

    public void loadCategory(byte category) {
        shown = category;
        mapView.needsRedraw = true;
    }

    public void selectCategory(int category) {
        loadCategory((byte) category);
    }

    public void clearCategory() {
        loadCategory((byte) -1);
    }

    // Drops the selection and the category shown outside the filter; the map redraws with the flags.
    public void reset() {
        selected = -1;
        clearCategory();
    }

    public void locate(String name) {
        for (int i = 0; i < savedPlaceCount; i++) {
            if (savedPlaceNames[i].equals(name)) {
                show(i, savedPlaceX[i], savedPlaceY[i], savedInfo(i));
                return;
            }
        }
        for (int i = 0; i < placeCount; i++) {
            if (placeNames[i].equals(name)) {
                show(i, placeX[i], placeY[i], placeInfo[i]);
                return;
            }
        }
    }

    public void showOnlinePlace(String name) {
        for (int i = 0; i < myPlaceCount; i++) {
            if (myPlaceNames[i].equals(name)) {
                show(i, myPlaceX[i], myPlaceY[i], name);
                return;
            }
        }
    }

    private int savedIndex(String name) {
        for (int i = 0; i < savedPlaceCount; i++) {
            if (savedPlaceNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // A new saved place at the cursor; id 0 marks it as made on this phone.
    public void addPlace(String name, String address, String description, long id) {
        addSearchResult(name, address, description,
                (short) MapView.unscaleX(mapView.offsetX + mapView.canvas.cursor.cursorX),
                (short) MapView.unscaleY(mapView.offsetY + mapView.canvas.cursor.cursorY), id);
    }

    // Saves a place found online, with the server's id.
    public void addSearchResult(String name, String address, String description, short x, short y, long id) {
        addSaved(name, address, description, x, y, id);
        saveAll();
    }

    private void addSaved(String name, String address, String description, short x, short y, long id) {
        if (savedPlaceCount == MAX) {
            return;
        }
        int i = savedPlaceCount++;
        savedPlaceNames[i] = name;
        savedPlaceAddresses[i] = address;
        savedPlaceDescriptions[i] = description;
        savedPlaceX[i] = x;
        savedPlaceY[i] = y;
        savedPlaceIds[i] = id;
        mapView.needsRedraw = true;
    }

    public String getAddress(String name) {
        int i = savedIndex(name);
        return i < 0 ? null : savedPlaceAddresses[i];
    }

    public String getDescription(String name) {
        int i = savedIndex(name);
        return i < 0 ? null : savedPlaceDescriptions[i];
    }

    public void updatePlace(String oldName, String name, String address, String description) {
        int i = savedIndex(oldName);
        if (i >= 0) {
            savedPlaceNames[i] = name;
            savedPlaceAddresses[i] = address;
            savedPlaceDescriptions[i] = description;
            saveAll();
        }
    }

    public void deletePlace(String name) {
        int i = savedIndex(name);
        if (i >= 0) {
            int n = savedPlaceCount--;
            cut(savedPlaceNames, i, n);
            cut(savedPlaceAddresses, i, n);
            cut(savedPlaceDescriptions, i, n);
            cut(savedPlaceX, i, n);
            cut(savedPlaceY, i, n);
            cut(savedPlaceIds, i, n);
            selected = -1;
            mapView.needsRedraw = true;
            saveAll();
        }
    }

    // Removes entry i of the n in an array.
    private static void cut(Object array, int i, int n) {
        System.arraycopy(array, i + 1, array, i, n - i - 1);
    }

    // Writes the saved places, one a line: name|address|description|x|y|id.
    private void saveAll() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < savedPlaceCount; i++) {
            sb.append(field(savedPlaceNames[i])).append('|').append(field(savedPlaceAddresses[i])).append('|')
                    .append(field(savedPlaceDescriptions[i])).append('|').append(savedPlaceX[i]).append('|')
                    .append(savedPlaceY[i]).append('|').append(savedPlaceIds[i]).append('\n');
        }
        try {
            IoUtil.writeFile(sb.toString().getBytes("UTF-8"), store);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String field(String s) {
        return s.replace('|', '/').replace('\n', ' ');
    }

    // A place of the online search (the socket's place list or the HTTP search answer).
    public void addPlace(long id, String name, String description, String address, short x, short y,
            String user, int rating) {
        if (resultCount == MAX) {
            return;
        }
        int i = resultCount++;
        resultIds[i] = id;
        resultNames[i] = name;
        resultDescriptions[i] = description;
        resultAddresses[i] = address;
        resultX[i] = x;
        resultY[i] = y;
        resultUsers[i] = user;
        resultRatings[i] = rating;
    }

    // A place a friend shared.
    public void addMessage(String name, String address, String description, String sender, short x, short y) {
        if (sharedCount == MAX) {
            return;
        }
        int i = sharedCount++;
        sharedNames[i] = name;
        sharedAddresses[i] = address;
        sharedDescriptions[i] = description;
        sharedSenders[i] = sender;
        sharedX[i] = x;
        sharedY[i] = y;
    }

    public void deleteSharedPlace(String name) {
        for (int i = 0; i < sharedCount; i++) {
            if (sharedNames[i].equals(name)) {
                int n = sharedCount--;
                cut(sharedNames, i, n);
                cut(sharedAddresses, i, n);
                cut(sharedDescriptions, i, n);
                cut(sharedSenders, i, n);
                cut(sharedX, i, n);
                cut(sharedY, i, n);
                return;
            }
        }
    }

    public void addEvent(String name, String address, short x, short y, int type) {
        if (eventCount == MAX) {
            return;
        }
        eventNames[eventCount] = (name + " " + address).trim();
        eventX[eventCount] = x;
        eventY[eventCount++] = y;
        mapView.needsRedraw = true;
    }

    // The getevent answer: one event a line, name|address|x|y|type.
    public void parseEvents(String text) {
        String[][] rows = rows(text);
        eventCount = 0;
        for (int i = 0; i < rows.length; i++) {
            String[] f = rows[i];
            addEvent(f[0], f[1], Short.parseShort(f[2]), Short.parseShort(f[3]), Integer.parseInt(f[4]));
        }
    }

    // The myplaces answer: one place a line, name|address|x|y.
    public void parseMyPlaces(String text) {
        String[][] rows = rows(text);
        myPlaceCount = rows.length;
        myPlaceNames = new String[myPlaceCount];
        myPlaceX = new short[myPlaceCount];
        myPlaceY = new short[myPlaceCount];
        for (int i = 0; i < myPlaceCount; i++) {
            myPlaceNames[i] = rows[i][0];
            myPlaceX[i] = Short.parseShort(rows[i][2]);
            myPlaceY[i] = Short.parseShort(rows[i][3]);
        }
    }

    // The search answer: one place a line, id|name|description|address|x|y|user|rating.
    public void parseSearchResults(String text) {
        String[][] rows = rows(text);
        page = 0;
        resultCount = 0;
        for (int i = 0; i < rows.length; i++) {
            String[] f = rows[i];
            addPlace(Long.parseLong(f[0]), f[1], f[2], f[3], Short.parseShort(f[4]), Short.parseShort(f[5]), f[6],
                    Integer.parseInt(f[7]));
        }
    }

    // Asks the server to remove the user's place; false when the request fails.
    public boolean removeOnline(String name, String userTag, String serverUrl) {
        try {
            IoUtil.download(serverUrl + "?act=removeplace&value=" + MenuController.escapeField(name) + "|" + userTag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
