/*
 * A box on the grid. It can be pushed one cell if the target is neither a wall (tile 0) nor
 * another box. It records whether it now stands on a tile of value 2, so paint can draw the second
 * image cell. Until setPosition is called it is in STATE_NONE, and paint draws nothing.
 */
package trunk;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker {

    static final int STATE_NORMAL = 0;
    static final int STATE_MOVED = 1;
    static final int STATE_NONE = 2;
    GameScreen2 screen;
    int col;
    int row;
    int state;
    Image image;

    public Walker(GameScreen2 screen, Image image) {

        this.screen = screen;
        this.image = image;
        state = STATE_NONE;

    }

    public void setPosition(int col, int row) {

        this.col = col;
        this.row = row;
        // Placement always marks the box normal, whatever tile it sits on.
        state = STATE_NORMAL;
    }

    public boolean canMove(char direction) {
        if (direction == 'E') {
            // The wall is checked before other boxes; either one refuses the push.
            if (screen.tileMap[row][col + 1] == 0) {
                return false;
            } else if (screen.isBoxAt(col + 1, row)) {
                return false;
            } else {
                return true;
            }

        } else if (direction == 'W') {
            if (screen.tileMap[row][col - 1] == 0) {
                return false;
            } else if (screen.isBoxAt(col - 1, row)) {
                return false;
            } else {
                return true;
            }

        } else if (direction == 'N') {
            if (screen.tileMap[row - 1][col] == 0) {
                return false;
            } else if (screen.isBoxAt(col, row - 1)) {
                return false;
            } else {
                return true;
            }
        } else if (direction == 'S') {
            if (screen.tileMap[row + 1][col] == 0) {
                return false;
            } else if (screen.isBoxAt(col, row + 1)) {
                return false;
            } else {
                return true;
            }
        }
        // An unknown direction letter never moves.
        return false;
    }

    public void move(char direction) {
        if (direction == 'E') {
            col++;
        } else if (direction == 'W') {
            col--;
        } else if (direction == 'N') {
            row--;
        } else if (direction == 'S') {
            row++;
        }
        // The state follows the tile at the new cell, so moving off a tile of value 2 returns the
        // box to normal.
        if (screen.tileMap[row][col] == 2) {
            state = STATE_MOVED;
        } else {
            state = STATE_NORMAL;
        }
    }

    public void paint(Graphics g) {
        if (state == STATE_NORMAL) {
            // The normal state uses the image cell at x 0 and the moved state the cell at x 20.
            // The position uses the same view offset as Player2.
            screen.drawImageRegion(g, image, 0, 0, 20, 20,
                    col * 20 - screen.viewCol * screen.scrollStepX,
                    row * 20 - screen.viewRow * screen.scrollStepY,
                    'A');
        } else if (state == STATE_MOVED) {
            screen.drawImageRegion(g, image, 20, 0, 20, 20,
                    col * 20 - screen.viewCol * screen.scrollStepX,
                    row * 20 - screen.viewRow * screen.scrollStepY,
                    'A');
        }
    }
}
