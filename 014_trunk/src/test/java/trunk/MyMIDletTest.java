/*
 * Drives one emulator-started copy of the game through its screens in play order, with tests
 * running by ascending method name and each one starting from the screen the previous test left.
 * start launches a headless emulator and finds the MIDlet and its GameScreen, which every test
 * shares through static fields. keys calls the screen's key handlers directly, and the assertions
 * read its fields; waitFor covers steps the game finishes on its own threads. Reordering or
 * renaming tests breaks the chain of states.
 */
package trunk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The jobs of the game, in play order, on one started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyMIDletTest {
    /**
     * Key codes the screen receives for the arrows, select (-5) and cancel (-7); digits and '#'
     * are passed as their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, CANCEL = -7;
    static MyMIDlet midlet;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // The record store lives in memory, so every run starts with no saved record and the first
        // start creates it; the 240×320 device matches the off-screen images the tests paint into.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "trunk.MyMIDlet", "--propertiesjad", "app.jad"});
        // Polls every 20 ms up to 250 times, about 5 seconds, until the MIDlet exists and has
        // built its screen; if that never happens, screen stays null and the tests that follow
        // fail.
        for (int i = 0; i < 250 && screen == null; i++) {
            Thread.sleep(20);
            midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = midlet == null ? null : (GameScreen) midlet.screen;
        }
    }

    /**
     * Lets the wait conditions be lambdas that throw checked exceptions.
     */
    interface Cond { boolean ok() throws Exception; }

    /**
     * Checks the condition before the deadline, so a condition that is already true returns at
     * once; it fails only when the deadline has passed and the condition is still false.
     */
    static void waitFor(String what, long ms, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Sends a press and a release for each code, in order, on the test thread rather than through
     * the emulator's event queue.
     */
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            screen.keyPressed(codes[i]);
            screen.keyReleased(codes[i]);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static byte[] saved() throws Exception {
        // the emulator shares one store object with the game, so it is left open
        return RecordStore.openRecordStore("trunk", false).getRecord(1);
    }

    /**
     * Painting into an off-screen image runs the start prompt's drawing before the key that leaves
     * it.
     */
    @Test
    public void a_splashThenStartPromptThenAnyKeyOpensTheMainMenu() throws Exception {
        assertEquals(1, screen.screenState);
        assertNotNull(screen.splashImage2);
        waitFor("start prompt", 4000, () -> screen.screenState == 3);
        screen.paint(Image.createImage(240, 320).getGraphics());
        keys('0');
        assertEquals(4, screen.screenState);
        assertNotNull(screen.player);
        assertNull(screen.startBanner);
        assertEquals(Player.STARTED, screen.musicPlayer.getState());   // music starts with the menu
    }

    /**
     * Selection wraps around: LEFT from 0 gives 6, then RIGHT gives 0 and RIGHT again gives 1.
     */
    @Test
    public void b_mainMenuCyclesItsSevenTrialEntries() throws Exception {
        keys(LEFT);
        assertEquals(6, screen.mainMenuSelection);         // 购买游戏, the trial's last entry
        keys(RIGHT, RIGHT);
        assertEquals(1, screen.mainMenuSelection);
        keys(LEFT);
        assertEquals(0, screen.mainMenuSelection);
    }

    /**
     * The value shown on the settings screen outlives cancel: RIGHT, RIGHT takes it to 120 + 2 ×
     * 20 = 160 without changing delayMs, and when the screen reopens LEFT gives 140, which OK
     * applies.
     */
    @Test
    public void c_helpAboutAndSpeedSetting() throws Exception {
        keys(RIGHT, OK);                                   // 游戏帮助
        assertEquals(6, screen.screenState);
        keys(RIGHT, RIGHT);
        assertEquals(2, screen.helpPageIndex);
        screen.paint(Image.createImage(240, 320).getGraphics());
        keys(OK, RIGHT, OK);                               // 关于
        assertEquals(7, screen.screenState);
        screen.paint(Image.createImage(240, 320).getGraphics());
        keys(OK, RIGHT, OK);                               // 设置
        assertEquals(8, screen.screenState);
        keys(RIGHT, RIGHT, CANCEL);
        assertEquals(120, screen.delayMs);                 // cancel keeps the speed
        keys(OK, LEFT, OK);
        assertEquals(4, screen.screenState);
        assertEquals(140, screen.delayMs);                 // 160 - 20, taken with OK
        // From 设置 at 3, four RIGHTs go 4, 5, 6 and wrap to 0.
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(0, screen.mainMenuSelection);
    }

    @Test
    public void d_chooseTypeAndLevel() throws Exception {
        keys(OK);
        assertEquals(9, screen.screenState);
        // DOWN then UP returns to type 0 before choosing it.
        keys(DOWN, UP, OK);
        assertEquals(10, screen.screenState);
        assertEquals(9, screen.levelCount);                // the trial's levels of type 0
        keys(RIGHT, LEFT, OK);
        assertEquals(11, screen.screenState);
        assertEquals(0, screen.levelPage);
        assertEquals("51", screen.levelName);              // file level 51 is the first trial level
    }

    /**
     * The mouse starts in column 1. A blocked move still turns it to face the wall, while the move
     * to the right pushes the box into the hole and marks the level solved.
     */
    @Test
    public void e_playWallsBlockAPushSolvesAndTheNextLevelLoads() throws Exception {
        Player2 mouse = screen.player;
        keys(LEFT);                                        // a wall
        assertEquals(1, mouse.col);
        assertEquals('W', mouse.direction);
        keys(RIGHT);                                       // pushes the box into the hole
        assertEquals(2, mouse.col);
        assertEquals(1, screen.boxes[0].state);
        assertTrue(screen.levelSolvedPending);
        screen.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(1, screen.boxesOnTarget);
        // The next level loads after a delay, so this waits for page 1 with its boxes in place.
        waitFor("next level", 4000, () -> screen.levelPage == 1 && !screen.levelSolvedPending && screen.boxCount > 0);
        assertEquals("52", screen.levelName);
        assertEquals(11, screen.screenState);
    }

    @Test
    public void f_undoTakesBackAPush() throws Exception {
        keys('3');                                         // next level: two boxes
        assertEquals(2, screen.boxCount);
        // The push moves the box from column 2 to 3 and records one undo step, which '#' takes
        // back with the mouse.
        keys(RIGHT);
        assertEquals(3, screen.boxes[0].col);
        assertEquals(1, screen.undoStack.size());
        keys('#');
        assertEquals(2, screen.boxes[0].col);
        assertEquals(1, screen.player.col);
        assertEquals(0, screen.undoStack.size());
    }

    @Test
    public void g_keySevenTurnsTheMusicOffAndOn() throws Exception {
        keys('7');
        assertFalse(screen.musicOn);
        // Turning music off pauses the player to PREFETCHED rather than closing it, so it can
        // start again.
        assertEquals(Player.PREFETCHED, screen.musicPlayer.getState());
        keys('7');
        assertTrue(screen.musicOn);
        assertEquals(Player.STARTED, screen.musicPlayer.getState());
    }

    @Test
    public void h_cancelOpensTheResumeMenuAndContinueKeepsTheBoard() throws Exception {
        // Pushes the box from column 2, where undo put it, to 3, so continue can be checked
        // against a moved board.
        keys(RIGHT);
        keys(CANCEL);
        assertEquals(5, screen.screenState);
        keys(OK);                                          // 继续游戏
        assertEquals(11, screen.screenState);
        assertEquals(3, screen.boxes[0].col);
        keys(CANCEL, RIGHT, RIGHT, OK);                    // 重新开始: back to the level picker
        assertEquals(10, screen.screenState);
        keys(CANCEL, CANCEL);
        assertEquals(5, screen.screenState);
    }

    @Test
    public void i_recommendToAFriendSendsAnSmsThatTheNetworkRefuses() throws Exception {
        keys(RIGHT, RIGHT, RIGHT, RIGHT);                  // 推荐给好友
        // Selection was 2 after 重新开始; four RIGHTs make it 6.
        assertEquals(6, screen.resumeMenuSelection);
        keys(OK);
        FriendForm form = screen.friendForm;
        waitFor("friend form", 2000, () -> current() == form);
        // The send command is private, so it is read by reflection to trigger the form's handler
        // directly.
        Field f = FriendForm.class.getDeclaredField("sendCommand");
        f.setAccessible(true);
        Command send = (Command) f.get(form);
        form.nicknameField.setString("Li");
        form.phoneField.setString("1380000");
        form.commandAction(send, form);
        // A 7-digit number is refused with status -1 before anything is sent.
        assertEquals(-1, form.status);                     // too short: an alert, no send
        form.phoneField.setString("13800000000");
        // The send result is only printed, so System.out is captured; finally restores it even
        // when the wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            form.commandAction(send, form);
            waitFor("send finished", 3000, () -> screen.friendForm == null);
        } finally {
            System.setOut(out);
        }
        // The emulator has no network, so the send ends in SEND_FAIL and the form is cleared.
        assertTrue(log.toString(), log.toString().contains("send SEND_FAIL"));
        assertEquals(5, screen.screenState);
        waitFor("game shown", 2000, () -> current() == screen);
    }

    @Test
    public void j_buyingBySmsEndsUnpaidAndTheTrialStays() throws Exception {
        assertArrayEquals(new byte[] {0, 0}, saved());     // made on the first start: not bought, 0 sent
        keys(RIGHT);                                       // 购买游戏
        keys(OK);
        assertEquals(21, screen.screenState);
        assertEquals(5, screen.pageCount);
        keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(4, screen.pageIndex);
        screen.paint(Image.createImage(240, 320).getGraphics());
        keys(OK);                                          // 购买
        // In the emulator the first billing message fails, so the purchase stops with nothing
        // counted and the saved record is left as it was.
        waitFor("purchase result", 3000, () -> screen.screenState == 23 && screen.resultText.length() > 0);
        assertFalse(screen.success);
        assertTrue(screen.resultText.startsWith("未能成功购买，您只能玩30局。已经发送0条，还需发送4条"));
        assertFalse(screen.introShown);
        assertEquals(0, screen.musicSetting);
        assertArrayEquals(new byte[] {0, 0}, saved());
        keys(OK);
        assertEquals(5, screen.screenState);
    }

    @Test
    public void k_boxesStopAtWallsAndTheLastTrialLevelLeadsBackToTheTypes() throws Exception {
        // From 购买游戏, three RIGHTs reach 重新开始.
        keys(RIGHT, RIGHT, RIGHT, OK);                     // 重新开始: the level picker
        assertEquals(10, screen.screenState);
        keys(CANCEL, DOWN, OK);
        assertEquals(1, screen.selectedLevel);
        assertEquals(3, screen.levelCount);                // the trial's levels of the other types
        keys(RIGHT, OK);
        assertEquals("12", screen.levelName);
        // Two pushes take the first box to column 4, in the hole against the wall; a third RIGHT
        // moves neither the box nor the mouse from column 3.
        keys(RIGHT, RIGHT);
        assertEquals(4, screen.boxes[0].col);              // in the hole, against the wall
        keys(RIGHT);
        assertEquals(4, screen.boxes[0].col);
        assertEquals(3, screen.player.col);
        assertFalse(screen.levelSolvedPending);            // the second box is still out
        // '3' skips to level 13, where LEFT solves it; as the last trial level of this type, it
        // leads back to the type list.
        keys('3', LEFT);
        assertEquals("13", screen.levelName);
        assertTrue(screen.levelSolvedPending);
        waitFor("type list", 4000, () -> screen.screenState == 9);
    }

    /**
     * Sorts after k_ and before l_, because '_' comes before 'a'. It closes the player and clears
     * it, so the next call exercises stopMusic with no player.
     */
    @Test
    public void ka_exitStillStopsTheMusicWhenItFailedToLoad() throws Exception {
        screen.musicPlayer.close();
        screen.musicPlayer = null;                         // as when music1.mid does not load
        screen.stopMusic();                                // the exit menu entry calls this
        assertNull(screen.musicPlayer);
    }

    /**
     * From the type list, CANCEL goes to the resume menu, where 退出游戏 stops the game loop. The test
     * then waits until the emulator no longer reports this MIDlet as current.
     */
    @Test
    public void l_exitEndsTheMidlet() throws Exception {
        keys(CANCEL);
        assertEquals(5, screen.screenState);
        keys(RIGHT, RIGHT, RIGHT, OK);                     // 退出游戏
        assertFalse(screen.running);
        waitFor("MIDlet destroyed", 2000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
