/*
 * Starts FocusExample once, headless, then calls its canvas's protected keyPressed and paint
 * through reflection. The tests check FocusPanel fields such as focusIndex, entered, childFocused
 * and lastIndex, and the listener's lastEvent text. Tests that change the example's shared root or
 * nested panel put back what they changed, such as a listener, removed children or a hidden child.
 * Each test starts by setting the focus it needs, since JUnit fixes no order. The remaining tests
 * build panels of their own.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class FocusExampleTest {
    static FocusExample midlet;
    static Canvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.FocusExample"});
        for (int i = 0; i < 250 && canvas == null; i++) {
            Thread.sleep(20);
            midlet = (FocusExample) MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : (Canvas) Display.getDisplay(midlet).getCurrent();
        }
    }

    static void press(int key) throws Exception {
        // Canvas.keyPressed is protected. invoke still dispatches to the example's override, which
        // sends -7 to exit and every other key to the root.
        java.lang.reflect.Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    /** Paints the example's canvas into a new screen-sized image. */
    static Image paint() throws Exception {
        Image img = Image.createImage(240, 320);
        // paint is looked up on the anonymous subclass, because that class declares it.
        java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, img.getGraphics());
        return img;
    }

    FocusPanel root() {
        return midlet.root;
    }

    @Test
    public void keysMoveFocusEnterAndLeaveTheNestedPanelAndReachTheListener() throws Exception {
        FocusPanel root = root(), nested = midlet.nested;
        root.setFocusIndex(0);
        // Right moves the root from 0 to 1, and the listener, set on the root, records the key as
        // "root -4".
        press(Widget.KEY_RIGHT);
        assertEquals(1, root.focusIndex);
        assertEquals("root -4", midlet.lastEvent);
        // Two downs from 1 reach the nested panel at index 3. Up goes back to 2, and down returns
        // to 3.
        press(Widget.KEY_DOWN);
        press(Widget.KEY_DOWN);
        assertSame(nested, root.getFocused());
        press(Widget.KEY_UP);
        assertEquals(2, root.focusIndex);
        press(Widget.KEY_DOWN);

        press(-5); // enter
        assertTrue(nested.entered);
        assertEquals(0, nested.focusIndex);
        // Entering notifies the inner child, which marks nested as entered and clears the root's
        // childFocused.
        assertFalse(root.childFocused);
        press(Widget.KEY_RIGHT);
        assertEquals(1, nested.focusIndex);
        assertEquals("inner -4", midlet.lastEvent);
        assertEquals(3, root.focusIndex);

        // While locked, -8 leaves nested entered.
        nested.locked = true;
        press(-8);
        assertTrue(nested.entered);
        nested.locked = false;
        press(-8); // leave
        assertFalse(nested.entered);
        // Leaving keeps the inner focus 1 in lastIndex and clears focusIndex to -1. The 53 that
        // follows restores that index.
        assertEquals(1, nested.lastIndex);
        assertEquals(-1, nested.focusIndex);
        assertTrue(root.childFocused);

        press(53); // enter again: the remembered child gets the focus
        assertEquals(1, nested.focusIndex);
        press(-8);
        final int[] selected = new int[1];
        root.children[0].listener = new FocusListener() {
            public void onKey(Object source, int key) {
                selected[0] = key;
            }
        };
        root.setFocusIndex(0);
        press(-5); // fire on a label reports select, then the panel reports the key
        assertEquals(1001, selected[0]);
        assertEquals("root -5", midlet.lastEvent);
        // The label's listener is put back so the example keeps reporting keys.
        root.children[0].listener = midlet;
    }

    @Test
    public void anEmptyNestedPanelIsFramedWhileFocusedAndIsEnteredAndLeft() throws Exception {
        FocusPanel root = root(), nested = midlet.nested;
        Widget inner0 = nested.children[0], inner1 = nested.children[1];
        // Both inner labels are removed, then appended again at the end, so the shared tree is
        // back in its original order for the other tests.
        nested.removeAt(1);
        nested.removeAt(0);
        root.setFocusIndex(2);
        press(Widget.KEY_DOWN);
        press(-5); // enter
        assertTrue(nested.entered);
        Image img = paint();
        int[] px = new int[1];
        // 10,100 is the top-left corner of nested's bounds, where the canvas draws its frame in
        // yellow while it is focused.
        img.getRGB(px, 0, 1, 10, 100, 1, 1);
        assertEquals(0xFFFF00, px[0] & 0xFFFFFF); // the nested panel's frame
        press(-8); // leave
        assertFalse(nested.entered);
        assertTrue(root.childFocused);
        nested.append(inner0);
        nested.append(inner1);
    }

    @Test
    public void childrenAreAddedInsertedAndRemovedKeepingTheFocus() {
        FocusPanel p = new FocusPanel();
        FocusExample.Label a = new FocusExample.Label("a", 0, 0), b = new FocusExample.Label("b", 0, 0);
        FocusExample.Label c = new FocusExample.Label("c", 0, 0);
        for (int i = 0; i < 25; i++)
            p.append(new FocusExample.Label("x", 0, 0));
        assertEquals(25, p.childCount);
        p.insert(a, 0);
        p.setFocusIndex(0);
        p.insert(b, 0);
        // Inserting before the focused child shifts the focus index from 0 to 1, so the focus
        // stays on a.
        assertEquals(1, p.focusIndex);
        assertSame(a, p.getFocused());
        root().append(c);
        p.append(c); // moves c from the example's root into p
        // The root is back to its three labels and nested, which shows that c was taken out of the
        // root.
        assertEquals(4, root().childCount);
        assertSame(p, c.parent);
        p.remove(b);
        assertSame(a, p.getFocused());
        p.removeAt(0);
        assertEquals(-1, p.focusIndex);
        assertNull(a.parent);
        assertEquals(26, p.childCount);
        assertNull(p.children[26]);
    }

    @Test
    public void focusMovesByIndexWidgetFirstAndClearsAndWrapsAround() {
        FocusPanel root = root();
        root.focusFirst();
        assertEquals(0, root.focusIndex);
        // focusPrevious from index 0 wraps to the last child, nested at 3, and focusNext wraps
        // from there back to 0.
        root.focusPrevious();
        assertSame(midlet.nested, root.getFocused());
        root.focusNext();
        assertEquals(0, root.focusIndex);
        root.requestFocus(root.children[2]);
        assertEquals(2, root.focusIndex);
        root.children[1].visible = false;
        // The hidden child 1 is skipped, so focus goes from 2 to 0.
        root.focusPrevious();
        assertEquals(0, root.focusIndex);
        root.children[1].visible = true;
        root.clearFocus();
        assertNull(root.getFocused());
        root.focusPrevious();
        assertEquals(0, root.focusIndex);
        try {
            root.setFocusIndex(99);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /**
     * The 2 s timeout turns an endless search over unfocusable children into a failure instead of
     * a hang.
     */
    @Test(timeout = 2000)
    public void focusSearchEndsWhenNoChildCanTakeFocus() {
        FocusPanel p = new FocusPanel();
        FocusExample.Label a = new FocusExample.Label("a", 0, 0);
        p.append(a);
        p.append(new FocusExample.Label("b", 0, 0));
        p.setFocusIndex(1);
        a.visible = false;
        p.children[1].visible = false;
        p.focusNext();
        p.clearFocus();
        p.focusPrevious();
        // With both children hidden, each search returns without finding a child and the focus
        // stays -1.
        p.focusBackward(-1);
        assertEquals(-1, p.focusIndex);
    }

    @Test
    public void paintDrawsTheChildrenAndRepaintsBubbleToTheRoot() throws Exception {
        root().setFocusIndex(0);
        Image img = paint();
        int[] px = new int[1];
        // 10,10 is the top-left corner of label 0, drawn yellow while it is focused. Label 1's
        // corner at 10,40 is grey.
        img.getRGB(px, 0, 1, 10, 10, 1, 1);
        assertEquals(0xFFFF00, px[0] & 0xFFFFFF); // the focused label's frame
        img.getRGB(px, 0, 1, 10, 40, 1, 1);
        assertEquals(0x808080, px[0] & 0xFFFFFF);

        final int[] asked = new int[4];
        FocusPanel top = new FocusPanel() {
            public void forwardEvent(int x, int y, int w, int h) {
                asked[0] = x; asked[1] = y; asked[2] = w; asked[3] = h;
            }
        };
        FocusPanel mid = new FocusPanel();
        top.append(mid);
        FocusExample.Label l = new FocusExample.Label("l", 7, 8);
        mid.append(l);
        // The request passes through mid to top's override, carrying the label's bounds: 7, 8 and
        // the Label size of 180 by 24.
        l.repaint();
        assertArrayEquals(new int[] {7, 8, 180, 24}, asked);
    }
}
