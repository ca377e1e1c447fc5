/**
 * Searches over lists of tiles.
 */
public final class TileUtil {
	/**
	 * Returns the first tile of the list with the given suit and rank, or null.
	 */
	public static Tile find(TileList list, int suit, int rank) {
		for (int i = 0; i < list.size(); i++) {
			Tile tile = (Tile) list.elementAt(i);
			if (tile.suit == suit && tile.rank == rank) {
				return tile;
			}
		}
		return null;
	}
}
