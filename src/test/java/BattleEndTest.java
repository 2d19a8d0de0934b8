import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fight that /duel.s starts with "D": fleeing is always refused, and losing it alone shows the
 * defeat page and runs /end.s, which goes back to the main menu.
 */
public class BattleEndTest extends GameTestBase {
    @Test
    public void scriptedFightCannotBeFledAndLosingEndsTheGame() {
        startNewGame();
        // Down-left, then down-right past the villagers, then right along row 7 into the
        // fighter at (10,7).
        hold(DOWN, BattleTest.posYAtLeast(40));
        hold(RIGHT, BattleTest.posX(132));
        while (GameScreen.player.posY < 112) {
            hold(DOWN, () -> GameScreen.player.posX <= 128);
            hold(RIGHT, BattleTest.posX(132));
        }
        for (int i = 0; i < 10 && GameScreen.screenState != 12; i++) {
            final int x = GameScreen.player.posX;
            Condition talking = () -> GameScreen.screenState == 12;
            hold(UP, BattleTest.or(BattleTest.posX(x + 4), talking));
            hold(RIGHT, BattleTest.or(BattleTest.posX(x + 8), talking));
        }
        assertEquals(12, GameScreen.screenState);
        assertEquals("武者", game.speakerName);
        press(FIRE);
        BattleTest.waitForFight();
        assertFalse("no fleeing", game.canFlee);
        assertEquals(1, GameScreen.heroes.length);

        final int[] refused = {0};
        repeatUntil("the defeat page", () -> game.resultsShown, 3000, () -> {
            if (BattleTest.barOpen()) {
                int kind = GameScreen.heroes[game.heroQueue[0]].kind;
                BattleTest.choose(BattleTest.FLEE);
                assertEquals(19, GameScreen.screenState);
                assertEquals("撤退失败！", GameScreen.messageLines[0]);
                assertTrue("the turn is lost", GameScreen.heroGauge[kind] < GameScreen.gaugeMax[kind]);
                refused[0]++;
            }
            sleep(20);
        });
        assertTrue(refused[0] >= 2);
        waitUntil("the defeat page", () -> game.dialogMenu != null);
        assertEquals("战斗失败", game.dialogMenu.items[0]);
        assertEquals(0, GameScreen.heroHp[0]);

        // /end.s: a message on black, then "2 0" (main menu)
        waitForState(14);
        assertEquals("战斗失败，回到主菜单。", GameScreen.messageLines[0]);
        waitForState(101);
        assertEquals("revived", 1, GameScreen.heroHp[0]);
        assertTrue(game.canFlee);
    }
}
