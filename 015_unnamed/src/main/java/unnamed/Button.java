package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget of the table: a rectangle that paints itself, takes focus inside its group and
 * reports clicks (select keys -5 and 53, action 1001) to its listener.
 */
public abstract class Button {
	public static int UP_KEY = -1;
	public static int DOWN_KEY = -2;
	public static int LEFT_KEY = -3;
	public static int RIGHT_KEY = -4;
	/** Actions a group reports when focus leaves it upwards or downwards. */
	public static int FOCUS_PREV = 1002;
	public static int FOCUS_NEXT = 1003;

	public boolean visible = true;
	public boolean enabled = true;
	public Game bounds;
	public String label;
	public GameCallback listener;
	/** The group that holds this widget. */
	public SpriteGroup parent;
	/** The layer that holds this group. */
	public UiLayer layer;

	public Button() {
		bounds = new Game(0, 0);
	}

	public Button(Game rect) {
		bounds = new Game(rect.x, rect.y, rect.width, rect.height);
	}

	public abstract void paint(Graphics g);

	public void keyPressed(int key) {
		if ((-5 == key || 53 == key) && enabled && listener != null) {
			listener.onClick(this, 1001);
		}
	}

	public void setListener(GameCallback callback) {
		listener = callback;
	}

	/** Focused in its group, and the group focused up to the layer. */
	public boolean isFocused() {
		return parent != null && parent.getFocused() == this && parent.isFocused();
	}

	public final boolean hasFocus() {
		return isFocused();
	}

	/** Can take focus and be clicked. */
	public final boolean isReady() {
		return visible && enabled;
	}

	public final void requestFocus() {
		if (parent != null) {
			parent.focus(this);
		}
	}

	public void focus() {
		requestFocus();
	}

	public void toggle() {
		requestFocus();
	}

	public final int getX() {
		return bounds.x;
	}

	public final int getY() {
		return bounds.y;
	}

	public final int getWidth() {
		return bounds.width;
	}

	public final void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}
}
