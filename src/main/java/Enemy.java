import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A foe, or a figure standing about as a prop. (x, y) is the top-left of a widths[type] x
 * heights[type] box standing on the floor. GameView and Mount drive it by setting state; update
 * restarts frame at 0 on the first tick after state has changed and adds one on every other tick.
 *
 * States: -1 gone; 0 and 17 stand; 16 paces its patrol; 12 paces its patrol until it sees the
 * player (in the shown room, not hidden, within 50 pixels vertically), then faces and walks up
 * to strike (13) within 20 pixels, or, with flags[1] set, shoots (6) from 21 to 120 pixels; both
 * attacks last 8 ticks and go back to 12, which waits 10 ticks before the next one; 14 dies for
 * 12 ticks, then 15 with dead set for one tick, then -1; 21 walks away from the player and is gone (-1) after 60 ticks;
 * 22 walks out of a door in its facing direction for 40 ticks, then stands (0). Props: 19, 20,
 * 23, 24 and 27 stand, 25 paces its patrol.
 */
public final class Enemy extends Entity {
    // Every type is 16 x 42; types 0, 1 (enemy 0 before zone 1 starts), 14 and 15 are used.
    public static final int[] widths = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    public static final int[] heights = {42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42, 42};
    // The frame of state 6 on which the shot lands, of state 13 on which the strike lands, and of
    // state 6 on which the shot sounds (sound 11).
    public static final int[] shotFrames = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final int[] meleeFrames = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    public static final int[] soundFrames = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    // GameView deals damage[2] for a landed shot.
    public static final int[] damage = {5, 10, 15};
    public int state = 0;
    public int health = 30;
    public boolean dead = false;
    // In the shown room; set by update.
    public boolean active = false;
    public int frame = 0;
    // Set before a hit by a shot: the next update throws the enemy 6 pixels away from the target.
    public boolean knockback = false;
    // Set when a shooter strikes instead (target within 20 pixels): armour does not block it.
    public boolean piercing = false;
    // Ticks spent in state 21.
    public int counter = 0;
    // flags[1]: attacks from a distance with shots (state 6) instead of walking up to strike.
    public boolean[] flags = new boolean[2];
    private int type;
    // Half-width in pixels of the walk range around the point where pacing started; -1 stands.
    private int patrol;
    private int speed = 2;
    // Offset from the centre of the walk range.
    private int walked = 0;
    private int lastState = 0;
    private static Image sheet;

    // kind is the first type; patrol as setPatrol takes it.
    public Enemy(int kind, int patrol) {
        type = kind;
        this.patrol = patrol;
        // Off the map until a zone places it.
        init(-100, -100, widths[kind], heights[kind]);
        if (sheet == null) {
            try {
                sheet = Image.createImage("/enemy.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true on the tick an attack (state 6 or 13) ends; the enemy is then back in state 12.
     */
    public final boolean update(int roomX, int roomY, int targetX, int targetY, boolean hidden, boolean armored) {
        if (state != lastState) {
            lastState = state;
            frame = 0;
        } else {
            ++frame;
        }

        active = state != -1 && Collision.intersects(roomX * 240, roomY * 320, 240, 320, getX(), getY(), widths[type], heights[type]);
        if (dead || state == -1) {
            // The fallen body lies for one tick in state 15, then is gone.
            if (state == 15) {
                setState(-1);
            }
            return false;
        }

        // Some hits lower health without calling kill.
        if (health <= 0) {
            kill(false);
        }

        // The same measure as GameView's shot range: the target's x + 5 against this x + 5.
        int dx = targetX - (getX() + 5);
        if (knockback) {
            knockback = false;
            setX(getX() + (dx < 0 ? 6 : -6));
        }

        switch (state) {
            case 6:
            case 13:
                face(dx);
                // A strike lands only while the target is still close.
                if (state == 13 && Math.abs(dx) > 20) {
                    setState(12);
                    break;
                }

                if (state == 6 && frame == soundFrames[type]) {
                    GameView.sound.play(true, 11, false);
                }

                if (frame >= 7) {
                    setState(12);
                    return true;
                }
                break;
            case 12:
                if (!active || hidden || Math.abs(targetY - getY()) >= 50) {
                    pace();
                    break;
                }

                face(dx);
                if (Math.abs(dx) <= 20) {
                    if (frame >= 10) {
                        piercing = flags[1];
                        setState(13);
                    }
                } else if (flags[1] && Math.abs(dx) <= 120) {
                    if (frame >= 10) {
                        setState(6);
                    }
                } else {
                    walk();
                }
                break;
            case 14:
                if (frame >= 11) {
                    setState(15);
                    dead = true;
                }
                break;
            case 16:
            case 25:
                pace();
                break;
            case 21:
                face(-dx);
                walk();
                if (++counter > 60) {
                    setState(-1);
                }
                break;
            case 22:
                walk();
                if (frame >= 40) {
                    setState(0);
                }
                break;
        }

        return false;
    }

    private void setState(int s) {
        state = s;
        lastState = s;
        frame = 0;
    }

    private void face(int dx) {
        setDirection(dx < 0 ? 2 : 0);
    }

    private void walk() {
        setX(getX() + (getDirection() == 2 ? -speed : speed));
    }

    private void pace() {
        if (patrol < 0) {
            return;
        }

        if (walked >= patrol) {
            setDirection(2);
        } else if (walked <= -patrol) {
            setDirection(0);
        }

        walked += getDirection() == 2 ? -speed : speed;
        walk();
    }

    /**
     * The sheet (/enemy.png) holds one widths[type] x heights[type] cell per pose in a row:
     * standing or walking, attacking, dying.
     */
    public final void paint(Graphics g, int roomX, int roomY) {
        if (dead || state == -1) {
            return;
        }

        int pose = state == 6 || state == 13 ? 1 : state == 14 ? 2 : 0;
        g.drawRegion(sheet, pose * widths[type], 0, widths[type], heights[type], getDirection() == 2 ? 2 : 0, getX() - roomX * 240, getY() - roomY * 320, 0);
    }

    public final void setType(int t) {
        type = t;
    }

    public final int getType() {
        return type;
    }

    public final void setPatrol(int p) {
        patrol = p;
    }

    public final void setSpeed(int s) {
        speed = s;
    }

    /**
     * Brings the enemy back at its current place and state: alive, frame 0, pacing from here.
     */
    public final void reset() {
        dead = false;
        knockback = false;
        walked = 0;
        setState(state);
    }

    public final void kill(boolean ranged) {
        if (!dead && state != 14) {
            setState(14);
        }

    }

    // A hit rouses an idle enemy (states 0, 16 and 17).
    public final void hit(boolean ranged) {
        if (state == 0 || state == 16 || state == 17) {
            state = 12;
        }

    }
}
