/*
 * Loads one map file into two tile layers and a pass grid, answers walkability by pixel, and draws
 * only the tiles inside the view. setCamera picks the map pixel at the view's corner. drawBelow
 * redraws its buffer only after the camera moves or dirty is set, while drawAbove draws straight
 * to the target every frame. loadMap must run first, since the layers, grid and buffer are null
 * until then.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walking map: two layers of tiles cut from one tileset image and a pass flag per cell.
 * The lower layer is drawn under the sprites through a buffer the size of the view, redrawn
 * when the camera moves or dirty is set; the upper layer is drawn over the sprites.
 *
 * Map resource (the path GameCanvas.enterMap gives, "/map" + name), DataInputStream, big-endian:
 * <pre>
 * short tileWidth, tileHeight      pixels
 * short columns, rows
 * UTF   tileset                    image name for GameCanvas.loadImage(name, 2, null):
 *                                  "/town" reads /map/town.p
 * columns*rows short               lower layer tile numbers, row by row
 * columns*rows short               upper layer tile numbers, row by row
 * columns*rows byte                pass flags, row by row: 0 blocked, any other value passable
 * </pre>
 * Tile number n is the n-th tileWidth x tileHeight cell of the tileset, counted row by row;
 * a negative number leaves the cell empty. Sprites, exits and tile scripts are not in the file:
 * the map's script places them (x11, x19, x9). mapId comes from the script too (x38).
 * A loaded map shows its name hint (x38) for 40 ticks; setTile's flag means passable.
 */
public class TileMap {

    int tileWidth, tileHeight;
    int columns;
    /** Map size in pixels. */
    int width, height;
    int mapId;
    /** Ticks the map-name hint stays up. */
    int hintTicks;
    /** Set to have the lower layer drawn again. */
    boolean dirty;

    private int rows;
    private short[][] below;
    private short[][] above;
    private boolean[][] passable;
    private Image tileset;

    private int viewWidth, viewHeight;
    private Image buffer;
    private int cameraX, cameraY;
    private int bufferX, bufferY;

    TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** Reads the map at path; the first load also makes the view buffer, later loads reuse it. */
    void loadMap(String path, boolean first) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            tileWidth = in.readShort();
            tileHeight = in.readShort();
            columns = in.readShort();
            rows = in.readShort();
            tileset = GameCanvas.loadImage(in.readUTF(), 2, null);
            below = readLayer(in);
            above = readLayer(in);
            // The grid and both layers are indexed [row][column], so the methods take column first
            // and swap the order.
            passable = new boolean[rows][columns];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    passable[r][c] = in.readByte() != 0;
                }
            }
            // Example: 20 columns of 16-pixel tiles give a width of 320.
            width = columns * tileWidth;
            height = rows * tileHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first load makes the buffer and later loads reuse it, so the view size stays
        // fixed.
        if (first) {
            buffer = Image.createImage(viewWidth, viewHeight);
        }
        // dirty makes drawBelow paint the new lower layer even if the camera has not moved.
        hintTicks = 40;
        dirty = true;
    }

    private short[][] readLayer(DataInputStream in) throws Exception {
        short[][] layer = new short[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                layer[r][c] = in.readShort();
            }
        }
        return layer;
    }

    boolean isPassable(int col, int row) {
        // No bounds check here, so a cell outside the map throws; isWalkable checks bounds first.
        return passable[row][col];
    }

    /** Pass flag of the cell under pixel (px, py); outside the map is not walkable. */
    boolean isWalkable(int px, int py) {
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return false;
        }
        // Example: with 16-pixel tiles, pixel (35, 20) falls in column 2, row 1.
        return isPassable(px / tileWidth, py / tileHeight);
    }

    void setTile(int col, int row, boolean pass) {
        passable[row][col] = pass;
    }

    /** Map pixel shown at the view's top-left corner. */
    void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /** Lower layer, with the view's top-left at (x, y) on g. */
    void drawBelow(Graphics g, int x, int y) {
        // The buffer holds the view as of bufferX, bufferY, so frames that did not scroll skip the
        // redraw.
        if (dirty || bufferX != cameraX || bufferY != cameraY) {
            Graphics bg = buffer.getGraphics();
            // Cleared to black first, so empty tiles and areas past the map edge show black
            // instead of the last frame.
            bg.setColor(0);
            bg.fillRect(0, 0, viewWidth, viewHeight);
            drawLayer(bg, below, 0, 0);
            bufferX = cameraX;
            bufferY = cameraY;
            dirty = false;
        }
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Upper layer, with the view's top-left at (x, y) on g. */
    void drawAbove(Graphics g, int x, int y) {
        drawLayer(g, above, x, y);
    }

    private void drawLayer(Graphics g, short[][] layer, int x, int y) {
        // Tile n is cut at column n % perRow and row n / perRow of the tileset. Example: a
        // 160-wide set of 16-pixel tiles has perRow 10, so tile 23 comes from (48, 32).
        int perRow = tileset.getWidth() / tileWidth;
        // Only the tiles overlapping the view are visited, and the first and last rows and columns
        // are clamped to the map so the loops stay inside the grid.
        int firstCol = Math.max(0, cameraX / tileWidth);
        int firstRow = Math.max(0, cameraY / tileHeight);
        int lastCol = Math.min(columns - 1, (cameraX + viewWidth - 1) / tileWidth);
        int lastRow = Math.min(rows - 1, (cameraY + viewHeight - 1) / tileHeight);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int n = layer[r][c];
                if (n >= 0) {
                    // The camera is subtracted, so a tile partly left of the view gets a negative
                    // x and the target's clip cuts it.
                    g.drawRegion(tileset, n % perRow * tileWidth, n / perRow * tileHeight, tileWidth, tileHeight,
                            javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                            x + c * tileWidth - cameraX, y + r * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
