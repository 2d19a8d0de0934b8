import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The day clock (cell C), then # transformations, * to change back and 8 to switch the leader,
 * unlocked by cell S (/shape.s; 8 once the partners have joined). Each mode has its own form: 0 werewolf, 1 shrink, 2 shield.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransformTest extends GameTestBase {
    @BeforeClass
    public static void newGame() {
        startNewGame();
    }

    /** # (or * when back is true), then the menu's first entry. */
    static void chooseFirst(boolean back) {
        press(back ? MapTest.STAR : MapTest.POUND);
        if (back) {
            waitForMenu(121, () -> game.powerEndMenu);
        } else {
            waitForMenu(120, () -> game.powerStartMenu);
        }
        press(FIRE);
    }

    static void assertRefused(int key) {
        int mode = GameScreen.mode;
        press(key);
        assertEquals(11, GameScreen.screenState);
        assertEquals(mode, GameScreen.mode);
    }

    @Test
    public void a_keysDoNothingBeforeCellSUnlocksThem() {
        assertRefused(MapTest.POUND);
        assertRefused(MapTest.STAR);
        assertRefused(MapTest.K8);
        assertEquals("亚奇", GameScreen.player.title);
    }

    /** Walks onto cell S (/shape.s) and waits for its message. */
    static void cellS() {
        MapTest.walkTo(20, 5);
        MapTest.walkTo(20, 6);
        MapTest.step(MapTest.K3);
        waitForMessage("已解锁：#变身 *变回 8换人。");
        waitIdle();
    }

    @Test
    public void b_cellSUnlocksTheLeaderSwitchOnlyOnceThePartyHasJoined() {
        cellS();
        assertTrue("# unlocked", GameScreen.flags[0] && GameScreen.flags[1] && GameScreen.flags[2]);
        // a leader switch with nobody to switch to would swap in the 伙伴甲 standing on the map
        assertRefused(MapTest.K8);

        // 伙伴甲 (cell 6,2, /give.s) has its feet in cell (6,4); row 5 has no event cells
        MapTest.walkTo(6, 5);
        MapTest.walkUp();
        waitForState(12);
        press(FIRE);
        waitForMessage("接到新任务（见任务栏）。");
        waitIdle();
        assertEquals(3, GameScreen.heroList.count);

        cellS();
        assertTrue(GameScreen.flags[4]);
    }

    @Test
    public void c_clockCellStartsTheDayClock() {
        Image[] day = GameScreen.player.frames;
        MapTest.walkTo(18, 5);
        MapTest.walkTo(18, 6);
        MapTest.step(MapTest.K3);
        waitForMessage("日夜时钟开启（左上角）。");
        assertTrue(GameScreen.flags[3]);
        assertNotSame("evening: the leader's sprite changes", day, GameScreen.player.frames);
        waitIdle();
        final int time = GameScreen.elapsedTime;
        waitUntil("the clock to run on the map", () -> GameScreen.elapsedTime > time);
    }

    @Test
    public void d_werewolfOnlyAtNightUntilHpRunsLow() {
        assertTrue("still day", GameScreen.elapsedTime < GameScreen.nightTime);
        chooseFirst(false);
        waitForMessage("深夜才能变身！");
        assertFalse(GameScreen.werewolfActive);
        waitIdle();

        // the clock reaches midnight (900) only after half a minute: move it on
        GameScreen.elapsedTime = GameScreen.nightTime - 2;
        // past the sprite swap at 900, which drops keys while it loads
        waitUntil("midnight", () -> GameScreen.elapsedTime > GameScreen.nightTime + 2);
        chooseFirst(false);
        assertTrue("变为真人狼", GameScreen.werewolfActive);
        assertEquals(8, GameScreen.player.speed);
        assertRefused(MapTest.K8);
        assertRefused(MapTest.POUND);
        chooseFirst(true);
        assertFalse("变回半人狼", GameScreen.werewolfActive);
        assertEquals(4, GameScreen.player.speed);

        chooseFirst(false);
        assertTrue(GameScreen.werewolfActive);
        // HP drains 1 per 10 frames down to a third: start just above it
        GameScreen.heroHp[0] = GameScreen.heroMaxHp[0] / 3 + 2;
        waitForMessage("体力不够了！");
        waitIdle();
        assertFalse("back by itself", GameScreen.werewolfActive);
        assertEquals(4, GameScreen.player.speed);
    }

    @Test
    public void e_leaderSwitchThenShrink() {
        int hp1 = GameScreen.heroMaxHp[1], hp0 = GameScreen.heroMaxHp[0];
        press(MapTest.K8);
        assertEquals(1, GameScreen.mode);
        assertEquals("伙伴甲", GameScreen.player.title);
        assertEquals("the stats rotate with the members", hp1, GameScreen.heroMaxHp[0]);
        assertEquals(hp0, GameScreen.heroMaxHp[2]);

        chooseFirst(false);
        assertTrue("使用缩身术", GameScreen.shrinkActive);
        assertEquals(1, variable("small"));
        assertEquals(10, GameScreen.player.frames[0].getWidth());
        assertRefused(MapTest.K8);
        assertRefused(MapTest.POUND);
        chooseFirst(true);
        assertFalse("变回正常人", GameScreen.shrinkActive);
        assertEquals(0, variable("small"));
        assertEquals(23, GameScreen.player.frames[0].getWidth());
    }

    @Test
    public void f_shieldUntilMpRunsLow() {
        press(MapTest.K8);
        assertEquals(2, GameScreen.mode);
        assertEquals("伙伴乙", GameScreen.player.title);
        chooseFirst(false);
        assertTrue("开启防护罩", GameScreen.shieldActive);
        final int mp = GameScreen.heroMp[0];
        waitUntil("the shield to drain MP", () -> GameScreen.heroMp[0] < mp);
        chooseFirst(true);
        assertFalse("取消防护罩", GameScreen.shieldActive);

        chooseFirst(false);
        assertTrue(GameScreen.shieldActive);
        // MP drains 1 per 10 frames down to a third: start just above it
        GameScreen.heroMp[0] = GameScreen.heroMaxMp[0] / 3 + 2;
        waitForMessage("法力不够了！");
        waitIdle();
        assertFalse("off by itself", GameScreen.shieldActive);

        press(MapTest.K8);
        assertEquals(0, GameScreen.mode);
        assertEquals("亚奇", GameScreen.player.title);
    }
}
