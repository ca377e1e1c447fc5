package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** A hosted exit: the server's robot takes the seat and the MIDlet ends. */
public class HostedExitTest {
    @Test
    public void hostedExitHandsTheSeatToTheServerAndEndsTheMidlet() throws Exception {
        Table.start(null);
        LeaveTest.sitDown();
        Table.press(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> LeaveTest.model.hasPlayed && LeaveTest.canvas.uiLayer.getFocused() == LeaveTest.canvas.handRow));
        // a hosted exit reply naming no player of this table leaves the table as it is
        Packet reply = new Packet(32);
        reply.writeInt(0, 0x8000021A);
        reply.writeInt(4, 20);
        reply.writeInt(8, 1);
        reply.writeBytes(12, "nobody".getBytes(), 6);
        Table.room.onPacket(0x8000021A, reply);
        assertEquals(0, LeaveTest.model.countTrustees());
        LeaveTest.exitButton();
        Table.text();
        ((ChoiceGroup) ((Form) Table.current()).get(0)).setSelectedIndex(1, true);
        // run as the soft key runs it, on the event thread: the reply that ends the MIDlet may come first
        Display.getDisplay(Table.midlet).callSerially(() -> {
            try {
                Table.command("\u786e\u5b9a");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(Table.waitFor(() -> !Table.room.connection.connected));
        assertTrue(Table.waitFor(() -> Table.table.seats[0].bot && Table.table.seats[0].session == null));
    }
}
