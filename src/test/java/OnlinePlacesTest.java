import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 15, 16, 21, 22 and 23 against the socket stand-in; in name order, each goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlinePlacesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.start("Socket-Host: 127.0.0.1", "Socket-Port: " + new SocketServer(0).port());
        Emu.openMap("tphcm.map");
    }

    static FlagTable places() {
        return Emu.canvas.mapView.places;
    }

    static Form form() throws Exception {
        Emu.waitUntil("a form", () -> Emu.current() instanceof Form);
        return (Form) Emu.current();
    }

    /** Fire, down to the cursor menu's entry, fire. */
    static void fire(int entry) throws Exception {
        // Waiting for the canvas first makes the keys reach the map rather than a screen left by
        // the step before.
        Emu.waitFor(Emu.canvas);
        Emu.key(-5);
        for (int i = 0; i < entry; i++) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Emu.settle();
    }

    /** The sign-in form shown now: name, address, description and the type, saved. */
    static void post(String name, String address, String description, int type) throws Exception {
        ((ChoiceGroup) form().get(3)).setSelectedIndex(type, true);
        AccountTest.fill(Labels.save, name, address, description);
        AccountTest.info(Labels.DONE, Emu.canvas);
    }

    /** Soft-right > Find places: keyword and type sent; the first page of results. */
    static ChoiceGroup find(String keyword, int type) throws Exception {
        AccountTest.account(3, null);
        ((ChoiceGroup) form().get(2)).setSelectedIndex(type, true);
        AccountTest.fill(Labels.send, keyword);
        Emu.waitUntil("results", () -> Labels.findPlaces.equals(Emu.current().getTitle()));
        return (ChoiceGroup) form().get(0);
    }

    static String field(int i) throws Exception {
        return ((TextField) form().get(i)).getString();
    }

    @Test
    public void job15PostAPlaceAtTheCursorOrWithNoPosition() throws Exception {
        fire(0);
        assertEquals(Labels.loginRequired, ((StringItem) form().get(0)).getText());
        Emu.command(Labels.login);
        assertEquals(Labels.login, form().getTitle());
        Emu.command(Labels.back);
        AccountTest.registerAndLogIn("an", "An Le");

        int x = MapView.unscaleX(Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX);
        fire(0);
        post("Chợ", "Lê Lợi", "market", 0);
        // This second place comes from account entry 2 with no position, so its result x falls
        // outside the map width, as checked below.
        AccountTest.account(2, null);
        post("Quán", "Hai Bà Trưng", "food", 0);
        find("", 0);
        assertEquals(2, places().resultCount);
        Emu.command(Labels.detail);
        assertEquals("Chợ|market|Lê Lợi|an", field(0) + "|" + field(1) + "|" + field(2) + "|" + field(3));
        assertEquals(x, places().resultX[0], 1);
        assertFalse(places().resultX[1] > 0 && places().resultX[1] < Emu.canvas.mapView.mapWidth);
        Emu.command(Labels.back);
        Emu.command(Labels.back);
    }

    @Test
    public void job16FindPagesDetailSaveChoose() throws Exception {
        // Five type 2 places with no position and one at the cursor make six matches for phở, one
        // more than the five-entry page.
        for (int i = 0; i < 5; i++) {
            AccountTest.account(2, null);
            post("Phở " + i, "", "", 2);
        }
        fire(0);
        post("Phở 5", "Nguyễn Huệ", "", 2);
        ChoiceGroup page = find("phở", 2);
        assertEquals(5, page.size());
        Emu.command(Labels.next);
        Emu.waitUntil("page 2", () -> page.size() == 1 && places().resultCount == 6);
        Emu.command(Labels.detail);
        assertEquals("Phở 5", field(0));
        Emu.command(Labels.save);
        assertEquals(places().resultIds[5], places().savedPlaceIds[places().savedPlaceCount - 1]);
        Emu.command(Labels.choose);
        Emu.waitFor(Emu.canvas);
        assertEquals(places().resultX[5], MapView.unscaleX(Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX), 64);

        find("phở", 2);
        // The results form keeps reusing this ChoiceGroup, so the earlier reference selects in the
        // new page; Choose on a place without a position gives the empty alert and stays on the
        // results.
        page.setSelectedIndex(1, true); // no position
        Emu.menuCommand(Labels.choose);
        assertEquals(Labels.empty, Emu.alertText());
        Emu.dismiss();
        Emu.waitUntil("the results", () -> Labels.findPlaces.equals(Emu.current().getTitle()));
        Emu.command(Labels.back);

        // With no match the page is empty, and Detail and Choose both leave the results form
        // current.
        assertEquals(0, find("bún", 2).size()); // no match: an empty page
        Emu.command(Labels.detail);
        Emu.command(Labels.choose);
        assertEquals(Labels.findPlaces, Emu.current().getTitle());
        Emu.command(Labels.back);
    }

    @Test
    public void job21RateASavedPlaceFromTheServer() throws Exception {
        // A place added locally has no Rate command: Emu.command throws AssertionError when a
        // command is missing, and the catch turns that into rate = false.
        places().addPlace("Nhà", "", "", 0L);
        Emu.mainMenu();
        Emu.select(2);
        ((List) Emu.current()).setSelectedIndex(1, true);
        Emu.command(Labels.ok);
        Emu.select("Nhà");
        Emu.command(Labels.detail);
        boolean rate = true;
        try {
            Emu.command(Labels.rate);
        } catch (AssertionError e) {
            rate = false; // a place made here has no Rate
        }
        assertFalse(rate);
        Emu.command(Labels.back);
        Emu.select("Phở 5");
        Emu.command(Labels.detail);
        Emu.command(Labels.rate);
        ((ChoiceGroup) form().get(1)).setSelectedIndex(3, true);
        AccountTest.fill(Labels.rate, "ngon");
        AccountTest.info(Labels.DONE, Emu.canvas);
        find("phở 5", 2).setSelectedIndex(0, true);
        Emu.command(Labels.detail);
        assertEquals("4", field(4));
        Emu.command(Labels.back);
        Emu.command(Labels.back);
    }

    @Test
    public void job22CommentComesBackAsTheEventsMessage() throws Exception {
        // Cursor menu entry 5 sends the comment; account entry 7 then shows the events, with the
        // message formed as user name, colon and comment.
        fire(5);
        AccountTest.fill(Labels.ok, "Kẹt xe ở Lê Lợi");
        AccountTest.info(Labels.DONE, Emu.canvas);
        AccountTest.account(7, null);
        AccountTest.info("an: Kẹt xe ở Lê Lợi", ""); // stays up
        Emu.command(Labels.ok);
    }

    @Test
    public void job23EventsAppearOnTheMap() throws Exception {
        for (int i = 0; i < 8; i++) {
            Emu.key(-1);
        }
        Emu.key('1');
        fire(0);
        post("Đền", "Hùng Vương", "", 1);
        AccountTest.account(7, null);
        Emu.waitUntil("the events", () -> Emu.current() instanceof Form
                && !Labels.SENDING.equals(((StringItem) form().get(0)).getText()));
        Emu.command(Labels.ok);
        int x = Emu.canvas.cursor.cursorX, y = Emu.canvas.cursor.cursorY;
        // A tap at the cursor, where the Đền place was posted, writes its name and address into
        // the private message field, which is read by reflection.
        Emu.canvas.pointerPressed(x, y);
        Emu.canvas.pointerReleased(x, y);
        Field message = MainCanvas.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("Đền Hùng Vương", message.get(Emu.canvas));
    }

    @Test
    public void countsAreBoundedByCapacity() throws Exception {
        // boundedCount is private and static, so it is called by reflection with a null target: -1
        // gives 0, 7 passes unchanged, and 1 << 32 is cut to the capacity 100.
        Method m = NetworkWorker.class.getDeclaredMethod("boundedCount", long.class, int.class);
        m.setAccessible(true);
        assertEquals(0, m.invoke(null, -1L, 100));
        assertEquals(7, m.invoke(null, 7L, 100));
        assertEquals(100, m.invoke(null, 1L << 32, 100));
    }

    @Test
    public void pagesFetchOnlyAfterAFullPageAndStopAtTheEnds() throws Exception {
        Emu.waitFor(Emu.canvas);
        // Paging is reset and 108 results are added; resultCount stops at 100, the capacity.
        places().page = 0;
        places().resultCount = 0;
        for (int i = 0; i < 108; i++) {
            places().addPlace(i, "r" + i, "", "", (short) 0, (short) 0, "", 0);
        }
        assertEquals(100, places().resultCount);
        // A count of 8 gives a full first page of 5 and a last page of 3: Previous on page one
        // stays on r0, and two Nexts stop on page two, r5 to r7, with no fetch.
        places().resultCount = 8;
        Emu.menus.showSearchPage();
        ChoiceGroup page = (ChoiceGroup) form().get(0);
        Emu.menuCommand(Labels.previous);
        assertEquals("r0", page.getString(0));
        Emu.command(Labels.next);
        Emu.command(Labels.next); // 8 results: no page 3, nothing fetched
        assertEquals(3, page.size());
        assertEquals("r5", page.getString(0));
        // Paging keeps the form's focus: a key on it leaves the display's thread running.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
        Emu.settle();
        Emu.command(Labels.back);
    }
}
