import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A gunman with (x, y) = FEET like the player, in a 14 x 49 box. States: 0 stands, 1 walks (to
 * and fro within patrol pixels of where it stood at its first update after reset, or straight on
 * in its direction without a patrol), 12 aims, 13 fires, 14 falls, 15 is dead for one tick, 16 is
 * gone, 18 waits in cover, 20 to 22 hold their ground and fire (the zone-5 escort steps). The
 * firing states run a 30-tick cycle whose phase 2 (the shot) lasts one tick, and they advance only
 * while the monster sees the player (it is in the shown room, the player is in that room column and
 * not hidden). The guardian and monsters with escort set change state only as GameView tells them
 * (apart from aiming into firing and falling); the others notice the player by themselves.
 */
public final class Monster extends Entity {
    /** Shot damage by weapon type; GameView reads 1 and 2. */
    public static final int[] damage = {10, 20, 30};
    private static final int SPEED = 1;
    private static final int AIM_TICKS = 20;
    private static final int CYCLE_TICKS = 30;
    private static final int FALL_TICKS = 30;
    private static Image sheet;
    public int state = 0;
    public int phase = 0;
    public boolean visible = false;
    public boolean dead = false;
    public boolean alerted = false;
    public boolean boss = false;
    public boolean escort = false;
    public int weaponType = 1;
    /** 1 or 2: the row of the sprite sheet. */
    private final int kind;
    private final boolean guardian;
    private final int startHealth;
    private final int startArmor;
    private int health;
    private int armor;
    /** Half-width in pixels of the walk range; -1 (or 0) for none. */
    private int patrol = -1;
    private int patrolCentre;
    private boolean anchored = false;
    /** The state seen at the end of the last update: a state set from outside restarts ticks. */
    private int lastState = 0;
    private int ticks = 0;

    public Monster(int kind, boolean boss, int health, int armor, int patrol) {
        this(kind, boss, health, armor, false);
        this.patrol = patrol;
    }

    public Monster(int kind, boolean boss, int health, int armor, boolean guardian) {
        this.kind = kind;
        this.boss = boss;
        this.startHealth = health;
        this.startArmor = armor;
        this.guardian = guardian;
        // Off the map until a zone places it.
        init(-100, -100, 14, 49);
        reset();
        if (sheet == null) {
            try {
                sheet = Image.createImage("/mon.png");
            } catch (Exception e) {
            }
        }
    }

    /** Standing, alive and unaware, with the health and armor it was made with. */
    public final void reset() {
        state = 0;
        lastState = 0;
        phase = 0;
        ticks = 0;
        dead = false;
        alerted = false;
        escort = false;
        weaponType = 1;
        health = startHealth;
        armor = startArmor;
        anchored = false;
        visible = false;
    }

    public final void update(int roomX, int roomY, int playerX, boolean hidden) {
        visible = Collision.intersects(roomX * 240, roomY * 320, 240, 320, getX(), getY() - 49, 14, 49);
        boolean sees = visible && !hidden && playerX / 240 == roomX;
        boolean own = !guardian && !escort;
        if (state != lastState) {
            ticks = 0;
            phase = 0;
        }
        if (!anchored) {
            patrolCentre = getX();
            anchored = true;
        }
        if (health <= 0 && state != 14 && state != 15 && state != 16) {
            setState(14);
        }
        switch (state) {
            case 0:
                if (own && sees) {
                    setState(12);
                } else if (own && visible && patrol > 0) {
                    setState(1);
                }
                break;
            case 1:
                if (patrol > 0) {
                    if (getX() <= patrolCentre - patrol) {
                        setDirection(0);
                    } else if (getX() >= patrolCentre + patrol) {
                        setDirection(2);
                    }
                }
                setX(getX() + (getDirection() == 2 ? -SPEED : SPEED));
                ticks++;
                if (own && patrol > 0 && sees) {
                    setState(12);
                }
                break;
            case 18:
                if (own && sees) {
                    setState(12);
                }
                break;
            case 12:
                if (sees) {
                    face(playerX);
                    ticks++;
                    if (ticks >= AIM_TICKS) {
                        setState(13);
                        alerted = true;
                    }
                } else if (own) {
                    setState(0);
                }
                break;
            case 13:
            case 20:
            case 21:
            case 22:
                if (sees) {
                    face(playerX);
                    ticks++;
                    if (ticks == CYCLE_TICKS) {
                        ticks = 0;
                    }
                    phase = ticks < 10 ? 0 : ticks < 18 ? 1 : ticks == 18 ? 2 : 3;
                } else if (own && state == 13) {
                    setState(0);
                } else {
                    ticks = 0;
                    phase = 0;
                }
                break;
            case 14:
                ticks++;
                if (ticks >= FALL_TICKS) {
                    setState(15);
                    dead = true;
                }
                break;
            case 15:
                setState(16);
                break;
            default:
                break;
        }
        lastState = state;
    }

    private void setState(int newState) {
        state = newState;
        ticks = 0;
        phase = 0;
    }

    private void face(int playerX) {
        setDirection(playerX < getX() ? 2 : 0);
    }

    public final void paint(Graphics g, int roomX, int roomY) {
        if (state == 15 || state == 16) {
            return;
        }
        // Columns: 0 stands, 1 and 2 walk, 3 aims, 4 fires, 5 fallen.
        int column = 0;
        switch (state) {
            case 1:
                column = 1 + (ticks / 8) % 2;
                break;
            case 12:
                column = 3;
                break;
            case 13:
            case 20:
            case 21:
            case 22:
                column = phase == 2 ? 4 : 3;
                break;
            case 14:
                column = 5;
                break;
            default:
                break;
        }
        g.drawRegion(sheet, column * 14, (kind - 1) * 49, 14, 49, getDirection() == 2 ? 2 : 0, getX() - roomX * 240, getY() - 49 - roomY * 320, 0);
    }

    public final int getHealth() {
        return health;
    }

    public final void setHealth(int h) {
        health = h;
    }

    public final int getArmor() {
        return armor;
    }

    public final void setArmor(int a) {
        armor = a;
    }

    /** Armor absorbs damage first; what it cannot take comes off health. */
    public final void takeDamage(int amount) {
        if (armor >= amount) {
            armor -= amount;
        } else {
            health -= amount - armor;
            armor = 0;
        }
    }

    /** Starts the fall (state 14); it ends dead in state 15, then gone in 16. */
    public final void kill(boolean ranged) {
        setState(14);
    }

    /** A hit alerts the monster; one standing, walking or in cover (not a boss or escort) aims back. */
    public final void hit(boolean ranged) {
        alerted = true;
        if (!escort && !boss && (state == 0 || state == 1 || state == 18)) {
            setState(12);
        }
    }

    public final void setPatrol(int p) {
        patrol = p;
    }
}
