import javax.microedition.lcdui.*;
// SKELETON
public class Decoder {
    public static byte[] decode(byte[] a0) { return null;}
}
