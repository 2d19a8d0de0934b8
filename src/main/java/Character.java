/*
 * Builds a pet from its record in GameScreen.charData and draws it each frame. The constructor
 * reads eighteen big-endian shorts from the record, discarding the first, then loads the sprite
 * frames and calls reset(). draw() paints the battle view: shadow, sprite or attack and hit
 * images, HP/MP/gauge bars and a blinking target marker. drawAt() paints the map view and picks
 * the animation from action and the held keys. move() and step() shift the coordinates,
 * setAction() and setFacing() set the pose, and loadEffect() starts a timed effect image that both
 * draw methods show until drawTimer reaches effectDuration.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pet whose stats come from a fixed-size record in GameScreen.charData. draw() renders it in
 * battle, on the enemy side when inParty is false and on the player side when it is true; drawAt()
 * renders it at posX/posY on a map.
 */
public final class Character {
    /**
     * dataPos is the read cursor into charData, and readShort() advances it by two. move() changes
     * screenX/screenY and, through step(), posX/posY by the same amounts, while step() alone
     * changes only posX/posY.
     */
    public int dataPos, screenY, screenX, posY, posX;
    public int index, targetX, targetY;
    public byte action;
    /**
     * Holds two direction codes, written only for actions 5 to 8 by setAction() and setFacing().
     */
    public byte[] directions = new byte[2];
    public Image[] frames;
    /**
     * Each sequence lists eight frame indices, each repeated for two ticks, and is indexed by
     * frameTick (0 to 7). drawAt() lowers entries that exceed frames.length - 1 in place, so the
     * clamp persists for this instance.
     */
    public int[] frameSeqA = { 0, 0, 1, 1, 0, 0, 2, 2 };
    public int[] frameSeqB = { 3, 3, 4, 4, 3, 3, 5, 5 };
    /**
     * Starting at -1 makes the first increment in draw() or drawAt() land on 0.
     */
    public int frameTick = -1;
    /**
     * In drawAt(), 1 selects frameSeqA and 2 selects frameSeqB.
     */
    public int animMode = 1;
    public String title;
    public boolean canMove, isWalking = false, active;
    public String resourcePath, talkScript, victoryScript, imageName;
    /**
     * The fields from timerType through hitHeight are filled from the data record in constructor
     * order. groundOffset raises the battle shadow, and roleNumber keeps the constructor's second
     * argument.
     */
    public int timerType, magicPoints, hitPoints, rank, chargeRate, chargeMax, spellId, frameWidth, frameHeight, attackStat, defenseStat, stateA, stateB, hitX, hitY, hitWidth, hitHeight, speed, groundOffset = 0, roleNumber;
    public byte kind;
    public boolean selectable, inParty = false, targeted = false, dying, fixedFacing, spriteHidden, hasEffect;
    /**
     * draw() wraps drawTimer at 10000 and drawAt() wraps it at 9999. idleTimer and blinkTimer wrap
     * above 1000. shakeOffset is the horizontal battle jitter that shake() starts and draw()
     * decays.
     */
    public int drawTimer, idleTimer, lastX, lastY, blinkTimer, effectDuration, patrolLength, stepsSinceTurn, shakeOffset;
    // Screen anchors for the player-side and enemy-side sprites
    public static int playerX = 120, playerY = 125, enemyX = 40, enemyY = 63;
    /**
     * Shown instead of the normal sprite while hasEffect is true and drawTimer is below
     * effectDuration.
     */
    public Image effectImage;
    public Image bubbleImage;
    /**
     * Any positive value counts down once per drawAt() call while the bubble is shown, and -1
     * keeps the bubble shown.
     */
    public byte bubbleTimer;
    /**
     * When true, draw() overlays a translucent tint on the sprite rectangle.
     */
    public boolean showIcon;

    public Character(int petId, int idNumber) {
        roleNumber = idNumber;
        // The cast to byte makes ids above 127 negative, and those would then index roleNames and
        // the record table with a negative value.
        kind = (byte) petId;
        title = GameScreen.roleNames[kind];
        // Records start at byte 2 and are charRecordSize bytes apart, so kind k starts at 2 + k *
        // charRecordSize.
        dataPos = 2 + kind * GameScreen.charRecordSize;
        // The first short of each record is read only to advance dataPos and is otherwise
        // discarded.
        readShort();
        timerType = readShort();
        hitPoints = readShort();
        magicPoints = readShort();
        chargeRate = readShort();
        chargeMax = readShort();
        spellId = readShort();
        attackStat = readShort();
        defenseStat = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        stateA = readShort();
        stateB = readShort();
        speed = readShort();
        hitX = readShort();
        hitY = readShort();
        hitWidth = readShort();
        hitHeight = readShort();
        // The path is "/" followed by this kind's image name, and it is used both for the pack
        // lookup and for loading.
        resourcePath = new StringBuffer().append("/").append(GameScreen.roleImageNames[kind]).toString();
        // Frames come from commonPack when it indexes this path, otherwise from resourceLoader.
        frames = GameScreen.loadFrames(GameScreen.commonPack.indexOfEntry(resourcePath) >= 0 ? GameScreen.commonPack : GameScreen.resourceLoader, resourcePath, frameWidth, frameHeight);
        // reset() runs before the override below, so magicPoints still ends at 5000.
        reset();
        // Every new Character ends construction with magicPoints 5000, replacing the value read from the
        // table.
        magicPoints = 5000;
    }

    /**
     * Zeroes both coordinate pairs and sets action 7, which drawAt() shows unshaded with
     * frameSeqA. The directions array and the timers keep their current values.
     */
    public void reset() {
        screenY = 0;
        screenX = 0;
        posY = 0;
        posX = 0;
        action = 7;
        active = true;
        canMove = true;
    }

    /**
     * x and y offset the battle anchors: enemyX/enemyY when inParty is false, playerX/playerY when
     * it is true.
     */
    public void draw(Graphics gfx, int x, int y) {
        int mx = 0, my = 0;
        // Wrapping before adding frameDelay keeps drawTimer bounded, at most 10000 + frameDelay.
        if (drawTimer > 10000) {
            drawTimer = 0;
        }
        drawTimer += GameScreen.frameDelay;
        if (idleTimer > 1000) {
            idleTimer = 0;
        }
        idleTimer++;
        gfx.setColor(0);
        // Together with the decay at the end, this alternates the side of the shake. Shake(3)
        // gives offsets -3, +2, -1, then 0 on successive calls.
        if (shakeOffset % 2 == 1) {
            shakeOffset = -shakeOffset;
        }
        // The mode chooses a slot offset: mode 0 uses slot 2, mode 1 slot 1 and mode 2 slot 0.
        // Heroes with heroIdentity 2 draw their pose and bars at this anchor. Any other mode
        // leaves mx and my at 0.
        if (GameScreen.mode == 0) {
            mx = playerX + GameScreen.slotOffsetX[2];
            my = playerY + GameScreen.slotOffsetY[2];
        }
        if (GameScreen.mode == 1) {
            mx = playerX + GameScreen.slotOffsetX[1];
            my = playerY + GameScreen.slotOffsetY[1];
        }
        if (GameScreen.mode == 2) {
            mx = playerX + GameScreen.slotOffsetX[0];
            my = playerY + GameScreen.slotOffsetY[0];
        }
        if (!inParty) {
            // The shadow ellipse comes from the hit box, shifted 2 px down, 2 px shorter and
            // raised by groundOffset.
            gfx.fillArc(enemyX + x + shakeOffset + hitX, enemyY + y + hitY + 2 - groundOffset, hitWidth, hitHeight - 2, 0, 360);
            if (showIcon) {
                ScreenCanvas.fillTranslucent(gfx, GameScreen.enemyTint, enemyX + x + shakeOffset, enemyY + y, frameWidth, frameHeight, false);
            } else {
                // Enemies always draw frame 0 and do not step through the frame sequences.
                int baseFrame = 0;
                // bobPhase alternates between 0 and 1 every four idle ticks, and bobLift is a random lift
                // from 1 to 5 px, so the sprite jitters upward on odd phases.
                int bobPhase = idleTimer / 4 % 2;
                int bobLift = Math.abs(GameScreen.random.nextInt() % 5) + 1;
                // Kinds 33, 34 and 35 are drawn with the mirror transform. All other enemies are
                // drawn untransformed.
                if (kind == 33 || kind == 34 || kind == 35) {
                    ScreenCanvas.drawSprite(gfx, frames[baseFrame], enemyX + x + shakeOffset, enemyY + y - bobPhase * bobLift, ScreenCanvas.transMirror);
                } else {
                    ScreenCanvas.drawImage(gfx, frames[baseFrame], enemyX + x + shakeOffset, enemyY + y - bobPhase * bobLift);
                }
            }
            if (targeted) {
                blinkTimer++;
                if (blinkTimer > 1000) {
                    blinkTimer = 0;
                }
                // The marker is centred over the sprite and moves 2 px up or down as blinkTimer
                // changes parity on each call.
                ScreenCanvas.drawImage(gfx, GameScreen.markerImage, enemyX + x + (frameWidth - GameScreen.markerImage.getWidth()) / 2, enemyY + y - GameScreen.markerImage.getHeight() - 2 + 2 * (blinkTimer % 2));
            }
        } else {
            gfx.fillArc(playerX + x + shakeOffset + hitX, playerY + y + hitY + 2 - groundOffset, hitWidth, hitHeight, 0, 360);
            // frameTick cycles 0 to 7 once per call, and the party sprite in battle reads
            // frameSeqB.
            frameTick++;
            if (frameTick == 8) {
                frameTick = 0;
            }
            // While hasEffect is set, neither the normal sprite nor the attack pose is drawn here.
            // Once drawTimer passes effectDuration, this character draws no sprite in battle until
            // clearEffects() resets hasEffect.
            if (!hasEffect) {
                // The attack flags are checked in the order role1, role2, role0, and each applies
                // only to the character whose heroIdentity matches.
                if (GameScreen.role1Attacking && GameScreen.heroIdentity[kind] == 1) {
                    ScreenCanvas.drawImage(gfx, GameScreen.role1AttackImage, playerX + x + shakeOffset, playerY + y);
                } else {
                    if (GameScreen.role2Attacking && GameScreen.heroIdentity[kind] == 2) {
                        ScreenCanvas.drawImage(gfx, GameScreen.role2PoseImage, mx, my);
                        // On odd frameCounter values the first attack image is shown, otherwise
                        // the second, so the two alternate every frame.
                        if (GameScreen.frameCounter % 2 == 1) {
                            ScreenCanvas.drawImage(gfx, GameScreen.role2AttackImageA, playerX + x + shakeOffset, playerY + y);
                        } else {
                            ScreenCanvas.drawImage(gfx, GameScreen.role2AttackImageB, playerX + x + shakeOffset, playerY + y);
                        }
                    } else if (GameScreen.role0Attacking && GameScreen.heroIdentity[kind] == 0) {
                        // Before duskTime the day image is used, and from duskTime on the night
                        // image.
                        if (GameScreen.elapsedTime < GameScreen.duskTime) {
                            ScreenCanvas.drawImage(gfx, GameScreen.role0AttackImage, playerX + x + shakeOffset, playerY + y);
                        } else {
                            ScreenCanvas.drawImage(gfx, GameScreen.role0NightAttackImage, playerX + x + shakeOffset, playerY + y);
                        }
                    } else {
                        ScreenCanvas.drawImage(gfx, frames[frameSeqB[frameTick]], playerX + x + shakeOffset, playerY + y);
                    }
                }
            }
            if (showIcon) {
                ScreenCanvas.fillTranslucent(gfx, GameScreen.heroTint, playerX + x + shakeOffset, playerY + y, frameWidth, frameHeight, false);
            }
            if (drawTimer < effectDuration && hasEffect) {
                if (GameScreen.heroIdentity[kind] == 0) {
                    if (GameScreen.elapsedTime < GameScreen.duskTime) {
                        ScreenCanvas.drawImage(gfx, GameScreen.role0HitImage, playerX + x + shakeOffset, playerY + y);
                    } else {
                        // On odd frameCounter values the whole screen is filled white behind the
                        // night hit image, which makes it flash.
                        if (GameScreen.frameCounter % 2 == 1) {
                            gfx.setColor(GameScreen.colorWhite);
                            gfx.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                        }
                        ScreenCanvas.drawImage(gfx, GameScreen.role0NightHitImage, playerX + x + shakeOffset, playerY + y);
                    }
                } else if (GameScreen.heroIdentity[kind] == 2) {
                    ScreenCanvas.drawImage(gfx, GameScreen.role2PoseImage, mx, my);
                    ScreenCanvas.drawImage(gfx, GameScreen.role2AttackImageB, playerX + x + shakeOffset, playerY + y);
                } else if (GameScreen.heroIdentity[kind] == 1) {
                    if (GameScreen.role1HitImage != null) {
                        ScreenCanvas.drawImage(gfx, GameScreen.role1HitImage, playerX + x + shakeOffset, playerY + y);
                    }
                    // drawTimer grows by frameDelay on every draw() call, so flashPhase flips on each
                    // call.
                    int flashPhase = drawTimer / GameScreen.frameDelay % 2;
                    if (flashPhase == 1) {
                        // Odd phases draw two transformed copies, one left of the sprite and one
                        // rotated above it. Even phases draw a centred copy and a mirrored copy
                        // lower down.
                        ScreenCanvas.drawSprite(gfx, effectImage, playerX + x + shakeOffset - effectImage.getWidth(), playerY + y - 18, ScreenCanvas.transFlip);
                        ScreenCanvas.drawSprite(gfx, effectImage, playerX + x + shakeOffset, playerY + y - effectImage.getHeight() / 2 - 18, ScreenCanvas.transRot180);
                    } else {
                        ScreenCanvas.drawImage(gfx, effectImage, playerX + x + shakeOffset - (effectImage.getWidth() - frameWidth) / 2, playerY + y - 18);
                        ScreenCanvas.drawSprite(gfx, effectImage, playerX + x + shakeOffset - (effectImage.getWidth() - frameWidth) / 2, playerY + y + frameHeight / 2 - 28, ScreenCanvas.transMirror);
                    }
                }
            }
            // Identity 2 places the HP panel over its pose anchor (mx, my), and every other
            // identity places it above the sprite.
            if (GameScreen.heroIdentity[kind] == 2) {
                ScreenCanvas.drawImage(gfx, GameScreen.hpImage, mx + (frameWidth - GameScreen.hpImage.getWidth()) / 2, my - GameScreen.hpImage.getHeight());
            } else {
                ScreenCanvas.drawImage(gfx, GameScreen.hpImage, playerX + x + (frameWidth - GameScreen.hpImage.getWidth()) / 2, playerY + y - GameScreen.hpImage.getHeight());
            }
            // Each bar is 18 px wide. n is value * 18 / max, and the fillRect covers the remaining
            // 18 - n px: a value of 30 with a max of 60 gives n = 9 and covers 9 px. heroMaxHp,
            // heroMaxMp and gaugeMax for this kind must be nonzero.
            int hpFill = GameScreen.heroHp[kind] * 18 / GameScreen.heroMaxHp[kind];
            int mpFill = GameScreen.heroMp[kind] * 18 / GameScreen.heroMaxMp[kind];
            int gaugeFill = GameScreen.heroGauge[kind] * 18 / GameScreen.gaugeMax[kind];
            if (GameScreen.heroIdentity[kind] == 2) {
                // The three bars sit 1, 4 and 7 px below the panel top and are 2 px tall. The fill
                // starts 1 px inside the panel.
                gfx.fillRect(mx + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + hpFill, my - GameScreen.hpImage.getHeight() + 1, 18 - hpFill, 2);
                gfx.fillRect(mx + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + mpFill, my - GameScreen.hpImage.getHeight() + 4, 18 - mpFill, 2);
                gfx.fillRect(mx + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + gaugeFill, my - GameScreen.hpImage.getHeight() + 7, 18 - gaugeFill, 2);
            } else {
                gfx.fillRect(playerX + x + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + hpFill, playerY + y - GameScreen.hpImage.getHeight() + 1, 18 - hpFill, 2);
                gfx.fillRect(playerX + x + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + mpFill, playerY + y - GameScreen.hpImage.getHeight() + 4, 18 - mpFill, 2);
                gfx.fillRect(playerX + x + (frameWidth - GameScreen.hpImage.getWidth()) / 2 + 1 + gaugeFill, playerY + y - GameScreen.hpImage.getHeight() + 7, 18 - gaugeFill, 2);
            }
            if (targeted) {
                blinkTimer++;
                if (blinkTimer > 1000) {
                    blinkTimer = 0;
                }
                // During defendPhase or while defendResultShown is set, the marker is hidden, but
                // blinkTimer keeps advancing.
                if (!GameScreen.defendPhase && !GameScreen.defendResultShown) {
                    if (GameScreen.heroIdentity[kind] == 2) {
                        ScreenCanvas.drawImage(gfx, GameScreen.markerImage, mx + (frameWidth - GameScreen.markerImage.getWidth()) / 2, my - GameScreen.markerImage.getHeight() - GameScreen.hpImage.getHeight() - 2 + 2 * (blinkTimer % 2));
                    } else {
                        ScreenCanvas.drawImage(gfx, GameScreen.markerImage, playerX + x + (frameWidth - GameScreen.markerImage.getWidth()) / 2, playerY + y - GameScreen.markerImage.getHeight() - GameScreen.hpImage.getHeight() - 2 + 2 * (blinkTimer % 2));
                    }
                }
            }
        }
        // Taking the absolute value and subtracting one moves the offset toward zero by one on
        // each call, whatever its sign.
        if (Math.abs(shakeOffset) > 0) {
            shakeOffset = Math.abs(shakeOffset);
            shakeOffset--;
        }
    }

    public void shake(int amplitude) {
        // A shake in progress, which leaves a positive offset between calls, is neither restarted
        // nor extended.
        if (shakeOffset <= 0) {
            shakeOffset = amplitude;
        }
    }

    public void drawAt(Graphics gfx, int x, int y) {
        int yShake = 0;
        if (drawTimer > 9999) {
            drawTimer = 0;
        }
        // drawTimer advances only when posX/posY differ from lastX/lastY, which are set at the end
        // of this method.
        if (lastX != posX || lastY != posY) {
            drawTimer += GameScreen.frameDelay;
        }
        int dx = posX + x + hitX;
        int dy = posY + y + hitY;
        // Kinds 1 and 2 in the party are not drawn while formLocked or werewolfActive is set.
        // Returning here also skips the lastX/lastY update.
        if ((GameScreen.formLocked || GameScreen.werewolfActive) && (kind == 1 || kind == 2) && inParty) {
            return;
        }
        gfx.setColor(0);
        // Kind 0 draws without a shadow while shrinkActive, and its sprite is then drawn 8 px right
        // and 28 px down.
        if (!GameScreen.shrinkActive || kind != 0) {
            gfx.fillArc(dx, dy + 2, hitWidth, hitHeight - 2, 0, 360);
        }
        // Under these conditions the sprite is raised 1 px on odd drawTimer values, so it bobs
        // while drawTimer advances.
        if (canMove && stateA == 4 && stateB == 1 && GameScreen.screenState == 11) {
            yShake = drawTimer % 2;
        }
        // The effect image replaces the sprite until drawTimer reaches effectDuration. Otherwise
        // clearEffects() runs on every call, which also resets the GameScreen flags role0Attacking,
        // role1Attacking and role2Attacking for every character.
        if (drawTimer < effectDuration && hasEffect) {
            ScreenCanvas.drawImage(gfx, effectImage, posX + x, posY + y - yShake);
        } else {
            clearEffects();
            int spriteTransform = 0;
            if (!fixedFacing) {
                // Actions 7 and 8 use sequence A, and actions 5 and 6 use sequence B. Actions 8
                // and 6 are shaded. With fixedFacing, animMode keeps the value from the previous
                // call.
                switch (action) {
                    case 7: {
                        animMode = 1;
                        break;
                    }
                    case 5: {
                        animMode = 2;
                        break;
                    }
                    case 8: {
                        animMode = 1;
                        spriteTransform = ScreenCanvas.transMirror;
                        break;
                    }
                    case 6: {
                        animMode = 2;
                        spriteTransform = ScreenCanvas.transMirror;
                    }
                }
            }
            // For party members, walking follows whether any direction key is held.
            if ((GameScreen.keyUpHeld || GameScreen.keyDownHeld || GameScreen.keyLeftHeld || GameScreen.keyRightHeld) && inParty) {
                isWalking = true;
            }
            if (!GameScreen.keyUpHeld && !GameScreen.keyDownHeld && !GameScreen.keyLeftHeld && !GameScreen.keyRightHeld && inParty) {
                isWalking = false;
            }
            // Kinds other than 0, 1 and 2 always animate. A non-party kind 0 to 2 keeps its
            // previous isWalking value.
            if (kind != 0 && kind != 1 && kind != 2) {
                isWalking = true;
            }
            if (!spriteHidden) {
                if ((GameScreen.formLocked || GameScreen.werewolfActive) && (kind == 1 || kind == 2) && inParty) {
                    return;
                }
                frameTick++;
                if (frameTick == 8) {
                    frameTick = 0;
                }
                if (!isWalking) {
                    // A pet that is not walking stays on the first entry of its sequence.
                    frameTick = 0;
                }
                // When frames is null, neither the sprite nor the aura is drawn.
                if (frames != null) {
                    if (animMode == 1) {
                        // The clamp writes into this instance's array, so the entry stays lowered
                        // on later calls.
                        if (frameSeqA[frameTick] >= frames.length) {
                            frameSeqA[frameTick] = frames.length - 1;
                        }
                        if (GameScreen.shrinkActive && kind == 0) {
                            ScreenCanvas.drawSprite(gfx, frames[frameSeqA[frameTick]], posX + x + 8, posY + y - yShake + 28, spriteTransform);
                        } else {
                            ScreenCanvas.drawSprite(gfx, frames[frameSeqA[frameTick]], posX + x, posY + y - yShake, spriteTransform);
                        }
                    }
                    if (animMode == 2) {
                        if (frameSeqB[frameTick] >= frames.length) {
                            frameSeqB[frameTick] = frames.length - 1;
                        }
                        if (GameScreen.shrinkActive && kind == 0) {
                            ScreenCanvas.drawSprite(gfx, frames[frameSeqB[frameTick]], posX + x + 8, posY + y - yShake + 28, spriteTransform);
                        } else {
                            ScreenCanvas.drawSprite(gfx, frames[frameSeqB[frameTick]], posX + x, posY + y - yShake, spriteTransform);
                        }
                    }
                    // The aura alternates between two frames with frameCounter parity and is drawn
                    // 8 px left and 6 px above the sprite.
                    if (GameScreen.shieldActive && inParty && GameScreen.auraVisible) {
                        ScreenCanvas.drawImage(gfx, GameScreen.auraFrames[GameScreen.frameCounter % 2], posX + x - 8, posY + y - yShake - 6);
                    }
                }
            }
            if (bubbleTimer > 0 || bubbleTimer == -1) {
                int imgW = GameScreen.talkBubbleImage.getWidth();
                int imgH = GameScreen.talkBubbleImage.getHeight();
                int bubbleX = posX + x + frameWidth / 2 - imgW / 2;
                int bubbleY = posY + y - yShake - 2 - imgH;
                // With the sprite hidden, the bubble is centred on posX and placed below the
                // position instead of above the frame.
                if (spriteHidden) {
                    bubbleX = posX + x - imgW / 2;
                    bubbleY = posY + y - yShake + imgH / 2;
                }
                ScreenCanvas.drawSprite(gfx, GameScreen.talkBubbleImage, bubbleX, bubbleY, 0);
                if (bubbleTimer > 0) {
                    bubbleTimer--;
                    if (bubbleTimer < 0) {
                        bubbleTimer = 0;
                    }
                }
            }
        }
        // lastX and lastY store the x and y offsets passed in, and the next call compares them
        // with posX and posY.
        lastX = x;
        lastY = y;
    }

    /**
     * Direction 1 decreases Y, 2 increases X, 3 increases Y and 4 decreases X. Vertical steps are
     * speed / 2 using integer division, so speed 5 moves 2 vertically and 5 horizontally. The
     * bound is checked before the step, so screenX 9 with maxX 10 and speed 5 ends at 14.
     */
    public void move(int dir, int minX, int minY, int maxX, int maxY) {
        // Each accepted step also calls step(dir), so posX/posY move by the same amount as
        // screenX/screenY. A move past its bound, or an unknown direction, changes nothing.
        switch (dir) {
            case 1: {
                if (screenY > minY) {
                    screenY -= speed / 2;
                    step(dir);
                    break;
                }
                break;
            }
            case 2: {
                if (screenX < maxX) {
                    screenX += speed;
                    step(dir);
                    break;
                }
                break;
            }
            case 3: {
                if (screenY < maxY) {
                    screenY += speed / 2;
                    step(dir);
                    break;
                }
                break;
            }
            case 4: {
                if (screenX > minX) {
                    screenX -= speed;
                    step(dir);
                    break;
                }
            }
        }
    }

    public void step(int dir) {
        // Every step advances drawTimer by one, including steps in unknown directions, which move
        // nothing.
        drawTimer++;
        switch (dir) {
            case 1: {
                // The vertical step is speed / 2, matching move(), so speed 5 moves posY by 2.
                posY -= speed / 2;
                break;
            }
            case 2: {
                posX += speed;
                break;
            }
            case 3: {
                posY += speed / 2;
                break;
            }
            case 4: {
                posX -= speed;
            }
        }
    }

    /**
     * Both edges are inclusive. With posX 10, hitX 2 and hitWidth 20, any px from 12 to 32 hits.
     * An inactive character never hits.
     */
    public boolean hitTest(int px, int py) {
        if (active) {
            return px >= posX + hitX && py >= posY + hitY && px <= posX + hitX + hitWidth && py <= posY + hitY + hitHeight;
        }
        return false;
    }

    public void setAction(int action) {
        // Actions 1 to 4 set only the action. Actions 5 to 8 also write the directions pair. Any
        // other value leaves everything unchanged.
        switch (action) {
            case 1: {
                this.action = 1;
                break;
            }
            case 2: {
                this.action = 2;
                break;
            }
            case 3: {
                this.action = 3;
                break;
            }
            case 4: {
                this.action = 4;
                break;
            }
            case 6: {
                this.action = 6;
                directions[0] = 1;
                directions[1] = 2;
                break;
            }
            case 5: {
                this.action = 5;
                directions[0] = 1;
                directions[1] = 4;
                break;
            }
            case 7: {
                this.action = 7;
                directions[0] = 3;
                directions[1] = 4;
                break;
            }
            case 8: {
                this.action = 8;
                directions[0] = 3;
                directions[1] = 2;
            }
        }
    }

    public void clearEffects() {
        // The three attack flags are GameScreen statics, so this clears the attack poses of every
        // hero, not just this one.
        hasEffect = false;
        effectImage = null;
        GameScreen.role0Attacking = false;
        GameScreen.role1Attacking = false;
        GameScreen.role2Attacking = false;
    }

    /**
     * hasEffect is set for any effectType, but only type 0 loads an image and restarts drawTimer.
     * The image lookup tries resourceLoader first and then commonPack.
     */
    public void loadEffect(int effectType, int timer) {
        switch (effectType) {
            case 0: {
                // imageName must be set before calling with type 0, because it is the only name
                // used for the lookup.
                effectImage = GameScreen.resourceLoader.loadImage(imageName);
                if (effectImage == null) {
                    effectImage = GameScreen.commonPack.loadImage(imageName);
                }
                // The timer is compared with drawTimer, which advances by frameDelay per draw()
                // call and per moving drawAt() call, and by one per step().
                effectDuration = timer;
                drawTimer = 0;
            }
        }
        hasEffect = true;
    }

    // Reads a big-endian 16-bit value from the pet data table
    private int readShort() {
        byte highByte = GameScreen.charData[dataPos];
        ++dataPos;
        byte lowByte = GameScreen.charData[dataPos];
        ++dataPos;
        // Masking with 0xFF stops sign extension, so the result is 0 to 65535. Bytes 0x01, 0x2C
        // give 300.
        return (highByte & 0xFF) << 8 | (lowByte & 0xFF);
    }

    public void setFacing(int dir) {
        // Directions 1 to 4 map to actions 3, 4, 1 and 2. For diagonals, the directions pair
        // written here replaces the one setAction() just set: direction 7 calls setAction(6),
        // which writes {1, 2}, and then stores {3, 4}. Unknown directions do nothing.
        switch (dir) {
            case 3: {
                setAction(1);
                break;
            }
            case 1: {
                setAction(3);
                break;
            }
            case 2: {
                setAction(4);
                break;
            }
            case 4: {
                setAction(2);
                break;
            }
            case 7: {
                setAction(6);
                directions[0] = 3;
                directions[1] = 4;
                break;
            }
            case 6: {
                setAction(7);
                directions[0] = 1;
                directions[1] = 2;
                break;
            }
            case 5: {
                setAction(8);
                directions[0] = 1;
                directions[1] = 4;
                break;
            }
            case 8: {
                setAction(5);
                directions[0] = 3;
                directions[1] = 2;
                break;
            }
        }
    }
}
