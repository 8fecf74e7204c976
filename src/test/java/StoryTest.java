import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StoryTest {
    private GameDriver game;

    // A new game, then the player is put between story triggers 1 and 2 of row 0, where zone 1
    // asks dialog 1 (the dodge exercise); -7 leads on to its answers.
    private void meetDodgePrompt() throws Exception {
        game = GameDriver.newGame();
        int[] triggers = (int[]) game.get("storyTriggers");
        ((Player) game.get("player")).setPosition((triggers[1] + triggers[2]) / 2, 256);
        game.tick();
        assertEquals(6, game.state());
        assertEquals(1, game.get("dialogId"));
        game.press(-7);
    }

    // True when the diary's marker column (x 7..16) holds the green check mark on visible row.
    private boolean checkedRow(int row) {
        int pitch = TextRenderer.getHeight() + 1;
        int[] pixels = new int[10 * pitch];
        game.screen.getRGB(pixels, 0, 10, 7, 76 + row * pitch, 10, pitch);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0x00FF00) {
                return true;
            }
        }
        return false;
    }

    /** Job 7: answer 2 to dialog 1 starts the dodge exercise. */
    @Test
    public void secondAnswerStartsTheDodgeExercise() throws Exception {
        meetDodgePrompt();
        game.press(50);
        assertEquals(2, game.state());
        assertEquals(Boolean.TRUE, game.get("dodgeActive"));
    }

    /**
     * Jobs 7-9: answer 3 chains dialog 2, which gives weapon 1 and checks diary entry 1; the diary
     * shows it, scrolls and closes; once enemy 0 falls too, task 1 is complete and zone 2 opens on
     * its diary page.
     */
    @Test
    public void trainingAndEnemy0EndZone1() throws Exception {
        meetDodgePrompt();
        game.press(51);
        assertEquals(2, game.get("dialogId"));
        game.press(-7);
        game.press(-7);
        assertEquals(2, game.state());
        assertTrue(((Player) game.get("player")).weapons[1]);
        DiaryPager taskPager = (DiaryPager) game.get("taskPager");
        assertEquals(1, taskPager.getEntryState(1));

        game.press(-6);
        assertEquals(7, game.state());
        Vector lines = (Vector) GameDriver.get(taskPager, "lines");
        int entry1 = 1;
        while (!lines.elementAt(entry1).toString().startsWith("#")) {
            entry1++;
        }
        assertFalse(checkedRow(0));
        assertTrue(checkedRow(entry1));
        game.press(-2);
        assertEquals(1, GameDriver.get(taskPager, "scrollPos"));
        game.press(-6);
        assertEquals(2, game.state());
        assertEquals(0, GameDriver.get(taskPager, "scrollPos"));
        assertEquals(1, GameView.zone);

        // Enemy 0 falls as a lethal hit makes it fall.
        ((Enemy[]) game.get("enemies"))[0].kill(false);
        for (int i = 0; i < 100 && GameView.zone == 1; i++) {
            game.tick();
        }
        assertEquals(2, GameView.zone);
        assertEquals(2, taskPager.getTask());
        assertEquals(7, game.state());
    }
}
