/*
 * Checks routes between a start flag and an end flag on the bundled maps, street search, and the
 * alert for a damaged map file, all on one emulator. keyAt centres the view on a longitude and
 * latitude turned into map units and presses a key there: 7 sets the start flag, 9 the end flag,
 * and # clears the route. message reads MainCanvas's private message field by reflection; the walk
 * along a route and a chosen street show their names there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4 (route), job 5 (street search) and the route's rules on the bundled maps; a damaged map file (job 2). */
public class RouteTest {

    static MainCanvas c;
    static MapView m;
    static SpriteLayer s;

    @BeforeClass
    public static void begin() throws Exception {
        Emu.start();
        c = Emu.canvas;
        m = c.mapView;
        s = m.streets;
    }

    // Puts the cursor on a longitude and latitude and presses the key there.
    static void keyAt(float lon, float lat, int key) throws Exception {
        m.centerOn(m.toMapX(lon), m.toMapY(lat));
        Emu.key(key);
    }

    // The text in the message bar.
    static String message() throws Exception {
        Field f = MainCanvas.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(c);
    }

    @Test
    public void routeDescribedWalkedStoppedAndCleared() throws Exception {
        Emu.openMap("tphcm.map");
        // # first removes any route or flag left from before; two presses of 1 then zoom in.
        Emu.key('#');
        Emu.key('1');
        Emu.key('1');
        keyAt(106.6981f, 10.7722f, '7'); // Bến Thành
        keyAt(106.7062f, 10.7855f, '9'); // Lê Duẩn at Tôn Đức Thắng
        Emu.key(-7);
        Emu.waitFor(Emu.menus.statusForm);
        assertEquals("Lê Lợi\nHai Bà Trưng\nLê Duẩn", Emu.menus.resultText.getText());
        Emu.command(Labels.done);
        Emu.waitFor(c);

        Emu.key('7'); // centres on the start flag
        // The second 7 starts the walk along the route, which shows each street in message until
        // animStep returns to -1.
        Emu.key('7');
        for (String street : new String[] {"Lê Lợi", "Hai Bà Trưng", "Lê Duẩn"}) {
            Emu.waitUntil(street, () -> street.equals(message()));
        }
        Emu.waitUntil("the walk's end", () -> m.animStep == -1);

        Emu.key('7');
        Emu.key('7');
        // Two 7s start the walk again, and the zoom key leaves it going; 9 then stops it with the
        // view held and the first street still shown.
        Emu.key('1');
        assertTrue("a zoom key keeps the walk going", m.animStep > -1);
        Emu.key('9');
        int x = m.offsetX;
        Thread.sleep(300);
        assertEquals("9 stops the walk", -1, m.animStep);
        assertEquals(x, m.offsetX);
        assertEquals("Lê Lợi", message());

        Emu.key('#');
        assertNull(s.path);
        assertEquals(-1, s.startFlag);
        assertEquals(-1, s.endFlag);
        assertFalse("the right soft key is the account menu again", c.softKeyBar.blocked);
    }

    @Test
    public void noRouteWhenUnconnectedOrStartIsEndAndFlagsPlacedAgain() throws Exception {
        Emu.openMap("hanoi.map");
        Emu.key('#');
        keyAt(105.8577f, 21.0243f, '7'); // Nhà hát Lớn
        keyAt(105.8720f, 21.0440f, '9'); // Nguyễn Văn Cừ, across the river
        assertTrue(s.endFlag > -1);
        // The end flag is placed even though no path joins it to the start, and the soft key bar
        // stays unblocked.
        assertNull("no route across the river", s.path);
        assertFalse(c.softKeyBar.blocked);

        Emu.key('#');
        keyAt(105.8577f, 21.0243f, '7');
        keyAt(105.8577f, 21.0243f, '9');
        // Both flags on one point share a flag index and give no path, so a following 7 has no
        // walk to start.
        assertEquals(s.startFlag, s.endFlag);
        assertNull("start equal to end", s.path);
        Emu.key('7');
        assertEquals(-1, m.animStep);

        Emu.key('#');
        keyAt(105.8577f, 21.0243f, '7');
        keyAt(105.8412f, 21.0245f, '9'); // Ga Hà Nội
        assertEquals("Tràng Tiền\nHàng Khay\nTràng Thi\nLê Duẩn", s.routeDescription);
        int end = s.endFlag;
        keyAt(105.8400f, 21.0515f, '9');
        // Once a route is set, a second 9 leaves the end flag in place and puts the cursor back on
        // the end point.
        assertEquals("a second 9 keeps the end flag", end, s.endFlag);
        assertEquals(MapView.scaleX(s.endX), m.offsetX + c.cursor.cursorX);
        Emu.key('#');
        keyAt(105.8400f, 21.0515f, '7'); // Thanh Niên
        keyAt(105.8412f, 21.0245f, '9');
        assertEquals("Thanh Niên\nHùng Vương\nĐiện Biên Phủ\nLê Duẩn", s.routeDescription);
        assertEquals(s.pathLength + 1, s.pathLines.length);
        Emu.key('#');
    }

    @Test
    public void searchNarrowsPrefixFirstAndChooseCentresOnTheStreet() throws Exception {
        Emu.openMap("hanoi.map");
        Emu.mainMenu();
        Emu.select(0);
        Emu.waitUntil("the search form", () -> Labels.search.equals(Emu.current().getTitle()));
        Form f = (Form) Emu.current();
        TextField field = (TextField) f.get(0);
        ChoiceGroup results = (ChoiceGroup) f.get(1);
        // The list updates as the text changes; the five prefix matches come first, up to Hàng
        // Đào, then the two substring ones.
        field.setString("ha");
        Emu.waitUntil("7 matches", () -> results.size() == 7);
        assertEquals("prefix matches first", "Hàng Bài", results.getString(0));
        assertEquals("Hàng Đào", results.getString(4));
        assertEquals("then the substring ones", "Lê Thái Tổ", results.getString(5));
        field.setString("xyz");
        Emu.waitUntil("no match", () -> results.size() == 0);
        // hang bo without diacritics still finds Hàng Bông, so matching drops diacritics from
        // names.
        field.setString("hang bo");
        Emu.waitUntil("one match", () -> results.size() == 1);
        results.setSelectedIndex(0, true);
        Emu.command(Labels.choose);
        Emu.waitFor(c);
        assertEquals("Hàng Bông", message());
        // Choose selects the street and puts the cursor on its selected point's scaled
        // coordinates.
        assertEquals("Hàng Bông", s.names[s.nameIndex((short) s.selected)]);
        assertEquals(MapView.scaleX(s.selectedX), m.offsetX + c.cursor.cursorX);
        assertEquals(MapView.scaleY(s.selectedY), m.offsetY + c.cursor.cursorY);
    }

    /** tphcm.map with two bytes cut out, stored as the local map bad.map. */
    static void writeDamagedMap() throws Exception {
        byte[] ok = IoUtil.readResource("/tphcm.map");
        byte[] bad = new byte[ok.length - 2];
        // Bytes 100 and 101 are left out: the first 100 bytes are copied, then everything from 102
        // on.
        System.arraycopy(ok, 0, bad, 0, 100);
        System.arraycopy(ok, 102, bad, 100, bad.length - 100);
        IoUtil.writeFile(bad, "bad.map");
    }

    @Test
    public void damagedMapFileGivesTheAlert() throws Exception {
        writeDamagedMap();
        Emu.mainMenu();
        Emu.select(5);
        Emu.select(1);
        Emu.select("bad.map");
        assertEquals("Loi file du lieu", Emu.alertText());
        assertFalse(m.loaded);
        Emu.dismiss();
    }
}
