/*
 * Exercises the rule checks by driving the client through keys: a login with a wrong password, a
 * registration with a name already in use, and a hand dealt from a fixed deck where following with
 * the wrong suit and then with two cards are both refused before one correct card is played. The
 * tests share the game canvas, its table and the original password in static fields and must run
 * in name order, since each begins on the screen the previous one left; ac_ alone needs no screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Faults the rules catch: a wrong password, a taken name, a follow that breaks the trump rule, a bad
 * card count.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Filled in by b_ once the table is reached; hand and pick read the cards through these two.
     */
    static CardGameCanvas game;
    static CardGameTable table;
    /**
     * The password the login screen held before a_ replaced it with a wrong one; b_ uses it to log
     * in for real.
     */
    static String password;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        Client.toMainMenu();
    }

    static Card[] hand() throws Exception {
        return (Card[]) Client.get(game, "handCards");
    }

    /** Moves the hand focus to the card with id and toggles it. */
    static void pick(int id) throws Exception {
        Card[] hand = hand();
        int at = -1;
        // Only the first table.seats[3].step cards are searched, the count still in hand; if the
        // id appears twice the last match wins, and no match fails the assert.
        for (int i = 0; i < table.seats[3].step; i++) {
            at = hand[i].getCardId() == id ? i : at;
        }
        assertTrue(at >= 0);
        // Keys -4 and -3 move the focus one card at a time toward the found index before -5 acts
        // on it.
        while (game.handPanel.focusIndex < at) {
            Client.key(-4);
        }
        while (game.handPanel.focusIndex > at) {
            Client.key(-3);
        }
        Client.key(-5);
    }

    @Test
    public void a_wrongPasswordIsRefusedByTheServer() throws Exception {
        LoginCanvas login = Client.toLogin();
        // Read before the wrong password overwrites it, so b_ can log in again later.
        password = (String) Client.get(login, "password");
        // Row 1 of the login form is the password field.
        enter(login, 1, "wrong1");
        Client.key(-6);
        ReconnectCanvas error = Client.dialog("错误");
        String[] lines = (String[]) Client.get(error, "wrappedLines");
        assertTrue(lines[0].length() > 0);
        Client.key(-7);
        Client.waitFor(MainCanvas.class);
        // The refused attempt still leaves the session id reading wrong1, and the saved password
        // must differ from it, or b_ could not log in with it.
        assertEquals("wrong1", UiHelper.session.getPlayerId());
        assertFalse(password.equals("wrong1"));
    }

    /**
     * Presses -2 until the focus reaches row, opens that row's text box with -5, sets the text,
     * confirms with 确定 and waits to be back on the login canvas.
     */
    static void enter(LoginCanvas login, int row, String text) throws Exception {
        while ((Integer) Client.get(login, "focusIndex") != row) {
            Client.key(-2);
        }
        Client.key(-5);
        TextBox box = Client.waitFor(TextBox.class);
        box.setString(text);
        Client.command("确定");
        Client.waitFor(LoginCanvas.class);
    }

    @Test
    public void ab_registeringATakenNameIsRefused() throws Exception {
        // From the main menu -5 opens the login canvas, and firing row 4 switches it into register
        // mode.
        Client.key(-5);
        LoginCanvas login = Client.waitFor(LoginCanvas.class);
        while ((Integer) Client.get(login, "focusIndex") != 4) {
            Client.key(-2);
        }
        Client.key(-5);
        assertTrue((Boolean) Client.get(login, "registerMode"));
        // Registers with the session's current player name, which the server already holds, so it
        // answers name taken; one -7 closes the error and a second leaves register mode on the
        // same canvas.
        enter(login, 0, UiHelper.session.getPlayerName());
        enter(login, 1, "abcdef");
        enter(login, 2, "nick");
        Client.key(-6);
        ReconnectCanvas error = Client.dialog("注册用户错误");
        assertEquals("name taken", ((String[]) Client.get(error, "wrappedLines"))[0]);
        Client.key(-7);
        assertSame(login, Client.waitFor(LoginCanvas.class));
        Client.key(-7);
        assertFalse((Boolean) Client.get(login, "registerMode"));
    }

    @Test
    public void ac_aNameWithAnAccentedLetterReadsBackAsSent() throws Exception {
        // The hosting messages send the seat's name with encodeText; the reply's name is read with
        // readString and matched against the seats.
        assertEquals("José 王", UiHelper.readString(UiHelper.encodeText("José 王"), 0));
    }

    @Test
    public void b_followingATrumpLeadNeedsATrumpAndOneCard() throws Exception {
        // Logs in with the password saved in a_, dismisses the 游戏快讯 notice and moves on to a card
        // table.
        LoginCanvas login = Client.waitFor(LoginCanvas.class);
        enter(login, 1, password);
        Client.key(-6);
        Client.dialog("游戏快讯");
        Client.key(-7);
        game = Client.toTable(Client.waitFor(GameRoomCanvas.class));
        table = (CardGameTable) Client.get(game, "table");
        // me 1..6 (suit 0) and 13..18 (suit 1); seat 1 leads 7 of suit 0, which it makes trump
        List<Integer> deck = new ArrayList<Integer>();
        // Flattened row by row into 54 ids, 0 to 53 each once (four rows of 12 and one of 6), and
        // handed to the table as nextDeck for the next deal.
        int[][] hands = {{1, 2, 3, 4, 5, 6, 13, 14, 15, 16, 17, 18}, {7, 8, 9, 10, 11, 12, 19, 20, 21, 22, 23, 24},
            {25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36}, {0, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47},
            {48, 49, 50, 51, 52, 53}};
        for (int[] h : hands) {
            for (int c : h) {
                deck.add(c);
            }
        }
        Client.table.nextDeck = deck;
        Thread.sleep(300);
        Client.key(Canvas.KEY_NUM0); // start
        // Polls until the table is in phase 3 with the call at index 3 and the seventh action
        // button visible.
        Client.waitUntil("my bid", new Client.Check() {
            public boolean ok() {
                return table.phase == 3 && game.callIndex == 3 && game.actionButtons[6].isVisible(); // bids shown last
            }
        });
        Client.key(Canvas.KEY_NUM0); // pass
        Client.waitUntil("my turn", new Client.Check() {
            public boolean ok() {
                // Waits for phase 5 with seat 3 current and pendingLead set before any card is
                // chosen.
                return table.phase == 5 && table.currentSeat == 3 && table.pendingLead;
            }
        });
        // mainColor 0 confirms suit 0 became trump, so card 13, from suit 1, breaks the follow
        // rule.
        assertEquals(0, game.mainColor);
        pick(13);
        Client.key(Canvas.KEY_NUM2);
        ReconnectCanvas error = Client.dialog("出牌错误");
        assertEquals("应当出主牌", ((String[]) Client.get(error, "wrappedLines"))[0]);
        Client.key(-7);
        Client.waitFor(CardGameCanvas.class);
        // The refused play leaves all 12 cards in hand.
        assertEquals(12, table.seats[3].step);
        pick(1);
        pick(2);
        Client.key(Canvas.KEY_NUM2);
        error = Client.dialog("出牌错误");
        // Two trump cards are refused for their count, so a single lead must be followed by a
        // single card.
        assertEquals("出牌张数不对", ((String[]) Client.get(error, "wrappedLines"))[0]);
        Client.key(-7);
        Client.waitFor(CardGameCanvas.class);
        pick(1);
        Client.key(Canvas.KEY_NUM2);
        // Success shows as the hand shrinking to 11, and card 1 must then be gone from the
        // remaining cards.
        Client.waitUntil("played", new Client.Check() {
            public boolean ok() {
                return table.seats[3].step == 11;
            }
        });
        for (int i = 0; i < 11; i++) {
            assertTrue(hand()[i].getCardId() != 1);
        }
    }
}
