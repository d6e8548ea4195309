/*
 * Drives the start-up screens with key presses in a fresh game: logo, music question, title
 * animation, title prompt and then the title menu. The game loop runs on its own thread, so later
 * stages are polled with waitFor and a timeout. The assertions placed right after a press rely on
 * the game having handled that key by the time press returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class StartUpTest {

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void musicQuestionIsAnsweredThenTitleMenuOpens() {
        GameCanvas game = GameHarness.start();
        // State 0 covers every start-up screen. The test follows the steps inside it through
        // introStage.
        assertEquals("start-up screens", 0, GameCanvas.state);

        assertTrue("logo gives way to the music question",
                waitFor(() -> game.introStage == 1, 5000));
        assertEquals("music is off until the question is answered", 0, GameCanvas.volumeIndex);

        // Confirming the question both sets the volume and starts the title animation, which the
        // next two asserts check together.
        press(SELECT);
        assertEquals("confirming turns music on at level 2", 2, GameCanvas.volumeIndex);
        assertEquals("the title animation follows", 2, game.introStage);

        assertTrue("the title prompt waits for a key",
                waitFor(() -> game.introStage == 4, 10000));
        press(SELECT);
        // A key on the title prompt moves the game to state 1. The menu is only ready once
        // menuStep reaches 3.
        assertTrue("title menu", waitFor(() -> GameCanvas.state == 1, 2000));
        assertTrue("the menu's opening animation ends",
                waitFor(() -> game.menuStep >= 3, 5000));
    }
}
