/*
 * Checks the spirit rules in ActionNames against the game's own tables: element-scaled damage,
 * level-up, evolution and skill lists. One game is started for the whole class, and its canvas
 * constructor loads the tables that skillTable and baseStat read. startGame then sets
 * GameCanvas.inventory the way a new game would. Each test builds its spirits with join, and
 * emptyTeam clears the team afterwards, so every test starts with an empty team and its first join
 * returns index 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * ActionNames over the game's own tables (src/main/resources, loaded by the running game):
 * species 0 Hỏa Linh (fire, evolves at 10 into 2), 1 Thủy Linh (water), 2 Viêm Linh (fire,
 * size 2); skills 0-4 fire, 5-8 water, 9 earth.
 */
@RunWith(FreshGameRunner.class)
public class SpiritRulesTest {

    /**
     * Species rows in the loaded tables; every expected number below depends on these three rows.
     */
    private static final int FIRE_SPIRIT = 0;
    private static final int WATER_SPIRIT = 1;
    private static final int EVOLVED_FIRE_SPIRIT = 2;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        // the GameCanvas constructor loads the tables; the team itself is set only when a game
        // begins (resetInventory in loadingSceneCG), so do what resetInventory does
        GameCanvas.inventory = Inventory.getInstance();
    }

    @AfterClass
    public static void stopGame() {
        GameHarness.stop();
    }

    @After
    public void emptyTeam() {
        // Removing index 0 until the size is zero empties the team, so the next test's join starts
        // again at slot 0.
        while (GameCanvas.inventory.size() > 0) {
            GameCanvas.inventory.removeAt(0);
        }
    }

    /** Puts a spirit of the species at the level (stats[10]) with exp (stats[11]) in the team. */
    private static int join(int species, int level, int exp) {
        // join returns size - 1, the slot where the tests expect the new spirit, and that index is
        // what levelUp and evolve take.
        GameCanvas.inventory.add(new CharacterData(species, 0, level, exp, 0, 0), false);
        return GameCanvas.inventory.size() - 1;
    }

    @Test
    public void damageDoublesOrHalvesByElementAndGrowsWithSize() {
        // Column 1 of skill rows 0 and 5 is passed as the attack's first argument. The defender's
        // stat 9 comes from baseStat, and power 20 gives round expected values.
        int fireSkill = BattleScreen.skillTable[0][1];
        int waterSkill = BattleScreen.skillTable[5][1];
        int fire = GameCanvas.baseStat(FIRE_SPIRIT, 9);
        int water = GameCanvas.baseStat(WATER_SPIRIT, 9);

        // Results are HP changes, so they are negative. Water on fire doubles 20 to 40, fire on
        // water halves it to 10, and same elements leave it at 20.
        assertEquals("water overcomes fire", -40, ActionNames.rollDamage(waterSkill, 20, fire, 0));
        assertEquals("fire against water", -10, ActionNames.rollDamage(fireSkill, 20, water, 0));
        assertEquals("neutral: a hit takes HP", -20, ActionNames.rollDamage(fireSkill, 20, fire, 0));
        int size = GameCanvas.baseStat(EVOLVED_FIRE_SPIRIT, 10);
        // With the evolved form's size 2, 20 grows by two tenths: 20 * 12 / 10 = 24.
        assertEquals("a tenth per size step", -24, ActionNames.rollDamage(fireSkill, 20, fire, size));
    }

    @Test
    public void levelUpUsesUpExperienceAndRaisesStats() {
        // Level costs here are 30 times the current level: 30 for level 2 and 60 for level 3 use
        // 90 of the 95, leaving 5.
        int i = join(FIRE_SPIRIT, 1, 30 + 60 + 5); // enough for levels 2 and 3, 5 over
        CharacterData c = GameCanvas.inventory.get(i);
        assertTrue(ActionNames.levelUp(i));
        assertEquals(3, c.getStat(10));
        assertEquals("experience left", 5, c.getStat(11));
        // Each level adds a tenth of the base stat: 60 + 2 * 6 = 72 and 30 + 2 * 3 = 36. For stat
        // 2 the tenths are summed before truncation, so 12 + 24 / 10 gives 14.
        assertEquals("HP 60 + 2 tenths", 72, c.getStat(0));
        assertEquals("max HP too", 72, c.getMaxHp());
        assertEquals("MP 30 + 2 tenths", 36, c.getMaxMp());
        assertEquals(12 + 24 / 10, c.getStat(2));

        // Level 3 needs 3 * 30 = 90, and only 5 remains, so nothing changes and the call returns
        // false.
        assertFalse("5 of 90 is not enough", ActionNames.levelUp(i));
        assertEquals(3, c.getStat(10));

        // Huge experience at level 79 shows the cap: the level stops at 80 however much is left.
        c.setStat(10, 79);
        c.setStat(11, 1000000);
        assertTrue(ActionNames.levelUp(i));
        assertEquals("level 80 is the last", 80, c.getStat(10));
    }

    @Test
    public void evolutionChangesSpeciesAndResetsLevel() {
        // Both refused cases leave their spirits in the team, so the spirit joined next lands at
        // index 2.
        assertFalse("level 9 is too early", ActionNames.evolve(join(FIRE_SPIRIT, 9, 0)));
        assertFalse("a species that never evolves", ActionNames.evolve(join(WATER_SPIRIT, 30, 0)));

        int i = join(FIRE_SPIRIT, 10, 7);
        CharacterData c = GameCanvas.inventory.get(i);
        // At level 10 the fire form has 60 + 9 * 6 = 114 max HP and 30 + 9 * 3 = 57 max MP.
        assertEquals(114, c.getMaxHp());
        assertTrue(ActionNames.evolve(i));
        assertEquals(EVOLVED_FIRE_SPIRIT, c.getUnitId());
        assertEquals(GameData.names[EVOLVED_FIRE_SPIRIT], c.getLabel());
        assertEquals("level", 1, c.getStat(10));
        assertEquals("experience", 0, c.getStat(11));
        assertEquals("size of the new form", 2, c.getStat(8));
        // Evolution keeps a tenth of the old maximum on top of the new base: 90 + 114 / 10 = 101
        // and 40 + 57 / 10 = 45.
        assertEquals("new HP 90 + a tenth of the old max HP 114", 101, c.getStat(0));
        assertEquals(101, c.getMaxHp());
        assertEquals("new MP 40 + a tenth of the old max MP 57", 45, c.getMaxMp());

        // 30 experience at the new level 1 buys exactly one level, which adds a tenth of the new
        // base 90, so 9.
        c.setStat(11, 30);
        assertTrue(ActionNames.levelUp(i));
        assertEquals("the carried tenth stays after a level-up", 101 + 9, c.getStat(0));
        assertEquals(101 + 9, c.getMaxHp());
        assertFalse("the new form does not evolve", ActionNames.evolve(i));
    }

    @Test
    public void skillsFollowTheElementAndTheLevel() {
        // The last argument is the list length. At level 1 the first four fire skills are known.
        assertArrayEquals("the first four fire skills", new int[] {0, 1, 2, 3},
                ActionNames.getSkillSet(FIRE_SPIRIT, 1, (byte) 0, 4));
        // The list keeps the four most recent skills: reaching level 6 adds skill 4, and skill 0
        // falls off the front.
        assertArrayEquals("level 6 adds the fifth, the oldest drops", new int[] {1, 2, 3, 4},
                ActionNames.getSkillSet(FIRE_SPIRIT, 6, (byte) 0, 4));
        assertArrayEquals(new int[] {5, 6, 7, 8}, ActionNames.getSkillSet(WATER_SPIRIT, 50, (byte) 0, 4));
        // newSkillAt returns the skill first learned between the two levels, or -1 when that range
        // teaches none.
        assertEquals("learned on reaching 6", 4, ActionNames.newSkillAt(FIRE_SPIRIT, 5, 6));
        assertEquals("nothing new from 1 to 5", -1, ActionNames.newSkillAt(FIRE_SPIRIT, 1, 5));
    }
}
