/*
 * Runs one client-side game of five-in-a-row on an 11 by 11 grid inside a lobby screen: keys,
 * touches and clock ticks move a cursor and place stones, while server messages start the game,
 * report each move and its result, or restore a game after reconnection. The grid is held in
 * board, indexed board[x][y], where -1 is an empty point, 1 is a stone of seat 0 and 2 is a stone
 * of any other seat. Stones are painted once into the off-screen boardImage by drawPiece, so
 * paintOverlay only copies that image and adds the cursor, the last-move marker and the status
 * text. A local move clears selectedIndex, and the turn only passes when the server's 201 message
 * comes back. onShow must run before any drawing, because it allocates board and boardImage.
 */
package game.fivechess;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.lobby.BaseCanvas;
import app.lobby.LobbyScreen;
import app.lobby.QueryString;

/**
 * 五子棋对弈界面
 *
 */
public final class GomokuBoard extends LobbyScreen {
    private int[][] board; // 棋盘
    public int cursorX; // 光标位置
    public int cursorY;
    int lastX = -1; // 最后一个子（x,y）
    int lastY = -1;
    /**
     * Static, so the layout computed in layout() is shared by every instance and is reused by
     * drawPiece and the touch mapping until layout runs again.
     */
    public static int cellSize = 5; // 格子大小（像素）
    public static int boardLeft = 1; // 棋盘（左，上）像素坐标
    public static int boardTop = 1;
    /**
     * Turn time taken from ChuPaiMaxDelay; restoreState does not read it, so a restore that comes
     * before any start message uses the value already held here.
     */
    public static int maxDelay = 30; // 超时
    public static Image pieceImage2; // 棋子图像
    public static Image boardImage; // 棋盘图像
    /**
     * Own moves are counted when they are sent and other seats' moves when the server reports
     * them, so the server's echo of an own move is not counted twice.
     */
    int moveCount = 0; // 移动次数
    /**
     * Countdown value at the start of the current turn; getTableIndex subtracts countdown from it
     * to measure how long the other side has been thinking.
     */
    int lastTimeLeft; // 上次剩余时间
    public int dealerIndex; // 庄（先行）

    /**
     * 构造函数
     */
    public GomokuBoard() {
        this.getClass().getName();
        imageFolder = "/g/";
    }

    /**
     * 进入时初始化游戏
     */
    public final void onShow() {
        // Must be allocated before layout, because layout's call to reset fills this array.
        board = new int[11][11];
        layout();
    }

    /**
     * 初始化屏幕布局
     */
    public final void layout() {
        // Loaded before any drawPiece call, which centres the stone using this image's height.
        pieceImage2 = BaseCanvas.loadImage(imageFolder + "qz1.png");

        // 取棋盘的合理尺寸
        boardImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        int hCellSize = BaseCanvas.screenWidth - 2;
        int vCellSize = BaseCanvas.screenHeight - 2;
        // On touch screens the vertical room loses two menu heights, so the menu image does not
        // cover the grid.
        if (BaseCanvas.hasPointer) vCellSize = BaseCanvas.screenHeight - 2 * menuH;

        hCellSize /= 11;
        vCellSize /= 11;
        // Example: a 176x208 screen without a pointer gives 174/11=15 and 206/11=18, so cellSize
        // is 15.
        cellSize = hCellSize < vCellSize ? hCellSize : vCellSize;
        // The grid spans 10 cells between 11 lines; with the example above,
        // boardLeft=(176-150)/2=13 and boardTop=(208-150)/2=29.
        boardLeft = (BaseCanvas.screenWidth - cellSize * 10) / 2; // 左，上
        boardTop = (BaseCanvas.screenHeight - cellSize * 10) / 2;

        // A selectedIndex of -1 means no seat has the turn, so getTableIndex reports 0 until a
        // start or restore message arrives.
        dealerIndex = -1;
        selectedIndex = -1;
        reset();
    }

    private final void reset() {
        moveCount = 0;
        lastTimeLeft = 0;
        cursorX = 5; // 光标位置
        cursorY = 5;
        lastX = -1; // 最后一个子（x,y）
        lastY = -1;
        for (int j = 0; j < 11; j++) {
            for (int i = 0; i < 11; i++)
                board[j][i] = -1;
        }
        // drawBoard repaints the whole image, which wipes the stones left from an earlier game.
        drawBoard();
    }

    /**
     * 处理服务器发来的消息（通常是开始游戏消息）
     *
     * @param q 服务器传来的消息
     */
    protected final void onMessage(QueryString q) {
        // Clears the grid and the counters before the new game's parameters are read.
        reset();
        mySeat = Integer.parseInt(q.getParam("myTurn"));
        maxDelay = Integer.parseInt(q.getParam("ChuPaiMaxDelay"));
        dealerIndex = Integer.parseInt(q.getParam("zhuang"));

        // The dealer seat moves first.
        selectedIndex = dealerIndex; // 先行
        Integer.parseInt(q.getParam("curstageno"));
        gameState = 102; // 对弈中
        // The first turn starts with the full turn time.
        countdown = maxDelay;
        repaintScreen();
    }

    /**
     * 处理用户动作
     *
     * @param c      事件
     * @param action 动作
     */
    public final void onAction(int c, int action) {
        // On any of the three result screens, any key dismisses the result instead of moving the
        // cursor.
        if (gameState == -103 || gameState == -104 || gameState == -105) {
            gameState = -4;
            BaseCanvas.playSound(2);
            repaintScreen();
        } else
            handleKey(c, action);
    }

    /**
     * 处理键盘事件
     *
     * @param c   事件
     * @param key 按键
     */
    public final void handleKey(int c, int key) {
        // The cursor is kept within 0..10 on both axes; a key at the edge does nothing and does
        // not repaint.
        switch (key) {
            case Canvas.UP:
                if (cursorY > 0) {
                    cursorY--;
                    repaintScreen();
                }
                break;
            case Canvas.LEFT:
                if (cursorX > 0) {
                    cursorX--;
                    repaintScreen();
                }
                break;
            case Canvas.RIGHT:
                if (cursorX < 10) {
                    cursorX++;
                    repaintScreen();
                }
                break;
            case Canvas.DOWN:
                if (cursorY < 10) {
                    cursorY++;
                    repaintScreen();
                }
                break;
            case Canvas.FIRE: // 落子
                placeMove(cursorX, cursorY);
                break;
        }
    }

    /**
     * 落子
     */
    private final void placeMove(int px, int py) {
        // Ignored unless it is this seat's turn; this also blocks a second move while the server's
        // reply is pending.
        if (mySeat != selectedIndex) return;
        if (!canPlace(px, py)) return;

        int m = mySeat == 0 ? 1 : 2;
        board[px][py] = m;
        drawPiece(px, py, m);

        lastX = px;
        lastY = py;
        // The turn is cleared locally; onMoveReceived sets the next seat once the server reports
        // the move.
        selectedIndex = -1;
        // Because selectedIndex no longer equals mySeat, onTick will not auto-place while this
        // short countdown runs.
        countdown = 5;
        repaintScreen();

        // 给服务器发送落子消息
        StringBuffer sb = new StringBuffer();
        // Example: a stone at (3,7) with moveCount 4 sends "201&x=3&y=7&all_MoveCount=5".
        sb.append(201);
        sb.append("&x=");
        sb.append(px);
        sb.append("&y=");
        sb.append(py);
        sb.append("&all_MoveCount=" + (++moveCount));
        BaseCanvas.getNetwork().appendPending(sb.toString());
        BaseCanvas.playSound(0);
    }

    /**
     * 检查当前位置能否落子
     */
    public final boolean canPlace(int px, int py) {
        // The range check comes first, so isOccupied never indexes the array with an out-of-range
        // point.
        if (isOutside(px, py) || isOccupied(px, py)) return false;
        return true;
    }

    private final boolean isOutside(int px, int py) {
        if (px >= 11 || px < 0) return true;
        if (py >= 11 || py < 0) return true;
        return false;
    }

    /**
     * 检查当前位置有无棋子
     */
    public final boolean isOccupied(int px, int py) {
        // Only 1 and 2 count as stones; -1 or any other value restored from the server counts as
        // free.
        return (board[px][py] == 1 || board[px][py] == 2);
    }

    /**
     * 接收落子消息
     */
    private final void onMoveReceived(QueryString q) {
        // The coordinates are not range-checked, so values outside 0..10 throw
        // ArrayIndexOutOfBoundsException.
        int seat = Integer.parseInt(q.getParam("idx"));
        lastX = Integer.parseInt(q.getParam("x"));
        lastY = Integer.parseInt(q.getParam("y"));
        int x = Integer.parseInt(q.getParam("resultid"));
        int m = seat == 0 ? 1 : 2;

        board[lastX][lastY] = m;
        drawPiece(lastX, lastY, m);

        if (seat != mySeat) moveCount++;

        // A resultid of 0 means play continues: nextIndex chooses the seat that moves next and its
        // timer starts full.
        if (x == 0) {
            BaseCanvas.playSound(0);
            selectedIndex = nextIndex(seat);
            countdown = maxDelay;
            lastTimeLeft = countdown;
        } else {
            selectedIndex = -1;
            updateScores(q);
            BaseCanvas.playSound(0);

            // A 1 is a win, judged from the moving seat's side, and a 2 is a draw; any other
            // nonzero value ends the turn but leaves gameState unchanged.
            if (x == 1) // 胜利
            {
                if (mySeat == seat)
                    gameState = -103;
                else
                    gameState = -104;
            } else if (x == 2) // 平局
                gameState = -105;
            // A countdown of -1 makes onTick return at once, which stops both auto-placing and the
            // repaints driven by ticks.
            countdown = -1;
            lastTimeLeft = countdown;
        }
        repaintScreen();
    }

    /**
     * 画结果（红色像素字符串）
     */
    final void drawResult(Graphics g) {
        g.setColor(255, 0, 0);
        g.setFont(Font.getDefaultFont());
        // Stays empty outside the three result states, so only the "continue" line shows.
        String s = "";
        if (gameState == -103) s = "恭喜，您赢了";
        if (gameState == -104) s = "您输了，请加油";
        if (gameState == -105) s = "平 局";

        g.drawString(s, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
        // Drawn one font height plus 2 pixels below the result line.
        g.drawString("任意键继续...", BaseCanvas.screenWidth / 2,
                g.getFont().getHeight() + 2 + BaseCanvas.screenHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 画消息框
     */
    final void drawMessageBox(Graphics g) {
        int x, y, w, h;

        // The box fits statusText with a 2-pixel margin on each side and is centred on the screen.
        w = g.getFont().stringWidth(statusText) + 4;
        h = g.getFont().getHeight() + 4;
        x = (BaseCanvas.screenWidth - w) / 2;
        y = (BaseCanvas.screenHeight - h) / 2;
        drawFrame(g, x, y, w, h);
        g.setColor(0);
        g.drawString(statusText, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);

        if (BaseCanvas.hasPointer) g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);

        // Each seat's head and speech bubble are drawn over the message box.
        for (int seat = 0; seat < seatsPerTable; seat++)
            drawPlayerInfo(g, seat);
    }

    /**
     * 画用户界面（棋盘，胜平负）
     */
    public final void paintOverlay(Graphics g) {
        // State -2 draws the framed background and the message box, the result states draw the
        // board and the result, state 102 draws the board only, and every other state draws
        // nothing here.
        if (gameState == -2) {
            g.setColor(254, 178, 46);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            g.setColor(225, 123, 27);
            g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
            g.setColor(251, 204, 118);
            g.drawRect(1, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
            g.setColor(125, 58, 6);
            g.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
            g.setColor(229, 127, 27);
            g.drawRect(3, 3, BaseCanvas.screenWidth - 7, BaseCanvas.screenHeight - 7);

            drawMessageBox(g);
        } else if (gameState == -103 || gameState == -104
                || gameState == -105) {
            drawBoardView(g);
            drawResult(g);
        } else if (gameState == 102) {
            drawBoardView(g);
        }
    }

    /**
     * 画棋盘
     */
    final void drawBoardView(Graphics g) {
        g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xff, 0x00, 0xff);
        // The square is centred on the intersection; with cellSize 15, boardLeft 13 and cursorX 5,
        // its left edge is 13+75-7=81.
        g.drawRect(boardLeft + cursorX * cellSize - cellSize / 2, boardTop
                + cursorY * cellSize - cellSize / 2, cellSize, cellSize);

        if (lastX >= 0 && lastY >= 0) {
            g.setColor(0xff, 0x00, 0x00);
            g.drawRect(boardLeft + lastX * cellSize - cellSize / 2, boardTop
                    + lastY * cellSize - cellSize / 2, cellSize, cellSize);
        }

        if (BaseCanvas.hasPointer) g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);

        // 显示状态信息
        String s = "请落子";
        // On this seat's turn the prompt sits at the bottom of the screen, otherwise at the top.
        int ty = mySeat == selectedIndex ? BaseCanvas.screenHeight - g.getFont().getHeight() - 2
                : 2;
        if (mySeat != selectedIndex) s = "请等待";
        // Example: on this seat's turn with countdown 12, the text reads "请落子12"; at 0 or below,
        // no number is added.
        if (countdown > 0) s = s + String.valueOf(countdown);

        g.setColor(255, 0, 0);
        g.drawString(s, BaseCanvas.screenWidth / 2, ty, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 画座位
     */
    public final void drawPlayerInfo(Graphics g, int seat) {
        if (seat < 0) return;
        // Seats with a negative image index are skipped entirely.
        if (seatImgs[seat] < 0) return;

        int w = 0;
        int x, y;
        int dx, dy;
        int dw = 0;
        int dh = 0;

        // bubbleLineCount sets how many text lines (up to 3) go in the box beside each seat's head.
        // The box height is lines times font height plus 4.
        if (bubbleLineCount > 0) {
            // bubbleLine1 is measured without a null check, so it must be set whenever
            // bubbleLineCount is positive.
            w = g.getFont().stringWidth(bubbleLine1);

            if (bubbleLine2 != null)
                w = Math.max(g.getFont().stringWidth(bubbleLine2), w);

            if (bubbleLine3 != null)
                w = Math.max(g.getFont().stringWidth(bubbleLine3), w);

            dw = w + 4;
            dh = g.getFont().getHeight() * bubbleLineCount + 4;

        }

        // This seat's head sits at the bottom with its bubble above it; every other seat shares
        // the top position with its bubble below.
        if (seat == mySeat) {
            x = (BaseCanvas.screenWidth - headW / 8) / 2;
            y = BaseCanvas.screenHeight - headH - 2;

            dx = (BaseCanvas.screenWidth - dw) / 2;
            dy = y - dh;
        } else {
            x = (BaseCanvas.screenWidth - headW / 8) / 2;
            y = 0;

            dx = (BaseCanvas.screenWidth - dw) / 2;
            dy = y + headH + 2;
        }
        drawSeatHeadBox(g, seat, x, y);

        if (bubbleLineCount <= 0) return;

        drawFrame(g, dx, dy, dw, dh);

        g.setColor(0);
        x = dx + 2;
        y = dy + 2;
        // Each line is drawn only if the count reaches it and the text is non-null, and y only
        // moves down after a line is drawn.
        if (bubbleLineCount > 0 && bubbleLine1 != null) {
            g.drawString(bubbleLine1, x, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
        }

        if (bubbleLineCount > 1 && bubbleLine2 != null) {
            g.drawString(bubbleLine2, x, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
        }

        if (bubbleLineCount > 2 && bubbleLine3 != null) {
            g.drawString(bubbleLine3, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 指针按下事件（触摸屏）
     */
    public final void onPointerDrag(int x, int y) {

        // Same dismissal as onAction: any touch on a result screen leaves it.
        if (gameState == -103 || gameState == -104 || gameState == -105) {
            gameState = -4;
            BaseCanvas.playSound(2);
            repaintScreen();
        }
        // 打开菜单
        else if ((gameState == 102 || gameState == -2)
                && inRect(x, y, menuX, menuY, menuW, menuH)) {
            openMenu();
        }
        // 落子
        else if (selectedIndex == mySeat && gameState == 102) {
            // Rounds the touch point to the nearest intersection. With cellSize 15 and boardLeft
            // 13, x=35 gives (35+7-13+15)/15 - 1 = 1. Adding one cell before dividing and taking
            // it away after keeps a touch more than half a cell left of or above the board
            // negative, so canPlace inside placeMove rejects it.
            int px = (x + cellSize / 2 - boardLeft + cellSize) / cellSize - 1;
            int py = (y + cellSize / 2 - boardTop + cellSize) / cellSize - 1;
            // The cursor keeps the computed point even when placeMove rejects it, so it can sit
            // off the grid until the next move.
            cursorX = px;
            cursorY = py;

            placeMove(cursorX, cursorY);
        }

    }

    /**
     * 自动下子
     */
    public final void autoPlace() {
        // Scans forward from the cursor, then backward, then the whole board, and places the
        // first free point it finds.
        // If nothing is free, it does nothing.
        for (int j = cursorX; j < 11; j++) {
            // Scans columns cursorX..10 and, within each column, rows cursorY..10, so only the
            // lower-right block is searched first; for cursor (5,5), (5,5) is tried first and then
            // (5,6).
            for (int i = cursorY; i < 11; i++) {
                if (canPlace(j, i)) {
                    placeMove(j, i);
                    return;
                }
            }
        }

        // The second block covers points strictly left of and above the cursor, and is skipped
        // when the cursor is on row 0 or column 0.
        if (cursorX > 0 && cursorY > 0) {
            for (int j = cursorX - 1; j >= 0; j--) {
                for (int i = cursorY - 1; i >= 0; i--) {
                    if (canPlace(j, i)) {
                        placeMove(j, i);
                        return;
                    }
                }
            }
        }

        for (int j = 0; j < 11; j++) {
            for (int i = 0; i < 11; i++) {
                if (canPlace(j, i)) {
                    placeMove(j, i);
                    return;
                }
            }
        }
    }

    /**
     * 时钟事件
     */
    public final void onTick() {
        // After a game ends, countdown is -1, so ticks neither auto-place nor repaint.
        if (countdown < 0) return;
        // Auto-placing happens only at exactly 0 on this seat's turn during play; this method
        // never changes countdown.
        if (countdown <= 0) {
            if (gameState != 102) return;
            if (mySeat != selectedIndex) return;
            autoPlace();
        }
        repaintScreen();
    }

    /**
     * 允许退出
     */
    public final boolean canExit() {
        return true;
    }

    /**
     * 还原对弈状态（掉线后重连）
     */
    private final void restoreState(QueryString q) {
        // Rebuilds the game from the server's snapshot after a reconnect.
        moveCount = q.getIntParam("all_MoveCount");

        // 当前局号
        q.getIntParam("curStageNo");
        dealerIndex = q.getIntParam("ZhuangJia_Idx");
        gameState = q.getIntParam("CurClientState");
        selectedIndex = q.getIntParam("CurwhosTurn");
        int thinkUseTime = q.getIntParam("CurwhosTurnUseTime");
        lastX = q.getIntParam("DuiJia_Last_X");
        lastY = q.getIntParam("DuiJia_Last_Y");

        // 棋盘
        String arr = q.getParam("arrMapShow");
        // The grid is expected as comma-separated columns, each a ';'-separated list of cell
        // values; column j fills board[j].
        if (arr != null && arr.indexOf(';') > 0) {
            Vector vec = splitString(arr, ',');
            if (vec != null) for (int j = 0; j < vec.size(); j++) {
                Vector row = splitString((String) vec.elementAt(j), ';');
                if (row != null)
                    for (int i = 0; i < row.size(); i++) {
                        int c = parseInt((String) row.elementAt(i));
                        // Cells not listed keep their previous values, and more than 11 entries in
                        // either direction throw an exception.
                        board[j][i] = c;
                    }
            }
        }

        // Repaints the board image from the restored array, since the stones in the image are
        // stale.
        redrawBoard();

        // Example: with maxDelay 30 and 12 seconds already used, the countdown resumes at 18.
        countdown = maxDelay - thinkUseTime;
        mySeat = q.getIntParam("myTurn");
        lastTimeLeft = countdown;

        repaintScreen();
    }

    /**
     * 处理收到的服务器自定义消息
     */
    public final void onCustom(QueryString q) {
        // Messages with any other status are ignored.
        switch (q.getStatus()) {
            case 25: // 重入消息（掉线后）
                restoreState(q);
                break;
            case 201: // 有人落子
                onMoveReceived(q);
                break;
        }
    }

    /**
     * 对方思考超过10秒时返回移动次数，否则返回0
     */
    public final int getTableIndex() {
        // Example: the turn started at 30 and countdown is now 19, so 30-19=11 is at least 10 and
        // moveCount is returned.
        if (selectedIndex == -1 || selectedIndex == mySeat
                || lastTimeLeft - countdown < 10) return 0;
        return moveCount;
    }

    /**
     * 退出时释放图像
     */
    public final void onHide() {
        // After this, drawing needs onShow to run again, because drawBoard and drawPiece use these
        // images.
        pieceImage2 = null;
        boardImage = null;
    }

    /**
     * 画棋盘（包括背景）
     */
    public final void drawBoard() {
        // Paints into the off-screen image, so calling it erases every stone; redrawBoard paints
        // them again afterwards.
        Graphics g = boardImage.getGraphics();
        g.setColor(254, 178, 46);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        g.setColor(225, 123, 27);
        g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        g.setColor(251, 204, 118);
        g.drawRect(1, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
        g.setColor(125, 58, 6);
        g.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
        g.setColor(229, 127, 27);
        g.drawRect(3, 3, BaseCanvas.screenWidth - 7, BaseCanvas.screenHeight - 7);

        g.setColor(0, 0, 0);
        // The second rectangle, one pixel further out, thickens the grid's border.
        g.drawRect(boardLeft, boardTop, 10 * cellSize, 10 * cellSize);
        g.drawRect(boardLeft - 1, boardTop - 1, 10 * cellSize + 2,
                10 * cellSize + 2);

        for (int j = 0; j < 11; j++) {
            for (int i = 0; i < 11; i++) {
                int x = cellSize * j + boardLeft;
                int y = cellSize * i + boardTop;

                // 11 lines per axis need only 10x10 cells, so the last row and column of
                // intersections draw no cell of their own.
                if (j < 10 && i < 10) {
                    g.setColor(0, 0, 0);
                    g.drawRect(x, y, cellSize, cellSize);
                }
            }
        }
    }

    /**
     * 落下一粒棋子
     *
     * @param m 棋子（1或2）
     */
    public final void drawPiece(int px, int py, int m) {
        Graphics g = boardImage.getGraphics();
        int x = cellSize * px + boardLeft;
        int y = cellSize * py + boardTop;

        if (m == 1) {
            // The piece image is centred on the intersection using its height on both axes; the
            // two colours differ only in the seventh argument passed to drawImageClipped.
            drawImageClipped(g, pieceImage2, x - pieceImage2.getHeight() / 2, y
                    - pieceImage2.getHeight() / 2, 2, 1, 0, 0);
        }

        if (m == 2) {
            drawImageClipped(g, pieceImage2, x - pieceImage2.getHeight() / 2, y
                    - pieceImage2.getHeight() / 2, 2, 1, 1, 0);
        }
    }

    /**
     * 重绘棋盘
     */
    public final void redrawBoard() {
        drawBoard();
        for (int j = 0; j < 11; j++) {
            for (int i = 0; i < 11; i++) {
                // Empty points hold -1, which matches neither branch in drawPiece, so nothing is
                // drawn for them.
                drawPiece(i, j, board[i][j]);
            }
        }
    }
}
