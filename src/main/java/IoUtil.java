import javax.microedition.lcdui.*;
// SKELETON
public class IoUtil {
    public static StringItem progressItem;
    public static void delete(String a0) {}
    public static byte[] download(String a0) { return null;}
    public static void fixChars(char[] a0) {}
    public static int freeSpace() { return 0;}
    public static void init() {}
    public static Image loadImage(String a0) { return null;}
    public static String normalize(String a0) { return null;}
    public static int randomId(int a0) { return 0;}
    public static byte[] readFile(String a0) { return null;}
    public static byte[] readResource(String a0) { return null;}
    public static short readShort(int a0, byte[] a1) { return (short) 0;}
    public static String readString(int a0, int a1, byte[] a2) { return null;}
    public static String readText(String a0) { return null;}
    public static void save(byte[] a0, String a1) {}
    public static int size(String a0) { return 0;}
    public static String[] split(String a0, char a1) { return null;}
    public static int toUnsigned(byte a0) { return 0;}
    public static int unsigned(byte a0) { return 0;}
    public static void writeFile(byte[] a0, String a1) {}
    public static void writeShort(short a0, int a1, byte[] a2) {}
    public static void writeString(String a0, int a1, int a2, byte[] a3) {}
}
