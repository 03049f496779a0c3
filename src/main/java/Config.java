/**
 * The protocol's answers: hands each packet from the server to the owner's on* method by the
 * packet's type (the requests' types are the numbers NetworkWorker and Requests write).
 */
public final class Config {
    public static final Config handler = new Config();
    // The type Network hands on when the connection fails.
    static final int CONNECTION_PROBLEM = 26;
    private static NetworkWorker owner;

    // The largest payload Network reads.
    public static int create() {
        return 65536;
    }

    public static void setOwner(NetworkWorker worker) {
        owner = worker;
    }

    void handle(Packet p) {
        NetworkWorker w = owner;
        switch (p.type) {
            case 1: w.onLoginSuccess(s(p), s(p), PacketIO.readInt(p), p.buffer().get()); break;
            case 2: w.onLoginFail(); break;
            case 3: w.onRegisterSuccess(); break;
            case 4: w.onRegisterFail(); break;
            case 5: w.onPlaceList(p); break;
            case 6: w.onOnlineUsers(p); break;
            case 7: w.updateFriendPosition(s(p), f(p), f(p)); break;
            case 8: w.onFriendOffline(s(p)); break;
            case 9: w.onUserMoved(s(p), f(p), f(p)); break;
            case 10: w.setFriendNote(s(p), s(p)); break;
            case 11: w.onNameResolved(s(p), s(p)); break;
            case 12: w.onOfflineMessages(p); break;
            case 13: w.onSuccess(); break;
            case 14: w.onAddFriendSuccess(s(p), s(p), p.buffer().get(), PacketIO.readInt(p), f(p), f(p), s(p)); break;
            case 15: w.onRemoveFriendSuccess(); break;
            case 16: w.showMessage(s(p), s(p)); break;
            case 17: w.onFriendList(p); break;
            case 18: w.onPlaceMessage(s(p), s(p), s(p), s(p), f(p), f(p)); break;
            case 19: w.onServerClosed(); break;
            case 20: w.onAddFriendDone(); break;
            case 21: w.onRequestRejected(); break;
            case 22: w.onTimeout(); break;
            case 23: w.onServerTimeout(); break;
            case 24: w.onDenied(); break;
            case 25: w.onEvents(p); break;
            case CONNECTION_PROBLEM: w.onConnectionProblem(); break;
        }
    }

    private static String s(Packet p) {
        return PacketIO.readString(p);
    }

    // Coordinates travel as strings, as NetworkWorker writes them.
    private static float f(Packet p) {
        return Float.parseFloat(PacketIO.readString(p));
    }
}
