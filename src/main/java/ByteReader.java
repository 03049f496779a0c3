/**
 * Reads big-endian values from a byte array, advancing one shared position with each read; seek
 * moves it and close drops the array. Strings are an unsigned length byte followed by that many
 * 16-bit characters, so at most 255 characters. Nothing checks bounds, so reading past the end
 * throws ArrayIndexOutOfBoundsException.
 */
public final class ByteReader {

    private byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
        pos = 0;
    }

    private static int unsigned(byte b) {
        // Byte -1 gives 255.
        return b < 0 ? b + 256 : b;
    }

    public final int readInt() {
        return (unsigned(data[pos++]) << 24)
                | (unsigned(data[pos++]) << 16)
                | (unsigned(data[pos++]) << 8)
                | unsigned(data[pos++]);
    }

    public final short readShort() {
        // Bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2.
        return (short) ((unsigned(data[pos++]) << 8) | unsigned(data[pos++]));
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final String readString() {
        int len = unsigned(readByte());
        char[] ch = new char[len];
        for (int i = 0; i < len; ++i) {
            ch[i] = (char) readShort();
        }
        if (Labels.languageIndex != 0) {
            IoUtil.fixChars(ch);
        }
        return new String(ch).trim();
    }

    public final void readShorts(short[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = readShort();
        }
    }

    public final void seek(int newPos) {
        pos = newPos;
    }

    public final void close() {
        data = null;
    }
}
