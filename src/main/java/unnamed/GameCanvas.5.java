package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    static public final int screenWidth = 320;
    static public final int screenHeight = 240;

    static final int screenParentX = 1;

    public static int panelY = -80;
    AnimatedSprite hudSprite;
    int animFrame2;
    private Image buttonImage;
    private Image arrowImage;
    private Image backgroundImage;
    private boolean confirmed = false;
    private boolean returningFromLast = false;
    static int previousState;
    static public int state = -1;
    static boolean flagReady = false;
    int delayFrame;
    static int cameraX;
    static int cameraY;
    int cooldown;
    static public boolean isLoaded;
    static int effectIndex;
    static byte chargeLevel;
    static int hudOffsetX;
    static int whiteColor = 0x00FFFFFF;
    static int blackColor = 0;
    static int yellowColor = 0xFFFF00;
    int dataSize;
    static int delayTimer;
    int blinkCounter;
    int effectValue;
    public static short buyQuantity = 0;
    public static Image popupImage = null;
    int coins;
    static int[] hpValues;
    static int[] mpValues;
    static int[] itemPriceTable;
    byte inputMode;
    int wipeProgress;
    boolean exitRequested2;
    boolean clearBackground;
    static boolean inputBlocked;
    static boolean noSpirits;
    boolean effectActive;
    String messageText;
    static String[] dialogLines;
    static Image coinImage;
    static Vector activeSprites = new Vector(30);
    ListMenu actionMenu;
    ListMenu dialogMenu;
    BattleScreen battleScene;
    MenuSet menuController;
    TileMap map;
    Intro intro;
    EffectList effects;
    public static final Font font = Font.getFont(0, 0,
            Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    boolean showReturnPrompt;
    String leftSoftKey;
    String rightSoftKey;
    public static String statusMessage = null;
    private AnimatedSprite actorSprite;
    private Image backdropImage;
    private int animFrame;
    private AnimatedSprite[] actors;
    private int selectedIndex;
    private boolean menuActive;
    private int idleTicks;
    private String[] creditLines;
    private int shakeX;
    private Actor heroActor;
    private Actor enemyActor;
    private Image[] backgroundImages;

    int actorTickA;
    int enemyTick;
    int enemyFrame;
    int animTick;

    AnimatedSprite narratorSprite;

    private static boolean introDone = false;

    /**
     * Labels are cleared on every call. States not listed below get no soft-key labels at all.
     */
    void drawSoftKeys(Graphics g) {
        leftSoftKey = null;
        rightSoftKey = null;
        g.setClip(0, 0, screenWidth, screenHeight);

        switch (state) {
            case 3:
            case 6:
            case 8:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                rightSoftKey = "Quay lại";
                if (introDone) {
                    leftSoftKey = "Xác nhận";
                }
                break;
            case 5:
            case 12:
                // The soft keys stay hidden when the previous state is 0 or -1.
                if (previousState != 0 && previousState != -1 && state != 1) {
                    leftSoftKey = "Xác nhận";
                    rightSoftKey = "Quay lại";
                }
                break;
            case 10:
                if (!menuActive && inputMode == 1) {
                    leftSoftKey = "Menu";
                }
                break;
			case 21:
                if (confirmed) {
                    leftSoftKey = "Xác nhận";
                    rightSoftKey = "Thoát";
                } else {
                    leftSoftKey = "Xác nhận";
                    rightSoftKey = "Quay lại";
                }
                break;			
        }

        int labelY = screenHeight - fontHeight;
        // dark shadow first, then the light label on top
        g.setColor(blackColor);
        if (leftSoftKey != null) {
            // The shadow sits one pixel up and left of the label. The right label's shadow is
            // shifted only vertically.
            g.drawString(leftSoftKey, screenParentX + 1, labelY - 2, 0x14);
        }
        if (rightSoftKey != null) {
            g.drawString(rightSoftKey, screenWidth - font.stringWidth(rightSoftKey) - 5, labelY - 2, 0x14);
        }

        g.setColor(whiteColor);
        if (leftSoftKey != null) {
            g.drawString(leftSoftKey, screenParentX + 2, labelY - 1, 0x14);
        }
        if (rightSoftKey != null) {
            g.drawString(rightSoftKey, screenWidth - font.stringWidth(rightSoftKey) - 5, labelY - 1, 0x14);
        }
    }

    /**
     * Draws activeSprites in depth order without reordering the Vector itself. Every element must
     * be a Player, or the casts throw. An empty Vector draws nothing.
     */
    private void drawSprites(Graphics g){
        int[] zOrder = new int[activeSprites.size()];
        int[] layerDepth = new int[activeSprites.size()];

        for (int i = 0; i < zOrder.length; i++) {
            Object spriteObj = activeSprites.elementAt(i);

            // Depth is the sprite's y plus its actor's top offset. Kind 7 is pinned to -50, so it
            // sorts first and is drawn behind the others.
            zOrder[i] = ((Player) spriteObj).y + ((Player) spriteObj).actor.topOffset;
            if (((Player) spriteObj).kind == 7) {
                zOrder[i] = -50;
            }

            // layerDepth carries the original Vector index through the sort. Drawing then looks
            // sprites up by that index.
            layerDepth[i] = i;
        }

        // selection sort by depth so lower sprites are drawn last
        for (int i = 0; i < activeSprites.size() - 1; i++) {
            int minVal = zOrder[i];
            int minPersistedDepth = layerDepth[i];
            int minIdx = i;
            for (int j = i + 1; j < activeSprites.size(); j++) {
                if (zOrder[j] < minVal) {
                    minVal = zOrder[j];
                    minPersistedDepth = layerDepth[j];
                    minIdx = j;
                }
            }
            zOrder[minIdx] = zOrder[i];
            zOrder[i] = minVal;

            layerDepth[minIdx] = layerDepth[i];
            layerDepth[i] = minPersistedDepth;
        }

        for (int i = 0; i < layerDepth.length; i++) {
            Object actorObj = activeSprites.elementAt(layerDepth[i]);
            // Kind 4 sprites are never drawn here.
            if (((Player) actorObj).kind == ((byte) 0x4)) {
                continue;
            }
            if (isOnScreen((Player) actorObj)) {
                ((Player) actorObj).draw(g, ((Player) actorObj).x + cameraX, ((Player) actorObj).y + cameraY);
                if (((Player) actorObj).effectType != 0) {
                    AnimatedSprite actSpr = loadAnim("task", new String[]{"task"}, null);
                    // effectType is 1-based, while the sprite part index is 0-based.
                    int effectPartIndex = ((Player) actorObj).effectType - 1;
                    int totalFrameHeight = ((Player) actorObj).actor.frames[0].frame.height;
                    int yAdjust = 0;
                    int spriteYOffset = 0;
                    // Places the effect above the sprite's visible top. Example: y = 100, cameraY
                    // = -20, frame height 40, sprite height 32 gives 100 - 20 - 8 - 6 = 66.
                    int combinedY = ((Player) actorObj).y + cameraY - (totalFrameHeight - ((Player) actorObj).height) - 6;
                    switch (((Player) actorObj).effectType) {
                        case ((byte) 0x2):
                            yAdjust = 10;
                            break;
                        case ((byte) 0x1):
                            yAdjust = 6;
                            break;
                    }
                    // Centres the effect over the sprite. For width 30 and effectType 2, (30 - 10)
                    // >> 2 adds 5 px.
                    int finalX = ((Player) actorObj).x + cameraX + ((((Player) actorObj).width - yAdjust) >> 2);
                    actSpr.draw(g, effectPartIndex, effectIndex, finalX, combinedY, false);
                }
            }
        }
    }

	/**
	 * Nothing is painted once exitRequested2 is set. The return prompt replaces the whole scene.
	 */
	public void paint(Graphics g) {if(!this.exitRequested2) {
        g.setFont(font);
        if (showReturnPrompt) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.drawString("Phím xác nhận để quay lại", screenWidth / 2 - font.stringWidth("Phím xác nhận để quay lại") / 2, screenHeight / 2, 0);
        } else {
            drawScene2(g);
            if (statusMessage != null) {
                g.setColor(0xff0000);
                g.setClip(160, screenHeight + 30, 320, 50);
                g.drawString(statusMessage, 160, screenHeight + 30, 0);
            }
        }
    }
    }
    //--------------------------------------Rendering method---------------------------------------------------

    private void drawScene2(Graphics g) {
        g.setFont(font);
        if (map != null) {
            // The map takes the negated camera offset, while sprites add cameraX and cameraY
            // directly.
            map.setCamera(-cameraX, -cameraY);
        }
        switch (state) {
            case 1:
                drawMenu(g);
                break;
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
                // The world layer is drawn only when no wipe is closing, and it is skipped for
                // state 12 reached from state 1. Order matters: lower map layer, flash, sprites,
                // upper map layer, then text.
                if (inputMode != 0) {
                    if (state != 12 || previousState != 1) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // draw background
                        if (map != null) {
                            map.drawBelow(g, 0, 0);
                        }
                        // screen color effect
                        if (effectActive) {
                            // The flash fills only on even blinkCounter values, so it blinks every
                            // other frame. effectValue 1 gives red and anything else white.
                            if ((blinkCounter % 2) == 0) {
                                if (effectValue == 1) {
                                    g.setColor(255, 0, 0);
                                } else {
                                    g.setColor(-1);
                                }
                                g.setClip(0, 0, screenWidth, screenHeight);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        drawSprites(g);
                        if (map != null) {
                            map.drawAbove(g, 0, 0);
                        }

                        if (messageText != null) {
                            drawOutlinedText(g, messageText, screenWidth - font.stringWidth(messageText) - 3, 2, 0, 0xffff00);
                        }
                        if (menuActive) {
                            drawStory(g);
                        }
                    }
                }
                break;
        }
        // screen transition: alternating rows close in from both sides, then open again
        if (inputMode != 2 && inputMode != 3) {
            if (inputMode == 0) {
                wipeProgress += 15;
                g.setColor(0);
                // The loop runs 60 strips per side, each 2 px tall at y = i * 2. Even i strips
                // come from the left and odd i strips from the right, so together they cover all
                // 240 rows.
                for (int i = 0; i < 120; i += 2) {
                    // left side
                    g.fillRect(0, i * 2, wipeProgress, 2);
                }
                for (int i = 1; i < 120; i += 2) {
                    // right side
                    g.fillRect(screenWidth - wipeProgress, i * 2, wipeProgress, 2);
                }
                // The wipe closes at 15 px per paint and ends once it passes 335 (320 + 1 + 14).
                // That takes 23 frames (345 px). It then hands over to the battle with the bars
                // fully closed at 320.
                if (wipeProgress >= (screenWidth + screenParentX + 14)) {
                    battleScene.enterBattle(0);
                    wipeProgress = screenWidth;
                    inputMode = 2;
                    state = 9;
                }
            } else if (inputMode == 4) {
                wipeProgress -= 15;
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < 120; i += 2) {
                    // left side
                    g.fillRect(0, i * 2, wipeProgress, 2);
                }
                for (int i = 1; i < 120; i += 2) {
                    // right side
                    g.fillRect(screenWidth - wipeProgress, i * 2, wipeProgress, 2);
                }
                // Opening starts from 320 and also takes 23 frames to reach -15. Only then does
                // normal input mode 1 resume and the wipe counter reset to 0.
                if (wipeProgress <= -15) {
                    inputMode = 1;
                    wipeProgress = 0;
                    System.gc();
                    DrawUtil.reset();
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            battleScene.paint(g);
        }
        switch (state) {
            case 0:
                g.setColor(whiteColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawScene(g);
                break;
            case 2:
                drawMainScreen(g);
                break;
            case 3:
                drawMainMenu(g);
                drawSoftKeys(g);
                break;
            case 5:
                dialogMenu.paint(g);
				drawSoftKeys(g);
                clipCredits(g);
                break;
            case 6:
                drawWorldMap(g);
                break;
            case 7:
                drawDialogue(g, 165, 75);
                break;
            case 8:
            case 14:
            case 15:
                if (actionMenu != null) {
                    if (clearBackground) {
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // dialogLines must be non-null whenever actionMenu exists in these states.
                    // Soft keys wait until cooldown reaches 0.
                    if (dialogLines.length > 0) {
                        actionMenu.paint(g);
                        if (cooldown <= 0) {
                            drawSoftKeys(g);
                        }
                    }
                }
                break;
            case 12:
                // Coming from state 0 or -1 shows the music prompt. Any other previous state shows
                // the charge bar.
                if (previousState != 0 && previousState != -1) {
                    g.setColor(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.setColor(0xFFFFFF);
                    g.drawString("-", screenWidth / 2 - coinImage.getWidth() / 2 - 22,
                            screenHeight / 2 - coinImage.getHeight() / 2 + 10, 0);
                    g.drawString("+", screenWidth / 2 + coinImage.getWidth() / 2 + 5,
                            screenHeight / 2 - coinImage.getHeight() / 2 + 10, 0);
                    // The image holds two stacked bars. This clip shows its lower half, drawn as
                    // the empty bar. The next draw shows the upper half, cut to chargeLevel
                    // quarters, so chargeLevel 0 to 4 runs from empty to full. For an 80 px image,
                    // level 3 gives 60 px.
                    g.setClip(screenWidth / 2 - coinImage.getWidth() / 2,
                            screenHeight / 2 - coinImage.getHeight() / 2,
                            coinImage.getWidth(), coinImage.getHeight() / 2);
                    g.drawImage(coinImage, screenWidth / 2 - coinImage.getWidth() / 2,
                            screenHeight / 2 - coinImage.getHeight(), 0);
                    // filled part of the bar, one quarter per level
                    g.setClip(screenWidth / 2 - coinImage.getWidth() / 2,
                            screenHeight / 2 - coinImage.getHeight() / 2,
                            chargeLevel * coinImage.getWidth() / 4,
                            coinImage.getHeight() / 2);
                    g.drawImage(coinImage, screenWidth / 2 - coinImage.getWidth() / 2,
                            screenHeight / 2 - coinImage.getHeight() / 2, 0);
                    g.drawString("Xác nhận", 0, 200, 0);
                    g.drawString("Quay lại", 300, 200, 0);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.drawString("Bật nhạc không?", screenWidth / 2 - font.stringWidth("Bật nhạc không?") / 2, screenHeight / 2, 0);
                    g.drawString("Có", 0, 220, 0);
                    g.drawString("Không", 300, 220, 0);
                }
                clipCredits(g);
                break;
            case 13:
                drawLevelSelect(g);
                break;
            case 16:
                // Stages 0 and 1 paint the same menu. Only stage -1 uses the start menu.
                switch (menuController.stage) {
                    case -1:
                        menuController.startMenu.paint(g);
                        break;
                    case 0:
                        menuController.quantityMenu.paint(g);
						drawSoftKeys(g);
                        break;
                    case 1:
                        menuController.quantityMenu.paint(g);
						drawSoftKeys(g);
                        break;
                }
                break;
            case 17:
            case 18:
                menuController.priceMenu.paint(g);
                if (MenuSet.quantityOpen) {
                    drawFramedPanel(g,
                            160 - font.stringWidth("Số lượng giao dịch") / 2 - 8,
                            100, font.stringWidth("Số lượng giao dịch") + 16, 60, false);
                    DrawUtil.drawText(g, "Số lượng giao dịch", 160 - font.stringWidth("Số lượng giao dịch") / 2, 105, 0, -1);
                    // The amount and the "X" + price text are centred as one string. The price
                    // starts right after the amount's width. With amount 3 and price 50, the width
                    // of "X350" is centred and "X50" is shifted by the width of "3".
                    DrawUtil.drawText(g, "X" + itemPriceTable[menuController.itemIndex], 160 - font.stringWidth("X" + buyQuantity + "" + itemPriceTable[menuController.itemIndex]) / 2 + font.stringWidth("" + buyQuantity), 130, 0, -1);
                    DrawUtil.drawText(g, buyQuantity + "", 160 - font.stringWidth("X" + buyQuantity + "" + itemPriceTable[menuController.itemIndex]) / 2, 130, -1, 0);
                    if (MenuSet.previewImage != null) {
                        int width = MenuSet.previewImage.getWidth();
                        int height = MenuSet.previewImage.getHeight();
                        // The preview image holds two halves side by side. The left half is drawn
                        // above the panel at x = 160 - width / 4. The right half goes below at y =
                        // 155: the image is drawn at 160 - 3 * width / 4 so its right half lands
                        // in the same column.
                        g.setClip(160 - width / 4, 105 - height, width / 2, MenuSet.previewImage.getHeight());
                        g.drawImage(MenuSet.previewImage, 160 - width / 4, 105 - height, 0);
                        g.setClip(160 - width / 4, 155, width, height);
                        g.drawImage(MenuSet.previewImage, 160 - 3 * width / 4, 155, 0);
                    }
                }
                if (menuController.extraMenu != null) {
                    menuController.extraMenu.paint(g);
                }
                if (effects != null) {
                    if (!MenuSet.quantityOpen) {
                        effects.draw(g, hudOffsetX + screenParentX + 4,
                                screenHeight - fontHeight - 90 + 2, 0, -1);
                    }
                }
                g.setColor(yellowColor);
                String coinText = "Tiền mặt" + coins + "xu";
                // Shift binds looser than subtraction, so this is (320 - width) / 2, which centres
                // the text. For a 100 px string, x = 110.
                g.setClip(320 - font.stringWidth(coinText) >> 1, screenHeight - fontHeight - 3, 320, screenHeight);
                drawOutlinedText(g, coinText, 320 - font.stringWidth(coinText) >> 1, screenHeight - fontHeight - 3, 0, 0xffff00);
				drawSoftKeys(g);
                break;
            case 19:
                // popupImage must be set before entering state 19.
                g.drawImage(popupImage, 320 / 2 - popupImage.getWidth() / 2, 240 / 2 - popupImage.getHeight() / 2, 0);
                g.setColor(0xFFFFFF);
                g.drawString("Quay lại", 280, 220, 0);
                break;
            case 20:
                intro.paint(g);
				drawSoftKeys(g);
                break;
			case 21:
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(backgroundImage, 320/2, 240/2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(255, 255, 255);
            // When confirmed, three info lines are centred on x = 160 around the middle row.
            // Otherwise the exit prompt appears only if returningFromLast is set.
            if (confirmed) {
                g.drawString(
                        "Thêm game hấp dẫn",
                        160,
                        120 - font.getHeight(), (Graphics.TOP | Graphics.HCENTER));
                g.drawString(
                        "Tất cả trong kênh game",
                        160, 120, (Graphics.TOP | Graphics.HCENTER));
                g.drawString(
                        "wap.gamechannel.example",
                        160, 120 + font.getHeight(), (Graphics.TOP | Graphics.HCENTER));
            } else {
                if (returningFromLast) {
                    g.drawString(
                            "Xác nhận thoát",
                            160,
                            120, (Graphics.TOP | Graphics.HCENTER));
                }
            }
				break;
        }
        // Soft keys may be drawn again here. Because drawSoftKeys rebuilds its labels from state,
        // repeating it only paints the same text twice.
        if (DialogBox.mode == 5 || DialogBox.mode == 0) {
            drawSoftKeys(g);
        }
    }
    //-----------------------------------------Game data operation methods----------------------------------------------

    void loadResources() {
        coins = 500;
        flagReady = false;
        delayTimer = 0;
        hpValues = null;
        mpValues = null;
        // dataSize must be set before this call. A value of 0 gives empty HP and MP arrays.
        hpValues = new int[dataSize];
        mpValues = new int[dataSize];
        isLoaded = false;
        animFrame = 0;
        shakeX = 0;
        // The background image is loaded once and kept across reloads, since releaseResources does
        // not clear it.
        if (backgroundImages == null){
            backgroundImages = new Image[1];
            backgroundImages[0] = loadImage("cg_7l", 3, null);
        }
        actorSprite = AnimatedSprite.load("/action/donghua.act",
                new String[]{"donghua", "zhujue", "s_xxz"}, null);
        String[] temp = new String[1];
        temp[0] = "zhujue";
        narratorSprite = AnimatedSprite.load("/action/zhuzjue.act", temp, null);
        String[] effectNames = new String[1];
        effectNames[0] = "s_leiqie";
        heroActor = new Actor(14, 0);
        effectNames[0] = "s_huoqiuhuozhu";
        enemyActor = new Actor(58, 0);

        backdropImage = loadImage("cg_10", 3, null);
            noSpirits = true;
        int ptr = 0;
        // Sixteen entries, one per actors slot. Each value indexes both MenuEntry.names and
        // MenuEntry.descriptions. The matching description lists part names separated by ';'.
        final int[] spriteNameIndices = new int[]{22, 23, 12, 13, 18,
            19, 6, 7, 28, 29,
            4, 5, 8, 9, 24, 25};
        actors = new AnimatedSprite[16];

        while (ptr < spriteNameIndices.length) {
            String[] split = DrawUtil.split(MenuEntry.descriptions[spriteNameIndices[ptr]], ';');
            actors[ptr] = loadAnim(MenuEntry.names[spriteNameIndices[ptr]], split, null);
            ptr++;
        }
        String creditText = "    Xin chào, chào mừng đến Vương Quốc Tinh Linh, thế giới của các tinh linh.\n"
                + "    Ở thế giới này, tinh linh chia thành năm thuộc tính Kim, Mộc, Thủy, Hỏa, Thổ. Con người nuôi tinh linh, cùng thi đấu, hợp tác và chung sống hòa bình. Ta là Khải Nhĩ, đại sư huấn luyện cấp SSS duy nhất của Vương Quốc Tinh Linh, cũng là tiến sĩ tinh linh uy tín nhất vương quốc.\n"
                + "    Gần đây có lời đồn trên Đảo Mộng Ảo có tinh linh thuộc tính Thần Thánh, nhưng ai từng đến đó đều không trở về.\n"
                + "    Con à, là tiến sĩ tinh linh, ta phải đến đó tìm hiểu. Nếu ta gặp bất trắc...";
        // Lines are wrapped to 232 px with the shared small font.
        creditLines = DrawUtil.wrapText(creditText,
                232, font);

        menuActive = true;
        inputBlocked = true;
        flagReady = true;
        enemyFrame = 2;
    }

    /**
     * Expects loadResources to have run first, since actors is read without a null check. HP and
     * MP arrays and backdropImage are left in place.
     */
    void releaseResources() {

        narratorSprite = null;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        idleTicks = 0;
        creditLines = null;
        selectedIndex = 0;
        actorTickA = 0;
        enemyActor = null;
        heroActor = null;
        actorSprite = null;
    }

    void resetAnimState() {
        actorTickA = 0;
        enemyTick = 0;
        animTick = 0;
    }
}
