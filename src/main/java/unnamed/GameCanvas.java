package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: holds the game state, reads the data tables and loads the start-up images.
public class GameCanvas extends FullCanvas implements Runnable {
    public static int screenOffsetX = 80;
    public static int offscreenOffset = -80;
    Image cloudImage;
    Image cursorImage;
    Animation animation;
    Animation secondAnimation;
    int currentPage;
    int phaseStep;
    int progress;
    int fadeValue;
    byte introStage = 0;
    private int introX = -30;
    private int introStep2;
    private boolean suspended = false;
    private boolean loopEnabled = false;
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
    private boolean confirmed = false;
    private boolean returningFromLast = false;
    boolean ready = false;
    static int startupFlag;
    public static int mode = -1;
    static boolean skipIntro = false;
    private int menuChoice;
    byte musicVolume;
    byte screenState = 0;
    int cursorIndex;
    static int cameraX;
    static int cameraY;
    int mapDeltaX;
    int mapDeltaY;
    int scrollSpeed;
    int spiritCount;
    int pendingSteps;
    int[][] levelTable = new int[13][3];
    final int slotLimit;
    static boolean inBattle;
    byte dirState;
    int charIndex;
    int lineIndex;
    int waitTicks;
    int cooldown;
    int counterTicks;
    byte pendingAction;
    public static boolean isLoaded;
    /**
     * The Vector sizes are initial capacities only; the vectors grow past them.
     */
    static Vector spiritList = new Vector<>(5);
    static String[] storeNames;
    static int lineCount = 0;
    public static String[] hintTexts = {"Đội hình chỉ được mang tối đa năm tinh linh!", "Khi chiến đấu, chú ý khắc chế kỹ năng và khắc chế thể hình giữa hai bên.", "Tinh linh chỉ mang được bốn kỹ năng. Khi lĩnh ngộ sẽ thay kỹ năng cũ. Sau khi tiến hóa, kỹ năng sẽ đặt lại.", "Tinh linh sơ cấp đạt cấp nhất định sẽ tiến hóa. Sau khi tiến hóa, cấp tinh linh trở về cấp 1.", "Độ hoang dã của địch càng thấp, dùng Linh Cầu càng dễ bắt.", "Đừng chỉ tập trung rèn một tinh linh. Tinh linh tự rèn luyện rồi tiến hóa sẽ có chỉ số cao hơn tinh linh tiến hóa bắt ngoài hoang dã.", "Nhập hồn cho tinh linh sẽ thêm thuộc tính tương ứng, nâng phẩm cấp nhập hồn, giúp nó thành cực phẩm.", "Cửa hàng bán Thần Thạch các thuộc tính. Nhập hồn cho tinh linh sẽ thêm thuộc tính tương ứng, giúp nó thành cực phẩm."};
    public static int saveSlot = 0;
    public static String[] dialogText = null;
    static int hudHeight = 129;
    static int hudWidth;
    long lastAnimTime;
    static boolean autoPlay;
    int[] cameraOffset;
    static int timerLimit;
    long lastBlinkTime;
    long lastPulseTime;
    static int fadeFrames;
    static boolean optionEnabled = true;
    static byte volumeIndex;
    static int hudOffsetX;
    static int hudOffsetY;
    static int screenWidth;
    static int screenHeight;
    /**
     * Negative colour values carry alpha in the top byte; for example, dimColor is 0x88000000,
     * black at alpha 0x88.
     */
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
    static int frameDelay;
    int spriteCount;
    final int centerX;
    static short[] spriteCodes;
    static int[][] enemyStats;
    static short[][] itemStats;
    int itemCount;
    private static byte enemyStatCount = 12;
    static byte itemStatCount = 13;
    static byte skillStatCount = 7;
    static int loadSlot;
    int mapWidth;
    int mapHeight;
    static int unlockedCount = 0;
    public static short buyQuantity = 0;
    static int[][] levelStats = new int[6][14];
    static long[][] timeRecords = new long[6][2];
    String[] names;
    int[] spiritFlags;
    public static Image popupImage = null;
    int gameSpeed;
    byte subState;
    int[][] buttonPositions;
    static byte[][] equipTable = new byte[6][3];
    byte[] slotFlags;
    static byte[] spiritLevels;
    static int[] hpValues;
    static int[] mpValues;
    static int[] damageMap = new int[18];
    static byte[] itemIds;
    static int[] itemPriceTable;
    boolean pressedUp;
    boolean pressedDown;
    boolean exitRequested;
    byte inputMode;
    int wipeProgress;
    boolean lineDone;
    boolean leftPressed;
    boolean rightPressed;
    boolean listReady;
    boolean fadeDone;
    boolean clearBackground;
    static boolean key0Held;
    static boolean key1Held;
    static boolean key2Held;
    static boolean key3Held;
    static boolean inputBlocked;
    static boolean noSpirits;
    boolean hintActive;
    boolean effectActive;
    static final String[] rawNames = {"r0"};
    static String[] itemNames;
    static String[] itemDescriptions;
    String mapName;
    String pendingItemName;
    String pendingText;
    static String battleMusicName;
    String titleText;
    String saveTime;
    String messageText;
    String speakerName;
    String lineText;
    String[] optionLabels;
    String[] lines;
    static String[] dialogLines;
    static String[] dialogLines2;
    static Item[] spirits;
    static final String[] helpText = {" \n\n- Cách chơi -\nDi chuyển:\n    Phím điều hướng và 2,4,6,8\n\nMenu / Xác nhận:\n    Phím mềm trái\n\nHủy:\n    Phím mềm phải\n \nThông tin\n Sample Games Studio\nNgày mai online, hôm nay tái hiện\nCSKH Bắc Kinh:000-00000000\n support@studio.example\nPhiên bản:1.0.0\n"};
    static String currentQuest = "Chưa có nhiệm vụ";
    static final String[] mainMenuItems = {"Tiếp tục game", "Lưu game", "Tải game", "Cài đặt game", "Về menu chính"};
    static final String[] soundLabels = {"Âm thanh:"};
    static final String[] statusTabs = {"Thuộc tính", "Vật phẩm", "Kỹ năng", "Nhiệm vụ", "Hệ thống"};
    /**
     * These are volume percentages indexed by volumeIndex: five steps from 0 to 100.
     */
    static final byte[] volumeSteps = {0, 25, 50, 75, 100};
    private static String[] saveLabels = new String[2];
    private static String[] slotTitles = {"Tự động:", "Bản ghi:"};
    static final String[] shopMenuItems = {"Mua vật phẩm", "Bán vật phẩm"};
    static final String[] shopTabs = {"Cửa hàng", "Kho", "Lưu trữ"};
    static final String[] spiritMenuItems = {"Cất tinh linh", "Lấy thú ra"};
    static final String[] buyMenuItems = {"Mua", "Tinh linh này đã là đội trưởng!", "Hủy"};
    static final String[] sellMenuItems = {"Bán", "Tinh linh này đã là đội trưởng!", "Hủy"};
    static final String[] buyBackItems = {"Mua", "Tinh linh này đã là đội trưởng!", "Quay lại"};
    static final String[] captainMenuItems = {"Đặt làm đội trưởng", "Bỏ tinh linh"};
    static final String[] itemMenuItems = {"Dùng vật phẩm", "Bỏ vật phẩm"};
    static final String[] readingTitles = {"Mới học sơ qua", "Mới hiểu nhập môn", "Hơi có thành tựu", "Điêu luyện", "Dung hội quán thông", "Tâm lĩnh thần hội", "Lô hỏa thuần thanh"};
    int tickCounter;
    static Image[] loadingImages;
    static Animation loadingAnimation;
    static int scrollFrame = 0;
    static int scrollY = 50;
    static int readTick = 0;
    static int scrollX = -320;
    static Image tileImage;
    static Animation dialogPopup;
    static int introStep = 0;
    static boolean alignRight = false;
    static Image menuIcon;
    static Image[] iconImages;
    static Image tipImage;
    static Image coinImage;
    Image cursorBox;
    final boolean allowMusic;
    final boolean allowSave;
    final boolean allowQuit;
    static Vector activeSprites = new Vector<>(30);
    static Vector activeUnits = new Vector<>(1);
    static Vector allUnits = new Vector<>(30);
    public static Hashtable imageCache = new Hashtable<>();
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
    /**
     * The arguments are the MIDP constants for system face, plain style and small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static int buttonWidth = 18;
    public static int buttonHeight = 18;
    /**
     * This reads the static font through a null cast, which never dereferences the null. It works
     * only because font is declared above this line and so is initialized first; moving fontHeight
     * above font would make it read null and throw during class initialization.
     */
    public static final int fontHeight = ((GameCanvas) null).font.getHeight();
    static Inventory inventory;
    static Codex codex;
    MIDlet midlet;
    boolean showReturnPrompt;
    String leftSoftKey;
    String rightSoftKey;
    public static String cmsUrl = null;
    public static String storeUrl = "http://portal.example/cms/go/game";
    private Animation actorSprite;
    private Image backdropImage;
    private int animFrame;
    private Animation[] actors;
    private int selectedIndex;
    private boolean menuActive;
    private int idleTicks;
    private String[] creditLines;
    private int shakeX;
    private Actor heroActor;
    private Actor enemyActor;
    private Image[] backgroundImages;
    int actorTickA;
    int actorFrame;
    int enemyTick;
    int enemyFrame;
    int animTick;
    Animation narratorSprite;
    int animTick2;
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
    byte animState;
    int menuTick;
    byte maxVisible;
    byte[] rowFlags;
    int[] textOffsets;
    Image[] handImages;
    static Image[] buttonFrames = new Image[4];
    public static int dialogTick;
    private static boolean loadingDone = false;
    static int teamCount;

    /**
     * This removes from index 0 as many times as the size read before the loop, so the bound does
     * not shrink as entries go. A null inventory or codex skips its loop. Either way, both are
     * then replaced by getInstance(), and the spirit array is replaced by an empty one of 15
     * slots.
     */
    private void resetInventory() {
        int count;
        if (inventory != null) {
            count = inventory.count();
            for (int i_ = 0; i_ < count; i_++) {
                inventory.removeAt(0);
            }
        }
        if (codex != null) {
            count = Codex.count();
            for (int i_ = 0; i_ < count; i_++) {
                codex.removeAt(0);
            }
        }
        spirits = null;
        spirits = new Item[15];
        inventory = Inventory.getInstance();
        codex = Codex.getInstance();
    }

    public GameCanvas(MIDlet midlet) {
        // Each final field must be assigned exactly once here, before the constructor returns.
        this.slotLimit = 2;
        this.lineIndex = 0;
        this.pendingAction = 1;
        this.cameraOffset = new int[2];
        this.spriteCount = 0;
        this.gameSpeed = 500;
        this.buttonPositions = new int[][]{{94, 173}, {117, 173}, {138, 173}};
        this.inputMode = 1;
        this.wipeProgress = 0;
        this.saveTime = "";
        this.tickCounter = 0;
        this.allowMusic = false;
        this.allowSave = false;
        this.allowQuit = false;
        this.showReturnPrompt = false;
        loadSlot = 0;
        battleMusicName = "/chengzhen.mid";
        battleMusicName = "/chengzhen.mid";
        if (startupFlag != 0) {
            // volumeIndex indexes volumeSteps, so it must stay in 0..4; the call passes the
            // percentage, e.g. index 2 gives 50.
            playMusic(1, volumeSteps[volumeIndex]);
        }
        loadSlot = 0;
        this.fadeDone = false;
        this.menuChoice = 0;
        this.actorSprite = null;
        this.backdropImage = null;
        this.animFrame = 0;
        this.idleTicks = 0;
        this.actorTickA = 0;
        this.actorFrame = 0;
        this.enemyTick = 0;
        this.enemyFrame = 0;
        this.animTick = 0;
        this.narratorSprite = null;
        this.animTick2 = 0;
        this.menuTick = 0;
        this.maxVisible = 6;
        this.rowFlags = new byte[]{-1, -1, -1};
        this.textOffsets = new int[]{88, 95};
        this.handImages = new Image[3];
        this.dialog = new GameState(this);
        this.battleScene = new MapController(this);
        this.menuController = new MenuController(this);
        hudOffsetX = 0;
        hudOffsetY = 0;
        screenWidth = 320;
        screenHeight = 240;
        // This runs after both HUD offsets are reset to 0, so the camera starts at the origin.
        cameraOffset[0] = hudOffsetX;
        cameraOffset[1] = hudOffsetY;
        // This shifts the text anchor by the HUD offset; with both offsets 0 it stays at (88, 95).
        this.textOffsets[0] = this.textOffsets[0] + hudOffsetX;
        this.textOffsets[1] = this.textOffsets[1] + hudOffsetY;
        // This is half the 320 width less 3: 160 - 3 = 157.
        this.centerX = (screenWidth >> 1) - 3;
        frameDelay = 50;
        this.midlet = midlet;
        // The thread starts before the four tables and the start-up images are loaded, so it can
        // run while those static arrays and image fields are still null.
        this.startThread();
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
     * Integer division truncates, so a 2999 ms difference gives 2 seconds.
     */
    private long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * Settings are one record holding a single byte, the volume index. Once any record exists,
     * record id 1 is overwritten; otherwise a record is added. Failures are logged and not
     * rethrown.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("jlwgSet", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);
            stream1.writeByte(volumeIndex);
            byte[] bs = stream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
            }
            store.closeRecordStore();
            stream.close();
            stream1.close();
        } catch (Exception ex) {
            ResourceLoader.logError(ex);
        }
    }

    /**
     * Music is stopped only when the volume index is not zero. bgMusic becomes null, so anything
     * that plays music afterwards must create a new player. showReturnPrompt is set on every hide.
     */
    protected void hideNotify() {
        this.showReturnPrompt = true;
        if (volumeIndex != 0 && bgMusic != null) {
            bgMusic.stop();
            bgMusic = null;
        }
    }

    protected void showNotify() {
    }

    private void loadItems() {
        DataInputStream stream = null;
        Object closedRef;
        load: {
            try {
                try {
                    // Table layout: an int count, then per item a short, a UTF name, itemStatCount
                    // - 1 more shorts (12, since itemStatCount is 13) and a UTF description. The
                    // first short goes to column 0 of itemStats, so the stats and the name are
                    // interleaved in the file and must be read in this order.
                    stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/item.tbd"));
                    itemCount = stream.readInt();
                    itemStats = new short[itemCount][itemStatCount];
                    itemNames = new String[itemCount];
                    itemDescriptions = new String[itemCount];
                    // These four arrays are only sized to itemCount here; no value from the file
                    // is read into them.
                    hpValues = new int[itemCount];
                    mpValues = new int[itemCount];
                    itemIds = new byte[itemCount];
                    itemPriceTable = new int[itemCount];
                    for (int index = 0; index < itemCount; index++) {
                        itemStats[index][0] = stream.readShort();
                        itemNames[index] = stream.readUTF();
                        for (int col = 1; col < itemStatCount; col++) {
                            itemStats[index][col] = stream.readShort();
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
                        closedRef = null;
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                    Object closedRef2 = null;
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
                closedRef = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void loadSprites() {
        DataInputStream stream = null;
        Object closedRef;
        load: {
            try {
                try {
                    // Layout: an int count, then per sprite a short code, three UTF strings (name,
                    // description, image name) and one type byte. All five arrays share the count,
                    // so index i in each refers to the same record.
                    stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/sprite.tbd"));
                    int readInt = stream.readInt();
                    spriteCodes = new short[readInt];
                    Sprite.names = new String[readInt];
                    Sprite.descriptions = new String[readInt];
                    Sprite.imageNames = new String[readInt];
                    Sprite.types = new byte[readInt];
                    for (int index = 0; index < readInt; index++) {
                        spriteCodes[index] = stream.readShort();
                        Sprite.names[index] = stream.readUTF();
                        Sprite.descriptions[index] = stream.readUTF();
                        Sprite.imageNames[index] = stream.readUTF();
                        Sprite.types[index] = stream.readByte();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break load;
                }
            } catch (Throwable t) {
                try {
                    if (stream != null) {
                        stream.close();
                        closedRef = null;
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                    Object closedRef2 = null;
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
                closedRef = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void loadEnemies() {
        DataInputStream stream = null;
        Object closedRef;
        load: {
            try {
                try {
                    // Layout: an int count, then per enemy an int, a UTF name, enemyStatCount - 1
                    // more ints (11), then the description, image name and action name as UTF
                    // strings. The three trailing strings come in a different order in the file
                    // than the arrays are allocated in.
                    stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/enemy.tbd"));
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
                        closedRef = null;
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                    Object closedRef2 = null;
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
                closedRef = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void loadSkills() {
        DataInputStream stream = null;
        Object closedRef;
        load: {
            try {
                try {
                    // Layout: an int count, then per skill a short, a UTF name, skillStatCount - 1
                    // more shorts (6), then the description, effect name and icon name. Stats go
                    // into MapController and strings into Actor, both under the same skill index.
                    stream = new DataInputStream(((Object) this).getClass().getResourceAsStream("/skill.tbd"));
                    Actor.count = stream.readInt();
                    MapController.skillStats = new short[Actor.count][skillStatCount];
                    Actor.names = new String[Actor.count];
                    Actor.descriptions = new String[Actor.count];
                    Actor.effectNames = new String[Actor.count];
                    Actor.iconNames = new String[Actor.count];
                    for (int index = 0; index < Actor.count; index++) {
                        MapController.skillStats[index][0] = stream.readShort();
                        Actor.names[index] = stream.readUTF();
                        for (int col = 1; col < skillStatCount; col++) {
                            MapController.skillStats[index][col] = stream.readShort();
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
                        closedRef = null;
                    }
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
                throw t;
            }
            try {
                if (stream != null) {
                    stream.close();
                    Object closedRef2 = null;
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
                closedRef = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void loadStartAssets() {
        // This resets intro progress so the start sequence begins from its first stage.
        this.introStage = (byte) 0;
        this.cloudImage = this.loadImage("cg_6l", 3, null);
        this.cursorImage = this.loadImage("cg_7l", 3, null);
        this.animation = Animation.load("/action/cg_jingling1.act", new String[]{"cg_3l", "cg_4l", "cg_5l", "cg_6l", "ui_battle#", "cg_10l"}, null);
        coinImage = this.loadImage("yinliang", 3, null);
        loadSlot = 0;
        // This replaces the music name set in the constructor. Since this method runs last there,
        // "/mune.mid" is the value when construction finishes.
        battleMusicName = "/mune.mid";
        mode = 0;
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
}
