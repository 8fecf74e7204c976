import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with its own game loop: once shown, a thread calls update() every frame and
 * repaints through render() while repaintNeeded is set.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    protected boolean repaintNeeded = false;
    private int frameDelay = 50;
    Thread thread;
    volatile boolean running = false;

    public abstract void update();

    public abstract void render(Graphics graphics);

    public abstract void onExit();

    public final void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    protected void showNotify() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            update();
            if (repaintNeeded) {
                repaint();
                serviceRepaints();
            }
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics graphics) {
        render(graphics);
    }

    // Ends the game: settings are saved by onExit, then the MIDlet is destroyed.
    public final void quit() {
        running = false;
        onExit();
        GameMidlet.instance.notifyDestroyed();
    }
}
