/*
 * Plays the game end to end through key presses on one MIDlet booted headless in MicroEmulator,
 * with an in-memory record store and a 240 by 320 resizable device. Tests run in name order, and
 * each leaves the game where the next one begins, mostly the main menu (state 3), so an early
 * failure cascades. The static helpers, also used by CommunityTest and RulesTest, send key events
 * straight to the canvas. They poll the game's public and private statics until a condition holds,
 * since the game thread advances on its own. Debug sequences typed as # then digits add points,
 * force a death or unlock levels.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.Sequencer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.ixtatec.ms3.MetalSlug3;
import testkit.SilentMixer;

/** The game as a player runs it, on one started MIDlet: menus, options, play, levels, game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShooterTest {
    // device key codes (keys.txt): digits, arrows -1..-4, soft keys -6/-7
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;
    /**
     * The pause, resume and exit tests act on midlet, and the key helpers press on canvas, so each
     * test class that starts a MIDlet stores both here.
     */
    static MIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        midlet = startMidlet("app.jad");
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Runs Headless.main with the given jad for properties, then polls every 25 ms for at most 200
     * rounds, about 5 s, until the bridge reports a MIDlet whose display has a current screen; on
     * timeout it returns whatever it has, possibly null.
     */
    static MIDlet startMidlet(String jad) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320",
            "com.ixtatec.ms3.MetalSlug3", "--propertiesjad", jad});
        MIDlet m = null;
        for (int i = 0; i < 200 && (m == null || Display.getDisplay(m).getCurrent() == null); i++) {
            Thread.sleep(25);
            m = MIDletBridge.getCurrentMIDlet();
        }
        return m;
    }

    /**
     * Polls every 50 ms for up to 300 rounds, about 15 s, then checks once more; the failure
     * message carries the screen, menu, game, level and menu-step values to show where the game
     * stopped.
     */
    static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what + " screen " + GameCanvas.screenState + " menu " + Enemy.currentState + " game " + Enemy.gameState + " level " + GameCanvas.level + " step " + GameCanvas.menuStep, done.getAsBoolean());
    }

    /** Waits until menu state s is up, laid out and takes keys (its wipe has ended). */
    static void menu(int s) throws Exception {
        // Checking only currentState would return during the wipe, before the menu takes keys.
        waitFor("menu " + s, () -> GameCanvas.screenState == 3 && Enemy.currentState == s && Enemy.boundCount > 0
            && (Integer) get(GameCanvas.class, "transitionDirection") == -1);
    }

    /**
     * Press and release are 50 ms apart and followed by a 110 ms gap, so consecutive calls arrive
     * as separate presses rather than one long hold.
     */
    static void press(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(50);
        canvas.keyReleased(code);
        Thread.sleep(110);
    }

    /** A key held about as long as a player's press. */
    static void hold(int code) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(150);
        canvas.keyReleased(code);
    }

    /**
     * Moves the cursor down downs times from wherever it stands, then selects with key 5;
     * choose(0) selects the entry under the cursor.
     */
    static void choose(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            down();
        }
        press(FIVE);
    }

    /** Presses DOWN in a menu and waits until the menu has taken it (keys taken in one frame act once). */
    static void down() throws Exception {
        press(DOWN);
        // Done once every keyState slot from index 1 is zero and the queue's head and tail meet,
        // so the next press is not merged with this one.
        waitFor("down taken", () -> {
            byte[] keys = (byte[]) get(GameCanvas.class, "keyState");
            for (int k = 1; k < keys.length; k++) {
                if (keys[k] != 0) {
                    return false;
                }
            }
            return GameCanvas.tailQueue == GameCanvas.headQueue;
        });
    }

    /**
     * Reads a static field, private or not; any failure becomes an AssertionError, so the test
     * fails instead of erroring.
     */
    static Object get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Looks the field up on the object's runtime class only, so a field declared in a superclass
     * is not found.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int activeEnemies() {
        int n = 0;
        for (Enemy e : Enemy.enemies) {
            n += e.active ? 1 : 0;
        }
        return n;
    }

    /**
     * Paints a full frame into an off-screen image of the device's 240 by 320 size and returns one
     * pixel as 0xRRGGBB, with the alpha byte masked off.
     */
    static int pixel(int x, int y) {
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        canvas.paint(g);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_startShowsTheLanguageChoiceAndPausesAndResumes() throws Exception {
        menu(2);
        // Passes when language is 0 or 1, because 0 is mapped to 1 before the comparison.
        assertEquals(1, GameCanvas.language == 0 ? 1 : GameCanvas.language);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(GameCanvas.paused);
        Thread.sleep(300);
        // While paused, the tick counter must not move over 300 ms; after startApp it must pass
        // the saved value by more than 2.
        int ticks = GameCanvas.tickCount;
        Thread.sleep(300);
        assertEquals(ticks, GameCanvas.tickCount);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("loop runs again", () -> GameCanvas.tickCount > ticks + 2);
    }

    @Test
    public void b_languageThenSoundPromptThenSplashesReachTheMainMenu() throws Exception {
        menu(2);
        press(FIVE);
        menu(19);
        press(RIGHT_SOFT);
        waitFor("splash loading", () -> GameCanvas.screenState == 0 || GameCanvas.screenState == 1);
        // Right soft on the sound prompt, menu 19, declines sound, so soundOn stays false.
        assertFalse(GameCanvas.soundOn);
        waitFor("title screen", () -> GameCanvas.screenState == 2);
        assertNotNull("the splash loaded the HUD font", GameCanvas.hud);
        press(FIVE);
        menu(3);
    }

    @Test
    public void ba_switchingSoundOnPlaysTheWeaponUpSound() throws Exception {
        SilentMixer.on = true;
        choose(2);
        menu(5);
        choose(1);
        waitFor("sound on", () -> GameCanvas.soundOn);
        // Slot 1 of the private players array must be started with its sequencer running, and
        // playerSlots[1] indexes the name of the sound loaded there.
        Player[] players = (Player[]) get(GameCanvas.class, "players");
        // the MIDI sequence runs into the test-only mixer
        waitFor("sound started", () -> players[1] != null && players[1].getState() == Player.STARTED
            && ((Sequencer) field(players[1], "sequencer")).isRunning());
        assertEquals("weapon_up", GameCanvas.soundNames[((int[]) get(GameCanvas.class, "playerSlots"))[1]]);
        choose(0);
        waitFor("sound off", () -> !GameCanvas.soundOn);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void c_optionsCycleDifficultyAndSwitchSoundOn() throws Exception {
        menu(3);
        choose(2);
        menu(5);
        int difficulty = GameCanvas.difficulty;
        choose(0);
        Thread.sleep(300);
        // With the bonus locked, difficulty alternates between two values: 0 becomes 1 and 1
        // becomes 0.
        assertEquals((difficulty + 1) % 2, GameCanvas.difficulty);
        choose(1);
        Thread.sleep(300);
        assertTrue(GameCanvas.soundOn);
        choose(0);
        Thread.sleep(300);
        assertFalse(GameCanvas.soundOn);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void ca_aHeldSelectActsOnceOnItsScreenAndAKeyOfTheSameFrameActsToo() throws Exception {
        int difficulty = GameCanvas.difficulty;
        down();
        down();
        hold(SELECT); // keys.txt binds it to game keys 5 and 16
        menu(5);
        Thread.sleep(300);
        assertEquals("Options opened, its first entry untouched", difficulty, GameCanvas.difficulty);
        // DOWN stays held across the SELECT hold, so both keys fall in the same frames: the cursor
        // moves to the sound entry and select acts on it once.
        canvas.keyPressed(DOWN);
        hold(SELECT);
        canvas.keyReleased(DOWN);
        waitFor("the cursor moved, then sound switched on once", () -> GameCanvas.soundOn);
        press(FIVE);
        waitFor("sound off", () -> !GameCanvas.soundOn);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void d_helpShowsTheAboutText() throws Exception {
        choose(4);
        menu(6);
        choose(1);
        menu(13);
        assertTrue(String.join(" ", (String[]) get(Enemy.class, "altLines")).contains("shooter"));
        press(RIGHT_SOFT);
        menu(6);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void e_moreGamesAsksThenOpensTheCatalogLink() throws Exception {
        choose(3);
        menu(20);
        assertEquals("http://localhost:1/games", GameCanvas.catalogUrl);
        press(LEFT_SOFT);
        Thread.sleep(300);
        // LEFT_SOFT confirms the prompt of menu 20; started must stay false, the same flag the
        // exit test waits on when the MIDlet ends.
        assertFalse("the emulator serves the link without closing the game", MetalSlug3.started);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void f_highScoreTableListsTheStoredScores() throws Exception {
        choose(1);
        menu(11);
        // The in-memory record store gives every run a fresh start, so these entries come from the
        // game itself and not from an earlier run.
        assertEquals("Jordan Pike", GameCanvas.highScoreNames[3]);
        assertEquals(700, GameCanvas.highScores[3]);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void g_newGameLoadsLevelOneAndDrawsIt() throws Exception {
        choose(0);
        menu(4);
        choose(0);
        waitFor("loading", () -> GameCanvas.screenState == 4);
        waitFor("playing", () -> GameCanvas.screenState == 5);
        assertEquals(1, GameCanvas.level);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, Enemy.gameState);
        // The player starts at posX2 64 on level 1; posX, which the jump test sees fall while
        // rising, must settle at 192.
        assertEquals(64, Enemy.player.posX2);
        waitFor("player lands on the floor row", () -> Enemy.player.posX == 192);
        assertEquals("sky colour above the ground", 0x6699cc, pixel(120, 60));
    }

    @Test
    public void h_playerWalksScrollsShootsAndKills() throws Exception {
        int x = Enemy.player.posX2;
        canvas.keyPressed(RIGHT);
        // Keeps RIGHT held while pressing 5 up to 40 times, and stops as soon as any score is
        // earned.
        for (int i = 0; i < 40 && Enemy.score == 0; i++) {
            press(FIVE);
        }
        canvas.keyReleased(RIGHT);
        assertTrue(Enemy.player.posX2 > x + 50);
        assertTrue("camera follows", GameCanvas.scoreCounter > 0);
        assertTrue("a soldier was shot", Enemy.score > 0);
    }

    @Test
    public void i_jumpRisesAndLandsAndAGrenadeUsesAmmo() throws Exception {
        // The pause lets any landing still under way finish, so floor is the resting posX.
        Thread.sleep(300);
        int floor = Enemy.player.posX;
        int grenades = (Integer) get(Enemy.class, "ammo");
        canvas.keyPressed(UP);
        int top = floor;
        // Samples posX 20 times over about 1 s and keeps the lowest value as the peak, which must
        // be more than 10 below floor.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            top = Math.min(top, Enemy.player.posX);
        }
        canvas.keyReleased(UP);
        assertTrue("rose", top < floor - 10);
        waitFor("landed", () -> Enemy.player.posX == floor);
        // Key 7 throws a grenade, seen as ammo dropping by exactly one.
        press(55);
        waitFor("grenade thrown", () -> (Integer) get(Enemy.class, "ammo") == grenades - 1);
    }

    @Test
    public void j_pauseMenuReturnsToPlay() throws Exception {
        press(LEFT_SOFT);
        menu(1);
        press(FIVE);
        waitFor("back in play", () -> GameCanvas.screenState == 5 && Enemy.gameState == 0);
    }

    @Test
    public void ja_theFreedPrisonerDropsAPickUpThatIsCollected() throws Exception {
        Enemy[] pickups = (Enemy[]) get(Enemy.class, "buttons");
        assertEquals(0, Enemy.attackType);
        canvas.keyPressed(RIGHT);
        // Walks right and shoots until any entry of the private buttons array becomes active, for
        // at most 60 presses; collecting the item then sets attackType from 0 to 2.
        for (int i = 0; i < 60 && activePickup(pickups) == null; i++) {
            press(FIVE);
        }
        canvas.keyReleased(RIGHT);
        Enemy item = activePickup(pickups);
        assertNotNull("a pick-up appeared", item);
        // the game thread sets the kind and place just after it marks the pick-up active
        waitFor("level 1's prisoner drops the item its spawn names where it met the player",
            () -> item.kind == 1 && Math.abs(item.posX2 - Enemy.player.posX2) < 48);
        waitFor("collected", () -> Enemy.attackType == 2);
        assertEquals("the second weapon with its refill", Enemy.ammoRefill[1], Enemy.activeCount2);
    }

    static Enemy activePickup(Enemy[] pickups) {
        for (Enemy e : pickups) {
            if (e.active) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void k_levelEndTallyAndNextLevel() throws Exception {
        int score = Enemy.score;
        canvas.keyPressed(RIGHT);
        // State 9 comes first and state 2 follows; key 5 is pressed only after 3.2 s in state 2,
        // and level 2 must then load with the score no lower than before.
        for (int i = 0; i < 100 && Enemy.gameState != 9; i++) {
            press(FIVE);
        }
        waitFor("level end run-out", () -> Enemy.gameState == 9);
        canvas.keyReleased(RIGHT);
        assertTrue("the prisoner on the way was freed", (Integer) get(Enemy.class, "comboCount") > 0);
        waitFor("score tally", () -> Enemy.gameState == 2);
        Thread.sleep(3200);
        press(FIVE);
        waitFor("level 2 loads", () -> GameCanvas.level == 2 && GameCanvas.screenState == 5);
        assertTrue(GameCanvas.score >= score);
        assertEquals(0, Enemy.gameState);
    }

    @Test
    public void l_quitSavesAndContinueReloadsTheLevel() throws Exception {
        press(LEFT_SOFT);
        menu(1);
        choose(3);
        menu(21);
        press(LEFT_SOFT);
        menu(3);
        // With the level zeroed in memory, level 2 can only come back from the saved game.
        GameCanvas.level = 0;
        choose(0);
        menu(4);
        // menuItems[1] must read Continue game now that a save exists.
        assertEquals("Continue game", ((String[]) get(Enemy.class, "menuItems"))[1]);
        choose(1);
        waitFor("saved level 2 plays again", () -> GameCanvas.screenState == 5 && GameCanvas.level == 2);
    }

    static void type(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    @Test
    public void m_deathRestartThenGameOverAndNameEntry() throws Exception {
        type(35, 56, 51, 54, 53); // # clears, then the game's debug code 8365 adds 10000 points
        waitFor("points added", () -> Enemy.score >= 10000);
        int lives = GameCanvas.lives;
        type(35, 53, 52, 53, 53); // debug code 5455: a hit beyond full health
        waitFor("down with a life left", () -> Enemy.gameState == 5);
        // A forced death with a life left costs one life and sets game state 5; LEFT_SOFT restarts
        // at full health, and RIGHT_SOFT after the second death leads to game over, state 4.
        assertEquals(lives - 1, GameCanvas.lives);
        press(LEFT_SOFT);
        waitFor("restart", () -> Enemy.gameState == 0);
        Thread.sleep(500);
        assertEquals(0, Enemy.gameState);
        assertEquals(get(Enemy.class, "maxHealth"), get(Enemy.class, "health"));
        type(35, 53, 52, 53, 53);
        waitFor("down again", () -> Enemy.gameState == 5);
        press(RIGHT_SOFT);
        waitFor("game over", () -> Enemy.gameState == 4);
        // Menu 9 takes the name: 2, 2, 3 type BD into addressBuffer, and LEFT_SOFT files it at the
        // top of the table with the score of 10000 or more.
        menu(9);
        type(50, 50, 51);
        waitFor("name typed", () -> Enemy.addressBuffer.toString().equals("BD"));
        press(LEFT_SOFT);
        menu(11);
        assertEquals("BD", GameCanvas.highScoreNames[0]);
        assertTrue(GameCanvas.highScores[0] >= 10000);
        press(RIGHT_SOFT);
        menu(3);
    }

    @Test
    public void n_levelSelectStartsTheChosenLevel() throws Exception {
        choose(0);
        menu(4);
        type(35, 54, 55, 51, 54); // the game's debug code 6736 unlocks every level
        waitFor("levels unlocked", () -> GameCanvas.maxLevel == 13);
        // After the unlock, the last menu item opens level select, menu 10, where twelve downs
        // reach the thirteenth entry, level 13.
        choose((Integer) get(Enemy.class, "itemCount") - 1);
        menu(10);
        choose(12);
        waitFor("level 13 with its boss", () -> GameCanvas.screenState == 5 && GameCanvas.level == 13);
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 60 && !bossUp(); i++) {
            press(FIVE);
        }
        canvas.keyReleased(RIGHT);
        assertTrue("the boss is up", bossUp());
    }

    @Test
    public void o_exitAsksThenEndsTheMidlet() throws Exception {
        press(LEFT_SOFT);
        menu(1);
        choose(3);
        menu(21);
        press(LEFT_SOFT);
        menu(10); // back where the game was started from
        press(RIGHT_SOFT);
        menu(4);
        press(RIGHT_SOFT);
        menu(3);
        // Main menu entry 5 opens the exit prompt, menu 7; confirming it sets started, and the
        // loop then stops, seen as paused.
        choose(5);
        menu(7);
        press(LEFT_SOFT);
        waitFor("exit requested", () -> MetalSlug3.started);
        waitFor("loop ended", () -> GameCanvas.paused);
    }

    /**
     * True once any active enemy has kind 23, the kind this test takes as level 13's boss.
     */
    static boolean bossUp() {
        for (Enemy e : Enemy.enemies) {
            if (e.active && e.kind == 23) {
                return true;
            }
        }
        return false;
    }
}
