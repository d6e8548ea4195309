/*
 * Checks that LEFT and RIGHT move the title menu's choice over entries 0 to 6 and wrap at both
 * ends, without leaving the menu. The choice is read by field name through GameHarness.intField,
 * because the test only observes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.press;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class TitleMenuTest {

    @BeforeClass
    public static void startAtTitleMenu() {
        GameHarness.start();
        GameHarness.goToTitleMenu();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    private static int choice() {
        return GameHarness.intField("menuChoice");
    }

    @Test
    public void leftAndRightMoveTheChoiceAndWrapAround() {
        assertEquals(0, choice());
        // Trace: 0 LEFT gives 6, LEFT gives 5, RIGHT RIGHT gives 6 and then wraps to 0, and RIGHT
        // gives 1.
        press(LEFT);
        assertEquals("left from the first entry wraps to the last", 6, choice());
        press(LEFT);
        assertEquals(5, choice());
        press(RIGHT);
        press(RIGHT);
        assertEquals("right from the last entry wraps to the first", 0, choice());
        press(RIGHT);
        assertEquals(1, choice());
        assertEquals("still on the title menu", 1, GameCanvas.state);
    }
}
