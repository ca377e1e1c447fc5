import java.util.Vector;

/**
 * The table of one hand as the canvas shows it: the user's concealed tiles (the drawn tile last
 * while it holds 3n + 2), every discard still on the table in order, and each seat's melds, each
 * a Vector of three tiles, or four for a kong.
 */
public class Round {
	public TileList hand;
	public TileList discards;
	public Vector[] melds;

	public Round(TileList hand) {
		this.hand = hand;
		this.discards = new TileList();
		this.melds = new Vector[4];
		for (int i = 0; i < 4; i++) {
			this.melds[i] = new Vector();
		}
	}
}
