/*
 * Walks the player through the village with held keys and checks the walls, how the camera clamps
 * at the map edges, a villager's one-time gifts, and the board tile's message. All tests share one
 * game started after the opening scene. placePlayer waits for the idle map, state 10 with dialog
 * stage 5, and then sets the position directly. Positions are the body's top-left corner. The map
 * is 480 x 304 px, and the expected camera values assume a 320 x 240 screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.holdUntil;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The village (/map/lang, 30 x 19 tiles of 16 px, walls round the edge) after start.s. The
 * player's body is 24 x 32 px at x, y. Each test first puts the player on a spot of its own.
 */
@RunWith(FreshGameRunner.class)
public class VillageTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startInTheVillage() {
        game = GameHarness.start();
        GameHarness.startNewGameSkippingCutScene();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    private static Player player() {
        return GameCanvas.player;
    }

    /** Puts the idle player at (x, y); the game has no key for it. */
    private static void placePlayer(int x, int y) {
        // Waiting for idle first keeps a script or walk that is still running from overwriting the
        // new position.
        assertTrue("idle", waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 5000));
        player().x = x;
        player().y = y;
    }

    @Test
    public void heldKeysWalkUntilAWallAndTheCameraFollowsToTheMapEdge() {
        placePlayer(64, 64);
        press(LEFT);
        // One press takes a step of 4 px, so x stays a multiple of 4.
        assertTrue("a short press walks left", player().x < 64 && player().x % 4 == 0);
        assertEquals(64, player().y);
        assertEquals("facing left", 2, player().direction);

        // The wall is one tile (16 px) wide, so the body stops at x = 16, and at y = 16 below the
        // north wall.
        assertTrue("walks to the column beside the west wall",
                holdUntil(LEFT, () -> player().x == 16, 3000));
        // Holding LEFT for another 500 ms must not move the player off 16.
        assertFalse("and stays there", holdUntil(LEFT, () -> player().x != 16, 500));
        assertTrue("walks up to the row below the north wall", holdUntil(UP, () -> player().y == 16, 3000));
        assertEquals("no scrolling near the top-left corner", 0, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);

        // Moving away from the corner lets the camera scroll: it puts the body's centre, x + 12,
        // at screen column 160.
        holdUntil(DOWN, () -> player().y >= 112, 3000);
        assertTrue(holdUntil(RIGHT, () -> player().x >= 300, 5000));
        assertEquals("the camera centres the player", -(player().x + 12 - 160), GameCanvas.cameraX);

        // the lowest and rightmost spots the body fits in, clear of the south and east walls
        assertTrue("walks down to the south wall", holdUntil(DOWN, () -> player().y == 252, 3000));
        // Offsets clamp at the screen size minus the map size: 240 - 304 = -64 and 320 - 480 =
        // -160.
        assertEquals("the camera stops at the map's bottom (240 - 304)", -64, GameCanvas.cameraY);
        assertTrue("walks right to the east wall", holdUntil(RIGHT, () -> player().x == 436, 3000));
        assertFalse("and stays there", holdUntil(RIGHT, () -> player().x != 436, 300));
        assertEquals("the camera stops at the map's right edge (320 - 480)", -160, GameCanvas.cameraX);
    }

    @Test
    public void talkingToTheVillagerGivesGiftsOnceThenAnotherLine() {
        // The villager's sprite is found by name. The player starts 48 px below it and walks up
        // until the game sets pendingUse, which puts the body's top right at the villager's bottom
        // edge.
        Player dan = game.dialog.findSprite("dan");
        placePlayer(dan.x, dan.y + 48);
        assertTrue("walks up against the villager",
                holdUntil(UP, () -> GameHarness.boolField("pendingUse"), 3000));
        assertEquals("beside it", dan.y + dan.height, player().y);
        int coins = game.coins;
        // The script variable gap is read before talking, so its single increment can be checked.
        int gap = DialogBox.lookupVar("gap");

        // The first SELECT opens the talk box, state 7. The next finishes the line, and the third
        // moves on to the gift message in state 8.
        press(SELECT);
        assertEquals("talk box", 7, GameCanvas.state);
        assertEquals("Dân làng", game.speakerName);
        assertTrue(String.join(" ", GameCanvas.speechLines).startsWith("Chào cháu!"));
        press(SELECT);
        assertEquals("first press shows the whole line", 7, GameCanvas.state);
        press(SELECT);
        assertTrue("the item gift is shown", waitFor(() -> GameCanvas.state == 8, 2000));
        assertEquals("Nhận:Linh CầuX3", GameCanvas.dialogLines[0]);
        assertEquals("item 2 x3", 3, OnMap.held(2));
        // The gold arrives after the item, so it is polled for rather than checked at once.
        assertTrue("then the gold", waitFor(() -> game.coins == coins + 100, 3000));
        assertTrue("dan.s ends", waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 4000));
        assertEquals("gap=gap+1", gap + 1, DialogBox.lookupVar("gap"));

        // The second talk takes the script's other branch and gives nothing, which the unchanged
        // item count and coins confirm.
        assertTrue("against the villager again",
                holdUntil(UP, () -> GameHarness.boolField("pendingUse"), 3000));
        press(SELECT);
        assertEquals("talking again", 7, GameCanvas.state);
        assertEquals("the other branch", "Đi đường cẩn thận nhé!", String.join(" ", GameCanvas.speechLines));
        press(SELECT);
        press(SELECT);
        assertTrue(waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 2000));
        assertEquals("no second gift", 3, OnMap.held(2));
        assertEquals("no second gold", coins + 100, game.coins);
    }

    @Test
    public void steppingOnTheBoardTileShowsItsMessageForTwoSeconds() {
        // Walking right from (120, 176) puts the body's centre on tile (12, 12) once (x + 12) / 16
        // reaches 12. The centre row is already (176 + 16) / 16 = 12.
        placePlayer(120, 176);
        assertTrue("walking right onto tile (12,12)", holdUntil(RIGHT, () -> GameCanvas.state == 8, 5000));
        long shown = System.currentTimeMillis();
        assertEquals("the player's centre is on the tile", 12, (player().x + 12) / 16);
        assertEquals(12, (player().y + 16) / 16);
        assertEquals("bang.s", DialogBox.scriptName);
        assertEquals("Bảng: Rừng ở phía đông.", GameCanvas.dialogLines[0]);
        assertTrue("back to walking", waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5, 4000));
        // 1500 ms leaves slack under the two seconds the message is shown.
        assertTrue("after about 2 s", System.currentTimeMillis() - shown >= 1500);
    }
}
