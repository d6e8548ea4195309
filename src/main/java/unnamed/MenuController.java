/*
 * Builds the shop keeper's three menu levels and moves the canvas between their states. open sets
 * up the top menu and openMenu the category menu for menuType. openList fills the row list
 * together with the GameCanvas side tables that onMenuAction later reads by row. openList reads
 * menuType and action, so both choices must be set before it runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The shop keeper's menus (canvas states 16 to 18), opened by the script command x32.
 * Top menu (startMenu, subState -1): "Cửa hàng" (shop) / "Kho" (storage) / "Lưu trữ" (save).
 * Category menu (categoryMenu, subState = menuType): shop 0 = buy / sell, storage 1 = store /
 * take out. List (listMenu, state 18): the rows the chosen action works on.
 * GameCanvas does the rest itself: the key handling (updateState states 16-18), the
 * buying/selling/storing (onMenuAction), the quantity panel and description (paint, showItemInfo)
 * and saving the storage (saveSpirits).
 *
 * <p>List rows, which openList builds and onMenuAction indexes by selectedIndex:
 * <ul>
 * <li>shop, buy: every item whose price (Codex.price) is above 0, in table order. Each row sets
 * GameCanvas.itemIds[row] to the item id and itemPriceTable[row] to the price.</li>
 * <li>shop, sell: the bag entries in bag order, labelled name + "X" + count. itemIds[row] is the
 * item id and itemPriceTable[row] the buy-back price (Codex.sellPrice).</li>
 * <li>storage, store: the team in team order. storage, take out: GameCanvas.spirits up to the
 * first empty slot. Both are labelled with the spirit's label.</li>
 * </ul>
 */
public class MenuController {
    /**
     * The "ui_sign" image: an up arrow (left half) and a down arrow (right half) side by side.
     * ListMenu draws them above and below a list, and GameCanvas draws them around the quantity
     * panel. reset() clears it when the top menu returns.
     */
    static Image scrollArrows;
    /**
     * Shop quantity entry is open: ListMenu's Up/Down change GameCanvas.buyQuantity (0..99)
     * instead of the selection.
     */
    static boolean quantityOpen;
    /** -1 top menu; 0 or 1 the category menu of menuType 0 (shop) or 1 (storage). */
    int subState;
    ListMenu startMenu;
    ListMenu categoryMenu;
    ListMenu listMenu;
    /** Prompt over the list (state 17); nothing in the code opens it. */
    ListMenu promptMenu;
    /** 0 buy / store, 1 sell / take out (the category menu's choice). */
    int action;
    /** 0 shop, 1 storage (the top menu's choice). */
    byte menuType;
    /** List row confirmed last. */
    int selectedIndex;
    /** Cleared by GameCanvas.resetGame; nothing in the code loads them. */
    Image background;
    Image foreground;
    Image overlay;

    /**
     * The canvas argument is not kept; the constructor only sets the top-menu sub-state.
     */
    MenuController(GameCanvas canvas) {
        subState = -1;
    }

    /** Opens the shop at its top menu (script command x32). */
    void open() {
        // The top menu is built anew on each open, with three of its rows visible.
        startMenu = newMenu(GameCanvas.shopTabs, 3, 120);
        subState = -1;
        GameCanvas.state = 16;
    }

    /** Opens the category menu of menuType (shop: buy/sell, storage: store/take out). */
    void openMenu() {
        categoryMenu = newMenu(menuType == 0 ? GameCanvas.shopMenuItems : GameCanvas.spiritMenuItems, 2, 120);
        subState = menuType;
    }

    /** Back from the category menu to the top menu: drop the arrows, give the top menu the focus. */
    void reset() {
        scrollArrows = null;
        startMenu.makeCurrent();
    }

    /** Builds the list for menuType and action (see the class comment) and shows it (state 18). */
    void openList() {
        String[] rows;
        if (menuType == 0) {
            if (action == 0) {
                // Two passes over the item table: the first counts the priced items to size the
                // row array, and the second fills rows, ids and prices at the same index, so row
                // n, itemIds[n] and itemPriceTable[n] always agree. Example: if only items 3 and 7
                // have a price, rows has length 2 and itemIds starts {3, 7}.
                int n = 0;
                for (int id = 0; id < GameCanvas.itemTable.length; id++) {
                    if (Codex.price(id) > 0) {
                        n++;
                    }
                }
                rows = new String[n];
                n = 0;
                for (int id = 0; id < GameCanvas.itemTable.length; id++) {
                    if (Codex.price(id) > 0) {
                        GameCanvas.itemIds[n] = (byte) id;
                        GameCanvas.itemPriceTable[n] = Codex.price(id);
                        rows[n++] = GameCanvas.itemNames[id];
                    }
                }
            } else {
                // Row i is bag entry i, but its price is looked up by item id, not by bag
                // position.
                rows = new String[Codex.count()];
                for (int i = 0; i < rows.length; i++) {
                    int id = GameCanvas.codex.codexIdAt(i);
                    GameCanvas.itemIds[i] = (byte) id;
                    GameCanvas.itemPriceTable[i] = Codex.sellPrice(id);
                    rows[i] = GameCanvas.itemNames[id] + "X" + GameCanvas.codex.codexCountAt(i);
                }
            }
        } else if (action == 0) {
            // Store lists every team member, captain first.
            rows = new String[GameCanvas.inventory.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = GameCanvas.inventory.get(i).getLabel();
            }
        } else {
            // Counting stops at the first null, so spirits after a gap are not listed and row i is
            // always spirits[i].
            int n = 0;
            while (n < GameCanvas.spirits.length && GameCanvas.spirits[n] != null) {
                n++;
            }
            rows = new String[n];
            for (int i = 0; i < n; i++) {
                rows[i] = GameCanvas.spirits[i].getLabel();
            }
        }
        // One column, five visible rows, 200 wide. Unlike newMenu, this method centres the list
        // only horizontally and leaves originY alone.
        listMenu = new ListMenu(null, rows, 0, 25, 5, 1, 200);
        listMenu.originX = (320 - listMenu.getTotalWidth()) / 2;
        listMenu.showFrame = true;
        GameCanvas.state = 18;
    }

    /** A framed one-column menu of visible rows, centred on the 320x240 screen. */
    private static ListMenu newMenu(String[] items, int visible, int width) {
        ListMenu m = new ListMenu(null, items, 0, 0, visible, 1, width);
        m.originX = (320 - m.getTotalWidth()) / 2;
        // Height is counted as cellHeight plus 5 per visible row. Example: with cellHeight 20 and
        // three rows, originY = (240 - 75) / 2 = 82.
        m.originY = (240 - (m.cellHeight + 5) * visible) / 2;
        m.showFrame = true;
        return m;
    }
}
