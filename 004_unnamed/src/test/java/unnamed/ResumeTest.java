package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import portal.Frame;

/** Resume after a drop: the connection is lost while bidding; reconnecting and 匹配 give back the seat and the hand. */
public class ResumeTest {
    static Socket peer;

    static void send(Frame f) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write(f.bytes);
        out.flush();
    }

    /** Reads the peer's messages until one of this type comes. */
    static Frame read(int type) throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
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

    static int[] hand(CardTable t) {
        int[] ids = new int[17];
        for (int i = 0; i < 17; i++) {
            ids[i] = t.handCards[i].enabled ? t.handCards[i].cardId : -1;
        }
        Arrays.sort(ids);
        return ids;
    }

    static void match(GameRoomCanvas room) throws Exception {
        ImageSprite[] buttons = (ImageSprite[]) Midlet.get(room, "menuButtons");
        for (int k = 0; k < 8 && !buttons[3].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 匹配
        Midlet.key(-6);
    }

    /** From the start to the room: automatic registration, login, the notice. */
    static GameRoomCanvas toRoom() throws Exception {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.key(-5); // 游戏大厅: automatic registration, login
        Midlet.waitUntil("registered", () -> "注册成功".equals(LobbyTableTest.title()));
        Midlet.key(-7);
        Midlet.waitFor(LoginScreen.class);
        Midlet.key(-6);
        Midlet.waitUntil("notice", () -> "游戏快讯".equals(LobbyTableTest.title()));
        Midlet.key(-7);
        return Midlet.waitFor(GameRoomCanvas.class);
    }

    /** A socket player registers, logs in, is matched to a table and is ready; returns its name. */
    static String peerSitsDown() throws Exception {
        peer = new Socket("127.0.0.1", Midlet.server.getPort());
        send(new Frame(0x03000030, 148).putShort(16, 2));
        String name = read(0x83000030).getUtf16(12, 40);
        send(new Frame(0x03000002, 92).putInt(8, 20010).putUtf16(20, name, 40).putUtf16(60, "123456", 32));
        read(0x83000002);
        send(new Frame(0x03000010, 52).putInt(8, 1));
        read(0x83000010);
        send(new Frame(0x03000013, 12).putInt(8, 1));
        return name;
    }

    @Test
    public void aDroppedPlayerIsSeatedAgainWithItsHand() throws Exception {
        GameRoomCanvas room = toRoom();
        match(room);
        Midlet.waitUntil("seated", () -> room.startButtons[0].isFocused());
        // a second player at the table, which stays
        peerSitsDown();
        Midlet.key(-5); // 开始
        CardGameCanvas table = Midlet.waitFor(CardGameCanvas.class);
        CardTable t = (CardTable) Midlet.get(table, "gameState");
        read(557);
        send(new Frame(0x8000020A, 64));
        Thread.sleep(300);
        Midlet.key(-5); // the hint box
        Midlet.key(Canvas.KEY_NUM0); // 开始
        Midlet.waitUntil("dealt", () -> t.phase == 5 && hand(t)[0] >= 0);
        int[] before = hand(t);

        // the server loses the connection
        java.lang.reflect.Field f = portal.PortalServer.class.getDeclaredField("sessions");
        f.setAccessible(true);
        for (Object s : ((java.util.List<?>) f.get(Midlet.server)).toArray()) {
            if (UiUtils.config.getName().equals(((portal.PortalServer.Session) s).name)) {
                java.lang.reflect.Method close = s.getClass().getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(s);
            }
        }
        // the table's keep-alive, a minute on, finds it gone
        for (int n = 1; n < 20 && !"网络错误".equals(LobbyTableTest.title()); n++) {
            t.onTick(System.currentTimeMillis() + 60000L * n);
            Thread.sleep(100);
        }
        assertEquals("网络错误", LobbyTableTest.title());
        Object dropped = UiUtils.netClient;
        Midlet.key(-6); // yes: reconnect
        Midlet.waitUntil("logged in", () -> UiUtils.netClient != null && UiUtils.netClient != dropped
            && Midlet.get(room, "firstLine").toString().contains("[重连]") && Midlet.current() == room);
        match(room);
        Midlet.waitFor(CardGameCanvas.class);
        assertTrue(room.resuming);
        Midlet.waitUntil("replayed", () -> !t.waitingAck);
        assertEquals(5, t.phase);
        assertArrayEquals(before, hand(t));
    }
}
