/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor loops over
 * updateState for key input, then tickGame for movement, AI and timers, then a blocking repaint,
 * and sleeps so each frame lasts about frameDelay ms. The static int state picks which screen
 * reads keys and which one draws, and previousState records where the volume, help, load and
 * dialogue screens go back to. Item, sprite, enemy and skill tables are read from .tbd resources
 * at construction into static arrays shared with Player, GameData, Actor and BattleScreen.
 * Settings, stored spirits and two save slots live in record stores, while the pause menu, shop,
 * storage, dialogue box and new-game cutscene all draw and react through this class.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.tianyu.client.GameMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Main game canvas: holds the game state, reads the data tables and loads the start-up images.
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Horizontal shift used by drawStory. Cutscene positions add screenOffsetX / 2, so the value
     * 80 moves every sprite 40 px right, and the backdrop starts at 80 - 240 + storyScrollX.
     */
    public static int screenOffsetX = 80;
    /**
     * Vertical shift used by drawStory. Sprites sit at 200 + panelY / 2, which is y 160 with -80,
     * and the first credit line starts at 240 - 40 = 200.
     */
    public static int panelY = -80;
    Image cloudImage;
    Image titleBackImage;
    /**
     * Title animation read from cg_jingling1.act. drawStartScene plays its actions 0 to 2 once and
     * then holds action menuChoice + 3, while drawPresentation draws frame 0 of action 0 as the
     * title slides in.
     */
    AnimatedSprite animation;
    AnimatedSprite secondAnimation;
    int currentPage;
    int phaseStep;
    /**
     * Frame counter within the current title action. Together with menuStep it walks actions 0 to
     * 2 before the title menu accepts keys.
     */
    int progress;
    /**
     * Title action index. updateState ignores the title keys until it reaches 3, and releaseMenu
     * and loadImages rewind it together with progress.
     */
    int menuStep;
    /**
     * Start-up stage. drawPresentation draws the logo at 0, the logo with the sound prompt at 1
     * and the logo build-up at 2, and it slides the title in at any later stage. At stage 4 the
     * next key event runs reset and loadImages.
     */
    byte introStage = 0;
    /**
     * Counter for the first part of stage 2, raised by 4 per frame while the title pieces are
     * drawn.
     */
    private int introX = -30;
    /**
     * Number of delayTimer wraps in advanceIntro. drawPresentation replaces the centre cursor with
     * a fixed image from 4 cycles, the left cursor from 5 and the right cursor from 6, and it
     * leaves stage 2 after 12.
     */
    private int logoCycle;
    private boolean leftLogoStarted = false;
    private boolean rightLogoStarted = false;
    private Image buttonImage;
    private Image soundImage;
    private Image bgImage;
    private Image logoCpImage;
    private Image frameImage;
    private Image barImage;
    private Image borderImage;
    private Image logo5Image;
    private Image arrowImage;
    private Image panelImage;
    private Image logoSpImage;
    private Image backgroundImage;
    /**
     * Set on the exit screen (state 21) by the first confirm. The screen then shows three info
     * lines, and the next confirm or cancel quits the game.
     */
    private boolean confirmed = false;
    /**
     * True when the exit screen was opened from the title menu's last entry. updateState then asks
     * for a second confirm and lets cancel return to the title.
     */
    private boolean quitFromTitle = false;
    boolean ready = false;
    /**
     * Screen to return to from the help, volume, load and dialogue screens. Some screens also
     * store their own number here as they leave (12 after the volume dialog, 7 after dialogue), so
     * the screen they open next can tell where control came from.
     */
    static int previousState;
    /**
     * Current screen. Values handled here: 0 start-up, 1 title, 2 reading screen, 3 help, 5 load
     * menu, 6 pause menu, 7 dialogue, 8 timed message, 9 battle, 10 map, 11 camera pan, 12 volume,
     * 14 and 15 menu keys, 16 to 18 shop and storage, 19 picture, 20 Intro, 21 exit. The value
     * stays -1 until loadStartAssets runs.
     */
    public static int state = -1;
    static boolean skipIntro = false;
    private int menuChoice;
    byte musicVolume;
    /**
     * Mode of the pause-menu background animation. At 1 it plays forward, at 2 it plays backward,
     * and at 0 it is not drawn (see paintPauseMenu and resetCursor).
     */
    byte screenState = 0;
    /**
     * Cursor inside the current pause tab. On the item tab it is the item row, on the skill tab
     * the skill slot, and resetCursor sets it back to 0 whenever the tab changes.
     */
    int cursorIndex;
    /**
     * Map scroll offsets, 0 or negative. A sprite at map x is drawn at x + cameraX. centerCamera
     * and the state 11 pan keep each offset between the screen size minus the map size and 0.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Pixels still to pan in state 11 along each axis, with the sign giving the direction.
     * moveSteps is the largest amount taken in one tick.
     */
    int mapDeltaX;
    int mapDeltaY;
    int moveSteps;
    int spiritCount;
    int pendingSteps;
    int[][] followerTrail = new int[13][3];
    final int slotLimit;
    /**
     * While this is set and the map (state 10) is shown, isUp/Down/Left/RightPressed read the keys
     * of the opposite direction, so the controls are mirrored.
     */
    static boolean inBattle;
    /**
     * Typing stage for drawDialogue. At 0 it types the first line of the pair, at 1 the second
     * line, and at 2 both lines are shown complete.
     */
    byte typingStage;
    /**
     * Number of characters shown of the line being typed. It goes back to 0 at every stage change.
     */
    int charIndex;
    /**
     * Index in speechLines of the first line of the pair on screen. It moves on by 2 per page.
     */
    int lineIndex;
    int waitTicks;
    /**
     * Milliseconds a state 8 message stays up before tickGame calls restoreState. A value of 0 or
     * less means the message waits for a key instead.
     */
    int cooldown;
    /**
     * Milliseconds spent in state 8 so far. restoreState sets it back to 0.
     */
    int counterTicks;
    /**
     * Byte written to and read from every save slot. It starts at 1.
     */
    byte pendingAction;
    public static boolean isLoaded;
    /**
     * List of SpiritEntry objects. removeEntryById drops the first entry with a given id, and
     * resetGame empties the list.
     */
    static Vector spiritList = new Vector(5);
    static String[] storeNames;
    static int lineCount = 0;
    public static String[] storyTexts = {"Đội hình chỉ được mang tối đa năm tinh linh!", "Khi chiến đấu, chú ý khắc chế kỹ năng và khắc chế thể hình giữa hai bên.", "Tinh linh chỉ mang được bốn kỹ năng. Khi lĩnh ngộ sẽ thay kỹ năng cũ. Sau khi tiến hóa, kỹ năng sẽ đặt lại.", "Tinh linh sơ cấp đạt cấp nhất định sẽ tiến hóa. Sau khi tiến hóa, cấp tinh linh trở về cấp 1.", "Độ hoang dã của địch càng thấp, dùng Linh Cầu càng dễ bắt.", "Đừng chỉ tập trung rèn một tinh linh. Tinh linh tự rèn luyện rồi tiến hóa sẽ có chỉ số cao hơn tinh linh tiến hóa bắt ngoài hoang dã.", "Nhập hồn cho tinh linh sẽ thêm thuộc tính tương ứng, nâng phẩm cấp nhập hồn, giúp nó thành cực phẩm.", "Cửa hàng bán Thần Thạch các thuộc tính. Nhập hồn cho tinh linh sẽ thêm thuộc tính tương ứng, giúp nó thành cực phẩm."};
    // Index of the tip in storyTexts that the loading screen shows.
    static int randomIndex;
    // Image name and option labels of the script's help-select command (x27).
    String imageName;
    String[] choiceLabels;
    // Cleared when a dialogue line is shown.
    boolean screenBusy;
    // Blink counter of ListMenu's selected cell: 2 and 1 draw it black, then 0.
    static int flashPhase;
    // Value of the script's flag command (x43).
    int scriptFlag;
    public static int saveSlot = 0;
    public static String[] dialogText = null;
    static int cursorY = 129;
    static int hudWidth;
    long lastAnimTime;
    static boolean autoPlay;
    int[] cameraOffset;
    static int timerLimit;
    long lastBlinkTime;
    long lastPulseTime;
    static int fadeFrames;
    static boolean optionEnabled = true;
    /**
     * Index into volumeSteps, 0 to 4. At 0 music is off: playMusic returns at once and the volume
     * dialog closes the player. saveSettings writes only this byte.
     */
    static byte volumeIndex;
    static int hudOffsetX;
    static int hudOffsetY;
    /**
     * Set to 320 by 240 in the constructor. Many drawing paths use the literals 320 and 240
     * directly, so these two values must agree with them.
     */
    static int screenWidth;
    static int screenHeight;
    static int shadowColor = -1996496005;
    static int dimColor = -2013265920;
    static int highlightColor = -1996496004;
    static int colorOrange = 16748838;
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int whiteColor = 16777215;
    static int blackColor = 0;
    static int yellowColor = 16776960;
    static int colorRed = 16711680;
    /**
     * Target milliseconds per frame for run. The state 8 timer in tickGame also adds this value
     * per tick, so message times count nominal frame lengths, not measured time.
     */
    static int frameDelay;
    int spriteCount;
    /**
     * Evaluates to (320 >> 1) - 3, that is 157.
     */
    final int centerX;
    /**
     * One short per sprite row from sprite.tbd. loadSprites fills it next to Player's name,
     * description, image and type arrays under the same index.
     */
    static short[] spriteCodes;
    /**
     * One row per enemy from enemy.tbd, enemyStatCount ints per row. baseStat reads a single cell,
     * and GameData holds the strings of the same row.
     */
    static int[][] enemyStats;
    /**
     * One row per item from item.tbd, itemStatCount shorts per row. itemStat reads a single cell.
     */
    static short[][] itemTable;
    /**
     * Row count of item.tbd. dataSize keeps a copy that loadResources and drawStory use to size
     * the per-item count arrays.
     */
    int itemCount;
    private static byte enemyStatCount = 12;
    static byte itemStatCount = 13;
    static byte skillStatCount = 7;
    /**
     * Shared tick counter. The start-up screens, the title, drawScrollingText, drawDialogue, the
     * skill description scroll and the map tick all raise or reset it, so its value belongs to
     * whichever screen is running. Many screen changes set it to 0 as they take over.
     */
    static int delayTimer;
    int mapWidth;
    int mapHeight;
    static int unlockedCount = 0;
    public static short buyQuantity = 0;
    static int[][] levelStats = new int[6][14];
    static long[][] timeRecords = new long[6][2];
    String[] names;
    int[] spiritFlags;
    public static Image popupImage = null;
    /**
     * Money. It starts at 500, is saved with each slot, the shop checks prices against it, and the
     * change is passed to dialog.addGold.
     */
    int coins;
    byte subState;
    int[][] buttonPositions;
    static byte[][] equipTable = new byte[6][3];
    byte[] slotFlags;
    static byte[] spiritLevels;
    /**
     * Per-item counts, one per item row. loadResources and the end of the credits replace them
     * with zero-filled arrays of dataSize. showItemInfo prints hpValues for type 1 and mpValues
     * for type 2.
     */
    static int[] hpValues;
    static int[] mpValues;
    static int[] damageMap = new int[18];
    /**
     * Codex item id for each shop row. It is used when buying and when building the shop
     * description.
     */
    static byte[] itemIds;
    /**
     * Price for each shop row. A purchase costs buyQuantity times this value.
     */
    static int[] itemPriceTable;
    boolean pressedUp;
    boolean pressedDown;
    /**
     * Set by canMove when the player and a kind 1 sprite touch while DialogBox.stage is 5. While
     * it is set, canMove refuses every move, and tickGame starts the closing battle wipe once the
     * stage is 5 again.
     */
    boolean encounterPending;
    /**
     * Transition mode read by drawScene and tickGame. 1 is the normal map, 0 the wipe closing into
     * battle, 2 and 3 the battle screen, and 4 the wipe opening back onto the map. tickGame's
     * sprite pass runs only in mode 1.
     */
    byte inputMode;
    /**
     * Width in pixels of each wipe stripe. It grows by 15 per frame while closing and shrinks by
     * 15 per frame while opening.
     */
    int wipeProgress;
    /**
     * Set once the current dialogue page is fully shown. The next key then turns the page or
     * closes the dialogue.
     */
    boolean lineDone;
    boolean leftPressed;
    boolean rightPressed;
    /**
     * False while the help text scrolls by itself. Once the end of the text reaches the band it
     * turns true, and the keys scroll instead.
     */
    boolean listReady;
    boolean fadeDone;
    /**
     * When set, states 8, 14 and 15 clear the screen to black before painting actionMenu over it.
     */
    boolean clearBackground;
    /**
     * Held-direction flags. A press in state 10 sets one, any key release clears all four, and
     * handleHeldKeys repeats the move on every tick while one is still set.
     */
    static boolean upKeyHeld;
    static boolean downKeyHeld;
    static boolean leftKeyHeld;
    static boolean rightKeyHeld;
    /**
     * While set, every direction query returns false. loadResources sets it for the new-game
     * cutscene.
     */
    static boolean inputBlocked;
    /**
     * Recomputed on each action press in state 10. It is true when the team is empty, and in that
     * case the pause menu stays closed.
     */
    static boolean noSpirits;
    /**
     * While set, tickGame counts map.hintTicks down and clears this flag when it reaches 0.
     * enterMap clears it for each new map.
     */
    boolean hintActive;
    /**
     * Screen flash. While set, drawScene fills the screen on even blinkCounter values, red when
     * effectValue is 1 and white otherwise.
     */
    boolean effectActive;
    static final String[] rawNames = {"r0"};
    static String[] itemNames;
    static String[] itemDescriptions;
    String mapName;
    String pendingItemName;
    String pendingText;
    static String mapMusicName;
    String titleText;
    String saveTime;
    String messageText;
    String speakerName;
    String lineText;
    String[] optionLabels;
    String[] lines;
    /**
     * Lines of the timed message. States 8, 14 and 15 paint actionMenu only when this array is not
     * empty.
     */
    static String[] dialogLines;
    /**
     * Wrapped lines of the current dialogue. drawDialogue shows them two at a time, and
     * updateState pages through them.
     */
    static String[] speechLines;
    /**
     * Spirit storage with 15 slots. Only the non-null prefix counts: saveSpirits stops at the
     * first null, and retrieval shifts the later entries down to close the gap.
     */
    static CharacterData[] spirits;
    static final String[] helpTexts = {" \n\n- Cách chơi -\nDi chuyển:\n    Phím điều hướng và 2,4,6,8\n\nMenu / Xác nhận:\n    Phím mềm trái\n\nHủy:\n    Phím mềm phải\n \nThông tin\n Sample Games Studio\nNgày mai online, hôm nay tái hiện\nCSKH Bắc Kinh:000-00000000\n support@studio.example\nPhiên bản:1.0.0\n"};
    /**
     * Quest text written with each slot and restored by loadSave.
     */
    static String currentQuest = "Chưa có nhiệm vụ";
    static final String[] mainMenuItems = {"Tiếp tục game", "Lưu game", "Tải game", "Cài đặt game", "Về menu chính"};
    static final String[] soundLabels = {"Âm thanh:"};
    static final String[] statusTabs = {"Thuộc tính", "Vật phẩm", "Kỹ năng", "Nhiệm vụ", "Hệ thống"};
    /**
     * Volume passed to MusicPlayer.setVolume for each volumeIndex, from 0 up to 100 in steps of
     * 25.
     */
    static final byte[] volumeSteps = {0, 25, 50, 75, 100};
    private static String[] saveLabels = new String[2];
    /**
     * Label prefixes for slot 0 and slot 1 in the load menu. loadSaveInfo appends the slot's saved
     * text, or a no-save note, to each.
     */
    private static String[] slotTitles = {"Tự động:", "Bản ghi:"};
    static final String[] shopMenuItems = {"Mua vật phẩm", "Bán vật phẩm"};
    static final String[] shopTabs = {"Cửa hàng", "Kho", "Lưu trữ"};
    static final String[] spiritMenuItems = {"Cất tinh linh", "Lấy thú ra"};
    static final String[] buyMenuItems = {"Mua", "Tinh linh này đã là đội trưởng!", "Hủy"};
    static final String[] sellMenuItems = {"Bán", "Tinh linh này đã là đội trưởng!", "Hủy"};
    static final String[] buyBackItems = {"Mua", "Tinh linh này đã là đội trưởng!", "Quay lại"};
    static final String[] captainMenuItems = {"Đặt làm đội trưởng", "Bỏ tinh linh"};
    static final String[] itemMenuItems = {"Dùng vật phẩm", "Bỏ vật phẩm"};
    /**
     * Infusion grades. drawItemScreen shows the entry at infusions / 10, capped at the last entry.
     */
    static final String[] levelNames = {"Mới học sơ qua", "Mới hiểu nhập môn", "Hơi có thành tựu", "Điêu luyện", "Dung hội quán thông", "Tâm lĩnh thần hội", "Lô hỏa thuần thanh"};
    int tickCounter;
    static Image[] loadingImages;
    static AnimatedSprite loadingAnimation;
    /**
     * Loading-screen sprite state for drawReadingScreen: scrollFrame counts passes across the
     * screen, scrollY is the sprite's y, and scrollX its x, which changes by 8 px per frame.
     */
    static int scrollFrame = 0;
    static int scrollY = 50;
    static int readTick = 0;
    static int scrollX = -320;
    static Image tileImage;
    static AnimatedSprite speakerAnim;
    /**
     * Slide-in counter of the dialogue box. drawDialogue animates the box, name and portrait while
     * the counter is below 5 and raises it on each call.
     */
    static int slideInStep = 0;
    /**
     * When true, drawDialogue puts the name and portrait on the right and shifts the text start to
     * x 70.
     */
    static boolean alignRight = false;
    static Image menuIcon;
    static Image[] iconImages;
    static Image tipImage;
    static Image volumeBarImage;
    Image cursorBox;
    final boolean allowMusic;
    final boolean allowSave;
    final boolean allowQuit;
    /**
     * Sprites on the current map, updated by tickGame and drawn by drawSprites. enterMap puts the
     * player at index 0, and clearCaches relies on that when it skips index 0.
     */
    static Vector activeSprites = new Vector(30);
    /**
     * activeUnits gets the player on each enterMap and feeds teamCount. allUnits holds sprites
     * that tickGame times by timestamp in state 10.
     */
    static Vector activeUnits = new Vector(1);
    static Vector allUnits = new Vector(30);
    /**
     * Cache shared by loadImage, which stores Image values keyed by resource path, and loadAnim,
     * which stores AnimatedSprite values keyed by act path plus palette. clearCaches and resetGame
     * empty it.
     */
    public static Hashtable imageCache = new Hashtable();
    ListMenu pausePopupMenu;
    ListMenu volumeDialog;
    ListMenu actionMenu;
    ListMenu slotMenu;
    DialogBox dialog;
    BattleScreen battleScene;
    MenuController menuController;
    TileMap map;
    Intro intro;
    static Player player;
    EffectList effects;
    public static MusicPlayer bgMusic;
    /**
     * Small plain system font used for all text. fontHeight holds its height.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static int buttonWidth = 18;
    public static int buttonHeight = 18;
    public static final int fontHeight = font.getHeight();
    static Inventory inventory;
    static Codex codex;
    MIDlet midlet;
    boolean showReturnPrompt;
    String leftSoftKey;
    String rightSoftKey;
    public static String cmsUrl = null;
    public static String storeUrl = "http://portal.example/gamecms/go/jpgd";
    private AnimatedSprite actorSprite;
    private Image backdropImage;
    private int storyPhase;
    private AnimatedSprite[] actors;
    private int slideIndex;
    private boolean storyActive;
    private int storyTicks;
    private String[] creditLines;
    private int storyScrollX;
    private Actor heroActor;
    private Actor enemyActor;
    private Image[] backgroundImages;
    int actorTickA;
    int actorFrame;
    int enemyTick;
    int enemyFrame;
    int animTick;
    AnimatedSprite narratorSprite;
    int spiritAnimTick;
    Image blackImage;
    Image[] menuImages;
    Image mpIconImage;
    Image hpIconImage;
    Image optionImage;
    Image buffImage;
    AnimatedSprite menuAnim;
    AnimatedSprite[] menuFrames;
    AnimatedSprite backgroundAnim;
    int backgroundAnimTick;
    byte hintPage;
    int menuTick;
    byte maxVisible;
    byte[] rowFlags;
    int[] textOffsets;
    Image[] handImages;
    static Image[] buttonFrames = new Image[4];
    public static int dialogTick;
    private static boolean loadingDone = false;
    static int teamCount;
    private boolean introReady = false;
    private boolean introSkipped = false;
    int cursor;
    int dialogueTick;
    static int cursorFrame;
    long lastCursorFrameTime;
    static boolean showTitle;
    static int refreshPhase;
    long lastRefreshTime;
    long lastEffectTime;
    static int effectIndex;
    static boolean play_start = true;
    /**
     * Scroll offset of the help text, 0 or negative. Every line is drawn listOffset pixels higher
     * than its place.
     */
    int listOffset;
    static byte key_soft2 = 7;
    int blinkCounter;
    int effectValue;
    /**
     * Ends the run loop after the current frame. paint draws nothing once it is set.
     */
    boolean quitRequested;
    boolean scrollPaused;
    String lastCheckpoint;
    /**
     * Name of a sprite whose scripted move is being waited for. When that sprite's move ends,
     * tickGame puts the dialog in stage 3.
     */
    String currentTask;
    private static boolean sceneLoaded = false;
    /**
     * Frame of the system tab animation, cycled by drawSystemTab.
     */
    int systemTabFrame;
    private Image popupImage2;
    private Image popupImage3;
    private Image scrollBarImage2;
    private Image introFrames;
    byte menuScreenDir = 0;
    int tickCount;
    static boolean musicOn = true;
    static byte keyCancel = 7;
    int[] cardIds;
    /**
     * Set once the first blocked step has picked a sidestep direction. keyReleased and any
     * unblocked step clear it.
     */
    boolean sidestepLatched;
    /**
     * Set by canMove when the player touches a sprite it can use, and pendingItemName names that
     * sprite. The confirm key in state 10 then runs its script.
     */
    boolean pendingUse;
    /**
     * Load-menu lines for slot 0 and slot 1, filled by loadSaveInfo each time the load menu opens.
     */
    private static String[] menuTexts = new String[2];

    AnimatedSprite hudSprite;
    /**
     * Pause-menu tab: 0 spirit details, 1 items, 2 skills, 3 system. Left and right wrap it
     * through 0 to 3.
     */
    byte mainCursor;
    static byte keySelect = 13;

    /**
     * Index in the team (inventory) of the spirit shown in the pause menu. resetInventory and the
     * captain, release and store actions set it back to 0.
     */
    byte spiritCursor;

    static final int screenParentX = 1;
    static boolean flagReady = false;
    int delayFrame;
    int dataSize;
    public static String statusMessage = null;

    /**
     * While set, the pause menu shows the back-to-title question, and handlePauseMenuKeys reads
     * only confirm and cancel.
     */
    private static boolean quitConfirmShown = false;
    private Image cachedImage;
    private Image spareImage;
    public static String[] pageLines = null;
    static int idleSpacing = 0;

    //<editor-fold defaultstate="collapsed" desc="properties">

    boolean paused = false;
    AnimatedSprite overlayAnim;

    static String[] messages;
    private Image iconImage;

    int hoverIndex;

    /**
     * Cell number (cellIndex) under the player's centre after the last step. A cell's script fires
     * only when this number changes.
     */
    int lastCell;

    /**
     * Sidestep direction chosen by findOpenDir. It is -1 when no lane was found or when the step
     * touched a script, a usable sprite or an encounter.
     */
    int pickedDir;

    String[] messageLines;
    byte[] entryKinds;
    static byte[] slotIds;
    String encounterSpriteName;
    String resourceName;
    DialogBox scene;
    /**
     * Height of an item list row. Each row takes lineHeight + 2 px.
     */
    public static int lineHeight = 18;

    static Image tempImage;


    /**
     * Empties the team and the codex one entry at a time from index 0. The count is taken before
     * each loop, so the loop runs for the starting size. A fresh 15-slot storage array then
     * replaces spirits, and both singletons are fetched again for the fields.
     */
    private void resetInventory() {
        int count;
        if (inventory != null) {
            count = inventory.size();
            for (int i = 0; i < count; i++) {
                inventory.removeAt(0);
            }
        }
        if (codex != null) {
            count = Codex.count();
            for (int i = 0; i < count; i++) {
                codex.removeAt(0);
            }
        }
        spirits = null;
        spirits = new CharacterData[15];
        inventory = Inventory.getInstance();
        codex = Codex.getInstance();
        // The menu's spirit cursor points into the old team, which may have had more spirits.
        spiritCursor = 0;
    }

    /**
     * Sets field defaults first, then builds the dialog, battle and menu helpers, each of which
     * gets this canvas. The game thread starts before the tables and start assets load. Until
     * loadStartAssets sets state to 0 at the end, state stays -1, and tickGame and drawScene have
     * no case for that value.
     */
    public GameCanvas(MIDlet midlet) {
        this.slotLimit = 2;
        this.lineIndex = 0;
        this.pendingAction = 1;
        this.cameraOffset = new int[2];
        this.spriteCount = 0;
        this.coins = 500;
        this.buttonPositions = new int[][]{{94, 173}, {117, 173}, {138, 173}};
        this.inputMode = 1;
        this.wipeProgress = 0;
        this.saveTime = "";
        this.tickCounter = 0;
        this.allowMusic = false;
        this.allowSave = false;
        this.allowQuit = false;
        this.showReturnPrompt = false;
        delayTimer = 0;
        mapMusicName = "/chengzhen.mid";
        // previousState is 0 on the first run, so this branch only runs if the canvas is built
        // again later. playMusic also returns at once while volumeIndex is 0.
        if (previousState != 0) {
            playMusic(1, volumeSteps[volumeIndex]);
        }
        delayTimer = 0;
        this.fadeDone = false;
        this.menuChoice = 0;
        this.actorSprite = null;
        this.backdropImage = null;
        this.storyPhase = 0;
        this.storyTicks = 0;
        this.actorTickA = 0;
        this.actorFrame = 0;
        this.enemyTick = 0;
        this.enemyFrame = 0;
        this.animTick = 0;
        this.narratorSprite = null;
        this.spiritAnimTick = 0;
        this.menuTick = 0;
        this.maxVisible = 6;
        this.rowFlags = new byte[]{-1, -1, -1};
        this.textOffsets = new int[]{88, 95};
        this.handImages = new Image[3];
        this.dialog = new DialogBox(this);
        this.battleScene = new BattleScreen(this);
        this.menuController = new MenuController(this);
        hudOffsetX = 0;
        hudOffsetY = 0;
        screenWidth = 320;
        screenHeight = 240;
        cameraOffset[0] = hudOffsetX;
        cameraOffset[1] = hudOffsetY;
        // hudOffsetX and hudOffsetY are both 0 here, so textOffsets stays {88, 95}.
        this.textOffsets[0] = this.textOffsets[0] + hudOffsetX;
        this.textOffsets[1] = this.textOffsets[1] + hudOffsetY;
        this.centerX = (screenWidth >> 1) - 3;
        frameDelay = 50;
        this.midlet = midlet;
        this.startThread();
        // Items, sprites, enemies and skills are read before the start assets. Each loader prints
        // a failed table and carries on, so a bad resource does not stop the constructor.
        loadItems();
        loadSprites();
        loadEnemies();
        loadSkills();
        loadStartAssets();
    }

    private final void startThread() {
        new Thread(this).start();
    }

    /**
     * Whole seconds since startTime, with the remainder dropped: 41999 ms gives 41. tickGame
     * compares this value with 40.
     */
    private long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * Stores volumeIndex as a one-byte record in the jlwgSet store. The first call adds the
     * record, which a new record store numbers 1, and later calls overwrite record 1. Any failure
     * goes to ResourceLoader.logError, and the setting is then not saved.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("jlwgSet", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            output.writeByte(volumeIndex);
            byte[] bs = byteOutput.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
            }
            store.closeRecordStore();
            byteOutput.close();
            output.close();
        } catch (Exception ex) {
            ResourceLoader.logError(ex);
        }
    }

    /**
     * Runs when the canvas is hidden. It raises the return prompt that paint shows and, when music
     * is on, stops and drops the player. keyPressed restarts the right track on the first key
     * after the return.
     */
    protected void hideNotify() {
        this.showReturnPrompt = true;
        if (volumeIndex != 0 && bgMusic != null) {
            bgMusic.stop();
            bgMusic = null;
        }
    }

    /**
     * Nothing happens when the canvas is shown again; the music resumes only through keyPressed.
     */
    protected void showNotify() {
    }

    /**
     * Reads item.tbd into itemTable and the name and description arrays, and sizes the four other
     * per-item arrays to the same count. The labelled block gives three exits: success closes the
     * stream and returns, an Exception prints and breaks to the close at the end, and any other
     * Throwable closes the stream and is thrown again. A failure partway leaves the later rows
     * zero or null.
     */
    private void loadItems() {
        DataInputStream stream = null;
        load: {
            try {
                try {
                    // Table layout: an int count, then per item a short, a UTF name, itemStatCount
                    // - 1 more shorts (12, since itemStatCount is 13) and a UTF description. The
                    // first short goes to column 0 of itemTable, so the stats and the name are
                    // interleaved in the file and must be read in this order.
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/item.tbd"));
                    // dataSize keeps this count for loadResources and drawStory, which build new
                    // hpValues and mpValues arrays from it.
                    itemCount = stream.readInt();
                    dataSize = itemCount;
                    itemTable = new short[itemCount][itemStatCount];
                    itemNames = new String[itemCount];
                    itemDescriptions = new String[itemCount];
                    hpValues = new int[itemCount];
                    mpValues = new int[itemCount];
                    itemIds = new byte[itemCount];
                    itemPriceTable = new int[itemCount];
                    for (int index = 0; index < itemCount; index++) {
                        itemTable[index][0] = stream.readShort();
                        itemNames[index] = stream.readUTF();
                        for (int col = 1; col < itemStatCount; col++) {
                            itemTable[index][col] = stream.readShort();
                        }
                        itemDescriptions[index] = stream.readUTF();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break load;
                }
            } catch (Throwable t) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads sprite.tbd: an int count, then for each sprite a short code, three UTF strings (name,
     * description, image name) and a type byte, all filed under one index in spriteCodes and
     * Player's static arrays. The open, read and close flow is the same as in loadItems.
     */
    private void loadSprites() {
        DataInputStream stream = null;
        load: {
            try {
                try {
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/sprite.tbd"));
                    int count = stream.readInt();
                    spriteCodes = new short[count];
                    Player.names = new String[count];
                    Player.descriptions = new String[count];
                    Player.imageNames = new String[count];
                    Player.types = new byte[count];
                    for (int index = 0; index < count; index++) {
                        spriteCodes[index] = stream.readShort();
                        Player.names[index] = stream.readUTF();
                        Player.descriptions[index] = stream.readUTF();
                        Player.imageNames[index] = stream.readUTF();
                        Player.types[index] = stream.readByte();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break load;
                }
            } catch (Throwable t) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads enemy.tbd: an int count, then for each enemy an int, a UTF name, enemyStatCount - 1
     * more ints (11), then a description, image names and action names. The ints go to enemyStats
     * and the strings to GameData under the same index. The image names are later split on ';'
     * into part names. Error handling matches loadItems.
     */
    private void loadEnemies() {
        DataInputStream stream = null;
        load: {
            try {
                try {
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/enemy.tbd"));
                    GameData.count = stream.readInt();
                    enemyStats = new int[GameData.count][enemyStatCount];
                    GameData.names = new String[GameData.count];
                    GameData.imageNames = new String[GameData.count];
                    GameData.actionNames = new String[GameData.count];
                    GameData.descriptions = new String[GameData.count];
                    for (int index = 0; index < GameData.count; index++) {
                        enemyStats[index][0] = stream.readInt();
                        GameData.names[index] = stream.readUTF();
                        for (int col = 1; col < enemyStatCount; col++) {
                            enemyStats[index][col] = stream.readInt();
                        }
                        GameData.descriptions[index] = stream.readUTF();
                        GameData.imageNames[index] = stream.readUTF();
                        GameData.actionNames[index] = stream.readUTF();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break load;
                }
            } catch (Throwable t) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same open, read and close flow as loadItems, filling BattleScreen.skillTable and the Actor
     * string arrays.
     */
    private void loadSkills() {
        DataInputStream stream = null;
        load: {
            try {
                try {
                    // Layout: an int count, then per skill a short, a UTF name, skillStatCount - 1
                    // more shorts (6), then the description, effect name and icon name. Stats go
                    // into BattleScreen.skillTable and strings into Actor, both under the same
                    // skill index.
                    stream = new DataInputStream(this.getClass().getResourceAsStream("/skill.tbd"));
                    Actor.count = stream.readInt();
                    BattleScreen.skillTable = new short[Actor.count][skillStatCount];
                    Actor.names = new String[Actor.count];
                    Actor.descriptions = new String[Actor.count];
                    Actor.effectNames = new String[Actor.count];
                    Actor.iconNames = new String[Actor.count];
                    for (int index = 0; index < Actor.count; index++) {
                        BattleScreen.skillTable[index][0] = stream.readShort();
                        Actor.names[index] = stream.readUTF();
                        for (int col = 1; col < skillStatCount; col++) {
                            BattleScreen.skillTable[index][col] = stream.readShort();
                        }
                        Actor.descriptions[index] = stream.readUTF();
                        Actor.effectNames[index] = stream.readUTF();
                        Actor.iconNames[index] = stream.readUTF();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break load;
                }
            } catch (Throwable t) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads everything the start-up and title screens draw: the title background, the cloud image,
     * the title animation, the volume bar and eleven logo images from the l folder, all through
     * loadImage with folder type 3. Setting state to 0 is what starts the start-up sequence in
     * tickGame and drawScene.
     */
    private void loadStartAssets() {
        this.introStage = (byte) 0;
        this.cloudImage = this.loadImage("cg_6l", 3, null);
        this.titleBackImage = this.loadImage("cg_7l", 3, null);
        this.animation = AnimatedSprite.load("/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l", "cg_5l", "cg_6l", "ui_battle#", "cg_10l"}, null);
        volumeBarImage = this.loadImage("yinliang", 3, null);
        delayTimer = 0;
        mapMusicName = "/mune.mid";
        state = 0;
        this.phaseStep = 0;
        this.currentPage = 0;
        this.buttonImage = this.loadImage("l/logo1", 3, null);
        this.soundImage = this.loadImage("l/yinxiao", 3, null);
        this.bgImage = this.loadImage("l/bg", 3, null);
        this.logoCpImage = this.loadImage("l/logoCP", 3, null);
        this.logoSpImage = this.loadImage("l/logoSP", 3, null);
        this.frameImage = this.loadImage("l/logo0", 3, null);
        this.barImage = this.loadImage("l/logo1-1", 3, null);
        this.borderImage = this.loadImage("l/logo2", 3, null);
        this.logo5Image = this.loadImage("l/logo5", 3, null);
        this.arrowImage = this.loadImage("l/logo51", 3, null);
        this.panelImage = this.loadImage("l/logo52", 3, null);
    }

    /**
     * Drops the title images and animation and rewinds the start-up counters. In updateState it is
     * followed at once by loadImages, which reloads what the title needs.
     */
    private void reset() {
        introStage = 0;
        cloudImage = null;
        titleBackImage = null;
        animation = null;
        volumeBarImage = null;
        delayTimer = 0;
        phaseStep = 0;
        currentPage = 0;
    }

    /**
     * Frees the title animation and images when leaving the title. It also rewinds menuStep and
     * progress so the animation replays from action 0 the next time the title opens.
     */
    void releaseMenu() {
        menuStep = 0;
        progress = 0;
        if (volumeBarImage != null) {
            volumeBarImage = null;
        }
        if (animation != null) {
            animation.release();
            animation = null;
        }
        if (titleBackImage != null) {
            titleBackImage = null;
        }
    }

    /**
     * Enters the title menu (state 1). It frees the eleven start-up logo images if they are still
     * loaded, reloads any missing title asset and the tileImage that drawFramedPanel needs,
     * rewinds the title animation, and plays track 1 after setting mapMusicName to /chengzhen.mid.
     * The start-up screen, the exit screen, the pause menu, the Intro screen and the picture
     * screen all return to the title through it.
     */
    void loadImages() {
        if (buttonImage != null) {
            buttonImage = null;
            soundImage = null;
            bgImage = null;
            logoCpImage = null;
            logoSpImage = null;
            frameImage = null;
            barImage = null;
            borderImage = null;
            logo5Image = null;
            arrowImage = null;
            panelImage = null;
        }
        menuStep = 0;
        progress = 0;
        mapMusicName = "/chengzhen.mid";
        if (animation == null) {
            animation = AnimatedSprite.load("/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l", "cg_5l", "cg_6l", "ui_battle#", "cg_10l"}, null);
        }

        if (titleBackImage == null) {
            titleBackImage = loadImage("cg_7l", 3, null);
        }
        if (volumeBarImage == null) {
            volumeBarImage = loadImage("yinliang", 3, null);
        }
        if (tileImage == null) {
            tileImage = loadImage("duihuakuang", 3, null);
        }
        // volumeIndex must be 0 to 4 to index volumeSteps.
        playMusic(1, volumeSteps[volumeIndex]);
        delayTimer = 0;
        scrollPaused = false;
        menuChoice = 0;
        state = 1;
    }

    /**
     * Leaves the title for the game. Both paths free the title assets and the loader cache, and
     * set state to -1 while loadingSceneCG works. A new game also gives DialogBox a fresh 90-slot
     * line Vector, puts the dialog in stage 5 and rewinds the help scroll fields.
     */
    private void startGame(boolean continueFromLast, int slot) {
        releaseMenu();
        scrollPaused = false;
        state = -1;
        ResourceLoader.releaseCache();
        if (continueFromLast) {
            loadingSceneCG(continueFromLast, slot);
        } else {
            DialogBox.lines = new Vector(90);
            dialog.setStage(5);
            listOffset = 0;
            listReady = false;
            loadingSceneCG(false, slot);
            delayTimer = 0;
        }
    }

    /**
     * Builds the game state in a fixed order: the loading animation, a new player of kind 0, an
     * emptied team and codex, the stored spirits from jlwgPet, then dialog.execute. Only after
     * that does a new game load the cutscene (loadResources) or a continue read its slot
     * (loadSave), because both fill the objects just created. State 10 and dialog.initVars come
     * last.
     */
    private void loadingSceneCG(boolean continueFromLast, int slot) {
        loadLoadingImages();
        delayTimer = 0;
        sceneLoaded = false;
        dialog.fromSave = continueFromLast;
        player = new Player(0);
        player.kind = 0;
        resetInventory();
        loadSpirits();
        dialog.execute();
        if (continueFromLast == false) {
            loadResources();
        } else {
            loadSave(slot);
        }
        state = 10;
        dialog.initVars();
    }

    /**
     * Counts ticks in state 0. drawPresentation and advanceIntro read delayTimer to time the
     * start-up stages.
     */
    private void tickOpening() {
        delayTimer++;
        if (delayTimer == 40) {
        }
    }


    /**
     * Game loop on the thread from startThread. Input is handled before frameStart is taken, so
     * only tickGame and the blocking repaint count toward the frame. The sleep tops that up to
     * frameDelay, for example 20 ms after a 30 ms frame, and a longer frame goes on without
     * sleeping. Once quitRequested is set the loop ends and GameMidlet.gameExit runs.
     */
    public void run() {
        while (quitRequested == false) {
            updateState();
            long frameStart = System.currentTimeMillis();

            tickGame();
            flushScreen();
            long frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception e) {
                }
            }
        }
        GameMidlet.gameExit();
    }

    /**
     * Advances one frame of game logic in three parts: script stepping and the map sprite pass,
     * then the timer of the current state, then the wall-clock effect index and the hint and flash
     * counters.
     */
    private void tickGame() {
        if (effects != null) {
            effects.tick();
        }
        // The dialog script advances in states 2, 9 and 10, before any sprite moves this tick.
        switch (state) {
            case 2:
            case 9:
            case 10: {
                dialog.step();
                break;
            }
            default:
                break;
        }
        // The sprite pass runs only while inputMode is 1 and state is between 10 and 112.
        // Setting inputMode to 0 stops every sprite from moving and thinking.
        if (inputMode == 1 && state > 9 && state < 113) {
            if (state == 10) {
                // In state 10, sprites held in allUnits for more than 40 s since their timestamp
                // turn into kind 1, which the AI branch below moves, get holdTime 0 and leave the
                // list. Opening the pause menu resets every timestamp.
                for (int i = 0; i < allUnits.size(); i++) {
                    Player sprite = (Player) allUnits.elementAt(i);
                    if (elapsedSeconds(sprite.timestamp) > 40) {
                        sprite.kind = 1;
                        sprite.holdTime = 0;
                        allUnits.removeElementAt(i);
                    }
                }

            }
            /* handle frame animation*/
            delayTimer = delayTimer >= 3 ? 0 : delayTimer + 1;
            // Every active sprite starts the tick with stepped false. At the facing step below, a
            // sprite takes walkToward only if something in between set stepped again during this
            // tick.
            for (int i = 0; i < activeSprites.size(); i++) {
                ((Player) activeSprites.elementAt(i)).stepped = false;
            }

            // Held keys move the player only in state 10, only while DialogBox.stage is 5, input
            // is not blocked and the player is not kind 4.
            if ((state == 10) && DialogBox.stage == 5 && !inputBlocked && player != null && player.kind != 4) {
                handleHeldKeys();
            }
            for (int i = 0; i < activeSprites.size(); i++) {
                Player sprite = (Player) activeSprites.elementAt(i);
                if (sprite.active) {
                    // The timer is compared before it is incremented. With moveTickLimit 3 and
                    // moveTick 0, the sprite animates for three ticks and is deactivated on the
                    // fourth.
                    if (sprite.moveTick++ < sprite.moveTickLimit) {
                        // Kind 0, the player, goes through moveSprite, which also runs cell
                        // scripts and moves the camera. Other sprites move directly and update
                        // their position only while they are on screen.
                        if (sprite.kind == 0) {
                            moveSprite(sprite.moveDirection);
                        } else {
                            sprite.move(sprite.moveDirection);
                            if (isOnScreen(sprite)) {
                                sprite.updatePosition();
                            }
                        }
                    } else {
                        sprite.active = false;
                        if (Player.holdFlag) {
                            Player.holdFlag = false;
                        }
                        // A finished move of the sprite named by currentTask hands control back to
                        // the script through stage 3.
                        if (sprite.name.equals(currentTask)) {
                            dialog.setStage(3);
                        }
                    }

                } else {
                    /* AI*/
                    if (sprite.kind == 1 && !sprite.frozen && state == 10) {
                        // Kind 1 sprites that are not frozen move by themselves in state 10. When
                        // the script is idle and the sprite is near the player and can reach it,
                        // it chases; otherwise it takes random steps and turns.
                        boolean randomMove = false;
                        if (DialogBox.stage == 5) {
                            if (sprite.isNear(player)) {
                                if (sprite.canReach(player)) {
                                    // The sprite re-aims at the player only when tickCount reaches
                                    // maxTicks. With maxTicks 2 that is every third tick. The
                                    // target is the player's centre shifted by cameraX/cameraY.
                                    if (sprite.tickCount >= sprite.maxTicks) {
                                        sprite.tickCount = 0;
                                        int tx = player.x + cameraX + player.width / 2;
                                        int ty = player.y + cameraY + player.height / 2;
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
                            if (isOnScreen(sprite)) {
                                // On screen, a roll of 0 starts a new random direction. Any other
                                // roll, and any sprite off screen, goes through updateSprite,
                                // which steps or turns.
                                if (ResourceLoader.random(0, 10) == 0) {
                                    sprite.move(ResourceLoader.random(0, 4));
                                } else {
                                    updateSprite(sprite);
                                }
                            } else {
                                updateSprite(sprite);
                            }
                        }
                    }
                    // Kind 6 sprites on screen try a step every tick; after stepsPerTurn of them
                    // they may turn (wander with odds 1 in 4), then start counting again.
                    if (sprite.kind == 6) {
                        if (sprite.stepsPerTurn > 0) {
                            if (isOnScreen(sprite)) {
                                updateSprite(sprite);
                                sprite.stepsTaken++;
                                if (sprite.stepsTaken >= sprite.stepsPerTurn) {
                                    sprite.stepsTaken = 0;
                                    wander(sprite, 4);
                                }
                            }
                        }
                    }
                }
                if ((sprite.stepped == true) && (sprite.kind != 4)) {
                    sprite.walkToward(sprite.direction);

                } else {
                    sprite.showDirection(sprite.direction);
                }
                // Once encounterPending holds and no script is running (the touched sprite's script
                // runs first), the battle starts. The break then skips the remaining sprites.
                if (encounterPending) {
                    if (DialogBox.stage == 5) {
                        // inputMode 0 starts the closing wipe in drawScene, and the wipe enters
                        // the battle once it covers the screen. The battle images are loaded here,
                        // before the first wipe frame.
                        inputMode = 0;
                        BattleScreen.battleMode = 0;
                        battleScene.loadImages();
                        break;
                    }

                }
            }
        }
        /* manage timers*/
        switch (state) {
            case 0: {
                tickOpening();
                break;
            }
            // On the title, delayTimer counts up without limit.
            case 1: {
                play_start = true;
                delayTimer++;
                break;
            }
            case 2: {
                // On the reading screen, delayTimer cycles from 0 to 13.
                delayTimer = delayTimer >= 13 ? 0 : delayTimer + 1;
                break;
            }
            case 5: {
                play_start = false;
                break;
            }
            case 7: {
                if (state == 7) {
                    // dialogueTick cycles 0 to 4: the test sees 4 > 3 and wraps the value to 0.
                    if (dialogueTick++ > 3) {
                        dialogueTick = 0;
                    }
                }
                break;
            }
            case 8: {
                // counterTicks grows by frameDelay ms per tick, or by 50 when frameDelay is 1.
                // With frameDelay 50 and cooldown 2000, the message closes on the 40th tick.
                counterTicks += (frameDelay == 1 ? frameDelay * 50 : frameDelay);
                if ((cooldown > 0) && (counterTicks >= cooldown)) {
                    restoreState();
                }
                break;
            }
            // In battle, onFrameDone runs on every frame. battleScene.tick runs from updateState
            // only when a key event is polled.
            case 9: {
                play_start = false;
                battleScene.onFrameDone();
                break;
            }

            case 10: {
                play_start = true;
                break;
            }
            // mapDeltaX and mapDeltaY are the remaining pixels to pan along x and y, taken at most
            // moveSteps per tick. When both reach 0, the game returns to state 10. It moves the
            // scene to state 3 unless holdFlag is set, in which case the flag is used up instead.
            case 11:
                if (mapDeltaX == 0 && mapDeltaY == 0) {
                    if (Player.holdFlag == false) {
                        dialog.setStage(3);
                    } else {
                        Player.holdFlag = false;
                    }
                    state = 10;
                    break;
                }

                if (mapDeltaX > 0) {
                    if (mapDeltaX >= moveSteps) {
                        mapDeltaX -= moveSteps;
                        cameraX -= moveSteps;
                        // Clamps so the map's right edge never moves inside the 320-pixel screen.
                        // A map 800 wide stops at cameraX -480, and any remaining pan is dropped.
                        if (cameraX < 320 - map.width) {
                            cameraX = 320 - map.width;
                            mapDeltaX = 0;
                        }
                    } else {
                        // A remainder smaller than one step is taken whole. With mapDeltaX 5 and
                        // moveSteps 8 the camera moves 5 and the x pan ends.
                        cameraX -= mapDeltaX;
                        mapDeltaX = 0;
                    }
                }
                // A negative delta pans the other way and is clamped at cameraX 0, the map's left
                // edge, where any remaining pan is dropped.
                if (mapDeltaX < 0) {
                    if (mapDeltaX <= -moveSteps) {
                        mapDeltaX += moveSteps;
                        cameraX += moveSteps;
                        if (cameraX > 0) {
                            cameraX = 0;
                            mapDeltaX = 0;
                        }
                    } else {
                        cameraX += mapDeltaX;
                        mapDeltaX = 0;
                    }
                }

                // The y pan mirrors the x pan against the 240-pixel screen height, so cameraY
                // stays between 240 - map.height and 0.
                if (mapDeltaY > 0) {
                    if (mapDeltaY >= moveSteps) {
                        mapDeltaY -= moveSteps;
                        cameraY -= moveSteps;
                        if (cameraY < 240 - map.height) {
                            cameraY = 240 - map.height;
                            mapDeltaY = 0;
                        }
                    } else {
                        cameraY -= mapDeltaY;
                        mapDeltaY = 0;
                    }
                }
                if (mapDeltaY < 0) {
                    if (mapDeltaY <= -moveSteps) {
                        mapDeltaY += moveSteps;
                        cameraY += moveSteps;
                        if (cameraY > 0) {
                            cameraY = 0;
                            mapDeltaY = 0;
                        }
                    } else {
                        cameraY += mapDeltaY;
                        mapDeltaY = 0;
                    }
                }
                break;
            case 15:
                // cursorFrame steps every 70 ms and stays at 4 once it gets there. refreshPhase
                // cycles 0 to 3 every 200 ms. Both go by wall time, not by tick count.
                if (showTitle && cursorFrame != 4) {
                    if (System.currentTimeMillis() - lastCursorFrameTime >= 70) {
                        cursorFrame++;
                        cursorFrame %= 5;
                        lastCursorFrameTime = System.currentTimeMillis();
                    }
                }
                if (System.currentTimeMillis() - lastRefreshTime >= 200) {
                    refreshPhase++;
                    refreshPhase %= 4;
                    lastRefreshTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }

        // effectIndex cycles 0 to 3 every 150 ms in every state.
        if (System.currentTimeMillis() - lastEffectTime >= 150) {
            effectIndex++;
            effectIndex %= 4;
            lastEffectTime = System.currentTimeMillis();
        }
        // The hint shows for map.hintTicks more ticks, counting map.hintTicks down to 0.
        if (hintActive) {
            if (map.hintTicks > 0) {
                map.hintTicks--;
            } else {
                hintActive = false;
            }
        }
        // The flash lasts blinkCounter more ticks, and effectValue is then zeroed.
        if (effectActive) {
            if (blinkCounter > 0) {
                blinkCounter--;
            } else {
                effectActive = false;
                effectValue = 0;
            }
        }
    }

    private static int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Draws the text four times, offset one pixel in each direction, in outlineColor, then once on top
     * in color, which gives an outline. Anchor 20 is TOP|LEFT. The clip stays set afterwards, so
     * callers must reset it before drawing elsewhere.
     */
    static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int color) {
        g.setClip(x - 1, y - 1, getStringWidth(s), fontHeight);
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, ResourceLoader.anchor);
        g.drawString(s, x + 1, y, ResourceLoader.anchor);
        g.drawString(s, x, y - 1, ResourceLoader.anchor);
        g.drawString(s, x, y + 1, ResourceLoader.anchor);
        g.setColor(color);
        g.drawString(s, x, y, ResourceLoader.anchor);
    }

    private void drawStartScene(Graphics g) {
        // Plays title actions 0 to 2 frame by frame once each, then holds frame 0 of action
        // menuChoice + 3.
        if (menuStep < 3) {
            g.drawImage(titleBackImage, 0, 0, 0);
            animation.draw(g, menuStep, progress, 160, 74, false);
            ++progress;
            if (progress > animation.actions[menuStep].count - 1) {
                ++menuStep;
                progress = 0;
            }
        } else {
            g.drawImage(titleBackImage, 0, 0, 0);
            animation.draw(g, menuChoice + 3, 0, 160, 74, false);
        }
        // The clip goes back to the full screen, and then the menu panel is filled and outlined
        // from y 132 down to the bottom edge, under the title art.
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
        // Seven two-line labels, indexes 0 to 6. The entry equal to menuChoice gets the highlight
        // colour.
        ResourceLoader.drawText(g, "Chơi", 46, 159, menuChoice == 0 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Mới", 46, 182, menuChoice == 0 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Tiếp", 78, 159, menuChoice == 1 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Tục", 78, 182, menuChoice == 1 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Sỹ", 109, 159, menuChoice == 2 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Kẹo", 109, 182, menuChoice == 2 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Sưu", 143, 159, menuChoice == 3 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Tập", 143, 182, menuChoice == 3 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Cài", 177, 159, menuChoice == 4 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Đặt", 177, 182, menuChoice == 4 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Trợ", 211, 159, menuChoice == 5 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Giúp", 211, 182, menuChoice == 5 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Thoát", 246, 159, menuChoice == 6 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Game", 246, 182, menuChoice == 6 ? yellowColor : whiteColor, blackColor);

    }

    /** Draws the opening logo and title sequence. */
    void drawPresentation(Graphics g) {
        // Stage 0 shows the logo on black. tickOpening raises delayTimer, so the stage ends after
        // about 21 ticks.
        if (introStage == 0) {
            g.setColor(blackColor);
            g.fillRect(0, 0, 320, 240);
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on (160, 120).
            g.drawImage(buttonImage, 160, 120, 3);
            if (delayTimer > 20) {
                introStage = 1;
            }
        } else if (introStage == 1) {
            // Stage 1 holds until updateState sees cancel or confirm. The sound prompt image sits
            // centred on the bottom edge of the screen.
            g.setColor(blackColor);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(buttonImage, 160, 120, 3);
            g.drawImage(soundImage, (320 - soundImage.getWidth()) / 2, 240 - soundImage.getHeight(), 20);
        } else if (introStage == 2) {
            // Stage 2 builds the logo. The centre, right and left cursors each animate on their
            // own delayTimer phase, and each is replaced by a fixed image as logoCycle grows.
            g.setColor(blackColor);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(bgImage, 160, 120, 3);
            // The title pieces are drawn while introX climbs from -30 in steps of 4. That is
            // 11 frames before it passes 13.
            if (introX < 13) {
                g.drawImage(borderImage, (320 - frameImage.getWidth() - borderImage.getWidth() >> 1) - 3, 120, 3);
                g.drawImage(frameImage, 160, 120, 3);
                g.drawImage(barImage, (320 + frameImage.getWidth() + barImage.getWidth() >> 1) + 4, 120, 3);
                introX += 4;
            } else {
                advanceIntro();
                if (logoCycle < 4) {
                    drawIntroCursor(g, 159, 118);
                } else {
                    g.drawImage(borderImage, 159, 118, 3);
                }
                // delayTimer -= 2, then advanceIntro and ++delayTimer, leave delayTimer where it
                // was unless advanceIntro wraps. As a result, the right cursor is drawn one phase
                // behind the centre one.
                if (rightLogoStarted) {
                    delayTimer -= 2;
                    advanceIntro();
                    if (logoCycle < 6) {
                        drawIntroCursor(g, 160 + arrowImage.getWidth(), 118);
                    } else {
                        g.drawImage(logoSpImage, (320 + borderImage.getWidth() + logoSpImage.getWidth() >> 1) + 4, 117, 3);
                    }
                    ++delayTimer;
                }
                // advanceIntro followed by --delayTimer draws the left cursor one phase ahead
                // without moving delayTimer, again unless it wraps. Each extra advanceIntro can
                // also raise logoCycle.
                if (leftLogoStarted) {
                    advanceIntro();
                    if (logoCycle < 5) {
                        drawIntroCursor(g, 160 - arrowImage.getWidth() - 2, 118);
                    } else {
                        g.drawImage(logoCpImage, (320 - borderImage.getWidth() - logoCpImage.getWidth() >> 1) - 6, 119, 3);
                    }
                    --delayTimer;
                }
                // After 13 cycles the logo stage ends. Music starts at volume 50 if volumeIndex is
                // above 0, and stage 4 begins with delayTimer back at 0, so its title slide runs
                // from tick 11.
                if (logoCycle > 12) {
                    playMusic(1, 50);
                    introStage = 4;
                    delayTimer = 0;
                }
            }
        } else if (delayTimer < 20 && delayTimer > 10) {
            // Between delayTimer 11 and 19, the background slides down from -0.9 to -0.1 of its
            // height. The animation rises from y 224 to y 96.
            g.drawImage(titleBackImage, 0, -titleBackImage.getHeight() + (delayTimer - 10) * titleBackImage.getHeight() / 10, 0);
            animation.draw(g, 0, 0, 160, 240 - (delayTimer - 10) * 16, false);
            // The prompt blinks: it is hidden on every fourth tick, when delayTimer % 4 is 0.
            if (delayTimer % 4 != 0) {
                g.setClip(0, 0, 320, 240);
                g.setColor(blackColor);
                g.drawString("Nhấn phím xác nhận để vào game", 160 - font.stringWidth("Nhấn phím xác nhận để vào game") / 2, 220, 0);
            }
        } else if (delayTimer >= 20) {
            // From tick 20 on, the title sits in its final place with the animation above the
            // prompt. Ticks 0 to 10 of this stage draw nothing over the white fill from drawScene.
            g.drawImage(titleBackImage, 0, 0, 0);
            animation.draw(g, 0, 0, 160, 80 - font.getHeight(), false);
            if (delayTimer % 4 != 0) {
                g.setClip(0, 0, 320, 240);
                g.setColor(blackColor);
                g.drawString("Nhấn phím xác nhận để vào game", 160 - font.stringWidth("Nhấn phím xác nhận để vào game") / 2, 220, 0);
            }
        }
    }

    /**
     * After the first wrap, delayTimer cycles 1 to 4, and each wrap adds one to logoCycle. The left
     * arrow appears from stage 2.
     */
    private void advanceIntro() {
        delayTimer++;
        if (delayTimer > 4) {
            delayTimer = 1;
            logoCycle++;
            if (logoCycle > 1) {
                leftLogoStarted = true;
            }
        }
    }

    /**
     * Draws one of three cursor images at (x, y), chosen by delayTimer % 4: the arrow at 2, logo5
     * at 3 and the panel at 0. Phase 3 also starts the right logo once logoCycle is above 0.
     */
    private void drawIntroCursor(Graphics g, int x, int y) {
        // A phase of delayTimer % 4 == 1 draws no cursor.
        if (delayTimer % 4 == 2) {
            g.drawImage(arrowImage, x, y, 3);
        } else if (delayTimer % 4 == 3) {
            g.drawImage(logo5Image, x, y, 3);
            if (logoCycle > 0) {
                rightLogoStarted = true;
            }
        } else if (delayTimer % 4 == 0) {
            g.drawImage(panelImage, x, y, 3);
        }
    }

    /**
     * Draws the help screen and scrolls it, first by itself at 3 px per frame and then by the up
     * and down keys. The text is clipped to the band that starts at y 30 and is 177 px high.
     */
    private void drawHelpText(Graphics g) {
        g.setColor(blackColor);
        g.fillRect(0, 0, 320, 240);
        int textX = 28;
        int firstY = 30;
        int bottomMargin = 63;
        g.setColor(16751291);
        g.fillRect(0, 0, 320, 240);
        int scrollSpeed = 3;
        if (!listReady) {
            if (!scrollPaused) {
                // Lines are fontHeight + 4 apart, starting at y 30, inside a 177-pixel band. With
                // 20 lines at height 16 (400 px), auto-scroll stops once listOffset drops below
                // -223. After that, the keys scroll by 3 within the same limits.
                if (lines.length * (fontHeight + 4) + listOffset >= 177) {
                    listOffset -= scrollSpeed;
                } else {
                    listReady = true;
                }
            }
        } else {
            // Up keys move the text back down until listOffset is 0 again. Down keys move it up
            // only while more text remains below the band.
            if (InputState.check(0, false) || InputState.check(13, false)) {
                if (listOffset < 0) {
                    listOffset += scrollSpeed;
                }
            } else if (InputState.check(1, false) || InputState.check(19, false)) {
                if (lines.length * (fontHeight + 4) + listOffset >= 177) {
                    listOffset -= scrollSpeed;
                }
            }
        }
        g.setColor(blackColor);
        g.setClip(0, firstY, 320, 240 - bottomMargin);
        for (int i = 0; i < lines.length; i++) {
            int y = i * (fontHeight + 4) + 30;
            g.drawString(lines[i], textX, y + listOffset, 20);
        }
        clipBottomStrip(g);
    }

    private void clipBottomStrip(Graphics g) {
        // volumeBarImage must already be loaded here. This leaves the clip on the bottom 25-pixel
        // strip.
        g.setClip(0, 240 - 25, 320, volumeBarImage.getHeight());
    }

    private void handleHelpKey() {
        // In menu state 1, this swaps: the current state is stored in previousState and the menu is
        // shown.
        if (InputState.check(10, true)) {
            // Key 10 is the same code isCancelPressed reads. Either way back, the loader cache is
            // released after leaving help.
            if (previousState == 1) {
                previousState = state;
                state = 1;
                ResourceLoader.releaseCache();
            } else if (previousState == 6) {
                returnToPauseMenu();
                ResourceLoader.releaseCache();
            }
        }
    }

    /**
     * Wraps str to width len through TextWrapper. The help screen uses 260.
     */
    static String[] splitText(String str, int len) {
        return TextWrapper.wrapText(str, len);
    }

    /**
     * Loads the loading image and its animation once. Both are static and are reused by every
     * later load.
     */
    private void loadLoadingImages() {
        if (loadingImages == null) {
            loadingImages = new Image[1];
            loadingImages[0] = loadImage("loding", 3, null);
        }
        if (loadingAnimation == null) {
            loadingAnimation = AnimatedSprite.load("/action/loding.act", loadingImages);
        }
    }

    /**
     * Restores a game from the store jlwg + slot into the objects loadingSceneCG has just reset,
     * and ends by running the saved map's script with the dialog in stage 3. Any failure is
     * swallowed: fields read before it keep their new values, and the rest keep what
     * loadingSceneCG set.
     */
    private void loadSave(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("jlwg" + slot, true);
            // An empty slot only sets stage 3 and keeps the fresh game state as it is.
            if (rs.getNumRecords() <= 0) {
                DialogBox.stage = 3;
                rs.closeRecordStore();
                return;
            }
            DialogBox.stage = 5;
            DialogBox.lines.removeAllElements();
            ResourceLoader.releaseCache();
            // flushScreen paints one frame before the record is read.
            dialog.defaultText = " ";
            flushScreen();
            // The read order must exactly match how record 1 was written. It goes: flag count as a
            // short, then the flags as ints; player id; cameraX, cameraY, x and y as shorts;
            // direction and pendingAction as bytes; quest, map name, score, checkpoint; the bag;
            // then the codex.
            byte[] buf = rs.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(buf);
            DataInputStream data = new DataInputStream(input);
            // The stored flag count must not exceed DialogBox.varValues.length.
            int i = data.readShort();
            for (int j = 0; j < i; j++) {
                DialogBox.varValues[j] = data.readInt();
            }
            // The player made by loadingSceneCG is replaced by one built from the saved type id.
            player = new Player(data.readInt());
            player.kind = 0;
            cameraX = data.readShort();
            cameraY = data.readShort();
            player.x = data.readShort();
            player.y = data.readShort();
            player.direction = data.readByte();
            pendingAction = data.readByte();
            currentQuest = data.readUTF();
            mapName = data.readUTF();
            coins = data.readInt();
            messageText = data.readUTF();
            // The saved message text also becomes the last checkpoint.
            lastCheckpoint = messageText;
            int bagSize = data.readInt();
            // Each bag entry is a unit id, 14 stat ints, max HP, max MP, infusions as a short,
            // then an int skill count followed by that many ints.
            CharacterData spirit = new CharacterData(0, 0, 0, 0, 0, 0);
            for (int j = 0; j < bagSize; j++) {
                spirit.setUnitId(data.readInt());
                for (int k = 0; k < 14; k++) {
                    spirit.setStat(k, data.readInt());
                }
                spirit.setMaxHp(data.readInt());
                spirit.setMaxMp(data.readInt());
                spirit.setInfusions(data.readShort());
                int n = data.readInt();
                int equipment[] = new int[n];
                for (int e = 0; e < n; e++) {
                    equipment[e] = data.readInt();
                }
                spirit.setSkills(equipment);
                spirit.setLabel(GameData.names[spirit.getUnitId()]);
                inventory.add(spirit, true);
            }
            // read codex
            int size = data.readInt();
            for (int j = 0; j < size; j++) {
                codex.setEntry(data.readInt(), data.readInt());
            }
            // The saved map name is the script loaded here. The input stream and store are closed
            // only after it returns.
            dialog.loadScript(mapName);
            data.close();
            rs.closeRecordStore();
            ResourceLoader.releaseCache();
            DialogBox.stage = 3;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the party spirits written by saveSpirits. The field order here must match that method
     * exactly: unit id, 14 stats, max HP, max MP, skill count and values, then infusions as a
     * short.
     */
    void loadSpirits() {
        try {
            // Opening with create set to true makes an empty store when none exists. It is closed
            // again at once, and spirits stays as it was before the call.
            RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteInput);
            // count must be at most 15, the size of the new array. The first loop allocates every
            // entry before any field is read into them.
            int count = input.readInt();
            spirits = new CharacterData[15];

            for (int index = 0; index < count; ++index) {
                spirits[index] = new CharacterData(0, 0, 0, 0, 0, 0);
            }

            for (int index = 0; index < count; ++index) {
                spirits[index].setUnitId(input.readInt());
                // The unit id indexes GameData.names, so a stored id outside that table's range
                // aborts the load partway.
                spirits[index].setLabel(GameData.names[spirits[index].getUnitId()]);

                for (int stat = 0; stat < 14; ++stat) {
                    spirits[index].setStat(stat, input.readInt());
                }

                spirits[index].setMaxHp(input.readInt());
                spirits[index].setMaxMp(input.readInt());
                int[] equipment = new int[input.readInt()];

                for (int slot = 0; slot < equipment.length; ++slot) {
                    equipment[slot] = input.readInt();
                }

                spirits[index].setSkills(equipment);
                spirits[index].setInfusions(input.readShort());
            }

            input.close();
            store.closeRecordStore();
            ResourceLoader.releaseCache();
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
     * Writes the record that loadSpirits reads. Deleting the store first means the single record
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

            // count is the length of the non-null prefix. Anything after the first null slot is
            // not written, which is why retrieval compacts storage.
            for (int index = 0; index < spirits.length && spirits[index] != null; ++index) {
                ++count;
            }

            output.writeInt(count);

            for (int index = 0; index < count; ++index) {
                output.writeInt(spirits[index].getUnitId());

                for (int stat = 0; stat < 14; ++stat) {
                    output.writeInt(spirits[index].getStat(stat));
                }

                output.writeInt(spirits[index].getMaxHp());
                output.writeInt(spirits[index].getMaxMp());
                output.writeInt(spirits[index].getSkills().length);

                for (int slot = 0; slot < spirits[index].getSkills().length; ++slot) {
                    output.writeInt(spirits[index].getSkill(slot));
                }

                // Infusions are written as a short, so values outside -32768..32767 wrap when read
                // back.
                output.writeShort(spirits[index].getInfusions());

            }

            RecordStore store = RecordStore.openRecordStore("jlwgPet", true);
            byte[] data = byteOutput.toByteArray();
            try {
                // The store is closed in finally even when addRecord fails, and the failure then
                // reaches the catches below.
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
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
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            // Every field written here has a matching read in loadSave and a matching skip in
            // loadSaveInfo, so adding, removing or reordering a field means changing all three.
            output.writeShort(DialogBox.varCount);

            for (int index = 0; index < DialogBox.varCount; ++index) {
                output.writeInt(DialogBox.varValues[index]);
            }

            output.writeInt(player.typeId);
            // Camera and position go out as shorts, so a value outside -32768 to 32767 comes back
            // wrapped.
            output.writeShort(cameraX);
            output.writeShort(cameraY);
            output.writeShort(player.x);
            output.writeShort(player.y);
            output.writeByte(player.direction);
            output.writeByte(pendingAction);
            output.writeUTF(currentQuest);
            output.writeUTF(mapName);
            output.writeInt(coins);
            // messageText is what the load menu shows as this slot's label: loadSaveInfo reads it
            // into saveTime.
            output.writeUTF(messageText);
            output.writeInt(inventory.size());

            int index;
            int inner;
            for (index = 0; index < inventory.size(); ++index) {
                output.writeInt(inventory.get(index).getUnitId());

                for (inner = 0; inner < 14; ++inner) {
                    output.writeInt(inventory.get(index).getStat(inner));
                }

                output.writeInt(inventory.get(index).getMaxHp());
                output.writeInt(inventory.get(index).getMaxMp());
                // For inventory entries, infusions come before the skill count. saveSpirits writes
                // them in the other order, so the two formats are not interchangeable.
                output.writeShort(inventory.get(index).getInfusions());
                output.writeInt(inventory.get(index).getSkills().length);

                for (inner = 0; inner < inventory.get(index).getSkills().length; ++inner) {
                    output.writeInt(inventory.get(index).getSkill(inner));
                }
            }

            // The codex goes out as id and count pairs, and loadSave hands each pair to
            // codex.setEntry.
            output.writeInt(Codex.count());

            for (index = 0; index < Codex.count(); ++index) {
                output.writeInt(codex.codexIdAt(index));
                output.writeInt(codex.codexCountAt(index));
            }

            // The old record goes only once the new one is built, so a failure above keeps it.
            try {
                RecordStore.deleteRecordStore("jlwg" + slot);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore("jlwg" + slot, true);
            byte[] data = byteOutput.toByteArray();
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            byteOutput.close();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports whether the slot's store holds a record. Both stores are opened with create set, so
     * a call makes empty jlwg + slot and jlwgPet stores when they are missing. A failure before
     * the check returns false.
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
                // An empty slot gets its prefix plus the no-save text, and nothing else is read.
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
            // The text saveGame stored from messageText becomes the slot's label, for example the
            // slot 0 prefix, two spaces, then that text.
            saveTime = input.readUTF();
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
                // Infusions are read before the skill count, matching saveGame's inventory layout.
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

            // The later fields are read only to mirror the layout. A failure before the label line
            // keeps menuTexts[slot] at its earlier value; a later failure keeps the new label.
            input.close();
            store.closeRecordStore();
            byteInput.close();
            input.close();
            ResourceLoader.releaseCache();
        } catch (Exception e) {
        }

    }

    /**
     * aMapName only picks the resource path "/map" + aMapName. mapName is always reset to
     * DialogBox.scriptName. The method always returns true.
     */
    boolean enterMap(String aMapName) {
        dialog.setStage(4);
        mapName = DialogBox.scriptName;
        hintActive = false;
        inBattle = false;
        cameraY = 0;
        cameraX = 0;
        // clearCaches releases every sprite except index 0 and empties the three sprite vectors
        // and the image cache. The player is then added back first, so it is index 0 again for the
        // next clear.
        clearCaches();

        dialog.entries.removeAllElements();
        cameraY = 0;
        cameraX = 0;
        activeSprites.addElement(player);
        activeUnits.addElement(player);
        if (map == null) {
            // The TileMap is built once at 320x240. The true flag is passed only on this first
            // load; later maps reuse the same instance.
            map = new TileMap(320, 240);
            map.loadMap("/map" + aMapName, true);
        } else {
            map.loadMap("/map" + aMapName, false);
        }

        // Extra party members from names, starting at index 1, are spawned at the player's
        // position, each with the matching cardIds value and the value 1.
        if (names != null) {
            for (int index = 1; index < names.length; ++index) {
                dialog.spawn(names[index], cardIds[index], 1, player.x, player.y);
            }
        }

        dialog.setStage(3);
        return true;
    }

    /**
     * The first key after hideNotify only clears the prompt and restarts music: track 2 unless
     * inputMode is 1, otherwise track 1, and nothing while the volume is off or on the start-up
     * screen. Every other key goes to InputState.
     */
    public void keyPressed(int keyCode) {
        if (showReturnPrompt) {
            showReturnPrompt = false;



            if (volumeIndex != 0 && state != 0) {
                if (inputMode != 1) {
                    playMusic(2, volumeSteps[volumeIndex]);
                } else if (inputMode == 1) {
                    playMusic(1, volumeSteps[volumeIndex]);
                }
            }

        } else {
            InputState.press(keyCode);
            InputState.flush();
        }
    }

    /**
     * Any release clears all four held directions and the sidestep latch, so lifting one key stops
     * the walk even if another key is still down.
     */
    public void keyReleased(int keyCode) {
        InputState.release(keyCode);
        InputState.reset();
        sidestepLatched = false;
        leftKeyHeld = false;
        rightKeyHeld = false;
        downKeyHeld = false;
        upKeyHeld = false;
    }

    /**
     * Reads code 9. In state 10 this key opens the pause menu.
     */
    public static boolean isActionPressed() {
        return InputState.check(0x09, true) ? true : false;
    }

    /**
     * Reads code 10. Every back and cancel path in this class uses it.
     */
    public static boolean isCancelPressed() {
        return InputState.check(0x0A, true) ? true : false;
    }

    /**
     * True for code 9, 4 or 16, so the action key also counts as confirm. In state 10 the action
     * test runs first and returns, so confirm there comes only from 4 or 16.
     */
    public static boolean isConfirmPressed() {
        return !isActionPressed() && !InputState.check(0x04, true) && !InputState.check(0x10, true) ? false : true;
    }

    /**
     * Up reads codes 0 and 13. While inBattle is set on the map it reads the down codes 1 and 19
     * instead, and inputBlocked makes it false either way. The down, left and right queries below
     * follow the same pattern.
     */
    public static boolean isUpPressed() {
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

    /**
     * True for code 9, 10, 4, 16 or 1. The dialogue screen (state 7) turns its pages on these.
     */
    public static boolean isAnyInputPressed() {
        return !InputState.check(0x09, true) && !InputState.check(0x0A, true) && !InputState.check(0x04, true) && !InputState.check(0x10, true) && !InputState.check(0x01, true) ? false : true;
    }

    /**
     * Sends a key event to the handler of the current state. With no event waiting it returns at
     * once, so everything here, battleScene.tick included, runs only on input.
     */
    void updateState() {
        if (!InputState.pollEvent(false)) {
            return;
        } else {
            switch (state) {
                case 0:
                    // Start-up sequence: introStage 1 moves to 2 on cancel or confirm, and confirm
                    // also sets volume level 2. introStage 3 moves to 4 on cancel, and 4 resets
                    // and reloads assets.
                    if (introStage == 4) {
                        reset();
                        loadImages();
                        return;
                    } else if (introStage == 3) {
                        if (isCancelPressed()) {
                            introStage = 4;
                        }

                        return;
                    } else if (introStage == 1) {
                        if (isCancelPressed()) {
                            introStage = 2;
                        }

                        if (isConfirmPressed()) {
                            volumeIndex = 2;
                            delayTimer = 0;
                            introStage = 2;
                        }

                        return;
                    } else {
                        return;
                    }
                // Title menu. Left and right wrap menuChoice through 0 to 6, and keys count only
                // after the title animation has reached menuStep 3.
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
                            // 0 starts a new game, 1 opens the load menu, 2 makes a platform
                            // request for storeUrl and quits, 3 opens the Intro screen once
                            // isLoaded is set, 4 opens volume, 5 opens help, and 6 opens the exit
                            // screen.
                            switch (menuChoice) {
                                case 0: startGame(false, 0); break;
                                case 1: showLoadMenu(); break;
                                case 2:
                                    quitRequested = true;
                                    try {
                                        midlet.platformRequest(storeUrl);
                                    } catch (ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                                case 3:
                                    if (isLoaded) {
                                        releaseMenu();
                                        state = 20;
                                        intro = new Intro();
                                    } else {
                                        dialog.showMessage("Mở sau khi phá đảo", 2000, true, true, false);
                                    }
                                    break;
                                case 4: showVolumeDialog(); break;
                                // Help uses helpTexts wrapped at 260 px, starting at the top with
                                // auto-scroll on.
                                case 5:
                                    lines = splitText(helpTexts[0], 260);
                                    listOffset = 0;
                                    listReady = false;
                                    previousState = state;
                                    state = 3;
                                    break;
                                // Leaving from the title goes to state 21 with the exit picture
                                // and frees the title assets.
                                case 6:
                                    quitFromTitle = true;
                                    previousState = state;
                                    state = 21;
                                    confirmed = false;
                                    if (backgroundImage == null) {
                                        backgroundImage = loadImage("l/last", 3, null);
                                    }
                                    releaseMenu();
                            }
                        }
                    }
                    return;
                case 3:
                    handleHelpKey();
                    return;
                // Load menu. A selection is handled in onMenuAction through slotMenu, and cancel
                // returns to previousState.
                case 5:
                    slotMenu.handleInput();
                    if (isCancelPressed()) {
                        slotMenu = null;
                        state = previousState;
                    }
                    return;
                // Pause menu. An open popup takes the keys first, and cancel closes it.
                case 6:
                    if (pausePopupMenu == null) {
                        handlePauseMenuKeys();
                        return;
                    } else {
                        pausePopupMenu.handleInput();
                        if (isCancelPressed()) {
                            pausePopupMenu = null;
                        }
                    }
                    return;
                case 7:
                    if (isAnyInputPressed()) {
                        if (!lineDone) {
                            lineDone = true;
                            // Dialog lines are shown two at a time. The first press completes the
                            // current pair. typingStage is 2 when at least two lines remain from
                            // lineIndex, otherwise 1. For example, with 5 lines at lineIndex 4, 5
                            // - 4 = 1 gives 1.
                            if (speechLines.length - lineIndex >= 2) {
                                typingStage = 2;
                            } else {
                                typingStage = 1;
                            }
                            return;
                        } else {
                            if (lineIndex < speechLines.length - 2) {
                                lineDone = false;
                                lineIndex += 2;
                                typingStage = 0;
                                charIndex = 0;
                                return;
                            }

                            // Dialogue opened from battle (previousState 9) goes back to the
                            // battle. Otherwise it returns to the map and frees the speaker
                            // animation.
                            if (previousState == 9) {
                                previousState = 7;
                                if (DialogBox.stage != 5) {
                                    dialog.setStage(3);
                                }

                                state = 9;
                                System.gc();
                                return;
                            }

                            previousState = 7;
                            if (DialogBox.stage != 5) {
                                dialog.setStage(3);
                            }

                            state = 10;
                            if (speakerAnim != null) {
                                speakerAnim.release();
                                speakerAnim = null;
                            }

                            System.gc();
                            return;
                        }
                    }

                    return;
                // Timed message. A key closes it only when its text is shown and it has no
                // cooldown.
                case 8:
                    if (InputState.pollEvent(true))
                        if (!actionMenu.hideText && cooldown <= 0) {
                            restoreState();
                        }
                    return;
                case 9:
                    battleScene.tick();
                    return;
                // Map. Cancel during the first cutscene phase skips the credits and starts phase
                // 1.
                case 10:
                    if (storyActive && storyPhase == 0 && isCancelPressed()) {
                        storyTicks = 0;
                        storyPhase = 1;
                    }

                    // A direction key takes one step now and sets the held flag that
                    // handleHeldKeys repeats on each tick.
                    if (DialogBox.stage == 5) {
                        if (isUpPressed()) {
                            player.move(0);
                            upKeyHeld = true;
                        }

                        if (isDownPressed()) {
                            player.move(1);
                            downKeyHeld = true;
                        }

                        if (isLeftPressed()) {
                            player.move(2);
                            leftKeyHeld = true;
                        }

                        if (isRightPressed()) {
                            player.move(3);
                            rightKeyHeld = true;
                        }

                        // Action opens the pause menu through loadMenuImages only when the team
                        // has a spirit. Otherwise a message explains why, except during the
                        // cutscene.
                        if (isActionPressed()) {
                            if (inventory.size() > 0) {
                                noSpirits = false;
                            } else {
                                noSpirits = true;
                            }

                            if (!noSpirits) {
                                loadMenuImages();

                                // Every unit's timestamp is set to the current time before the
                                // menu state opens.
                                for (int index = 0; index < allUnits.size(); ++index) {
                                    ((Player) allUnits.elementAt(index)).timestamp = System.currentTimeMillis();
                                }

                                state = 6;
                                return;
                            }

                            if (inventory.size() <= 0 && !storyActive) {
                                dialog.showMessage("Không có tinh linh, menu chưa mở!", 3000, false, false, false);
                            }

                            return;
                        }

                        // Confirm runs updateSprite for the player, and its canMove check sets
                        // pendingUse when a usable sprite is touched. That sprite then turns to
                        // the player's direction and its script runs while inputMode is 1.
                        if (isConfirmPressed()) {
                            updateSprite(player);
                            if (pendingUse) {
                                Player sprite = dialog.findSprite(pendingItemName);
                                if (sprite != null && sprite.script != null) {
                                    if (DialogBox.stage == 5 && sprite.kind != 23 && sprite.layer != 9) {
                                        sprite.setFacing(player.direction);
                                    }

                                    if (inputMode == 1) {
                                        dialog.loadScript(sprite.script);
                                    }
                                }

                                pendingUse = false;
                            }
                        }
                    }

                    return;
                case 12:
                    if (isCancelPressed()) {
                        volumeDialog = null;
                        // previousState 0 or -1 means this screen was reached at start-up. Both
                        // cancel and confirm then continue to state 0 with introStage 1, and
                        // confirm also sets volume level 2 and plays at 50.
                        if (previousState != 0 && previousState != -1) {
                            if (previousState == 6) {
                                returnToPauseMenu();
                            } else if (previousState == 1) {
                                previousState = 12;
                                state = 1;
                            }
                        } else {
                            delayTimer = 0;
                            previousState = 12;
                            state = 0;
                            introStage = 1;
                        }
                    }

                    if (isConfirmPressed()) {
                        volumeDialog = null;
                        if (previousState != 0 && previousState != -1) {
                            if (previousState == 6) {
                                returnToPauseMenu();
                            } else if (previousState == 1) {
                                previousState = 12;
                                state = 1;
                            }
                        } else {
                            volumeIndex = 2;
                            playMusic(1, 50);
                            delayTimer = 0;
                            previousState = 12;
                            state = 0;
                            introStage = 1;
                        }
                    }

                    if (isRightPressed() || isUpPressed()) {
                        // Volume changes are ignored when previousState is 0. Stepping up goes 0,
                        // 1 (starts track 1 at 25), 2..4 (adjusts the volume), then wraps to 0,
                        // which closes the player. These branches keep bgMusic non-null exactly
                        // when volumeIndex is above 0.
                        if (previousState != 0) {
                            if (volumeIndex < 4) {
                                ++volumeIndex;
                                if (volumeIndex == 1) {
                                    playMusic(1, 25);
                                } else {
                                    bgMusic.beginChange();
                                    bgMusic.setVolume(volumeSteps[volumeIndex]);
                                    bgMusic.endChange();
                                }
                            } else {
                                volumeIndex = 0;
                                bgMusic.close();
                                bgMusic = null;
                            }

                            updateVolumeLabel();
                            saveSettings();
                        }
                    }

                    // Stepping down mirrors stepping up: from 4 to 1 it only changes the volume, 1
                    // to 0 closes the player, and 0 wraps to 4 with track 1 at full volume.
                    if (isLeftPressed() || isDownPressed()) {
                        if (previousState != 0) {
                            if (volumeIndex > 0) {
                                --volumeIndex;
                                if (volumeIndex > 0) {
                                    bgMusic.beginChange();
                                    bgMusic.setVolume(volumeSteps[volumeIndex]);
                                    bgMusic.endChange();
                                } else {
                                    bgMusic.close();
                                    bgMusic = null;
                                }
                            } else {
                                volumeIndex = 4;
                                playMusic(1, 100);
                            }

                            updateVolumeLabel();
                            saveSettings();
                        }
                    }

                    return;
                case 14:
                    handleNavigation();
                    return;
                case 15:
                    handleSelectionKey();
                    return;
                // Shop or storage menu, by menuController.subState. At -1 the start menu is open
                // and cancel returns to the map; at 0 and 1 the category menu is open and cancel
                // returns to the start menu.
                case 16:
                    switch (menuController.subState) {
                        case -1:
                            menuController.startMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.startMenu = null;
                                state = 10;
                            }

                            return;
                        case 0:
                            menuController.categoryMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.categoryMenu = null;
                                menuController.reset();
                                menuController.subState = -1;
                            }

                            return;
                        case 1:
                            menuController.categoryMenu.handleInput();
                            if (isCancelPressed()) {
                                menuController.categoryMenu = null;
                                menuController.reset();
                                menuController.subState = -1;
                            }

                            return;
                        default:
                            return;
                    }
                // Prompt over the list. Cancel closes it and gives the list focus again.
                case 17:
                    menuController.promptMenu.handleInput();
                    if (isCancelPressed()) {
                        menuController.promptMenu = null;
                        menuController.listMenu.makeCurrent();
                        state = 18;
                    }
                    break;
                case 18:
                    menuController.listMenu.handleInput();
                    if (isCancelPressed()) {
                        // While MenuController.quantityOpen is set, cancel only clears the purchase
                        // quantity. Otherwise the party is saved before returning to state 16.
                        if (MenuController.quantityOpen) {
                            buyQuantity = 0;
                            MenuController.quantityOpen = false;
                        } else {
                            saveSpirits();
                            menuController.listMenu = null;
                            effects = null;
                            menuController.categoryMenu.makeCurrent();
                            state = 16;
                        }
                    }
                    break;
                // Picture screen. Any key while the picture is loaded goes back to the title.
                case 19:
                    if (popupImage != null) {
                        popupImage = null;
                        state = 1;
                        loadImages();
                    }
                    break;
                // Intro screen. Cancel closes it and returns to the title, and other keys go to
                // intro.update.
                case 20:
                    if (isCancelPressed()) {
                        intro.close();
                        intro = null;
                        loadImages();
                    } else {
                        intro.update();
                    }
                    break;
                // Exit screen. From the title it takes two steps: confirm shows the info lines and
                // cancel returns to the title; on the info lines, cancel quits and confirm quits
                // after a successful platform request. Otherwise it acts only once confirmed is
                // set.
                case 21:
                    if (quitFromTitle) {
                        if (confirmed) {
                            if (isCancelPressed()) {
                                quitRequested = true;
                            }
                            if (isConfirmPressed()) {
                                try {
                                    midlet.platformRequest(storeUrl);
                                    quitRequested = true;
                                } catch (ConnectionNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            if (isConfirmPressed()) confirmed = true;
                            if (isCancelPressed()) loadImages();
                        }
                        break;
                    }

                    if (confirmed) {
                        if (isCancelPressed()) loadImages();
                        if (isConfirmPressed()) {
                            quitRequested = true;
                            try { midlet.platformRequest(storeUrl); } catch (ConnectionNotFoundException ex) { ex.printStackTrace(); }
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Removes the team spirit at spiritIndex and rebuilds the menu animations. If it is the last
     * spirit, nothing changes and the method returns false.
     */
    private boolean releaseSpirit(int spiritIndex) {
        if (this.inventory.size() > 1) {
            this.inventory.removeAt(spiritIndex);
            this.rebuildSlotAnims();
            return true;
        }
        return false;
    }

    /**
     * Callback from ListMenu. cmd 0 is a selection, and source tells whether it came from the
     * pause popup, the shop or storage list, the start menu or the load menu. cmd 1 to 4 refresh
     * the description panel of the shop list.
     */
    void onMenuAction(ListMenu source, int cmd, int data) {
        switch (cmd) {
            case 0: {
                if (source == this.pausePopupMenu) {
                    // Index 0 is the first popup entry. On the spirit and skill tabs, or on the
                    // spirit row of the item tab, it makes the shown spirit captain by swapping it
                    // into team slot 0. On the item list it uses the selected item on the shown
                    // spirit.
                    if (this.pausePopupMenu.getSelectedIndex() == 0) {
                        if (this.mainCursor == 0 || this.mainCursor == 2) {
                            if (this.spiritCursor == 0) {
                                this.pausePopupMenu = null;
                                this.dialog.showMessage("Th\u00FA n\u00E0y \u0111\u00E3 l\u00E0 \u0111\u1ED9i tr\u01B0\u1EDFng!", 1000, true, false, false);
                                return;
                            }
                            this.inventory.swap(this.spiritCursor, 0);
                            this.spiritCursor = 0;
                            this.pausePopupMenu = null;
                            this.rebuildSlotAnims();
                            this.dialog.showMessage("C\u00E0i \u0111\u1EB7t th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.hintPage == 1) {
                            if (this.spiritCursor == 0) {
                                this.pausePopupMenu = null;
                                this.dialog.showMessage("Th\u00FA n\u00E0y \u0111\u00E3 l\u00E0 \u0111\u1ED9i tr\u01B0\u1EDFng!", 1000, true, false, false);
                                return;
                            }
                            this.inventory.swap(this.spiritCursor, 0);
                            this.spiritCursor = 0;
                            this.pausePopupMenu = null;
                            this.rebuildSlotAnims();
                            this.dialog.showMessage("C\u00E0i \u0111\u1EB7t th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.codex.getUseType(this.cursorIndex, 1) == 2) {
                            // Use type 2 applies the item to the shown spirit as it is. Type 1,
                            // below, adds one infusion first and then applies the item.
                            this.codex.useOn(this.cursorIndex, 1, this.inventory.get(this.spiritCursor));
                            GameCanvas.delayTimer = 0;
                            this.dialog.showMessage("D\u00F9ng th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else if (this.codex.getUseType(this.cursorIndex, 1) == 1) {
                            this.inventory.get(this.spiritCursor).addInfusion();
                            this.codex.useOn(this.cursorIndex, 1, this.inventory.get(this.spiritCursor));
                            GameCanvas.delayTimer = 0;
                            this.dialog.showMessage("Nh\u1EADp h\u1ED3n th\u00E0nh c\u00F4ng", 1000, true, false, false);
                        } else {
                            this.dialog.showMessage("Kh\u00F4ng th\u1EC3 d\u00F9ng", 1000, true, false, false);
                        }
                        // Using the last one of the last entry drops that entry: keep the cursor on the bag.
                        if (this.cursorIndex > 0 && this.cursorIndex >= Codex.count()) --this.cursorIndex;
                        this.pausePopupMenu = null;
                    } else {
                        // The second popup entry releases the shown spirit or drops the selected
                        // item. Releasing the only spirit fails and closes the menu back to the
                        // map.
                        if (this.mainCursor == 0 || this.mainCursor == 2) {
                            this.pausePopupMenu = null;
                            if (this.releaseSpirit(this.spiritCursor)) {
                                this.spiritCursor = 0;
                                this.rebuildSlotAnims();
                                this.dialog.showMessage("B\u1EA1n \u0111\u00E3 nh\u1EABn t\u00E2m b\u1ECF r\u01A1i tinh linh", 1000, false, false, false);
                            } else {
                                GameCanvas.state = 10;
                                this.releaseMenuImages();
                                this.dialog.showMessage("B\u1ECF th\u1EA5t b\u1EA1i, ph\u1EA3i gi\u1EEF \u00EDt nh\u1EA5t m\u1ED9t tinh linh!", 1000, false, false, false);
                            }
                            return;
                        }
                        if (this.hintPage == 1) {
                            this.pausePopupMenu = null;
                            if (this.releaseSpirit(this.spiritCursor)) {
                                this.spiritCursor = 0;
                                this.dialog.showMessage("B\u1EA1n \u0111\u00E3 nh\u1EABn t\u00E2m b\u1ECF r\u01A1i tinh linh", 1000, false, false, false);
                            } else {
                                GameCanvas.state = 10;
                                this.releaseMenuImages();
                                this.dialog.showMessage("B\u1ecf th\u1EA5t b\u1EA1i, ph\u1EA3i gi\u1eef \u00EDt nh\u1EA5t m\u1ED9t tinh linh!", 1000, false, false, false);
                            }
                            return;
                        }
                        // Dropping the last item leaves the bag empty, so the menu closes to the
                        // map with a message.
                        this.codex.removeAt(this.cursorIndex);
                        if (this.cursorIndex > 0 && this.cursorIndex >= Codex.count()) --this.cursorIndex;
                        this.pausePopupMenu = null;
                        if (Codex.count() < 1) {
                            MenuController.quantityOpen = false;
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
                    // menuType 0 is the shop. Any other type is storage, where action 0 stores a
                    // team spirit and other actions take one out.
                    if (this.menuController.menuType == 0) {
                        // shop: action 0 buys, otherwise sells
                        if (this.menuController.action == 0) {
                            // The first confirm opens the quantity box at 0, and the second checks
                            // it. A purchase needs 1 to 99 items and enough coins: 3 at price 20
                            // needs at least 60. codex.addItem returning anything other than 1 is
                            // reported as full.
                            if (MenuController.quantityOpen) {
                                if (GameCanvas.buyQuantity > 99 || GameCanvas.buyQuantity <= 0) {
                                    this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng nh\u1EADp sai!", 0, true, false, false);
                                } else {
                                    if (this.coins - GameCanvas.buyQuantity * GameCanvas.itemPriceTable[this.menuController.selectedIndex] < 0) {
                                        MenuController.quantityOpen = false;
                                        this.dialog.showMessage("Ti\u1EBFc qu\u00E1, kh\u00F4ng \u0111\u1EE7 ti\u1EC1n!", 0, true, false, false);
                                    } else if (this.codex.addItem(GameCanvas.itemIds[this.menuController.selectedIndex], GameCanvas.buyQuantity) != 1) {
                                        MenuController.quantityOpen = false;
                                        this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng \u0111\u00E3 \u0111\u1EA7y!", 0, true, false, false);
                                    } else {
                                        MenuController.quantityOpen = false;
                                        // The price is passed negated, so addGold deducts it.
                                        this.dialog.addGold(-GameCanvas.buyQuantity * GameCanvas.itemPriceTable[this.menuController.selectedIndex], false);
                                        this.dialog.showMessage("Mua th\u00E0nh c\u00F4ng!", 0, true, false, false);
                                    }
                                }
                            } else {
                                GameCanvas.buyQuantity = 0;
                                MenuController.quantityOpen = true;
                            }
                        } else if (MenuController.quantityOpen) {
                            // Selling allows from 1 up to the owned count. codex.sell returns the
                            // coins paid, which go to addGold.
                            if (GameCanvas.buyQuantity > this.codex.codexCountAt(this.menuController.selectedIndex) || GameCanvas.buyQuantity <= 0) {
                                this.dialog.showMessage("S\u1ed1 l\u01b0\u1EE3ng nh\u1EADp sai!", 0, true, false, false);
                            } else {
                                MenuController.quantityOpen = false;
                                this.dialog.addGold(this.codex.sell(this.menuController.selectedIndex, GameCanvas.buyQuantity), false);
                                this.dialog.showMessage("B\u00E1n th\u00E0nh c\u00F4ng!", 0, true, false, false);
                            }
                        } else {
                            GameCanvas.buyQuantity = 0;
                            MenuController.quantityOpen = true;
                        }
                    } else if (this.menuController.action == 0) {
                        // storage: move the selected spirit from the team into the first free slot
                        int n = 0;
                        while (n < GameCanvas.spirits.length && GameCanvas.spirits[n] != null) {
                            ++n;
                        }
                        // The team always keeps at least one spirit. The chosen spirit is bubbled
                        // to the end and removed, which keeps the others in order: storing B from
                        // A, B, C swaps to A, C, B and then drops B.
                        if (this.inventory.size() > 1) {
                            if (n < GameCanvas.spirits.length) {
                                GameCanvas.spirits[n] = this.inventory.get(this.menuController.selectedIndex);
                                for (int i = this.menuController.selectedIndex; i < this.inventory.size() - 1; ++i) {
                                    this.inventory.swap(i, i + 1);
                                }
                                this.inventory.removeAt(this.inventory.size() - 1);
                                this.spiritCursor = 0;
                                // Storage and team are written at once: jlwgPet for storage, then
                                // both save slots for the team.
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
                        // Retrieval needs a team of fewer than five. The stored entry is nulled,
                        // and the later entries move down one by one, so storage stays a null-free
                        // prefix.
                        this.inventory.add(GameCanvas.spirits[this.menuController.selectedIndex], true);
                        CharacterData item = null;
                        GameCanvas.spirits[this.menuController.selectedIndex] = null;
                        // close the gap left in storage
                        for (int i = this.menuController.selectedIndex; i < GameCanvas.spirits.length - 1 && GameCanvas.spirits[i + 1] != null; ++i) {
                            item = GameCanvas.spirits[i];
                            GameCanvas.spirits[i] = GameCanvas.spirits[i + 1];
                            GameCanvas.spirits[i + 1] = item;
                        }
                        item = null;
                        this.saveSpirits();
                        // As when storing: both slots are rewritten, so the spirit is in a save.
                        this.saveGame(0);
                        this.saveGame(1);
                        this.dialog.showMessage("L\u1EA5y ra th\u00E0nh c\u00F4ng", 0, true, false, false);
                    } else {
                        this.dialog.showMessage("\u0110\u1ED9i h\u00ECnh \u0111\u00E3 \u0111\u1EA7y", 0, true, false, false);
                    }
                    break;
                }
                // Data above 1 is the save entry: it writes slot 1 and returns to the map. Other
                // values choose menuType and open that menu after loading the scroll arrows.
                if (source == this.menuController.startMenu) {
                    if (data > 1) {
                        this.saveGame(1);
                        this.menuController.startMenu = null;
                        GameCanvas.state = 10;
                        this.dialog.showMessage("L\u01B0u th\u00E0nh c\u00F4ng", 0, true, false, false);
                        break;
                    }
                    MenuController.scrollArrows = GameCanvas.loadImage("ui_sign", 3, null);
                    this.menuController.menuType = (byte) data;
                    this.menuController.openMenu();
                    break;
                }
                // Only a slot that holds a record starts a continue. Picking an empty slot does
                // nothing.
                if (source == this.slotMenu && this.hasSave(data)) {
                    this.releaseMenuImages();
                    this.slotMenu = null;
                    GameCanvas.clearCaches();
                    this.startGame(true, data);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // Moving in the shop or storage list refreshes the description of the highlighted
                // row. showItemInfo builds it only for the shop.
                if (source == this.menuController.listMenu) {
                    if (this.menuController.action != 1) {
                        this.showItemInfo(3, this.menuController.listMenu.getSelectedIndex());
                        return;
                    }
                    this.showItemInfo(3, this.menuController.listMenu.getSelectedIndex());
                }
                break;
            }
        }
    }

    /**
     * Closes the timed message and returns to the state before it. Going back to list state 18
     * keeps the list for shop purchases, and any other list is rebuilt through openList in state
     * 16 so it shows the change. Stage 5 is restored for the menu states so their keys work again.
     */
    private void restoreState() {
        this.actionMenu = null;
        this.counterTicks = 0;
        // The script resumes (stage 3) only when the map is the active mode.
        if (this.inputMode == 1) {
            this.dialog.setStage(3);
        }
        ResourceLoader.releaseCache();
        if (GameCanvas.previousState == 18) {
            if (this.menuController.action == 0) {
                if (this.menuController.menuType == 0) {
                    GameCanvas.state = 18;
                    this.menuController.listMenu.makeCurrent();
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
            this.dialog.setStage(5);
        } else {
            GameCanvas.state = GameCanvas.previousState;
            if (GameCanvas.previousState == 17) {
                this.menuController.promptMenu.makeCurrent();
                this.dialog.setStage(5);
            }
            if (GameCanvas.previousState == 15) {
                this.dialog.setStage(5);
            }
            if (GameCanvas.state == 1) {
                this.dialog.setStage(5);
            }
            if (GameCanvas.state == 6) {
                this.dialog.setStage(5);
            }
        }
    }

    /**
     * Keys of the skill tab. hintPage 0 moves between tabs, 1 between team spirits and 2 between
     * skill slots. Up and down change hintPage within 0 to 2, cancel closes the menu, and confirm
     * opens the captain popup.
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
                --this.spiritCursor;
                if (this.spiritCursor < 0) {
                    this.spiritCursor = (byte)(this.inventory.size() - 1);
                }
            } else {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    // The skill cursor ranges over the skills of the spirit at spiritCursor, so it
                    // must stay within that count.
                    this.cursorIndex = this.inventory.get(this.spiritCursor).getSkills().length - 1;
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
                ++this.spiritCursor;
                if (this.spiritCursor >= this.inventory.size()) {
                    this.spiritCursor = 0;
                }
            } else {
                ++this.cursorIndex;
                if (this.cursorIndex > this.inventory.get(this.spiritCursor).getSkills().length - 1) {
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
            this.pausePopupMenu = new ListMenu(null, captainMenuItems, 0, 80, 2, 1, 78);
            this.pausePopupMenu.makeCurrent();
            this.pausePopupMenu.active = true;
        }
    }

    /**
     * Rebuilds one animation per team spirit after the team changes size or order, so
     * menuFrames[i] matches inventory entry i. Each spirit's image names are split on ';' and
     * loaded through loadAnim, which may hand back a cached animation.
     */
    private void rebuildSlotAnims() {
        int n;
        for (n = 0; n < this.menuFrames.length; ++n) {
            this.menuFrames[n].release();
            this.menuFrames[n] = null;
        }
        this.menuFrames = null;
        if (this.menuFrames == null) {
            this.menuFrames = new AnimatedSprite[this.inventory.size()];
            String[] partNames = null;
            for (n = 0; n < this.inventory.size(); ++n) {
                partNames = ResourceLoader.split(GameData.imageNames[this.inventory.get(n).getUnitId()], ';');
                this.menuFrames[n] = GameCanvas.loadAnim(GameData.actionNames[this.inventory.get(n).getUnitId()], partNames, null);
            }
        }
    }

    /**
     * Loads every pause-menu asset that is not loaded yet, except menuFrames, which is always
     * rebuilt from the current team. It then opens the menu on the first tab with the background
     * playing forward, set to return to the map (previousState 10).
     */
    void loadMenuImages() {
        int i;
        if (this.hudSprite == null) {
            this.hudSprite = AnimatedSprite.load("/action/cg_jingling2.act", new String[]{"cg_10l", "cg_12l", "cg_13l"}, null);
        }
        Image[] backgroundFrames;
        if (this.backgroundAnim == null) {
            this.blackImage = GameCanvas.loadImage("ui_black", 3, null);
            backgroundFrames = new Image[]{GameCanvas.loadImage("ui_beijing", 3, null), GameCanvas.loadImage("ui_beijing2", 3, null)};
            this.backgroundAnim = AnimatedSprite.load("/action/ui_beijing.act", backgroundFrames);
            backgroundFrames = null;
        }
        if (GameCanvas.volumeBarImage == null) {
            GameCanvas.volumeBarImage = GameCanvas.loadImage("yinliang", 3, null);
        }
        if (this.menuAnim == null) {
            this.menuImages = new Image[]{GameCanvas.loadImage("ui_caidan", 3, null), GameCanvas.loadImage("UI_text", 3, null)};
            this.menuAnim = AnimatedSprite.load("/action/ui_menu.act", this.menuImages);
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
            this.menuFrames = new AnimatedSprite[this.inventory.size()];
            String[] partNames = null;
            for (i = 0; i < this.inventory.size(); ++i) {
                partNames = ResourceLoader.split(GameData.imageNames[this.inventory.get(i).getUnitId()], ';');
                this.menuFrames[i] = GameCanvas.loadAnim(GameData.actionNames[this.inventory.get(i).getUnitId()], partNames, null);
            }
        } else {
            this.menuFrames = null;
            this.menuFrames = new AnimatedSprite[this.inventory.size()];
            String[] partNames = null;
            for (i = 0; i < this.inventory.size(); ++i) {
                partNames = ResourceLoader.split(GameData.imageNames[this.inventory.get(i).getUnitId()], ';');
                this.menuFrames[i] = GameCanvas.loadAnim(GameData.actionNames[this.inventory.get(i).getUnitId()], partNames, null);
            }
        }
        if (this.optionImage == null) {
            this.optionImage = GameCanvas.loadImage("xuanxiang", 3, null);
        }
        this.mainCursor = 0;
        this.hintPage = 0;
        this.screenState = 1;
        this.backgroundAnimTick = 0;
        GameCanvas.previousState = 10;
        GameCanvas.state = 6;
    }

    /**
     * Static volumeBarImage and iconImages are cleared too, so every user of them must reload
     * them. The collector runs before the loader cache is released.
     */
    void releaseMenuImages() {
        if (this.hudSprite != null) {
            this.hudSprite.release();
            this.hudSprite = null;
        }
        if (this.backgroundAnim != null) {
            this.blackImage = null;
            this.backgroundAnim.release();
            this.backgroundAnim = null;
        }
        if (GameCanvas.volumeBarImage != null) {
            GameCanvas.volumeBarImage = null;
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

    /**
     * Sets previousState back to 10, the map, as loadMenuImages does when the pause menu first
     * opens.
     */
    void returnToPauseMenu() {
        GameCanvas.previousState = 10;
        GameCanvas.state = 6;
    }

    /**
     * Opens the volume dialog (state 12) with its label, remembering the current state so that
     * cancel and confirm know where to go back.
     */
    void showVolumeDialog() {
        this.volumeDialog = new ListMenu(null, GameCanvas.soundLabels, 0, 0, 1, 1, 110);
        this.updateVolumeLabel();
        this.volumeDialog.centerHorizontally();
        this.volumeDialog.centerVertically();
        this.volumeDialog.makeCurrent();
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = 12;
    }

    /**
     * Refreshes the labels of both slots from storage each time, then opens the centred load menu
     * in state 5.
     */
    void showLoadMenu() {
        for (int n = 0; n < GameCanvas.menuTexts.length; ++n) {
            this.loadSaveInfo(n);
        }
        this.slotMenu = new ListMenu(null, GameCanvas.menuTexts, 0, 0, 3, 1, 280);
        this.slotMenu.centerHorizontally();
        this.slotMenu.centerVertically();
        this.slotMenu.makeCurrent();
        GameCanvas.previousState = GameCanvas.state;
        GameCanvas.state = 5;
    }

    /**
     * Steps the sprite if canMove allows it. A blocked sprite that is not hidden may turn at
     * random through wander, unless an encounter is pending.
     */
    void updateSprite(Player sprite) {
        if (this.canMove(sprite)) {
            sprite.updatePosition();
        } else if (!sprite.hidden && !this.encounterPending) {
            this.wander(sprite, 4);
        }
    }

    /**
     * serviceRepaints waits until paint has run, so each frame is drawn before run measures how
     * long it took.
     */
    void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    void playMusic(int trackId, int volume) {
        // A volumeIndex of 0 or below plays nothing and leaves any current music alone.
        if (GameCanvas.volumeIndex <= 0) {
            return;
        }
        if (GameCanvas.bgMusic != null) {
            GameCanvas.bgMusic.stop();
            GameCanvas.bgMusic = null;
        }
        String musicFile = null;
        // Track 1 plays whatever mapMusicName holds. Track 2 is the file played while inputMode is
        // not 1.
        switch (trackId) {
            case 1: {
                musicFile = GameCanvas.mapMusicName;
                break;
            }
            case 2: {
                musicFile = "/zhandou.mid";
                break;
            }
        }
        // The volume is set after play starts, between beginChange and endChange.
        GameCanvas.bgMusic = new MusicPlayer(musicFile, -1);
        GameCanvas.bgMusic.play();
        GameCanvas.bgMusic.beginChange();
        GameCanvas.bgMusic.setVolume(volume);
        GameCanvas.bgMusic.endChange();
    }

    // Only images from the action folder are added to the cache on first load.
    public static Image loadImage(String imageName, int folderType, String paletteName) {
        Image ret = null;
        String imgPath = null;
        String paletteData = null;
        String cacheKey = null;

        // Names are lowercased. Folder type 0 is the root, 1 is /pic/, 2 joins /map and the name
        // without a slash, and 3 is /action/. The cache key adds the palette path when one is
        // given.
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
            // A key that is present with a null value is loaded again and stored under the same
            // key.
            if (GameCanvas.imageCache.containsKey(cacheKey)) {
                ret = (Image) GameCanvas.imageCache.get(cacheKey);
                if (ret == null) {
                    if (paletteName == null)
                        ret = ResourceLoader.loadImage(imgPath);
                    else
                        ret = ResourceLoader.loadImage(imgPath);
                    GameCanvas.imageCache.put(cacheKey, ret);
                }
            } else {
                if (paletteName == null)
                    ret = ResourceLoader.loadImage(imgPath);
                else
                    ret = ResourceLoader.loadImage(imgPath);
                if (folderType == 3) {
                    GameCanvas.imageCache.put(cacheKey, ret);
                }
            }
        } catch (Exception e) {
            // A failed load prints the error and returns a blank 2 by 2 image instead of throwing.
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
        return ret;
    }

    /**
     * Returns the animation for /action/<name>.act, cached in imageCache under the act path
     * followed by paletteNames as StringBuffer appends it. That is the text null when there is no
     * palette, or the array's identity string otherwise, so each palette array instance gets its
     * own cache entry.
     */
    static AnimatedSprite loadAnim(String animName, String[] imageNames, String[] paletteNames) {
        AnimatedSprite ret = null;
        String actPath = new StringBuffer().append("/action/").append(animName.toLowerCase()).append(".act").toString();
        if (GameCanvas.imageCache.containsKey(new StringBuffer().append(actPath).append(paletteNames).toString())) {
            ret = (AnimatedSprite) GameCanvas.imageCache.get(new StringBuffer().append(actPath).append(paletteNames).toString());
            // a cached animation may have had its images released; reload them
            if (ret.images == null) {
                ret.images = new Image[imageNames.length];
                for (int i = 0; i < imageNames.length; i++) {
                    if (paletteNames == null)
                        ret.images[i] = GameCanvas.loadImage(imageNames[i], 3, null);
                    else
                        ret.images[i] = GameCanvas.loadImage(imageNames[i], 3, paletteNames[i]);
                }
            }
        } else {
            ret = AnimatedSprite.load(actPath, imageNames, paletteNames);
            GameCanvas.imageCache.put(new StringBuffer().append(actPath).append(paletteNames).toString(), ret);
        }
        return ret;
    }

    /**
     * Releases every sprite after index 0, the player, then empties the sprite vectors, the image
     * cache and the loader cache. The player is kept unreleased for the next map.
     */
    static void clearCaches() {
        int numActiveElements = GameCanvas.activeSprites.size();
        for (int i = 1; i < numActiveElements; ++i) {
            ((Player) GameCanvas.activeSprites.elementAt(i)).release();
        }
        GameCanvas.activeSprites.removeAllElements();
        GameCanvas.activeUnits.removeAllElements();
        GameCanvas.allUnits.removeAllElements();
        GameCanvas.imageCache.clear();
        ResourceLoader.releaseCache();
    }

    /**
     * Picks the soft-key labels for the current state and draws them on the bottom row, first in
     * black a pixel higher, then in white on top. Anchor 0x14 is TOP | LEFT.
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
                if (quitConfirmShown) {
                    leftSoftKey = "Xác nhận";
                }
                break;
            case 5:
            case 12:
                if (previousState != 0 && previousState != -1 && state != 1) {
                    leftSoftKey = "Xác nhận";
                    rightSoftKey = "Quay lại";
                }
                break;
            case 10:
                if (!storyActive && inputMode == 1) {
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
     * Draws the map sprites in depth order. The key is y plus the animation's top offset, and kind
     * 7 sprites get -50 so they are drawn first, below everything. A selection sort puts the keys
     * in ascending order, so sprites lower on the map are drawn later and overlap those above.
     * Kind 4 sprites and sprites off screen are skipped.
     */
    private void drawSprites(Graphics g){
        int[] zOrder = new int[activeSprites.size()];
        int[] spriteIndexes = new int[activeSprites.size()];

        for (int i = 0; i < zOrder.length; i++) {
            Player sprite = (Player) activeSprites.elementAt(i);

            zOrder[i] = sprite.y + sprite.animation.topOffset;
            if (sprite.kind == 7) {
                zOrder[i] = -50;
            }

            // spriteIndexes carries the original Vector index through the sort. Drawing then looks
            // sprites up by that index.
            spriteIndexes[i] = i;
        }

        // selection sort by depth so lower sprites are drawn last
        for (int i = 0; i < activeSprites.size() - 1; i++) {
            int minVal = zOrder[i];
            int minSpriteIndex = spriteIndexes[i];
            int minIdx = i;
            for (int j = i + 1; j < activeSprites.size(); j++) {
                if (zOrder[j] < minVal) {
                    minVal = zOrder[j];
                    minSpriteIndex = spriteIndexes[j];
                    minIdx = j;
                }
            }
            zOrder[minIdx] = zOrder[i];
            zOrder[i] = minVal;

            spriteIndexes[minIdx] = spriteIndexes[i];
            spriteIndexes[i] = minSpriteIndex;
        }

        for (int i = 0; i < spriteIndexes.length; i++) {
            Player actor = (Player) activeSprites.elementAt(spriteIndexes[i]);
            if (actor.kind == ((byte) 0x4)) {
                continue;
            }
            if (isOnScreen(actor)) {
                actor.draw(g, actor.x + cameraX, actor.y + cameraY);
                // A non-zero effectType adds a marker from the task animation above the sprite:
                // part effectType - 1 at frame effectIndex, with its x taken from a quarter of the
                // sprite width minus 6 for type 1 or 10 for type 2.
                if (actor.effectType != 0) {
                    AnimatedSprite actSpr = loadAnim("task", new String[]{"task"}, null);
                    int effectPartIndex = actor.effectType - 1;
                    int totalFrameHeight = actor.animation.actions[0].frame.height;
                    int widthAdjust = 0;
                    int combinedY = actor.y + cameraY - (totalFrameHeight - actor.height) - 6;
                    switch (actor.effectType) {
                        case ((byte) 0x2):
                            widthAdjust = 10;
                            break;
                        case ((byte) 0x1):
                            widthAdjust = 6;
                            break;
                    }
                    int finalX = actor.x + cameraX + ((actor.width - widthAdjust) >> 2);
                    actSpr.draw(g, effectPartIndex, effectIndex, finalX, combinedY, false);
                }
            }
        }
    }

	/**
	 * Nothing is painted once quitRequested is set. The return prompt replaces the whole scene.
	 */
	public void paint(Graphics g) {if(!this.quitRequested) {
        g.setFont(font);
        if (showReturnPrompt) {
            g.setColor(blackColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.drawString("Phím xác nhận để quay lại", screenWidth / 2 - font.stringWidth("Phím xác nhận để quay lại") / 2, screenHeight / 2, 0);
        } else {
            drawScene(g);
            if (statusMessage != null) {
                g.setColor(colorRed);
                g.setClip(160, screenHeight + 30, 320, 50);
                g.drawString(statusMessage, 160, screenHeight + 30, 0);
            }
        }
    }
    }
    //--------------------------------------Rendering method---------------------------------------------------

    private void drawScene(Graphics g) {
        // Draws one frame in three layers: the map scene for the map and menu states, then the
        // battle wipe or battle screen chosen by inputMode, then the overlay of the current state.
        // Soft keys are added on top when DialogBox.stage is 5 or 0.
        g.setFont(font);
        if (map != null) {
            map.setCamera(-cameraX, -cameraY);
        }
        switch (state) {
            case 1:
                drawStartScene(g);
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
                if (inputMode != 0) {
                    // The volume dialog over the title (state 12 from 1) skips the map scene.
                    if (state != 12 || previousState != 1) {
                        g.setColor(blackColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // draw background
                        if (map != null) {
                            map.drawBelow(g, 0, 0);
                        }
                        // screen color effect
                        if (effectActive) {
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

                        // messageText, the same text saved as each slot's label, is drawn at the
                        // top right in yellow with a black outline.
                        if (messageText != null) {
                            drawOutlinedText(g, messageText, screenWidth - font.stringWidth(messageText) - 3, 2, blackColor, yellowColor);
                        }
                        if (storyActive) {
                            drawStory(g);
                        }
                    }
                }
                break;
        }
        // screen transition: alternating rows close in from both sides, then open again
        if (inputMode != 2 && inputMode != 3) {
            if (inputMode == 0) {
                // Closing wipe: 60 stripe rows 2 px tall from each side, interleaved. At 15 px per
                // frame it passes 335 (screen width + 1 + 14) on the 23rd frame, and then the
                // battle starts in state 9 with inputMode 2.
                wipeProgress += 15;
                g.setColor(blackColor);
                for (int i = 0; i < 120; i += 2) {
                    // left side
                    g.fillRect(0, i * 2, wipeProgress, 2);
                }
                for (int i = 1; i < 120; i += 2) {
                    // right side
                    g.fillRect(screenWidth - wipeProgress, i * 2, wipeProgress, 2);
                }
                if (wipeProgress >= (screenWidth + screenParentX + 14)) {
                    battleScene.enterBattle(0);
                    wipeProgress = screenWidth;
                    inputMode = 2;
                    state = 9;
                }
            } else if (inputMode == 4) {
                // Opening wipe: the stripes shrink from 320 by 15 per frame and reach -15 on the
                // 23rd frame. The map mode then returns and the loader cache is released.
                wipeProgress -= 15;
                g.setColor(blackColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < 120; i += 2) {
                    // left side
                    g.fillRect(0, i * 2, wipeProgress, 2);
                }
                for (int i = 1; i < 120; i += 2) {
                    // right side
                    g.fillRect(screenWidth - wipeProgress, i * 2, wipeProgress, 2);
                }
                if (wipeProgress <= -15) {
                    inputMode = 1;
                    wipeProgress = 0;
                    System.gc();
                    ResourceLoader.releaseCache();
                }
            }
        } else {
            // Modes 2 and 3 draw the battle screen over black on every frame.
            g.setColor(blackColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            battleScene.paint(g);
        }
        switch (state) {
            case 0:
                g.setColor(whiteColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawPresentation(g);
                break;
            case 2:
                drawReadingScreen(g);
                break;
            case 3:
                drawHelpText(g);
                drawSoftKeys(g);
                break;
            case 5:
                slotMenu.paint(g);
				drawSoftKeys(g);
                clipBottomStrip(g);
                break;
            case 6:
                paintPauseMenu(g);
                break;
            case 7:
                drawDialogue(g, 165, 75);
                break;
            case 8:
            case 14:
            case 15:
                // The message panel is drawn over the scene. Soft keys appear only when it waits
                // for a key, that is, when cooldown is 0 or less.
                if (actionMenu != null) {
                    if (clearBackground) {
                        g.setColor(blackColor);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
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
                // the volume bar.
                if (previousState != 0 && previousState != -1) {
                    g.setColor(blackColor);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.setColor(whiteColor);
                    g.drawString("-", screenWidth / 2 - volumeBarImage.getWidth() / 2 - 22,
                            screenHeight / 2 - volumeBarImage.getHeight() / 2 + 10, 0);
                    g.drawString("+", screenWidth / 2 + volumeBarImage.getWidth() / 2 + 5,
                            screenHeight / 2 - volumeBarImage.getHeight() / 2 + 10, 0);
                    // The image holds two stacked bars. This clip shows its lower half, drawn as
                    // the empty bar. The next draw shows the upper half, cut to volumeIndex
                    // quarters, so volumeIndex 0 to 4 runs from empty to full. For an 80 px image,
                    // level 3 gives 60 px.
                    g.setClip(screenWidth / 2 - volumeBarImage.getWidth() / 2,
                            screenHeight / 2 - volumeBarImage.getHeight() / 2,
                            volumeBarImage.getWidth(), volumeBarImage.getHeight() / 2);
                    g.drawImage(volumeBarImage, screenWidth / 2 - volumeBarImage.getWidth() / 2,
                            screenHeight / 2 - volumeBarImage.getHeight(), 0);
                    // filled part of the bar, one quarter per level
                    g.setClip(screenWidth / 2 - volumeBarImage.getWidth() / 2,
                            screenHeight / 2 - volumeBarImage.getHeight() / 2,
                            volumeIndex * volumeBarImage.getWidth() / 4,
                            volumeBarImage.getHeight() / 2);
                    g.drawImage(volumeBarImage, screenWidth / 2 - volumeBarImage.getWidth() / 2,
                            screenHeight / 2 - volumeBarImage.getHeight() / 2, 0);
                    g.drawString("Xác nhận", 0, 200, 0);
                    g.drawString("Quay lại", 300, 200, 0);
                } else {
                    g.setColor(blackColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(whiteColor);
                    g.drawString("Bật nhạc không?", screenWidth / 2 - font.stringWidth("Bật nhạc không?") / 2, screenHeight / 2, 0);
                    g.drawString("Có", 0, 220, 0);
                    g.drawString("Không", 300, 220, 0);
                }
                clipBottomStrip(g);
                break;
            case 13:
                drawLevelSelect(g);
                break;
            case 16:
                switch (menuController.subState) {
                    case -1:
                        menuController.startMenu.paint(g);
                        break;
                    case 0:
                        menuController.categoryMenu.paint(g);
						drawSoftKeys(g);
                        break;
                    case 1:
                        menuController.categoryMenu.paint(g);
						drawSoftKeys(g);
                        break;
                }
                break;
            case 17:
            case 18:
                menuController.listMenu.paint(g);
                // Quantity box. The quantity is drawn in front of 'X' and the price, and the whole
                // group is centred on x 160.
                if (MenuController.quantityOpen) {
                    drawFramedPanel(g,
                            160 - font.stringWidth("Số lượng giao dịch") / 2 - 8,
                            100, font.stringWidth("Số lượng giao dịch") + 16, 60, false);
                    ResourceLoader.drawText(g, "Số lượng giao dịch", 160 - font.stringWidth("Số lượng giao dịch") / 2, 105, 0, -1);
                    ResourceLoader.drawText(g, "X" + itemPriceTable[menuController.selectedIndex], 160 - font.stringWidth("X" + buyQuantity + "" + itemPriceTable[menuController.selectedIndex]) / 2 + font.stringWidth("" + buyQuantity), 130, 0, -1);
                    ResourceLoader.drawText(g, buyQuantity + "", 160 - font.stringWidth("X" + buyQuantity + "" + itemPriceTable[menuController.selectedIndex]) / 2, 130, -1, 0);
                    // Both arrows come from one image. The top clip shows its left half above the
                    // box, and the bottom clip shows its right half below.
                    if (MenuController.scrollArrows != null) {
                        int width = MenuController.scrollArrows.getWidth();
                        int height = MenuController.scrollArrows.getHeight();
                        g.setClip(160 - width / 4, 105 - height, width / 2, MenuController.scrollArrows.getHeight());
                        g.drawImage(MenuController.scrollArrows, 160 - width / 4, 105 - height, 0);
                        g.setClip(160 - width / 4, 155, width, height);
                        g.drawImage(MenuController.scrollArrows, 160 - 3 * width / 4, 155, 0);
                    }
                }
                if (menuController.promptMenu != null) {
                    menuController.promptMenu.paint(g);
                }
                if (effects != null) {
                    if (!MenuController.quantityOpen) {
                        effects.draw(g, hudOffsetX + screenParentX + 4,
                                screenHeight - fontHeight - 90 + 2, 0, -1);
                    }
                }
                g.setColor(yellowColor);
                // (320 - width) >> 1 centres the coin text.
                String coinText = "Tiền mặt" + coins + "xu";
                g.setClip(320 - font.stringWidth(coinText) >> 1, screenHeight - fontHeight - 3, 320, screenHeight);
                drawOutlinedText(g, coinText, 320 - font.stringWidth(coinText) >> 1, screenHeight - fontHeight - 3, blackColor, yellowColor);
				drawSoftKeys(g);
                break;
            case 19:
                g.drawImage(popupImage, 320 / 2 - popupImage.getWidth() / 2, 240 / 2 - popupImage.getHeight() / 2, 0);
                g.setColor(whiteColor);
                g.drawString("Quay lại", 280, 220, 0);
                break;
            case 20:
                intro.paint(g);
				drawSoftKeys(g);
                break;
			case 21:
			g.setColor(blackColor);
			g.fillRect(0, 0, 320, 240);
			g.drawImage(backgroundImage, 320/2, 240/2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(255, 255, 255);
            // When confirmed, three info lines are centred on x = 160 around the middle row.
            // Otherwise the exit prompt appears only if quitFromTitle is set.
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
                if (quitFromTitle) {
                    g.drawString(
                            "Xác nhận thoát",
                            160,
                            120, (Graphics.TOP | Graphics.HCENTER));
                }
            }
				break;
        }
        if (DialogBox.stage == 5 || DialogBox.stage == 0) {
            drawSoftKeys(g);
        }
    }
    //-----------------------------------------Game data operation methods----------------------------------------------

    void loadResources() {
        // Prepares the new-game cutscene: fresh coins and item counts, the backdrop and story
        // sprites, sixteen slide animations, the wrapped intro text, and the flags that start
        // drawStory and block movement.
        coins = 500;
        flagReady = false;
        delayTimer = 0;
        hpValues = null;
        mpValues = null;
        // dataSize is the item count that loadItems read.
        hpValues = new int[dataSize];
        mpValues = new int[dataSize];
        isLoaded = false;
        storyPhase = 0;
        storyScrollX = 0;
        if (backgroundImages == null){
            backgroundImages = new Image[1];
            backgroundImages[0] = loadImage("cg_7l", 3, null);
        }
        actorSprite = AnimatedSprite.load("/action/donghua.act",
                new String[]{"donghua", "zhujue", "s_xxz"}, null);
        String[] narratorImages = new String[1];
        narratorImages[0] = "zhujue";
        narratorSprite = AnimatedSprite.load("/action/zhuzjue.act", narratorImages, null);
        String[] effectNames = new String[1];
        effectNames[0] = "s_leiqie";
        // heroActor and enemyActor are drawn only in the last scenes of phase 3, from tick 170 and
        // after tick 280.
        heroActor = new Actor(14, 0);
        effectNames[0] = "s_huoqiuhuozhu";
        enemyActor = new Actor(58, 0);

        backdropImage = loadImage("cg_10", 3, null);
            noSpirits = true;
        int ptr = 0;
        // Sixteen entries, one per actors slot. Each value indexes both GameData.actionNames and
        // GameData.imageNames. The matching description lists part names separated by ';'.
        final int[] spriteNameIndices = new int[]{22, 23, 12, 13, 18,
            19, 6, 7, 28, 29,
            4, 5, 8, 9, 24, 25};
        actors = new AnimatedSprite[spriteNameIndices.length];

        while (ptr < spriteNameIndices.length) {
            String[] split = ResourceLoader.split(GameData.imageNames[spriteNameIndices[ptr]], ';');
            actors[ptr] = loadAnim(GameData.actionNames[spriteNameIndices[ptr]], split, null);
            ptr++;
        }
        String creditText = "    Xin chào, chào mừng đến Vương Quốc Tinh Linh, thế giới của các tinh linh.\n"
                + "    Ở thế giới này, tinh linh chia thành năm thuộc tính Kim, Mộc, Thủy, Hỏa, Thổ. Con người nuôi tinh linh, cùng thi đấu, hợp tác và chung sống hòa bình. Ta là Khải Nhĩ, đại sư huấn luyện cấp SSS duy nhất của Vương Quốc Tinh Linh, cũng là tiến sĩ tinh linh uy tín nhất vương quốc.\n"
                + "    Gần đây có lời đồn trên Đảo Mộng Ảo có tinh linh thuộc tính Thần Thánh, nhưng ai từng đến đó đều không trở về.\n"
                + "    Con à, là tiến sĩ tinh linh, ta phải đến đó tìm hiểu. Nếu ta gặp bất trắc...";
        // The intro text is wrapped at 232 px, and drawStory scrolls it up under the slides during
        // phase 0.
        creditLines = ResourceLoader.wrapText(creditText,
                232, font);

        storyActive = true;
        inputBlocked = true;
        flagReady = true;
        enemyFrame = 2;
    }

    /**
     * Frees the cutscene sprites, actors and text once the story ends. The backdrop and
     * backgroundImages are kept.
     */
    void releaseResources() {

        narratorSprite = null;

        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].release();
                actors[i] = null;
            }
        }
        storyTicks = 0;
        creditLines = null;
        slideIndex = 0;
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


    /**
     * The intro cutscene is a state machine. storyPhase selects the phase: 0 is credits, 1 to 3
     * are story scenes, and 4 is finished. storyTicks is the tick count within a phase.
     * animTick, enemyTick and actorTickA are per-sprite frame counters, and each call advances
     * everything by one tick.
     */
    void drawStory(Graphics g) {
        // Phase 1: the narrator walks in from the right at 2 px per tick for 49 ticks, speaks on
        // tick 50, and then the hero plays its actions from 8 onward.
        if (storyPhase == 1) {
            storyTicks++;
            ResourceLoader.drawImage(
                    g, backdropImage, screenOffsetX -240+storyScrollX , panelY / 2, 0
            );
            if (storyTicks < 50) {
                // The frame index is animTick / 2, so each frame is held for two ticks. The reset
                // test uses animTick * 2, so with a count of 8 animTick cycles 0 to 5 and draws
                // frames 0, 0, 1, 1, 2, 2.
                if ((animTick * 2) > narratorSprite.getFrameCount(6)) animTick = 0;
                else animTick++;
                narratorSprite.draw(g, 6, animTick / 2, 240+ screenOffsetX / 2-storyTicks * 2, 200 + panelY / 2, false);
            } else if (storyTicks == 50) {
                // On tick 50 the narrator stands at x 181, hero action 8 is chosen and the first
                // line of the scene is shown.
                if ((animTick * 2) > narratorSprite.getFrameCount(2)) animTick = 0;
                else animTick++;
                narratorSprite.draw(g, 2, animTick / 2, 141 + screenOffsetX / 2, 200 + panelY / 2, false);
                actorFrame = 8;
                dialog.enterScene("Nhân vật chính",
                        "Đây là Đảo Mộng Ảo sao?", 1, false
                );

            } else if (storyTicks > 50) {
                // Past stage 50 the hero plays actorFrame from 8 at full speed, one mode after
                // another. When a mode above 8 finishes, phase 2 starts with enemyFrame 3.
                // actorFrame is still incremented afterwards.
                actorSprite.draw(g, actorFrame, animTick, 140+ screenOffsetX / 2, 200 + panelY / 2, false);
                animTick++;
                if (animTick > actorSprite.getFrameCount(actorFrame)) {
                    if (actorFrame > 8) {
                        storyTicks = 0;
                        storyPhase = 2;
                        enemyFrame = 3;
                        dialog.enterScene("Nhân vật chính",
                                "Đó là......", 1, false
                        );
                    }
                    animTick = 0;
                    actorFrame++;
                }
            }

        } else if (storyPhase == 2) {
            // Phase 2 scrolls the sky and both sprites right by 1 px per tick. The `<= 80` test
            // leaves storyScrollX at 81 when the scroll ends.
            if (storyScrollX <= 80) {
                storyScrollX++;
                ResourceLoader.drawImage(
                        g, backdropImage, screenOffsetX -240+storyScrollX , 0 + panelY / 2, 0
                );
                if ((animTick * 2) > narratorSprite.getFrameCount(2)) animTick = 0;
                else animTick++;
                narratorSprite.draw(g, 2, animTick >> 1, 140+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                if (enemyTick > actorSprite.getFrameCount(enemyFrame))
                    enemyTick = 0;
                else
                    enemyTick++;
                actorSprite.draw(g, enemyFrame, enemyTick, -40+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
            } else {
                ResourceLoader.drawImage(
                        g, backdropImage, screenOffsetX -240 +storyScrollX , 0 + panelY / 2, 0
                );

                // On the first tick after the scroll the creature's line is shown and the frame
                // counters restart.
                if (storyTicks == 0) {
                    dialog.enterScene("Thần thú",
                            "Kanimi! Kanimi!", 0, false);
                    ResourceLoader.drawImage(
                            g, backdropImage, screenOffsetX -240 +storyScrollX , 0 + panelY / 2, 0
                    );

                    if ((animTick * 2) > narratorSprite.getFrameCount(2)) animTick = 0;
                    else animTick++;
                    narratorSprite.draw(g, 2, animTick >> 1, 140 + screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick >> 1, -40+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    resetAnimState();
                }
                storyTicks++;
                if (storyTicks < 80) {
                    if ((animTick * 2) > narratorSprite.getFrameCount(2)) animTick = 0;
                    else animTick++;
                    narratorSprite.draw(g, 2, (animTick >> 1), 140 + screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    if (enemyTick > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick , -40+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                } else if (storyTicks == 80) {
                    dialog.enterScene("Nhân vật chính",
                            "Trông nó đáng ghét quá, bẩn bựa thật!", 1, false
                    );
                    if ((animTick * 2) > narratorSprite.getFrameCount(2))
                        animTick = 0;
                    else
                        animTick++;
                    narratorSprite.draw(g, 2, (animTick >> 1), 140 + screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame)) {
                        enemyTick = 0;
                    } else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, (enemyTick >> 1), -40+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    enemyFrame = 2;
                    resetAnimState();

                } else {
                    // Past stage 80 the hero plays mode 10 once. When it finishes, phase 3 starts
                    // with actorFrame 0 and the stage reset.
                    if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick >> 1, -40+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    actorSprite.draw(g, 10, animTick, 140 + screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);
                    animTick++;
                    if (animTick > actorSprite.getFrameCount(10)) {
                        storyPhase = 3;
                        storyTicks = 0;
                        actorFrame = 0;
                        resetAnimState();
                        dialog.enterScene("Nhân vật chính",
                                "Xuất trận đi! Cửu Vĩ! Đừng để nó chạy!", 1, false
                        );
                    }

                }

            }
        } else if (storyPhase == 3) {
            // storyScrollX carries on from 81 to 160. The enemy stays at x 80 while the hero
            // slides left from x 219 to x 140.
            if (storyScrollX - 80 < 80) {
                storyScrollX++;
                ResourceLoader.drawImage(
                        g, backdropImage, screenOffsetX -240 + storyScrollX , 0 + panelY / 2, 0
                );
                if ((animTick * 2) > narratorSprite.getFrameCount(2)) animTick = 0;
                else animTick++;
                narratorSprite.draw(g, 2, animTick >> 1, 140+ screenOffsetX / 2 + storyScrollX, 200 + panelY / 2, false);

                if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame))
                    enemyTick = 0;
                else
                    enemyTick++;
                actorSprite.draw(g, enemyFrame, (enemyTick >> 1), 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame))
                    actorTickA = 0;
                else
                    actorTickA++;
                actorSprite.draw(g, actorFrame, actorTickA >> 1, 260+ screenOffsetX / 2 -storyScrollX, 200 + panelY / 2, false);

            } else if (storyScrollX - 80 == 80) {
                // On the frame after the scroll ends, the creature switches to action 4, the hero
                // to action 1, and the attack order is shown.
                storyScrollX++;
                ResourceLoader.drawImage(
                        g, backdropImage, screenOffsetX -240 + storyScrollX , panelY / 2, 0
                );
                if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame)) {
                    enemyTick = 0;
                } else {
                    enemyTick++;
                }
                actorSprite.draw(g, enemyFrame, enemyTick >> 1, 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame)) {
                    actorTickA = 0;
                } else
                    actorTickA++;
                actorSprite.draw(g, actorFrame, (actorTickA >> 1), 260+ screenOffsetX / 2 -storyScrollX, 200 + panelY / 2, false);
                enemyFrame = 4;
                actorFrame = 1;
                resetAnimState();
                dialog.enterScene("Nhân vật chính", "Cửu Vĩ! Dùng Lôi Thiết!", 1, false);
            } else {
                ResourceLoader.drawImage(
                        g, backdropImage, screenOffsetX -240 + storyScrollX , 0 + panelY / 2, 0
                );
                storyTicks++;
                // From here storyTicks times the fight. The lines change at 50, 130 and 170, the
                // hero moves right 1 px per tick between 130 and 170, and heroActor plays between
                // 170 and 280.
                if (storyTicks < 50) {
                    if ((enemyTick * 2) > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, (enemyTick >> 1), 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                    if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame))
                        actorTickA = 0;
                    else
                        actorTickA++;
                    actorSprite.draw(g, actorFrame, actorTickA / 2, 260+ screenOffsetX / 2 -storyScrollX, 200 + panelY / 2, false);
                } else if (storyTicks == 50) {
                    enemyFrame = 11;
                    resetAnimState();
                    dialog.enterScene("Nhân vật chính", "Hahaha! Cháy khét rồi!", 1, false);

                } else if (storyTicks > 50 && storyTicks < 130) {
                    if (enemyTick > actorSprite.getFrameCount(enemyFrame)) {
                        enemyTick = 0;
                    } else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick, 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                    if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame))
                        actorTickA = 0;
                    else
                        actorTickA++;
                    actorSprite.draw(g, actorFrame, actorTickA / 2, 260+ screenOffsetX / 2 -storyScrollX, 200 + panelY / 2, false);
                } else if (storyTicks == 130) {
                    enemyFrame = 6;
                    actorFrame = 0;
                    resetAnimState();
                    dialog.enterScene("Nhân vật chính", "Á! Nó nổi giận rồi! Đừng sợ! Chiến đấu thôi!", 1, false);
                } else if (storyTicks > 130 && storyTicks < 170) {
                    if (enemyTick > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick, 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                    if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame))
                        actorTickA = 0;
                    else
                        actorTickA++;
                    actorSprite.draw(g, actorFrame, actorTickA / 2, 260+ screenOffsetX / 2 -storyScrollX + storyTicks - 130, 200 + panelY / 2, false);
                } else if (storyTicks == 170) {
                    actorFrame = 7;
                    resetAnimState();
                    dialog.enterScene("Nhân vật chính", "Cửu Vĩ!!!", 1, false);
                } else if (storyTicks > 170 && storyTicks < 280) {
                    if (enemyTick > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;
                    actorSprite.draw(g, enemyFrame, enemyTick, 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                    if ((actorTickA * 2) > actorSprite.getFrameCount(actorFrame))
                        actorTickA = 0;
                    else
                        actorTickA++;
                    actorSprite.draw(g, actorFrame, actorTickA / 2, 260+ screenOffsetX / 2 -storyScrollX + 170 - 130, 200 + panelY / 2, false);
                    heroActor.draw(g, 0, 260+ screenOffsetX / 2 -storyScrollX + 170 - 130, 200 + panelY / 2);
                    short maxFrameCount = heroActor.anim.actions[0].count;
                    if (storyTicks == 220)
                        dialog.enterScene("Nhân vật chính", "Bạn muốn làm gì?", 1, false);
                    // heroActor loops its last frames: once past maxFrameCount - 2 its counter
                    // steps back by 2.
                    if (heroActor.animCounter > maxFrameCount - 2) {
                        heroActor.animCounter -= 2;
                    } else
                        heroActor.animCounter++;
                } else if (storyTicks == 280) {
                    enemyFrame = 6;
                } else {


                    actorSprite.draw(g, actorFrame, 22, 260+ screenOffsetX / 2 -storyScrollX + 170 - 130, 200 + panelY / 2, false);
                    actorSprite.draw(g, enemyFrame,
                            enemyTick, 40+ screenOffsetX / 2, 200 + panelY / 2, false);
                    if (enemyTick > actorSprite.getFrameCount(enemyFrame))
                        enemyTick = 0;
                    else
                        enemyTick++;

                    if (enemyActor.animCounter < enemyActor.anim.actions[0].count - 1) {
                        enemyActor.animCounter++;
                    }
                    enemyActor.draw(g, 0, 300+ screenOffsetX / 2 -storyScrollX,
                            200 + panelY / 2);
                    // The intro ends 20 ticks after stage 280. releaseResources runs before the last
                    // line is shown and start.s is run. drawStory has no branch for storyPhase 4, so
                    // after this it draws nothing.
                    if (storyTicks >= 300) {
                        releaseResources();
                        storyTicks = 0;
                        storyActive = false;
                        storyPhase = 4;
                        dialog.enterScene("Nhân vật chính", "Đừng qua đây! Cha ơi! Cứu con!!!", 1, false);
                        dialog.loadScript("start.s");
                    }


                }
            }
        } else if (storyPhase == 0) {
            int period = 50;
            int slideTicks = 3;
            // Phase 0 shows the credits. The intro text scrolls up 1 px per tick from y 200 with
            // 18 px per line, clipped to the band from y 120 to 210, under the sliding image pair.
            g.setClip(0, 0, 320, 240);
            g.setColor(whiteColor);
            g.fillRect(0, 0, 320, 240);
            ResourceLoader.drawImage(
                    g, backgroundImages[0], 0 , 0, 0
            );
            if (storyTicks < 8*period) {

                // For the first 3 ticks of each period the two images slide in 30 px per tick,
                // from the left and from x 320. After that both sit at x 120 + 40. From tick 7 of
                // the period, index slideIndex + 1 is drawn.
                actors[(storyTicks % period > slideTicks + 3 ? slideIndex + 1 : slideIndex)].draw(g, 0, (storyTicks % period > slideTicks ? 120 : (storyTicks % period) * 30)+ screenOffsetX / 2, 140 + panelY / 2, false);
                actors[(storyTicks % period > slideTicks + 3 ? slideIndex + 1 : slideIndex)].draw(g, 0, (storyTicks % period > slideTicks ? 120 : 320 - (storyTicks % period) * 30)+ screenOffsetX / 2, 140 + panelY / 2, false);
                g.setClip(0, 0, 320, 240);
                g.setClip(0, 120, 320, (int) (100 * 0.9f));

                for (short lineNo = 0; lineNo < creditLines.length; lineNo++)
                    ResourceLoader.drawText(g, creditLines[lineNo], 10+ screenOffsetX / 2, 240 + panelY / 2 - storyTicks + lineNo * 18, 0, -1);
            }
            storyTicks++;
            // Every 50 ticks the slide pair advances by two. If slideIndex starts at 0 it reaches
            // 14 at tick 350, and the switch to phase 1 fires at tick 400, which matches the 8 *
            // period drawing limit.
            if (storyTicks % period == 0) {
                if (slideIndex >= 14) {
                    storyTicks = 0;
                    idleSpacing = 0;
                    coins = 500;
                    flagReady = false;
                    delayTimer = 0;
                    hpValues = null;
                    mpValues = null;
                    // Zero-filled arrays sized dataSize replace the old ones, together with the
                    // starting coins of 500.
                    hpValues = new int[dataSize];
                    mpValues = new int[dataSize];

                    storyPhase = 1;
                    dialog.showMessage("Đừng đến tìm ta!", 3000, true, true, false);
                } else {
                    slideIndex += 2;
                }
            }
        }

        // 绘制"跳过"按钮
        if (storyPhase == 0) {
            g.setColor(blackColor);
            g.setClip(0, 0, 320, 240);
            String text = "Bỏ qua";
            g.drawString(
                    text, 320 - font.stringWidth(text),
                    200+20, 0
            );
        }
    }

    void drawReadingScreen(Graphics g) {
        g.setColor(blackColor);
        g.fillRect(0, 0, 320, 240);
        // Only the black fill is drawn until dialog.endLine is positive. pageLines must be non-null
        // from then on.
        if (dialog.endLine <= 0){
            return;
        }
        // The page text goes in rows 30 px apart, and three dots bob with readTick modulo 4, 3 and
        // 5.
        for (int i = 0; i < pageLines.length; i++) {
            ResourceLoader.drawText(g, pageLines[i], 5, 10 + i * 30, 0xFF00FFDD, 0x0);
        }

        // 添加加载提示
        g.setColor(0xFF00FFDD);
        ResourceLoader.drawText(g, "Đang đọc", 130, 160,
                0xFF00FFDD, -1
        );

        ResourceLoader.drawText(g, "。", 190, 160 - readTick % 4,
                0xFF00FFDD, -1
        );
        ResourceLoader.drawText(g, "。", 200, 160 - readTick % 3, 0xFF00FFDD, -1);
        ResourceLoader.drawText(g, "。", 210, 160 - readTick % 5 + 1, 0xFF00FFDD, -1);
        // scrollX is written inside the draw call below. It moves +8 px per call while
        // scrollFrame is 0 and −8 px after that. Starting from −320, the first rightward pass
        // ends after about 100 calls, and the sprite then drops to y 220.
        if (scrollX > 480 || scrollX < -320) {
            scrollFrame++;
            scrollY = 220;
        }
        readTick++;

        loadingAnimation.draw(g, scrollFrame % 2, readTick % 4,
                scrollX = scrollFrame == 0 ? scrollX + 8 : scrollX - 8,
                scrollY, false
        );

    }

    // 绘制底部对话框，包括人名、边框、角色动画和逐字显示的对话文本
    void drawDialogue(Graphics g, int boxY, int boxH) {
        int nameX;
        // A right-aligned name ends at x 302. A left-aligned name starts at x 18.
        if (alignRight) {
            nameX = 302 - font.stringWidth(speakerName);// 对齐右侧
        } else {
            nameX = 18;
        }
        // delayTimer picks the portrait frame, taken modulo the animation's frame count.
        delayTimer++;
        // For the first 5 calls the panel and name slide in from the speaker's side by (5 −
        // slideInStep) * 48 px. That is 240 px on the first call and 48 px on the fifth. The
        // portrait moves 80 px per step.
        if (slideInStep < 5) {
            // 对话框滑入
            drawOutlinedText(g, speakerName, !alignRight ? nameX + (5 - slideInStep) * 48 : nameX - (5 - slideInStep) * 48, 165 - font.getHeight(), whiteColor, blackColor);
            drawFramedPanel(
                    g, !alignRight ? (5 - slideInStep) * 48 : -(5 - slideInStep) * 48
                    , 165, 320, 75, true
            );
            if (speakerAnim != null)
                speakerAnim.draw(g, delayTimer % speakerAnim.frameCount
                        , !alignRight ? 200 - (5 - slideInStep) * 80 : 30 + (5 - slideInStep) * 80, 225, false
                );
        } else {
            // 绘制人名
            drawOutlinedText(g, speakerName, nameX, 165 - font.getHeight(), whiteColor, blackColor);
            // 绘制对话框
            drawFramedPanel(
                    g, 0
                    , 165, 320, 75, true
            );
            if (speakerAnim != null)
                speakerAnim.draw(g, delayTimer % speakerAnim.frameCount
                        , !alignRight ? 280 : 30, 225, false
                );

            //显示对话在框内
            int startX = alignRight ? 70 : 18;
            // Centres two rows of fontHeight + 2 in the box: with boxH 75 and fontHeight 16, (75 -
            // 36) >> 1 = 19, so startY is 165 + 20 = 185.
            int startY = boxY + ((boxH - (fontHeight + 2 << 1)) >> 1) + 1;
            g.setClip(startX, startY, 320, 50);
            g.setColor(blackColor);

            // typingStage 0 types line lineIndex, 1 types the next line, and 2 shows both.
            // charIndex is the number of characters shown, one more per call.
            if (typingStage == 0) {//逐字显示第一行
                int lineIndex = this.lineIndex;
                int lineLen = speechLines[lineIndex].length();

                if (charIndex <= lineLen - 1) {

                    charIndex++;
                    g.drawString(
                            TextWrapper.clampSubstring(speechLines[lineIndex], 0, charIndex), alignRight ? startX + 20 : startX, startY + (lineIndex - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT
                    );

                } else {
                    typingStage++;
                    charIndex = 0;
                }
            }
            if (typingStage == 1) {//输出第一行并逐字输出第二行
                //重复输出第一行
                g.drawString(
                        speechLines[lineIndex], alignRight ? startX + 20 : startX, startY + (lineIndex - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT
                );
                // With only one line left the box stops after that line. The return also skips the
                // slideInStep increment at the end.
                if (speechLines.length - lineIndex < 2) {
                    lineDone = true;
                    return;
                }
                //显示第二行
                int nextLineIndex = lineIndex + 1;
                int nextLineLen = speechLines[nextLineIndex].length();
                if (charIndex <= nextLineLen - 1) {
                    charIndex++;
                    g.drawString(
                            TextWrapper.clampSubstring(speechLines[nextLineIndex], 0, charIndex), startX, startY + (nextLineIndex - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    typingStage++;
                    charIndex = 0;
                }
            }
            if (typingStage == 2) {
                //两行全部显示
                lineDone = true;
                for (byte d = 0; d < 2; d++) {
                    if (alignRight && d == 0)
                        g.drawString(
                                speechLines[lineIndex + d], startX + 20, startY + (lineIndex + d - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT
                        );
                    else
                        g.drawString(
                                speechLines[lineIndex + d], startX, startY + (lineIndex + d - lineIndex) * fontHeight, Graphics.TOP | Graphics.LEFT
                        );
                }

            }

        }
        // Counts calls for the slide-in. Once it reaches 5 the box stays in place and the text
        // starts typing.
        slideInStep++;
    }

    private void drawSkillScreen(Graphics g) {// 菜单主绘制函数
        menuAnim.draw(g, 9, 0, 160, 120 + 243 / 2, false);
        spiritAnimTick++;
        if ((spiritAnimTick / 2) > menuFrames[spiritCursor].frameCount - 1)
            spiritAnimTick = 0;
        menuFrames[spiritCursor].draw(g, spiritAnimTick / 2, 155, 100, false
        );

        g.setClip(0, 0, 320, 240);
        // Skills are shown in two columns 87 px apart and rows 24 px apart, so slot 3 sits at
        // (167, 155). Slots holding −1 are empty and are skipped.
        for (short slot = 0; slot < inventory.get(spiritCursor).getSkills().length; slot++) {
            //道具

            if (inventory.get(spiritCursor).getSkill(slot) != -1)
                ResourceLoader.drawText(g, Actor.names[inventory.get(spiritCursor).getSkill(slot)], 80 + slot % 2 * 87, 131 + (slot / 2) * 24, -1, 0);


        }

        //显示简介
        if (inventory.get(spiritCursor).getSkill(cursorIndex) != -1) {
            // The selected slot is drawn again in the highlight colour, and its description is
            // wrapped at 150 px below the skills.
            ResourceLoader.drawText(g, Actor.names[inventory.get(spiritCursor).getSkill(cursorIndex)], 80 + cursorIndex % 2 * 87, 131 + (cursorIndex / 2) * 24, 0xffff0000, 0);


            String[] descLines = ResourceLoader.wrapText(Actor.descriptions[inventory.get(spiritCursor).getSkill(cursorIndex)], 150, font);
            // The clip holds about two 20 px lines. Longer descriptions scroll on delayTimer, so 3
            // lines cycle every 60 ticks.
            g.setClip(85, 190, 150, 39);
            for (byte row = 0; row < descLines.length; row++)
                ResourceLoader.drawText(g, descLines[row], 84, 190 + row * 20 - (descLines.length > 2 ? delayTimer % (descLines.length * 20) : 0), -1, 0);
        }


        g.setClip(0, 0, 320, 240);

        //帮助页
        if (hintPage == 0) {
            // The hint at the top follows hintPage. Page 1 adds a double frame around the spirit
            // view, and page 2 around the skill list.
            g.setClip(74, 10, 173
                    , 20);
            String txt = "Nhấn phím 8 để vào tùy chọn giao diện.";
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        } else if (hintPage == 1) {
            g.drawRect(73, 5, 173
                    , 122);
            g.drawRect(74, 6, 171
                    , 120);
            g.setClip(74, 10, 173, 20);
            String txt = "Phím 4/6 đổi tinh linh đang xem.";
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        } else if (hintPage == 2) {
            g.drawRect(73, 125, 173
                    , 112);
            g.drawRect(74, 126, 171
                    , 110);
            g.setClip(74, 10, 173, 20);

            String txt = "Nhấn phím mềm phải để quay lại";
            drawScrollingText(g, 160 - font.stringWidth(txt) / 2 + 0, 10, 130, txt);
        }
    }
//</editor-fold>

    private void drawItemScreen(Graphics graphics) {
        // background
        int panelHeight = 243;
        // Item tab: the shown spirit and its grade on top, and the codex list in a 140 by 80 box
        // below.
        int x = 90;
        int y = 145;

        menuAnim.draw(graphics, 8, 0, 160, 120 + panelHeight / 2, false);
        spiritAnimTick++;
        if ((spiritAnimTick / 2) > menuFrames[spiritCursor].frameCount - 1) {
            spiritAnimTick = 0;
        }
        menuFrames[spiritCursor].draw(graphics, spiritAnimTick / 2, 155, 100, false);
        graphics.setClip(x, y, 140, 80);

        // The highlight row is cursorIndex % 4, and the list moves up a page of four rows at a
        // time: with lineHeight 18, cursorIndex 5 draws the list at 145 - 80 = 65 and the bar at
        // 165.
        graphics.fillRect(x, y + (cursorIndex % 4) * (lineHeight + 2), 140, lineHeight);
        if (Codex.count() > 0) {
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
        // The grade text comes from levelNames at infusions / 10, capped at the last grade: 25
        // infusions gives index 2 and 90 gives 6. A value of -1 shows the no-grade text.
        if (inventory.get(spiritCursor).getInfusions() != -1) {
            graphics.setColor(-1);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawString(levelNames[inventory.get(spiritCursor).getInfusions() / 10 >= levelNames.length ? levelNames.length - 1 : inventory.get(spiritCursor).getInfusions() / 10], 150, 112, 0); // vẽ cấp độ
        } else {
            graphics.setColor(-1);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawString("Ch\u01b0a bi\u1ebft g\u00ec", 150, 112, 0);
        }
    }

    /**
     * Moves the player one step in direction and handles what the new spot means. A script tied to
     * the cell under the player's centre runs when the player first enters that cell while
     * DialogBox.stage is 5. If canMove allows, the step goes on; if not, a sidestep from
     * findOpenDir is tried. Any successful step recentres the camera.
     */
    private void moveSprite(int direction) {
        player.move(direction);
        int centerX = player.x + player.animation.width / 2;
        int centerY = player.y + player.animation.height / 2;
        String script = dialog.getEntry(centerX / map.tileWidth, centerY / map.tileHeight);
        int cell = cellIndex(centerX, centerY);
        if (lastCell != cell && DialogBox.stage == 5 && script != null) {
            dialog.loadScript(script);
        }
        lastCell = cell;
        player.requestedDirection = direction;
        byte movedDirection = -1;
        if (canMove(player)) {
            sidestepLatched = false;
            movedDirection = player.direction;
            player.move(player.requestedDirection);
        } else {
            // blocked: try once to slide sideways around the obstacle
            if (script == null && !pendingUse && !encounterPending) {
                // sidestepLatched holds the sidestep: findOpenDir runs only on the first blocked
                // call, and later blocked calls reuse pickedDir until a move succeeds and clears
                // the latch.
                if (!sidestepLatched) {
                    pickedDir = findOpenDir();
                    sidestepLatched = true;
                    player.setFacing(pickedDir);
                }
            } else {
                pickedDir = -1;
            }
            if (pickedDir == -1) {
                player.move(player.requestedDirection);
            } else {
                player.move(pickedDir);
                player.setFacing(pickedDir);
                if (canMove(player)) {
                    movedDirection = player.direction;
                }
            }
        }
        if (movedDirection != -1) {
            refreshCamera();
        }
    }

    /**
     * Repeats one held direction per tick, testing up, right, left and then down, so with several
     * flags set only the first one moves.
     */
    private void handleHeldKeys() {
        if (upKeyHeld) {
            moveSprite(0);
        } else if (rightKeyHeld) {
            moveSprite(3);
        } else if (leftKeyHeld) {
            moveSprite(2);
        } else if (downKeyHeld) {
            moveSprite(1);
        }
    }

    /**
     * Returns false when an exit is pending, when the next box leaves the map, when any covered
     * tile is impassable, or on contact with another sprite. It also writes pendingUse,
     * pendingItemName and encounterSpriteName as side effects.
     */
    boolean canMove(Player sprite) {
        if (encounterPending) {
            return false;
        }
        if (sprite.equals(player)) {
            pendingUse = false;
        }
        int spriteX = sprite.x;
        int spriteY = sprite.y;
        int nextX = spriteX + sprite.velocityX;
        int nextY = spriteY + sprite.velocityY;
        int width = sprite.animation.width;
        int height = sprite.animation.height;
        // The next box must lie strictly inside the map. Covered tiles run from the first to the
        // last column and row inclusive: with 16 px tiles, x 30 and width 20 span columns 1 to 3.
        if (nextX > 0 && nextY > 0 && nextX + width < map.width && nextY + height < map.height) {
            int firstCol = nextX / map.tileWidth;
            int firstRow = nextY / map.tileHeight;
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
                Player other = (Player) activeSprites.elementAt(n);
                // Another sprite blocks only if it is not kind 4, 5 or 7. A kind 0 sprite counts
                // only when it is the player.
                if (!other.equals(sprite) && (other.kind != 0 || other.equals(player)) && other.kind != 4 && other.kind != 5 && other.kind != 7) {
                    if (other.collidesWith(sprite) || other.collides(nextX, nextY, sprite.animation.width, sprite.animation.height)) {
                        if (sprite.equals(player)) {
                            // Contact with a kind 1 sprite in mode 5 sets encounterPending once;
                            // while it stays set, canMove returns false at its first check for
                            // every sprite.
                            if (other.kind == 1 && !encounterPending && DialogBox.stage == 5) {
                                encounterPending = true;
                                other.triggered = true;
                                encounterSpriteName = other.name;
                                if (other.script != null) {
                                    dialog.loadScript(other.script);
                                }
                            }
                            // Kinds 2, 3 and 6 can be used: touching one records it for the
                            // confirm key.
                            if (other.kind == 2 || other.kind == 3 || other.kind == 6) {
                                pendingUse = true;
                                pendingItemName = other.name;
                            }
                            return false;
                        }
                        if (other.equals(player)) {
                            if (sprite.kind == 1 && !encounterPending && DialogBox.stage == 5) {
                                encounterPending = true;
                                sprite.triggered = true;
                                encounterSpriteName = sprite.name;
                                if (sprite.script != null) {
                                    dialog.loadScript(sprite.script);
                                }
                            } else if (sprite.kind != 2) {
                                pendingUse = true;
                                pendingItemName = sprite.name;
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

    /**
     * Rewrites the dialog's label as the prefix plus the percentage, for example 75 at volumeIndex
     * 3. volumeDialog must exist when this is called.
     */
    private void updateVolumeLabel() {
        String volumeText = "" + volumeSteps[volumeIndex];
        soundLabels[0] = "\u00c2m l\u01b0\u1ee3ng:";
        volumeDialog.items[0] = soundLabels[0] + volumeText;
    }

    /**
     * With baseOdds 4, about one call in four turns the sprite. The second roll returns early
     * unless it divides by baseOdds, and the new direction is rolled again until it differs from
     * the current one.
     */
    void wander(Player sprite, int baseOdds) {
        int newDir = ResourceLoader.random(0, 1000) % 4;
        if (ResourceLoader.random(0, 1000) % baseOdds != 0) {
            return;
        }
        while (newDir == sprite.direction) {
            newDir = ResourceLoader.random(0, 1000) % 4;
        }
        sprite.move(newDir);
    }

    // looks for a free lane beside the player to slide around an obstacle
    private int findOpenDir() {
        int step = 32;
        // Facing left or right, it tests points 16 and 32 px above and below the centre, both in
        // place and 16 px ahead, and prefers up (0) over down (1).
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

            // Facing up or down, it tests points 16 and 32 px to the left and right, both in place
            // and 16 px ahead, and prefers left (2) over right (3). -1 means no lane was found.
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

    /**
     * Row-major cell number. With 16 px tiles and 20 columns, (40, 70) is row 4, column 2, which
     * gives 82.
     */
    int cellIndex(int px, int py) {
        return py / map.tileHeight * map.columns + px / map.tileWidth;
    }

    /**
     * Copies the collision box of action 0, moved to the sprite's position, into the bounds fields
     * that isOnScreen reads.
     */
    private void setSpriteBounds(Player sprite) {
        int frame = 0;
        sprite.boundsWidth = sprite.animation.actions[frame].collisionBox.width;
        sprite.boundsHeight = sprite.animation.actions[frame].collisionBox.height;
        sprite.boundsX = sprite.x + sprite.animation.actions[frame].collisionBox.x;
        sprite.boundsY = sprite.y + sprite.animation.actions[frame].collisionBox.y;
    }

    /**
     * Tests whether the collision box overlaps the 320 by 240 view at (-cameraX, -cameraY); with
     * cameraX -100 the visible x range is 100 to 419. Math.abs gives -camera here because the
     * camera offsets are 0 or negative.
     */
    private boolean isOnScreen(Player sprite) {
        setSpriteBounds(sprite);
        if (sprite.boundsX + sprite.boundsWidth >= Math.abs(cameraX)
                && sprite.boundsY + sprite.boundsHeight >= Math.abs(cameraY)
                && sprite.boundsX < Math.abs(cameraX) + 320
                && sprite.boundsY < Math.abs(cameraY) + 240) {
            return true;
        }
        return false;
    }

    /**
     * Centres the view on the player and clamps it to the map. On an 800 px wide map, a player
     * centre at 700 asks for 540, which is clamped to 480, so cameraX becomes -480. A map smaller
     * than the screen clamps to 0.
     */
    void centerCamera() {
        int targetX = 0;
        int targetY = 0;
        targetX = player.x + (player.animation.width / 2) - 160;
        targetY = player.y + (player.animation.height / 2) - 120;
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
        cameraX = -targetX;
        cameraY = -targetY;
    }

    void refreshCamera() {
        player.updatePosition();

        centerCamera();
    }

    /**
     * Builds the description panel for a list: type 1 from entryKinds, 2 from slotIds, 3 from the
     * shop's itemIds (shop only), and 4 from messages, with an empty panel when that message is
     * null.
     */
    void showItemInfo(int type, int idx) {
        switch (type) {
            case 1: {
                effects = new EffectList(itemNames[entryKinds[idx]] + "X" + hpValues[entryKinds[idx]] + "; " + itemDescriptions[entryKinds[idx]], 88, 50, font.getHeight(), 1, font);
                break;
            }
            case 2: {

                if (slotIds != null) {
                    effects = new EffectList(itemNames[slotIds[idx]] + " X " + mpValues[slotIds[idx]] + "\n" + itemDescriptions[slotIds[idx]], screenWidth - 60, 60, font.getHeight(), 1, font);
                }
                break;
            }
            case 3: {
                if (menuController.menuType == 0) {
                    effects = new EffectList(itemDescriptions[itemIds[idx]], screenWidth - 10, 60, font.getHeight(), 1, font);
                }
                break;
            }
            case 4: {

                if (messages[idx] != null) {
                    effects = new EffectList(messages[idx], 115, 56, font.getHeight(), 1, font);
                    break;
                }
                effects = new EffectList("", 115, 56, font.getHeight(), 1, font);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Type 0 returns to the title, and type 1 tears the game down without opening it. Both drop
     * the map, images, sprites, caches, dialogue lines and the spirit list. Any other type only
     * calls dialog.execute.
     */
    void resetGame(int type) {
        if (type != 0 && type != 1) {
            dialog.execute();
        } else {
            menuController.background = null;
            menuController.foreground = null;
            menuController.overlay = null;
            tileImage = null;
            resourceName = null;
            tempImage = null;
            map = null;
            ResourceLoader.releaseCache();
            if (type == 0) {
                if (bgMusic != null) {
                    bgMusic.stop();
                }
                loadImages();
            }
            releaseMenuImages();
            messageLines = null;
            clearCaches();
            DialogBox.lines.removeAllElements();
            dialog.lineNo = 0;
            dialog.pendingText = " ";
            imageCache.clear();
            spiritList.removeAllElements();
        }
    }

    /**
     * Direct table read with no range check. row is the item index and col the stat column.
     */
    static int itemStat(int row, int col) {
        return itemTable[row][col];
    }

    /**
     * Same as itemStat for enemyStats, where row is the enemy index.
     */
    static int baseStat(int row, int col) {
        return enemyStats[row][col];
    }

    /**
     * Draws the pause menu: the tab header and the page of the current tab, then the opening or
     * closing animation over them, then any popup on top.
     */
    public void paintPauseMenu(Graphics graphics) {

        if (quitConfirmShown) {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(blackColor);
            graphics.fillRect(0, 0, 320, 240);
            graphics.setColor(whiteColor);
            graphics.drawString("X\u00e1c nh\u1eadn quay l\u1ea1i?", 160 - font.stringWidth("M\u1eb9 ng\u01b0\u01a1i"), 120, 0);
        } else {

            int panelHeight = 243;
            int panelWidth = 182;
            graphics.setClip(0, 0, 320, 240);

            graphics.drawImage(blackImage, 160 - panelWidth / 2, 120 - panelHeight / 2 + 2, 0);

            switch (mainCursor) {
                case 0: {
                    menuAnim.draw(graphics, mainCursor, 0, 160, 120 - panelHeight / 2 + 5, false);
                    drawSpiritDetails(graphics);
                    break;
                }
                case 1: {
                    menuAnim.draw(graphics, mainCursor, 0, 160, 120 - panelHeight / 2 + 5, false);
                    drawItemScreen(graphics);
                    break;

                }
                case 2: {
                    menuAnim.draw(graphics, mainCursor, 0, 160, 120 - panelHeight / 2 + 5, false);
                    drawSkillScreen(graphics);
                    break;
                }
                case 3: {
                    menuAnim.draw(graphics, mainCursor, 0, 160, 120 - panelHeight / 2 + 5, false);

                    drawSystemTab(graphics);
                    break;
                }
                default:
                    break;
            }
            // State 1 plays the animation forward at half speed and returns to 0 once
            // backgroundAnimTick reaches 2 * frameCount - 1 (9 for 5 frames). State 2 plays it
            // backward and hands over to state 1 when the tick drops below 0.
            if (this.screenState == 1) {
                this.backgroundAnim.draw(graphics, (this.backgroundAnimTick / 2), 160 - this.backgroundAnim.width / 2, 120 - this.backgroundAnim.height / 2 - (2), false);
                this.backgroundAnimTick++;
                if (this.backgroundAnimTick >= 2 * this.backgroundAnim.frameCount - 1) {
                    this.screenState = 0;
                }
            } else if (this.screenState == 2) {
                this.backgroundAnim.draw(graphics, (this.backgroundAnimTick / 2), 160 - this.backgroundAnim.width / 2, 120 - this.backgroundAnim.height / 2 - (2), false);
                this.backgroundAnimTick--;
                if (this.backgroundAnimTick < 0) {
                    this.screenState = 1;
                }
            }
            if (this.pausePopupMenu != null) {
                this.pausePopupMenu.paint(graphics);
            }
        }
    }

    /**
     * Pause keys go first to an open popup, then to the back-to-title question, then to the
     * handler of the current tab. The system tab's own keys are handled here: left and right
     * change tab, up and down pick one of five entries, and confirm acts on the entry.
     */
    void handlePauseMenuKeys() {

        if (pausePopupMenu != null) {
            this.pausePopupMenu.handleInput();

        } else {
            if (quitConfirmShown) {

                // Confirm frees the menu images and opens the title through loadImages. Cancel
                // only closes the question.
                if (isConfirmPressed()) {
                    quitConfirmShown = false;
                    releaseMenuImages();
                    loadImages();
                } else if (isCancelPressed()) {
                    quitConfirmShown = false;
                }
            } else {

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
                            // The system tab reuses menuChoice, the same field as the title menu,
                            // wrapping it through 0 to 4, and drawSystemTab highlights the
                            // matching line.
                            menuChoice = (menuChoice <= 0) ? 4 : menuChoice - 1;
                        } else if (isDownPressed()) {
                            menuChoice = (menuChoice >= 4) ? 0 : menuChoice + 1;
                        } else if (isConfirmPressed()) {

                            // 0 returns to the map, 1 opens the load menu, 2 the volume dialog, 3
                            // help, and 4 the back-to-title question.
                            switch (menuChoice) {
                                case 0: {
                                    state = 10;
                                    releaseMenuImages();
                                    break;
                                }
                                case 1: {
                                    showLoadMenu();
                                    break;
                                }
                                case 2: {
                                    showVolumeDialog();
                                    break;
                                }
                                case 3: { // huong dan
                                    lines = splitText(helpTexts[0], 260);
                                    listOffset = 0;
                                    listReady = false;
                                    previousState = state;
                                    state = 3;
                                    break;
                                }
                                case 4: { // exit
                                    // quitConfirmShown switches both painting and input to the
                                    // confirmation screen: confirm releases menu images and
                                    // reloads assets, and cancel returns to the menu.
                                    quitConfirmShown = true;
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

    /**
     * Keys of the item tab. hintPage 0 is the tab row, 1 the spirit row and 2 the item list. Down
     * and up walk through the pages and then the item rows, clamped to the list, and up from row 0
     * goes back to page 1. With no items, only left, right and cancel act.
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
                    mainCursor = 3;
                }
                resetCursor();
                return;
            } else {
                spiritCursor--;
                if (spiritCursor < 0) {
                    spiritCursor = (byte) (inventory.size() - 1);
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
                spiritCursor++;
                if (spiritCursor >= inventory.size()) {
                    spiritCursor = 0;
                }
                return;
            }
        } else if (isDownPressed()) {
            if (Codex.count() > 0) {
                if (hintPage != 2) {
                    hintPage++;
                    return;
                } else {
                    cursorIndex++;
                    if (cursorIndex >= Codex.count() - 1) {
                        cursorIndex = Codex.count() - 1;
                    }
                    delayTimer = 0;
                    return;
                }
            }
        } else if (isUpPressed()) {
            if (Codex.count() > 0) {
                if (hintPage == 1) {
                    hintPage--;
                    return;
                } else if (hintPage == 2) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                        hintPage--;
                    }
                    delayTimer = 0;
                    return;
                }
            }
        } else if (isConfirmPressed()) {
            if (Codex.count() > 0) {
                if (hintPage == 1) {
                    pausePopupMenu = new ListMenu(null, captainMenuItems, 0, 80, 2, 1, 78);
                    pausePopupMenu.centerHorizontally();
                    pausePopupMenu.showFrame = true;
                    return;
                } else {
                    pausePopupMenu = new ListMenu(null, itemMenuItems, 0, 80, 2, 1, 78);
                    pausePopupMenu.centerHorizontally();
                    pausePopupMenu.showFrame = true;
                }
            }
        }
    }

    /**
     * Runs on every tab change. The cursor, the hint page and delayTimer restart, and the
     * background animation plays backward from its last frame (screenState 2) before playing
     * forward again.
     */
    void resetCursor() {
        cursorIndex = 0;
        backgroundAnimTick = backgroundAnim.frameCount - 1;
        screenState = 2;
        hintPage = 0;
        delayTimer = 0;
    }

    /**
     * Keys of the spirit tab. Down and up switch between the tab row (0) and the spirit row, left
     * and right move along the current row, confirm opens the captain popup, and cancel closes the
     * menu.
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
            pausePopupMenu = new ListMenu(null, captainMenuItems, 0, 80, 2, 1, 78);
            pausePopupMenu.centerHorizontally();
            pausePopupMenu.showFrame = true;
            return;
        }
        if (isCancelPressed()) {
            state = 10;
            releaseMenuImages();
            return;
        } else if (isLeftPressed()) {
            if (hintPage != 0) {
                spiritCursor--;
                if (spiritCursor < 0) {
                    spiritCursor = (byte) (inventory.size() - 1);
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
                spiritCursor++;
                if (spiritCursor >= inventory.size()) {
                    spiritCursor = 0;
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
     * Builds a panel from copies of tileImage, one per corner, each clipped to half the width and
     * height and drawn over a filled quarter. Panels taller than 150 add two more rows of pieces.
     * The clip ends at the full screen, and tileImage must be loaded before the call.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int width, int height, boolean horizontal) {
        g.setClip(x, y, 320, 240);
        g.setColor(0xff9abb);
        int inset = 0;
        g.setClip(x + inset, y, width / 2, height / 2);
        inset = 2;
        g.fillRect(x + inset, y + inset, width / 2, height / 2);
        g.drawImage(tileImage, inset = 0 + x, y, 0);
        inset = 0;
        g.setClip(x + width / 2 + inset, y, width / 2, height / 2);
        inset = 2;
        g.fillRect(-inset + x + width / 2, y + inset, width / 2, height / 2);
        g.drawImage(tileImage, x + width - tileImage.getWidth(), y, 0);
        g.setClip(0, 0, 320, 240);
        if (height > 150) {
            inset = 5;
            g.setClip(x, y + tileImage.getHeight() - inset * 4, width / 2, 100);
            g.fillRect(x, y + tileImage.getHeight() - inset * 5, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, x, y + tileImage.getHeight() - inset * 5, 0);
            g.setClip(x + width / 2, (y + tileImage.getHeight() - inset) - 16, width / 2, 100);
            inset = 2;
            g.fillRect(-inset + x + width / 2, (y + tileImage.getHeight() - inset * 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, (x + width - tileImage.getWidth()), (y + tileImage.getHeight() - inset * 5) - 16, 0);
            g.setClip(x, y + (2 * (tileImage.getHeight() - 5) - 5) - 16, width / 2, tileImage.getHeight() - 10);
            g.fillRect(x, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, x, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, 0);
            g.setClip(x + width / 2, y + (2 * (tileImage.getHeight() - 5) - 5) - 16, width / 2, tileImage.getHeight() - 10);
            g.fillRect(-inset + x + width / 2, y + (2 * (tileImage.getHeight() - 10) - 5) - 16, width / 2, tileImage.getHeight());
            g.drawImage(tileImage, (x + width - tileImage.getWidth()), y + (2 * (tileImage.getHeight() - 10) - 5) - 16, 0);
        } else {
            g.setClip(x, y + height / 2, width / 2, height / 2);
            inset = 2;
            g.fillRect(x + inset, -inset + y + height / 2, width / 2, height / 2);
            g.drawImage(tileImage, x, y + height - tileImage.getHeight(), 0);
            g.setClip(x + width / 2, y + height / 2, width / 2, height / 2);
            g.fillRect(-inset + x + width / 2, -inset + y + height / 2, width / 2, height / 2);
            g.drawImage(tileImage, x + width - tileImage.getWidth(), y + height - tileImage.getHeight(), 0);
        }
        g.setClip(0, 0, 320, 240);
    }

    void drawSystemTab(Graphics g) {
        // systemTabFrame cycles through the frames of action menuChoice + 1, and its value modulo
        // 4 also animates the cursor.
        if (systemTabFrame >= hudSprite.actions[menuChoice + 1].count - 1) {
            systemTabFrame = 0;
        } else {
            systemTabFrame++;
        }

        hudSprite.draw(g, menuChoice + 1, systemTabFrame, 160, 120, false);
        // Layer 0 is the cursor, animated over 4 frames. It moves 21 px per choice, as the labels
        // below do, so choice 2 puts it at y 87.
        hudSprite.draw(g, 0, systemTabFrame % 4, 160, 45 + menuChoice * 21, false);
        g.setClip(0, 0, 320, 240);

        ResourceLoader.drawText(g, "Tiếp Tục", 120, 60, menuChoice == 0 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Bản Lưu", 120, 81, menuChoice == 1 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Cài Đặt", 120, 102, menuChoice == 2 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Trợ Giúp", 120, 123, menuChoice == 3 ? yellowColor : whiteColor, blackColor);
        ResourceLoader.drawText(g, "Về Menu", 120, 144, menuChoice == 4 ? yellowColor : whiteColor, blackColor);

    }

    /**
     * Spirit tab page for the spirit at spiritCursor: its name, with a dead marker when stat 0 is
     * 0 or less, its animation, HP as stat 0 over max HP, MP as stat 1 over max MP, five more
     * stats, and stat 11 against the value ActionNames gives for stat 10.
     */
    void drawSpiritDetails(Graphics g) {
        menuAnim.draw(g, 7, 0, 160, 120 + 243 / 2, false);
        int nameX = 160 - font.stringWidth(inventory.get(spiritCursor).getLabel()) / 2;
        int rowY = 106;
        spiritAnimTick++;
        // Each frame is shown for two ticks, because spiritAnimTick is halved.
        if (spiritAnimTick / 2 > menuFrames[spiritCursor].frameCount - 1) {
            spiritAnimTick = 0;
        }

        menuFrames[spiritCursor].draw(g, spiritAnimTick / 2, 155, 100, false);
        ResourceLoader.drawText(g, new StringBuffer().append(inventory.get(spiritCursor).getLabel()).append(inventory.get(spiritCursor).getStat(0) > 0 ? "" : "(chết)").toString(), nameX - 320 / 2 + 160 - font.stringWidth(inventory.get(spiritCursor).getStat(0) > 0 ? "" : "(chết)") / 2, rowY + 5, -1, 0);
        int buffX = 320 / 2 + 160 - 205;
        // The buff icon is a strip of 10 px cells. Shifting it left by 10 per point of stat 9
        // shows the matching cell, so a stat 9 of 2 shows the third.
        g.setClip(buffX - 10, 13 - 6 + rowY, 10, 13);
        g.drawImage(buffImage, buffX - 10 - 10 * inventory.get(spiritCursor).getStat(9), 13 - 6 + rowY, 0);
        int barX = 320 / 2 + 24;
        int barY = 83 + 30 + 27;
        ResourceLoader.drawImage(g, iconImages[1], barX, barY, 0);
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(0)).append("/").append(inventory.get(spiritCursor).getMaxHp()).toString(), barX + 5, barY + 1, 5, 0);
        barY += 11;
        ResourceLoader.drawImage(g, iconImages[2], barX, barY, 0);
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(1)).append("/").append(inventory.get(spiritCursor).getMaxMp()).toString(), barX + 5, barY + 1, 5, 0);
        int statX = 320 / 2 - 32;
        rowY = 83 + 30 + 35;
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(2)).append("").toString(), statX, rowY, 5, 0);
        rowY += 22;
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(4)).append("").toString(), statX, rowY, 5, 0);
        rowY += 22;
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(6)).append("").toString(), statX, rowY, 5, 0);
        rowY = 106 + 30 + 34;
        statX += 82;
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(3)).append("").toString(), statX, rowY, 5, 0);
        rowY += 22;
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(5)).append("").toString(), statX, rowY, 5, 0);
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(11)).append("/").append(ActionNames.expToNextLevel(inventory.get(spiritCursor).getUnitId(), inventory.get(spiritCursor).getStat(10))).toString(), 164, rowY + 22, 5, 0);
        ResourceLoader.drawImageText(g, iconImages[0], new StringBuffer().append(inventory.get(spiritCursor).getStat(10)).append("").toString(), 161 + 5, 145 + 1, 5, 0);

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
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Removes only the first entry with the id and leaves any later duplicates.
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
     * Each call moves the text 2 px left. It restarts once 2*delayTimer exceeds width + clipX -
     * startX. For example, width 100, startX 110 and clipX 130 restart it on the 61st call,
     * since 122 > 120. delayTimer is static, so any reset elsewhere also restarts this scroll.
     */
    public void drawScrollingText(Graphics g, int startX, int y, int clipX, String text) {
        delayTimer++;
        g.drawString(text, 2 * startX - delayTimer * 2 + font.stringWidth(text), y, 0);
        if (delayTimer * 2 > font.stringWidth(text) + clipX - startX) {
            delayTimer = 0;
        }
    }

    /**
     * Copies the number of units added to activeUnits since the last clear.
     */
    void updateTeamCount() {
        teamCount = activeUnits.size();
    }

    void setFlag(int flag) {
        scriptFlag = flag;
    }

    /**
     * State 13 has no screen: nothing in the game enters it.
     */
    private void drawLevelSelect(Graphics g) {
    }

}
