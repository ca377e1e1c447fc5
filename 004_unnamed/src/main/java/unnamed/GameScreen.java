/*
 * Adapts a Menu to an LCDUI Canvas. The constructor fixes the arrow key codes and a 240x320 area.
 * Repaint requests from the widget tree become canvas repaints of either the given rectangle or
 * the screen's whole bounds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Menu {
    public Canvas canvas;

    public GameScreen(Canvas canvas) {
        this.canvas = canvas;
        Widget.KEY_UP = -1;
        Widget.KEY_DOWN = -2;
        Widget.KEY_LEFT = -3;
        Widget.KEY_RIGHT = -4;
        setBounds(0, 0, 240, 320);
        active = true;
    }

    public final void paint2(Graphics g) {
        super.paint(g);
    }

    public final void forwardPointer(int x, int y, int width, int height) {
        canvas.repaint(x, y, width, height);
    }

    public final void invalidate() {
        canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
