import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sounds through MMAPI, loaded from /&lt;id&gt;.wav. A player ends (and is closed) when its sound
 * stops, so each play starts a new one. The static switch silences every play call.
 */
public final class SoundManager implements PlayerListener {
    public static boolean enabled = true;
    private static final int[] ids = {2, 3, 4, 10, 11, 12, 13};
    private final byte[][] sounds = new byte[14][];
    // The player of each sound while it plays; null once it has ended.
    private final Player[] players = new Player[14];
    public boolean loaded = false;

    public final void load() {
        for (int i = 0; i < ids.length; i++) {
            try {
                sounds[ids[i]] = ResourceLoader.loadBytes("/" + ids[i] + ".wav");
            } catch (Exception e) {
            }
        }
        loaded = true;
    }

    /**
     * start false stops the sound. restart false leaves a sound that is still playing alone.
     */
    public final synchronized void play(boolean start, int id, boolean restart) {
        if (start && (!enabled || sounds[id] == null || (players[id] != null && !restart))) {
            return;
        }
        try {
            if (players[id] != null) {
                players[id].close();
                players[id] = null;
            }
            if (start) {
                Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
                player.addPlayerListener(this);
                players[id] = player;
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] == player) {
                    players[i] = null;
                }
            }
        }
    }

    public final synchronized void stop() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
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
