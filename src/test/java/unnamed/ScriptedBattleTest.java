/*
 * Plays the two scripted village battles on one game, in name order, through the BattlePlay and
 * GameHarness helpers. a_ follows the tutorial. b_ wins the challenge and takes the new skill in
 * place of an old one. c_ wins it again, which takes the lead spirit past level 10 and turns it
 * into unit 2. b_ and c_ rely on the level, experience and skills left by the test before them.
 * GameCanvas.frameDelay is raised while the result pages are paged through and is set back to 10
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattlePlay.*;
import static unnamed.GameHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Battles started by script command x16 from the village's scripts: the teacher's tutorial
 * battle (thu_tai.s: tutorial huong_dan.s, reward thuong.s, 100 coins, item 5) and the
 * challenge against Linh Nhỏ (thach_dau.s: reward thang.s, 50 coins, 1000 experience).
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedBattleTest {

    private static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        game = newGameInVillage();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void a_tutorialPointsAtEachCommandAndRunningEndsIt() {
        int coins = game.coins;
        startScriptedBattle("thu_tai.s");
        awaitMenu();
        assertEquals(1, BattleScreen.battleMode);
        assertEquals("the ball entry came first", 13, BattleScreen.prevState);
        // Each tip puts the ring on one command index; LEFT must not move it off that command, and
        // SELECT runs it.
        int[] taught = {0, 2, 5, 1, 3}; // skill, item, bait, ball, run
        for (int i = 0; i < taught.length; i++) {
            awaitMenu();
            press(LEFT); // the first key after tips 0, 2 and 4 shows the next tip
            awaitMenu();
            assertEquals("tip " + battle().tutorialIndex, taught[i], intOf("menuIndex"));
            press(LEFT);
            assertEquals("the ring stays on the taught command", taught[i], intOf("menuIndex"));
            press(SELECT);
            // Run (3) ends the tutorial battle, so there is no target to pick and no turn end to
            // wait for.
            if (taught[i] == 3) {
                break;
            }
            pick(0);
            // The ball (1) is thrown at the enemy, and the catch must fail with its message before
            // the turn ends.
            if (taught[i] == 1) {
                awaitAnswer();
                assertTrue(shown(), shown().startsWith("Địch quá hung dữ, bắt thất bại!"));
            }
            awaitTurnEnd();
        }
        assertEquals(7, battle().tutorialIndex);
        waitFor(() -> BattleScreen.state == 10, 5000);
        assertEquals("run ends a tutorial battle", 1, BattleScreen.prevState);
        leaveResult();
        assertEquals("gold", coins + 100, game.coins);
        assertEquals("reward item", 5, GameCanvas.codex.codexIdAt(Codex.count() - 1));
        assertEquals("thuong.s gave a spirit", 2, GameCanvas.inventory.size());
        assertEquals("the village music is back", "/chengzhen.mid", GameCanvas.mapMusicName);
    }

    @Test
    public void b_winPaysLevelsUpAndOffersTheNewSkillInPlaceOfAnOld() {
        int coins = game.coins;
        startScriptedBattle("thach_dau.s");
        command(0);
        pick(0);
        assertTrue(waitFor(() -> BattleScreen.state == 10, 10000));
        assertEquals("Linh Nhỏ fell", 6, BattleScreen.prevState);
        GameCanvas.frameDelay = 50; // one press, one page
        nextPage(1); // level-ups
        nextPage(3); // the fifth fire skill, with four known
        assertEquals("Hỏa Long", Actor.names[((int[]) fieldOf(battle(), "learnedSkills"))[0]]);
        assertTrue("the replace choice", ((boolean[]) fieldOf(battle(), "mustReplace"))[0]);
        // Waiting for canAct after each DOWN keeps a press from being lost while the result screen
        // is still busy.
        while (intOf("selIndex") != 1) {
            press(DOWN);
            waitFor(() -> battle().canAct, 2000);
        }
        press(SELECT);
        GameCanvas.frameDelay = 10;
        leaveResult();
        CharacterData lead = GameCanvas.inventory.get(0);
        assertEquals("1 + 10 x 1 + 1000 experience: level 8", 8, lead.getStat(10));
        assertEquals("1011 - 840 left", 171, lead.getStat(11));
        // Choosing index 1 puts the new skill in the second of the four slots.
        assertArrayEquals(new int[] {0, 4, 2, 3}, lead.getSkills());
        assertEquals(coins + 50, game.coins);
        assertEquals("Bình Máu", 0, GameCanvas.codex.codexIdAt(Codex.count() - 1));
    }

    @Test
    public void c_aSecondWinPassesLevel10AndEvolves() {
        startScriptedBattle("thach_dau.s");
        command(0);
        pick(0);
        assertTrue(waitFor(() -> BattleScreen.state == 10, 10000));
        GameCanvas.frameDelay = 50;
        nextPage(2);
        GameCanvas.frameDelay = 10;
        leaveResult();
        CharacterData lead = GameCanvas.inventory.get(0);
        assertEquals(2, lead.getUnitId());
        assertEquals("Viêm Linh", lead.getLabel());
        assertEquals(1, lead.getStat(10));
        assertArrayEquals(ActionNames.getSkillSet(2, 1, (byte) 0, 4), lead.getSkills());
    }

    /** Presses for the next result page and waits until it is the phase given. */
    private static void nextPage(int phase) {
        // canAct is awaited first so the press is taken, and the phase check then allows up to 3
        // seconds for the page to change.
        waitFor(() -> battle().canAct, 2000);
        press(SELECT);
        assertTrue("phase " + phase, waitFor(() -> intOf("phase") == phase, 3000));
    }
}
