/*
 * Runs account flows against a PortalServer in one MIDlet started once: start auto-registers from
 * the lobby so an account exists, then tests in name order (c_ before ca_) use the login screen,
 * restart the server and reach the game room and a table. State carries from test to test: the
 * login screen, the typed fields, the server held in Midlet.server, and the table set in f_.
 * Private UI fields are read through Midlet.get, and waits poll until a dialog title, screen class
 * or field value appears.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portal.PortalServer;

/** Manual registration, a refused password, a guest login and a dropped connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    /**
     * Replaced each time a new LoginScreen is shown, since select and type act on this instance.
     */
    static LoginScreen login;
    /**
     * The automatically registered name, reused in a_ as a name already taken.
     */
    static String auto;

    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.key(-5); // 游戏大厅: automatic registration first
        Midlet.waitUntil("registered", () -> "注册成功".equals(title()));
        auto = UiUtils.config.getName();
        Midlet.key(-7);
        login = Midlet.waitFor(LoginScreen.class);
    }

    static String title() throws Exception {
        Object d = Midlet.current();
        // Null when the current screen is not a DialogCanvas, so the waits compare with the
        // literal first and read false instead of failing.
        return d instanceof DialogCanvas ? (String) Midlet.get(d, "title") : null;
    }

    static String text() throws Exception {
        // Joins the wrapped lines with no separator, so a prefix check still matches a message
        // split across lines.
        return String.join("", (String[]) Midlet.get(Midlet.current(), "wrappedLines"));
    }

    /** Moves to field i of the login screen and selects it. */
    static void select(int i) throws Exception {
        // Moves up with -2 at most eight times; if field i is not reached, -5 selects whatever is
        // focused.
        for (int k = 0; k < 8 && (Integer) Midlet.get(login, "selectedIndex") != i; k++) {
            Midlet.key(login, -2);
        }
        Midlet.key(login, -5);
    }

    /** Selects field i and types text into its box. */
    static void type(int i, String text) throws Exception {
        // The selected field opens a TextBox; after the command the login screen must return
        // before the next field is typed.
        select(i);
        Midlet.waitFor(TextBox.class).setString(text);
        Midlet.command("确定");
        Midlet.waitFor(LoginScreen.class);
    }

    @Test
    public void a_manualRegistrationOfATakenNameIsRefused() throws Exception {
        select(4); // 手动注册
        // Field 4 switches the screen into registration mode.
        assertTrue((Boolean) Midlet.get(login, "registerMode"));
        type(0, auto);
        type(1, "secret");
        type(2, "Alice");
        Midlet.key(-6); // register
        Midlet.waitUntil("refused", () -> "注册用户错误".equals(title()));
        Midlet.key(-7);
        Midlet.waitFor(LoginScreen.class);
        // The refused registration leaves the stored name as the automatic one.
        assertEquals(auto, UiUtils.config.getName());
    }

    @Test
    public void b_manualRegistrationSucceeds() throws Exception {
        // Only the name is retyped: fields 1 and 2 keep secret and Alice from a_.
        type(0, "alice");
        Midlet.key(-6);
        Midlet.waitUntil("registered", () -> "注册成功".equals(title()));
        assertEquals("alice", UiUtils.config.getName());
        // The config's title holds the password typed in field 1.
        assertEquals("secret", UiUtils.config.getTitle());
        Midlet.key(-7);
        Midlet.waitFor(LoginScreen.class);
        // A successful registration puts the screen back in login mode.
        assertFalse((Boolean) Midlet.get(login, "registerMode"));
    }

    @Test
    public void c_aWrongPasswordIsRefusedByTheServer() throws Exception {
        type(1, "wrong");
        Midlet.key(-6); // log in
        // the connection is closed (nulled after the dialog shows)
        Midlet.waitUntil("refused, connection closed", () -> "错误".equals(title()) && UiUtils.netClient == null);
        Midlet.key(-7);
        MainCanvas menu = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("menu", () -> (Boolean) Midlet.get(menu, "menuVisible"));
        // -5 on the menu reopens the login screen, stored again in login.
        Midlet.key(-5); // 游戏大厅 again
        login = Midlet.waitFor(LoginScreen.class);
    }

    @Test
    public void ca_aLoginWhileTheServerIsDownCanBeTriedAgain() throws Exception {
        // The server is stopped so the next login finds nothing listening.
        PortalServer down = Midlet.server;
        down.stop();
        Midlet.key(-6); // log in: nothing answers
        Midlet.waitUntil("no server", () -> "错误".equals(title()) && text().startsWith("无法连接游戏服务器"));
        // The new server uses the same port and is given the old one's password map, so the
        // accounts made earlier still exist.
        Midlet.server = new PortalServer(down.getPort()).start();
        ((java.util.Map) Midlet.get(Midlet.server, "passwords")).putAll((java.util.Map) Midlet.get(down, "passwords")); // it knows the accounts again
        Midlet.key(-7);
        MainCanvas menu = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("menu", () -> (Boolean) Midlet.get(menu, "menuVisible"));
        Midlet.key(-5); // 游戏大厅 again
        login = Midlet.waitFor(LoginScreen.class);
        type(1, "wrong");
        Midlet.key(-6); // a new connection reaches the server, which refuses the password
        // A refusal whose text lacks the connection-failure prefix shows the retry reached the
        // server.
        Midlet.waitUntil("refused by the server", () -> "错误".equals(title()) && !text().startsWith("无法连接游戏服务器"));
        Midlet.key(-7);
        MainCanvas again = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("menu", () -> (Boolean) Midlet.get(again, "menuVisible"));
        Midlet.key(-5);
        login = Midlet.waitFor(LoginScreen.class);
    }

    @Test
    public void d_aGuestLogsInWithoutAPassword() throws Exception {
        type(0, "#guest7");
        type(1, "");
        Midlet.key(-6);
        Midlet.waitUntil("notice", () -> "游戏快讯".equals(title()));
        // UiUtils.paused is true while the notice dialog is shown.
        assertTrue(UiUtils.paused);
        Midlet.key(-7);
        Midlet.waitFor(GameRoomCanvas.class);
    }

    @Test
    public void e_aDroppedConnectionOffersToReconnect() throws Exception {
        GameRoomCanvas room = (GameRoomCanvas) Midlet.current();
        ImageSprite[] buttons = (ImageSprite[]) Midlet.get(room, "menuButtons");
        int port = Midlet.server.getPort();
        // The port is kept so a new server can be started on it after the failure.
        Midlet.server.stop();
        // the next requests written to the closed connection fail
        for (int k = 0; k < 8 && !buttons[3].isFocused(); k++) {
            Midlet.key(-2);
        }
        // Up to 20 rounds 200 ms apart; the loop stops as soon as the network error title shows.
        for (int n = 0; n < 20 && !"网络错误".equals(title()); n++) {
            Midlet.key(room, -5); // 匹配
            Midlet.key(room, -6); // confirm
            Thread.sleep(200);
        }
        assertEquals("网络错误", title());
        Midlet.server = new PortalServer(port).start();
        // The old client is kept so the wait can prove the reconnect made a new one.
        Object dropped = UiUtils.netClient;
        Midlet.key(-6); // yes: reconnect
        // logged in again on a new connection (the notice seen before is not shown twice)
        Midlet.waitUntil("logged in", () -> UiUtils.netClient != null && UiUtils.netClient != dropped
            && Midlet.get(room, "firstLine").toString().contains("[重连]") && Midlet.current() == room);
    }

    /**
     * Set in f_ and used again in g_.
     */
    static CardGameCanvas table;
    static CardTable t;

    @Test
    public void f_whenTheClockRunsOutOnABidThePlayerPasses() throws Exception {
        GameRoomCanvas room = (GameRoomCanvas) Midlet.current();
        Midlet.key(-5); // 匹配
        Midlet.key(-6);
        // Seated once the start button takes focus.
        Midlet.waitUntil("seated", () -> room.startButtons[0].isFocused());
        Midlet.key(-5); // 开始
        table = Midlet.waitFor(CardGameCanvas.class);
        t = (CardTable) Midlet.get(table, "gameState");
        Thread.sleep(300);
        Midlet.key(-5); // the hint box
        Midlet.key(javax.microedition.lcdui.Canvas.KEY_NUM0); // start the hand
        Midlet.waitUntil("my bid", () -> t.phase == 5 && t.currentSeat == 1
            && table.actionButtons[1].enabled && table.timerRunning); // after the phase: the buttons, the clock reset
        // setAccessible opens the private timerSeconds field; lowering it to 2 brings the timeout
        // within the wait.
        java.lang.reflect.Field clock = CardGameCanvas.class.getDeclaredField("timerSeconds");
        clock.setAccessible(true);
        clock.setInt(table, 2); // the last two of the 60 seconds
        // the clock bids 0 for the player; a robot becomes the landlord
        Midlet.waitUntil("robot landlord", () -> t.phase == 7 && t.lastMoverSeat >= 0);
        assertTrue(t.lastMoverSeat != 1);
    }

    @Test
    public void g_aHostedExitFromARunningGameEndsTheMidlet() throws Exception {
        ImageSprite[] menu = (ImageSprite[]) Midlet.get(table, "menuButtons");
        // -6 at most twice, until the first menu button is enabled, then -4 steps to button 5.
        for (int k = 0; k < 2 && !menu[0].enabled; k++) {
            Midlet.key(-6);
        }
        for (int k = 0; k < 20 && !menu[5].isFocused(); k++) {
            Midlet.key(-4);
        }
        Midlet.key(-5); // 请求离开
        // The exit form's second item is a ChoiceGroup; index 1 is selected before confirming.
        javax.microedition.lcdui.Form form = Midlet.waitFor(javax.microedition.lcdui.Form.class);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(1)).setSelectedIndex(1, true); // 托管退出
        Midlet.command("确定");
        // The MIDlet is gone once MicroEmu's current MIDlet is no longer the one the tests
        // started.
        Midlet.waitUntil("destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Midlet.world);
    }
}
