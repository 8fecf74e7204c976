import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 7).
public final class Enemy extends Entity {
    public static final int[] widths = {16, 16};
    public static final int[] heights = {48, 48};
    public static final int[] shotFrames = {2, 2};
    public static final int[] meleeFrames = {3, 3};
    public static final int[] soundFrames = {3, 3};
    public static final int[] damage = {5, 10, 15};
    public int state = 0;
    public int health = 30;
    public boolean dead = false;
    public boolean dying = false;
    public boolean active = false;
    public int frame = 0;
    public boolean knockback = false;
    public boolean piercing = false;
    public int counter = 0;
    public boolean[] flags = new boolean[4];

    public Enemy(int kind, int patrol) {
    }

    public final boolean update(int roomX, int roomY, int targetX, int targetY, boolean hidden, boolean armored) { return false; }
    public final void paint(Graphics g, int roomX, int roomY) { }
    public final void setType(int t) { }
    public final int getType() { return 0; }
    public final void setPatrol(int p) { }
    public final void setSpeed(int s) { }
    public final void setEnergy(int e) { }
    public final void reset() { }
    public final void kill(boolean ranged) { }
    public final void hit(boolean ranged) { }
    public final void halt() { }
}
