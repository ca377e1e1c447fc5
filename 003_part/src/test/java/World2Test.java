/*
 * Drives world 2 from one MIDlet started in setUp with player 1 active; tests run in name order
 * and build on each other: the tank boarded in a_ is fired from and left in b_, and the gate
 * opened in c_ leads on to the cutscene and the final exit. The last test runs after the game has
 * stopped and checks the record store directly.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World 2: the tank, shelling an enemy tank, the gate that needs both switches and brings the
 * late units, the cutscene, and the last exit that ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class World2Test extends Play {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        synchronized (GameCanvas.class) {
            GameCanvas.loadWorld(2);
        }
        // One switch must leave player 1 active, the unit every test here moves.
        tap(SWITCH);
        assertEquals(1, GameCanvas.playerIndex);
    }

    @Test
    public void a_boardTheTankTurnAndDrive() throws Exception {
        // the tank at (200, 448) faces right
        place(1, 162, 430);
        // Player 1 was put 38 px left of and 18 px above the tank at (200, 448); the camera pair
        // (11, 20) is awaited before the action key.
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 11 && GameCanvas.cameraPos[1] == 20));
        tap(ACTION);
        // Boarding sets the tank's mode2 to 12 and player 1's index to the tank's slot 20.
        assertEquals(12, unit(20).mode2);
        assertEquals(20, unit(1).index);
        int x = x(20);
        hold(RIGHT, 8);
        // After eight frames of right the tank's code divided by 16 is 1, it has moved more than
        // 10 px, and player 1 is carried along at the same x.
        assertEquals(1, unit(20).currentCode / 16);
        assertTrue(x(20) > x + 10);
        assertEquals(x(20), x(1));
    }

    @Test
    public void b_shellsDisableTheEnemyTank() throws Exception {
        // turret to the right, then two shells on the enemy tank 90 px ahead
        tap(RIGHT);
        // The turret is the middle digit of the code: a code of 20 gives 20 % 16 = 4 and 4 / 4 =
        // 1.
        assertEquals(1, unit(20).currentCode % 16 / 4);
        for (int shot = 0; shot < 2; shot++) {
            // Both tanks are reset before each shot so each shell covers the same 90 px on row
            // 380.
            synchronized (GameCanvas.class) {
                unit(20).setPosition(150, 380);
                unit(21).setPosition(240, 380);
            }
            tap(FIRE);
            assertTrue(until(20, () -> unit(20).attackTimer == 0));
        }
        // After two shells the enemy's phase is 0 or less and its mode2 is 13; the action key then
        // leaves the tank, giving mode2 10 and player 1's index 0.
        assertTrue(unit(21).phase <= 0);
        assertEquals(13, unit(21).mode2);
        tap(ACTION);
        assertEquals(10, unit(20).mode2);
        assertEquals(0, unit(1).index);
    }

    @Test
    public void c_gateNeedsBothSwitchesThenOpensAndBringsMoreGuards() throws Exception {
        // Slot 70 is empty before the gate opens.
        assertNull(unit(70));
        place(1, 240, 130);
        face(1, 51);
        canvas.keyPressed(UP);
        // Tried before the switches, the gate gives dialog 46, which is paged away before the
        // switches at (56, 272) and (376, 304) are worked.
        assertTrue(until(10, () -> GameCanvas.dialogId == 46));
        canvas.keyReleased(UP);
        for (int i = 0; i < 12 && GameCanvas.dialogText != null; i++) {
            tap(FIRE);
        }
        place(1, 56, 272);
        face(1, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1));
        tap(FIRE);
        place(1, 376, 304);
        face(1, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1));
        tap(FIRE);
        place(1, 240, 130);
        face(1, 51);
        canvas.keyPressed(UP);
        // With both switches worked the gate gives dialog 65, and slot 70 now holds a unit in mode
        // 1.
        assertTrue(until(10, () -> GameCanvas.dialogId == 65));
        canvas.keyReleased(UP);
        assertEquals(1, unit(70).mode);
        for (int i = 0; i < 12 && GameCanvas.dialogText != null; i++) {
            tap(FIRE);
        }
    }

    @Test
    public void d_cutsceneHoldsTheParty() throws Exception {
        place(1, 380, 90);
        face(1, 51);
        canvas.keyPressed(UP);
        assertTrue(until(10, () -> GameCanvas.sceneId == 7));
        // Up stays held for five frames while scene 7 runs; y must not change, and the scene ends
        // within 50 frame budgets.
        int y = y(1);
        frames(5);
        canvas.keyReleased(UP);
        assertEquals(y, y(1));
        assertTrue(until(50, () -> GameCanvas.sceneId == 0));
    }

    @Test
    public void e_lastExitEndsTheGame() throws Exception {
        // The exit at (440, 60) sets levelIndex 6 and then stops the game loop.
        place(1, 440, 60);
        canvas.keyPressed(UP);
        assertTrue(until(10, () -> GameCanvas.levelIndex == 6));
        canvas.keyReleased(UP);
        assertTrue(until(40, () -> !GameCanvas.running));
    }

    /**
     * With false for creation, MIDP's openRecordStore throws RecordStoreNotFoundException when no
     * store has that name, which the expected attribute requires.
     */
    @Test(expected = RecordStoreNotFoundException.class)
    public void f_theEndDropsTheCheckpointSoTheNextStartIsANewGame() throws Exception {
        // the gate saved one on the way
        RecordStore.openRecordStore(GameCanvas.STORE_NAME, false);
    }
}
