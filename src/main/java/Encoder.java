import javax.microedition.lcdui.*;
// SKELETON
public class Encoder {
    public static String encode(String a0) { return null;}
}
