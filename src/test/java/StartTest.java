import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the first start makes a user tag and the config; a later start restores it. */
public class StartTest {

    @Test
    public void firstStartMakesTagAndLaterStartRestoresIt() throws Exception {
        Emu.start();
        assertNull(IoUtil.readFile("emap.cfg"));
        String tag = Emu.menus.userTag;
        assertTrue(tag.length() > 0);
        Emu.restart();
        assertNotNull(IoUtil.readFile("emap.cfg"));
        assertEquals(tag, Emu.menus.userTag);
    }
}
