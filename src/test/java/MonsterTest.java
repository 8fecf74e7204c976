/*
 * Tests monsters, the guardian, the cursor trap and the tower through GameDriver, each starting
 * from play so the shared fields game, player, left and floor are set before any other helper
 * runs. play clears the scene by setting every story flag, moving enemies far off screen and
 * exploding fires, then places the player 60 pixels into its 240-pixel room. tickUntil steps the
 * game until a named Integer field on an actor reaches a value and reports health lost on that
 * tick, while attack arms, selects and fires a weapon and lets it play out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Job 4: monsters, the guardian, the cursor trap and the tower fight the player in play. */
public class MonsterTest {
    private GameDriver game;
    private Player player;
    private int left;
    private int floor;

    /** Play in the zone with dialogs and enemies out of the way; the player at 60 in its room. */
    private void play(int zone) throws Exception {
        game = GameDriver.newGame();
        game.startZone(zone);
        Arrays.fill((boolean[]) game.get("storyFlags"), true);
        Enemy[] enemies = (Enemy[]) game.get("enemies");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].setPosition(-1000, -1000);
        }
        Sprite[] fires = (Sprite[]) game.get("fires");
        for (int i = 0; i < fires.length; i++) {
            fires[i].setExploded(true);
        }
        player = (Player) game.get("player");
        // Integer division rounds down to the room's left edge, for example x 500 gives 500 / 240
        // * 240 = 480, so left + 60 is 540.
        left = player.getX() / 240 * 240;
        floor = player.getY();
        player.setPosition(left + 60, floor);
    }

    /** Ticks until done says so; returns the health the player lost on the last tick. */
    private int tickUntil(Object actor, String field, int value) {
        // Capped at 200 ticks so a field that never reaches the value fails with an AssertionError
        // instead of looping forever.
        for (int i = 0; i < 200; i++) {
            // Health is read before each tick, so the result counts only the damage done on the
            // tick where the field matched.
            int before = player.getHealth();
            game.tick();
            if (((Integer) GameDriver.get(actor, field)).intValue() == value) {
                return before - player.getHealth();
            }
        }
        throw new AssertionError(field + " never reached " + value);
    }

    private void attack(int weapon, int direction) {
        // The weapon is granted first so selectWeapon has an owned weapon to pick.
        player.weapons[weapon] = true;
        player.selectWeapon(weapon);
        player.setDirection(direction);
        game.press(-5);
        // The 8 ticks give the attack time to land before the caller checks any state.
        game.ticks(8);
    }

    @Test
    public void monsterPatrolsThenFiresOnPhase2AndFallsWhenHealthIsGone() throws Exception {
        play(1);
        Monster monster = ((Monster[]) game.get("monsters"))[4];
        monster.reset();
        monster.setPatrol(30);
        monster.setPosition(left + 150, floor);
        // Hidden, the player does not draw fire, so ten ticks leave the monster patrolling in
        // state 1 and moved from its start.
        player.hidden = true;
        game.ticks(10);
        assertEquals(1, monster.state);
        assertTrue(monster.getX() != left + 150);
        player.hidden = false;
        // The tick that takes the monster to phase 2 costs exactly Monster.damage[1].
        assertEquals(Monster.damage[1], tickUntil(monster, "phase", 2));
        assertEquals(13, monster.state);
        // The shot lasts one tick: the next tick costs nothing.
        assertEquals(0, tickUntil(monster, "phase", 3));
        attack(2, 0);
        assertEquals(14, monster.state);
        tickUntil(monster, "state", 16);
        assertTrue(monster.dead);
    }

    @Test
    public void guardianBeatenInMeleeGivesTheKeyAndOpensTheDiary() throws Exception {
        play(2);
        Monster guardian = (Monster) game.get("guardian");
        guardian.setPosition(left + 45, floor);
        player.hasKey = false;
        // Up to 12 attacks, stopping once state 14 shows the guardian beaten.
        for (int i = 0; i < 12 && guardian.state != 14; i++) {
            attack(1, 2);
        }
        assertEquals(14, guardian.state);
        assertTrue(player.hasKey);
        // Its fall ends in state 15, which opens the task diary (8, read in 7).
        for (int i = 0; i < 100 && game.state() == 2; i++) {
            game.tick();
        }
        game.tick();
        assertEquals(7, game.state());
        assertTrue(guardian.dead);
    }

    @Test
    public void trapSetOffBySwingHurtsOnlyOnFrame5() throws Exception {
        play(1);
        Cursor cursor = (Cursor) game.get("cursor");
        cursor.setPosition(left + 77, floor - 48);
        attack(0, 0);
        assertEquals(3, cursor.state);
        assertTrue(cursor.armed);
        int health = player.getHealth();
        int lost = tickUntil(cursor, "frame", 5);
        // The whole 120 is lost on the tick the trap reaches frame 5.
        assertEquals(120, lost);
        assertEquals(health - 120, player.getHealth());
        assertTrue(cursor.frame == 5);
        tickUntil(cursor, "state", 0);
        // Health is unchanged after frame 5 until the trap returns to state 0, so the trap hurts
        // once.
        assertEquals(health - 120, player.getHealth());
    }

    @Test
    public void towerFiresLeftwardsAndIsDestroyedForTheKey() throws Exception {
        play(4);
        ((Mount) game.get("mount")).reset(-1000, -1000);
        Tower tower = (Tower) game.get("tower");
        tower.setPosition(left + 150, floor - 47);
        tower.active = true;
        tower.state = 3;
        // The tick that brings the tower to phase 4 costs 40 health.
        assertEquals(40, tickUntil(tower, "phase", 4));
        player.hasKey = false;
        for (int i = 0; i < 3; i++) {
            attack(2, 0);
        }
        assertTrue(tower.destroyed);
        assertEquals(4, tower.state);
        assertTrue(player.hasKey);
    }

    /** Armour blocks monster 0's shot (an odd draw), and monster 4 still takes its turn and fires. */
    @Test
    public void armourBlockingOneShotLetsTheNextMonsterFire() throws Exception {
        play(1);
        Monster[] monsters = (Monster[]) game.get("monsters");
        monsters[0].reset();
        monsters[0].setPosition(left + 150, floor);
        monsters[4].reset();
        monsters[4].setPosition(left + 180, floor);
        player.armored = true;
        // Every nextInt returns 1, the odd draw under which the armour blocks monster 0's shot.
        GameDriver.set(game.view, "random", new Random() {
            public int nextInt() {
                return 1;
            }
        });
        assertEquals(Monster.damage[1], tickUntil(monsters[0], "phase", 2));
        // Monster 4 reached phase 2 by the same tick, so its shot is what the player lost health
        // to.
        assertEquals(2, monsters[4].phase);
    }
}
