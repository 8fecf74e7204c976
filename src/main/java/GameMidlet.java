import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameView reads the application properties and makes platform requests through
 * instance.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private GameView view;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (view == null) {
            view = new GameView();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        view.onExit();
    }
}
