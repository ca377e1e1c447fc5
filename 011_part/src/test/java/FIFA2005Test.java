/*
 * Runs the FIFA2005 MIDlet in a headless emulator and checks its screen's frame loop through
 * start, pause, resume and the exit key. The tests share the static midlet and screen, so they
 * must run in name order: the last one ends the loop the others watch.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FIFA2005Test {
    static FIFA2005 midlet;
    static b screen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FIFA2005"});
        // Polls up to 250 times at 20 ms (about five seconds) for a current MIDlet with a
        // displayed screen; screen stays null if none appears.
        for (int i = 0; i < 250 && screen == null; i++) {
            Thread.sleep(20);
            midlet = (FIFA2005) MIDletBridge.getCurrentMIDlet();
            screen = midlet == null ? null : (b) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void waitFrames(int n) throws InterruptedException {
        // Gives up after 100 polls of 20 ms (about two seconds) without failing, so the caller's
        // assertion reports a stall.
        int target = screen.frames + n;
        for (int i = 0; i < 100 && screen.frames < target; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void a_startShowsTheScreenAndRunsItsLoop() throws Exception {
        assertNotNull(screen);
        waitFrames(2);
        assertTrue(screen.frames >= 2);
    }

    @Test
    public void b_pauseSetsTheFlagAndStateAndResumeKeepsOneThread() throws Exception {
        Thread loop = screen.thread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(screen.paused);
        assertEquals(10, screen.bM.X);
        Thread.sleep(100); // a frame under way when the pause came may still finish
        int frozen = screen.frames;
        Thread.sleep(200);
        assertEquals(frozen, screen.frames);

        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(screen.paused);
        // Resuming must reuse the running loop thread, not start a second one.
        assertSame(loop, screen.thread);
        waitFrames(2);
        assertTrue(screen.frames > frozen);
    }

    @Test
    public void c_exitKeyEndsTheLoop() throws Exception {
        Thread loop = screen.thread;
        screen.keyPressed(b.EXIT_KEY);
        // Waits at most one second, so a loop that ignores the key fails the check below instead
        // of hanging the run.
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
