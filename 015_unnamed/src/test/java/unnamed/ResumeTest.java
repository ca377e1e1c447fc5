package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import portal.Frame;

/** Resume: the MIDlet's connection drops after the deal; it reconnects, gets its seat back and plays on. */
public class ResumeTest {
    static int[] hand(GameState model) {
        int[] h = new int[26];
        for (int i = 0; i < 26; i++) {
            h[i] = model.deck[i].value;
        }
        Arrays.sort(h);
        return h;
    }

    /** The server loses the MIDlet's connection, then 5 reconnects it under the same account; returns the table's model. */
    static GameState dropsAndReconnects() throws Exception {
        java.lang.reflect.Field f = portal.PortalServer.class.getDeclaredField("sessions");
        f.setAccessible(true);
        for (Object s : ((java.util.List<?>) f.get(Table.server)).toArray()) {
            if (Session.account.name.equals(((portal.PortalServer.Session) s).name)) {
                java.lang.reflect.Method close = s.getClass().getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(s);
            }
        }
        assertTrue(Table.waitFor(() -> !Table.room.inGame));
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.table.seats[0].bot));
        Table.room.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Table.waitFor(() -> Table.room.inGame && Table.current() instanceof PokerCanvas));
        return (GameState) Table.room.gameState;
    }

    @Test
    public void aDroppedPlayerGetsItsSeatAndHandBack() throws Exception {
        // a second player stays at the table
        OtherPlayerTest.logsIn(0);
        OtherPlayerTest.send(new Frame(0x03000010, 52));
        OtherPlayerTest.read(0x83000010);
        OtherPlayerTest.send(new Frame(0x03000013, 12).putInt(8, 1));
        LeaveTest.sitDown();
        OtherPlayerTest.send(new Frame(0x8000020A, 20).putInt(8, 1));
        Table.press(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> LeaveTest.model.players[1].cardCount == 26 && LeaveTest.model.deck[25].value != 108
            && LeaveTest.canvas.handRow.itemCount == 26));
        int[] before = hand(LeaveTest.model);

        // 5 reconnects under the same account: the seat, the table and the hand come back
        GameState model = dropsAndReconnects();
        assertTrue(model.exitPending);
        assertFalse(model.isObserver);
        assertTrue(Table.waitFor(() -> model.players[1].cardCount == 26 && model.players[1].state != 5
            && Table.room.pokerCanvas.handRow.itemCount == 26));
        assertArrayEquals(before, hand(model));
        assertFalse(Table.table.seats[0].bot);
        // the other player ends its show round: this seat leads, as its own player again
        OtherPlayerTest.send(new Frame(12290, 16).putInt(8, 1).putInt(12, 1));
        assertTrue(Table.waitFor(() -> Table.room.pokerCanvas.stage == 1));
    }
}
