import javax.microedition.lcdui.Graphics;

/**
 * A zone marker: a 32 x 64 door or switch standing on the floor, read from /dp. (x, y) is its
 * top-left in map pixels, normally y = floor - 64. target is the marker a door leads to (-1 for a
 * switch). door is the marker's kind 8 sprite above it (setFrame: 0 hidden, 1 static, 2 bobbing).
 */
public final class Room extends Entity {
    private static final int WIDTH = 32;
    private static final int HEIGHT = 64;
    public Sprite door;
    private final int target;
    private boolean open;

    // value and unused are read from /dp and passed through; nothing uses them.
    public Room(int x, int y, int target, boolean open, int value, int unused) {
        init(x, y, WIDTH, HEIGHT);
        this.target = target;
        this.open = open;
        door = new Sprite(8, x + 10, y - 16);
    }

    /**
     * GameView lands a player at a marker's y + getFloorOffset() + 17, which is the floor for a
     * 64-pixel marker standing on it.
     */
    public static int getFloorOffset() {
        return 47;
    }

    public final boolean contains(int px, int py) {
        return px >= getX() && px < getX() + WIDTH && py >= getY() && py < getY() + HEIGHT;
    }

    public final int getTarget() {
        return target;
    }

    public final boolean isOpen() {
        return open;
    }

    public final void setOpen(boolean b) {
        open = b;
    }

    // A frame (green when open, red when closed) and the door sprite, when in the shown room.
    public final void paint(Graphics g, int roomX, int roomY) {
        if (!Collision.intersects(roomX * 240, roomY * 320, 240, 320, getX(), getY() - 16, WIDTH, HEIGHT + 16)) {
            return;
        }
        g.setColor(open ? 0x40a040 : 0xa04040);
        g.drawRect(getX() - roomX * 240, getY() - roomY * 320, WIDTH - 1, HEIGHT - 1);
        door.paint(g, roomX, roomY);
    }
}
