/*
 * Checks that a new game creates the player and reaches the map 测试村.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void newGameReachesTheFirstMap() {
        startNewGame();
        assertNotNull(GameScreen.player);
        assertEquals("测试村", game.levelName);
    }
}
