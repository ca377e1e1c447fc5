package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Enemy implements Runnable {

	public volatile boolean active;

	private static final Integer REQ_REGISTER_USER;
	private static final Random random;
	private static final Integer REQ_UPDATE_SCORE;
	private static final Integer REQ_GET_HIGH_SCORE;
	private static final Integer REQ_SCORE_OF_ERROR;
	private static final Integer REQ_FILES;
	private static final Integer REQ_TAKE;
	private static final Integer REQ_SLOT;

	public static final byte[] animSequence;
	public static final int[] healthByDifficulty;
	public static final byte[] levelData;
	public static final int[] ammoRefill;
	public static final int[] scoreByKind;
	public static final int[][] frameTable;
	public static final int[][] animTable;
	public static final char[] charTable;
	public static final byte[][] animScripts;
	public static final int[][] frameSets;
	public static final int[] colorTable;
	public static final int[] altColorTable;
	public static final int[] startIndices;
	public static final int[] scratchValues;
	public static final byte[] textData;
	public static final int[] darkColorTable;
	public static final int[] endIndices;
	public static final int[] sectionOffsets;
	public static final int[] flagValues;
	public static final int[] levelOffsets;
	public static final int[] hitAnimation;
	public static final int[] deathAnimation;
	public static final byte[] sizeTable;
	public static final byte[] effectScript;
	public static final int[] ascentTable;
	public static final int[] actionIds;
	public static final byte[] soundIds;
	public static final byte[] introScript;
	public static final int attackRange;
	public static final int bonusTimer;

	private static int mapWidth;
	private static int mapHeight;
	private static int baseY;
	private static int maxHealth;
	private static int lowHealth;
	private static int actionCodeCount;
	private static int visibleRows;
	private static short[] tileMap;
	private static Image backdropImage;
	private static String[] textLines;
	private static Enemy[] activeSprites;
	private static Enemy borderSprite;
	private static String[] altLines;
	private static String[] menuItems;
	private static String[] footerLines;
	private static boolean autoLayout;
	private static boolean centerFooter;
	private static int[] itemTextWidths;
	private static int health;
	private static int panelX;
	private static byte[] dataBuffer;
	private static boolean altLinesFlag;
	private static int panelLeft;
	private static byte[] actionCodes;
	private static int panelTop;
	private static int ammo;
	private static int panelTextX;
	private static int leftMargin;
	private static int itemCount;
	private static int textCenterY;
	private static int leftIconY;
	private static int footerTop;
	private static int roundResult;
	private static int rightIconY;
	private static int listHeight;
	private static int shownItems;
	private static int footerHeight;
	private static int leftIconX;
	private static int contentWidth;
	private static int listRows;
	private static int centerX;
	private static int rightIconX;
	private static int panelTextY;
	private static int listBottom;
	private static int hitCounter;
	private static int scrollLimit;
	private static int contentTop;

	public static MIDlet midlet;
	public static short[][] frameData;
	public static Image[] slotImages;
	public static byte[] slotIds;
	public static String appSetting;
	public static byte[] slotSizes;
	public static byte titleStringId;
	public static byte[] slotOffsets;
	public static String displayName;
	public static int slotCount;
	public static byte[] anchorX;
	public static byte[] anchorY;
	public static String userName;
	public static Enemy[] enemies;
	public static boolean countdownActive;
	public static boolean dirtyLayout;
	public static int[] boundActions;
	public static int[] columnWidths;
	public static int[] boundKeys;
	public static int[] boundArgs;
	public static int[] itemTypes;
	public static int score;
	public static boolean guestMode;
	public static int activeCount;
	public static int currentState;
	public static int actionCooldown;
	public static int auxCounter;
	public static int auxValue;
	public static int effectLength;
	public static int effectTick;
	public static int returnState;
	public static int lastKey;
	public static int attackType;
	public static int bottomOffset;
	public static int stageTime;
	public static int visibleColumns;
	public static int boundCount;
	public static int effectId;

	private byte[] animScript;
	private boolean looping;
	private int slotIndex;
	public int[] animParams;
	public Enemy[] children;
	public int animBits;
	public int[] accumulators;
	public int scriptLength;
	public boolean facingLeft;
	public int[] bounds;
	public int[] auxData;
	public int scriptId;
	public int[] velocity;
	public int frameIndex;
	public int[] frameOffsets;
	public byte[] animFrames;
	public int scriptStart;
	public byte[] frameFlags;
	public boolean visible;
	public int offsetY;
	public byte[] childOrder;
	public int offsetX;
	public boolean composite;
	public int state;
	public int kind;
	public int timer;
	public int scriptPos;
	public int side;
	public int delay;

	public static HttpConnection openLookupConnection() {
		try {
			return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static void setAppContext(MIDlet midlet, String appSetting) {
		Enemy.midlet = midlet;
		Enemy.appSetting = appSetting;
	}

	public static int addMenuItem(String itemMsg, int itemId, int width) {
		return addMenuItemWithOptions(itemMsg, itemId, width, null);
	}

	public int midpoint(int axis, int _offset) {
		// Shift binds looser than plus, so this is the sum of both edges halved.
		return getTopEdge(_offset, axis) + getBottomEdge(_offset, axis) >> 1;
	}

	public int objectIndexAt(int x, int y) {
		return getLeftEdge(y, x);
	}

	public static void showMessage(int msgId, int menuId) {
		queueEntry(msgId, menuId, 0);
	}

	/**
	 * borderSprite must be non-null here. Slot 19 is the one loaded with "gui_tileset" in the byte
	 * constructor.
	 */
	public static void releaseMenus() {
		boundArgs = null;
		boundActions = null;
		boundKeys = null;
		borderSprite.clearBuffers();
		borderSprite = null;
		clearSlot(19);
	}

	public Enemy() {
	}

	public Enemy(boolean isClone, boolean isServer) {
	}

	public Enemy(boolean releaseRes) {
		releaseResources();
	}

	private static void setMenuItem(int menuId, String itemMsg, String[] args,
			int subSubMenuType, int menuType) {
		menuItems[menuId] = GameCanvas.formatString(itemMsg, args);
		columnWidths[menuId] = (short) subSubMenuType;
		itemTypes[menuId] = (short) menuType;
		layoutText();
	}

	public void initEntity(int animId, int state, int timer, int animBits,
			int frameIndex, int side) {
		setFrameByType(animId);
		this.frameIndex = frameIndex;
		this.state = state;
		this.timer = timer;
		this.visible = true;
		this.animBits = animBits;
		this.side = side;
		this.delay = 0;
	}

	private static void resetTimer(int index) {
		// Schedules the next timer 5 to 14 ticks ahead.
		enemies[index].timer = GameCanvas.tickCount + randomBelow(10) + 5;
	}

	public static void setLastKey(int key) {
		GameCanvas.keyPressedState = true;
		lastKey = key;
	}

	public int currentByte() {
		return slotSizes[slotIndex] & 0xff;
	}

	public int currentSignedByte() {
		return slotOffsets[slotIndex];
	}

	public void clearBuffers() {
		animScript = null;
		animFrames = null;
		accumulators = null;
		bounds = null;
		velocity = null;
		frameFlags = null;
		frameOffsets = null;
		animParams = null;
		auxData = null;
		children = null;
		childOrder = null;
	}

	public static void startGame() {
		currentState = 9;
		// countdownActive blocks damage in tickTimer while this countdown runs.
		GameCanvas.timers[3] = 3000;
		countdownActive = true;
		GameCanvas.playSound(1);
	}

	public static void initLevel() {
		maxHealth = healthByDifficulty[GameCanvas.difficulty];
		// For example, maxHealth 100 gives lowHealth 33.
		lowHealth = maxHealth / 3;
		health = maxHealth;
		attackType = 0;
		activeCount = 0;
		ammo = ammoRefill[5];
	}

	public static void startLevel() {
		initLevel();
		score = GameCanvas.score;
		stageTime = 0;
		resetStage();
	}

	private static void setGuestUser() {
		guestMode = true;
		userName = "Guest";
		displayName = userName;
	}

	public static void startNextStage() {
		resetState();
		GameCanvas.screenState = 6;
	}

	public static void updateBottomLayout() {
		bottomOffset = baseY - (GameCanvas.screenHeight - getTopMargin());
	}

	public static void updateVisibleRows() {
		// The +2 covers tiles partly visible at either edge, e.g. width 240 gives 17 columns.
		visibleColumns = GameCanvas.screenWidth / 16 + 2;
		visibleRows = (GameCanvas.screenHeight - getBottomMargin() - getTopMargin()) / 16 + 2;
	}

	public static void computeStartOffset() {
		// For example, mapWidth 40 and width 240 give 38 * 16 - 240 = 368.
		scrollLimit = (mapWidth - 2) * 16 - GameCanvas.screenWidth;
	}

	/**
	 * Zero and negative bounds are rejected with an IllegalArgumentException instead of returning
	 * a value.
	 */
	private static int randomBelow(int bound) {
		if (bound > 0) {
			// power-of-two bounds take the high bits of the random value
			if ((bound & -bound) == bound) {
				return (int) ((long) bound * random.nextInt() >> 31);
			}
			int value;
			int result;
			do {
				value = random.nextInt();
				result = value % bound;
			} while (value - result + (bound - 1) < 0);
			return result;
		}
		throw new IllegalArgumentException("n must be positive");
	}

	/**
	 * Turns screen coordinates into 16-pixel tile coordinates with the camera added, e.g. x 40
	 * with cameraX 100 gives column 8. Java division truncates toward zero, so sums from -15 to -1
	 * still land in column 0. Below the map the result is 32768, and anywhere else outside it is
	 * 0.
	 */
	private static int tileAt(int x, int y) {
		int column = (x + GameCanvas.cameraX) / 16;
		int row = (y + GameCanvas.cameraY) / 16;
		if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
			return tileMap[row * mapWidth + column];
		}
		if (row >= mapHeight) {
			return 32768;
		}
		return 0;
	}

	/**
	 * A zero or negative exponent returns 1. Overflow wraps without any check, e.g. 10^10 does not
	 * fit in an int.
	 */
	private static int powerOf(int base, int exponent) {
		int result = 1;
		int i = 0;
		while (i < exponent) {
			i++;
			result *= base;
		}
		return result;
	}

	/**
	 * Bit 1 takes priority over bit 8, which takes priority over bit 0x10, e.g. 0x19 gives 1.
	 */
	private static int flagIndex(int flags) {
		if ((flags & 1) == 0) {
			if ((flags & 8) == 0) {
				if ((flags & 0x10) != 0) {
					return 3;
				}
				return 0;
			}
			return 2;
		}
		return 1;
	}

	/**
	 * Always returns 40.
	 */
	private static int getBottomMargin() {
		if (0 != 0) {
			if (GameCanvas.screenHeight > GameCanvas.screenWidth) {
				return 0;
			}
			return 0;
		}
		return 40;
	}

	/**
	 * Always returns 40.
	 */
	private static int getTopMargin() {
		if (0 != 0) {
			if (GameCanvas.screenHeight > GameCanvas.screenWidth) {
				return 0;
			}
			return 0;
		}
		return 40;
	}

	/**
	 * active is set before the notify inside the monitor, so a thread woken from wait on this
	 * object sees it as true.
	 */
	public void wakeUp() {
		this.active = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Returns 0 on any failure and leaves buf untouched. If the int is read but the string is not,
	 * that int is returned. A null stream from openDataInput ends up in the catch. The finally
	 * block closes everything on every path.
	 */
	public static int fetchUserProperty(String key, StringBuffer buf) {
		DataInputStream dis = null;
		int result = 0;
		DataOutputStream dos = null;
		HttpConnection connection = null;
		try {
			connection = openLookupConnection();
			dos = openPostStream(connection, 1);
			dos.writeUTF("LookupUserProp");
			dos.writeUTF(key);
			dis = openDataInput(connection);
			result = dis.readInt();
			buf.append(dis.readUTF());
		} catch (Exception e) {
			return result;
		} finally {
			closeStreams(dis, dos, connection);
		}
		return result;
	}

	/**
	 * Damage is ignored during the start countdown, while debugFlags[1] is set, or once
	 * roundResult is no longer -1. Health reaching exactly 0 does not end the round; only a drop
	 * below 0 sets roundResult to 1.
	 */
	public static void tickTimer(int damage) {
		if (!countdownActive && !GameCanvas.debugFlags[1] && roundResult == -1) {
			health -= damage;
			if (health < 0) {
				health = 0;
				roundResult = 1;
				if (0 == 0) {
					effectId = 7;
					effectTick = 0;
					effectLength = deathAnimation.length;
				}
				GameCanvas.playSound(4);
			} else if (0 == 0) {
				effectId = 6;
				effectTick = 0;
				effectLength = hitAnimation.length;
				actionCooldown = 0;
				hitCounter = 0;
				return;
			}
		}
	}

	public static void layoutMenu() {
		int width;
		if (0 != 0) {
			if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
				int titleWidth = GameCanvas.textWidth(GameCanvas.getString(titleStringId)) + 2;
				width = GameCanvas.screenWidth - titleWidth;
			} else {
				width = GameCanvas.screenWidth;
			}
		} else {
			width = GameCanvas.screenWidth;
		}
		// Places a 92-pixel panel 1 pixel from the right edge, e.g. width 240 gives panelX 147.
		panelX = width - 92 - 1;
		panelTop = 1;
		panelTextY = panelTop + GameCanvas.getFontHeight();
		panelLeft = 1;
		panelTextX = panelX + 2;
	}

	/**
	 * The end check runs before the read. A looping script therefore rewinds before reading past
	 * its end, while a finished one sets scriptId to -1 and leaves frameIndex on its last frame.
	 */
	public void advanceScript() {
		if (scriptId != -1 && scriptPos - scriptStart >= scriptLength) {
			if (!looping) {
				scriptId = -1;
			} else {
				scriptPos = scriptStart;
			}
		}
		if (scriptId != -1) {
			frameIndex = animScript[scriptPos];
			scriptPos++;
		}
	}

	/**
	 * A -1 entry in childOrder marks where this entity's own frame is drawn among its children,
	 * which sets the drawing order.
	 */
	public void drawEntity(Graphics graphics, int extraOffsetX,
			int extraOffsetY) {
		if (children == null && !composite) {
			drawFrame(graphics, extraOffsetX, extraOffsetY);
		} else {
			for (int i = 0; i < childOrder.length; i++) {
				if (childOrder[i] != -1) {
					Enemy child = children[childOrder[i]];
					child.drawFrame(graphics, extraOffsetX + child.offsetX,
							extraOffsetY + child.offsetY);
				} else {
					drawFrame(graphics, extraOffsetX, extraOffsetY);
				}
			}
		}
	}

	/**
	 * Moves the value by step scaled by the frame delta in the direction of sign. A negative step
	 * stops at zero instead of crossing it, and a positive step stops at maxValue times sign. A
	 * sign of 0 leaves the value unchanged.
	 */
	private static void applyDelta(int[] target, int maxValue, int step,
			byte sign, int index) {
		int limit = maxValue * sign;
		target[index] += sign * GameCanvas.mulFixed(step, GameCanvas.frameDelta);
		if (sign > 0) {
			if (step < 0 && target[index] < 0) {
				target[index] = 0;
			} else if (step > 0 && target[index] > limit) {
				target[index] = limit;
			}
		} else if (sign < 0) {
			if (step < 0 && target[index] > 0) {
				target[index] = 0;
			} else if (step > 0 && target[index] < limit) {
				target[index] = limit;
			}
		}
	}

	private static void setEntityOffsets(int x, int y) {
		boolean flag = true;
		if (randomBelow(2) == 0) {
			flag = false;
		}
		// For results 0 to 4 from randomBelow, the speeds range from -3 to 1.
		int speedX = randomBelow(5) - 3;
		int speedY = randomBelow(5) - 3;
		int entity = spawnBullet(0, x, y, true);
		Enemy bullet = activeSprites[entity];
		bullet.facingLeft = flag;
		bullet.velocity[0] = speedX;
		bullet.velocity[1] = speedY;
	}

	/**
	 * The low 8 bits of animBits hold the remaining hit points. Both positive and negative amounts
	 * reduce them. A kill from a negative amount scores a flat 50 instead of the per-kind score.
	 */
	private static void adjustHealth(int index, int amount) {
		Enemy enemy = enemies[index];
		int remaining = enemy.animBits & 0xff;
		if (amount < 0) {
			remaining += amount;
		} else {
			remaining -= amount;
		}
		// Only the low byte is stored back, so a result of -3 is kept as 253. The kill check below
		// uses the unmasked value.
		enemy.animBits &= ~0xff;
		enemy.animBits |= remaining & 0xff;
		if (remaining <= 0) {
			if (amount >= 0) {
				score += scoreByKind[enemy.kind];
			} else {
				score += 50;
			}
			updateUnit(index);
		}
	}

	/**
	 * Zero-pads to n digits, so 42 with n 4 gives "0042". A value of 10^n or more gives '+'
	 * followed by n nines, one char longer. Expects a non-negative value, and n below 10 so that
	 * powerOf does not overflow.
	 */
	private static char[] formatDigits(int value, int n) {
		char[] digits = new char[n];
		if (value < powerOf(10, n)) {
			for (int i = n - 1; i >= 0; i--) {
				int tmp = powerOf(10, i);
				int num = value / tmp;
				value -= num * tmp;
				digits[n - 1 - i] = (char) (num + 48);
			}
		} else {
			digits = new char[n + 1];
			digits[0] = '+';
			for (; n > 0; n--) {
				digits[n] = '9';
			}
		}
		return digits;
	}

	/**
	 * The first char holds the count and each following char one value. Chars above 32767 become
	 * 32767 minus the char, so 32768 gives -1 and 32770 gives -3.
	 */
	public static short[] decodeShortArray(int offset, String data) {
		int pos = offset + 1;
		char count = data.charAt(offset);
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			int value = data.charAt(pos);
			pos++;
			if (value > 32767) {
				value = 32767 - value;
			}
			values[i] = (short) value;
		}
		return values;
	}

	/**
	 * Keeps only the low 8 bits of each char, after the leading count char.
	 */
	public static byte[] decodeByteArray(int offset, String data) {
		int pos = offset + 1;
		char count = data.charAt(offset);
		int i = 0;
		byte[] values = new byte[count];
		while (i < count) {
			values[i] = (byte) data.charAt(pos);
			i++;
			pos++;
		}
		return values;
	}

	/**
	 * Each char is read as an unsigned value from 0 to 65535, after the leading count char.
	 */
	public static int[] decodeIntArray(int offset, String data) {
		int pos = offset + 1;
		char count = data.charAt(offset);
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = data.charAt(pos);
			pos++;
		}
		return values;
	}

	private static int countMarkerCodes() {
		int count = 0;
		for (int i = 0; i < actionCodes.length; i++) {
			if (actionCodes[i] == 17) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Only the first matching binding runs.
	 */
	public static boolean handleKey(int key) {
		boolean handled = false;
		if (boundKeys != null) {
			for (int i = 0; i < boundKeys.length && !handled; i++) {
				// 127 matches any key
				if (key == boundKeys[i] || boundKeys[i] == 127) {
					handled = true;
					handleCommand(key, boundActions[i], boundArgs[i]);
				}
			}
		}
		if (0 != 1) {
			return handled;
		}
		return true;
	}

	private static boolean hasActionCode(int code) {
		for (int i = 0; i < actionCodeCount; i++) {
			if (code == actionCodes[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An id with no slot does nothing. Exceptions are swallowed, so calling this before the slot
	 * arrays exist does not throw.
	 */
	public static void clearSlot(int id) {
		try {
			int pos = -1;
			for (int i = 0; i < slotCount; i++) {
				if (id == slotIds[i]) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				slotIds[pos] = -1;
				slotImages[pos] = null;
				slotSizes[pos] = 0;
				slotOffsets[pos] = 0;
				anchorX[pos] = 0;
				anchorY[pos] = 0;
				frameData[pos] = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the output, then the input, then the connection. Each IOException is swallowed so
	 * that one failing close does not skip the others.
	 */
	public static void closeStreams(DataInputStream dis, DataOutputStream dos,
			HttpConnection connection) {
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e) {
			}
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns null for any status other than 200, including when reading the status throws. The
	 * four reads must match the server's header layout before the payload.
	 */
	public static DataInputStream openDataInput(HttpConnection connection) {
		try {
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				responseCode = 0;
			}
			if (responseCode == 200) {
				DataInputStream stream = connection.openDataInputStream();
				// skip the response header
				stream.readLong();
				stream.readInt();
				stream.readUTF();
				stream.readInt();
				return stream;
			}
			return null;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static void setTextLines(String text, String[] args) {
		textLines = GameCanvas.wrapText(text, contentWidth, args);
	}

	public static void setAltLines(String text, String[] args, boolean flag) {
		altLines = GameCanvas.wrapText(text, contentWidth + 0, args);
		altLinesFlag = flag;
	}

	/**
	 * Each line takes fontHeight + 2 pixels, so 3 lines at 12 pixels give 42. The content then
	 * starts 8 pixels below the footer.
	 */
	public static void setFooterLines(String footer, String[] args, boolean centered) {
		footerLines = GameCanvas.wrapText(footer, contentWidth, args);
		footerHeight = (GameCanvas.fontHeight + 2) * footerLines.length;
		contentTop = footerTop + footerHeight + 8;
		centerFooter = centered;
	}

	public static void layoutMenuLabels(String footer, String[] args,
			boolean centered, boolean flag) {
		footerLines = GameCanvas.wrapText(footer, contentWidth, args);
		footerHeight = (GameCanvas.fontHeight + 2) * footerLines.length;
		if (footerTop == 0) {
			footerTop = 0;
		}
		if (flag) {
			// Shift binds looser than minus, so this centers the footer in the list area by adding
			// half of listHeight minus footerHeight.
			footerTop += listHeight - footerHeight >> 1;
		}
		contentTop = footerTop + footerHeight + 8;
		centerFooter = centered;
	}

	private static void drawTextLines(Graphics graphics) {
		int y = textCenterY - (textLines.length * GameCanvas.fontHeight >> 1);
		for (int i = 0; i < textLines.length; i++) {
			GameCanvas.drawCenteredAt(graphics, textLines[i], centerX, y);
			GameCanvas.textWidth(textLines[i]);
			y += GameCanvas.fontHeight + 2;
		}
	}

	private static void drawMenuLabels(Graphics graphics) {
		int y = footerTop;
		for (int i = 0; i < footerLines.length; i++) {
			if (!centerFooter) {
				GameCanvas.drawText(graphics, footerLines[i], leftMargin, y);
			} else {
				GameCanvas.drawCenteredAt(graphics, footerLines[i], centerX, y);
			}
			y += GameCanvas.fontHeight + 2;
		}
	}

	private static void drawBubbles(Graphics graphics, boolean showLeft, boolean showRight) {
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (showRight) {
			borderSprite.frameIndex = 28;
			borderSprite.drawEntity(graphics, rightIconX, rightIconY);
		}
		if (showLeft) {
			borderSprite.frameIndex = 27;
			borderSprite.drawEntity(graphics, leftIconX, leftIconY);
		}
	}

	/**
	 * Each frameIndex must be set before the getWidth or getHeight call that measures it. This
	 * sets contentWidth, which the wrap calls below depend on, e.g. width 240 with margin 8 gives
	 * contentWidth 224 and centerX 120.
	 */
	public static void layoutPanels(boolean flag) {
		borderSprite.frameIndex = 24;
		listBottom = GameCanvas.screenHeight - borderSprite.getHeight();
		borderSprite.frameIndex = 19;
		listBottom -= borderSprite.getHeight() + 2;
		borderSprite.frameIndex = 13;
		leftMargin = borderSprite.getWidth();
		contentWidth = GameCanvas.screenWidth - (leftMargin << 1);
		centerX = leftMargin + (contentWidth >> 1);
		borderSprite.frameIndex = 4;
		contentTop = borderSprite.getHeight();
		borderSprite.frameIndex = 7;
		contentTop += borderSprite.getHeight();
		borderSprite.frameIndex = 12;
		contentTop += borderSprite.getHeight();
		listHeight = listBottom - contentTop;
		textCenterY = 20;
		footerTop = contentTop;
		resetState();
		autoLayout = flag;
	}

	/**
	 * Usable height is divided by a row height of fontHeight + 4. For example, listHeight 200 with
	 * a 30-pixel footer and a 12-pixel font gives (198 - 30) / 16 = 10 rows.
	 */
	public static void computeListLayout() {
		dirtyLayout = false;
		layoutText();
		listRows = listHeight - (0 + 2);
		if (textLines != null) {
			listRows -= 0;
		}
		if (footerLines != null) {
			listRows -= footerHeight;
		}
		listRows /= GameCanvas.fontHeight + 4;
		if (columnWidths != null) {
			// Trims the arrays to itemCount. itemTextWidths keeps one extra entry.
			int[] tmp = columnWidths;
			columnWidths = new int[itemCount];
			System.arraycopy(tmp, 0, columnWidths, 0, itemCount);
			tmp = itemTypes;
			itemTypes = new int[itemCount];
			System.arraycopy(tmp, 0, itemTypes, 0, itemCount);
			tmp = itemTextWidths;
			itemTextWidths = new int[itemCount + 1];
			System.arraycopy(tmp, 0, itemTextWidths, 0, itemCount + 1);
			shownItems = itemCount;
		}
		if (!autoLayout) {
			GameCanvas.clearTransition();
			return;
		}
		GameCanvas.startTransition(0, 3, returnState);
	}

	/**
	 * The arrays are created lazily with room for 30 items, so a 31st item throws
	 * ArrayIndexOutOfBoundsException. Returns the index of the added item.
	 */
	public static int addMenuItemWithOptions(String itemMsg, int width,
			int type, String[] args) {
		if (menuItems == null) {
			menuItems = new String[30];
			columnWidths = new int[30];
			itemTypes = new int[30];
			itemTextWidths = new int[31];
			itemCount = 0;
		}
		menuItems[itemCount] = GameCanvas.formatString(itemMsg, args);
		columnWidths[itemCount] = (short) width;
		itemTypes[itemCount++] = (short) type;
		return itemCount - 1;
	}

	/**
	 * The binding arrays are allocated once, with room for 32 entries. The image slot must be
	 * loaded before the sprite that uses it is created.
	 */
	public Enemy(byte key) {
		if (boundKeys == null) {
			boundKeys = new int[32];
			boundActions = new int[32];
			boundArgs = new int[32];
			boundCount = 0;
		}
		GameCanvas.loadImageSlot(19, "gui_tileset", false);
		borderSprite = new Enemy(19);
		borderSprite.frameIndex = 0;
		GameCanvas.initMenuLayout();
		GameCanvas.initMenuText();
		setLastKey(key);
	}

	public static void handleEvent(int which, int code) {
		if (which == 0) {
			setLastKey(code);
		}
		GameCanvas.startTransition(which, 3, code);
	}
}
