import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;

/**
 * Boots GameMidlet once per test class in MicroEmulator's headless host (with an in-memory record
 * store) and drives it as a player does: keys, then waiting for the game thread.
 */
public abstract class GameTestBase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    static GameScreen game;

    @BeforeClass
    public static void boot() {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        game = GameMidlet.gameCanvas;
        assertNotNull("the MIDlet did not start", game);
        waitForState(101);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screenState " + GameScreen.screenState + ")");
            }
        }
    }

    static void waitForState(final int state) {
        waitUntil("screenState " + state, () -> GameScreen.screenState == state);
    }

    /** Waits until the running script is done and keys are taken again. */
    static void waitIdle() {
        waitUntil("the script to end", () -> GameScreen.phase2 == 5 && !GameScreen.busy);
        sleep(300);
    }

    /** Presses and releases each key, with two game frames between keys. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            game.keyReleased(keys[i]);
            sleep(2 * GameScreen.frameDelay);
        }
    }

    /** Holds a key down for the given number of game frames. */
    static void hold(int key, int frames) {
        game.keyPressed(key);
        sleep(frames * GameScreen.frameDelay);
        game.keyReleased(key);
        sleep(2 * GameScreen.frameDelay);
    }

    /** From the main menu: the intro (skipped with a key), then the first map. */
    static void startNewGame() {
        press(FIRE);
        waitForState(10);
        sleep(500);
        press(FIRE);
        waitForState(11);
        waitIdle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
