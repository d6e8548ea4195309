/*
 * Has no fields or behaviour; an instance is only a distinct object.
 */
package unnamed;

/**
 * An entry of RecordBuffer's cell pools. RecordBuffer only makes one with new Cell() and keeps
 * Cell arrays; no code reads or writes anything in a Cell, so it carries no data.
 */
public class Cell {

    public Cell() {
    }
}
