/*
 * Plays one game from the title into the village and checks its two save slots. Slot 0 is written
 * automatically each time a map script has loaded and is kept in the record store jlwg0. Slot 1 is
 * written from the shop keeper's menu and is kept in jlwg1. The tests share the game and run in
 * name order: a_ leaves an autosave, b_ needs slot 1 still empty, c_ fills it, and d_ overwrites
 * it and loads it back. The helpers press keys through GameHarness, hold keys through the
 * emulator's display so the player walks, and read private canvas fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.LEFT_SOFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.RIGHT_SOFT;
import static unnamed.GameHarness.SELECT;
import static unnamed.GameHarness.UP;
import static unnamed.GameHarness.press;
import static unnamed.GameHarness.waitFor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Saving to both slots, a slot with nothing in it, and a load from the in-game System tab. */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    private static GameCanvas game;

    @BeforeClass
    public static void startInTheVillage() {
        game = GameHarness.start();
        newGameInVillage();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    /**
     * From the title: "Chơi Mới", then what the intro does when it ends (GameCanvas.drawStory:
     * leave the cut-scene, run start.s); returns once the village has loaded.
     */
    static void newGameInVillage() {
        GameHarness.goToTitleMenu();
        press(SELECT);
        assertTrue("intro", waitFor(() -> GameCanvas.state == 10 && GameHarness.boolField("storyActive"), 10000));
        // Clearing storyActive by reflection and loading start.s by hand does what the end of the
        // intro does, without waiting for the intro to play out.
        try {
            Field storyActive = GameCanvas.class.getDeclaredField("storyActive");
            storyActive.setAccessible(true);
            storyActive.setBoolean(GameHarness.canvas(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        GameHarness.canvas().dialog.loadScript("start.s");
        waitForMap("lang.s");
    }

    /** Waits until the named map script has loaded its map and finished. */
    static void waitForMap(String script) {
        // Checking mapName as well keeps the wait from returning at once on the previous map,
        // which is also in state 10 with its script finished at stage 5.
        assertTrue(script, waitFor(() -> GameCanvas.state == 10 && DialogBox.stage == 5
                && script.equals(GameHarness.canvas().mapName), 10000));
    }

    /** Holds a key down for a while (walking goes on while a direction is held). */
    static void hold(int key, long millis) {
        // Unlike press, these calls keep the key down for the whole sleep, and the 100 ms after
        // the release lets the game see it before the next action.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(100);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shop keeper's top menu (script x32), third entry "Lưu trữ"; dismisses the message. */
    static void saveAtTheShop() {
        // The shop keeper's menu is opened directly, without walking to the keeper, and two DOWN
        // presses reach its third entry.
        GameHarness.canvas().menuController.open();
        press(DOWN);
        press(DOWN);
        press(SELECT);
        // The second SELECT dismisses the message, and the wait confirms that control is back on
        // the map.
        assertEquals("saved", "Lưu thành công", GameCanvas.dialogLines[0]);
        press(SELECT);
        assertTrue(waitFor(() -> GameCanvas.state == 10, 2000));
    }

    /** Game menu (left soft key), System tab, "Bản Lưu": the slot list; returns its lines. */
    static String[] openSlotListFromTheSystemTab() {
        press(LEFT_SOFT);
        assertTrue("game menu", waitFor(() -> GameCanvas.state == 6, 3000));
        // The loop is capped at 8 presses so it ends even if the tab never reaches 3, leaving the
        // slot-list assertion below to fail.
        for (int i = 0; i < 8 && GameHarness.intField("mainCursor") != 3; i++) {
            press(LEFT);
        }
        for (int i = 0; i < 5 && GameHarness.intField("menuChoice") != 1; i++) {
            press(DOWN);  // the choice is kept from the last visit
        }
        press(SELECT);
        assertEquals("slot list", 5, GameCanvas.state);
        return slotLines();
    }

    /** Cancel twice: the slot list, then the game menu. */
    static void closeSlotListAndMenu() {
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(10, GameCanvas.state);
    }

    static String[] slotLines() {
        try {
            Field texts = GameCanvas.class.getDeclaredField("menuTexts");
            texts.setAccessible(true);
            // menuTexts is static, so it is read with a null target, right after the list opens so
            // that it holds the slot lines.
            return (String[]) texts.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int records(String store) throws Exception {
        // Opening with true creates the store when it is missing, so a slot never written counts 0
        // records instead of throwing.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    @Test
    public void a_autosaveFillsSlot0EachTimeAMapHasLoaded() throws Exception {
        // A filled slot shows its label, two spaces and the map's title, while an empty slot shows
        // one space and the empty text.
        assertArrayEquals(new String[] {"Tự động:  Làng Tân Thủ", "Bản ghi: Không có lưu"},
                openSlotListFromTheSystemTab());
        closeSlotListAndMenu();

        // Changing map writes a new autosave, so the slot list then names the forest.
        game.dialog.loadScript("sang_rung.s");  // the village's exit tile
        waitForMap("rung.s");
        assertEquals("Tự động:  Rừng", openSlotListFromTheSystemTab()[0]);
        closeSlotListAndMenu();

        game.dialog.loadScript("ve_lang.s");  // the forest's exit tile
        waitForMap("lang.s");
        // After two changes of map the store still holds one record, so each autosave replaces the
        // record rather than adding another.
        assertEquals(1, records("jlwg0"));
    }

    @Test
    public void b_choosingASlotThatHoldsNothingLoadsNothing() throws Exception {
        // The player object and its x are kept so the end of the test can show that no load ran.
        int x = GameCanvas.player.x;
        Player player = GameCanvas.player;
        openSlotListFromTheSystemTab();
        press(DOWN);
        press(SELECT);
        // The pause gives any load time to change the state before the state is read.
        sleep(300);
        assertEquals("the list stays", 5, GameCanvas.state);
        // jlwg1 is still empty at this point, because c_ is the first test to write it.
        assertEquals(0, records("jlwg1"));
        closeSlotListAndMenu();
        assertTrue("same player, same place", player == GameCanvas.player && x == player.x);
    }

    @Test
    public void c_theShopSavesToSlot1() throws Exception {
        saveAtTheShop();
        assertEquals(1, records("jlwg1"));
        assertEquals("Bản ghi:  Làng Tân Thủ", openSlotListFromTheSystemTab()[1]);
        closeSlotListAndMenu();

        String text = game.messageText;
        game.messageText = null; // a record that fails to be written
        game.saveGame(1);
        // The text is put back right after saveGame, because d_ saves and compares messageText and
        // needs its real value.
        game.messageText = text;
        assertEquals("the slot keeps the save it had", 1, records("jlwg1"));
    }

    /** Every value the slot record holds, in its order (GameCanvas.saveGame). */
    private static List<Object> recordFields() {
        // Arrays are turned into strings because List.equals would compare arrays by identity, and
        // the two lists compared are built before and after a load.
        List<Object> f = new ArrayList<>();
        f.add(Arrays.toString(Arrays.copyOf(DialogBox.varValues, DialogBox.varCount)));
        f.addAll(Arrays.asList(GameCanvas.player.typeId, GameCanvas.cameraX, GameCanvas.cameraY,
                GameCanvas.player.x, GameCanvas.player.y, GameCanvas.player.direction, game.pendingAction,
                GameCanvas.currentQuest, game.mapName, game.coins, game.messageText, GameCanvas.inventory.size()));
        for (int i = 0; i < GameCanvas.inventory.size(); i++) {
            CharacterData c = GameCanvas.inventory.get(i);
            // Stats 0 to 13 are read for each spirit, which covers index 13, the one d_ sets by
            // hand.
            int[] stats = new int[14];
            for (int k = 0; k < 14; k++) {
                stats[k] = c.getStat(k);
            }
            f.addAll(Arrays.asList(c.getUnitId(), Arrays.toString(stats), c.getMaxHp(), c.getMaxMp(),
                    c.getInfusions(), Arrays.toString(c.getSkills())));
        }
        // Each codex entry becomes an "id x count" string in entry order, so a change of either
        // value or of order fails the comparison.
        for (int i = 0; i < Codex.count(); i++) {
            f.add(game.codex.codexIdAt(i) + "x" + game.codex.codexCountAt(i));
        }
        return f;
    }

    @Test
    public void d_aSaveLoadedFromTheSystemTabRestoresEveryFieldOfTheRecord() {
        // dan.s opens its dialogue in state 7, and SELECT is pressed until the map is back with
        // the script finished, at most eight times with 300 ms between presses.
        game.dialog.loadScript("dan.s");  // the villager's gift: coins, an item, a variable
        assertTrue(waitFor(() -> GameCanvas.state == 7, 2000));
        for (int i = 0; i < 8 && !(GameCanvas.state == 10 && DialogBox.stage == 5); i++) {
            press(SELECT);
            sleep(300);
        }
        assertEquals(600, game.coins);
        // A second spirit, and skills, level, ticks and a stat of the first that the unit table
        // does not give.
        GameCanvas.inventory.add(new CharacterData(1, 5, 5, 0, 0, 0), false);
        CharacterData first = GameCanvas.inventory.get(0);
        first.setSkills(new int[] {8, 6});
        first.setInfusions((short) 321);
        first.setStat(13, 9);
        GameCanvas.currentQuest = "Tìm Trưởng làng";
        // Walking down and then right moves the player and, as the assertion checks, the camera,
        // so the saved position and camera are not their starting values.
        hold(DOWN, 1000);
        hold(RIGHT, 1500);
        assertNotEquals("the camera follows", 0, GameCanvas.cameraX);
        saveAtTheShop();
        List<Object> saved = recordFields();

        // Each change made after the save (position, coins, the second spirit and the quest) must
        // be undone by the load for the comparison below to pass.
        hold(LEFT, 800);
        game.coins = 1;
        GameCanvas.inventory.removeAt(1);
        GameCanvas.currentQuest = "";
        openSlotListFromTheSystemTab();
        // DOWN picks the second line, slot 1, and loading it runs lang.s, so the same map wait
        // applies.
        press(DOWN);
        press(SELECT);
        waitForMap("lang.s");
        assertEquals(saved, recordFields());
        assertEquals("each spirit its own object", 2, GameCanvas.inventory.size());
        assertTrue(GameCanvas.inventory.get(0) != GameCanvas.inventory.get(1));
        assertEquals("labels come from the unit table", GameData.names[1], GameCanvas.inventory.get(1).getLabel());
        int y = GameCanvas.player.y;
        // y decreases as the player walks up, so holding UP shows that movement still works after
        // the load.
        hold(UP, 300);
        assertTrue("play goes on", GameCanvas.player.y < y);
    }
}
