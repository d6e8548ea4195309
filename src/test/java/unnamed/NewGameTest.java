/*
 * Plays a new game through real keys. From the title menu it chooses entry 0, skips the credits
 * with the cancel key, and presses Select on every dialogue line until start.s has placed the
 * player in the village. It then checks the map size, the player's place and facing, the coins,
 * the team, the villager's position and the autosave record in RecordStore "jlwg0". The paging
 * loop is capped at 60 s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.intField;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** "Chơi Mới" played through the real cut-scene keys, as a player would (about 30 s). */
@RunWith(FreshGameRunner.class)
public class NewGameTest {

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void newGamePlaysTheCutSceneThenStartsInTheVillageAndAutosaves() throws Exception {
        GameCanvas game = GameHarness.start();
        GameHarness.goToTitleMenu();
        assertEquals("Chơi Mới", 0, intField("menuChoice"));
        press(SELECT);
        assertTrue("the cut-scene opens on its credits",
                waitFor(() -> GameCanvas.state == 10 && GameHarness.boolField("storyActive"), 5000));
        assertEquals("credits", 0, intField("storyPhase"));
        // The cancel key during phase 0 moves the cut-scene straight to phase 1.
        press(RIGHT_SOFT);
        assertEquals("cancel skips the credits", 1, intField("storyPhase"));

        // page through the cut-scene's lines until start.s has run
        Set<String> speakers = new TreeSet<>();
        long end = System.currentTimeMillis() + 60000;
        // The same arrival test as the harness uses: map state, a finished script and a loaded
        // map.
        while (!(GameCanvas.state == 10 && DialogBox.stage == 5 && game.map != null)
                && System.currentTimeMillis() < end) {
            if (GameCanvas.state == 7) {
                speakers.add(game.speakerName);
                // While no script is running, the test expects that no map has been loaded yet.
                if (DialogBox.scriptName == null) {
                    assertNull("no map during the cut-scene", game.map);
                }
                press(SELECT);
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the cut-scene's talk", speakers.contains("Nhân vật chính") && speakers.contains("Thần thú"));
        assertEquals("the village map after start.s", 10, GameCanvas.state);
        assertEquals("start.s ran the village's own script", "lang.s", DialogBox.scriptName);
        assertEquals("the loading screen named the village", "Làng Tân Thủ", game.messageText);
        // 30 x 19 tiles give 480 x 304 pixels, which means tiles 16 pixels square (30 x 16 = 480,
        // 19 x 16 = 304).
        assertEquals("village is 30 x 19 tiles", 480, game.map.width);
        assertEquals(304, game.map.height);
        assertEquals(64, GameCanvas.player.x);
        assertEquals(64, GameCanvas.player.y);
        assertEquals("facing down", 1, GameCanvas.player.direction);
        assertEquals(500, game.coins);
        assertEquals("the team from x23", 1, GameCanvas.inventory.size());
        assertEquals("the villager is placed", 240, game.dialog.findSprite("dan").x);

        // x7 saved slot 0: variables, then the player's type, camera and position, ... coins
        RecordStore store = RecordStore.openRecordStore("jlwg0", false);
        assertEquals("one autosave record", 1, store.getNumRecords());
        // MIDP record ids start at 1. getRecord returns the bytes, so the store can be closed
        // before they are parsed.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record has no field names, so every skip must match the written order exactly: a
        // short count followed by that many ints, then an int, two shorts, x and y, two bytes and
        // two strings, and only then the coins.
        int vars = in.readShort();
        for (int i = 0; i < vars; i++) {
            in.readInt();
        }
        in.readInt();
        in.readShort();
        in.readShort();
        assertEquals("saved x", 64, in.readShort());
        assertEquals("saved y", 64, in.readShort());
        in.readByte();
        in.readByte();
        in.readUTF();
        in.readUTF();
        assertEquals("saved coins", 500, in.readInt());
    }
}
