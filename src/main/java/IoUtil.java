import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers: record stores as files, resources, the config codec, HTTP GET and text.
 */
public final class IoUtil {

    // Shows the download's progress; MenuController sets it to the item on its message form.
    public static StringItem progressItem;

    // Vietnamese letters with diacritics and, at the same index, their plain letters.
    private static final String ACCENTED =
            "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
            + "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ";
    private static final String PLAIN =
            "aaaaaaaaaaaaaaaaaeeeeeeeeeeeiiiiiooooooooooooooooouuuuuuuuuuuyyyyyd"
            + "AAAAAAAAAAAAAAAAAEEEEEEEEEEEIIIIIOOOOOOOOOOOOOOOOOUUUUUUUUUUUYYYYYD";

    // Nothing to prepare: record stores, resources and connections are opened on use.
    public static void init() {
    }

    /** The one record of the store, or null when the store is absent or empty. */
    public static byte[] readFile(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the store with one that holds data as its single record. */
    public static void save(byte[] data, String name) throws RecordStoreException {
        delete(name);
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void writeFile(byte[] data, String name) {
        try {
            save(data, name);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // absent already
        }
    }

    public static int size(String name) {
        return storeSize(name, false);
    }

    public static int freeSpace() {
        return storeSize("emap.cfg", true);
    }

    // The store's size in bytes, or the room left for it when available is true; 0 on failure.
    private static int storeSize(String name, boolean available) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, available);
            try {
                return available ? rs.getSizeAvailable() : rs.getSize();
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Throws when the resource is absent, so loadMap's fallback shows the error. */
    public static byte[] readResource(String path) throws IOException {
        InputStream in = IoUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        try {
            return readAll(in, 0);
        } finally {
            in.close();
        }
    }

    /** The UTF-8 text of a resource, or null when it cannot be read. */
    public static String readText(String path) {
        try {
            return new String(readResource(path), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** HTTP GET of the whole body; any answer but 200 throws. */
    public static byte[] download(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            in = c.openInputStream();
            return readAll(in, c.getLength());
        } finally {
            if (in != null) {
                in.close();
            }
            c.close();
        }
    }

    // Reads to the end. A total other than 0 reports progress: percent when known (> 0), else KB.
    private static byte[] readAll(InputStream in, long total) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (total != 0 && progressItem != null) {
                progressItem.setText(total > 0 ? out.size() * 100 / total + "%" : out.size() / 1024 + " KB");
            }
        }
        return out.toByteArray();
    }

    // The config codec: big-endian shorts, strings in fixed slots padded with zero bytes.
    public static short readShort(int offset, byte[] arr) {
        return (short) ((arr[offset] << 8) | (arr[offset + 1] & 0xff));
    }

    public static void writeShort(short value, int offset, byte[] arr) {
        arr[offset] = (byte) (value >> 8);
        arr[offset + 1] = (byte) value;
    }

    public static String readString(int offset, int len, byte[] arr) {
        return new String(arr, offset, len).trim();
    }

    /** A longer string is cut to len bytes; a shorter one is padded with zeros. */
    public static void writeString(String s, int len, int offset, byte[] arr) {
        byte[] b = s.getBytes();
        for (int i = 0; i < len; ++i) {
            arr[offset + i] = i < b.length ? b[i] : 0;
        }
    }

    /** Every piece between separators, empty ones included. */
    public static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        int p;
        while ((p = s.indexOf(sep, start)) >= 0) {
            v.addElement(s.substring(start, p));
            start = p + 1;
        }
        v.addElement(s.substring(start));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    public static int randomId(int bound) {
        return new Random().nextInt(bound);
    }

    /** Replaces each Vietnamese letter with diacritics by its plain letter, in place. */
    public static void fixChars(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int k = ACCENTED.indexOf(chars[i]);
            if (k >= 0) {
                chars[i] = PLAIN.charAt(k);
            }
        }
    }

    /** A copy without diacritics, for searching. */
    public static String normalize(String s) {
        char[] chars = s.toCharArray();
        fixChars(chars);
        return new String(chars);
    }
}
