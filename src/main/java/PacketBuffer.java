import javax.microedition.lcdui.*;
// SKELETON
public class PacketBuffer {
    public byte get() { return (byte) 0;}
    public void put(byte a0) {}
    public void reserve(int a0) {}
}
