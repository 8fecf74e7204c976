import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    private GameDriver game;
    private Menu menu;

    private void start(boolean soundOn) throws Exception {
        GameDriver.clearSettings();
        game = new GameDriver();
        menu = (Menu) game.get("menu");
        game.startToMenu(soundOn);
    }

    // Presses key n times; every press must leave the menu taking input again (state 1).
    private void press(int key, int n) {
        for (int i = 0; i < n; i++) {
            game.press(key);
            assertEquals(1, game.state());
        }
    }

    // New game (item 0) until play, then -7 once the opening fade has ended.
    private void playThenPause() throws Exception {
        game.press(-5);
        game.runUntilState(2, 600);
        while (((Boolean) game.get("fading")).booleanValue()) {
            game.tick();
        }
        game.press(-7);
        assertEquals(1, game.state());
        assertEquals(0, menu.page);
    }

    /** Job 2: continue (zone 1) and the offer (not accepted) are skipped both ways. */
    @Test
    public void movingSkipsDisabledItems() throws Exception {
        start(false);
        press(-3, 1);
        assertEquals(7, menu.getSelected());
        press(-4, 3);
        assertEquals(2, menu.getSelected());
        press(54, 1);
        assertEquals(4, menu.getSelected());
    }

    /** Job 10: -7 in play opens the menu; left from new game reaches continue, which resumes play. */
    @Test
    public void pauseAndContinue() throws Exception {
        start(false);
        playThenPause();
        press(-3, 1);
        assertEquals(8, menu.getSelected());
        game.press(-5);
        assertEquals(2, game.state());
    }

    /** Job 12: paused, option 0 switches sound off, option 2 makes continue rebuild the zone. */
    @Test
    public void optionsSwitchSoundAndRebuild() throws Exception {
        start(true);
        playThenPause();
        press(-4, 2);
        press(-5, 1);
        assertEquals(2, menu.page);
        press(-5, 1);
        assertFalse(SoundManager.isEnabled());
        assertEquals(Boolean.TRUE, game.get("levelLoaded"));
        press(-2, 1);
        press(-5, 1);
        assertEquals(Boolean.FALSE, game.get("levelLoaded"));
        press(-7, 1);
        assertEquals(0, menu.page);
    }

    /** Job 13: help scrolls down to its last line and no further, and back to the top. */
    @Test
    public void helpScrolls() throws Exception {
        start(false);
        press(-4, 3);
        press(-5, 1);
        assertEquals(4, menu.page);
        press(-1, 1);
        assertEquals(0, GameDriver.get(menu, "scrollPos"));
        press(-2, 60);
        Object end = GameDriver.get(menu, "scrollPos");
        press(56, 1);
        assertEquals(end, GameDriver.get(menu, "scrollPos"));
        assertTrue(((Integer) end).intValue() > 0);
        press(50, ((Integer) end).intValue());
        assertEquals(0, GameDriver.get(menu, "scrollPos"));
        press(-7, 1);
        assertEquals(0, menu.page);
    }

    /** Job 14: -6 on the site page hands SiteURL to the emulator's platformRequest. */
    @Test
    public void siteOpensUrl() throws Exception {
        start(false);
        press(-3, 2);
        press(-5, 1);
        assertEquals(6, menu.page);
        final StringBuffer shown = new StringBuffer();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.append(text);
            }
        });
        press(-6, 1);
        // Headless MicroEmulator reports the request from a thread of its own.
        for (int i = 0; i < 100 && shown.indexOf(GameView.siteUrl) < 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(shown.toString(), shown.indexOf("http://127.0.0.1:8080/") >= 0);
    }

    /** Job 15: item 7 asks first, -7 declines. Not -6: quit() ends the emulator's only MIDlet. */
    @Test
    public void exitAsksFirst() throws Exception {
        start(false);
        press(-3, 1);
        press(-5, 1);
        assertEquals(7, menu.page);
        press(-7, 1);
        assertEquals(0, menu.page);
        assertEquals(7, menu.getSelected());
    }

    /** Job 11: sound off and a reached zone, saved on exit (onExit for -6), read back on restart. */
    @Test
    public void settingsSurviveRestart() throws Exception {
        start(true);
        press(-4, 2);
        press(-5, 1);
        press(-5, 1);
        press(-7, 1);
        GameView.zone = 3;
        press(-3, 3);
        press(-5, 1);
        assertEquals(7, menu.page);
        game.view.onExit();
        // A restarted MIDlet starts with fresh statics.
        SoundManager.setEnabled(true);
        GameView.zone = 0;
        game = new GameDriver();
        assertFalse(SoundManager.isEnabled());
        assertEquals(3, GameView.zone);
        menu = (Menu) game.get("menu");
        game.startToMenu(false);
        press(-3, 1);
        assertEquals(8, menu.getSelected());
    }

    /** Continue from a saved zone 3 shows room (0,0) with no enemy that zone 3 did not place. */
    @Test
    public void continueIntoZoneThreeShowsNoUnplacedEnemy() throws Exception {
        GameDriver.clearSettings();
        Storage.write("zonegame", new byte[] {3, 1, 1, 1});
        game = new GameDriver();
        menu = (Menu) game.get("menu");
        game.startToMenu(false);
        press(-3, 1);
        game.press(-5);
        game.untilPlay();
        assertEquals(0, ((Integer) game.get("roomX")).intValue() + ((Integer) game.get("roomY")).intValue());
        Enemy[] enemies = (Enemy[]) game.get("enemies");
        int[] unplaced = {0, 4, 20, 21, 22, 23, 24, 25, 26, 27};
        for (int i = 0; i < unplaced.length; i++) {
            Enemy e = enemies[unplaced[i]];
            assertFalse("enemy " + unplaced[i], Collision.intersects(0, 0, 240, 320, e.getX(), e.getY(), 16, 42));
        }
    }

    /** The ending (state 14) disables continue while it is selected: the selection moves on. */
    @Test
    public void endingLeavesNoDisabledSelection() throws Exception {
        start(false);
        playThenPause();
        press(-3, 1);
        GameDriver.set(game.view, "state", Integer.valueOf(14));
        game.press(-5);
        assertEquals(1, game.state());
        assertEquals(0, menu.getSelected());
    }

    /** Job 18: with sound off play starts no player; with sound on it does. */
    @Test
    public void soundPlaysOnlyWhenOn() throws Exception {
        start(false);
        Object[] players = (Object[]) GameDriver.get(GameView.sound, "players");
        GameView.sound.play(true, 12, true);
        assertNull(players[12]);
        SoundManager.setEnabled(true);
        GameView.sound.play(true, 12, true);
        assertNotNull(players[12]);
        GameView.sound.play(false, 12, true);
        assertNull(players[12]);
    }
}
