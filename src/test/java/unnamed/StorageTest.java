/*
 * Tests the storage offered by the shop script, driven by the keys. It checks the team list
 * (GameCanvas.inventory), the storage array (GameCanvas.spirits) and the record stores the game
 * writes. The methods run in name order and share one game: a_ ends with the take-out list open
 * and storage empty, and b_ starts from exactly there. stored and team read the saved bytes
 * directly, so they depend on the record layouts the game writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.press;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Job 5: storage, the shop keeper's "Kho" (cua_hang.s), kept in record store "jlwgPet"; then its
 * limits: the last spirit, 15 slots, a team of 5, and an empty list.
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StorageTest {

    /**
     * Shared by both ordered tests, because b_ continues from the screen that a_ leaves open.
     */
    private static GameCanvas game;

    @BeforeClass
    public static void startWithTwoSpirits() {
        game = OnMap.start();
        // The elder's script gives the second spirit that a_ deposits.
        OnMap.talk("gia.s", 10);
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /** Confirms the row under the cursor, returns the message and closes it. */
    private static String confirm() {
        press(SELECT);
        String text = OnMap.message();
        OnMap.closeMessage();
        return text;
    }

    /** How many spirits the "jlwgPet" record holds (its first int). */
    private static int stored() throws Exception {
        // With createIfNecessary false, RMS throws if the store is missing, so a deposit must
        // already have written it. Record ids start at 1.
        RecordStore store = RecordStore.openRecordStore("jlwgPet", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int count = in.readInt();
        store.closeRecordStore();
        return count;
    }

    /** How many spirits the slot's record (GameCanvas.saveGame) has on the team. */
    private static int team(String slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore(slot, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record bytes are already in the array the stream reads, so the store can be closed
        // before parsing.
        store.closeRecordStore();
        // The fields are read in the order the save writes them: a short count of 4-byte
        // variables, then fixed fields, three strings and an int, and finally the team size. Any
        // change to that order breaks this read.
        in.skipBytes(in.readShort() * 4 + 4 + 8 + 2); // variables, type, camera and place, facing
        in.readUTF();
        in.readUTF();
        in.readInt();
        in.readUTF();
        return in.readInt();
    }

    @Test
    public void a_depositThenWithdraw() throws Exception {
        CharacterData second = GameCanvas.inventory.get(1);
        // Opening the menu and moving to the second spirit sets spiritCursor to 1, so the test can
        // later check that a deposit puts it back on the team.
        press(LEFT_SOFT);
        press(DOWN);
        press(RIGHT);
        assertEquals("the menu shows the second spirit", 1, game.spiritCursor);
        press(RIGHT_SOFT);

        // In the shop's menu, DOWN and SELECT open the storage entry, whose first row is deposit.
        // The next SELECT lists the team, and DOWN picks the second spirit.
        OnMap.talk("cua_hang.s", 16);
        press(DOWN);
        press(SELECT);
        assertEquals("Cất tinh linh", game.menuController.categoryMenu.items[0]);
        press(SELECT);
        press(DOWN);
        assertEquals("Cất thành công", confirm());
        assertEquals(1, GameCanvas.inventory.size());
        // The same object moves into storage slot 0, and the team shrinks to one.
        assertSame(second, GameCanvas.spirits[0]);
        assertEquals("kept in jlwgPet", 1, stored());
        assertEquals("the menu's spirit cursor is back on the team", 0, game.spiritCursor);

        // The soft key returns to the category menu, and DOWN plus SELECT opens the take-out list,
        // whose first row shows the stored spirit's name.
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals("Cá Sấu Pha Lê", game.menuController.listMenu.items[0]);
        assertEquals("Lấy ra thành công", confirm());
        assertEquals(2, GameCanvas.inventory.size());
        assertNull(GameCanvas.spirits[0]);
        assertEquals(0, stored());
        // A withdrawal writes the team of two into both save slots.
        assertEquals("and in both saves", 2, team("jlwg0"));
        assertEquals(2, team("jlwg1"));
    }

    @Test
    public void b_limits() {
        // The list a_ left open is now empty, and confirming on it keeps state 18.
        assertEquals("the take-out list is empty", 0, game.menuController.listMenu.items.length);
        press(SELECT);
        assertEquals("confirm on it does nothing", 18, GameCanvas.state);

        CharacterData one = GameCanvas.inventory.get(0);
        // All 15 slots are filled directly, so the deposit that follows meets a full storage.
        for (int i = 0; i < 15; i++) {
            GameCanvas.spirits[i] = new CharacterData(one);
        }
        press(RIGHT_SOFT);
        assertEquals("the game still takes keys", 16, GameCanvas.state);
        // From the category menu, UP returns to the deposit row, and confirming a team spirit hits
        // the full storage, leaving the team at 2.
        press(UP);
        press(SELECT);
        assertEquals("Kho đã đầy", confirm());
        assertEquals(2, GameCanvas.inventory.size());

        // With one spirit left, confirming again in the still-open list meets the rule that the
        // last spirit stays.
        GameCanvas.inventory.removeAt(1);
        assertEquals("Cất thất bại, phải giữ ít nhất một tinh linh!", confirm());
        assertEquals(1, GameCanvas.inventory.size());

        // Four additions make a team of 5. Taking a spirit out of the full storage is then refused
        // because the team is full, and the storage keeps it.
        for (int i = 0; i < 4; i++) {
            GameCanvas.inventory.add(one, true);
        }
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals("Đội hình đã đầy", confirm());
        assertEquals(5, GameCanvas.inventory.size());
        assertNotNull("storage unchanged", GameCanvas.spirits[14]);
    }
}
