package testkit;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Test-only: drives a MIDlet's screens as its keys and soft keys would. */
public final class Screens {
    private Screens() {
    }

    /** Waits until the current screen of midlet is an instance of type, for tries polls of 20 ms. */
    public static <T> T waitFor(MIDlet midlet, Class<T> type, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + Display.getDisplay(midlet).getCurrent());
    }

    /** A condition a test waits for. */
    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls check every 20 ms, at most tries times; tells whether it came true. */
    public static boolean until(Check check, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Presses and releases key on the canvas d. */
    public static void key(Displayable d, int key) throws Exception {
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = Canvas.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(d, key);
        }
    }

    /** Fires the command labelled label of d into d's listener. */
    public static void command(Displayable d, String label) throws Exception {
        Method get = Displayable.class.getDeclaredMethod("getCommands");
        get.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object c : (Vector<?>) get.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }
}
