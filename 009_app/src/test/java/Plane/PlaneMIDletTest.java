/*
 * Starts the plane game's MIDlet once in a headless 240x320 emulator with an in-memory record
 * store and a silent sound card, then plays it in name order through splash, menu, help, service
 * info, ranking, sound settings, a new game, pause, menu and exit. All presses and paints run on
 * the display's event thread through ui, in turn with the canvas's own paints. ticks drives the
 * game by painting, so game time advances only as fast as the tests paint. The tests share one
 * canvas and depend on the screen the one before left, and StageTest reuses start and these
 * helpers.
 */
package Plane;

import static org.junit.Assert.*;

import app.core.SplashCanvas;
import app.screen.StageScreen;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import testkit.SilentMixer;

/** Menu, screens and play in real time, as a player drives them from the start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaneMIDletTest {
    /**
     * Key codes passed straight to keyPressed and keyReleased without getKeyCode; SOFT_L and
     * SOFT_R are the two soft keys.
     */
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, UP = -1, DOWN = -2, SOFT_L = -6, SOFT_R = -7;
    static PlaneMIDlet midlet;
    /**
     * The first displayable seen after launch, kept so test a can check that the splash came
     * first.
     */
    static Object first;
    static GameCanvas g;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "Plane.PlaneMIDlet"});
        midlet = (PlaneMIDlet) MIDletBridge.getCurrentMIDlet();
        // Up to 100 polls of 10 ms catch the first screen before it is replaced.
        for (int i = 0; i < 100 && first == null; i++) {
            Thread.sleep(10);
            first = Display.getDisplay(midlet).getCurrent();
        }
        // Then up to 300 polls of 50 ms, 15 seconds, until the game canvas is current and its
        // images have loaded.
        for (int i = 0; i < 300 && !(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas && GameCanvas.imagesLoaded); i++) {
            Thread.sleep(50);
        }
        g = PlaneMIDlet.gameCanvas;
    }

    @BeforeClass
    public static void startOnce() throws Exception {
        SilentMixer.on = true; // the music plays into the test-only sound card
        start();
    }

    /** Runs r on the display's event thread, in turn with the canvas's own paints. */
    static void ui(final Runnable r) throws Exception {
        // The latch makes the caller wait for r; a RuntimeException from r is carried back and
        // rethrown here, while an Error goes uncaught and finally still counts the latch down.
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failed = new RuntimeException[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try { r.run(); } catch (RuntimeException e) { failed[0] = e; } finally { done.countDown(); }
            }
        });
        // Fails if the event thread has not finished r within 60 seconds, which bounds any single
        // ui call, including a long play loop.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        if (failed[0] != null) throw failed[0];
    }

    static void press(final int... keys) throws Exception {
        // Each key gets its own event-thread call with press and release back to back, so no paint
        // falls between them.
        for (final int k : keys) ui(() -> { g.keyPressed(k); g.keyReleased(k); });
    }

    /** Paints n frames (each one game tick while playing) and returns the last one. */
    static Image ticks(final int n) throws Exception {
        final Image img = Image.createImage(240, 320);
        // All n paints happen in one event-thread call, so no key event interleaves; img keeps
        // only the last frame.
        ui(() -> { for (int i = 0; i < n; i++) g.paint(img.getGraphics()); });
        return img;
    }

    static Object field(Object o, String name) {
        try {
            // Looks only at the object's own class, and wraps any reflection failure as a
            // RuntimeException so it can be used inside the lambdas passed to ui.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Pixels near the colour rgb (text is anti-aliased) in rows y0 to y1. */
    static int countColour(Image img, int rgb, int y0, int y1) {
        int[] row = new int[240];
        int n = 0;
        for (int y = y0; y < y1; y++) {
            img.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int p : row) {
                int d = 0;
                // Sums the absolute differences of the blue, green and red bytes and ignores
                // alpha; e.g. pixel 0xb0b0b0 against 0xc0c0c0 gives 16 * 3 = 48, below 0x60 (96),
                // so it counts.
                for (int shift = 0; shift < 24; shift += 8) d += Math.abs((p >> shift & 0xff) - (rgb >> shift & 0xff));
                if (d < 0x60) n++;
            }
        }
        return n;
    }

    @Test
    public void a_splashThenLoadingThenMenu() throws Exception {
        // Depends on first being the splash, so this test must stay first.
        assertTrue(first instanceof SplashCanvas);
        assertTrue(SplashCanvas.splashShown);
        assertSame(g, Display.getDisplay(midlet).getCurrent());
        assertTrue(GameCanvas.imagesLoaded);
        for (int i = 0; i < 5; i++) assertNotNull(g.midiPlayers[i]);
        assertEquals(0, g.currentState);
        Image img = ticks(2);
        assertTrue(countColour(img, 0xff0000, 250, 280) > 0);   // the selected item's text
        assertTrue(countColour(img, 0xc0c0c0, 256, 272) > 0);   // the arrows
    }

    @Test
    public void b_menuSkipsLockedItemsAndWraps() throws Exception {
        // No game to continue, extras locked: 0 -> 4 -> 6 -> 7.
        press(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(7, g.currentState);
        ticks(1);
        press(SOFT_R);
        assertEquals(0, g.currentState);
        ticks(1);
        // LEFT from the top wraps to Exit, RIGHT wraps back: 0 -> 9 -> 0 -> 4.
        press(LEFT, RIGHT, RIGHT, FIRE);
        assertEquals(4, g.currentState);
        ticks(1);
        press(SOFT_R);
        assertEquals(0, g.currentState);
    }

    @Test
    public void c_helpAndServiceInfoPages() throws Exception {
        ticks(1);
        press(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(7, g.currentState);
        Image img = ticks(1);
        assertTrue(g.textScreen.text.startsWith("   牢狱般的天空"));
        assertTrue(countColour(img, 0x000000, 0, 320) > 0);
        press(DOWN, UP, SOFT_R);
        assertEquals(0, g.currentState);
        assertNull(g.textScreen);
        ticks(1);
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(8, g.currentState);
        ticks(1);
        assertTrue(g.textScreen.text.indexOf("客服电话") > 0);
        press(SOFT_L);
        assertEquals(0, g.currentState);
    }

    @Test
    public void d_rankingPageShowsFiveEntriesAndGoesBack() throws Exception {
        ticks(1);
        press(RIGHT, FIRE);
        assertEquals(4, g.currentState);
        Image img = ticks(1);
        assertSame(g, Display.getDisplay(midlet).getCurrent());   // score 0: no name entry
        assertEquals(5, g.rankings.names.length);
        assertTrue(countColour(img, 0xffffff, 40, 150) > 0);
        press(SOFT_R);
        assertNull(g.rankings);
        assertEquals(0, g.currentState);
    }

    @Test
    public void e_soundSettingsTurnMusicOffAndOn() throws Exception {
        ticks(1);
        press(RIGHT, RIGHT, FIRE);
        assertEquals(6, g.currentState);
        ticks(1);
        // Track 2 is the tune playing in the menu screens; FIRE turns music off and stops it, and
        // SOFT_L turns it back on.
        assertTrue(playing(2));
        press(FIRE);
        assertFalse(g.musicEnabled);
        assertFalse(playing(2));
        Image img = ticks(1);
        assertTrue(countColour(img, 0xf7ea13, 150, 200) > 0);
        press(SOFT_L);
        assertTrue(g.musicEnabled);
        assertTrue(playing(2));
        press(SOFT_R);
        assertEquals(0, g.currentState);
        assertNull(g.settingsScreen);
    }

    @Test
    public void f_newNormalGameAndPlay() throws Exception {
        ticks(1);
        press(FIRE);
        assertEquals(11, g.currentState);
        assertEquals(0, g.returnState);
        ticks(2);
        StageScreen s = g.gameScreen;
        assertNotNull(s);
        // These are the live arrays of the stage, so later reads see whatever the game has changed
        // since.
        int[] player = (int[]) field(s, "player");
        int[] weapon = (int[]) field(s, "weapon");
        int[] bombs = (int[]) field(s, "bombState");
        assertEquals(1, weapon[2]);
        assertEquals(3, bombs[0]);
        ticks(60);                                   // the plane flies in
        int x = player[1];
        ui(() -> g.keyPressed(RIGHT));
        ticks(5);
        ui(() -> g.keyReleased(RIGHT));
        // Five ticks with RIGHT held must move the plane at least 30 pixels.
        assertTrue(player[1] >= x + 30);
        int[][] shots = (int[][]) field(s, "shots");
        int live = 0;
        // Slots whose first element is 4 are not counted as live, here and for enemies below.
        for (int[] shot : shots) if (shot[0] != 4) live++;
        assertTrue(live > 0);                        // auto-fire
        press('1');
        assertFalse(s.autoFire);
        press('1');
        final boolean[] shield = new boolean[1];
        // keyPressed for '3' goes without a release, and the shield flag is read in the same
        // event-thread call, before any paint can change it.
        ui(() -> { g.keyPressed('3'); shield[0] = (Boolean) field(s, "shieldActive"); });
        assertEquals(1, s.colorMode);
        assertTrue(shield[0]);
        press('5');
        // The '5' press spends one of the three bombs.
        assertEquals(2, bombs[0]);                   // super weapon
        Image img = ticks(80);
        int[][] enemies = (int[][]) field(s, "enemies");
        live = 0;
        for (int[] e : enemies) if (e[0] != 4) live++;
        assertTrue(live > 0);
        // HUD: lives, bombs, health bar in the bottom corners
        assertTrue(countColour(img, 0xc0c0c0, 290, 320) > 20);
    }

    /** Stage time in ticks: waves of 31 ticks. */
    static long progress(StageScreen s) {
        // Stage time: wave 2 with tickCounter 5 gives 2 * 31 + 5 = 67; the casts read wave as Long
        // and tickCounter as Integer.
        return (Long) field(s, "wave") * 31 + (Integer) field(s, "tickCounter");
    }

    @Test
    public void g_pauseFreezesAndContinueResumes() throws Exception {
        StageScreen s = g.gameScreen;
        press(SOFT_L);
        assertTrue(g.paused);
        assertEquals("游戏暂停", s.message.toString());
        // Forty paints while paused must leave the stage time unchanged, and three after resuming
        // must advance it by at least three.
        long time = progress(s);
        ticks(40);
        assertEquals(time, progress(s));
        press(SOFT_L);
        assertFalse(g.paused);
        ticks(3);
        assertTrue(progress(s) >= time + 3);
        // Right soft key: to the menu, which offers Continue first.
        press(SOFT_R);
        // SOFT_R leaves play for the menu with the game suspended; FIRE on its first item,
        // Continue, gives state 1 and the same StageScreen again.
        assertEquals(0, g.currentState);
        assertTrue(g.suspended);
        ticks(2);
        press(FIRE);
        assertEquals(1, g.currentState);
        assertFalse(g.suspended);
        ticks(2);
        assertSame(s, g.gameScreen);
    }

    static boolean playing(int track) {
        // Reads the MidiPlayer's private Player; STARTED is the JSR-135 state of a playing player.
        return ((Player) field(g.midiPlayers[track], "player")).getState() == Player.STARTED;
    }

    @Test
    public void h_musicFollowsPlayPauseAndMenu() throws Exception {
        // Runs right after test g, so the first stage is still in play.
        assertTrue(playing(0));                     // MissionI for the first stage
        assertFalse(playing(2));
        press(SOFT_L);
        assertFalse(playing(0));
        press(SOFT_L);
        assertTrue(playing(0));
        press(SOFT_R);
        assertTrue(playing(2));                     // the menu tune
        assertFalse(playing(0));
        ticks(2);
        press(FIRE);
        assertTrue(playing(0));
        assertFalse(playing(2));
    }

    @Test
    public void z_exitFromTheMenu() throws Exception {
        press(SOFT_R);
        ticks(2);
        // From the menu, LEFT moves off Continue to the top item and a second LEFT wraps to Exit.
        press(LEFT);                                 // Continue -> top item
        press(LEFT, FIRE);                           // wraps to Exit
        assertEquals(9, g.currentState);
        // Exit happens on the next paint, driven by the canvas's own repaints; the loop waits up
        // to two seconds for the static references to clear.
        for (int i = 0; i < 100 && PlaneMIDlet.instance != null; i++) Thread.sleep(20);   // the next paint quits
        assertNull(PlaneMIDlet.instance);
        assertNull(PlaneMIDlet.gameCanvas);
    }
}
