import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test harness: runs the MIDlet in MicroEmulator with no window, as a user would run it, and
 * drives its screens through Display, the canvas's key and pointer methods and the command
 * listeners. Record stores are kept in memory for the life of the test JVM.
 */
public final class Emu {

    public static AppMidlet midlet;
    public static MainCanvas canvas;
    public static MenuController menus;
    public static Display display;
    private static Common common;

    /** Starts the MIDlet; each extra JAD line looks like "Server-Url: http://127.0.0.1:8080/". */
    public static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("citymap", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: CityMap,,AppMidlet\nMIDlet-Name: CityMap\nMIDlet-Vendor: CityMap\nMIDlet-Version: 1.0\n");
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        w.close();
        System.setProperty("java.awt.headless", "true");
        java.lang.reflect.Constructor<Headless> c = Headless.class.getDeclaredConstructor();
        Headless app = c.newInstance();
        java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        common = (Common) f.get(app);
        ArrayList<String> params = new ArrayList<String>();
        String[] args = {"--rms", "memory", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "AppMidlet"};
        for (String a : args) {
            params.add(a);
        }
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        attach();
    }

    /** Exit as the program does it (destroyApp), then a new start with the same record stores. */
    public static void restart() throws Exception {
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        m.setAccessible(true);
        m.invoke(common, AppMidlet.class, MIDletBridge.getMIDletAccess());
        attach();
    }

    private static void attach() throws Exception {
        midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
        display = midlet.getDisplay();
        java.lang.reflect.Field f = AppMidlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        canvas = (MainCanvas) f.get(midlet);
        menus = canvas.screens;
        waitFor(canvas);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition; fails the test otherwise. */
    public static void waitUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + title(current()));
            }
            Thread.sleep(20);
        }
    }

    public static Displayable current() {
        return display.getCurrent();
    }

    public static void waitFor(final Displayable d) throws Exception {
        waitUntil(d == null ? "null" : title(d), new Condition() {
            public boolean holds() {
                return current() == d;
            }
        });
    }

    private static String title(Displayable d) {
        return d == null ? "null" : d.getClass().getSimpleName() + " '" + d.getTitle() + "'";
    }

    /** Waits for the current screen to be an Alert and returns its text. */
    public static String alertText() throws Exception {
        waitUntil("an alert", new Condition() {
            public boolean holds() {
                return current() instanceof Alert;
            }
        });
        return ((Alert) current()).getString();
    }

    /** Dismisses the alert that is shown, which goes on to the screen it was given. */
    public static void dismiss() throws Exception {
        Alert a = (Alert) current();
        command(a, Alert.DISMISS_COMMAND);
    }

    /** A key press and release on the map canvas, with time for the run loop to act on it. */
    public static void key(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(150);
        canvas.keyReleased(code);
        Thread.sleep(100);
    }

    /** Opens the main menu with the left soft key and waits for it. */
    public static List mainMenu() throws Exception {
        waitFor(canvas);
        canvas.keyPressed(-6);
        waitFor(menus.mainMenu);
        canvas.keyReleased(-6);
        return menus.mainMenu;
    }

    /** Selects entry i of the list shown now, as a tap on an implicit list does. */
    public static void select(int i) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        command(list, List.SELECT_COMMAND);
    }

    /** Selects the entry with this text in the list shown now. */
    public static void select(String text) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(text)) {
                select(i);
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in " + title(list));
    }

    /** Fires the command with this label on the screen shown now. */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector<?> cmds = (Vector<?>) m.invoke(d);
        for (Object o : cmds) {
            if (((Command) o).getLabel().equals(label)) {
                command(d, (Command) o);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title(d));
    }

    private static void command(Displayable d, Command c) throws Exception {
        listener(d).commandAction(c, d);
        settle();
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /**
     * Fires the command as in the emulator's window: a screen with more than two commands has those
     * that no soft key holds in the emulator's own command menu, which, on the display's thread,
     * queues the return to the screen and then calls the listener.
     */
    public static void menuCommand(final String label) throws Exception {
        final Displayable screen = current();
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        waitUntil("the command menu", () -> current() != screen);
        final List menu = (List) current();
        final CommandListener picked = listener(menu);
        int i = menu.size() - 1;
        while (i >= 0 && !menu.getString(i).equals(label)) {
            i--;
        }
        if (i < 0) { // on a soft key
            display.setCurrent(screen);
            waitFor(screen);
            command(label);
            return;
        }
        menu.setSelectedIndex(i, true);
        display.callSerially(() -> picked.commandAction(List.SELECT_COMMAND, menu));
        settle();
    }

    /** Waits until the display has handled what is queued, such as a setCurrent. */
    public static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitUntil("the display", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** Opens a bundled map: Menu > Maps... > built-in maps > the map > Load, and waits until it is drawn. */
    public static void openMap(final String name) throws Exception {
        mainMenu();
        select(5);
        select(0);
        List maps = (List) current();
        for (int i = 0; i < maps.size(); i++) {
            if (maps.getString(i).equals(name)) {
                maps.setSelectedIndex(i, true);
            }
        }
        command(Labels.load);
        waitUntil("map " + name, new Condition() {
            public boolean holds() {
                return canvas.mapView.loaded && name.equals(canvas.mapView.mapName) && !canvas.reloadMap;
            }
        });
        waitFor(canvas);
    }
}
