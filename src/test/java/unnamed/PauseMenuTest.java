/*
 * Drives the in-game menu with simulated key presses on one game started on the map, and checks
 * the canvas state codes it moves through (6 for the menu, 10 for the map). All three tests share
 * the static game and run in name order, so each starts where the last one stopped. a_ and b_ both
 * leave the game on the map with its single spirit in place, and c_ adds a second spirit before it
 * opens the menu. The assertions read the canvas's public fields directly. They also paint into an
 * off-screen 320 by 240 image, which runs the drawing code without a screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 6 of the in-game menu: opening it, its tabs, and the System tab's entries. */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startOnMap() {
        game = OnMap.start();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void a_actionKeyOpensTheMenuAndItsTabsWrap() {
        press(LEFT_SOFT);
        assertEquals("the menu", 6, GameCanvas.state);
        assertEquals("on the Attributes tab", 0, game.mainCursor);
        CharacterData spirit = GameCanvas.inventory.get(game.spiritCursor);
        assertEquals("level of the spirit shown", 1, spirit.getStat(10));
        assertTrue("its HP", spirit.getStat(0) > 0 && spirit.getStat(0) <= spirit.getMaxHp());
        // Painting into an off-screen image of the screen's size runs the real drawing path, and a
        // clip height equal to the image height shows that drawing the tab restored the full clip
        // afterwards.
        Graphics g = Image.createImage(320, 240).getGraphics();
        game.paintPauseMenu(g);
        assertEquals("what is drawn after the tab is not cut", 240, g.getClipHeight());
        // Four RIGHT presses from tab 0 visit 1, 2 and 3 and then come back to 0, so the last
        // expected value checks the wrap-around rather than a stop at the last tab.
        int[] tabs = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            press(RIGHT);
            assertEquals("Items, Skills, System, then back to Attributes", tabs[i], game.mainCursor);
        }
        press(RIGHT_SOFT);
        assertEquals("cancel goes back to the map", 10, GameCanvas.state);
    }

    @Test
    public void b_theMenuIsRefusedWithNoSpirit() {
        // The only spirit is kept in a local so it can be added back at the end, because c_ below
        // reads inventory.get(0).
        CharacterData only = GameCanvas.inventory.get(0);
        GameCanvas.inventory.removeAt(0);
        press(LEFT_SOFT);
        assertEquals("Không có tinh linh, menu chưa mở!", OnMap.message());
        OnMap.closeMessage();
        assertEquals("still on the map", 10, GameCanvas.state);
        GameCanvas.inventory.add(only, false);
    }

    @Test
    public void c_systemTabEntries() {
        // A copy of the first spirit gives the spirit cursor a second entry to move to, and it
        // stays in the inventory for the rest of the class.
        GameCanvas.inventory.add(new CharacterData(GameCanvas.inventory.get(0)), false);
        press(LEFT_SOFT);
        // Once DOWN has been pressed, RIGHT moves the spirit cursor instead of the tab; UP returns
        // to the tab row, where LEFT from tab 0 wraps to tab 3.
        press(DOWN);
        press(RIGHT);
        assertEquals("the second spirit shown", 1, game.spiritCursor);
        press(GameHarness.UP);
        press(GameHarness.LEFT);
        assertEquals("System tab", 3, game.mainCursor);
        // The entry's animation length comes from the HUD sprite action one past the current
        // menuChoice, and drawing one time more than that frame count forces at least one wrap of
        // systemTabFrame.
        int frames = game.hudSprite.actions[GameHarness.intField("menuChoice") + 1].count;
        Graphics g = Image.createImage(320, 240).getGraphics();
        for (int i = 0; i <= frames; i++) {
            game.drawSystemTab(g);
            assertTrue("the entry's frame stays in its action", game.systemTabFrame < frames);
        }

        // The System tab entries are taken in menuChoice order from 0: continue, the saves, the
        // settings, the help and back to the title, and each block below opens one and cancels
        // back to state 6.
        press(SELECT);
        assertEquals("Tiếp Tục: back to the map", 10, GameCanvas.state);

        // After the menu is reopened, LEFT brings the tab back to System, and DOWN moves
        // menuChoice from 0 to 1, the save entry.
        press(LEFT_SOFT);
        press(GameHarness.LEFT);
        press(DOWN);
        press(SELECT);
        assertEquals("Bản Lưu: the slot list", 5, GameCanvas.state);
        // There are two lines, the autosave slot first and then the manual slot.
        assertEquals(2, game.slotMenu.items.length);
        assertTrue(game.slotMenu.items[0].startsWith("Tự động:"));
        press(RIGHT_SOFT);
        assertEquals(6, GameCanvas.state);

        press(DOWN);
        press(SELECT);
        assertEquals("Cài Đặt: the volume dialog", 12, GameCanvas.state);
        press(RIGHT_SOFT);
        assertEquals(6, GameCanvas.state);

        press(DOWN);
        press(SELECT);
        assertEquals("Trợ Giúp: the help text", 3, GameCanvas.state);
        assertNotNull(game.lines);
        press(RIGHT_SOFT);
        assertEquals(6, GameCanvas.state);

        // The last entry asks before leaving; RIGHT_SOFT only hides the question, and then one
        // SELECT asks again and a second confirms.
        press(DOWN);
        press(SELECT);
        assertTrue("Về Menu asks first (Xác nhận quay lại?)", GameHarness.boolField("quitConfirmShown"));
        press(RIGHT_SOFT);
        assertFalse("cancel keeps the game", GameHarness.boolField("quitConfirmShown"));
        assertEquals(6, GameCanvas.state);
        press(SELECT);
        press(SELECT);
        assertTrue("confirm goes to the title", waitFor(() -> GameCanvas.state == 1, 5000));

        // The next game's menu opens on its tabs, not on the question.
        assertTrue(waitFor(() -> game.menuStep >= 3, 5000));
        // Waiting for menuStep 3 or more lets the title menu finish appearing before the new game
        // is started from it.
        OnMap.newGame();
        press(LEFT_SOFT);
        // Painting first lets the menu set itself up for the new game before the flag is read; a
        // question left over from the old game would turn the SELECT below into a quit to the
        // title.
        game.paintPauseMenu(Image.createImage(320, 240).getGraphics()); // the new game's one spirit
        assertFalse(GameHarness.boolField("quitConfirmShown"));
        press(SELECT);
        assertEquals("the captain popup, not the title", 6, GameCanvas.state);
        assertNotNull(game.pausePopupMenu);
    }
}
