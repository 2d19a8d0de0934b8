/*
 * Base for the app's MIDlet. startApp builds a Launcher only when nothing is on screen yet, so
 * resuming after a pause keeps the current screen. destroyApp runs the onDestroy hook first, then
 * clears the display and reports the MIDlet as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {

    @Override
    public void startApp() throws MIDletStateChangeException {
        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        if (current == null) {
            new Launcher(this);
        }
    }

    public void onStart() throws MIDletStateChangeException {
    }

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.onDestroy();
        Display display = Display.getDisplay(this);
        display.setCurrent(null);
        this.notifyDestroyed();
    }

    public void onDestroy() throws MIDletStateChangeException {
    }
}
