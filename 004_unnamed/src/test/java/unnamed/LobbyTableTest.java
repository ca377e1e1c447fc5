/*
 * Plays a whole session against the portal server in one MIDlet started once: register, log in,
 * match, open a table with robots, bid, play a hand to settlement, chat, change settings, leave
 * the table and exit. Tests run in name order, so fa_ follows f_ and ha_ follows h_, and each
 * starts from the screen the previous one left. The room, the table canvas and its CardTable are
 * kept in static fields once reached. Private fields are read by reflection through field, and
 * progress is checked by polling dialog titles, screen classes and CardTable fields such as phase
 * and currentSeat.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Login through the lobby of the portal server stand-in, a match, and a game played to the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTableTest {
    static GameRoomCanvas room;
    static CardGameCanvas table;
    static CardTable t;

    /**
     * getDeclaredField looks only at fields declared by the object's own class, not its
     * superclasses, so name must be declared there.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String title() throws Exception {
        Object d = Midlet.current();
        // Null unless a DialogCanvas is shown, so the literal-first equals checks read false
        // meanwhile.
        return d instanceof DialogCanvas ? (String) field(d, "title") : null;
    }

    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
        Midlet.toMainMenu();
    }

    @Test
    public void a_lobbyAutoRegistersLogsInAndShowsTheNotice() throws Exception {
        Midlet.key(-5); // 游戏大厅 is focused first; no account yet: automatic registration
        Midlet.waitUntil("registered", () -> "注册成功".equals(title()));
        // The automatic account's name begins with u.
        assertTrue(UiUtils.config.getName().startsWith("u"));
        Midlet.key(-7);
        Midlet.waitFor(LoginScreen.class);
        Midlet.key(-6); // log in
        Midlet.waitUntil("notice", () -> "游戏快讯".equals(title()));
        Midlet.key(-7);
        room = Midlet.waitFor(GameRoomCanvas.class);
        assertEquals(1, UiUtils.config.level); // the server list names one game server
        assertEquals(2, UiUtils.config.roundCount); // one free trial used
    }

    @Test
    public void ab_userInfoOpensFromTheRoomMenu() throws Exception {
        ImageSprite[] buttons = (ImageSprite[]) field(room, "menuButtons");
        // Moves up with -2, at most eight times, until button 0 has focus.
        for (int k = 0; k < 8 && !buttons[0].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 用户信息
        Midlet.waitUntil("info", () -> "用户信息".equals(title()));
        Midlet.key(-7); // 返回
        Midlet.waitFor(GameRoomCanvas.class);
    }

    @Test
    public void b_matchSeatsThePlayerAtSeatOne() throws Exception {
        Menu group = (Menu) field(room, "buttonGroup");
        ImageSprite[] buttons = (ImageSprite[]) field(room, "menuButtons");
        for (int k = 0; k < 8 && !buttons[3].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 匹配: the match settings
        Midlet.key(-6); // confirm: random match
        Midlet.waitUntil("seated", () -> room.players[1].title != null && room.startButtons[0].isFocused()); // last
        // The player's own name is at seat 1, seat 0 is still empty, and the button group's focus
        // is at 6.
        assertEquals(UiUtils.config.getName(), room.players[1].title);
        assertNull(room.players[0].title);
        assertEquals(6, group.focusIndex);
    }

    @Test
    public void c_startFillsTheTableWithRobotsAndOpensIt() throws Exception {
        for (int k = 0; k < 8 && !room.startButtons[0].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 开始
        table = Midlet.waitFor(CardGameCanvas.class);
        t = (CardTable) field(table, "gameState");
        // A 300 ms pause comes before -5, which closes the hint box and sets hintCountdown to -1.
        Thread.sleep(300);
        Midlet.key(-5); // closes the hint box
        assertEquals(-1, table.hintCountdown);
        // seats turn so that the player is seat 1: server seats 1 and 2 are shown at 2 and 0
        assertEquals("robot2", room.players[2].title);
        assertEquals("robot3", room.players[0].title);
        // Phase 1 holds before the first hand is started.
        assertEquals(1, t.phase);
    }

    @Test
    public void d_startDealsAndBiddingThreeMakesTheLandlord() throws Exception {
        Midlet.key(Canvas.KEY_NUM0); // 开始
        Midlet.waitUntil("my bid", () -> t.phase == 5 && t.currentSeat == 1);
        // The player holds 17 cards before bidding.
        assertEquals(17, cardsInHand());
        Midlet.key(Canvas.KEY_NUM3); // 叫3分
        // Bidding 3 brings the hand from 17 to 20 cards; seat 1 then both made the last move and
        // has the turn.
        Midlet.waitUntil("landlord", () -> t.phase == 7 && cardsInHand() == 20
            && (Integer) field(t, "selectedCount") == 20); // counted after the hand is sorted and laid out
        assertEquals(1, t.lastMoverSeat);
        assertEquals(1, t.currentSeat);
    }

    /**
     * Counts cards that are both enabled and face up; cardsInHand below counts enabled cards only.
     */
    static int countRaised() {
        int n = 0;
        for (CardSprite c : t.handCards) {
            n += c.enabled && c.faceUp ? 1 : 0;
        }
        return n;
    }

    static int cardsInHand() {
        int n = 0;
        for (CardSprite c : t.handCards) {
            n += c.enabled ? 1 : 0;
        }
        return n;
    }

    @Test
    public void e_aPlayOfTwoUnmatchedCardsIsRefused() throws Exception {
        // the focused card and the next one of another rank
        Midlet.key(-5);
        // Remembers the first card, then moves right with -4 up to 19 times until the focus is on
        // another rank; with 20 cards that covers the hand.
        int first = table.handPanel.focusIndex;
        for (int k = 0; k < 19 && ((CardSprite) table.handPanel.getFocused()).rank == t.handCards[first].rank; k++) {
            Midlet.key(-4);
        }
        Midlet.key(-5);
        // Exactly two cards are up before the play key.
        assertEquals(2, countRaised());
        Midlet.key(Canvas.KEY_NUM2); // 出牌
        Midlet.waitUntil("error", () -> "出牌错误".equals(title()));
        Midlet.key(-7);
        Midlet.waitFor(CardGameCanvas.class);
        // The refused play leaves all 20 cards and the turn with seat 1.
        assertEquals(20, cardsInHand());
        assertEquals(1, t.currentSeat);
        // Lowers both cards so the next test starts with none raised.
        t.deselectAll(false);
    }

    @Test
    public void f_sortAndSoundKeysToggle() throws Exception {
        // Values are read first so the test checks a flip from whatever they were: baseBet 0
        // becomes 1 and 1 becomes 0.
        int sort = t.baseBet;
        boolean sound = SaveStorage.helpOn;
        Midlet.key(Canvas.KEY_POUND);
        Midlet.key(Canvas.KEY_STAR);
        assertEquals(1 - sort, t.baseBet);
        assertEquals(!sound, SaveStorage.helpOn);
    }

    @Test
    public void fa_theTurnClockRunningOutOnTheLeadStillPlaysACard() throws Exception {
        // a minute passes on the leader's clock: the client passes, and the table plays for the seat
        t.onTick(System.currentTimeMillis());
        // The second tick is 61000 ms after the first, more than the minute; one card leaves the
        // hand, 20 to 19.
        t.onTick(System.currentTimeMillis() + 61000);
        Midlet.waitUntil("a card played for the seat", () -> cardsInHand() == 19);
    }

    @Test
    public void g_theGameIsPlayedToTheSettlement() throws Exception {
        // Up to 600 polls of 50 ms, about 30 s, until the table is settled and back at phase 1.
        for (int n = 0; n < 600 && !(t.settled && t.phase == 1); n++) { // the phase changes after settled
            Thread.sleep(50);
            // Any dialog, such as a refused play, is dismissed with -7.
            if (Midlet.current() instanceof DialogCanvas) {
                Midlet.key(-7);
            } else if (t.phase == 7 && t.currentSeat == 1) {
                // With roundState above 0 a single card is played: focus moves down to the hand,
                // then right to the first enabled card, which is raised.
                if (t.roundState > 0) {
                    Menu bar = (Menu) field(table, "buttonBar");
                    for (int k = 0; k < 3 && table.handPanel.getFocused() == null; k++) {
                        Midlet.key(-2); // down to the hand
                    }
                    for (int k = 0; k < 20 && (table.handPanel.getFocused() == null || !table.handPanel.getFocused().enabled); k++) {
                        Midlet.key(-4);
                    }
                    Midlet.key(-5); // raise the focused card
                } else {
                    Midlet.key(Canvas.KEY_NUM3); // 提示
                }
                Midlet.key(Canvas.KEY_NUM2); // 出牌
                Thread.sleep(200);
                // If the turn is still seat 1's with roundState 0 after the play key, the player
                // passes.
                if (t.phase == 7 && t.currentSeat == 1 && t.roundState == 0) {
                    Midlet.key(Canvas.KEY_NUM1); // 过牌
                }
            }
        }
        assertTrue(t.settled);
        assertEquals(1, t.phase);
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += t.seatTotals[i];
        }
        // The three totals sum to 0: a landlord at 6 means the other two seats together hold -6.
        assertEquals(0, sum);
        assertEquals(6, Math.abs(t.seatTotals[1])); // the landlord of a 3 bid wins or loses 6
    }

    @Test
    public void h_chatSendsAndShowsTheMessage() throws Exception {
        assertTrue(room.busy); // the server put the player in the table's chat room
        // KEY_NUM4 opens the chat form.
        Midlet.key(Canvas.KEY_NUM4);
        Form chat = Midlet.waitFor(ChatScreen.class);
        Midlet.command("说话");
        javax.microedition.lcdui.TextBox box = Midlet.waitFor(javax.microedition.lcdui.TextBox.class);
        box.setString("hello");
        Midlet.command("发送");
        Midlet.waitFor(ChatScreen.class);
        // The last item of the form holds the sent line as name, colon, text and a newline.
        String last = ((javax.microedition.lcdui.StringItem) chat.get(chat.size() - 1)).getText();
        assertEquals(UiUtils.config.getName() + ":hello\n", last);
        Midlet.command("返回");
        Midlet.waitFor(CardGameCanvas.class);
    }

    @Test
    public void ha_theSettingsFormAppliesSortAndWatch() throws Exception {
        ImageSprite[] menu = (ImageSprite[]) field(table, "menuButtons");
        // -6 at most twice until menu button 0 is enabled, then -4 up to 20 times to button 2.
        for (int k = 0; k < 2 && !menu[0].enabled; k++) {
            Midlet.key(-6);
        }
        for (int k = 0; k < 20 && !menu[2].isFocused(); k++) {
            Midlet.key(-4);
        }
        Midlet.key(-5); // 设置
        assertTrue((Boolean) field(table, "settingsOpen"));
        // Both values are read before the form changes them, so the asserts check a flip from the
        // current state left by f_.
        int sort = t.baseBet;
        boolean watch = UiUtils.config.allowWatch;
        // Two steps up and select flip the sort option, two more and select flip watching; -6 then
        // confirms.
        Midlet.key(-2);
        Midlet.key(-2);
        Midlet.key(-5); // sort by count
        Midlet.key(-2);
        Midlet.key(-2);
        Midlet.key(-5); // allow watching
        Midlet.key(-6); // 确定
        assertFalse((Boolean) field(table, "settingsOpen"));
        assertEquals(1 - sort, t.baseBet);
        assertEquals(!watch, UiUtils.config.allowWatch);
        // The new sort value is also stored in profileData[0].
        assertEquals(1 - sort, UiUtils.config.profileData[0]);
    }

    @Test
    public void i_anExitRequestAgreedByTheOthersLeavesTheGame() throws Exception {
        // The next hand must deal 17 cards and reach phase 5 before the leave request.
        Midlet.key(Canvas.KEY_NUM0); // next hand
        Midlet.waitUntil("dealt", () -> cardsInHand() == 17 && t.phase == 5);
        ImageSprite[] menu = (ImageSprite[]) field(table, "menuButtons");
        for (int k = 0; k < 2 && !menu[0].enabled; k++) {
            Midlet.key(-6); // the left soft key opens the menu row
        }
        for (int k = 0; k < 20 && !menu[5].isFocused(); k++) {
            Midlet.key(-4);
        }
        Midlet.key(-5); // 请求离开
        Form form = Midlet.waitFor(Form.class);
        assertEquals("退出提示", form.getTitle());
        Midlet.command("确定"); // 请求退出
        // Waits for a dialog with the expected title and no buttons shown; -6 then leaves to the
        // room, where phase is back to 0.
        Midlet.waitUntil("agreed", () -> title() != null && ((DialogCanvas) Midlet.current()).buttonsVisible == false
            && Midlet.current() != null && "提示".equals(title()));
        Midlet.key(-6); // yes: leave
        Midlet.waitFor(GameRoomCanvas.class);
        assertEquals(0, t.phase);
    }

    @Test
    public void j_leavingTheRoomAndExitingShowsTheAdScreen() throws Exception {
        ImageSprite[] buttons = (ImageSprite[]) field(room, "menuButtons");
        // Moves up with -2, at most eight times, until room button 5 has focus.
        for (int k = 0; k < 8 && !buttons[5].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 退出
        Midlet.waitUntil("ask", () -> "提示".equals(title()));
        Midlet.key(-6); // yes
        MainCanvas menu = Midlet.waitFor(MainCanvas.class);
        assertTrue(Midlet.world.exiting); // the server sent a banner
        ImageSprite[] items = (ImageSprite[]) Midlet.get(menu, "menuItems");
        Midlet.waitUntil("menu", () -> (Boolean) Midlet.get(menu, "menuVisible"));
        // Moves right with -4, at most 12 times, to menu item 5.
        for (int k = 0; k < 12 && !items[5].isFocused(); k++) {
            Midlet.key(-4);
        }
        Midlet.key(-5); // 退出
        // The ad screen must be showing before -7 leaves it and the MIDlet is destroyed.
        Midlet.waitUntil("ad", () -> Midlet.world.screen != null && Midlet.world.screen.gameStarted);
        Midlet.key(-7); // 退出 on the ad screen
        Midlet.waitUntil("destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Midlet.world);
    }
}
