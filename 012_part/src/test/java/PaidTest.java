/*
 * Runs the paid paths in name order on the same static MIDlet as the driver, with
 * MahjongCanvas.paymentFree set to true. JUnit runs the driver's start() before this class's own
 * setup, so five FIREs from the fresh MIDlet reach the offer screen, state 88. Each test then
 * continues from the state the one before it left: a bought hand is won and raises the level, a
 * card is picked, and props are used in the next hand.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The paid paths, with the test-only paymentFree flag: a bought hand won, levels, the card bonus, the props. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidTest extends MJGameDriver {
	@BeforeClass
	public static void toTheHighFanOffer() throws Exception {
		press(FIRE, 5);
		assertEquals(88, MahjongCanvas.gameState);
		// This is set only after the offer screen is reached, so the screens before it run with
		// payment as usual.
		MahjongCanvas.paymentFree = true;
	}

	@Test
	public void a_aBoughtHighFanHandWinsOnTheFirstDrawAndRaisesTheLevel() throws Exception {
		// With paymentFree set, FIRE on the offer now goes on to a dealt hand, unlike MJGameTest's
		// f_.
		press(FIRE);
		waitUsersTurn();
		assertTrue(((boolean[]) field(canvas, "unlocked"))[0]);
		press(FIRE);
		waitState(2);
		for (int i = 0; i < 500 && field(canvas, "rankList") == null; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, canvas.coins);
		assertTrue(canvas.bonusGranted);
		Vector fans = (Vector) field(canvas, "rankList");
		assertEquals("平胡", ((Hashtable) fans.elementAt(0)).get("name"));
		// The expected score is the starting 10000 plus 300 per fan point; a total of 8, for
		// example, gives 12400.
		assertEquals(10000 + 3 * 100 * MahjongEngine.total(fans), game.scores[0]);
		Thread.sleep(300);
		// totalPoints is raised just before the FIRE that closes the result, and level is then
		// expected to be 1.
		game.totalPoints = 98;
		press(FIRE);
		assertEquals(3, MahjongCanvas.gameState);
		assertEquals(1, game.level);
		assertEquals(MahjongEngine.total(fans), game.bestFan);
		assertEquals(14, game.bestHand.length);
	}

	@Test
	public void b_aWinnerAbove15000PicksACard() throws Exception {
		// The score is set above 15000 so that this FIRE opens the card screen, state 12. If the
		// pick ends on state 13, SOFT_RIGHT leaves it.
		game.scores[0] = 20000;
		press(FIRE);
		assertEquals(12, MahjongCanvas.gameState);
		press(RIGHT);
		press(FIRE);
		assertTrue(canvas.confirmed);
		press(FIRE);
		if (MahjongCanvas.gameState == 13) {
			press(SOFT_RIGHT);
		}
		assertFalse(canvas.bonusGranted);
		waitState(1);
	}

	@Test
	public void c_paidPropsShowTheHandsAddLivesAndSwapTheDrawnTile() throws Exception {
		waitUsersTurn();
		press(KEY_POUND);
		press(RIGHT);
		press(FIRE);
		assertEquals(14, MahjongCanvas.gameState);
		press(SOFT_RIGHT);
		press(KEY_POUND);
		press(RIGHT);
		press(FIRE);
		assertEquals(1, MahjongCanvas.gameState);
		assertEquals(7, canvas.coins);
		press(KEY_POUND);
		press(RIGHT);
		press(FIRE);
		assertEquals(17, MahjongCanvas.gameState);
		press(FIRE);
		assertEquals(1, MahjongCanvas.gameState);
		TileList hand = game.engine.playerHands[0];
		Tile bought = (Tile) hand.lastElement();
		assertEquals(((Integer) field(canvas, "pickedIndex")).intValue(), bought.kind());
		assertTrue(game.tracker.contains(bought));
		// Every tile must be counted in exactly one place: the wall, the table's discards, each
		// seat's hand and flowers, and each meld, for 144 in all. A swap that copied or lost a
		// tile would change this total.
		int tiles = ((TileList) field(game.engine, "wall")).size();
		Round round = (Round) field(canvas, "currentHand");
		tiles += round.discards.size();
		for (int s = 0; s < 4; s++) {
			tiles += game.engine.playerHands[s].size() + game.engine.flowers[s].size();
			for (int m = 0; m < round.melds[s].size(); m++) {
				tiles += ((Vector) round.melds[s].elementAt(m)).size();
			}
		}
		assertEquals(144, tiles);
		press(FIRE);
		// FIRE discards whatever tile is selected. The loop waits until the bought tile has left
		// the hand or is no longer raised.
		for (int i = 0; i < 500 && hand.contains(bought) && bought.raised; i++) {
			Thread.sleep(10);
		}
		assertFalse(hand.contains(bought) && bought.raised);
	}
}
