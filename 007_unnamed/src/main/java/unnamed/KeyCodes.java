package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the on-screen widgets, and the virtual key codes Globals.mapKey turns the arrow keys
 * into.
 */
public abstract class KeyCodes {
	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;

	public Bounds bounds = new Bounds(0, 0);

	public ButtonListener listener;

	public boolean visible = true;

	// set when the widget must be drawn again
	public boolean dirty = true;

	public KeyCodes() {
	}

	public KeyCodes(Bounds bounds) {
		this.bounds.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}

	public abstract void draw(Graphics g);

	/**
	 * Keys -5 and 53 report 1001, -8 reports 1002. Returns whether the key was used.
	 */
	public boolean handleKey(int key) {
		if (-5 == key || 53 == key) {
			if (listener != null)
				listener.onCommand(this, 1001);
			return true;
		} else if (-8 == key) {
			if (listener != null)
				listener.onCommand(this, 1002);
			return true;
		}
		return false;
	}
}
