/*
 * Opens a map, goes through the main menu into the settings list, toggles labels, the trail area
 * and the language, then saves. The old street-name array and first category are kept so the test
 * can tell that the map reloaded and compare the new text with the old. It then checks the saved
 * config and that a restart keeps the trail setting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 9: Maps... > Settings: each entry; the language switch reloads labels, categories, help and the map; Save keeps them. */
public class SettingsTest {

    // Selects entry i and waits for the screen with this title (setCurrent takes effect later).
    static void go(int i, String title) throws Exception {
        Emu.select(i);
        Emu.waitUntil(title, () -> title.equals(Emu.current().getTitle()));
    }

    @Test
    public void entriesLanguageSwitchAndSave() throws Exception {
        Emu.start();
        MainCanvas c = Emu.canvas;
        Emu.openMap("tphcm.map");
        // The old array is kept so the wait below can spot the reload by a changed reference.
        String[] names = c.mapView.streets.names;
        String category = FlagTable.names[0];

        Emu.mainMenu();
        go(5, "Bản đồ");
        go(4, "Cài đặt");
        List s = (List) Emu.current();
        assertTrue(s.getString(3).startsWith("Bộ nhớ trống: "));
        Emu.select(0);
        assertTrue(c.labelsVisible);
        assertEquals("Nhãn: bật", s.getString(0));
        // The trail is expected to flip from its current state, and a restart must bring back that
        // flipped value.
        boolean trail = !c.mapView.trailVisible;
        Emu.select(1);
        assertEquals(trail ? "Vùng: bật" : "Vùng: tắt", s.getString(1));
        Emu.select(2);
        assertEquals("Ngôn ngữ: English", s.getString(2));
        Emu.command("Lưu");
        Emu.waitUntil("map reloaded", () -> c.mapView.streets.names != names && c.mapView.loaded && !c.reloadMap);
        assertEquals("Exit", Emu.menus.mainMenu.getString(7));
        assertEquals("Keys", c.helpTitles[0]);
        assertEquals(Labels.labelItem0, c.mapView.cursorMenu.items[0]);
        assertEquals(Labels.addUser, c.mapView.snapMenu.items[0]);
        assertNotEquals(category, FlagTable.names[0]);
        boolean stripped = false;
        for (int i = 0; i < names.length; i++) {
            String plain = c.mapView.streets.names[i];
            // Each new name must equal the old name normalized. stripped only turns true if at
            // least one name changed, so a map with no diacritics fails.
            assertEquals(IoUtil.normalize(names[i]), plain);
            stripped |= !plain.equals(names[i]);
        }
        assertTrue("English drops the names' diacritics", stripped);

        // Byte 26 of the config holds the language, and English is stored as 1.
        assertEquals("Save stores the language", 1, IoUtil.readFile("emap.cfg")[26]);
        Emu.restart();
        assertEquals(trail, Emu.canvas.mapView.trailVisible);
    }
}
