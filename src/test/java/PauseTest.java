import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host hides the canvas (hideNotify, as on an incoming call): state 123 until the left soft
 * key resumes. This class boots without waiting for the menu, so the first pause hits the splash.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTestBase {
    @BeforeClass
    public static void boot() {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        game = GameMidlet.gameCanvas;
        assertNotNull("the MIDlet did not start", game);
    }

    @Test
    public void a_pauseDuringTheSplashStillReachesTheMenu() {
        assertEquals(100, GameScreen.screenState);
        game.hideNotify();
        assertEquals(123, GameScreen.screenState);
        sleep(3000); // longer than the splash
        assertEquals(123, GameScreen.screenState);
        press(LSK);
        waitForState(101);
    }

    @Test
    public void b_pauseInTheHelpThenOnTheMap() {
        waitForState(101);
        press(DOWN, DOWN, FIRE);
        waitForState(102);
        game.hideNotify();
        press(FIRE);
        assertEquals("only the left soft key resumes", 123, GameScreen.screenState);
        press(LSK);
        assertEquals(102, GameScreen.screenState);
        press(RSK, UP, UP);

        startNewGame();
        game.hideNotify();
        assertEquals(123, GameScreen.screenState);
        press(LSK);
        assertEquals("resuming the map opens the system menu", 18, GameScreen.screenState);
        assertEquals(Player.STARTED, GameScreen.soundPlayer.player.getState());
        waitForMenu(18, () -> game.pauseMenu);
        press(RSK);
        assertEquals(11, GameScreen.screenState);
    }
}
