/*
 * Application entry point: builds and starts the game screen at construction, shows it on
 * startApp, and offers a static exit that destroys the app through the stored instance.
 */
package trunk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {

    static MyMIDlet instance;
    GameScreen2 screen;

    public MyMIDlet() {
        instance = this;

        screen = new GameScreen(this);
        screen.startGame();

    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;

    }
}
