package unnamed;

import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

import portal.Frame;

/** Spectating: a socket player bids with two robots; the MIDlet picks 旁观游戏 and watches its seat. */
public class SpectateTest {
    @Test
    public void theWatcherSeesTheHandFaceDownAndTheBids() throws Exception {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.key(-5); // 游戏大厅: automatic registration, login
        Midlet.waitUntil("registered", () -> "注册成功".equals(LobbyTableTest.title()));
        Midlet.key(-7);
        Midlet.waitFor(LoginScreen.class);
        Midlet.key(-6);
        Midlet.waitUntil("notice", () -> "游戏快讯".equals(LobbyTableTest.title()));
        Midlet.key(-7);
        GameRoomCanvas room = Midlet.waitFor(GameRoomCanvas.class);
        // the player starts a game with robots and is dealt its cards
        ResumeTest.peer = new Socket("127.0.0.1", Midlet.server.getPort());
        ResumeTest.send(new Frame(0x03000030, 148).putShort(16, 2));
        String name = ResumeTest.read(0x83000030).getUtf16(12, 40);
        ResumeTest.send(new Frame(0x03000002, 92).putInt(8, 20010).putUtf16(20, name, 40).putUtf16(60, "123456", 32));
        ResumeTest.read(0x83000002);
        ResumeTest.send(new Frame(0x03000010, 52).putInt(8, 1));
        ResumeTest.read(0x83000010);
        ResumeTest.send(new Frame(0x03000013, 12).putInt(8, 1));
        ResumeTest.read(557);
        ResumeTest.send(new Frame(0x8000020A, 64));
        ResumeTest.read(524);

        ImageSprite[] buttons = (ImageSprite[]) Midlet.get(room, "menuButtons");
        for (int k = 0; k < 8 && !buttons[3].isFocused(); k++) {
            Midlet.key(-2);
        }
        Midlet.key(-5); // 匹配: the match settings
        Midlet.key(-2);
        Midlet.key(-5); // 旁观游戏
        Midlet.key(-6); // confirm
        CardGameCanvas table = Midlet.waitFor(CardGameCanvas.class);
        CardTable t = (CardTable) Midlet.get(table, "gameState");
        assertTrue(room.spectating);
        assertTrue(t.spectating);
        assertEquals(name, room.players[1].title);
        Midlet.waitUntil("watch information", () -> !t.pendingExit && t.phase == 5);
        for (int i = 0; i < 17; i++) {
            assertEquals(54, t.handCards[i].cardId); // face down
        }
        // the watched player bids 3 and becomes the landlord
        ResumeTest.send(new Frame(73736, 24).putInt(12, 3));
        Midlet.waitUntil("landlord", () -> t.phase == 7 && t.lastMoverSeat == 1);
    }
}
