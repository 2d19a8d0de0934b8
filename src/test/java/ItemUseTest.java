import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Status menu, tab 物品: the bag (state 23), then the hero to use the item on (state 22). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemUseTest extends GameTestBase {
    static final int HERB = 21, ELIXIR = 23, TOKEN = 30;

    static void waitForBag() {
        waitForMenu(23, () -> game.bagGrid);
    }

    static void useOn(int member) {
        press(FIRE);
        waitForMenu(22, () -> game.memberMenu);
        for (int i = 0; i < member; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(23);
    }

    @Test
    public void a_emptyBagSaysSo() {
        startNewGame();
        StatusMenuTest.openTab(1);
        waitForMessage("没有任何物品");
        waitForState(16);
        assertEquals(null, game.bagGrid);
        press(RSK);
        waitForState(11);
    }

    @Test
    public void b_herbHealsUpToTheMaximumAndIsUsedUp() {
        // the giver's script (data/l1/give.s) gives 药草 and 信物, and his two companions join
        joinTheParty();
        assertEquals(1, GameScreen.itemCounts[HERB]);
        // 伙伴甲 (kind 1) has lost 30 of his 100 HP (set here: a fight would be slow)
        GameScreen.heroHp[1] = 70;
        StatusMenuTest.openTab(1);
        waitForBag();
        assertEquals(HERB, GameScreen.itemSlots[0]);
        useOn(1);
        assertEquals(100, GameScreen.heroHp[1]);
        assertEquals(0, GameScreen.itemCounts[HERB]);
        assertEquals(-1, GameScreen.itemSlots[0]);
        // back to the tabs, then the map
        press(RSK);
        waitForState(16);
        press(RSK);
        waitForState(11);
    }

    @Test
    public void c_keyItemCannotBeUsedAndElixirRestoresHpAndMpUpToTheirMaximum() {
        // 灵药 (HP+100, MP+40) as a script would give it with O; 伙伴乙 (kind 2) down to 10 HP
        // and 50 of 80 MP
        GameScreen.itemCounts[ELIXIR] = 1;
        GameScreen.heroHp[2] = 10;
        GameScreen.heroMp[2] = 50;
        StatusMenuTest.openTab(1);
        waitForBag();
        assertEquals(ELIXIR, GameScreen.itemSlots[0]);
        assertEquals(TOKEN, GameScreen.itemSlots[1]);
        press(RIGHT, FIRE);
        assertEquals(23, GameScreen.screenState);
        assertEquals(1, GameScreen.itemCounts[TOKEN]);
        press(LEFT);
        useOn(2);
        assertEquals(90, GameScreen.heroHp[2]);
        assertEquals(80, GameScreen.heroMp[2]);
        assertEquals(0, GameScreen.itemCounts[ELIXIR]);
    }
}
