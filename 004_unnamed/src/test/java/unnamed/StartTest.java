/*
 * Drives the MIDlet through its first start and then a second one: the splash creating the record
 * stores, the trial notice leading to the menu, help, the settings toggles, an invite whose SMS is
 * refused, exit saving the settings, and a restart on the same stores. The static menu and items
 * are set in b and used by the later tests, and each test starts on the screen the previous one
 * left, so the name order fixed on the class is required. title() reads a dialog's private title
 * by reflection and gives null for any other screen.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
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

/** Splash, trial notice, main menu with help, settings and invite, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Null until b_anyKeyShowsTheTrialNoticeThenTheMenu runs; select, e and f depend on it.
     */
    static MainCanvas menu;
    static ImageSprite[] items;

    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
    }

    static String title() throws Exception {
        Object d = Midlet.current();
        return d instanceof DialogCanvas ? (String) Midlet.get(d, "title") : null;
    }

    /** Moves the menu focus on to item i and selects it. */
    static void select(int i) throws Exception {
        // Twelve presses bound the loop, so an item the focus never reaches fails at the assertion
        // below instead of looping forever.
        for (int k = 0; k < 12 && !items[i].isFocused(); k++) {
            Midlet.key(-4); // the menu moves on left and right
        }
        assertTrue(items[i].isFocused());
        Midlet.key(-5);
    }

    @Test
    public void a_splashLoadsAndCreatesTheStores() throws Exception {
        MainCanvas splash = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("splash", () -> (Boolean) Midlet.get(splash, "inMenu"));
        assertTrue(SaveStorage.initialized);
        assertTrue(SaveStorage.checkStores());
        RecordStore user = RecordStore.openRecordStore("user", false);
        // The splash leaves twelve records in the user store.
        assertEquals(12, user.getNumRecords());
        user.closeRecordStore();
        int[] px = Midlet.paint(splash);
        // Only the low 24 bits are compared, so the alpha byte of the top-left pixel is ignored;
        // the splash must paint it white.
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
    }

    @Test
    public void b_anyKeyShowsTheTrialNoticeThenTheMenu() throws Exception {
        MainCanvas splash = (MainCanvas) Midlet.current();
        Midlet.waitUntil("splash ready", () -> (Boolean) Midlet.get(splash, "resourcesReady"));
        Midlet.key(-5);
        Form form = Midlet.waitFor(Form.class);
        assertEquals("提示", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("您还有3次免费试玩机会"));
        Midlet.command("进入");
        menu = Midlet.waitFor(MainCanvas.class);
        Midlet.waitUntil("menu", () -> (Boolean) Midlet.get(menu, "menuVisible"));
        items = (ImageSprite[]) Midlet.get(menu, "menuItems");
        assertTrue(items[1].isFocused()); // 游戏大厅
    }

    @Test
    public void c_helpShowsTheVersion() throws Exception {
        select(4);
        Midlet.waitUntil("help", () -> "帮助".equals(title()));
        String[] lines = (String[]) Midlet.get(Midlet.current(), "wrappedLines");
        assertTrue(lines[lines.length - 1].contains("1.0"));
        Midlet.key(-7); // 返回
        Midlet.waitFor(MainCanvas.class);
    }

    @Test
    public void d_settingsToggleSoundAndAutoStart() throws Exception {
        // The sound item flips SaveStorage.helpOn and the auto-start item flips
        // UiUtils.config.soundOn, so both are read first and later compared with their negation.
        boolean sound = SaveStorage.helpOn;
        boolean autoStart = UiUtils.config.soundOn;
        select(3);
        // At least one of the items fourth and third from the end of menuItems must be enabled
        // once settings are open.
        assertTrue(items[items.length - 4].enabled || items[items.length - 3].enabled);
        Midlet.key(-5); // the focused sound item
        assertEquals(!sound, SaveStorage.helpOn);
        Midlet.key(-1); // to the auto-start pair
        Midlet.key(-5);
        assertEquals(!autoStart, UiUtils.config.soundOn);
        Midlet.key(-3); // back to the main column
    }

    @Test
    public void e_inviteIsSentButTheTextMessageIsRefused() throws Exception {
        select(2);
        assertTrue((Boolean) Midlet.get(menu, "inviteMode"));
        Midlet.key(-5);
        TextBox box = Midlet.waitFor(TextBox.class);
        // The number box opens with the prefix 13 already filled in.
        assertEquals("13", box.getString());
        box.setString("13912345678");
        Midlet.command("确定");
        Midlet.waitFor(MainCanvas.class);
        Midlet.key(-6); // 邀请: the server answers with the text, the SMS gateway refuses it
        Midlet.waitUntil("refused", () -> "发送失败".equals(title()));
        Midlet.key(-7); // 返回
        Midlet.waitFor(MainCanvas.class);
        Midlet.key(-7); // leave the invite input
        // The second back press leaves invite mode; the first only closed the refusal dialog.
        assertFalse((Boolean) Midlet.get(menu, "inviteMode"));
    }

    @Test
    public void f_exitWithoutAnAdEndsTheMidlet() throws Exception {
        select(5);
        // Passes once the bridge no longer returns the MIDlet from start(), which means the exit
        // really ended it.
        Midlet.waitUntil("destroyed", () -> MIDletBridge.getCurrentMIDlet() != Midlet.world);
        // the settings were saved to the "game" store on the way out
        RecordStore game = RecordStore.openRecordStore("game", false);
        // Record 1 of the game store holds helpOn and record 5 holds soundOn, each as a first byte
        // that is nonzero for true.
        assertEquals(SaveStorage.helpOn, game.getRecord(1)[0] != 0);
        assertEquals(UiUtils.config.soundOn, game.getRecord(5)[0] != 0);
        game.closeRecordStore();
    }

    @Test
    public void g_aLaterStartWithTheSameStoresShowsTheMenuAndTakesKeys() throws Exception {
        GLWorld first = Midlet.world;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true); // again, on the stores of the first start
        Midlet.waitUntil("started again",
            () -> MIDletBridge.getCurrentMIDlet() instanceof GLWorld && MIDletBridge.getCurrentMIDlet() != first);
        // current(), key() and waitFor() all go through Midlet.world, so it must point at the new
        // instance before toMainMenu runs.
        Midlet.world = (GLWorld) MIDletBridge.getCurrentMIDlet();
        ImageSprite[] later = (ImageSprite[]) Midlet.get(Midlet.toMainMenu(), "menuItems");
        assertTrue(later[1].isFocused());
        // One -4 press moves the focus from item 1 to item 2, which shows the restarted menu
        // handles keys.
        Midlet.key(-4);
        assertTrue(later[2].isFocused());
    }
}
