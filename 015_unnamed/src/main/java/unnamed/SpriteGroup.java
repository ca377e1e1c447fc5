package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of widgets with one focused child. Left and right move the focus along the row; up and
 * down are reported to the listener (FOCUS_PREV/FOCUS_NEXT) unless wrapFocus keeps them in the
 * group; -8 hands the focus on to the next group of the layer.
 */
public class SpriteGroup extends Button {
	public Button[] children = new Button[8];
	public int childCount;
	/** Index of the focused child, -1 for none. */
	public int position = -1;
	public boolean wrapFocus;

	public SpriteGroup(Game rect) {
		super(rect);
	}

	public final synchronized void add(Button child) {
		if (child.parent != null) {
			child.parent.remove(child);
		}
		if (childCount == children.length) {
			Button[] grown = new Button[childCount + 10];
			System.arraycopy(children, 0, grown, 0, childCount);
			children = grown;
		}
		children[childCount++] = child;
		child.parent = this;
		if (listener != null) {
			child.setListener(listener);
		}
	}

	public final void addSprite(Card card) {
		add(card);
	}

	public final void addCard(Card card) {
		add(card);
	}

	public final synchronized void remove(Button child) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				System.arraycopy(children, i + 1, children, i, childCount - i - 1);
				children[--childCount] = null;
				child.parent = null;
				if (position == i) {
					position = -1;
				} else if (position > i) {
					position--;
				}
				return;
			}
		}
	}

	public final Button getSprite(int index) {
		return children[index];
	}

	public final Button getFocused() {
		return position < 0 || position >= childCount ? null : children[position];
	}

	public final Button selectedButton() {
		return getFocused();
	}

	/** True when this group is the focused one of its layer (or holds it). */
	public boolean isFocused() {
		if (parent != null) {
			return parent.getFocused() == this && parent.isFocused();
		}
		return false;
	}

	/** Has a child that can take focus. */
	public final boolean hasReadyChild() {
		if (!isReady()) {
			return false;
		}
		for (int i = 0; i < childCount; i++) {
			if (children[i].isReady()) {
				return true;
			}
		}
		return false;
	}

	/** Focuses the child, making this group the focused one of its layer first. */
	public final void focus(Button child) {
		if (parent != null && parent.getFocused() != this) {
			parent.focus(this);
		}
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				focusAt(i);
				return;
			}
		}
	}

	public final void focusAt(int index) {
		if (index >= 0 && index < childCount) {
			position = index;
		}
		repaintLayer();
	}

	public final void select(int index) {
		focusAt(index);
	}

	public final void scrollTo(int index) {
		focusAt(index);
	}

	/** Focuses the first ready child from index on, wrapping, in the given direction. */
	public final boolean focusFrom(int index, int step) {
		for (int n = 0; n < childCount; n++) {
			int i = ((index + step * n) % childCount + childCount) % childCount;
			if (children[i].isReady()) {
				focusAt(i);
				return true;
			}
		}
		return false;
	}

	public final void moveNext() {
		focusFrom(position + 1, 1);
	}

	/** -8 leaves the group: the layer focuses its next group. */
	public final void moveBy(int key) {
		if (-8 == key) {
			if (layer != null) {
				layer.focusNext();
			}
		} else if (LEFT_KEY == key) {
			focusFrom(position - 1, -1);
		} else if (RIGHT_KEY == key) {
			moveNext();
		}
	}

	/** Leaves the focus on the children but makes this group lose it in the layer. */
	public final void clearSelection() {
		if (layer != null && layer.getFocused() == this) {
			layer.position = -1;
		}
	}

	/** Makes this group the focused one of its layer. */
	public final void show() {
		if (layer != null) {
			layer.update(this);
		}
	}

	public void keyPressed(int key) {
		if (!isReady()) {
			return;
		}
		if (-8 == key || LEFT_KEY == key || RIGHT_KEY == key) {
			moveBy(key);
		} else if (UP_KEY == key || DOWN_KEY == key) {
			if (wrapFocus) {
				moveBy(UP_KEY == key ? LEFT_KEY : RIGHT_KEY);
			} else if (listener != null) {
				listener.onClick(this, UP_KEY == key ? FOCUS_PREV : FOCUS_NEXT);
			}
		} else {
			Button child = getFocused();
			if (child != null && child.isReady()) {
				child.keyPressed(key);
			}
		}
	}

	public void setListener(GameCallback callback) {
		listener = callback;
		for (int i = 0; i < childCount; i++) {
			children[i].setListener(callback);
		}
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		for (int i = 0; i < childCount; i++) {
			if (children[i].visible) {
				children[i].paint(g);
			}
		}
	}

	void repaintLayer() {
		SpriteGroup top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		if (top instanceof UiLayer) {
			((UiLayer) top).canvas.repaint();
		}
	}
}
