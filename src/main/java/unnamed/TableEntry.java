/*
 * A plain record tying one map cell, given by column and row, to a script name; all three fields
 * are package-visible and not final.
 */
package unnamed;

/**
 * One tile trigger in DialogBox.entries: the script named script runs when the player enters
 * cell (column, row). Script command x19 sets it and DialogBox.setEntry/getEntry keep
 * and look up one entry per cell.
 */
public class TableEntry {
    int column;
    int row;
    String script;

    TableEntry(int column, int row, String script) {
        this.column = column;
        this.row = row;
        this.script = script;
    }
}
