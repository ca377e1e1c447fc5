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
}
