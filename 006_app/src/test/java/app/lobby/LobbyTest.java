/*
 * Drives the client from its first screen to logout: the menu, help and sound key, saved settings,
 * register and login, lobby features, a Gomoku room with a taken seat, a win, a timed-out move,
 * chat, reconnecting into a running game and watching another table. The tests share one MIDlet,
 * one server and the static peer, and run in name order, so each starts on the screen the one
 * before left; ea_ and eb_ sort between e_ and f_, and z_ runs last. A Peer with its own socket
 * connection plays the other seat, and peer.await checks the lines the client sends.
 */
package app.lobby;

import static app.lobby.Harness.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.fivechess.GomokuBoard;

/** The client over HTTP (its default, through the gateway setting) against the stand-in, with a socket peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * Opened in f_ as the opponent at table 0, seat 1, and still used in j_ and k_.
     */
    static Peer peer;

    @BeforeClass
    public static void startOnce() throws Exception {
        start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static Callable<Boolean> state(final int s) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == s;
            }
        };
    }

    /**
     * True once the dialog has this title and its text is set, so a titled but empty dialog does
     * not count.
     */
    static Callable<Boolean> dialog(final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(LobbyScreen.dialogTitle) && LobbyScreen.dialogText != null;
            }
        };
    }

    /**
     * Uses isInstance, so subclasses match too, as with form(LobbyScreen.class) after the chat
     * form closes.
     */
    static Callable<Boolean> form(final Class<?> c) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return c.isInstance(current());
            }
        };
    }

    /** A game on, with a stone at (x,y): a board sets state 102 before it reads the moves it restores. */
    static Callable<Boolean> stone(final int x, final int y) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The cast assumes the game screen is a GomokuBoard whenever the state is 102.
                return LobbyScreen.gameState == 102 && ((GomokuBoard) LobbyScreen.gameScreen).isOccupied(x, y);
            }
        };
    }

    static Callable<Boolean> myTurn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == 102 && LobbyScreen.selectedIndex == LobbyScreen.mySeat;
            }
        };
    }

    @Test
    public void a_startShowsTheMainMenu() throws Exception {
        assertSame(screen, current());
        assertEquals(-600, LobbyScreen.gameState);
        // Two DOWN presses from 0 reach 2; three UP presses then go 1, 0 and wrap to 4, the last
        // menu item.
        press(DOWN, DOWN);
        assertEquals(2, LobbyScreen.menuIndex);
        press(UP, UP, UP);
        assertEquals(4, LobbyScreen.menuIndex);
        // Reads the whole painted frame but checks only the top-left pixel, masked to its RGB
        // bits.
        int[] px = new int[240 * 320];
        paint().getRGB(px, 0, 240, 0, 0, 240, 320);
        assertEquals(0xC8F0C0, px[0] & 0xFFFFFF);
    }

    @Test
    public void b_helpPageAndSoundKey() throws Exception {
        // Item 3 opens the help page held in pageLines; FIRE closes it and sets pageLines to null.
        mainMenu(3);
        assertTrue(LobbyScreen.pageLines.size() > 5);
        assertEquals("[简介]：", LobbyScreen.pageLines.elementAt(0));
        press(FIRE);
        assertNull(LobbyScreen.pageLines);
        // KEY9 toggles sound; pressing it twice restores the starting value for later tests.
        boolean before = BaseCanvas.soundEnabled;
        press(Harness.KEY9);
        assertEquals(!before, BaseCanvas.soundEnabled);
        press(Harness.KEY9);
        assertEquals(before, BaseCanvas.soundEnabled);
    }

    @Test
    public void c_settingsAreSavedAndTheConnectionTested() throws Exception {
        // Item 2 opens the settings form in mode 9; choice groups 2 and 4 hold the sound and skin
        // options.
        mainMenu(2);
        AccountForm f = (AccountForm) current();
        assertEquals(9, f.mode);
        ((ChoiceGroup) f.get(2)).setSelectedIndex(1, true);   // sound off
        ((ChoiceGroup) f.get(4)).setSelectedIndex(2, true);   // blue skin
        submit(Command.OK);
        waitFor("connection test", dialog("连接成功"));
        assertSame(screen, current());
        assertFalse(BaseCanvas.soundEnabled);
        assertEquals(2, LobbyScreen.themeIndex);
        // After saving, record store s holds ten records, and record 6 holds the skin index as the
        // text 2.
        RecordStore rs = RecordStore.openRecordStore("s", false);
        assertEquals(10, rs.getNumRecords());
        assertEquals("2", new String(rs.getRecord(6)));
        rs.closeRecordStore();
        // FIRE closes the connection dialog and clears its text.
        press(FIRE);
        assertNull(LobbyScreen.dialogText);
    }

    @Test
    public void d_registerRefusesANumberNameThenRegisters() throws Exception {
        mainMenu(1);
        AccountForm f = (AccountForm) current();
        assertEquals(10, f.mode);
        // A name of digits only brings up an Alert over the form, so the next submit passes f
        // itself instead of the current screen.
        submit(f, Command.OK, "12345", "pw");
        waitFor("alert", form(Alert.class));
        // The third text fills the form's third text field.
        submit(f, Command.OK, "棋手甲", "pw", "1380000");
        waitFor("registered", dialog("注册成功"));
        // The new account gets id 10001, which later tests log in with.
        assertEquals("10001", GameMidlet.userId);
        press(FIRE);
    }

    @Test
    public void e_loginWithAWrongPasswordFailsThenOpensTheLobby() throws Exception {
        mainMenu(0);
        // A wrong password shows a refusal dialog, and FIRE then returns to the main menu state
        // -600.
        submit(Command.OK, "10001", "bad");
        waitFor("refusal", dialog("登录失败"));
        press(FIRE);
        assertEquals(-600, LobbyScreen.gameState);
        login("10001", "pw");
        assertEquals("棋手甲", LobbyScreen.userName);
        assertArrayEquals(new String[] {"五子棋", "围棋", "象棋"}, LobbyScreen.roomNames);
        Thread.sleep(2500);                                  // keep-alive polls do not leave the lobby
        assertEquals(-5, LobbyScreen.gameState);
        assertEquals(0, LobbyScreen.loadingStage);
    }

    static Callable<Boolean> notice(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Matches only the last chat line, the fixed prefix followed by the text, as the
                // feature replies in ea_ and eb_ are shown.
                return LobbyScreen.chatLog.size() > 0 && ("系统: " + text).equals(LobbyScreen.chatLog.lastElement());
            }
        };
    }

    /** Opens the menu's feature list and picks the feature at index i. */
    static void feature(int i) throws Exception {
        // STAR opens the popup menu, and DOWN is pressed until the named entry is the one
        // selected.
        press(Harness.STAR);
        while (!"功能".equals(LobbyScreen.popupItems[LobbyScreen.popupIndex])) press(DOWN);
        press(FIRE);
        waitFor("features", form(List.class));
        List list = (List) current();
        // The List's listener is called with SELECT_COMMAND directly, as selecting an entry on a
        // device would do.
        list.setSelectedIndex(i, true);
        ((javax.microedition.lcdui.CommandListener) field(list, "listener")).commandAction(List.SELECT_COMMAND, list);
        waitFor("input form", form(InputForm.class));
    }

    @Test
    public void ea_featureInputLooksAPlayerUp() throws Exception {
        assertEquals("查询棋手", LobbyScreen.featureItems[0][1]);      // came with the lobby
        feature(0);
        // Feature 0 opens an InputForm in mode 41.
        assertEquals(41, ((InputForm) current()).mode);
        submit(Command.OK, "棋手甲");
        waitFor("answer", notice("棋手甲 XO号10001 积分0"));
        assertSame(screen, current());
        assertEquals(-5, LobbyScreen.gameState);
    }

    @Test
    public void eb_inputRequestTakesTheNewPassword() throws Exception {
        feature(1);
        submit(Command.OK, "pw");                                   // the old password, then the server asks (44)
        waitFor("input request", new Callable<Boolean>() {
            public Boolean call() {
                // The mode 43 form is the one opened when the server asks for the new password.
                return current() instanceof InputForm && ((InputForm) current()).mode == 43;
            }
        });
        assertEquals("修改密码", current().getTitle());
        // The password becomes pw2, which j_ uses to log in again.
        submit(Command.OK, "pw2");
        waitFor("answer", notice("密码已修改"));
        assertSame(screen, current());
    }

    @Test
    public void f_roomTablesAndATakenSeat() throws Exception {
        // The peer sits in seat 1 of table 0 before the client enters, so the room listing already
        // shows its name.
        peer = new Peer(server.socketPort(), "对手乙");
        peer.send("31&room=0");
        peer.send("32&table=0&seat=1");
        press(FIRE);
        waitFor("room", state(-6));
        // The room lists six tables; tables[0][1] is the name in seat 1 of table 0.
        assertEquals(6, LobbyScreen.tables.length);
        assertEquals("对手乙", LobbyScreen.tables[0][1]);
        press(RIGHT, FIRE);                                   // seat 1 is taken
        waitFor("refusal", dialog("提示"));
        // FIRE closes the refusal, LEFT goes back to seat 0, and FIRE sits there.
        press(FIRE, LEFT, FIRE);
        waitFor("seat", state(-2));
        assertTrue(LobbyScreen.gameScreen instanceof GomokuBoard);
        assertEquals(0, LobbyScreen.mySeat);
        // Seat names arrive after seating, so they are polled for.
        waitFor("seats", new Callable<Boolean>() {
            public Boolean call() {
                return "对手乙".equals(LobbyScreen.seatNames[1]);
            }
        });
        paint();
    }

    @Test
    public void g_fiveInARowWins() throws Exception {
        press(FIRE);                                          // ready
        peer.send("36");
        waitFor("game start", myTurn());
        GomokuBoard b = (GomokuBoard) LobbyScreen.gameScreen;
        String m = null;
        // Places five stones along row 5, columns 5 to 9, pressing RIGHT between them; the peer
        // answers the first four at column 0, rows 0 to 3. The fifth makes five in a row, so that
        // move goes out with resultid=1 and gets no reply.
        for (int i = 0; i < 5; i++) {
            if (i > 0) press(RIGHT);
            waitFor("my turn", myTurn());
            press(FIRE);
            assertTrue(b.isOccupied(5 + i, 5));
            m = peer.await("201&idx=0");
            if (i < 4) peer.send("201&x=0&y=" + i);
        }
        waitFor("win", state(-103));
        assertTrue(m, m.startsWith("201&idx=0&x=9&y=5&resultid=1"));
        // The win moves each seat's score by one: +1 for seat 0 and -1 for seat 1.
        assertEquals(1, LobbyScreen.seatScores[0]);
        assertEquals(-1, LobbyScreen.seatScores[1]);
        paint();
        press(FIRE);
        waitFor("back at the table", state(-2));
    }

    @Test
    public void h_timeOutPlacesAMove() throws Exception {
        // Both sides get ready again; the peer waits for the 200 line before it expects the game
        // to be on.
        press(FIRE);
        peer.send("36");
        peer.await("200");
        waitFor("start", new Callable<Boolean>() {             // the board sets the first mover after the state
            public Boolean call() {
                return LobbyScreen.gameState == 102 && LobbyScreen.selectedIndex != -1;
            }
        });
        assertEquals(1, LobbyScreen.selectedIndex);           // the second game opens with the other seat
        // The peer, moving first this time, plays (5,5).
        peer.send("201&x=5&y=5");
        waitFor("my turn", myTurn());
        LobbyScreen.countdown = 1;                            // the move time runs out
        String m = peer.await("201&idx=0");
        assertTrue(m, m.contains("resultid=0"));
        GomokuBoard b = (GomokuBoard) LobbyScreen.gameScreen;
        assertTrue(b.isOccupied(5, 6));                       // first free point from the cursor
    }

    @Test
    public void i_chatPhrasesAndLog() throws Exception {
        // KEY0 opens the chat form; the text goes to the peer with the sender's name added.
        press(Harness.KEY0);
        waitFor("chat form", form(ChatForm.class));
        submit(Command.OK, "你好");
        waitFor("canvas", form(LobbyScreen.class));
        assertTrue(peer.await("50&seat=0").endsWith("&from=棋手甲&text=你好"));
        // The peer's reply appears as a one-line bubble at seat 1.
        peer.send("50&text=收到");
        waitFor("bubble", new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.bubbleLineCount == 1 && LobbyScreen.bubbleSeat == 1 && "收到".equals(LobbyScreen.bubbleLine1);
            }
        });
        press(Harness.KEY0);
        waitFor("chat form", form(ChatForm.class));
        // A SCREEN command on the chat form opens the phrase list, and picking index 2 sends that
        // phrase at once.
        submit(Command.SCREEN);
        waitFor("phrases", form(List.class));
        List phrases = (List) current();
        phrases.setSelectedIndex(2, true);
        ((javax.microedition.lcdui.CommandListener) field(phrases, "listener")).commandAction(List.SELECT_COMMAND, phrases);
        assertTrue(peer.await("50&seat=0").endsWith("&text=再来一局"));
        // POUND opens the chat log as a page, where the peer's line is second to last; FIRE closes
        // it.
        press(Harness.POUND);
        assertEquals("对手乙: 收到", LobbyScreen.pageLines.elementAt(LobbyScreen.pageLines.size() - 2));
        press(FIRE);
    }

    @Test
    public void j_reconnectIntoTheRunningGame() throws Exception {
        BaseCanvas.getNetwork().flushAndStop();               // the line drops
        // resetMenu drops the board, so the game can only come back from the server after the new
        // login.
        LobbyScreen.resetMenu();
        assertNull(LobbyScreen.gameScreen);
        mainMenu(0);
        submit(Command.OK, "10001", "pw2");                        // the password changed in eb_
        // Logging in again brings back both earlier stones with this client in seat 0 and the peer
        // to move.
        waitFor("restored game", stone(5, 6));
        GomokuBoard b = (GomokuBoard) LobbyScreen.gameScreen;
        assertTrue(b.isOccupied(5, 5));
        assertEquals(0, LobbyScreen.mySeat);
        assertEquals(1, LobbyScreen.selectedIndex);
        // A peer move after the reconnect lands on the restored board.
        peer.send("201&x=0&y=0");
        waitFor("my turn", myTurn());
        assertTrue(b.isOccupied(0, 0));
    }

    @Test
    public void k_leaveAndWatchAnotherTable() throws Exception {
        press(SOFT_R);                                        // leaving gives the game away
        waitFor("room", state(-6));
        // The peer gets a 205 line for seat 1 that carries resultid=1.
        assertTrue(peer.await("205&idx=1").contains("resultid=1"));
        // Two more peers fill both seats of table 1, both get ready, and the first plays (3,3)
        // once it has the 200 line.
        Peer p2 = new Peer(server.socketPort(), "丙"), p3 = new Peer(server.socketPort(), "丁");
        p2.send("31&room=0");
        p2.send("32&table=1&seat=0");
        p3.send("31&room=0");
        p3.send("32&table=1&seat=1");
        p2.send("36");
        p3.send("36");
        p2.await("200");
        p2.send("201&x=3&y=3");
        // DOWN and KEY7 lead to watching table 1; the stone at (3,3) shows its game has arrived.
        press(DOWN, Harness.KEY7);
        waitFor("watching", stone(3, 3));
        assertTrue(LobbyScreen.isSpectating);
        GomokuBoard b = (GomokuBoard) LobbyScreen.gameScreen;
        p3.send("201&x=4&y=4");
        waitFor("watched move", stone(4, 4));
        press(FIRE);                                          // a watcher cannot move
        assertFalse(b.isOccupied(5, 5));
        // Closes the extra peers so only the first peer is left for the last test.
        p2.close();
        p3.close();
    }

    @Test
    public void z_logoutAndExit() throws Exception {
        // SOFT_R twice steps back from the table to the room and then to the lobby state -5.
        press(SOFT_R);
        waitFor("room", state(-6));
        press(SOFT_R);
        assertEquals(-5, LobbyScreen.gameState);
        press(Harness.STAR);
        while (!"注销".equals(LobbyScreen.popupItems[LobbyScreen.popupIndex])) press(DOWN);
        // The popup's logout entry returns to the main menu state -600, and item 4 is then chosen,
        // after which popupItems is null.
        press(FIRE);
        assertEquals(-600, LobbyScreen.gameState);
        mainMenu(4);
        assertNull(LobbyScreen.popupItems);
    }
}
