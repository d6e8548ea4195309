/*
 * Keeps the player's team as one shared list of spirits, created on first use. Callers read,
 * append, remove and reorder slots by index. Each index goes straight to the Vector, so an index
 * outside 0..size()-1 throws.
 */
package unnamed;

import java.util.Vector;

/**
 * The team: the spirits (CharacterData) the player carries, at most five. Slot 0 is the captain.
 * There is one team (getInstance()). The callers enforce the limit of five.
 */
public class Inventory {
    private static Inventory instance;
    /**
     * The capacity of five matches the team limit, but the Vector still grows if a caller adds
     * more.
     */
    private Vector members = new Vector(5);

    static Inventory getInstance() {
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    int size() {
        return members.size();
    }

    CharacterData get(int index) {
        return (CharacterData) members.elementAt(index);
    }

    /**
     * Appends a spirit. With copy set, a copy is appended (CharacterData's copy constructor,
     * which shares the skill array), so the caller may reuse or drop its object.
     */
    void add(CharacterData spirit, boolean copy) {
        members.addElement(copy ? new CharacterData(spirit) : spirit);
    }

    void removeAt(int index) {
        members.removeElementAt(index);
    }

    void swap(int a, int b) {
        Object o = members.elementAt(a);
        members.setElementAt(members.elementAt(b), a);
        members.setElementAt(o, b);
    }
}
