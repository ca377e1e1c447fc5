/*
 * Holds a Xiangqi position as a 9-column by 10-row grid of pieces, draws it on a MIDP canvas, and
 * turns touches into move choices for the local player. handleTouch keeps the selection in
 * players[0] (fromX/fromY, toX/toY and their marks), checks it with Piece.canMoveTo and hands it
 * to sendMove. movePiece and undoMoves change the grid, and repaintCells asks the canvas to redraw
 * only the cells involved. Layout sizes are static and are set only by reset(), so every board
 * shares them. Drawing shifts everything up 10 pixels, and touch mapping adds those 10 back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class XiangqiBoard {
   
    /**
     * Indexed [column][row], with columns 0–8 and rows 0–9; null marks an empty intersection.
     */
    public Piece[][] pieces = new Piece[9][10];
    private Image riverImage;

    /**
     * Static layout values written only by reset(); until it runs they keep their defaults, and
     * all board instances share them.
     */
    public static int cellSize;
    private static int gridWidth;
    private static int gridHeight;
    public static int boardWidth;
    public static int boardHeight;
    private final int originX, originY;
    /**
     * Pixel position of the top-left intersection: the origin plus a GameConstants.listCols
     * margin, the same margin added twice to boardWidth and boardHeight.
     */
    public final int gridX, gridY;

    public Vector history = new Vector();
    private Player[] players = null;
    private ChessCanvas canvas;

    public final void reset() {
        for (int i = 0; i < 9; ++i)
            for (int j = 0; j < 10; ++j)
                pieces[i][j] = null;
        // Nine columns leave eight gaps and ten rows leave nine, hence the factors 8 and 9; with a
        // cellSize of 20 the grid is 160 by 180.
        cellSize = GameConstants.boardRows;
        gridWidth = cellSize * 8;
        gridHeight = cellSize * 9;
        boardWidth = gridWidth + GameConstants.listCols * 2;
        boardHeight = gridHeight + GameConstants.listCols * 2;
    }

    public XiangqiBoard(Canvas c, int x, int y, Player[] players) {
        try {
            // A failure here is swallowed, leaving riverImage null.
            this.riverImage = ChessCanvas.resources[8];
        } catch (Exception e) {
        }
        canvas = (ChessCanvas)c;
        originX = x; originY = y;
        gridX = originX + GameConstants.listCols;
        gridY = originY + GameConstants.listCols; 
        this.players = players;
    }

    public final void movePiece(int startCol, int startRow, int endCol, int endRow) {
        // The captured piece is flagged dead before its cell is overwritten; the object itself
        // stays reachable from any Move that refers to it.
        if (pieces[endCol][endRow] != null)
            pieces[endCol][endRow].alive = false;
        pieces[endCol][endRow] = pieces[startCol][startRow];
        // setPosition keeps the piece's own coordinates in step with its slot in the array.
        pieces[endCol][endRow].setPosition(endCol, endRow);
        pieces[startCol][startRow] = null;
        repaintCells(startCol, startRow, endCol, endRow);
    }

    public final int columnToX(int column) {
        // Subtracting half of GameConstants.boardCols gives the left edge of an image centred on
        // the grid line; with cellSize 20, gridX 30 and boardCols 20, column 2 maps to 40 + 30 -
        // 10 = 60.
        return column * cellSize + gridX - GameConstants.boardCols / 2;
    }

    public final int rowToY(int row) {
        return row * cellSize + gridY - GameConstants.boardCols / 2;
    }

    public final boolean handleTouch(int x2, int y2){
        // The hit area is the painted board rectangle, shifted up 10 pixels; false leaves touches
        // outside it to the caller.
        if (x2 < originX || x2 > (originX + boardWidth) || y2 < originY - 10 || y2 > (originY - 10 + boardHeight))
            return false;
        // When first is false or the session is only watching, the touch is consumed but changes
        // nothing.
        if (!players[0].first)
            return true;
        if (canvas.session.watching)
            return true;
        // Subtract the origin and a 2-pixel inset, add back the 10-pixel shift for rows, divide by
        // cellSize and clamp to 0–8 and 0–9; with originX 0 and cellSize 20, x2 = 45 gives 43 / 20
        // = 2.
        int column = (x2 - originX - 2) / cellSize;
        if (column < 0) column = 0;
        if (column > 8) column = 8;
        int row = (y2 - originY + 10 - 2) / cellSize;
        if (row < 0) row = 0;
        if (row > 9) row = 9;
        // Touching an own piece selects it; if one was already selected, the old selection moves
        // into toX/toY so the final repaint covers both cells.
        if (pieces[column][row] != null && players[0].belongsTo(pieces[column][row])) {
            if (players[0].fromX < 0 || players[0].fromY < 0) {
                players[0].fromX = column;
                players[0].fromY = row;
                players[0].fromMarked = true;
            } else {
                if (players[0].fromX >= 0 && players[0].fromY >= 0) {
                    players[0].toX = players[0].fromX;
                    players[0].toY = players[0].fromY;
                    players[0].fromX = column;
                    players[0].fromY = row;
                    players[0].fromMarked = true;
                    players[0].toMarked = false;
                }
            } 
        } else if (pieces[column][row] == null) {
            // The sign checks come first so a missing selection short-circuits before the array
            // lookup, and canMoveTo must accept the target.
            if (players[0].fromX >= 0 && players[0].fromY >= 0 && players[0].fromX >= 0 && players[0].fromY >= 0 && pieces[players[0].fromX][players[0].fromY].canMoveTo(pieces, column, row)) {
                // Clearing first blocks further touches; the move leaves through sendMove instead
                // of changing pieces here.
                players[0].first = false;
                int fromX = players[0].fromX;
                int fromY = players[0].fromY;
                players[0].sendMove(fromX, fromY, column, row);
                players[0].toX = column;
                players[0].toY = row;
                players[0].toMarked = true;
                players[0].visible = true;
            }
        } else if (pieces[column][row] != null && !players[0].belongsTo(pieces[column][row])) {
            if (players[0].fromX >= 0 && players[0].fromY >= 0 && players[0].fromX >= 0 && players[0].fromY >= 0 && pieces[players[0].fromX][players[0].fromY].canMoveTo(pieces, column, row)) {
                if (pieces[players[0].fromX][players[0].fromY].canMoveTo(pieces, column, row)) {
                    players[0].first = false;
                    int fromX = players[0].fromX;
                    int fromY = players[0].fromY;
                    players[0].sendMove(fromX, fromY, column, row);
                    players[0].toX = column;
                    players[0].toY = row;
                    players[0].toMarked = true;
                    players[0].visible = true;
                }
            }
        }
        repaintCells(players[0].fromX, players[0].fromY, players[0].toX, players[0].toY);
        return true;
    }

    public final void repaintCells(int startCol, int startRow, int endCol, int endRow){
        // Nothing is invalidated while the canvas is busy.
        if (canvas.busy) return;
        int startX = columnToX(startCol);
        int startY = rowToY(startRow);
        int endX = columnToX(endCol);
        int endY = rowToY(endRow);
        // A negative startCol means nothing is selected, so nothing is repainted; a negative
        // endRow repaints only the start cell.
        if (startCol < 0) return;
        if (endRow < 0){
            canvas.repaint(startX, startY - 10, 21, 21);
            return;
        }
        // The region is the bounding box of both cells, each a 21-pixel square, with the same
        // 10-pixel upward shift used in drawing.
        canvas.repaint(Math.min(startX, endX), Math.min(startY, endY) - 10, 21 + Math.abs(endX - startX), 21 + Math.abs(endY - startY));
    }

    public final void paintBoard(Graphics g) {
        // Drawn back to front so pieces cover the grid and marks sit on top of pieces; the
        // caller's colour is restored at the end.
        int old = g.getColor();
        g.setColor(0xefdb84);
        g.fillRect(originX, originY - 10, boardWidth + 1, boardHeight + 1);
        drawGrid(g);
        g.setColor(0);
        drawPalaceMarks(g, 0);
        drawPalaceMarks(g, 7);
        // While the canvas is busy only the empty board is drawn.
        if (!canvas.busy){
            players[0].paintPieces(g);
            players[1].paintPieces(g);
        }
        g.setColor(156, 119, 35);
        g.drawRect(originX, originY - 10, boardWidth, boardHeight);
        g.setColor(247, 240, 204);
        g.drawRect(originX + 1, originY - 9, boardWidth - 2, boardHeight - 2);
        g.setColor(0x6600);
        if (!canvas.busy){
            players[0].paintMarks(g);
            players[1].paintMarks(g);
            if (canvas.inGame && !canvas.isFullRoom())
                players[0].paintCursor(g);
        }
        g.setColor(old);
    }

    private final void drawGrid(Graphics g) {
        g.setColor(0);
        // Double frame drawn 3 and 4 pixels outside the grid lines.
        g.drawRect(gridX - 4, gridY - 14, gridWidth + 8, gridHeight + 8);
        g.drawRect(gridX - 3, gridY - 13, gridWidth + 6, gridHeight + 6);
        // Ten horizontal lines and nine full-height vertical ones; the river image drawn next
        // covers the band between rows 4 and 5.
        for (int i = 0; i < 10; ++i) { // Row
            g.drawLine(gridX, gridY + cellSize * i - 10, gridX + gridWidth, gridY + cellSize * i - 10);
            if (i < 9) // Col
                g.drawLine(gridX + cellSize * i, gridY - 10, gridX + cellSize * i, gridY + gridHeight - 10);
        }
        
        g.drawImage(this.riverImage, gridX + 1, gridY + cellSize * 4 - 9, Graphics.TOP | Graphics.LEFT);
        drawPalaceDiagonals(g, 0);
        drawPalaceDiagonals(g, 7);
        // Brackets go at columns 1 and 7 of rows 2 and 7 and at the even columns of rows 3 and 6;
        // columns 0 and 8 get only their inward half.
        drawCornerMarks(g, 1, 2, 0);
        drawCornerMarks(g, 7, 2, 0);
        for (int i = 0; i < 9; i += 2) {
            drawCornerMarks(g, i, 3, i == 0 ? 2 : i == 8 ? 1 : 0);
            drawCornerMarks(g, i, 6, i == 0 ? 2 : i == 8 ? 1 : 0);
        }
        drawCornerMarks(g, 1, 7, 0);
        drawCornerMarks(g, 7, 7, 0);
    }

    private final void drawPalaceDiagonals(Graphics g, int row) {
        // Each line joins opposite corners of the square from (3, row) to (5, row + 2).
        g.drawLine(gridX + 3 * cellSize, gridY + row * cellSize - 10, gridX + 5 * cellSize, gridY + (row + 2) * cellSize - 10);
        g.drawLine(gridX + 5 * cellSize, gridY + row * cellSize - 10, gridX + 3 * cellSize, gridY + (row + 2) * cellSize - 10);
        g.drawLine(gridX + 3 * cellSize, gridY + row * cellSize - 10, gridX + 5 * cellSize, gridY + (row + 2) * cellSize - 10);
        g.drawLine(gridX + 5 * cellSize, gridY + row * cellSize - 10, gridX + 3 * cellSize, gridY + (row + 2) * cellSize - 10);
    }

    private final void drawPalaceMarks(Graphics g, int row) {
        g.drawLine(gridX + 3 * cellSize + 5, gridY + row * cellSize - 5, gridX + 3 * cellSize + 10, gridY + row * cellSize);
        g.drawLine(gridX + 5 * cellSize - 10, gridY + (row + 2) * cellSize - 5 - 5 - 10, gridX + 5 * cellSize - 5, gridY + (row + 2) * cellSize - 5 - 10);
        g.drawLine(gridX + 5 * cellSize - 5, gridY + row * cellSize + 5 - 10, gridX + 5 * cellSize - 5 - 5, gridY + row * cellSize + 5 + 5 - 10);
        g.drawLine(gridX + 3 * cellSize + 5 + 5, gridY + (row + 2) * cellSize - 5 - 5 - 10, gridX + 3 * cellSize + 5, gridY + (row + 2) * cellSize - 5 - 10);
    }

    // type 2 skips the left-hand marks, type 1 the right-hand ones
    private final void drawCornerMarks(Graphics g, int col, int row, int type) {
        // Arm length comes from GameConstants.pendingRequests; each half draws one L above and one
        // below the intersection, lineW pixels off both grid lines.
        int len = GameConstants.pendingRequests;
        int x = col * cellSize + gridX;
        int y = row * cellSize + gridY;
        int lineW = 2;
        if (type != 2) {
            g.drawLine(x - lineW - len, y - lineW - 10, x - lineW, y - lineW - 10);
            g.drawLine(x - lineW, y - lineW - 10, x - lineW, y - lineW - len - 10);
            g.drawLine(x - lineW, y + lineW - 10, x - lineW - len, y + lineW - 10);
            g.drawLine(x - lineW, y + lineW - 10, x - lineW, y + lineW + len - 10);
        }
        if (type != 1) {
            g.drawLine(x + lineW, y - lineW - 10, x + lineW + len, y - lineW - 10);
            g.drawLine(x + lineW, y - lineW - 10, x + lineW, y - lineW - len - 10);
            g.drawLine(x + lineW, y + lineW - 10, x + lineW + len, y + lineW - 10);
            g.drawLine(x + lineW, y + lineW - 10, x + lineW, y + lineW + len - 10);
        }
    }

    public final void recordMove(Player player, Piece piece, int fromX, int fromY, int toX, int toY){
        // Only appends to history; the grid is changed by movePiece.
        history.addElement(new Move(player, piece, fromX, fromY, toX, toY));
    }

    // Capture entries bring the taken piece back; only plain moves count toward numWanted
    public final boolean undoMoves(int numWanted){
        // Refuses only when numWanted exceeds the history size plus one; otherwise returns true,
        // even if history runs out first.
        if (history.size() + 1 < numWanted) return false;
        Move m, rev = null;
        for (int i = history.size() - 1; i >= 0; --i){
            m = (Move)history.elementAt(i);
            // The loop stops at the first plain move once numWanted reaches 0, so newer capture
            // entries are still undone; with [A move, B move, C capture] and numWanted 1, C
            // restores its piece, B is reverted and sets numWanted to 0, and A stops the loop.
            if (!m.isCapture() && numWanted < 1) break;
            if (m.isCapture()){
                // Captured pieces are marked alive and put back at the entry's from cell without
                // calling setPosition.
                m.piece.alive = true;
                pieces[m.fromX][m.fromY] = m.piece;
            } else {
                --numWanted;
                pieces[m.fromX][m.fromY] = m.piece;
                m.piece.setPosition(m.fromX, m.fromY);
                pieces[m.toX][m.toY] = null;
            }
            // Removing at i while counting down leaves lower indices unchanged.
            history.removeElementAt(i);
        }
        return true;
    }
}
