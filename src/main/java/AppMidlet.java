/*
 * Starts the application: the constructor lets the JAD override the server URL and socket address,
 * shows a MainCanvas, starts its run loop on its own thread and calls IoUtil.init(). destroyApp
 * stops the loop, releases map resources and saves the configuration.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

    private Display display;
    private MainCanvas canvas;

    public AppMidlet() {
        // The JAD may point the program at other servers; the coded addresses are the defaults.
        String url = getAppProperty("Server-Url");
        if (url != null) {
            MenuController.serverUrl = url;
        }
        String host = getAppProperty("Socket-Host");
        if (host != null) {
            NetworkWorker.serverHost = host;
            // Socket-Port is read only when Socket-Host is given; a missing or non-numeric port
            // makes parseInt throw.
            NetworkWorker.serverPort = Integer.parseInt(getAppProperty("Socket-Port"));
        }
        display = Display.getDisplay(this);
        canvas = new MainCanvas(this);
        display.setCurrent(canvas);
        canvas.running = true;
        new Thread(canvas).start();
        IoUtil.init();
    }

    public void startApp() {
    }

    public final Display getDisplay() {
        return display;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        System.out.println("exit");
        // Clearing running lets the canvas loop end after its current pass.
        canvas.running = false;
        canvas.mapView.releaseResources();
        canvas.saveConfig();
    }
}
