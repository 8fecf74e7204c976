import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator (once per JVM, with the JAD's properties and an
 * in-memory record store) and drives a GameView as the game loop and a user do: key presses and
 * releases, update(), and render() into a 240 x 320 image.
 */
final class GameDriver {
    final GameView view;
    final Image screen;
    private final Graphics graphics;

    /** A fresh GameView, as after a restart of the MIDlet; the record store is kept. */
    GameDriver() throws Exception {
        boot();
        view = new GameView();
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
    }

    static void boot() throws Exception {
        if (GameMidlet.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                    "--propertiesjad", "zonegame.jad", "GameMidlet"});
            GameCanvas shown = null;
            while (shown == null || shown.thread == null) {
                Thread.sleep(20);
                shown = (GameCanvas) javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).getCurrent();
            }
            // The shown game's own loop is stopped, so the driver alone runs update() and render().
            shown.running = false;
            shown.thread.join();
        }
    }

    static void clearSettings() throws Exception {
        boot();
        try {
            RecordStore.deleteRecordStore("zonegame");
        } catch (Exception e) {
        }
    }

    /** One frame of the game loop. */
    void tick() {
        view.update();
        if (view.repaintNeeded) {
            view.render(graphics);
        }
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** Presses a key for one frame, then releases it and runs one more frame. */
    void press(int key) {
        view.keyPressed(key);
        tick();
        view.keyReleased(key);
        tick();
    }

    /** Holds a key down for n frames. */
    void hold(int key, int n) {
        view.keyPressed(key);
        ticks(n);
        view.keyReleased(key);
    }

    /** Runs frames (20 ms apart, for the timed splash and loader) until the game reaches state. */
    void runUntilState(int wanted, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames && state() != wanted; i++) {
            tick();
            Thread.sleep(20);
        }
        if (state() != wanted) {
            throw new AssertionError("state " + state() + " instead of " + wanted);
        }
    }

    /** Job 1: splash, the sound question answered with -6 (on) or -7 (off), loader, main menu. */
    void startToMenu(boolean soundOn) throws InterruptedException {
        runUntilState(1, 600);
        press(soundOn ? -6 : -7);
        runUntilState(1, 600);
    }

    /** A new game from the menu (item 0), sound off, settings cleared; returns in play. */
    static GameDriver newGame() throws Exception {
        clearSettings();
        GameDriver game = new GameDriver();
        game.startToMenu(false);
        game.press(-5);
        game.untilPlay();
        return game;
    }

    /** Runs frames until play (state 2) takes keys again, that is until a fade has ended. */
    void untilPlay() {
        for (int i = 0; i < 200 && (state() != 2 || ((Boolean) get("fading")).booleanValue()); i++) {
            tick();
        }
        if (state() != 2) {
            throw new AssertionError("state " + state() + " instead of play");
        }
    }

    /** Sets a zone up from scratch, as a death or a continue does. */
    void startZone(int zone) {
        GameView.zone = zone;
        set(view, "state", Integer.valueOf(3));
        view.repaintNeeded = true;
        untilPlay();
    }

    int state() {
        return ((Integer) get("state")).intValue();
    }

    Object get(String name) {
        return get(view, name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
