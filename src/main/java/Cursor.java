import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 8).
public final class Cursor extends Entity {
    public int state = 0;
    public boolean armed = false;
    public int frame = 0;

    public Cursor(int x, int y) {
        init(x, y, 17, 48);
    }

    public final void update(int roomX, int roomY, int playerX, boolean hidden) { }
    public final void paint(Graphics g, int roomX, int roomY) { }
}
