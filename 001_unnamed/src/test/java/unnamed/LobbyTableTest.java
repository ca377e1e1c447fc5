/*
 * Drives one session of the headless client through JUnit tests run in name order, each starting
 * from the screen the previous one left. The session covers automatic registration and login, the
 * room's info and reconnect, a seat at the table, bidding, trump, burying six cards, one trick,
 * chat and settings, the trick and bottom views, hosting to the scores, and finally leaving to the
 * exit screen. Static fields carry the room, the game canvas, its table and the buried card ids
 * from test to test, so no test can run alone or out of order.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registration, login, the lobby and one hand at the table, against the portal stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTableTest {
    static GameRoomCanvas room;
    static CardGameCanvas game;
    static CardGameTable table;
    /**
     * Ids of the six cards buried in d_, compared with the bottom view in g_.
     */
    static int[] buried = new int[6];

    /** Presses a key on another thread and returns it, for buttons that show something for a second. */
    static Thread keyLater(final int code) {
        // The key runs on its own thread, with errors ignored, so the caller can inspect the
        // screen while the press is still showing. The caller joins the thread afterwards.
        Thread t = new Thread() {
            public void run() {
                try {
                    Client.key(code);
                } catch (Exception e) {
                }
            }
        };
        t.start();
        return t;
    }

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
        Client.toMainMenu();
    }

    static Card[] hand() throws Exception {
        return (Card[]) Client.get(game, "handCards");
    }

    /**
     * Counts visible face-up cards, which these tests treat as the selected cards in the hand.
     */
    static int selected() throws Exception {
        int n = 0;
        for (Card c : hand()) {
            n += c.isVisible() && c.isFaceUp() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_autoRegistrationThenLogin() throws Exception {
        // The main menu's lobby item registers automatically. The generated name must start with
        // "u" and must be filled into the login screen.
        Client.key(-5);
        Client.dialog("注册成功");
        String name = UiHelper.session.getPlayerName();
        assertTrue(name.startsWith("u"));
        Client.key(-7);
        LoginCanvas login = Client.waitFor(LoginCanvas.class);
        assertEquals(name, Client.get(login, "username"));
        Client.key(-6);
        Client.dialog("游戏快讯");
        Client.key(-7);
        room = Client.waitFor(GameRoomCanvas.class);
        assertEquals(1, UiHelper.session.level);
        assertTrue(UiHelper.session.progress > 0);
        // the server list from the login reply is kept in the config store
        RecordStore config = RecordStore.openRecordStore("config", false);
        // Record 1 must begin with 1 and record 2 must hold more than 8 bytes of server list.
        assertEquals(1, config.getRecord(1)[0]);
        assertTrue(config.getRecord(2).length > 8);
        config.closeRecordStore();
    }

    @Test
    public void ab_theConfigStoreKeepsOnlyTheServerListOfTheLoginReply() throws Exception {
        // Reads the store written by a_.
        RecordStore config = RecordStore.openRecordStore("config", false);
        // the one server the stand-in lists: address, port and its two zero-ended names ("local")
        assertEquals(4 + 4 + 6 + 6, config.getRecordSize(2));
        config.closeRecordStore();
    }

    @Test
    public void b_userInfoThenMatchSeatsMeAndStartOpensTheTable() throws Exception {
        Client.key(-4);
        Client.key(-5);
        ReconnectCanvas info = Client.dialog("用户信息");
        assertEquals("服务器：Local", ((String[]) Client.get(info, "wrappedLines"))[0]);
        Client.key(-7);
        assertSame(room, Client.waitFor(GameRoomCanvas.class));
        // 重连: the connection is dropped and the room logs in again
        final GameConnection old = UiHelper.probe;
        ImageButton[] buttons = (ImageButton[]) Client.get(room, "menuButtons");
        while (!buttons[4].isFocused()) {
            Client.key(-4);
        }
        Client.key(-5);
        Client.waitUntil("reconnected", new Client.Check() {
            public boolean ok() throws Exception {
                return UiHelper.probe != null && UiHelper.probe != old && Client.current() == room
                    && Client.get(room, "bottomText").toString().contains("[重连]"); // the login reply's status
            }
        });
        // Lets the new login settle before opening the table.
        Thread.sleep(800);
        game = Client.toTable(room);
        table = (CardGameTable) Client.get(game, "table");
        // This player is always seat 3 at the table.
        assertEquals(UiHelper.session.getPlayerName(), table.seats[3].title);
        for (int i = 0; i < 4; i++) {
            assertNotNull(table.seats[i].title);
            assertEquals(table.seats[i].kind & 1, table.seats[i].cost); // the avatar frame is the seat's level
        }
    }

    @Test
    public void c_startDealsAndBidMakesMeDeclarer() throws Exception {
        Thread.sleep(300);
        // Starts the hand. The wait ends when it is this player's turn to bid and the bid buttons
        // show.
        Client.key(Canvas.KEY_NUM0);
        Client.waitUntil("deal", new Client.Check() {
            public boolean ok() {
                return table.phase == 3 && game.callIndex == 3 && game.actionButtons[1].isVisible(); // bids shown last
            }
        });
        assertEquals(12, table.seats[3].step);
        // Bidding makes this player the declarer, with seatIndex 3 and score 45.
        Client.key(Canvas.KEY_NUM1);
        Client.waitUntil("declarer", new Client.Check() {
            public boolean ok() {
                return table.phase == 4 && table.seats[3].step == 18 && game.actionButtons[7].isVisible(); // suits last
            }
        });
        assertEquals(3, game.seatIndex);
        assertEquals(45, game.currentScore);
    }

    @Test
    public void d_trumpThenBurySixCards() throws Exception {
        Client.key(Canvas.KEY_NUM1);
        Client.waitUntil("trump", new Client.Check() {
            public boolean ok() {
                return game.mainColor == 3 && game.showingMainColor; // set after the hand is sorted and focused
            }
        });
        // Selects five cards, alternating select and move, so the burial is refused with a dialog
        // and the hand keeps 18.
        for (int i = 0; i < 5; i++) {
            Client.key(-5);
            Client.key(-4);
        }
        Client.key(Canvas.KEY_NUM1); // five cards are not enough
        ReconnectCanvas error = Client.dialog("扣底牌错误");
        assertEquals("请选6 张底牌", ((String[]) Client.get(error, "wrappedLines"))[0]);
        Client.key(-7);
        Client.waitFor(CardGameCanvas.class);
        assertEquals(18, table.seats[3].step);
        // Moves the focus to the first unselected card and selects it as the sixth, before
        // recording the face-up ids.
        while (hand()[game.handPanel.focusIndex].isFaceUp()) {
            Client.key(-4);
        }
        Client.key(-5);
        for (int i = 0, n = 0; i < 18; i++) {
            if (hand()[i].isFaceUp()) {
                buried[n++] = hand()[i].getCardId();
            }
        }
        assertEquals(6, selected());
        Client.key(Canvas.KEY_NUM1);
        // After burying, the hand is 12, the phase is 5 and seat 3 leads.
        Client.waitUntil("buried", new Client.Check() {
            public boolean ok() {
                return table.phase == 5 && table.seats[3].step == 12 && table.currentSeat == 3;
            }
        });
        for (Card c : hand()) {
            for (int b : buried) {
                assertFalse(c.isVisible() && c.getCardId() == b);
            }
        }
    }

    @Test
    public void e_leadATrickAndTheCountdownRuns() throws Exception {
        // The countdown must drop within 2.2 s of waiting.
        int countdown = (Integer) Client.get(game, "countdown");
        Thread.sleep(2200);
        assertTrue((Integer) Client.get(game, "countdown") < countdown);
        Client.key(-5);
        final int card = hand()[game.handPanel.focusIndex].getCardId();
        // Plays the focused card, then waits until the trick is counted and the card shows as seat
        // 3's first played card.
        Client.key(Canvas.KEY_NUM2);
        Client.waitUntil("next trick", new Client.Check() {
            public boolean ok() {
                return table.trickCount == 1 && game.dealCards[3][0].getCardId() == card; // copied after the count
            }
        });
        assertEquals(11, table.seats[3].step);
        assertEquals(card, game.dealCards[3][0].getCardId());
    }

    static void sideButton(int i) throws Exception {
        // Presses the soft key up to three times until the row's first button has focus, moves
        // right i times, and presses it.
        Widget[] side = (Widget[]) Client.get(game, "sideButtons");
        for (int k = 0; k < 3 && !side[0].isFocused(); k++) {
            Client.key(-6);
        }
        for (int k = 0; k < i; k++) {
            Client.key(-4);
        }
        assertTrue(side[i].isFocused());
        Client.key(-5);
    }

    @Test
    public void ea_chatLineIsSentAndRecorded() throws Exception {
        sideButton(1);
        ChatRoomScreen chat = Client.waitFor(ChatRoomScreen.class);
        Client.command("说话");
        TextBox box = Client.waitFor(TextBox.class);
        box.setString("hello");
        Client.command("发送");
        assertSame(chat, Client.waitFor(ChatRoomScreen.class));
        assertEquals(UiHelper.session.getPlayerName() + ":hello\n", ((StringItem) chat.get(chat.size() - 1)).getText());
        Client.command("返回");
        assertSame(game, Client.waitFor(CardGameCanvas.class));
    }

    @Test
    public void eb_settingsBlockChat() throws Exception {
        sideButton(2);
        Form form = Client.waitFor(Form.class);
        ChoiceGroup group = (ChoiceGroup) form.get(0);
        assertFalse(group.isSelected(1));
        // Turns on the second option. Opening chat afterwards must show a notice dialog instead of
        // the chat room.
        group.setSelectedIndex(1, true);
        Client.command("确定");
        assertSame(game, Client.waitFor(CardGameCanvas.class));
        assertFalse(UiHelper.session.keyLock);
        sideButton(1);
        Client.dialog("聊天提示");
        Client.key(-7);
        assertSame(game, Client.waitFor(CardGameCanvas.class));
    }

    @Test
    public void f_lastTrickShowsTheSavedTrickForASecond() throws Exception {
        Widget[] side = (Widget[]) Client.get(game, "sideButtons");
        // the soft key toggles the button row; the second press shows the view buttons
        for (int i = 0; i < 3 && !side[6].isFocused(); i++) {
            Client.key(-6);
        }
        Client.key(-4);
        Client.key(-4);
        assertTrue(side[8].isFocused());
        int last = game.dealCards[3][0].getCardId();
        Card[][] seatCards = (Card[][]) Client.get(game, "seatCards");
        // Checks 400 ms into the one-second display that seat 3's saved card is shown.
        Thread t = keyLater(-5);
        Thread.sleep(400);
        assertEquals(last, seatCards[3][0].getCardId());
        assertTrue(seatCards[3][0].isVisible());
        t.join();
    }

    @Test
    public void g_bottomCardsShowTheBuriedSix() throws Exception {
        // One move back gives button 7, the bottom-cards view.
        Client.key(-3);
        Widget[] side = (Widget[]) Client.get(game, "sideButtons");
        assertTrue(side[7].isFocused());
        Card[] bottom = (Card[]) Client.get(game, "trickCards");
        Thread t = keyLater(-5);
        Thread.sleep(400);
        // roundEnded holds during the display and clears when the press returns.
        assertTrue(table.roundEnded);
        for (int i = 0; i < 6; i++) {
            assertEquals(buried[i], bottom[i].getCardId());
        }
        t.join();
        assertFalse(table.roundEnded);
    }

    @Test
    public void h_hostingPlaysOnUntilTheScores() throws Exception {
        // Moves to button 9, hosting. The game then plays on until the score dialog and a new hand
        // (phase 1).
        Client.key(-4);
        Client.key(-4);
        Widget[] side = (Widget[]) Client.get(game, "sideButtons");
        assertTrue(side[9].isFocused());
        Client.key(-5);
        Client.dialog("提示");
        Client.key(-6);
        Client.dialog("游戏得分");
        Client.waitUntil("next hand", new Client.Check() { // the phase changes after the score dialog is shown
            public boolean ok() {
                return table.phase == 1;
            }
        });
        int[] total = (int[]) Client.get(table, "totalScores");
        // This player's total must equal seat 0's score at the server's table, either 3 or -3.
        assertEquals(Client.table.seats[0].score, total[3]);
        assertTrue(total[3] == 3 || total[3] == -3);
    }

    @Test
    public void i_leaveTableAndRoomThenExitShowsTheAdScreen() throws Exception {
        Client.key(-7);
        Widget[] side = (Widget[]) Client.get(game, "sideButtons");
        for (int i = 0; i < 3 && !side[0].isFocused(); i++) {
            Client.key(-6);
        }
        // Five moves from the first side button reach button 5, leaving the table. The room's
        // button 5 then leaves the room.
        for (int i = 0; i < 5; i++) {
            Client.key(-4);
        }
        assertTrue(side[5].isFocused());
        Client.key(-5);
        Client.dialog("提示");
        Client.key(-6);
        assertSame(room, Client.waitFor(GameRoomCanvas.class));
        ImageButton[] buttons = (ImageButton[]) Client.get(room, "menuButtons");
        for (int i = 0; i < 6 && !buttons[5].isFocused(); i++) {
            Client.key(-3);
        }
        Client.key(-5);
        Client.dialog("提示");
        Client.key(-6);
        final MainCanvas menu = Client.waitFor(MainCanvas.class);
        Client.waitUntil("menu", new Client.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Client.get(menu, "menuActive");
            }
        });
        assertTrue(Client.world.running);
        // From the main menu, these two keys must set exiting and load the exit image.
        Client.key(-1);
        Client.key(-5);
        Client.waitUntil("exit screen", new Client.Check() {
            public boolean ok() throws Exception {
                return menu.exiting;
            }
        });
        assertNotNull(Client.get(menu, "exitImage"));
    }
}
