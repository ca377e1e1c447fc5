package unnamed;

/**
 * One record of the move history: a move of a piece by a player, or (target -1, -1) the piece
 * that move captured.
 */
public final class Move {
	public Player tile;
	public Piece piece;
	public int fromX, fromY, toX, toY;

	public Move(Player tile, Piece piece, int fromX, int fromY, int toX, int toY) {
		this.tile = tile;
		this.piece = piece;
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}

	public final boolean isCapture() {
		return toX < 0 && toY < 0;
	}

	/**
	 * Shows this move again as its player's last move. A capture record has no move to show and
	 * returns false.
	 */
	public final boolean undo() {
		if (isCapture())
			return false;
		tile.fromX = fromX;
		tile.fromY = fromY;
		tile.toX = toX;
		tile.toY = toY;
		tile.fromMarked = true;
		tile.toMarked = true;
		return true;
	}
}
