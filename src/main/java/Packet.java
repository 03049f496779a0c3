/**
 * One message of the socket protocol: its type and its payload (the second argument is the
 * payload's starting capacity; it grows as fields are written).
 */
public final class Packet {
    public final int type;
    private final PacketBuffer buffer;

    public Packet(int type, int capacity) {
        this.type = type;
        this.buffer = new PacketBuffer(capacity);
    }

    public PacketBuffer buffer() {
        return buffer;
    }
}
