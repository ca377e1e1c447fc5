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
import java.util.Vector;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import com.ixtatec.ms3.MetalSlug3;
import javax.microedition.lcdui.Canvas;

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
	public static final int[] frameOffsetsJ;
	public static final int[] frameOffsetsK;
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
	private static int spawnCount;
	private static int visibleRows;
	private static short[] tiles;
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
	private static byte[] spawnTypes;
	private static int panelTop;
	private static int ammo;
	private static int panelTextX;
	private static int leftMargin;
	private static int itemCount;
	private static int textCenterY;
	private static int leftIconY;
	private static int footerTop;
	public static int deathTimer;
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
	private static int maxScrollX;
	private static int contentTop;

	public static MIDlet midlet;
	public static short[][] frameData;
	public static Image[] sheetImages;
	public static byte[] sheetIds;
	public static String appSetting;
	public static byte[] sheetWidths;
	public static byte titleStringId;
	public static byte[] sheetHeights;
	public static String displayName;
	public static int sheetCount;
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
	public static int activeCount2;
	public static int currentState;
	public static int actionCooldown;
	public static int auxCounter;
	public static int auxValue;
	public static int ammoCount;
	public static int attackTick;
	public static int returnState;
	public static int lastKey;
	public static int attackType;
	public static int bottomOffset;
	public static int stageTime;
	public static int visibleColumns;
	public static int boundCount;
	public static int attackMode;

	private byte[] frameScript;
	private boolean looping;
	private int frameIndex2;
	public int[] animParams;
	public Enemy[] children;
	public int animBits;
	public int[] accum;
	public int sequenceLength;
	public boolean facingLeft;
	public int[] collisionFlags;
	public int[] bufferY;
	public int targetIndex;
	public int[] velocity;
	public int frameIndex;
	public int[] maxSpeed;
	public byte[] animFrames;
	public int sequenceStart;
	public byte[] direction;
	public boolean visible;
	public int posX;
	public byte[] childOrder;
	public int posX2;
	public boolean composite;
	public int state;
	public int kind;
	public int anchorY2;
	public int countO;
	public int attackRange2;
	public int delay;
    private static final Integer INT_ONE;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer INT_EIGHT;

    public static final byte[] animA;
    public static final byte[] animB;
    public static final byte[][] frameData2;
    public static final int[] intTableH2;
    public static final int[] colorTable2;
    public static final int[] colorTable3;
    public static final int[] frameIndexC;
    public static final int[] colorTable4;
    public static final int[] frameIndexE;
    public static final int[] frameOffsetsA;
    public static final int[] flagTable;
    public static final int[] frameOffsetsC;
    public static final int[] frameOffsetsD;
    public static final int[] frameOffsetsE;
    public static final int[] frameOffsetsF;
    public static final int[] angleTable;
    public static final int[] frameOffsetsH;
    public static final int[] frameOffsetsI;
    public static final int[] frameOffsetsL;
    public static final int[] frameDelays;
    public static final int[] frameOffsetsN;
    public static final int[] frameOffsetsO;
    public static final int[] frameOffsetsP;
    public static final int BASE_Y;
    public static final int GRAVITY;

    public static int groundLevel;
    private static int activeCount;
    private static Image backgroundImage;
    private static Enemy activeConnection;
    private static short[] entityY;
    private static Enemy[] buttons;
    private static Enemy[] actors2;
    private static byte[] objectTypes;
    private static boolean cancelPending;
    public static byte[] objectParams;
    private static int lastMessageId;
    public static String pendingCommand;
    public static Enemy player;
    public static int animState;
    public static int nextState;
    public static int activeCount3;
    public static int countDF;
    public static int countDK;
    private Vector messageTypes;
    private Vector messageTargets;
    private Vector messageTexts;
    private Vector messageIds;
    public boolean flipY;
    public boolean flagD;
    public boolean atEdge;
    public boolean flagG;
    public boolean fixedPoint;
    public boolean flagI;
    public int actionStage;
    public int countL;
    public int moveState;
    public int ageTicks;
    public int countS;
    public int countT;
    public int countU;

    public static final int[] collisionScratch;

    public static int lastInputKey;

    private static short[] entityX;

    public static boolean[] visibleFlags;

    private static boolean[] activeFlags;

    public static boolean firstPass;

    public static byte selectedOption;

    public static byte pressedOption;

    public static String bottomText;

    public static StringBuffer addressBuffer;

    private static byte[] objectRows;

    private static byte[] objectColumns;

    private static byte[] levelBytes;

    private static byte[] tileBytes;

    private static byte[] waveBytes;

    private static byte[] spawnParams;

    public static int textScroll;

    public static int selectedIndex;

    public static int scrollIndex;

    private static int textTop;

    public static int selectedRating;

    public static boolean promptActive;

    public static String defaultNickname;

    public static boolean confirmPending;

    private static String[] wrappedLines;

    private static Image spriteSheet;

    private static Image backgroundSprite;

    private static Enemy[] actors;
	private static final Integer REQ_GET_NICKNAME;
	private static final Integer REQ_SET_NICKNAME;
	private static final Integer REQ_RATE_GAME;
	private static final Integer REQ_RECOMMEND_GAME;
	private static final Integer REQ_GET_USER_STATS;
	private static final Integer REQ_ADD_HIGH_SCORE;

	public static StringBuffer recommendedGames;
	public static String nickname;
	public static String defaultAddress;
	public static String[] highScoreNames;
	public static int[] highScoreValues;
	public static int pendingScore;
	public static boolean connectFlag;
	public static int highScorePlayerRank;
	public static boolean connectPending;
	public static boolean needsRegistration;
	public static int savedState;
	public static int unsentScore;
	public static int registerReturnState;

	public String[] entryNames;
	public int[] entryScores;
	public int playerRank;
	public String[] entryDetails;
	public int[] entryRanks;
	public int entryCount;
	public int lastRequestedId;
    public static final Enemy instance;

    public static final byte[] hitFrames;
    public static final byte[] delayedHitFrames;
    public static final byte[] triggerFrames;
    public static final byte[] breakFrames;
    public static int comboCount;
    public Enemy target;
    public boolean triggered;
    public int spriteId;
    public int idleTicks;
	/**
	 * Evaluated once at class load, so it uses the screen width as it was then.
	 */
	private static final int WRAP_WIDTH = GameCanvas.screenWidth - 4;
	// groups of keypad characters: key, its characters, then '\0'; '\u00ff' ends the table
	public static final char[] KEY_CHARS;
	private static boolean[] spawnFacing;
	private static short[] spawnColumns;
	private static short[] spawnRows;
	private static byte[] spawnRangeMax;
	private static byte[] spawnRangeMin;
	private static byte[] spawnLayers;
	private static boolean atListEnd;
	private static boolean altCharSet;
	private static boolean scrollDone;
	private static boolean waveActive;
	private static int entryCount2;
	private static int lastVisibleItem;
	private static int scrollRemaining;
	public static boolean[] spawned;
	public static long blinkDeadline;
	public static StringBuffer bottomInput;
	public static byte leftSoftkey;
	public static byte rightSoftkey;
	public static boolean cursorMoved;
	public static boolean blinkFlag;
	public static int activeRow;
	public static int firstEntry;
	public static int maxInputLength;
	public static int checkpoint;
	public static int inputLength;
	public static int spawnProgress;
	public static int nextSpawn;
	public static int pendingChar;
	public static int caretPos;
	public int group;
    public static final byte[] bodyFrames;
    /**
     * Chooses where the back key of state 6 leads: true returns to state 1, false to state 3.
     * State 1 sets it and state 3 clears it.
     */
    private static boolean returnToStartMenu;
    private static int contentHeight;
    public static short[][] levelTable;
    public static boolean queueScrollKeys;
    public static boolean queueInputKeys;
    public static boolean queueTextKeys;
    /**
     * Count of progress dots shown while a request runs. Masking keeps it in 0..7, and at 7 all
     * seven slots of the dot array are filled.
     */
    public static int progressDots;
    public static boolean queueListKeys;
    public static int requestedId;
    public static boolean connectAllowed;
    public static int[] menuItemIds;
    public static boolean onlineHidden;
    public static int onlineTitleId;
    public static int blinkTimer;
    private static int playerStartY;
    private static int layerCount;
    private static int visibleLayers;
    private static int skyColor;
    private static int groundColor;
    private static int scrollX;
    private static int scrollY;
    private static int layerOffsetX;
    private static int layerOffsetY;
    private static int scrollStep;
    private static int backgroundWidth;
    private static int foregroundWidth;
    private static int backgroundHeight;
    private static int backgroundOffsetY;
    private static int foregroundOffsetY;
    private static int currentCheckpoint;
    private static Image foregroundImage;
    private static boolean foregroundMirrored;
    private static boolean checkpointReached;
    private static int mapPixelWidth;
    private static int respawnDelay;
    private static int pendingEvent;
    private static int lastSpawnIndex;
    private static int playerStartX;
    private static int invincibleTimer;
    private static int groundY;
    private static int scrollSpeed;
    private static int stageIndex;
    private static int backgroundY;
    public static String[] resourceNames;
    public static boolean bossActive;
    public static boolean levelComplete;
    public static int bonusCounter;
    public static int timeLeft;
    public static int killCount;
    public static int bombs;
    public static int bossIndex;
    public static int frameCount;
    public static int elapsedTicks;
    public static int shotCount;
    public static int hitCount;
    public static int lastPickup;
    public static int bossPhase;
    public static int enemyCount;
    public static int startCameraY;
    public static int scrollLock;
    public static int dropCounter;
    public static int lastHitIndex;
    public static int spawnCursor;
    public boolean isPlayer;
    public boolean alive;
    public int previousFrame;
  /** Level-complete bonus multiplier, indexed by the current level. */
  public static final int[] intTableH;
  /** Minimum ticks between two attacks, indexed by attack type. */
  public static final byte[] cooldownTable;
  private static int hudThreshold;
  private static boolean bonusActive;
  /** Horizontal walking step of the player. */
  private static int countAN;
  /**
   * -1 while the player has control. Any other value skips input and holds the attack sequence on
   * its last tick.
   */
  private static int countBQ;
  /** Player x position at which the view starts scrolling. */
  private static int countBV;
  /** Tick of the last attack, used for the attack cool-down. */
  private static int countCS;
  /**
   * Moves opposite to scrollY whenever the view scrolls vertically.
   */
  private static int bottomY;
  public static boolean flagN;
  public static int baseX;
  /** Current game state. */
  public static int gameState;
  public static int animLength;
  public static int attackInterval;
  /**
   * Frame counter, advanced every playing tick and wrapped to animLength.
   */
  public static int finalScore;

    public static final byte[] damageTable;

    public static final int[] frameTable1D;

    public static final byte[] shakeAmplitudes;

    private static int bgScrollX;

    private static int bgScrollY2;

    private static int scrollSpeedX;

    private static int scrollSpeedY;

    private static int damageScale;

    private static int stepSize;

    private static int shakeOffsetY;

    private static int bonusEndTick;

    private static int nextWaveTick;

    private static int shakeOffsetX;

    public static boolean[] waves;

    public static boolean frameUpdated;

    public static boolean hudVisible;

    public static int waveIndex;

    public boolean landed;
    public static final byte[] animC;
    public static final byte[] animD;
    public static final int[] indexTable;
    public static final byte[] animE;
    public static final byte[] animF;
    public static final byte[] animG;
    public static final byte[] animH;
    public static final byte[] animI;
    public static final byte[] animK;
    public static final byte[] animL;
    public static final byte[] animM;
    public static final byte[] animN;
    public static final byte[] animO;
    public static final byte[] animP;
    public static final byte[] animT;
    public static final byte[] animU;
    public static final byte[] animV;
    public static final byte[] animW;
    public static final byte[] animX;
    public static final byte[] animY;
    public static final byte[] animZ;
    public static final byte[] animR;
    public static final byte[] animAa;
    public static final byte[] animAe;
    public static final byte[] animAg;
    public static final byte[] animAj;
    public static final byte[] animAk;
    public static final byte[] startFrames;
    public static final int startValue;
    public static final int defaultX;
    public static final int defaultY;
    public int countR;

	public static final int[] footOffsetY;

	public static final int[] footOffsetX;

	public static final byte[] offsetXTable;

	public static final byte[] aimAnim;

	public static final int[] anchorYTable;

	public static final byte[] offsetYTable;

	public boolean attached;

	public int subState;

	public boolean applyGravity;
    public int frame;
    public static final byte specialFrames[];
    public static final byte muzzleOffsetX[];
    public static final byte attackFrames[];
    public static final byte fallFrames[];
    public static final byte aimFrames[];
    public static final byte shootFrames[];
    public static final byte triggeredFrames[];
    public static final byte moveFrames[];
    public static final byte chargeFrames[];
    public static final byte chargeWindupFrames[];
    public static final byte standFrames[];
    public static final byte armedFrames[];
    public static final byte throwFrames[];
    public static final byte altWalkFrames[];
    public static final byte idleFrames[];
    public static final byte walkFrames[];
    public static final int baseStep;
    public static final int liftSpeed;
    private static int shotOriginX;
    public boolean onGround;
    public int burstCount;
    public static final int[] pickupScores;
    public static final int[] ammoMax;
    public static final int maxBounceFallSpeed;
    public static final int accelX;
    public static final int accelY;
    public static final int maxFallSpeed;
    public static final int bounceSpeedX;
    public static final int maxDriftSpeed;
    public static boolean skipFrame;
    /**
     * Kind 2 uses this as a tick counter; kind 8 counts ground bounces with it.
     */
    public int bounceCount;
    public static final int[] difficultyMultipliers;
    public static final byte[] trailFrames;
    public static final int[] playerFrames;
    public static final byte[] bonusFrames;
    private static char[] digitBuffer;
    private static int goDisplayTicks;
    public static boolean showPlayfield;
    public static int comboSlots;
    public static int bonusActorIndex;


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

	public void initEntity(int animId, int state, int anchorY2, int animBits,
			int frameIndex, int attackRange2) {
		setFrameByType(animId);
		this.frameIndex = frameIndex;
		this.state = state;
		this.anchorY2 = anchorY2;
		this.visible = true;
		this.animBits = animBits;
		this.attackRange2 = attackRange2;
		this.delay = 0;
	}

	private static void resetTimer(int index) {
		// Schedules the next anchorY2 5 to 14 ticks ahead.
		enemies[index].anchorY2 = GameCanvas.tickCount + randomBelow(10) + 5;
	}

	public static void setLastKey(int key) {
		GameCanvas.keyPressedState = true;
		lastKey = key;
	}

	public int currentByte() {
		return sheetWidths[frameIndex2] & 0xff;
	}

	public int currentSignedByte() {
		return sheetHeights[frameIndex2];
	}

	public void clearBuffers() {
		frameScript = null;
		animFrames = null;
		accum = null;
		collisionFlags = null;
		velocity = null;
		direction = null;
		maxSpeed = null;
		animParams = null;
		bufferY = null;
		children = null;
		childOrder = null;
	}

	public static void startGame() {
		gameState = 9;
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
		activeCount2 = 0;
		ammo = ammoRefill[5];
	}

	public static void startLevel() {
		initLevel();
		score = GameCanvas.score;
		stageTime = 0;
		resetLevel();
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
		maxScrollX = (mapWidth - 2) * 16 - GameCanvas.screenWidth;
	}

	/**
	 * Zero and negative collisionFlags are rejected with an IllegalArgumentException instead of returning
	 * a value.
	 */
	private static int randomBelow(int bound) {
		if (bound > 0) {
			// power-of-two collisionFlags take the high bits of the random value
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
		int column = (x + GameCanvas.scoreCounter) / 16;
		int row = (y + GameCanvas.viewY) / 16;
		if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
			return tiles[row * mapWidth + column];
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
	 * deathTimer is no longer -1. Health reaching exactly 0 does not end the round; only a drop
	 * below 0 sets deathTimer to 1.
	 */
	public static void tickTimer(int damage) {
		if (!countdownActive && !GameCanvas.debugFlags[1] && deathTimer == -1) {
			health -= damage;
			if (health < 0) {
				health = 0;
				deathTimer = 1;
				if (0 == 0) {
					attackMode = 7;
					attackTick = 0;
					ammoCount = frameOffsetsK.length;
				}
				GameCanvas.playSound(2);
			} else if (0 == 0) {
				attackMode = 6;
				attackTick = 0;
				ammoCount = frameOffsetsJ.length;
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
	 * its end, while a finished one sets targetIndex to -1 and leaves frameIndex on its last frame.
	 */
	public void advanceScript() {
		if (targetIndex != -1 && countO - sequenceStart >= sequenceLength) {
			if (!looping) {
				targetIndex = -1;
			} else {
				countO = sequenceStart;
			}
		}
		if (targetIndex != -1) {
			frameIndex = frameScript[countO];
			countO++;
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
					child.drawFrame(graphics, extraOffsetX + child.posX2,
							extraOffsetY + child.posX);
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
		for (int i = 0; i < spawnTypes.length; i++) {
			if (spawnTypes[i] == 17) {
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
		for (int i = 0; i < spawnCount; i++) {
			if (code == spawnTypes[i]) {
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
			for (int i = 0; i < sheetCount; i++) {
				if (id == sheetIds[i]) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				sheetIds[pos] = -1;
				sheetImages[pos] = null;
				sheetWidths[pos] = 0;
				sheetHeights[pos] = 0;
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
		GameCanvas.loadSprite(19, "gui_tileset", false);
		borderSprite = new Enemy(19);
		borderSprite.frameIndex = 0;
		GameCanvas.initMenuLayout();
		GameCanvas.loadLocale();
		setLastKey(key);
	}

	public static void handleEvent(int which, int code) {
		if (which == 0) {
			setLastKey(code);
		}
		GameCanvas.startTransition(which, 3, code);
	}
    
    private static boolean isPathClear()
    {
        if(player.atEdge)
        {
            int x;
            int y;
            x = player.getY() - 16;
            y = player.getX() - 8;
            int i = tileAt(y, x);
            int j = tileAt(y + 16, x);
            if((i & 0x2000) != 0 || (i & 0x1000) != 0)
            {
                player.atEdge = true;
                return false;
            }
            if((j & 0x2000) != 0 || (j & 0x1000) != 0)
            {
                player.atEdge = true;
                return false;
            } else
            {
                player.atEdge = false;
            }
        }
        return true;
    }

    private static void landOnGround(int offset)
    {
        player.setY(player.getY() - offset);
        player.moveState = 0;
        player.actionStage = 0;
        player.flagD = true;
        if(attackMode == 4 || attackMode == 9)
        {
            attackMode = 0;
            actionCooldown = 0;
        }
    }

    public static void clearQueue()
    {
        boundCount = 0;
        for(int i = 0; i < 32; i++)
        {
            boundKeys[i] = 0;
            boundActions[i] = 0;
            boundArgs[i] = 0;
        }

    }

    public static void queueEntry(int i, int j, int k)
    {
        if(boundCount < 32)
        {
            boundKeys[boundCount] = i;
            boundActions[boundCount] = j;
            boundArgs[boundCount++] = k;
        }
    }

    private void sendNickname(Enemy unAction)
    {
        StringBuffer nick = new StringBuffer();
        int loggedIn = fetchUserProperty("nickname", nick);
        if(!active && loggedIn > 0)
        {
            nick.toString();
        }
    }

    public static void shutdownEngine()
    {
        if(activeConnection != null)
        {
            activeConnection.wakeUp();
            activeConnection = null;
        }
    }

    public static void computeViewOffset()
    {
        int yCur = GameCanvas.screenHeight - getTopMargin() - getBottomMargin();
        if(0 == 0)
            yCur /= 4;
        if(0 == 0)
            groundLevel = yCur + getBottomMargin();
    }

    private static boolean isPlayable()
    {
        if(attackMode == 7 || attackMode == 6 || attackMode == 1)
            return false;
        return true;
    }

    private static boolean isSolidAt(int i, int j)
    {
        int k = tileAt(i, j);
        if(k == 0 || (k & 0x8000) == 0)
            return false;
        else
            return true;
    }

    private static boolean isOnScreen(int index)
    {
        Enemy e = enemies[index];
        int xCur = e.getX() + e.getWidth() / 2;
        if(xCur <= 0 || xCur >= GameCanvas.screenWidth)
            return false;
        else
            return true;
    }

    private static void updateFacing(int index)
    {
        Enemy e = enemies[index];
        boolean flag;
        if(e.posX2 > (player.posX2 + player.getWidth()))
        {
            flag = true;
        } else
        {
            if(e.posX2 + e.getWidth() < player.posX2)
                flag = false;
            else
                return;
        }
        e.facingLeft = flag;
    }

    private static void releaseSlot(int index)
    {
        Enemy e = enemies[index];
        if(e.kind == 0 && e.velocity[0] != -1)
        {
            Enemy e1 = actors2[e.velocity[0]];
            if(e1.active)
                e1.velocity[0] = -1;
        }
        activeCount3--;
        e.active = false;
    }

    public int projectPoint(int idx, int anchor)
    {
        boolean dir = facingLeft;
        if(dir)
            return getTopEdge(anchor, idx);
        else
            return getBottomEdge(anchor, idx);
    }

    /**
     * Create a new enemy entity of the given type.
     * Looks up the slot index from the type mapping and resets the entity's state.
     *
     * @param type - enemy type to create
     */
    public Enemy(int type)
    {
        int i = 0;
        while(i < sheetCount) 
        {
            if(type == sheetIds[i]) 
            {
                frameIndex2 = i;
                reset();
                break;
            }
            i++;
        }
    }

    /**
     * Change the frame/animation table of an existing enemy to a new type.
     * Same lookup logic as the enemy constructor but can be called on existing enemies.
     */
    public void setFrameByType(int type) {
        int i = 0;
        while(i < sheetCount) {
            if(type == sheetIds[i]) {
                frameIndex2 = i;
                break;
            }
            i++;
        }
    }

    public void setY(int y)
    {
        int offset;
        if(!fixedPoint)
            offset = GameCanvas.viewY;
        else
            offset = GameCanvas.fixedFromInt(GameCanvas.viewY);
        posX = y + offset;
    }

    public void setX(int x)
    {
        int offset;
        if(!fixedPoint)
            offset = GameCanvas.scoreCounter;
        else
            offset = GameCanvas.fixedFromInt(GameCanvas.scoreCounter);
        posX2 = x + offset;
    }

    public int getX()
    {
        int x = fixedPoint ? GameCanvas.fixedToInt(posX2) : posX2;
        return x - GameCanvas.scoreCounter;
    }

    public int getY()
    {
        int y = fixedPoint ? GameCanvas.fixedToInt(posX) : posX;
        return y - GameCanvas.viewY;
    }

    public int getWidth()
    {
        int index = frameIndex * 6;
        if(index >= frameData[frameIndex2].length || index < 0)
            index = 0;

        return frameData[frameIndex2][index + 4];
    }

    public int getHeight()
    {
        int index = frameIndex * 6;
        if(index >= frameData[frameIndex2].length || index < 0)
            index = 0;

        return frameData[frameIndex2][index + 5];
    }

    public void drawSprite(Graphics g)
    {
        int base = frameIndex * 6 + 0;
        drawEntity(g, posX2 - frameData[frameIndex2][base], posX);
    }

    public void drawWorld(Graphics g)
    {
        drawEntity(g, posX2 - GameCanvas.scoreCounter, posX - GameCanvas.viewY);
    }

    public synchronized void queueOne(Enemy Enemy)
    {
        messageTypes.addElement(INT_ONE);
        messageTargets.addElement(Enemy);
        messageTexts.addElement(null);
        messageIds.addElement(new Integer(++ lastMessageId));
        notify();
    }


    public synchronized void queueFour(Enemy enemy)
    {
        messageTypes.addElement(INT_FOUR);
        messageTargets.addElement(enemy);
        messageTexts.addElement(null);
        messageIds.addElement(new Integer(++ lastMessageId));
        notify();
    }

    public synchronized void queueThree(int remainder, String name, Enemy enemy)
    {
        messageTypes.addElement(INT_THREE);
        messageTargets.addElement(enemy);

        String code = Integer.toString(remainder);
        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++ lastMessageId));
        notify();
    }

    /**
     * Queue a request carrying the given action code.
     *
     * @return id of the queued request
     */
    public synchronized int queueEight(int action, String itemName, String price, Enemy enemy)
    {
        messageTypes.addElement(INT_EIGHT);
        messageTargets.addElement(enemy);

        String code = action + "|" + "";
        messageTexts.addElement(code);

        messageIds.addElement(new Integer(++ lastMessageId));
        notify();

        return lastMessageId;
    }

    public synchronized void queueHighScore(String name, int score, Enemy enemy) {
        messageTypes.addElement(REQ_GET_HIGH_SCORE);
        messageTargets.addElement(enemy);

        String userhash = "";
        String code = userhash + "|" + score;

        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++ lastMessageId));
        notify();
    }

    public synchronized void queueRegister(String username, String userhash, Enemy enemy) {
        messageTypes.addElement(REQ_REGISTER_USER);
        messageTargets.addElement(enemy);

        String code;
        if (userhash != null) {
            code = username + "|" + userhash;
        } else {
            code = username;
        }


        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++lastMessageId));
        notify();
    }

    public Enemy (MIDlet m, String str)
    {
        messageTypes =new Vector();
        messageTargets =new Vector();
        messageTexts =new Vector();
        messageIds =new Vector();
        active = false;
        if (str == null)
        {
            midlet = m;
            appSetting = midlet.getAppProperty("UNITYLANGUAGE");
            if (appSetting != null)
            {
                appSetting = appSetting.trim();
            } else
            {
                appSetting = "";
            }
        } else
        {
            setAppContext(m, str);
        }
        new Thread(this).start();
    }

    /**
     * Reset all fields to default values and mark the entity active.
     */
    public void reset()
    {
        active = true;
        kind = 0;
        countL = 0;
        state = 0;
        flagI = false;
        children = null;
        childOrder = null;
        frameIndex = 0;
        targetIndex = -1;
        countO = 0;
        looping = false;
        sequenceLength = 0;
        flipY = false;
        facingLeft = false;
        countU = 0;
        animFrames = null;
        posX2 = 0;
        posX = 0;
        visible = true;
        atEdge = false;
        delay = 0;
        anchorY2 = 0;
        moveState = 0;
        actionStage = 0;
        countS = -1;
        animBits = 0;
        countT = -1;
        fixedPoint = false;
        ageTicks = -1;
        attackRange2 = 0;
        flagG = false;
        flagD = false;
        if(velocity == null)
            velocity = new int[2];
        velocity[0] = -1;
        velocity[1] = -1;
    }

    /**
     * Advance all active activeSprites[] entities one frame.
     * Applies velocity to position, converts to screen coords, applies gravity
     * to kinds 11-13 and advances the animation script. Deactivates sprites
     * without a script or whose lifetime has run out.
     */
    private static void updateSprites()
    {
        int i = 20;
        do
        {
            if(i == 0)
                break;
            i--;
            Enemy e = activeSprites[i];
            if(e.active)
            {
                e.posX2 += e.velocity[0];
                e.posX += e.velocity[1];
                e.setX(e.posX2 - GameCanvas.scoreCounter);
                e.setY(e.posX - GameCanvas.viewY);
                if(e.kind == 11 || e.kind == 12 || e.kind == 13)
                    e.velocity[1] += GRAVITY / 800;
                e.advanceScript();
                if(e.targetIndex == -1 || (GameCanvas.tickCount > e.ageTicks && e.ageTicks != -1))
                    e.active = false;
            }
        } while(true);
    }

    public void setFrame(int scriptIndex, byte[] anim, int restartFrame, boolean preserve)
    {
        if(scriptIndex != targetIndex)
        {
            looping = preserve;
            targetIndex = scriptIndex;
            frameScript = anim;
            byte byte0;
            if(restartFrame <= 0)
            {
                restartFrame = -restartFrame;
                byte byte1 = anim[0];
                int j = byte1 + 1;
                if(restartFrame > byte1)
                    restartFrame = 0;
                for(int k = 0; k < restartFrame; k++)
                    j += anim[k + 1];

                byte0 = anim[restartFrame + 1];
                countO = j;
                sequenceStart = countO;
            } else
            {
                countO = 0;
                byte0 = (byte)restartFrame;
                sequenceStart = countO;
            }
            sequenceLength = byte0;
            advanceScript();
            countO--;
        }
    }

    private static void computeDirection(int ai[], int x, int y, int targetX, int targetY)
    {
        int dx;
        if(x < targetX - 15)
            dx = 1;
        else
            if(x > targetX + 15)
                dx = -1;
            else
                dx = 0;
        ai[0] = dx;
        int dy;
        if(y < targetY - 15)
            dy = 1;
        else
            if(y > targetY + 15)
                dy = -1;
            else
                dy = 0;
        ai[1] = dy;
        int direction;
        if(ai[1] < 0)
            if(ai[0] == 0)
                direction = 0;
            else
                direction = 1;
        else
            if(ai[1] > 0)
            {
                if(ai[0] != 0)
                    direction = 3;
                else
                    direction = 4;
            } else
            {
                direction = 2;
            }
        ai[2] = direction;
        ai[3] = ai[0] >= 0 ? 0 : 1;
    }

    private static boolean moveSprite(int index, boolean dir, boolean bCheckHorz, int speed)
    {
        Enemy e = enemies[index];
        boolean success = canStep(e, dir);
        speed *= (dir ? -1 : 1);
        if(success && bCheckHorz && !isSolidAt(e.getX() + speed, e.getY()))
            success = false;
        if(success)
        {
            e.facingLeft = dir;
            e.posX2 += speed;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Spawn an effect from the buttons[] pool if a slot is available.
     * Returns the slot index on success, or -1 when all 4 slots are in use.
     *
     * @param type      effect type
     * @param countL    value stored in the effect's countL
     * @param x         screen X position
     * @param y         screen Y position
     * @return slot index (0-3) on success, -1 if pool is full
     */
    private static int spawnSprite(int type, int countL, int x, int y)
    {
        int i = 4;
        do
        {
            if(i == 0)
            {
                i = -1;
                break;
            }
            i--;
        } while(buttons[i].active);
        if(i != -1)
        {
            Enemy e = buttons[i];
            e.active = true;
            e.ageTicks = 0;
            e.countT = player.getY() - 32;
            e.kind = type;
            e.countL = countL;
            e.flagD = false;
            e.setFrame(type, frameData2[type], frameData2[type].length, true);
            e.frameIndex = frameData2[type][0];
            e.setX(x);
            e.setY(y);
            e.flagG = false;
        }
        return i;
    }

    /**
     * Check if an enemy can step horizontally in the given direction.
     * Tests both foot and head tile collision, plus solid Enemy overlap.
     *
     * @param enemy   the entity to test
     * @param goLeft  true for left, false for right
     * @return true if horizontal movement is unobstructed
     */
    private static boolean canStep(Enemy enemy, boolean goLeft)
    {
        int footY = enemy.getY() - 16;
        int headY = enemy.getY() - 1;
        int checkX = enemy.getX();
        checkX += !goLeft ? 16 : -16;
        int footTile = tileAt(checkX, footY) & 0x1000;
        int headTile = tileAt(checkX, headY);
        if(footTile != 0 || (headTile & 0x1000) != 0)
            return false;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy obstacle = actors2[i];
            if(obstacle.active && (objectParams[i] & 1) != 0 && checkX >= obstacle.getX() && checkX < obstacle.getX() + obstacle.getWidth() && headY >= obstacle.getY() - 16 && headY <= obstacle.getY() + obstacle.getHeight())
                return false;
        }

        return true;
    }

    /**
     * Find the Y-offset of a climbable surface at the entity's position.
     * Checks solid tiles first, then Enemy-based ladders/platforms.
     *
     * @param enemy the entity to check
     * @return Y-offset of the surface, or -1 if not on a climbable surface
     */
    private static int findClimbRow(Enemy enemy)
    {
        int leftX = enemy.getX() - 8;
        int footY = enemy.getY();
        int rightX = leftX + 16;
        int leftTile = tileAt(leftX, footY);
        int rightTile = tileAt(rightX, footY);
        if((leftTile != 0 && (leftTile & 0x8000) != 0) ||
            (rightTile != 0 && (rightTile & 0x8000) != 0))
            return (footY + GameCanvas.viewY) % 16;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy platform = actors2[i];
            if(platform.active && (objectParams[i] & 4) != 0 && leftX > platform.getX() && rightX < platform.getX() + platform.getWidth() && footY >= platform.getY() && footY < platform.getY() + 16)
                return (footY + GameCanvas.viewY) % 16;
        }

        return -1;
    }

    /**
     * Find the Y-offset of a climbable surface beneath the player.
     * Checks solid tiles first, then Enemy-based ladders/platforms.
     *
     * @return Y-offset of the surface, or -1 if not on a climbable surface
     */
    private static int getPlayerLane()
    {
        int leftX = player.getX() - 8;
        int footY = player.getY();
        int rightX = leftX + 16;
        int leftTile = tileAt(leftX, footY) & 0x8000;
        int rightTile = tileAt(rightX, footY);
        if(leftTile != 0 || (rightTile & 0x8000) != 0)
            return (footY + GameCanvas.viewY) % 16;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy platform = actors2[i];
            if(platform.active && (objectParams[i] & 4) != 0 && leftX > platform.getX() && rightX < platform.getX() + platform.getWidth() && footY >= platform.getY() && footY < platform.getY() + 16)
                return (footY + GameCanvas.viewY) % 16;
        }

        return -1;
    }

    /**
     * Get the current animation frame index for the player based
     * on attack mode, movement state, and edge detection.
     *
     * @return animation frame index into the player's frame data
     */
    private static int getFrameIndex()
    {
        int frame = player.frameIndex;
        if(0 == 0)
        {
            if(attackMode == 6)
                frame = frameOffsetsJ[attackTick];
            else
            if(attackMode == 7)
                frame = frameOffsetsK[attackTick];
            else
            if(player.moveState == 0)
            {
                if(!player.atEdge)
                {
                    if(animState == 1)
                        switch(attackMode)
                        {
                        case 8:
                            frame = frameOffsetsL[attackTick] + countDK;
                            break;

                        case 1:
                            frame = frameIndexE[attackTick] + countDK;
                            break;

                        case 5:
                            frame = colorTable3[attackTick] + countDK;
                            break;

                        case 3:
                            frame = colorTable2[attackTick] + countDK;
                            break;

                        case 2:
                            frame = colorTable4[attackTick] + countDK;
                            break;

                        default:
                            frame = colorTable[countDK];
                            break;
                        }
                    else
                    if(animState == 0)
                        switch(attackMode)
                        {
                        case 1:
                            frame = frameOffsetsC[attackTick];
                            break;

                        case 3:
                            frame = frameOffsetsD[attackTick];
                            break;

                        case 5:
                            frame = frameOffsetsN[attackTick];
                            break;

                        case 2:
                            frame = frameIndexC[attackTick];
                            break;

                        default:
                            frame = intTableH2[countDK];
                            break;
                        }
                } else
                {
                    switch(attackMode)
                    {
                    case 3:
                        frame = flagTable[attackTick];
                        break;

                    case 1:
                        frame = frameOffsetsO[attackTick];
                        break;

                    case 5:
                        frame = actionIds[attackTick];
                        break;

                    default:
                        frame = frameOffsetsA[countDK];
                        break;
                    }
                }
            } else
            {
                int attackFrame = -1;
                switch(player.moveState)
                {
                case 1:
                    attackFrame = 0;
                    break;

                case 2:
                    attackFrame = 1;
                    break;

                case 3:
                    attackFrame = 2;
                    break;
                }
                if(attackFrame >= 0)
                    switch(attackMode)
                    {
                    case 8:
                        frame = frameDelays[attackTick] + attackFrame;
                        break;

                    case 1:
                        frame = angleTable[attackTick] + attackFrame;
                        break;

                    case 5:
                        frame = frameOffsetsP[attackTick] + attackFrame;
                        break;

                    case 3:
                        frame = frameOffsetsF[attackTick] + attackFrame;
                        break;

                    case 2:
                        frame = frameOffsetsI[attackTick] + attackFrame;
                        break;

                    case 4:
                        frame = frameOffsetsH[attackTick];
                        break;

                    case 9:
                        frame = frameOffsetsE[attackTick] + attackFrame;
                        break;

                    default:
                        frame = 100;
                        break;
                    }
            }
        }
        return frame;
    }

    /**
     * Restart the connection worker, store the pending command and
     * choose the next state from the current one.
     *
     * @param reason command stored in pendingCommand
     */
    private static void changeState(String reason)
    {
        cancelPending = true;
        activeConnection.wakeUp();
        activeConnection = new Enemy(GameCanvas.midlet, GameCanvas.langCode);
        pendingCommand = reason;
        switch(currentState)
        {
        case 500:
            nextState = 501;
            break;

        case 506:
            int i = 502;
            nextState = 510;
            countDF = i;
            break;

        case 513:
            i = 3;
            nextState = 510;
            countDF = i;
            break;

        case 516:
            i = 511;
            nextState = 510;
            countDF = i;
            break;

        case 520:
            i = 519;
            nextState = 510;
            countDF = i;
            break;

        case 523:
            i = 511;
            nextState = 510;
            countDF = i;
            break;

        default:
            nextState = 510;
            break;
        }
    }

    /**
     * Dispatches a menu command code.
     * <p>
     * Codes without a case of their own are only handled while the operator service is active.
     *
     * @param code  the command identifier to process
     * @param param an auxiliary numeric parameter whose meaning depends on the command
     * @see GameCanvas
     */
    private static void handleCommand(int code, int param) {

		switch (code) {
		case 130:
			GameCanvas.startLevel((byte) param);
			break;

		case 121:
			GameCanvas.resetMenu();
			break;

		case 136:
			GameCanvas.showResult();
			break;

		case 120:
			// A lives value of -1 resets the game; any other value goes to event 8 instead.
			if (GameCanvas.lives != -1) {
				handleEvent(1, 8);
				break;
			}
			GameCanvas.resetGame();
			break;

		case 131:
			GameCanvas.clearKeys();
			resetState();
			GameCanvas.screenState = 5;
			System.currentTimeMillis();
			// Restores the tick counter from the value saved earlier.
			GameCanvas.tickCount = GameCanvas.savedTickCount;
			break;

		case 135:
			GameCanvas.resetGame();
			break;

		case 123:
			// Difficulty cycles 0, 1, 2 when the bonus is unlocked and 0, 1 otherwise, wrapping
			// back to 0.
			GameCanvas.difficulty++;
			if ((GameCanvas.bonusUnlocked && GameCanvas.difficulty > 2)
					|| (GameCanvas.difficulty > 1 && !GameCanvas.bonusUnlocked)) {
				GameCanvas.difficulty = 0;
			}
			GameCanvas.saveGame();
			break;

		case 101:
			GameCanvas.soundOn = true;
			// fall through
		case 102:
			// Codes 101 and 102 both end here; 101 leaves sound on and 102 turns it off.
			GameCanvas.soundOn = code == 102 ? false : true;
			GameCanvas.saveGame();
			if (GameCanvas.isOperatorActive()) {
				loadCommunityData();
			} else {
				resetState();
				GameCanvas.screenState = 0;
			}
			break;

		case 124:
			GameCanvas.soundOn = !GameCanvas.soundOn;
			GameCanvas.saveGame();
			if (GameCanvas.soundOn) {
				GameCanvas.playSound(3);
			} else {
				GameCanvas.stopAllSounds();
			}
			break;

		case 112:
			// The locale is only reloaded when the language actually changes. Caches are released
			// first, and the new language is stored before loadLocale and saveGame run.
			if (GameCanvas.language != param) {
				GameCanvas.releaseCaches();
				// Code 200 with param 0 only clears the prompt; any other value sets the default
				// name instead.
				GameCanvas.language = param;
				GameCanvas.loadLocale();
				GameCanvas.saveGame();
				if (GameCanvas.isOperatorActive()) {
					setAppContext(GameCanvas.midlet, GameCanvas.langCode);
				}
			}
			if (GameCanvas.keepAudio) {
				handleEvent(1, 19);
			} else {
				handleEvent(1, 5);
			}
			break;

		case 110:
			GameCanvas.continueGame();
			break;

		case 133:
			GameCanvas.requestExit();
			break;

		case 113:
			GameCanvas.openUrl(GameCanvas.catalogUrl);
			break;

		case 114:
			// In state 9 the typed name is stored as a high score. In state 505, with the operator
			// service active, this moves on to state 506; in any other state nothing happens.
			if (currentState != 9) {
				if (GameCanvas.isOperatorActive() && currentState == 505) {
					handleEvent(1, 506);
				}
			} else {
				GameCanvas.insertHighScore(addressBuffer.toString(), GameCanvas.score);
				handleEvent(1, 11);
			}
			break;

		case 116:
			break;

		default:
			// Codes not matched inside this block are ignored, as are all of them when the
			// operator service is inactive.
			if (GameCanvas.isOperatorActive()) {
				switch (code) {
				case 205:
					// Opens the URL only when operatorId is 0.
					if (GameCanvas.operatorId != 0) {
						break;
					}
					GameCanvas.openUrl(null);
					break;

				case 207:
					changeState(GameCanvas.getString(74));
					break;

				case 200:
					if (param == 0) {
						promptActive = false;
					} else {
						setGuestUser();
					}
					resetState();
					GameCanvas.screenState = 0;
					break;

				case 208:
					promptActive = false;
					resetState();
					GameCanvas.screenState = 0;
					break;

				case 201:
					promptActive = false;
					handleEvent(1, 505);
					defaultNickname = "";
					bottomText = "";
					confirmPending = false;
					break;

				case 206:
					selectedRating = param;
					handleEvent(1, 520);
					break;
				}
			}
			break;
		}
	}

    /**
     * Releases all cached sprites, images, data tables and object arrays, freeing memory.
     * <p>
     * Every member of the buttons, actors2, activeSprites, actors and enemies arrays has
     * clearBuffers() called on it before the reference is set to null; the player is
     * cleared the same way.
    */
    public static void releaseResources() {
		try {
			int i;
			if (buttons != null) {
				// These loops assume fixed sizes: 4 buttons, 20 active sprites, 10 actors and 25
				// enemies, every slot non-null. A null slot throws, and the catch then skips every
				// later release in this method.
				for (i = 3; i >= 0; i--) {
					buttons[i].clearBuffers();
					buttons[i] = null;
				}
				buttons = null;
			}
			if (actors2 != null) {
				// Only the first activeCount entries of actors2 are cleared.
				for (i = activeCount - 1; i >= 0; i--) {
					actors2[i].clearBuffers();
					actors2[i] = null;
				}
				actors2 = null;
			}
			if (activeSprites != null) {
				for (i = 19; i >= 0; i--) {
					activeSprites[i].clearBuffers();
					activeSprites[i] = null;
				}
				activeSprites = null;
			}
			if (actors != null) {
				for (i = 9; i >= 0; i--) {
					actors[i].clearBuffers();
					actors[i] = null;
				}
				actors = null;
			}
			if (enemies != null) {
				for (i = 24; i >= 0; i--) {
					enemies[i].clearBuffers();
					enemies[i] = null;
				}
				enemies = null;
			}
			clearSlot(22);
			clearSlot(21);
			clearSlot(16);
			clearSlot(10);
			clearSlot(23);
			clearSlot(12);
			clearSlot(11);
			clearSlot(9);
			clearSlot(5);
			clearSlot(36);
			clearSlot(25);
			clearSlot(29);
			clearSlot(28);
			clearSlot(27);
			clearSlot(4);
			for (i = 6; i >= 0; i--) {
				clearSlot(30 + i);
			}
			clearSlot(13);
			clearSlot(8);
			clearSlot(2);
			clearSlot(15);
			objectTypes = null;
			spawnTypes = null;
			objectParams = null;
			objectRows = null;
			objectColumns = null;
			activeFlags = null;
			visibleFlags = null;
			levelBytes = null;
			tileBytes = null;
			waveBytes = null;
			entityY = null;
			entityX = null;
			spawnParams = null;
			tiles = null;
			backgroundImage = null;
			spriteSheet = null;
			backgroundSprite = null;
			if (player != null) {
				player.clearBuffers();
				player = null;
			}
			// Runs after every reference is dropped, so the freed objects can be reclaimed.
			System.gc();
		} catch (Exception ex) {
		}
	}

    /**
     * Clears the menu and dialog text state.
     * <p>
     * Releases the text line arrays and the line and column tables, sets the scroll and
     * cursor counters back to zero and the selected options to -1.
    */
    public static void resetState() {
		if (textLines != null) {
			for (int i = 0; i < textLines.length; i++) {
				textLines[i] = null;
			}
			textLines = null;
		}
		if (footerLines != null) {
			for (int i = 0; i < footerLines.length; i++) {
				footerLines[i] = null;
			}
			footerLines = null;
		}
		if (wrappedLines != null) {
			for (int i = 0; i < wrappedLines.length; i++) {
				wrappedLines[i] = null;
			}
			wrappedLines = null;
		}
		if (menuItems != null) {
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = null;
			}
			menuItems = null;
		}
		textScroll = 0;
		firstPass = true;
		itemTextWidths = null;
		columnWidths = null;
		itemTypes = null;
		selectedIndex = 0;
		scrollIndex = 0;
		textTop = 0;
		itemCount = 0;
		lastInputKey = 0;
		altLinesFlag = false;
		if (altLines != null) {
			for (int i = 0; i < altLines.length; i++) {
				altLines[i] = null;
			}
			altLines = null;
		}
		// -1 means no option is selected or pressed.
		pressedOption = -1;
		selectedOption = -1;
	}

    /**
     * Wraps the menu items into wrappedLines.
     * <p>
     * For each item the number of wrapped lines that precede it is stored in itemTextWidths.
     *
     * @see GameCanvas
    */
    private static void layoutText() {
		StringBuffer temp = new StringBuffer();
		if (menuItems != null) {
			// Runs itemCount + 1 times, so itemTextWidths needs at least itemCount + 1 entries.
			// The last entry holds the total wrapped line count of all items. For example, items
			// wrapping to 2 and 1 lines give offsets 0, 2, 3.
			for (int i = 0; i <= itemCount; i++) {
				String[] sa = GameCanvas.wrapText(temp.toString(), contentWidth, null);
				// Each entry is the line count of everything appended so far. The buffer is empty
				// for the first item, which gets 0 directly.
				itemTextWidths[i] = !temp.toString().equals("") ? sa.length : 0;
				if (i < itemCount) {
					temp.append(menuItems[i] + "\n");
				}
			}
			wrappedLines = GameCanvas.wrapText(temp.toString(), contentWidth, null);
		}
	}

	public static void loadCommunityData() {
		if (activeConnection != null) {
			activeConnection = null;
			System.gc();
		}
		if (activeConnection == null) {
			activeConnection = new Enemy(GameCanvas.midlet, GameCanvas.langCode);
		}

		String name = null;
		DataInputStream dis = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("communityData", false);
			if (rs != null) {
				byte[] storedData = rs.getRecord(1);
				dis = new DataInputStream(new ByteArrayInputStream(storedData));
				if (dis.readBoolean()) {
					name = dis.readUTF();
				}
			}
		} catch (Throwable ex) {

		} finally {
			try {
				if (dis != null) dis.close();
				rs.closeRecordStore();
			} catch (Exception ignored) {

			}
		}

		int nextState = 500;
		if (name != null && !name.equals("-1")) {
			nickname = name;
			defaultAddress = nickname;
			if (defaultAddress.length() > 10) {
				defaultAddress = new StringBuffer().append(defaultAddress.substring(0, 10)).append("...").toString();
			}
			nextState = 504;
		}
		setLastKey(nextState);
	}

	public void run() {
		while (!active) {
			Integer actor2;
			Enemy scene;
			String data;
			synchronized (this) {
				while (messageTypes.size() == 0) {
					try { wait(); } catch (InterruptedException ex) {}
					if (active) return;
				}
				actor2 = (Integer) messageTypes.elementAt(0);
				scene = (Enemy) messageTargets.elementAt(0);
				data = (String) messageTexts.elementAt(0);
				((Integer) messageIds.elementAt(0)).intValue();
				messageTypes.removeElementAt(0);
				messageTargets.removeElementAt(0);
				messageTexts.removeElementAt(0);
				messageIds.removeElementAt(0);
			}
			if (actor2 == REQ_GET_HIGH_SCORE) {
				sendNickname(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				String source;
				int separatorIndex = data.indexOf("|");
				source = data.substring(0, separatorIndex);
				int maxEntries = Integer.parseInt(data.substring(separatorIndex + 1));
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("getHighScore");
					outputStream.writeInt(maxEntries);
					outputStream.writeInt(10);
					if (source == null) source = "";
					outputStream.writeUTF(source);
					dis = openDataInput(conn);
					int entryCount = dis.readInt();
					if (entryCount < 0) {
						dis.close();
						dis = null;
					}
				} catch (Exception ex) {
					closeStreams(dis, outputStream, conn);
					dis = null;
					outputStream = null;
					conn = null;
				} finally {
					// the input stream stays open for reading the entries below, and so does its
					// connection: MicroEmulator's close ends the stream as well
					closeStreams(null, outputStream, dis == null ? conn : null);
				}
				int containerHeight = -1;
				if (dis != null) {
					Enemy entries = new Enemy();
					try {
						dis.readUTF();
						dis.readInt();
						entries.playerRank = dis.readInt();
						dis.readInt();
						containerHeight = dis.readInt();
						Vector rows = new Vector();
						for (int sy = 0; sy < containerHeight; ++sy) {
							rows.addElement(new Integer(dis.readInt()));
							rows.addElement(dis.readUTF());
							rows.addElement(new Integer(dis.readInt()));
							rows.addElement(dis.readUTF());
						}
						if (containerHeight > entries.entryCount) {
							entries.entryRanks = new int[containerHeight];
							entries.entryNames = new String[containerHeight];
							entries.entryScores = new int[containerHeight];
							entries.entryDetails = new String[containerHeight];
						}
						entries.entryCount = containerHeight;
						for (int sy = 0; sy < entries.entryCount; ++sy) {
							entries.entryRanks[sy] = ((Integer) rows.elementAt(sy * 4)).intValue();
							entries.entryNames[sy] = (String) rows.elementAt(sy * 4 + 1);
							entries.entryScores[sy] = ((Integer) rows.elementAt(sy * 4 + 2)).intValue();
							entries.entryDetails[sy] = null;
							entries.entryDetails[sy] = (String) rows.elementAt(sy * 4 + 3);
						}
					} catch (IOException ex) {
						containerHeight = -1;
					} finally {
						try {
							dis.close();
						} catch (IOException ignored) {}
						closeStreams(null, null, conn);
					}
					if (containerHeight > -1 && !active) {
						// reading the target's data fails early when no target was queued
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							int agreedFormat = entries.playerRank;
							if (entries.entryCount != 0) {
								highScoreNames = new String[entries.entryCount];
								highScoreValues = new int[entries.entryCount];
								for (int sy = 0; sy < entries.entryScores.length; ++sy) {
									highScoreNames[sy] = entries.entryNames[sy];
									highScoreValues[sy] = entries.entryScores[sy];
								}
							} else {
								highScoreNames = null;
								highScoreValues = null;
								agreedFormat = -1;
							}
							highScorePlayerRank = agreedFormat;
							nextState = 517;
						} else {
							cancelPending = false;
						}
						continue;
					}
				}
				if (!active) {
					int[] velocity = scene.velocity;
					if (!cancelPending) {
						nextState = 518;
					} else {
						cancelPending = false;
					}
				}
			} else if (actor2 == REQ_GET_NICKNAME) {
				StringBuffer buffer = new StringBuffer();
				int value = fetchUserProperty("nickname", buffer);
				if (!active) {
					if (value > 0) {
						String name = buffer.toString();
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nickname = name;
							defaultAddress = nickname;
							if (defaultAddress.length() > 10) {
								defaultAddress = new StringBuffer().append(defaultAddress.substring(0, 10)).append("...").toString();
							}
							saveCommunityName(nickname);
							nextState = 504;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							if (value != -40) {
								setGuestUser();
								nextState = 501;
							} else {
								nextState = 502;
							}
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_SET_NICKNAME) {
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("SetUserProp");
					outputStream.writeUTF("nickname");
					outputStream.writeUTF(data);

					dis = openDataInput(conn);
					dis.readInt();
				} catch (Exception ex) {

				} finally {
					closeStreams(dis, outputStream, conn);
				}
			} else if (actor2 == REQ_RECOMMEND_GAME) {
				sendNickname(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				Vector games = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("M7RecommendGame");
					dis = openDataInput(conn);
					if (dis.readInt() > 0) {
						int cap = dis.readInt();
						games = new Vector();
						for (int idx = 0; idx < cap; ++idx) {
							games.addElement(dis.readUTF());
						}
					}
				} catch (Exception ex) {
					games = null;
				} finally {
					if (outputStream != null) {
						try { outputStream.close(); } catch (IOException ignored) {}
					}
					if (dis != null) {
						try { dis.close(); } catch (IOException ignored) {}
					}
					if (conn != null) {
						try { conn.close(); } catch (IOException ignored) {}
					}
				}
				if (!active) {
					if (games != null) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							if (games.size() != 0) {
								// builds "a, b and c."
								recommendedGames = new StringBuffer();
								int size = games.size();
								if (size > 2) {
									for (int idx = 0; idx < size - 2; ++idx) {
										recommendedGames.append(games.elementAt(idx)).append(", ");
									}
								}
								if (size > 1) {
									recommendedGames.append(games.elementAt(size - 2)).append(" and ");
								}
								recommendedGames.append(games.elementAt(size - 1)).append(".");
							} else {
								recommendedGames = null;
							}
							nextState = 524;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 525;
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_GET_USER_STATS) {
				sendNickname(scene);
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				Hashtable map = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("M7GetUserStats");
					outputStream.writeUTF(data);
					dis = openDataInput(conn);
					int entryCount = dis.readInt();
					if (entryCount > 0) {
						int cap = dis.readInt();
						map = new Hashtable();
						for (int idx = 0; idx < cap; ++idx) {
							map.put(dis.readUTF(), dis.readUTF());
						}
					}
				} catch (Exception ex) {
					map = null;
				} finally {
					if (outputStream != null) {
						try { outputStream.close(); } catch (IOException ignored) {}
					}
					if (dis != null) {
						try { dis.close(); } catch (IOException ignored) {}
					}
					if (conn != null) {
						try { conn.close(); } catch (IOException ignored) {}
					}
				}
				if (!active && map != null && map.size() != 0 && !data.equals("")) {
					data.equals("GLOBAL_VIEW");
				}
			} else if (actor2 == REQ_ADD_HIGH_SCORE) {
				sendNickname(scene);
				StringBuffer sb = new StringBuffer();
				String nick = null;
				int firstSep = data.indexOf("|");
				int secondSep = data.indexOf("|", firstSep + 1);
				int mdl = Integer.parseInt(data.substring(0, firstSep));
				String message;
				if (secondSep != -1) {
					message = data.substring(firstSep + 1, secondSep);
					nick = data.substring(secondSep + 1);
				} else {
					message = data.substring(firstSep + 1);
				}
				int result = -1;
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("addHighScore");
					outputStream.writeInt(mdl);
					if (message == null) message = "";
					outputStream.writeUTF(message);
					if (nick == null) nick = "";
					outputStream.writeUTF(nick);
					dis = openDataInput(conn);
					result = dis.readInt();
					sb.append(dis.readUTF());
				} catch (Exception ex) {
					// the result read so far stands
				} finally {
					closeStreams(dis, outputStream, conn);
				}

				if (!active) {
					if (result >= 0) {
						String synIP = sb.toString();
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							pendingScore = -1;
							if (!connectFlag) {
								saveCommunityName(String.valueOf(pendingScore));
								pendingCommand = synIP;
								nextState = 514;
							} else {
								connectFlag = false;
								unsentScore = -1;
								nextState = savedState;
								savedState = -1;
								if (nextState == 513) {
									pendingScore = scene.lastRequestedId;
									nextState = -1;
									connectPending = true;
								}
							}
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							unsentScore = pendingScore;
							pendingScore = -1;
							nextState = 515;
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_REGISTER_USER) {
				String source;
				String email = null;
				int separatorIndex = data.lastIndexOf('|');
				if (separatorIndex >= 0) {
					source = data.substring(0, separatorIndex);
					email = data.substring(separatorIndex + 1);
				} else {
					source = data;
				}
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				StringBuffer message = new StringBuffer();
				boolean success = false;
				int resultCode = 0;
				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("REGISTERUSER");
					outputStream.writeUTF(source);
					if (email != null) {
						outputStream.writeUTF(email);
					}
					dis = openDataInput(conn);
					resultCode = dis.readInt();
					success = resultCode > 0;
					message.append(dis.readUTF());
				} catch (Exception ex) {
					// the result read so far stands
				} finally {
					closeStreams(dis, outputStream, conn);
				}
				if (!active) {
					String synIP = message.toString();
					if (success) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nickname = defaultNickname;
							defaultAddress = defaultNickname;
							pendingCommand = synIP;
							needsRegistration = false;
							saveCommunityName(nickname);
							nextState = 507;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							pendingCommand = synIP;
							registerReturnState = -1;
							if (resultCode <= 0 && resultCode > -40) {
								setGuestUser();
								nextState = 509;
							} else {
								registerReturnState = 505;
								nextState = 508;
								confirmPending = resultCode == -45;
							}
						} else {
							cancelPending = false;
						}
					}
				}
			} else if (actor2 == REQ_RATE_GAME) {
				sendNickname(scene);
				int firstSep;
				String agreedFormat = null;
				firstSep = data.indexOf("|");
				int gameId = -1;
				if (firstSep != -1) {
					gameId = Integer.parseInt(data.substring(0, firstSep));
					agreedFormat = data.substring(firstSep + 1);
				} else {
					gameId = Integer.parseInt(data);
				}
				HttpConnection conn = null;
				DataOutputStream outputStream = null;
				DataInputStream dis = null;
				int result = 0;

				try {
					conn = openLookupConnection();
					outputStream = openPostStream(conn, 1);
					outputStream.writeUTF("RATEGAME");
					outputStream.writeInt(gameId);
					if (agreedFormat != null) {
						outputStream.writeUTF(agreedFormat);
					}
					dis = openDataInput(conn);
					result = dis.readInt();
				} catch (Exception ex) {
					result = 0;
				} finally {
					closeStreams(dis, outputStream, conn);
				}

				if (!active) {
					if (result > 0) {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 521;
						} else {
							cancelPending = false;
						}
					} else {
						int[] velocity = scene.velocity;
						if (!cancelPending) {
							nextState = 522;
						} else {
							cancelPending = false;
						}
					}
				}
			}
		}
	}

    public static void saveCommunityName(String name) {
	RecordStore rs = null;

        try {
	    rs = RecordStore.openRecordStore("communityData", true);
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    DataOutputStream d = new DataOutputStream(bo);
	    d.writeBoolean(GameCanvas.debugFlags[12]);
	    d.writeUTF(name);
	    d.flush();
	    byte[] ret = bo.toByteArray();
	    d.close();
	    // The first save adds the record. Later saves overwrite record id 1, the first id a fresh
	    // store hands out.
	    if (rs.getNumRecords() == 0)
		rs.addRecord(ret, 0, ret.length);
	    else
		rs.setRecord(1, ret, 0, ret.length);
	} catch (Throwable t) {
	    // fall through
        }finally {
	    try {
		// If the open failed, rs is null and the resulting exception is swallowed here.
		rs.closeRecordStore();
	    } catch (Exception e) {}
        }
    }

    // --- network: open POST stream ---

    public static DataOutputStream openPostStream(HttpConnection connection, int mode)
    {
        DataOutputStream dos;
        try {
            connection.setRequestMethod("POST");

            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");

            if(contentType != null)
            {
                contentType = contentType.trim();
                if("NONE".equals(contentType))
                    contentType = null;
            } else
                contentType = "*/*";

            if(contentType != null)
                connection.setRequestProperty("content-type", contentType);
            connection.setRequestProperty("accept", "*/*");

            dos = new DataOutputStream(connection.openOutputStream());
            String s;

            // UNITYUSERTAG holds the name of the property that carries the user id, not the id
            // itself. It falls back to UNITYUSERID, and if the named property is absent the trim
            // call fails and goes through rethrow.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
                s = midlet.getAppProperty("UNITYUSERTAG").trim();
            else
                s = "UNITYUSERID";

            
            // The server reads these fields in this exact order: a fixed leading int, the user
            // value, device id, game id, appSetting, a zero int, then mode. Reordering or dropping
            // one breaks the format.
            dos.writeInt(0x15f91);
            dos.writeUTF(midlet.getAppProperty(s).trim());
            // UNITYDEVICEID is required. If it is missing or not numeric, the exception
            // propagates, unlike the game id below.
            dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

            int gameId;
            // The game id is optional. It is -1 when the property is absent or does not parse.
            try {
                s = midlet.getAppProperty("UNITYGAMEID");
                int n;
                if(s != null)
                    n = Integer.parseInt(s.trim());
                else
                    n = -1;
                gameId = n;
            } catch(Exception exception1) {
                gameId = -1;
            }

            dos.writeInt(gameId);
            dos.writeUTF(appSetting);
            dos.writeInt(0);
            dos.writeInt(mode);

        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }

        return dos;
    }

    public void resetMovement(int animSet) {
	// Only accum, collisionFlags and direction are created here. velocity must already be
	// allocated before the first call.
	if (this.accum == null) {
	    this.accum = new int[2];
	    this.collisionFlags = new int[2];
	    this.direction = new byte[2];
	}
	this.idleTicks = 0;
	this.target = null;
	this.accum[0] = 0;
	this.accum[1] = 0;
	this.collisionFlags[0] = 0;
	this.collisionFlags[1] = 0;
	this.accum[0] = 0;
	this.accum[1] = 0;
	this.velocity[0] = 0;
	this.velocity[1] = 0;
	this.direction[0] = 0;
	this.direction[1] = 0;
	if (animSet != -1) {
	    // These rows are shared with the static tables, not copied, so writing through maxSpeed,
	    // animParams or bufferY changes them for every unit on that set. With -1 the current rows
	    // are kept.
	    this.maxSpeed = frameTable[animSet];
	    this.animParams = animTable[animSet];
	    this.bufferY = frameSets[animSet];
	}
    }

    private static void moveUnit(Enemy unit, int targetX, int targetY,
			  boolean moveHoriz, boolean moveVert, boolean pixelMode)
    {
	int cx;
	// In pixelMode the positions hold fixed-point values and are converted before comparing
	// against the target. Velocity is then added raw. Otherwise positions are whole units and
	// velocity is converted instead.
	if (!pixelMode)
	    cx = unit.posX2;
	else
	    cx = GameCanvas.fixedToInt(unit.posX2);

	int cy;
	if (pixelMode)
	    cy = GameCanvas.fixedToInt(unit.posX);
	else
	    cy = unit.posX;

	// Handle horizontal movement
	if (moveHoriz) {
	    byte[] dir = unit.direction;
	    // The direction is cleared every call, so a unit exactly on targetX keeps direction 0 for
	    // the final applyDelta.
	    dir[0] = 0;

	    if (cx >= targetX) {
		if (cx > targetX) {
		    unit.direction[0] = -1;
		    // If the unit is not yet moving left, it gets an extra push from bufferY[0] on top of
		    // the normal animParams[0] delta below.
		    if (unit.velocity[0] > -1)
			applyDelta(unit.velocity, unit.maxSpeed[0], unit.bufferY[0], unit.direction[0], 0);
		}
	    } else {
		unit.direction[0] = 1;
		if (unit.velocity[0] < 1)
		    applyDelta(unit.velocity, unit.maxSpeed[0], unit.bufferY[0], unit.direction[0], 0);
	    }

	    applyDelta(unit.velocity, unit.maxSpeed[0], unit.animParams[0], unit.direction[0], 0);

	    if (pixelMode)
		unit.posX2 = unit.posX2 + unit.velocity[0];
	    else
		unit.posX2 = unit.posX2 + GameCanvas.fixedToInt(unit.velocity[0]);
	}

	// Handle vertical movement
	if (moveVert) {
	    byte[] dir = unit.direction;
	    dir[1] = 0;

	    if (cy <= targetY) {
		if (cy < targetY) {
		    unit.direction[1] = 1;
		    if (unit.velocity[1] > 1)
			applyDelta(unit.velocity, unit.maxSpeed[1], unit.bufferY[1], unit.direction[1], 1);
		}
	    } else {
		unit.direction[1] = -1;
		if (unit.velocity[1] < -1)
		    applyDelta(unit.velocity, unit.maxSpeed[1], unit.bufferY[1], unit.direction[1], 1);
	    }

	    applyDelta(unit.velocity, unit.maxSpeed[1], unit.animParams[1], unit.direction[1], 1);

	    if (pixelMode)
		unit.posX = unit.posX + unit.velocity[1];
	    else
		unit.posX = unit.posX + GameCanvas.fixedToInt(unit.velocity[1]);
	}
    }

    public static void loadSheet(int sheetId, javax.microedition.lcdui.Image sheetImage,
			  DataInputStream decoder, int offsetX, int offsetY) throws IOException {
	if (sheetIds == null) {
	    // Initialize the arrays on first call
	    sheetIds = new byte[15];
	    sheetImages = new javax.microedition.lcdui.Image[15];
	    sheetWidths = new byte[15];
	    sheetHeights = new byte[15];
	    anchorX = new byte[15];
	    anchorY = new byte[15];
	    frameData = new short[15][];
	    sheetCount = 0;
	}

	// Check for duplicate sheet ID
	int matchIdx = 0;
	while (true) {
	    if (matchIdx >= sheetCount) {
		break;  // Not found, continue
	    }
	    if (sheetId == sheetIds[matchIdx]) {
		return;  // Found duplicate, exit early
	    }
	    matchIdx++;
	}

	// Allocate slot: reuse a freed one (id -1), else append
	int slot = sheetCount;
	for (int i = 0; i < sheetCount; i++) {
	    if (sheetIds[i] == -1) {
		slot = i;
		break;
	    }
	}

	// The arrays grow by 5 only when appending into a full table. For example, 15 used slots
	// become capacity 20.
	if (slot == sheetCount && sheetCount >= sheetIds.length) {
	    // Expand arrays
	    byte[] newIds = new byte[sheetCount + 5];
	    System.arraycopy(sheetIds, 0, newIds, 0, sheetCount);
	    sheetIds = newIds;

	    javax.microedition.lcdui.Image[] newImages = new javax.microedition.lcdui.Image[sheetCount + 5];
	    System.arraycopy(sheetImages, 0, newImages, 0, sheetCount);
	    sheetImages = newImages;

	    byte[] newWidths = new byte[sheetCount + 5];
	    System.arraycopy(sheetWidths, 0, newWidths, 0, sheetCount);
	    sheetWidths = newWidths;

	    byte[] newHeights = new byte[sheetCount + 5];
	    System.arraycopy(sheetHeights, 0, newHeights, 0, sheetCount);
	    sheetHeights = newHeights;

	    byte[] newX = new byte[sheetCount + 5];
	    System.arraycopy(anchorX, 0, newX, 0, sheetCount);
	    anchorX = newX;

	    byte[] newY = new byte[sheetCount + 5];
	    System.arraycopy(anchorY, 0, newY, 0, sheetCount);
	    anchorY = newY;

	    short[][] newFrames = new short[sheetCount + 5][];
	    for (int i = 0; i < sheetCount; i++) {
		newFrames[i] = new short[frameData[i].length];
		System.arraycopy(frameData[i], 0, newFrames[i], 0, frameData[i].length);
	    }
	    frameData = newFrames;
	}

	// Store sheet ID and image
	sheetIds[slot] = (byte) sheetId;
	sheetImages[slot] = sheetImage;

	// Read decoder data: a count, two skipped shorts, then six shorts per frame
	try {
	    DataInputStream dis = decoder;
	    short count = dis.readShort();
	    dis.readShort();
	    dis.readShort();

	    // A count of 3 gives 18 shorts, read after the 6-byte header of count plus two ignored
	    // shorts.
	    short[] coords = new short[count * 6];
	    int entriesRead = 0;
	    while (true) {
		if (entriesRead >= count) {
		    break;
		}

		coords[entriesRead * 6 + 0] = dis.readShort();
		coords[entriesRead * 6 + 1] = dis.readShort();
		coords[entriesRead * 6 + 2] = dis.readShort();
		coords[entriesRead * 6 + 3] = dis.readShort();
		coords[entriesRead * 6 + 4] = dis.readShort();
		coords[entriesRead * 6 + 5] = dis.readShort();

		entriesRead++;
	    }
	    frameData[slot] = coords;
	} catch (Throwable t) {
	    // Ignore errors during reading
	}

	// Set offsets
	anchorX[slot] = (byte) offsetX;
	anchorY[slot] = (byte) offsetY;

	// Calculate max width and height
	int maxWidth = 0;
	int maxHeight = 0;
	for (int j = 0; j < frameData[slot].length; j += 6) {
	    if (frameData[slot][j + 4] > maxWidth)
		maxWidth = frameData[slot][j + 4];
	    if (frameData[slot][j + 5] > maxHeight)
		maxHeight = frameData[slot][j + 5];
	}

	// The largest frame width and height must be 127 or less to survive the byte cast.
	sheetWidths[slot] = (byte) maxWidth;
	sheetHeights[slot] = (byte) maxHeight;

	// Increment count if we used a new slot
	if (slot == sheetCount) {
	    sheetCount++;
	}
    }

    /**
     * Returns the index of actorB's sub-image that touches any of actorA's, or -1. Edges are
     * inclusive, so boxes sharing a border count as overlapping. A null animFrames counts as one
     * sub-image, index 0. A is scanned upward and B downward, so the highest matching j for the
     * lowest i wins.
     */
    private static int findOverlap(Enemy actorA, Enemy actorB)
    {
        int sub1Count = 1;
        int sub2Count = 1;
    
        if (actorA.animFrames != null)
            sub1Count = actorA.animFrames.length;
        if (actorB.animFrames != null)
            sub2Count = actorB.animFrames.length;
    
        int frameA = actorA.frameIndex;
        int frameB = actorB.frameIndex;
    
        // outer loop over sub images of actorA
        for (int i = 0; i < sub1Count; i++) {
            int top1    = actorA.getTopEdge(i, frameA);
            int bottom1 = actorA.getBottomEdge(i, frameA);
            int left1   = actorA.getLeftEdge(i, frameA);
            int right1  = actorA.getRightEdge(i, frameA);
    
            // inner loop over sub images of actorB
            for (int j = sub2Count - 1; j >= 0; j--) {
                int top2    = actorB.getTopEdge(j, frameB);
                int bottom2 = actorB.getBottomEdge(j, frameB);
                int left2   = actorB.getLeftEdge(j, frameB);
                int right2  = actorB.getRightEdge(j, frameB);
    
                // intersection test
                if (top1 <= bottom2 && bottom1 >= top2) {
                    if (left1 <= right2 && right1 >= left2) {
                        return j;
                    }
                }
            }
        }
    
        return -1;
    }

    
    //------------------------------
    // checkPathClear
    //------------------------------
    // Simulates moving the player 16 pixels and checks whether that step
    // would run into any active enemy of kind 6.
    //
    // Parameters:
    //   retreat true = step by -16, false = step by +16
    //
    // Returns true if a step is allowed; false if blocked.
    //------------------------------
    private static boolean checkPathClear(boolean retreat)
    {
        Enemy player = Enemy.player;
    
        // precheck
        if (!canStep(player, retreat)) {
            return false;
        }
    
        // save original X
        int origX = player.getX();
        // compute simulated X after a 16px step
        int stepX = retreat ? (origX - 16) : (origX + 16);
        // The player's X is changed only for the simulation, so every return after this point must
        // put origX back first; other code reading the player during the check sees the stepped
        // position.
        player.setX(stepX);
    
        // initialize simulated bounding box to extreme values
        int simTop    = 9999;
        // The starting values 9999 and 0 assume all edges fall within 0..9999.
        int simBottom = 0;
        int simLeft   = 9999;
        int simRight  = 0;
    
        // compute player’s simulated box at new position
        for (int f = 0; f < player.animFrames.length; f++) {
            int t = player.getTopEdge(f, player.frameIndex);
            if (t < simTop)    simTop    = t;
            int b = player.getBottomEdge(f, player.frameIndex);
            if (b > simBottom) simBottom = b;
            int l = player.getLeftEdge(f, player.frameIndex);
            if (l < simLeft)   simLeft   = l;
            int r = player.getRightEdge(f, player.frameIndex);
            if (r > simRight)  simRight  = r;
        }
    
        // check collision against all enemies of kind 6
        for (int i = 24; i >= 0; i--) {
            Enemy e = Enemy.enemies[i];
            if (e != null && e.active && e.kind == 6) {
                int oTop    = 9999;
                int oBottom = 0;
                int oLeft   = 9999;
                int oRight  = 0;
    
                // compute that enemy’s bounding box
                for (int f = 0; f < e.animFrames.length; f++) {
                    int t = e.getTopEdge(f, e.frameIndex);
                    if (t < oTop)    oTop    = t;
                    int b = e.getBottomEdge(f, e.frameIndex);
                    if (b > oBottom) oBottom = b;
                    int l = e.getLeftEdge(f, e.frameIndex);
                    if (l < oLeft)   oLeft   = l;
                    int r = e.getRightEdge(f, e.frameIndex);
                    if (r > oRight)  oRight  = r;
                }
    
                // overlap after the step?
                if (simTop <= oBottom && simBottom >= oTop &&
                    simLeft <= oRight && simRight >= oLeft) {
                    int dx = player.getX() - origX;
                    // already overlapping before the step: not blocked
                    if (simTop - dx <= oBottom && simBottom - dx >= oTop &&
                        simLeft <= oRight      && simRight >= oLeft) {
                        continue;
                    }
                    // restore original X
                    player.setX(origX);
                    return false;
                }
            }
        }
    
        // restore original X
        player.setX(origX);
        return true;
    }

    
    //------------------------------
    // findTarget
    //------------------------------
    // Locate and return the index of an actor that physically overlaps 'actor'.
    //
    // Parameters:
    //   actor the Enemy instance to check against
    //   mode  matching criterion:
    //          mode==0 → actors where countL==1
    //          mode==1 → actors where countL==0
    //          mode==3 → actors where countL==0, without hiding them by default
    //
    // Returns the actor’s index in Enemy.actors[], or -1 if none.
    //------------------------------
    private static int findTarget(Enemy actor, int mode)
    {
        // Only actors 0..9 are scanned, from the top down, and every one of these slots must be
        // non-null. The first matching index is returned.
        int idx = 10;  // loop down to zero
        Enemy other;
    
        while (idx != 0) {
            --idx;
            other = actors[idx];
    
            // skip self, inactive, invisible
            if (other != actor && other.active && other.visible) {
                // The hit is the index of actor's own sub-image. It is stored in the other actor's
                // moveState even when the countL test below rejects it. Any mode other than 0, 1 or
                // 3 never matches.
                int hit = findOverlap(other, actor);
                if (hit != -1) {
                    // record which frame overlapped
                    other.moveState = hit;
                    // criteria matching by mode
                    if ((mode == 0 && other.countL == 1) ||
                        (mode == 1 && other.countL == 0) ||
                        (mode == 3 && other.countL == 0)) 
                    {
                        // per-kind behavior
                        switch (other.kind) {
                            case 3:
                            case 5:
                            case 18:
                            case 23:
                                // no state change
                                break;
                            case 4:
                                // flag the actor
                                if (actor.kind == 0) {
                                    actor.delay = 1;
                                }
                                break;
                            // Kind 8 is hidden even in mode 3, and it also spawns bullet 0 below.
                            case 8:
                                // hide the other actor and flag the actor
                                other.visible = false;
                                if (actor.kind == 0) {
                                    actor.delay = 1;
                                }
                                break;
                            default:
                                // other kinds get hidden unless mode==3
                                if (mode != 3) {
                                    other.visible = false;
                                }
                                break;
                        }
    
                        // effect for kinds 0, 1 and 10
                        if (other.kind == 0 || other.kind == 1 || other.kind == 10) {
                            int bx = other.getX();
                            int by = other.getY();
                            spawnBullet(6, bx, by, true);
                        }
    
                        // effect for additional kinds
                        switch (other.kind) {
                            case 2:
                            case 8:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                            case 25:
                                spawnBullet(0, other.getX(), other.getY(), true);
                                break;
                            case 9:
                            case 20:
                            case 22:
                                spawnBullet(0, other.getX(), other.getY(), true);
                                break;
                            default:
                                // no extra spawn
                                break;
                        }
    
                        return idx;
                    }
                }
            }
        }
    
        return -1;
    }
    
    //------------------------------
    // updateUnit
    //------------------------------
    // Per-kind reaction of a single actor by index.
    //
    // Parameters:
    //   index  slot in Enemy.enemies[] to process
    //------------------------------
    private static void updateUnit(int index)
    {
        Enemy u = enemies[index];
    
        // initialize state based on kind
        switch (u.kind) {
            case 6:
            case 7:
                u.state     = 0;
                u.velocity[0] = 1;
                break;
    
            case 10:
                u.velocity[0] = 1;
                break;
    
            case 15:
            case 5: {
                u.state      = 0;
                u.triggered  = true;
                break;
            }
    	case 14:
    		u.velocity[0]=1;
        	u.setFrame(3, breakFrames, breakFrames.length, false);
        	break;
    
            case 17: {
                // This happens only once per unit. After state becomes 1, comboCount is not bumped
                // again.
                if (u.state == 0) {
                    u.state = 1;
                    comboCount++;
                    u.setFrame(1, triggerFrames, triggerFrames.length, false);
                    GameCanvas.playSound(3);
                }
                break;
            }
    
            case 23:
                u.state = 3;
                break;
    
            case 16:
                u.state = 2;
                break;
    
            case 26:
                u.state     = 33;
                // Kind 26 needs animFrames with at least four entries.
                u.animFrames[0] = 4;
                u.animFrames[1] = 5;
                u.animFrames[2] = 6;
                u.animFrames[3] = 7;
                break;
    
            case 25:
                u.state  = 13;
                u.delay     = 0;
                break;
    
            case 0: {
                u.targetIndex = -1;
                int weapon = flagIndex(u.attackRange2);
    
                if (u.delay == 1) {
                    u.setFrame(8, delayedHitFrames, -weapon, false);
                    if (weapon == 3) {
                        int nidx = spawnActor(-1, 0, u.posX2, u.posX);
                        // The spawned kind-0 actor is given delay 1 before its own update, so it
                        // takes this same delayed branch. A -1 result means nothing was spawned
                        // and is skipped.
                        if (nidx != -1) {
                            enemies[nidx].delay = 1;
                            updateUnit(nidx);
                        }
                    }
                    GameCanvas.playSound(2);
                } else {
                    u.setFrame(2, hitFrames, -weapon, false);
                    if (weapon == 3) {
                        int nidx = spawnActor(-1, 0, u.posX2, u.posX);
                        if (nidx != -1) {
                            updateUnit(nidx);
                        }
                    } else if (weapon == 2) {
                        spawnActor(-1, 13, u.posX2, u.posX);
                    }
                    GameCanvas.playSound(2);
                }
                break;
            }
    
            default:
                // no-op
                break;
        }
    
        // spawn sprite on certain kinds
        if (u.kind == 23 || u.kind == 25 || u.kind == 26) {
            spawnSprite(27, 0, u.getX(), u.getY());
        } else if (u.kind == 15 || u.kind == 16 || u.kind == 5 || u.kind == 6 || u.kind == 7) {
            spawnSprite(u.spriteId, 0, u.getX(), u.getY());
        } else {
            return;
        }
        GameCanvas.playSound(2);
    }

	private static void placeUnits() {
		if(spawnCount != 0) {
			int index = nextSpawn;
			int allSpawned = 1;
			int scanning = 1;
			if(index >= spawned.length) {
				if(checkpoint != -1 && checkpoint != -2) {
					waveActive = true;
				}
			} else {
				while(scanning != 0) {
					if(!spawned[index]) {
						allSpawned = 0;
						int spawnX = spawnColumns[index] * 16;
						int spawnY = spawnRows[index] * 16;
						int canSpawn = 0;
						// With no active group an entry waits until its x (tile index times 16, so
						// tile 30 gives 480) is left of the right screen edge; within a group the
						// screen position is ignored.
						if(activeRow != -1 || spawnX < GameCanvas.scoreCounter + GameCanvas.screenWidth) {
							canSpawn = 1;
						}

						if(canSpawn != 0 && activeRow != -1) {
							// Inside a group an entry waits until the level timer has passed its
							// delay in seconds and spawnProgress has not gone past its threshold;
							// an entry of another group ends the scan and marks the group
							// finished.
							if(spawnLayers[index] - 1 == activeRow) {
								if(spawnRangeMin[index] * 1000 > GameCanvas.timers[5] || spawnRangeMax[index] < spawnProgress) {
									canSpawn = 0;
								}
							} else {
								waveActive = true;
								canSpawn = 0;
								scanning = 0;
							}
						}

						if(canSpawn != 0) {
							int unitGroup = spawnLayers[index] - 1;
							// A checkpoint of -1 or -2 means no group is running, so the first
							// grouped entry to spawn starts one and records the scroll position.
							if((checkpoint == -1 || checkpoint == -2) && unitGroup != -1) {
								checkpoint = spawnX;
								activeRow = unitGroup;
								waveActive = false;
								GameCanvas.minScrollX = GameCanvas.scoreCounter;
							}

							int slot = spawnActor(index, spawnTypes[index], spawnX, spawnY);
							if(slot != -1) {
								Enemy enemy = enemies[slot];
								int width = enemy.getWidth();
								boolean fromRight;
								if(spawnFacing[index]) {
									fromRight = true;
									enemy.posX2 = GameCanvas.scoreCounter + GameCanvas.screenWidth + width;
								} else {
									enemy.posX2 = GameCanvas.scoreCounter - width;
									fromRight = false;
								}

								// A unit entering from the right walks left, and one entering from
								// the left walks right.
								enemy.facingLeft = fromRight;
								// lift the unit while the tiles above it are solid
								while(((tileAt(enemy.getX(), enemy.getY() - 16) | tileAt(enemy.getX() - 16, enemy.getY() - 16)
										| tileAt(enemy.getX() + 16, enemy.getY() - 16)) & 0x1000) != 0) {
									enemy.posX -= 16;
								}

								spawned[index] = true;
								enemy.group = unitGroup;
								// A unit spawned further along the table leaves nextSpawn alone,
								// so earlier waiting entries are scanned again next call.
								if(index == nextSpawn) {
									nextSpawn++;
								}
							}
						} else if(spawnLayers[index] - 1 != activeRow) {
							scanning = 0;
						}
					} else if(allSpawned != 0) {
						// nextSpawn only advances past already-spawned entries while every entry
						// scanned so far is spawned, so it always points at the first entry not
						// yet placed.
						nextSpawn++;
					}

					index++;
					if(index == spawnCount) {
						scanning = 0;
					}
				}
			}
		}
	}

	public static void drawSoftLabel(Graphics graphics, boolean leftLabel) {
		int x;
		int y;
		String label;
		if(0 != 0) {
			if(GameCanvas.screenWidth > GameCanvas.screenHeight) {
				byte labelId;
				if(leftLabel) {
					labelId = leftSoftkey;
				} else {
					labelId = rightSoftkey;
				}

				int labelWidth = GameCanvas.textWidth(GameCanvas.getString(labelId));
				x = GameCanvas.screenWidth - 2 - graphics.getTranslateX() - labelWidth;
				int bottom = GameCanvas.getBottomY() - graphics.getTranslateY();
				if(!leftLabel) {
					bottom = graphics.getTranslateY() + GameCanvas.getFontHeight() * 2 + 2;
				}

				y = bottom - 2;
				label = GameCanvas.getString(labelId);
			} else {
				int bottom = GameCanvas.getBottomY() - graphics.getTranslateY();
				x = 2 - graphics.getTranslateX();
				byte labelId;
				if(!leftLabel) {
					labelId = rightSoftkey;
				} else {
					labelId = leftSoftkey;
				}

				if(!leftLabel) {
					x = GameCanvas.screenWidth - 0 - GameCanvas.textWidth(GameCanvas.getString(labelId)) - graphics.getTranslateX();
				}

				y = bottom - 2;
				label = GameCanvas.getString(labelId);
			}
		} else {
			// Labels sit on the bottom edge, offset by the current translation so they land in
			// screen coordinates; the right label ends flush with the right edge.
			y = GameCanvas.getBottomY() - graphics.getTranslateY() - 0;
			x = 2 - graphics.getTranslateX();
			byte labelId;
			if(!leftLabel) {
				labelId = rightSoftkey;
			} else {
				labelId = leftSoftkey;
			}

			if(!leftLabel) {
				x = GameCanvas.screenWidth - GameCanvas.textWidth(GameCanvas.getString(labelId)) - graphics.getTranslateX() - 0;
			}

			label = GameCanvas.getString(labelId);
		}

		GameCanvas.drawText(graphics, label, x, y);
	}

	private static void handleTextInput(StringBuffer buffer) {
		System.out.println("");
		int pos = 0;
		if(altCharSet) {
			// The alternate character set starts at table offset 60.
			pos = 0 + 60;
		}

		char key;
		int charsStart;
		while(true) {
			// Past the last group no character key matched, so key 9 toggles the character set and
			// key 21 deletes the last character.
			if(KEY_CHARS[pos] == '\u00ff') {
				if(!GameCanvas.consumeKey(9)) {
					if(GameCanvas.consumeKey(21) && buffer.length() > 0) {
						buffer.setLength(buffer.length() - 1);
						cursorMoved = true;
						blinkDeadline = -1;
						pendingChar = -1;
						inputLength--;
						if(inputLength < 0) {
							inputLength = 0;
						}

						caretPos = buffer.length();
						if(caretPos < 0) {
							caretPos = 0;
						}

						blinkFlag = true;
						return;
					}
				} else {
					boolean toggled;
					if(altCharSet) {
						toggled = false;
					} else {
						toggled = true;
					}

					altCharSet = toggled;
				}

				return;
			}

			key = KEY_CHARS[pos];
			charsStart = pos + 1;
			for(; KEY_CHARS[pos] != '\0'; pos++) {
			}

			if(GameCanvas.consumeKey(key)) {
				break;
			}

			pos++;
		}

		System.out.println("isKeyPressed");
		// Pressing a different key while a character is still pending commits it and moves the
		// cursor on; pressing the same key again cycles through that key's characters.
		if(pendingChar != -1 && lastInputKey != key) {
			cursorMoved = true;
			pendingChar = -1;
			caretPos++;
		}

		pendingChar++;
		// pendingChar wraps to the key's first character once it reaches the group's '\0'.
		if(KEY_CHARS[charsStart + pendingChar] == '\0') {
			pendingChar = 0;
		}

		if(!confirmPending) {
			if(cursorMoved && buffer.length() < maxInputLength) {
				buffer.append(KEY_CHARS[charsStart + pendingChar]);
				inputLength++;
			} else {
				buffer.setCharAt(buffer.length() - 1, KEY_CHARS[charsStart + pendingChar]);
			}

			blinkDeadline = System.currentTimeMillis() + 1000;
			// A key with only one character commits at once; otherwise the character stays open
			// for another press for one second.
			if(pos - charsStart == 1) {
				blinkDeadline = 0L;
			}

			cursorMoved = false;
		} else {
			if(buffer.length() < maxInputLength) {
				// The second field takes only the last character of the key's group and never
				// cycles.
				buffer.append(KEY_CHARS[pos - 1]);
				inputLength++;
			} else {
				buffer.setCharAt(buffer.length() - 1, KEY_CHARS[pos - 1]);
			}

			pendingChar = -1;
			blinkDeadline = 0L;
		}

		lastInputKey = key;
		if(caretPos >= buffer.length()) {
			caretPos = buffer.length() - 1;
			return;
		}
	}

	private static void handleCommand(int screen, int command, int param) {
		switch(command) {
		case 0:
			break;
		case 1:
			{
				// When the operator is active on screen 505, up and down move between the two
				// input fields and put the cursor at the end of that field's text.
				if(GameCanvas.isOperatorActive() && currentState == 505) {
					selectedIndex = 0;
					confirmPending = false;
					inputLength = addressBuffer.length();
					caretPos = inputLength;
					return;
				}

				int value;
				if(selectedIndex > 0) {
					selectedIndex--;
					if(selectedIndex < scrollIndex) {
						value = scrollIndex - 1;
						scrollIndex = value;
					}
				} else {
					// Moving up from the first item wraps to the last and scrolls so the final
					// page is full, or starts at 0 when fewer than listRows items exist.
					selectedIndex = itemCount - 1;
					scrollIndex = itemCount - listRows;
					if(scrollIndex < 0) {
						value = 0;
						scrollIndex = value;
					}
				}

				// firstEntry scrolls the info list alongside the item selection.
				if(firstEntry > 0) {
					firstEntry--;
					return;
				}
				break;
			}
		case 2:
			if(GameCanvas.isOperatorActive() && currentState == 505) {
				selectedIndex = 1;
				confirmPending = true;
				inputLength = bottomInput.length();
				caretPos = inputLength;
				return;
			}

			if(selectedIndex < itemCount - 1) {
				selectedIndex++;
				if(selectedIndex > lastVisibleItem) {
					scrollIndex++;
				}
			} else {
				selectedIndex = 0;
				scrollIndex = 0;
				lastVisibleItem = scrollIndex + listRows;
			}

			// atListEnd is set while drawing, so scrolling down stops once the last entry or line
			// has been shown.
			if(!atListEnd && firstEntry < entryCount2 - 1) {
				firstEntry++;
				return;
			}
			break;
		case 3:
			if(columnWidths != null) {
				// Activating an item runs that item's own command and parameter.
				handleCommand(screen, columnWidths[selectedIndex], itemTypes[selectedIndex]);
				return;
			}
			break;
		case 4:
			handleEvent(1, param);
			return;
		case 5:
			if(!atListEnd && textScroll < altLines.length - 1) {
				textScroll++;
				return;
			}
			break;
		case 6:
			if(textScroll > 0) {
				textScroll--;
				return;
			}
			break;
		case 7:
			resetState();
			GameCanvas.screenState = param;
			return;
		case 134:
			if(confirmPending) {
				handleTextInput(bottomInput);
				bottomText = bottomInput.toString();
				break;
			}

			handleTextInput(addressBuffer);
			defaultNickname = addressBuffer.toString();
			return;
		default:
			handleCommand(command, param);
			return;
		}
	}

	public static void drawTopEditor(Graphics graphics) {
		if(textLines != null) {
			drawTextLines(graphics);
		}

		if(footerLines != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftkey >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftkey >= 0) {
			drawSoftLabel(graphics, false);
		}

		int halfHeight = GameCanvas.screenHeight >> 1;
		int boxWidth = contentWidth - 4;
		int boxHeight = GameCanvas.fontHeight + (GameCanvas.fontHeight >> 1);
		int boxX = GameCanvas.screenWidth - boxWidth >> 1;
		int labelY = 0;
		int center;
		// A single field sits centred at half height; two fields sit at one quarter and three
		// quarters of the height; otherwise the label stays at y 0.
		if(itemCount != 1) {
			if(itemCount == 2 && GameCanvas.isOperatorActive() && GameCanvas.operatorId != 2) {
				center = halfHeight >> 1;
				labelY = center - (GameCanvas.fontHeight + 2);
			}
		} else {
			center = halfHeight;
			labelY = center - (GameCanvas.fontHeight + 2);
		}

		GameCanvas.drawText(graphics, menuItems[0], boxX, labelY);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int boxY = labelY + (GameCanvas.fontHeight + 2);
		graphics.setColor(0);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		int borderColor;
		// The active field gets a white border and the inactive one a near-black 0x080808 border.
		if(confirmPending) {
			borderColor = 526344;
		} else {
			borderColor = 16777215;
		}

		graphics.setColor(borderColor);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		int textY = boxY + (GameCanvas.fontHeight >> 2);
		GameCanvas.drawText(graphics, addressBuffer.toString(), boxX + 2, textY);
		if(!confirmPending && blinkFlag) {
			// caretPos must lie between 0 and the text length for substring to succeed.
			GameCanvas.drawText(graphics, "_", boxX + 2 + GameCanvas.textWidth(addressBuffer.toString().substring(0, caretPos)), textY + 2);
		}

		if(itemCount == 2 && GameCanvas.isOperatorActive() && GameCanvas.operatorId != 2) {
			int secondLabelY = halfHeight + (halfHeight >> 1) - (GameCanvas.fontHeight + 2);
			GameCanvas.drawText(graphics, menuItems[1], boxX, secondLabelY);
			graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int secondBoxY = secondLabelY + (GameCanvas.fontHeight + 2);
			graphics.setColor(0);
			graphics.fillRect(boxX, secondBoxY, boxWidth, boxHeight);
			int secondBorderColor;
			if(!confirmPending) {
				secondBorderColor = 526344;
			} else {
				secondBorderColor = 16777215;
			}

			graphics.setColor(secondBorderColor);
			graphics.drawRect(boxX, secondBoxY, boxWidth, boxHeight);
			int secondTextY = secondBoxY + (GameCanvas.fontHeight >> 2);
			GameCanvas.drawText(graphics, bottomInput.toString(), boxX + 2, secondTextY);
			if(confirmPending && blinkFlag) {
				GameCanvas.drawText(graphics, "_", boxX + 2 + GameCanvas.textWidth(bottomInput.toString().substring(0, caretPos)), secondTextY + 2);
			}
		}
	}

	public static void drawListItems(Graphics graphics) {
		if(textLines != null) {
			drawTextLines(graphics);
		}

		if(footerLines != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftkey >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftkey >= 0) {
			drawSoftLabel(graphics, false);
		}

		int lineY = contentTop;
		int usedLines = 0;
		if(wrappedLines != null && wrappedLines.length > 0) {
			for(int item = scrollIndex; item < itemCount; item++) {
				// itemTextWidths holds itemCount plus one entries; item i owns lines from
				// itemTextWidths[i] up to but not including itemTextWidths[i + 1].
				int line = itemTextWidths[item];
				int end = itemTextWidths[item + 1];
				int lines = end - line;
				// The first item whose lines would exceed listRows ends the page, and
				// lastVisibleItem becomes the one before it.
				if(usedLines + lines > listRows) {
					lastVisibleItem = item - 1;
					break;
				}

				usedLines += lines;
				if(item == selectedIndex) {
					// With 2 lines and a fontHeight of 10 the highlight is 1 * 12 + 10 + 4 = 26
					// pixels, covering line spacing plus a 2 pixel margin.
					int highlightHeight = (lines - 1) * (GameCanvas.fontHeight + 2) + GameCanvas.fontHeight + 2 + 2;
					graphics.setClip(leftMargin, lineY - 2, contentWidth, highlightHeight + 0);
					graphics.setColor(2250035);
					graphics.fillRect(leftMargin, lineY - 2, contentWidth, highlightHeight + 0);
				}

				for(; line < end; line++) {
					if(item == selectedIndex) {
						GameCanvas.textWidth(wrappedLines[line]);
					}

					GameCanvas.drawCenteredAt(graphics, wrappedLines[line], centerX, lineY);
					lineY += GameCanvas.fontHeight + 2;
				}

				if(item == selectedIndex) {
					graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}

				lineY += 2;
				// Stays itemCount - 1 only when every remaining item fitted; a break overwrites
				// it.
				lastVisibleItem = itemCount - 1;
			}

			boolean canScrollUp;
			if(scrollIndex > 0) {
				canScrollUp = true;
			} else {
				canScrollUp = false;
			}

			boolean canScrollDown;
			if(lastVisibleItem >= itemCount - 1) {
				canScrollDown = false;
			} else {
				canScrollDown = true;
			}

			drawBubbles(graphics, canScrollDown, canScrollUp);
			return;
		}
	}

	public static void drawScrollList(Graphics graphics) {
		if(textLines != null) {
			drawTextLines(graphics);
		}

		if(footerLines != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftkey >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftkey >= 0) {
			drawSoftLabel(graphics, false);
		}

		int top = contentTop;
		int lineY;
		// Screens 16 and 17 shift the text by scrollRemaining and skip lines that fall above the top.
		if(currentState != 16 && currentState != 17) {
			lineY = top;
		} else {
			lineY = top + scrollRemaining;
		}

		int line = textScroll;
		atListEnd = false;
		boolean canScrollUp;
		if(line > 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		boolean canScrollDown = true;
		int bottomLimit = listBottom - GameCanvas.fontHeight;
		if(currentState == 16 || currentState == 17) {
			bottomLimit = listBottom - GameCanvas.fontHeight;
		}

		// A line is drawn only while its bottom stays above listBottom minus one font height.
		while(line < altLines.length && lineY + GameCanvas.fontHeight < bottomLimit) {
			if(currentState != 16 && currentState != 17 || lineY >= top) {
				int next;
				if(!altLinesFlag) {
					next = line + 1;
					GameCanvas.drawText(graphics, altLines[line], leftMargin, lineY);
				} else {
					next = line + 1;
					GameCanvas.drawCenteredAt(graphics, altLines[line], centerX, lineY);
				}

				line = next;
				lineY += GameCanvas.fontHeight + 2;
				continue;
			}

			line++;
			lineY += GameCanvas.fontHeight + 2;
		}

		if(lineY < top) {
			scrollDone = true;
		}

		// Reaching the last line marks the list end and hides the down bubble.
		if(line == altLines.length) {
			canScrollDown = false;
			atListEnd = true;
		}

		if(currentState != 16 && currentState != 17) {
			drawBubbles(graphics, canScrollDown, canScrollUp);
		}
	}

	public static void drawInfoList(Graphics graphics) {
		if(textLines != null) {
			drawTextLines(graphics);
		}

		if(footerLines != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftkey >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftkey >= 0) {
			drawSoftLabel(graphics, false);
		}

		int lineY = contentTop;
		int entry = firstEntry;
		atListEnd = false;
		boolean canScrollUp;
		if(entry > 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		String[] names = null;
		boolean canScrollDown = true;
		int[] scores = null;
		// Screen 11 shows the stored high scores; screen 517 shows online scores, or a message
		// when none have arrived.
		if(currentState != 11) {
			if(GameCanvas.isOperatorActive() && currentState == 517) {
				names = highScoreNames;
				scores = highScoreValues;
				if(names == null) {
					String message = GameCanvas.getString(109) + "\n";
					int wrapWidth;
					if(0 != 0) {
						wrapWidth = GameCanvas.screenWidth - 4;
					} else {
						wrapWidth = WRAP_WIDTH;
					}

					int line = 0;
					altLines = GameCanvas.wrapText(message, wrapWidth, null);
					while(line < altLines.length) {
						GameCanvas.drawText(graphics, altLines[line], leftMargin, lineY);
						line++;
						lineY += GameCanvas.fontHeight + 4;
					}

					entryCount2 = 0;
					return;
				}

				// entryCount2 follows the score array, so names needs at least as many entries.
				entryCount2 = scores.length;
			}
		} else {
			names = GameCanvas.highScoreNames;
			scores = GameCanvas.highScores;
			entryCount2 = scores.length;
		}

		StringBuffer buffer = new StringBuffer();
		while(true) {
			int charCount = 0;
			int nextEntry = entry + 1;
			buffer.setLength(0);
			buffer.append("" + (entry + 1) + ") ");
			String name = names[entry];
			String scoreText = "   " + scores[entry];
			// add name characters while the line still fits
			do {
				if(name.length() > 0) {
					buffer.append(name.charAt(charCount));
					charCount++;
				}
			} while(GameCanvas.textWidth(buffer.toString() + scoreText) < contentWidth && charCount < name.length());

			// A cut name loses its last two characters to make room for "...".
			if(charCount < name.length()) {
				buffer.delete(buffer.length() - 2, buffer.length());
				buffer.append("...");
			}

			GameCanvas.drawText(graphics, buffer.toString(), leftMargin, lineY);
			GameCanvas.drawText(graphics, scoreText, leftMargin + contentWidth - 2 - GameCanvas.textWidth(scoreText), lineY);
			lineY += GameCanvas.fontHeight + 4;
			// Drawing stops at the last entry or when fewer than two font heights plus 2 pixels
			// remain above listBottom.
			if(nextEntry >= entryCount2 || lineY + (GameCanvas.fontHeight << 1) + 2 >= listBottom) {
				if(nextEntry == entryCount2) {
					canScrollDown = false;
					atListEnd = true;
				}

				drawBubbles(graphics, canScrollDown, canScrollUp);
				return;
			}

			entry = nextEntry;
		}
	}

    /**
     * Builds or refreshes the screen for currentState. Soft keys are reset to -1 first, so a
     * screen that sets neither shows none. Lists and text are built only while dirtyLayout is set.
     * Values that change while the screen is up, such as the sound label or the countdown, are
     * written again on every call. Afterwards the key bindings the screen asked for are appended
     * and firstPass is set.
     */
    public static void updateMenu()
    {
        leftSoftkey = -1;
        rightSoftkey = -1;
        switch (currentState)
        {
        case 1:
            String soundArgs[] = new String[1];
            StringBuffer buf = (new StringBuffer()).append("");
            int soundTextId;
            if (GameCanvas.soundOn)
            {
                soundTextId = 6;
            } else
            {
                soundTextId = 7;
            }
            // The sound label is rebuilt on every call and pushed into the stored entry below, so
            // toggling sound updates the text without a new layout.
            soundArgs[0] = buf.append(GameCanvas.getString(soundTextId)).toString();
            if (dirtyLayout)
            {
                layoutPanels(false);
                setTextLines(GameCanvas.getString(1), null);
                addMenuItem(GameCanvas.getString(2), 131, -1);
                // The id is kept in menuItemIds[0] so setMenuItem can relabel this entry on later
                // calls.
                menuItemIds[0] = addMenuItemWithOptions(GameCanvas.getString(4), 124, -1, soundArgs);
                // Marks the options list as opened from here, so its back key returns to state 1.
                returnToStartMenu = true;
                addMenuItem(GameCanvas.getString(42), 4, 6);
                addMenuItem(GameCanvas.getString(5), 4, 21);
                computeListLayout();
            }
            setMenuItem(menuItemIds[0], GameCanvas.getString(4), soundArgs, 124, -1);
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            showMessage(7, 131);
            break;

        case 2:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(23), null);
                addMenuItem(GameCanvas.getString(24), 112, 1);
                addMenuItem(GameCanvas.getString(25), 112, 2);
                addMenuItem(GameCanvas.getString(26), 112, 3);
                addMenuItem(GameCanvas.getString(27), 112, 4);
                addMenuItem(GameCanvas.getString(28), 112, 5);
                computeListLayout();
            }
            leftSoftkey = 8;
            // The back binding is offered only when keepAudio is false; otherwise this list is
            // left only by choosing an entry.
            if (!GameCanvas.keepAudio)
            {
                rightSoftkey = 9;
                queueEntry(7, 4, 5);
            }
            queueListKeys = true;
            queueScrollKeys = true;
            break;

        case 3:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(22), null);
                addMenuItem(GameCanvas.getString(32), 4, 4);
                // The online entry needs an active operator and onlineHidden false. The entry with
                // string 38 appears only without an operator, and the catalog entry only when
                // catalogUrl is set.
                if (GameCanvas.isOperatorActive() && !onlineHidden)
                {
                    addMenuItem(GameCanvas.getString(onlineTitleId), 4, 511);
                }
                if (!GameCanvas.isOperatorActive())
                {
                    addMenuItem(GameCanvas.getString(38), 4, 11);
                }
                addMenuItem(GameCanvas.getString(39), 4, 5);
                if (GameCanvas.catalogUrl != null)
                {
                    addMenuItem(GameCanvas.getString(61), 4, 20);
                }
                // Cleared so the options list returns to this menu, state 3.
                returnToStartMenu = false;
                addMenuItem(GameCanvas.getString(42), 4, 6);
                addMenuItem(GameCanvas.getString(60), 4, 7);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 60;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 7);
            break;

        case 4:
            if (dirtyLayout)
            {
                // The session is restored before the list is built, so the lives check below sees
                // the restored value.
                GameCanvas.restoreSession();
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(32), null);
                addMenuItem(GameCanvas.getString(48), 120, -1);
                // The entry with action 121 is offered only when lives is not -1.
                if (GameCanvas.lives != -1)
                {
                    addMenuItem(GameCanvas.getString(49), 121, -1);
                }
                addMenuItem(GameCanvas.getString(37), 4, 10);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 3);
            break;

        case 5:
            String optionArgs[] = new String[1];
            // Difficulty labels are consecutive strings from 34: difficulty 0 shows string 34 and
            // difficulty 2 shows string 36.
            optionArgs[0] = GameCanvas.getString(34 + GameCanvas.difficulty);
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(39), null);
                menuItemIds[0] = addMenuItemWithOptions(GameCanvas.getString(33), 123, -1, optionArgs);
                int soundId;
                if (GameCanvas.soundOn)
                {
                    soundId = 6;
                } else
                {
                    soundId = 7;
                }
                // optionArgs is reused. After the difficulty entry is added, its slot is
                // overwritten with the sound label for the second entry.
                optionArgs[0] = GameCanvas.getString(soundId);
                menuItemIds[1] = addMenuItemWithOptions(GameCanvas.getString(4), 124, -1, optionArgs);
                // With an operator active, the entry leading to state 2 is hidden for operatorId 0
                // and 1.
                if (GameCanvas.isOperatorActive())
                {
                    if (GameCanvas.operatorId != 1 && GameCanvas.operatorId != 0)
                    {
                        addMenuItem(GameCanvas.getString(23), 4, 2);
                    }
                } else
                {
                    addMenuItem(GameCanvas.getString(23), 4, 2);
                }
                computeListLayout();
            } else
            {
                // Later calls only relabel the two stored entries. optionArgs still holds the
                // difficulty label here, and its slot is then overwritten for sound as in the
                // layout branch.
                setMenuItem(menuItemIds[0], GameCanvas.getString(33), optionArgs, 123, -1);
                int soundId;
                if (GameCanvas.soundOn)
                {
                    soundId = 6;
                } else
                {
                    soundId = 7;
                }
                optionArgs[0] = GameCanvas.getString(soundId);
                setMenuItem(menuItemIds[1], GameCanvas.getString(4), optionArgs, 124, -1);
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 3);
            break;

        case 6:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(42), null);
                addMenuItem(GameCanvas.getString(43), 4, 12);
                addMenuItem(GameCanvas.getString(44), 4, 13);
                addMenuItem(GameCanvas.getString(45), 4, 14);
                addMenuItem(GameCanvas.getString(46), 4, 15);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            // Back leads to state 1 or state 3, depending on which menu opened the options list.
            if (returnToStartMenu)
            {
                queueEntry(7, 4, 1);
            } else
            {
                queueEntry(7, 4, 3);
            }
            break;

        case 7:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(60), null);
                layoutMenuLabels(GameCanvas.getString(17), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 133, -1);
            queueEntry(7, 4, 3);
            break;

        case 8:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(17), null);
                layoutMenuLabels(GameCanvas.getString(63), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 135, -1);
            queueEntry(7, 4, 4);
            break;

        case 10:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(37), null);
                String levelArgs[] = new String[1];
                // One entry per level, labelled and valued from 1. For example, maxLevel 3 gives
                // entries 1, 2 and 3 with values 1 to 3; maxLevel 0 gives an empty list.
                for (int level = 0; level < GameCanvas.maxLevel; level++)
                {
                    levelArgs[0] = (new StringBuffer()).append("").append(level + 1).toString();
                    addMenuItemWithOptions(GameCanvas.getString(13), 130, level + 1, levelArgs);
                }

                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = 9;
            queueListKeys = true;
            queueScrollKeys = true;
            queueEntry(7, 4, 4);
            break;

        case 11:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(38), null);
                // The text view starts at its top each time the screen is laid out.
                textScroll = 0;
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueEntry(7, 4, 3);
            queueListKeys = true;
            break;

        case 12:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(43), null);
                setAltLines(GameCanvas.getString(50), null, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 13:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(44), null);
                String aboutArgs[] = new String[1];
                aboutArgs[0] = GameCanvas.getString(52);
                int textId;
                if (0 != 0)
                {
                    if (GameCanvas.screenWidth <= GameCanvas.screenHeight)
                    {
                        textId = -1;
                    } else
                    {
                        textId = -1;
                    }
                } else
                {
                    textId = 51;
                }
                setAltLines(GameCanvas.getString(textId), aboutArgs, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 14:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(45), null);
                setAltLines(GameCanvas.getString(54), null, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 15:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(46), null);
                String aboutInfo[] = new String[3];
                aboutInfo[0] = GameCanvas.gameName;
                aboutInfo[1] = GameCanvas.version;
                aboutInfo[2] = GameCanvas.getString(55);
                setAltLines((new StringBuffer()).append(GameCanvas.getString(47)).append("\n\n").append(GameCanvas.getString(55)).toString(), aboutInfo, false);
                computeListLayout();
            }
            leftSoftkey = -1;
            rightSoftkey = 9;
            queueTextKeys = true;
            queueEntry(7, 4, 6);
            break;

        case 16:
        case 17:
            if (dirtyLayout)
            {
                layoutPanels(false);
                int bodyId;
                // State 16 uses heading 56 and body 57; state 17 uses heading 16 and body 58. Both
                // append string 55 after a blank line.
                if (currentState != 16)
                {
                    bodyId = 58;
                    setTextLines(GameCanvas.getString(16), null);
                } else
                {
                    bodyId = 57;
                    setTextLines(GameCanvas.getString(56), null);
                }
                String body = GameCanvas.getString(bodyId);
                setAltLines((new StringBuffer()).append(body).append("\n\n").append(GameCanvas.getString(55)).toString(), null, false);
                computeListLayout();
                // Distance left to scroll. For example, contentHeight 300 and contentTop 100 give
                // 200.
                scrollRemaining = contentHeight - contentTop;
                scrollDone = false;
            }
            // the text scrolls by two pixels per update
            scrollRemaining -= 2;
            leftSoftkey = 8;
            showMessage(6, 136);
            // Once scrollDone is set, the screen is closed through command 136. The return skips
            // the key bindings and the firstPass update for this call.
            if (scrollDone)
            {
                handleCommand(136, -1);
                return;
            }
            break;

        case 19:
            String timerArgs[] = new String[2];
            if (dirtyLayout)
            {
                // The countdown starts at 10000 ms each time the screen is laid out.
                GameCanvas.timers[0] = 10000;
            }
            // Whole seconds, rounded up so a partly elapsed second still counts: 9001 ms shows 10,
            // 1 ms shows 1, and only 0 shows 0.
            int seconds = GameCanvas.timers[0] + 999;
            seconds /= 1000;
            StringBuffer soundText = (new StringBuffer()).append("");
            int soundLabelId;
            if (GameCanvas.soundOn)
            {
                soundLabelId = 6;
            } else
            {
                soundLabelId = 7;
            }
            timerArgs[0] = soundText.append(GameCanvas.getString(soundLabelId)).toString();
            timerArgs[1] = (new StringBuffer()).append("").append(Integer.toString(seconds)).toString();
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(29), null);
                layoutMenuLabels(GameCanvas.getString(30), timerArgs, true, false);
                setAltLines(GameCanvas.getString(68), null, true);
                computeListLayout();
            }
            // When the countdown reaches 0 the screen ends. Without an operator, screenState
            // becomes 0; otherwise community data is loaded.
            if (GameCanvas.timers[0] == 0)
            {
                if (!GameCanvas.isOperatorActive())
                {
                    GameCanvas.screenState = 0;
                } else
                {
                    loadCommunityData();
                }
            }
            // Relabels the countdown line on every call, since the layout above runs only once.
            setFooterLines(GameCanvas.getString(30), timerArgs, true);
            leftSoftkey = 18;
            rightSoftkey = 19;
            showMessage(6, 101);
            showMessage(7, 102);
            queueTextKeys = true;
            break;

        case 20:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(61), null);
                layoutMenuLabels(GameCanvas.getString(62), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            showMessage(6, 113);
            queueEntry(7, 4, 3);
            break;

        case 21:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(17), null);
                layoutMenuLabels(GameCanvas.getString(21), null, true, true);
                computeListLayout();
            }
            leftSoftkey = 18;
            rightSoftkey = 19;
            queueEntry(6, 110, -1);
            queueEntry(7, 4, 1);
            break;

        case 22:
            if (dirtyLayout)
            {
                layoutPanels(firstPass);
                setTextLines(GameCanvas.getString(40), null);
                setAltLines(GameCanvas.getString(41), null, false);
                computeListLayout();
            }
            leftSoftkey = 8;
            rightSoftkey = -1;
            queueTextKeys = true;
            // With a language set (not -1), the next screen is the countdown, and its timer is
            // primed to 10000 here. Otherwise the next screen is state 2.
            if (GameCanvas.language != -1)
            {
                GameCanvas.timers[0] = 10000;
                queueEntry(6, 4, 19);
            } else
            {
                queueEntry(6, 4, 2);
            }
            break;

        default:
            // States 500 and up are handled only while an operator is active. State 9 is handled
            // after this switch in either case.
            if (GameCanvas.isOperatorActive())
            {
                String args[] = new String[1];
                switch (currentState)
                {
                default:
                    break;

                case 500:
                case 506:
                case 513:
                case 516:
                case 520:
                case 523:
                    // Seven blank slots. Once the request has been sent, the first progressDots of
                    // them are replaced by the dot character.
                    char dots[] = new char[7];
                    dots[0] = ' ';
                    dots[1] = ' ';
                    dots[2] = ' ';
                    dots[3] = ' ';
                    dots[4] = ' ';
                    dots[5] = ' ';
                    dots[6] = ' ';
                    args[0] = new String(dots);
                    // On the first call the screen is laid out, and a connection is marked pending
                    // but not yet allowed. On later calls the request runs as below.
                    if (!dirtyLayout)
                    {
                        Enemy gamecontroller = instance;
                        int controllerVelocity[] = gamecontroller.velocity;
                        try
                        {
                            // A queued nextState is handled first and takes the whole call;
                            // connection work resumes on the next call.
                            if (nextState == -1)
                            {
                                if (connectAllowed)
                                {
                                    // A waiting request id redirects this screen to state 513, and
                                    // savedState records the state being left. When already in
                                    // state 513, the previous requestedId is kept in
                                    // lastRequestedId before it is replaced.
                                    if (pendingScore != -1)
                                    {
                                        if (currentState == 513)
                                        {
                                            gamecontroller.lastRequestedId = requestedId;
                                        }
                                        requestedId = pendingScore;
                                        pendingScore = -1;
                                        connectFlag = true;
                                        savedState = currentState;
                                        currentState = 513;
                                    }
                                    // The request is sent only once: connectPending is cleared
                                    // before the call, and timers[7] is zeroed to time it. Which
                                    // call is made depends on currentState, which may have just
                                    // changed to 513 above.
                                    if (connectPending)
                                    {
                                        System.out.println("connect");
                                        cancelPending = false;
                                        connectPending = false;
                                        GameCanvas.timers[7] = 0;
                                        System.gc();
                                        switch (currentState)
                                        {
                                        default:
                                            break;

                                        case 500:
                                            activeConnection.queueOne(gamecontroller);
                                            break;

                                        case 506:
                                            String secondField = null;
                                            // The second credential is sent only when operatorId
                                            // is not 2, matching state 505, which offers the
                                            // second field only then.
                                            if (GameCanvas.operatorId != 2)
                                            {
                                                secondField = bottomText;
                                            }
                                            activeConnection.queueRegister(defaultNickname, secondField, gamecontroller);
                                            break;

                                        case 513:
                                            activeConnection.queueEight(requestedId, null, null, gamecontroller);
                                            break;

                                        case 516:
                                            activeConnection.queueHighScore(null, 0, gamecontroller);
                                            break;

                                        case 520:
                                            activeConnection.queueThree(selectedRating, null, gamecontroller);
                                            break;

                                        case 523:
                                            activeConnection.queueFour(gamecontroller);
                                            break;
                                        }
                                    } else
                                    if (GameCanvas.timers[7] <= 20000)
                                    {
                                        // advance the progress dots every 500 ms
                                        if (GameCanvas.timers[1] == 0)
                                        {
                                            GameCanvas.timers[1] = 500;
                                            progressDots++;
                                            // Masking wraps the count from 7 back to 0, giving
                                            // eight frames of zero to seven dots.
                                            progressDots &= 7;
                                        }
                                    } else
                                    {
                                        // Once timers[7] passes 20000 after the request was sent,
                                        // the screen is replaced with message 75.
                                        System.out.println("TIMEOUT!!!");
                                        changeState(GameCanvas.getString(75));
                                    }
                                } else
                                {
                                    // Until a connection is allowed, the dot timer is held at 500
                                    // and no dots are shown.
                                    GameCanvas.timers[1] = 500;
                                    System.currentTimeMillis();
                                    progressDots = 0;
                                }
                            } else
                            {
                                setLastKey(nextState);
                                nextState = -1;
                            }
                        }
                        catch (Throwable throwable)
                        {
                        }
                    } else
                    {
                        layoutPanels(false);
                        setTextLines(GameCanvas.getString(77), null);
                        layoutMenuLabels(GameCanvas.getString(78), args, true, true);
                        // The request goes out on the first call after connectAllowed becomes
                        // true; connectPending ensures it goes out once.
                        connectAllowed = false;
                        connectPending = true;
                        cancelPending = false;
                        computeListLayout();
                    }
                    // Dots and the cancel binding appear only after the request has been sent.
                    if (!connectPending)
                    {
                        for (int dot = 0; dot < progressDots; dot++)
                        {
                            dots[dot] = '\273';
                        }

                        args[0] = new String(dots);
                        setFooterLines(GameCanvas.getString(78), args, true);
                        leftSoftkey = -1;
                        rightSoftkey = 73;
                        showMessage(7, 207);
                    }
                    break;

                case 501:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        setAltLines(GameCanvas.getString(110), args, false);
                        computeListLayout();
                        // setGuestUser runs once, after the layout.
                        setGuestUser();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 7, 0);
                    queueTextKeys = true;
                    break;

                case 502:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(79), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        addMenuItemWithOptions(GameCanvas.getString(83), 201, -1, args);
                        args[0] = GameCanvas.getString(82);
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 1, args);
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = -1;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    break;

                case 504:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(80), null);
                        args[0] = defaultAddress;
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 0, args);
                        args[0] = GameCanvas.getString(82);
                        addMenuItemWithOptions(GameCanvas.getString(81), 200, 1, args);
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = -1;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    break;

                case 505:
                    if (dirtyLayout)
                    {
                        layoutPanels(false);
                        setTextLines(GameCanvas.getString(84), null);
                        addMenuItem(GameCanvas.getString(85), 134, 0);
                        // Both buffers are refilled from the stored values each time the screen is
                        // laid out; the second only when operatorId is not 2.
                        addressBuffer.setLength(0);
                        addressBuffer.append(defaultNickname);
                        if (GameCanvas.operatorId != 2)
                        {
                            addMenuItem(GameCanvas.getString(86), 134, 1);
                            bottomInput.setLength(0);
                            bottomInput.append(bottomText);
                        }
                        // Length and caret follow whichever buffer is active: bottomInput while
                        // confirmPending is set, otherwise addressBuffer. The caret starts at the
                        // end of the text.
                        inputLength = (confirmPending ? bottomInput : addressBuffer).length();
                        caretPos = inputLength;
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    showMessage(6, 114);
                    queueInputKeys = true;
                    if (GameCanvas.operatorId != 2)
                    {
                        showMessage(1, 1);
                        showMessage(2, 2);
                    }
                    // Confirm is offered only when the active buffer holds text. An empty field
                    // turns the right key into back to state 502.
                    if (confirmPending && bottomInput.length() > 0 || !confirmPending && addressBuffer.length() > 0)
                    {
                        rightSoftkey = 67;
                        queueEntry(21, 134, -1);
                    } else
                    {
                        rightSoftkey = 9;
                        queueEntry(7, 4, 502);
                    }
                    break;

                case 507:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(87), null);
                        // The message in pendingCommand is shown once at layout and then set to
                        // null, as in states 508, 510 and 514.
                        setAltLines(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 208, -1);
                    queueTextKeys = true;
                    break;

                case 508:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(88), null);
                        setAltLines(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 505);
                    queueTextKeys = true;
                    break;

                case 509:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        setAltLines(GameCanvas.getString(110), args, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = 9;
                    queueEntry(6, 7, 0);
                    queueEntry(7, 4, 502);
                    queueTextKeys = true;
                    break;

                case 510:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltLines(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    // The back target comes from returnState, set by the screen that led here.
                    queueEntry(6, 4, returnState);
                    queueTextKeys = true;
                    break;

                case 511:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(onlineTitleId), null);
                        // Screens reached from this list return here through returnState.
                        returnState = 511;
                        addMenuItem(GameCanvas.getString(91), 4, 516);
                        addMenuItem(GameCanvas.getString(94), 4, 519);
                        // operatorId 0 and 1 get the recommendation entry with different labels.
                        // Only operatorId 0 gets the extra entry with action 205.
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(92), 4, 523);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            addMenuItem(GameCanvas.getString(93), 4, 523);
                        }
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(121), 205, -1);
                        }
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = 9;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    queueEntry(7, 4, 3);
                    break;

                case 512:
                    if (dirtyLayout)
                    {
                        layoutPanels(false);
                        args[0] = GameCanvas.getString(onlineTitleId);
                        layoutMenuLabels(GameCanvas.getString(107), args, true, true);
                        computeListLayout();
                    }
                    leftSoftkey = 18;
                    rightSoftkey = 19;
                    queueEntry(6, 4, 513);
                    queueEntry(7, 4, 516);
                    returnState = 3;
                    break;

                case 514:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(105), null);
                        setAltLines(pendingCommand, null, false);
                        pendingCommand = (0 == 0 ? null : pendingCommand);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    returnState = 3;
                    queueEntry(6, 4, 516);
                    queueTextKeys = true;
                    break;

                case 515:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltLines(GameCanvas.getString(108), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 3);
                    queueTextKeys = true;
                    break;

                case 517:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(96), null);
                        String message;
                        if (highScorePlayerRank > 0)
                        {
                            args[0] = (new StringBuffer()).append("").append(highScorePlayerRank).toString();
                            message = GameCanvas.getString(64);
                        } else
                        {
                            args = null;
                            message = GameCanvas.getString(65);
                        }
                        layoutMenuLabels(message, args, false, false);
                        textScroll = 0;
                        computeListLayout();
                    }
                    leftSoftkey = -1;
                    rightSoftkey = 9;
                    queueEntry(7, 4, returnState);
                    queueListKeys = true;
                    break;

                case 518:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltLines(GameCanvas.getString(97), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;

                case 519:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(101), null);
                        // Ratings are listed from highest to lowest. operatorId 0 and 1 use values
                        // 10 to 1, and operatorId 2 uses 5 to 1; state 521 maps the chosen value
                        // back to the same label.
                        if (GameCanvas.operatorId == 0)
                        {
                            addMenuItem(GameCanvas.getString(111), 206, 10);
                            addMenuItem(GameCanvas.getString(112), 206, 9);
                            addMenuItem(GameCanvas.getString(113), 206, 8);
                            addMenuItem(GameCanvas.getString(114), 206, 7);
                            addMenuItem(GameCanvas.getString(115), 206, 6);
                            addMenuItem(GameCanvas.getString(116), 206, 5);
                            addMenuItem(GameCanvas.getString(117), 206, 4);
                            addMenuItem(GameCanvas.getString(118), 206, 3);
                            addMenuItem(GameCanvas.getString(119), 206, 2);
                            addMenuItem(GameCanvas.getString(120), 206, 1);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            layoutMenuLabels(GameCanvas.getString(102), null, true, false);
                            addMenuItem(GameCanvas.getString(116), 206, 10);
                            addMenuItem(GameCanvas.getString(117), 206, 9);
                            addMenuItem(GameCanvas.getString(118), 206, 8);
                            addMenuItem(GameCanvas.getString(119), 206, 7);
                            addMenuItem(GameCanvas.getString(120), 206, 6);
                            addMenuItem(GameCanvas.getString(121), 206, 5);
                            addMenuItem(GameCanvas.getString(122), 206, 4);
                            addMenuItem(GameCanvas.getString(123), 206, 3);
                            addMenuItem(GameCanvas.getString(124), 206, 2);
                            addMenuItem(GameCanvas.getString(125), 206, 1);
                            // operatorId 1 starts with the cursor on the sixth entry, value 5.
                            scrollIndex = 5;
                            selectedIndex = 5;
                        } else
                        if (GameCanvas.operatorId == 2)
                        {
                            addMenuItem(GameCanvas.getString(111), 206, 5);
                            addMenuItem(GameCanvas.getString(112), 206, 4);
                            addMenuItem(GameCanvas.getString(113), 206, 3);
                            addMenuItem(GameCanvas.getString(114), 206, 2);
                            addMenuItem(GameCanvas.getString(115), 206, 1);
                        }
                        computeListLayout();
                    }
                    leftSoftkey = 3;
                    rightSoftkey = 9;
                    queueListKeys = true;
                    queueScrollKeys = true;
                    queueEntry(7, 4, 511);
                    break;

                case 521:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(94), null);
                        args[0] = "";
                        String ratingText = "";
                        if (GameCanvas.operatorId == 0)
                        {
                            // Inverse of the list in state 519: rating 10 gives string 111, and
                            // rating 1 gives string 120.
                            ratingText = (new StringBuffer()).append("\n\n").append(GameCanvas.getString(111 + (10 - selectedRating))).toString();
                            args[0] = ratingText;
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            // Rating 10 gives string 116 and rating 1 gives string 125, matching
                            // the operatorId 1 list.
                            ratingText = (new StringBuffer()).append("\n\n").append(GameCanvas.getString(116 + (10 - selectedRating))).toString();
                            args[0] = ratingText;
                        } else
                        if (GameCanvas.operatorId == 2)
                        {
                            // Rating 5 gives string 111 and rating 1 gives string 115, with no
                            // blank-line prefix here.
                            ratingText = GameCanvas.getString(111 + (5 - selectedRating));
                            args[0] = ratingText;
                        }
                        setAltLines(GameCanvas.getString(103), args, true);
                        computeListLayout();
                    }
                    leftSoftkey = 106;
                    rightSoftkey = 9;
                    queueEntry(6, 4, 511);
                    queueEntry(7, 4, 519);
                    queueTextKeys = true;
                    break;

                case 522:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltLines(GameCanvas.getString(104), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;

                case 524:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        if (GameCanvas.operatorId == 0)
                        {
                            setTextLines(GameCanvas.getString(92), null);
                        } else
                        if (GameCanvas.operatorId == 1)
                        {
                            setTextLines(GameCanvas.getString(93), null);
                        }
                        args[0] = GameCanvas.getString(99);
                        // Falls back to string 99 when no recommendation text is held or it is
                        // empty.
                        if (recommendedGames != null && recommendedGames.length() > 0)
                        {
                            args[0] = recommendedGames.toString();
                        }
                        setAltLines(GameCanvas.getString(98), args, false);
                        computeListLayout();
                    }
                    leftSoftkey = -1;
                    rightSoftkey = 9;
                    queueEntry(7, 4, 511);
                    queueTextKeys = true;
                    break;

                case 525:
                    if (dirtyLayout)
                    {
                        layoutPanels(firstPass);
                        setTextLines(GameCanvas.getString(89), null);
                        setAltLines(GameCanvas.getString(100), null, false);
                        computeListLayout();
                    }
                    leftSoftkey = 8;
                    rightSoftkey = -1;
                    queueEntry(6, 4, 511);
                    queueTextKeys = true;
                    break;
                }
            }
            // State 9 has no case above, so it lands here, and it is handled even without an
            // operator.
            if (currentState == 9)
            {
                if (dirtyLayout)
                {
                    layoutPanels(firstPass);
                    setTextLines(GameCanvas.getString(38), null);
                    addMenuItem(GameCanvas.getString(66), 134, 0);
                    // The name entry starts empty each time it is laid out, with the caret at 0
                    // and no pending character.
                    defaultNickname = "";
                    addressBuffer.setLength(0);
                    addressBuffer.append(defaultNickname);
                    confirmPending = false;
                    inputLength = 0;
                    caretPos = 0;
                    pendingChar = -1;
                    lastInputKey = -1;
                    blinkDeadline = -1L;
                    cursorMoved = true;
                    computeListLayout();
                }
                leftSoftkey = 8;
                showMessage(6, 114);
                // Confirm is offered only once some text has been typed.
                if (addressBuffer.length() > 0)
                {
                    rightSoftkey = 67;
                    queueEntry(21, 134, -1);
                }
                queueInputKeys = true;
            }
            break;
        }
        // register the key bindings requested by the current screen
        if (queueScrollKeys)
        {
            // Each flag is cleared as it is used, so a binding group is appended at most once per
            // call. The arrays need room for every group a screen requests together; the input
            // group alone adds eleven entries.
            queueScrollKeys = false;
            boundKeys[boundCount] = 6;
            boundActions[boundCount] = 3;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 5;
            boundActions[boundCount] = 3;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 16;
            boundActions[boundCount] = 3;
            boundArgs[boundCount++] = 0;
        }
        if (queueListKeys)
        {
            queueListKeys = false;
            boundKeys[boundCount] = 1;
            boundActions[boundCount] = 1;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 13;
            boundActions[boundCount] = 1;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 2;
            boundActions[boundCount] = 2;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 19;
            boundActions[boundCount] = 2;
            boundArgs[boundCount++] = 0;
        }
        if (queueTextKeys)
        {
            queueTextKeys = false;
            boundKeys[boundCount] = 1;
            boundActions[boundCount] = 6;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 13;
            boundActions[boundCount] = 6;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 2;
            boundActions[boundCount] = 5;
            boundArgs[boundCount++] = 0;
            boundKeys[boundCount] = 19;
            boundActions[boundCount] = 5;
            boundArgs[boundCount++] = 0;
        }
        if (queueInputKeys)
        {
            queueInputKeys = false;
            boundKeys[boundCount] = 11;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 12;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 13;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 14;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 15;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 16;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 17;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 18;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 19;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 20;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            boundKeys[boundCount] = 9;
            boundActions[boundCount] = 134;
            boundArgs[boundCount++] = -1;
            // toggle the caret every eight updates
            if (--blinkTimer <= 0)
            {
                blinkTimer = 8;
                blinkFlag = !blinkFlag;
            }
            // When the input deadline passes, the pending character is accepted: the caret moves
            // one place right and is shown, and the deadline is disarmed.
            if (blinkDeadline != -1L && System.currentTimeMillis() > blinkDeadline)
            {
                blinkDeadline = -1L;
                cursorMoved = true;
                caretPos++;
                blinkFlag = true;
                pendingChar = -1;
            }
        }
        // From now on, layoutPanels calls that pass firstPass receive true. States 1, 16, 17, 505
        // and 512 and the request screens always pass false.
        firstPass = true;
    }

    /**
     * Performs one step of level loading, selected by GameCanvas.menuStep,
     * then advances the loading progress and repaints.
     */
    public static void loadLevelStep() {
        // Memory from the previous step is collected before the next image or file is loaded.
        System.gc();
        switch (GameCanvas.menuStep) {
            case 3: {
                // Levels are numbered from 1. Each levelTable row holds backdrop, level file,
                // background and foreground resource indices, then the sprite list.
                stageIndex = GameCanvas.level - 1;
                short backgroundIndex = levelTable[stageIndex][2];
                int height;
                if (backgroundIndex != -1) {
                    backgroundImage = GameCanvas.loadImageOrNull(resourceNames[backgroundIndex] + ".png", (String) null);
                    backgroundWidth = backgroundImage.getWidth();
                    height = backgroundImage.getHeight();
                } else {
                    backgroundWidth = 0;
                    height = 0;
                }
                backgroundHeight = height;
                int foregroundIndex = levelTable[stageIndex][3];
                foregroundMirrored = false;
                if (foregroundIndex != -1) {
                    // a negative index marks a mirrored foreground
                    if (foregroundIndex < 0) {
                        foregroundMirrored = true;
                        foregroundIndex = -foregroundIndex;
                    }
                    foregroundImage = GameCanvas.loadImageOrNull(resourceNames[foregroundIndex] + ".png", (String) null);
                    foregroundWidth = foregroundImage.getWidth();
                    foregroundImage.getHeight();
                } else {
                    foregroundWidth = 0;
                }
                // The background sits 28 px above its natural bottom edge. On a 320 px screen with
                // a 100 px image, it is drawn at y 192.
                backgroundY = GameCanvas.screenHeight - backgroundHeight - 32 + 4;
                GameCanvas.initMenuLayout();
                break;
            }
            case 4:
                backdropImage = GameCanvas.loadImageOrNull(resourceNames[levelTable[stageIndex][0]] + ".png", (String) null);
                break;
            case 5: {
                DataInputStream stream = null;
                try {
                    stream = GameCanvas.openStream(resourceNames[levelTable[stageIndex][1]] + ".lvl");
                    layerCount = stream.readByte();
                    visibleLayers = layerCount;
                    int tile = 0;
                    mapWidth = stream.readShort();
                    mapHeight = stream.readShort();
                    // Tiles are stored layer by layer, then row by row, at (layer * mapHeight +
                    // row) * mapWidth + column. Three layers of 200 by 14 take 8400 shorts.
                    tiles = new short[mapWidth * mapHeight * layerCount];
                    for (int layer = 0; layer < layerCount; layer++) {
                        if (layer != 0) {
                            // each further layer repeats the size header
                            stream.readShort();
                            stream.readShort();
                        }
                        // A mapHeight of 0 still reads one bottom row into an empty array. The
                        // resulting exception is caught below and ends the step.
                        for (int row = 0; row < mapHeight - 1; row++) {
                            for (int column = 0; column < mapWidth; column++) {
                                tiles[tile++] = stream.readShort();
                            }
                        }
                        // the bottom row is flagged with the high bit
                        for (int column = 0; column < mapWidth; column++) {
                            // Setting 0x8000 makes every bottom row tile negative as a short.
                            // Values read from the file must therefore leave that bit free.
                            tiles[tile++] = (short) (stream.readShort() | 0x8000);
                        }
                    }
                    skyColor = stream.readInt();
                    groundColor = stream.readInt();
                    // The offsets are given in tiles and stored as negative pixels, so 3 becomes
                    // -48.
                    layerOffsetX = -(stream.readShort() * 16);
                    layerOffsetY = -(stream.readShort() * 16);
                    byte backgroundAlign = stream.readByte();
                    byte foregroundAlign = stream.readByte();
                    // the high bit aligns the image to the bottom of the map
                    if ((backgroundAlign & 0x80) != 0 && backgroundImage != null) {
                        backgroundOffsetY = mapHeight * 16 - backgroundImage.getHeight() - (backgroundAlign & 0x7f);
                    } else {
                        backgroundOffsetY = backgroundAlign & 0x7f;
                    }
                    if ((foregroundAlign & 0x80) != 0 && foregroundImage != null) {
                        foregroundOffsetY = mapHeight * 16 - foregroundImage.getHeight() - (foregroundAlign & 0x7f);
                    } else {
                        foregroundOffsetY = foregroundAlign & 0x7f;
                    }
                    // The two rightmost columns are excluded from scrolling. A 100 column map on a
                    // 240 px screen gives 98 * 16 - 240 = 1328. Maps narrower than the screen give
                    // a negative value.
                    maxScrollX = (mapWidth - 2) * 16 - GameCanvas.screenWidth;
                    mapPixelWidth = mapWidth * 16;
                    // The count is read unsigned, 0..255. layerCount above is read signed, and a
                    // negative value fails the array allocation, which is then caught.
                    spawnCount = stream.readByte() & 0xff;
                    spawnTypes = new byte[spawnCount];
                    spawnColumns = new short[spawnCount];
                    spawnRows = new short[spawnCount];
                    spawnLayers = new byte[spawnCount];
                    spawnRangeMin = new byte[spawnCount];
                    spawnRangeMax = new byte[spawnCount];
                    spawned = new boolean[spawnCount];
                    spawnFacing = new boolean[spawnCount];
                    spawnParams = new byte[spawnCount];
                    GameCanvas.maxSpawnLayer = 0;
                    for (int i = 0; i < spawnCount; i++) {
                        // packed spawn: type:5 column:8 row:5 facing:1 layer:3 range:5 param:5
                        int packed = stream.readInt();
                        int type = packed >> 27 & 0x1f;
                        int row = packed >> 14 & 0x1f;
                        int column = packed >> 19 & 0xff;
                        int layer = packed >> 10 & 7;
                        int param = packed & 0x1f;
                        int facing = packed >> 13 & 1;
                        int range = packed >> 5 & 0x1f;
                        int rangeMin;
                        int rangeMax;
                        // With bit 4 of range set, the spawn range is 0 up to the low four bits;
                        // otherwise it is the low four bits up to 127. For example, 0x13 gives
                        // 0..3 and 0x05 gives 5..127.
                        if ((range & 0x10) != 0) {
                            rangeMin = 0;
                            rangeMax = range & 0xf;
                        } else {
                            rangeMax = 127;
                            rangeMin = range & 0xf;
                        }
                        if (layer > GameCanvas.maxSpawnLayer) {
                            GameCanvas.maxSpawnLayer = (byte) layer;
                        }
                        spawnTypes[i] = (byte) type;
                        // Types outside 0-3 and this list are stored as 0, so they spawn as the
                        // basic type and count toward the soldier sprite check in step 7.
                        if (type > 3 && type != 17 && type != 23 && type != 25 && type != 26 && type != 6 && type != 7 && type != 15
                                && type != 10 && type != 5 && type != 14 && type != 16) {
                            spawnTypes[i] = 0;
                        }
                        spawnColumns[i] = (short) column;
                        spawnRows[i] = (short) row;
                        spawnLayers[i] = (byte) layer;
                        spawned[i] = false;
                        spawnRangeMin[i] = (byte) rangeMin;
                        spawnRangeMax[i] = (byte) rangeMax;
                        spawnFacing[i] = facing == 1;
                        spawnParams[i] = (byte) param;
                    }
                    // Objects carry only type, column, row and a four bit param at bits 13-10,
                    // unlike the five bit param at bits 4-0 of a spawn.
                    activeCount = stream.readByte() & 0xff;
                    // The object arrays are only allocated when there are actors2, and every later
                    // loop over them checks activeCount first.
                    if (activeCount != 0) {
                        objectTypes = new byte[activeCount];
                        objectColumns = new byte[activeCount];
                        objectRows = new byte[activeCount];
                        objectParams = new byte[activeCount];
                    }
                    for (int i = 0; i < activeCount; i++) {
                        int packed = stream.readInt();
                        objectTypes[i] = (byte) (packed >> 27 & 0x1f);
                        objectColumns[i] = (byte) (packed >> 19 & 0xff);
                        objectRows[i] = (byte) (packed >> 14 & 0x1f);
                        objectParams[i] = (byte) (packed >> 10 & 0xf);
                    }
                    // A level that contains spawn type 25 starts the player at y 80 instead of
                    // 176.
                    if (!hasActionCode(25)) {
                        playerStartY = 176;
                    } else {
                        playerStartY = 80;
                    }
                    playerStartX = 64;
                } catch (Throwable e) {
                    // a broken level file leaves the level partly loaded
                    try {
                        // If openStream failed, stream is still null here. The resulting exception
                        // is swallowed by the inner catch.
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                    break;
                }
                try {
                    stream.close();
                    System.gc();
                } catch (Throwable ignored) {
                }
                break;
            }
            // Steps 6 to 13 each load one group of sprites and repaint to show progress. A failure
            // is caught, so the step goes on without that sprite.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                try {
                    if (GameCanvas.menuStep == 6) {
                        GameCanvas.loadSprite(2, "allen", true, 79, 105);
                    } else if (GameCanvas.menuStep == 7) {
                        if (hasActionCode(0) || hasActionCode(1) || hasActionCode(2) || hasActionCode(3) || hasActionCode(26)) {
                            GameCanvas.loadSprite(8, "soldier", true, 64, 85);
                            GameCanvas.loadSprite(13, "bazooka", true, 64, 85);
                        }
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                    } else if (GameCanvas.menuStep == 8) {
                        // level specific sprites follow index 4 of the level entry, ended by -1
                        int slot = 0;
                        // The list relies on its -1 terminator; without it, the loop reads past
                        // the level entry.
                        while (levelTable[stageIndex][4 + slot] != -1) {
                            GameCanvas.loadSprite(30 + slot, resourceNames[levelTable[stageIndex][4 + slot]], false);
                            slot++;
                        }
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                    } else if (GameCanvas.menuStep == 9) {
                        if (hasActionCode(6)) {
                            GameCanvas.loadSprite(4, "tank", true, 65, 95);
                        }
                        if (hasActionCode(16) || hasActionCode(23)) {
                            GameCanvas.loadSprite(27, "ufo", false, 23, 38);
                        }
                        if (hasActionCode(23)) {
                            GameCanvas.loadSprite(28, "alienboss", false, 127, 127);
                            GameCanvas.loadSprite(29, "boss_bay", false, 62, 46);
                        }
                        if (hasActionCode(25)) {
                            GameCanvas.loadSprite(25, "sub", false, 104, 162);
                        }
                        if (hasActionCode(26)) {
                            GameCanvas.loadSprite(36, "bomber", false, 128, 158);
                        }
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                    } else if (GameCanvas.menuStep == 10) {
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                        if (hasActionCode(7)) {
                            GameCanvas.loadSprite(5, "slugtank", true, 64, 104);
                        }
                        if (hasActionCode(15)) {
                            GameCanvas.loadSprite(9, "plane", true, 68, 88);
                        }
                    } else if (GameCanvas.menuStep == 11) {
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                        if (hasActionCode(5)) {
                            GameCanvas.loadSprite(11, "chopper", true, 127, 127);
                        }
                        if (hasActionCode(10)) {
                            GameCanvas.loadSprite(12, "pillbox", true, 48, 95);
                        }
                        if (hasActionCode(14)) {
                            GameCanvas.loadSprite(23, "alien", true, 67, 86);
                        }
                    } else if (GameCanvas.menuStep == 12) {
                        GameCanvas.loadSprite(15, "bullet", false, 68, 69);
                        if (hasActionCode(17)) {
                            GameCanvas.loadSprite(10, "prisoner", false, 65, 90);
                        }
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                    } else if (GameCanvas.menuStep == 13) {
                        GameCanvas.loadSprite(16, "explosion", false, 17, 26);
                        GameCanvas.loadSprite(21, "small_impact", false, 44, 44);
                        GameCanvas.loadSprite(22, "smoke", false, 44, 44);
                        ((Canvas) MetalSlug3.game).repaint();
                        ((Canvas) MetalSlug3.game).serviceRepaints();
                    }
                } catch (Exception ignored) {
                    // a sprite that fails to load is skipped
                }
                break;
            case 14:
                nextSpawn = 0;
                // Integer arithmetic gives 80000 / 100 / 100 = 8.
                scrollStep = 1000 * 80 / 100 / 100;
                GameCanvas.debugFlags[1] = false;
                break;
            case 15: {
                player = new Enemy(2);
                player.isPlayer = true;
                player.countU = 8;
                player.animFrames = new byte[3];
                player.animFrames[0] = 0;
                player.animFrames[1] = 2;
                player.animFrames[2] = 3;
                for (int i = 0; i < spawnCount; i++) {
                    spawned[i] = false;
                }
                // The pool sizes 25, 10, 20 and 4 are repeated as loop bounds in resetLevel, so a
                // size change must be made in both places.
                enemies = new Enemy[25];
                enemyCount = 0;
                for (int i = 0; i < 25; i++) {
                    enemies[i] = new Enemy(8);
                    enemies[i].reset();
                    enemies[i].active = false;
                }
                actors = new Enemy[10];
                for (int i = 0; i < 10; i++) {
                    actors[i] = new Enemy(15);
                    actors[i].active = false;
                }
                activeSprites = new Enemy[20];
                for (int i = 0; i < 20; i++) {
                    activeSprites[i] = new Enemy(16);
                    activeSprites[i].active = false;
                }
                if (activeCount != 0) {
                    actors2 = new Enemy[activeCount];
                    for (int i = 0; i < activeCount; i++) {
                        // Object kinds start at 30, the same first slot the level specific sprites
                        // use in step 8, so object type 2 uses slot 32.
                        actors2[i] = new Enemy(30 + objectTypes[i]);
                        actors2[i].alive = true;
                        actors2[i].ageTicks = -1;
                        actors2[i].previousFrame = -1;
                        actors2[i].active = true;
                        // The column is stored in a signed byte, so it is masked back to 0..255. A
                        // column of 200 is held as -56 and gives a posX2 of 3200.
                        actors2[i].posX2 = (objectColumns[i] & 0xff) * 16;
                        actors2[i].posX = objectRows[i] * 16;
                        actors2[i].velocity[0] = -1;
                        actors2[i].kind = objectTypes[i];
                    }
                }
                buttons = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    buttons[i] = new Enemy(14);
                    buttons[i].active = false;
                }
                break;
            }
            default:
                break;
        }
        // Progress advances by 6 on every call, including unknown steps.
        GameCanvas.loadProgress += 6;
        ((Canvas) MetalSlug3.game).repaint();
        ((Canvas) MetalSlug3.game).serviceRepaints();
    }

    /** Restores the loaded level to its starting state. */
    public static void resetLevel() {
        bossActive = false;
        killCount = 0;
        spawnCursor = 0;
        dropCounter = 0;
        elapsedTicks = 0;
        hitCount = 0;
        shotCount = 0;
        frameCount = 0;
        enemyCount = 0;
        scrollLock = -1;
        bossIndex = -1;
        checkpointReached = false;
        // For a 14 row map this is 224 px, with groundY at 208, the top of the bottom row.
        baseY = mapHeight * 16;
        // The view anchors follow the loaded map size.
        GameCanvas.initMenuLayout();
        GameCanvas.scoreCounter = 0;
        GameCanvas.minScrollX = 0;
        groundY = baseY - 16;
        scrollX = 0;
        scrollY = 0;
        GameCanvas.viewY = bottomOffset;
        currentCheckpoint = -1;
        levelComplete = false;
        respawnDelay = 6;
        lastSpawnIndex = -1;
        player.alive = true;
        player.active = true;
        player.visible = true;
        player.state = 0;
        player.moveState = 0;
        player.actionStage = 0;
        player.targetIndex = -1;
        player.facingLeft = false;
        player.posX2 = playerStartX;
        player.posX = playerStartY;
        scrollSpeed = 0;
        nextSpawn = 0;
        gameState = 0;
        deathTimer = -1;
        countBQ = -1;
        attackMode = 0;
        attackTick = 0;
        ammoCount = 0;
        attackInterval = -1;
        checkpoint = -1;
        activeRow = -1;
        waveActive = false;
        nextWaveTick = -1;
        hudThreshold = 0;
        comboCount = 0;
        baseX = 0;
        bonusCounter = 0;
        lastHitIndex = -1;
        lastPickup = -1;
        pendingEvent = -1;
        invincibleTimer = 20;
        bossPhase = -1;
        for (int i = 0; i < 10; i++) {
            actors[i].active = false;
        }
        for (int i = 0; i < 20; i++) {
            activeSprites[i].active = false;
        }
        for (int i = 0; i < 25; i++) {
            enemies[i].active = false;
            enemies[i].targetIndex = -1;
        }
        for (int i = 0; i < 4; i++) {
            buttons[i].active = false;
        }
        for (int i = 0; i < spawnCount; i++) {
            spawned[i] = false;
        }
        if (activeCount != 0) {
            for (int i = 0; i < activeCount; i++) {
                actors2[i].active = true;
                actors2[i].ageTicks = -1;
                // Object animBits is only set here, so actors2 receive it when resetLevel follows
                // loading.
                actors2[i].animBits = 15;
                actors2[i].alive = true;
                actors2[i].posX2 = (objectColumns[i] & 0xff) * 16;
                actors2[i].posX = objectRows[i] * 16;
                actors2[i].velocity[0] = -1;
            }
        }
    }

  // ═══════════════════════════════════════════════════════════════
  //  GAME UPDATE
  // ═══════════════════════════════════════════════════════════════

  /**
   * Runs one tick of player input, movement, scrolling and attacks
   * for the current game state.
   */
  private static void updatePlayer()
  {

    // Both default to -1 each tick. Only the states below set other values.
    leftSoftkey = -1;
    rightSoftkey = -1;

    switch (gameState)
    {

      case 2:  // level complete – waits for confirmation

        // Short-circuit evaluation means key 16 is not consumed until timer 6 passes 3000, so an
        // earlier press stays pending.
        if (GameCanvas.timers[6] > 3000 && GameCanvas.consumeKey(16))
        {
          // Award level-complete bonus and load the next level
          finalScore = score + intTableH[GameCanvas.level] * comboCount + 500 * baseX;

          GameCanvas.nextLevel();
          return;
        }
        break;

      case 5:

        leftSoftkey = 8;
        rightSoftkey = 5;
        if (GameCanvas.consumeKey(6))
        {
          // Restart play
          countBQ = -1;
          deathTimer = -1;
          activeCount2 = 0;
          // The restart refills ammo from entry 5 of the table.
          ammo = ammoRefill[5];
          attackType = 0;
          gameState = 0;

          flagN = true;
          player.visible = true;
          player.atEdge = false;

          health = maxHealth;
          comboCount = 0;

          // Sets a tick 30 ticks after the restart.
          hudThreshold = GameCanvas.tickCount + 30;
          return;
        }
        if (GameCanvas.consumeKey(7))
        {
          GameCanvas.timers[3] = 3000;
          gameState = 4;
          return;
        }
        break;

      case 9:

        break;

      default:
        {
          // ── PLAYING STATE ─────────────────────────────────────────

          leftSoftkey = 0;

          if (GameCanvas.consumeKey(6))
          {
            // Leave the game
            GameCanvas.stopAllSounds();
            finalScore = score;   // record final score

            resetState();
            setLastKey(1);

            GameCanvas.screenState = 3;
            GameCanvas.clearKeys();
            GameCanvas.savedTickCount = GameCanvas.tickCount;
            return;
          }

          try
          {
            countDK++;

            int bL = 0;   // 1 while moving left
            int bR = 0;   // 1 while moving right

            // ── Attack sequence timer ─────────────────────────────────
            if (ammoCount != 0)
            {
              // attackTick counts up to ammoCount. At the end, the sequence resets only if the
              // player has control (countBQ == -1). Otherwise it stays held on its last tick.
              attackTick++;
              if (attackTick >= ammoCount)
              {
                if (countBQ == -1)
                {
                  attackMode = 0;
                  ammoCount = 0;
                  attackTick = 0;
                  actionCooldown = 0;
                  attackInterval = -1;
                }
                else
                {
                  attackTick = ammoCount - 1;
                }
              }
            }

            // All input, scrolling and animation below runs only while countBQ is -1.
            if (countBQ == -1)
            {
              // ── Animation frames for the current attack type ──
              int colIndex;

              switch (attackType)
              {
                case 0:  colIndex = 0; break;
                case 2:  colIndex = 7; break;
                case 3:  colIndex = 4; break;
                case 4:  colIndex = 5; break;
                case 5:  colIndex = 6; break;
                default: colIndex = 1; break;
              }
              // animFrames must hold at least three entries.
              player.animFrames[0] = (byte) colIndex;
              player.animFrames[1] = 2;
              player.animFrames[2] = 3;

              // ── Horizontal movement ──────────────────────────────────

              if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(15))
              {
                bL = 1;

                player.facingLeft = true;
                boolean canMove = checkPathClear(true);
                if (canMove)
                {
                  int newX = player.getX() - countAN;
                  // A step that would cross the 32-pixel margin is dropped rather than clamped.
                  // E.g. x 35 with step 4 stays at 35.
                  if (newX >= 32)
                  {
                    player.setX(newX);
                  }
                }

                if (!canMove)
                {
                  // Blocked – find what we are standing on
                  int gtIdx = getPlayerLane();
                  if (gtIdx != -1)
                  {
                    landOnGround(gtIdx);
                    animState = 0;
                    animLength = 4;
                  }
                }
              }

              if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(17))
              {
                bR = 1;

                player.facingLeft = false;
                boolean canMove = checkPathClear(false);
                if (canMove)
                {
                  int newX = player.getX() + countAN;
                  if (newX <= GameCanvas.screenWidth - 32)
                  {
                    player.setX(newX);
                  }
                }

                if (!canMove)
                {
                  // A blocked right move counts as standing still for the animation choice below.
                  bR = 0;
                  // Blocked – find what we are standing on
                  int gtIdx = getPlayerLane();
                  if (gtIdx != -1)
                  {
                    landOnGround(gtIdx);
                    animState = 0;
                    animLength = 4;
                  }
                }
              }

              // ── Jump, only when grounded (moveState == 0) ──
              if (GameCanvas.consumeKey(1) || GameCanvas.consumeKey(13))
              {
                if (isPathClear())
                {
                  if (player.moveState == 0)
                  {
                    player.moveState = 1;
                    player.actionStage = 0;
                  }
                }
              }

              if (GameCanvas.consumeKey(2) || GameCanvas.consumeKey(19))
              {
                if (player.moveState != 0 && isPlayable())
                {
                  // Attack in the air
                  if (GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    // Starting a new kind of attack begins a 4-tick sequence with interval 2 (4 >>
                    // 1). Repeating the same kind only rewinds attackTick to the interval,
                    // replaying the second half.
                    if (attackMode != 4 && attackMode != 9)
                    {
                      ammoCount = 4;
                      attackInterval = ammoCount >> 1;
                      attackTick = 0;
                    }
                    else if (attackTick > attackInterval)
                    {
                      attackTick = attackInterval;
                    }
                    attackMode = 4;
                  }
                }
                else if (!player.atEdge)
                {
                  player.atEdge = true;
                }
                else
                {
                  isPathClear();
                }
              }

              // ── Vertical scrolling ───────────────────────────────────
              int viewHeight = GameCanvas.screenHeight - getTopMargin() - getBottomMargin();
              if (player.getY() >= groundLevel)
              {
                if (player.getY() > groundLevel + (viewHeight >> 1) && GameCanvas.viewY < bottomOffset && !bonusActive)
                {
                  // Pins the player at mid-view and scrolls by the overshoot instead. E.g.
                  // groundLevel 40, viewHeight 200, y 150 gives delta 10: y becomes 140, scrollY
                  // grows by 10 and bottomY shrinks by 10.
                  int delta = player.getY() - (groundLevel + (viewHeight >> 1));
                  player.setY(groundLevel + (viewHeight >> 1));
                  GameCanvas.viewY += delta;
                  bottomY -= delta;
                  if (GameCanvas.viewY > bottomOffset)
                  {
                    GameCanvas.viewY = bottomOffset;
                    // When the scroll hits its limit, bottomY is reset to a fixed position derived
                    // from the screen and background height.
                    bottomY = GameCanvas.screenHeight - backgroundHeight - 32 + 4;
                  }
                }
              }
              else
              {
                // delta is negative here. E.g. groundLevel 40, y 30 gives delta -10: scrollY drops
                // by 10, y is pinned to 40 and bottomY grows by 10.
                int delta = -(groundLevel - player.getY());
                GameCanvas.viewY = delta + GameCanvas.viewY;
                player.setY(groundLevel);
                bottomY = bottomY - delta;
              }
              // Applied after both vertical branches.
              if (GameCanvas.viewY > bottomOffset)
              {
                GameCanvas.viewY = bottomOffset;
              }

              // ── Horizontal scrolling ─────────────────────────────────
              int px = player.getX();
              if (!player.facingLeft)
              {
                int rightLimit = GameCanvas.screenWidth - 48;
                if (scrollLock == -1)
                {
                  int step = 0;
                  // The camera step grows with the player's lead past countBV. E.g. countBV 80,
                  // countAN 4: x 150 gives 10, x 100 gives 4, x 90 gives 0. It applies whenever
                  // the player faces right, even without a key held, and the player's x is not
                  // shifted.
                  if (px > countBV + 64)
                  {
                    step = countAN + 6;
                  }
                  else if (px > countBV + 16)
                  {
                    step = countAN;
                  }
                  GameCanvas.scoreCounter += step;
                  if (GameCanvas.scoreCounter > maxScrollX)
                  {
                    GameCanvas.scoreCounter = maxScrollX;
                    if (player.getX() > rightLimit)
                    {
                      player.setX(rightLimit);
                    }
                  }
                }
                else if (player.getX() > rightLimit)
                {
                  player.setX(rightLimit);
                }
              }
              else if (scrollLock == -1 && px < countBV)
              {
                // Scrolls left by countBV - x, but never past minScrollX. E.g. scrollX 30,
                // minScrollX 0, countBV 80, x 70 scrolls by 10. With scrollX 5 it scrolls only by
                // 5.
                int room = GameCanvas.scoreCounter - GameCanvas.minScrollX;
                int step = countBV - px;
                if (step <= room)
                {
                  room = step;
                }
                GameCanvas.scoreCounter -= room;
              }

              // ── Animation state ──────────────────────────────────────
              if (player.atEdge && bL == 0 && bR == 0)
              {
                animState = 2;
                animLength = 3;
                // Restarts the frame counter whenever this pose is shown.
                countDK = 0;
              }
              else if (bL != 0 || bR != 0)
              {
                if (player.atEdge)
                {
                  animState = 2;
                  animLength = 3;
                }
                else
                {
                  animState = 1;
                  animLength = 5;
                }
                // Wraps the frame counter into the current animation's length, e.g. 7 % 5 = 2.
                countDK = countDK % animLength;
              }
              else if (countBQ == -1)
              {
                animState = 0;
                animLength = 4;
                countDK = countDK % animLength;
              }

              // ── Melee hit on nearby enemies ──────────────────────────
              if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14))
              {
                boolean attacked = false;

                if (isPlayable())
                {
                  int hitIndex = -1;

                  // Assumes enemies holds at least 25 entries. Every hittable enemy that overlaps
                  // the player takes 15 damage, not just one. hitIndex ends as the last one hit.
                  for (int i = 0; i < 25; i++)
                  {
                    Enemy e = enemies[i];
                    if (e.active)
                    {
                      boolean hittable = false;
                      if (e.kind == 14)
                      {
                        hittable = e.targetIndex != 3;
                      }
                      else if (e.kind == 17)
                      {
                        hittable = e.state == 0;
                      }
                      else
                      {
                        hittable = e.kind == 0 && e.targetIndex != 2 && e.targetIndex != 8 && e.delay != -1;
                      }

                      if (hittable && findOverlap(e, player) != -1)
                      {
                        hitIndex = i;
                        adjustHealth(i, -15);
                      }
                    }
                  }

                  if (hitIndex != -1)
                  {
                    // Clear all attack keys to prevent repeat hits
                    GameCanvas.clearKey(5);
                    GameCanvas.clearKey(8);
                    GameCanvas.clearKey(12);
                    attacked = true;
                    GameCanvas.clearKey(14);
                  }

                  if (attacked)
                  {
                    attackMode = 1;
                    ammoCount = 5;
                    attackTick = 0;
                    // A melee hit ends the tick early, skipping the other attacks, the ranged shot
                    // and the idle reset.
                    return;
                  }
                }
              }

              // By operator precedence, key 5 attacks even when isPlayable() is false. Only key 8
              // requires it.
              if (GameCanvas.isKeyDown(5) || (GameCanvas.isKeyDown(8) && isPlayable()))
              {
                if (actionCooldown == 0)
                {
                  if (GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    actionCooldown = 0;
                    if (attackMode == 5)
                    {
                      if (attackTick > attackInterval)
                      {
                        attackTick = attackInterval;
                      }
                    }
                    else
                    {
                      attackMode = 5;
                      ammoCount = 4;
                      attackTick = 0;
                      attackInterval = ammoCount >> 1;
                    }
                  }
                }
                else
                {
                  attackMode = 5;
                }
              }
              else if ((GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14)) && isPlayable())
              {
                if (actionCooldown == 0)
                {
                  // isPathClear() is evaluated before the cool-down check, on every such press
                  // while actionCooldown is 0.
                  if (isPathClear() && GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    actionCooldown = 0;
                    player.atEdge = false;
                    if (attackMode != 2 && attackMode != 8)
                    {
                      ammoCount = 4;
                      attackInterval = ammoCount >> 1;
                      attackTick = 0;
                    }
                    else if (attackTick > attackInterval)
                    {
                      attackTick = attackInterval;
                    }
                    attackMode = 2;
                  }
                }
                else
                {
                  attackMode = 2;
                }
              }

              // ── Ranged shot ──────────────────────────────────────────
              if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(20))
              {
                // This check is strict (>), unlike the >= used for the other attacks.
                if (attackMode == 0 && GameCanvas.tickCount > countCS + cooldownTable[8])
                {
                  // The cool-down restarts even when ammo is 0 and no shot is fired.
                  countCS = GameCanvas.tickCount;
                  actionCooldown = 0;
                  // Shot starts at the player's mid height
                  int shotX = player.getX();
                  // Mid height, e.g. y 100 with a value of 40 gives 80.
                  int waistY = player.getY() - (player.currentSignedByte() >> 1);

                  int speedX;
                  if (player.facingLeft)
                  {
                    speedX = -attackRange;
                  }
                  else
                  {
                    speedX = attackRange;
                  }

                  // Upward start speed, e.g. GRAVITY 3 gives -15 / 2 = -7, since Java integer
                  // division truncates toward zero.
                  int speedY = -(GRAVITY * 5) / 2;

                  if (ammo > 0)
                  {
                    spawnEffect(8, shotX, waistY, speedX, speedY, true);
                    ammo--;
                    attackMode = 3;
                    ammoCount = 3;
                    attackTick = 0;
                  }
                }

                // Cleared whether or not a shot fired, so holding the key gives one shot per
                // press.
                GameCanvas.clearKey(18);
                GameCanvas.clearKey(20);
              }

              // ── Idle state: no movement and no attack ──────────
              if (animState != 0 && bL == 0 && bR == 0 && attackMode == 0)
              {
                animState  = 0;
                animLength = 4;
              }
            }
            // Every completed playing tick returns here, so the break after the catch is reached
            // only after an exception.
            return;
          }
          catch (Throwable t)
          {
          }
        }
        break;

    }
  }

    /**
     * Runs one tick for the current gameState. State 0 is full gameplay, 2 and 5 only run
     * updatePlayer, and 4 and 9 keep the world animating until GameCanvas.timers[3] reaches zero. Any
     * Throwable ends the tick silently.
     */
    public static void updateFrame() {
        try {
            switch (gameState) {
                case 0: {
                    boolean hasEnemiesOnScreen = false;
                    placeUnits();
                    // Enemies of kind 17 never keep a wave open. While no wave is active, the next
                    // wave is never scheduled.
                    if (waveActive) {
                        if (enemyCount != 0) {
                            for (int i = 0; i < 25; i++) {
                                Enemy enemy = enemies[i];
                                if (enemy.active && enemy.kind != 17) {
                                    nextWaveTick = -1;
                                    hasEnemiesOnScreen = true;
                                }
                            }
                        }
                    } else {
                        nextWaveTick = -1;
                        hasEnemiesOnScreen = true;
                    }
                    // Once the screen is clear, the next wave is scheduled 20 ticks ahead, or
                    // never if every entry of waves has been used. checkpoint -2 marks this frame
                    // and is cleared at the end of state 0.
                    if (!hasEnemiesOnScreen && checkpoint != -1) {
                        nextWaveTick = waveIndex != waves.length ? GameCanvas.tickCount + 20 : -1;
                        checkpoint = -2;
                        activeRow = -1;
                    }
                    updatePlayer();
                    if (GameCanvas.tickCount >= hudThreshold) {
                        hudVisible = false;
                    }
                    playerUpdate: {
                        if (0 == 0) {
                            stepSize = player.atEdge ? 3 : 6;
                            if (deathTimer != -1) {
                                deathTimer++;
                                // once the death sequence has played out, either end the game or use up a life
                                if (deathTimer > frameOffsetsK.length + 20) {
                                    if (gameState != 4) {
                                        int nextState;
                                        if (GameCanvas.lives == 0) {
                                            // This timer is what states 4 and 9 wait on before
                                            // leaving.
                                            GameCanvas.timers[3] = 3000;
                                            nextState = 4;
                                        } else {
                                            GameCanvas.lives--;
                                            nextState = 5;
                                        }
                                        gameState = nextState;
                                    }
                                    break playerUpdate;
                                }
                            }
                            if (player.moveState != 0) {
                                int stage = player.actionStage;
                                // actionStage counts ticks of a jump: stages up to 5 rise, stage 6
                                // hangs, and later stages fall. The stage advances every tick.
                                if (stage <= 6) {
                                    if (stage <= 5) {
                                        player.moveState = 1;
                                        int probeY = player.getY() - player.getHeight() / 4;
                                        int probeX = player.getX();
                                        boolean canRise;
                                        // Rising stops on a tile with flag 0x2000 a quarter of the
                                        // player's height above getY(). It also stops on an actor
                                        // with flag bit 2 covering the point 8 px above getY().
                                        // Either case jumps straight to the hang stage.
                                        if ((tileAt(probeX, probeY) & 0x2000) == 0) {
                                            int headY = player.getY() - 8;
                                            int index = 0;
                                            while (true) {
                                                if (index >= activeCount) {
                                                    canRise = true;
                                                    break;
                                                }
                                                Enemy actor = actors2[index];
                                                if (actor.active && (objectParams[index] & 2) != 0 && probeX >= actor.getX()
                                                        && probeX < actor.getX() + actor.getWidth() && headY >= actor.getY()
                                                        && headY < actor.getY() + actor.getHeight()) {
                                                    canRise = false;
                                                    break;
                                                }
                                                index++;
                                            }
                                        } else {
                                            canRise = false;
                                        }
                                        if (canRise) {
                                            player.setY(player.getY() - damageScale);
                                        } else {
                                            player.actionStage = 5;
                                            player.moveState = 2;
                                        }
                                    } else {
                                        player.moveState = 2;
                                    }
                                } else {
                                    player.moveState = 3;
                                }
                                player.actionStage++;
                            } else if (!player.landed) {
                                // Walking off a ledge starts the fall at stage 6, the same point a
                                // jump reaches after rising.
                                switch (3) {
                                    case 1:
                                        player.actionStage = 4;
                                        break;
                                    case 2:
                                        player.actionStage = 5;
                                        break;
                                    case 3:
                                        player.actionStage = 6;
                                        break;
                                    default:
                                        break;
                                }
                                player.moveState = 3;
                            }
                            // A lane of -1 means the player is not standing on a platform.
                            // Animation state 7 always counts as unsupported.
                            int lane = getPlayerLane();
                            if (0 == 0 && animState == 7) {
                                lane = -1;
                            }
                            // posX is clamped to groundY, and the target and frame are only
                            // reset if the player is not dying.
                            if (player.posX >= groundY) {
                                player.posX = groundY;
                                if (player.moveState > 0) {
                                    landOnGround(0);
                                    if (deathTimer == -1) {
                                        player.targetIndex = -1;
                                        player.frameIndex = frameTable1D[0];
                                    }
                                }
                                player.landed = true;
                            } else if (lane == -1 && player.moveState == 0) {
                                player.moveState = 3;
                                player.actionStage = 8;
                            } else if (lane == -1 && player.moveState != 1 && player.posX < groundY) {
                                // An unsupported player who is not rising drops GameCanvas.frameTicks
                                // per tick.
                                player.setY(player.getY() + GameCanvas.frameTicks);
                            }
                            // The lane is checked again after this tick's movement so a fall can
                            // end on a platform. It is never checked during the rising phase.
                            int landingLane = getPlayerLane();
                            if (landingLane != -1 && player.moveState != 1) {
                                landOnGround(landingLane);
                            }
                        }
                        int hitIndex = findTarget(player, 0);
                        if (hitIndex != -1) {
                            Enemy enemy = actors[hitIndex];
                            // Kind 23 gets a finer test along its diagonal instead of the plain
                            // findTarget box hit.
                            if (enemy.kind == 23) {
                                int count = 1;
                                if (player.animFrames != null) {
                                    count = player.animFrames.length;
                                }
                                int enemy1First = enemy.frameIndex;
                                int enemy2First = player.frameIndex;
                                int enemy1startY = enemy.getTopEdge(0, enemy1First);
                                int yLengthEnemy1 = enemy.getBottomEdge(0, enemy1First) - enemy1startY;
                                int enemy1startX = enemy.getRightEdge(0, enemy1First);
                                int xLengthEnemy1 = enemy.getLeftEdge(0, enemy1First) - enemy1startX;
                                boolean bl = false;
                                // test the player's boxes against 14 overlapping slices along the object's diagonal
                                for (int i3 = 0; i3 < 14; ++i3) {
                                    // Each slice starts at i/16 of the object's extent and spans
                                    // 2/16 of it; for example, a length of 160 gives slice 3 the
                                    // range 30 to 50. The last slice, i = 13, ends at 15/16.
                                    int startX1 = enemy1startY + (i3 * yLengthEnemy1 >> 4);
                                    int endX1 = enemy1startY + ((i3 + 2) * yLengthEnemy1 >> 4);
                                    int endY1 = enemy1startX + ((i3 + 2) * xLengthEnemy1 >> 4);
                                    int startY1 = enemy1startX + (i3 * xLengthEnemy1 >> 4);
                                    // Only this axis is reordered, so a negative extent still
                                    // yields a low-to-high range for the overlap test below.
                                    if (endX1 < startX1) {
                                        int temp = endX1;
                                        endX1 = startX1;
                                        startX1 = temp;
                                    }
                                    for (int i6 = 0; i6 < count; ++i6) {
                                        int startX2 = player.getTopEdge(i6, enemy2First);
                                        int endX2 = player.getBottomEdge(i6, enemy2First);
                                        int endY2 = player.getLeftEdge(i6, enemy2First);
                                        int startY2 = player.getRightEdge(i6, enemy2First);
                                        // A slice counts as a hit when it overlaps any one of the
                                        // player's boxes; any hit among all slices and boxes
                                        // applies damage once.
                                        if (startX1 > endX2 || endX1 < startX2 || startY1 > startY2 || endY1 < endY2) continue;
                                        bl = true;
                                    }
                                }
                                if (bl) {
                                    tickTimer(damageTable[actors[hitIndex].kind]);
                                }
                            } else {
                                tickTimer(damageTable[actors[hitIndex].kind]);
                            }
                        }
                    }
                    player.frameIndex = getFrameIndex();
                    // A shot is only attempted on the tick attackTick reaches attackInterval, and
                    // only while ammo remains.
                    if (attackTick == attackInterval && ammoCount != 0) {
                        if (actionCooldown % 4 == 0) {
                            int spread = 0;
                            if (actionCooldown != 0) {
                                // The spread cycles through 0, -4 and +4 on successive shots; for
                                // example, actionCooldown 4 gives (1*2-3)*4 = -4 and 8 gives +4.
                                spread = actionCooldown / 4 % 3;
                                if (spread != 0) {
                                    spread = (spread * 2 - 3) * 4;
                                }
                            }
                            // Mode 2 shoots up, 4 shoots down, 5 shoots straight ahead and 8
                            // shoots diagonally up. Horizontal speed follows facingLeft, and other
                            // modes spawn nothing here.
                            switch (attackMode) {
                                case 2: {
                                    int frame = getFrameIndex();
                                    int shotX = player.midpoint(frame, 0) + spread;
                                    int shotY = player.objectIndexAt(frame, 0);
                                    int speedY = -GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, 0, speedY, true);
                                    break;
                                }
                                case 4: {
                                    int frame = getFrameIndex();
                                    int shotX = player.midpoint(frame, 0) + spread;
                                    int shotY = player.getRightEdge(0, frame);
                                    int speedY = GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, 0, speedY, true);
                                    break;
                                }
                                case 5: {
                                    int frame = getFrameIndex();
                                    int shotX = player.projectPoint(frame, 0);
                                    int shotY = (player.getLeftEdge(0, frame) + player.getRightEdge(0, frame) >> 1) + spread;
                                    int speedX = attackRange;
                                    if (player.facingLeft) {
                                        speedX = -speedX;
                                    }
                                    spawnEffect(attackType, shotX, shotY, speedX, 0, true);
                                    break;
                                }
                                case 8: {
                                    int frame = getFrameIndex();
                                    int shotX = player.projectPoint(frame, 0) + spread;
                                    int shotY = player.objectIndexAt(frame, 0);
                                    int speedX = player.facingLeft ? -attackRange : attackRange;
                                    int speedY = -GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, speedX, speedY, true);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // For attack type 1 outside modes 1, 6 and 7, the burst continues by
                        // holding attackTick one short of attackInterval. A shot fires only when
                        // actionCooldown is a multiple of 4, so 20 steps yield 5 shots (0, 4, 8,
                        // 12, 16) before the cooldown resets.
                        if (attackType == 1 && attackMode != 1 && attackMode != 6 && attackMode != 7 && (!player.atEdge || attackMode == 5)) {
                            ++actionCooldown;
                            if (actionCooldown < 20) {
                                attackTick = attackInterval - 1;
                            } else {
                                actionCooldown = 0;
                            }
                        } else {
                            actionCooldown = 0;
                        }
                    }
                    int n = 0;
                    updateEnemies2();
                    updateProjectiles();
                    for (; n < activeCount; n++) {
                        Enemy x = actors2[n];
                        if (x.active) {
                            x.posX2 = x.posX2;
                            x.posX = x.posX;
                            // Only actors with flag bit 8 that are still alive (ageTicks -1) take
                            // damage. animBits holds their remaining hit points, and reaching zero
                            // awards 500 and records the death tick.
                            if ((objectParams[n] & 8) != 0 && x.ageTicks == -1) {
                                int hitIndex = findTarget(x, 3);
                                if (hitIndex != -1) {
                                    Enemy e = actors[hitIndex];
                                    x.animBits -= damageTable[e.kind];
                                    if (x.animBits <= 0) {
                                        score += 500;
                                        x.ageTicks = GameCanvas.tickCount;
                                    }
                                }
                            }
                            // velocity[0] of a destroyed actor holds an index into enemies, or -1.
                            // The linked enemy is removed only if its velocity[1] tick is less
                            // than 20 ticks old.
                            if (x.ageTicks != -1) {
                                if (x.velocity[0] != -1) {
                                    Enemy p = enemies[x.velocity[0]];
                                    if (GameCanvas.tickCount - p.velocity[1] < 20) {
                                        p.active = false;
                                        enemyCount--;
                                    }
                                }
                                int width = x.getWidth();
                                int age = GameCanvas.tickCount - x.ageTicks;
                                // A destroyed actor lives 8 ticks and emits 4 debris offsets per
                                // tick.
                                if (age >= 8 && x.active) {
                                    x.active = false;
                                } else if (GameCanvas.tickCount - age >= 3) {
                                    // At age 4 the actor is hidden and the sound plays. Screen
                                    // shake starts for about 9 ticks but is not restarted while
                                    // one is already running.
                                    if (age >= 4 && x.visible) {
                                        x.visible = false;
                                        GameCanvas.playSound(2);
                                        if (!bonusActive) {
                                            bonusActive = true;
                                            bonusEndTick = GameCanvas.tickCount + 10;
                                            bonusEndTick--;
                                            shakeOffsetX = 0;
                                            shakeOffsetY = 0;
                                        }
                                        int i = 0;
                                        while (i < 4) {
                                            i++;
                                            setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                        }
                                    } else if (age < 8) {
                                        for (int i = 0; i < 4; i++) {
                                            setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < 4; i++) {
                                        setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                    }
                                }
                            }
                        }
                    }
                    updateSprites();
                    updatePickups();
                    if (backgroundWidth > 0) {
                        // Scroll positions are fixed point with 8 fractional bits. With no scroll
                        // speed the offset follows GameCanvas.scoreCounter at half a pixel per count and
                        // wraps at the image width; for example, width 100 and scoreCounter 300
                        // give -(38400 % 25600) = -12800, which is -50 px.
                        bgScrollX = scrollSpeedX == 0 ? -((GameCanvas.scoreCounter << 7) % (backgroundWidth << 8)) : (bgScrollX += scrollSpeedX) % (backgroundWidth << 8);
                        if (foregroundWidth != 0) {
                            // The foreground is only scrolled when its width is nonzero, so the
                            // modulo never divides by zero.
                            bgScrollY2 = scrollSpeedY == 0 ? -((GameCanvas.scoreCounter << 7) % (foregroundWidth << 8)) : (bgScrollY2 += scrollSpeedY) % (foregroundWidth << 8);
                        }
                    }
                    player.advanceScript();
                    // The shake offsets are random up to shakeAmplitudes[0] and negated. Clearing
                    // bonusActive allows the next explosion to start a new shake.
                    if (bonusEndTick >= GameCanvas.tickCount) {
                        shakeOffsetX = -randomBelow(shakeAmplitudes[0]);
                        shakeOffsetY = -randomBelow(shakeAmplitudes[0]);
                    } else {
                        bonusActive = false;
                    }
                    // The level ends once the player is within half a screen of mapPixelWidth and
                    // every remaining enemy is of kind 17.
                    if (player.posX2 >= mapPixelWidth - (GameCanvas.screenWidth >> 1)) {
                        if (enemyCount != 0) {
                            int remaining = 0;
                            for (int i = 0; i < 25; ++i) {
                                if (enemies[i].active && enemies[i].kind == 17) {
                                    ++remaining;
                                }
                            }
                            if (enemyCount == remaining) {
                                startGame();
                            }
                        } else {
                            startGame();
                        }
                    }
                    frameUpdated = true;
                    // subState counts down by one per gameplay tick and stops at zero.
                    if (0 != GameCanvas.subState) {
                        GameCanvas.subState--;
                    }
                    // On the frame a wave was cleared, checkpoint returns to -1 so the clear is
                    // handled only once.
                    if (checkpoint == -2) {
                        checkpoint = -1;
                        return;
                    }
                    break;
                }
                case 2:
                case 5: {
                    updatePlayer();
                    return;
                }
                case 4:
                case 9: {
                    updateEnemies2();
                    updateProjectiles();
                    updateSprites();
                    updatePickups();
                    player.advanceScript();
                    // Both states hold here until the timer runs out.
                    if (GameCanvas.timers[3] != 0) break;
                    // State 9 drops the background and continues in state 2.
                    if (gameState == 9) {
                        GameCanvas.timers[6] = 0;
                        backgroundWidth = 0;
                        backgroundSprite = null;
                        gameState = 2;
                        return;
                    }
                    if (gameState != 4) break;
                    // State 4 keeps the score. With no lives left the level is finished; otherwise
                    // the game returns to the menu and the level is rebuilt.
                    finalScore = score;
                    if (GameCanvas.lives == 0) {
                        GameCanvas.finishLevel();
                        break;
                    }
                    GameCanvas.quitToMenu();
                    initLevel();
                    return;
                }
                default:
                    break;
            }
            return;
        }
        catch (Throwable arg) {
            return;
        }
    }

    /**
     * Takes a free slot among actors[0..9] and starts an effect of the given type with velocity
     * (dx, dy). Returns the slot, or -1 when all ten are active. When counted is true, every
     * effect except kind 8 decrements activeCount2, and reaching zero also clears attackType.
     */
    private static int spawnEffect(
        int type, int x, int y, int dx, int dy, boolean counted)
    {
        int slot;
        int[] scratch = collisionScratch;
        // The scan starts at 9 and counts down, so higher indices are used first. Entries from 10
        // up are never used as effect slots.
        int index = 10;
        while (true)
        {
            if (index == 0)
            {
                slot = -1;
                break;
            }
            if (!actors[--index].active)
            {
                slot = index;
                break;
            }
        }
        if (slot != -1)
        {
            Enemy effect = actors[slot];
            effect.fixedPoint = true;
            effect.kind = type;
            effect.active = true;
            effect.frameIndex = 0;
            effect.facingLeft = false;
            effect.flagG = false;
            effect.delay = 0;
            effect.targetIndex = -1;
            effect.animBits = 0;
            effect.visible = true;
            effect.setFrameByType(15);
            effect.velocity[0] = dx;
            effect.velocity[1] = dy;
            effect.animParams = null;
            // computeDirection fills the shared collisionScratch, and entries 2 and 3 are read
            // right below. Only the low 8 bits of velocity[0] reach it, so a dx of 200 is seen as
            // -56.
            Enemy.computeDirection(scratch, 0, 0, (byte) effect.velocity[0], effect.velocity[1]);
            effect.facingLeft = scratch[3] != 0;
            int frameOffset = scratch[2];
            // trimmedOffset compresses the direction offset: 0 stays 0, 1 becomes 0, 2 and 3
            // become 1, and 4 becomes 2. Negative values are unchanged.
            int trimmedOffset = frameOffset;
            if (trimmedOffset > 0)
            {
                --trimmedOffset;
            }
            if (trimmedOffset > 1)
            {
                --trimmedOffset;
            }
            switch (effect.kind)
            {
                case 0:
                {
                    effect.setFrame(0, startFrames, startFrames.length, true);
                    break;
                }
                case 1:
                {
                    // Cases 1 and 13 pass the untrimmed offset, and cases 2 and 3 the trimmed one,
                    // each negated.
                    effect.setFrame(2, animM, -frameOffset, true);
                    if (dx == 0)
                    {
                        effect.posX2 += GameCanvas.fixedFromInt(animT[GameCanvas.tickCount % animT.length]);
                        break;
                    }
                    effect.posX += GameCanvas.fixedFromInt(animT[GameCanvas.tickCount % animT.length]);
                    break;
                }
                case 2:
                {
                    effect.setFrame(4, animP, -trimmedOffset, true);
                    // The arithmetic shift divides by 16, rounding toward negative infinity: 40
                    // becomes 2 and -40 becomes -3.
                    effect.velocity[0] >>= 4;
                    effect.velocity[1] >>= 4;
                    break;
                }
                case 3:
                {
                    effect.setFrame(3, animO, -trimmedOffset, false);
                    break;
                }
                case 4:
                {
                    // delay keeps the spawn tick, and the velocity set from dx and dy is doubled.
                    effect.delay = GameCanvas.tickCount;
                    effect.actionStage = 0;
                    effect.velocity[0] *= 2;
                    effect.velocity[1] *= 2;
                    effect.setFrame(9, animAj, animAj.length, false);
                    break;
                }
                case 5:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    // With dx 0, velocity[1] holds the fixed-point distance from y to the top edge
                    // (dy < 0) or to the bottom edge. For example, y 50 on a screen 320 high gives
                    // fixedFromInt(270). Otherwise the same is done for x against screenWidth,
                    // with dx choosing the edge.
                    if (dx == 0)
                    {
                        effect.idleTicks = 1;
                        effect.velocity[0] = GameCanvas.fixedFromInt(5);
                        if (dy < 0)
                        {
                            effect.velocity[1] = -GameCanvas.fixedFromInt(y);
                        } else {
                            effect.velocity[1] = GameCanvas.fixedFromInt(GameCanvas.screenHeight - y);
                        }
                    } else
                    {
                        effect.idleTicks = 0;
                        effect.velocity[1] = GameCanvas.fixedFromInt(5);
                        if (dx < 0)
                        {
                            effect.velocity[0] = -GameCanvas.fixedFromInt(x);
                        } else {
                            effect.velocity[0] = GameCanvas.fixedFromInt(GameCanvas.screenWidth - x);
                        }
                    }
                    effect.animParams[1] = 5;
                    effect.animBits = 1;
                    effect.ageTicks = GameCanvas.tickCount;
                    break;
                }
                case 8:
                {
                    effect.flagG = true;
                    effect.setFrame(7, animA, animA.length, true);
                    break;
                }
                case 9:
                {
                    // Mirrors the facing that computeDirection produced.
                    effect.facingLeft = !effect.facingLeft;
                    effect.flagG = true;
                    effect.setFrame(6, animAe, animAe.length, true);
                    break;
                }
                case 10:
                {
                    effect.setFrame(11, animD, animD.length, true);
                    break;
                }
                case 11:
                {
                    effect.setFrame(8, animB, animB.length, true);
                    break;
                }
                case 12:
                {
                    effect.setFrame(15, animF, animF.length, true);
                    break;
                }
                case 13:
                {
                    effect.setFrame(12, animN, -frameOffset, true);
                    break;
                }
                case 14:
                {
                    effect.setFrame(13, animC, animC.length, true);
                    break;
                }
                case 15:
                {
                    effect.setFrame(14, animE, animE.length, true);
                    effect.resetMovement(2);
                    break;
                }
                case 16:
                {
                    effect.setFrame(16, animG, animG.length, true);
                    break;
                }
                case 17:
                {
                    effect.setFrame(17, animH, animH.length, true);
                    break;
                }
                case 18:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    effect.idleTicks = 1;
                    effect.velocity[0] = GameCanvas.fixedFromInt(GameCanvas.screenWidth / 5);
                    if (dy >= 0) {
                        // For dy >= 0 the distance runs down to groundY less viewY. For
                        // example, groundY 300, viewY 40 and y 100 give fixedFromInt(160).
                        effect.velocity[1] = GameCanvas.fixedFromInt(groundY - GameCanvas.viewY - y);
                    } else {
                        effect.velocity[1] = -GameCanvas.fixedFromInt(y);
                    }
                    effect.animParams[1] = 9;
                    effect.animBits = 25;
                    effect.ageTicks = 0;
                    break;
                }
                case 19:
                {
                    effect.setFrame(19, animI, animI.length, true);
                    effect.flagG = true;
                    break;
                }
                case 20:
                {
                    effect.facingLeft = !effect.facingLeft;
                    effect.flagG = true;
                    effect.setFrame(20, animAa, animAa.length, true);
                    break;
                }
                case 21:
                {
                    effect.setFrame(21, animL, animL.length, true);
                    effect.resetMovement(-1);
                    effect.direction[1] = 1;
                    effect.velocity[0] = startValue;
                    effect.flagG = false;
                    break;
                }
                case 22:
                {
                    effect.setFrameByType(36);
                    effect.resetMovement(2);
                    break;
                }
                case 23:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    effect.idleTicks = 2;
                    // Shifts the spawn x by half the horizontal velocity in whole units before the
                    // position is stored below. If fixedToInt gives 10, x grows by 5.
                    x += GameCanvas.fixedToInt(effect.velocity[0]) >> 1;
                    effect.animParams[1] = 30;
                    effect.animBits = 30;
                    effect.ageTicks = 0;
                    break;
                }
                case 24:
                {
                    effect.setFrame(22, animK, animK.length, true);
                    break;
                }
                case 25:
                {
                    effect.setFrame(8, animB, animB.length, true);
                    effect.resetMovement(-1);
                    effect.velocity[1] = defaultY;
                    effect.velocity[0] = defaultX;
                    effect.flagG = false;
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The stored position comes from x and y, including any change made in the switch. x
            // plus GameCanvas.scoreCounter goes to posX2 and y plus GameCanvas.viewY to posX, both
            // in fixed point.
            effect.posX2 = GameCanvas.fixedFromInt(x + GameCanvas.scoreCounter);
            effect.posX = GameCanvas.fixedFromInt(y + GameCanvas.viewY);
            if (counted)
            {
                effect.countL = 0;
                // Kind 8 never changes activeCount2. For other kinds the count drops by one, and
                // at zero or below it is clamped to 0 and attackType reset to 0. The slot is
                // returned on either path.
                if (0 == 0 && effect.kind != 8)
                {
                    if (--activeCount2 <= 0)
                    {
                        activeCount2 = 0;
                        attackType = 0;
                        return slot;
                    }
                }
            } else
            {
                // countL separates counted effects (0) from uncounted ones (1).
                effect.countL = 1;
            }
        }
        return slot;
    }

    /**
     * Takes a free slot among activeSprites[0..19], scanning from 19 down, and places a bullet at
     * rest at (x, y). Returns the slot, or -1 when all twenty are active. Types 5, 6 and 12
     * replace the default frame type 16, and type 0 keeps it.
     */
    private static int spawnBullet(int type, int x, int y, boolean splash)
    {
        int slot;
        int index = 20;
        while (true)
        {
            if (index == 0)
            {
                slot = -1;
                break;
            }
            if (!activeSprites[--index].active)
            {
                slot = index;
                break;
            }
        }
        if (slot != -1)
        {
            Enemy bullet = activeSprites[slot];
            bullet.frameIndex = 0;
            bullet.active = true;
            bullet.setX(x);
            bullet.setY(y);
            bullet.velocity[0] = 0;
            bullet.velocity[1] = 0;
            bullet.kind = type;
            bullet.ageTicks = -1;
            bullet.setFrameByType(16);
            switch (type)
            {
                case 12:
                {
                    bullet.setFrameByType(8);
                    bullet.setFrame(type, animX, animX.length, false);
                    break;
                }
                case 6:
                {
                    bullet.setFrameByType(21);
                    bullet.setFrame(type, animW, animW.length, false);
                    break;
                }
                case 5:
                {
                    bullet.setFrameByType(22);
                    bullet.setFrame(type, animV, animV.length, false);
                    break;
                }
                case 0:
                {
                    bullet.setFrame(type, animU, animU.length, false);
                }
            }
            // A type-0 splash hits each active kind-0 enemy in slots 0..24 that is not a part
            // (flagI) and has countS -1. The centres must be under 32 apart on both axes: a gap of
            // 31 hits, 32 does not.
            if (splash && type == 0)
            {
                Enemy source = activeSprites[slot];
                for (int i = 0; i < 25; ++i)
                {
                    Enemy target = enemies[i];
                    if (target.active && !target.flagI && target.kind == 0 && target.countS == -1)
                    {
                        int distanceX = Math.abs(target.getX() + target.getWidth() / 2 - (source.getX() + source.currentByte() / 2));
                        int distanceY = Math.abs(target.getY() + target.getHeight() / 2 - (source.getY() + source.currentSignedByte() / 2));
                        if (distanceX >= 32 || distanceY >= 32) continue;
                        // Setting countS to tickCount + 4 keeps this enemy out of later splashes
                        // until countS is back to -1.
                        target.countS = GameCanvas.tickCount + 4;
                        Enemy.adjustHealth(i, 4);
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Takes a free slot in enemies, scanning from index 24 down, and configures it by type.
     * Returns the slot, or -1 when the pool is full or the type is not listed. Types 0, 1, 2, 3,
     * 12 and 13 are all stored as kind 0. Composite types 23, 25 and 26 call this method again for
     * their parts, so one call can claim up to five slots.
     */
    private static int spawnActor(int speedIndex, int type, int x, int y)
    {
        Enemy actor;
        int slot = 25;
        while (true)
        {
            if (slot == 0)
            {
                slot = -1;
                break;
            }
            if (!enemies[--slot].active) break;
        }
        if (slot != -1)
        {
            actor = enemies[slot];
            actor.reset();
            // Types 5, 6, 7, 10, 15, 17, 23, 25 and 26 read spawnParams[speedIndex] with no check,
            // so they must never be spawned with speedIndex -1. Only type 16 guards it. Every part
            // spawned by a composite below passes -1 and is of a type that does not read
            // spawnParams.
            switch (type)
            {
                case 16:
                {
                    actor.initEntity(27, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(1);
                    actor.setFrame(0, animZ, animZ.length, true);
                    // The guard is needed because type 23 spawns this type as a part with
                    // speedIndex -1.
                    if (speedIndex > -1)
                    {
                        actor.spriteId = spawnParams[speedIndex];
                    }
                    break;
                }
                case 1:
                {
                    actor.initEntity(13, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 16);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 7:
                {
                    actor.initEntity(5, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 4);
                    actor.flipY = true;
                    type = 7;
                    actor.countU = 6;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 5;
                    actor.spriteId = spawnParams[speedIndex];
                    actor.setFrame(0, animAk, animAk.length, true);
                    break;
                }
                case 6:
                {
                    actor.initEntity(4, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 4);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.spriteId = spawnParams[speedIndex];
                    type = 6;
                    break;
                }
                case 5:
                {
                    actor.initEntity(11, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 5;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.flagG = false;
                    actor.resetMovement(3);
                    actor.spriteId = spawnParams[speedIndex];
                    type = 5;
                    break;
                }
                case 17:
                {
                    actor.initEntity(10, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.setFrame(0, animAg, animAg.length, true);
                    actor.spriteId = spawnParams[speedIndex];
                    actor.flipY = true;
                    actor.facingLeft = true;
                    break;
                }
                case 12:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 32);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 13:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 2);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 2:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 10);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 3:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 9);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 0:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 4);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 15:
                {
                    actor.initEntity(9, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.flagG = false;
                    actor.resetMovement(3);
                    actor.spriteId = spawnParams[speedIndex];
                    type = 15;
                    break;
                }
                case 10:
                {
                    actor.initEntity(12, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.spriteId = spawnParams[speedIndex];
                    type = 10;
                    break;
                }
                case 22:
                {
                    actor.initEntity(25, 0, 0, 0, 11, 0);
                    break;
                }
                case 18:
                {
                    actor.initEntity(25, 0, 0, 0, 8, 0);
                    break;
                }
                case 21:
                {
                    actor.initEntity(36, 0, 0, 0, 18, 0);
                    break;
                }
                case 19:
                {
                    actor.initEntity(36, 0, 0, 0, 15, 0);
                    break;
                }
                case 20:
                {
                    actor.initEntity(36, 0, 0, 0, 16, 0);
                    break;
                }
                case 26:
                {
                    actor.initEntity(36, 30, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    actor.countU = 1;
                    actor.animFrames = new byte[6];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.animFrames[2] = 2;
                    actor.animFrames[3] = 3;
                    actor.animFrames[4] = 8;
                    actor.animFrames[5] = 15;
                    actor.spriteId = spawnParams[speedIndex];
                    actor.countL = 0;
                    actor.children = new Enemy[5];
                    actor.childOrder = new byte[]{2, 3, -1, 0, 1};
                    // Each part needs its own free slot in enemies, because the returned index
                    // goes straight into enemies[...].
                    int firstSlot = spawnActor(-1, 1, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    actor.children[0].visible = false;
                    actor.children[0].setFrame(15, animR, -3, false);
                    int secondSlot = spawnActor(-1, 19, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    int thirdSlot = spawnActor(-1, 20, 0, 0);
                    // Parts are stored by fixed index rather than spawn order. The type-20 part
                    // goes to children[3] and the type-21 part to children[2].
                    actor.children[3] = enemies[thirdSlot];
                    actor.children[3].flagI = true;
                    actor.children[3].posX2 = 0;
                    actor.children[3].posX = 0;
                    actor.children[3].visible = false;
                    int fourthSlot = spawnActor(-1, 21, 0, 0);
                    actor.children[2] = enemies[fourthSlot];
                    actor.children[2].flagI = true;
                    actor.children[2].posX2 = 0;
                    actor.children[2].posX = 0;
                    actor.children[2].visible = false;
                    break;
                }
                case 24:
                {
                    actor.initEntity(29, 0, GameCanvas.tickCount + 1, 0, 0, 0);
                    actor.setFrame(0, animScripts[0], animScripts[0].length, false);
                    break;
                }
                case 14:
                {
                    actor.initEntity(23, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    type = 14;
                    break;
                }
                case 23:
                {
                    actor.initEntity(28, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    actor.setFrame(0, animY, animY.length, true);
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.spriteId = spawnParams[speedIndex];
                    actor.children = new Enemy[2];
                    actor.childOrder = new byte[]{0, 1, -1};
                    int firstSlot = spawnActor(-1, 24, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    actor.children[0].posX2 = 2;
                    actor.children[0].posX = 52;
                    int secondSlot = spawnActor(-1, 16, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    // Type 16 skips spriteId when spawned with speedIndex -1, so this part's spriteId
                    // is filled here instead.
                    actor.children[1].spriteId = Enemy.randomBelow(10);
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    break;
                }
                case 25:
                {
                    actor.initEntity(25, 10, GameCanvas.tickCount + 20, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    // accum[0] starts 50 below the player's posX2, for example 70 when
                    // player.posX2 is 120.
                    actor.accum[0] = player.posX2 - 50;
                    actor.countU = 1;
                    actor.animFrames = new byte[3];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.animFrames[2] = 2;
                    actor.spriteId = spawnParams[speedIndex];
                    // This type always starts at y 208, whatever y was passed. x is still taken
                    // from the argument.
                    y = 208;
                    actor.children = new Enemy[3];
                    actor.childOrder = new byte[]{-1, 1, 0};
                    int firstSlot = spawnActor(-1, 18, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    int secondSlot = spawnActor(-1, 22, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    actor.children[1].visible = false;
                    break;
                }
                default:
                {
                    // An unlisted type returns -1 after reset() has already run on the slot. kind,
                    // position, timers[5] and activeCount3 are left untouched.
                    return -1;
                }
            }
            GameCanvas.timers[5] = 0;
            // activeCount3 counts every spawned entry, parts included. A type-26 actor raises it
            // by 5 (parent and four parts), and types 23 and 25 raise it by 3 each.
            ++activeCount3;
            actor.kind = type;
            // Unlike spawnEffect, x and y are stored as given, with no fixedFromInt conversion and
            // no view offset. x goes to posX2 and y to posX.
            actor.posX2 = x;
            actor.posX = y;
        }
        return slot;
    }

	private static void updateEnemy2(final int id) {
		Enemy unit = enemies[id];
		boolean allowFire = false;
		int target = findTarget(unit, 1);
		if (target != -1) {
			Enemy other = actors[target];
			// The base damage applies to every hit, even when no part counter changes.
			adjustHealth(id, damageTable[other.kind]);
			// each part keeps a six-bit hit counter, starting at bit 8
			if (unit.kind == 26 || unit.kind == 25)
				if ((other.moveState <= 3 && unit.kind == 26)
						|| (other.moveState <= 2 && unit.kind == 25)) {
					// The shift amount is 8 + moveState * 6, because + binds tighter than >> and
					// >> binds tighter than &. For moveState 2 the counter sits in bits 20 to 25.
					// For moveState 3 it sits in bits 26 to 31, which includes the sign bit. A
					// counter that is already 0 stays clamped at 0 and raises allowFire again on
					// every later hit.
					int newHp = (unit.animBits >> 8 + other.moveState * 6 & 63) - 1;
					if (newHp <= 0) {
						newHp = 0;
						allowFire = true;
					}
					// Clear the six-bit field before writing into it. Otherwise the new value is
					// ORed with the old bits.
					unit.animBits &= ~(63 << 8 + other.moveState * 6);
					unit.animBits |= newHp << 8 + other.moveState * 6;
				}

			// ageTicks counts hits on part 2 here. Three hits start subState 39 and hide the
			// turret. It is reset to 0 when state 35 is entered.
			if (unit.kind == 26 && other.moveState == 2 && unit.subState != 39
					&& unit.animFrames[2] != 6 && unit.children[0].visible) {
				unit.ageTicks++;
				if (unit.ageTicks >= 3) {
					unit.subState = 39;
					unit.children[0].visible = false;
				}
			}

			if (allowFire) {
				int moveState = other.moveState;
				if (unit.kind == 26) {
					if (moveState == 0 && unit.animFrames[0] != 4)
						unit.animFrames[0] = 4;

					if (moveState == 1 && unit.animFrames[1] != 5)
						unit.animFrames[1] = 5;

					if (moveState == 2 && unit.animFrames[2] != 6) {
						unit.children[0].visible = false;
						unit.animFrames[2] = 6;
					}

					if (moveState == 3 && unit.animFrames[3] != 7)
						unit.animFrames[3] = 7;
				} else if (unit.kind == 25) {
					if (moveState == 0 && unit.animFrames[0] != 3)
						unit.animFrames[0] = 3;

					if (moveState == 1 && unit.animFrames[1] != 4)
						unit.animFrames[1] = 4;

					if (moveState == 2 && unit.animFrames[2] != 5)
						unit.animFrames[2] = 5;
				}
			}
		}

		// allowFire is reused from here on to mean that the anchorY2 tick deadline has passed. It
		// is reset so a destroyed part does not trigger a state change.
		allowFire = false;
		unit.advanceScript();
		if (GameCanvas.tickCount >= unit.anchorY2)
			allowFire = true;

		if (unit.kind == 25) {
			int newState = -1;
			if (unit.state == 13) {
				moveUnit(
						unit,
						GameCanvas.scoreCounter + (GameCanvas.screenWidth >> 1),
						0, true, false, false);
				unit.idleTicks = 0;
				int w = unit.getWidth();
				spawnBullet(
						0,
						unit.getX() + randomBelow(w) - (w >> 1),
						unit.getY() - randomBelow(unit.getHeight()),
						false);
				unit.delay++;
				if (unit.delay > 8) {
					unit.state = 14;
					unit.delay = 0;
				}
			} else if (unit.state == 14) {
				unit.idleTicks = 0;
				unit.delay++;
				int w = unit.getWidth();
				spawnBullet(
						0,
						unit.getX() + randomBelow(w) - (w >> 1),
						unit.getY() - randomBelow(unit.getHeight()),
						false);
				if (unit.delay >= 5) {
					unit.children[0].active = false;
					unit.children[1].active = false;
					// This count must match the number of children deactivated: 2 for kind 25 and
					// the default kind, 4 for kind 26.
					activeCount3 -= 2;
					releaseSlot(id);
					return;
				}

			} else if (unit.state == 24) {
				if (!allowFire) {
					unit.posX++;
					// posX is drawn against viewY, so here it is the vertical position. It drifts
					// 1 per tick and is held within baseY ± 16.
					if (unit.posX > baseY + 16)
						unit.posX = baseY + 16;
				} else {
					newState = 18;
				}
			} else if (unit.state == 25) {
				if (allowFire) {
					newState = 11;
				} else {
					unit.posX--;
					if (unit.posX < baseY - 16)
						unit.posX = baseY - 16;
				}
			} else if (unit.state == 18 || unit.state == 20) {
				// children[1].posX slides between 40 and 0 at 2 per tick, so a full slide takes 20
				// ticks. States 18 and 20 retract it and states 19 and 21 extend it.
				if (unit.children[1].posX <= 0) {
					unit.children[1].posX = 0;
					if (unit.state == 18)
						newState = 15;
					else
						newState = 22;
					unit.anchorY2 = GameCanvas.tickCount
							+ randomBelow(15);
				} else {
					unit.children[1].posX -= 2;
				}
			} else if (unit.state == 22) {
				int cnt = 2;
				// This maps turret frames 10 down to 6 onto footOffset indices 0 to 4. Any other
				// frame keeps index 2.
				switch (unit.children[0].frameIndex) {
				case 10:
					cnt = 0;
					break;

				case 9:
					cnt = 1;
					break;

				case 8:
					cnt = 2;
					break;

				case 7:
					cnt = 3;
					break;

				case 6:
					cnt = 4;
					break;
				}
				if (!allowFire) {
					// Only the middle band, within 32 of the player's x, shows children[1]. The
					// outer bands select turret frames 10, 9, 7 and 6, going from far left to far
					// right.
					int distX = player.posX2
							- (unit.posX2 + footOffsetX[2]);
					boolean shot = true;
					if (distX >= -80) {
						if (distX < -32) {
							unit.children[0].frameIndex = 9;
							shot = false;
						} else if (distX <= 80) {
							if (distX > 32) {
								shot = false;
								unit.children[0].frameIndex = 7;
							} else {
								unit.children[0].frameIndex = 8;
							}
						} else {
							shot = false;
							unit.children[0].frameIndex = 6;
						}
					} else {
						unit.children[0].frameIndex = 10;
						shot = false;
					}

					if (shot)
						unit.children[1].visible = true;
					else
						unit.children[1].visible = false;
				} else {
					// The horizontal speed is scaled by the vertical gap, so the shot reaches the
					// player's x as it covers the gap at the fixed vertical speed of 150. For
					// distX 60 and a gap of 100 it is 60 * 150 / 100 = 90.
					int distX = (player.posX2
							- (unit.posX2 + footOffsetX[2]))
							* 150 / (unit.posX - player.posX);
					spawnEffect(23, unit.posX2
							- GameCanvas.scoreCounter + footOffsetX[cnt],
							unit.posX - GameCanvas.viewY
									+ footOffsetY[cnt],
							GameCanvas.fixedFromInt(distX),
							-GameCanvas.fixedFromInt(150), false);
					unit.anchorY2 = GameCanvas.tickCount + 50;
					newState = 23;
				}
			} else if (unit.state == 23) {
				if (allowFire)
					newState = 21;

			} else if (unit.state == 15) {
				if (allowFire) {
					newState = 16;
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(30);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, 0,
							-speed,
							false);
					// The side shots are ±sinA horizontally with an upward -cosA. State 15 fires
					// at 0 and ±30, state 16 at ±10 and ±30, and state 17 at 0, ±20 and ±40.
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					unit.anchorY2 = GameCanvas.tickCount + 30
							+ randomBelow(15);
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
				}
			} else if (unit.state == 16) {
				if (allowFire) {
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(10);
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);

					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					angle = GameCanvas.fixedFromInt(30);
					sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					unit.anchorY2 = GameCanvas.tickCount + 30
							+ randomBelow(15);
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					newState = 17;
				}
			} else if (unit.state == 17) {
				if (allowFire) {
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(20);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, 0,
							-speed,
							false);
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					angle = GameCanvas.fixedFromInt(40);
					sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					newState = 19;
				}
			} else if (unit.state == 19 || unit.state == 21) {
				if (unit.children[1].posX >= 40) {
					unit.children[1].posX = 40;
					unit.children[1].visible = false;
					// After extending, state 19 goes on to 25 and state 21 goes back to 11.
					if (unit.state != 19) {
						newState = 11;
						unit.anchorY2 = GameCanvas.tickCount
								+ randomBelow(45);
					} else {
						unit.anchorY2 = GameCanvas.tickCount + 50;
						newState = 25;
					}
				} else {
					unit.children[1].posX += 2;
				}
			} else if (allowFire) {
				if (randomBelow(100) > 50) {
					unit.anchorY2 = GameCanvas.tickCount + 50;
					newState = 24;
				} else {
					newState = 20;
				}
			} else {
				unit.applyGravity = false;
			}

			if (newState != -1) {
				unit.state = newState;
				switch (newState) {
				case 20:
					unit.children[1].visible = true;
					unit.children[1].posX = 40;
					unit.children[1].frameIndex = 11;
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					break;

				case 18:
					unit.children[1].visible = true;
					unit.children[1].posX = 40;
					unit.children[1].frameIndex = 12;
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					break;

				case 21:
					unit.children[1].visible = true;
					unit.children[1].frameIndex = 11;
					unit.children[0].frameIndex = 8;
					unit.idleTicks = 1;
					unit.accum[0] = player.posX2 - 50;
					break;

				case 22:
					unit.idleTicks = 0;
					break;
				}
			}
			if (unit.idleTicks == 1)
				moveUnit(unit, unit.accum[0], 0, true, false, false);

		} else {
			if (unit.kind == 26) {
				int state = -1;
				if (unit.state != 34) {
					// animFrames[4] cycles through 8 to 11 while the unit is alive.
					unit.animFrames[4]++;
					if (unit.animFrames[4] >= 12)
						unit.animFrames[4] = 8;
				} else {
					allowFire = false;
				}
				unit.children[0].advanceScript();
				if (unit.state == 33) {
					unit.applyGravity = true;
					unit.idleTicks = 0;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					int hy = measureDrop(unit);
					if (hy > -1) {
						unit.landed = true;
						unit.setY(unit.getY() + hy);
						unit.state = 34;
						unit.delay = 0;
					}
				} else if (unit.state == 34) {
					unit.idleTicks = 0;
					unit.delay++;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					if (unit.delay >= 5) {
						unit.children[0].active = false;
						unit.children[1].active = false;
						unit.children[2].active = false;
						unit.children[3].active = false;
						activeCount3 -= 4;
						releaseSlot(id);
						return;
					}
				} else if (unit.state == 35) {
					if (!allowFire) {
						// animFrames[5] counts up from 12. At 14 the turret reappears at its -29
						// offset and the state moves to 36.
						if (unit.animFrames[5] >= 14) {
							unit.children[0].facingLeft = true;
							unit.children[0].posX2 = -29;
							unit.children[0].posX = -29;
							unit.children[0].visible = true;
							unit.state = 36;
							unit.anchorY2 = GameCanvas.tickCount + 75;
						} else {
							unit.animFrames[5]++;
						}
					} else {
						state = 31;
					}
				} else if (unit.state == 36) {
					if (!allowFire) {
						if (unit.posX2 - GameCanvas.scoreCounter > GameCanvas.screenWidth / 2
								&& GameCanvas.tickCount % 3 == 0)
							spawnEffect(21, unit.posX2
									- GameCanvas.scoreCounter - 60,
									unit.posX - GameCanvas.viewY + 0, 0, 1, false);
					} else {
						state = 37;
					}
					unit.idleTicks = 1;
					unit.accum[0] = GameCanvas.scoreCounter + GameCanvas.screenWidth;
					unit.accum[1] = 64;
				} else if (unit.state == 37) {
					// children[3].posX rises by 2 per tick, and child 2 stays 18 above it.
					// Starting from -20 it reaches 0 after 10 ticks, which moves the state to 38.
					int link1 = unit.children[3].posX / 2;
					if (link1 >= 0) {
						state = 38;
						spawnEffect(22, unit.posX2
								- GameCanvas.scoreCounter, unit.posX
								- GameCanvas.viewY, 0, 1, false);
						unit.children[2].visible = false;
					} else {
						int nx = link1 + 1;
						unit.children[2].posX = 2 * nx + 18;
						unit.children[3].posX = 2 * nx;
					}
					unit.idleTicks = 1;
					unit.accum[0] = GameCanvas.scoreCounter + GameCanvas.screenWidth;
					unit.accum[1] = 48;
				} else if (unit.state == 38) {
					// This lowers the pair by 2 per tick until link drops below -10. That is posX
					// -22, after which the state moves to 31.
					int link = unit.children[3].posX / 2;
					if (link >= -10) {
						link--;
						unit.children[2].posX = 2 * link + 18;
						unit.children[3].posX = 2 * link;
					} else {
						state = 31;
						unit.children[2].visible = false;
						unit.children[3].visible = false;
					}
				} else {
					if (allowFire)
						if (!unit.children[0].visible && unit.subState == 0
								&& unit.animFrames[2] != 6)
							state = 35;
						else
							state = 36;

					unit.applyGravity = false;
					unit.idleTicks = 1;
					unit.accum[0] = player.posX2;
					unit.accum[1] = 80;
				}

				if (unit.subState == 39) {
					int w = unit.children[0].getWidth();
					int ax0 = -29;
					int ay0 = -29;
					spawnBullet(
							0,
							ax0 + unit.getX() + randomBelow(w) - (w >> 1),
							ay0 + unit.getY() - randomBelow(unit.children[0].getHeight()),
							false);
					// While subState 39 lasts, animFrames[5] counts down to 12. It is then reset
					// to 15, which ends the hidden period.
					if (unit.animFrames[5] > 12) {
						unit.animFrames[5]--;
					} else {
						unit.subState = 0;
						unit.animFrames[5] = 15;
					}
				}

				if (state != -1) {
					unit.state = state;
					if (state == 35) {
						unit.animFrames[5] = 12;
						unit.anchorY2 = GameCanvas.tickCount + 75;
						unit.ageTicks = 0;
						unit.subState = 0;
					} else if (state == 37) {

						unit.children[2].posX2 = -25;
						unit.children[2].posX = -2;
						unit.children[2].visible = true;
						unit.children[3].posX2 = 0;
						unit.children[3].posX = -20;
						unit.children[3].visible = true;
						unit.anchorY2 = GameCanvas.tickCount + 75;
					} else if (state == 36) {
						unit.anchorY2 = GameCanvas.tickCount
								+ randomBelow(15);
					}
				}

				// the turret occasionally aims at the player and fires
				if (unit.children[0].visible)
					if (randomBelow(100) < 15)
						if (unit.children[0].targetIndex == -1) {
							// collisionScratch is a shared static buffer. Here dir[2] indexes the
							// aim tables and dir[3] gives the facing.
							int[] dir = collisionScratch;
							int ax0 = -29 + unit.posX2;
							int ay0 = -29 + unit.posX;
							computeDirection(dir, 0, 0, player.posX2 - ax0,
									player.posX - ay0);
							int range = dir[2];
							unit.children[0].setFrame(15, aimAnim, -range,
									false);
							unit.children[0].facingLeft = dir[3] != 0;
							ax0 = -29 + unit.getX() - offsetXTable[range];
							ay0 = -29 + unit.getY() - offsetYTable[range];
							int q = -ascentTable[range];
							int h = anchorYTable[range];
							// The offset and ascent tables describe the left-facing pose. Facing
							// right negates the horizontal speed and adds the offset twice to flip
							// it. For an offset of 5: base - 5 + 10 = base + 5.
							if (!unit.children[0].facingLeft) {
								q = -q;
								ax0 += offsetXTable[range] << 1;
							}
							spawnEffect(12, ax0, ay0, q, h, false);
						}

			} else {
				// These are reset to table 0 on every tick for this kind.
				unit.maxSpeed = frameTable[0];
				unit.animParams = animTable[0];
				unit.bufferY = frameSets[0];
				unit.children[0].advanceScript();
				unit.children[1].advanceScript();
				if (unit.state == 4) {
					unit.idleTicks = 0;
					unit.delay++;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					if (unit.delay >= 5) {
						releaseSlot(id);
						unit.children[0].active = false;
						unit.children[1].active = false;
						activeCount3 -= 2;
						return;
					}
				} else if (unit.state == 3) {
					unit.idleTicks = 0;
					unit.applyGravity = true;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					int hy = measureDrop(unit);
					if (hy > -1) {
						unit.landed = true;
						unit.setY(unit.getY() + hy);
						unit.state = 4;
						unit.delay = 0;
					}
				} else if (unit.state == 2) {
					// While the deadline holds, the unit follows the player plus an offset.
					// Afterwards it hovers (8) and runs the child script (16), but only while
					// fewer than 6 children are counted active.
					if (GameCanvas.tickCount < unit.anchorY2) {
						if (unit.idleTicks == 0) {
							unit.idleTicks |= 2;
							unit.target = player;
							unit.idleTicks |= 4;
							// The ±1 sign multiplies only the random part, so the y offset is -150
							// minus or plus 0 to 19. For r = 10 on an odd tick it is -150 + 10 =
							// -140. The x offset is ±0 to 49 on the same tick parity.
							unit.collisionFlags[0] = randomBelow(50)
									* (GameCanvas.tickCount % 2 == 0 ? 1
											: -1);
							unit.collisionFlags[1] = -150 - randomBelow(20)
									* (GameCanvas.tickCount % 2 == 0 ? 1
											: -1);
						}
					} else if (activeCount3 < 6) {
						unit.idleTicks = 0;
						unit.idleTicks |= 8;
						unit.idleTicks |= 0x10;
						unit.anchorY2 = GameCanvas.tickCount + 75;
					}
				} else if (unit.state == 0) {
					if (unit.idleTicks == 0) {
						unit.idleTicks |= 1;
						unit.anchorY2 = GameCanvas.tickCount + 75;
						unit.accum[0] = GameCanvas.scoreCounter
								+ (GameCanvas.screenWidth >> 1);
						unit.accum[1] = GameCanvas.viewY
								+ (GameCanvas.screenHeight >> 2);
					}
					int diff = unit.accum[0] - unit.posX2;
					// State 0 ends after 75 ticks, or earlier once the unit is within 3 of its x
					// goal.
					if (GameCanvas.tickCount >= unit.anchorY2
							|| (diff > -4 && diff < 4)) {
						unit.idleTicks = 0;
						unit.state = 2;
					}
				}
			}

			// idleTicks bits: 1 = move to accum, 2 = follow target,
			// 4 = add collisionFlags offset, 8 = hover, 16 = run child script
			boolean mustTrackOnly = false;
			if (unit.applyGravity)
				if (GameCanvas.frameTime > unit.maxSpeed[1]) {
					unit.setY(unit.getY()
							- GameCanvas.frameTicks);
					unit.setY(unit.getY()
							+ GameCanvas.fixedToInt(unit.maxSpeed[1] - 4096));
				}
			// Gravity is switched back on every tick. A state that wants to hold position must
			// clear it again on each tick, as bit 8 and the idle branches do.
			unit.applyGravity = true;
			int x2 = 0;
			int y2 = 0;
			// The bits add up rather than override each other. Bit 1 starts from accum, bit 2 adds
			// the target's position, and bit 4 adds the collisionFlags offset. State 2 sets 2 and
			// 4, so the goal is the player plus the random offset.
			if ((unit.idleTicks & 1) != 0) {
				x2 = unit.accum[0];
				y2 = unit.accum[1];
				mustTrackOnly = true;
			}
			if ((unit.idleTicks & 2) != 0) {
				x2 += unit.target.posX2;
				mustTrackOnly = true;
				y2 += unit.target.posX;
			}
			if ((unit.idleTicks & 4) != 0) {
				mustTrackOnly = true;
				x2 += unit.collisionFlags[0];
				y2 += unit.collisionFlags[1];
			}
			if ((unit.idleTicks & 8) != 0) {
				unit.applyGravity = false;
				unit.velocity[0] = 0;
				unit.velocity[1] = 0;
			}
			if ((unit.idleTicks & 16) != 0)
				if (unit.children[0].state == 0) {
					unit.children[0].state = 1;
					unit.children[0].setFrame(1,
							animScripts[1], animScripts[1].length, false);
				} else if (unit.children[0].state == 1) {
					if (unit.children[0].targetIndex == -1)
						if (randomBelow(100) <= 20) {
							unit.children[0].state = 6;
							unit.children[0].ageTicks = 0;
						} else {
							unit.children[0].state = 3;
						}
				} else if (unit.children[0].state == 3) {
					if (unit.children[0].targetIndex == -1) {
						// Child 1 slides out 5 per tick to 75, which takes 15 ticks. It is then
						// detached: its offsets become absolute by adding the parent's position. A
						// fresh spawned actor takes its slot at offset 0.
						unit.children[1].posX += 5;
						if (unit.children[1].posX >= 75) {
							unit.children[1].attached = false;
							unit.children[1].posX2 += unit.posX2;
							unit.children[1].posX = unit.posX + 75;
							int child = spawnActor(-1, 16, 0, 0);
							unit.children[1] = enemies[child];
							unit.children[1].attached = true;
							unit.children[1].posX2 = 0;
							unit.children[1].posX = 0;
							unit.children[0].state = 2;
							unit.children[0].setFrame(2, animScripts[2],
									animScripts[2].length, false);
						}
					}
				} else if (unit.children[0].state == 6) {
					unit.children[0].ageTicks++;
					// State 6 lasts 30 ticks and emits its effect on tick 10.
					if (unit.children[0].ageTicks == 30) {
						unit.children[0].state = 2;
						unit.children[0].setFrame(2, animScripts[2],
								animScripts[2].length, false);
					} else if (unit.children[0].ageTicks == 10)
						spawnEffect(18, unit.posX2
								- GameCanvas.scoreCounter + 4,
								unit.posX - GameCanvas.viewY
										+ 50, 0,
								1, false);
				} else if (unit.children[0].state == 2) {
					if (unit.children[0].targetIndex == -1) {
						unit.children[0].state = 0;
						unit.idleTicks = 0;
					}
				}
			// moveUnit runs only when bit 1, 2 or 4 is set.
			if (mustTrackOnly)
				moveUnit(unit, x2, y2, true, true, false);

		}
	}

    private static void updateEnemy(int type) {
        Enemy enemy = enemies[type];
        // velocity[0] doubles as the death counter: -1 means alive, and any other value counts up
        // each tick until it reaches 10.
        if (enemy.velocity[0] != -1) {
            // dying: emit debris around the sprite until the counter runs out
            enemy.velocity[0]++;
            int width = enemy.getWidth();
            spawnBullet(0, enemy.getX() + randomBelow(width) - (width >> 1), enemy.getY() - randomBelow(enemy.getHeight()), false);
            // A dying enemy does not return here, so it keeps choosing and carrying out actions
            // until its slot is released.
            if (enemy.velocity[0] >= 10) {
                releaseSlot(type);
                return;
            }
        } else {
            // Damage is only taken while alive, and the amount depends on the opponent's kind, not
            // this enemy's.
            int target = findTarget(enemy, 1);
            if (target != -1) {
                Enemy other = actors[target];
                adjustHealth(type, damageTable[other.kind]);
            }
        }
        // pick a new action once the current one has timed out
        if (GameCanvas.tickCount > enemy.anchorY2) {
            // Within 16 pixels of the right edge state 1 is forced, and near the left edge state
            // 2. If no branch fires, the old state and deadline stay, so the roll repeats next
            // tick.
            if (enemy.getX() > GameCanvas.screenWidth - 16) {
                enemy.state = 1;
                enemy.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
            } else if (enemy.getX() < 16) {
                enemy.state = 2;
                enemy.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
            } else if (randomBelow(100) < 15) {
                enemy.state = 7;
                enemy.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
            }
        }
        switch (enemy.state) {
            case 1: {
                // A blocked move sets the deadline to now, so a new action is chosen on the next
                // tick.
                if (!moveSprite(type, true, false, 1)) {
                    enemy.state = 0;
                    enemy.anchorY2 = GameCanvas.tickCount;
                    return;
                }
                enemy.advanceScript();
                enemy.idleTicks = 0;
                if (enemy.kind == 6) {
                    // Steps of 2 mod 8 keep parity: 6 becomes 0, and only an even start ever
                    // reaches the value 6 checked in the attack.
                    enemy.animFrames[1] += 2;
                    enemy.animFrames[1] = (byte) (enemy.animFrames[1] % 8);
                } else if (enemy.kind == 7) {
                    enemy.frame++;
                    enemy.frame &= 6;
                    byte current = enemy.animFrames[1];
                    // Walking raises this value until it stops at 5. The kind-7 attack counts it
                    // back down and fires at 1.
                    if (current != 5) {
                        enemy.animFrames[1] = (byte) (current + 1);
                    }
                }
                return;
            }

            case 2: {
                if (moveSprite(type, false, false, 1)) {
                    enemy.advanceScript();
                    enemy.idleTicks = 0;
                    if (enemy.kind == 6) {
                        enemy.animFrames[1] += 2;
                        enemy.animFrames[1] = (byte) (enemy.animFrames[1] % 8);
                    } else if (enemy.kind == 7) {
                        enemy.frame++;
                        enemy.frame &= 6;
                        byte current = enemy.animFrames[1];
                        if (current != 5) {
                            enemy.animFrames[1] = (byte) (current + 1);
                        }
                    }
                    return;
                }
                enemy.state = 0;
                enemy.anchorY2 = GameCanvas.tickCount;
                if (enemy.kind == 7) {
                    byte current = enemy.animFrames[1];
                    if (current != 5) {
                        enemy.animFrames[1] = (byte) (current + 1);
                    }
                }
                return;
            }

            case 7: {
                enemy.idleTicks = 0;
                if (enemy.kind == 6) {
                    byte current = enemy.animFrames[0];
                    if (current == 6) {
                        // The shot starts 28 pixels behind x, or 28 ahead when facing right; x=100
                        // gives 72 or 128.
                        int dx = enemy.getX() - 28;
                        int dy = enemy.getY() - 40;
                        int dir = -attackRange;
                        if (!enemy.facingLeft) {
                            dir = attackRange;
                            dx += 56;
                        }
                        spawnEffect(11, dx, dy, dir, 0, false);
                        enemy.state = 0;
                        // After firing, state 0 holds until the new deadline passes.
                        enemy.anchorY2 = GameCanvas.tickCount + randomBelow(5) + 2;
                        return;
                    }
                    enemy.animFrames[0] = (byte) ((current + 2) % 8);
                } else if (enemy.kind == 7) {
                    int current = enemy.animFrames[1];
                    if (current == 1) {
                        int dx = enemy.getX() - 28;
                        int dy = enemy.getY() - 40;
                        int dir = -attackRange;
                        if (!enemy.facingLeft) {
                            dir = attackRange;
                            dx += 56;
                        }
                        spawnEffect(16, dx, dy, dir, 0, false);
                        enemy.state = 0;
                        enemy.anchorY2 = GameCanvas.tickCount + randomBelow(5) + 2;
                        return;
                    }
                    enemy.animFrames[1] = (byte) (current - 1);
                }
                return;
            }

            default:
                return;
        }
    }

    /**
     * Per-tick update of the 25 enemy slots. The first pass culls actors that have scrolled off
     * the left edge. The second pass applies gravity and the idle timeout, then runs the behaviour
     * for each kind.
     */
    private static void updateEnemies2()
    {
        // Any exception thrown while updating silently ends the whole pass for this tick, so the
        // slots not yet reached are not updated until the next call.
        try
        {
            // This pass only releases slots, and it releases by index, so counting down from 24 to
            // 0 visits every slot exactly once.
            for(int i = 25; i-- != 0; )
            {
                Enemy enemy = enemies[i];
                // Kinds 23, 25 and 26 are never culled here and never time out below. They are
                // driven only by updateEnemy2.
                if(enemy != null && enemy.active && !enemy.flagI && enemy.kind != 26 && enemy.kind != 25 && enemy.kind != 23)
                {
                    int width = 48;
                    if(enemy.facingLeft)
                        width = 0;

                    // Culls by world x against the left edge, with a margin of 48 when facing
                    // right and 0 when facing left. For example, with scoreCounter 200 and
                    // currentByte() 32, a right-facing actor is released once posX2 drops below
                    // 120.
                    if (enemy.posX2 < GameCanvas.scoreCounter - (width + enemy.currentByte()))
                    {
                        releaseSlot(i);
                    }
                }
            }

            for(int i = 0; i < 25; i++)
            {
                Enemy actor = enemies[i];
                if(actor != null && actor.active && !actor.flagI )
                {
                    if(actor.triggered)
                    {
                        boolean landed = false;
                        int limit = findClimbRow(actor);
                        // findClimbRow returns -1 when nothing is under the actor. Any other value
                        // lifts the actor out of the ground by its absolute size. Otherwise the
                        // actor falls by frameTicks this tick.
                        if(limit != -1)
                        {
                            landed = true;
                            actor.setY(actor.getY() - Math.abs(limit));
                        } else
                        {
                            actor.setY(actor.getY() + GameCanvas.frameTicks);
                        }
                        actor.onGround = landed;
                        // posX is the vertical coordinate: it is offset by viewY for drawing and
                        // clamped to groundY as the floor. Reaching the floor counts as being
                        // on the ground even when findClimbRow found nothing.
                        if(actor.posX >= groundY)
                        {
                            actor.posX = groundY;
                            actor.onGround = true;
                        }
                    }
                    if(actor.kind != 26 && actor.kind != 25 && actor.kind != 23)
                    {
                        actor.idleTicks++;
                        // An actor that nothing has reset for more than 80 updates is released.
                        // The behaviours below reset idleTicks to 0 while the actor is on screen
                        // or busy.
                        if(actor.idleTicks > 80)
                        {
                            releaseSlot(i);
                            break;
                        }
                    }
                    switch(actor.kind)
                    {
                    case 6: // '\006'
                        updateEnemy(i);
                        break;

                    case 7: // '\007'
                        updateEnemy(i);
                        break;

                    case 25: // '\031'
                        updateEnemy2(i);
                        break;

                    case 26: // '\032'
                        updateEnemy2(i);
                        break;

                    case 23: // '\027'
                        updateEnemy2(i);
                        break;

                    case 10: // '\n'
                        Enemy unit = enemies[i];
                        // velocity[0] == -1 marks a live unit. Any other value is a death
                        // countdown: each tick it rises by one and drops debris at a random point
                        // inside the sprite, and the slot is released once it reaches 10.
                        if(unit.velocity[0] != -1)
                        {
                            unit.velocity[0]++;
                            int width10 = unit.getWidth();
                            spawnBullet(0, (unit.getX() + randomBelow(width10)) - (width10 >> 1), unit.getY() - randomBelow(unit.getHeight()), false);
                            if(unit.velocity[0] >= 10)
                            {
                                releaseSlot(i);
                                // This break leaves the kind switch, so a released unit skips the
                                // aiming code below.
                                break;
                            }
                        } else
                        {
                            int target = findTarget(unit, 1);
                            if(target != -1)
                            {
                                Enemy attacker = actors[target];
                                adjustHealth(i, damageTable[attacker.kind]);
                            }
                        }
                        if(unit.getX() > 16)
                            unit.idleTicks = 0;
                        // After anchorY2 has passed, there is a 15% chance each tick to queue a
                        // shot. The shot fires only once the turn above has finished.
                        if(GameCanvas.tickCount > unit.anchorY2 && randomBelow(100) < 15)
                        {
                            unit.state = 7;
                            unit.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                        }
                        int shotOffsetX = 15;
                        int aimed = 0;
                        if(unit.posX2 >= player.posX2)
                        {
                            shotOffsetX = -15;
                            // animFrames[1] swings by 2 toward 1 (player on the left) or 5 (player
                            // on the right). The unit only counts as aimed once it is clamped at
                            // the end. From 5, turning left takes 5, then 3, then 1 (aimed), three
                            // ticks in all.
                            if(unit.animFrames[1] > 1)
                            {
                                unit.animFrames[1] -= 2;
                            } else
                            {
                                unit.animFrames[1] = 1;
                                aimed = 1;
                            }
                        } else
                        if(unit.animFrames[1] < 5)
                        {
                            unit.animFrames[1] += 2;
                        } else
                        {
                            unit.animFrames[1] = 5;
                            aimed = 1;
                        }
                        switch(unit.state)
                        {
                        case 7: // '\007'
                            if(aimed != 0)
                            {
                                // collisionScratch is a shared static buffer. computeDirection
                                // overwrites [0], [1] and [2], so they are read right away, before
                                // any other call that writes it.
                                computeDirection(collisionScratch, unit.posX2 + shotOffsetX, unit.posX - 66, player.posX2, player.posX);
                                // spawnEffect takes screen coordinates, so the world position has
                                // scoreCounter and viewY subtracted. The shot starts 15 to the
                                // side and 66 above posX.
                                spawnEffect(25, (unit.posX2 - GameCanvas.scoreCounter) + shotOffsetX, (unit.posX - GameCanvas.viewY) - 66, collisionScratch[0], collisionScratch[1], false);
                                unit.state = 0;
                                unit.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                            }
                            break;
                        }
                        break;

                    case 17: // '\021'
                        Enemy unit9 = enemies[i];
                        unit9.advanceScript();
                        unit9.idleTicks = 0;
                        switch(unit9.state)
                        {
                        case 1: // '\001'
                            // The checks in this code pair targetIndex with the id last passed to
                            // setFrame, with -1 tested as "none". Here, once the initial animation
                            // is done, the unit switches to the looping armed frames.
                            if(unit9.targetIndex == -1)
                            {
                                unit9.setFrame(2, armedFrames, armedFrames.length, true);
                                unit9.state = 2;
                            }
                            break;

                        case 2: // '\002'
                            // Triggers only on contact with the player. Then spawnSprite is called
                            // with spriteId and the unit plays its triggered frames.
                            if(findOverlap(unit9, player) != -1)
                            {
                                spawnSprite(unit9.spriteId, 0, unit9.getX(), unit9.getY());
                                unit9.setFrame(3, triggeredFrames, triggeredFrames.length, true);
                                unit9.state = 3;
                            }
                            break;

                        case 3: // '\003'
                            // A triggered unit slides left by 4 each tick and applies its own
                            // gravity and floor clamp, as in the general gravity step.
                            unit9.posX2 -= 4;
                            int limit3 = findClimbRow(unit9);
                            int newY3 = 0;
                            if(limit3 != -1)
                            {
                                newY3 = unit9.getY() - Math.abs(limit3);
                            } else
                            {
                                newY3 = unit9.getY() + GameCanvas.frameTicks;
                            }
                            unit9.setY(newY3);
                            if(unit9.posX >= groundY)
                               unit9.posX =  groundY;
                            break;
                       }

                    break;

                    case 14: // '\016'
                        Enemy unit10 = enemies[i];
                        if(unit10.velocity[0] == -1)
                        {
                            int target2 = findTarget(unit10, 1);
                            if(target2 != -1)
                            {
                                Enemy unit10a = actors[target2];
                                adjustHealth(i, damageTable[unit10a.kind]);
                            }
                            if(GameCanvas.tickCount > unit10.anchorY2)
                            {
                                // Within 16 of either screen edge the unit walks back inward.
                                // Otherwise there is a 35% chance to start the shoot animation.
                                // None of this happens before anchorY2.
                                if(unit10.getX() > GameCanvas.screenWidth - 16)
                                {
                                    unit10.state = 1;
                                    boolean loopMove = true;
                                    unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    unit10.setFrame(1, moveFrames, moveFrames.length, loopMove);
                                } else
                                if(unit10.getX() < 16)
                                {
                                    unit10.state = 2;
                                    boolean loopMoveRight = true;
                                    unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    unit10.facingLeft = true;
                                    unit10.setFrame(1, moveFrames, moveFrames.length, loopMoveRight);
                                } else
                                {
                                    unit10.idleTicks = 0;
                                    if(randomBelow(100) < 35)
                                    {
                                        boolean loopShot = false;
                                        unit10.state = 7;
                                        unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                        unit10.setFrame(2, shootFrames, shootFrames.length, loopShot);
                                    }
                                }
                            }
                            switch(unit10.state)
                            {
                            case 1: // '\001'
                                // When moveSprite reports it could not move, the unit drops back
                                // to standing, and anchorY2 = tickCount lets it re-decide on the
                                // next tick.
                                if(!moveSprite(i, true, true, 2))
                                {
                                    unit10.state = 0;
                                    unit10.anchorY2 = GameCanvas.tickCount;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                }
                                break;

                            case 2: // '\002'
                                if(!moveSprite(i, false, true, 2))
                                {
                                    unit10.state = 0;
                                    unit10.anchorY2 = GameCanvas.tickCount;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                } else
                                {
                                    unit10.idleTicks = 0;
                                }
                                break;

                            case 7: // '\007'
                                if(unit10.targetIndex != -1)
                                {
                                    // Fires on step 2 of the shoot animation. The direction index
                                    // from computeDirection selects the ascentTable/anchorYTable
                                    // pair, and the spawn point is 34 to the side and 17 above
                                    // posX.
                                    if(unit10.countO == 2)
                                    {
                                        computeDirection(collisionScratch, unit10.posX2, unit10.posX, player.posX2, player.posX);
                                        int origX16 = unit10.posX2 - GameCanvas.scoreCounter;
                                        int origY16 = unit10.posX - GameCanvas.viewY - 17;
                                        int dir16 = collisionScratch[2];
                                        int siny16 = -ascentTable[dir16];
                                        int cosy16 = anchorYTable[dir16];
                                        int spawnX16 = 0;
                                        int spawnY16 = 0;
                                        if(unit10.facingLeft)
                                        {
                                            spawnX16 = origX16 - 34;
                                            spawnY16 = origY16;
                                        } else
                                        {
                                            spawnX16 = origX16 + 34;
                                            spawnY16 = origY16;
                                            // Facing right flips the sign of the first velocity
                                            // component, mirroring the shot.
                                            siny16 = -siny16;
                                        }
                                        spawnEffect(14, spawnX16, spawnY16, siny16, cosy16, false);
                                        unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                                    }
                                    // This break only leaves the inner switch, so advanceScript
                                    // below still runs.
                                    break;
                                } else
                                {
                                    unit10.state = 0;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                }
                                break;
                            }
                            unit10.advanceScript();
                        } else
                        {
                            // Same death countdown as kind 10: released when velocity[0] reaches
                            // 10.
                            unit10.velocity[0]++;
                            if(unit10.velocity[0] >= 10)
                            {
                                releaseSlot(i);
                            } else
                            {
                                unit10.advanceScript();
                            }
                        }
                        break;

                    case 16: // '\020'
                        Enemy unit11 = enemies[i];
                        unit11.idleTicks = 0;
                        // States 2 and 3 are the wreck states, so in those states hits from
                        // findTarget are no longer applied.
                        if(unit11.state != 2 && unit11.state != 3)
                        {
                            int target3 = findTarget(unit11, 1);
                            if(target3 != -1)
                            {
                                Enemy attacker3 = actors[target3];
                                adjustHealth(i, damageTable[attacker3.kind]);
                            }
                        }
                        unit11.advanceScript();
                        switch(unit11.state)
                        {
                        case 1: // '\001'
                            // Hovering unit: it fires toward the player whenever anchorY2 is
                            // reached, then picks a new hover offset. Between shots it steers
                            // toward the player's position plus that offset.
                            if(GameCanvas.tickCount >= unit11.anchorY2)
                            {
                                computeDirection(collisionScratch, unit11.posX2, unit11.posX, player.posX2, player.posX);
                                // The direction from computeDirection is scaled by bonusTimer on x
                                // and BASE_Y on y to give the shot speed.
                                spawnEffect(13, unit11.getX(), unit11.getY(), collisionScratch[0] * bonusTimer, collisionScratch[1] * BASE_Y, false);
                                // The hover offset is stored in collisionFlags: x is up to
                                // randomBelow(60) to either side, and y is about 100 above the
                                // player, varied by randomBelow(20). The sign of each variation
                                // follows the parity of tickCount.
                                unit11.collisionFlags[0] = randomBelow(60) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1);
                                unit11.collisionFlags[1] = -(100 + randomBelow(20) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1));
                                // The next shot comes about 40 ticks later.
                                unit11.anchorY2 = GameCanvas.tickCount + 40 + randomBelow(1);
                            } else
                            {
                                moveUnit(unit11, player.posX2 + unit11.collisionFlags[0], player.posX + unit11.collisionFlags[1], true, true, false);
                            }
                            break;

                        case 2: // '\002'
                            int width15 = unit11.getWidth();
                            spawnBullet(0, (unit11.getX() + randomBelow(width15)) - (width15 >> 1), unit11.getY() - randomBelow(unit11.getHeight()), false);
                            // Falling wreck: drops debris each tick until findClimbRow finds
                            // ground, then moves to state 3.
                            int limit15 = findClimbRow(unit11);
                            if(limit15 > -1)
                            {
                                unit11.onGround = true;
                                unit11.setY(unit11.getY() + limit15);
                                unit11.state = 3;
                                unit11.delay = 0;
                            }
                            break;

                        case 3: // '\003'
                            unit11.delay++;
                            int width16 = unit11.getWidth();
                            spawnBullet(0, (unit11.getX() + randomBelow(width16)) - (width16 >> 1), unit11.getY() - randomBelow(unit11.getHeight()), false);
                            // After landing, debris keeps coming for 5 more ticks before the slot
                            // is released.
                            if(unit11.delay >= 5)
                                releaseSlot(i);
                            break;

                        case 0: // '\0'
                            unit11.delay++;
                            int limit16 = findClimbRow(unit11);
                            // Entry state: leaves after 10 ticks or on touching ground. If it
                            // leaves on the delay alone, limit16 is -1 and y moves by -1.
                            if(unit11.delay >= 10 || limit16 > -1)
                            {
                                unit11.setY(unit11.getY() + limit16);
                                unit11.state = 1;
                                unit11.collisionFlags[0] = randomBelow(40) * (GameCanvas.tickCount % 2 == 0 ? 1 : -1);
                                unit11.collisionFlags[1] = -(100 + randomBelow(20) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1));
                            }
                            break;
                        }
                       break;

                    case 15: // '\017'
                    case 5: // '\005'
                        Enemy unit2 = enemies[i];
                        unit2.idleTicks = 0;
                        // triggered marks a shot-down flyer. It drops debris and is released when
                        // it hits the floor or lands.
                        if(unit2.triggered)
                        {
                            int width2 = unit2.getWidth();
                            spawnBullet(0, (unit2.getX() + randomBelow(width2)) - (width2 >> 1), unit2.getY() - randomBelow(unit2.getHeight()), false);
                            if(unit2.posX >= groundY || unit2.onGround)
                            {
                                releaseSlot(i);
                                // This break leaves the kind switch, so the released slot is not
                                // animated or moved further.
                                break;
                            }
                        } else
                        {
                            int target = findTarget(unit2, 1);
                            if(target != -1)
                            {
                                Enemy enemy2 = actors[target];
                                adjustHealth(i, damageTable[enemy2.kind]);
                            }
                        }
                        // Kind 15 fires an aimed shot that inherits this flyer's velocity. Kind 5
                        // drops effect 19 straight down (0, 1) instead.
                        if(GameCanvas.tickCount > unit2.anchorY2 && !unit2.triggered)
                            if(unit2.kind != 5)
                            {
                                computeDirection(collisionScratch, unit2.posX2, unit2.posX, player.posX2, player.posX);
                                int shot = spawnEffect(15, unit2.posX2 - GameCanvas.scoreCounter, unit2.posX - GameCanvas.viewY, collisionScratch[0], collisionScratch[1], false);
                                if(shot != -1)
                                {
                                    actors[shot].velocity[0] = unit2.velocity[0];
                                    actors[shot].velocity[1] = unit2.velocity[1];
                                    // accum[0] of the new shot depends on whether the x direction
                                    // from computeDirection is -1.
                                    actors[shot].accum[0] = collisionScratch[0] != -1 ? shotOriginX : -GameCanvas.scoreCounter - actors[shot].getWidth();
                                    unit2.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                                }
                            } else
                            {
                                spawnEffect(19, unit2.posX2 - GameCanvas.scoreCounter, unit2.posX - GameCanvas.viewY, 0, 1, false);
                                unit2.burstCount++;
                                // Kind 5 drops in bursts of three. Only after the third drop
                                // (burstCount back to 0) is the next burst delayed.
                                unit2.burstCount %= 3;
                                if(unit2.burstCount == 0)
                                    unit2.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                            }
                        if(unit2.kind == 5)
                        {
                            unit2.animFrames[1]++;
                            // Kind 5 cycles animFrames[1] through 0..4: on reaching 5, 5 % 1
                            // resets it to 0. Other kinds step by 2 modulo 16, e.g. 14 wraps to 0.
                            if(unit2.animFrames[1] == 5)
                                unit2.animFrames[1] %= 1;
                        } else
                        {
                            unit2.animFrames[1] += 2;
                            unit2.animFrames[1] %= 16;
                        }
                        switch(unit2.state)
                        {
                        case 1: // '\001'
                            moveUnit(unit2, GameCanvas.scoreCounter, 0, true, false, false);
                            int distance1 = Math.abs(unit2.posX2 - player.posX2);
                            if(distance1 > 80)
                                distance1 = 80;
                            // The y target is 96 minus the horizontal distance to the player, with
                            // the distance capped at 80, so it ranges from 16 to 96. For example,
                            // a distance of 30 gives 66. The * 16 / 16 leaves the value unchanged.
                            moveUnit(unit2, 0, ((96 - distance1) * 16) / 16, false, true, false);
                            // Past the left screen edge, kind 5 turns back toward the right edge.
                            // Kind 15 is released instead, and the continue skips the facing
                            // update.
                            if(unit2.posX2 < GameCanvas.scoreCounter)
                                if(unit2.kind == 5)
                                    unit2.state = 2;
                                else
                                {
                                    releaseSlot(i);
                                    continue;
                                }
                            break;

                        case 2: // '\002'
                            moveUnit(unit2, GameCanvas.scoreCounter + GameCanvas.screenWidth, 0, true, false, false);
                            int distance2 = Math.abs(unit2.posX2 - player.posX2);
                            if(distance2 > 80)
                                distance2 = 80;
                            moveUnit(unit2, 0, ((96 - distance2) * 16) / 16, false, true, false);
                            if(unit2.posX2 >= GameCanvas.scoreCounter + GameCanvas.screenWidth)
                                unit2.state = 1;
                            break;
                        }
                        // Facing follows the sign of the horizontal velocity: negative means left.
                        unit2.facingLeft = unit2.velocity[0] < 0;
                       break;

                    case 0: // '\0'
                        Enemy unit3 = enemies[i];
                        if(unit3.targetIndex != 2)
                        {
                            int target = findTarget(unit3, 1);
                            if(target != -1)
                            {
                                Enemy enemy = actors[target];
                                adjustHealth(i, damageTable[enemy.kind]);
                            }
                        }
                        // While the animation with id 2 is playing, or while delay is 1, no
                        // decisions are made. Only the script handling at the end of this case
                        // runs.
                        if(unit3.targetIndex != 2 && unit3.delay != 1)
                        {
                            // behaviour flags are packed into the bits of attackRange2
                            boolean shooter;
                            if((unit3.attackRange2 & 1) == 1)
                                shooter = true;
                            else
                                shooter = false;
                            boolean brawler;
                            if((unit3.attackRange2 & 2) != 2)
                                brawler = false;
                            else
                                brawler = true;
                            boolean thrower;
                            if((unit3.attackRange2 & 4) != 4)
                                thrower = false;
                            else
                                thrower = true;
                            boolean heavy;
                            if((unit3.attackRange2 & 8) != 8)
                                heavy = false;
                            else
                                heavy = true;
                            boolean gunner;
                            if((unit3.attackRange2 & 0x10) != 16)
                                gunner = false;
                            else
                                gunner = true;
                            boolean altThrow;
                            if((unit3.attackRange2 & 0x20) == 32)
                                altThrow = true;
                            else
                                altThrow = false;
                            // The alternate throw implies thrower, and a shooter is always heavy.
                            // Heavy units never start a charge and use altWalkFrames for the melee
                            // strike.
                            if(altThrow)
                                thrower = true;
                            if(shooter)
                                heavy = true;
                            int typeIndex = flagIndex(unit3.attackRange2);
                            int screenX = unit3.getX();
                            // At either screen edge the unit is forced to walk back inward. With
                            // anchorY2 two ticks ahead, no new decision overrides that right away.
                            if(screenX > GameCanvas.screenWidth - unit3.currentByte())
                            {
                                unit3.state = 1;
                                unit3.anchorY2 = GameCanvas.tickCount + 2;
                            }
                            if(screenX < unit3.currentByte())
                            {
                                unit3.state = 2;
                                unit3.anchorY2 = GameCanvas.tickCount + 2;
                            }
                            // idleTicks is reset only while the unit is more than 16 inside both
                            // screen edges, so a unit left near an edge can time out.
                            if(screenX > 16 && screenX < GameCanvas.screenWidth - 16)
                                unit3.idleTicks = 0;
                            if(GameCanvas.tickCount > unit3.anchorY2)
                            {
                                // When anchorY2 has passed, one behaviour is picked, checked in
                                // this order of priority: gunner, thrower, shooter, brawler.
                                if(gunner)
                                {
                                    unit3.targetIndex = -1;
                                    unit3.setFrame(9, idleFrames, -typeIndex, true);
                                    unit3.state = 0;
                                    updateFacing(i);
                                    // 25% chance to fire toward the player, using the direction
                                    // from the player-relative vector.
                                    if(randomBelow(100) < 25)
                                    {
                                        unit3.state = 10;
                                        computeDirection(collisionScratch, 0, 0, player.posX2 - unit3.posX2, player.posX - unit3.posX);
                                        int dir3 = collisionScratch[2];
                                        unit3.setFrame(15, aimFrames, -dir3, false);
                                        unit3.anchorY2 = GameCanvas.tickCount + 3;
                                        int spawnX3 = unit3.getX() - muzzleOffsetX[dir3];
                                        int spawnY3 = unit3.getY() - offsetYTable[dir3];
                                        int siny3 = -ascentTable[dir3];
                                        int cosy3 = anchorYTable[dir3];
                                        // The muzzle offset is first subtracted, then added twice
                                        // when facing right. For example, an offset of 10 gives x
                                        // - 10 facing left and x + 10 facing right.
                                        if(!unit3.facingLeft)
                                        {
                                            siny3 = -siny3;
                                            spawnX3 += muzzleOffsetX[dir3] << 1;
                                        }
                                        spawnEffect(12, spawnX3, spawnY3, siny3, cosy3, false);
                                    }
                                } else
                                if(thrower)
                                {
                                    unit3.targetIndex = -1;
                                    unit3.frameIndex = 3;
                                    unit3.state = 0;
                                    updateFacing(i);
                                    int roll = randomBelow(100);
                                    // Under 35 walks in a random direction, 35 to 54 starts a
                                    // throw, and 55 or more idles.
                                    if(roll >= 35)
                                    {
                                        if(roll < 55)
                                        {
                                            unit3.state = 6;
                                            unit3.setFrame(5, throwFrames, throwFrames.length, false);
                                            unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 15;
                                        } else
                                        {
                                            unit3.state = 0;
                                            unit3.targetIndex = -1;
                                            unit3.setFrame(9, idleFrames, -typeIndex, true);
                                            // anchorY2 is set to 5 outright rather than offset
                                            // from tickCount, so once tickCount has passed 5 the
                                            // next decision comes on the following tick.
                                            unit3.anchorY2 = 5;
                                        }
                                    } else
                                    if(randomBelow(100) >= 50)
                                    {
                                        unit3.state = 2;
                                        unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    } else
                                    {
                                        unit3.state = 1;
                                        unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    }
                                } else
                                if(shooter)
                                {
                                    if(randomBelow(100) < 50)
                                        unit3.state = 7;
                                    else
                                        unit3.state = 8;
                                    if(unit3.state != 7)
                                    {
                                        // The shoot animations start only when isOnScreen allows
                                        // it. The state is set either way.
                                        if(isOnScreen(i))
                                            unit3.setFrame(7, specialFrames, specialFrames.length, false);
                                    } else
                                    if(isOnScreen(i))
                                    {
                                        unit3.setFrame(6, bodyFrames, bodyFrames.length, false);
                                    }
                                    unit3.anchorY2 = GameCanvas.tickCount + randomBelow(20);
                                } else
                                if(brawler)
                                {
                                    int distX = Math.abs(player.posX2 - unit3.posX2);
                                    int distY = Math.abs(player.posX - unit3.posX);
                                    // Within 32 on both axes the unit goes to melee. Within 80 on
                                    // x and 32 on y it charges, unless heavy.
                                    if(distX < 32 && distY < 32)
                                    {
                                        unit3.state = 3;
                                        unit3.anchorY2 = GameCanvas.tickCount + 5;
                                    } else
                                    if(distX < 80 && distY < 32 && !heavy)
                                    {
                                        int gunType = randomBelow(100);
                                        if(gunType >= 30)
                                        {
                                            unit3.state = 4;
                                            unit3.setFrame(3, chargeWindupFrames, chargeWindupFrames.length, false);
                                            // Adding 999 effectively stops new decisions. Charges
                                            // and melee end through the edge checks, a failed
                                            // move, or a gap over 80, which sets anchorY2 =
                                            // tickCount.
                                            unit3.anchorY2 = GameCanvas.tickCount + 999;
                                        } else
                                        {
                                            unit3.state = 5;
                                            unit3.anchorY2 = GameCanvas.tickCount + 999;
                                        }
                                    } else
                                    {
                                        switch(randomBelow(3))
                                        {
                                        case 0: // '\0'
                                            unit3.state = 1;
                                            break;

                                        case 1: // '\001'
                                            unit3.state = 2;
                                            break;

                                        case 2: // '\002'
                                            unit3.targetIndex = -1;
                                            unit3.setFrame(9, idleFrames, -typeIndex, true);
                                            unit3.state = 0;
                                            break;
                                        }
                                        // Called after a walk or idle pick so the new path differs
                                        // from the last one.
                                        resetTimer(i);
                                    }
                                }
                            }
                            // While the windup animation (id 3) plays, state logic is skipped.
                            // advanceScript then runs twice this tick, once here and once after,
                            // so the windup plays at double speed.
                            if(unit3.targetIndex != 3)
                            {
                                switch(unit3.state)
                                {
                                case 0: // '\0'
                                    unit3.targetIndex = -1;
                                    unit3.setFrame(9, idleFrames, -typeIndex, true);
                                    unit3.state = 0;
                                    break;

                                case 1: // '\001'
                                    if(!moveSprite(i, true, false, 3))
                                    {
                                        unit3.state = 2;
                                        resetTimer(i);
                                    } else
                                    {
                                        unit3.setFrame(0, walkFrames, -typeIndex, true);
                                    }
                                    break;

                                case 2: // '\002'
                                    if(!moveSprite(i, false, false, 3))
                                    {
                                        // More than half a body width off the left edge, the unit
                                        // moves up (smaller posX) 16 at a time until canStep
                                        // reports footing, then walks on.
                                        if(screenX < -(unit3.currentByte() >> 1))
                                        {
                                            boolean footing;
                                            for(footing = false; !footing; footing = canStep(unit3, false))
                                                unit3.posX -= 16;

                                            if(footing)
                                            {
                                                moveSprite(i, false, false, 3);
                                            } else
                                            {
                                                unit3.setFrame(2, fallFrames, -typeIndex, false);
                                            }
                                        } else
                                        {
                                            unit3.state = 1;
                                            resetTimer(i);
                                        }
                                    } else
                                    {
                                        unit3.setFrame(0, walkFrames, -typeIndex, true);
                                    }
                                    break;

                                case 3: // '\003'
                                case 5: // '\005'
                                    // The gap is measured between horizontal centres, using
                                    // currentByte() / 2 of each actor.
                                    int gap = Math.abs(unit3.posX2 + unit3.currentByte() / 2 - (player.posX2 + player.currentByte() / 2));
                                    if(gap < 32)
                                    {
                                        if(randomBelow(100) < 20)
                                        {
                                            unit3.state = 3;
                                            // The strike has a 20% chance each tick while in
                                            // range. It holds decisions for the length of
                                            // attackFrames plus 2 ticks.
                                            unit3.anchorY2 = GameCanvas.tickCount + attackFrames.length + 2;
                                            if(heavy)
                                                unit3.setFrame(1, altWalkFrames, altWalkFrames.length, false);
                                            else
                                                unit3.setFrame(1, attackFrames, attackFrames.length, false);
                                            if(unit3.posX2 > player.posX2)
                                                unit3.facingLeft = true;
                                            else
                                            if(unit3.posX2 < player.posX2)
                                                unit3.facingLeft = false;
                                        }
                                        // The hit lands only on step 5 of animation 1 while
                                        // overlapping the player.
                                        if(unit3.targetIndex == 1 && unit3.countO == 5 && findOverlap(unit3, player) != -1)
                                            tickTimer(10);
                                    } else
                                    if(unit3.posX2 + unit3.currentByte() / 2 >= player.posX2 + player.currentByte() / 2)
                                    {
                                        if(moveSprite(i, true, false, 3))
                                            unit3.setFrame(0, walkFrames, -typeIndex, true);
                                        else
                                        {
                                            unit3.state = 2;
                                            resetTimer(i);
                                        }
                                    } else
                                    {
                                        if(moveSprite(i, false, false, 3))
                                            unit3.setFrame(0, walkFrames, -typeIndex, true);
                                        else
                                        {
                                            unit3.state = 1;
                                            resetTimer(i);
                                        }
                                    }
                                    // Once the player is more than 80 away, the next tick
                                    // re-decides.
                                    if(gap > 80)
                                        unit3.anchorY2 = GameCanvas.tickCount;
                                    break;

                                case 4: // '\004'
                                    if(unit3.posX2 >= player.posX2)
                                    {
                                        if(moveSprite(i, false, false, 4))
                                        {
                                            unit3.setFrame(4, chargeFrames, chargeFrames.length, true);
                                        } else
                                        {
                                            unit3.state = 2;
                                            resetTimer(i);
                                        }
                                    } else
                                    if(moveSprite(i, true, false, 4))
                                    {
                                        unit3.setFrame(4, chargeFrames, chargeFrames.length, true);
                                    } else
                                    {
                                        unit3.state = 2;
                                        resetTimer(i);
                                    }
                                    break;

                                case 6: // '\006'
                                    if(unit3.targetIndex == 5 && unit3.countO == 4)
                                    {
                                        int throwY = unit3.getY() - unit3.getHeight() / 2;
                                        int speed = 0;
                                        // The throw uses baseStep within 80 of the player's centre
                                        // and twice that further out. For example, a baseStep of 9
                                        // gives throwVelX 3 or 6, and a liftSpeed of 8 gives
                                        // throwVelY -14.
                                        speed = Math.abs((unit3.posX2 + unit3.getWidth() / 2) - (player.posX2 + player.getWidth() / 2)) <= 80 ? baseStep : baseStep * 2;
                                        int throwVelX = speed / 3;
                                        int throwVelY = -(liftSpeed * 7) / 4;
                                        int throwX = 0;
                                        // The release point is two thirds of the width in when
                                        // facing right and one third when facing left, where x
                                        // velocity is negated. For example, a width of 30 gives
                                        // +20 or +10.
                                        if(!unit3.facingLeft)
                                        {
                                            throwX = unit3.getX() + (unit3.getWidth() * 2) / 3;
                                        } else
                                        {
                                            throwX = unit3.getX() + unit3.getWidth() / 3;
                                            throwVelX = -throwVelX;
                                        }
                                        if(!altThrow)
                                            spawnEffect(9, throwX, throwY, throwVelX, throwVelY, false);
                                        else
                                            spawnEffect(20, throwX, throwY, throwVelX, throwVelY, false);
                                    }
                                    break;

                                case 7: // '\007'
                                    if(unit3.targetIndex == -1)
                                    {
                                        updateFacing(i);
                                        unit3.frameIndex = 16;
                                    } else
                                    if(unit3.targetIndex == 6 && unit3.countO == 1)
                                    {
                                        int shotX = unit3.getX() - 10;
                                        int shotY = unit3.getY() - 30;
                                        int shotVelX = -attackRange;
                                        if(!unit3.facingLeft)
                                        {
                                            shotX += 20;
                                            shotVelX = attackRange;
                                        }
                                        spawnEffect(10, shotX, shotY, shotVelX, 0, false);
                                    }
                                    break;

                                case 8: // '\b'
                                    if(unit3.targetIndex == -1)
                                    {
                                        updateFacing(i);
                                        unit3.frameIndex = 19;
                                    }
                                    break;
                                }
                            } else
                            {
                                unit3.advanceScript();
                            }
                            unit3.advanceScript();
                        }
                        if(unit3.targetIndex != 2)
                        {
                            // Animation 8 plays to its end, then the slot is released.
                            if(unit3.targetIndex == 8)
                            {
                                unit3.advanceScript();
                                if(unit3.targetIndex == -1)
                                    releaseSlot(i);
                            }
                        } else
                        {
                            // During animation 2 the unit never times out. It is released as soon
                            // as the animation ends.
                            unit3.idleTicks = 0;
                            unit3.advanceScript();
                            if(unit3.targetIndex == -1)
                                releaseSlot(i);
                        }
                       break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 11: // '\013'
                    case 12: // '\f'
                    case 13: // '\r'
                    case 18: // '\022'
                    case 19: // '\023'
                    case 20: // '\024'
                    case 21: // '\025'
                    case 22: // '\026'
                    case 24: // '\030'
                    // Kinds without a behaviour here never time out, because their idleTicks is
                    // reset on every update.
                    default:
                        actor.idleTicks = 0;
                        break;
                    }
                }
            }

        }
        catch (Throwable throwable) { }
    }

    private static void updateProjectiles() {
        // Slots 9 down to 0 are visited, so actors must hold at least 10 entries.
        int index = 10;
        while (index != 0) {
            boolean applyVelocity = true;
            index--;
            Enemy shot = actors[index];
            if (shot.active) {
                shot.advanceScript();
                int x = shot.getX();
                int y = shot.getY();
                int centerX = x + shot.getWidth() / 2;
                int centerY = y + shot.getHeight() / 2;
                boolean checkTiles = true;
                // Kinds 3, 4, 5, 8, 18 and 23 skip the tile test; kind 8 checks the ground itself
                // below.
                switch (shot.kind) {
                    case 3:
                        checkTiles = false;
                        if (shot.targetIndex == -1) {
                            shot.visible = false;
                        }
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 18:
                    case 23:
                        checkTiles = false;
                        break;
                    default:
                        break;
                }
                if (checkTiles) {
                    // shots just above the top edge are tested against the first tile row
                    int probeY;
                    if (centerY < 0 && centerY > -16) {
                        probeY = 0;
                    } else {
                        probeY = centerY;
                    }
                    int tile = tileAt(centerX, probeY);
                    // A hit is a non-empty tile with bit 0x4000 set, or a probe point below
                    // groundY in world coordinates (viewY added).
                    boolean hit = tile != 0 && (tile & 0x4000) != 0 || probeY + GameCanvas.viewY > groundY;
                    if (hit) {
                        shot.visible = false;
                        // On impact, kinds 2, 13, 14, 15, 19 and 25 spawn effect 0, and kinds 0, 1
                        // and 10–12 spawn effect 6. Kinds 21, 22, 24 and all others spawn nothing.
                        switch (shot.kind) {
                            case 2:
                            case 13:
                            case 14:
                            case 15:
                            case 19:
                            case 25:
                                spawnBullet(0, x, y, true);
                                break;
                            case 21:
                            case 22:
                            case 24:
                                break;
                            default:
                                switch (shot.kind) {
                                    case 0:
                                    case 1:
                                    case 10:
                                    case 11:
                                    case 12:
                                        spawnBullet(6, x, y, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                }
                switch (shot.kind) {
                    case 2:
                        // advanceScript already ran at the top of the loop, so kind 2 advances its
                        // script twice per tick.
                        shot.advanceScript();
                        shot.bounceCount++;
                        // For kind 2, bounceCount counts ticks, not bounces. On ticks 4 and 5 the
                        // shot speeds up by half the acceleration along the axis it moves on. The
                        // burst effect appears only on tick 4, and only when moving right.
                        if (shot.bounceCount > 3 && shot.bounceCount < 6) {
                            if (shot.velocity[0] == 0) {
                                if (shot.velocity[1] <= 0) {
                                    shot.velocity[1] -= accelY / 2;
                                } else {
                                    shot.velocity[1] += accelY / 2;
                                }
                            } else if (!shot.facingLeft) {
                                shot.velocity[0] += accelX / 2;
                                if (shot.bounceCount == 4) {
                                    spawnBullet(5, x, y, true);
                                }
                            } else {
                                shot.velocity[0] -= accelX / 2;
                            }
                        }
                        if (GameCanvas.tickCount % 2 == 0) {
                            spawnBullet(5, shot.getX() - shot.getWidth() / 2, shot.getY(), true);
                        }
                        break;
                    case 4:
                        shot.animate(15);
                        shot.advanceScript();
                        if (shot.targetIndex == -1) {
                            shot.visible = false;
                        }
                        break;
                    case 5:
                    case 18:
                    case 23:
                        // These kinds never move. animBits counts down their remaining ticks, and
                        // the shot disappears at zero or below.
                        shot.ageTicks++;
                        shot.animBits--;
                        applyVelocity = false;
                        if (shot.animBits <= 0) {
                            shot.visible = false;
                        }
                        break;
                    case 8:
                        {
                            shot.advanceScript();
                            int shotY = shot.getY();
                            int tile = tileAt(x, shotY - 16);
                            if (shotY + GameCanvas.viewY >= groundY) {
                                if (shot.velocity[1] <= 0 || shot.bounceCount <= 0) {
                                    // bounce off the ground
                                    shot.velocity[1] = -(GameCanvas.fixedFromInt(GameCanvas.frameTicks) << 1);
                                    shot.posX = GameCanvas.fixedFromInt(groundY - GameCanvas.frameTicks);
                                    shot.bounceCount++;
                                    if (shot.facingLeft) {
                                        shot.velocity[0] = -(bounceSpeedX * 2) / 3;
                                    } else {
                                        shot.velocity[0] = bounceSpeedX * 2 / 3;
                                    }
                                } else {
                                    // The effect is centred on the shot's x, with its bottom edge
                                    // at the shot's y.
                                    spawnBullet(0, x - activeSprites[0].getWidth() / 2, shotY - activeSprites[0].getHeight(), true);
                                    shot.visible = false;
                                }
                            } else if ((tile & 0x1000) != 0 && shot.velocity[0] != 0) {
                                spawnBullet(0, x - activeSprites[0].getWidth() / 2, shotY - activeSprites[0].getHeight(), true);
                                shot.visible = false;
                            }
                            shot.velocity[1] += 7680;
                            if (shot.velocity[1] > maxBounceFallSpeed) {
                                shot.velocity[1] = maxBounceFallSpeed;
                            }
                            // horizontal friction towards zero
                            if (shot.velocity[0] <= 0) {
                                if (shot.velocity[0] < 0) {
                                    shot.velocity[0] += bounceSpeedX >> 4;
                                    if (shot.velocity[0] > 0) {
                                        shot.velocity[0] = 0;
                                    }
                                }
                                break;
                            }
                            shot.velocity[0] -= bounceSpeedX >> 4;
                            if (shot.velocity[0] < 0) {
                                shot.velocity[0] = 0;
                            }
                            break;
                        }
                    case 9:
                        shot.advanceScript();
                        shot.velocity[1] += 7680;
                        if (shot.velocity[1] > maxFallSpeed) {
                            shot.velocity[1] = maxFallSpeed;
                        }
                        // y is the screen position from before this tick's move. The shot bursts
                        // once it is flagG within 32 pixels of the screen bottom.
                        if (y >= GameCanvas.screenHeight - 32 && shot.velocity[1] > 0) {
                            spawnBullet(0, x - activeSprites[0].getWidth() / 2, y - activeSprites[0].getHeight(), false);
                            shot.visible = false;
                        }
                        break;
                    case 15:
                        {
                            if (findTarget(shot, 1) != -1) {
                                spawnBullet(0, x, y, true);
                                shot.visible = false;
                            }
                            // Kinds 15 and 22 steer toward accum[0] and the player's top edge
                            // (posX minus height). applyVelocity is cleared, so the common step
                            // below does not move them.
                            moveUnit(shot, shot.accum[0], player.posX - player.getHeight(), true, true, true);
                            shot.facingLeft = shot.velocity[0] > 0;
                            if (shot.kind == 15) {
                                // The trail is offset by half the sprite size against direction[0]
                                // and direction[1].
                                spawnBullet(5, shot.getX() - (shot.getWidth() * shot.direction[0] >> 1), shot.getY() - (shot.getHeight() * shot.direction[1] >> 1), true);
                            }
                            applyVelocity = false;
                            break;
                        }
                    case 19:
                    case 24:
                        if (findTarget(shot, 1) != -1) {
                            spawnBullet(0, x, y, true);
                            shot.visible = false;
                        }
                        break;
                    case 20:
                        shot.advanceScript();
                        shot.velocity[1] += 5120;
                        if (shot.velocity[1] > maxFallSpeed) {
                            shot.velocity[1] = maxFallSpeed;
                        }
                        if (findClimbRow(shot) != -1) {
                            spawnBullet(0, x - activeSprites[0].getWidth() / 2, y - activeSprites[0].getHeight(), false);
                            shot.visible = false;
                        }
                        break;
                    case 21:
                        {
                            shot.velocity[1] += GRAVITY / 3 * shot.direction[1];
                            if (shot.velocity[1] >= 0) {
                                if (shot.velocity[1] > maxDriftSpeed) {
                                    shot.velocity[1] = maxDriftSpeed;
                                }
                            } else {
                                shot.velocity[1] = 0;
                                // velocity[1] holds a speed magnitude and direction[1] its sign.
                                // Slowing past zero resets the speed to 0 and flips the sign, so
                                // after a ground hit turns the shot upward it slows, stops and
                                // falls again.
                                shot.direction[1] = (byte) -shot.direction[1];
                            }
                            applyVelocity = false;
                            shot.posX2 += shot.velocity[0];
                            shot.posX += shot.velocity[1] * shot.direction[1];
                            int overlap = findClimbRow(shot);
                            if (overlap != -1) {
                                shot.direction[1] = (byte) -shot.direction[1];
                                // A result other than -1 is the overlap with the ground. Reversing
                                // direction and pushing back by that overlap keeps the shot from
                                // sinking in.
                                shot.posX -= overlap;
                            }
                            break;
                        }
                    case 22:
                        {
                            if (findTarget(shot, 1) == -1) {
                                // Even with no tile collision reported, a shot whose centre lies
                                // in solid ground still bursts.
                                if (isSolidAt(centerX, centerY)) {
                                    spawnBullet(0, x, y, true);
                                    shot.visible = false;
                                }
                            } else {
                                spawnBullet(0, x, y, true);
                                shot.visible = false;
                            }
                            moveUnit(shot, shot.accum[0], player.posX - player.getHeight(), true, true, true);
                            // collisionScratch is shared, and computeDirection overwrites it, so
                            // heading[2] is only valid until the next writer.
                            int[] heading = collisionScratch;
                            computeDirection(heading, 0, 0, shot.velocity[0], shot.velocity[1]);
                            if (shot.active) {
                                // pick the frame that matches the flight direction
                                switch (heading[2]) {
                                    case 0:
                                        shot.frameIndex = 24;
                                        break;
                                    case 1:
                                        shot.frameIndex = 25;
                                        break;
                                    case 2:
                                        shot.frameIndex = 18;
                                        break;
                                    case 3:
                                        shot.frameIndex = 21;
                                        break;
                                    case 4:
                                        shot.frameIndex = 20;
                                        break;
                                    // Any other sector value keeps the frame from the previous
                                    // tick.
                                    default:
                                        break;
                                }
                                shot.facingLeft = shot.velocity[0] > 0;
                            }
                            applyVelocity = false;
                            break;
                        }
                    case 25:
                        shot.velocity[1] += GRAVITY / 3;
                        if (shot.velocity[1] > maxDriftSpeed) {
                            shot.velocity[1] = maxDriftSpeed;
                        }
                        shot.posX2 += shot.velocity[0];
                        shot.posX += shot.velocity[1];
                        applyVelocity = false;
                        if (findClimbRow(shot) != -1) {
                            shot.visible = false;
                        }
                        break;
                    default:
                        break;
                }
                if (applyVelocity) {
                    shot.posX2 += shot.velocity[0];
                    shot.posX += shot.velocity[1];
                    if (shot.flagG) {
                        // Falling shots also shift by this tick's scroll delta, converted to fixed
                        // point.
                        shot.posX += GameCanvas.fixedFromInt(GameCanvas.frameTicks);
                    }
                }
                // Kind 23 is never removed for leaving the screen. Other kinds vanish once they
                // are more than one sprite size past any edge.
                if (shot.kind != 23) {
                    int shotX = shot.getX();
                    int shotY = shot.getY();
                    boolean inBounds = shotX >= -shot.getWidth() && shotX <= GameCanvas.screenWidth + shot.getWidth()
                            && shotY >= -shot.getHeight() && shotY <= GameCanvas.screenHeight + shot.getHeight();
                    if (!inBounds) {
                        shot.visible = false;
                    }
                }
            }
        }
    }

    private static void updatePickups() {
        // Slots 3 down to 0 are visited, so buttons must hold at least 4 entries.
        int index = 4;
        while (index != 0) {
            index--;
            Enemy pickup = buttons[index];
            if (pickup.active) {
                pickup.advanceScript();
                if (pickup.flagG) {
                    if (!pickup.flagD) {
                        // A pickup lands when the point below either bottom corner (half a width
                        // left or right of x, one pixel below y) is solid. Otherwise it lands once
                        // posX reaches groundY, where it is snapped.
                        if (!isSolidAt(pickup.getX() - (pickup.getWidth() >> 1), pickup.getY() + 1)
                                && !isSolidAt(pickup.getX() + (pickup.getWidth() >> 1), pickup.getY() + 1)) {
                            if (pickup.posX >= groundY) {
                                pickup.flagD = true;
                                pickup.posX = groundY;
                            }
                        } else {
                            pickup.flagD = true;
                        }
                    }
                    if (!pickup.flagD) {
                        // An unlanded flagG pickup drops 8 per tick.
                        pickup.posX += 8;
                    }
                } else {
                    // rise until the release height is reached, then fall
                    pickup.ageTicks += 8;
                    pickup.posX -= 8;
                    pickup.flagD = false;
                    if (pickup.getY() < pickup.countT) {
                        pickup.flagG = true;
                    }
                }
                boolean touched = findOverlap(pickup, player) > 0;
                // A rising pickup is neither flagD nor flagG, so it cannot be collected until
                // it starts to fall. Switching to anim 31 blocks the reward from applying again
                // before the slot is freed.
                if (touched && (pickup.flagD || pickup.flagG) && attackMode != 7
                        && pickup.targetIndex != 31 && pickup.targetIndex != -1) {
                    pickup.setFrame(31, frameData2[pickup.kind], frameData2[pickup.kind].length, false);
                    switch (pickup.kind) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // attackType stores kind + 1, with 0 meaning none. Picking up the
                            // held weapon tops activeCount2 up to ammoMax; a different weapon replaces
                            // activeCount2 with its refill. For example, with refill 20, max 50 and activeCount2
                            // 40, the result is 50 for the same weapon and 20 for another.
                            if (attackType == pickup.kind + 1) {
                                activeCount2 += ammoRefill[pickup.kind];
                                if (activeCount2 > ammoMax[pickup.kind]) {
                                    activeCount2 = ammoMax[pickup.kind];
                                }
                            } else {
                                activeCount2 = ammoRefill[pickup.kind];
                            }
                            attackType = pickup.kind + 1;
                            break;
                        case 5:
                            ammo += ammoRefill[5];
                            if (ammo > ammoMax[5]) {
                                ammo = ammoMax[5];
                            }
                            break;
                        case 6:
                            // Kind 6 refills whichever weapon is held, and does nothing while
                            // attackType is 0.
                            if (attackType > 0) {
                                activeCount2 += ammoRefill[attackType - 1];
                                if (activeCount2 > ammoMax[attackType - 1]) {
                                    activeCount2 = ammoMax[attackType - 1];
                                }
                            }
                            break;
                        case 27:
                            baseX++;
                            break;
                        default:
                            // Every kind not handled above scores from pickupScores, which needs
                            // an entry at that index.
                            score += pickupScores[pickup.kind];
                            break;
                    }
                    GameCanvas.playSound(3);
                }
                // The slot is freed only when the collect animation ends (-1).
                if (pickup.targetIndex == -1) {
                    pickup.active = false;
                }
            }
            // A pickup that is fully off the left edge is freed.
            if (pickup.active && pickup.getX() < -pickup.getWidth()) {
                pickup.active = false;
            }
        }
    }

    /**
     * Draws the background strip with sky colour above and ground colour below, plus the
     * foreground strip unless foregroundMirrored is set. Without a background image, the whole screen is sky
     * colour.
     */
    private static void drawBackground(Graphics g) {
        int width = GameCanvas.screenWidth;
        if (0 != 0) {
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(2245666);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
        if (backgroundWidth != 0 && backgroundImage != null) {
            // The clip keeps the strip and the fills between the top and bottom margins.
            g.setClip(0, getTopMargin(), GameCanvas.screenWidth, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
            // scroll positions are fixed-point with 8 fraction bits
            int tileX = bgScrollX >> 8;
            // A positive offset is shifted left by one tile so the first tile starts at or left of
            // x 0. For example, tile width 64 and offset 10 give tiles at -54, 10 and 74.
            if (tileX > 0) {
                tileX -= backgroundWidth;
            }
            int tileY = backgroundOffsetY - GameCanvas.viewY;
            // Level 5 draws the strip 12 pixels lower.
            if (stageIndex == 5) {
                tileY += 12;
            }
            if (tileY > getTopMargin()) {
                g.setColor(skyColor);
                g.fillRect(0, getTopMargin(), width, tileY);
            }
            for (; tileX < width; tileX += backgroundWidth) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(backgroundImage, tileX, tileY, 20);
            }
            if (tileY + backgroundHeight < GameCanvas.screenHeight - getTopMargin() - getBottomMargin()) {
                g.setColor(groundColor);
                g.fillRect(0, tileY + backgroundHeight, width, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
            }
            // The foreground is drawn over the background with no colour fill of its own.
            if (!foregroundMirrored && foregroundWidth != 0) {
                int fgX = bgScrollY2 >> 8;
                if (fgX > 0) {
                    fgX -= foregroundWidth;
                }
                int fgTileY = foregroundOffsetY - GameCanvas.viewY;
                for (; fgX < width; fgX += foregroundWidth) {
                    g.drawImage(foregroundImage, fgX, fgTileY, 20);
                }
            }
        } else {
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(skyColor);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
    }

    /**
     * Clears to black and draws the border from borderSprite tiles unless skipFrame is set, then
     * draws the current state's content on top.
     */
    public static void drawScreen(Graphics g)
    {
        if (!skipFrame) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The tile size is frame 0's width and is used for both axes. frameIndex must be set
            // before getWidth is read.
            borderSprite.frameIndex = 0;
            int tile = borderSprite.getWidth();
            borderSprite.frameIndex = 15;
            int sideY = GameCanvas.getBottomY() - tile - 0;
            borderSprite.drawEntity(g, 0, sideY);
            borderSprite.frameIndex = 16;
            int rightX = GameCanvas.screenWidth - tile;
            borderSprite.drawEntity(g, rightX, sideY);
            borderSprite.frameIndex = 13;
            // side borders upwards from the bottom corners
            while (true) {
                sideY -= tile;
                if (sideY < 0) {
                    break;
                }
                borderSprite.frameIndex = 13;
                borderSprite.drawEntity(g, 0, sideY);
                borderSprite.frameIndex = 14;
                borderSprite.drawEntity(g, rightX, sideY);
            }
            // The top edge sits at y 0 and a second bar at twice the tile size.
            int barY = 0 + tile + tile;
            int barX = 0;
            borderSprite.frameIndex = 0;
            borderSprite.frameIndex = 5;
            for (; barX < GameCanvas.screenWidth; barX += tile) {
                borderSprite.frameIndex = 2;
                borderSprite.drawEntity(g, barX, 0);
                borderSprite.frameIndex = 10;
                borderSprite.drawEntity(g, barX, barY);
            }
            int thirdRowY = tile + tile;
            int secondRowY = 0 + tile;
            borderSprite.frameIndex = 0;
            borderSprite.drawEntity(g, 0, 0);
            borderSprite.frameIndex = 1;
            borderSprite.drawEntity(g, 0 + tile, 0);
            borderSprite.frameIndex = 5;
            borderSprite.drawEntity(g, 0, secondRowY);
            borderSprite.frameIndex = 8;
            int lowerRowY = secondRowY + tile;
            borderSprite.drawEntity(g, 0, lowerRowY);
            borderSprite.frameIndex = 9;
            borderSprite.drawEntity(g, 0 + tile, lowerRowY);
            borderSprite.frameIndex = 4;
            int cornerX = GameCanvas.screenWidth - tile;
            borderSprite.drawEntity(g, cornerX, 0);
            borderSprite.frameIndex = 3;
            borderSprite.drawEntity(g, cornerX - tile, 0);
            borderSprite.frameIndex = 4;
            borderSprite.frameIndex = 7;
            int secondRowX = GameCanvas.screenWidth - tile;
            borderSprite.drawEntity(g, secondRowX, tile);
            borderSprite.frameIndex = 6;
            borderSprite.drawEntity(g, secondRowX - tile, tile);
            borderSprite.frameIndex = 7;
            borderSprite.frameIndex = 12;
            int thirdRowX = GameCanvas.screenWidth - tile;
            borderSprite.drawEntity(g, thirdRowX, thirdRowY);
            borderSprite.frameIndex = 11;
            int innerX = thirdRowX - tile;
            borderSprite.drawEntity(g, innerX, thirdRowY);
            int outerX = innerX + tile + tile;
            borderSprite.frameIndex = 7;
            borderSprite.drawEntity(g, outerX, thirdRowY);
            borderSprite.frameIndex = 24;
            int bottomY = GameCanvas.screenHeight - tile - 0;
            borderSprite.frameIndex = 19;
            // Five icon columns are centred on the screen. For example, width 176 and tile 16 give
            // columns at x 48 to 112, covering 48–128 around the middle at 88.
            int iconX = (GameCanvas.screenWidth - tile >> 1) - tile - tile;
            borderSprite.frameIndex = 18;
            borderSprite.frameIndex = 17;
            int iconY = bottomY - tile;
            borderSprite.drawEntity(g, iconX, iconY);
            borderSprite.frameIndex = 22;
            borderSprite.drawEntity(g, iconX, bottomY);
            borderSprite.frameIndex = 18;
            iconX += tile;
            borderSprite.drawEntity(g, iconX, iconY);
            // Offsets inside the second and third columns are saved in statics, so changing the
            // column layout moves them too.
            leftIconX = iconX + 9;
            leftIconY = iconY + 8;
            borderSprite.frameIndex = 23;
            borderSprite.drawEntity(g, iconX, bottomY);
            borderSprite.frameIndex = 19;
            iconX += tile;
            borderSprite.drawEntity(g, iconX, iconY);
            rightIconX = iconX + 10;
            rightIconY = iconY + 9;
            borderSprite.frameIndex = 24;
            borderSprite.drawEntity(g, iconX, bottomY);
            borderSprite.frameIndex = 20;
            iconX += tile;
            borderSprite.drawEntity(g, iconX, iconY);
            borderSprite.frameIndex = 25;
            borderSprite.drawEntity(g, iconX, bottomY);
            borderSprite.frameIndex = 21;
            iconX += tile;
            borderSprite.drawEntity(g, iconX, iconY);
            borderSprite.frameIndex = 26;
            borderSprite.drawEntity(g, iconX, bottomY);
        } else {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        switch (currentState) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 20:
        case 21:
        case 23:
            drawListItems(g);
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:
        case 22:
            drawScrollList(g);
            break;
        case 9:
            drawTopEditor(g);
            break;
        case 11:
            drawInfoList(g);
            break;
        default:
            // States from 500 up are drawn only while GameCanvas.isOperatorActive() is true;
            // otherwise only the border shows.
            if (GameCanvas.isOperatorActive()) {
                switch (currentState) {
                case 500:
                case 506:
                case 513:
                case 516:
                case 520:
                case 523:
                    drawListItems(g);

                    // The inner cases match the outer ones, so showing any of these lists sets
                    // connectAllowed. Nothing here clears it.
                    if (!connectAllowed)
                        switch (currentState) {
                        case 500:
                        case 506:
                        case 513:
                        case 516:
                        case 520:
                        case 523:
                            connectAllowed = true;
                        default:
                            break;
                        }
                    break;
                case 501:
                case 507:
                case 508:
                case 509:
                case 510:
                case 514:
                case 515:
                case 518:
                case 521:
                case 522:
                case 524:
                case 525:
                    drawScrollList(g);
                    break;
                case 502:
                case 504:
                case 511:
                case 512:
                case 519:
                    drawListItems(g);
                    break;
                case 505:
                    drawTopEditor(g);
                    break;
                case 517:
                    drawInfoList(g);
                }
            }
            break;
        }
    }

    public static void paint(Graphics graphics) {
        try {
            int imageOffsetX;
            int imageOffsetY;
            if (!bonusActive) {
                // Graphics.translate adds to the current translation. Negating it here returns the
                // origin to the screen corner. In bonus mode the view offset is added on top of
                // whatever translation is already in place.
                imageOffsetX = -graphics.getTranslateX();
                imageOffsetY = -graphics.getTranslateY();
            } else {
                imageOffsetX = shakeOffsetX;
                imageOffsetY = shakeOffsetY;
            }
            graphics.translate(imageOffsetX, imageOffsetY);
            switch (gameState) {
                case 0:
                case 4:
                case 5:
                    if (!showPlayfield) {
                        return;
                    }
                    break;
                case 2: {
                    drawBackground(graphics);
                    int elapsed = GameCanvas.timers[6];
                    // The box covers 4/5 of the screen, centred. The shift binds after the minus,
                    // so on a 240 px width the box is 192 wide at x 24. The shadow is filled 2 px
                    // down-right before the box, so the box covers all but its edge.
                    int boxWidth = GameCanvas.screenWidth / 5 * 4;
                    int boxHeight = GameCanvas.screenHeight / 5 * 4;
                    int boxX = GameCanvas.screenWidth - boxWidth >> 1;
                    int boxY = GameCanvas.screenHeight - boxHeight >> 1;
                    int rowHeight = boxHeight / 5;
                    int numTimeSegments = 1;
                    int iconY = boxY + rowHeight + rowHeight / 2;
                    int valueX = boxX + boxWidth - boxWidth / 2;
                    graphics.setColor(2236962);
                    graphics.fillRect(boxX + 2, boxY + 2, boxWidth, boxHeight);
                    graphics.setColor(5596757);
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                    int iconX = boxX + 5 + (boxWidth >> 2);
                    graphics.setColor(2245666);
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    int valueY = boxY + rowHeight;
                    graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                    // Runs once while bonusActorIndex stays negative. The last enemies slot is
                    // deactivated before spawnActor and configured after it, while the rows below
                    // draw enemies[bonusActorIndex].
                    if (bonusActorIndex < 0 && countMarkerCodes() > 0) {
                        enemies[enemies.length - 1].active = false;
                        bonusActorIndex = spawnActor(0, 17, 0, 0);
                        enemies[enemies.length - 1].setFrame(0, bonusFrames, bonusFrames.length, false);
                        enemies[enemies.length - 1].active = true;
                    }
                    if (bossIndex < 0) {
                        buttons[0].active = false;
                        bossIndex = spawnSprite(27, 0, 0, 0);
                    }
                    // Rows appear on the timers[6] clock, with each value shown 500 ms after its
                    // icon. numTimeSegments pushes later rows back 1000 ms for each earlier row.
                    // With the bonus row present, the base row starts at >2000 and the total at
                    // >3000. Without it, they start at >1000 and >2000.
                    if (elapsed > 0) {
                        player.frameIndex = playerFrames[0];
                        player.setX(iconX);
                        player.setY(iconY);
                        player.drawWorld(graphics);
                        if (elapsed > 500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(score, 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        player.advanceScript();
                        iconY += rowHeight;
                    }
                    if (bonusActorIndex > -1 && elapsed > 1000) {
                        enemies[bonusActorIndex].drawEntity(graphics, iconX, iconY);
                        if (elapsed > 1500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(comboCount * difficultyMultipliers[GameCanvas.difficulty], 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        enemies[bonusActorIndex].advanceScript();
                        iconY += rowHeight;
                        numTimeSegments++;
                    }
                    if (elapsed > 1000 * numTimeSegments) {
                        if (bossIndex != -1) {
                            buttons[bossIndex].drawEntity(graphics, iconX, iconY);
                            buttons[bossIndex].advanceScript();
                        }
                        if (elapsed > 1000 * numTimeSegments + 500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(baseX * 500, 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        numTimeSegments++;
                    }
                    if (elapsed > 1000 * numTimeSegments) {
                        GameCanvas.drawText(graphics, GameCanvas.getString(11), iconX - (GameCanvas.textWidth(GameCanvas.getString(11)) >> 1), valueY);
                        if (elapsed > 1000 * numTimeSegments + 500) {
                            // The total must match the sum of the three rows above: score +
                            // baseX*500 + comboCount * multiplier.
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(score + baseX * 500 + comboCount * difficultyMultipliers[GameCanvas.difficulty], 6), valueX, valueY);
                            // Blinks string 10 on for the first half of every wall-clock second.
                            if (System.currentTimeMillis() % 1000 < 500) {
                                GameCanvas.drawText(graphics, GameCanvas.getString(10), (GameCanvas.screenWidth - GameCanvas.textWidth(GameCanvas.getString(10))) / 2, boxY + boxHeight);
                            }
                        }
                    }
                    return;
                }
                case 9:
                    break;
                default:
                    return;
            }
            drawBackground(graphics);
        } catch (Throwable e) {
            return;
        }
        // Tile layers of the background map
        try {
            for (int layer = 0; layer < visibleLayers; layer++) {
                if (layer < layerCount) {
                    graphics.setClip(0, getTopMargin(), GameCanvas.screenWidth, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
                    // Layers are stored back to back in tiles, each mapWidth * mapHeight
                    // entries long.
                    int layerOffset = layer * mapWidth * mapHeight;
                    // Tiles are 16 px. For example, viewY 40 gives firstRow 2 and rowShift 8, so
                    // the first row is drawn at y = -8. A negative firstRow starts the loop at the
                    // row that maps to map row 0.
                    int firstRow = GameCanvas.viewY / 16;
                    int rowShift = GameCanvas.viewY % 16;
                    int row = 0;
                    if (firstRow < 0) {
                        row = -firstRow;
                    }
                    int endRow = visibleRows;
                    if (firstRow + endRow > mapHeight) {
                        endRow = mapHeight - firstRow;
                    }
                    int mapIdx = (firstRow + row) * mapWidth + layerOffset;
                    int pixelY = row * 16 - rowShift;
                    for (; row < endRow; row++) {
                        // The horizontal scroll is taken from GameCanvas.scoreCounter. Columns are
                        // clamped to the map the same way rows are.
                        int firstColumn = GameCanvas.scoreCounter / 16;
                        int columnShift = GameCanvas.scoreCounter % 16;
                        int column = 0;
                        if (firstColumn < 0) {
                            column = -firstColumn;
                        }
                        int endColumn = visibleColumns;
                        if (firstColumn + endColumn > mapWidth) {
                            endColumn = mapWidth - firstColumn;
                        }
                        int pixelX = column * 16 - columnShift;
                        for (; column < endColumn; column++) {
                            // Only the low 8 bits are the tile number, and 0 means an empty cell.
                            // Tile n is the 16x16 cell at y = (n - 1) * 16 in a single-column
                            // strip. Anchor 20 is TOP | LEFT.
                            int tileNum = tiles[mapIdx + (firstColumn + column)] & 0xff;
                            if (tileNum != 0) {
                                GameCanvas.drawClippedImage(graphics, backdropImage, 0, (tileNum - 1) * 16, 16, 16, pixelX, pixelY, 20);
                            }
                            pixelX += 16;
                        }
                        mapIdx += mapWidth;
                        pixelY += 16;
                    }
                }
            }
        } catch (Throwable e) {
        }
        try {
            for (int i13 = 0; i13 < activeCount; i13++) {
                Enemy e0 = actors2[i13];
                if (e0.active) {
                    e0.frameIndex = 0;
                    e0.drawWorld(graphics);
                }
            }
            // Counting down draws lower-indexed enemies last, so they appear on top.
            int i14 = 25;
            while (i14 != 0) {
                i14--;
                Enemy e3 = enemies[i14];
                if (e3.active && !e3.flagI) {
                    e3.posX2 = e3.posX2;
                    e3.posX = e3.posX;
                    e3.drawWorld(graphics);
                }
            }
            // While tickCount is below hudThreshold the player is drawn only on odd ticks, which
            // makes it flicker.
            if (hudThreshold <= GameCanvas.tickCount || GameCanvas.tickCount % 2 != 0) {
                player.drawWorld(graphics);
            }
            int i15 = 10;
            while (i15 != 0) {
                i15--;
                Enemy e5 = actors[i15];
                if (e5.active) {
                    // A flagI actor is still drawn this one frame, then deactivated with visible
                    // reset for reuse.
                    if (!e5.visible) {
                        e5.active = false;
                        e5.visible = true;
                    }
                    int[] trailColors;
                    switch (e5.kind) {
                        case 5: {
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            // Bits 0-2 of ageTicks switch the red, green and blue channels on or
                            // off, each at levels 255, 224 and 192. For example, ageTicks 5
                            // (binary 101) gives 0xFF00FF, 0xE000E0 and 0xC000C0.
                            int shade3 = e5.ageTicks & 1;
                            trailColors = new int[3];
                            int shade2 = (e5.ageTicks & 2) >> 1;
                            int shade1 = (e5.ageTicks & 4) >> 2;
                            trailColors[0] = (255 * shade3 << 16) + (255 * shade2 << 8) + 255 * shade1;
                            trailColors[1] = (224 * shade3 << 16) + (224 * shade2 << 8) + 224 * shade1;
                            trailColors[2] = (192 * shade3 << 16) + (192 * shade2 << 8) + 192 * shade1;
                            break;
                        }
                        case 18: {
                            e5.frameIndex = trailFrames[e5.ageTicks % trailFrames.length];
                            int yOffset = GameCanvas.fixedToInt(e5.velocity[1]);
                            e5.drawEntity(graphics, e5.getX() + 3, e5.getY() + yOffset);
                            e5.frameIndex = -1;
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            int[] z = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                            trailColors = new int[5];
                            int len = e5.ageTicks % z.length;
                            // Fills five shades walking backward through the 12-entry table with
                            // wrap-around. For example, ageTicks 13 gives start 1 and picks z[1],
                            // z[0], z[11], z[10], z[9].
                            for (int ii2 = 0; ii2 < trailColors.length; ii2++) {
                                trailColors[ii2] = z[len];
                                if (--len < 0) {
                                    len += z.length;
                                }
                            }
                            break;
                        }
                        case 23: {
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            int[] z2 = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                            trailColors = new int[5];
                            int len2 = e5.ageTicks % z2.length;
                            for (int ii3 = 0; ii3 < trailColors.length; ii3++) {
                                trailColors[ii3] = z2[len2];
                                if (--len2 < 0) {
                                    len2 += z2.length;
                                }
                            }
                            break;
                        }
                        // Other kinds are drawn with no beam. A failure here skips only this
                        // actor.
                        default:
                            try {
                                e5.drawEntity(graphics, e5.getX(), e5.getY());
                                continue;
                            } catch (Throwable e) {
                                continue;
                            }
                    }
                    // Beam drawn in alternating segments, shaded with the trail colours
                    int step = 1;
                    int startX = e5.getX();
                    int startY = e5.getY();
                    int beamWidth = GameCanvas.fixedToInt(e5.velocity[0]);
                    int beamHeight = GameCanvas.fixedToInt(e5.velocity[1]);
                    int colorIndex = 0;
                    int sign = 1;
                    int stepX;
                    int stepY;
                    // animParams[1] is the segment count and must be nonzero for idleTicks 0 and 1.
                    // A zero divisor throws, and the outer catch then skips the rest of the frame,
                    // including the HUD. Mode 0 splits the height into vertical steps and mode 1
                    // splits the width into horizontal steps. Any other mode centres the full
                    // width and moves one pixel per step.
                    if (e5.idleTicks != 0) {
                        if (e5.idleTicks != 1) {
                            stepX = 1;
                            stepY = 0;
                            startX -= GameCanvas.fixedToInt(e5.velocity[0]) >> 1;
                        } else {
                            stepY = 0;
                            stepX = beamWidth / e5.animParams[1];
                            startX -= stepX >> 1;
                            beamWidth = stepX;
                        }
                    } else {
                        beamHeight /= e5.animParams[1];
                        startY -= beamHeight >> 1;
                        stepX = 0;
                        stepY = beamHeight;
                    }
                    int segment = 0;
                    int endY = startY + beamHeight;
                    int endX = startX + beamWidth;
                    while (segment < e5.animParams[1]) {
                        int left;
                        int right;
                        if (startX <= endX) {
                            left = startX;
                            right = endX;
                        } else {
                            right = startX;
                            left = endX;
                        }
                        int clipX = left;
                        int bottom;
                        int top;
                        if (startY > endY) {
                            bottom = startY;
                            top = endY;
                        } else {
                            bottom = endY;
                            top = startY;
                        }
                        graphics.setColor(trailColors[colorIndex]);
                        if (e5.idleTicks == 2) {
                            if (clipX < 0) {
                                clipX = 0;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            graphics.setClip(clipX, top, right + (bottom - top), bottom);
                            graphics.drawLine(startX, startY, endX, endY);
                        } else {
                            graphics.setClip(clipX, top, right, bottom);
                            graphics.fillRect(clipX, top, right - clipX, bottom - top);
                        }
                        startY += step * stepY;
                        // Step runs 1, -2, 3, -4, ..., so segments land at offsets 0, +1, -1, +2,
                        // -2, ... in units of stepX/stepY, spreading out to alternate sides of the
                        // start.
                        int nextStep = step + sign;
                        endX += step * stepX;
                        endY += step * stepY;
                        startX += step * stepX;
                        // The colour advances only after segments drawn while sign is 1, so each
                        // +k/-k pair shares a colour and the shades fade outward, holding at the
                        // last entry. With five colours: offset 0 gets [0], offsets ±1 get [1],
                        // offsets ±2 get [2].
                        if (sign == 1 && colorIndex < trailColors.length - 1) {
                            colorIndex++;
                        }
                        step = -nextStep;
                        segment++;
                        sign = -sign;
                    }
                }
            }
            int i16 = 20;
            while (i16 != 0) {
                i16--;
                Enemy k = activeSprites[i16];
                if (k.active) {
                    k.drawWorld(graphics);
                }
            }
            int i17 = 4;
            while (i17 != 0) {
                i17--;
                Enemy l = buttons[i17];
                if (l.active) {
                    l.drawWorld(graphics);
                }
            }
            int letterboxHeight = 40;
            if (0 != 0) {
                if (GameCanvas.screenWidth <= GameCanvas.screenHeight) {}
                letterboxHeight = 0;
            }
            if (letterboxHeight != 0) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, 40);
                graphics.fillRect(0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // The HUD is drawn in screen coordinates. The translation is saved here and restored
            // before the message text at the end.
            int go = graphics.getTranslateX();
            int gt = graphics.getTranslateY();
            graphics.translate(-go, -gt);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The go image shows from tick 21 up to goDisplayTicks + 19, flagI on every fourth
            // tick so it blinks.
            if (GameCanvas.tickCount > 20 && GameCanvas.tickCount < goDisplayTicks + 20 && GameCanvas.tickCount % 4 < 3) {
                graphics.drawImage(GameCanvas.goImage, GameCanvas.screenWidth - GameCanvas.goImage.getWidth() - 10, panelTop + GameCanvas.hud.currentSignedByte() + 10, 20);
            }
            graphics.setColor(14540253);
            // Bevelled 71x10 frame: light corner pixels, a light top and left edge, and a dark
            // bottom and right edge.
            graphics.drawLine(panelLeft + 1, panelTextY, panelLeft + 1, panelTextY);
            graphics.drawLine(panelLeft, panelTextY + 1, panelLeft, panelTextY + 1);
            graphics.setColor(12303291);
            graphics.drawLine(panelLeft + 2, panelTextY, panelLeft + 71 - 3, panelTextY);
            graphics.drawLine(panelLeft, panelTextY + 2, panelLeft, panelTextY + 10 - 2);
            graphics.setColor(5267568);
            graphics.drawLine(panelLeft + 1, panelTextY + 10 - 1, panelLeft + 71 - 3, panelTextY + 10 - 1);
            graphics.drawLine(panelLeft + 71 - 2, panelTextY + 1, panelLeft + 71 - 2, panelTextY + 10 - 2);
            graphics.setColor(16746496);
            graphics.fillRect(panelLeft + 2, panelTextY + 2, 66, 6);
            // This is the lost part of the 66 px bar, drawn over the orange fill from the right.
            // Multiplying before dividing keeps precision. For example, health 30 of 100 gives
            // 66*30/100 = 19, so 47 px are covered starting at panelLeft + 21. maxHealth must be
            // nonzero.
            int healthBarFillLength = 66 - 66 * health / maxHealth;
            int fillX = panelLeft + 2 + (66 - healthBarFillLength);
            int fillY = panelTextY + 2;
            int fillColor;
            // At or below lowHealth, the lost part alternates red and black on each tick.
            if (health <= lowHealth && GameCanvas.tickCount % 2 >= 1) {
                fillColor = 16711680;
            } else {
                fillColor = 0;
            }
            graphics.setColor(fillColor);
            graphics.fillRect(fillX, fillY, healthBarFillLength, 6);
            graphics.setColor(14540253);
            // Same bevel style for the 92x18 frame at panelX, panelTop.
            graphics.drawLine(panelX + 1, panelTop, panelX + 1, panelTop);
            graphics.drawLine(panelX, panelTop + 1, panelX, panelTop + 1);
            graphics.setColor(12303291);
            graphics.drawLine(panelX + 2, panelTop, panelX + 92 - 2, panelTop);
            graphics.drawLine(panelX, panelTop + 2, panelX, panelTop + 18 - 2);
            graphics.setColor(5267568);
            graphics.drawLine(panelX + 1, panelTop + 18 - 1, panelX + 92 - 2, panelTop + 18 - 1);
            graphics.drawLine(panelX + 92 - 1, panelTop + 1, panelX + 92 - 1, panelTop + 18 - 2);
            GameCanvas.hud.frameIndex = attackType + 1;
            GameCanvas.hud.setX(panelTextX);
            int temp_y = panelTop + (18 - panelTop - GameCanvas.hud.getHeight() >> 1);
            GameCanvas.hud.setY(panelTop + (18 - panelTop - GameCanvas.hud.getHeight() >> 1));
            GameCanvas.hud.drawWorld(graphics);
            int temp_x2 = panelTextX + GameCanvas.hud.getWidth();
            // With attackType 0, hud frame 0 follows the weapon icon. Otherwise the three-digit
            // activeCount2 count is shown.
            if (attackType == 0) {
                GameCanvas.hud.frameIndex = 0;
                GameCanvas.hud.setX(temp_x2);
                GameCanvas.hud.setY(temp_y);
                GameCanvas.hud.drawWorld(graphics);
            } else {
                digitBuffer = formatDigits(activeCount2, 3);
                GameCanvas.drawChars(graphics, digitBuffer, temp_x2 + 3, 4);
            }
            int temp_x3 = temp_x2 + (GameCanvas.scaleByFont(3) + 1);
            graphics.drawImage(GameCanvas.hudBar, temp_x3, 2, 20);
            int temp_x4 = temp_x3 + GameCanvas.hudBar.getWidth() + 3;
            digitBuffer = formatDigits(ammo, 2);
            GameCanvas.drawChars(graphics, digitBuffer, temp_x4, 4);
            digitBuffer = formatDigits(score, 6);
            GameCanvas.drawChars(graphics, digitBuffer, 1, -2);
            if (GameCanvas.timers[1] == 0 && gameState != 5 && gameState != 4 && gameState != 9) {
                int temp_x6 = 2;
                leftSoftkey = 0;
                drawSoftLabel(graphics, true);
                int temp_y2 = GameCanvas.getBottomY() - 2;
                int temp_i = 0;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // One 3x3 square per combo slot, 5 px apart. Filled slots (index < comboCount) are
                // green and the rest are white.
                while (temp_i < comboSlots) {
                    int slotColor;
                    if (temp_i >= comboCount) {
                        slotColor = 16777215;
                    } else {
                        slotColor = 65280;
                    }
                    graphics.setColor(slotColor);
                    temp_i++;
                    graphics.fillRect(temp_x6, temp_y2, 3, 3);
                    temp_x6 += 5;
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String str = Integer.toString(GameCanvas.lives);
                int temp_x7 = GameCanvas.screenWidth - GameCanvas.textWidth(str) - 2;
                int temp_y3 = GameCanvas.getBottomY() - GameCanvas.getFontHeight();
                GameCanvas.drawText(graphics, str, temp_x7, temp_y3);
                // The lives icon, hud frame 7, sits one pixel left of the count, which is
                // right-aligned 2 px from the edge.
                int temp_x8 = temp_x7 - (GameCanvas.hud.getWidth() + 1);
                GameCanvas.hud.frameIndex = 7;
                GameCanvas.hud.setY(temp_y3);
                GameCanvas.hud.setX(temp_x8);
                GameCanvas.hud.drawWorld(graphics);
            }
            graphics.translate(go, gt);
            int temp_y4 = GameCanvas.screenHeight / 3;
            int stringId;
            switch (gameState) {
                case 0:
                    // State 0 shows string 14 for the first 15 ticks. After that it shows string
                    // 15 only while timers[1] is nonzero, and otherwise nothing.
                    if (GameCanvas.tickCount >= 15) {
                        if (GameCanvas.timers[1] != 0) {
                            stringId = 15;
                            break;
                        }
                        return;
                    }
                    stringId = 14;
                    break;
                case 4:
                    stringId = 16;
                    break;
                case 5:
                    GameCanvas.drawScreenCentered(graphics, GameCanvas.getString(20), temp_y4);
                    drawSoftLabel(graphics, true);
                    drawSoftLabel(graphics, false);
                    return;
                case 9:
                    stringId = 15;
                    break;
                default:
                    return;
            }
            // Wrapped to screenWidth - 2, starting a third of the way down, with lines spaced 1.5
            // font heights apart.
            String[] lines = GameCanvas.wrapText(GameCanvas.getString(stringId), GameCanvas.screenWidth - 2, null);
            for (int ii4 = 0; ii4 < lines.length; ii4++) {
                GameCanvas.drawScreenCentered(graphics, lines[ii4], temp_y4);
                temp_y4 += GameCanvas.fontHeight * 3 / 2;
            }
        } catch (Throwable e2) {
            return;
        }
    }

    /**
     * Each part in frameData takes 6 shorts: x and y offset from the anchor, source x and y, then
     * width and height. Parts whose offset falls outside the sheet are skipped without error.
     */
    private void drawFrame(Graphics graphics, int i, int i2) {
        if (this.visible) {
            int hVar = 0;
            // Mirroring applies when exactly one of facingLeft and flipY is set. Transform 2 is
            // Sprite.TRANS_MIRROR.
            if (this.facingLeft ^ this.flipY) {
                hVar = 2;
            }
            int i3 = this.frameIndex * 6;
            int i4 = 1;
            // With countU set, a frame is countU parts long and animFrames picks one
            // part per entry. Otherwise only one part is drawn, shifted by animFrames[0] when
            // animFrames is present.
            if (this.countU != 0) {
                i4 = this.animFrames.length;
                i3 *= this.countU;
            }
            for (int ii = 0; ii < i4; ii++) {
                int offset;
                if (this.animFrames != null) {
                    offset = i3 + this.animFrames[ii] * 6;
                } else {
                    offset = i3;
                }
                if (offset >= 0 && offset < Enemy.frameData[this.frameIndex2].length) {
                    int left;
                    int i5;
                    if (this.facingLeft ^ this.flipY) {
                        // Mirrored parts are reflected about the anchor: x = i + anchorX - offsetX
                        // - width.
                        left = i + -Enemy.frameData[this.frameIndex2][offset + 0] + -Enemy.frameData[this.frameIndex2][offset + 4];
                        // The anchors are read as unsigned bytes, 0-255.
                        i5 = Enemy.anchorX[this.frameIndex2] & 255;
                    } else {
                        left = i - (Enemy.anchorX[this.frameIndex2] & 255);
                        i5 = Enemy.frameData[this.frameIndex2][offset + 0];
                    }
                    int i7 = i2 - (Enemy.anchorY[this.frameIndex2] & 255) + Enemy.frameData[this.frameIndex2][offset + 1];
                    int i8 = left + i5;
                    // Clip is set to the part alone and then reset to the full screen, so the
                    // caller's clip is not kept.
                    graphics.setClip(i8, i7, Enemy.frameData[this.frameIndex2][offset + 4], Enemy.frameData[this.frameIndex2][offset + 5]);
                    graphics.drawRegion(Enemy.sheetImages[this.frameIndex2], Enemy.frameData[this.frameIndex2][offset + 2], Enemy.frameData[this.frameIndex2][offset + 3], Enemy.frameData[this.frameIndex2][offset + 4],
                            Enemy.frameData[this.frameIndex2][offset + 5], hVar, i8, i7, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }
    }

    public int getLeftEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            // Turns the pair into a record index: row layerWidth times countU plus the column byte
            // from animFrames. For example, 2 * 3 + 1 = 7.
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        // Each record in frameData is six shorts, so record 7 starts at 42.
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // The anchor byte is masked to read as 0..255 rather than signed.
            edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 1] - (Enemy.anchorY[this.frameIndex2] & 255);
        } else if (this.velocity[1] < 0) {
            edgeValue = GameCanvas.fixedToInt(this.velocity[1]);
        }
        // When fixedPoint is set, positions are fixed-point and are converted before the view offset is
        // subtracted.
        int posX = this.fixedPoint ? GameCanvas.fixedToInt(this.posX) : this.posX;
        return edgeValue + (posX - GameCanvas.viewY);
    }

    public int getRightEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // Record slot 5 is the extent added to the slot-1 start to give the far side.
            edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 1] - (Enemy.anchorY[this.frameIndex2] & 255) + Enemy.frameData[this.frameIndex2][edgeOffset + 5];
        } else if (this.velocity[1] > 0) {
            edgeValue = GameCanvas.fixedToInt(this.velocity[1]);
        }
        int posX = this.fixedPoint ? GameCanvas.fixedToInt(this.posX) : this.posX;
        return edgeValue + (posX - GameCanvas.viewY);
    }

    public int getTopEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // Exactly one of facingLeft and flipY mirrors the record around the anchor, so start
            // plus slot-4 width becomes the near side.
            if (this.facingLeft ^ this.flipY) {
                edgeValue = -Enemy.frameData[this.frameIndex2][edgeOffset + 0] + (Enemy.anchorX[this.frameIndex2] & 255) - Enemy.frameData[this.frameIndex2][edgeOffset + 4];
            } else {
                edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 0] - (Enemy.anchorX[this.frameIndex2] & 255);
            }
        } else if (Math.abs(this.velocity[0]) >= Math.abs(this.velocity[1])) {
            if (this.facingLeft && this.velocity[0] != 0) {
                edgeValue = GameCanvas.fixedToInt(this.velocity[0]);
            }
        } else if (this.facingLeft) {
            edgeValue = GameCanvas.fixedToInt(this.velocity[0]) >> 1;
        } else {
            edgeValue = -(GameCanvas.fixedToInt(this.velocity[0]) >> 1);
        }
        int posX2 = !this.fixedPoint ? this.posX2 : GameCanvas.fixedToInt(this.posX2);
        return edgeValue + (posX2 - GameCanvas.scoreCounter);
    }

    public int getBottomEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            if (!(this.facingLeft ^ this.flipY)) {
                edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 0] - (Enemy.anchorX[this.frameIndex2] & 255) + Enemy.frameData[this.frameIndex2][edgeOffset + 4];
            } else {
                edgeValue = -Enemy.frameData[this.frameIndex2][edgeOffset + 0] + (Enemy.anchorX[this.frameIndex2] & 255);
            }
        } else if (Math.abs(this.velocity[0]) >= Math.abs(this.velocity[1])) {
            if (!this.facingLeft && this.velocity[0] != 0) {
                edgeValue = GameCanvas.fixedToInt(this.velocity[0]);
            }
        } else if (!this.facingLeft) {
            edgeValue = GameCanvas.fixedToInt(this.velocity[0]) >> 1;
        } else {
            edgeValue = -(GameCanvas.fixedToInt(this.velocity[0]) >> 1);
        }
        int posX2 = this.fixedPoint ? GameCanvas.fixedToInt(this.posX2) : this.posX2;
        return edgeValue + (posX2 - GameCanvas.scoreCounter);
    }


	static {
		REQ_REGISTER_USER = new Integer(5);
		random = new Random();
		REQ_UPDATE_SCORE = new Integer(9);
		REQ_GET_HIGH_SCORE = new Integer(2);
		REQ_SCORE_OF_ERROR = new Integer(10);
		REQ_FILES = new Integer(11);
		REQ_TAKE = new Integer(12);
		REQ_SLOT = new Integer(13);
		animSequence = null;
		healthByDifficulty = new int[] {100, 80, 60};
		levelData = null;
		ammoRefill = new int[] {200, 30, 20, 40, 10, 10, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		scoreByKind = new int[] {100, 100, 100, 100, 100, 500, 1000, 1000, 100, 100, 500, 100, 100, 100, 100, 500, 100, 0, 100, 100, 100, 100, 100, 5000, 100, 5000, 5000, 100, 100, 100, 100, 100};
		frameTable = new int[][] {{16384, 16384}, {12288, 12288}, {24576, 24576}, {8192, 8192}};
		animTable = new int[][] {{2048, 2048}, {1024, 1024}, {4096, 4096}, {1024, 1024}};
		charTable = null;
		animScripts = new byte[][] {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}};
		frameSets = new int[][] {{4096, 4096}, {2048, 2048}, {4096, 4096}, {2048, 2048}};
		colorTable = new int[] {4, 5, 6, 7, 8, 4, 5, 6};
		altColorTable = null;
		startIndices = null;
		scratchValues = null;
		textData = null;
		darkColorTable = null;
		endIndices = null;
		sectionOffsets = null;
		flagValues = null;
		levelOffsets = null;
		frameOffsetsJ = new int[] {43, 44, 43, 44};
		frameOffsetsK = new int[] {45, 46, 47, 45, 46, 47};
		sizeTable = null;
		effectScript = null;
		ascentTable = new int[] {0, 3, 4, 3, 0};
		actionIds = new int[] {23, 23, 23, 23, 23, 23};
		soundIds = null;
		introScript = null;
		attackRange = 12;
		bonusTimer = 4;
		INT_ONE = new Integer(1);
		INT_THREE = new Integer(3);
		INT_FOUR = new Integer(4);
		INT_EIGHT = new Integer(8);
		animA = new byte[] {0, 1, 2, 3};
		animB = new byte[] {4, 5, 6, 7};
		frameData2 = new byte[][] {{0, 24}, {1, 25}, {2, 26}, {3, 27}, {4, 28}, {5, 29}, {6, 30}, {7, 31}, {8, 32}, {9, 33}, {10, 34}, {11, 35}, {12, 36}, {13, 37}, {14, 38}, {15, 39}, {16, 40}, {17, 41}, {18, 42}, {19, 43}, {20, 44}, {21, 45}, {22, 46}, {23, 47}, {0, 24}, {1, 25}, {2, 26}, {3, 27}};
		intTableH2 = new int[] {0, 1, 2, 3, 0, 1, 2, 3};
		colorTable2 = new int[] {15, 15, 15, 15, 15, 15};
		colorTable3 = new int[] {14, 14, 14, 14, 14, 14};
		frameIndexC = new int[] {20, 20, 20, 20, 20, 20};
		colorTable4 = new int[] {16, 16, 16, 16, 16, 16};
		frameIndexE = new int[] {13, 13, 13, 13, 13, 13};
		frameOffsetsA = new int[] {9, 10, 11, 9, 10, 11, 9, 10};
		flagTable = new int[] {21, 21, 21, 21, 21, 21};
		frameOffsetsC = new int[] {17, 17, 17, 17, 17, 17};
		frameOffsetsD = new int[] {18, 18, 18, 18, 18, 18};
		frameOffsetsE = new int[] {40, 40, 40, 40, 40, 40};
		frameOffsetsF = new int[] {34, 34, 34, 34, 34, 34};
		angleTable = new int[] {28, 28, 28, 28, 28, 28};
		frameOffsetsH = new int[] {24, 24, 24, 24, 24, 24};
		frameOffsetsI = new int[] {37, 37, 37, 37, 37, 37};
		frameOffsetsL = new int[] {12, 12, 12, 12, 12, 12};
		frameDelays = new int[] {25, 25, 25, 25, 25, 25};
		frameOffsetsN = new int[] {19, 19, 19, 19, 19, 19};
		frameOffsetsO = new int[] {22, 22, 22, 22, 22, 22};
		frameOffsetsP = new int[] {31, 31, 31, 31, 31, 31};
		BASE_Y = 4;
		GRAVITY = 4096;
		collisionScratch = new int[4];
		REQ_GET_NICKNAME = INT_ONE;
		REQ_SET_NICKNAME = new Integer(6);
		REQ_RATE_GAME = INT_THREE;
		REQ_RECOMMEND_GAME = INT_FOUR;
		REQ_GET_USER_STATS = new Integer(7);
		REQ_ADD_HIGH_SCORE = INT_EIGHT;
		instance = new Enemy();
		hitFrames = new byte[] {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		delayedHitFrames = new byte[] {5, 2, 2, 2, 2, 2, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
		triggerFrames = new byte[] {0, 1, 2, 3};
		breakFrames = new byte[] {4, 5, 6, 7};
		KEY_CHARS = new char[] {'\15', 'A', 'B', 'C', '2', '\0', '\16', 'D', 'E', 'F', '3', '\0', '\17', 'G', 'H', 'I', '4', '\0', '\20', 'J', 'K', 'L', '5', '\0', '\21', 'M', 'N', 'O', '6', '\0', '\22', 'P', 'Q', 'R', 'S', '7', '\0', '\23', 'T', 'U', 'V', '8', '\0', '\24', 'W', 'X', 'Y', 'Z', '9', '\0', '\13', ' ', '0', '\0', '\14', '1', '\0', '\u00ff', '\u00ff', '\u00ff', '\15', 'a', 'b', 'c', '2', '\0', '\16', 'd', 'e', 'f', '3', '\0', '\17', 'g', 'h', 'i', '4', '\0', '\20', 'j', 'k', 'l', '5', '\0', '\21', 'm', 'n', 'o', '6', '\0', '\22', 'p', 'q', 'r', 's', '7', '\0', '\23', 't', 'u', 'v', '8', '\0', '\24', 'w', 'x', 'y', 'z', '9', '\0', '\13', ' ', '0', '\0', '\14', '1', '\0', '\u00ff'};
		bodyFrames = new byte[] {8, 9, 10, 11};
		intTableH = new int[] {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400};
		cooldownTable = new byte[] {3, 2, 4, 6, 3, 8, 4, 4, 5};
		damageTable = new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 20, 20, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 20, 10, 10, 10, 10, 10, 10};
		frameTable1D = new int[] {2};
		shakeAmplitudes = new byte[] {4};
		animC = new byte[] {8, 9, 10, 11};
		animD = new byte[] {12, 13, 14, 15};
		indexTable = new int[] {1, 1, 1, 1, 20, 30, 20, 30, 1, 1, 15, 1, 1, 1, 5, 10, 5, 1, 1, 255, 1, 1, 1, 60, 1, 60, 60, 1, 1, 1, 1, 1};
		animE = new byte[] {16, 17, 18, 19};
		animF = new byte[] {20, 21, 22, 23};
		animG = new byte[] {24, 25, 26, 27};
		animH = new byte[] {28, 29, 30, 31};
		animI = new byte[] {32, 33, 34, 35};
		animK = new byte[] {36, 37, 38, 39};
		animL = new byte[] {40, 41, 42, 43};
		animM = new byte[] {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		animN = new byte[] {5, 2, 2, 2, 2, 2, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
		animO = new byte[] {5, 2, 2, 2, 2, 2, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
		animP = new byte[] {5, 2, 2, 2, 2, 2, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
		animT = new byte[] {-1, 0, 1, 0};
		animU = new byte[] {0, 1, 2, 3};
		animV = new byte[] {4, 5, 6, 7};
		animW = new byte[] {8, 9, 10, 11};
		animX = new byte[] {12, 13, 14, 15};
		animY = new byte[] {0, 1, 2, 3};
		animZ = new byte[] {4, 5, 6, 7};
		animR = new byte[] {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		animAa = new byte[] {8, 9, 10, 11};
		animAe = new byte[] {12, 13, 14, 15};
		animAg = new byte[] {16, 17, 18, 19};
		animAj = new byte[] {20, 21, 22, 23};
		animAk = new byte[] {24, 25, 26, 27};
		startFrames = new byte[] {0, 1, 2, 3};
		startValue = -4;
		defaultX = -2;
		defaultY = -6;
		footOffsetY = new int[] {0, 0, 0, 0, 0};
		footOffsetX = new int[] {-40, -20, 0, 20, 40};
		offsetXTable = new byte[] {4, 12, 16, 12, 4};
		aimAnim = new byte[] {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		anchorYTable = new int[] {-4, -3, 0, 3, 4};
		offsetYTable = new byte[] {30, 24, 16, 8, 0};
		specialFrames = new byte[] {12, 13, 14, 15};
		muzzleOffsetX = new byte[] {4, 12, 16, 12, 4};
		attackFrames = new byte[] {16, 17, 18, 19};
		fallFrames = new byte[] {5, 2, 2, 2, 2, 2, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
		aimFrames = new byte[] {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		shootFrames = new byte[] {20, 21, 22, 23};
		triggeredFrames = new byte[] {24, 25, 26, 27};
		moveFrames = new byte[] {28, 29, 30, 31};
		chargeFrames = new byte[] {32, 33, 34, 35};
		chargeWindupFrames = new byte[] {36, 37, 38, 39};
		standFrames = new byte[] {0, 1, 2, 3};
		armedFrames = new byte[] {40, 41, 42, 43};
		throwFrames = new byte[] {44, 45, 46, 47};
		altWalkFrames = new byte[] {4, 5, 6, 7};
		idleFrames = new byte[] {5, 2, 2, 2, 2, 2, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
		walkFrames = new byte[] {5, 2, 2, 2, 2, 2, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
		baseStep = 2;
		liftSpeed = 8;
		pickupScores = new int[] {0, 0, 0, 0, 0, 0, 0, 100, 200, 300, 500, 1000, 100, 200, 300, 500, 1000, 100, 200, 300, 500, 1000, 100, 200, 300, 500, 1000, 100};
		ammoMax = new int[] {400, 60, 40, 80, 20, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		maxBounceFallSpeed = 8;
		accelX = 2;
		accelY = 2;
		maxFallSpeed = 10;
		bounceSpeedX = 6;
		maxDriftSpeed = 4;
		difficultyMultipliers = new int[] {100, 150, 200};
		trailFrames = new byte[] {0, 1, 2, 3};
		playerFrames = new int[] {0};
		bonusFrames = new byte[] {0, 1, 2, 3};
		stageLimits = new int[] {3, 3, 2};
		baseValues = new int[] {200};
		intTableC = new int[] {0};

		// Per level: backdrop, level file, background, foreground (negative = mirrored, -1 none),
		// then the level's own sprites ended by -1.
		resourceNames = new String[] {"sky", "hills", "ruins", "level1", "level2", "level3", "level4", "level5",
				"level6", "level7", "level8", "level9", "level10", "level11", "level12", "level13"};
		levelTable = new short[13][];
		for (int i = 0; i < 13; i++) {
			levelTable[i] = new short[] {0, (short) (3 + i), 1, 2, -1};
		}
		menuItemIds = new int[2];
		addressBuffer = new StringBuffer();
		bottomInput = new StringBuffer();
		waves = new boolean[4];
		maxInputLength = 10;
		countAN = 4;
		countBV = 80;
		damageScale = 8;
		onlineTitleId = 120;
		contentHeight = 320;
		goDisplayTicks = 30;
		comboSlots = 5;
		showPlayfield = true;
		// No worker result and no score are waiting.
		nextState = -1;
		pendingScore = -1;
		// No operator game is saved yet, as GameCanvas starts savedLives and savedLevel.
		operatorLives = -1;
		operatorLevel = 1;
	}

	public static boolean needsRedraw;
	public static final int[] stageLimits;
	public static final int[] baseValues;
	public static final int[] intTableC;
	public static boolean offlineMode;
	public static int operatorLevel;
	public static int operatorScore;
	public static int operatorLives;
	public static int operatorCode;

	/**
	 * CLDC has no exception cause, so a checked exception is carried on as a RuntimeException
	 * with its text.
	 */
	static RuntimeException rethrow(Throwable thrown) {
		if (thrown instanceof Error) {
			throw (Error) thrown;
		}
		if (thrown instanceof RuntimeException) {
			return (RuntimeException) thrown;
		}
		return new RuntimeException(thrown.toString());
	}

	/**
	 * Game key 0 collects the presses of unbound keys, which nothing reads.
	 */
	public static boolean isOneShotKey(byte key) {
		return key == 0;
	}

	/**
	 * Moves by velocity for the first ticks after the spawn tick kept in delay; actionStage counts
	 * the ticks since then.
	 */
	public void animate(int ticks) {
		actionStage = GameCanvas.tickCount - delay;
		if (actionStage < ticks) {
			posX2 += velocity[0];
			posX += velocity[1];
		}
	}

	/**
	 * Distance from the entity's foot down to the top of a floor tile within one tile below it, or
	 * -1 when there is none.
	 */
	private static int measureDrop(Enemy enemy) {
		for (int drop = 0; drop < 16; drop++) {
			int y = enemy.getY() + drop;
			if (isSolidAt(enemy.getX(), y) && (y + GameCanvas.viewY) % 16 == 0) {
				return drop;
			}
		}
		return -1;
	}
}
