import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bomb of the first map: X (9,10) runs bomb.s, which sets the target box (script `\`) and
 * places a bomb (kind 9, type 5) at (9,9) above it.
 */
public class BombTest extends GameTestBase {
    @Test
    public void theBombGoesOffPushesThePlayerAndRunsTheBoxScript() {
        startNewGame();
        // The player is put (a field: the walk there would be slow) with the hit box centre just
        // below X, steps up-left into it and down-right out: bomb.s starts on that second step.
        Character p = GameScreen.player;
        p.posX = 9 * 16 + 12 - p.hitX - p.hitWidth / 2;
        p.posY = 10 * 16 + 17 - p.hitY - p.hitHeight / 2;
        MapTest.step(LEFT);
        MapTest.step(RIGHT);
        final int x = p.posX, y = p.posY;
        waitUntil("the bomb", () -> role(9) != null);
        waitUntil("the blast", () -> role(9) == null);
        waitForMessage("炸中目标！");
        assertEquals("pushed three steps down-right", x + 12, p.posX);
        assertEquals(y + 6, p.posY);
    }
}
