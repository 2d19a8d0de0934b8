import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose paint runs four switch passes on screenState in order: the world and its HUD,
 * the equip menu, menus and panels, then the full-screen intro, splash, archive and game-over
 * screens. Later passes draw over earlier ones, and a return in any pass skips the rest.
 */
public final class GameScreen extends ScreenCanvas implements Runnable {
    public static boolean[] flags = new boolean[5];
    public boolean dirty;
    public static byte phase = 0;
    public static byte STATE_SELECT = 10;
    public static byte STATE_DETAIL = 20;
    public static int counter = 0;
    public static int designWidth = 600;
    public static int designHeight = 900;
    public static int maxTime = 0x4b0;
    public static int stage = 0;
    public static byte mode = 0;
    public static boolean paused2 = false;
    public static boolean flagG = false;
    public static Image[] hudImages;
    public static Image[] heroFrames;
    public static Image[] bonusIcons;
    public static Image logoImage;
    public static Image bgImage;
    public static Image backgroundImage;
    public Image backBuffer2;
    public Image frameImage;
    public static int elapsedTime;
    public static boolean buffActive = false;
    public static boolean gameOver2 = false;
    public boolean dirty2 = false;
    public String[] labels;
    public int hoverIndex;
    public boolean fullRedraw;
    public int animTick = 0;
    public static Image[] spriteImages = new Image[GameScreen.maxSprites];
    public static int[] spriteX = new int[GameScreen.maxSprites];
    public static int[] spriteY = new int[GameScreen.maxSprites];
    public int offsetX;
    public int offsetY;
    public int animTimer = 0;
    public static byte screenState;
    private Thread gameThread;
    public static int frameDelay;
    public static Image numberImage;
    public static Image adImage;
    public Image bufferImage;
    public Image armorImage;
    public Image arrowImage2;
    public Image backgroundImage4;
    public Image altImage;
    public Image cloudImage;
    public Image lastFrame;
    public Image bgImage2;
    public Image barImage;
    public Image arrowImage3;
    public Image[] dirIcons = new Image[4];
    public Image[][] tileImages = new Image[3][1];
    public int frameCounter2;
    public static ResourceLoader resourceLoader;
    /**
     * Colours are 0xRRGGBB with the top byte clear.
     */
    public static int colorRed = 0x00ff0000;
    public static int colorWhite = 0x00ffffff;
    public static int colorYellow = 0x00ffff00;
    public byte returnState;
    public int cursorX;
    public static Character player;
    public static BoundedSlots actorPool = new BoundedSlots(30);
    public static BoundedSlots heroList = new BoundedSlots(3);
    public static int scrollX2;
    public static int scrollY2;
    public int tileWidth;
    public int tileHeight;
    public boolean drawAllowed;
    public static int frameCounter;
    public static Random random = new Random();
    public boolean battleWon;
    public boolean battleLost;
    public int pulseTimer;
    public Image[] actorFrames;
    public static byte slotCount = 5;
    /**
     * The effect arrays are sized from slotCount when the class loads, so changing slotCount later
     * does not resize them.
     */
    public static boolean[] slotUsed = new boolean[slotCount];
    public static int[] effectX2 = new int[slotCount];
    public static int[] effectY = new int[slotCount];
    public static byte[] effectFrame = new byte[slotCount];
    public int ammo = 30;
    public int currentMember = 0;
    public int[] defenseStats = new int[3];
    public int[] atkValues = new int[3];
    public static int[] baseStrength = new int[3];
    public static int[] countsB = new int[3];
    public static int[] attackSpeed = new int[3];
    public static int[] countsC = new int[3];
    public static int[] countsD = new int[3];
    public int[] attackBase = new int[3];
    public int[] cooldownValue = new int[3];
    public ItemGrid actionMenu;
    public ItemGrid colorFader;
    public ItemGrid equipMenu;
    public ItemGrid itemEffect;
    public ItemGrid bagMenu;
    public ItemGrid dialogPanel;
    public ItemGrid confirmMenu;
    public ItemGrid exitMenu;
    public ItemGrid helpMenu;
    public ItemGrid battleMenu;
    public ItemGrid confirmMenu2;
    public ItemGrid iceEffect;
    public ItemGrid detailMenu;
    public ItemGrid spellMenu;
    public ItemGrid gameOverPanel;
    public ItemGrid archivePanel;
    public ItemGrid dialogMenu;
    public static String[] buttonLabels;
    public String inputText2;
    public int animFrame3;
    public int menuCursorY;
    public int elapsedMs;
    public int menuScroll = 0;
    public boolean clearBackground;
    public static String[] messageLines;
    public String levelName;
    private static int lastMapId;
    private static BoundedSlots cachePool;
    public int animState;
    public BoundedSlots effectList = new BoundedSlots(20);
    public boolean buffVisible = false;
    public byte fadeAlpha;
    public boolean introDone = false;
    public int ambushChance;
    public int baseX;
    public int baseY;
    public int[] cloudX;
    public int[] cloudY;
    public int[] cloudW;
    public int[] cloudH;
    public int[] cloudColor;
    public int cloudIndex = -1;
    public boolean cloudsOn;
    public boolean cloudTopOn;
    public int cloudWidth = 48;
    public int cloudHeight = 64;
    public String pendingLevelKey = null;
    /**
     * gridX and fallCurve are the column and row of the 26 path cells and must keep the same
     * length.
     */
    public int[] gridX = new int[] { 0x15, 0x16, 0x16, 0x15, 0x15, 0x14, 0x13, 0x12,
            0x11, 0x10, 0x10, 0x11, 0x12, 0x11,
            0x10, 0x0f, 0x0e, 0x0d, 0x0e, 0x0e,
            0x0d, 0x0c, 0x0c, 0x0b, 0x0b, 0x0c };
    public int[] fallCurve = new int[] { 0x15, 0x14, 0x13, 0x13, 0x12, 0x12, 0x13,
            0x14, 0x14, 0x14, 0x13, 0x12, 0x11,
            0x10, 0x10, 0x11, 0x12, 0x11, 0x10,
            0x0f, 0x0f, 0x0f, 0x10, 0x10, 0x11,
            0x12 };
    /**
     * landTable entries are indices into gridX and fallCurve.
     */
    public int[] landTable = new int[] { 0x13, 0x0b, 6, 3, 0x16, 0x19, 0x0f };
    /**
     * gravityTable and speedTable are column and row pairs of 7 path points and must keep the same
     * length.
     */
    public int[] gravityTable = new int[] { 0x15, 0x13, 0x11, 0x0f, 0x0e, 0x0c, 0x0c };
    public int[] speedTable = new int[] { 0x13, 0x13, 0x12, 0x11, 0x0f, 0x10, 0x12 };
    public int[] indexOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * levelExp and levelHp are column and row pairs for the revealed icons.
     */
    public int[] levelExp = new int[] { 14, 18, 20, 22, 24 };
    public int[] levelHp = new int[] { 10, 12, 13, 14, 15 };
    public int[] counts;
    public boolean[] levelUnlocked;
    public int currentSlot = -1;
    /**
     * maxLevel - levelOffset indexes indexOrder, so levelOffset must stay within 0 to maxLevel.
     */
    public int maxLevel = 7;
    public int levelOffset = 0;
    public Image[] animFrames;
    public boolean dragging;
    public int fadeFrame;
    public String[] levelNames;
    public int[] levelScores;
    public Image backBuffer;
    public int lineIndex = 0;
    public int dialogLine;

    public final void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        switch (screenState) {
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
        case 18:
        case 20:
        case 22:
        case 23:
        case 37:
        case 75:
        case 120:
        case 121:
        case 122:
            // weather particles, spawned every eighth frame
            if (configMax > 0) {
                if (frameCounter2 % 8 == 0) {
                    ParticleSystem particles = null;
                    int y = 0;
                    if (configMax == 1) {
                        particles = new ParticleSystem(iconFrames, configMin, 0);
                        for (int i = 0; i < configMin; i++) {
                            y = Math.abs(random.nextInt() % screenWidth);
                            int j1;
                            if ((j1 = Math.abs(random.nextInt() % 4)) == 0) {
                                y = -1 * Math.abs(random.nextInt() % 64);
                            } else if (j1 == 3) {
                                y = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            particles.emit(i, y, (random.nextInt() % 30) - 30, -(Math.abs(random
                                    .nextInt() % 3) + 1), 8, screenHeight / 2);
                        }
                        this.effectList.add(particles);
                    } else if (configMax == 2) {
                        particles = new ParticleSystem(iconFrames, configMin, 0);
                        for (int i = 0; i < configMin; i++) {
                            y = Math.abs(random.nextInt() % screenWidth);
                            int j1;
                            if ((j1 = Math.abs(random.nextInt() % 4)) == 0) {
                                y = -1 * Math.abs(random.nextInt() % 64);
                            } else if (j1 == 3) {
                                y = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            particles.emit(i, y, -1 * Math.abs(random.nextInt() % 30), random
                                    .nextInt() % 3, 4 - i % 2, screenHeight / 2);
                        }
                        this.effectList.add(particles);
                    }
                }
            }
            // States 22 and 23 draw the world only when entered from state 16. Otherwise this
            // break also skips the radar, title and messages of this case.
            if ((screenState == 23 || screenState == 22)
                    && returnState != 16) {
                break;
            }
            // Any exception thrown while drawing the world ends that layer for this frame,
            // including the particles. The overlays after the catch are still painted.
            try {
                // tileWidth and tileHeight divide the player position further down, so a zero size
                // skips the whole world layer.
                if (this.tileWidth != 0 && this.tileHeight != 0
                        && screenState != 9) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    updateScroll();
                    drawWithShake(graphics);
                    for (int k2 = 0; k2 < this.animTick; k2++)
                        drawImage(graphics, spriteImages[k2], spriteX[k2] + offsetX, spriteY[k2] + offsetY);
                    int u1 = 0;
                    // While animCounter is not 0, a full-screen layer is drawn with animOffset as
                    // its alpha byte. animOffset rises by 2 every other frame until it reaches
                    // animCounter. u1 copies it, capped at 120, and places the armor icon below:
                    // an animOffset of 100 puts the icon at 50 minus its width minus 20.
                    if (animCounter != 0) {
                        drawBuffer(graphics, (animOffset << 24) | 394758, 0, 0,
                                screenWidth, screenHeight, false);
                        if (frameCounter2 % 2 == 0
                                && animOffset < animCounter)
                            animOffset += 2;
                        if ((u1 = animOffset) > 120)
                            u1 = 120;
                    }
                    // pulseTimer cycles through 0 to 31, and a wave is spawned once per cycle when
                    // it hits 10. The wave lands within 29 px of a point 20 px above the screen
                    // centre.
                    if (this.battleLost) {
                        if (this.pulseTimer++ > 30)
                            this.pulseTimer = 0;
                        if (this.pulseTimer == 10)
                            spawnWave((random.nextInt() % 30) + screenWidth
                                    / 2, (random.nextInt() % 30) + screenHeight / 2 - 20, 50,
                                    40, 0, 0, false);
                    }
                    // While bagFull holds, bagSize counts up to bagPage by one per frame, and the
                    // screen flashes on the odd frames of that run.
                    if (bagFull && bagSize < bagPage) {
                        // white flash on every other frame
                        if (frameCounter2 % 2 == 1) {
                            graphics.setColor(colorWhite);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        bagSize++;
                    }
                    // Clouds are upper half-arcs drawn from the last index to the first, so lower
                    // indices end up on top.
                    if (this.cloudsOn) {
                        int c1 = 0;
                        for (c1 = this.cloudX.length - 1; c1 >= 0; c1--) {
                            graphics.setColor(this.cloudColor[c1]);
                            graphics.fillArc(this.cloudX[c1] + scrollX2,
                                    this.cloudY[c1] + scrollY2, this.cloudW[c1],
                                    this.cloudH[c1], 0, 180);
                        }
                        if (this.cloudTopOn) {
                            graphics.setColor(0);
                            graphics.fillArc(this.baseX + scrollX2,
                                    this.baseY + scrollY2, this.cloudWidth,
                                    this.cloudHeight, 0, 180);
                        }
                    }
                    if (this.dragging) {
                        // glow under the tile the player stands on
                        for (int c1 = 0; c1 < this.gravityTable.length; c1++)
                            if ((player.posX + player.frameWidth / 2)
                                    / this.tileWidth == this.gravityTable[c1]
                                    && (player.posY + player.frameHeight)
                                    / this.tileHeight == this.speedTable[c1]) {
                                int glowColor = 0;
                                // The glow colour cycles through four values, one per frame.
                                switch (frameCounter2 % 4) {
                                case 0:
                                    glowColor = 15856652;
                                    break;
                                case 1:
                                    glowColor = 15060001;
                                    break;
                                case 2:
                                    glowColor = 15046945;
                                    break;
                                case 3:
                                    glowColor = 3540740;
                                    break;
                                default:
                                    break;
                                }
                                graphics.setColor(glowColor);
                                graphics.fillArc(this.gravityTable[c1] * this.tileWidth - 5
                                        + scrollX2, this.speedTable[c1] * this.tileHeight - 5
                                        + scrollY2, this.tileWidth + 10, this.tileHeight + 10,
                                        0, 360);
                                break;
                            }
                    }
                    // Consecutive path points are joined by lines through their tile centres. The
                    // loop stops one short, so the last point's image is drawn after it.
                    if (cachedImage != null) {
                        for (int c1 = 0; c1 < this.gravityTable.length - 1; c1++) {
                            graphics.setColor(colorWhite);
                            graphics.drawLine(this.gravityTable[c1] * this.tileWidth
                                    + scrollX2 + this.tileWidth / 2, this.speedTable[c1]
                                    * this.tileHeight + scrollY2 + this.tileHeight / 2,
                                    this.gravityTable[c1 + 1] * this.tileWidth + scrollX2
                                            + this.tileWidth / 2,
                                    this.speedTable[c1 + 1] * this.tileHeight + scrollY2
                                            + this.tileHeight / 2);
                            drawImage(graphics, cachedImage, this.gravityTable[c1]
                                    * this.tileWidth + scrollX2, this.speedTable[c1]
                                    * this.tileHeight + scrollY2);
                        }
                        drawImage(graphics, cachedImage, this.gravityTable[this.gravityTable.length - 1]
                                * this.tileWidth + scrollX2, this.speedTable[this.gravityTable.length - 1]
                                * this.tileHeight + scrollY2);
                    }
                    if (cachedIcons != null) {
                        // One more icon is revealed every 8 frames, up to levelExp.length, so all
                        // 5 show after about 40 frames. levelExp and levelHp are read as column
                        // and row pairs, and the icon alternates between two frames.
                        if (frameCounter2 % 8 == 0)
                            cachedOffsetX++;
                        if (cachedOffsetX > this.levelExp.length)
                            cachedOffsetX = this.levelExp.length;
                        for (int i = 0; i < cachedOffsetX; i++)
                            drawImage(graphics, cachedIcons[frameCounter2 % 2], this.levelExp[i]
                                    * this.tileWidth + scrollX2, this.levelHp[i]
                                    * this.tileHeight + scrollY2);
                    }
                    if (this.dragging) {
                        // landTable entries index the 26-entry gridX and fallCurve tables, so each
                        // entry must stay below 26. levelUnlocked needs as many entries as
                        // indexOrder.
                        for (int i = 0; i < this.indexOrder.length; i++)
                            if (!this.levelUnlocked[i])
                                drawImage(graphics, this.animFrames[i],
                                        this.gridX[this.landTable[i]] * this.tileWidth
                                                + scrollX2, this.fallCurve[this.landTable[i]]
                                                * this.tileHeight + scrollY2);
                        // With currentSlot on the last path cell, the last levelOffset entries of
                        // indexOrder are drawn at their counts position. Otherwise the first
                        // levelOffset entries are drawn.
                        if (this.currentSlot == this.gridX.length - 1
                                && this.levelOffset < this.maxLevel) {
                            for (int i = this.maxLevel - this.levelOffset; i < this.maxLevel; i++)
                                if (this.levelUnlocked[this.indexOrder[i]])
                                    drawImage(graphics, this.animFrames[this.indexOrder[i]],
                                            this.gridX[this.counts[this.indexOrder[i]]]
                                                    * this.tileWidth
                                                    + scrollX2,
                                            this.fallCurve[this.counts[this.indexOrder[i]]]
                                                    * this.tileHeight
                                                    + scrollY2);
                        } else
                            for (int i = 0; i < this.levelOffset; i++)
                                if (this.levelUnlocked[this.indexOrder[i]])
                                    drawImage(graphics, this.animFrames[this.indexOrder[i]],
                                            this.gridX[this.counts[this.indexOrder[i]]]
                                                    * this.tileWidth + scrollX2,
                                            this.fallCurve[this.counts[this.indexOrder[i]]]
                                                    * this.tileHeight + scrollY2);
                    }
                    // cachedOffsetY counts every step onto and off tile column 16, row 17, with
                    // the foot point taken 10 px below the frame bottom. From 0, entries make it
                    // odd (1, 3, 5) and exits make it even; gaugeReady lets each step fire at most
                    // one reaction.
                    if (this.gaugeImages != null) {
                        // stepping on or off tile (16, 17) advances the gauge
                        if (!this.gaugeFlash
                                && (player.posX + player.frameWidth / 2) / this.tileWidth == 16
                                && (player.posY + player.frameHeight + 10) / this.tileHeight == 17) {
                            this.gaugeFlash = true;
                            this.cachedOffsetY++;
                            this.gaugeReady = true;
                        }
                        if (this.gaugeFlash
                                && (((player.posX + player.frameWidth / 2) / this.tileWidth != 16) || ((player.posY
                                        + player.frameHeight + 10)
                                        / this.tileHeight != 17))) {
                            this.gaugeFlash = false;
                            this.cachedOffsetY++;
                            this.gaugeReady = true;
                        }
                        // The first entry (1) shows gaugeTips, and the second entry (3) shows
                        // gaugeLabels with animFrames as icons. The panel is centred vertically at
                        // 17 px per line, and the current state is kept in returnState before
                        // switching to state 14.
                        if ((this.cachedOffsetY % 6 == 1 || this.cachedOffsetY % 6 == 3)
                                && this.gaugeReady) {
                            this.gaugeReady = false;
                            this.returnState = screenState;
                            // menuCursorY is used as a display time. In the battle branch a panel
                            // closes once elapsedMs reaches it, and in state 14 a value above 0
                            // hides the continue arrow.
                            this.menuCursorY = 4500;
                            String[] lines = this.gaugeTips;
                            int w1 = screenWidth - 50;
                            if (this.cachedOffsetY % 6 == 3) {
                                lines = this.gaugeLabels;
                                w1 = screenWidth - 80;
                            }
                            this.dialogPanel = new ItemGrid(null, lines, 2,
                                    (screenHeight - lines.length * 17) / 2,
                                    lines.length, 1, w1);
                            if (this.cachedOffsetY % 6 == 3)
                                this.dialogPanel.icons = this.animFrames;
                            this.dialogPanel.selected = -1;
                            this.dialogPanel.active = false;
                            screenState = 14;
                        }
                        // The third entry (5) matches neither mod-6 case above, so only this check
                        // handles it. It loads the path and fire images, resets the progress read
                        // by the state 9 bar, and leaves for state 3.
                        if (this.cachedOffsetY == 5 && this.gaugeReady) {
                            this.gaugeReady = false;
                            cachedImage = resourceLoader.loadImage("/ball.i");
                            cachedIcons = splitImage(resourceLoader.loadImage("/fire.i"), 0, 10,
                                    17);
                            cachePool.clear();
                            cachePool.add("m");
                            lastMapId = 0;
                            setState(3);
                        }
                        // The gauge image alternates with the parity of the step count.
                        drawImage(graphics, this.gaugeImages[(this.cachedOffsetY + 1) % 2],
                                16 * this.tileWidth + scrollX2,
                                17 * this.tileHeight + scrollY2);
                    }
                    // depth is each actor's foot line (posY + frameHeight). order holds pool keys,
                    // so the keys must run from 0 to count - 1.
                    int[] depth = new int[actorPool.count];
                    int[] order = new int[actorPool.count];
                    for (int i = 0; i < depth.length; i++) {
                        depth[i] = ((Character) actorPool.getByKey(i)).posY
                                + ((Character) actorPool.getByKey(i)).frameHeight;
                        order[i] = i;
                    }
                    // selection sort by foot line, so actors further down are drawn on top
                    for (int i = 0; i < actorPool.count - 1; i++) {
                        int minDepth = depth[i];
                        int minIndex = order[i];
                        int minPos = i;
                        for (int j = i + 1; j < actorPool.count; j++)
                            if (depth[j] < minDepth) {
                                minDepth = depth[j];
                                minIndex = order[j];
                                minPos = j;
                            }
                        depth[minPos] = depth[i];
                        depth[i] = minDepth;
                        order[minPos] = order[i];
                        order[i] = minIndex;
                    }
                    for (int i = 0; i < order.length; i++) {
                        Character actor;
                        if ((actor = (Character) actorPool.getByKey(order[i])).visible
                                && isInView(actor)) {
                            actor.drawAt(graphics, scrollX2, scrollY2);
                            // && binds tighter than ||, so kinds 1 and 2 always advance drawTimer
                            // when drawn, and kind 0 only while killCount is 2. Hidden or
                            // out-of-view actors never advance.
                            if (actor.kind == 0 && this.killCount == 2
                                    || actor.kind == 1 || actor.kind == 2)
                                actor.drawTimer++;
                        }
                    }
                    if (this.ambushFlag)
                        drawImage(graphics, this.armorImage, u1 / 2
                                - this.armorImage.getWidth() - 20, 20);
                    if (this.cloudsOn) {
                        // A cloudIndex from 0 to 6 outlines that cloud and the one before it, or
                        // the base arc when the index is 0. The outline blinks every other frame
                        // and is not drawn while cloudTopOn is set.
                        if (this.cloudIndex >= 0 && this.cloudIndex < 7
                                && frameCounter2 % 2 == 0 && !this.cloudTopOn) {
                            graphics.setColor(colorWhite);
                            graphics.drawArc(this.cloudX[this.cloudIndex] + scrollX2,
                                    this.cloudY[this.cloudIndex] + scrollY2,
                                    this.cloudW[this.cloudIndex],
                                    this.cloudH[this.cloudIndex], 0, 180);
                            if (this.cloudIndex == 0)
                                graphics.drawArc(this.baseX + scrollX2, this.baseY
                                        + scrollY2, this.cloudWidth,
                                        this.cloudHeight, 0, 180);
                            else {
                                graphics.drawArc(this.cloudX[this.cloudIndex - 1]
                                        + scrollX2, this.cloudY[this.cloudIndex - 1]
                                        + scrollY2,
                                        this.cloudW[this.cloudIndex - 1],
                                        this.cloudH[this.cloudIndex - 1], 0, 180);
                            }
                        }
                    }
                    // Each used slot advances one frame per paint. effectFrame is incremented
                    // after drawing, so the check for 1 runs on the first paint.
                    for (int c3 = 0; c3 < slotCount; c3++)
                        if (slotUsed[c3]) {
                            drawImage(graphics, this.actorFrames[effectFrame[c3]],
                                    effectX2[c3] + scrollX2, effectY[c3]
                                            + scrollY2);
                            effectFrame[c3]++;
                            if (effectFrame[c3] == 1) {
                                // on the first frame, push the player back if inside the blast area
                                int left = effectX2[c3]
                                        - this.actorFrames[0].getWidth() - 5;
                                int top = effectY[c3]
                                        - this.actorFrames[0].getHeight() - 5;
                                int right = effectX2[c3]
                                        + this.actorFrames[0].getWidth() * 2 + 10;
                                int bottom = effectY[c3]
                                        + this.actorFrames[0].getHeight() * 2 + 10;
                                if (player.posX > left && player.posY > top
                                        && player.posX + player.frameWidth < right
                                        && player.posY + player.frameHeight < bottom) {
                                    // The player is moved three steps in its current action
                                    // direction, and then the action is set back.
                                    byte facing = player.action;
                                    player.setFacing(facing);
                                    moveHero(player.action);
                                    moveHero(player.action);
                                    moveHero(player.action);
                                    player.setAction(facing);
                                }
                            } else if (effectFrame[c3] >= this.actorFrames.length) {
                                // After the last frame the slot is freed. If the effect's centre
                                // lies within the box from (boxX1, boxY1) of size boxX2 by boxY2,
                                // pendingLevelKey is loaded.
                                slotUsed[c3] = false;
                                int centerX = effectX2[c3]
                                        + this.actorFrames[0].getWidth() / 2;
                                int centerY = effectY[c3]
                                        + this.actorFrames[0].getHeight() / 2;
                                if (centerX >= this.boxX1
                                        && centerX <= this.boxX1 + this.boxX2
                                        && centerY >= this.boxY1
                                        && centerY <= this.boxY1 + this.boxY2)
                                    loadResource(this.pendingLevelKey);
                            }
                        }
                    if (this.battleWon) {
                        // darken everything outside a 64x64 window around the player
                        int holeX = player.velX + player.frameWidth / 2 - 32;
                        int holeY = player.velY + player.frameHeight / 2 - 32;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, holeY);
                        graphics.fillRect(0, holeY + 64, screenWidth, screenHeight);
                        graphics.fillRect(0, holeY, holeX, 64);
                        graphics.fillRect(holeX + 64, holeY, screenWidth, screenHeight);
                        // bufferImage sits in the top-left corner of the window and is repeated at
                        // the other three corners with the shade transforms.
                        drawImage(graphics, this.bufferImage, holeX, holeY);
                        drawSprite(graphics, this.bufferImage, holeX
                                + (64 - this.bufferImage.getWidth()), holeY, shadeMid);
                        drawSprite(graphics, this.bufferImage, holeX
                                + (64 - this.bufferImage.getWidth()), holeY
                                + (64 - this.bufferImage.getHeight()), shadeMax);
                        drawSprite(graphics, this.bufferImage, holeX, holeY
                                + (64 - this.bufferImage.getHeight()), shadeMin);
                    }
                }
                for (int c3 = 0; c3 < this.effectList.count; c3++)
                    ((ParticleSystem) this.effectList.getByKey(c3)).render(graphics);
            } catch (Exception exception) {
            }
            if (itemEffect != null && screenState == 16) {
                itemEffect.paint(graphics);
                drawImage(graphics, arrowImage2, itemEffect.originX - 5,
                        itemEffect.originY + 15);
                drawSprite(graphics, arrowImage2, itemEffect.originX
                        + itemEffect.getContentWidth() - 1, itemEffect.originY + 15,
                        shadeMid);
            }
            // For its first two frames the detail view only draws a 20x20 frame at the centre and
            // leaves the switch, skipping the radar, title and messages below. The panel itself
            // appears from the third frame.
            if (detailMenu != null)
                if (this.fadeFrame <= 1) {
                    drawFrame(graphics, (screenWidth - 20) / 2,
                            (screenHeight - 20) / 2, 20, 20, true);
                    this.fadeFrame++;
                    break;
                } else
                    drawDetailPanel(graphics);
            if (this.showRadar) {
                // minimap with a line from the player's dot to its centre
                radarX = screenWidth - 10 - 15;
                radarY = 25;
                int left = screenWidth - 10 - 30;
                graphics.setColor(65280);
                graphics.fillArc(left - 2, 8, 34, 34, 0, 360);
                int originX = left + this.cameraX;
                int originY = 10 + this.cameraY;
                int dotX = originX + (radarX - left - player.posX / this.tileWidth);
                int dotY = originY + (radarY - 10 - player.posY / this.tileHeight);
                graphics.setClip(left + 2, 12, 26, 26);
                graphics.setColor(colorRed);
                graphics.drawLine(dotX, dotY, radarX, radarY);
                graphics.drawArc(dotX, dotY, 1, 1, 0, 360);
                graphics.drawArc(dotX - 1, dotY - 1, 2, 2, 0, 360);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (this.levelName != null)
                drawOutlinedText(graphics, this.levelName, 105, 2, 0,
                        16776960);
            // The buff image bobs by 0 to 4 px with frameCounter.
            if (buffActive && screenState != 15)
                drawImage(graphics, this.backBuffer2, player.velX + 1,
                        player.velY - 6 + frameCounter % 5);
            if (equipOpen) {
                graphics.setColor(colorWhite);
                // The time shown is (equipCursor - bulletCount) / 10 with integer division, so 95
                // shows 9.
                graphics.drawString("剩余时间："
                        + ((equipCursor - bulletCount) / 10), 70, 190, 20);
            }
            // phase is the streak shown in battle. At 10 and at 20 a message is shown once, and
            // paused2 and flagG latch so it is not posted again every frame.
            if (phase >= STATE_SELECT && !paused2) {
                showMessage("连胜已达10次，现在开始您得到的经验值变为平时1.5倍！",
                        3000);
                paused2 = true;
            }
            if (phase >= STATE_DETAIL && !flagG) {
                showMessage("连胜已达20次，现在开始您得到的经验值变为平时2倍！", 3000);
                flagG = true;
            }
            if (flags[3]) {
                drawImage(graphics, this.frameImage, 3, 3);
                // designWidth and designHeight act as time thresholds here. Below 600 shows
                // portrait 0, 600 to 899 shows portrait 1, and 900 or more shows portrait 2. A
                // mode outside 0 to 2 shows no bonus icon.
                if (elapsedTime < designWidth) {
                    drawImage(graphics, heroFrames[0], 7, 8);
                } else if (elapsedTime >= designWidth
                        && elapsedTime < designHeight) {
                    drawImage(graphics, heroFrames[1], 7, 8);
                } else if (elapsedTime >= designHeight) {
                    drawImage(graphics, heroFrames[2], 7, 8);
                }
                if (mode == 0) {
                    drawImage(graphics, bonusIcons[0], 28, 7);
                } else if (mode == 1) {
                    drawImage(graphics, bonusIcons[1], 28, 7);
                } else if (mode == 2) {
                    drawImage(graphics, bonusIcons[2], 28, 7);
                }
            }
            break;
        case 123: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, clipX);
            // clipX is the height of the pause area. Lines are 22 px apart and centred in it, e.g.
            // 5 lines in 320 px start at y 105.
            String[] t_messageLines = wrapText("游戏暂停\n" + "按左软键返回\n\n"
                    + "如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);
            for (int i = 0; i < t_messageLines.length; i++) {
                drawOutlinedText(graphics, t_messageLines[i],
                        (screenWidth - smallFont.stringWidth(t_messageLines[i]))
                                / 2, (clipX - t_messageLines.length * 22)
                                / 2 + i * 22, 16776960, 0);
            }
            break;
        }
        default:
            break;
        }
        // The equip menu is painted after the world so it lies on top.
        switch (screenState) {
        case 22:
            equipMenu.paint(graphics);
            break;
        default:
            break;
        }
        switch (screenState) {
        case 9: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // saveSlots is the divisor below, so a count of 0 or less draws only black and
            // returns, skipping every later pass.
            if (saveSlots <= 0)
                return;
            graphics.setColor(16768000);
            // The bar width is lastMapId * 115 / saveSlots, capped at 115: 3 of 6 gives 57 px. The
            // marker uses 120 and cycles through three frames.
            int width = (lastMapId * 115) / saveSlots;
            if (width > 115) {
                width = 115;
            }
            if (cachePool != null) {
                graphics.fillRect(scrollX + 6, scrollY + screenHeight
                        / 2, width, 12);
            }
            drawFrame(graphics, scrollX + 4, scrollY + screenHeight / 2, 120,
                    13, false);
            int frame = frameCounter % 3;
            int markerX = (lastMapId * 120) / saveSlots;
            if (markerX > 120) {
                markerX = 120;
            }
            if (cachePool != null && tileImages[0][frame] != null) {
                drawSprite(graphics, tileImages[0][frame], scrollX
                        + markerX, scrollY + screenHeight / 2 - 45,
                        shadeMid);
            }
            break;
        }
        case 12: {
            int roleId = findRoleIdByName(this.inputText2);
            int roleWidth = 0;
            Character role = null;
            if (roleId >= 0) {
                role = getRoleById(roleId);
                roleWidth = role.frameWidth;
            }
            drawFrame(graphics, 2, screenHeight - 56, screenWidth - 4, 45, true);
            // The name box is as wide as the text plus the portrait plus 14 px.
            drawFrame(graphics, 2, screenHeight - 80,
                    measureText(this.inputText2, smallFont) + roleWidth + 14, 25,
                    true);
            if (roleId >= 0) {
                graphics.setClip(6, screenHeight - 76,
                        role.frameWidth, 18);
                int frame = 0 * role.stateB;
                if (frame >= role.frames.length) {
                    frame = role.frames.length - 1;
                }
                drawImage(graphics, role.frames[frame], 6, screenHeight - 76);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            drawOutlinedText(graphics, this.inputText2, 8 + roleWidth + 3,
                    screenHeight - 75, colorWhite, 0);
            int shown = 0;
            // At most two button lines are shown from menuScroll on, 18 px apart.
            for (int line = this.menuScroll; line < buttonLabels.length; line++) {
                drawOutlinedText(graphics, buttonLabels[line], 9, screenHeight
                        - 67 + 17 + (line - this.menuScroll) * 18, 0, colorWhite);
                shown++;
                if (shown >= 2) {
                    break;
                }
            }
            drawImage(graphics, adImage, screenWidth / 2, screenHeight - 20
                    + this.animFrame3);
            break;
        }
        case 14:
        case 37:
            if (this.spellMenu != null) {
                this.spellMenu.paint(graphics);
                // The name box and member icons appear only from animFrame 3. Icons are spaced by
                // their width plus 4, and the current member is framed.
                if (this.spellMenu.animFrame >= 3) {
                    int x1 = this.spellMenu.originX;
                    int y1 = this.spellMenu.originY;
                    String name2 = ((Character) heroList
                            .getByKey(currentMember)).title;
                    drawFrame(graphics, x1, y1 - 25, smallFont.stringWidth(name2) + 4,
                            24, true);
                    drawOutlinedText(graphics, name2, x1 + 2, y1 - 22, colorRed,
                            colorWhite);
                    for (int i = 0; i < this.tileImages[1].length; i++) {
                        if (i == currentMember) {
                            drawFrame(graphics, this.spellMenu.originX + i
                                    * (this.tileImages[1][i].getWidth() + 4) + 3,
                                    this.spellMenu.originY + 3, this.tileImages[1][i].getWidth() + 3,
                                    (this.tileImages[1][i].getHeight()) + 4,
                                    false);
                        }
                        drawImage(graphics, this.tileImages[1][i],
                                this.spellMenu.originX + i * (this.tileImages[1][i].getWidth() + 4) + 5,
                                this.spellMenu.originY + 4);
                    }
                }
            }
            if (this.dialogPanel != null) {
                if (this.clearBackground) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // The panel is skipped when cachedOffsetY is negative, or when it is 0 and
                // messageLines is empty. This break leaves the switch.
                if (this.cachedOffsetY != 0
                        || messageLines.length <= 0)
                    if (this.cachedOffsetY <= 0) {
                        break;
                    }
                this.dialogPanel.paint(graphics);
                // The continue arrow shows only when no display time is set and the panel
                // animation is past frame 2.
                if (this.menuCursorY <= 0) {
                    if (this.dialogPanel.animFrame > 2) {
                        drawImage(graphics, adImage, this.dialogPanel.originX
                                + this.dialogPanel.getContentWidth() - 10,
                                this.dialogPanel.originY
                                        + this.dialogPanel.getContentHeight()
                                        - 18 + frameCounter % 3);
                    }
                }
            }
            break;
        case 18:
            if (this.bagMenu != null)
                this.bagMenu.paint(graphics);
            break;
        case 19:
        case 23:
        case 32:
        case 38:
            // State 23 draws the battle only when entered from state 19.
            if (screenState == 19 || screenState == 32
                    || screenState == 38
                    || (this.returnState == 19 && (screenState == 23
                            || screenState == 22))) {
                drawBuffer(graphics, this.animState, 0, 0,
                        barImage.getWidth(), barImage.getHeight(), true);
                paintBattle(graphics);
                if (this.buffVisible && this.dialogMenu != null)
                    this.dialogMenu.paint(graphics);
                if (this.battleMenu != null) {
                    this.drawAllowed = false;
                    this.battleMenu.paint(graphics);
                }
                if (this.spellMenu != null)
                    this.spellMenu.paint(graphics);
                if (this.detailMenu != null) {
                    if (this.fadeFrame <= 1) {
                        this.fadeFrame++;
                    } else
                        drawDetailPanel(graphics);
                }
                if (this.dialogPanel != null) {
                    this.dialogPanel.paint(graphics);
                    // A timed panel closes once the frame delays add up to menuCursorY, e.g. 4500
                    // at 50 ms per frame is 90 frames. Focus then returns to the menu named by
                    // returnState.
                    this.elapsedMs += frameDelay;
                    if (this.elapsedMs >= this.menuCursorY) {
                        this.elapsedMs = 0;
                        this.dialogPanel = null;
                        System.gc();
                        if (this.returnState == 19
                                && this.battleMenu != null)
                            this.battleMenu.focus();
                        if (this.returnState == 32 && this.spellMenu != null)
                            this.spellMenu.focus();
                    }
                }
                if (this.confirmMenu2 != null)
                    this.confirmMenu2.paint(graphics);
            }
            // The streak counter is drawn in all four states, even when the battle itself is not.
            graphics.setColor(255, 255, 255);
            graphics.drawString("连胜：" + phase, 100, 3, 20);
            break;
        case 20: {
            if (this.fadeFrame <= 1) {
                drawFrame(graphics, (screenWidth - 20) / 2,
                        (screenHeight - 20) / 2, 20, 20, true);
                this.fadeFrame++;
                break;
            }
            // scrollY is shifted up 10 for this panel and must be restored before the menu below
            // is painted.
            int savedScrollY = scrollY;
            scrollY -= 10;
            drawFrame(graphics, scrollX, scrollY, 128, 126, true);
            for (int i = 0; i < this.tileImages[1].length; i++) {
                if (i == currentMember) {
                    drawFrame(graphics, scrollX + 7 + i * 20 - 2, scrollY + 7
                            - 2, this.tileImages[1][i].getWidth() + 4,
                            (this.tileImages[1][i].getHeight()) + 4,
                            false);
                }
                drawImage(graphics, this.tileImages[1][i], scrollX + 7 + i
                        * 20, scrollY + 7);
            }
            drawImage(graphics, this.dirIcons[1], scrollX + 7, scrollY + 28);
            drawImage(graphics, this.dirIcons[2], scrollX + 7, scrollY + 40);
            drawOutlinedText(graphics, ((Character) heroList
                    .getByKey(currentMember)).title, scrollX + 76, scrollY
                    + 5, colorRed, colorWhite);
            drawImage(graphics, this.dirIcons[3], scrollX + 60, scrollY + 23);
            this.iceEffect.paint(graphics);
            drawDigits(graphics, numberImage, this.ammo + "", scrollX
                    + 23, scrollY + 28, 6, 0);
            // The stat arrays are indexed by hero kind and hold three entries, so kind must stay
            // within 0 to 2. Rows are 12 px apart from offset 42.
            byte kind = ((Character) heroList.getByKey(currentMember)).kind;
            drawDigits(graphics, numberImage, this.atkValues[kind] + "",
                    scrollX + 29, scrollY
                            + 42, 6, 0);
            drawDigits(graphics, numberImage, this.defenseStats[kind]
                    + "", scrollX + 29, scrollY
                    + 42 + 12, 6, 0);
            drawDigits(graphics, numberImage, this.attackBase[kind] + "",
                    scrollX + 29, scrollY
                            + 42 + 24, 6, 0);
            drawDigits(graphics, numberImage,
                    this.cooldownValue[kind] + "", scrollX
                            + 29, scrollY + 42
                            + 36, 6, 0);
            drawDigits(graphics, numberImage, countsD[kind] + "",
                    scrollX + 29, scrollY
                            + 42 + 48, 6, 0);
            drawDigits(graphics, numberImage, baseStrength[kind]
                    + "/" + countsB[kind], scrollX + 29, scrollY
                    + 42 + 60, 6, 0);
            drawDigits(graphics, numberImage, attackSpeed[kind]
                    + "/" + countsC[kind], scrollX + 29, scrollY
                    + 42 + 72, 6, 0);
            scrollY = savedScrollY;
            if (this.actionMenu != null)
                this.actionMenu.paint(graphics);
            if (this.hoverIndex == 25) {
                if (this.actionMenu != null) {
                    this.actionMenu = null;
                    System.gc();
                }
                this.fullRedraw = false;
            }
            break;
        }
        case 75:
            this.colorFader.paint(graphics);
            // As with the detail panel, the bars appear only from the third frame.
            if (this.fadeFrame <= 1) {
                this.fadeFrame++;
                break;
            }
            drawColorBars(graphics, screenWidth / 2 - 10, screenHeight / 2
                    - 57);
            break;
        case 120:
            if (this.helpMenu != null)
                this.helpMenu.paint(graphics);
            break;
        case 121:
            if (this.exitMenu != null)
                this.exitMenu.paint(graphics);
            break;
        case 122:
            if (this.confirmMenu != null)
                this.confirmMenu.paint(graphics);
            break;
        default:
            break;
        }
        switch (screenState) {
        case 10: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.backBuffer == null)
                return;
            Graphics g2 = this.backBuffer.getGraphics();
            if (this.introDone) {
                // typewriter text, 11 characters per line
                if (this.levelNames != null
                        && this.ambushChance <= this.levelNames.length
                        && this.levelNames[this.ambushChance - 1] != null
                        && this.levelScores[this.ambushChance - 1] < this.levelNames[this.ambushChance - 1]
                                .length()) {
                    this.lineIndex = this.levelScores[this.ambushChance - 1]
                            / 11;
                    this.shopPos = this.levelScores[this.ambushChance - 1] % 11;
                    if (this.lineIndex > 4 && this.shopPos == 0) {
                        if (recordSlot < 7) {
                            recordSlot++;
                            frameCounter = 0;
                            // Anchor 20 is TOP|LEFT.
                            graphics.drawImage(this.backBuffer, 0, 0, 20);
                            return;
                        }
                        recordSlot = 0;
                        this.dialogChar++;
                    }
                    g2.setColor(0);
                    g2.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.cloudImage != null) {
                        g2.drawImage(this.cloudImage,
                                (screenWidth - this.cloudImage.getWidth()) / 2,
                                20, 20);
                    }
                    g2.setColor(colorRed);
                    g2.setFont(smallFont);
                    g2.setClip(0, 90, screenWidth, screenHeight - 90);
                    this.lineIndex = this.levelScores[this.ambushChance - 1] / 11;
                    this.shopPos = this.levelScores[this.ambushChance - 1] % 11;
                    if (this.lineIndex >= 0 && this.shopPos >= 0) {
                        // Lines from dialogChar up to the one before lineIndex are drawn in full,
                        // 18 px apart from y 90. The clip set above keeps text out of the top 90
                        // px, where the title image sits.
                        for (int i = this.dialogChar; i <= this.lineIndex - 1; i++) {
                            drawOutlinedText(g2,
                                    "" + this.levelNames[this.ambushChance - 1]
                                            .substring(i * 11, i * 11 + 11),
                                    20, 90 + (i - this.dialogChar) * 18, 150,
                                    colorWhite);
                        }
                        drawOutlinedText(g2, ""
                                + this.levelNames[this.ambushChance - 1].substring(
                                        this.lineIndex * 11, this.lineIndex * 11
                                                + this.shopPos + 1), 20, 90
                                + (this.lineIndex - this.dialogChar) * 18,
                                150, colorWhite);
                    }
                    frameCounter = 0;
                    this.levelScores[this.ambushChance - 1]++;
                }
                if (this.backBuffer != null) {
                    graphics.drawImage(this.backBuffer, 0, 0, 20);
                    // Only pass 1 draws. It writes the partial line into the back buffer after
                    // that buffer has been blitted, so this text appears from the next frame.
                    if (this.ambushChance <= this.levelNames.length
                            && this.levelScores[this.ambushChance - 1] < this.levelNames[this.ambushChance - 1]
                                    .length() - 1) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                int zero = 0;
                                if (this.lineIndex > 0) {
                                    zero = this.lineIndex * 11;
                                }
                                drawOutlinedText(g2, ""
                                        + this.levelNames[this.ambushChance - 1]
                                                .substring(
                                                        zero,
                                                        this.lineIndex
                                                                * 11
                                                                + this.shopPos
                                                                + 1),
                                        20, 90
                                                + (this.lineIndex - this.dialogChar) * 18,
                                        150, colorWhite);
                            }
                        }
                    }
                }
                // After the whole text is revealed, dialogLine counts frames, and the fade starts
                // after ambushChance * 20 frames, e.g. 40 frames for the second text.
                if (this.levelScores[this.ambushChance - 1] >= this.levelNames[this.ambushChance - 1].length()) {
                    this.dialogLine++;
                    if (this.dialogLine >= this.ambushChance * 20) {
                        // fadeAlpha is a byte stepping by 8 from 0. Its alpha byte runs 0x00 to
                        // 0x78, wraps to -128 to give 0x80 to 0xF8, and once it reaches -8 it is
                        // pinned at -1, so the white overlay stays at 0xFF.
                        if (this.fadeAlpha > -10 && this.fadeAlpha < 0) {
                            this.fadeAlpha = -1;
                        } else {
                            this.fadeAlpha += 8;
                        }
                        drawBuffer(graphics, (this.fadeAlpha << 24) | 16777215,
                                0, 0, screenWidth, screenHeight, false);
                        return;
                    }
                    frameCounter = 0;
                    return;
                }
            }
            break;
        }
        case 100:
            graphics.setColor(colorWhite);
            // The screen is white for the first 25 frames and black after that. Anchor 3 centres
            // the image on the screen.
            if (frameCounter >= 25)
                graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.cloudImage != null) {
                graphics.drawImage(this.cloudImage, screenWidth / 2,
                        screenHeight / 2, 3);
                return;
            }
            break;
        case 101: {
            graphics.drawImage(this.backgroundImage4, 0, 0, 20);
            graphics.drawImage(this.lastFrame, 0, 0, 20);
            String goodName = this.archivePanel.items[this.archivePanel
                    .getSelectedIndex()];
            int textWidth = measureText(goodName, smallFont);
            int textX = (screenWidth - textWidth) / 2;
            // The two arrows move in and out by up to 2 px with frameCounter, around the centred
            // name.
            drawImage(graphics, this.altImage, textX - 10 + (frameCounter % 3),
                    178);
            drawSprite(graphics, this.altImage, textX + 5 - (frameCounter % 3)
                    + textWidth, 178, shadeMid);
            // The entry at skipIndex shows the placeholder text in yellow instead of a name.
            if (this.archivePanel.getSelectedIndex() == this.archivePanel.skipIndex) {
                drawOutlinedText(graphics, "没有存档", textX, 175, 0, colorYellow);
                return;
            }
            drawOutlinedText(graphics, goodName, textX, 175, 0, colorWhite);
            return;
        }
        case 102:
            graphics.setColor(0);
            graphics.drawImage(this.backgroundImage4, 0, 0, 20);
            graphics.drawImage(this.bgImage2, (screenWidth - this.bgImage2.getWidth()) / 2, 15, 20);
            this.gameOverPanel.paint(graphics);
            break;
        default:
            break;
        }
    }
}
