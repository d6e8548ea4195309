package unnamed;

import java.util.Vector;

/**
 * Word-wrapping utility.
 *
 * <p>The MIDP {@code Font.charWidth} API is used for width measurement so
 * line breaks land at the same pixel boundary the renderer uses.
 *
 * <p>The wrap width is reduced before it is used, leaving a small
 * horizontal margin.
 */
public final class TextWrapper
{
    /**
     * Splits {@code text} into one row per visual line. Newline characters
     * ({@code '\n'}) force a row break. Words that overflow the wrap width
     * are hard-broken mid-word if no whitespace fits.
     *
     * @param text the source string; may be empty
     * @param maxWidthPx maximum width in pixels (before applying the safety
     *                   margin)
     * @return array of wrapped line strings (always at least one element)
     */
    public static String[] wrapText(String text, int maxWidthPx)
    {
        if (text == null)
        {
            return new String[] { "" };
        }

        // The margin applies only to wider targets, e.g. 240 becomes 216, 176 becomes 164, and 160
        // is left unchanged.
        int targetWidth = safeWidth(maxWidthPx);
        Vector out = new Vector(90);
        int n = text.length();
        int lineStart = 0;
        int lineWidth = 0;
        int breakAt = -1;

        for (int i = 0; i < n; i++)
        {
            char c = text.charAt(i);

            // The newline is dropped and costs no width. Consecutive newlines give empty rows.
            if (c == '\n')
            {
                out.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lineWidth = 0;
                breakAt = -1;
                continue;
            }

            // Width comes from the same font the canvas draws with, so rows match what is painted.
            int cw = GameCanvas.font.charWidth(c);

            // An overflowing space or tab becomes the break itself and is dropped. The i >
            // lineStart check keeps every row at least one character long.
            if ((c == ' ' || c == '\t') && (lineWidth + cw) > targetWidth
                    && i > lineStart)
            {
                out.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lineWidth = 0;
                breakAt = -1;
                continue;
            }

            if ((lineWidth + cw) > targetWidth && i > lineStart)
            {
                // Cut at the last whitespace of this row if there is one, dropping it. Otherwise
                // hard-break before the current character, which starts the next row.
                int cut = (breakAt >= lineStart) ? breakAt : i;
                out.addElement(text.substring(lineStart, cut));
                lineStart = (cut == breakAt) ? breakAt + 1 : i;
                lineWidth = 0;
                breakAt = -1;
                // Measure again from the start of the new line.
                i = lineStart - 1;
                continue;
            }

            lineWidth += cw;
            if (c == ' ' || c == '\t')
            {
                breakAt = i;
            }
        }

        // After a trailing newline lineStart equals n, so no empty final row is added.
        if (lineStart < n)
        {
            out.addElement(text.substring(lineStart, n));
        }

        // Empty text yields one empty row, keeping the at-least-one-element rule.
        if (out.size() == 0)
        {
            out.addElement("");
        }

        String[] rows = new String[out.size()];
        for (int k = 0; k < out.size(); k++)
        {
            rows[k] = (String) out.elementAt(k);
        }
        return rows;
    }

    /**
     * Returns the part of {@code s} from {@code start} through the
     * inclusive index {@code last}, with both bounds clamped to the string.
     */
    public static String clampSubstring(String s, int start, int last)
    {
        if (s == null)
        {
            return "";
        }

        int sLen = s.length();
        if (start < 0)
        {
            start = 0;
        }
        if (start > sLen)
        {
            start = sLen;
        }

        // last is inclusive, so end is bumped by one: ("hello", 1, 3) gives "ell". A last before
        // start yields the single character at start, or "" at the end.
        int end = last;
        if (end < start)
        {
            end = start;
        }
        if (end < sLen)
        {
            end++;
        }
        if (end > sLen)
        {
            end = sLen;
        }

        return s.substring(start, end);
    }

    /**
     * Trims a width by 24 pixels above 235 and by 12 pixels above 160,
     * leaving a side margin.
     */
    private static int safeWidth(int width)
    {
        if (width > 235)
        {
            return width - 24;
        }
        if (width > 160)
        {
            return width - 12;
        }
        return width;
    }
}
