/*
 * Drives the plane game's lifecycle: the constructor shows a splash canvas, startGame builds the
 * game canvas and loads its images on a separate thread, and showGame puts that canvas on the
 * display. Static fields hold the running instance and game canvas so quit can release them and
 * end the app.
 */
package Plane;

import app.core.SplashCanvas;
import app.screen.NameForm;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class PlaneMIDlet
        extends MIDlet
        implements Runnable {
    public static PlaneMIDlet instance;
    public static NameForm engine = new NameForm();
    public static GameCanvas gameCanvas;
    public SplashCanvas menuCanvas;
    boolean trialChecked = false;
    Thread gameThread = new Thread(this);

    public PlaneMIDlet() {
        if (trialChecked) return;
        try// This is just for checking if the trial class exists or not.
        {
            Class.forName("com.fourthpass.billing.midp.TrialOnLaunches");
            RecordStore.openRecordStore("MASAPPEXP", false);
        } catch (Exception ex) {
            ex.printStackTrace();
            instance = this;
            // An existing game canvas only has its held-direction flags cleared, so no key stays
            // pressed; otherwise the splash screen is created and shown.
            if (gameCanvas != null) {
                gameCanvas.leftHeld = false;
                gameCanvas.upHeld = false;
                gameCanvas.rightHeld = false;
                gameCanvas.downHeld = false;
            } else {
                menuCanvas = new SplashCanvas(100, 1, 10, 0, 0, this);

                Display.getDisplay(this).setCurrent(menuCanvas);
            }
            trialChecked = true;
        }
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean paramBoolean) {
    }

    /**
     * Needs instance to have been set by the constructor; clearing the statics lets the game
     * objects be collected.
     */
    public static void quit() {
        engine = null;
        gameCanvas = null;
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void showGame() {
        menuCanvas = null;
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void startGame() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        gameThread.start();
    }

    /**
     * gameCanvas stays null until this runs, so showGame called earlier would pass null to
     * setCurrent.
     */
    public void run() {
        gameCanvas = new GameCanvas(this);
        gameCanvas.loadImages();
    }
}
