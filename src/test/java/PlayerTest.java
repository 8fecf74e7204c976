import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
    private GameDriver game;
    private Player player;

    /** A new game from the menu, in play, with the story triggers spent and the player mid-room. */
    private void newGame() throws Exception {
        game = GameDriver.newGame();
        boolean[] flags = (boolean[]) game.get("storyFlags");
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        player = (Player) game.get("player");
        player.setPosition(((Integer) game.get("roomX")).intValue() * 240 + 100, player.getY());
    }

    /** Job 3: holding a direction walks and turns, a blocked side only turns; hiding; weapon keys. */
    @Test
    public void keysWalkHideAndSwitchWeapons() throws Exception {
        newGame();
        int x = player.getX();
        game.hold(-4, 10);
        assertEquals(x + 20, player.getX());
        assertEquals(0, player.getDirection());
        game.hold(52, 5);
        assertEquals(x + 10, player.getX());
        assertEquals(2, player.getDirection());
        player.canMoveRight = false;
        game.hold(-4, 1);
        assertEquals(x + 10, player.getX());
        assertEquals(0, player.getDirection());
        // A chest on screen just left of the player blocks walking left.
        ((Sprite[]) game.get("chests"))[0].setPosition(x - 20, player.getY() - 39);
        game.ticks(2);
        game.hold(52, 3);
        assertEquals(x + 10, player.getX());

        game.press(-2);
        assertTrue(player.hidden);
        game.hold(-4, 3);
        assertEquals(x + 10, player.getX());
        game.press(-1);
        assertFalse(player.hidden);
        assertEquals(0, player.action);

        // '3' steps to the next weapon owned, skipping weapon 1; '1' steps back.
        player.weapons[2] = true;
        game.press(51);
        assertEquals(2, player.getWeapon());
        game.press(51);
        assertEquals(0, player.getWeapon());
        game.press(49);
        assertEquals(2, player.getWeapon());
    }

    /** Job 4: a swing and a shot land once each through GameView's hit code; so does a shot GameView starts. */
    @Test
    public void swingAndShotLandOnAnEnemyOnce() throws Exception {
        newGame();
        Enemy[] enemies = (Enemy[]) game.get("enemies");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].setPosition(-100, -100);
        }
        Enemy enemy = enemies[6];
        enemy.setPosition(player.getX() + 15, player.getY() - 42);
        enemy.health = 100;
        enemy.dead = false;
        enemy.active = true;
        enemy.state = 0;
        player.setDirection(0);

        game.press(-5);
        assertEquals(9, player.action);
        game.ticks(12);
        assertEquals(90, enemy.health);
        assertEquals(0, player.action);

        enemy.setPosition(player.getX() + 25, player.getY() - 42);
        enemy.active = true;
        player.weapons[2] = true;
        player.selectWeapon(2);
        int energy = player.getEnergy();
        game.press(53);
        game.ticks(12);
        assertEquals(50, enemy.health);
        assertEquals(energy - 10, player.getEnergy());

        // Dialog results set action 6 themselves after entering the dialog (setPose(0)).
        player.setPose(0);
        player.action = 6;
        enemy.active = true;
        game.ticks(12);
        assertEquals(10, enemy.health);
        assertEquals(energy - 10, player.getEnergy());
        assertEquals(0, player.action);
    }

    /** Job 4: damage lowers health, death at 0, the zone comes back 4 s later with the player whole. */
    @Test
    public void deathRespawnsTheZoneAfterFourSeconds() throws Exception {
        newGame();
        // Dying in zone 2: only zone 1's respawn also runs resetStats.
        GameView.zone = 2;
        int max = player.getMaxHealth();
        player.damage(60, true);
        game.tick();
        assertEquals(max - 60, player.getHealth());
        player.damage(max, false);
        assertEquals(-1, player.action);
        long died = player.getDeathTime();
        player.damage(10, true);
        assertEquals(died, player.getDeathTime());
        game.hold(-4, 5);
        assertEquals(2, game.state());
        Thread.sleep(4100);
        game.tick();
        assertEquals(3, game.state());
        for (int i = 0; i < 200 && game.state() != 2; i++) {
            game.tick();
        }
        assertEquals(2, game.state());
        assertEquals(0, player.action);
        assertEquals(max, player.getHealth());
    }

    /** Job 6: a crystal heals only while hurt, capped at max; an energy marker likewise. */
    @Test
    public void crystalAndMarkerFillUpToTheirMaxima() throws Exception {
        newGame();
        Sprite crystal = ((Sprite[]) game.get("crystals"))[1];
        crystal.setPosition(player.getX(), player.getY() - 17);
        crystal.hidden = false;
        crystal.onScreen = true;
        game.tick();
        assertFalse(crystal.hidden);
        player.setHealth(player.getMaxHealth() - 20);
        crystal.onScreen = true;
        game.tick();
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue(crystal.hidden);

        Sprite marker = ((Sprite[]) game.get("markers"))[0];
        marker.setPosition(player.getX(), player.getY() - 12);
        marker.dead = false;
        marker.onScreen = true;
        player.setEnergy(player.getMaxEnergy() - 30);
        game.tick();
        assertEquals(player.getMaxEnergy(), player.getEnergy());
    }
}
