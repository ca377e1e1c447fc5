package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The server goes away during a game: the table closes with a message and the room remains. */
public class ConnectionLostTest {
    @Test
    public void aLostConnectionLeavesTheTableWithAMessage() throws Exception {
        Table.start(null);
        LeaveTest.sitDown();
        Table.server.stop();
        assertTrue(Table.waitFor(() -> !Table.room.inGame));
        assertEquals("\u63d0\u793a|\u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb\uff0c\u6e38\u620f\u7ed3\u675f\u3002", Table.text());
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == Table.room));
        assertFalse(Table.room.connection.connected);
    }
}
