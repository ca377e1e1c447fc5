/*
 * Checks the music in a MIDlet run that the emulator loads with its own class loader, so the test
 * never names the game's classes. The screen, the game, the board and its player are reached by
 * reflection, and keys are sent by calling the screen's key methods by name. A wrapping resource
 * loader records the .mid files that are opened. The second test plays a track that does not
 * exist.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import testkit.SilentMixer;

/**
 * Music, with the MIDlet loaded as the emulator window loads it (its own class loader, which
 * serves SoundPlayer's resource lookups), played into the test-only SilentMixer.
 */
public class SoundTest {
    /**
     * Set from inside the first wait's condition, and typed as Object because their classes come
     * from the MIDlet's loader.
     */
    static Object screen, game;
    static final List<String> loaded = new ArrayList<String>();

    static Object get(Object o, String name) throws Exception {
        // Looks up the field on the object's runtime class: only fields declared there, not
        // inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void waitFor(String what, Harness.Cond c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void key(String method, int key) throws Exception {
        screen.getClass().getMethod(method, int.class).invoke(screen, key);
        // The frame target is read after the key call, so two more frames pass before the next
        // step.
        int target = (Integer) get(game, "frame") + 2;
        waitFor("frames", () -> (Integer) get(game, "frame") >= target);
    }

    static Player player() throws Exception {
        return (Player) get(get(game, "board"), "player");
    }

    static String lastTrack() {
        // Locked like the adds in the recording loader, which may run on another thread.
        synchronized (loaded) {
            return loaded.get(loaded.size() - 1);
        }
    }

    @Test
    public void menuAndStageStartTheirTracks() throws Exception {
        SilentMixer.on = true;
        // Without --appclassloader system, unlike Harness.start, the emulator gives the MIDlet its
        // own class loader.
        Headless.main(new String[] {"--rms", "memory",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "Midlet", "--propertiesjad", "app.jad"});
        waitFor("game screen", () -> MIDletBridge.getCurrentMIDlet() != null
                && (screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != null
                && (game = get(screen, "game")) != null);
        // records the .mid files the MIDlet's resource loader opens
        MIDletResourceLoader.classLoader = new ClassLoader(MIDletResourceLoader.classLoader) {
            // Delegates every lookup to the loader it replaced and only notes names ending in
            // .mid.
            public InputStream getResourceAsStream(String name) {
                if (name.endsWith(".mid")) {
                    synchronized (loaded) {
                        loaded.add(name);
                    }
                }
                return super.getResourceAsStream(name);
            }
        };
        waitFor("language page", () -> (Integer) get(game, "cheatStatus") == 5);
        // The recorder goes in before the language page is waited for, and no track has been
        // opened by that page.
        assertTrue(loaded.isEmpty());
        key("keyPressed", Harness.FIRE);
        key("keyReleased", Harness.FIRE);
        waitFor("main menu", () -> (Integer) get(game, "cheatStatus") == 0);
        // the menu tune, once
        assertEquals("0.mid", lastTrack());
        assertEquals(Player.STARTED, player().getState());
        assertTrue(((Sequencer) get(player(), "sequencer")).isRunning());
        assertEquals(1, get(player(), "iLoopCount"));
        // Play, and past the stage intro: stage 1 starts track 2, looped
        key("keyPressed", Harness.FIRE);
        key("keyReleased", Harness.FIRE);
        waitFor("stage intro", () -> (Integer) get(game, "mode") == 2 && (Integer) get(game, "cheatStatus") == 20);
        key("keyPressed", Harness.LEFT_SOFT);
        key("keyReleased", Harness.LEFT_SOFT);
        waitFor("stage track", () -> lastTrack().equals("2.mid"));
        assertEquals(Player.STARTED, player().getState());
        assertTrue(((Sequencer) get(player(), "sequencer")).isRunning());
        assertEquals(-1, get(player(), "iLoopCount"));
    }

    /**
     * Passes only if play returns without throwing for a track number that has no resource.
     */
    @Test
    public void aFirstPlayOfAMissingTrackIsSkipped() {
        // no /99.mid in the resources, and no player made before
        new SoundPlayer(7, null).play(99, false, true);
    }
}
