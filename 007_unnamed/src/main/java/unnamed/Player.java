package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents one of the two player "cells" on the board UI.
 * 
 * A Tile contains the player's side, their selected piece set, and UI elements
 * such as the side clock and pending move indicators.
 */
public final class Player {

	// Tile identity
	public final int side; // 0 = local side, 1 = opponent
	public final ChessCanvas boardCanvas;

	private final Canvas canvas;

	// Shared board reference
	private XiangqiBoard board;

	// Shared UI assets
	private final Image[] pieceImages; // panel indicator images
	private final Image[] sideImages; // indexed by piece image set
	private final Image[][] tileImages; // per-set piece images
	private final Image highlightImage; // shown while selected
	private final Image[] digitImages; // clock digits and colon
	private final Image[] numberImages; // counter digits (0-9)
	private final Image markImage; // target cell marker
	private Image flagImage; // shown once stopped

	// Piece instances for this side
	private final Piece[] pieces = new Piece[16];
	public int seat;
	public int color; // piece image set index

	// UI state
	public int top, offsetX, shiftX, numberX;
	private int numberY, numberTop, originY;
	public int boardX;
	private final int baseX;
	public boolean first;
	public boolean visible;
	public boolean selected;
	public boolean flagged;
	public boolean stopped;
	public int count; // value shown by the counter

	// Selection state
	private int cursorX = 0, cursorY = 0;
	public boolean cursorOn = false; // cursor visible
	public int timerTicks = 30; // selection timeout timer

	// Move tracking
	public int fromX, fromY; // source coordinates
	public int toX, toY; // target coordinates
	public boolean fromMarked, toMarked; // visual marker state
	public int moves;

	// Turn state
	public boolean dragging = false; // set when a general is captured while turns are locked
	private int turnId; // current turn index
	public String name;

	// Timers (in seconds)
	public int timeLeft = 58; // remaining time
	public int timeUsed = 0;
	public int timeLimit = 0; // reset value
	public int totalTime = 0;

	// Internal buffers
	private int[] digitBuffer = { 0, 0 };
	private int[] clockDigits = { 0, 0, 0, 0 }; // MM:SS
	public int lastX, lastY; // previous cursor position
	public boolean timedOut; // timeout detection flag
	public boolean human; // a person, not a robot, sits here
	public boolean online = true; // the player's connection is up

	/**
	 * Restarts the selection timer for a new game.
	 */
	public final void resetClock() {
		timerTicks = 30;
	}

	/**
	 * Shows whether this side moves next (panel image).
	 */
	public final void setActive(boolean active) {
		flagged = active;
		repaintTile();
	}

	/**
	 * Lets this side's clock run again (a selected tile's clock is frozen).
	 */
	public final void setCurrent(boolean current) {
		selected = !current;
	}

	public final void initState() {
		count = 0;
		clearSelection(false);
		selected = false;
		stopped = false;
		cursorOn = false;
		dragging = false;
		setCursorStart();
	}

	public final void setCursorStart() {
		cursorX = 1;
		cursorY = 7;
	}

	/**
	 * Resets all pieces to initial positions.
	 */
	public final void redraw() {
		clearSelection(false);

		moves = 0;

		// Restore all pieces to their starting positions.
		setupPieces();

		// Register the pieces on the board model.
		for (int i = 0; i < 16; i++) {
			pieces[i].visible = true;
			pieces[i].owner = side;
			board.pieces[pieces[i].col][pieces[i].row] = pieces[i];
		}
	}

	/**
	 * Applies a move and updates the board state.
	 *
	 * @param startX Piece's starting X coordinate.
	 * @param startY Piece's starting Y coordinate.
	 * @param endX   Destination X coordinate.
	 * @param endY   Destination Y coordinate.
	 */
	public final void applyMove(int startX, int startY, int endX, int endY) {
		visible = false;

		// Play move sound.
		if (!boardCanvas.localOnly) {
			Globals.playSound(1);
		}

		// Update UI state for local vs remote turn.
		if (isLocalSide()) {
			cursorOn = false; // suppress cursor on our side
			timerTicks = 30; // reset turn timer
		} else if (!boardCanvas.isFullRoom()) {
			opponent().cursorOn = true; // show opponent cursor
			opponent().pulseCursor();
		}

		// Flip coordinates for the opposing side.
		if (0 != side) {
			// Opponent coordinates arrive in that side's own frame and are mirrored into ours: x
			// runs 0..8 and y 0..9, so (1, 7) becomes (7, 2).
			startX = 8 - startX;
			startY = 9 - startY;
			endX = 8 - endX;
			endY = 9 - endY;
		}

		// Check if the move captures a general.
		checkKingCapture(endX, endY);

		// Store move coordinates and update move history.
		this.fromX = startX;
		// Markers keep the mirrored board coordinates, not the ones received.
		this.fromY = startY;
		this.toX = endX;
		this.toY = endY;
		fromMarked = true;
		toMarked = true;
		moves++;

		// Record captured piece if destination occupied.
		if (board.pieces[endX][endY] != null) {
			// These reads of the destination cell must happen before movePiece below;
			// checkKingCapture above reads it too. The captured piece is recorded under the
			// opponent with target -1, -1, and before the mover's own entry.
			board.recordMove(opponent(), board.pieces[endX][endY], endX, endY, -1, -1);
		}

		// Record move.
		board.recordMove(this, board.pieces[startX][startY], startX, startY, endX, endY);

		// Check for a repeated move pattern.
		if (isLocalSide()) {
			if (!boardCanvas.isFullRoom()) {
				// Only the local side checks for a repeated pattern, and never in a full room.
				if (isPerpetual()) {
					boardCanvas.sendResign(seat);
				}
			}
		}

		// Apply move to master board.
		board.movePiece(startX, startY, endX, endY);
	}

	/**
	 * Returns the opponent's tile.
	 *
	 * @return The tile for the opposing player.
	 */
	public final Player opponent() {
		return boardCanvas.players[side == 0 ? 1 : 0];
	}

	/**
	 * Checks if the move captures a general and triggers capture handling.
	 *
	 * @param targetX Destination X coordinate.
	 * @param targetY Destination Y coordinate.
	 */
	public final void checkKingCapture(int targetX, int targetY) {
		if (side == 1) { // only checked for side 0
			return;
		}
		// Type 5 is the general, placed in column 4 by setupRow. While turns are locked, only the
		// dragging flag is set and no seat request is sent.
		if (board.pieces[targetX][targetY] != null && board.pieces[targetX][targetY].type == 5) { // general captured
			if (boardCanvas.localOnly) {
				dragging = true;
			} else {
				boardCanvas.sendResign(boardCanvas.players[1].seat);
			}
		}
	}

	/**
	 * Detects a repeated move pattern based on recent move history.
	 * 
	 * @return True if the pattern is detected.
	 */
	private boolean isPerpetual() {
		int currentIndex;

		// Need at least 16 entries in history to detect the pattern.
		if ((currentIndex = board.history.size() - 1) < 15) {
			return false;
		}

		// Compare recent move sequences for a repeating pattern.
		for (int i = 0; i < 11; i += 4) {
			for (int j = 0; j < 4; j++) {
				if (!sameMove((Move) board.history.elementAt(currentIndex - i - j),
						(Move) board.history.elementAt(currentIndex - i - 4 - j))) {
					return false; // patterns differ
				}
			}
		}

		// Verify the sampled moves are all general moves.
		return allKingMoves(currentIndex);
	}

	/**
	 * Checks if the sampled recent moves are all general moves.
	 * 
	 * @param currentIndex Index of the most recent move.
	 * @return True if all sampled moves are general moves.
	 */
	private boolean allKingMoves(int currentIndex) {
		// Samples the five moves at offsets 1, 3, 5, 7 and 9 back from the newest.
		for (int i = 1; i < 11; i += 2) { // sample every other move
			if (((Move) board.history.elementAt(currentIndex - i)).piece.type != 5) { // not a general
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two moves for equality (same piece and coordinates).
	 * 
	 * @param move1 First move to compare.
	 * @param move2 Second move to compare.
	 * @return True if moves are identical.
	 */
	private static final boolean sameMove(Move move1, Move move2) {
		// Pieces are compared by reference, so only the same instance matches.
		return !move1.isCapture() && !move2.isCapture() && move1.piece == move2.piece
				&& move1.fromX == move2.fromX && move1.toX == move2.toX
				&& move1.fromY == move2.fromY && move1.toY == move2.toY;
	}

	/**
	 * Sends a leave request and stores the turn index.
	 * 
	 * @param turnSide Turn index to store.
	 */
	public final void beginTurn(int turnSide) {
		if (side == 1) { // only local side sends requests
			return;
		}
		boardCanvas.sendTimeout(seat);
		turnId = turnSide;
	}

	/**
	 * Sends the game record with both players' names and times.
	 */
	public final void sendRecord() {
		if (side == 1) { // only local side sends records
			return;
		}
		// turnId is decremented before the first comparison, and the second comparison sees the
		// decremented value. Both names must be set, because getBytes is called on them. Times are
		// sent as time used: with timeLimit 600 and timeLeft 540 this gives 60.
		boardCanvas.sendResult(name.getBytes(), boardCanvas.players[1].name.getBytes(),
				--turnId == seat ? 0 : 1, turnId == seat ? 1 : 0, timeLimit - timeLeft,
				timeLimit - boardCanvas.players[1].timeLeft);
	}

	/**
	 * Sends a move together with both players' times.
	 * 
	 * @param startXIn Starting X coordinate.
	 * @param startYIn Starting Y coordinate.
	 * @param endXIn   Destination X coordinate.
	 * @param endYIn   Destination Y coordinate.
	 */
	public final void sendMove(int startXIn, int startYIn, int endXIn, int endYIn) {
		if (side == 1) {
			return;
		}
		if (boardCanvas != null) {
			// The piece set index is sent one-based, along with time used by both sides.
			boardCanvas.sendMove(startXIn, startYIn, endXIn, endYIn, seat + 1, timeLimit - timeLeft,
					totalTime - timeUsed, timeLimit - boardCanvas.players[1].timeLeft,
					totalTime - boardCanvas.players[1].timeUsed);
		}
	}

	/**
	 * Clears move markers and coordinates.
	 * 
	 * @param redraw Whether to trigger a repaint.
	 */
	public final void clearSelection(boolean redraw) {
		fromMarked = false;
		toMarked = false;
		if (redraw) {
			board.repaintCells(fromX, fromY, toX, toY);
		}
		// -1 means no move. The coordinates are cleared after the repaint, so the repaint still
		// covers the old cells.
		toY = -1;
		toX = -1;
		fromY = -1;
		fromX = -1;
	}

	/**
	 * Renders move markers (last move highlights).
	 * 
	 * @param g Graphics context.
	 */
	public final void paintMarks(Graphics g) {
		g.setColor(255);
		drawCell(g, fromX, fromY, fromMarked);
		// The target cell shows the marker image while visible is set, and a stroked square
		// otherwise; applyMove clears visible.
		drawCell(g, toX, toY, toMarked, visible);
	}

	/**
	 * Draws a highlighted square around a grid cell.
	 * 
	 * @param g      Graphics context.
	 * @param gridX  Grid X coordinate.
	 * @param gridY  Grid Y coordinate.
	 * @param active Whether the cell should be highlighted.
	 */
	private void drawCell(Graphics g, int gridX, int gridY, boolean active) {
		drawCell(g, gridX, gridY, active, false);
	}

	/**
	 * Draws a highlighted square or the marker image on a grid cell.
	 * 
	 * @param g       Graphics context.
	 * @param gridX   Grid X coordinate.
	 * @param gridY   Grid Y coordinate.
	 * @param active  Whether the cell should be highlighted.
	 * @param drawing Whether to draw the marker image (true) or a stroked
	 *                rectangle (false).
	 */
	private void drawCell(Graphics g, int gridX, int gridY, boolean active, boolean drawing) {
		int screenX = board.columnToX(gridX);
		// Marks are drawn 10 pixels above the row position. Cells with a negative screen position
		// are not drawn.
		int screenY = board.rowToY(gridY) - 10;

		if (screenX >= 0 && screenY >= 0) {
			if (active) {
				if (drawing) {
					g.drawImage(markImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
				} else {
					if (GameConstants.isMenuShown) {
						// While a piece is selected, the square grows by 3 pixels.
						g.drawRect(screenX, screenY, (GameConstants.boardCols - 1) + (boardCanvas.selecting ? 3 : 0),
								(GameConstants.boardCols - 1) + (boardCanvas.selecting ? 3 : 0));
						g.drawRect(screenX + 1, screenY + 1, (GameConstants.boardCols - 3) + (boardCanvas.selecting ? 3 : 0),
								(GameConstants.boardCols - 3) + (boardCanvas.selecting ? 3 : 0));
					} else {
						g.drawRect(screenX, screenY, (GameConstants.boardCols - 1), (GameConstants.boardCols - 1));
						g.drawRect(screenX + 1, screenY + 1, (GameConstants.boardCols - 3), (GameConstants.boardCols - 3));
					}
				}
			}
		}
	}

	/**
	 * Forces a repaint of the currently selected cursor cell.
	 */
	public final void pulseCursor() {
		board.repaintCells(cursorX, cursorY, cursorX, cursorY);
	}

	/**
	 * Draws the selection cursor on the board.
	 * 
	 * @param g Graphics context.
	 */
	public final void paintCursor(Graphics g) {
		g.setColor(0, 255, 0);
		// The cursor turns red when it sits on either end of either side's last move.
		if (cursorX == fromX && cursorY == fromY || cursorX == toX && cursorY == toY
				|| cursorX == opponent().fromX && cursorY == opponent().fromY
				|| cursorX == opponent().toX && cursorY == opponent().toY) {
			g.setColor(255, 0, 0);
		}
		drawCell(g, cursorX, cursorY, cursorOn);
	}

	/**
	 * Handles keypad input for cursor movement and controls.
	 * 
	 * @param keyCode Key that was pressed.
	 */
	public final void handleKey(int keyCode) {
		// Ignore input while locked.
		if (boardCanvas.stateLocked) {
			return;
		}

		// Store previous position for repaint optimization.
		int prevX = cursorX;
		int prevY = cursorY;
		lastX = prevX;
		lastY = prevY;

		boolean repaint = true;

		// Handle each key: UP, DOWN, LEFT, RIGHT, FIRE, and other commands.
		if (keyCode == KeyCodes.keyUp || keyCode == 50) { // key 2 (up)
			// The cursor wraps around: rows 0..9 and columns 0..8. Keys 50, 56, 52 and 54 are the
			// digit keys named in each branch.
			cursorY--;
			if (cursorY < 0) {
				cursorY = 9;
			}
			updateCursor(true);
		} else if (keyCode == KeyCodes.keyDown || keyCode == 56) { // key 8 (down)
			cursorY++;
			if (cursorY > 9) {
				cursorY = 0;
			}
			updateCursor(true);
		} else if (keyCode == KeyCodes.keyLeft || keyCode == 52) { // key 4 (left)
			cursorX--;
			if (cursorX < 0) {
				cursorX = 8;
			}
			updateCursor(true);
		} else if (keyCode == KeyCodes.keyRight || keyCode == 54) { // key 6 (right)
			cursorX++;
			if (cursorX > 8) {
				cursorX = 0;
			}
			updateCursor(true);
		} else if (keyCode == -5 || keyCode == 53) { // key 5 (fire)
			if (cursorOn) {
				// The cell is converted to pixels plus 3 so the release point lands inside it.
				// This only happens while the cursor is shown. The cursor does not move, so
				// nothing is repainted.
				boardCanvas.pointerReleased(board.columnToX(prevX) + 3, board.rowToY(prevY) + 3);
			}
			repaint = false;
		} else if (keyCode == 35) { // key #
			boardCanvas.toggleChat();
		} else if (keyCode == 42) { // key *
			MenuScreen.soundOn = !MenuScreen.soundOn;
		} else if (keyCode == 51) { // key 3
			boardCanvas.openChat();
		} else if (keyCode == 57) { // key 9
			boardCanvas.onCommand(boardCanvas.buttons[4], 1001);
		} else if (keyCode == 48) { // key 0
			if (boardCanvas.isFullRoom()) {
				// Restarting from the keypad is ignored in a full room.
				return;
			}
			boardCanvas.restartBoard();
		}

		// Repaint changed cells if cursor moved.
		if (prevX != cursorX || prevY != cursorY) {
			if (repaint) {
				// Repaints both the old and the new cursor cell.
				board.repaintCells(prevX, prevY, cursorX, cursorY);
			}
		}
	}

	/**
	 * Resets turn timer.
	 */
	public final void resetTurn() {
		// Restores both clocks to the values set by setTimeLimit and totalTime.
		timeLeft = timeLimit;
		timeUsed = totalTime;
	}

	/**
	 * Repaints this tile's UI area.
	 */
	public final void repaintTile() {
		// An 18 by 18 pixel region, starting 2 pixels left of the panel image.
		canvas.repaint(baseX - 2 + shiftX, top, 18, 18);
		canvas.serviceRepaints();
	}

	/**
	 * Renders all pieces belonging to this tile.
	 * 
	 * @param g Graphics context.
	 */
	public final void paintPieces(Graphics g) {
		for (int i = 0; i < 16; i++) {
			pieces[i].paint(g);
		}
	}

	/**
	 * Updates hidden state of all pieces.
	 * 
	 * @param hidden True to hide, false to show.
	 */
	public final void setPiecesHidden(boolean hidden) {
		for (int i = 0; i < 16; i++) {
			pieces[i].visible = !hidden;
		}
	}

	/**
	 * Undoes the last move made by this tile.
	 */
	public final void undo() {
		// Check if there are moves to undo.
		if (board.history.isEmpty()) {
			return;
		}

		int undoSide;

		// Determine which side made the last move in the queue.
		undoSide = ((Move) board.history.lastElement()).tile == this ? 1 : 2;

		// If the last move was not made by this side, check if opponent can be undone.
		if (undoSide == 2) {
			// Ensure both sides have moves to undo.
			if (opponent().moves == 0 || this.moves == 0) {
				return;
			}
			opponent().moves--;
		}

		// Ensure this side has moves to undo.
		if (this.moves == 0) {
			return;
		}
		this.moves--;

		// Execute the undo operation on the board.
		board.undoMoves(undoSide);
	}

	/**
	 * Selects the piece set and initializes piece placement.
	 * 
	 * @param i Piece set index.
	 */
	public final void setSeat(int i) {
		seat = i;
		color = seat;
		// first is true only for piece set 0.
		first = color == 0;
		redraw();
	}

	/**
	 * Returns true if the given piece belongs to this tile's active side.
	 * 
	 * @param piece Piece to check.
	 * @return True if the piece is owned by this tile.
	 */
	public final boolean belongsTo(Piece piece) {
		return piece.owner == side;
	}

	/**
	 * Initializes a piece side with positions, types, and UI placement.
	 * 
	 * @param tilesCanvas    Shared canvas for board rendering.
	 * @param board          Logical board model.
	 * @param hudImages      Panel indicator images.
	 * @param playerIcons    Images indexed by piece set.
	 * @param teamImages     Per-set piece images.
	 * @param selectionImage Highlight shown while selected.
	 * @param roleIcon       Marker image for the target cell.
	 * @param timerDigits    Timer digit tiles.
	 * @param moveDigits     Counter digit tiles.
	 * @param connectionIcon Image shown once stopped.
	 */
	public Player(int side, Canvas tilesCanvas, XiangqiBoard board, int gridX, int col, Image[] hudImages,
			Image[] playerIcons, Image[][] teamImages, Image selectionImage, Image roleIcon, Image[] timerDigits,
			Image[] moveDigits, Image connectionIcon) {
		// Allocate player side.
		this.side = side;

		// Configure UI layout for the selected layout mode.
		if (GameConstants.isChatOn) {
			this.top = GameConstants.screenHeight;
			this.numberTop = GameConstants.screenHeight + 6;
			this.numberY = GameConstants.screenHeight + 4;
			this.baseX = gridX;
			this.originY = GameConstants.screenHeight;
			this.offsetX = isLocalSide() ? 0 : GameConstants.retryCount + GameConstants.moveDelay + GameConstants.boardCols + 1;
			this.shiftX = isLocalSide() ? (2 * GameConstants.redTeamId) + 4 : GameConstants.boardCols + GameConstants.retryCount + 2;
			this.numberX = isLocalSide() ? (this.shiftX + GameConstants.moveDelay + gridX) - 1 : GameConstants.boardCols + gridX + 1;
			this.boardX = isLocalSide() ? (this.numberX + GameConstants.retryCount + 2) : gridX;
			this.offsetX = isLocalSide() ? 0 : GameConstants.retryCount + GameConstants.moveDelay + GameConstants.boardCols + 1;
			// In this layout the later assignments win: offsetX ends at 27 or 166, originY at 269,
			// numberY at 264, numberTop at 290, and numberX uses the +13 or -14 form.
			this.originY = 269;
			this.numberY = this.originY - 5;
			this.numberTop = 290;
			this.numberX = isLocalSide() ? (this.shiftX + GameConstants.moveDelay + gridX) + 13 : GameConstants.boardCols + gridX - 14;
			this.offsetX = isLocalSide() ? 27 : 166;
		} else {
			this.top = isLocalSide() ? GameConstants.screenHeight : GameConstants.screenWidth;
			this.offsetX = GameConstants.menuPadding;
			this.shiftX = 0;
			this.numberX = gridX + GameConstants.tickRate;
			this.boardX = gridX + GameConstants.startingLives;
			this.numberTop = isLocalSide() ? this.top - GameConstants.pieceCount : this.top + GameConstants.moveDelay;
			this.baseX = gridX;
			this.originY = isLocalSide() ? this.top + GameConstants.moveDelay
					: (this.top - GameConstants.scoreBonus) - 1;
			this.numberY = isLocalSide() ? (this.numberTop - GameConstants.boardCols) - 1
					: this.numberTop + GameConstants.pieceCount + 1;
		}

		// Store shared assets and board references.
		this.canvas = tilesCanvas;
		this.board = board;
		this.pieceImages = hudImages;
		this.sideImages = playerIcons;
		this.tileImages = teamImages;
		this.highlightImage = selectionImage;
		this.digitImages = timerDigits;
		this.numberImages = moveDigits;
		this.markImage = roleIcon;
		this.flagImage = connectionIcon;
		this.boardCanvas = (ChessCanvas) tilesCanvas;

		// Allocate piece array for this side.
		for (int i = 0; i < 16; i++) {
			// The pieces must exist before initState, and redraw then places them on the board.
			pieces[i] = new Piece(canvas, board.gridX, board.gridY);
		}

		// Initialize default tile state.
		initState();
	}

	/**
	 * Places a mirrored pair of pieces on a row.
	 */
	private void placeGroup(int imageIndex, int col, int rowOffset, int rowStart, int type) {
		for (int i = 0; i < 2; i++) {
			// The parameter imageIndex is a slot within the set, while this.color is the set
			// itself. The second piece of each pair is mirrored to column 8 - col.
			pieces[rowStart + i].image = tileImages[this.color][imageIndex];
			pieces[rowStart + i].place(i == 0 ? col : 8 - col, rowOffset);
			pieces[rowStart + i].type = type;
		}
	}

	/**
	 * Places the home-row pieces.
	 * 
	 * @param rowOffset Row of the home rank.
	 * @param rowStart  First piece index to fill.
	 */
	private void setupRow(int rowOffset, int rowStart) {
		// Mirrored pairs on the home rank.
		for (int i = 0; i < 4; i++) {
			// For i = 0..3 this gives image slots 0, 1, 5, 4, types 1..4, and columns 0..3
			// mirrored to 8..5, filling indices rowStart to rowStart + 7. The general takes
			// rowStart + 8. With rowStart 7 that is indices 7..15.
			placeGroup(i == 2 ? 5 : i == 3 ? 4 : i, i, rowOffset, rowStart + i * 2, i + 1);
		}

		// General in the middle column.
		pieces[rowStart + 8].image = tileImages[color][3];
		pieces[rowStart + 8].place(4, rowOffset);
		pieces[rowStart + 8].type = 5;
	}

	/**
	 * Initial piece placement. Builds the starting piece formation.
	 */
	private void setupPieces() {
		// 5 soldiers
		for (int i = 0; i < 5; i++) {
			// Soldiers take indices 0..4 and cannons 5..6, so the home rank starts at 7 and all 16
			// pieces are filled. Soldiers stand in columns 0, 2, 4, 6 and 8, on row 6 for side 0
			// and row 3 for side 1.
			pieces[i].image = tileImages[color][6];
			pieces[i].place(i * 2, side == 1 ? 3 : 6);
			pieces[i].type = 7;
		}

		// 2 cannons (columns 1, 7)
		placeGroup(2, 1, side == 1 ? 2 : 7, 5, 6);

		// Home rank pieces.
		setupRow(side == 1 ? 0 : 9, 7);
	}

	/**
	 * Returns true if this tile belongs to the local player.
	 */
	public final boolean isLocalSide() {
		return this.side == 0;
	}

	/**
	 * Renders the tile panel (clock, indicators, and counter).
	 * 
	 * @param g Graphics context.
	 */
	public final void paint(Graphics g) {
		drawClock(g);
		g.drawImage(pieceImages[flagged ? 0 : 1], baseX - 1 + shiftX, top,
				Graphics.TOP | Graphics.LEFT);
		if (selected) {
			g.drawImage(highlightImage, baseX + 5 + shiftX, top + 9, Graphics.TOP | Graphics.LEFT);
		}
		if (stopped) {
			g.drawImage(flagImage, baseX + 5 + shiftX, top + 9, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(sideImages[color], boardX, numberY, Graphics.TOP | Graphics.LEFT);
		drawNumber(g);
	}

	/**
	 * Draws a one- or two-digit counter (capped at 99).
	 * 
	 * @param g Graphics context.
	 */
	private void drawNumber(Graphics g) {
		// Values over 99 show as 99. For example, 42 is drawn as 4 and 2, with the second digit 7
		// pixels to the right.
		if (count < 10) {
			this.digitBuffer[1] = this.count;
			g.drawImage(this.numberImages[this.digitBuffer[1]], this.numberX, this.numberTop,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (this.count >= 10) {
			if (this.count > 99) {
				this.digitBuffer[0] = 9;
				this.digitBuffer[1] = 9;
			} else {
				this.digitBuffer[0] = this.count / 10;
				this.digitBuffer[1] = this.count % 10;
			}

			g.drawImage(this.numberImages[this.digitBuffer[0]], this.numberX, this.numberTop,
					Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.numberImages[this.digitBuffer[1]], this.numberX + 7, this.numberTop,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setTimeLimit(int val) {
		this.timeLimit = val;
		// The new value is also the reference that resetTurn, sendRecord and sendMove measure time
		// used against.
		this.timeLeft = val;
	}

	/**
	 * Maps the cursor cell to pixels, offset 3 into the cell, then back to a clamped column and
	 * row, and swaps that piece's icon between the selected and normal sets. Slots follow the
	 * piece types: type 5 uses slot 3, type 6 slot 2, type 3 slot 5, type 4 slot 4, any other type
	 * uses type - 1 (soldier 7 uses 6). This matches the slots used in setupPieces.
	 */
	public final void updateCursor(boolean selected) {
		if (GameConstants.isMenuShown) {
			int gx = board.columnToX(selected ? cursorX : lastX) + 3;
			int gy = board.rowToY(selected ? cursorY : lastY) + 3;
			// Points outside the board area change nothing.
			if (gx < GameConstants.maxPlayers
					|| gx > GameConstants.maxPlayers + XiangqiBoard.boardWidth
					|| gy < GameConstants.chatLineLimit
					|| gy > GameConstants.chatLineLimit
							+ XiangqiBoard.boardHeight) {
				return;
			}
			int col;
			// For example, with cellSize 20 a point 45 pixels into the board gives column (45 - 2)
			// / 20 = 2; results are clamped to 0..8 and rows to 0..9.
			if ((col = ((gx - GameConstants.maxPlayers) - 2)
					/ XiangqiBoard.cellSize) < 0) {
				col = 0;
			}
			if (col > 8) {
				col = 8;
			}
			int row;
			if ((row = ((gy - GameConstants.chatLineLimit) - 2)
					/ XiangqiBoard.cellSize) < 0) {
				row = 0;
			}
			if (row > 9) {
				row = 9;
			}
			if (boardCanvas.board.pieces[col][row] != null) {
				boolean mine = boardCanvas.players[0]
						.belongsTo(boardCanvas.board.pieces[col][row]);
				if (selected) {
					boardCanvas.selecting = true;
					boardCanvas.board.pieces[col][row].image = boardCanvas.board.pieces[col][row].type == 5
							? boardCanvas.smallPieceImages[(mine
									? boardCanvas.players[0]
									: boardCanvas.players[1]).color][3]
							: boardCanvas.board.pieces[col][row].type == 6
									? boardCanvas.smallPieceImages[(mine
											? boardCanvas.players[0]
											: boardCanvas.players[1]).color][2]
									: boardCanvas.board.pieces[col][row].type == 3
											? boardCanvas.smallPieceImages[(mine
													? boardCanvas.players[0]
													: boardCanvas.players[1]).color][5]
											: boardCanvas.board.pieces[col][row].type == 4
													? boardCanvas.smallPieceImages[(mine
															? boardCanvas.players[0]
															: boardCanvas.players[1]).color][4]
													: boardCanvas.smallPieceImages[(mine
															? boardCanvas.players[0]
															: boardCanvas.players[1]).color][boardCanvas.board.pieces[col][row].type
															- 1];
				} else {
					if (!boardCanvas.selecting) {
						boardCanvas.selecting = false;
					}
					boardCanvas.board.pieces[col][row].image = boardCanvas.board.pieces[col][row].type == 5
							? boardCanvas.pieceImages[(mine
									? boardCanvas.players[0]
									: boardCanvas.players[1]).color][3]
							: boardCanvas.board.pieces[col][row].type == 6
									? boardCanvas.pieceImages[(mine
											? boardCanvas.players[0]
											: boardCanvas.players[1]).color][2]
									: boardCanvas.board.pieces[col][row].type == 3
											? boardCanvas.pieceImages[(mine
													? boardCanvas.players[0]
													: boardCanvas.players[1]).color][5]
											: boardCanvas.board.pieces[col][row].type == 4
													? boardCanvas.pieceImages[(mine
															? boardCanvas.players[0]
															: boardCanvas.players[1]).color][4]
													: boardCanvas.pieceImages[(mine
															? boardCanvas.players[0]
															: boardCanvas.players[1]).color][boardCanvas.board.pieces[col][row].type
															- 1];
				}
				boardCanvas.repaint();
				boardCanvas.serviceRepaints();
			} else if (selected) {
				boardCanvas.selecting = false;
			} else if (!boardCanvas.selecting) {
				boardCanvas.selecting = false;
			}
			if (selected) {
				// Recurses once with false to restore the normal icon on the previous cell (lastX,
				// lastY).
				updateCursor(false);
			}
		}
	}

	/**
	 * Advances timers and re-renders when the clock changes.
	 * 
	 * @param elapsed Elapsed time since last tick.
	 */
	public final void tick(long elapsed) {
		// A selected tile's clocks do not advance.
		if (selected) {
			return;
		}
		if (isLocalSide() && cursorOn) { // 选中
			// The selection timer restarts at 30 once it drops below zero.
			this.timerTicks = (int) (this.timerTicks - elapsed);
			if (this.timerTicks < 0) {
				this.timerTicks = 30;
			}
		}
		// Decrement remaining time and clamp at zero.
		this.timeLeft -= (int) elapsed;
		if (this.timeLeft <= 0) {
			// timedOut limits the seat request to a single send; the clock then stays at 0.
			if (!this.timedOut && !boardCanvas.isFullRoom() && isLocalSide()) {
				this.timedOut = true;
				boardCanvas.sendResign(this.seat);
			}
			this.timeLeft = 0;
		}
		refresh();
	}

	/**
	 * Repaints and flushes if not suspended.
	 */
	public void refresh() {
		if (boardCanvas.suspended) {
			return;
		}
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Marks this tile as stopped/finished.
	 */
	public final void markStopped() {
		stopped = true;
		repaintTile();
	}

	/**
	 * Draws the MM:SS clock (four digits and a separator).
	 * 
	 * @param g Graphics context.
	 */
	private void drawClock(Graphics g) {
		// Split remaining time into minutes and seconds.
		int totalSeconds = timeLeft % 3600;
		int minutes = totalSeconds / 60;
		clockDigits[0] = minutes / 10;
		clockDigits[1] = minutes % 10;

		int seconds = totalSeconds % 60;
		clockDigits[2] = seconds / 10;
		clockDigits[3] = seconds % 10;

		// Draw colon
		g.drawImage(digitImages[10], (2 * GameConstants.redTeamId) + offsetX, originY - 3, Graphics.TOP | Graphics.LEFT);

		// Draw MM:SS.
		for (int i = 0; i < 4; i++) {
			g.drawImage(digitImages[clockDigits[i]],
					(i * GameConstants.redTeamId) + offsetX + (i > 1 ? 4 : 0), originY - 3,
					Graphics.TOP | Graphics.LEFT);
		}
	}

}
