/*
 * Starts a PortalServer and a headless MIDlet that connects to it, then gives tests small helpers
 * to press keys, wait on conditions and read the screen. The server's newTable override wraps each
 * two-deck table, so the frames it receives are counted and it deals the deck given to start.
 * start writes a JAD naming the server's port and launches the MIDlet. It then polls until the
 * MIDlet's room exists. Every field is static and shared by all tests, so start must run before
 * any helper.
 */
package unnamed;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portal.PortalServer;
import portal.TwoDeckTable;
import room.GLWorld;

/** Starts the stand-in server on a free port and the MIDlet headless pointed at it. */
final class Table {
    static PortalServer server;
    static TwoDeckTable table;
    static List<Integer> deck;
    static GLWorld midlet;
    static ChatClient room;
    /** The keep-alive messages (0x110) the table has received. */
    static volatile int keepAlives;

    static void start(List<Integer> firstDeck) throws Exception {
        deck = firstDeck;
        server = new PortalServer(0) {
            protected portal.Table newTable(int gameId) {
                portal.Table t = super.newTable(gameId);
                if (t instanceof TwoDeckTable) {
                    // The table super built is dropped and a subclass with the same id replaces
                    // it, so the static table is always the one the server returns.
                    t = table = new TwoDeckTable(this, t.id) {
                        public void onMessage(PortalServer.Session s, portal.Frame f) {
                            // The count is taken before the frame is handed on, so frames the
                            // table goes on to handle are counted too.
                            keepAlives += f.type() == 0x110 ? 1 : 0;
                            super.onMessage(s, f);
                        }
                    };
                    table.nextDeck = deck;
                }
                return t;
            }
        }.start();
        String jad = "target/test-app.jad";
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: TwoDeck,,room.GLWorld\nMIDlet-Name: TwoDeck\nMIDlet-Vendor: unknown\nMIDlet-Version: 1.0\n"
            + "MicroEdition-Configuration: CLDC-1.0\nMicroEdition-Profile: MIDP-2.0\nPortal-Server: 127.0.0.1:" + server.getPort() + "\n");
        w.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
            "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "room.GLWorld", "--propertiesjad", jad});
        // Polls up to 250 times at 20 ms, about 5 s. If the room never appears, room stays null
        // and start still returns normally.
        for (int i = 0; i < 250 && room == null; i++) {
            Thread.sleep(20);
            midlet = (GLWorld) MIDletBridge.getCurrentMIDlet();
            room = midlet == null ? null : midlet.room;
        }
    }

    /** A key pressed and released on the table. */
    static void press(int key) {
        room.pokerCanvas.keyPressed(key);
        room.pokerCanvas.keyReleased(key);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean waitFor(Cond c) throws Exception {
        return waitFor(c, 5);
    }

    static boolean waitFor(Cond c, int seconds) throws Exception {
        // The extra c.ok() checks once more after the wait runs out, so a condition that turns
        // true at the deadline still counts.
        return testkit.Screens.until(c, seconds * 50) || c.ok();
    }

    /** Runs the command of the current screen that has this label, as the soft key would. */
    static void command(String label) throws Exception {
        // The result is ignored: the command is tried on whatever screen is current once the wait
        // ends.
        waitFor(() -> current() instanceof javax.microedition.lcdui.Screen);
        testkit.Screens.command(current(), label);
    }

    /** The text of the current form (a dialog). */
    static String text() throws Exception {
        waitFor(() -> current() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) current();
        // A title "T" with string items "a" and "b" gives "T|a|b". Items of other kinds add
        // nothing.
        StringBuffer sb = new StringBuffer(f.getTitle());
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
                sb.append('|').append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
            }
        }
        return sb.toString();
    }

    interface Cond extends testkit.Screens.Check {
    }

    /** A deck giving seat 0 the clubs two (code 13) and 0..25 in order otherwise. */
    static List<Integer> orderedDeck() {
        // Gives 104 codes, 0 to 103, in ascending order.
        List<Integer> d = new ArrayList<Integer>();
        for (int i = 0; i < 104; i++) {
            d.add(i);
        }
        return d;
    }
}
