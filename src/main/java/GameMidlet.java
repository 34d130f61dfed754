/*
 * Application entry point: the constructor creates MainCanvas and makes it current, startApp lets
 * its game loop begin, and destroyApp calls restart so the screen resets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    MainCanvas canvas;

    public GameMidlet() {
        canvas = new MainCanvas(this);
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void startApp() throws MIDletStateChangeException {
        MainCanvas.markStarted();
    }

    protected final void destroyApp(boolean flag) throws MIDletStateChangeException {
        canvas.restart();
    }
}
