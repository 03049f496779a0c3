/*
 * Drives friend requests, position sharing, place sharing and profile edits between the emulator's
 * user and other users played by Peer. Each Peer is a raw socket client that registers and logs
 * in, then writes and reads framed packets with the program's own Packet and PacketIO. The UI
 * tests run in name order and pass state along: static peers from job17 are used again later, and
 * job20 expects to be logged in as the user who logged in during job19. The rules tests skip the
 * network and feed packets built by users() straight into the worker's handlers, then check the
 * counts, the selection and the drawing.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17 (friends), 18 (positions), 19 (sharing a place), 20 (profile) between two users; their handlers' rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    static SocketServer server;
    /**
     * The canvas's network worker, whose counts, names and profile the tests read directly.
     */
    static NetworkWorker net;
    /**
     * These are static so that job19 can close the socket of the peer that job17 made a friend.
     */
    static Peer binh, chi;

    @BeforeClass
    public static void start() throws Exception {
        server = new SocketServer(0);
        Emu.start("Socket-Host: 127.0.0.1", "Socket-Port: " + server.port());
        Emu.openMap("tphcm.map");
        net = Emu.canvas.network;
        AccountTest.registerAndLogIn("an", "An Le");
    }

    static void login(String name, String pass) throws Exception {
        AccountTest.account(0, Labels.login, name, pass);
        AccountTest.info(Labels.LOGIN_SUCCESS, Emu.canvas);
        Emu.waitUntil("logged in", () -> net.isConnected());
    }

    /** Fire opens the menu at the cursor; down to the entry; fire runs it. */
    static void fire(int downs) throws Exception {
        // Emu.key sleeps after the press and after the release, so each step reaches the run loop
        // before the next.
        Emu.key(-5);
        for (int i = 0; i < downs; i++) {
            Emu.key(-2);
        }
        Emu.key(-5);
    }

    static String text(int i) {
        // The cast fails if item i of the current form is not a text field.
        return ((TextField) ((Form) Emu.current()).get(i)).getString();
    }

    /** The confirm form of a request from this user: Share accepts it. */
    static void accept(String from) throws Exception {
        // The title is compared by identity, so the form's title must be the Labels.share String
        // object itself.
        Emu.waitUntil("the confirm form", () -> Emu.current().getTitle() == Labels.share);
        assertEquals(from, ((StringItem) ((Form) Emu.current()).get(1)).getText());
        Emu.command(Labels.share);
        AccountTest.info(Labels.DONE, Emu.canvas);
    }

    /** Soft-right > Account options > entry. */
    static void options(int entry) throws Exception {
        // Entry 5 exists only in the logged-in menu of eight entries.
        AccountTest.account(5, null);
        ((List) Emu.current()).setSelectedIndex(entry, true);
        Emu.command(Labels.select);
    }

    /** The other user: a raw client speaking the protocol through the program's own Packet classes. */
    static final class Peer {
        final Socket socket;
        final DataInputStream in;

        Peer(String name, String x, String y) throws Exception {
            socket = new Socket("127.0.0.1", server.port());
            // A read that waits longer than ten seconds throws, so a packet that never comes fails
            // expect instead of hanging the test.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            // Integer fields are written as ints and all others as strings, in order. The
            // upper-cased name sent here comes back later as a full name, for example as "DUNG"
            // and "CHI".
            send(89, Encoder.encode(name), Encoder.encode("pw"), name.toUpperCase(), 0, 1990);
            expect(3);
            // Besides the map name, the login sends x and y as longitude and latitude strings,
            // which place this user on the map, along with the note "note " plus the name.
            send(90, Encoder.encode(name), Encoder.encode("pw"), Encoder.encode("tphcm.map"), 1, "note " + name, x, y);
            expect(6); // the last answer to a login
        }

        void send(int type, Object... fields) throws Exception {
            Packet p = new Packet(type, 16);
            for (Object f : fields) {
                if (f instanceof Integer) {
                    PacketIO.writeInt((Integer) f, p);
                } else {
                    PacketIO.writeString((String) f, p);
                }
            }
            // Each frame is the type, then the payload length, then only that many bytes of the
            // buffer. DataOutputStream writes both ints big-endian.
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(type);
            out.writeInt(p.buffer().length);
            out.write(p.buffer().data, 0, p.buffer().length);
        }

        /** Skips packets until one of this type. */
        Packet expect(int type) throws Exception {
            while (true) {
                // The data array is replaced with one of exactly the framed length, and readFully
                // blocks until it is full, the timeout passes or the stream ends.
                Packet p = new Packet(in.readInt(), 1);
                p.buffer().data = new byte[in.readInt()];
                in.readFully(p.buffer().data);
                // Packets of other types are dropped, so anything that arrived earlier is skipped
                // over.
                if (p.type == type) {
                    return p;
                }
            }
        }
    }

    @Test
    public void job17RequestConfirmListAndDelete() throws Exception {
        binh = new Peer("binh", "106.1", "10.7");
        // Account entry 4 takes a user name and a message and sends a request, which reaches the
        // peer as packet 16 with the sender, then the message.
        AccountTest.account(4, Labels.ok, "binh", "xin chao");
        AccountTest.info(Labels.DONE, Emu.canvas);
        Packet request = binh.expect(16);
        assertEquals("an", PacketIO.readString(request));
        assertEquals("xin chao", PacketIO.readString(request));
        // Packet 103 naming binh and then an, with an empty message, makes binh the client's first
        // friend.
        binh.send(103, "binh", "an", "");
        Emu.waitUntil("binh in an's list", () -> net.friendCount == 1);

        chi = new Peer("chi", "106.1", "10.7");
        // Packet 103 with a message shows the client the confirm form, and accepting it sends chi
        // packet 17: a long count of 1, then the name.
        chi.send(103, "chi", "an", "hello an");
        accept("chi");
        Packet list = chi.expect(17);
        assertEquals(1, PacketIO.readLong(list));
        assertEquals("an", PacketIO.readString(list));

        // Options entry 0 lists friends in the order they were added. Deleting entry 0 shifts chi
        // to index 0 and sends binh an empty list.
        options(0);
        List friends = (List) Emu.current();
        assertEquals(2, friends.size());
        assertEquals("binh", friends.getString(0));
        assertEquals("chi", friends.getString(1));
        friends.setSelectedIndex(0, true);
        Emu.command(Labels.delete);
        AccountTest.info(Labels.DONE, Emu.canvas);
        assertEquals(1, net.friendCount);
        assertEquals("chi", net.friendNames[0]);
        assertEquals(0, PacketIO.readLong(binh.expect(17)));
    }

    @Test
    public void job18PositionsSnapMenuPanelAndRouteFromAUser() throws Exception {
        MapView map = Emu.canvas.mapView;
        Cursor c = Emu.canvas.cursor;
        // The cursor moves 40 pixels left and 30 up, and that pixel becomes the next peer's
        // position.
        Emu.canvas.moveCursor(c.cursorX - 40, c.cursorY - 30);
        int x0 = c.cursorX, y0 = c.cursorY;
        // The screen pixel plus the map offset is unscaled to a node coordinate and turned into
        // longitude and latitude, so dung logs in right under the cursor.
        new Peer("dung", Float.toString(map.nodeLongitude(MapView.unscaleX(map.offsetX + x0))),
                Float.toString(map.nodeLatitude(MapView.unscaleY(map.offsetY + y0))));
        fire(2); // send location: the online users come back
        Emu.waitUntil("dung on the map", () -> net.onlineCount == 2);

        // Fire on dung's marker opens an ActionState menu whose message is the full name sent at
        // registration.
        Emu.key(-5);
        assertTrue(map.activeMenu instanceof ActionState);
        assertEquals("DUNG", net.selectedMessage);
        Emu.key(-5); // Add user
        assertTrue(map.panel.visible);
        // The down key is held until the cursor reaches the strip at the bottom of the screen,
        // which is panelHeight pixels tall.
        Emu.canvas.keyPressed(-2);
        Emu.waitUntil("the cursor on the strip", () -> c.cursorY > MapView.height - CameraPanel.panelHeight);
        Emu.canvas.keyReleased(-2);
        // The first fire there sets map.busy and the second clears it.
        Emu.key(-5);
        assertTrue(map.busy);
        Emu.key(-5);
        assertFalse(map.busy);

        Emu.canvas.moveCursor(x0, y0);
        // With the cursor back on dung, Assign opens a form whose first field holds dung's name.
        fire(1); // Assign
        assertEquals("dung", text(0));
        Emu.command(Labels.back);
        Emu.waitFor(Emu.canvas);

        Emu.canvas.moveCursor(x0 + 60, y0 + 40);
        // The cursor is moved 60 right and 40 down, off dung, and the snap entry leaves a route in
        // streets.path.
        fire(7); // the cursor menu's snap entry
        assertNotNull(map.streets.path);
        Emu.key(35); // # clears the route: soft-right is the account menu again
    }

    @Test
    public void job19ShareAPlaceWithAnOnlineAndAnAwayFriend() throws Exception {
        Peer em = new Peer("em", "106.1", "10.7");
        em.send(103, "em", "an", "");
        accept("em");
        chi.socket.close(); // chi is away
        // This is the cursor's map pixel x, counting the offset, which Choose on the shared place
        // should later restore.
        int px = Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX;
        fire(3);
        // Item 3 of the share form is the recipient group. Both of its first two entries are
        // selected, and the second is em.
        ChoiceGroup to = (ChoiceGroup) ((Form) Emu.current()).get(3);
        assertEquals("em", to.getString(1));
        to.setSelectedIndex(0, true);
        to.setSelectedIndex(1, true);
        // The three text fields are the title, the address and the note. em gets packet 18 with
        // the sender, then the title.
        AccountTest.fill(Labels.ok, "Cafe", "1 Le Loi", "good coffee");
        Packet place = em.expect(18);
        assertEquals("an", PacketIO.readString(place));
        assertEquals("Cafe", PacketIO.readString(place));
        em.send(103, "em", "chi", "ban oi"); // a request for chi too

        AccountTest.account(0, null);
        AccountTest.info(Labels.LOGGING_OUT, Emu.canvas);
        // Logging in as chi brings the queued shared place as a NEW_MESSAGE info, then the confirm
        // form titled share for em's request, which Back leaves.
        AccountTest.account(0, Labels.login, "chi", "pw");
        AccountTest.info(Labels.NEW_MESSAGE + " : \r\nan : Cafe\r\n", Labels.share); // then em's request
        Emu.command(Labels.back);
        // Options entry 1 lists shared places as "title : sender". The detail form holds the note,
        // the address and the sender in fields 1 to 3.
        options(1);
        assertEquals("Cafe : an", ((List) Emu.current()).getString(0));
        Emu.command(Labels.detail);
        assertEquals("good coffee", text(1));
        assertEquals("1 Le Loi", text(2));
        assertEquals("an", text(3));
        Emu.command(Labels.back);
        Emu.canvas.moveCursor(10, 10);
        // Choose moves the view back to the place, within one pixel of px, even though the cursor
        // was moved away first.
        Emu.command(Labels.choose);
        assertEquals(px, Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX, 1);
        options(1);
        // Deleting the only place empties both the list and places.sharedCount.
        Emu.command(Labels.delete);
        assertEquals(0, ((List) Emu.current()).size());
        assertEquals(0, Emu.canvas.mapView.places.sharedCount);
        Emu.command(Labels.choose);
        Emu.command(Labels.back);
    }

    @Test
    public void job20EditProfileAndTheUserEntry() throws Exception {
        options(2); // logged in as chi
        Form form = (Form) Emu.current();
        assertEquals("CHI", text(3));
        // An empty old password brings back this same form object, matched by identity. The pause
        // lets the worker finish its job, as in AccountTest.
        AccountTest.fill(Labels.ok, "", "pw2", "pw2");
        AccountTest.info(Labels.OLD_PASSWORD_REQUIRED, form);
        Thread.sleep(200);
        AccountTest.fill(Labels.ok, "pw", "pw2", "pw3");
        AccountTest.info(Labels.INVALID_INPUT, form);
        Thread.sleep(200);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        AccountTest.fill(Labels.ok, "pw", "pw2", "pw2", "Chi Pham", "1992");
        AccountTest.info(Labels.DONE, Emu.canvas);
        // The profile is saved by the worker, so it is polled for until the birth year changes.
        Emu.waitUntil("the profile saved", () -> net.profile.birthYear == 1992);
        // The user entry shows the name, the full name, the birth year and the gender index.
        fire(4); // the user entry
        assertEquals("chi", text(0));
        assertEquals("Chi Pham", text(1));
        assertEquals("1992", text(2));
        assertEquals(1, ((ChoiceGroup) ((Form) Emu.current()).get(3)).getSelectedIndex());
        Emu.command(Labels.back);
        AccountTest.account(0, null);
        AccountTest.info(Labels.LOGGING_OUT, Emu.canvas);
        // Clearing the full name before logging in again shows that the login fills it in from the
        // server.
        net.profile.fullName = null;
        login("chi", "pw2");
        assertEquals("Chi Pham", net.profile.fullName);
    }
    static String at(int px, boolean lat) {
        MapView m = Emu.canvas.mapView;
        // px is a map pixel with no offset added, unscaled to a node coordinate and then turned
        // into longitude or latitude.
        return Float.toString(lat ? m.nodeLatitude(MapView.unscaleY(px)) : m.nodeLongitude(MapView.unscaleX(px)));
    }

    /** Friends (17) or online users (6) as the server writes them: n, then k users at (40 + 20i, 40 or 40 + 20i). */
    static Packet users(int type, long n, int k, String prefix) {
        Packet p = new Packet(type, 16);
        // The count goes out as its high 32 bits, then its low 32 bits, the two halves a readLong
        // joins back together. For n = -1 both ints are -1.
        PacketIO.writeInt((int) (n >> 32), p);
        PacketIO.writeInt((int) n, p);
        for (int i = 0; i < k; i++) {
            PacketIO.writeString(prefix + i, p);
            if (type == 6) {
                PacketIO.writeString(prefix + i, p); // full name
            }
            // Room for one byte is reserved before each single byte is put.
            p.buffer().reserve(1);
            p.buffer().put((byte) 1); // gender
            if (type == 6) {
                PacketIO.writeInt(1, p); // level
            }
            PacketIO.writeString(at(40 + 20 * i, false), p);
            PacketIO.writeString(at(type == 6 ? 40 + 20 * i : 40, true), p);
            if (type == 17) {
                PacketIO.writeString("note " + prefix + i, p);
                p.buffer().reserve(1);
                p.buffer().put((byte) 1);
            }
        }
        return p;
    }

    @Test
    public void rulesCountsAreBoundedByCapacity() throws Exception {
        // The header claims 1000 friends but only 100 are written, and friendCount ends at 100.
        net.onFriendList(users(17, 1000, 100, "f"));
        assertEquals(100, net.friendCount);
        // A negative count gives no online users.
        net.onOnlineUsers(users(6, -1, 0, "o"));
        assertEquals(0, net.onlineCount);
    }

    @Test
    public void rulesSelectionPrefersAFriendAndKeepsTheLastUsersPoint() throws Exception {
        net.onFriendList(users(17, 2, 2, "f"));
        net.onOnlineUsers(users(6, 2, 2, "o"));
        // f0 and o0 both sit at (40, 40), and the friend wins. At (60, 60) only o1 sits, since f1
        // is at (60, 40).
        assertTrue(net.selectAt(40, 40)); // f0 and o0
        assertEquals("f0", net.getSelectedName());
        assertTrue(net.selectAt(60, 60));
        assertEquals("o1", net.getSelectedName());
        assertFalse(net.selectAt(150, 150));
        // A miss at (150, 150) returns false but leaves selectedPoint on o1, whose map y scales
        // back to 60 within rounding.
        assertEquals(60, MapView.scaleY(net.selectedPoint.mapY), 1);
    }

    @Test
    public void rulesALongNoteIsDrawnWhole() throws Exception {
        net.onFriendList(users(17, 1, 1, "f"));
        String note = "a note that is far too long for one line of its bubble on the map";
        net.setFriendNote("f0", note);
        assertTrue(net.selectAt(40, 40));
        StringBuilder drawn = new StringBuilder();
        // This Graphics records every string drawn and draws nothing. The strings are joined with
        // no separator, so the note must appear in them unbroken.
        net.paintOverlay(new javax.microedition.lcdui.Graphics() {
            public void setColor(int rgb) {}
            public void setFont(javax.microedition.lcdui.Font font) {}
            public void fillArc(int x, int y, int w, int h, int start, int arc) {}
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s);
            }
        });
        assertTrue(drawn.toString(), drawn.indexOf(note) >= 0);
    }

    @Test
    public void rulesRemovingAFriendShiftsTheOthersInOrder() throws Exception {
        net.onFriendList(users(17, 3, 3, "f"));
        // The removal runs on the worker, so the count is polled for. Afterwards f2 is still found
        // at its own point (80, 40) with its own note.
        net.startRemoveFriend(1);
        Emu.waitUntil("f1 removed", () -> net.friendCount == 2);
        assertTrue(net.selectAt(80, 40)); // f2, with its position and note
        assertEquals("f2", net.getSelectedName());
        assertEquals("note f2", net.selectedMessage);
    }
}
