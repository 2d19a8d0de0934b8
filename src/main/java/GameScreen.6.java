import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Fight screen: damage calculation, loading of effect images, state switching,
// and the per-tick update of charge gauges and particle effects.
public final class GameScreen extends ScreenCanvas implements Runnable {
    public static boolean[] flags = new boolean[5];
    public boolean dirty;
    public static byte frameDelay = 20;
    public static int gaugeThreshold = 600;
    public static int gaugeLimit = 1200;
    public static int stage = 0;
    public static boolean paused = false;
    public static boolean soundOn = false;
    public static boolean gameOver = false;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image titleImage;
    public static Image fontImage;
    public Image backBuffer2;
    public Image frameImage;
    public static int gauge;
    public static byte screenState;
    public Image altImage;
    public Image cloudImage;
    public Image barImage;
    public static ResourceLoader imageLoader;
    public static int levelIndex;
    public boolean attackPhase;
    public boolean inShop;
    public static boolean defendPhase;
    public boolean enemySide;
    public static boolean finished;
    public boolean effectActive;
    public int attackPower;
    public int bannerY;
    public int cursorX;
    public int cursorY;
    public int damage;
    public int attackPower2;
    public int autoMode;
    public static Character[] heroes;
    public static Character[] enemies;
    public static int elapsedTime;
    public int posX;
    public int posY;
    public int size;
    public int animFrame;
    public boolean drawAllowed;
    public static Image[] portraitImages = new Image[3];
    public static Random random = new Random();
    public static int[] countsD = new int[3];
    public static int[] armorValue = new int[3];
    public int[] attackBase = new int[3];
    public int[] cooldownValue = new int[3];
    public static int[] critFlag = new int[3];
    public int[] attackerIndexes;
    public int[] defenderIndexes;
    public int[] enemyAtk;
    /**
     * -1 marks an empty queue; the pre-increment on insert puts the first ready entry at 0.
     */
    public int heroTargetCount = -1;
    public int enemyReadyCount = -1;
    public int selectedEnemy = -1;
    public int enemyIndex = -1;
    public static int[] damageBuffer;
    public int[] enemyCooldown;
    /**
     * Offsets for the three formation slots; every index used with them must be 0..2.
     */
    public static final int[] enemyOffsetX = {24, 0, -24};
    public static final int[] enemyOffsetY = {-12, 0, 12};
    public int animFrame2;
    public int animDelay;
    public int animSpeed;
    public int animLoop;
    public int animState;
    public BoundedSlots effectList = new BoundedSlots(20);
    public int[] spriteXs = new int[12];
    public int[] spriteYs = new int[12];
    public boolean enemyAttacking;
    public boolean[] actedFlags;
    public int gaugeIndex = -1;
    public boolean allSelected = false;

    /**
     * Mode 1 sets damage for an enemy hit on a hero; any other mode sets attackPower2 for a hero
     * hit on selectedEnemy.
     */
    private void computeDamage(int param) {
        if (param == 1) {
            // Reduction is 95..100% of the hero's cooldownValue; e.g. 200 gives 190..200, and the
            // gaugeIndex bonus adds a quarter (200 -> 250).
            bannerY = cooldownValue[heroes[enemyIndex].kind] * (95 + (Math.abs(random.nextInt()) % 6)) / 100;
            if (enemyIndex == gaugeIndex) {
                bannerY += bannerY / 4;
            }
            if (enemySide) {
                damage = readMapTile(autoMode, 3);
            } else {
                // The modulo 2 gives a factor of 100 or 101 percent, so enemy damage varies by at
                // most 1%.
                cursorX = enemies[defenderIndexes[0]].cooldown * (100 + (Math.abs(random.nextInt()) % 2)) / 100;
                damage = cursorX;
            }
            damage -= bannerY;
            if (damage <= 0) {
                // Any non-positive result becomes 10..19, so a hit is never zero or healing.
                damage = (Math.abs(random.nextInt() % 10)) + 10;
            }
            // Reset after every enemy hit, so the 25% reduction bonus applies to one hit only.
            gaugeIndex = -1;
            return;
        }
        // Effect attacks take their damage straight from the map table and skip the random roll.
        if (effectActive) {
            attackPower2 = readMapTile(autoMode, 3);
            return;
        }
        // Attack rolls 100..105% of attackBase and defence 95..100% of reward; e.g. 120 and 60
        // give 120..126 and 57..60.
        attackPower = attackBase[heroes[attackerIndexes[0]].kind] * (100 + (Math.abs(random.nextInt()) % 6)) / 100;
        cursorY = enemies[selectedEnemy].reward * (95 + (Math.abs(random.nextInt()) % 6)) / 100;
        // a full gauge gives a 4/3 bonus unless the hero's flag is set
        if (gauge >= gaugeThreshold && critFlag[heroes[attackerIndexes[0]].kind] == 0) {
            // Multiplying before dividing keeps precision: (126 - 60) * 4 / 3 = 88.
            attackPower2 = (attackPower - cursorY) * 4 / 3;
        } else {
            attackPower2 = attackPower - cursorY;
        }
        if (attackPower2 <= 0) {
            attackPower2 = (Math.abs(random.nextInt() % 10)) + 10;
        }
    }

    /**
     * Rolls damage for the effect, then loads the images for that mode; modes outside 0..12 load
     * nothing.
     */
    private void loadStateImages(int mode, boolean forceSkip) {
        int stateCode = 0;
        if (forceSkip) {
            attackPower2 = readMapTile(mode, 3);
        } else {
            if (enemySide) {
                stateCode = 1;
            } else {
                stateCode = 0;
            }
            computeDamage(stateCode);
        }
        // Each case then allocates an array sized to its own images; updateTick checks
        // portraitImages[0] for null, which covers case 12 leaving it empty when neither
        // effectActive nor enemySide is set.
        portraitImages = null;
        switch (mode) {
            case 0:
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg01.i");
                }
                if (portraitImages[1] == null) {
                    portraitImages[1] = imageLoader.loadImage("/mg02.i");
                }
                animState = 0x8800FF00;
                break;
            case 1:
                if (portraitImages == null) {
                    portraitImages = new Image[3];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg00.i");
                }
                if (portraitImages[1] == null) {
                    portraitImages[1] = imageLoader.loadImage("/mg01.i");
                }
                if (portraitImages[2] == null) {
                    portraitImages[2] = imageLoader.loadImage("/mg02.i");
                }
                // Unlike the other cases, mode 1 leaves animState as the previous state set it.
                break;
            case 2:
                if (portraitImages == null) {
                    portraitImages = new Image[1];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg3.i");
                }
                animState = 0x88FFFF00;
                break;
            case 3:
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg41.i");
                }
                if (effectActive) {
                    if (portraitImages[1] == null) {
                        portraitImages[1] = imageLoader.loadImage("/mg42.i");
                    } else {
                        Image srcImage = imageLoader.loadImage("/mg42.i");
                        if (portraitImages[1] == null) {
                            // Images loaded from resources cannot be drawn into, so a mutable copy
                            // is made; fill 0 starts it fully transparent before the source is
                            // drawn through shadeMid.
                            portraitImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                        }
                        Graphics g = portraitImages[1].getGraphics();
                        if (srcImage != null) {
                            ScreenCanvas.drawSprite(g, srcImage, 0, 0, ScreenCanvas.shadeMid);
                        }
                        // The loaded source is dropped after the copy, and a collection is
                        // requested to free it before the effect runs.
                        System.gc();
                    }
                }
                animState = 0x88FF00FF;
                break;
            case 4:
                if (portraitImages == null) {
                    portraitImages = new Image[3];
                }
                if (portraitImages[0] == null && portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg5.i");
                }
                if (portraitImages[1] == null && portraitImages[1] == null) {
                    portraitImages[1] = imageLoader.loadImage("/mgh1.i");
                }
                if (portraitImages[2] == null && portraitImages[2] == null) {
                    portraitImages[2] = imageLoader.loadImage("/mgh2.i");
                }
                animState = 0x880000FF;
                break;
            case 5:
                if (portraitImages == null) {
                    portraitImages = new Image[1];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg6.i");
                }
                animState = 0xB4000000;
                break;
            case 6: {
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (effectActive) {
                    if (portraitImages[0] == null) {
                        portraitImages[0] = imageLoader.loadImage("/mg7.i");
                    }
                    if (portraitImages[1] == null) {
                        portraitImages[1] = imageLoader.loadImage("/mg71.i");
                    }
                } else {
                    Image srcImage = imageLoader.loadImage("/mg7.i");
                    if (portraitImages[0] == null) {
                        portraitImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(portraitImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.shadeMid);
                    }
                    srcImage = imageLoader.loadImage("/mg71.i");
                    if (portraitImages[1] == null) {
                        portraitImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(portraitImages[1].getGraphics(), srcImage, 0, 0, ScreenCanvas.shadeMid);
                    }
                }
                for (int pos = 0; pos < spriteXs.length; pos++) {
                    // X steps of 6 give 0..66 across twelve points.
                    spriteXs[pos] = 6 * pos;
                }
                // Twelve Y values form one wave peaking at +30 and -30; point 3 is (18, 30) and
                // point 9 is (54, -30).
                spriteYs = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                animState = 0x8800FF00;
                break;
            }
            case 7:
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mgh1.i");
                }
                if (portraitImages[1] == null) {
                    portraitImages[1] = imageLoader.loadImage("/mgh2.i");
                }
                animState = 0x880000FF;
                break;
            case 8:
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mgh1.i");
                }
                if (portraitImages[1] == null) {
                    portraitImages[1] = imageLoader.loadImage("/mgh2.i");
                }
                animState = 0x880000FF;
                break;
            case 9:
                if (portraitImages == null) {
                    portraitImages = new Image[1];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg9.i");
                }
                animState = 0x880000FF;
                break;
            case 10:
                if (portraitImages == null) {
                    portraitImages = new Image[2];
                }
                if (effectActive) {
                    if (portraitImages[0] == null) {
                        portraitImages[0] = imageLoader.loadImage("/mg81.i");
                    }
                    if (portraitImages[1] == null) {
                        portraitImages[1] = imageLoader.loadImage("/mg82.i");
                    }
                } else {
                    Image srcImage = imageLoader.loadImage("/mg81.i");
                    if (portraitImages[0] == null) {
                        portraitImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(portraitImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.shadeMid);
                    }
                    srcImage = imageLoader.loadImage("/mg82.i");
                    if (portraitImages[1] == null) {
                        portraitImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(portraitImages[1].getGraphics(), srcImage, 0, 0, ScreenCanvas.shadeMid);
                    }
                }
                animState = 0x880000FF;
                break;
            case 11:
                if (portraitImages == null) {
                    portraitImages = new Image[1];
                }
                if (portraitImages[0] == null) {
                    portraitImages[0] = imageLoader.loadImage("/mg11.i");
                }
                animState = 0x880000FF;
                break;
            case 12:
                if (portraitImages == null) {
                    portraitImages = new Image[1];
                }
                if (effectActive) {
                    if (portraitImages[0] == null) {
                        portraitImages[0] = imageLoader.loadImage("/mg12.i");
                    }
                } else if (enemySide) {
                    Image srcImage = imageLoader.loadImage("/mg12.i");
                    if (portraitImages[0] == null) {
                        portraitImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(portraitImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.shadeMid);
                    }
                }
                animState = 0x880000FF;
                break;
        }
        return;
    }

    /**
     * Repaints first so the last frame of the old state is shown, then resets animFrame so the
     * per-state frame counts in updateTick restart.
     */
    private void changeState(int code) {
        refreshDisplay();
        levelIndex = code;
        animFrame = 0;
        drawAllowed = true;
        int pos = 0;
        switch (code) {
            case 52:
                allSelected = false;
                attackPhase = true;
                computeDamage(0);
                // Start is the attacker's slot offset; animSpeed and animLoop are the deltas to
                // the target, e.g. slot 0 to slot 2 gives 48 and -24.
                animFrame2 = enemyOffsetX[attackerIndexes[0]];
                animDelay = enemyOffsetY[attackerIndexes[0]];
                animSpeed = enemyOffsetX[attackerIndexes[0]] - enemyOffsetX[this.selectedEnemy];
                animLoop = enemyOffsetY[attackerIndexes[0]] - enemyOffsetY[this.selectedEnemy];
                break;
            case 53:
                inShop = true;
                break;
            case 54:
                inShop = false;
                attackPhase = false;
                clearLayers();
                for (pos = 0; pos < heroes.length; pos++) {
                    heroes[pos].targeted = false;
                }
                screenState = 19;
                defendPhase = true;
                // enemyAtk[0] holds the count and entries 1..count hold enemy slots, so the count
                // must be above zero or the modulo throws ArithmeticException.
                enemyIndex = enemyAtk[(Math.abs(random.nextInt() % enemyAtk[0])) + 1];
                // Must run after enemyIndex is chosen, since the damage roll reads
                // heroes[enemyIndex] and compares it with gaugeIndex.
                computeDamage(1);
                animFrame2 = enemyOffsetX[defenderIndexes[0]];
                animDelay = enemyOffsetY[defenderIndexes[0]];
                animSpeed = enemyOffsetX[enemyIndex] - enemyOffsetX[defenderIndexes[0]];
                animLoop = enemyOffsetY[enemyIndex] - enemyOffsetY[defenderIndexes[0]];
                break;
            case 55:
                finished = true;
                break;
            case 58:
                effectActive = true;
                // Unlike state 52, the start here is absolute, based on the player position, and
                // lifted 5 pixels.
                animFrame2 = Character.playerX + enemyOffsetX[attackerIndexes[0]];
                animDelay = Character.playerY - 5 + enemyOffsetY[attackerIndexes[0]];
                animSpeed = enemyOffsetX[attackerIndexes[0]] - enemyOffsetX[this.selectedEnemy];
                animLoop = enemyOffsetY[attackerIndexes[0]] - enemyOffsetY[this.selectedEnemy];
                break;
            case 59:
                enemySide = true;
                clearLayers();
                screenState = 19;
                for (pos = 0; pos < heroes.length; pos++) {
                    heroes[pos].targeted = false;
                }
                enemyIndex = enemyAtk[(Math.abs(random.nextInt() % enemyAtk[0])) + 1];
                autoMode = enemies[defenderIndexes[0]].sight;
                // enemySide is already set at this point, so the damage step inside takes the
                // enemy branch (stateCode 1).
                loadStateImages(autoMode, false);
                // The enemy's delay is cut by the map value for the same mode used to pick the
                // effect.
                enemies[defenderIndexes[0]].delay -= readMapTile(autoMode, 2);
                break;
        }
        return;
    }

    private void refreshDisplay() {
        repaint();
        serviceRepaints();
    }

    /**
     * One frame: fill hero and enemy gauges, queue whoever becomes ready, run the current state's
     * timer and the particle effects, then repaint.
     */
    private void updateTick() {
        Character hero;
        int i;
        for (i = 0; i < heroes.length; i++) {
            hero = heroes[i];
            int kind = hero.kind;
            // The < check means a full gauge stops filling, so each hero is queued only once per
            // fill; attackerIndexes needs room for every hero.
            if (!hero.dying && damageBuffer[kind] < armorValue[kind]) {
                damageBuffer[kind] += countsD[kind];
                if (damageBuffer[kind] >= armorValue[kind]) {
                    damageBuffer[kind] = armorValue[kind];
                    attackerIndexes[++heroTargetCount] = i;
                }
            }
        }
        if (attackerIndexes[0] >= 0 && actedFlags[heroes[attackerIndexes[0]].kind]) {
            // States 52-55, 58 and 59 are actions in progress; the menu opens only outside them,
            // and clearing actedFlags keeps it from reopening every tick.
            if (levelIndex != 53 && levelIndex != 52 && levelIndex != 58 && levelIndex != 59 && levelIndex != 54 && levelIndex != 55) {
                actedFlags[heroes[attackerIndexes[0]].kind] = false;
                heroes[attackerIndexes[0]].targeted = true;
                initFightMenu();
            }
        }
        for (i = 0; i < enemies.length; i++) {
            Character enemy = enemies[i];
            if (!enemy.dying && enemyCooldown[i] < enemy.range) {
                enemyCooldown[i] += enemy.defense;
                if (enemyCooldown[i] >= enemy.range) {
                    enemyCooldown[i] = enemy.range;
                    defenderIndexes[++enemyReadyCount] = i;
                }
            }
        }
        // A ready enemy interrupts the player's choice: any open selection is cleared before
        // switching to the enemy attack.
        if (enemyReadyCount >= 0 && levelIndex != 53 && levelIndex != 52 && levelIndex != 58 && levelIndex != 59 && levelIndex != 54 && levelIndex != 55) {
            if (this.selectedEnemy != -1) {
                clearSelection(enemyAttacking);
            }
            // The result is thrown away, but the call still draws one value from random, so
            // removing it changes every later roll.
            Math.abs(random.nextInt() % 100);

            changeState(54);
        }
        // Incremented before the switch, so the first tick after changeState sees frame 1.
        animFrame++;
        switch (levelIndex) {
            case 51:
                finishState(51);
                break;
            case 52:
                // The hit effect starts on frame 5 and the state ends on the first tick past frame
                // 8.
                if (animFrame == 5) {
                    heroes[attackerIndexes[0]].loadEffect(0, 600);
                }
                if (animFrame > 8) {
                    finishState(52);
                }
                break;
            case 53:
                if (animFrame == 3) {
                    finishState(53);
                }
                break;
            case 54:
                // The enemy attack lasts until the first tick past frame 11.
                if (animFrame > 11) {
                    finishState(54);
                }
                break;
            case 55:
                if (animFrame == 3) {
                    finishState(55);
                }
                break;
            case 57:
                finishState(57);
                break;
        }
        if (effectActive || enemySide) {
            int endState = 58;
            // Enemy-side effects end through state 59 and player effects through 58; enemySide
            // wins if both flags are set.
            if (enemySide) {
                endState = 59;
            }
            switch (autoMode) {
                case 10:
                    if (animFrame > 15) {
                        finishState(endState);
                    } else {
                        int jump = -1;
                        if (enemySide) {
                            jump = 1;
                        }
                        if (portraitImages != null) {
                            // For 15 frames a new system of 10 particles spawns each tick at
                            // random x above the top edge, drifting one way for the player and the
                            // other for the enemy.
                            ParticleSystem ps = new ParticleSystem(portraitImages, 10, 1);
                            for (i = 0; i < 10; i++) {
                                ps.emit(i, Math.abs(random.nextInt() % ScreenCanvas.screenWidth), -20, jump * 15, 15, 15);
                            }
                            effectList.add(ps);
                        }
                    }
                    break;
                case 11:
                    if (animFrame > 15) {
                        finishState(endState);
                    } else {
                        int jump = 0;
                        int basePos = Character.enemyX;
                        jump = this.selectedEnemy;
                        if (enemySide) {
                            basePos = Character.playerX;
                            jump = enemyIndex;
                        }
                        if (portraitImages[0] != null) {
                            ParticleSystem ps = new ParticleSystem(portraitImages[0], 5, 1);
                            for (i = 0; i < 5; i++) {
                                // Slot index must be 0..2; each particle is offset randomly by up
                                // to 39 pixels.
                                int startX = basePos + enemyOffsetX[jump] + Math.abs(random.nextInt() % 40);
                                int startY = basePos + enemyOffsetY[jump] + Math.abs(random.nextInt() % 40);
                                ps.emit(i, startX, startY, 0, -10, 10);
                            }
                            effectList.add(ps);
                        }
                    }
                    break;
                case 12:
                    // This effect bursts once, on frame 1, with 20 particles at the caster's slot,
                    // and ends after frame 10.
                    if (animFrame == 1) {
                        int jump = 0;
                        if (portraitImages[0] != null) {
                            ParticleSystem ps = new ParticleSystem(portraitImages[0], 20, 1);
                            int basePosX = Character.playerX;
                            int basePosY = Character.playerY;
                            int idx = attackerIndexes[0];
                            int direction = -1;
                            if (enemySide) {
                                basePosX = Character.enemyX;
                                basePosY = Character.enemyY;
                                idx = defenderIndexes[0];
                                direction = 1;
                            }
                            for (i = 0; i < 20; i++) {
                                ps.emit(i, basePosX + enemyOffsetX[idx], basePosY + enemyOffsetY[idx], direction * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                            }
                            effectList.add(ps);
                        }
                    }
                    if (animFrame > 10) {
                        finishState(endState);
                    }
                    break;
            }
        }
        // Repaints every tick so state and effect changes show at once.
        refreshDisplay();
    }

}
