import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 5).
public final class Room {
    public Sprite door;

    public Room(int x, int y, int target, boolean open, int value, int unused) {
        door = new Sprite(8, x, y);
    }

    public static int getFloorOffset() { return 0; }
    public final boolean contains(int px, int py) { return false; }
    public final int getTarget() { return -1; }
    public final boolean isOpen() { return false; }
    public final void setOpen(boolean b) { }
    public final int getX() { return 0; }
    public final int getY() { return 0; }
    public final int getWidth() { return 0; }
    public final void paint(Graphics g, int roomX, int roomY) { }
}
