import javax.microedition.lcdui.Graphics;

// SKELETON: to be written (issue 4).
public final class Menu {
    public int page = 9;
    public int option = 0;
    public int transition = 0;

    public Menu(int width, int height, boolean fullScreen) {
    }

    public final void move(boolean forward) { }
    public final int getSelected() { return 0; }
    public final void enterPage() { }
    public final void toggleOption() { }
    public final void moveOption(boolean down) { }
    public final boolean scroll(boolean down) { return false; }
    public final void setItemEnabled(int item, boolean enabled) { }
    public final void reset() { }
    public final void paint(Graphics g) { }
}
