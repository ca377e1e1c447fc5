package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The server takes the connection but never answers: the progress screen ends in the timeout prompt. */
public class TimeoutPromptTest {
    @Test
    public void aSilentServerBringsTheTimeoutPromptWhichWaitsAgainOrQuits() throws Exception {
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); // never accepts, never answers
        try {
            Midlet.start(silent.getLocalPort());
            MainCanvas menu = Midlet.toMainMenu();
            Midlet.key(-2); // 比赛专区
            Midlet.key(-5);
            Midlet.key(-1); // 比赛列表
            Midlet.key(-5);
            DialogCanvas alert = UiUtils.alert;
            Midlet.waitUntil("waiting for the list", () -> Midlet.current() == alert && alert.showingDialog
                && "正在获取比赛列表...".equals(alert.message));
            assertTrue(alert.countdown > 500); // about 70 s of 125 ms ticks
            alert.countdown = 2; // the last two ticks
            Midlet.waitUntil("prompt", () -> alert.buttonsVisible && !alert.showingDialog);
            Midlet.key(-4); // the right button: wait again
            Midlet.key(-5);
            assertTrue(alert.showingDialog && !alert.buttonsVisible);
            assertTrue(alert.countdown > 150); // about 20 s more
            alert.countdown = 1;
            Midlet.waitUntil("prompt again", () -> alert.buttonsVisible && !alert.showingDialog); // after leftSelected
            Midlet.key(-5); // the left button, selected again: quit waiting
            Midlet.waitUntil("menu", () -> Midlet.current() == menu);
            assertFalse(alert.showingDialog || alert.buttonsVisible);
        } finally {
            silent.close();
        }
    }
}
