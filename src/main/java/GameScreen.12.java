import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {
	public static boolean[] flags = new boolean[5];

	public static byte STATE_SELECT = 10;

	public static byte STATE_DETAIL = 20;

	public static int maxTime = 1200;

	public static int stage = 0;

	public static boolean gameOver = false;

	public static byte mode = 0;

	public static boolean paused = false;

	public static Image backgroundImage;

	public static Image cursorImage;

	public static Image backgroundImage2;

	public Image imgFrame;

	public int animTick = 0;

	public static Image[] spriteImages = new Image[GameScreen.maxSprites];

	public static int[] spriteX = new int[GameScreen.maxSprites];

	public static int[] spriteY = new int[GameScreen.maxSprites];

	public static int alpha = 133;

	public static int colorGreen = 0;

	public static int colorBlue = 0;

	public static int blue = 0;

	public static int packedColor = alpha * 16777216 + colorGreen * 65536 + colorBlue * 256 + blue;

	public static int[] menuPositions = { 100, 81, 62, 102, 86 };

	public static byte[] cellTypes;

	public static byte[] armData;

	public static byte[] cellFlags2;

	public static byte mapCols = 18;

	public static byte bytesPerCell = 2;

	public static byte maskWidth = 10;

	public static byte maskHeight = 6;

	public static final String[] colorLabels = { //
			"透明：", "红：", "绿：", "蓝：", "音效：", "恢复默认值"//
	};

	public static final String[] confirmOptions = { "好的我掏钱", "还是算了吧" };

	public static final String[] shieldCancelOptions = { "取消防护罩", "暂时不取消" };

	public static final String[] shieldOnTexts = { "开启防护罩", "暂时不使用" };

	public static final String[] revertWolfOptions = { "变回半人狼", "现在不变身" };

	public static final String[] becomeHumanOptions = { "变为真人狼", "现在不变身" };

	public static final String[] normalTexts = { "变回正常人", "暂时不变身" };

	public static final String[] shrinkOptions = { "使用缩身术", "暂时不变身" };

	public static byte screenState;

	public static MidiPlayer midiPlayer;

	public static Image[] frameImages;

	public static Image adImage;

	public static ResourceLoader resourceLoader;

	public static ResourceLoader imageLoader;

	public int bannerY;

	public int autoMode;

	public static Character player;

	public static BoundedSlots actorPool = new BoundedSlots(30);

	public static Character[] heroes;

	public static Character[] enemies;

	public static int scrollX2;

	public static int scrollY2;

	public String currentCommand;

	public int scriptIndex;

	public int scriptCount;

	public int tileWidth;

	public int tileHeight;

	public static boolean busy;

	public static Random random = new Random();

	public static byte slotCount = 5;

	public static boolean[] slotUsed = new boolean[slotCount];

	public static int[] effectX2 = new int[slotCount];

	public static int[] effectY = new int[slotCount];

	public static byte[] effectFrame = new byte[slotCount];

	public static byte[][] cellFlags = new byte[3][5];

	public int[][] positionHistory = new int[16][3];

	public ItemGrid colorMenu;

	public ItemGrid confirmMenu;

	public ItemGrid exitMenu;

	public ItemGrid helpMenu;

	public ItemGrid battleMenu;

	public ItemGrid spellMenu;

	private static int lastMapId;

	private static BoundedSlots cachePool;

	public static int idleLimit = 46;

	public static int phase2;

	public int[] attackerIndexes;

	public int selectedEnemy = -1;

	public int animPhase;

	public int animEnd;

	public int animStart;

	public byte[][] battleState = new byte[3][5];

	public int version;

	public int scriptFlag;

	public boolean allSelected = false;

	private void addLoadedImage(String name, int x, int y) {
		// animTick is the next free index into the sprite arrays and grows by one per image.
		spriteImages[animTick] = resourceLoader.getImage(name);
		spriteX[animTick] = x;
		spriteY[animTick] = y;
		animTick++;
	}

	private static void addSlot(int x, int y) {
		int slot = 0;
		// When every slot is in use, slot 0 is overwritten.
		for (int i = 0; i < slotCount; i++) {
			if (!slotUsed[i]) {
				slot = i;
				break;
			}
		}
		effectX2[slot] = x;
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
	private static void findMenuIndex(String label) {
		// Matching is case-insensitive. If no line matches, lastMapId keeps its old value.
		for (int i = 0; i < cachePool.count; ++i) {
			String line = ((String) cachePool.getByKey(i)).toLowerCase();
			label = label.toLowerCase();
			if (line.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
				lastMapId = i;
				return;
			}
		}
	}

	private static int indexOfName(String name) {
		// Only the first idleLimit names are searched. Matching ignores case, and -1 means
		// unknown.
		for (int i = 0; i < idleLimit; ++i) {
			if (soundNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}

		return -1;
	}

	private static int valueOfName(String name) {
		// Unknown names give 0, which callers cannot tell apart from a stored 0.
		for (int i = 0; i < idleLimit; ++i) {
			if (soundNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return soundVolumes[i];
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
	 * Runs one script line per call while phase2 is 3. After the last line it moves to phase 5 and
	 * frees the script lines.
	 */
	private void updateMenuSequence() {
		if (phase2 == 3) {
			if (lastMapId < cachePool.count) {
				this.runCommand((String) cachePool.getByKey(lastMapId));
				++lastMapId;
			} else {
				phase2 = 5;
				cachePool.clear();
				this.version = 0;
				System.gc();
			}
		}

	}

	private static void setState(int state) {
		phase2 = state;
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
		int count = confirmOptions.length;
		String[] opts = new String[count];

		for (int i = 0; i < opts.length; i++) {
			opts[i] = confirmOptions[i];
		}

		this.confirmMenu = new ItemGrid((Image) null, opts, 0, 40, 2, 1, 78);
		screenState = 122;
	}

	private void initTransformMenu() {
		String[] itemText = null;
		if (mode == 0) {
			itemText = new String[revertWolfOptions.length];

			for (int i = 0; i < revertWolfOptions.length; i++) {
				itemText[i] = revertWolfOptions[i];
			}

			this.exitMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 78);
		}

		if (mode == 1) {
			itemText = new String[normalTexts.length];

			for (int i = 0; i < normalTexts.length; i++) {
				itemText[i] = normalTexts[i];
			}

			this.exitMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 78);
		} else if (mode == 2) {
			itemText = new String[shieldCancelOptions.length];

			for (int i = 0; i < shieldCancelOptions.length; i++) {
				itemText[i] = shieldCancelOptions[i];
			}

			this.exitMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 88);
		}

		screenState = 121;
	}

	private void initShrinkMenu() {
		String[] itemText = null;
		if (mode == 0) {
			itemText = new String[becomeHumanOptions.length];

			for (int i = 0; i < becomeHumanOptions.length; i++) {
				itemText[i] = becomeHumanOptions[i];
			}

			this.helpMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 88);
		}

		if (mode == 1) {
			itemText = new String[shrinkOptions.length];

			for (int i = 0; i < shrinkOptions.length; i++) {
				itemText[i] = shrinkOptions[i];
			}

			this.helpMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 88);
		}

		if (mode == 2) {
			itemText = new String[shieldOnTexts.length];

			for (int i = 0; i < shieldOnTexts.length; i++) {
				itemText[i] = shieldOnTexts[i];
			}

			this.helpMenu = new ItemGrid((Image) null, itemText, 0, 40, 2, 1, 88);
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
						ch = (char) ((char) ((char) ((data[pos + offset] & 15) << 12)
								+ (char) ((data[pos + 1 + offset] & 63) << 6)) + (data[pos + 2 + offset] & 63));
						pos += 3;
					} else {
						ch = (char) ((char) ((data[pos + offset] & 31) << 6) + (data[pos + 1 + offset] & 63));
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

		return new String(chars, 1, count);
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
		int stepsX = Math.abs(role.posX - role.offsetX) / role.speed;
		int stepsY = Math.abs(role.posY - role.offsetY) / role.speed;
		// Only turns when one axis is between 1 and speed steps from the target. A role aligned on
		// either axis gets no new action. The codes 5 to 8 are the same diagonals that
		// parseDirection returns.
		if (stepsX > role.speed || stepsX <= 0) {
			if (stepsY > role.speed || stepsY <= 0) {
				return;
			}
		}

		if (role.posX > role.offsetX && role.posY > role.offsetY) {
			role.setAction(5);
		} else if (role.posX < role.offsetX && role.posY < role.offsetY) {
			role.setAction(8);
		} else if (role.posY > role.offsetY && role.posX < role.offsetX) {
			role.setAction(6);
		} else if (role.posY < role.offsetY && role.posX > role.offsetX) {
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
			packedColor = alpha * 16777216 + colorGreen * 65536 + colorBlue * 256 + blue;
			ScreenCanvas.drawBuffer(g, packedColor, x + 3, y + 3, w - 6, h - 6, false);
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

		// Falls back to imageLoader when there is no resourceLoader or it has no such key.
		if (text == null) {
			text = imageLoader.getText(key);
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

	private static int readMapCell(int row, int col) {
		// A leading bytesPerCell-byte header is skipped. Each cell is a big-endian 16-bit value
		// whose high byte keeps its sign, so values are -32768..32767.
		int index = row * maskWidth * bytesPerCell + col * bytesPerCell + 1 * bytesPerCell;
		return armData[index] << 8 | armData[index + 1] & 255;
	}

	private static int readMapTile(int row, int col) {
		int index = row * maskHeight * bytesPerCell + col * bytesPerCell + bytesPerCell;
		return cellFlags2[index] << 8 | cellFlags2[index + 1] & 255;
	}

	private static int readMapRow(int row, int col) {
		// For example, readMapRow(1, 2) reads bytes 42 and 43: 1*18*2 + 2*2 + 2.
		int index = row * mapCols * bytesPerCell + col * bytesPerCell + bytesPerCell;
		return cellTypes[index] << 8 | cellTypes[index + 1] & 255;
	}

	private void clearSelection(boolean heroSide) {
		if (heroSide) {
			// Battle state 1 for this hero kind and spell means the spell targeted every hero, so
			// all heroes are cleared.
			if (this.battleState[heroes[this.attackerIndexes[0]].kind][this.spellMenu.getSelectedIndex()] == 1) {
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

	private void selectNextSprite() {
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
		int x = this.animPhase * this.tileWidth;
		int y = this.animEnd * this.tileHeight;

		// Every history entry is filled with the same point so anything reading past positions
		// starts on the player's tile instead of old positions.
		for (int i = 0; i < 16; ++i) {
			this.positionHistory[i][0] = x;
			this.positionHistory[i][1] = y;
			this.positionHistory[i][2] = this.animStart;
		}

		player.posX = x;
		player.posY = y;
		this.repaint();
	}

	private void initTitleMenu() {
		this.colorMenu = new ItemGrid((Image) null, colorLabels, 0, 0, 6, 1, 76);
		this.refreshSoundMenu();

		this.colorMenu.centerVertically();
		this.colorMenu.centerHorizontally();
		this.colorMenu.cellW = 115;
		this.colorMenu.focus();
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
					value = colorGreen;
					break;
				case 2:
					g.setColor(0, level, 0);
					value = colorBlue;
					break;
				case 3:
					g.setColor(0, 0, level);
					value = blue;
				}

				g.fillRect(barX, barY, 2, 8);
				barX += 2;
			}

			// Each bar is 32 steps of 2 px. The marker sits at value/8*2-2; for example, 133 gives
			// 30. Anchor 20 is TOP|LEFT.
			g.drawImage(adImage, x + value / 8 * 2 - 2, barY - 2, 20);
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

}
