/*
 * Wraps one MIDI player. The constructor loads and realizes it, play starts it, and stop halts it
 * and closes it for good. A VolumeControl is held only between beginChange and endChange. Once
 * close has run, every method returns at once, so a stopped object cannot play again and a new one
 * must be made.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one MIDI resource played through a javax.microedition.media Player.
 *
 * <p>A device without sound must not stop the game: every media exception is printed and
 * swallowed, and a player that could not be made leaves every method doing nothing.
 * stop() also closes the player, since every caller drops the object right after stopping it.
 * Volume changes go beginChange() (get the VolumeControl), setVolume(percent), endChange()
 * (let it go).
 */
public class MusicPlayer {

    private Player player;
    private VolumeControl volume;

    /** Loads the .mid resource; loops is the Player loop count (-1 = endless). */
    public MusicPlayer(String path, int loops) {
        try {
            // A missing resource gives a null stream, so createPlayer throws and the catch leaves
            // player null.
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
    }

    public void play() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }

    public void close() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = null;
        // Clearing volume as well keeps setVolume from reaching the control of a closed player.
        volume = null;
    }

    public void beginChange() {
        if (player == null) {
            return;
        }
        try {
            // If the player has no VolumeControl, getControl returns null and setVolume then does
            // nothing.
            volume = (VolumeControl) player.getControl("VolumeControl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Volume in percent, 0 to 100. */
    public void setVolume(int percent) {
        if (volume != null) {
            volume.setLevel(percent);
        }
    }

    public void endChange() {
        volume = null;
    }
}
