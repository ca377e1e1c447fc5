/*
 * Tests run in name order (a_, aa_, b_ and so on) against the one MIDlet that MJGameDriver starts,
 * and they share its static game, canvas and MahjongCanvas.gameState. Each test starts from the
 * screen and menu cursor that the test before it left behind, so running one test alone or
 * reordering them breaks the key sequences. The tests walk from the first screens through the
 * menu, the purchase prompts, one dealt and played hand, its saved record and a bust, and end with
 * the exit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs as a player without payment runs them, from the start to the exit, on one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MJGameTest extends MJGameDriver {
	/**
	 * Runs first. The screen width must match the 176-pixel device that the driver asks for. DOWN
	 * changes connectionChoice, and splashDone, a private field read by reflection, turns true
	 * only on the second FIRE.
	 */
	@Test
	public void a_startShowsTheNetworkChoiceThenSplashAndMenu() throws Exception {
		assertNotNull(canvas);
		assertEquals(176, MahjongCanvas.screenWidth);
		assertEquals(105, MahjongCanvas.gameState);
		press(DOWN);
		assertEquals(1, MahjongCanvas.connectionChoice);
		press(FIRE);
		assertEquals(22, MahjongCanvas.gameState);
		assertFalse(((Boolean) field(canvas, "splashDone")).booleanValue());
		press(FIRE);
		assertTrue(((Boolean) field(canvas, "splashDone")).booleanValue());
		assertEquals(7, ((java.util.Vector) field(canvas, "menuItems")).size());
	}

	@Test
	public void aa_theTableDrawsBeforeTheFirstDeal() throws Exception {
		// The state is saved here and put back in the finally block, so later tests still find the
		// canvas on the screen it was showing.
		byte state = MahjongCanvas.gameState;
		// the canvas sets the table's state before it asks for the first deal, and the deal
		// makes the engine's hands before it hands its round to the canvas: a paint in between
		MahjongCanvas.gameState = 1;
		for (int seat = 0; seat < 4; seat++) {
			game.engine.playerHands[seat] = new TileList();
		}
		// The error stream is swapped for an autoflushing buffer, so anything paint prints is in
		// the buffer by the time it is searched.
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			canvas.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
		} finally {
			System.setErr(err);
			// Clears the empty hands set above, so later tests do not see them.
			java.util.Arrays.fill(game.engine.playerHands, null);
			MahjongCanvas.gameState = state;
		}
		// the table's errors are printed and swallowed
		assertFalse(printed.toString(), printed.toString().contains("at MahjongCanvas.paint"));
	}

	/**
	 * Each DOWN moves the menu cursor one entry further, and the cursor stays there after the back
	 * presses. The three DOWN presses here open three different entries in turn.
	 */
	@Test
	public void b_menuOpensHelpStatusAndRankingAndBack() throws Exception {
		press(DOWN);
		press(FIRE);
		assertEquals(6, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(22, MahjongCanvas.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(16, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(66, MahjongCanvas.gameState);
		press(DOWN);
		press(SOFT_RIGHT);
		assertEquals(16, MahjongCanvas.gameState);
		press(SOFT_RIGHT);
		assertEquals(22, MahjongCanvas.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(7, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(22, MahjongCanvas.gameState);
	}

	/**
	 * One more DOWN moves to the next entry. Two FIREs leave soundOn as it was, with the cursor
	 * still on this entry.
	 */
	@Test
	public void c_soundItemTogglesSound() throws Exception {
		press(DOWN);
		assertTrue(game.soundOn);
		press(FIRE);
		assertFalse(game.soundOn);
		press(FIRE);
		assertTrue(game.soundOn);
	}

	/**
	 * The device request is not followed. It surfaces as an emulator message, and the listener set
	 * up in start() collects those messages.
	 */
	@Test
	public void d_moreGamesAsksTheDeviceToOpenTheSite() throws Exception {
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < 100 && messages.toString().indexOf("go.asp") < 0; i++) {
			Thread.sleep(10);
		}
		// The whole expected address must appear, and the failure message prints every message
		// captured so far.
		assertTrue(messages.toString(), messages.toString().indexOf("http://www.games.example/go.asp?g=653&ua=MOTO_V3") >= 0);
		assertEquals(22, MahjongCanvas.gameState);
		// b_, c_ and this test pressed DOWN five times in all, so five UP presses bring the cursor
		// back to where b_ began.
		press(UP, 5);
	}

	@Test
	public void e_aLockedCharacterAsksToBuyAndStaysLocked() throws Exception {
		press(FIRE);
		assertEquals(8, MahjongCanvas.gameState);
		press(RIGHT);
		assertEquals(20, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(101, MahjongCanvas.gameState);
		press(FIRE);
		// The answer to the purchase prompt arrives off the key thread, so this polls for the
		// state instead of checking it at once.
		waitState(8);
		assertFalse(game.characterUnlocked[1]);
		press(LEFT);
		assertEquals(8, MahjongCanvas.gameState);
	}

	@Test
	public void f_theHighFanHandOfferIsUnpaidAndDeclined() throws Exception {
		press(FIRE);
		assertEquals(9, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(88, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(88, MahjongCanvas.gameState);
		assertFalse(game.highFanBought);
		// The generator keeps the driver's seed of 7, so the deal stays repeatable. Only nextInt()
		// is overridden, so the 200 ms delay happens only if the deal calls that method.
		game.engine.random = new java.util.Random(7) {
			boolean slow = true;

			public int nextInt() {
				if (slow) { // the first deal is slow: a hand dealt off the key's thread comes late
					slow = false;
					try {
						Thread.sleep(200);
					} catch (InterruptedException ignored) {
					}
				}
				return super.nextInt();
			}
		};
		press(SOFT_RIGHT);
		// press() returns only once keyPending clears, so this checks that the hand is set by then
		// even though the deal is still sleeping.
		assertNotNull(field(canvas, "currentHand")); // the table has its hand once the key is handled
		waitState(1);
		waitUsersTurn();
		assertEquals(14, game.engine.playerHands[0].size());
		assertEquals(13, game.engine.playerHands[1].size());
		// This gives a frame time to paint before pixels are read. Masking with 0xFFFFFF drops the
		// alpha byte before the colours are compared.
		Thread.sleep(300);
		int[] felt = new int[1];
		int[] tile = new int[1];
		MJGame.offscreenImage.getRGB(felt, 0, 1, 100, 100, 1, 1);
		MJGame.offscreenImage.getRGB(tile, 0, 1, 126, 160, 1, 1);
		assertEquals(0x3C6E5A, felt[0] & 0xFFFFFF);
		assertEquals(0xF0F0E6, tile[0] & 0xFFFFFF);
	}

	@Test
	public void g_propsAreUnpaidAndChangeNothing() throws Exception {
		// The hand is copied into a new Vector first, so the later Vector.equals compares its old
		// elements, in order, with the current hand.
		Object hand = new java.util.Vector(game.engine.playerHands[0]);
		press(KEY_POUND);
		assertEquals(15, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(17, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(17, MahjongCanvas.gameState);
		press(SOFT_RIGHT);
		assertEquals(1, MahjongCanvas.gameState);
		press(KEY_POUND);
		press(RIGHT);
		press(FIRE);
		assertEquals(15, MahjongCanvas.gameState);
		press(RIGHT);
		press(FIRE);
		assertEquals(15, MahjongCanvas.gameState);
		// The coin count is still 1 after the prop attempts. j_ later expects 0 after a bust.
		assertEquals(1, canvas.coins);
		press(SOFT_RIGHT);
		assertEquals(1, MahjongCanvas.gameState);
		assertEquals(hand, game.engine.playerHands[0]);
	}

	@Test
	public void h_theMenuDuringAHandOffersToContinueIt() throws Exception {
		// Kept so that assertSame can later prove that continuing resumes this very Round rather
		// than dealing a new one.
		Round round = (Round) field(canvas, "currentHand");
		press(KEY_1);
		assertEquals(4, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(1, MahjongCanvas.gameState);
		press(SOFT_RIGHT);
		assertEquals(22, MahjongCanvas.gameState);
		assertEquals("继续", ((java.util.Vector) field(canvas, "menuItems")).elementAt(0));
		press(FIRE);
		assertEquals(1, MahjongCanvas.gameState);
		assertSame(round, field(canvas, "currentHand"));
		// turnState 1 is the state that waitUsersTurn waits for, so the user still owes the
		// discard they had before the menu opened.
		assertEquals(1, game.engine.turnState);
	}

	@Test
	public void i_theHandIsPlayedThroughToTheScoresAndSaved() throws Exception {
		// playHand presses FIRE at every prompt, so every claim offered to the user is taken.
		playHand();
		assertEquals(1, game.gamesPlayed);
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			sum += game.scores[i];
		}
		// The test expects the four seat scores to total 40000 once the hand is over.
		assertEquals(40000, sum);
		press(FIRE);
		assertEquals(3, MahjongCanvas.gameState);
		RecordStore store = RecordStore.openRecordStore("mjrecord", false);
		// The reads below must follow the exact order in which the record's fields were written.
		// The boolean is true only for seat 0, and three ints are skipped unchecked.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(1, in.readInt());
		for (int i = 0; i < 4; i++) {
			assertEquals(game.scores[i], in.readInt());
			assertEquals(i == 0, in.readBoolean());
		}
		in.readInt();
		in.readInt();
		in.readInt();
		assertEquals(1, in.readInt());
	}

	@Test
	public void j_aBustPlayerSpendsALifeAndWithoutLivesIsAskedToBuy() throws Exception {
		// A negative score for seat 0 drives the next FIRE into the bust path. That path takes the
		// single coin left after g_ and resets the score to 10000.
		game.scores[0] = -5;
		press(FIRE);
		assertEquals(0, canvas.coins);
		assertEquals(10000, game.scores[0]);
		waitState(1);
		waitUsersTurn();
		press(SOFT_RIGHT);
		assertEquals(22, MahjongCanvas.gameState);
		press(DOWN);
		press(FIRE);
		assertEquals(100, MahjongCanvas.gameState);
		press(FIRE);
		waitState(22);
		assertEquals(0, canvas.coins);
		assertFalse(game.engine.handInProgress);
	}

	@Test
	public void k_exitLeavesTheMIDlet() throws Exception {
		// Presses UP one time more than the menuSelected index, so FIRE picks the entry where that
		// leaves the cursor.
		press(UP, ((Integer) field(canvas, "menuSelected")).intValue() + 1);
		press(FIRE);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
			Thread.sleep(10);
		}
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
	}
}
