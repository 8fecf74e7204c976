import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OfferTest {
    private GameDriver game;
    private TrimpleGame offer;
    private Player player;

    private int offer(String field) {
        return ((Integer) GameDriver.get(offer, field)).intValue();
    }

    // A new game; dialog 21 is shown in play as its zone-4 trigger shows it, then answer 1 and
    // dialog 22 open the offer (painted in 19, keys in 18).
    private void offerInPlay() throws Exception {
        game = GameDriver.newGame();
        offer = (TrimpleGame) game.get("offerGame");
        player = (Player) game.get("player");
        game.view.dialog.show(21);
        GameDriver.set(game.view, "dialogId", new Integer(21));
        GameDriver.set(game.view, "state", new Integer(6));
        game.press(-7);
        game.press(49);
        game.press(-7);
        assertEquals(18, game.state());
    }

    // 5 starts a round; the slots rise, shuffle and settle while ticks run; right moves the cursor
    // onto (or off) the ball's slot, and 5 confirms.
    private void round(boolean win) {
        game.press(53);
        for (int i = 0; i < 5000 && offer("state") != 2; i++) {
            game.tick();
        }
        while ((offer("selectedSlot") == offer("targetSlot")) != win) {
            game.press(-4);
        }
        game.press(53);
        for (int i = 0; i < 50 && offer("subState") != 2; i++) {
            game.tick();
        }
    }

    /** Job 17 in play: 3 wins of 5 accept: energy up to 50, the offer accepted and saved. */
    @Test
    public void threeWinsAccept() throws Exception {
        offerInPlay();
        player.setEnergy(10);
        round(true);
        round(false);
        round(true);
        round(false);
        round(true);
        game.press(53);
        assertEquals(2, game.state());
        assertEquals(50, player.getEnergy());
        assertEquals(0, Storage.read("zonegame")[3]);
    }

    /** Fewer wins decline, which costs 20 health when the offer was met in play. */
    @Test
    public void twoWinsDeclineAndCostHealth() throws Exception {
        offerInPlay();
        int health = player.getHealth();
        round(true);
        round(false);
        round(false);
        round(true);
        round(false);
        game.press(53);
        assertEquals(2, game.state());
        assertEquals(health - 20, player.getHealth());
        assertEquals(Boolean.FALSE, game.get("offerAccepted"));
    }

    // Menu item 3 (the offer, accepted and saved) selected and opened from the menu.
    private void offerFromMenu() {
        Menu menu = (Menu) game.get("menu");
        for (int i = 0; i < 9 && menu.getSelected() != 3; i++) {
            game.press(-4);
        }
        game.press(-5);
        assertEquals(18, game.state());
        offer = (TrimpleGame) game.get("offerGame");
    }

    /** The main menu of a fresh game whose saved record has the offer accepted. */
    private void menuWithOfferAccepted() throws Exception {
        GameDriver.clearSettings();
        Storage.write("zonegame", new byte[] {1, 1, 1, 0});
        game = new GameDriver();
        game.startToMenu(false);
    }

    /** Once accepted (saved), menu item 3 opens the offer; -7 closes it back to the menu. */
    @Test
    public void menuItemOpensAndRightKeyCloses() throws Exception {
        menuWithOfferAccepted();
        offerFromMenu();
        game.press(-7);
        assertEquals(1, game.state());
        assertFalse(((Boolean) game.get("offerOpen")).booleanValue());
    }

    /** A player who watches the ball's slot and picks the column where it stopped wins every round. */
    @Test
    public void pickingTheColumnWhereTheBallsSlotStoppedWins() throws Exception {
        menuWithOfferAccepted();
        for (int played = 0; played < 6; played++) {
            offerFromMenu();
            for (int round = 0; round < 5; round++) {
                game.press(53);
                int ball = offer("targetSlot");
                for (int i = 0; i < 5000 && offer("state") != 2; i++) {
                    game.tick();
                }
                int column = ((int[]) GameDriver.get(offer, "slotPositions"))[ball] / 60 - 1;
                while (offer("selectedSlot") != column) {
                    game.press(-4);
                }
                game.press(53);
                assertEquals(Boolean.TRUE, GameDriver.get(offer, "lastWon"));
                for (int i = 0; i < 50 && offer("subState") != 2; i++) {
                    game.tick();
                }
            }
            game.press(53);
            game.runUntilState(1, 100);
        }
    }
}
