/*
 * Holds the pressed keys as bits of one static int, indexed by the internal codes map returns, so
 * every caller shares one key state. press sets a key's bit and records it as latest, and flush
 * then narrows the state to that key. release clears one bit and reset clears everything. Game
 * code reads keys with check or pollEvent, taking them when consume is true.
 */
package unnamed;

/**
 * Keyboard state, fed by GameCanvas.keyPressed/keyReleased and read by the game loop.
 *
 * <p>Device key codes (MicroEmulator, full-screen canvas) map to internal codes:
 * up -1 -> 0, down -2 -> 1, left -3 -> 2, right -4 -> 3, select -5 -> 4, left soft -6 -> 9,
 * right soft -7 -> 10, digits '0'..'9' (48..57) -> 11..20. Other keys are ignored.
 *
 * <p>Rules: a pressed key stays set until a check with consume = true takes it or
 * until it is released (GameCanvas also calls reset() on every release, which clears all keys),
 * so a key is seen by the game loop only while it is down. flush(), called right after press(),
 * drops every older key not taken yet, so only the newest press is pending. pollEvent tells
 * whether any key is set; with consume = true it takes them all.
 */
public class InputState {

    /** One bit per internal code. */
    private static int keys;
    /** Internal code of the last press, or -1 if that key is not mapped. */
    private static int latest = -1;

    /** Internal code for a device key code, or -1. */
    static int map(int keyCode) {
        if (keyCode >= -4 && keyCode <= -1) {
            // Negating and subtracting one maps -1 to -4 onto 0 to 3: right (-4) gives 3.
            return -keyCode - 1;
        }
        if (keyCode == -5) {
            return 4;
        }
        if (keyCode == -6) {
            return 9;
        }
        if (keyCode == -7) {
            return 10;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            // The digit '7' (55) gives 18; codes 11 to 20 still fit in the int's bits.
            return 11 + keyCode - '0';
        }
        return -1;
    }

    public static void press(int keyCode) {
        latest = map(keyCode);
        if (latest >= 0) {
            // An unmapped key leaves latest at -1 and sets no bit.
            keys |= 1 << latest;
        }
    }

    /** Keeps only the newest press; an unmapped key leaves the state as it is. */
    public static void flush() {
        if (latest >= 0) {
            // All other bits are cleared, not only the ones already seen.
            keys = 1 << latest;
        }
    }

    public static void release(int keyCode) {
        int code = map(keyCode);
        if (code >= 0) {
            keys &= ~(1 << code);
        }
    }

    public static void reset() {
        keys = 0;
        latest = -1;
    }

    /** True when any key is set; consume takes them all. */
    public static boolean pollEvent(boolean consume) {
        boolean pending = keys != 0;
        if (consume) {
            keys = 0;
        }
        return pending;
    }

    /** True when the key with this internal code is set; consume clears it. */
    public static boolean check(int code, boolean consume) {
        // code must be 0 to 31, because Java uses only the low five bits of an int shift count.
        int bit = 1 << code;
        boolean set = (keys & bit) != 0;
        if (consume) {
            keys &= ~bit;
        }
        return set;
    }
}
