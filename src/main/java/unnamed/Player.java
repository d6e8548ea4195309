/*
 * Models one map sprite. Its type fixes the shared animation and the body size. move and moveTo
 * set a one-step velocity that updatePosition applies. walkToward and showDirection advance the
 * animation one frame per call. Velocity changes only in move, so updatePosition repeats the last
 * step until move is called again. The static tables must be filled before any sprite is built,
 * because the constructor reads names and imageNames by typeId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the walking map: the leader and party followers, NPCs, roaming spirits, exits and
 * decorations. Scripts create them (DialogBox.spawn), GameCanvas moves, collides and draws them.
 *
 * Position x, y is in map pixels: the top-left corner of the body box width x height, which is
 * the size of the sprite's animation. Directions: 0 up, 1 down, 2 left, 3 right.
 *
 * Rules:
 * - The animation of a type is /action/&lt;imageNames[typeId]&gt;.act drawn with the one image of
 *   the same name (as loding.act, task.act and the talk portraits are), taken through
 *   GameCanvas.loadAnim, so sprites of one type share it.
 * - Actions in a sprite animation: 0..3 stand facing up, down, left, right; 4..7 walk that way.
 *   showAction(t) (the sprite then has direction -1) shows action t instead.
 * - move(d) with d of 4 or more steps along d % 4 and keeps the facing.
 * - A new sprite faces down and steps 4 pixels a move (the step script x62 sets).
 * - isNear: the other sprite's centre is at most 80 pixels away on both axes. canReach: that
 *   centre lies on the side this sprite faces.
 */
public class Player {

    /** /sprite.tbd rows (GameCanvas.loadSprites), indexed by typeId. */
    static String[] names;
    static String[] descriptions;
    static String[] imageNames;
    /** The kind a sprite of each type starts with. */
    static byte[] types;

    /**
     * Set when a scripted move also pans the map (DialogBox.moveActor). Whichever of the move
     * and the pan ends first clears it, so the pan resumes the script only if it ends last.
     */
    static boolean holdFlag;

    int typeId;
    /** Name scripts use for the sprite; starts as its type's name. */
    String name;
    /** Script run on touch or talk. */
    String script;

    /**
     * Behaviour: 0 party, 1 roaming spirit (battle on touch), 2/3/6 talkable, 4 ghost (not drawn,
     * never blocks), 5 does not block, 6 also steps now and then, 7 ground decoration.
     */
    byte kind;
    /**
     * Starts at 1, and the constructor copies it into action, so a new sprite shows the stand-down
     * action.
     */
    byte direction = 1;

    int x, y;
    int width, height;
    /** Home position (kinds 1 and 6). */
    int startX, startY;
    /** Place in GameCanvas.activeSprites when spawned. */
    int index;

    /** Pixels per step. */
    int speed = 4;
    int velocityX, velocityY;
    int requestedDirection;

    /** Scripted move: running, its direction, ticks done, ticks to do, and the script's wait flag. */
    boolean active;
    byte moveDirection;
    int moveTick;
    int moveTickLimit;
    boolean wait;

    /** True once the sprite stepped in the current tick (GameCanvas clears it each tick). */
    boolean stepped;
    /** Touched by the leader (battle or exit started). */
    boolean triggered;
    /** When the sprite was beaten, in ms; GameCanvas lets it roam again 40 s later. */
    long timestamp;

    /** Quest marker drawn over the sprite: 0 none, 1 or 2 a part of task.act. */
    int effectType;
    /** Read or written by one caller each, and given no other meaning anywhere in the code. */
    boolean hidden;
    boolean frozen;
    int layer;
    int pending;
    int holdTime;

    /** Chasing: ticks since the last re-aim and ticks between re-aims. */
    int tickCount, maxTicks;
    /** Kind 6: steps taken and steps between two turns. */
    int stepsTaken, stepsPerTurn;

    /** Screen-culling box, written by GameCanvas.setSpriteBounds. */
    int boundsX, boundsY, boundsWidth, boundsHeight;

    AnimatedSprite animation;
    private int action;
    private int actionFrame;

    Player(int typeId) {
        this.typeId = typeId;
        name = names[typeId];
        animation = GameCanvas.loadAnim(imageNames[typeId], new String[] { imageNames[typeId] }, null);
        // The body box takes the animation's size, so collision and the centres used by isNear,
        // canReach and moveTo follow the art.
        width = animation.width;
        height = animation.height;
        action = direction;
    }

    /** Turns to d (below 4) and sets the velocity of one step along d. */
    void move(int d) {
        // Example: a sprite facing up (0) calls move(5); 5 % 4 = 1 sets velocityY to speed (4),
        // and direction stays 0.
        if (d < 4) {
            direction = (byte) d;
        }
        // Both components are zeroed first, so a turn never leaves the old axis moving. A negative
        // d matches no case, gives zero velocity, and is still stored as direction.
        velocityX = 0;
        velocityY = 0;
        switch (d % 4) {
            case 0:
                velocityY = -speed;
                break;
            case 1:
                velocityY = speed;
                break;
            case 2:
                velocityX = -speed;
                break;
            case 3:
                velocityX = speed;
                break;
        }
    }

    /** Applies the step set by move. */
    void updatePosition() {
        x += velocityX;
        y += velocityY;
        stepped = true;
    }

    void setFacing(int d) {
        direction = (byte) d;
        // Values outside 0..3, such as -1, are stored without changing the action shown.
        if (d >= 0 && d < 4) {
            show(d);
        }
    }

    /** Shows action t whatever the facing (callers then set direction to -1). */
    void showAction(int t) {
        show(t);
    }

    /** One tick of walking toward d; other values go on with the current action. */
    void walkToward(int d) {
        // Walk actions sit four above the stand actions, so d 2 (left) plays action 6. Any other d
        // replays the current action, which keeps a showAction action animating.
        play(d >= 0 && d < 4 ? d + 4 : action);
    }

    /** One tick of standing toward d; other values go on with the current action. */
    void showDirection(int d) {
        play(d >= 0 && d < 4 ? d : action);
    }

    private void show(int a) {
        action = a;
        actionFrame = 0;
    }

    private void play(int a) {
        // Changing action restarts at frame 0, and repeating it advances one frame, wrapping to 0
        // at the frame count. An action index past the animation's action list never advances and
        // stays on frame 0.
        if (a != action) {
            show(a);
        } else if (a < animation.actions.length && ++actionFrame >= animation.getFrameCount(a)) {
            actionFrame = 0;
        }
    }

    void draw(Graphics g, int sx, int sy) {
        animation.draw(g, action, actionFrame, sx, sy, false);
    }

    /** True when the body box overlaps the box (bx, by, bw, bh). */
    boolean collides(int bx, int by, int bw, int bh) {
        // The comparisons are strict, so boxes that only touch do not collide. Example: a box at x
        // 0 with width 16 and another at x 16 do not overlap, since 16 < 16 fails.
        return bx < x + width && x < bx + bw && by < y + height && y < by + bh;
    }

    boolean collidesWith(Player other) {
        return collides(other.x, other.y, other.width, other.height);
    }

    boolean isNear(Player other) {
        // Centres use integer halves, so an odd width rounds the centre down.
        int dx = other.x + other.width / 2 - (x + width / 2);
        int dy = other.y + other.height / 2 - (y + height / 2);
        return Math.abs(dx) <= 80 && Math.abs(dy) <= 80;
    }

    boolean canReach(Player other) {
        int dx = other.x + other.width / 2 - (x + width / 2);
        int dy = other.y + other.height / 2 - (y + height / 2);
        // Only the sign on the facing axis counts, so a target straight ahead but far off to the
        // side still passes. Directions outside 0..3 always give false.
        switch (direction) {
            case 0:
                return dy < 0;
            case 1:
                return dy > 0;
            case 2:
                return dx < 0;
            case 3:
                return dx > 0;
        }
        return false;
    }

    /** Sets a step toward the point (tx, ty) along the axis where it is farther. */
    void moveTo(int tx, int ty) {
        int dx = tx - (x + width / 2);
        int dy = ty - (y + height / 2);
        // Ties go to the vertical axis: with dx 10 and dy -10 it steps up. A target exactly at the
        // centre gives dy 0 and steps down.
        if (Math.abs(dx) > Math.abs(dy)) {
            move(dx < 0 ? 2 : 3);
        } else {
            move(dy < 0 ? 0 : 1);
        }
    }

    /** Drops the animation's images (shared by the type: GameCanvas.loadAnim loads them again). */
    void release() {
        // animation is null afterwards, so draw or the walk methods on this sprite would fail
        // until a new animation is set.
        animation.release();
        animation = null;
    }
}
