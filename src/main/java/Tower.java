import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 8).
public final class Tower extends Entity {
    public int state = 0;
    public int phase = 0;
    public boolean destroyed = false;
    public boolean active = false;
    public int health = 100;

    public Tower() {
    }

    public final void hit(boolean ranged) { }
    public final void update(int roomX, int roomY, int playerX, boolean hidden) { }
    public final void paint(Graphics g, int roomX, int roomY) { }
}
