/*
 * Starts a BoardServer, writes a JAD holding its socket and HTTP ports, runs the emulator headless
 * with that JAD, and then acts as the client's user. Key presses and paints go through ui() onto
 * the display's event thread, while the test thread polls state with waitFor and reads private
 * fields by reflection. Forms are driven by filling their text fields and calling their command
 * listener directly, and mainMenu, login and sit chain these steps. start() must run first, since
 * every other method uses the midlet and screen it sets.
 */
package app.lobby;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import boardserver.BoardServer;

/** Starts the stand-in server and the MIDlet (240x320, JAD pointing at the server) and drives it. */
class Harness {
    /**
     * Key codes given to keyPressed: negative values for arrows, fire and soft keys, character
     * codes for digits, star and pound.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int KEY0 = 48, KEY1 = 49, KEY7 = 55, KEY9 = 57, STAR = 42, POUND = 35;
    /**
     * Set by start() and reached by every test through the static import.
     */
    static BoardServer server;
    static GameMidlet midlet;
    static LobbyScreen screen;

    static void start() throws Exception {
        server = BoardServer.start(0, 0);
        // The file name carries the socket port, so runs on different ports write different files.
        File jad = new File("target/test-" + server.socketPort() + ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Board Games,,app.lobby.GameMidlet\nMIDlet-Name: Board Games\nMIDlet-Vendor: unknown\n"
                + "MIDlet-Version: 1.0\nMicroEdition-Configuration: CLDC-1.0\nMicroEdition-Profile: MIDP-2.0\n"
                + "Server-Address: 127.0.0.1\nSocket-Port: " + server.socketPort() + "\nHttp-Port: " + server.httpPort() + "\n");
        w.close();
        // Runs the emulator with in-memory record stores, the system class loader and a resizable
        // device sized 240x320, reading the JAD written above.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
                "app.lobby.GameMidlet", "--propertiesjad", jad.getPath()});
        // Polls up to 250 times at 20 ms, about 5 seconds, until the MIDlet has set its game
        // screen; screen stays null if it never does.
        for (int i = 0; i < 250 && screen == null; i++) {
            Thread.sleep(20);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            screen = GameMidlet.gameScreen;
        }
    }

    /** Runs r on the display's event thread, in turn with the canvas's own paints. */
    static void ui(final Runnable r) throws Exception {
        // The latch blocks the test thread until r has run; finally counts down even when r
        // throws, and the assert fails after 20 seconds.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    static void press(final int... keys) throws Exception {
        for (final int k : keys) {
            ui(new Runnable() {
                public void run() {
                    // Each key is posted and waited for on its own, so one key's handling ends
                    // before the next key is sent.
                    screen.keyPressed(k);
                }
            });
        }
    }

    static Image paint() throws Exception {
        // Paints into an off-screen image of the device size, so tests can sample pixels without
        // reading the display.
        final Image img = Image.createImage(240, 320);
        ui(new Runnable() {
            public void run() {
                screen.paint(img.getGraphics());
            }
        });
        return img;
    }

    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        // Polls every 50 ms up to 300 times, about 15 seconds; an exception from c ends the wait
        // at once.
        for (int i = 0; i < 300; i++) {
            if (c.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c.getSuperclass() != null && !hasField(c, name)) c = c.getSuperclass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        // setAccessible lets tests read private fields such as a Displayable's listener.
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean hasField(Class<?> c, String name) {
        try {
            c.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Fills the form's text fields in order and gives it a command of the type. */
    static void submit(int type, String... texts) throws Exception {
        submit(current(), type, texts);
    }

    /**
     * The listener gets a fresh Command labelled x, so it can only tell commands apart by their
     * type.
     */
    static void submit(Displayable d, int type, String... texts) throws Exception {
        if (d instanceof Form) {
            Form f = (Form) d;
            // i walks the form's items and t the texts; items that are not TextFields are skipped,
            // and extra texts or fields are left as they are.
            for (int i = 0, t = 0; i < f.size() && t < texts.length; i++) {
                if (f.get(i) instanceof TextField) ((TextField) f.get(i)).setString(texts[t++]);
            }
        }
        ((CommandListener) field(d, "listener")).commandAction(new Command("x", type, 1), d);
    }

    /** Opens the menu item at index i of the offline main menu. */
    static void mainMenu(int i) throws Exception {
        while (LobbyScreen.menuIndex != i) press(DOWN);
        press(FIRE);
        // Only items below 3 are waited on as an AccountForm; the others return right after FIRE.
        if (i < 3) {
            waitFor("form", new Callable<Boolean>() {
                public Boolean call() {
                    return current() instanceof AccountForm;
                }
            });
        }
    }

    static void login(String uid, String pwd) throws Exception {
        mainMenu(0);
        submit(Command.OK, uid, pwd);
        // Waits for state -5, the state the lobby tests check after logging in.
        waitFor("lobby", new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == -5;
            }
        });
    }

    /** From the lobby: enter the room and sit at table 0 in the seat. */
    static void sit(int room, int seat) throws Exception {
        while (LobbyScreen.roomIndex != room) press(LobbyScreen.roomIndex < room ? DOWN : UP);
        press(FIRE);
        waitFor("room", new Callable<Boolean>() {
            public Boolean call() {
                return LobbyScreen.gameState == -6;
            }
        });
        // A single RIGHT press is taken to reach the other seat, so only seats 0 and 1 are
        // handled.
        if (LobbyScreen.seatIndex != seat) press(RIGHT);
        press(FIRE);
        waitFor("seat", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the table state and the board being built.
                return LobbyScreen.gameState == -2 && LobbyScreen.gameScreen != null;
            }
        });
    }
}
