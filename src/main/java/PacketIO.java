/*
 * Encodes and decodes packet fields: writers append to the packet's buffer after reserving room,
 * and readers consume bytes from the buffer's read position in the order they were written.
 */
import java.io.UnsupportedEncodingException;

/**
 * The protocol's fields: ints (4 bytes) and longs (8 bytes) big-endian, a string as an int byte
 * count and its UTF-8 bytes.
 */
public final class PacketIO {

    public static void writeInt(int value, Packet packet) {
        PacketBuffer buffer = packet.buffer();
        // put does not grow the array, so room for all four bytes is made first; 0x01020304 is
        // written as 01 02 03 04.
        buffer.reserve(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer.put((byte) (value >> shift));
        }
    }

    public static void writeString(String value, Packet packet) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        // The prefix counts UTF-8 bytes, not characters: "é" gives 2.
        writeInt(bytes.length, packet);
        PacketBuffer buffer = packet.buffer();
        buffer.reserve(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            buffer.put(bytes[i]);
        }
    }

    public static int readInt(Packet packet) {
        return (int) read(4, packet);
    }

    public static long readLong(Packet packet) {
        return read(8, packet);
    }

    public static String readString(Packet packet) {
        byte[] bytes = new byte[readInt(packet)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = packet.buffer().get();
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    private static long read(int size, Packet packet) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Masking with 0xff stops sign extension; bytes FF FF FF FE build 0xFFFFFFFE, which
            // readInt casts to -2.
            value = value << 8 | packet.buffer().get() & 0xff;
        }
        return value;
    }
}
