package unnamed;

/**
 * Menu entry for one row of the static tables, filled either from a
 * {@link CharacterData} or from the row's default stats.
 *
 * @see MenuBase
 */
public class MenuEntry extends MenuBase
{
    /** Final attack value after stat scaling. */
    public int attack;

    /** Final defense value after stat scaling. */
    public int defense;

    /** 14-entry stat array, same layout as {@link CharacterData}. */
    int[] stats = new int[14];

    static int pendingCount;

    boolean visible;

    final int depth = 3;

    public MenuEntry(CharacterData hero, int index, boolean asOpponent)
    {
        super(index);
        // GameData.actionNames and imageNames, and GameData.names when hero is null, must already
        // hold an entry for index, or load throws.
        load(hero, asOpponent);
    }

    void resetLayout()
    {
        posX = 220;
        posY = opponentY;
    }

    /**
     * Populates {@link #stats}, {@link #attack}, {@link #defense} from
     * either a {@link CharacterData} or, when {@code hero} is null, the
     * defaults for row {@code index}. Unless {@code asOpponent} is true,
     * "_a_" in the row texts is replaced with "_b_".
     */
    void load(CharacterData hero, boolean asOpponent)
    {
        String animName = GameData.actionNames[index];
        String imageList = GameData.imageNames[index];

        if (asOpponent)
        {
            loadAnimation(animName, imageList);
        }
        else
        {
            animName = ResourceLoader.replaceToken(animName, "_a_", "_b_");
            imageList = ResourceLoader.replaceToken(imageList, "_a_", "_b_");
            loadAnimation(animName, imageList);
        }

        // With a hero, its values are copied as they are, with no rescaling, and the default-stat
        // path below is skipped.
        if (hero != null)
        {
            displayName = hero.getLabel();
            for (int i = 0; i < stats.length; i++)
            {
                stats[i] = hero.getStat(i);
            }
            attack = hero.getMaxHp();
            defense = hero.getMaxMp();
            posX = 60;
            posY = partyY;
            return;
        }

        displayName = GameData.names[index];
        posX = 640;
        posY = opponentY;
        stats[0] = GameCanvas.baseStat(index, 2);
        stats[1] = GameCanvas.baseStat(index, 3);
        stats[2] = GameCanvas.baseStat(index, 4);
        stats[3] = GameCanvas.baseStat(index, 5);
        stats[4] = GameCanvas.baseStat(index, 6);
        stats[5] = GameCanvas.baseStat(index, 7);
        stats[6] = GameCanvas.baseStat(index, 8);
        stats[7] = GameCanvas.baseStat(index, 9);
        stats[8] = GameCanvas.baseStat(index, 10);
        // This is set before the scaling loop, which passes stats[10] where the CharacterData
        // constructor passes level.
        stats[10] = BattleScreen.opponentLevel;
        stats[9] = 100;
        stats[11] = 50;
        stats[12] = ResourceLoader.nextInt(2);
        stats[13] = 1;

        // This is the same scaling as CharacterData, with the row index standing in for the unit
        // id.
        for (int i = 0; i < 7; i++)
        {
            stats[i] = ActionNames.adjustStat(stats[i], i, stats[10], 1, index, -1);
        }

        // These are snapshots of the scaled stats[0] and stats[1].
        attack = stats[0];
        defense = stats[1];
    }

    /**
     * A null anim is skipped. Scroll, cursor and frame always return to 0.
     */
    void clearState()
    {
        if (anim != null)
        {
            anim.release();
        }
        scrollPos = 0;
        animIndex = 0;
        animCounter = 0;
    }

}
