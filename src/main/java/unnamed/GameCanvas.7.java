package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {

    //<editor-fold defaultstate="collapsed" desc="properties">

    boolean paused = false;

    static int previousState;

    public static int state = -1;

    MIDlet midlet;

    static boolean flagReady = false;
    private int menuChoice;

    private Actor heroActor;
    Image cursorImage;
    Image blackImage;
    Animation animation;
    Animation overlayAnim;
    Animation menuAnim;
    Animation[] menuFrames;
    Animation backgroundAnim;

    public static int panelY = -80;
    byte mainCursor;

    static String[] messages;
    /**
     * slide transition state (0=normal)
     */
    byte screenState = 0;
    int cursorIndex;

    private Image buttonImage;
    private Image iconImage;
    private Image frameImage;
    private Image barImage;
    private Image borderImage;
    private Image arrowImage;

    static int cameraX, cameraY; //camera position
    static int[][] tileIds;
    static short[][] tileFlags;
    static byte tableRows = 13;

    int hoverIndex;

    int lastCell;

    int pickedDir;
    int[][] levelTable = new int[13][3];
    byte dirState;
    static Vector spiritList = new Vector(5);

    static byte volumeIndex;
    static int screenWidth;
    static int colorBlue = 255;
    static int blackColor = 0;
    static int yellowColor = 0xFFFF00;
    int cursorPos;

    String[] messageLines;
    byte itemCursor;
    byte[] entryKinds;
    static byte[] slotIds;
    static int[] mpValues;
    static int[] hpValues;
    static byte[] itemIds;
    static String[] unitNames;
    static String[] descriptions;
    String pendingEventName;
    String resourceName;
    boolean listReady;

    public static Hashtable cache = new Hashtable();
    GameState dialog;
    Scene scene;
    TileMap map;
    static Sprite player;
    EffectList effects;
    public static Audio audio;
    public static final Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = 18;
    static Inventory inventory;
    static Codex codex;
//</editor-fold>

    private void drawItemScreen(Graphics graphics) {
        // background
        int bg_h = 243;
        int x = 90;
        int y = 145;

        menuAnim.drawAction(graphics, 8, 0, 160, 120 + bg_h / 2, false);
        animTick2++;
        // Each frame shows for two ticks, and the counter wraps after the last frame. With
        // frameCount 4, ticks 0 to 7 show frames 0 to 3 and tick 8 resets to 0.
        if ((animTick2 / 2) > menuFrames[itemCursor].frameCount - 1) {
            animTick2 = 0;
        }
        menuFrames[itemCursor].drawFrame(graphics, animTick2 / 2, 155, 100, false);
        graphics.setClip(x, y, 140, 80);

        graphics.fillRect(x, y + (cursorIndex % 4) * (lineHeight + 2), 140, lineHeight);
        if (Codex.count() > 0) {
            // Scrolls by whole pages of four rows at 20 px each (lineHeight + 2). For example,
            // cursorIndex 6 gives page 1, an 80 px shift, and row 2 highlighted at y 185. The 80
            // px clip shows exactly one page.
            codex.draw(graphics, x, y - (cursorIndex / 4) * 4 * (lineHeight + 2), (byte) 0);
            graphics.setColor(-1);
            graphics.setClip(0, 0, 320, 240);
            if (this.hintPage == 0) {
                
                String itemHintText = "Ph\u00edm 4/6 \u0111\u1ed5i menu, 2/8 di chuy\u1ec3n con tr\u1ecf.";
                graphics.setClip(74, 10, 173, 20);
                drawScrollingText(graphics, 160 - font.stringWidth(itemHintText) / 2, 10, 130, itemHintText);
            } else if (this.hintPage == 1) {
                graphics.drawRect(73, 5, 173, 130);
                graphics.drawRect(74, 6, 171, 128);
                String itemHintText = "Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 \u0111\u1eb7t tinh linh \u0111ang ch\u1ecdn l\u00e0m \u0111\u1ed9i tr\u01b0\u1edfng, \u01b0u ti\u00ean tham chi\u1ebfn. Ph\u00edm 4/6 \u0111\u1ed5i tinh linh \u0111ang xem.";
                graphics.setClip(74, 10, 173, 20);
                drawScrollingText(graphics, 160 - font.stringWidth(itemHintText) / 2, 10, 130, itemHintText);

            } else if (this.hintPage == 2) {
                graphics.drawRect(73, 132, 173, 105);
                graphics.drawRect(74, 133, 171, 103);
                String itemHintText = codex.getDescription(this.cursorIndex) + "Nh\u1ea5n ph\u00edm 5 \u0111\u1ec3 d\u00f9ng v\u1eadt ph\u1ea9m.";
                graphics.setClip(74, 10, 173, 20);
                if (codex.getDescription(this.cursorIndex) != null) {
                    drawScrollingText(graphics, 160 - font.stringWidth(codex.getDescription(this.cursorIndex)) / 2, 10, 130, itemHintText);
                }
            }
        }
        if (inventory.getEntry(itemCursor).getLevel() != -1) {
            graphics.setColor(-1);
            graphics.setClip(0, 0, 320, 240);
            // Level / 10 picks the name, clamped to the last entry. For example, level 37 uses
            // index 3. Level -1 means unknown and takes the else branch.
            graphics.drawString(levelNames[inventory.getEntry(itemCursor).getLevel() / 10 >= levelNames.length ? levelNames.length - 1 : inventory.getEntry(itemCursor).getLevel() / 10], 150, 112, 0); // vẽ cấp độ
        } else {
            graphics.setColor(-1);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawString("Ch\u01b0a bi\u1ebft g\u00ec", 150, 112, 0);
        }
    }
    static boolean key0Held;
    static boolean key1Held;
    static boolean key2Held;
    static boolean key3Held;
    boolean upHeld;
    boolean pendingUse;
    boolean exitRequested;
    String pendingItemName;

    private void moveSprite(int direction) {
        player.move(direction);
        int centerX = player.x + player.animation.width / 2;
        int centerY = player.y + player.animation.height / 2;
        String script = dialog.scriptAt(centerX / map.tileWidth, centerY / map.tileHeight);
        int cell = cellIndex(centerX, centerY);
        // The script runs only when the sprite centre enters a different cell than on the last
        // call, and only in mode 5, so standing still on a script tile does not repeat it.
        if (lastCell != cell && GameState.mode == 5 && script != null) {
            dialog.runScript(script);
        }
        lastCell = cell;
        player.requestedDirection = direction;
        byte movedDirection = -1;
        if (canMove(player)) {
            upHeld = false;
            movedDirection = player.direction;
            player.move(player.requestedDirection);
        } else {
            // blocked: try once to slide sideways around the obstacle
            if (script == null && !pendingUse && !exitRequested) {
                // upHeld latches the sidestep: findOpenDir runs only on the first blocked call,
                // and later blocked calls reuse pickedDir until a move succeeds and clears the
                // latch.
                if (!upHeld) {
                    pickedDir = findOpenDir();
                    upHeld = true;
                    player.face(pickedDir);
                }
            } else {
                // Beside a script tile, a pending item or a pending exit there is no sidestep, and
                // the player keeps pushing in the requested direction.
                pickedDir = -1;
            }
            if (pickedDir == -1) {
                player.move(player.requestedDirection);
            } else {
                player.move(pickedDir);
                player.face(pickedDir);
                if (canMove(player)) {
                    movedDirection = player.direction;
                }
            }
        }
        if (movedDirection != -1) {
            refreshCamera();
        }
    }

    private void handleHeldKeys() {
        // When several keys are held, only one moves the sprite per call, in the order 0, 3, 2, 1.
        if (key0Held) {
            moveSprite(0);
        } else if (key3Held) {
            moveSprite(3);
        } else if (key2Held) {
            moveSprite(2);
        } else if (key1Held) {
            moveSprite(1);
        }
    }

    /**
     * Returns false when an exit is pending, when the next box leaves the map, when any covered
     * tile is impassable, or on contact with another sprite. It also writes pendingUse,
     * pendingItemName and pendingEventName as side effects.
     */
    boolean canMove(Sprite sprite) {
        if (exitRequested) {
            return false;
        }
        if (sprite.equals(player)) {
            // pendingUse is cleared on every player check, so it stays true only while the player
            // is actually touching an item sprite.
            pendingUse = false;
        }
        int spriteX = sprite.x;
        int spriteY = sprite.y;
        int nextX = spriteX + sprite.velocityX;
        int nextY = spriteY + sprite.velocityY;
        int width = sprite.animation.width;
        int height = sprite.animation.height;
        if (nextX > 0 && nextY - height > 0 && nextX + width < map.width && nextY + height < map.height) {
            int firstCol = nextX / map.tileWidth;
            int firstRow = nextY / map.tileHeight;
            // The range includes the tile under the far edge pixel. For example, x 40, width 32
            // and tileWidth 16 check columns 2 to 4.
            int lastCol = (nextX + sprite.animation.width) / map.tileWidth;
            int lastRow = (nextY + sprite.animation.height) / map.tileHeight;
            for (int col = firstCol; col <= lastCol; col++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    if (!map.isPassable(col, row)) {
                        return false;
                    }
                }
            }
            // collisions with the other sprites on the map
            for (int n = 0; n < activeSprites.size(); n++) {
                Sprite other = (Sprite) activeSprites.elementAt(n);
                // Kind 0 sprites block only if they are the player, and kinds 4, 5 and 7 never
                // block.
                if (!other.equals(sprite) && (other.kind != 0 || other.equals(player)) && other.kind != 4 && other.kind != 5 && other.kind != 7) {
                    if (other.collidesWith(sprite) || other.intersects(nextX, nextY, sprite.animation.width, sprite.animation.height)) {
                        if (sprite.equals(player)) {
                            // Contact with a kind 1 sprite in mode 5 sets exitRequested once;
                            // while it stays set, canMove returns false at its first check for
                            // every sprite.
                            if (other.kind == 1 && !exitRequested && GameState.mode == 5) {
                                exitRequested = true;
                                other.triggered = true;
                                pendingEventName = other.label;
                                if (other.script != null) {
                                    dialog.runScript(other.script);
                                }
                            }
                            if (other.kind == 2 || other.kind == 3 || other.kind == 6) {
                                pendingUse = true;
                                pendingItemName = other.label;
                            }
                            return false;
                        }
                        // This is the reverse contact, a non-player sprite walking into the
                        // player. Status 2 clears the pending item instead of setting it.
                        if (other.equals(player)) {
                            if (sprite.kind == 1 && !exitRequested && GameState.mode == 5) {
                                exitRequested = true;
                                sprite.triggered = true;
                                pendingEventName = sprite.label;
                                if (sprite.script != null) {
                                    dialog.runScript(sprite.script);
                                }
                            } else if (sprite.status != 2) {
                                pendingUse = true;
                                pendingItemName = sprite.label;
                            } else {
                                pendingUse = false;
                                pendingItemName = null;
                            }
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void updateVolumeLabel() {
        // volumeIndex must stay within 0 to 4 to index volumeSteps.
        String volumeText = "" + volumeSteps[volumeIndex];
        soundLabels[0] = "\u00c2m l\u01b0\u1ee3ng:";
        introDialog.items[0] = soundLabels[0] + volumeText;
    }

    static Vector activeSprites = new Vector(30);

    DialogBox dialogBox;
    DialogBox introDialog;

    String[] lines;

    static final String[] soundLabels = {"\u00c2m thanh:"};
    static final byte[] volumeSteps = {0, 25, 50, 75, 100};

    static Image tempImage;

    Image tileImage;

    MetaTawbasic menuController;

    void wander(Sprite sprite, int baseOdds) {
        // baseOdds must be positive; the sprite turns with roughly a 1 in baseOdds chance per
        // call, and 1 means every call. The loop rerolls until the direction differs from the
        // current one, so a turn always changes direction.
        int newDir = ResourceLoader.random(0, 1000) % 4;
        int odds = baseOdds;
        if (ResourceLoader.random(0, 1000) % odds != 0) {
            return;
        }
        while (newDir == sprite.direction) {
            newDir = ResourceLoader.random(0, 1000) % 4;
        }
        sprite.move(newDir);
    }

    // looks for a free lane beside the player to slide around an obstacle
    private int findOpenDir() {
        // Probes points half a step and a full step to each side, plus the same offsets shifted
        // half a step ahead. Facing 2 or 3 returns 0 or 1; facing 0 or 1 returns 2 or 3; -1 means
        // no lane is clear. The first side listed wins when both are clear.
        int step = 32;
        if (player.direction == 2 || player.direction == 3) {
            boolean frontUpFar = this.map.isWalkable(player.x + player.animation.width / 2 + (player.direction == 3 ? step / 2 : -step / 2), player.y + player.animation.height / 2 - step);
            boolean frontUpNear = this.map.isWalkable(player.x + player.animation.width / 2 + (player.direction == 3 ? step / 2 : -step / 2), player.y + player.animation.height / 2 - step / 2);
            boolean frontDownFar = this.map.isWalkable(player.x + player.animation.width / 2 + (player.direction == 3 ? step / 2 : -step / 2), player.y + player.animation.height / 2 + step);
            boolean frontDownNear = this.map.isWalkable(player.x + player.animation.width / 2 + (player.direction == 3 ? step / 2 : -step / 2), player.y + player.animation.height / 2 + step / 2);
            boolean upFar = this.map.isWalkable(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - step);
            boolean upNear = this.map.isWalkable(player.x + player.animation.width / 2, player.y + player.animation.height / 2 - step / 2);
            boolean downFar = this.map.isWalkable(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + step);
            boolean downNear = this.map.isWalkable(player.x + player.animation.width / 2, player.y + player.animation.height / 2 + step / 2);
            if (frontUpFar && upFar && frontUpNear && upNear) {
                return 0;
            }
            if (frontDownFar && downFar && frontDownNear && downNear) {
                return 1;
            }
        } else if ((player.direction == 0) || (player.direction == 1)) {

            boolean frontLeftFar = this.map.isWalkable(player.x + player.animation.width / 2 - step, player.y + player.animation.height / 2 - (player.direction == 0 ? step / 2 : -step / 2));
            boolean frontLeftNear = this.map.isWalkable(player.x + player.animation.width / 2 - step / 2, player.y + player.animation.height / 2 - (player.direction == 0 ? step / 2 : -step / 2));
            boolean frontRightFar = this.map.isWalkable(player.x + player.animation.width / 2 + step, player.y + player.animation.height / 2 - (player.direction == 0 ? step / 2 : -step / 2));
            boolean frontRightNear = this.map.isWalkable(player.x + player.animation.width / 2 + step / 2, player.y + player.animation.height / 2 - (player.direction == 0 ? step / 2 : -step / 2));
            boolean leftFar = this.map.isWalkable(player.x + player.animation.width / 2 - step, player.y + player.animation.height / 2);
            boolean leftNear = this.map.isWalkable(player.x + player.animation.width / 2 - step / 2, player.y + player.animation.height / 2);
            boolean rightFar = this.map.isWalkable(player.x + player.animation.width / 2 + step, player.y + player.animation.height / 2);
            boolean rightNear = this.map.isWalkable(player.x + player.animation.width / 2 + step / 2, player.y + player.animation.height / 2);

            if (frontLeftFar && leftFar && frontLeftNear && leftNear) {
                return 2;
            }
            if (frontRightFar && rightFar && frontRightNear && rightNear) {
                return 3;
            }
        }
        return -1;
    }

    int cellIndex(int px, int py) {
        // Row-major cell number. With 16x16 tiles and 20 columns, point (40, 50) gives 3 * 20 + 2
        // = 62.
        return py / map.tileHeight * map.columns + px / map.tileWidth;
    }

    private void setSpriteBounds(Sprite sprite) {
        int frame = 0;
        // Bounds always come from frame 0's collision box, whatever frame is currently shown.
        sprite.boundsWidth = sprite.animation.frames[frame].collisionBox.width;
        sprite.boundsHeight = sprite.animation.frames[frame].collisionBox.height;
        sprite.boundsX = sprite.x + sprite.animation.frames[frame].collisionBox.x;
        sprite.boundsY = sprite.y + sprite.animation.frames[frame].collisionBox.y;
    }

    private boolean isOnScreen(Sprite sprite) {
        setSpriteBounds(sprite);
        if (sprite.boundsX + sprite.boundsWidth >= Math.abs(cameraX)
                && sprite.boundsY + sprite.boundsHeight >= Math.abs(cameraY)
                && sprite.boundsX < Math.abs(cameraX) + 320
                && sprite.boundsY < Math.abs(cameraY) + 240) {
            return true;
        }
        return false;
    }

    void centerCamera() {
        int targetX = 0;
        int targetY = 0;
        targetX = player.x + (player.animation.width / 2) - 160;
        targetY = player.y + (player.animation.height / 2) - 120;
        // The upper clamp runs before the lower one, so on a map smaller than 320x240 the target
        // ends at 0 and the view stays top-left aligned. For example, map width 640 and player
        // centre x 600 give 440, clamped to 320.
        if (targetX > map.width - 320) {
            targetX = map.width - 320;
        }
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY > map.height - 240) {
            targetY = map.height - 240;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        // The stored values are negated offsets, which is why isOnScreen uses Math.abs to recover
        // the view's left and top edges.
        cameraX = -targetX;
        cameraY = -targetY;
    }

    void refreshCamera() {
        // Runs before centerCamera, which reads player.x and player.y.
        player.updatePosition();

        centerCamera();
    }

    void showItemInfo(int type, int idx) {
        switch (type) {
            case 1: {
                // Cases 1 and 2 look names, values and descriptions up through an id table, not
                // the list index directly.
                effects = new EffectList(unitNames[entryKinds[idx]] + "X" + hpValues[entryKinds[idx]] + "; " + descriptions[entryKinds[idx]], 88, 50, font.getHeight(), 1, font);
                break;
            }
            case 2: {

                if (slotIds != null) {
                    effects = new EffectList(unitNames[slotIds[idx]] + " X " + mpValues[slotIds[idx]] + "\n" + descriptions[slotIds[idx]], screenWidth - 60, 60, font.getHeight(), 1, font);
                }
                break;
            }
            case 3: {
                if (menuController.page == 0) {
                    effects = new EffectList(descriptions[itemIds[idx]], screenWidth - 10, 60, font.getHeight(), 1, font);
                }
                break;
            }
            case 4: {

                if (messages[idx] != null) {
                    effects = new EffectList(messages[idx], 115, 56, font.getHeight(), 1, font);
                    break;
                }
                // With no message, effects is still replaced by a blank list, so stale text from
                // an earlier entry is not shown.
                effects = new EffectList("", 115, 56, font.getHeight(), 1, font);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Types 0 and 1 tear down maps, images, scripts and caches; type 0 also stops audio and
     * reloads assets. Any other type only resets the scene.
     */
    void resetGame(int type) {
        if (type != 0 && type != 1) {
            scene.reset();
        } else {
            menuController.background = null;
            menuController.foreground = null;
            menuController.overlay = null;
            tileImage = null;
            resourceName = null;
            tempImage = null;
            map = null;
            ResourceLoader.clear();
            if (type == 0) {
                if (audio != null) {
                    audio.stop();
                }
                loadAssets();
            }
            releaseMenuImages();
            messageLines = null;
            resetStatics();
            GameState.scriptQueue.removeAllElements();
            dialog.scriptIndex = 0;
            dialog.currentText = " ";
            cache.clear();
            spiritList.removeAllElements();
        }
    }

    static int getTileFlag(int row, int col) {
        return tileFlags[row][col];
    }

    static int getTileId(int row, int col) {
        return tileIds[row][col];
    }

    private byte hintPage;

    private int animTick2;
    private int animTick3;

    private static boolean introDone = false;

    public void paintPauseMenu(Graphics graphics) {

        if (introDone) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(0xffffff);
            graphics.drawString("X\u00e1c nh\u1eadn quay l\u1ea1i?", 160 - font.stringWidth("M\u1eb9 ng\u01b0\u01a1i"), 120, 0);
        } else {

            int bg_h = 243;
            int bg_w = 182;
            graphics.setClip(0, 0, 320, 240);

            // The 182x243 panel is centred, which puts it at x 69, y 1.
            graphics.drawImage(blackImage, 160 - bg_w / 2, 120 - bg_h / 2 + 2, 0);

            switch (mainCursor) {
                case 0: {
                    menuAnim.drawAction(graphics, mainCursor, 0, 160, 120 - bg_h / 2 + 5, false);
                    drawSpiritDetails(graphics);
                    break;
                }
                case 1: {
                    menuAnim.drawAction(graphics, mainCursor, 0, 160, 120 - bg_h / 2 + 5, false);
                    drawItemScreen(graphics);
                    break;

                }
                case 2: {
                    menuAnim.drawAction(graphics, mainCursor, 0, 160, 120 - bg_h / 2 + 5, false);
                    drawMenu2(graphics);
                    break;
                }
                case 3: {
                    menuAnim.drawAction(graphics, mainCursor, 0, 160, 120 - bg_h / 2 + 5, false);

                    drawMainMenu(graphics);
                    break;
                }
                default:
                    break;
            }
            // State 1 plays the animation forward at half speed and returns to 0 once animTick3
            // reaches 2 * frameCount - 1 (9 for 5 frames). State 2 plays it backward and hands
            // over to state 1 when the tick drops below 0.
            if (this.screenState == 1) {
                this.backgroundAnim.drawFrame(graphics, (this.animTick3 / 2), 160 - this.backgroundAnim.width / 2, 120 - this.backgroundAnim.height / 2 - (2), false);
                this.animTick3++;
                if (this.animTick3 >= 2 * this.backgroundAnim.frameCount - 1) {
                    this.screenState = 0;
                }
            } else if (this.screenState == 2) {
                this.backgroundAnim.drawFrame(graphics, (this.animTick3 / 2), 160 - this.backgroundAnim.width / 2, 120 - this.backgroundAnim.height / 2 - (2), false);
                this.animTick3--;
                if (this.animTick3 < 0) {
                    this.screenState = 1;
                }
            }
            if (this.dialogBox != null) {
                this.dialogBox.draw(graphics);
            }
        }
    }

    void updateFrame() {

        if (dialogBox != null) {
            this.dialogBox.handleInput();

        } else {
            if (introDone) {

                if (isConfirmPressed()) {
                    releaseMenuImages();
                    loadAssets();
                } else if (isCancelPressed()) {
                    introDone = false;
                }
            } else {

                // Each tab reads its own keys; in this method only tab 3 handles left/right tab
                // switching and cancel.
                switch (mainCursor) {
                    case 0:
                        handleSelectionKey();
                        break;
                    case 1:
                        handleNavigation();
                        break;

                    case 2:
                        moveCursor();
                        break;
                    case 3:

                        if (isLeftPressed()) {
                            // mainCursor wraps over the four tabs 0 to 3, and resetCursor clears
                            // per-tab selection state.
                            mainCursor--;
                            if (mainCursor < 0) {
                                mainCursor = 3;
                            }
                            resetCursor();
                        } else if (isRightPressed()) {
                            mainCursor++;
                            if (mainCursor > 3) {
                                mainCursor = 0;
                            }
                            resetCursor();
                        } else if (isCancelPressed()) {
                            state = 10;
                            releaseMenuImages();
                        } else if (isUpPressed()) {
                            // menuChoice wraps over five entries, 0 to 4.
                            menuChoice = (menuChoice <= 0) ? 4 : menuChoice - 1;
                        } else if (isDownPressed()) {
                            menuChoice = (menuChoice >= 4) ? 0 : menuChoice + 1;
                        } else if (isConfirmPressed()) {

                            switch (menuChoice) {
                                case 0: {
                                    state = 10;
                                    releaseMenuImages();
                                    break;
                                }
                                case 1: {
                                    showSoundDialog();
                                    break;
                                }
                                case 2: {
                                    showIntro();
                                    break;
                                }
                                case 3: { // huong dan
                                    lines = splitText(helpTexts[0], 260);
                                    cursorPos = 0;
                                    listReady = false;
                                    // The current state is saved before switching to state 3.
                                    previousState = state;
                                    state = 3;
                                    break;
                                }
                                case 4: { // exit
                                    // introDone switches both painting and input to the
                                    // confirmation screen: confirm releases menu images and
                                    // reloads assets, and cancel returns to the menu.
                                    introDone = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
