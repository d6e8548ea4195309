/*
 * Starts a game at the title menu and walks to the help entry with keys: help must open as state
 * 3, and the right soft key must bring back the title menu as state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class HelpScreenTest {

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
    public void helpEntryOpensHelpAndRightSoftKeyReturns() {
        // The choice starts on entry 0, and two LEFT presses move it backwards past the first
        // entry round to entry 5.
        press(LEFT);
        press(LEFT);
        assertEquals("help entry", 5, GameHarness.intField("menuChoice"));

        press(SELECT);
        assertTrue("help screen", waitFor(() -> GameCanvas.state == 3, 2000));

        press(RIGHT_SOFT);
        assertTrue("back on the title menu", waitFor(() -> GameCanvas.state == 1, 2000));
    }
}
