package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One piece on the board and its move rules. Positions are in the board's local frame: 9 columns,
 * 10 rows, side 0 (owner 0) at the bottom on rows 5 to 9, side 1 at the top on rows 0 to 4.
 */
public final class Piece {
	public Image image;

	// 1 chariot, 2 horse, 3 elephant, 4 advisor, 5 general, 6 cannon, 7 soldier
	public int type;

	public int owner;

	public int col, row;

	public boolean visible;

	public boolean alive;

	private final Canvas canvas;

	private final int gridX, gridY;

	public Piece(Canvas canvas, int gridX, int gridY) {
		this.canvas = canvas;
		this.gridX = gridX;
		this.gridY = gridY;
	}

	/**
	 * Puts the piece on its starting cell, in play.
	 */
	public final void place(int col, int row) {
		setPosition(col, row);
		alive = true;
	}

	public final void setPosition(int col, int row) {
		this.col = col;
		this.row = row;
	}

	public final void paint(Graphics g) {
		if (visible && alive && image != null) {
			// The same shift as XiangqiBoard.columnToX and rowToY, 10 pixels up like the grid.
			g.drawImage(image, gridX + col * XiangqiBoard.cellSize - GameConstants.boardCols / 2,
					gridY + row * XiangqiBoard.cellSize - GameConstants.boardCols / 2 - 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Whether this piece may move to (toCol, toRow) on the given board ([column][row]).
	 */
	public final boolean canMoveTo(Piece[][] board, int toCol, int toRow) {
		if (toCol < 0 || toCol > 8 || toRow < 0 || toRow > 9)
			return false;
		if (toCol == col && toRow == row)
			return false;
		Piece target = board[toCol][toRow];
		if (target != null && target.owner == owner)
			return false;
		int dx = toCol - col;
		int dy = toRow - row;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		switch (type) {
		case 1: // chariot: straight, nothing between
			return (dx == 0 || dy == 0) && between(board, toCol, toRow) == 0;
		case 2: // horse: one straight then one diagonal, the straight step must be free
			if (adx == 1 && ady == 2)
				return board[col][row + dy / 2] == null;
			if (adx == 2 && ady == 1)
				return board[col + dx / 2][row] == null;
			return false;
		case 3: // elephant: two diagonal, eye free, not across the river
			return adx == 2 && ady == 2 && board[col + dx / 2][row + dy / 2] == null && ownHalf(toRow);
		case 4: // advisor: one diagonal inside the palace
			return adx == 1 && ady == 1 && inPalace(toCol, toRow);
		case 5: // general: one straight inside the palace, or facing the other general on an open file
			if (target != null && target.type == 5 && dx == 0)
				return between(board, toCol, toRow) == 0;
			return adx + ady == 1 && inPalace(toCol, toRow);
		case 6: // cannon: moves like a chariot, captures over exactly one piece
			if (dx != 0 && dy != 0)
				return false;
			return between(board, toCol, toRow) == (target == null ? 0 : 1);
		case 7: { // soldier: one forward, also sideways once across the river
			int forward = owner == 0 ? -1 : 1;
			if (dx == 0 && dy == forward)
				return true;
			return ady == 0 && adx == 1 && !ownHalf(row);
		}
		default:
			return false;
		}
	}

	/** Number of pieces strictly between this piece and the cell, on a straight line. */
	private int between(Piece[][] board, int toCol, int toRow) {
		int stepX = toCol > col ? 1 : toCol < col ? -1 : 0;
		int stepY = toRow > row ? 1 : toRow < row ? -1 : 0;
		int count = 0;
		for (int x = col + stepX, y = row + stepY; x != toCol || y != toRow; x += stepX, y += stepY) {
			if (board[x][y] != null)
				++count;
		}
		return count;
	}

	private boolean ownHalf(int r) {
		return owner == 0 ? r >= 5 : r <= 4;
	}

	private boolean inPalace(int c, int r) {
		return c >= 3 && c <= 5 && (owner == 0 ? r >= 7 : r <= 2);
	}
}
