/*
 * Reads .act animation data into per-action lists of image parts and draws any single frame onto a
 * Graphics through clip windows. load reads the file with read, which fills the sizes and actions,
 * and then attaches the image array, either given or loaded by name. readAction builds each
 * action's frame rectangle while it reads the parts. draw indexes images with each part's image
 * byte, so images must be set and long enough for every index the file uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An .act animation: a list of actions, each a list of frames, each frame a list of image parts.
 * The images are held in {@link #images}; release drops them (GameCanvas.loadAnim loads
 * them again when it finds them null).
 *
 * <p>.act layout (DataInputStream, big-endian):
 * <pre>
 * short width, height     size of the animation
 * short topOffset         added to a map sprite's y for depth sorting
 * ubyte actionCount
 * actionCount x action:
 *     short cx, cy, cw, ch  collision box, relative to the draw point
 *     ubyte frameCount
 *     frameCount x frame:
 *         ubyte partCount
 *         partCount x part:
 *             ubyte image          index into images
 *             short sx, sy, w, h   source rectangle in that image
 *             short dx, dy         top-left of the part relative to the draw point
 * </pre>
 * Each action's {@code frame} rectangle is not stored: it is the union of all its parts.
 *
 * <p>Drawing: draw(g, action, frame, x, y, flip) draws one frame with the draw point at (x, y).
 * The frame number wraps (taken modulo the action's frame count, negative values too), because
 * callers run their counters one or two past the last frame. With flip the frame is mirrored
 * left-right around x. Parts are drawn through clip windows inside the caller's clip, which is
 * restored afterwards. An action the animation does not have draws nothing.
 *
 * <p>Images named by String are loaded with GameCanvas.loadImage(name, 3, palette), exactly as
 * GameCanvas.loadAnim reloads them; images are plain PNG, so the palette names (always null
 * in the game) only pass through.
 *
 * <p>A missing or broken .act file prints its stack trace and gives an animation with no
 * actions, the way a missing image gives a blank image.
 */
public class AnimatedSprite {

    /** Parts per frame are stored as 7 shorts: image, sx, sy, w, h, dx, dy. */
    private static final int PART = 7;

    /** A rectangle relative to the draw point. */
    public static class Rect {
        public int x, y, width, height;
    }

    /** One action: its frames and boxes. */
    public static class Action {
        public short count;
        public Rect collisionBox = new Rect();
        public Rect frame = new Rect();
        short[][] parts;
    }

    public Image[] images;

    /** Actions by index. */
    public Action[] actions;

    /** Frames of action 0. */
    public int frameCount;

    public int width;
    public int height;
    public int topOffset;

    public static AnimatedSprite load(String path, Image[] images) {
        AnimatedSprite a = read(path);
        a.images = images;
        return a;
    }

    public static AnimatedSprite load(String path, String[] imageNames, String[] paletteNames) {
        Image[] images = new Image[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            images[i] = GameCanvas.loadImage(imageNames[i], 3, paletteNames == null ? null : paletteNames[i]);
        }
        return load(path, images);
    }

    private static AnimatedSprite read(String path) {
        AnimatedSprite a = new AnimatedSprite();
        // Starting with an empty list means a failed read still leaves an object whose draw does
        // nothing.
        a.actions = new Action[0];
        try {
            InputStream in = AnimatedSprite.class.getResourceAsStream(path);
            if (in == null) {
                // A missing resource comes back as null; throwing here sends it down the same
                // print-and-continue path as a broken file.
                throw new IOException("resource not found: " + path);
            }
            DataInputStream data = new DataInputStream(in);
            try {
                a.width = data.readShort();
                a.height = data.readShort();
                a.topOffset = data.readShort();
                Action[] list = new Action[data.readUnsignedByte()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = readAction(data);
                }
                // actions is replaced only after every action has been read, so a file that ends
                // early keeps the empty list rather than a partial one.
                a.actions = list;
            } finally {
                // The stream is closed even when a read throws.
                data.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no actions, frameCount is 0.
        a.frameCount = a.actions.length > 0 ? a.actions[0].count : 0;
        return a;
    }

    private static Action readAction(DataInputStream data) throws IOException {
        Action act = new Action();
        act.collisionBox.x = data.readShort();
        act.collisionBox.y = data.readShort();
        act.collisionBox.width = data.readShort();
        act.collisionBox.height = data.readShort();
        // Read as an unsigned byte, so an action has 0 to 255 frames.
        act.count = (short) data.readUnsignedByte();
        act.parts = new short[act.count][];
        int left = 0, top = 0, right = 0, bottom = 0;
        boolean any = false;
        for (int f = 0; f < act.count; f++) {
            // Each frame's parts are stored flat, PART shorts per part: a frame of 3 parts gets 21
            // shorts.
            short[] p = new short[data.readUnsignedByte() * PART];
            for (int k = 0; k < p.length; k += PART) {
                // The image index is unsigned; the other six values are signed shorts.
                p[k] = (short) data.readUnsignedByte();
                for (int j = 1; j < PART; j++) {
                    p[k + j] = data.readShort();
                }
                // A part at dx -10, dy -20 of size 30 x 40 covers x -10 to 20 and y -20 to 20.
                int l = p[k + 5], t = p[k + 6], r = l + p[k + 3], b = t + p[k + 4];
                // any lets the first part set all four edges; starting from 0 alone would force
                // the union to include the draw point.
                if (!any || l < left) left = l;
                if (!any || t < top) top = t;
                if (!any || r > right) right = r;
                if (!any || b > bottom) bottom = b;
                any = true;
            }
            act.parts[f] = p;
        }
        // An action with no parts keeps a 0 x 0 frame at the draw point.
        act.frame.x = left;
        act.frame.y = top;
        act.frame.width = right - left;
        act.frame.height = bottom - top;
        return act;
    }

    public int getFrameCount(int action) {
        return actions[action].count;
    }

    public void draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        if (action < 0 || action >= actions.length) {
            return;
        }
        Action act = actions[action];
        if (act.count == 0) {
            return;
        }
        // Java's % keeps the sign, so with 4 frames, 5 becomes 1 and -1 stays -1 until 4 is added,
        // giving 3.
        frame %= act.count;
        if (frame < 0) {
            frame += act.count;
        }
        short[] p = act.parts[frame];
        // The caller's clip is saved so each part can be intersected with it and then restored.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int k = 0; k < p.length; k += PART) {
            Image img = images[p[k]];
            int sx = p[k + 1], sy = p[k + 2], w = p[k + 3], h = p[k + 4];
            // When flipped, the part's right edge is at x - dx: dx 5 and width 10 span x-15 to x-5
            // instead of x+5 to x+15.
            int px = flip ? x - p[k + 5] - w : x + p[k + 5];
            int py = y + p[k + 6];
            // Resetting to the caller's clip before clipRect stops one part's window from
            // narrowing the next, and the intersection keeps each part inside the caller's area.
            g.setClip(cx, cy, cw, ch);
            g.clipRect(px, py, w, h);
            if (flip) {
                // The whole image is drawn mirrored, so the source rectangle starts at
                // imageWidth - sx - w in the mirrored picture.
                int iw = img.getWidth();
                g.drawRegion(img, 0, 0, iw, img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                        px - (iw - sx - w), py - sy, Graphics.TOP | Graphics.LEFT);
            } else {
                // The whole image is placed so that (sx, sy) lands on (px, py), and the clip
                // window cuts out just the w x h source rectangle.
                g.drawImage(img, px - sx, py - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The caller's clip is restored after the last part.
        g.setClip(cx, cy, cw, ch);
    }

    /** Frame of action 0. */
    public void draw(Graphics g, int frame, int x, int y, boolean flip) {
        draw(g, 0, frame, x, y, flip);
    }

    /** Drops the images; the action data stays. */
    public void release() {
        images = null;
    }
}
