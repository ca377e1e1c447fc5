/*
 * Plays stage 1 of one emulator run in real time, in test-name order. Each test waits, with a
 * timeout, for the next event of the same running stage, from the fly-in to the stage score. The
 * tests therefore depend on the earlier ones and on the game's own timing. count sums numSprites
 * over an inclusive range of entity types.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1 played through: moving, firing, pick-ups, the ally, the boss, bonus and clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Harness {

    @BeforeClass
    public static void begin() throws Exception {
        start();
        startStageOne();
    }

    static int count(int from, int to) {
        int n = 0;
        for (int t = from; t <= to; t++) {
            // Both from and to are included, so count(23, 27) sums five types.
            n += game.numSprites(t);
        }
        return n;
    }

    @Test
    public void a_newGameLoadsStageOneAndScrolls() throws Exception {
        assertEquals(1, game.phase);
        assertEquals(5, game.cycleCount);
        assertEquals(0, game.score);
        // Slot 0 holds the player's ship, type 1.
        assertEquals(1, game.entityTypes[0]);
        // the stage's enemy frames were loaded with their white hit-flash copies
        assertNotNull(game.images[226]);
        assertNotNull(game.flashImages[226]);
        int row = game.scrollRow;
        waitFor("scrolling", () -> game.scrollRow > row, 3000);
        waitFor("fly-in over", () -> !game.autoPilot, 5000);
    }

    @Test
    public void b_keysMoveTheShipAndAutoFireShoots() throws Exception {
        int y = game.entityY[0];
        screen.keyPressed(UP);
        frames(6);
        screen.keyReleased(UP);
        // A smaller y is higher on the screen, so holding UP for six frames must lower entityY[0].
        assertTrue(game.entityY[0] < y);
        screen.keyPressed(DOWN);
        waitFor("back in row", () -> game.entityY[0] >= y, 2000);
        screen.keyReleased(DOWN);
        // No fire key is pressed here, so any type 33 shots come from auto fire.
        waitFor("shots", () -> game.numSprites(33) > 0, 2000);
    }

    @Test
    public void c_holdingFireChargesAndReleasingFiresTheChargedShot() throws Exception {
        screen.keyPressed(FIRE);
        waitFor("charge", () -> game.chargeTime >= 80, 3000);
        // Type 2 sprites exist while the charge builds and are gone once it is fired.
        assertTrue(game.numSprites(2) > 0);
        screen.keyReleased(FIRE);
        waitFor("charged shot, the charge and its glow gone", () -> count(23, 27) > 0 && game.chargeTime == 0 && game.numSprites(2) == 0, 2000);
    }

    @Test
    public void d_aShotCarrierScoresAndDropsTheFirstWeaponWhichBringsTheAlly() throws Exception {
        waitFor("weapon pick-up", () -> game.bufferB == 1 && game.powerLevel == 1 && game.allyIndex >= 0, 15000);
        assertTrue(game.score >= 400);
        assertEquals(7, game.entityTypes[game.allyIndex]);
    }

    @Test
    public void e_theShipGrabsTheAllyAndKey0ThrowsItAndCallsItBack() throws Exception {
        waitFor("ally parked", () -> game.velocityX[game.allyIndex] == 0 && game.entityX[game.allyIndex] > 0, 5000);
        screen.keyPressed(LEFT);
        waitFor("ally carried", () -> game.carrying, 5000);
        screen.keyReleased(LEFT);
        // '0' is passed as its character code, 48, which is the keypad zero's key code.
        screen.keyPressed('0');
        waitFor("thrown, no longer carried", () -> game.thrown && !game.carrying, 1000);
        screen.keyReleased('0');
        waitFor("landed", () -> !game.thrown, 5000);
        // The call back shows either as chasing, while the ally returns, or as carrying if it is
        // already back by the end of the press.
        press('0');
        assertTrue(game.chasing || game.carrying);
        waitFor("carried again", () -> game.carrying, 8000);
    }

    @Test
    public void f_morePickUpsGiveTheOptionMissilesSpeedAndTheSecondWeapon() throws Exception {
        waitFor("option pick-up", () -> game.hasOption, 10000);
        // Exactly one type 9 sprite goes with the option.
        assertEquals(1, game.numSprites(9));
        waitFor("missile pick-up", () -> game.hasKey, 10000);
        waitFor("missiles", () -> game.numSprites(29) + game.numSprites(30) > 0, 5000);
        waitFor("speed pick-up", () -> game.activeIndex == 1, 10000);
        waitFor("second weapon, the ally as type 6", () -> game.bufferB == 2 && game.powerLevel == 2 && game.entityTypes[game.allyIndex] == 6, 10000);
    }

    @Test
    public void g_theBossIsShotDownAndTheLastSectionStopsScrolling() throws Exception {
        waitFor("boss", () -> game.numSprites(282) == 1, 15000);
        waitFor("bonus phase", () -> game.aggressive && game.score >= 5000, 20000);
        int boss = 0;
        while (game.entityTypes[boss] != 282) {
            boss++;
        }
        assertTrue(game.health[boss] <= 0);
        // the boss alone gives 5000 (how many carriers were shot on the way depends on timing)
        assertTrue(game.score >= 5000);
        // busy marks the last section; forty frames with an unchanged scrollRow show that the
        // scrolling has stopped.
        waitFor("last section", () -> game.busy, 5000);
        int row = game.scrollRow;
        frames(40);
        assertEquals(row, game.scrollRow);
    }

    @Test
    public void h_bonusItemsRainThenTheStageScoreShowsAndTheDemoEnds() throws Exception {
        waitFor("items", () -> game.numSprites(38) + game.numSprites(39) > 0, 2000);
        waitFor("stage score", () -> game.mode == 2 && page() == 18, 15000);
        // collected[1] holds the stage's score, which equals the whole score since this is the
        // first stage of the run.
        assertEquals(game.score, game.collected[1]);
        assertEquals("Stage 1 cleared", ((String[]) get("menuItems"))[0]);
        press(LEFT_SOFT);
        // without the full version's build id the next stage is not opened
        waitFor("demo page", () -> page() == 19, 2000);
        // levelUnlocks[0] stays 1, so no second stage was opened.
        assertEquals(1, ((int[]) get("levelUnlocks"))[0]);
        press(LEFT_SOFT);
        waitFor("main menu", () -> game.mode == 0 && page() == 0, 2000);
    }

    @Test
    public void i_routeMarkersFiredWithEverySpriteSlotTakenSpawnNothing() throws Exception {
        // the main menu moves no sprites; all 60 slots are taken
        short[] types = game.entityTypes.clone();
        int ally = game.allyIndex, level = game.powerLevel;
        // Type 10 in every slot leaves no free slot for placeRouteMarkers to fill.
        java.util.Arrays.fill(game.entityTypes, (short) 10);
        game.allyIndex = 0;
        game.powerLevel = 2;
        try {
            game.placeRouteMarkers();
            assertEquals(0, game.numSprites(34) + game.numSprites(57) + game.numSprites(58) + game.numSprites(59));
        } finally {
            // Restored in finally so that a failing assert still leaves the game as it was; the
            // saved copy is written back into the array the game holds rather than replacing that
            // array.
            System.arraycopy(types, 0, game.entityTypes, 0, types.length);
            game.allyIndex = ally;
            game.powerLevel = level;
        }
    }
}
