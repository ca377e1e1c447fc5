package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;
import room.GLWorld;
import testkit.Screens;

/** Starts the MIDlet headless at 240x320, pointed by its JAD at a portal server on a free port. */
final class Midlet {
    static PortalServer server;
    static GLWorld world;

    static void start() throws Exception {
        server = new PortalServer(0).start();
        start(server.getPort());
    }

    /** Starts the MIDlet pointed at the server on this port. */
    static void start(int port) throws Exception {
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Landlord,,room.GLWorld\nMIDlet-Name: Landlord\nMIDlet-Vendor: unknown\n"
            + "MIDlet-Version: 1.0\nMicroEdition-Configuration: CLDC-1.0\nMicroEdition-Profile: MIDP-2.0\n"
            + "Portal-Server: 127.0.0.1:" + port + "\n");
        w.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "room.GLWorld", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 200 && world == null; i++) {
            Thread.sleep(20);
            world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Splash, any key, the trial notice, 进入: the main menu. */
    static MainCanvas toMainMenu() throws Exception {
        waitFor(MainCanvas.class);
        waitUntil("splash ready", () -> (Boolean) get(current(), "inMenu") && (Boolean) get(current(), "resourcesReady"));
        key(-5);
        waitFor(javax.microedition.lcdui.Form.class);
        command("进入");
        MainCanvas menu = waitFor(MainCanvas.class);
        waitUntil("menu shown", () -> (Boolean) get(menu, "menuVisible"));
        return menu;
    }

    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Displayable current() {
        return Display.getDisplay(world).getCurrent();
    }

    /** Waits until the current screen is an instance of type, or fails after 10 s. */
    static <T> T waitFor(Class<T> type) throws Exception {
        return Screens.waitFor(world, type, 500);
    }

    static void waitUntil(String what, Check check) throws Exception {
        if (Screens.until(check, 750)) {
            // a dialog is current a moment before its caller sets where it returns to (showInfoThen)
            Thread.sleep(50);
            return;
        }
        Displayable d = current();
        throw new AssertionError("timed out: " + what + " (screen " + d
            + (d instanceof DialogCanvas ? " " + get(d, "title") + " " + ((DialogCanvas) d).message : "") + ")");
    }

    interface Check extends Screens.Check {
    }

    static void key(Displayable d, int key) throws Exception {
        Screens.key(d, key);
        Thread.sleep(30);
    }

    static void key(int key) throws Exception {
        key(current(), key);
    }

    /** Fires the command labelled label of the current screen into its listener. */
    static void command(String label) throws Exception {
        Screens.command(current(), label);
    }

    /** Paints the canvas into an image and returns its pixels. */
    static int[] paint(Canvas c) throws Exception {
        Image img = Image.createImage(240, 320);
        Method m = c.getClass().getMethod("paint", Graphics.class);
        m.invoke(c, img.getGraphics());
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }
}
