import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A trap at /evn's position, (x, y) the top-left of a 17 x 48 box. It is armed while it sees the
 * player: the trap lies in the shown room, the player is in that room column and not hidden.
 * State 0 waits; GameView sets 1 to set it off, and the next update starts the strike (state 3),
 * which runs frames 0 to 7 and returns to 0. Frame 5 is the blow and lasts one tick.
 */
public final class Cursor extends Entity {
    /** Ticks each frame of the strike is shown. */
    private static final int[] frameTicks = {4, 4, 4, 4, 4, 1, 4, 4};
    private static Image sheet;
    public int state = 0;
    public boolean armed = false;
    public int frame = 0;
    private int ticks = 0;

    public Cursor(int x, int y) {
        init(x, y, 17, 48);
        if (sheet == null) {
            try {
                sheet = Image.createImage("/cur.png");
            } catch (Exception e) {
            }
        }
    }

    public final void update(int roomX, int roomY, int playerX, boolean hidden) {
        armed = !hidden && playerX / 240 == roomX && Collision.intersects(roomX * 240, roomY * 320, 240, 320, getX(), getY(), 17, 48);
        if (state == 1) {
            state = 3;
            frame = 0;
            ticks = 0;
        } else if (state == 3) {
            ticks++;
            if (ticks >= frameTicks[frame]) {
                ticks = 0;
                frame++;
                if (frame == frameTicks.length) {
                    frame = 0;
                    state = 0;
                }
            }
        }
    }

    public final void paint(Graphics g, int roomX, int roomY) {
        g.drawRegion(sheet, frame * 17, 0, 17, 48, 0, getX() - roomX * 240, getY() - roomY * 320, 0);
    }
}
