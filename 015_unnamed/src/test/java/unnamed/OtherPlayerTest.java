package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import portal.Frame;

/** A second client at the table: its chat line, its exit request, a trusteeship released while it is to play, its going offline. */
public class OtherPlayerTest {
    static Socket socket;
    static DataInputStream in;

    static void send(Frame f) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(f.bytes);
        out.flush();
    }

    /** Reads messages until one of this type comes. */
    static Frame read(int type) throws Exception {
        while (true) {
            byte[] head = new byte[8];
            in.readFully(head);
            Frame h = new Frame(head);
            byte[] all = new byte[Frame.header(h.type()) + h.getInt(4)];
            System.arraycopy(head, 0, all, 0, 8);
            in.readFully(all, 8, all.length - 8);
            if (h.type() == type) {
                return new Frame(all);
            }
        }
    }

    /**
     * Starts the MIDlet on a deck where seat 0 holds both clubs twos, then a socket player registers
     * and logs in (flags 1: with chat); returns its name.
     */
    static String logsIn(int flags) throws Exception {
        java.util.List<Integer> deck = Table.orderedDeck();
        deck.set(0, 65);
        deck.set(65, 0);
        Table.start(deck);
        assertTrue(Table.waitFor(() -> Table.room.seat >= 0));
        return login(flags);
    }

    /** A socket player registers and logs in (flags 1: with chat); returns its name. */
    static String login(int flags) throws Exception {
        socket = new Socket("127.0.0.1", Table.server.getPort());
        in = new DataInputStream(socket.getInputStream());
        send(new Frame(0x03000030, 148).putShort(16, 2));
        Frame account = read(0x83000030);
        String name = account.getUtf16(12, 40);
        send(new Frame(0x03000002, 92).putInt(8, ChatClient.GAME_ID).putInt(12, flags).putUtf16(20, name, 40)
            .putUtf16(60, account.getUtf16(92, 32), 32));
        read(0x83000002);
        return name;
    }

    @Test
    public void anotherPlayersChatExitRequestAndDropReachTheTable() throws Exception {
        // this client (seat 0) holds both clubs twos and leads
        String name = logsIn(1);
        send(new Frame(0x03000010, 52));
        assertEquals(1, read(0x83000010).getShort(24));
        send(new Frame(0x03000013, 12).putInt(8, 1));
        Table.room.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Table.waitFor(() -> Table.current() instanceof PokerCanvas && Table.room.inChatRoom));
        PokerCanvas canvas = Table.room.pokerCanvas;
        GameState model = (GameState) Table.room.gameState;
        assertEquals(name, model.players[2].name);

        // chat: the line shows in the chat log and the chat cursor appears
        byte[] text = Frame.utf16("hi");
        send(new Frame(ChatClient.CHAT, 24).putShort(16, 20).putShort(18, text.length).putBytes(20, text));
        assertTrue(Table.waitFor(() -> canvas.cursorVisible));
        assertEquals(name + ":hi\n", ((javax.microedition.lcdui.StringItem) canvas.chatWindow.get(1)).getText());

        // its exit request asks this player, who agrees
        send(new Frame(526, 16).putInt(8, 1));
        assertEquals("\u8be2\u95ee|" + name + "\u8bf7\u6c42\u9000\u51fa.\n\u60a8\u540c\u610f\u5417?", Table.text());
        Table.command("\u662f");
        Frame vote = read(527);
        while (vote.getInt(8) != 0) {
            vote = read(527);
        }
        assertEquals(1, vote.getInt(16));
        assertTrue(Table.waitFor(() -> Table.current() == canvas));

        // a game: the turn clock puts this seat in trusteeship, the robot leads for it, and it is released
        Table.press(Canvas.KEY_NUM0);
        send(new Frame(0x8000020A, 20).putInt(8, 1).putInt(12, 1));
        assertTrue(Table.waitFor(() -> model.players[1].state == 3 && canvas.uiLayer.getFocused() == canvas.handRow));
        send(new Frame(12290, 16).putInt(8, 1).putInt(12, 1));
        Table.press(Canvas.KEY_NUM1);
        assertTrue(Table.waitFor(() -> model.players[1].state == 1 && canvas.stage == 1));
        model.onTick(System.currentTimeMillis());
        model.onTick(System.currentTimeMillis() + 61000);
        assertTrue(Table.text().startsWith("\u63d0\u793a|\u6e38\u620f\u6258\u7ba1\u4e2d"));
        assertEquals(16, model.players[1].state);
        Table.command("\u786e\u5b9a");
        assertTrue(Table.waitFor(() -> Table.current() == canvas && canvas.stage == 2));
        assertEquals(13, model.seatCards[2].value % 52);
        for (int k = 0; k < 3 && !canvas.cardButtons[0].isFocused(); k++) {
            Table.press(Button.DOWN_KEY);
        }
        for (int k = 0; k < 4 && !canvas.cardButtons[4].isFocused(); k++) {
            Table.press(Button.RIGHT_KEY);
        }
        Table.press(-5);
        assertTrue(Table.text().startsWith("\u63d0\u793a|\u5df2\u7ecf\u6210\u529f\u89e3\u9664\u6258\u7ba1"));
        assertEquals(1, model.players[1].state);
        assertTrue(Table.waitFor(() -> canvas.cardButtons[3].enabled));
        Table.command("\u786e\u5b9a");

        // it drops: its seat shows offline
        socket.close();
        assertTrue(Table.waitFor(() -> model.players[2].state == 5));
    }
}
