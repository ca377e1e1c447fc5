package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The table's keep-alive: a minute after the last one, the server hears 0x110 again. */
public class KeepAliveTest {
    @Test
    public void aKeepAliveReachesTheServerAfterAMinute() throws Exception {
        Table.start(null);
        LeaveTest.sitDown();
        GameState model = LeaveTest.model;
        model.onTick(System.currentTimeMillis());
        Thread.sleep(200);
        assertEquals(0, Table.keepAlives); // none within the minute
        model.onTick(System.currentTimeMillis() + 61000);
        assertTrue(Table.waitFor(() -> Table.keepAlives == 1));
        model.onTick(System.currentTimeMillis() + 62000); // the next one is a minute after that
        Thread.sleep(200);
        assertEquals(1, Table.keepAlives);
    }
}
