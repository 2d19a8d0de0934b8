import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The boss of the first map (kind 17 at cell 23,10, /boss.s; after the fight /bossok.s): fire or 5
 * opens it, and not in a special form; it fights first in its line, losing to it ends the game and
 * beating it runs its script.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameTestBase {
    static final int OLD_KEY = 29;

    /** From a new game along row 5, then down column 21, into the boss (its feet fill cells 23..24, 11..12). */
    static void walkToTheBoss() {
        startNewGame();
        MapTest.walkTo(21, 5);
        MapTest.walkTo(21, 11);
        final Character boss = role(17);
        for (int i = 0; i < 20 && game.bumpedRoleId != boss.roleNumber; i++) {
            MapTest.step(i % 2 == 0 ? MapTest.K3 : MapTest.K9);
        }
        assertEquals("the player stands at the boss", boss.roleNumber, game.bumpedRoleId);
    }

    /** 5 on the boss, then fire through its line: its fight. */
    static void talkToTheBoss() {
        press(MapTest.K5);
        waitForState(12);
        assertEquals("魔王", game.speakerName);
        press(FIRE);
        BattleTest.waitForFight();
    }

    @Test
    public void a_losingToTheBossRunsEndAndForgetsTheBoss() {
        walkToTheBoss();
        talkToTheBoss();
        GameScreen.heroHp[0] = 1;
        BattleTest.fightUntil("the defeat page", () -> game.resultsShown, BattleTest.DEFEND);
        waitForMessage("战斗失败，回到主菜单。");
        waitForState(101);
        assertFalse("the next game's scripted fights are not the boss's", game.bossFight);
    }

    @Test
    public void b_theBossFightsFirstAndBeatingItRunsItsScript() {
        walkToTheBoss();
        GameScreen.shrinkActive = true; // as if shrunk
        press(MapTest.K5);
        assertEquals(11, GameScreen.screenState);
        assertFalse("a special form can't open a boss", game.bossFight);
        GameScreen.shrinkActive = false;

        talkToTheBoss();
        // /boss.s: "e 1,6", then D: the boss, then extraEnemies + 2 of kind 6
        Character[] enemies = GameScreen.enemies;
        assertEquals(3, enemies.length);
        assertEquals(17, enemies[0].kind);
        assertEquals(6, enemies[1].kind);
        assertEquals(6, enemies[2].kind);

        // as if worn down: a hit ends each, while the leader is kept at full HP (set directly)
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hitPoints = 1;
        }
        BattleTest.fightUntil("the result page", () -> {
            GameScreen.heroHp[0] = GameScreen.heroMaxHp[0];
            return game.resultsShown;
        }, BattleTest.ATTACK);
        // /bossok.s: the boss is removed and 旧钥匙 given (a fight's reward is never a key item)
        waitForMessage("得到：旧钥匙");
        assertNull(role(17));
        assertEquals(1, GameScreen.itemCounts[OLD_KEY]);
    }

    @Test
    public void c_theBossAloneIsBeatenToo() throws Exception {
        // back to the main menu for a new game: the boss is gone from this one
        waitIdle();
        waitForState(11);
        SaveLoadTest.backToTheMainMenu();
        walkToTheBoss();
        // "z -2": extraEnemies + 2 = 0 of kind 6 come with the boss
        script("z -2");
        talkToTheBoss();
        assertEquals(1, GameScreen.enemies.length);
        GameScreen.enemies[0].hitPoints = 1;
        BattleTest.fightUntil("the result page", () -> {
            GameScreen.heroHp[0] = GameScreen.heroMaxHp[0];
            return game.resultsShown;
        }, BattleTest.ATTACK);
        waitForMessage("得到：旧钥匙");
    }
}
