/*
 * Mirrors settings and profile data between public fields and four MIDP record stores, each
 * addressed by its index in storeNames. initStores must run first. For each store, loadStore
 * either seeds a new store with a fixed sequence of records, whose ids 1, 2, 3... then fix each
 * value's position, or reads those records back into the fields. The save methods reopen a store
 * without creating it and overwrite records by the same ids. Ints are stored as 4 bytes, lowest
 * byte first, and booleans as one byte. Text setters change memory only, except the tag setter,
 * which saves at once.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStorage {
    public static boolean helpOn = false;
    public boolean soundOn = false;
    public boolean musicOn = false;
    public boolean vibrateOn = true;
    public byte[] profileData = { 0 };
    public boolean cloudSync = true;
    public byte[] nameData = null;
    public byte[] titleData = null;
    public byte[] tagData = null;
    public byte[] subtitleData = null;
    public byte[] extraData = null;
    public int coins = 0;
    public int level = 0;
    public byte[] levelData = null;
    public int lives = 0;
    public byte[] slotData = null;
    public int score = 0;
    public int roundCount = 0;
    public int stars = 0;
    /**
     * Caches for decoded text, filled by the getters and cleared by the matching setters.
     */
    private String nameText = null;
    private String titleText = null;
    private String tagText = null;
    private String subtitleText = null;
    public byte[] boardData = null;
    public byte[] pendingData = { 0 };
    public byte[] historyData = null;
    public boolean premium;
    public byte[] logData = null;
    public int difficulty;
    public boolean vibration;
    public boolean fullSave;
    public int progress;
    public byte[] shopData = null;
    public byte[] inventoryData;
    public boolean allowWatch;
    public int noticeId;
    public int role;

    public static boolean tutorialDone;

    // Stores
    private static final String[] storeNames = {
	"config",
	"user",
	"game",
	"ad",
    };

    /**
     * Set by initStores even when some stores failed, and cleared when checkStores hits an
     * exception.
     */
    public static boolean initialized = false;

    public int mode = 1;

    /**
     * fullSave starts true, so saveState writes the game store unless a caller clears it.
     */
    public SaveStorage() {
	fullSave = true;
    }

    /**
     * Returns true only when all four stores open without being created. Opening with
     * createIfNecessary false throws for a missing store, which lands in the catch.
     */
    public static final boolean checkStores() {
	try {
	    for (int i = 0; i<storeNames.length; i++) {
		RecordStore rs = RecordStore.openRecordStore(storeNames[i], false);
		if (null == rs) {
		    return false;
		}
		rs.closeRecordStore();
		rs = null;
	    }
	} catch (Exception e) {
	    initialized = false;
	    return false;
	}
	return true;
     }

    /**
     * Counts down from the number of stores for each successful load, so true means no store
     * failed. A failed store is deleted so the next start seeds it again with defaults; loadStore
     * has already put fallback values in memory for this session.
     */
    public final boolean initStores() {
	byte storeFailed;
	storeFailed = (byte)storeNames.length;
	for (int i = 0; i<storeNames.length; i++) {
	    if (loadStore(i)) {
		storeFailed--;
		continue;
	    }
	    deleteStore(i);
	}
	initialized = true;
	return storeFailed == 0;
    }

    /**
     * The handle is closed before deleteRecordStore, which refuses a store that is still open.
     * Errors are swallowed.
     */
    private final void deleteStore(int index) {
	try {
	    RecordStore rs;
	    if (null != (rs = RecordStore.openRecordStore(storeNames[index], false))) {
		rs.closeRecordStore();
		RecordStore.deleteRecordStore(storeNames[index]);
	    }
	    rs = null;
	    return;
	} catch (Exception e) {
	    return;
	}
    }

    /**
     * A store with no records is new and gets its records added in order. MIDP numbers them 1, 2,
     * 3..., and the read branch and every save use those numbers, so the order of the addRecord
     * calls must not change. Returns false after any exception.
     */
    private final boolean loadStore(int index) {
	RecordStore rs = null;
	try {
	    byte[] defaultData;
	    boolean first = (rs = RecordStore.openRecordStore(storeNames[index], true)).getNumRecords() == 0;
	    if (first) {
		defaultData = new byte[4];
		defaultData[3] = 0;
		defaultData[2] = 0;
		defaultData[1] = 0;
		defaultData[0] = 0;
		// Store 0 gets five records, store 1 twelve, store 2 eleven and store 3 three.
		switch (index) {
		    case 0:
			rs.addRecord(defaultData, 0, 4); // int, level
			byte[] defaultLevelData = new byte[60];
			rs.addRecord(defaultLevelData, 0, defaultLevelData.length); // byte[], levelData
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 1); // boolean, vibration
			rs.addRecord(defaultData, 0, 1); // int, coins
			rs.addRecord(defaultData, 0, 1); // int, lives
			levelData = new byte[1];
			levelData[0] = 0;
			vibration = false;
			break;
		    case 1:
			rs.addRecord(defaultData, 0, 1); // byte[], nameData
			rs.addRecord(defaultData, 0, 1); // byte[], titleData
			rs.addRecord(defaultData, 0, 1); // byte[], tagData
			rs.addRecord(defaultData, 0, 1); // byte[], subtitleData
			rs.addRecord(defaultData, 0, 1); // byte[], extraData
			rs.addRecord(defaultData, 0, 4); // int score
			defaultData[0] = 1;
			rs.addRecord(defaultData, 0, 1); // int roundCount
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 4); // stars
			// The current cloudSync value, true unless changed, becomes the initial record 9.
			defaultData[0] = (cloudSync)?(byte)1:(byte)0;
			rs.addRecord(defaultData, 0, 1); // cloudSync
			tutorialDone = false;
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 1); // tutorialDone
			rs.addRecord(defaultData, 0, 1); // slotData
			slotData = defaultData;
			defaultData[0] = 1;
			rs.addRecord(defaultData, 0, 1); // mode
			mode = 1;
			defaultData[0] = 0;
			byte[] emptyData = new byte[1];
			emptyData[0] = 0;
			nameData = emptyData;
			titleData = emptyData;
			tagData = emptyData;
			subtitleData = emptyData;
			extraData = emptyData;
			roundCount = 1;
			break;
		    case 2:
			defaultData[0] = helpOn?(byte)1:(byte)0;
			rs.addRecord(defaultData, 0, 1); // helpOn
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 1); // musicOn
			rs.addRecord(defaultData, 0, 1); // vibrateOn
			rs.addRecord(defaultData, 0, 1); // profileData
			rs.addRecord(defaultData, 0, 1); // soundOn
			rs.addRecord(defaultData, 0, 4); // historyData
			rs.addRecord(defaultData, 0, 1); // pendingData
			rs.addRecord(defaultData, 0, 4); // boardData
			boardData = defaultData;
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 1); // int difficulty
			difficulty = 0;
			rs.addRecord(defaultData, 0, 1); // premium
			rs.addRecord(defaultData, 0, 4); // logData
			logData = defaultData;
			historyData = defaultData;
			break;
		    case 3:
			defaultData[0] = 0;
			rs.addRecord(defaultData, 0, 1); // progress
			rs.addRecord(defaultData, 0, 1); // shopData
			rs.addRecord(defaultData, 0, 1); // inventoryData
			progress = 0;
			inventoryData = null;
			shopData = null;
			break;
		}
	    } else {
		defaultData = new byte[4];
		switch (index) {
		    case 0:
			// readInt and readBoolean reopen the store by name while rs is still open. MIDP hands
			// back the same store and closes it only after as many closes as opens.
			level = readInt(index, 1, defaultData);
			levelData = rs.getRecord(2);
			vibration = readBoolean(index, 3, defaultData);
			coins = readInt(index, 4, defaultData);
			lives = readInt(index, 5, defaultData);
			break;
		    case 1:
			nameData = rs.getRecord(1);
			titleData = rs.getRecord(2);
			tagData = rs.getRecord(3);
			subtitleData = rs.getRecord(4);
			extraData = rs.getRecord(5);
			score = readInt(index, 6, defaultData);
			roundCount = readInt(index, 7, defaultData);
			stars = readInt(index, 8, defaultData);
			cloudSync = readBoolean(index, 9, defaultData);
			// The sign here is the opposite of the one saveUserData(1) applies to a copy before it
			// writes record 4.
			UiUtils.shiftBytes(subtitleData, -1);
			tutorialDone = readBoolean(index, 10, defaultData);
			slotData = rs.getRecord(11);
			mode = readInt(index, 12, new byte[4]);
			break;
		    case 2:
			helpOn = readBoolean(index, 1, defaultData);
			musicOn = readBoolean(index, 2, defaultData);
			vibrateOn = readBoolean(index, 3, defaultData);
			profileData = rs.getRecord(4);
			soundOn = readBoolean(index, 5, defaultData);
			historyData = rs.getRecord(6);
			pendingData = rs.getRecord(7);
			boardData = rs.getRecord(8);
			difficulty = readInt(index, 9, defaultData);
			premium = readBoolean(index, 10, defaultData);
			logData = rs.getRecord(11);
			break;
		    case 3:
			progress = readInt(index, 1, defaultData);
			shopData = rs.getRecord(2);
			inventoryData = rs.getRecord(3);
			break;
		}
	    }
	    rs.closeRecordStore();
	    rs = null;
	    defaultData = null;
	} catch (Exception e) {
	    // Puts in-memory fallbacks for the failed store; initStores then deletes that store.
	    closeQuietly(rs);
	    switch (index) {
		case 0:
		    slotData = new byte[1];
		    slotData[0] = 0;
		    levelData = slotData;
		    vibration = false;
		    break;
		case 1:
		    nameData = new byte[1];
		    nameData[0] = 0;
		    titleData = nameData;
		    tagData = nameData;
		    subtitleData = nameData;
		    extraData = nameData;
		    roundCount = 1;
		    break;
		case 2:
		    boardData = new byte[1];
		    boardData[0] = 0;
		    difficulty = 0;
		    logData = boardData;
		    historyData = boardData;
		    break;
		case 3:
		    progress = 0;
		    inventoryData = null;
		    shopData = null;
		    break;
	    }
	    return false;
	}
	return true;
    }

    /**
     * Copies the record into buffer from offset 0 and assembles bytes 0-3, lowest byte first:
     * {0x10, 0x27, 0, 0} gives 0x2710 = 10000. Any failure, including a record too long for the
     * buffer, returns 0.
     */
    private final int readInt(int storeIndex, int recordId, byte[] buffer) {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[storeIndex], true);
	    rs.getRecord(recordId, buffer, 0);
	    rs.closeRecordStore();
	    rs = null;
	} catch (Exception e) {
	    closeQuietly(rs);
	    return 0;
	}
	return (buffer[3] & 255) << 24 | (buffer[2] & 255) << 16 | (buffer[1] & 255) << 8 | (buffer[0] & 255) << 0;
    }

    /**
     * True when the record's first byte is nonzero; false on any failure.
     */
    private final boolean readBoolean(int storeIndex, int recordId, byte[] buffer) {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[storeIndex], true);
	    rs.getRecord(recordId, buffer, 0);
	    rs.closeRecordStore();
	    rs = null;
	} catch (Exception e) {
	    closeQuietly(rs);
	    return false;
	}
	return buffer[0] != 0;
    }

    /**
     * Uses the same layout as readInt: 300 is stored as {0x2C, 0x01, 0, 0}. Creates the store if
     * it is missing; errors are swallowed.
     */
    private final void writeInt(int storeId, int recordId, int value) {
	byte[] buf = new byte[4];
	buf[3] = (byte)(255 & value >> 24);
	buf[2] = (byte)(255 & value >> 16);
	buf[1] = (byte)(255 & value >> 8);
	buf[0] = (byte)(255 & value >> 0);
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[storeId], true);
	    rs.setRecord(recordId, buf, 0, buf.length);
	    rs.closeRecordStore();
	    rs = null;
	} catch (Exception e) {
	    closeQuietly(rs);
	    return;
	}
    }

    /**
     * Lowest byte first, matching readInt.
     */
    private final byte[] intToBytes(int value) {
	byte[] buf = new byte[4];
	buf[3] = (byte)(255 & value >> 24);
	buf[2] = (byte)(255 & value >> 16);
	buf[1] = (byte)(255 & value >> 8);
	buf[0] = (byte)(255 & value >> 0);
	return buf;
    }

    private final byte[] booleanToBytes(boolean value) {
	byte[] buf = new byte[1];
	buf[0] = value?(byte)1:(byte)0;
	return buf;
    }

    /**
     * Writes the game-store settings through saveGameData.
     */
    public final void saveGame(boolean full) {
	saveGameData();
    }

    /**
     * Decodes nameData once and caches the result until setName replaces the data; null data gives
     * an empty string.
     */
    public final String getName() {
	if (nameText == null) {
	    if (nameData != null) {
		nameText = UiUtils.fromUtf16Bytes(nameData, 0, nameData.length);
	    } else {
		nameText = "";
	    }
	}
	return nameText;
    }

    public final String getTitle() {
	if (titleText == null) {
	    if (titleData != null) {
		titleText = UiUtils.fromUtf16Bytes(titleData, 0, titleData.length);
	    } else {
		titleText = "";
    	    }
	}
	return titleText;
    }

    public final String getTag() {
	if (tagText == null) {
	    if (tagData != null) {
		tagText = UiUtils.fromUtf16Bytes(tagData, 0, tagData.length);
	    } else {
		tagText = "";
    	    }
	}
	return tagText;
    }

    public final String getSubtitle() {
	if (subtitleText == null) {
	    if (subtitleData != null) {
		subtitleText = UiUtils.fromUtf16Bytes(subtitleData, 0, subtitleData.length);
	    } else {
		subtitleText = "";
    	    }
	}
	return subtitleText;
    }

    /**
     * Copies the bytes so later edits by the caller do not reach the stored profile. Identical
     * content returns early and keeps the cached text. value must not be null. Only memory
     * changes; saveUserData(0) writes it when cloudSync is set.
     */
    public final void setName(byte[] value) {
	if (nameData != null && UiUtils.arraysEqual(nameData, value)) {
	    return;
	}
	nameData = new byte[value.length];
	System.arraycopy(value, 0, nameData, 0, value.length);
	nameText = null;
    }

    /**
     * Follows the same copy-and-compare rule as setName. saveUserData(0) writes it along with the
     * name when cloudSync is set.
     */
    public final void setTitle(byte[] value) {
	if (titleData != null && UiUtils.arraysEqual(titleData, value)) {
	    return;
	}
	titleData = new byte[value.length];
	System.arraycopy(value, 0, titleData, 0, value.length);
	titleText = null;
    }

    /**
     * Unlike the other text setters, this one saves at once: saveUserData(2) writes record 3 of
     * the user store.
     */
    public final void setTag(byte[] value) {
	if (tagData != null && UiUtils.arraysEqual(tagData, value)) {
	    return;
	}
	tagData = new byte[value.length];
	System.arraycopy(value, 0, tagData, 0, value.length);
	tagText = null;
	if (tagData != null) {
	    saveUserData(2);
	}
    }

    /**
     * Changes memory only; saveUserData(1) writes it, shifted, to record 4.
     */
    public final void setSubtitle(byte[] value) {
	if (subtitleData != null && UiUtils.arraysEqual(subtitleData, value)) {
	    return;
	}
	subtitleData = new byte[value.length];
	System.arraycopy(value, 0, subtitleData, 0, value.length);
	subtitleText = null;
    }

    /**
     * There is no cached text to clear; saveUserData(1) writes this data to record 5.
     */
    public final void setExtra(byte[] value) {
	if (extraData != null && UiUtils.arraysEqual(extraData, value)) {
	    return;
	}
	extraData = new byte[value.length];
	System.arraycopy(value, 0, extraData, 0, value.length);
    }

    /**
     * saveUserData(3) writes this data to record 11.
     */
    public final void setSlot(byte[] value) {
	if (slotData != null && UiUtils.arraysEqual(slotData, value)) {
	    return;
	}
	slotData = new byte[value.length];
	System.arraycopy(value, 0, slotData, 0, value.length);
    }

    /**
     * These four setters write user-store records directly (score 6, round 7, stars 8, mode 12).
     * They leave the matching fields untouched, so those fields keep the values loaded at start.
     */
    public final void setScore(int value) {
	writeInt(1, 6, value);
    }

    public final void setStars(int value) {
	writeInt(1, 8, value);
    }

    public final void setRound(int value) {
	writeInt(1, 7, value);
    }

    public final void setMode(int value) {
	writeInt(1, 12, value);
    }

    /**
     * fullSave picks either the game store, records 6-11, or the config store, records 1-5,
     * matching the load layout. Null history or board data is first replaced by a one-byte array,
     * so setRecord gets an array. Record store errors, including a missing store, are swallowed.
     */
    public final void saveState() {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[fullSave?2:0], false);
	    if (fullSave) {
		if (historyData == null) {
		    historyData = new byte[1];
		}
		rs.setRecord(6, historyData, 0, historyData.length);
		rs.setRecord(7, pendingData, 0, pendingData.length);
		if (boardData == null) {
		    boardData = new byte[1];
		}
		rs.setRecord(8, boardData, 0, boardData.length);
		byte[] value = intToBytes(difficulty);
		rs.setRecord(9, value, 0, value.length);
		value = booleanToBytes(premium);
		rs.setRecord(10, value, 0, value.length);
		rs.setRecord(11, logData, 0, logData.length);
	    } else {
		byte[] value = intToBytes(level);
		rs.setRecord(1, value, 0, value.length);
		rs.setRecord(2, levelData, 0, levelData.length);
		value = booleanToBytes(vibration);
		rs.setRecord(3, value, 0, value.length);
		value = intToBytes(coins);
		rs.setRecord(4, value, 0, value.length);
		value = intToBytes(lives);
		rs.setRecord(5, value, 0, value.length);
	    }
	    rs.closeRecordStore();
	    rs = null;
	} catch (RecordStoreException e) {
	    closeQuietly(rs);
	    return;
	}
    }

    /**
     * tutorialDone goes to record 10 on every call, and id then picks one group. Id 0 writes the
     * sync flag, plus name and title only while cloudSync is true. Id 1 writes subtitle and extra,
     * id 2 the tag and id 3 the slot. Other ids write only the tutorial flag.
     */
    public final void saveUserData(int id) {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[1], false);
	    byte[] value = booleanToBytes(tutorialDone);
	    rs.setRecord(10, value, 0, value.length);
	    switch (id) {
		case 0:
		    value = booleanToBytes(cloudSync);
		    rs.setRecord(9, value, 0, value.length);
		    if (cloudSync) {
			rs.setRecord(1, nameData, 0, nameData.length);
			rs.setRecord(2, titleData, 0, titleData.length);
		    }
		    break;
		case 1:
		    // Shifting a copy leaves the in-memory subtitleData as it was loaded.
		    value = new byte[subtitleData.length];
		    System.arraycopy(subtitleData, 0, value, 0, subtitleData.length);
		    UiUtils.shiftBytes(value, 1);
		    rs.setRecord(4, value, 0, value.length);
		    rs.setRecord(5, extraData, 0, extraData.length);
		    break;
		case 2:
		    rs.setRecord(3, tagData, 0, tagData.length);
		    break;
		case 3:
		    rs.setRecord(11, slotData, 0, slotData.length);
		    break;
	    }
	    rs.closeRecordStore();
	    rs = null;
	} catch (RecordStoreException e) {
	    closeQuietly(rs);
	    return;
	}
    }

    /**
     * Writes the five settings records of the game store; saveState writes the rest of that store.
     */
    public final void saveGameData() {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[2], false);
	    byte[] value = booleanToBytes(helpOn);
	    rs.setRecord(1, value, 0, value.length);
	    value = booleanToBytes(musicOn);
	    rs.setRecord(2, value, 0, value.length);
	    value = booleanToBytes(vibrateOn);
	    rs.setRecord(3, value, 0, value.length);
	    rs.setRecord(4, profileData, 0, profileData.length);
	    value = booleanToBytes(soundOn);
	    rs.setRecord(5, value, 0, value.length);
	    rs.closeRecordStore();
	    rs = null;
	} catch (RecordStoreException e) {
	    closeQuietly(rs);
	    return;
	}
    }

    /**
     * progress goes through writeInt, which opens store 3 again by name. Null shop or inventory
     * data skips its record and leaves what was stored before.
     */
    public final void saveAdData() {
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(storeNames[3], false);
	    writeInt(3, 1, progress);
	    if (shopData != null) {
		rs.setRecord(2, shopData, 0, shopData.length);
	    }
	    if (inventoryData != null) {
		rs.setRecord(3, inventoryData, 0, inventoryData.length);
	    }
	    rs.closeRecordStore();
	    rs = null;
	} catch (RecordStoreException e) {
	    closeQuietly(rs);
	    return;
	}
    }

    /** Closes a store that a failed read or write left open. A failure to close is ignored. */
    static void closeQuietly(RecordStore rs) {
	if (rs != null) {
	    try {
		rs.closeRecordStore();
	    } catch (Exception e) {
	    }
	}
    }
}
