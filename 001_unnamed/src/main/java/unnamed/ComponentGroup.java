/*
 * Holds child widgets in a growable array, tracks one focused child by index and routes keys to
 * it. The fire key, the group's tag key or 53 enters the group while it is the parent's focused
 * item. Entering deactivates the parent and focuses the remembered child or the first interactive
 * one. Back (-8 or the index key) leaves the group, saves the child focus and returns control to
 * the parent. Keys the focused child does not consume go to fireEvent while the group is active.
 * Changes to the child list are synchronized and repaint the area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ComponentGroup extends Widget {
	public boolean focusable;
	public boolean active;
	public boolean shown = true;
	public boolean busy = false;
	public int focusIndex;
	public Widget[] children;
	public int childCount;
	public int savedFocus;
	public boolean locked;
	private boolean ready;

	public ComponentGroup() {
		initState();
	}

	public ComponentGroup(Rect rect) {
		super(rect);
		initState();
	}

	/**
	 * Style bit 65536 lets up and down move focus in fireEvent. The child array starts with room
	 * for 20.
	 */
	private void initState() {
		super.selected = true;
		focusIndex = -1;
		children = new Widget[20];
		childCount = 0;
		active = false;
		focusable = true;
		shown = true;
		tag = 0;
		super.index = 0;
		ready = true;
		super.style |= 65536;
	}

	/**
	 * Children flagged pressed keep their own listener; every other child gets the group's.
	 */
	public void setListener(EventListener listener) {
		this.listener = listener;
		for (int i = 0; i < childCount; i++) {
			if (!children[i].pressed)
				children[i].setListener(listener);
		}
	}

	public boolean isFocused() {
		return container != null && container.getFocusedItem() == this
				&& focusable;
	}

	/**
	 * Gaining focus while not focusable enters the group at once by sending the fire key. Losing
	 * focus clears the child focus and leaves the entered state.
	 */
	public void setFocus(boolean bool) {
		if (bool) {
			if (!focusable)
				handleKey(-5);
		} else {
			clearFocus();
			busy = false;
			active = false;
		}
		super.setFocus(bool);
		this.shown = bool;
	}

	/**
	 * A group that is hidden or not ready swallows every key by returning true.
	 */
	public boolean handleKey(int i) {
		if (ready && super.visible) {
			// Entering happens only when this group is the parent's focused item and not already
			// entered. Otherwise the key is passed on as a plain fire key.
			if (i == -5 || i == tag || i == 53) {
				if (container == null || container.getFocusedItem() != this
						|| active || busy) {
					i = -5;
				} else {
					setFocus(false);
					active = true;
					shown = false;
					container.shown = false;
					container.active = false;
					// A saved index that is past the end or not interactive falls back to the
					// first interactive child. If there is none, focus stays cleared.
					if (savedFocus >= childCount
							|| !(children[savedFocus].isInteractive())) {
						for (int n = 0; n < childCount; n++) {
							if (children[n].isInteractive()) {
								setFocusIndex(n);
								break;
							}
						}
					} else
						setFocusIndex(savedFocus);
					busy = true;
					repaintArea();
					return true;
				}
			} else if (i == -8 || i == super.index) {
				// While locked, the back key is consumed and the group cannot be left.
				if (locked)
					return true;
				if (container != null && container.getFocusedItem() == this
						&& active && busy) {
					// The child focus is remembered so that entering again restores it.
					if (focusIndex != -1)
						savedFocus = focusIndex;
					active = false;
					shown = true;
					container.active = true;
					container.shown = true;
					clearFocus();
					busy = false;
					// A group that is not focusable asks the parent to focus its next item instead
					// of keeping focus itself.
					if (!focusable)
						container.focusNext();
					else
						setFocus(true);
					repaintArea();
					return true;
				}
				i = -8;
			}
			// The focused child gets the first chance at the key. After that, an inactive group
			// reports the key as unhandled.
			if (focusIndex >= 0 && children[focusIndex].handleKey(i))
				return true;
			if (!active)
				return false;
			fireEvent(i);
			return true;
		}
		return true;
	}

	public boolean dispatchKey(int i) {
		return handleKey(i);
	}

	/**
	 * Up and down move focus when style bit 65536 is set, and the soft keys move it when bit
	 * 131072 is set. The listener receives the key either way.
	 */
	public void fireEvent(int i) {
		if ((i == Widget.KEY_SOFT_LEFT && (super.style & 131072) > 0)
				|| (i == Widget.KEY_UP && (super.style & 65536) > 0))
			focusPrev();
		else if ((i == Widget.KEY_SOFT_RIGHT && (super.style & 131072) > 0)
				|| (i == Widget.KEY_DOWN && (super.style & 65536) > 0))
			focusNext();
		if (listener != null)
			listener.onEvent(this, i);
	}

	public synchronized void add(Widget child) {
		insert(child, childCount);
	}

	public synchronized void remove(Widget child) {
		if (child.container == this) {
			for (int i = childCount - 1; i >= 0; i--) {
				if (children[i] == child) {
					removeAt(i);
					return;
				}
			}
		}
	}

	/**
	 * A child that already has a container is first removed from it, and the position is clamped
	 * to 0..childCount. When the array is full it grows by 10, and only the slots before i are
	 * copied here; the shift below moves the rest from the old array. With 20 children and an
	 * insert at 5, slots 0 to 4 are copied and old 5 to 19 move to 6 to 20. A focus index at or
	 * after i moves up by one.
	 */
	public synchronized void insert(Widget child, int i) {
		if (child.container != null)
			child.container.remove(child);
		if (i > childCount)
			i = childCount;
		if (i < 0)
			i = 0;
		Widget[] oldChildren = children;
		if (childCount == children.length) {
			children = new Widget[childCount + 10];
			if (i > 0)
				System.arraycopy(oldChildren, 0, children, 0, i);
		}
		if (i < childCount) {
			System.arraycopy(oldChildren, i, children, i + 1, childCount - i);
			if (focusIndex >= 0 && focusIndex >= i)
				focusIndex++;
		}
		children[i] = child;
		children[i].container = this;
		childCount++;
		if (listener != null)
			children[i].setListener(listener);
		repaintArea();
	}

	/**
	 * Removing the focused child clears focus, and a focus index after the removed slot drops by
	 * one so it still points at the same widget. The freed last slot is nulled.
	 */
	public synchronized void removeAt(int i) throws IndexOutOfBoundsException {
		if (i >= 0 && i < childCount) {
			children[i].container = null;
			if (focusIndex == i) {
				clearFocus();
			} else if (focusIndex > i)
				focusIndex--;
			if (i < childCount - 1)
				System.arraycopy(children, i + 1, children, i, childCount - i
						- 1);
			childCount--;
			children[childCount] = null;
			repaintArea();
		} else
			throw new IndexOutOfBoundsException();
	}

	public void clearFocus() {
		if (focusIndex >= 0 && focusIndex < childCount) {
			children[focusIndex].setFocus(false);
			children[focusIndex].redraw();
		}
		focusIndex = -1;
	}

	/**
	 * With no focus (-1), the search starts at index 0.
	 */
	public void focusNext() {
		if (0 == childCount)
			return;
		focusFrom(focusIndex + 1);
	}

	public void focusPrev() {
		if (0 == childCount)
			return;
		if (focusIndex >= 0)
			focusBackFrom(focusIndex - 1);
		else
			focusFrom(0);
	}

	public void focusFirst() {
		focusFrom(0);
	}

	/**
	 * Scans circularly from i and focuses the first interactive child; if there is none, focus is
	 * unchanged. childCount must be non-zero, or the modulo throws. With 4 children and i = 3, if
	 * child 3 is not interactive but child 0 is, child 0 gets focus.
	 */
	public void focusFrom(int i) {
		int start = i % childCount;
		int pos = start;
		do {
			if (children[pos].isInteractive()) {
				setFocusIndex(pos);
				return;
			}
			pos = (pos + 1) % childCount;
		} while (pos != start);
	}

	/**
	 * Adding childCount keeps the start non-negative, so i = -1 begins at the last child and the
	 * scan walks backwards.
	 */
	public void focusBackFrom(int i) {
		int start = (i + childCount) % childCount;
		int pos = start;
		do {
			if (children[pos].isInteractive()) {
				setFocusIndex(pos);
				return;
			}
			pos = (pos + childCount - 1) % childCount;
		} while (pos != start);
	}

	public synchronized Widget getFocusedItem() {
		return focusIndex < 0 ? null : children[focusIndex];
	}

	/**
	 * Makes this group the focused item of its parent first, recursively up the chain, then
	 * focuses the child if it is found.
	 */
	public synchronized void focusChild(Widget child) {
		if (container != null && container.getFocusedItem() != this)
			container.focusChild(this);
		for (int i = childCount - 1; i >= 0; i--) {
			if (child == children[i]) {
				setFocusIndex(i);
				break;
			}
		}
	}

	/**
	 * Selecting the current index again does nothing. Otherwise the old child loses focus and is
	 * redrawn before the new one gains focus.
	 */
	public synchronized void setFocusIndex(int i)
			throws IndexOutOfBoundsException {
		if (i >= 0 && i < childCount) {
			if (i != focusIndex) {
				if (focusIndex >= 0) {
					children[focusIndex].setFocus(false);
					children[focusIndex].redraw();
				}
				focusIndex = i;
				children[i].setFocus(true);
				children[i].repaint();
			}
		} else
			throw new IndexOutOfBoundsException();
	}

	/**
	 * Pointer events are not handled here. While the group is visible they are forwarded to the
	 * parent.
	 */
	public void dispatchPointer(int x1, int y1, int x2, int y2) {
		if (container != null && super.visible) {
			container.dispatchPointer(x1, y1, x2, y2);
		}
	}

	public void paint(Graphics graphics) {
		if (!super.visible)
			return;
		paintChildren(graphics);
	}

	/**
	 * Overlays are drawn in a second pass so they sit above every child. Any throwable stops
	 * painting and is printed.
	 */
	public void paintChildren(Graphics graphics) {
		try {
			for (int i = 0; i < childCount; i++)
				children[i].paint(graphics);
			for (int i = 0; i < childCount; i++)
				children[i].paintOverlay(graphics);
		} catch (java.lang.Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public final int getFocusIndex() {
		return focusIndex;
	}
}
