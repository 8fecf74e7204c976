/*
 * Drives a fresh GameDriver through zone changes: each test starts a zone, stands the player at a
 * zone marker, sends key codes and ticks frames until the expected screen state appears, then
 * checks the zone, task page, player and stored data; play must run before standAt, which reads
 * the player and markers it stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the end of each zone starts the next, up to the ending screen and back to the menu. */
public class ZoneTest {
    /**
     * Reassigned by play at the start of each test, so no state carries between tests.
     */
    private GameDriver game;
    private Player player;
    private Room[] markers;

    private void play(int zone) throws Exception {
        game = GameDriver.newGame();
        player = (Player) game.get("player");
        markers = (Room[]) game.get("zoneMarkers");
        game.startZone(zone);
    }

    // Stands the player in front of marker n, in its room.
    private void standAt(int n) {
        // Room indices are the pixel position divided by the 240 by 320 room size, so x 500 gives
        // roomX 2.
        player.setPosition(markers[n].getX() + 10, markers[n].getY() + 64);
        GameDriver.set(game.view, "roomX", Integer.valueOf(player.getX() / 240));
        GameDriver.set(game.view, "roomY", Integer.valueOf(player.getY() / 320));
    }

    // Runs frames until the diary opens (state 7), then closes it with -6.
    private void closeDiary() {
        // The 600-frame bound makes a diary that never opens fail the assert rather than hang.
        for (int i = 0; i < 600 && game.state() != 7; i++) {
            game.tick();
        }
        assertEquals(7, game.state());
        game.press(-6);
        game.untilPlay();
    }

    @Test
    public void withTheKeyAndBothSwitchesCutsceneOneTakesZoneTwoToThree() throws Exception {
        play(2);
        standAt(4);
        game.press(-1);
        standAt(5);
        game.press(-1);
        player.hasKey = true;
        int[] triggers = (int[]) game.get("storyTriggers");
        // One pixel past trigger 5, so the next tick finds the player beyond it.
        player.setX(triggers[5] + 1);
        game.tick();
        assertEquals(1, ((Integer) game.get("cutscene")).intValue());
        closeDiary();
        assertEquals(3, GameView.zone);
        assertEquals(3, ((DiaryPager) game.get("taskPager")).getTask());
        assertTrue(!player.hasKey);
    }

    @Test
    public void doorFifteenTakesZoneFourToFive() throws Exception {
        play(4);
        standAt(15);
        game.press(-1);
        closeDiary();
        assertEquals(5, GameView.zone);
        assertEquals(markers[14].getX() + 10, player.getX());
        assertEquals(10, ((DiaryPager) game.get("taskPager")).getTask());
    }

    @Test
    public void switchTwentyEightEndsTheGameAndAKeyReturnsToTheMenu() throws Exception {
        play(5);
        markers[28].setOpen(true);
        standAt(28);
        game.press(-1);
        // Bounded at 200 frames so a missing end screen fails the assert.
        for (int i = 0; i < 200 && game.state() != 14; i++) {
            game.tick();
        }
        assertEquals(14, game.state());
        game.press(-5);
        assertEquals(1, game.state());
        assertEquals(1, GameView.zone);
        // After the ending, the saved zone under "zonegame" is back to 1.
        assertEquals(1, Storage.read("zonegame")[0]);
        Menu menu = (Menu) game.get("menu");
        // Three moves down must reach entry 3.
        menu.move(true);
        menu.move(true);
        menu.move(true);
        assertEquals(3, menu.getSelected());
    }
}
