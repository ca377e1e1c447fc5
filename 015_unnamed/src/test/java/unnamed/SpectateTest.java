package unnamed;

import static org.junit.Assert.*;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import portal.Frame;

/** Watching: a socket player (seat 0, the clubs two) plays with robots; the MIDlet (0 in the room) watches it. */
public class SpectateTest {
    @Test
    public void theWatcherSeesTheTableWithTheHandHiddenAndThePlays() throws Exception {
        String name = OtherPlayerTest.logsIn(0);
        // nothing runs yet: nothing to watch
        Table.room.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> Table.room.seat < 0 || Table.room.status.startsWith("\u5339\u914d\u5931\u8d25")));
        OtherPlayerTest.send(new Frame(0x03000010, 52));
        OtherPlayerTest.read(0x83000010);
        OtherPlayerTest.send(new Frame(0x03000013, 12).putInt(8, 1));
        OtherPlayerTest.send(new Frame(0x8000020A, 20).putInt(8, 1));
        OtherPlayerTest.read(524);
        Table.room.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> Table.current() instanceof PokerCanvas));
        GameState model = (GameState) Table.room.gameState;
        assertTrue(model.isObserver);
        assertEquals(name, model.players[1].name);
        assertEquals("robot4", model.players[0].name);
        assertTrue(Table.waitFor(() -> model.players[1].cardCount == 26));
        assertFalse(model.deck[0].visible); // the watched hand is not shown
        // the player ends its show round and leads its clubs two
        OtherPlayerTest.send(new Frame(12290, 16).putInt(8, 0).putInt(12, 1));
        OtherPlayerTest.send(new Frame(523, 32).putInt(12, 13).putInt(16, -1));
        assertTrue(Table.waitFor(() -> model.lastTrick[2].value == 13)); // the robots followed: its trick is over
        assertEquals(25, model.players[1].cardCount);
    }
}
