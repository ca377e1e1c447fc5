/*
 * Drives one headless emulator run of the game from test code. start launches the MIDlet, then
 * keeps the MIDlet, its GameScreen and that screen's game in static fields that every other helper
 * reads, so start must run first. Key presses go straight to the screen's handlers and are paced
 * by the game's frame counter. Menu state is read by reflection on GameCanvas2's fields.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless on a 240 x 320 screen with the part's JAD and drives it through its
 * GameScreen, as a player's keys would.
 */
class Harness {
    /**
     * Key codes handed unchanged to GameScreen.keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Midlet midlet;
    static GameScreen screen;
    static GameCanvas2 game;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "Midlet", "--propertiesjad", "app.jad"});
        // Polls every 20 ms, up to 500 times or about 10 s, until the current displayable is a
        // GameScreen; game stays null until then.
        for (int i = 0; i < 500 && game == null; i++) {
            Thread.sleep(20);
            midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
                game = screen.game;
            }
        }
        waitFor("menu pages", () -> game.mode == 0, 10000);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that is already true returns at
        // once; exceptions it throws pass to the caller.
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void frames(int n) throws Exception {
        // The target is fixed from the counter at call time: at frame 100 with n 2, this waits
        // until frame is at least 102.
        int target = game.frame + n;
        waitFor(n + " frames", () -> game.frame >= target, 5000);
    }

    static void press(int key) throws Exception {
        // Holding the key across two frames and waiting one more after release lets the game loop
        // see the press before the next step.
        screen.keyPressed(key);
        frames(2);
        screen.keyReleased(key);
        frames(1);
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static int page() throws Exception {
        return (Integer) get("cheatStatus");
    }

    /** Picks entry n of the current menu page with the fire key. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < 12 && (Integer) get("selection") != n; i++) {
            // Steps toward n: with selection 3 and n 1 this takes two UP presses, and the 12-press
            // cap ends the loop if the selection never lands on n.
            press((Integer) get("selection") > n ? UP : DOWN);
        }
        if ((Integer) get("selection") != n) {
            throw new AssertionError("page " + page() + " selection " + get("selection") + " not " + n);
        }
        press(FIRE);
    }

    /** Language 0, then Play: with one world and one stage open, both lists are skipped. */
    static void startStageOne() throws Exception {
        waitFor("language page", () -> page() == 5, 5000);
        choose(0);
        waitFor("main menu", () -> page() == 0, 5000);
        choose(0);
        waitFor("stage intro", () -> game.mode == 2 && page() == 20, 20000);
        press(LEFT_SOFT);
        waitFor("play", () -> game.mode == 1 && game.menuState == 1, 5000);
    }
}
