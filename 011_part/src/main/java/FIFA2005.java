/*
 * Runs the MIDlet lifecycle: the constructor builds one screen held in a static field, startApp
 * makes that screen current and starts it, and pauseApp marks it paused.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2005 extends MIDlet {
    private static b screen;
    private static Display display;
    
    public FIFA2005() {
        screen = new b(this);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        if (screen != null) {
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    public void pauseApp() {
        if (screen != null) {
            screen.paused = true;
            if (screen.bM != null) {
                screen.bM.X = 10;
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Otwiera zasób z pakietu aplikacji.
     */
    public InputStream openResource(String name) {
        // Resolved relative to this class's package unless the name starts with a slash, and
        // yields null when no such resource exists.
        return getClass().getResourceAsStream(name);
    }
}
