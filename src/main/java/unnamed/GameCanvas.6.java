package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * drawStory adds half of each shift, so the defaults move sprites by +40 x and −40 y. A hero
     * drawn at y 200 lands at 160.
     */
    public static int SCREEN_XSHIFT = 80;
    public static int SCREEN_YSHIFT = -80;
    private Image cachedImage;
    private Image spareImage;
    static boolean freshBoot = false;
    int optionsMenuIndex;
    byte keyState;
    int battleQuestion;
    int battleRound;
    public static String[] pageLines = null;
    static int whiteColor = 0xffffff;
    int dataSize;
    static int hintTimer;
    static int idleSpacing = 0;
    int CURRENCY;
    byte inventoryMode;
    static int[] maxHpList;
    static int[] maxMpList;
    boolean lineFinished;
    String dialogSpeaker;
    static String[] dialogLines2;
    static AnimSprite loadingAnimation;
    static int readingCycle = 0;
    static int loadingY = 50;
    static int readingKey = 0;
    static int readingFrame = -320;
    static AnimSprite beKnigttread;
    static int pageHighlighted = 0;
    static boolean dialogRightSide = false;
    DialogManager dialog;
    /**
     * Face 0 is system, style 0 is plain, and size 8 is small in MIDP.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    static Inventory inventory;
    private AnimSprite p1Mode;
    private Image skyBg;
    private int dialogCounter;
    private AnimSprite[] actors;
    private int dialogIndex;
    private boolean startGameMeny;
    private int missionIntroStage;
    private String[] creditLines;
    private int offscreenLimit;
    private Actor effectActor;
    private Actor enemyActor;
    private Image[] bg;
    int heroFrame;
    int heroMode;
    int enemyFrame;
    int enemyMode;
    int nowTime;
    AnimSprite player;
    int spiritFrame;
    AnimSprite menu;
    AnimSprite[] action;
    byte currentPage;


    /**
     * The intro cutscene is a state machine. dialogCounter selects the phase: 0 is credits, 1 to 3
     * are story scenes, and 4 is finished. missionIntroStage is the tick count within a phase.
     * nowTime, enemyFrame and heroFrame are per-sprite frame counters, and each call advances
     * everything by one tick.
     */
    void drawStory(Graphics g) {
        if (dialogCounter == 1) {
            missionIntroStage++;
            ResourceLoader.drawImage(
                    g, skyBg, SCREEN_XSHIFT -240+offscreenLimit , SCREEN_YSHIFT / 2, 0
            );
            if (missionIntroStage < 50) {
                // The frame index is nowTime / 2, so each frame is held for two ticks. The reset
                // test uses nowTime * 2, so with a count of 8 nowTime cycles 0 to 5 and draws
                // frames 0, 0, 1, 1, 2, 2.
                if ((nowTime * 2) > player.getFrameCount(6)) nowTime = 0;
                else nowTime++;
                // The hero walks left 2 px per tick, from x 280 at stage 0 to x 182 at stage 49.
                player.draw(g, 6, nowTime / 2, 240+ SCREEN_XSHIFT / 2-missionIntroStage * 2, 200 + SCREEN_YSHIFT / 2, false);
            } else if (missionIntroStage == 50) {
                if ((nowTime * 2) > player.getFrameCount(2)) nowTime = 0;
                else nowTime++;
                player.draw(g, 2, nowTime / 2, 141 + SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                heroMode = 8;
                // Stage only passes 50 once, so this line is shown a single time.
                dialog.show("Nhân vật chính",
                        "Đây là Đảo Mộng Ảo sao?", 1, false
                );

            } else if (missionIntroStage > 50) {
                // Past stage 50 the hero plays heroMode from 8 at full speed, one mode after
                // another. When a mode above 8 finishes, phase 2 starts with enemyMode 3. heroMode
                // is still incremented afterwards.
                p1Mode.draw(g, heroMode, nowTime, 140+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                nowTime++;
                if (nowTime > p1Mode.getFrameCount(heroMode)) {
                    if (heroMode > 8) {
                        missionIntroStage = 0;
                        dialogCounter = 2;
                        enemyMode = 3;
                        dialog.show("Nhân vật chính",
                                "Đó là......", 1, false
                        );
                    }
                    nowTime = 0;
                    heroMode++;
                }
            }

        } else if (dialogCounter == 2) {
            // Phase 2 scrolls the sky and both sprites right by 1 px per tick. The `<= 80` test
            // leaves offscreenLimit at 81 when the scroll ends.
            if (offscreenLimit <= 80) {
                offscreenLimit++;
                ResourceLoader.drawImage(
                        g, skyBg, SCREEN_XSHIFT -240+offscreenLimit , 0 + SCREEN_YSHIFT / 2, 0
                );
                if ((nowTime * 2) > player.getFrameCount(2)) nowTime = 0;
                else nowTime++;
                player.draw(g, 2, nowTime >> 1, 140+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                if (enemyFrame > p1Mode.getFrameCount(enemyMode))
                    enemyFrame = 0;
                else
                    enemyFrame++;
                p1Mode.draw(g, enemyMode, enemyFrame, -40+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
            } else {
                ResourceLoader.drawImage(
                        g, skyBg, SCREEN_XSHIFT -240 +offscreenLimit , 0 + SCREEN_YSHIFT / 2, 0
                );

                // Phase 1 reset the stage to 0, so this block runs only on the first tick after
                // the scroll.
                if (missionIntroStage == 0) {
                    dialog.show("Thần thú",
                            "Kanimi! Kanimi!", 0, false);
                    ResourceLoader.drawImage(
                            g, skyBg, SCREEN_XSHIFT -240 +offscreenLimit , 0 + SCREEN_YSHIFT / 2, 0
                    );

                    if ((nowTime * 2) > player.getFrameCount(2)) nowTime = 0;
                    else nowTime++;
                    player.draw(g, 2, nowTime >> 1, 140 + SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame >> 1, -40+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    releaseResources();
                }
                missionIntroStage++;
                if (missionIntroStage < 80) {
                    if ((nowTime * 2) > player.getFrameCount(2)) nowTime = 0;
                    else nowTime++;
                    player.draw(g, 2, (nowTime >> 1), 140 + SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    if (enemyFrame > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame , -40+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                } else if (missionIntroStage == 80) {
                    dialog.show("Nhân vật chính",
                            "Trông nó đáng ghét quá, bẩn bựa thật!", 1, false
                    );
                    if ((nowTime * 2) > player.getFrameCount(2))
                        nowTime = 0;
                    else
                        nowTime++;
                    player.draw(g, 2, (nowTime >> 1), 140 + SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode)) {
                        enemyFrame = 0;
                    } else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, (enemyFrame >> 1), -40+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    // The new enemy mode is set after this tick's draw, so it first appears on the
                    // next tick.
                    enemyMode = 2;
                    releaseResources();

                } else {
                    // Past stage 80 the hero plays mode 10 once. When it finishes, phase 3 starts
                    // with heroMode 0 and the stage reset.
                    if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame >> 1, -40+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    p1Mode.draw(g, 10, nowTime, 140 + SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                    nowTime++;
                    if (nowTime > p1Mode.getFrameCount(10)) {
                        dialogCounter = 3;
                        missionIntroStage = 0;
                        heroMode = 0;
                        releaseResources();
                        dialog.show("Nhân vật chính",
                                "Xuất trận đi! Cửu Vĩ! Đừng để nó chạy!", 1, false
                        );
                    }

                }

            }
        } else if (dialogCounter == 3) {
            // offscreenLimit carries on from 81 to 160. The enemy stays at x 80 while the hero
            // slides left from x 219 to x 140.
            if (offscreenLimit - 80 < 80) {
                offscreenLimit++;
                ResourceLoader.drawImage(
                        g, skyBg, SCREEN_XSHIFT -240 + offscreenLimit , 0 + SCREEN_YSHIFT / 2, 0
                );
                if ((nowTime * 2) > player.getFrameCount(2)) nowTime = 0;
                else nowTime++;
                player.draw(g, 2, nowTime >> 1, 140+ SCREEN_XSHIFT / 2 + offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);

                if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode))
                    enemyFrame = 0;
                else
                    enemyFrame++;
                p1Mode.draw(g, enemyMode, (enemyFrame >> 1), 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode))
                    heroFrame = 0;
                else
                    heroFrame++;
                p1Mode.draw(g, heroMode, heroFrame >> 1, 260+ SCREEN_XSHIFT / 2 -offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);

            } else if (offscreenLimit - 80 == 80) {
                offscreenLimit++;
                ResourceLoader.drawImage(
                        g, skyBg, SCREEN_XSHIFT -240 + offscreenLimit , SCREEN_YSHIFT / 2, 0
                );
                if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode)) {
                    enemyFrame = 0;
                } else {
                    enemyFrame++;
                }
                p1Mode.draw(g, enemyMode, enemyFrame >> 1, 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode)) {
                    heroFrame = 0;
                } else
                    heroFrame++;
                p1Mode.draw(g, heroMode, (heroFrame >> 1), 260+ SCREEN_XSHIFT / 2 -offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                enemyMode = 4;
                heroMode = 1;
                releaseResources();
                dialog.show("Nhân vật chính", "Cửu Vĩ! Dùng Lôi Thiết!", 1, false);
            } else {
                ResourceLoader.drawImage(
                        g, skyBg, SCREEN_XSHIFT -240 + offscreenLimit , 0 + SCREEN_YSHIFT / 2, 0
                );
                // Stage timeline: 50 changes the enemy, 130 resets the hero, 131 to 169 walk the
                // hero right 1 px per tick, 170 starts the effect, 220 shows a prompt, and 300
                // ends the scene.
                missionIntroStage++;
                if (missionIntroStage < 50) {
                    if ((enemyFrame * 2) > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, (enemyFrame >> 1), 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                    if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode))
                        heroFrame = 0;
                    else
                        heroFrame++;
                    p1Mode.draw(g, heroMode, heroFrame / 2, 260+ SCREEN_XSHIFT / 2 -offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                } else if (missionIntroStage == 50) {
                    enemyMode = 11;
                    releaseResources();
                    dialog.show("Nhân vật chính", "Hahaha! Cháy khét rồi!", 1, false);

                } else if (missionIntroStage > 50 && missionIntroStage < 130) {
                    if (enemyFrame > p1Mode.getFrameCount(enemyMode)) {
                        enemyFrame = 0;
                    } else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame, 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                    if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode))
                        heroFrame = 0;
                    else
                        heroFrame++;
                    p1Mode.draw(g, heroMode, heroFrame / 2, 260+ SCREEN_XSHIFT / 2 -offscreenLimit, 200 + SCREEN_YSHIFT / 2, false);
                } else if (missionIntroStage == 130) {
                    enemyMode = 6;
                    heroMode = 0;
                    releaseResources();
                    dialog.show("Nhân vật chính", "Á! Nó nổi giận rồi! Đừng sợ! Chiến đấu thôi!", 1, false);
                } else if (missionIntroStage > 130 && missionIntroStage < 170) {
                    if (enemyFrame > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame, 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                    if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode))
                        heroFrame = 0;
                    else
                        heroFrame++;
                    // At stage 169 the extra offset is 39. Later branches fix it at 170 − 130 = 40
                    // so the hero stays put.
                    p1Mode.draw(g, heroMode, heroFrame / 2, 260+ SCREEN_XSHIFT / 2 -offscreenLimit + missionIntroStage - 130, 200 + SCREEN_YSHIFT / 2, false);
                } else if (missionIntroStage == 170) {
                    heroMode = 7;
                    releaseResources();
                    dialog.show("Nhân vật chính", "Cửu Vĩ!!!", 1, false);
                } else if (missionIntroStage > 170 && missionIntroStage < 280) {
                    if (enemyFrame > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;
                    p1Mode.draw(g, enemyMode, enemyFrame, 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                    if ((heroFrame * 2) > p1Mode.getFrameCount(heroMode))
                        heroFrame = 0;
                    else
                        heroFrame++;
                    p1Mode.draw(g, heroMode, heroFrame / 2, 260+ SCREEN_XSHIFT / 2 -offscreenLimit + 170 - 130, 200 + SCREEN_YSHIFT / 2, false);
                    effectActor.drawAnimation(g, 0, 260+ SCREEN_XSHIFT / 2 -offscreenLimit + 170 - 130, 200 + SCREEN_YSHIFT / 2);
                    short maxFrameCount = effectActor.shop.levels[0].frameCount;
                    if (missionIntroStage == 220)
                        dialog.show("Nhân vật chính", "Bạn muốn làm gì?", 1, false);
                    // Once the effect reaches its last frame it steps back two, so the final three
                    // frames loop. With frameCount 10 the sequence is 7, 8, 9, 7, 8, 9 and so on.
                    if (effectActor.frame > maxFrameCount - 2) {
                        effectActor.frame -= 2;
                    } else
                        effectActor.frame++;
                } else if (missionIntroStage == 280) {
                    // Only the sky is drawn on this tick.
                    enemyMode = 6;
                } else {


                    // The hero is frozen on frame 22 of the current mode.
                    p1Mode.draw(g, heroMode, 22, 260+ SCREEN_XSHIFT / 2 -offscreenLimit + 170 - 130, 200 + SCREEN_YSHIFT / 2, false);
                    p1Mode.draw(g, enemyMode,
                            enemyFrame, 40+ SCREEN_XSHIFT / 2, 200 + SCREEN_YSHIFT / 2, false);
                    if (enemyFrame > p1Mode.getFrameCount(enemyMode))
                        enemyFrame = 0;
                    else
                        enemyFrame++;

                    // The enemy effect plays once and then holds its last frame.
                    if (enemyActor.frame < enemyActor.shop.levels[0].frameCount - 1) {
                        enemyActor.frame++;
                    }
                    enemyActor.draw(g, 300+ SCREEN_XSHIFT / 2 -offscreenLimit,
                            200 + SCREEN_YSHIFT / 2);
                    // The intro ends 20 ticks after stage 280. endIntro runs before the last line
                    // is shown and start.s is run. drawStory has no branch for dialogCounter 4, so
                    // after this it draws nothing.
                    if (missionIntroStage >= 300) {
                        endIntro();
                        missionIntroStage = 0;
                        startGameMeny = false;
                        dialogCounter = 4;
                        dialog.show("Nhân vật chính", "Đừng qua đây! Cha ơi! Cứu con!!!", 1, false);
                        dialog.runScript("start.s");
                    }


                }
            }
        } else if (dialogCounter == 0) {
            int period = 50;
            int slideTicks = 3;
            g.setClip(0, 0, 320, 240);
            g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 240);
            ResourceLoader.drawImage(
                    g, bg[0], 0 , 0, 0
            );
            if (missionIntroStage < 8*period) {

                // For the first 3 ticks of each period the two images slide in 30 px per tick,
                // from the left and from x 320. After that both sit at x 120 + 40. From tick 7 of
                // the period, index dialogIndex + 1 is drawn.
                actors[(missionIntroStage % period > slideTicks + 3 ? dialogIndex + 1 : dialogIndex)].drawFrame(g, 0, (missionIntroStage % period > slideTicks ? 120 : (missionIntroStage % period) * 30)+ SCREEN_XSHIFT / 2, 140 + SCREEN_YSHIFT / 2, false);
                actors[(missionIntroStage % period > slideTicks + 3 ? dialogIndex + 1 : dialogIndex)].drawFrame(g, 0, (missionIntroStage % period > slideTicks ? 120 : 320 - (missionIntroStage % period) * 30)+ SCREEN_XSHIFT / 2, 140 + SCREEN_YSHIFT / 2, false);
                g.setClip(0, 0, 320, 240);
                // The clip height is 100 * 0.9 = 90, so credits show only between y 120 and 210.
                g.setClip(0, 120, 320, (int) (((float) 100) * 0.9f));

                // Credits scroll up 1 px per tick with 18 px between lines, starting at y 200.
                for (short or = 0; or < creditLines.length; or++)
                    ResourceLoader.drawText(g, creditLines[or], 10+ SCREEN_XSHIFT / 2, 240 + SCREEN_YSHIFT / 2 - missionIntroStage + or * 18, 0, -1);
            }
            missionIntroStage++;
            // Every 50 ticks the slide pair advances by two. If dialogIndex starts at 0 it reaches
            // 14 at tick 350, and the switch to phase 1 fires at tick 400, which matches the 8 *
            // period drawing limit.
            if (missionIntroStage % period == 0) {
                if (dialogIndex >= 14) {
                    missionIntroStage = 0;
                    idleSpacing = 0;
                    CURRENCY = 500;
                    freshBoot = false;
                    hintTimer = 0;
                    maxHpList = null;
                    maxMpList = null;
                    // Zero-filled arrays sized dataSize replace the old ones, together with the
                    // starting CURRENCY of 500.
                    maxHpList = new int[dataSize];
                    maxMpList = new int[dataSize];

                    dialogCounter = 1;
                    dialog.showNotice("Đừng đến tìm ta!", 3000, true, true, false);
                } else {
                    dialogIndex += 2;
                }
            }
        }

        // 绘制"跳过"按钮
        if (dialogCounter == 0) {
            // "Bỏ qua" is right-aligned against x 320 at y 220, and only during the credits phase.
            g.setColor(0x000000);
            g.setClip(0, 0, 320, 240);
            String text = "Bỏ qua";
            g.drawString(
                    text, 320 - font.stringWidth(text),
                    200+20, 0
            );
        }
    }

    void drawReadingScreen(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, 320, 240);
        // Only the black fill is drawn until pendingLines is positive. pageLines must be non-null
        // from then on.
        if (dialog.pendingLines <= 0){
            return;
        }
        for (int i = 0; i < pageLines.length; i++) {
            ResourceLoader.drawText(g, pageLines[i], 5, 10 + i * 30, 0xFF00FFDD, 0x0);
        }

        // 添加加载提示
        g.setColor(0xFF00FFDD);
        ResourceLoader.drawText(g, "Đang đọc", 130, 160,
                0xFF00FFDD, -1
        );

        // The three dots bob with periods 4, 3 and 5, so they move out of step.
        ResourceLoader.drawText(g, "。", 190, 160 - readingKey % 4,
                0xFF00FFDD, -1
        );
        ResourceLoader.drawText(g, "。", 200, 160 - readingKey % 3, 0xFF00FFDD, -1);
        ResourceLoader.drawText(g, "。", 210, 160 - readingKey % 5 + 1, 0xFF00FFDD, -1);
        // readingFrame is written inside the draw call below. It moves +8 px per call while
        // readingCycle is 0 and −8 px after that. Starting from −320, the first rightward pass
        // ends after about 100 calls, and the sprite then drops to y 220.
        if (readingFrame > 480 || readingFrame < -320) {
            readingCycle++;
            loadingY = 220;
        }
        readingKey++;

        loadingAnimation.draw(g, readingCycle % 2, readingKey % 4,
                readingFrame = readingCycle == 0 ? readingFrame + 8 : readingFrame - 8,
                loadingY, false
        );

    }

    // 绘制底部对话框，包括人名、边框、角色动画和逐字显示的对话文本
    void drawDialogue(Graphics g, int boxY, int boxH) {
        int nameX;
        if (dialogRightSide) {
            nameX = 302 - font.stringWidth(dialogSpeaker);// 对齐右侧
        } else {
            nameX = 18;
        }
        hintTimer++;
        // For the first 5 calls the panel and name slide in from the speaker's side by (5 −
        // pageHighlighted) * 48 px. That is 240 px on the first call and 48 px on the fifth. The
        // portrait moves 80 px per step.
        if (pageHighlighted < 5) {
            // 对话框滑入
            drawOutlinedText(g, dialogSpeaker, !dialogRightSide ? nameX + (5 - pageHighlighted) * 48 : nameX - (5 - pageHighlighted) * 48, 165 - font.getHeight(), whiteColor, 0);
            drawFramedPanel(
                    g, !dialogRightSide ? (5 - pageHighlighted) * 48 : -(5 - pageHighlighted) * 48
                    , 165, 320, 75, true
            );
            if (beKnigttread != null)
                beKnigttread.drawFrame(g, hintTimer % beKnigttread.frameCount
                        , !dialogRightSide ? 200 - (5 - pageHighlighted) * 80 : 30 + (5 - pageHighlighted) * 80, 225, false
                );
        } else {
            // 绘制人名
            drawOutlinedText(g, dialogSpeaker, nameX, 165 - font.getHeight(), whiteColor, 0);
            // 绘制对话框
            drawFramedPanel(
                    g, 0
                    , 165, 320, 75, true
            );
            if (beKnigttread != null)
                beKnigttread.drawFrame(g, hintTimer % beKnigttread.frameCount
                        , !dialogRightSide ? 280 : 30, 225, false
                );

            //显示对话在框内
            int startX = dialogRightSide ? 70 : 18;
            // `fontHeight + 2 << 1` parses as `(fontHeight + 2) << 1` because `+` binds tighter
            // than the shift, so this centres two lines of text plus 2 px padding each. With boxH
            // 75 and fontHeight 16 the text starts at boxY + 20.
            int startY = boxY + ((boxH - (fontHeight + 2 << 1)) >> 1) + 1;
            g.setClip(startX, startY, 320, 50);
            g.setColor(0x000000);

            // keyState 0 types line battleRound, 1 types the next line, and 2 shows both.
            // battleQuestion is the number of characters shown, one more per call.
            if (keyState == 0) {//逐字显示第一行
                int lineIndex = battleRound;
                int lineLen = dialogLines2[lineIndex].length();

                // A line of n characters takes n calls to type. The next call resets the count and
                // moves on.
                if (battleQuestion <= lineLen - 1) {

                    battleQuestion++;
                    g.drawString(
                            TextWrapper.clampSubstring(dialogLines2[lineIndex], 0, battleQuestion), dialogRightSide ? startX + 20 : startX, startY + (lineIndex - battleRound) * fontHeight, Graphics.TOP | Graphics.LEFT
                    );

                } else {
                    keyState++;
                    battleQuestion = 0;
                }
            }
            // These checks are separate ifs, not else-ifs, so a state change above is drawn in the
            // same call. The tick that finishes line one already shows it in full here.
            if (keyState == 1) {//输出第一行并逐字输出第二行
                //重复输出第一行
                g.drawString(
                        dialogLines2[battleRound], dialogRightSide ? startX + 20 : startX, startY + (battleRound - battleRound) * fontHeight, Graphics.TOP | Graphics.LEFT
                );
                // With only one line left the box stops after that line. The return also skips the
                // pageHighlighted increment at the end.
                if (dialogLines2.length - battleRound < 2) {
                    lineFinished = true;
                    return;
                }
                //显示第二行
                int lineIndex2 = battleRound + 1;
                int lineLen2 = dialogLines2[lineIndex2].length();
                if (battleQuestion <= lineLen2 - 1) {
                    battleQuestion++;
                    g.drawString(
                            TextWrapper.clampSubstring(dialogLines2[lineIndex2], 0, battleQuestion), startX, startY + (lineIndex2 - battleRound) * fontHeight, Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    keyState++;
                    battleQuestion = 0;
                }
            }
            if (keyState == 2) {
                //两行全部显示
                lineFinished = true;
                for (byte d = 0; d < 2; d++) {
                    // On the right side only the first line is indented 20 px, as it was while
                    // typing.
                    if (dialogRightSide && d == 0)
                        g.drawString(
                                dialogLines2[battleRound + d], startX + 20, startY + (battleRound + d - battleRound) * fontHeight, Graphics.TOP | Graphics.LEFT
                        );
                    else
                        g.drawString(
                                dialogLines2[battleRound + d], startX, startY + (battleRound + d - battleRound) * fontHeight, Graphics.TOP | Graphics.LEFT
                        );
                }

            }

        }
        pageHighlighted++;
    }

    private void drawMenu2(Graphics g) {// 菜单主绘制函数
        menu.draw(g, 9, 0, 160, 120 + 243 / 2, false);
        spiritFrame++;
        // The spirit animation runs at half speed and wraps after its last frame.
        if ((spiritFrame / 2) > action[inventoryMode].frameCount - 1)
            spiritFrame = 0;
        action[inventoryMode].drawFrame(g, spiritFrame / 2, 155, 100, false
        );

        g.setClip(0, 0, 320, 240);
        // Equipment is shown in two columns 87 px apart and rows 24 px apart, so slot 3 sits at
        // (167, 155). Slots holding −1 are empty and are skipped.
        for (short ob = 0; ob < inventory.getCharacter(inventoryMode).getEquipmentArray().length; ob++) {
            //道具

            if (inventory.getCharacter(inventoryMode).getEquipment(ob) != -1)
                ResourceLoader.drawText(g, Actor.itemNames[inventory.getCharacter(inventoryMode).getEquipment(ob)], 80 + ob % 2 * 87, 131 + (ob / 2) * 24, -1, 0);


        }

        //显示简介
        if (inventory.getCharacter(inventoryMode).getEquipment(optionsMenuIndex) != -1) {
            // The selected slot is redrawn in red over its grid entry.
            ResourceLoader.drawText(g, Actor.itemNames[inventory.getCharacter(inventoryMode).getEquipment(optionsMenuIndex)], 80 + optionsMenuIndex % 2 * 87, 131 + (optionsMenuIndex / 2) * 24, 0xffff0000, 0);


            String[] line = ResourceLoader.wrapLines(Actor.itemDescriptions[inventory.getCharacter(inventoryMode).getEquipment(optionsMenuIndex)], 150, font);
            // The clip holds about two 20 px lines. Longer descriptions scroll on hintTimer, so 3
            // lines cycle every 60 ticks.
            g.setClip(85, 190, 150, 39);
            for (byte em = 0; em < line.length; em++)
                ResourceLoader.drawText(g, line[em], 84, 190 + em * 20 - (line.length > 2 ? hintTimer % (line.length * 20) : 0), -1, 0);
        }


        g.setClip(0, 0, 320, 240);

        //帮助页
        if (currentPage == 0) {
            g.setClip(74, 10, 173
                    , 20);
            String txt = "Nhấn phím 8 để vào tùy chọn giao diện.";
            // The starting x centres the text on x 160.
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        } else if (currentPage == 1) {
            // Pages 1 and 2 draw a double frame around the upper and lower areas.
            g.drawRect(73, 5, 173
                    , 122);
            g.drawRect(74, 6, 171
                    , 120);
            g.setClip(74, 10, 173, 20);
            String txt = "Phím 4/6 đổi tinh linh đang xem.";
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        } else if (currentPage == 2) {
            g.drawRect(73, 125, 173
                    , 112);
            g.drawRect(74, 126, 171
                    , 110);
            g.setClip(74, 10, 173, 20);

            String txt = "Nhấn phím mềm phải để quay lại";
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        }
    }




}
