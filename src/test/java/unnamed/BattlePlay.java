package unnamed;

import static unnamed.GameHarness.*;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Plays battles through the keys, the way GameCanvas and DialogBox start them. A new game is
 * taken to the village as the end of the intro cut-scene does it (drawStory: release its
 * resources, close it, run start.s), and the game then runs at 10 ms a frame instead of 50.
 */
final class BattlePlay {

    private BattlePlay() {
    }

    /** Random whose every nextInt(n) through ResourceLoader gives value % n. */
    static final class Fixed extends Random {
        private final int value;

        Fixed(int value) {
            this.value = value;
        }

        @Override
        public int nextInt() {
            return value << 1;
        }
    }

    static GameCanvas newGameInVillage() {
        GameCanvas game = start();
        goToTitleMenu();
        press(SELECT); // Chơi Mới
        check(waitFor(() -> GameCanvas.state == 10 && boolField("storyActive"), 10000), "intro");
        setField(GameCanvas.class, game, "storyActive", false);
        sleep(200);
        game.releaseResources();
        setField(GameCanvas.class, game, "storyPhase", 4);
        game.dialog.loadScript("start.s");
        check(waitFor(BattlePlay::onMap, 20000), "village");
        GameCanvas.frameDelay = 10;
        return game;
    }

    static boolean onMap() {
        GameCanvas game = canvas();
        return GameCanvas.state == 10 && DialogBox.stage == 5 && game.map != null && game.inputMode == 1;
    }

    static BattleScreen battle() {
        return canvas().battleScene;
    }

    /** Waits for the command menu with input open (no tip scrolling). */
    static void awaitMenu() {
        check(waitFor(() -> GameCanvas.state == 9 && BattleScreen.state == 1 && !GameCanvas.inputBlocked,
                20000), "command menu");
    }

    /** Runs a script and presses through its talk lines until a battle is on. */
    static void startScriptedBattle(String script) {
        canvas().dialog.loadScript(script);
        check(waitFor(() -> {
            if (GameCanvas.state == 7) {
                press(SELECT);
            }
            return GameCanvas.state == 9;
        }, 20000), "battle of " + script);
    }

    /** Reloads the forest and walks into its monster; contact starts the battle. */
    static void startWildBattle() {
        canvas().dialog.loadScript("sang_rung.s");
        check(waitFor(() -> onMap() || GameCanvas.state == 9, 20000), "forest");
        Player monster = canvas().dialog.findSprite("quai");
        check(waitFor(() -> {
            Player me = GameCanvas.player;
            if (GameCanvas.state == 10 && canvas().inputMode == 1) {
                press(monster.x > me.x + 24 ? RIGHT : monster.x < me.x - 24 ? LEFT
                        : monster.y > me.y ? DOWN : UP);
            }
            return GameCanvas.state == 9;
        }, 30000), "wild battle");
        awaitMenu();
    }

    /** Waits until the opponent answers: its skill (state 9) or the hit that follows (7). */
    static void awaitAnswer() {
        check(waitFor(() -> BattleScreen.state == 9 || BattleScreen.prevState == 9, 5000), "answer");
    }

    /** Turns the ring to the command and confirms it. */
    static void command(int menuIndex) {
        awaitMenu();
        for (int i = 0; i < 6 && intOf("menuIndex") != menuIndex; i++) {
            press(LEFT);
        }
        press(SELECT);
    }

    /** Moves the open list (skills, items, team) to the entry and confirms it. */
    static void pick(int index) {
        check(waitFor(() -> GameCanvas.state == 9 && (BattleScreen.state == 4 || BattleScreen.state == 12
                || BattleScreen.state >= 15), 5000), "list");
        String cursor = BattleScreen.state >= 15 ? "teamSel" : "selIndex";
        for (int i = 0; i < 6 && intOf(cursor) != index; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Waits until the battle leaves the states of the turn just chosen. */
    static void awaitTurnEnd() {
        check(waitFor(() -> {
            int s = BattleScreen.state;
            return GameCanvas.state != 9 || s == 1 && !GameCanvas.inputBlocked || s == 10 || s == 16;
        }, 20000), "end of the turn");
    }

    /** Presses through the result pages until the map is back, answering any talk line. */
    static void leaveResult() {
        check(waitFor(() -> {
            if (GameCanvas.state == 9 && BattleScreen.state == 10 || GameCanvas.state == 7) {
                press(SELECT);
            }
            return onMap();
        }, 30000), "map after the battle");
    }

    /** Runs away with a roll below the 15 % odds and goes back to the map. */
    static void escape() {
        ResourceLoader.random = new Fixed(0);
        command(3);
        leaveResult();
        ResourceLoader.random = new Random();
    }

    /** Back to the real random numbers, the team at full HP and MP. */
    static void healTeam() {
        ResourceLoader.random = new Random();
        for (int i = 0; i < GameCanvas.inventory.size(); i++) {
            CharacterData c = GameCanvas.inventory.get(i);
            c.setStat(0, c.getMaxHp());
            c.setStat(1, c.getMaxMp());
        }
    }

    static int intOf(String field) {
        return ((Number) fieldOf(battle(), field)).intValue();
    }

    static Object fieldOf(BattleScreen b, String name) {
        try {
            Field f = BattleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(b);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static String shown() {
        return String.join(" ", battle().messages);
    }

    private static void setField(Class<?> c, Object o, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static void check(boolean reached, String what) {
        if (!reached) {
            throw new IllegalStateException("the game did not reach the " + what + " (state "
                    + GameCanvas.state + ", battle state " + BattleScreen.state + ")");
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
