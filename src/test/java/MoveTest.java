/*
 * Opens tphcm.map once and checks zoom limits and scale labels, cursor and map moves by key and by
 * pointer drag, zooming about the cursor, and fire then Options opening the Maps menu. cursorMapX
 * adds the map offset to the cursor's x and unscales the sum, giving the map point compared across
 * a zoom.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3 (Move) and job 25 (fire > Options), on a loaded bundled map. */
public class MoveTest {

    static MainCanvas c;
    static MapView m;

    @BeforeClass
    public static void open() throws Exception {
        Emu.start();
        Emu.openMap("tphcm.map");
        c = Emu.canvas;
        m = c.mapView;
    }

    // The map point under the cursor.
    static int cursorMapX() {
        return MapView.unscaleX(m.offsetX + c.cursor.cursorX);
    }

    @Test
    public void cursorPanDragAndZoomAboutTheCursor() throws Exception {
        for (int i = 0; i < 8; i++) {
            Emu.key('1');
        }
        // Key 1 zooms in and holds at 7 once there, so the last presses change nothing.
        assertEquals("zoom stops at 7", 7, MapView.zoom);
        assertEquals("25m - 16X", c.rightLabel);

        int x = c.cursor.cursorX;
        String label = c.leftLabel;
        Emu.key(-3);
        assertTrue("left arrow moves the cursor", c.cursor.cursorX < x);
        assertNotEquals("the coordinate label follows", label, c.leftLabel);

        int offset = m.offsetX;
        x = c.cursor.cursorX;
        label = c.leftLabel;
        Emu.key('6');
        assertTrue("6 pans the map", m.offsetX > offset);
        assertEquals(x, c.cursor.cursorX);
        assertNotEquals(label, c.leftLabel);

        offset = m.offsetX;
        c.pointerPressed(120, 100);
        c.pointerDragged(100, 110);
        c.pointerReleased(100, 110);
        // The drag goes from x 120 to 100, 20 pixels left, so the offset grows by 20; the release
        // also puts the cursor at x 100.
        assertEquals("a drag pans opposite to the finger", offset + 20, m.offsetX);
        assertEquals(100, c.cursor.cursorX);

        int mapX = cursorMapX();
        Emu.key('3');
        assertEquals(6, MapView.zoom);
        // The tolerance of 2 map units allows for rounding when unscaling at the new zoom.
        assertEquals("zoom keeps the point under the cursor", mapX, cursorMapX(), 2);
        assertEquals("50m - 8X", c.rightLabel);
        for (int i = 0; i < 7; i++) {
            Emu.key('3');
        }
        assertEquals("zoom stops at 1", 1, MapView.zoom);
        assertEquals("2km - 0.25X", c.rightLabel);
    }

    @Test
    public void fireThenOptionsShowsTheMapsMenu() throws Exception {
        Emu.key(-5);
        assertNotNull("fire opens the cursor menu", m.activeMenu);
        // Six downs from the first entry of the cursor menu reach Options.
        for (int i = 0; i < 6; i++) {
            Emu.key(-2);
        }
        Emu.key(-5);
        Displayable d = Emu.current();
        assertNull(m.activeMenu);
        assertEquals(Labels.maps, d.getTitle());
        Emu.command(Labels.back);
        Emu.waitFor(c);
    }
}
