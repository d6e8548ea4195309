/*
 * Brings a fresh game to the village map without playing the cut-scene, and gives tests helpers to
 * run NPC scripts, read bag counts and read or close message boxes. Every wait polls the static
 * GameCanvas.state and DialogBox.stage, and a failed wait throws with both values. Unlike the
 * harness's own skip, this one pauses the loop in state -1 while fields change, and it also waits
 * for inputBlocked to clear before returning.
 */
package unnamed;

import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import java.lang.reflect.Field;

/**
 * Starts a new game and reaches the village map fast: "Chơi Mới" on the title menu starts the
 * game as usual (startGame: team, bag and script variables reset, the intro cut-scene loaded);
 * then, instead of playing the cut-scene through, it does what the cut-scene's last frame does
 * (storyActive off, phase 4) and runs start.s, as that frame does. The game loop is held in state
 * -1 (nothing runs or is drawn) while the fields change.
 */
final class OnMap {

    private OnMap() {
    }

    static GameCanvas start() {
        GameHarness.start();
        GameHarness.goToTitleMenu();
        return newGame();
    }

    /** From the title menu with "Chơi Mới" chosen: a new game on the village map. */
    static GameCanvas newGame() {
        GameCanvas game = GameHarness.canvas();
        press(SELECT);
        check(waitFor(() -> GameCanvas.state == 10 && GameHarness.boolField("storyActive"), 10000), "the intro");
        // The sleep lets a tick or paint that is already running finish before the fields change
        // under it.
        GameCanvas.state = -1;
        sleep(200);
        set("storyActive", Boolean.FALSE);
        set("storyPhase", Integer.valueOf(4));
        // The script is loaded while the loop is paused. Setting state 10 then resumes the loop,
        // which runs the script.
        game.dialog.loadScript("start.s");
        GameCanvas.state = 10;
        check(waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5 && game.map != null
                && !GameCanvas.inputBlocked, 10000), "the village map");
        return game;
    }

    /**
     * Runs a shipped script the way talking to its NPC does (dialog.loadScript), presses Select
     * through its dialogue lines (state 7) and waits out its messages, until the game is in the
     * given state (for the map, 10, also with the script finished).
     */
    static void talk(String script, int state) {
        // Any previous script must have finished (stage 5) first, so two scripts never overlap.
        check(waitFor(() -> DialogBox.stage == 5, 5000), "a finished script");
        GameHarness.canvas().dialog.loadScript(script);
        long end = System.currentTimeMillis() + 15000;
        // On the map, state 10 alone is not enough, because a script may still be running there.
        while (!(GameCanvas.state == state && (state != 10 || DialogBox.stage == 5))
                && System.currentTimeMillis() < end) {
            // Only dialogue lines take Select. Other states, such as timed messages, are waited
            // out.
            if (GameCanvas.state == 7) {
                press(SELECT);
            } else {
                sleep(50);
            }
        }
        // Only the state is checked here. On the map a script still running at the deadline is not
        // reported.
        check(GameCanvas.state == state, "state " + state + " after " + script);
    }

    /** The message box's text (state 8), or null when none shows. */
    /** How many of the item the bag holds. */
    static int held(int id) {
        // Linear scan of the bag. It returns the count of the first entry with that id, or 0 when
        // none matches.
        for (int i = 0; i < Codex.count(); i++) {
            if (GameCanvas.codex.codexIdAt(i) == id) {
                return GameCanvas.codex.codexCountAt(i);
            }
        }
        return 0;
    }

    static String message() {
        ListMenu box = GameHarness.canvas().actionMenu;
        // Outside state 8, or without an action menu, there is no message to read.
        if (GameCanvas.state != 8 || box == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < box.items.length; i++) {
            // Lines are joined with single spaces, so a message wrapped over several lines
            // compares as one sentence.
            text.append(i > 0 ? " " : "").append(box.items[i]);
        }
        return text.toString();
    }

    /**
     * Closes the message box the way the player does: a timed one closes by itself, one with no
     * time (the shop's) with a key.
     */
    static void closeMessage() {
        long end = System.currentTimeMillis() + 5000;
        while (GameCanvas.state == 8 && System.currentTimeMillis() < end) {
            ListMenu box = GameHarness.canvas().actionMenu;
            // A disabled box is taken as one that waits for a key. Any other box is left to close
            // on its own timer.
            if (box != null && box.disabled) {
                press(SELECT);
            } else {
                sleep(50);
            }
        }
        // Throws if the message is still open after 5 s.
        check(GameCanvas.state != 8, "the end of the message");
    }

    private static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(GameHarness.canvas(), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    static void check(boolean reached, String what) {
        if (!reached) {
            throw new IllegalStateException("the game did not reach " + what + " (state " + GameCanvas.state
                    + ", script stage " + DialogBox.stage + ")");
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
