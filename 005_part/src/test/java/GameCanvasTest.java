/*
 * Drives the game end to end in a headless MicroEmulator run and checks it only through
 * GameCanvas's fields and a few input calls. start launches the MIDlet once for the whole class
 * and polls until the display shows the canvas. Every test then works on that one shared screen
 * and on the static frame counter. The helpers press and release keys through the canvas and wait
 * on frames rather than on wall time, so timing follows the game loop.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The letter prefixes fix the run order, and later tests rely on earlier ones: f reads the record
 * that d saved on screen 104, and g stops the game thread, so g must stay last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasTest {
    /**
     * Shared by all tests, because the emulator is started only once per class.
     */
    static GameMIDlet midlet;
    static GameCanvas screen;

    @BeforeClass
    public static void start() throws Exception {
        // "--rms memory" keeps record stores in memory, so no saved record exists at start. The
        // system class loader is required for the casts to GameMIDlet and GameCanvas to work in
        // this test.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        // Polls up to 250 times at 20 ms, about 5 s. If the canvas never appears, screen stays
        // null and test a fails on assertNotNull.
        for (int i = 0; i < 250 && screen == null; i++) {
            Thread.sleep(20);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    /**
     * The target is counted from the current frame: with the counter at 50 and n = 3, it returns
     * once the counter reaches 53. It gives up after about 2 s without failing, so a stalled loop
     * shows up in the caller's assertion.
     */
    static void waitFrames(int n) throws InterruptedException {
        int target = GameCanvas.frameCounter + n;
        for (int i = 0; i < 200 && GameCanvas.frameCounter < target; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Turns a game action into the device's key code, so keyPressed receives what a real key would
     * send.
     */
    static void press(int action) {
        screen.keyPressed(screen.getKeyCode(action));
    }

    static void release(int action) {
        screen.keyReleased(screen.getKeyCode(action));
    }

    /**
     * After the release it waits one more frame, so that a frame passes before the caller reads
     * positions.
     */
    static void hold(int action, int frames) throws InterruptedException {
        press(action);
        waitFrames(frames);
        release(action);
        waitFrames(1);
    }

    /**
     * Rebuilds screen 101 with the hero at (40,142) and a fresh monster set while the loop is
     * paused. waitFrames(1) lets a frame already under way finish and returns after its 2 s limit
     * if none comes.
     */
    static void rebuild101() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitFrames(1);
        screen.buildScreen(101, 40, 142);
        screen.monsters.reset();
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /**
     * Returns {screen id, record length, then two ints}. Test d checks those two ints against the
     * hero's entry position.
     */
    static int[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ghostRecord", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int id = in.readInt();
        in.skipBytes(17); // counter, frameDelay, gridSize, halt, lostKeyToUnlock
        return new int[] {id, data.length, in.readInt(), in.readInt()};
    }

    @Test
    public void a_startShowsScreen101AndRunsTheLoop() throws Exception {
        assertNotNull(screen);
        int frames = GameCanvas.frameCounter;
        waitFrames(3);
        assertTrue(GameCanvas.frameCounter >= frames + 3);
        assertEquals(101, GameCanvas.screenId);
        assertEquals(1, screen.monsters.countByType(5));
        int w = screen.getWidth(), h = screen.getHeight();
        Image img = Image.createImage(w, h);
        screen.paint(img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        int heroPixels = 0;
        // Masks off alpha and counts pixels of the hero's body colour.
        for (int i = 0; i < px.length; i++) if ((px[i] & 0xFFFFFF) == 0x3C78DC) heroPixels++;
        assertEquals(24 * 24, heroPixels); // one frame of the hero's strip, not the whole strip
    }

    @Test
    public void b_monsterWatchesChasesHitsAndFloatsAwayWhenStruck() throws Exception {
        Actor monster = screen.monsters.findByType(5);
        assertEquals(1, monster.state);
        int startX = monster.x;
        press(Canvas.RIGHT);
        // Waits up to 1 s for the monster to leave state 1 while the hero walks right.
        for (int i = 0; i < 100 && monster.state == 1; i++) Thread.sleep(10);
        release(Canvas.RIGHT);
        assertEquals(2, monster.state);
        waitFrames(3);
        assertTrue(monster.x < startX); // it comes for the hero
        int heroX = screen.hero.x, heroY = screen.hero.y;
        // Waits up to 3 s until the hero both blinks and stands somewhere else than before the
        // hit.
        for (int i = 0; i < 300 && (!screen.hero.blinking || screen.hero.x == heroX && screen.hero.y == heroY); i++) Thread.sleep(10);
        assertTrue(screen.hero.blinking);
        assertTrue(screen.hero.x != heroX || screen.hero.y != heroY); // knocked back
        // Keeps tapping FIRE, up to 200 times at 20 ms, until the monster reaches state 4.
        for (int i = 0; i < 200 && monster.state != 4; i++) {
            press(Canvas.FIRE);
            release(Canvas.FIRE);
            Thread.sleep(20);
        }
        assertEquals(4, monster.state);
        int y = monster.y;
        waitFrames(2);
        assertTrue(monster.y < y); // floats up
        waitFrames(6);
        assertEquals(0, screen.monsters.countByType(5)); // a repaint lists the hero for a moment
    }

    @Test
    public void c_heroWalksTheDiamondGridAndIsStoppedByRockAndEdges() throws Exception {
        rebuild101();
        int x = screen.hero.x, y = screen.hero.y;
        hold(Canvas.RIGHT, 3);
        assertTrue(screen.hero.x > x);
        // A single RIGHT press moves x twice as far as y; for example, 3 frames giving +12 in x
        // must give +6 in y.
        assertEquals(2 * (screen.hero.y - y), screen.hero.x - x); // one 2:1 diagonal
        hold(Canvas.UP, 40); // up-right into the rock
        assertFalse(screen.layers.collidesWith(screen.hero));
        assertTrue(screen.stageMap.crossesQuad(screen.hero));
        int stopX = screen.hero.x;
        hold(Canvas.UP, 3);
        assertEquals(stopX, screen.hero.x);
        // Probes one step of (4,-2) by hand and undoes it, so the rock test runs without the loop
        // moving the hero.
        screen.hero.moveBy(4, -2);
        assertTrue(screen.layers.collidesWith(screen.hero)); // the next step would enter the rock
        screen.hero.moveBy(-4, 2);
        hold(Canvas.DOWN, 60); // down-left to the map's edge
        assertTrue(screen.stageMap.crossesQuad(screen.hero));
        screen.hero.moveBy(-4, 2);
        assertFalse(screen.stageMap.crossesQuad(screen.hero));
        screen.hero.moveBy(4, -2);
    }

    @Test
    public void d_signpostLeadsToScreen104AndSavesThere() throws Exception {
        rebuild101();
        // Walks a staircase of one RIGHT frame and one UP frame, at most 40 rounds, until the
        // screen changes.
        for (int i = 0; i < 40 && GameCanvas.screenId == 101; i++) {
            hold(Canvas.RIGHT, 1);
            hold(Canvas.UP, 1);
        }
        assertEquals(104, GameCanvas.screenId);
        int[] rec = savedRecord();
        assertEquals(104, rec[0]);
        // The record has 58 bytes plus 12 per monster, so one monster gives 70.
        assertEquals(58 + 4 * 3, rec[1]); // one monster: type, x and y
        assertEquals(156, rec[2]); // the hero where he entered
        assertEquals(154, rec[3]);
    }

    @Test
    public void e_pauseStopsPlayAndMusicResumeRestartsThem() throws Exception {
        // Relies on the music that earlier tests left playing.
        assertEquals(Player.STARTED, screen.player.getState());
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(screen.paused);
        assertTrue(screen.player.getState() != Player.STARTED);
        waitFrames(1);
        int frozen = GameCanvas.frameCounter;
        Thread.sleep(200);
        // A paused loop must not advance the counter even across 200 ms.
        assertEquals(frozen, GameCanvas.frameCounter);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse(screen.paused);
        assertEquals(Player.STARTED, screen.player.getState());
        waitFrames(2);
        assertTrue(GameCanvas.frameCounter > frozen);
    }

    @Test
    public void f_nextStartContinuesFromTheSavedScreen() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitFrames(1);
        // With screenId cleared, the new canvas has to take the screen, the hero's position and
        // the monsters from the record saved in test d.
        GameCanvas.screenId = 0;
        GameCanvas next = new GameCanvas(midlet);
        assertEquals(104, GameCanvas.screenId);
        assertEquals(156, next.hero.x);
        assertEquals(154, next.hero.y);
        assertEquals(1, next.monsters.countByType(7));
        assertTrue(next.enabled);
    }

    @Test
    public void g_exitCommandEndsTheGame() throws Exception {
        Thread loop = screen.thread;
        screen.commandAction(screen.exitCommand, screen);
        // The exit command must end the game thread within one second.
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
