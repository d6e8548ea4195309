/*
 * Checks how TextWrapper.wrapText breaks text into rows, with widths measured by GameCanvas.font,
 * so a game is started for the font. The limits in each test are built from the text itself with
 * width and xs. That way the expectations hold whatever the font's character widths are, with the
 * margin case as the one fixed rule.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Wrapping measured with GameCanvas.font, so inside a running game. */
@RunWith(FreshGameRunner.class)
public class TextWrapperTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /**
     * Adds the per-character widths, the same measure the tests expect wrapText to use.
     */
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += GameCanvas.font.charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * A row of n 'x' characters, for building rows of a known width.
     */
    private static String xs(int n) {
        StringBuffer b = new StringBuffer();
        while (b.length() < n) {
            b.append('x');
        }
        return b.toString();
    }

    @Test
    public void newlinesBreakRows() {
        // An empty line between two newlines is a row of its own, a trailing newline adds none,
        // and empty text still gives one empty row.
        assertArrayEquals(new String[] {"ab", "", "cd"}, TextWrapper.wrapText("ab\n\ncd\n", 150));
        assertArrayEquals(new String[] {""}, TextWrapper.wrapText("", 150));
    }

    @Test
    public void rowsBreakAtTheLastSpaceElseInsideTheWord() {
        // When the limit equals "xx xx", the next space is what overflows. It becomes the break
        // and is not kept on either row.
        assertArrayEquals("an overflowing space is the break", new String[] {"xx xx", "xx"},
                TextWrapper.wrapText("xx xx xx", width("xx xx")));
        assertArrayEquals("back to the last space", new String[] {"xx", "xx", "xx"},
                TextWrapper.wrapText("xx xx xx", width("xx x")));
        // A word wider than the limit is cut where the limit falls.
        assertArrayEquals("no space: hard break", new String[] {"xxx", "xxx"},
                TextWrapper.wrapText("xxxxxx", width("xxx")));
    }

    @Test
    public void widthsAbove235KeepA24PixelMargin() {
        // A limit of 240 wraps at 240 - 24 = 216 pixels, so fits is the number of x characters
        // that fit in 216, and one more spills onto a second row.
        int fits = 216 / GameCanvas.font.charWidth('x');
        assertArrayEquals(new String[] {xs(fits)}, TextWrapper.wrapText(xs(fits), 240));
        assertArrayEquals(new String[] {xs(fits), "x"}, TextWrapper.wrapText(xs(fits + 1), 240));
        // 160 is not above 235, so the whole 160 pixels are used.
        int full = 160 / GameCanvas.font.charWidth('x');
        assertArrayEquals("160 has no margin", new String[] {xs(full)}, TextWrapper.wrapText(xs(full), 160));
    }
}
