import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The inn keeper of the first map (/inn.s: dialogue, then the pay menu, state 122). */
public class InnTest extends GameTestBase {
    /** Talks to the inn keeper (the player already faces him) and opens the pay menu. */
    static void askForARoom() {
        press(MapTest.K5);
        waitForState(12);
        assertEquals("住一晚30金币，要住吗？", TalkTest.dialogue());
        press(FIRE);
        waitForMenu(122, () -> game.confirmMenu);
    }

    @Test
    public void innFillsHpForThirtyGoldOnly() {
        startNewGame();
        assertEquals("a new game starts with 30 gold", 30, game.partyGold);
        // nothing on the map costs HP, so the leader is hurt here
        GameScreen.heroHp[0] = 10;

        // 店主 (cell 6,7) has his feet in cell (6,9)
        MapTest.walkTo(6, 7);
        TalkTest.walkDown();
        waitForState(12);
        press(FIRE);
        waitForMenu(122, () -> game.confirmMenu);
        press(DOWN, FIRE);
        assertEquals("还是算了吧 closes the menu", 11, GameScreen.screenState);
        assertEquals(30, game.partyGold);
        assertEquals(10, GameScreen.heroHp[0]);
        waitIdle();

        askForARoom();
        press(FIRE);
        waitForMessage("全员生命值加满！");
        assertEquals(0, game.partyGold);
        assertEquals(GameScreen.heroMaxHp[0], GameScreen.heroHp[0]);
        waitIdle();

        GameScreen.heroHp[0] = 10;
        askForARoom();
        press(FIRE);
        waitForMessage("真遗憾，钱不够！");
        assertEquals(0, game.partyGold);
        assertEquals(10, GameScreen.heroHp[0]);
        waitIdle();
    }
}
