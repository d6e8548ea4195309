/*
 * Opens the shop keeper's menu once for the whole class, then buys and sells with key presses and
 * checks the coins, the counts held and the messages. The two tests run in name order on the same
 * shop screen. a_ starts from 500 coins and ends in the sell list with one Bình Linh and 380
 * coins, which is where b_ begins. trade confirms the quantity entry and returns the message, and
 * description reads EffectList's private lines to check the item text on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.press;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 4: the shop the shop keeper opens (cua_hang.s, command x32), then its rules: the quantity
 * bounds, the money check, the bag's 99 and the sale of more than is held.
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startInTheShop() {
        game = OnMap.start();
        OnMap.talk("cua_hang.s", 16);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** Confirms the quantity set, returns the message and closes it. */
    private static String trade() {
        press(SELECT);
        String text = OnMap.message();
        OnMap.closeMessage();
        return text;
    }

    private static String description() throws ReflectiveOperationException {
        Field lines = EffectList.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join(" ", (String[]) lines.get(game.effects));
    }

    @Test
    public void a_buyThenSell() throws ReflectiveOperationException {
        assertEquals("Cửa hàng", game.menuController.startMenu.items[0]);
        press(SELECT);
        press(SELECT);
        assertEquals("the buy list", 18, GameCanvas.state);
        press(DOWN);
        assertEquals("Bình Linh", game.menuController.listMenu.items[1]);
        assertEquals("Hồi 30 MP cho tinh linh.", description());

        // UP raises the quantity by one from 0, so three presses set 3, and 500 - 180 = 320 shows
        // a price of 60 each.
        press(SELECT);
        assertTrue("quantity entry", MenuController.quantityOpen);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(3, GameCanvas.buyQuantity);
        assertEquals("Mua thành công!", trade());
        assertEquals("3 x 60 paid", 500 - 180, game.coins);
        assertEquals(3, OnMap.held(1));

        // RIGHT_SOFT leaves the buy list for the shop menu, where DOWN and SELECT open the sell
        // list of held items, each shown with X and its count.
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals("Bình LinhX3", game.menuController.listMenu.items[0]);
        press(SELECT);
        press(UP);
        press(UP);
        assertEquals("Bán thành công!", trade());
        // Selling 2 at half of 60 gives 2 x 30 = 60, so 320 coins become 380.
        assertEquals("2 sold at half price", 320 + 60, game.coins);
        assertEquals(1, OnMap.held(1));
        assertEquals("the list is rebuilt", "Bình LinhX1", game.menuController.listMenu.items[0]);
    }

    @Test
    public void b_quantityAndMoneyRules() {
        // SELECT on the sell list's only entry opens its quantity entry, and two UP presses ask to
        // sell 2 of the 1 held.
        press(SELECT);
        press(UP);
        press(UP);
        assertEquals("selling 2 of 1", "Số lượng nhập sai!", trade());
        assertTrue("the entry stays open", MenuController.quantityOpen);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals("not below 0", 0, GameCanvas.buyQuantity);
        press(RIGHT_SOFT);
        assertFalse("cancel closes the entry", MenuController.quantityOpen);

        // Back in the shop menu, UP and SELECT reach the buy list, and a second SELECT opens the
        // entry for its first item at quantity 0.
        press(RIGHT_SOFT);
        press(UP);
        press(SELECT);
        press(SELECT);
        assertEquals("buying 0", "Số lượng nhập sai!", trade());
        // The quantity is set straight to 98 so that two UP presses show it stops at 99, and 99 x
        // 50 = 4950 is more than the 380 held.
        GameCanvas.buyQuantity = 98;
        press(UP);
        press(UP);
        assertEquals("not above 99", 99, GameCanvas.buyQuantity);
        assertEquals("99 x 50 > 380", "Tiếc quá, không đủ tiền!", trade());
        assertEquals(380, game.coins);
        assertEquals(0, OnMap.held(0));

        // With 99 of item 0 held and coins to spare, buying one more (SELECT opens the entry and
        // UP sets 1) is refused by the bag limit and costs nothing.
        GameCanvas.codex.add(0, 99);
        game.coins = 5000;
        press(SELECT);
        press(UP);
        assertEquals("a 100th", "Số lượng đã đầy!", trade());
        assertEquals(5000, game.coins);
        assertEquals(99, OnMap.held(0));
    }
}
