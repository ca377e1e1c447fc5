package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * base of all items a FocusPanel holds.
 */
public abstract class Widget
{
	public static int KEY_UP = -1;
	public static int KEY_DOWN = -2;
	public static int KEY_LEFT = -3;
	public static int KEY_RIGHT = -4;

	public FocusPanel parent;
	public FocusListener listener;
	/** set when the widget keeps its own listener instead of its panel's. */
	public boolean hasOwnListener;
	public boolean visible = true;
	public int flags;
	/** an extra key that enters a panel. */
	public int backKey;
	/** an extra key that leaves a panel. */
	public int fireKey;
	public final Style bounds = new Style(0, 0, 0, 0);

	public Widget()
	{
	}

	public Widget(Style style)
	{
		// copies the fields, so later changes to the style do not move this widget.
		bounds.set(style.x, style.y, style.width, style.height);
	}

	public void setListener(FocusListener li)
	{
		listener = li;
	}

	public boolean isFocused()
	{
		return parent != null && parent.getFocused() == this;
	}

	public boolean isFocusable()
	{
		return visible;
	}

	/**
	 * the focus notice: gaining focus makes the parent panel the entered one and its own
	 * parent inactive. it does not change visibility.
	 */
	public void setVisible(boolean focused)
	{
		if (parent != null && focused)
		{
			parent.entered = true;
			parent.childFocused = true;
			if (parent.parent != null)
				parent.parent.childFocused = false;
		}
	}

	public boolean processKey(int key)
	{
		if (listener != null)
		{
			if (key == -5 || key == 53)
				listener.onKey(this, 1001);
			else if (key == -8)
				listener.onKey(this, 1002);
		}
		return false;
	}

	public void onFocusLost()
	{
		repaint();
	}

	public void onFocusGained()
	{
		repaint();
	}

	// asks the root to repaint this widget's bounds.
	public void repaint()
	{
		if (parent != null && visible)
			parent.forwardEvent(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public abstract void paint(Graphics g);
}
