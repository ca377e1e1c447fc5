package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * a panel that can have widget descendants and supports keyboard focus.
 *
 */
public class FocusPanel extends Widget
{
	public int focusIndex;
	public Widget children[];
	public int childCount;

	/**
	 * when false, the panel is entered as soon as it is shown, and leaving it
	 * moves the parent's focus on to the next child.
	 */
	public boolean active;

	public boolean childFocused;
	public boolean entered = false;
	/**
	 * when set, the panel cannot be left with the leave key.
	 */
	public boolean locked;
	private boolean handlesInput;
	/**
	 * focus remembered when moving back to this panel.
	 */
	public int lastIndex;

	/** Creates a new instance of FocusPanel */
	public FocusPanel()
	{
		init();
	}

	public FocusPanel(Style style)
	{
		super(style);
		init();
	}

	private final void init()
	{
		focusIndex = -1;
		children = new Widget[20];
		childCount = 0;
		childFocused = false;
		active = true;
		backKey = 0;
		fireKey = 0;
		handlesInput = true;
		flags |= 0x10000;
	}

	// passes the listener down to the children that have no listener of
	// their own.
	public final void setListener(FocusListener li)
	{
		listener = li;
		for (int i = 0; i < childCount; i++)
		{
			if (!((Widget)children[i]).hasOwnListener)
			{
				children[i].setListener(li);
			}
		}
	}

	public final boolean isFocused()
	{
		if (parent != null && parent.getFocused() == this && active)
			return true;
		return false;
	}

	public final void setVisible(boolean visible)
	{
		if (visible)
		{
			if (!active)
				processKey(-5);
		} else
		{
			clearFocus();
			entered = false;
			childFocused = false;
		}
		super.setVisible(visible);
	}

	public final boolean processKey(int key)
	{
		// Hidden or non-input panels consume every key, so the parent does not act on it.
		if (!handlesInput || !visible)
			return true;
		// Entering is allowed only while this panel is its parent's focused child and not already
		// entered. Otherwise backKey and 53 are turned into -5 before the focused child sees them.
		if (key == -5 || key == backKey || key == 53) // enter the panel
		{
			if (parent != null && parent.getFocused() == this && !childFocused && !entered)
			{
				setVisible(false);
				childFocused = true;
				parent.childFocused = false;
				// Restores the remembered child, falling back to the first focusable one. If none
				// is focusable, no child gets focus.
				if (lastIndex >= childCount || !children[lastIndex].isFocusable())
				{
					for (int i = 0; i < childCount; i++)
					{
						if (children[i].isFocusable())
						{
							setFocusIndex(i);
							break;
						}
					}
				} else
					setFocusIndex(lastIndex);
				entered = true;
				repaint();
				return true;
			}
			key = -5;
		} else if (key == -8 || key == fireKey) // leave the panel
		{
			// A locked panel consumes the leave keys so they never reach a child or the listener.
			if (locked) return true;
			if (parent != null && parent.getFocused() == this && childFocused && entered)
			{
				// lastIndex keeps its old value when no child is focused.
				if (focusIndex != -1)
					lastIndex = focusIndex;
				childFocused = false;
				parent.childFocused = true;
				clearFocus();
				entered = false;
				if (!active)
					parent.focusNext();
				else
					setVisible(true);
				repaint();
				return true;
			}
			// Normalises fireKey to -8 for the focused child.
			key = -8;
		}
		if (focusIndex >= 0)
			if (children[focusIndex].processKey(key))
				return true;
		if (childFocused)
		{
			notifyKey(key);
			return true;
		}
		return false;
	}

	public final boolean dispatchKey(int key)
	{
		return processKey(key);
	}

	public final void notifyKey(int key)
	{
		// Flag 0x20000 enables up/down navigation and 0x10000 enables left/right; init sets only
		// 0x10000.
		if ((key == KEY_UP && (flags & 0x20000) > 0)
		    || (key == KEY_LEFT && (flags & 0x10000) > 0))
			focusPrevious();
		else if ((key == KEY_DOWN && (flags & 0x20000) > 0)
				|| (key == KEY_RIGHT && (flags & 0x10000) > 0))
			focusNext();
		// The listener is told of every key, even one that moved focus.
		if (listener != null)
			listener.onKey(this, key);
	}

	/////////////////////////// 
	// Child Widget management
	///////////////////////////

	public final synchronized void append(Widget w)
	{
		insert(w, childCount);
	}

	public final synchronized void remove(Widget w)
	{
		if (w.parent != this)
			return;
		for (int i = childCount - 1; i >= 0; i--)
		{
			if (children[i] == w)
			{
				removeAt(i);
				break;
			}
		}
	}

	public final synchronized void insert(Widget w, int i)
	{
		// A widget belongs to one parent, so it is detached first.
		if (w.parent != null)
			w.parent.remove(w);
		if (i > childCount)
			i = childCount;
		if (i < 0)
			i = 0;
		// check if needs expansion
		Widget[] oldlist = children;
		// Grows by 10 only when full. The prefix is copied here and the tail is shifted below,
		// from the old array into the new one.
		if (childCount == children.length)
		{
			children = new Widget[childCount + 10];
			if (i > 0)
				System.arraycopy(oldlist, 0, children, 0, i);
		}
		if (i < childCount)
		{
			System.arraycopy(oldlist, i, children, i + 1, childCount - i);
			// Shifts the index so the same child stays focused.
			if (focusIndex >= 0 && focusIndex >= i)
				focusIndex++;
		}
		children[i] = w;
		children[i].parent = this;
		childCount++;
		if (listener != null)
			children[i].setListener(listener);
		repaint();
	}

	public final synchronized void removeAt(int i) throws IndexOutOfBoundsException
	{
		if (i < 0 || i >= childCount) throw new IndexOutOfBoundsException();
		Widget removed = children[i];
		children[i].parent = null;
		if (i < childCount - 1)
			System.arraycopy(children, i + 1, children, i, childCount - i - 1);
		// Removing the focused child fires onFocusLost and leaves nothing focused.
		if (focusIndex == i)
		{
			removed.onFocusLost();
			focusIndex = -1;
		} else if (focusIndex > i)
			focusIndex--;
		childCount--;
		// Clears the vacated slot so it holds no reference.
		children[childCount] = null;
		repaint();
	}

	///////////////////////////
	//Focus Management
	///////////////////////////

	// removes visual and input focus from the focused child
	public final void clearFocus()
	{
		if (focusIndex >= 0 && focusIndex < childCount)
		{
			children[focusIndex].setVisible(false);
			children[focusIndex].onFocusLost();
		}
		focusIndex = -1;

	}

	public final void focusNext()
	{
		if (0 == childCount) return;
		focusForward(focusIndex + 1);

	}

	public final void focusPrevious()
	{
		if (0 == childCount) return;
		// With nothing focused, both directions start from the first child.
		if (focusIndex >= 0)
			focusBackward(focusIndex - 1);
		else
			focusForward(0);
	}

	public final void focusFirst()
	{
		focusForward(0);
	}

	// locate the next focusable widget, after or before the given index, and
	// give it focus. they disregard this panel's focus state; focusNext and
	// focusPrevious defer to them after performing some checks.
	public final void focusForward(int start)
	{
		// Wraps the start into range, so with 5 children and focusIndex 4, focusNext passes 5 and
		// the search begins at child 0.
		int current = start % childCount;

		do
		{
			if (children[current].isFocusable())
			{
				setFocusIndex(current);
				break;
			}
		} while ((current = (current + 1) % childCount) != start % childCount);
	}

	public final void focusBackward(int start)
	{
		// Adding childCount first maps -1 to the last child: with 5 children, start -1 begins at
		// index 4.
		int current = (start + childCount) % childCount;

		do
		{
			if (children[current].isFocusable())
			{
				setFocusIndex(current);
				break;
			}
		} while ((current = (current + childCount - 1) % childCount) != (start + childCount) % childCount);

	}

	////Synch access to widget states

	public final synchronized Widget getFocused()
	{
		if (focusIndex < 0)
			return null;
		return children[focusIndex];
	}

	// requests focus for the selected descendant and assures local and parent
	// focus is set properly.
	public final synchronized void requestFocus(Widget widget)
	{
		// Walks up the chain so every ancestor focuses this panel. A widget that is not a direct
		// child changes nothing here.
		if (parent != null && parent.getFocused() != this)
			parent.requestFocus(this);
		for (int i = childCount - 1; i >= 0; i--)
		{
			if (widget == children[i])
			{
				setFocusIndex(i);
				break;
			}
		}
	}

	public final synchronized void setFocusIndex(int newIndex) throws IndexOutOfBoundsException
	{
		if (newIndex < 0 || newIndex >= childCount) throw new IndexOutOfBoundsException();
		// Re-selecting the current child fires no events. The old child always loses focus before
		// the new one gains it.
		if (newIndex != focusIndex)
		{
			if (focusIndex >= 0)
			{
				children[focusIndex].setVisible(false);
				children[focusIndex].onFocusLost();
			}
			focusIndex = newIndex;
			children[focusIndex].setVisible(true);
			children[focusIndex].onFocusGained();
		}
	}

	//////////////////////////////////////
	////// Paint and Event Handling
	//////////////////////////////////////

	public void forwardEvent(int type, int px, int py, int code)
	{
		if (parent == null || !visible)
			return;
		parent.forwardEvent(type, px, py, code);
	}

	public final void paint(Graphics g)
	{
		if (!visible)
			return;
		paintChildren(g);
	}

	public final void paintChildren(Graphics g)
	{
		// Any failure aborts the remaining children for this frame but is not propagated.
		try
		{
			for (int i = 0; i < childCount; i++)
			{
				children[i].paint(g);
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
