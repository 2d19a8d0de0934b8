import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Status menu, tab 属性 (state 20): the heroes' attributes and their five equipment slots. */
public class EquipTest extends GameTestBase {
    static final int WOODEN_SWORD = 2, PARTNER_STAFF = 12, GREAT_SWORD = 20;
    static boolean given;

    /** A new game where the giver (data/l1/give.s) has given 木剑 and his two companions. */
    @Before
    public void mapWithTheGiversPresents() {
        if (!given) {
            startNewGame();
            joinTheParty();
            given = true;
        }
        assertEquals(3, GameScreen.heroList.count);
        assertEquals(1, GameScreen.itemCounts[WOODEN_SWORD]);
    }

    static void openAttributes() {
        press(RSK);
        waitForMenu(16, () -> game.tabMenu);
        press(FIRE);
        waitForMenu(20, () -> game.equipSlotGrid);
    }

    static void closeAttributes() {
        press(RSK);
        waitForState(16);
        press(RSK);
        waitForState(11);
    }

    /** Left or right on the selected slot, then the popup it opens. */
    static String cycle(int key) {
        press(key);
        waitUntil("the slot popup", () -> game.itemInfoBox == null || game.itemInfoBox.animFrame > 3);
        return game.itemInfoBox == null ? "" : String.join("", game.itemInfoBox.items);
    }

    @Test
    public void weaponBonusAppliedAndTakenOffAndLeftSoftKeyGoesToTheNextHero() {
        openAttributes();
        assertEquals(0, game.currentMember);
        press(DOWN, DOWN);
        String popup = cycle(RIGHT);
        assertEquals(WOODEN_SWORD, GameScreen.equippedItems[0][2]);
        assertTrue(popup, popup.startsWith("木剑：") && popup.endsWith("装备使用成功"));
        assertEquals(30 + 8, game.attackBase[0]);
        assertEquals(40 + 5, GameScreen.heroMaxMp[0]);
        assertNotNull(game.equipSlotGrid.icons[2]);

        press(LSK);
        assertEquals(1, game.currentMember);
        assertEquals(null, game.equipSlotGrid.icons[2]);
        press(LSK, LSK);
        assertEquals(0, game.currentMember);

        // past the last item the slot empties and the bonus comes off again
        cycle(RIGHT);
        assertEquals(-1, GameScreen.equippedItems[0][2]);
        assertEquals(30, game.attackBase[0]);
        assertEquals(40, GameScreen.heroMaxMp[0]);
        closeAttributes();
    }

    @Test
    public void levelOwnerAndStockRules() {
        // two more weapons in the bag (a script would give them with O): 甲之杖 is 伙伴甲's
        // (level 3), 宝剑 anyone's from level 5
        GameScreen.itemCounts[PARTNER_STAFF] = 1;
        GameScreen.itemCounts[GREAT_SWORD] = 1;
        openAttributes();
        press(DOWN, DOWN);
        cycle(RIGHT);
        assertEquals(WOODEN_SWORD, GameScreen.equippedItems[0][2]);
        // 亚奇 (level 2) skips 伙伴甲's staff and takes the sword he is too low for: no bonus
        String popup = cycle(RIGHT);
        assertEquals(GREAT_SWORD, GameScreen.equippedItems[0][2]);
        assertTrue(popup, popup.startsWith("宝剑：") && popup.contains("等级要求：5") && popup.endsWith("装备使用失败"));
        assertEquals(30, game.attackBase[0]);
        assertEquals(40, GameScreen.heroMaxMp[0]);

        press(LSK);
        cycle(RIGHT);
        assertEquals(WOODEN_SWORD, GameScreen.equippedItems[1][2]);
        assertEquals(25 + 8, game.attackBase[1]);
        popup = cycle(RIGHT);
        assertEquals(PARTNER_STAFF, GameScreen.equippedItems[1][2]);
        assertTrue(popup, popup.endsWith("装备使用失败"));
        assertEquals(25, game.attackBase[1]);
        // the one 宝剑 is 亚奇's, so the slot empties
        cycle(RIGHT);
        assertEquals(-1, GameScreen.equippedItems[1][2]);
        // left wraps round from the empty end: the staff again
        cycle(LEFT);
        assertEquals(PARTNER_STAFF, GameScreen.equippedItems[1][2]);

        // and left past the first item empties it at the other end
        cycle(LEFT);
        cycle(LEFT);
        assertEquals(GameScreen.itemCounts.length, GameScreen.equippedItems[1][2]);
        press(LSK, LSK);
        cycle(RIGHT);
        assertEquals(-1, GameScreen.equippedItems[0][2]);
        closeAttributes();
        GameScreen.itemCounts[PARTNER_STAFF] = 0;
        GameScreen.itemCounts[GREAT_SWORD] = 0;
    }
}
