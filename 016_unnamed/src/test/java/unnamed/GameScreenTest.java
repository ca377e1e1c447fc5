/*
 * Runs GameMIDlet once, headless in MicroEmulator, and drives its GameScreen through key events.
 * The tests check GameScreen's static screenState, the player's fields, the GameMap camera and
 * GameLevel indices, and sample painted pixels. All tests share one running game, so each starts
 * from wherever the one before left it. For example, i_ walks on from the section that h_
 * continued at. Helpers wait by polling with sleeps, and storeProgress writes the progress record
 * that the menu's continue entry reads.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.GameMIDlet;

/**
 * Name order is required: the a_ to k_ prefixes chain the tests through one game session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
    static GameMIDlet midlet;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // No device file is given, only a resizable 240 by 320 screen and an in-memory record
        // store.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "game.GameMIDlet"});
        // Polls about 5 s for the current displayable. GameMIDlet.startApp makes its GameScreen
        // current, hence the cast.
        for (int i = 0; i < 250 && screen == null; i++) {
            Thread.sleep(20);
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = midlet == null ? null : (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void waitFor(int state, int ms) throws InterruptedException {
        // Checks every 20 ms for ms / 20 rounds, then asserts. waitFor(1, 5000) gives up after 250
        // checks.
        for (int i = 0; i < ms / 20 && GameScreen.screenState != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, GameScreen.screenState);
    }

    static void press(int key) throws InterruptedException {
        // The 120 ms pauses after press and release give the screen's own thread time to act on
        // each event.
        screen.keyPressed(key);
        Thread.sleep(120);
        screen.keyReleased(key);
        Thread.sleep(120);
    }

    static int pixel(int x, int y) {
        // Paints into an off-screen image of the screen's size and returns one pixel's RGB with
        // the alpha byte masked off.
        Image img = Image.createImage(240, 320);
        screen.paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static Player player() {
        return GameScreen.gameData.player;
    }

    /** Waits for the player to stand idle in play, answering any story dialog on the way. */
    static void waitIdle() throws InterruptedException {
        // Polls up to 200 times at 30 ms. Each round in state 12 answers the dialog with key -5
        // before sleeping.
        for (int i = 0; i < 200 && !(GameScreen.screenState == 5 && player().state == 1); i++) {
            if (GameScreen.screenState == 12) {
                screen.keyPressed(-5);
            }
            Thread.sleep(30);
        }
        assertEquals(1, player().state);
    }

    static void storeProgress(int world, int stage) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("monkey", true);
        byte[] p = {(byte) world, (byte) stage};
        // Record 1 holds two bytes, world then stage. It is overwritten if present and otherwise
        // added, which makes it record 1.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, p, 0, 2);
        } else {
            rs.addRecord(p, 0, 2);
        }
        rs.closeRecordStore();
    }

    /** From the main menu: continue, pick the world and the section. */
    static void continueAt(int world, int stage) throws Exception {
        storeProgress(world, stage);
        GameScreen.setScreen((byte) 1);
        press(-2); // continue is offered now that progress is stored
        press(-5);
        waitFor(15, 1000);
        // Each -2 moves one entry down the list: continueAt(1, 3) presses it once for the world,
        // then three times for the section.
        for (int i = 0; i < world; i++) {
            press(-2);
        }
        press(-5);
        waitFor(14, 1000);
        for (int i = 0; i < stage; i++) {
            press(-2);
        }
        press(-5);
        // Loading a level may take long, hence the 20 s wait before checking that the chosen
        // indices took effect.
        waitFor(5, 20000);
        assertEquals(world, GameLevel.worldIndex);
        assertEquals(stage, GameLevel.stageIndex);
    }

    @Test
    public void a_splashMenuHelpAndAbout() throws Exception {
        waitFor(1, 5000);
        press(-2); // no progress: continue is skipped
        press(-5);
        waitFor(2, 1000);
        // -7 leaves the help screen back to the menu. Two more downs from the top reach the entry
        // whose label is "about".
        press(-7);
        waitFor(1, 1000);
        press(-2);
        press(-2);
        press(-5);
        waitFor(3, 1000);
        assertEquals("about", GameScreen.labels[GameScreen.labelIndex]);
        press(-7);
        waitFor(1, 1000);
    }

    @Test
    public void b_newGameLoadsTheLevelAndOpensTheFirstStoryDialog() throws Exception {
        // After a_ the menu is back at its first entry, so fire starts a new game.
        press(-5);
        waitFor(12, 20000);
        assertNotNull(GameMap.mapTiles);
        assertNotNull(LevelData.images[0]);
        assertEquals(0, GameScreen.chapter);
        // Up to 40 fires page through the opening dialog until the game leaves state 12.
        for (int i = 0; i < 40 && GameScreen.screenState == 12; i++) {
            press(-5);
        }
        waitFor(5, 1000);
        assertEquals(0x6E5028, pixel(16 + 50, 56 + 200 - GameMap.cameraY)); // the floor under the player
    }

    @Test
    public void c_playerWalksDashesJumpsAttacksAndBlocksAndTheCameraFollows() throws Exception {
        waitIdle();
        short x = player().posX;
        screen.keyPressed(-4);
        // Holds the key down until the player has moved more than 40 px, for at most 200 × 20 ms.
        for (int i = 0; i < 200 && player().posX <= x + 40; i++) {
            Thread.sleep(20);
        }
        screen.keyReleased(-4);
        assertTrue(player().posX > x + 40);
        waitIdle();
        // Press, release and press in quick succession make the double tap, with no sleep in
        // between.
        screen.keyPressed(-4);
        screen.keyReleased(-4);
        screen.keyPressed(-4);
        assertEquals(18, player().state); // double tap: dash
        screen.keyReleased(-4);
        waitIdle();
        short y = player().posY;
        screen.keyPressed(-1);
        // Holding -1 waits up to 2 s for the player to rise above the starting y.
        for (int i = 0; i < 100 && player().posY >= y; i++) {
            Thread.sleep(20);
        }
        assertTrue(player().posY < y);
        screen.keyPressed(-5); // in the air: the shot
        assertEquals(17, player().state);
        screen.keyReleased(-5);
        screen.keyReleased(-1);
        waitIdle();
        screen.keyPressed(-5);
        assertEquals(8, player().state);
        screen.keyReleased(-5);
        waitIdle();
        screen.keyPressed(57);
        assertEquals(19, player().state);
        screen.keyReleased(57);
        waitIdle();
        // Putting the player 100 px right of a forced camera x makes the camera's follow visible
        // as a change from 600.
        GameMap.cameraX = 600;
        player().posX = 700;
        for (int i = 0; i < 100 && GameMap.cameraX == 600; i++) {
            Thread.sleep(20);
        }
        assertTrue(GameMap.cameraX > 600); // the camera moves on to keep the player in view
        assertEquals(0xC8A028, pixel(16 + 5, 56 + 5)); // the HUD
    }

    @Test
    public void d_anEnemyBesideThePlayerHurtsHim() throws Exception {
        waitIdle();
        Enemy enemy = null;
        for (int i = 0; i < GameScreen.gameData.sprites.length; i++) {
            Enemy e = GameScreen.gameData.sprites[i];
            // The last type-2 sprite within 60 px vertically of the player is chosen.
            if (e.type == 2 && Math.abs(e.posY - player().posY) < 60) {
                enemy = e;
            }
        }
        short health = player().health;
        for (int i = 0; i < 300 && player().health == health; i++) {
            // Camera and player are set again every 30 ms, up to 300 times, because the game keeps
            // moving both while the test waits for damage.
            GameMap.cameraX = (short) Math.max(0, enemy.posX - 100);
            player().posX = (short) (enemy.posX - 20);
            Thread.sleep(30);
        }
        assertTrue(player().health < health);
    }

    @Test
    public void e_pauseAndResume() throws Exception {
        waitIdle();
        press(-6);
        waitFor(6, 1000);
        press(-7);
        waitFor(5, 1000);
        // hideNotify pauses just as -6 did, and -5 then resumes.
        screen.hideNotify();
        waitFor(6, 1000);
        press(-5); // resume entry
        waitFor(5, 1000);
    }

    @Test
    public void f_theFirstStageEndsOnThePurchasePromptWhichEndsUnpaid() throws Exception {
        waitIdle();
        // The player is placed at x 1190 with the camera at 992 so the stage ends. The test then
        // waits up to 5 s for the purchase prompt, state 19.
        GameMap.cameraX = 992;
        player().posX = 1190;
        waitFor(19, 5000);
        press(-6); // buy: the SMS is refused
        waitFor(1, 3000);
        // After the refused purchase the game data is gone and slot A is still not set.
        assertNull(GameScreen.gameData);
        assertFalse(GameScreen.hasSlotA());
    }

    @Test
    public void g_continueAtAWorldAndSectionDeathEndsOnTheLivesPromptUnpaidAndSavesProgress() throws Exception {
        continueAt(1, 3);
        waitIdle();
        // One health point and state 11 make the death that leads to the lives prompt.
        player().health = 1;
        player().setState(11);
        waitFor(20, 10000);
        press(-6); // buy lives: refused
        waitFor(9, 3000);
        press(-5);
        waitFor(1, 3000);
        RecordStore rs = RecordStore.openRecordStore("monkey", false);
        // The record still holds world 1, section 3, the values continueAt stored.
        assertArrayEquals(new byte[] {1, 3}, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void h_boughtLivesRespawnThePlayerAtTheSafePointOneLifeEach() throws Exception {
        continueAt(1, 0);
        waitIdle();
        // paid by the test alone: lives as a purchase would give them
        GameScreen.hasSave = true;
        Player.mode = 3;
        player().health = 1;
        player().setState(11);
        // Waits up to 4 s for mode to leave 3, then expects 2, a revived player and full health of
        // 100.
        for (int i = 0; i < 200 && Player.mode == 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, Player.mode);
        waitFor(5, 5000);
        assertFalse(player().dead);
        assertEquals(100, player().health);
        GameScreen.hasSave = false;
        Player.mode = 0;
    }

    @Test
    public void i_theExitAdvancesToTheNextSection() throws Exception {
        waitIdle();
        GameMap.cameraX = 992;
        // Continues in the world and section h_ left, world 1 section 0. It expects section 1 and
        // the player at that section's startShop x.
        player().posX = 1160;
        for (int i = 0; i < 250 && GameLevel.stageIndex == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, GameLevel.stageIndex);
        waitFor(5, 5000);
        assertEquals(GameLevel.startShop[1][1][0], player().posX);
    }

    @Test
    public void j_beatingTheLastBossDropsTheKeyThatEndsTheGame() throws Exception {
        continueAt(3, 3);
        waitIdle();
        // In world 3 the arena starts at x 792, so its entry line is 822. A player at 900 is past
        // it and the boss cutscene begins.
        GameMap.cameraX = 792;
        player().posX = 900;
        for (int i = 0; i < 100 && !GameLevel.inCutscene; i++) {
            Thread.sleep(20);
        }
        assertTrue(GameLevel.inCutscene);
        Enemy boss = null;
        for (int i = 0; i < GameScreen.gameData.sprites.length; i++) {
            if (GameScreen.gameData.sprites[i].type == 16) {
                boss = GameScreen.gameData.sprites[i];
            }
        }
        // Every 50 ms, up to 600 times, a dialog is answered or the boss takes one blow, until the
        // key drops.
        for (int i = 0; i < 600 && !GameLevel.hasKey; i++) {
            if (GameScreen.screenState == 12) {
                screen.keyPressed(-5);
            } else {
                boss.setState(11, 2); // a blow, as the player's attack lands it
            }
            Thread.sleep(50);
        }
        assertTrue(GameLevel.hasKey);
        // Waits up to 12 s for state 18, answering the closing dialog on the way, and then expects
        // chapter 5.
        for (int i = 0; i < 400 && GameScreen.screenState != 18; i++) {
            if (GameScreen.screenState == 12) {
                screen.keyPressed(-5); // the closing story dialog
            }
            Thread.sleep(30);
        }
        assertEquals(5, GameScreen.chapter);
        waitFor(18, 100);
        press(-5);
        waitFor(1, 3000);
    }

    @Test
    public void k_exitFromTheMenu() throws Exception {
        GameScreen.setScreen((byte) 1);
        // From the menu's first entry, up then fire sets exitRequested.
        press(-1);
        press(-5);
        assertTrue(GameScreen.exitRequested);
    }
}
