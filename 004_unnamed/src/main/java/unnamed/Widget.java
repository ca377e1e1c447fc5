/*
 * Abstract base for drawable elements held in a Menu: each keeps a rectangle, visibility and focus
 * switches, and an optional listener. Focus, update and redraw requests are passed up to the
 * parent menu, and certain key codes become listener events; subclasses supply paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public
abstract class Widget
{
	public static int     KEY_UP    = -1;
	public static int     KEY_DOWN  = -2;
	public static int     KEY_LEFT  = -3;
	public static int     KEY_RIGHT = -4;
	
	public Bounds         bounds;
	
	public EventListener listener;
	public int              index;
	// Parent menu of current widget
	public Menu       parent;
	public int           anchor;
	
	// Flags
	public int           flags;
	
	public boolean   visible   = true;
	public boolean   enabled   = true;
	public boolean   focusable = true;
	public boolean   focused   = false;
	
	public      int mode;
	
	public String label;
	public Widget()
	{
		initBounds();
	}
	/**
	 * Copies the argument's values into this widget's own Bounds object, so later changes to the
	 * argument do not move the widget.
	 */
	public Widget(Bounds bounds)
	{
		initBounds();
		this.bounds.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	public void setListener(EventListener callback)
	{
		listener = callback;
	}
	
	public final void setBounds(int x, int y, int dx, int dy)
	{
		bounds.setRect(x, y, dx, dy);
	}
	
	public final void setBounds(Bounds region)
	{
		bounds.setRect(region.x, region.y, region.width, region.height);
	}
	
	public final int getX()
	{
		return bounds.x ;
	}
	
	public final int getY()
	{
		return bounds.y ;
	}
	
	public final int getWidth()
	{
		return bounds.width ;
	}
	
	public final int getHeight()
	{
		return bounds.height;
	}
	
	public final void setPosition(int x, int y)
	{
		bounds.x = x;
		bounds.y = y;
	}
	
	private void initBounds()
	{
		bounds = new Bounds(0, 0, 0, 0);
	}
	
	/**
	 * True only when the parent reports this exact instance as its focused child; the focused
	 * field is not consulted, and a widget with no parent is never focused.
	 */
	public boolean isFocused()
	{
		if(null != parent)
			if(parent.getFocused() == this)
				return true;
		
		return false;
	}
	
	public final void update()
	{
		// Refreshes the parent before asking it to focus this widget, which happens only when
		// visible, enabled and focusable are all true.
		if(parent != null) {
			parent.update();
			if(isShown())
				parent.focusChild(this);
		}
	}
	
	public final boolean isShown()
	{
		return visible & enabled & focusable;
	}
	
	public void setFocus(boolean b)
	{
		// Notify parent menu of any focus change
		if(parent != null && b) {
			parent.focusChanged = true;
			parent.active = true;
			if (parent.parent != null)
				parent.parent.active = false;
		}
		
		if (listener != null)
			listener.onChange(this, b);
	}
	
	public final void repaint()
	{
		this.invalidate();
	}
	
	public final void requestRedraw()
	{
		this.invalidate();
	}
	
	public void invalidate()
	{
		// A detached or disabled widget requests nothing.
		if(parent != null && enabled) {
			parent.forwardPointer(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}
	
	public abstract void paint(Graphics g);
	public boolean  keyPressed(int key)
	{
		// Key -5 or 53 sends event 1001 and key -8 sends 1002; the method returns false for every
		// key.
		if(-5 == key || 53 == key) {
			if(listener != null)
				listener.onEvent(this, 1001);
		} else if((-8 == key)) {
			if(listener != null)
				listener.onEvent(this, 1002);
		}
		return false;
	}
	
	/**
	 * Sets the specified flag
	 * @return the previous flags
	 */
	public final int setFlags(int flags)
	{
		// Replaces the whole flag word rather than one bit, and returns the old value so a caller
		// can restore it.
		int swapFlags = this.flags;
		this.flags = flags;
		return swapFlags;
	}
}
