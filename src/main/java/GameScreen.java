import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas, which also runs its own thread. Most game state is static, so it is shared by
 * every instance. Every key press goes through one state machine on screenState, and all menus,
 * panels and shared game state live in static or instance fields here.
 *
 * paint runs four switch passes on screenState in order: the world and its HUD, the equip menu,
 * menus and panels, then the full-screen intro, splash, archive and game-over screens. Later
 * passes draw over earlier ones, and a return in any pass skips the rest.
 *
 * It also runs the line-based scripts (each line's first character selects a command, and script
 * variables are held in varValues by name index), the fights (damage calculation, loading of
 * effect images, state switching, and the per-tick update of charge gauges and particle effects)
 * and the map (movement, collision, scrolling, role creation and battle setup).
 */
public final class GameScreen extends ScreenCanvas implements Runnable {
    public static boolean[] flags = new boolean[5];
    public boolean musicSwapped;
    public static byte winStreak = 0;
    /**
     * Win-streak thresholds for the reward multiplier in state 60: below 10 is ×1, 10..19 is ×1.5, 20
     * and above is ×2.
     */
    public static byte STREAK_TIER1 = 10;
    public static byte STREAK_TIER2 = 20;
    public static int clockStart = 0;
    public static int duskTime = 600;
    public static int nightTime = 900;
    public static int maxTime = 1200;
    public static int auraTimer = 0;
    public static boolean auraVisible = false;
    public static boolean role0Attacking = false;
    public static boolean role1Attacking = false;
    public static boolean role2Attacking = false;
    public static byte mode = 0;
    public static boolean streakTier1Shown = false;
    public static boolean streakTier2Shown = false;
    public static boolean loadingSave = false;
    public static Image[] auraFrames;
    public static Image[] timeIcons;
    public static Image[] leaderIcons;
    public static Image role0AttackImage;
    public static Image role0HitImage;
    public static Image role0NightAttackImage;
    public static Image role0NightHitImage;
    public static Image role1AttackImage;
    public static Image role1HitImage;
    public static Image role2PoseImage;
    public static Image role2AttackImageA;
    public static Image role2AttackImageB;
    public Image faceImage;
    public Image clockFrameImage;
    public static int elapsedTime;
    public static boolean shieldActive = false;
    public static boolean shrinkActive = false;
    public static boolean werewolfActive = false;
    public static boolean formLocked = false;
    public static boolean autoWalk = false;
    public boolean bossFight = false;
    public int questIndex = 100;
    public String[] labels;
    public int slotPopupTicks;
    public boolean slotPopupShown;
    /**
     * Sizes spriteImages, spriteX and spriteY once, at class load. Changing it afterwards does not
     * resize them.
     */
    public static byte maxSprites = 20;
    public int spriteCount = 0;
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
    public static int redLevel = 0;
    public static int greenLevel = 0;
    public static int blue = 0;
    /**
     * ARGB colour packed from the four components above, highest byte first. For example 255, 16,
     * 32, 64 gives 0xFF102040.
     */
    public static int packedColor = alpha * 16777216 + redLevel * 65536 + greenLevel * 256 + blue;
    public int selectedEquipSlot = 0;
    /**
     * X positions of the five equipment slot icons, laid out for a 128x128 area and shifted by
     * layoutX in the constructor. The array is paired index for index with menuYPositions, so both
     * must keep five entries.
     */
    public static int[] menuPositions = {100, 81, 62, 102, 86};
    /**
     * These are the y positions of the five equipment slots. They are indexed by selectedEquipSlot in
     * state 20 and anchor the popup there, so there must be one entry per slot (five).
     */
    public static int[] menuYPositions = {14, 34, 61, 50, 80};
    public static byte charRecordSize = 36;
    public static byte[] charData;
    public static byte[] armData;
    public static byte[] spellData;
    public static byte charFieldCount = 18;
    public static byte bytesPerCell = 2;
    public static byte itemFieldCount = 10;
    public static byte spellFieldCount = 6;
    public static final String[] helpTexts = {"\n- \u6e38\u620f\u63cf\u8ff0 -\n\u8d2a\u5a6a\u7684\u5e1d\u56fd\u7687\u5e1d\u6765\u5230\u7ea6\u675f\u4e4b\u5730\u5f00\u542f\u4e86\u5c01\u9501\u5f02\u4e16\u754c\u7684\u4e03\u661f\u5c01\u5370\uff0c\u5f3a\u5927\u7684\u9b54\u7269\u4ece\u5f02\u4e16\u754c\u6765\u5230\u4eba\u95f4\uff0c\u5c01\u5370\u4e5f\u968f\u4e4b\u5316\u6210\u4e03\u5757\u788e\u7247\u6563\u843d\u5728\u5404\u5730\u3002\u8eab\u4e3a\u6218\u58eb\u7684\u4e9a\u5947\u7236\u6bcd\u5728\u4e0e\u9b54\u602a\u7684\u6df7\u6218\u4e2d\u6b7b\u53bb\uff0c\u6210\u4e3a\u5b64\u513f\u7684\u4e9a\u5947\u88ab\u6d77\u8fb9\u6751\u843d\u7684\u957f\u8001\u6536\u517b\u3002\n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faaRPG\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u7ec3\u529f-\u6218\u6597-\u5347\u7ea7\uff0c\u6e38\u620f\u4e2d\u9047\u654c\u91c7\u7528\u7684\u662f\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u4f1a\u51fa\u73b0\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u5230\u6e38\u620f\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\uff0c\u4e0b\u6b21\u6e38\u620f\u53ef\u4ee5\u4ece\u8fdb\u5ea6\u4fdd\u5b58\u5904\u5f00\u59cb\u3002 \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 1,3,7,9\n\n\u6e38\u620f\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n\u7cfb\u7edf\u83dc\u5355\u53ca\u786e\u5b9a\u53ca\u4eba\u7269\u5207\u6362\uff1a\n    \u5de6\u529f\u80fd\u952e\n\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n    \u6570\u5b57\u952e 5\n#\u952e\uff1a\u5728\u7279\u6b8a\u72b6\u6001\u4e0b\u5f00\u542f\u7279\u6b8a\u6a21\u5f0f\n*\u952e\uff1a\u653e\u5f03\u7279\u6b8a\u6a21\u5f0f\n\u6570\u5b57\u952e8\uff1a\u4eba\u7269\u5207\u6362\n",
            "\n\u7248\u672c\u53f7\uff1a1.0\n\u793a\u4f8b\u51fa\u7248\u793e\n\u5ba2\u670d\u7535\u8bdd\uff1a000-000-0000\n\u5ba2\u670demail\uff1asupport@publisher.example\n\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\nEXAMPLE\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740:\nhttp://www.studio.example"};
    public static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * These are the labels of the five columns of the 1x5 item grid built for state 16.
     */
    public static final String[] statusTabs = {"\u5c5e\u6027", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u7cfb\u7edf"};
    public static final String[] SYSTEM_MENU_ITEMS = {"  继续游戏", "  保存游戏", "  游戏设置", " 返回主菜单"};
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
    public static final String[] becomeWolfOptions = {"\u53d8\u4e3a\u771f\u4eba\u72fc", "\u73b0\u5728\u4e0d\u53d8\u8eab"};
    public static final String[] unshrinkOptions = {"\u53d8\u56de\u6b63\u5e38\u4eba", "\u6682\u65f6\u4e0d\u53d8\u8eab"};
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
    public static MidiPlayer battleMusic;
    public static Image[] frameImages;
    public static Image numberImage;
    public static Image arrowImage;
    public static Image markerImage;
    public Image holeCornerImage;
    public Image moonImage;
    public Image tabArrowImage;
    public Image titleBgImage;
    public Image menuArrowImage;
    public Image splashImage;
    public Image titleOverlayImage;
    public Image helpTitleImage;
    public Image mapBuffer;
    public Image mapStripBuffer;
    public int titleMenuChoice;
    public Image[] equipScreenImages = new Image[4];
    public Image[][] tileImages = new Image[3][1];
    public int totalFrames;
    public static ResourceLoader resourceLoader;
    public static ResourceLoader commonPack;
    public static byte cacheSize;
    /**
     * Sizes cacheKeys and cacheImages at class load. The two arrays are paired by index.
     */
    public static byte maxNames = 12;
    public static String[] cacheKeys = new String[maxNames];
    public static Image[][] cacheImages = new Image[maxNames][1];
    /**
     * Colours are 0xRRGGBB with the top byte clear.
     */
    public static int colorRed = 16711680;
    public static int colorWhite = 16777215;
    public static int backgroundColor = 0;
    public static int colorYellow = 16776960;
    public static int highlightColor = 65280;
    public byte returnState;
    public byte fightStatus;
    public byte prevState;
    public static int battleStep;
    public boolean attackPhase;
    public boolean attackResultShown;
    public static boolean defendPhase;
    public boolean enemySide;
    public static boolean defendResultShown;
    public boolean effectActive;
    public boolean skillResult;
    public int attackPower;
    public int heroDefenseRoll;
    public int enemyAttackRoll;
    public int enemyDefenseRoll;
    public int damage;
    public int heroActionAmount;
    public int skillId;
    public Image[] tilesetImages;
    public static Character player;
    public static BoundedSlots actorPool = new BoundedSlots(30);
    public static BoundedSlots heroList = new BoundedSlots(3);
    public static Character[] heroes;
    public static Character[] enemies;
    public byte mapCellBytes = 2;
    public static int mapScrollX;
    public static int mapScrollY;
    public String mapLoadScript;
    public String[] cellScriptNames;
    public int[] scriptCells;
    public byte[] mapBytes;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int screenCols;
    public int screenRows;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean busy;
    public int animFrame;
    public boolean battleTicking;
    public int bumpedRoleId;
    public boolean blocked;
    public static Image[] effectImages = new Image[3];
    public static Image hpImage;
    public int readPos;
    public static int frameCounter;
    public String currentLevel = null;
    public int lastCellIndex;
    public String scriptPackName;
    public String loadedPackName = new String(" ");
    public int lastRoleId;
    public boolean saveExists;
    public int initialScrollX;
    public int initialScrollY;
    public int savedPlayerX;
    public int savedPlayerY;
    public int savedScreenX;
    public int savedScreenY;
    public byte savedAction;
    public int savedOffsetX;
    public int savedOffsetY;
    public static Random random = new Random();
    public int bufferColumn;
    public int bufferRow;
    public static String[] armNames;
    public static String[] armDescs;
    public static String[] roleNames;
    public static String[] roleImageNames;
    public static String[] skillLabels;
    public static String[] skillDescs;
    public boolean spotlightOn;
    public boolean wavesOn;
    public int pulseTimer;
    public boolean roleMoveActive;
    public boolean canFlee = true;
    public Image bombFrames[];
    /**
     * slotUsed, effectX, effectY and effectFrame are parallel arrays of this length, sized once at
     * class load, so changing slotCount later does not resize them.
     */
    public static byte slotCount = 5;
    public static boolean[] slotUsed = new boolean[slotCount];
    public static int[] effectX = new int[slotCount];
    public static int[] effectY = new int[slotCount];
    public static byte[] effectFrame = new byte[slotCount];
    public int partyGold = 30;
    public int currentMember = 0;
    public static int itemTableSize = 31;
    /**
     * Rows of equippedItems and learnedSkills, and entries of heroLevel and heroMp, are indexed by
     * a hero's kind, so kind must stay within 0..2. Each equippedItems row holds five slots; a
     * negative entry means the slot is empty.
     */
    public static byte[][] equippedItems = new byte[3][5];
    public int[][] positionHistory = new int[16][3];
    public static byte[] itemSlots;
    public static int[] itemCounts;
    public byte itemTypeColumn = 1;
    public byte itemOwnerColumn = 2;
    public int[] heroExp = new int[3];
    public int[] prevLevelCost = new int[3];
    public int[] heroLevel = new int[3];
    public static int[] heroHp = new int[3];
    public static int[] heroMaxHp = new int[3];
    public static int[] heroMp = new int[3];
    public static int[] heroMaxMp = new int[3];
    public static int[] heroSpeed = new int[3];
    public static int[] gaugeMax = new int[3];
    public int[] attackBase = new int[3];
    public int[] defenseBase = new int[3];
    public static int[] heroIdentity = new int[3];
    public ItemGrid itemInfoBox;
    public ItemGrid settingsMenu;
    public ItemGrid memberMenu;
    public ItemGrid tabMenu;
    public ItemGrid pauseMenu;
    public ItemGrid dialogPanel;
    public ItemGrid confirmMenu;
    public ItemGrid powerEndMenu;
    public ItemGrid powerStartMenu;
    public ItemGrid battleMenu;
    public ItemGrid confirmMenu2;
    public ItemGrid equipSlotGrid;
    public ItemGrid bagGrid;
    public ItemGrid spellMenu;
    public ItemGrid helpPanel;
    public ItemGrid titleMenu;
    public ItemGrid dialogMenu;
    public static String[] speechLines;
    public String speakerName;
    public int arrowBob;
    public int messageDuration;
    public int elapsedMs;
    public int speechScroll = 0;
    public boolean clearBackground;
    public int moveDirection;
    public int moveTicks;
    public int moveTickLimit;
    public int actorIndex;
    public static String[] messageLines;
    public int scrollDeltaX;
    public int scrollDeltaY;
    public int scrollSpeed;
    public String levelName;
    private static int scriptLine;
    private static BoundedSlots scriptLines;
    public static int varCount = 46;
    public static String[] varNames = {"s", "gs", "del", "say", "good", "blue", "ss", "bao", "ctr", "sound", "smax", "emg1",
            "sok", "sp", "ping", "blow", "send", "give", "R1", "R2", "mci", "xci", "sci", "yellow", "red", "blue",
            "small", "jiguan1", "jiguan2", "jiguanall", "huo1", "huo2", "huo3", "mimi", "jiguan3", "jiguan4", "sui1",
            "jiguan5", "jiguan6", "jiguan7", "shome", "show", "luan", "yaqi", "like", "ailu"};
    /**
     * One entry per name in varNames, paired by index with 46 in each. Adding a sound means
     * adding a volume at the same position.
     */
    public static int[] varValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int scriptState;
    public static String loadedScript;
    /**
     * Queue of hero indexes waiting to act. Valid entries sit in 0..heroQueueEnd, the front
     * entry is the acting hero, freed slots hold -1, and heroQueueEnd is -1 when the queue is
     * empty.
     */
    public int[] heroQueue;
    /**
     * Queue of enemy indexes waiting to act, kept the same way with enemyQueueEnd as the last
     * valid position.
     */
    public int[] enemyQueue;
    /**
     * Slot 0 holds the number of living heroes, and slots 1..count hold their indexes; the slot
     * after the last one is reset to -1 when a hero dies.
     */
    public int[] aliveHeroes;
    /**
     * Same layout as aliveHeroes, for living enemies.
     */
    public int[] aliveEnemies;
    /**
     * -1 marks an empty queue; the pre-increment on insert puts the first ready entry at 0.
     */
    public int heroQueueEnd = -1;
    public int enemyQueueEnd = -1;
    public int[] encounterKinds;
    public int selectedEnemy = -1;
    public int targetHero = -1;
    public static int[] heroGauge;
    public int[] enemyGauge;
    /**
     * Offsets for the three formation slots (0..2), used with slotOffsetY at the same index. The
     * middle slot is unshifted, and the outer slots are mirrored by 24 in x and 12 in y. They also
     * centre death particles on an enemy.
     */
    public static final int[] slotOffsetX = {24, 0, -24};
    /**
     * Indexed by slot 0 to 2 for both heroes and enemies. Slot 1 sits at the side's base position,
     * and the others are 24 pixels away on a diagonal.
     */
    public static final int[] slotOffsetY = {-12, 0, 12};
    public int strikeStartX;
    public int strikeStartY;
    public int strikeDeltaX;
    public int strikeDeltaY;
    public int entryTileX;
    public int entryTileY;
    public int entryFacing;
    /**
     * Number of extra ticks a leap or hop is held at its peak. It is refilled to 2 after each use.
     */
    public int peakHoldTicks = 2;
    public static int heroTint;
    public static int enemyTint;
    public int keyMask;
    public int overlayColor;
    /**
     * The particle systems now running; 20 is only the starting capacity.
     */
    public BoundedSlots effectList = new BoundedSlots(20);
    /**
     * Trail positions for skill 6. Index 0 is the head when the heroes cast it.
     */
    public int[] trailXs = new int[12];
    public int[] trailYs = new int[12];
    public boolean resultsShown = false;
    public int resultTimer = 0;
    public boolean heroesWon = true;
    public String[] rewardLines;
    public String[] levelUpLines;
    /**
     * learnedSkills[u] holds unit u's records. lastSkillSlot[u] is the index of the last filled slot.
     */
    public byte[][] learnedSkills = new byte[3][5];
    public byte[] lastSkillSlot = new byte[3];
    public boolean encountersOn = false;
    public String currentMessage = "";
    public byte fadeAlpha;
    public boolean introPlaying = false;
    public String[] introImageNames;
    public int[] eventTimes;
    public int introStep;
    public static Image talkBubbleImage;
    public int ringSpacing;
    public int decorX;
    public int decorY;
    public int[] ringX;
    public int[] ringY;
    public int[] ringW;
    public int[] ringH;
    public int[] ringColors;
    public int[][] ringCodes;
    public int selectedRing = -1;
    public boolean ringsOn;
    public int[] channelLevels = {1, 0x007d, 0x00ff};
    public boolean ringsSolved;
    public int decorWidth = 48;
    public int decorHeight = 64;
    public int flashRoleId;
    public int flashTicks;
    public boolean flashTimerOn;
    public String solveScript = null;
    /**
     * gridX and gridY are the column and row of the 26 path cells, 26 entries each. An entry of
     * catchCells picks one position from both, so every catchCells value must stay below 26.
     */
    public int[] gridX = {21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
            11, 12};
    public int[] gridY = {21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
            17, 18};
    /**
     * catchCells entries are indices into gridX and gridY. catchCells, indexOrder, itemCells and
     * uncaught all share the index range 0..6, which matches the initial itemsLeft of 7.
     */
    public int[] catchCells = {19, 11, 6, 3, 22, 25, 15};
    /**
     * ballCols and ballRows are column and row pairs of 7 path points and must keep the same
     * length.
     */
    public int[] ballCols = {21, 19, 17, 15, 14, 12, 12};
    public int[] ballRows = {19, 19, 18, 17, 15, 16, 18};
    public int[] indexOrder = {0, 1, 2, 3, 4, 5, 6};
    /**
     * fireCols and fireRows are column and row pairs for the revealed icons.
     */
    public int[] fireCols = {14, 18, 20, 22, 24};
    public int[] fireRows = {10, 12, 13, 14, 15};
    public int[] itemCells;
    public boolean[] uncaught;
    public int passStep = -1;
    /**
     * itemsLeft - itemsOnPath indexes indexOrder, so itemsOnPath must stay within 0 to itemsLeft.
     */
    public int itemsLeft = 7;
    public int itemsOnPath = 0;
    public Image[] itemIcons;
    public boolean catchActive;
    public int panelOpenFrame;
    public String[] introTexts;
    public int[] introCharsShown;
    public Image backBuffer;
    public int lineIndex = 0;
    public int introLineChar = 0;
    public int introHoldFrames;
    public int introTopLine;
    public int shakeFrames;
    public int shakeTick;
    public int whiteFlashFrames;
    public int whiteFlashTick;
    public boolean shakeOn;
    public boolean whiteFlashOn;
    public boolean autoStand;
    public boolean autoHeal;
    public int countdownLimit;
    public int countdownTicks;
    public boolean countdownOn;
    public boolean radarOn;
    public int radarTargetX;
    public int radarTargetY;
    public int statusTicks;
    public int statusFlash;
    public int radarX;
    public int radarY;
    public int killCount;
    public int loadBarLines;
    public int targetBoxX;
    public int targetBoxY;
    public int targetBoxWidth;
    public int targetBoxHeight;
    public int nightAlpha;
    public int nightAlphaMax;
    public int weatherKind;
    public int weatherDrops;
    public int savedH2;
    public Image[] weatherFrames;
    public boolean colorKeyHeld;
    public int colorAdjustStep;
    public int stepCount;
    // settings record kept in the "ST" record store
    public static byte[] recordData = new byte[2];
    public boolean mapBufferStale = true;
    public int encounterCooldown;
    public int fadeEnd;
    public int moveCount;
    public int introScrollPause;
    public Image ballImage;
    public Image[] markerFrames;
    public Image[] fireFrames;
    public int firesShown;
    public int markerSteps;
    public int version;
    public boolean canCatch = true;
    public boolean onMarkerTile;
    public String[] itemLabels;
    public String[] markerTips;
    public boolean markerStepPending;
    public String timeoutScript;
    public boolean moonShown;
    public int extraEnemies = 0;
    public boolean targetingHeroes;
    public boolean[] fightMenuReady;
    public int defendingHero = -1;
    public boolean allSelected = false;
    public boolean savedAutoFight;
    public boolean restoreFromSave;
    public boolean skipMusicOnce;
    public byte difficulty2 = 0;
    public static boolean gaugeTouch;
    public byte resumeState;
    public static Sprite cursorSprite;
    public static int loadCounter = 0;
    public static int[] screenBuffer;


    public GameScreen() {
        // Fallback sizes are applied only when neither dimension has been set. Other devices get
        // 176x215 and Nokia platforms get 176x208. pauseAreaHeight always mirrors the chosen height.
        if (ScreenCanvas.screenWidth == 0 && ScreenCanvas.screenHeight == 0) {
            ScreenCanvas.screenWidth = 176;
            ScreenCanvas.screenHeight = 215;
            ScreenCanvas.pauseAreaHeight = 215;
            String platform = System.getProperty("microedition.platform");
            if (platform.startsWith("Nokia")) {
                ScreenCanvas.screenWidth = 176;
                ScreenCanvas.screenHeight = 208;
                ScreenCanvas.pauseAreaHeight = 208;
            }
        }
        // Offsets that centre a 128x128 layout. For 176x208 this gives layoutX = (176-128)>>1 = 24
        // and layoutY = (208-128)>>1 = 40. At 215 high, layoutY is 43.
        ScreenCanvas.layoutX = ((ScreenCanvas.screenWidth - 128) >> 1);
        ScreenCanvas.layoutY = ((ScreenCanvas.screenHeight - 128) >> 1);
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
            menuPositions[i] += ScreenCanvas.layoutX;
            menuYPositions[i] += ScreenCanvas.layoutY;
        }
        GameScreen.frameDelay = 100;
        (this.gameThread = new Thread(this)).start();
        this.loadGameData();
    }


    /**
     * Called when the canvas leaves the foreground. Outside states 123 and 19, the current state
     * is kept in resumeState and in states 11 to 99 the music is closed. From 19, when
     * fightStatus is negative, the dialog track is closed instead, drawing is switched off, and 19
     * is queued to come back.
     */
    public final void hideNotify() {
        if (screenState != 123 && screenState != 19) {
            this.resumeState = GameScreen.screenState;
            // Only states 11 to 99 close the music, the states for which restoreState builds a new
            // player. Keep these two checks in step.
            if (GameScreen.screenState > 10 && GameScreen.screenState < 100) {
                GameScreen.soundPlayer.setVolume(0);
                GameScreen.soundPlayer.close();
            }
        } else if (GameScreen.screenState == 19 && this.fightStatus < 0) {
            this.prevState = GameScreen.screenState;
            this.resumeState = 19;
            this.battleTicking = false;
            GameScreen.screenState = 38;
            GameScreen.battleMusic.setVolume(0);
            GameScreen.battleMusic.close();
        }
        // Every path leaves the screen in state 123. Because the first test excludes 123, a second
        // hide while already hidden does not overwrite resumeState with 123, so the state saved by
        // the first hide survives until restoreState.
        GameScreen.screenState = 123;
        this.repaint();
    }


    /**
     * Nothing is resumed here. The state stays 123 until restoreState copies resumeState back.
     */
    public final void showNotify() {
    }


    /**
     * Reverses hideNotify. The saved state is copied back first, and audio and menu work is done
     * only for states 11 through 99. Every state still gets a repaint at the end.
     */
    private void restoreState() {
        GameScreen.screenState = this.resumeState;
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
                    showSystemMenu();
                    this.returnState = 11;
                    keyPressed(-7);
                    keyPressed(-6);
                }
            } else if (this.resumeState == 19) {
                this.battleTicking = true;
                GameScreen.battleMusic = new MidiPlayer("/ft.o", -1);
                GameScreen.battleMusic.play();
                GameScreen.battleMusic.setVolume(100);
            }
            this.repaint();
        }
        this.repaint();
    }


	private void setMusicEnabled(boolean enable) {
		if (enable) {
			// musicSwapped forces a new player to be built before playback.
			if (musicSwapped && soundPlayer != null) {
				soundPlayer.close();
				soundPlayer = null;
				soundPlayer = new MidiPlayer("/bg.o", -1);
			}
			musicSwapped = false;
			// Byte 0 of the settings record is the music flag: 1 on, 0 off.
			recordData[0] = 1;
			soundPlayer.play();
		} else {
			recordData[0] = 0;
			soundPlayer.rewind();
		}
		saveSettings();
	}


	/**
	 * Overwrites record 1 of store "ST". setRecord fails if that record does not exist; any
	 * failure is silently dropped and the setting is not kept.
	 */
	private static void saveSettings() {
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore("ST", true)).setRecord(1,
					recordData, 0, recordData.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			return;
		}
	}


	private void loadGameData() {
		resourceLoader = new ResourceLoader("/ma.pak");
		splashImage = resourceLoader.loadImage("/mo.i");
		armData = resourceLoader.loadBytes("/g.arm");
		// The first two bytes are a big-endian entry count; 0x01, 0x2C gives 300. The low byte is
		// masked so it is not sign-extended.
		itemTableSize = (armData[0] << 8) | (armData[1] & 0x00FF);
		armNames = new String[itemTableSize];
		armDescs = new String[itemTableSize];

		loadOptionPairs("/g.ars", armNames, armDescs);

		// The count above only sized the arm tables; 31 is the fixed slot count used for the item
		// arrays.
		itemTableSize = 31;
		itemCounts = new int[itemTableSize];
		itemSlots = new byte[itemTableSize];
		charData = resourceLoader.loadBytes("/g.spr");
		roleNames = new String[(charData[0] << 8) | (charData[1] & 0x00FF)];
		roleImageNames = new String[(charData[0] << 8) | (charData[1] & 0x00FF)];

		loadOptionPairs("/g.sps", roleNames, roleImageNames);

		spellData = resourceLoader.loadBytes("/g.ski");
		skillLabels = new String[(spellData[0] << 8) | (spellData[1] & 0x00FF)];
		skillDescs = new String[(spellData[0] << 8) | (spellData[1] & 0x00FF)];

		loadOptionPairs("/g.sks", skillLabels, skillDescs);

		repaint();
		screenState = 100;
	}


	private void loadMenuAssets() {
		splashImage = null;
		commonPack = new ResourceLoader("/co.pak");
		if (soundPlayer == null) {
			soundPlayer = new MidiPlayer("/bg.o", -1);
		}
		resourceLoader = new ResourceLoader("/ma.pak");
		titleBgImage = resourceLoader.loadImage("/ma.i");
		titleOverlayImage = resourceLoader.loadImage("/me.i");
		markerImage = resourceLoader.loadImage("/ad.i");
		menuArrowImage = commonPack.loadImage("/al.i");
		// These images survive returns to the menu and are loaded only on first use.
		if (faceImage == null) {
			faceImage = commonPack.loadImage("/face.i");
		}
		if (clockFrameImage == null) {
			clockFrameImage = commonPack.loadImage("/kuang.i");
		}
		if (auraFrames == null) {
			auraFrames = ScreenCanvas
					.splitImage(commonPack.loadImage("/hu.i"), 0, 36, 45);
		}
		if (leaderIcons == null) {
			leaderIcons = ScreenCanvas.splitImage(commonPack.loadImage("/role.i"), 0,
					18, 15);
		}
		if (timeIcons == null) {
			timeIcons = ScreenCanvas.splitImage(commonPack.loadImage("/time.i"), 0,
					18, 18);
		}
		frameImages = ScreenCanvas.splitImage(commonPack.loadImage("/r.i"), 0, 8, 8);
		titleMenu = new ItemGrid(null, mainMenuItems, 0, 0, 6, 1, 76);
		titleMenu.animFrame = 10;
		saveExists = hasSaveRecord();
		// without a save the "load game" entry is skipped
		if (!saveExists) {
			titleMenu.disabledIndex = 1;
		}
		titleMenuChoice = 0;
		screenState = 101;
	}


	private void enterLevel(boolean fromSave) {
		// Menu images are dropped and collected before the level loads, to lower peak memory; busy
		// is set for the whole load.
		busy = true;
		screenState = -1;
		titleOverlayImage = null;
		titleBgImage = null;
		markerImage = null;
		titleMenu = null;
		System.gc();
		if (fromSave) {
			resetGame(fromSave);
		} else {
			scriptLines = new BoundedSlots(90);
			frameCounter = 0;
			backBuffer = Image.createImage(ScreenCanvas.screenWidth,
					ScreenCanvas.screenHeight);
			parseScript(commonPack, "/main.s");
			setScriptPhase(3);
			screenState = 10;
		}
		busy = false;
	}


	private static void refreshActorImages() {
		if (flags[3]) {
			// The += 1 after the swap means one value is skipped. With maxTime 1200, this branch
			// leaves 1201, the next advanceDayClock gives 1202, which is maxTime + 2, so the timer
			// wraps to clockStart.
			if (elapsedTime == maxTime) {
				busy = true;
				Character actor0 = (Character) actorPool.getAt(0);
				Character actor1 = (Character) actorPool.getAt(1);
				Character actor2 = (Character) actorPool.getAt(2);
				// Modes map to pool keys as 0 to key 0, 1 to key 2 and 2 to key 1.
				// regenerateResources uses the mirrored slots of heroMp.
				if (mode == 0) {
					actor0.frames = null;
					if (actor0.frames == null) {
						actor0.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				if (mode == 1) {
					actor2.frames = null;
					if (actor2.frames == null) {
						actor2.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				if (mode == 2) {
					actor1.frames = null;
					if (actor1.frames == null) {
						actor1.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				busy = false;
				elapsedTime += 1;
			}
			// Swaps to "/rr0.i" frames at 600 and 900; the 900 swap is skipped while werewolfActive is
			// set. The extra increment makes each check fire once.
			if (elapsedTime == duskTime
					|| (elapsedTime == nightTime && !werewolfActive)) {
				busy = true;
				Character actor0 = (Character) actorPool.getAt(0);
				Character actor1 = (Character) actorPool.getAt(1);
				Character actor2 = (Character) actorPool.getAt(2);
				if (mode == 0) {
					actor0.frames = null;
					if (actor0.frames == null) {
						actor0.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				if (mode == 1) {
					actor2.frames = null;
					if (actor2.frames == null) {
						actor2.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				if (mode == 2) {
					actor1.frames = null;
					if (actor1.frames == null) {
						actor1.frames = ScreenCanvas.splitImage(
								commonPack.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				busy = false;
				elapsedTime += 1;
			}
		}
		if (shrinkActive && loadingSave) {
			player.frames = null;
			if (player.frames == null) {
				player.frames = ScreenCanvas.splitImage(
						commonPack.loadImage("/small.i"), 0, 10, 12);
			}
		}
	}


	private void updateManaBar() {
		if (shieldActive) {
			if (!auraVisible) {
				// While the bonus runs, auraTimer climbs to 30, then falls back to 0, with
				// auraVisible marking the falling half.
				auraTimer += 1;
				if (auraTimer >= 30) {
					auraVisible = true;
				}
			} else {
				if (auraVisible) {
					auraTimer -= 1;
					if (auraTimer <= 0) {
						auraVisible = false;
					}
				}
			}
		}
		if ((autoWalk && !shieldActive)
				|| (autoWalk && shieldActive && !auraVisible)) {
			// Speed is raised by one just for this move and then restored, so the boost never
			// persists.
			int s = player.speed;
			player.speed += 1;
			moveHero(7);
			player.speed = s;
		}
		if (shieldActive) {
			if (frameCounter % 10 == 0) {
				heroMp[0] -= 1;
			}
			// The drain stops at one third of the maximum. With heroMaxMp[0] = 90 the bonus ends
			// once heroMp[0] reaches 30.
			if (heroMp[0] <= heroMaxMp[0] / 3) {
				showMessage("\u6cd5\u529b\u4e0d\u591f\u4e86\uff01", 2000);
				shieldActive = false;
			}
		}
	}


	private static void advanceDayClock() {
		if (!shrinkActive) {
			if (!shieldActive) {
				if (!werewolfActive) {
					if (flags[3]) {
						elapsedTime++;
						// Wraps to clockStart, not 0, at maxTime + 2. The +2 leaves room for the
						// extra increment in refreshActorImages.
						if (elapsedTime >= maxTime + 2) {
							elapsedTime = clockStart;
						}
					}
				}
			}
		}
	}


	private void updateStaminaBar() {
		if (werewolfActive) {
			if (frameCounter % 10 == 0) {
				heroHp[0] -= 1;
			}
			// The same one-third floor as the mana drain; on exhaustion the "/rr0.i" frames and
			// speed 4 are restored.
			if (heroHp[0] <= heroMaxHp[0] / 3) {
				showMessage("\u4f53\u529b\u4e0d\u591f\u4e86\uff01", 2000);
				werewolfActive = false;
				player.frames = null;
				if (player.frames == null) {
					player.frames = ScreenCanvas.splitImage(
							commonPack.loadImage("/rr0.i"), 0, 22, 37);
					player.speed = 4;
				}
			}
		}
	}


	private static void regenerateResources() {
		if (!werewolfActive && !shrinkActive && !shieldActive) {
			if (mode == 0) {
				heroMp[2] += 1;
				if (heroMp[2] >= heroMaxMp[2]) {
					heroMp[2] = heroMaxMp[2];
				}
			}
			if (mode == 1) {
				heroMp[1] += 1;
				if (heroMp[1] >= heroMaxMp[1]) {
					heroMp[1] = heroMaxMp[1];
				}
			}
			if (mode == 2) {
				heroMp[0] += 1;
				if (heroMp[0] >= heroMaxMp[0]) {
					heroMp[0] = heroMaxMp[0];
				}
			}
		}
	}


	private void updateTimer() {
		if (countdownOn) {
			this.countdownTicks += 1;
			// Counts frames up to countdownLimit, then runs "/notime.s" once and stops.
			if (countdownTicks >= countdownLimit) {
				parseScript(resourceLoader, "/notime.s");
				countdownOn = false;
				countdownTicks = 0;
			}
		}
	}


	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			// States -1 to 99 run the game logic; 100 and above are loading and menu screens that
			// only repaint.
			if (screenState >= -1 && screenState < 100) {
				totalFrames++;
				runScriptStep();
				frameCounter++;
				if (slotPopupShown) {
					slotPopupTicks++;
				}
				switch (screenState) {
					case 10 :
						// intro script: fire each action at its scheduled frame
						if (frameCounter > 0 && introStep < introImageNames.length) {
							// The break below keeps the end check from running until every
							// scheduled action has fired.
							if (frameCounter == eventTimes[introStep]) {
								loadIntroImage(introImageNames[introStep],
										resourceLoader);
								introStep++;
								introHoldFrames = 0;
								introTopLine = 0;
							}
							break;
						}
						// The intro ends 15 frames after its last scheduled action.
						if (frameCounter > eventTimes[introImageNames.length - 1]
								+ 15 && introStep >= introImageNames.length) {
							introStep = 0;
							introHoldFrames = 0;
							introTopLine = 0;
							splashImage = null;
							backBuffer = null;
							introPlaying = false;
							System.gc();
							resetGame(false);
						}
						break;
					case 11 :
						advanceDayClock();
						refreshActorImages();
						updateStaminaBar();
						updateManaBar();
						updateTimer();
						if (frameCounter % 10 == 0) {
							// Called on every tenth frame, so each pool regains 1 point per 10
							// frames, capped at its maximum.
							regenerateResources();
						}
						if (roleMoveActive) {
							// The post-increment test runs the scripted move for moveTickLimit + 1
							// frames, then restores encountersOn and frees the actor slot.
							if (moveTicks++ <= moveTickLimit) {
								if (actorIndex == 0) {
									moveHero(moveDirection);
								} else {
									Character role;
									(role = getRoleById(actorIndex)).setFacing(moveDirection);
									for (int i1 = 0; i1 < role.directions.length; i1++) {
										role.setFacing(role.directions[i1]);
										if (canMoveRole(role)) {
											role.canMove = true;
											stepRole(role, role.action);
											role.canMove = false;
										}
									}
									role.setAction(moveDirection);
								}
							} else {
								encountersOn = savedAutoFight;
								roleMoveActive = false;
								scriptState = 3;
								actorIndex = -1;
							}
						} else {
							handleDirectionKey();
						}
						for (int i1 = 1; i1 < actorPool.count; i1++) {
							Character actor;
							if ((actor = (Character) actorPool.getAt(i1)).timerType == 5
									|| actor.timerType == 6) {
								// Timed actors are removed after frameDelay * 10 ticks. The scan
								// stops for this frame once the pool has changed.
								if (actor.drawTimer > frameDelay * 10) {
									if (actor.timerType == 5) {
										addBlast(actor.posX, actor.posY);
									}
									removeRole(actor.roleNumber);
									if (actor.timerType == 6 && timeoutScript != null) {
										parseScript(resourceLoader, timeoutScript);
										timeoutScript = null;
										System.gc();
									}
									break;
								}
							}
							// Scripted movement only advances on every second frame.
							if (actor.patrolLength > 0 && totalFrames % 2 == 0) {
								byte facing = actor.action;
								actor.setFacing(facing);
								for (int i2 = 0; i2 < actor.directions.length; i2++) {
									actor.setFacing(actor.directions[i2]);
									if (canMoveRole(actor)) {
										actor.canMove = true;
										stepRole(actor, actor.action);
										if (scriptState == 5 && returnState == 12) {
											bumpedRoleId = -1;
											returnState = 11;
										}
										actor.canMove = false;
									}
								}
								actor.setAction(facing);
								actor.stepsSinceTurn++;
								actor.drawTimer++;
								if (actor.stepsSinceTurn > actor.patrolLength) {
									actor.stepsSinceTurn = 0;
									actor.setFacing(facing);
								}
							}
							if (!actor.inParty && actor.canMove) {
								if (!actor.inParty) {
									maybeSetRandomState(actor, 30);
								}
								steerRole(actor);
							}
						}
						// followers replay the leader's recorded positions
						for (int i1 = 1; i1 < heroList.count; i1++) {
							// Follower i copies row i * 4 of positionHistory, so follower 1 trails
							// 4 rows and follower 2 trails 8. heroList holds at most 3, so rows
							// stay within the 16.
							Character hero;
							(hero = (Character) heroList.getAt(i1)).targetX = positionHistory[i1
									* 4][0];
							hero.targetY = positionHistory[i1 * 4][1];
							hero.action = (byte) (positionHistory[i1 * 4][2]);
							hero.posX = hero.targetX;
							hero.posY = hero.targetY;
							steerRole(hero);
						}
						if (ringsOn && !ringsSolved) {
							// ringCodes must have no more than these 7 rows, because each row is
							// indexed into expected. The solve needs as many matches as ringColors
							// has entries.
							int[] expected = {102, 2, 22, 20, 220, 210, 200};
							int matched = 0;
							for (int i1 = 0; i1 < ringCodes.length; i1++) {
								if (ringCodes[i1][0] == expected[i1]) {
									matched++;
								}
							}
							if (matched >= ringColors.length) {
								ringsSolved = true;
								flashTimerOn = false;
								runScriptFile(solveScript);
							}
						}
						if (flashTimerOn) {
							if (flashTicks > 0) {
								flashTicks -= 1;
							} else {
								getRoleById(flashRoleId).action = 5;
							}
						}
						if (catchActive && totalFrames % 4 == 0) {
							// Every fourth frame the cursor walks gridX (26 cells). Past the end,
							// itemsOnPath counts back down and a new pass starts once it reaches 0.
							// The drag ends when placing has taken itemsLeft down to 0.
							if ((passStep += 1) >= gridX.length) {
								passStep = gridX.length - 1;
								itemsOnPath--;
								for (int i1 = 0; i1 < itemsLeft; i1++) {
									if (i1 < itemsLeft - itemsOnPath) {
										itemCells[indexOrder[i1]] = -1;
									} else {
										itemCells[indexOrder[i1]] = itemCells[indexOrder[i1]] + 1;
									}
								}
								if (itemsOnPath <= 0) {
									itemsOnPath = 0;
									passStep = -1;
									canCatch = true;
								}
							} else {
								itemsOnPath++;
								if (itemsOnPath > itemsLeft) {
									itemsOnPath = itemsLeft;
								}
								for (int i1 = 0; i1 < itemsOnPath; i1++) {
									itemCells[indexOrder[i1]]++;
								}
							}
							if (itemsLeft <= 0) {
								catchActive = false;
								itemIcons = null;
								runScriptFile(solveScript);
							}
						}
						break;
					case 12 :
						if (arrowBob++ > 3) {
							arrowBob = 0;
						}
						break;
					case 14 :
						this.elapsedMs += frameDelay;
						// Waits messageDuration milliseconds, summed from frameDelay per frame; a
						// value of 0 never times out.
						if (messageDuration > 0 && elapsedMs >= messageDuration) {
							clearBackground = false;
							elapsedMs = 0;
							dialogPanel = null;
							System.gc();
							setScriptPhase(3);
							screenState = 11;
							// States 16 and 37 are resumed instead of the plain field state, with
							// their panel refocused.
							if (returnState == 16 || returnState == 37) {
								screenState = returnState;
								tabMenu.focus();
							}
						}
						break;
					case 15 :
						if (scrollDeltaX > 0) {
							// Each delta moves by scrollSpeed per frame and must be a multiple of
							// it to reach 0. With delta 10 and speed 4 it goes 6, 2, -2, 2 and
							// never ends the scroll.
							scrollDeltaX -= scrollSpeed;
							offsetX -= scrollSpeed;
							mapScrollX -= scrollSpeed;
						}
						if (scrollDeltaX < 0) {
							scrollDeltaX += scrollSpeed;
							offsetX += scrollSpeed;
							mapScrollX += scrollSpeed;
						}
						if (scrollDeltaY > 0) {
							scrollDeltaY -= scrollSpeed;
							offsetY -= scrollSpeed;
							mapScrollY -= scrollSpeed;
						}
						if (scrollDeltaY < 0) {
							scrollDeltaY += scrollSpeed;
							offsetY += scrollSpeed;
							mapScrollY += scrollSpeed;
						}
						if (scrollDeltaX == 0 && scrollDeltaY == 0) {
							busy = false;
							setScriptPhase(3);
							screenState = 11;
						}
						break;
					default :
						break;
				}
				for (int i1 = 0; i1 < effectList.count; i1++) {
					if (((ParticleSystem) effectList.getAt(i1)).finished) {
						effectList.removeAt(i1);
					} else {
						((ParticleSystem) effectList.getAt(i1)).update();
					}
				}
				// battleTicking runs the battle clock, which repaints itself; otherwise just repaint.
				// The result pages keep the battle menus closed.
				if (battleTicking && screenState != 9) {
					updateBattle();
				}
				if (!battleTicking) {
					refreshDisplay();
				}
				if (resultsShown) {
					closeBattleMenus();
					if (heroesWon) {
						busy = true;
						if (levelUpLines != null) {
							// Counts down one per frame. Starting from 20, page A shows at 20,
							// levelUpLines at 10, and state 57 is entered at 0. Without levelUpLines
							// only page A shows, at 10.
							if (resultTimer == 20) {
								dialogMenu = createMenu(rewardLines);
							} else if (resultTimer == 10) {
								dialogMenu = createMenu(levelUpLines);
							}
						} else if (resultTimer == 10) {
							dialogMenu = createMenu(rewardLines);
						}
					} else {
						if (resultTimer == 10) {
							String[] lines;
							(lines = new String[1])[0] = "\u6218\u6597\u5931\u8d25";
							dialogMenu = createMenu(lines);
						}
					}
					if (resultTimer == 0) {
						finishBattlePhase(57);
					}
					resultTimer--;
				}
			} else {
				switch (screenState) {
					case 100 :
						frameCounter++;
						// Splash sequence: two images at frames 13 and 23, then the menu loads at
						// 25.
						if (frameCounter == 13) {
							splashImage = resourceLoader.loadImage("/sp.i");
						} else if (frameCounter == 23) {
							splashImage = resourceLoader.loadImage("/m8.i");
						} else if (frameCounter == 25) {
							loadMenuAssets();
						}
						repaint();
						break;
					case 101 :
						frameCounter++;
						repaint();
						break;
					case 102 :
						helpPanel.scrollStep();
						repaint();
						break;
					case 120 :
						repaint();
						break;
					case 121 :
						repaint();
						break;
					case 122 :
						repaint();
						break;
					default :
						break;
				}
			}
			if (colorKeyHeld) {
				switch (settingsMenu.selected) {
					case 0 :
						alpha += colorAdjustStep;
						// Each component is clamped to 0..255 so it stays within its own byte of
						// packedColor.
						if (alpha > 255) {
							alpha = 255;
						}
						if (alpha < 0) {
							alpha = 0;
						}
						break;
					case 1 :
						redLevel += colorAdjustStep;
						if (redLevel > 255) {
							redLevel = 255;
						}
						if (redLevel < 0) {
							redLevel = 0;
						}
						break;
					case 2 :
						greenLevel += colorAdjustStep;
						if (greenLevel > 255) {
							greenLevel = 255;
						}
						if (greenLevel < 0) {
							greenLevel = 0;
						}
						break;
					case 3 :
						blue += colorAdjustStep;
						if (blue > 255) {
							blue = 255;
						}
						if (blue < 0) {
							blue = 0;
						}
						break;
					default :
						break;
				}
				// With alpha 133 (0x85) and the rest 0 this is 0x85000000. The int is negative,
				// but the bits are as intended.
				packedColor = (alpha << 24) | (redLevel << 16)
						| (greenLevel << 8) | blue;
			}
			// hold each frame for at least frameDelay milliseconds
			while (System.currentTimeMillis() - startTime < frameDelay) {
				Thread.yield();
			}
		}
	}


	public static final int stringWidth(String text, Font font) {
		int w = 0;
		// Sums per-character widths; an empty string gives 0.
		for (int j = 0; j < text.length(); j++) {
			w += font.charWidth(text.charAt(j));
		}
		return w;
	}


	public static final void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int fillColor) {
		g.setColor(outlineColor);
		// Four copies offset by one pixel form the outline and the fill is drawn over them.
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}


	public static final String[] wrapText(String text, int maxLen) {
		int start = 0;
		int breakPos = 0;
		int lineWidth = 0;
		final BoundedSlots lines = new BoundedSlots(90);
		for (int i = 0; i < text.length(); i++) {
			lineWidth += smallFont.charWidth(text.charAt(i));

			// The character that reaches maxLen starts the next line instead of ending this one; a
			// newline is dropped by moving start past it.
			if ((lineWidth >= maxLen) || (text.charAt(i) == '\n')) {
				breakPos = i;
				lines.add(new String(text.substring(start, breakPos)));

				start = i;
				if (text.charAt(i) == '\n')
					start++;
				lineWidth = 0;
			}
		}
		// This adds the text after the last break, or the whole text if no break occurred; empty
		// text yields an empty array.
		if (breakPos < text.length()) {
			if (text.charAt(breakPos) == '\n') {
				breakPos++;
			}
			lines.add(new String(text.substring(breakPos, text.length())));
		}
		final String as[] = new String[lines.count];
		for (int i = 0; i < lines.count; i++) {
			as[i] = (String) lines.getAt(i);

		}
		return as;
	}


	private void resetGame(boolean loadSaved) {
		if (battleMusic == null)
			battleMusic = new MidiPlayer("/ft.o", -1);
		this.restoreFromSave = loadSaved;
		if (!skipMusicOnce)
			soundPlayer.play();
		skipMusicOnce = false;
		shrinkActive = false;
		mode = 0;
		werewolfActive = false;
		shieldActive = false;
		role0Attacking = false;
		role1Attacking = false;
		role2Attacking = false;
		winStreak = 0;
		streakTier1Shown = false;
		streakTier2Shown = false;
		elapsedTime = 0;
		auraVisible = true;
		auraTimer = 30;
		for (int i = 0; i < 5; i++)
			GameScreen.flags[i] = false;
		player = new Character(0, 0);
		player.inParty = true;
		for (int i = 0; i < 3; i++) {
			this.heroExp[i] = 0;
			this.prevLevelCost[i] = 0;
			this.heroLevel[i] = 1;
			heroHp[i] = readRoleStat(i, 2);
			heroMaxHp[i] = heroHp[i];
			heroMp[i] = readRoleStat(i, 3);
			heroMaxMp[i] = heroMp[i];
			heroSpeed[i] = readRoleStat(i, 4);
			gaugeMax[i] = readRoleStat(i, 5);
			this.attackBase[i] = readRoleStat(i, 7);
			this.defenseBase[i] = readRoleStat(i, 8);
			heroIdentity[i] = i;
		}
		// Unit 0 starts ahead of the others: level 2, heroExp 700 and prevLevelCost 1333.
		this.heroLevel[0] = 2;
		this.heroExp[0] = 700;
		this.prevLevelCost[0] = 1333;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++)
				this.learnedSkills[i][j] = -1;

			this.lastSkillSlot[i] = -1;
		}
		markerImage = commonPack.loadImage("/ad.i");
		mapScrollY = 0;
		mapScrollX = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++)
				equippedItems[i][j] = -1;

		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
			itemSlots[i] = -1;
		}

		initScript();
		if (!loadSaved) {
			parseScript(commonPack, "/start.s");
			return;
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("S1", true);
			// With no saved record the fresh defaults set above stand.
			if (recordStore.getNumRecords() <= 0) {
				scriptState = 3;
				recordStore.closeRecordStore();
				return;
			}

			scriptState = 5;
			scriptLines.clear();
			this.loadBarLines = 0;
			System.gc();
			loadedPackName = " ";
			refreshDisplay();
			byte saveBytes[] = recordStore.getRecord(1);

			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					saveBytes);
			DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);

			// The field order from here to the flags must match saveGame exactly, since the record
			// carries no field names or version.
			short savedVarCount = datainputstream.readShort();

			// The count comes from the record; saveGame writes varCount here, so it matches the
			// entries it wrote.
			for (int j = 0; j < savedVarCount; j++) {
				varValues[j] = datainputstream.readInt();
			}

			mapScrollX = datainputstream.readShort();
			mapScrollY = datainputstream.readShort();
			player.posX = datainputstream.readShort();
			player.posY = datainputstream.readShort();
			player.screenX = datainputstream.readShort();
			player.screenY = datainputstream.readShort();
			player.action = datainputstream.readByte();
			this.questIndex = datainputstream.readInt();
			this.initialScrollX = mapScrollX;
			this.initialScrollY = mapScrollY;
			// The length is one unsigned byte, the same single byte saveGame writes before the
			// string.
			byte packNameBytes[] = new byte[datainputstream.readByte() & 0xFF];
			datainputstream.read(packNameBytes);
			this.scriptPackName = new String(packNameBytes);
			byte scriptNameBytes[] = new byte[datainputstream.readByte() & 0xFF];
			datainputstream.read(scriptNameBytes);
			String savedScript = new String(scriptNameBytes);
			this.partyGold = datainputstream.readInt();
			for (int i = 0; i < itemCounts.length; i++)
				itemCounts[i] = datainputstream.readInt();

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++)
					equippedItems[i][j] = datainputstream.readByte();

				for (int j = 0; j < 5; j++)
					this.learnedSkills[i][j] = datainputstream.readByte();

				this.lastSkillSlot[i] = datainputstream.readByte();
				this.heroExp[i] = datainputstream.readInt();
				this.prevLevelCost[i] = datainputstream.readInt();
				this.heroLevel[i] = datainputstream.readByte();
				heroHp[i] = datainputstream.readInt();
				heroMaxHp[i] = datainputstream.readInt();
				heroMp[i] = datainputstream.readInt();
				heroMaxMp[i] = datainputstream.readInt();
				heroSpeed[i] = datainputstream.readInt();
				gaugeMax[i] = datainputstream.readInt();
				this.attackBase[i] = datainputstream.readInt();
				this.defenseBase[i] = datainputstream.readInt();
				heroIdentity[i] = datainputstream.readInt();
				for (int j = 0; j < 16; j++)
					this.positionHistory[j][i] = datainputstream.readShort();

			}

			this.difficulty2 = datainputstream.readByte();
			this.offsetX = datainputstream.readInt();
			this.offsetY = datainputstream.readInt();
			mode = datainputstream.readByte();
			elapsedTime = datainputstream.readInt();
			for (int i = 0; i < 5; i++)
				GameScreen.flags[i] = datainputstream.readBoolean();
			// snap the elapsed time to the start of its stage
			if (elapsedTime < duskTime)
				elapsedTime = 1;
			// For example, 750 becomes 600 and 1000 becomes 900; values of maxTime + 2 and above
			// are left as they are.
			if (elapsedTime >= duskTime && elapsedTime < nightTime)
				elapsedTime = duskTime;
			else if (elapsedTime >= nightTime && elapsedTime < maxTime + 2)
				elapsedTime = nightTime;
			this.savedPlayerX = player.posX;
			this.savedPlayerY = player.posY;
			this.savedScreenX = player.screenX;
			this.savedScreenY = player.screenY;
			this.savedAction = player.action;
			this.savedOffsetX = this.offsetX;
			this.savedOffsetY = this.offsetY;
			scriptLine = 0;
			// Both queued commands are rebuilt from the loaded strings, so they run after the map
			// state is restored.
			scriptLines.add(new StringBuffer().append("M")
					.append(this.scriptPackName).toString());
			scriptLines.add(new StringBuffer().append("6")
					.append(savedScript).toString());
			datainputstream.close();
			recordStore.closeRecordStore();
			System.gc();
			scriptState = 3;
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			return;
		}
	}


	private void saveGame() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

			dataOutputStream.writeShort(varCount);
			for (int i = 0; i < varCount; i++)
				dataOutputStream.writeInt(varValues[i]);

			dataOutputStream.writeShort(mapScrollX);
			dataOutputStream.writeShort(mapScrollY);
			dataOutputStream.writeShort(player.posX);
			dataOutputStream.writeShort(player.posY);
			dataOutputStream.writeShort(player.screenX);
			dataOutputStream.writeShort(player.screenY);
			dataOutputStream.writeByte(player.action);
			dataOutputStream.writeInt(this.questIndex);

			byte[] saveBytes = this.scriptPackName.getBytes();
			// Each string is written as one length byte, the count of its getBytes output, followed
			// by that output; resetGame reads the same layout back.
			dataOutputStream.writeByte(saveBytes.length);
			dataOutputStream.write(saveBytes);
			saveBytes = this.mapLoadScript.getBytes();
			dataOutputStream.writeByte(saveBytes.length);
			dataOutputStream.write(saveBytes);
			dataOutputStream.writeInt(this.partyGold);
			for (int i = 0; i < GameScreen.itemCounts.length; i++)
				dataOutputStream.writeInt(itemCounts[i]);

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++)
					dataOutputStream.writeByte(equippedItems[i][j]);

				for (int j = 0; j < 5; j++)
					dataOutputStream.writeByte(this.learnedSkills[i][j]);

				dataOutputStream.writeByte(this.lastSkillSlot[i]);
				dataOutputStream.writeInt(this.heroExp[i]);
				dataOutputStream.writeInt(this.prevLevelCost[i]);
				dataOutputStream.writeByte(this.heroLevel[i]);
				dataOutputStream.writeInt(heroHp[i]);
				dataOutputStream.writeInt(heroMaxHp[i]);
				dataOutputStream.writeInt(heroMp[i]);
				dataOutputStream.writeInt(heroMaxMp[i]);
				dataOutputStream.writeInt(heroSpeed[i]);
				dataOutputStream.writeInt(gaugeMax[i]);
				dataOutputStream.writeInt(this.attackBase[i]);
				dataOutputStream.writeInt(this.defenseBase[i]);
				dataOutputStream.writeInt(heroIdentity[i]);
				for (int j = 0; j < 16; j++)
					dataOutputStream.writeShort(this.positionHistory[j][i]);
			}

			dataOutputStream.writeByte(this.difficulty2);
			dataOutputStream.writeInt(offsetX);
			dataOutputStream.writeInt(offsetY);
			dataOutputStream.writeByte(mode);
			dataOutputStream.writeInt(elapsedTime);
			for (int i = 0; i < 5; i++)
				dataOutputStream.writeBoolean(GameScreen.flags[i]);
			// Opening with create before deleting means the delete never fails on a missing store,
			// and the rebuilt store holds one record, which resetGame reads as record 1. The old
			// save is deleted only once the new one is written out above.
			store = RecordStore.openRecordStore("S1", true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore("S1");
			store = RecordStore.openRecordStore("S1", true);
			saveBytes = outputStream.toByteArray();

			store.addRecord(saveBytes, 0, saveBytes.length);
			store.closeRecordStore();
			outputStream.close();
			dataOutputStream.close();
			showMessage("游戏已保存", 2000);
			this.saveExists = true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
			showMessage("保存失败", 2000);
		}
	}


	/**
	 * References are dropped and collected before the new arrays are allocated, so old and new
	 * images are not held together.
	 */
	private static void clearCaches() {
		GameScreen.actorPool.clear();
		GameScreen.heroList.clear();
		GameScreen.cacheKeys = null;
		GameScreen.cacheImages = (Image[][]) null;
		System.gc();
		GameScreen.cacheKeys = new String[maxNames];
		GameScreen.cacheImages = new Image[maxNames][1];
		GameScreen.cacheSize = 0;
	}


	public final static Image[] loadFrames(ResourceLoader resManager,
			String imgFileName, int cellWidth, int partVy) {
		Image images1[];
		int idx = -1;
		int i = 0;
		// This is a linear search by file name over at most maxNames (12) entries, which
		// clearCaches resets.
		while (i < cacheSize) {
			if (imgFileName.compareTo(cacheKeys[i]) == 0) {
				idx = i;
				break;
			}
			i++;
		}
		if (idx == -1) {
			cacheKeys[cacheSize] = imgFileName;
			cacheImages[cacheSize] = splitImage(resManager.loadImage(imgFileName),
					0, cellWidth, partVy);
			cacheSize++;
			images1 = cacheImages[cacheSize - 1];
		} else {
			// A cached slot emptied elsewhere is reloaded under the same name; a hit keeps the
			// cell size of the first load.
			if (cacheImages[idx] == null)
				cacheImages[idx] = splitImage(
						resManager.loadImage(imgFileName), 0, cellWidth, partVy);
			images1 = cacheImages[idx];
		}
		return images1;
	}


	private int nextLevelExp(int i) {
		// Levels 0 to 2 have fixed costs that ignore prevLevelCost.
		if (this.heroLevel[i] == 0)
			return 100;
		if (this.heroLevel[i] == 1)
			return 250;
		if (this.heroLevel[i] == 2)
			return 700;
		if (this.heroLevel[i] > 2 && this.heroLevel[i] < 7)
			return prevLevelCost[i] * (200 - (this.heroLevel[i] - 3) * 10) / 105;
		if (this.heroLevel[i] >= 7 && this.heroLevel[i] <= 10)
			return prevLevelCost[i] * (175 - (this.heroLevel[i] - 6) * 8) / 105;
		if (this.heroLevel[i] >= 11 && this.heroLevel[i] < 20)
			return prevLevelCost[i] * (155 - (this.heroLevel[i] - 10) * 5) / 102;
		if (this.heroLevel[i] >= 20 && this.heroLevel[i] < 30)
			return prevLevelCost[i] * (130 - (this.heroLevel[i] - 19) * 2) / 105;
		else
			return prevLevelCost[i] * 102 / 100;
	}


	private void levelUp(int i) {
		// The cost is computed from the level before the increment below.
		this.prevLevelCost[i] = this.nextLevelExp(i);
		this.heroLevel[i]++;
		final int growthPercents[] = new int[4];
		switch (i) {
		case 0:
			growthPercents[0] = 105;
			growthPercents[1] = 102;
			growthPercents[2] = 105;
			growthPercents[3] = 104;
			break;
		case 1:
			growthPercents[0] = 104;
			growthPercents[1] = 102;
			growthPercents[2] = 104;
			growthPercents[3] = 103;
			break;
		case 2:
			growthPercents[0] = 103;
			growthPercents[1] = 104;
			growthPercents[2] = 103;
			growthPercents[3] = 102;
			break;
		}
		// remove the equipment bonuses before scaling the stats
		for (int j = 0; j < 4; j++) {
			applyBonus(i, equippedItems[i][j], j, -1);
		}
		int growthBase = 100;
		// Level 50 falls in this first range, so the 108/105 range really covers 51 to 59; levels
		// 60 to 69 match no range and keep the per-unit percentages over 100.
		if (this.heroLevel[i] > 40 && this.heroLevel[i] <= 50) {
			growthPercents[0] = 101;
			growthPercents[1] = 101;
			growthPercents[2] = 101;
			growthPercents[3] = 101;
		} else if (this.heroLevel[i] >= 50 && this.heroLevel[i] < 60) {
			growthPercents[0] = 108;
			growthPercents[1] = 108;
			growthPercents[2] = 108;
			growthPercents[3] = 108;
			growthBase = 105;
		} else if (this.heroLevel[i] >= 70 && this.heroLevel[i] < 90) {
			growthPercents[0] = 108;
			growthPercents[1] = 108;
			growthPercents[2] = 108;
			growthPercents[3] = 108;
			growthBase = 106;
		} else if (this.heroLevel[i] >= 90 && this.heroLevel[i] < 120) {
			growthPercents[0] = 121;
			growthPercents[1] = 121;
			growthPercents[2] = 121;
			growthPercents[3] = 121;
			growthBase = 120;
		} else if (this.heroLevel[i] >= 120) {
			growthPercents[0] = 201;
			growthPercents[1] = 201;
			growthPercents[2] = 201;
			growthPercents[3] = 201;
			growthBase = 200;
		}
		// Multiplying before dividing keeps precision with integer maths; 1000 at level 55 becomes
		// 1000 * 108 / 105 = 1028.
		heroMaxHp[i] = heroMaxHp[i] * growthPercents[0] / growthBase;
		heroMaxMp[i] = heroMaxMp[i] * growthPercents[1] / growthBase;
		this.attackBase[i] = this.attackBase[i] * growthPercents[2] / growthBase;
		this.defenseBase[i] = this.defenseBase[i] * growthPercents[3] / growthBase;
		// put the equipment bonuses back on
		for (int k = 0; k < 4; k++) {
			applyBonus(i, equippedItems[i][k], k, 1);
		}

		// These copies take the scaled values with the equipment bonuses already back on.
		heroHp[i] = heroMaxHp[i];
		heroMp[i] = heroMaxMp[i];
	}


	private boolean switchLevel(String levelPackName) {
		this.currentLevel = levelPackName;
		// If this pack is already loaded, nothing is reloaded; loadedPackName starts as " ", so the
		// first real name always loads.
		if (this.loadedPackName.compareTo(levelPackName) == 0)
			return true;
		// The old tiles and caches are released before the new pack is built, which lowers peak
		// memory.
		freeTiles();
		clearCaches();
		resourceLoader = null;
		System.gc();
		this.loadedPackName = levelPackName;
		resourceLoader = new ResourceLoader(levelPackName);
		setScriptPhase(3);
		return true;
	}


	private int getFirstColumn() {
		if (this.tileWidth <= 0)
			return 0;
		else
			return Math.abs(mapScrollX) / this.tileWidth;
	}


	private int getFirstRow() {
		if (this.tileHeight <= 0)
			return 0;
		else
			return Math.abs(mapScrollY) / this.tileHeight;
	}


	// number of columns to draw
	private int getVisibleColumns() {
		// One extra column covers a partly shown tile unless the map's right edge meets the screen
		// edge exactly; with a 240 screen and 16 tiles that gives 15 or 16.
		if (this.mapCols * this.tileWidth + mapScrollX == ScreenCanvas.screenWidth)
			return this.screenCols;
		else
			return this.screenCols + 1;
	}


	// number of rows to draw
	private int getVisibleRows() {
		// This does the same for rows against the screen height.
		if (this.mapRows * this.tileHeight + mapScrollY == ScreenCanvas.screenHeight)
			return this.screenRows;
		else
			return this.screenRows + 1;
	}


	// tile id at (x, y) on the given layer
	private int getTileValue(int x, int y, int tileLayer) {
		// Each cell holds two bytes, one per layer, after the four header bytes; with 20 columns,
		// x 3, y 2 and layer 1 give (40 + 3) * 2 + 1 + 4 = 91.
		return Math.abs(this.mapBytes[(this.mapCols * y + x) * 2 + tileLayer
				+ 4]);
	}


	private byte readByte() {
		// Values are signed bytes, so header fields above 127 read as negative.
		final byte byte0 = this.mapBytes[this.readPos];
		this.readPos++;
		return byte0;
	}


	private boolean loadMap(String mapName, String tilesetImage) {
		setScriptPhase(4);
		mapScrollY = 0;
		mapScrollX = 0;
		this.offsetY = 0;
		this.spriteCount = 0;
		this.offsetX = 0;
		this.mapBuffer = null;
		this.mapStripBuffer = null;
		this.canFlee = true;
		clearCaches();
		GameScreen.spriteImages = new Image[maxSprites];
		cursorSprite = null;
		this.effectList.clear();
		keyRightHeld = false;
		keyLeftHeld = false;
		keyDownHeld = false;
		keyUpHeld = false;
		this.colorKeyHeld = false;
		this.wavesOn = false;
		this.roleMoveActive = false;
		this.autoHeal = false;
		this.autoStand = false;
		this.countdownOn = false;
		autoWalk = false;
		formLocked = false;
		this.spotlightOn = false;
		this.encountersOn = false;
		GameScreen.mapScrollY = 0;
		GameScreen.mapScrollX = 0;
		this.nightAlphaMax = 0;
		this.nightAlpha = 0;
		this.pulseTimer = 0;
		this.savedH2 = 0;
		this.extraEnemies = 0;
		this.countdownTicks = 0;
		player.speed = 4;
		this.holeCornerImage = null;
		this.moonImage = null;
		this.bombFrames = null;
		talkBubbleImage = null;
		this.weatherFrames = null;
		this.mapBytes = null;
		System.gc();
		this.mapLoadScript = loadedScript;
		this.cellScriptNames = null;
		this.lastRoleId = 0;
		releaseCache();
		player.reset();
		// After clearCaches emptied both lists, the player is always their first entry.
		GameScreen.actorPool.add(player);
		GameScreen.heroList.add(player);
		this.readPos = 0;
		this.mapBytes = resourceLoader.loadBytes(mapName);
		this.mapCols = this.readByte();
		this.mapRows = this.readByte();
		this.tileWidth = this.readByte();
		this.tileHeight = this.readByte();
		// skip the tile layers
		this.readPos += this.mapCols * this.mapRows * this.mapCellBytes;
		final byte triggerCount = this.readByte();
		this.cellScriptNames = new String[triggerCount];
		this.scriptCells = new int[triggerCount];
		int l = 0;
		for (int j = 0; j < triggerCount; j++) {
			// Java evaluates the left operand first, so the high byte is read first; bytes 0x01
			// 0x2C give id 300.
			final int triggerCellId = this.readByte() << 8 | this.readByte() & 0xff;
			final byte scriptNameLength = this.readByte();
			this.scriptCells[l] = triggerCellId;
			final String triggerScript = new String(this.mapBytes, this.readPos, scriptNameLength);
			this.readPos += scriptNameLength;
			this.cellScriptNames[l] = triggerScript;
			l++;
		}

		loadTileset(tilesetImage);
		// mapBuffer and mapStripBuffer are made one tile larger than the screen so partial edge tiles
		// fit.
		this.screenCols = ScreenCanvas.screenWidth / this.tileWidth;
		this.screenRows = ScreenCanvas.screenHeight / this.tileHeight;
		if (this.mapBuffer == null) {
			this.mapBuffer = Image.createImage((this.screenCols + 1) * this.tileWidth,
					(this.screenRows + 1) * this.tileHeight);
		}
		if (this.mapStripBuffer == null) {
			this.mapStripBuffer = Image.createImage((this.screenCols + 1) * this.tileWidth,
					this.tileHeight);
		}
		this.bufferRow = this.bufferColumn = 0;
		setScriptPhase(3);
		if (valueOfName("R1") == 2) {
			createRole(1, 7, player.posX / this.tileWidth,
					player.posY / this.tileHeight, true, true, null, null);
		}
		if (valueOfName("R2") == 2) {
			createRole(2, 7, player.posX / this.tileWidth,
					player.posY / this.tileHeight, true, true, null, null);
		}
		// Mode is written back after the rotations, so the saved value stands whatever they do to
		// it.
		if (mode == 1) {
			rotateMemberLooks();
			mode = 1;
		} else if (mode == 2) {
			rotateMemberLooks();
			rotateMemberLooks();
			mode = 2;
		}
		// The elapsed time is snapped with the same stage rule resetGame uses.
		if (elapsedTime < duskTime)
			elapsedTime = 1;
		if (elapsedTime >= duskTime && elapsedTime < nightTime)
			elapsedTime = duskTime;
		else if (elapsedTime >= nightTime && elapsedTime < maxTime + 2)
			elapsedTime = nightTime;
		GameScreen.loadingSave = true;
		refreshActorImages();
		GameScreen.loadingSave = false;
		if (werewolfActive)
			player.speed = 8;
		return true;
	}


	private void freeTiles() {
		this.tilesetImages = null;
		System.gc();
	}


	private void loadTileset(String img) {
		freeTiles();
		Image image = resourceLoader.loadImage(img);
		// If the level pack yields no image, the shared commonPack is tried next.
		if (image == null)
			image = commonPack.loadImage(img);
		this.tilesetImages = splitImage(image, 0, this.tileWidth,
				this.tileHeight);
		System.gc();
	}


	private int findTriggerIndex(int cellId) {
		for (int i = 0; i < this.scriptCells.length; i++) {
			// This returns the first entry whose id matches and has text, or -1.
			if (cellId == this.scriptCells[i] && this.cellScriptNames[i] != null)
				return i;
		}
		return -1;
	}


	// left soft key, key 5 or the fire key
	public static final boolean isSelectKey(int keyCode) {
		if (keyCode != -6 && keyCode != 53 && keyCode != -5)
			return false;
		return true;
	}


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
                frameCounter = this.eventTimes[this.introImageNames.length - 1] + 16;
                this.introStep = this.introImageNames.length;
                break;
            case 11:
                if (this.roleMoveActive) {
                    return;
                }
                switch (keyCode) {
                    case -7: {
                        // Opens the five-tab item grid. Icons are 24x24 slices, the selected ones
                        // 32x32. Keys in state 16 are then routed to this grid.
                        this.tabArrowImage = commonPack.loadImage("/la.i");
                        Image[] images = ScreenCanvas.splitImage(commonPack.loadImage("/i.i"), 0, 24, 24);
                        this.tabMenu = new ItemGrid(images, 0, 60, 1, 5);
                        this.tabMenu.cellW = 32;
                        this.tabMenu.cellH = 32;
                        this.tabMenu.hints = statusTabs;
                        this.tabMenu.framed = false;
                        this.tabMenu.cursorImages = ScreenCanvas.splitImage(commonPack.loadImage("/ib.i"), 0, 32, 32);
                        this.tabMenu.icons = images;
                        this.tabMenu.focus();
                        this.tabMenu.reset();
                        screenState = 16;
                        return;
                    }
                    case -6:
                        showSystemMenu();
                        returnState = 11;
                        break;
                    case -5:
                    case 53:
                        // scriptState must be 5, which returnToField sets. The role in bumpedRoleId must
                        // exist and have positive hitPoints, and no battle menu may be open.
                        if (scriptState == 5 && !this.blocked && getRoleById(this.bumpedRoleId) != null && this.battleMenu == null && getRoleById(this.bumpedRoleId).hitPoints > 0) {
                            if (getRoleById(this.bumpedRoleId).canMove) {
                                getRoleById(this.bumpedRoleId).setFacing(player.action);
                            }
                            // While any of the three special modes is active, roles of these
                            // eleven kinds cannot be opened. Keep this list in step with the
                            // bossFight checks below.
                            if ((shieldActive || shrinkActive || werewolfActive)
                                    && (getRoleById(this.bumpedRoleId).kind == 17 || getRoleById(this.bumpedRoleId).kind == 18
                                    || getRoleById(this.bumpedRoleId).kind == 19 || getRoleById(this.bumpedRoleId).kind == 22
                                    || getRoleById(this.bumpedRoleId).kind == 23 || getRoleById(this.bumpedRoleId).kind == 29
                                    || getRoleById(this.bumpedRoleId).kind == 33 || getRoleById(this.bumpedRoleId).kind == 34
                                    || getRoleById(this.bumpedRoleId).kind == 35 || getRoleById(this.bumpedRoleId).kind == 36
                                    || getRoleById(this.bumpedRoleId).kind == 39)) {
                                return;
                            }
                            if (getRoleById(this.bumpedRoleId).talkScript != null) {
                                if (getRoleById(this.bumpedRoleId).kind == 17) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 18) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 19) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 22) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 23) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 29) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 33) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 34) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 35) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 36) {
                                    this.bossFight = true;
                                }
                                if (getRoleById(this.bumpedRoleId).kind == 39) {
                                    this.bossFight = true;
                                }
                                parseScript(resourceLoader,
                                        getRoleById(this.bumpedRoleId).talkScript);
                            }
                            setScriptPhase(3);
                        }
                        // canCatch is cleared first, so each key press places at most once until
                        // something sets it again.
                        if (this.catchActive && this.canCatch) {
                            this.canCatch = false;
                            // Tile under the player's feet: horizontal centre and bottom edge. For
                            // example posX 100, frameWidth 24, tileWidth 16 gives (100 + 12) / 16
                            // = 7.
                            int tileX = (player.posX + player.frameWidth / 2) / this.tileWidth;
                            int tileY = (player.posY + player.frameHeight) / this.tileHeight;
                            // At the last grid point only the tail of indexOrder is checked,
                            // indexes itemsLeft - itemsOnPath up to itemsLeft - 1. Elsewhere only
                            // the first itemsOnPath entries are checked.
                            if (this.passStep == this.gridX.length - 1 && this.itemsOnPath < this.itemsLeft) {
                                for (int i = this.itemsLeft - this.itemsOnPath; i < this.itemsLeft; i++) {
                                    if (this.itemCells[this.indexOrder[i]] == this.catchCells[this.indexOrder[i]]
                                            && tileX == this.gridX[this.catchCells[this.indexOrder[i]]]
                                            && tileY == this.gridY[this.catchCells[this.indexOrder[i]]]) {
                                        this.uncaught[this.indexOrder[i]] = false;

                                        // Removes entry i by shifting the rest left and adding 1
                                        // to each shifted entry's count. For example, removing i =
                                        // 2 from {0..6} gives {0,1,3,4,5,6,6}, and itemCells[3..6]
                                        // each grow by 1. The stale last slot drops out when
                                        // itemsLeft shrinks.
                                        for (int j = i; j < this.itemsLeft - 1; j++) {
                                            this.indexOrder[j] = this.indexOrder[j + 1];
                                            this.itemCells[this.indexOrder[j]]++;
                                        }

                                        this.itemsLeft--;
                                        this.itemsOnPath--;
                                    }
                                }
                                return;
                            }

                            for (int i = 0; i < this.itemsOnPath; i++) {
                                if (this.itemCells[this.indexOrder[i]] == this.catchCells[this.indexOrder[i]]
                                        && tileX == this.gridX[this.catchCells[this.indexOrder[i]]]
                                        && tileY == this.gridY[this.catchCells[this.indexOrder[i]]]) {
                                    this.uncaught[this.indexOrder[i]] = false;

                                    for (int j = i; j < this.itemsLeft - 1; j++) {
                                        this.indexOrder[j] = this.indexOrder[j + 1];
                                        this.itemCells[this.indexOrder[j]]++;
                                    }

                                    this.itemsLeft--;
                                    this.itemsOnPath--;
                                }
                            }
                        }
                        break;
                    case -4:
                    case 57:
                        // Each of the four keys sets two of the four held-direction flags, for
                        // example '9' sets keyDownHeld and keyRightHeld. keyReleased clears all four at
                        // once.
                        keyDownHeld = true;
                        keyRightHeld = true;
                        player.isWalking = true;
                        break;
                    case -3:
                    case 49:
                        keyUpHeld = true;
                        keyLeftHeld = true;
                        player.isWalking = true;
                        break;
                    case -2:
                    case 55:
                        keyDownHeld = true;
                        keyLeftHeld = true;
                        player.isWalking = true;
                        break;
                    case -1:
                    case 51:
                        keyUpHeld = true;
                        keyRightHeld = true;
                        player.isWalking = true;
                        break;
                    case 35:
                        // Each mode has its own unlock flag and its own active state. The shrink
                        // menu opens only for the current mode, when that mode is unlocked and not
                        // already active.
                        if (mode == 2 && !shieldActive && flags[2]) {
                            openTransformMenu();
                            return;
                        }

                        if (mode == 1 && !shrinkActive && flags[1]) {
                            openTransformMenu();
                            return;
                        }

                        if (mode == 0 && !werewolfActive && flags[0]) {
                            openTransformMenu();
                            return;
                        }
                        break;
                    case 42:
                        // Because && binds tighter than ||, formLocked only matters for shrinkActive.
                        // shieldActive or werewolfActive alone is enough.
                        if (shieldActive || werewolfActive || shrinkActive && !formLocked) {
                            openRevertMenu();
                            return;
                        }
                        break;
                    case 56:
                        if (flags[4]) {
                            switchLeader();
                            return;
                        }
                }
                break;
            case 12:
                if (this.isSelectKey(keyCode)) {
                    // Each action key advances two lines. Once the scroll passes the last name,
                    // control returns to state 11 with returnState 12.
                    this.speechScroll += 2;
                    if (this.speechScroll >= speechLines.length) {
                        returnState = 12;
                        setScriptPhase(3);
                        screenState = 11;
                        return;
                    }
                }
                break;
            case 16:
                // Keys are dropped until the grid's opening animation is past frame 3. The same
                // check guards the other animated panels.
                if (this.tabMenu.animFrame <= 3) {
                    return;
                }

                this.tabMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.tabArrowImage = null;
                    this.tabMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 18:
                this.pauseMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.pauseMenu = null;
                    System.gc();
                    // This panel can be opened from the item grid or from elsewhere, so focus only
                    // goes back to the item grid if it still exists.
                    if (this.tabMenu != null) {
                        this.tabMenu.focus();
                    }
                    screenState = returnState;
                    return;
                }
                break;
            case 19: {
                // While the buff display is shown, any key only resets the cooldown.
                if (this.resultsShown) {
                    this.resultTimer = 0;
                    return;
                }

                boolean handled = false;
                busy = true;
                this.moveSelection(enemies, keyCode);
                if (this.selectedEnemy != -1 && this.battleMenu != null) {
                    switch (keyCode) {
                        case -7:
                            this.clearSelection(this.targetingHeroes);
                            this.battleMenu.focus();
                            this.battleMenu.active = true;
                            this.battleTicking = true;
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
                            this.battleTicking = true;
                            startBattlePhase(52);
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
                if (this.equipSlotGrid.animFrame <= 3) {
                    return;
                }

                this.equipSlotGrid.handleKey(keyCode);
                // Both the soft directions and the 2/4/6/8 keys move here. '4' and '6' step the
                // slot back and forward; up and down take the slot selected in the grid.
                if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54) {
                    this.slotPopupTicks = 0;
                    if (keyCode == -3 || keyCode == 52) {
                        this.cycleItem(-1);
                    } else if (keyCode == -4 || keyCode == 54) {
                        this.cycleItem(1);
                    } else {
                        this.selectedEquipSlot = this.equipSlotGrid.getSelectedIndex();
                    }

                    byte kind = getHero(this.currentMember).kind;
                    byte itemId;
                    // The slot must hold an item id from 0 to itemCounts.length - 1; anything else
                    // shows no popup.
                    if ((itemId = equippedItems[kind][this.selectedEquipSlot]) >= 0 && itemId < itemCounts.length) {
                        if (this.itemInfoBox != null) {
                            // A popup still in its opening animation is not replaced. The key is
                            // dropped before the equip icons refresh.
                            if (this.itemInfoBox.animFrame <= 3) {
                                return;
                            }

                            this.itemInfoBox = null;
                        }

                        int requiredLevel = readItemStat(itemId, 4);
                        String text = new StringBuffer()
                                .append(armNames[itemId])
                                .append("：")
                                .append(armDescs[itemId])
                                .append("\n")
                                .append("等级要求：")
                                .append(requiredLevel)
                                .append("\n")
                                .toString();
                        int style = 1;
                        // Style -1 marks success. It is used when the hero's heroLevel entry
                        // reaches the level the item requires.
                        if (this.heroLevel[kind] >= requiredLevel) {
                            style = -1;
                            text = new StringBuffer().append(text).append("装备使用成功").toString();
                        } else {
                            text = new StringBuffer().append(text).append("装备使用失败").toString();
                        }

                        String[] lines = wrapText(text, 140);
                        this.itemInfoBox = new ItemGrid(null, lines, 0, 0, lines.length, 1, 150);
                        this.itemInfoBox.active = false;
                        this.itemInfoBox.lastItemStyle = (byte) style;
                        this.itemInfoBox.originY = 170;
                        int height = this.itemInfoBox.getContentHeight();
                        switch (this.selectedEquipSlot) {
                            case 0:
                            case 1:
                            case 3:
                                // Slots 0, 1 and 3 put the popup 22 below the slot, for example
                                // slot 3 gives 50 + 22 = 72. Slots 2 and 4 put it above, for
                                // example slot 4 with a popup of height 40 gives 80 - 40 = 40.
                                this.itemInfoBox.originY = menuYPositions[this.selectedEquipSlot] + 22;
                                break;
                            case 2:
                            case 4:
                                this.itemInfoBox.originY = menuYPositions[this.selectedEquipSlot] - height;
                        }

                        this.equipSlotGrid.focus();
                        this.slotPopupShown = true;
                    } else {
                        this.itemInfoBox = null;
                    }

                    this.refreshEquipIcons(this.currentMember);
                }

                if (keyCode == -6) {
                    if (this.itemInfoBox != null) {
                        this.itemInfoBox = null;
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

                for (int i = 0; i < this.equipScreenImages.length; i++) {
                    this.equipScreenImages[i] = null;
                }

                numberImage = null;
                arrowImage = null;
                this.itemInfoBox = null;
                this.currentMember = 0;
                System.gc();
                this.panelOpenFrame = 0;
                screenState = 16;
                this.tabMenu.focus();
                return;
            case 22:
                if (this.memberMenu.animFrame <= 3) {
                    return;
                }

                this.memberMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.bagGrid.focus();
                    if (this.memberMenu != null) {
                        this.memberMenu = null;
                    }

                    screenState = 23;
                }

                this.repaint();
                break;
            case 23:
                if (this.bagGrid.animFrame <= 3) {
                    return;
                }

                this.bagGrid.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    if (this.bagGrid != null) {
                        this.bagGrid = null;
                    }

                    this.tileImages[1] = null;
                    numberImage = null;
                    System.gc();
                    this.panelOpenFrame = 0;
                    screenState = returnState;
                    // Only states 19 and 16 can return here, and each needs its own menu
                    // refocused. battleMenu or tabMenu must therefore still exist.
                    if (screenState == 19) {
                        this.battleMenu.focus();
                        this.battleTicking = true;
                    }

                    if (screenState == 16) {
                        this.tabMenu.focus();
                    }
                    return;
                }

                if ((keyCode == '#')) {
                    this.bagGrid.icons = this.getBagIcons();
                    return;
                }
                break;
            case 32: {
                this.spellMenu.handleKey(keyCode);
                Character[] targets = enemies;
                if (keyCode != -7 && keyCode != -11) {
                    // A negative learnedSkills entry means the slot holds no spell. Otherwise the
                    // entry is the spell id.
                    if (this.isSelectKey(keyCode) && this.spellMenu.getSelectedIndex() >= 0 && learnedSkills[heroes[this.heroQueue[0]].kind][this.spellMenu.getSelectedIndex()] >= 0) {
                        this.skillId = learnedSkills[heroes[this.heroQueue[0]].kind][this.spellMenu.getSelectedIndex()];
                        // The value checked here is the same value deducted from heroMp once
                        // the target is confirmed.
                        if (heroMp[heroes[this.heroQueue[0]].kind] < this.readSkillStat(this.skillId, 2)) {
                            showMessage("法力不足，无法使用此武术！", 1000);
                            setScriptPhase(3);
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
                                    if (this.skillId <= 1) {
                                        targets = heroes;
                                        this.targetingHeroes = true;
                                        heroes[this.heroQueue[0]].targeted = false;
                                    }

                                    if (!targets[index].dying) {
                                        switch (this.skillId) {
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
                                selectFirstEnemy();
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
                        this.clearSelection(this.targetingHeroes);
                        this.spellMenu.active = true;
                        this.spellMenu.focus();
                        this.allSelected = false;
                        this.targetingHeroes = false;
                        nextState = 32;
                    } else {
                        this.spellMenu = null;
                        this.battleMenu.focus();
                        this.battleTicking = true;
                        nextState = 19;
                    }

                    screenState = nextState;
                    System.gc();
                }

                if (this.targetingHeroes) {
                    targets = heroes;
                }

                if (!this.allSelected) {
                    this.moveSelection(targets, keyCode);
                }

                if (this.selectedEnemy != -1 && this.isSelectKey(keyCode)) {
                    busy = true;

                    for (int i = 0; i < targets.length; i++) {
                        targets[i].targeted = false;
                    }

                    this.battleTicking = true;
                    screenState = 19;
                    startBattlePhase(58);
                    this.prepareSpellEffect(this.skillId, this.targetingHeroes);
                    // The deduction comes after the target is confirmed, so cancelling at any
                    // earlier point costs nothing.
                    heroMp[heroes[this.heroQueue[0]].kind] -= this.readSkillStat(this.skillId, 2);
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
                    this.openSkillMenu(this.currentMember, 0);
                    return;
                }

                if (keyCode == -7 || keyCode == -11) {
                    this.currentMember = 0;
                    this.spellMenu = null;
                    this.tileImages[0] = null;
                    this.tileImages[1] = null;
                    System.gc();
                    this.tabMenu.focus();
                    screenState = 16;
                    return;
                }

                if (this.spellMenu.active && this.spellMenu.getSelectedIndex() >= 0 && (keyCode == -5 || keyCode == 53)) {
                    // Shows the description for the selected slot of the current member for 2000
                    // ms.
                    showMessage(skillDescs[learnedSkills[((Character) heroList.getAt(this.currentMember)).kind][this.spellMenu.getSelectedIndex()]], 2000);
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
                if (this.settingsMenu.animFrame <= 3) {
                    return;
                }

                this.settingsMenu.handleKey(keyCode);
                if (keyCode == -3) {
                    this.colorKeyHeld = true;
                    // The fade keeps running in steps of -8 or +8 while the key is held.
                    // keyReleased stops it in this state.
                    this.colorAdjustStep = -8;
                }

                if (keyCode == -4) {
                    this.colorKeyHeld = true;
                    this.colorAdjustStep = 8;
                }

                if (keyCode == -7 || keyCode == -11) {
                    this.settingsMenu = null;
                    this.panelOpenFrame = 0;
                    System.gc();
                    this.pauseMenu.focus();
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

                this.titleMenu.handleKey(keyCode);
                this.titleMenuChoice = this.titleMenu.getSelectedIndex();
                switch (keyCode) {
                    case -7:
                        screenState = 101;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.titleMenuChoice) {
                            case 0:
                                this.enterLevel(false);
                                break;
                            case 1:
                                // The second entry only works when saveExists is set.
                                if (!this.saveExists) {
                                    break;
                                }

                                this.enterLevel(true);
                                break;
                            case 2:
                            case 3:
                                this.helpTitleImage = resourceLoader.loadImage("/ti.i");
                                // Entries 2 and 3 map to helpTexts[0] and helpTexts[1].
                                String[] lines = wrapText(helpTexts[this.titleMenuChoice - 2], ScreenCanvas.screenWidth - 30);
                                this.helpPanel = new ItemGrid(null, lines, 12, this.helpTitleImage.getHeight() + 15, 8, 1, ScreenCanvas.screenWidth);
                                this.helpPanel.active = false;
                                this.helpPanel.framed = false;
                                this.helpPanel.scrollable = true;
                                screenState = 102;
                                break;
                            case 4:
                                GameMidlet.instance.quit();
                        }

                        this.repaint();
                        this.serviceRepaints();
                    // '*' does nothing more in this state; the collection at the top has already
                    // run.
                    case 42:
                        return;
                }
                break;
            case 102:
                this.helpPanel.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -11) {
                    this.helpTitleImage = null;
                    System.gc();
                    screenState = 101;
                }

                this.repaint();
                break;
            case 120:
                this.powerStartMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    this.powerStartMenu = null;
                    screenState = 11;
                    return;
                }
                break;
            case 121:
                this.powerEndMenu.handleKey(keyCode);
                if (keyCode == -7) {
                    this.powerEndMenu = null;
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
                    restoreState();
                    return;
                }
        }
    }


    /**
     * Any key release clears all four held-direction flags, whichever key was released.
     */
    public final void keyReleased(int keyCode) {
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        // Only the main play state stops the player's engagement on release.
        if (screenState == 11) {
            player.isWalking = false;
        }

        if (screenState == 75) {
            this.colorKeyHeld = false;
        }

    }


    private void clearParticles() {
        this.effectList.clear();
    }


    /**
     * Lines the selected role up with the player's action. The facing is set if the actions
     * already match, otherwise the whole action is copied. Setting scriptState to 5 is what later lets
     * the confirm key in state 11 open a role.
     */
    private void returnToField() {
        endBattle();
        if (getRoleById(this.bumpedRoleId).canMove) {
            if (getRoleById(this.bumpedRoleId).action == player.action) {
                getRoleById(this.bumpedRoleId).setFacing(player.action);
            } else {
                getRoleById(this.bumpedRoleId).setAction(player.action);
            }
        }

        scriptState = 5;
        screenState = 11;
    }


    private static Character getHero(int index) {
        return (Character) heroList.getAt(index);
    }


    /**
     * Uses the same empty-slot and range rule as state 20. The item id picks the icon from the
     * third row of tileImages, so that row needs an entry for every valid id.
     */
    private void refreshEquipIcons(int memberIndex) {
        byte kind = getHero(memberIndex).kind;

        for (int slot = 0; slot < 5; slot++) {
            if (equippedItems[kind][slot] >= 0 && equippedItems[kind][slot] < itemCounts.length) {
                this.equipSlotGrid.icons[slot] = this.tileImages[2][equippedItems[kind][slot]];
            } else {
                this.equipSlotGrid.icons[slot] = null;
            }
        }

    }

  
  // Searches upward (or downward when from > until) for an item matching the slot and member
  // that the other members do not already use up, and stores it in equippedItems.
  private boolean assignSlot(int slotType, int member, int from, int until, int step)
  {
    // Clamps the range to -1 .. itemCounts.length, the two "no item" markers.
    if (from < -1) {
      from = -1;
    }
    if (until > itemCounts.length) {
      until = itemCounts.length;
    }
    int searchDir = 1;
    // Searches backward when from > until. The step stays positive and is subtracted in the
    // backward loop.
    if (from > until) {
      searchDir = -1;
    }
    if (searchDir > 0)
    {
      for (int i = from; i < until; i += step) {
        // The item must be in stock and match the slot type. A member value of 9 lets any member
        // take it.
        if ((itemCounts[i] > 0) && (readItemStat(i, itemTypeColumn) == slotType) && ((readItemStat(i, itemOwnerColumn) == member) || (readItemStat(i, itemOwnerColumn) == 9)))
        {
          int heldCount = 0;
          for (int i2 = 0; i2 < 3; i2++) {
            // Counts how many of the three members already hold item i in this slot type. The item
            // is only given out while that count is below its stock.
            if (equippedItems[i2][slotType] == i) {
              heldCount++;
            }
          }
          if (heldCount < itemCounts[i])
          {
            equippedItems[member][slotType] = ((byte)i);
            return true;
          }
        }
      }
    }
    else if (searchDir < 0)
    {
      for (int i = from; i > until; i -= step) {
        if ((itemCounts[i] > 0) && (readItemStat(i, itemTypeColumn) == slotType) && ((readItemStat(i, itemOwnerColumn) == member) || (readItemStat(i, itemOwnerColumn) == 9)))
        {
          int heldCount = 0;
          for (int i2 = 0; i2 < 3; i2++) {
            if (equippedItems[i2][slotType] == i) {
              heldCount++;
            }
          }
          if (heldCount < itemCounts[i])
          {
            equippedItems[member][slotType] = ((byte)i);
            return true;
          }
        }
      }
    }
    return false;
  }

  
  private void cycleItem(int delta)
  {
    int itemType = equipSlotGrid.getSelectedIndex();
    byte memberId = getHero(currentMember).kind;
    byte old = equippedItems[memberId][itemType];
    // The old item's bonus is taken off before the slot changes and the new one's is added after,
    // so the member's stats never count both at once.
    applyBonus(memberId, old, itemType, -1);
    if (delta > 0)
    {
      // Slot values -1 and itemCounts.length both mean "no item" and sit at either end of the
      // range, so a forward search from the end wraps round to index 0.
      if (equippedItems[memberId][itemType] == itemCounts.length) {
        equippedItems[memberId][itemType] = -1;
      }
      assignSlot(itemType, memberId, equippedItems[memberId][itemType] + 1, itemCounts.length, 1);
    }
    else
    {
      if (equippedItems[memberId][itemType] == -1) {
        equippedItems[memberId][itemType] = ((byte)itemCounts.length);
      }
      // Walking back from slot 0 gives from == until == -1. The search then finds nothing, and the
      // slot wraps to itemCounts.length.
      assignSlot(itemType, memberId, equippedItems[memberId][itemType] - 1, -1, 1);
    }
    // If the search found nothing, the slot drops to "no item" at the end it was heading for. For
    // example, with four items, moving forward from slot 3 with no match gives -1, and the next
    // forward press searches from 0.
    if ((old == equippedItems[memberId][itemType]) && (delta > 0)) {
      equippedItems[memberId][itemType] = -1;
    } else if (old == equippedItems[memberId][itemType]) {
      equippedItems[memberId][itemType] = ((byte)itemCounts.length);
    }
    applyBonus(memberId, equippedItems[memberId][itemType], itemType, 1);
  }

  
  private ItemGrid createItemGrid()
  {
    Image[] portraits = getBagIcons();
    ItemGrid menu = new ItemGrid(portraits, 0, 0, 2, 4);
    menu.cellW = 25;
    menu.cellH = 25;
    // The grid holds itemCounts itself, so count changes show without rebuilding it.
    menu.iconCounts = itemCounts;
    menu.framed = false;
    return menu;
  }

  
  // Rotates frames and titles of the first three actors by one place.
  private static void rotateMemberLooks()
  {
    // Swaps only frames and titles, never stats. Actor keys 0 to 2 must all exist.
    Character c1 = (Character)actorPool.getAt(0);
    Character c2 = (Character)actorPool.getAt(1);
    Character c3 = (Character)actorPool.getAt(2);
    Image[] tmp = c1.frames;
    String tmpTitle = c1.title;
    c1.frames = null;
    if (c1.frames == null) {
      c1.frames = c2.frames;
    }
    c1.title = c2.title;
    c2.frames = null;
    if (c2.frames == null) {
      c2.frames = c3.frames;
    }
    c2.title = c3.title;
    c3.frames = null;
    if (c3.frames == null) {
      c3.frames = tmp;
    }
    c3.title = tmpTitle;
  }

  
  // Rotates the three members together with all their stats and advances the mode.
  private void switchLeader()
  {
    // The members cannot rotate while any transformation is active.
    if ((!shrinkActive) && (!shieldActive) && (!werewolfActive))
    {
      Character c1 = (Character)actorPool.getAt(0);
      Character c2 = (Character)actorPool.getAt(1);
      Character c3 = (Character)actorPool.getAt(2);
      Image[] tmp = c1.frames;
      String tmpTitle = c1.title;
      int tmpExp = heroExp[0];
      int tmpLeadMp = prevLevelCost[0];
      int tmpAtk = heroLevel[0];
      
      int tmpB = heroHp[0];
      int tmpCountB = heroMaxHp[0];
      int tmpAtt = heroMp[0];
      
      int tmpCountC = heroMaxMp[0];
      int tmpCountD = heroSpeed[0];
      int tmpAcu = gaugeMax[0];
      int tmpAttB = attackBase[0];
      
      int tmpCD = defenseBase[0];
      int tmpCrit = heroIdentity[0];
      
      // The learnedSkills rows move by reference, so each member keeps its own row array.
      byte[] tmpState = learnedSkills[0];
      byte tmpForm = lastSkillSlot[0];
      
      c1.frames = null;
      if (c1.frames == null) {
        c1.frames = c2.frames;
      }
      c1.title = c2.title;
      heroExp[0] = heroExp[1];
      prevLevelCost[0] = prevLevelCost[1];
      heroLevel[0] = heroLevel[1];
      
      heroHp[0] = heroHp[1];
      heroMaxHp[0] = heroMaxHp[1];
      heroMp[0] = heroMp[1];
      
      heroMaxMp[0] = heroMaxMp[1];
      heroSpeed[0] = heroSpeed[1];
      gaugeMax[0] = gaugeMax[1];
      attackBase[0] = attackBase[1];
      
      defenseBase[0] = defenseBase[1];
      heroIdentity[0] = heroIdentity[1];
      
      learnedSkills[0] = learnedSkills[1];
      lastSkillSlot[0] = lastSkillSlot[1];
      
      c2.frames = null;
      if (c2.frames == null) {
        c2.frames = c3.frames;
      }
      c2.title = c3.title;
      heroExp[1] = heroExp[2];
      prevLevelCost[1] = prevLevelCost[2];
      heroLevel[1] = heroLevel[2];
      
      heroHp[1] = heroHp[2];
      heroMaxHp[1] = heroMaxHp[2];
      heroMp[1] = heroMp[2];
      
      heroMaxMp[1] = heroMaxMp[2];
      heroSpeed[1] = heroSpeed[2];
      gaugeMax[1] = gaugeMax[2];
      attackBase[1] = attackBase[2];
      
      defenseBase[1] = defenseBase[2];
      heroIdentity[1] = heroIdentity[2];
      
      learnedSkills[1] = learnedSkills[2];
      lastSkillSlot[1] = lastSkillSlot[2];
      
      c3.frames = null;
      if (c3.frames == null) {
        c3.frames = tmp;
      }
      c3.title = tmpTitle;
      heroExp[2] = tmpExp;
      prevLevelCost[2] = tmpLeadMp;
      heroLevel[2] = tmpAtk;
      
      heroHp[2] = tmpB;
      heroMaxHp[2] = tmpCountB;
      heroMp[2] = tmpAtt;
      
      heroMaxMp[2] = tmpCountC;
      heroSpeed[2] = tmpCountD;
      gaugeMax[2] = tmpAcu;
      attackBase[2] = tmpAttB;
      
      defenseBase[2] = tmpCD;
      heroIdentity[2] = tmpCrit;
      
      learnedSkills[2] = tmpState;
      lastSkillSlot[2] = tmpForm;
      
      // mode counts rotations modulo 3 (0, 1, 2, 0, ...). The portrait tables in the item screen
      // use it to tell which portrait each slot now shows.
      mode = ((byte)(mode + 1));
      if (mode == 3) {
        mode = 0;
      }
    }
  }

  
  public final void onMenuAction(Object caller, int index)
  {
    if (caller == confirmMenu)
    {
      switch (index)
      {
      case 0: 
        confirmMenu = null;
        screenState = 11;
        
        // Refilling costs 30. If fewer than 30 remain, the menu still closes but nothing is spent.
        if (partyGold - 30 < 0)
        {
          showMessage("真遗憾，钱不够！", 2000);
          return;
        }
        partyGold -= 30;
        for (int i = 0; i < heroList.count; i++)
        {
          byte heroType = ((Character)heroList.getAt(i)).kind;
          // Current strength is set to its maximum, heroMaxHp, for each hero kind in the party.
          heroHp[heroType] = heroMaxHp[heroType];
          showMessage("全员生命值加满！", 2000);
        }
        return;
      case 1: 
        confirmMenu = null;
        screenState = 11;
        return;
      }
    }
    else if (caller == powerStartMenu)
    {
      switch (index)
      {
      case 0: 
        powerStartMenu = null;
        screenState = 11;
        // The bag fields are reset only when a transformation goes ahead. In mode 0 that needs
        // elapsedTime to reach nightTime (900).
        if ((mode != 0) || ((mode == 0) && (elapsedTime >= nightTime)))
        {
          whiteFlashFrames = 5;
          whiteFlashTick = 0;
          whiteFlashOn = true;
        }
        if (mode == 0)
        {
          if (elapsedTime >= nightTime)
          {
            werewolfActive = true;
            player.frames = null;
            if (player.frames == null)
            {
              player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/rrr0.i"), 0, 22, 37);
              
              player.speed = 8;
            }
          }
          else
          {
            showMessage("深夜才能变身！", 2000);
            return;
          }
        }
        else if (mode == 1)
        {
          if (!shrinkActive)
          {
            shrinkActive = true;
            player.frames = null;
            if (player.frames == null) {
              player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/small.i"), 0, 10, 12);
            }
            setVariable("small", 1);
          }
        }
        else if (mode == 2)
        {
          shieldActive = true;
          player.speed = 4;
        }
        return;
      case 1: 
        powerStartMenu = null;
        screenState = 11;
        return;
      }
    }
    else if (caller == powerEndMenu)
    {
      switch (index)
      {
      case 0: 
        if (mode == 0)
        {
          werewolfActive = false;
          player.frames = null;
          if (player.frames == null)
          {
            player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/rr0.i"), 0, 22, 37);
            
            player.speed = 4;
          }
        }
        else if (mode == 1)
        {
          if (shrinkActive) {
            // While formLocked is set, the small form cannot be undone.
            if (formLocked)
            {
              showMessage("这里不能变回去！", 2000);
            }
            else
            {
              shrinkActive = false;
              player.frames = null;
              if (player.frames == null) {
                player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/r1.i"), 0, 23, 37);
              }
              setVariable("small", 0);
            }
          }
        }
        else if (mode == 2)
        {
          shieldActive = false;
          // Leaving the mode 2 form sends play to stage 30.
          auraVisible = true;
          auraTimer = 30;
        }
      // Case 0 falls through here, so the menu closes whether or not the player changed back.
      case 1: 
        powerEndMenu = null;
        screenState = 11;
        return;
      }
    }
    else if (caller == confirmMenu2)
    {
      if (index == 0)
      {
        // screenState is restored first, so the checks below pick the menu that belongs to the
        // restored state.
        screenState = prevState;
        battleTicking = true;
        confirmMenu2 = null;
        System.gc();
        if (resultsShown)
        {
          if (dialogMenu != null)
          {
            dialogMenu.focus();
            return;
          }
        }
        else
        {
          if ((screenState == 32) && (selectedEnemy < 0))
          {
            spellMenu.focus();
            return;
          }
          if (screenState == 22)
          {
            memberMenu.focus();
            return;
          }
          if (screenState == 23)
          {
            bagGrid.focus();
            return;
          }
          if ((screenState == 19) && (battleMenu != null) && (selectedEnemy < 0))
          {
            battleMenu.focus();
            return;
          }
        }
      }
    }
    else
    {
      if (caller == tabMenu)
      {
        switch (index)
        {
        case 0: 
          equipScreenImages[0] = commonPack.loadImage("/role.i");
          tileImages[0] = ScreenCanvas.splitImage(equipScreenImages[0], 0, 18, 15);
          
          tileImages[1] = new Image[heroList.count];
          tileImages[2] = ScreenCanvas.splitImage(commonPack.loadImage("/arm.i"), 0, 16, 16);
          if (mode == 0)
          {
            for (int i = 0; i < tileImages[1].length; i++) {
              tileImages[1][i] = tileImages[0][getHero(i).kind];
            }
          }
          else if (mode == 1)
          {
            // After one rotation, slot 0 holds what was member 1, so it shows portrait 1. Modes 1
            // and 2 assume exactly three heroes.
            tileImages[1][0] = tileImages[0][1];
            tileImages[1][1] = tileImages[0][2];
            tileImages[1][2] = tileImages[0][0];
          }
          else if (mode == 2)
          {
            tileImages[1][0] = tileImages[0][2];
            tileImages[1][1] = tileImages[0][0];
            tileImages[1][2] = tileImages[0][1];
          }
          equipScreenImages[1] = commonPack.loadImage("/mo.i");
          equipScreenImages[2] = commonPack.loadImage("/st.i");
          equipScreenImages[3] = commonPack.loadImage("/p.i");
          arrowImage = commonPack.loadImage("/ar.i");
          numberImage = commonPack.loadImage("/num.i");
          
          Image[] slotIcons = new Image[5];
          equipSlotGrid = new ItemGrid(slotIcons, 0, 0, 5, 1);
          equipSlotGrid.setPositions(menuPositions, menuYPositions);
          equipSlotGrid.focus();
          equipSlotGrid.useArrowPointer();
          refreshEquipIcons(0);
          screenState = 20;
          return;
        case 1: 
          boolean canEquip = hasBagItems();
          if (!canEquip)
          {
            showMessage("没有任何物品", 1500);
            return;
          }
          if (tileImages[1] != null)
          {
            tileImages[1] = null;
            System.gc();
          }
          initDetailMenu();
          return;
        case 2: 
          tileImages[0] = null;
          tileImages[0] = ScreenCanvas.splitImage(commonPack.loadImage("/role.i"), 0, 18, 15);
          tileImages[1] = new Image[heroList.count];
          if (mode == 0)
          {
            for (int i = 0; i < tileImages[1].length; i++) {
              tileImages[1][i] = tileImages[0][getHero(i).kind];
            }
          }
          else if (mode == 1)
          {
            tileImages[1][0] = tileImages[0][1];
            tileImages[1][1] = tileImages[0][2];
            tileImages[1][2] = tileImages[0][0];
          }
          else if (mode == 2)
          {
            tileImages[1][0] = tileImages[0][2];
            tileImages[1][1] = tileImages[0][0];
            tileImages[1][2] = tileImages[0][1];
          }
          openSkillMenu(0, 0);
          return;
        case 3: 
          currentMessage = questTexts[questIndex];
          showMessage(currentMessage, 3000);
          return;
        case 4: 
          // returnState is set first, so the main menu knows to come back to state 16.
          returnState = 16;
          showSystemMenu();
        }
        return;
      }
      if (caller == pauseMenu)
      {
        switch (index)
        {
        case 0: 
          pauseMenu = null;
          screenState = 11;
          return;
        case 1: 
          // Saving is refused while any special form or the equip screen is active. The bag menu
          // closes either way.
          if ((shrinkActive) || (shieldActive) || (werewolfActive) || (countdownOn)) {
            showMessage("特殊状态不能保存", 2000);
          } else {
            saveGame();
          }
          pauseMenu = null;
          if (tabMenu != null)
          {
            tabMenu = null;
          }
          System.gc();
          return;
        case 2: 
          openSettingsMenu();
          return;
        case 3: 
          screenState = -1;
          tabMenu = null;
          
          System.gc();
          leaveScreen(0);
        }
        return;
      }
      if (caller == settingsMenu)
      {
        switch (index)
        {
        case 4: 
          // Passes the opposite of the stored sound flag, so each press toggles music.
          setMusicEnabled(recordData[0] != 1);
          refreshSoundMenu();
          return;
        case 5: 
          // These match the field defaults, so the option returns the colours to their start.
          alpha = 133;
          redLevel = 0;
          greenLevel = 0;
          blue = 0;
        }
      }
      else
      {
        byte nextState;
        if (caller == battleMenu)
        {
          switch (index)
          {
          case 0: 
            selectFirstEnemy();
            return;
          case 1: 
            openSkillMenu(heroQueue[0], 1);
            return;
          case 2: 
            defendingHero = heroQueue[0];
            retireFrontUnit();
            closeBattleMenus();
            battleTicking = true;
            return;
          case 3: 
            boolean ok = hasBagItems();
            if (!ok)
            {
              showMessage("没有任何物品", 1500);
              setScriptPhase(3);
              // With no usable items, play stays in battle state 19.
              nextState = 19;
              break;
            }
            tileImages[1] = null;
            System.gc();
            initDetailMenu();
            return;
          case 4: 
            // nextInt() can be negative, so % 2 gives -1, 0 or 1. Only even values count, so a
            // retreat succeeds about half the time, and only while canFlee is set.
            if ((random.nextInt() % 2 == 0) && (canFlee))
            {
              winStreak = 0;
              streakTier1Shown = false;
              streakTier2Shown = false;
              reviveHeroes();
              
              endBattle();
              clearParticles();
              System.gc();
              nextState = 11;
            }
            else
            {
              battleTicking = true;
              showMessage("撤退失败！", 500);
              retireFrontUnit();
              closeBattleMenus();
              setScriptPhase(3);
              nextState = 19;
            }
            break;
          default: 
            return;
          }
          screenState = nextState;
          return;
        }
        if (caller == bagGrid)
        {
          if ((itemSlots[bagGrid.getSelectedIndex()] >= 0) && (itemCounts[itemSlots[bagGrid.getSelectedIndex()]] > 0))
          {
            // Items of kind 8 (map column 1) cannot be used from the bag.
            if (readItemStat(itemSlots[bagGrid.getSelectedIndex()], 1) == 8) {
              return;
            }
            labels = new String[heroList.count];
            for (int i = 0; i < heroList.count; i++)
            {
              Character tempPlayer = (Character)heroList.getAt(i);
              labels[i] = tempPlayer.title;
            }
            // Opens a member picker placed relative to the scroll position, so the player can
            // choose who receives the item.
            memberMenu = new ItemGrid(null, labels, 0, 0, heroList.count, 1, 63);
            
            memberMenu.cellH = 20;
            memberMenu.cellW = 63;
            memberMenu.originX = (layoutX + 30);
            memberMenu.originY = (layoutY + 50);
            memberMenu.autoCenterX = false;
            memberMenu.reset();
            memberMenu.focus();
            screenState = 22;
            return;
          }
        }
        else if (caller == memberMenu)
        {
          byte usedItem = itemSlots[bagGrid.getSelectedIndex()];
          int receiver = memberMenu.getSelectedIndex();
          // Column 1 gives the effect: 5 heals, 6 raises the stat capped by heroMaxMp, and 7 does
          // both.
          if ((usedItem >= 0) && (readItemStat(usedItem, 1) >= 5) && (readItemStat(usedItem, 1) <= 7))
          {
            if (readItemStat(usedItem, 1) == 5) {
              healMember(receiver, usedItem);
            } else if (readItemStat(usedItem, 1) == 6) {
              restoreMana(receiver, usedItem);
            } else if (readItemStat(usedItem, 1) == 7)
            {
              healMember(receiver, usedItem);
              restoreMana(receiver, usedItem);
            }
            itemCounts[usedItem] -= 1;
            // When the stock runs out, the bag slot and its icon are cleared, so the item cannot
            // be picked again.
            if (itemCounts[usedItem] <= 0)
            {
              itemCounts[usedItem] = 0;
              itemSlots[bagGrid.getSelectedIndex()] = -1;
              bagGrid.icons[bagGrid.getSelectedIndex()] = null;
              bagGrid.iconCounts = itemCounts;
            }
          }
          if (memberMenu != null)
          {
            memberMenu = null;
            System.gc();
          }
          bagGrid.focus();
          screenState = 23;
        }
      }
    }
  }

  
  private static void healMember(int memberIndex, int itemIndex)
  {
    // Stats are indexed by hero kind, not by party slot. The heal adds map column 5 and is capped
    // at the maximum in heroMaxHp.
    byte heroType = ((Character)heroList.getAt(memberIndex)).kind;
    heroHp[heroType] += readItemStat(itemIndex, 5);
    if (heroHp[heroType] > heroMaxHp[heroType]) {
      heroHp[heroType] = heroMaxHp[heroType];
    }
  }

  
  private static void restoreMana(int memberIndex, int itemIndex)
  {
    byte heroType = ((Character)heroList.getAt(memberIndex)).kind;
    // Adds map column 6, capped at heroMaxMp for this hero kind.
    heroMp[heroType] += readItemStat(itemIndex, 6);
    if (heroMp[heroType] > heroMaxMp[heroType]) {
      heroMp[heroType] = heroMaxMp[heroType];
    }
  }


    /**
     * Mode 1 sets damage for an enemy hit on a hero; any other mode sets heroActionAmount for a hero
     * hit on selectedEnemy.
     */
    private void computeDamage(int hitSide) {
        if (hitSide == 1) {
            // Reduction is 95..100% of the hero's defenseBase; e.g. 200 gives 190..200, and the
            // defendingHero bonus adds a quarter (200 -> 250).
            heroDefenseRoll = defenseBase[heroes[targetHero].kind] * (95 + (Math.abs(random.nextInt()) % 6)) / 100;
            if (targetHero == defendingHero) {
                heroDefenseRoll += heroDefenseRoll / 4;
            }
            if (enemySide) {
                damage = readSkillStat(skillId, 3);
            } else {
                // The modulo 2 gives a factor of 100 or 101 percent, so enemy damage varies by at
                // most 1%.
                enemyAttackRoll = enemies[enemyQueue[0]].attackStat * (100 + (Math.abs(random.nextInt()) % 2)) / 100;
                damage = enemyAttackRoll;
            }
            damage -= heroDefenseRoll;
            if (damage <= 0) {
                // Any non-positive result becomes 10..19, so a hit is never zero or healing.
                damage = (Math.abs(random.nextInt() % 10)) + 10;
            }
            // Reset after every enemy hit, so the 25% reduction bonus applies to one hit only.
            defendingHero = -1;
            return;
        }
        // Effect attacks take their damage straight from the map table and skip the random roll.
        if (effectActive) {
            heroActionAmount = readSkillStat(skillId, 3);
            return;
        }
        // Attack rolls 100..105% of attackBase and defence 95..100% of defenseStat; e.g. 120 and 60
        // give 120..126 and 57..60.
        attackPower = attackBase[heroes[heroQueue[0]].kind] * (100 + (Math.abs(random.nextInt()) % 6)) / 100;
        enemyDefenseRoll = enemies[selectedEnemy].defenseStat * (95 + (Math.abs(random.nextInt()) % 6)) / 100;
        // a full gauge gives a 4/3 bonus unless the hero's flag is set
        if (elapsedTime >= duskTime && heroIdentity[heroes[heroQueue[0]].kind] == 0) {
            // Multiplying before dividing keeps precision: (126 - 60) * 4 / 3 = 88.
            heroActionAmount = (attackPower - enemyDefenseRoll) * 4 / 3;
        } else {
            heroActionAmount = attackPower - enemyDefenseRoll;
        }
        if (heroActionAmount <= 0) {
            heroActionAmount = (Math.abs(random.nextInt() % 10)) + 10;
        }
    }


    /**
     * Rolls damage for the effect, then loads the images for that mode; modes outside 0..12 load
     * nothing.
     */
    private void prepareSpellEffect(int effectSpell, boolean healsHeroes) {
        int damageSide = 0;
        if (healsHeroes) {
            heroActionAmount = readSkillStat(effectSpell, 3);
        } else {
            if (enemySide) {
                damageSide = 1;
            } else {
                damageSide = 0;
            }
            computeDamage(damageSide);
        }
        // Each case then allocates an array sized to its own images; updateBattle checks
        // effectImages[0] for null, which covers case 12 leaving it empty when neither
        // effectActive nor enemySide is set.
        effectImages = null;
        switch (effectSpell) {
            case 0:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg01.i");
                }
                if (effectImages[1] == null) {
                    effectImages[1] = commonPack.loadImage("/mg02.i");
                }
                overlayColor = 0x8800FF00;
                break;
            case 1:
                if (effectImages == null) {
                    effectImages = new Image[3];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg00.i");
                }
                if (effectImages[1] == null) {
                    effectImages[1] = commonPack.loadImage("/mg01.i");
                }
                if (effectImages[2] == null) {
                    effectImages[2] = commonPack.loadImage("/mg02.i");
                }
                // Unlike the other cases, effectSpell 1 leaves overlayColor as the previous state set it.
                break;
            case 2:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg3.i");
                }
                overlayColor = 0x88FFFF00;
                break;
            case 3:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg41.i");
                }
                if (effectActive) {
                    if (effectImages[1] == null) {
                        effectImages[1] = commonPack.loadImage("/mg42.i");
                    }
                } else {
                    Image srcImage = commonPack.loadImage("/mg42.i");
                    if (effectImages[1] == null) {
                        // Images loaded from resources cannot be drawn into, so a mutable copy
                        // is made; fill 0 starts it fully transparent before the source is
                        // drawn through transMirror.
                        effectImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    Graphics g = effectImages[1].getGraphics();
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(g, srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                    // The loaded source is dropped after the copy, and a collection is
                    // requested to free it before the effect runs.
                    System.gc();
                }
                overlayColor = 0x88FF00FF;
                break;
            case 4:
                if (effectImages == null) {
                    effectImages = new Image[3];
                }
                if (effectImages[0] == null && effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg5.i");
                }
                if (effectImages[1] == null && effectImages[1] == null) {
                    effectImages[1] = commonPack.loadImage("/mgh1.i");
                }
                if (effectImages[2] == null && effectImages[2] == null) {
                    effectImages[2] = commonPack.loadImage("/mgh2.i");
                }
                overlayColor = 0x880000FF;
                break;
            case 5:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg6.i");
                }
                overlayColor = 0xB4000000;
                break;
            case 6: {
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectActive) {
                    if (effectImages[0] == null) {
                        effectImages[0] = commonPack.loadImage("/mg7.i");
                    }
                    if (effectImages[1] == null) {
                        effectImages[1] = commonPack.loadImage("/mg71.i");
                    }
                } else {
                    Image srcImage = commonPack.loadImage("/mg7.i");
                    if (effectImages[0] == null) {
                        effectImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(effectImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                    srcImage = commonPack.loadImage("/mg71.i");
                    if (effectImages[1] == null) {
                        effectImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(effectImages[1].getGraphics(), srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                }
                for (int pos = 0; pos < trailXs.length; pos++) {
                    // X steps of 6 give 0..66 across twelve points.
                    trailXs[pos] = 6 * pos;
                }
                // Twelve Y values form one wave peaking at +30 and -30; point 3 is (18, 30) and
                // point 9 is (54, -30).
                trailYs = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
                overlayColor = 0x8800FF00;
                break;
            }
            case 7:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mgh1.i");
                }
                if (effectImages[1] == null) {
                    effectImages[1] = commonPack.loadImage("/mgh2.i");
                }
                overlayColor = 0x880000FF;
                break;
            case 8:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mgh1.i");
                }
                if (effectImages[1] == null) {
                    effectImages[1] = commonPack.loadImage("/mgh2.i");
                }
                overlayColor = 0x880000FF;
                break;
            case 9:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg9.i");
                }
                overlayColor = 0x880000FF;
                break;
            case 10:
                if (effectImages == null) {
                    effectImages = new Image[2];
                }
                if (effectActive) {
                    if (effectImages[0] == null) {
                        effectImages[0] = commonPack.loadImage("/mg81.i");
                    }
                    if (effectImages[1] == null) {
                        effectImages[1] = commonPack.loadImage("/mg82.i");
                    }
                } else {
                    Image srcImage = commonPack.loadImage("/mg81.i");
                    if (effectImages[0] == null) {
                        effectImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(effectImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                    srcImage = commonPack.loadImage("/mg82.i");
                    if (effectImages[1] == null) {
                        effectImages[1] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(effectImages[1].getGraphics(), srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                }
                overlayColor = 0x880000FF;
                break;
            case 11:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }
                if (effectImages[0] == null) {
                    effectImages[0] = commonPack.loadImage("/mg11.i");
                }
                overlayColor = 0x880000FF;
                break;
            case 12:
                if (effectImages == null) {
                    effectImages = new Image[1];
                }
                if (effectActive) {
                    if (effectImages[0] == null) {
                        effectImages[0] = commonPack.loadImage("/mg12.i");
                    }
                } else if (enemySide) {
                    Image srcImage = commonPack.loadImage("/mg12.i");
                    if (effectImages[0] == null) {
                        effectImages[0] = DirectUtils.createImage(srcImage.getWidth(), srcImage.getHeight(), 0);
                    }
                    if (srcImage != null) {
                        ScreenCanvas.drawSprite(effectImages[0].getGraphics(), srcImage, 0, 0, ScreenCanvas.transMirror);
                    }
                }
                overlayColor = 0x880000FF;
                break;
        }
        return;
    }


    /**
     * Repaints first so the last frame of the old state is shown, then resets animFrame so the
     * per-state frame counts in updateBattle restart.
     */
    private void startBattlePhase(int code) {
        refreshDisplay();
        battleStep = code;
        animFrame = 0;
        battleTicking = true;
        int pos = 0;
        switch (code) {
            case 52:
                allSelected = false;
                attackPhase = true;
                computeDamage(0);
                // Start is the attacker's slot offset; strikeDeltaX and strikeDeltaY are the deltas to
                // the target, e.g. slot 0 to slot 2 gives 48 and -24.
                strikeStartX = slotOffsetX[heroQueue[0]];
                strikeStartY = slotOffsetY[heroQueue[0]];
                strikeDeltaX = slotOffsetX[heroQueue[0]] - slotOffsetX[this.selectedEnemy];
                strikeDeltaY = slotOffsetY[heroQueue[0]] - slotOffsetY[this.selectedEnemy];
                break;
            case 53:
                attackResultShown = true;
                break;
            case 54:
                attackResultShown = false;
                attackPhase = false;
                closeBattleMenus();
                for (pos = 0; pos < heroes.length; pos++) {
                    heroes[pos].targeted = false;
                }
                screenState = 19;
                defendPhase = true;
                // aliveHeroes[0] holds the count and entries 1..count hold enemy slots, so the count
                // must be above zero or the modulo throws ArithmeticException.
                targetHero = aliveHeroes[(Math.abs(random.nextInt() % aliveHeroes[0])) + 1];
                // Must run after targetHero is chosen, since the damage roll reads
                // heroes[targetHero] and compares it with defendingHero.
                computeDamage(1);
                strikeStartX = slotOffsetX[enemyQueue[0]];
                strikeStartY = slotOffsetY[enemyQueue[0]];
                strikeDeltaX = slotOffsetX[targetHero] - slotOffsetX[enemyQueue[0]];
                strikeDeltaY = slotOffsetY[targetHero] - slotOffsetY[enemyQueue[0]];
                break;
            case 55:
                defendResultShown = true;
                break;
            case 58:
                effectActive = true;
                // Unlike state 52, the start here is absolute, based on the player position, and
                // lifted 5 pixels.
                strikeStartX = Character.playerX + slotOffsetX[heroQueue[0]];
                strikeStartY = Character.playerY - 5 + slotOffsetY[heroQueue[0]];
                strikeDeltaX = slotOffsetX[heroQueue[0]] - slotOffsetX[this.selectedEnemy];
                strikeDeltaY = slotOffsetY[heroQueue[0]] - slotOffsetY[this.selectedEnemy];
                break;
            case 59:
                enemySide = true;
                closeBattleMenus();
                screenState = 19;
                for (pos = 0; pos < heroes.length; pos++) {
                    heroes[pos].targeted = false;
                }
                targetHero = aliveHeroes[(Math.abs(random.nextInt() % aliveHeroes[0])) + 1];
                skillId = enemies[enemyQueue[0]].spellId;
                // enemySide is already set at this point, so the damage step inside takes the
                // enemy branch (damageSide 1).
                prepareSpellEffect(skillId, false);
                // The enemy's magicPoints are cut by the map value for the same mode used to pick the
                // effect.
                enemies[enemyQueue[0]].magicPoints -= readSkillStat(skillId, 2);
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
    private void updateBattle() {
        Character hero;
        int i;
        for (i = 0; i < heroes.length; i++) {
            hero = heroes[i];
            int kind = hero.kind;
            // The < check means a full gauge stops filling, so each hero is queued only once per
            // fill; heroQueue needs room for every hero.
            if (!hero.dying && heroGauge[kind] < gaugeMax[kind]) {
                heroGauge[kind] += heroSpeed[kind];
                if (heroGauge[kind] >= gaugeMax[kind]) {
                    heroGauge[kind] = gaugeMax[kind];
                    heroQueue[++heroQueueEnd] = i;
                }
            }
        }
        if (heroQueue[0] >= 0 && fightMenuReady[heroes[heroQueue[0]].kind]) {
            // States 52-55, 58 and 59 are actions in progress; the menu opens only outside them,
            // and clearing fightMenuReady keeps it from reopening every tick.
            if (battleStep != 53 && battleStep != 52 && battleStep != 58 && battleStep != 59 && battleStep != 54 && battleStep != 55) {
                fightMenuReady[heroes[heroQueue[0]].kind] = false;
                heroes[heroQueue[0]].targeted = true;
                initFightMenu();
            }
        }
        for (i = 0; i < enemies.length; i++) {
            Character enemy = enemies[i];
            if (!enemy.dying && enemyGauge[i] < enemy.chargeMax) {
                enemyGauge[i] += enemy.chargeRate;
                if (enemyGauge[i] >= enemy.chargeMax) {
                    enemyGauge[i] = enemy.chargeMax;
                    enemyQueue[++enemyQueueEnd] = i;
                }
            }
        }
        // A ready enemy interrupts the player's choice: any open selection is cleared before
        // switching to the enemy attack.
        if (enemyQueueEnd >= 0 && battleStep != 53 && battleStep != 52 && battleStep != 58 && battleStep != 59 && battleStep != 54 && battleStep != 55) {
            if (this.selectedEnemy != -1) {
                clearSelection(targetingHeroes);
            }
            // One time in four the enemy casts its spell (state 59) instead of attacking.
            if (Math.abs(random.nextInt() % 100) < 25) {
                startBattlePhase(59);
            } else {
                startBattlePhase(54);
            }
        }
        // Incremented before the switch, so the first tick after startBattlePhase sees frame 1.
        animFrame++;
        switch (battleStep) {
            case 51:
                finishBattlePhase(51);
                break;
            case 52:
                // The hit effect starts on frame 5 and the state ends on the first tick past frame
                // 8.
                if (animFrame == 5) {
                    heroes[heroQueue[0]].loadEffect(0, 600);
                }
                if (animFrame > 8) {
                    finishBattlePhase(52);
                }
                break;
            case 53:
                if (animFrame == 3) {
                    finishBattlePhase(53);
                }
                break;
            case 54:
                // The enemy attack lasts until the first tick past frame 11.
                if (animFrame > 11) {
                    finishBattlePhase(54);
                }
                break;
            case 55:
                if (animFrame == 3) {
                    finishBattlePhase(55);
                }
                break;
            case 57:
                finishBattlePhase(57);
                break;
        }
        if (effectActive || enemySide) {
            int endState = 58;
            // Enemy-side effects end through state 59 and player effects through 58; enemySide
            // wins if both flags are set.
            if (enemySide) {
                endState = 59;
            }
            switch (skillId) {
                case 10:
                    if (animFrame > 15) {
                        finishBattlePhase(endState);
                    } else {
                        int driftDir = -1;
                        if (enemySide) {
                            driftDir = 1;
                        }
                        if (effectImages != null) {
                            // For 15 frames a new system of 10 particles spawns each tick at
                            // random x above the top edge, drifting one way for the player and the
                            // other for the enemy.
                            ParticleSystem ps = new ParticleSystem(effectImages, 10, 1);
                            for (i = 0; i < 10; i++) {
                                ps.emit(i, Math.abs(random.nextInt() % ScreenCanvas.screenWidth), -20, driftDir * 15, 15, 15);
                            }
                            effectList.add(ps);
                        }
                    }
                    break;
                case 11:
                    if (animFrame > 15) {
                        finishBattlePhase(endState);
                    } else {
                        int targetSlot = 0;
                        int basePos = Character.enemyX;
                        int basePosY = Character.enemyY;
                        targetSlot = this.selectedEnemy;
                        if (enemySide) {
                            basePos = Character.playerX;
                            basePosY = Character.playerY;
                            targetSlot = targetHero;
                        }
                        if (effectImages[0] != null) {
                            ParticleSystem ps = new ParticleSystem(effectImages[0], 5, 1);
                            for (i = 0; i < 5; i++) {
                                // Slot index must be 0..2; each particle is offset randomly by up
                                // to 39 pixels.
                                int partAge = basePos + slotOffsetX[targetSlot] + Math.abs(random.nextInt() % 40);
                                int partLife = basePosY + slotOffsetY[targetSlot] + Math.abs(random.nextInt() % 40);
                                ps.emit(i, partAge, partLife, 0, -10, 10);
                            }
                            effectList.add(ps);
                        }
                    }
                    break;
                case 12:
                    // This effect bursts once, on frame 1, with 20 particles at the caster's slot,
                    // and ends after frame 10.
                    if (animFrame == 1) {
                        if (effectImages[0] != null) {
                            ParticleSystem ps = new ParticleSystem(effectImages[0], 20, 1);
                            int basePosX = Character.playerX;
                            int basePosY = Character.playerY;
                            int idx = heroQueue[0];
                            int direction = -1;
                            if (enemySide) {
                                basePosX = Character.enemyX;
                                basePosY = Character.enemyY;
                                idx = enemyQueue[0];
                                direction = 1;
                            }
                            for (i = 0; i < 20; i++) {
                                ps.emit(i, basePosX + slotOffsetX[idx], basePosY + slotOffsetY[idx], direction * Math.abs(random.nextInt() % 10), random.nextInt() % 10, 20);
                            }
                            effectList.add(ps);
                        }
                    }
                    if (animFrame > 10) {
                        finishBattlePhase(endState);
                    }
                    break;
            }
        }
        // Repaints every tick so state and effect changes show at once.
        refreshDisplay();
    }


    /**
     * Runs the entry work for a battle state. Starting any state clears battleStep, and it resets
     * animFrame unless an effect is still playing. Every path that does not return early ends with
     * a System.gc().
     */
    private void finishBattlePhase(int state) {
        battleStep = -1;
        if (!effectActive) {
            animFrame = 0;
        }
        switch (state) {
            case 51:
                busy = false;
                break;

            case 52:
                attackPhase = false;
                heroes[heroQueue[0]].clearEffects();
                if (!effectActive) {
                    startBattlePhase(53);
                }
                break;

            case 53: {
                overlayColor = 0x88000000;
                attackResultShown = false;
                skillResult = false;
                if (effectActive) {
                    effectActive = false;
                }
                boolean enemyKilled = false;
                Character[] struckSide = enemies;
                int enemyIdx = selectedEnemy;
                if (targetingHeroes) {
                    struckSide = heroes;
                    for (int n = 0; n < heroes.length; ++n) {
                        if (heroes[n].dying) {
                            continue;
                        }
                        // With skillId 0 only the hero at selectedEnemy receives heroActionAmount,
                        // and the loop stops after it; otherwise every living hero does. Strength
                        // is capped at heroMaxHp for that kind.
                        if (skillId == 0) {
                            n = selectedEnemy;
                        }
                        byte kind = heroes[n].kind;
                        heroHp[kind] += heroActionAmount;
                        if (heroHp[kind] > heroMaxHp[kind]) {
                            heroHp[kind] = heroMaxHp[kind];
                        }
                        if (skillId == 0) {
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
                        enemies[selectedEnemy].hitPoints -= heroActionAmount;
                        if (enemies[selectedEnemy].hitPoints <= 0) {
                            enemies[selectedEnemy].dying = true;
                            --aliveEnemies[0];
                            if (aliveEnemies[0] <= 0) {
                                spawnWave(Character.enemyX + slotOffsetX[selectedEnemy]
                                        + enemies[selectedEnemy].frameWidth / 2,
                                        Character.enemyY + slotOffsetY[selectedEnemy]
                                        + enemies[selectedEnemy].frameHeight / 2, 40, 20, 1, 1, true);
                                // The last enemy died, so rewards start at once; phase advances,
                                // and the queue cleanup below is skipped.
                                finishBattlePhase(60);
                                winStreak++;
                                return;
                            }
                            int idx = -1;
                            for (int x = 0; x <= enemyQueueEnd; ++x) {
                                if (enemyQueue[x] == selectedEnemy) {
                                    idx = x;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                for (int x = idx; x < enemyQueueEnd; ++x) {
                                    enemyQueue[x] = enemyQueue[x + 1];
                                }
                                enemyQueue[enemyQueueEnd] = -1;
                                --enemyQueueEnd;
                            }
                            spawnWave(Character.enemyX + slotOffsetX[selectedEnemy]
                                    + enemies[selectedEnemy].frameWidth / 2,
                                    Character.enemyY + slotOffsetY[selectedEnemy]
                                            + enemies[selectedEnemy].frameHeight / 2, 40, 20, 1, 1, true);
                            idx = -1;
                            // aliveEnemies[0] was already decremented, so the old list still reaches
                            // index aliveEnemies[0] + 1. Example: [3, a, b, c] with b killed becomes
                            // [2, a, c, -1].
                            for (int x = 1; x <= aliveEnemies[0] + 1; ++x) {
                                if (aliveEnemies[x] == selectedEnemy) {
                                    idx = x;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                for (int x = idx; x < aliveEnemies[0] + 1; ++x) {
                                    aliveEnemies[x] = aliveEnemies[x + 1];
                                }
                            }
                            aliveEnemies[aliveEnemies[0] + 1] = -1;
                            enemyKilled = true;
                        }
                        if (!allSelected) {
                            break;
                        }
                    }
                }
                // enemyIdx was captured before the loop, because allSelected moves selectedEnemy.
                // The acting hero leaves the front of the queue when its target survived or any
                // enemy died.
                if (struckSide[enemyIdx].hitPoints > 0 || enemyKilled) {
                    heroes[heroQueue[0]].targeted = false;
                    heroGauge[heroes[heroQueue[0]].kind] = 0;
                    for (int k = 0; k < heroQueueEnd; ++k) {
                        heroQueue[k] = heroQueue[k + 1];
                    }
                    heroQueue[heroQueueEnd] = -1;
                }
                --heroQueueEnd;
                selectedEnemy = -1;
                // Every living hero kind is marked as having acted after each resolution.
                for (int i = 0; i < heroes.length; ++i) {
                    if (!heroes[i].dying) {
                        fightMenuReady[heroes[i].kind] = true;
                    }
                }
                targetingHeroes = false;
                busy = false;
                break;
            }

            case 54:
                System.gc();
                defendPhase = false;
                startBattlePhase(55);
                break;

            case 55: {
                overlayColor = 0x88000000;
                // Negative magicPoints on the acting enemy are raised to 0.
                if (enemies[enemyQueue[0]].magicPoints < 0) {
                    enemies[enemyQueue[0]].magicPoints = 0;
                }
                defendResultShown = false;
                // Enemy hit on hero targetHero: strength is clamped at 0, and reaching 0 kills the
                // hero and removes it from both hero lists.
                byte hitKind = heroes[targetHero].kind;
                heroHp[hitKind] -= damage;
                boolean heroKilled = false;
                if (heroHp[hitKind] <= 0) {
                    heroHp[hitKind] = 0;
                    heroes[targetHero].dying = true;
                    --aliveHeroes[0];
                    // busy is held true while the menus are dropped.
                    busy = true;
                    closeBattleMenus();
                    busy = false;
                    // No heroes remain, so state 60 runs with aliveHeroes[0] at 0 and takes the
                    // defeat branch.
                    if (aliveHeroes[0] <= 0) {
                        aliveHeroes[0] = 0;
                        finishBattlePhase(60);
                        return;
                    }
                    int idx = -1;
                    for (int x = 0; x <= heroQueueEnd; ++x) {
                        if (heroQueue[x] != targetHero) {
                            continue;
                        }
                        idx = x;
                        break;
                    }
                    if (idx >= 0) {
                        for (int x = idx; x < heroQueueEnd; ++x) {
                            heroQueue[x] = heroQueue[x + 1];
                        }
                        heroQueue[heroQueueEnd] = -1;
                        --heroQueueEnd;
                    }
                    idx = -1;
                    for (int x = 1; x <= aliveHeroes[0] + 1; ++x) {
                        if (aliveHeroes[x] == targetHero) {
                            idx = x;
                            break;
                        }
                    }
                    if (idx >= 0) {
                        for (int x = idx; x < aliveHeroes[0] + 1; ++x) {
                            aliveHeroes[x] = aliveHeroes[x + 1];
                        }
                    }
                    aliveHeroes[aliveHeroes[0] + 1] = -1;
                    heroKilled = true;
                }
                // After the clamp above, heroHp is never negative here, so the acting enemy
                // is always dequeued and its cooldown reset.
                if (heroHp[hitKind] >= 0 || heroKilled) {
                    enemies[enemyQueue[0]].targeted = false;
                    enemyGauge[enemyQueue[0]] = 0;
                    for (int n = 0; n < enemyQueueEnd; ++n) {
                        enemyQueue[n] = enemyQueue[n + 1];
                    }
                    enemyQueue[enemyQueueEnd] = -1;
                    --enemyQueueEnd;
                }
                for (int i = 0; i < heroes.length; ++i) {
                    if (!heroes[i].dying) {
                        fightMenuReady[heroes[i].kind] = true;
                    }
                }
                targetHero = -1;
                busy = false;
                break;
            }

            case 57:
                heroesWon = true;
                canFlee = true;
                clearParticles();
                // Heroes survived: the selected role's script runs only when bossFight is set. With
                // no slot, or no script path, the selected unit opens instead. Heroes lost: the
                // end script runs.
                if (aliveHeroes[0] > 0) {
                    if (bumpedRoleId >= 0 && getRoleById(bumpedRoleId).victoryScript != null) {
                        if (bossFight) {
                            parseScript(resourceLoader, getRoleById(bumpedRoleId).victoryScript);
                        }
                    } else {
                        removeSelectedRole();
                    }
                    screenState = 11;
                } else {
                    parseScript(commonPack, "/end.s");
                }
                bossFight = false;
                // Revival and reset run after either outcome, and endBattle restarts the
                // background music.
                reviveHeroes();
                endBattle();
                moveCount = 0;
                screenState = 11;
                busy = false;
                break;

            case 58:
                effectActive = false;
                skillResult = true;
                // Portraits are released and collected before entering the next resolution state.
                if (effectImages != null) {
                    for (int n = 0; n < effectImages.length; ++n) {
                        effectImages[n] = null;
                    }
                }
                System.gc();
                startBattlePhase(53);
                break;

            case 59:
                enemySide = false;
                if (effectImages != null) {
                    for (int n = 0; n < effectImages.length; ++n) {
                        effectImages[n] = null;
                    }
                }
                System.gc();
                startBattlePhase(55);
                break;

            case 60:
                busy = true;
                battleTicking = false;
                resultsShown = true;
                // A positive count means the heroes won; otherwise only heroesWon is turned off.
                if (aliveHeroes[0] > 0) {
                    // experience is shared out from the defeated enemies, with a small random bonus
                    int total = 0;
                    for (int n = 0; n < enemies.length; ++n) {
                        total += enemies[n].attackStat;
                    }
                    int gained;
                    if (winStreak >= STREAK_TIER1 && winStreak < STREAK_TIER2) {
                        // Example: enemy cooldowns totalling 200 with a roll of 3 give 200 * 103 /
                        // 100 = 206. With three enemies this becomes 206 / 2 = 103, then 154 in
                        // a streak of 10..19 or 206 in a streak of 20 and above.
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= Math.max(enemies.length - 1, 1);
                        gained *= 3;
                        gained /= 2;
                    } else if (winStreak >= STREAK_TIER2) {
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= Math.max(enemies.length - 1, 1);
                        gained *= 2;
                    } else {
                        gained = total * (100 + Math.abs(random.nextInt()) % 6) / 100;
                        gained /= Math.max(enemies.length - 1, 1);
                    }
                    int experience = gained;
                    rewardLines = new String[heroList.count + 1];
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        int targe = 0;
                        for (int n = 0; n < heroes.length; ++n) {
                            targe = heroes[n].attackStat / 2;
                        }
                        if (targe / 6 <= 0) {
                            targe = 6;
                        }
                        Math.abs(random.nextInt() % (targe / 6));
                        addGold(10, false);
                        rewardLines[0] = "\u5F97\u5230\u91D1\u5E01\uff1a10";
                    } else {
                        // The item index is first drawn from 0..length-3. Unless the second roll
                        // is 1, it is replaced by 21..26.
                        int n = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            n = 0x15 + Math.abs(random.nextInt() % 6);
                        }
                        ++itemCounts[n];
                        rewardLines[0] = "\u5F97\u5230\uff1a" + armNames[n];
                    }
                    if (heroes.length == 1) {
                        rewardLines[1] = "\u7ECF\u9A8C\uff1a+" + experience;
                    } else {
                        for (int y = 0; y < heroes.length; ++y) {
                            rewardLines[y + 1] = heroes[y].title + " " + "\u7ECF\u9A8C\uff1a" + "+" + experience;
                        }
                    }
                    BoundedSlots levelUps = new BoundedSlots(10);
                    for (int y = 0; y < heroes.length; ++y) {
                        byte kind = heroes[y].kind;
                        heroExp[kind] = heroExp[kind] + experience;
                        int previous = heroLevel[kind];
                        // A level-up is detected by comparing heroLevel before and after, so only
                        // an upgrade that raised it is listed. Experience accumulates in
                        // heroExp per kind.
                        if (heroExp[kind] >= nextLevelExp(kind)) {
                            levelUp(kind);
                        }
                        String string = "";
                        if (previous < heroLevel[kind]) {
                            if (heroes.length > 1) {
                                string = heroes[y].title + " ";
                            }
                            levelUps.add(string + "\u5347\u7EA7\u81F3\uff1A" + heroLevel[kind]);
                        }
                    }
                    // The pause is longer when level-up lines are shown.
                    resultTimer = 10;
                    if (levelUps.count > 0) {
                        levelUpLines = new String[levelUps.count];
                        for (int x = 0; x < levelUps.count; ++x) {
                            levelUpLines[x] = (String) levelUps.getAt(x);
                        }
                        resultTimer = 20;
                    }
                } else {
                    heroesWon = false;
                    resultTimer = 10;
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
     * looping "/bg.o" only when musicSwapped is set. soundPlayer must already exist, because it is never
     * created from null here.
     */
    private void playFieldMusic() {
        if (battleMusic != null) {
            battleMusic.rewind();
        }
        if (musicSwapped && soundPlayer != null) {
            soundPlayer.close();
            soundPlayer = null;
            soundPlayer = new MidiPlayer("/bg.o", -1);
        }
        musicSwapped = false;
        soundPlayer.play();
    }


    /**
     * Rewinds the background music and plays battleMusic, which must be non-null.
     */
    private static void playBattleMusic() {
        if (soundPlayer != null) {
            soundPlayer.rewind();
        }
        battleMusic.play();
    }


    private void closeBattleMenus() {
        this.spellMenu = null;
        this.bagGrid = null;
        this.memberMenu = null;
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
    private void endBattle() {
        for (int i = 0; i < enemies.length; ++i) {
            evictCachedImage(enemies[i].resourcePath);
        }
        role0AttackImage = null;
        role0HitImage = null;
        role0NightAttackImage = null;
        role0NightHitImage = null;
        role1AttackImage = null;
        role1HitImage = null;
        role2PoseImage = null;
        role2AttackImageA = null;
        role2AttackImageB = null;
        overlayColor = 0;
        resultsShown = false;
        fightStatus = 0;
        mapBufferStale = true;
        dialogMenu = null;
        battleMenu = null;
        spellMenu = null;

        hpImage = null;
        this.heroQueue = null;
        this.enemyQueue = null;
        this.aliveHeroes = null;
        this.aliveEnemies = null;
        this.fightMenuReady = null;
        this.levelUpLines = null;

        this.defendingHero = -1;
        this.heroQueueEnd = -1;
        this.enemyQueueEnd = -1;
        this.selectedEnemy = -1;
        this.targetHero = -1;
        enemies = null;
        heroes = null;
        System.gc();
        busy = false;
        playFieldMusic();
    }


    /**
     * Every listed hero comes back alive with at least 1 strength; heroes above 0 keep their
     * value.
     */
    private static void reviveHeroes() {
        for (int i = 0; i < heroList.count; ++i) {
            ((Character) heroList.getAt(i)).dying = false;
            byte b = ((Character) heroList.getAt(i)).kind;
            if (heroHp[b] <= 0) {
                heroHp[b] = 1;
            }
        }
    }


    private void removeSelectedRole() {
        removeRole(bumpedRoleId);
    }


    private void handleDirectionKey() {
        // Checks run in order and the first match wins, so the keyUpHeld combinations take priority
        // over keyDownHeld.
        if (keyUpHeld && keyLeftHeld) {
            this.moveHero(5);
        } else if (keyUpHeld && keyRightHeld) {
            this.moveHero(6);
        } else if (keyDownHeld && keyLeftHeld) {
            this.moveHero(7);
        } else if (keyDownHeld && keyRightHeld) {
            this.moveHero(8);
        }
    }



    // Shifts the map buffer by one tile towards the new view origin and redraws the uncovered tiles.
    public final void updateScroll() {
        // The first call after a reset draws the whole view and records no shift.
        if (mapBufferStale) {
            renderCache();
            mapBufferStale = false;
            return;
        }
        int firstColumn = getFirstColumn();
        int firstRow = getFirstRow();
        int lastColumn = getVisibleColumns();
        int lastRow = getVisibleRows();
        // bufferColumn and bufferRow hold the column and row origin last drawn into mapBuffer.
        if (bufferColumn != firstColumn || bufferRow != firstRow) {
            int rightColumn = firstColumn + lastColumn - 1;
            int bottomRow = firstRow + lastRow - 1;
            Graphics mapGraphics = mapBuffer.getGraphics();
            Graphics bufferGraphics;
            (bufferGraphics = this.mapStripBuffer.getGraphics()).setColor(backgroundColor);
            // Exactly one axis changed. Only one strip of tiles is redrawn, so each call handles a
            // shift of one tile.
            if (bufferColumn == firstColumn || bufferRow == firstRow) {
                if (bufferColumn < firstColumn) {
                    drawImage(mapGraphics, this.mapBuffer, -tileWidth, 0);
                    for (int row = firstRow; row < firstRow + lastRow; ++row) {
                        drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                    }
                    bufferColumn = firstColumn;
                    return;
                }
                // Shifting toward positive x or y would overwrite pixels still to be read. The map
                // is therefore staged through mapStripBuffer in bands tileHeight apart, starting with
                // the lowest band.
                if (bufferColumn > firstColumn) {
                    int step = screenRows;
                    while (step >= 0) {
                        bufferGraphics.fillRect(0, 0, mapStripBuffer.getWidth(), mapStripBuffer.getHeight());
                        drawImage(bufferGraphics, mapBuffer, 0, -step * tileHeight);
                        drawImage(mapGraphics, mapStripBuffer, tileWidth, step * tileHeight);
                        --step;
                    }
                    for (int row = firstRow; row < firstRow + lastRow; ++row) {
                        drawTile(mapGraphics, firstColumn, row, firstColumn, firstRow);
                    }
                    bufferColumn = firstColumn;
                    return;
                }
                if (bufferRow < firstRow) {
                    drawImage(mapGraphics, this.mapBuffer, 0, -tileHeight);
                    for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                        drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                    }
                    bufferRow = firstRow;
                    return;
                }
                if (bufferRow > firstRow) {
                    int step = screenRows;
                    while (step >= 0) {
                        bufferGraphics.fillRect(0, 0, mapStripBuffer.getWidth(), mapStripBuffer.getHeight());
                        drawImage(bufferGraphics, mapBuffer, 0, -step * tileHeight);
                        drawImage(mapGraphics, mapStripBuffer, 0, (step + 1) * tileHeight);
                        --step;
                    }
                    for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                        drawTile(mapGraphics, col, firstRow, firstColumn, firstRow);
                    }
                    bufferRow = firstRow;
                }
            } else if (bufferColumn > firstColumn && bufferRow > firstRow) {
                int step = screenRows - 1;
                while (step >= 0) {
                    bufferGraphics.fillRect(0, 0, mapStripBuffer.getWidth(), mapStripBuffer.getHeight());
                    drawImage(bufferGraphics, mapBuffer, 0, -step * tileHeight);
                    drawImage(mapGraphics, mapStripBuffer, tileWidth, (step + 1) * tileHeight);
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
            } else if (bufferColumn < firstColumn && bufferRow > firstRow) {
                int step = screenRows - 1;
                while (step >= 0) {
                    bufferGraphics.fillRect(0, 0, mapStripBuffer.getWidth(), mapStripBuffer.getHeight());
                    drawImage(bufferGraphics, mapBuffer, -tileWidth, -step * tileHeight);
                    drawImage(mapGraphics, mapStripBuffer, 0, (step + 1) * tileHeight);
                    --step;
                }
                // The top row is drawn next, so the right column skips its top tile.
                for (int row = firstRow + 1; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn; col < firstColumn + lastColumn; ++col) {
                    drawTile(mapGraphics, col, firstRow, firstColumn, firstRow);
                }
            } else if (bufferColumn > firstColumn && bufferRow < firstRow) {
                drawImage(mapGraphics, this.mapBuffer, tileWidth, -tileHeight);
                for (int row = firstRow; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, firstColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn + 1; col < firstColumn + lastColumn; ++col) {
                    drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                }
            } else if (bufferColumn < firstColumn && bufferRow < firstRow) {
                drawImage(mapGraphics, this.mapBuffer, -tileWidth, -tileHeight);
                for (int row = firstRow; row < firstRow + lastRow; ++row) {
                    drawTile(mapGraphics, rightColumn, row, firstColumn, firstRow);
                }
                for (int col = firstColumn; col < firstColumn + lastColumn - 1; ++col) {
                    drawTile(mapGraphics, col, bottomRow, firstColumn, firstRow);
                }
            }
            bufferColumn = firstColumn;
            bufferRow = firstRow;
        }
    }


    /**
     * Tiles outside the map are skipped. A tile value v draws tilesetImages[v - 1], and 0 means an
     * empty layer. Layer 1 is drawn over layer 0 after the background fill.
     */
    private void drawTile(Graphics graphics, int col, int row, int originCol, int originRow) {
        if (col >= mapCols || row >= mapRows || col < 0 || row < 0) {
            return;
        }
        graphics.setColor(backgroundColor);
        graphics.fillRect((col - originCol) * tileWidth, (row - originRow) * tileHeight, tileWidth, tileHeight);
        if (getTileValue(col, row, 0) != 0) {
            drawImage(graphics, this.tilesetImages[getTileValue(col, row, 0) - 1], (col - originCol) * tileWidth, (row - originRow) * tileHeight);
        }
        if (getTileValue(col, row, 1) > 0) {
            drawImage(graphics, this.tilesetImages[getTileValue(col, row, 1) - 1], (col - originCol) * tileWidth, (row - originRow) * tileHeight);
        }
    }


    public final void drawWithShake(Graphics graphics) {
        // Example: mapScrollX = -70 with tileWidth 32 gives -70 + 64 = -6, the offset inside one
        // tile.
        int originX = mapScrollX + Math.abs(mapScrollX / tileWidth * tileWidth);
        int originY = mapScrollY + Math.abs(mapScrollY / tileHeight * tileHeight);
        int shakeY = 0;
        int shakeX = 0;
        if (shakeOn && shakeTick < shakeFrames) {
            // Each offset is -1, 0 or 1. The shake lasts until shakeTick reaches shakeFrames.
            shakeX = random.nextInt() % 2;
            shakeY = random.nextInt() % 2;
            ++shakeTick;
        }
        drawImage(graphics, this.mapBuffer, originX + shakeX, originY + shakeY);
    }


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
            if (weatherKind > 0) {
                if (totalFrames % 8 == 0) {
                    ParticleSystem particles = null;
                    int y = 0;
                    if (weatherKind == 1) {
                        particles = new ParticleSystem(weatherFrames, weatherDrops, 0);
                        for (int i = 0; i < weatherDrops; i++) {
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
                    } else if (weatherKind == 2) {
                        particles = new ParticleSystem(weatherFrames, weatherDrops, 0);
                        for (int i = 0; i < weatherDrops; i++) {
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
                    for (int k2 = 0; k2 < this.spriteCount; k2++)
                        drawImage(graphics, spriteImages[k2], spriteX[k2] + offsetX, spriteY[k2] + offsetY);
                    int u1 = 0;
                    // While nightAlphaMax is not 0, a full-screen layer is drawn with nightAlpha as
                    // its alpha byte. nightAlpha rises by 2 every other frame until it reaches
                    // nightAlphaMax. u1 copies it, capped at 120, and places the armor icon below:
                    // an nightAlpha of 100 puts the icon at 50 minus its width minus 20.
                    if (nightAlphaMax != 0) {
                        fillTranslucent(graphics, (nightAlpha << 24) | 394758, 0, 0,
                                screenWidth, screenHeight, false);
                        if (totalFrames % 2 == 0
                                && nightAlpha < nightAlphaMax)
                            nightAlpha += 2;
                        if ((u1 = nightAlpha) > 120)
                            u1 = 120;
                    }
                    // pulseTimer cycles through 0 to 31, and a wave is spawned once per cycle when
                    // it hits 10. The wave lands within 29 px of a point 20 px above the screen
                    // centre.
                    if (this.wavesOn) {
                        if (this.pulseTimer++ > 30)
                            this.pulseTimer = 0;
                        if (this.pulseTimer == 10)
                            spawnWave((random.nextInt() % 30) + screenWidth
                                    / 2, (random.nextInt() % 30) + screenHeight / 2 - 20, 50,
                                    40, 0, 0, false);
                    }
                    // While whiteFlashOn holds, whiteFlashTick counts up to whiteFlashFrames by one per frame, and the
                    // screen flashes on the odd frames of that run.
                    if (whiteFlashOn && whiteFlashTick < whiteFlashFrames) {
                        // white flash on every other frame
                        if (totalFrames % 2 == 1) {
                            graphics.setColor(colorWhite);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        whiteFlashTick++;
                    }
                    // Clouds are upper half-arcs drawn from the last index to the first, so lower
                    // indices end up on top.
                    if (this.ringsOn) {
                        int c1 = 0;
                        for (c1 = this.ringX.length - 1; c1 >= 0; c1--) {
                            graphics.setColor(this.ringColors[c1]);
                            graphics.fillArc(this.ringX[c1] + mapScrollX,
                                    this.ringY[c1] + mapScrollY, this.ringW[c1],
                                    this.ringH[c1], 0, 180);
                        }
                        if (this.ringsSolved) {
                            graphics.setColor(0);
                            graphics.fillArc(this.decorX + mapScrollX,
                                    this.decorY + mapScrollY, this.decorWidth,
                                    this.decorHeight, 0, 180);
                        }
                    }
                    if (this.catchActive) {
                        // glow under the tile the player stands on
                        for (int c1 = 0; c1 < this.ballCols.length; c1++)
                            if ((player.posX + player.frameWidth / 2)
                                    / this.tileWidth == this.ballCols[c1]
                                    && (player.posY + player.frameHeight)
                                    / this.tileHeight == this.ballRows[c1]) {
                                int glowColor = 0;
                                // The glow colour cycles through four values, one per frame.
                                switch (totalFrames % 4) {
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
                                graphics.fillArc(this.ballCols[c1] * this.tileWidth - 5
                                        + mapScrollX, this.ballRows[c1] * this.tileHeight - 5
                                        + mapScrollY, this.tileWidth + 10, this.tileHeight + 10,
                                        0, 360);
                                break;
                            }
                    }
                    // Consecutive path points are joined by lines through their tile centres. The
                    // loop stops one short, so the last point's image is drawn after it.
                    if (ballImage != null) {
                        for (int c1 = 0; c1 < this.ballCols.length - 1; c1++) {
                            graphics.setColor(colorWhite);
                            graphics.drawLine(this.ballCols[c1] * this.tileWidth
                                    + mapScrollX + this.tileWidth / 2, this.ballRows[c1]
                                    * this.tileHeight + mapScrollY + this.tileHeight / 2,
                                    this.ballCols[c1 + 1] * this.tileWidth + mapScrollX
                                            + this.tileWidth / 2,
                                    this.ballRows[c1 + 1] * this.tileHeight + mapScrollY
                                            + this.tileHeight / 2);
                            drawImage(graphics, ballImage, this.ballCols[c1]
                                    * this.tileWidth + mapScrollX, this.ballRows[c1]
                                    * this.tileHeight + mapScrollY);
                        }
                        drawImage(graphics, ballImage, this.ballCols[this.ballCols.length - 1]
                                * this.tileWidth + mapScrollX, this.ballRows[this.ballCols.length - 1]
                                * this.tileHeight + mapScrollY);
                    }
                    if (fireFrames != null) {
                        // One more icon is revealed every 8 frames, up to fireCols.length, so all
                        // 5 show after about 40 frames. fireCols and fireRows are read as column
                        // and row pairs, and the icon alternates between two frames.
                        if (totalFrames % 8 == 0)
                            firesShown++;
                        if (firesShown > this.fireCols.length)
                            firesShown = this.fireCols.length;
                        for (int i = 0; i < firesShown; i++)
                            drawImage(graphics, fireFrames[totalFrames % 2], this.fireCols[i]
                                    * this.tileWidth + mapScrollX, this.fireRows[i]
                                    * this.tileHeight + mapScrollY);
                    }
                    if (this.catchActive) {
                        // catchCells entries index the 26-entry gridX and gridY tables, so each
                        // entry must stay below 26. uncaught needs as many entries as
                        // indexOrder.
                        for (int i = 0; i < this.indexOrder.length; i++)
                            if (!this.uncaught[i])
                                drawImage(graphics, this.itemIcons[i],
                                        this.gridX[this.catchCells[i]] * this.tileWidth
                                                + mapScrollX, this.gridY[this.catchCells[i]]
                                                * this.tileHeight + mapScrollY);
                        // With passStep on the last path cell, the last itemsOnPath entries of
                        // indexOrder are drawn at their itemCells position. Otherwise the first
                        // itemsOnPath entries are drawn.
                        if (this.passStep == this.gridX.length - 1
                                && this.itemsOnPath < this.itemsLeft) {
                            for (int i = this.itemsLeft - this.itemsOnPath; i < this.itemsLeft; i++)
                                if (this.uncaught[this.indexOrder[i]])
                                    drawImage(graphics, this.itemIcons[this.indexOrder[i]],
                                            this.gridX[this.itemCells[this.indexOrder[i]]]
                                                    * this.tileWidth
                                                    + mapScrollX,
                                            this.gridY[this.itemCells[this.indexOrder[i]]]
                                                    * this.tileHeight
                                                    + mapScrollY);
                        } else
                            for (int i = 0; i < this.itemsOnPath; i++)
                                if (this.uncaught[this.indexOrder[i]])
                                    drawImage(graphics, this.itemIcons[this.indexOrder[i]],
                                            this.gridX[this.itemCells[this.indexOrder[i]]]
                                                    * this.tileWidth + mapScrollX,
                                            this.gridY[this.itemCells[this.indexOrder[i]]]
                                                    * this.tileHeight + mapScrollY);
                    }
                    // markerSteps counts every step onto and off tile column 16, row 17, with
                    // the foot point taken 10 px below the frame bottom. From 0, entries make it
                    // odd (1, 3, 5) and exits make it even; markerStepPending lets each step fire at most
                    // one reaction.
                    if (this.markerFrames != null) {
                        // stepping on or off tile (16, 17) advances the gauge
                        if (!this.onMarkerTile
                                && (player.posX + player.frameWidth / 2) / this.tileWidth == 16
                                && (player.posY + player.frameHeight + 10) / this.tileHeight == 17) {
                            this.onMarkerTile = true;
                            this.markerSteps++;
                            this.markerStepPending = true;
                        }
                        if (this.onMarkerTile
                                && (((player.posX + player.frameWidth / 2) / this.tileWidth != 16) || ((player.posY
                                        + player.frameHeight + 10)
                                        / this.tileHeight != 17))) {
                            this.onMarkerTile = false;
                            this.markerSteps++;
                            this.markerStepPending = true;
                        }
                        // The first entry (1) shows markerTips, and the second entry (3) shows
                        // itemLabels with itemIcons as icons. The panel is centred vertically at
                        // 17 px per line, and the current state is kept in returnState before
                        // switching to state 14.
                        if ((this.markerSteps % 6 == 1 || this.markerSteps % 6 == 3)
                                && this.markerStepPending) {
                            this.markerStepPending = false;
                            this.returnState = screenState;
                            // messageDuration is used as a display time. In the battle branch a panel
                            // closes once elapsedMs reaches it, and in state 14 a value above 0
                            // hides the continue arrow.
                            this.messageDuration = 4500;
                            String[] lines = this.markerTips;
                            int w1 = screenWidth - 50;
                            if (this.markerSteps % 6 == 3) {
                                lines = this.itemLabels;
                                w1 = screenWidth - 80;
                            }
                            this.dialogPanel = new ItemGrid(null, lines, 2,
                                    (screenHeight - lines.length * 17) / 2,
                                    lines.length, 1, w1);
                            if (this.markerSteps % 6 == 3)
                                this.dialogPanel.icons = this.itemIcons;
                            this.dialogPanel.selected = -1;
                            this.dialogPanel.active = false;
                            screenState = 14;
                        }
                        // The third entry (5) matches neither mod-6 case above, so only this check
                        // handles it. It loads the path and fire images, resets the progress read
                        // by the state 9 bar, and leaves for state 3.
                        if (this.markerSteps == 5 && this.markerStepPending) {
                            this.markerStepPending = false;
                            ballImage = resourceLoader.loadImage("/ball.i");
                            fireFrames = splitImage(resourceLoader.loadImage("/fire.i"), 0, 10,
                                    17);
                            scriptLines.clear();
                            scriptLines.add("m");
                            scriptLine = 0;
                            setScriptPhase(3);
                        }
                        // The gauge image alternates with the parity of the step count.
                        drawImage(graphics, this.markerFrames[(this.markerSteps + 1) % 2],
                                16 * this.tileWidth + mapScrollX,
                                17 * this.tileHeight + mapScrollY);
                    }
                    // depth is each actor's foot line (posY + frameHeight). order holds pool keys,
                    // so the keys must run from 0 to count - 1.
                    int[] depth = new int[actorPool.count];
                    int[] order = new int[actorPool.count];
                    for (int i = 0; i < depth.length; i++) {
                        depth[i] = ((Character) actorPool.getAt(i)).posY
                                + ((Character) actorPool.getAt(i)).frameHeight;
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
                        if ((actor = (Character) actorPool.getAt(order[i])).active
                                && isInView(actor)) {
                            actor.drawAt(graphics, mapScrollX, mapScrollY);
                            // && binds tighter than ||, so kinds 1 and 2 always advance drawTimer
                            // when drawn, and kind 0 only while killCount is 2. Hidden or
                            // out-of-view actors never advance.
                            if (actor.kind == 0 && this.killCount == 2
                                    || actor.kind == 1 || actor.kind == 2)
                                actor.drawTimer++;
                        }
                    }
                    if (this.moonShown)
                        drawImage(graphics, this.moonImage, u1 / 2
                                - this.moonImage.getWidth() - 20, 20);
                    if (this.ringsOn) {
                        // A selectedRing from 0 to 6 outlines that cloud and the one before it, or
                        // the base arc when the index is 0. The outline blinks every other frame
                        // and is not drawn while ringsSolved is set.
                        if (this.selectedRing >= 0 && this.selectedRing < 7
                                && totalFrames % 2 == 0 && !this.ringsSolved) {
                            graphics.setColor(colorWhite);
                            graphics.drawArc(this.ringX[this.selectedRing] + mapScrollX,
                                    this.ringY[this.selectedRing] + mapScrollY,
                                    this.ringW[this.selectedRing],
                                    this.ringH[this.selectedRing], 0, 180);
                            if (this.selectedRing == 0)
                                graphics.drawArc(this.decorX + mapScrollX, this.decorY
                                        + mapScrollY, this.decorWidth,
                                        this.decorHeight, 0, 180);
                            else {
                                graphics.drawArc(this.ringX[this.selectedRing - 1]
                                        + mapScrollX, this.ringY[this.selectedRing - 1]
                                        + mapScrollY,
                                        this.ringW[this.selectedRing - 1],
                                        this.ringH[this.selectedRing - 1], 0, 180);
                            }
                        }
                    }
                    // Each used slot advances one frame per paint. effectFrame is incremented
                    // after drawing, so the check for 1 runs on the first paint.
                    for (int c3 = 0; c3 < slotCount; c3++)
                        if (slotUsed[c3]) {
                            drawImage(graphics, this.bombFrames[effectFrame[c3]],
                                    effectX[c3] + mapScrollX, effectY[c3]
                                            + mapScrollY);
                            effectFrame[c3]++;
                            if (effectFrame[c3] == 1) {
                                // on the first frame, push the player back if inside the blast area
                                int left = effectX[c3]
                                        - this.bombFrames[0].getWidth() - 5;
                                int top = effectY[c3]
                                        - this.bombFrames[0].getHeight() - 5;
                                int right = effectX[c3]
                                        + this.bombFrames[0].getWidth() * 2 + 10;
                                int bottom = effectY[c3]
                                        + this.bombFrames[0].getHeight() * 2 + 10;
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
                            } else if (effectFrame[c3] >= this.bombFrames.length) {
                                // After the last frame the slot is freed. If the effect's centre
                                // lies within the box from (targetBoxX, targetBoxY) of size targetBoxWidth by targetBoxHeight,
                                // solveScript is loaded.
                                slotUsed[c3] = false;
                                int centerX = effectX[c3]
                                        + this.bombFrames[0].getWidth() / 2;
                                int centerY = effectY[c3]
                                        + this.bombFrames[0].getHeight() / 2;
                                if (centerX >= this.targetBoxX
                                        && centerX <= this.targetBoxX + this.targetBoxWidth
                                        && centerY >= this.targetBoxY
                                        && centerY <= this.targetBoxY + this.targetBoxHeight)
                                    runScriptFile(this.solveScript);
                            }
                        }
                    if (this.spotlightOn) {
                        // darken everything outside a 64x64 window around the player
                        int holeX = player.screenX + player.frameWidth / 2 - 32;
                        int holeY = player.screenY + player.frameHeight / 2 - 32;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, holeY);
                        graphics.fillRect(0, holeY + 64, screenWidth, screenHeight);
                        graphics.fillRect(0, holeY, holeX, 64);
                        graphics.fillRect(holeX + 64, holeY, screenWidth, screenHeight);
                        // holeCornerImage sits in the top-left corner of the window and is repeated at
                        // the other three corners with the shade transforms.
                        drawImage(graphics, this.holeCornerImage, holeX, holeY);
                        drawSprite(graphics, this.holeCornerImage, holeX
                                + (64 - this.holeCornerImage.getWidth()), holeY, transMirror);
                        drawSprite(graphics, this.holeCornerImage, holeX
                                + (64 - this.holeCornerImage.getWidth()), holeY
                                + (64 - this.holeCornerImage.getHeight()), transRot180);
                        drawSprite(graphics, this.holeCornerImage, holeX, holeY
                                + (64 - this.holeCornerImage.getHeight()), transFlip);
                    }
                }
                for (int c3 = 0; c3 < this.effectList.count; c3++)
                    ((ParticleSystem) this.effectList.getAt(c3)).render(graphics);
            } catch (Exception exception) {
            }
            if (tabMenu != null && screenState == 16) {
                tabMenu.paint(graphics);
                drawImage(graphics, tabArrowImage, tabMenu.originX - 5,
                        tabMenu.originY + 15);
                drawSprite(graphics, tabArrowImage, tabMenu.originX
                        + tabMenu.getContentWidth() - 1, tabMenu.originY + 15,
                        transMirror);
            }
            // For its first two frames the detail view only draws a 20x20 frame at the centre and
            // leaves the switch, skipping the radar, title and messages below. The panel itself
            // appears from the third frame.
            if (bagGrid != null)
                if (this.panelOpenFrame <= 1) {
                    drawFrame(graphics, (screenWidth - 20) / 2,
                            (screenHeight - 20) / 2, 20, 20, true);
                    this.panelOpenFrame++;
                    break;
                } else
                    drawDetailPanel(graphics);
            if (this.radarOn) {
                // minimap with a line from the player's dot to its centre
                radarX = screenWidth - 10 - 15;
                radarY = 25;
                int left = screenWidth - 10 - 30;
                graphics.setColor(65280);
                graphics.fillArc(left - 2, 8, 34, 34, 0, 360);
                int originX = left + this.radarTargetX;
                int originY = 10 + this.radarTargetY;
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
                        colorYellow);
            // The buff image bobs by 0 to 4 px with frameCounter.
            if (shrinkActive && screenState != 15)
                drawImage(graphics, this.faceImage, player.screenX + 1,
                        player.screenY - 6 + frameCounter % 5);
            if (countdownOn) {
                graphics.setColor(colorWhite);
                // The time shown is (countdownLimit - countdownTicks) / 10 with integer division, so 95
                // shows 9.
                graphics.drawString("剩余时间："
                        + ((countdownLimit - countdownTicks) / 10), 70, 190, Graphics.TOP | Graphics.LEFT);
            }
            // winStreak is the streak shown in battle. At 10 and at 20 a message is shown once, and
            // streakTier1Shown and streakTier2Shown latch so it is not posted again every frame.
            if (winStreak >= STREAK_TIER1 && !streakTier1Shown) {
                showMessage("连胜已达10次，现在开始您得到的经验值变为平时1.5倍！",
                        3000);
                streakTier1Shown = true;
            }
            if (winStreak >= STREAK_TIER2 && !streakTier2Shown) {
                showMessage("连胜已达20次，现在开始您得到的经验值变为平时2倍！", 3000);
                streakTier2Shown = true;
            }
            if (flags[3]) {
                drawImage(graphics, this.clockFrameImage, 3, 3);
                // duskTime and nightTime act as time thresholds here. Below 600 shows
                // portrait 0, 600 to 899 shows portrait 1, and 900 or more shows portrait 2. A
                // mode outside 0 to 2 shows no bonus icon.
                if (elapsedTime < duskTime) {
                    drawImage(graphics, timeIcons[0], 7, 8);
                } else if (elapsedTime >= duskTime
                        && elapsedTime < nightTime) {
                    drawImage(graphics, timeIcons[1], 7, 8);
                } else if (elapsedTime >= nightTime) {
                    drawImage(graphics, timeIcons[2], 7, 8);
                }
                if (mode == 0) {
                    drawImage(graphics, leaderIcons[0], 28, 7);
                } else if (mode == 1) {
                    drawImage(graphics, leaderIcons[1], 28, 7);
                } else if (mode == 2) {
                    drawImage(graphics, leaderIcons[2], 28, 7);
                }
            }
            break;
        case 123: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, pauseAreaHeight);
            // pauseAreaHeight is the height of the pause area. Lines are 22 px apart and centred in it, e.g.
            // 5 lines in 320 px start at y 105.
            String[] t_messageLines = wrapText("游戏暂停\n" + "按左软键返回\n\n"
                    + "如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);
            for (int i = 0; i < t_messageLines.length; i++) {
                drawOutlinedText(graphics, t_messageLines[i],
                        (screenWidth - smallFont.stringWidth(t_messageLines[i]))
                                / 2, (pauseAreaHeight - t_messageLines.length * 22)
                                / 2 + i * 22, colorYellow, 0);
            }
            break;
        }
        default:
            break;
        }
        // The equip menu is painted after the world so it lies on top.
        switch (screenState) {
        case 22:
            memberMenu.paint(graphics);
            break;
        default:
            break;
        }
        switch (screenState) {
        case 9: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // loadBarLines is the divisor below, so a count of 0 or less draws only black and
            // returns, skipping every later pass.
            if (loadBarLines <= 0)
                return;
            graphics.setColor(16768000);
            // The bar width is scriptLine * 115 / loadBarLines, capped at 115: 3 of 6 gives 57 px. The
            // marker uses 120 and cycles through three frames.
            int width = (scriptLine * 115) / loadBarLines;
            if (width > 115) {
                width = 115;
            }
            if (scriptLines != null) {
                graphics.fillRect(layoutX + 6, layoutY + screenHeight
                        / 2, width, 12);
            }
            drawFrame(graphics, layoutX + 4, layoutY + screenHeight / 2, 120,
                    13, false);
            int frame = frameCounter % 3;
            int markerX = (scriptLine * 120) / loadBarLines;
            if (markerX > 120) {
                markerX = 120;
            }
            if (scriptLines != null && tileImages[0][frame] != null) {
                drawSprite(graphics, tileImages[0][frame], layoutX
                        + markerX, layoutY + screenHeight / 2 - 45,
                        transMirror);
            }
            break;
        }
        case 12: {
            int roleId = findRoleIdByName(this.speakerName);
            int roleWidth = 0;
            Character role = null;
            if (roleId >= 0) {
                role = getRoleById(roleId);
                roleWidth = role.frameWidth;
            }
            drawFrame(graphics, 2, screenHeight - 56, screenWidth - 4, 45, true);
            // The name box is as wide as the text plus the portrait plus 14 px.
            drawFrame(graphics, 2, screenHeight - 80,
                    stringWidth(this.speakerName, smallFont) + roleWidth + 14, 25,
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
            drawOutlinedText(graphics, this.speakerName, 8 + roleWidth + 3,
                    screenHeight - 75, colorWhite, 0);
            int shown = 0;
            // At most two button lines are shown from speechScroll on, 18 px apart.
            for (int line = this.speechScroll; line < speechLines.length; line++) {
                drawOutlinedText(graphics, speechLines[line], 9, screenHeight
                        - 67 + 17 + (line - this.speechScroll) * 18, 0, colorWhite);
                shown++;
                if (shown >= 2) {
                    break;
                }
            }
            drawImage(graphics, markerImage, screenWidth / 2, screenHeight - 20
                    + this.arrowBob);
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
                            .getAt(currentMember)).title;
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
                // The panel is skipped when markerSteps is negative, or when it is 0 and
                // messageLines is empty. This break leaves the switch.
                if (this.markerSteps != 0
                        || messageLines.length <= 0)
                    if (this.markerSteps <= 0) {
                        break;
                    }
                this.dialogPanel.paint(graphics);
                // The continue arrow shows only when no display time is set and the panel
                // animation is past frame 2.
                if (this.messageDuration <= 0) {
                    if (this.dialogPanel.animFrame > 2) {
                        drawImage(graphics, markerImage, this.dialogPanel.originX
                                + this.dialogPanel.getContentWidth() - 10,
                                this.dialogPanel.originY
                                        + this.dialogPanel.getContentHeight()
                                        - 18 + frameCounter % 3);
                    }
                }
            }
            break;
        case 18:
            if (this.pauseMenu != null)
                this.pauseMenu.paint(graphics);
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
                fillTranslucent(graphics, this.overlayColor, 0, 0,
                        mapBuffer.getWidth(), mapBuffer.getHeight(), true);
                paintBattle(graphics);
                if (this.resultsShown && this.dialogMenu != null)
                    this.dialogMenu.paint(graphics);
                if (this.battleMenu != null) {
                    this.battleTicking = false;
                    this.battleMenu.paint(graphics);
                }
                if (this.spellMenu != null)
                    this.spellMenu.paint(graphics);
                if (this.bagGrid != null) {
                    if (this.panelOpenFrame <= 1) {
                        this.panelOpenFrame++;
                    } else
                        drawDetailPanel(graphics);
                }
                if (this.dialogPanel != null) {
                    this.dialogPanel.paint(graphics);
                    // A timed panel closes once the frame delays add up to messageDuration, e.g. 4500
                    // at 50 ms per frame is 90 frames. Focus then returns to the menu named by
                    // returnState.
                    this.elapsedMs += frameDelay;
                    if (this.elapsedMs >= this.messageDuration) {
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
            graphics.drawString("连胜：" + winStreak, 100, 3, Graphics.TOP | Graphics.LEFT);
            break;
        case 20: {
            if (this.panelOpenFrame <= 1) {
                drawFrame(graphics, (screenWidth - 20) / 2,
                        (screenHeight - 20) / 2, 20, 20, true);
                this.panelOpenFrame++;
                break;
            }
            // layoutY is shifted up 10 for this panel and must be restored before the menu below
            // is painted.
            int savedScrollY = layoutY;
            layoutY -= 10;
            drawFrame(graphics, layoutX, layoutY, 128, 126, true);
            for (int i = 0; i < this.tileImages[1].length; i++) {
                if (i == currentMember) {
                    drawFrame(graphics, layoutX + 7 + i * 20 - 2, layoutY + 7
                            - 2, this.tileImages[1][i].getWidth() + 4,
                            (this.tileImages[1][i].getHeight()) + 4,
                            false);
                }
                drawImage(graphics, this.tileImages[1][i], layoutX + 7 + i
                        * 20, layoutY + 7);
            }
            drawImage(graphics, this.equipScreenImages[1], layoutX + 7, layoutY + 28);
            drawImage(graphics, this.equipScreenImages[2], layoutX + 7, layoutY + 40);
            drawOutlinedText(graphics, ((Character) heroList
                    .getAt(currentMember)).title, layoutX + 76, layoutY
                    + 5, colorRed, colorWhite);
            drawImage(graphics, this.equipScreenImages[3], layoutX + 60, layoutY + 23);
            this.equipSlotGrid.paint(graphics);
            drawDigits(graphics, numberImage, this.partyGold + "", layoutX
                    + 23, layoutY + 28, 6, 0);
            // The stat arrays are indexed by hero kind and hold three entries, so kind must stay
            // within 0 to 2. Rows are 12 px apart from offset 42.
            byte kind = ((Character) heroList.getAt(currentMember)).kind;
            drawDigits(graphics, numberImage, this.heroLevel[kind] + "",
                    layoutX + 29, layoutY
                            + 42, 6, 0);
            drawDigits(graphics, numberImage, this.heroExp[kind]
                    + "", layoutX + 29, layoutY
                    + 42 + 12, 6, 0);
            drawDigits(graphics, numberImage, this.attackBase[kind] + "",
                    layoutX + 29, layoutY
                            + 42 + 24, 6, 0);
            drawDigits(graphics, numberImage,
                    this.defenseBase[kind] + "", layoutX
                            + 29, layoutY + 42
                            + 36, 6, 0);
            drawDigits(graphics, numberImage, heroSpeed[kind] + "",
                    layoutX + 29, layoutY
                            + 42 + 48, 6, 0);
            drawDigits(graphics, numberImage, heroHp[kind]
                    + "/" + heroMaxHp[kind], layoutX + 29, layoutY
                    + 42 + 60, 6, 0);
            drawDigits(graphics, numberImage, heroMp[kind]
                    + "/" + heroMaxMp[kind], layoutX + 29, layoutY
                    + 42 + 72, 6, 0);
            layoutY = savedScrollY;
            if (this.itemInfoBox != null)
                this.itemInfoBox.paint(graphics);
            if (this.slotPopupTicks == 25) {
                if (this.itemInfoBox != null) {
                    this.itemInfoBox = null;
                    System.gc();
                }
                this.slotPopupShown = false;
            }
            break;
        }
        case 75:
            this.settingsMenu.paint(graphics);
            // As with the detail panel, the bars appear only from the third frame.
            if (this.panelOpenFrame <= 1) {
                this.panelOpenFrame++;
                break;
            }
            drawColorBars(graphics, screenWidth / 2 - 10, screenHeight / 2
                    - 57);
            break;
        case 120:
            if (this.powerStartMenu != null)
                this.powerStartMenu.paint(graphics);
            break;
        case 121:
            if (this.powerEndMenu != null)
                this.powerEndMenu.paint(graphics);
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
            if (this.introPlaying) {
                // typewriter text, 11 characters per line
                if (this.introTexts != null
                        && this.introStep <= this.introTexts.length
                        && this.introTexts[this.introStep - 1] != null
                        && this.introCharsShown[this.introStep - 1] < this.introTexts[this.introStep - 1]
                                .length()) {
                    this.lineIndex = this.introCharsShown[this.introStep - 1]
                            / 11;
                    this.introLineChar = this.introCharsShown[this.introStep - 1] % 11;
                    if (this.lineIndex > 4 && this.introLineChar == 0) {
                        if (introScrollPause < 7) {
                            introScrollPause++;
                            frameCounter = 0;
                            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            return;
                        }
                        introScrollPause = 0;
                        this.introTopLine++;
                    }
                    g2.setColor(0);
                    g2.fillRect(0, 0, screenWidth, screenHeight);
                    if (this.splashImage != null) {
                        g2.drawImage(this.splashImage,
                                (screenWidth - this.splashImage.getWidth()) / 2,
                                20, Graphics.TOP | Graphics.LEFT);
                    }
                    g2.setColor(colorRed);
                    g2.setFont(smallFont);
                    g2.setClip(0, 90, screenWidth, screenHeight - 90);
                    this.lineIndex = this.introCharsShown[this.introStep - 1] / 11;
                    this.introLineChar = this.introCharsShown[this.introStep - 1] % 11;
                    if (this.lineIndex >= 0 && this.introLineChar >= 0) {
                        // Lines from introTopLine up to the one before lineIndex are drawn in full,
                        // 18 px apart from y 90. The clip set above keeps text out of the top 90
                        // px, where the title image sits.
                        for (int i = this.introTopLine; i <= this.lineIndex - 1; i++) {
                            drawOutlinedText(g2,
                                    "" + this.introTexts[this.introStep - 1]
                                            .substring(i * 11, i * 11 + 11),
                                    20, 90 + (i - this.introTopLine) * 18, 150,
                                    colorWhite);
                        }
                        drawOutlinedText(g2, ""
                                + this.introTexts[this.introStep - 1].substring(
                                        this.lineIndex * 11, this.lineIndex * 11
                                                + this.introLineChar + 1), 20, 90
                                + (this.lineIndex - this.introTopLine) * 18,
                                150, colorWhite);
                    }
                    frameCounter = 0;
                    this.introCharsShown[this.introStep - 1]++;
                }
                if (this.backBuffer != null) {
                    graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Only pass 1 draws. It writes the partial line into the back buffer after
                    // that buffer has been blitted, so this text appears from the next frame.
                    if (this.introStep <= this.introTexts.length
                            && this.introCharsShown[this.introStep - 1] < this.introTexts[this.introStep - 1]
                                    .length() - 1) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                int zero = 0;
                                if (this.lineIndex > 0) {
                                    zero = this.lineIndex * 11;
                                }
                                drawOutlinedText(g2, ""
                                        + this.introTexts[this.introStep - 1]
                                                .substring(
                                                        zero,
                                                        this.lineIndex
                                                                * 11
                                                                + this.introLineChar
                                                                + 1),
                                        20, 90
                                                + (this.lineIndex - this.introTopLine) * 18,
                                        150, colorWhite);
                            }
                        }
                    }
                }
                // After the whole text is revealed, introHoldFrames counts frames, and the fade starts
                // after introStep * 20 frames, e.g. 40 frames for the second text.
                if (this.introCharsShown[this.introStep - 1] >= this.introTexts[this.introStep - 1].length()) {
                    this.introHoldFrames++;
                    if (this.introHoldFrames >= this.introStep * 20) {
                        // fadeAlpha is a byte stepping by 8 from 0. Its alpha byte runs 0x00 to
                        // 0x78, wraps to -128 to give 0x80 to 0xF8, and once it reaches -8 it is
                        // pinned at -1, so the white overlay stays at 0xFF.
                        if (this.fadeAlpha > -10 && this.fadeAlpha < 0) {
                            this.fadeAlpha = -1;
                        } else {
                            this.fadeAlpha += 8;
                        }
                        fillTranslucent(graphics, (this.fadeAlpha << 24) | colorWhite,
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
            // The screen is white for the first 25 frames and black after that.
            if (frameCounter >= 25)
                graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, screenWidth / 2,
                        screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            break;
        case 101: {
            graphics.drawImage(this.titleBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.titleOverlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            String goodName = this.titleMenu.items[this.titleMenu
                    .getSelectedIndex()];
            int textWidth = stringWidth(goodName, smallFont);
            int textX = (screenWidth - textWidth) / 2;
            // The two arrows move in and out by up to 2 px with frameCounter, around the centred
            // name.
            drawImage(graphics, this.menuArrowImage, textX - 10 + (frameCounter % 3),
                    178);
            drawSprite(graphics, this.menuArrowImage, textX + 5 - (frameCounter % 3)
                    + textWidth, 178, transMirror);
            // The entry at skipIndex shows the placeholder text in yellow instead of a name.
            if (this.titleMenu.getSelectedIndex() == this.titleMenu.disabledIndex) {
                drawOutlinedText(graphics, "没有存档", textX, 175, 0, colorYellow);
                return;
            }
            drawOutlinedText(graphics, goodName, textX, 175, 0, colorWhite);
            return;
        }
        case 102:
            graphics.setColor(0);
            graphics.drawImage(this.titleBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.helpTitleImage, (screenWidth - this.helpTitleImage.getWidth()) / 2, 15, Graphics.TOP | Graphics.LEFT);
            this.helpPanel.paint(graphics);
            break;
        default:
            break;
        }
    }


    // Paints both sides of the battle, the floating damage numbers and the active skill's effect overlay.
    private void paintBattle(Graphics g) {
        g.setFont(ScreenCanvas.smallFont);

        // white flash every third frame
        if (effectActive || enemySide) {
            // The flash is painted before any sprite, so it only whitens the background behind the
            // fighters.
            switch (skillId) {
                case 5:
                    if (totalFrames % 3 == 1) {
                        g.setColor(colorWhite);
                        g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                    }
                    break;
            }
        }

        if (attackResultShown) {
            String dmgText = "-" + heroActionAmount;
            Character[] drawTargets;
            int drawTargetsX, drawTargetsY;
            // With targetingHeroes the number is shown with "+" over the heroes, raised above the
            // HP image by its height plus 10.
            if (targetingHeroes) {
                dmgText = "+" + heroActionAmount;
                drawTargets = heroes;
                drawTargetsX = Character.playerX;
                drawTargetsY = Character.playerY - hpImage.getHeight() - 10;
            } else {
                drawTargets = enemies;
                drawTargetsX = Character.enemyX;
                drawTargetsY = Character.enemyY;
                // When the enemies are hit, the selected enemy is drawn first so the shake and
                // damage text sit over it. The loop below skips that slot so it is not drawn
                // twice.
                enemies[selectedEnemy].draw(g, slotOffsetX[selectedEnemy], slotOffsetY[selectedEnemy]);
            }
            if (skillResult) {
                switch (skillId) {
                    case 3:
                    case 7:
                    case 6:
                    case 10:
                    case 1:
                        // These modes hit every slot of the target side. Slots still dying get no
                        // number.
                        for (int i = 0; i < drawTargets.length; i++) {
                            if (!drawTargets[i].dying) {
                                // Shaking starts only on frame 1, so it is triggered once per hit.
                                if (animFrame == 1 && !targetingHeroes)
                                    drawTargets[i].shake(3);
                                drawOutlinedText(g, dmgText, drawTargetsX + slotOffsetX[i] + 5,
                                        drawTargetsY + slotOffsetY[i] - 5 - animFrame * 2, 0, colorWhite);
                            }
                        }
                        break;
                    default:
                        if (animFrame == 1 && !targetingHeroes)
                            drawTargets[selectedEnemy].shake(3);
                        drawOutlinedText(g, dmgText, drawTargetsX + slotOffsetX[selectedEnemy] + 5,
                                drawTargetsY + slotOffsetY[selectedEnemy] - 5 - animFrame * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (animFrame == 1) {
                    enemies[selectedEnemy].shake(3);
                }
                drawOutlinedText(g, "-" + heroActionAmount, Character.enemyX + slotOffsetX[selectedEnemy] + 5,
                        Character.enemyY + slotOffsetY[selectedEnemy] - 5 - animFrame * 2, 0, colorWhite);
            }
            // When targetingHeroes is set, every enemy with hitPoints above 0 is drawn here, including
            // the selected one.
            for (int i = 0; i < enemies.length; i++) {
                if (!targetingHeroes && i == selectedEnemy)
                    continue;
                if (enemies[i].hitPoints > 0) {
                    enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        } else if (defendPhase) {
            if (animFrame < 6) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hitPoints > 0) {
                        enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                    }
                }
            } else {
                for (int i = 0; i < enemies.length; i++) {
                    // Enemies with hitPoints 0 or less also reach the else branch, which draws the
                    // defender.
                    if (i != enemyQueue[0] && enemies[i].hitPoints > 0) {
                        enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                    } else {
                        // The hop holds on frame 6 by stepping animFrame back while peakHoldTicks
                        // lasts, so with peakHoldTicks at 2 the rise pauses for two extra ticks. This
                        // writes the shared field, so it changes the frame count the rest of this
                        // paint sees.
                        if (animFrame == 6 && peakHoldTicks > 0) {
                            animFrame--;
                            peakHoldTicks--;
                        }
                        // The real frame is saved, clamped only for this drawing, and put back
                        // below, so the counter keeps advancing past 7 while the sprite stays at
                        // its end pose.
                        int frame = animFrame;
                        if (animFrame >= 7) {
                            animFrame = 7;
                        }
                        // (f-4)^3 - 27 gives -26, -19 and 0 for frames 5, 6 and 7. The defender is
                        // lifted and settles back to the ground at frame 7, where the clamp above
                        // holds it.
                        int hopHeight = (animFrame - 4) * (animFrame - 4) * (animFrame - 4) - 27;
                        enemies[enemyQueue[0]].groundOffset = hopHeight;
                        enemies[enemyQueue[0]].
                                draw(g, strikeStartX + (animFrame - 5) * 26 + (animFrame - 5) * strikeDeltaX / 3,
                                        strikeStartY + (animFrame - 5) * 13 + (animFrame - 5) * strikeDeltaY / 3 + hopHeight);
                        // peakHoldTicks is refilled only at frame 9, after the hold has been used, so
                        // the next knock-back pauses again.
                        animFrame = frame;
                        if (animFrame == 9) {
                            peakHoldTicks = 2;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hitPoints > 0) {
                    enemies[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        }
        if (attackPhase) {
            for (int i = 0; i < heroes.length; i++) {
                if (i != heroQueue[0]) {
                    if (!heroes[i].dying) {
                        heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                    } else {
                        // The bubble image is loaded once per hero and cached. A heroIdentity outside
                        // 0 to 2 leaves it null for drawImage.
                        if (heroes[i].bubbleImage == null)
                            if (heroIdentity[heroes[i].kind] == 0)
                                heroes[i].bubbleImage = commonPack.loadImage("/1.i");
                            else if (heroIdentity[heroes[i].kind] == 1)
                                heroes[i].bubbleImage = commonPack.loadImage("/2.i");
                            else if (heroIdentity[heroes[i].kind] == 2)
                                heroes[i].bubbleImage = commonPack.loadImage("/3.i");
                        ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + slotOffsetX[i], Character.playerY + slotOffsetY[i] + 10);
                    }
                } else {
                    // The leap holds on frame 4 for peakHoldTicks ticks in the same way as the defender
                    // hop. peakHoldTicks is set back to 2 at frame 8 so the next attack can hold again.
                    if (animFrame == 4 && peakHoldTicks > 0) {
                        animFrame--;
                        peakHoldTicks--;
                    }
                    int frame = animFrame;
                    if (animFrame >= 5) {
                        animFrame = 5;
                    }
                    // |(f-3)^5| - 32 gives 0, -31, -32, -31, 0 for frames 1 to 5: the attacker
                    // rises 32 pixels at frame 3 and is back on the ground at frame 5.
                    int leapHeight = Math.abs((animFrame - 3) * (animFrame - 3) * (animFrame - 3) * (animFrame - 3) * (animFrame - 3)) - 32;
                    if (heroIdentity[heroes[i].kind] == 1)
                        heroes[heroQueue[0]].groundOffset = leapHeight;

                    // These three statics mirror the attacker kind's heroIdentity. Exactly one is true
                    // when the flag is 0, 1 or 2.
                    role0Attacking = heroIdentity[heroes[i].kind] == 0;
                    role1Attacking = heroIdentity[heroes[i].kind] == 1;
                    role2Attacking = heroIdentity[heroes[i].kind] == 2;

                    // Only flag 1 keeps the vertical arc. Kinds 0 and 2 slide along a flat path.
                    if (heroIdentity[heroes[i].kind] == 0 || heroIdentity[heroes[i].kind] == 2)
                        leapHeight = 0;
                    heroes[heroQueue[0]].
                            draw(g, strikeStartX - animFrame * 11 - animFrame * strikeDeltaX / 5,
                                    strikeStartY - animFrame * 6 - animFrame * strikeDeltaY / 5 + leapHeight);
                    animFrame = frame;
                    if (animFrame == 8) {
                        peakHoldTicks = 2;
                    }
                }
            }
        } else if (defendResultShown) {
            if (enemySide) {
                switch (skillId) {
                    // Mode 1 is not in this list, so when the enemy side uses it, only targetHero
                    // is hit.
                    case 3:
                    case 7:
                    case 6:
                    case 10:
                        for (int i = 0; i < heroes.length; i++) {

                            if (animFrame == 1) {
                                heroes[i].shake(3);
                            }
                            drawOutlinedText(g, "-" + damage, Character.playerX + slotOffsetX[i],
                                    Character.playerY + slotOffsetY[i] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
                        }
                        break;
                    default:
                        if (animFrame == 1) {
                            heroes[targetHero].shake(3);
                        }
                        drawOutlinedText(g, "-" + damage, Character.playerX + slotOffsetX[targetHero],
                                Character.playerY + slotOffsetY[targetHero] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (animFrame == 1) {
                    heroes[targetHero].shake(3);
                }
                drawOutlinedText(g, "-" + damage, Character.playerX + slotOffsetX[targetHero],
                        Character.playerY + slotOffsetY[targetHero] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
            }
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                    heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                } else {
                    if (heroes[i].bubbleImage == null)
                        if (heroIdentity[heroes[i].kind] == 0)
                            heroes[i].bubbleImage = commonPack.loadImage("/1.i");
                        else if (heroIdentity[heroes[i].kind] == 1)
                            heroes[i].bubbleImage = commonPack.loadImage("/2.i");
                        else if (heroIdentity[heroes[i].kind] == 2)
                            heroes[i].bubbleImage = commonPack.loadImage("/3.i");
                    ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + slotOffsetX[i], Character.playerY + slotOffsetY[i] + 10);
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                    heroes[i].draw(g, slotOffsetX[i], slotOffsetY[i]);
                } else {
                    if (heroes[i].bubbleImage == null)
                        if (heroIdentity[heroes[i].kind] == 0)
                            heroes[i].bubbleImage = commonPack.loadImage("/1.i");
                        else if (heroIdentity[heroes[i].kind] == 1)
                            heroes[i].bubbleImage = commonPack.loadImage("/2.i");
                        else if (heroIdentity[heroes[i].kind] == 2)
                            heroes[i].bubbleImage = commonPack.loadImage("/3.i");
                    ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + slotOffsetX[i], Character.playerY + slotOffsetY[i] + 10);
                }
            }
        }
        if (effectActive || enemySide) {
            // The state passed to finishBattlePhase depends on which side used the skill.
            int skillEndState = 58;
            if (enemySide) {
                skillEndState = 59;
            }
            // skillId is the index into skillNames and also selects the effect below, so both
            // must have the same order.
            drawOutlinedText(g, skillNames[skillId], 5, 5, backgroundColor, colorRed);
            switch (skillId) {
                case 0:
                    if (animFrame == 1) {
                        if (effectImages == null) {
                            break;
                        }
                        ParticleSystem particleBurst = new ParticleSystem(effectImages, 30, 1);
                        for (int i = 0; i < 30; i++) {
                            // abs of nextInt() % w lies in 0 to w-1. Dividing the distance to the
                            // target by 10 brings each particle to the target slot in about ten
                            // steps, within its 15-step life.
                            int x = Math.abs(random.nextInt() % (ScreenCanvas.screenWidth));
                            int y = Math.abs(random.nextInt() % (ScreenCanvas.screenHeight));
                            particleBurst.emit(i, x, y,
                                    (Character.playerX + slotOffsetX[selectedEnemy] - x) / 10,
                                    (Character.playerY + slotOffsetY[selectedEnemy] - y) / 10, 15);
                        }
                        // The system is added to effectList, and it is drawn by the loop at the
                        // end of this method, not here.
                        effectList.add(particleBurst);
                    }
                    if (animFrame > 16) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                case 1: {
                    // Cycles 0 to 3, so each image rises 0, 8, 16 and 24 pixels and then restarts.
                    int anim = (animFrame - 1) % 4;
                    for (int i = 0; i < 6; i++) {
                        int img = Math.abs(random.nextInt() % 3);
                        for (int j = 0; j < heroes.length; j++) {
                            if (heroes[j].dying)
                                continue;
                            if (effectImages[img] == null)
                                continue;
                            // frameWidth must be larger than the image width. Equal widths make
                            // the modulus zero and throw ArithmeticException.
                            int jitterX = Math.abs(random.nextInt() % (heroes[j].frameWidth - effectImages[img].getWidth()));
                            ScreenCanvas.drawImage(g, effectImages[img],
                                    Character.playerX + slotOffsetX[j] + jitterX,
                                    Character.playerY + slotOffsetY[j] + heroes[j].frameHeight - effectImages[img].getHeight()
                                            - anim * 8
                            );
                        }
                    }
                    if (animFrame > 20) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 2:
                {
                    int px = Character.enemyX;
                    int index = selectedEnemy;
                    if (enemySide) {
                        px = Character.playerX;
                        index = targetHero;
                    }
                    if (effectImages[0] == null)
                        break;
                    // This is not gated on a frame, so a new four-particle system is added on
                    // every painted frame until the state changes. random.nextInt() % 30 spreads
                    // them -29 to 29 around the target.
                    ParticleSystem particleBurst = new ParticleSystem(effectImages[0], 4, 1);

                    for (int i = 0; i < 4; i++) {
                        particleBurst.emit(i, px + slotOffsetX[index] + random.nextInt() % 30, 0,
                                0, Math.abs(random.nextInt() % 20), 10);
                    }
                    effectList.add(particleBurst);

                    if (animFrame > 9) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 3:
                {
                    int posX = Character.playerX;
                    int posY = Character.playerY;
                    int num = heroQueue[0];
                    int n = -1;
                    if (enemySide) {
                        posX = Character.enemyX;
                        posY = Character.enemyY;
                        num = enemyQueue[0];
                        n = 1;
                    }
                    if (animFrame < 2) {
                        if (effectImages[0] != null) {
                            ScreenCanvas.drawImage(g, effectImages[0],
                                    posX + slotOffsetX[num],
                                    posY + slotOffsetY[num] - (30));
                        }
                    } else if (animFrame < 4) {
                        if (effectImages[0] != null) {
                            ScreenCanvas.drawImage(g, effectImages[0],
                                    posX + slotOffsetX[num],
                                    posY + slotOffsetY[num] - (55 + 30));
                        }
                    } else if (animFrame == 4) {
                        if (effectImages[1] == null)
                            break;
                        ParticleSystem particleBurst = new ParticleSystem(effectImages[1], 15, 1);
                        for (int i = 0; i < 15; i++) {
                            particleBurst.emit(i, posX + slotOffsetX[num], posY + slotOffsetY[num] - (30 + 55),
                                    n * (Math.abs(random.nextInt() % 10) + 10),
                                    Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        effectList.add(particleBurst);
                    }

                    if (animFrame > 13) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 4:
                {
                    int positionX = Character.enemyX;
                    int positionY = Character.enemyY;
                    int num = selectedEnemy;
                    if (enemySide) {
                        positionX = Character.playerX;
                        positionY = Character.playerY;
                        num = targetHero;
                    }
                    for (int i = 0; i < 20; i++) {
                        if (effectImages[0] != null) {
                            // The screen must be wider and taller than the image, for the same
                            // modulus reason. The result stays in 0 to size-1 because % keeps the
                            // sign of the dividend.
                            int x = Math.abs(random.nextInt() % (ScreenCanvas.screenWidth - effectImages[0].getWidth()));
                            int y = Math.abs(random.nextInt() % (ScreenCanvas.screenHeight - effectImages[0].getHeight()));
                            ScreenCanvas.drawImage(g, effectImages[0], x, y);
                        }
                    }
                    if (animFrame == 7 || animFrame == 8) {
                        int[] xx = new int[]{0, 16, 0, 16};
                        int[] yy = new int[]{0, 0, -8, -8};
                        int x = 1;
                        if (animFrame == 8)
                            x = 2;
                        for (int i = 0; i < xx.length; i++) {
                            if (effectImages[x] != null) {
                                ScreenCanvas.drawImage(g, effectImages[x],
                                        positionX + slotOffsetX[num] + xx[i],
                                        positionY + slotOffsetY[num] + yy[i]);
                            }
                        }
                    }
                    if (animFrame > 8) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 5:
                {
                    int posX = Character.playerX;
                    int posY = Character.playerY;
                    int num = heroQueue[0];
                    int n = 1;
                    if (enemySide) {
                        posX = Character.enemyX;
                        posY = Character.enemyY;
                        num = enemyQueue[0];
                        n = -1;
                    }
                    // Alternates plain and transMirror shading every frame so the sprite flickers.
                    int shadeMode = animFrame % 2 == 0 ? 0 : ScreenCanvas.transMirror;
                    if (animFrame <= 4) {
                        if (effectImages[0] != null)
                            ScreenCanvas.drawSprite(g, effectImages[0],
                                    posX + slotOffsetX[num],
                                    posY + slotOffsetY[num] - 10, shadeMode);
                    } else {
                        if (effectImages[0] != null) {

                            // After frame 4 the sprite flies from the attacker's base 16 pixels
                            // per frame, plus a fifth of strikeDeltaX. n flips the direction for the
                            // enemy side.
                            ScreenCanvas.drawSprite(g, effectImages[0],
                                    strikeStartX - n * (animFrame - 4) * 16 - (animFrame - 4) * strikeDeltaX / 5,
                                    strikeStartY - 10 - n * (animFrame - 4) * 6 - (animFrame - 4) * strikeDeltaY / 5,
                                    shadeMode);
                        }
                    }
                    if (animFrame > 9) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 6:
                {
                    if (effectActive) {
                        // Trail: every point moves one slot back, and the head moves 6 pixels left
                        // and takes the old tail's y. The 12 points follow the head.
                        int t = trailYs[trailYs.length - 1];
                        for (int i = trailXs.length - 1; i > 0; i--) {
                            trailXs[i] = trailXs[i - 1];
                            trailYs[i] = trailYs[i - 1];
                        }
                        trailXs[0] = trailXs[0] - 6;
                        trailYs[0] = t;
                        for (int i = 0; i < trailXs.length; i++) {
                            int x = 1;
                            int tt = 0;
                            if (i == 0) {
                                x = 0;
                                // The head is image 0 drawn 20 pixels left of its point, since -40
                                // + 20 = -20. The body points use image 1.
                                tt = -40;
                            }
                            if (effectImages[x] != null) {
                                if (x == 0) {
                                    ScreenCanvas.drawImage(g, effectImages[x],
                                            strikeStartX + trailXs[i] + tt + 20,
                                            strikeStartY + trailYs[i] + 0);
                                } else {
                                    ScreenCanvas.drawImage(g, effectImages[x],
                                            strikeStartX + trailXs[i] + tt,
                                            strikeStartY + trailYs[i] + 0);
                                }
                            }
                        }
                    }
                    if (enemySide) {
                        // The enemy side runs the trail the other way: the head is the last slot
                        // and moves 6 pixels right.
                        int t = trailYs[0];
                        for (int i = 0; i < trailXs.length - 1; i++) {
                            trailXs[i] = trailXs[i + 1];
                            trailYs[i] = trailYs[i + 1];
                        }
                        trailXs[trailXs.length - 1] = trailXs[trailXs.length - 1] + 6;
                        trailYs[trailXs.length - 1] = t;
                        for (int i = 0; i < trailXs.length; i++) {
                            int x = 1;
                            if (i == trailXs.length - 1) {
                                x = 0;
                            }
                            if (effectImages[x] != null)
                                ScreenCanvas.drawImage(g, effectImages[x],
                                        strikeStartX + trailXs[i],
                                        strikeStartY + trailYs[i] + 0);
                        }
                    }
                    if (animFrame > 20) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 7:
                {
                    int posX = Character.enemyX;
                    int posY = Character.enemyY;
                    if (enemySide) {
                        posX = Character.playerX;
                        posY = Character.playerY;
                    }
                    for (int n = enemies.length - 1; n >= 0; n--) {
                        int x = 1;
                        int[] xx = new int[]{-16 - 0, 0, 16 + 0, 32 + 0};
                        int[] yy = new int[]{-8, 0, 8, 16};
                        // Image 0 shows on frames 1, 4, 7 and 10, and image 1 on the rest. It is
                        // drawn on every slot whether the enemy is alive or not.
                        if ((animFrame - 1) % 3 == 0)
                            x = 0;
                        for (int i = 0; i < xx.length; i++) {
                            if (effectImages[x] != null) {
                                ScreenCanvas.drawImage(g, effectImages[x],
                                        posX + slotOffsetX[n] + xx[i],
                                        posY + slotOffsetY[n] + yy[i]);
                            }
                        }
                    }

                    if (animFrame > 12) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 8:
                {
                    int posX = Character.enemyX;
                    int posY = Character.enemyY;
                    int n = 1;
                    if (enemySide) {
                        posX = Character.playerX;
                        posY = Character.playerY;
                        n = -1;
                    }
                    int x = 0;
                    if (animFrame <= 5) {
                        int[] xx = new int[]{0, 16, -16};
                        int[] yy = new int[]{0, -8, 8};
                        // Alternates images 0 and 1 each frame while the volley travels.
                        x = (animFrame) % 2;
                        for (int i = 0; i < xx.length; i++) {
                            if (effectImages[x] != null) {
                                ScreenCanvas.drawImage(g, effectImages[x],
                                        strikeStartX - n * animFrame * 16 - n * (animFrame * strikeDeltaX) / 5 + xx[i],
                                        strikeStartY - 5 - n * animFrame * 4 - n * (animFrame * strikeDeltaY) / 5 + yy[i]);
                            }
                        }
                    } else if (animFrame <= 7) {
                        for (int s = enemies.length - 1; s >= 0; s--) {
                            int[] xx = new int[]{0, 16};
                            int[] yy = new int[]{0, 8};
                            x = 1;
                            if (animFrame % 2 == 0)
                                x = 0;
                            for (int i = 0; i < xx.length; i++) {
                                if (effectImages[x] != null) {
                                    ScreenCanvas.drawImage(g, effectImages[x],
                                            posX + slotOffsetX[s] + xx[i],
                                            posY + slotOffsetY[s] + yy[i]);
                                }
                            }
                        }
                    } else {
                        x = 1;
                        if (animFrame % 2 == 0)
                            x = 0;
                        int[] xx = new int[]{32, 32, -32, -32};
                        int[] yy = new int[]{16, -16, 16, -16};
                        for (int i = 0; i < xx.length; i++) {
                            // Slots 0 and 1 move right and 2 and 3 move left. Even slots move down
                            // and odd slots move up. At frame 9 slot 0 is at (64, 32), so the four
                            // images burst outward 16 by 8 pixels per frame.
                            if (i / 2 == 0) {
                                xx[i] = xx[i] + (animFrame - 7) * 16;
                            } else {
                                xx[i] = xx[i] - (animFrame - 7) * 16;
                            }
                            if (i % 2 == 0) {
                                yy[i] = yy[i] + (animFrame - 7) * 8;
                            } else {
                                yy[i] = yy[i] - (animFrame - 7) * 8;
                            }
                            if (effectImages[x] != null) {
                                ScreenCanvas.drawImage(g, effectImages[x],
                                        posX + xx[i],
                                        posY + yy[i]);
                            }
                        }
                    }
                    if (animFrame > 16) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
                case 9:
                {
                    int posX = Character.enemyX;
                    int posY = Character.enemyY;
                    int num = selectedEnemy;
                    if (enemySide) {
                        posX = Character.playerX;
                        posY = Character.playerY;
                        num = targetHero;
                    }
                    if (effectImages[0] != null)
                        ScreenCanvas.drawImage(g, effectImages[0], posX + slotOffsetX[num],
                                animFrame * 9 + slotOffsetY[num]);
                    // The burst is added on frame 10 and the state changes on frame 11, so the
                    // particles are still drawn by the loop at the end after the change.
                    if (animFrame == 10) {
                        // Both images are loaded again every time this frame is reached.
                        Image[] imgs = new Image[]{commonPack.loadImage("/mg01.i"), commonPack.loadImage("/mg02.i")};
                        ParticleSystem particleBurst = new ParticleSystem(imgs, 40, 1);
                        for (int i = 0; i < 40; i++) {
                            particleBurst.emit(i, posX + slotOffsetX[num], posY + slotOffsetY[num],
                                    random.nextInt() % 10, random.nextInt() % 10, 20);
                        }
                        effectList.add(particleBurst);
                    }
                    if (animFrame > 10) {
                        finishBattlePhase(skillEndState);
                    }
                    break;
                }
            }
        }
        //绘制特效
        for (int k = 0; k < effectList.count; k++) {
            ((ParticleSystem) effectList.getAt(k)).render(g);
        }
    }


	/**
	 * searchPool 0 searches heroList, and any other value searches actorPool. Returns the list
	 * index, or -1 if nothing matches.
	 */
	private static int findRoleIndex(int kind, int searchPool) {
		BoundedSlots list = actorPool;
		if (searchPool == 0) {
			list = heroList;
		}
		for (int i = 0; i < list.count; i++) {
			if (kind == ((Character) list.getAt(i)).kind) {
				return i;
			}
		}
		return -1;
	}


	private static int findRoleIdByName(String name) {
		for (int i = 0; i < actorPool.count; i++) {
			if (name.compareTo(((Character) actorPool.getAt(i)).title) == 0) {
				return ((Character) actorPool.getAt(i)).roleNumber;
			}
		}
		return -1;
	}


	private void moveHero(int dir) {
		player.setFacing(dir);

		int playerCell = cellIndex(player.posX + player.hitX
				+ player.hitWidth / 2, player.posY + player.hitY
				+ player.hitHeight / 2);
		int scriptIndex = findTriggerIndex(playerCell);

		// The script runs only on entering a different cell, and only while scriptState is 5. lastCellIndex
		// remembers the last cell.
		if (scriptIndex != -1 && lastCellIndex != playerCell && scriptState == 5) {
			parseScript(resourceLoader, (new StringBuffer()).append("/")
					.append(cellScriptNames[scriptIndex]).toString());
			scriptState = 3;
		}
		lastCellIndex = playerCell;
		player.action = (byte) dir;

		int blockerId = -1;
		stepCount = 0;

		for (int i = 0; i < player.directions.length; i++) {
			player.setFacing(player.directions[i]);
			
			if (canMoveRole(player)){
				
				movePlayerStep(player.directions[i]);
				stepCount++;
			}
			else if (bumpedRoleId != 0) {
				
				blockerId = bumpedRoleId;
			}
		}
		// Becomes -1 unless some direction was blocked while bumpedRoleId was non-zero.
		bumpedRoleId = blockerId;
		player.setAction(player.action);

		// Shifts the 16-entry history one place so that slot 0 always holds the newest position
		// and facing.
		for (int i = positionHistory.length - 1; i > 0; i--) {
			positionHistory[i][0] = positionHistory[i - 1][0];
			positionHistory[i][1] = positionHistory[i - 1][1];
			positionHistory[i][2] = positionHistory[i - 1][2];
		}

		positionHistory[0][0] = player.posX;
		positionHistory[0][1] = player.posY;
		positionHistory[0][2] = player.action;

		for (int i = 1; i < heroList.count; i++) {
			moveSprite((Character) heroList.getAt(i));
		}

		moveCount++;
		
		// Random fights start only once moveCount passes encounterCooldown, with about a 1 in 70
		// chance per move.
		if (!shieldActive && !shrinkActive && !werewolfActive && (encountersOn && (moveCount > encounterCooldown && fadeEnd > 0)) && Math.abs(random.nextInt() % 70) == 0) {
			startFight();
		}
		
	}


	
	/**
	 * Tests the position one step ahead in the current facing (2 left, 4 right, 1 down, 3 up)
	 * without moving. Map bounds are checked on the frame box. Tiles and actors are checked on the
	 * hit box. It has side effects: it sets blocked and bumpedRoleId, and a bump can run a script
	 * and call setScriptPhase(3).
	 */
	private boolean canMoveRole(Character sprite) {
		blocked = false;
		int canMove = 1;

		int mx = sprite.posX + sprite.hitX;
		int my = sprite.posY + sprite.hitY;
		int cx = sprite.posX;
		int cy = sprite.posY;

		switch (sprite.action) {
		default:
			break;

		case 2: // '\002'
			mx -= sprite.speed;
			cx -= sprite.speed;
			break;

		case 4: // '\004'
			mx += sprite.speed;
			cx += sprite.speed;
			break;

		case 1: // '\001'
			my += sprite.speed;
			cy += sprite.speed;
			break;

		case 3: // '\003'
			my -= sprite.speed;
			cy -= sprite.speed;
			break;
		}

		// Uses >=, so a frame touching the far map edge counts as outside.
		if (cx < 0 || cy < 0 || cx + sprite.frameWidth >= mapCols * tileWidth
				|| cy + sprite.frameHeight >= mapRows * tileHeight) {
			if (sprite.roleNumber == 0) {
				bumpedRoleId = -1;
			}
			return false;
		}

		// Nine sample points: four corners, four edge midpoints and the centre of the hit box.
		if (!isWalkable(cellIndex(mx + sprite.hitWidth / 2, my))
				|| !isWalkable(cellIndex(mx + sprite.hitWidth / 2, my
						+ sprite.hitHeight))
				|| !isWalkable(cellIndex(mx, my + sprite.hitHeight / 2))
				|| !isWalkable(cellIndex(mx + sprite.hitWidth,
						my + sprite.hitHeight / 2))
				|| !isWalkable(cellIndex(mx, my))
				|| !isWalkable(cellIndex(mx + sprite.hitWidth, my))
				|| !isWalkable(cellIndex(mx + sprite.hitWidth, my
						+ sprite.hitHeight))
				|| !isWalkable(cellIndex(mx, my + sprite.hitHeight))
				|| !isWalkable(cellIndex(mx + sprite.hitWidth / 2, my
						+ sprite.hitHeight / 2))) {
			blocked = true;
			return false;
		}

		for (int i = 0; i < actorPool.count; i++) {
			Character actor = (Character) actorPool.getAt(i);

			// Party members other than the leader do not block
			if (actor.inParty) {
				if (i > 0) {
					continue;
				}
			}

			if (actor.equals(sprite) || !isInView((Character) actorPool.getAt(i))) {
				continue;
			}

			if (actor.hitTest(mx, my) || actor.hitTest(mx + sprite.hitWidth, my)
					|| actor.hitTest(mx, my + sprite.hitHeight)
					|| actor.hitTest(mx + sprite.hitWidth, my
							+ sprite.hitHeight)
					|| actor.hitTest(mx + sprite.hitWidth / 2, my
							+ sprite.hitHeight / 2)) {
				canMove = 0;
			}

			// Two bump cases start a script. In the first, a locked, attacking non-player role
			// walks into actor 0. In the second, the player walks into a movable role, which then
			// takes the player's facing.
			if (canMove == 0) {
				if (!sprite.equals(player) && i == 0
						&& sprite.selectable && sprite.hitPoints > 0
						&& scriptState == 5 && battleMenu == null) {
					bumpedRoleId = sprite.roleNumber;
					if (player.hitPoints > 0) {
						parseScript(resourceLoader, sprite.talkScript);
					}
					setScriptPhase(3);
				}

				if (sprite.equals(player)) {
					bumpedRoleId = actor.roleNumber;
					if (getRoleById(bumpedRoleId) != null && scriptState == 5
							&& battleMenu == null
							&& getRoleById(bumpedRoleId).canMove) {

						getRoleById(bumpedRoleId).setFacing(player.action);
						if (player.hitPoints > 0) {
							parseScript(resourceLoader, getRoleById(
									bumpedRoleId).talkScript);
						}
						setScriptPhase(3);
					}
				}

				return false;
			}
		}

		return true;
	}


	/**
	 * recordData[0] equal to 0 shows onOffLabels[1]. Any other value shows onOffLabels[0].
	 */
	private void refreshSoundMenu() {
		int sound = 0;
		{
			if (recordData[0] == 0) {
				sound = 1;
			}
			colorLabels[4] = "音效：";
			settingsMenu.items[4] = (new StringBuffer()).append(colorLabels[4])
					.append(onOffLabels[sound]).toString();
			return;
		}
	}


	/**
	 * A random action from 5 to 8 is picked with a chance of about 1 in freq. freq must not be 0.
	 */
	private static void maybeSetRandomState(Character sprite, int freq) {
		int mod = 0;
		if (random.nextInt() % freq == 0) {
			mod = Math.abs(random.nextInt() % 4) + 5;
		}
		switch (mod) {
			default:
				break;

			case 8: // '\b'
				sprite.setAction(8);
				break;

			case 6: // '\006'
				sprite.setAction(6);
				break;

			case 5: // '\005'
				sprite.setAction(5);
				break;

			case 7: // '\007'
				sprite.setAction(7);
				break;
		}
	}


	/**
	 * Vertical steps are half the speed, the same as scrollBy and placePlayer.
	 */
	private static void stepRole(Character sprite, byte dir) {
		if (sprite.canMove && sprite.active) {
			switch (dir) {
				case 2: // '\002'
					sprite.posX -= sprite.speed;
					break;

				case 4: // '\004'
					sprite.posX += sprite.speed;
					break;

				case 3: // '\003'
					sprite.posY -= sprite.speed / 2;
					break;

				case 1: // '\001'
					sprite.posY += sprite.speed / 2;
					break;
			}
			sprite.drawTimer++;
		}
	}

	
	/**
	 * The map bytes start with a 4-byte header, then 2 bytes per cell, so cell idx starts at 4 +
	 * idx * 2. A cell is blocked if its first byte is 0 or any of its mapCellBytes bytes is
	 * negative. An index outside the array throws, and that is treated as walkable.
	 */
	private boolean isWalkable(int idx) {
		try {
			if (mapBytes[4 + idx * 2] == 0) {
				return false;
			}
			for (int i = 0; i < mapCellBytes; i++) {
				if (mapBytes[4 + idx * 2 + i] < 0) {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
		}
		return true;
	}

	
	/**
	 * Row-major index. Example: tiles 16 x 16, mapCols 20, point (40, 35) gives 2 * 20 + 2 = 42.
	 * Nothing here clamps x or y.
	 */
	private int cellIndex(int x, int y) {
		return y / tileHeight * mapCols + x / tileWidth;
	}


	/**
	 * mapScrollX and mapScrollY are 0 or negative, so their absolute values give the view origin in
	 * map pixels. A sprite that only touches an edge counts as out of view.
	 */
	private static boolean isInView(Character sprite) {
		if (sprite.posX + sprite.frameWidth <= Math.abs(mapScrollX)
				|| sprite.posY + sprite.frameHeight <= Math.abs(mapScrollY)
				|| sprite.posX >= Math.abs(mapScrollX) + screenWidth
				|| sprite.posY >= Math.abs(mapScrollY) + screenHeight) {
			return false;
		}
		return true;
	}


	/**
	 * The player's centre is taken from screenX/screenY. Side 2 is true at or right of the screen
	 * centre, side 4 at or left of it, side 3 at or below it, and side 1 at or above it. Any other
	 * side is true. movePlayerStep scrolls only when this is true.
	 */
	private static boolean isOnScreenSide(int side) {
		int px = player.screenX + player.frameWidth / 2;
		int py = player.screenY + player.frameHeight / 2;
		int cx = screenWidth / 2;
		int cy = screenHeight / 2;
		
		if ( side == 2 ) {
			if ( px < cx ) {
				return false;
			} else {
				return true;
			}
		} else if ( side == 4 ) {
			if ( px > cx ) {
				return false;
			} else {
				return true;
			}
		} else if ( side == 3 ) {
			if ( py < cy ) {
				return false;
			} else {
				return true;
			}
		} else if ( side == 1 ) {
			if ( py > cy ) {
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	
	/**
	 * Returns null when no role has this id or the lookup throws.
	 */
	private Character getRoleById(int id) {
		int idx = -1;
		try {
			idx = indexOfRoleId(id);
			if (idx < 0) {
				return null;
			}
			return (Character) actorPool.getAt(idx);
		} catch (Exception ex) {
			return null;
		}
	}


	/**
	 * The id is matched against each role's roleNumber field.
	 */
	private static int indexOfRoleId(int id) {
		for (int i = 0; i < actorPool.count; i++) {
			if (((Character) actorPool.getAt(i)).roleNumber == id) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * mapScrollX stays within (screenWidth - mapCols * tileWidth, 0]. Example: screen 240, map 20 *
	 * 16 = 320, so the lower limit is -80. At -78 with amount 4, the result -82 is refused and
	 * false is returned. Vertical steps use half the amount. An unknown direction returns true
	 * without scrolling.
	 */
	private boolean scrollBy(int dir, int amount) {
		int step = amount;
		switch (dir) {
		case 2: // '\002'
			if (mapScrollX - amount > (screenWidth - mapCols * tileWidth)) {
				mapScrollX -= amount;
				offsetX -= amount;
				return true;
			}
			break;

		case 4: // '\004'
			if (mapScrollX + amount <= 0) {
				mapScrollX += amount;
				offsetX += amount;
				return true;
			}
			break;

		case 3: // '\003'
			// Both sides subtract step / 2, so this reduces to mapScrollY > screenHeight - mapRows *
			// tileHeight, which is the limit checked before the step.
			if (mapScrollY - step / 2 > (screenHeight - mapRows * tileHeight - step
					/ 2)) {
				mapScrollY -= step / 2;
				offsetY -= step / 2;
				return true;
			}
			break;

		case 1: // '\001'
			if (mapScrollY + step / 2 <= 0) {
				mapScrollY += step / 2;
				offsetY += step / 2;
				return true;
			}
			break;

		default:
			return true;
		}
		return false;
	}


	private void movePlayerStep(int dir) {
		if (isOnScreenSide(dir)) {
			if (scrollBy(dir, player.speed)) {
				player.step(dir);
			} else {
				player.move(dir, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.move(dir, 0, 0, screenWidth, screenHeight);
		}
	}


	/**
	 * Resets scrolling to 0, then replays steps until the tile (startCol, startRow) is reached,
	 * recording each position. speed must be at least 1 for x and at least 2 for y, or a loop
	 * never advances.
	 */
	private void placePlayer(int startCol, int startRow) {
		entryTileX = startCol;
		entryTileY = startRow;
		entryFacing = player.action;
		syncPlayerPosition();
		mapScrollY = 0;
		mapScrollX = 0;
		player.reset();
		int x0 = player.posX;
		while (x0 < startCol * tileWidth) {
			movePlayerStep(2);
			recordPosition();
			x0 += player.speed;
		}
		int y0 = player.posY;
		while (y0 < startRow * tileHeight) {
			movePlayerStep(3);
			recordPosition();
			y0 += player.speed / 2;
		}
	}


	private void showDialogue(String speaker, String speech) {
		speechScroll = 0;
		speakerName = speaker;
		speechLines = wrapText(speech, screenWidth - 20);
		screenState = 12;
		setScriptPhase(4);
	}

	
	/**
	 * Saves screenState into returnState. The panel allows 17 pixels per line and is centred
	 * vertically. Example: 3 lines on a 320 high screen gives y = (320 - 51) / 2 = 134.
	 */
	private void showMessage(String msg, int duration) {
		returnState = screenState;
		messageDuration = duration;
		elapsedMs = 0;
		clearBackground = false;
		messageLines = wrapText(msg, screenWidth - 40);
		dialogPanel = new ItemGrid(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
		dialogPanel.active = false;
		screenState = 14;
		setScriptPhase(4);
	}


	/**
	 * Example: tileWidth 16, speed 4, tiles 2 gives moveTickLimit 2 * 4 - 1 = 7. The role with id
	 * actorIndex must exist, and speed must be non-zero. Role 0 keeps its facing.
	 */
	private void startRoleMove(int action, int tiles) {
		moveDirection = action;
		moveTicks = 0;
		int speed = getRoleById(actorIndex).speed;
		if (actorIndex != 0) {
			getRoleById(actorIndex).action = (byte) action;
		}
		moveTickLimit = tiles * (tileWidth / speed) - 1;
		roleMoveActive = true;
		setScriptPhase(4);
	}


	/**
	 * Ids 0 and 1 drop the map's images, menus and data before System.gc so that they can be
	 * reclaimed. scriptLine -1 forces the next map to load again. Only id 0 rewinds sound and loads
	 * the menu assets. Any other id calls returnToField.
	 */
	private void leaveScreen(int id) {
		if (id == 0 || id == 1) {
			loadedPackName = " ";
			tilesetImages = null;
			cellScriptNames = null;
			pauseMenu = null;
			levelName = null;
			confirmMenu = null;
			faceImage = null;
			clockFrameImage = null;
			leaderIcons = null;
			auraFrames = null;
			timeIcons = null;
			powerEndMenu = null;
			powerStartMenu = null;
			clearCaches();
			mapBytes = null;
			cursorSprite = null;
			mapBuffer = null;
			mapStripBuffer = null;
			System.gc();
			scriptLines.clear();
			scriptLine = -1;
			loadCounter = 0;
			if (id == 0) {
				if (soundPlayer != null) {
					soundPlayer.rewind();
				}
				skipMusicOnce = false;
				loadMenuAssets();
			} else {
				skipMusicOnce = true;
			}
		} else {
			returnToField();
		}
	}


	private void addGold(int delta, boolean showMsg) {
		partyGold += delta;
		if (showMsg) {
			showMessage((new StringBuffer()).append("得到：").append(String.valueOf(delta)).append("金币").toString(), 800);
		}
	}


	/**
	 * label becomes the role's scriptName. The offsets are pixels added after placing the role by
	 * tile.
	 */
	private void addNamedRole(int kind, int action, int tileX, int tileY, int offsetX, int offsetY, String label) {
		Character sprite = createRole(kind, action, tileX, tileY, false, false, label, null);
		sprite.posX += offsetX;
		sprite.posY += offsetY;
		sprite.fixedFacing = true;
	}


	/**
	 * The incremented lastRoleId goes to the constructor, so each new role gets a different value
	 * there.
	 */
	private Character createRole(int kind, int action, int inputX, int inputY, boolean inParty, boolean canMove, String scriptName, String label) {
		lastRoleId++;
		setScriptPhase(4);
		Character newSprite;
		(newSprite = new Character(kind, lastRoleId)).setAction(action);
		newSprite.active = true;
		newSprite.inParty = inParty;
		newSprite.canMove = canMove;
		newSprite.talkScript = scriptName;
		newSprite.victoryScript = label;
		newSprite.posX = inputX * tileWidth;
		newSprite.posY = inputY * tileHeight;
		
		// Move the new role off the player's position if they overlap
		if (restoreFromSave && (newSprite.hitTest(savedPlayerX + player.hitX, savedPlayerY
				+ player.hitY)
				|| newSprite.hitTest(savedPlayerX + player.hitX, savedPlayerY + player.hitY
						+ player.hitHeight) || newSprite.hitTest(
				savedPlayerX + player.hitX + player.hitWidth, savedPlayerY + player.hitY
						+ player.hitHeight) || newSprite.hitTest(savedPlayerX + player.hitX
				+ player.hitWidth, savedPlayerY + player.hitY))) {
			newSprite.posY += tileHeight;
			if (!canMoveRole(newSprite)) {
				newSprite.posY -= tileHeight * 2;
			} else if (!canMoveRole(newSprite)) {
				newSprite.posX += tileWidth;
			} else if (!canMoveRole(newSprite)) {
				newSprite.posX -= tileWidth * 2;
			}
		}
		// The first on-field role of kind 1 or kind 2 sets R1 or R2 to 1, and only while it is
		// still 0.
		if (inParty) {
			if (kind == 1) {
				if (valueOfName("R1") == 0) {
					setVariable("R1", 1);
				}
			} else if (kind == 2 && valueOfName("R2") == 0) {
				setVariable("R2", 1);
			}
		}
		newSprite.setAction(action);
		actorPool.add(newSprite);
		// On-field roles go into both lists, so heroList holds a subset of actorPool.
		if (newSprite.inParty) {
			heroList.add(newSprite);
		}
		setScriptPhase(3);
		return newSprite;
	}


	private void scrollCamera(int panX, int panY, int panSpeed) {
		busy = true;
		scrollDeltaX = panX;
		scrollDeltaY = panY;
		scrollSpeed = panSpeed;
		screenState = 15;
		setScriptPhase(4);
	}


	/**
	 * Uses the same layout as isWalkable: 4-byte header, then 2 bytes per cell, with layer
	 * choosing the byte within the cell. The value is cut to a byte.
	 */
	private void setMapCell(int layer, int x, int y, int value) {
		int cellIdx = y * mapCols + x;
		mapBytes[4 + cellIdx * 2 + layer] = (byte) value;
	}


	/**
	 * Clears the cellScriptNames entry that moveHero would parse for this cell.
	 */
	private void clearMapLabel(int cellX, int cellY) {
		int labelIdx = findTriggerIndex(cellY * mapCols + cellX);
		if (labelIdx >= 0) {
			cellScriptNames[labelIdx] = null;
		}
	}


	/**
	 * A scripted fight uses extraEnemies + 3 enemies: the first is of the selected role's kind, the
	 * rest are of encounterKinds[0]. Enemies get the ids -1, -2 and so on.
	 */
	private void startFight() {
		screenState = 19;
		fightStatus = -1;
		gaugeTouch = false;
		keyMask = 0;
		setScriptPhase(5);
		scriptLines.clear();
		effectList.clear();
		try {
			hpImage = commonPack.loadImage("/hp.i");
		} catch (Exception ex) {
		}
		overlayColor = 0x88000000;
		int enemyIdx = 0;
		{
			int k = -1;
			Character sel = getRoleById(bumpedRoleId);
			if (sel != null && bossFight) {
				int nEnemy = -1 * (extraEnemies + 3);
				enemies = new Character[-1 * nEnemy];
				k = -1;
				while (k >= nEnemy) {
					if (k == -1) {
						enemies[enemyIdx] = new Character(sel.kind, k);
						enemyIdx++;
						k--;
					} else {
						enemies[enemyIdx] = new Character(encounterKinds[0], k);
						enemyIdx++;
						k--;
					}
				}
			} else {
				// abs(nextInt % 3) + 1 gives 1 to 3, and 1 is raised to 3. So a random fight has 2
				// or 3 enemies, with 3 about twice as likely.
				int nEnemy = -1 * (Math.abs(random.nextInt() % 3) + 1);
				if (nEnemy == -1) {
					nEnemy = -3;
				}
				enemies = new Character[-1 * nEnemy];
				k = -1;
				while (k >= nEnemy) {
					int randIdx = Math.abs(random.nextInt() % encounterKinds.length);
					enemies[enemyIdx] = new Character(encounterKinds[randIdx], k);
					enemyIdx++;
					k--;
				}
			}
		}
		int partySize = heroList.count;
		heroQueue = new int[partySize];
		heroes = new Character[partySize];
		enemyQueue = new int[enemies.length];
		heroGauge = new int[3];
		fightMenuReady = new boolean[3];
		int k = 0;
		while (k < 3) {
			// Example: armour 10 gives 10 * 2 / 3 = 6.
			heroGauge[k] = gaugeMax[k] * 2 / 3;
			fightMenuReady[k] = true;
			k++;
		}

		int i = 0;
		for (i = 0; i < partySize; i++) {
			int j = i;
			for (int k1 = 0; k1 < partySize; k1++) {
				// heroes[i] is the hero whose kind equals i. If no hero has that kind, the one at
				// position i is used.
				if (i == ((Character) heroList.getAt(k1)).kind) {
					j = k1;
					break;
				}
			}
			heroes[i] = (Character) heroList.getAt(j);

			heroQueue[i] = -1;
			heroes[i].targeted = false;
			heroes[i].imageName = "/a2.i";
		}

		// These images are static and loaded only while null, so they stay loaded across fights.
		if (role0AttackImage == null) {
			role0AttackImage = commonPack.loadImage("/role0f1.i");
		}
		if (role0HitImage == null) {
			role0HitImage = commonPack.loadImage("/role0f2.i");
		}
		if (role0NightAttackImage == null) {
			role0NightAttackImage = commonPack.loadImage("/role0f3.i");
		}
		if (role0NightHitImage == null) {
			role0NightHitImage = commonPack.loadImage("/role0f4.i");
		}
		if (role1AttackImage == null) {
			role1AttackImage = commonPack.loadImage("/role1f1.i");
		}
		if (role1HitImage == null) {
			role1HitImage = commonPack.loadImage("/role1f2.i");
		}
		if (role2PoseImage == null) {
			role2PoseImage = commonPack.loadImage("/role2f1.i");
		}
		if (role2AttackImageA == null) {
			role2AttackImageA = commonPack.loadImage("/role2f21.i");
		}
		if (role2AttackImageB == null) {
			role2AttackImageB = commonPack.loadImage("/role2f22.i");
		}

		enemyGauge = new int[enemies.length];
		i = 0;
		while (i < enemies.length) {
			enemyQueue[i] = -1;
			enemyGauge[i] = 0;
			enemies[i].targeted = false;
			i++;
		}
		// Slot 0 holds the count, and the following slots hold indexes 0 to n-1. Example: 2 heroes
		// gives {2, 0, 1}.
		aliveHeroes = new int[1 + partySize];
		for (i = 0; i < aliveHeroes.length; i++) {
			if (i == 0) {
				aliveHeroes[i] = partySize;
			} else {
				aliveHeroes[i] = i - 1;
			}
		}
		aliveEnemies = new int[1 + enemies.length];
		for (i = 0; i < aliveEnemies.length; i++) {
			if (i == 0) {
				aliveEnemies[i] = enemies.length;
			} else {
				aliveEnemies[i] = i - 1;
			}
		}

		playBattleMusic();		
		startBattlePhase(-1);
	}


	private void initFightMenu() {
		battleMenu = new ItemGrid(ScreenCanvas.splitImage(commonPack
				.loadImage("/fight.i"), 0, 16, 15), 20, screenHeight - 47, 1,
				5);
		battleMenu.hints = actionNames;
		battleMenu.cellW = 25;
		battleMenu.cellH = 25;
		battleMenu.centerHorizontally();
		battleMenu.framed = true;
		battleMenu.focus();
		battleMenu.active = true;

	}


	/**
	 * bumpedRoleId is cleared even when no role has this id.
	 */
	private void removeRole(int roleId) {
		bumpedRoleId = -1;
		int index = -1;
		if ((index = indexOfRoleId(roleId)) >= 0) {
			actorPool.removeAt(index);
		}
	}


    private void learnSkill(byte learnerKind, byte learnedSkill, boolean show) {
        byte unit = learnerKind;
        // lastSkillSlot[unit] is the last filled index, so records go into slots 1 and up. Slot 0 is
        // never written here.
        int count = lastSkillSlot[unit];
        count++;
        // With 5 slots per unit, at most four records fit. Further records are dropped, but the
        // message below still shows.
        if(count < learnedSkills[unit].length){
            learnedSkills[unit][count] = learnedSkill;
            lastSkillSlot[unit]++;
        }
        if(show){
            showMessage("掌握："+skillNames[learnedSkill],1000);
        }
    }


    private void gainItem(int gainedItem, boolean show) {
        // An out-of-range gainedItem is ignored, with no count change and no message.
        if(gainedItem>=0&&gainedItem<itemCounts.length){
            itemCounts[gainedItem]++;
            if(show){
                showMessage("得到："+armNames[gainedItem],1000);
            }
        }
    }


    private void applyBonus(int unit, int equipItem, int equipSlot, int bonusSign) {
        if(equipItem>=0&&equipItem<itemCounts.length){
            // The bonus applies only when the unit's heroLevel entry reaches the threshold read
            // from column 4. Kinds outside 0 to 4 change nothing.
            if(heroLevel[unit]>=readItemStat(equipItem,4)){
                switch(equipSlot){
                    case 0:
                    case 3:
                        // bonusSign scales the per-item value; bonusSign 2 with a column-8 value of 5
                        // adds 10. A negative bonusSign subtracts.
                        defenseBase[unit] = defenseBase[unit] + (bonusSign*readItemStat(equipItem,8));
                        break;
                    case 1:
                        heroMaxHp[unit] = heroMaxHp[unit] + (bonusSign*readItemStat(equipItem,5));
                        break;
                    case 2:
                        attackBase[unit] = attackBase[unit] + (bonusSign*readItemStat(equipItem,7));
                        heroMaxMp[unit] = heroMaxMp[unit] + (bonusSign*readItemStat(equipItem,6));
                        break;
                    case 4:
                        heroSpeed[unit] = heroSpeed[unit] + (bonusSign*readItemStat(equipItem,9));
                        break;
                }
            }
        }
    }


    private void startLevel(String name){
        screenState = 9;
        busy = false;
        if(player!=null){
            player.rank = 7;
        }
        this.levelName = name;
        frameCounter = 0;
        // The unsigned shift clears the sign bit, so index is always 0, 1 or 2, picking /r0.i to
        // /r2.i.
        int index = (random.nextInt() >>> 1) % 3;
        Image image = commonPack.loadImage(new StringBuffer().append("/r").append(index).append(".i").toString());
        // The image is cut into frames one sixth of its width wide, giving six frames across.
        tileImages[0] = ScreenCanvas.splitImage(image, 0, image.getWidth() / 6, image.getHeight());
        ringsOn = false;
        radarOn = false;
        mapBufferStale = true;
    }


    private void finishLoad(){
        // Saved position, velocity and scroll are restored only once, because restoreFromSave is cleared
        // first.
        if(restoreFromSave){
            restoreFromSave = false;
            GameScreen.mapScrollX = initialScrollX;
            GameScreen.mapScrollY = initialScrollY;
            GameScreen.player.posX = savedPlayerX;
            GameScreen.player.posY = savedPlayerY;
            GameScreen.player.screenX = savedScreenX;
            GameScreen.player.screenY = savedScreenY;
            GameScreen.player.action = savedAction;
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
        }
        // Variables R1 and R2 move from 1 to 2 on load. Other values are left as they are.
        if(valueOfName("R1")==1){
            setVariable("R1",2);
        }
        if(valueOfName("R2")==1){
            setVariable("R2",2);
        }
        GameScreen.screenState = 11;
        System.out.println("loadFinish");
    }


    private void initScript() {
        scriptLines = new BoundedSlots(90);
        // All script variables are zeroed before /var.s is parsed.
        for(int i = 0; i < varValues.length; i++){
            varValues[i] = 0;
        }
        parseScript(commonPack, "/var.s");
        scriptState = 3;
        // This blocks until a command sets scriptState to 5; in this class only ';' and '6' do.
        while(scriptState != 5){
            runScriptStep();
        }
    }


    // Loads a script into scriptLines, one entry per non-empty line.
    private boolean parseScript(ResourceLoader loader, String name) {
        loadBarLines = 0;
        // A name missing from the given loader is read from commonPack instead.
        if(loader.indexOfEntry(name)<0){
            loader = commonPack;
        }
        scriptState = 4;
        // A null or blank name returns before scriptLines is cleared, so the previous script stays
        // loaded, but scriptState is left at 4 instead of 3.
        if(name==null) return false;
        if(name.trim().length()<=0) return false;
        loadedScript = name;
        // The appended '\r' makes the loop flush the last line even when the text has no trailing
        // line break.
        String text = new StringBuffer().append(loader.getText(name)).append('\r').toString();
        int lineStart = 0;
        scriptLine = 0;
        scriptLines.clear();
        for(int pos = 0; pos < text.length(); pos++){
            if(text.charAt(pos)=='\r'){
                String line = new String(text.substring(lineStart, pos).trim());
                // The next line starts on this '\r'. trim() strips it, along with any '\n' from
                // CRLF text, so neither reaches the stored line.
                lineStart = pos;
                // Blank lines are dropped, so script line indices count only non-empty lines.
                if(line.trim().length()>0){
                    if((line.charAt(0)=='4'||line.charAt(0)=='I')&&loadBarLines==0){
                        loadBarLines = scriptLines.count;
                    }
                    scriptLines.add(line);
                }
            }
        }
        if(loadBarLines==0){
            loadBarLines = scriptLines.count;
        }
        scriptState = 3;
        return true;
    }


    private void setVariable(String name, int value){
        varValues[indexOfName(name)] = value;
    }


    // Executes one script line; its first character selects the command.
    private void runCommand(String cmd) {
        // Lines ending with ':' are labels and are never executed.
        if(cmd.charAt(cmd.length() - 1)==':'){
            return;
        }
        System.out.println(new StringBuffer().append("CID:").append((int) cmd.charAt(0)).append("[").append(cmd).append("]").toString());
        switch(cmd.charAt(0)){
            case 'a':
                return;
            case 'b':
                int count;
                // A count of 0 or less keeps the previous introImageNames and eventTimes. Arguments
                // come in pairs: with count 2, texts are at 2 and 4 and times at 3 and 5.
                if((count = getIntArg(cmd, 1)) > 0){
                    introImageNames = new String[count];
                    eventTimes = new int[count];
                    int index = 0;
                    for (int i = 0; i < introImageNames.length; i++){
                        introImageNames[i] = getArgument(cmd,index+2);
                        eventTimes[i] = getIntArg(cmd,index+3);
                        index += 2;
                    }
                    return;
                }
                return;
            case 'c':
                int speedRoleId = getIntArg(cmd,1);
                boolean absoluteId = getBooleanArg(cmd,3);
                if(!absoluteId){
                    // When absoluteId is false, the id is relative to the hero list: with 3 heroes,
                    // id 1 becomes 3. Commands '@', 'A', 'B', 'C', 'K', 'L', 't' and 'k' use the
                    // same offset.
                    speedRoleId = (heroList.count-1)+speedRoleId;
                }
                getRoleById(speedRoleId).speed = getIntArg(cmd,2);
                return;
            case 'd':
                setUnitActive(getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'e':
                int enemyKindCount = getIntArg(cmd,1);
                encounterKinds = new int[enemyKindCount];
                for (int index3 = 0; index3 < enemyKindCount; index3++){
                    encounterKinds[index3] = getIntArg(cmd,index3+2);
                }
                return;
            case 'f':
                boolean fightsOn = getBooleanArg(cmd,1);
                encounterCooldown = getIntArg(cmd,2);
                fadeEnd = getIntArg(cmd,3);
                if(fightsOn){
                    encountersOn = true;
                    return;
                }
                encountersOn = false;
                return;
            case 'g':
                addNamedRole(getIntArg(cmd,1),parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3),getIntArg(cmd,4),getIntArg(cmd,5),getIntArg(cmd,6),getArgument(cmd,7));
                return;
            case 'h':
                setHeroBubble(getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'i':
                initRing(getIntArg(cmd,1), getIntArg(cmd,2), getIntArg(cmd,3), getIntArg(cmd,4), getArgument(cmd,5), getArgument(cmd,6));
                return;
            case 'j':
                spawnWave(getIntArg(cmd,1),getIntArg(cmd,2),getIntArg(cmd,3),getIntArg(cmd,4),0,0,false);
                return;
            case 'k':
                // selectedRing cycles downward through 6..0. Its initial -1 wraps to 6 on the first
                // use.
                selectedRing--;
                if(selectedRing<0){
                    selectedRing = 6;
                }
                flashRoleId = getIntArg(cmd,1);
                getRoleById(heroList.count-1+flashRoleId).action = 6;
                flashTimerOn = true;
                flashTicks = 2;
                return;
            case 'l':
                incrementDigit(selectedRing, getIntArg(cmd,1));
                return;
            case 'm':
                reinitSlots();
                return;
            case 'n':
                shakeFrames = getIntArg(cmd,1);
                shakeTick = 0;
                shakeOn = true;
                return;
            case 'o':
                radarTargetX = getIntArg(cmd,1);
                radarTargetY = getIntArg(cmd,2);
                radarOn = getBooleanArg(cmd, 3);
                return;
            case 'p':
                nightAlpha = getIntArg(cmd,1);
                nightAlphaMax = getIntArg(cmd,2);
                moonShown = getBooleanArg(cmd, 3);
                moonImage = resourceLoader.loadImage("/moon.i");
                return;
            case 'q':
                weatherKind = getIntArg(cmd,1);
                weatherDrops = getIntArg(cmd,2);
                // weatherKind 1 loads rain frames and any larger value loads snow frames. Zero or
                // less leaves weatherFrames unchanged.
                if(weatherKind>0){
                    if(weatherKind==1){
                        weatherFrames = new Image[2];
                        weatherFrames[0] = commonPack.loadImage("/rain1.i");
                        weatherFrames[1] = commonPack.loadImage("/rain2.i");
                        return;
                    }
                    weatherFrames = new Image[2];
                    weatherFrames[0] = commonPack.loadImage("/snow1.i");
                    weatherFrames[1] = commonPack.loadImage("/snow2.i");
                    return;
                }
                return;
            case 'r':
                questIndex = getIntArg(cmd,1);
                return;
            case 's':
                wavesOn = true;
                return;
            case 't':
                int slot = heroList.count-1+getIntArg(cmd,1);
                ((Character)actorPool.getAt(slot)).action = (byte) parseDirection(getArgument(cmd,2).toLowerCase());
                ((Character)actorPool.getAt(slot)).patrolLength = getIntArg(cmd,3);
                return;
            case 'u':
                markerFrames = ScreenCanvas.splitImage(resourceLoader.loadImage("/key.i"), 0, 26, 14);
                itemIcons = ScreenCanvas.splitImage(resourceLoader.loadImage("/x.i"), 0, 16, 16);
                solveScript = getArgument(cmd,1);
                return;
            case 'v':
                itemLabels = new String[getIntArg(cmd,1)];
                for (int i = 0; i < itemLabels.length; i++){
                    itemLabels[i] = getArgument(cmd,i+2);
                }
                return;
            case 'w':
                markerTips = new String[getIntArg(cmd,1)];
                for (int i = 0; i < markerTips.length; i++){
                    markerTips[i] = getArgument(cmd,i+2);
                }
                return;
            case 'x':
                difficulty2 = 1;
                timeoutScript = getArgument(cmd,1);
                // Trophy 29 is granted silently and only counts if it is within itemCounts.
                gainItem(29,false);
                return;
            case 'y':
                // The tile frames are released so the collector can reclaim them.
                tileImages[0] = null;
                System.gc();
                return;
            case 'z':
                extraEnemies = getIntArg(cmd,1);
                return;
            case '0':
                placePlayer(getIntArg(cmd, 1), getIntArg(cmd, 2));
                return;
            case '1':
                String first = getArgument(cmd,1);
                String second = getArgument(cmd,2);
                getIntArg(cmd, 3);
                showDialogue(first,second);
                return;
            case '2':
                leaveScreen(getIntArg(cmd, 1));
                return;
            case '3':
                loadMap(getArgument(cmd,1), getArgument(cmd,2));
                return;
            case '4':
                int messageMs = getIntArg(cmd,2);
                showMessage(getArgument(cmd, 1),messageMs);
                clearBackground = getBooleanArg(cmd, 3);
                return;
            case '5':
                int flagIndex = getIntArg(cmd,1);
                flags[flagIndex] = getBooleanArg(cmd,2);
                // Turning flag 3 on also sets elapsedTime to duskTime (600) and reloads actor
                // images. Turning it off only stores the flag.
                if(flagIndex==3&&flags[3]){
                    elapsedTime = duskTime;
                    refreshActorImages();
                    return;
                }
                return;
            case '6':
                // currentLevel is kept in scriptPackName before the current script is replaced.
                scriptPackName = currentLevel;
                scriptState = 5;
                // parseScript resets scriptLine to 0 and scriptState to 3 on success. scriptLine is set
                // to -1 afterwards, so the cursor sits one before the new script's first line.
                parseScript(resourceLoader, getArgument(cmd, 1));
                scriptLine = -1;
                return;
            case '7':
                autoWalk = true;
                return;
            case '8':
                // Assignment: name = operand, or name = operand <op> operand
                int leftValue;
                int rightValue;
                String[] operators = {"+", "-", "*", "/", "%"};
                String expr;
                // substring(1) drops the command character. The target is the text before '='.
                int targetIndex = indexOfName(getToken(expr = cmd.substring(1, cmd.length()), 1, "=").trim());
                int eqPos2 = expr.indexOf(61);
                int opPos = 0;
                int opIndex = -1;
                // Operators are tried in the order + - * / %, and only the first one found is
                // applied, so an expression holds at most one binary operation.
                for (int opScan = 0; opScan < operators.length; opScan++){
                    if((opPos = expr.indexOf(operators[opScan]))>=0){
                        opIndex = opScan;
                        break;
                    }
                }
                if(opIndex>=0){
                    String leftText = expr.substring(eqPos2+1, opPos).trim();
                    String rightText = expr.substring(opPos+1, expr.length()).trim();
                    // An operand is first looked up as a variable name. When that yields 0
                    // (unknown name or a variable holding 0), the text is parsed as an integer
                    // instead. For "8a=b*3" with b holding 4, a becomes 12.
                    if((leftValue=valueOfName(leftText))==0){
                        leftValue = parseIntSafe(leftText);
                    }
                    if((rightValue=valueOfName(rightText))==0){
                        rightValue = parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch(opIndex){
                        case 0:
                            result = leftValue+rightValue;
                            break;
                        case 1:
                            result = leftValue-rightValue;
                            break;
                        case 2:
                            result = leftValue*rightValue;
                            break;
                        case 3:
                            if(rightValue!=0){
                                result = leftValue/rightValue;
                                break;
                            } else {
                                // On division by zero the result stays 0, and 0 is still stored in
                                // the target. The remainder below does the same.
                                System.out.println("cmd error!");
                                break;
                            }
                        case 4:
                            if(rightValue!=0){
                                result = leftValue%rightValue;
                            }
                            break;
                    }
                    setVariable(varNames[targetIndex],result);
                    return;
                } else {
                    String rhsText;
                    // With no operator, a right-hand side that names a variable copies its value.
                    // Anything else is parsed as an integer.
                    if(indexOfName(rhsText=expr.substring(eqPos2+1,expr.length()).trim())>=0){
                        setVariable(varNames[targetIndex],valueOfName(rhsText));
                        return;
                    }
                    setVariable(varNames[targetIndex],parseIntSafe(rhsText));
                    return;
                }
            case '9':
                if(evaluateExpression(getArgument(cmd,1))){
                    jumpToLabel(getArgument(cmd,2));
                    return;
                }
                if(getArgument(cmd,2).length() > 0){
                    return;
                }
                // When the condition is false and no second argument is given, the cursor skips
                // forward to the next line that is exactly "a" and stops on it. 'a' itself is a
                // no-op that only ends the skipped block.
                for (int lineIndex = scriptLine; lineIndex < scriptLines.count; lineIndex++){
                    if(((String)scriptLines.getAt(lineIndex)).compareTo("a")==0){
                        return;
                    }
                    scriptLine++;
                }
                return;
            case ':':
                countdownLimit = getIntArg(cmd,1);
                boolean timerOn = getBooleanArg(cmd,2);
                countdownTicks = 0;
                if(timerOn){
                    countdownOn = true;
                    return;
                } else {
                    countdownOn = false;
                    return;
                }
            case ';':
                // Setting scriptState to 5 and moving the cursor past the last line ends the running
                // script.
                scriptState = 5;
                scriptLine = scriptLines.count;
                return;
            case '<':
                createRole(getIntArg(cmd,1),parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3),getIntArg(cmd,4),getBooleanArg(cmd,5),getBooleanArg(cmd,6),getArgument(cmd,7),getArgument(cmd,8));
                return;
            case '=':
                scrollCamera(getIntArg(cmd,1),getIntArg(cmd,2),getIntArg(cmd,3));
                return;
            case '>':
                player.setAction(parseDirection(getArgument(cmd,1).toLowerCase()));
                return;
            case '?':
                setMapCell(getIntArg(cmd,1),getIntArg(cmd,2),getIntArg(cmd,3),getIntArg(cmd,4));
                renderCache();
                return;
            case '@':
                int removeId = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,2)){
                    removeId = (heroList.count-1)+removeId;
                }
                removeRole(removeId);
                return;
            case 'A':
                int turnRoleId = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    turnRoleId = (heroList.count-1)+turnRoleId;
                }
                getRoleById(turnRoleId).action = (byte) parseDirection(getArgument(cmd,2).toLowerCase());
                return;
            case 'B':
                actorIndex = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,4)){
                    actorIndex = (heroList.count-1)+actorIndex;
                }
                startRoleMove(parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3));
                return;
            case 'C':
                int lockRoleId = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    lockRoleId = (heroList.count-1)+lockRoleId;
                }
                getRoleById(lockRoleId).canMove = getBooleanArg(cmd,2);
                return;
            case 'D':
                canFlee = false;
                getArgument(cmd,1);
                startFight();
                return;
            case 'E':
                removeSelectedRole();
                return;
            case 'F':
                // The current encountersOn setting is saved in savedAutoFight and encountersOn is switched off
                // for this move of actor 0.
                savedAutoFight = encountersOn;
                if(savedAutoFight){
                    encountersOn = false;
                }
                actorIndex = 0;
                startRoleMove(parseDirection(getArgument(cmd,1).toLowerCase()),getIntArg(cmd,2));
                return;
            case 'H':
                // The player's frames and title are reset only when mode is non-zero. In
                // werewolfActive the alternate sheet is used with speed 8.
                if(mode!=0){
                    player.frames = null;
                    if(player.frames==null){
                        if(werewolfActive){
                            player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/rrr0.i"), 0, 22, 37);
                            player.speed = 8;
                        } else {
                            player.frames = ScreenCanvas.splitImage(commonPack.loadImage("/r0.i"), 0, 22, 37);
                        }
                    }
                    player.kind = 0;
                    player.title = "亚奇";
                }
                startLevel(getArgument(cmd,1));
                return;
            case 'I':
                finishLoad();
                return;
            case 'K':
                int scriptRoleId = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    scriptRoleId = (heroList.count-1)+scriptRoleId;
                }
                getRoleById(scriptRoleId).talkScript = getArgument(cmd,2);
                return;
            case 'L':
                int winScriptRoleId = getIntArg(cmd,1);
                if(!getBooleanArg(cmd,3)){
                    winScriptRoleId = (heroList.count-1)+winScriptRoleId;
                }
                getRoleById(winScriptRoleId).victoryScript = getArgument(cmd,2).trim();
                return;
            case 'M':
                switchLevel(getArgument(cmd,1));
                return;
            case 'N':
                learnSkill((byte) getIntArg(cmd,1), (byte) getIntArg(cmd, 2), getBooleanArg(cmd,3));
                return;
            case 'O':
                gainItem((byte) getIntArg(cmd,1),getBooleanArg(cmd,2));
                return;
            case 'P':
                spotlightOn = getBooleanArg(cmd,1);
                holeCornerImage = commonPack.loadImage("/mk.i");
                return;
            case 'S':
                clearMapLabel(getIntArg(cmd,1),getIntArg(cmd,2));
                return;
            case 'T':
                // Any open player is closed and released before the new track is created, so only
                // one MidiPlayer is held at a time.
                if(soundPlayer!=null){
                    soundPlayer.close();
                    soundPlayer = null;
                    System.gc();
                }
                String name = getArgument(cmd,1);
                if(soundPlayer==null){
                    soundPlayer = new MidiPlayer(name,0);
                }
                soundPlayer.play();
                musicSwapped = true;
                return;
            case 'U':
                formLocked = true;
                return;
            case 'V':
                for (int i2 = 0; i2 < heroList.count; i2++){
                    byte kind = ((Character) heroList.getAt(i2)).kind;
                    // Each hero's kind indexes the three-entry per-kind arrays. Its heroMaxHp value
                    // becomes its heroHp.
                    heroHp[kind] = heroMaxHp[kind];
                }
                return;
            case 'W':
                int magicPoints;
                // A delay of 0 or less falls back to 1000.
                if((magicPoints = getIntArg(cmd,1))<=0){
                    magicPoints = 1000;
                }
                showMessage("",magicPoints);
                return;
            case 'X':
                removeRole(findRoleIdByName(getArgument(cmd, 1)));
                return;
            case 'Y':
                actorIndex = findRoleIdByName(getArgument(cmd,1));
                startRoleMove(parseDirection(getArgument(cmd,2).toLowerCase()),getIntArg(cmd,3));
                return;
            case '[':
                String name2;
                // Unknown variable names are ignored.
                if(indexOfName(name2=getArgument(cmd,1))==-1){
                    return;
                }
                // The remainder lies strictly between -n and n, so the stored value is in 0..n-1.
                // With n 6 the result is 0 to 5.
                varValues[indexOfName(name2)] = Math.abs(random.nextInt()%getIntArg(cmd,2));
                return;
            case '\\':
                // Box corners are given in tiles and stored in pixels: tile 3 with tileWidth 16
                // gives 48.
                targetBoxX = getIntArg(cmd,1)*tileWidth;
                targetBoxY = getIntArg(cmd,2)*tileHeight;
                targetBoxWidth = getIntArg(cmd,3)*tileWidth;
                targetBoxHeight = getIntArg(cmd,4)*tileHeight;
                solveScript = getArgument(cmd,5);
                // The bomb frames are loaded once and reused by later commands.
                if(bombFrames==null){
                    bombFrames = ScreenCanvas.splitImage(resourceLoader.loadImage("/bomb.i"), 0, 25, 25);
                    return;
                }
                return;
            case '^':
                int bubbleKind = getIntArg(cmd,1);
                String bubblePath = getArgument(cmd,2);
                int bubbleW = getIntArg(cmd, 3);
                int bubbleH = getIntArg(cmd, 4);
                getIntArg(cmd, 5);
                showRoleBubble(bubbleKind,bubblePath,bubbleW,bubbleH,getIntArg(cmd, 6),getIntArg(cmd, 7));
                return;
            case '_':
                soundPlayer.rewind();
                return;
            case '`':
                int count4 = getIntArg(cmd,1);
                introTexts = new String[count4];
                // introCharsShown starts as a new all-zero array sized like introTexts.
                introCharsShown = new int[count4];
                for (int i3 = 0; i3 < count4; i3++){
                    introTexts[i3] = getArgument(cmd,i3+2);
                }
                return;
            case '{':
                whiteFlashFrames = getIntArg(cmd,1);
                whiteFlashTick = 0;
                whiteFlashOn = true;
                return;
            case '|':
                initConfirmMenu();
                return;
            case '}':
                addLoadedImage(getArgument(cmd,1), getIntArg(cmd,2), getIntArg(cmd,3));
                return;
            default:
                System.out.println("CER");
                return;
        }
    }


	private void addLoadedImage(String name, int x, int y) {
		// spriteCount is the next free index into the sprite arrays and grows by one per image.
		spriteImages[spriteCount] = resourceLoader.loadImage(name);
		spriteX[spriteCount] = x;
		spriteY[spriteCount] = y;
		spriteCount++;
	}


	private static void addBlast(int x, int y) {
		int slot = 0;
		// When every slot is in use, slot 0 is overwritten.
		for (int i = 0; i < slotCount; i++) {
			if (!slotUsed[i]) {
				slot = i;
				break;
			}
		}
		effectX[slot] = x;
		effectY[slot] = y;
		effectFrame[slot] = 0;
		slotUsed[slot] = true;
	}


	private static int parseDirection(String name) {
		// Unknown names fall back to 7, the same value as "d_l".
		int direction = 7;
		if (name.compareTo("u_l") == 0) {
			direction = 5;
		} else if (name.compareTo("u_r") == 0) {
			direction = 6;
		} else if (name.compareTo("d_l") == 0) {
			direction = 7;
		} else if (name.compareTo("d_r") == 0) {
			direction = 8;
		}

		return direction;
	}


	// Operators: "<", "=", ">", "!" (not equal), "]" (>=) and "[" (<=); the right side is a named value or a number
	private boolean evaluateCondition(String condition) {
		boolean result = true;
		int operator = 0;
		int position = 0;
		String[] operators = new String[] { "<", "=", ">", "!", "]", "[" };

		for (int i = 0; i < operators.length; ++i) {
			// The first operator in list order that occurs anywhere wins, not the leftmost one in
			// the text. A missing operator makes the condition false.
			if ((position = condition.indexOf(operators[i])) >= 0) {
				operator = i;
				break;
			}
		}

		if (position < 0) {
			return false;
		}

		String leftName = condition.substring(0, position);
		int left = valueOfName(leftName);
		String rightName = condition.substring(position + 1, condition.length());
		int right = valueOfName(rightName);
		// A right side whose named value is 0 is parsed as a number instead, and non-numeric text
		// parses to 0. An unknown left name also counts as 0.
		if (valueOfName(rightName) == 0) {
			right = parseIntSafe(condition.substring(position + 1, condition.length()));
		}

		switch (operator) {
		case 0:
			if (left >= right) {
				result = false;
			}
			break;
		case 1:
			if (left != right) {
				result = false;
			}
			break;
		case 2:
			if (left <= right) {
				result = false;
			}
			break;
		case 3:
			if (left == right) {
				result = false;
			}
			break;
		case 4:
			if (left < right) {
				result = false;
			}
			break;
		case 5:
			if (left > right) {
				result = false;
			}
		}

		return result;
	}


	private boolean evaluateExpression(String expression) {
		boolean result = false;
		int andIndex = expression.indexOf("&&");
		int orIndex = expression.indexOf("||");
		String left = "";
		String right = "";
		if (andIndex > 0 || orIndex > 0) {
			int splitIndex = andIndex > 0 ? andIndex : orIndex;
			// The left side ends one character before the operator, so the text expects a space
			// before it, as in "a=1 && b<2". Only one operator is split; if both are present, "&&"
			// wins. An operator at index 0 is ignored.
			left = expression.substring(0, splitIndex - 1).trim();
			right = expression.substring(splitIndex + 2, expression.length()).trim();
		}
		if (andIndex > 0) {
			result = this.evaluateCondition(left) && this.evaluateCondition(right);
		} else if (orIndex > 0) {
			result = this.evaluateCondition(left) || this.evaluateCondition(right);
		} else {
			result = this.evaluateCondition(expression);
		}

		return result;
	}


	// Moves the script position to the line holding the label "name:"
	private static void jumpToLabel(String label) {
		// Matching is case-insensitive. If no line matches, scriptLine keeps its old value.
		for (int i = 0; i < scriptLines.count; ++i) {
			String line = ((String) scriptLines.getAt(i)).toLowerCase();
			label = label.toLowerCase();
			if (line.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
				scriptLine = i;
				return;
			}
		}
	}


	private static int indexOfName(String name) {
		// Only the first varCount names are searched. Matching ignores case, and -1 means
		// unknown.
		for (int i = 0; i < varCount; ++i) {
			if (varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}

		return -1;
	}


	private static int valueOfName(String name) {
		// Unknown names give 0, which callers cannot tell apart from a stored 0.
		for (int i = 0; i < varCount; ++i) {
			if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return varValues[i];
			}
		}

		return 0;
	}


	private static String getArgument(String command, int index) {
		String result = null;
		try {
			String s = command.substring(1, command.length()).trim();
			if (s.length() <= 0) {
				return null;
			}
			// The trailing "," ends the last field, so the field count is 1-based. For example,
			// "x5,7" with index 2 gives "7". Dropping the first character removes the command
			// letter. A missing field makes substring throw, and this returns null.
			result = getToken(s + ",", index, ",");
		} catch (Exception e) {
		}
		return result;
	}


	private boolean getBooleanArg(String command, int index) {
		boolean result = false;

		try {
			// Only "true" in any case counts as true. A missing argument throws on null and gives
			// false.
			if (getArgument(command, index).toLowerCase().compareTo("true") == 0) {
				result = true;
			}
		} catch (Exception e) {
			return false;
		}

		return result;
	}


	private int getIntArg(String command, int index) {
		int result = 0;

		try {
			String argument;
			// A named value takes priority over a literal number. Any failure, including a missing
			// argument, gives 0.
			if (indexOfName(argument = getArgument(command, index).trim()) >= 0) {
				result = valueOfName(argument);
			} else {
				result = parseIntSafe(getArgument(command, index));
			}
		} catch (Exception e) {
			return 0;
		}

		return result;
	}


	/**
	 * Runs one script line per call while scriptState is 3. After the last line it moves to phase 5 and
	 * frees the script lines.
	 */
	private void runScriptStep() {
		if (scriptState == 3) {
			if (scriptLine < scriptLines.count) {
				this.runCommand((String) scriptLines.getAt(scriptLine));
				++scriptLine;
			} else {
				scriptState = 5;
				scriptLines.clear();
				this.version = 0;
				System.gc();
			}
		}

	}


	private static void setScriptPhase(int state) {
		scriptState = state;
	}


	// Returns the index-th (1-based) field of text split by separator
	private static String getToken(String text, int index, String separator) {
		// When there are fewer separators than index, the start is -1 and substring throws.
		// Callers rely on catching that.
		int start = findTokenStart(text, index, separator);
		int end = findTokenEnd(text, index, separator);
		return new String(text.substring(start, end));
	}


	private static int findTokenStart(String text, int index, String separator) {
		if (index == 1) {
			return 0;
		} else {
			int from = 0;
			int count = 1;

			do {
				int found;
				if ((found = text.indexOf(separator, from)) == -1) {
					return -1;
				}

				from = found + separator.length();
				++count;
			} while (count != index);

			return from;
		}
	}


	private static int findTokenEnd(String text, int index, String separator) {
		int count = 0;
		int from = 0;

		while (true) {
			int end;
			if ((from = text.indexOf(separator, from)) == -1) {
				end = text.length();
				return end;
			}

			++count;
			if (count == index) {
				end = from;
				return end;
			}

			from += separator.length();
		}
	}


	private static int parseIntSafe(String text) {
		int value = 0;

		try {
			value = Integer.valueOf(text).intValue();
		} catch (Exception e) {
		}

		return value;
	}


	private void initConfirmMenu() {
		String[] opts = new String[confirmOptions.length];

		for (int i = 0; i < opts.length; i++) {
			opts[i] = confirmOptions[i];
		}

		this.confirmMenu = new ItemGrid(null, opts, 0, 40, 2, 1, 78);
		screenState = 122;
	}


	private void openRevertMenu() {
		String[] itemText = null;
		if (mode == 0) {
			itemText = new String[revertWolfOptions.length];

			for (int i = 0; i < revertWolfOptions.length; i++) {
				itemText[i] = revertWolfOptions[i];
			}

			this.powerEndMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 78);
		}

		if (mode == 1) {
			itemText = new String[unshrinkOptions.length];

			for (int i = 0; i < unshrinkOptions.length; i++) {
				itemText[i] = unshrinkOptions[i];
			}

			this.powerEndMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 78);
		} else if (mode == 2) {
			itemText = new String[shieldCancelOptions.length];

			for (int i = 0; i < shieldCancelOptions.length; i++) {
				itemText[i] = shieldCancelOptions[i];
			}

			this.powerEndMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 88);
		}

		screenState = 121;
	}


	private void openTransformMenu() {
		String[] itemText = null;
		if (mode == 0) {
			itemText = new String[becomeWolfOptions.length];

			for (int i = 0; i < becomeWolfOptions.length; i++) {
				itemText[i] = becomeWolfOptions[i];
			}

			this.powerStartMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 88);
		}

		if (mode == 1) {
			itemText = new String[shrinkOptions.length];

			for (int i = 0; i < shrinkOptions.length; i++) {
				itemText[i] = shrinkOptions[i];
			}

			this.powerStartMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 88);
		}

		if (mode == 2) {
			itemText = new String[shieldOnTexts.length];

			for (int i = 0; i < shieldOnTexts.length; i++) {
				itemText[i] = shieldOnTexts[i];
			}

			this.powerStartMenu = new ItemGrid(null, itemText, 0, 40, 2, 1, 88);
		}

		screenState = 120;
	}


	/**
	 * Decodes 1-, 2- and 3-byte UTF-8 sequences: a lead byte with bit 0x80 clear is one char, with
	 * 0x20 also set it starts a 3-byte sequence, otherwise a 2-byte one. Each input byte yields at
	 * most one char, so a buffer of length*2 never overflows. The first decoded char is left out
	 * of the result.
	 */
	public static final String readUtf8String(byte[] data, int offset, int length) {
		char[] chars = new char[length * 2];
		int pos = 0;
		int count = 0;

		while (pos < length) {
			try {
				char ch;
				if ((data[pos + offset] & 128) != 0) {
					if ((data[pos + offset] & 32) != 0) {
						ch = (char) (((data[pos + offset] & 15) << 12)
								+ ((data[pos + 1 + offset] & 63) << 6) + (data[pos + 2 + offset] & 63));
						pos += 3;
					} else {
						ch = (char) (((data[pos + offset] & 31) << 6) + (data[pos + 1 + offset] & 63));
						pos += 2;
					}
				} else {
					ch = (char) data[pos + offset];
					++pos;
				}

				chars[count++] = ch;
			} catch (Exception e) {
			}
		}

		return new String(chars, 1, count - 1);
	}


	public static final int readInt32(byte[] data) {
		// Big-endian: bytes 00 00 01 02 give 258.
		return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
	}


	private void moveSprite(Character role) {
		for (int i = 0; i < role.directions.length; ++i) {
			if (this.canMoveRole(role)) {
				this.maybeSetRandomState(role, role.directions[i]);
			} else {
				this.maybeSetRandomState(role, 1);
			}
		}

	}


	private static void chooseChaseDirection(Character role) {
		int stepsX = Math.abs(role.posX - role.targetX) / role.speed;
		int stepsY = Math.abs(role.posY - role.targetY) / role.speed;
		// Only turns when one axis is between 1 and speed steps from the target. A role aligned on
		// either axis gets no new action. The codes 5 to 8 are the same diagonals that
		// parseDirection returns.
		if (stepsX > role.speed || stepsX <= 0) {
			if (stepsY > role.speed || stepsY <= 0) {
				return;
			}
		}

		if (role.posX > role.targetX && role.posY > role.targetY) {
			role.setAction(5);
		} else if (role.posX < role.targetX && role.posY < role.targetY) {
			role.setAction(8);
		} else if (role.posY > role.targetY && role.posX < role.targetX) {
			role.setAction(6);
		} else if (role.posY < role.targetY && role.posX > role.targetX) {
			role.setAction(7);
		}

	}


	public static final void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
		int i;
		if (filled) {
			if (w < 8) {
				w = 8;
			}

			if (h < 16) {
				h = 16;
			}

			// The colour is recomputed on every draw because the colour menu can change its four
			// components. It packs ARGB. With alpha 133 and the rest 0, this gives 0x85000000,
			// which is a negative int with the intended bits.
			packedColor = alpha * 16777216 + redLevel * 65536 + greenLevel * 256 + blue;
			ScreenCanvas.fillTranslucent(g, packedColor, x + 3, y + 3, w - 6, h - 6, false);
		}

		g.setClip(x - 3, y, w - 4, h);

		// frameImages is a 3x3 grid: 0, 2, 6 and 8 are corners, 1 and 7 are the top and bottom
		// edges, 3 and 5 are the sides. Edges tile width/tileWidth+1 times, so the last partial
		// tile covers the remainder and the clip trims it.
		for (i = 0; i < w / frameImages[1].getWidth() + 1; ++i) {
			ScreenCanvas.drawImage(g, frameImages[1], x + frameImages[1].getWidth() * i + 4, y);
			ScreenCanvas.drawImage(g, frameImages[7], x + frameImages[1].getWidth() * i + 4,
					y + h - frameImages[7].getHeight());
		}

		if (w > 8 && h > 8) {
			g.setClip(x, y + 3, w, h - 6);

			for (i = 0; i < h / frameImages[3].getHeight() + 1; ++i) {
				ScreenCanvas.drawImage(g, frameImages[3], x, y + frameImages[3].getHeight() * i);
				ScreenCanvas.drawImage(g, frameImages[5],
						x + w - frameImages[5].getWidth(), y + frameImages[5].getHeight() * i);
			}
		}

		if (w > 8 && h > 8) {
			// The clip is reset before the corners so they draw fully over the clipped edges. This
			// also leaves the full-screen clip for later drawing.
			g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
			ScreenCanvas.drawImage(g, frameImages[0], x, y);
			ScreenCanvas.drawImage(g, frameImages[2],
					x + w - frameImages[2].getWidth(), y);
			ScreenCanvas.drawImage(g, frameImages[6], x,
					y + h - frameImages[6].getHeight());
			ScreenCanvas.drawImage(g, frameImages[8],
					x + w - frameImages[8].getWidth(),
					y + h - frameImages[8].getHeight());
		}

	}


	// Splits "a|b|c|d|" into alternating entries of firsts and seconds
	private static void loadOptionPairs(String key, String[] firsts, String[] seconds) {
		String text = null;
		if (resourceLoader != null) {
			text = resourceLoader.getText(key);
		}

		// Falls back to commonPack when there is no resourceLoader or it has no such key.
		if (text == null) {
			text = commonPack.getText(key);
		}

		int start = 0;
		int count = 0;

		// The text must end with '|'. Anything after the last '|' is dropped. firsts and seconds
		// each need room for half the field count.
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '|') {
				if (count % 2 == 0) {
					firsts[count / 2] = new String(text.substring(start, i));
				} else {
					seconds[count / 2] = new String(text.substring(start, i));
				}

				++count;
				start = i + 1;
			}
		}

	}


	private static int readItemStat(int row, int col) {
		// A leading bytesPerCell-byte header is skipped. Each cell is a big-endian 16-bit value
		// whose high byte keeps its sign, so values are -32768..32767.
		int index = row * itemFieldCount * bytesPerCell + col * bytesPerCell + 1 * bytesPerCell;
		return armData[index] << 8 | armData[index + 1] & 255;
	}


	private static int readSkillStat(int row, int col) {
		int index = row * spellFieldCount * bytesPerCell + col * bytesPerCell + bytesPerCell;
		return spellData[index] << 8 | spellData[index + 1] & 255;
	}


	private static int readRoleStat(int row, int col) {
		// For example, readRoleStat(1, 2) reads bytes 42 and 43: 1*18*2 + 2*2 + 2.
		int index = row * charFieldCount * bytesPerCell + col * bytesPerCell + bytesPerCell;
		return charData[index] << 8 | charData[index + 1] & 255;
	}


	private void clearSelection(boolean heroSide) {
		if (heroSide) {
			// Battle state 1 for this hero kind and spell means the spell targeted every hero, so
			// all heroes are cleared.
			if (this.learnedSkills[heroes[this.heroQueue[0]].kind][this.spellMenu.getSelectedIndex()] == 1) {
				for (int i = 0; i < heroes.length; ++i) {
					heroes[i].targeted = false;
				}
			} else {
				heroes[this.selectedEnemy].targeted = false;
			}
		} else if (this.allSelected) {
			for (int i = 0; i < enemies.length; ++i) {
				enemies[i].targeted = false;
			}
		} else {
			enemies[this.selectedEnemy].targeted = false;
		}

		this.selectedEnemy = -1;
	}


	private void selectFirstEnemy() {
		busy = true;
		if (this.selectedEnemy == -1) {
			boolean searching = true;
			int index = 0;
			// Starts from index 0 and takes the first enemy that is not dying.
			while (searching) {
				if (!enemies[index].dying) {
					enemies[index].targeted = true;
					this.selectedEnemy = index;
					searching = false;
				} else {
					index++;
					if (index > enemies.length - 1) {
						index = 0;
					}
				}
			}
			this.battleMenu.active = false;
			this.battleMenu.focus();
			busy = false;
		}

	}


	private void syncPlayerPosition() {
		int x = this.entryTileX * this.tileWidth;
		int y = this.entryTileY * this.tileHeight;

		// Every history entry is filled with the same point so anything reading past positions
		// starts on the player's tile instead of old positions.
		for (int i = 0; i < 16; ++i) {
			this.positionHistory[i][0] = x;
			this.positionHistory[i][1] = y;
			this.positionHistory[i][2] = this.entryFacing;
		}

		player.posX = x;
		player.posY = y;
		this.repaint();
	}


	private void openSettingsMenu() {
		this.settingsMenu = new ItemGrid(null, colorLabels, 0, 0, 6, 1, 76);
		this.refreshSoundMenu();

		this.settingsMenu.centerVertically();
		this.settingsMenu.centerHorizontally();
		this.settingsMenu.cellW = 115;
		this.settingsMenu.focus();
		screenState = 75;

	}


	private static void drawColorBars(Graphics g, int x, int y) {
		int value = 0;

		for (int bar = 0; bar < 4; ++bar) {
			int barX = x;
			int barY = y + bar * 20;

			for (int level = 0; level < 255; level += 8) {
				switch (bar) {
				case 0:
					g.setColor(255 - level, 255 - level, 255 - level);
					value = alpha;
					break;
				case 1:
					g.setColor(level, 0, 0);
					value = redLevel;
					break;
				case 2:
					g.setColor(0, level, 0);
					value = greenLevel;
					break;
				case 3:
					g.setColor(0, 0, level);
					value = blue;
				}

				g.fillRect(barX, barY, 2, 8);
				barX += 2;
			}

			// Each bar is 32 steps of 2 px. The marker sits at value/8*2-2; for example, 133 gives
			// 30.
			g.drawImage(markerImage, x + value / 8 * 2 - 2, barY - 2, Graphics.TOP | Graphics.LEFT);
		}

	}


	private void moveSelection(Character[] targets, int direction) {
		boolean searching;
		if (this.selectedEnemy >= 0) {
			switch (direction) {
			case -2:
				targets[this.selectedEnemy].targeted = false;

				searching = true;
				while (searching) {
					// Direction -2 steps forward and -1 steps backward, wrapping at both ends and
					// skipping dying targets. Nothing happens while no target is selected.
					if (++this.selectedEnemy > targets.length - 1) {
						this.selectedEnemy = 0;
					}

					if (!targets[this.selectedEnemy].dying) {
						targets[this.selectedEnemy].targeted = true;
						searching = false;
					}
				}
				break;
			case -1:
				targets[this.selectedEnemy].targeted = false;

				searching = true;
				while (searching) {
					if (--this.selectedEnemy < 0) {
						this.selectedEnemy = targets.length - 1;
					}

					if (!targets[this.selectedEnemy].dying) {
						targets[this.selectedEnemy].targeted = true;
						searching = false;
					}
				}
			}
		}

	}


    public final void spawnWave(int x, int y, int count, int maxLife, int burstStyle, int life, boolean isA) {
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
        switch (burstStyle) {
            case 0:
                // The remainder can be negative, so abs keeps the index in 0..length-1. Mode 0
                // draws one random frame for the whole burst, while other modes animate through
                // every frame.
                int index = Math.abs(random.nextInt() % saFrameNames.length);
                ps = new ParticleSystem(commonPack.loadImage(saFrameNames[index]), count, life);
                ps.setAcceleration(0, 4);
                break;
            default:
                Image[] anim = new Image[saFrameNames.length];
                for (int i = 0; i < anim.length; i++) {
                    anim[i] = commonPack.loadImage(saFrameNames[i]);
                }
                ps = new ParticleSystem(anim, count, life);
                ps.setAcceleration(2, 2);
                break;
        }

        int sx, sy;
        for (int i = 0; i < count; i++) {
            if (!isA) {
                // Offsets range from -19 to 19. For the non-A set, sy is never positive.
                sx = (random.nextInt() % 20);
                sy = -1 * Math.abs(random.nextInt() % 20);
            } else {
                sx = random.nextInt() % 20;
                sy = random.nextInt() % 20;
            }

            // A maxLife of 0 makes this remainder throw an ArithmeticException.
            ps.emit(i, x, y, sx, sy, Math.abs(random.nextInt() % maxLife));
        }

        effectList.add(ps);
    }


    /**
     * Requires a non-empty queue (heroQueueEnd >= 0). The front unit's kind becomes available again
     * and its counter restarts before the queue shifts.
     */
    private void retireFrontUnit() {
        heroes[heroQueue[0]].targeted = false;
        fightMenuReady[heroes[heroQueue[0]].kind] = true;
        heroGauge[heroes[heroQueue[0]].kind] = 0;
        // Shift the queue one place towards its head.
        for (int i = 0; i < heroQueueEnd; i++) {
            heroQueue[i] = heroQueue[i + 1];
        }
        // The freed tail slot is marked -1 so it reads as empty.
        heroQueue[heroQueueEnd] = -1;
        heroQueueEnd--;
    }


    private String[] getSkillNames(int index, int heroSource)
    {
        String[] result;
        Character unit = null;
        
        if (heroSource == 0)
        {
            unit = (Character)heroList.getAt(index);
        }
        else
        {
            unit = heroes[index];
        }
        
        // lastSkillSlot holds the highest level reached for the kind. Below 0 there are no skills, and
        // level n yields n+1 names from learnedSkills, which has room for at most 5.
        int level = lastSkillSlot[unit.kind];
        if (level < 0)
            result = null;
        else
        {
            result = new String[level + 1];
            for (int i = 0; i < level + 1; i++)
                result[i] = skillNames[learnedSkills[unit.kind][i]];
        }

        return result;
    }


    private void openSkillMenu(int unit, int menuContext) {
        String[] strs = getSkillNames(unit, menuContext);

        spellMenu = new ItemGrid(null, strs, 20, 
                screenHeight - 108, 4, 1, 74);

        spellMenu.focus();
        spellMenu.active = true;
        screenState = 32;

        // Mode 0 shows the menu centered for an on-field member and uses state 37 instead of 32.
        if (menuContext == 0) {
            spellMenu.topMargin = 6 * 4;
            spellMenu.centerHorizontally();
            spellMenu.centerVertically();
            currentMember = unit;
            screenState = 37;
        }
    }


    private void initDetailMenu()
    {
        numberImage = commonPack.loadImage("/num.i");
        bagGrid = createItemGrid();
        bagGrid.originY = layoutY;
        bagGrid.titleLines = wrapText(" ", screenWidth - 40);
        bagGrid.focus();
        bagGrid.clamped = true;
        // The previous state is saved before switching so the panel can return to it.
        returnState = screenState;
        screenState = 23;
    }


    private void drawDetailPanel(Graphics g)
    {

        drawFrame(g, layoutX, layoutY, 128, 138, true);
        bagGrid.paint(g);
        // A slot of -1 is empty. A filled slot shows its name, then its text wrapped to 100 px on
        // 20 px lines starting 80 px down.
        if (itemSlots[bagGrid.getSelectedIndex()] >= 0) {
            g.drawString(armNames[itemSlots[bagGrid.getSelectedIndex()]], layoutX + 5, layoutY + 5, Graphics.TOP | Graphics.LEFT);
            String[] str = wrapText(armDescs[itemSlots[bagGrid.getSelectedIndex()]], 100);
            for (int i = 0; i < str.length; i++) {
                g.drawString(str[i], layoutX + 10, layoutY + 4 * 20 + i * 20, Graphics.TOP | Graphics.LEFT);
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

            u = (Character) actorPool.getAt(index);
            u.inParty = true;
            final int fSize = heroList.count;
            // If the last on-field member has a higher kind than the new one, the new one goes in
            // ahead of it, so that member is re-added last.
            if (fSize > 1) {
                Character selected = (Character) heroList.getAt(fSize - 1);
                if (selected.kind > u.kind) {
                    heroList.removeAt(fSize - 1);
                    heroList.add(u);
                    u = selected;
                }
            }
            heroList.add(u);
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
            heroList.removeAt(index);
            index = findRoleIndex(unit, 1);
            ((Character) actorPool.getAt(index)).inParty = false;
            ((Character) actorPool.getAt(index)).canMove = false;
            if (unit == 1) {
                setVariable("R1", 0);
            } else if (unit == 2) {
                setVariable("R2", 0);
            }
        }
    }


    private void loadIntroImage(String path, ResourceLoader rl) {
        splashImage = rl.loadImage(path);
        introPlaying = true;
        fadeAlpha = 0;
    }


    private void showRoleBubble(int bubbleRoleKind, String path, int frameWidth, int frameHeight, int bubbleTicks, int poolSearch) {
        Image img = commonPack.loadImage(path);
        // Falls back to the game resources when the image loader has nothing. Only the first frame
        // of the split image is kept.
        if (img == null) {
            img = resourceLoader.loadImage(path);
        }
        Image[] frames = splitImage(img, 0, frameWidth, frameHeight);
        talkBubbleImage = frames[0];

        ((Character) actorPool.getAt(findRoleIndex(bubbleRoleKind, poolSearch))).bubbleTimer = (byte) bubbleTicks;
    }


    private void setHeroBubble(int unit, boolean enabled) {
        int index = findRoleIndex(unit, 0);
        if (index < 0) {
            return;
        }
        if (enabled) {
            // For example, unit 0 loads "/1.i". Enabling sets the bubble timer to -1 and faces
            // left, and disabling clears both.
            talkBubbleImage = commonPack.loadImage("/" + (unit + 1) + ".i");
            ((Character) heroList.getAt(index)).bubbleTimer = -1;
            ((Character) heroList.getAt(index)).spriteHidden = true;
        } else {
            ((Character) heroList.getAt(index)).bubbleTimer = 0;
            ((Character) heroList.getAt(index)).spriteHidden = false;
        }
    }


    private void initRing(int kind, int col, int row, int spacing, String path, String key) {
        createRole(kind, 7, col, row, false, false, path, null);
        ringsOn = true;
        solveScript = key;
        ringSpacing = spacing;
        decorX = col * tileWidth;
        decorY = row * tileHeight;

        final int RING_COUNT = 7;
        // Each ring keeps a three-digit code in slot 0 and its digits in slots 1 to 3. Every code
        // starts at 0.
        ringCodes = new int[RING_COUNT][4];
        for (int i = 0; i < ringCodes.length; i++) {
            ringCodes[i][0] = 0;
        }

        ringX = new int[RING_COUNT];
        ringY = new int[RING_COUNT];
        ringW = new int[RING_COUNT];
        ringH = new int[RING_COUNT];
        ringColors = new int[]{15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709};
        selectedRing = RING_COUNT;
        // Ring i lies ringSpacing*(i+1) outside the decor on every side. With spacing 4, ring 0 is
        // 56 by 72 starting 4 px up and left, and ring 6 is 104 by 120 starting 28 px out.
        for (int i = 0; i < ringX.length; i++) {
            ringX[i] = decorX - ringSpacing * (i + 1);
            ringY[i] = decorY - ringSpacing * (i + 1);
            ringW[i] = decorWidth + ringSpacing * 2 * (i + 1);
            ringH[i] = decorHeight + ringSpacing * 2 * (i + 1);
        }
    }


    /**
     * Splits the code in slot 0 into hundreds, tens and ones in slots 1 to 3. For example, 120
     * becomes 1, 2, 0. A negative id is ignored.
     */
    private void updateDigits(int ringIndex) {
        if (ringIndex >= 0) {
            ringCodes[ringIndex][1] = ringCodes[ringIndex][0] / 100;
            ringCodes[ringIndex][2] = (ringCodes[ringIndex][0] - ringCodes[ringIndex][1] * 100) / 10;
            ringCodes[ringIndex][3] = ringCodes[ringIndex][0] - ringCodes[ringIndex][1] * 100 - ringCodes[ringIndex][2] * 10;
        }
    }


    /**
     * Steps one digit of ring id's three-digit code through 0, 1, 2 and back to 0, then rebuilds
     * the code and the ring's color. Index 1 is hundreds, 2 is tens and 3 is ones. Index 0 has no
     * lasting effect because slot 0 is rebuilt from the digits.
     */
    private void incrementDigit(int id, int index) {
        updateDigits(id);
        ringCodes[id][index] = ringCodes[id][index] + 1;
        if (ringCodes[id][index] > 2) {
            ringCodes[id][index] = 0;
        }
        ringCodes[id][0] = ringCodes[id][1] * 100 + ringCodes[id][2] * 10 + ringCodes[id][3];

        // Each digit picks a channel level; pack the three into an RGB color.
        int[] temp = new int[3];
        // Each digit of the code (0 to 2) picks a channelLevels level, which is shifted into red, green
        // or blue. For example, code 210 gives 0xff, 0x7d and 0x01, so the color is 0xFF7D01.
        for (int j = 0; j < temp.length; j++) {
            temp[j] = channelLevels[ringCodes[id][j + 1]]
                    << (8 * ((temp.length - 1) - j));
        }
        int sum = 0;
        for (int j = 0; j < temp.length; j++) {
            sum |= temp[j];
        }

        ringColors[id] = sum;
    }


    private void startCatchGame() {
        catchActive = true;

        // Seven slots to match the seven rings. A redirect of -1 means none.
        itemCells = new int[7];
        uncaught = new boolean[7];
        for (int i = 0; i < 7; i++) {
            itemCells[i] = -1;
            uncaught[i] = true;
        }

    }


    private void showSystemMenu()
    {
        // The grid gets a copy so the shared static labels are not handed to it.
        String newItems[] = new String[SYSTEM_MENU_ITEMS.length];
        for (int i = 0; i < SYSTEM_MENU_ITEMS.length; i++)
            newItems[i] = SYSTEM_MENU_ITEMS[i];

        pauseMenu = new ItemGrid(null, newItems, 0, 0, 4, 1, 20 * 4);
        pauseMenu.centerVertically();
        pauseMenu.centerHorizontally();
        screenState = 18;
    }


    private void renderCache() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        int firstCol = getFirstColumn();
        int firstRow = getFirstRow();
        // The last-column and last-row values are used as counts from the first column and row.
        // The whole window is redrawn, and its origin is kept in bufferColumn and bufferRow.
        int cols = getVisibleColumns();
        int rows = getVisibleRows();
        for (int y = firstRow; y < firstRow + rows; y++) {
            for (int x = firstCol; x < firstCol + cols; x++) {
                drawTile(g, x, y, firstCol, firstRow);
            }
        }

        bufferColumn = firstCol;
        bufferRow = firstRow;
    }


    private void reinitSlots() {
        startCatchGame();
    }


    private void releaseCache() {
        // A null cloud image means the cache is already released, so repeated calls do nothing.
        if (ballImage == null) {
            return;
        }

        ballImage = null;
        markerFrames = null;
        fireFrames = null;
        itemLabels = null;
        markerTips = null;
        firesShown = 0;
        markerSteps = 0;
        canCatch = true;
        onMarkerTile = false;
        markerStepPending = false;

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


    private Image[] getBagIcons() {
        int length = 0;
        // Rebuilds itemSlots as a compact list of indices whose map cell is at least 5 and whose
        // count is positive. The rest of the list becomes -1.
        for (int i = 0; i < itemCounts.length; i++) {
            itemSlots[i] = -1;
            if (readItemStat(i, itemTypeColumn) >= 5
                    && itemCounts[i] > 0) {
                itemSlots[length] = (byte) i;
                length++;
            }
        }
        if (length > 0) {
            Image[] images = new Image[length];
            // The 16x16 arm icon sheet is split only once and then reused.
            if (tileImages[1] == null) {
                tileImages[1] = ScreenCanvas.splitImage(commonPack.loadImage("/arm.i"), 0, 16, 16);
            }
            for (int i = 0, j = itemSlots[0]; j < itemCounts.length; j++) {
                if (itemCounts[j] > 0) {
                    images[i] = tileImages[1][j];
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
        for (int i = positionHistory.length - 1; i > 0; i--) {
            positionHistory[i][0] = positionHistory[i - 1][0];
            positionHistory[i][1] = positionHistory[i - 1][1];
            positionHistory[i][2] = positionHistory[i - 1][2];
        }
        positionHistory[0][0] = player.posX;
        positionHistory[0][1] = player.posY;
        positionHistory[0][2] = player.action;
    }


    private boolean hasBagItems() {
        boolean anyUsable = false;
        // Uses the same unlock test as getBagIcons without rebuilding itemSlots.
        for (int i = 0; i < itemCounts.length; i++) {
            if (readItemStat(i, itemTypeColumn) >= 5
                    && itemCounts[i] > 0) {
                anyUsable = true;
            }
        }
        return anyUsable;
    }


    private void steerRole(Character unit) {
        // Only units in view act. The choice is made once per direction: on-field units chase,
        // others move randomly, and a blocked unit goes to state 1.
        if (isInView(unit)) {
            for (int i = 0; i < unit.directions.length; i++) {
                if (canMoveRole(unit)) {
                    if (!unit.inParty) {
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


    private void runScriptFile(String path)
    {
        // A null path skips parsing, but garbage collection still runs.
        if (path != null)
            parseScript(resourceLoader, path);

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
