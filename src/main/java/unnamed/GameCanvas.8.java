package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that handles menu input and drawing. Drawing assumes a 320x240 screen,
 * and every routine that clips resets the clip to the whole screen afterwards.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    Image cursorImage;
    AnimatedSprite hudSprite;
    int animFrame2;
    private Image barImage;
    private Image borderImage;
    private Image arrowImage;
    private Image panelImage;
    /** Current game state. */
    public static int state = -1;
    private int menuChoice;
    byte mainCursor;
    byte screenState = 0;
    int cursorIndex;
    byte dirState;
    static Vector spiritList = new Vector(5);
    static byte keySelect = 13;
    static int delayTimer;
    byte itemCursor;
    static final String[] captainMenuItems = {"Đặt làm đội trưởng", "Bỏ tinh linh"};
    static final String[] itemMenuItems = {"Dùng vật phẩm", "Bỏ vật phẩm"};
    int tickCounter;
    static Image tileImage;
    static Image[] iconImages;
    static Vector activeUnits = new Vector(1);
    DialogBox dialogBox;
    /**
     * Face 0, style 0 and size 8 are MIDP's FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL. Text centring
     * and scrolling measure widths with this font.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    static Inventory inventory;
    static Codex codex;
    int animTick2;
    Image buffImage;
    AnimatedSprite menuAnim;
    AnimatedSprite[] menuFrames;
    AnimatedSprite backgroundAnim;
    int animTick3;
    byte hintPage;
    static int teamCount;

    /**
     * Key handling across three pages, hintPage 0 to 2. Down and Up move between pages, and page 2
     * scrolls the codex list. Left and Right change the top tab on pages 0 and 2, or the viewed
     * item on page 1. Cancel leaves for state 10 and frees the menu images.
     */
    void handleNavigation() {
        if (isCancelPressed()) {
            state = 10;
            releaseMenuImages();
            return;
        }
        if (isLeftPressed()) {
            if (hintPage != 1) {
                mainCursor--;
                if (mainCursor < 0) {
                    // The four tabs wrap around, so Left on tab 0 goes to tab 3.
                    mainCursor = 3;
                }
                // A tab change always resets the page, the list position and the scroll timer.
                resetCursor();
                return;
            } else {
                itemCursor--;
                if (itemCursor < 0) {
                    byte cnt = (byte) (inventory.getCount() - 1);
                    itemCursor = cnt;
                    return;
                }
            }
        } else if (isRightPressed()) {
            if (hintPage != 1) {
                mainCursor++;
                if (mainCursor > 3) {
                    mainCursor = 0;
                }
                resetCursor();
                return;
            } else {
                itemCursor++;
                if (itemCursor >= inventory.getCount()) {
                    itemCursor = 0;
                }
                return;
            }
        } else if (isDownPressed()) {
            // With no codex entries, Up, Down and Confirm do nothing.
            if (Codex.getEntryCount() > 0) {
                if (hintPage != 2) {
                    hintPage++;
                    return;
                } else {
                    cursorIndex++;
                    // Clamp the scroll at the last entry rather than wrapping.
                    if (cursorIndex >= codex.getCount() - 1) {
                        cursorIndex = codex.getCount() - 1;
                    }
                    // Restart the scrolling hint so the new text starts from its first position.
                    delayTimer = 0;
                    return;
                }
            }
        } else if (isUpPressed()) {
            if (Codex.getEntryCount() > 0) {
                if (hintPage == 1) {
                    hintPage--;
                    return;
                } else if (hintPage == 2) {
                    cursorIndex--;
                    // Moving above the first entry returns to page 1 instead of stopping.
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                        hintPage--;
                    }
                    delayTimer = 0;
                    return;
                }
            }
        } else if (isConfirmPressed()) {
            if (Codex.getEntryCount() > 0) {
                // Page 1 opens the captain menu. Pages 0 and 2 open the item menu.
                if (hintPage == 1) {
                    dialogBox = new DialogBox(null, captainMenuItems, 0, 80, 2, 1, 78);
                    dialogBox.centerHorizontally();
                    dialogBox.showFrame = true;
                    return;
                } else {
                    dialogBox = new DialogBox(null, itemMenuItems, 0, 80, 2, 1, 78);
                    dialogBox.centerHorizontally();
                    dialogBox.showFrame = true;
                }
            }
        }
    }

    void resetCursor() {
        cursorIndex = 0;
        // Starts the background animation from its last frame.
        animTick3 = backgroundAnim.count - 1;
        screenState = 2;
        hintPage = 0;
        delayTimer = 0;
    }

    /**
     * Two-page variant, pages 0 and 1 only. Confirm always opens the captain menu, whatever the
     * page.
     */
    void handleSelectionKey() {
        if (isDownPressed()) {
            if (hintPage == 0) {
                hintPage = 1;
            }
            delayTimer = 0;
            return;
        }
        if (isUpPressed()) {
            if (hintPage != 0) {
                hintPage = 0;
            }
            delayTimer = 0;
            return;
        }
        if (isConfirmPressed()) {
            dialogBox = new DialogBox(null, captainMenuItems, 0, 80, 2, 1, 78);
            dialogBox.centerHorizontally();
            dialogBox.showFrame = true;
            return;
        }
        if (isCancelPressed()) {
            state = 10;
            releaseMenuImages();
            return;
        } else if (isLeftPressed()) {
            // On page 1 Left and Right change the viewed spirit. On page 0 they change the tab.
            if (hintPage != 0) {
                itemCursor--;
                if (itemCursor < 0) {
                    byte cnt = (byte) (inventory.getCount() - 1);
                    itemCursor = cnt;
                    return;
                }
            } else {
                mainCursor--;
                if (mainCursor < 0) {
                    mainCursor = 3;
                }
                resetCursor();
                return;
            }
        } else if (isRightPressed()) {
            if (hintPage != 0) {
                itemCursor++;
                if (itemCursor >= inventory.getCount()) {
                    itemCursor = 0;
                }
                return;
            } else {
                mainCursor++;
                if (mainCursor > 3) {
                    mainCursor = 0;
                }
                resetCursor();
                return;
            }
        } else {
            return;
        }

    }

    /**
     * Draws the panel one quadrant at a time. Each quadrant is filled, then tileImage is drawn in
     * its corner. Panels taller than 150 px get two extra tile rows.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, boolean horizontal) {
        g.setClip(x, y, 320, 240);
        g.setColor(0xff9abb);
        int alt_x = 0;
        g.setClip(x + alt_x, y, width / 2, height / 2);
        alt_x = 2;
        g.fillRect(x + alt_x, y + alt_x, width / 2, height / 2);
        g.drawImage(tileImage, alt_x = 0 + x, y, 0);
        alt_x = 0;
        g.setClip(x + width / 2 + alt_x, y, width / 2, height / 2);
        alt_x = 2;
        g.fillRect(-alt_x + x + width / 2, y + alt_x, width / 2, height / 2);
        g.drawImage(tileImage, x + width - tileImage.getWidth(), y, 0);
        g.setClip(0, 0, 320, 240);
        if (height > 150) {
            alt_x = 5;
            g.setClip(x, y + tileImage.getHeight() - alt_x * 4, width / 2, 100);
            g.fillRect(x, y + tileImage.getHeight() - alt_x * 5, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, x, y + tileImage.getHeight() - alt_x * 5, 0);
            g.setClip(x + width / 2, (y + tileImage.getHeight() - alt_x) - 16, width / 2, 100);
            alt_x = 2;
            g.fillRect(-alt_x + x + width / 2, (y + tileImage.getHeight() - alt_x * 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, (x + width - tileImage.getWidth()), (y + tileImage.getHeight() - alt_x * 5) - 16, 0);
            g.setClip(x, y + (2 * (tileImage.getHeight() - 5) - 5) - 16, width / 2, tileImage.getHeight() - 10);
            g.fillRect(x, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, x, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, 0);
            g.setClip(x + width / 2, y + (2 * (tileImage.getHeight() - 5) - 5) - 16, width / 2, tileImage.getHeight() - 10);
            g.fillRect(-alt_x + x + width / 2, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, (x + width - tileImage.getWidth()), y + (2 * (tileImage.getHeight() - 10) - 5) - 16, 0);
        } else {
            g.setClip(x, y + height / 2, width / 2, height / 2);
            alt_x = 2;
            g.fillRect(x + alt_x, -alt_x + y + height / 2, width / 2, height / 2);
            g.drawImage(tileImage, x, y + height - tileImage.getHeight(), 0);
            g.setClip(x + width / 2, y + height / 2, width / 2, height / 2);
            g.fillRect(-alt_x + x + width / 2, -alt_x + y + height / 2, width / 2, height / 2);
            g.drawImage(tileImage, x + width - tileImage.getWidth(), y + height - tileImage.getHeight(), 0);
        }
        // Reset the clip so later drawing is not cut to the last quadrant.
        g.setClip(0, 0, 320, 240);
    }

    void drawMainMenu(Graphics g) {
        if (animFrame2 > hudSprite.frames[menuChoice + 1].count - 1) {
            animFrame2 = 0;
        } else {
            animFrame2++;
        }

        hudSprite.draw(g, menuChoice + 1, animFrame2, 160, 120, false);
        // Layer 0 is the cursor, animated over 4 frames. It moves 35 px per choice, so choice 2
        // puts it at y 115.
        hudSprite.draw(g, 0, animFrame2 % 4, 160, 45 + menuChoice * 35, false);
        g.setClip(0, 0, 320, 240);

        // The selected label is drawn in yellow (0xFFFF00) and the others in white (0xFFFFFF).
        ResourceLoader.drawText(g, "Tiếp Tục", 120, 60, menuChoice == 0 ? 16776960 : 16777215, 0);
        ResourceLoader.drawText(g, "Bản Lưu", 120, 81, menuChoice == 1 ? 16776960 : 16777215, 0);
        ResourceLoader.drawText(g, "Cài Đặt", 120, 102, menuChoice == 2 ? 16776960 : 16777215, 0);
        ResourceLoader.drawText(g, "Trợ Giúp", 120, 123, menuChoice == 3 ? 16776960 : 16777215, 0);
        ResourceLoader.drawText(g, "Về Menu", 120, 144, menuChoice == 4 ? 16776960 : 16777215, 0);

    }

    void drawSpiritDetails(Graphics g) {
        menuAnim.draw(g, 7, 0, 160, 120 + 243 / 2, false);
        int v4 = 160 - font.stringWidth(inventory.getCharacter(itemCursor).getLabel()) / 2;
        int v0 = 106;
        animTick2++;
        // Each frame is shown for two ticks, because animTick2 is halved.
        if (animTick2 / 2 > menuFrames[itemCursor].count - 1) {
            animTick2 = 0;
        }

        menuFrames[itemCursor].draw(g, animTick2 / 2, 155, 100, false);
        // Appends "(chết)" when stat 0 is zero or below.
        ResourceLoader.drawText(g, new StringBuffer().append(inventory.getCharacter(itemCursor).getLabel()).append(inventory.getCharacter(itemCursor).getStat(0) > 0 ? "" : "(chết)").toString(), v4 - 320 / 2 + 160 - font.stringWidth(inventory.getCharacter(itemCursor).getStat(0) > 0 ? "" : "(chết)") / 2, v0 + 5, -1, 0);
        int v5 = 320 / 2 + 160 - 205;
        // buffImage is a strip of 10 px cells shown through a 10x13 window at x 105. Stat 9 picks
        // the cell. With stat 9 = 2 the strip is drawn at x 85, so its pixels 20 to 29 show.
        g.setClip((int) (v5 - 10), (int) (13 - 6 + v0), (int) 10, (int) 13);
        g.drawImage(buffImage, (int) (v5 - 10 - 10 * inventory.getCharacter(itemCursor).getStat(9)), (int) (13 - 6 + v0), 0);
        int v1 = 320 / 2 + 24;
        int v2 = 83 + 30 + 27;
        ResourceLoader.drawImage(g, iconImages[1], v1, v2, 0);
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(0)).append("/").append(inventory.getCharacter(itemCursor).getAttack()).toString(), v1 + 5, v2 + 1, 5, 0);
        v2 += 11;
        ResourceLoader.drawImage(g, iconImages[2], v1, v2, 0);
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(1)).append("/").append(inventory.getCharacter(itemCursor).getDefense()).toString(), v1 + 5, v2 + 1, 5, 0);
        // Left stat column at x 128, rows 22 px apart (y 148, 170, 192). The right column is 82 px
        // further, at x 210.
        int v10 = 320 / 2 - 32;
        v0 = 83 + 30 + 35;
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(2)).append("").toString(), v10, v0, 5, 0);
        v0 += 22;
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(4)).append("").toString(), v10, v0, 5, 0);
        v0 += 22;
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(6)).append("").toString(), v10, v0, 5, 0);
        v0 = 106 + 30 + 34;
        v10 += 82;
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(3)).append("").toString(), v10, v0, 5, 0);
        v0 += 22;
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(5)).append("").toString(), v10, v0, 5, 0);
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(11)).append("/").append(ActionNames.getMaxStat(inventory.getCharacter(itemCursor).getUnitId(), inventory.getCharacter(itemCursor).getStat(10))).toString(), 164, v0 + 22, 5, 0);
        ResourceLoader.drawText(g, iconImages[0], new StringBuffer().append(inventory.getCharacter(itemCursor).getStat(10)).append("").toString(), 161 + 5, 145 + 1, 5, 0);

        g.setClip(0, 0, 320, 240);
        String tx;
        if (hintPage != 0) {
            g.drawRect(73, 5, 173, 130);
            g.drawRect(74, 6, 171, 128);
            tx = "Nhấn phím 5 để đặt tinh linh đang chọn làm đội trưởng, ưu tiên tham chiến. Phím 4/6 đổi tinh linh đang xem.";
            g.setClip(74, 10, 173, 20);
            drawScrollingText(g, 160 - font.stringWidth(tx) / 2, 10, 130, tx);
        } else {
            tx = "Nhấn phím 8 để vào tùy chọn giao diện.";
            g.setClip(74, 10, 173, 20);
            drawScrollingText(g, 160 - font.stringWidth(tx) / 2, 10, 130, tx);
        }

    }

    /**
     * Removes only the first entry with this id. If no entry matches, the list is unchanged.
     */
    public void removeEntryById(int id) {
        for (int i = 0; i < spiritList.size(); i++) {
            if (((SpiritEntry) spiritList.elementAt(i)).getId() == id) {
                spiritList.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Each call moves the text 2 px left. It restarts once 2*delayTimer exceeds width + clip_x -
     * start_x. For example, width 100, start_x 110 and clip_x 130 restart it on the 61st call,
     * since 122 > 120. delayTimer is static, so any reset elsewhere also restarts this scroll.
     */
    public void drawScrollingText(Graphics g, int start_x, int y, int clip_x, String text) {
        delayTimer++;
        g.drawString(text, 2 * start_x - delayTimer * 2 + font.stringWidth(text), y, 0);
        if (delayTimer * 2 > font.stringWidth(text) + clip_x - start_x) {
            delayTimer = 0;
        }
    }

    /**
     * teamCount is a cached copy of the activeUnits size. Call this after every change to
     * activeUnits, or teamCount goes stale.
     */
    void updateTeamCount() {
        teamCount = activeUnits.size();
    }
}
