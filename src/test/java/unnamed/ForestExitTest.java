package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.holdUntil;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The village's exit tile (28,10) runs sang_rung.s; the forest's tile (1,4) runs ve_lang.s. */
@RunWith(FreshGameRunner.class)
public class ForestExitTest {

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void exitTileLoadsTheForestWithItsMusicAndMovesAndItsTileLeadsBack() {
        GameCanvas game = GameHarness.start();
        GameHarness.startNewGameSkippingCutScene();
        Player player = GameCanvas.player;
        assertEquals("/chengzhen.mid", GameCanvas.mapMusicName);

        holdUntil(DOWN, () -> player.y >= 144, 3000); // centre on row 10
        assertTrue("walking east onto tile (28,10)",
                holdUntil(RIGHT, () -> "sang_rung.s".equals(DialogBox.scriptName), 8000));
        assertTrue("sang_rung.s ends",
                waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 5000));
        assertEquals("forest is 20 x 15 tiles", 320, game.map.width);
        assertEquals(240, game.map.height);
        assertEquals("Rừng", game.messageText);
        assertEquals("x33", "/mune.mid", GameCanvas.mapMusicName);
        assertNull("the village's sprites are gone", game.dialog.findSprite("dan"));
        assertNull("and its triggers", game.dialog.getEntry(28, 10));
        assertEquals("ve_lang.s", game.dialog.getEntry(1, 4));
        assertEquals("x9 and x14 leave the player facing right", 3, player.direction);
        assertTrue("x14 walked the player right of x9's 32", player.x > 32);
        assertEquals(64, player.y);
        Player tieu = game.dialog.findSprite("tieu");
        assertTrue("x15 walked tieu left of its 160", tieu.x < 160);
        assertEquals("x13 turned it down", 1, tieu.direction);

        holdUntil(UP, () -> player.y <= 60, 2000); // centre on row 4
        assertTrue("walking west onto tile (1,4)",
                holdUntil(LEFT, () -> "ve_lang.s".equals(DialogBox.scriptName), 4000));
        assertTrue(waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 5000));
        assertEquals("back in the village", 480, game.map.width);
        assertEquals("/chengzhen.mid", GameCanvas.mapMusicName);
        assertEquals("sang_rung.s", game.dialog.getEntry(28, 10));
    }
}
