import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Walking on the first map (data/l1/m1.m.txt), its event cells and the countdown. The helpers
 * here (step, walkTo, message) are also used by the other map test classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameTestBase {
    // phone keys 1/3/7/9 walk diagonally: up-left, up-right, down-left, down-right
    static final int K1 = 49, K3 = 51, K5 = 53, K7 = 55, K8 = 56, K9 = 57, STAR = 42, POUND = 35;

    @BeforeClass
    public static void newGame() {
        startNewGame();
    }

    static int feetX() {
        Character p = GameScreen.player;
        return p.posX + p.hitX + p.hitWidth / 2;
    }

    static int feetY() {
        Character p = GameScreen.player;
        return p.posY + p.hitY + p.hitHeight / 2;
    }

    /** Holds a walking key until the game has taken a step with it (moved or blocked), then lets go. */
    static void step(int key) {
        final int moves = game.moveCount;
        send(key, true);
        try {
            waitUntil("a step", () -> game.moveCount != moves || GameScreen.screenState != 11);
        } finally {
            send(key, false);
        }
    }

    /**
     * Walks with 1/3/7/9 until the player's feet (the point event cells are found by) are near
     * the middle of cell (cx, cy); straight lines zigzag. Stops early if a script takes over.
     */
    static void walkTo(int cx, int cy) {
        boolean flip = false;
        for (int n = 0; n < 400; n++) {
            if (GameScreen.screenState != 11 || GameScreen.scriptState != 5) {
                return;
            }
            int dx = cx * 16 + 8 - feetX(), dy = cy * 16 + 8 - feetY();
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 3) {
                return;
            }
            flip = !flip;
            boolean down = Math.abs(dy) > 3 ? dy > 0 : flip;
            boolean right = Math.abs(dx) > 4 ? dx > 0 : flip;
            step(down ? (right ? K9 : K7) : (right ? K3 : K1));
        }
        fail("could not walk to cell " + cx + "," + cy + " (feet at " + feetX() + "," + feetY() + ")");
    }

    /** Walks straight up (1 and 3, or the arrows, in turn) until something stops the player. */
    static void walkUp() {
        for (int i = 0, y = -1; i < 40 && GameScreen.player.posY != y; i++) {
            y = GameScreen.player.posY;
            step(i % 4 == 0 ? K1 : i % 4 == 1 ? K3 : i % 4 == 2 ? LEFT : UP);
        }
    }

    @Test
    public void a_walkingScrollsTheMapAndWallsAndPeopleBlock() {
        // arrows and 9 both walk down-right: 4 px across and 2 px down per frame
        Character p = GameScreen.player;
        hold(RIGHT, () -> p.posX >= 72);
        hold(K9, () -> p.posX >= 112);
        assertTrue("the player walked", p.posX > 32 + 40);
        assertEquals("down-right is 2 across for 1 down", (p.posX - 32) / 2, p.posY - 32);
        assertTrue("past the screen centre the map scrolls", GameScreen.mapScrollX < 0);
        assertEquals("the player stays where the scrolled map puts it", p.posX + GameScreen.mapScrollX, p.screenX);

        // 伙伴乙 (cell 8,2, no script) has its feet in cell (8,4): walking up into it stops there
        walkTo(8, 6);
        walkUp();
        Character npc = (Character) GameScreen.actorPool.getAt(2);
        assertTrue("stopped below 伙伴乙's feet", p.posY + p.hitY > npc.posY + npc.hitY + npc.hitHeight);
        assertEquals("the bumped role is the one 5/fire would talk to", npc.roleNumber, game.bumpedRoleId);
        assertEquals("no script for a person without one", 11, GameScreen.screenState);

        // the walls fill cells (22..23, 2..3): walking straight up from below them stops in row 4
        walkTo(20, 5);
        walkTo(22, 5);
        walkTo(22, 4);
        walkUp();
        assertEquals("feet still in the row under the wall", 4, (p.posY + p.hitY) / 16);
        assertEquals("under the wall's first column", 22, feetX() / 16);
    }

    @Test
    public void b_countdownCellRunsNotimeWhenTimeIsUp() {
        // cell T (18,3) runs /timer.s: a 300-frame countdown, then /notime.s
        walkTo(19, 4);
        walkTo(18, 3);
        step(K3);
        waitForMessage("倒计时开始！");
        assertTrue(game.countdownOn);
        waitIdle();
        final int left = game.countdownLimit - game.countdownTicks;
        waitUntil("the countdown to run on the map", () -> game.countdownLimit - game.countdownTicks < left);
        // skip most of the 30 s: the countdown only counts frames in countdownTicks
        game.countdownTicks = game.countdownLimit - 10;
        waitForMessage("时间到！");
        assertFalse("the countdown ends", game.countdownOn);
        waitIdle();
    }
}
