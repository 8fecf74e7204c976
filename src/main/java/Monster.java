import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 8).
public final class Monster extends Entity {
    public static final int[] damage = {10, 20, 30};
    public int state = 0;
    public int phase = 0;
    public boolean visible = false;
    public boolean dead = false;
    public boolean alerted = false;
    public boolean boss = false;
    public boolean escort = false;
    public int weaponType = 1;

    public Monster(int kind, boolean boss, int health, int armor, int patrol) {
    }

    public Monster(int kind, boolean boss, int health, int armor, boolean guardian) {
    }

    public final void update(int roomX, int roomY, int playerX, boolean hidden) { }
    public final void paint(Graphics g, int roomX, int roomY) { }
    public final int getHealth() { return 0; }
    public final void setHealth(int h) { }
    public final int getArmor() { return 0; }
    public final void setArmor(int a) { }
    public final void takeDamage(int amount) { }
    public final void kill(boolean ranged) { }
    public final void hit(boolean ranged) { }
    public final void reset() { }
    public final void setPatrol(int p) { }
}
