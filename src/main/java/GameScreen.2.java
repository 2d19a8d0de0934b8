import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends ScreenCanvas implements Runnable {

	public static boolean[] flags = new boolean[5];
	public boolean dirty;

	public static byte STATE_SELECT = 10;
	public static byte STATE_DETAIL = 20;

	public static int counter = 0;

	public static int designWidth = 600;
	public static int designHeight = 900;

	public static int maxTime = 1200;
	public static int stage = 0;
	public static boolean inSpecialMode = false;
	public static byte mode = 0;
	public static boolean gameOver = false;
	public static boolean eventFlag = false;
	public static boolean paused2 = false;
	public static Image[] hudImages;
	public static Image[] heroFrames;
	public static Image[] bonusIcons;

	public static Image bgImage;
	public static Image backgroundImage3;
	public static Image shadowImage;
	public Image faceImage;
	public Image frameImage;
	public static int elapsedTime;
	public static boolean bonusActive = false;
	public static boolean buffActive = false;
	public static boolean dialogMode = false;
	public static boolean canUseAll = false;
	public static boolean gameOver2 = false;
	public boolean dirty2 = false;
	public int hoverIndex;
	public boolean hoverCounting;
	public static int[] spriteY = new int[maxSprites];
	public int offsetX;
	public int offsetY;
	public static int alpha = 133;
	public static int colorGreen = 0, colorBlue = 0, blue = 0;
	// ARGB colour built from the four fade components
	public static int packedColor = (alpha << 24) | (colorGreen << 16)
			| (colorBlue << 8) | blue;

	public static byte[] bytedatas_1;
	public static byte[] bytedatas_2;
	public static byte[] bytedatas_3;
	public static final String[] mainMenuItems = {
		"\u5f00\u59cb\u6e38\u620f", // 开始游戏
		"\u8bfb\u53d6\u5b58\u6863", // 读取存档
		"\u6e38\u620f\u5e2e\u52a9", // 游戏帮助
		"\u5173\u4e8e\u6e38\u620f", // 关于游戏
		"\u9000\u51fa\u6e38\u620f"  // 退出游戏
	};
	public static byte screenState;
	public static int frameDelay;
	public static MidiPlayer soundPlayer;
	public static Image[] frameImages;
	public static Image adImage;
	public Image backgroundImage4;
	public Image altImage;
	public Image splashImage;
	public Image lastFrame;
	public Image bgImage2;
	public Image barImage;
	public Image arrowImage3;
	public int progressIndex;
	public int frameCounter2;
	public static ResourceLoader resourceLoader;
	public static ResourceLoader imageLoader;
	public byte returnState;
	public int attackPower;
	public int cursorX;
	public int shakeOffset;
	public static Character player;
	public static BoundedSlots actorPool = new BoundedSlots(30);
	public static BoundedSlots heroList = new BoundedSlots(3);
	public static int scrollX2;
	public static int scrollY2;
	public int cursorLimit;
	public static boolean busy;
	public int animFrame;
	public boolean drawAllowed;
	public int selectedSlot;
	public static int frameCounter;
	public boolean canTrade;
	public static String[] armKeys;
	public static String[] armValues;
	public static String[] itemNames;
	public static String[] petNames;
	public static String[] mapNames;
	public static String[] questNames;
	public boolean attackActive;
	public static int maxHpLimit = 31;
	public int[][] positionHistory = new int[16][3];
	public static byte[] itemSlots;
	public static int[] itemCounts;
	public static int[] baseStrength = new int[3];
	public static int[] countsB = new int[3];
	public static int[] attackSpeed = new int[3];
	public static int[] countsC = new int[3];
	public ItemGrid colorFader;
	public ItemGrid itemEffect;
	public ItemGrid dialogPanel;
	public ItemGrid gameOverPanel;
	public ItemGrid archivePanel;
	public ItemGrid dialogMenu;
	public int animFrame3;
	public int menuCursorY;
	public int elapsedMs;
	public boolean clearBackground;
	public int pendingAction;
	public int actionTicks;
	public int actionLimit;
	public int actorIndex;
	public int scrollDeltaX;
	public int scrollDeltaY;
	public int scrollSpeed;
	private static BoundedSlots cachePool;
	public static int phase2;
	public BoundedSlots effectList = new BoundedSlots(20);
	public boolean buffVisible = false;
	public int inputCooldown = 0;
	public boolean autoSave = true;
	public String[] pageTextA;
	public String[] armorDescs;
	public boolean autoFight = false;
	public boolean introDone = false;
	public String[] actionTexts;
	public int[] eventTimes;
	public int ambushChance;
	public int[] cloudColor;
	public int[][] questMatrix;
	public boolean cloudsOn;
	public boolean cloudTopOn;
	public int captiveIndex;
	public int actionMode;
	public boolean captiveTimerOn;
	public String pendingLevelKey = null;
	public int[] gridX = {21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18,
			17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11, 11, 12};
	public int[] indexOrder = {0, 1, 2, 3, 4, 5, 6};
	public int[] counts;
	public int currentSlot = -1;
	public int maxLevel = 7;
	public int levelOffset = 0;
	public Image[] animFrames;
	public boolean dragging;
	public Image backBuffer;
	public int dialogLine;
	public int dialogChar;
	public int equipCursor;
	public int bulletCount;
	public boolean equipOpen;
	public boolean fadeActive;
	public int fadeStep2;
	public static byte[] recordData = new byte[2];
	public boolean canPlace = true;
	public String caption;
	public boolean savedAutoFight;

	private void setMusicEnabled(boolean enable) {
		if (enable) {
			// dirty forces a new player to be built before playback.
			if (dirty && soundPlayer != null) {
				soundPlayer.close();
				soundPlayer = null;
				soundPlayer = new MidiPlayer("/bg.o", -1);
			}
			dirty = false;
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
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore("ST", true)).setRecord(1,
					recordData, 0, recordData.length);
			store.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	private void loadGameData() {
		resourceLoader = new ResourceLoader("/ma.pak");
		splashImage = resourceLoader.loadImage("/mo.i");
		bytedatas_1 = resourceLoader.loadBytes("/g.arm");
		// The first two bytes are a big-endian entry count; 0x01, 0x2C gives 300. The low byte is
		// masked so it is not sign-extended.
		maxHpLimit = (bytedatas_1[0] << 8) | (bytedatas_1[1] & 0x00FF);
		armKeys = new String[maxHpLimit];
		armValues = new String[maxHpLimit];

		loadOptionPairs("/g.ars", armKeys, armValues);

		// The count above only sized the arm tables; 31 is the fixed slot count used for the item
		// arrays.
		maxHpLimit = 31;
		itemCounts = new int[maxHpLimit];
		itemSlots = new byte[maxHpLimit];
		bytedatas_2 = resourceLoader.loadBytes("/g.spr");
		itemNames = new String[(bytedatas_2[0] << 8) | (bytedatas_2[1] & 0x00FF)];
		petNames = new String[(bytedatas_2[0] << 8) | (bytedatas_2[1] & 0x00FF)];

		loadOptionPairs("/g.sps", itemNames, petNames);

		bytedatas_3 = resourceLoader.loadBytes("/g.ski");
		mapNames = new String[(bytedatas_3[0] << 8) | (bytedatas_3[1] & 0x00FF)];
		questNames = new String[(bytedatas_3[0] << 8) | (bytedatas_3[1] & 0x00FF)];

		loadOptionPairs("/g.sks", mapNames, questNames);

		repaint();
		screenState = 100;
	}

	private void loadMenuAssets() {
		splashImage = null;
		imageLoader = new ResourceLoader("/co.pak");
		if (soundPlayer == null) {
			soundPlayer = new MidiPlayer("/bg.o", -1);
		}
		resourceLoader = new ResourceLoader("/ma.pak");
		backgroundImage4 = resourceLoader.loadImage("/ma.i");
		lastFrame = resourceLoader.loadImage("/me.i");
		adImage = resourceLoader.loadImage("/ad.i");
		altImage = imageLoader.loadImage("/al.i");
		// These images survive returns to the menu and are loaded only on first use.
		if (faceImage == null) {
			faceImage = imageLoader.loadImage("/face.i");
		}
		if (frameImage == null) {
			frameImage = imageLoader.loadImage("/kuang.i");
		}
		if (hudImages == null) {
			hudImages = ScreenCanvas
					.splitImage(imageLoader.loadImage("/hu.i"), 0, 36, 45);
		}
		if (bonusIcons == null) {
			bonusIcons = ScreenCanvas.splitImage(imageLoader.loadImage("/role.i"), 0,
					18, 15);
		}
		if (heroFrames == null) {
			heroFrames = ScreenCanvas.splitImage(imageLoader.loadImage("/time.i"), 0,
					18, 18);
		}
		frameImages = ScreenCanvas.splitImage(imageLoader.loadImage("/r.i"), 0, 8, 8);
		archivePanel = new ItemGrid(null, mainMenuItems, 0, 0, 6, 1, 76);
		archivePanel.animFrame = 10;
		canTrade = hasSaveRecord();
		// without a save the "load game" entry is skipped
		if (!canTrade) {
			archivePanel.skipIndex = 1;
		}
		progressIndex = 0;
		screenState = 101;
	}

	private void enterLevel(boolean fromSave) {
		// Menu images are dropped and collected before the level loads, to lower peak memory; busy
		// is set for the whole load.
		busy = true;
		screenState = -1;
		lastFrame = null;
		backgroundImage4 = null;
		adImage = null;
		archivePanel = null;
		System.gc();
		if (fromSave) {
			resetGame(fromSave);
		} else {
			cachePool = new BoundedSlots(90);
			frameCounter = 0;
			backBuffer = Image.createImage(ScreenCanvas.screenWidth,
					ScreenCanvas.screenHeight);
			parseScript(imageLoader, "/main.s");
			setState(3);
			screenState = 10;
		}
		busy = false;
	}

	private static void refreshActorImages() {
		if (flags[3]) {
			// The += 1 after the swap means one value is skipped. With maxTime 1200, this branch
			// leaves 1201, the next advanceFrame gives 1202, which is maxTime + 2, so the timer
			// wraps to counter.
			if (elapsedTime == maxTime) {
				busy = true;
				Character actor0 = (Character) actorPool.getByKey(0);
				Character actor1 = (Character) actorPool.getByKey(1);
				Character actor2 = (Character) actorPool.getByKey(2);
				// Modes map to pool keys as 0 to key 0, 1 to key 2 and 2 to key 1.
				// regenerateResources uses the mirrored slots of attackSpeed.
				if (mode == 0) {
					actor0.frames = null;
					if (actor0.frames == null) {
						actor0.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				if (mode == 1) {
					actor2.frames = null;
					if (actor2.frames == null) {
						actor2.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				if (mode == 2) {
					actor1.frames = null;
					if (actor1.frames == null) {
						actor1.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/r0.i"), 0, 22, 37);
					}
				}
				busy = false;
				elapsedTime += 1;
			}
			// Swaps to "/rr0.i" frames at 600 and 900; the 900 swap is skipped while dialogMode is
			// set. The extra increment makes each check fire once.
			if (elapsedTime == designWidth
					|| (elapsedTime == designHeight && !dialogMode)) {
				busy = true;
				Character actor0 = (Character) actorPool.getByKey(0);
				Character actor1 = (Character) actorPool.getByKey(1);
				Character actor2 = (Character) actorPool.getByKey(2);
				if (mode == 0) {
					actor0.frames = null;
					if (actor0.frames == null) {
						actor0.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				if (mode == 1) {
					actor2.frames = null;
					if (actor2.frames == null) {
						actor2.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				if (mode == 2) {
					actor1.frames = null;
					if (actor1.frames == null) {
						actor1.frames = ScreenCanvas.splitImage(
								imageLoader.loadImage("/rr0.i"), 0, 22, 37);
					}
				}
				busy = false;
				elapsedTime += 1;
			}
		}
		if (buffActive && paused2) {
			player.frames = null;
			if (player.frames == null) {
				player.frames = ScreenCanvas.splitImage(
						imageLoader.loadImage("/small.i"), 0, 10, 12);
			}
		}
	}

	private void updateManaBar() {
		if (bonusActive) {
			if (!inSpecialMode) {
				// While the bonus runs, stage climbs to 30, then falls back to 0, with
				// inSpecialMode marking the falling half.
				stage += 1;
				if (stage >= 30) {
					inSpecialMode = true;
				}
			} else {
				if (inSpecialMode) {
					stage -= 1;
					if (stage <= 0) {
						inSpecialMode = false;
					}
				}
			}
		}
		if ((gameOver2 && !bonusActive)
				|| (gameOver2 && bonusActive && !inSpecialMode)) {
			// Speed is raised by one just for this move and then restored, so the boost never
			// persists.
			int s = player.speed;
			player.speed += 1;
			moveHero(7);
			player.speed = s;
		}
		if (bonusActive) {
			if (frameCounter % 10 == 0) {
				int[] np = attackSpeed;
				np[0] -= 1;
			}
			// The drain stops at one third of the maximum. With countsC[0] = 90 the bonus ends
			// once attackSpeed[0] reaches 30.
			if (attackSpeed[0] <= countsC[0] / 3) {
				showMessage("\u6cd5\u529b\u4e0d\u591f\u4e86\uff01", 2000);
				bonusActive = false;
			}
		}
	}

	private static void advanceFrame() {
		if (!buffActive) {
			if (!bonusActive) {
				if (!dialogMode) {
					if (flags[3]) {
						elapsedTime++;
						// Wraps to counter, not 0, at maxTime + 2. The +2 leaves room for the
						// extra increment in refreshActorImages.
						if (elapsedTime >= maxTime + 2) {
							elapsedTime = counter;
						}
					}
				}
			}
		}
	}

	private void updateStaminaBar() {
		if (dialogMode) {
			if (frameCounter % 10 == 0) {
				int[] np = baseStrength;
				np[0] -= 1;
			}
			// The same one-third floor as the mana drain; on exhaustion the "/rr0.i" frames and
			// speed 4 are restored.
			if (baseStrength[0] <= countsB[0] / 3) {
				showMessage("\u4f53\u529b\u4e0d\u591f\u4e86\uff01", 2000);
				dialogMode = false;
				player.frames = null;
				if (player.frames == null) {
					player.frames = ScreenCanvas.splitImage(
							imageLoader.loadImage("/rr0.i"), 0, 22, 37);
					player.speed = 4;
				}
			}
		}
	}

	private static void regenerateResources() {
		if (!dialogMode && !buffActive && !bonusActive) {
			if (mode == 0) {
				int[] np = attackSpeed;
				np[2] += 1;
				if (attackSpeed[2] >= countsC[2]) {
					attackSpeed[2] = countsC[2];
				}
			}
			if (mode == 1) {
				int[] np = attackSpeed;
				np[1] += 1;
				if (attackSpeed[1] >= countsC[1]) {
					attackSpeed[1] = countsC[1];
				}
			}
			if (mode == 2) {
				int[] np = attackSpeed;
				np[0] += 1;
				if (attackSpeed[0] >= countsC[0]) {
					attackSpeed[0] = countsC[0];
				}
			}
		}
	}

	private void updateTimer() {
		if (equipOpen) {
			this.bulletCount += 1;
			// Counts frames up to equipCursor, then runs "/notime.s" once and stops.
			if (bulletCount >= equipCursor) {
				parseScript(resourceLoader, "/notime.s");
				equipOpen = false;
				bulletCount = 0;
			}
		}
	}

	public final void run() {
		while (true) {
			long startTime = System.currentTimeMillis();
			// States -1 to 99 run the game logic; 100 and above are loading and menu screens that
			// only repaint.
			if (screenState >= -1 && screenState < 100) {
				frameCounter2++;
				updateMenuSequence();
				frameCounter++;
				if (hoverCounting) {
					hoverIndex++;
				}
				switch (screenState) {
					case 10 :
						// intro script: fire each action at its scheduled frame
						if (frameCounter > 0 && ambushChance < actionTexts.length) {
							// The break below keeps the end check from running until every
							// scheduled action has fired.
							if (frameCounter == eventTimes[ambushChance]) {
								loadSelectedImage(actionTexts[ambushChance],
										resourceLoader);
								ambushChance++;
								dialogLine = 0;
								dialogChar = 0;
							}
							break;
						}
						// The intro ends 15 frames after its last scheduled action.
						if (frameCounter > eventTimes[actionTexts.length - 1]
								+ 15 && ambushChance >= actionTexts.length) {
							ambushChance = 0;
							dialogLine = 0;
							dialogChar = 0;
							splashImage = null;
							backBuffer = null;
							introDone = false;
							System.gc();
							resetGame(false);
						}
						break;
					case 11 :
						advanceFrame();
						refreshActorImages();
						updateStaminaBar();
						updateManaBar();
						updateTimer();
						if (frameCounter % 10 == 0) {
							// Called on every tenth frame, so each pool regains 1 point per 10
							// frames, capped at its maximum.
							regenerateResources();
						}
						if (attackActive) {
							// The post-increment test runs the scripted move for actionLimit + 1
							// frames, then restores autoFight and frees the actor slot.
							if (actionTicks++ <= actionLimit) {
								if (actorIndex == 0) {
									moveHero(pendingAction);
								} else {
									Character role;
									(role = getRoleById(actorIndex)).setFacing(pendingAction);
									for (int i1 = 0; i1 < role.directions.length; i1++) {
										role.setFacing(role.directions[i1]);
										if (canMoveRole(role)) {
											role.canMove = true;
											stepRole(role, role.action);
											role.canMove = false;
										}
									}
									role.setAction(pendingAction);
								}
							} else {
								autoFight = savedAutoFight;
								attackActive = false;
								phase2 = 3;
								actorIndex = -1;
							}
						} else {
							handleDirectionKey();
						}
						for (int i1 = 1; i1 < actorPool.count; i1++) {
							Character actor;
							if ((actor = (Character) actorPool.getByKey(i1)).maxHp == 5
									|| actor.maxHp == 6) {
								// Timed actors are removed after frameDelay * 10 ticks. The scan
								// stops for this frame once the pool has changed.
								if (actor.drawTimer > frameDelay * 10) {
									if (actor.maxHp == 5) {
										addSlot(actor.posX, actor.posY);
									}
									removeRole(actor.level);
									if (actor.maxHp == 6 && caption != null) {
										parseScript(resourceLoader, caption);
										caption = null;
										System.gc();
									}
									break;
								}
							}
							// Scripted movement only advances on every second frame.
							if (actor.tickA > 0 && frameCounter2 % 2 == 0) {
								byte facing = actor.action;
								actor.setFacing(facing);
								for (int i2 = 0; i2 < actor.directions.length; i2++) {
									actor.setFacing(actor.directions[i2]);
									if (canMoveRole(actor)) {
										actor.canMove = true;
										stepRole(actor, actor.action);
										if (phase2 == 5 && returnState == 12) {
											selectedSlot = -1;
											returnState = 11;
										}
										actor.canMove = false;
									}
								}
								actor.setAction(facing);
								actor.tickB++;
								actor.drawTimer++;
								if (actor.tickB > actor.tickA) {
									actor.tickB = 0;
									actor.setFacing(facing);
								}
							}
							if (!actor.onField && actor.canMove) {
								if (!actor.onField) {
									maybeSetRandomState(actor, 30);
								}
								processUnit(actor);
							}
						}
						// followers replay the leader's recorded positions
						for (int i1 = 1; i1 < heroList.count; i1++) {
							// Follower i copies row i * 4 of positionHistory, so follower 1 trails
							// 4 rows and follower 2 trails 8. heroList holds at most 3, so rows
							// stay within the 16.
							Character hero;
							(hero = (Character) heroList.getByKey(i1)).offsetX = positionHistory[i1
									* 4][0];
							hero.offsetY = positionHistory[i1 * 4][1];
							hero.action = (byte) (positionHistory[i1 * 4][2]);
							hero.posX = hero.offsetX;
							hero.posY = hero.offsetY;
							processUnit(hero);
						}
						if (cloudsOn && !cloudTopOn) {
							// questMatrix must have no more than these 7 rows, because each row is
							// indexed into expected. The solve needs as many matches as cloudColor
							// has entries.
							int[] expected = {102, 2, 22, 20, 220, 210, 200};
							int matched = 0;
							for (int i1 = 0; i1 < questMatrix.length; i1++) {
								if (questMatrix[i1][0] == expected[i1]) {
									matched++;
								}
							}
							if (matched >= cloudColor.length) {
								cloudTopOn = true;
								captiveTimerOn = false;
								loadResource(pendingLevelKey);
							}
						}
						if (captiveTimerOn) {
							if (actionMode > 0) {
								actionMode -= 1;
							} else {
								getRoleById(captiveIndex).action = 5;
							}
						}
						if (dragging && frameCounter2 % 4 == 0) {
							// Every fourth frame the cursor walks gridX (26 cells). Past the end,
							// levelOffset counts back down and the drag ends once it reaches 0.
							if ((currentSlot += 1) >= gridX.length) {
								currentSlot = gridX.length - 1;
								levelOffset--;
								for (int i1 = 0; i1 < maxLevel; i1++) {
									if (i1 < maxLevel - levelOffset) {
										counts[indexOrder[i1]] = -1;
									} else {
										counts[indexOrder[i1]] = counts[indexOrder[i1]] + 1;
									}
								}
								if (levelOffset <= 0) {
									levelOffset = 0;
									currentSlot = -1;
									canPlace = true;
								}
							} else {
								levelOffset++;
								if (levelOffset > maxLevel) {
									levelOffset = maxLevel;
								}
								for (int i1 = 0; i1 < levelOffset; i1++) {
									counts[indexOrder[i1]]++;
								}
							}
							if (maxLevel <= 0) {
								dragging = false;
								animFrames = null;
								loadResource(pendingLevelKey);
							}
						}
						break;
					case 12 :
						if (animFrame3++ > 3) {
							animFrame3 = 0;
						}
						break;
					case 14 :
						this.elapsedMs += frameDelay;
						// Waits menuCursorY milliseconds, summed from frameDelay per frame; a
						// value of 0 never times out.
						if (menuCursorY > 0 && elapsedMs >= menuCursorY) {
							clearBackground = false;
							elapsedMs = 0;
							dialogPanel = null;
							System.gc();
							setState(3);
							screenState = 11;
							// States 16 and 37 are resumed instead of the plain field state, with
							// their panel refocused.
							if (returnState == 16 || returnState == 37) {
								screenState = returnState;
								itemEffect.focus();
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
							scrollX2 -= scrollSpeed;
						}
						if (scrollDeltaX < 0) {
							scrollDeltaX += scrollSpeed;
							offsetX += scrollSpeed;
							scrollX2 += scrollSpeed;
						}
						if (scrollDeltaY > 0) {
							scrollDeltaY -= scrollSpeed;
							offsetY -= scrollSpeed;
							scrollY2 -= scrollSpeed;
						}
						if (scrollDeltaY < 0) {
							scrollDeltaY += scrollSpeed;
							offsetY += scrollSpeed;
							scrollY2 += scrollSpeed;
						}
						if (scrollDeltaX == 0 && scrollDeltaY == 0) {
							busy = false;
							setState(3);
							screenState = 11;
						}
						break;
					default :
						break;
				}
				for (int i1 = 0; i1 < effectList.count; i1++) {
					if (((Effect) effectList.getByKey(i1)).finished) {
						effectList.removeByKey(i1);
					} else {
						((Effect) effectList.getByKey(i1)).update();
					}
				}
				if (drawAllowed && screenState != 9) {
					refreshDisplay();
				}
				if (!drawAllowed) {
					clearLayers();
				}
				if (buffVisible) {
					updateTick();
					if (autoSave) {
						busy = true;
						if (armorDescs != null) {
							// Counts down one per frame. Starting from 20, page A shows at 20,
							// armorDescs at 10, and state 57 is entered at 0. Without armorDescs
							// only page A shows, at 10.
							if (inputCooldown == 20) {
								dialogMenu = createMenu(pageTextA);
							} else if (inputCooldown == 10) {
								dialogMenu = createMenu(armorDescs);
							}
						} else if (inputCooldown == 10) {
							dialogMenu = createMenu(pageTextA);
						}
					} else {
						if (inputCooldown == 10) {
							String[] lines;
							(lines = new String[1])[0] = "\u6218\u6597\u5931\u8d25";
							dialogMenu = createMenu(lines);
						}
					}
					if (inputCooldown == 0) {
						changeState2(57);
					}
					inputCooldown--;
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
						gameOverPanel.scrollStep();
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
			if (fadeActive) {
				switch (colorFader.selected) {
					case 0 :
						alpha += fadeStep2;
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
						colorGreen += fadeStep2;
						if (colorGreen > 255) {
							colorGreen = 255;
						}
						if (colorGreen < 0) {
							colorGreen = 0;
						}
						break;
					case 2 :
						colorBlue += fadeStep2;
						if (colorBlue > 255) {
							colorBlue = 255;
						}
						if (colorBlue < 0) {
							colorBlue = 0;
						}
						break;
					case 3 :
						blue += fadeStep2;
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
				packedColor = (alpha << 24) | (colorGreen << 16)
						| (colorBlue << 8) | blue;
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
		// Four copies offset by one pixel form the outline and the fill is drawn over them. Anchor
		// 20 is TOP | LEFT.
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(fillColor);
		g.drawString(text, x, y, 20);
	}
}
