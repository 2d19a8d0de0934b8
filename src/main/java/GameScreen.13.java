import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends ScreenCanvas implements Runnable {

    public static boolean[] conditionMet = new boolean[5];

    public boolean updateFrame;

    public static byte S_TILE_LEVEL = 10;
    public static byte S_TILE_GOTHROUGH = 20;

    public static int TILE_WIDTH = 600;
    public static int TILE_HEIGHT = 900;
    public static int COUNT_DOWN = 1200;
    public static int TASK_WORLD = 0;

    public static boolean exit = false;
    public static boolean changeSpeedMode = false;

    public static Image[] iconFrames;
    public static Image imgLogo;
    public static Image backgroundImage;
    public static Image frameImage;

    public Image offScreenImg2;
    public boolean dirty2 = false;

    public String[] textLines;

    public static byte[] tileGrid;

    public static byte[] tileVector;

    public static final String[] MAIN_MENU_ITEMS = {"  继续游戏", "  保存游戏", "  游戏设置", " 返回主菜单"};

    public static byte screenState;

    public static MidiPlayer activeDialog;

    public static Image numberImg;
    public Image actionIcons;
    public Image cloudImg;
    public Image mapBuffer;
    public Image[][] objImg = new Image[3][1];

    public static ResourceLoader gameRes;
    public static ResourceLoader imageLoader;
    public static int backColor = 0;
    public byte fromPage;
    public static Character player;
    public static BoundedSlots actorIndex = new BoundedSlots(30);
    public static BoundedSlots bList_Boy = new BoundedSlots(3);
    public static Character[] heroes;
    public int cellWidth;
    public int cellHeight;
    public int speed;
    public int curMapIndex;
    public int count;
    public int lockY;
    public int curArm;
    public static int textureStartY;
    public int plusHP;
    public int status;
    public static Random tRand = new Random();
    public int lastX;
    public int lastY;
    public static String[] armKeys;
    public static String[] armValues;
    public int currentMember = 0;
    public int[][] storyTimes = new int[16][3];
    public static byte[] itemSlots;
    public static int[] itemCounts;
    public byte difficulty = 1;
    public ItemGrid diffSelector;
    public ItemGrid optionUnit;
    public ItemGrid detailMenu;
    public ItemGrid spellMenu;
    public int[] unitQueue;
    public int queueTail = -1;
    public static int[] kindCounters;
    public BoundedSlots effectList = new BoundedSlots(20);
    public byte[][] battleState = new byte[3][5];
    public byte[] formation = new byte[3];
    public byte fadeY;
    public boolean isOver = false;
    public static Image imgCloud2;
    public int ringSpacing;
    public int ringX;
    public int ringY;
    public int[] ringLeft;
    public int[] ringTop;
    public int[] ringWidth;
    public int[] ringHeight;
    public int[] ringColors;
    public int[][] paletteUsed;
    public int ringCount = -1;
    public boolean showRings;
    public int[] bgLight = {1, 0x007d, 0x00ff};
    public int decorWidth = 48;
    public int decorHeight = 64;
    public String ringKey = null;
    public int[] writeRedirect;
    public boolean[] cloudFlags;
    public boolean dragging;
    public Image cloudImage;
    public Image[] tiles;
    public Image[] tileOverlays;
    public int scrollX;
    public int scrollY;
    public boolean canPlace = true;
    public boolean moved;
    public String[] captionLines;
    public String[] captionTitles;
    public boolean finished;
    public boolean[] kindAvailable;
    public static Sprite cursorSprite;

    public final void spawnWave(int x, int y, int count, int spread, int mode, int life, boolean isA) {
        String[] saFrameNames;
        String[] saAttackUnitImg = null;
        String sTile = "/h1.i";
        if (!isA) {
            sTile = "/b1.i";
        }
        if (isA) {
            saAttackUnitImg = new String[]{sTile, "/h2.i"};
        } else {
            saAttackUnitImg = new String[]{sTile, "/b2.i", "/b3.i"};
        }

        saFrameNames = saAttackUnitImg;
        ParticleSystem ps = null;
        switch (mode) {
            case 0:
                // The remainder can be negative, so abs keeps the index in 0..length-1. Mode 0
                // draws one random frame for the whole burst, while other modes animate through
                // every frame.
                int index = Math.abs(tRand.nextInt() % saFrameNames.length);
                ps = new ParticleSystem(imageLoader.loadImage(saFrameNames[index]), count, life);
                ps.setAcceleration(0, 4);
                break;
            default:
                Image[] anim = new Image[saFrameNames.length];
                for (int i = 0; i < anim.length; i++) {
                    anim[i] = imageLoader.loadImage(saFrameNames[i]);
                }
                ps = new ParticleSystem(anim, count, life);
                ps.setAcceleration(2, 2);
                break;
        }

        int sx, sy;
        for (int i = 0; i < count; i++) {
            if (!isA) {
                // Offsets range from -19 to 19. For the non-A set, sy is never positive.
                sx = (tRand.nextInt() % 20);
                sy = -1 * Math.abs(tRand.nextInt() % 20);
            } else {
                sx = tRand.nextInt() % 20;
                sy = tRand.nextInt() % 20;
            }

            // A spread of 0 makes this remainder throw an ArithmeticException.
            ps.emit(i, x, y, sx, sy, Math.abs(tRand.nextInt() % spread));
        }

        effectList.add(ps);
    }

    /**
     * Requires a non-empty queue (queueTail >= 0). The front unit's kind becomes available again
     * and its counter restarts before the queue shifts.
     */
    private void retireFrontUnit() {
        heroes[unitQueue[0]].queued = false;
        kindAvailable[heroes[unitQueue[0]].kind] = true;
        kindCounters[heroes[unitQueue[0]].kind] = 0;
        // Shift the queue one place towards its head.
        for (int i = 0; i < queueTail; i++) {
            unitQueue[i] = unitQueue[i + 1];
        }
        // The freed tail slot is marked -1 so it reads as empty.
        unitQueue[queueTail] = -1;
        queueTail--;
    }

    private String[] getSkillNames(int index, int mode)
    {
        String[] result;
        Character unit = null;
        
        if (mode == 0)
        {
            unit = (Character)bList_Boy.getByKey(index);
        }
        else
        {
            unit = heroes[index];
        }
        
        // formation holds the highest level reached for the kind. Below 0 there are no skills, and
        // level n yields n+1 names from battleState, which has room for at most 5.
        int level = formation[unit.kind];
        if (level < 0)
            result = null;
        else
        {
            result = new String[level + 1];
            for (int i = 0; i < level + 1; i++)
                result[i] = skillNames[battleState[unit.kind][i]];
        }

        return result;
    }

    private void openLevelMenu(int unit, int mode) {
        String[] strs = getSkillNames(unit, mode);

        spellMenu = new ItemGrid(null, strs, 20, 
                screenHeight - 108, 4, 1, 74);

        spellMenu.focus();
        spellMenu.active = true;
        screenState = 32;

        // Mode 0 shows the menu centered for an on-field member and uses state 37 instead of 32.
        if (mode == 0) {
            spellMenu.topMargin = 6 * 4;
            spellMenu.centerHorizontally();
            spellMenu.centerVertically();
            currentMember = unit;
            screenState = 37;
        }
    }

    private void initDetailMenu()
    {
        numberImg = imageLoader.loadImage("/num.i");
        detailMenu = createActionPanel();
        detailMenu.originY = originY;
        detailMenu.titleLines = wrapText(" ", screenWidth - 40);
        detailMenu.focus();
        detailMenu.clamped = true;
        // The previous state is saved before switching so the panel can return to it.
        fromPage = screenState;
        screenState = 23;
    }

    private void drawDetailPanel(Graphics g)
    {

        drawFrame(g, originX, originY, 128, 138, true);
        detailMenu.paint(g);
        // A slot of -1 is empty. A filled slot shows its name, then its text wrapped to 100 px on
        // 20 px lines starting 80 px down.
        if (itemSlots[detailMenu.getSelectedIndex()] >= 0) {
            g.drawString(armKeys[itemSlots[detailMenu.getSelectedIndex()]], originX + 5, originY + 5, Graphics.TOP | Graphics.LEFT);
            String[] str = wrapText(armValues[itemSlots[detailMenu.getSelectedIndex()]], 100);
            for (int i = 0; i < str.length; i++) {
                g.drawString(str[i], originX + 10, originY + 4 * 20 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void setUnitActive(int unit, boolean enabled) {
        int index;
        Character u;
        if (enabled) {
            index = findRoleIndex(unit, 1);
            if (index < 0) {
                return;
            }

            u = (Character) actorIndex.getByKey(index);
            u.onField = true;
            final int fSize = bList_Boy.count;
            // If the last on-field member has a higher kind than the new one, the new one goes in
            // ahead of it, so that member is re-added last.
            if (fSize > 1) {
                Character selected = (Character) bList_Boy.getByKey(fSize - 1);
                if (selected.kind > u.kind) {
                    bList_Boy.removeByKey(fSize - 1);
                    bList_Boy.add(u);
                    u = selected;
                }
            }
            bList_Boy.add(u);
            // R1 and R2 record whether units 1 and 2 are on the field: 2 when active, 0 when not.
            if (unit == 1) {
                setVariable("R1", 2);
            } else if (unit == 2) {
                setVariable("R2", 2);
            }
        } else {
            index = findRoleIndex(unit, 0);
            if (index < 0) {
                return;
            }
            bList_Boy.removeByKey(index);
            index = findRoleIndex(unit, 1);
            ((Character) actorIndex.getByKey(index)).onField = false;
            ((Character) actorIndex.getByKey(index)).canMove = false;
            if (unit == 1) {
                setVariable("R1", 0);
            } else if (unit == 2) {
                setVariable("R2", 0);
            }
        }
    }

    private void loadSelectedImage(String path, ResourceLoader rl) {
        cloudImg = rl.loadImage(path);
        isOver = true;
        fadeY = 0;
    }

    private void setPendingImage(int unitId, String path, int frameWidth, int frameHeight, int bubble, int mode) {
        Image img = imageLoader.loadImage(path);
        // Falls back to the game resources when the image loader has nothing. Only the first frame
        // of the split image is kept.
        if (img == null) {
            img = gameRes.loadImage(path);
        }
        Image[] frames = splitImage(img, 0, frameWidth, frameHeight);
        imgCloud2 = frames[0];

        ((Character) actorIndex.getByKey(findRoleIndex(unitId, mode))).bubbleTimer = (byte) bubble;
    }

    private void setUnitFlag(int unit, boolean enabled) {
        int index = findRoleIndex(unit, 0);
        if (index < 0) {
            return;
        }
        if (enabled) {
            // For example, unit 0 loads "/1.i". Enabling sets the bubble timer to -1 and faces
            // left, and disabling clears both.
            imgCloud2 = imageLoader.loadImage("/" + (unit + 1) + ".i");
            ((Character) bList_Boy.getByKey(index)).bubbleTimer = (byte) -1;
            ((Character) bList_Boy.getByKey(index)).facingLeft = true;
        } else {
            ((Character) bList_Boy.getByKey(index)).bubbleTimer = (byte) 0;
            ((Character) bList_Boy.getByKey(index)).facingLeft = false;
        }
    }

    private void initRing(int kind, int col, int row, int spacing, String path, String key) {
        createRole(kind, 7, col, row, false, false, path, null);
        showRings = true;
        ringKey = key;
        ringSpacing = spacing;
        ringX = col * cellWidth;
        ringY = row * cellHeight;

        final int RING_COUNT = 7;
        // Each ring keeps a three-digit code in slot 0 and its digits in slots 1 to 3. Every code
        // starts at 0.
        paletteUsed = new int[RING_COUNT][4];
        for (int i = 0; i < paletteUsed.length; i++) {
            paletteUsed[i][0] = 0;
        }

        ringLeft = new int[RING_COUNT];
        ringTop = new int[RING_COUNT];
        ringWidth = new int[RING_COUNT];
        ringHeight = new int[RING_COUNT];
        ringColors = new int[]{15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709};
        ringCount = RING_COUNT;
        // Ring i lies ringSpacing*(i+1) outside the decor on every side. With spacing 4, ring 0 is
        // 56 by 72 starting 4 px up and left, and ring 6 is 104 by 120 starting 28 px out.
        for (int i = 0; i < ringLeft.length; i++) {
            ringLeft[i] = ringX - ringSpacing * (i + 1);
            ringTop[i] = ringY - ringSpacing * (i + 1);
            ringWidth[i] = decorWidth + ringSpacing * 2 * (i + 1);
            ringHeight[i] = decorHeight + ringSpacing * 2 * (i + 1);
        }
    }

    /**
     * Splits the code in slot 0 into hundreds, tens and ones in slots 1 to 3. For example, 120
     * becomes 1, 2, 0. A negative id is ignored.
     */
    private void updateDigits(int num) {
        if (num >= 0) {
            paletteUsed[num][1] = paletteUsed[num][0] / 100;
            paletteUsed[num][2] = (paletteUsed[num][0] - paletteUsed[num][1] * 100) / 10;
            paletteUsed[num][3] = paletteUsed[num][0] - paletteUsed[num][1] * 100 - paletteUsed[num][2] * 10;
        }
    }

    /**
     * Steps one digit of ring id's three-digit code through 0, 1, 2 and back to 0, then rebuilds
     * the code and the ring's color. Index 1 is hundreds, 2 is tens and 3 is ones. Index 0 has no
     * lasting effect because slot 0 is rebuilt from the digits.
     */
    private void incrementDigit(int id, int index) {
        updateDigits(id);
        paletteUsed[id][index] = paletteUsed[id][index] + 1;
        if (paletteUsed[id][index] > 2) {
            paletteUsed[id][index] = 0;
        }
        paletteUsed[id][0] = paletteUsed[id][1] * 100 + paletteUsed[id][2] * 10 + paletteUsed[id][3];

        // Each digit picks a channel level; pack the three into an RGB color.
        int[] temp = new int[3];
        // Each digit of the code (0 to 2) picks a bgLight level, which is shifted into red, green
        // or blue. For example, code 210 gives 0xff, 0x7d and 0x01, so the color is 0xFF7D01.
        for (int j = 0; j < temp.length; j++) {
            temp[j] = bgLight[paletteUsed[id][j + 1]]
                    << (8 * ((temp.length - 1) - j));
        }
        int sum = 0;
        for (int j = 0; j < temp.length; j++) {
            sum |= temp[j];
        }

        ringColors[id] = sum;
    }

    private void initSlots() {
        dragging = true;

        // Seven slots to match the seven rings. A redirect of -1 means none.
        writeRedirect = new int[7];
        cloudFlags = new boolean[7];
        for (int i = 0; i < 7; i++) {
            writeRedirect[i] = -1;
            cloudFlags[i] = true;
        }

    }

    private void initMainMenu()
    {
        // The grid gets a copy so the shared static labels are not handed to it.
        String newItems[] = new String[MAIN_MENU_ITEMS.length];
        for (int i = 0; i < MAIN_MENU_ITEMS.length; i++)
            newItems[i] = MAIN_MENU_ITEMS[i];

        optionUnit = new ItemGrid(null, newItems, 0, 0, 4, 1, 20 * 4);
        optionUnit.centerVertically();
        optionUnit.centerHorizontally();
        screenState = 18;
    }

    private void renderCache() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(backColor);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        int firstCol = getFirstColumn();
        int firstRow = getFirstRow();
        // The last-column and last-row values are used as counts from the first column and row.
        // The whole window is redrawn, and its origin is kept in lastX and lastY.
        int cols = getLastColumn();
        int rows = getLastRow();
        for (int y = firstRow; y < firstRow + rows; y++) {
            for (int x = firstCol; x < firstCol + cols; x++) {
                drawTile(g, x, y, firstCol, firstRow);
            }
        }

        lastX = firstCol;
        lastY = firstRow;
    }

    private void reinitSlots() {
        initSlots();
    }

    private void releaseCache() {
        // A null cloud image means the cache is already released, so repeated calls do nothing.
        if (cloudImage == null) {
            return;
        }

        cloudImage = null;
        tiles = null;
        tileOverlays = null;
        captionLines = null;
        captionTitles = null;
        scrollX = 0;
        scrollY = 0;
        canPlace = true;
        moved = false;
        finished = false;

        System.gc();
    }

    private static ItemGrid createMenu(String[] content)
    {
        ItemGrid wb = new ItemGrid(null, content,
                20, 20,
                content.length, 1, 30 * 5);
        wb.centerVertically();
        wb.centerHorizontally();
        wb.active = false;
        return wb;
    }

    private Image[] getUnlockedImages() {
        int length = 0;
        // Rebuilds itemSlots as a compact list of indices whose map cell is at least 5 and whose
        // count is positive. The rest of the list becomes -1.
        for (int i = 0; i < itemCounts.length; i++) {
            itemSlots[i] = (byte) -1;
            if (readMapCell(i, difficulty) >= 5
                    && itemCounts[i] > 0) {
                itemSlots[length] = (byte) i;
                length++;
            }
        }
        if (length > 0) {
            Image[] images = new Image[length];
            // The 16x16 arm icon sheet is split only once and then reused.
            if (objImg[1] == null) {
                objImg[1] = ScreenCanvas.splitImage(imageLoader.loadImage("/arm.i"), 0, 16, 16);
            }
            for (int i = 0, j = itemSlots[0]; j < itemCounts.length; j++) {
                if (itemCounts[j] > 0) {
                    images[i] = objImg[1][j];
                    i++;
                }
            }
            return images;
        } else {
            return null;
        }
    }

    private void recordPosition() {
        // Keeps the 16 most recent player positions, newest in row 0, as x, y and action. The
        // oldest entry is dropped.
        for (int i = storyTimes.length - 1; i > 0; i--) {
            storyTimes[i][0] = storyTimes[i - 1][0];
            storyTimes[i][1] = storyTimes[i - 1][1];
            storyTimes[i][2] = storyTimes[i - 1][2];
        }
        storyTimes[0][0] = player.posX;
        storyTimes[0][1] = player.posY;
        storyTimes[0][2] = player.action;
    }

    private boolean hasUnlockedUnit() {
        boolean lack = false;
        // Uses the same unlock test as getUnlockedImages without rebuilding itemSlots.
        for (int i = 0; i < itemCounts.length; i++) {
            if (readMapCell(i, difficulty) >= 5
                    && itemCounts[i] > 0) {
                lack = true;
            }
        }
        return lack;
    }

    private void processUnit(Character unit) {
        // Only units in view act. The choice is made once per direction: on-field units chase,
        // others move randomly, and a blocked unit goes to state 1.
        if (isInView(unit)) {
            for (int i = 0; i < unit.directions.length; i++) {
                if (canMoveRole(unit)) {
                    if (!unit.onField) {
                        maybeSetRandomState(unit, unit.directions[i]);
                    } else {
                        chooseChaseDirection(unit);
                    }
                } else {
                    maybeSetRandomState(unit, 1);
                }
            }
        }
    }

    private void loadResource(String path)
    {
        // A null path skips parsing, but garbage collection still runs.
        if (path != null)
            parseScript(gameRes, path);

        System.gc();
    }
    
    private static boolean hasSaveRecord() {
        boolean result = false;
        try {
            // Opening with create set to true makes an empty "S1" store if none exists. Any
            // failure counts as no save.
            final RecordStore rs = RecordStore.openRecordStore("S1", true);
            result = (rs.getNumRecords() > 0);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }
}
