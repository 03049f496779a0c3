/**
 * The payload of one packet: bytes are put at the end and got from the front.
 */
public final class PacketBuffer {
    byte[] data;
    // Bytes put so far, and the next byte to get.
    int length;
    int position;

    PacketBuffer(int capacity) {
        data = new byte[capacity];
    }

    // Makes room for n more bytes.
    public void reserve(int n) {
        if (length + n > data.length) {
            byte[] larger = new byte[Math.max(data.length * 2, length + n)];
            System.arraycopy(data, 0, larger, 0, length);
            data = larger;
        }
    }

    public void put(byte b) {
        data[length++] = b;
    }

    public byte get() {
        return data[position++];
    }
}
