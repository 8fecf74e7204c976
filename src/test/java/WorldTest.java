import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    private static int room(GameDriver game, String axis) {
        return ((Integer) game.get(axis)).intValue();
    }

    /** Job 3: zone 1 starts in room (0, 0); the screen edge leads to the next room; walls block. */
    @Test
    public void newGameWalksIntoTheNextRoomAndWallsBlock() throws Exception {
        GameDriver game = GameDriver.newGame();
        Player player = (Player) game.get("player");
        assertEquals(64, player.getX());
        assertEquals(256, player.getY());
        assertEquals(0, room(game, "roomX"));
        assertEquals(0, room(game, "roomY"));

        player.setPosition(230, 256);
        game.tick();
        assertEquals(1, room(game, "roomX"));
        assertEquals(247, player.getX());
        assertTrue(player.canMoveRight);
        // Dialog 0 (enemy 0) opens past x 120; its last page closes on -7.
        for (int i = 0; i < 20 && game.state() == 6; i++) {
            game.press(-7);
        }
        assertEquals(2, game.state());

        // Row 0 room 3 is walled off at x 720.
        player.setPosition(705, 256);
        game.tick();
        assertFalse(player.canMoveRight);
        player.setPosition(736, 256);
        game.tick();
        assertFalse(player.canMoveLeft);
        assertTrue(player.canMoveRight);

        // Every marker stands on a floor with no wall at its landing point.
        Room[] markers = (Room[]) game.get("zoneMarkers");
        TileMap map = (TileMap) game.get("map");
        assertEquals(35, markers.length);
        for (int i = 0; i < markers.length; i++) {
            int feet = markers[i].getY() + Room.getFloorOffset() + 17;
            assertEquals("marker " + i, 256, feet % 320);
            if (feet / 320 != 5) {
                assertEquals("marker " + i, 0, map.collide(markers[i].getX() + 10, feet, 15, 47));
            }
        }
    }

    /** Job 5: switches 4 and 5, door 0 to the guardian's row, the key-locked door 22. */
    @Test
    public void upAtMarkersUsesSwitchesAndDoors() throws Exception {
        GameDriver game = GameDriver.newGame();
        Player player = (Player) game.get("player");
        Room[] markers = (Room[]) game.get("zoneMarkers");

        game.startZone(2);
        assertEquals(400, player.getX());
        player.setPosition(757, 256);
        game.press(-1);
        assertTrue(markers[4].isOpen());
        assertFalse(markers[5].isOpen());
        player.setPosition(885, 256);
        game.press(-1);
        assertTrue(markers[5].isOpen());
        assertEquals(2, game.state());

        player.setPosition(501, 256);
        game.press(-1);
        assertEquals(9, game.state());
        game.untilPlay();
        assertEquals(106, player.getX());
        assertEquals(576, player.getY());
        assertEquals(0, room(game, "roomX"));
        assertEquals(1, room(game, "roomY"));

        // Zone 5 starts at marker 14 (row 4); door 22 (row 6) opens only with the key.
        game.startZone(5);
        assertEquals(42, player.getX());
        assertEquals(4, room(game, "roomY"));
        player.setPosition(21, 2176);
        game.press(-1);
        assertFalse(markers[22].isOpen());
        assertEquals(2, game.state());
        player.hasKey = true;
        game.press(-1);
        assertTrue(markers[22].isOpen());
        game.press(-1);
        assertEquals(9, game.state());
        game.untilPlay();
        assertEquals(282, player.getX());
        assertEquals(1, room(game, "roomX"));
        assertEquals(6, room(game, "roomY"));
        assertTrue(markers[20].isOpen());
    }
}
