/*
 * Wraps the text once at construction and then draws the lines shifted up by an offset that tick
 * advances. draw clips to the box so only the lines inside it show.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of word-wrapped text, width x height pixels, that scrolls when the text does not fit.
 * When the lines are taller than the box, each tick() moves the text up by speed pixels. After
 * the whole text has gone by it starts again from the top, as the pause menu's skill
 * description does. Text that fits stays still.
 */
public class EffectList {
    private String[] lines;
    private int width;
    private int height;
    private int lineHeight;
    private int speed;
    private Font font;
    private int offset;

    EffectList(String text, int width, int height, int lineHeight, int speed, Font font) {
        this.lines = ResourceLoader.wrapText(text, width, font);
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.speed = speed;
        this.font = font;
    }

    /** Advances the scroll by one step (once per frame). */
    void tick() {
        int total = lines.length * lineHeight;
        // Five lines of 18 px make 90, which is more than a 54-px box, so the offset climbs by
        // speed and returns to 0 at 90, once the last line has left the top.
        if (total > height) {
            offset += speed;
            if (offset >= total) {
                offset = 0;
            }
        }
    }

    /**
     * Draws the box at (x, y), clipped to it: outlined text, outline colour first, as
     * ResourceLoader.drawText takes them.
     */
    void draw(Graphics g, int x, int y, int outlineColor, int color) {
        g.setFont(font);
        g.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            ResourceLoader.drawText(g, lines[i], x, y + i * lineHeight - offset, outlineColor, color);
        }
        // Sets the clip back to the full 320 x 240 screen rather than the caller's earlier clip.
        g.setClip(0, 0, 320, 240);
    }
}
