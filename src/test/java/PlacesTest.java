/*
 * Runs the places features on tphcm.map in one emulator: browsing and filtering a category,
 * adding, changing and deleting saved places, saved places and the category filter kept across
 * restarts, and the rules FlagTable applies to a places file. The places forms run a filter loop
 * that polls every 500 ms, so places(String) sleeps 600 ms before and after opening one. State
 * such as saved places and the static enabled flags carries between tests, so job8 turns category
 * 1 back on and placesFileRules reloads the map's own places.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 (places), 7 (saved places), 8 (category filter) and the places file's rules, on tphcm.map. */
public class PlacesTest {

    @BeforeClass
    public static void open() throws Exception {
        Emu.start();
        Emu.openMap("tphcm.map");
    }

    @Before
    public void loaded() throws Exception {
        Emu.waitUntil("map", () -> Emu.canvas.mapView.loaded);
    }

    private static FlagTable places() {
        return Emu.canvas.mapView.places;
    }

    /** Menu > Saved places > New place, saved at the cursor. */
    private static void newPlace(String name, String description, String address) throws Exception {
        // Main menu entry 2 is Saved places; list entry 0 with OK opens the New place form, with
        // name, description and address in fields 0 to 2.
        Emu.mainMenu();
        Emu.select(2);
        ((List) Emu.current()).setSelectedIndex(0, true);
        Emu.command(Labels.ok);
        Form form = (Form) Emu.current();
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(description);
        ((TextField) form.get(2)).setString(address);
        Emu.command(Labels.save);
        Emu.waitFor(Emu.canvas);
    }

    /** Menu > Places > the category: the places list. */
    private static ChoiceGroup places(String category) throws Exception {
        Thread.sleep(600); // the last list's 500 ms filter poll ends and clears the menu state
        Emu.mainMenu();
        Emu.select(1);
        Emu.select(category);
        Thread.sleep(600); // the filter loop's first poll rebuilds the list
        return (ChoiceGroup) ((Form) Emu.current()).get(1);
    }

    @Test
    public void job6PlacesNarrowChooseChangeDelete() throws Exception {
        Emu.mainMenu();
        Emu.select(1);
        List categories = (List) Emu.current();
        assertEquals(FlagTable.count - 1, categories.size()); // my places is empty yet
        Emu.select(FlagTable.names[1]);
        Form form = (Form) Emu.current();
        final ChoiceGroup found = (ChoiceGroup) form.get(1);
        assertEquals(3, found.size());
        // Back ends on the category list, which still opens a category after the filter loop has ended.
        Emu.command(Labels.back);
        Emu.waitFor(categories);
        Thread.sleep(600);
        Emu.select(FlagTable.names[1]);
        assertSame(form, Emu.current());
        ((TextField) form.get(0)).setString("ngon");
        // Typing ngon narrows the list on the filter loop's next poll, and the match ignores case.
        Emu.waitUntil("narrowed", () -> found.size() == 1);
        assertEquals("Nhà hàng Ngon", found.getString(0));
        Emu.command(Labels.choose);
        Emu.waitFor(Emu.canvas);
        assertTrue(places().selected > -1);
        // Choose marks the place selected and centres the cursor within 200 map units of x 7670.
        assertEquals(7670, MapView.unscaleX(Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX), 200);

        newPlace("Nhà", "cà phê", "1 Lê Lợi");
        newPlace("Văn phòng", "làm việc", "");
        ChoiceGroup mine = places(FlagTable.names[0]);
        assertEquals("Nhà", mine.getString(0));
        Emu.command(Labels.change);
        Form edit = (Form) Emu.current();
        assertEquals("1 Lê Lợi", ((TextField) edit.get(2)).getString());
        assertEquals("cà phê", ((TextField) edit.get(1)).getString());
        ((TextField) edit.get(0)).setString("Nhà mới");
        Emu.command(Labels.save);
        Emu.waitFor(Emu.canvas);
        assertEquals("Nhà mới", places().savedPlaceNames[0]);
        assertEquals("cà phê", places().savedPlaceDescriptions[0]);
        // A New place right after a Change adds a third entry instead of overwriting the changed
        // one.
        newPlace("Kho", "", ""); // a new place after a change
        assertEquals(3, places().savedPlaceCount);

        places(FlagTable.names[0]);
        // Each Delete removes the selected saved place and stays on the list, so three Deletes
        // empty it.
        Emu.command(Labels.delete);
        Emu.command(Labels.delete);
        Emu.command(Labels.delete);
        assertEquals(0, places().savedPlaceCount);
        // The category list still names my places, which is now empty: the code's own alert.
        Emu.display.setCurrent(categories);
        Emu.waitFor(categories);
        Emu.select(FlagTable.names[0]);
        assertEquals(Labels.empty, Emu.alertText());
        Emu.dismiss();
        Emu.display.setCurrent(Emu.canvas);
    }

    @Test
    public void job7SavedPlacesSurviveARestart() throws Exception {
        // x records the map point under the cursor after the two keys move it, and the new place
        // is saved there.
        Emu.key(-4);
        Emu.key(-2);
        int x = MapView.unscaleX(Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX);
        newPlace("Quán quen", "", "12 Hàm Nghi");
        // The restart reads saved places back from storage: the last one keeps its name and map x.
        Emu.restart();
        loaded();
        assertEquals("Quán quen", places().savedPlaceNames[places().savedPlaceCount - 1]);
        assertEquals(x, places().savedPlaceX[places().savedPlaceCount - 1]);

        Emu.mainMenu();
        Emu.select(2);
        ((List) Emu.current()).setSelectedIndex(1, true);
        Emu.command(Labels.ok);
        List saved = (List) Emu.current();
        saved.setSelectedIndex(saved.size() - 1, true);
        Emu.command(Labels.detail);
        assertEquals("12 Hàm Nghi", ((TextField) ((Form) Emu.current()).get(2)).getString());
        Emu.command(Labels.back);
        Emu.command(Labels.choose);
        Emu.waitFor(Emu.canvas);
        assertEquals(x, MapView.unscaleX(Emu.canvas.mapView.offsetX + Emu.canvas.cursor.cursorX), 200);
        Emu.mainMenu();
        Emu.select(2);
        ((List) Emu.current()).setSelectedIndex(1, true);
        Emu.command(Labels.ok);
        Emu.command(Labels.delete);
        // Delete removed the only entry, and Detail and Choose on the empty list leave it current.
        assertEquals(0, saved.size());
        Emu.command(Labels.detail);
        Emu.command(Labels.choose);
        assertSame(saved, Emu.current());
        Emu.restart();
        loaded();
        assertEquals(0, places().savedPlaceCount);
    }

    @Test
    public void job8CategoryFilterIsKeptAndRedraws() throws Exception {
        Emu.mainMenu();
        // Main menu entry 5 is Maps..., and its entry 3 opens the category filter list.
        Emu.select(5);
        Emu.select(3);
        List filter = (List) Emu.current();
        filter.setSelectedIndex(1, false);
        Emu.command(Labels.save);
        Emu.waitFor(Emu.canvas);
        assertFalse(FlagTable.enabled[1]);
        Emu.waitUntil("redrawn", () -> !Emu.canvas.mapView.needsRedraw);
        // After the redraw, a pick at map point 5450, 6250 finds nothing while category 1 is off.
        assertFalse(places().pick(MapView.scaleX(5450), MapView.scaleY(6250)));
        Emu.restart();
        // The filter survives the restart with category 2 still on; enabled is static, so category
        // 1 is turned back on by hand.
        assertFalse(FlagTable.enabled[1]);
        assertTrue(FlagTable.enabled[2]);
        FlagTable.enabled[1] = true;
    }

    @Test
    public void placesFileRules() throws Exception {
        MapView view = Emu.canvas.mapView;
        // Each line is category, name, address, description, x and y; neither the CRLF ending nor
        // the blank line stops either place from loading.
        IoUtil.writeFile("1|Phở|1 A||4000|5000\r\n\n3|Bệnh viện|2 B|Cấp cứu|4100|5000\n".getBytes("UTF-8"), "t.pl");
        FlagTable t = new FlagTable(view, true, "t.pl");
        t.load();
        assertEquals(1, FlagTable.itemCount((byte) 3));
        // Category 2 has no places, so its name list is null rather than empty.
        assertNull(t.getCategoryNames((byte) 2));
        assertEquals("Bệnh viện", t.getCategoryNames((byte) 3)[0]);
        // A place is picked only while its category is shown, and shows name, address and description.
        int x = MapView.scaleX(4100), y = MapView.scaleY(5000);
        // With category 3 hidden, the pick at 4100, 5000 lands on the category 1 place at 4000,
        // 5000, index 0; after loadCategory(3), the hidden place at index 1 is picked.
        FlagTable.enabled[3] = false;
        assertTrue(t.pick(x, y));
        assertEquals(0, t.selected);
        t.loadCategory((byte) 3);
        t.selected = -1;
        assertTrue(t.pick(x, y));
        assertEquals(1, t.selected);
        t.locate("Bệnh viện");
        assertEquals(4100, MapView.unscaleX(view.offsetX + Emu.canvas.cursor.cursorX), 200);
        t.clearCategory();
        FlagTable.enabled[3] = true;
        // A category outside 1..count-1 fails the load (loadMap then shows its alert).
        IoUtil.writeFile(("0|X|||1|1\n").getBytes("UTF-8"), "t.pl");
        try {
            new FlagTable(view, true, "t.pl").load();
            fail();
        } catch (IllegalArgumentException e) {
        }
        // Reloads the view's own places so that later tests see the bundled file's places, not
        // t.pl.
        view.places.load();
    }
}
