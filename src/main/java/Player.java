import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 6).
public final class Player extends Entity {
    public int action = 0;
    public int attackFrame = 0;
    public boolean[] weapons = new boolean[4];
    public boolean hidden = false;
    public boolean armored = false;
    public boolean hasKey = false;
    public boolean autoAim = false;
    public boolean canMoveLeft = true;
    public boolean canMoveRight = true;

    public Player() {
        init(0, 0, 15, 47);
    }

    public final boolean handleKey(int key) { return false; }
    public final void selectWeapon(int w) { }
    public final int getWeapon() { return 0; }
    public final int getHealth() { return 0; }
    public final void setHealth(int h) { }
    public final int getMaxHealth() { return 0; }
    public final int getEnergy() { return 0; }
    public final void setEnergy(int e) { }
    public final int getMaxEnergy() { return 0; }
    public final void damage(int amount, boolean ranged) { }
    public final void flinch() { }
    public final void restore(int amount, boolean full) { }
    public final void restock() { }
    public final void raiseMaxHealth(int amount) { }
    public final void resetPose() { }
    public final void setPose(int pose) { }
    public final void resetStats() { }
    public final long getDeathTime() { return 0; }
    public final void paint(Graphics g, int roomX, int roomY) { }
}
