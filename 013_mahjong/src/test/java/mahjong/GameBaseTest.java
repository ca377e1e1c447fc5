package mahjong;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The mahjong MIDlet on a 128x128 screen, driven from its start as a player would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBaseTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static GameBase midlet;
    static MahjongCanvas canvas;
    static Image img;

    @BeforeClass
    public static void start() throws Exception {
        // The emulator's own class loader answers the locale from the JVM; the system loader does not.
        System.setProperty("microedition.locale", "en");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "128", "128",
                "mahjong.GameBase", "--propertiesjad", "app.jad"});
        midlet = (GameBase) MIDletBridge.getCurrentMIDlet();
        img = Image.createImage(128, 128);
        for (int i = 0; i < 250 && canvas == null; i++) {
            Thread.sleep(20);
            Object shown = Display.getDisplay(midlet).getCurrent();
            if (shown instanceof MahjongCanvas) canvas = (MahjongCanvas) shown;
        }
    }

    /** Runs r on the display's event thread, in turn with the game loop's paints. */
    static void ui(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failed = new RuntimeException[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try { r.run(); } catch (RuntimeException e) { failed[0] = e; } finally { done.countDown(); }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        if (failed[0] != null) throw failed[0];
    }

    static void press(final int... keys) throws Exception {
        for (final int k : keys) ui(() -> { canvas.keyPressed(k); canvas.keyReleased(k); });
    }

    /** Paints frames (the table moves one step per frame) until the state is reached. */
    static void until(final int state) throws Exception {
        ui(() -> {
            for (int i = 0; i < 3000 && MahjongCanvas.state != state; i++) canvas.paint(img.getGraphics());
        });
        assertEquals(state, MahjongCanvas.state);
    }

    /** Paints until the user holds a drawn tile or is offered a claim. */
    static void userTurn() throws Exception {
        ui(() -> {
            for (int i = 0; i < 3000 && MahjongCanvas.state != 11
                    && !(MahjongCanvas.state == 0 && MahjongTable.bot.newTile > 0); i++) {
                canvas.paint(img.getGraphics());
            }
        });
    }

    /** Pixels of the last frame that are near the colour rgb, in rows y0 to y1. */
    static int count(int rgb, int y0, int y1) {
        int[] row = new int[128];
        int n = 0;
        for (int y = y0; y < y1; y++) {
            img.getRGB(row, 0, 128, 0, y, 128, 1);
            for (int p : row) {
                int d = 0;
                for (int s = 0; s < 24; s += 8) d += Math.abs((p >> s & 0xff) - (rgb >> s & 0xff));
                if (d < 0x60) n++;
            }
        }
        return n;
    }

    static Image frame() throws Exception {
        ui(() -> canvas.paint(img.getGraphics()));
        return img;
    }

    /**
     * Deals a new hand (FIRE) and stacks it before its first draw: the user's 13 tiles, a computer holding only sets
     * and neighbours (so it throws away whatever it draws), and the next tiles of the wall.
     */
    static void deal(final int[] user, final int... wall) throws Exception {
        ui(() -> {
            canvas.keyPressed(FIRE);
            canvas.keyReleased(FIRE);
            Arrays.fill(MahjongTable.bot.hand, -1);
            System.arraycopy(user, 0, MahjongTable.bot.hand, 0, user.length);
            MahjongTable.bot.sortTiles(MahjongTable.bot.hand);
            System.arraycopy(COMPUTER, 0, MahjongTable.human.hiddenHand, 0, 13);
            System.arraycopy(wall, 0, MahjongTable.wall, MahjongTable.currentTile, wall.length);
        });
    }

    /** Opens the in-game menu and picks an entry: 0 continue, 1 exit, 2 title, 3 sound. */
    static void menu(int entry) throws Exception {
        press(SOFT_L);
        while (MahjongCanvas.model.tab_cursor != entry) press(UP);
        press(FIRE);
    }

    /** From the table, through the in-game menu to the title, and on to the choice of opponent. */
    static void newGame() throws Exception {
        ui(() -> {
            for (int i = 0; i < 100 && MahjongCanvas.state != 0 && MahjongCanvas.state != 4; i++) canvas.paint(img.getGraphics());
        });
        if (MahjongCanvas.state == 0) menu(2);
        assertEquals(4, MahjongCanvas.state);
        press(SOFT_L);
        assertEquals(23, MahjongCanvas.state);
    }

    static final int[] COMPUTER = {1, 1, 1, 2, 9, 9, 9, 31, 31, 31, 39, 39, 39};
    static final int[] CHOW = {3, 4, 8, 32, 35, 38, 62, 65, 68, 90, 92, 94, 96};
    static final int[] WIN = {2, 3, 4, 32, 33, 34, 62, 63, 64, 92, 92, 92, 5};

    static int melds() {
        return MahjongTable.bot.countMelds(MahjongTable.bot.melds);
    }

    @Test
    public void a_logoThenTitleWithTrialCredits() throws Exception {
        assertNotNull(canvas);
        assertEquals(22, MahjongCanvas.state);
        frame();
        assertTrue(count(0xc0c0c0, 42, 82) > 1000);           // the company logo
        for (int i = 0; i < 300 && MahjongCanvas.state == 22; i++) Thread.sleep(50);
        assertEquals(4, MahjongCanvas.state);
        assertEquals(20, MahjongCanvas.session.scorePending);
        frame();
        assertTrue(count(0x000000, 0, 12) > 0);              // "20 Credits" at the top
        assertEquals(0, count(0xff0000, 50, 80));            // no "No Credit"
    }

    @Test
    public void b_helpScrollsAndGoesBack() throws Exception {
        press(SOFT_R);
        assertEquals(21, MahjongCanvas.state);
        frame();
        assertTrue(count(0xffffff, 0, 128) > 0);
        press(DOWN, DOWN, DOWN);
        assertEquals(2, MahjongCanvas.model.tab_scroll);
        press(UP);
        assertEquals(1, MahjongCanvas.model.tab_scroll);
        press(FIRE);
        assertEquals(4, MahjongCanvas.state);
    }

    @Test
    public void c_startSpendsACreditAndOpponentIsChosen() throws Exception {
        press(SOFT_L);
        assertEquals(23, MahjongCanvas.state);
        assertEquals(19, MahjongCanvas.session.loadRecord());
        press(RIGHT);
        assertEquals(1, MahjongCanvas.session.presetLevel);  // Harry
        press(LEFT);
        assertEquals(0, MahjongCanvas.session.presetLevel);  // Dawn
        frame();
        assertTrue(count(0xff0000, 41, 110) > 0);            // the frame round the choice
        deal(new int[] {2, 5, 8, 32, 35, 38, 62, 65, 68, 90, 92, 94, 96}, 100, 66);
        assertEquals(0, MahjongCanvas.state);
        assertEquals(5000, MahjongTable.playerWorldScores);
        assertEquals(100, MahjongTable.botWorldScores);
    }

    @Test
    public void d_dealDrawAndDiscard() throws Exception {
        assertEquals(13, MahjongTable.bot.countTiles(MahjongTable.bot.hand));
        assertTrue(MahjongCanvas.session.tilesRemaining() >= 109);   // 136 less two hands and a draw
        userTurn();
        assertEquals(0, MahjongCanvas.state);
        assertEquals(100, MahjongTable.human.handCoords[0]);  // the computer threw away its draw
        assertEquals(66, MahjongTable.bot.newTile);
        press(LEFT, RIGHT, FIRE);                             // the drawn tile
        assertEquals(66, MahjongTable.bot.discards[0]);
        assertEquals(13, MahjongTable.bot.countTiles(MahjongTable.bot.hand));
        assertEquals(0, MahjongTable.bot.newTile);
        assertEquals(0, MahjongTable.turnPhase);
        frame();
        assertTrue(count(0xf0f0f0, 100, 128) > 20);           // the user's tiles at the bottom
    }

    @Test
    public void da_threeQuadsAndAPairAreCheckedForAWinWithoutACrash() throws Exception {
        newGame();
        deal(new int[] {2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 92}, 92, 66);
        userTurn();                                             // the computer throws 92, the user's pair
        assertEquals(0, MahjongCanvas.state);
        assertEquals(66, MahjongTable.bot.newTile);
    }

    @Test
    public void e_claimChowPongKongOrCancel() throws Exception {
        // chow 3-4-5 on the computer's 5
        newGame();
        deal(CHOW, 5);
        userTurn();
        assertEquals(11, MahjongCanvas.state);
        assertTrue(MahjongTable.actionFlags[0]);
        press(FIRE);
        assertEquals(12, MahjongCanvas.state);
        press(FIRE);
        assertEquals(1, melds());
        assertEquals(3, MahjongTable.bot.melds[0][0]);
        // pong on the computer's 7
        newGame();
        deal(new int[] {7, 7, 3, 32, 35, 38, 62, 65, 68, 90, 92, 94, 96}, 7);
        userTurn();
        assertTrue(MahjongTable.actionFlags[1]);
        while (MahjongTable.pendingAction != 1) press(RIGHT);
        press(FIRE);
        assertEquals(13, MahjongCanvas.state);
        assertArrayEquals(new int[] {7, 7, 7, 0, -1}, MahjongTable.bot.melds[0]);
        // kong on the computer's 7, which takes a tile from the wall
        newGame();
        deal(new int[] {7, 7, 7, 32, 35, 38, 62, 65, 68, 90, 92, 94, 96}, 7, 66);
        userTurn();
        assertTrue(MahjongTable.actionFlags[2]);
        while (MahjongTable.pendingAction != 2) press(RIGHT);
        int left = MahjongCanvas.session.tilesRemaining();
        press(FIRE);
        assertEquals(14, MahjongCanvas.state);
        assertArrayEquals(new int[] {7, 7, 7, 7, -1}, MahjongTable.bot.melds[0]);
        assertEquals(left - 1, MahjongCanvas.session.tilesRemaining());
        // cancel: the hand stays as it was and the user draws next
        newGame();
        deal(CHOW, 5, 66);
        userTurn();
        while (MahjongTable.pendingAction != 4) press(RIGHT);
        press(FIRE);
        assertEquals(0, MahjongCanvas.state);
        assertEquals(0, melds());
        userTurn();
        assertEquals(66, MahjongTable.bot.newTile);
    }

    @Test
    public void ea_playGoesOnAfterAKongWhoseReplacementTileWins() throws Exception {
        newGame();
        deal(new int[] {7, 7, 7, 32, 33, 34, 62, 63, 64, 92, 92, 92, 5}, 7, 5, 100, 66);
        userTurn();
        while (MahjongTable.pendingAction != 2) press(RIGHT);
        press(FIRE);                                            // kong; the replacement 5 completes the hand
        assertEquals(14, MahjongCanvas.state);
        until(0);
        press(FIRE);                                            // throw the replacement away
        userTurn();
        assertEquals(0, MahjongCanvas.state);                   // the computer threw 100, the user draws
        assertEquals(66, MahjongTable.bot.newTile);
    }

    @Test
    public void f_winAndScoreFanAndPoints() throws Exception {
        // The user waits on 5 and wins on the computer's third throw, past the first-draw bonuses.
        newGame();
        deal(WIN, 100, 66, 5);
        userTurn();
        press(FIRE);
        userTurn();
        assertEquals(11, MahjongCanvas.state);
        assertTrue(MahjongTable.actionFlags[3]);
        while (MahjongTable.pendingAction != 3) press(RIGHT);
        press(FIRE);
        assertEquals(16, MahjongCanvas.state);
        assertEquals(1, MahjongTable.actionKind);
        int fan = MahjongTable.fanLevel;
        assertTrue(fan >= 1 && fan < 8);
        assertEquals(100 + (10 << fan), MahjongTable.botWorldScores);
        assertEquals(5000 - (10 << fan), MahjongTable.playerWorldScores);
        until(19);
        frame();
        assertTrue(count(0xffffff, 35, 50) > 0);               // "Total N Point"
        until(18);
    }

    @Test
    public void g_aWinOnTheFirstThrowScoresTheLimit() throws Exception {
        int user = MahjongTable.botWorldScores;
        deal(WIN, 5);                                           // both sides have points: next hand
        userTurn();
        while (MahjongTable.pendingAction != 3) press(RIGHT);
        press(FIRE);
        assertEquals(8, MahjongTable.fanLevel);
        assertEquals(user + 2560, MahjongTable.botWorldScores);
    }

    @Test
    public void h_inGameMenuAndSound() throws Exception {
        until(18);
        press(FIRE);
        assertEquals(0, MahjongCanvas.state);
        assertNotNull(MahjongCanvas.model.heroTone);
        assertEquals(6, MahjongCanvas.model.winTone.length);
        assertTrue(MahjongTable.canUseSound);
        press(SOFT_L);
        assertEquals(10, MahjongCanvas.state);
        frame();
        assertTrue(MahjongCanvas.model.mouseY < 0);            // the menu slides up
        press(DOWN, UP, FIRE);                                  // Cont
        assertEquals(0, MahjongCanvas.state);
        menu(3);                                                // Sound
        assertFalse(MahjongTable.canUseSound);
        assertEquals(0, MahjongCanvas.state);
        menu(3);
        assertTrue(MahjongTable.canUseSound);
        menu(2);                                                // back to the title
        assertEquals(4, MahjongCanvas.state);
    }

    @Test
    public void i_theTrialEndsAfterTwentyGames() throws Exception {
        while (MahjongCanvas.session.loadRecord() > 0) {
            newGame();
            press(FIRE);
            assertEquals(13, MahjongTable.bot.countTiles(MahjongTable.bot.hand));   // a fair deal
        }
        menu(2);
        press(SOFT_L);
        assertEquals(4, MahjongCanvas.state);                   // no credit: no game
        frame();
        assertTrue(count(0xff0000, 53, 78) > 0);                // "No Credit", "Download Again!"
    }

    @Test
    public void z_keyZeroExits() throws Exception {
        press('0');
        assertNull(TextResources.game);
    }
}
