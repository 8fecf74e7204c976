import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The one map of every zone, read from /map: two ints (width and height in tiles), then one byte
 * per tile, row by row: 0 air, 1 floor, 2 wall. A room is one screen of tiles; rows of rooms are
 * joined only by doors, so only walls matter for walking. Outside the map counts as wall.
 */
public final class TileMap {
    private static final int WALL = 2;
    private final int screenWidth;
    private final int screenHeight;
    private final int columns;
    private final int rows;
    private final int tileSize;
    private int mapColumns;
    private int mapRows;
    private byte[] tiles;
    private int roomX = 0;
    private int roomY = 0;

    public TileMap(int width, int height, int columns, int rows) {
        screenWidth = width;
        screenHeight = height;
        this.columns = columns;
        this.rows = rows;
        tileSize = width / columns;
        load();
    }

    private void load() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map"));
            mapColumns = in.readInt();
            mapRows = in.readInt();
            tiles = new byte[mapColumns * mapRows];
            in.readFully(tiles);
            in.close();
        } catch (Exception e) {
        }
    }

    // Back to the first room; full also reads the map again.
    public final void reset(boolean full) {
        if (full) {
            load();
        }
        roomX = 0;
        roomY = 0;
    }

    public final void setRoom(int roomX, int roomY) {
        this.roomX = roomX;
        this.roomY = roomY;
    }

    private int tileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= mapColumns * tileSize || py >= mapRows * tileSize) {
            return WALL;
        }
        return tiles[(py / tileSize) * mapColumns + px / tileSize];
    }

    /**
     * The box (x, y - h, w, h), y being the feet: 1 when a wall touches its right side (blocks
     * moving right), 2 when one touches its left side (blocks moving left), else 0.
     */
    public final int collide(int x, int y, int w, int h) {
        if (wallAlong(x + w, y, h)) {
            return 1;
        }
        if (wallAlong(x - 1, y, h)) {
            return 2;
        }
        return 0;
    }

    // Whether any tile of pixel column px between y - h and y - 1 is a wall.
    private boolean wallAlong(int px, int y, int h) {
        for (int ty = (y - h) / tileSize; ty <= (y - 1) / tileSize; ty++) {
            if (tileAt(px, ty * tileSize) == WALL) {
                return true;
            }
        }
        return false;
    }

    public final int getWidth() {
        return mapColumns * tileSize;
    }

    // The shown room's tiles as flat colours: floor brown, wall grey, air left as it is.
    public final void paint(Graphics g) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int kind = tileAt(roomX * screenWidth + c * tileSize, roomY * screenHeight + r * tileSize);
                if (kind != 0) {
                    g.setColor(kind == WALL ? 0x707070 : 0x806040);
                    g.fillRect(c * tileSize, r * tileSize, tileSize, tileSize);
                }
            }
        }
    }
}
