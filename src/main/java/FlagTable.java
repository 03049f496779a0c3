import javax.microedition.lcdui.*;
// SKELETON
public class FlagTable {
    public static int count;
    public static boolean[] enabled;
    public static boolean[] flags;
    public static String[] names;
    public static void init() {}
    public static int itemCount(byte a0) { return 0;}
    public static void reload() {}
    public FlagTable(MapView a0, boolean a1, String a2) {}
    public int current;
    public Object currentPath;
    public int pathCount;
    public int pointCount;
    public int selected;
    public void addEvent(String a0, String a1, short a2, short a3, int a4) {}
    public void addMessage(String a0, String a1, String a2, String a3, short a4, short a5) {}
    public void addPlace(long a0, String a1, String a2, String a3, short a4, short a5, String a6, int a7) {}
    public void draw(Graphics a0) {}
    public void drawSelected(Graphics a0) {}
    public void load() {}
    public boolean pick(int a0, int a1) { return false;}
    public int myPlaceCount;
    public String[] myPlaceNames;
    public int page;
    public String[] resultAddresses;
    public int resultCount;
    public String[] resultDescriptions;
    public long[] resultIds;
    public String[] resultNames;
    public int[] resultRatings;
    public String[] resultUsers;
    public short[] resultX;
    public short[] resultY;
    public String[] savedPlaceAddresses;
    public int savedPlaceCount;
    public String[] savedPlaceDescriptions;
    public long[] savedPlaceIds;
    public String[] savedPlaceNames;
    public short[] savedPlaceX;
    public short[] savedPlaceY;
    public String selectedName;
    public String[] sharedAddresses;
    public int sharedCount;
    public String[] sharedDescriptions;
    public String[] sharedNames;
    public String[] sharedSenders;
    public short[] sharedX;
    public short[] sharedY;
    public void addPlace(String a0, String a1, String a2, long a3) {}
    public void addSearchResult(String a0, String a1, String a2, short a3, short a4, long a5) {}
    public void clearCategory() {}
    public void deletePlace(String a0) {}
    public void deleteSharedPlace(String a0) {}
    public String getAddress(String a0) { return null;}
    public String[] getCategoryNames(byte a0) { return null;}
    public void loadCategory(byte a0) {}
    public void locate(String a0) {}
    public void parseEvents(String a0) {}
    public void parseMyPlaces(String a0) {}
    public void parseSearchResults(String a0) {}
    public boolean removeOnline(String a0, String a1, String a2) { return false;}
    public void reset() {}
    public void selectCategory(int a0) {}
    public void showOnlinePlace(String a0) {}
    public void updatePlace(String a0, String a1, String a2, String a3) {}
}
