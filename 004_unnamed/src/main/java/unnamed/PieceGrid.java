/*
 * Menu of a fixed number of `CardSprite` cells. The up and down keys move focus between columns by
 * matching each cell's `mode`, which packs the column in the high 16 bits and the row in the low
 * 16. At the first or last column, the key passes -8 to `keyPressed` and the listener gets 1050
 * for up or 1051 for down. All other events go to `Menu`.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PieceGrid
        extends Menu {

        public short maxCol;
	public int gridWidth;
        public CardSprite[] cells;

        public PieceGrid(Bounds Bounds,int size) {
                super(Bounds);

		maxCol = 1;
		// Left and right move along the cells; fireEvent handles up and down itself.
		flags |= 0x20000;
                cells = new CardSprite[size];
                for(int i = 0;i < size;++i) {
                        cells[i] = new CardSprite(null);
                        append(cells[i]);
                }
        }

        public final void hideCells() {
                for(int i = cells.length - 1;i >= 0;--i)
			cells[i].setFaceUp(false);
        }

        /**
         * Writes the cells back into the child slots in order, then invalidates so that the layout
         * is redone.
         */
        public final void linkCells() {
		for(int i = 0;i < cells.length;++i)
			super.children[i] = cells[i];
                invalidate();
        }

        /**
         * The focused cell is painted a second time after all children so it ends up on top of its
         * neighbours.
         */
        public final void paint(Graphics g) {
                super.paint(g);

                Widget w = getFocused();
                if(w != null)
                     w.paint(g);
        }

	public final void fireEvent(int eventType) {
		if(Widget.KEY_UP == eventType || Widget.KEY_DOWN == eventType) {
			// With a single column, up and down always leave the grid.
			if(1 == maxCol) {
				keyPressed(-8);
				if(listener != null)
					listener.onEvent(this, Widget.KEY_UP == eventType ? 1050 : 1051);
				return;
			}
			short focusedCol, focusedRow;
			Widget w = getFocused();
			if(null == w) return;
			// Example: mode 0x00020003 gives column 2 and row 3.
			focusedRow = (short)(( w.mode) & 0xffff);
			focusedCol = (short)((w.mode) >> 16);
			int newMode = 0;
			if(Widget.KEY_UP == eventType) {
				if(focusedCol > 1) {
					newMode = (focusedCol - 1) << 16 | focusedRow;
					// Example: with gridWidth 5, 5 / 2 + 1 is 3, so moving up from row 3 targets
					// row 2 in the column above.
					if(gridWidth % 2 != 0 && focusedRow == gridWidth / 2 + 1) {
						newMode = (focusedCol - 1) << 16 | (focusedRow - 1);
					}
				}
				else {
					keyPressed(-8);
					if(listener != null)
						listener.onEvent(this, 1050);
				}
			}
			else {
				if(focusedCol < maxCol)
					newMode = (focusedCol + 1) << 16 | focusedRow;
				else {
					keyPressed(-8);
					if(listener != null)
						listener.onEvent(this, 1051);
				}
			}

			// A newMode of 0 means the key left the grid. If no enabled child has the target mode,
			// focus stays where it is.
			if(newMode != 0) {
				for (int i = 0;i < super.children.length;++i) {
					if(super.children[i].enabled && super.children[i].mode == newMode) {
							focusChild( super.children[i]);
							return;
					}
				}
				return;
			}
		}
		else super.fireEvent(eventType);
	}
}
