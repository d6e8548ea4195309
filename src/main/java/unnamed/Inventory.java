package unnamed;

import java.util.Vector;

/**
 * The team: the spirits (CharacterData) the player carries, at most five. Slot 0 is the captain.
 * There is one team (getInstance()). The callers enforce the limit of five.
 * count and getCount return size(); getItem, itemAt, getCharacter and getEntry return get(index);
 * addItem calls add, and release calls removeAt.
 */
public class Inventory {
    private static Inventory instance;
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

    int count() {
        return members.size();
    }

    int getCount() {
        return members.size();
    }

    CharacterData get(int index) {
        return (CharacterData) members.elementAt(index);
    }

    CharacterData getItem(int index) {
        return get(index);
    }

    CharacterData itemAt(int index) {
        return get(index);
    }

    CharacterData getCharacter(int index) {
        return get(index);
    }

    CharacterData getEntry(int index) {
        return get(index);
    }

    /**
     * Appends a spirit. With copy set, a copy is appended (CharacterData's copy constructor,
     * which shares the skill array), so the caller may reuse or drop its object.
     */
    void add(CharacterData spirit, boolean copy) {
        members.addElement(copy ? new CharacterData(spirit) : spirit);
    }

    void addItem(CharacterData spirit, boolean copy) {
        add(spirit, copy);
    }

    void removeAt(int index) {
        members.removeElementAt(index);
    }

    /** Abandons the spirit at index (removes it from the team). */
    void release(int index) {
        removeAt(index);
    }

    void swap(int a, int b) {
        Object o = members.elementAt(a);
        members.setElementAt(members.elementAt(b), a);
        members.setElementAt(o, b);
    }
}
