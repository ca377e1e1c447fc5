package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import portal.Frame;

/** Spectating: a socket player bids with two robots; the MIDlet picks 旁观游戏 and watches its seat. */
public class SpectateTest {
    @Test
    public void theWatcherSeesTheHandFaceDownAndTheBids() throws Exception {
        GameRoomCanvas room = ResumeTest.toRoom();
        // the player starts a game with robots and is dealt its cards
        String name = ResumeTest.peerSitsDown();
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
