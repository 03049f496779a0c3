/*
 * Opens both bundled maps and checks that each has nodes, lines, names and its .pl places file. It
 * then zooms, pans and moves the cursor, exits through the main menu, and restarts to check that
 * the map, zoom, offsets, cursor and trail visibility come back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 2 (open a bundled map) and job 11 (Exit saves the view, the next start restores it). */
public class MapTest {

    @Test
    public void bothBundledMapsOpenAndExitKeepsTheView() throws Exception {
        Emu.start();
        MapView m = Emu.canvas.mapView;
        for (String name : new String[] {"hanoi.map", "tphcm.map"}) {
            Emu.openMap(name);
            assertTrue(m.nodeCount > 0 && m.streets.lineCount > 0 && m.streets.nameCount > 1);
            Emu.waitUntil("loading ended", () -> !Emu.canvas.mapView.streets.loading);
            assertEquals(name + ".pl", m.pathFile);
        }
        Emu.key('1');
        Emu.key('6');
        Emu.key(-4);
        int zoom = MapView.zoom;
        int x = m.offsetX, y = m.offsetY, cx = Emu.canvas.cursor.cursorX;
        boolean trail = m.trailVisible;
        // Selecting entry 7 and calling commandAction with SELECT_COMMAND directly runs Exit,
        // which saves the view read above.
        Emu.mainMenu().setSelectedIndex(7, true);
        Emu.menus.commandAction(List.SELECT_COMMAND, Emu.menus.mainMenu);

        Emu.restart();
        m = Emu.canvas.mapView;
        Emu.waitUntil("the saved map", () -> Emu.canvas.mapView.loaded);
        assertEquals("tphcm.map", m.mapName);
        assertEquals(zoom, MapView.zoom);
        assertEquals(x, m.offsetX);
        assertEquals(y, m.offsetY);
        assertEquals(cx, Emu.canvas.cursor.cursorX);
        assertEquals(trail, m.trailVisible);
    }
}
