import javax.microedition.lcdui.*;
// SKELETON
public class Packet {
    public Packet(int a0, int a1) {}
    public PacketBuffer buffer() { return null;}
}
