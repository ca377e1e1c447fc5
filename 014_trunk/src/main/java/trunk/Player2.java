/*
 * Moves the player one grid cell at a time on the screen's tileMap, pushing a box when one is
 * directly ahead and the cell beyond it is free. step ties the pieces together. isBlocked checks
 * for a wall (tile 0) and findWalkerAt looks for a box. Walker.canMove and move push the box,
 * advance moves the player, and a solved level is flagged on the screen. The screen's undo state
 * is saved before each push, and paint picks a sprite cell from the facing direction.
 */
package trunk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 {

    GameScreen2 screen;
    int col;
    int row;
    int cellHeight;
    int cellWidth;
    Image image;
    char direction;
    int frame = 0;
    Walker target;

    public Player2(GameScreen2 screen, Image image) {

        this.screen = screen;
        this.image = image;
        this.cellWidth = 20;
        this.cellHeight = 20;
        direction = 'E';
    }

    /**
     * Grid coordinates, not pixels; paint converts them using 20-pixel cells.
     */
    public void setPosition(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /**
     * 0 is E, 1 is W, 2 is S and 3 is N; any other value keeps the current facing.
     */
    public void setDirection(int direction) {
        if (direction == 0) {
            this.direction = 'E';
        } else if (direction == 1) {
            this.direction = 'W';
        } else if (direction == 2) {
            this.direction = 'S';
        } else if (direction == 3) {
            this.direction = 'N';
        }

    }

    /**
     * Keeps at most 50 undo entries. When the stack is full, the oldest entry of both parallel
     * vectors is dropped before saving.
     */
    public void recordStep() {
        if (screen.undoStack.size() < 50) {
            screen.saveUndo();
        } else {
            screen.undoStack.removeElementAt(0);
            screen.undoPositions.removeElementAt(0);
            screen.saveUndo();
        }
    }

    // 向指定方向走一步，前面有箱子时尝试推动
    public void step(char direction) {
        // The facing changes even when the move is blocked.
        this.direction = direction;
        if (!isBlocked(direction)) {//如果前面没有墙 否则什么都不做
            target = findWalkerAt(direction);// 前面有箱子则返回箱子对象 否则返回空
            if (target == null) { // 前面没有箱子
                advance(direction); //向前走
            } else // 前面有箱子
            {
                if (target.canMove(direction) == true) {//箱子能动
                    // Undo is saved only for pushes, and before either piece moves, so the entry
                    // holds the earlier layout.
                    recordStep();
                    target.move(direction);
                    advance(direction);
                }
            }

            // Checked after every attempt that a wall does not block, including a push the box
            // refused.
            if (screen.isLevelSolved()) {
                screen.levelSolvedPending = true;
                screen.solvedTime = System.currentTimeMillis();
            }
        }
    }

    // 简单移动
    public void advance(char dir) {
        if (dir == 'E') {
            col++;
        } else if (dir == 'W') {
            col--;
        } else if (dir == 'N') {
            row--;
        } else if (dir == 'S') {
            row++;
        }
    }

    // 判断是否有墙
    public boolean isBlocked(char dir) {
        if (dir == 'E') {
            // Reads the neighbouring cell, so the player must not stand on the map edge or the
            // index falls outside tileMap.
            if (screen.tileMap[row][col + 1] == 0) {
                return true;
            }
        } else if (dir == 'W') {
            if (screen.tileMap[row][col - 1] == 0) {
                return true;
            }
        } else if (dir == 'N') {
            if (screen.tileMap[row - 1][col] == 0) {
                return true;
            }
        } else if (dir == 'S') {
            if (screen.tileMap[row + 1][col] == 0) {
                return true;
            }
        }
        return false;
    }

    //查找要移动的箱子，如果没有箱子则返回空
    public Walker findWalkerAt(char dir) {
        if (dir == 'E') {
            // Returns the first of the boxCount boxes found on the neighbouring cell, or null if
            // there is none.
            for (int i = 0; i < screen.boxCount; i++) {
                if (screen.boxes[i].col == this.col + 1 && screen.boxes[i].row == this.row) {
                    return screen.boxes[i];
                }
            }
        } else if (dir == 'W') {
            for (int i = 0; i < screen.boxCount; i++) {
                if (screen.boxes[i].col == this.col - 1 && screen.boxes[i].row == this.row) {
                    return screen.boxes[i];
                }
            }
        } else if (dir == 'N') {
            for (int i = 0; i < screen.boxCount; i++) {
                if (screen.boxes[i].col == this.col && screen.boxes[i].row == this.row - 1) {
                    return screen.boxes[i];
                }
            }
        } else if (dir == 'S') {
            for (int i = 0; i < screen.boxCount; i++) {
                if (screen.boxes[i].col == this.col && screen.boxes[i].row == this.row + 1) {
                    return screen.boxes[i];
                }
            }
        }
        return null;
    }

    public void paint(Graphics g) {
        if (direction == 'E') {
            // Each facing starts its own block in the strip (S at 0, N at 40, E at 80, W at 120),
            // and frame selects a 20-pixel cell within that block. Screen x is col*20 minus
            // viewCol*scrollStepX; for example, col 7, viewCol 2 and scrollStepX 20 give x = 100.
            screen.drawImageRegion(g, image, 80 + frame * 20, 0, 20, 20, this.col * 20 - screen.viewCol * screen.scrollStepX, this.row * 20 - screen.viewRow * screen.scrollStepY, 'A');
        } else if (direction == 'W') {
            screen.drawImageRegion(g, image, 120 + frame * 20, 0, 20, 20, this.col * 20 - screen.viewCol * screen.scrollStepX, this.row * 20 - screen.viewRow * screen.scrollStepY, 'A');
        } else if (direction == 'N') {
            screen.drawImageRegion(g, image, 40 + frame * 20, 0, 20, 20, this.col * 20 - screen.viewCol * screen.scrollStepX, this.row * 20 - screen.viewRow * screen.scrollStepY, 'A');
        } else if (direction == 'S') {
            screen.drawImageRegion(g, image, 0 + frame * 20, 0, 20, 20, this.col * 20 - screen.viewCol * screen.scrollStepX, this.row * 20 - screen.viewRow * screen.scrollStepY, 'A');
        }
    }
}
