import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save from the system menu, spend the gold, go back to the main menu and load; then, with that save
 * in RMS "S1", a countdown makes the system menu refuse to save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameTestBase {
    @Test
    public void a_loadBringsBackWhatWasSaved() {
        startNewGame();
        // Bump into the first villager (/give.s): two party members and three items.
        hold(RIGHT, () -> GameScreen.player.posX >= 64);
        hold(UP, () -> GameScreen.screenState == 12);
        press(FIRE);
        waitIdle();
        assertEquals(3, GameScreen.heroList.count);

        openSystemMenu();
        press(DOWN, FIRE);
        waitForState(11);
        int x = GameScreen.player.posX, y = GameScreen.player.posY;
        int[] items = GameScreen.itemCounts.clone();

        // A night at the inn (/inn.s) costs the 30 gold.
        hold(RIGHT, () -> GameScreen.player.posX >= 168);
        hold(DOWN, () -> GameScreen.screenState == 12);
        press(FIRE);
        waitForMenu(122, () -> game.confirmMenu);
        press(FIRE);
        waitIdle();
        assertEquals(0, game.partyGold);

        backToTheMainMenu();
        press(DOWN, FIRE);
        waitForState(11);
        waitIdle();
        assertEquals("测试村", game.levelName);
        assertEquals(x, GameScreen.player.posX);
        assertEquals(y, GameScreen.player.posY);
        assertEquals(3, GameScreen.heroList.count);
        assertArrayEquals(items, GameScreen.itemCounts);
        assertEquals(30, game.partyGold);
    }

    @Test
    public void b_noSaveDuringACountdown() throws Exception {
        byte[] saved = savedGame();
        // Put the player on the countdown cell T (18,3) of /m1.m, a long walk from the villagers.
        Character p = GameScreen.player;
        p.posX = 18 * 16 + 8 - p.hitX - p.hitWidth / 2;
        p.posY = 3 * 16 + 8 - p.hitY - p.hitHeight / 2;
        MapTest.step(UP);
        waitIdle();
        assertTrue(game.countdownOn);

        openSystemMenu();
        press(DOWN, FIRE);
        assertEquals("特殊状态不能保存", GameScreen.messageLines[0]);
        assertArrayEquals(saved, savedGame());
    }

    /** The system menu's last entry, 返回主菜单. */
    static void backToTheMainMenu() {
        openSystemMenu();
        press(DOWN, DOWN, DOWN, FIRE);
        waitForState(101);
    }

    /** Left soft key on the map; the menu takes keys once it has opened. */
    static void openSystemMenu() {
        press(LSK);
        waitForMenu(18, () -> game.pauseMenu);
    }

    private static byte[] savedGame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("S1", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
