/*
 * Runs a two-seat Go game screen on top of the lobby framework. It lays out and draws a board,
 * moves a cursor by keys or taps, checks and places stones with captures and a simple ko rule, and
 * runs a phase for marking dead stones. Server messages arrive through onMessage and onCustom;
 * they update the board and the shared LobbyScreen state (gameState, selectedIndex for whose turn
 * it is, countdown). Local actions are queued as strings through
 * BaseCanvas.getNetwork().appendPending. onShow must run before setupBoard, and the static
 * boardWidth and boardHeight must be set before it, because every per-point array is sized from
 * them. The capture checks share the visited scratch grid, so each group search clears it first.
 */
package game.util;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import app.lobby.BaseCanvas;
import app.lobby.GameConfig;
import app.lobby.GameMidlet;
import app.lobby.LobbyScreen;
import app.lobby.QueryString;

public final class WeiqiGame extends LobbyScreen implements CommandListener
{
/**
 * One flag per group marked dead in the counting phase, set only at the point the player tapped;
 * these points are sent with req=end.
 */
boolean[][] selected;
/**
 * Dead-stone marks during counting, toggled for a whole group at once by placeStone and drawn as
 * small squares by drawStone.
 */
boolean[][] marked;
/**
 * Stones captured per seat, indexed by seat number and grown by placeMove.
 */
int[] capturedCount;
/**
 * Board contents indexed [x][y]: -1 is empty, 1 is black (seat 0) and 2 is white (seat 1).
 */
private int[][] board;
public int cursorX;
public int cursorY;
public static int cellSize;
public static int offsetX;
public static int offsetY;
/**
 * Scratch flags filled by hasLiberty and floodFill; after a failed liberty search they hold
 * exactly the dead group, which collectGroup and getGroup then read.
 */
private boolean[][] visited;
public int dealer;
/**
 * True when the board does not fit the screen at the minimum cell size of 9, so the view scrolls
 * with the cursor instead of being centred.
 */
private boolean compactBoard;
/**
 * Pixel inset of the first grid line in compact mode; several clipping tests in the drawing code
 * measure from it.
 */
private int margin;
static int boardWidth;
static int boardHeight;
/**
 * Last move received from the server; -1 means there is none, which suppresses the highlight in
 * drawBoard.
 */
int lastX;
int lastY;
/**
 * Seconds given for each move, from the server's ChuPaiMaxDelay; countdown is reset to it after
 * every move or pass.
 */
public static int maxDelay;
public static Image stoneImage;
/**
 * Pre-rendered board background, built once per game except on 128-pixel-high screens, where
 * drawGrid paints the grid on every frame instead.
 */
public static Image boardBuffer;
public static Image menuImage2;
public static Image arrowImage;
/**
 * Pixel widths of the three menu buttons (request counting, submit counting, pass); their sum is
 * the width of one copy of the menu strip in menuImage2.
 */
public static int[] buttonWidths;
public static int buttonHeight;
public Image frameImage;
/**
 * Point the local player may not retake right away, set by placeMove after an opponent's
 * single-stone capture and checked in isLegalMove.
 */
protected IntPair koPoint;
private Vector captureHistory;
/**
 * Text list of points found by collectGroup, each written as "x:y,"; placeStone clears it after
 * sending a move.
 */
private String reachedPoints;
/**
 * Groups the opponent marked dead, received with req=dp and drawn by drawHints while gameState is
 * 104.
 */
private boolean[][] hintMarks;
/**
 * gameState saved when the menu (state 60) opens, so it can be restored on close; the menu actions
 * and button images are chosen from it.
 */
private int savedState;
private int menuIndex;
private boolean showingHelp;
/**
 * Moves counted in this game: opponent moves in onMoveReceived, own moves when they are sent; the
 * count goes out as all_MoveCount.
 */
int moveCount;
/**
 * countdown value when it was last reset; getTableIndex measures elapsed time as countdown2 minus
 * countdown.
 */
int countdown2;
/**
 * Sets the defaults; imageFolder "/g/" is the prefix that setupBoard uses to load the stone, menu,
 * arrow and frame images.
 */
public WeiqiGame() {
    this.compactBoard = false;
    this.margin = 11;
    this.lastX = -1;
    this.lastY = -1;
    this.reachedPoints = "";
    this.savedState = -1;
    this.menuIndex = 0;
    this.showingHelp = false;
    this.moveCount = 0;
    this.countdown2 = 0;
    this.pendingAction = 0;
    LobbyScreen.imageFolder = "/g/";
}

/**
 * Initializes per-game state.
 */
public final void onShow() {
    // These two are recreated here because onHide sets them to null, and setupBoard calls
    // captureHistory.removeAllElements, which needs this object.
    this.captureHistory = new Vector();
    this.capturedCount = new int[LobbyScreen.seatsPerTable];
    this.dealer = -1;
    LobbyScreen.selectedIndex = -1;
}

/**
 * Prepares a new board for the static boardWidth × boardHeight: it allocates every per-point
 * array, picks the cell size and offsets, loads images and puts the cursor in the centre.
 */
private final void setupBoard() {
    this.moveCount = 0;
    this.countdown2 = 0;
    this.board = new int[boardWidth][boardHeight];
    this.hintMarks = new boolean[boardWidth][boardHeight];
    this.visited = new boolean[boardWidth][boardHeight];
    this.marked = new boolean[boardWidth][boardHeight];
    this.selected = new boolean[boardWidth][boardHeight];
    // Leaves 1 pixel on each side and, without a pointer, 5 pixels above and below; with a pointer
    // it reserves a menu bar's height top and bottom.
    int availableWidth = BaseCanvas.screenWidth - 2;
    int availableHeight = BaseCanvas.screenHeight - 2 * 5;
    if (BaseCanvas.hasPointer) {
        availableHeight = BaseCanvas.screenHeight - 2 * LobbyScreen.menuH;
    }
    WeiqiGame.cellSize = 9;
    final int cellWidth = availableWidth / WeiqiGame.boardWidth;
    final int cellHeight = availableHeight / WeiqiGame.boardHeight;
    // For example, a 240×320 screen without a pointer and a 19×19 board gives 238/19 = 12 and
    // 310/19 = 16, so the cell is 12; offsetX = (240 − 12·18)/2 = 12 and offsetY = (320 − 216)/2 =
    // 52, which centres the 18 gaps.
    final int minCellSize = (cellWidth < cellHeight) ? cellWidth : cellHeight;
    // On a 128×128 screen a 19-point board gives 126/19 = 6, which is below 9, so the board keeps
    // 9-pixel cells and scrolls, with its origin at the margin.
    if (minCellSize < WeiqiGame.cellSize) {
        this.compactBoard = true;
        WeiqiGame.offsetX = this.margin;
        WeiqiGame.offsetY = this.margin;
        WeiqiGame.cellSize = 9;
    }
    else {
        this.compactBoard = false;
        WeiqiGame.cellSize = minCellSize;
        WeiqiGame.offsetX = (BaseCanvas.screenWidth - WeiqiGame.cellSize * (WeiqiGame.boardWidth - 1)) / 2;
        WeiqiGame.offsetY = (BaseCanvas.screenHeight - WeiqiGame.cellSize * (WeiqiGame.boardHeight - 1)) / 2;
    }
    WeiqiGame.stoneImage = BaseCanvas.loadImage(String.valueOf(LobbyScreen.imageFolder) + "qz2.png");
    WeiqiGame.menuImage2 = BaseCanvas.loadImage(String.valueOf(LobbyScreen.imageFolder) + "menu.png");
    WeiqiGame.arrowImage = BaseCanvas.loadImage(String.valueOf(LobbyScreen.imageFolder) + "arrow.png");
    // The buffer is drawn after offsets and cellSize are final, because buildBoardImage bakes
    // those values into the image.
    if (BaseCanvas.screenHeight != 128) {
        WeiqiGame.boardBuffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        this.buildBoardImage();
    }
    this.frameImage = BaseCanvas.loadImage(String.valueOf(LobbyScreen.imageFolder) + "f.png");
    this.captureHistory.removeAllElements();
    // Integer halving puts the cursor on the centre point of odd boards, for example 19/2 = 9.
    this.cursorX = WeiqiGame.boardWidth / 2;
    this.cursorY = WeiqiGame.boardHeight / 2;
    this.lastX = -1;
    this.lastY = -1;
    // Every point starts empty (-1); selected needs no reset because it was just allocated with
    // all flags false.
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            this.board[i][j] = -1;
            this.visited[i][j] = false;
            this.marked[i][j] = false;
            this.hintMarks[i][j] = false;
        }
    }
}

/**
 * Game start message received from server.
 */
protected final void onMessage(final QueryString queryString) {
    // Non-positive dimensions leave the previous board untouched, so setupBoard never allocates
    // empty arrays.
    final int width = queryString.getIntParam("X");
    final int height = queryString.getIntParam("Y");
    if (width <= 0 || height <= 0) {
        return;
    }
    WeiqiGame.boardWidth = width;
    WeiqiGame.boardHeight = height;
    this.setupBoard();

    // The seat named by zhuang moves first, so it becomes the seat whose turn it is.
    this.dealer = Integer.parseInt(queryString.getParam("zhuang"));
    LobbyScreen.selectedIndex = this.dealer;
    final int curStageNo = Integer.parseInt(queryString.getParam("curstageno"));
    WeiqiGame.maxDelay = queryString.getIntParam("ChuPaiMaxDelay");

    // 102 is the normal playing state: the status line shows whose turn it is, and onTick may play
    // automatically when the time runs out.
    LobbyScreen.gameState = 102;
    LobbyScreen.countdown = WeiqiGame.maxDelay;
    this.countdown2 = LobbyScreen.countdown;
    LobbyScreen.repaintScreen();
}

/**
 * Main key action handler.
 */
public final void onAction(final int keyCode, final int action) {
    // A key press on any of the three result screens (-103, -104, -105) moves on to state -4 with
    // a sound.
    if (LobbyScreen.gameState == -103 || LobbyScreen.gameState == -104 || LobbyScreen.gameState == -105) {
        LobbyScreen.gameState = -4;
        BaseCanvas.playSound(2);
        LobbyScreen.repaintScreen();
        return;
    }
    if (LobbyScreen.gameState == -2 ||LobbyScreen.gameState == -600 ||  LobbyScreen.gameState ==  -6 || LobbyScreen.gameState == -5) {
        return;
    }
    this.handleKeyAction(keyCode, action);
}

/**
 * Game actions follow the MIDP Canvas constants (1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE); in menu
 * state 60 left and right cycle through the three buttons and FIRE runs the selected one. Other
 * keys go through keyCode.
 */
public final void handleKeyAction(final int keyCode, final int action) {
    // While the plain board view is shown, only key '3' (code 51) gets through, and it closes that
    // view.
    if (this.showingHelp && keyCode != 51) {
        return;
    }
    switch (action) {
        case 1: {
            // Up and down do nothing in the menu, which is a single row of buttons; at the board
            // edge the cursor stays where it is.
            if (LobbyScreen.gameState == 60) {
                return;
            }
            if (this.cursorY > 0) {
                --this.cursorY;
                LobbyScreen.repaintScreen();
                return;
            }
            break;
        }
        case 2: {
            if (LobbyScreen.gameState == 60) {
                // The menu index wraps over 0..2, so left from 0 gives 2.
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = 2;
                }
                LobbyScreen.repaintScreen();
                return;
            }
            if (this.cursorX > 0) {
                --this.cursorX;
                LobbyScreen.repaintScreen();
                return;
            }
            break;
        }
        case 5: {
            if (LobbyScreen.gameState == 60) {
                ++this.menuIndex;
                if (this.menuIndex >= 3) {
                    this.menuIndex = 0;
                }
                LobbyScreen.repaintScreen();
                return;
            }
            if (this.cursorX < WeiqiGame.boardWidth - 1) {
                ++this.cursorX;
                LobbyScreen.repaintScreen();
                return;
            }
            break;
        }
        case 6: {
            if (LobbyScreen.gameState == 60) {
                return;
            }
            if (this.cursorY < WeiqiGame.boardHeight - 1) {
                ++this.cursorY;
                LobbyScreen.repaintScreen();
                return;
            }
            break;
        }
        case 8: {
            if (LobbyScreen.gameState == 60) {
                // Requesting a count is allowed only from normal play (102); the state becomes 101
                // while waiting for the opponent to agree.
                if (this.menuIndex == 0 && this.savedState == 102) {
                    BaseCanvas.getNetwork().appendPending("203&req=start");
                    LobbyScreen.gameState = 101;
                }
                else if (this.menuIndex == 1 && this.savedState >= 103) {
                    // Builds the list of selected points row by row; with selected points (5,1)
                    // and (2,3) the text is "5:1,2:3,". The state then becomes 100 while waiting
                    // for the opponent.
                    String string = "";
                    for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
                        for (int k = 0; k < WeiqiGame.boardWidth; ++k) {
                            if (this.selected[k][j]) {
                                string = String.valueOf(string) + k + ":" + j + ",";
                            }
                        }
                    }
                    BaseCanvas.getNetwork().appendPending("203&req=end&d=" + string + "&dcolor=" + this.opponentColor());
                    LobbyScreen.gameState = 100;
                }
                else if (this.menuIndex == 2 && LobbyScreen.mySeat == LobbyScreen.selectedIndex && this.savedState == 102) {
                    BaseCanvas.getNetwork().appendPending("202");
                    LobbyScreen.selectedIndex = LobbyScreen.nextIndex(LobbyScreen.mySeat);
                    LobbyScreen.gameState = 102;
                }
                // If a menu action's condition fails, gameState stays 60 and the menu stays open.
                LobbyScreen.repaintScreen();
                return;
            }
            // Outside the menu FIRE acts on the cursor point, either placing a stone or toggling a
            // dead-stone mark, depending on gameState.
            this.placeStone(this.cursorX, this.cursorY);
            break;
        }
        default: {
            // '1' toggles the menu, '3' toggles the plain board view
            if (keyCode == 49) {
                if (LobbyScreen.gameState == 60) {
                    LobbyScreen.gameState = this.savedState;
                }
                else {
                    this.savedState = LobbyScreen.gameState;
                    LobbyScreen.gameState = 60;
                }
                LobbyScreen.repaintScreen();
                return;
            }
            if (keyCode == 51) {
                this.showingHelp = !this.showingHelp;
                LobbyScreen.repaintScreen();
                return;
            }
            break;
        }
    }
}

/**
 * Returns true when no point passes canPlace for the local player's colour; placeStone uses this
 * to report resultid 2.
 */
final boolean boardFull() {
    for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
        for (int k = 0; k < WeiqiGame.boardWidth; ++k) {
            if (this.canPlace(k, j)) {
                return false;
            }
        }
    }
    return true;
}

/**
 * In the counting states (above 102) a press toggles a dead-stone mark on the group at the cursor.
 * In normal play it places a local stone at (x, y), applies the captures and sends the move.
 * Nothing happens while a count request is pending (state 101).
 */
private final void placeStone(final int x, final int y) {
    if (LobbyScreen.gameState == 101) {
        return;
    }
    if (LobbyScreen.gameState > 102) {
        // x is only checked for being negative here; the marking code works on cursorX and
        // cursorY, not on x and y.
        if (x < 0) {
            return;
        }
        final int currentColor = this.currentColor();
        // Only the local player's own stones can be marked dead; any other point shows an error
        // bubble.
        if (this.board[this.cursorX][this.cursorY] != currentColor) {
            this.showMessage(LobbyScreen.mySeat, 2, "\u9519\u8bef!\u70b9\u76ee\u65f6\u5fc5\u987b", "\u70b9\u4e2d\u81ea\u5df2\u7684\u6b7b\u5b50", "");
            return;
        }
        final Vector group = this.getGroup(this.cursorX, this.cursorY);
        // The tapped point is flipped first and skipped inside the loop, so every stone of the
        // group flips exactly once; marked ends up true if any stone of the group is now marked.
        this.marked[this.cursorX][this.cursorY] = !this.marked[this.cursorX][this.cursorY];
        boolean marked = false;
        for (int i = 0; i < group.size(); ++i) {
            final IntPair intPair = (IntPair)group.elementAt(i);
            if (this.cursorX != intPair.first || this.cursorY != intPair.second) {
                this.marked[intPair.first][intPair.second] = !this.marked[intPair.first][intPair.second];
            }
            if (this.marked[intPair.first][intPair.second]) {
                marked = true;
            }
            if (this.selected[intPair.first][intPair.second]) {
                this.selected[intPair.first][intPair.second] = false;
            }
        }
        // selected is cleared for the whole group and then set only at the tapped point, so each
        // marked group is reported once by its tapped point.
        this.selected[this.cursorX][this.cursorY] = marked;
        LobbyScreen.repaintScreen();
        return;
    }
    else {
        if (LobbyScreen.mySeat != LobbyScreen.selectedIndex) {
            return;
        }
        if (!this.canPlace(x, y)) {
            return;
        }
        final int currentColor2 = this.currentColor();
        // The stone goes on the board before placeMove, because collectGroup looks at the new
        // stone's neighbours to find the opponent groups it captures.
        this.board[x][y] = currentColor2;
        this.placeMove(LobbyScreen.mySeat, x, y);
        // resultid stays 0 for an ordinary move; isKoTaboo returns false, so this path gives 1
        // only if that method changes. A value of 2 tells the server that no legal point is left.
        int n = 0;
        if (this.isKoTaboo(x, y, currentColor2)) {
            n = 1;
        }
        else if (this.boardFull()) {
            n = 2;
        }
        LobbyScreen.selectedIndex = LobbyScreen.nextIndex(LobbyScreen.mySeat);
        // The timer is reset only during play, not while a confirmation is pending (99).
        if (LobbyScreen.gameState <= 102 && LobbyScreen.gameState != 99) {
            LobbyScreen.countdown = WeiqiGame.maxDelay;
            this.countdown2 = LobbyScreen.countdown;
        }
        LobbyScreen.repaintScreen();
        final StringBuffer sb = new StringBuffer();
        sb.append(201);
        sb.append("&x=");
        sb.append(x);
        sb.append("&y=");
        sb.append(y);
        sb.append("&resultid=");
        sb.append(n);
        // The counter is increased before it is appended, so a third move at (3,4) sends
        // "201&x=3&y=4&resultid=0&all_MoveCount=3".
        sb.append("&all_MoveCount=" + ++this.moveCount);
        BaseCanvas.getNetwork().appendPending(sb.toString());
        this.reachedPoints = "";
        BaseCanvas.playSound(0);
    }
}

/**
 * A point is playable when no stone is on it, it lies on the board, and isLegalMove accepts it;
 * the && tests stop at the first one that fails.
 */
public final boolean canPlace(final int n, final int n2) {
    return !this.isOccupied(n, n2) && !this.isOutOfBounds(n, n2) && this.isLegalMove(n, n2);
}

/**
 * Returns true when (n, n2) has no neighbour of colour n3 and exactly one empty neighbour.
 * placeMove uses it after a capture: a lone stone whose only liberty is the point just captured
 * makes that point a ko.
 */
public final boolean isAtariFor(final int n, final int n2, final int n3) {
    final IntPair[] array = { new IntPair(n, n2 - 1), new IntPair(n - 1, n2), new IntPair(n + 1, n2), new IntPair(n, n2 + 1) };
    int n4 = 0;
    for (int i = 0; i < 4; ++i) {
        final IntPair intPair = array[i];
        if (this.isOnBoardPoint(intPair) && this.board[intPair.first][intPair.second] == -1) {
            ++n4;
        }
        else if (this.isOnBoardPoint(intPair) && this.board[intPair.first][intPair.second] == n3) {
            return false;
        }
    }
    // Off-board neighbours and opponent stones add nothing to the count, so a corner point with
    // one empty neighbour and one opponent neighbour also returns true.
    if (n4 == 1) {
        return true;
    }
    return false;
}

/**
 * Decides whether the local player may play at the empty point (x, y). Any empty neighbour makes
 * it legal at once. Otherwise the stone is placed on the board for the test, and the result
 * depends on whether this fills the last liberty of a group and whether the move captures. The
 * board is restored before each return.
 */
public final boolean isLegalMove(final int x, final int y) {
    final int currentColor = this.currentColor();
    final int opponentColor = this.opponentColor();
    final IntPair[] array = { new IntPair(x, y - 1), new IntPair(x - 1, y), new IntPair(x + 1, y), new IntPair(x, y + 1) };
    for (int i = 0; i < 4; ++i) {
        final IntPair intPair = array[i];
        if (this.isOnBoardPoint(intPair) && this.board[intPair.first][intPair.second] == -1) {
            return true;
        }
    }
    this.board[x][y] = currentColor;
    int nearestX = 0;
    int nearestY = 0;
    // The start value is larger than any Manhattan distance on the board, for example 81 against a
    // maximum of 16 on 9×9. If no opponent stone exists, the search stays at (0,0).
    int nearestDistance = WeiqiGame.boardWidth * WeiqiGame.boardHeight;
    for (int j = 0; j < WeiqiGame.boardWidth; ++j) {
        for (int k = 0; k < WeiqiGame.boardHeight; ++k) {
            // Ties keep the first stone found, scanning column by column, because the test uses a
            // strict less-than.
            if (this.board[j][k] == opponentColor && Math.abs(j - x) + Math.abs(k - y) < nearestDistance) {
                nearestX = j;
                nearestY = k;
                nearestDistance = Math.abs(j - x) + Math.abs(k - y);
            }
        }
    }
    // Collects groups next to that opponent stone which are not opponent-coloured and have no
    // liberty.
    final Vector collectGroup = this.collectGroup(nearestX, nearestY, opponentColor, false);
    this.board[x][y] = -1;
    // no own group next to the nearest opponent stone is left without liberties
    if (collectGroup == null) {
        return true;
    }
    // retaking the ko point right away is not allowed
    if (this.koPoint != null && this.koPoint.first == x && this.koPoint.second == y) {
        return false;
    }
    // otherwise the move is legal only if it captures
    this.board[x][y] = currentColor;
    final Vector collectGroup2 = this.collectGroup(x, y, currentColor, false);
    this.board[x][y] = -1;
    return collectGroup2 != null;
}

public final boolean isKoTaboo(final int n, final int n2, final int n3) {
    return false;
}

/**
 * Uses the static board size, so it stays valid after setupBoard replaces the arrays.
 */
private final boolean isOutOfBounds(final int x, final int y) {
    return x >= WeiqiGame.boardWidth || x < 0 || y >= WeiqiGame.boardHeight || y < 0;
}

public final boolean isOccupied(final int x, final int y) {
    // Only the values 1 and 2 count as stones; -1 and any other value count as empty.
    return this.board[x][y] == 1 || this.board[x][y] == 2;
}

/**
 * Handles score-counting requests (command 203).
 */
final void handleRequest(final QueryString queryString) {
    // req=start carries either the server's answer to a count request (ok = 1, 0 or 2) or, without
    // ok, the opponent's own request. req=dp carries the opponent's dead-stone marks, and req=end
    // carries the proposed count result for confirmation.
    final String param = queryString.getParam("req");
    if ("start".equals(param)) {
        if ("1".equals(queryString.getParam("ok"))) {
            // Counting gets a long countdown of 18000, the same value commandAction sets when the
            // local player accepts.
            LobbyScreen.countdown = 18000;
            this.countdown2 = LobbyScreen.countdown;
            LobbyScreen.gameState = 103;
            this.showMessage(LobbyScreen.mySeat, 2, "\u9009\u4e2d\u81ea\u5df2\u7684\u6b7b\u5b50", "\u5f00\u59cb\u70b9\u76ee\uff01", null);
            LobbyScreen.repaintScreen();
            return;
        }
        if ("0".equals(queryString.getParam("ok"))) {
            LobbyScreen.gameState = 102;
            // The bubble goes to seat 1 − mySeat, which is the other player in a two-seat game.
            this.showMessage(1 - LobbyScreen.mySeat, 1, "\u4e0d\u540c\u610f\u70b9\u76ee\uff01", null, null);
            return;
        }
        if ("2".equals(queryString.getParam("ok"))) {
            LobbyScreen.gameState = 103;
            this.showMessage(LobbyScreen.mySeat, 2, "\u5bf9\u5bb6\u4e0d\u540c\u610f\u70b9\u76ee\u7ed3\u679c", "\u91cd\u65b0\u5f00\u59cb\u70b9\u76ee\uff01", null);
            // A rejected count starts over: the hints, marks and selections are all replaced with
            // fresh all-false arrays.
            this.hintMarks = new boolean[WeiqiGame.boardWidth][WeiqiGame.boardHeight];
            this.selected = new boolean[WeiqiGame.boardWidth][WeiqiGame.boardHeight];
            this.marked = new boolean[WeiqiGame.boardWidth][WeiqiGame.boardHeight];
            LobbyScreen.repaintScreen();
            return;
        }
        // The third argument selects dialog action 15 in showConfirm, so the answer is sent as
        // req=start&ok=….
        this.showConfirm("\u8bf7\u6c42\u70b9\u76ee", "\u5bf9\u624b\u8bf7\u6c42\u70b9\u76ee\uff0c\u60a8\u662f\u5426\u540c\u610f\uff1f", "\u8bf7\u6c42\u70b9\u76ee");
        LobbyScreen.gameState = 99;
    }
    else {
        if ("dp".equals(param)) {
            // d has the same "x:y," format that placeStone sends; empty pieces and pieces without
            // exactly two parts are skipped, and off-board points are ignored.
            final String[] splitString = WeiqiGame.splitString(queryString.getParam("d"), ",");
            for (int i = 0; i < splitString.length; ++i) {
                if (splitString[i] != null && !splitString[i].equals("")) {
                    final String[] splitString2 = WeiqiGame.splitString(splitString[i], ":");
                    if (splitString2.length == 2) {
                        final int int1 = Integer.parseInt(splitString2[0]);
                        final int int2 = Integer.parseInt(splitString2[1]);
                        if (this.isOnBoard(int1, int2)) {
                            // getGroup expands each point to every stone of that colour reachable
                            // through empty points, so the whole claimed group is highlighted.
                            final Vector group = this.getGroup(int1, int2);
                            for (int j = 0; group != null && j < group.size(); ++j) {
                                final IntPair intPair = (IntPair)group.elementAt(j);
                                this.hintMarks[intPair.first][intPair.second] = true;
                            }
                        }
                    }
                }
            }
            LobbyScreen.gameState = 104;
            LobbyScreen.repaintScreen();
            // Holds the thread that delivered the message for four seconds after the repaint,
            // which keeps the review screen up before the next message is handled.
            try {
                Thread.sleep(4000L);
                return;
            }
            catch (InterruptedException ex) {
                return;
            }
        }
        if ("end".equals(param)) {
            LobbyScreen.gameState = 99;
            // The server's result text is shown with a question appended, using dialog action 16,
            // so the answer goes back as req=result.
            final String param2 = queryString.getParam("result");
            this.showConfirm("\u70b9\u76ee\u7ed3\u679c", String.valueOf(param2) + "\uff0c\u60a8\u662f\u5426\u540c\u610f\uff1f", "\u70b9\u76ee\u7ed3\u679c");
        }
    }
}

/**
 * Applies a move message (command 201).
 */
private final void onMoveReceived(final QueryString queryString) {
    System.out.println("addd");
    // idx is the seat that moved, and it also decides the colour: seat 0 plays 1 (black), any
    // other seat plays 2.
    final int int1 = Integer.parseInt(queryString.getParam("idx"));
    final int moveX = Integer.parseInt(queryString.getParam("x"));
    final int moveY = Integer.parseInt(queryString.getParam("y"));
    // Off-board coordinates are dropped before lastX and lastY change, so the highlight and the
    // board stay as they were.
    if (!this.isOnBoard(moveX, moveY)) {
        return;
    }
    this.lastX = moveX;
    this.lastY = moveY;
    // Own moves are counted when they are sent in placeStone, so only other seats' moves are
    // counted here.
    if (int1 != LobbyScreen.mySeat) {
        ++this.moveCount;
    }
    final int n = (int1 == 0) ? 1 : 2;
    this.board[this.lastX][this.lastY] = n;
    // The stone is written to the board before placeMove, so the captures are found around it.
    this.placeMove(int1, this.lastX, this.lastY);
    BaseCanvas.playSound(0);
    LobbyScreen.selectedIndex = LobbyScreen.nextIndex(int1);
    LobbyScreen.countdown = WeiqiGame.maxDelay;
    this.countdown2 = LobbyScreen.countdown;
    LobbyScreen.repaintScreen();
}

/**
 * Draws the stone of colour n3 at point (n, n2). Points whose pixel centre falls outside the
 * visible area are skipped, which matters when a compact board is scrolled. In counting states it
 * also draws the mark square.
 */
public final void drawStone(final Graphics graphics, final int n, final int n2, final int n3) {
    final int n4 = WeiqiGame.cellSize * n + WeiqiGame.offsetX;
    final int n5 = WeiqiGame.cellSize * n2 + WeiqiGame.offsetY;
    if (n4 < this.margin - 5 || n5 < this.margin - 5 || n4 >= BaseCanvas.screenWidth - 5 || n5 >= BaseCanvas.screenHeight - 5) {
        return;
    }
    if (n3 == 1) {
        // Black and white use the same sprite sheet and differ only in one argument (0 or 1);
        // drawHints uses 2 for hint marks. The centring uses the image height for both axes.
        LobbyScreen.drawImageClipped(graphics, WeiqiGame.stoneImage, n4 - WeiqiGame.stoneImage.getHeight() / 2, n5 - WeiqiGame.stoneImage.getHeight() / 2, 3, 1, 0, 0);
    }
    if (n3 == 2) {
        LobbyScreen.drawImageClipped(graphics, WeiqiGame.stoneImage, n4 - WeiqiGame.stoneImage.getHeight() / 2, n5 - WeiqiGame.stoneImage.getHeight() / 2, 3, 1, 1, 0);
    }
    // The mark colour is the reverse of the local player's colour (white marks on black stones,
    // black on white), since only own stones can be marked.
    if (LobbyScreen.gameState >= 103) {
        if (this.currentColor() == 1) {
            graphics.setColor(255, 255, 255);
        }
        else if (this.currentColor() == 2) {
            graphics.setColor(0, 0, 0);
        }
        if (this.marked[n][n2]) {
            graphics.fillRect(n4 - 2, n5 - 2, 4, 4);
        }
    }
}

/**
 * Draws one of three result lines and a continue prompt in the screen centre; anchor 17 is
 * HCENTER|TOP. Any other state leaves the first line empty.
 */
final void drawResultText(final Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getDefaultFont());
    String s = "";
    if (LobbyScreen.gameState == -103) {
        s = "\u606d\u559c\uff0c\u60a8\u8d62\u4e86";
    }
    if (LobbyScreen.gameState == -104) {
        s = "\u60a8\u8f93\u4e86\uff0c\u8bf7\u52a0\u6cb9";
    }
    if (LobbyScreen.gameState == -105) {
        s = "\u5e73 \u5c40";
    }
    graphics.drawString(s, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 17);
    graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed...", BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2 + graphics.getFont().getHeight() + 2, 17);
}

/**
 * Shows statusText in a centred frame and then the seat banners; bubbleLineCount is reset first so
 * the banners draw only heads, without speech bubbles.
 */
final void drawTitle(final Graphics graphics) {
    final int w = graphics.getFont().stringWidth(LobbyScreen.statusText) + 4;
    final int h = graphics.getFont().getHeight() + 4;
    final int x = (BaseCanvas.screenWidth - w) / 2;
    final int y = (BaseCanvas.screenHeight - h) / 2;
    LobbyScreen.drawFrame(graphics, x, y, w, h);
    graphics.setColor(0);
    graphics.drawString(LobbyScreen.statusText, x + 2, y + 2, 20);
    if (BaseCanvas.hasPointer) {
        graphics.drawImage(LobbyScreen.menuImage, LobbyScreen.menuX, LobbyScreen.menuY, 20);
    }
    LobbyScreen.bubbleLineCount = 0;
    for (int i = 0; i < GameConfig.mode; ++i) {
        this.drawPlayerBanner(graphics, i);
    }
}

/**
 * Paints one frame: the plain board view when enabled, a title screen in state -2, or else the
 * board background, star points, stones and the overlay for the current state.
 */
public final void paintOverlay(final Graphics graphics) {
    if (this.showingHelp) {
        this.drawDiscBoard(graphics);
        return;
    }
    if (LobbyScreen.gameState == -2) {
        graphics.setColor(10977302);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        this.drawTitle(graphics);
        return;
    }
    if (this.compactBoard) {
        // In compact mode this finds how many cells fit, for example (128 − 11 − 5)/9 = 12. With
        // cursorX = 15 the offset becomes 11 − 3·9 = −16, which scrolls the cursor column back
        // into view.
        final int n = (BaseCanvas.screenWidth - this.margin - 5) / WeiqiGame.cellSize;
        if (this.cursorX > n) {
            WeiqiGame.offsetX = this.margin - (this.cursorX - n) * WeiqiGame.cellSize;
        }
        else {
            WeiqiGame.offsetX = this.margin;
        }
        final int n2 = (BaseCanvas.screenHeight - this.margin - 5) / WeiqiGame.cellSize;
        if (this.cursorY > n2) {
            WeiqiGame.offsetY = this.margin - (this.cursorY - n2) * WeiqiGame.cellSize;
        }
        else {
            WeiqiGame.offsetY = this.margin;
        }
    }
    if (BaseCanvas.screenHeight != 128) {
        graphics.drawImage(WeiqiGame.boardBuffer, 0, 0, 20);
    }
    else {
        this.drawGrid(graphics);
    }
    graphics.setColor(0);
    if (WeiqiGame.boardWidth == 19) {
        for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
            for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
                if (WeiqiGame.offsetX + i * WeiqiGame.cellSize + 1 >= this.margin && WeiqiGame.offsetY + j * WeiqiGame.cellSize + 1 >= this.margin && WeiqiGame.offsetX + i * WeiqiGame.cellSize - 1 <= BaseCanvas.screenWidth - this.margin && WeiqiGame.offsetY + j * WeiqiGame.cellSize - 1 <= BaseCanvas.screenHeight - this.margin && (i == 3 || i == 9 || i == 15) && (j == 3 || j == 9 || j == 15)) {
                    graphics.fillRect(WeiqiGame.offsetX + i * WeiqiGame.cellSize - 1, WeiqiGame.offsetY + j * WeiqiGame.cellSize - 1, 3, 3);
                }
            }
        }
    }
    // The result screens return before drawBoard, so stones, cursor and bubbles are not drawn over
    // the result text.
    if (LobbyScreen.gameState == -103 || LobbyScreen.gameState == -104 || LobbyScreen.gameState == -105) {
        this.drawResultText(graphics);
        return;
    }
    this.drawBoard(graphics);
    this.drawMessage(graphics);
    // The three waiting states (100, 101, 99) each show a centred framed message on top of the
    // board and skip the menu buttons.
    if (LobbyScreen.gameState == 100 || LobbyScreen.gameState == 101 || LobbyScreen.gameState == 99) {
        String s = "";
        if (LobbyScreen.gameState == 100) {
            s = "\u5b8c\u6210\u70b9\u76ee\u8bf7\u7b49\u5f85\u5bf9\u5bb6";
        }
        if (LobbyScreen.gameState == 101) {
            s = "\u7b49\u5f85\u5bf9\u5bb6\u786e\u5b9a\u70b9\u76ee";
        }
        if (LobbyScreen.gameState == 99) {
            s = "\u7b49\u5f85\u5bf9\u5bb6\u54cd\u5e94";
        }
        final int w = graphics.getFont().stringWidth(s) + 4;
        final int h = graphics.getFont().getHeight() + 4;
        final int x = (BaseCanvas.screenWidth - w) / 2;
        final int y = (BaseCanvas.screenHeight - h) / 2;
        LobbyScreen.drawFrame(graphics, x, y, w, h);
        graphics.setColor(0);
        graphics.drawString(s, x + 2, y + 2, 20);
        return;
    }
    if (LobbyScreen.gameState == 60) {
        this.drawButtons(graphics);
    }
}

/**
 * Draws all stones, the compact-mode scroll bars, the cursor box, the last-move box and the status
 * line for states 102, 103 and 104.
 */
final void drawBoard(final Graphics graphics) {
    for (int k = 0; k < WeiqiGame.boardHeight; ++k) {
        for (int l = 0; l < WeiqiGame.boardWidth; ++l) {
            this.drawStone(graphics, l, k, this.board[l][k]);
        }
    }
    if (this.compactBoard) {
        int n3;
        // The scroll tracks start at the screen edge once the board has scrolled, otherwise at the
        // margin; the red thumbs move by −offset from that start.
        if (WeiqiGame.offsetX < 0) {
            n3 = 0;
        }
        else {
            n3 = this.margin;
        }
        int n4;
        if (WeiqiGame.offsetY < 0) {
            n4 = 0;
        }
        else {
            n4 = this.margin;
        }
        graphics.setColor(16777215);
        graphics.drawLine(n3, BaseCanvas.screenHeight - 4, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 4);
        graphics.drawLine(n3, BaseCanvas.screenHeight - 3, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
        graphics.drawLine(BaseCanvas.screenWidth - 4, n4, BaseCanvas.screenWidth - 4, BaseCanvas.screenHeight - 3);
        graphics.drawLine(BaseCanvas.screenWidth - 3, n4, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
        graphics.setColor(16711680);
        graphics.drawRect(n3 - WeiqiGame.offsetX + this.margin, BaseCanvas.screenHeight - 5, BaseCanvas.screenWidth / 2, 3);
        graphics.drawRect(BaseCanvas.screenWidth - 5, n4 - WeiqiGame.offsetY + this.margin, 3, BaseCanvas.screenHeight / 2);
    }
    // The cursor uses the local player's colour (black for seat 0) and the last-move box uses the
    // other one, so the two stay distinguishable.
    graphics.setColor((LobbyScreen.mySeat == 0) ? 0 : 16777215);
    graphics.drawRect(WeiqiGame.offsetX + this.cursorX * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1, WeiqiGame.offsetY + this.cursorY * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1, WeiqiGame.cellSize + 2, WeiqiGame.cellSize + 2);
    // The last-move box is skipped when there is no last move (-1) or when its corner would fall
    // at or above the top-left screen edge after scrolling.
    if (WeiqiGame.offsetX + this.lastX * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1 > 0 && WeiqiGame.offsetY + this.lastY * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1 > 0 && this.lastX >= 0 && this.lastY >= 0) {
        graphics.setColor((LobbyScreen.mySeat == 0) ? 16777215 : 0);
        graphics.drawRect(WeiqiGame.offsetX + this.lastX * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1, WeiqiGame.offsetY + this.lastY * WeiqiGame.cellSize - WeiqiGame.cellSize / 2 - 1, WeiqiGame.cellSize + 1, WeiqiGame.cellSize + 1);
    }
    if (BaseCanvas.hasPointer) {
        graphics.drawImage(LobbyScreen.menuImage, LobbyScreen.menuX, LobbyScreen.menuY, 20);
        graphics.drawImage(this.frameImage, BaseCanvas.screenWidth, LobbyScreen.menuY, 24);
    }
    final String s = (LobbyScreen.mySeat == LobbyScreen.selectedIndex) ? "\u8bf7\u843d\u5b50" : "\u7b49\u5f85\u5bf9\u5bb6\u843d\u5b50";
    String string = "";
    if (LobbyScreen.countdown > 0) {
        string = "[" + String.valueOf(LobbyScreen.countdown) + "]";
    }
    graphics.setColor(16711680);

    if (LobbyScreen.gameState == 102) {
        graphics.drawString(String.valueOf(s) + string, BaseCanvas.screenWidth / 2, 2, 17);
    }
    if (LobbyScreen.gameState == 103) {
        graphics.drawString("\u8bf7\u70b9\u76ee", BaseCanvas.screenWidth / 2, 2, 17);
    }
    if (LobbyScreen.gameState == 104) {
        graphics.drawString("\u5bf9\u5bb6\u70b9\u76ee\u5b8c\u6210,\u8bf7\u68c0\u67e5", BaseCanvas.screenWidth / 2, 2, 17);
        this.drawHints(graphics);
    }
}

private final void drawHints(final Graphics graphics) {
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            if (this.hintMarks[i][j]) {
                final int n = WeiqiGame.cellSize * i + WeiqiGame.offsetX;
                final int n2 = WeiqiGame.cellSize * j + WeiqiGame.offsetY;
                LobbyScreen.drawImageClipped(graphics, WeiqiGame.stoneImage, n - WeiqiGame.stoneImage.getHeight() / 2, n2 - WeiqiGame.stoneImage.getHeight() / 2, 3, 1, 2, 0);
            }
        }
    }
}

/**
 * Draws seat n's head box centred at the bottom for the local seat or at the top for the other
 * seat. When bubble lines exist, it draws a framed bubble sized to the widest line: above the
 * local head or below the other head.
 */
public final void drawPlayerBanner(final Graphics graphics, final int n) {
    if (n < 0) {
        return;
    }
    // Seats with a negative head image are skipped entirely.
    if (LobbyScreen.seatImgs[n] < 0) {
        return;
    }
    int w = 0;
    int n2 = 0;
    int n3 = 0;
    int w2 = 0;
    int n4 = 0;
    int h = 0;
    int n5 = 0;
    int n6 = 0;
    if (LobbyScreen.bubbleLineCount > 0) {
        if (LobbyScreen.bubbleLine1 != null) {
            w2 = graphics.getFont().stringWidth(LobbyScreen.bubbleLine1);
        }
        if (LobbyScreen.bubbleLine2 != null) {
            w2 = Math.max(graphics.getFont().stringWidth(LobbyScreen.bubbleLine2), w2);
        }
        if (LobbyScreen.bubbleLine3 != null) {
            w2 = Math.max(graphics.getFont().stringWidth(LobbyScreen.bubbleLine3), w2);
        }
        w = w2 + 4;
        // The bubble is two pixels padded on each side, for example 3 lines of a 14-pixel font
        // give a height of 46.
        h = graphics.getFont().getHeight() * LobbyScreen.bubbleLineCount + 4;
    }
    int n7;
    int n8;
    int n9;
    int n10;
    if (n == LobbyScreen.mySeat) {
        n7 = (BaseCanvas.screenWidth - LobbyScreen.headW / 8) / 2;
        n8 = BaseCanvas.screenHeight - LobbyScreen.headH - 2;
        n9 = (BaseCanvas.screenWidth - w) / 2;
        n10 = n8 - h;
    }
    else {
        n7 = (BaseCanvas.screenWidth - LobbyScreen.headW / 8) / 2;
        n8 = 0;
        n9 = (BaseCanvas.screenWidth - w) / 2;
        n10 = 0 + LobbyScreen.headH + 2;
    }
    LobbyScreen.drawSeatHeadBox(graphics, n, n7, n8);
    if (LobbyScreen.bubbleLineCount <= 0) {
        return;
    }
    LobbyScreen.drawFrame(graphics, n9, n10, w, h);
    graphics.setColor(0);
    int height = n10 + 2;
    final int n11 = n9 + 2;
    if (LobbyScreen.bubbleLineCount > 0 && LobbyScreen.bubbleLine1 != null) {
        graphics.drawString(LobbyScreen.bubbleLine1, n11, height, 20);
        height += graphics.getFont().getHeight();
    }
    if (LobbyScreen.bubbleLineCount > 1 && LobbyScreen.bubbleLine2 != null) {
        graphics.drawString(LobbyScreen.bubbleLine2, n11, height, 20);
        height += graphics.getFont().getHeight();
    }
    if (LobbyScreen.bubbleLineCount > 2 && LobbyScreen.bubbleLine3 != null) {
        graphics.drawString(LobbyScreen.bubbleLine3, n11, height, 20);
    }
}

/**
 * Handles a tap: it leaves the result screens, opens the lobby menu, toggles the game menu, runs a
 * tapped menu button, or else turns the pixel into a board point and acts on it as FIRE would.
 */
public final void onPointerDrag(final int n, final int n2) {
    if (LobbyScreen.gameState == -103 || LobbyScreen.gameState == -104 || LobbyScreen.gameState == -105) {
        LobbyScreen.gameState = -4;
        BaseCanvas.playSound(2);
        LobbyScreen.repaintScreen();
        return;
    }
    if ((LobbyScreen.gameState >= 102 || LobbyScreen.gameState == -2) && LobbyScreen.inRect(n, n2, LobbyScreen.menuX, LobbyScreen.menuY, LobbyScreen.menuW, LobbyScreen.menuH)) {
        LobbyScreen.openMenu();
        return;
    }
    // The right-hand button toggles menu state 60, saving and restoring gameState the same way as
    // key '1'.
    if (LobbyScreen.gameState >= 60 && LobbyScreen.inRect(n, n2, BaseCanvas.screenWidth - LobbyScreen.menuW, LobbyScreen.menuY, LobbyScreen.menuW, LobbyScreen.menuH)) {
        if (LobbyScreen.gameState == 60) {
            LobbyScreen.gameState = this.savedState;
        }
        else {
            this.savedState = LobbyScreen.gameState;
            LobbyScreen.gameState = 60;
        }
        LobbyScreen.repaintScreen();
        return;
    }
    if (LobbyScreen.gameState == 60) {
        // The hit boxes repeat drawButtons' layout: three buttons side by side, centred
        // horizontally and vertically.
        final int stringWidth = WeiqiGame.buttonWidths[0] + WeiqiGame.buttonWidths[1] + WeiqiGame.buttonWidths[2];
        final int height = WeiqiGame.buttonHeight;
        final int n3 = (BaseCanvas.screenWidth - stringWidth) / 2;
        final int n4 = (BaseCanvas.screenHeight - WeiqiGame.buttonHeight) / 2;
        int n5 = 0;
        for (int i = 0; i < 3; ++i) {
            if (LobbyScreen.inRect(n, n2, n3 + n5, n4, WeiqiGame.buttonWidths[i], height)) {
                this.menuIndex = i;
                // Sends a FIRE action with key '5' (code 53) so the tapped button runs through the
                // same checks as the keypad.
                this.handleKeyAction(53, 8);
                return;
            }
            n5 += WeiqiGame.buttonWidths[i];
        }
    }
    if (LobbyScreen.gameState >= 102) {
        // Adding half a cell rounds to the nearest line; with cellSize 12 and offsetX 12, a tap at
        // x = 47 gives (47 + 6 − 12)/12 = 3.
        final int cursorX = (n + WeiqiGame.cellSize / 2 - WeiqiGame.offsetX) / WeiqiGame.cellSize;
        final int cursorY = (n2 + WeiqiGame.cellSize / 2 - WeiqiGame.offsetY) / WeiqiGame.cellSize;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        if (this.cursorX < WeiqiGame.boardWidth && this.cursorX >= 0 && this.cursorY < WeiqiGame.boardHeight && this.cursorY >= 0) {
            this.placeStone(this.cursorX, this.cursorY);
        }
    }
}

/**
 * Plays the first legal point found, so that a move is made when the timer runs out. It scans
 * points at or after the cursor in both coordinates, then points strictly before it in both.
 * Points in the other two quadrants are not tried, and if nothing is found no move is made.
 */
public final void autoPlay() {
    for (int i = this.cursorX; i < WeiqiGame.boardWidth; ++i) {
        for (int j = this.cursorY; j < WeiqiGame.boardHeight; ++j) {
            if (this.canPlace(i, j)) {
                this.placeStone(i, j);
                return;
            }
        }
    }
    if (this.cursorX > 0 && this.cursorY > 0) {
        for (int k = this.cursorX - 1; k >= 0; --k) {
            for (int l = this.cursorY - 1; l >= 0; --l) {
                if (this.canPlace(k, l)) {
                    this.placeStone(k, l);
                    return;
                }
            }
        }
    }
}

final void drawMessage(final Graphics graphics) {
    // Bubbles appear only in positive states, for a valid seat, while their tick count lasts.
    if (LobbyScreen.gameState <= 0) {
        return;
    }
    if (LobbyScreen.bubbleSeat < 0) {
        return;
    }
    if (LobbyScreen.bubbleTicks <= 0) {
        return;
    }
    this.drawPlayerBanner(graphics, LobbyScreen.bubbleSeat);
}

/**
 * Called periodically: it ages the speech bubble and repaints. When the countdown reaches zero
 * during play on the local player's turn, it plays automatically. A negative countdown, set after
 * the game ends, stops everything after the bubble aging.
 */
public final void onTick() {
    if (LobbyScreen.gameState > 0 && LobbyScreen.bubbleSeat >= 0 && LobbyScreen.bubbleTicks > 0) {
        --LobbyScreen.bubbleTicks;
    }
    if (LobbyScreen.gameState == 104) {
        return;
    }
    if (LobbyScreen.countdown < 0) {
        return;
    }
    if (LobbyScreen.countdown <= 0) {
        // time is up: play a move automatically on the local player's turn
        if (LobbyScreen.gameState != 102) {
            return;
        }
        if (LobbyScreen.mySeat != LobbyScreen.selectedIndex) {
            return;
        }
        this.autoPlay();
    }
    LobbyScreen.repaintScreen();
}

public final boolean isOnBoardPoint(final IntPair intPair) {
    return intPair.first < WeiqiGame.boardWidth && intPair.first >= 0 && intPair.second < WeiqiGame.boardHeight && intPair.second >= 0;
}

public final boolean isOnBoard(final int x, final int y) {
    return x < WeiqiGame.boardWidth && x >= 0 && y < WeiqiGame.boardHeight && y >= 0;
}

/**
 * Depth-first search from a stone through touching stones of the same colour in array. It returns
 * true as soon as one of them has an empty neighbour. When it returns false, visited holds exactly
 * that group, which collectGroup depends on. visited must be cleared before the first call.
 */
public final boolean hasLiberty(final int[][] array, final IntPair intPair) {
    if (this.visited[intPair.first][intPair.second]) {
        return true;
    }
    this.visited[intPair.first][intPair.second] = true;
    final IntPair[] array2 = { new IntPair(intPair.first, intPair.second - 1), new IntPair(intPair.first - 1, intPair.second), new IntPair(intPair.first + 1, intPair.second), new IntPair(intPair.first, intPair.second + 1) };
    for (int i = 0; i < 4; ++i) {
        final IntPair intPair2 = array2[i];
        if (this.isOnBoardPoint(intPair2) && array[intPair2.first][intPair2.second] == -1) {
            return true;
        }
    }
    for (int j = 0; j < 4; ++j) {
        final IntPair intPair3 = array2[j];
        if (this.isOnBoardPoint(intPair3) && !this.visited[intPair3.first][intPair3.second] && array[intPair3.first][intPair3.second] == array[intPair.first][intPair.second] && this.hasLiberty(array, intPair3)) {
            return true;
        }
    }
    return false;
}

/**
 * 1=black, 2=white
 */
public final int currentColor() {
    int n;
    if (LobbyScreen.mySeat == 0) {
        n = 1;
    }
    else {
        n = 2;
    }
    return n;
}

public final int opponentColor() {
    int n;
    if (LobbyScreen.mySeat == 1) {
        n = 1;
    }
    else {
        n = 2;
    }
    return n;
}
public final void clearVisited() {
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            if (this.visited[i][j]) {
                this.visited[i][j] = false;
            }
        }
    }
}

public final void noteRemoval(final int n, final int n2) {
    final IntPair intPair = new IntPair(n, n2);
}

/**
 * For each of the four neighbours of (n, n2) holding a stone other than colour n3, checks whether
 * its group has no liberty and adds every point of that group to the result. When b is true it
 * also removes those stones at once. Returns null when no such group exists. The caller must
 * already have set the point (n, n2) as it wants it.
 */
public final Vector collectGroup(final int n, final int n2, final int n3, final boolean b) {
    final IntPair[] array = { new IntPair(n, n2 - 1), new IntPair(n - 1, n2), new IntPair(n + 1, n2), new IntPair(n, n2 + 1) };
    final Vector<IntPair> vector = new Vector<IntPair>();
    for (int i = 0; i < 4; ++i) {
        // visited is cleared for each neighbour, so a group found through one neighbour is not
        // reused for the next; contains then drops points already listed.
        this.clearVisited();
        final IntPair intPair = array[i];
        if (this.isOnBoardPoint(intPair) && this.board[intPair.first][intPair.second] != -1 && this.board[intPair.first][intPair.second] != n3 && !this.hasLiberty(this.board, intPair)) {
            for (int j = 0; j < WeiqiGame.boardWidth; ++j) {
                for (int k = 0; k < WeiqiGame.boardHeight; ++k) {
                    if (this.visited[j][k]) {
                        final IntPair intPair2 = new IntPair(j, k);
                        if (!vector.contains(intPair2)) {
                            vector.addElement(intPair2);
                            this.reachedPoints = this.reachedPoints + j + ":" + k + ",";
                        }
                        if (b) {
                            // Removing during the scan means a neighbour belonging to an already
                            // captured group is now empty and is skipped in later passes.
                            this.board[j][k] = -1;
                            this.noteRemoval(j, k);
                        }
                    }
                }
            }
        }
    }
    if (vector.size() > 0) {
        return vector;
    }
    return null;
}

/**
 * Empties each listed point; a null list, meaning no capture, does nothing.
 */
public final void removeStones(final Vector vector) {
    if (vector == null) {
        return;
    }
    for (int i = 0; i < vector.size(); ++i) {
        final IntPair intPair = (IntPair)vector.elementAt(i);
        this.clearStone(intPair.first, intPair.second);
    }
    System.out.println("remove chess Point");
}

public final void clearStone(final int x, final int y) {
    this.board[x][y] = -1;
    final IntPair intPair = new IntPair(x, y);
}

/**
 * Applies seat i's move at (n, n2): the stone must already be on the board. It removes the
 * captured groups, records them in captureHistory (null when none) and adds them to the seat's
 * capture count. It then sets or clears the ko point. It is synchronized because both key handling
 * and incoming messages call it.
 */
public final synchronized void placeMove(final int i, final int n, final int n2) {
    final int n3 = (i == 0) ? 1 : 2;
    final Vector collectGroup = this.collectGroup(n, n2, n3, true);
    this.captureHistory.addElement(collectGroup);
    this.removeStones(collectGroup);
    this.koPoint = null;
    if (collectGroup != null) {
        this.capturedCount[i] += collectGroup.size();
        // A ko point is set only when an opponent's move captures exactly one stone and the
        // capturing stone is left with that single liberty, so only the local player is kept from
        // retaking at once.
        if (collectGroup.size() == 1 && i != LobbyScreen.mySeat) {
            final IntPair intPair = (IntPair)collectGroup.firstElement();
            if (this.isAtariFor(n, n2, n3)) {
                this.koPoint = intPair;
            }
        }
    }
}

/**
 * Returns all stones of the colour at (n, n2) that can be reached from it through other stones of
 * that colour or through empty points, or null for an empty point. The counting phase uses this to
 * mark or highlight a whole group.
 */
public final Vector getGroup(final int n, final int n2) {
    if (this.board[n][n2] == -1) {
        return null;
    }
    this.clearVisited();
    this.floodFill((byte)n, (byte)n2, this.board[n][n2]);
    final Vector<IntPair> vector = new Vector<IntPair>();
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            if (this.visited[i][j] && this.board[i][j] != -1) {
                this.noteRemoval(i, j);
                vector.addElement(new IntPair(i, j));
            }
        }
    }
    if (vector.size() > 0) {
        return vector;
    }
    return null;
}
public final void showMessage(final int bubbleSeat, final int bubbleLineCount, final String bubbleLine1, final String bubbleLine2, final String bubbleLine3) {
    LobbyScreen.showBubble(bubbleSeat, bubbleLineCount, bubbleLine1, bubbleLine2, bubbleLine3);
    LobbyScreen.repaintScreen();
}

public final void showConfirm(final String s, final String s2, final String s3) {
    // The third argument chooses the dialog action: the count-request literal gives action 15 and
    // the count-result literal gives 16. Any other value shows no dialog.
    if (s3.equals("\u8bf7\u6c42\u70b9\u76ee")) {
        this.showDialog(s, "\u786e\u8ba4", "\u53d6\u6d88", s2, 15);
    }
    else if (s3.equals("\u70b9\u76ee\u7ed3\u679c")) {
        this.showDialog(s, "\u786e\u8ba4", "\u53d6\u6d88", s2, 16);
    }
}

public final boolean canExit() {
    return true;
}

/**
 * Dispatches a server message by its command number.
 */
public final void onCustom(final QueryString queryString) {
    // Commands: 203 counting requests, 205 game result, 201 move, 202 pass, 25 full state resync;
    // 204 and unknown commands are ignored.
    final int status = queryString.getStatus();
    switch (status) {
        case 203: {
            this.handleRequest(queryString);
            break;
        }
        case 205: {
            this.onMoveResult(queryString);
            break;
        }
        case 201: {
            this.onMoveReceived(queryString);
            break;
        }
        case 202: {
            this.onPass(queryString);
            break;
        }
        case 25: {
            this.onStateSync(queryString);
            break;
        }
        case 204: {
            break;
        }
    }
}

/**
 * Restores a game in progress from a state message (command 25).
 */
private final void onStateSync(final QueryString queryString) {
    final int width = queryString.getIntParam("X");
    final int height = queryString.getIntParam("Y");
    if (width <= 0 || height <= 0) {
        return;
    }
    WeiqiGame.boardWidth = width;
    WeiqiGame.boardHeight = height;
    this.setupBoard();
    this.moveCount = queryString.getIntParam("all_MoveCount");
    WeiqiGame.maxDelay = queryString.getIntParam("ChuPaiMaxDelay");
    this.dealer = Integer.parseInt(queryString.getParam("zhuang"));
    LobbyScreen.selectedIndex = this.dealer;
    final int curStageNo = Integer.parseInt(queryString.getParam("curstageno"));
    LobbyScreen.gameState = 102;
    LobbyScreen.countdown = WeiqiGame.maxDelay;
    this.countdown2 = LobbyScreen.countdown;
    // This replaces the 102 set just above, so a resync can resume directly in counting or a
    // waiting state.
    LobbyScreen.gameState = queryString.getIntParam("CurClientState");
    LobbyScreen.selectedIndex = queryString.getIntParam("CurwhosTurn");
    LobbyScreen.mySeat = queryString.getIntParam("myTurn");
    // l holds ";"-separated "x:y:colour" entries, for example "3:4:1;15:15:2" puts black on (3,4)
    // and white on (15,15). Short entries and off-board points are skipped, and the colour is
    // stored as received.
    final String[] splitString = WeiqiGame.splitString(queryString.getParam("l"), ";");
    for (int i = 0; i < splitString.length; ++i) {
        final String[] splitString2 = WeiqiGame.splitString(splitString[i], ":");
        if (splitString2.length < 3) {
            continue;
        }
        final int int1 = Integer.parseInt(splitString2[0]);
        final int int2 = Integer.parseInt(splitString2[1]);
        final int int3 = Integer.parseInt(splitString2[2]);
        if (this.isOnBoard(int1, int2)) {
            this.board[int1][int2] = int3;
        }
    }
    LobbyScreen.repaintScreen();
}

/**
 * Game result (command 205).
 */
private final void onMoveResult(final QueryString queryString) {
    final int int1 = Integer.parseInt(queryString.getParam("idx"));
    final int int2 = Integer.parseInt(queryString.getParam("resultid"));
    LobbyScreen.selectedIndex = -1;
    LobbyScreen.updateScores(queryString);
    BaseCanvas.playSound(0);
    if (int2 == 1) {
        if (LobbyScreen.mySeat == int1) {
            LobbyScreen.gameState = -103;
        }
        else {
            LobbyScreen.gameState = -104;
        }
    }
    else if (int2 == 2) {
        LobbyScreen.gameState = -105;
    }
    // A countdown of -1 makes onTick stop timing, so no automatic move can follow the end of the
    // game.
    LobbyScreen.countdown = -1;
    this.countdown2 = LobbyScreen.countdown;
    LobbyScreen.repaintScreen();
}

public static final String[] splitString(final String s, final String s2) {
    final Vector<String> vector = new Vector<String>();
    splitInto(vector, s, s2);
    final String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
}

/**
 * Splits s on the delimiter s2 into vector and drops empty pieces; null or empty s gives an empty
 * vector. For example, "5:1,2:3," split on "," gives ["5:1", "2:3"], and "a,,b" gives ["a", "b"].
 */
public static final void splitInto(final Vector vector, final String s, final String s2) {
    vector.removeAllElements();
    if (s == null || s.length() == 0) {
        return;
    }
    final int length = s2.length();
    int indexOf = 0;
    int i = 0;
    while (i < s.length()) {
        indexOf = s.indexOf(s2, indexOf);
        if (indexOf == -1) {
            final String substring = s.substring(i);
            if (substring.length() > 0) {
                vector.addElement(substring);
                return;
            }
            return;
        }
        else {
            if (indexOf > 0) {
                final String substring2 = s.substring(i, indexOf);
                if (substring2.length() > 0) {
                    vector.addElement(substring2);
                }
            }
            // Jumping past the whole delimiter allows delimiters longer than one character; the
            // next search starts where the next piece begins.
            indexOf = (i = indexOf + length);
        }
    }
}

/**
 * Handles a pass (command 202).
 */
private final void onPass(final QueryString queryString) {
    // The seat after the passing seat gets the turn and a fresh countdown; the bubble is shown for
    // the other seat of a two-seat table.
    final int int1 = Integer.parseInt(queryString.getParam("idx"));
    LobbyScreen.selectedIndex = LobbyScreen.nextIndex(int1);
    LobbyScreen.countdown = WeiqiGame.maxDelay;
    this.countdown2 = LobbyScreen.countdown;
    this.showMessage(1 - LobbyScreen.mySeat, 1, "pass\uff01", null, null);
    LobbyScreen.repaintScreen();
}

/**
 * Draws the three menu buttons from one strip image, clipped to each button, with an arrow above
 * the selected one. The image holds two copies of the strip side by side; drawing it n pixels
 * further left shows the second copy.
 */
private final void drawButtons(final Graphics graphics) {
    final int n = WeiqiGame.buttonWidths[0] + WeiqiGame.buttonWidths[1] + WeiqiGame.buttonWidths[2];
    final int n2 = (BaseCanvas.screenWidth - n) / 2;
    final int n3 = (BaseCanvas.screenHeight - WeiqiGame.buttonHeight) / 2;
    int n4 = 0;
    for (int i = 0; i < 3; ++i) {
        if (i == this.menuIndex) {
            graphics.drawImage(WeiqiGame.arrowImage, n2 + n4 + WeiqiGame.buttonWidths[i] / 2 - WeiqiGame.arrowImage.getWidth() / 2, n3 - WeiqiGame.arrowImage.getHeight() - 2, 20);
        }
        graphics.setClip(n2 + n4, n3, WeiqiGame.buttonWidths[i], WeiqiGame.buttonHeight);
        // Button 1 (submit count) uses the first copy only while savedState is 103 or 104; buttons
        // 0 and 2 use it only while savedState is 102. These match the conditions under which FIRE
        // acts on each button. For example, 45 + 45 + 29 = 119 pixels centres at x = 60 on a
        // 240-wide screen.
        if (this.savedState == 103 || this.savedState == 104 || i != 1) {
            if (this.savedState != 102 && (i == 0 || i == 2)) {
                graphics.drawImage(WeiqiGame.menuImage2, n2 - n, n3, 20);
            }
            else {
                graphics.drawImage(WeiqiGame.menuImage2, n2, n3, 20);
            }
        }
        else {
            graphics.drawImage(WeiqiGame.menuImage2, n2 - n, n3, 20);
        }
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        n4 += WeiqiGame.buttonWidths[i];
    }
}

/**
 * Iterative flood fill that uses the Vector as a stack. It marks in visited every point reachable
 * from (b, b2) through empty points or stones of colour n. Points are marked when pushed, so none
 * is pushed twice. Coordinates travel as bytes, which holds for boards up to 127 points wide.
 */
private final void floodFill(final byte b, final byte b2, final int n) {
    final Vector<IntPair> vector = new Vector<IntPair>();
    vector.addElement(new IntPair(b, b2));
    while (!vector.isEmpty()) {
        final IntPair intPair = (IntPair)vector.lastElement();
        vector.removeElementAt(vector.size() - 1);
        this.visited[intPair.first][intPair.second] = true;
        if (this.isOnBoard(intPair.first, intPair.second - 1) && !this.visited[intPair.first][intPair.second - 1] && (this.board[intPair.first][intPair.second - 1] == -1 || this.board[intPair.first][intPair.second - 1] == n)) {
            this.visited[intPair.first][intPair.second - 1] = true;
            vector.addElement(new IntPair(intPair.first, intPair.second - 1));
        }
        if (this.isOnBoard(intPair.first, intPair.second + 1) && !this.visited[intPair.first][intPair.second + 1] && (this.board[intPair.first][intPair.second + 1] == -1 || this.board[intPair.first][intPair.second + 1] == n)) {
            this.visited[intPair.first][intPair.second + 1] = true;
            vector.addElement(new IntPair(intPair.first, intPair.second + 1));
        }
        if (this.isOnBoard(intPair.first - 1, intPair.second) && !this.visited[intPair.first - 1][intPair.second] && (this.board[intPair.first - 1][intPair.second] == -1 || this.board[intPair.first - 1][intPair.second] == n)) {
            this.visited[intPair.first - 1][intPair.second] = true;
            vector.addElement(new IntPair(intPair.first - 1, intPair.second));
        }
        if (this.isOnBoard(intPair.first + 1, intPair.second) && !this.visited[intPair.first + 1][intPair.second] && (this.board[intPair.first + 1][intPair.second] == -1 || this.board[intPair.first + 1][intPair.second] == n)) {
            this.visited[intPair.first + 1][intPair.second] = true;
            vector.addElement(new IntPair(intPair.first + 1, intPair.second));
        }
    }
}

/**
 * Plain board view for key '3': it fits the whole board into the shorter screen side, with cell
 * size min(width, height)/boardWidth. Grid squares are shifted by half a cell so the filled
 * circles sit on the intersections. For example, 240×320 with 19 points gives 12-pixel cells and a
 * left edge of (240 − 228)/2 = 6.
 */
private final void drawDiscBoard(final Graphics graphics) {
    final int n = 10977302;
    graphics.setColor(n);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    final int n2 = (BaseCanvas.screenWidth > BaseCanvas.screenHeight) ? BaseCanvas.screenHeight : BaseCanvas.screenWidth;
    final int n3 = n2 / WeiqiGame.boardWidth;
    final int n4 = n3 / 2;
    final int n5 = (BaseCanvas.screenWidth - n3 * WeiqiGame.boardWidth) / 2;
    final int n6 = (BaseCanvas.screenHeight - n3 * WeiqiGame.boardHeight) / 2;
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            if (i + 1 < WeiqiGame.boardWidth && j + 1 < WeiqiGame.boardHeight) {
                graphics.setColor(0);
                graphics.drawRect(n5 + n4 + i * n3, n6 + n4 + j * n3, n3, n3);
            }
            if (this.board[i][j] == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillArc(n5 + i * n3, n6 + j * n3, n3, n3, 0, 360);
            }
            if (this.board[i][j] == 2) {
                graphics.setColor(255, 255, 255);
                graphics.fillArc(n5 + i * n3, n6 + j * n3, n3, n3, 0, 360);
            }
        }
    }
}

/**
 * Shows a MIDP Form with the message and optional OK (type 4) and BACK (type 2) commands. The
 * action number is kept for commandAction. Nothing happens if a Form is already on screen, so
 * dialogs do not stack.
 */
public final void showDialog(final String s, final String s2, final String s3, final String s4, final int pendingAction) {
    if (GameMidlet.display.getCurrent().getClass().getName().indexOf("Form") > -1) {
        return;
    }
    this.pendingAction = pendingAction;
    final Form current =new Form(s);
    current.append(new StringItem(null, s4));
    if (s2 != null) {
        current.addCommand(new Command(s2, 4, 1));
    }
    if (s3 != null) {
        current.addCommand(new Command(s3, 2, 1));
    }
    current.setCommandListener(this);
    GameMidlet.display.setCurrent(current);
}

/**
 * Answers the open dialog: OK sends ok=1 and anything else ok=0, to req=start for action 15 or
 * req=result for action 16. The dialog is then closed in every case.
 */
public final void commandAction(final Command command, final Displayable displayable) {
    final int commandType = command.getCommandType();
    if (this.pendingAction == 15) {
        BaseCanvas.getNetwork().appendPending("203&req=start&ok=" + ((commandType == 4) ? "1" : "0"));
        // Accepting a count request starts the long counting timer locally, matching what
        // handleRequest sets when the server confirms.
        if (commandType == 4) {
            LobbyScreen.countdown = 18000;
            this.countdown2 = LobbyScreen.countdown;
        }
    }
    else if (this.pendingAction == 16) {
        BaseCanvas.getNetwork().appendPending("203&req=result&ok=" + ((commandType == 4) ? "1" : "0"));
    }
    LobbyScreen.closeDialog(true);
}

/**
 * Returns moveCount at most once per 10 units of countdown while it is the other seat's turn
 * during play, and 0 otherwise. Resetting countdown2 starts the next interval.
 */
public final int getTableIndex() {
    if (LobbyScreen.selectedIndex != -1 && LobbyScreen.selectedIndex != LobbyScreen.mySeat && this.countdown2 - LobbyScreen.countdown >= 10 && LobbyScreen.gameState == 102) {
        this.countdown2 = LobbyScreen.countdown;
        return this.moveCount;
    }
    return 0;
}

/**
 * Releases the images and per-game containers; onShow and setupBoard recreate them before the next
 * game.
 */
public final void onHide() {
    this.frameImage = null;
    WeiqiGame.stoneImage = null;
    WeiqiGame.boardBuffer = null;
    this.captureHistory = null;
    this.capturedCount = null;
}

/**
 * Paints the board background, four nested border rectangles and the grid into boardBuffer, using
 * the current cellSize and offsets. The squares lie between adjacent lines, so the last row and
 * column of points add none. Squares that would cross the 5-pixel inner border are left out.
 */
public final void buildBoardImage() {
    Graphics graphics = WeiqiGame.boardBuffer.getGraphics();
    graphics.setColor(10977302);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    graphics.setColor(13811330);
    graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
    graphics.setColor(11113075);
    graphics.drawRect(1, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
    graphics.setColor(15648133);
    graphics.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
    graphics.setColor(15648133);
    graphics.drawRect(3, 3, BaseCanvas.screenWidth - 7, BaseCanvas.screenHeight - 7);
    for (int i = 0; i < WeiqiGame.boardWidth; ++i) {
        for (int j = 0; j < WeiqiGame.boardHeight; ++j) {
            final int n = WeiqiGame.cellSize * i + WeiqiGame.offsetX;
            final int n2 = WeiqiGame.cellSize * j + WeiqiGame.offsetY;
            if (n + WeiqiGame.cellSize <= BaseCanvas.screenWidth - 5 && n2 + WeiqiGame.cellSize <= BaseCanvas.screenHeight - 5 && i < WeiqiGame.boardWidth - 1 && j < WeiqiGame.boardHeight - 1) {
                graphics.setColor(0, 0, 0);
                graphics.drawRect(n, n2, WeiqiGame.cellSize, WeiqiGame.cellSize);
            }
        }
    }
}

/**
 * Per-frame grid for 128-pixel-high screens, always anchored at the margin. The number of cells
 * drawn is (shorter side − margin − 5)/cellSize, capped at boardWidth − 1; on 128×128 this is
 * 112/9 = 12, so 13 lines are drawn each way.
 */
public final void drawGrid(final Graphics graphics) {
    graphics.setColor(10977302);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    graphics.setColor(13811330);
    graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
    graphics.setColor(11113075);
    graphics.drawRect(1, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
    graphics.setColor(15648133);
    graphics.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
    graphics.setColor(15648133);
    graphics.drawRect(3, 3, BaseCanvas.screenWidth - 7, BaseCanvas.screenHeight - 7);
    graphics.setColor(0);
    int n = BaseCanvas.screenWidth;
    if (BaseCanvas.screenHeight < BaseCanvas.screenWidth) {
        n = BaseCanvas.screenHeight;
    }
    final int n2 = (n - this.margin - 5) / WeiqiGame.cellSize;
    int boardWidth;
    if (n2 >= WeiqiGame.boardWidth - 1) {
        boardWidth = WeiqiGame.boardWidth - 1;
    }
    else {
        boardWidth = n2;
    }
    for (int i = 0; i <= boardWidth; ++i) {
        graphics.drawLine(this.margin, this.margin + WeiqiGame.cellSize * i, this.margin + boardWidth * WeiqiGame.cellSize, this.margin + WeiqiGame.cellSize * i);
    }
    for (int j = 0; j <= boardWidth; ++j) {
        graphics.drawLine(this.margin + WeiqiGame.cellSize * j, this.margin, this.margin + WeiqiGame.cellSize * j, this.margin + boardWidth * WeiqiGame.cellSize);
    }
}
/**
 * Dialog action waiting for an answer: 15 for a count request, 16 for a count result.
 */
int pendingAction;

static {
    // Defaults for a 9×9 board and a 60-second move timer until the server sends the real values;
    // button widths and height match menuImage2.
    WeiqiGame.cellSize = 9;
    WeiqiGame.offsetX = 3;
    WeiqiGame.offsetY = 3;
    WeiqiGame.boardWidth = 9;
    WeiqiGame.boardHeight = 9;
    WeiqiGame.maxDelay = 60;
    WeiqiGame.buttonWidths = new int[] { 45, 45, 29 };
    WeiqiGame.buttonHeight = 18;
}
}
