/*
 * Plays stage one on the shared harness, forcing deaths, goals and scores by writing game fields
 * directly, then checks the menus, lives and saved record that follow. The tests run in name order
 * and carry state forward: lives left by one test set up the next, the game over in d_ leads into
 * name entry, and the record written there is loaded back in f_ and fa_. The last two build a
 * screen with no game yet and reparse a sprite map with a swapped row table.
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

/** Pause, extra lives, death and respawn, game over, name entry, scores and their record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest extends Harness {

    /**
     * Waits until autoPilot clears, which ends the fly-in, so keys reach the player's ship.
     */
    @BeforeClass
    public static void begin() throws Exception {
        start();
        startStageOne();
        waitFor("fly-in over", () -> !game.autoPilot, 5000);
    }

    @Test
    public void a_hidingTheScreenPausesAndTheMenuResumes() throws Exception {
        // hideNotify alone must open pause page 6; one frame lets the pause settle, then scrollRow
        // and scrollTicks must stay unchanged through 20 more.
        screen.hideNotify();
        waitFor("pause menu", () -> game.menuState == 2 && page() == 6, 2000);
        frames(1);
        int row = game.scrollRow, ticks = game.scrollTicks;
        frames(20);
        assertEquals(row, game.scrollRow);
        assertEquals(ticks, game.scrollTicks);
        choose(1);
        waitFor("pause options", () -> page() == 7, 2000);
        // Choice 2 on the options page flips autoFire each time, so picking it twice restores it
        // before choice 3 returns to the pause menu.
        choose(2);
        assertFalse(game.autoFire);
        assertEquals("Auto fire: off", ((String[][]) get("labels"))[7][2]);
        choose(2);
        assertTrue(game.autoFire);
        choose(3);
        waitFor("pause menu", () -> page() == 6, 2000);
        choose(0);
        waitFor("play", () -> game.menuState == 1, 2000);
        // Play counts as resumed once scrollTicks moves away from the value held during the pause.
        waitFor("scrolling", () -> game.scrollTicks != ticks, 2000);
    }

    @Test
    public void b_passingAScoreGoalGivesOneExtraLife() throws Exception {
        int lives = game.cycleCount;
        // A score of 50000 passes the first goal, adding one life and moving goalIndex to 1; the
        // score is zeroed afterwards so later tests start from a known value.
        game.score = 50000;
        frames(10);
        assertEquals(lives + 1, game.cycleCount);
        assertEquals(1, get("goalIndex"));
        game.score = 0;
    }

    @Test
    public void c_flyingIntoTheFloorKillsTheShipAndItRespawnsAtTheSectionStart() throws Exception {
        int lives = game.cycleCount;
        screen.keyPressed(DOWN);
        // Holding down steers the ship into the floor; the death is seen as one sprite of type 37
        // and zero health in slot 0.
        waitFor("explosion", () -> game.numSprites(37) == 1, 5000);
        assertEquals(0, game.health[0]);
        waitFor("respawn flash", () -> game.menuState == 6, 3000);
        waitFor("respawn", () -> game.menuState == 1, 3000);
        // Respawn costs one life and puts the ship back at scroll row 9 with y 120000.
        assertEquals(lives - 1, game.cycleCount);
        assertEquals(1, game.entityTypes[0]);
        assertEquals(9, game.scrollRow);
        assertEquals(120000, game.entityY[0]);
    }

    @Test
    public void d_losingTheLastLifeShowsTheLoseScreenAndATyingScoreRanksBelow() throws Exception {
        // A score of 100500 equals an existing table entry; the loop dies again and again until
        // menuState reaches 7, the lose screen.
        game.score = 100500;
        while (game.menuState != 7) {
            screen.keyPressed(DOWN);
            waitFor("death", () -> game.menuState != 1, 8000);
            waitFor("next life", () -> game.menuState == 1 || game.menuState == 7, 5000);
        }
        assertEquals(0, game.cycleCount);
        press(LEFT_SOFT);
        waitFor("name entry", () -> game.mode == 2 && page() == 11, 2000);
        // The tie is placed below the equal score: rank index 5, with the old 100500 still at 4
        // and 98900 pushed down to 6.
        assertEquals(5, get("rankIndex"));
        int[] scores = (int[]) get("highScores");
        assertEquals(100500, scores[4]);
        assertEquals(100500, scores[5]);
        assertEquals(98900, scores[6]);
    }

    @Test
    public void da_nameEntryLabelsTheConfirmingLeftKeyOK() throws Exception {
        // drawSoftKeys draws hint2 at the left soft key, which confirms, and hint1 at the right
        waitFor("OK on the left soft key", () -> "OK".equals(get("hint2")), 2000);
        assertEquals("Delete", get("hint1"));
    }

    @Test
    public void e_nameEntryTypesLettersAndSavesTheTable() throws Exception {
        // These four presses leave the rank-5 name as BA followed by five underscores.
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        String[] names = (String[]) get("names");
        assertEquals("BA_____", names[5]);
        press(LEFT_SOFT);
        waitFor("score table", () -> page() == 20, 2000);
        // In the score table the name's underscores show as spaces.
        assertEquals("6. BA      - 100500", ((String[]) get("menuItems"))[5]);
        RecordStore rs = RecordStore.openRecordStore("s", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // Skips 26 bytes (4+1+1+12+4+4) of fields stored ahead of the names, so the next UTF
        // string read is BA_____.
        in.skip(4 + 1 + 1 + 12 + 4 + 4);
        assertEquals("BA_____", in.readUTF());
        rs.closeRecordStore();
    }

    @Test
    public void f_loadingTheRecordRestoresSettingsAndScores() throws Exception {
        String[] names = (String[]) get("names");
        // Three values are changed in memory so loadRecord must restore volume 3, autoFire on and
        // the rank-5 name, and also set nameInput from the record.
        game.board.volumeLevel = 1;
        game.autoFire = false;
        names[5] = "XXXXXXX";
        game.loadRecord();
        assertEquals(3, game.board.volumeLevel);
        assertTrue(game.autoFire);
        assertEquals("BA_____", names[5]);
        assertEquals("BA_____", get("nameInput"));
    }

    @Test
    public void fa_aFourthWorldUnlockIsKeptByTheRecord() throws Exception {
        int[] unlocks = (int[]) get("levelUnlocks");
        // Slot 3 must keep 4 through a save and load, overwriting the 1 set in between.
        unlocks[3] = 4;
        game.saveRecord();
        unlocks[3] = 1;
        game.loadRecord();
        assertEquals(4, unlocks[3]);
        assertEquals("BA_____", get("nameInput"));
    }

    @Test
    public void g_keysAndHidingBeforeTheGameExistsAreIgnored() throws Exception {
        // A fresh GameScreen has no game yet; key and hide events must neither create one nor
        // throw.
        GameScreen early = new GameScreen(Display.getDisplay(midlet));
        early.keyPressed(FIRE);
        early.keyReleased(FIRE);
        early.hideNotify();
        assertNull(early.game);
    }

    @Test
    public void h_aSpriteEntryPastRow255KeepsItsRow() throws Exception {
        // Sprite8.map (test data) holds one entry, at column 0 of row 260 of a 270-row stage.
        int[] rows = game.levelRowCounts;
        // Row counts and phase are swapped to parse the stage-8 map, then restored before the
        // assert so later code sees the real stage.
        int phase = game.phase;
        game.levelRowCounts = new int[] {0, 0, 0, 0, 0, 0, 0, 270};
        game.phase = 8;
        game.parseSpriteMap();
        game.levelRowCounts = rows;
        game.phase = phase;
        // entryRow holds the row less 128, so row 260 must read back as 132.
        assertEquals(260, game.entryRow[0] + 128);
    }
}
