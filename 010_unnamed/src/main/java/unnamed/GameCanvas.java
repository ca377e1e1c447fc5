/*
 * Runs a full-screen MIDP game canvas. One game thread loops over frames: it drains queued key
 * events into per-key state, advances frame timing and timers, steps the current screen state
 * (splash and resource loading, menus, level loading, play, unloading) and repaints. paint draws
 * that same state and then a tiled screen wipe over it. Static state is shared with the Enemy
 * class, which runs menus and gameplay. This class gives it input, assets from jar files or pak
 * archives, localized strings, text drawing and wrapping, fixed-point sine helpers, sound in three
 * cached player slots, and the saved session and high scores kept in one record. initialize loads
 * the pak directory, key map, font and save data and then makes the canvas current; hideNotify
 * sets paused to end the loop, and showNotify calls resumeGame, which starts a new loop thread.
 */
package unnamed;

import com.ixtatec.ms3.MetalSlug3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static and shared with Enemy and the MIDlet class; the instance supplies
 * paint, the key and visibility callbacks and the thread body.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Filled in the static block and indexed by the whole degrees of a first-quadrant angle;
     * sinLookup folds other angles onto it and lookupCurve clamps indexes outside it.
     */
    private static final int[] curveTable;

    /**
     * Indexed 0 to 3 by loadNextResource and playSound; sound 0 is played when the title splash
     * and the menu appear, sound 3 when play starts.
     */
    public static final String[] soundNames = {
            "theme_poly_16s", "complete", "explosion", "weapon_up"
    };

    /**
     * Tried in this order by loadNextResource; the index of the one that loads becomes the sound's
     * soundType, which also picks the MIME type and the group of player slots.
     */
    public static final String[] soundExtensions = {
            ".mid", ".amr"
    };

    /**
     * Parallel to soundExtensions: Manager.createPlayer gets the entry at the sound's soundType.
     */
    public static final String[] mimeTypes = {
            "audio/midi", "audio/amr"
    };

    /**
     * Set by the constructor; used for app properties, platformRequest and destroyApp.
     */
    public static MetalSlug3 midlet;

    /**
     * Non-null while a loop thread exists; run clears it when it leaves on pause so resumeGame can
     * start a new one.
     */
    public static Thread gameThread;

    /**
     * Drawn by paint in screen states 0 to 2; each splash change drops the old image before
     * loading the next one.
     */
    private static Image splashImage;

    public static byte soundLevel;

    /**
     * Per game key: 0 up, 3 pressed, 2 released since the start of this frame. Index 0 takes
     * device keys with no binding. Sized flagCount by initialize.
     */
    private static byte[] keyState;

    /** For each game key, the other game key set by the device key last pressed for it. */
    private static byte[] pairedKey;

    /**
     * Ring buffer of 16 raw device key codes, filled by the UI-thread key callbacks and drained by
     * the frame loop.
     */
    public static short[] queueKeyCodes;

    /**
     * Press (true) or release (false) for the same slot of queueKeyCodes.
     */
    public static boolean[] keyPressedQueue;

    /**
     * Next slot to write; tailQueue is the next slot to read, and equal values mean the queue is
     * empty.
     */
    public static int headQueue;

    public static int tailQueue;

    public static int countQueue;

    /**
     * Toggled by cheat codes in run; paint shows a frame-rate readout when entry 0 is set and free
     * memory when entry 6 is set.
     */
    public static boolean[] debugFlags;

    /**
     * Checked by resumeGame: at 0 a resume stops all sounds, and a paused play screen returns to
     * screen state 3 only when it is 0.
     */
    public static byte subState;

    /**
     * Pairs from keys.txt: absolute device key code, then the game key it sets; lookupKey scans
     * them two at a time.
     */
    private static byte[] keyMap;

    /**
     * Highest level completed, stored with the session; nextLevel raises it and the last level
     * sets 13.
     */
    public static int maxLevel;

    public static Image goImage;

    /**
     * Taken from Enemy.groundLevel after the layout calls in initMenuLayout.
     */
    public static int viewY;

    /**
     * playTime when the last frame-rate sample was taken.
     */
    private static long lastFpsTime;

    /**
     * Frames since that sample; a new sample is taken at 10.
     */
    private static int fpsFrameCount;

    /**
     * Ten times the frames per second, so paint can show one decimal.
     */
    private static int fps;

    /**
     * Milliseconds of running time summed from frame gaps, including the gap before a pause.
     */
    public static long playTime;

    /**
     * Start of the last frame; resumeGame resets it so the paused time is not taken as one long
     * frame.
     */
    public static long lastFrameTime;

    /**
     * Game ticks for this frame in 20.12, at 80 per second and capped at 16.
     */
    public static int frameTime;

    /**
     * Elapsed frame time in seconds, in 20.12.
     */
    public static int frameDelta;

    /**
     * Whole part of frameTime.
     */
    public static int frameTicks;

    /**
     * Frames since the last reset; level loading, unloading and quitToMenu set it back to 0.
     */
    public static int tickCount;

    public static int scoreCounter;

    /**
     * Wipe position in pixels, advanced 64 per frame by run.
     */
    private static int transitionOffset;

    /**
     * -1 no wipe, 0 a wipe whose black area shrinks to the right, 1 a wipe whose black area grows
     * from the left and then switches screen.
     */
    private static int transitionDirection;

    /**
     * Screen state set when a direction 1 wipe ends.
     */
    private static int transitionTarget;

    /**
     * Value passed to Enemy.setLastKey when a direction 1 wipe ends.
     */
    private static int transitionNext;

    /**
     * Digits typed so far with game keys 11 to 20; run compares it with the known codes.
     */
    private static int cheatCode;

    /**
     * Consumed at the start of the next frame: Enemy is reset and Enemy.returnState becomes the
     * current state on screen 3.
     */
    public static boolean pendingReset;

    /**
     * Consumed by screen state 3, which resets Enemy and makes Enemy.lastKey the current state.
     */
    public static boolean keyPressedState;

    public static int minScrollX;

    public static int maxSpawnLayer;

    /**
     * Set by continueGame; the next showResult or insertHighScore writes the current lives into
     * the stored session and clears it.
     */
    public static boolean pendingSave;

    /**
     * Progress bar frame and inner bar geometry, computed by computeLayout from the screen size.
     */
    private static int barX;

    public static int barY;

    private static int barWidth;

    private static int barHeight;

    private static int barInnerX;

    private static int barInnerY;

    private static int barInnerWidth;

    private static int barInnerHeight;

    /**
     * Percent shown by the progress bars, clamped to 0 to 100 when drawn; the value 101 hides the
     * bar on the first loading screen.
     */
    public static int loadProgress;

    /**
     * Step of the start-up loader in screen state 0, advanced once per frame.
     */
    private static int loadStep;

    /**
     * Next sound for loadNextResource to load.
     */
    private static int loadIndex;

    /**
     * Step of the level loader (state 4) and of the unloader (state 12).
     */
    public static int menuStep;

    /**
     * Cycles 0, 1, 2 during level loading; a load step runs only at 0.
     */
    public static int loadPhase;

    public static Image hudBar;

    /**
     * Raw bytes of each sound, null when it failed to load.
     */
    private static byte[][] soundData;

    /**
     * Format index of each sound (0 for .mid, 1 for .amr), -1 when not loaded.
     */
    private static int[] soundType;

    /**
     * Slot 0 plays format-1 sounds, slots 1 and 2 format-0 sounds.
     */
    private static Player[] players;

    /**
     * Sound index whose player sits in each slot, -1 when the slot is empty.
     */
    private static int[] playerSlots;

    /**
     * Whether the slot's player was started; run clears it once the player is no longer started.
     */
    private static boolean[] soundPlaying;

    /**
     * True from the static block until load state 0 clears it; while true, run does not clear
     * soundPlaying for stopped players.
     */
    public static boolean keepAudio;

    /**
     * The frame loop runs only while this is false.
     */
    public static boolean paused;

    /**
     * Set inside the loop, so a second call to run while it is running does nothing.
     */
    private static boolean runOnce;

    /**
     * Set just before the app is destroyed; unloadAssets acts only when it is set.
     */
    public static boolean exiting;

    /**
     * 0 loading, 1 and 2 splash screens, 3 screens run by Enemy.updateMenu, 4 level loading, 5
     * play, 6 start of a level load, 11 paused level loading, 12 unloading to the menu, 13 paused
     * unloading.
     */
    public static int screenState;

    /**
     * Body of the one archive in memory; only one archive is held at a time.
     */
    private static byte[] pakData;

    /**
     * Entry names from the directory as bytes, compared by findPak.
     */
    private static byte[][] packNames;

    /**
     * Entry sizes and offsets inside their archive, read back as unsigned 16-bit values.
     */
    private static short[] pakSizes;

    private static short[] pakOffsets;

    /**
     * Archive number of each entry.
     */
    private static byte[] pakIndex;

    private static int pakCount;

    /**
     * Archive now held in pakData, -1 before any load.
     */
    private static int currentPak;

    /**
     * Null until the directory is read, then the archive file name prefix.
     */
    private static String pakName;

    private static boolean fontLoaded;

    /**
     * Bytes of all strings of the current language; stringOffsets and stringLengths locate each
     * one.
     */
    private static byte[] stringData;

    private static short[] stringOffsets;

    private static short[] stringLengths;

    private static int stringCount;

    public static int savedTickCount;

    /**
     * loadLocale reads the table only while this is false.
     */
    private static boolean textLoaded;

    /**
     * Sprite for sheet 0; its frameIndex picks the glyph to measure or draw.
     */
    private static Enemy font;

    public static int fontHeight;

    /**
     * Strip of eight 24-pixel tiles that paint draws for the wipe.
     */
    private static Image wipeImage;

    public static Enemy hud;

    public static Enemy titleScreen;

    /**
     * Enemy for the level being played; cheat codes 946 and 5455 act only while it exists.
     */
    private static Enemy menu;

    /**
     * Screen size used by all layout; the MIDlet constructor sets it to 240 by 320.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Two bytes per binding line in keys.txt.
     */
    private static int keyMapLength;

    /**
     * Size of keyState: the binding count plus slot 0.
     */
    private static int flagCount;

    /**
     * Index into Enemy.stageLimits for starting lives; stored with the session.
     */
    public static int difficulty;

    /**
     * 1 to 5 pick EN, FR, IT, DE or ES strings; 0 and -1 mark a value not read from a save.
     */
    public static int language;

    public static String langCode;

    public static boolean soundOn;

    /**
     * Eight millisecond timers updated by run.
     */
    public static int[] timers;

    /**
     * Once set, saveGame returns false without trying the record store.
     */
    public static boolean saveFailed;

    /**
     * Local session, used while no operator is active or the game is offline.
     */
    public static int savedScore;

    public static int savedLives;

    public static int savedLevel;

    /**
     * Live values for the current run.
     */
    public static int score;

    public static int lives;

    public static int level;

    /**
     * Makes the next storeSession store lives as -1.
     */
    public static boolean restartPending;

    /**
     * Chooses Enemy.startLevel (true) or Enemy.resetLevel (false) at the end of level loading.
     */
    public static boolean needsRefresh;

    /**
     * Set when the last level is finished on difficulty 1; stored with the session.
     */
    public static boolean bonusUnlocked;

    /**
     * Five names and scores in descending score order, stored with the session.
     */
    public static String[] highScoreNames;

    public static int[] highScores;

    public static String gameName;

    public static String catalogUrl;

    /**
     * -1 without an operator, 1 or 2 for the recognized community names.
     */
    public static int operatorId;

    /**
     * Set from the deployment property in initialize.
     */
    public static boolean deployed;

    /**
     * True for runs begun with startLevel; at the end of a level those runs go back to the menu
     * instead of storing the session.
     */
    public static boolean inMenu;

    public static String version;

    public final void showNotify()
    {
        resumeGame();
    }

    public final void hideNotify()
    {
        long pauseTime = System.currentTimeMillis();
        // The frame loop sees this at its next check and leaves through its pause handling, which
        // moves the screen into its paused form.
        paused = true;
    }

    public final void keyReleased(int keyCode)
    {
        // Events are dropped while a wipe runs, so a press cannot act on a screen that is being
        // replaced; they are queued, not applied, because these callbacks run on the UI thread.
        if (transitionDirection == -1) {
            queueKeyEvent(false, false, keyCode);
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Same gate as keyReleased.
        if (transitionDirection == -1) {
            queueKeyEvent(false, true, keyCode);
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public static final void releaseAllSounds()
    {
        // Empties all three player slots, so later playSound calls create their players again.
        for (int i = 0; i < 3; i++) {
            releasePlayer(i);
        }
    }

    public static final void drawClippedImage(Graphics g, Image img, int srcX, int srcY, int clipW, int clipH, int x,
                                              int y, int anchor)
    {
        // Shows the clipW by clipH area of img that starts at (srcX, srcY) at position (x, y) by
        // shifting the image and clipping; the clip stays set afterwards.
        g.setClip(x, y, clipW, clipH);
        g.drawImage(img, x - srcX, y - srcY, anchor);
    }

    public static final void openUrl(String url)
    {
        boolean launched = false;

        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so only then is exit requested; any error counts as not launched.
            launched = midlet.platformRequest(url);
        } catch (Throwable ex) {
            launched = false;
        }

        // Sound stops whether or not the request was launched.
        stopAllSounds();
        if (launched == true) {
            requestExit();
        }
    }

    public static final boolean consumeKey(int keyCode)
    {
        // Reads and clears in one step, so a press is acted on once even while the key is held;
        // keyCode must be below flagCount.
        boolean pressed = keyState[keyCode] != 0;
        keyState[keyCode] = 0;
        return pressed;
    }

    public static final boolean isKeyDown(int keyCode)
    {
        // Leaves the state as it is, unlike consumeKey.
        return keyState[keyCode] != 0;
    }

    public static boolean isOperatorActive()
    {
        return deployed && operatorId != -1;
    }

    // 20.12 fixed point helpers
    public static int fixedFromInt(int integerPart)
    {
        // Converts to 20.12 by shifting: 3 becomes 12288. Inputs outside -524288 to 524287
        // overflow.
        return integerPart == 0 ? 0 : integerPart << 12;
    }

    public static int mulFixed(int a, int b)
    {
        // The product is formed in a long so its 24 fraction bits do not overflow before the
        // shift: 2.0 times 3.0 is 8192 times 12288 = 100663296, shifted to 24576, which is 6.0.
        return (int) ((long) a * b >> 12);
    }

    public static int fixedToInt(int fixedValue)
    {
        // The arithmetic shift rounds toward negative infinity: -0.5 (-2048) gives -1.
        return fixedValue >> 12;
    }

    // little-endian 32-bit value
    private static int readInt32(byte[] buffer, int offset)
    {
        // Java bytes are signed, so each is lifted to 0..255 before shifting: bytes 0x10, 0x02, 0,
        // 0 give 16 + 512 = 528.
        int b0 = buffer[offset];
        int b1 = buffer[offset + 1];
        int b2 = buffer[offset + 2];
        int b3 = buffer[offset + 3];

        if (b0 < 0) {
            b0 += 256;
        }

        if (b1 < 0) {
            b1 += 256;
        }

        if (b2 < 0) {
            b2 += 256;
        }

        if (b3 < 0) {
            b3 += 256;
        }

        // A top byte of 128 or more gives a negative int through the last shift.
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    private static int parseFixed(String text)
    {
        int startIndex = 0;
        // Char 45 is '-'; with a fraction, the parts are parsed without the sign and the sum is
        // negated at the end.
        if (text.charAt(0) == 45) {
            startIndex = 1;
        }

        int dotIndex = -1;
        int i = 0;
        // The scan stops at the first '.' (46) or at a NUL char.
        while (i < text.length() && text.charAt(i) != 0 && dotIndex == -1) {
            if (text.charAt(i) == 46) {
                dotIndex = i;
            }

            i++;
        }

        if (dotIndex == -1) {
            // No fraction: Integer.parseInt takes the sign itself, so "-3" gives -12288.
            return fixedFromInt(Integer.parseInt(text));
        } else {
            String integerPart = text.substring(startIndex, dotIndex);
            // Padded and then cut to exactly four digits, so the fraction counts ten-thousandths:
            // "0.5" gives "5000" and "0.70" gives "7000"; digits past the fourth are dropped.
            String fractionPart = text.substring(dotIndex + 1, text.length()) + "0000";
            if (fractionPart.length() > 4) {
                fractionPart = fractionPart.substring(0, 4);
            }

            int intValue = Integer.parseInt(integerPart);
            int fracValue = Integer.parseInt(fractionPart);
            // "0.5" gives 0 + (5000 << 12) / 10000 = 2048, half of 4096; "0.70" gives 28672000 /
            // 10000 = 2867 after truncation.
            int fixed = fixedFromInt(intValue) + fixedFromInt(fracValue) / 10000;
            return startIndex != 1 ? fixed : -fixed;
        }
    }

    /**
     * Converts the value to a string, padded with leading zeros to at least minLength characters.
     */
    public static String zeroPad(int value, int minLength)
    {
        // zeroPad(7, 3) adds two zeros and gives 007; a value already minLength long or longer
        // comes back unchanged.
        String result = "" + value;

        for (int i = result.length(); i < minLength; i++) {
            result = "0" + result;
        }

        return result;
    }

    /**
     * Lays out the playfield view and the HUD panel for the current screen size: the same
     * sequence the resize block in run applies.
     */
    public static void initMenuLayout()
    {
        Enemy.computeViewOffset();
        Enemy.updateVisibleRows();
        Enemy.updateBottomLayout();
        // viewY takes Enemy.groundLevel as it stands after the three layout calls before it.
        viewY = Enemy.groundLevel;
        Enemy.computeStartOffset();
        Enemy.layoutMenu();
    }

    private static void computeLayout()
    {
        // At 240 by 320: frame 192 by 12 at (24, 288); inner width 187 is cut to 186 so the 6 px
        // left over splits 3 and 3, and the inner bar is 6 high at (27, 291).
        barWidth = (screenWidth * 80) / 100;
        barHeight = (screenHeight * 4) / 100;
        if (barHeight < 5) {
            barHeight = 5;
        }
        barX = (screenWidth * 10) / 100;
        barY = (screenHeight * 90) / 100;
        barInnerWidth = (screenWidth * 78) / 100;
        // The inner size stays at least 2 px below the frame and is trimmed by one when the
        // leftover is odd, so it can be centered; too large a size becomes the frame size minus 4.
        // The height below follows the same rules.
        if (barInnerWidth <= barWidth - 2) {
            if ((barWidth - barInnerWidth) % 2 != 0) {
                barInnerWidth--;
            }
        } else {
            barInnerWidth = barWidth - 4;
        }

        barInnerX = barX + ((barWidth - barInnerWidth) >> 1);
        barInnerHeight = (screenHeight * 2) / 100;
        if (barInnerHeight < 4) {
            barInnerHeight = 4;
        }
        if (barInnerHeight <= barHeight - 2) {
            if ((barHeight - barInnerHeight) % 2 != 0) {
                barInnerHeight--;
            }
        } else {
            barInnerHeight = barHeight - 4;
        }

        barInnerY = barY + ((barHeight - barInnerHeight) >> 1);
    }

    private static void drawProgressBar(Graphics g, int progress, int yOffset)
    {
        // Out-of-range progress is clamped, so callers may pass any value.
        if (progress > 100) {
            progress = 100;
        }

        if (progress < 0) {
            progress = 0;
        }

        // A full-screen clip is set because callers may have left a smaller one.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.drawRect(barX, barY + yOffset, barWidth, barHeight);
        // Filled part of the inner width: 50% of 186 is 93.
        int fillWidth = (progress * barInnerWidth) / 100;
        if (fillWidth < 0) {
            return;
        }

        // Each row runs from one pixel before the fill to one pixel after it, and rows go from
        // bottomY up to topY inclusive, which is barInnerHeight + 1 rows; the bottom row is
        // darkest and each row above is lighter.
        int x1 = barInnerX - 1;
        int x2 = fillWidth + barInnerX + 1;
        int topY = barInnerY + yOffset;
        int bottomY = topY + barInnerHeight;
        int y = bottomY - 1;
        g.setColor(153, 34, 0);
        g.drawLine(x1, bottomY, x2, bottomY);
        // Each shade row is drawn only while rows remain above it, so a short bar loses the
        // lighter shades first.
        if (y > topY) {
            g.setColor(204, 85, 0);
            g.drawLine(x1, y, x2, y);
            y--;
        }

        if (y > topY) {
            g.setColor(238, 119, 0);
            g.drawLine(x1, y, x2, y);
            y--;
        }

        // one lighter line if there is room, then the rest in yellow
        int green = 0;
        int blue = 0;
        boolean pickNext;
        if (y > topY) {
            blue = 17;
            green = 153;
            pickNext = false;
        } else {
            pickNext = true;
        }

        // Alternates choosing a color and drawing one row until y passes topY: with barInnerHeight
        // 6, row topY+3 gets the light orange and rows topY+2 to topY get yellow.
        while (true) {
            if (pickNext) {
                if (y >= topY) {
                    green = 204;
                    blue = 0;
                    pickNext = false;
                    continue;
                }
                return;
            }

            g.setColor(255, green, blue);
            g.drawLine(x1, y, x2, y);
            y--;
            pickNext = true;
        }
    }

    public static int scaleByFont(int value)
    {
        return value * font.currentByte();
    }

    public static int getFontHeight()
    {
        return font.currentSignedByte();
    }

    public static int getBottomY()
    {
        // At 320 high with fontHeight 10 this gives 308, one text line plus two pixels up from the
        // bottom.
        return screenHeight - (fontHeight + 2);
    }

    public static void clearKeys()
    {
        // Slot 0, where unbound device keys land, is cleared too.
        for (int i = 0; i < flagCount; i++) {
            keyState[i] = 0;
        }

    }

    public static void clearKey(int index)
    {
        keyState[index] = 0;
    }

    private static int lookupCurve(int absAngle)
    {
        // Indexes past the end give the last entry and negative indexes the first.
        if (absAngle >= 0) {
            return absAngle < curveTable.length ? curveTable[absAngle] : curveTable[curveTable.length - 1];
        } else {
            return curveTable[0];
        }
    }

    private static int interpolateCurve(int angle, boolean sign)
    {
        // The whole degrees are the table index; the low 12 bits of angle are the fraction used
        // below.
        int absAngle = angle >> 12;
        boolean bSign = angle < 0;
        int v1 = lookupCurve(absAngle);

        // With interpolation the result moves linearly toward the next entry (the previous one for
        // negative angles) by the fraction: 30.5 degrees, 124928, is 30 plus 2048, so the result
        // lies halfway between entries 30 and 31.
        if (sign) {
            int nIndex;
            if (bSign) {
                nIndex = absAngle - 1;
            } else {
                nIndex = absAngle + 1;
            }

            int v2 = lookupCurve(nIndex);
            int dif = v2 - v1;
            return v1 + mulFixed(dif, angle - fixedFromInt(absAngle));
        } else {
            return v1;
        }
    }

    public static int cosLookup(int angle, boolean interpolate)
    {
        // Cosine as sine shifted by 90 degrees (368640); inputs below 360 degrees stay below 450,
        // which one wrap in sinLookup handles.
        return sinLookup(angle + 368640, interpolate);
    }

    // angle in fixed-point degrees (368640 = 90, 1474560 = 360)
    public static int sinLookup(int angle, boolean interpolate)
    {
        // Only one turn is added or removed, so angles must lie from -360 to just under 720
        // degrees.
        if (angle >= 0) {
            if (angle >= 1474560) {
                angle -= 1474560;
            }
        } else {
            angle += 1474560;
        }

        // Folds into the first quadrant: 120 degrees (491520) reads 90 - 30 = 60 degrees, 210
        // degrees gives minus the value at 30, and 300 degrees gives minus the value at 60.
        if (angle > 368640) {
            if (angle <= 737280) {
                return interpolateCurve(368640 - (angle - 368640), interpolate);
            } else if (angle > 1105920) {
                return -interpolateCurve(368640 - (angle - 1105920), interpolate);
            } else {
                return -interpolateCurve(angle - 737280, interpolate);
            }
        } else {
            return interpolateCurve(angle, interpolate);
        }
    }

    public static void restoreSession()
    {
        // loadGame also sets level, score and lives from the local session; the branch below then
        // chooses which stored session applies.
        loadGame(false, false);
        int newLives;
        // Two sessions are kept: the operator's while an operator is active and Enemy.offlineMode
        // is false, the local one otherwise.
        if (isOperatorActive() && !Enemy.offlineMode) {
            level = Enemy.operatorLevel;
            score = Enemy.operatorScore;
            newLives = Enemy.operatorLives;
        } else {
            level = savedLevel;
            score = savedScore;
            newLives = savedLives;
        }

        lives = newLives;
    }

    private static void storeSession()
    {
        // After a run ends, lives is stored as -1, the value lives and savedLives start with.
        if (restartPending) {
            restartPending = false;
            lives = -1;
        }

        if (isOperatorActive() && !Enemy.offlineMode) {
            Enemy.operatorLevel = level;
            Enemy.operatorScore = score;
            Enemy.operatorLives = lives;
        } else {
            savedLevel = level;
            savedScore = score;
            savedLives = lives;
        }

        // Writes both sessions, settings and high scores to the record store.
        saveGame();
    }

    public static void startLevel(byte startLevel)
    {
        releaseAllSounds();
        inMenu = true;
        // Lives come from Enemy.stageLimits for the difficulty; needsRefresh true makes the level
        // loader call Enemy.startLevel.
        level = startLevel;
        score = 0;
        lives = Enemy.stageLimits[difficulty];
        needsRefresh = true;
        Enemy.startNextStage();
    }

    public static void resetGame()
    {
        releaseAllSounds();
        // A normal run from level 1, which stores its session when levels end.
        inMenu = false;
        level = 1;
        score = 0;
        lives = Enemy.stageLimits[difficulty];
        needsRefresh = true;
        Enemy.startNextStage();
    }

    public static void resetMenu()
    {
        releaseAllSounds();
        // Level, score and lives are kept as they are.
        inMenu = false;
        needsRefresh = true;
        Enemy.startNextStage();
    }

    public static void requestExit()
    {
        // Setting the MIDlet's started flag makes the frame loop destroy the app at the end of the
        // current frame; paused ends the loop if it is checked first.
        MetalSlug3.started = true;
        paused = true;
    }

    public static void clearTransition()
    {
        // -1 means no wipe, which also lets key events into the queue again.
        transitionOffset = 0;
        transitionDirection = -1;
    }

    public static void startTransition(int dir, int targetScreen, int nextState)
    {
        // The wipe starts from offset 0 and run moves it 64 px per frame.
        transitionOffset = 0;
        transitionDirection = dir;
        transitionTarget = targetScreen;
        transitionNext = nextState;
    }

    public static final void playSound(int index)
    {
        // Stays -1 until a slot that holds or can hold this sound is found; nothing plays when
        // sound is off or the sound has no data.
        int availableSlot = -1;
        if (soundOn) {
            System.out.println("play(" + index + ")...");
            System.out.println("prepare(" + index + ")...");
            if (index < 4 && soundData[index] != null) {
                for (int i = 0; i < 3; i++) {
                    // A slot whose player already holds this sound is reused without reloading.
                    if (playerSlots[i] == index) {
                        availableSlot = i;
                        System.out.println("found in cache at " + i);
                        break;
                    }
                }

                if (availableSlot == -1) {
                    System.out.print("not in cache");
                    // Format-1 sounds only use slot 0 and other sounds slots 1 or 2; a slot is
                    // taken only when its sound is not playing, so a sound in progress is not cut
                    // off.
                    if (soundType[index] != 1) {
                        if (!soundPlaying[1]) {
                            availableSlot = 1;
                        } else if (!soundPlaying[2]) {
                            availableSlot = 2;
                        }
                    } else if (!soundPlaying[0]) {
                        availableSlot = 0;
                    }

                    if (availableSlot == -1) {
                        System.out.println(" - don't create in cache!");
                    } else {
                        System.out.println(" - create in slot " + availableSlot);
                        // Closes the player the slot held and marks it empty.
                        releasePlayer(availableSlot);

                        try {
                            // The player reads from a stream over the loaded bytes and is realized
                            // at once, so later starts need no further preparation.
                            players[availableSlot] = Manager.createPlayer(
                                    new ByteArrayInputStream(soundData[index]),
                                    mimeTypes[soundType[index]]
                            );
                            players[availableSlot].realize();
                            // Recorded only after realize succeeds; a failure leaves playerSlots
                            // at -1 for this slot.
                            playerSlots[availableSlot] = index;
                        } catch (Throwable ex) {
                            System.out.println("ERROR in prepare(" + index + ") creating player : " + ex);
                        }

                        System.gc();
                    }
                }
            }

            // A slot already playing is left alone, so calling again during playback does not
            // restart the sound.
            if (availableSlot != -1 && !soundPlaying[availableSlot]) {
                if (false) {
                    players[availableSlot].setLoopCount(-1);
                }

                try {
                    ((VolumeControl) ((Controllable) players[availableSlot]).getControl("VolumeControl")).setLevel(25);
                    players[availableSlot].start();
                    soundPlaying[availableSlot] = true;
                } catch (Throwable ex) {
                    System.out.println("ERROR in play(" + index + ") starting sound : " + ex);
                }
            }
        }
    }

    public static final void stopAllSounds()
    {
        System.out.println("stop()...");
        if (players != null) {
            for (int i = 0; i < 3; i++) {
                if (players[i] != null) {
                    try {
                        players[i].stop();
                        soundPlaying[i] = false;
                        // Format-0 players are set back to time 0 so their next start plays from
                        // the beginning.
                        if (soundType[playerSlots[i]] == 0) {
                            players[i].setMediaTime(0L);
                        }
                    } catch (Throwable ex) {
                        System.out.println("ERROR in stop(" + i + ") stopping sound :" + ex);
                    }
                }
            }
        }
    }

    private static void releasePlayer(int index)
    {
        System.out.println("unPrepare(" + index + ")...");
        // Stop, deallocate and close are each tried on their own, so one failure does not skip the
        // rest.
        if (players[index] != null) {
            try {
                players[index].stop();
            } catch (Throwable ex) {
                System.out.println("ERROR in unPrepare(" + index + ") stopping sound : " + ex);
            }

            try {
                players[index].deallocate();
            } catch (Throwable ex) {
                System.out.println("ERROR in unPrepare() deallocating sound : " + ex);
            }

            try {
                players[index].close();
            } catch (Throwable ex) {
                System.out.println("ERROR in unPrepare() closing sound : " + ex);
            }

            // Clearing both entries marks the slot free for playSound.
            players[index] = null;
            playerSlots[index] = -1;
        }
    }

    public final void resumeGame()
    {
        // Restarting the frame clock keeps the paused time out of the next frame's timing.
        lastFrameTime = System.currentTimeMillis();
        paused = false;
        // Same changes the loop makes on its pause exit: screen 3 with Enemy.currentState 20 gets
        // Enemy.setLastKey(3), loading goes to its paused screen 11, and play with Enemy.gameState
        // 0 and subState 0 returns to screen 3 after Enemy.setLastKey(1).
        switch (screenState) {
            case 3:
                if (Enemy.currentState == 20) {
                    Enemy.setLastKey(3);
                    screenState = 3;
                }
                break;
            case 4:
                screenState = 11;
                Enemy.leftSoftkey = 0;
                break;
            case 5:
                if (subState == 0 && Enemy.gameState == 0) {
                    Enemy.setLastKey(1);
                    screenState = 3;
                    savedTickCount = tickCount;
                }
                break;
            default:
                break;
        }

        if (subState == 0) {
            stopAllSounds();
        }

        // Only one loop thread is started; run clears gameThread when it stops on pause.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        this.repaint();
        // showNotify runs before the canvas is shown, when there is nothing to service yet.
        if (this.isShown()) {
            // serviceRepaints blocks until the queued repaint is painted.
            this.serviceRepaints();
        }
    }

    public static void continueGame()
    {
        // Score comes from Enemy.finalScore before Enemy frees its resources; in menu mode event
        // 10 returns to the menu, otherwise pendingSave makes showResult keep the stored level and
        // score and write only the current lives.
        score = Enemy.finalScore;
        Enemy.releaseResources();
        menu = null;
        if (inMenu) {
            Enemy.handleEvent(0, 10);
            screenState = 3;
            Enemy.initLevel();
        } else {
            pendingSave = true;
            showResult();
        }
    }

    public static void quitToMenu()
    {
        // Unlike continueGame, the session is stored at once with the current level, score and
        // lives.
        score = Enemy.finalScore;
        Enemy.releaseResources();
        menu = null;
        if (inMenu) {
            Enemy.resetState();
            Enemy.handleEvent(0, 10);
            Enemy.initLevel();
        } else {
            storeSession();
            showResult();
        }

        tickCount = 0;
    }

    public static void finishLevel()
    {
        score = Enemy.finalScore;
        Enemy.releaseResources();
        menu = null;
        if (inMenu) {
            Enemy.handleEvent(0, 10);
            screenState = 3;
            Enemy.initLevel();
        } else {
            // restartPending makes storeSession store lives as -1 before event 17.
            restartPending = true;
            storeSession();
            Enemy.resetState();
            Enemy.handleEvent(0, 17);
        }

        tickCount = 0;
    }

    public static void nextLevel()
    {
        score = Enemy.finalScore;
        Enemy.releaseResources();
        if (!inMenu) {
            // Level 13 is the last: maxLevel becomes 13, difficulty 1 moves to 2 with the bonus
            // unlocked, and the session is stored with lives -1 before event 16.
            if (level >= 13) {
                maxLevel = 13;
                if (difficulty == 1) {
                    bonusUnlocked = true;
                    difficulty = 2;
                }

                menu = null;
                restartPending = true;
                storeSession();
                Enemy.resetState();
                Enemy.handleEvent(0, 16);
                tickCount = 0;
            } else {
                if (level > maxLevel) {
                    maxLevel = level;
                }

                // needsRefresh false makes the level loader call Enemy.resetLevel rather than
                // Enemy.startLevel.
                level++;
                needsRefresh = false;
                Enemy.startNextStage();
            }
        } else {
            menu = null;
            Enemy.handleEvent(0, 10);
            screenState = 3;
            Enemy.initLevel();
        }
    }

    public static void unloadAssets()
    {
        // Acts only on exit: images, font, strings, the title and level Enemy objects, the HUD and
        // sprite sheets 24 and 14 are released.
        if (exiting) {
            hudBar = null;
            goImage = null;
            wipeImage = null;
            if (font != null) {
                font.clearBuffers();
                font = null;
            }

            fontLoaded = false;
            releaseCaches();
            if (titleScreen != null) {
                Enemy.releaseMenus();
                titleScreen = null;
            }

            if (menu != null) {
                Enemy.releaseResources();
                menu = null;
            }

            if (hud != null) {
                hud.clearBuffers();
                hud = null;
            }

            Enemy.clearSlot(24);
            Enemy.clearSlot(14);
        }
    }

    public static void releaseCaches()
    {
        stringData = null;
        stringOffsets = null;
        stringLengths = null;
        stringCount = 0;
        // textLoaded false makes the next loadLocale read the table again.
        textLoaded = false;
        System.gc();
    }

    public static final void showResult()
    {
        int resultCode;
        Enemy.resetState();
        screenState = 3;
        // Keys pressed on the last screen do not carry over to the result screen.
        clearKeys();
        if (isOperatorActive()) {
            if (!Enemy.offlineMode) {
                Enemy.requestedId = score;
                // restoreSession reloads the stored level and score, then the current lives are
                // put back. Only lives change in the saved session. It also overwrites score,
                // which is why the score to send (state 513) is taken first.
                if (pendingSave) {
                    int newLives = lives;
                    restoreSession();
                    lives = newLives;
                    storeSession();
                    pendingSave = false;
                }

                // Operators 0 and 1 get event 513, any other operator 512.
                if (operatorId != 0 && operatorId != 1) {
                    resultCode = 512;
                } else {
                    resultCode = 513;
                }
            } else {
                resultCode = 3;
            }
        } else {
            // Beating the lowest of the five high scores leads to event 9 and leaves pendingSave
            // for insertHighScore; otherwise the deferred save is done here.
            if (score > highScores[highScores.length - 1]) {
                resultCode = 9;
            } else {
                if (pendingSave) {
                    // Same deferred save as the operator path: only lives change in the stored
                    // session.
                    int newLives = lives;
                    restoreSession();
                    lives = newLives;
                    storeSession();
                    pendingSave = false;
                }

                resultCode = 3;
            }
        }

        Enemy.handleEvent(0, resultCode);
    }

    // returns up to two game keys bound to the device key code
    private static byte[] lookupKey(int keyCode)
    {
        // Both results start at 0, so an unbound device key, or one with a single binding, also
        // writes keyState[0], which run's key loop skips.
        byte[] mapped = new byte[2];
        mapped[0] = 0;
        int found = 0;
        mapped[1] = 0;
        for (int i = 0; i < keyMapLength; i += 2) {
            // keyMap holds bytes, compared with the absolute device code the caller passes; the
            // first two matches are kept.
            if (keyCode == keyMap[i]) {
                mapped[found] = keyMap[i + 1];
                if (++found == 2) {
                    break;
                }
            }
        }

        int[] constants = Enemy.baseValues;
        if (false && screenWidth > screenHeight && Enemy.currentState != 505 && Enemy.currentState != 9) {
            int rotated;
            if (mapped[0] == 13) {
                rotated = 15;
            } else if (mapped[0] == 15) {
                rotated = 19;
            } else if (mapped[0] == 19) {
                rotated = 17;
            } else if (mapped[0] == 17) {
                rotated = 13;
            } else if (mapped[0] == 12) {
                rotated = 18;
            } else if (mapped[0] == 18) {
                rotated = 20;
            } else if (mapped[0] == 20) {
                rotated = 14;
            } else if (mapped[0] == 14) {
                rotated = 12;
            } else {
                return mapped;
            }
            mapped[0] = (byte) rotated;
        }
        return mapped;
    }

    private static synchronized void queueKeyEvent(boolean process, boolean pressed, int keyCode)
    {
        if (!process) {
            // Synchronized because the key callbacks add events on the UI thread while run drains
            // them on the game thread.
            keyPressedQueue[headQueue] = pressed;
            queueKeyCodes[headQueue++] = (short) keyCode;
            if (headQueue == 16) {
                headQueue = 0;
            }
            // When the writer catches the reader the buffer is full, so the oldest event is
            // dropped by moving tailQueue; at most 15 events are held.
            if (headQueue == tailQueue) {
                tailQueue++;
                if (tailQueue == 16) {
                    tailQueue = 0;
                }
            }
        } else {
            // Events are applied in arrival order, so a press and release within one frame still
            // leave the key visible for that frame.
            while (tailQueue != headQueue) {
                boolean down = keyPressedQueue[tailQueue];
                short code = queueKeyCodes[tailQueue++];
                if (tailQueue == 16) {
                    tailQueue = 0;
                }

                if (down) {
                    byte[] keys = lookupKey(Math.abs(code));
                    // 3 marks the key pressed and held.
                    keyState[keys[0]] = 3;
                    keyState[keys[1]] = 3;
                    // the menu driver clears the other game key of this device key with one taken
                    pairedKey[keys[0]] = keys[1];
                    pairedKey[keys[1]] = keys[0];

                    // digit keys build up the cheat code, key 10 clears it
                    int nextCode;
                    // Game keys 11 to 20 type digits 0 to 9 and key 10 resets to 0: typing 2, 0,
                    // 0, 5 gives 2, 20, 200, 2005. Any other key sets -1, and later digits keep
                    // the value negative (-1 then 3 gives -7), so no code matches until key 10.
                    if (keys[0] != 10 && keys[1] != 10) {
                        if (keys[0] >= 11 && keys[0] <= 20) {
                            cheatCode *= 10;
                            nextCode = cheatCode + (keys[0] - 11);
                        } else if (keys[1] >= 11 && keys[1] <= 20) {
                            cheatCode *= 10;
                            nextCode = cheatCode + (keys[1] - 11);
                        } else {
                            nextCode = -1;
                        }
                    } else {
                        nextCode = 0;
                    }
                    cheatCode = nextCode;

                    // Keys Enemy.isOneShotKey accepts are cleared at once, so keyState does not
                    // show them as pressed.
                    if (Enemy.isOneShotKey(keys[0])) {
                        keyState[keys[0]] = 0;
                    }
                    if (Enemy.isOneShotKey(keys[1])) {
                        keyState[keys[1]] = 0;
                    }
                    continue;
                }

                byte[] keys = lookupKey(Math.abs(code));
                // Release keeps bit 2: a held key (3) becomes 2, so a press released before the
                // frame still counts once, and the next frame start in run turns 2 into 0.
                keyState[keys[0]] &= 2;
                keyState[keys[1]] &= 2;
            }
        }
    }

    public final void paint(Graphics g)
    {
        try {
            // Anything thrown while drawing the screen is swallowed, so the wipe and overlays
            // below still draw.
            switch (screenState) {
                case 0:
                case 1:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // 16777215 is 0xFFFFFF, white; the splash is centered because the shift
                    // applies to the whole difference.
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                screenHeight - splashImage.getHeight() >> 1, 20);
                    }
                    if (screenState != 0) {
                        // The prompt blinks: string 10 is drawn during the first 500 ms of each
                        // second.
                        if (screenState == 1 && System.currentTimeMillis() % 1000 < 500) {
                            drawScreenCentered(g, getString(10), screenHeight - fontHeight - 4);
                        }
                        break;
                    }
                    // loadProgress 101, set by the last load step, hides the bar.
                    if (loadProgress <= 100) {
                        drawProgressBar(g, loadProgress, 0);
                    }
                    break;
                case 2:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                screenHeight - splashImage.getHeight() >> 1, 20);
                    }
                    if (System.currentTimeMillis() % 1000 < 500) {
                        drawScreenCentered(g, getString(10), screenHeight - fontHeight - 4);
                    }
                    break;
                case 3:
                    Enemy.drawScreen(g);
                    break;
                case 4:
                case 11:
                case 12:
                case 13: {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // 0x556655 background and 0x224422 bands: a 16% band at top and bottom, then a
                    // 3% stripe and a 2% line inside each, mirrored top to bottom.
                    g.setColor(5596757);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(2245666);
                    int bandHeight = screenHeight * 16 / 100;
                    g.fillRect(0, 0, screenWidth, bandHeight);
                    g.fillRect(0, screenHeight - bandHeight, screenWidth, bandHeight);
                    int stripeHeight = screenHeight * 3 / 100;
                    int stripeY = bandHeight + 1;
                    g.fillRect(0, stripeY, screenWidth, stripeHeight);
                    g.fillRect(0, screenHeight - (stripeY + stripeHeight), screenWidth, stripeHeight);
                    int lineY = stripeY + (stripeHeight + screenHeight * 2 / 100);
                    int lineHeight = screenHeight * 2 / 100;
                    g.fillRect(0, lineY, screenWidth, lineHeight);
                    g.fillRect(0, screenHeight - (lineY + lineHeight), screenWidth, lineHeight);
                    // Parsed as (screenHeight - barHeight) >> 1, because - binds tighter than >>.
                    int centerY = screenHeight - barHeight >> 1;
                    drawScreenCentered(g, getString(12), centerY - (fontHeight + 1) - 3);
                    int textY = centerY + (barHeight + 1);
                    switch (screenState) {
                        case 4: {
                            // The offset moves the bar from its layout row to the screen middle:
                            // at 320 high, barY 288 and barHeight 12 give 160 - 294 = -134.
                            drawProgressBar(g, loadProgress, (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            String[] args = {"" + level};
                            // String 13 with $0 replaced by the level number.
                            drawScreenCentered(g, formatString(getString(13), args), textY);
                            break;
                        }
                        case 11:
                        case 13:
                            drawScreenCentered(g, getString(1), textY);
                            break;
                        case 12:
                            drawProgressBar(g, loadProgress, (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            if (Enemy.leftSoftkey == 2) {
                                Enemy.leftSoftkey = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    Enemy.drawSoftLabel(g, true);
                    break;
                }
                case 5:
                    Enemy.paint(g);
                    break;
                default:
                    break;
            }
        } catch (Throwable ex) {
        }

        // screen wipe made of 24x24 tiles
        if (transitionDirection != -1) {
            // Eight 24 px columns of wipeImage: with direction 0, column c sits at
            // transitionOffset + 24c - 192, so the band trails the offset with black to its right;
            // with direction 1, column c sits at transitionOffset - 24c - 24, with black left of
            // transitionOffset - 192.
            for (int column = 0; column < 8; column++) {
                int offset = column * 24;
                int lead;
                int base;
                if (transitionDirection == 0) {
                    lead = 192;
                    base = transitionOffset + offset;
                } else {
                    base = transitionOffset - offset;
                    lead = 24;
                }
                int x = base - lead;
                // (screenHeight + 24) / 24 rows cover the height with a row to spare: 14 rows of
                // 24 px for 320.
                for (int row = 0; row < (screenHeight + 24) / 24; row++) {
                    g.setClip(x, row * 24, 24, 24);
                    // The image is shifted left by the column's own offset, so each clip shows its
                    // matching tile.
                    g.drawImage(wipeImage, x - offset, row * 24, 20);
                }
            }

            if (transitionDirection == 0) {
                if (transitionOffset < screenWidth) {
                    g.setClip(transitionOffset, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(transitionOffset, 0, screenWidth, screenHeight);
                }
            } else if (transitionOffset > 192) {
                g.setClip(0, 0, transitionOffset - 192, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, transitionOffset - 192, screenHeight);
            }
        }

        if (debugFlags[0]) {
            // fps holds ten times the rate and is shown with one decimal: 100 prints 10.0.
            drawText(g, "fps:" + fps / 10 + "." + fps % 10, 5, 20);
        }

        if (debugFlags[6]) {
            System.gc();
            drawText(g, "" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() + ","
                    + menuStep, 5, 40);
        }
    }

    public static String[] wrapText(String text, int width, String[] args)
    {
        // Returns null for null text or a width of 0 or less; $n placeholders are filled before
        // wrapping.
        if (text != null && width > 0) {
            text = formatString(text, args);
            // The added trailing space makes the last word go through the break handling in the
            // loop.
            char[] chars = (new StringBuffer(String.valueOf(text))).append(' ').toString().toCharArray();
            int length = chars.length;
            // matrix collects finished lines and grows by 20 when fewer than two slots remain;
            // line is the current line, prefix the current word, and breakPositions and breakMarks
            // record up to five places where the word may be split.
            String[] matrix = new String[50];
            StringBuffer line = new StringBuffer();
            StringBuffer prefix = new StringBuffer();
            int[] breakPositions = new int[5];
            int breakIndex = 0;
            int lines = 0;
            char[] breakMarks = new char[5];

            for (int arg = 0; arg < length; ++arg) {
                char c = chars[arg];
                switch (c) {
                    case 10:
                    case 32:
                        // A word that would push the line past width is first split at its latest
                        // break point whose head still fits, and then the line is emitted.
                        if (textWidth((new StringBuffer(String.valueOf(line
                                .toString()))).append(' ').append(prefix.toString()).toString()) > width) {
                            if (breakIndex > 0) {
                                for (int j = breakIndex - 1; j >= 0; --j) {
                                    if (textWidth((new StringBuffer(String.valueOf(line
                                            .toString()))).append(' ').append(prefix
                                            .toString().substring(0, breakPositions[j])).toString()) <= width) {
                                        // A hyphen break moves the head only if the head plus '-'
                                        // fits; a soft hyphen 0xAD adds the visible '-', while a
                                        // hard hyphen is already in the head. Marks 0x82 and
                                        // zero-width space move the head with nothing added.
                                        switch (breakMarks[j]) {
                                            case '-':
                                            case '\u00ad':
                                                if (textWidth((new StringBuffer(String
                                                        .valueOf(line.toString()))).append(' ').append(prefix.toString()
                                                        .substring(0, breakPositions[j])).append('-')
                                                        .toString()) <= width) {
                                                    line.append(prefix.toString().substring(0, breakPositions[j]));
                                                    if (breakMarks[j] == '\u00ad') {
                                                        line.append('-');
                                                    }

                                                    prefix.delete(0, breakPositions[j]);
                                                }
                                                break;
                                            case '\u0082':
                                            case '\u200b':
                                                line.append(prefix.toString().substring(0, breakPositions[j]));
                                                prefix.delete(0, breakPositions[j]);
                                                break;
                                            default:
                                                break;
                                        }

                                        break;
                                    }
                                }
                            }

                            matrix[lines] = line.toString();
                            lines++;
                            // After a space the rest of the word starts the new line; if it alone
                            // is still wider than width it is cut char by char into full lines,
                            // and the last part stays as the word.
                            if (c == 32) {
                                line.setLength(0);
                                if (textWidth(prefix.toString()) > width) {
                                    char[] addChars = prefix.toString().toCharArray();
                                    StringBuffer addBuffer = new StringBuffer();

                                    int addNum;
                                    for (addNum = 0; addNum < addChars.length; ++addNum) {
                                        if (textWidth(
                                                (new StringBuffer(String.valueOf(addBuffer.toString())))
                                                        .append(addChars[addNum]).toString()
                                        ) > width) {
                                            matrix[lines] = addBuffer.toString();
                                            lines++;
                                            addBuffer.setLength(0);
                                        }

                                        addBuffer.append(addChars[addNum]);
                                    }

                                    if (addBuffer.length() > 0) {
                                        prefix = addBuffer;
                                    }
                                }
                            } else if (c == 10) {
                                // At a newline the leftover word becomes its own line.
                                matrix[lines++] = prefix.toString();
                            }
                        } else if (c == 10) {
                            // A newline whose word fits ends the line there.
                            matrix[lines++] = line.append(prefix.toString()).toString();
                        }

                        // At a space the word and a space join the line; at a newline the line
                        // starts again empty.
                        if (c == 32) {
                            line.append(prefix.toString());
                            line.append(' ');
                        } else if (c == 10) {
                            line.setLength(0);
                        }

                        prefix.setLength(0);
                        // Break points are reset for the next word.
                        if (breakIndex > 0) {
                            for (int i = 0; i < 5; ++i) {
                                breakPositions[i] = 0;
                                breakMarks[i] = 32;
                            }

                            breakIndex = 0;
                        }
                        break;
                    case 45:
                        prefix.append(c);
                        // A '-' counts as a break point unless it starts the text or follows a
                        // space or 'I' (73).
                        if (arg > 0 && chars[arg - 1] != 32 && chars[arg - 1] != 73) {
                            breakPositions[breakIndex] = prefix.length();
                            breakMarks[breakIndex] = c;
                            ++breakIndex;
                        }
                        break;
                    case 130:
                    case 173:
                    case 8203:
                        // These invisible marks are not added to the word; they only record a
                        // split position, and getCharWidth gives them no width.
                        breakPositions[breakIndex] = prefix.length();
                        breakMarks[breakIndex] = c;
                        ++breakIndex;
                        break;
                    case 160:
                        c = 32;
                        // non-breaking space is kept inside the word
                    default:
                        prefix.append(c);
                }

                // Growing here keeps room for the two lines one char can emit.
                if (lines + 2 >= matrix.length) {
                    String[] grown = new String[lines + 20];
                    System.arraycopy(matrix, 0, grown, 0, lines);
                    matrix = grown;
                }
            }

            line.append(prefix.toString());
            // A last line of only spaces is dropped.
            if (line.toString().trim().length() > 0) {
                matrix[lines++] = line.toString();
            }

            String[] outArray = new String[lines];
            System.arraycopy(matrix, 0, outArray, 0, lines);
            return outArray;
        } else {
            return null;
        }
    }

    // replaces $0..$9 with the matching argument
    public static final String formatString(String text, String[] args)
    {
        // Without args the text comes back unchanged.
        if (args != null && args.length > 0) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            StringBuffer buffer = new StringBuffer();
            int offset = 0;
            boolean flag = false;

            for (int i = 0; i < length; ++i) {
                char c = chars[i];
                // 0x24 is '$'. A following digit that indexes args is replaced: "Level $0" with
                // {"3"} copies "Level ", appends "3" and resumes after the digit, giving "Level
                // 3". A digit past the end of args is left in the text.
                if (c == 0x24) {
                    flag = true;
                    continue;
                }

                if (flag && c >= '0' && c <= '9' && c - '0' < args.length) {
                    flag = false;
                    buffer.append(chars, offset, i - 1 - offset);
                    String line2 = args[c - '0'].toString();
                    buffer.append(line2.substring(0, line2.length()));
                    offset = i + 1;
                }
            }

            buffer.append(chars, offset, length - offset);
            char[] temp = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), temp, 0);
            return buffer.toString();
        } else {
            return text;
        }
    }

    public static boolean saveGame()
    {
        boolean success = false;
        // After one failed write saveFailed stays set, and later calls return false without
        // trying.
        if (!saveFailed) {
            byte[] dataBytes = null;
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                // Field order is the record layout, and loadGame reads the same order, so both
                // must change together.
                dataStream.writeByte(language);
                dataStream.writeBoolean(soundOn);
                dataStream.writeInt(difficulty);
                dataStream.writeInt(savedLives);
                dataStream.writeInt(savedLevel);
                dataStream.writeInt(savedScore);
                dataStream.writeInt(Enemy.operatorLives);
                dataStream.writeInt(Enemy.operatorLevel);
                dataStream.writeInt(Enemy.operatorScore);
                dataStream.writeInt(maxLevel);
                dataStream.writeBoolean(bonusUnlocked);

                for (int i = 0; i < highScoreNames.length; ++i) {
                    dataStream.writeUTF(highScoreNames[i]);
                    dataStream.writeInt(highScores[i]);
                }

                dataStream.flush();
                dataBytes = byteStream.toByteArray();
                dataStream.close();
            } catch (Throwable ex) {
                // ignore
            }

            try {
                // The store is created on first use; its one record is record 1, replaced in place
                // once it exists.
                RecordStore store = RecordStore.openRecordStore("MetalSlug3", true);
                try {
                    if (store != null) {
                        if (store.getNumRecords() > 0) {
                            store.setRecord(1, dataBytes, 0, dataBytes.length);
                        } else {
                            store.addRecord(dataBytes, 0, dataBytes.length);
                        }
                    }

                    success = true;
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                // ignore
            }

            // The failure is remembered for all later calls.
            if (!success) {
                saveFailed = true;
            }
            return success;
        } else {
            return false;
        }
    }

    private static boolean loadGame(boolean loadSound, boolean loadScores)
    {
        boolean success = false;

        byte[] dataBytes = null;
        RecordStore store = null;

        try {
            // Opened without create, so a missing store throws and dataBytes stays null; the
            // stream built from it then throws and the method returns false.
            store = RecordStore.openRecordStore("MetalSlug3", false);
            dataBytes = store.getRecord(1);
        } catch (Throwable ex) {
            // no saved data
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Throwable ex) {
                // ignore
            }
        }

        DataInputStream dataStream = null;

        try {
            dataStream = new DataInputStream(new ByteArrayInputStream(dataBytes));
            // Fields are assigned as they are read, so a record cut short leaves the earlier
            // fields updated.
            language = dataStream.readByte();
            if (loadSound) {
                // With loadSound false the stored flag is still read, to keep the later fields in
                // step.
                soundOn = dataStream.readBoolean();
            } else {
                dataStream.readBoolean();
            }
            difficulty = dataStream.readInt();
            savedLives = dataStream.readInt();
            // The live lives, level and score follow the local session.
            lives = savedLives;
            savedLevel = dataStream.readInt();
            level = savedLevel;
            savedScore = dataStream.readInt();
            score = savedScore;
            Enemy.operatorLives = dataStream.readInt();
            Enemy.operatorLevel = dataStream.readInt();
            Enemy.operatorScore = dataStream.readInt();
            maxLevel = dataStream.readInt();
            bonusUnlocked = dataStream.readBoolean();
            // High scores come last, so skipping them needs no further reads.
            if (loadScores) {
                for (int i = 0; i < highScoreNames.length; ++i) {
                    highScoreNames[i] = dataStream.readUTF();
                    highScores[i] = dataStream.readInt();
                }
            }

            success = true;
        } catch (Throwable ex) {
            // ignore
        } finally {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Throwable ex) {
                // ignore
            }
        }

        return success;
    }

    private static int findPak(String name)
    {
        // Each char is cut to its low 8 bits to compare with the directory's byte names; the first
        // entry of equal length and bytes wins, and -1 means none.
        int length = name.length();
        byte[] nameBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            nameBytes[i] = ((byte) name.charAt(i));
        }
        for (int i = 0; i < pakCount; i++) {
            if (nameBytes.length == packNames[i].length) {
                boolean match = true;
                for (int j = 0; (j < nameBytes.length) && (match); j++) {
                    if (nameBytes[j] != packNames[i][j]) {
                        match = false;
                    }
                }
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void loadPak(int index)
    {
        DataInputStream stream = null;
        try {
            // Archive files are named by number: index 2 opens "/pak2.pak" once pakName is "pak".
            String fileName = "/" + pakName + index + ".pak";

            // GameCanvas.class.getResourceAsStream with a leading "/" reads an absolute path from the
            // jar root.
            stream = new DataInputStream(GameCanvas.class.getResourceAsStream(fileName));

            // The archive begins with a 4-byte little-endian body length, and the whole body is
            // held in pakData.
            byte[] bytes = new byte[4];
            stream.read(bytes);
            int length = readInt32(bytes, 0);
            pakData = new byte[length];
            stream.readFully(pakData);

            // currentPak changes only after a full read, so a failed load is tried again on the
            // next request.
            currentPak = index;
        } catch (Throwable t) {
            // nothing
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    // opens a resource from the jar, falling back to the pak archives
    public static DataInputStream openStream(String fileName)
    {
        // A jar file of the same name wins over a pak entry; null means neither exists.
        InputStream resource = GameCanvas.class.getResourceAsStream("/" + fileName);
        if (resource != null) {
            return new DataInputStream(resource);
        } else {
            boolean hasPaks = pakCount > 0;
            if (hasPaks) {
                int entry = findPak(fileName);
                if (entry >= 0) {
                    int pak = pakIndex[entry];
                    if (currentPak != pak) {
                        loadPak(pak);
                    }
                    // Offsets and sizes are kept as shorts and read back unsigned, 0 to 65535.
                    int offset = pakOffsets[entry] & 0xFFFF;
                    int size = pakSizes[entry] & 0xFFFF;
                    // The stream reads pakData directly; loading another archive later replaces
                    // the field, while this stream keeps the array it was given.
                    ByteArrayInputStream entryStream = new ByteArrayInputStream(pakData, offset, size);
                    return new DataInputStream(entryStream);
                }
            }
            return null;
        }
    }

    public static Image loadImage(String fileName)
    {
        int[] range = new int[2];
        // The reverse of openStream: a pak entry is used first and the jar file only when no entry
        // exists; a missing image gives null.
        int entry = findPak(fileName);
        byte[] source = null;
        if (entry >= 0) {
            int pak = pakIndex[entry];
            if (currentPak != pak) {
                loadPak(pak);
            }
            range[0] = (pakOffsets[entry] & 0xFFFF);
            range[1] = (pakSizes[entry] & 0xFFFF);
            source = pakData;
        }
        if (source != null) {
            return Image.createImage(source, range[0], range[1]);
        } else {
            try {
                return Image.createImage("/" + fileName);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    public static void loadLocale()
    {
        // Reads the table only once, until releaseCaches clears textLoaded.
        if (textLoaded == false) {
            langCode = "EN";
            // Languages 1 to 5 map to EN, FR, IT, DE and ES; any other value means English.
            switch (language) {
                case 1:
                default:
                    langCode = "EN";
                    break;
                case 2:
                    langCode = "FR";
                    break;
                case 3:
                    langCode = "IT";
                    break;
                case 4:
                    langCode = "DE";
                    break;
                case 5:
                    langCode = "ES";
            }

            InputStream stream = null;
            try {
                // A probe: if the file cannot be opened, the game falls back to English and sets
                // language to 1.
                stream = openStream(langCode + ".bin");
                if (stream == null) {
                    langCode = "EN";
                    language = 1;
                }
            } catch (Throwable ex) {
                langCode = "EN";
                language = 1;
                stream = null;
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ex) {
            }

            short pos = 0;
            int capacity = 4096;
            byte[] dataBytes = null;
            DataInputStream dataStream = null;
            try {
                // File layout: a short string count, then for each string a short byte length and
                // that many bytes.
                dataStream = openStream(langCode + ".bin");
                dataBytes = new byte[4096];
                stringCount = dataStream.readShort();
                stringOffsets = new short[stringCount];
                stringLengths = new short[stringCount];

                for (int i = 0; i < stringCount; ++i) {
                    short length = dataStream.readShort();
                    // The buffer grows by 2048 bytes when the next string would reach its end;
                    // stringOffsets records where each string starts.
                    if (pos + length >= capacity) {
                        int newSize = capacity + 2048;
                        capacity = newSize;
                        byte[] newBytes = new byte[newSize];
                        System.arraycopy(dataBytes, 0, newBytes, 0, pos);
                        dataBytes = newBytes;
                    }

                    stringOffsets[i] = pos;
                    stringLengths[i] = length;

                    for (int j = 0; j < length; ++j) {
                        dataBytes[pos++] = dataStream.readByte();
                    }
                }
            } catch (Throwable ex) {
                // ignore
            } finally {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
            // Cut to the bytes actually read; a read error keeps the strings read before it.
            stringData = new byte[pos];
            System.arraycopy(dataBytes, 0, stringData, 0, pos);
            textLoaded = true;
        }
    }

    // decodes a UTF-8 encoded string from the language table
    public static String getString(int index)
    {
        // Bytes below 128 are one char; a lead byte of 224 or more takes two continuation bytes,
        // else one. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, an e with acute accent. A
        // bad index or a cut-off sequence gives the empty string.
        String ret = "";
        try {
            short length = stringLengths[index];
            int offset = stringOffsets[index];
            // The byte length bounds the char count, since each char takes at least one byte.
            char[] chars = new char[length];
            int end = offset + length;
            int pos = 0;

            while (offset < end) {
                int c1 = stringData[offset] & 0xFF;
                int next = offset + 1;
                if (c1 >= 128) {
                    int last;
                    int high;
                    if (c1 >= 224) {
                        last = next + 1;
                        high = (c1 & 0x0F) << 12 | (stringData[next] & 0x3F) << 6;
                    } else {
                        high = (c1 & 0x1F) << 6;
                        last = next;
                    }
                    next = last + 1;
                    c1 = high | stringData[last] & 0x3F;
                }

                offset = next;
                chars[pos] = (char) c1;
                ++pos;
            }

            ret = new String(chars, 0, pos);
        } catch (Exception ex) {
            ret = "";
        }
        return ret;
    }

    public static int insertHighScore(String name, int score)
    {
        // The new score replaces the last entry and moves up: inserting 850 into 1000, 900, 800,
        // 700, 600 passes 700 and 800 and returns 2. -1 means the score did not enter.
        int last = highScores.length - 1;
        int i = -1;
        if (score > highScores[last]) {
            highScores[last] = score;
            highScoreNames[last] = name;

            i = last;
            // Strict comparison: a tie stays below the earlier entry.
            while (i > 0 && highScores[i] > highScores[i - 1]) {
                String tmp1 = highScoreNames[i - 1];
                int tmp2 = highScores[i - 1];
                highScoreNames[i - 1] = highScoreNames[i];
                highScores[i - 1] = highScores[i];
                highScoreNames[i] = tmp1;
                highScores[i] = tmp2;
                --i;
            }

            System.gc();
        }

        // The session is saved either way: with pendingSave the stored level and score are kept
        // and only lives is written; otherwise saveGame writes the new table.
        if (pendingSave) {
            int lives1 = lives;
            restoreSession();
            lives = lives1;
            storeSession();
            pendingSave = false;
        } else {
            saveGame();
        }
        return i;
    }

    // loads the next sound; returns true once all sounds were tried
    private static boolean loadNextResource()
    {
        // Called once per frame by load step 2, one sound per call.
        int i = loadIndex;
        loadIndex = i + 1;
        try {
            System.out.println("load(" + i + "," + soundNames[i] + ")...");
            if (i < 4) {
                int j;
                soundData[i] = null;
                soundType[i] = -1;
                byte[] sndData = null;
                // Tries .mid, then .amr; openStream gives null for a missing file, so read throws
                // and the next format is tried.
                for (j = 0; j < 2 && sndData == null; ++j) {
                    sndData = null;
                    DataInputStream in = null;
                    ByteArrayOutputStream out = null;
                    String fileName = soundNames[i] + soundExtensions[j];
                    try {
                        in = openStream(fileName);
                        out = new ByteArrayOutputStream();
                        int ch;
                        while ((ch = in.read()) >= 0) {
                            out.write(ch);
                        }
                        sndData = out.toByteArray();
                    } catch (Throwable ex) {
                        // try the next format
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }

                if (sndData != null) {
                    // j was incremented after the pass that worked, so j - 1 is that format: 0 for
                    // .mid, 1 for .amr.
                    soundType[i] = j - 1;
                    soundData[i] = sndData;
                    System.out.println("loaded as " + soundExtensions[j - 1]);
                } else {
                    System.out.println("failed to load!");
                }
            }
        } catch (Throwable ex) {
            System.out.println("ERROR in load(" + i + ") : " + ex);
        }

        boolean result;

        // After the fourth sound every player slot is marked empty.
        if (loadIndex >= 4) {
            for (int k = 0; k < 3; ++k) {
                playerSlots[k] = -1;
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final void run()
    {
        try {
            // A second call while the loop runs skips everything, since runOnce is set inside the
            // loop.
            if (runOnce == false) {
                System.currentTimeMillis();
                while (paused == false) {
                    System.currentTimeMillis();
                    System.gc();
                    int i;

                    // Keys released in the last frame (2) go back to up before new events are
                    // applied.
                    for (i = 0; i < flagCount; ++i) {
                        if (keyState[i] == 2) {
                            keyState[i] = 0;
                        }
                    }

                    runOnce = true;

                    // Player state 400 is Player.STARTED; a slot whose player has stopped is
                    // marked free for playSound.
                    if (keepAudio == false) {
                        for (i = 0; i < 3; ++i) {
                            if (players[i] != null && players[i].getState() != 400) {
                                soundPlaying[i] = false;
                            }
                        }
                    }

                    // Drains the key queue into keyState.
                    queueKeyEvent(true, false, 0);
                    long currentTime = System.currentTimeMillis();
                    int elapsedTime = (int) (currentTime - lastFrameTime);
                    // Elapsed milliseconds in 20.12, divided by 1000 below to give seconds.
                    int deltaFrame = fixedFromInt(elapsedTime);
                    playTime += elapsedTime;
                    lastFrameTime = currentTime;

                    // fixed-point division of the elapsed time by one second
                    int expectedFrameTime = 4096000;
                    if (expectedFrameTime != 4096) {
                        if ((expectedFrameTime & 4095) != 0) {
                            boolean signFlag = false;
                            if (deltaFrame < 0) {
                                deltaFrame = -deltaFrame;
                                signFlag = true;
                            }

                            if (expectedFrameTime < 0) {
                                expectedFrameTime = -expectedFrameTime;
                                if (signFlag) {
                                    signFlag = false;
                                } else {
                                    signFlag = true;
                                }
                            }

                            int shift = 0;
                            if (deltaFrame > 413695) {
                                shift = 3;
                            }

                            if (deltaFrame > 4100095) {
                                shift = 4;
                            }

                            if (deltaFrame > 8257535) {
                                shift = 6;
                            }

                            if (deltaFrame > 32833535) {
                                shift = 8;
                            }

                            if (deltaFrame > 132120575) {
                                shift = 10;
                            }

                            if (shift > 0) {
                                int steps = 1 << shift;
                                deltaFrame += steps;
                                expectedFrameTime += steps;
                            }

                            int quotient = 1;
                            if (expectedFrameTime >> shift != 0) {
                                quotient = (deltaFrame << 12 - shift) / (expectedFrameTime >> shift);
                            }

                            deltaFrame = signFlag ? -quotient : quotient;
                        } else {
                            // 4096000 is 1000 in 20.12, so this divides by 1000: 100 ms gives
                            // 409600 / 1000 = 409, about 0.1 s.
                            deltaFrame /= expectedFrameTime >> 12;
                        }
                    }

                    frameDelta = deltaFrame;
                    // 327680 is 80 in 20.12, so frameTime runs 80 ticks per second: 409 gives
                    // 32720, just under 8, so frameTicks is 7. The 16-tick cap applies from 201 ms
                    // on.
                    frameTime = mulFixed(327680, frameDelta);
                    if (frameTime > fixedFromInt(16)) {
                        frameTime = fixedFromInt(16);
                    }

                    frameTicks = frameTime >> 12;
                    ++fpsFrameCount;
                    if (fpsFrameCount == 10) {
                        // Ten frames over their elapsed milliseconds: ten frames in 1000 ms give
                        // 100, shown as 10.0.
                        fps = (int) (100000L / (playTime - lastFpsTime));
                        fpsFrameCount = 0;
                        lastFpsTime = playTime;
                    }

                    // Each known code acts once and resets cheatCode to 0; a value matching
                    // nothing stays and grows as more digits are typed.
                    switch (cheatCode) {
                        case 269:
                            debugFlags[5] = !debugFlags[5];
                            cheatCode = 0;
                            break;
                        case 463:
                            debugFlags[1] = !debugFlags[1];
                            cheatCode = 0;
                            break;
                        case 627:
                            debugFlags[8] = !debugFlags[8];
                            cheatCode = 0;
                            break;
                        case 767:
                            Enemy.setLastKey(22);
                            cheatCode = 0;
                            break;
                        case 946:
                            if (menu != null) {
                                level = 13;
                                Enemy.startGame();
                            }
                            cheatCode = 0;
                            break;
                        case 2005:
                            debugFlags[0] = !debugFlags[0];
                            cheatCode = 0;
                            break;
                        case 4327:
                            debugFlags[6] = !debugFlags[6];
                            cheatCode = 0;
                            break;
                        case 5455:
                            if (menu != null) {
                                Enemy.countdownActive = false;
                                debugFlags[1] = false;
                                Enemy.tickTimer(Enemy.healthByDifficulty[0] + 1);
                            }
                            cheatCode = 0;
                            break;
                        case 6263:
                            if (isOperatorActive()) {
                                debugFlags[12] = false;
                                Enemy.saveCommunityName(Enemy.nickname);
                                debugFlags[12] = true;
                            }
                            cheatCode = 0;
                            break;
                        case 6398:
                            Enemy.startGame();
                            cheatCode = 0;
                            break;
                        case 6736:
                            maxLevel = 13;
                            cheatCode = 0;
                            break;
                        case 7336:
                            Enemy.startLevel();
                            cheatCode = 0;
                            break;
                        case 8365:
                            Enemy.score += 10000;
                            cheatCode = 0;
                            break;
                        case 9283:
                            Enemy.checkpoint = -2;
                            Enemy.activeRow = -1;
                            cheatCode = 0;
                            break;
                        default:
                            // Codes 9371 to 9376 set Enemy.attackType 0 to 5: 9373 gives 2.
                            if (cheatCode >= 9371 && cheatCode <= 9376) {
                                Enemy.activeCount2 = Enemy.baseValues[0];
                                Enemy.attackType = cheatCode - 9371 + 0;
                                cheatCode = 0;
                            }
                    }

                    // Timers 0 to 4 count down in milliseconds and stop at 0; timer 2 times the
                    // splash screens.
                    for (i = 0; i < 5; ++i) {
                        if (timers[i] > 0) {
                            timers[i] -= elapsedTime;
                            if (timers[i] < 0) {
                                timers[i] = 0;
                            }
                        }
                    }

                    // Timer 5 counts time only in play with Enemy.gameState 0, timer 6 all running
                    // time and timer 7 time while an operator is active.
                    if (screenState == 5 && Enemy.gameState == 0) {
                        timers[5] += elapsedTime;
                    }

                    timers[6] += elapsedTime;

                    if (isOperatorActive()) {
                        timers[7] += elapsedTime;
                    }

                    Enemy.clearQueue();
                    Enemy.dirtyLayout = false;

                    // Restores Enemy.returnState on screen 3 at this frame.
                    if (pendingReset) {
                        Enemy.resetState();
                        Enemy.dirtyLayout = true;
                        pendingReset = false;
                        screenState = 3;
                        Enemy.currentState = Enemy.returnState;
                    }

                    int[] constants = Enemy.baseValues;
                    if (false) {
                        int oldWidth = screenWidth;
                        int oldHeight = screenHeight;
                        screenWidth = this.getWidth();
                        screenHeight = this.getHeight();
                        if (screenWidth != oldWidth || screenHeight != oldHeight) {
                            Enemy.dirtyLayout = true;
                            Enemy.firstPass = false;
                            Enemy.clearQueue();
                            computeLayout();
                            Enemy.computeViewOffset();
                            Enemy.updateVisibleRows();
                            Enemy.updateBottomLayout();
                            viewY = Enemy.groundLevel;
                            Enemy.computeStartOffset();
                            Enemy.layoutMenu();
                            Enemy.needsRedraw = true;
                            this.repaint();
                        }
                    }

                    // Soft key labels are cleared each frame; the state handlers below set them
                    // again.
                    Enemy.leftSoftkey = -1;
                    Enemy.rightSoftkey = -1;
                    switch (screenState) {
                        case 0: {
                            keepAudio = false;
                            if (splashImage == null) {
                                // The first splash is loaded once, and its 2 s timer starts with
                                // it.
                                splashImage = loadImageOrNull("iplay.png", null);
                                timers[2] = 2000;
                            }

                            boolean loaded = false;
                            loadSteps:
                            {
                                // One step per frame: 0 resets progress; 1 loads the HUD images
                                // and sprite sheets 24 and 14 and builds the HUD; 2 loads one
                                // sound per frame, adding 8 each; 3 and 4 set 66 and 100; 5 sets
                                // 101 to hide the bar.
                                switch (loadStep) {
                                    case 0:
                                        loadProgress = 0;
                                        break;
                                    case 1:
                                        try {
                                            goImage = loadImage("go.png");
                                            hudBar = loadImage("hudbar.png");
                                            loadSprite(24, "hudfont", false);
                                            loadSprite(14, "items", false, 63, 73);
                                            hud = new Enemy(24);
                                        } catch (Throwable ex) {
                                        }

                                        loadProgress = 33;
                                        break;
                                    case 2:
                                        if (!loadNextResource()) {
                                            loaded = false;
                                            loadProgress += 8;
                                            // Leaving the labelled block skips ++loadStep, so step
                                            // 2 repeats until loadNextResource returns true: three
                                            // more sounds take progress from 33 to 57.
                                            break loadSteps;
                                        }
                                        break;
                                    case 3:
                                        loadProgress = 66;
                                        break;
                                    case 4:
                                        loadProgress = 100;
                                        break;
                                    case 5:
                                        loadProgress = 101;
                                        loaded = true;
                                        break;
                                    default:
                                        break;
                                }

                                // Past step 4 the flag stays set while the splash timer runs out.
                                if (loadStep > 4) {
                                    loaded = true;
                                }

                                ++loadStep;
                            }

                            // The first splash stays at least 2 s even when loading ends sooner;
                            // the next splash then gets its own 2 s.
                            if (loaded && timers[2] == 0) {
                                splashImage = null;
                                splashImage = loadImageOrNull("snk.png", null);
                                timers[2] = 2000;
                                screenState = 1;
                            }

                            this.repaint();
                            this.serviceRepaints();
                            break;
                        }
                        case 1:
                            // This splash ends after 2 s or on game key 16; the next one shows for
                            // up to 10 s with sound 0.
                            if (timers[2] == 0 || consumeKey(16)) {
                                splashImage = null;
                                splashImage = loadImageOrNull("splash.png", null);
                                timers[2] = 10000;
                                screenState = 2;
                                playSound(0);
                            }
                            break;
                        case 2:
                            // Ends on timeout or game key 16, and Enemy takes over with event 3.
                            if (timers[2] == 0 || consumeKey(16)) {
                                timers[2] = 0;
                                splashImage = null;
                                Enemy.resetState();
                                screenState = 3;
                                Enemy.handleEvent(0, 3);
                            }
                            break;
                        case 3:
                            // A requested menu state is applied before the screen is built, then
                            // each pressed game key goes to the screen's key bindings while no wipe
                            // runs. One device key may set two game keys (select sets 5 and 16):
                            // when the screen takes one, the other is cleared with it, so that
                            // press acts once and not again on the screen a wipe opens. Game keys
                            // of other device keys pressed in the same frame act as well.
                            if (keyPressedState) {
                                keyPressedState = false;
                                Enemy.resetState();
                                Enemy.currentState = Enemy.lastKey;
                                Enemy.dirtyLayout = true;
                            }
                            Enemy.updateMenu();
                            for (i = 1; i < keyState.length; ++i) {
                                if (keyState[i] != 0 && transitionDirection == -1) {
                                    if (Enemy.handleKey(i)) {
                                        keyState[pairedKey[i]] = 0;
                                    }
                                    keyState[i] = 0;
                                }
                            }
                            break;
                        case 4:
                            // Level loading: game key 6 pauses to screen 11; otherwise one
                            // menuStep runs every third frame (loadPhase 0) and the other two
                            // frames only collect garbage.
                            Enemy.leftSoftkey = 0;
                            if (!consumeKey(6)) {
                                if (loadPhase == 0) {
                                    ++loadPhase;
                                    // Step 0 frees a previous level, 1 saves, 2 creates the
                                    // level's Enemy, 3 to 15 call Enemy.loadLevelStep, and 16
                                    // starts or resets the level and sets 99, which the increment
                                    // makes 100; step 100 then starts play and sound 3.
                                    switch (menuStep) {
                                        case 0:
                                            if (menu != null) {
                                                Enemy.releaseResources();
                                            }

                                            loadProgress = 0;
                                            break;
                                        case 1:
                                            tickCount = 0;
                                            menu = null;

                                            saveGame();
                                            break;
                                        case 2:
                                            System.gc();
                                            menu = new Enemy(false);
                                            loadProgress += 6;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 15:
                                            Enemy.loadLevelStep();
                                            break;
                                        case 16:
                                            System.currentTimeMillis();
                                            // needsRefresh is true for runs started by startLevel,
                                            // resetGame or resetMenu; nextLevel sets it false so
                                            // the level is reset.
                                            if (!needsRefresh) {
                                                Enemy.resetLevel();
                                            } else {
                                                Enemy.startLevel();
                                            }

                                            loadProgress = 100;
                                            menuStep = 99;
                                            break;
                                        case 100:
                                            loadProgress = 100;
                                            screenState = 5;
                                            System.currentTimeMillis();
                                            if (soundOn) {
                                                playSound(3);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    ++menuStep;
                                } else {
                                    ++loadPhase;
                                    loadPhase %= 3;
                                    System.gc();
                                }

                                this.repaint();
                                this.serviceRepaints();
                            } else {
                                screenState = 11;
                            }
                            break;
                        case 5:
                            System.currentTimeMillis();
                            Enemy.updateFrame();
                            break;
                        case 6:
                            // Starts a level load from step 0 once sound stops; outside menu mode
                            // the session is stored first.
                            stopAllSounds();
                            if (!inMenu) {
                                storeSession();
                            }

                            screenState = 4;
                            loadProgress = 0;
                            menuStep = 0;
                            loadPhase = 0;
                            break;
                        case 11:
                            // Paused loading: key 6 resumes it at loadPhase 0, so the next frame
                            // runs a step.
                            Enemy.leftSoftkey = 2;
                            if (consumeKey(6)) {
                                screenState = 4;
                                loadPhase = 0;
                            }
                            break;
                        case 12:
                            Enemy.leftSoftkey = 0;
                            // Unloading back to the menu, one step per frame with progress 20, 40,
                            // 60 and 100; key 6 pauses it on screen 13.
                            if (!consumeKey(6)) {
                                switch (menuStep) {
                                    case 0:
                                        Enemy.releaseResources();
                                        System.gc();
                                        loadProgress = 20;
                                        break;
                                    case 1:
                                        menu = null;
                                        System.gc();
                                        saveGame();
                                        loadProgress = 40;
                                        break;
                                    case 2:
                                        loadProgress = 60;
                                        break;
                                    case 3:
                                        loadProgress = 100;
                                        break;
                                    case 4:
                                        Enemy.handleEvent(0, 3);
                                        screenState = 3;
                                        tickCount = 0;
                                        if (soundOn) {
                                            playSound(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                this.repaint();
                                this.serviceRepaints();
                                ++menuStep;
                            } else {
                                screenState = 13;
                            }
                            break;
                        case 13:
                            // Paused unloading: key 6 resumes it.
                            Enemy.leftSoftkey = 2;
                            if (consumeKey(6)) {
                                screenState = 12;
                            }
                            break;
                        default:
                            break;
                    }

                    this.repaint();
                    this.serviceRepaints();
                    ++tickCount;
                    // The wipe moves 64 px per frame and ends once past screenWidth + 216, the 192
                    // px tile band plus one tile: at 240 wide that takes 8 frames.
                    if (transitionDirection != -1) {
                        boolean finished = false;

                        if (transitionDirection != -1) {
                            transitionOffset += 64;
                            if (transitionOffset > screenWidth + 216) {
                                finished = true;
                                transitionOffset = 0;
                            }
                        } else {
                            finished = true;
                        }

                        if (finished) {
                            // Direction 1 hands over to transitionTarget after
                            // Enemy.setLastKey(transitionNext); other directions end the wipe.
                            if (transitionDirection == 1) {
                                Enemy.setLastKey(transitionNext);
                                screenState = transitionTarget;
                            } else {
                                transitionDirection = -1;
                            }
                        }
                    }

                    // requestExit raises the MIDlet's started flag; seen here, the app is
                    // destroyed and the loop ends.
                    if (!MetalSlug3.started) {
                        // aim for about 100 ms per frame
                        elapsedTime = (int) (System.currentTimeMillis() - currentTime);
                        // Sleeps out the rest of a 100 ms frame, at least 5 ms: a 30 ms frame
                        // sleeps 70 ms, a 98 ms frame 5 ms.
                        if (100 - elapsedTime > 5) {
                            try {
                                Thread.sleep(100 - elapsedTime);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                Thread.sleep(5);
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        exiting = true;
                        midlet.destroyApp(true);
                        return;
                    }
                }

                // Pause exit: clearing gameThread lets resumeGame start a new thread.
                runOnce = false;
                gameThread = null;

                long resumeTime = System.currentTimeMillis();
                // Time up to the pause is added to playTime.
                playTime += resumeTime - lastFrameTime;
                lastFrameTime = resumeTime;
                stopAllSounds();

                clearKeys();

                int nextState;
                // Moves the screen into its paused form: loading goes to 11, dropping a half-built
                // level Enemy at menuStep 2; unloading goes to 13; play with Enemy.gameState 0
                // goes to screen 3 after Enemy.setLastKey(1).
                switch (screenState) {
                    case 3:
                        if (Enemy.currentState != 20) {
                            return;
                        }

                        nextState = 3;
                        Enemy.setLastKey(3);
                        break;
                    case 4:
                        if (menuStep == 2) {
                            menu = null;
                        }

                        nextState = 11;
                        break;
                    case 5:
                        if (Enemy.gameState != 0) {
                            return;
                        }

                        Enemy.setLastKey(1);
                        screenState = 3;
                        savedTickCount = tickCount;
                        return;
                    case 12:
                        nextState = 13;
                        break;
                    default:
                        return;
                }

                screenState = nextState;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static final Image loadImageOrNull(String name, String alt)
    {
        return loadImage(name);
    }

    private static int getCharWidth(char c)
    {
        int width = 0;
        // The marks 0x82, zero-width space and soft hyphen take no width, and a non-breaking space
        // is measured as a space. Chars outside the font string, the space among them, are 4 px
        // wide; others take the width of the glyph whose frame index is their position in the
        // string.
        if (c != 0x82 && c != 0x200B && c != 0xAD) {
            char tmp = c == 0xA0 ? (char) 0x20 : c;
            String fontChars = "0123456789'\",()/\\?\u00BF.:!\u00A1+-#%$@\u00A9\u00BA"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00DF\u00C2\u00CA\u00CE\u00D4\u00DB"
                    + "\u00C1\u00C9\u00CD\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C4\u00CB\u00CF\u00D6\u00DC"
                    + "\u00D1\u00C7\u00E7abcdefghijklmnopqrstuvwxyz\u00E2\u00EA\u00EE\u00F4\u00FB\u00E1\u00E9"
                    + "\u00ED\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E4\u00EB\u00EF\u00F6\u00FC"
                    + "\u00F1_;\u00AB\u00BB\u201E\u00AE\u2019\u201C\u00A3&\u20AC\u00AA";
            int idx = fontChars.indexOf(tmp);
            if (idx != -1) {
                font.frameIndex = idx;
                width = font.getWidth();
            } else {
                width = 4;
            }

            return width;
        } else {
            return 0;
        }
    }

    public static void drawChars(Graphics g, char[] chars, int x, int y)
    {
        // The clip is saved and put back after drawing, so callers keep theirs.
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();

        for (char ch : chars) {
            int fontIdx = 0;
            if (ch != 0x82 && ch != 0x200B && ch != 0xAD) {
                if (ch == 0xA0) {
                    ch = 0x20;
                }

                String fontChars = "0123456789'\",()/\\?\u00BF.:!\u00A1+-#%$@\u00A9\u00BA"
                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00DF\u00C2\u00CA\u00CE\u00D4\u00DB"
                        + "\u00C1\u00C9\u00CD\u00D3\u00DA\u00C0\u00C8\u00CC\u00D2\u00D9\u00C4\u00CB\u00CF\u00D6\u00DC"
                        + "\u00D1\u00C7\u00E7abcdefghijklmnopqrstuvwxyz\u00E2\u00EA\u00EE\u00F4\u00FB\u00E1\u00E9"
                        + "\u00ED\u00F3\u00FA\u00E0\u00E8\u00EC\u00F2\u00F9\u00E4\u00EB\u00EF\u00F6\u00FC"
                        + "\u00F1_;\u00AB\u00BB\u201E\u00AE\u2019\u201C\u00A3&\u20AC\u00AA";
                int idx = fontChars.indexOf(ch);
                if (idx != -1) {
                    font.frameIndex = idx;
                    fontIdx = font.getWidth();
                    // Glyph position goes through the font's posX2 (x) and posX (y) fields before
                    // drawSprite.
                    font.posX2 = x;
                    font.posX = y;
                    font.drawSprite(g);
                } else {
                    fontIdx = 4;
                }
            } else {
                fontIdx = 0;
            }

            // Moves on by the glyph width plus 1 px, matching textWidth.
            x += fontIdx + 1;
        }
        g.setClip(oldX, oldY, width, height);
    }

    public static int textWidth(String text)
    {
        // Sum of char widths plus 1 px between chars: "A B" is the width of A + 4 + the width of B
        // + 2. An empty string gives -1.
        int width = (text.length() - 1) * 1;
        for (int i = text.length(); i-- > 0; ) {
            width += getCharWidth(text.charAt(i));
        }
        return width;
    }

    public static void drawText(Graphics g, String text, int x, int y)
    {
        drawChars(g, text.toCharArray(), x, y);
    }

    public static void drawScreenCentered(Graphics g, String text, int y)
    {
        drawCenteredAt(g, text, screenWidth >> 1, y);
    }

    public static void drawCenteredAt(Graphics g, String text, int x, int y)
    {
        // Starts half the textWidth measure, rounded down, left of x.
        int width = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            width += getCharWidth(text.charAt(i));
        }

        width += (text.length() - 1) * 1;
        width >>= 1;
        drawChars(g, text.toCharArray(), x - width, y);
    }

    public static void loadSprite(int id, String basePath, boolean paksEnabled)
    {
        loadSprite(id, basePath, paksEnabled, 0, 0);
    }

    public static void loadSprite(int id, String basePath, boolean paksEnabled, int paletteCount, int colorsPerPalette)
    {
        // Image and .dat come through loadImage and openStream, so each may be a pak entry or a
        // jar file; paletteCount and colorsPerPalette go to Enemy.loadSheet unchanged.
        String imgFile = basePath + ".png";
        String datFile = basePath + ".dat";

        Image img = null;
        DataInputStream datStream = null;

        try {
            img = loadImage(imgFile);
            datStream = openStream(datFile);

            Enemy.loadSheet(id, img, datStream, paletteCount, colorsPerPalette);
        } catch (IOException ex) {
            return;
        } finally {
            try {
                datStream.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    public final void initialize()
    {
        // Zeroed here, so after a failed loadGame it is non-zero only if a record cut short had
        // its first byte read.
        language = 0;
        String appVersion = midlet.getAppProperty("MIDlet-Version");
        if (appVersion != null) {
            version = appVersion.trim();
        }

        String name = midlet.getAppProperty("MIDlet-Vendor");
        if (name != null) {
            name = name.trim();
        }

        name = midlet.getAppProperty("MIDlet-Name");
        if (name != null) {
            gameName = name.trim();
        }

        // Optional catalog URL from the app descriptor.
        name = midlet.getAppProperty("UNITYGAMECATALOGURL");
        if (name != null) {
            catalogUrl = name;
        }

        boolean debugVersion = true;
        debugFlags[12] = debugVersion;

        name = midlet.getAppProperty("UNITYDEPLOYED");
        // A deployment property above 0 turns on operator handling: the two recognized community
        // names set operatorId 1 or 2 with matching Enemy.operatorCode, and a missing name sets
        // -1.
        if (name != null && Integer.parseInt(name) > 0) {
            deployed = true;
            name = midlet.getAppProperty("OPERATORCOMMUNITY");

            if (name != null) {
                name = name.trim();
                if (name.equals("CNG")) {
                    operatorId = 1;
                    Enemy.operatorCode = 71;
                } else if (name.equals("IPC")) {
                    operatorId = 2;
                    Enemy.operatorCode = 72;
                }
            } else {
                operatorId = -1;
            }
        }

        // Default table of five entries in descending order, replaced by saved ones when loadGame
        // succeeds.
        highScores = new int[5];
        highScoreNames = new String[5];
        highScoreNames[0] = "Alex P";
        highScores[0] = 1000;
        highScoreNames[1] = "Robin Hale";
        highScores[1] = 900;
        highScoreNames[2] = "Casey Moore";
        highScores[2] = 800;
        highScoreNames[3] = "Jordan Pike";
        highScores[3] = 700;
        highScoreNames[4] = "Taylor Reed";
        highScores[4] = 600;
        difficulty = 1;

        // pakName is null at first, so the directory is read once.
        if (!"pak".equals(pakName)) {
            String dirName = "pak";

            String fileName = "/" + dirName + ".dir";
            DataInputStream fileStream = null;
            try {
                // /pak.dir holds a 4-byte little-endian body length; the body holds an entry
                // count, a name offset per entry, a size per entry, one skipped byte per entry
                // padded to a multiple of 4, and an archive and offset pair per entry, all ints
                // little-endian.
                fileStream = new DataInputStream(GameCanvas.class.getResourceAsStream(fileName));

                byte[] lenBytes = new byte[4];
                fileStream.read(lenBytes);

                int length = readInt32(lenBytes, 0);
                byte[] data = new byte[length];
                fileStream.readFully(data);

                pakCount = readInt32(data, 0);
                int pos = 4;

                packNames = new byte[pakCount][];
                pakSizes = new short[pakCount];
                pakOffsets = new short[pakCount];
                pakIndex = new byte[pakCount];

                // name offsets point to zero-terminated names
                for (int i = 0; i < pakCount; ++i) {
                    int nameStart = readInt32(data, pos);
                    pos += 4;
                    int scan = nameStart;
                    int nameLen;
                    for (nameLen = 0; data[scan++] != 0; nameLen = nameLen + 1) {
                        // count name length
                    }

                    packNames[i] = new byte[nameLen];

                    for (int j = 0; j < nameLen; ++j) {
                        packNames[i][j] = data[nameStart + j];
                    }
                }

                for (int i = 0; i < pakCount; ++i) {
                    // Sizes and offsets are kept in 16 bits.
                    pakSizes[i] = (short) readInt32(data, pos);
                    pos += 4;
                }

                for (int i = 0; i < pakCount; ++i) {
                    pos++;   // skip one byte for each entry
                }

                // Pads the per-entry bytes to a multiple of 4: for 5 entries (5 + 3) & -4 is 8, so
                // 3 more bytes are skipped.
                pos += (pakCount + 3 & (-4)) - pakCount;

                for (int i = 0; i < pakCount; ++i) {
                    byte packIndex = (byte) readInt32(data, pos);
                    pos += 4;
                    pakIndex[i] = packIndex;
                    short packOffset = (short) readInt32(data, pos);
                    pos += 4;
                    pakOffsets[i] = packOffset;
                }

                // Set only when the whole directory has been read.
                pakName = dirName;
            } catch (Throwable ex) {
            } finally {
                try {
                    if (fileStream != null) {
                        fileStream.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }

            // No archive is in memory yet.
            currentPak = -1;
        }

        DataInputStream keyStream = null;
        int blockSize = -1;
        int index = 0;
        String[] keys = null;
        StringBuffer keyBuffer = new StringBuffer();

        try {
            // keys.txt: the first line is the number of lines that follow, each "device=game"; CR
            // is ignored and LF ends a line.
            keyStream = openStream("keys.txt");

            // first line holds the number of key lines that follow
            while (true) {
                if (index == blockSize) {
                    break;
                }

                boolean done = false;
                keyBuffer.setLength(0);

                while (!done) {
                    char c = (char) (keyStream.readByte() & 255);
                    switch (c) {
                        case 10:
                            done = true;
                            break;
                        case 13:
                            break;
                        default:
                            keyBuffer.append(c);
                    }
                }

                if (blockSize == -1) {
                    blockSize = Integer.parseInt(keyBuffer.toString().trim());
                    keys = new String[blockSize];
                } else {
                    keys[index] = keyBuffer.toString();
                    ++index;
                }
            }
        } catch (IOException ex) {
            // ignore
        } finally {
            try {
                if (keyStream != null) {
                    keyStream.close();
                }
            } catch (IOException ex) {
                // ignore
            }
        }

        // Game key numbers must be below flagCount, since they index keyState; a blank line leaves
        // its pair at zero in keyMap.
        flagCount = keys.length + 1;
        keyState = new byte[flagCount];
        pairedKey = new byte[flagCount];
        keyMapLength = keys.length << 1;
        index = 0;
        int keyIndex = 0;
        keyMap = new byte[keyMapLength];

        while (index < keys.length) {
            String key = keys[index];
            if (key.length() > 0) {
                int eq = key.indexOf('=');
                String num = key.substring(0, eq).trim();
                String sym = key.substring(eq + 1).trim();
                // The device code is stored as its absolute value, as lookupKey looks it up, and
                // must fit a byte: "-6 = 12" stores 6 and 12.
                keyMap[keyIndex++] = (byte) Math.abs(Byte.parseByte(num));
                keyMap[keyIndex++] = Byte.parseByte(sym);
            }

            ++index;
        }

        System.gc();
        loadStep = 0;
        fps = 0;
        tickCount = 0;
        playTime = 0L;
        lastFrameTime = System.currentTimeMillis();
        scoreCounter = 0;
        viewY = 0;
        computeLayout();
        loadProgress = 0;

        if (!fontLoaded) {
            // Sprite sheet 0 is the font; its height byte sets fontHeight for all text layout.
            loadSprite(0, "font", false);
            font = new Enemy(0);
            fontHeight = (byte) font.currentSignedByte();
            fontLoaded = true;
        }

        clearTransition();
        // Without a readable save the start screen is 19 with timers[0] at 10 s when language is
        // non-zero, else 2 with English; 22 if even a fresh save fails.
        int startScreen = 19;

        if (!loadGame(true, true)) {
            if (language != 0) {
                startScreen = 19;
                timers[0] = 10000;
            } else {
                language = 1;
                startScreen = 2;
            }

            if (!saveGame()) {
                startScreen = 22;
            }
        }

        // Operators 0 and 1 force English and screen 19.
        if (isOperatorActive() && (operatorId == 1 || operatorId == 0)) {
            language = 1;
            startScreen = 19;
        }

        wipeImage = loadImage("wipe.png");
        transitionDirection = -1;
        // The title Enemy is built with the chosen screen number, and screen state 3 runs it.
        titleScreen = new Enemy((byte) startScreen);
        screenState = 3;

        // Once shown, the canvas gets showNotify, which starts the loop.
        MetalSlug3.display.setCurrent(this);
    }

    public GameCanvas(MetalSlug3 midlet)
    {
        // Full-screen setup runs first; the size it measures is then replaced by a fixed 240 by
        // 320, which computeLayout and the menus use. midlet is static, so this sets it for all
        // code.
        this(true);
        this.midlet = midlet;
        screenWidth = 240;
        screenHeight = 320;
        runOnce = false;
    }

    public GameCanvas(boolean fullscreen)
    {
        this.setFullScreenMode(fullscreen);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    static {
        // Four sound buffers and three player slots, matching the limits in playSound and the slot
        // loops.
        soundData = new byte[4][];
        soundType = new int[4];
        players = new Player[3];
        playerSlots = new int[3];
        soundPlaying = new boolean[3];
        new String("").getClass();
        loadIndex = 0;
        currentPak = -1;
        packNames = (byte[][]) null;
        parseFixed("0.5");
        parseFixed("0.70");

        // quarter-wave table; the first char holds the number of entries
        String packedTable = "[\0G\u008e\u00d6\u011d\u0164\u01ac\u01f2\u0239\u0280\u02c7\u030d\u0353\u0399\u03de\u0424\u0468\u04ad\u04f1\u0535\u0578\u05bb\u05fe\u0640\u0681\u06c2\u0703\u0743\u0782\u07c1\u0800\u083d\u087a\u08b6\u08f2\u092d\u0967\u09a0\u09d9\u0a11\u0a48\u0a7e\u0ab4\u0ae9\u0b1d\u0b50\u0b82\u0bb3\u0be3\u0c13\u0c41\u0c6f\u0c9b\u0cc7\u0cf1\u0d1b\u0d43\u0d6a\u0d91\u0db6\u0ddb\u0dfe\u0e20\u0e41\u0e61\u0e80\u0e9d\u0eba\u0ed5\u0eef\u0f08\u0f20\u0f37\u0f4d\u0f61\u0f74\u0f85\u0f96\u0fa6\u0fb4\u0fc1\u0fcd\u0fd7\u0fe1\u0fe9\u0ff0\u0ff5\u0ffa\u0ffd\u0fff\u1000";
        int entryCount = packedTable.charAt(0);
        int[] values = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            values[i] = packedTable.charAt(i + 1);
        }
        curveTable = values;

        // keepAudio starts true until load state 0 clears it.
        keepAudio = true;
        frameDelta = 0;
        frameTime = 0;
        frameTicks = 0;
        savedTickCount = 0;
        soundOn = false;
        version = "0.0.0";
        gameName = "Unknown";
        deployed = false;
        catalogUrl = null;
        operatorId = -1;
        bonusUnlocked = false;
        needsRefresh = true;
        restartPending = false;
        level = 1;
        score = 0;
        lives = -1;
        fontLoaded = false;
        stringData = (byte[]) null;
        stringOffsets = (short[]) null;
        stringLengths = (short[]) null;
        textLoaded = false;
        // -1 until initialize or loadGame sets it.
        language = -1;
        saveFailed = false;
        savedLives = -1;
        savedLevel = 1;
        savedScore = 0;
        maxLevel = 1;
        exiting = false;
        subState = (byte) 0;
        // Timers 0 to 4 count down and 5 to 7 count up, all in milliseconds.
        timers = new int[8];
        pendingReset = false;
        debugFlags = new boolean[13];
        pendingSave = false;
        // 16-slot key queue, empty while head equals tail.
        queueKeyCodes = new short[16];
        keyPressedQueue = new boolean[16];
        headQueue = 0;
        tailQueue = 0;
        transitionOffset = 0;
        transitionDirection = -1;
        transitionTarget = 0;
        transitionNext = 0;
    }
}
