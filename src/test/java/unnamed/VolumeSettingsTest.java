/*
 * From the title menu, opens the settings entry, steps the volume, confirms, and reads back what
 * the game saved. Levels run from 0 to 4 and wrap at both ends. Level 0 drops GameCanvas.bgMusic,
 * and any other level brings it back. The saved form is the single record of "jlwgSet", holding
 * the level in one byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshGameRunner.class)
public class VolumeSettingsTest {

    @BeforeClass
    public static void startAtTitleMenu() {
        GameHarness.start();
        GameHarness.goToTitleMenu();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void volumeDialogStepsTheLevelAndSavesIt() throws Exception {
        // Three LEFT presses from entry 0 wrap to 6, then go to 5 and 4.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals("settings entry", 4, GameHarness.intField("menuChoice"));

        press(SELECT);
        assertTrue("volume dialog", waitFor(() -> GameCanvas.state == 12, 2000));
        // Level 2 is what answering the start-up music question sets.
        assertEquals("the level set at start-up", 2, GameCanvas.volumeIndex);

        // 2 goes to 3 and then 4. One more RIGHT wraps to 0, which stops the music.
        press(RIGHT);
        press(RIGHT);
        assertEquals("top level", 4, GameCanvas.volumeIndex);
        press(RIGHT);
        assertEquals("up from 4 wraps to 0", 0, GameCanvas.volumeIndex);
        assertNull("level 0 closes the music", GameCanvas.bgMusic);
        press(LEFT);
        assertEquals("down from 0 wraps to 4", 4, GameCanvas.volumeIndex);
        assertNotNull("music plays again", GameCanvas.bgMusic);
        press(LEFT);
        assertEquals(3, GameCanvas.volumeIndex);

        press(SELECT);
        assertTrue("back on the title menu", waitFor(() -> GameCanvas.state == 1, 2000));
        assertEquals("the level stays", 3, GameCanvas.volumeIndex);

        // createIfNecessary is false, so the store must already exist from the save. The finally
        // block closes it even when an assert fails.
        RecordStore store = RecordStore.openRecordStore("jlwgSet", false);
        try {
            // A single record after saving means the level overwrites record 1 instead of adding a
            // new one.
            assertEquals("one settings record, overwritten", 1, store.getNumRecords());
            assertEquals("it holds the level", 1, store.getRecordSize(1));
            assertEquals(3, store.getRecord(1)[0]);
        } finally {
            store.closeRecordStore();
        }
    }
}
