package unnamed;

/**
 * Runtime mirror of a single character/team member.
 *
 * <p>Holds a 14-entry stat array, four skill slots, max HP and MP, a label, two flags
 * and a soul-infusion counter.
 */
public class CharacterData
{
    private int unitId = 0;

    private boolean flagged = false;

    /** Four skill slots (skill ids, -1 for an empty slot). */
    private int[] skills = new int[] {-1, -1, -1, -1};

    private int maxHp;
    private int maxMp;

    private boolean locked = false;

    private short infusions;

    String label = "";

    /** [0..8] base stats, [9..13] values passed to the constructor. */
    private int[] stats = new int[14];

    /**
     * Builds an instance for a unit id, reading the base stats from
     * {@link GameCanvas#baseStat} and scaling the first seven of them.
     *
     * @param id unit id
     * @param wildness stored in stats[9]
     * @param level stored in stats[10]; also used for stat scaling and skills
     * @param exp stored in stats[11]
     * @param team stored in stats[12]
     * @param formation stored in stats[13]
     */
    public CharacterData(int id, int wildness, int level, int exp, int team, int formation)
    {
        unitId = id;
        // Base stat columns 2 to 10 fill stats[0] to stats[8] in order.
        stats[0] = GameCanvas.baseStat(id, 2);
        stats[1] = GameCanvas.baseStat(id, 3);
        stats[2] = GameCanvas.baseStat(id, 4);
        stats[3] = GameCanvas.baseStat(id, 5);
        stats[4] = GameCanvas.baseStat(id, 6);
        stats[5] = GameCanvas.baseStat(id, 7);
        stats[6] = GameCanvas.baseStat(id, 8);
        stats[7] = GameCanvas.baseStat(id, 9);
        stats[8] = GameCanvas.baseStat(id, 10);
        stats[9] = wildness;
        stats[10] = level;
        stats[11] = exp;
        stats[12] = team;
        stats[13] = formation;

        // Only stats[0] to stats[6] are scaled, each by its own index and the level argument.
        // stats[7] and stats[8] stay as read.
        for (int i = 0; i < 7; i++)
        {
            stats[i] = ActionNames.adjustStat(stats[i], i, level, 1, id, -1);
        }

        // maxHp and maxMp are snapshots of the scaled stats[0] and stats[1], and later setStat
        // calls do not update them. The skills array built next replaces the initial four -1
        // slots.
        maxHp = stats[0];
        maxMp = stats[1];
        skills = ActionNames.getSkillSet(unitId, level, (byte) 0, 4);
        // infusions starts at -1, so the first addInfusion() brings it to 0.
        infusions = -1;
    }

    /** Copy constructor; the skills array is shared with the source. */
    public CharacterData(CharacterData src)
    {
        // flagged and locked are not copied and start false. Stats are copied by value.
        unitId = src.unitId;
        label = src.label;

        stats[0] = src.stats[0];
        stats[1] = src.stats[1];
        stats[2] = src.stats[2];
        stats[3] = src.stats[3];
        stats[4] = src.stats[4];
        stats[5] = src.stats[5];
        stats[6] = src.stats[6];
        stats[7] = src.stats[7];
        stats[8] = src.stats[8];
        stats[9] = src.stats[9];
        stats[10] = src.stats[10];
        stats[11] = src.stats[11];
        stats[12] = src.stats[12];
        stats[13] = src.stats[13];

        maxHp = src.maxHp;
        maxMp = src.maxMp;
        // This shares the reference, so setSkillAt on either instance changes both.
        skills = src.skills;
        infusions = src.infusions;
    }

    public void setLabel(String s)
    {
        label = s;
    }

    public String getLabel()
    {
        return label;
    }

    public void setMaxHp(int a)
    {
        maxHp = a;
    }

    public void setMaxMp(int d)
    {
        maxMp = d;
    }

    public int getMaxMp()
    {
        return maxMp;
    }

    public int getMaxHp()
    {
        return maxHp;
    }

    public int getSkill(int slot)
    {
        // The slot must be within the current skills array's length, or this throws
        // ArrayIndexOutOfBoundsException.
        return skills[slot];
    }

    public void setSkills(int[] eq)
    {
        skills = eq;
    }

    public int[] getSkills()
    {
        return skills;
    }

    /**
     * This writes into the array in place, so any copy sharing it sees the change.
     */
    public void setSkillAt(int slot, int id)
    {
        skills[slot] = id;
    }

    public int getUnitId()
    {
        return unitId;
    }

    public int getStat(int idx)
    {
        return stats[idx];
    }

    public void setUnitId(int id)
    {
        unitId = id;
    }

    public void setStat(int idx, int val)
    {
        stats[idx] = val;
    }

    public void setInfusions(short t)
    {
        infusions = t;
    }

    public void addInfusion()
    {
        // infusions is a short, so after 32767 it wraps to -32768.
        infusions++;
    }

    public short getInfusions()
    {
        return infusions;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean on)
    {
        locked = on;
    }

}
