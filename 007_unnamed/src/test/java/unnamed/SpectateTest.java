package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Watching a running game of two socket players: the moves so far are replayed, then the next ones come. */
public class SpectateTest {
    @Test
    public void aWatcherSeesTheMovesSoFarAndTheNextOne() throws Exception {
        Midlet.start();
        Peer red = new Peer(Midlet.server.getPort(), "red7");
        Peer black = new Peer(Midlet.server.getPort(), "black7");
        red.ready();
        black.ready();
        red.expect(0x83000014);
        red.move(1, 7, 4, 7, 1);
        black.expect(0x4002);
        black.move(7, 7, 4, 7, 2);
        red.expect(0x4002); // its own, come back
        red.expect(0x4002);
        GameSession session = Midlet.toLobby("watch7");
        Midlet.command("旁观");
        ChessCanvas canvas = Midlet.waitFor(ChessCanvas.class);
        assertTrue(session.watching);
        assertFalse(canvas.loadingHistory);
        assertEquals("red7", canvas.players[0].name);
        assertEquals("black7", canvas.players[1].name);
        // the history: red's cannon to the middle, black's mirrored to the middle of its side
        assertEquals(6, canvas.board.pieces[4][7].type);
        assertNull(canvas.board.pieces[1][7]);
        assertEquals(6, canvas.board.pieces[4][2].type);
        assertEquals(1, canvas.board.pieces[4][2].owner);
        assertNull(canvas.board.pieces[1][2]);
        // a move made now reaches the watcher
        red.move(0, 6, 0, 5, 1);
        Midlet.waitUntil("live move, from (0,6) to (0,5)", () -> canvas.board.pieces[0][5] != null && canvas.board.pieces[0][6] == null);
        // the watcher stays a watcher: the players' command menu does not open for it
        Midlet.key(canvas, -7);
        assertFalse(canvas.menuOpen);
    }
}
