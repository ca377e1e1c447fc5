package unnamed;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;
import portal.Table;
import portal.TrumpTable;
import room.GLWorld;
import testkit.Screens;

/** Starts the MIDlet headless at 240x320, its JAD pointing it at a portal server on a free port. */
final class Client {
    static PortalServer server;
    static GLWorld world;
    static TrumpTable table;

    interface Check extends Screens.Check {
    }

    static void start() throws Exception {
        server = new PortalServer(0) {
            int tables;

            protected Table newTable(int gameId) {
                return table = new TrumpTable(this, tables++);
            }
        }.start();
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: TrumpCards,,room.GLWorld\nMIDlet-Name: TrumpCards\nMIDlet-Vendor: unknown\n"
            + "MIDlet-Version: 1.0\nMicroEdition-Configuration: CLDC-1.0\nMicroEdition-Profile: MIDP-2.0\n"
            + "Portal-Server: 127.0.0.1:" + server.getPort() + "\n");
        w.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "room.GLWorld", "--propertiesjad", jad.getPath()});
        for (int i = 0; i < 250 && world == null; i++) {
            Thread.sleep(20);
            world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        }
    }

    /** Splash, any key, the trial notice and its 进入: the main menu. */
    static MainCanvas toMainMenu() throws Exception {
        final MainCanvas splash = waitFor(MainCanvas.class);
        waitUntil("splash", new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(splash, "readyToPlay") && (Boolean) get(splash, "introDone");
            }
        });
        key(-5);
        waitFor(javax.microedition.lcdui.Form.class);
        command("进入");
        final MainCanvas menu = waitFor(MainCanvas.class);
        waitUntil("menu", new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(menu, "menuActive");
            }
        });
        return menu;
    }

    /** Waits until the current screen is a dialog titled title. */
    /** From the main menu: the automatic registration, then its login screen. */
    static LoginCanvas toLogin() throws Exception {
        key(-5);
        dialog("注册成功");
        key(-7);
        return waitFor(LoginCanvas.class);
    }

    static ReconnectCanvas dialog(final String title) throws Exception {
        waitUntil(title, new Check() {
            public boolean ok() throws Exception {
                return current() instanceof ReconnectCanvas && title.equals(get(current(), "title"));
            }
        });
        Thread.sleep(50);   // a dialog is current a moment before its caller sets where it returns to
        return (ReconnectCanvas) current();
    }

    /** From the main menu: the lobby item registers an account, logs in and shows the room. */
    static GameRoomCanvas toRoom() throws Exception {
        key(-5);
        dialog("注册成功");
        key(-7);
        waitFor(LoginCanvas.class);
        key(-6);
        dialog("游戏快讯");
        key(-7);
        return waitFor(GameRoomCanvas.class);
    }

    /** In the room: the match button, its setup page confirmed, then the start button. */
    static CardGameCanvas toTable(GameRoomCanvas room) throws Exception {
        ImageButton[] buttons = (ImageButton[]) get(room, "menuButtons");
        while (!buttons[3].isFocused()) {
            key(-4);
        }
        key(-5);
        key(-6);
        final ImageButton start = ((ImageButton[]) get(room, "startButtons"))[0];
        waitUntil("seated", new Check() {
            public boolean ok() throws Exception {
                return start.isVisible() && start.isFocused();
            }
        });
        key(-5);
        return waitFor(CardGameCanvas.class);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Displayable current() {
        return Display.getDisplay(world).getCurrent();
    }

    /** Waits until the current screen is a type, or fails after 15 s. */
    static <T> T waitFor(Class<T> type) throws Exception {
        return Screens.waitFor(world, type, 750);
    }

    static void waitUntil(String what, Check check) throws Exception {
        if (!Screens.until(check, 750)) throw new AssertionError("timed out: " + what + " on " + current());
    }

    static void key(int code) throws Exception {
        Screens.key(current(), code);
        Thread.sleep(50);
    }

    /** Fires the command labelled label of the current screen into its listener. */
    static void command(String label) throws Exception {
        Screens.command(current(), label);
        Thread.sleep(50);
    }

    /** What the current canvas paints, as an image. */
    static Image paint() throws Exception {
        Image img = Image.createImage(240, 320);
        current().getClass().getMethod("paint", Graphics.class).invoke(current(), img.getGraphics());
        return img;
    }
}
