package unnamed;

import com.tianyu.client.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Generic grid/list renderer and input handler.
 *
 * <p>Supports single-column lists and multi-column grids where the
 * selection model is flat.
 *
 * <p>Drawing order: optional clear, optional frame, top arrow, items,
 * bottom arrow.
 *
 * <p>Selection persists in {@link #selected} (cell index, not row). Up/down
 * movement adjusts {@link #scrollRow} when the selection steps below/above
 * the visible window.
 */
public class ListMenu
{
    /** Menu that currently owns the selection highlight. */
    private static ListMenu current;

    /** Item labels. */
    public String[] items;

    /** Optional image whose width shifts the cells to the right. */
    public Image icon;

    /** Total cell count. */
    public int itemCount;

    /** Screen x of grid origin. */
    public int originX;

    /** Screen y of grid origin. */
    public int originY;

    /** Visible row count. */
    public int visibleRows;

    /** Cells per row. */
    public int columns;

    /** Cell width in pixels. */
    public int cellWidth;

    /** Cell height in pixels. */
    public int cellHeight;

    public int[] keys = null;

    /** Outline colour passed to {@link ResourceLoader#drawText}; reset to 0 after each label. */
    int outlineColor = 0;

    /** Text colour passed to {@link ResourceLoader#drawText}. */
    int textColor = 16751291;

    /** Zero-based selected cell index. */
    int selected = -1;

    /** Top of the visible window measured in rows. */
    int scrollRow;

    /** Total row count = ceil(itemCount / columns). */
    int rowCount;

    /** Divisor applied to the icon width to get the cell offset. */
    int iconDivisor;

    private int[][] gridOffsets = new int[3][2];

    public boolean enabled = true;

    /** Enables input handling and the selection frame. */
    public boolean active = true;

    /** When set, labels are drawn left-aligned with a 5-pixel inset. */
    public boolean leftAlignText;

    /** When set, navigation stops at the edges instead of wrapping around. */
    boolean stopAtEdges;

    boolean disabled;

    /** Skips cell backgrounds and arrows, and removes the row gap. */
    boolean transparent;

    /** Controls whether the framed panel paints. */
    boolean showFrame;

    /** Controls whether the canvas is wiped first. */
    boolean clearBackground;

    /** Removes the gap between rows. */
    boolean noRowGap;

    /** Paints only the clear / frame background and disables navigation. */
    boolean readOnly;

    static byte[] markers = new byte[] {-1, -1, -1};

    int lastEvent = 0;

    /** Skips the default (centred) label drawing. */
    boolean hideText;

    int anchorX;

    int anchorY;

    int padding = 5;

    /**
     * A null list gives zero items. cellWidth is then only the 2-pixel padding before minCellWidth
     * raises it.
     */
    public ListMenu(String title, String[] labels, int x, int y, int visible,
            int cols, int minCellWidth)
    {
        items = labels;
        int count = 0;
        if (labels == null)
        {
            count = 0;
        }
        else
        {
            count = labels.length;
        }
        initLayout(count, x, y, visible, cols);
        if (cellWidth < minCellWidth)
        {
            cellWidth = minCellWidth;
        }
        resetSelection();
        // The newest menu takes the highlight from whichever menu was current before.
        makeCurrent();
    }

    /**
     * Computes cell layout from a (x, y, visible, cols) tuple and sets
     * {@link #itemCount}, {@link #rowCount}, {@link #cellWidth} and
     * {@link #cellHeight}.
     */
    private void initLayout(int total, int x, int y, int visible, int cols)
    {
        originX = x;
        originY = y;
        visibleRows = visible;
        columns = cols;
        cellWidth = 0;

        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (GameCanvas.font.stringWidth(items[i]) > cellWidth)
                {
                    cellWidth = GameCanvas.font.stringWidth(items[i]);
                }
            }
        }

        // Both sizes get 2 pixels of padding, e.g. a widest label of 58 px gives cellWidth 60.
        cellWidth += 2;
        cellHeight = GameCanvas.fontHeight + 2;
        itemCount = total;
        // This is ceiling division, so 7 items in 3 columns give 3 rows. columns must be non-zero
        // or this throws ArithmeticException.
        rowCount = total / columns;
        if (rowCount * columns < total)
        {
            rowCount++;
        }
    }

    /** Resets the cursor to the top-left of the grid. */
    public void resetSelection()
    {
        scrollRow = 0;
        selected = 0;
    }

    /** Hands the event to {@link GameCanvas#onMenuAction}. */
    protected final void dispatchEvent(int code, int idx)
    {
        GameMidlet.gameCanvas.onMenuAction(this, code, idx);
    }

    /** Makes this menu the current one. */
    public void makeCurrent()
    {
        current = this;
    }

    /** Recenters the grid horizontally onto the virtual canvas. */
    public void centerHorizontally()
    {
        // Integer division centres the grid, and a grid wider than the area gets an origin left of
        // hudOffsetX.
        originX = GameCanvas.hudOffsetX + (GameCanvas.screenWidth - getTotalWidth()) / 2;
    }

    /** Recenters the grid vertically onto the virtual canvas. */
    public void centerVertically()
    {
        originY = GameCanvas.hudOffsetY + (GameCanvas.screenHeight - getTotalHeight()) / 2;
    }

    public int getTotalWidth()
    {
        return cellWidth * columns;
    }

    public int getTotalHeight()
    {
        return cellHeight * visibleRows;
    }

    /**
     * Paints the optional background and frame, the arrows and the visible
     * window of cells.
     *
     * @param g graphics sink
     */
    public void paint(Graphics g)
    {
        // vgap is the gap between rows. Rows are spaced by cellHeight + vgap in every position
        // calculation below.
        int vgap = 5;
        if (transparent || noRowGap)
        {
            vgap = 0;
        }

        if (clearBackground)
        {
            g.setColor(16751291);
            // This wipes a fixed 320x240 region whatever screenWidth and screenHeight are.
            g.fillRect(0, 0, 320, 240);
        }

        if (showFrame)
        {
            // The panel reaches border / 2 = 12 px beyond the grid and is clamped to 320x240. E.g.
            // 3 columns of 60 px give panelWidth = 205.
            int border = 25;
            int panelWidth = cellWidth * columns + border;
            // The last row has no gap below it, hence the - vgap.
            int panelHeight = (cellHeight + vgap) * visibleRows - vgap + border;
            GameCanvas.drawFramedPanel(g,
                    originX - border / 2 < 0 ? 0 : originX - border / 2,
                    originY - border / 2 < 0 ? 0 : originY - border / 2,
                    panelWidth > 320 ? 320 : panelWidth,
                    panelHeight > 240 ? 240 : panelHeight,
                    transparent);
        }

        // readOnly stops after the background, so no arrows, cells or highlight are drawn.
        if (readOnly)
        {
            return;
        }

        // The clip shows only the left half of scrollArrows (the up arrow), centred on x = 160, one
        // row pitch above the grid.
        if (MenuController.scrollArrows != null && !transparent)
        {
            g.setClip(160 - MenuController.scrollArrows.getWidth() / 4,
                    originY + (cellHeight + vgap) * -1,
                    MenuController.scrollArrows.getWidth() / 2,
                    MenuController.scrollArrows.getHeight() + 5);
            g.drawImage(MenuController.scrollArrows,
                    160 - MenuController.scrollArrows.getWidth() / 4,
                    originY + (cellHeight + vgap) * -1 + 5,
                    0);
        }

        // This draws visibleRows rows from scrollRow. Cells whose index is at or past items.length
        // get no background or label.
        for (int r = scrollRow; r < scrollRow + visibleRows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                int cellX = originX + cellWidth * c;
                int cellY = originY + (cellHeight + vgap) * (r - scrollRow);
                int idx = r * columns + c;

                if (items != null)
                {
                    int pad = 0;

                    g.setColor(0);
                    if (icon != null)
                    {
                        // Cells shift right by icon width / iconDivisor - 5. iconDivisor starts at
                        // 0, so it must be set before an icon is, or this throws
                        // ArithmeticException.
                        pad += icon.getWidth() / iconDivisor - 5;
                    }

                    // Two nested rectangles form the selection frame, drawn only when active and
                    // this menu owns the highlight.
                    if (active && selected == idx && current == this)
                    {
                        g.setColor(16627200);
                        g.setClip(cellX - 3 + pad,
                                cellY - 3,
                                cellWidth + 6,
                                cellHeight + 6);
                        g.drawRect(cellX - 2 + pad, cellY - 2, cellWidth + 3, cellHeight + 3);
                        g.setColor(3488557);
                        g.drawRect(cellX - 3 + pad, cellY - 3, cellWidth + 5, cellHeight + 5);
                        g.setClip(originX, originY, cellWidth, cellHeight);
                    }

                    if (idx < items.length)
                    {
                        if (!transparent)
                        {
                            if (selected == idx && current == this)
                            {
                                // flashPhase steps 2, 1, 0, drawing the selected cell black for
                                // two paints before its normal colour. Every paint of the current
                                // menu advances this shared counter.
                                if (GameCanvas.flashPhase == 2)
                                {
                                    g.setColor(0);
                                    GameCanvas.flashPhase = 1;
                                }
                                else if (GameCanvas.flashPhase == 1)
                                {
                                    g.setColor(0);
                                    GameCanvas.flashPhase = 0;
                                }
                                else
                                {
                                    g.setColor(8936755);
                                }
                            }
                            else
                            {
                                g.setColor(12227170);
                            }

                            g.setClip(cellX - 1 + pad, cellY - 1, cellWidth + 2, cellHeight + 2);
                            g.drawRect(cellX - 1 + pad, cellY - 1, cellWidth + 1, cellHeight + 1);
                            g.fillRect(cellX + pad, cellY, cellWidth, cellHeight);
                        }

                        g.setFont(GameCanvas.font);
                        if (leftAlignText)
                        {
                            // >> binds looser than -, so the y offset is (cellHeight - font
                            // height) / 2, which centres the text vertically.
                            g.setClip(cellX + pad + 5,
                                    cellY + (cellHeight - GameCanvas.font.getHeight() >> 1),
                                    cellWidth,
                                    cellHeight);
                            ResourceLoader.drawText(g,
                                    items[idx],
                                    cellX + pad + 5,
                                    cellY + (cellHeight - GameCanvas.font.getHeight() >> 1),
                                    outlineColor,
                                    textColor);
                        }
                        else if (hideText)
                        {
                        }
                        else
                        {
                            // The x offset is (cellWidth - label width) / 2 - 1, centring the
                            // label horizontally in the cell.
                            g.setClip(cellX + pad + (cellWidth - GameCanvas.font.stringWidth(items[idx]) >> 1) - 1,
                                    cellY + (cellHeight - GameCanvas.font.getHeight() >> 1),
                                    cellWidth,
                                    cellHeight);
                            ResourceLoader.drawText(g,
                                    items[idx],
                                    cellX + pad + (cellWidth - GameCanvas.font.stringWidth(items[idx]) >> 1) - 1,
                                    cellY + (cellHeight - GameCanvas.font.getHeight() >> 1),
                                    outlineColor,
                                    textColor);
                        }
                        // Because this clears after the first drawn label, an outlineColor set
                        // before paint affects only that cell.
                        outlineColor = 0;
                    }
                }
            }
        }

        // The clip covers x = 160 - w/4 while the image starts at 160 - 3w/4, so only the right
        // half of scrollArrows shows, just below the last visible row.
        if (MenuController.scrollArrows != null && !transparent)
        {
            g.setClip(160 - MenuController.scrollArrows.getWidth() / 4,
                    originY + (cellHeight + vgap) * visibleRows,
                    MenuController.scrollArrows.getWidth() / 2,
                    MenuController.scrollArrows.getHeight());
            g.drawImage(MenuController.scrollArrows,
                    160 - 3 * MenuController.scrollArrows.getWidth() / 4,
                    originY + (cellHeight + vgap) * visibleRows,
                    0);
        }
    }

    /** @return the selected cell index, or -1 when it is out of range */
    public int getSelectedIndex()
    {
        if (itemCount > 0 && selected < itemCount)
        {
            return selected;
        }
        return -1;
    }

    /**
     * Reads confirm and the four directions from {@link GameCanvas} and
     * dispatches the matching event (Confirm=0, Up=1, Down=2, Left=3,
     * Right=4). Skipped while {@link #active} is false.
     */
    public void handleInput()
    {
        if (!active)
        {
            return;
        }

        if (GameCanvas.isConfirmPressed() && (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount))
        {
            dispatchEvent(0, getSelectedIndex());
        }

        if (GameCanvas.isUpPressed())
        {
            // In quantity mode Up only raises buyQuantity, capped at 99. The selection does not
            // move and no Up event is dispatched.
            if (MenuController.quantityOpen)
            {
                GameCanvas.buyQuantity = GameCanvas.buyQuantity >= 99 ? 99 : ++GameCanvas.buyQuantity;
            }
            else
            {
                // A single-row or readOnly list does not move on Up, but the event is still
                // dispatched.
                if (!readOnly && (rowCount <= 1))
                {
                }
                else if (!readOnly && (rowCount > 1))
                {
                    // When the selection sits on the top visible row, the window scrolls up one
                    // row before the selection moves.
                    if (scrollRow > 0 && (selected / columns - scrollRow <= 0))
                    {
                        scrollRow--;
                    }
                    // In the flat index, one row up is a step of columns cells.
                    if (selected >= columns)
                    {
                        selected -= columns;
                    }
                    else if (stopAtEdges)
                    {
                    }
                    else
                    {
                        // From the top row this jumps to the same column on the last row, or to
                        // the last item if that row is shorter. E.g. with 3 columns and 8 items,
                        // lastColumn = 1, so column 0 goes to 6 and column 2 to 7.
                        int column = selected % columns;
                        int lastColumn = (itemCount - 1) % columns;
                        if (column >= lastColumn)
                        {
                            selected = itemCount - 1;
                        }
                        else
                        {
                            selected = itemCount - 1 + column - lastColumn;
                        }
                        // This shows the last visibleRows rows, or starts from the top when every
                        // row fits.
                        if (visibleRows > rowCount)
                        {
                            scrollRow = 0;
                        }
                        else
                        {
                            scrollRow = rowCount - visibleRows;
                        }
                    }
                }

                dispatchEvent(1, getSelectedIndex());
            }
        }

        if (GameCanvas.isDownPressed())
        {
            if (MenuController.quantityOpen)
            {
                // Down lowers buyQuantity to no less than 0 and, as with Up, skips the event.
                GameCanvas.buyQuantity = GameCanvas.buyQuantity <= 0 ? 0 : --GameCanvas.buyQuantity;
            }
            else
            {
                if (!readOnly && (rowCount <= 1))
                {
                }
                else if (!readOnly && (rowCount > 1))
                {
                    // The window scrolls when the selection is on the last visible row and more
                    // rows remain below.
                    if (rowCount - scrollRow > visibleRows && (selected / columns - scrollRow >= visibleRows - 1))
                    {
                        scrollRow++;
                    }
                    selected += columns;

                    // Past the last item, the selection either steps back or returns to the same
                    // column on the first row. With 8 items in 3 columns, index 5 goes to 2 even
                    // though row 2 exists.
                    if (selected > itemCount - 1)
                    {
                        if (stopAtEdges)
                        {
                            selected -= columns;
                        }
                        else
                        {
                            scrollRow = 0;
                            selected %= columns;
                        }
                    }
                }

                dispatchEvent(2, getSelectedIndex());
            }
        }

        if (GameCanvas.isLeftPressed())
        {
            // A single column ignores Left and Right, but the event is still dispatched.
            if (!readOnly && (columns <= 1))
            {
            }
            else if (!readOnly && (columns > 1))
            {
                if (selected >= 1)
                {
                    selected--;
                    // Stepping left from a row's first column lands on the previous row's last
                    // column, and stopAtEdges undoes that step.
                    if (selected % columns == columns - 1)
                    {
                        if (stopAtEdges)
                        {
                            selected++;
                        }
                        else if (rowCount > visibleRows && (selected / columns - scrollRow <= visibleRows / 2))
                        {
                            // This is reached only in a list taller than its window, when the
                            // selection moves into the upper half of the window.
                            if (scrollRow > 0)
                            {
                                scrollRow--;
                            }
                        }
                    }
                }
                else if (stopAtEdges)
                {
                }
                else
                {
                    // From index 0 the selection goes to the last item, with the window showing
                    // the final rows.
                    selected = itemCount - 1;
                    if (rowCount > visibleRows)
                    {
                        scrollRow = rowCount - visibleRows;
                    }
                    else
                    {
                        scrollRow = 0;
                    }
                }

                // In state 15 with the title shown, a cursor also follows the selection at a
                // 22-pixel pitch, e.g. cursorY 173 for cell 2.
                if (GameCanvas.state == 15 && GameCanvas.showTitle)
                {
                    GameCanvas.cursorY = 129 + 22 * selected;
                    GameCanvas.cursorFrame = 0;
                }
            }

            // Left has no quantity mode branch, so this event is dispatched on every press while
            // active.
            dispatchEvent(3, getSelectedIndex());
        }

        if (GameCanvas.isRightPressed())
        {
            if (!readOnly && (columns <= 1))
            {
            }
            else if (!readOnly && (columns > 1))
            {
                if (selected < itemCount - 1)
                {
                    selected++;
                    // With stopAtEdges, rolling into the next row's first column is undone.
                    if (stopAtEdges)
                    {
                        if (selected % columns == 0)
                        {
                            selected--;
                        }
                    }
                    else if (rowCount - scrollRow > visibleRows && (selected / columns - scrollRow >= visibleRows / 2))
                    {
                        // The window scrolls down once the selection passes the middle of the
                        // window and rows remain below.
                        scrollRow++;
                    }
                }
                else if (stopAtEdges)
                {
                }
                else
                {
                    // From the last item the selection restarts at the first cell with the window
                    // at the top.
                    selected = 0;
                    scrollRow = 0;
                }

                if (GameCanvas.state == 15 && GameCanvas.showTitle)
                {
                    GameCanvas.cursorY = 129 + 22 * selected;
                    GameCanvas.cursorFrame = 0;
                }
            }

            dispatchEvent(4, getSelectedIndex());
        }
    }

}
