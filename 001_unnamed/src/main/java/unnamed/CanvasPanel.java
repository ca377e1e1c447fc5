/*
 * Roots a widget tree in a device Canvas: construction sets the shared Widget key codes, sizes the
 * group to the 240 by 320 screen and marks it active. Region repaints from child widgets reach
 * dispatchPointer and become Canvas repaints of that region.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CanvasPanel extends ComponentGroup {
    public Canvas canvas;

    public CanvasPanel(Canvas canvas) {
        this.canvas = canvas;
        Widget.KEY_SOFT_LEFT = -1;
        Widget.KEY_SOFT_RIGHT = -2;
        Widget.KEY_UP = -3;
        Widget.KEY_DOWN = -4;
        Widget.KEY_FIRE = -5;
        this.setBounds(0, 0, 240, 320);
        this.active = true;
    }

    public void paintScreen(Graphics comp) {
        super.paint(comp);
    }

    public void dispatchPointer(int x, int y, int w, int h) {
        this.canvas.repaint(x, y, w, h);
    }

    public void repaintArea() {
        this.canvas.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
}
