/*
 * Checks that the title menu's store entry asks the device to open GameCanvas.storeUrl and then
 * ends the game. Every emulator message is collected into notices, and the test looks for one
 * naming the URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.ui.Message;

@RunWith(FreshGameRunner.class)
public class StoreEntryTest {

    /** Headless MicroEmulator answers platformRequest with an info message naming the URL. */
    private static final List<String> notices = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startAtTitleMenu() {
        // The listener is registered before the game starts, so no message can be missed. The list
        // is copy-on-write because the game thread adds to it while the test thread streams over
        // it.
        Message.addListener((level, title, text, error) -> notices.add(text));
        GameHarness.start();
        GameHarness.goToTitleMenu();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void storeEntryRequestsTheStoreUrlThenEnds() {
        // Two RIGHT presses move the choice from entry 0 to entry 2.
        press(RIGHT);
        press(RIGHT);
        assertEquals("store entry", 2, GameHarness.intField("menuChoice"));

        press(SELECT);
        // The notice's text ends with a space and then the URL, so matching on that suffix ignores
        // the wording before it.
        assertTrue("the device is asked to open the store URL", waitFor(() -> notices.stream()
                .anyMatch(text -> text.endsWith(" " + GameCanvas.storeUrl)), 2000));
        // The run loop's quit flag and the MIDlet's end are checked separately. The second is
        // polled because it happens on another thread.
        assertTrue("the run loop ends", GameHarness.canvas().quitRequested);
        assertTrue("the MIDlet ends", waitFor(GameHarness::midletEnded, 2000));
    }
}
