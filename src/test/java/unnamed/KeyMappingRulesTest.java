/*
 * Tests the static key predicates of GameCanvas with no game loop consuming input. The class setup
 * starts the game, ends its loop, waits for the MIDlet to end and clears the return prompt. After
 * that, keyPressed and keyReleased on the canvas feed InputState directly. Each test sets the
 * static flags state, inBattle and inputBlocked, and clearFlags puts them back so tests do not
 * depend on order.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rules of GameCanvas's key predicates. The game is started and its run loop ended first, so no
 * game thread takes the keys; they go in through the canvas's own keyPressed.
 */
@RunWith(FreshGameRunner.class)
public class KeyMappingRulesTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startThenEndTheLoop() {
        game = GameHarness.start();
        // stop only sets quitRequested. The loop ending is seen through midletEnded.
        GameHarness.stop();
        if (!GameHarness.waitFor(GameHarness::midletEnded, 2000)) {
            throw new IllegalStateException("the game loop did not end");
        }
        // The emulator's launcher then takes the display, which hides the canvas and raises its
        // return prompt; drop the prompt so the keys below reach InputState.
        if (!GameHarness.waitFor(() -> game.showReturnPrompt, 2000)) {
            throw new IllegalStateException("the canvas was not hidden");
        }
        game.showReturnPrompt = false;
    }

    @After
    public void clearFlags() {
        // State 1, not in battle and not blocked is the setting under which no direction swaps or
        // is held back.
        GameCanvas.inputBlocked = false;
        GameCanvas.inBattle = false;
        GameCanvas.state = 1;
    }

    /** Presses the key, reads the predicate, releases the key. */
    private static boolean seen(int keyCode, BooleanSupplier predicate) {
        // The predicate is read while the key is down. The finally releases it even if the
        // predicate throws, so no key stays set into the next check.
        game.keyPressed(keyCode);
        try {
            return predicate.getAsBoolean();
        } finally {
            game.keyReleased(keyCode);
        }
    }

    @Test
    public void confirmIsSelectFiveOrTheLeftSoftKey() {
        assertTrue(seen(SELECT, GameCanvas::isConfirmPressed));
        assertTrue(seen('5', GameCanvas::isConfirmPressed));
        assertTrue(seen(LEFT_SOFT, GameCanvas::isConfirmPressed));
        assertFalse("right soft is cancel", seen(RIGHT_SOFT, GameCanvas::isConfirmPressed));
        assertFalse(seen('0', GameCanvas::isConfirmPressed));
        // Select counts as confirm, yet only the left soft key counts as action.
        assertFalse("only the left soft key is action", seen(SELECT, GameCanvas::isActionPressed));
    }

    @Test
    public void directionsSwapOnlyInState10DuringBattle() {
        // Both flags together swap up with down and left with right, so UP reads as down.
        GameCanvas.state = 10;
        GameCanvas.inBattle = true;
        assertTrue(seen(UP, GameCanvas::isDownPressed));
        assertFalse(seen(UP, GameCanvas::isUpPressed));
        assertTrue(seen(DOWN, GameCanvas::isUpPressed));
        assertTrue(seen(LEFT, GameCanvas::isRightPressed));
        assertTrue(seen(RIGHT, GameCanvas::isLeftPressed));
        // '2' is the digit up key (internal 13), and under the swap it reads as down.
        assertTrue("digit keys swap too", seen('2', GameCanvas::isDownPressed));
        assertTrue(seen('6', GameCanvas::isLeftPressed));

        // State 9 with inBattle still set does not swap.
        GameCanvas.state = 9;
        assertTrue("battle flag alone does not swap", seen(UP, GameCanvas::isUpPressed));
        GameCanvas.state = 10;
        GameCanvas.inBattle = false;
        assertTrue("state 10 alone does not swap", seen(LEFT, GameCanvas::isLeftPressed));
    }

    @Test
    public void inputBlockedStopsDirectionsButNotConfirmCancelOrAction() {
        // While blocked, every direction, digit '8' included, reads false. Confirm, cancel and
        // action still read true.
        GameCanvas.inputBlocked = true;
        assertFalse(seen(UP, GameCanvas::isUpPressed));
        assertFalse(seen(DOWN, GameCanvas::isDownPressed));
        assertFalse(seen(LEFT, GameCanvas::isLeftPressed));
        assertFalse(seen(RIGHT, GameCanvas::isRightPressed));
        assertFalse(seen('8', GameCanvas::isDownPressed));
        assertTrue(seen(SELECT, GameCanvas::isConfirmPressed));
        assertTrue(seen(RIGHT_SOFT, GameCanvas::isCancelPressed));
        assertTrue(seen(LEFT_SOFT, GameCanvas::isActionPressed));
    }
}
