/*
 * Holds the state every battle unit shares: species row, position, loaded animation and the frame
 * being shown, which the unit's owner updates between draws. loadAnimation must run before draw,
 * because draw uses anim without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of MenuEntry: one unit standing on the battle field. Holds its species row (index), the
 * name shown in messages, its x/y (feet), its animation with the playing action and frame, and
 * the flag BattleScreen sets when the unit's attack animation has finished.
 *
 * Positions: partyY (y of the party member, left at x 60) is 200, where the summon
 * ball lands (about (61, 203) at the end of BattleScreen.paintStrike subPhase 0); opponentY (y of
 * the opponent, right at x 220) is 140, further back and clear of the top HUD.
 */
public class MenuBase
{
    static final int opponentY = 140;
    static final int partyY = 200;

    /** Species row (unit id). */
    int index;

    String displayName;

    int posX;
    int posY;

    AnimatedSprite anim;
    byte animIndex;
    int animCounter;
    int scrollPos;

    boolean finished;

    public MenuBase(int index)
    {
        this.index = index;
    }

    /** Loads the animation /action/&lt;animName&gt;.act over the ';'-separated images. */
    void loadAnimation(String animName, String imageList)
    {
        // The image list is split on ';' with empty pieces kept, so a trailing ';' passes an empty
        // image name.
        anim = GameCanvas.loadAnim(animName, ResourceLoader.split(imageList, ';'), null);
    }

    /** Draws frame animCounter of the given action at (posX, posY). */
    void draw(Graphics g, int action)
    {
        // Always draws unflipped and never advances animCounter, so the caller must step the frame
        // and wrap it.
        anim.draw(g, action, animCounter, posX, posY, false);
    }
}
