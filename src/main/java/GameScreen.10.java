import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Game screen: map movement, collision, scrolling, role creation and battle setup.
public final class GameScreen extends ScreenCanvas implements Runnable {

	public static boolean[] keyFlags = new boolean[5];
	public static byte STATE_SELECT = 10;
	public static byte STATE_DETAIL = 20;
	public static int tickDelay = 900;
	public static int tickCount = 0;
	public static boolean screenReady = false;
	public static boolean menuOpen = false;
	public static byte menuIndex = 0;
	public static boolean fadingIn = false;
	public static boolean globalFlag = false;
	public static boolean hudVisible = false;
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
	public Image backBuffer2;
	public Image frameImage;
	public static boolean bonusActive = false;
	public static boolean dialogMode = false;
	public static boolean buffActive = false;
	public static boolean mapLoaded = false;
	public boolean dirty2 = false;
	public static int[] spriteIds = new int[maxSprites];
	public int offsetX;
	public int offsetY;
	// Colour packed as ARGB from the alpha, red, green and blue settings
	public static int packedColor = alpha * 16777216 + colorRed * 65536 + colorGreen * 256 + colorBlue;
	public static byte cellTypes[];
	public static final String[] colorLabels = new String[] { "透明：", "红：", "绿：", "蓝：", "音效：","恢复默认值" } ;
	public static final String actionNames[] = {
		"攻击", "技能", "防御", "物品", "逃跑"
	};
	public static final String[] onOffLabels = new String[] { "开", "关" };
	public static byte screenState;
	private Thread gameThread;
	public static SoundPlayer soundPlayer;
	public Image panelImage;
	public Image barImage;
	public Image arrowImage3;
	public Image[][] roleImages = new Image[3][1];
	public static ResourceLoader resourceLoader;
	public static ResourceLoader imageLoader;
	public static int highlightColor = 0xff00;
	public byte returnState;
	public byte animState2;
	public static int frameTimer;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public Image[] iconImages;
	public static Role player;
	public static ObjectList actorPool = new ObjectList(30);
	public static ObjectList heroList = new ObjectList(3);
	public static Role heroes[];
	public static Role enemies[];
	public byte bytesPerCell = 2;
	public static int scrollX2;
	public static int scrollY2;
	public String[] dialogLines;
	public byte[] eventFlags;
	public int mapCols;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public static boolean selectionActive;
	public int selectedSlot;
	public boolean blocked;
	public static Image hpImage;
	public int dialogPos;
	public String inputText = new String(" ");
	public int frameCount;
	public int focusX;
	public int focusY;
	public static Random random = new Random();
	public boolean attackActive;
	public int ammo = 30;
	public static byte[][] statTable = new byte[3][5];
	public int[][] positionHistory = new int[16][3];
	public static int[] armorValue = new int[3];
	public Menu colorFader;
	public Menu bagMenu;
	public Menu dialogPanel;
	public Menu confirmMenu;
	public Menu exitMenu;
	public Menu helpMenu;
	public Menu battleMenu;
	public static String itemNames2[];
	public String inputText2;
	public int messageDuration;
	public int elapsedMs;
	public int menuScroll = 0;
	public boolean clearBackground;
	public int pendingAction;
	public int actionTicks;
	public int actionLimit;
	public int actorIndex;
	public static String messageLines[];
	public int scrollDeltaX;
	public int scrollDeltaY;
	public int scrollSpeed;
	public String levelName;
	private static int lastMapId;
	private static ObjectList cachePool;
	public static int phase2;
	public int attackerIndexes[];
	public int defenderIndexes[];
	public int enemyAtk[];
	public int enemyDef[];
	public int enemyOrder[];
	public static int[] damageBuffer;
	public int enemyCooldown[];
	public int animPhase;
	public int animEnd;
	public int animStart;
	public int keyMask;
	public int overlayColor;
	public ObjectList effectList = new ObjectList(20);
	public boolean autoFight = false;
	public int stepCount;
	public static byte[] recordData = new byte[2];
	public int cooldownTicks;
	public int fadeEnd;
	public int moveCount;
	public int chargeTicks = 0;
	public boolean[] actedFlags;
	public boolean avoidPlayer;
	public boolean canShowMenu;
	public static boolean gaugeTouch;
	public static Sprite cursorSprite;
	private static int loadCounter = 0;

	/**
	 * heroOnly 0 searches heroList, and any other value searches actorPool. Returns the list
	 * index, or -1 if nothing matches.
	 */
	private static int findRoleIndex(int kind, int heroOnly) {
		ObjectList list = actorPool;
		if (heroOnly == 0) {
			list = heroList;
		}
		for (int i = 0; i < list.count; i++) {
			if (kind == ((Role) list.getByKey(i)).kind) {
				return i;
			}
		}
		return -1;
	}

	private static int findRoleIdByName(String name) {
		for (int i = 0; i < actorPool.count; i++) {
			if (name.compareTo(((Role) actorPool.getByKey(i)).title) == 0) {
				return ((Role) actorPool.getByKey(i)).level;
			}
		}
		return -1;
	}

	private void moveHero(int dir) {
		player.setFacing(dir);

		int index1 = cellIndex(player.posX + player.hitX
				+ player.hitWidth / 2, player.posY + player.hitY
				+ player.hitHeight / 2);
		int scriptIndex = findTileIndex(index1);

		// The script runs only on entering a different cell, and only while phase2 is 5. dialogPos
		// remembers the last cell.
		if (scriptIndex != -1 && dialogPos != index1 && phase2 == 5) {
			parseScript(resourceLoader, (new StringBuffer()).append("/")
					.append(dialogLines[scriptIndex]).toString());
			phase2 = 3;
		}
		dialogPos = index1;
		player.action = dir;

		int index = -1;
		stepCount = 0;

		for (int i = 0; i < player.directions.length; i++) {
			player.setFacing(player.directions[i]);
			
			if (canMoveRole(player)){
				
				movePlayerStep(player.directions[i]);
				stepCount++;
			}
			else if (selectedSlot != 0) {
				
				index = selectedSlot;
			}
		}
		// Becomes -1 unless some direction was blocked while selectedSlot was non-zero.
		selectedSlot = index;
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
		positionHistory[0][2] = player.facing;

		for (int i = 1; i < heroList.count; i++) {
			moveSprite((Role) actorPool.getByKey(i));
		}

		moveCount++;
		
		// Random fights start only once moveCount passes cooldownTicks, with about a 1 in 70
		// chance per move.
		if (!bonusActive && !buffActive && !dialogMode && (autoFight && (moveCount > cooldownTicks && fadeEnd > 0)) && Math.abs(random.nextInt() % 70) == 0) {
			startFight();
		}
		
	}

	
	/**
	 * Tests the position one step ahead in the current facing (2 left, 4 right, 1 down, 3 up)
	 * without moving. Map bounds are checked on the frame box. Tiles and actors are checked on the
	 * hit box. It has side effects: it sets blocked and selectedSlot, and a bump can run a script
	 * and call setState(3).
	 */
	private boolean canMoveRole(Role sprite) {
		blocked = false;
		int canMove = 1;

		int mx = sprite.posX + sprite.hitX;
		int my = sprite.posY + sprite.hitY;
		int cx = sprite.posX;
		int cy = sprite.posY;

		switch (sprite.facing) {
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
			if (sprite.level == 0) {
				selectedSlot = -1;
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
			Role actor = (Role) actorPool.getByKey(i);

			// Party members other than the leader do not block
			if (actor.onField) {
				if (i > 0) {
					continue;
				}
			}

			if (actor.equals(sprite) || !isInView((Role) actorPool.getByKey(i))) {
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
						&& sprite.movementLocked && sprite.attack > 0
						&& phase2 == 5 && battleMenu == null) {
					selectedSlot = sprite.level;
					if (player.attack > 0) {
						parseScript(resourceLoader, sprite.scriptName);
					}
					setState(3);
				}

				if (sprite.equals(player)) {
					selectedSlot = actor.level;
					if (getRoleById(selectedSlot) != null && phase2 == 5
							&& battleMenu == null
							&& getRoleById(selectedSlot).canMove) {

						getRoleById(selectedSlot).setFacing(player.facing);
						if (player.attack > 0) {
							parseScript(resourceLoader, getRoleById(
									selectedSlot).scriptName);
						}
						setState(3);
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
			colorFader.items[4] = (new StringBuffer()).append(colorLabels[4])
					.append(onOffLabels[sound]).toString();
			return;
		}
	}

	/**
	 * A random action from 5 to 8 is picked with a chance of about 1 in freq. freq must not be 0.
	 */
	private static void maybeSetRandomState(Role sprite, int freq) {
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
	 * Vertical steps are half the speed, the same as scrollBy and enterMap.
	 */
	private static void stepRole(Role sprite, byte dir) {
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
	 * idx * 2. A cell is blocked if its first byte is 0 or any of its bytesPerCell bytes is
	 * negative. An index outside the array throws, and that is treated as walkable.
	 */
	private boolean isWalkable(int idx) {
		try {
			if (eventFlags[4 + idx * 2] == 0) {
				return false;
			}
			for (int i = 0; i < bytesPerCell; i++) {
				if (eventFlags[4 + idx * 2 + i] < 0) {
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
	 * scrollX2 and scrollY2 are 0 or negative, so their absolute values give the view origin in
	 * map pixels. A sprite that only touches an edge counts as out of view.
	 */
	private static boolean isInView(Role sprite) {
		if (sprite.posX + sprite.frameWidth <= Math.abs(scrollX2)
				|| sprite.posY + sprite.frameHeight <= Math.abs(scrollY2)
				|| sprite.posX >= Math.abs(scrollX2) + screenWidth
				|| sprite.posY >= Math.abs(scrollY2) + screenHeight) {
			return false;
		}
		return true;
	}

	/**
	 * The player's centre is taken from velX/velY. Side 2 is true at or right of the screen
	 * centre, side 4 at or left of it, side 3 at or below it, and side 1 at or above it. Any other
	 * side is true. movePlayerStep scrolls only when this is true.
	 */
	private static boolean isOnScreenSide(int side) {
		int px = player.velX + player.frameWidth / 2;
		int py = player.velY + player.frameHeight / 2;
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
	private Role getRoleById(int id) {
		int idx = -1;
		try {
			idx = indexOfRoleId(id);
			if (idx < 0) {
				return null;
			}
			return (Role) actorPool.getByKey(idx);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The id is matched against each role's level field.
	 */
	private static int indexOfRoleId(int id) {
		for (int i = 0; i < actorPool.count; i++) {
			if (((Role) actorPool.getByKey(i)).level == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * scrollX2 stays within (screenWidth - mapCols * tileWidth, 0]. Example: screen 240, map 20 *
	 * 16 = 320, so the lower limit is -80. At -78 with amount 4, the result -82 is refused and
	 * false is returned. Vertical steps use half the amount. An unknown direction returns true
	 * without scrolling.
	 */
	private boolean scrollBy(int dir, int amount) {
		int step = amount;
		switch (dir) {
		case 2: // '\002'
			if (scrollX2 - amount > (screenWidth - mapCols * tileWidth)) {
				scrollX2 -= amount;
				offsetX -= amount;
				return true;
			}
			break;

		case 4: // '\004'
			if (scrollX2 + amount <= 0) {
				scrollX2 += amount;
				offsetX += amount;
				return true;
			}
			break;

		case 3: // '\003'
			// Both sides subtract step / 2, so this reduces to scrollY2 > screenHeight - mapRows *
			// tileHeight, which is the limit checked before the step.
			if (scrollY2 - step / 2 > (screenHeight - mapRows * tileHeight - step
					/ 2)) {
				scrollY2 -= step / 2;
				offsetY -= step / 2;
				return true;
			}
			break;

		case 1: // '\001'
			if (scrollY2 + step / 2 <= 0) {
				scrollY2 += step / 2;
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
	 * Resets scrolling to 0, then replays steps until the tile (x1, y1) is reached, recording each
	 * position. speed must be at least 1 for x and at least 2 for y, or a loop never advances.
	 */
	private void enterMap(int x1, int y1) {
		animPhase = x1;
		animEnd = y1;
		animStart = player.facing;
		syncPlayerPosition();
		scrollY2 = 0;
		scrollX2 = 0;
		player.reset();
		int x0 = player.posX;
		while (x0 < x1 * tileWidth) {
			movePlayerStep(2);
			recordPosition();
			x0 += player.speed;
		}
		int y0 = player.posY;
		while (y0 < y1 * tileHeight) {
			movePlayerStep(3);
			recordPosition();
			y0 += player.speed / 2;
		}
	}

	private void showTextScreen(String detail, String list) {
		menuScroll = 0;
		inputText2 = detail;
		itemNames2 = wrapText(list, screenWidth - 20);
		screenState = 12;
		setState(4);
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
		dialogPanel = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, messageLines.length, 1, screenWidth - 26);
		dialogPanel.active = false;
		screenState = 14;
		setState(4);
	}

	/**
	 * Example: tileWidth 16, speed 4, tiles 2 gives actionLimit 2 * 4 - 1 = 7. The role with id
	 * actorIndex must exist, and speed must be non-zero. Role 0 keeps its facing.
	 */
	private void startRoleMove(int action, int tiles) {
		pendingAction = action;
		actionTicks = 0;
		int speed = getRoleById(actorIndex).speed;
		if (actorIndex != 0) {
			getRoleById(actorIndex).facing = (byte) action;
		}
		actionLimit = tiles * (tileWidth / speed) - 1;
		attackActive = true;
		setState(4);
	}

	/**
	 * Ids 0 and 1 drop the map's images, menus and data before System.gc so that they can be
	 * reclaimed. lastMapId -1 forces the next map to load again. Only id 0 rewinds sound and loads
	 * the menu assets. Any other id calls confirmEquip.
	 */
	private void leaveScreen(int id) {
		if (id == 0 || id == 1) {
			inputText = " ";
			iconImages = null;
			dialogLines = null;
			bagMenu = null;
			levelName = null;
			confirmMenu = null;
			backBuffer2 = null;
			frameImage = null;
			bonusIcons = null;
			hudImages = null;
			heroFrames = null;
			exitMenu = null;
			helpMenu = null;
			clearCaches();
			eventFlags = null;
			cursorSprite = null;
			barImage = null;
			arrowImage3 = null;
			System.gc();
			cachePool.clear();
			lastMapId = -1;
			loadCounter = 0;
			if (id == 0) {
				if (soundPlayer != null) {
					soundPlayer.rewind();
				}
				canShowMenu = false;
				loadMenuAssets();
			} else {
				canShowMenu = true;
			}
		} else {
			confirmEquip();
		}
	}

	private void addGold(int delta, boolean showMsg) {
		ammo += delta;
		if (showMsg) {
			showMessage((new StringBuffer()).append("得到：").append(String.valueOf(delta)).append("金币").toString(), 800);
		}
	}

	/**
	 * label becomes the role's scriptName. The offsets are pixels added after placing the role by
	 * tile.
	 */
	private void addNamedRole(int kind, int action, int tileX, int tileY, int offsetX, int offsetY, String label) {
		Role sprite = createRole(kind, action, tileX, tileY, false, false, label, null);
		sprite.posX += offsetX;
		sprite.posY += offsetY;
		sprite.flipped = true;
	}

	/**
	 * The incremented frameCount goes to the constructor, so each new role gets a different value
	 * there.
	 */
	private Role createRole(int kind, int action, int inputX, int inputY, boolean onField, boolean canMove, String scriptName, String label) {
		frameCount++;
		setState(4);
		Role newSprite;
		(newSprite = new Role(kind, frameCount)).setAction(action);
		newSprite.active = true;
		newSprite.onField = onField;
		newSprite.canMove = canMove;
		newSprite.scriptName = scriptName;
		newSprite.secondaryName = label;
		newSprite.posX = inputX * tileWidth;
		newSprite.posY = inputY * tileHeight;
		
		// Move the new role off the player's position if they overlap
		if (avoidPlayer && (newSprite.hitTest(focusX + player.hitX, focusY
				+ player.hitY)
				|| newSprite.hitTest(focusX + player.hitX, focusY + player.hitY
						+ player.hitHeight) || newSprite.hitTest(
				focusX + player.hitX + player.hitWidth, focusY + player.hitY
						+ player.hitHeight) || newSprite.hitTest(focusX + player.hitX
				+ player.hitWidth, focusY + player.hitY))) {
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
		if (onField) {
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
		if (newSprite.onField) {
			heroList.add(newSprite);
		}
		setState(3);
		return newSprite;
	}

	private void selectItem(int frame, int frameDuration, int scrollStep) {
		selectionActive = true;
		scrollDeltaX = frame;
		scrollDeltaY = frameDuration;
		scrollSpeed = scrollStep;
		screenState = 15;
		setState(4);
	}

	/**
	 * Uses the same layout as isWalkable: 4-byte header, then 2 bytes per cell, with layer
	 * choosing the byte within the cell. The value is cut to a byte.
	 */
	private void setMapCell(int layer, int x, int y, int value) {
		int cellIdx = y * mapCols + x;
		eventFlags[4 + cellIdx * 2 + layer] = (byte) value;
	}

	/**
	 * Clears the dialogLines entry that moveHero would parse for this cell.
	 */
	private void clearMapLabel(int cellX, int cellY) {
		int labelIdx = findTileIndex(cellY * mapCols + cellX);
		if (labelIdx >= 0) {
			dialogLines[labelIdx] = null;
		}
	}

	/**
	 * A scripted fight uses chargeTicks + 3 enemies: the first is of the selected role's kind, the
	 * rest are of enemyOrder[0]. Enemies get the ids -1, -2 and so on.
	 */
	private void startFight() {
		screenState = 19;
		animState2 = -1;
		gaugeTouch = false;
		keyMask = 0;
		setState(5);
		cachePool.clear();
		effectList.clear();
		try {
			hpImage = imageLoader.loadImage("/hp.i");
		} catch (Exception ex) {
		}
		overlayColor = 0x88000000;
		int enemyIdx = 0;
		{
			int k = -1;
			Role sel = getRoleById(selectedSlot);
			if (sel != null && dirty2) {
				int nEnemy = -1 * (chargeTicks + 3);
				enemies = new Role[-1 * nEnemy];
				k = -1;
				while (k >= nEnemy) {
					if (k == -1) {
						enemies[enemyIdx] = new Role(sel.kind, k);
						enemyIdx++;
						k--;
					} else {
						enemies[enemyIdx] = new Role(enemyOrder[0], k);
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
				enemies = new Role[-1 * nEnemy];
				k = -1;
				while (k >= nEnemy) {
					int randIdx = Math.abs(random.nextInt() % enemyOrder.length);
					enemies[enemyIdx] = new Role(enemyOrder[randIdx], k);
					enemyIdx++;
					k--;
				}
			}
		}
		int a1Count = heroList.count;
		attackerIndexes = new int[a1Count];
		heroes = new Role[a1Count];
		defenderIndexes = new int[enemies.length];
		damageBuffer = new int[3];
		actedFlags = new boolean[3];
		int k = 0;
		while (k < 3) {
			// Example: armour 10 gives 10 * 2 / 3 = 6.
			damageBuffer[k] = armorValue[k] * 2 / 3;
			actedFlags[k] = true;
			k++;
		}

		int i = 0;
		for (i = 0; i < a1Count; i++) {
			int j = i;
			for (int k1 = 0; k1 < a1Count; k1++) {
				// heroes[i] is the hero whose kind equals i. If no hero has that kind, the one at
				// position i is used.
				if (i == ((Role) heroList.getByKey(k1)).kind) {
					j = k1;
					break;
				}
			}
			heroes[i] = (Role) heroList.getByKey(j);

			attackerIndexes[i] = -1;
			heroes[i].targeted = false;
			heroes[i].imageName = "/a2.i";
		}

		// These images are static and loaded only while null, so they stay loaded across fights.
		if (logoImage == null) {
			logoImage = imageLoader.loadImage("/role0f1.i");
		}
		if (bgImage == null) {
			bgImage = imageLoader.loadImage("/role0f2.i");
		}
		if (backgroundImage == null) {
			backgroundImage = imageLoader.loadImage("/role0f3.i");
		}
		if (cursorImage == null) {
			cursorImage = imageLoader.loadImage("/role0f4.i");
		}
		if (backgroundImage2 == null) {
			backgroundImage2 = imageLoader.loadImage("/role1f1.i");
		}
		if (backgroundImage3 == null) {
			backgroundImage3 = imageLoader.loadImage("/role1f2.i");
		}
		if (titleImage == null) {
			titleImage = imageLoader.loadImage("/role2f1.i");
		}
		if (fontImage == null) {
			fontImage = imageLoader.loadImage("/role2f21.i");
		}
		if (shadowImage == null) {
			shadowImage = imageLoader.loadImage("/role2f22.i");
		}

		enemyCooldown = new int[enemies.length];
		i = 0;
		while (i < enemies.length) {
			defenderIndexes[i] = -1;
			enemyCooldown[i] = 0;
			enemies[i].targeted = false;
			i++;
		}
		// Slot 0 holds the count, and the following slots hold indexes 0 to n-1. Example: 2 heroes
		// gives {2, 0, 1}.
		enemyAtk = new int[1 + a1Count];
		for (i = 0; i < enemyAtk.length; i++) {
			if (i == 0) {
				enemyAtk[i] = a1Count;
			} else {
				enemyAtk[i] = i - 1;
			}
		}
		enemyDef = new int[1 + enemies.length];
		for (i = 0; i < enemyDef.length; i++) {
			if (i == 0) {
				enemyDef[i] = enemies.length;
			} else {
				enemyDef[i] = i - 1;
			}
		}

		unloadSprites();		
		changeState(-1);
	}

	private void initFightMenu() {
		battleMenu = new Menu(ScreenCanvas.splitImage(imageLoader
				.loadImage("/fight.i"), 0, 16, 15), 20, screenHeight - 47, 1,
				5);
		battleMenu.captions = actionNames;
		battleMenu.cellW = 25;
		battleMenu.cellH = 25;
		battleMenu.centerHorizontally();
		battleMenu.framed = true;
		battleMenu.focus();
		battleMenu.active = true;

	}

	/**
	 * selectedSlot is cleared even when no role has this id.
	 */
	private void removeRole(int roleId) {
		selectedSlot = -1;
		int index = -1;
		if ((index = indexOfRoleId(roleId)) >= 0) {
			actorPool.removeByKey(index);
		}
	}

	
}
