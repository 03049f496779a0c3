import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection. A packet travels as its type, its payload length (ints, big-endian) and
 * its payload; a reader thread reads the server's packets and hands each to the handler.
 */
public final class Network implements Runnable {
    private static Config handler;
    private static int maxLength;
    private static StreamConnection connection;
    private static DataInputStream in;
    private static DataOutputStream out;
    // The stream this reader thread reads.
    private final DataInputStream input;

    private Network(DataInputStream input) {
        this.input = input;
    }

    public static void configure(Config packetHandler, int largestPayload) {
        handler = packetHandler;
        maxLength = largestPayload;
    }

    // Opens socket://host:port, or the fallback host when that fails; an open connection is
    // closed first.
    public static synchronized void connect(String host, String fallbackHost, int port) {
        disconnect();
        try {
            try {
                connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
            } catch (IOException e) {
                connection = (StreamConnection) Connector.open("socket://" + fallbackHost + ":" + port);
            }
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            new Thread(new Network(in)).start();
        } catch (IOException e) {
            disconnect();
        }
    }

    public static boolean isOpen() {
        return connection != null;
    }

    public static synchronized void send(Packet packet) {
        if (out == null) {
            return;
        }
        PacketBuffer buffer = packet.buffer();
        try {
            out.writeInt(packet.type);
            out.writeInt(buffer.length);
            out.write(buffer.data, 0, buffer.length);
            out.flush();
        } catch (IOException e) {
            // The reader thread reports the lost connection.
        }
    }

    public static synchronized void disconnect() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        connection = null;
        in = null;
        out = null;
    }

    public void run() {
        try {
            while (true) {
                int type = input.readInt();
                int length = input.readInt();
                if (length < 0 || length > maxLength) {
                    throw new IOException("bad packet length " + length);
                }
                Packet packet = new Packet(type, length);
                input.readFully(packet.buffer().data, 0, length);
                packet.buffer().length = length;
                handler.handle(packet);
            }
        } catch (IOException e) {
            // A connection closed by connect or disconnect is no problem.
            if (lost(input)) {
                handler.handle(new Packet(Config.CONNECTION_PROBLEM, 0));
            }
        }
    }

    private static synchronized boolean lost(DataInputStream input) {
        if (input != in) {
            return false;
        }
        disconnect();
        return true;
    }
}
