/*
 * Plays wild battles in the forest with the keys, through the BattlePlay helpers. The team is the
 * fire start spirit plus a Thủy Linh, and the bag is filled in setup. Tests run in name order in
 * one game: a_ to h_ each start a battle and leave it by escaping or winning, heal restores the
 * team after each, and z_ loses and ends on the title, so it must run last. Tests that depend on a
 * roll set ResourceLoader.random to a Fixed value first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattlePlay.*;
import static unnamed.GameHarness.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Wild battles in the forest (sang_rung.s: pool x65(0,1), levels x26(2,4)), started by the
 * monster walking into the player, played with the keys. The team: the start spirit (Hỏa Linh,
 * fire) and a Thủy Linh given by script line x23; the bag: what x29 gives (DialogBox.giveCard).
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WildBattleTest {

    /**
     * Shared by every ordered test, so the team, bag and coins carry over from one test to the
     * next.
     */
    private static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        game = newGameInVillage();
        game.dialog.giveCard(0, 2, false); // Bình Máu, HP 50
        game.dialog.giveCard(3, 2, false); // Mồi, bait of power 30
        game.dialog.giveCard(2, 2, false); // Linh Cầu, power 17
        game.dialog.giveCard(5, 1, false); // Linh Cầu Tốt, power 20
        // Runs one script line as the game would. With these arguments it adds the second team
        // member.
        game.dialog.runLine("x23(1,100,3,0,1)");
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @After
    public void heal() {
        // Battles leave damage behind, and later tests expect exact HP values or a full team.
        healTeam();
    }

    @Test
    public void a_contactStartsABattleFromTheForestPoolAndTheRingTurns() {
        startWildBattle();
        assertEquals(0, BattleScreen.battleMode);
        assertTrue("x65 pool", battle().opponent.index == 0 || battle().opponent.index == 1);
        int level = battle().opponent.stats[10];
        assertTrue("x26 levels: " + level, level >= 2 && level <= 4);
        // Previous state 13 shows that the battle's ball entry ran before the command menu opened.
        assertEquals("the ball entry came before the menu", 13, BattleScreen.prevState);

        // Trace: from 0, RIGHT wraps to 5. LEFT goes back to 0 and then to 1.
        press(RIGHT);
        assertEquals("right steps back, wrapping", 5, intOf("menuIndex"));
        press(LEFT);
        press(LEFT);
        assertEquals(1, intOf("menuIndex"));
        escape();
    }

    @Test
    public void b_skillCostsMpHitsAndTheOpponentAnswers() {
        startWildBattle();
        MenuEntry me = BattleScreen.ally;
        MenuEntry opponent = battle().opponent;
        int hp = me.stats[0];
        int mp = me.stats[1];
        int opponentHp = opponent.stats[0];
        // Command 0 is the skill list, and row 1 is the skill named in the assert. At state 6,
        // damageValues[0] holds the change for the opponent's HP. At state 7 the same slot holds
        // the opponent's answer.
        command(0);
        pick(1);
        waitFor(() -> BattleScreen.state == 6, 5000);
        int dealt = BattleScreen.damageValues[0];
        assertEquals("Đốt Cháy costs 8 MP", mp - 8, me.stats[1]);
        assertTrue(shown(), shown().contains("Đốt Cháy"));
        waitFor(() -> BattleScreen.state == 7, 10000);
        assertEquals(opponentHp + dealt, opponent.stats[0]);
        int taken = BattleScreen.damageValues[0];
        awaitTurnEnd();
        // The player's HP does not go below 0, hence the max with 0.
        assertEquals("the opponent answered", Math.max(0, hp + taken), me.stats[0]);
        assertEquals(1, BattleScreen.state);
        escape();
    }

    @Test
    public void c_itemHealsThenTheOpponentAttacks() {
        startWildBattle();
        // Low HP is set by hand so the heal's size is visible: 5 + 50 = 55. The codex count shows
        // that one of the two potions was used.
        BattleScreen.ally.stats[0] = 5;
        command(2);
        assertEquals("Bình Máu heads the healing list", 0, ((int[]) fieldOf(battle(), "itemIds"))[0]);
        pick(0);
        awaitAnswer();
        assertEquals("5 + 50 HP", 55, BattleScreen.ally.stats[0]);
        assertEquals("one of the two used (first in the bag)", 1, GameCanvas.codex.codexCountAt(0));
        awaitTurnEnd();

        // 15 + 50 would be 65, but HP stops at the spirit's maximum of 60.
        BattleScreen.ally.stats[0] = 15;
        command(2);
        pick(0);
        awaitAnswer();
        assertEquals("not past the maximum", 60, BattleScreen.ally.stats[0]);
        awaitTurnEnd();
        escape();
    }

    @Test
    public void d_baitLowersWildness() {
        startWildBattle();
        // Command 5 lists the baits. Wildness is stat 9 and starts at 100 here.
        command(5);
        pick(0);
        awaitAnswer();
        assertEquals("bait of power 30: 5 + 6 x 5", 100 - 35, battle().opponent.stats[9]);
        awaitTurnEnd();
        escape();
    }

    @Test
    public void e_catchFailsWithTheWeakBallThenTheGoodBallCatches() {
        startWildBattle();
        // A fixed roll of 0 makes the catch depend only on the ball's power and the opponent's
        // wildness.
        ResourceLoader.random = new Fixed(0);
        MenuEntry opponent = battle().opponent;
        int hp = BattleScreen.ally.stats[0];
        command(1);
        pick(0); // Linh Cầu: 100 wildness is not below 100 at full HP
        awaitAnswer();
        assertTrue(shown(), shown().startsWith("Địch quá hung dữ, bắt thất bại!"));
        awaitTurnEnd();
        assertTrue("the opponent attacked", BattleScreen.ally.stats[0] <= hp);

        int coins = game.coins;
        command(1);
        pick(1); // Linh Cầu Tốt: 100 - 3 x 5 = 85 < 100, roll 0 is even
        // State 10 is the result screen, and previous state 14 marks a catch. The caught spirit
        // joins as the third member with the opponent's species, name and level, and with no
        // experience. removeAt(2) brings the team back to two for later tests.
        waitFor(() -> BattleScreen.state == 10, 10000);
        assertEquals(14, BattleScreen.prevState);
        assertEquals(3, GameCanvas.inventory.size());
        CharacterData caught = GameCanvas.inventory.get(2);
        assertEquals(opponent.index, caught.getUnitId());
        assertEquals(GameData.names[opponent.index], caught.getLabel());
        assertEquals(opponent.stats[10], caught.getStat(10));
        assertEquals("no experience for the newcomer", 0, caught.getStat(11));
        leaveResult();
        // Leaving the result after a catch pays 50 coins.
        assertEquals(coins + 50, game.coins);
        GameCanvas.inventory.removeAt(2);
    }

    @Test
    public void f_switchInAndOutThenAFallenSpiritIsReplaced() {
        startWildBattle();
        // Command 4 lists the spirits that can switch in. Its row 0 is the Thủy Linh while the
        // lead is out, and the lead once the Thủy Linh is out.
        command(4);
        pick(0);
        assertTrue("Thủy Linh comes in", waitFor(() -> battle().activeSlot == 1, 5000));
        assertEquals(1, BattleScreen.ally.index);
        awaitAnswer();
        awaitTurnEnd();
        assertEquals("the switch cost the turn: the opponent attacked, now the menu", 1, BattleScreen.state);

        command(4);
        pick(0);
        awaitTurnEnd();
        assertEquals("the lead is back", 0, battle().activeSlot);

        // At 1 HP with the best rolls, the opponent's answer knocks the lead out. The game then
        // waits in state 16 for a replacement, and row 0 brings in the Thủy Linh.
        BattleScreen.ally.stats[0] = 1;
        ResourceLoader.random = new Fixed(99); // the best rolls: every hit takes 10 or more
        command(0);
        pick(0);
        awaitTurnEnd();
        assertEquals("forced switch", 16, BattleScreen.state);
        assertEquals(0, BattleScreen.ally.stats[0]);
        pick(0);
        assertTrue(waitFor(() -> battle().activeSlot == 1, 5000));
        // The fallen spirit's 0 HP reaches its entry in the team, not just the battle copy.
        assertEquals("the fallen one's HP is written back", 0, GameCanvas.inventory.get(0).getStat(0));
        awaitTurnEnd();
        escape();
    }

    @Test
    public void g_runFailsAtTheCodedOddsThenSucceeds() {
        startWildBattle();
        int coins = game.coins;
        // A roll of 15 fails and 14 escapes, so the cut-off is below 15. A failed escape still
        // gives the opponent its attack.
        ResourceLoader.random = new Fixed(15); // not below 15
        command(3);
        awaitAnswer();
        awaitTurnEnd();
        assertEquals("failed: the opponent attacked, the battle goes on", 1, BattleScreen.state);

        ResourceLoader.random = new Fixed(14);
        command(3);
        waitFor(() -> BattleScreen.state == 10, 5000);
        // Previous state 1 marks an escape. Leaving the result restores the map music.
        assertEquals("escape", 1, BattleScreen.prevState);
        leaveResult();
        assertEquals("an escape from a wild battle pays like a win", coins + 50, game.coins);
        assertEquals("the forest music is back", "/mune.mid", GameCanvas.mapMusicName);
    }

    @Test
    public void h_emptySkillSlotsOnEitherSideAndTheLastSkillInTheTurns() {
        // The original skills are saved so both spirits get them back at the end.
        int[][] known = {GameCanvas.inventory.get(0).getSkills(),
            GameCanvas.inventory.get(1).getSkills()};
        GameCanvas.inventory.get(0).setSkills(new int[] {0, 1, -1, -1}); // knows two skills
        GameCanvas.inventory.get(1).setSkills(new int[] {5, -1, 6, 7, 8}); // a gap, and five
        startWildBattle();
        // Roll 3 selects the opponent's fourth skill. allySkills keeps four entries, so the fifth
        // known skill is dropped and the gap stays null: {5, -1, 6, 7} puts 7 at index 3.
        ResourceLoader.random = new Fixed(3);
        command(4);
        pick(0);
        awaitAnswer();
        assertEquals("the opponent's fourth skill can come up", 3, intOf("selIndex"));
        Actor[] mine = (Actor[]) fieldOf(battle(), "allySkills");
        assertEquals("at most four", 4, mine.length);
        assertEquals(null, mine[1]);
        assertEquals(7, mine[3].id);
        awaitTurnEnd();

        Actor[] theirs = (Actor[]) fieldOf(battle(), "opponentSkills");
        theirs[2] = null; // an opponent that knows two skills
        theirs[3] = null;
        // With the opponent's slots 2 and 3 emptied, a roll of 2 would land on an empty slot, and
        // the answer comes from slot 0 instead.
        ResourceLoader.random = new Fixed(2);
        command(4);
        pick(0);
        awaitAnswer();
        assertEquals("a known skill answers", 0, intOf("selIndex"));
        awaitTurnEnd();
        assertEquals("back with the lead", 0, battle().activeSlot);
        escape();
        // Restored so that z_ and any later test see each spirit's own skills.
        GameCanvas.inventory.get(0).setSkills(known[0]);
        GameCanvas.inventory.get(1).setSkills(known[1]);
    }

    @Test
    public void z_lossShowsTheEndingImageThenTheTitle() {
        startWildBattle();
        // The second spirit's stored HP is zeroed and the lead left at 1, so the opponent's answer
        // under the best rolls downs the whole team, shown by previous state 7.
        GameCanvas.inventory.get(1).setStat(0, 0);
        BattleScreen.ally.stats[0] = 1;
        ResourceLoader.random = new Fixed(99);
        command(0);
        pick(0);
        waitFor(() -> BattleScreen.state == 10, 10000);
        assertEquals("Toàn đội gục ngã", 7, BattleScreen.prevState);
        sleep(300);
        press(SELECT);
        // SELECT on the result opens the ending image, state 19, and after a further SELECT the
        // game returns to the title menu, state 1.
        assertTrue("the ending image",
                waitFor(() -> GameCanvas.state == 19 && GameCanvas.popupImage != null, 10000));
        GameCanvas.frameDelay = 50; // a held key must not also reach the title menu
        sleep(300);
        press(SELECT);
        assertTrue("the title", waitFor(() -> GameCanvas.state == 1, 5000));
    }
}
