/*
 * Keeps the player's item bag as a Vector of {id, count} pairs and handles buying, selling, gifts,
 * use and listing, reading item data from GameCanvas's item tables. Entries are found by a linear
 * search on id. Every decrease goes through take, which removes an entry once its count falls to 0
 * or below. Because the entries are static, every Codex reference sees the same bag as
 * getInstance().
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The item bag: which items the player holds and how many of each. There is one bag
 * (getInstance()); its entries are static because the callers count them statically.
 *
 * <p>Entries keep the order in which each item was first received. One entry is an
 * int[2] {item id, count}. A save slot stores them as (int id, int count) pairs through
 * codexIdAt/codexCountAt, and the loader hands each pair back to setEntry(id, count).
 *
 * <p>Item data is the /item.tbd table read by GameCanvas.loadItems: GameCanvas.itemTable[id][0..12],
 * itemNames[id] and itemDescriptions[id]. These columns of itemTable are used:
 * <ul>
 * <li>1: use type. 1 = soul stone, 2 = used on a spirit (healing), 3 = thrown in battle
 * (BattleScreen and the pause menu read this column).</li>
 * <li>2: effect code. 7 = ball, 8 = bait (read by BattleScreen).</li>
 * <li>4, 5: HP and MP amounts (read by BattleScreen).</li>
 * </ul>
 * This class uses the next columns as follows:
 * <ul>
 * <li>0 (the short stored before the name) is the item's "power", as getPower returns it. The
 * battle formulas read it as a code in a series (power - 24 for bait, power % 17 for balls).</li>
 * <li>3 is the price. The shop sells items whose price is above 0 at that price and buys them
 * back at half price.</li>
 * <li>A soul stone raises the stat named by column 2 (0 HP, 1 MP, 2..6 the other stats, in
 * CharacterData order) by column 4. For HP and MP it raises both the maximum and the current
 * value.</li>
 * </ul>
 * No entry can hold more than 99 of one item (MAX_COUNT). A purchase that would go past this is
 * refused. Gifts and rewards are capped at 99.
 *
 * <p>Categories for listIds/draw: 0 = every entry; 1 = healing (use type 2); 2 = bait
 * (use type 3, effect 8); 3 = balls (use type 3, effect 7). These are the same tests BattleScreen
 * makes before it uses an item.
 */
public class Codex {
    /** Most of one item a single entry can hold. */
    static final int MAX_COUNT = 99;
    /** Rows drawn by draw() are this far apart (both callers scroll by 20-px rows). */
    static final int ROW_HEIGHT = 20;

    private static Codex instance;
    /** int[2] {id, count}, in the order each item was first received. */
    private static Vector entries = new Vector();

    static Codex getInstance() {
        // The instance is created on first use.
        if (instance == null) {
            instance = new Codex();
        }
        return instance;
    }

    /** Number of entries (different items held). */
    static int count() {
        return entries.size();
    }

    int codexIdAt(int index) {
        // Methods taking index use a position in the bag, while those taking id use an item id;
        // positions shift when an entry is removed.
        return ((int[]) entries.elementAt(index))[0];
    }

    int codexCountAt(int index) {
        return ((int[]) entries.elementAt(index))[1];
    }

    /** Sets the count of item id, adding an entry for it if it has none (used by the loader). */
    void setEntry(int id, int count) {
        // The count is written as given, with no MAX_COUNT cap and no removal at 0, unlike add and
        // take.
        int at = indexOf(id);
        if (at < 0) {
            entries.addElement(new int[]{id, count});
        } else {
            ((int[]) entries.elementAt(at))[1] = count;
        }
    }

    /** Gives num of item id (script gift, battle reward), capped at MAX_COUNT. */
    void add(int id, int num) {
        int at = indexOf(id);
        if (at < 0) {
            // Anything above the cap is dropped: 95 held plus 10 given leaves 99.
            entries.addElement(new int[]{id, num > MAX_COUNT ? MAX_COUNT : num});
        } else {
            int[] e = (int[]) entries.elementAt(at);
            e[1] = e[1] + num > MAX_COUNT ? MAX_COUNT : e[1] + num;
        }
    }

    /**
     * Buys qty of item id into the bag. Returns 1 when added, 0 when the entry would go past
     * MAX_COUNT (nothing is added then).
     */
    int addItem(int id, int qty) {
        int at = indexOf(id);
        int held = at < 0 ? 0 : codexCountAt(at);
        // The check is all-or-nothing. With 95 held, buying 5 is refused (100 > 99), while buying
        // 4 fills the entry to 99.
        if (held + qty > MAX_COUNT) {
            return 0;
        }
        if (at < 0) {
            entries.addElement(new int[]{id, qty});
        } else {
            ((int[]) entries.elementAt(at))[1] = held + qty;
        }
        return 1;
    }

    /** Drops the entry at index, whatever its count. */
    void removeAt(int index) {
        // Later positions move down by one.
        entries.removeElementAt(index);
    }

    /** Uses up one of item id; the entry goes when its count reaches 0. */
    void removeItem(int id) {
        int at = indexOf(id);
        if (at >= 0) {
            take(at, 1);
        }
    }

    /** Sells qty of the entry at index and returns the money earned (half price each). */
    int sell(int index, int qty) {
        // The price is read before take, which may remove the entry. At price 25 each one sells
        // for 12, so 3 earn 36.
        int money = qty * sellPrice(codexIdAt(index));
        take(index, qty);
        return money;
    }

    /** Column col of the item table for the entry at index (col 1 is the use type). */
    int getUseType(int index, int col) {
        return GameCanvas.itemTable[codexIdAt(index)][col];
    }

    /**
     * Uses count of the entry at index on a spirit, then takes them out of the bag. Use type 2
     * restores column 4 to HP and column 5 to MP, up to the maxima, as a healing item does in
     * battle. Use type 1 (soul stone) raises the stat named by column 2 by column 4.
     */
    void useOn(int index, int count, CharacterData target) {
        short[] row = GameCanvas.itemTable[codexIdAt(index)];
        // Each sum is clamped to its maximum: HP 40 of 50 plus 30 gives 50.
        if (row[1] == 2) {
            int hp = target.getStat(0) + row[4];
            int mp = target.getStat(1) + row[5];
            target.setStat(0, hp > target.getMaxHp() ? target.getMaxHp() : hp);
            target.setStat(1, mp > target.getMaxMp() ? target.getMaxMp() : mp);
        } else if (row[1] == 1) {
            int stat = row[2];
            // The current value rises, and for stats 0 and 1 the maximum rises by the same amount,
            // so a full spirit stays full.
            target.setStat(stat, target.getStat(stat) + row[4]);
            if (stat == 0) {
                target.setMaxHp(target.getMaxHp() + row[4]);
            } else if (stat == 1) {
                target.setMaxMp(target.getMaxMp() + row[4]);
            }
        }
        // take removes count from the entry and drops the entry at 0, which shifts later
        // positions.
        take(index, count);
    }

    /** Description of the entry at index. */
    String getDescription(int index) {
        return GameCanvas.itemDescriptions[codexIdAt(index)];
    }

    /** Name of item id. */
    String getName(int id) {
        return GameCanvas.itemNames[id];
    }

    /** Column col of the item table for item id. */
    int getItemValue(int id, int col) {
        return GameCanvas.itemTable[id][col];
    }

    /** Column 0 of the item table for item id (see the class comment). */
    int getPower(int id) {
        return GameCanvas.itemTable[id][0];
    }

    /** Ids of the held items in a category, in bag order. */
    int[] listIds(int category) {
        // The first pass counts matches so that the second can fill an array of exactly that size.
        int n = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (inCategory(codexIdAt(i), category)) {
                n++;
            }
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (inCategory(codexIdAt(i), category)) {
                ids[n++] = codexIdAt(i);
            }
        }
        return ids;
    }

    /**
     * Draws the held items of a category as rows ROW_HEIGHT apart from (x, y): name, "X" and
     * count. The caller sets the clip and the scroll.
     */
    void draw(Graphics g, int x, int y, byte category) {
        g.setFont(GameCanvas.font);
        int row = 0;
        for (int i = 0; i < entries.size(); i++) {
            int id = codexIdAt(i);
            if (inCategory(id, category)) {
                // row counts only the entries shown, so rows stay packed when other categories are
                // skipped.
                ResourceLoader.drawText(g, GameCanvas.itemNames[id] + "X" + codexCountAt(i),
                        x + 4, y + row * ROW_HEIGHT + 2, -1, 0);
                row++;
            }
        }
    }

    /** Shop price of item id (column 3). */
    static int price(int id) {
        return GameCanvas.itemTable[id][3];
    }

    /** What the shop pays for one of item id: half its price. */
    static int sellPrice(int id) {
        // Integer halving: price 25 gives 12 and price 1 gives 0.
        return price(id) / 2;
    }

    private static boolean inCategory(int id, int category) {
        short[] row = GameCanvas.itemTable[id];
        switch (category) {
            case 1:
                return row[1] == 2;
            case 2:
                return row[1] == 3 && row[2] == 8;
            case 3:
                return row[1] == 3 && row[2] == 7;
            // Category 0 and any unknown value match every item.
            default:
                return true;
        }
    }

    private static int indexOf(int id) {
        for (int i = 0; i < entries.size(); i++) {
            // Returns the first match; ids stay unique because every adding path looks the id up
            // first.
            if (((int[]) entries.elementAt(i))[0] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Takes n of the entry at index; the entry goes when its count reaches 0. */
    private static void take(int index, int n) {
        int[] e = (int[]) entries.elementAt(index);
        e[1] -= n;
        // Using <= 0 also drops the entry when n is more than it held.
        if (e[1] <= 0) {
            entries.removeElementAt(index);
        }
    }
}
