/**
 * Stand-in for the program's HTTP server (MenuController.serverUrl): serves `<name>.map` and
 * `<name>.txt` (the places file `<name>.map.pl`) from a resources folder, and keeps in memory what
 * the `?act=NAME&value=a|b|c` requests send, answering from that. Plain sockets: the program sends
 * '|' and UTF-8 bytes unescaped in its URLs, which the JDK's HttpServer refuses.
 * Run: java -cp target/test-classes HttpStub <port> <resources folder>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

public final class HttpStub {

    /** Kept requests, each as its value's fields. */
    public static final Vector<String[]> places = new Vector<String[]>();
    public static final Vector<String[]> events = new Vector<String[]>();
    public static final Vector<String> feedback = new Vector<String>();
    private static int lastId;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    /** Listens on 127.0.0.1 (port 0: any free port, see getLocalPort()); close() stops it. */
    public static ServerSocket start(int port, final String dir) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    answer(s, dir);
                } catch (Exception e) {
                }
            }
        }).start();
        return server;
    }

    private static void answer(Socket s, String dir) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        String line = in.readLine(); // GET <target> HTTP/1.1
        String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
        while (in.readLine().length() > 0) {
            // the headers are not needed
        }
        int q = target.indexOf('?');
        String status = "200 OK";
        byte[] body;
        try {
            if (q < 0) {
                String name = target.substring(target.lastIndexOf('/') + 1);
                if (name.endsWith(".txt")) {
                    name = name.substring(0, name.length() - 4) + ".map.pl";
                }
                body = Files.readAllBytes(Paths.get(dir, name));
            } else {
                body = act(target.substring(q + 1)).getBytes("UTF-8");
            }
        } catch (Exception e) {
            status = "404 Not Found";
            body = new byte[0];
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static String act(String query) {
        int i = query.indexOf("&value=");
        String act = query.substring(query.indexOf("act=") + 4, i);
        String value = query.substring(i + 7);
        String[] f = value.split("\\|", -1);
        StringBuilder sb = new StringBuilder();
        switch (act) {
            case "addplace": // name|address|x|y|map|user, then the id the stand-in gives it
                places.add((value + "|" + ++lastId).split("\\|", -1));
                return "1";
            case "myplaces": // map|user
                for (String[] p : places) {
                    if (p[4].equals(f[0]) && p[5].equals(f[1])) {
                        sb.append(p[0] + "|" + p[1] + "|" + p[2] + "|" + p[3] + "\n");
                    }
                }
                return sb.toString();
            case "removeplace": // name|user
                for (int j = places.size() - 1; j >= 0; j--) {
                    if (places.get(j)[0].equals(f[0]) && places.get(j)[5].equals(f[1])) {
                        places.remove(j);
                    }
                }
                return "1";
            case "search": // keyword|map
                for (String[] p : places) {
                    if (p[4].equals(f[1]) && p[0].toLowerCase().contains(f[0].toLowerCase())) {
                        sb.append(p[6] + "|" + p[0] + "||" + p[1] + "|" + p[2] + "|" + p[3] + "|" + p[5] + "|0\n");
                    }
                }
                return sb.toString();
            case "addevent": // type|name|x|y|map|user
                events.add(f);
                return "1";
            case "getevent": // map
                for (String[] e : events) {
                    if (e[4].equals(f[0])) {
                        sb.append(e[1] + "|" + e[5] + "|" + e[2] + "|" + e[3] + "|" + e[0] + "\n");
                    }
                }
                return sb.toString();
            case "feedback":
                feedback.add(value);
                return "1";
            default:
                throw new IllegalArgumentException(act);
        }
    }
}
