import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A random battle from a new game, played through in order: the encounter (cell E), the command
 * bar, Defend, Item, a healing Skill, an attacking Skill, too little MP, Attack, winning, and then
 * a second encounter: an enemy's spell, and fleeing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {
    static Condition posX(final int atLeast) {
        return () -> GameScreen.player.posX >= atLeast;
    }

    static Condition posYAtLeast(final int y) {
        return () -> GameScreen.player.posY >= y;
    }

    static Condition posYAtMost(final int y) {
        return () -> GameScreen.player.posY <= y;
    }

    /** From where /give.s leaves the player: cell E (14,3) of /enc.s, passing below the villagers. */
    static void walkToEncounterCell() {
        hold(RIGHT, posYAtLeast(48));
        while (GameScreen.player.posX < 168) {
            hold(UP, posYAtMost(44));
            hold(RIGHT, posYAtLeast(48));
        }
        hold(UP, posYAtMost(24));
    }

    /** Walks to and fro below cell E until a random encounter opens the battle (1 in 70 a step). */
    static void walkUntilFight() {
        Condition fight = () -> GameScreen.screenState == 19;
        hold(DOWN, or(posYAtLeast(40), fight));
        // 3000 frames are some 2000 steps
        repeatUntil("encounter", fight, 3000, () -> {
            hold(RIGHT, or(posYAtLeast(56), fight));
            hold(LEFT, or(posYAtMost(40), fight));
        });
        waitForFight();
    }

    /** startFight sets state 19 first and the enemy list last. */
    static void waitForFight() {
        waitUntil("the fight to be set up", () -> GameScreen.screenState == 19 && game.aliveEnemies != null);
    }

    static Condition or(final Condition a, final Condition b) {
        return () -> a.holds() || b.holds();
    }

    /** Waits for the command bar and returns the index (in heroes) of the hero whose turn it is. */
    static int waitForTurn() {
        waitUntil("a hero's command bar", () -> barOpen());
        return game.heroQueue[0];
    }

    /**
     * Waits for the turn of the hero of this kind; the others defend. Meanwhile the heroes are
     * kept at full HP (set directly), as in h_, so that random hits and spells cannot end the
     * battle before that turn.
     */
    static int waitForTurnOf(int kind) {
        for (int i = 0; i < 20; i++) {
            System.arraycopy(GameScreen.heroMaxHp, 0, GameScreen.heroHp, 0, 3);
            int hero = waitForTurn();
            if (GameScreen.heroes[hero].kind == kind) {
                return hero;
            }
            choose(DEFEND);
        }
        throw new AssertionError("hero kind " + kind + " never got a turn");
    }

    static boolean barOpen() {
        ItemGrid bar = game.battleMenu;
        return GameScreen.screenState == 19 && bar != null && bar.active && bar.animFrame > 3;
    }

    static final int ATTACK = 0, SKILL = 1, DEFEND = 2, ITEM = 3, FLEE = 4;

    /** Moves the command bar's cursor (it wraps) to the action, then presses fire. */
    static void choose(int action) {
        for (int i = 0; i < 5 && game.battleMenu.selected != action; i++) {
            press(RIGHT);
        }
        assertEquals(action, game.battleMenu.selected);
        press(FIRE);
    }

    /** Until the condition holds, every hero whose bar opens takes the same action. */
    static void fightUntil(String what, Condition until, int action) {
        // an enemy acts every 60 to 75 frames: 3000 frames are 40 actions for each
        repeatUntil(what, until, 3000, () -> {
            if (barOpen()) {
                choose(action);
                if (action == ATTACK) {
                    press(FIRE);
                }
            }
            sleep(20);
        });
    }

    static void waitForLevelIndex(final int index) {
        waitUntil("battle step " + index, () -> GameScreen.battleStep == index);
    }

    /** Waits until the damage step (53 or 55) that is on or about to come has been applied. */
    static void waitForDamageDone(final int index) {
        waitForLevelIndex(index);
        waitUntil("battle step " + index + " to end", () -> GameScreen.battleStep != index);
    }

    static int hp(int kind) {
        return GameScreen.heroHp[kind];
    }

    static int mp(int kind) {
        return GameScreen.heroMp[kind];
    }

    @Test
    public void a_walkingWithEncountersOnStartsABattle() {
        startNewGame();
        joinTheParty();
        walkToEncounterCell();
        waitForState(14);
        assertEquals("随机遇敌：开", GameScreen.messageLines[0]);
        waitIdle();
        walkUntilFight();

        // /enc.s: "e 2,6,7" (two kinds), so 2 or 3 enemies of kinds 6 and 7
        Character[] enemies = GameScreen.enemies;
        assertTrue(enemies.length == 2 || enemies.length == 3);
        for (int i = 0; i < enemies.length; i++) {
            assertTrue(enemies[i].kind == 6 || enemies[i].kind == 7);
            assertFalse(enemies[i].inParty);
        }
        assertEquals(3, GameScreen.heroes.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(i, GameScreen.heroes[i].kind);
        }
        assertNotNull("the gauges' image", GameScreen.hpImage);

        // the bar opens for a hero whose gauge is full, and the enemies' gauges are filling
        int hero = waitForTurn();
        int kind = GameScreen.heroes[hero].kind;
        assertEquals(GameScreen.gaugeMax[kind], GameScreen.heroGauge[kind]);
        assertTrue(GameScreen.heroes[hero].targeted);
        int filled = 0;
        for (int i = 0; i < enemies.length; i++) {
            filled += game.enemyGauge[i];
        }
        assertTrue(filled > 0);
    }

    @Test
    public void b_defendEndsTheTurnAndHardensTheNextHit() {
        int hero = waitForTurn();
        int kind = GameScreen.heroes[hero].kind;
        choose(DEFEND);
        assertEquals(hero, game.defendingHero);
        assertTrue("the gauge starts again", GameScreen.heroGauge[kind] < GameScreen.gaugeMax[kind]);

        // Other heroes' turns that come before the enemy's also defend. The hit rolls the
        // defence at 95..100 %, plus a quarter for the hero who defended last, unless a roll
        // since (an enemy spell rolls too) has cleared defendingHero. A bar that opens in the hit's
        // own frame comes after its roll and is left open.
        final int[] defender = {hero};
        repeatUntil("an enemy's hit", () -> GameScreen.battleStep == 54, 3000, () -> {
            // defendingHero is read first: when the hit's own roll has cleared it, step 54 shows
            if (game.defendingHero == -1 && GameScreen.battleStep != 54) {
                defender[0] = -1;
            }
            if (GameScreen.battleStep != 54 && barOpen()) {
                defender[0] = game.heroQueue[0];
                choose(DEFEND);
            }
            sleep(20);
        });
        // the frame that entered step 54 picks the hero and rolls the hit
        waitFrames(1);
        int hit = game.targetHero;
        int def = game.defenseBase[GameScreen.heroes[hit].kind];
        int low = def * 95 / 100;
        if (hit == defender[0]) {
            assertTrue("defence " + game.heroDefenseRoll, game.heroDefenseRoll >= low + low / 4 && game.heroDefenseRoll <= def + def / 4);
        } else {
            assertTrue("defence " + game.heroDefenseRoll, game.heroDefenseRoll >= low && game.heroDefenseRoll <= def);
        }
        assertEquals("the bonus is for one hit", -1, game.defendingHero);

        // the enemy's hit is taken
        int before = hp(GameScreen.heroes[hit].kind);
        int damage = game.damage;
        waitForDamageDone(55);
        assertEquals(Math.max(0, before - damage), hp(GameScreen.heroes[hit].kind));
    }

    @Test
    public void c_itemHealsAHeroAndTheTurnGoesOn() {
        int hero = waitForTurn();
        // As if the leader (first in the member list) had been worn down.
        int kind = ((Character) GameScreen.heroList.getAt(0)).kind;
        GameScreen.heroHp[kind] = 20;
        assertEquals(1, GameScreen.itemCounts[ItemUseTest.HERB]);

        choose(ITEM);
        assertEquals(23, GameScreen.screenState);
        waitUntil("the bag to open", () -> game.bagGrid.animFrame > 3);
        assertEquals("the first bag item is the healing herb (/give.s)", ItemUseTest.HERB, GameScreen.itemSlots[game.bagGrid.getSelectedIndex()]);
        press(FIRE);
        assertEquals(22, GameScreen.screenState);
        waitUntil("the member list to open", () -> game.memberMenu.animFrame > 3);
        press(FIRE);
        assertEquals(23, GameScreen.screenState);
        assertEquals(70, hp(kind));
        assertEquals(0, GameScreen.itemCounts[ItemUseTest.HERB]);

        press(RSK);
        assertEquals(19, GameScreen.screenState);
        assertNull(game.bagGrid);
        assertEquals("the same hero still has the turn", hero, game.heroQueue[0]);
        assertTrue(game.battleMenu.active);
    }

    @Test
    public void d_healingSkillCostsMpAndHealsTheHeroes() {
        // kind 2 learnt 催眠疗伤 (spell 1: 12 MP, heals every hero by 40) in /give.s
        int hero = waitForTurnOf(2);
        // as if heroes 0 and 1 had been hurt
        GameScreen.heroHp[0] = 30;
        GameScreen.heroHp[1] = 30;
        int[] before = GameScreen.heroHp.clone();
        int mpBefore = mp(2);

        choose(SKILL);
        assertEquals(32, GameScreen.screenState);
        waitUntil("the spell list", () -> game.spellMenu.animFrame > 3);
        press(FIRE);
        for (int i = 0; i < 3; i++) {
            assertTrue("a heal for all marks every hero", GameScreen.heroes[i].targeted);
        }
        press(FIRE);
        assertEquals(19, GameScreen.screenState);
        assertEquals(58, GameScreen.battleStep);
        assertEquals(mpBefore - 12, mp(2));
        waitForDamageDone(53);
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(Math.min(GameScreen.heroMaxHp[kind], before[kind] + 40), hp(kind));
        }
        assertFalse(hero == game.heroQueue[0]);
    }

    @Test
    public void e_attackSkillIsDrawnAndHits() {
        // kind 0 learnt 纸团风暴 (spell 2: 6 MP, 60 damage to one enemy)
        waitForTurnOf(0);
        int mpBefore = mp(0);
        choose(SKILL);
        waitUntil("the spell list", () -> game.spellMenu.animFrame > 3);
        press(FIRE);
        int target = game.selectedEnemy;
        assertTrue(GameScreen.enemies[target].targeted);
        int hpBefore = GameScreen.enemies[target].hitPoints;
        press(FIRE);
        assertEquals(58, GameScreen.battleStep);
        assertEquals(mpBefore - 6, mp(0));
        waitUntil("the effect's particles", () -> game.effectList.count > 0);
        assertEquals(0x88FFFF00, game.overlayColor);
        waitForDamageDone(53);
        assertEquals(60, game.heroActionAmount);
        Character enemy = GameScreen.enemies[target];
        assertTrue(enemy.hitPoints == hpBefore - 60 && (enemy.hitPoints > 0 || enemy.dying));
    }

    @Test
    public void f_tooLittleMpIsRefusedThenAttackHitsThePickedEnemy() {
        int hero = waitForTurnOf(0);
        GameScreen.heroMp[0] = 5; // MP below the 6 that 纸团风暴 costs
        choose(SKILL);
        waitUntil("the spell list", () -> game.spellMenu.animFrame > 3);
        press(FIRE);
        assertEquals("法力不足，无法使用此武术！", GameScreen.messageLines[0]);
        assertEquals(32, GameScreen.screenState);
        assertEquals(-1, game.selectedEnemy);
        assertEquals(5, mp(0));
        press(RSK);
        assertEquals(19, GameScreen.screenState);
        assertNull(game.spellMenu);

        // Attack: up/down move the mark over the living enemies, fire confirms
        waitForTurn();
        choose(ATTACK);
        int first = game.selectedEnemy;
        assertTrue(GameScreen.enemies[first].targeted);
        press(DOWN);
        int target = game.selectedEnemy;
        assertTrue(GameScreen.enemies[target].targeted);
        int living = 0;
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            living += GameScreen.enemies[i].dying ? 0 : 1;
        }
        if (living > 1) {
            assertFalse(target == first);
            assertFalse(GameScreen.enemies[first].targeted);
        }
        Character enemy = GameScreen.enemies[target];
        int hpBefore = enemy.hitPoints;
        press(FIRE);
        assertEquals(52, GameScreen.battleStep);
        // 100..105 % of the attack less 95..100 % of the enemy's defence
        int atk = game.attackBase[0];
        int damage = game.heroActionAmount;
        assertTrue("damage " + damage, damage >= atk - enemy.defenseStat && damage <= atk * 105 / 100 - enemy.defenseStat * 95 / 100);
        waitForDamageDone(53);
        assertTrue(enemy.hitPoints == hpBefore - damage && (enemy.hitPoints > 0 || enemy.dying));
        assertFalse(hero == game.heroQueue[0]);
    }

    @Test
    public void g_winningGivesExperienceAndARewardThenTheMap() {
        int gold = game.partyGold;
        int[] items = GameScreen.itemCounts.clone();
        int[] exp = game.heroExp.clone();
        Character[] enemies = GameScreen.enemies;
        int actors = GameScreen.actorPool.count;
        fightUntil("the result page", () -> game.resultsShown && game.dialogMenu != null, ATTACK);
        // experience: the enemies' attack values summed, 100..105 %, shared by n - 1
        int total = 0;
        for (int i = 0; i < enemies.length; i++) {
            total += enemies[i].attackStat;
        }
        int gained = game.heroExp[1] - exp[1];
        assertTrue("exp " + gained, gained >= total / (enemies.length - 1) && gained <= total * 105 / 100 / (enemies.length - 1));
        assertEquals(gained, game.heroExp[2] - exp[2]);
        assertEquals(gained, game.heroExp[0] - exp[0]);
        assertEquals("亚奇 经验：+" + gained, game.rewardLines[1]);
        // 亚奇 starts at level 2 with 700 of the 700 needed for level 3
        assertEquals(3, game.heroLevel[0]);
        assertEquals("亚奇 升级至：3", game.levelUpLines[0]);
        assertEquals("the win streak", 1, GameScreen.winStreak);
        if (game.partyGold != gold) {
            assertEquals(gold + 10, game.partyGold);
            assertEquals("得到金币：10", game.rewardLines[0]);
        } else {
            int got = -1;
            for (int i = 0; i < items.length; i++) {
                if (GameScreen.itemCounts[i] != items[i]) {
                    assertEquals(-1, got);
                    assertEquals(items[i] + 1, GameScreen.itemCounts[i]);
                    got = i;
                }
            }
            assertEquals("得到：" + GameScreen.armNames[got], game.rewardLines[0]);
        }

        waitForState(11);
        waitIdle();
        assertNull(GameScreen.enemies);
        assertNull(game.battleMenu);
        assertFalse(game.resultsShown);
        assertEquals("a random fight removes no role", actors, GameScreen.actorPool.count);
        assertEquals(-1, game.bumpedRoleId);
        for (int i = 0; i < GameScreen.heroList.count; i++) {
            assertFalse(((Character) GameScreen.heroList.getAt(i)).dying);
        }
    }

    @Test
    public void h_enemyCastsItsSpellWithItsEffectMirrored() {
        walkUntilFight();
        // the heroes defend, kept at full HP (set directly), until an enemy casts instead of
        // attacking
        fightUntil("an enemy's spell", () -> {
            System.arraycopy(GameScreen.heroMaxHp, 0, GameScreen.heroHp, 0, 3);
            return GameScreen.battleStep == 59;
        }, DEFEND);
        // the frame that entered step 59 picks the hero, the spell and its damage
        waitFrames(1);
        assertEquals(GameScreen.enemies[game.enemyQueue[0]].spellId, game.skillId);
        int kind = GameScreen.heroes[game.targetHero].kind;
        int before = hp(kind);
        int damage = game.damage;
        waitForDamageDone(55);
        assertEquals(before - damage, hp(kind));
    }

    @Test
    public void i_fleeingHalfTheTimeEndsTheStreak() {
        repeatUntil("successful flight", () -> GameScreen.screenState != 19, 3000, () -> {
            int hero = waitForTurn();
            int kind = GameScreen.heroes[hero].kind;
            choose(FLEE);
            if (GameScreen.screenState == 19) {
                assertEquals("撤退失败！", GameScreen.messageLines[0]);
                assertTrue("the turn is lost", GameScreen.heroGauge[kind] < GameScreen.gaugeMax[kind]);
            }
        });
        assertEquals(11, GameScreen.screenState);
        assertEquals(0, GameScreen.winStreak);
        assertNull(GameScreen.enemies);
        waitIdle();
    }
}
