/*
 * A plain record of an id and two texts for GameCanvas.spiritList; the id is private and read
 * through getId, while the texts are package fields.
 */
package unnamed;

/**
 * One record of GameCanvas.spiritList. Script command x41 adds one (id and two texts), x60 removes
 * the first with a given id (GameCanvas.removeEntryById), and resetGame clears the list.
 * Only the id is read back. Nothing in the code reads the two texts, which are kept as given.
 */
public class SpiritEntry {
    private int id;
    String first;
    String second;

    SpiritEntry(int id, String first, String second) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    int getId() {
        return id;
    }
}
