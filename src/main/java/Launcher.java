import javax.microedition.midlet.MIDletStateChangeException;

/**
 * BaseMidlet.startApp creates a Launcher when nothing is displayed yet. It starts the game
 * through onStart.
 */
public final class Launcher {
    public Launcher(BaseMidlet midlet) throws MIDletStateChangeException {
        midlet.onStart();
    }
}
