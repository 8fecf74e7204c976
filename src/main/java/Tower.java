import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Zone 4's tower, (x, y) the top-left of a 16 x 47 box. GameView makes it a target (active) after
 * dialog 16, and state 3 (set by dialog 16, or by a hit on an active tower) makes it fire: a
 * 45-tick cycle that runs while the player is in the tower's room and not hidden, whose phase 4
 * is the shot and lasts one tick. A hit that leaves no health destroys it: state 4, whose phase 1
 * (one tick) hands over the key.
 */
public final class Tower extends Entity {
    private static Image sheet;
    public int state = 0;
    public int phase = 0;
    public boolean destroyed = false;
    public boolean active = false;
    public int health = 100;
    private int ticks = 0;

    public Tower() {
        init(0, 0, 16, 47);
        if (sheet == null) {
            try {
                sheet = Image.createImage("/tow.png");
            } catch (Exception e) {
            }
        }
    }

    /** Called after GameView takes health off. */
    public final void hit(boolean ranged) {
        if (health <= 0) {
            destroyed = true;
            state = 4;
            phase = 0;
        } else if (active) {
            state = 3;
        }
    }

    public final void update(int roomX, int roomY, int playerX, boolean hidden) {
        if (state == 3) {
            if (!hidden && playerX / 240 == roomX && Collision.intersects(roomX * 240, roomY * 320, 240, 320, getX(), getY(), 16, 47)) {
                ticks++;
                if (ticks == 45) {
                    ticks = 0;
                }
                phase = ticks < 24 ? ticks / 6 : ticks == 24 ? 4 : 5;
            } else {
                ticks = 0;
                phase = 0;
            }
        } else if (state == 4 && phase < 2) {
            phase++;
        }
    }

    public final void paint(Graphics g, int roomX, int roomY) {
        // Columns: 0 stands, 1 firing, 2 the shot, 3 destroyed.
        int column = destroyed ? 3 : state == 3 ? (phase == 4 ? 2 : 1) : 0;
        g.drawRegion(sheet, column * 16, 0, 16, 47, 0, getX() - roomX * 240, getY() - roomY * 320, 0);
    }
}
