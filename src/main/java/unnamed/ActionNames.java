/*
 * Applies the spirit rules: stat growth by level, the skills a species knows at a level,
 * experience, level-ups, evolution and element-based damage. Species columns are read through
 * GameCanvas.baseStat and skill rows through BattleScreen.skillTable. levelUp and evolve change
 * one party member from GameCanvas.inventory in place. evolve checks the level held in stats[10],
 * so it sees a level that levelUp has just raised.
 */
package unnamed;

/**
 * Game rules over the species table (/enemy.tbd: GameData, GameCanvas.baseStat) and the skill
 * table (/skill.tbd: Actor, BattleScreen.skillTable), plus the talk-portrait names DialogBox
 * reads.
 *
 * Rules:
 * - Species columns: 2..10 are stats[0..8] (as CharacterData reads them); column 1 is the level
 *   at which the species evolves (0 = never) and column 11 the species it evolves into.
 * - Stats: adjustStat(base, stat, level, rate, unitId, carried) =
 *   base + base * rate * (level - 1) / 10 (+ carried / 10 when carried > 0): a tenth of the
 *   level-1 value per level. carried is a stat of the previous form, -1 for none. stat and
 *   unitId do not change the result.
 * - Skills: a species learns the skills whose element (skill column 1) equals its own element
 *   (stats[7]), in table order; the first four are known at level 1, each later one five levels
 *   after the one before (6, 11, 16, ...). A spirit keeps the latest `count` of them.
 * - Experience: stats[11] counts toward the next level; expToNextLevel = 30 * level is needed, and is
 *   used up by the level-up. computeExp(factor, bonus, level) = 10 * factor * level + bonus. maxLevel(unitId, tens)
 *   = tens * 10 (the caller passes 8: level 80).
 * - Level-up adds to each of stats[0..6] (and to the max HP and MP) what adjustStat
 *   gains between the old and the new level, so bonuses carried from a previous form stay.
 * - Evolution (storyTexts: evolves at a set level, level goes back to 1, a trained spirit ends up
 *   stronger than a caught one): the new form's stats at level 1 plus a tenth of the old form's
 *   (max HP/MP for stats 0/1), stats[7]/[8] of the new form, experience 0, label = new name.
 * - Damage: elements 0..4 are Kim, Mộc, Thủy, Hỏa, Thổ (the order of the intro text), each
 *   overcoming one other as in the five-element cycle (Kim→Mộc→Thổ→Thủy→Hỏa→Kim). A skill that
 *   overcomes the defender's element doubles the damage; one the defender's element overcomes
 *   halves it. Each body-size step of the attacker (stats[8]) adds a tenth. The result is the
 *   negative HP change.
 */
public class ActionNames
{
    /**
     * Talk portrait names: /action/&lt;name&gt;.act over image &lt;name&gt;, indexed by the act
     * number of a talk line (1 is the hero; 0 shows no portrait).
     */
    static String[] actionNames = {"tx0", "tx1", "tx2", "tx3", "tx4", "tx5", "tx6", "tx7", "tx8",
        "tx9", "tx10", "tx11", "tx12"};

    /** overcomes[e] is the element that element e overcomes. */
    private static final int[] overcomes = {1, 4, 3, 0, 2};

    static int adjustStat(int base, int statIndex, int level, int rate, int unitId, int carried)
    {
        // Integer maths truncates: base 20, rate 1, level 5 gives 20 + 20 * 4 / 10 = 28, and level
        // 1 always gives base.
        int value = base + base * rate * (level - 1) / 10;
        if (carried > 0)
        {
            // Only a positive carried is added, so -1 and 0 add nothing; carried 55 adds 5.
            value += carried / 10;
        }
        return value;
    }

    /** Level at which the n-th skill of an element is learned. */
    private static int learnLevel(int n)
    {
        // n counts from zero: n 0 to 3 give level 1, n 4 gives 6, n 5 gives 11.
        return n < 4 ? 1 : 1 + 5 * (n - 3);
    }

    /** The last count skills the species knows at level, -1 for an empty slot. */
    static int[] getSkillSet(int unitId, int level, byte mode, int count)
    {
        // Slots not filled by a learned skill stay -1, for example when a level-1 species has
        // fewer matching skills than count.
        int[] set = new int[count];
        for (int i = 0; i < count; i++)
        {
            set[i] = -1;
        }
        // Column 9 is stats[7], the species' element, since columns 2 to 10 hold stats[0] to
        // stats[8].
        int element = GameCanvas.baseStat(unitId, 9);
        int n = 0;
        // n is the number of matching skills found so far, so learnLevel(n) is the level of the
        // next one; the scan stops as soon as that level is above the given level.
        for (int k = 0; k < Actor.count && learnLevel(n) <= level; k++)
        {
            if (BattleScreen.skillTable[k][1] == element)
            {
                if (n < count)
                {
                    set[n] = k;
                }
                else
                {
                    // Once all count slots are full, each new skill shifts the others left and
                    // drops the oldest. With count 4 and a fifth skill at level 6, the set holds
                    // the second to fifth matching skills.
                    for (int i = 1; i < count; i++)
                    {
                        set[i - 1] = set[i];
                    }
                    set[count - 1] = k;
                }
                n++;
            }
        }
        return set;
    }

    /** The first skill learned after fromLevel up to toLevel, or -1. */
    static int newSkillAt(int unitId, int fromLevel, int toLevel)
    {
        int element = GameCanvas.baseStat(unitId, 9);
        int n = 0;
        for (int k = 0; k < Actor.count; k++)
        {
            if (BattleScreen.skillTable[k][1] == element)
            {
                // n counts the matching skills passed so far, so learnLevel(n) is this skill's own
                // level. With fromLevel 5 and toLevel 6, this returns the fifth matching skill (n
                // 4, level 6); only the first match in the range is returned.
                if (learnLevel(n) > fromLevel && learnLevel(n) <= toLevel)
                {
                    return k;
                }
                n++;
            }
        }
        return -1;
    }

    static int computeExp(int factor, int bonus, int level)
    {
        // Factor 2, bonus 5 and level 3 give 10 * 2 * 3 + 5 = 65.
        return 10 * factor * level + bonus;
    }

    /** Experience needed to go from level to level + 1. */
    static int expToNextLevel(int unitId, int level)
    {
        // unitId does not affect the result: level 4 needs 120.
        return 30 * level;
    }

    static int maxLevel(int unitId, byte tens)
    {
        return tens * 10;
    }

    /** Raises the level of party member index while its experience allows; true if it rose. */
    static boolean levelUp(int index)
    {
        CharacterData c = GameCanvas.inventory.get(index);
        int id = c.getUnitId();
        int oldLevel = c.getStat(10);
        int level = oldLevel;
        int exp = c.getStat(11);
        // Several levels can be gained at once. At level 2 with 200 exp, 60 is spent (level 3, 140
        // left), then 90 (level 4, 50 left), then 120 is more than 50 and the loop stops.
        int cap = maxLevel(id, (byte) 8);
        while (level < cap && exp >= expToNextLevel(id, level))
        {
            exp -= expToNextLevel(id, level);
            level++;
        }
        // With no level gained, nothing is written.
        if (level == oldLevel)
        {
            return false;
        }
        c.setStat(10, level);
        c.setStat(11, exp);
        for (int i = 0; i < 7; i++)
        {
            int base = GameCanvas.baseStat(id, i + 2);
            // The gain is the difference of two adjustStat values with no carried bonus, so a
            // bonus already in the stat is kept. Base 20 going from level 4 (26) to level 5 (28)
            // adds 2.
            int gain = adjustStat(base, i, level, 1, id, -1) - adjustStat(base, i, oldLevel, 1, id, -1);
            c.setStat(i, c.getStat(i) + gain);
            if (i == 0)
            {
                // Stats 0 and 1 are the current HP and MP, so the maxima rise by the same gain.
                c.setMaxHp(c.getMaxHp() + gain);
            }
            else if (i == 1)
            {
                c.setMaxMp(c.getMaxMp() + gain);
            }
        }
        return true;
    }

    /** Evolves party member index when its species evolves at its level; true if it did. */
    static boolean evolve(int index)
    {
        CharacterData c = GameCanvas.inventory.get(index);
        int id = c.getUnitId();
        // Column 1 is the evolve level; 0 or less means the species never evolves.
        int evolveLevel = GameCanvas.baseStat(id, 1);
        if (evolveLevel <= 0 || c.getStat(10) < evolveLevel)
        {
            return false;
        }
        int next = GameCanvas.baseStat(id, 11);
        for (int i = 0; i < 7; i++)
        {
            // HP and MP carry their maxima rather than their current values, so damage taken does
            // not shrink the carried bonus.
            int old = i == 0 ? c.getMaxHp() : i == 1 ? c.getMaxMp() : c.getStat(i);
            // A new base of 30 with an old max HP of 120 gives 30 + 12 = 42.
            c.setStat(i, adjustStat(GameCanvas.baseStat(next, i + 2), i, 1, 1, next, old));
        }
        // Columns 9 and 10 of the new species become stats[7] and stats[8], its element and body
        // size.
        c.setStat(7, GameCanvas.baseStat(next, 9));
        c.setStat(8, GameCanvas.baseStat(next, 10));
        c.setStat(10, 1);
        c.setStat(11, 0);
        // The maxima are set from the new stats 0 and 1, so the evolved spirit starts with full HP
        // and MP.
        c.setMaxHp(c.getStat(0));
        c.setMaxMp(c.getStat(1));
        c.setUnitId(next);
        c.setLabel(GameData.names[next]);
        return true;
    }

    /** Negative HP change for a hit of the given base strength. */
    static int rollDamage(int skillElement, int base, int defenderElement, int attackerSize)
    {
        int damage = base;
        // An element outside 0 to 4 on either side skips the element check and keeps the base.
        if (skillElement >= 0 && skillElement < 5 && defenderElement >= 0 && defenderElement < 5)
        {
            // A Thủy skill (2) has overcomes[2] = 3, so against a Hỏa defender (3) the damage
            // doubles.
            if (overcomes[skillElement] == defenderElement)
            {
                damage *= 2;
            }
            else if (overcomes[defenderElement] == skillElement)
            {
                // Halving truncates: a Mộc skill (1) against a Kim defender (0), whose
                // overcomes[0] is 1, turns 15 into 7.
                damage /= 2;
            }
        }
        // Damage 7 from an attacker of size 3 becomes 7 + 7 * 3 / 10 = 9, returned as -9.
        damage += damage * attackerSize / 10;
        return -damage;
    }
}
