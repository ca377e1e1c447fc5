/*
 * Runs one Chinese chess table on a lobby screen. It keeps the board array and turns key presses
 * and screen taps into a selected piece and then a move. Each move is checked against the piece
 * rules and against leaving one's own king exposed, then queued to the server as a pending
 * message. Server messages start a game, deliver each move with its result, end the game or
 * restore a game in progress, and all of them update the same board, selectedIndex (whose turn it
 * is) and countdown fields. onShow must run first because it allocates the board and the
 * background image; drawBoard paints the fixed grid once into that image, and each repaint lays
 * pieces, markers and seat boxes over it.
 */
package game.chinaxq;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.lobby.BaseCanvas;
import app.lobby.LobbyScreen;
import app.lobby.QueryString;

/**
 * 象棋对弈界面. Seat 0 plays red (pieces 1-7), seat 1 black (9-15); piece kind = value % 8:
 * 1 帅, 2 仕, 3 相, 4 马, 5 车, 6 炮, 7 兵. board[x][y], x 0-8, y 0-9, red at the bottom rows
 * 7-9. Each player sees his own side at the bottom.
 */
public final class ChineseChessGame extends LobbyScreen {
    /**
     * Indexed directly by piece value: 1-7 give red glyphs, 8 is the space between the halves, and
     * 9-15 give black glyphs.
     */
    static final String NAMES = " 帅仕相马车炮兵 将士象马车炮卒";
    /**
     * Piece kinds along a back rank from column 0 to 8; reset adds 8 to get the black row.
     */
    static final int[] BACK_RANK = {5, 4, 3, 2, 1, 2, 3, 4, 5};
    /**
     * Holds 0 for an empty point or a piece value; it is allocated in onShow, so reset and the
     * rule methods need onShow to have run.
     */
    int[][] board;
    public int cursorX = 4; // 光标位置（棋盘坐标）
    public int cursorY = 9;
    /**
     * -1 means nothing is selected; choose only tries a move when selX is 0 or more.
     */
    int selX = -1; // 选中的棋子
    int selY = -1;
    /**
     * Drawn as blue squares; a lastTx of -1 hides them.
     */
    int lastFx = -1, lastFy = -1, lastTx = -1, lastTy = -1; // 最后一步
    public static int cellSize = 20;
    public static int boardLeft, boardTop;
    public static int maxDelay = 60;
    public static Image boardImage;
    int moveCount = 0;
    /**
     * Countdown at the start of the current turn; getTableIndex compares it with the live
     * countdown.
     */
    int lastTimeLeft;
    public int dealerIndex;

    public ChineseChessGame() {
        imageFolder = "/g/";
    }

    public final void onShow() {
        board = new int[9][10];
        // Full-screen off-screen image that drawBoard fills; onHide drops it.
        boardImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int h = BaseCanvas.screenHeight - 2 * (headH + 4);
        if (BaseCanvas.hasPointer) h -= menuH;
        int w = (BaseCanvas.screenWidth - 4) / 9;
        // Cell size is the smaller of the width share and the height share. Example: a 176-pixel
        // width gives (176-4)/9 = 19, and 180 pixels of free height give 180/10 = 18, so cellSize
        // is 18 and boardLeft is (176-144)/2 = 16.
        cellSize = w < h / 10 ? w : h / 10;
        boardLeft = (BaseCanvas.screenWidth - cellSize * 8) / 2;
        boardTop = (BaseCanvas.screenHeight - cellSize * 9) / 2;
        dealerIndex = -1;
        selectedIndex = -1;
        reset();
    }

    private final void reset() {
        moveCount = 0;
        lastTimeLeft = 0;
        selX = selY = lastFx = lastFy = lastTx = lastTy = -1;
        // Clearing each column before writing its two back ranks also wipes pieces left from a
        // previous game.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 10; y++) board[x][y] = 0;
            board[x][9] = BACK_RANK[x];
            board[x][0] = 8 + BACK_RANK[x];
        }
        // Cannons go on their third-row points, then soldiers on columns 0, 2, 4, 6 and 8 of rows
        // 6 and 3.
        board[1][7] = board[7][7] = 6;
        board[1][2] = board[7][2] = 14;
        for (int x = 0; x < 9; x += 2) {
            board[x][6] = 7;
            board[x][3] = 15;
        }
        cursorX = 4;
        // The cursor starts on the player's own king, row 0 for black and row 9 otherwise.
        cursorY = mySeat == 1 ? 0 : 9;
        drawBoard();
    }

    /** 开局消息 */
    protected final void onMessage(QueryString q) {
        // The seat must be set before reset, which uses it to place the cursor.
        mySeat = Integer.parseInt(q.getParam("myTurn"));
        reset();
        maxDelay = Integer.parseInt(q.getParam("ChuPaiMaxDelay"));
        dealerIndex = Integer.parseInt(q.getParam("zhuang"));
        // The dealer seat moves first.
        selectedIndex = dealerIndex;
        Integer.parseInt(q.getParam("curstageno"));
        gameState = 102;
        countdown = maxDelay;
        lastTimeLeft = countdown;
        repaintScreen();
    }

    public final void onAction(int c, int action) {
        // On a result screen any key leaves it for state -4.
        if (gameState == -103 || gameState == -104 || gameState == -105) {
            gameState = -4;
            BaseCanvas.playSound(2);
            repaintScreen();
            return;
        }
        if (gameState != 102) return;
        // The keys move the cursor on the screen, so for the black side they run the board backwards.
        int d = mySeat == 1 ? -1 : 1;
        switch (action) {
            case Canvas.UP:
                moveCursor(0, -d);
                break;
            case Canvas.DOWN:
                moveCursor(0, d);
                break;
            case Canvas.LEFT:
                moveCursor(-d, 0);
                break;
            case Canvas.RIGHT:
                moveCursor(d, 0);
                break;
            case Canvas.FIRE:
                choose(cursorX, cursorY);
                break;
        }
    }

    private final void moveCursor(int dx, int dy) {
        // Each axis is clamped separately, so the cursor stops at the edge instead of wrapping.
        if (cursorX + dx >= 0 && cursorX + dx < 9) cursorX += dx;
        if (cursorY + dy >= 0 && cursorY + dy < 10) cursorY += dy;
        repaintScreen();
    }

    /** 选子或走子 */
    private final void choose(int x, int y) {
        // Acts only on the player's own turn; a spectator's negative seat never passes.
        if (mySeat != selectedIndex || mySeat < 0) return;
        // Picking another own piece switches the selection; any other point is treated as a
        // destination, empty or enemy.
        if (board[x][y] != 0 && side(board[x][y]) == mySeat) {
            selX = x;
            selY = y;
            repaintScreen();
        } else if (selX >= 0 && isLegal(selX, selY, x, y)) {
            makeMove(selX, selY, x, y);
        }
    }

    private final void makeMove(int fx, int fy, int tx, int ty) {
        apply(fx, fy, tx, ty);
        selX = selY = -1;
        // 对方无子可走即为胜
        int result = hasLegalMove(1 - mySeat) ? 0 : 1;
        // The turn is cleared locally. When a 201 message for this seat arrives, onMoveReceived
        // skips re-applying the move and sets the next turn.
        selectedIndex = -1;
        countdown = 5;
        repaintScreen();
        // moveCount is incremented as the message is built, so the message carries the count
        // including this move.
        BaseCanvas.getNetwork().appendPending("201&fx=" + fx + "&fy=" + fy + "&tx=" + tx + "&ty=" + ty
                + "&resultid=" + result + "&all_MoveCount=" + (++moveCount));
        BaseCanvas.playSound(0);
    }

    private final void apply(int fx, int fy, int tx, int ty) {
        board[tx][ty] = board[fx][fy];
        board[fx][fy] = 0;
        lastFx = fx;
        lastFy = fy;
        lastTx = tx;
        lastTy = ty;
    }

    static final int side(int p) {
        // Red values 1-7 give 0 and black values 9-15 give 1, matching the seat numbers.
        return p / 8;
    }

    /** 走法规则（不考虑将帅安全） */
    public final boolean canMove(int fx, int fy, int tx, int ty) {
        // The target must be on the board and differ from the start; the start itself is assumed
        // to be on the board.
        if (tx < 0 || tx > 8 || ty < 0 || ty > 9 || (fx == tx && fy == ty)) return false;
        int p = board[fx][fy];
        if (p == 0) return false;
        int s = side(p);
        if (board[tx][ty] != 0 && side(board[tx][ty]) == s) return false;
        int dx = tx - fx, dy = ty - fy;
        int adx = Math.abs(dx), ady = Math.abs(dy);
        // The palace is columns 3-5 and rows 7-9 for red or rows 0-2 for black; only the king and
        // the advisor test it.
        boolean palace = tx >= 3 && tx <= 5 && (s == 0 ? ty >= 7 : ty <= 2);
        switch (p % 8) {
            case 1:
                return palace && adx + ady == 1;
            case 2:
                return palace && adx == 1 && ady == 1;
            case 3:
                // Elephant: the eye point halfway along the diagonal must be empty, and the target
                // must stay on its own side of the river (rows 5-9 for red, 0-4 for black).
                return adx == 2 && ady == 2 && board[fx + dx / 2][fy + dy / 2] == 0 && (s == 0 ? ty >= 5 : ty <= 4);
            case 4:
                // Horse: the blocking leg is the adjacent point along the long axis, and dx/2 or
                // dy/2 is ±1. Example: from (1,9) to (2,7), dy/2 is -1, so (1,8) must be empty.
                if (adx == 2 && ady == 1) return board[fx + dx / 2][fy] == 0;
                if (adx == 1 && ady == 2) return board[fx][fy + dy / 2] == 0;
                return false;
            case 5:
                return (dx == 0 || dy == 0) && between(fx, fy, tx, ty) == 0;
            case 6:
                if (dx != 0 && dy != 0) return false;
                // Cannon: no piece in between for a quiet move, exactly one screen for a capture.
                return between(fx, fy, tx, ty) == (board[tx][ty] == 0 ? 0 : 1);
            case 7:
                // Red advances toward row 0 and black toward row 9; there is no backward step.
                int fwd = s == 0 ? -1 : 1;
                if (dx == 0 && dy == fwd) return true;
                // Sideways steps are allowed only after crossing the river: red on rows 0-4, black
                // on rows 5-9.
                boolean crossed = s == 0 ? fy <= 4 : fy >= 5;
                return crossed && dy == 0 && adx == 1;
        }
        return false;
    }

    /** 两点间（同一直线）的棋子数 */
    final int between(int fx, int fy, int tx, int ty) {
        int n = 0;
        // Steps one point at a time, counting neither end; callers pass points on one file or
        // rank, so the loop reaches the target.
        int sx = tx > fx ? 1 : tx < fx ? -1 : 0;
        int sy = ty > fy ? 1 : ty < fy ? -1 : 0;
        for (int x = fx + sx, y = fy + sy; x != tx || y != ty; x += sx, y += sy) {
            if (board[x][y] != 0) n++;
        }
        return n;
    }

    /** 走后本方帅不被将、将帅不照面才合法 */
    public final boolean isLegal(int fx, int fy, int tx, int ty) {
        if (!canMove(fx, fy, tx, ty)) return false;
        int s = side(board[fx][fy]);
        int taken = board[tx][ty];
        int moved = board[fx][fy];
        // Makes the move in place, tests it, then restores both squares, so the board is unchanged
        // on return and the last-move markers are never touched.
        board[tx][ty] = moved;
        board[fx][fy] = 0;
        boolean ok = !inCheck(s);
        board[fx][fy] = moved;
        board[tx][ty] = taken;
        return ok;
    }

    final boolean inCheck(int s) {
        int kx = -1, ky = -1, ex = -1, ey = -1;
        for (int x = 3; x <= 5; x++) {
            for (int y = 0; y < 10; y++) {
                // Kings can only stand in columns 3-5, so only those columns are scanned.
                if (board[x][y] == s * 8 + 1) {
                    kx = x;
                    ky = y;
                } else if (board[x][y] == (1 - s) * 8 + 1) {
                    ex = x;
                    ey = y;
                }
            }
        }
        // A missing own king counts as check, so a move that leaves it captured is illegal.
        if (kx < 0) return true;
        // Two kings on one file with nothing between them also counts as check.
        if (kx == ex && between(kx, ky, ex, ey) == 0) return true;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 10; y++) {
                // Uses the bare piece rules, not isLegal, so an attacker that is itself pinned
                // still gives check.
                if (board[x][y] != 0 && side(board[x][y]) != s && canMove(x, y, kx, ky)) return true;
            }
        }
        return false;
    }

    public final boolean hasLegalMove(int s) {
        return findMove(s) != null;
    }

    /** 第一个合法走法 {fx, fy, tx, ty}，无则 null */
    final int[] findMove(int s) {
        for (int fx = 0; fx < 9; fx++) {
            for (int fy = 0; fy < 10; fy++) {
                if (board[fx][fy] == 0 || side(board[fx][fy]) != s) continue;
                for (int tx = 0; tx < 9; tx++) {
                    for (int ty = 0; ty < 10; ty++) {
                        if (isLegal(fx, fy, tx, ty)) return new int[] {fx, fy, tx, ty};
                    }
                }
            }
        }
        return null;
    }

    /** 接收走子消息 */
    private final void onMoveReceived(QueryString q) {
        int seat = Integer.parseInt(q.getParam("idx"));
        int fx = Integer.parseInt(q.getParam("fx"));
        int fy = Integer.parseInt(q.getParam("fy"));
        int tx = Integer.parseInt(q.getParam("tx"));
        int ty = Integer.parseInt(q.getParam("ty"));
        int result = Integer.parseInt(q.getParam("resultid"));
        // Own moves were applied and counted in makeMove.
        if (seat != mySeat) {
            apply(fx, fy, tx, ty);
            moveCount++;
        }
        BaseCanvas.playSound(0);
        // Result 0 continues play, 1 means the moving seat won and 2 is a draw; a countdown of -1
        // stops onTick.
        if (result == 0) {
            selectedIndex = nextIndex(seat);
            countdown = maxDelay;
        } else {
            selectedIndex = -1;
            updateScores(q);
            // This client shows the win screen if it made the winning move, otherwise the loss
            // screen.
            if (result == 1) gameState = mySeat == seat ? -103 : -104;
            else if (result == 2) gameState = -105;
            countdown = -1;
        }
        lastTimeLeft = countdown;
        repaintScreen();
    }

    /** 还原对弈状态（掉线后重连） */
    private final void restoreState(QueryString q) {
        mySeat = q.getIntParam("myTurn");
        moveCount = q.getIntParam("all_MoveCount");
        maxDelay = q.getIntParam("ChuPaiMaxDelay");
        dealerIndex = q.getIntParam("zhuang");
        gameState = q.getIntParam("CurClientState");
        selectedIndex = q.getIntParam("CurwhosTurn");
        java.util.Vector cells = splitString(q.getParam("arrMapShow"), ',');
        if (cells.size() == 90) {
            // Cells are listed column by column: entry i goes to column i/10, row i%10, so entry
            // 23 is board[2][3]. Any other count leaves the board as it was.
            for (int i = 0; i < 90; i++) board[i / 10][i % 10] = parseInt((String) cells.elementAt(i));
        }
        selX = selY = lastFx = lastTx = -1;
        // Time left is the turn limit minus the time the current mover has already used.
        countdown = maxDelay - q.getIntParam("CurwhosTurnUseTime");
        lastTimeLeft = countdown;
        drawBoard();
        repaintScreen();
    }

    public final void onCustom(QueryString q) {
        switch (q.getStatus()) {
            case 25:
                restoreState(q);
                break;
            case 201:
                onMoveReceived(q);
                break;
            case 205:
                selectedIndex = -1;
                updateScores(q);
                int result = Integer.parseInt(q.getParam("resultid"));
                // Same end handling as a 201 message with a nonzero result.
                if (result == 1) gameState = mySeat == Integer.parseInt(q.getParam("idx")) ? -103 : -104;
                else if (result == 2) gameState = -105;
                countdown = -1;
                repaintScreen();
                break;
        }
    }

    public final void onPointerDrag(int x, int y) {
        if (gameState == -103 || gameState == -104 || gameState == -105) {
            onAction(0, 0);
        } else if ((gameState == 102 || gameState == -2) && inRect(x, y, menuX, menuY, menuW, menuH)) {
            openMenu();
        } else if (gameState == 102) {
            // Adding half a cell rounds to the nearest intersection. Example: cellSize 20,
            // boardLeft 10, x 37 gives (37+10-10)/20 = 1. Integer division truncates toward zero,
            // so taps up to one and a half cells left of the first line still give column 0.
            int px = (x + cellSize / 2 - boardLeft) / cellSize;
            int py = (y + cellSize / 2 - boardTop) / cellSize;
            if (px < 0 || px > 8 || py < 0 || py > 9) return;
            // For black the screen position is flipped back to board coordinates, matching sx and
            // sy.
            cursorX = mySeat == 1 ? 8 - px : px;
            cursorY = mySeat == 1 ? 9 - py : py;
            choose(cursorX, cursorY);
        }
    }

    /** 超时自动走子 */
    public final void autoMove() {
        // Plays the first legal move found; if there is none, nothing is sent.
        int[] m = findMove(mySeat);
        if (m != null) makeMove(m[0], m[1], m[2], m[3]);
    }

    public final void onTick() {
        // A negative countdown means no timer is running. At zero, the automatic move is made only
        // in active play and only by the player whose turn it is.
        if (countdown < 0) return;
        if (countdown <= 0) {
            if (gameState != 102) return;
            if (mySeat != selectedIndex) return;
            autoMove();
        }
        repaintScreen();
    }

    public final boolean canExit() {
        return gameState != 102;
    }

    public final int getTableIndex() {
        // Returns 0 unless an opponent is to move and the countdown has fallen at least 10 below
        // its value at the start of the turn; otherwise returns moveCount.
        if (selectedIndex == -1 || selectedIndex == mySeat || lastTimeLeft - countdown < 10) return 0;
        return moveCount;
    }

    public final void onHide() {
        boardImage = null;
    }

    final int sx(int x, int y) {
        // The column flips to 8-x for seat 1, and sy flips rows to 9-y in the same way.
        return boardLeft + (mySeat == 1 ? 8 - x : x) * cellSize;
    }

    final int sy(int x, int y) {
        return boardTop + (mySeat == 1 ? 9 - y : y) * cellSize;
    }

    /** 画棋盘格线、楚河汉界和九宫 */
    public final void drawBoard() {
        Graphics g = boardImage.getGraphics();
        g.setColor(254, 178, 46);
        // Draws the background, a brown border 3 pixels outside the grid, then black lines. The
        // image is drawn unflipped, which suits both seats because the grid is symmetric.
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(125, 58, 6);
        g.drawRect(boardLeft - 3, boardTop - 3, 8 * cellSize + 6, 9 * cellSize + 6);
        g.setColor(0);
        for (int y = 0; y < 10; y++) {
            g.drawLine(boardLeft, boardTop + y * cellSize, boardLeft + 8 * cellSize, boardTop + y * cellSize);
        }
        for (int x = 0; x < 9; x++) {
            int px = boardLeft + x * cellSize;
            if (x == 0 || x == 8) {
                g.drawLine(px, boardTop, px, boardTop + 9 * cellSize);
            } else {
                // Inner files stop at row 4 and restart at row 5, leaving the river gap.
                g.drawLine(px, boardTop, px, boardTop + 4 * cellSize);
                g.drawLine(px, boardTop + 5 * cellSize, px, boardTop + 9 * cellSize);
            }
        }
        // t is 0 and then 7, drawing the palace diagonals over rows 0-2 and 7-9 between columns 3
        // and 5.
        for (int t = 0; t <= 7; t += 7) {
            g.drawLine(boardLeft + 3 * cellSize, boardTop + t * cellSize, boardLeft + 5 * cellSize, boardTop + (t + 2) * cellSize);
            g.drawLine(boardLeft + 5 * cellSize, boardTop + t * cellSize, boardLeft + 3 * cellSize, boardTop + (t + 2) * cellSize);
        }
        g.drawString("楚河        汉界", BaseCanvas.screenWidth / 2, boardTop + 4 * cellSize + (cellSize - g.getFont().getHeight()) / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    final void drawPieces(Graphics g) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        // The radius is one pixel under half a cell, for example 9 for a 20-pixel cell, so
        // neighbouring pieces do not touch.
        int r = cellSize / 2 - 1;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 10; y++) {
                int p = board[x][y];
                if (p == 0) continue;
                int cx = sx(x, y), cy = sy(x, y);
                // The selected piece gets a yellow fill; red pieces get a red outline and text,
                // black pieces black.
                g.setColor(x == selX && y == selY ? 0xFFFF80 : 0xF8E8C0);
                g.fillArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
                g.setColor(side(p) == 0 ? 0xD00000 : 0);
                g.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
                // The text top moves up half a font height so the glyph is centred on the point.
                g.drawString(NAMES.substring(p, p + 1), cx, cy - f.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setFont(BaseCanvas.defaultFont);
    }

    final void drawBoardView(Graphics g) {
        g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawPieces(g);
        int h = cellSize / 2;
        // Markers are skipped until a move has been made, since reset and restoreState set lastTx
        // to -1.
        if (lastTx >= 0) {
            g.setColor(0x0000FF);
            g.drawRect(sx(lastFx, lastFy) - h, sy(lastFx, lastFy) - h, cellSize, cellSize);
            g.drawRect(sx(lastTx, lastTy) - h, sy(lastTx, lastTy) - h, cellSize, cellSize);
        }
        g.setColor(0xFF00FF);
        g.drawRect(sx(cursorX, cursorY) - h, sy(cursorX, cursorY) - h, cellSize, cellSize);
        if (BaseCanvas.hasPointer) g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
        for (int seat = 0; seat < seatsPerTable; seat++) drawSeat(g, seat);
        // Shows "请走棋" on the player's turn and "请等待" otherwise, with the countdown appended while
        // it is above zero.
        String s = mySeat == selectedIndex ? "请走棋" : "请等待";
        if (countdown > 0) s = s + countdown;
        g.setColor(255, 0, 0);
        g.drawString(s, BaseCanvas.screenWidth - 2, boardTop - 3 - g.getFont().getHeight(), Graphics.TOP | Graphics.RIGHT);
    }

    final void drawSeat(Graphics g, int seat) {
        if (seatImgs[seat] < 0) return;
        // The own seat goes at the bottom; a spectator (negative seat) sees seat 0 at the bottom.
        boolean bottom = seat == mySeat || (mySeat < 0 && seat == 0);
        int x = 2;
        int y = bottom ? BaseCanvas.screenHeight - headH - 2 : 2;
        drawSeatHeadBox(g, seat, x, y);
        // Only the first line of a chat bubble is shown, right-aligned on the seat's row.
        if (bubbleLineCount > 0 && bubbleSeat == seat && bubbleLine1 != null) {
            int w = g.getFont().stringWidth(bubbleLine1) + 4;
            int bx = BaseCanvas.screenWidth - w - 2;
            drawFrame(g, bx, y, w, g.getFont().getHeight() + 4);
            g.setColor(0);
            g.drawString(bubbleLine1, bx + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintOverlay(Graphics g) {
        // State -2 shows only statusText in a centred frame over a plain background, plus the menu
        // and the seats.
        if (gameState == -2) {
            g.setColor(254, 178, 46);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            int w = g.getFont().stringWidth(statusText) + 4;
            int h = g.getFont().getHeight() + 4;
            drawFrame(g, (BaseCanvas.screenWidth - w) / 2, (BaseCanvas.screenHeight - h) / 2, w, h);
            g.setColor(0);
            g.drawString(statusText, (BaseCanvas.screenWidth - w) / 2 + 2, (BaseCanvas.screenHeight - h) / 2 + 2, Graphics.TOP | Graphics.LEFT);
            if (BaseCanvas.hasPointer) g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
            for (int seat = 0; seat < seatsPerTable; seat++) drawSeat(g, seat);
        } else if (gameState == 102 || gameState == -103 || gameState == -104 || gameState == -105) {
            drawBoardView(g);
            if (gameState != 102) {
                // Win, loss or draw text is chosen from the end state; the frame width comes from
                // the longer prompt line.
                String s = gameState == -103 ? "恭喜，您赢了" : gameState == -104 ? "您输了，请加油" : "平 局";
                int w = g.getFont().stringWidth("任意键继续...") + 8;
                int h = 2 * g.getFont().getHeight() + 6;
                drawFrame(g, (BaseCanvas.screenWidth - w) / 2, BaseCanvas.screenHeight / 2 - 2, w, h);
                g.setColor(255, 0, 0);
                g.drawString(s, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("任意键继续...", BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + g.getFont().getHeight() + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
