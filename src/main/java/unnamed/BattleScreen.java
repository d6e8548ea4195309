/*
 * Runs one turn-based battle between the active party member, held as the battle copy ally, and an
 * opponent, as a state machine on the static state and prevState fields. paint draws each frame
 * for the current state and also advances the animations and the timed outcomes. tick handles
 * input for the menu and list states and drives processResult on the result screen, and
 * onFrameDone moves on from states that wait for an animation. A chosen action stores its pending
 * outcome in damageValues and its text in messages, and paintFloatingText settles that outcome and
 * picks the next turn only after paintMessages has finished scrolling the text and set event back
 * to -1. enterBattle loads the animations, paintIntro calls startBattle when its screen wipe ends,
 * and state 10 pages through the results until endBattle or release tears everything down through
 * exitBattle.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    private GameCanvas game;
    /**
     * Current battle state. The values used here are 0 intro, 1 command menu, 3 party member's
     * skill animation, 4 skill list, 6 outcome applied to the opponent, 7 outcome applied to the
     * party member, 9 opponent's skill animation, 10 results, 12 item list, 13 entry or primed
     * throw, 14 capture throw after an item is chosen, 15 voluntary switch list and 16 forced
     * switch list.
     */
    static int state;
    /**
     * State before the last change. The result code reads it to learn how the battle ended: 6 or
     * 14 means a win (last opponent beaten, or captured), 7 a defeat and 1 a successful run.
     */
    static int prevState;
    /**
     * Result page shown in state 10: 0 reward summary, 1 level-up pages, 2 evolution pages, 3
     * new-skill pages, 4 finished. -1 marks a defeat, which makes endBattle skip the rewards.
     */
    private byte phase = 0;
    /**
     * Step of paintStrike's entry and throw sequence; the values are listed on paintStrike.
     */
    private byte subPhase;
    /**
     * Kind of the message last built by buildMessage, or -1 once its scroll has finished.
     * paintMessages draws only while it is not -1, and paintFloatingText waits for -1 before
     * settling an outcome.
     */
    private byte event = -1;
    /**
     * Command chosen from the menu, equal to menuIndex at confirmation. In the item list it
     * decides which codex list is shown and which items are accepted: 1 capture, 2 recovery, 5
     * bait.
     */
    private byte actionType = 0;
    /**
     * Index of the tutorial text showing or last shown. loadTutorial sets -1 so that the first
     * showTutorial shows text 0; in the tutorial, updateMenu undoes cursor moves until this
     * reaches 8.
     */
    byte tutorialIndex = 0;
    private final byte cmdAttack = 0;
    private final byte cmdDefend = 1;
    private final byte cmdSkill = 2;
    private final byte cmdItem = 3;
    private final byte cmdCatch = 4;
    private final byte cmdRun = 5;
    /**
     * Horizontal offset of the thrower's tossAnim, which is drawn at x = 20 + tossX.
     */
    private int tossX;
    private final int baseY = 20;
    private final int clipHeight = 240;
    private final int maxSlots = 6;
    private final int spacing = 20;
    private final int rowHeight = 6;
    private final int textWidth = 12;
    private final int padding = 15;
    private final int hpBarWidth = 80;
    private final int menuWidth = 145;
    private final int offsetX = -4;
    private final int menuOffset = 20;
    private final byte rowCount = 2;
    private final byte columnCount = 3;
    private final byte frameCount = 4;
    private final byte frameRate = 5;
    private final byte targetFrame = 6;
    private final byte noneValue = -1;
    private final short screenX = 150;
    private final short screenY = 25;
    /**
     * Entry and throw animations; loadActionAnims loads them and releaseAnims frees them. tossAnim
     * and rollAnim are built on the same image array.
     */
    private AnimatedSprite tossAnim = null;
    private AnimatedSprite rollAnim = null;
    private AnimatedSprite ballAnim = null;
    private AnimatedSprite effectAnim = null;
    /**
     * ballAnim frame for paintStrike's subPhase 3, counted down toward 0.
     */
    private int frameIndex;
    /**
     * Frame of rollAnim or effectAnim in paintStrike; it loops for rollAnim and runs one past the
     * last frame for effectAnim to signal the end.
     */
    private int strikeFrame;
    /**
     * Frame of tossAnim in paintThrow, held at the last frame once reached.
     */
    private int tossFrame;
    /**
     * Battle interface animations. loadAnims fills indices 0 and 1: [0] draws the frame and the
     * list panel, [1] the highlighted command, with menuIndex as its action.
     */
    private AnimatedSprite[] uiAnims = null;
    /**
     * Backdrop animation of the result screen.
     */
    private AnimatedSprite resultAnim = null;
    /**
     * Frame counter shared by the intro (up to 19), the command highlight (up to 11) and the
     * result backdrop. Moving or confirming the menu cursor sets it back to 0 so the highlight
     * animation restarts.
     */
    private int animTick;
    /**
     * Growth step of the list panels, 0 to 5. Leaving a list sets it back to 0 so the panel grows
     * again the next time it opens.
     */
    private int panelTick;
    /**
     * Highlighted command, 0 to 5, wrapping at both ends.
     */
    private int menuIndex;
    /**
     * Frame counter of the outcome display in paintFloatingText, compared against damageValues[2].
     * paintResult reuses it to pace processResult.
     */
    static int attackTick = 0;
    /**
     * Pending outcome of the current action: [0] HP change, negative for damage; [1] MP change;
     * [2] duration in frames; [3] change to the opponent's stats[9], used by bait. Written by the
     * selection code and tryCapture, read by paintFloatingText and buildMessage.
     */
    static int[] damageValues = new int[4];
    /**
     * 0 draws one random opponent from enemyIds and pays a fixed 50 coins; any other value fights
     * the ids of enemyIds in order and pays gold only when rewardKey is set. In mode 1 running
     * away fails outside the tutorial.
     */
    static byte battleMode = 0;
    private Image background;
    private Image digitsImage;
    /**
     * Opponent ids for this battle, read by setupEnemy and advanceEnemy.
     */
    static int[] enemyIds;
    boolean hasWon;
    /**
     * Labels for stat indices 0 to 6, printed with each new value on the level-up and evolution
     * pages.
     */
    private String[] statNames = {"Máu", "Ma pháp", "Tấn công",
                                  "Phòng thủ", "Công phép", "Kháng phép", "Tốc độ"};
    /**
     * Per inventory index, the skill id learned in this battle or -1. Filled in processResult's
     * phase 0 and consumed in phase 3.
     */
    private int[] learnedSkills;
    String battleName;
    /**
     * When set, the battle is the scripted tutorial: both sides get fixed skills, a beaten unit is
     * refilled instead of falling, and tutorial texts are shown.
     */
    String tutorialKey;
    /**
     * Script that endBattle loads, together with paying gold and rewardItem, outside battleMode 0.
     */
    String rewardKey;
    /**
     * Position and vertical velocity of the rolling or thrown sprite in paintStrike; arcTick
     * counts the frames of its current arc.
     */
    private int ballX;
    private int ballY;
    private int ballVelocity;
    private int arcTick;
    /**
     * Set by advanceEnemy so that the menu hint line announces the next opponent; updateMenu
     * clears it on the next tick in the menu.
     */
    private boolean showTitle = false;
    /**
     * Battle copy of the current opponent, replaced by advanceEnemy when the next one comes on.
     */
    MenuEntry opponent;
    /**
     * Opponent's skill actors; empty slots stay null, and randomSkill picks only among the leading
     * non-null ones.
     */
    private Actor[] opponentSkills;
    /**
     * Level range passed to ResourceLoader.random for the opponent in battleMode 0.
     */
    static int wildLevelLow;
    static int wildLevelHigh;
    static int opponentLevel;
    /**
     * Threshold compared with nextInt(100) in resetBattle: a roll above it sets bonusFlag.
     */
    static int difficulty;
    /**
     * Bounds for initialRoll, drawn once per battle in resetBattle.
     */
    static int startA;
    static int startB;
    static int initialRoll;
    static int bonusFlag;
    /**
     * Index into enemyIds of the current opponent outside battleMode 0. resetBattle sets it to 0,
     * and advanceEnemy clamps it to the last id.
     */
    public static int enemyIndex = 0;
    /**
     * Battle copy of the active party member. Its stats change during the fight and are written
     * back to the inventory by swapActive and processResult. attack and defense hold its maximum
     * HP and MP, against which stats[0] and stats[1] are measured in the HUD.
     */
    static MenuEntry ally;
    /**
     * Inventory index of the member now fighting.
     */
    public int activeSlot = 0;
    /**
     * Per inventory index, set in processResult's phase 0 and cleared one page at a time: a
     * level-up page (or, in evolveFlags, an evolution page) is still to be shown.
     */
    private boolean[] levelUpFlags;
    private boolean[] evolveFlags;
    /**
     * Pages still to show: [0] level-ups, [1] evolutions, [2] new skills. Each page step
     * decrements its count, and the phase moves on when it reaches 0.
     */
    private int[] pageCounts = new int[3];
    /**
     * Skill actors of the active member, at most 4, null where its skill list holds -1.
     */
    private Actor[] allySkills = new Actor[4];
    /**
     * Inventory indices of the bench. A switch exchanges the chosen entry with activeSlot, so
     * together with activeSlot the entries stay a permutation of 0 to 4; resetBattle restores 1 to
     * 4.
     */
    private byte[] teamSlots = {1, 2, 3, 4};
    /**
     * Per inventory index, true when the learned skill needs a slot chosen because the member
     * already has 4 or more skills.
     */
    private boolean[] mustReplace;
    private final int panelColor = 16762546;
    private final int rowHighlightColor = 16758019;
    /**
     * Codex ids shown in the item list, fetched when the list opens from the menu; selIndex
     * indexes it.
     */
    private int[] itemIds;
    /**
     * Wrapped lines of the current message, scrolled by paintMessages. tryCapture and the
     * failed-capture path also write it.
     */
    String[] messages = new String[5];
    /**
     * Horizontal offset of the background; paintFloatingText shakes it while the party member
     * takes an outcome.
     */
    private int bgX = 0;
    private int shakeY = 0;
    /**
     * Cursor in the skill list, the item list and the skill-replacement page, and afterwards the
     * index of the skill the acting side uses. randomSkill overwrites it for the opponent's turn,
     * so the party member's choice is not kept between turns.
     */
    private int selIndex;
    /**
     * Cursor in the bench list, 0 to inventory.size() - 2.
     */
    private int teamSel;
    /**
     * Scroll counter of messages; buildMessage resets it for each new message.
     */
    private int msgTick;
    /**
     * Tutorial texts, the wrapped lines of the one showing, and how far they have scrolled in
     * pixels.
     */
    String[] tutorialTexts;
    String[] tutorialLines;
    int lineScroll;
    int partySize;
    private Image hpImage;
    private Image mpImage;
    private Image ferityImage;
    private Image buffImage;
    private Image shadowImage;
    /**
     * Opponents still to beat; advanceEnemy counts it down and ends the battle at 0.
     */
    int remaining;
    /**
     * Item, experience bonus and coins handed out at the end. expBonus feeds computeExp for the
     * experience share.
     */
    int rewardItem;
    int expBonus;
    int gold;
    /**
     * Counted up by onFrameDone in every state but 10.
     */
    private int idleTicks;
    private Image[] attackIcons;
    boolean ended;
    /**
     * Cleared by a cancel press in tick.
     */
    boolean pendingExit;
    /**
     * Gate for processResult in state 10: tick clears it before each call, and paintResult sets it
     * again once attackTick passes 10.
     */
    boolean canAct;
    static short[][] skillTable;

    /**
     * Only stores the canvas; the battle data is set up by enterBattle, startBattle and
     * loadImages, not here.
     */
    public BattleScreen(GameCanvas canvas) {
        this.teamSel = 0;
        this.msgTick = 0;
        this.tutorialTexts = null;
        this.tutorialLines = null;
        this.lineScroll = 0;
        this.game = canvas;
    }

    /**
     * Opens a battle in state 0 with inputMode 0 and loads the interface and throw animations.
     * tutorialKey must already be set for loadTutorial to take effect. The opponent and ally are
     * built by startBattle, which paintIntro calls when its wipe reaches the end.
     */
    void enterBattle(int i) {
        this.game.inputMode = 0;
        changeState(0);
        loadAnims();
        loadTutorial();
    }

    /**
     * Builds the fresh per-member arrays, the opponent and then the active member. Runs from
     * paintIntro once the wipe has opened, before the slide-in that reads opponent and ally.
     */
    public void startBattle() {
        resetBattle();
        setupEnemy();

        // resetBattle left activeSlot at 0. If that member has no HP, the first bench member with
        // HP takes its place and the bench entry takes index 0, the same exchange swapActive
        // makes.
        if (GameCanvas.inventory.get(this.activeSlot).getStat(0) <= 0) {
            for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                if (GameCanvas.inventory.get(this.teamSlots[i]).getStat(0) > 0) {
                    this.activeSlot = this.teamSlots[i];
                    this.teamSlots[i] = 0;
                    break;
                }
            }
        }

        // setAlly builds the battle copy and locks the member, marking it as having fought.
        setAlly(GameCanvas.inventory.get(this.activeSlot));
    }

    /**
     * Picks the opponent and its skills. battleMode 0 faces a single opponent of random id and a
     * level between wildLevelLow and wildLevelHigh; other modes start at enemyIds[enemyIndex],
     * which resetBattle set to 0, with remaining equal to the number of ids so that advanceEnemy
     * brings on the rest.
     */
    private void setupEnemy() {
        if (battleMode == 0) {
            this.remaining = 1;
            opponentLevel = ResourceLoader.random(wildLevelLow, wildLevelHigh);
            this.opponent = new MenuEntry(null,
                    enemyIds[ResourceLoader.nextInt(enemyIds.length)], true);
        } else {
            this.remaining = enemyIds.length;
            int highestLevel = 0;
            for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                if (GameCanvas.inventory.get(i).getStat(10) >= highestLevel) {
                    highestLevel = GameCanvas.inventory.get(i).getStat(10);
                }
            }
            this.opponent = new MenuEntry(null, enemyIds[enemyIndex],
                    true);
        }

        this.opponent.displayName = GameData.names[this.opponent.index];
        // The tutorial opponent always gets these four fixed skill ids.
        if (this.tutorialKey != null) {
            this.opponentSkills = new Actor[4];
            this.opponentSkills[0] = new Actor(22, 0);
            this.opponentSkills[1] = new Actor(59, 0);
            this.opponentSkills[2] = new Actor(64, 0);
            this.opponentSkills[3] = new Actor(72, 0);
        } else {
            // At most 4 skills for the opponent's index at its level stats[10].
            int[] skills = ActionNames.getSkillSet(this.opponent.index,
                    this.opponent.stats[10], (byte) 0, 4);
            this.opponentSkills = new Actor[skills.length];
            for (int i = 0; i < this.opponentSkills.length; i++) {
                // getSkillSet marks empty slots with -1, and those stay null in opponentSkills.
                if (skills[i] != -1) {
                    this.opponentSkills[i] = new Actor(skills[i], 0);
                }
            }
        }
    }

    /**
     * Loads the interface animations and the result backdrop, then the throw animations.
     * exitBattle frees them through releaseSprites and releaseAnims.
     */
    private void loadAnims() {
        this.uiAnims = new AnimatedSprite[3];
        Image[] battleImages = new Image[2];
        battleImages[0] = GameCanvas.loadImage("ui_battle", 3, null);
        battleImages[1] = GameCanvas.loadImage("ui_battle1", 3, null);

        this.uiAnims[0] = AnimatedSprite
                .load("/action/ui_battle.act", battleImages);

        this.uiAnims[1] = AnimatedSprite
                .load("/action/ui_battle1.act", new Image[]{GameCanvas.loadImage("ui_battle1", 3, null)});

        this.resultAnim = AnimatedSprite.load(
                "/action/ui_battle#.act", new Image[]{GameCanvas.loadImage("ui_battle#", 3, null)});

        loadActionAnims();
    }

    /**
     * Loads the tutorial script and its 8 texts and sets tutorialIndex to -1, so the first
     * showTutorial, run by paintStrike at the end of the entry, shows text 0. Does nothing outside
     * the tutorial, leaving tutorialIndex as it was.
     */
    private void loadTutorial() {
        if (this.tutorialKey != null) {
            this.game.dialog.loadScript(this.tutorialKey);
            this.tutorialTexts = new String[8];
            this.tutorialTexts[0] = "Góc dưới phải có 6 lựa chọn: Kỹ năng, Mồi, Đổi tinh linh, Chạy, Vật phẩm, Bắt. Hãy chú ý gợi ý ở góc dưới trái.";
            this.tutorialTexts[1] = "Chọn Tấn công, nhấn phím 5 để chọn kỹ năng rồi xác nhận. Hãy chú ý khắc hệ kỹ năng và khắc thể hình.";
            this.tutorialTexts[2] = "Tấn công sẽ hao ma pháp. Nếu ma pháp không đủ, sẽ hao thể lực. Khi cả hai đều không đủ, tinh linh sẽ chết.";
            this.tutorialTexts[3] = "Sát thương có thể lớn hơn bạn nghĩ. Khi chiến đấu, hãy dùng vật phẩm để hồi trạng thái cho tinh linh.";
            this.tutorialTexts[4] = "Khi chiến đấu, hãy đổi sang thú khắc chế đối phương để trận đấu dễ hơn.";
            this.tutorialTexts[5] = "Mồi có thể giảm độ hoang dã của địch, giúp dễ bắt hơn.";
            this.tutorialTexts[6] = "Dùng Linh Cầu để bắt tinh linh mình thích và đưa vào bộ sưu tập. Linh Cầu càng cao cấp, tỉ lệ bắt càng cao.";
            this.tutorialTexts[7] = "Khi gặp địch mạnh trong chiến đấu, có thể chọn bỏ chạy để rời trận. Bỏ chạy có thể thất bại; nếu thất bại, thú sẽ bị địch tấn công!";
            this.tutorialIndex = (byte) -1;
        }
    }

    /**
     * Clears per-battle state. The member arrays are sized to the inventory at this moment; a
     * member captured later in the battle has no entry, which is why processResult leaves the last
     * entry out after a capture.
     */
    private void resetBattle() {
        this.canAct = true;
        enemyIndex = 0;
        this.levelUpFlags = new boolean[GameCanvas.inventory.size()];
        this.evolveFlags = new boolean[GameCanvas.inventory.size()];
        this.mustReplace = new boolean[GameCanvas.inventory.size()];
        this.teamSlots = new byte[4];
        this.teamSlots[0] = 1;
        this.teamSlots[1] = 2;
        this.teamSlots[2] = 3;
        this.teamSlots[3] = 4;
        this.learnedSkills = new int[GameCanvas.inventory.size()];
        this.phase = 0;
        this.activeSlot = 0;
        this.selIndex = 0;
        attackTick = 0;
        this.panelTick = 0;
        this.animTick = 0;
        this.menuIndex = 0;
        damageValues[0] = 0;
        damageValues[1] = 0;
        damageValues[2] = 0;
        // initialRoll is drawn between startA and startB once per battle. bonusFlag is only ever
        // set to 1 here, on a roll above difficulty.
        initialRoll = ResourceLoader.random(startA, startB);
        if (ResourceLoader.nextInt(100) > difficulty) {
            bonusFlag = 1;
        }
    }

    /**
     * Makes partyMember the fighter: builds the battle copy ally from it and locks it, which
     * processResult reads as having fought, so it earns experience if it still has HP. The
     * tutorial gives four fixed skill ids; otherwise the member's first 4 skills become actors,
     * with -1 entries left null.
     */
    public void setAlly(CharacterData partyMember) {
        this.partySize = GameCanvas.inventory.size();
        ally = new MenuEntry(partyMember,
                partyMember.getUnitId(), false);
        partyMember.setLocked(true);
        if (this.tutorialKey != null) {
            this.allySkills = new Actor[4];
            this.allySkills[0] = new Actor(55, 0);
            this.allySkills[1] = new Actor(11, 0);
            this.allySkills[2] = new Actor(44, 0);
            this.allySkills[3] = new Actor(25, 0);
        } else {
            // The actor array is the member's skill list cut to at most 4 entries.
            this.allySkills = new Actor[partyMember.getSkills().length >= 4
                    ? 4 : partyMember.getSkills().length];
            for (int i = 0; i < this.allySkills.length; i++) {
                if (partyMember.getSkill(i) != -1) {
                    this.allySkills[i] = new Actor(
                            partyMember.getSkill(i), 0);
                }
            }
        }
    }

    /**
     * Loads the HUD images, the digit font used for numbers and the two outcome icons, picks one
     * of two backgrounds by a random roll, and starts battle music at the current volume step.
     * paint draws these images, so they must be loaded before the first frame.
     */
    public void loadImages() {
        this.hpImage = GameCanvas.loadImage("ui_hp", 3,
                null);
        this.mpImage = GameCanvas.loadImage("ui_mp", 3,
                null);
        this.ferityImage = GameCanvas.loadImage("ui_ferity", 3,
                null);
        this.buffImage = GameCanvas.loadImage("buff", 3,
                null);
        this.background = (ResourceLoader.nextInt(100) > 50) ? GameCanvas
                .loadImage("/b_yw", 2, null) : GameCanvas
                .loadImage("/b_sd", 2, null);
        this.digitsImage = GameCanvas.loadImage("shuzi", 3, null);

        this.attackIcons = new Image[2];
        this.attackIcons[0] = GameCanvas.loadImage("attect", 3,
                null);
        this.attackIcons[1] = GameCanvas.loadImage("attect1",
                3, null);
        this.shadowImage = GameCanvas.loadImage("yingzi", 3,
                null);
        this.game.playMusic(2, GameCanvas.volumeSteps[GameCanvas.volumeIndex]);
    }

    /**
     * Resets the intro and throw animation state. tossX starts at -135, and paintIntro
     * raises it to 17.
     */
    private void loadActionAnims() {
        this.subPhase = 0;
        this.tossX = -135;
        this.ballX = 80;
        this.ballY = 145;
        this.ballVelocity = -4;
        this.arcTick = 0;
        this.strikeFrame = 0;
        this.tossFrame = 0;
        this.frameIndex = 0;

        // tossAnim and rollAnim are built on this same image array; ballAnim loads the same image
        // again into its own array.
        Image[] tossImages = {GameCanvas.loadImage("paochu", 3,
                null)};

        this.tossAnim = AnimatedSprite.load(
                "/action/paochu.act", tossImages);

        this.rollAnim = AnimatedSprite.load(
                "/action/gundong.act", tossImages);
        Image[] ballImages = new Image[1];
        ballImages[0] = GameCanvas.loadImage("paochu", 3,
                null);
        this.ballAnim = AnimatedSprite.load(
                "/action/qiu.act", ballImages);
        Image[] effectImages = new Image[1];
        effectImages[0] = GameCanvas.loadImage("effect", 3,
                null);
        this.effectAnim = AnimatedSprite.load(
                "/action/effect.act", effectImages);
    }

    /**
     * Prepares state 13. After a switch (state 15 or 16) it replays the entry arc (subPhase 0)
     * with the summon message. Otherwise it primes the capture throw: subPhase 2, with frameIndex
     * at ballAnim's last frame, counted down in subPhase 3.
     */
    private void resetRound() {
        if (state == 15 || state == 16) {
            this.subPhase = 0;
            this.frameIndex = 0;
            this.messages = ResourceLoader.wrapText(buildMessage(
                    (byte) 6, false, false), 150,
                    GameCanvas.font);
        } else {
            // The capture throw begins at subPhase 2, so the entry arc and effect burst are
            // skipped.
            this.subPhase = 2;
            this.frameIndex = this.ballAnim.actions[0].count - 1;
        }

        // Both branches start the thrower at tossX 20 and the sprite at (80, 145) with velocity
        // -4, the same start as loadActionAnims apart from tossX.
        this.tossX = 20;
        this.ballX = 80;
        this.ballY = 145;
        this.ballVelocity = -4;
        this.arcTick = 0;
        this.strikeFrame = 0;
        this.tossFrame = 0;
        changeState(13);
    }

    /**
     * Draws one frame for the current state. Several helpers also advance counters and change
     * state, so each call moves the battle on by one frame.
     */
    void paint(Graphics g) {
        g.setFont(Font.getFont(0, 0, 8));
        g.setFont(GameCanvas.font);

        g.drawImage(this.background, this.bgX, this.shakeY, 0);
        // Each state draws the units it needs, then the HUD, which also draws any open list.
        switch (state) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                paintAlly(g);
                paintOpponent(g);
                paintBattleHud(g);
                break;
            case 2:
                paintOpponent(g);
                paintBattleHud(g);
                break;
            // States 3 and 9 play a skill animation over its target: paintDamage with false for
            // the party member's skill, true for the opponent's.
            case 3:
                paintOpponent(g);
                paintAlly(g);
                paintDamage(g, false);
                paintBattleHud(g);
                break;
            case 4:
                paintOpponent(g);
                paintAlly(g);
                paintBattleHud(g);
                break;
            case 5:
            case 8:
                paintOpponent(g);
                paintAlly(g);
                paintBattleHud(g);
                break;
            // States 6 and 7 show the outcome numbers and settle them through paintFloatingText.
            case 6:
                paintOpponent(g);
                paintAlly(g);
                paintFloatingText(g);
                paintBattleHud(g);
                break;
            case 7:
                paintOpponent(g);
                paintAlly(g);
                paintFloatingText(g);
                paintBattleHud(g);
                break;
            case 9:
                paintOpponent(g);
                paintAlly(g);
                paintDamage(g, true);
                paintBattleHud(g);
                break;
            case 10:
                paintResult(g);
                break;
            case 12:
                paintOpponent(g);
                paintAlly(g);
                paintBattleHud(g);
                break;
            // States 13 and 14 draw the throw. State 14, reached from the capture list, draws the
            // party member beneath it, and paintThrow or paintStrike adds the opponent where a
            // step needs it.
            case 13:
                paintOpponent(g);
                paintBattleHud(g);
                paintThrow(g);
                break;
            case 14:
                paintAlly(g);
                paintThrow(g);
                paintBattleHud(g);
                break;
            case 15:
            case 16:
                paintOpponent(g);
                paintAlly(g);
                paintBattleHud(g);
                break;
            default:
                break;
        }
        // The result screen has its own text, so the message scroll is skipped there, which also
        // leaves event as it is.
        if (state != 10) {
            paintMessages(g);
        }
        // The tutorial panel shows only while showTutorial has blocked input; paintTutorial
        // unblocks it once the text has scrolled through.
        if (GameCanvas.inputBlocked && this.tutorialIndex != -1) {
            paintTutorial(g);
        }
    }

    /**
     * Plays tossAnim once, then holds its last frame while tossX drops 10 per frame. Past its
     * fourth frame, paintStrike takes over drawing.
     */
    private void paintThrow(Graphics graphics) {
        this.tossAnim.draw(graphics, 0, this.tossFrame, 20 + this.tossX,
                240, false);
        short totalFrames = this.tossAnim.actions[0].count;
        this.tossFrame++;
        if (this.tossFrame > totalFrames - 1) {
            this.tossFrame = totalFrames - 1;
            this.tossX -= 10;
        }
        // Once tossFrame passes 3, the strike sequence draws, including the opponent in the steps
        // that need it; before that the opponent is drawn here.
        if (this.tossFrame > 3) {
            paintStrike(graphics);
        } else if (this.tossFrame <= totalFrames - 1) {
            paintOpponent(graphics);
        }
    }

    /**
     * Sub-phases: 0 is the entry arc of rollAnim, 1 the effect burst that ends the entry, 2 the
     * throw arc, and 3 the thrown ball counting down to the capture roll.
     */
    private void paintStrike(Graphics g) {
        int[] offsets = {-15, 12, -9, 6, -3};
        switch (this.subPhase) {
            case 0: {
                // The arc lasts 19 frames. Velocity starts at -4 and gains arcTick >> 1 each
                // frame (-4, -3, -2, 0, 2, ...), so y first falls, then rises. From frame 11 it is
                // pulled back by offsets[(arcTick - 10) / 2], an index from 0 to 4.
                if (this.arcTick > 18) {
                    this.strikeFrame = 0;
                    this.ballVelocity = -4;
                    this.arcTick = 0;
                    this.subPhase = (byte) 1;
                    return;
                }
                this.arcTick++;
                this.ballX -= 1;
                this.ballVelocity += (1 * this.arcTick) >> 1;
                this.ballY = (this.arcTick <= 10) ? this.ballY
                        + this.ballVelocity : this.ballY
                        - offsets[(this.arcTick - 10) / 2];
                this.rollAnim.draw(g, 0, this.strikeFrame, this.ballX,
                        this.ballY, false);
                short totalFrames = this.rollAnim.actions[0].count;
                if (this.strikeFrame >= totalFrames - 1) {
                    this.strikeFrame = 0;
                } else {
                    this.strikeFrame++;
                }
                break;
            }
            // The effect burst plays once at the sprite's last position. When it has run past its
            // last frame, an entry from the intro (prevState other than 15 or 16) opens the
            // command menu, showing tutorial text 0 first if the tutorial has not shown one; an
            // entry after a switch gives the opponent a free attack in state 9.
            case 1: {
                short totalFrames = this.effectAnim.actions[0].count;
                this.effectAnim.draw(g, 0, this.strikeFrame, this.ballX,
                        this.ballY, false);
                // strikeFrame ends one past the last frame: with 6 frames, frames 0 to 5 are
                // drawn, and the step after drawing frame 5 moves it to 6, which triggers the
                // transition below.
                if (this.strikeFrame > totalFrames - 1) {
                    this.strikeFrame = totalFrames - 1;
                } else {
                    this.strikeFrame++;
                }
                if (this.strikeFrame > totalFrames - 1) {
                    if (prevState != 16 && prevState != 15) {
                        if (this.tutorialIndex == -1) {
                            showTutorial();
                        }
                        changeState(1);
                    } else {
                        this.selIndex = randomSkill();
                        damageValues[0] = calcDamage(this.selIndex, true);
                        damageValues[1] = 0;
                        damageValues[3] = 0;
                        resetDamage();
                        this.messages = ResourceLoader.wrapText(
                                buildMessage((byte) 2, true, true),
                                150, GameCanvas.font);
                        changeState(9);
                    }
                    // The sprite goes back to its starting point for the next throw.
                    this.ballX = 80;
                    this.ballY = 145;
                }
                break;
            }
            // The capture throw lasts 19 frames like the entry arc, but moves right 3 px per frame
            // and uses half the velocity for its first 12 frames; from frame 13 the offsets index
            // (arcTick - 10) / 2 runs from 1 to 4.
            case 2: {
                if (this.arcTick > 18) {
                    this.ballVelocity = -4;
                    this.arcTick = 0;
                    this.subPhase = (byte) 3;
                    return;
                }
                paintOpponent(g);
                this.arcTick++;
                this.ballX += 3;
                this.ballVelocity += (1 * this.arcTick) >> 1;
                this.ballY = (this.arcTick <= 12) ? this.ballY
                        + (this.ballVelocity / 2) : this.ballY
                        - offsets[(this.arcTick - 10) / 2];
                this.rollAnim.draw(g, 0, this.strikeFrame, this.ballX,
                        this.ballY, false);
                short totalFrames = this.rollAnim.actions[0].count;
                if (this.strikeFrame >= totalFrames - 1) {
                    this.strikeFrame = 0;
                } else {
                    this.strikeFrame++;
                }
                break;
            }
            case 3:
                this.arcTick++;
                // frameIndex starts at ballAnim's last frame, set in resetRound, so the ball
                // animation plays backwards; frame 0 is never drawn.
                if (this.frameIndex > 0) {
                    this.ballAnim.draw(g, 0, this.frameIndex, this.ballX,
                            this.ballY, false);
                }
                this.frameIndex--;
                if (this.frameIndex <= 0) {
                    // A successful capture ends the battle as a win (prevState 14). A failed one
                    // shows tryCapture's text, then gives the opponent its attack.
                    if (tryCapture()) {
                        changeState(10);
                    } else {
                        this.selIndex = randomSkill();
                        damageValues[0] = calcDamage(this.selIndex, true);
                        resetDamage();
                        this.messages = ResourceLoader.wrapText(this.messages[0] + '\n'
                                + buildMessage((byte) 2, true, true),
                                150, GameCanvas.font);
                        changeState(9);
                    }
                    this.ballX = 80;
                    this.ballY = 145;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the battle opening. In inputMode 2 it opens a black wipe and then starts the battle;
     * in inputMode 3 it slides the combatants in and fills their bars.
     */
    private void paintIntro(Graphics g) {
        g.drawImage(this.background, 0, 0, 0);
        if (this.game.inputMode == 2) {
            // Each frame the bars shrink by 15 px. Even rows come from the left and odd rows from
            // the right, each 2 px tall at y = 2i, so together they cover the 240-px height in
            // alternating bands.
            this.game.wipeProgress -= 15;
            g.setColor(0);
            for (int i = 0; i < 120; i += 2) {
                g.fillRect(0, i * 2, this.game.wipeProgress, 2);
            }
            for (int i = 1; i < 120; i += 2) {
                g.fillRect(320 - this.game.wipeProgress, i * 2,
                        this.game.wipeProgress, 2);
            }
            // startBattle runs here, before inputMode 3's drawing reads opponent and ally, so the
            // slide-in finds them built.
            if (this.game.wipeProgress <= -15) {
                startBattle();
                this.game.inputMode = 3;
                this.game.wipeProgress = 0;
            }
        } else if (this.game.inputMode == 3) {
            int x = 0;
            int y = 240;
            // For the first 19 frames (animTick 0 to 18) the opponent moves 22 px left per frame,
            // 418 px in all. tossX rises by 8 per frame: from the -135 set in loadActionAnims it
            // ends at -135 + 19 × 8 = 17.
            this.opponent.posX = this.animTick >= 19 ? this.opponent.posX
                    : this.opponent.posX - 22;
            paintOpponent(g);
            this.tossAnim.draw(g, 0, 1, this.tossX = this.animTick >= 19 ? this.tossX
                    : this.tossX + 8, 240, false);
            this.uiAnims[0].draw(g, this.menuIndex, this.animTick, x, y,
                    false);
            this.uiAnims[1].draw(g, 6, this.animTick, x, y, false);
            this.animTick = this.animTick >= 19 ? this.animTick
                    : this.animTick + 1;
            if (this.animTick > 5) {
                // Bars grow with animTick from frame 6: the width is stats[0] / attack (or
                // stats[1] / defense) times animTick × 3, so a full bar at animTick 19 is 57 px,
                // close to the 58 px the HUD uses afterwards.
                int hpX = 30 + GameCanvas.screenOffsetX;
                int hpY = 41 + GameCanvas.panelY;
                g.setClip(hpX, hpY,
                        (int) ((float) this.opponent.stats[0] / this.opponent.attack
                                * this.animTick * 3.0f),
                        this.hpImage.getHeight());
                g.drawImage(this.hpImage, hpX, hpY, ResourceLoader.anchor);
                int ferityY = 51 + GameCanvas.panelY;
                g.setClip(hpX, ferityY,
                        (int) ((float) this.opponent.stats[1] / this.opponent.defense
                                * this.animTick * 3.0f),
                        this.hpImage.getHeight());
                g.drawImage(this.ferityImage, hpX, ferityY, ResourceLoader.anchor);
                int allyX = 89 + GameCanvas.screenOffsetX;
                int allyHpY = 265 + GameCanvas.panelY;
                g.setClip(allyX, allyHpY,
                        (int) ((float) ally.stats[0] / ally.attack
                                * this.animTick * 3.0f),
                        this.hpImage.getHeight());
                g.drawImage(this.hpImage, allyX, allyHpY, ResourceLoader.anchor);
                int allyMpY = 275 + GameCanvas.panelY;
                g.setClip(allyX, allyMpY,
                        (int) ((float) ally.stats[1] / ally.defense
                                * this.animTick * 3.0f),
                        this.hpImage.getHeight());
                g.drawImage(this.mpImage, allyX, allyMpY, ResourceLoader.anchor);
                ResourceLoader.resetClip(g);
            }
        }
    }

    /**
     * Draws the frame, the highlighted command and both units' bars with their numbers, then the
     * opponent's name and, through paintMenuBars, any open list.
     */
    private void paintBattleHud(Graphics g) {
        int menuFrameCount = 12;
        int x = 0;
        int y = 240;
        g.setColor(this.panelColor);
        ResourceLoader.resetClip(g);
        int hpBarW = 58;
        // Action 0 frame 19 is the last intro frame, held here as the static frame.
        this.uiAnims[0].draw(g, 0, 19, x, y, false);
        this.uiAnims[1].draw(g, this.menuIndex, this.animTick, x, y, false);
        // animTick ramps up to 11 and holds there as uiAnims[1]'s frame.
        this.animTick = this.animTick >= menuFrameCount - 1 ? this.animTick
                : this.animTick + 1;
        ResourceLoader.resetClip(g);
        g.setColor(0);
        int hpX = 30;
        int hpY = 41;
        // The HP bar is clipped to stats[0] / attack of its 58 px: 30 of 60 HP shows 29 px.
        g.setClip(hpX, hpY, (int) ((float) this.opponent.stats[0] / this.opponent.attack * hpBarW),
                this.hpImage.getHeight());
        g.drawImage(this.hpImage, hpX, hpY, ResourceLoader.anchor);
        ResourceLoader.drawImageText(g, this.digitsImage, new StringBuffer()
                .append(this.opponent.stats[0]).append("/")
                .append(this.opponent.attack).toString(), hpX, hpY, 5, 0);
        g.setClip(0, 0, 320, 240);
        int mpY = 51;
        // The opponent's second bar reads stats[9] on a scale of 100: 80 gives 80 × 58 / 100 = 46
        // px. Its level, stats[10], is printed 60 px right of the bars.
        g.setClip(hpX, mpY, (int) (this.opponent.stats[9] * 58.0F / 100.0),
                this.hpImage.getHeight());
        g.drawImage(this.ferityImage, hpX, mpY, ResourceLoader.anchor);
        ResourceLoader.drawImageText(g, this.digitsImage,
                new StringBuffer().append(this.opponent.stats[10]).append("")
                        .toString(), hpX + 60, 41, 5, 0);
        int icoX = 3;
        int icoY = 31;
        // buffImage is a strip of 10-px cells; with the image shifted left by 10 × stats[7], the
        // 10 × 13 clip shows cell stats[7].
        g.setClip(icoX, icoY, 10, 13);
        g.drawImage(this.buffImage, icoX - 10 * this.opponent.stats[7], icoY, 0);
        // The party member's bars sit lower and move with the canvas offsets; its second bar is
        // MP, stats[1] / defense.
        hpX = 89 + GameCanvas.screenOffsetX;
        hpY = 265 + GameCanvas.panelY;
        g.setClip(hpX, hpY, (int) ((float) ally.stats[0] / ally.attack * hpBarW),
                this.hpImage.getHeight());
        g.drawImage(this.hpImage, hpX, hpY, ResourceLoader.anchor);
        ResourceLoader.drawImageText(g, this.digitsImage, new StringBuffer()
                .append(ally.stats[0]).append("/")
                .append(ally.attack).toString(), hpX, hpY, 5, 0);
        g.setClip(0, 0, 320, 240);
        mpY = 275 + GameCanvas.panelY;
        g.setClip(hpX, mpY, (int) ((float) ally.stats[1] / ally.defense * hpBarW),
                this.hpImage.getHeight());
        g.drawImage(this.mpImage, hpX, mpY, ResourceLoader.anchor);
        ResourceLoader.drawImageText(g, this.digitsImage, new StringBuffer()
                .append(ally.stats[1]).append("/")
                .append(ally.defense).toString(), hpX, mpY, 5, 0);
        g.setClip(0, 0, 320, 240);

        ResourceLoader.drawText(g, this.opponent.displayName, 7 + 14, 7 + 10, -1,
                0);
        g.setColor(this.panelColor);
        paintMenuBars(g);
    }

    /**
     * Draws the open list for states 4 (skills), 12 (items) and 15 or 16 (bench): a panel that
     * grows over 6 frames, the visible page of 3 rows with the cursor row highlighted, and a
     * scrollbar.
     */
    private void paintMenuBars(Graphics g) {
        int panelSteps = 6;
        int boxX = 0;
        int boxY = 0;
        int boxW = 0;
        int boxH = 0;
        switch (state) {
            case 4:
                // panelTick steps from 0 to 5 over successive frames, growing the panel. The list
                // itself is drawn only once panelTick reaches 5 (panelSteps - 1).
                if (this.panelTick <= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 27;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 2 && this.panelTick >= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 66;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 4 && this.panelTick >= 2) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 79;
                    boxX = 0;
                    boxY = 252 + GameCanvas.panelY;
                } else if (this.panelTick < 6 && this.panelTick >= 4) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 75;
                    boxX = 0;
                    boxY = 242 + GameCanvas.panelY;
                }
                // The panel is filled from 3 px above boxY, the top the clip and rows use.
                g.fillRect(boxX, boxY - 3, boxW, boxH);
                if (this.panelTick == panelSteps - 1) {
                    // The clip shows 60 px, three 20-px rows. The highlight uses selIndex % 3 and
                    // the list moves up one page per 3 entries: selIndex 4 highlights the second
                    // row and shifts the list up 60 px.
                    g.setClip(boxX, boxY, boxW, 60);
                    g.setColor(this.rowHighlightColor);
                    g.fillRect(boxX, boxY + this.selIndex % 3 * 20, boxW, 20);
                    paintAllySkills(g, boxX + 5, boxY - this.selIndex / 3 * 3 * 20);
                }
                this.uiAnims[0].draw(g, 1, this.panelTick, 0, 240, false);
                this.panelTick = this.panelTick >= panelSteps - 1 ? this.panelTick
                        : this.panelTick + 1;
                g.setClip(0, 0, 320, 240);
                g.setColor(15421520);
                g.fillRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);
                g.setColor(9242659);
                g.drawRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);
                g.setColor(2397436);
                // The scrollbar thumb is boxH / allySkills.length tall and moves by that much per
                // entry. With boxH 75 and 4 skills it is 18 px, and selIndex 2 places it 36 px
                // down.
                g.fillRect(boxX + boxW - 9, boxY - 3 + this.selIndex * (boxH / this.allySkills.length), 9,
                        boxH / this.allySkills.length);
                g.setColor(2397439);
                g.fillRect(boxX + boxW - 7, boxY - 5 + this.selIndex * (boxH / this.allySkills.length), 5,
                        (boxH / this.allySkills.length) + 4);
                break;
            case 12:
                if (this.panelTick <= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 27;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 2 && this.panelTick >= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 66;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 4 && this.panelTick >= 2) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 79;
                    boxX = 0;
                    boxY = 252 + GameCanvas.panelY;
                } else if (this.panelTick < 6 && this.panelTick >= 4) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 75;
                    boxX = 0;
                    boxY = 242 + GameCanvas.panelY;
                }
                g.fillRect(boxX, boxY - 3, boxW, boxH);
                if (this.panelTick == panelSteps - 1) {
                    g.setClip(boxX, boxY, boxW, 60);
                    g.setColor(this.rowHighlightColor);
                    g.fillRect(boxX, boxY + this.selIndex % 3 * 20, boxW, 20);
                    paintItemIcon(g, boxX + 10, boxY - this.selIndex / 3 * 3 * 20);
                }
                this.uiAnims[0].draw(g, 1, this.panelTick, 0, 240, false);
                this.panelTick = this.panelTick >= panelSteps - 1 ? this.panelTick
                        : this.panelTick + 1;
                g.setClip(0, 0, 320, 240);
                g.setColor(15421520);
                g.fillRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);
                g.setColor(9242659);
                g.drawRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);

                // The scrollbar step divides boxH by the length of the list being shown, the same
                // codex list paintItemIcon draws; an empty list skips the bar, so there is no
                // division by zero. The thumb's height still comes from allySkills.length.
                if (this.actionType == 2) {
                    if (GameCanvas.codex.listIds(1).length != 0) {
                        g.setColor(2397436);
                        g.fillRect(boxX + boxW - 9, (boxY - 3) + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(1).length),
                                9, boxH / this.allySkills.length);
                        g.setColor(2397439);
                        g.fillRect(boxX + boxW - 7, boxY - 5 + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(1).length),
                                5, (boxH / this.allySkills.length) + 4);
                    }
                } else if (this.actionType == 5) {
                    if (GameCanvas.codex.listIds(2).length != 0) {
                        g.setColor(2397436);
                        g.fillRect(boxX + boxW - 9, (boxY - 3) + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(2).length),
                                9, boxH / this.allySkills.length);
                        g.setColor(2397439);
                        g.fillRect(boxX + boxW - 7, boxY - 5 + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(2).length),
                                5, (boxH / this.allySkills.length) + 4);
                    }
                } else if (this.actionType == 1) {
                    if (GameCanvas.codex.listIds(3).length != 0) {
                        g.setColor(2397436);
                        g.fillRect(boxX + boxW - 9, (boxY - 3) + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(3).length),
                                9, boxH / this.allySkills.length);
                        g.setColor(2397439);
                        g.fillRect(boxX + boxW - 7, boxY - 5 + this.selIndex
                                * (boxH / GameCanvas.codex.listIds(3).length),
                                5, (boxH / this.allySkills.length) + 4);
                    }
                }
                break;
            case 15:
            case 16:
                if (this.panelTick <= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 27;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 2 && this.panelTick >= 0) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 66;
                    boxX = 0;
                    boxY = 260 + GameCanvas.panelY;
                } else if (this.panelTick < 4 && this.panelTick >= 2) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 79;
                    boxX = 0;
                    boxY = 252 + GameCanvas.panelY;
                } else if (this.panelTick < 6 && this.panelTick >= 4) {
                    boxW = 150 + GameCanvas.screenOffsetX;
                    boxH = 75;
                    boxX = 0;
                    boxY = 242 + GameCanvas.panelY;
                }
                g.fillRect(boxX, boxY - 3, boxW, boxH);
                if (this.panelTick == panelSteps - 1) {
                    g.setClip(boxX, boxY, boxW, 60);
                    g.setColor(this.rowHighlightColor);
                    g.fillRect(boxX, boxY + this.teamSel % 3 * 20, boxW, 20);
                    paintStatList(g, boxX + 10, boxY - this.teamSel / 3 * 3 * 20);
                }
                this.uiAnims[0].draw(g, 1, this.panelTick, 0, 240, false);
                this.panelTick = this.panelTick >= panelSteps - 1 ? this.panelTick
                        : this.panelTick + 1;
                g.setClip(0, 0, 320, 240);
                g.setColor(15421520);
                g.fillRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);
                g.setColor(9242659);
                g.drawRect(boxX + boxW - 7, boxY - 5, 5, boxH + 3);

                // The bench holds inventory.size() - 1 members; with a party of one there is no
                // bench and no bar.
                if (GameCanvas.inventory.size() - 1 != 0) {
                    g.setColor(2397436);
                    g.fillRect(boxX + boxW - 9, (boxY - 3) + this.teamSel
                            * (boxH / (GameCanvas.inventory.size() - 1)),
                            9, boxH / this.allySkills.length);
                    g.setColor(2397439);
                    g.fillRect(boxX + boxW - 7, boxY - 5 + this.teamSel
                            * (boxH / (GameCanvas.inventory.size() - 1)),
                            5, (boxH / this.allySkills.length) + 4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the opponent unless it is marked visible and either finished or on the result screen,
     * advancing its looping animation by one frame each call, then its shadow band from
     * shadowImage.
     */
    private void paintOpponent(Graphics g) {
        if (!this.opponent.visible
                || !this.opponent.finished && state != 10) {
            byte animIdx = this.opponent.animIndex;
            short totalFrames = this.opponent.anim.actions[animIdx].count;

            this.opponent.animCounter++;
            if (this.opponent.animCounter > totalFrames - 1) {
                this.opponent.animCounter = 0;
            }

            this.opponent.draw(g, 0);
            g.setClip(this.opponent.posX - 30, this.opponent.posY
                    + 3, 75, 17);
            // shadowImage is cut into 17-px bands. Under the 17-px clip starting at posY + 3, the
            // visible band begins at image row (3 - stats[8]) × 17: stats[8] = 3 shows the top
            // band and stats[8] = 2 the next.
            g.drawImage(this.shadowImage, this.opponent.posX - 30
                    - 6, this.opponent.posY + 20 - (4 - this.opponent.stats[8])
                    * 17, 0);
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Same as paintOpponent for the battle copy ally, with the same shadow band formula on
     * ally.stats[8].
     */
    private void paintAlly(Graphics g) {
        if (!ally.visible
                || !ally.finished && state != 10) {
            byte animIdx = ally.animIndex;
            short totalFrames = ally.anim.actions[animIdx].count;

            ally.animCounter++;
            if (ally.animCounter > totalFrames - 1) {
                ally.animCounter = 0;
            }

            ally.draw(g, 0);
            g.setClip(ally.posX - 30, ally.posY + 3,
                    75, 17);
            g.drawImage(this.shadowImage, ally.posX - 30 - 6,
                    ally.posY + 20 - (4 - ally.stats[8])
                    * 17, 0);
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Draws the codex list matching the command: capture (1) shows list 3, recovery (2) list 1 and
     * bait (5) list 2, the same lists updateMenu fetches into itemIds.
     */
    private void paintItemIcon(Graphics g, int x, int y) {
        switch (this.actionType) {
            case 1:
                GameCanvas.codex.draw(g, x, y, (byte) 3);
                break;
            case 2:
                GameCanvas.codex.draw(g, x, y, (byte) 1);
                break;
            case 5:
                GameCanvas.codex.draw(g, x, y, (byte) 2);
                break;
            default:
                break;
        }
    }

    /**
     * Draws each bench member's name and level in 20-px rows, skipping teamSlots entries beyond
     * the inventory. Members without HP are drawn in color -1, which setColor takes as white since
     * it ignores the top byte.
     */
    private void paintStatList(Graphics g, int x, int y) {
        g.setColor(0);

        for (int i = 0; i < this.teamSlots.length; i++) {
            if (GameCanvas.inventory.size() > this.teamSlots[i]) {
                if (GameCanvas.inventory.get(this.teamSlots[i]).getStat(0) > 0) {
                    g.setColor(0);
                } else {
                    g.setColor(-1);
                }

                g.drawString(GameCanvas.inventory.get(this.teamSlots[i])
                        .getLabel(), x, y + i * 20, 0);
                g.drawString(new StringBuffer()
                        .append(GameCanvas.inventory.get(this.teamSlots[i])
                                .getStat(10))
                        .append("cấp").toString(), x + 80, y + i * 20, 0);
            }
        }
    }

    /**
     * Draws each non-null skill as an icon, its name and its cost getValue(3) in 20-px rows. The
     * icon is cell getValue(1) of buffImage, capped at 5.
     */
    private void paintAllySkills(Graphics g, int x, int y) {
        g.setColor(0);

        for (int i = 0; i < this.allySkills.length; i++) {
            if (this.allySkills[i] != null) {
                if (y < 242 + GameCanvas.panelY) {
                    g.setClip(x + 4, y + 5 + 60, 10, 13);
                    g.drawImage(this.buffImage, x + 3 - 10
                            * (this.allySkills[i].getValue(1) < 5 ? this.allySkills[i]
                                    .getValue(1) : 5), y + 5 + i * 20, 0);
                } else {
                    g.setClip(x + 4, y + 5 + i * 20, 10, 12);
                    g.drawImage(this.buffImage, x + 3 - 10
                            * (this.allySkills[i].getValue(1) < 5 ? this.allySkills[i]
                                    .getValue(1) : 5), y + 5 + i * 20, 0);
                }

                // Names and costs are clipped to the 150 × 60 list area, so rows of other pages
                // stay hidden.
                g.setClip(0, 242 + GameCanvas.panelY, 150, 60);
                g.drawString(this.allySkills[i].getName(), x + 15, y + i * 20, 0);
                g.drawString(new StringBuffer()
                        .append(this.allySkills[i].getValue(3)).append("")
                        .toString(), x + 15 + 80, y + i * 20, 0);
            }
        }
    }

    /**
     * Plays the acting skill's animation. With opponentSkill true (state 9), the opponent's chosen
     * skill plays over the party member and marks the opponent finished when it wraps, which
     * onFrameDone turns into state 7; with false (state 3), the party member's skill plays over
     * the opponent, and marking ally finished leads to state 6.
     */
    private void paintDamage(Graphics g, boolean opponentSkill) {
        if (opponentSkill) {
            if (!this.opponent.visible
                    || !this.opponent.finished && state != 10) {
                byte animIdx = this.opponentSkills[this.selIndex].animIndex;
                short totalFrames = this.opponentSkills[this.selIndex].anim.actions[animIdx].count;

                this.opponentSkills[this.selIndex].animCounter++;
                if (this.opponentSkills[this.selIndex].animCounter > totalFrames - 1) {
                    this.opponent.finished = true;
                    this.opponentSkills[this.selIndex].animCounter = 0;
                }
                // Skills whose animation has more than 2 actions draw action 1 here, others action
                // 0.
                this.opponentSkills[this.selIndex].draw(
                        g,
                        this.opponentSkills[this.selIndex].anim.actions.length - 2 > 0 ? 1
                                : 0, ally.posX, ally.posY);
            }
        } else if (!ally.visible
                || !ally.finished && state != 10) {
            byte animIdx = this.allySkills[this.selIndex].animIndex;
            short totalFrames = this.allySkills[this.selIndex].anim.actions[animIdx].count;

            this.allySkills[this.selIndex].animCounter++;
            // While event is 5, each frame removes 1/(totalFrames - 1) of the current stats[0] and
            // stats[1]. Once the animation has run past its last frame, both become 0.
            if (this.event == 5) {
                ally.stats[0] = this.allySkills[this.selIndex].animCounter > totalFrames - 1 ? 0
                        : ally.stats[0] - ally.stats[0]
                        / (totalFrames - 1);
                ally.stats[1] = this.allySkills[this.selIndex].animCounter > totalFrames - 1 ? 0
                        : ally.stats[1] - ally.stats[1]
                        / (totalFrames - 1);
                if (this.opponentSkills[this.selIndex].animCounter > totalFrames % 5 - 1) {
                    ally.finished = true;
                    this.allySkills[this.selIndex].animCounter = 0;
                    if (othersFainted()) {
                        changeState(10);
                    } else {
                        changeState(16);
                    }
                }
            } else {
                if (this.allySkills[this.selIndex].animCounter > totalFrames - 1) {
                    ally.finished = true;
                    this.allySkills[this.selIndex].animCounter = 0;
                }
                this.allySkills[this.selIndex].draw(g, 0,
                        this.opponent.posX, this.opponent.posY);
            }
        }
    }

    /**
     * Shows and settles the current outcome over damageValues[2] frames: state 6 acts on the
     * opponent, state 7 on the party member. The numbers rise 2 px per frame; once the duration is
     * over and the message scroll has ended, the outcome is settled and the next turn chosen.
     */
    private void paintFloatingText(Graphics g) {
        attackTick++;

        int step = 4;

        switch (state) {
            case 6: {
                int ox = this.opponent.posX - 65;
                int oy = this.opponent.posY - attackTick * 2;
                // For the first 4 frames the opponent is nudged 4 px per frame, right when left of
                // x 220 and left otherwise. At frame damageValues[2] / 2, if that comes after
                // frame 4, it snaps back to 220.
                if (attackTick <= 4) {
                    if (this.opponent.posX < 220) {
                        this.opponent.posX += step;
                    } else {
                        this.opponent.posX -= step;
                    }
                } else if (attackTick == damageValues[2] / 2) {
                    this.opponent.posX = 220;
                }

                if (attackTick > damageValues[2] && this.event == -1) {
                    // A skill's damage is applied here in one step and stops at 0: 30 HP taking
                    // -40 ends at 0.
                    this.opponent.stats[0] = (this.opponent.stats[0] + damageValues[0] <= 0) ? 0
                            : (this.opponent.stats[0] + damageValues[0]);
                    if (this.opponent.stats[0] <= 0) {
                        // In the tutorial, before text 6, a beaten opponent is refilled to its
                        // maximum and attacks again instead of falling.
                        if (this.tutorialKey != null && this.tutorialIndex != 6) {
                            this.opponent.stats[0] = this.opponent.attack;
                            changeState(9);
                            this.selIndex = randomSkill();
                            damageValues[0] = calcDamage(this.selIndex, true);
                            resetDamage();
                            this.messages = ResourceLoader.wrapText(
                                    buildMessage((byte) 2, true, true),
                                    150, GameCanvas.font);
                            attackTick = 0;
                            break;
                        }
                        // A beaten opponent is replaced by the next one, or the battle is won.
                        advanceEnemy();
                        break;
                    }
                    // If the opponent survives, it answers with a random skill.
                    changeState(9);
                    this.selIndex = randomSkill();
                    damageValues[0] = calcDamage(this.selIndex, true);
                    resetDamage();
                    this.messages = ResourceLoader.wrapText(
                            buildMessage((byte) 2, true, true), 150,
                            GameCanvas.font);
                    attackTick = 0;
                    break;
                }
                // Bait spreads damageValues[3] over the duration: -15 over 5 frames lowers
                // stats[9] by 3 per frame. Once stats[9] is no longer positive, the share goes to
                // HP instead.
                if (attackTick <= damageValues[2]
                        && this.actionType == 5) {
                    if (this.opponent.stats[9] > 0) {
                        this.opponent.stats[9] = (this.opponent.stats[9] <= 0) ? 0
                                : this.opponent.stats[9]
                                + damageValues[3]
                                / damageValues[2];
                    } else {
                        this.opponent.stats[0] = this.opponent.stats[0]
                                + damageValues[3] / damageValues[2];
                    }
                }

                g.setClip(0, 0, 240, 320);
                g.setColor(-1);
                // Every non-zero entry but the duration is drawn, with a + for positive values;
                // odd indices sit 26 px lower.
                for (int i = 0; i < damageValues.length; i++) {
                    if (damageValues[i] != 0 && i != 2) {
                        ResourceLoader.drawImageText(g, this.attackIcons[0],
                                (damageValues[i] > 0) ? new StringBuffer()
                                        .append("+")
                                        .append(damageValues[i])
                                        .toString() : new StringBuffer()
                                        .append("").append(damageValues[i])
                                        .toString(), ox,
                                oy + (i % 2) * 26, 20, 0);
                    }
                }
                break;
            }
            case 7: {
                int allyTextX = ally.posX;
                int allyTextY = ally.posY - attackTick * 2;

                // For 4 frames bgX steps 4 px between 0 and 4, shaking the background. At the
                // middle frame, if that comes after frame 4, it goes back to 0.
                if (attackTick <= 4) {
                    if (this.bgX > 0) {
                        this.bgX -= step;
                    } else {
                        this.bgX += step;
                    }
                } else if (attackTick == damageValues[2] / 2) {
                    this.bgX = 0;
                }

                if (attackTick > damageValues[2] && this.event == -1) {
                    // Only the opponent's attack, reached from state 9, has damage left to apply
                    // here; after an item, the recovery was already added in slices below.
                    if (prevState == 9) {
                        ally.stats[0] = ally.stats[0] + damageValues[0] <= 0 ? 0
                                : ally.stats[0] + damageValues[0];
                    }
                    this.selIndex = 0;
                    attackTick = 0;
                    // If the active member falls, othersFainted reports whether every other member
                    // is out of HP. If so, state 10 with prevState 7 ends the battle as a defeat;
                    // otherwise state 16 forces a switch.
                    if (ally.stats[0] <= 0) {
                        if (this.tutorialKey != null) {
                            ally.stats[0] = ally.attack;
                            changeState(1);
                            if (this.tutorialKey != null
                                    && this.tutorialIndex != 7) {
                                showTutorial();
                            }
                            break;
                        }
                        if (othersFainted()) {
                            changeState(10);
                            break;
                        }
                        changeState(16);
                        break;
                    }
                    // After the opponent's attack the turn returns to the menu, with the next
                    // tutorial text in the tutorial; after an item the opponent takes its turn.
                    if (prevState == 9) {
                        changeState(1);
                        if (this.tutorialKey != null
                                && this.tutorialIndex != 7) {
                            showTutorial();
                        }
                        break;
                    }
                    changeState(9);
                    this.selIndex = randomSkill();
                    damageValues[0] = calcDamage(this.selIndex, true);
                    damageValues[1] = 0;
                    damageValues[3] = 0;
                    resetDamage();
                    this.messages = ResourceLoader.wrapText(
                            buildMessage((byte) 2, true, true),
                            150, GameCanvas.font);
                    changeState(9);
                    break;
                }
                // Healing spreads damageValues[0] and [1] over damageValues[2] frames: 50 HP over
                // 5 frames is 10 per frame. A share that would pass attack or defense stops at
                // that maximum.
                if (attackTick <= damageValues[2]
                        && this.event == 3) {
                    ally.stats[0] = (ally.stats[0] + damageValues[0] / damageValues[2]
                            >= ally.attack) ? ally.attack
                            : ally.stats[0] + damageValues[0] / damageValues[2];
                    ally.stats[1] = (ally.stats[1] + damageValues[1] / damageValues[2]
                            >= ally.defense) ? ally.defense
                            : ally.stats[1] + damageValues[1] / damageValues[2];
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(-1);
                for (int i = 0; i < 2; i++) {
                    if (damageValues[i] != 0) {
                        ResourceLoader.drawImageText(g, this.attackIcons[i],
                                (damageValues[i] > 0) ? new StringBuffer()
                                        .append("+")
                                        .append(damageValues[i])
                                        .toString() : new StringBuffer()
                                        .append("").append(damageValues[i])
                                        .toString(), allyTextX,
                                allyTextY + (i % 2) * 26, 20, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * In state 1 draws the hint line for the highlighted command, or the new-opponent notice. It
     * then scrolls the message lines up through the 20-px window at (4, 215) while event is set.
     */
    private void paintMessages(Graphics g) {
        if (state == 1) {
            g.setClip(4, 215, 150, 20);
            if (this.showTitle) {
                ResourceLoader.drawText(g,
                        new StringBuffer().append("Địch đổi tinh linh")
                                .append(this.opponent.displayName).toString(), 4, 215,
                        -1, 0);
            } else {
                switch (this.menuIndex) {
                    case 0:
                        ResourceLoader.drawText(g, "Chọn kỹ năng", 4, 215,
                                -1, 0);
                        break;
                    case 1:
                        ResourceLoader.drawText(g, "Bắt kẻ địch", 4, 215,
                                -1, 0);
                        break;
                    case 2:
                        ResourceLoader.drawText(g, "Chọn vật phẩm", 4, 215,
                                -1, 0);
                        break;
                    case 3:
                        ResourceLoader.drawText(g, "Rời chiến đấu", 4, 215,
                                -1, 0);
                        break;
                    case 4:
                        ResourceLoader.drawText(g, "Đổi tinh linh", 4, 215,
                                -1, 0);
                        break;
                    case 5:
                        ResourceLoader.drawText(g, "Ném mồi", 4, 215,
                                -1, 0);
                        break;
                    default:
                        break;
                }
            }
            g.setClip(0, 0, 320, 240);
        }
        // msgTick advances once per drawn line per frame, and the scroll offset is msgTick × 5 /
        // lines / 2.
        for (int i = 0; i < this.messages.length; i++) {
            if (this.messages[i] != null && this.event != -1) {
                g.setClip(4, 215, 150, 20);
                ResourceLoader.drawText(
                        g,
                        this.messages[i],
                        4,
                        235
                        + i
                        * 20
                        - (this.msgTick * 5 / this.messages.length / 2),
                        -1, 0);
                g.setClip(0, 0, 320, 240);
                this.msgTick++;

                // The scroll ends when msgTick reaches 2 × (lines × 20 + 1) + 15, 97 for 2 lines;
                // setting event to -1 then lets paintFloatingText settle the outcome.
                if (this.msgTick >= 2
                        * (this.messages.length * 20 + 1) + 15) {
                    this.event = -1;
                    this.msgTick = 0;
                }
            }
        }
    }

    /**
     * Draws the result screen. Once processResult has set inputMode 2, it closes the black wipe
     * and calls endBattle when the wipe covers the screen.
     */
    private void paintResult(Graphics graphics) {
        // processResult runs from tick only while canAct is set and clears the flag; this counter
        // sets it again after 11 frames, so the result pages advance at that pace rather than on a
        // key press.
        if (!this.canAct) {
            ++attackTick;
            if (attackTick > 10) {
                attackTick = 0;
                this.canAct = true;
            }
        }

        int yOff = 0;
        int aliveCount = 0;
        StringBuffer buffer = new StringBuffer();
        this.resultAnim.draw(graphics, 0, this.animTick, 160, 120, false);
        graphics.setClip(0, 0, 320, 240);
        // animTick climbs to 15 and then alternates between 14 and 15, so the backdrop holds near
        // frame 15.
        this.animTick = this.animTick > 14 ? this.animTick - 1 : this.animTick + 1;

        // Without a win, the backdrop is drawn a second time and steps twice per frame. A
        // successful run (prevState 1) gets its own line; any other state shows the party-defeated
        // line.
        if (prevState != 6 && prevState != 14) {
            this.resultAnim.draw(graphics, 0, this.animTick, 160, 120, false);
            this.animTick = this.animTick > 14 ? this.animTick - 1 : this.animTick + 1;
            graphics.setClip(0, 0, 320, 240);
            if (prevState != 1) {
                ResourceLoader.drawText(graphics, "Toàn đội gục ngã",
                        37 + GameCanvas.screenOffsetX / 2,
                        85 + GameCanvas.panelY / 2, -1, 0);
            } else {
                ResourceLoader.drawText(graphics, "Bỏ chạy thành công",
                        37 + GameCanvas.screenOffsetX / 2,
                        85 + GameCanvas.panelY / 2, -1, 0);
            }
        } else if (this.phase == 0) {
            // The experience lines repeat the formula processResult applies: with computeExp
            // giving 90 and 3 members counted, each line shows 1 + 30 = 31.
            for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                if (GameCanvas.inventory.get(i).isLocked()
                        && GameCanvas.inventory.get(i).getStat(0) > 0) {
                    ++aliveCount;
                }
            }

            // The coin line shows what endBattle pays: 50 in battleMode 0, otherwise gold when
            // rewardKey is set.
            buffer.append(new StringBuffer().append("nhận")
                    .append(battleMode == 0 ? 50 : (this.rewardKey == null ? 0 : this.gold))
                    .append("xu!").append('\n').toString());

            for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                if (GameCanvas.inventory.get(i).isLocked()
                        && GameCanvas.inventory.get(i).getStat(0) > 0) {
                    buffer.append(new StringBuffer()
                            .append(GameCanvas.inventory.get(i).getLabel())
                            .append("đã nhận")
                            .append(1 + ActionNames.computeExp(1, this.expBonus, this.opponent.stats[10])
                                    / aliveCount)
                            .append("điểm kinh nghiệm.").append('\n')
                            .toString());
                }
            }

            String[] lines = ResourceLoader.wrapText(buffer.toString(), 150, GameCanvas.font);
            graphics.setClip(37 + GameCanvas.screenOffsetX / 2, 85 + GameCanvas.panelY / 2, 180,
                    160);
            for (int i = 0; i < lines.length; i++) {
                ResourceLoader.drawText(graphics, lines[i],
                        37 + GameCanvas.screenOffsetX / 2, 85 + GameCanvas.panelY / 2 + yOff * 20, -1, 0);
                ++yOff;
            }
        } else if (this.phase == 1) {
            // Shows the first member still flagged for a level-up: the max-level line once
            // stats[10] reaches maxLevel for its unit, otherwise its new level, then its 7 stats.
            // With no flag set, yOff stays 0 and nothing is drawn.
            for (int i = 0; i < this.levelUpFlags.length; i++) {
                if (this.levelUpFlags[i]) {
                    yOff = i;
                    break;
                }
            }

            if (this.levelUpFlags[yOff]) {
                if (GameCanvas.inventory.get(yOff).getStat(10) >= ActionNames.maxLevel(
                        GameCanvas.inventory.get(yOff).getUnitId(),
                        (byte) 8)) {
                    ResourceLoader.drawText(graphics, new StringBuffer()
                            .append(GameCanvas.inventory.get(yOff)
                                    .getLabel()).append("đã lên cấp tối đa rồi!")
                            .toString(), 37 + GameCanvas.screenOffsetX / 2,
                            85 + GameCanvas.panelY / 2, -1, 0);
                } else {
                    ResourceLoader.drawText(graphics, new StringBuffer()
                            .append(GameCanvas.inventory.get(yOff).getLabel())
                            .append("lên")
                            .append(GameCanvas.inventory.get(yOff).getStat(10))
                            .append("rồi đó!").toString(),
                            37 + GameCanvas.screenOffsetX / 2, 85 + GameCanvas.panelY / 2, -1, 0);
                }
                for (int stat = 0; stat < this.statNames.length; stat++) {
                    ResourceLoader.drawText(
                            graphics,
                            new StringBuffer()
                                    .append(this.statNames[stat])
                                    .append("→")
                                    .append(GameCanvas.inventory
                                            .get(yOff).getStat(stat))
                                    .toString(),
                            37 + GameCanvas.screenOffsetX / 2,
                            85 + GameCanvas.panelY / 2 + (stat + 1)
                            * 20, -1, 0);
                }
            }
        } else if (this.phase == 2) {
            // Shows the first member still flagged for evolution with its stats; processResult's
            // phase 2 clears that flag and moves on.
            for (int i = 0; i < this.evolveFlags.length; i++) {
                if (this.evolveFlags[i]) {
                    yOff = i;
                    break;
                }
            }
            if (this.evolveFlags[yOff]) {
                ResourceLoader
                        .drawText(graphics, new StringBuffer()
                                .append(GameCanvas.inventory
                                        .get(yOff).getLabel())
                                .append("đã tiến hóa rồi!")
                                .toString(),
                                37 + GameCanvas.screenOffsetX / 2,
                                85 + GameCanvas.panelY / 2, -1, 0);
                for (int stat = 0; stat < this.statNames.length; stat++) {
                    ResourceLoader
                            .drawText(
                                    graphics,
                                    new StringBuffer()
                                            .append(this.statNames[stat])
                                            .append("→")
                                            .append(GameCanvas.inventory
                                                    .get(yOff).getStat(stat))
                                            .toString(),
                                    37 + GameCanvas.screenOffsetX / 2,
                                    85 + GameCanvas.panelY / 2
                                    + (stat + 1) * 20, -1, 0);
                }
            }
        } else if (this.phase == 3) {
            // Shows the first pending new skill. When mustReplace is set, the member's skills are
            // listed in a box below the text and the one at selIndex is drawn again in color
            // -65536 to mark the choice.
            for (int i = 0; i < this.learnedSkills.length; i++) {
                if (this.learnedSkills[i] != -1) {
                    yOff = i;
                    break;
                }
            }
            if (this.learnedSkills[yOff] != -1) {
                String[] lines = this.mustReplace[yOff]
                        ? ResourceLoader.wrapText(
                                new StringBuffer()
                                        .append(GameCanvas.inventory
                                                .get(yOff).getLabel())
                                        .append("đã lĩnh ngộ kỹ năng mới! Kỹ năng đã đầy, hãy chọn kỹ năng thay thế.")
                                        .append(Actor.names[this.learnedSkills[yOff]])
                                        .toString(),
                                180, GameCanvas.font)
                        : ResourceLoader.wrapText(
                                new StringBuffer()
                                        .append(GameCanvas.inventory
                                                .get(yOff).getLabel())
                                        .append("đã lĩnh ngộ kỹ năng mới!")
                                        .toString(),
                                180, GameCanvas.font);
                for (int line = 0; line < lines.length; line++) {
                    ResourceLoader.drawText(graphics, lines[line],
                            37 + GameCanvas.screenOffsetX / 2,
                            85 + GameCanvas.panelY / 2 + line
                                    * 20, -1, 0);
                }
                if (this.mustReplace[yOff]) {
                    graphics.drawRect(
                            36 + GameCanvas.screenOffsetX / 2,
                            87 + GameCanvas.panelY / 2
                            + lines.length * 20, 180,
                            GameCanvas.inventory
                                    .get(yOff).getSkills().length
                            * 20 + 2);
                    for (int slot = 0; slot < GameCanvas.inventory
                            .get(yOff).getSkills().length; slot++) {
                        ResourceLoader
                                .drawText(
                                        graphics,
                                        Actor.names[GameCanvas.inventory
                                                .get(yOff).getSkill(
                                                slot)],
                                        37 + GameCanvas.screenOffsetX / 2,
                                        87 + GameCanvas.panelY / 2
                                        + (slot + lines.length)
                                        * 20, -1, 0);
                        if (slot == this.selIndex) {
                            ResourceLoader
                                    .drawText(
                                            graphics,
                                            Actor.names[GameCanvas.inventory
                                                    .get(yOff).getSkill(
                                                    slot)],
                                            37 + GameCanvas.screenOffsetX / 2,
                                            87 + GameCanvas.panelY / 2
                                            + (slot + lines.length)
                                            * 20, -65536, 0);
                        }
                    }
                }
            }
        }
        // The wipe closes at 15 px per frame; at 335 px both sets of bars cover the 320-px width
        // and endBattle runs.
        if (this.game.inputMode == 2) {
            this.game.wipeProgress += 15;
            graphics.setColor(0);
            for (int i = 0; i < 120; i += 2) {
                graphics.fillRect(0, i * 2, this.game.wipeProgress, 2);
            }
            for (int i = 1; i < 120; i += 2) {
                graphics.fillRect(320 - this.game.wipeProgress, i * 2,
                        this.game.wipeProgress, 2);
            }
            if (this.game.wipeProgress >= 320 + 15) {
                endBattle();
            }
        }
    }

    /**
     * Draws the current tutorial lines in a 75-px panel at the bottom, rising 1 px per frame from
     * y 240. Input stays blocked until the scroll passes (lines + 3) × 20: 3 lines take 121
     * frames.
     */
    private void paintTutorial(Graphics g) {
        GameCanvas.drawFramedPanel(g, 0, 165, 320, 75,
                true);

        g.setClip(5, 165 + 5, 315, 65);
        for (int i = 0; i < this.tutorialLines.length; i++) {
            ResourceLoader.drawText(g, this.tutorialLines[i], 5, 240
                    - this.lineScroll + i * 20, 0, 16777215);
        }
        this.lineScroll++;
        if (this.lineScroll > (this.tutorialLines.length + 3) * 20) {
            GameCanvas.inputBlocked = false;
        }
    }

    /**
     * Handles input for the states that take it; nothing happens while the tutorial blocks input.
     */
    void tick() {
        if (!GameCanvas.inputBlocked) {
            // Tutorial texts 0, 2 and 4 are each followed straight away by the next text once they
            // finish, since showTutorial advances the index before showing.
            if (this.tutorialKey != null
                    && (this.tutorialIndex == 0
                    || this.tutorialIndex == 2 || this.tutorialIndex == 4)) {
                showTutorial();
                return;
            }
            if (this.pendingExit && GameCanvas.isCancelPressed()) {
                this.pendingExit = false;
            }
            switch (state) {
                case 1:
                    updateMenu();
                    break;
                case 4:
                    updateSkillSelect();
                    break;
                case 10:
                    // No key is needed here; canAct alone paces processResult.
                    if (this.canAct) {
                        this.canAct = false;
                        processResult();
                    }
                    break;
                case 12:
                    updateItemSelect();
                    break;
                case 15:
                case 16:
                    updateTeamSelect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the command cursor and starts the confirmed command.
     */
    private void updateMenu() {
        if (this.showTitle) {
            this.showTitle = false;
        }
        if (GameCanvas.isRightPressed()) {
            this.animTick = 0;
            this.menuIndex--;
            // In the tutorial the move is undone until tutorialIndex reaches 8, so the cursor
            // stays where showTutorial put it.
            if (this.tutorialKey != null && this.tutorialIndex != 8) {
                this.menuIndex++;
            }
            if (this.menuIndex < 0) {
                this.menuIndex = 5;
            }
        }
        if (GameCanvas.isLeftPressed()) {
            this.animTick = 0;
            this.menuIndex++;
            if (this.tutorialKey != null && this.tutorialIndex != 8) {
                this.menuIndex--;
            }
            if (this.menuIndex > 5) {
                this.menuIndex = 0;
            }
        }
        if (GameCanvas.isConfirmPressed()) {
            this.animTick = 0;
            switch (this.menuIndex) {
                case 0:
                    this.actionType = (byte) 0;
                    changeState(4);
                    break;
                case 1:
                    this.actionType = (byte) 1;
                    // resetRound primes the capture throw, and its state 13 is at once replaced by
                    // the item list; choosing an item then moves to state 14, where the primed
                    // throw plays.
                    resetRound();
                    changeState(12);
                    this.itemIds = GameCanvas.codex.listIds(3);
                    break;
                case 2:
                    this.actionType = (byte) 2;
                    changeState(12);
                    this.itemIds = GameCanvas.codex.listIds(1);
                    break;
                case 3:
                    this.actionType = (byte) 3;
                    // Outside battleMode 1 a run succeeds when nextInt(100) is below 15. Setting
                    // state 10 straight from state 1 leaves prevState 1, which the result code
                    // reads as a run. A failed run, or any run in battleMode 1 outside the
                    // tutorial, gives the opponent its attack.
                    if (battleMode != 1) {
                        if (ResourceLoader.nextInt(100) < 15) {
                            prevState = state;
                            state = 10;
                            break;
                        }
                        this.selIndex = randomSkill();
                        damageValues[0] = calcDamage(this.selIndex, true);
                        damageValues[1] = 0;
                        damageValues[3] = 0;
                        resetDamage();
                        this.messages = ResourceLoader.wrapText(
                                buildMessage((byte) 2, true, true),
                                150, GameCanvas.font);
                        changeState(9);
                        break;
                    }
                    if (this.tutorialKey != null) {
                        prevState = state;
                        state = 10;
                        break;
                    }
                    this.selIndex = randomSkill();
                    damageValues[0] = calcDamage(this.selIndex, true);
                    damageValues[1] = 0;
                    damageValues[3] = 0;
                    resetDamage();
                    this.messages = ResourceLoader.wrapText(
                            buildMessage((byte) 2, true, true), 150,
                            GameCanvas.font);
                    changeState(9);
                    break;
                case 4:
                    this.actionType = (byte) 4;
                    changeState(15);
                    break;
                case 5:
                    this.actionType = (byte) 5;
                    changeState(12);
                    this.itemIds = GameCanvas.codex.listIds(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the bench cursor over the inventory.size() - 1 bench entries and switches in the
     * chosen member when it has HP.
     */
    private void updateTeamSelect() {
        if (GameCanvas.isUpPressed()) {
            this.teamSel--;
            this.teamSel = this.teamSel < 0 ? GameCanvas.inventory
                    .size() - 2 : this.teamSel;
        }
        if (GameCanvas.isDownPressed()) {
            this.teamSel++;
            this.teamSel = this.teamSel > GameCanvas.inventory
                    .size() - 2 ? 0 : this.teamSel;
        }
        // Confirming on a member without HP does nothing, and a party of one cannot switch.
        if (GameCanvas.isConfirmPressed() && this.teamSel < GameCanvas.inventory.size()
                && GameCanvas.inventory.size() != 1) {
            if (GameCanvas.inventory.get(this.teamSlots[this.teamSel]).getStat(0) <= 0) {
                return;
            }
            swapActive(this.teamSel);
        }
        if (GameCanvas.isCancelPressed()) {
            // In the forced switch (state 16), cancelling cannot return to the menu: the first
            // bench member with HP is switched in instead.
            if (state == 16) {
                for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                    if (GameCanvas.inventory.get(this.teamSlots[i])
                            .getStat(0) > 0) {
                        this.teamSel = i;
                        break;
                    }
                }
                swapActive(this.teamSel);
                this.panelTick = 0;
                this.teamSel = 0;
                return;
            }
            this.panelTick = 0;
            this.teamSel = 0;
            changeState(1);
        }
    }

    /**
     * Moves the cursor over itemIds and uses the confirmed item if it suits the command; an
     * unsuitable item is ignored and the list stays open. Each used item is removed from the codex
     * once.
     */
    private void updateItemSelect() {
        if (GameCanvas.isUpPressed()) {
            this.selIndex--;
            this.selIndex = this.selIndex < 0 ? this.itemIds.length
                    - 1 : this.selIndex;
        }
        if (GameCanvas.isDownPressed()) {
            this.selIndex++;
            this.selIndex = this.selIndex > this.itemIds.length - 1 ? 0
                    : this.selIndex;
        }
        // Confirming on an empty list does nothing.
        if (GameCanvas.isConfirmPressed()) {
            if (this.itemIds.length <= 0) {
                return;
            }
            switch (this.actionType) {
                case 1:
                    // Capture accepts only items with value 1 equal to 3 and value 2 equal to 7;
                    // it sets a 4-frame duration and starts the capture throw in state 14.
                    if (GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 1) == 3
                            && GameCanvas.codex.getItemValue(this.itemIds[this.selIndex],
                            2) == 7) {
                        damageValues[0] = 0;
                        damageValues[1] = 0;
                        damageValues[2] = 4;
                        damageValues[3] = 0;
                        this.messages = ResourceLoader
                                .wrapText(buildMessage((byte) 3, false,
                                        false), 150, GameCanvas.font);
                        attackTick = 0;
                        this.msgTick = 0;
                        GameCanvas.codex
                                .removeItem(this.itemIds[this.selIndex]);
                        changeState(14);
                    }
                    break;
                case 2:
                    // Recovery items (value 1 equal to 2) restore value 4 as HP and value 5 as MP
                    // over 5 frames in state 7.
                    if (GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 1) == 2) {
                        this.messages = ResourceLoader
                                .wrapText(buildMessage((byte) 3, false,
                                        false), 150, GameCanvas.font);
                        damageValues[0] = GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 4);
                        damageValues[1] = GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 5);
                        damageValues[2] = 5;
                        damageValues[3] = 0;
                        attackTick = 0;
                        this.msgTick = 0;
                        GameCanvas.codex
                                .removeItem(this.itemIds[this.selIndex]);
                        changeState(7);
                    }
                    break;
                case 5:
                    if (GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 1) == 3
                            && GameCanvas.codex.getItemValue(this.itemIds[this.selIndex],
                            2) == 8) {
                        this.messages = ResourceLoader
                                .wrapText(buildMessage((byte) 3, false,
                                        false), 150, GameCanvas.font);
                        damageValues[0] = 0;
                        damageValues[1] = 0;
                        damageValues[2] = 5;
                        // Bait lowers stats[9] by 5 plus 5 per point of power above 24: power 24
                        // gives -5, power 26 gives -15, spread over 5 frames in state 6.
                        damageValues[3] = -(5 + (GameCanvas.codex
                                .getPower(this.itemIds[this.selIndex]) - 24) * 5);
                        attackTick = 0;
                        this.msgTick = 0;
                        GameCanvas.codex
                                .removeItem(this.itemIds[this.selIndex]);
                        changeState(6);
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.isCancelPressed()) {
            this.panelTick = 0;
            this.selIndex = 0;
            changeState(1);
        }
    }

    /**
     * Moves the cursor over the skills; confirming pays the skill's cost and plays it in state 3.
     */
    private void updateSkillSelect() {
        if (GameCanvas.isUpPressed()) {
            this.selIndex--;
            this.selIndex = this.selIndex < 0 ? this.allySkills.length
                    - 1 : this.selIndex;
        }
        if (GameCanvas.isDownPressed()) {
            this.selIndex++;
            this.selIndex = this.selIndex > this.allySkills.length - 1 ? 0
                    : this.selIndex;
        }
        if (GameCanvas.isConfirmPressed()) {
            switch (this.selIndex) {
                case 0:
                    this.selIndex = 0;
                    break;
                case 1:
                    this.selIndex = 1;
                    break;
                case 2:
                    this.selIndex = 2;
                    break;
                case 3:
                    this.selIndex = 3;
                    break;
                default:
                    break;
            }
            // Empty skill slots (-1 in the skill list) are null and cannot be chosen.
            if (this.allySkills[this.selIndex] == null) {
                return;
            }
            // The cost comes from MP and any shortfall from HP: MP 5, cost 12 and HP 20 leave HP
            // 13 and MP 0. If the shortfall would take HP to 0 or below, both drop to 0 and the
            // turn passes to the opponent without an attack.
            if (getCost(this.selIndex) > ally.stats[1]) {
                if (ally.stats[0] - (getCost(this.selIndex)
                        - ally.stats[1]) <= 0) {
                    this.messages = ResourceLoader
                            .wrapText(buildMessage((byte) 5, false,
                                    false), 150, GameCanvas.font);
                    ally.stats[0] = 0;
                    ally.stats[1] = 0;
                    this.selIndex = randomSkill();
                    damageValues[0] = calcDamage(this.selIndex, true);
                    damageValues[1] = 0;
                    damageValues[3] = 0;
                    resetDamage();
                    this.messages = ResourceLoader.wrapText(
                            buildMessage((byte) 2, true, true),
                            104, GameCanvas.font);
                    changeState(9);
                    return;
                } else {
                    ally.stats[0] -= getCost(this.selIndex) - ally.stats[1];
                    ally.stats[1] = 0;
                    // calcDamage with false rolls the party member's skill against the opponent;
                    // paintFloatingText applies it in state 6.
                    damageValues[0] = calcDamage(this.selIndex, false);
                    resetDamage();
                    this.messages = ResourceLoader.wrapText(
                            buildMessage((byte) 2, false, true), 150,
                            GameCanvas.font);
                    attackTick = 0;
                }
            } else {
                ally.stats[1] -= getCost(this.selIndex);
                damageValues[0] = calcDamage(this.selIndex, false);
                resetDamage();
                this.messages = ResourceLoader.wrapText(
                        buildMessage((byte) 2, false, true), 150,
                        GameCanvas.font);
                attackTick = 0;
            }
            // Both paid branches end in state 3, where the party member's skill animation plays.
            changeState(3);
        }
        if (GameCanvas.isCancelPressed()) {
            this.selIndex = 0;
            this.panelTick = 0;
            changeState(1);
        }
    }

    /**
     * Advances the result pages one step per call. Phase 0 writes the fighter's stats back, pays
     * experience and decides which pages follow; phases 1 to 3 each clear one page. Reaching phase
     * 4 sets inputMode 2, so paintResult closes the wipe and ends the battle.
     */
    private void processResult() {
        if (prevState != 6 && prevState != 14) {
            // A defeat (prevState 7) sets phase -1, which makes endBattle skip the rewards.
            if (prevState == 7) {
                this.phase = (byte) -1;
                this.game.inputMode = 2;
            } else if (prevState == 1) {
                this.phase = (byte) 4;
                this.game.inputMode = 2;
                // Nobody is paid for a run, and those who fought are unlocked, as a win's pass
                // does, so that they share no later win they stay out of.
                for (int i = 0; i < GameCanvas.inventory.size(); i++) {
                    GameCanvas.inventory.get(i).setLocked(false);
                }
            }
        } else if (this.phase == 0) {
            int aliveCount = 0;
            // ally holds the active member's battle copy, including the damage and costs taken
            // this fight. Writing its stats back first makes them persist, and lets the alive
            // checks below see its real HP.
            for (int stat = 0; stat < ally.stats.length; stat++) {
                GameCanvas.inventory.get(this.activeSlot).setStat(stat, ally.stats[stat]);
            }
            // After a capture (prevState 14) the last inventory entry is the new member, added
            // after the per-member arrays were sized, so it is left out of both loops.
            for (int member = 0; member < (prevState == 14 ? GameCanvas.inventory
                    .size() - 1 : GameCanvas.inventory.size()); member++) {
                // isLocked marks the members that fought. setAlly and swapActive lock whoever
                // enters, and this pass unlocks every member again.
                if (GameCanvas.inventory.get(member).isLocked()
                        && GameCanvas.inventory.get(member).getStat(0) > 0) {
                    aliveCount++;
                }
            }
            for (int member = 0; member < (prevState == 14 ? GameCanvas.inventory
                    .size() - 1 : GameCanvas.inventory.size()); member++) {
                if (GameCanvas.inventory.get(member).isLocked()
                        && GameCanvas.inventory.get(member).getStat(0) > 0) {
                    // Each surviving fighter gets 1 + computeExp / aliveCount added to stats[11]:
                    // 100 shared by 2 gives 51 each.
                    GameCanvas.inventory.get(member).setStat(
                            11,
                            GameCanvas.inventory.get(member).getStat(11)
                                    + 1 + ActionNames.computeExp(1, this.expBonus,
                                            this.opponent.stats[10])
                                    / aliveCount);
                    int oldLevel = GameCanvas.inventory.get(member).getStat(10);
                    GameCanvas.inventory.get(member).setLocked(false);
                    // levelUp reports whether the level rose. oldLevel, read before it, lets
                    // newSkillAt look for a skill learned between the two levels.
                    if (ActionNames.levelUp(member)) {
                        this.pageCounts[0]++;
                        this.levelUpFlags[member] = true;
                    } else {
                        this.levelUpFlags[member] = false;
                    }
                    // An evolution replaces a level-up for the same unit. Its level-up flag is
                    // cleared and the count moves from pageCounts[0] to pageCounts[1], so that
                    // unit gets the evolution page instead of the level-up page.
                    if (ActionNames.evolve(member)) {
                        this.evolveFlags[member] = true;
                        this.levelUpFlags[member] = false;
                        this.pageCounts[0]--;
                        this.pageCounts[1]++;
                    } else {
                        this.evolveFlags[member] = false;
                    }
                    if (ActionNames.newSkillAt(GameCanvas.inventory.get(member)
                            .getUnitId(), oldLevel, GameCanvas.inventory
                            .get(member).getStat(10)) != -1) {
                        this.learnedSkills[member] = ActionNames.newSkillAt(GameCanvas.inventory
                                .get(member).getUnitId(), oldLevel, GameCanvas.inventory
                                .get(member).getStat(10));
                        this.pageCounts[2]++;
                        // Counts filled slots to decide whether the member has room or must
                        // replace a skill.
                        int skillCount = 0;
                        for (int slot = 0; slot < GameCanvas.inventory.get(member)
                                .getSkills().length; slot++) {
                            if (GameCanvas.inventory.get(member)
                                    .getSkill(slot) != -1) {
                                skillCount++;
                            }
                        }
                        if (skillCount >= 4) {
                            this.mustReplace[member] = true;
                        } else {
                            this.mustReplace[member] = false;
                        }
                    } else {
                        this.learnedSkills[member] = -1;
                        this.mustReplace[member] = false;
                    }
                } else {
                    // Members that did not fight or have no HP get no pages and are unlocked as
                    // well.
                    this.evolveFlags[member] = false;
                    this.levelUpFlags[member] = false;
                    this.learnedSkills[member] = -1;
                    this.mustReplace[member] = false;
                    GameCanvas.inventory.get(member).setLocked(false);
                }
            }

            // Level-up pages come first, then evolutions; with neither, the result ends.
            if (this.pageCounts[0] == 0) {
                if (this.pageCounts[1] != 0) {
                    this.phase = (byte) 2;
                } else {
                    this.phase = (byte) 4;
                    this.game.inputMode = 2;
                }
            } else {
                this.phase = (byte) 1;
            }
        } else if (this.phase == 1) {
            // Clears the first flagged level-up. Once none remain, new skills come next, otherwise
            // evolutions, otherwise the end.
            for (int i = 0; i < this.levelUpFlags.length; i++) {
                if (this.levelUpFlags[i]) {
                    this.pageCounts[0]--;
                    this.levelUpFlags[i] = false;
                    break;
                }
            }

            if (this.pageCounts[0] <= 0) {
                if (this.pageCounts[2] <= 0) {
                    if (this.pageCounts[1] != 0) {
                        this.phase = (byte) 2;
                        return;
                    }
                    this.phase = (byte) 4;
                    this.game.inputMode = 2;
                    return;
                }
                this.phase = (byte) 3;
            }
        } else if (this.phase == 2) {
            // An evolved member's skills are rebuilt from getSkillSet at its new level, one member
            // per call.
            for (int member = 0; member < this.evolveFlags.length; member++) {
                if (this.evolveFlags[member]) {
                    GameCanvas.inventory.get(member)
                            .setSkills(
                                    ActionNames.getSkillSet(
                                            GameCanvas.inventory.get(member)
                                                    .getUnitId(),
                                            GameCanvas.inventory.get(member)
                                                    .getStat(10),
                                            (byte) 0, 4));
                    this.pageCounts[1]--;
                    this.evolveFlags[member] = false;
                    break;
                }
            }

            if (this.pageCounts[1] <= 0) {
                this.phase = (byte) 4;
                this.game.inputMode = 2;
            }
        } else if (this.phase == 3) {
            int i = 0;
            while (i < this.learnedSkills.length) {
                if (this.learnedSkills[i] == -1) {
                    i++;
                    continue;
                }
                // mustReplace is true only when the unit already had 4 or more skills. Otherwise the
                // new skill is added without asking.
                if (!this.mustReplace[i]) {
                    // A free slot is available: append the new skill.
                    int[] skills = new int[GameCanvas.inventory.get(
                            i).getSkills().length + 1];
                    for (int slot = 0; slot < GameCanvas.inventory.get(i)
                            .getSkills().length; slot++) {
                        skills[slot] = GameCanvas.inventory.get(i)
                                .getSkill(slot);
                    }
                    // The copy is one longer with -1 at the end, and the new skill goes into the
                    // first -1 slot, which may be an earlier empty one: [3, -1] with new skill 9
                    // becomes [3, 9, -1].
                    skills[GameCanvas.inventory.get(i)
                            .getSkills().length] = -1;
                    for (int slot = 0; slot < skills.length; slot++) {
                        if (skills[slot] == -1) {
                            skills[slot] = this.learnedSkills[i];
                            this.pageCounts[2]--;
                            this.learnedSkills[i] = -1;
                            break;
                        }
                    }
                    GameCanvas.inventory.get(i).setSkills(skills);
                    break;
                }
                // With a full list the member must choose: up and down move selIndex over its
                // skills, cancel drops the new skill, and confirm writes it over the slot at
                // selIndex. Keys are only read when processResult runs.
                if (GameCanvas.isUpPressed()) {
                    this.selIndex--;
                    this.selIndex = this.selIndex < 0 ? GameCanvas.inventory
                            .get(i).getSkills().length - 1
                            : this.selIndex;
                } else if (GameCanvas.isDownPressed()) {
                    this.selIndex++;
                    this.selIndex = this.selIndex > GameCanvas.inventory
                            .get(i).getSkills().length - 1 ? 0
                            : this.selIndex;
                } else if (GameCanvas.isCancelPressed()) {
                    this.mustReplace[i] = false;
                    this.pageCounts[2]--;
                    this.learnedSkills[i] = -1;
                } else if (GameCanvas.isConfirmPressed()) {
                    GameCanvas.inventory.get(i).setSkillAt(
                            this.selIndex,
                            this.learnedSkills[i]);
                    this.mustReplace[i] = false;
                    this.pageCounts[2]--;
                    this.learnedSkills[i] = -1;
                }
                // Only one pending skill is handled per call.
                break;
            }

            // After the last new skill, pending evolutions are shown, otherwise the result ends.
            if (this.pageCounts[2] <= 0) {
                if (this.pageCounts[1] != 0) {
                    this.phase = (byte) 2;
                    return;
                }
                this.phase = (byte) 4;
                this.game.inputMode = 2;
            }
        }
    }

    /**
     * Frees the throw animations and the loader cache; exitBattle is its only caller here.
     */
    private void releaseAnims() {
        this.tossAnim.release();
        this.rollAnim.release();
        this.ballAnim.release();
        this.ballAnim = null;
        this.effectAnim.release();
        this.effectAnim = null;
        this.tossAnim = null;
        this.rollAnim = null;
        ResourceLoader.releaseCache();
    }

    /**
     * Tears the battle down: frees animations, sprites and skill actors, clears the battle's keys,
     * flags and counters, marks the map dirty, sets dialog stage 3 and switches to music 1.
     */
    private void exitBattle() {
        releaseAnims();
        releaseSprites();
        if (this.opponentSkills != null) {
            for (int i = 0; i < this.opponentSkills.length; i++) {
                if (this.opponentSkills[i] != null) {
                    this.opponentSkills[i].release();
                }
            }
            this.opponentSkills = null;
        }
        this.battleName = null;
        this.tutorialKey = null;
        GameCanvas.flagReady = false;
        this.game.hudSprite = null;
        this.background = null;
        this.battleName = null;
        this.tutorialKey = null;
        this.rewardKey = null;
        this.ended = false;
        this.pendingExit = false;
        this.expBonus = 0;
        this.partySize = 0;
        this.remaining = 0;
        this.game.inputMode = 4;
        resetFields();
        ResourceLoader.releaseCache();
        this.opponent = null;
        // When a map encounter started the battle, its sprite record of kind 1 becomes kind 4, is
        // untriggered, stamped with the current time and added to GameCanvas.allUnits.
        if (this.game.encounterPending) {
            this.game.encounterPending = false;
            Player record = this.game.dialog
                    .findSprite(this.game.encounterSpriteName);
            this.game.encounterSpriteName = null;
            if (record.kind == 1) {
                record.kind = 4;
                record.triggered = false;
                record.timestamp = System.currentTimeMillis();
                GameCanvas.allUnits.addElement(record);
            }
        }
        // The shared image cache is cleared and the map marked dirty, so it redraws.
        GameCanvas.imageCache.clear();
        this.game.map.dirty = true;
        this.game.dialog.setStage(3);
        this.game.playMusic(1, GameCanvas.volumeSteps[GameCanvas.volumeIndex]);
        try {
            Thread.sleep(1L);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        ResourceLoader.releaseCache();
    }

    /**
     * Frees the interface animations, the HUD images and, through releaseUnits, the party member's
     * state and skill actors.
     */
    private void releaseSprites() {
        this.uiAnims[0].release();
        this.uiAnims[0] = null;
        this.uiAnims = null;
        this.resultAnim.release();
        this.resultAnim = null;
        this.shadowImage = null;
        this.hpImage = null;
        this.mpImage = null;
        this.ferityImage = null;
        this.buffImage = null;
        releaseUnits();
        ResourceLoader.releaseCache();
    }

    private void releaseUnits() {
        ally.clearState();
        for (int i = 0; i < this.allySkills.length; i++) {
            if (this.allySkills[i] != null) {
                this.allySkills[i].release();
            }
        }
        this.allySkills = null;
        this.digitsImage = null;
        this.attackIcons = null;
    }

    /**
     * Drops the per-member arrays and zeroes the counters, so resetBattle must rebuild them before
     * the next battle.
     */
    private void resetFields() {
        this.levelUpFlags = null;
        this.evolveFlags = null;
        this.teamSlots = null;
        this.learnedSkills = null;
        this.mustReplace = null;
        this.phase = 0;
        this.activeSlot = 0;
        attackTick = 0;
        this.panelTick = 0;
        this.animTick = 0;
        this.menuIndex = 0;
        damageValues[0] = 0;
        damageValues[1] = 0;
        damageValues[2] = 0;
    }

    /**
     * Returns skillTable[row][col], or -1 when either index is negative; indices past the table's
     * end are not checked here.
     */
    static int skillStat(int row, int col) {
        if (row >= 0 && col >= 0) {
            return skillTable[row][col];
        }
        return -1;
    }

    /**
     * A skill's cost is its value 3, the same number paintAllySkills shows.
     */
    int getCost(int i) {
        return this.allySkills[i].getValue(3);
    }

    /**
     * Sets the usual 10-frame duration for a skill's outcome and clears the stats[9] change;
     * callers set damageValues[0] before calling it.
     */
    public void resetDamage() {
        damageValues[2] = 10;
        damageValues[3] = 0;
    }

    /**
     * A random one of the opponent's skills. getSkillSet fills a set from the front, so its empty
     * (null) slots come last and are never picked.
     */
    private int randomSkill() {
        int n = 0;
        while (n < this.opponentSkills.length && this.opponentSkills[n] != null) {
            n++;
        }
        return ResourceLoader.nextInt(n);
    }

    /**
     * With opponentAttacks true, the skill at index comes from opponentSkills and hits ally; with
     * false, from allySkills and hits opponent. rollDamage gets the skill's getValue(1), the base,
     * the defender's stats[7] and the attacker's stats[8].
     */
    int calcDamage(int index, boolean opponentAttacks) {
        int damage;
        if (opponentAttacks) {
            int power = this.opponentSkills[index].getValue(2);
            int base;
            // Skills with value 1 below 6 pit the attacker's stats[4] against the defender's
            // stats[5]; others use stats[2] against stats[3].
            if (this.opponentSkills[index].getValue(1) < 6) {
                int resist = ally.stats[5];
                // With power 40, attacker stat 60 and resistance 20, raw = 10 + 30 - 5 = 35, and
                // base = 35 + 35 / 16 = 37 plus nextInt(10) + 1.
                int raw = power / 4 + this.opponent.stats[4] / 2 - resist / 4;
                base = raw + raw / 16 + ResourceLoader.nextInt(10) + 1;
            } else {
                int resist = ally.stats[3];
                int raw = power / 4 + this.opponent.stats[2] / 2 - resist / 4;
                base = raw + raw / 16 + ResourceLoader.nextInt(10) + 1;
            }
            damage = ActionNames.rollDamage(this.opponentSkills[index].getValue(1), base,
                    ally.stats[7], this.opponent.stats[8]);
        } else {
            int power = this.allySkills[index].getValue(2);
            int base;
            if (this.allySkills[index].getValue(1) < 6) {
                int resist = this.opponent.stats[5];
                int raw = power / 4 + (ally.stats[4] / 2 - resist / 4);
                base = raw + raw / 16 + ResourceLoader.nextInt(10) + 1;
            } else {
                int resist = this.opponent.stats[3];
                int raw = power / 4 + ally.stats[2] / 2 - resist / 4;
                base = raw + raw / 16 + ResourceLoader.nextInt(10) + 1;
            }
            damage = ActionNames.rollDamage(this.allySkills[index].getValue(1), base,
                    this.opponent.stats[7], ally.stats[8]);
        }
        // A negative result is rounded toward zero to a multiple of 10, so -47 becomes -40; a
        // result of 0 or more becomes -10.
        return damage >= 0 ? -10 : damage / 10 * 10;
    }

    /**
     * Records the old state in prevState, which the turn and result code read to tell how a state
     * was reached.
     */
    void changeState(int newState) {
        prevState = state;
        state = newState;
    }

    /**
     * Runs when the closing wipe covers the screen. Unless the battle was lost (phase -1), it pays
     * 50 coins in battleMode 0, or otherwise gold, rewardItem and the rewardKey script only when
     * rewardKey is set, then moves the canvas to state 10; a defeat goes to state 19 with a popup
     * image instead.
     */
    private void endBattle() {
        this.game.inputMode = 4;
        if (this.phase != -1) {
            if (battleMode != 0) {
                if (this.rewardKey != null) {
                    this.game.coins += this.gold;
                    GameCanvas.codex.add(this.rewardItem, 1);
                    this.game.dialog.loadScript(this.rewardKey);
                }
            } else {
                this.game.coins += 50;
            }
            exitBattle();
            GameCanvas.state = 10;
        } else {
            exitBattle();
            GameCanvas.state = 19;
            GameCanvas.popupImage = GameCanvas.loadImage("sw001", 3, null);
        }
    }

    /**
     * Needs fewer than 5 inventory entries and battleMode 0. The threshold is attack × 100 /
     * stats[0]: 100 at full HP, 200 at half. It is compared with stats[9] minus (the thrown
     * ball's getPower % 17) × 5. With stats[9] 80 and power 20 that is 80 - 15 = 65, below 100
     * even at full HP, and the capture then succeeds when nextInt(65) is even. Every outcome sets
     * a 3-frame duration and a one-line message.
     */
    private boolean tryCapture() {
        // A party of 5 or more cannot take a new member.
        if (GameCanvas.inventory.size() < 5) {
            if (battleMode == 0
                    && this.opponent.stats[9]
                            - GameCanvas.codex.getPower(this.itemIds[this.selIndex]) % 17 * 5 < this.opponent.attack * 100.0 / this.opponent.stats[0]) {
                if (ResourceLoader.nextInt(this.opponent.stats[9]
                        - GameCanvas.codex.getPower(this.itemIds[this.selIndex]) % 17 * 5) % 2 == 0) {
                    // The new member is built from the opponent's index and its stats 9, 10, 12
                    // and 13, and labeled with GameData.names for that index.
                    GameCanvas.inventory.add(new CharacterData(
                            this.opponent.index, this.opponent.stats[9],
                            this.opponent.stats[10], 0, this.opponent.stats[12], this.opponent.stats[13]), false);
                    GameCanvas.inventory.get(
                            GameCanvas.inventory.size() - 1).setLabel(
                            GameData.names[this.opponent.index]);
                    this.messages = ResourceLoader
                            .toLines("Dụ bắt thành công!");
                    damageValues[2] = 3;
                    return true;
                }
                this.messages = ResourceLoader
                        .toLines("Địch còn sung sức, bắt thất bại!");
                damageValues[2] = 3;
            } else {
                this.messages = ResourceLoader
                        .toLines("Địch quá hung dữ, bắt thất bại!");
                damageValues[2] = 3;
            }
        } else {
            this.messages = ResourceLoader.toLines("Đội hình đã đầy!");
            damageValues[2] = 3;
        }
        return false;
    }

    /**
     * Ends the battle from outside with no rewards: the same teardown as exitBattle, then dialog
     * stage 5 and canvas state 10.
     */
    void release() {
        exitBattle();
        DialogBox.stage = 5;
        GameCanvas.state = 10;
    }

    /**
     * True when no member other than activeSlot has HP in the inventory. The active member's
     * battle copy is not consulted, so its own HP is left to the caller.
     */
    private boolean othersFainted() {
        for (byte i = 0; i < GameCanvas.inventory.size(); i++) {
            if (i != this.activeSlot
                    && GameCanvas.inventory.get(i).getStat(0) > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Switches in the bench member at slotIndex. The current fighter's battle copy, with its
     * maximum HP and MP, is written back, the two inventory indices are exchanged between
     * activeSlot and teamSlots, and the new member's skills and battle copy are built; resetRound
     * then replays the entry, after which the opponent attacks. The old fighter stays locked, so
     * it still earns experience if it has HP at the end.
     */
    private void swapActive(int slotIndex) {
        // Copies 14 stats, so ally.stats must hold at least 14 entries.
        for (int index = 0; index < 14; index++) {
            GameCanvas.inventory.get(this.activeSlot).setStat(index, ally.stats[index]);
        }

        GameCanvas.inventory.get(this.activeSlot).setMaxHp(ally.attack);
        GameCanvas.inventory.get(this.activeSlot).setMaxMp(ally.defense);

        byte tmp = (byte) this.activeSlot;
        this.activeSlot = this.teamSlots[slotIndex];
        this.teamSlots[slotIndex] = tmp;

        // The old skill animations are released before the new actors replace them.
        for (int i = 0; i < this.allySkills.length; i++) {
            if (this.allySkills[i] != null) {
                this.allySkills[i].anim.release();
            }
            this.allySkills[i] = null;
        }

        // As in setAlly: at most 4 skills, and -1 entries stay null.
        this.allySkills = new Actor[GameCanvas.inventory.get(this.activeSlot).getSkills().length >= 4
                ? 4 : GameCanvas.inventory.get(this.activeSlot).getSkills().length];
        for (int i = 0; i < this.allySkills.length; i++) {
            if (GameCanvas.inventory.get(this.activeSlot).getSkill(i) != -1) {
                this.allySkills[i] = new Actor(
                        GameCanvas.inventory.get(this.activeSlot).getSkill(i), 0);
            }
        }

        if (GameCanvas.inventory.get(this.activeSlot) != null) {
            GameCanvas.inventory.get(this.activeSlot).setLocked(true);
            ally = new MenuEntry(GameCanvas.inventory.get(this.activeSlot),
                    GameCanvas.inventory.get(this.activeSlot).getUnitId(), false);
            // attack and defense are set from the member's stored maximum HP and MP, which were
            // just written back for the outgoing fighter and kept from earlier for the incoming
            // one.
            ally.attack = GameCanvas.inventory.get(this.activeSlot).getMaxHp();
            ally.defense = GameCanvas.inventory.get(this.activeSlot).getMaxMp();
            this.messages = ResourceLoader.wrapText(buildMessage((byte) 2, true, true), 150, GameCanvas.font);
        }

        resetRound();
    }

    /**
     * Counts one opponent beaten. If any remain, the next id, clamped to the last, becomes the
     * opponent with a fresh layout and skills, and the menu reopens with the new-opponent notice;
     * otherwise the battle is won through state 10 with prevState 6.
     */
    private void advanceEnemy() {
        this.remaining--;
        if (this.remaining > 0) {
            enemyIndex++;
            if (enemyIndex >= enemyIds.length) {
                enemyIndex = enemyIds.length - 1;
            }
            // The old opponent's state is cleared before it is replaced.
            this.opponent.clearState();
            this.opponent = new MenuEntry(null,
                    enemyIds[enemyIndex], true);
            this.opponent.resetLayout();
            this.opponent.displayName = GameData.names[this.opponent.index];
            int[] skills = ActionNames.getSkillSet(this.opponent.index,
                    this.opponent.stats[10], (byte) 0, 4);
            this.opponentSkills = new Actor[skills.length];
            for (int i = 0; i < this.opponentSkills.length; i++) {
                if (skills[i] != -1) {
                    this.opponentSkills[i] = new Actor(skills[i], 0);
                }
            }
            attackTick = 0;
            changeState(1);
            // showTitle makes the menu hint line name the new opponent until the next tick in the
            // menu.
            this.showTitle = true;
            this.msgTick = 0;
        } else {
            attackTick = 0;
            changeState(10);
        }
    }

    /**
     * Also resets msgTick and records event, which starts the scroll in paintMessages and holds
     * back turn changes until it ends. opponentActs picks the speaker: true for the opponent,
     * false for the party member.
     */
    private String buildMessage(byte event, boolean opponentActs, boolean okButtonUsed) {
        StringBuffer sf = new StringBuffer();
        this.msgTick = 0;
        this.event = event;
        switch (this.event) {
            case 2:
                // The text is the same for skill indices 0 to 3; a higher index gives an empty
                // message.
                switch (this.selIndex) {
                    case 0:
                        sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                        sf.append("đã dùng");
                        sf.append(
                                opponentActs ? this.opponentSkills[this.selIndex].getName()
                                        : this.allySkills[this.selIndex].getName());
                        sf.append(
                                '\n');
                        sf.append("với");
                        sf.append(opponentActs ? ally.displayName : this.opponent.displayName);
                        sf.append("gây");
                        sf.append(damageValues[0]);
                        sf.append("điểm sát thương!");
                        break;
                    case 1:
                        sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                        sf.append("đã dùng");
                        sf.append(
                                opponentActs ? this.opponentSkills[this.selIndex].getName()
                                        : this.allySkills[this.selIndex].getName());
                        sf.append(
                                '\n');
                        sf.append("với");
                        sf.append(opponentActs ? ally.displayName : this.opponent.displayName);
                        sf.append("gây");
                        sf.append(damageValues[0]);
                        sf.append("điểm sát thương!");
                        break;
                    case 2:
                        sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                        sf.append("đã dùng");
                        sf.append(
                                opponentActs ? this.opponentSkills[this.selIndex].getName()
                                        : this.allySkills[this.selIndex].getName());
                        sf.append(
                                '\n');
                        sf.append("với");
                        sf.append(opponentActs ? ally.displayName : this.opponent.displayName);
                        sf.append("gây");
                        sf.append(damageValues[0]);
                        sf.append("điểm sát thương!");
                        break;
                    case 3:
                        sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                        sf.append("đã dùng");
                        sf.append(
                                opponentActs ? this.opponentSkills[this.selIndex].getName()
                                        : this.allySkills[this.selIndex].getName());
                        sf.append(
                                '\n');
                        sf.append("với");
                        sf.append(opponentActs ? ally.displayName : this.opponent.displayName);
                        sf.append("gây");
                        sf.append(damageValues[0]);
                        sf.append("điểm sát thương!");
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Item messages follow the item's value 2; values without a case give an empty
                // message.
                switch (GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 2)) {
                    case 0:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("hồi");
                        sf.append(GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 4));
                        sf.append("điểm sinh mệnh!");
                        break;
                    case 1:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("hồi");
                        sf.append(GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 5));
                        sf.append("điểm khí lực!");
                        break;
                    case 2:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("hồi");
                        sf.append(GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 4));
                        sf.append("điểm sinh mệnh,");
                        sf.append(GameCanvas.codex.getItemValue(this.itemIds[this.selIndex], 5));
                        sf.append("điểm khí lực!");
                        break;
                    case 3:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append(", toàn đội hồi sinh!");
                        break;
                    case 4:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("đã tự giải trạng thái xấu");
                        break;
                    case 7:
                        sf.append("Ném ra");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("Bắt");
                        sf.append(this.opponent.displayName);
                        sf.append("!");
                        break;
                    case 8:
                        sf.append("đã dùng");
                        sf.append(GameCanvas.codex.getName(this.itemIds[this.selIndex]));
                        sf.append('\n');
                        sf.append("giảm");
                        sf.append(this.opponent.displayName);
                        sf.append("độ hoang dã!");
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                sf.append(okButtonUsed ? "Bỏ chạy thành công!" : "Bỏ chạy thất bại!");
                break;
            case 5:
                sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                sf.append(okButtonUsed ? "Hết thể lực!" : "Hết tinh lực!");
                break;
            case 6:
                // The summon line is built only while a switch list is open; otherwise the message
                // is empty.
                if (state != 16 && state != 15) {
                    break;
                }
                sf.append("Triệu hồi");
                sf.append(opponentActs ? this.opponent.displayName : ally.displayName);
                sf.append("tham chiến!");
                break;
            default:
                break;
        }

        return sf.toString();
    }

    /**
     * Shows the next tutorial text: blocks input until paintTutorial has scrolled it, wraps it to
     * 310 px and, for texts 3 to 7, moves the command cursor to a fixed command, where updateMenu
     * keeps it.
     */
    private void showTutorial() {
        GameCanvas.inputBlocked = true;
        this.tutorialLines = new String[1];
        this.tutorialIndex = (byte) (this.tutorialIndex + 1);
        this.tutorialLines[0] = this.tutorialTexts[this.tutorialIndex];
        this.tutorialLines = ResourceLoader.wrapText(this.tutorialLines[0],
                310, GameCanvas.font);
        this.lineScroll = 0;
        switch (this.tutorialIndex) {
            case 3:
                this.menuIndex = 2;
                break;
            case 4:
                this.menuIndex = 4;
                break;
            case 5:
                this.menuIndex = 5;
                break;
            case 6:
                this.menuIndex = 1;
                break;
            case 7:
                this.menuIndex = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Moves on from states that wait for an animation: the intro ends at animTick 19 with the
     * entry in state 13, a finished party skill (state 3) leads to state 6 and a finished opponent
     * skill (state 9) to state 7, each clearing the finished mark for the next use.
     */
    void onFrameDone() {
        switch (state) {
            case 0:
                if (this.animTick >= 19) {
                    changeState(13);
                }
                break;
            case 3:
                if (ally.finished) {
                    ally.finished = false;
                    changeState(6);
                }
                break;
            case 9:
                if (this.opponent.finished) {
                    this.opponent.finished = false;
                    changeState(7);
                }
                break;
            default:
                break;
        }
        if (state != 10) {
            this.idleTicks++;
        }
    }
}
