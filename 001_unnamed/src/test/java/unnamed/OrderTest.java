/*
 * Checks what happens once the trial is used up: after the splash, the session progress is forced
 * to 4, so the next key opens the 游戏声明 form saying the game is not ordered. Ordering by text
 * message fails with 发送失败, and dismissing that returns to the same form with the navigator back at
 * state 0.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Trials used up: the order prompt, the price from the server and the refused order message. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderTest {
    /**
     * Only starts the client; the test itself waits out the splash.
     */
    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    @Test
    public void a_usedUpTrialsLeadToTheOrderPromptAndTheSmsOrderIsRefused() throws Exception {
        final MainCanvas splash = Client.waitFor(MainCanvas.class);
        Client.waitUntil("splash", new Client.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Client.get(splash, "readyToPlay") && (Boolean) Client.get(splash, "introDone");
            }
        });
        // Setting progress to 4 before pressing -5 forces the used-up-trials branch that leads to
        // the order prompt.
        UiHelper.session.progress = 4;
        Client.key(-5);
        Form form = Client.waitFor(Form.class);
        assertEquals("游戏声明", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("未订购"));
        Client.command("订购");
        Client.dialog("发送失败");
        // After the refused order the volume reads 3 and the save blob holds at most 4 bytes.
        assertEquals(3, UiHelper.session.volume);
        assertTrue(UiHelper.session.saveBlob.length <= 4);
        Client.key(-7);
        form = Client.waitFor(Form.class);
        assertEquals("游戏声明", form.getTitle());
        assertEquals(0, Client.world.navigator.state);
    }
}
