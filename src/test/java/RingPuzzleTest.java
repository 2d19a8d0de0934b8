import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The seven rings of the first map: Q (2,12) runs ring.s (script `i`), K (1,21) ringk.s (`k`: the
 * next ring, outside in), R/G/B (3,21), (5,21), (7,21) ringr/g/b.s (`l 1..3`: that colour digit of
 * the ring 0→1→2→0).
 */
public class RingPuzzleTest extends GameTestBase {
    /** Ring 6 (outside) to ring 0: the steps that give codes 200, 210, 220, 20, 22, 2, 102. */
    static final String[] SOLUTION = {"RR", "RRG", "RRGG", "GG", "GGBB", "BB", "RBB"};

    @Test
    public void solvingTheRingsInOrderRunsTheirScript() {
        startNewGame();
        stepOn(2, 12);
        assertTrue("ring.s set up the rings", game.ringsOn);
        for (int ring = 0; ring < SOLUTION.length; ring++) {
            stepOn(1, 21);
            if (ring == 0) {
                stepOn(3, 21);
                stepOn(3, 21);
                stepOn(3, 21);
                assertEquals("a third R wraps red back to 0", 0, game.ringCodes[6][0]);
            }
            for (int i = 0; i < SOLUTION[ring].length(); i++) {
                assertFalse("solved early", game.ringsSolved);
                stepOn(3 + 2 * "RGB".indexOf(SOLUTION[ring].charAt(i)), 21);
            }
        }
        waitForMessage("七色环解开了！");
        waitIdle();
        // The outer ring, now code 200, is drawn red: the top of its half-arc, 28 px above the
        // stone at (3,14), 52 px right of the ring's left edge.
        int x = 3 * 16 - 28 + 52 + GameScreen.mapScrollX, y = 14 * 16 - 28 + 2 + GameScreen.mapScrollY;
        assertEquals(0xFF0101, screen().getRGB(x, y) & 0xFFFFFF);
    }

    /**
     * Puts the player (a field: walking the 30 visits would be slow) with the hit box centre just
     * above cell (x, y), then steps down-right into it and up-left out: the cell's script starts
     * on the step that begins inside it.
     */
    static void stepOn(int x, int y) {
        Character p = GameScreen.player;
        p.posX = x * 16 + 4 - p.hitX - p.hitWidth / 2;
        p.posY = y * 16 - 2 - p.hitY - p.hitHeight / 2;
        MapTest.step(RIGHT);
        MapTest.step(LEFT);
        waitUntil("the cell's script", () -> GameScreen.scriptState == 5 && !GameScreen.busy || game.ringsSolved);
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
    }
}
