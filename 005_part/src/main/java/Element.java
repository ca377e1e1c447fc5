/*
 * Base for drawable rectangles: holds position, size and visibility, moves them absolutely or by a
 * delta, tests rectangle intersection, and leaves painting to subclasses.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Element {

	protected int x;

	protected int y;
	protected int width;
	protected int height;
	protected boolean visible;

	public Element(int width, int height) {
		this.visible = true;
		this.x = 0;
		this.y = 0;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void translate(int x, int y) {
		this.x += x;
		this.y += y;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean liesOutside(int xx, int yy, int ww, int hh) {
		// Touching edges count as outside: with x 0 and width 10, a rectangle starting at xx 10
		// lies outside.
		return xx >= this.x + this.width || xx + ww <= this.x
				|| yy >= this.y + this.height || yy + hh <= this.y;
	}

	public abstract void paint(Graphics g);
}
