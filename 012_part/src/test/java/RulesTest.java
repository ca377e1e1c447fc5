/*
 * Unit tests of MahjongEngine's rules, built with a null argument and run without the emulator.
 * Hands are laid out by kind through tiles() and meld(), and each is scored with scoreHand, which
 * returns a Vector of fan Hashtables or null for a hand that does not win. Fans are checked by
 * name through names() or by MahjongEngine.total, and the claim offers and the computer's discard
 * choice are checked on small hands.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The engine's rules on hands laid out by kind: win forms, fans, claims and the computer's discard. */
public class RulesTest {
	final MahjongEngine engine = new MahjongEngine(null);

	/** A list of tiles of the given kinds, each a different copy. */
	static TileList tiles(int... kinds) {
		// Kinds must be 0 to 33, and each kind may appear at most four times per call. Tile ids
		// are kind * 4 + copy + 1, so kinds 5, 5 give ids 21 and 22.
		int[] copies = new int[34];
		TileList list = new TileList();
		for (int i = 0; i < kinds.length; i++) {
			list.addElement(new Tile(kinds[i] * 4 + copies[kinds[i]]++ + 1));
		}
		return list;
	}

	static Vector meld(boolean concealed, int... kinds) {
		Vector m = new Vector();
		TileList t = tiles(kinds);
		for (int i = 0; i < t.size(); i++) {
			((Tile) t.elementAt(i)).concealed = concealed;
			m.addElement(t.elementAt(i));
		}
		return m;
	}

	static String names(Vector fans) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fans.size(); i++) {
			sb.append(((Hashtable) fans.elementAt(i)).get("name")).append(' ');
		}
		return sb.toString();
	}

	Vector score(TileList hand, Vector melds, int winKind, boolean selfDrawn) {
		// The trailing arguments are fixed the same way in every test, so only the hand, the
		// melds, the winning kind and self-draw vary.
		return engine.scoreHand(hand, melds, winKind, selfDrawn, 0, 1, 1, false, false);
	}

	@Test
	public void everySampleHandWinsWithTheFanItIsShownUnder() {
		assertEquals(30, engine.sampleHands.length);
		for (int i = 0; i < engine.sampleHands.length; i++) {
			TileList hand = new TileList();
			for (int j = 0; j < 14; j++) {
				// Sample ids are stored zero-based, hence the + 1. The last tile of each sample is
				// treated as the self-drawn winning tile.
				hand.addElement(new Tile(engine.sampleHands[i][j] + 1));
			}
			Vector fans = score(hand, new Vector(), ((Tile) hand.lastElement()).kind(), true);
			assertNotNull("sample " + i, fans);
			String fan = engine.fanNames[FanIndex.forHand(i)];
			// The trailing space in the search stops a fan name from matching as the prefix of a
			// longer name.
			assertTrue("sample " + i + " " + fan + ": " + names(fans), names(fans).indexOf(fan + " ") >= 0);
		}
	}

	@Test
	public void handsThatAreNotCompleteDoNotWin() {
		// Kinds 0 to 12 plus 14 make fourteen tiles with no complete form.
		assertNull(score(tiles(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14), new Vector(), 14, true));
		// 8, 9, 1 of characters is no run: runs do not wrap around the suit.
		assertNull(score(tiles(7, 8, 9, 12, 12, 12, 20, 20, 20, 27, 27, 27, 31, 31), new Vector(), 31, true));
		// Six pairs and a pung are not seven pairs.
		assertNull(score(tiles(0, 0, 2, 2, 4, 4, 9, 9, 11, 11, 13, 13, 13, 15), new Vector(), 15, true));
	}

	@Test
	public void meldsCountTowardsTheHandAndAnOpenHandIsNotConcealed() {
		Vector melds = new Vector();
		melds.addElement(meld(false, 27, 27, 27));
		melds.addElement(meld(false, 1, 2, 3));
		// The two open melds of three plus these eight tiles make fourteen, and 33 completes the
		// last pair.
		Vector fans = score(tiles(10, 11, 12, 20, 21, 22, 33, 33), melds, 33, false);
		assertNotNull(fans);
		assertTrue(names(fans), names(fans).indexOf("门前清") < 0);
		// The east pung is both round and seat wind here.
		assertTrue(names(fans), names(fans).indexOf("圈风刻") >= 0 && names(fans).indexOf("门风刻") >= 0);
		assertEquals(4, MahjongEngine.total(fans));
	}

	@Test
	public void aPungFinishedWithADiscardIsNotConcealed() {
		TileList hand = tiles(1, 1, 1, 13, 13, 13, 25, 25, 25, 29, 29, 33, 33, 29);
		// The same fourteen tiles are scored twice, once self-drawn and once on a discard of 29,
		// and the two fan lists differ.
		assertTrue(names(score(hand, new Vector(), 29, true)).indexOf("四暗刻") >= 0);
		String onDiscard = names(score(hand, new Vector(), 29, false));
		assertTrue(onDiscard, onDiscard.indexOf("四暗刻") < 0 && onDiscard.indexOf("三暗刻") >= 0);
	}

	@Test
	public void sevenPairsThatAlsoReadAsRunsScoreAsSevenPairs() {
		String fans = names(score(tiles(0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 9, 9), new Vector(), 9, true));
		assertTrue(fans, fans.indexOf("七对") >= 0);
	}

	@Test
	public void chowsAreOfferedOnlyWithinTheSuitOfTheDiscard() {
		// The discard is kind 9, id 37. Only the first of the three groups is offered, built from
		// the hand's 10 and 11.
		Tile[][] groups = engine.chowGroups(tiles(7, 8, 10, 11), new Tile(9 * 4 + 1));
		assertNotNull(groups[0]);
		assertEquals(10, groups[0][1].kind());
		assertEquals(11, groups[0][2].kind());
		assertNull(groups[1]);
		assertNull(groups[2]);
		// Kinds 27 to 29 in a row still give no chow.
		Tile[][] honours = engine.chowGroups(tiles(27, 28, 29), new Tile(28 * 4 + 1));
		assertNull(honours[0]);
		assertNull(honours[1]);
		assertNull(honours[2]);
	}

	@Test
	public void theComputerDiscardsAnIsolatedHonourBeforeAPartOfARun() {
		// The hand holds fourteen tiles, as it does after a draw, and the single 30 is the tile
		// expected to go.
		Tile t = MahjongEngine.chooseDiscard(tiles(0, 1, 2, 4, 5, 13, 13, 17, 20, 21, 22, 30, 31, 31));
		assertEquals(30, t.kind());
	}
}
