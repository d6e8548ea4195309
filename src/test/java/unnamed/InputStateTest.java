/*
 * Tests the static InputState key table directly, with no game running. press maps device codes to
 * internal codes 0..20, check and pollEvent either peek or consume, release clears one key, and
 * flush keeps only the newest mapped press. reset runs before each test because the state is
 * static and would carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Key state as GameCanvas.keyPressed (press + flush) and keyReleased feed it. */
public class InputStateTest {

    @Before
    public void noKeys() {
        InputState.reset();
    }

    /** Internal codes that are set, as a bit mask over codes 0..20. */
    private static int pending() {
        // Peeks with false so that building the mask takes no key away. Bit n set means code n is
        // pending.
        int mask = 0;
        for (int code = 0; code <= 20; code++) {
            if (InputState.check(code, false)) {
                mask |= 1 << code;
            }
        }
        return mask;
    }

    @Test
    public void deviceKeysMapToTheCodesTheGameAsksFor() {
        // device code -> internal code: 2/4/6/8/5 (13/15/17/19/16) stand in for the arrows and fire
        int[][] pairs = {{-1, 0}, {-2, 1}, {-3, 2}, {-4, 3}, {-5, 4}, {-6, 9}, {-7, 10},
            {'0', 11}, {'2', 13}, {'5', 16}, {'9', 20}};
        for (int[] p : pairs) {
            InputState.reset();
            InputState.press(p[0]);
            assertEquals("key " + p[0] + " sets only code " + p[1], 1 << p[1], pending());
        }
        InputState.reset();
        // No reset happens between these presses, so a false poll after each shows that none of
        // them set anything.
        for (int unmapped : new int[] {0, -8, '/', ':', '*', '#'}) {
            InputState.press(unmapped);
            assertFalse("key " + unmapped + " is ignored", InputState.pollEvent(false));
        }
    }

    @Test
    public void checkTakesOnlyItsKeyWhenConsumingAndPollTakesAll() {
        InputState.press(-1);
        InputState.press(-5);
        assertTrue(InputState.check(4, false));
        assertTrue("a peek leaves the key set", InputState.check(4, false));
        assertTrue(InputState.check(4, true));
        assertFalse("a consuming check takes it", InputState.check(4, false));
        assertTrue("other keys stay set", InputState.check(0, false));

        assertTrue(InputState.pollEvent(false));
        // The peek left everything set, so a consuming poll still finds keys and then clears them
        // all.
        assertTrue("pollEvent(false) takes nothing", InputState.pollEvent(true));
        assertFalse("pollEvent(true) took every key", InputState.pollEvent(false));
    }

    @Test
    public void releaseClearsTheReleasedKeyOnly() {
        InputState.press(-3);
        InputState.press('6');
        InputState.release(-3);
        // '6' is internal code 17 (6 + 11), and releasing -3 cleared only code 2.
        assertEquals(1 << 17, pending());
    }

    @Test
    public void flushKeepsOnlyTheNewestPress() {
        InputState.press(-1);
        InputState.press('5');
        // Before the flush both code 0 (from -1) and code 16 are set. After it only the newest
        // press, code 16, is left.
        InputState.flush();
        assertEquals("only '5' (16) is pending", 1 << 16, pending());

        InputState.press('*');
        InputState.flush();
        assertEquals("an unmapped newest press leaves the pending key", 1 << 16, pending());
    }
}
