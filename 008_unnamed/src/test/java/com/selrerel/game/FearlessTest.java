/*
 * Drives one Fearless MIDlet, started once in a headless 240x320 emulator with an in-memory record
 * store, through splash, main menu, instructions, leaders, about, options, a new game, play,
 * pause, resume and exit. The tests run in name order and share that single instance, so each
 * starts from the screen and game state the one before left; reordering or skipping tests changes
 * what they see. Helpers reach private fields and Canvas's protected key and paint methods by
 * reflection. They poll with waitFor wherever the game thread or the event queue acts later, and
 * they read saved options back from the record store.
 */
package com.selrerel.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.Sprite;
import unnamed.Stage;

/** Menu screens, options, a new game and its play, pause and resume on one started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FearlessTest {
    /**
     * Set once in start and shared by every test, so a failure midway leaves the later tests
     * starting from wherever it stopped.
     */
    static Fearless midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = startMidlet();
    }

    static Fearless startMidlet() throws Exception {
        // Runs the emulator in-process with a memory record store, the system class loader (which
        // the cast to Fearless below needs, since both sides must see the same class), a resizable
        // 240x320 device and the jad file for application properties.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "com.selrerel.game.Fearless", "--propertiesjad", "app.jad"});
        Fearless m = null;
        // Polls every 20 ms for at most 250 rounds, about five seconds, until a MIDlet exists and
        // has set a displayable; if that never happens it returns whatever it last saw, possibly
        // null.
        for (int i = 0; i < 250 && (m == null || current(m) == null); i++) {
            Thread.sleep(20);
            m = (Fearless) MIDletBridge.getCurrentMIDlet();
        }
        return m;
    }

    static Displayable current(Fearless m) {
        return Display.getDisplay(m).getCurrent();
    }

    /** Waits for the display to show d (setCurrent takes effect through the event queue). */
    static <T extends Displayable> T shown(T d) throws Exception {
        // Compares by identity against the shared midlet's display, not against a passed-in
        // MIDlet, for up to two seconds.
        waitFor("screen " + d, 2000, () -> current(midlet) == d);
        return d;
    }

    static Object get(Object o, String name) throws Exception {
        // Walks up the class chain so that fields declared in a superclass are found too; the
        // first class that declares the name wins, so a subclass field hides a superclass field of
        // the same name.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Unlike get, looks only in o's own class, so a field inherited from a superclass throws
        // NoSuchFieldException here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static int num(Object o, String name) throws Exception {
        // Field.get returns an int field boxed as Integer, so this works only for int fields.
        return ((Integer) get(o, name)).intValue();
    }

    /** Calls one of Canvas's protected methods (keyPressed, keyReleased, paint) on c. */
    static void call(Canvas c, String name, Class type, Object arg) throws Exception {
        // Looks the method up on Canvas itself, yet invoke dispatches to c's own override, so the
        // subclass's handling runs; setAccessible is needed because these methods are protected.
        Method m = Canvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(c, arg);
    }

    static void key(Canvas c, String name, int key) throws Exception {
        call(c, name, int.class, Integer.valueOf(key));
    }

    /** Presses and releases the key of a game action on c. */
    static void press(Canvas c, int action) throws Exception {
        // getKeyCode maps the game action to the key code the canvas expects; press and release go
        // out back to back on the test thread, not through the event queue.
        key(c, "keyPressed", c.getKeyCode(action));
        key(c, "keyReleased", c.getKeyCode(action));
    }

    static Image paint(Canvas c) throws Exception {
        // Matches the emulated 240x320 screen so the paint code's coordinates land inside the
        // image.
        Image img = Image.createImage(240, 320);
        call(c, "paint", Graphics.class, img.getGraphics());
        return img;
    }

    interface Cond { boolean ok() throws Exception; }

    static void waitFor(String what, long ms, Cond cond) throws Exception {
        // The condition is tested before the clock, so one that already holds passes at once;
        // otherwise it is retested every 20 ms, and fail throws out of the loop once the deadline
        // has passed.
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Main menu: moves the cursor to the slot and presses FIRE. */
    static void choose(Fearless m, int slot) throws Exception {
        // Presses RIGHT until the private cursor field equals slot, so this works from any
        // starting cursor as long as RIGHT eventually visits slot.
        Canvas menu = m.getMenu();
        while (num(menu, "cursor") != slot) press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);
    }

    static GameCanvas newGame(Fearless m, int levelSlot, int iconSlot) throws Exception {
        Canvas menu = m.getMenu();
        // Slot 1 leads to the level choice (state 10) and then the icon choice (state 11); on each
        // screen the RIGHT presses count from where that screen's cursor starts.
        choose(m, 1);
        assertEquals(10, num(menu, "state"));
        for (int i = 0; i < levelSlot; i++) press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);
        assertEquals(11, num(menu, "state"));
        for (int i = 0; i < iconSlot; i++) press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);
        // The switch to the game canvas reaches the display later, hence the poll.
        waitFor("game shown", 2000, () -> current(m) instanceof GameCanvas);
        return (GameCanvas) current(m);
    }

    static String[] store(String name) throws Exception {
        // Opening with create set means a store that was never written gives an empty array rather
        // than an exception, which test e relies on before its first save.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        String[] out = new String[re.numRecords()];
        for (int i = 0; re.hasNextElement(); i++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
            // Records in options hold two UTF strings, joined as key=value; any other store is
            // read as an int and a UTF string, joined as number:text.
            out[i] = name.equals("options") ? in.readUTF() + "=" + in.readUTF() : in.readInt() + ":" + in.readUTF();
        }
        rs.closeRecordStore();
        // RMS leaves enumeration order undefined, so sorting makes the result comparable; for
        // options this orders by key, e.g. A=0, L=1, N=Name, S=1.
        Arrays.sort(out);
        return out;
    }

    static String joined(String[] a) {
        StringBuffer b = new StringBuffer();
        // Every element is followed by a space, so the result ends with one, as the expected
        // strings in test e do.
        for (int i = 0; i < a.length; i++) b.append(a[i]).append(' ');
        return b.toString();
    }

    @Test
    public void a_splashShowsUntilAKeyOpensTheMainMenu() throws Exception {
        // Must run first, since only right after start is the splash still on screen.
        Displayable splash = current(midlet);
        assertTrue(splash instanceof Fearless.SplashCanvas);
        press((Canvas) splash, Canvas.FIRE);
        shown(midlet.getMenu());
        assertEquals(0, num(midlet.getMenu(), "state"));
    }

    @Test
    public void b_mainMenuSkipsResumeWithoutAGameAndDrawsTheLabel() throws Exception {
        Canvas menu = midlet.getMenu();
        // The cursor is read after a paint: with no game yet it sits on slot 1, LEFT from there
        // wraps past slot 0 to 6, and RIGHT from 6 comes back to 1.
        paint(menu);
        assertEquals(1, num(menu, "cursor"));
        press(menu, Canvas.LEFT);
        assertEquals(6, num(menu, "cursor"));
        press(menu, Canvas.RIGHT);
        Image img = paint(menu);
        assertEquals(1, num(menu, "cursor"));
        // the label "New game" is drawn in white in the bottom band
        int[] band = new int[240 * 25];
        // Copies rows 295 to 319, the bottom 25 pixels at full width; alpha is masked off so only
        // the RGB part is compared with white.
        img.getRGB(band, 0, 240, 0, 295, 240, 25);
        boolean white = false;
        for (int i = 0; i < band.length; i++) white |= (band[i] & 0xffffff) == 0xffffff;
        assertTrue(white);
    }

    @Test
    public void c_instructionsPageThroughSevenPagesAndBack() throws Exception {
        Canvas menu = midlet.getMenu();
        choose(midlet, 3);
        assertEquals(3, num(menu, "state"));
        // Six RIGHT presses move from page 0 to page 6 and a seventh wraps to 0, so the
        // instructions span seven pages.
        for (int i = 0; i < 6; i++) press(menu, Canvas.RIGHT);
        assertEquals(6, num(menu, "cursor"));
        press(menu, Canvas.RIGHT);
        assertEquals(0, num(menu, "cursor"));
        paint(menu);
        press(menu, Canvas.FIRE);
        assertEquals(0, num(menu, "state"));
        // Back on the main menu, the cursor is still on the instructions slot, 3, rather than
        // reset.
        assertEquals(3, num(menu, "cursor"));
    }

    @Test
    public void d_leadersAndAboutShowAndFireGoesBack() throws Exception {
        Canvas menu = midlet.getMenu();
        // Slots 2 and 5 each open a screen that a single FIRE closes, and the cursor keeps the
        // slot last chosen.
        choose(midlet, 2);
        assertEquals(2, num(menu, "state"));
        paint(menu);
        press(menu, Canvas.FIRE);
        assertEquals(0, num(menu, "state"));
        choose(midlet, 5);
        assertEquals(5, num(menu, "state"));
        paint(menu);
        press(menu, Canvas.FIRE);
        assertEquals(0, num(menu, "state"));
        assertEquals(5, num(menu, "cursor"));
    }

    @Test
    public void e_optionsToggleAutoPlayAndSoundAndBackSavesThem() throws Exception {
        Canvas menu = midlet.getMenu();
        // The values a fresh in-memory store gives, before any save.
        assertTrue(midlet.autoMode);               // the defaults: auto play on, sound off
        assertFalse(midlet.soundOn);
        choose(midlet, 4);
        assertEquals(4, num(menu, "state"));
        press(menu, Canvas.FIRE);                  // auto play off
        press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);                  // sound on
        assertFalse(midlet.autoMode);
        assertTrue(midlet.soundOn);
        // Only leaving the options screen writes the store; after the two toggles it is still
        // empty.
        assertEquals(0, store("options").length);   // toggles alone save nothing
        press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);                  // back
        assertEquals(0, num(menu, "state"));
        // A and S hold autoMode and soundOn as 0 or 1: auto play is now off and sound on.
        assertEquals("A=0 L=1 N=Name S=1 ", joined(store("options")));
        // sound off again for the play that follows
        choose(midlet, 4);
        // Reopening options puts the cursor back on the first item, so RIGHT then FIRE toggles
        // sound off, and RIGHT then FIRE on the third item leaves and saves again.
        press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);
        press(menu, Canvas.RIGHT);
        press(menu, Canvas.FIRE);
        assertFalse(midlet.soundOn);
        assertEquals("A=0 L=1 N=Name S=0 ", joined(store("options")));
    }

    @Test
    public void f_newGameChoosesLevelAndIconAndStartsTheStage() throws Exception {
        // Level slot 0 and icon slot 1: no RIGHT press on the level screen and one on the icon
        // screen.
        GameCanvas game = newGame(midlet, 0, 1);
        assertNotNull(game);
        assertEquals("2", Fearless.getOptionKeysOf(midlet)[0]);
        assertEquals(1, num(game, "stageNumber"));
        assertEquals(5, num(game, "lives"));
        // Phase 0 is the value play runs in; test i waits for 2 at a cleared stage and sees 0
        // again after FIRE.
        assertEquals(0, game.phase);
        // the first wave (map column 0) comes in at once
        waitFor("first wave", 2000, () -> ((Vector) get(game, "enemies")).size() > 0);
    }

    @Test
    public void g_playerMovesAndFiresBothShotKinds() throws Exception {
        // Continues the game started in test f; the player Sprite is fetched once and its x
        // watched live as the game thread moves it.
        GameCanvas game = (GameCanvas) current(midlet);
        Sprite player = (Sprite) get(game, "player");
        int x = player.x;
        // Only keyPressed is sent, so the key stays held over several frames of the game thread
        // until the release below.
        key(game, "keyPressed", game.getKeyCode(Canvas.RIGHT));
        waitFor("player moves right", 2000, () -> player.x > x + 4);
        key(game, "keyReleased", game.getKeyCode(Canvas.RIGHT));
        // Waits for the game thread to be in a timed wait, as between frames, so the frame that
        // saw the release has finished before the stopped position is taken; 200 ms later x must
        // be unchanged.
        waitFor("frame done", 1000, () -> ((Thread) get(game, "gameThread")).getState() == Thread.State.TIMED_WAITING);
        int stopped = player.x;
        Thread.sleep(200);
        assertEquals(stopped, player.x);

        Vector shots = (Vector) get(game, "playerShots");
        // The shots are counted straight after the presses, while they are still on screen; each
        // Sprite's offsetX holds the shot kind, 1 for a burst and 5 for a special.
        press(game, Canvas.FIRE);
        press(game, Canvas.GAME_A);
        press(game, Canvas.GAME_A);                // one special shot at a time
        int bursts = 0, specials = 0;
        for (int i = 0; i < shots.size(); i++) {
            int type = ((Sprite) shots.elementAt(i)).offsetX;
            if (type == 1) bursts++;
            if (type == 5) specials++;
        }
        assertEquals(1, bursts);
        assertEquals(1, specials);
        // A shot is still pending after the presses; the wait lets all shots leave and the flag
        // clear, so the next test starts with none in flight.
        assertTrue((Boolean) get(game, "shotPending"));
        waitFor("shots fly off, none pending", 3000, () -> shots.size() == 0 && !(Boolean) get(game, "shotPending"));
    }

    @Test
    public void h_shotEnemyScoresAndItsPickupAddsALife() throws Exception {
        GameCanvas game = (GameCanvas) current(midlet);
        // the first wave's enemy flies in at the player's height and drops an extra life
        waitFor("enemy shot down", 4000, () -> {
            // Presses FIRE on every 20 ms poll, so shooting goes on until levelScore reaches 5,
            // for four seconds at most.
            press(game, Canvas.FIRE);
            return num(game, "levelScore") == 5;
        });
        // Lives rise from the 5 of a new game to 6 once the pickup is collected.
        waitFor("pickup taken", 5000, () -> num(game, "lives") == 6);
    }

    @Test
    public void i_clearedStageWaitsForFireThenStartsTheNext() throws Exception {
        GameCanvas game = (GameCanvas) current(midlet);
        // Up to 20 seconds for the stage to clear; stageNumber already reads 2 while phase 2 waits
        // for FIRE.
        waitFor("stage cleared", 20000, () -> game.phase == 2);
        assertEquals(2, num(game, "stageNumber"));
        press(game, Canvas.FIRE);
        assertEquals(0, game.phase);
        // After FIRE the stage is back in phase 0 at once, and the total score carries the 5
        // points from test h.
        assertEquals(5, num(game, "totalScore"));
        assertEquals(1, num(game, "weaponType"));
        waitFor("second stage's first wave", 2000, () -> ((Vector) get(game, "enemies")).size() > 0);
    }

    @Test
    public void j_otherKeyPausesToTheMenuAndResumeReturns() throws Exception {
        GameCanvas game = (GameCanvas) current(midlet);
        // KEY_STAR stands for a key with no game role; pressing it alone opens the main menu and
        // pauses play.
        key(game, "keyPressed", Canvas.KEY_STAR);
        Canvas menu = midlet.getMenu();
        shown(menu);
        assertEquals(0, num(menu, "state"));
        // Waits for both the paused flag and a timed wait on the game thread, so no frame is
        // mid-update when the map offset is sampled.
        waitFor("paused", 1000, () -> (Boolean) get(game, "paused") && ((Thread) get(game, "gameThread")).getState() == Thread.State.TIMED_WAITING);
        Stage stage = (Stage) get(game, "stage");
        int scroll = stage.offsetX;
        Thread.sleep(150);
        assertEquals(scroll, stage.offsetX);       // the map stands still
        // With a game kept, the menu cursor starts on slot 0, resume.
        press(menu, Canvas.FIRE);                  // slot 0: resume
        shown(game);
        waitFor("resumed", 1000, () -> !(Boolean) get(game, "paused"));
        assertEquals(2, num(game, "stageNumber"));
    }

    @Test
    public void k_pauseAppShowsTheMenuWithTheGameKept() throws Exception {
        GameCanvas game = (GameCanvas) current(midlet);
        // Calls pauseApp and startApp through the emulator's MIDlet access, as the platform would.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        shown(midlet.getMenu());
        assertSame(game, Fearless.getGameOf(midlet));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        shown(midlet.getMenu());                   // resuming keeps the menu; no second splash
        // A null splash field shows that startApp brought back no second splash.
        assertNull(get(midlet, "splash"));
    }

    @Test
    public void l_exitEndsTheMidlet() throws Exception {
        shown(midlet.getMenu());
        // Slot 6 is exit; the wait ends once the emulator no longer reports this MIDlet as
        // current.
        choose(midlet, 6);
        waitFor("MIDlet destroyed", 2000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
