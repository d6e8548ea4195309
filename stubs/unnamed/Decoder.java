/*
 * Stand-in for the script decoder that DialogBox.loadScript applies to every script file.
 * No working decoder is written here: it passes the bytes through unchanged, so the project's
 * own scripts are stored unencoded.
 */
package unnamed;

/**
 * Returns the caller's own array, not a copy.
 */
public class Decoder {

    public static byte[] decode(byte[] data) {
        return data;
    }
}
