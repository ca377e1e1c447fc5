/*
 * Starts a portal server on a port chosen at run time and the MIDlet inside the emulator's
 * headless runner, then offers helpers that wait for screens, press keys and fire commands on
 * whatever Displayable is current. start must run first, because it fills the static server and
 * world fields that current() and most helpers read. toLobby chains these helpers through the
 * menu, the notice form and the login HUD until a GameSession reports loggedIn.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;
import room.GLWorld;
import testkit.Screens;

/** Starts the MIDlet headless at 240x320, pointed by its JAD at a portal server on a free port. */
final class Midlet {
    /**
     * Port 0 makes the server pick a free port, which getPort then hands to the JAD and to Peer
     * connections.
     */
    static PortalServer server;
    static GLWorld world;

    static void start() throws Exception {
        server = new PortalServer(0).start();
        // The JAD goes to a temp file so its Portal-Server line can carry the port picked at run
        // time; deleteOnExit removes the file when the JVM ends.
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Xiangqi,,room.GLWorld\nMIDlet-Name: Xiangqi\nMIDlet-Vendor: unknown\n"
            + "MIDlet-Version: 1.0\nMicroEdition-Configuration: CLDC-1.0\nMicroEdition-Profile: MIDP-2.0\n"
            + "Portal-Server: 127.0.0.1:" + server.getPort() + "\n");
        w.close();
        // The arguments select an in-memory record store, the system class loader and a resizable
        // 240x320 device, and name room.GLWorld as the MIDlet class.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "room.GLWorld", "--propertiesjad", jad.getPath()});
        // Headless.main can return before the MIDlet exists, so it is polled for up to 200 rounds
        // of 20 ms, about 4 s; if it never appears, world stays null and every later helper that
        // uses it fails.
        for (int i = 0; i < 200 && world == null; i++) {
            Thread.sleep(20);
            world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Menu, 进入游戏 (a free play), 进入, then login as name: the lobby. */
    static GameSession toLobby(String name) throws Exception {
        // Each wait comes before the next input because current() is read at call time, so a key
        // sent too early would reach the previous screen.
        waitFor(MenuScreen.class);
        key(-5);
        waitFor(Form.class);
        command("进入");
        Hud hud = waitFor(Hud.class);
        hud.accountField.setString(name);
        hud.passwordField.setString("pw");
        command("登录");
        GameSession session = waitFor(GameSession.class);
        // The GameSession screen appears before the login is answered, so the loggedIn flag is
        // polled on its own.
        waitUntil("logged in", () -> session.loggedIn);
        return session;
    }

    static Displayable current() {
        return Display.getDisplay(world).getCurrent();
    }

    /** Waits until the current screen is an instance of type, or fails after 10 s. */
    static <T> T waitFor(Class<T> type) throws Exception {
        return Screens.waitFor(world, type, 500);
    }

    static void waitUntil(String what, Check check) throws Exception {
        // The message names the screen that was current at timeout, which shows where the flow
        // stopped.
        if (!Screens.until(check, 500)) throw new AssertionError("timed out: " + what + " (screen " + current() + ")");
    }

    /**
     * Lets callers in this package pass a lambda typed as Midlet.Check, which Screens.until
     * accepts as its parent type.
     */
    interface Check extends Screens.Check {
    }

    static void key(Displayable d, int key) throws Exception {
        Screens.key(d, key);
        // The 30 ms pause gives the MIDlet time to react before the next key or assertion.
        Thread.sleep(30);
    }

    static void key(int key) throws Exception {
        key(current(), key);
    }

    /** Fires the command labelled label of the current screen into its listener. */
    static void command(String label) throws Exception {
        Screens.command(current(), label);
    }

    /** The text of a form's items. */
    static String text(Form f) {
        // Texts are joined with no separator, so callers search with indexOf; items other than
        // StringItem and TextField add nothing, and an empty form gives "".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof StringItem) {
                b.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                b.append(((TextField) item).getString());
            }
        }
        return b.toString();
    }
}
