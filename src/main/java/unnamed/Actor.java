/*
 * Wraps one row of the skill tables, taking its name from the shared static arrays and its numeric
 * columns from BattleScreen. The constructor loads the skill's effect animation so that draw can
 * show frame animCounter of it. release drops the effect image; the frame data stays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One battle skill: an id into the /skill.tbd tables (strings here, numbers in
 * BattleScreen.skillTable, both filled by GameCanvas.loadSkills) with its own effect animation.
 *
 * Layout: the effect is /action/&lt;effectName&gt;.act drawn over the single image
 * /action/&lt;iconName&gt;.p (loaded through GameCanvas.loadImage, which lower-cases it). The second
 * constructor argument is the action whose frame count times the effect (animIndex); every
 * caller passes 0.
 */
public class Actor
{
    /**
     * These arrays are shared by every skill and indexed by id; count is the number of rows.
     */
    static int count;
    static String[] names;
    static String[] descriptions;
    static String[] effectNames;
    static String[] iconNames;

    /** Skill id (row of the skill tables). */
    int id;

    AnimatedSprite anim;

    /** Action of anim whose frames are counted. */
    byte animIndex;

    /** Current frame of the effect. */
    int animCounter;

    public Actor(int id, int action)
    {
        this.id = id;
        animIndex = (byte) action;
        // The effect path is lower-cased here, while the icon name is passed as it stands to the
        // loader.
        anim = AnimatedSprite.load("/action/" + effectNames[id].toLowerCase() + ".act",
                new String[] {iconNames[id]}, null);
    }

    String getName()
    {
        return names[id];
    }

    /** Column k of the skill's row: 1 element, 2 power, 3 MP cost. */
    int getValue(int k)
    {
        return BattleScreen.skillStat(id, k);
    }

    /** Draws frame animCounter of the given action at (x, y). */
    void draw(Graphics g, int action, int x, int y)
    {
        anim.draw(g, action, animCounter, x, y, false);
    }

    void release()
    {
        anim.release();
    }
}
