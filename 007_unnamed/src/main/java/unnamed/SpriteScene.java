/*
 * Keeps an ordered row of MenuButtons with at most one focused, whose place is held in focusIndex.
 * Every focus change goes through setFocus, which clears the old button's flag, sets the new one
 * and reports both changes to the listener. Left and right keys wrap around the row, and any other
 * key goes to the focused button.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of buttons with one focused; left/right move the focus, fire reports the focused button
 * to the listener.
 */
public class SpriteScene extends KeyCodes {
	public Vector children = new Vector();

	public int focusIndex = -1;

	// close the scene after a button fired
	public boolean autoClose = true;

	public SpriteScene(Bounds bounds) {
		super(bounds);
	}

	public final void add(MenuButton button) {
		children.addElement(button);
		// The button takes the scene's current listener; setListener later copies a new listener
		// to every button.
		button.listener = listener;
	}

	public void setListener(ButtonListener listener) {
		super.setListener(listener);
		for (int i = 0; i < children.size(); i++)
			((MenuButton) children.elementAt(i)).listener = listener;
	}

	public final void open() {
		visible = true;
		dirty = true;
		// Only the first open focuses the first button, so reopening keeps the last focus.
		if (focusIndex < 0 && children.size() > 0)
			setFocus((MenuButton) children.elementAt(0));
	}

	public final void close() {
		visible = false;
		dirty = true;
	}

	public final void setFocus(MenuButton button) {
		int index = children.indexOf(button);
		if (index < 0)
			return;
		if (focusIndex >= 0) {
			((MenuButton) children.elementAt(focusIndex)).focused = false;
			// The old button is reported with false before the new one is reported with true.
			if (listener != null)
				listener.onEvent(children.elementAt(focusIndex), false);
		}
		focusIndex = index;
		button.focused = true;
		if (listener != null)
			listener.onEvent(button, true);
		dirty = true;
	}

	public void draw(Graphics g) {
		if (!visible)
			return;
		for (int i = 0; i < children.size(); i++)
			((MenuButton) children.elementAt(i)).draw(g);
		dirty = false;
	}

	public boolean handleKey(int key) {
		if (!visible || children.size() == 0)
			return false;
		if (key == keyLeft || key == 52) {
			// The move wraps around: with 3 buttons and focus 0, left gives (0 + 3 - 1) % 3 = 2.
			setFocus((MenuButton) children.elementAt((focusIndex + children.size() - 1) % children.size()));
			return true;
		} else if (key == keyRight || key == 54) {
			setFocus((MenuButton) children.elementAt((focusIndex + 1) % children.size()));
			return true;
		} else if (focusIndex >= 0 && ((MenuButton) children.elementAt(focusIndex)).handleKey(key)) {
			if (autoClose)
				close();
			return true;
		}
		return false;
	}
}
