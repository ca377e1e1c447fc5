package app.lobby;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet entry point.
 * Initializes the display, loads settings, and manages application lifecycle.
 */
public class GameMidlet extends MIDlet {

    /** Singleton instance, set in constructor */
    public static GameMidlet instance = null;

    /** Main game screen (LobbyScreen) */
    public static LobbyScreen gameScreen;

    /** LCDUI display */
    public static Display display;

    /** User ID */
    public static String userId = "";

    /** Password */
    public static String password = "";

    /** Client version number */
    public static int version = 254;

    /** Whether proxy mode is detected from MIDlet attributes */
    public static boolean useProxy = false;

    /** 0=default, 1=.h suffix, 2=.N suffix */
    public static short connectionMode = 0;

    /** Gender flag: true sends sex=0, false sends sex=1 */
    public static boolean isMale = true;

    /** HTTP requests sent form-urlencoded instead of as an octet stream */
    public static boolean formEncoding = false;

    /** Socket mode detected from MIDlet attributes */
    public static boolean useSocket = false;

    /** Whether the app is in paused state */
    public static boolean paused = false;

    /** When set, the screen height is raised to at least 116 */
    public static boolean lowRes = false;

    /**
     * Constructor. Sets the singleton instance.
     */
    public GameMidlet() {
        instance = this;
    }

    /**
     * Called when the MIDlet is started (or resumed).
     * Initializes the display on first call; resets pause state on subsequent calls.
     */
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            String desc = getAppProperty("MIDlet-Description");

            GameConfig.mjsVersion = getAppProperty("MJS-User-ID");
            GameConfig.appCode = getAppProperty("Media-Price");
            // Server-Address, Socket-Port and Http-Port point both transports (and the WAP gateway) at another server.
            String host = getAppProperty("Server-Address");
            if (host != null) {
                GameConfig.serverAddress = GameConfig.serverHost = host;
                GameConfig.socketPort = ":" + getAppProperty("Socket-Port");
                GameConfig.proxyPort = GameConfig.gatewayPort = ":" + getAppProperty("Http-Port");
                GameConfig.gatewayAddress = host + GameConfig.gatewayPort;
            }

            gameScreen = new LobbyScreen();

            // Parse MIDlet attributes to detect special modes
            if (desc != null) {
                if (desc.indexOf("cmwap") > 0) {
                    useProxy = true;
                    useSocket = false;
                }
                if (desc.indexOf("socket") > 0) {
                    useProxy = false;
                    useSocket = true;
                }
                if (desc.indexOf(".h") > 0) {
                    connectionMode = 1;
                } else if (desc.indexOf(".N") > 0) {
                    connectionMode = 2;
                }
                desc.indexOf("DEBUG");  // result unused
            }

            gameScreen.initGame();
            display.setCurrent(gameScreen);
            AccountForm.loadSettings();
        }
        paused = false;
    }

    /**
     * Called when the MIDlet is paused (interrupted by a phone event).
     */
    public final void pauseApp() {
        if (display == null) {
            exitApp();
        } else {
            paused = true;
        }
    }

    /**
     * Called when the MIDlet is being destroyed.
     */
    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Exits the application by notifying the system of destruction.
     */
    public final void exitApp() {
        try {
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
