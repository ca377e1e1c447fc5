/*
 * Shared base for the world tests: start launches the MIDlet in MicroEmu's headless runner and
 * polls until its current screen is the game canvas, and the other helpers drive that canvas with
 * key events and read or write the static game state in GameCanvas. Waiting is counted in frames:
 * until polls a condition, frames waits for the frame counter to advance, and hold and tap build
 * key presses on top of frames. Every check in until and every write in place and face runs inside
 * a block synchronized on the GameCanvas class, so a check never interleaves with a write made by
 * these helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless on a 240 x 320 screen and drives its canvas with keys.
 */
class Play {
    static Game midlet;
    static GameCanvas canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "Game"});
        // Polls every 20 ms for at most 250 rounds, about five seconds, until the displayed screen
        // is a GameCanvas; midlet stays null until the bridge reports one.
        for (int i = 0; i < 250 && canvas == null; i++) {
            Thread.sleep(20);
            midlet = (Game) MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            canvas = current instanceof GameCanvas ? (GameCanvas) current : null;
        }
        frames(2);
    }

    interface Check {
        boolean ok();
    }

    /** Waits until the check holds, at most three times the given number of frame times. */
    static boolean until(int frames, Check check) throws InterruptedException {
        // Each round sleeps half a frame, so frames * 6 rounds make three frame times per unit:
        // until(5, ...) polls up to 30 times, about 15 frame times.
        for (int i = 0; i < frames * 6; i++) {
            synchronized (GameCanvas.class) {
                if (check.ok()) {
                    return true;
                }
            }
            Thread.sleep(GameCanvas.FRAME_MS / 2);
        }
        return false;
    }

    static void frames(int n) throws InterruptedException {
        // The target is fixed before waiting, and the budget of n + 20 frames allows for slow
        // frames; the result of until is not checked, so frames returns when the budget runs out
        // even if the counter has not reached the target.
        long target = GameCanvas.frameCount2 + n;
        until(n + 20, () -> GameCanvas.frameCount2 >= target);
    }

    static void hold(int key, int n) throws InterruptedException {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        // One more frame passes after the release before the caller's next step.
        frames(1);
    }

    static void tap(int key) throws InterruptedException {
        hold(key, 1);
    }

    /** Puts a unit at a pixel spot, as the test's starting position. */
    static void place(int slot, int x, int y) {
        synchronized (GameCanvas.class) {
            GameCanvas.sprites[slot].setPosition(x, y);
        }
    }

    static void face(int slot, int code) {
        synchronized (GameCanvas.class) {
            GameCanvas.sprites[slot].setCode(code);
        }
    }

    static Unit unit(int slot) {
        return GameCanvas.sprites[slot];
    }

    static int x(int slot) {
        // Positions are fixed point with 8 fractional bits: a posX of 34816 shifted right by 8
        // gives pixel 136.
        return GameCanvas.sprites[slot].posX >> 8;
    }

    static int y(int slot) {
        return GameCanvas.sprites[slot].posY >> 8;
    }

    static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
        FIRE = Canvas.KEY_NUM5, SWITCH = Canvas.KEY_NUM0, ACTION = Canvas.KEY_STAR, FORMATION = Canvas.KEY_POUND;
}
