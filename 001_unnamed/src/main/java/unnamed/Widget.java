/*
 * Base for on-screen components kept in a ComponentGroup: each holds its bounds, state flags and
 * an optional listener, and passes key presses, focus changes and repaints to its listener or
 * container. Repaints travel to the container's dispatchPointer, which at a root CanvasPanel
 * repaints that region of the Canvas. Key codes are shared statics set here and set again by
 * CanvasPanel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public boolean enabled;
    public boolean visible;
    public boolean selectable;
    public boolean pressed;
    public static int KEY_SOFT_LEFT;
    public static int KEY_SOFT_RIGHT;
    public static int KEY_UP;
    public static int KEY_DOWN;
    public static int KEY_FIRE;
    public EventListener listener;
    public boolean selected;
    public Rect bounds;
    public ComponentGroup container;
    public int index;
    public int tag;
    public int style;
    public String text;
    private boolean laidOut;

    public Widget() {
        this.enabled = true;
        this.visible = true;
        this.selectable = true;
        this.pressed = false;
        this.selected = false;
        this.laidOut = false;
        this.initBounds();
    }

    /**
     * Copies the given rectangle's values into the widget's own Rect, so later changes to the
     * argument do not move the widget.
     */
    public Widget(Rect bounds) {
        this.enabled = true;
        this.visible = true;
        this.selectable = true;
        this.pressed = false;
        this.selected = false;
        this.laidOut = false;
        this.initBounds();
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.bounds.set(x, y, width, height);
    }

    public void setBounds(Rect bounds) {
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public int getX() {
        return this.bounds.x;
    }

    public int getY() {
        return this.bounds.y;
    }

    public int getHeight() {
        return this.bounds.height;
    }

    public void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    private void initBounds() {
        this.bounds = new Rect(0, 0, 0, 0);
    }

    public boolean isFocused() {
        // True only when placed in a container whose focused item is this widget.
        return ((this.container != null) && (this.container.getFocusedItem() == this));
    }

    /**
     * Refreshes the container, then moves focus to this widget when it is enabled, visible and
     * selectable.
     */
    public void refresh() {
        if (this.container != null) {
            this.container.refresh();
            if (this.isInteractive()) {
                this.container.focusChild(this);
            }
        }
    }

    public boolean isInteractive() {
        return (this.enabled & this.visible) && this.selectable;
    }

    /**
     * Selecting makes the container the active one: active and busy, not shown, with its own
     * parent container deactivated. The listener hears both selection and deselection; deselecting
     * changes no container state.
     */
    public void setFocus(boolean selected) {
        if ((this.container != null) && selected) {
            this.container.shown = false;
            this.container.busy = true;
            this.container.active = true;
            if (this.container.container != null) {
                this.container.container.active = false;
            }
        }
        if (this.listener != null) {
            this.listener.onToggle(this, selected);
        }
    }

    public void repaint() {
        this.repaintArea();
    }

    public void redraw() {
        this.repaintArea();
    }

    /**
     * Hidden or unplaced widgets request no repaint; otherwise the widget's bounds go to the
     * container's dispatchPointer.
     */
    public void repaintArea() {
        if ((this.container != null) && this.visible) {
            this.container.dispatchPointer(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
    }

    public abstract void paint(Graphics screen);

    public void paintOverlay(Graphics screen) {
    }

    /**
     * Fire (-5) or key 53 sends event 1001 to the listener and -8 sends 1002; the method returns
     * false in every case.
     */
    public boolean handleKey(int key) {
        if ((-5 == key) || (53 == key)) {
            if (this.listener != null) {
                this.listener.onEvent(this, 1001);
            }
        } else if (-8 == key) {
            if (this.listener != null) {
                this.listener.onEvent(this, 1002);
            }
        }
        return false;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the previous style value.
     */
    public final int setStyle(int style) {
        int oldStyle = this.style;
        this.style = style;
        return oldStyle;
    }

    static {
        // The same values CanvasPanel's constructor assigns again.
        KEY_SOFT_LEFT = -1;
        KEY_SOFT_RIGHT = -2;
        KEY_UP = -3;
        KEY_DOWN = -4;
        KEY_FIRE = -5;
    }
}
