/*
 * Checks the socket protocol. Strings, ints and a hand-written long read back in order from one
 * Packet past its starting capacity. Encoder.encode applied twice gives the text back. Network
 * frames a packet as type, length and payload, and closes the old socket when connect is called
 * again.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The socket protocol's rules: fields, the name and password encoding, and the framing. */
public class ProtocolTest {

    @Test
    public void fieldsReadBackAsWrittenPastTheStartingCapacity() {
        Packet p = new Packet(117, 23);
        PacketIO.writeString("Hồ Gươm, quận Hoàn Kiếm", p);
        PacketIO.writeInt(-2, p);
        // a long as NetworkWorker writes one by hand
        p.buffer().reserve(8);
        for (int i = 7; i >= 0; i--) {
            p.buffer().put((byte) (-1234567890123L >> (i << 3)));
        }
        PacketIO.writeString("", p);
        assertEquals("Hồ Gươm, quận Hoàn Kiếm", PacketIO.readString(p));
        assertEquals(-2, PacketIO.readInt(p));
        assertEquals(-1234567890123L, PacketIO.readLong(p));
        assertEquals("", PacketIO.readString(p));
    }

    @Test
    public void encodingHidesTheTextAndIsItsOwnInverse() {
        assertNotEquals("secret", Encoder.encode("secret"));
        assertEquals("mật khẩu", Encoder.encode(Encoder.encode("mật khẩu")));
    }

    @Test
    public void aPacketTravelsAsTypeLengthPayloadAndConnectReplacesTheConnection() throws Exception {
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Network.connect("127.0.0.1", "127.0.0.1", server.getLocalPort());
        Socket first = server.accept();
        Packet p = new Packet(95, 23);
        PacketIO.writeString("é", p);
        Network.send(p);
        DataInputStream in = new DataInputStream(first.getInputStream());
        assertEquals(95, in.readInt());
        // Length 6 counts the payload: a 4-byte string length of 2 plus the UTF-8 bytes of é, 0xC3
        // 0xA9.
        assertEquals(6, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(0xC3A9, in.readUnsignedShort());
        Network.connect("127.0.0.1", "127.0.0.1", server.getLocalPort());
        // read returning -1 shows that the new connect closed the first connection.
        assertEquals(-1, in.read());
        server.accept();
        assertTrue(Network.isOpen());
        Network.disconnect();
        assertFalse(Network.isOpen());
        server.close();
    }
}
