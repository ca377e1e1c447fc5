package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A returning player is checked against the server, which answers "not subscribed"; buying ends unpaid. */
public class SubscriptionTest {
    @Test
    public void subscriptionIsRefusedAndThePurchaseStaysUnpaid() throws Exception {
        Midlet.start();
        MainCanvas splash = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("splash", () -> (Boolean) Midlet.get(splash, "inMenu") && (Boolean) Midlet.get(splash, "resourcesReady"));
        // what a player who bought before has stored: a user id and an order
        UiUtils.config.boardData = "13900000000".getBytes();
        UiUtils.config.historyData = new byte[36];
        Midlet.key(-5);
        Midlet.waitUntil("order form", () -> Midlet.current() instanceof Form && "游戏声明".equals(((Form) Midlet.current()).getTitle()));
        Form form = (Form) Midlet.current();
        assertTrue(((StringItem) form.get(0)).getText().startsWith("对不起,您未订购本游戏"));
        assertEquals(0, Midlet.world.loader.state);

        Midlet.command("订购"); // order query, then the order SMS, which the gateway refuses
        Midlet.waitUntil("refused", () -> Midlet.current() instanceof DialogCanvas && "发送失败".equals(Midlet.get(Midlet.current(), "title")));
        assertFalse(UiUtils.config.premium);
        Midlet.key(-7);
        Midlet.waitFor(Form.class);
        assertEquals(0, Midlet.world.loader.state);
    }
}
