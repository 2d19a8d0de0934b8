import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status menu (right soft key on the map, state 16): tabs 技能, 任务 and 系统. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusMenuTest extends GameTestBase {

    /** Right soft key, then the tab that many steps right of 属性, then fire. */
    static void openTab(int tab) {
        press(RSK);
        waitForMenu(16, () -> game.tabMenu);
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    static void nextHero() {
        press(LSK);
        waitUntil("the next hero's spells", () -> game.spellMenu.animFrame > 3);
    }

    static void backToTheMap() {
        press(RSK);
        waitForState(16);
        press(RSK);
        waitForState(11);
    }

    @Test
    public void a_questTabShowsTheQuestTheStartScriptSet() {
        startNewGame();
        openTab(3);
        waitForMessage("去海拉尔平原消灭魔物");
        waitForState(16);
        press(RSK);
        waitForState(11);
    }

    @Test
    public void b_skillsTabListsEachHerosSpellsAndDescribesThem() {
        // the giver's script (data/l1/give.s) teaches 亚奇 凝神聚气 after the 纸团风暴 of
        // /start.s, and his two companions join with a spell each
        joinTheParty();
        openTab(2);
        waitForMenu(37, () -> game.spellMenu);
        assertArrayEquals(new String[] {"纸团风暴", "凝神聚气"}, game.spellMenu.items);
        press(FIRE);
        waitForMessage("攻击一个敌人。");
        waitForState(37);

        nextHero();
        assertEquals(1, game.currentMember);
        assertArrayEquals(new String[] {"爆裂星空"}, game.spellMenu.items);
        nextHero();
        assertArrayEquals(new String[] {"催眠疗伤"}, game.spellMenu.items);
        press(FIRE);
        waitForMessage("恢复全体生命。");
        waitForState(37);
        nextHero();
        assertEquals(0, game.currentMember);
        backToTheMap();
    }

    @Test
    public void c_systemTabOpensTheSystemMenu() {
        openTab(4);
        waitForState(18);
        assertNotNull(game.pauseMenu);
        backToTheMap();
    }
}
