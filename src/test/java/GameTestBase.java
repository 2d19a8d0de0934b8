import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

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

    /**
     * For what the game draws at random: runs the step until the condition holds. The bound is
     * in game frames (totalFrames), so a slow machine gets as many draws as a fast one; it
     * fails sooner when the game runs no frame for 20 s.
     */
    static void repeatUntil(String what, Condition until, int frames, Runnable step) {
        int start = game.totalFrames, seen = start;
        for (long stall = System.currentTimeMillis() + 20000; !until.holds(); step.run()) {
            if (game.totalFrames != seen) {
                seen = game.totalFrames;
                stall = System.currentTimeMillis() + 20000;
            }
            if (seen - start > frames) {
                fail("no " + what + " in " + frames + " game frames");
            }
            if (System.currentTimeMillis() > stall) {
                fail("the game ran no frame for 20 s (screenState " + GameScreen.screenState + "), waiting for " + what);
            }
        }
    }

    static void waitForState(final int state) {
        waitUntil("screenState " + state, () -> GameScreen.screenState == state);
    }

    /** Waits until the running script is done and keys are taken again. */
    static void waitIdle() {
        waitUntil("the script to end", () -> GameScreen.scriptState == 5 && !GameScreen.busy);
    }

    /** Waits until the game loop (states below 100) has run n more frames. */
    static void waitFrames(final int n) {
        final int start = game.totalFrames;
        waitUntil(n + " game frames", () -> game.totalFrames - start >= n);
    }

    interface Menu {
        ItemGrid get();
    }

    /** Waits for the state and for its menu to take keys (its opening animation past frame 3). */
    static void waitForMenu(final int state, final Menu menu) {
        waitUntil("the menu of state " + state,
                () -> GameScreen.screenState == state && menu.get() != null && menu.get().animFrame > 3);
    }

    /**
     * Hands the key to the game on the emulator's event thread, as the window does, and waits
     * until it is taken: paints run on that thread too, so a key never lands inside a paint.
     */
    static void send(final int key, final boolean down) {
        final AtomicBoolean taken = new AtomicBoolean();
        GameMidlet.display.callSerially(() -> {
            try {
                if (down) {
                    game.keyPressed(key);
                } else {
                    game.keyReleased(key);
                }
            } finally {
                taken.set(true);
            }
        });
        waitUntil("the game to take key " + key, taken::get);
    }

    /** Presses and releases each key, with two game frames between keys. */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            send(keys[i], true);
            send(keys[i], false);
            sleep(2 * GameScreen.frameDelay);
        }
    }

    /** Holds a key until the condition holds (checked every 20 ms), then lets it go for a frame. */
    static void hold(int key, Condition until) {
        send(key, true);
        try {
            waitUntil("the held key's effect", until);
        } finally {
            send(key, false);
        }
        waitFrames(1);
    }

    /** From the start cell: bump into the villager at (6,2) and read /give.s (two members join). */
    static void joinTheParty() {
        hold(RIGHT, () -> GameScreen.player.posX >= 52);
        hold(UP, () -> GameScreen.screenState == 12);
        press(FIRE);
        waitIdle();
        assertEquals(3, GameScreen.heroList.count);
    }

    /** The first role of the map of this kind, or null. */
    static Character role(int kind) {
        for (int i = 0; i < GameScreen.actorPool.count; i++) {
            Character c = (Character) GameScreen.actorPool.getAt(i);
            if (c.kind == kind) {
                return c;
            }
        }
        return null;
    }

    /** The value of the script variable of that name. */
    static int variable(String name) {
        for (int i = 0; i < GameScreen.varNames.length; i++) {
            if (GameScreen.varNames[i].equals(name)) {
                return GameScreen.varValues[i];
            }
        }
        throw new IllegalStateException("no variable " + name);
    }

    /** A private static field of GameScreen. */
    static Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs script lines as the game runs a map's script: queued once it is idle, one per frame. */
    static void script(String... lines) throws Exception {
        waitIdle();
        BoundedSlots queue = (BoundedSlots) field("scriptLines").get(null);
        queue.clear();
        for (int i = 0; i < lines.length; i++) {
            queue.add(lines[i]);
        }
        field("scriptLine").setInt(null, 0);
        GameScreen.scriptState = 3;
        waitIdle();
    }

    /** The text of the message panel (state 14), or null. */
    static String message() {
        if (GameScreen.screenState != 14 || GameScreen.messageLines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.messageLines.length; i++) {
            text.append(GameScreen.messageLines[i].trim());
        }
        return text.toString();
    }

    static void waitForMessage(final String text) {
        waitUntil("the message " + text, () -> text.equals(message()));
    }

    /** From the main menu: the intro (skipped with a key), then the first map. */
    static void startNewGame() {
        press(FIRE);
        // the intro takes keys once /main.s has run and the load is over
        waitUntil("the intro", () -> GameScreen.screenState == 10 && GameScreen.scriptState == 5 && !GameScreen.busy);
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
