/*
 * Goes from the main menu's entry 6 to the Help list, checks its five topics and the name of topic
 * 1, then opens that topic and checks its form's title and the start of its text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Job 10: Menu > Help lists the topics; choosing one shows its text. */
public class HelpTest {

    @Test
    public void topicsAndText() throws Exception {
        Emu.start();
        Emu.mainMenu();
        Emu.select(6);
        Emu.waitUntil("help topics", () -> Labels.help.equals(Emu.current().getTitle()));
        List topics = (List) Emu.current();
        assertEquals(5, topics.size());
        assertEquals("Chỉ đường", topics.getString(1));
        Emu.select(1);
        // The chosen topic opens as a Form, so the wait checks the type before the cast below.
        Emu.waitUntil("a help text", () -> Emu.current() instanceof Form);
        Form f = (Form) Emu.current();
        assertEquals("Chỉ đường", f.getTitle());
        assertTrue(((StringItem) f.get(0)).getText().startsWith("Đưa con trỏ tới điểm đi và nhấn 7"));
    }
}
