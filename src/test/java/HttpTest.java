/*
 * Runs the app against an HttpStub server on src/main/resources and checks the map download list,
 * a local map's detail, load and delete, a failed download, feedback and the Online menu. The
 * server starts once for the class, and its port goes into the Server-Url given to Emu.start. All
 * tests share one emulator: the helpers maps and alert walk the menus, and each test backs out to
 * a known screen before it ends.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 12 and 13: maps from the HTTP stand-in, local maps, the Online menu (New place, Feedback, the mode entry). */
public class HttpTest {

    /**
     * The failed-download test closes this server and starts a new one on the same port, so later
     * tests still reach the URL the app was given.
     */
    static ServerSocket server;

    @BeforeClass
    public static void startAll() throws Exception {
        server = HttpStub.start(0, "src/main/resources");
        Emu.start("Server-Url: http://127.0.0.1:" + server.getLocalPort() + "/");
        Emu.openMap("tphcm.map"); // the Online menu needs a map
    }

    /** Menu > Maps... > entry (0 built-in, 1 local, 2 download); returns the list it opens. */
    static List maps(int entry) throws Exception {
        Emu.mainMenu();
        Emu.select(5);
        Emu.select(entry);
        // != compares references, so the wait ends once the current List's title is not the
        // Labels.maps object itself, which tells the opened list from the Maps menu.
        Emu.waitUntil("a map list", () -> Emu.current() instanceof List && Emu.current().getTitle() != Labels.maps);
        return (List) Emu.current();
    }

    /** Selects entry i with no command, then picks the command in the command menu and returns the alert's text, dismissed. */
    static String alert(int i, String command) throws Exception {
        ((List) Emu.current()).setSelectedIndex(i, true);
        // The entry is selected without a select action, so only the command picked in the command
        // menu acts on it.
        Emu.menuCommand(command);
        String text = Emu.alertText();
        Emu.dismiss();
        Emu.waitUntil("the alert gone", () -> !(Emu.current() instanceof Alert));
        return text;
    }

    @Test
    public void downloadThenLoadDetailAndDeleteTheLocalMap() throws Exception {
        List list = maps(2);
        assertEquals("hanoi", list.getString(1));
        assertEquals(Labels.fileName + ": hanoi\n" + Labels.version + ": 0.1\n" + Labels.size + ": 250K",
                alert(1, Labels.detail));
        assertEquals(Labels.download + " hanoi " + Labels.success, alert(1, Labels.download));
        // A download stores the map and its .pl places file, and each matches the bundled resource
        // byte for byte.
        assertArrayEquals(IoUtil.readResource("/hanoi.map"), IoUtil.readFile("hanoi.map"));
        assertArrayEquals(IoUtil.readResource("/hanoi.map.pl"), IoUtil.readFile("hanoi.map.pl"));
        Emu.command(Labels.back);

        Emu.select(1);
        list = (List) Emu.current();
        assertEquals(1, list.size());
        assertEquals("hanoi.map", list.getString(0));
        String detail = alert(0, Labels.detail);
        assertTrue(detail, detail.startsWith(Labels.size + ": ") && detail.contains(Labels.freeMemory));
        Emu.command(Labels.load);
        // The wait needs the load finished under the name hanoi.map and reloadMap cleared before
        // the local flag and the category count are read.
        Emu.waitUntil("hanoi.map from the record store",
                () -> Emu.canvas.mapView.loaded && "hanoi.map".equals(Emu.canvas.mapView.mapName) && !Emu.canvas.reloadMap);
        assertTrue(Emu.canvas.localMap);
        assertEquals(4, FlagTable.itemCount((byte) 8));

        list = maps(1);
        // Delete empties the shown list in place and removes the stored file, so readFile then
        // returns null.
        assertEquals(Labels.deleted + " hanoi.map", alert(0, Labels.delete));
        assertEquals(0, list.size());
        assertNull(IoUtil.readFile("hanoi.map"));
        Emu.command(Labels.back);

        maps(0);
        assertEquals("Not allowed", alert(0, Labels.delete));
        assertEquals("Not allowed", alert(0, Labels.detail));
        Emu.command(Labels.back);
    }

    @Test
    public void downloadWithTheStandInStoppedFails() throws Exception {
        int port = server.getLocalPort();
        server.close();
        maps(2);
        // With the server closed, Download reports the map name, tphcm at entry 0, followed by
        // Labels.failed.
        assertEquals(Labels.download + " tphcm " + Labels.failed, alert(0, Labels.download));
        Emu.command(Labels.back);
        Emu.command(Labels.back);
        server = HttpStub.start(port, "src/main/resources");
    }

    @Test
    public void feedbackIsSentAndAnEmptyTextIsNot() throws Exception {
        Emu.mainMenu();
        Emu.select(4);
        Emu.select(1);
        TextBox box = (TextBox) Emu.current();
        // A text of only spaces is refused: OK leaves the same TextBox current.
        box.setString("  ");
        Emu.command(Labels.ok);
        assertSame(box, Emu.current());
        Emu.command(Labels.cancel);
        Emu.waitFor(Emu.canvas);

        Emu.mainMenu();
        Emu.select(4);
        Emu.select(1);
        box.setString("Nice map");
        Emu.command(Labels.ok);
        assertEquals(Labels.success, Emu.alertText());
        // The stub's record shows the space sent as an underscore, then a bar and the menus'
        // userTag.
        assertEquals("[Nice_map|" + Emu.menus.userTag + "]", HttpStub.feedback.toString());
        Emu.dismiss();
    }

    @Test
    public void onlineMenuNewPlaceAndModeEntry() throws Exception {
        int saved = Emu.canvas.mapView.places.savedPlaceCount;
        Emu.mainMenu();
        Emu.select(4);
        Emu.select(0);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Emu.current();
        assertEquals(Labels.newPlace, form.getTitle());
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("Chợ");
        Emu.command(Labels.save);
        Emu.waitFor(Emu.canvas);
        assertEquals(saved + 1, Emu.canvas.mapView.places.savedPlaceCount);

        Emu.mainMenu();
        Emu.select(4);
        // Online entry 2 switches the mode, and the reopened menu's entry 2 then reads
        // Labels.modeAlternate.
        Emu.select(2);
        Emu.waitFor(Emu.canvas);
        Emu.mainMenu();
        Emu.select(4);
        assertEquals(Labels.modeAlternate, ((List) Emu.current()).getString(2));
        Emu.command(Labels.back);
    }
}
