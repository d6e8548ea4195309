/*
 * Walks the captain and release actions of the Attributes tab with the keys, on a team of two
 * given by the elder's script. choose opens the popup on the spirit shown, picks row 0 (captain)
 * or row 1 (release), and returns the message after closing it. The single test runs the steps in
 * order, because each one relies on the team order and screen the step before leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: captain and release from the Attributes tab, with the village elder's second spirit. */
@RunWith(FreshGameRunner.class)
public class TeamTest {

    @BeforeClass
    public static void startWithTwoSpirits() {
        OnMap.start();
        OnMap.talk("gia.s", 10);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** The captain/release popup on the spirit shown, then its entry. */
    private static String choose(int entry) {
        // Row 0 is chosen by a plain SELECT. Row 1 needs one DOWN first.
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
    public void captainThenReleaseUntilOneIsLeft() {
        Inventory team = GameCanvas.inventory;
        assertEquals(2, team.size());
        CharacterData first = team.get(0);
        CharacterData second = team.get(1);
        press(LEFT_SOFT);
        // The first spirit already leads the team, so choosing captain on it only shows a refusal.
        assertEquals("Thú này đã là đội trưởng!", choose(0));

        // DOWN then RIGHT moves the Attributes view to the team's second spirit.
        press(DOWN);
        press(RIGHT);
        assertEquals("viewing the second spirit", 1, GameHarness.canvas().spiritCursor);
        assertEquals("Cài đặt thành công", choose(0));
        // Becoming captain swaps the two spirits rather than shifting the rest.
        assertSame("it leads the team", second, team.get(0));
        assertSame(first, team.get(1));

        // After one more RIGHT, the release removes the former leader, as the asserts show, and
        // the game goes to state 6.
        press(RIGHT);
        assertEquals("Bạn đã nhẫn tâm bỏ rơi tinh linh", choose(1));
        assertEquals(1, team.size());
        assertSame(second, team.get(0));
        assertEquals(6, GameCanvas.state);

        // Releasing the only spirit left is refused, and this path closes the menu, back to map
        // state 10.
        assertEquals("Bỏ thất bại, phải giữ ít nhất một tinh linh!", choose(1));
        assertEquals("the last one stays", 1, team.size());
        assertEquals("and the menu is closed", 10, GameCanvas.state);
    }
}
