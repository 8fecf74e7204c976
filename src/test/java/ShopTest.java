import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShopTest {
    private GameDriver game;
    private MessagePage shop;

    // Main menu, then item 1: the shop is painted (17) and takes the keys (16).
    private void openShop() throws Exception {
        game = new GameDriver();
        shop = (MessagePage) game.get("shop");
        game.startToMenu(false);
        Menu menu = (Menu) game.get("menu");
        for (int i = 0; i < 9 && menu.getSelected() != 1; i++) {
            game.press(-4);
        }
        assertEquals(1, menu.getSelected());
        game.press(-5);
        assertEquals(16, game.state());
    }

    private void back() {
        game.press(-7);
        assertEquals(1, game.state());
        assertEquals(0, ((Menu) game.get("menu")).page);
    }

    /** Job 16: confirm finds no SMS service and shows the manual page with the JAD's code and number. */
    @Test
    public void unpaidConfirmShowsTheManualPage() throws Exception {
        openShop();
        assertEquals(0, shop.getMode());
        game.press(-6);
        assertEquals(2, shop.getMode());
        String manual = GameDriver.get(shop, "tertiaryLines").toString();
        assertTrue(manual.indexOf("ZONE") >= 0 && manual.indexOf("1121") >= 0);
        back();
        assertEquals(0, shop.getMode());
    }

    /** A paid answer, set here by the test alone, shows the result page. */
    @Test
    public void paidConfirmShowsTheResultPage() throws Exception {
        openShop();
        shop.verified = true;
        game.press(-6);
        assertEquals(1, shop.getMode());
        back();
    }

    /** noSMS other than 0 in the descriptor: the NO-SMS page, where -6 sends nothing. */
    @Test
    public void noSmsShowsItsPage() throws Exception {
        GameDriver.boot();
        Attributes jad = ((Manifest) GameDriver.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        jad.putValue("noSMS", "1");
        try {
            openShop();
            assertEquals(3, shop.getMode());
            game.press(-6);
            assertEquals(3, shop.getMode());
            back();
            assertEquals(3, shop.getMode());
        } finally {
            jad.putValue("noSMS", "0");
            MessagePage.smsEnabled = true;
        }
    }

    /** A blank line at the top of a page's text: the lines after it are still drawn. */
    @Test
    public void pagesDrawTheLinesAfterABlankLine() throws Exception {
        openShop();
        String[] pages = {"primaryLines", "tertiaryLines", "secondaryLines"};
        int[] modes = {0, 2, 3};
        for (int page = 0; page < 3; page++) {
            ((Vector) GameDriver.get(shop, pages[page])).insertElementAt("", 0);
            GameDriver.set(shop, "state", Integer.valueOf(modes[page]));
            Graphics g = game.screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            shop.paint(g);
            // Rows 45 to 299 lie below the header and the blank line, above the labels.
            int[] text = new int[240 * 255];
            game.screen.getRGB(text, 0, 240, 0, 45, 240, 255);
            boolean drawn = false;
            for (int i = 0; i < text.length; i++) {
                drawn |= (text[i] & 0xFFFFFF) != 0;
            }
            assertTrue(pages[page], drawn);
        }
    }
}
