import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 5).
public final class TileMap {
    public TileMap(int width, int height, int columns, int rows) {
    }

    public final void reset(boolean full) { }
    public final void setRoom(int roomX, int roomY) { }
    public final int collide(int x, int y, int w, int h) { return 0; }
    public final int getWidth() { return 0; }
    public final void paint(Graphics g) { }
}
