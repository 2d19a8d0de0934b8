/*
 * Starts the game. The constructor records the singleton and its Display, onStart() creates a
 * GameScreen and makes it current, and onDestroy() closes both GameScreen sound players when
 * present and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends BaseMidlet {
    public static GameScreen gameCanvas;
    public static Display display;
    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void onStart() throws MIDletStateChangeException {
        gameCanvas = new GameScreen();
        display.setCurrent(gameCanvas);
    }

    public final void onDestroy() throws MIDletStateChangeException {
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.close();
        }
        if (GameScreen.battleMusic != null) {
            GameScreen.battleMusic.close();
        }
        gameCanvas = null;
    }

    public void pauseApp() {
    }

    public final void quit() {
        // Shutdown goes through destroyApp(true), and any exception it throws is ignored.
        try {
            destroyApp(true);
        } catch (Exception ex) {
        }
    }
}
