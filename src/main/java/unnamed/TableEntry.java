package unnamed;

/**
 * One tile trigger in DialogBox.entries: the script named text runs when the player enters
 * cell (id = column, slot = row). Script command x19 sets it and DialogBox.setEntry/getEntry keep
 * and look up one entry per cell.
 */
public class TableEntry {
    int id;
    int slot;
    String text;

    TableEntry(int id, int slot, String text) {
        this.id = id;
        this.slot = slot;
        this.text = text;
    }
}
