/*
 * Plays one long match between the MIDlet, logged in as red1, and a socket Peer named black1.
 * Methods run in name order because each continues from the board, colours, menus and chat state
 * the previous one left. Setup logs in, matches, waits for the second user, starts, sends the
 * peer's ready and waits for the canvas splash to end. Local moves go in through tap or keys. The
 * peer's expect checks each outgoing frame, and waitUntil polls until the server's echo has been
 * applied. The last two methods cover a dropped connection and a second login.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portal.Frame;

/** Two players at a table: the MIDlet (red1, seat 1) and a socket client (black1, seat 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
    /**
     * Set once in start and shared by every method; q_ and r_ work on a new table and a new
     * session held locally.
     */
    static GameSession session;
    static Peer peer;
    static ChessCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
        session = Midlet.toLobby("red1");
        Midlet.command("匹配");
        Midlet.waitUntil("seated", () -> session.seated);
        // The peer connects only after the MIDlet is seated, and start is sent only once both
        // users are listed.
        peer = new Peer(Midlet.server.getPort(), "black1");
        Midlet.waitUntil("two users", () -> session.users.length == 2);
        Midlet.command("开始");
        // The canvas is awaited only after both the local start and the peer's ready.
        peer.ready();
        canvas = Midlet.waitFor(ChessCanvas.class);
        // the key hint over the board goes by itself
        Midlet.waitUntil("hint gone", () -> canvas.splashTicks < 0);
    }

    static void tap(int col, int row) throws Exception {
        // The release lands 3 pixels past the point the board maps the square to, for example
        // columnToX(4)+3, rowToY(7)+3 for column 4, row 7; the 30 ms sleep matches Midlet.key.
        canvas.pointerReleased(canvas.board.columnToX(col) + 3, canvas.board.rowToY(row) + 3);
        Thread.sleep(30);
    }

    @Test
    public void a_theTableStartsWithRedToMove() throws Exception {
        assertEquals("red1", canvas.players[0].name);
        assertEquals("black1", canvas.players[1].name);
        // players[0] is the local side with colour 0, and its first flag shows that it moves now.
        assertEquals(0, canvas.players[0].color);
        assertEquals(1, canvas.players[1].color);
        assertTrue(canvas.inGame);
        assertTrue(canvas.players[0].first);
        // pieces is indexed [column][row] with the local side at the bottom: the type 5 general
        // stands at (4,9), and (4,0) belongs to owner 1, the opponent.
        assertEquals(5, canvas.board.pieces[4][9].type);
        assertEquals(1, canvas.board.pieces[4][0].owner);
        // the board is drawn at its place on the 240x320 screen
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        int[] px = new int[1];
        // A single pixel at (17,30) of a full 240x320 paint must have the board colour, which
        // shows where the board was drawn.
        img.getRGB(px, 0, 1, 17, 30, 1, 1);
        assertEquals(0xefdb84, px[0] & 0xffffff);
    }

    @Test
    public void b_aMoveIsSentAndAppliedWhenItComesBack() throws Exception {
        // an illegal chariot move sends nothing
        tap(0, 9);
        tap(1, 8);
        assertTrue(canvas.players[0].first);
        // the cursor starts on the cannon: select it and move it three columns right
        Midlet.key(canvas, 53);
        for (int i = 0; i < 3; i++) {
            Midlet.key(canvas, 54);
        }
        Midlet.key(canvas, 53);
        // The local move goes out in local coordinates with seat 1 and is applied only when the
        // server echoes it, so the board is polled instead of checked at once.
        Frame move = peer.expect(0x4002);
        assertEquals(1, move.getShort(8));
        assertEquals(7, move.getShort(10));
        assertEquals(4, move.getShort(12));
        assertEquals(7, move.getShort(14));
        assertEquals(1, move.getInt(16));
        Midlet.waitUntil("own move applied, (1,7) left", () -> canvas.board.pieces[4][7] != null && canvas.board.pieces[1][7] == null);
        assertEquals(6, canvas.board.pieces[4][7].type);
        assertFalse(canvas.players[0].first);
        // the opponent's move arrives in its own frame and is mirrored
        peer.move(7, 7, 4, 7, 2);
        Midlet.waitUntil("opponent move applied, (1,2) left", () -> canvas.board.pieces[4][2] != null && canvas.board.pieces[1][2] == null);
        assertEquals(1, canvas.board.pieces[4][2].owner);
        assertTrue(canvas.players[0].first);
    }

    @Test
    public void ba_aWatchersReadyLeavesTheRunningGameAsItIs() throws Exception {
        // Kept so the check below can prove that the same Player object survives the watcher's
        // ready.
        Player red = canvas.players[0];
        // a watcher that says ready after its watch reply, as this client does with 匹配后自动举手
        Peer watcher = new Peer(Midlet.server.getPort(), "watch1");
        // The watch request waits for its reply before ready is sent, the order this client itself
        // follows.
        watcher.send(new Frame(0x03000010, 52).putInt(8, 0x10000000));
        watcher.expect(0x8000022B);
        watcher.ready();
        watcher.send(new Frame(0x0300003A, 64));
        watcher.expect(0x8300003A); // answered after its ready
        // chat off and on again from the toolbar: answered after whatever the ready sent here
        Midlet.key(canvas, -6);
        Midlet.key(canvas, 35);
        Midlet.waitUntil("chat room left", () -> !session.chatJoined);
        Midlet.key(canvas, 35);
        Midlet.waitUntil("chat room entered", () -> session.chatJoined);
        Midlet.key(canvas, -6);
        // Had the watcher's ready restarted the game, players[0] would be a new object or the
        // cannon at (4,7) would be gone.
        assertSame(red, canvas.players[0]);
        assertEquals(6, canvas.board.pieces[4][7].type);
        watcher.close();
    }

    @Test
    public void c_piecesMoveByTheirRules() throws Exception {
        // Runs on the live board after b_, with the red cannon at (4,7) and the black cannon at
        // (4,2).
        Piece[][] b = canvas.board.pieces;
        // cannon: two pieces between, no capture
        assertFalse(b[4][7].canMoveTo(b, 4, 2));
        // chariot: straight and unblocked only
        assertTrue(b[0][9].canMoveTo(b, 0, 7));
        assertFalse(b[0][9].canMoveTo(b, 0, 5));
        assertFalse(b[0][9].canMoveTo(b, 1, 8));
        // horse: an L, its leg free
        assertTrue(b[1][9].canMoveTo(b, 2, 7));
        assertFalse(b[1][9].canMoveTo(b, 1, 8));
        assertFalse(b[1][9].canMoveTo(b, 3, 8)); // leg (2,9) is the elephant
        // elephant: two diagonal, not across the river
        assertTrue(b[2][9].canMoveTo(b, 0, 7));
        assertFalse(b[2][9].canMoveTo(b, 3, 8));
        assertFalse(b[2][9].canMoveTo(b, 4, 7)); // own cannon there
        // advisor and general stay in the palace
        assertTrue(b[3][9].canMoveTo(b, 4, 8));
        assertFalse(b[3][9].canMoveTo(b, 2, 8));
        assertTrue(b[4][9].canMoveTo(b, 4, 8));
        assertFalse(b[4][9].canMoveTo(b, 3, 8));
        // soldier: forward only before the river
        assertTrue(b[0][6].canMoveTo(b, 0, 5));
        assertFalse(b[0][6].canMoveTo(b, 1, 6));
        assertFalse(b[0][6].canMoveTo(b, 0, 7));
        // the opponent's soldier moves down the board
        assertTrue(b[0][3].canMoveTo(b, 0, 4));
        assertFalse(b[0][3].canMoveTo(b, 0, 2));
    }

    static MessageBox dialog(String part) throws Exception {
        MessageBox box = Midlet.waitFor(MessageBox.class);
        // The dialog text is the failure message when the expected part is missing.
        assertTrue(box.text, box.text.indexOf(part) >= 0);
        return box;
    }

    /** Opens the command menu (right soft key) and fires item i. */
    static void command(int item) throws Exception {
        // The menu is opened only when it is closed, because methods that follow a game over find
        // it already open.
        if (!canvas.menuOpen) {
            Midlet.key(canvas, -7);
        }
        // Only moves down from menuIndex, so item must not be above the cursor; from 0 to item 3
        // takes three presses.
        for (int i = canvas.menuIndex; i < item; i++) {
            Midlet.key(canvas, -2);
        }
        Midlet.key(canvas, -5);
    }

    @Test
    public void d_theMoversClockRunsAndTimeOutLoses() throws Exception {
        int before = canvas.players[0].timeLeft;
        int other = canvas.players[1].timeLeft;
        Midlet.waitUntil("clock runs", () -> canvas.players[0].timeLeft < before);
        assertEquals(other, canvas.players[1].timeLeft);
        // With one unit left the next tick runs out the clock, and the time-out frame carries 1 at
        // offset 8.
        canvas.players[0].timeLeft = 1;
        assertEquals(1, peer.expect(0x4005).getInt(8));
        dialog("由于超时，您输了");
        Midlet.waitUntil("game over", () -> !canvas.inGame && canvas.menuOpen);
        assertEquals(1, canvas.players[1].count);
        peer.expect(0x80004005);
        Midlet.key(-5);
        Midlet.waitFor(ChessCanvas.class);
    }

    @Test
    public void e_bothRaisingHandsStartsTheNextGame() throws Exception {
        // colours were swapped at the end of the game; the command menu is open on 开始
        assertEquals(1, canvas.players[0].color);
        command(0);
        Frame hand = peer.expect(0x4001);
        // The local side now has colour 1 and raises its hand with 2, which is colour plus one.
        assertEquals(2, hand.getInt(8));
        assertEquals("red1", hand.getAscii(12, 20));
        assertFalse(canvas.inGame);
        // With both hands up the peer plays colour 0, so the local side waits for the first move.
        peer.raiseHand(1);
        Midlet.waitUntil("game on", () -> canvas.inGame);
        assertEquals(0, canvas.players[1].color);
        assertFalse(canvas.players[0].first);
    }

    @Test
    public void f_undoIsAskedAndAnswered() throws Exception {
        // The peer moves first as red; seen from the black side, the local cannon stands at column
        // 7.
        peer.move(1, 7, 4, 7, 2);
        Midlet.waitUntil("my turn", () -> canvas.players[0].first);
        tap(7, 7);
        tap(4, 7);
        peer.expect(0x4002);
        Midlet.waitUntil("moved", () -> canvas.board.pieces[4][7] != null);
        command(1);
        // Item 1 opens a confirmation box, and only the confirm key sends the undo request.
        assertTrue(canvas.infoOpen);
        Midlet.key(canvas, -5);
        Frame ask = peer.expect(0x4003);
        assertEquals(2, ask.getInt(8));
        assertEquals(1, ask.getInt(12));
        peer.send(new Frame(0x80004003, 16).putInt(8, 1).putInt(12, 2));
        Midlet.waitUntil("undone, (4,7) empty again", () -> canvas.board.pieces[7][7] != null && canvas.board.pieces[4][7] == null);
        // Once the undo is accepted the cannon is back at (7,7) and the local move count returns
        // to 0.
        assertEquals(0, canvas.players[0].moves);
        assertEquals("对方同意悔棋！", canvas.infoText);
        Midlet.key(canvas, -5);
        assertFalse(canvas.infoOpen);
    }

    @Test
    public void g_anAcceptedDrawEndsTheGame() throws Exception {
        // Item 3 is the draw offer, which is likewise sent after confirmation.
        command(3);
        Midlet.key(canvas, -5);
        assertEquals(1, peer.expect(0x4004).getInt(8));
        peer.send(new Frame(0x80004004, 16).putInt(8, 1).putInt(12, 1));
        Midlet.waitUntil("drawn", () -> !canvas.inGame && canvas.menuOpen);
        assertTrue(canvas.infoText.indexOf("同意和棋") >= 0);
        peer.expect(0x400C);
        Midlet.key(canvas, -5);
        // The colours swap again at the end of the draw, so the local side is back at colour 0.
        assertEquals(0, canvas.players[0].color);
    }

    @Test
    public void h_coloursAreSwappedBeforeTheFirstMove() throws Exception {
        command(0);
        peer.expect(0x4001);
        peer.raiseHand(2);
        Midlet.waitUntil("game on", () -> canvas.inGame && canvas.activePlayer != null);
        // Item 4 asks for a colour swap, made before either side has moved.
        command(4);
        Midlet.key(canvas, -5);
        assertEquals(1, peer.expect(0x4000).getInt(8));
        peer.send(new Frame(0x80004000, 16).putInt(8, 1).putInt(12, 1));
        Midlet.waitUntil("swapped", () -> canvas.players[0].color == 1);
        assertEquals("对方同意交换颜色！", canvas.infoText);
        Midlet.key(canvas, -5);
    }

    @Test
    public void ha_chariotsGoingBackAndForthKeepMoving() throws Exception {
        // to is 17 - from, so the peer's chariot alternates between rows 9 and 8, and the local
        // chariot copies it on its own side; seven rounds of two moves give 14 history entries.
        for (int i = 0; i < 7; i++) {
            int from = i % 2 == 0 ? 9 : 8;
            int to = 17 - from;
            peer.move(0, from, 0, to, 2);
            Midlet.waitUntil("my turn", () -> canvas.players[0].first);
            tap(0, from);
            tap(0, to);
            peer.expect(0x4002);
            // to is declared inside the loop and never reassigned, so it is effectively final and
            // the lambda may capture it.
            Midlet.waitUntil("moved to (0," + to + ")", () -> canvas.board.pieces[0][to] != null);
        }
        assertEquals(14, canvas.board.history.size());
    }

    @Test
    public void i_aNewGameIsAskedAndAgreed() throws Exception {
        // The peer's (1,7) to (4,7) shows up here at (4,2) after mirroring.
        peer.move(1, 7, 4, 7, 2);
        Midlet.waitUntil("moved", () -> canvas.board.pieces[4][2] != null);
        // While a game is running, the first menu item sends a new-game request instead of raising
        // a hand.
        command(0);
        Midlet.key(canvas, -5);
        assertEquals(1, peer.expect(0x4006).getInt(8));
        peer.send(new Frame(0x80004006, 64).putInt(8, 1).putInt(12, 1).putBytes(16, Frame.ascii("black1"))
            .putInt(40, 10));
        dialog("双方重新开始本盘游戏");
        // Agreement clears the board and history and resets the clock to 600.
        assertNull(canvas.board.pieces[4][2]);
        assertEquals(0, canvas.board.history.size());
        assertEquals(600, canvas.players[0].timeLeft);
        Midlet.key(-5);
        Midlet.waitFor(ChessCanvas.class);
    }

    @Test
    public void j_chatGoesBothWays() throws Exception {
        Midlet.waitUntil("in the chat room", () -> session.chatJoined);
        // 51 is the MIDP code of key 3, which opens the chat form.
        Midlet.key(canvas, 51);
        ChatPanel chat = canvas.chatPanel;
        Midlet.waitFor(javax.microedition.lcdui.Form.class);
        chat.input.setString("hello");
        Midlet.command("发送");
        Frame said = peer.expect(0x83000020);
        // The shorts at 16 and 18 give the text's offset and length; the incoming frame below uses
        // the same layout, with the text at 20.
        assertEquals("hello", said.getUtf16(said.getShort(16), said.getShort(18)));
        Midlet.command("返回");
        Midlet.waitFor(ChessCanvas.class);
        byte[] text = Frame.utf16("hi");
        peer.send(new Frame(0x83000020, 20 + text.length).putShort(16, 20).putShort(18, text.length).putBytes(20, text));
        Midlet.waitUntil("chat alert", () -> canvas.chatAlert);
        // Incoming text is added to the chat form as the sender's name, a full-width colon and the
        // text.
        assertTrue(Midlet.text(chat.form).indexOf("black1：hi") >= 0);
    }

    @Test
    public void k_toolbarOpensTheSettingsWhichApply() throws Exception {
        boolean sound = MenuScreen.soundOn;
        Midlet.key(canvas, -6);
        assertTrue(canvas.menuActive);
        // Two presses reach the options in the toolbar, and inside them one step down and a
        // confirm switch the chat setting.
        Midlet.key(canvas, -4);
        Midlet.key(canvas, -4);
        Midlet.key(canvas, -5);
        assertTrue(canvas.optionsOpen);
        Midlet.key(canvas, -2);
        Midlet.key(canvas, -5);
        assertTrue(canvas.chatDisabled);
        // Closing the toolbar applies the setting: chatEnabled turns false, the chat room is left,
        // and the sound stays as it was.
        Midlet.key(canvas, -6);
        assertFalse(canvas.optionsOpen);
        assertFalse(Globals.settings.chatEnabled);
        Midlet.waitUntil("chat room left", () -> !session.chatJoined);
        assertEquals(sound, MenuScreen.soundOn);
        // '#' turns chat back on
        Midlet.key(canvas, 35);
        assertTrue(Globals.settings.chatEnabled);
        Midlet.waitUntil("chat room entered", () -> session.chatJoined);
        Midlet.key(canvas, -6);
        assertFalse(canvas.menuActive);
    }

    @Test
    public void l_userInfoShowsTheOpponent() throws Exception {
        // Item 6 opens a dialog that names the opponent.
        command(6);
        dialog("对方：black1");
        Midlet.key(-5);
        Midlet.waitFor(ChessCanvas.class);
        Midlet.key(canvas, -7);
        assertFalse(canvas.menuOpen);
    }

    @Test
    public void m_helpOpensAndReturns() throws Exception {
        // 57 is the MIDP code of key 9, which opens help from the board.
        Midlet.key(canvas, 57);
        MessageBox box = dialog("游戏规则");
        assertEquals("帮助", box.title);
        Midlet.key(-5);
        Midlet.waitFor(ChessCanvas.class);
    }

    @Test
    public void n_starTogglesSound() throws Exception {
        boolean sound = MenuScreen.soundOn;
        // 42 is the MIDP code of '*', and each press flips the static sound flag.
        Midlet.key(canvas, 42);
        assertEquals(!sound, MenuScreen.soundOn);
        Midlet.key(canvas, 42);
        assertEquals(sound, MenuScreen.soundOn);
    }

    @Test
    public void o_resigningLoses() throws Exception {
        peer.move(1, 7, 4, 7, 2);
        Midlet.waitUntil("moved", () -> canvas.board.pieces[4][2] != null);
        command(2);
        // The resign confirmation starts on no, so one key moves to yes before the confirm.
        assertFalse(canvas.infoYes);
        Midlet.key(canvas, -3);
        Midlet.key(canvas, -5);
        assertEquals(1, peer.expect(0x4005).getInt(8));
        dialog("您输了");
        Midlet.waitUntil("game over", () -> !canvas.inGame && canvas.menuOpen);
        Midlet.key(-5);
        Midlet.waitFor(ChessCanvas.class);
    }

    @Test
    public void p_fleeingLeavesForTheLobby() throws Exception {
        command(0);
        peer.expect(0x4001);
        peer.raiseHand(2);
        Midlet.waitUntil("game on", () -> canvas.inGame);
        // The peer raised 2, so the local side is red and moves its cannon first.
        tap(1, 7);
        tap(4, 7);
        peer.expect(0x4002);
        Midlet.waitUntil("moved", () -> canvas.board.pieces[4][7] != null);
        Midlet.key(canvas, -6);
        Midlet.key(canvas, -3);
        Midlet.key(canvas, -5);
        // Leaving through the toolbar first asks for confirmation, and its text mentions fleeing;
        // confirming goes back to the lobby and clears session.canvas.
        assertTrue(canvas.infoText.indexOf("逃跑") >= 0);
        Midlet.key(canvas, -3);
        Midlet.key(canvas, -5);
        Midlet.waitFor(GameSession.class);
        assertNull(session.canvas);
        // the other player sees this one go offline
        assertEquals("red1", peer.expect(0x22A).getAscii(8, 20));
    }

    @Test
    public void q_aLostConnectionAtTheTableLeadsBackToTheMenu() throws Exception {
        // Without the peer at the table, matching seats the MIDlet with the server's robot2.
        Midlet.command("匹配");
        Midlet.waitUntil("seated", () -> session.seated);
        Midlet.command("开始");
        ChessCanvas robotTable = Midlet.waitFor(ChessCanvas.class);
        assertEquals("robot2", robotTable.players[1].name);
        Midlet.waitUntil("hint gone", () -> robotTable.splashTicks < 0);
        // the server drops the connection
        java.lang.reflect.Field f = portal.PortalServer.class.getDeclaredField("sessions");
        f.setAccessible(true);
        Object[] sessions;
        synchronized (Midlet.server) {
            sessions = ((java.util.List<?>) f.get(Midlet.server)).toArray();
        }
        for (Object s : sessions) {
            java.lang.reflect.Method close = s.getClass().getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(s);
        }
        Midlet.waitUntil("disconnected", () -> robotTable.infoOpen);
        // The canvas reports the lost connection in its info box, and confirming returns to the
        // main menu.
        assertTrue(robotTable.infoText.indexOf("网络连接已经断开") >= 0);
        Midlet.key(robotTable, -5);
        Midlet.waitFor(MenuScreen.class);
    }

    @Test
    public void r_matchingAgainWhileSeatedSeatsThePlayerAgain() throws Exception {
        // The previous connection was dropped, so a fresh login as red2 is needed.
        GameSession lobby = Midlet.toLobby("red2");
        Midlet.command("匹配");
        Midlet.waitUntil("seated", () -> lobby.seated);
        Peer black = new Peer(Midlet.server.getPort(), "black2");
        Midlet.waitUntil("two users shown", () -> lobby.status.getText().indexOf("black2") >= 0);
        Midlet.command("匹配");
        // Matching again while seated must seat the player again, with 桌号 in the status and both
        // users listed.
        Midlet.waitUntil("seated again", () -> lobby.status.getText().indexOf("桌号") >= 0 && lobby.users.length == 2);
        black.close();
    }
}
