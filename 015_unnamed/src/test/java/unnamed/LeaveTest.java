package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving the table: before the deal (forced exit) and during a game (exit request and vote). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeaveTest {
    static PokerCanvas canvas;
    static GameState model;

    @BeforeClass
    public static void start() throws Exception {
        Table.start(null);
        sitDown();
    }

    static void sitDown() throws Exception {
        assertTrue(Table.waitFor(() -> Table.room.seat >= 0));
        Table.room.keyPressed(Canvas.KEY_NUM5);
        assertTrue(Table.waitFor(() -> Table.current() instanceof PokerCanvas));
        canvas = Table.room.pokerCanvas;
        model = (GameState) Table.room.gameState;
    }

    /** Opens the menu with the left soft key and clicks its exit button. */
    static void exitButton() throws Exception {
        Table.press(-6);
        for (int i = 0; i < 5; i++) {
            Table.press(Button.RIGHT_KEY);
        }
        assertTrue(canvas.menuButtons[5].isFocused());
        Table.press(-5);
    }

    @Test
    public void a_leavingBeforeTheDealAsksAndReturnsToTheRoom() throws Exception {
        assertFalse(model.hasPlayed);
        exitButton();
        assertTrue(Table.text().startsWith("\u63d0\u793a|\u6e38\u620f\u6b63\u5728\u8fdb\u884c\u4e2d"));
        Table.command("\u5426");
        assertTrue(Table.waitFor(() -> Table.current() == canvas));
        Table.press(-5);
        Table.command("\u662f");
        assertTrue(Table.waitFor(() -> Table.current() == Table.room));
        assertFalse(Table.room.inGame);
        assertEquals(-1, Table.room.seat);
    }

    @Test
    public void b_anExitRequestTheOthersAgreeToLeavesTheRunningGame() throws Exception {
        Table.room.keyPressed(Canvas.KEY_NUM5);
        sitDown();
        Table.press(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> model.hasPlayed && canvas.uiLayer.getFocused() == canvas.handRow));
        exitButton();
        assertTrue(Table.text().startsWith("\u9000\u51fa\u63d0\u793a|\u2018\u8bf7\u6c42\u9000\u51fa\u2019"));
        Table.command("\u786e\u5b9a");
        for (int i = 0; i < 50 && !Table.text().contains("\u60a8\u7684\u8bf7\u6c42\u5f97\u5230\u4e86\u540c\u610f"); i++) {
            if (Table.text().endsWith("\u9000\u51fa\u8bf7\u6c42\u5df2\u7ecf\u53d1\u9001\u3002")) {
                Table.command("\u786e\u5b9a");
            }
            Thread.sleep(20);
        }
        assertEquals(1, model.requestCount);
        Table.command("\u662f");
        assertTrue(Table.waitFor(() -> Table.current() == Table.room));
        assertFalse(Table.room.inGame);
    }

    @Test
    public void c_watchingPassesOverTheTablesLeftToRobots() throws Exception {
        // another client logs in and plays with robots at a table of its own
        String name = OtherPlayerTest.login(0);
        OtherPlayerTest.send(new portal.Frame(0x03000010, 52));
        OtherPlayerTest.read(0x83000010);
        OtherPlayerTest.send(new portal.Frame(0x03000013, 12).putInt(8, 1));
        OtherPlayerTest.send(new portal.Frame(0x8000020A, 20).putInt(8, 1));
        OtherPlayerTest.read(524);
        // 0 watches its game, not one of the tables this client left
        Table.room.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> Table.room.inGame && Table.current() instanceof PokerCanvas));
        GameState watched = (GameState) Table.room.gameState;
        assertTrue(Table.waitFor(() -> name.equals(watched.players[1].name)));
    }

    @Test
    public void d_aLonePlayerWhoseConnectionDroppedGetsItsSeatBack() throws Exception {
        // the watcher leaves and sits down with three robots, a robot leading (ordered deck)
        exitButton();
        Table.command("\u662f");
        assertTrue(Table.waitFor(() -> Table.current() == Table.room));
        Table.deck = Table.orderedDeck();
        Table.room.keyPressed(Canvas.KEY_NUM5);
        sitDown();
        Table.press(Canvas.KEY_NUM0);
        assertTrue(Table.waitFor(() -> model.players[1].cardCount == 26 && canvas.handRow.itemCount == 26));
        // the server loses the connection; 5 reconnects and the seat comes back
        GameState back = ResumeTest.dropsAndReconnects();
        assertFalse(back.isObserver);
        assertTrue(Table.waitFor(() -> back.players[1].cardCount == 26 && Table.room.pokerCanvas.handRow.itemCount == 26));
        // its show round ends: the robots lead and play on up to this seat
        Table.press(Canvas.KEY_NUM1);
        assertTrue(Table.waitFor(() -> Table.room.pokerCanvas.stage == 1));
    }
}
