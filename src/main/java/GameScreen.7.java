import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {
    public static boolean[] flags = new boolean[5];

    public boolean dirty;

    public static byte phase = 0;

    /**
     * Phase thresholds for the reward multiplier in state 60: below 10 is ×1, 10..19 is ×1.5, 20
     * and above is ×2.
     */
    public static byte STATE_SELECT = 10;

    public static byte STATE_DETAIL = 20;

    public static int designWidth = 600;

    public static int designHeight = 900;

    public static int stage = 0;

    public static boolean exitRequested = false;

    public static boolean paused = false;

    public static boolean paused2 = false;

    public static boolean flagG = false;

    public static boolean gameOver = false;

    public static Image[] hudImages;

    public static Image logoImage;

    public static Image bgImage;

    public static Image backgroundImage;

    public static Image cursorImage;

    public static Image backgroundImage2;

    public static Image backgroundImage3;

    public static Image titleImage;

    public static Image fontImage;

    public static Image shadowImage;

    public Image backBuffer2;

    public boolean dirty2 = false;

    public static int[] spriteX = new int[maxSprites];

    public static int[] spriteY = new int[maxSprites];

    public static byte screenState;

    public static MidiPlayer soundPlayer;

    public static MidiPlayer activeDialog;

    public Image lastFrame;

    public Image bgImage2;

    public Image barImage;

    public Image arrowImage3;

    public static ResourceLoader resourceLoader;

    public static ResourceLoader imageLoader;

    public static byte cacheSize;

    public static String[] cacheKeys = new String[maxNames];

    public static Image[][] cacheImages = new Image[maxNames][1];

    public static int backgroundColor = 0;

    public static int highlightColor = 0xff00;

    public byte animState2;

    public static int levelIndex;

    public boolean attackPhase;

    public boolean inShop;

    public static boolean defendPhase;

    public boolean enemySide;

    public static boolean finished;

    public boolean effectActive;

    public boolean inQuest;

    public int attackPower;

    public int damage;

    public int attackPower2;

    public int autoMode;

    public Image[] iconImages;

    public static BoundedSlots heroList = new BoundedSlots(3);

    public static Character[] heroes;

    public static Character[] enemies;

    public static int scrollX2;

    public static int scrollY2;

    public int mapCols;

    public int mapRows;

    public int tileWidth;

    public int tileHeight;

    public int cursorLimit;

    public static boolean flashOn;

    public static boolean isRightHeld;

    public static boolean fadeOn;

    public static boolean blinkOn;

    public static boolean busy;

    public int animFrame;

    public boolean drawAllowed;

    public int selectedSlot;

    public static Image[] portraitImages = new Image[3];

    public static Image hpImage;

    public int extraValue;

    public static Random random = new Random();

    public int attackTarget;

    public int defendTarget;

    public static String[] armKeys;

    public boolean autoRepeat = true;

    public static int[] itemCounts;

    public int[] defenseStats = new int[3];

    public int[] atkValues = new int[3];

    public static int[] baseStrength = new int[3];

    public static int[] countsB = new int[3];

    public ItemGrid equipMenu;

    public ItemGrid battleMenu;

    public ItemGrid detailMenu;

    public ItemGrid spellMenu;

    public ItemGrid dialogMenu;

    /**
     * Queue of hero indexes waiting to act. Valid entries sit in 0..heroTargetCount, the front
     * entry is the acting hero, freed slots hold -1, and heroTargetCount is -1 when the queue is
     * empty.
     */
    public int[] attackerIndexes;

    /**
     * Queue of enemy indexes waiting to act, kept the same way with enemyReadyCount as the last
     * valid position.
     */
    public int[] defenderIndexes;

    /**
     * Slot 0 holds the number of living heroes, and slots 1..count hold their indexes; the slot
     * after the last one is reset to -1 when a hero dies.
     */
    public int[] enemyAtk;

    /**
     * Same layout as enemyAtk, for living enemies.
     */
    public int[] enemyDef;

    public int heroTargetCount = -1;

    public int enemyReadyCount = -1;

    public int selectedEnemy = -1;

    public int enemyIndex = -1;

    public static int[] damageBuffer;

    public int[] enemyCooldown;

    /**
     * Per-slot drawing offsets for the three enemy positions, indexed by enemy index; used to
     * centre death particles on the enemy.
     */
    public static final int[] enemyOffsetX = {24, 0, -24};

    public static final int[] enemyOffsetY = {-12, 0, 12};

    public int animState;

    public boolean buffVisible = false;

    public int inputCooldown = 0;

    public boolean autoSave = true;

    public String[] pageTextA;

    public String[] armorDescs;

    public int bagCount;

    public int bagCursor;

    public boolean bagOpen;

    public boolean flagW = true;

    public int moveCount;

    public boolean enemyAttacking;

    public boolean[] actedFlags;

    public int gaugeIndex = -1;

    public boolean allSelected = false;

    /**
     * Runs the entry work for a battle state. Starting any state clears levelIndex, and it resets
     * animFrame unless an effect is still playing. Every path that does not return early ends with
     * a System.gc().
     */
    private void changeState2(int state) {
        levelIndex = -1;
        if (!effectActive) {
            animFrame = 0;
        }
        switch (state) {
            case 51:
                busy = false;
                break;

            case 52:
                attackPhase = false;
                heroes[attackerIndexes[0]].clearEffects();
                if (!effectActive) {
                    changeState(53);
                }
                break;

            case 53: {
                animState = 0x88000000;
                inShop = false;
                inQuest = false;
                if (effectActive) {
                    effectActive = false;
                }
                boolean town = false;
                Character[] charArray = enemies;
                int enemyIdx = selectedEnemy;
                if (enemyAttacking) {
                    charArray = heroes;
                    for (int n = 0; n < heroes.length; ++n) {
                        if (heroes[n].dying) {
                            continue;
                        }
                        // With autoMode 0 only the hero at selectedEnemy receives attackPower2,
                        // and the loop stops after it; otherwise every living hero does. Strength
                        // is capped at countsB for that kind.
                        if (autoMode == 0) {
                            n = selectedEnemy;
                        }
                        byte kind = heroes[n].kind;
                        baseStrength[kind] += attackPower2;
                        if (baseStrength[kind] > countsB[kind]) {
                            baseStrength[kind] = countsB[kind];
                        }
                        if (autoMode == 0) {
                            break;
                        }
                    }
                } else {
                    for (int n = 0; n < enemies.length; ++n) {
                        if (enemies[n].dying) {
                            continue;
                        }
                        if (allSelected) {
                            selectedEnemy = n;
                        }
                        // With allSelected every living enemy is hit and selectedEnemy is moved
                        // along. Otherwise only the enemy already in selectedEnemy is hit, on the
                        // first living pass.
                        enemies[selectedEnemy].attack -= attackPower2;
                        if (enemies[selectedEnemy].attack <= 0) {
                            enemies[selectedEnemy].dying = true;
                            --enemyDef[0];
                            if (enemyDef[0] <= 0) {
                                addParticles(Character.enemyX + enemyOffsetX[selectedEnemy]
                                        + enemies[selectedEnemy].frameWidth / 2,
                                        Character.enemyY + enemyOffsetY[selectedEnemy]
                                        + enemies[selectedEnemy].frameHeight / 2, 40, 20, 1, 1, true);
                                // The last enemy died, so rewards start at once; phase advances,
                                // and the queue cleanup below is skipped.
                                changeState2(60);
                                phase++;
                                return;
                            }
                            int idx = -1;
                            for (int x = 0; x <= enemyReadyCount; ++x) {
                                if (defenderIndexes[x] == selectedEnemy) {
                                    idx = x;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                for (int x = idx; x < enemyReadyCount; ++x) {
                                    defenderIndexes[x] = defenderIndexes[x + 1];
                                }
                                defenderIndexes[enemyReadyCount] = -1;
                                --enemyReadyCount;
                            }
                            addParticles(Character.enemyX + enemyOffsetX[selectedEnemy]
                                    + enemies[selectedEnemy].frameWidth / 2,
                                    Character.enemyY + enemyOffsetY[selectedEnemy]
                                            + enemies[selectedEnemy].frameHeight / 2, 40, 20, 1, 1, true);
                            idx = -1;
                            // enemyDef[0] was already decremented, so the old list still reaches
                            // index enemyDef[0] + 1. Example: [3, a, b, c] with b killed becomes
                            // [2, a, c, -1].
                            for (int x = 1; x <= enemyDef[0] + 1; ++x) {
                                if (enemyDef[x] == selectedEnemy) {
                                    idx = x;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                for (int x = idx; x < enemyDef[0] + 1; ++x) {
                                    enemyDef[x] = enemyDef[x + 1];
                                }
                            }
                            enemyDef[enemyDef[0] + 1] = -1;
                            town = true;
                        }
                        if (!allSelected) {
                            break;
                        }
                    }
                }
                // enemyIdx was captured before the loop, because allSelected moves selectedEnemy.
                // The acting hero leaves the front of the queue when its target survived or any
                // enemy died.
                if (charArray[enemyIdx].attack > 0 || town) {
                    heroes[attackerIndexes[0]].targeted = false;
                    damageBuffer[heroes[attackerIndexes[0]].kind] = 0;
                    for (int k = 0; k < heroTargetCount; ++k) {
                        attackerIndexes[k] = attackerIndexes[k + 1];
                    }
                    attackerIndexes[heroTargetCount] = -1;
                }
                --heroTargetCount;
                selectedEnemy = -1;
                // Every living hero kind is marked as having acted after each resolution.
                for (int i = 0; i < heroes.length; ++i) {
                    if (!heroes[i].dying) {
                        actedFlags[heroes[i].kind] = true;
                    }
                }
                enemyAttacking = false;
                busy = false;
                break;
            }

            case 54:
                System.gc();
                defendPhase = false;
                changeState(55);
                break;

            case 55: {
                animState = 0x88000000;
                // A negative delay on the acting enemy is raised to 0.
                if (enemies[defenderIndexes[0]].delay < 0) {
                    enemies[defenderIndexes[0]].delay = 0;
                }
                finished = false;
                // Enemy hit on hero enemyIndex: strength is clamped at 0, and reaching 0 kills the
                // hero and removes it from both hero lists.
                byte type = heroes[enemyIndex].kind;
                baseStrength[type] -= damage;
                boolean town = false;
                if (baseStrength[type] <= 0) {
                    baseStrength[type] = 0;
                    heroes[enemyIndex].dying = true;
                    --enemyAtk[0];
                    // busy is held true while the menus are dropped.
                    busy = true;
                    clearLayers();
                    busy = false;
                    // No heroes remain, so state 60 runs with enemyAtk[0] at 0 and takes the
                    // defeat branch.
                    if (enemyAtk[0] <= 0) {
                        enemyAtk[0] = 0;
                        changeState2(60);
                        return;
                    }
                    int idx = -1;
                    for (int x = 0; x <= heroTargetCount; ++x) {
                        if (attackerIndexes[x] != enemyIndex) {
                            continue;
                        }
                        idx = x;
                        break;
                    }
                    if (idx >= 0) {
                        for (int x = idx; x < heroTargetCount; ++x) {
                            attackerIndexes[x] = attackerIndexes[x + 1];
                        }
                        attackerIndexes[heroTargetCount] = -1;
                        --heroTargetCount;
                    }
                    idx = -1;
                    for (int x = 1; x <= enemyAtk[0] + 1; ++x) {
                        if (enemyAtk[x] == enemyIndex) {
                            idx = x;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        for (int x = idx; x < enemyAtk[0] + 1; ++x) {
                            enemyAtk[x] = enemyAtk[x + 1];
                        }
                    }
                    enemyAtk[enemyAtk[0] + 1] = -1;
                    town = true;
                }
                // After the clamp above, baseStrength is never negative here, so the acting enemy
                // is always dequeued and its cooldown reset.
                if (baseStrength[type] >= 0 || town) {
                    enemies[defenderIndexes[0]].targeted = false;
                    enemyCooldown[defenderIndexes[0]] = 0;
                    for (int n = 0; n < enemyReadyCount; ++n) {
                        defenderIndexes[n] = defenderIndexes[n + 1];
                    }
                    defenderIndexes[enemyReadyCount] = -1;
                    --enemyReadyCount;
                }
                for (int i = 0; i < heroes.length; ++i) {
                    if (!heroes[i].dying) {
                        actedFlags[heroes[i].kind] = true;
                    }
                }
                enemyIndex = -1;
                busy = false;
                break;
            }

            case 57:
                autoSave = true;
                autoRepeat = true;
                clearPool();
                // Heroes survived: the selected role's script runs only when dirty2 is set. With
                // no slot, or no script path, the selected unit opens instead. Heroes lost: the
                // end script runs.
                if (enemyAtk[0] > 0) {
                    if (selectedSlot >= 0 && getRoleById(selectedSlot).scriptPath != null) {
                        if (dirty2) {
                            parseScript(resourceLoader, getRoleById(selectedSlot).scriptPath);
                        }
                    } else {
                        openSelectedUnit();
                    }
                    dirty2 = false;
                    screenState = 11;
                } else {
                    parseScript(imageLoader, "/end.s");
                }
                // Revival and reset run after either outcome, and resetLevel restarts the
                // background music.
                reviveHeroes();
                resetLevel();
                moveCount = 0;
                screenState = 11;
                busy = false;
                break;

            case 58:
                effectActive = false;
                inQuest = true;
                // Portraits are released and collected before entering the next resolution state.
                if (portraitImages != null) {
                    for (int n = 0; n < portraitImages.length; ++n) {
                        portraitImages[n] = null;
                    }
                }
                System.gc();
                changeState(53);
                break;

            case 59:
                enemySide = false;
                if (portraitImages != null) {
                    for (int n = 0; n < portraitImages.length; ++n) {
                        portraitImages[n] = null;
                    }
                }
                System.gc();
                changeState(55);
                break;

            case 60:
                busy = true;
                drawAllowed = false;
                buffVisible = true;
                // A positive count means the heroes won; otherwise only autoSave is turned off.
                if (enemyAtk[0] > 0) {
                    // experience is shared out from the defeated enemies, with a small random bonus
                    int total = 0;
                    for (int n = 0; n < enemies.length; ++n) {
                        total += enemies[n].cooldown;
                    }
                    int gained;
                    if (phase >= STATE_SELECT && phase < STATE_DETAIL) {
                        // Example: enemy cooldowns totalling 200 with a roll of 3 give 200 * 103 /
                        // 100 = 206. With three enemies this becomes 206 / 2 = 103, then 154 in
                        // phase 10..19 or 206 in phase 20 and above.
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= enemies.length - 1;
                        gained *= 3;
                        gained /= 2;
                    } else if (phase >= STATE_DETAIL) {
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= enemies.length - 1;
                        gained *= 2;
                    } else {
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= enemies.length - 1;
                    }
                    int experience = gained;
                    pageTextA = new String[heroList.count + 1];
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int targe = 0;
                        for (int n = 0; n < heroes.length; ++n) {
                            targe = heroes[n].cooldown / 2;
                        }
                        if (targe / 6 <= 0) {
                            targe = 6;
                        }
                        Math.abs(random.nextInt() % (targe / 6));
                        addGold(10, false);
                        pageTextA[0] = "\u5F97\u5230\u91D1\u5E01\uff1a10";
                    } else {
                        // The item index is first drawn from 0..length-3. Unless the second roll
                        // is 1, it is replaced by 21..26.
                        int n = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            n = 0x15 + Math.abs(random.nextInt() % 6);
                        }
                        ++itemCounts[n];
                        pageTextA[0] = "\u5F97\u5230\uff1a" + armKeys[n];
                    }
                    if (heroes.length == 1) {
                        pageTextA[1] = "\u7ECF\u9A8C\uff1a+" + experience;
                    } else {
                        for (int y = 0; y < heroes.length; ++y) {
                            pageTextA[y + 1] = heroes[y].title + " " + "\u7ECF\u9A8C\uff1a" + "+" + experience;
                        }
                    }
                    BoundedSlots levelUps = new BoundedSlots(10);
                    for (int y = 0; y < heroes.length; ++y) {
                        byte kind = heroes[y].kind;
                        defenseStats[kind] = defenseStats[kind] + experience;
                        int previous = atkValues[kind];
                        // A level-up is detected by comparing atkValues before and after, so only
                        // an upgrade that raised it is listed. Experience accumulates in
                        // defenseStats per kind.
                        if (defenseStats[kind] >= computeUpgradeCost(kind)) {
                            upgradeUnit(kind);
                        }
                        String string = "";
                        if (previous < atkValues[kind]) {
                            if (heroes.length > 1) {
                                string = heroes[y].title + " ";
                            }
                            levelUps.add(string + "\u5347\u7EA7\u81F3\uff1A" + atkValues[kind]);
                        }
                    }
                    // The pause is longer when level-up lines are shown.
                    inputCooldown = 10;
                    if (levelUps.count > 0) {
                        armorDescs = new String[levelUps.count];
                        for (int x = 0; x < levelUps.count; ++x) {
                            armorDescs[x] = (String) levelUps.getByKey(x);
                        }
                        inputCooldown = 20;
                    }
                } else {
                    autoSave = false;
                    inputCooldown = 10;
                }
                busy = false;
                break;

            default:
                break;
        }
        System.gc();
    }

    /**
     * Rewinds any open dialog sound and plays the background music. The player is rebuilt from the
     * looping "/bg.o" only when dirty is set. soundPlayer must already exist, because it is never
     * created from null here.
     */
    private void loadBackground() {
        if (activeDialog != null) {
            activeDialog.rewind();
        }
        if (dirty && soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
            soundPlayer = new MidiPlayer("/bg.o", -1);
        }
        dirty = false;
        soundPlayer.play();
    }

    /**
     * Rewinds the background music and plays activeDialog, which must be non-null.
     */
    private static void unloadSprites() {
        if (soundPlayer != null) {
            soundPlayer.rewind();
        }
        activeDialog.play();
    }

    private void clearLayers() {
        this.spellMenu = null;
        this.detailMenu = null;
        this.equipMenu = null;
        this.battleMenu = null;
        System.gc();
    }

    /**
     * Looks only at the first cacheSize keys, drops the first exact match's images, and does
     * nothing when no key matches.
     */
    private static void evictCachedImage(String fileName) {
        int assetIndex = -1;
        for (int i = 0; i < cacheSize; ++i) {
            if (fileName.compareTo(cacheKeys[i]) != 0) {
                continue;
            }
            assetIndex = i;
            break;
        }
        if (assetIndex != -1) {
            if (cacheImages[assetIndex] != null) {
                cacheImages[assetIndex] = null;
                System.gc();
            }
        }
    }

    /**
     * Cached enemy images are evicted while enemies is still set, because the loop reads each
     * cacheKey. The queue counters go back to -1, meaning empty.
     */
    private void resetLevel() {
        for (int i = 0; i < enemies.length; ++i) {
            evictCachedImage(enemies[i].cacheKey);
        }
        logoImage = null;
        bgImage = null;
        backgroundImage = null;
        cursorImage = null;
        backgroundImage2 = null;
        backgroundImage3 = null;
        titleImage = null;
        fontImage = null;
        shadowImage = null;
        animState = 0;
        buffVisible = false;
        animState2 = 0;
        flagW = true;
        dialogMenu = null;
        battleMenu = null;
        spellMenu = null;

        hpImage = null;
        this.attackerIndexes = null;
        this.defenderIndexes = null;
        this.enemyAtk = null;
        this.enemyDef = null;
        this.actedFlags = null;
        this.armorDescs = null;

        this.gaugeIndex = -1;
        this.heroTargetCount = -1;
        this.enemyReadyCount = -1;
        this.selectedEnemy = -1;
        this.enemyIndex = -1;
        enemies = null;
        heroes = null;
        System.gc();
        busy = false;
        loadBackground();
    }

    /**
     * Every listed hero comes back alive with at least 1 strength; heroes above 0 keep their
     * value.
     */
    private static void reviveHeroes() {
        int livingHeroes = 0;
        for (int i = 0; i < heroList.count; ++i) {
            ((Character) heroList.getByKey(i)).dying = false;
            byte b = ((Character) heroList.getByKey(i)).kind;
            if (baseStrength[b] <= 0) {
                baseStrength[b] = 1;
            }
        }
    }

    private void openSelectedUnit() {
        openUnit(selectedSlot);
    }

    private void handleDirectionKey() {
        // Checks run in order and the first match wins, so the flashOn combinations take priority
        // over isRightHeld.
        if (flashOn && fadeOn) {
            this.applyDirection(5);
        } else if (flashOn && blinkOn) {
            this.applyDirection(6);
        } else if (isRightHeld && fadeOn) {
            this.applyDirection(7);
        } else if (isRightHeld && blinkOn) {
            this.applyDirection(8);
        }
    }


    // Shifts the map buffer by one tile towards the new view origin and redraws the uncovered tiles.
    public final void updateScroll() {
        // The first call after a reset draws the whole view and records no shift.
        if (flagW) {
            initializeView();
            flagW = false;
            return;
        }
        int firstColumn = getFirstColumn();
        int firstRow = getFirstRow();
        int lastColumn = getLastColumn();
        int lastRow = getLastRow();
        // attackTarget and defendTarget hold the column and row origin last drawn into barImage.
        if (attackTarget != firstColumn || defendTarget != firstRow) {
            int rightColumn = firstColumn + lastColumn - 1;
            int bottomRow = firstRow + lastRow - 1;
            Graphics mapGraphics = barImage.getGraphics();
            Graphics bufferGraphics;
            (bufferGraphics = this.arrowImage3.getGraphics()).setColor(backgroundColor);
            // Exactly one axis changed. Only one strip of tiles is redrawn, so each call handles a
            // shift of one tile.
            if (attackTarget == firstColumn || defendTarget == firstRow) {
                if (attackTarget < firstColumn) {
                    drawImage(mapGraphics, this.barImage, -tileWidth, 0);
                    for (int row = firstRow; row < firstRow + lastRow; ++row) {
                        drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                    }
                    attackTarget = firstColumn;
                    return;
                }
                // Shifting toward positive x or y would overwrite pixels still to be read. The map
                // is therefore staged through arrowImage3 in bands tileHeight apart, starting with
                // the lowest band.
                if (attackTarget > firstColumn) {
                    int step = cursorLimit;
                    while (step >= 0) {
                        bufferGraphics.fillRect(0, 0, arrowImage3.getWidth(), arrowImage3.getHeight());
                        drawImage(bufferGraphics, barImage, 0, -step * tileHeight);
                        drawImage(mapGraphics, arrowImage3, tileWidth, step * tileHeight);
                        --step;
                    }
                    for (int row = firstRow; row < firstRow + lastRow; ++row) {
                        drawTile(mapGraphics, firstColumn, row, firstColumn, firstRow);
                    }
                    attackTarget = firstColumn;
                    return;
                }
                if (defendTarget < firstRow) {
                    drawImage(mapGraphics, this.barImage, 0, -tileHeight);
                    for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                        drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                    }
                    defendTarget = firstRow;
                    return;
                }
                if (defendTarget > firstRow) {
                    int step = cursorLimit;
                    while (step >= 0) {
                        bufferGraphics.fillRect(0, 0, arrowImage3.getWidth(), arrowImage3.getHeight());
                        drawImage(bufferGraphics, barImage, 0, -step * tileHeight);
                        drawImage(mapGraphics, arrowImage3, 0, (step + 1) * tileHeight);
                        --step;
                    }
                    for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                        drawTile(mapGraphics, col, firstRow, firstColumn, firstRow);
                    }
                    defendTarget = firstRow;
                }
            } else if (attackTarget > firstColumn && defendTarget > firstRow) {
                int step = cursorLimit - 1;
                while (step >= 0) {
                    bufferGraphics.fillRect(0, 0, arrowImage3.getWidth(), arrowImage3.getHeight());
                    drawImage(bufferGraphics, barImage, 0, -step * tileHeight);
                    drawImage(mapGraphics, arrowImage3, tileWidth, (step + 1) * tileHeight);
                    --step;
                }
                for (int row = firstRow; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, firstColumn, row, firstColumn, firstRow);
                }
                // The first column, including its top tile, is already drawn, so the top row
                // starts one column later.
                for (int col = firstColumn + 1; col < firstColumn + lastColumn; ++col) {
                    drawTile(mapGraphics, col, firstRow, firstColumn, firstRow);
                }
            } else if (attackTarget < firstColumn && defendTarget > firstRow) {
                int step = cursorLimit - 1;
                while (step >= 0) {
                    bufferGraphics.fillRect(0, 0, arrowImage3.getWidth(), arrowImage3.getHeight());
                    drawImage(bufferGraphics, barImage, -tileWidth, -step * tileHeight);
                    drawImage(mapGraphics, arrowImage3, 0, (step + 1) * tileHeight);
                    --step;
                }
                // The top row is drawn next, so the right column skips its top tile.
                for (int row = firstRow + 1; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                    drawTile(mapGraphics, col, firstRow, firstColumn, firstRow);
                }
            } else if (attackTarget > firstColumn && defendTarget < firstRow) {
                drawImage(mapGraphics, this.barImage, tileWidth, -tileHeight);
                for (int row = firstRow; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, firstColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn + 1; col < firstColumn + lastColumn; ++col) {
                    drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                }
            } else if (attackTarget < firstColumn && defendTarget < firstRow) {
                drawImage(mapGraphics, this.barImage, -tileWidth, -tileHeight);
                for (int row = firstRow; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn; col < firstColumn + lastColumn - 1; ++col) {
                    drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                }
            }
            attackTarget = firstColumn;
            defendTarget = firstRow;
        }
    }

    /**
     * Tiles outside the map are skipped. A tile value v draws iconImages[v - 1], and 0 means an
     * empty layer. Layer 1 is drawn over layer 0 after the background fill.
     */
    private void drawTile(Graphics graphics, int col, int row, int origin_x, int origin_y) {
        if (col >= mapCols || row >= mapRows || col < 0 || row < 0) {
            return;
        }
        graphics.setColor(backgroundColor);
        graphics.fillRect((col - origin_x) * tileWidth, (row - origin_y) * tileHeight, tileWidth, tileHeight);
        if (getTileValue(col, row, 0) != 0) {
            drawImage(graphics, this.iconImages[getTileValue(col, row, 0) - 1], (col - origin_x) * tileWidth, (row - origin_y) * tileHeight);
        }
        if (getTileValue(col, row, 1) > 0) {
            drawImage(graphics, this.iconImages[getTileValue(col, row, 1) - 1], (col - origin_x) * tileWidth, (row - origin_y) * tileHeight);
        }
    }

    public final void drawWithShake(Graphics graphics) {
        // Example: scrollX2 = -70 with tileWidth 32 gives -70 + 64 = -6, the offset inside one
        // tile.
        int originX = scrollX2 + Math.abs(scrollX2 / tileWidth * tileWidth);
        int originY = scrollY2 + Math.abs(scrollY2 / tileHeight * tileHeight);
        int shakeY = 0;
        int shakeX = 0;
        if (bagOpen && bagCursor < bagCount) {
            // Each offset is -1, 0 or 1. The shake lasts until bagCursor reaches bagCount.
            shakeX = random.nextInt() % 2;
            shakeY = random.nextInt() % 2;
            ++bagCursor;
        }
        drawImage(graphics, this.barImage, originX + shakeX, originY + shakeY);
    }
}
