package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class CollectionLockedTest {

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
    public void collectionShowsALockedMessageForTwoSecondsThenReturns() {
        assertFalse("the game has not been finished", GameCanvas.isLoaded);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals("collection entry", 3, GameHarness.intField("menuChoice"));

        long pressed = System.currentTimeMillis();
        press(SELECT);
        assertTrue("message", waitFor(() -> GameCanvas.state == 8, 2000));
        assertArrayEquals(new String[] {"Mở sau khi phá đảo"}, GameCanvas.dialogLines);

        press(SELECT);
        assertEquals("a key does not cut the message short", 8, GameCanvas.state);
        assertTrue("back on the title menu", waitFor(() -> GameCanvas.state == 1, 5000));
        long shownFor = System.currentTimeMillis() - pressed;
        assertTrue("shown for about 2 s, was " + shownFor + " ms", shownFor >= 1900 && shownFor < 4000);
        assertEquals("the entry stays chosen", 3, GameHarness.intField("menuChoice"));
    }
}
