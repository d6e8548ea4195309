/*
 * Writes a tiny tile map and a tiny .act animation in binary form next to the compiled test
 * classes, then checks in a running game how TileMap and AnimatedSprite read and draw them. The
 * class setup starts the game before building the files with DataOutputStream, which writes
 * big-endian shorts. Teardown stops the game, then deletes what it wrote. The three tests share
 * only these files, so the files must be complete before the first test runs. One test checks pass
 * flags per cell and per pixel, one checks the .act header, frame counts and frame rectangles, and
 * one checks how draw picks, mirrors and clips a frame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A tiny map and a tiny .act, written in their documented layouts onto the test class path,
 * read inside a running game (TileMap loads its tileset through the device).
 */
@RunWith(FreshGameRunner.class)
public class GameFilesTest {

    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;
    private static final int WHITE = 0xFFFFFF;

    private static File mapDir;
    private static File actDir;

    @BeforeClass
    public static void startAndWriteFiles() throws Exception {
        GameHarness.start();
        // The class file sits in package unnamed, so its directory's parent is the class path
        // root. Files written under it can be reached as resources named "/map/ruletest/..." and
        // "/ruletest/...".
        File classes = new File(GameFilesTest.class.getResource("GameFilesTest.class").toURI())
                .getParentFile().getParentFile();
        mapDir = new File(classes, "map/ruletest");
        actDir = new File(classes, "ruletest");
        mapDir.mkdirs();
        actDir.mkdirs();
        // The tileset bytes are copied from a shipped resource, so TileMap has a real image to
        // load.
        write(new File(mapDir, "tiles.p"), readResource("/action/cg_3l.p"));

        // 3 columns x 2 rows of 16 x 8 pixel tiles
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(map);
        // Header: tile width 16, tile height 8, then 3 columns and 2 rows, which makes the map 48
        // x 16 pixels.
        d.writeShort(16);
        d.writeShort(8);
        d.writeShort(3);
        d.writeShort(2);
        d.writeUTF("/ruletest/tiles");
        // 12 shorts are two layers of 6 cells each. The lower layer holds tiles 0 to 5, and every
        // cell of the upper layer is -1.
        for (int n = 0; n < 12; n++) {
            d.writeShort(n < 6 ? n : -1); // lower layer, then upper layer
        }
        d.write(new byte[] {1, 0, 1, 0, 5, 1}); // pass flags, row by row
        write(new File(mapDir, "tiny"), map.toByteArray());

        ByteArrayOutputStream act = new ByteArrayOutputStream();
        d = new DataOutputStream(act);
        // Header: width 20, height 10, topOffset 7, then the action count as a byte.
        d.writeShort(20);
        d.writeShort(10);
        d.writeShort(7);
        d.writeByte(2);
        // action 0: frame 0 the left (red) half of image 0 at (0, 0), frame 1 the right (blue)
        // half at (10, 2)
        box(d, -2, -3, 4, 5);
        // Action 0 has 2 frames. Each frame starts with a byte giving its part count, followed by
        // that many parts.
        d.writeByte(2);
        d.writeByte(1);
        // Image 0, source (0,0), size 4 x 4, which is the red half of the 8 x 4 source built in
        // the draw test. It is placed at offset (0,0) from the draw point.
        part(d, 0, 0, 0, 4, 4, 0, 0);
        d.writeByte(1);
        // Source x 4 is the blue half, placed at offset (10,2).
        part(d, 0, 4, 0, 4, 4, 10, 2);
        // action 1: three frames with 0, 2 and 1 parts
        box(d, 0, 0, 0, 0);
        // Action 1 has 3 frames. The first frame has no parts, which shows a frame may be empty.
        d.writeByte(3);
        d.writeByte(0);
        d.writeByte(2);
        part(d, 0, 0, 0, 2, 3, -6, -8);
        part(d, 0, 0, 0, 5, 2, -9, 1);
        d.writeByte(1);
        part(d, 0, 0, 0, 1, 1, -3, 0);
        write(new File(actDir, "tiny.act"), act.toByteArray());
    }

    @AfterClass
    public static void stopAndRemoveFiles() {
        // The game is stopped before the files go, so nothing is still reading them.
        GameHarness.stop();
        for (File dir : new File[] {mapDir, actDir}) {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
        // Deleting a non-empty directory fails, so "map" is left alone when something else is in
        // it.
        mapDir.getParentFile().delete(); // "map", when nothing else is in it
    }

    @Test
    public void mapPassFlagsDecideWhereOneCanWalk() {
        TileMap map = new TileMap(320, 240);
        map.loadMap("/map/ruletest/tiny", true);

        // The expected grid comes from the flags 1,0,1 and 0,5,1. The test expects 5 to open a
        // cell just as 1 does, so any nonzero flag counts as passable.
        boolean[][] expected = {{true, false, true}, {false, true, true}};
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // isPassable takes cell coordinates and isWalkable takes pixels. The pixel probed
                // is the last one of each cell, e.g. cell 1,0 is probed at (31,7), so a pixel that
                // fell into the neighbouring cell would show as a mismatch.
                assertEquals("cell " + col + "," + row, expected[row][col], map.isPassable(col, row));
                assertEquals("pixels of cell " + col + "," + row, expected[row][col],
                        map.isWalkable(col * 16 + 15, row * 8 + 7));
            }
        }
        // One point past each edge: x -1, y -1, x 48 (3 x 16) and y 16 (2 x 8).
        for (int[] p : new int[][] {{-1, 0}, {0, -1}, {48, 0}, {47, 16}}) {
            assertFalse("outside the 48 x 16 map: " + p[0] + "," + p[1], map.isWalkable(p[0], p[1]));
        }
        // Cell 2,1 covers pixels 32..47 across and 8..15 down, so (40,12) lies inside it.
        map.setTile(2, 1, false);
        assertFalse("a script can close a cell", map.isWalkable(40, 12));
    }

    @Test
    public void actGivesFramesPerActionSizeAndFrameBox() {
        // No images are given; this test reads only the layout and never draws.
        AnimatedSprite a = AnimatedSprite.load("/ruletest/tiny.act", (Image[]) null);
        assertEquals(20, a.width);
        assertEquals(10, a.height);
        assertEquals("added to y for depth sorting", 7, a.topOffset);
        assertEquals(2, a.actions.length);
        assertEquals(2, a.getFrameCount(0));
        assertEquals(3, a.getFrameCount(1));
        assertEquals("frames of action 0", 2, a.frameCount);
        // y -3 comes from the collision box written for action 0.
        assertEquals(-3, a.actions[0].collisionBox.y);
        // Worked union: x runs from 0 to 10+4 = 14 and y from 0 to 2+4 = 6, giving {0,0,14,6}. The
        // collision box plays no part in it.
        assertArrayEquals("action 0: union of (0,0,4,4) and (10,2,4,4)", new int[] {0, 0, 14, 6},
                rect(a.actions[0].frame));
        // Worked union: the parts span x -6..-4, -9..-4 and -3..-2, and y -8..-5, 1..3 and 0..1.
        // Together that is x -9..-2 (width 7) and y -8..3 (height 11).
        assertArrayEquals("action 1: union of parts left of the draw point", new int[] {-9, -8, 7, 11},
                rect(a.actions[1].frame));
    }

    @Test
    public void drawWrapsTheFrameNumberAndMirrorsAroundX() {
        // Left half red and right half blue, so each part's source rectangle can be told apart by
        // colour.
        Image source = Image.createImage(8, 4);
        Graphics sg = source.getGraphics();
        sg.setColor(RED);
        sg.fillRect(0, 0, 4, 4);
        sg.setColor(BLUE);
        sg.fillRect(4, 0, 4, 4);
        AnimatedSprite a = AnimatedSprite.load("/ruletest/tiny.act", new Image[] {source});
        Image screen = Image.createImage(40, 20);
        Graphics g = screen.getGraphics();

        clear(g);
        // Action 0, frame 2 at (5,5). Frame 2 wraps to frame 0, so red fills 5..8 in both
        // directions and column 9 stays white. Frame 1's blue part at (15,7) must not appear.
        a.draw(g, 0, 2, 5, 5, false);
        assertEquals("frame 2 of 2 is frame 0", RED, pixel(screen, 5, 5));
        assertEquals(RED, pixel(screen, 8, 8));
        assertEquals(WHITE, pixel(screen, 9, 5));
        assertEquals("frame 1 not drawn", WHITE, pixel(screen, 15, 7));

        clear(g);
        // Frame -1 wraps to frame 1, whose part sits at 5+10, 5+2 = (15,7) through (18,10).
        a.draw(g, 0, -1, 5, 5, false);
        assertEquals("frame -1 is the last frame", BLUE, pixel(screen, 15, 7));
        assertEquals(BLUE, pixel(screen, 18, 10));
        assertEquals(WHITE, pixel(screen, 5, 5));

        clear(g);
        // Mirrored at x 20, the 4-wide part ends at x and covers columns 16..19, while columns 15
        // and 20 stay white.
        a.draw(g, 0, 0, 20, 5, true);
        assertEquals("mirrored: the part ends at x", RED, pixel(screen, 16, 5));
        assertEquals(RED, pixel(screen, 19, 8));
        assertEquals(WHITE, pixel(screen, 20, 5));
        assertEquals(WHITE, pixel(screen, 15, 5));

        clear(g);
        // A clip 31 wide keeps columns 0..30. The part drawn at 28 would cover 28..31, so column
        // 31 must stay white.
        g.setClip(0, 0, 31, 20);
        a.draw(g, 0, 0, 28, 5, false);
        // Action 5 does not exist. The test expects this call to draw nothing and not to throw.
        a.draw(g, 5, 0, 0, 0, false);
        assertEquals(RED, pixel(screen, 30, 5));
        assertEquals("the caller's clip holds", WHITE, pixel(screen, 31, 5));
        assertEquals("no action 5: nothing drawn", WHITE, pixel(screen, 0, 0));
        // draw narrows the clip for its parts; afterwards the caller's own clip must be in place
        // again.
        assertArrayEquals("the caller's clip is put back", new int[] {0, 0, 31, 20},
                new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    private static void clear(Graphics g) {
        // The clip is reset first because an earlier case may have left a narrower one, which
        // would keep fillRect from clearing the whole screen.
        g.setClip(0, 0, 40, 20);
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 20);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so the result compares with the 24-bit colour constants.
        return rgb[0] & 0xFFFFFF;
    }

    private static int[] rect(AnimatedSprite.Rect r) {
        return new int[] {r.x, r.y, r.width, r.height};
    }

    private static void box(DataOutputStream d, int x, int y, int w, int h) throws IOException {
        d.writeShort(x);
        d.writeShort(y);
        d.writeShort(w);
        d.writeShort(h);
    }

    /**
     * Part layout: one byte of image index, then six shorts giving source x and y, width and
     * height, and the draw offset x and y.
     */
    private static void part(DataOutputStream d, int image, int sx, int sy, int w, int h, int dx,
            int dy) throws IOException {
        d.writeByte(image);
        for (int v : new int[] {sx, sy, w, h, dx, dy}) {
            d.writeShort(v);
        }
    }

    private static byte[] readResource(String path) throws IOException {
        return ResourceLoader.readAll(GameFilesTest.class.getResourceAsStream(path));
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
