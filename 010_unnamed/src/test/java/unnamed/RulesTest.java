/*
 * Checks single game rules directly: private statics of Enemy and GameCanvas are set and private
 * methods called through reflection, not key presses. The MIDlet is started once and left waiting
 * in menu 2, with no play in progress.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ShooterTest.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the play and menus rest on, checked on a started MIDlet that waits in its first menu. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        midlet = startMidlet("app.jad");
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        menu(2);
    }

    /**
     * Writes a private static field of Enemy; the null receiver works only because the field is
     * static.
     */
    static void set(String name, Object value) throws Exception {
        Field f = Enemy.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Calls Enemy's private static handleCommand(code, param); the difficulty test uses code 123
     * with param -1.
     */
    static void command(int code, int param) throws Exception {
        Method m = Enemy.class.getDeclaredMethod("handleCommand", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, code, param);
    }

    @Test
    public void damageIsBlockedByTheLevelEndCountdownAndKillsOnlyBelowZero() throws Exception {
        set("health", 10);
        set("deathTimer", -1);
        GameCanvas.debugFlags[1] = false;
        Enemy.countdownActive = true;
        // Trace: from health 10, 50 damage while the countdown runs leaves 10; 10 more afterwards
        // reaches exactly 0, which still lives with hit animation 6; 1 more goes below zero,
        // starting deathTimer at 1 with animation 7; later damage is ignored.
        Enemy.tickTimer(50);
        assertEquals(10, get(Enemy.class, "health"));
        Enemy.countdownActive = false;
        Enemy.tickTimer(10);
        assertEquals(0, get(Enemy.class, "health"));
        assertEquals("exactly 0 still lives", -1, get(Enemy.class, "deathTimer"));
        assertEquals("hit animation", 6, Enemy.attackMode);
        Enemy.tickTimer(1);
        assertEquals(1, get(Enemy.class, "deathTimer"));
        assertEquals("death animation", 7, Enemy.attackMode);
        Enemy.tickTimer(5);
        assertEquals("no damage once dead", 0, get(Enemy.class, "health"));
    }

    @Test
    public void aTextStartingWithAHyphenIsWrapped() throws Exception {
        String[] lines = GameCanvas.wrapText("-5 lives", 200, null);
        assertEquals(1, lines.length);
        assertEquals("-5 lives", lines[0].trim());
    }

    @Test
    public void difficultyCyclesThroughTwoLevelsUntilTheBonusIsUnlocked() throws Exception {
        GameCanvas.difficulty = 1;
        GameCanvas.bonusUnlocked = false;
        // Without the bonus the cycle runs 1 to 0, then 0 to 1 to 0; with it, 0 to 1 to 2 and 2
        // back to 0.
        command(123, -1);
        assertEquals(0, GameCanvas.difficulty);
        command(123, -1);
        command(123, -1);
        assertEquals(0, GameCanvas.difficulty);
        GameCanvas.bonusUnlocked = true;
        command(123, -1);
        command(123, -1);
        assertEquals(2, GameCanvas.difficulty);
        command(123, -1);
        assertEquals(0, GameCanvas.difficulty);
    }

    @Test
    public void highScoresKeepOrderAndTakeOnlyScoresAboveTheLast() throws Exception {
        // A score equal to the last entry is rejected; one just above slot 2 takes slot 2 and
        // pushes lower entries down, and the loop checks that the table stays non-increasing.
        int last = GameCanvas.highScores[4];
        GameCanvas.insertHighScore("TIE", last);
        assertFalse(java.util.Arrays.asList(GameCanvas.highScoreNames).contains("TIE"));
        GameCanvas.insertHighScore("MID", GameCanvas.highScores[2] + 1);
        assertEquals("MID", GameCanvas.highScoreNames[2]);
        for (int i = 1; i < 5; i++) {
            assertTrue(GameCanvas.highScores[i - 1] >= GameCanvas.highScores[i]);
        }
    }
}
