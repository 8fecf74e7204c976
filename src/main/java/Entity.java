/**
 * Base of the moving actors: a position in map pixels, a size and a facing. Direction 2 faces left
 * (drawn mirrored); any other value faces right.
 */
public class Entity {
    private int x;
    private int y;
    private int width;
    private int height;
    private int direction = 0;

    public final void init(int newX, int newY, int w, int h) {
        x = newX;
        y = newY;
        width = w;
        height = h;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int newX) {
        x = newX;
    }

    public final void setY(int newY) {
        y = newY;
    }

    public final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getDirection() {
        return direction;
    }

    public final void setDirection(int newDirection) {
        direction = newDirection;
    }
}
