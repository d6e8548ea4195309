package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.tianyu.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    public static int startOffset = -80;
    Image splashImage;
    Image menuBackground;
    Animation intro_animation;
    int introStep;
    int introTimer;
    int titleFrame;
    int titleAction;
    byte intro_status = 0;
    private int intro_xdelta = -30;
    private int introStage;
    private boolean showLeftArrow = false;
    private boolean showRightArrow = false;
    private Image logoImage;
    private Image logoCaption;
    private Image loadingBackground;
    private Image leftArrowImage;
    private Image titleCenter;
    private Image titleRight;
    private Image titleLeft;
    private Image cursorFrame2;
    private Image cursorFrame1;
    private Image cursorFrame3;
    private Image rightArrowImage;
    private boolean introReady = false;
    private boolean introSkipped = false;
    static int last_status;
    public static int menu_status = -1;
    private int menu_index;
    int cursor;
    static int mapX;
    static int mapY;
    int shake;
    int shake1;
    int shaking;
    int[][] frameTable = new int[13][3];
    int ex;
    int time;
    int delay;
    byte pauseCounter;
    static int ex1;
    long last;
    static boolean start_effect;
    static int shuaxin;
    long slot_alpha;
    long slot_beta;
    static int loops;
    static boolean play_start = true;
    static byte volumeLevel;
    static int lightFill = -1996496005;
    static int darkOverlay = -2013265920;
    static int lightFillAlt = -1996496004;
    static int orangeText = 16748838;
    static int greenText = 65280;
    static int blackText = 0;
    static int frame;
    int showDoc_y;
    static byte key_soft2 = 7;
    static int frame1;
    int shakeRange;
    int shakeOffset;
    int score;
    boolean endEncounter;
    byte update_control;
    boolean quit1;
    boolean scrollDone;
    boolean scrollPaused;
    static boolean isPause;
    boolean hint;
    boolean shakeActive;
    String mapName;
    static String musicPath;
    String checkpoint;
    String lastCheckpoint;
    String currentTask;
    String[] lines;
    static String currentQuest = "Chưa có nhiệm vụ";
    /* volume percentages, indexed by volumeLevel */
    static final byte[] volumeSteps = {0, 25, 50, 75, 100};
    static Image[] loadingImages;
    static Animation loadingAnimation;
    static Image dialogFrame;
    static Image volumeIcon;
    static Vector activeSprites = new Vector<>(30);
    static Vector allUnits = new Vector<>(30);
    Scene scene;
    BattleController battle;
    GameMap map;
    static Sprite player;
    EffectList particle;
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    static Inventory inventory;
    static Codex codex;
    private static boolean sceneLoaded = false;

    private void reset() {
        intro_status = 0;
        splashImage = null;
        menuBackground = null;
        intro_animation = null;
        volumeIcon = null;
        frame1 = 0;
        introTimer = 0;
        introStep = 0;
    }

    void releaseMenu() {
        titleAction = 0;
        titleFrame = 0;
        if (volumeIcon != null) {
            volumeIcon = null;
        }
        if (intro_animation != null) {
            intro_animation.release();
            intro_animation = null;
        }
        if (menuBackground != null) {
            menuBackground = null;
        }
    }

    void loadImages() {
        // Title images are dropped only if they were loaded. Menu assets below load only when
        // missing, so repeated calls reuse them.
        if (logoImage != null) {
            logoImage = null;
            logoCaption = null;
            loadingBackground = null;
            leftArrowImage = null;
            rightArrowImage = null;
            titleCenter = null;
            titleRight = null;
            titleLeft = null;
            cursorFrame2 = null;
            cursorFrame1 = null;
            cursorFrame3 = null;
        }
        titleAction = 0;
        titleFrame = 0;
        musicPath = "/chengzhen.mid";
        if (intro_animation == null) {
            intro_animation = Animation.load("/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l", "cg_5l", "cg_6l", "ui_battle#", "cg_10l"}, null);
        }

        if (menuBackground == null) {
            menuBackground = loadImage("cg_7l", 3, null);
        }
        if (volumeIcon == null) {
            volumeIcon = loadImage("yinliang", 3, null);
        }
        if (dialogFrame == null) {
            dialogFrame = loadImage("duihuakuang", 3, null);
        }
        // volumeLevel must be 0 to 4 to index volumeSteps.
        playMusic(1, volumeSteps[volumeLevel]);
        frame1 = 0;
        scrollPaused = false;
        menu_index = 0;
        menu_status = 1;
    }

    private void startGame(boolean continueFromLast, int slot) {
        // Menu assets are released and the cache flushed before scene loading allocates.
        releaseMenu();
        scrollPaused = false;
        menu_status = -1;
        ResourceLoader.flushCache();
        if (continueFromLast) {
            loadingSceneCG(continueFromLast, slot);
        } else {
            // Only a new game resets the scene entries and rewinds the scrolling text to the top.
            Scene.entries = new Vector<>(90);
            scene.changeState(5);
            showDoc_y = 0;
            scrollDone = false;
            loadingSceneCG(false, slot);
            frame1 = 0;
        }
    }

    private void loadingSceneCG(boolean continueFromLast, int slot) {
        loadLoadingImages();
        frame1 = 0;
        sceneLoaded = false;
        scene.continued = continueFromLast;
        // A fresh player always exists before loading. loadSave replaces it only when a record is
        // present.
        player = new Sprite(0);
        player.status = 0;
        initPlayerState();
        scene.displayLoadingScene();
        if (continueFromLast == false) {
            loadResources();
        } else {
            loadSave(slot);
        }
        menu_status = 10;
        scene.renderingDialog();
    }

    private void tickOpening() {
        frame1++;
        if (frame1 == 40) {
        }
    }


    public void run() {
        while (quit1 == false) {
            updateState();
            long i = System.currentTimeMillis();

            update_bb();
            flushScreen();
            long j = System.currentTimeMillis() - i;
            if (j < frame) {
                try {
                    Thread.sleep(frame - j);
                } catch (Exception e) {
                }
            }
        }
        GameMidlet.gameExit();
    }

    /**
     * Runs once per frame. Order matters: particles, then the scene update, then the sprite pass,
     * then per-state timers, then the global timers at the bottom.
     */
    private void update_bb() {
        if (particle != null) {
            particle.tick();
        }
        // Only states 2, 9 and 10 update the scene. The menu and intro states leave it frozen.
        switch (menu_status) {
            case 2:
            case 9:
            case 10: {
                scene.update();
                break;
            }
            default:
                break;
        }
        // The sprite pass runs only while update_control is 1 and menu_status is between 10 and
        // 112. Setting update_control to 0 stops every sprite from moving and thinking.
        if (update_control == 1 && menu_status > 9 && menu_status < 113) {
            if (menu_status == 10) {
                for (int i = 0; i < allUnits.size(); i++) {
                    Sprite sprite = (Sprite) allUnits.elementAt(i);
                    if (elapsedSince(sprite.particleTimer) > 40) {
                        sprite.status = 1;
                        sprite.holdTime = 0;
                        allUnits.removeElementAt(i);
                    }
                }

            }
            /* handle frame animation*/
            frame1 = frame1 >= 3 ? 0 : frame1 + 1;
            // Every active sprite starts the tick with valid false. At the facing step below, a
            // sprite takes faceDirection only if something in between set valid again during this
            // tick.
            for (int i = 0; i < activeSprites.size(); i++) {
                ((Sprite) activeSprites.elementAt(i)).valid = false;
            }

            // Distance checks happen only in state 10, in scene mode 5, while not paused, and for
            // a player whose status is not 4.
            if ((menu_status == 10) && Scene.mode == 5 && !isPause && player != null && player.status != 4) {
                distance();
            }
            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite sprite = (Sprite) activeSprites.elementAt(i);
                if (sprite.active) {
                    // The timer is compared before it is incremented. With frameLimit 3 and
                    // frameTimer 0, the sprite animates for three ticks and is deactivated on the
                    // fourth.
                    if (sprite.frameTimer++ < sprite.frameLimit) {
                        if (sprite.status == 0) {
                            advanceSprite(sprite.speed);
                        } else {
                            sprite.setFrame(sprite.speed);
                            if (isSpriteActive(sprite)) {
                                sprite.resetAnim();
                            }
                        }
                    } else {
                        sprite.active = false;
                        if (Sprite.holdFlag) {
                            Sprite.holdFlag = false;
                        }
                        // When a finished sprite's target matches currentTask, the scene moves to
                        // state 3.
                        if (sprite.targetName.equals(currentTask)) {
                            scene.changeState(3);
                        }
                    }

                } else {
                    /* AI*/
                    if (sprite.status == 1 && !sprite.frozen && menu_status == 10) {
                        boolean randomMove = false;
                        if (Scene.mode == 5) {
                            boolean isNearPlayer = sprite.isNear(player);
                            if (isNearPlayer) {
                                if (sprite.canReach(player)) {
                                    // The sprite re-aims at the player only when tickCount reaches
                                    // maxTicks. With maxTicks 2 that is every third tick. The
                                    // target is the player's centre shifted by mapX/mapY.
                                    if (sprite.tickCount >= sprite.maxTicks) {
                                        sprite.tickCount = 0;
                                        int tx = player.x + mapX + player.w / 2;
                                        int ty = player.y + mapY + player.h / 2;
                                        sprite.moveTo(tx, ty);
                                    } else {
                                        sprite.tickCount++;
                                    }
                                    updateSprite(sprite);
                                } else {
                                    randomMove = true;
                                }
                            } else {
                                randomMove = true;
                            }
                        } else {
                            randomMove = true;
                        }
                        if (randomMove) {
                            if (isSpriteActive(sprite)) {
                                // An idle sprite occasionally picks a random frame from random(0,
                                // 4) instead of stepping.
                                if (ResourceLoader.random(0, 10) == 0) {
                                    sprite.setFrame(ResourceLoader.random(0, 4));
                                } else {
                                    updateSprite(sprite);
                                }
                            } else {
                                updateSprite(sprite);
                            }
                        }
                    }
                    // Status 6 sprites switch to frame 4 once they have counted randomCount active
                    // ticks, then start counting again.
                    if (sprite.status == 6) {
                        if (sprite.randomCount > 0) {
                            boolean is_active = isSpriteActive(sprite);
                            if (is_active == true) {
                                updateSprite(sprite);
                                sprite.alive++;
                                if (sprite.alive >= sprite.randomCount) {
                                    sprite.alive = 0;
                                    setSpriteFrame(sprite, 4);
                                }
                            }
                        }
                    }
                }
                if ((sprite.valid == true) && (sprite.status != 4)) {
                    sprite.faceDirection(sprite.direction);

                } else {
                    sprite.showDirection(sprite.direction);
                }
                // Once endEncounter holds, the first sprite with no target (or any sprite in mode
                // 5) resets the battle. The break then skips the remaining sprites for this tick.
                if (endEncounter) {
                    if ((sprite.target == null) || (Scene.mode == 5)) {
                        update_control = 0;
                        BattleController.mode = 0;
                        battle.reset();
                        break;
                    }

                }
            }
        }
        /* manage timers*/
        switch (menu_status) {
            case 0: {
                tickOpening();
                break;
            }
            case 1: {
                play_start = true;
                frame1++;
                break;
            }
            case 2: {
                frame1 = frame1 >= 13 ? 0 : frame1 + 1;
                break;
            }
            case 5: {
                play_start = false;
                break;
            }
            case 7: {
                if (menu_status == 7) {
                    if (ex++ > 3) {
                        ex = 0;
                    }
                }
                break;
            }
            case 8: {
                // A frame of 1 counts as 50 ms. Otherwise each tick adds frame ms. With frame 40
                // and time 400, restoreState runs on the tenth tick. A time of 0 or less never
                // restores.
                int x = (frame == 1 ? frame * 50 : frame);
                delay += x;
                if ((time > 0) && (delay >= time)) {
                    restoreState();
                }
                break;
            }
            case 9: {
                play_start = false;
                battle.update();
                break;
            }

            case 10: {
                play_start = true;
                break;
            }
            // shake and shake1 are the remaining pixels to pan along x and y, taken at most
            // shaking per tick. When both reach 0, the game returns to state 10. It moves the
            // scene to state 3 unless holdFlag is set, in which case the flag is used up instead.
            case 11:
                if (shake == 0 && shake1 == 0) {
                    if (Sprite.holdFlag == false) {
                        scene.changeState(3);
                    } else {
                        Sprite.holdFlag = false;
                    }
                    menu_status = 10;
                    break;
                }

                if (shake > 0) {
                    if (shake >= shaking) {
                        shake -= shaking;
                        mapX -= shaking;
                        // Clamps so the map's right edge never moves inside the 320-pixel screen.
                        // A map 800 wide stops at mapX -480, and any remaining pan is dropped.
                        if (mapX < 320 - map.w) {
                            mapX = 320 - map.w;
                            shake = 0;
                        }
                    } else {
                        mapX -= shake;
                        shake = 0;
                    }
                }
                if (shake < 0) {
                    if (shake <= -shaking) {
                        shake += shaking;
                        mapX += shaking;
                        if (mapX > 0) {
                            mapX = 0;
                            shake = 0;
                        }
                    } else {
                        mapX += shake;
                        shake = 0;
                    }
                }

                if (shake1 > 0) {
                    if (shake1 >= shaking) {
                        shake1 -= shaking;
                        mapY -= shaking;
                        // Same clamp vertically against the 240-pixel screen height.
                        if (mapY < 240 - map.h) {
                            mapY = 240 - map.h;
                            shake1 = 0;
                        }
                    } else {
                        mapY -= shake1;
                        shake1 = 0;
                    }
                }
                if (shake1 < 0) {
                    if (shake1 <= -shaking) {
                        shake1 += shaking;
                        mapY += shaking;
                        if (mapY > 0) {
                            mapY = 0;
                            shake1 = 0;
                        }
                    } else {
                        mapY += shake1;
                        shake1 = 0;
                    }
                }
                break;
            case 15:
                // ex1 steps every 70 ms and stays at 4 once it gets there. shuaxin cycles 0 to 3
                // every 200 ms. Both go by wall time, not by tick count.
                if (start_effect && ex1 != 4) {
                    if (System.currentTimeMillis() - last >= 70) {
                        ex1++;
                        ex1 %= 5;
                        last = System.currentTimeMillis();
                    }
                }
                if (System.currentTimeMillis() - slot_alpha >= 200) {
                    shuaxin++;
                    shuaxin %= 4;
                    slot_alpha = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }

        // loops cycles 0 to 3 every 150 ms in every state.
        if (System.currentTimeMillis() - slot_beta >= 150) {
            loops++;
            loops %= 4;
            slot_beta = System.currentTimeMillis();
        }
        // The hint shows for map.lastTime more ticks, counting map.lastTime down to 0.
        if (hint) {
            if (map.lastTime > 0) {
                map.lastTime--;
            } else {
                hint = false;
            }
        }
        // The shake offset lasts shakeRange ticks and is then zeroed.
        if (shakeActive) {
            if (shakeRange > 0) {
                shakeRange--;
            } else {
                shakeActive = false;
                shakeOffset = 0;
            }
        }
    }

    private static int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws the text four times, offset one pixel in each direction, in color1, then once on top
     * in color2, which gives an outline. Anchor 20 is TOP|LEFT. The clip stays set afterwards, so
     * callers must reset it before drawing elsewhere.
     */
    static void drawOutlinedText(Graphics g, String s, int x, int y, int color1, int color2) {
        g.setClip(x - 1, y - 1, getStringWidth(s), fontHeight);
        g.setColor(color1);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(color2);
        g.drawString(s, x, y, ResourceLoader.anchor);
    }

    private void drawStartScene(Graphics g) {
        // Plays title actions 0 to 2 frame by frame once each, then holds frame 0 of action
        // menu_index + 3.
        if (titleAction < 3) {
            g.drawImage(menuBackground, 0, 0, 0);
            intro_animation.draw(g, titleAction, titleFrame, 160, 74, false);
            ++titleFrame;
            if (titleFrame > intro_animation.actions[titleAction].frameTotal - 1) {
                ++titleAction;
                titleFrame = 0;
            }
        } else {
            g.drawImage(menuBackground, 0, 0, 0);
            intro_animation.draw(g, menu_index + 3, 0, 160, 74, false);
        }
        // Clears any clip left by earlier drawing so the panel below covers the full screen.
        g.setClip(0, 0, 320, 240);
        g.setColor(15779764);
        g.fillRect(0,

                138, 320, 102);
        g.setColor(9218579);
        g.fillRect(0, 132, 320, 10);
        g.setColor(11534384);
        g.fillRect(0, 138, 6, 102);
        g.setColor(11534384);
        g.fillRect(314, 138, 6, 102);
        g.setColor(14084460);
        g.drawLine(0, 141, 319, 141);
        g.setColor(7177472);
        g.drawLine(0, 132, 319, 132);
        g.setColor(8126492);
        g.drawLine(0, 138, 319, 138);
        g.setColor(8126492);
        g.drawLine(0, 239, 319, 239);
        // Seven two-line labels, indexes 0 to 6. The entry equal to menu_index gets the highlight
        // colour.
        ResourceLoader.drawOutlinedText(g, "Chơi", 46, 159, menu_index == 0 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Mới", 46, 182, menu_index == 0 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Tiếp", 78, 159, menu_index == 1 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Tục", 78, 182, menu_index == 1 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Sỹ", 109, 159, menu_index == 2 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Kẹo", 109, 182, menu_index == 2 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Sưu", 143, 159, menu_index == 3 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Tập", 143, 182, menu_index == 3 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Cài", 177, 159, menu_index == 4 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Đặt", 177, 182, menu_index == 4 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Trợ", 211, 159, menu_index == 5 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Giúp", 211, 182, menu_index == 5 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Thoát", 246, 159, menu_index == 6 ? 16776960 : 16777215, 0);
        ResourceLoader.drawOutlinedText(g, "Game", 246, 182, menu_index == 6 ? 16776960 : 16777215, 0);

    }

    /** Draws the opening logo and title sequence. */
    void drawPresentation(Graphics g) {
        if (intro_status == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(logoImage, 160, 120, 3);
            if (frame1 > 20) {
                intro_status = 1;
            }
        } else if (intro_status == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(logoImage, 160, 120, 3);
            g.drawImage(logoCaption, (320 - logoCaption.getWidth()) / 2, 240 - logoCaption.getHeight(), 20);
        } else if (intro_status == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(loadingBackground, 160, 120, 3);
            // The title pieces are drawn while intro_xdelta climbs from -30 in steps of 4. That is
            // 11 frames before it passes 13.
            if (intro_xdelta < 13) {
                g.drawImage(titleLeft, (320 - titleCenter.getWidth() - titleLeft.getWidth() >> 1) - 3, 120, 3);
                g.drawImage(titleCenter, 160, 120, 3);
                g.drawImage(titleRight, (320 + titleCenter.getWidth() + titleRight.getWidth() >> 1) + 4, 120, 3);
                intro_xdelta += 4;
            } else {
                advanceIntro();
                if (introStage < 4) {
                    drawIntroCursor(g, 159, 118);
                } else {
                    g.drawImage(titleLeft, 159, 118, 3);
                }
                // frame1 -= 2, then advanceIntro and ++frame1, leave frame1 where it was unless
                // advanceIntro wraps. As a result, the right cursor is drawn one phase behind the
                // centre one.
                if (showRightArrow) {
                    frame1 -= 2;
                    advanceIntro();
                    if (introStage < 6) {
                        drawIntroCursor(g, 160 + cursorFrame1.getWidth(), 118);
                    } else {
                        g.drawImage(rightArrowImage, (320 + titleLeft.getWidth() + rightArrowImage.getWidth() >> 1) + 4, 117, 3);
                    }
                    ++frame1;
                }
                // advanceIntro followed by --frame1 draws the left cursor one phase ahead without
                // moving frame1, again unless it wraps. Each extra advanceIntro can also raise
                // introStage.
                if (showLeftArrow) {
                    advanceIntro();
                    if (introStage < 5) {
                        drawIntroCursor(g, 160 - cursorFrame1.getWidth() - 2, 118);
                    } else {
                        g.drawImage(leftArrowImage, (320 - titleLeft.getWidth() - leftArrowImage.getWidth() >> 1) - 6, 119, 3);
                    }
                    --frame1;
                }
                if (introStage > 12) {
                    playMusic(1, 50);
                    intro_status = 4;
                    frame1 = 0;
                }
            }
        } else if (frame1 < 20 && frame1 > 10) {
            // Between frame1 11 and 19, the background slides down from -0.9 to -0.1 of its
            // height. The animation rises from y 224 to y 96.
            g.drawImage(menuBackground, 0, -menuBackground.getHeight() + (frame1 - 10) * menuBackground.getHeight() / 10, 0);
            intro_animation.draw(g, 0, 0, 160, 240 - (frame1 - 10) * 16, false);
            // The prompt blinks, hidden on every fourth frame.
            if (frame1 % 4 != 0) {
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.drawString("Nhấn phím xác nhận để vào game", 160 - font.stringWidth("Nhấn phím xác nhận để vào game") / 2, 220, 0);
            }
        } else if (frame1 >= 20) {
            g.drawImage(menuBackground, 0, 0, 0);
            intro_animation.draw(g, 0, 0, 160, 80 - font.getHeight(), false);
            if (frame1 % 4 != 0) {
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.drawString("Nhấn phím xác nhận để vào game", 160 - font.stringWidth("Nhấn phím xác nhận để vào game") / 2, 220, 0);
            }
        }
    }

    /**
     * After the first wrap, frame1 cycles 1 to 4, and each wrap adds one to introStage. The left
     * arrow appears from stage 2.
     */
    private void advanceIntro() {
        frame1++;
        if (frame1 > 4) {
            frame1 = 1;
            introStage++;
            if (introStage > 1) {
                showLeftArrow = true;
            }
        }
    }

    private void drawIntroCursor(Graphics g, int x, int y) {
        // A phase of frame1 % 4 == 1 draws no cursor.
        if (frame1 % 4 == 2) {
            g.drawImage(cursorFrame1, x, y, 3);
        } else if (frame1 % 4 == 3) {
            g.drawImage(cursorFrame2, x, y, 3);
            if (introStage > 0) {
                showRightArrow = true;
            }
        } else if (frame1 % 4 == 0) {
            g.drawImage(cursorFrame3, x, y, 3);
        }
    }

    private void drawCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        int font_padding = 28;
        int firstY = 30;
        int yDesplazamiento = 63;
        g.setColor(16751291);
        g.fillRect(0, 0, 320, 240);
        int scroll_speed = 3;
        if (!scrollDone) {
            if (!scrollPaused) {
                // Lines are fontHeight + 4 apart, starting at y 30, inside a 177-pixel band. With
                // 20 lines at height 16 (400 px), auto-scroll stops once showDoc_y drops below
                // -223. After that, the keys scroll by 3 within the same limits.
                if (lines.length * (fontHeight + 4) + showDoc_y >= 177) {
                    showDoc_y -= scroll_speed;
                } else {
                    scrollDone = true;
                }
            }
        } else {
            if (InputState.isPressed(0, false) || InputState.isPressed(13, false)) {
                if (showDoc_y < 0) {
                    showDoc_y += scroll_speed;
                }
            } else if (InputState.isPressed(1, false) || InputState.isPressed(19, false)) {
                if (lines.length * (fontHeight + 4) + showDoc_y >= 177) {
                    showDoc_y -= scroll_speed;
                }
            }
        }
        g.setColor(0);
        g.setClip(0, firstY, 320, 240 - yDesplazamiento);
        for (int i = 0; i < lines.length; i++) {
            int y = i * (fontHeight + 4) + 30;
            g.drawString(lines[i], font_padding, y + showDoc_y, 20);
        }
        clipCredits(g);
    }

    private void clipCredits(Graphics g) {
        // volumeIcon must already be loaded here. This leaves the clip on the bottom 25-pixel
        // strip.
        g.setClip(0, 240 - 25, 320, volumeIcon.getHeight());
    }

    private void handleMenuKey() {
        // In menu state 1, this swaps: the current state is stored in last_status and the menu is
        // shown.
        if (InputState.isPressed(10, true)) {
            if (last_status == 1) {
                last_status = menu_status;
                menu_status = 1;
                ResourceLoader.flushCache();
            } else if (last_status == 6) {
                resetState2();
                ResourceLoader.flushCache();
            }
        }
    }

    static String[] splitText(String str, int len) {
        return StringUtil2.wrapText(str, len);
    }

    private void loadLoadingImages() {
        // Loading assets are static and built once, so they are shared by every later load.
        if (loadingImages == null) {
            loadingImages = new Image[1];
            loadingImages[0] = loadImage("loding", 3, null);
        }
        if (loadingAnimation == null) {
            loadingAnimation = Animation.load("/action/loding.act", loadingImages);
        }
    }

    private void loadSave(int slot) {
        try {
            // The store is created if absent. An empty store leaves mode 3 and loads nothing, so
            // the fresh player built by the caller stays.
            RecordStore rs = RecordStore.openRecordStore("jlwg" + slot, true);
            if (rs.getNumRecords() <= 0) {
                Scene.mode = 3;
                rs.closeRecordStore();
                return;
            }
            Scene.mode = 5;
            Scene.entries.removeAllElements();
            ResourceLoader.flushCache();
            scene.caption = " ";
            flushScreen();
            // The read order must exactly match how record 1 was written. It goes: flag count as a
            // short, then the flags as ints; player id; mapX, mapY, x and y as shorts; direction
            // and pauseCounter as bytes; quest, map name, score, checkpoint; the bag; then the
            // codex.
            byte[] buf = rs.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(buf);
            DataInputStream data = new DataInputStream(input);
            // The stored flag count must not exceed Scene.flags.length.
            int i = data.readShort();
            for (int j = 0; j < i; j++) {
                Scene.flags[j] = data.readInt();
            }
            player = new Sprite(data.readInt());
            player.status = 0;
            mapX = data.readShort();
            mapY = data.readShort();
            player.x = data.readShort();
            player.y = data.readShort();
            player.direction = data.readByte();
            pauseCounter = data.readByte();
            currentQuest = data.readUTF();
            mapName = data.readUTF();
            score = data.readInt();
            checkpoint = data.readUTF();
            lastCheckpoint = checkpoint;
            int bagSize = data.readInt();
            // Each bag entry is a unit id, 14 stat ints, attack, defense, ticks as a short, then
            // an int count followed by that many ints.
            Item pk = new Item(0, 0, 0, 0, 0, 0);
            for (int j = 0; j < bagSize; j++) {
                pk.setUnitId(data.readInt());
                for (int k = 0; k < 14; k++) {
                    pk.setStat(k, data.readInt());
                }
                pk.setAttack(data.readInt());
                pk.setDefense(data.readInt());
                pk.setTicks(data.readShort());
                int n = data.readInt();
                int j2[] = new int[n];
                for (int k2 = 0; k2 < n; k2++) {
                    j2[k2] = data.readInt();
                }
                pk.setEquipment(j2);
                pk.setEquipment(GameData.unitTable[pk.getUnitId()]);
                inventory.addItem(pk, true);
            }
            // read codex
            int size = data.readInt();
            for (int j = 0; j < size; j++) {
                // Java evaluates arguments left to right, so the first int read is the key and the
                // second is the value.
                codex.setEntry(data.readInt(), data.readInt());
            }
            scene.setMapName(mapName);
            data.close();
            rs.closeRecordStore();
            ResourceLoader.flushCache();
            Scene.mode = 3;
        } catch (Exception ex) {
        }
    }
}
