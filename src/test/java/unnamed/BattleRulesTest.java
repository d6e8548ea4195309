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
 * The rules under the battle jobs, in wild battles in the forest: BattleScreen's damage, the
 * skill cost, what the capture roll depends on and how a win shares the experience.
 */
@RunWith(FreshGameRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    private static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        game = newGameInVillage();
        game.dialog.giveCard(2, 6, false); // Linh Cầu, power 17: takes nothing off the wildness
        game.dialog.giveCard(3, 1, false); // Mồi
        game.dialog.runLine("x23(1,100,3,0,1)");
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @After
    public void heal() {
        healTeam();
    }

    @Test
    public void a_damageFollowsStatsAndElementAndIsCutToTens() {
        startWildBattle();
        ResourceLoader.random = new Fixed(0);
        MenuEntry me = BattleScreen.ally;
        MenuEntry opponent = battle().opponent;
        me.stats[4] = 40; // spell attack
        me.stats[8] = 1; // size: a tenth more
        opponent.stats[5] = 8; // spell resistance
        // Hỏa Cầu, fire, power 20: 20/4 + 40/2 - 8/4 = 23, + 23/16 + roll 0 + 1 = 25
        opponent.stats[7] = 3;
        assertEquals("fire on fire: -(25 + 2), cut to tens", -20, battle().calcDamage(0, false));
        opponent.stats[7] = 0;
        assertEquals("fire overcomes metal: -(50 + 5)", -50, battle().calcDamage(0, false));
        opponent.stats[7] = 2;
        assertEquals("water resists fire: -(12 + 1)", -10, battle().calcDamage(0, false));
        me.stats[4] = 0;
        opponent.stats[5] = 200;
        assertEquals("a roll of 0 or more still takes 10", -10, battle().calcDamage(0, false));
        escape();
    }

    @Test
    public void b_skillCostComesOutOfMpThenHpAndExhaustionFells() {
        startWildBattle();
        ResourceLoader.random = new Fixed(0); // the weakest answers: 37 HP outlast them
        MenuEntry me = BattleScreen.ally;
        me.stats[1] = 2;
        me.stats[0] = 40;
        command(0);
        pick(0); // Hỏa Cầu costs 5
        waitFor(() -> BattleScreen.state == 3 || BattleScreen.state == 6, 5000);
        assertEquals(0, me.stats[1]);
        assertEquals("3 short, taken from HP", 37, me.stats[0]);
        awaitTurnEnd();

        me.stats[1] = 0;
        me.stats[0] = 5;
        int opponentHp = battle().opponent.stats[0];
        command(0);
        pick(0);
        awaitAnswer();
        assertEquals("both short: the spirit is spent", 0, me.stats[0]);
        awaitTurnEnd();
        assertEquals("and it dealt nothing", opponentHp, battle().opponent.stats[0]);
        assertEquals("the other spirit must come in", 16, BattleScreen.state);
        pick(0);
        awaitTurnEnd();
        escape();
    }

    @Test
    public void c_captureNeedsWildnessUnderTheHpRatioAndRoomInTheTeam() {
        startWildBattle();
        ResourceLoader.random = new Fixed(1); // an odd roll: past the threshold, still fails
        MenuEntry opponent = battle().opponent;
        BattleScreen.ally.stats[0] = 999; // outlasts the opponent's answers
        assertTrue(throwBall().startsWith("Địch quá hung dữ"));

        opponent.stats[0] = opponent.attack / 2; // 100 < 200
        assertTrue(throwBall().startsWith("Địch còn sung sức"));

        opponent.stats[0] = opponent.attack;
        command(5);
        pick(0);
        awaitTurnEnd();
        assertEquals(65, opponent.stats[9]);
        assertTrue("65 < 100", throwBall().startsWith("Địch còn sung sức"));

        for (int i = 0; i < 3; i++) {
            GameCanvas.inventory.add(new CharacterData(GameCanvas.inventory.get(0)), false);
        }
        assertTrue(throwBall().startsWith("Đội hình đã đầy!"));
        while (GameCanvas.inventory.size() > 2) {
            GameCanvas.inventory.removeAt(2);
        }
        escape();
    }

    @Test
    public void d_aWinSharesTheExperienceAmongTheFightersButNotTheNewcomer() {
        startWildBattle();
        command(4);
        pick(0);
        awaitTurnEnd(); // both have fought
        int level = battle().opponent.stats[10];
        int[] exp = {GameCanvas.inventory.get(0).getStat(11), GameCanvas.inventory.get(1).getStat(11)};
        battle().opponent.stats[0] = 1; // 100 < 100 x attack
        ResourceLoader.random = new Fixed(0);
        command(1);
        pick(0);
        assertTrue(waitFor(() -> BattleScreen.state == 10, 10000));
        leaveResult();
        int share = 1 + ActionNames.computeExp(1, 0, level) / 2;
        assertEquals(exp[0] + share, GameCanvas.inventory.get(0).getStat(11));
        assertEquals(exp[1] + share, GameCanvas.inventory.get(1).getStat(11));
        assertEquals("the caught one", 0, GameCanvas.inventory.get(2).getStat(11));
        GameCanvas.inventory.removeAt(2);
    }

    @Test
    public void e_aSpiritThatFoughtInABattleLeftByRunningHasNoShareInTheNextWin() {
        startWildBattle();
        command(4);
        pick(0);
        awaitTurnEnd(); // the second spirit fights
        escape();
        startWildBattle();
        int exp = GameCanvas.inventory.get(1).getStat(11);
        battle().opponent.stats[0] = 1;
        ResourceLoader.random = new Fixed(0);
        command(1);
        pick(0);
        assertTrue(waitFor(() -> BattleScreen.state == 10, 10000));
        leaveResult();
        assertEquals("it stayed out of this one", exp, GameCanvas.inventory.get(1).getStat(11));
        GameCanvas.inventory.removeAt(2);
    }

    /** Throws a Linh Cầu; returns the text shown before the opponent's answer. */
    private static String throwBall() {
        command(1);
        pick(0);
        awaitAnswer();
        String text = shown();
        awaitTurnEnd();
        return text;
    }
}
