import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World 1: the scripted unit's key-press test, a thrower, the disguise, the checkpoint and
 * continuing from it, the way to world 2, and leaving with the soft key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class World1Test extends Play {
    /**
     * The index is a bonus slot value: 1 to 5 map to up, down, left, right and fire, while 0 marks
     * a slot already cleared and has no key.
     */
    static final int[] SLOT_KEYS = {0, UP, DOWN, LEFT, RIGHT, FIRE};

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        synchronized (GameCanvas.class) {
            GameCanvas.loadWorld(1);
        }
    }

    /**
     * Puts player 0 32 px below the scripted unit, then waits until it becomes the target and the
     * HUD timer starts.
     */
    static void reachTheScriptedUnit() throws Exception {
        // it stands at (136, 368) facing down
        place(0, 136, 400);
        assertTrue(until(5, () -> GameCanvas.targetIndex == 0));
        assertTrue(until(30, () -> GameCanvas.hudTimer > 0));
        // player 0 always gets three slots, the last one fire
        assertEquals(5, GameCanvas.bonusSlots[2]);
    }

    @Test
    public void a_keyPressTestPassed() throws Exception {
        reachTheScriptedUnit();
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            // Presses the key named by the slot's value and waits for that slot to drop to 0
            // before the next slot is tried, so the three are entered in order.
            canvas.keyPressed(SLOT_KEYS[GameCanvas.bonusSlots[i]]);
            assertTrue(until(3, () -> GameCanvas.bonusSlots[slot] == 0));
            canvas.keyReleased(SLOT_KEYS[1]);
        }
        assertTrue(until(60, () -> GameCanvas.eventKind == 10));
        // Once the event is kind 10, slot 40 empties and targetIndex returns to -1.
        assertTrue(until(20, () -> unit(40) == null && GameCanvas.targetIndex == -1));
        assertEquals(300, unit(0).health);
    }

    @Test
    public void ab_fireAtAPickUpSpendsNoCharge() throws Exception {
        tap(SWITCH);
        assertEquals(1, GameCanvas.playerIndex);
        // the pack of three throws lies at (160, 384)
        place(1, 166, 392);
        // Player 1 stands 6 px right of and 8 px below the pack's corner; camera state 6 is
        // awaited before fire.
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 6));
        tap(FIRE);
        assertTrue(until(5, () -> GameCanvas.cooldowns[3] == 6));
        assertEquals(81, GameCanvas.cooldowns[2]);
    }

    @Test
    public void b_keyPressTestMissedHoldsAndHurts() throws Exception {
        synchronized (GameCanvas.class) {
            // Reloading world 1 brings back slot 40, emptied in a_, so the scripted unit can be
            // reached again.
            GameCanvas.loadWorld(1);
        }
        reachTheScriptedUnit();
        // No key is pressed: the test waits for the missed case, where health ends at 251, 49
        // below the 300 asserted in a_, and the unit's index goes 1 and then back to 0.
        assertTrue(until(20, () -> unit(0).index == 1));
        assertTrue(until(40, () -> GameCanvas.eventKind == 8));
        assertEquals(251, unit(0).health);
        assertTrue(until(20, () -> unit(0).index == 0));
    }

    @Test
    public void c_throwerLobsAtThePlayer() throws Exception {
        // the thrower at (392, 208) faces left
        place(0, 330, 208);
        // Player 0 was placed 62 px left of the thrower on the same row, in front of a unit facing
        // left.
        int health = unit(0).health;
        // actorType[0] going above 0 and back to 0 brackets one throw, which must cost at least 30
        // health.
        assertTrue(until(30, () -> GameCanvas.actorType[0] > 0));
        assertTrue(until(30, () -> GameCanvas.actorType[0] == 0));
        assertTrue(unit(0).health <= health - 30);
        // Moves player 0 off the thrower's row before the next test.
        place(0, 56, 420);
    }

    @Test
    public void d_disguiseTurnsAGuard() throws Exception {
        tap(SWITCH);
        tap(SWITCH);
        assertEquals(2, GameCanvas.playerIndex);
        // the disguise lies at (320, 400)
        place(2, 326, 408);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 6));
        tap(FIRE);
        assertEquals(31, GameCanvas.dialogId);
        // Taps fire at most 12 times to page through the dialog until its text is gone.
        for (int i = 0; i < 12 && GameCanvas.dialogText != null; i++) {
            tap(FIRE);
        }
        assertTrue(until(5, () -> unit(2).mode == 5));
        Unit guard = unit(30);
        // The guard and player 2 are set up together under the class lock: both on row 300, player
        // 2 15 px right of the guard, with the guard's waitTimer at 50.
        synchronized (GameCanvas.class) {
            guard.setPosition(200, 300);
            guard.waitTimer = 50;
            unit(2).setPosition(215, 300);
            unit(2).setCode(0);
        }
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 7));
        // The first fire turns music on and the guard to dir 1; a second fire turns music off
        // again.
        tap(FIRE);
        assertTrue(GameCanvas.isMusicOn);
        assertTrue(until(5, () -> guard.dir == 1));
        tap(FIRE);
        assertFalse(GameCanvas.isMusicOn);
    }

    @Test
    public void e_checkpointIsSavedAndContinuedAfterAFall() throws Exception {
        // From player 2 one more tap wraps back to player 0.
        tap(SWITCH);
        assertEquals(0, GameCanvas.playerIndex);
        place(0, 212, 75);
        int health = unit(0).health;
        // Reaching the checkpoint at (212, 75) must leave exactly one record in the store.
        assertTrue(until(5, () -> GameCanvas.collisionBoxes[5][5] == 0));
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.STORE_NAME, false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // Health is lowered to 30 before stepping onto the mine, so the restored value can only
        // come from the checkpoint.
        synchronized (GameCanvas.class) {
            unit(0).health = 30;
            // onto the mine at (288, 384)
            unit(0).setPosition(296, 396);
        }
        // currentCode 68 lasts while the fall plays; when it changes, position and health must
        // match the checkpoint: (212, 75) and the saved value, not 30.
        assertTrue(until(5, () -> unit(0).currentCode == 68));
        assertTrue(until(60, () -> unit(0).currentCode != 68));
        assertEquals(212, x(0));
        assertEquals(75, y(0));
        assertEquals(health, unit(0).health);
        assertTrue(until(5, () -> GameCanvas.collisionBoxes[5][5] == 0));
    }

    @Test
    public void f_exitNeedsBothSwitchesThenLeadsToWorldTwo() throws Exception {
        // Each switch is worked from a spot with facing code 17 and camera state 1 before fire;
        // after both, units 51 and 52 show code 2.
        place(0, 88, 144);
        face(0, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1));
        tap(FIRE);
        place(0, 344, 336);
        face(0, 17);
        assertTrue(until(10, () -> GameCanvas.cameraPos[0] == 1));
        tap(FIRE);
        assertEquals(2, unit(51).currentCode);
        assertEquals(2, unit(52).currentCode);
        place(0, 440, 60);
        face(0, 51);
        // Up is held until the level index becomes 7 and then released; the world change must
        // follow within 40 frame budgets.
        canvas.keyPressed(UP);
        assertTrue(until(10, () -> GameCanvas.levelIndex == 7));
        canvas.keyReleased(UP);
        assertTrue(until(40, () -> GameCanvas.worldIndex == 2));
    }

    @Test
    public void g_softKeyLeavesTheGame() throws Exception {
        Game game = Game.instance;
        // -6 is the soft-key code sent to the canvas; the game loop's running flag must then go
        // false.
        tap(-6);
        assertTrue(until(5, () -> !GameCanvas.running));
    }
}
