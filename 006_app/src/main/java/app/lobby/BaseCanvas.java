package app.lobby;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Abstract base class for all game canvases.
 * Provides screen dimensions, sound management, image loading,
 * and network/connection infrastructure.
 */
public abstract class BaseCanvas extends FullCanvas {

    /** Singleton network connection instance */
    public static NetworkTask network;

    /** Screen width in pixels */
    public static int screenWidth = 0;

    /** Screen height in pixels */
    public static int screenHeight = 0;

    /** Default system font, set in the constructor */
    public static Font defaultFont;

    /** Whether the sound subsystem has been initialized */
    static boolean initialized = false;

    /** Whether sound is enabled */
    public static boolean soundEnabled = true;

    /** Left soft key code */
    public static int leftSoftKey = -6;

    /** Right soft key code */
    public static int rightSoftKey = -7;

    /** Whether pointer/touch events are supported */
    public static boolean hasPointer = false;

    // App resource image paths
    static String[] imagePaths = {
        "/u/images/logo.png",
        "/u/images/MainPic.png"
    };

    /**
     * Constructor. Initializes screen dimensions and the default font.
     */
    BaseCanvas() {
        if (defaultFont == null) {
            GameMidlet.useSocket = false;
            GameMidlet.useProxy = true;
            GameMidlet.connectionMode = 2;
            GameMidlet.lowRes = false;
        }
        if (screenWidth == 0) {
            screenWidth = getWidth();
        }
        if (screenHeight == 0) {
            screenHeight = getHeight();
        }
        if (screenHeight < 116 && GameMidlet.lowRes) {
            screenHeight = 116;
        }
        if (!hasPointer) {
            hasPointer = hasPointerEvents();
        }
        defaultFont = Font.getDefaultFont();
    }

    /**
     * Loads an image from the specified resource path.
     * @param imgPath resource path (e.g. "/u/images/logo.png")
     * @return loaded Image, or null on failure
     */
    public static final Image loadImage(String imgPath) {
        try {
            return Image.createImage(imgPath);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the singleton network connection, creating one if needed.
     * Selects implementation based on proxy/socket mode:
     * - ServerConnection for direct socket
     * - ServerConnection2 otherwise
     * @return NetworkTask connection instance
     */
    public static final NetworkTask getNetwork() {
        if (network == null) {
            if (GameMidlet.useProxy || !GameMidlet.useSocket) {
                network = new ServerConnection2();
            } else {
                network = new ServerConnection();
            }
        }
        return network;
    }

    /**
     * Returns whether sound playback is available.
     * @return always true
     */
    public static final boolean isEnabled() {
        return true;
    }

    /**
     * Enables or disables sound playback.
     * @param enabled true to enable sound
     */
    public static final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Marks the sound subsystem as initialized if sound is available.
     */
    public static final void init() {
        try {
            if (isEnabled() && !initialized) {
                initialized = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound effect by index.
     * Sound data is encoded as byte arrays played via com.nokia.mid.sound.Sound.
     * @param soundIndex index of the sound effect (0-4)
     */
    public static final void playSound(int soundIndex) {
        if (!soundEnabled) {
            return;
        }
        if (!initialized) {
            init();
        }

        // Sound effect data arrays (5 sounds, indexed 0-4)
        byte[][] soundData = {
            {2, 74, 58, 64, 4, 0, 17, 32, -54, -88, 55, 68, -110, -95, 120, 0, 0},
            {2, 74, 58, 64, 4, 0, 9, 36, -85, -28, 80, 0},
            {2, 74, 58, 64, 4, 0, 15, 34, -62, 112, -111, 47, 2, -80, 57, 0, 0},
            {2, 74, 58, 64, 4, 0, 65, 30, -62, -20, 53, 3, -112, -84, 105,
             -107, -53, -80, -84, 43, 23, -127, 88, 19, -127, 86, 32, -29,
             43, -100, -123, 100, -109, -127, 88, 23, -123, 82, -16, 43, 10,
             -59, -31, 92, -44, 14, 32, 0},
            {2, 74, 58, 64, 4, 0, 13, 30, -85, -58, 32, -78, 48, 0, 0}
        };

        try {
            Sound sound = new Sound(soundData[soundIndex], 1);
            sound.play(1);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Returns whether SMS sending is enabled.
     * @return true if SMS is enabled
     */
    public static final boolean isSmsEnabled() {
        return true;
    }

    /**
     * Sends an SMS message to the specified phone number.
     * @param message text message to send
     * @param phoneNumber recipient phone number
     * @return true if the message was sent successfully
     */
    public static final boolean sendSms(String message, String phoneNumber) {
        if (!isSmsEnabled()) {
            return false;
        }
        boolean success = true;
        MessageConnection msgConn = null;
        try {
            String smsUrl = "sms://" + phoneNumber;
            msgConn = (MessageConnection) Connector.open(smsUrl);
            TextMessage textMsg = (TextMessage) msgConn.newMessage("text");
            textMsg.setAddress(smsUrl);
            textMsg.setPayloadText(message);
            msgConn.send(textMsg);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Capability flag sent to the server as "w".
     * @return always true
     */
    public static final boolean isPhoneSupported() {
        return true;
    }

    /**
     * Opens a URL via the platform request mechanism.
     * @param url URL to open (game parameters are appended automatically)
     * @return true if the request succeeded
     */
    public static final boolean openUrl(String url) {
        try {
            return GameMidlet.instance.platformRequest(
                url + "&gid=" + GameConfig.connectRetries + "&single=" + 0
            );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles pointer release events: marks pointer support, notifies the
     * lobby screen and delegates to the subclass onPointer handler.
     * @param x touch x coordinate
     * @param y touch y coordinate
     */
    protected final void pointerReleased(int x, int y) {
        hasPointer = true;
        LobbyScreen.loadMenuIcon();
        onPointer(x, y);
    }

    /**
     * Subclass hook for handling pointer (touch) click events.
     * Base implementation does nothing.
     * @param x touch x coordinate
     * @param y touch y coordinate
     */
    protected void onPointer(int x, int y) {
    }
}
