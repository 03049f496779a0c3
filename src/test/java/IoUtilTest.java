/*
 * Checks IoUtil's fixed-slot string and short codec on one 64-byte array, reading a byte as
 * unsigned, and the removal of Vietnamese diacritics by fixChars and normalize.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** IoUtil's rules: the config codec round trip, and dropping Vietnamese diacritics for English and search. */
public class IoUtilTest {

    @Test
    public void configCodecAndDiacritics() {
        byte[] a = new byte[64];
        // A string longer than its 16-character slot is cut to 16 characters, as the read below
        // shows.
        IoUtil.writeString("a-name-longer-than-its-slot", 16, 0, a);
        IoUtil.writeShort((short) -300, 16, a);
        IoUtil.writeString("tag", 16, 48, a);
        assertEquals("a-name-longer-th", IoUtil.readString(0, 16, a));
        assertEquals(-300, IoUtil.readShort(16, a));
        assertEquals("tag", IoUtil.readString(48, 16, a));
        assertEquals(200, IoUtil.toUnsigned((byte) 200));

        char[] c = "Đường Lê Lợi, Quận Ba Đình".toCharArray();
        IoUtil.fixChars(c);
        assertEquals("Duong Le Loi, Quan Ba Dinh", new String(c));
        assertEquals("ben thanh", IoUtil.normalize("Bến Thành").toLowerCase());
    }
}
