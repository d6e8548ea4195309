/*
 * Starting from the title menu with music at volume index 2, checks that hideNotify stops and
 * drops the background music and raises the return prompt, and that the first key afterwards only
 * clears the prompt and restarts the music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class PauseResumeTest {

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
    public void hidingStopsTheMusicAndTheNextKeyOnlyResumes() {
        GameCanvas game = GameHarness.canvas();
        assertEquals("music on", 2, GameCanvas.volumeIndex);
        assertNotNull(GameCanvas.bgMusic);

        game.hideNotify();
        assertTrue("return prompt", game.showReturnPrompt);
        assertNull("music stopped", GameCanvas.bgMusic);

        // On the title menu SELECT would otherwise start a new game, so state staying 1 shows the
        // key was taken by the prompt.
        press(SELECT);
        assertFalse("the key clears the prompt", game.showReturnPrompt);
        assertNotNull("music plays again", GameCanvas.bgMusic);
        assertEquals("the key does nothing else: no new game starts", 1, GameCanvas.state);
    }
}
