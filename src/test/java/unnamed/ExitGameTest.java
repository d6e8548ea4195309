package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.boolField;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class ExitGameTest {

    @BeforeClass
    public static void startAtTitleMenu() {
        GameHarness.start();
        GameHarness.goToTitleMenu();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void exitAsksThenShowsMoreGamesThenEndsTheMidlet() {
        GameCanvas game = GameHarness.canvas();
        press(LEFT);
        assertEquals("exit entry", 6, GameHarness.intField("menuChoice"));

        press(SELECT);
        assertTrue("exit screen", waitFor(() -> GameCanvas.state == 21, 2000));
        assertFalse("first the confirmation", boolField("confirmed"));

        press(SELECT);
        assertTrue("then the more-games screen", boolField("confirmed"));
        assertEquals(21, GameCanvas.state);
        assertFalse("the game still runs", game.quitRequested);
        assertFalse(GameHarness.midletEnded());

        press(RIGHT_SOFT);
        assertTrue("the exit soft key ends the run loop", game.quitRequested);
        assertTrue("the MIDlet ends", waitFor(GameHarness::midletEnded, 2000));
        System.err.println("PROBE current=" + org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
