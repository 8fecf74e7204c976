import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero. (x, y) is the left edge and the FEET; the box is 15 x 47 above y. GameView calls
 * handleKey once every play tick (the per-frame update) and resolves the hits itself from action
 * and attackFrame.
 *
 * Actions: 0 idle or walking, 2 crouched in hiding (hidden), 6 / 16 a shot with weapon 2 / 3
 * (hit on attackFrame 2), 9 / 11 a swing with weapon 0 / 1 (hit on attackFrame 3), -1 dead.
 * attackFrame counts the ticks of an attack from 1 to ATTACK_TICKS, one value per tick.
 * Energy is the guns' ammunition: each shot spends SHOT_COST.
 *
 * Keys: left (-3 or '4') and right (-4 or '6') walk 2 px a tick and turn, fire (-5 or '5')
 * attacks with the selected weapon, down (-2 or '8') crouches into hiding, up (-1 or '2') stands
 * up again, '1' and '3' select the previous and the next weapon owned. With autoAim a held fire
 * key keeps attacking.
 */
public final class Player extends Entity {
    private static final int SPEED = 2;
    private static final int ATTACK_TICKS = 8;
    private static final int SHOT_COST = 10;
    private static final int BASE_HEALTH = 200;
    private static final int BASE_ENERGY = 200;
    // The action while crouched in hiding.
    private static final int HIDING = 2;
    // Sheet cell size; rows: pose 0, walking, hiding, pose 3, swing, shot, dead; 4 frames each.
    private static final int CELL_W = 15;
    private static final int CELL_H = 47;

    public int action = 0;
    public int attackFrame = 0;
    public boolean[] weapons = new boolean[4];
    public boolean hidden = false;
    public boolean armored = false;
    public boolean hasKey = false;
    public boolean autoAim = false;
    public boolean canMoveLeft = true;
    public boolean canMoveRight = true;

    private int weapon = 0;
    private int health;
    private int maxHealth;
    private int energy;
    private int maxEnergy;
    private int pose = 0;
    private boolean walking = false;
    private int walkFrame = 0;
    private long deathTime = 0;
    private Image sheet;

    public Player() {
        init(0, 0, 15, 47);
        // Weapon 0 is the start weapon and always owned.
        weapons[0] = true;
        resetStats();
        try {
            sheet = Image.createImage("/player.png");
        } catch (Exception e) {
        }
    }

    /**
     * One tick of the player: moves an attack on by one frame, or starts what the key asks.
     * Returns true when the key was used up (attacks, hiding, weapon keys); walking keys stay
     * held.
     */
    public final boolean handleKey(int key) {
        walking = false;
        if (action == -1) {
            return false;
        }
        if (action == HIDING) {
            if (key != -1 && key != 50) {
                return false;
            }
            action = 0;
            hidden = false;
            return true;
        }
        if (action != 0) {
            // A swing or shot, also one that GameView started by setting action 6.
            attackFrame++;
            if (attackFrame > ATTACK_TICKS) {
                action = 0;
                attackFrame = 0;
            }
            return false;
        }
        attackFrame = 0;
        switch (key) {
            case -3:
            case 52:
                setDirection(2);
                if (canMoveLeft) {
                    setX(getX() - SPEED);
                    walking = true;
                    walkFrame++;
                }
                return false;
            case -4:
            case 54:
                setDirection(0);
                if (canMoveRight) {
                    setX(getX() + SPEED);
                    walking = true;
                    walkFrame++;
                }
                return false;
            case -5:
            case 53:
                if (weapon >= 2) {
                    if (energy < SHOT_COST) {
                        return true;
                    }
                    energy -= SHOT_COST;
                    action = weapon == 2 ? 6 : 16;
                } else {
                    action = weapon == 0 ? 9 : 11;
                }
                attackFrame = 1;
                return !autoAim;
            case -2:
            case 56:
                action = HIDING;
                hidden = true;
                return true;
            case 49:
            case 51:
                int w = weapon;
                do {
                    w = (w + (key == 51 ? 1 : 3)) % 4;
                } while (!weapons[w]);
                weapon = w;
                return true;
            default:
                return false;
        }
    }

    public final void selectWeapon(int w) {
        weapon = w;
    }

    public final int getWeapon() {
        return weapon;
    }

    public final int getHealth() {
        return health;
    }

    public final void setHealth(int h) {
        health = h;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public final int getEnergy() {
        return energy;
    }

    public final void setEnergy(int e) {
        energy = e;
    }

    public final int getMaxEnergy() {
        return maxEnergy;
    }

    /** Melee and ranged hits cost health alike; at 0 the player dies (action -1). */
    public final void damage(int amount, boolean ranged) {
        if (action == -1) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            health = 0;
            action = -1;
            attackFrame = 0;
            hidden = false;
            deathTime = System.currentTimeMillis();
        }
    }

    /** A hit breaks off the attack under way and drives the player out of hiding. */
    public final void flinch() {
        if (action > 0) {
            action = 0;
            attackFrame = 0;
            hidden = false;
        }
    }

    /** Heals by amount, up to max health; with withEnergy energy gains the same. */
    public final void restore(int amount, boolean withEnergy) {
        health = Math.min(health + amount, maxHealth);
        if (withEnergy) {
            energy = Math.min(energy + amount, maxEnergy);
        }
    }

    /** Refills the guns' energy. */
    public final void restock() {
        energy = maxEnergy;
    }

    public final void raiseMaxHealth(int amount) {
        maxHealth += amount;
    }

    /** Back on its feet with full health: alive, idle, not hiding (startZone's respawn). */
    public final void resetPose() {
        health = maxHealth;
        action = 0;
        attackFrame = 0;
        hidden = false;
    }

    /** Shows pose p (0 standing, 3 the zone-start stance) and ends any action under way. */
    public final void setPose(int p) {
        pose = p;
        action = 0;
        attackFrame = 0;
        hidden = false;
    }

    /** A new game: base maxima, full health and energy. */
    public final void resetStats() {
        maxHealth = BASE_HEALTH;
        maxEnergy = BASE_ENERGY;
        health = maxHealth;
        energy = maxEnergy;
    }

    public final long getDeathTime() {
        return deathTime;
    }

    public final void paint(Graphics g, int roomX, int roomY) {
        int row = pose;
        int column = 0;
        if (action == -1) {
            row = 6;
        } else if (hidden) {
            row = 2;
        } else if (action == 9 || action == 11) {
            row = 4;
            column = (attackFrame - 1) / 2;
        } else if (action == 6 || action == 16) {
            row = 5;
            column = (attackFrame - 1) / 2;
        } else if (walking) {
            row = 1;
            column = (walkFrame / 3) % 4;
        }
        g.drawRegion(sheet, column * CELL_W, row * CELL_H, CELL_W, CELL_H, getDirection() == 2 ? 2 : 0,
                getX() - roomX * 240, getY() - CELL_H - roomY * 320, 0);
    }
}
