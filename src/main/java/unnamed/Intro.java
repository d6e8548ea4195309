/*
 * Shows the spirit species one per screen. show loads the chosen species' animation and wraps its
 * description, update steps the index with wrap-around, and paint draws the header, the animation
 * and the scrolling text. Only one animation is held at a time: show releases the previous one and
 * close releases the current one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The collection screen ("Sưu Tập", canvas state 20). The title menu opens it once the game has
 * been finished. It shows every spirit of the unit table (/enemy.tbd, GameData), one at a time:
 * its number, name, animation and a scrolling description. Left/Up shows the previous spirit and
 * Right/Down the next, wrapping at both ends. GameCanvas handles Cancel (close(), back to the
 * title) and draws the soft keys.
 */
public class Intro {
    private int index;
    private AnimatedSprite anim;
    private int frame;
    private EffectList text;

    Intro() {
        show(0);
    }

    /** Handles one key event. */
    void update() {
        if (GameCanvas.isLeftPressed() || GameCanvas.isUpPressed()) {
            // Going back from index 0 wraps to GameData.count - 1.
            show(index > 0 ? index - 1 : GameData.count - 1);
        } else if (GameCanvas.isRightPressed() || GameCanvas.isDownPressed()) {
            show(index < GameData.count - 1 ? index + 1 : 0);
        }
    }

    void paint(Graphics g) {
        int fh = GameCanvas.fontHeight;
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setFont(GameCanvas.font);
        String title = "Sưu Tập  " + (index + 1) + "/" + GameData.count;
        // Centred on x 160 of the 320-px screen.
        ResourceLoader.drawText(g, title, 160 - GameCanvas.font.stringWidth(title) / 2, 4, 0, 0xFFFF00);
        String name = "< " + GameData.names[index] + " >";
        ResourceLoader.drawText(g, name, 160 - GameCanvas.font.stringWidth(name) / 2, 8 + fh, 0, -1);
        // Each animation frame shows for two paints, then the animation loops.
        if (frame / 2 > anim.getFrameCount(0) - 1) {
            frame = 0;
        }
        anim.draw(g, 0, frame / 2, 160, 125, false);
        frame++;
        g.setClip(0, 0, 320, 240);
        text.tick();
        // The box's top is set so that its three lines of fh + 2 end fh + 6 px above the bottom of
        // the screen.
        text.draw(g, 10, 240 - fh - 6 - 3 * (fh + 2), 0, -1);
    }

    /** Frees the animation when the screen is left. */
    void close() {
        anim.release();
        anim = null;
        text = null;
    }

    /** Switches to spirit i: loads its animation and wraps its description. */
    private void show(int i) {
        if (anim != null) {
            anim.release();
        }
        index = i;
        frame = 0;
        anim = GameCanvas.loadAnim(GameData.actionNames[i], ResourceLoader.split(GameData.imageNames[i], ';'), null);
        // A 300-px box drawn at x 10 leaves 10 px on each side of the screen, and the text scrolls
        // 1 px per paint.
        text = new EffectList(GameData.descriptions[i], 300, 3 * (GameCanvas.fontHeight + 2),
                GameCanvas.fontHeight + 2, 1, GameCanvas.font);
    }
}
