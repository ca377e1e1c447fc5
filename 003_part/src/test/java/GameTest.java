/*
 * Drives world 0 as one continuous playthrough. The game starts once, before any test, and each
 * test picks up the squad, guards, camera prompt and counters exactly where the previous test left
 * them. Name-ascending method order turns the letter prefixes into the script's sequence, with ea_
 * running between e_ and f_, so renaming a test can break every test after it. Tests steer through
 * inherited helpers that place and face units, press keys and advance frames, then assert on
 * GameCanvas statics.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World 0 played from the start: squad control, guards, damage and death, the gun, the jeep,
 * pick-ups and the scene they start, mines, throwing, aiming, dialogs and the world's exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Play {

    /**
     * Runs once for the class, not before each test, which is why later tests depend on the state
     * earlier ones leave.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void a_startLoadsWorldZeroAndDrawsIt() throws Exception {
        assertNotNull(canvas);
        assertEquals(0, GameCanvas.worldIndex);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, unit(i).mode);
        }
        // Units 3 and 4 start in mode 6; they are the two switches that p_ flips with FIRE.
        assertEquals(6, unit(3).mode);
        assertEquals(6, unit(4).mode);
        frames(2);
        int[] px = new int[1];
        synchronized (GameCanvas.class) {
            // the HUD's top line
            GameCanvas.screen.getRGB(px, 0, 1, 120, 288, 1, 1);
        }
        // Only the low 24 bits are compared, so the alpha byte of the ARGB pixel is ignored.
        assertEquals(0x239c06, px[0] & 0xffffff);
    }

    @Test
    public void b_guardSeesOnlyAheadAndShoots() throws Exception {
        // the gunner at (328, 224) faces right
        place(0, 300, 224);
        // Eight frames behind the gunner must leave its cooldown at 0 and the player's health at
        // its starting 300.
        frames(8);
        assertEquals(0, unit(11).cooldown);
        assertEquals(300, unit(0).health);
        // At 380 the player is ahead of the gunner, so a shot sets its cooldown and then lowers
        // health.
        place(0, 380, 224);
        assertTrue(until(20, () -> unit(11).cooldown > 0));
        assertTrue(until(20, () -> unit(0).health < 300));
        // Moves player 0 out of the gunner's line so later tests don't take fire.
        place(0, 56, 420);
    }

    @Test
    public void c_moveWithKeys() throws Exception {
        int x = x(0);
        hold(RIGHT, 8);
        assertTrue(x(0) > x + 10);
        int stopped = x(0);
        // Three idle frames after release must not move the unit any further.
        frames(3);
        assertEquals(stopped, x(0));
    }

    @Test
    public void d_switchCharacter() throws Exception {
        tap(SWITCH);
        assertEquals(1, GameCanvas.playerIndex);
        int x = x(1);
        hold(LEFT, 8);
        assertTrue(x(1) < x - 10);
        tap(SWITCH);
        // Two more switches come back to 0, so switching cycles through the three squad members.
        tap(SWITCH);
        assertEquals(0, GameCanvas.playerIndex);
    }

    @Test
    public void e_formationFollowsThePlayer() throws Exception {
        tap(FORMATION);
        assertEquals(1, unit(1).rank);
        assertEquals(2, unit(2).rank);
        int x1 = x(1);
        hold(RIGHT, 15);
        assertTrue(x(1) > x1 + 10);
        // A second FORMATION press clears the ranks again.
        tap(FORMATION);
        assertEquals(0, unit(1).rank);
    }

    @Test
    public void ea_guardWalksItsWaypoints() throws Exception {
        // from (136, 208) to (328, 208) and back
        assertTrue(until(120, () -> x(10) > 150));
        // The guard walks along row 208, so its second coordinate stays fixed while it passes x
        // 150.
        assertEquals(208, y(10));
    }

    @Test
    public void f_silentTakedownKillsTheGuard() throws Exception {
        // player 0 behind the gunner, facing it
        place(0, 314, 224);
        // Code 17 is the facing these tests use to turn a unit toward a target on its right.
        face(0, 17);
        // FIRE acts on the prompt from the last drawn frame, so this waits until the prompt names
        // unit 11, the gunner.
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 2 && GameCanvas.cameraPos[1] == 11));
        tap(FIRE);
        assertTrue(until(10, () -> !unit(11).active));
        assertEquals(68, unit(11).currentCode);
    }

    @Test
    public void g_takeTheGunOfTheFallenGunner() throws Exception {
        place(0, 328, 224);
        // Standing where the gunner fell brings up prompt 5, the gun.
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 5));
        tap(ACTION);
        assertEquals(6, unit(0).action);
        assertEquals(3, unit(0).target);
        // DOWN changes the gun unit 80 to code 2 while the player is manning it.
        tap(DOWN);
        assertEquals(2, unit(80).currentCode);
        canvas.keyPressed(FIRE);
        assertTrue(until(5, () -> GameCanvas.animTable[0][0] != 0));
        canvas.keyReleased(FIRE);
        // A second ACTION leaves the gun and resets the action to 0.
        tap(ACTION);
        assertEquals(0, unit(0).action);
    }

    @Test
    public void h_meleeHitsWearTheGuardDown() throws Exception {
        tap(SWITCH);
        assertEquals(1, GameCanvas.playerIndex);
        // the sentry at (392, 400) faces left; lane 1 stabs it from its left
        place(1, 372, 400);
        face(1, 17);
        // Holding FIRE repeats stabs: health first falls below 50, then the sentry goes inactive
        // within 40 frames.
        canvas.keyPressed(FIRE);
        assertTrue(until(10, () -> unit(12).health < 50));
        assertTrue(until(40, () -> !unit(12).active));
        canvas.keyReleased(FIRE);
        frames(1);
        assertTrue(GameCanvas.cooldowns[2] < 81);
    }

    @Test
    public void i_boardDriveAndLeaveTheJeep() throws Exception {
        place(1, 152, 420);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 4 && GameCanvas.cameraPos[1] == 20));
        tap(ACTION);
        // While riding, unit 1's index points at the jeep, unit 20, and the jeep's mode2 becomes
        // 8.
        assertEquals(20, unit(1).index);
        assertEquals(8, unit(20).mode2);
        int x = x(20);
        hold(RIGHT, 10);
        assertTrue(x(20) > x + 10);
        // The rider is carried along with the jeep.
        assertEquals(x(20), x(1));
        tap(ACTION);
        assertEquals(6, unit(20).mode2);
        assertEquals(0, unit(1).index);
    }

    @Test
    public void j_pickUpStartsTheSceneThatHoldsTheKeys() throws Exception {
        tap(SWITCH);
        assertEquals(2, GameCanvas.playerIndex);
        place(2, 278, 360);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 6));
        // The pick-up starts scene 5, fills charge slot 8 to 2 and clears bulletList[2][0] to -1.
        tap(FIRE);
        assertEquals(5, GameCanvas.sceneId);
        assertEquals(2, GameCanvas.cooldowns[8]);
        assertEquals(-1, GameCanvas.bulletList[2][0]);
        int x = x(2);
        // Movement keys are ignored while the scene runs.
        hold(RIGHT, 5);
        assertEquals(x, x(2));
        assertTrue(until(50, () -> GameCanvas.sceneId == 0));
    }

    @Test
    public void k_steppingOnAMineBlowsIt() throws Exception {
        place(2, 168, 334);
        // Slot 0 of enemyList is the mine; its field 3 dropping to 0 means it went off, costing at
        // least 60 of 300 health.
        assertTrue(until(5, () -> GameCanvas.enemyList[0][3] == 0));
        assertTrue(until(5, () -> unit(2).health <= 240));
        // the medkit action heals and uses its only charge
        for (int i = 0; i < 8 && unit(2).action != 10; i++) {
            tap(ACTION);
        }
        assertEquals(10, unit(2).action);
        int health = unit(2).health;
        tap(FIRE);
        // Healing adds 180 capped at 300; from 240 that gives 300, not 420.
        assertEquals(Math.min(300, health + 180), unit(2).health);
        assertEquals(0, GameCanvas.cooldowns[10]);
    }

    @Test
    public void l_layAMineThenDisarmIt() throws Exception {
        // Waits for the stun left by the blast to wear off, since a stunned unit may not act.
        assertTrue(until(30, () -> unit(2).stunTimer == 0));
        place(2, 400, 400);
        face(2, 17);
        for (int i = 0; i < 8 && unit(2).action != 8; i++) {
            tap(ACTION);
        }
        assertEquals(8, unit(2).action);
        canvas.keyPressed(FIRE);
        // Laying the mine uses one of slot 8's two charges.
        assertTrue(until(40, () -> GameCanvas.cooldowns[8] == 1));
        canvas.keyReleased(FIRE);
        assertEquals(1, GameCanvas.enemyList[0][3]);
        // The laid mine reuses slot 0, now live again with field 1 set to 26.
        assertEquals(26, GameCanvas.enemyList[0][1]);
        // a step up to the mine, short of its trigger
        place(2, 412, 400);
        for (int i = 0; i < 8 && unit(2).action != 7; i++) {
            tap(ACTION);
        }
        assertEquals(7, unit(2).action);
        // Disarming needs prompt 12 and a particular phase of the 12-frame cycle counted by
        // frameCount2.
        assertTrue(until(60, () -> GameCanvas.cameraPos[0] == 12 && GameCanvas.frameCount2 % 12 == 7));
        tap(FIRE);
        assertEquals(0, GameCanvas.enemyList[0][3]);
        // Disarming empties the mine slot and returns the charge, bringing slot 8 back to 2.
        assertEquals(2, GameCanvas.cooldowns[8]);
    }

    @Test
    public void m_aimedShotDropsTheGuard() throws Exception {
        for (int i = 0; i < 8 && unit(2).action != 5; i++) {
            tap(ACTION);
        }
        assertEquals(5, unit(2).action);
        int[] guard = new int[2];
        // Holding the class lock keeps the game loop from moving the guard between reading its
        // position and placing the shooter 30 pixels to its left, facing right.
        synchronized (GameCanvas.class) {
            guard[0] = x(10);
            guard[1] = y(10);
            unit(2).setPosition(guard[0] - 30, guard[1]);
            unit(2).setCode(17);
        }
        // The first FIRE enters aiming (subState 1); the second FIRE shoots.
        tap(FIRE);
        assertEquals(1, unit(2).subState);
        tap(FIRE);
        assertTrue(until(10, () -> !unit(10).active));
        assertEquals(2, GameCanvas.cooldowns[5]);
        assertTrue(until(10, () -> unit(2).subState == 0));
    }

    @Test
    public void n_throwLandsAtTheCursor() throws Exception {
        tap(SWITCH);
        tap(SWITCH);
        // From member 2, two switches wrap through 0 to 1.
        assertEquals(1, GameCanvas.playerIndex);
        place(1, 240, 300);
        face(1, 17);
        // keys act on the prompt of the last frame: the jeep's, until a frame sees the new spot
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 0));
        tap(ACTION);
        assertEquals(3, unit(1).action);
        tap(FIRE);
        assertEquals(1, unit(1).subState);
        // Holding RIGHT while aiming moves the throw target before the second FIRE releases it.
        hold(RIGHT, 5);
        tap(FIRE);
        assertEquals(2, GameCanvas.cooldowns[3]);
        assertEquals(2, unit(1).subState);
        assertTrue(until(20, () -> unit(1).subState == 0));
        boolean blast = false;
        // Throws and blasts appear among the units from maxBodies up; one in mode 2 within 2
        // pixels of hudX shows the throw landed there.
        for (int i = GameCanvas.maxBodies; i < GameCanvas.sprites.length; i++) {
            blast |= unit(i) != null && unit(i).mode == 2 && Math.abs(x(i) - GameCanvas.hudX) < 2;
        }
        assertTrue(blast);
    }

    @Test
    public void o_dialogOpensHoldsTheKeysAndPages() throws Exception {
        tap(SWITCH);
        tap(SWITCH);
        // At this spot, holding UP opens dialog 70.
        place(0, 60, 380);
        canvas.keyPressed(UP);
        assertTrue(until(20, () -> GameCanvas.dialogText != null));
        canvas.keyReleased(UP);
        assertEquals(70, GameCanvas.dialogId);
        frames(8);
        int[] px = new int[1];
        synchronized (GameCanvas.class) {
            GameCanvas.screen.getRGB(px, 0, 1, 120, 259, 1, 1);
        }
        // While the dialog is open, the same green appears 29 rows higher than the row checked in
        // a_.
        assertEquals(0x239c06, px[0] & 0xffffff);
        int y = y(0);
        hold(UP, 4);
        // UP moves the player no further while the dialog holds the keys.
        assertEquals(y, y(0));
        tap(FIRE);
        assertEquals(16, GameCanvas.dialogIndex);
        for (int i = 0; i < 10 && GameCanvas.dialogText != null; i++) {
            tap(FIRE);
        }
        assertNull(GameCanvas.dialogText);
    }

    @Test
    public void p_exitNeedsBothSwitchesThenLeadsToWorldOne() throws Exception {
        place(0, 440, 60);
        hold(UP, 4);
        // Without both switches the exit only shows dialog 46 and starts no pause.
        assertEquals(46, GameCanvas.dialogId);
        assertEquals(0, GameCanvas.pauseTimer);
        for (int i = 0; i < 10 && GameCanvas.dialogText != null; i++) {
            tap(FIRE);
        }
        place(0, 72, 320);
        face(0, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1 && GameCanvas.cameraPos[1] == 3));
        tap(FIRE);
        // Firing at each switch sets its code to 2.
        assertEquals(2, unit(3).currentCode);
        place(0, 376, 112);
        face(0, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1 && GameCanvas.cameraPos[1] == 4));
        tap(FIRE);
        assertEquals(2, unit(4).currentCode);
        place(0, 440, 60);
        canvas.keyPressed(UP);
        assertTrue(until(10, () -> GameCanvas.levelIndex == 5));
        canvas.keyReleased(UP);
        // Level index 5 comes first, then world 1 loads within 40 frames.
        assertTrue(until(40, () -> GameCanvas.worldIndex == 1));
        // In the new world, unit 51 reports lane 51.
        assertEquals(51, unit(51).lane);
    }
}
