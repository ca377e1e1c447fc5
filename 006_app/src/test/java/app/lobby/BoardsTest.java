package app.lobby;

import static app.lobby.Harness.*;
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.chinaxq.ChineseChessGame;
import game.util.WeiqiGame;

/** Go and Chinese chess over the socket transport against the stand-in, with a socket peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardsTest {
    /**
     * Opened at the end of a_ and used by every later test, so no test here can run on its own.
     */
    static Peer peer;

    /**
     * Starts the server and the MIDlet once; every test then drives that same client.
     */
    @BeforeClass
    public static void startOnce() throws Exception {
        start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Builds a poll for waitFor that is true once the shared gameState equals s, as with
     * state(-103) after the Go result is accepted.
     */
    static Callable<Boolean> state(final int s) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == s;
            }
        };
    }

    /**
     * True while a game is on (state 102) and selectedIndex, the seat to move, equals this
     * client's seat; moves are only made after waiting on it, since the peer's lines change it on
     * another thread.
     */
    static Callable<Boolean> myTurn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == 102 && LobbyScreen.selectedIndex == LobbyScreen.mySeat;
            }
        };
    }

    /** Moves a board cursor read by the getter to column x, row y with the arrow keys. */
    static void cursorTo(Callable<int[]> at, int x, int y, boolean flipped) throws Exception {
        while (at.call()[0] != x) press((at.call()[0] < x) != flipped ? RIGHT : LEFT);
        while (at.call()[1] != y) press((at.call()[1] < y) != flipped ? DOWN : UP);
    }

    @Test
    public void a_socketSettingsRegisterAndLogin() throws Exception {
        // Menu item 2 opens the settings form; index 2 of its first choice group picks the socket
        // transport, and the connection test's dialog then confirms it.
        mainMenu(2);
        AccountForm f = (AccountForm) current();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(2, true);   // 高速 = socket
        submit(Command.OK);
        waitFor("connection test", new Callable<Boolean>() {
            public Boolean call() {
                return "连接成功".equals(LobbyScreen.dialogTitle);
            }
        });
        assertTrue(BaseCanvas.getNetwork() instanceof ServerConnection);
        press(FIRE);
        mainMenu(1);
        // The register form takes the name and then the password; submit fills only as many text
        // fields as texts are given.
        submit(Command.OK, "红方棋手", "pw");
        waitFor("registered", new Callable<Boolean>() {
            public Boolean call() {
                return "注册成功".equals(LobbyScreen.dialogTitle);
            }
        });
        press(FIRE);
        // Logs in with the id that registering stored in GameMidlet.userId.
        login(GameMidlet.userId, "pw");
        peer = new Peer(server.socketPort(), "黑方");
    }

    @Test
    public void b_goMovesCaptureAndPass() throws Exception {
        // The peer takes seat 1 at table 0 of room 1 before the client sits in seat 0 of the same
        // table.
        peer.send("31&room=1");
        peer.send("32&table=0&seat=1");
        sit(1, 0);
        // sit() returns only once gameScreen is set, so the cast to the Go board can be done at
        // once.
        final WeiqiGame go = (WeiqiGame) LobbyScreen.gameScreen;
        Callable<int[]> at = new Callable<int[]>() {
            public int[] call() {
                return new int[] {go.cursorX, go.cursorY};
            }
        };
        // FIRE marks the client ready; the peer's 36 follows, and the game starts with seat 0 to
        // move.
        press(FIRE);
        peer.send("36");
        waitFor("start", myTurn());
        cursorTo(at, 1, 0, false);
        press(FIRE);
        assertTrue(peer.await("201&idx=0").startsWith("201&idx=0&x=1&y=0"));
        press(FIRE);                                          // not my turn: nothing happens
        // The peer's stone at corner (0,0) sits next to the client's stone at (1,0), so (0,1) is
        // its only free neighbour.
        peer.send("201&x=0&y=0&resultid=0");
        waitFor("my turn", myTurn());
        assertTrue(go.isOccupied(0, 0));
        int[] px = new int[1];
        // The x is offsetX less half a cell less one, a point just outside the grid at row 0's
        // height, which only the last-move box can have painted.
        paint().getRGB(px, 0, 1, WeiqiGame.offsetX - WeiqiGame.cellSize / 2 - 1, WeiqiGame.offsetY, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);            // the box around the last move, on the edge
        assertFalse(go.canPlace(0, 0));
        // Playing (0,1) takes the corner stone's last liberty, so it is removed and the first
        // entry of capturedCount goes from 0 to 1.
        cursorTo(at, 0, 1, false);
        press(FIRE);
        assertFalse(go.isOccupied(0, 0));                     // captured
        assertEquals(1, ((int[]) field(go, "capturedCount"))[0]);
        peer.await("201&idx=0&x=0&y=1");
        peer.send("202");
        waitFor("peer passed", myTurn());
        press(Harness.KEY1, RIGHT, RIGHT, FIRE);              // menu: pass
        // After the client passes, the move belongs to seat 1, the peer.
        assertTrue(peer.await("202").startsWith("202&idx=0"));
        assertEquals(1, LobbyScreen.selectedIndex);
        // Paints to run the drawing code in this state; the image is not checked.
        paint();
    }

    @Test
    public void c_goCountingAndResult() throws Exception {
        press(Harness.KEY1, LEFT, LEFT, FIRE);                // menu: ask to count
        // Asking to count leaves the client in state 101 until the peer agrees.
        assertEquals(101, LobbyScreen.gameState);
        assertTrue(peer.await("203&req=start").startsWith("203&req=start&idx=0"));
        peer.send("203&req=start&ok=1");
        waitFor("counting", state(103));
        press(FIRE);                                          // cursor on own stone (0,1): mark it dead
        press(Harness.KEY1, RIGHT, FIRE);                     // menu: counting done
        // Finishing the count moves the client to state 100 and sends its dead stones, starting
        // with the one at 0:1.
        assertEquals(100, LobbyScreen.gameState);
        assertTrue(peer.await("203&req=dp").startsWith("203&req=dp&d=0:1,"));
        paint();
        peer.send("203&req=end&d=&dcolor=1");                 // the other side is done counting too
        assertTrue(peer.await("203&req=end").startsWith("203&req=end&result=黑胜"));
        // The computed result comes up as a Form for this client to confirm, with gameState 99
        // while it waits.
        waitFor("result to confirm", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof javax.microedition.lcdui.Form && LobbyScreen.gameState == 99;
            }
        });
        submit(Command.OK);
        // The peer accepts the result, which ends the game with one point for seat 0.
        peer.send("203&req=result&ok=1");
        waitFor("win", state(-103));
        assertEquals(1, LobbyScreen.seatScores[0]);
        press(FIRE);
    }

    @Test
    public void d_chessRulesMovesAndTimeOut() throws Exception {
        press(SOFT_R);
        waitFor("room", state(-6));
        press(SOFT_R, DOWN);
        // The peer sends 35 and then the same room and seat lines as in b_, this time for room 2.
        peer.send("35");
        peer.send("31&room=2");
        peer.send("32&table=0&seat=1");
        sit(2, 0);
        final ChineseChessGame xq = (ChineseChessGame) LobbyScreen.gameScreen;
        Callable<int[]> at = new Callable<int[]>() {
            public int[] call() {
                return new int[] {xq.cursorX, xq.cursorY};
            }
        };
        press(FIRE);
        peer.send("36");
        waitFor("start", myTurn());
        assertFalse(xq.canMove(0, 9, 0, 5));                  // chariot blocked by its soldier
        assertFalse(xq.canMove(1, 9, 3, 8));                  // horse leg blocked by the elephant
        assertTrue(xq.canMove(1, 9, 2, 7));
        assertTrue(xq.canMove(1, 7, 1, 0));                   // cannon takes over one screen
        assertFalse(xq.canMove(1, 7, 1, 1));                  // but cannot move over it
        assertTrue(xq.canMove(2, 9, 0, 7));
        assertFalse(xq.canMove(3, 9, 2, 8));                  // advisor stays in the palace
        cursorTo(at, 0, 9, false);
        press(FIRE);
        cursorTo(at, 0, 5, false);
        press(FIRE);                                          // illegal: stays selected, nothing sent
        // The refused target leaves the turn with seat 0, so the next selection is still this
        // client's.
        assertTrue(LobbyScreen.selectedIndex == 0);
        cursorTo(at, 1, 7, false);
        press(FIRE);
        cursorTo(at, 4, 7, false);
        press(FIRE);                                          // 炮二平五
        // A legal move goes out as from and to coordinates with resultid=0.
        assertTrue(peer.await("201&idx=0").startsWith("201&idx=0&fx=1&fy=7&tx=4&ty=7&resultid=0"));
        assertFalse(xq.isLegal(4, 3, 3, 3));                  // soldiers go sideways only across the river
        peer.send("201&fx=1&fy=0&tx=2&ty=2&resultid=0&all_MoveCount=1");
        waitFor("my turn", myTurn());
        assertTrue(xq.isLegal(4, 7, 4, 3));
        LobbyScreen.countdown = 1;                            // the move time runs out
        // With the time used up the client sends a move by itself, still with resultid=0.
        assertTrue(peer.await("201&idx=0").contains("resultid=0"));
        paint();
    }

    @Test
    public void e_chessResult() throws Exception {
        // The peer's move carries resultid=1, which ends the game as a loss for this client.
        peer.send("201&fx=7&fy=0&tx=6&ty=2&resultid=1&all_MoveCount=2");
        waitFor("lost", state(-104));
        assertEquals(0, LobbyScreen.seatScores[0]);           // one won Go game, one lost chess game
        assertEquals(0, LobbyScreen.seatScores[1]);
        paint();
        press(FIRE);
        // FIRE leaves the result screen for the table.
        waitFor("table", state(-2));
    }
}
