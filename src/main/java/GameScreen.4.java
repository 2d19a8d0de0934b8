import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Every key press goes through one state machine on screenState, and all menus,
 * panels and shared game state live in static or instance fields here.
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
    public static int maxTime = 1200;
    public static int stage = 0;
    public static boolean inSpecialMode = false;
    public static boolean inBattle = false;
    public static byte mode = 0;
    public static boolean paused2 = false;
    public static Image[] hudImages;
    public static Image[] heroFrames;
    public static Image logoImage;
    public static Image bgImage;
    public static Image cursorImage;
    public static Image titleImage;
    public static Image fontImage;
    public static Image shadowImage;
    public Image frameImage;
    public static boolean bonusActive = false;
    public static boolean buffActive = false;
    public static boolean dialogMode = false;
    public static boolean canUseAll = false;
    public static boolean gameOver2 = false;
    public boolean dirty2 = false;
    public int hoverIndex;
    public boolean fullRedraw;
    public static int[] spriteY = new int[((GameScreen) null).maxSprites];
    /**
     * This packs four 0..255 components into one int, highest byte first. For example 255, 16, 32,
     * 64 gives 0xFF102040. Reading a member through a null reference only avoids throwing when
     * that member is static.
     */
    public static int packedColor = ((GameScreen) null).alpha * 16777216 + ((GameScreen) null).colorGreen * 65536 + ((GameScreen) null).colorBlue * 256 + ((GameScreen) null).blue;
    public int animTimer = 0;
    /**
     * These are the y positions of the five equipment slots. They are indexed by animTimer in
     * state 20 and anchor the popup there, so there must be one entry per slot (five).
     */
    public static int[] menuYPositions = { 14, 34, 61, 50, 80 };
    public static byte[] cellFlags2;
    /**
     * These are the labels of the five columns of the 1x5 item grid built for state 16.
     */
    public static final String[] statusTabs = { "属性", "物品", "技能", "任务", "系统" };
    public static byte screenState;
    public static Image numberImage;
    public static Image arrowImage;
    public Image arrowImage2;
    public Image altImage;
    public Image bgImage2;
    public Image barImage;
    public Image arrowImage3;
    public int progressIndex;
    public Image[] dirIcons = new Image[4];
    public Image[][] tileImages = new Image[3][1];
    public static ResourceLoader resourceLoader;
    public static ResourceLoader imageLoader;
    public byte returnState;
    public int autoMode;
    public static Character player;
    public static BoundedSlots heroList = new BoundedSlots(3);
    public static Character[] heroes;
    public static Character[] enemies;
    public static int scrollY2;
    public int mapCols;
    public int tileWidth;
    public int tileHeight;
    public static boolean flashOn;
    public static boolean isRightHeld;
    public static boolean fadeOn;
    public static boolean blinkOn;
    public static boolean busy;
    public boolean drawAllowed;
    public int selectedSlot;
    public boolean blocked;
    public static int frameCounter;
    public boolean canTrade;
    public static String[] armKeys;
    public static String[] armValues;
    public static String[] questNames;
    public boolean attackActive;
    public int currentMember = 0;
    /**
     * Rows of cellFlags and battleState, and entries of atkValues and attackSpeed, are indexed by
     * a hero's kind, so kind must stay within 0..2. Each cellFlags row holds five slots; a
     * negative entry means the slot is empty.
     */
    public static byte[][] cellFlags = new byte[3][5];
    public static int[] itemCounts;
    public int[] atkValues = new int[3];
    public static int[] attackSpeed = new int[3];
    public ItemGrid actionMenu;
    public ItemGrid colorFader;
    public ItemGrid equipMenu;
    public ItemGrid itemEffect;
    public ItemGrid bagMenu;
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
    public static String[] itemNames2;
    public int menuScroll = 0;
    public static int phase2;
    public int[] attackerIndexes;
    public int selectedEnemy = -1;
    public BoundedSlots effectList = new BoundedSlots(20);
    public boolean buffVisible = false;
    public int inputCooldown = 0;
    public byte[][] battleState = new byte[3][5];
    public String[] actionTexts;
    public int[] eventTimes;
    public int ambushChance;
    /**
     * gridX and fallCurve are parallel, 26 entries each. An entry of landTable picks one position
     * from both, so every landTable value must stay below 26.
     */
    public int[] gridX = { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
            11, 12 };
    public int[] fallCurve = { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
            17, 18 };
    /**
     * landTable, indexOrder, counts and levelUnlocked all share the index range 0..6, which
     * matches the initial maxLevel of 7.
     */
    public int[] landTable = { 19, 11, 6, 3, 22, 25, 15 };
    public int[] indexOrder = { 0, 1, 2, 3, 4, 5, 6 };
    public int[] counts;
    public boolean[] levelUnlocked;
    public int currentSlot = -1;
    public int maxLevel = 7;
    public int levelOffset = 0;
    public boolean dragging;
    public int fadeFrame;
    public boolean fadeActive;
    public int fadeStep2;
    public boolean canPlace = true;
    public boolean enemyAttacking;
    public boolean allSelected = false;

    /**
     * Keys are ignored while busy is set. Some branches set busy and leave it set, so input stays
     * blocked until something clears it.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (busy) {
            return;
        }
        // Key 42 is the '*' key. The collection runs before the state switch, so it also happens
        // in states that use '*' for something else.
        if (keyCode == 42) {
            System.gc();
        }
        switch (screenState) {
            case 10:
                busy = true;
                // Jumps the timed sequence to 16 past the last event time, so the sequence ends at
                // once. busy stays set here.
                frameCounter = this.eventTimes[this.actionTexts.length - 1] + 16;
                this.ambushChance = this.actionTexts.length;
                break;
            case 11:
                if (this.attackActive) {
                    return;
                }
                switch (keyCode) {
                    case -7: {
                        // Opens the five-tab item grid. Icons are 24x24 slices, the selected ones
                        // 32x32. Keys in state 16 are then routed to this grid.
                        this.arrowImage2 = imageLoader.loadImage("/la.i");
                        Image[] images = ScreenCanvas.sliceImage(imageLoader.loadImage("/i.i"), 0, 24, 24);
                        this.itemEffect = new ItemGrid(images, 0, 60, 1, 5);
                        this.itemEffect.cellWidth = 32;
                        this.itemEffect.cellHeight = 32;
                        this.itemEffect.labels = statusTabs;
                        this.itemEffect.framed = false;
                        this.itemEffect.selectedIcons = ScreenCanvas.sliceImage(imageLoader.loadImage("/ib.i"), 0, 32, 32);
                        this.itemEffect.icons = images;
                        this.itemEffect.focus();
                        this.itemEffect.rebuild();
                        screenState = 16;
                        return;
                    }
                    case -6:
                        initMainMenu();
                        returnState = 11;
                        break;
                    case -5:
                    case 53:
                        // phase2 must be 5, which confirmEquip sets. The role in selectedSlot must
                        // exist and have positive attack, and no battle menu may be open.
                        if (phase2 == 5 && !this.blocked && getRoleById(this.selectedSlot) != null && this.battleMenu == null && getRoleById(this.selectedSlot).attack > 0) {
                            if (getRoleById(this.selectedSlot).canMove) {
                                getRoleById(this.selectedSlot).setFacing(player.action);
                            }
                            // While any of the three special modes is active, roles of these
                            // eleven kinds cannot be opened. Keep this list in step with the
                            // dirty2 checks below.
                            if ((bonusActive || buffActive || dialogMode)
                                    && (getRoleById(this.selectedSlot).kind == 17 || getRoleById(this.selectedSlot).kind == 18
                                    || getRoleById(this.selectedSlot).kind == 19 || getRoleById(this.selectedSlot).kind == 22
                                    || getRoleById(this.selectedSlot).kind == 23 || getRoleById(this.selectedSlot).kind == 29
                                    || getRoleById(this.selectedSlot).kind == 33 || getRoleById(this.selectedSlot).kind == 34
                                    || getRoleById(this.selectedSlot).kind == 35 || getRoleById(this.selectedSlot).kind == 36
                                    || getRoleById(this.selectedSlot).kind == 39)) {
                                return;
                            }
                            if (getRoleById(this.selectedSlot).portrait != null) {
                                if (getRoleById(this.selectedSlot).kind == 17) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 18) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 19) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 22) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 23) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 29) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 33) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 34) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 35) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 36) {
                                    this.dirty2 = true;
                                }
                                if (getRoleById(this.selectedSlot).kind == 39) {
                                    this.dirty2 = true;
                                }
                                loadSelectedImage(resourceLoader,
                                        getRoleById(this.selectedSlot).portrait);
                            }
                            setState(3);
                        }
                        // canPlace is cleared first, so each key press places at most once until
                        // something sets it again.
                        if (this.dragging && this.canPlace) {
                            this.canPlace = false;
                            // Tile under the player's feet: horizontal centre and bottom edge. For
                            // example posX 100, frameWidth 24, tileWidth 16 gives (100 + 12) / 16
                            // = 7.
                            int tileX = (player.posX + player.frameWidth / 2) / this.tileWidth;
                            int tileY = (player.posY + player.frameHeight) / this.tileHeight;
                            // At the last grid point only the tail of indexOrder is checked,
                            // indexes maxLevel - levelOffset up to maxLevel - 1. Elsewhere only
                            // the first levelOffset entries are checked.
                            if (this.currentSlot == this.gridX.length - 1 && this.levelOffset < this.maxLevel) {
                                for (int i = this.maxLevel - this.levelOffset; i < this.maxLevel; i++) {
                                    if (this.counts[this.indexOrder[i]] == this.landTable[this.indexOrder[i]]
                                            && tileX == this.gridX[this.landTable[this.indexOrder[i]]]
                                            && tileY == this.fallCurve[this.landTable[this.indexOrder[i]]]) {
                                        this.levelUnlocked[this.indexOrder[i]] = false;

                                        // Removes entry i by shifting the rest left and adding 1
                                        // to each shifted entry's count. For example, removing i =
                                        // 2 from {0..6} gives {0,1,3,4,5,6,6}, and counts[3..6]
                                        // each grow by 1. The stale last slot drops out when
                                        // maxLevel shrinks.
                                        for (int j = i; j < this.maxLevel - 1; j++) {
                                            this.indexOrder[j] = this.indexOrder[j + 1];
                                            this.counts[this.indexOrder[j]]++;
                                        }

                                        this.maxLevel--;
                                        this.levelOffset--;
                                    }
                                }
                                return;
                            }

                            for (int i = 0; i < this.levelOffset; i++) {
                                if (this.counts[this.indexOrder[i]] == this.landTable[this.indexOrder[i]]
                                        && tileX == this.gridX[this.landTable[this.indexOrder[i]]]
                                        && tileY == this.fallCurve[this.landTable[this.indexOrder[i]]]) {
                                    this.levelUnlocked[this.indexOrder[i]] = false;

                                    for (int j = i; j < this.levelOffset - 1; j++) {
                                        this.indexOrder[j] = this.indexOrder[j + 1];
                                        this.counts[this.indexOrder[j]]++;
                                    }

                                    this.maxLevel--;
                                    this.levelOffset--;
                                }
                            }
                        }
                        break;
                    case -4:
                    case 57:
                        // Each of the four keys sets two of the four held-direction flags, for
                        // example '9' sets isRightHeld and blinkOn. keyReleased clears all four at
                        // once.
                        isRightHeld = true;
                        blinkOn = true;
                        player.engaged = true;
                        break;
                    case -3:
                    case 49:
                        flashOn = true;
                        fadeOn = true;
                        player.engaged = true;
                        break;
                    case -2:
                    case 55:
                        isRightHeld = true;
                        fadeOn = true;
                        player.engaged = true;
                        break;
                    case -1:
                    case 51:
                        flashOn = true;
                        blinkOn = true;
                        player.engaged = true;
                        break;
                    case 35:
                        // Each mode has its own unlock flag and its own active state. The shrink
                        // menu opens only for the current mode, when that mode is unlocked and not
                        // already active.
                        if (mode == 2 && !bonusActive && flags[2]) {
                            initShrinkMenu();
                            return;
                        }

                        if (mode == 1 && !buffActive && flags[1]) {
                            initShrinkMenu();
                            return;
                        }

                        if (mode == 0 && !dialogMode && flags[0]) {
                            initShrinkMenu();
                            return;
                        }
                        break;
                    case 42:
                        // Because && binds tighter than ||, canUseAll only matters for buffActive.
                        // bonusActive or dialogMode alone is enough.
                        if (bonusActive || dialogMode || buffActive && !canUseAll) {
                            initTransformMenu();
                            return;
                        }
                        break;
                    case 56:
                        if (flags[4]) {
                            rotateMembersBackward();
                            return;
                        }
                }
                break;
            case 12:
                if (this.isActionKey(keyCode)) {
                    // Each action key advances two lines. Once the scroll passes the last name,
                    // control returns to state 11 with returnState 12.
                    this.menuScroll += 2;
                    if (this.menuScroll >= itemNames2.length) {
                        returnState = 12;
                        setState(3);
                        screenState = 11;
                        return;
                    }
                }
                break;
            case 16:
                // Keys are dropped until the grid's opening animation is past frame 3. The same
                // check guards the other animated panels.
                if (this.itemEffect.animFrame <= 3) {
                    return;
                }

                this.itemEffect.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.arrowImage2 = null;
                    this.itemEffect = null;
                    screenState = 11;
                    return;
                }
                break;
            case 18:
                this.bagMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.bagMenu = null;
                    System.gc();
                    // This panel can be opened from the item grid or from elsewhere, so focus only
                    // goes back to the item grid if it still exists.
                    if (this.itemEffect != null) {
                        this.itemEffect.focus();
                    }
                    screenState = returnState;
                    return;
                }
                break;
            case 19: {
                // While the buff display is shown, any key only resets the cooldown.
                if (this.buffVisible) {
                    this.inputCooldown = 0;
                    return;
                }

                boolean handled = false;
                busy = true;
                this.moveSelection(enemies, keyCode);
                if (this.selectedEnemy != -1 && this.battleMenu != null) {
                    switch (keyCode) {
                        case -7:
                            this.clearSelection(this.enemyAttacking);
                            this.battleMenu.focus();
                            this.battleMenu.active = true;
                            this.drawAllowed = true;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Confirming a target leaves busy set and hands over to state 52.
                            // Every other path in this state clears busy below.
                            busy = true;
                            handled = true;
                            enemies[this.selectedEnemy].targeted = false;
                            this.battleMenu = null;
                            System.gc();
                            this.drawAllowed = true;
                            changeState(52);
                    }
                }

                if (handled) {
                    return;
                }

                if (this.battleMenu != null && this.battleMenu.active) {
                    this.battleMenu.handleKey(keyCode);
                }

                busy = false;
                return;
            }
            case 20:
                if (this.iceEffect.animFrame <= 3) {
                    return;
                }

                this.iceEffect.handleKey(keyCode);
                // Both the soft directions and the 2/4/6/8 keys move here. '4' and '6' step the
                // slot back and forward; up and down take the slot selected in the grid.
                if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
                    this.hoverIndex = 0;
                    if (keyCode == -3 || keyCode == 52) {
                        this.cycleItem(-1);
                    } else if (keyCode == -4 || keyCode == 54) {
                        this.cycleItem(1);
                    } else {
                        this.animTimer = this.iceEffect.getSelectedIndex();
                    }

                    byte kind = getHero(this.currentMember).kind;
                    byte itemId;
                    // The slot must hold an item id from 0 to itemCounts.length - 1; anything else
                    // shows no popup.
                    if ((itemId = cellFlags[kind][this.animTimer]) >= 0 && itemId < itemCounts.length) {
                        if (this.actionMenu != null) {
                            // A popup still in its opening animation is not replaced. The key is
                            // dropped before the equip icons refresh.
                            if (this.actionMenu.animFrame <= 3) {
                                return;
                            }

                            this.actionMenu = null;
                        }

                        int requiredLevel = readMapCell(itemId, 4);
                        String text = new StringBuffer()
                                .append(armKeys[itemId])
                                .append("：")
                                .append(armValues[itemId])
                                .append("\n")
                                .append("等级要求：")
                                .append(requiredLevel)
                                .append("\n")
                                .toString();
                        int style = 1;
                        // Style -1 marks success. It is used when the hero's atkValues entry
                        // reaches the level the item requires.
                        if (this.atkValues[kind] >= requiredLevel) {
                            style = -1;
                            text = new StringBuffer().append(text).append("装备使用成功").toString();
                        } else {
                            text = new StringBuffer().append(text).append("装备使用失败").toString();
                        }

                        String[] lines = wrapText(text, 140);
                        this.actionMenu = new ItemGrid(null, lines, 0, 0, lines.length, 1, 150);
                        this.actionMenu.active = false;
                        this.actionMenu.lastItemStyle = (byte) style;
                        this.actionMenu.originY = 170;
                        int height = this.actionMenu.getContentHeight();
                        switch (this.animTimer) {
                            case 0:
                            case 1:
                            case 3:
                                // Slots 0, 1 and 3 put the popup 22 below the slot, for example
                                // slot 3 gives 50 + 22 = 72. Slots 2 and 4 put it above, for
                                // example slot 4 with a popup of height 40 gives 80 - 40 = 40.
                                this.actionMenu.originY = menuYPositions[this.animTimer] + 22;
                                break;
                            case 2:
                            case 4:
                                this.actionMenu.originY = menuYPositions[this.animTimer] - height;
                        }

                        this.iceEffect.focus();
                        this.fullRedraw = true;
                    } else {
                        this.actionMenu = null;
                    }

                    this.refreshEquipIcons(this.currentMember);
                }

                if (keyCode == -6) {
                    if (this.actionMenu != null) {
                        this.actionMenu = null;
                    }

                    // Cycles to the next party member, wrapping to 0 after the last one.
                    this.currentMember++;
                    if (this.currentMember >= heroList.count) {
                        this.currentMember = 0;
                    }

                    this.refreshEquipIcons(this.currentMember);
                    return;
                }

                if (keyCode != -7 && keyCode != -11) {
                    break;
                }

                // Leaving this screen drops all equipment images and the shared number and arrow
                // images before the collection runs. Whatever reopens the screen has to load them
                // again.
                for (int i = 0; i < this.tileImages.length; i++) {
                    this.tileImages[i] = null;
                }

                for (int i = 0; i < this.dirIcons.length; i++) {
                    this.dirIcons[i] = null;
                }

                numberImage = null;
                arrowImage = null;
                this.actionMenu = null;
                this.currentMember = 0;
                System.gc();
                this.fadeFrame = 0;
                screenState = 16;
                this.itemEffect.focus();
                return;
            case 22:
                if (this.equipMenu.animFrame <= 3) {
                    return;
                }

                this.equipMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.detailMenu.focus();
                    if (this.equipMenu != null) {
                        this.equipMenu = null;
                    }

                    screenState = 23;
                }

                this.repaint();
                break;
            case 23:
                if (this.detailMenu.animFrame <= 3) {
                    return;
                }

                this.detailMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    if (this.detailMenu != null) {
                        this.detailMenu = null;
                    }

                    this.tileImages[1] = null;
                    numberImage = null;
                    System.gc();
                    this.fadeFrame = 0;
                    screenState = returnState;
                    // Only states 19 and 16 can return here, and each needs its own menu
                    // refocused. battleMenu or itemEffect must therefore still exist.
                    if (screenState == 19) {
                        this.battleMenu.focus();
                        this.drawAllowed = true;
                    }

                    if (screenState == 16) {
                        this.itemEffect.focus();
                    }
                    return;
                }

                if ((keyCode == '#')) {
                    this.detailMenu.icons = this.getUnlockedImages();
                    return;
                }
                break;
            case 32: {
                this.spellMenu.handleKey(keyCode);
                Character[] targets = enemies;
                if (keyCode != -7 && keyCode != -11) {
                    // A negative battleState entry means the slot holds no spell. Otherwise the
                    // entry is the spell id.
                    if (this.isActionKey(keyCode) && battleState[heroes[this.attackerIndexes[0]].kind][this.spellMenu.getSelectedIndex()] >= 0) {
                        this.autoMode = battleState[heroes[this.attackerIndexes[0]].kind][this.spellMenu.getSelectedIndex()];
                        // The value checked here is the same value deducted from attackSpeed once
                        // the target is confirmed.
                        if (attackSpeed[heroes[this.attackerIndexes[0]].kind] < this.readMapTile(this.autoMode, 2)) {
                            showMessage("法力不足，无法使用此武术！", 1000);
                            setState(3);
                            this.spellMenu.focus();
                            screenState = 32;
                        } else {
                            busy = true;
                            if (this.selectedEnemy == -1) {
                                // scans the targets, wrapping around, until one that is not dying is found
                                boolean searching = true;
                                int index = 0;
                                while (searching) {
                                    // Spell ids 0 and 1 target the heroes instead of the enemies.
                                    if (this.autoMode <= 1) {
                                        targets = heroes;
                                        this.enemyAttacking = true;
                                        heroes[this.attackerIndexes[0]].targeted = false;
                                    }

                                    if (!targets[index].dying) {
                                        switch (this.autoMode) {
                                            // These spell ids select every target at once. Arrow
                                            // keys then leave the selection alone.
                                            case 1:
                                            case 3:
                                            case 6:
                                            case 7:
                                            case 10:
                                                this.allSelected = true;
                                                break;
                                            default:
                                                this.allSelected = false;
                                        }

                                        if (this.allSelected) {
                                            for (int i = 0; i < targets.length; i++) {
                                                targets[i].targeted = true;
                                            }
                                        } else {
                                            targets[index].targeted = true;
                                        }

                                        this.selectedEnemy = index;
                                        searching = false;
                                        continue;
                                    }

                                    index++;
                                    if (index > targets.length - 1) {
                                        index = 0;
                                    }
                                }

                                this.spellMenu.active = false;
                                this.spellMenu.focus();
                                // The first action key only picks an initial target. A second
                                // action key, with selectedEnemy set, reaches the confirm step
                                // below.
                                beginTargeting();
                                busy = false;
                                return;
                            }
                        }
                    }
                } else {
                    byte nextState;
                    // Back with a target chosen returns to spell choice. Back with no target
                    // closes the spell menu and returns to the battle menu.
                    if (this.selectedEnemy != -1) {
                        this.clearSelection(this.enemyAttacking);
                        this.spellMenu.active = true;
                        this.spellMenu.focus();
                        this.allSelected = false;
                        this.enemyAttacking = false;
                        nextState = 32;
                    } else {
                        this.spellMenu = null;
                        this.battleMenu.focus();
                        this.drawAllowed = true;
                        nextState = 19;
                    }

                    screenState = nextState;
                    System.gc();
                }

                if (this.enemyAttacking) {
                    targets = heroes;
                }

                if (!this.allSelected) {
                    this.moveSelection(targets, keyCode);
                }

                if (this.selectedEnemy != -1 && this.isActionKey(keyCode)) {
                    busy = true;

                    for (int i = 0; i < targets.length; i++) {
                        targets[i].targeted = false;
                    }

                    this.drawAllowed = true;
                    screenState = 19;
                    changeState(58);
                    this.loadStateImages(this.autoMode, this.enemyAttacking);
                    // The deduction comes after the target is confirmed, so cancelling at any
                    // earlier point costs nothing.
                    attackSpeed[heroes[this.attackerIndexes[0]].kind] -= this.readMapTile(this.autoMode, 2);
                    this.spellMenu = null;
                    this.battleMenu = null;
                    System.gc();
                    busy = false;
                    return;
                }
                break;
            }
            case 37:
                if (this.spellMenu.animFrame <= 3) {
                    return;
                }

                this.spellMenu.handleKey(keyCode);
                // Switches the list to the next party member, wrapping after the last one.
                if (keyCode == -6) {
                    this.currentMember++;
                    if (this.currentMember >= heroList.count) {
                        this.currentMember = 0;
                    }
                    this.setSelectedHero(this.currentMember, 0);
                    return;
                }

                if (keyCode == -7 || keyCode == -11) {
                    this.currentMember = 0;
                    this.spellMenu = null;
                    this.tileImages[0] = null;
                    this.tileImages[1] = null;
                    System.gc();
                    this.itemEffect.focus();
                    screenState = 16;
                    return;
                }

                if (this.spellMenu.active && (keyCode == -5 || keyCode == 53)) {
                    // Shows the description for the selected slot of the current member for 2000
                    // ms.
                    showMessage(questNames[battleState[((Character) heroList.getByKey(this.currentMember)).kind][this.spellMenu.getSelectedIndex()]], 2000);
                    return;
                }
                break;
            case 38:
                if (this.confirmMenu2.animFrame <= 3) {
                    return;
                }

                this.confirmMenu2.handleKey(keyCode);
                break;
            case 75:
                if (this.colorFader.animFrame <= 3) {
                    return;
                }

                this.colorFader.handleKey(keyCode);
                if (keyCode == -3) {
                    this.fadeActive = true;
                    // The fade keeps running in steps of -8 or +8 while the key is held.
                    // keyReleased stops it in this state.
                    this.fadeStep2 = -8;
                }

                if (keyCode == -4) {
                    this.fadeActive = true;
                    this.fadeStep2 = 8;
                }

                if (keyCode == -7 || keyCode == -11) {
                    this.colorFader = null;
                    this.fadeFrame = 0;
                    System.gc();
                    this.bagMenu.focus();
                    screenState = 18;
                    return;
                }
                break;
            case 101:
                // Left and right are remapped to up and down so either pair moves the panel
                // selection.
                if (keyCode == -3) {
                    keyCode = -1;
                }

                if (keyCode == -4) {
                    keyCode = -2;
                }

                this.archivePanel.handleKey(keyCode);
                this.progressIndex = this.archivePanel.getSelectedIndex();
                switch (keyCode) {
                    case -7:
                        screenState = 101;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.progressIndex) {
                            case 0:
                                this.enterLevel(false);
                                break;
                            case 1:
                                // The second entry only works when canTrade is set.
                                if (!this.canTrade) {
                                    break;
                                }

                                this.enterLevel(true);
                                break;
                            case 2:
                            case 3:
                                this.bgImage2 = resourceLoader.loadImage("/ti.i");
                                // Entries 2 and 3 map to helpTexts[0] and helpTexts[1].
                                String[] lines = wrapText(helpTexts[this.progressIndex - 2], ScreenCanvas.screenWidth - 30);
                                this.gameOverPanel = new ItemGrid(null, lines, 12, this.bgImage2.getHeight() + 15, 8, 1, ScreenCanvas.screenWidth);
                                this.gameOverPanel.active = false;
                                this.gameOverPanel.framed = false;
                                this.gameOverPanel.scrollable = true;
                                screenState = 102;
                                break;
                            case 4:
                                GameMidlet.instance.quit();
                        }

                        this.repaint();
                        ((Canvas) this).serviceRepaints();
                    // '*' does nothing more in this state; the collection at the top has already
                    // run.
                    case 42:
                        return;
                }
                break;
            case 102:
                this.gameOverPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.bgImage2 = null;
                    System.gc();
                    screenState = 101;
                }

                this.repaint();
                break;
            case 120:
                this.helpMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    this.helpMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 121:
                this.exitMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    this.exitMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 122:
                this.confirmMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    this.confirmMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 123:
                if (keyCode == -6) {
                    closeScreen();
                    return;
                }
        }
    }

    /**
     * Any key release clears all four held-direction flags, whichever key was released.
     */
    public final void keyReleased(int keyCode) {
        blinkOn = false;
        fadeOn = false;
        isRightHeld = false;
        flashOn = false;
        // Only the main play state stops the player's engagement on release.
        if (screenState == 11) {
            player.engaged = false;
        }

        if (screenState == 75) {
            this.fadeActive = false;
        }

    }

    private void clearPool() {
        this.effectList.clear();
    }

    /**
     * Lines the selected role up with the player's action. The facing is set if the actions
     * already match, otherwise the whole action is copied. Setting phase2 to 5 is what later lets
     * the confirm key in state 11 open a role.
     */
    private void confirmEquip() {
        resetLevel();
        if (getRoleById(this.selectedSlot).canMove) {
            if (getRoleById(this.selectedSlot).action == player.action) {
                getRoleById(this.selectedSlot).setFacing(player.action);
            } else {
                getRoleById(this.selectedSlot).setAction(player.action);
            }
        }

        phase2 = 5;
        screenState = 11;
    }

    private static Character getHero(int index) {
        return (Character) heroList.getByKey(index);
    }

    /**
     * Uses the same empty-slot and range rule as state 20. The item id picks the icon from the
     * third row of tileImages, so that row needs an entry for every valid id.
     */
    private void refreshEquipIcons(int memberIndex) {
        byte kind = getHero(memberIndex).kind;

        for (int slot = 0; slot < 5; slot++) {
            if (cellFlags[kind][slot] >= 0 && cellFlags[kind][slot] < itemCounts.length) {
                this.iceEffect.icons[slot] = this.tileImages[2][cellFlags[kind][slot]];
            } else {
                this.iceEffect.icons[slot] = null;
            }
        }

    }

}
