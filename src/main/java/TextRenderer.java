import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in one small system font and one colour, anchored at the top-left corner.
 */
public final class TextRenderer {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void drawString(Graphics g, String s, int x, int y) {
        int color = g.getColor();
        Font previous = g.getFont();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(previous);
        g.setColor(color);
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public static int getHeight() {
        return font.getHeight();
    }
}
