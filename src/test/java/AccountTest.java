/*
 * Runs registration, login and logout, and the loss of the server, through the same soft-right
 * account menu a user would press, all on one emulator and one server started once for the class.
 * The helpers account, fill and info drive a form and then wait for the info screen the program
 * shows after it, and FriendsTest reuses them. The tests share the logged-in state and the server,
 * so they rely on the name order: the last one stops the server for good. The account menu has two
 * entries when logged out and eight when logged in, which is how each test checks the state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14 (register, login, logout) and 24 (losing the server), against the socket stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static SocketServer server;

    @BeforeClass
    public static void start() throws Exception {
        // server.port() gives the port the server listens on, and the MIDlet learns it only
        // through the Socket-Port JAD line.
        server = new SocketServer(0);
        Emu.start("Socket-Host: 127.0.0.1", "Socket-Port: " + server.port());
        // Each test starts from the canvas with this map drawn, and job14b reopens it after
        // loading a damaged one.
        Emu.openMap("tphcm.map");
    }

    /** Soft-right > entry, fills the form's text fields in order and fires the command. */
    static void account(int entry, String command, String... texts) throws Exception {
        Emu.waitFor(Emu.canvas);
        // The menu appears on the press, so the release is sent only after the menu is current, as
        // mainMenu does with the left soft key.
        Emu.canvas.keyPressed(-7);
        Emu.waitFor(Emu.menus.accountMenu);
        Emu.canvas.keyReleased(-7);
        Emu.select(entry);
        if (command != null) {
            // The select only queues the form on the display, so the form is polled for before its
            // fields are read.
            Emu.waitUntil("the form", () -> Emu.current() instanceof Form);
            fill(command, texts);
        }
    }

    static void fill(String command, String... texts) throws Exception {
        Form form = (Form) Emu.current();
        // i walks the form's items and t walks the texts, skipping items that are not text fields,
        // such as choice groups. The loop stops when the texts run out, so any later fields keep
        // what they held.
        for (int i = 0, t = 0; t < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[t++]);
            }
        }
        Emu.command(command);
    }

    /** Waits for the info form with this text, then for the screen it returns to. */
    static void info(String text, Object then) throws Exception {
        Emu.waitUntil(text, () -> {
            Item item = Emu.current() instanceof Form ? ((Form) Emu.current()).get(0) : null;
            return item instanceof StringItem && text.equals(((StringItem) item).getText());
        });
        // A Displayable is matched by identity, and a String is matched against the current title.
        // The title match works for a form that is built again, such as the register form shown
        // after bad input.
        Emu.waitUntil("the screen after " + text, () -> then == Emu.current()
                || then instanceof String && then.equals(Emu.current().getTitle()));
    }

    static void registerAndLogIn(String name, String fullName) throws Exception {
        // The register form's text fields are filled in order: name, password, password again,
        // full name, birth year.
        account(1, Labels.register, name, "pw", "pw", fullName, "1985");
        info(Labels.REGISTER_SUCCESS, Emu.canvas);
        account(0, Labels.login, name, "pw");
        info(Labels.LOGIN_SUCCESS, Emu.canvas);
        // The info screen can appear before the worker reports a connection, so the connection is
        // polled for on its own.
        Emu.waitUntil("logged in", () -> Emu.canvas.network.isConnected());
    }

    static int menuSize() {
        return Emu.menus.accountMenu.size();
    }

    @Test
    public void job14RegisterLoginWrongPasswordLogout() throws Exception {
        account(1, Labels.register, "lan", "pw1", "pw2", "Lan Nguyen", "1990");
        // Mismatched passwords give the INVALID_INPUT info, which returns to the register form
        // (matched by title).
        info(Labels.INVALID_INPUT, Labels.register);
        Thread.sleep(200); // the worker ends its job just after showing the form again
        // An empty birth year gives an Alert instead of the info form, and dismissing it leaves
        // the register form open for the next fill.
        fill(Labels.register, "lan", "pw1", "pw1", "Lan Nguyen", "");
        assertEquals(Labels.INVALID_INPUT, Emu.alertText());
        Emu.dismiss();
        fill(Labels.register, "lan", "pw1", "pw1", "Lan Nguyen", "1990");
        info(Labels.REGISTER_SUCCESS, Emu.canvas);

        account(0, Labels.login, "lan", "pw2");
        info(Labels.LOGIN_FAILED, Emu.canvas);
        // A failed login leaves the logged-out menu of two entries.
        assertEquals(2, menuSize());

        account(0, Labels.login, "lan", "pw1");
        info(Labels.LOGIN_SUCCESS, Emu.canvas);
        Emu.waitUntil("logged in", () -> Emu.canvas.network.isConnected());
        assertEquals(8, menuSize());
        assertEquals(Labels.logout, Emu.menus.accountMenu.getString(0));

        // When logged in, entry 0 is logout, and it needs no form, so no command is given.
        account(0, null);
        info(Labels.LOGGING_OUT, Emu.canvas);
        assertFalse(Emu.canvas.network.isConnected());
        assertEquals(2, menuSize());
        assertEquals(Labels.login, Emu.menus.accountMenu.getString(0));
    }

    @Test
    public void job14bLogoutAfterALanguageSwitchWhoseMapReloadFails() throws Exception {
        // The damaged map is loaded through Menu > 5 > 1, and the alert that follows reports the
        // failure.
        RouteTest.writeDamagedMap();
        Emu.mainMenu();
        Emu.select(5);
        Emu.select(1);
        Emu.select("bad.map");
        Emu.alertText();
        Emu.dismiss();
        registerAndLogIn("hoa", "Hoa Vo");
        // Per the test's name, Menu > 5 > 4 > 2 changes the language.
        Emu.mainMenu();
        Emu.select(5);
        Emu.select(4);
        Emu.select(2);
        Emu.command(Labels.save); // the screens are rebuilt, and the reload fails again
        Emu.alertText();
        Emu.dismiss();
        account(0, null);
        info(Labels.LOGGING_OUT, Emu.canvas);
        assertEquals(2, menuSize());
        // The good map is reopened so that later tests find it loaded.
        Emu.openMap("tphcm.map");
    }

    @Test
    public void job24TheServerStopsWhileLoggedIn() throws Exception {
        registerAndLogIn("minh", "Minh Tran");

        // With the server gone, the client shows CONNECTION_LOST, goes back to the canvas and
        // drops to the logged-out menu.
        server.stop();
        info(Labels.CONNECTION_LOST, Emu.canvas);
        assertFalse(Emu.canvas.network.isConnected());
        assertEquals(2, menuSize());
        assertEquals(Labels.login, Emu.menus.accountMenu.getString(0));
    }
}
