/*
 * Walks the client from first launch to exit and then through a second launch on the same record
 * stores. The tests share the main menu canvas and its buttons in static fields and run in name
 * order: splash and trial notice, options that flip the music and vibrate flags, help, an invite
 * whose text message fails, pause and resume, exit, and a restart. The exit test reads records 1
 * and 5 of the store named game to check that both flags were written.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import room.GLWorld;

/** Splash and loading, the trial notice, the main menu with options, help and invite, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Captured in a_ once the menu is active and reused by every later test.
     */
    static MainCanvas menu;
    static ImageButton[] items;

    @BeforeClass
    public static void start() throws Exception {
        Client.start();
    }

    static String title() throws Exception {
        return Client.current() instanceof ReconnectCanvas ? (String) Client.get(Client.current(), "title") : null;
    }

    /** Moves the menu focus to main item i (item 1 sits on top until the tutorial is done) and fires it. */
    static void select(int i) throws Exception {
        // Each -2 moves one step along the focus order 1, 0, 2, 3, 4, 5 and wraps after six.
        // Example: with item 1 focused (at 0), select(3) presses -2 three times, passing items 0
        // and 2.
        int[] order = {1, 0, 2, 3, 4, 5};
        int at = 0;
        while (!items[order[at]].isFocused()) {
            at++;
        }
        while (order[at] != i) {
            Client.key(-2);
            at = (at + 1) % 6;
        }
        assertTrue(items[i].isFocused());
        Client.key(-5);
    }

    @Test
    public void a_splashThenTrialNoticeThenMainMenu() throws Exception {
        final MainCanvas splash = Client.waitFor(MainCanvas.class);
        Client.waitUntil("splash", new Client.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Client.get(splash, "readyToPlay") && (Boolean) Client.get(splash, "introDone");
            }
        });
        // Every record store must exist once loading has finished.
        assertTrue(SaveStore.allStoresPresent());
        Image shot = Client.paint();
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, 0, 0, 1, 1);
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB of the top-left pixel is
        // compared.
        assertEquals(0xC0C0C0, px[0] & 0xFFFFFF); // the logo placeholder at the top left
        Client.key(-5);
        Form form = Client.waitFor(Form.class);
        assertEquals("提示", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("免费试玩"));
        // The 进入 command on the 提示 form leads to the menu, which is polled until menuActive is
        // true before its buttons are read.
        Client.command("进入");
        menu = Client.waitFor(MainCanvas.class);
        Client.waitUntil("menu", new Client.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Client.get(menu, "menuActive");
            }
        });
        items = (ImageButton[]) Client.get(menu, "menuItems");
        assertTrue(items[1].isFocused());
    }

    @Test
    public void b_optionsToggleSoundAndAutoStart() throws Exception {
        // Both flags are read first so the test holds whichever way they start; each -6 must
        // invert exactly one of them.
        boolean sound = SaveStore.musicEnabled;
        boolean autoStart = UiHelper.session.vibrateEnabled;
        select(3);
        // Exactly one of buttons 8 and 9 is visible on the options screen.
        assertTrue(items[8].isVisible() != items[9].isVisible());
        Client.key(-6);
        assertEquals(!sound, SaveStore.musicEnabled);
        // After -1 the next -6 flips vibrateEnabled instead of the music flag, and -7 then returns
        // focus to menu item 3.
        Client.key(-1);
        Client.key(-6);
        assertEquals(!autoStart, UiHelper.session.vibrateEnabled);
        Client.key(-7);
        assertTrue(items[3].isFocused());
    }

    @Test
    public void c_helpShowsTheVersion() throws Exception {
        select(4);
        Client.dialog("帮助");
        String[] lines = (String[]) Client.get(Client.current(), "wrappedLines");
        // The version is expected on the last wrapped line of the help text.
        assertTrue(lines[lines.length - 1].contains("1.0"));
        Client.key(-7);
        Client.waitFor(MainCanvas.class);
    }

    @Test
    public void d_inviteIsAnsweredButTheTextMessageIsRefused() throws Exception {
        select(2);
        assertTrue((Boolean) Client.get(menu, "inviteMode"));
        Client.key(-5);
        TextBox box = Client.waitFor(TextBox.class);
        // The number box opens prefilled with 13 before the full number replaces it.
        assertEquals("13", box.getString());
        box.setString("13912345678");
        Client.command("确定");
        Client.waitFor(MainCanvas.class);
        Client.key(-6);
        // Sending the invite message fails with 发送失败; after closing that, a second -7 leaves
        // invite mode.
        Client.dialog("发送失败");
        Client.key(-7);
        Client.waitFor(MainCanvas.class);
        Client.key(-7);
        assertFalse((Boolean) Client.get(menu, "inviteMode"));
    }

    @Test
    public void e_pauseAndResumeKeepTheMenu() throws Exception {
        // Pause and start are called through MIDletBridge, and afterwards the same menu canvas
        // must still be current and active.
        MIDletBridge.getMIDletAccess(Client.world).pauseApp();
        MIDletBridge.getMIDletAccess(Client.world).startApp();
        assertSame(menu, Client.current());
        assertTrue((Boolean) Client.get(menu, "menuActive"));
    }

    @Test
    public void f_exitWithoutAnAdEndsTheMidletAndKeepsTheSettings() throws Exception {
        select(5);
        // Exit counts as done once the emulator's current MIDlet is no longer the instance that
        // was started.
        Client.waitUntil("destroyed", new Client.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != Client.world;
            }
        });
        RecordStore game = RecordStore.openRecordStore("game", false);
        // Record 1 holds the music flag and record 5 the vibrate flag in their first byte, with
        // nonzero meaning on.
        assertEquals(SaveStore.musicEnabled, game.getRecord(1)[0] != 0);
        assertEquals(UiHelper.session.vibrateEnabled, game.getRecord(5)[0] != 0);
        game.closeRecordStore();
    }

    @Test
    public void g_aLaterStartWithTheSameStoresShowsTheMenuAndTakesKeys() throws Exception {
        // Kept so the wait can tell the new GLWorld from the first one.
        final GLWorld first = Client.world;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // again, on the stores of the first start
        Client.waitUntil("started again", new Client.Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() instanceof GLWorld && MIDletBridge.getCurrentMIDlet() != first;
            }
        });
        // Client.world is switched to the new instance before toMainMenu and the keys are used.
        Client.world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        ImageButton[] later = (ImageButton[]) Client.get(Client.toMainMenu(), "menuItems");
        // On this start item 1 has focus again and -2 moves it to item 0, the order select
        // assumes.
        assertTrue(later[1].isFocused());
        Client.key(-2);
        assertTrue(later[0].isFocused());
    }
}
