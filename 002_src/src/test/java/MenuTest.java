/*
 * Walks the menus of one emulator run in test-name order, each test starting on the page the
 * previous one left: language, options, help, about, scores, Play, the pause menu and Exit. start
 * runs once for the class, so the tests share one game and cannot run alone.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, language, main menu, options, help, about, scores, world/stage skip, save and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {

    @BeforeClass
    public static void begin() throws Exception {
        start();
    }

    @Test
    public void a_startShowsTheLogoThenLoadsTextsAndAsksForTheLanguage() throws Exception {
        assertNotNull(screen.logo);
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        waitFor("language page", () -> page() == 5, 5000);
        String[][] labels = (String[][]) get("labels");
        assertEquals("English", labels[5][0]);
        assertEquals("Italiano", labels[5][4]);
        // the loader read the record store and leaves the frame limiter on
        assertTrue(game.paused);
        assertEquals("1.0", game.version);
    }

    @Test
    public void b_choosingALanguageOpensTheMainMenu() throws Exception {
        choose(1);
        waitFor("main menu", () -> page() == 0, 5000);
        assertEquals(1, get("langIndex"));
        assertEquals("Play", ((String[][]) get("labels"))[0][0]);
        assertEquals("Exit", ((String[][]) get("labels"))[0][5]);
    }

    @Test
    public void c_optionsChangeVolumeVibrationAutoFireAndLanguage() throws Exception {
        choose(1);
        waitFor("options", () -> page() == 3, 2000);
        // The row is fetched once and checked again after each choice, so the asserts below rely
        // on the game rewriting these label strings inside the same arrays.
        String[][] labels = (String[][]) get("labels");
        assertEquals("Volume: high", labels[3][0]);
        // A single choose takes the volume from high straight to off, level 0.
        choose(0);
        assertEquals(0, game.board.volumeLevel);
        assertEquals("Volume: off", labels[3][0]);
        choose(1);
        assertFalse(game.board.vibrateEnabled);
        assertEquals("Vibration: off", labels[3][1]);
        choose(2);
        assertFalse(game.autoFire);
        assertEquals("Auto fire: off", labels[3][2]);
        choose(3);
        waitFor("language list", () -> page() == 4, 2000);
        choose(0);
        waitFor("main menu", () -> page() == 0, 2000);
        assertEquals(0, get("langIndex"));
    }

    @Test
    public void d_helpAndAboutShowTheirPagesAndGoBack() throws Exception {
        choose(3);
        // Help, about and scores all show on page 20 and differ only in headerText and menuItems;
        // the right soft key goes back.
        waitFor("help", () -> page() == 20, 2000);
        assertEquals("Help", get("headerText"));
        String[] lines = (String[]) get("menuItems");
        assertTrue(lines[0].startsWith("2, 4, 6, 8 or the joystick"));
        press(RIGHT_SOFT);
        waitFor("main menu", () -> page() == 0, 2000);
        choose(4);
        waitFor("about", () -> page() == 20, 2000);
        assertEquals("About", get("headerText"));
        assertEquals("v1.0", ((String[]) get("menuItems"))[1]);
        press(RIGHT_SOFT);
        waitFor("main menu", () -> page() == 0, 2000);
    }

    @Test
    public void e_highScoresListTheTenEntries() throws Exception {
        choose(2);
        waitFor("scores", () -> page() == 20, 2000);
        String[] lines = (String[]) get("menuItems");
        assertEquals(10, lines.length);
        // Each line is the rank, the name padded to a fixed width, a dash and the score.
        assertEquals("1. ACE     - 174500", lines[0]);
        assertEquals("10. JET     - 75000", lines[9]);
        press(RIGHT_SOFT);
        waitFor("main menu", () -> page() == 0, 2000);
    }

    @Test
    public void f_withOneWorldAndStageOpenPlaySkipsBothLists() throws Exception {
        // unlockedCount 0 and one open stage in levelUnlocks[0] are the case in which Play skips
        // the world and stage lists.
        assertEquals(0, get("unlockedCount"));
        assertEquals(1, ((int[]) get("levelUnlocks"))[0]);
        choose(0);
        waitFor("loading", () -> game.mode == 1 || game.mode == 2, 2000);
        assertEquals(1, game.phase);
        assertEquals(0, game.level3);
        waitFor("stage intro", () -> game.mode == 2 && page() == 20, 20000);
        assertEquals("Stage 1", get("headerText"));
    }

    @Test
    public void g_pauseMenuQuitReturnsToTheMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor("play", () -> game.menuState == 1, 2000);
        // hideNotify is called here as the platform calls it when the screen is hidden, and this
        // opens the pause menu, page 6.
        screen.hideNotify();
        waitFor("pause menu", () -> game.menuState == 2 && page() == 6, 2000);
        choose(2);
        waitFor("main menu", () -> game.mode == 0 && page() == 0, 2000);
    }

    @Test
    public void h_exitEndsTheLoopAndSavesTheSettings() throws Exception {
        while ((Integer) get("selection") < 5) {
            press(DOWN);
        }
        int frame = game.frame;
        // FIRE is pressed without a release, because once the loop stops, press would wait for
        // frames that never come and would time out.
        screen.keyPressed(FIRE);
        waitFor("exit", () -> game.quit, 2000);
        Thread.sleep(300);
        // After 300 ms the frame counter has moved at most two, which shows that the loop has
        // stopped.
        assertTrue(game.frame <= frame + 2);
        // Record 1 of store s must already exist, because false means the store is not created
        // here.
        RecordStore rs = RecordStore.openRecordStore("s", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The values read back match what c_ left: volume 0 and two switched-off settings, then an
        // int of 1.
        assertEquals(0, in.readInt());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(1, in.readInt());
        rs.closeRecordStore();
    }
}
