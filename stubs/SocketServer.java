// Stand-in for the program's socket server, written from the program's own packets: accounts,
// sessions, friends and their requests, positions, places, searches, messages kept for users who
// are away, profiles, ratings, comments, events and online users, all kept in memory.
// Plain Java SE. Run: java -cp target/test-classes SocketServer <port>
// A packet is its type, its payload length (ints, big-endian) and its payload; a string is an int
// byte count and UTF-8 bytes; user names and passwords at login, register and profile are encoded
// as the program's Encoder does it (each char XOR 0x5A). The packet types are those that
// NetworkWorker and Requests send and Config hands on.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class SocketServer implements Runnable {
    private final ServerSocket server;
    private final Map<String, User> users = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final List<String> comments = new ArrayList<>();
    private long nextId = 1;

    static final class User {
        String name, pass, fullName, note = "", x = "0", y = "0", map = "", token;
        int gender, age, level;
        final Set<String> friends = new LinkedHashSet<>();
        final Map<String, String> requests = new LinkedHashMap<>(); // from whom -> message
        final List<Msg> away = new ArrayList<>(); // shared places kept for login
        Socket socket;
    }

    static final class Place {
        long id;
        String user, title, text, address, x, y, map;
        int type, ratings, ratingSum;
        final List<String> comments = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        new SocketServer(Integer.parseInt(args[0]));
    }

    public SocketServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    // Stops as a stopped server does: every connection is closed.
    public synchronized void stop() throws IOException {
        server.close();
        for (Socket s : sockets) {
            s.close();
        }
    }

    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                synchronized (this) {
                    sockets.add(s);
                }
                new Thread(() -> serve(s)).start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket s) {
        User[] me = new User[1];
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                int type = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                synchronized (this) {
                    handle(s, me, type, new DataInputStream(new ByteArrayInputStream(payload)));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                logout(me[0], s);
                sockets.remove(s);
            }
        }
    }

    private void handle(Socket s, User[] session, int type, DataInputStream in) throws IOException {
        User me = session[0];
        if (type == 89) { // register
            String name = code(str(in));
            if (name.length() == 0 || user(name) != null) {
                new Msg(4).to(s);
                return;
            }
            User u = new User();
            u.name = name;
            u.pass = code(str(in));
            u.fullName = str(in);
            u.gender = in.readInt();
            u.age = in.readInt();
            users.put(name.toLowerCase(), u);
            new Msg(3).to(s);
        } else if (type == 90) { // login
            User u = user(code(str(in)));
            if (u == null || !u.pass.equals(code(str(in)))) {
                new Msg(2).to(s);
                return;
            }
            logout(me, s);
            session[0] = u;
            u.socket = s;
            u.token = Long.toHexString(new Random().nextLong());
            u.map = code(str(in));
            u.level = in.readInt();
            u.note = str(in);
            u.x = str(in);
            u.y = str(in);
            new Msg(1).s(u.token).s(u.fullName).i(u.age).b(u.gender).to(s);
            friendList(u);
            Msg away = new Msg(12).l(u.away.size());
            for (Msg m : u.away) {
                away.add(m);
            }
            u.away.clear();
            away.to(s);
            onlineUsers(u); // before the requests: its handler goes back to the map
            for (Map.Entry<String, String> r : u.requests.entrySet()) {
                new Msg(16).s(r.getKey()).s(r.getValue()).to(s);
            }
            toFriends(u, new Msg(7).s(u.name).s(u.x).s(u.y));
        } else if (me == null) {
            new Msg(24).to(s); // denied: not logged in
        } else if (type == 95) { // logout
            if (str(in).equals(me.token)) {
                logout(me, s);
                session[0] = null;
            }
        } else if (type == 88) { // my position
            str(in);
            me.x = str(in);
            me.y = str(in);
            toFriends(me, new Msg(9).s(me.name).s(me.x).s(me.y));
            onlineUsers(me);
        } else if (type == 91) { // post a place
            Place p = new Place();
            p.id = nextId++;
            p.user = str(in);
            p.title = str(in);
            p.text = str(in);
            p.address = str(in);
            p.x = str(in);
            p.y = str(in);
            p.type = in.readInt();
            p.map = str(in);
            places.add(p);
            new Msg(13).to(s);
        } else if (type == 93 || type == 113) { // search, 113 within a radius of a point
            String word = str(in).toLowerCase();
            int size = in.readInt(), category = in.readInt();
            String map = str(in);
            int skip = in.readInt() * size;
            int radius = type == 113 ? in.readInt() : 0;
            float x = type == 113 ? Float.parseFloat(str(in)) : 0, y = type == 113 ? Float.parseFloat(str(in)) : 0;
            List<Place> found = new ArrayList<>();
            for (Place p : places) {
                float dx = Float.parseFloat(p.x) - x, dy = Float.parseFloat(p.y) - y;
                if (p.map.equals(map) && p.type == category
                        && (p.title + " " + p.text + " " + p.address).toLowerCase().contains(word)
                        && (type == 93 || Math.sqrt(dx * dx + dy * dy) * 111 <= radius)) { // km
                    found.add(p);
                }
            }
            found = found.subList(Math.min(skip, found.size()), Math.min(skip + size, found.size()));
            Msg m = new Msg(5).l(found.size());
            for (Place p : found) {
                m.l(p.id).s(p.title).s(p.text).s(p.address).s(p.x).s(p.y).s(p.user)
                        .i(p.ratings == 0 ? 0 : p.ratingSum / p.ratings);
            }
            m.to(s);
        } else if (type == 96) { // comment
            str(in);
            comments.add(me.name + ": " + str(in));
            new Msg(13).to(s);
        } else if (type == 103) { // friend request, or the answer to one
            str(in);
            User to = user(str(in));
            String text = str(in);
            if (to == null || to == me) {
                new Msg(21).to(s);
            } else if (me.requests.remove(to.name) != null) {
                me.friends.add(to.name);
                to.friends.add(me.name);
                new Msg(14).s(to.name).s(to.fullName).b(to.gender).i(to.level).s(to.x).s(to.y).s(to.note).to(s);
                friendList(to);
            } else {
                to.requests.put(me.name, text);
                new Msg(16).s(me.name).s(text).to(to.socket);
                new Msg(13).to(s);
            }
        } else if (type == 105) { // share a place
            str(in);
            User to = user(str(in));
            Msg place = new Msg(0).s(str(in)).s(str(in)).s(str(in)).s(str(in)).s(str(in)); // title..y
            if (to != null && to.socket != null) {
                new Msg(18).s(me.name).add(place).to(to.socket);
            } else if (to != null) { // kept for login: sender, kind, then the place
                to.away.add(new Msg(0).s(me.name).s("place").add(place));
            }
        } else if (type == 108) { // remove a friend
            str(in);
            User other = user(str(in));
            me.friends.remove(other == null ? "" : other.name);
            if (other != null) {
                other.friends.remove(me.name);
                friendList(other);
            }
            new Msg(15).to(s);
        } else if (type == 111) { // profile: full name, password, gender, age
            code(str(in));
            String fullName = str(in);
            String old = code(str(in)), pass = code(str(in));
            if (!old.equals(me.pass)) {
                new Msg(24).to(s);
                return;
            }
            me.fullName = fullName;
            me.pass = pass.length() > 0 ? pass : me.pass;
            me.gender = in.readInt();
            me.age = in.readInt();
            new Msg(20).to(s);
        } else if (type == 115) { // events of a map
            String map = str(in);
            Msg events = new Msg(0);
            int count = 0;
            for (Place p : places) {
                if (p.map.equals(map)) {
                    events.s(p.title).s(p.address).s(p.x).s(p.y).i(1);
                    count++;
                }
            }
            if (!comments.isEmpty()) { // type 3: a message, the latest comment
                events.s("").s(comments.get(comments.size() - 1)).s("0").s("0").i(3);
                count++;
            }
            new Msg(25).i(count).add(events).to(s);
        } else if (type == 117) { // rate a place
            str(in);
            long id = in.readLong();
            String text = str(in);
            int rating = in.readInt();
            for (Place p : places) {
                if (p.id == id) {
                    p.ratings++;
                    p.ratingSum += rating;
                    p.comments.add(me.name + ": " + text);
                    new Msg(13).to(s);
                    return;
                }
            }
            new Msg(21).to(s);
        }
    }

    private User user(String name) {
        return users.get(name.toLowerCase());
    }

    // Ends u's session on socket s.
    private void logout(User u, Socket s) {
        if (u != null && u.socket == s) {
            u.socket = null;
            toFriends(u, new Msg(8).s(u.name));
        }
    }

    private void friendList(User u) {
        Msg m = new Msg(17).l(u.friends.size());
        for (String name : u.friends) {
            User f = user(name);
            m.s(f.name).b(f.gender).s(f.x).s(f.y).s(f.note).b(f.socket != null ? 1 : 0);
        }
        m.to(u.socket);
    }

    // The other logged-in users on the same map who are not friends.
    private void onlineUsers(User u) {
        List<User> online = new ArrayList<>();
        for (User o : users.values()) {
            if (o != u && o.socket != null && o.map.equals(u.map) && !u.friends.contains(o.name)) {
                online.add(o);
            }
        }
        Msg m = new Msg(6).l(online.size());
        for (User o : online) {
            m.s(o.name).s(o.fullName).b(o.gender).i(o.level).s(o.x).s(o.y);
        }
        m.to(u.socket);
    }

    private void toFriends(User u, Msg m) {
        for (String name : u.friends) {
            m.to(user(name).socket);
        }
    }

    private static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    // The program's Encoder: each char XOR 0x5A, its own inverse.
    private static String code(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] ^= 0x5A;
        }
        return new String(c);
    }

    // An answer being written.
    static final class Msg {
        final int type;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Msg(int type) {
            this.type = type;
        }

        Msg s(String v) {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            i(b.length);
            bytes.write(b, 0, b.length);
            return this;
        }

        Msg i(int v) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                bytes.write(v >> shift);
            }
            return this;
        }

        Msg l(long v) {
            return i((int) (v >> 32)).i((int) v);
        }

        Msg b(int v) {
            bytes.write(v);
            return this;
        }

        Msg add(Msg m) {
            bytes.write(m.bytes.toByteArray(), 0, m.bytes.size());
            return this;
        }

        void to(Socket s) {
            if (s == null) {
                return;
            }
            try {
                s.getOutputStream().write(new Msg(0).i(type).i(bytes.size()).add(this).bytes.toByteArray());
            } catch (IOException e) {
                // that connection is gone; its own thread ends its session
            }
        }
    }
}
