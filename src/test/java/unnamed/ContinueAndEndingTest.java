package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;
import static unnamed.SaveLoadTest.hold;
import static unnamed.SaveLoadTest.slotLines;
import static unnamed.SaveLoadTest.waitForMap;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Continue from the title, storage kept over a restart, the ending and the collection. */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueAndEndingTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startInTheVillage() {
        game = GameHarness.start();
        SaveLoadTest.newGameInVillage();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** Game menu, System tab, "Về Menu", confirm: back on the title menu. */
    private static void backToTheTitle() {
        press(LEFT_SOFT);
        assertTrue("game menu", waitFor(() -> GameCanvas.state == 6, 3000));
        for (int i = 0; i < 8 && GameHarness.intField("mainCursor") != 3; i++) {
            press(LEFT);
        }
        for (int i = 0; i < 5 && GameHarness.intField("menuChoice") != 4; i++) {
            press(UP);
        }
        press(SELECT);
        press(SELECT);
        assertTrue("title menu", waitFor(() -> GameCanvas.state == 1 && game.menuStep >= 3, 5000));
    }

    /** Title entry 1 "Tiếp Tục": the slot list; returns its lines. */
    private static String[] continueFromTheTitle() {
        for (int i = 0; i < 7 && GameHarness.intField("menuChoice") != 1; i++) {
            press(GameHarness.intField("menuChoice") > 1 ? LEFT : RIGHT);
        }
        press(SELECT);
        assertEquals("slot list", 5, GameCanvas.state);
        return slotLines();
    }

    @Test
    public void a_continueFromTheTitleRestoresTheSlotAndPlayGoesOn() {
        hold(DOWN, 600);
        int x = GameCanvas.player.x;
        int y = GameCanvas.player.y;
        SaveLoadTest.saveAtTheShop();
        backToTheTitle();

        assertArrayEquals(new String[] {"Tự động:  Làng Tân Thủ", "Bản ghi:  Làng Tân Thủ"},
                continueFromTheTitle());
        press(DOWN);
        press(SELECT);
        waitForMap("lang.s");
        assertEquals(x, GameCanvas.player.x);
        assertEquals(y, GameCanvas.player.y);
        assertEquals("one spirit, not one more from start.s", 1, GameCanvas.inventory.size());
        assertEquals(500, game.coins);
        hold(RIGHT, 300);
        assertTrue("walks on", GameCanvas.player.x > x);
    }

    @Test
    public void b_depositedSpiritsComeBackAfterARestart() {
        GameCanvas.inventory.add(new CharacterData(1, 5, 5, 0, 0, 0), false);
        GameCanvas.inventory.add(new CharacterData(2, 7, 7, 0, 0, 0), false);
        int[] skills = GameCanvas.inventory.get(2).getSkills();
        game.menuController.open();  // the shop keeper (script x32)
        press(DOWN);
        press(SELECT);  // "Kho"
        press(SELECT);  // store
        for (int i = 0; i < 2; i++) {
            press(DOWN);
            press(SELECT);  // the second spirit of the team, twice
            assertEquals("Cất thành công", GameCanvas.dialogLines[0]);
            press(SELECT);
        }
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> GameCanvas.state == 10, 2000));
        backToTheTitle();
        GameCanvas.spirits = null;  // as after a restart: nothing of the game is left in memory

        continueFromTheTitle();
        press(SELECT);
        waitForMap("lang.s");
        assertEquals(1, GameCanvas.spirits[0].getUnitId());
        assertEquals(2, GameCanvas.spirits[1].getUnitId());
        assertArrayEquals(skills, GameCanvas.spirits[1].getSkills());
        assertEquals(GameData.names[2], GameCanvas.spirits[1].getLabel());
        assertNull(GameCanvas.spirits[2]);
        assertEquals("the team lost them", 1, GameCanvas.inventory.size());
    }

    @Test
    public void c_theEndingShowsItsImageThenTheTitle() {
        assertFalse(GameCanvas.isLoaded);
        game.dialog.loadScript("ket_thuc.s");  // the village elder's talk
        assertTrue(waitFor(() -> GameCanvas.state == 7, 2000));
        for (int i = 0; i < 4 && GameCanvas.state == 7; i++) {
            press(SELECT);
        }
        assertTrue("ending", waitFor(() -> GameCanvas.state == 19, 2000));
        assertTrue("the game is finished", GameCanvas.isLoaded);
        assertNotNull(GameCanvas.popupImage);
        game.paint(Image.createImage(320, 240).getGraphics());
        press(SELECT);
        assertTrue("title menu", waitFor(() -> GameCanvas.state == 1, 3000));
    }

    @Test
    public void d_theCollectionListsTheSpiritsAndCancelCloses() throws Exception {
        assertTrue(waitFor(() -> game.menuStep >= 3, 5000));
        for (int i = 0; i < 7 && GameHarness.intField("menuChoice") != 3; i++) {
            press(GameHarness.intField("menuChoice") > 3 ? LEFT : RIGHT);
        }
        press(SELECT);
        assertEquals("collection", 20, GameCanvas.state);
        java.lang.reflect.Field index = Intro.class.getDeclaredField("index");
        index.setAccessible(true);
        assertEquals(0, index.getInt(game.intro));
        press(RIGHT);
        assertEquals("next spirit", 1, index.getInt(game.intro));
        press(LEFT);
        press(LEFT);
        assertEquals("wraps to the last", GameData.count - 1, index.getInt(game.intro));
        game.paint(Image.createImage(320, 240).getGraphics());
        press(RIGHT_SOFT);
        assertEquals("title menu", 1, GameCanvas.state);
        assertNull(game.intro);
    }
}
