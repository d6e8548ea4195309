/*
 * Starts a new game on the village map and runs two villagers' scripts so the bag fills. It then
 * drives the pause menu's Items tab with keys to use and discard items. The methods run in name
 * order because b_ starts from the cursor position and bag contents that a_ leaves behind in the
 * shared game. The asserts place the bag as balls (id 2), soul stones (id 4) and MP potions (id
 * 1), in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.press;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 2: the Items tab's use and discard, on the bag the village gives (dan.s: 3 balls; gia.s:
 * 2 soul stones, 2 MP potions, and a second spirit).
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startWithGifts() {
        game = OnMap.start();
        // Each script must end back on the map (state 10) before the next one starts.
        OnMap.talk("dan.s", 10);
        OnMap.talk("gia.s", 10);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** Popup on the item under the cursor, then its entry 0 (use) or 1 (discard). */
    private static String choose(int entry) {
        // The first Select opens the popup on the item under the cursor, DOWN moves it to discard,
        // and the second Select chooses. The message is read before it is closed.
        press(SELECT);
        if (entry == 1) {
            press(DOWN);
        }
        press(SELECT);
        String text = OnMap.message();
        OnMap.closeMessage();
        return text;
    }

    @Test
    public void a_useHealsInfusesAndDiscards() {
        assertEquals("balls, soul stones, MP potions", 3, Codex.count());
        // The left soft key opens the menu, and RIGHT moves to tab 1, which holds the items.
        press(LEFT_SOFT);
        press(RIGHT);
        assertEquals("Items tab", 1, game.mainCursor);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals("item list, second entry (soul stones)", 1, game.cursorIndex);
        // Items act on the spirit under spiritCursor, so that is the one whose stats are compared.
        CharacterData spirit = GameCanvas.inventory.get(game.spiritCursor);

        // Attack is read before use, so the +5 can be checked against it.
        int attack = spirit.getStat(2);
        assertEquals("Nhập hồn thành công", choose(0));
        assertEquals("type 1 infuses a soul: stat 2 + 5", attack + 5, spirit.getStat(2));
        assertEquals("first infusion", 0, spirit.getInfusions());
        // Soul stones (id 4) go from 2 to 1.
        assertEquals(1, OnMap.held(4));

        press(DOWN);
        // MP is set to 0 so the full +30 shows: 0 + 30 = 30, which is also the maximum.
        spirit.setStat(1, 0);
        assertEquals("Dùng thành công", choose(0));
        assertEquals("type 2 heals: MP + 30, its maximum", 30, spirit.getStat(1));
        assertEquals(30, spirit.getMaxMp());
        assertEquals(1, OnMap.held(1));

        press(UP);
        press(UP);
        // Two UP presses move the cursor from index 2 back to index 0, the balls.
        assertEquals("balls", 2, GameCanvas.codex.codexIdAt(game.cursorIndex));
        assertEquals("a type 3 item is for battles", "Không thể dùng", choose(0));
        assertEquals(3, OnMap.held(2));
        assertEquals("Bỏ vật phẩm thành công", choose(1));
        // All 3 balls go at once, and the entry leaves the bag.
        assertEquals("discard drops the whole entry", 0, OnMap.held(2));
        // After the message the game is still in the menu (state 6), not back on the map.
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void b_theCursorStaysOnTheBagWhenItsLastEntryGoes() {
        // Soul stones (1 left) then MP potions (1 left); the cursor on the potion, the last entry.
        press(DOWN);
        assertEquals(1, game.cursorIndex);
        spirit().setStat(1, 0);
        assertEquals("Dùng thành công", choose(0));
        assertEquals("the potion entry is gone", 1, Codex.count());
        assertEquals("the cursor moves up to the entry left", 0, game.cursorIndex);

        // Discarding the last soul stone empties the bag. The test expects this message and a
        // return to the map (state 10).
        assertEquals("Chưa có vật phẩm, không thể mở túi.", choose(1));
        assertEquals("the bag is empty: the menu closes", 10, GameCanvas.state);
    }

    private static CharacterData spirit() {
        return GameCanvas.inventory.get(game.spiritCursor);
    }
}
