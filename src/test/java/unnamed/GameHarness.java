/*
 * Runs the real game headless in the test JVM and steers it from the test thread. Because the game
 * loop runs on its own thread, every step polls a condition with waitFor instead of assuming a key
 * took effect. Key helpers send events through the emulator's display. Reflection helpers read and
 * write GameCanvas fields, and the composite helpers chain these to reach the title menu or the
 * village map. stop ends the loop through quitRequested.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.tianyu.client.GameMidlet;

/**
 * Starts the game in MicroEmulator, headless, inside the test JVM, and plays it through keys.
 *
 * <p>org.microemu.app.Headless.main sets up the emulator (a no-UI display, the default device
 * resized to 320 x 240, RecordStores in memory), starts the MIDlet and returns, so the game runs
 * on in its own thread. The game and the emulator keep their state in static fields, so run each
 * test class with {@link FreshGameRunner}: it gets a game of its own, started once per class.
 */
public final class GameHarness {

    /**
     * Device key codes as the emulator sends them. InputStateTest shows -1..-4 map to internal
     * codes 0..3, -5 to 4, -6 to 9 and -7 to 10.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private GameHarness() {
    }

    /** Starts GameMidlet and waits until its GameCanvas is on the display. */
    public static GameCanvas start() {
        // With the system class loader the game's classes are the same ones the test code sees.
        // Reading a static such as GameCanvas.state here therefore reads the running game's value.
        Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "320", "240", GameMidlet.class.getName()
        });
        // Polls every 20 ms for up to 10 s until the MIDlet has set its canvas and the canvas is
        // on screen.
        if (!waitFor(() -> canvas() != null && canvas().isShown(), 10000)) {
            throw new IllegalStateException("GameMidlet did not show its GameCanvas");
        }
        return canvas();
    }

    public static GameCanvas canvas() {
        return GameMidlet.gameCanvas;
    }

    /**
     * Presses a key through the emulator's display, holds it long enough for the game loop to
     * see it, then releases it.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        // The pause after release lets the game act on the key before the caller reads state or
        // presses again.
        sleep(100);
    }

    /**
     * Holds a key down through the emulator's display until the condition holds (or the time
     * runs out), then releases it; tells whether the condition held.
     */
    public static boolean holdUntil(int keyCode, BooleanSupplier condition, long timeoutMillis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // The key stays down for the whole poll, so the game keeps seeing it for as long as the
        // condition is false.
        boolean reached = waitFor(condition, timeoutMillis);
        display.keyReleased(keyCode);
        sleep(100);
        return reached;
    }

    /** Polls the condition until it holds or the time runs out; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is checked only after a false condition. A condition that already holds
        // returns true even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** Reads an int field of the GameCanvas, private ones too (such as menuChoice). */
    public static int intField(String name) {
        try {
            // getDeclaredField sees only fields declared in GameCanvas itself. An unknown name
            // becomes an IllegalArgumentException carrying that name.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(canvas());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Reads a boolean field of the GameCanvas, private ones too (such as confirmed). */
    public static boolean boolField(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(canvas());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * Tells whether the game's MIDlet has ended: once it calls notifyDestroyed the emulator
     * makes its own launcher the current MIDlet.
     */
    public static boolean midletEnded() {
        // This is also true when there is no current MIDlet, since null is never an instance of
        // GameMidlet.
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    /**
     * Plays the start-up through: music on at the music question, then any key at the title
     * prompt; returns once the title menu takes keys (state 1, its opening animation done).
     */
    public static void goToTitleMenu() {
        GameCanvas game = canvas();
        // introStage 1 is where the music question waits, and 4 is the title prompt. Select
        // answers the question and then leaves the prompt.
        check(waitFor(() -> game.introStage == 1, 10000), "music question");
        press(SELECT);
        check(waitFor(() -> game.introStage == 4, 10000), "title prompt");
        press(SELECT);
        // menuStep must reach 3 as well, because keys pressed during the menu's opening animation
        // are not taken.
        check(waitFor(() -> GameCanvas.state == 1 && game.menuStep >= 3, 10000), "title menu");
    }

    /**
     * From the title menu starts "Chơi Mới" (entry 0) and, instead of playing its cut-scene,
     * ends it as drawStory's last tick does (the cut-scene stops being drawn, its resources go
     * and start.s is loaded); returns once start.s has put the player on the village map.
     */
    public static void startNewGameSkippingCutScene() {
        GameCanvas game = canvas();
        goToTitleMenu();
        press(SELECT);
        check(waitFor(() -> GameCanvas.state == 10 && boolField("storyActive"), 10000), "cut-scene");
        // storyActive goes off first so that no new paint enters drawStory. The sleep then lets
        // any paint already inside it finish before releaseResources removes what it draws with.
        setField("storyActive", false);
        sleep(200); // lets a paint already inside drawStory finish
        game.releaseResources();
        // Phase 4 together with storyActive off is what drawStory's last tick leaves behind.
        setField("storyPhase", 4);
        game.dialog.loadScript("start.s");
        // DialogBox.stage 5 marks a finished script, so start.s has run to its end and loaded the
        // map.
        check(waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5 && game.map != null, 10000),
                "village map");
    }

    /** Sets a field of the GameCanvas, private ones too. */
    public static void setField(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas(), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Ends the game loop, which then ends the MIDlet. */
    public static void stop() {
        if (canvas() != null) {
            // The sleep gives the loop time to see the flag. When no game was ever started, stop
            // does nothing.
            canvas().quitRequested = true;
            sleep(200);
        }
    }

    private static void check(boolean reached, String what) {
        if (!reached) {
            // The message carries the current state and introStage, so a timeout shows where the
            // game stopped.
            throw new IllegalStateException("the game did not reach the " + what
                    + " (state " + GameCanvas.state + ", introStage " + canvas().introStage + ")");
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the sleep simply ends early instead of throwing.
            Thread.currentThread().interrupt();
        }
    }
}
