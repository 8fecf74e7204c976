import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds through MMAPI, one player per sound id, loaded from /&lt;id&gt;.wav. The static switch
 * silences every play call.
 */
public final class SoundManager {
    public static boolean enabled = true;
    private static final int[] ids = {2, 3, 4, 10, 11, 12, 13};
    private final Player[] players = new Player[14];
    public boolean loaded = false;

    public final void load() {
        for (int i = 0; i < ids.length; i++) {
            try {
                InputStream in = getClass().getResourceAsStream("/" + ids[i] + ".wav");
                players[ids[i]] = Manager.createPlayer(in, "audio/x-wav");
                players[ids[i]].realize();
                players[ids[i]].prefetch();
            } catch (Exception e) {
            }
        }
        loaded = true;
    }

    /**
     * start false stops the sound. restart false leaves a sound that is already playing alone.
     */
    public final void play(boolean start, int id, boolean restart) {
        Player player = players[id];
        if (!enabled || player == null) {
            return;
        }
        try {
            if (!start) {
                player.stop();
            } else if (restart || player.getState() != Player.STARTED) {
                player.stop();
                player.setMediaTime(0);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void vibrate(int ms) {
        Display.getDisplay(GameMidlet.instance).vibrate(ms);
    }
}
