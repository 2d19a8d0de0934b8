/*
 * Walks the player to the first map's villagers with the MapTest helpers, checks the dialogue,
 * messages and party changes their scripts cause, then runs script lines directly. One game is
 * started in newGame and shared, so the tests run in name order and each starts where the last one
 * left the player and party: c shrinks the three-member party that b builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking to the people of the first map (data/l1/m1.s): dialogue, messages, story commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest extends GameTestBase {
    @BeforeClass
    public static void newGame() {
        startNewGame();
    }

    /**
     * Each line is trimmed and the lines are joined with no separator, so the expected text is one
     * unbroken string.
     */
    static String dialogue() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.speechLines.length; i++) {
            text.append(GameScreen.speechLines[i].trim());
        }
        return text.toString();
    }

    /** Walks straight down (7 and 9 in turn) until something stops the player or a script runs. */
    static void walkDown() {
        // Stops after 40 steps, when a step leaves posY unchanged because something blocks the
        // way, or when a script takes the screen off map state 11; y starts at -1 so the first
        // pass never stops on an unchanged position.
        for (int i = 0, y = -1; i < 40 && GameScreen.player.posY != y && GameScreen.screenState == 11; i++) {
            y = GameScreen.player.posY;
            MapTest.step(i % 2 == 0 ? MapTest.K7 : MapTest.K9);
        }
    }

    @Test
    public void a_bumpingTheVillagerShowsDialogueThenATimedMessage() {
        // 村民 (cell 2,7, /talk.s) has its feet in cell (2,9)
        MapTest.walkTo(2, 7);
        walkDown();
        // bumping a person runs its script: dialogue
        waitForState(12);
        assertEquals("村民", game.speakerName);
        assertEquals("你好！我是会说话的村民。", dialogue());

        press(FIRE);
        waitForMessage("这是一条消息。");
        // Timed from when the message is seen, not from when it appeared.
        long shown = System.currentTimeMillis();
        press(FIRE);
        // FIRE during the message leaves it on state 14.
        assertEquals("keys do not close a message", 14, GameScreen.screenState);
        waitForState(11);
        long open = System.currentTimeMillis() - shown;
        // 1200 rather than 1500 allows for the message having appeared before waitForMessage
        // returned.
        assertTrue("the message stays its 1500 ms (" + open + ")", open >= 1200);
        waitIdle();

        // still facing the villager: 5 talks again
        press(MapTest.K5);
        waitForState(12);
        assertEquals("你好！我是会说话的村民。", dialogue());
        press(FIRE);
        waitIdle();
    }

    @Test
    public void b_partnerGivesItemsASpellAndJoinsWithAQuest() {
        // Counts taken first, so the checks below test for one more of each rather than absolute
        // numbers.
        int sword = GameScreen.itemCounts[EquipTest.WOODEN_SWORD], herb = GameScreen.itemCounts[ItemUseTest.HERB], token = GameScreen.itemCounts[ItemUseTest.TOKEN];
        // 伙伴甲 (cell 6,2, /give.s) has its feet in cell (6,4)
        MapTest.walkTo(6, 6);
        MapTest.walkUp();
        waitForState(12);
        assertEquals("伙伴甲", game.speakerName);
        press(FIRE);
        // The messages are awaited in the order the script shows them.
        waitForMessage("得到：木剑");
        waitForMessage("得到：药草");
        waitForMessage("得到：信物");
        waitForMessage("掌握：凝神聚气");
        waitForMessage("接到新任务（见任务栏）。");
        waitIdle();

        assertEquals(sword + 1, GameScreen.itemCounts[EquipTest.WOODEN_SWORD]);
        assertEquals(herb + 1, GameScreen.itemCounts[ItemUseTest.HERB]);
        assertEquals(token + 1, GameScreen.itemCounts[ItemUseTest.TOKEN]);
        // The leader's most recently filled skill slot holds spell 0.
        assertEquals("the leader learned spell 0", 0, game.learnedSkills[0][game.lastSkillSlot[0]]);
        assertEquals("both partners joined", 3, GameScreen.heroList.count);
        assertEquals(1, ((Character) GameScreen.heroList.getAt(1)).kind);
        assertEquals(2, ((Character) GameScreen.heroList.getAt(2)).kind);

        // the quest tab of the status menu shows the quest the script set
        StatusMenuTest.openTab(3);
        waitForMessage(GameScreen.questTexts[1]);
        waitForState(16);
        press(RSK);
        waitForState(11);

        // walking straight, each partner walks 4 steps behind the one before
        final Character leader = GameScreen.player;
        final int x = leader.posX;
        // Waits for 15 steps of 4 px, more than the 8 steps the second partner trails, so both
        // followers walk the straight line; each step moves 4 px across and 2 px down, so 4 steps
        // behind is 16 and 8 px back, and 8 steps is 32 and 16.
        hold(MapTest.K9, () -> leader.posX >= x + 15 * 4);
        Character first = (Character) GameScreen.heroList.getAt(1);
        Character second = (Character) GameScreen.heroList.getAt(2);
        assertEquals(leader.posX - 16, first.posX);
        assertEquals(leader.posY - 8, first.posY);
        assertEquals(leader.posX - 32, second.posX);
        assertEquals(leader.posY - 16, second.posY);
    }

    @Test
    public void c_aPartnerWhoLeavesNoLongerTurnsWithTheParty() throws Exception {
        // The script line takes the party from three members to two.
        script("d 1,false");
        assertEquals(2, GameScreen.heroList.count);
        Character left = role(1);
        int action = left.action;
        // Sixteen alternating LEFT and RIGHT steps turn the party; the member who left must keep
        // the action it had.
        for (int i = 0; i < 16; i++) {
            MapTest.step(i % 2 == 0 ? LEFT : RIGHT);
        }
        assertEquals(action, left.action);
    }

    @Test
    public void d_aRemainderByZeroStoresZeroAndTheScriptGoesOn() throws Exception {
        // ctr is first set to 5, so reading 0 shows the remainder by zero stored 0 and the script
        // did not stop.
        script("8 ctr=5", "8 ctr=7%0");
        assertEquals(0, variable("ctr"));
    }
}
