/*
 * Plays whole stages of the plane game by steering the plane from inside the event thread,
 * painting one game tick per step. It checks what follows: power-ups, the boss, the stage change,
 * unlocked extras, the name form after game over, and which high-score store each mode writes. It
 * starts the MIDlet through PlaneMIDletTest's shared start and helpers, and its tests, run in name
 * order, carry one game and the saved records from each to the next.
 */
package Plane;

import static Plane.PlaneMIDletTest.*;
import static org.junit.Assert.*;

import app.screen.StageScreen;

import app.core.HighScoreStore;
import app.screen.NameForm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import testkit.SilentMixer;

/** Whole stages, played tick by tick as fast as the canvas paints. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @BeforeClass
    public static void startOnce() throws Exception {
        SilentMixer.on = true; // the music plays into the test-only sound card
        start();
    }

    static void hold(int key, boolean on) {
        // Calls the canvas directly, so it must run inside ui; a held key is pressed again on
        // every tick.
        if (on) g.keyPressed(key); else g.keyReleased(key);
    }

    /**
     * Plays up to max ticks or until done: the plane keeps to column homeX near the bottom, or,
     * with chase set, flies to the first pickup on screen.
     */
    static int play(final int max, final BooleanSupplier done, final boolean chase, final int homeX) throws Exception {
        final Image img = Image.createImage(240, 320);
        final int[] n = new int[1];
        ui(() -> {
            // The whole loop runs in one ui call, so a long play is bounded by ui's 60-second
            // wait; it ends early once the stage screen is gone or done holds, and returns the
            // ticks played.
            for (; n[0] < max && g.gameScreen != null && !done.getAsBoolean(); n[0]++) {
                int[] p = (int[]) field(g.gameScreen, "player");
                int tx = homeX, ty = 250;
                // With chase set, the target is the first item whose first element is not 4 and
                // whose y is positive, aimed 10 pixels above it; otherwise it is column homeX at
                // row 250.
                for (int[] item : (int[][]) field(g.gameScreen, "items")) {
                    if (chase && item[0] != 4 && item[2] > 0) { tx = item[1]; ty = item[2] - 10; break; }
                }
                // Stops within 3 pixels of the target: with x 50 and target 48, neither LEFT (50 >
                // 51) nor RIGHT (50 < 45) is held.
                hold(LEFT, p[1] > tx + 3);
                hold(RIGHT, p[1] < tx - 3);
                hold(UP, p[2] > ty + 3);
                hold(DOWN, p[2] < ty - 3);
                g.paint(img.getGraphics());
            }
            // All four keys are released so none stays held into the next play or press.
            hold(LEFT, false); hold(RIGHT, false); hold(UP, false); hold(DOWN, false);
        });
        return n[0];
    }

    static void toggleInvincible() throws Exception {
        // The sequence goes in between two SOFT_L presses, that is while paused, and play resumes
        // after it; test a sees it turn showHitboxes on and test c turn it off.
        press(SOFT_L, '*', '*', '*', '*', '#', SOFT_L);
    }

    static boolean over() {
        // A null stage screen counts too, since the game may already have left it.
        return g.gameScreen == null || (Boolean) field(g.gameScreen, "gameOver");
    }

    @Test
    public void a_twoStagesWithBossesUnlockTheExtras() throws Exception {
        ticks(1);
        press(FIRE);
        ticks(2);
        toggleInvincible();
        assertTrue(GameCanvas.showHitboxes);
        final StageScreen s = g.gameScreen;
        final int[] weapon = (int[]) field(s, "weapon");
        final int[] bombs = (int[]) field(s, "bombState");
        // Shoot the drifters in the left column and pick up what they drop.
        play(4000, () -> bombs[0] > 3 || weapon[2] > 1 || s.savedWeaponLevel > 1, true, 48);
        assertTrue(bombs[0] > 3 || weapon[2] > 1 || s.savedWeaponLevel > 1);
        play(20000, () -> (Boolean) field(s, "bossSpawned"), false, 120);
        int before = g.bestScore;
        // stageNumber 1 marks the first stage cleared, and boss and stage together must be worth
        // at least 5000 points.
        play(20000, () -> StageScreen.stageNumber == 1, false, 120);
        assertEquals(1, g.currentStage);
        assertTrue(g.bestScore >= before + 5000);
        assertTrue(playing(1));             // MissionII after the victory tune
        assertFalse(playing(3));
        assertFalse(g.soundOn);
        play(30000, () -> StageScreen.stageNumber == 2, false, 120);
        assertEquals(1, g.currentStage);
        assertTrue(g.soundOn);
    }

    @Test
    public void aa_theStageAfterTheTenthStillGetsATitle() throws Exception {
        final StageScreen s = g.gameScreen;
        final java.lang.reflect.Method next = StageScreen.class.getDeclaredMethod("nextStage");
        next.setAccessible(true);
        // Sets the static counter directly so that nextStage runs from the tenth stage, and the
        // value stays for the tests that follow; the private method runs on the event thread, and
        // any exception it throws is rethrown as the cause.
        StageScreen.stageNumber = 9;        // ten stages cleared once this one is
        ui(() -> {
            try { next.invoke(s); } catch (ReflectiveOperationException e) { throw new RuntimeException(e.getCause()); }
        });
        assertEquals(10, StageScreen.stageNumber);
        assertNotNull(field(s, "stageTitle"));
    }

    @Test
    public void b_theRankingPageOpenedFromASuspendedGameRecordsNothing() throws Exception {
        int score = g.bestScore;
        press(SOFT_R);
        assertTrue(g.suspended);
        ticks(1);
        // With a game suspended the menu starts on Continue, so three RIGHT presses reach the
        // ranking.
        press(RIGHT, RIGHT, RIGHT, FIRE);   // Continue -> hell -> heaven -> ranking
        assertEquals(4, g.currentState);
        ticks(1);
        // The pause gives any name form time to appear; the canvas must still be current and the
        // score unchanged.
        Thread.sleep(200);
        assertSame(g, Display.getDisplay(midlet).getCurrent());
        assertEquals(score, g.bestScore);
        press(SOFT_R);
        ticks(1);
        press(FIRE);                        // Continue
        assertEquals(1, g.currentState);
        assertFalse(g.suspended);
    }

    @Test
    public void c_gameOverSavesTheUnlockAndAskesForTheName() throws Exception {
        toggleInvincible();
        assertFalse(GameCanvas.showHitboxes);
        play(30000, StageTest::over, false, 120);
        assertTrue(over());
        assertTrue(playing(4));             // the losing tune
        press('0');
        int score = g.bestScore;            // read once the stage is gone: until then it still runs
        assertNull(g.gameScreen);
        assertEquals(4, g.currentState);
        RecordStore rs = RecordStore.openRecordStore("plane_data", false);
        // The first field of record 1 in plane_data is the unlock flag, which game over has saved
        // as true.
        assertTrue(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readBoolean());
        rs.closeRecordStore();
        ticks(1);
        // The name form reaches the display later, so the test polls up to two seconds for it.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != PlaneMIDlet.engine; i++) Thread.sleep(20);
        NameForm form = PlaneMIDlet.engine;
        assertSame(form, Display.getDisplay(midlet).getCurrent());
        ((TextField) form.get(0)).setString("ACE");
        // Sends the OK command as the form's listener would get it; after saving, bestScore is 0
        // and the entry tops the ranking in memory.
        form.commandAction(new Command("保存", Command.OK, 1), form);
        assertEquals(0, g.bestScore);
        assertEquals("ACE", g.rankings.names[0]);
        assertEquals(score, g.rankings.scores[0]);
        ticks(1);
        press(SOFT_R);
        assertEquals(0, g.currentState);
        // Reopening the store named sort reads the records back, showing the entry was written and
        // not only held in memory.
        HighScoreStore sort = new HighScoreStore("sort");
        assertEquals("ACE", sort.names[0]);
        sort.close();
    }

    @Test
    public void d_newGameInHellAndHeavenModes() throws Exception {
        ticks(1);
        // With no game to continue the menu starts on its top item, so one RIGHT reaches hell mode
        // (returnState 2).
        press(RIGHT, FIRE);                 // no game to continue: straight to hell mode
        assertEquals(2, g.returnState);
        ticks(2);
        int[] bombs = (int[]) field(g.gameScreen, "bombState");
        assertEquals(1, ((int[]) field(g.gameScreen, "weapon"))[2]);
        assertEquals(0, bombs[0]);
        press(SOFT_R);
        assertEquals(2, g.currentState);
        ticks(1);
        press(RIGHT, RIGHT, FIRE);          // Continue -> hell -> heaven
        assertEquals(3, g.returnState);
        ticks(2);
        bombs = (int[]) field(g.gameScreen, "bombState");
        assertEquals(3, ((int[]) field(g.gameScreen, "weapon"))[2]);
        // Two bombs in heaven mode leave the count at 3.
        press('5', '5');
        assertEquals(3, bombs[0]);          // heaven never runs out of super weapons
    }

    @Test
    public void e_heavenIsNeverRecordedAndHellGoesToTheHeroBoard() throws Exception {
        // The heaven game from test d is played to its end.
        play(30000, StageTest::over, false, 120);
        assertTrue(g.bestScore > 0);
        press('0');
        // Ending a heaven game returns to state 0 with the score cleared and no ranking page
        // opened.
        assertEquals(0, g.currentState);
        assertEquals(0, g.bestScore);
        assertNull(g.rankings);
        ticks(1);
        press(RIGHT, FIRE);
        ticks(2);
        // A new hell game, chasing pickups from column 48.
        play(30000, StageTest::over, true, 48);
        assertTrue(g.bestScore > 0);
        press('0');
        assertEquals(5, g.currentState);
        ticks(1);
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != PlaneMIDlet.engine; i++) Thread.sleep(20);
        int score = g.bestScore;
        // Saved with the name field left as it is; the hero store must then hold this score first.
        PlaneMIDlet.engine.commandAction(new Command("保存", Command.OK, 1), PlaneMIDlet.engine);
        press(SOFT_R);
        assertEquals(2, g.currentState);
        HighScoreStore hero = new HighScoreStore("hero");
        assertEquals(score, hero.scores[0]);
        hero.close();
    }
}
