/*
 * Drives one client through a whole game against three robots on a fixed deck by pressing keys on
 * the PokerCanvas and reading the GameState behind it. The tests run in name order and share the
 * static canvas and model set up once in start, so each picks up the table exactly where the one
 * before left it; running one alone or renaming one out of order breaks the chain. indexOf and
 * goTo turn card codes into hand positions and arrow presses, playMyTurn plays any card the
 * table's checks accept, and pixel samples the painted canvas.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One client at a table with three robots, through a whole game and the start of the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Captured once in start and used by every test; they stay valid only while this one table
     * session lasts, which the game restart in k_ does not end.
     */
    static PokerCanvas canvas;
    static GameState model;

    @BeforeClass
    public static void start() throws Exception {
        // seat 0 (the client) gets both clubs twos (13 and 65) and leads; deck order otherwise
        List<Integer> deck = Table.orderedDeck();
        deck.set(0, 65);
        deck.set(65, 0);
        Table.start(deck);
        // KEY_NUM5 is pressed only after the room reports a seat, and the shared fields are read
        // only once the PokerCanvas is on screen.
        assertTrue(Table.waitFor(() -> Table.room.seat >= 0));
        Table.room.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Table.waitFor(() -> Table.current() instanceof PokerCanvas));
        canvas = Table.room.pokerCanvas;
        model = (GameState) Table.room.gameState;
    }

    static void press(int key) {
        Table.press(key);
    }

    /**
     * Scans only the first itemCount entries of model.deck, matching by value; returns -1 when the
     * code is not in the hand, in which case goTo never reaches it and fails its assertion after
     * 80 presses.
     */
    static int indexOf(int code) {
        for (int i = 0; i < canvas.handRow.itemCount; i++) {
            if (model.deck[i].value == code) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the hand's focus to card i with the arrows, as a player would. */
    static void goTo(int i) throws Exception {
        // With 16 or more cards the hand has two rows: positions below n - 13 are the upper row
        // and the last 13 the lower. For n = 26, positions 0 to 12 are upper and 13 to 25 lower,
        // so going from 5 to 20 takes one DOWN, then RIGHT presses until the position reads 20.
        // The 80-press cap turns a layout mismatch into a failed assertion instead of a hang.
        int n = canvas.handRow.itemCount;
        for (int k = 0; k < 80 && canvas.handRow.position != i; k++) {
            int p = canvas.handRow.position;
            boolean upperP = n >= 16 && p < n - 13, upperI = n >= 16 && i < n - 13;
            if (upperP != upperI) {
                press(upperP ? Button.DOWN_KEY : Button.UP_KEY);
            } else {
                press(p < i ? Button.RIGHT_KEY : Button.LEFT_KEY);
            }
        }
        assertEquals(i, canvas.handRow.position);
    }

    /**
     * Paints into a 240x320 offscreen image and reads one pixel; the mask drops the alpha byte so
     * the result compares with plain 0xRRGGBB constants.
     */
    static int pixel(int x, int y) {
        Image img = Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_enterTableSeatsFourPlayersAroundTheClient() throws Exception {
        assertFalse(model.isObserver);
        assertEquals(Session.account.name, model.players[1].name);
        for (int i = 0; i < 4; i++) {
            // Displayed index i shows server seat (i + 3) % 4: index 0 is seat 3, index 1 is seat
            // 0 (this client), index 2 is seat 1 and index 3 is seat 2.
            assertEquals((i + 3) % 4, model.players[i].seat);
            assertNotNull(model.players[i].slot.name);
        }
        assertEquals("robot2", model.players[2].name);
        assertEquals(0x66C473, pixel(120, 150));
        assertEquals(0xDFDB63, pixel(60, 5));
    }

    @Test
    public void b_readyDealsTheHandAndShowingAClubsTenIsSeenByTheTable() throws Exception {
        assertTrue(canvas.actionButtons[0].isFocused());
        // KEY_NUM0 acts on the focused ready button; once pressed it hides, and the wait covers
        // the deal arriving.
        press(Canvas.KEY_NUM0);
        assertFalse(canvas.actionButtons[0].visible);
        assertTrue(Table.waitFor(() -> model.players[1].state == 3 && canvas.uiLayer.getFocused() == canvas.handRow));
        // The wait above checks only state and focus, so a short pause lets the hand row fill
        // before its 26 cards are counted.
        Thread.sleep(50);
        assertEquals(26, canvas.handRow.itemCount);
        assertEquals(1, model.leadSeat);
        goTo(indexOf(21));
        press(-5);
        assertEquals("\u8be2\u95ee|\u60a8\u786e\u5b9e\u8981\u5c06\u201c\u6885\u82b110\u201d\u53d8\u6210\u4eae\u724c\u5417\uff1f", Table.text());
        Table.command("\u662f");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        assertTrue(Table.waitFor(() -> model.players[1].playedCount == 1));
        assertEquals(21, model.players[1].playedCards[0]);
        // KEY_NUM1 ends the showing step; the table then moves to stage 1 and focuses a clubs two
        // (value % 52 == 13) for the lead.
        press(Canvas.KEY_NUM1);
        assertTrue(Table.waitFor(() -> model.players[1].state == 1));
        assertEquals(1, canvas.stage);
        assertSame(canvas.handRow, canvas.uiLayer.getFocused());
        assertEquals(13, model.deck[canvas.handRow.position].value % 52);
    }

    /** Waits for the client's turn and plays the first card the table's checks accept. */
    static void playMyTurn() throws Exception {
        // Returns at once if the game has ended; the sleep lets the table's own pick of a led-suit
        // card land before the play button is checked.
        assertTrue(Table.waitFor(() -> canvas.stage == 1 && Table.current() == canvas || !model.hasPlayed));
        Thread.sleep(30);
        if (canvas.actionButtons[1].enabled && canvas.actionButtons[1].visible) {
            // the table already picked a card of the led suit
            press(Canvas.KEY_NUM2);
            return;
        }
        // Otherwise each card is tried in turn: select it, play if the button enables, else close
        // any rule message and press again to deselect before trying the next. The loop also stops
        // when the game ends.
        for (int i = 0; model.hasPlayed && i < canvas.handRow.itemCount; i++) {
            goTo(i);
            press(-5);
            if (canvas.actionButtons[1].enabled) {
                press(Canvas.KEY_NUM2);
                return;
            }
            if (Table.current() != canvas) {
                Table.command("\u786e\u5b9a");
                Table.waitFor(() -> Table.current() == canvas);
            }
            press(-5);
        }
    }

    @Test
    public void c_theFirstLeadOfTheFirstGameMustBeTheClubsTwo() throws Exception {
        // Position 0 is not a clubs two, so selecting it raises the first-lead rule message and
        // leaves play disabled; after the message closes, a second press deselects it.
        goTo(0);
        press(-5);
        assertTrue(Table.text().endsWith("\u7b2c\u4e00\u5c40\u9996\u8f6e\u51fa\u724c\u5fc5\u987b\u51fa\u6885\u82b12"));
        assertFalse(canvas.actionButtons[1].enabled);
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        press(-5);
        assertFalse(model.deck[0].selected);
    }

    @Test
    public void d_playButtonPlaysTheClubsTwoAndTheTrickGoesRound() throws Exception {
        goTo(indexOf(13));
        press(-5);
        assertTrue(canvas.actionButtons[1].enabled);
        // Up to three UP presses climb from the hand to the play button.
        for (int k = 0; k < 3 && !canvas.actionButtons[1].isFocused(); k++) {
            press(Button.UP_KEY);
        }
        assertTrue(canvas.actionButtons[1].isFocused());
        press(-5);
        assertFalse(canvas.actionButtons[1].visible);
        // right seat (server 3) took nothing; the top seat (server 2) won the clubs trick and its hearts
        assertTrue(Table.waitFor(() -> model.leadSeat == 3 && canvas.stage == 1 && canvas.actionButtons[1].visible));
        assertEquals(25, canvas.handRow.itemCount);
        // lastTrick and seatCards hold two entries per displayed seat, indexed 2 × seat as ja_
        // reads seatCards[2 * leadSeat]; index 2 is this client's clubs two, index 6 the right
        // seat's card.
        assertEquals(13, model.lastTrick[2].value);
        assertEquals(66, model.lastTrick[6].value);
        assertEquals(2, model.players[3].trickCount);
        assertEquals(3, model.leadSeat);
        assertEquals(52, model.seatCards[6].value);
    }

    @Test
    public void e_aClubMayNotBePlayedOnADiamondLeadWhileDiamondsAreHeld() throws Exception {
        Thread.sleep(30);
        // the table picked the hand's last diamond, in the lower row; take it back to try a club
        assertTrue(model.deck[indexOf(1)].selected);
        goTo(indexOf(1));
        press(-5);
        goTo(0);
        press(-5);
        assertEquals(25, model.deck[0].value);
        assertFalse(canvas.actionButtons[1].enabled);
        press(-5);
        goTo(indexOf(1));
        press(-5);
        assertTrue(canvas.actionButtons[1].enabled);
        press(Canvas.KEY_NUM2);
        // The trick is over once the lead moves off seat 3 and the hand is down to 24.
        assertTrue(Table.waitFor(() -> model.leadSeat != 3 && canvas.handRow.itemCount == 24));
    }

    @Test
    public void f_viewLastTrickOverlaysTheFourPlays() throws Exception {
        int left = canvas.handRow.itemCount;
        playMyTurn();
        assertTrue(Table.waitFor(() -> canvas.stage == 1 && canvas.handRow.itemCount < left));
        Thread.sleep(30);
        // DOWN moves from the hand to the card buttons; button 1 overlays the last trick, setting
        // messageTimer to 3.
        for (int k = 0; k < 3 && !canvas.cardButtons[0].isFocused(); k++) {
            press(Button.DOWN_KEY);
        }
        press(Button.RIGHT_KEY);
        assertTrue(canvas.cardButtons[1].isFocused());
        press(-5);
        assertEquals(3, canvas.messageTimer);
        assertEquals(0xF8F1DB, pixel(120, 100));
    }

    @Test
    public void g_viewScoresListsTheFourSeats() throws Exception {
        // Moving focus away clears messageTimer to 0, ending the overlay before button 2 opens the
        // scores.
        press(Button.RIGHT_KEY);
        assertEquals(0, canvas.messageTimer);
        assertTrue(canvas.cardButtons[2].isFocused());
        press(-5);
        String text = Table.text();
        assertTrue(text, text.startsWith("\u6e38\u620f\u5f97\u5206|\u53f3\uff1arobot4"));
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        press(Button.UP_KEY);
        assertSame(canvas.handRow, canvas.uiLayer.getFocused());
    }

    @Test
    public void h_chatSendsALineThatShowsInTheChatLog() throws Exception {
        assertTrue(Table.room.inChatRoom);
        press(Canvas.KEY_NUM6);
        assertTrue(Table.waitFor(() -> Table.current() == canvas.chatWindow));
        // The log must grow by exactly one line after sending, so the count is taken before the
        // text box opens.
        int lines = canvas.chatWindow.size();
        Table.command("\u8bf4\u8bdd");
        assertTrue(Table.waitFor(() -> Table.current() instanceof javax.microedition.lcdui.TextBox));
        ((javax.microedition.lcdui.TextBox) Table.current()).setString("hello");
        Table.command("\u53d1\u9001");
        assertTrue(Table.waitFor(() -> Table.current() == canvas.chatWindow));
        assertEquals(lines + 1, canvas.chatWindow.size());
        Table.command("\u8fd4\u56de");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        assertFalse(canvas.chatOpen);
    }

    @Test
    public void i_settingsBlockChatAndAllowWatchingAndKeysToggleSoundAndChat() throws Exception {
        boolean sound = Settings.soundEnabled;
        press(Canvas.KEY_STAR);
        assertEquals(!sound, Settings.soundEnabled);
        // -6 focuses menu button 0; two RIGHT presses reach button 2, whose form holds three
        // choices.
        press(-6);
        assertTrue(canvas.menuButtons[0].isFocused());
        press(Button.RIGHT_KEY);
        press(Button.RIGHT_KEY);
        press(-5);
        assertTrue(Table.waitFor(() -> Table.current() instanceof javax.microedition.lcdui.Form));
        javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) ((javax.microedition.lcdui.Form) Table.current()).get(0);
        assertEquals(3, choice.size());
        choice.setSelectedIndex(1, true);
        choice.setSelectedIndex(2, true);
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        assertFalse(Session.options.chatEnabled);
        assertTrue(Session.options.allowWatch);
        // Allowing watching sets this player's observeFlag to 1, and blocking chat takes the room
        // out of the chat room until KEY_POUND turns chat back on.
        assertEquals(1, model.players[1].observeFlag);
        assertTrue(Table.waitFor(() -> !Table.room.inChatRoom));
        press(Canvas.KEY_POUND);
        assertTrue(Session.options.chatEnabled);
        assertTrue(Table.waitFor(() -> Table.room.inChatRoom));
    }

    @Test
    public void j_userInfoAndHelpOpenAndReturn() throws Exception {
        // Focus is still on menu button 2 from i_, so one RIGHT reaches button 3; from the menu,
        // -6 moves focus to card button 0.
        press(Button.RIGHT_KEY);
        assertTrue(canvas.menuButtons[3].isFocused());
        press(-5);
        String text = Table.text();
        assertTrue(text, text.startsWith("\u7528\u6237\u4fe1\u606f|\u53f3\uff1a\n\u7528\u6237:robot4"));
        assertTrue(text, text.contains("\u81ea\u5df1:" + Session.account.name));
        Table.command("\u8fd4\u56de");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        press(Canvas.KEY_NUM9);
        assertTrue(Table.text().startsWith("\u5e2e\u52a9|\u6253\u6cd5\u89c4\u5219"));
        Table.command("\u8fd4\u56de");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        press(-6);
        assertTrue(canvas.cardButtons[0].isFocused());
        press(Button.UP_KEY);
        assertSame(canvas.handRow, canvas.uiLayer.getFocused());
    }

    @Test
    public void ja_aDiamondLedToAHandOfElevenIsPickedAmongItsCards() throws Exception {
        // Plays turns until 11 cards remain, each iteration waiting for the hand to shrink so the
        // next turn starts from fresh state.
        while (canvas.handRow.itemCount > 11) {
            int left = canvas.handRow.itemCount;
            playMyTurn();
            assertTrue(Table.waitFor(() -> canvas.handRow.itemCount < left));
        }
        // a robot leads a diamond, the focus is on a club: the table picks a diamond (slot 11 is empty, code 108)
        assertTrue(Table.waitFor(() -> canvas.stage == 1 && canvas.actionButtons[1].visible));
        // Suit is value % 52 / 13; suit 0 is the led diamond and the picked card in the last slot,
        // index 10, must share it.
        assertEquals(0, model.seatCards[2 * model.leadSeat].value % 52 / 13);
        assertTrue(Table.waitFor(() -> model.deck[10].selected));
        assertEquals(0, model.deck[10].value % 52 / 13);
    }

    @Test
    public void k_theGameRunsToItsEndWithTheLastCardPlayedAutomaticallyThenRestarts() throws Exception {
        // Stops at one card, since the table plays the last card automatically and then ends the
        // game.
        while (model.hasPlayed && canvas.handRow.itemCount > 1) {
            int left = canvas.handRow.itemCount;
            playMyTurn();
            assertTrue(Table.waitFor(() -> canvas.handRow.itemCount < left || !model.hasPlayed));
        }
        assertTrue(Table.waitFor(() -> !model.hasPlayed));
        String text = Table.text();
        assertTrue(text, text.startsWith("\u6e38\u620f\u5f97\u5206|\u53f3\uff1arobot4\n\u5f97\u5206\uff1a"));
        assertEquals(0, canvas.handRow.itemCount);
        assertEquals(1, model.bidPhase);
        for (int i = 0; i < 4; i++) {
            // first game: the total is this game's score, and a positive one counts as a win
            assertEquals(model.players[i].totalScore > 0 ? 1 : 0, model.players[i].slot.winCount);
            assertEquals(model.players[i].totalScore > 0 ? 0 : 1, model.players[i].slot.lossCount);
        }
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        assertTrue(canvas.actionButtons[0].visible);
        press(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> model.players[1].state == 3 && canvas.uiLayer.getFocused() == canvas.handRow));
    }

    /**
     * The first tick sets the clock's starting time; the second, 61 seconds later, lets the turn
     * clock run out.
     */
    static void minutePasses() {
        model.onTick(System.currentTimeMillis());
        model.onTick(System.currentTimeMillis() + 61000);
    }

    @Test
    public void l_theTurnClockEndsShowingThenPutsTheSeatInTrusteeshipUntilTheGameEnds() throws Exception {
        // The first minute only ends showing (state 1); a second minute during play puts the seat
        // in trusteeship (state 16), shows card button 4, disables button 3 and counts one
        // trusteeship.
        minutePasses();
        assertTrue(Table.waitFor(() -> model.players[1].state == 1));
        assertTrue(Table.waitFor(() -> canvas.stage == 1 && canvas.actionButtons[1].visible || model.players[1].state == 16));
        Thread.sleep(50);
        minutePasses();
        assertTrue(Table.waitFor(() -> model.players[1].state == 16 && canvas.cardButtons[4].visible || !Table.room.inGame));
        assertTrue(canvas.cardButtons[4].visible);
        assertFalse(canvas.cardButtons[3].enabled);
        assertEquals(1, model.players[1].trusteeCount);
        // the robot plays the seat to the end of the game; the table pauses a second after each trick it leads
        assertTrue(Table.waitFor(() -> !Table.room.inGame, 40));
        assertTrue(Table.waitFor(() -> Table.current() instanceof javax.microedition.lcdui.Form
            && Table.text().endsWith("\u6709\u73a9\u5bb6\u5904\u4e8e\u6258\u7ba1\u72b6\u6001\uff0c\u6e38\u620f\u7ed3\u675f\u3002")));
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == Table.room));
    }
}
