/*
 * Gathers the static utilities the game shares: reading resources into one growable buffer,
 * bounded random numbers, string splitting and token replacement, and drawing helpers. loadImage
 * and readAll both read through fill and are synchronized because they share that buffer. The
 * image is decoded from the buffer, while readAll copies the bytes out.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the whole game: resource reading, random numbers, text splitting and
 * wrapping, and small drawing routines.
 *
 * <p>Rules:
 * <ul>
 * <li>Image resources (.p) are plain PNG data, built with Image.createImage.</li>
 * <li>The loader cache is the read buffer: every resource is read into one shared byte array
 * that grows to the largest resource read so far. releaseCache drops it (then runs the garbage
 * collector).</li>
 * <li>random(a, b) is inclusive at both ends and accepts the bounds in either order.
 * nextInt(n) gives 0..n-1, and 0 when n is 0 or below.</li>
 * <li>Outlined text: the first colour is the outline (four 1-px offset copies) and the second is
 * the text on top, as in GameCanvas.drawOutlinedText.</li>
 * <li>Image text: the strip holds the 13 glyphs "0123456789+-/" in equal cells side by side
 * (cell width = strip width / 13, cell height = strip height). Each character advances by the
 * spacing argument. Characters not in the strip are skipped but still advance.</li>
 * </ul>
 */
public class ResourceLoader {

    /** Anchor the game uses for drawString and drawImage: TOP|LEFT (20). */
    public static final int anchor = Graphics.TOP | Graphics.LEFT;

    /** Shared random generator; DialogBox reads it directly. */
    public static Random random = new Random();

    /** Glyph order of the digit strips drawn by drawImageText. */
    private static final String GLYPHS = "0123456789+-/";

    /** The loader cache: shared read buffer, null once released. */
    private static byte[] buffer;

    /** The two values last set by script command x48. */
    static int counterA;
    static int counterB;

    /** Reads an image resource (PNG data). Throws IOException when the resource is missing. */
    public static synchronized Image loadImage(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("resource not found: " + path);
        }
        int n = fill(in);
        // Only the first n bytes are decoded, so bytes left over from a larger earlier resource
        // are ignored.
        return Image.createImage(buffer, 0, n);
    }

    /** Reads the whole stream into a new array and closes it. A null stream gives null. */
    public static synchronized byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        int n = fill(in);
        // The copy is needed because the next read reuses, and may overwrite, the shared buffer.
        byte[] data = new byte[n];
        System.arraycopy(buffer, 0, data, 0, n);
        return data;
    }

    /** Reads the stream to its end into the shared buffer, growing it; returns the length. */
    private static int fill(InputStream in) throws IOException {
        // The buffer starts at 4096 bytes on first use and after each release.
        if (buffer == null) {
            buffer = new byte[4096];
        }
        int n = 0;
        try {
            while (true) {
                // When the buffer is full it doubles before the next read. Example: a 10000-byte
                // resource grows it 4096, 8192, 16384, and it keeps that size for later reads.
                if (n == buffer.length) {
                    byte[] bigger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, bigger, 0, n);
                    buffer = bigger;
                }
                // Only a negative result ends the loop; a read of 0 bytes just tries again.
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } finally {
            // The stream is closed even when a read throws, and the exception still reaches the
            // caller.
            in.close();
        }
        return n;
    }

    /** Drops the read buffer and runs the garbage collector. */
    public static synchronized void releaseCache() {
        buffer = null;
        System.gc();
    }

    /**
     * Script command x48 (a, b). Nothing in the game reads the two values back; they are kept
     * in counterA and counterB.
     */
    public static void setCounter(int a, int b) {
        counterA = a;
        counterB = b;
    }

    public static void logError(Exception e) {
        e.printStackTrace();
    }

    /** A number from lo to hi, both included; the bounds may come in either order. */
    public static int random(int lo, int hi) {
        if (lo > hi) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        // Example: random(5, 2) swaps to 2..5, and nextInt(4) gives 0..3, so the result is 2..5.
        // If hi - lo + 1 overflows to 0 or below, nextInt returns 0 and the result is lo.
        return lo + nextInt(hi - lo + 1);
    }

    /** A number from 0 to n - 1; 0 when n is 0 or below. */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit, so the modulo works on 0..2^31-1 and the result
        // is never negative.
        return (random.nextInt() >>> 1) % n;
    }

    /** Splits at every separator; empty pieces are kept. */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int at;
        // Example: split("a;;b;", ';') gives {"a", "", "b", ""}; a string with no separator gives
        // one piece, the string itself.
        while ((at = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Replaces every occurrence of token in s. */
    public static String replaceToken(String s, String token, String replacement) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        int at;
        // Matching resumes after the replaced token, so inserted text is never rescanned. token
        // must not be empty: an empty token matches at the same place every pass and the loop
        // never ends.
        while ((at = s.indexOf(token, start)) >= 0) {
            out.append(s.substring(start, at)).append(replacement);
            start = at + token.length();
        }
        out.append(s.substring(start));
        return out.toString();
    }

    /**
     * Wraps text to a pixel width. Every caller passes GameCanvas.font, which is the font
     * TextWrapper measures with, so the work is TextWrapper's (including its side margin).
     */
    public static String[] wrapText(String text, int width, Font font) {
        // The font argument is not used.
        return TextWrapper.wrapText(text, width);
    }

    /** One row per '\n'-separated line, no width limit. */
    public static String[] toLines(String text) {
        return split(text, '\n');
    }

    /** Outlined text: outline colour first, text colour second. The clip is left alone. */
    public static void drawText(Graphics g, String s, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Draws an image with the clip reset to the whole screen first. */
    public static void drawImage(Graphics g, Image img, int x, int y, int imgAnchor) {
        // The clip is reset rather than restored, so after this call the caller's clip is the full
        // screen.
        resetClip(g);
        g.drawImage(img, x, y, imgAnchor);
    }

    /**
     * Draws text from a glyph strip, starting at (x, y) top-left. Each glyph is shown through its
     * own clip window (which replaces the caller's clip while drawing); the caller's clip is put
     * back at the end. The last argument is 0 (TOP|LEFT) at every call and is not used.
     */
    public static void drawImageText(Graphics g, Image strip, String text, int x, int y, int spacing,
            int flags) {
        // Integer division: a strip 130 wide gives 10-pixel cells, and leftover pixels are never
        // shown.
        int cellW = strip.getWidth() / GLYPHS.length();
        int cellH = strip.getHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS.indexOf(text.charAt(i));
            if (glyph >= 0) {
                // The position comes from the character index, so a skipped character still leaves
                // a gap of spacing pixels.
                int gx = x + i * spacing;
                g.setClip(gx, y, cellW, cellH);
                // Drawing the whole strip shifted left by glyph * cellW puts the wanted cell under
                // the clip window. Example: '+' is glyph 10, so with 10-pixel cells the strip is
                // drawn 100 pixels to the left.
                g.drawImage(strip, gx - glyph * cellW, y, anchor);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void resetClip(Graphics g) {
        // Assumes the 320x240 screen that the menus also centre on.
        g.setClip(0, 0, 320, 240);
    }
}
