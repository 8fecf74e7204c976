/*
 * Starts with cleared settings and checks that a fresh run reaches menu page 9 first, and then,
 * after -7, page 0 with sound left off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Job 1: splash, sound question, loading bar, main menu. */
    @Test
    public void splashSoundQuestionAndLoaderLeadToTheMainMenu() throws Exception {
        GameDriver.clearSettings();
        GameDriver game = new GameDriver();
        Menu menu = (Menu) game.get("menu");
        game.runUntilState(1, 600);
        assertEquals(9, menu.page);
        game.press(-7);
        // The -7 answer passes back through state -1 or 0 before the menu comes again.
        assertTrue(game.state() == -1 || game.state() == 0);
        game.runUntilState(1, 600);
        assertEquals(0, menu.page);
        assertEquals(false, SoundManager.isEnabled());
    }
}
