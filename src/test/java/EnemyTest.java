/*
 * Runs real frames of a new game through GameDriver and checks enemy behaviour by reading and
 * setting private fields by reflection. play() parks every enemy and monster and explodes every
 * fire, so only actors the test places act; untilAttackFrame() ticks to a chosen attack frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    private GameDriver game;
    private Enemy[] enemies;
    private Player player;

    /** A new game, then zone set up as a restart does; the player at x 100 of room (0, row). */
    private void play(int zone, int row) throws Exception {
        // newGame() already ends in play in zone 1, so only other zones need startZone().
        game = GameDriver.newGame();
        if (zone != 1) {
            game.startZone(zone);
        }
        enemies = (Enemy[]) game.get("enemies");
        player = (Player) game.get("player");
        // Only the actors a test places take part.
        Monster[] monsters = (Monster[]) game.get("monsters");
        Sprite[] fires = (Sprite[]) game.get("fires");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].setPosition(-100, -100);
        }
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].setPosition(-100, -100);
        }
        for (int i = 0; i < fires.length; i++) {
            fires[i].setExploded(true);
        }
        // Row 0 gives y 256, which is 214 + 42, the bottom of a 42-pixel-tall enemy that place()
        // puts at y 214.
        player.setPosition(100, row * 320 + 256);
        GameDriver.set(game.view, "roomX", new Integer(0));
        GameDriver.set(game.view, "roomY", new Integer(row));
    }

    private Enemy place(int i, int x, int state, boolean shooter) {
        Enemy e = enemies[i];
        e.setPosition(x, 214);
        e.state = state;
        e.flags[1] = shooter;
        e.reset();
        return e;
    }

    /** Ticks until the enemy's attack frame; returns the player's health just before that tick. */
    private int untilAttackFrame(Enemy e, int attack, int attackFrame) {
        for (int i = 0; i < 200; i++) {
            // Read before tick(), so the value returned is the health just before the tick that
            // reached the frame; callers compare it with the health after to get that one tick's
            // damage.
            int before = player.getHealth();
            game.tick();
            if (e.state == attack && e.frame == attackFrame) {
                return before;
            }
        }
        throw new AssertionError("no attack frame");
    }

    @Test
    public void huntersShootFromRangeAndStrikeOnlyUpClose() throws Exception {
        play(1, 0);
        Enemy shooter = place(6, 200, 12, true);
        // At x 200 the shooter is 100 pixels from the player at x 100, and its shot frame costs
        // damage[2].
        int before = untilAttackFrame(shooter, 6, Enemy.shotFrames[0]);
        assertEquals(before - Enemy.damage[2], player.getHealth());
        shooter.setPosition(-100, -100);
        Enemy fighter = place(7, 170, 12, false);
        // At x 170 the fighter starts 70 pixels away and must be within 20 when its strike costs
        // 5.
        before = untilAttackFrame(fighter, 13, Enemy.meleeFrames[0]);
        assertEquals(before - 5, player.getHealth());
        assertTrue(Math.abs(player.getX() - fighter.getX()) <= 20);
        // The player steps out of reach as the next strike starts: it is broken off.
        untilAttackFrame(fighter, 13, 1);
        // Moved to x 160 at frame 1 of a strike, the player is out of reach, and one tick later
        // the fighter is back in state 12.
        player.setX(160);
        game.tick();
        assertEquals(12, fighter.state);
    }

    @Test
    public void aHiddenPlayerIsNotSeen() throws Exception {
        play(1, 0);
        Enemy fighter = place(7, 130, 12, false);
        fighter.setPatrol(10);
        // -2 hides the player; for 100 ticks the fighter must stay in state 12 within 12 pixels of
        // 130, where it was placed.
        game.press(-2);
        assertTrue(player.hidden);
        for (int i = 0; i < 100; i++) {
            game.tick();
            assertTrue(fighter.state == 12 && Math.abs(fighter.getX() - 130) <= 12);
        }
    }

    @Test
    public void enemyZeroTakesHitsDiesAndStaysDead() throws Exception {
        play(1, 0);
        Enemy e = place(0, 112, 0, false);
        for (int i = 0; i < 3; i++) {
            assertEquals(30 - 10 * i, e.health);
            // Each press and 8 ticks is one hit of 10: health runs 30, 20, 10, and the third hit
            // puts the enemy in state 14.
            game.press(-5);
            game.ticks(8);
        }
        assertEquals(14, e.state);
        // State 14 must turn into 15 within 12 ticks; 50 more ticks must leave it dead in state
        // -1.
        for (int i = 0; i < 12 && e.state == 14; i++) {
            game.tick();
        }
        assertEquals(15, e.state);
        assertTrue(e.dead);
        game.ticks(50);
        assertTrue(e.dead);
        assertEquals(-1, e.state);
    }

    @Test
    public void enemyTenLeavingAfterDialogNineMovesPlayToZoneFour() throws Exception {
        play(3, 0);
        Enemy e = place(10, 150, 0, true);
        e.counter = 0;
        // Counter 0 and state 21 start it leaving directly; the loop stops as soon as the zone
        // changes, after at most 100 ticks.
        e.state = 21;
        for (int i = 0; i < 100 && GameView.zone == 3; i++) {
            game.tick();
        }
        assertEquals(-1, e.state);
        assertEquals(4, GameView.zone);
    }

    /** Zone 4, row 2: the mount stands 170 pixels left of the player and dialog 14 opens. */
    private Mount mountAsks() throws Exception {
        play(4, 2);
        Mount mount = (Mount) game.get("mount");
        player.setX(200);
        // x 30 is 170 pixels left of the player at 200; y 854 is 2 * 320 + 214, place()'s y moved
        // down to row 2.
        mount.reset(30, 2 * 320 + 214);
        game.tick();
        assertEquals(6, game.state());
        assertEquals(new Integer(14), game.get("dialogId"));
        for (int i = 0; i < 5; i++) {
            game.press(-7);
        }
        return mount;
    }

    @Test
    public void mountAnsweredNoHoldsThenFightsAndFallsToShots() throws Exception {
        Mount mount = mountAsks();
        game.press(50);
        assertEquals(2, game.state());
        for (int i = 0; i < 60 && mount.state != 4; i++) {
            game.tick();
        }
        assertEquals(4, mount.state);
        assertTrue(mount.holding);
        // Piece set 0 plays its two frames of 4 ticks once, then phase 2 holds set 1.
        game.ticks(6);
        assertEquals(1, mount.phase);
        game.tick();
        assertEquals(2, mount.phase);
        // Weapon 2 takes 40 a shot from its 200.
        for (int i = 0; i < 5; i++) {
            // Hit points run 200, 160, 120, 80, 40; the fifth shot leaves 0 and finishes the
            // mount.
            assertEquals(200 - 40 * i, mount.hitPoints);
            game.press(-5);
            game.ticks(8);
        }
        assertTrue(mount.finished);
        assertEquals(5, mount.state);
        for (int i = 0; i < 20 && mount.state == 5; i++) {
            game.tick();
        }
        assertEquals(6, mount.state);
        assertTrue(mount.enemy.dead);
    }

    @Test
    public void mountAnsweredYesShootsThePlayer() throws Exception {
        Mount mount = mountAsks();
        game.press(49);
        assertEquals(new Integer(15), game.get("dialogId"));
        assertEquals(3, mount.state);
        for (int i = 0; i < 5 && game.state() == 6; i++) {
            game.press(-7);
        }
        assertEquals(2, game.state());
        int before = 0;
        do {
            // A shot frame can leave health unchanged, so the search repeats until one changes it,
            // and that one must cost 20.
            before = untilAttackFrame(mount.enemy, 6, Enemy.shotFrames[0]);
        } while (player.getHealth() == before);
        assertEquals(before - 20, player.getHealth());
    }
}
