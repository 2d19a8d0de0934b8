import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {

    public static boolean[] flags = new boolean[5];

    public static byte STATE_SELECT = 10;
    public static byte STATE_DETAIL = 20;
    public static int maxTime = 1200;
    public static boolean inBattle = false;
    public static boolean exitRequested = false;
    public static boolean paused = false;
    public static boolean paused2 = false;
    public Image altImage;
    public int frameCounter2;
    public static ResourceLoader imageLoader; // 图片加载器
    public static int colorRed = 0xFF0000; // 显示红色
    public static int colorWhite = 0xFFFFFF; // 显示白色
    public static int backgroundColor = 0;

    public boolean attackPhase;
    public boolean inShop;
    public static boolean defendPhase;
    public boolean enemySide;
    public static boolean finished;
    public boolean effectActive;
    public boolean inQuest;
    public int damage;
    public int attackPower2;
    public int autoMode;
    public static Character[] heroes;
    public static Character[] enemies;
    public int animFrame;          // 动画帧计数
    public static Image[] portraitImages = new Image[3];
    public static Image hpImage;
    public static Random random = new Random();
    public static int[] critFlag = new int[3];
    public int[] attackerIndexes;
    public int[] defenderIndexes;
    public int selectedEnemy = -1;
    public int enemyIndex = -1;
    /**
     * 主要角色之间距离位置偏移
     */
    public static final int[] enemyOffsetX = {24, 0, -24};
    /**
     * Indexed by slot 0 to 2 for both heroes and enemies. Slot 1 sits at the side's base position,
     * and the others are 24 pixels away on a diagonal.
     */
    public static final int[] enemyOffsetY = {-12, 0, 12};

    public int animFrame2;
    public int animDelay;
    public int animSpeed;
    public int animLoop;
    /**
     * Number of extra ticks a leap or hop is held at its peak. It is refilled to 2 after each use.
     */
    public int animStep = 2;
    /**
     * At most 20 particle systems are active at once.
     */
    public BoundedSlots effectList = new BoundedSlots(20);
    /**
     * Trail positions for skill 6. Index 0 is the head when the heroes cast it.
     */
    public int[] spriteXs = new int[12];
    public int[] spriteYs = new int[12];
    public boolean enemyAttacking;

    // Paints both sides of the battle, the floating damage numbers and the active skill's effect overlay.
    private void paintBattle(Graphics g) {
        g.setFont(ScreenCanvas.smallFont);

        // white flash every third frame
        if (effectActive || enemySide) {
            // The flash is painted before any sprite, so it only whitens the background behind the
            // fighters.
            switch (autoMode) {
                case 5:
                    if (frameCounter2 % 3 == 1) {
                        g.setColor(colorWhite);
                        g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
                    }
                    break;
            }
        }

        if (inShop) {
            String dmgText = "-" + attackPower2;
            Character[] drawTargets;
            int drawTargetsX, drawTargetsY;
            // With enemyAttacking the number is shown with "+" over the heroes, raised above the
            // HP image by its height plus 10.
            if (enemyAttacking) {
                dmgText = "+" + attackPower2;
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
                enemies[selectedEnemy].draw(g, enemyOffsetX[selectedEnemy], enemyOffsetY[selectedEnemy]);
            }
            if (inQuest) {
                switch (autoMode) {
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
                                if (animFrame == 1 && !enemyAttacking)
                                    drawTargets[i].shake(3);
                                drawOutlinedText(g, dmgText, drawTargetsX + enemyOffsetX[i] + 5,
                                        drawTargetsY + enemyOffsetY[i] - 5 - animFrame * 2, 0, colorWhite);
                            }
                        }
                        break;
                    default:
                        if (animFrame == 1 && !enemyAttacking)
                            drawTargets[selectedEnemy].shake(3);
                        drawOutlinedText(g, dmgText, drawTargetsX + enemyOffsetX[selectedEnemy] + 5,
                                drawTargetsY + enemyOffsetY[selectedEnemy] - 5 - animFrame * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (animFrame == 1) {
                    enemies[selectedEnemy].shake(3);
                }
                drawOutlinedText(g, "-" + attackPower2, Character.enemyX + enemyOffsetX[selectedEnemy] + 5,
                        Character.enemyY + enemyOffsetY[selectedEnemy] - 5 - animFrame * 2, 0, colorWhite);
            }
            // When enemyAttacking is set, every enemy with attack above 0 is drawn here, including
            // the selected one.
            for (int i = 0; i < enemies.length; i++) {
                if (!enemyAttacking && i == selectedEnemy)
                    continue;
                if (enemies[i].attack > 0) {
                    enemies[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                }
            }
        } else if (defendPhase) {
            if (animFrame < 6) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].attack > 0) {
                        enemies[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                    }
                }
            } else {
                for (int i = 0; i < enemies.length; i++) {
                    // Enemies with attack 0 or less also reach the else branch, which draws the
                    // defender.
                    if (i != defenderIndexes[0] && enemies[i].attack > 0) {
                        enemies[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                    } else {
                        // The hop holds on frame 6 by stepping animFrame back while animStep
                        // lasts, so with animStep at 2 the rise pauses for two extra ticks. This
                        // writes the shared field, so it changes the frame count the rest of this
                        // paint sees.
                        if (animFrame == 6 && animStep > 0) {
                            animFrame--;
                            animStep--;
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
                        int ttt = (animFrame - 4) * (animFrame - 4) * (animFrame - 4) - 27;
                        enemies[defenderIndexes[0]].groundOffset = ttt;
                        enemies[defenderIndexes[0]].
                                draw(g, animFrame2 + (animFrame - 5) * 26 + (animFrame - 5) * animSpeed / 3,
                                        animDelay + (animFrame - 5) * 13 + (animFrame - 5) * animLoop / 3 + ttt);
                        // animStep is refilled only at frame 9, after the hold has been used, so
                        // the next knock-back pauses again.
                        animFrame = frame;
                        if (animFrame == 9) {
                            animStep = 2;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].attack > 0) {
                    enemies[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                }
            }
        }
        if (attackPhase) {
            for (int i = 0; i < heroes.length; i++) {
                if (i != attackerIndexes[0]) {
                    if (!heroes[i].dying) {
                        heroes[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                    } else {
                        // The bubble image is loaded once per hero and cached. A critFlag outside
                        // 0 to 2 leaves it null for drawImage.
                        if (heroes[i].bubbleImage == null)
                            if (critFlag[heroes[i].kind] == 0)
                                heroes[i].bubbleImage = imageLoader.loadImage("/1.i");
                            else if (critFlag[heroes[i].kind] == 1)
                                heroes[i].bubbleImage = imageLoader.loadImage("/2.i");
                            else if (critFlag[heroes[i].kind] == 2)
                                heroes[i].bubbleImage = imageLoader.loadImage("/3.i");
                        ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + enemyOffsetX[i], Character.playerY + enemyOffsetY[i] + 10);
                    }
                } else {
                    // The leap holds on frame 4 for animStep ticks in the same way as the defender
                    // hop. animStep is set back to 2 at frame 8 so the next attack can hold again.
                    if (animFrame == 4 && animStep > 0) {
                        animFrame--;
                        animStep--;
                    }
                    int frame = animFrame;
                    if (animFrame >= 5) {
                        animFrame = 5;
                    }
                    // |(f-3)^5| - 32 gives 0, -31, -32, -31, 0 for frames 1 to 5: the attacker
                    // rises 32 pixels at frame 3 and is back on the ground at frame 5.
                    int ttt = Math.abs((animFrame - 3) * (animFrame - 3) * (animFrame - 3) * (animFrame - 3) * (animFrame - 3)) - 32;
                    if (critFlag[heroes[i].kind] == 1)
                        heroes[attackerIndexes[0]].groundOffset = ttt;

                    // These three statics mirror the attacker kind's critFlag. Exactly one is true
                    // when the flag is 0, 1 or 2.
                    inBattle = critFlag[heroes[i].kind] == 0;
                    exitRequested = critFlag[heroes[i].kind] == 1;
                    paused = critFlag[heroes[i].kind] == 2;

                    // Only flag 1 keeps the vertical arc. Kinds 0 and 2 slide along a flat path.
                    if (critFlag[heroes[i].kind] == 0 || critFlag[heroes[i].kind] == 2)
                        ttt = 0;
                    heroes[attackerIndexes[0]].
                            draw(g, animFrame2 - animFrame * 11 - animFrame * animSpeed / 5,
                                    animDelay - animFrame * 6 - animFrame * animLoop / 5 + ttt);
                    animFrame = frame;
                    if (animFrame == 8) {
                        animStep = 2;
                    }
                }
            }
        } else if (finished) {
            if (enemySide) {
                switch (autoMode) {
                    // Mode 1 is not in this list, so when the enemy side uses it, only enemyIndex
                    // is hit.
                    case 3:
                    case 7:
                    case 6:
                    case 10:
                        for (int i = 0; i < heroes.length; i++) {

                            if (animFrame == 1) {
                                heroes[i].shake(3);
                            }
                            drawOutlinedText(g, "-" + damage, Character.playerX + enemyOffsetX[i],
                                    Character.playerY + enemyOffsetY[i] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
                        }
                        break;
                    default:
                        if (animFrame == 1) {
                            heroes[enemyIndex].shake(3);
                        }
                        drawOutlinedText(g, "-" + damage, Character.playerX + enemyOffsetX[enemyIndex],
                                Character.playerY + enemyOffsetY[enemyIndex] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
                        break;
                }
            } else {
                if (animFrame == 1) {
                    heroes[enemyIndex].shake(3);
                }
                drawOutlinedText(g, "-" + damage, Character.playerX + enemyOffsetX[enemyIndex],
                        Character.playerY + enemyOffsetY[enemyIndex] - hpImage.getHeight() - 10 - animFrame * 2, 0, colorWhite);
            }
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                    heroes[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                } else {
                    if (heroes[i].bubbleImage == null)
                        if (critFlag[heroes[i].kind] == 0)
                            heroes[i].bubbleImage = imageLoader.loadImage("/1.i");
                        else if (critFlag[heroes[i].kind] == 1)
                            heroes[i].bubbleImage = imageLoader.loadImage("/2.i");
                        else if (critFlag[heroes[i].kind] == 2)
                            heroes[i].bubbleImage = imageLoader.loadImage("/3.i");
                    ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + enemyOffsetX[i], Character.playerY + enemyOffsetY[i] + 10);
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].dying) {
                    heroes[i].draw(g, enemyOffsetX[i], enemyOffsetY[i]);
                } else {
                    if (heroes[i].bubbleImage == null)
                        if (critFlag[heroes[i].kind] == 0)
                            heroes[i].bubbleImage = imageLoader.loadImage("/1.i");
                        else if (critFlag[heroes[i].kind] == 1)
                            heroes[i].bubbleImage = imageLoader.loadImage("/2.i");
                        else if (critFlag[heroes[i].kind] == 2)
                            heroes[i].bubbleImage = imageLoader.loadImage("/3.i");
                    ScreenCanvas.drawImage(g, heroes[i].bubbleImage, Character.playerX + enemyOffsetX[i], Character.playerY + enemyOffsetY[i] + 10);
                }
            }
        }
        if (effectActive || enemySide) {
            // The state passed to changeState2 depends on which side used the skill.
            int tmAM = 58;
            if (enemySide) {
                tmAM = 59;
            }
            // autoMode is the index into skillNames and also selects the effect below, so both
            // must have the same order.
            drawOutlinedText(g, skillNames[autoMode], 5, 5, backgroundColor, colorRed);
            switch (autoMode) {
                case 0:
                    if (animFrame == 1) {
                        if (portraitImages == null) {
                            break;
                        }
                        ParticleSystem dongongji = new ParticleSystem(portraitImages, 30, 1);
                        for (int i = 0; i < 30; i++) {
                            // abs of nextInt() % w lies in 0 to w-1. Dividing the distance to the
                            // target by 10 brings each particle to the target slot in about ten
                            // steps, within its 15-step life.
                            int x = Math.abs(random.nextInt() % (ScreenCanvas.screenWidth));
                            int y = Math.abs(random.nextInt() % (ScreenCanvas.screenHeight));
                            dongongji.emit(i, x, y,
                                    (Character.playerX + enemyOffsetX[selectedEnemy] - x) / 10,
                                    (Character.playerY + enemyOffsetY[selectedEnemy] - y) / 10, 15);
                        }
                        // The system is added to effectList, and it is drawn by the loop at the
                        // end of this method, not here.
                        effectList.add(dongongji);
                    }
                    if (animFrame > 16) {
                        changeState2(tmAM);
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
                            if (portraitImages[img] == null)
                                continue;
                            // frameWidth must be larger than the image width. Equal widths make
                            // the modulus zero and throw ArithmeticException.
                            int ttt = Math.abs(random.nextInt() % (heroes[j].frameWidth - portraitImages[img].getWidth()));
                            ScreenCanvas.drawImage(g, portraitImages[img],
                                    Character.playerX + enemyOffsetX[j] + ttt,
                                    Character.playerY + enemyOffsetY[j] + heroes[j].frameHeight - portraitImages[img].getHeight()
                                            - anim * 8
                            );
                        }
                    }
                    if (animFrame > 20) {
                        changeState2(tmAM);
                    }
                    break;
                }
                case 2:
                {
                    int px = Character.enemyX;
                    int index = selectedEnemy;
                    if (enemySide) {
                        px = Character.playerX;
                        index = enemyIndex;
                    }
                    if (portraitImages[0] == null)
                        break;
                    // This is not gated on a frame, so a new four-particle system is added on
                    // every painted frame until the state changes. random.nextInt() % 30 spreads
                    // them -29 to 29 around the target.
                    ParticleSystem dongongji = new ParticleSystem(portraitImages[0], 4, 1);

                    for (int i = 0; i < 4; i++) {
                        dongongji.emit(i, px + enemyOffsetX[index] + random.nextInt() % 30, 0,
                                0, random.nextInt() % 20, 10);
                    }
                    effectList.add(dongongji);

                    if (animFrame > 9) {
                        changeState2(tmAM);
                    }
                    break;
                }
                case 3:
                {
                    int posX = Character.playerX;
                    int posY = Character.playerY;
                    int num = attackerIndexes[0];
                    int n = -1;
                    if (enemySide) {
                        posX = Character.enemyX;
                        posY = Character.enemyY;
                        num = defenderIndexes[0];
                        n = 1;
                    }
                    if (animFrame < 2) {
                        if (portraitImages[0] != null) {
                            ScreenCanvas.drawImage(g, portraitImages[0],
                                    posX + enemyOffsetX[num],
                                    posY + enemyOffsetY[num] - (30));
                        }
                    } else if (animFrame < 4) {
                        if (portraitImages[0] != null) {
                            ScreenCanvas.drawImage(g, portraitImages[0],
                                    posX + enemyOffsetX[num],
                                    posY + enemyOffsetY[num] - (55 + 30));
                        }
                    } else if (animFrame == 4) {
                        if (portraitImages[1] == null)
                            break;
                        ParticleSystem dongongji = new ParticleSystem(portraitImages[1], 15, 1);
                        for (int i = 0; i < 15; i++) {
                            dongongji.emit(i, posX + enemyOffsetX[num], posY + enemyOffsetY[num] - (30 + 55),
                                    n * (Math.abs(random.nextInt() % 10) + 10),
                                    Math.abs(random.nextInt() % 10) + 5, 10);
                        }
                        effectList.add(dongongji);
                    }

                    if (animFrame > 13) {
                        changeState2(tmAM);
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
                        num = enemyIndex;
                    }
                    for (int i = 0; i < 20; i++) {
                        if (portraitImages[0] != null) {
                            // The screen must be wider and taller than the image, for the same
                            // modulus reason. The result stays in 0 to size-1 because % keeps the
                            // sign of the dividend.
                            int x = Math.abs(random.nextInt() % (ScreenCanvas.screenWidth - portraitImages[0].getWidth()));
                            int y = Math.abs(random.nextInt() % (ScreenCanvas.screenHeight - portraitImages[0].getHeight()));
                            ScreenCanvas.drawImage(g, portraitImages[0], x, y);
                        }
                    }
                    if (animFrame == 7 || animFrame == 8) {
                        int[] xx = new int[]{0, 16, 0, 16};
                        int[] yy = new int[]{0, 0, -8, -8};
                        int x = 1;
                        if (animFrame == 8)
                            x = 2;
                        for (int i = 0; i < xx.length; i++) {
                            if (portraitImages[x] != null) {
                                ScreenCanvas.drawImage(g, portraitImages[x],
                                        positionX + enemyOffsetX[num] + xx[i],
                                        positionY + enemyOffsetY[num] + yy[i]);
                            }
                        }
                    }
                    if (animFrame > 8) {
                        changeState2(tmAM);
                    }
                    break;
                }
                case 5:
                {
                    int posX = Character.playerX;
                    int posY = Character.playerY;
                    int num = attackerIndexes[0];
                    int n = 1;
                    if (enemySide) {
                        posX = Character.enemyX;
                        posY = Character.enemyY;
                        num = defenderIndexes[0];
                        n = -1;
                    }
                    // Alternates plain and shadeMid shading every frame so the sprite flickers.
                    int ttt = animFrame % 2 == 0 ? 0 : ScreenCanvas.shadeMid;
                    if (animFrame <= 4) {
                        if (portraitImages[0] != null)
                            ScreenCanvas.drawSprite(g, portraitImages[0],
                                    posX + enemyOffsetX[num],
                                    posY + enemyOffsetY[num] - 10, ttt);
                    } else {
                        if (portraitImages[0] != null) {

                            // After frame 4 the sprite flies from the attacker's base 16 pixels
                            // per frame, plus a fifth of animSpeed. n flips the direction for the
                            // enemy side.
                            ScreenCanvas.drawSprite(g, portraitImages[0],
                                    animFrame2 - n * (animFrame - 4) * 16 - (animFrame - 4) * animSpeed / 5,
                                    animDelay - 10 - n * (animFrame - 4) * 6 - (animFrame - 4) * animLoop / 5,
                                    ttt);
                        }
                    }
                    if (animFrame > 9) {
                        changeState2(tmAM);
                    }
                    break;
                }
                case 6:
                {
                    if (effectActive) {
                        // Trail: every point moves one slot back, and the head moves 6 pixels left
                        // and takes the old tail's y. The 12 points follow the head.
                        int t = spriteYs[spriteYs.length - 1];
                        for (int i = spriteXs.length - 1; i > 0; i--) {
                            spriteXs[i] = spriteXs[i - 1];
                            spriteYs[i] = spriteYs[i - 1];
                        }
                        spriteXs[0] = spriteXs[0] - 6;
                        spriteYs[0] = t;
                        for (int i = 0; i < spriteXs.length; i++) {
                            int x = 1;
                            int tt = 0;
                            if (i == 0) {
                                x = 0;
                                // The head is image 0 drawn 20 pixels left of its point, since -40
                                // + 20 = -20. The body points use image 1.
                                tt = -40;
                            }
                            if (portraitImages[x] != null) {
                                if (x == 0) {
                                    ScreenCanvas.drawImage(g, portraitImages[x],
                                            animFrame2 + spriteXs[i] + tt + 20,
                                            animDelay + spriteYs[i] + 0);
                                } else {
                                    ScreenCanvas.drawImage(g, portraitImages[x],
                                            animFrame2 + spriteXs[i] + tt,
                                            animDelay + spriteYs[i] + 0);
                                }
                            }
                        }
                    }
                    if (enemySide) {
                        // The enemy side runs the trail the other way: the head is the last slot
                        // and moves 6 pixels right.
                        int t = spriteYs[0];
                        for (int i = 0; i < spriteXs.length - 1; i++) {
                            spriteXs[i] = spriteXs[i + 1];
                            spriteYs[i] = spriteYs[i + 1];
                        }
                        spriteXs[spriteXs.length - 1] = spriteXs[spriteXs.length - 1] + 6;
                        spriteYs[spriteXs.length - 1] = t;
                        for (int i = 0; i < spriteXs.length; i++) {
                            int x = 1;
                            if (i == spriteXs.length - 1) {
                                x = 0;
                            }
                            if (portraitImages[x] != null)
                                ScreenCanvas.drawImage(g, portraitImages[x],
                                        animFrame2 + spriteXs[i],
                                        animDelay + spriteYs[i] + 0);
                        }
                    }
                    if (animFrame > 20) {
                        changeState2(tmAM);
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
                            if (portraitImages[x] != null) {
                                ScreenCanvas.drawImage(g, portraitImages[x],
                                        posX + enemyOffsetX[n] + xx[i],
                                        posY + enemyOffsetY[n] + yy[i]);
                            }
                        }
                    }

                    if (animFrame > 12) {
                        changeState2(tmAM);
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
                            if (portraitImages[x] != null) {
                                ScreenCanvas.drawImage(g, portraitImages[x],
                                        animFrame2 - n * animFrame * 16 - n * (animFrame * animSpeed) / 5 + xx[i],
                                        animDelay - 5 - n * animFrame * 4 - n * (animFrame * animLoop) / 5 + yy[i]);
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
                                if (portraitImages[x] != null) {
                                    ScreenCanvas.drawImage(g, portraitImages[x],
                                            posX + enemyOffsetX[s] + xx[i],
                                            posY + enemyOffsetY[s] + yy[i]);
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
                            if (portraitImages[x] != null) {
                                ScreenCanvas.drawImage(g, portraitImages[x],
                                        posX + xx[i],
                                        posY + yy[i]);
                            }
                        }
                    }
                    if (animFrame > 16) {
                        changeState2(tmAM);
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
                        num = enemyIndex;
                    }
                    if (portraitImages[0] != null)
                        ScreenCanvas.drawImage(g, portraitImages[0], posX + enemyOffsetX[num],
                                animFrame * 9 + enemyOffsetY[num]);
                    // The burst is added on frame 10 and the state changes on frame 11, so the
                    // particles are still drawn by the loop at the end after the change.
                    if (animFrame == 10) {
                        // Both images are loaded again every time this frame is reached.
                        Image[] imgs = new Image[]{imageLoader.loadImage("/mg01.i"), imageLoader.loadImage("/mg02.i")};
                        ParticleSystem dongongji = new ParticleSystem(imgs, 40, 1);
                        for (int i = 0; i < 40; i++) {
                            dongongji.emit(i, posX + enemyOffsetX[num], posY + enemyOffsetY[num],
                                    random.nextInt() % 10, random.nextInt() % 10, 20);
                        }
                        effectList.add(dongongji);
                    }
                    if (animFrame > 10) {
                        changeState2(tmAM);
                    }
                    break;
                }
            }
        }
        //绘制特效
        for (int k = 0; k < effectList.count; k++) {
            ((ParticleSystem) effectList.getByKey(k)).render(g);
        }
    }

}
