/*
 * Exercises ResourceLoader's static helpers without starting a game: random with bounds given in
 * either order, nextInt with bounds of zero or below, token replacement and splitting on a
 * separator character.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceLoaderTest {

    @Test
    public void randomCoversBothBoundsGivenInEitherOrder() {
        boolean[] seenDown = new boolean[3];
        boolean[] seenUp = new boolean[3];
        // Each of the three values has a one in three chance per draw, so the chance that a given
        // end never appears in 300 draws is (2/3)^300, which is small enough that a missed end
        // points to the code.
        for (int i = 0; i < 300; i++) {
            int down = ResourceLoader.random(5, 3);
            int up = ResourceLoader.random(3, 5);
            assertTrue("random(5, 3) gave " + down, down >= 3 && down <= 5);
            assertTrue("random(3, 5) gave " + up, up >= 3 && up <= 5);
            // Subtracting 3 maps the values 3 to 5 onto indexes 0 to 2; an out-of-range value has
            // already failed the assertion above before it could index out of bounds.
            seenDown[down - 3] = true;
            seenUp[up - 3] = true;
            assertEquals("equal bounds", 7, ResourceLoader.random(7, 7));
        }
        assertArrayEquals("both ends are included", new boolean[] {true, true, true}, seenDown);
        assertArrayEquals("both ends are included", new boolean[] {true, true, true}, seenUp);
        // BattleScreen draws nextInt(skills - 1), which is 0 for a single skill
        assertEquals(0, ResourceLoader.nextInt(0));
        assertEquals(0, ResourceLoader.nextInt(-3));
    }

    @Test
    public void replaceTokenReplacesEveryOccurrenceOnce() {
        // MenuEntry turns an image list into its "_b_" variant
        assertEquals("_b_1;x_b__b_", ResourceLoader.replaceToken("_a_1;x_a__a_", "_a_", "_b_"));
        assertEquals("tl_huo", ResourceLoader.replaceToken("tl_huo", "_a_", "_b_"));
        assertEquals("a replacement holding the token is not scanned again",
                "aaaa", ResourceLoader.replaceToken("aa", "a", "aa"));
    }

    @Test
    public void splitKeepsEmptyPieces() {
        // Leading, doubled and trailing separators each give an empty piece, so the four
        // separators here give five pieces, and an empty string gives one empty piece.
        assertArrayEquals(new String[] {"", "a", "", "b", ""}, ResourceLoader.split(";a;;b;", ';'));
        assertArrayEquals(new String[] {"tl_huo"}, ResourceLoader.split("tl_huo", ';'));
        assertArrayEquals(new String[] {""}, ResourceLoader.split("", ';'));
    }
}
