import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends ScreenCanvas implements Runnable {
	public static boolean flags[] = new boolean[5];

	public boolean isActive;

	public static byte phase = 0;

	public static byte STATE_SELECT = 10;

	public static byte STATE_DETAIL = 20;

	public static int counter = 0;

	public static int designWidth = 600;

	public static int designHeight = 900;

	public static int maxTime = 1200;

	public static int countdown = 0;

	public static boolean started = false;

	public static boolean inBattle = false;

	public static boolean exitRequested = false;

	public static boolean paused = false;

	public static byte mode = 0;

	public static boolean menuPaused = false;

	public static boolean scriptPaused = false;

	public static boolean gameOver = false;

	public static Image[] menuImages;

	public static Image titleImage;

	public static Image panelImage;

	public static Image cursorImage;

	public Image backImage;

	public static int elapsedTime;

	public static boolean inSpecialMode = false;

	public static boolean buffActive = false;

	public static boolean dialogMode = false;

	public static boolean shaking = false;

	public static boolean blinkOn = false;

	public boolean busy = false;

	public int frameRate = 100;

	public static byte maxSprites = 20;

	public int tick1sub = 0;

	public static Image[] spriteImages = new Image[maxSprites];

	public int offsetX;

	public int offsetY;

	public int selection = 0;

	public static SoundPlayer soundPlayer;

	public static SoundPlayer loopSound;

	public static Image adImage;

	public Image bufferImage;

	public Image armorImage;

	public Image overlayImage;

	public Image underlayImage;

	public Image barImage;

	public Image arrowImage3;

	public static ResourcePack resourceLoader;

	public static ResourcePack imageLoader;

	public static byte cacheSize;

	public static byte maxNames = 12;

	public static String cacheKeys[] = new String[maxNames];

	public static Image[][] cacheImages = new Image[maxNames][1];

	public int frameIndex;

	public Image[] iconImages;

	public static Actor player;

	public static ObjectList actorPool = new ObjectList(30);

	public static ObjectList heroList = new ObjectList(3);

	public byte bytesPerCell2 = 2;

	public static int scrollX2;

	public static int scrollY2;

	public String currentCommand;

	public String dialogLines[];

	public int[] eventIds;

	public byte[] eventFlags;

	public int mapCols;

	public int mapRows;

	public int tileWidth;

	public int tileHeight;

	public int cursorStep;

	public int cursorLimit;

	public static boolean bagFull;

	public static boolean rightHeld;

	public static boolean fadeOn;

	public static boolean flashOn;

	public int readPos;

	public String currentLevel = null;

	public int textIndex;

	public String dialogBody;

	public String inputText = new String(" ");

	public int frameCount;

	public boolean canTrade;

	public int initialScrollX;

	public int initialScrollY;

	public int focusX;

	public int focusY;

	public int lastPlayerW;

	public int lastPlayerH;

	public byte lastState;

	public int itemCursor;

	public int savedH;

	public int attackTarget;

	public int defendTarget;

	public boolean battleWon;

	public boolean equipOpen;

	public int chargeTicks;

	public boolean autoFight;

	public boolean autoRepeat = true;

	public Image actorFrames[];

	public int ammo = 30;

	public static byte[][] cellFlags = new byte[3][5];

	public int[][] positionHistory = new int[16][3];

	public static byte[] itemSlots;

	public static int[] itemCounts;

	public int[] defenseStats = new int[3];

	public int[] lv2 = new int[3];

	public int[] atkValues = new int[3];

	public static int baseStrength[] = new int[3];

	public static int countsB[] = new int[3];

	public static int attackSpeed[] = new int[3];

	public static int countsC[] = new int[3];

	public static int countsD[] = new int[3];

	public static int armorValue[] = new int[3];

	public int attackBase[] = new int[3];

	public int cooldownValue[] = new int[3];

	public static int lv[] = new int[3];

	private static int commandIndex;

	private static ObjectList commandQueue;

	public static int idleLimit = 46;

	public static int phase2;

	public static String pendingCommand;

	public ObjectList effectList = new ObjectList(20);

	public byte[][] battleState = new byte[3][5];

	public byte[] formation = new byte[3];

	public boolean battleLost = false;

	public static Image altImage;

	public boolean autoStand;

	public boolean autoHeal;

	public int bulletCount;

	public boolean attackActive;

	public int saveSlots;

	public int waitTicks;

	public int animOffset;

	public int animCounter;

	public int savedH2;

	public Image[] iconFrames;

	public boolean bagOpen;

	public int savedW2 = 0;

	public boolean continueGame;

	public boolean gaugeDrag;

	public byte difficulty2 = 0;

	public static Sprite cursorSprite;

	public static final String[] wrapText(String text, int maxLen) {
		int start = 0;
		int breakPos = 0;
		int lineWidth = 0;
		final ObjectList lines = new ObjectList(90);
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
			as[i] = (String) lines.getByKey(i);

		}
		return as;
	}

	private void resetGame(boolean flag) {
		if (loopSound == null)
			loopSound = new SoundPlayer("/ft.o", -1);
		this.continueGame = flag;
		if (!gaugeDrag)
			soundPlayer.play();
		gaugeDrag = false;
		buffActive = false;
		mode = 0;
		dialogMode = false;
		inSpecialMode = false;
		inBattle = false;
		exitRequested = false;
		paused = false;
		phase = 0;
		menuPaused = false;
		scriptPaused = false;
		elapsedTime = 0;
		started = true;
		countdown = 30;
		for (int i = 0; i < 5; i++)
			GameScreen.flags[i] = false;
		player = new Actor(0, 0);
		player.onField = true;
		for (int i = 0; i < 3; i++) {
			this.defenseStats[i] = 0;
			this.lv2[i] = 0;
			this.atkValues[i] = 1;
			baseStrength[i] = baseStat(i, 2);
			countsB[i] = baseStrength[i];
			attackSpeed[i] = baseStat(i, 3);
			countsC[i] = attackSpeed[i];
			countsD[i] = baseStat(i, 4);
			armorValue[i] = baseStat(i, 5);
			this.attackBase[i] = baseStat(i, 7);
			this.cooldownValue[i] = baseStat(i, 8);
			lv[i] = i;
		}
		// Unit 0 starts ahead of the others: level 2, defense 700 and lv2 1333.
		this.atkValues[0] = 2;
		this.defenseStats[0] = 700;
		this.lv2[0] = 1333;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++)
				this.battleState[i][j] = -1;

			this.formation[i] = -1;
		}
		adImage = imageLoader.loadImage("/ad.i");
		scrollY2 = 0;
		scrollX2 = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 5; j++)
				cellFlags[i][j] = -1;

		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
			itemSlots[i] = -1;
		}

		initScript();
		if (!flag) {
			loadImages(imageLoader, "/start.s");
			return;
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("S1", true);
			// With no saved record the fresh defaults set above stand.
			if (recordStore.getNumRecords() <= 0) {
				phase2 = 3;
				recordStore.closeRecordStore();
				return;
			}

			phase2 = 5;
			commandQueue.clear();
			this.saveSlots = 0;
			System.gc();
			inputText = " ";
			refreshDisplay();
			byte abyte0[] = recordStore.getRecord(1);

			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					abyte0);
			DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);

			// The field order from here to the flags must match saveGame exactly, since the record
			// carries no field names or version.
			short up_size = datainputstream.readShort();

			// The count comes from the record; saveGame writes idleLimit here, so it matches the
			// entries it wrote.
			for (int j = 0; j < up_size; j++) {
				int increaseAmount1 = datainputstream.readInt();
				soundVolumes[j] = increaseAmount1;
			}

			scrollX2 = datainputstream.readShort();
			scrollY2 = datainputstream.readShort();
			player.posX = datainputstream.readShort();
			player.posY = datainputstream.readShort();
			player.velX = datainputstream.readShort();
			player.velY = datainputstream.readShort();
			player.action = datainputstream.readByte();
			this.frameRate = datainputstream.readInt();
			this.initialScrollX = scrollX2;
			this.initialScrollY = scrollY2;
			// The length is one signed byte, the same single byte saveGame writes before the
			// string.
			byte abyte3[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte3);
			this.dialogBody = new String(abyte3);
			byte abyte4[] = new byte[datainputstream.readByte()];
			datainputstream.read(abyte4);
			String s = new String(abyte4);
			this.ammo = datainputstream.readInt();
			for (int i = 0; i < itemCounts.length; i++)
				itemCounts[i] = datainputstream.readInt();

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++)
					cellFlags[i][j] = datainputstream.readByte();

				for (int j = 0; j < 5; j++)
					this.battleState[i][j] = datainputstream.readByte();

				this.formation[i] = datainputstream.readByte();
				this.defenseStats[i] = datainputstream.readInt();
				this.lv2[i] = datainputstream.readInt();
				this.atkValues[i] = datainputstream.readByte();
				baseStrength[i] = datainputstream.readInt();
				countsB[i] = datainputstream.readInt();
				attackSpeed[i] = datainputstream.readInt();
				countsC[i] = datainputstream.readInt();
				countsD[i] = datainputstream.readInt();
				armorValue[i] = datainputstream.readInt();
				this.attackBase[i] = datainputstream.readInt();
				this.cooldownValue[i] = datainputstream.readInt();
				lv[i] = datainputstream.readInt();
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
			if (elapsedTime < designWidth)
				elapsedTime = 1;
			// For example, 750 becomes 600 and 1000 becomes 900; values of maxTime + 2 and above
			// are left as they are.
			if (elapsedTime >= designWidth && elapsedTime < designHeight)
				elapsedTime = designWidth;
			else if (elapsedTime >= designHeight && elapsedTime < maxTime + 2)
				elapsedTime = designHeight;
			this.focusX = player.posX;
			this.focusY = player.posY;
			this.lastPlayerW = player.velX;
			this.lastPlayerH = player.velY;
			this.lastState = player.action;
			this.itemCursor = this.offsetX;
			this.savedH = this.offsetY;
			commandIndex = 0;
			// Both queued commands are rebuilt from the loaded strings, so they run after the map
			// state is restored.
			commandQueue.add(new StringBuffer().append("M")
					.append(this.dialogBody).toString());
			commandQueue.add(new StringBuffer().append("6")
					.append(s).toString());
			datainputstream.close();
			recordStore.closeRecordStore();
			System.gc();
			phase2 = 3;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	private void saveGame() {
		try {
			// Opening with create before deleting means the delete never fails on a missing store,
			// and the rebuilt store holds one record, which resetGame reads as record 1.
			RecordStore store = RecordStore.openRecordStore("S1", true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore("S1");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

			dataOutputStream.writeShort(idleLimit);
			for (int i = 0; i < idleLimit; i++)
				dataOutputStream.writeInt(soundVolumes[i]);

			dataOutputStream.writeShort(scrollX2);
			dataOutputStream.writeShort(scrollY2);
			dataOutputStream.writeShort(player.posX);
			dataOutputStream.writeShort(player.posY);
			dataOutputStream.writeShort(player.velX);
			dataOutputStream.writeShort(player.velY);
			dataOutputStream.writeByte(player.action);
			dataOutputStream.writeInt(this.frameRate);

			byte[] abyte0 = this.dialogBody.getBytes();
			// Each string is written as one length byte followed by its getBytes output; resetGame
			// reads the same layout back.
			dataOutputStream.writeByte(this.dialogBody.length());
			dataOutputStream.write(abyte0);
			abyte0 = this.currentCommand.getBytes();
			dataOutputStream.writeByte(this.currentCommand.length());
			dataOutputStream.write(abyte0);
			dataOutputStream.writeInt(this.ammo);
			for (int i = 0; i < GameScreen.itemCounts.length; i++)
				dataOutputStream.writeInt(itemCounts[i]);

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++)
					dataOutputStream.writeByte(cellFlags[i][j]);

				for (int j = 0; j < 5; j++)
					dataOutputStream.writeByte(this.battleState[i][j]);

				dataOutputStream.writeByte(this.formation[i]);
				dataOutputStream.writeInt(this.defenseStats[i]);
				dataOutputStream.writeInt(this.lv2[i]);
				dataOutputStream.writeByte(this.atkValues[i]);
				dataOutputStream.writeInt(baseStrength[i]);
				dataOutputStream.writeInt(countsB[i]);
				dataOutputStream.writeInt(attackSpeed[i]);
				dataOutputStream.writeInt(countsC[i]);
				dataOutputStream.writeInt(countsD[i]);
				dataOutputStream.writeInt(armorValue[i]);
				dataOutputStream.writeInt(this.attackBase[i]);
				dataOutputStream.writeInt(this.cooldownValue[i]);
				dataOutputStream.writeInt(lv[i]);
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
			store = RecordStore.openRecordStore("S1", true);
			abyte0 = outputStream.toByteArray();

			store.addRecord(abyte0, 0, abyte0.length);
			store.closeRecordStore();
			outputStream.close();
			dataOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message and canTrade are set whether or not the write above succeeded.
		showMessage("游戏已保存", 2000);
		this.canTrade = true;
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

	public final static Image[] loadFrames(ResourcePack resManager,
			String imgFileName, int cellWidth, int cellHeight) {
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
					0, cellWidth, cellHeight);
			cacheSize++;
			images1 = cacheImages[cacheSize - 1];
		} else {
			// A cached slot emptied elsewhere is reloaded under the same name; a hit keeps the
			// cell size of the first load.
			Image[] images = cacheImages[idx];
			if (images == null)
				cacheImages[idx] = splitImage(
						resManager.loadImage(imgFileName), 0, cellWidth, cellHeight);
			images1 = cacheImages[idx];
		}
		return images1;
	}

	private int computeUpgradeCost(int i) {
		// Levels 0 to 2 have fixed costs that ignore lv2.
		if (this.atkValues[i] == 0)
			return 100;
		if (this.atkValues[i] == 1)
			return 250;
		if (this.atkValues[i] == 2)
			return 700;
		if (this.atkValues[i] > 2 && this.atkValues[i] < 7)
			return lv2[i] * (200 - (this.atkValues[i] - 3) * 10) / 105;
		if (this.atkValues[i] >= 7 && this.atkValues[i] <= 10)
			return lv2[i] * (175 - (this.atkValues[i] - 6) * 8) / 105;
		if (this.atkValues[i] >= 11 && this.atkValues[i] < 20)
			return lv2[i] * (155 - (this.atkValues[i] - 10) * 5) / 102;
		if (this.atkValues[i] >= 20 && this.atkValues[i] < 30)
			return lv2[i] * (130 - (this.atkValues[i] - 19) * 2) / 105;
		else
			return lv2[i] * 102 / 100;
	}

	private void upgradeUnit(int i) {
		// The cost is computed from the level before the increment below.
		this.lv2[i] = this.computeUpgradeCost(i);
		this.atkValues[i]++;
		final int ai[] = new int[4];
		switch (i) {
		case 0:
			ai[0] = 105;
			ai[1] = 102;
			ai[2] = 105;
			ai[3] = 104;
			break;
		case 1:
			ai[0] = 104;
			ai[1] = 102;
			ai[2] = 104;
			ai[3] = 103;
			break;
		case 2:
			ai[0] = 103;
			ai[1] = 104;
			ai[2] = 103;
			ai[3] = 102;
			break;
		}
		// remove the equipment bonuses before scaling the stats
		for (int j = 0; j < 4; j++) {
			applyBonus(i, cellFlags[i][j], j, -1);
		}
		int l = 100;
		// Level 50 falls in this first range, so the 108/105 range really covers 51 to 59; levels
		// 60 to 69 match no range and keep the per-unit percentages over 100.
		if (this.atkValues[i] > 40 && this.atkValues[i] <= 50) {
			ai[0] = 101;
			ai[1] = 101;
			ai[2] = 101;
			ai[3] = 101;
		} else if (this.atkValues[i] >= 50 && this.atkValues[i] < 60) {
			ai[0] = 108;
			ai[1] = 108;
			ai[2] = 108;
			ai[3] = 108;
			l = 105;
		} else if (this.atkValues[i] >= 70 && this.atkValues[i] < 90) {
			ai[0] = 108;
			ai[1] = 108;
			ai[2] = 108;
			ai[3] = 108;
			l = 106;
		} else if (this.atkValues[i] >= 90 && this.atkValues[i] < 120) {
			ai[0] = 121;
			ai[1] = 121;
			ai[2] = 121;
			ai[3] = 121;
			l = 120;
		} else if (this.atkValues[i] >= 120) {
			ai[0] = 201;
			ai[1] = 201;
			ai[2] = 201;
			ai[3] = 201;
			l = 200;
		}
		// Multiplying before dividing keeps precision with integer maths; 1000 at level 55 becomes
		// 1000 * 108 / 105 = 1028.
		countsB[i] = countsB[i] * ai[0] / l;
		countsC[i] = countsC[i] * ai[1] / l;
		this.attackBase[i] = this.attackBase[i] * ai[2] / l;
		this.cooldownValue[i] = this.cooldownValue[i] * ai[3] / l;
		// put the equipment bonuses back on
		for (int k = 0; k < 4; k++) {
			applyBonus(i, cellFlags[i][k], k, 1);
		}

		// These copies take the scaled values with the equipment bonuses already back on.
		baseStrength[i] = countsB[i];
		attackSpeed[i] = countsC[i];
	}

	private boolean switchLevel(String s) {
		this.currentLevel = s;
		// If this pack is already loaded, nothing is reloaded; inputText starts as " ", so the
		// first real name always loads.
		if (this.inputText.compareTo(s) == 0)
			return true;
		// The old tiles and caches are released before the new pack is built, which lowers peak
		// memory.
		freeTiles();
		clearCaches();
		resourceLoader = null;
		System.gc();
		this.inputText = s;
		resourceLoader = new ResourcePack(s);
		setState(3);
		return true;
	}

	private int getFirstColumn() {
		if (this.tileWidth <= 0)
			return 0;
		else
			return Math.abs(scrollX2) / this.tileWidth;
	}

	private int getFirstRow() {
		if (this.tileHeight <= 0)
			return 0;
		else
			return Math.abs(scrollY2) / this.tileHeight;
	}

	// number of columns to draw
	private int getLastColumn() {
		// One extra column covers a partly shown tile unless the map's right edge meets the screen
		// edge exactly; with a 240 screen and 16 tiles that gives 15 or 16.
		if (this.mapCols * this.tileWidth + scrollX2 == ScreenCanvas.screenWidth)
			return this.cursorStep;
		else
			return this.cursorStep + 1;
	}

	// number of rows to draw
	private int getLastRow() {
		// This does the same for rows against the screen height.
		if (this.mapRows * this.tileHeight + scrollY2 == ScreenCanvas.screenHeight)
			return this.cursorLimit;
		else
			return this.cursorLimit + 1;
	}

	// tile id at (x, y) on the given layer
	private int getTileValue(int x, int y, int level) {
		// Each cell holds two bytes, one per layer, after the four header bytes; with 20 columns,
		// x 3, y 2 and layer 1 give (40 + 3) * 2 + 1 + 4 = 91.
		return Math.abs(this.eventFlags[(this.mapCols * y + x) * 2 + level
				+ 4]);
	}

	private byte readByte() {
		// Values are signed bytes, so header fields above 127 read as negative.
		final byte byte0 = this.eventFlags[this.readPos];
		this.readPos++;
		return byte0;
	}

	private boolean loadMap(String mapName, String s2) {
		setState(4);
		scrollY2 = 0;
		scrollX2 = 0;
		this.offsetY = 0;
		this.tick1sub = 0;
		this.offsetX = 0;
		this.barImage = null;
		this.arrowImage3 = null;
		this.autoRepeat = true;
		clearCaches();
		GameScreen.spriteImages = new Image[maxSprites];
		cursorSprite = null;
		this.effectList.clear();
		flashOn = false;
		fadeOn = false;
		rightHeld = false;
		bagFull = false;
		this.bagOpen = false;
		this.equipOpen = false;
		this.autoFight = false;
		this.autoHeal = false;
		this.autoStand = false;
		this.attackActive = false;
		blinkOn = false;
		shaking = false;
		this.battleWon = false;
		this.battleLost = false;
		GameScreen.scrollY2 = 0;
		GameScreen.scrollX2 = 0;
		this.animCounter = 0;
		this.animOffset = 0;
		this.chargeTicks = 0;
		this.savedH2 = 0;
		this.savedW2 = 0;
		this.bulletCount = 0;
		player.speed = 4;
		this.bufferImage = null;
		this.armorImage = null;
		this.actorFrames = null;
		altImage = null;
		this.iconFrames = null;
		this.eventFlags = null;
		System.gc();
		this.currentCommand = pendingCommand;
		this.dialogLines = null;
		this.frameCount = 0;
		releaseCache();
		player.reset();
		// After clearCaches emptied both lists, the player is always their first entry.
		GameScreen.actorPool.add(player);
		GameScreen.heroList.add(player);
		this.readPos = 0;
		this.eventFlags = resourceLoader.loadBytes(mapName);
		this.mapCols = this.readByte();
		this.mapRows = this.readByte();
		this.tileWidth = this.readByte();
		this.tileHeight = this.readByte();
		// skip the tile layers
		this.readPos += this.mapCols * this.mapRows * this.bytesPerCell2;
		final byte byte0 = this.readByte();
		this.dialogLines = new String[byte0];
		this.eventIds = new int[byte0];
		int l = 0;
		for (int j = 0; j < byte0; j++) {
			// Java evaluates the left operand first, so the high byte is read first; bytes 0x01
			// 0x2C give id 300.
			final int k = this.readByte() << 8 | this.readByte() & 0xff;
			final byte byte1 = this.readByte();
			this.eventIds[l] = k;
			final String s3 = new String(this.eventFlags, this.readPos, byte1);
			this.readPos += byte1;
			this.dialogLines[l] = s3;
			l++;
		}

		loadTileset(s2);
		// barImage and arrowImage3 are made one tile larger than the screen so partial edge tiles
		// fit.
		this.cursorStep = ScreenCanvas.screenWidth / this.tileWidth;
		this.cursorLimit = ScreenCanvas.screenHeight / this.tileHeight;
		if (this.barImage == null) {
			this.barImage = Image.createImage((this.cursorStep + 1) * this.tileWidth,
					(this.cursorLimit + 1) * this.tileHeight);
		}
		if (this.arrowImage3 == null) {
			this.arrowImage3 = Image.createImage((this.cursorStep + 1) * this.tileWidth,
					this.tileHeight);
		}
		this.defendTarget = this.attackTarget = 0;
		setState(3);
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
			rotateMembersForward();
			mode = 1;
		} else if (mode == 2) {
			rotateMembersForward();
			rotateMembersForward();
			mode = 2;
		}
		// The elapsed time is snapped with the same stage rule resetGame uses.
		if (elapsedTime < designWidth)
			elapsedTime = 1;
		if (elapsedTime >= designWidth && elapsedTime < designHeight)
			elapsedTime = designWidth;
		else if (elapsedTime >= designHeight && elapsedTime < maxTime + 2)
			elapsedTime = designHeight;
		GameScreen.gameOver = true;
		refreshActorImages();
		GameScreen.gameOver = false;
		if (dialogMode)
			player.speed = 8;
		return true;
	}

	private void freeTiles() {
		this.iconImages = null;
		System.gc();
	}

	private void loadTileset(String img) {
		freeTiles();
		Image image = resourceLoader.loadImage(img);
		// If the level pack yields no image, the shared imageLoader is tried next.
		if (image == null)
			image = imageLoader.loadImage(img);
		this.iconImages = splitImage(image, 0, this.tileWidth,
				this.tileHeight);
		System.gc();
	}

	private int findTileIndex(int ai) {
		for (int i = 0; i < this.eventIds.length; i++) {
			// This returns the first entry whose id matches and has text, or -1.
			if (ai == this.eventIds[i] && this.dialogLines[i] != null)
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
}
