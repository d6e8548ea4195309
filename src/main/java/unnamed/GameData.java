package unnamed;

/**
 * The spirit species table, filled by GameCanvas.loadEnemies from /enemy.tbd. Row i is species
 * (unit id) i; its twelve int columns stay in GameCanvas.enemyStats and are read through
 * GameCanvas.baseStat(id, col).
 */
public class GameData
{
    /** Number of species rows. */
    static int count;

    /** Display name of each species (shown in battle and used as a spirit's label). */
    static String[] names;

    /** ';'-separated image names of each species' animation. */
    static String[] imageNames;

    /** Animation (.act) name of each species, under /action/. */
    static String[] actionNames;

    /** Description text of each species. */
    static String[] descriptions;
}
