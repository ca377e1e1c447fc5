import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// GameCanvas2.java — initialization, persistence, input, resource loading
public class GameCanvas2 implements Runnable {
    public SoundPlayer board;
    private Display display;
    public boolean guiBegin;
    public int stateIndex;
    public int selectedIndex = -1;
    public int counter = 0;
    public int gameState;
    private boolean initialized2;

    // 0: other device
    // 1: Nokia 3650
    // 2: Nokia N-Gage
    private int platformType;
    private boolean keyAction;
    private boolean backPressed;
    private boolean forwardPressed;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private boolean finished;
	private boolean keyDownHeld;
	private boolean fireHeld;
	private boolean actionHeld;
    int[] cheatSequence = new int[] { 54, 50, 52, 54, 54, 52, 50, 54 };
    int cheatIndex = 0;
    private int cheatStatus;
    private String[][] secondaryStringMap;
    private String[] names;
    private int[] highScores = { 174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000 };
    private String namesCurrentInput = "_______";
    private int langIndex = -1;
    private String[][] localizedStrings;
    int menuState;
    public int level3 = 0;
    private int unlockedCount = 0;
    private int[] unlockedLevels = { 1, 1, 1, 1 };
    private boolean initialized;
    boolean loadDone;
    private TileRenderer mapRenderer;
    boolean busy;
    public int defaultLevel;
    public int currentLevel;
    public int animTick;
    public int deathCounter;
    short[] shortTable;
    boolean[] flagTable;
    final int[] constantTable;
    int pauseTimer;
    boolean mapReady;
    Image hudBackground;
    Image[] digitImages;
    Image flashImage;
    Image loseImage;
    boolean autoFire;
    int baseValue;
    int scanPhase;
    boolean hasKey;
    final int heightConstant;
    final int sizeConstant;
    boolean won;
    final int indexConstant;
    int[] valueTable;
    private DataInputStream d;
    private int splitOffset;
    private int extraLength;
    private byte[] extraBytes;
    private int resourceCount;
    private int bytesRead;
    public int[] resourceOffsets;
    public int[] imageIds;

    // Reads a big-endian integer of the given length in bytes
    public static int bytesToInt(byte[] bs, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // The last byte goes into the low 8 bits, so the first byte is the most significant.
            // Masking with 0xFF stops negative bytes from sign-extending. Example: {0x01, 0x02}
            // with length 2 gives 258. Useful lengths are 1 to 4.
            value = value | (0xFF & bs[offset + length - i - 1]) << (8 * i);
        }
        return value;
    }

    // Divides x by y through an 8-bit fixed-point intermediate
    public static int fixedDivide(int x, int y) {
        // This works out to (x + 0.5) / y, truncated. Example: x=5, y=2 gives (1280+128)/2 = 704,
        // and 704 >> 8 = 2. If y is 0 an ArithmeticException is thrown, and x << 8 overflows once
        // |x| reaches 2^23.
        return ((x << 8) + 128) / y >> 8;
    }

    /**
     * Resource layout: a 4-byte count, then one 8-byte big-endian pair per entry (offset, byte
     * length), then, when split is true, extraLength shared bytes kept in extraBytes. imageIds
     * holds the length half of each pair, which callers pass to readBytes.
     */
    public void openResource(String name, boolean split) {

        try {
            d = new DataInputStream(this.getClass().getResourceAsStream(name));
        } catch (Exception e) {
        }

        try {
            resourceCount = d.readInt();
        } catch (Exception e) {
        }
        resourceOffsets = new int[resourceCount];
        imageIds = new int[resourceCount];
        byte[] table = readBytes(resourceCount * 2 * 4, false);
        for (int i = 0; i < resourceCount; i++) {
            resourceOffsets[i] = bytesToInt(table, i * 8, 4);
            imageIds[i] = bytesToInt(table, i * 8 + 4, 4);
        }
        if (split) {
            extraBytes = readBytes(extraLength, false);
        }
        bytesRead = 0;
    }

    public void closeResource() {
        try {
            d.close();
        } catch (Exception e) {
        }
        extraBytes = null;
    }

    public byte[] readBytes(int i, boolean split) {
        byte[] res = new byte[i];
        int n = 0;
        int n2 = 0;

        while (n != -1) {
            if (n2 >= res.length) {
                break;
            }
            try {
                n = d.read(res, n2, res.length - n2);
            } catch (Exception e) {
            }
            // A read that returns 0 bytes waits one second before trying again. At end of stream
            // the loop stops and the unread tail stays zero.
            if (n == 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            n2 += n;
            if (n == -1) break;
        }
        // bytesRead advances by the requested count even if the stream ended early, keeping it in
        // step with the offsets used by seekToEntry.
        bytesRead += i;
        // The shared block goes in at splitOffset, so the result is extraBytes.length longer than
        // requested. Example: 100 bytes read, 20 shared, splitOffset 10 gives 120 bytes: 0-9 from
        // the entry, 10-29 shared, 30-119 the rest. extraBytes must already be loaded by
        // openResource(name, true), and splitOffset must not exceed the requested length.
        if (split) {
            // insert the shared bytes at splitOffset
            byte[] res2 = new byte[res.length + extraBytes.length];
            System.arraycopy(res, 0, res2, 0, splitOffset);
            System.arraycopy(extraBytes, 0, res2, splitOffset, extraBytes.length);
            System.arraycopy(res, splitOffset, res2, splitOffset + extraBytes.length, res.length - splitOffset);
            return res2;
        }
        return res;
    }

    public byte[] readResourceEntry(String name, int id) {
        openResource(name, false);
        seekToEntry(id);
        byte[] resultEntry = readBytes(imageIds[id], false);
        closeResource();
        return resultEntry;
    }

    public Image loadImageEntry(String name, int id) {
        openResource(name, true);
        seekToEntry(id);
        byte[] resultEntry = readBytes(imageIds[id], true);
        closeResource();
        return Image.createImage(resultEntry, 0, resultEntry.length);
    }

    public void seekToEntry(int id) {
        // Offsets in the table count from the first byte after the header and shared block,
        // because openResource resets bytesRead to 0 there. Skipping only moves forward, so within
        // one open stream entries must be read in rising offset order; skipBytes may skip fewer
        // bytes than asked, so it repeats until the full distance is covered.
        int skipToOffset = resourceOffsets[id] - bytesRead;
        int skipped = 0;
        int n2 = 0;
        do {
            try {
                skipped = d.skipBytes(skipToOffset);
            } catch (Exception e) {
            }
            n2 += skipped;
        } while (skipped != -1 && n2 < skipToOffset);
        bytesRead = resourceOffsets[id];
    }

    public void saveRecord() {
        // Once the cheat sequence is complete, cheatIndex is -1 and nothing is saved, so cheat
        // unlocks are never persisted.
        if (cheatIndex != -1) {
            try {
                // The store is recreated so the single record is always record ID 1, which
                // loadRecord reads.
                RecordStore.deleteRecordStore("s");
            } catch (Exception e) {
            }
            try {
                RecordStore rs = RecordStore.openRecordStore("s", true);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(bo);
                // Field order here must match loadRecord exactly. Only the first three
                // unlockedLevels entries are stored.
                d.writeInt(board.volumeLevel);
                d.writeBoolean(board.vibrateEnabled);
                d.writeBoolean(autoFire);
                for (int i = 0; i < 3; i++) {
                    d.writeInt(unlockedLevels[i]);
                }
                d.writeInt(unlockedCount);
                d.writeInt(level3);
                d.writeUTF(namesCurrentInput);
                for (int i = 0; i < names.length; i++) {
                    d.writeUTF(names[i]);
                    d.writeInt(highScores[i]);
                }
                byte[] b2 = bo.toByteArray();
                rs.addRecord(b2, 0, b2.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                Alert alert3 = new Alert(localizedStrings[langIndex][110], localizedStrings[langIndex][109], null,
                                         AlertType.WARNING);
                // -2 is Alert.FOREVER, so the warning stays until the user dismisses it.
                alert3.setTimeout(-2);
                display.setCurrent(alert3);
            }
        }
    }

    /**
     * If any read fails, such as a missing store or a short record, the current in-memory values
     * are written back so the next load finds a full record. Fields read before the failure keep
     * their loaded values.
     */
    public void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("s", false);
            byte[] b = rs.getRecord(1);
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            DataInputStream d = new DataInputStream(bi);
            board.volumeLevel = d.readInt();
            board.vibrateEnabled = d.readBoolean();
            autoFire = d.readBoolean();
            for (int i = 0; i < 3; i++) {
                unlockedLevels[i] = d.readInt();
            }
            unlockedCount = d.readInt();
            level3 = d.readInt();
            namesCurrentInput = d.readUTF();
            // names must not be longer than highScores (10 entries), since both are indexed
            // together.
            for (int i = 0; i < names.length; i++) {
                names[i] = d.readUTF();
                highScores[i] = d.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            saveRecord();
        }
    }

    /**
     * Format is a 4-byte count followed by big-endian shorts. If a read fails, the array is
     * returned with the remaining entries left at zero; if the count can't be read, the array is
     * empty.
     */
    public short[] readShortArray(String file) {
        DataInputStream dataStr = new DataInputStream(this.getClass().getResourceAsStream(file));
        int length = 0;
        try {
            length = dataStr.readInt();
        } catch (Exception ex) {
        }
        short[] sarr = new short[length];
        try {
            for (int i = 0; i < sarr.length; i++) {
                sarr[i] = dataStr.readShort();
            }
            dataStr.close();
            return sarr;
        } catch (Exception ex2) {
            return sarr;
        }
    }

    /**
     * Same layout as readShortArray, with single bytes instead of shorts.
     */
    public byte[] readByteArray(String file) {
        DataInputStream dataStr = new DataInputStream(this.getClass().getResourceAsStream(file));
        int length = 0;

        try {
            length = dataStr.readInt();
        } catch (Exception ex) {
        }
        byte[] barr = new byte[length];
        try {
            for (int i = 0; i < barr.length; i++) {
                barr[i] = dataStr.readByte();
            }
            dataStr.close();
            return barr;
        } catch (Exception ex2) {
            return barr;
        }
    }

    public byte[] readAllBytes(String file) {
        DataInputStream dataStr = new DataInputStream(this.getClass().getResourceAsStream(file));
        int maxSize = 20000;
        int data = 0;
        int size = 0;
        byte[] byteData = new byte[maxSize];
        boolean failed = false;

        // reads until end of stream or the buffer is full
        while (true) {
            try {
                data = dataStr.readByte();
                byteData[size] = (byte) data;
                size++;
            } catch (Exception ex) {
                failed = true;
            }
            if (failed) {
                break;
            }

        }

        try {
            dataStr.close();
        } catch (Exception ex2) {
        }

        byte[] finalData = new byte[size];
        System.arraycopy(byteData, 0, finalData, 0, size);
        return finalData;
    }

    public short[] readSwappedShorts(String file, int newLength) {
        DataInputStream dataStr = new DataInputStream(this.getClass().getResourceAsStream(file));
        short[] sarr = new short[newLength];
        try {
            for (int i = 0; i < sarr.length; i++) {
                final int data = dataStr.readUnsignedShort();
                // This swaps the two bytes, so the file stores shorts low byte first. Example:
                // bytes 0x34 0x12 are read as 0x3412 and become 0x1234. There is no length prefix;
                // the caller supplies the count.
                final int data2 = data % 256 * 256 + data / 256;
                sarr[i] = (short) data2;
            }
            dataStr.close();
            return sarr;
        } catch (Exception ex) {
            return sarr;
        }
    }

    private void detectPlatform() {
        platformType = 0; //default is normal device
        String platformParam = System.getProperty("microedition.platform");
        if (platformParam != null) {
            platformParam.trim();
            // "3650" is checked first, so a string containing both matches type 1.
            if (platformParam.indexOf("3650") != -1)
                platformType = 1; // Nokia 3650 device
            else if (platformParam.toLowerCase().indexOf("n-gage") != -1)
                // here we look for substring "n-gage" ignoring case
                platformType = 2; // Nokia N-gage device
        }
    }

    public void handleKey(int keyCode, boolean press, boolean show) {
        if (gameState >= 0) {
            // typing cheatSequence while counter is 42 unlocks all levels
            if (cheatStatus == 0) {
                // A wrong key sends matching back to the start. Completing the sequence sets
                // cheatIndex to -1, which stops matching and enables the #, *, 1, 3, 7 and 9
                // actions below.
                if (cheatIndex >= 0) {
                    if (press && show) {
                        if (counter == 42) {
                            if (keyCode == cheatSequence[cheatIndex]) {
                                cheatIndex++;
                                if (cheatIndex == cheatSequence.length) {
                                    cheatIndex = -1;
                                    unlockedCount = 3;
                                    // All four entries are set here, including the one saveRecord
                                    // does not store.
                                    for (int i = 0; i <= 3; i++) {
                                        unlockedLevels[i] = 7;
                                    }
                                    updateLabels();
                                }
                            } else {
                                cheatIndex = 0;
                            }
                        }
                    }
                }
            }
            // Presses are handled whenever show is true. Releases are handled only in gameState 1
            // with menuState 1, so elsewhere the held flags stay set until clearKeyStates runs.
            if (show && press || show && !press && gameState == 1 && menuState == 1
                    || !show && gameState == 1 && menuState == 1) {
                switch (keyCode) {
                    // negative codes are the device's navigation and soft keys
                    case -7:
                        this.forwardPressed = press;
                        break;
                    case -6:
                        backPressed = press;
                        break;
                    case -5:
                        keyAction = press;
                        fireHeld = press;
                        break;
                    case -4:
                        keyDownHeld = press;
                        break;
                    case -3:
                        finished = press;
                        break;
                    case -2:
                        canScrollDown = press;
                        break;
                    case -1:
                        canScrollUp = press;
                        break;
                    case Canvas.KEY_POUND: {
                        if (cheatIndex == -1) {
                            if (press) {
                                activateBonusWeapon();
                                clearKeyStates();
                            }
                        }
                        if (platformType == 1) {
                            fireHeld = press;
                        }
                        break;
                    }
                    case Canvas.KEY_STAR: {
                        if (cheatIndex == -1) {
                            if (press) {
                                upgradeLevel();
                                clearKeyStates();
                            }
                        }
                        if (platformType == 1) {
                            keyDownHeld = press;
                        }
                        break;
                    }
                    // Unlike the other action keys, this one does not require cheatIndex to be -1.
                    case Canvas.KEY_NUM0: {
                        if (press) {
                            won = true;
                            clearKeyStates();
                        }
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        if (cheatIndex == -1) {
                            if (press) {
                                // scanPhase cycles through 0 to 3.
                                if (scanPhase == 3) {
                                    scanPhase = 0;
                                } else {
                                    scanPhase++;
                                }
                                clearKeyStates();
                            }
                        }
                        if (platformType == 1) {
                            canScrollUp = press;
                        }
                        break;
                    }
                    // On platformType 0 the digits 2, 4, 5, 6 and 8 repeat codes -1, -3, -5, -4
                    // and -2. On type 1 the keys 1, 2, #, * and 3 do the same, and on type 2 only
                    // 5 does. Digit 5 sets fireHeld but not keyAction.
                    case Canvas.KEY_NUM2: {
                        if (platformType == 0) {
                            canScrollUp = press;
                        } else if (platformType == 1) {
                            finished = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        if (cheatIndex == -1) {
                            if (press) {
                                hasKey = !hasKey;
                                clearKeyStates();
                            }
                        }
                        if (platformType == 1) {
                            canScrollDown = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM4: {
                        if (platformType == 0) {
                            finished = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5: {
                        if (platformType == 0 || platformType == 2) {
                            fireHeld = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM6: {
                        if (platformType == 0) {
                            keyDownHeld = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM7: {
                        // pauseTimer switches between 0 and 9999. A negative value matches neither
                        // branch, so the key then does nothing.
                        if ((cheatIndex == -1) && (pauseTimer > 0)) {
                            if (press) {
                                pauseTimer = 0;
                                clearKeyStates();
                            }
                        } else if ((cheatIndex == -1) && (pauseTimer == 0)) {
                            if (press) {
                                pauseTimer = 9999;
                                clearKeyStates();
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_NUM8: {
                        if (platformType == 0) {
                            canScrollDown = press;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        if (cheatIndex == -1) {
                            if (press) {
                                guiBegin = !guiBegin;
                                clearKeyStates();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called after each one-shot key action so the press does not stay held.
     */
    public void clearKeyStates() {
        keyAction = backPressed = forwardPressed = canScrollUp = canScrollDown =
        finished = keyDownHeld = fireHeld = actionHeld = false;
    }

    public void run() {
        // Images and tables load only on the first run; every run reloads the map and sprites.
        if (!initialized2) {
            hudBackground = loadImageEntry("/misc.dat", 2);
            flashImage = loadImageEntry("/misc.dat", 3);
            loseImage = loadImageEntry("/misc.dat", 4);
            openResource("/misc.dat", true);
            // The ten digit images are read back to back with no seek between them, so entries 5
            // to 14 must lie next to each other in the file.
            seekToEntry(5);
            for (int i = 0; i < 10; i++) {
                byte[] n = readBytes(imageIds[5 + i], true);
                digitImages[i] = Image.createImage(n, 0, n.length);
            }
            closeResource();
            allocateArrays();
            loadAssets();
            onShow();
            initScrollLimits();
            initStars();
            loadSineTable();
            initialized2 = true;
        }

        System.out.print("Begin Map_init()...");
        loadTileData();
        System.out.print("Begin SpriteManager_init()...");
        resetLevel();
        System.out.print("Begin mapRenderer.init()...");
        mapRenderer.refresh();
        System.out.print("Begin misc tasks...");
        busy = false;
        currentLevel = defaultLevel;
        animTick = 0;
        deathCounter = 0;
        // resetStage(0) is used once, after initialized is set, and resetStage(2) after that.
        if (initialized) {
            resetStage(0);
            initialized = false;
        } else {
            resetStage(2);
        }
        mapReady = true;
        // Keys are cleared before loadDone, so presses made during loading do not carry into play.
        clearKeyStates();
        loadDone = true;
    }

}
