import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs its own thread. Most game state is static, so it is shared by every
 * instance.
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
    public static boolean scrollable = false;
    public static boolean exitRequested = false;
    public static boolean paused = false;
    public static byte mode = 0;
    public static boolean paused2 = false;
    public static boolean flagG = false;
    public static boolean gameOver = false;
    public static Image[] hudImages;
    public static Image[] heroFrames;
    public static Image[] bonusIcons;
    public static Image logoImage;
    public static Image bgImage;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image backgroundImage2;
    public static Image backgroundImage3;
    public static Image titleImage;
    public static Image fontImage;
    public static Image shadowImage;
    public Image overlayImage;
    public Image frameImage;
    public static int elapsedTime;
    public static boolean bonusActive = false;
    public static boolean buffActive = false;
    public static boolean dialogMode = false;
    public static boolean canUseAll = false;
    public static boolean gameOver2 = false;
    public boolean initialized = false;
    public int frameRate = 100;
    public String[] labels;
    public int hoverIndex;
    public boolean fullRedraw;
    /**
     * Sizes spriteImages, spriteX and spriteY once, at class load. Changing it afterwards does not
     * resize them.
     */
    public static byte maxSprites = 20;
    public int animTick = 0;
    public static Image[] spriteImages = new Image[maxSprites];
    public static int[] spriteX = new int[maxSprites];
    public static int[] spriteY = new int[maxSprites];
    public int offsetX;
    public int offsetY;
    /**
     * alpha is the top byte of packedColor. 133 gives 0x85000000, which is negative as an int.
     * packedColor is computed only once, at class load, so later changes to alpha, red, green or
     * blue do not reach it.
     */
    public static int alpha = 133;
    public static int red = 0;
    public static int green = 0;
    public static int blue = 0;
    // ARGB color packed from the four components above
    public static int packedColor = alpha * 16777216 + red * 65536 + green * 256 + blue;
    public int animTimer = 0;
    /**
     * X values laid out for a 128x128 area and shifted by scrollX in the constructor. The array is
     * paired index for index with menuYPositions, so both must keep five entries.
     */
    public static int[] menuPositions = {100, 81, 62, 102, 86};
    public static int[] menuYPositions = {14, 34, 61, 50, 80};
    public static byte listLimit = 36;
    public static byte[] cellTypes;
    public static byte[] armData;
    public static byte[] cellFlags2;
    public static byte itemCount = 18;
    public static byte bytesPerCell = 2;
    public static byte attackDelay = 10;
    public static byte moveDelay = 6;
    public static final String[] helpTexts = {"\n- \u6e38\u620f\u63cf\u8ff0 -\n\u8d2a\u5a6a\u7684\u5e1d\u56fd\u7687\u5e1d\u6765\u5230\u7ea6\u675f\u4e4b\u5730\u5f00\u542f\u4e86\u5c01\u9501\u5f02\u4e16\u754c\u7684\u4e03\u661f\u5c01\u5370\uff0c\u5f3a\u5927\u7684\u9b54\u7269\u4ece\u5f02\u4e16\u754c\u6765\u5230\u4eba\u95f4\uff0c\u5c01\u5370\u4e5f\u968f\u4e4b\u5316\u6210\u4e03\u5757\u788e\u7247\u6563\u843d\u5728\u5404\u5730\u3002\u8eab\u4e3a\u6218\u58eb\u7684\u4e9a\u5947\u7236\u6bcd\u5728\u4e0e\u9b54\u602a\u7684\u6df7\u6218\u4e2d\u6b7b\u53bb\uff0c\u6210\u4e3a\u5b64\u513f\u7684\u4e9a\u5947\u88ab\u6d77\u8fb9\u6751\u843d\u7684\u957f\u8001\u6536\u517b\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002 \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n#\u952e\uff1a\u5728\u7279\u6b8a\u72b6\u6001\u4e0b\u5f00\u542f\u7279\u6b8a\u6a21\u5f0f\n*\u952e\uff1a\u653e\u5f03\u7279\u6b8a\u6a21\u5f0f\n\u6570\u5b57\u952e8\uff1a\u4eba\u7269\u5207\u6362\n",
            "\n\u7248\u672c\u53f7\uff1a1.0\n\u793a\u4f8b\u51fa\u7248\u793e\n\u5ba2\u670d\u7535\u8bdd\uff1a000-000-0000\n\u5ba2\u670demail\uff1asupport@publisher.example\n\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\nEXAMPLE\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740:\nhttp://www.studio.example"};
    public static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    public static final String[] statusTabs = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    public static final String[] mainMenuItems2 = {"  \u7ee7\u7eed\u6e38\u620f", "  \u4fdd\u5b58\u6e38\u620f",
            "  \u6e38\u620f\u8bbe\u7f6e", " \u8fd4\u56de\u4e3b\u83dc\u5355"};
    public static final String[] colorLabels = {"\u900f\u660e\uff1a", "\u7ea2\uff1a", "\u7eff\uff1a", "\u84dd\uff1a",
            "\u97f3\u6548\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c"};
    public static final String[] questTexts = {"\u53bb\u6d77\u62c9\u5c14\u5e73\u539f\u6d88\u706d\u9b54\u7269",
            "\u5bfb\u627e\u58f0\u97f3\u7684\u51fa\u5904", "\u56de\u6751\u5b50\u53bb\u627e\u957f\u8001",
            "\u5bfb\u627e\u4e09\u628a\u94a5\u5319", "\u53bb\u5ca9\u77f3\u90e8\u843d\u6253\u63a2\u6d88\u606f",
            "\u8c03\u67e5\u9b54\u602a", "\u53bb\u5730\u4e0b\u5893\u5730\u5bfb\u627e\u788e\u7247",
            "\u5e72\u6389\u827e\u9686", "\u53bb\u963f\u5e93\u4ee3\u6069\u9057\u8ff9\u5bfb\u627e\u901a\u8def",
            "\u5e72\u6389\u6697\u9ed1\u6218\u58eb", "\u89e3\u5f00\u97f3\u4e50\u8ff7\u9898",
            "\u4e0e\u514b\u96f7\u5c14\u8499\u51b3\u6218"};
    public static final String[] confirmOptions = {"\u597d\u7684\u6211\u638f\u94b1", "\u8fd8\u662f\u7b97\u4e86\u5427"};
    public static final String[] shieldCancelOptions = {"\u53d6\u6d88\u9632\u62a4\u7f69", "\u6682\u65f6\u4e0d\u53d6\u6d88"};
    public static final String[] shieldOnTexts = {"\u5f00\u542f\u9632\u62a4\u7f69", "\u6682\u65f6\u4e0d\u4f7f\u7528"};
    public static final String[] revertWolfOptions = {"\u53d8\u56de\u534a\u4eba\u72fc", "\u73b0\u5728\u4e0d\u53d8\u8eab"};
    public static final String[] becomeHumanOptions = {"\u53d8\u4e3a\u771f\u4eba\u72fc", "\u73b0\u5728\u4e0d\u53d8\u8eab"};
    public static final String[] normalTexts = {"\u53d8\u56de\u6b63\u5e38\u4eba", "\u6682\u65f6\u4e0d\u53d8\u8eab"};
    public static final String[] shrinkOptions = {"\u4f7f\u7528\u7f29\u8eab\u672f", "\u6682\u65f6\u4e0d\u53d8\u8eab"};
    public static final String[] skillNames = {"\u51dd\u795e\u805a\u6c14", "\u50ac\u7720\u7597\u4f24",
            "\u7eb8\u56e2\u98ce\u66b4", "\u6495\u88c2\u672b\u65e5", "\u7206\u88c2\u661f\u7a7a",
            "\u5077\u5929\u6362\u65e5", "\u795e\u9f99\u53ec\u5524", "\u601d\u7ef4\u7206\u70b8",
            "\u9ad8\u97f3\u8f70\u9e23", "\u8840\u96e8\u8165\u98ce", "\u8bf8\u795e\u9ec4\u660f",
            "\u4e91\u96fe\u7f2d\u7ed5", "\u98ce\u4e4b\u5229\u5203"};
    public static final String[] actionNames = {"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    public static final String[] onOffLabels = {"\u5f00", "\u5173"};
    public static byte screenState;
    private Thread gameThread;
    public static int frameDelay;
    public static MidiPlayer soundPlayer;
    public static MidiPlayer activeDialog;
    public static Image[] frameImages;
    public static Image numberImage;
    public static Image arrowImage;
    public static Image adImage;
    public Image bufferImage;
    public Image armorImage;
    public Image arrowImage2;
    public Image backgroundImage4;
    public Image altImage;
    public Image cloudImage;
    public Image spareImage;
    public Image bgImage2;
    public Image barImage;
    public Image arrowImage3;
    public int progressIndex;
    public Image[] dirIcons = new Image[4];
    public Image[][] tileImages = new Image[3][1];
    public int frameCounter2;
    public static ResourceLoader resourceLoader;
    public static ResourceLoader imageLoader;
    public static byte cacheSize;
    /**
     * Sizes cacheKeys and cacheImages at class load. The two arrays are paired by index.
     */
    public static byte maxNames = 12;
    public static String[] cacheKeys = new String[maxNames];
    public static Image[][] cacheImages = new Image[maxNames][1];
    public static int colorRed = 16711680;
    public static int colorWhite = 16777215;
    public static int backgroundColor = 0;
    public static int colorYellow = 16776960;
    public static int highlightColor = 65280;
    public byte returnState;
    public byte animState2;
    public byte prevState;
    public static int levelIndex;
    public boolean attackPhase;
    public boolean inShop;
    public static boolean defendPhase;
    public boolean enemySide;
    public static boolean finished;
    public boolean effectActive;
    public boolean inQuest;
    public int attackPower;
    public int bannerY;
    public int cursorX;
    public int cursorY;
    public int damage;
    public int attackPower2;
    public int autoMode;
    public Image[] battleImages;
    public static Actor hero;
    public static BoundedSlots actorSlots = new BoundedSlots(30);
    public static BoundedSlots partySlots = new BoundedSlots(3);
    public static Actor[] enemies;
    public static Actor[] partyMembers;
    public byte partySize = 2;
    public static int mapWidth;
    public static int mapHeight;
    public String mapName;
    public String[] dialogLines;
    public int[] dialogValues;
    public byte[] mapData;
    public int viewX;
    public int viewY;
    public int tileX;
    public int tileY;
    public int targetX;
    public int targetY;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public int walkStep;
    public boolean drawAllowed;
    public int dialogIndex;
    public boolean dialogOpen;
    public static Image[] faceImages = new Image[3];
    public static Image dialogBoxImage;
    public int textOffset;
    public static int textSpeed;
    public String speakerName = null;
    public int textLength;
    public String currentText;
    public String blankText = new String(" ");
    public int textLine;
    public boolean textDone;
    public int battleX;
    public int battleY;
    public int battleTurn;
    public int battleTarget;
    public int battleAction;
    public int battleTimer;
    public byte battleResult;
    public int expGained;
    public int goldGained;
    public static Random random = new Random();
    public int encounterSteps;
    public int encounterLimit;
    public static String[] itemNames;
    public static String[] itemDescs;
    public static String[] equipNames;
    public static String[] equipDescs;
    public static String[] skillDescs;
    public static String[] enemyNames;
    public boolean shopOpen;
    public boolean buying;
    public int shopCursor;
    public boolean menuOpen;
    public boolean firstDraw = true;
    public Image[] menuIcons;
    /**
     * statusActive, statusTurns, statusValues and statusTypes are parallel arrays of this length,
     * sized once at class load.
     */
    public static byte statusCount = 5;
    public static boolean[] statusActive = new boolean[statusCount];
    public static int[] statusTurns = new int[statusCount];
    public static int[] statusValues = new int[statusCount];
    public static byte[] statusTypes = new byte[statusCount];
    public int ammo = 30;
    public int currentMember = 0;
    public static int maxHpLimit = 31;
    public static byte[][] cellFlags = new byte[3][5];
    public int[][] positionHistory = new int[16][3];
    public static byte[] itemSlots;
    public static int[] itemCounts;
    public byte difficulty = 1;
    public byte playerCount = 2;
    public int[] defenseStats = new int[3];
    public int[] leadMp = new int[3];
    public int[] atkValues = new int[3];
    public static int[] baseStrength = new int[3];
    public static int[] countsB = new int[3];
    public static int[] attackSpeed = new int[3];
    public static int[] countsC = new int[3];
    public static int[] countsD = new int[3];
    public static int[] armorValue = new int[3];
    public int[] attackBase = new int[3];
    public int[] cooldownValue = new int[3];
    public static int[] critFlag = new int[3];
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
    public static String[] armKeys;
    public String statusMessage;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageTicks = 0;
    public boolean messageVisible;
    public int scrollOffset;
    public int scrollMax;
    public int scrollStep;
    public int scrollLine;
    public static String[] messageLines;
    public int pageStart;
    public int pageEnd;
    public int pageCount;
    public String pageText;
    private static int lastMapId;
    private static BoundedSlots cachePool;
    public static int idleLimit = 46;
    public static String[] soundNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1",
            "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "mci", "xci", "sci", "yellow", "red", "blue",
            "small", "jiguan1", "jiguan2", "jiguanall", "huo1", "huo2", "huo3", "mimi", "jiguan3", "jiguan4", "sui1",
            "jiguan5", "jiguan6", "jiguan7", "shome", "show", "luan", "yaqi", "like", "ailu"};
    /**
     * One entry per name in soundNames, paired by index with 46 in each. Adding a sound means
     * adding a volume at the same position.
     */
    public static int[] soundVolumes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int phase2;
    public static String currentMap;
    public int[] attackerIndexes;
    public int[] defenderIndexes;
    public int[] enemyAtk;
    public int[] enemyDef;
    public int heroTargetCount = -1;
    public int heroTargetIndex = -1;
    public int[] enemyOrder;
    public int enemyReadyCount = -1;
    public int enemyReadyIndex = -1;
    public static int[] damageBuffer;
    public int[] enemyCooldown;
    /**
     * Offsets for three enemy positions, used with enemyOffsetY at the same index. The middle slot
     * is unshifted, and the outer slots are mirrored by 24 in x and 12 in y.
     */
    public static final int[] enemyOffsetX = {24, 0, -24};
    public static final int[] enemyOffsetY = {-12, 0, 12};
    public int animFrame2;
    public int animDelay;
    public int animSpeed;
    public int animLoop;
    public int animPhase;
    public int animEnd;
    public int animStart;
    public int animStep = 2;
    public static int fadeStep;
    public static int fadeCounter;
    public int effectX;
    public int animState;
    public BoundedSlots effectList = new BoundedSlots(20);
    public int[] effectXs = new int[12];
    public int[] effectYs = new int[12];
    public boolean buffVisible = false;
    public int inputCooldown = 0;
    public boolean autoSave = true;
    public String[] pageTextA;
    public String[] armorDescs;
    public byte[][] battleState = new byte[3][5];
    public byte[] formation = new byte[3];
    public boolean autoFight = false;
    public String caption = "";
    public byte fadeAlpha;
    public boolean introDone = false;
    public String[] actionTexts;
    public int[] eventTimes;
    public int ambushChance;
    public static Image cloudImage2;
    public int pageNo;
    public int baseX;
    public int baseY;
    public int[] cloudX;
    public int[] cloudY;
    public int[] cloudW;
    public int[] cloudH;
    public int[] cloudColor;
    public int[][] cloudGrid;
    public int captiveIndex = -1;
    public boolean clearBackground;
    public int[] fadeLevels = {1, 125, 255};
    public boolean fading;
    public int panelWidth = 48;
    public int panelHeight = 64;
    public int panelX;
    public int panelY;
    public boolean panelVisible;
    public String levelTitle = null;
    public int[] gridX = {21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
            11, 12};
    public int[] fallCurve = {21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
            17, 18};
    public int[] landTable = {19, 11, 6, 3, 22, 25, 15};
    public int[] gravityTable = {21, 19, 17, 15, 14, 12, 12};
    public int[] speedTable = {19, 19, 18, 17, 15, 16, 18};
    public int[] indexOrder = {0, 1, 2, 3, 4, 5, 6};
    public int[] levelExp = {14, 18, 20, 22, 24};
    public int[] levelHp = {10, 12, 13, 14, 15};
    public int[] counts;
    public boolean[] levelUnlocked;
    public int currentSlot = -1;
    public int maxLevel = 7;
    public int levelOffset = 0;
    public Image[] iconImages;
    public boolean dragging;
    public int dragCount;
    public String[] gaugeLabels;
    public int[] spriteXs;
    public Image spriteDummy;
    public int lineIndex = 0;
    public int shopPos = 0;
    public int dialogLine;
    public int dialogChar;
    public int bagCount;
    public int bagCursor;
    public int bagPage;
    public int bagSize;
    public boolean bagFull;
    public boolean bagLocked;
    public int equipCursor;
    public int bulletCount;
    public boolean cameraLocked;
    public boolean cameraMoving;
    public int cameraX;
    public int cameraY;
    public int statusTicks;
    public int statusFlash;
    public int killCount;
    public int saveSlots;
    public int boxX1;
    public int boxY1;
    public int boxX2;
    public int boxY2;
    public int animOffset;
    public int animCounter;
    public int configMax;
    public int configMin;
    public Image[] actorFrames;
    public boolean bagOpen;
    public int fadeStep2;
    // settings record kept in the "ST" record store
    public static byte[] recordData = new byte[2];
    public boolean showIntro = true;
    public int cooldownTicks;
    public int fadeEnd;
    public int moveCount;
    public int recordSlot;
    public Image cachedImage;
    public Image[] barFrames;
    public Image[] cachedIcons;
    public int cachedOffsetX;
    public int cachedOffsetY;
    public boolean canPlace = true;
    public boolean gaugeFlash;
    public String[] gaugeTexts;
    public String[] hintTexts;
    public boolean gaugeReady;
    public String statusText;
    public boolean messageShown;
    public int messageTimer = 0;
    public boolean enemyAttacking;
    public boolean[] slotSelected;
    public int gaugeIndex = -1;
    public boolean selectionDone = false;
    public boolean waitingInput;
    public boolean inputHandled;
    public boolean gaugeDrag;
    public byte difficulty2 = 0;
    public static boolean gaugeTouch;
    public byte nextState;
    public static Sprite cursorSprite;
    public static int loadCounter = 0;
    public static int[] screenBuffer;

    public GameScreen() {
        // Fallback sizes are applied only when neither dimension has been set. Other devices get
        // 176x215 and Nokia platforms get 176x208. clipX always mirrors the chosen height.
        if (ScreenCanvas.screenWidth == 0 && ScreenCanvas.screenHeight == 0) {
            ScreenCanvas.screenWidth = 176;
            ScreenCanvas.screenHeight = 215;
            ScreenCanvas.clipX = 215;
            String platform = System.getProperty("microedition.platform");
            Object deviceName = null;
            if (platform.startsWith("Nokia")) {
                ScreenCanvas.screenWidth = 176;
                ScreenCanvas.screenHeight = 208;
                ScreenCanvas.clipX = 208;
            }
        }
        // Offsets that centre a 128x128 layout. For 176x208 this gives scrollX = (176-128)>>1 = 24
        // and scrollY = (208-128)>>1 = 40. At 215 high, scrollY is 43.
        ScreenCanvas.scrollX = ((ScreenCanvas.screenWidth - 128) >> 1);
        ScreenCanvas.scrollY = ((ScreenCanvas.screenHeight - 128) >> 1);
        // Holds a quarter of the screen's rows. For 176x208 that is 176 * 52 = 9152 ints.
        screenBuffer = new int[ScreenCanvas.screenWidth * (ScreenCanvas.screenHeight >> 2)];
        RecordStore tempStore;
        try {
            // Opens "ST", creating it if needed. An existing store is read from record 1, and the
            // returned array replaces recordData, so its length follows what was saved. An empty
            // store gets the default bytes 1 and 1 written as its first record.
            if ((tempStore = RecordStore.openRecordStore("ST", true)).getNumRecords() > 0) {
                recordData = tempStore.getRecord(1);
            } else {
                // The defaults are set in memory before addRecord, so memory and store match. If
                // the store call throws, the defaults stay in memory anyway.
                recordData[1] = 1;
                recordData[0] = 1;
                tempStore.addRecord(recordData, 0, recordData.length);
            }
            tempStore.closeRecordStore();
        } catch (Exception exc) {
        }
        // shift the menu layout so it is centred on the actual screen
        for (int i = 0; i < menuPositions.length; ++i) {
            // menuPositions and menuYPositions are static. Each construction adds the scroll
            // offsets again, so the stored values are only correct after exactly one construction.
            final int[] array2 = menuPositions;
            final int n2 = i;
            array2[n2] += ScreenCanvas.scrollX;
            final int[] array3 = menuYPositions;
            final int n3 = i;
            array3[n3] += ScreenCanvas.scrollY;
        }
        GameScreen.frameDelay = 100;
        (this.gameThread = new Thread((Runnable) this)).start();
        this.loadGameData();
    }

    /**
     * Called when the canvas leaves the foreground. Outside states 123 and 19, the current state
     * is kept in nextState and the background music is closed. From 123 or 19, when animState2 is
     * negative, the dialog track is closed instead, drawing is switched off, and 19 is queued to
     * come back.
     */
    public final void hideNotify() {
        if (screenState != 123 && screenState != 19) {
            this.nextState = GameScreen.screenState;
            // State 101 keeps its music running, and restoreState likewise starts no new
            // background player for 101. Keep these two checks in step. In every other state
            // soundPlayer must already exist here.
            if (GameScreen.screenState != 101) {
                GameScreen.soundPlayer.setVolume(0);
                GameScreen.soundPlayer.close();
            }
        } else if (this.animState2 < 0) {
            this.prevState = GameScreen.screenState;
            this.nextState = 19;
            this.drawAllowed = false;
            GameScreen.screenState = 38;
            GameScreen.activeDialog.setVolume(0);
            GameScreen.activeDialog.close();
        }
        // Every path leaves the screen in state 123. Because the first test excludes 123, a second
        // hide while already hidden does not overwrite nextState with 123, so the state saved by
        // the first hide survives until restoreState.
        GameScreen.screenState = 123;
        this.repaint();
    }

    /**
     * Nothing is resumed here. The state stays 123 until restoreState copies nextState back.
     */
    public final void showNotify() {
    }

    /**
     * Reverses hideNotify. The saved state is copied back first, and audio and menu work is done
     * only for states 11 through 99. Every state still gets a repaint at the end.
     */
    private void restoreState() {
        GameScreen.screenState = this.nextState;
        if (GameScreen.screenState > 10 && GameScreen.screenState < 100) {
            if (GameScreen.screenState != 123 && GameScreen.screenState != 19) {
                if (GameScreen.screenState != 101) {
                    // A new player is built each time because hideNotify closed the previous one,
                    // and a closed player is not reused.
                    GameScreen.soundPlayer = new MidiPlayer("/bg.o", -1);
                    GameScreen.soundPlayer.play();
                    GameScreen.soundPlayer.setVolume(100);
                }
                // Returning to state 11 rebuilds the main menu. It then feeds key codes -7 and -6,
                // in that order, through the normal key handler, so the menu ends in the state
                // those two presses lead to. returnState is set first so that handler sees 11.
                if (GameScreen.screenState == 11) {
                    initMainMenu();
                    this.returnState = 11;
                    keyPressed(-7);
                    keyPressed(-6);
                }
            } else if (this.nextState == 19) {
                this.drawAllowed = true;
                GameScreen.activeDialog = new MidiPlayer("/ft.o", -1);
                GameScreen.activeDialog.play();
                GameScreen.activeDialog.setVolume(100);
            }
            this.repaint();
        }
        this.repaint();
    }

}
