package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable {
    public static int scrollLimit = -80;
    Image backgroundImage;
    Image overlayImage;
    Animation animation;
    int animFrame2;
    int menuStep;
    byte startState = 0;
    private Image buttonImage;
    private Image popupImage2;
    private Image popupImage3;
    private Image scrollBarImage2;
    private Image cursorImage;
    private Image introFrames;
    private Image cloudImage;
    private boolean confirmed = false;
    private boolean returningFromLast = false;
    static int previousState;
    public static int state = -1;
    private int menuChoice;
    byte menuScreenDir = 0;
    int tickCount;
    static int cameraX;
    static int cameraY;
    int[][] levelTable = new int[13][3];
    static boolean inBattle;
    byte dirState;
    int charIndex;
    int lineIndex;
    int cooldown;
    byte pendingAction;
    public static boolean isLoaded;
    static boolean musicOn = true;
    static byte chargeLevel;
    static int accentColor = -1996496004;
    static int colorGreen = 0x0000FF00;
    static int yellowColor = 0x00FFFF00;
    int listOffset;
    static byte keyCancel = 7;
    static int delayTimer;
    public static short buyQuantity = 0;
    String[] names;
    int[] cardIds;
    public static Image popupImage = null;
    int coins;
    boolean upHeld;
    boolean pendingUse;
    byte inputMode;
    boolean lineDone;
    boolean exitRequested2;
    boolean listReady;
    static boolean key0Held;
    static boolean key1Held;
    static boolean key2Held;
    static boolean key3Held;
    static boolean inputBlocked;
    static boolean noSpirits;
    boolean hintActive;
    String mapName;
    String pendingItemName;
    String saveTime;
    String messageText;
    String[] lines;
    static String[] dialogLines2;
    static Item[] spirits;
    static String currentQuest = "Chưa có nhiệm vụ"; // current quest/task

    static final byte[] volumeSteps = {0, 25, 50, 75, 100};
    private static String[] menuTexts = new String[2];  // Cached save menu text lines
    private static String[] slotTitles = {"Tự động:", "Bản ghi:"};

    static Animation dialogPopup;

    static Vector activeSprites = new Vector(30);
    static Vector activeUnits = new Vector(1);
    static Vector allUnits = new Vector(30);

    DialogBox dialogBox;
    DialogBox introDialog;
    DialogBox actionMenu;
    DialogBox dialogMenu;
    GameState dialog;
    MapController battleScene;
    MenuController menuController;
    Hud map;
    Intro intro;
    static Sprite player;
    EffectList effects;
    public static MusicPlayer bgMusic;
    static Inventory inventory;
    static Shop codex;
    MIDlet midlet;
    boolean showReturnPrompt;
    public static String storeUrl = "http://portal.example/gamecms/go/jpgd";
    private int animFrame;
    private boolean menuActive;
    private int idleTicks;

    /**
     * Reads the party spirits written by saveSpirits. The field order here must match that method
     * exactly: unit id, 14 stats, attack, defense, equipment count and values, then ticks as a
     * short.
     */
    void loadGame() {
        try {
            // Opening with create set to true makes an empty store when none exists. getRecord(1)
            // then throws InvalidRecordIDException, a RecordStoreException, which is caught below,
            // so spirits stays as it was before the call.
            RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteInput);
            int count = input.readInt();
            // The array always has 15 slots, so the stored count must not exceed 15. Slots from
            // count up to 14 stay null, and saveSpirits stops counting at the first null.
            spirits = new Item[15];

            for (int index = 0; index < count; ++index) {
                spirits[index] = new Item(0, 0, 0, 0, 0, 0);
            }

            for (int index = 0; index < count; ++index) {
                spirits[index].setUnitId(input.readInt());
                // The unit id indexes GameData.labels, so a stored id outside that table's range
                // aborts the load partway.
                spirits[index].setLabel(GameData.labels[spirits[index].getUnitId()]);

                for (int stat = 0; stat < 14; ++stat) {
                    spirits[index].setStat(stat, input.readInt());
                }

                spirits[index].setAttack(input.readInt());
                spirits[index].setDefense(input.readInt());
                int[] equipment = new int[input.readInt()];

                for (int slot = 0; slot < equipment.length; ++slot) {
                    equipment[slot] = input.readInt();
                }

                spirits[index].setEquipment(equipment);
                spirits[index].setTicks(input.readShort());
            }

            input.close();
            store.closeRecordStore();
            // Runs only when the whole record was read without an exception.
            ResourceLoader.reload();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the record that loadGame reads. Deleting the store first means the single record
     * added below always gets id 1.
     */
    void saveSpirits() {
        try {
            RecordStore.deleteRecordStore("jlwgPet");
        } catch (Exception e) {
        }

        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            int count = 0;

            // Counting stops at the first null slot, so any spirit after a gap is not saved.
            for (int index = 0; index < spirits.length && spirits[index] != null; ++index) {
                ++count;
            }

            output.writeInt(count);

            for (int index = 0; index < count; ++index) {
                output.writeInt(spirits[index].getUnitId());

                for (int stat = 0; stat < 14; ++stat) {
                    output.writeInt(spirits[index].getStat(stat));
                }

                output.writeInt(spirits[index].getAttack());
                output.writeInt(spirits[index].getDefense());
                output.writeInt(spirits[index].getEquipmentArray().length);

                for (int slot = 0; slot < spirits[index].getEquipmentArray().length; ++slot) {
                    output.writeInt(spirits[index].getEquipment(slot));
                }

                // Ticks are written as a short, so values outside -32768..32767 wrap when read
                // back.
                output.writeShort(spirits[index].getTicks());

            }

            RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
            byte[] data = byteOutput.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            byteOutput.close();
            output.close();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Slot record: game state, then the party spirits, then the codex entries.
    void saveGame(int slot) {
        try {
            RecordStore.deleteRecordStore("jlwg" + slot);
        } catch (Exception e) {
        }

        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            output.writeShort(GameState.slotCount);

            for (int index = 0; index < GameState.slotCount; ++index) {
                output.writeInt(GameState.slotValues[index]);
            }

            output.writeInt(player.kind);
            // The camera and player positions are written as shorts, so only the low 16 bits are
            // kept.
            output.writeShort(cameraX);
            output.writeShort(cameraY);
            output.writeShort(player.x);
            output.writeShort(player.y);
            output.writeByte(player.facing);
            output.writeByte(pendingAction);
            output.writeUTF(currentQuest);
            output.writeUTF(mapName);
            output.writeInt(coins);
            // loadSaveInfo reads this string back as saveTime and shows it in the slot menu.
            output.writeUTF(messageText);
            output.writeInt(inventory.size());

            int index;
            int inner;
            for (index = 0; index < inventory.size(); ++index) {
                output.writeInt(inventory.itemAt(index).getUnitId());

                for (inner = 0; inner < 14; ++inner) {
                    output.writeInt(inventory.itemAt(index).getStat(inner));
                }

                output.writeInt(inventory.itemAt(index).getAttack());
                output.writeInt(inventory.itemAt(index).getDefense());
                // For inventory entries, ticks come before the equipment count. saveSpirits writes
                // them in the other order, so the two formats are not interchangeable.
                output.writeShort(inventory.itemAt(index).getTicks());
                output.writeInt(inventory.itemAt(index).getEquipmentArray().length);

                for (inner = 0; inner < inventory.itemAt(index).getEquipmentArray().length; ++inner) {
                    output.writeInt(inventory.itemAt(index).getEquipment(inner));
                }
            }

            // Each codex entry is written as an id followed by a count.
            output.writeInt(Shop.count());

            for (index = 0; index < Shop.count(); ++index) {
                output.writeInt(codex.codexIdAt(index));
                output.writeInt(codex.codexCountAt(index));
            }

            RecordStore store = RecordStore.openRecordStore("jlwg" + slot, true);
            byte[] data = byteOutput.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            byteOutput.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both stores are opened with create set to true, so checking also creates empty stores when
     * they are missing. Only the slot store decides the result. Any exception gives false.
     */
    private boolean hasSave(int slot) {
        boolean found = false;

        try {
            RecordStore store = RecordStore.openRecordStore("jlwg" + slot, true);
            RecordStore petStore = RecordStore.openRecordStore("jlwgPet", true);
            if (store.getNumRecords() > 0) {
                found = true;
            } else {
                found = false;
            }

            store.closeRecordStore();
            petStore.closeRecordStore();
        } catch (Exception e) {
        }

        return found;
    }

    // Reads a slot record only to build its line in the save menu.
    private void loadSaveInfo(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("jlwg" + slot, true);
            if (store.getNumRecords() <= 0) {
                // An empty store shows the "no save" text for that slot.
                menuTexts[slot] = slotTitles[slot] + " " + "Không có lưu";
                store.closeRecordStore();
                return;
            }

            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteInput);
            short valueCount = input.readShort();

            int index;
            for (index = 0; index < valueCount; ++index) {
                input.readInt();
            }

            // This skips the player kind, camera x and y, player x and y, facing, pendingAction,
            // quest, map name and coins, in the same order saveGame wrote them.
            input.readInt();
            input.readShort();
            input.readShort();
            input.readShort();
            input.readShort();
            input.readByte();
            input.readByte();
            input.readUTF();
            input.readUTF();
            input.readInt();
            saveTime = input.readUTF();
            // The menu line is set before the rest is parsed. A failure after this point still
            // leaves the slot showing its time, while a failure before it leaves the previous text
            // in place.
            menuTexts[slot] = slotTitles[slot] + "  " + saveTime;
            int spiritCount = input.readInt();

            int count;
            int inner;
            for (count = 0; count < spiritCount; ++count) {
                input.readInt();

                for (inner = 0; inner < 14; ++inner) {
                    input.readInt();
                }

                input.readInt();
                input.readInt();
                // Ticks are read before the equipment count, matching saveGame's inventory layout.
                input.readShort();
                inner = input.readInt();

                for (int slotIndex = 0; slotIndex < inner; ++slotIndex) {
                    input.readInt();
                }
            }

            count = input.readInt();

            for (inner = 0; inner < count; ++inner) {
                input.readInt();
                input.readInt();
            }

            input.close();
            store.closeRecordStore();
            byteInput.close();
            input.close();
            ResourceLoader.reload();
        } catch (Exception e) {
        }

    }

    /**
     * aMapName only picks the resource path "/map" + aMapName. mapName is always reset to
     * GameState.defaultMapName. The method always returns true.
     */
    boolean enterMap(String aMapName) {
        dialog.setScreen(4);
        mapName = GameState.defaultMapName;
        hintActive = false;
        inBattle = false;
        cameraY = 0;
        cameraX = 0;
        clearCaches();

        dialog.entries.removeAllElements();
        cameraY = 0;
        cameraX = 0;
        // The player is added back after clearCaches, so it is present in both lists before the
        // map loads.
        activeSprites.addElement(player);
        activeUnits.addElement(player);
        if (map == null) {
            // The Hud is built once at 320x240. The true flag is passed only on this first load;
            // later maps reuse the same instance.
            map = new Hud(320, 240);
            map.loadMap("/map" + aMapName, true);
        } else {
            map.loadMap("/map" + aMapName, false);
        }

        if (names != null) {
            // Index 0 of names is skipped. cardIds must be at least as long as names.
            for (int index = 1; index < names.length; ++index) {
                dialog.addLabel(names[index], cardIds[index], 1, player.x, player.y);
            }
        }

        dialog.setScreen(3);
        return true;
    }

    public void keyPressed(int keyCode) {
        // While the return prompt is up, the next key press only dismisses it and is not passed to
        // InputState. Music resumes when the volume is not 0 and the state is not 0: track 1 in
        // inputMode 1, track 2 otherwise.
        if (showReturnPrompt) {
            showReturnPrompt = false;



            if (chargeLevel != 0 && state != 0) {
                if (inputMode != 1) {
                    playMusic(2, volumeSteps[chargeLevel]);
                } else if (inputMode == 1) {
                    playMusic(1, volumeSteps[chargeLevel]);
                }
            }

        } else {
            InputState.press(keyCode);
            InputState.flush();
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing any key clears every held-direction flag, not just the one for that key.
        InputState.release(keyCode);
        InputState.reset();
        upHeld = false;
        key2Held = false;
        key3Held = false;
        key1Held = false;
        key0Held = false;
    }

    public static boolean isActionPressed() {
        return InputState.check(0x09, true) ? true : false;
    }

    public static boolean isCancelPressed() {
        return InputState.check(0x0A, true) ? true : false;
    }

    public static boolean isConfirmPressed() {
        // The action key also counts as confirm, alongside codes 0x04 and 0x10.
        return !isActionPressed() && !InputState.check(0x04, true) && !InputState.check(0x10, true) ? false : true;
    }

    public static boolean isUpPressed() {
        // In state 10 during battle, up and down swap key codes; left and right swap in the
        // methods below. inputBlocked suppresses all four directions but not action, cancel or
        // confirm.
        if (inBattle && state == 10) {
            return !InputState.check(0x01, true) && !InputState.check(0x13, true) || inputBlocked ? false : true;
        } else {
            return !InputState.check(0x00, true) && !InputState.check(0x0D, true) || inputBlocked ? false : true;
        }
    }

    public static boolean isDownPressed() {
        if (inBattle && state == 10) {
            return !InputState.check(0x00, true) && !InputState.check(0x0D, true) || inputBlocked ? false : true;
        } else {
            return !InputState.check(0x01, true) && !InputState.check(0x13, true) || inputBlocked ? false : true;
        }
    }

    public static boolean isLeftPressed() {
        if (inBattle && state == 10) {
            return !InputState.check(0x03, true) && !InputState.check(0x11, true) || inputBlocked ? false : true;
        } else {
            return !InputState.check(0x02, true) && !InputState.check(0x0F, true) || inputBlocked ? false : true;
        }
    }

    public static boolean isRightPressed() {
        if (inBattle && state == 10) {
            return !InputState.check(0x02, true) && !InputState.check(0x0F, true) || inputBlocked ? false : true;
        } else {
            return !InputState.check(0x03, true) && !InputState.check(0x11, true) || inputBlocked ? false : true;
        }
    }

    public static boolean isAnyInputPressed() {
        // Only these five codes count; left, right and the other up/down codes do not.
        return !InputState.check(0x09, true) && !InputState.check(0x0A, true) && !InputState.check(0x04, true) && !InputState.check(0x10, true) && !InputState.check(0x01, true) ? false : true;
    }

    void updateState() {
        // Nothing is handled unless InputState reports a pending event.
        if (!InputState.pollEvent(false)) {
            return;
        } else {
            switch (state) {
                case 0:
                    // Start-up sequence: startState 1 moves to 2 on cancel or confirm, and confirm
                    // also sets volume level 2. startState 3 moves to 4 on cancel, and 4 resets
                    // and reloads assets.
                    if (startState == 4) {
                        resetState();
                        loadAssets();
                        return;
                    } else if (startState == 3) {
                        if (isCancelPressed()) {
                            startState = 4;
                        }

                        return;
                    } else if (startState == 1) {
                        if (isCancelPressed()) {
                            startState = 2;
                        }

                        if (isConfirmPressed()) {
                            chargeLevel = 2;
                            delayTimer = 0;
                            startState = 2;
                        }

                        return;
                    } else {
                        return;
                    }
                case 1:
                    // Main menu
                    if (menuStep >= 3) {
                        if (isLeftPressed()) {
                            menuChoice--;
                            if (menuChoice < 0) menuChoice = 6;
                        } else if (isRightPressed()) {
                            menuChoice++;
                            if (menuChoice > 6) menuChoice = 0;
                        }
                        if (isConfirmPressed()) {
                            switch (menuChoice) {
                                case 0: enterLevel(false, 0); break;
                                case 1: showSoundDialog(); break;
                                case 2:
                                    // The exit flag is set before the request, so the game exits
                                    // even if platformRequest fails.
                                    exitRequested2 = true;
                                    try {
                                        midlet.platformRequest(storeUrl);
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 3:
                                    // This entry opens only once isLoaded is set; otherwise a
                                    // message is shown for 2000 ms.
                                    if (isLoaded) {
                                        releaseAssets();
                                        state = 20;
                                        intro = new Intro();
                                    } else {
                                        dialog.showMessage("Mở sau khi phá đảo", 2000, true, true, false);
                                    }
                                    break;
                                case 4: showIntro(); break;
                                case 5:
                                    lines = splitText(textPages[0], 260);
                                    listOffset = 0;
                                    listReady = false;
                                    previousState = state;
                                    state = 3;
                                    break;
                                case 6:
                                    returningFromLast = true;
                                    previousState = state;
                                    state = 21;
                                    confirmed = false;
                                    if (cloudImage == null) {
                                        cloudImage = loadImage("l/last", 3, null);
                                    }
                                    releaseAssets();
                            }
                        }
                    }
                    return;
                case 3:
                    handleMenuKey();
                    return;
                case 5:
                    dialogMenu.handleInput();
                    if (isCancelPressed()) {
                        dialogMenu = null;
                        state = previousState;
                    }
                    return;
                case 6:
                    if (dialogBox == null) {
                        showDialogBox();
                        return;
                    } else {
                        dialogBox.handleInput();
                        if (isCancelPressed()) {
                            dialogBox = null;
                        }
                    }
                    return;
                case 7:
                    if (isAnyInputPressed()) {
                        if (!lineDone) {
                            lineDone = true;
                            // Dialog lines are shown two at a time. The first press completes the
                            // current pair. dirState is 2 when at least two lines remain from
                            // lineIndex, otherwise 1. For example, with 5 lines at lineIndex 4, 5
                            // - 4 = 1 gives 1.
                            if (dialogLines2.length - lineIndex >= 2) {
                                dirState = 2;
                            } else {
                                dirState = 1;
                            }
                            return;
                        } else {
                            // A second press moves to the next pair while one remains. With 5
                            // lines this stops at lineIndex 4, since 4 < 3 is false.
                            if (lineIndex < dialogLines2.length - 2) {
                                lineDone = false;
                                lineIndex += 2;
                                dirState = 0;
                                charIndex = 0;
                                return;
                            }

                            // Leaving the dialog returns to state 9 when it was opened from there.
                            // Otherwise it goes to state 10 and releases the popup animation.
                            if (previousState == 9) {
                                previousState = 7;
                                if (GameState.mode != 5) {
                                    dialog.setScreen(3);
                                }

                                state = 9;
                                System.gc();
                                return;
                            }

                            previousState = 7;
                            if (GameState.mode != 5) {
                                dialog.setScreen(3);
                            }

                            state = 10;
                            if (dialogPopup != null) {
                                dialogPopup.release();
                                dialogPopup = null;
                            }

                            System.gc();
                            return;
                        }
                    }

                    return;
                case 8:
                    // A second poll with true is needed, and the state is restored only once the
                    // text is shown and cooldown has run out.
                    if (InputState.pollEvent(true))
                        if (!actionMenu.hideText && cooldown <= 0) {
                            restoreState();
                        }
                    return;
                case 9:
                    battleScene.update();
                    return;
                case 10:
                    // Cancel starts the menu animation only from frame 0 while the menu is active.
                    if (menuActive && animFrame == 0 && isCancelPressed()) {
                        idleTicks = 0;
                        animFrame = 1;
                    }

                    if (GameState.mode == 5) {
                        // Directions are checked separately, so more than one move can happen in
                        // the same tick.
                        if (isUpPressed()) {
                            player.move(0);
                            key0Held = true;
                        }

                        if (isDownPressed()) {
                            player.move(1);
                            key1Held = true;
                        }

                        if (isLeftPressed()) {
                            player.move(2);
                            key2Held = true;
                        }

                        if (isRightPressed()) {
                            player.move(3);
                            key3Held = true;
                        }

                        // Action returns before the confirm check below. Because confirm includes
                        // action, that branch only sees codes 0x04 and 0x10.
                        if (isActionPressed()) {
                            if (inventory.size() > 0) {
                                noSpirits = false;
                            } else {
                                noSpirits = true;
                            }

                            if (!noSpirits) {
                                loadMenuImages();

                                // Every unit's lastUpdate is set to the current time before the
                                // menu state opens.
                                for (int index = 0; index < allUnits.size(); ++index) {
                                    ((Sprite) allUnits.elementAt(index)).lastUpdate = System.currentTimeMillis();
                                }

                                state = 6;
                                return;
                            }

                            // The message appears only when the menu is not already active.
                            if (inventory.size() <= 0 && !menuActive) {
                                dialog.showMessage("Không có tinh linh, menu chưa mở!", 3000, false, false, false);
                            }

                            return;
                        }

                        if (isConfirmPressed()) {
                            updateSprite(player);
                            if (pendingUse) {
                                Sprite sprite = dialog.findSprite(pendingItemName);
                                if (sprite != null && sprite.dialogText != null) {
                                    // The spoken-to sprite turns to the player's facing, except
                                    // kind 23 or layer 9.
                                    if (GameState.mode == 5 && sprite.kind != 23 && sprite.layer != 9) {
                                        sprite.setFacing(player.facing);
                                    }

                                    if (inputMode == 1) {
                                        dialog.showText(sprite.dialogText);
                                    }
                                }

                                // pendingUse is cleared even when no matching sprite or text is
                                // found.
                                pendingUse = false;
                            }
                        }
                    }

                    return;
                case 12:
                    if (isCancelPressed()) {
                        introDialog = null;
                        // previousState 0 or -1 means this screen was reached at start-up. Both
                        // cancel and confirm then continue to state 0 with startState 1, and
                        // confirm also sets volume level 2 and plays at 50.
                        if (previousState != 0 && previousState != -1) {
                            if (previousState == 6) {
                                resetState2();
                            } else if (previousState == 1) {
                                previousState = 12;
                                state = 1;
                            }
                        } else {
                            delayTimer = 0;
                            previousState = 12;
                            state = 0;
                            startState = 1;
                        }
                    }

                    if (isConfirmPressed()) {
                        introDialog = null;
                        if (previousState != 0 && previousState != -1) {
                            if (previousState == 6) {
                                resetState2();
                            } else if (previousState == 1) {
                                previousState = 12;
                                state = 1;
                            }
                        } else {
                            chargeLevel = 2;
                            playMusic(1, 50);
                            delayTimer = 0;
                            previousState = 12;
                            state = 0;
                            startState = 1;
                        }
                    }

                    if (isRightPressed() || isUpPressed()) {
                        // Volume changes are ignored when previousState is 0. Stepping up goes 0,
                        // 1 (starts track 1 at 25), 2..4 (adjusts the volume), then wraps to 0,
                        // which closes the player. These branches keep bgMusic non-null exactly
                        // when chargeLevel is above 0.
                        if (previousState != 0) {
                            if (chargeLevel < 4) {
                                ++chargeLevel;
                                if (chargeLevel == 1) {
                                    playMusic(1, 25);
                                } else {
                                    bgMusic.beginChange();
                                    bgMusic.setVolume(volumeSteps[chargeLevel]);
                                    bgMusic.endChange();
                                }
                            } else {
                                chargeLevel = 0;
                                bgMusic.close();
                                bgMusic = null;
                            }

                            applyVolume();
                            storeVolume();
                        }
                    }

                    if (isLeftPressed() || isDownPressed()) {
                        if (previousState != 0) {
                            // Stepping down mirrors the step-up logic. Going below 1 closes the
                            // player, and stepping down from 0 wraps to 4 and starts at 100.
                            if (chargeLevel > 0) {
                                --chargeLevel;
                                if (chargeLevel > 0) {
                                    bgMusic.beginChange();
                                    bgMusic.setVolume(volumeSteps[chargeLevel]);
                                    bgMusic.endChange();
                                } else {
                                    bgMusic.close();
                                    bgMusic = null;
                                }
                            } else {
                                chargeLevel = 4;
                                playMusic(1, 100);
                            }

                            applyVolume();
                            storeVolume();
                        }
                    }

                    return;
                case 14:
                    handleNavigation();
                    return;
                case 15:
                    handleSelectionKey();
                    return;
                case 16:
                    switch (menuController.subState) {
                        // Sub-state -1 is the result menu, and cancel there returns to state 10.
                        // Sub-states 0 and 1 are handled the same way: cancel drops the confirm
                        // menu and goes back to -1.
                        case -1:
                            menuController.resultMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.resultMenu = null;
                                state = 10;
                            }

                            return;
                        case 0:
                            menuController.confirmMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.confirmMenu = null;
                                menuController.reset();
                                menuController.subState = -1;
                            }

                            return;
                        case 1:
                            menuController.confirmMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.confirmMenu = null;
                                menuController.reset();
                                menuController.subState = -1;
                            }

                            return;
                        default:
                            return;
                    }
                case 17:
                    menuController.promptMenu.handleInput();
                    if (isCancelPressed()) {
                        menuController.promptMenu = null;
                        menuController.infoMenu.activate();
                        state = 18;
                    }
                    break;
                case 18:
                    menuController.infoMenu.handleInput();
                    if (isCancelPressed()) {
                        // While MenuController.busy is set, cancel only clears the purchase
                        // quantity. Otherwise the party is saved before returning to state 16.
                        if (MenuController.busy) {
                            buyQuantity = 0;
                            MenuController.busy = false;
                        } else {
                            saveSpirits();
                            menuController.infoMenu = null;
                            effects = null;
                            menuController.confirmMenu.activate();
                            state = 16;
                        }
                    }
                    break;
                case 19:
                    // Any event, once the popup image is set, clears it and returns to the main
                    // menu.
                    if (popupImage != null) {
                        popupImage = null;
                        state = 1;
                        loadAssets();
                    }
                    break;
                case 20:
                    if (isCancelPressed()) {
                        intro.close();
                        intro = null;
                        loadAssets();
                    } else {
                        intro.update();
                    }
                    break;
                case 21:
                    if (returningFromLast) {
                        // After the first confirm, cancel exits. Confirm opens the URL and sets
                        // the exit flag only if the request does not throw.
                        if (confirmed) {
                            if (isCancelPressed()) {
                                exitRequested2 = true;
                            }
                            if (isConfirmPressed()) {
                                try {
                                    midlet.platformRequest(storeUrl);
                                    exitRequested2 = true;
                                } catch (ConnectionNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            if (isConfirmPressed()) confirmed = true;
                            // Before confirming, cancel goes back by reloading the assets.
                            if (isCancelPressed()) loadAssets();
                        }
                        break;
                    }

                    if (confirmed) {
                        if (isCancelPressed()) loadAssets();
                        if (isConfirmPressed()) {
                            exitRequested2 = true;
                            try { midlet.platformRequest(storeUrl); } catch (ConnectionNotFoundException ex) { ex.printStackTrace(); }
                        }
                    }
                    break;
            }

        }
    }

}
