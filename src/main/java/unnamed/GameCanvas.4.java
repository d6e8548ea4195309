package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static int panelY = -80;
    Image cloudImage;

    Image cursorImage;

    Animation hudSprite;
    int animFrame2;

    private Image borderImage;
    private Image arrowImage;
    private Image panelImage;
    private Image backgroundImage;
    static int previousState;
    public static int state = -1;
    byte mainCursor;

    byte screenState = 0;
    int cursorIndex;
    static int cameraY;
    int[][] levelTable = new int[13][3];
    byte dirState;
    int counterTicks;
    static boolean musicOn = true;
    static byte chargeLevel;

    /**
     * 65280 is 0x00FF00, 255 is 0x0000FF, 16777215 is 0xFFFFFF, 16776960 is 0xFFFF00.
     */
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int whiteColor = 16777215;
    static int yellowColor = 16776960;
    static byte keySelect = 13;
    static byte keyCancel = 7;

    static int delayTimer;
    public static short buyQuantity = 0;

    int coins;

    byte itemCursor;

    static byte[] itemIds;

    static int[] itemPriceTable;

    boolean exitRequested;

    byte inputMode;

    static String battleMusicName;

    static Item[] spirits;

    static final String[] soundLabels = {"\u00C2m thanh:"};
    /**
     * One entry per save slot, filled by loadSaveInfo.
     */
    private static String[] menuTexts = new String[2];
    static final String[] captainMenuItems = {"\u0110\u1EB7t l\u00E0m \u0111\u1ED9i tr\u01B0\u1EDFng", "B\u1ECF tinh linh"};

    static Image[] iconImages;
    static Image coinImage;
    static Vector activeSprites = new Vector(30);
    static Vector activeUnits = new Vector(1);
    static Vector allUnits = new Vector(30);
    public static Hashtable imageCache = new Hashtable();

    DialogBox dialogBox;
    DialogBox introDialog;
    DialogBox actionMenu;

    DialogBox dialogMenu;
    GameState dialog;
    MenuController menuController;
    public static MusicPlayer bgMusic;
    static Inventory inventory;
    static Codex codex;
    Image blackImage;
    Image[] menuImages;
    Image mpIconImage;
    Image hpIconImage;
    Image optionImage;
    Image buffImage;
    Animation menuAnim;
    Animation[] menuFrames;
    Animation backgroundAnim;
    int animTick3;
    byte hintPage;

    private boolean releaseSpirit(int spiritIndex) {
        // At least one spirit always stays on the team. Releasing the last one is refused and
        // reported by returning false.
        if (this.inventory.size() > 1) {
            this.inventory.release(spiritIndex);
            this.rebuildSlotAnims();
            return true;
        }
        return false;
    }

    void onMenuAction(DialogBox source, int cmd, int data) {
        switch (cmd) {
            case 0: {
                if (source == this.dialogBox) {
                    if (this.dialogBox.getSelectedIndex() == 0) {
                        if (this.mainCursor == 0 || this.mainCursor == 2) {
                            if (this.itemCursor == 0) {
                                this.dialogBox = null;
                                this.dialog.showMessage("Th\u00FA n\u00E0y \u0111\u00E3 l\u00E0 \u0111\u1ED9i tr\u01B0\u1EDFng!", 1000, true, false, false);
                                return;
                            }
                            // Slot 0 holds the captain. After the swap the chosen spirit sits at
                            // 0, so the cursor follows it there, and the slot animations are
                            // rebuilt because they are indexed by team position.
                            this.inventory.swap(this.itemCursor, 0);
                            this.itemCursor = 0;
                            this.dialogBox = null;
                            this.rebuildSlotAnims();
                            this.dialog.showMessage("C\u00E0i \u0111\u1EB7t th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.hintPage == 1) {
                            if (this.itemCursor == 0) {
                                this.dialogBox = null;
                                this.dialog.showMessage("Th\u00FA n\u00E0y \u0111\u00E3 l\u00E0 \u0111\u1ED9i tr\u01B0\u1EDFng!", 1000, true, false, false);
                                return;
                            }
                            this.inventory.swap(this.itemCursor, 0);
                            this.itemCursor = 0;
                            this.dialogBox = null;
                            this.rebuildSlotAnims();
                            this.dialog.showMessage("C\u00E0i \u0111\u1EB7t th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.codex.getUseType(this.cursorIndex, 1) == 2) {
                            this.codex.useOn(this.cursorIndex, 1, this.inventory.get(this.itemCursor));
                            GameCanvas.delayTimer = 0;
                            this.dialog.showMessage("D\u00F9ng th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.codex.getUseType(this.cursorIndex, 1) == 1) {
                            this.inventory.get(this.itemCursor).absorbSoul();
                            this.codex.useOn(this.cursorIndex, 1, this.inventory.get(this.itemCursor));
                            GameCanvas.delayTimer = 0;
                            this.dialog.showMessage("Nh\u1EADp h\u1ED3n th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else {
                            this.dialog.showMessage("Kh\u00F4ng th\u1EC3 d\u00F9ng", 1000, true, false, false);
                        }
                        this.dialogBox = null;
                    } else {
                        if (this.mainCursor == 0 || this.mainCursor == 2) {
                            this.dialogBox = null;
                            if (this.releaseSpirit(this.itemCursor)) {
                                this.itemCursor = 0;
                                this.rebuildSlotAnims();
                                this.dialog.showMessage("B\u1EA1n \u0111\u00E3 nh\u1EABn t\u00E2m b\u1ECF r\u01A1i tinh linh", 1000, false, false, false);
                            } else {
                                // The last spirit cannot be released, so the menu is closed back
                                // to state 10 and its images freed before the message shows.
                                GameCanvas.state = 10;
                                this.releaseMenuImages();
                                this.dialog.showMessage("B\u1ECF th\u1EA5t b\u1EA1i, ph\u1EA3i gi\u1EEF \u00EDt nh\u1EA5t m\u1ED9t tinh linh!", 1000, false, false, false);
                            }
                            return;
                        }
                        if (this.hintPage == 1) {
                            this.dialogBox = null;
                            if (this.releaseSpirit(this.itemCursor)) {
                                this.itemCursor = 0;
                                this.dialog.showMessage("B\u1EA1n \u0111\u00E3 nh\u1EABn t\u00E2m b\u1ECF r\u01A1i tinh linh", 1000, false, false, false);
                            } else {
                                GameCanvas.state = 10;
                                this.releaseMenuImages();
                                this.dialog.showMessage("B\u1ecf th\u1EA5t b\u1EA1i, ph\u1EA3i gi\u1eef \u00EDt nh\u1EA5t m\u1ED9t tinh linh!", 1000, false, false, false);
                            }
                            return;
                        }
                        this.codex.discard(this.cursorIndex);
                        this.dialogBox = null;
                        // Once the bag is empty it cannot stay open, so quantity entry is
                        // cancelled and the menu is closed.
                        if (Codex.itemCount() < 1) {
                            MenuController.quantityInput = false;
                            GameCanvas.state = 10;
                            this.releaseMenuImages();
                            this.dialog.showMessage("Ch\u01b0a c\u00F3 v\u1EADt ph\u1EA9m, kh\u00F4ng th\u1EC3 m\u1EDF t\u00FAi.", 1000, false, false, false);
                        } else {
                            this.dialog.showMessage("B\u1ecf v\u1EADt ph\u1EA9m th\u00E0nh c\u00F4ng", 1000, false, false, false);
                        }
                    }
                    break;
                }
                if (source == this.menuController.categoryMenu) {
                    this.menuController.action = data;
                    this.menuController.openList();
                    break;
                }
                if (source == this.menuController.listMenu) {
                    this.menuController.selectedIndex = this.menuController.listMenu.getSelectedIndex();
                    if (this.menuController.menuType == 0) {
                        // shop: action 0 buys, otherwise sells
                        if (this.menuController.action == 0) {
                            if (MenuController.quantityInput) {
                                if (GameCanvas.buyQuantity > 99 || GameCanvas.buyQuantity <= 0) {
                                    this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng nh\u1EADp sai!", 0, true, false, false);
                                } else {
                                    // Cost is quantity times unit price. Example: 3 at 120 costs
                                    // 360 and needs at least 360 coins. With quantity capped at
                                    // 99, the product stays well inside int range for any price
                                    // below about 21 million.
                                    if (this.coins - (int) GameCanvas.buyQuantity * GameCanvas.itemPriceTable[this.menuController.selectedIndex] < 0) {
                                        MenuController.quantityInput = false;
                                        this.dialog.showMessage("Ti\u1EBFc qu\u00E1, kh\u00F4ng \u0111\u1EE7 ti\u1EC1n!", 0, true, false, false);
                                    } else if (this.codex.addItem(GameCanvas.itemIds[this.menuController.selectedIndex], GameCanvas.buyQuantity) != 1) {
                                        MenuController.quantityInput = false;
                                        this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng \u0111\u00E3 \u0111\u1EA7y!", 0, true, false, false);
                                    } else {
                                        MenuController.quantityInput = false;
                                        // The price is passed negated, so addMoney deducts it.
                                        this.dialog.addMoney(-GameCanvas.buyQuantity * GameCanvas.itemPriceTable[this.menuController.selectedIndex], false);
                                        this.dialog.showMessage("Mua th\u00E0nh c\u00F4ng!", 0, true, false, false);
                                    }
                                }
                            } else {
                                // The first confirm only opens quantity entry starting from 0. The
                                // purchase happens on the next confirm, once a quantity is set.
                                GameCanvas.buyQuantity = 0;
                                MenuController.quantityInput = true;
                            }
                        } else if (MenuController.quantityInput) {
                            // A sale must be between 1 and the quantity held of that entry.
                            // Out-of-range input leaves quantity entry open for another try.
                            if (GameCanvas.buyQuantity > this.codex.getQuantity(this.menuController.selectedIndex) || GameCanvas.buyQuantity <= 0) {
                                this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng nh\u1EADp sai!", 0, true, false, false);
                            } else {
                                MenuController.quantityInput = false;
                                this.dialog.addMoney(this.codex.sell(this.menuController.selectedIndex, GameCanvas.buyQuantity), false);
                                this.dialog.showMessage("B\u00E1n th\u00E0nh c\u00F4ng!", 0, true, false, false);
                            }
                        } else {
                            GameCanvas.buyQuantity = 0;
                            MenuController.quantityInput = true;
                        }
                    } else if (this.menuController.action == 0) {
                        // storage: move the selected spirit from the team into the first free slot
                        int n = 0;
                        // Storage is packed from the front with nulls only at the tail, so the
                        // first null is the first free slot. n equal to the length means storage
                        // is full.
                        while (n < GameCanvas.spirits.length && GameCanvas.spirits[n] != null) {
                            ++n;
                        }
                        if (this.inventory.size() > 1) {
                            if (n < GameCanvas.spirits.length) {
                                GameCanvas.spirits[n] = this.inventory.get(this.menuController.selectedIndex);
                                // Adjacent swaps carry the chosen spirit to the end while the rest
                                // keep their order, then the last slot is dropped. Example: team
                                // [A,B,C,D] with B selected becomes [A,C,D,B], then [A,C,D].
                                for (int i = this.menuController.selectedIndex; i < this.inventory.size() - 1; ++i) {
                                    this.inventory.swap(i, i + 1);
                                }
                                this.inventory.removeAt(this.inventory.size() - 1);
                                // Both save slots are rewritten so neither can be loaded with the
                                // spirit on the team and in storage at once.
                                this.saveSpirits();
                                this.saveGame(0);
                                this.saveGame(1);
                                this.dialog.showMessage("C\u1ea5t th\u00E0nh c\u00F4ng", 0, true, false, false);
                            } else {
                                this.dialog.showMessage("Kho \u0111\u00E3 \u0111\u1EA7y", 0, true, false, false);
                            }
                        } else {
                            this.dialog.showMessage("C\u1EA5t th\u1EA5t b\u1EA1i, ph\u1EA3i gi\u1EEF \u00EDt nh\u1EA5t m\u1ED9t tinh linh!", 0, true, false, false);
                        }
                    } else if (this.inventory.size() < 5) {
                        this.inventory.add(GameCanvas.spirits[this.menuController.selectedIndex], true);
                        Item item = null;
                        GameCanvas.spirits[this.menuController.selectedIndex] = null;
                        // close the gap left in storage
                        for (int i = this.menuController.selectedIndex; i < GameCanvas.spirits.length - 1 && GameCanvas.spirits[i + 1] != null; ++i) {
                            item = GameCanvas.spirits[i];
                            GameCanvas.spirits[i] = GameCanvas.spirits[i + 1];
                            GameCanvas.spirits[i + 1] = item;
                        }
                        item = null;
                        this.saveSpirits();
                        this.dialog.showMessage("L\u1EA5y ra th\u00E0nh c\u00F4ng", 0, true, false, false);
                    } else {
                        this.dialog.showMessage("\u0110\u1ED9i h\u00ECnh \u0111\u00E3 \u0111\u1EA7y", 0, true, false, false);
                    }
                    break;
                }
                if (source == this.menuController.saveMenu) {
                    // Choices above 1 save straight to slot 1 and close the menu. Lower choices
                    // become the menuType of the screen to open.
                    if (data > 1) {
                        this.saveGame(1);
                        this.menuController.saveMenu = null;
                        GameCanvas.state = 10;
                        this.dialog.showMessage("L\u01B0u th\u00E0nh c\u00F4ng", 0, true, false, false);
                        break;
                    }
                    MenuController.signImage = GameCanvas.loadImage("ui_sign", 3, null);
                    this.menuController.menuType = (byte) data;
                    this.menuController.openMenu();
                    break;
                }
                // Only a slot that has a save starts a level. Caches are cleared first so the
                // level loads into empty sprite, unit and image stores.
                if (source == this.dialogMenu && this.hasSave(data)) {
                    this.releaseMenuImages();
                    this.dialogMenu = null;
                    GameCanvas.clearCaches();
                    this.enterLevel(true, data);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                if (source == this.menuController.listMenu) {
                    if (this.menuController.action != 1) {
                        this.showMenuPage(3, this.menuController.listMenu.getSelectedIndex());
                        return;
                    }
                    this.showMenuPage(3, this.menuController.listMenu.getSelectedIndex());
                }
                break;
            }
        }
    }

    private void restoreState() {
        this.actionMenu = null;
        this.counterTicks = 0;
        if (this.inputMode == 1) {
            this.dialog.setMode(3);
        }
        ResourceLoader.releaseCache();
        // After shopping with action 0 and menuType 0, the same list is kept and refreshed. Every
        // other case discards the list and reopens it at state 16, building it anew from current
        // contents.
        if (GameCanvas.previousState == 18) {
            if (this.menuController.action == 0) {
                if (this.menuController.menuType == 0) {
                    GameCanvas.state = 18;
                    this.menuController.listMenu.refresh();
                } else {
                    this.menuController.listMenu = null;
                    GameCanvas.state = 16;
                    this.menuController.openList();
                }
            } else {
                this.menuController.listMenu = null;
                GameCanvas.state = 16;
                this.menuController.openList();
            }
            this.dialog.setMode(5);
        } else {
            // Any other state is restored as saved. States 17, 15, 1 and 6 also switch the dialog
            // to mode 5.
            GameCanvas.state = GameCanvas.previousState;
            if (GameCanvas.previousState == 17) {
                this.menuController.detailMenu.refresh();
                this.dialog.setMode(5);
            }
            if (GameCanvas.previousState == 15) {
                this.dialog.setMode(5);
            }
            if (GameCanvas.state == 1) {
                this.dialog.setMode(5);
            }
            if (GameCanvas.state == 6) {
                this.dialog.setMode(5);
            }
        }
    }

    /**
     * hintPage picks the row: 0 main tabs, 1 team slot, 2 skill of the selected spirit. Left and
     * right wrap within that row, while up and down clamp to rows 0..2 without wrapping.
     */
    private void moveCursor() {
        if (GameCanvas.isLeftPressed()) {
            if (this.hintPage == 0) {
                --this.mainCursor;
                if (this.mainCursor < 0) {
                    this.mainCursor = 3;
                }
                this.resetCursor();
            } else if (this.hintPage == 1) {
                --this.itemCursor;
                if (this.itemCursor < 0) {
                    // Wraps to the last team slot. This relies on the team never being empty.
                    this.itemCursor = (byte)(this.inventory.size() - 1);
                }
            } else {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    // The skill cursor ranges over the skills of the spirit at itemCursor, so it
                    // must stay within that count.
                    this.cursorIndex = this.inventory.get(this.itemCursor).getSkills().length - 1;
                }
            }
        } else if (GameCanvas.isRightPressed()) {
            if (this.hintPage == 0) {
                ++this.mainCursor;
                if (this.mainCursor > 3) {
                    this.mainCursor = 0;
                }
                this.resetCursor();
            } else if (this.hintPage == 1) {
                ++this.itemCursor;
                if (this.itemCursor >= this.inventory.size()) {
                    this.itemCursor = 0;
                }
            } else {
                ++this.cursorIndex;
                if (this.cursorIndex > this.inventory.get(this.itemCursor).getSkills().length - 1) {
                    this.cursorIndex = 0;
                }
            }
        } else if (GameCanvas.isUpPressed()) {
            if (this.hintPage != 0) {
                --this.hintPage;
            }
        } else if (GameCanvas.isDownPressed()) {
            if (this.hintPage != 2) {
                ++this.hintPage;
            }
        } else if (GameCanvas.isCancelPressed()) {
            GameCanvas.state = 10;
            this.releaseMenuImages();
        } else if (GameCanvas.isConfirmPressed()) {
            this.dialogBox = new DialogBox(null, captainMenuItems, 0, 80, 2, 1, 78);
            this.dialogBox.open();
            this.dialogBox.active = true;
        }
    }

    private void rebuildSlotAnims() {
        int n;
        // Each old animation is disposed before the array is dropped, and one new animation is
        // loaded per team slot so indexes match team positions.
        for (n = 0; n < this.menuFrames.length; ++n) {
            this.menuFrames[n].dispose();
            this.menuFrames[n] = null;
        }
        this.menuFrames = null;
        if (this.menuFrames == null) {
            this.menuFrames = new Animation[this.inventory.size()];
            String[] stringArray = null;
            for (n = 0; n < this.inventory.size(); ++n) {
                stringArray = ResourceLoader.split(GameData.imageLists[this.inventory.get(n).getTypeId()], ';');
                this.menuFrames[n] = GameCanvas.loadAnim(GameData.animNames[this.inventory.get(n).getTypeId()], stringArray, null);
            }
        }
    }

    /**
     * Each resource is loaded only while its field is null, so repeated calls reuse what is
     * already loaded. menuFrames is rebuilt on every call to match the current team size.
     */
    void loadMenuImages() {
        int i;
        if (this.hudSprite == null) {
            this.hudSprite = Animation.load("/action/cg_jingling2.act", new String[]{"cg_10l", "cg_12l", "cg_13l"}, null);
        }
        Image[] ss;
        if (this.backgroundAnim == null) {
            this.blackImage = GameCanvas.loadImage("ui_black", 3, null);
            ss = new Image[]{GameCanvas.loadImage("ui_beijing", 3, null), GameCanvas.loadImage("ui_beijing2", 3, null)};
            this.backgroundAnim = Animation.fromImages("/action/ui_beijing.act", ss);
            ss = null;
        }
        if (GameCanvas.coinImage == null) {
            GameCanvas.coinImage = GameCanvas.loadImage("yinliang", 3, null);
        }
        if (this.menuAnim == null) {
            this.menuImages = new Image[]{GameCanvas.loadImage("ui_caidan", 3, null), GameCanvas.loadImage("UI_text", 3, null)};
            this.menuAnim = Animation.fromImages("/action/ui_menu.act", this.menuImages);
        }
        if (this.mpIconImage == null) {
            this.mpIconImage = GameCanvas.loadImage("ui_mp", 3, null);
        }
        if (this.hpIconImage == null) {
            this.hpIconImage = GameCanvas.loadImage("ui_hp", 3, null);
        }
        if (this.buffImage == null) {
            this.buffImage = GameCanvas.loadImage("buff", 3, null);
        }
        if (GameCanvas.iconImages == null) {
            GameCanvas.iconImages = new Image[]{GameCanvas.loadImage("shuzi", 3, null), GameCanvas.loadImage("ui_hp", 3, null), GameCanvas.loadImage("ui_mp", 3, null)};
        }
        if (this.menuFrames == null) {
            this.menuFrames = new Animation[this.inventory.size()];
            String[] names = null;
            for (i = 0; i < this.inventory.size(); ++i) {
                names = ResourceLoader.split(GameData.imageLists[this.inventory.get(i).getTypeId()], ';');
                this.menuFrames[i] = GameCanvas.loadAnim(GameData.animNames[this.inventory.get(i).getTypeId()], names, null);
            }
        } else {
            this.menuFrames = null;
            this.menuFrames = new Animation[this.inventory.size()];
            String[] names = null;
            for (i = 0; i < this.inventory.size(); ++i) {
                names = ResourceLoader.split(GameData.imageLists[this.inventory.get(i).getTypeId()], ';');
                this.menuFrames[i] = GameCanvas.loadAnim(GameData.animNames[this.inventory.get(i).getTypeId()], names, null);
            }
        }
        if (this.optionImage == null) {
            this.optionImage = GameCanvas.loadImage("xuanxiang", 3, null);
        }
        // Opening the menu always starts at tab 0, row 0, and enters state 6 with 10 as the state
        // to return to.
        this.mainCursor = 0;
        this.hintPage = 0;
        this.screenState = 1;
        this.animTick3 = 0;
        GameCanvas.previousState = 10;
        GameCanvas.state = 6;
    }

    /**
     * Static coinImage and iconImages are cleared too, so every user of them must reload them. The
     * collector runs before the loader cache is released.
     */
    void releaseMenuImages() {
        if (this.hudSprite != null) {
            this.hudSprite.dispose();
            this.hudSprite = null;
        }
        if (this.backgroundAnim != null) {
            this.blackImage = null;
            this.backgroundAnim.dispose();
            this.backgroundAnim = null;
        }
        if (GameCanvas.coinImage != null) {
            GameCanvas.coinImage = null;
        }
        if (this.menuImages != null) {
            this.menuImages[0] = null;
            this.menuImages[1] = null;
        }
        if (this.menuAnim != null) {
            this.menuAnim = null;
        }
        if (this.buffImage != null) {
            this.buffImage = null;
        }
        if (this.mpIconImage != null) {
            this.mpIconImage = null;
        }
        if (this.hpIconImage != null) {
            this.hpIconImage = null;
        }
        if (GameCanvas.iconImages != null) {
            GameCanvas.iconImages = null;
        }
        if (this.menuFrames != null) {
            this.menuFrames = null;
        }
        if (this.optionImage != null) {
            this.optionImage = null;
        }
        System.gc();
        ResourceLoader.releaseCache();
    }

    void resetState2() {
        GameCanvas.previousState = 10;
        GameCanvas.state = 6;
    }

    void showIntro() {
        this.introDialog = new DialogBox(null, GameCanvas.soundLabels, 0, 0, 1, 1, 110);
        this.prepareDialog();
        this.introDialog.centered = true;
        this.introDialog.layout();
        this.introDialog.open();
        this.introDialog.refresh();
        // The current state is saved first so restoreState can return to it when the dialog
        // closes.
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = 12;
    }

    void showSoundDialog() {
        // Both save slots are read before the menu is built, so each of the two menuTexts entries
        // shows its slot.
        for (int n = 0; n < 2; ++n) {
            this.loadSaveInfo(n);
        }
        this.dialogMenu = new DialogBox(null, GameCanvas.menuTexts, 0, 0, 3, 1, 280);
        this.dialogMenu.centered = true;
        this.dialogMenu.scrollable = true;
        this.dialogMenu.layout();
        this.dialogMenu.open();
        this.dialogMenu.refresh();
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = 5;
    }

    /**
     * Visible sprites advance. Off-screen ones are drawn in mode 4 unless hidden or an exit is
     * requested.
     */
    void updateSprite(Sprite sprite) {
        if (this.isSpriteVisible(sprite)) {
            sprite.update();
        } else if (!sprite.hidden && !this.exitRequested) {
            this.renderSprite(sprite, 4);
        }
    }

    void flushScreen() {
        this.repaint();
        // serviceRepaints blocks until the pending paint is done, so the screen is up to date when
        // this returns.
        this.serviceRepaints();
    }

    void playMusic(int trackId, int loopCount) {
        // A chargeLevel of 0 or below plays nothing and leaves any current music alone.
        if (GameCanvas.chargeLevel <= 0) {
            return;
        }
        // The old player is stopped before a new one is created, so two tracks never play at once.
        if (GameCanvas.bgMusic != null) {
            GameCanvas.bgMusic.stop();
            GameCanvas.bgMusic = null;
        }
        String string = null;
        switch (trackId) {
            case 1: {
                string = GameCanvas.battleMusicName;
                break;
            }
            case 2: {
                string = "/zhandou.mid";
                break;
            }
        }
        GameCanvas.bgMusic = new MusicPlayer(string, -1);
        GameCanvas.bgMusic.setLoopCount(loopCount);
        GameCanvas.bgMusic.play();
    }

    // Only images from the action folder are added to the cache on first load.
    public static Image loadImage(String imageName, int folderType, String paletteName) {
        Image ret = null;
        String imgPath = null;
        String paletteData = null;
        String cacheKey = null;

        if (imageName != null)
            imageName = imageName.toLowerCase();
        if (paletteName != null)
            paletteName = paletteName.toLowerCase();
        try {
            switch (folderType) {
                case 0:
                    imgPath = new StringBuffer().append("/").append(imageName).append(".p").toString();
                    break;
                case 1:
                    imgPath = new StringBuffer().append("/pic/").append(imageName).append(".p").toString();
                    break;
                case 2:
                    imgPath = new StringBuffer().append("/map").append(imageName).append(".p").toString();
                    break;
                case 3:
                    imgPath = new StringBuffer().append("/action/").append(imageName).append(".p").toString();
                    break;
            }
            if (paletteName != null) {
                switch (folderType) {
                    case 0:
                        paletteData = new StringBuffer().append("/").append(paletteName).append(".pt").toString();
                        break;
                    case 1:
                        paletteData = new StringBuffer().append("/pic/").append(paletteName).append(".pt").toString();
                        break;
                    case 2:
                        paletteData = new StringBuffer().append("/map").append(paletteName).append(".pt").toString();
                        break;
                    case 3:
                        paletteData = new StringBuffer().append("/action/").append(paletteName).append(".pt").toString();
                        break;
                }
            }
            cacheKey = null;
            if (paletteName == null) {
                cacheKey = imgPath;
            } else {
                cacheKey = new StringBuffer().append(imgPath).append(paletteData).toString();
            }
            if (GameCanvas.imageCache.containsKey(cacheKey)) {
                ret = (Image) GameCanvas.imageCache.get(cacheKey);
                if (ret == null) {
                    if (paletteName == null)
                        ret = ResourceLoader.loadImage(imgPath);
                    else
                        ret = ResourceLoader.loadPaletteImage(imgPath, paletteData);
                    GameCanvas.imageCache.put(cacheKey, ret);
                }
            } else {
                if (paletteName == null)
                    ret = ResourceLoader.loadImage(imgPath);
                else
                    ret = ResourceLoader.loadPaletteImage(imgPath, paletteData);
                // Images from other folders are loaded fresh on every call and never stored.
                if (folderType == 3) {
                    GameCanvas.imageCache.put(cacheKey, ret);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
        return ret;
    }

    /**
     * The cache key is the .act path followed by paletteNames appended as an object. A null array
     * appends "null", and a non-null array appends its identity string rather than its contents,
     * so two equal palette arrays never share an entry. Animations share imageCache with images,
     * so clearCaches drops both.
     */
    static Animation loadAnim(String animName, String[] imageNames, String[] paletteNames) {
        Animation ret = null;
        String actPath = new StringBuffer().append("/action/").append(animName.toLowerCase()).append(".act").toString();
        if (GameCanvas.imageCache.containsKey(new StringBuffer().append(actPath).append(paletteNames).toString())) {
            ret = (Animation) GameCanvas.imageCache.get(new StringBuffer().append(actPath).append(paletteNames).toString());
            // a cached animation may have had its images released; reload them
            if (ret.images == null) {
                // imageNames and, when given, paletteNames must be index-aligned and at least as
                // long as the frame image list.
                ret.images = new Image[imageNames.length];
                for (int i = 0; i < imageNames.length; i++) {
                    if (paletteNames == null)
                        ret.images[i] = GameCanvas.loadImage(imageNames[i], 3, null);
                    else
                        ret.images[i] = GameCanvas.loadImage(imageNames[i], 3, paletteNames[i]);
                }
            }
        } else {
            ret = Animation.load(actPath, imageNames, paletteNames);
            GameCanvas.imageCache.put(new StringBuffer().append(actPath).append(paletteNames).toString(), ret);
        }
        return ret;
    }

    /**
     * Both the image and animation entries of imageCache are dropped, so later loadImage and
     * loadAnim calls read from resources again.
     */
    static void clearCaches() {
        int numActiveElements = GameCanvas.activeSprites.size();
        for (int i = 1; i < numActiveElements; ++i) {
            ((Sprite) GameCanvas.activeSprites.elementAt(i)).dispose();
        }
        GameCanvas.activeSprites.removeAllElements();
        GameCanvas.activeUnits.removeAllElements();
        GameCanvas.allUnits.removeAllElements();
        GameCanvas.imageCache.clear();
        ResourceLoader.releaseCache();
    }
}
