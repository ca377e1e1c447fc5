/*
 * Holds an ordered, growable array of child widgets and routes keys and focus among them, and it
 * can nest inside a parent Menu. A menu that is not active is just a focusable item in its parent.
 * A select key (-5, anchor or 53) makes it active, takes key handling over from the parent and
 * focuses a child, and a back key (-8 or index) hands control back. Each key goes to the focused
 * child first; only a key the child does not consume moves focus or reaches the listener.
 * Insertions and removals shift focusIndex so it keeps naming the same child, or -1 once the
 * focused child is removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * the component is a menu of children components
 */
public class Menu extends Widget {

    /**
     * True while this menu handles navigation itself; leaving clears it and sets the parent's
     * flag.
     */
    public boolean active;
    /**
     * Set together with active on entry; leaving requires both flags set, and entering requires
     * both clear.
     */
    public boolean pending;
    
    /**
     * When false, focusing the menu enters it at once, and leaving it moves the parent's focus to
     * the next sibling.
     */
    public boolean selectToEnter;
    /**
     * When set, back keys are consumed without leaving the menu.
     */
    public boolean locked;
    public boolean focusChanged;
    
    /**
     * Starts with 20 slots and grows by 10 when full; slots at childCount and beyond are null.
     */
    public Widget[] children;
    public int childCount;
    /**
     * While false, keyPressed reports every key as consumed.
     */
    private boolean ready;
    
    public int focusIndex;
    /**
     * Saved on leaving and restored on the next entry.
     */
    public int lastFocus;

    //=======================================================

    public Menu() {
        this.pending = false;
        initBounds();
    }

    public Menu(Bounds bounds) {
        super(bounds);
        initBounds();
    }
    
    private final void initBounds() {
        this.focusIndex = -1;
        
        int capacity = 0;
        // capacity is 0 at this point, so the array starts with 20 slots.
        capacity = (capacity != 0) ? capacity : 20;
        this.children = new Widget[capacity];
        
        this.childCount = 0;
        this.active = false;
        this.selectToEnter = true;        
        // anchor and index are compared with key codes as extra select and back keys; both start
        // at 0.
        this.anchor = 0;
        this.index = 0;
        this.ready = true;
        // Bit 0x10000 makes up and down move focus; bit 0x20000, not set here, does the same for
        // left and right.
        this.flags |= 0x10000;
    }
    
    //=======================================================

    public final void setListener(EventListener listener) {
        this.listener = listener;
        
        int i = 0;
        while (i < this.childCount) {
            // Focused children keep their current listener.
            if (!this.children[i].focused) {
                this.children[i].setListener(listener);
            }
            i++;
        }
    }
    
    //=======================================================
    
    public final boolean isFocused(){
        // True only when the parent's focused child is this menu and selectToEnter is set.
        return (this.parent != null) && (this.parent.getFocused() == this) && this.selectToEnter;
    }

    public final void setFocus(boolean isFocused) {
        if (isFocused) {
            // Focusing a menu whose selectToEnter is false acts as a select press, so it is entered at
            // once.
            if (!this.selectToEnter) {
                this.keyPressed(-5);
            }
            
        } else {
            this.unfocusCurrent();
            this.pending = false;
            this.active = false;
        }
        
        super.setFocus(isFocused);
    }

    public final boolean keyPressed(int key) {
        // A key is reported as consumed while the menu is not ready or is disabled, so the parent
        // does not act on it.
        if (!this.ready) {
            return true;
        }

        if (!this.enabled) {
            return true;
        }

        // Keys other than -5, anchor and 53 take this branch; the select keys go to the else
        // branch.
        if ((key != -5) && (key != this.anchor) && (key != 53)) {

            if (((key == -8) || (key == this.index))) {
                if (this.locked) {
                    return true;
                }

                // Leaving is allowed only when this menu is the parent's focused child and both
                // active and pending are set; any other back key is normalized to -8 and passed
                // down.
                if (((this.parent != null) && (this.parent.getFocused() == this) && (this.active)) && (this.pending)) {
                    if (this.focusIndex != -1) {
                        this.lastFocus = this.focusIndex;
                    }

                    this.active = false;
                    this.parent.active = true;
                    this.unfocusCurrent();
                    this.pending = false;

                    if (!this.selectToEnter) {
                        this.parent.focusNext();
                    } else {
                        // Calls super.setFocus rather than this class's setFocus: with
                        // selectToEnter false, the override would press select and enter the menu
                        // again.
                        super.setFocus(true);
                    }

                    this.invalidate();
                    return true;

                } else {
                    key = -8;
                }
            }

        } else {
            // Entering: setFocus(false) first drops the child focus and clears both flags, then
            // active is set and the parent gives up control.
            if (((this.parent != null) && (this.parent.getFocused() == this) && !(this.active)) && !(this.pending)) {
                this.setFocus(false);
                this.active = true;
                this.parent.active = false;

                {
                    // lastFocus starts at 0 and may be past the last child.
                    if ((this.lastFocus >= this.childCount) || !this.children[this.lastFocus].isShown()) {
                        // Falls back to the first shown child; if no child is shown, none gets
                        // focus, yet the menu still becomes active.
                        int i = 0;
                        while (i < this.childCount) {
                            if (!this.children[i].isShown()) {
                                i++;
                                continue;
                            }
                            this.setFocusIndex(i);
                            break;
                        }
                    } else {
                        this.setFocusIndex(this.lastFocus);
                    }
                }

                this.pending = true;
                this.invalidate();
                return true;

            } else {
                // anchor and 53 are normalized to -5, so children only ever see one select code.
                key = -5;
            }
        }

        if ((this.focusIndex >= 0) && (this.children[this.focusIndex].keyPressed(key))) {
            return true;
        }

        // An inactive menu returns false so its parent can handle the key.
        if (!this.active) {
            return false;
        }

        // An active menu consumes every remaining key.
        this.fireEvent(key);
        return true;
    }

    public final boolean dispatchKey(int key) {
        return this.keyPressed(key);
    }

    public void fireEvent(int key) {
        // With the default flag 0x10000, KEY_UP moves to the previous shown child and KEY_LEFT
        // moves nothing; the listener hears every key either way.
        if (((key == Widget.KEY_UP) && ((this.flags & 0x10000) > 0)) || ((key == Widget.KEY_LEFT) && ((this.flags & 0x20000) > 0))) {
            this.focusPrev();
        } else if (((key == Widget.KEY_DOWN) && ((this.flags & 0x10000) > 0)) || ((key == Widget.KEY_RIGHT) && ((this.flags & 0x20000) > 0))) {
            this.focusNext();
        }

        if (this.listener != null) {
            this.listener.onEvent(this, key);
        }
    }

    //=======================================================

    public final synchronized void append(Widget child) {
        this.insertChild(child, this.childCount);
    }

    public final synchronized void removeChild(Widget child) {
        // A child owned by another widget is ignored; the search runs from the end.
        if (child.parent != this) {
            return;
        }
        
        int i = this.childCount - 1;
        while (i >= 0) {
            if (this.children[i] != child) {
                i--;
            } else {
                this.removeChildAt(i);
                break;
            }
        }
    }

    public final synchronized void insertChild(Widget child, int index) {
        if (child.parent != null) {
            // Detaching first matters when a child is re-inserted into this same menu: childCount
            // drops before the index is clamped.
            child.parent.removeChild(child);
        }

        if (index > this.childCount) {
            index = this.childCount;
        }

        if (index < 0) {
            index = 0;
        }

        Widget[] old = this.children;
        
        // On growth only the prefix is copied here; the shift below copies the tail into its new
        // place. Without growth, old and children are the same array, and arraycopy handles the
        // overlap.
        if (this.childCount == this.children.length) {
            this.children = new Widget[this.childCount + 10];

            if (index > 0) {
                System.arraycopy(old, 0, this.children, 0, index);
            }
        }

        if (index < this.childCount) {
            System.arraycopy(old, index, this.children, index + 1, this.childCount - index);
            // Example: three children with focus on 1; inserting at 1 shifts the focused child to
            // slot 2 and focusIndex to 2.
            if ((this.focusIndex >= 0) && (this.focusIndex >= index)) {
                this.focusIndex++;
            }
        }

        this.children[index] = child;
        this.children[index].parent = this;
        this.childCount++;
        
        if (this.listener != null) {
            this.children[index].setListener(this.listener);
        }
        
        this.invalidate();
    }

    public final synchronized void removeChildAt(int index) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= this.childCount)) {
            throw new IndexOutOfBoundsException();
        }

        Widget removed = this.children[index];
        removed.parent = null;

        if (index < this.childCount - 1) {
            System.arraycopy(this.children, index + 1, this.children, index, this.childCount - index - 1);
        }

        // Removing the focused child leaves nothing focused; no other child is focused in its
        // place.
        if (this.focusIndex == index) {
            removed.setFocus(false);
            removed.requestRedraw();
            this.focusIndex = -1;
        } else if (this.focusIndex > index) {
            this.focusIndex--;
        }

        // Clears the vacated last slot so it holds no stale reference.
        this.children[--this.childCount] = null;
        this.invalidate();
    }

    public final void unfocusCurrent() {        
        // The bounds check tolerates a focusIndex that no longer matches childCount.
        if (this.focusIndex >= 0 && this.focusIndex < this.childCount) {
            this.children[this.focusIndex].setFocus(false);
            this.children[this.focusIndex].requestRedraw();
        }

        this.focusIndex = -1;
    }

    public final void focusNext() {
        if (0 == this.childCount) {
            return;
        }

        // With nothing focused (-1), the search starts at child 0.
        this.focusFrom(this.focusIndex + 1);
    }

    public final void focusPrev() {
        if (0 == this.childCount) {
            return;
        }

        if (this.focusIndex >= 0) {
            this.focusBackward(this.focusIndex - 1);
        } else {
            this.focusFrom(0);
        }
    }

    public final void focusFirst() {
        this.focusFrom(0);
    }

    public final void focusFrom(int index) {
        // childCount must be non-zero, since a modulo by zero throws ArithmeticException. The
        // search wraps around and visits each slot once: with 4 children, index 4 starts at 0. If
        // no child is shown, focus is left as it was.
        int i = index % this.childCount;

        int_loop:
        do {
            if (this.children[i].isShown()) {
                this.setFocusIndex(i);
                break int_loop;
            }
        } while ((i = (i + 1) % this.childCount) != index % this.childCount);
    }

    public final void focusBackward(int index) {
        // Example: 4 children and index -1 start at 3, then visit 2, 1 and 0.
        int i = (index + this.childCount) % this.childCount;

        int_loop:
        do {
            if (this.children[i].isShown()) {
                this.setFocusIndex(i);
                break int_loop;
            }
        } while ((i = (i + this.childCount - 1) % this.childCount) != (index + this.childCount) % this.childCount);
    }

    /**
     * Re-checks focus after children changed enabled or focusable: a focused child that is no
     * longer shown gives focus to the next shown child, or to none.
     */
    public final void refreshLayout() {
        if ((this.focusIndex >= 0) && !this.children[this.focusIndex].isShown()) {
            int i = this.focusIndex;
            this.unfocusCurrent();
            this.focusFrom((i + 1) % this.childCount);
        }

        this.invalidate();
    }

    /**
     * Returns null when nothing is focused.
     */
    public final synchronized Widget getFocused() {
        return this.focusIndex < 0 ? null : this.children[this.focusIndex];
    }

    public final synchronized void focusChild(Widget child) {
        // Walks up first so each ancestor focuses the menu on the path down to this one; a child
        // not found here leaves focus unchanged.
        if (this.parent != null && (this.parent.getFocused() != this)) {
            this.parent.focusChild(this);
        }

        int i = this.childCount - 1;
        while (i >= 0) {
            if (child != this.children[i]) {
                i--;
            } else {
                this.setFocusIndex(i);
                break;
            }
        }
    }

    public final synchronized void setFocusIndex(int index) throws IndexOutOfBoundsException {
        // Throws for any index outside 0..childCount-1; an unchanged index does nothing, so there
        // is no extra repaint.
        if ((index < 0) || (index >= this.childCount)) {
            throw new IndexOutOfBoundsException();
        }

        if (index != this.focusIndex) {
            if (this.focusIndex >= 0) {
                this.children[this.focusIndex].setFocus(false);
                this.children[this.focusIndex].requestRedraw();
            }

            this.focusIndex = index;
            this.children[index].setFocus(true);
            this.children[index].repaint();
        }
    }

    //=======================================================

    public void forwardPointer(int x, int y, int type, int isPressed) {
        // Pointer input is passed upward until the root; a disabled menu or one without a parent
        // drops it.
        if ((this.parent == null) || (!this.enabled)) {
            return;
        }

        this.parent.forwardPointer(x, y, type, isPressed);
    }
    
    public void paint(Graphics g) {
        if (!this.enabled) {
            return;
        }
        
        this.paintChildren(g);
    }

    //=======================================================
    
    public final void paintChildren(Graphics g) {
        // Children are painted in array order, so later ones draw over earlier ones. An exception
        // stops the rest of the pass; its stack trace is printed and it is not rethrown.
        Throwable err = null;
        
        try {            
            int i = 0;

            while (i < this.childCount) {
                this.children[i].paint(g);
                i++;
            }

        } catch (Throwable err2) {
            err = err2;
            err.printStackTrace();
        }
    }
}
