import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas2 implements Runnable {
	String statusText = "";
	public SoundPlayer sound;
	public Random random = new Random();
	public Display display;
	public MIDlet midlet;
	private int screenWidth = 240;
	private int screenHeight = 320;
	public boolean isPaused;
	public boolean isRunning;
	public int lastKey;
	public String message;
	public int selectedIndex = -1;
	public int menuIndex = 0;
	/**
	 * These use MIDP constants: face SYSTEM (0) and style PLAIN (0). Size 0 is SIZE_MEDIUM and 16
	 * is SIZE_LARGE, so largeFont and titleFont are the same request.
	 */
	private Font mediumFont = Font.getFont(0, 0, 0);
	private Font largeFont = Font.getFont(0, 0, 16);
	private Font titleFont = Font.getFont(0, 0, 16);
	public int state;
	private int previousState;
	private boolean stateChanged;
	private Image splashImage;
	private int lineHeight = 24;
	private int scrollOffset;
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean firePressed;
	private boolean leftSoftPressed;
	private boolean rightSoftPressed;
	private boolean starPressed;
	private boolean poundPressed;
	int[] wavePattern = {54, 50, 52, 54, 54, 52, 50, 54};
	int waveIndex = 0;
	public int trackCount = 7;
	public int extraTrackCount = 5;
	private int textScroll;
	private Image backgroundImage;
	private String[][] textPages;
	private int pageIndex;
	private int pageCount;
	private String[] lines;
	/**
	 * There are ten scores, kept in descending order.
	 */
	private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
	/**
	 * The placeholder has seven characters, one per name position. '_' is nameAlphabet[0], so
	 * letter index 0 leaves a position blank.
	 */
	private String nameEntry = "_______";
	private int nameCursor;
	private int letterIndex;
	/**
	 * The alphabet has 41 characters: the blank '_', 26 letters, four symbols and ten digits.
	 */
	private String nameAlphabet = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
	private int highScoreRank;
	private boolean enteringName;
	private String playerName;
	private String[] wrappedLines;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private String leftSoftLabel;
	private String rightSoftLabel;
	private int menuSelection = 0;
	/**
	 * This starts at -1, which differs from menuSelection's starting 0, so the two never begin
	 * equal.
	 */
	private int lastMenuSelection = -1;
	private String[][] menuItems;
	/**
	 * The view is 240 by 240 inside a 240 by 320 screen, leaving 80 rows outside it.
	 */
	public int viewWidth = 240;
	public int viewHeight = 240;
	public int viewX;
	public int viewY;
	int frameCount;
	public boolean soundEnabled;
	public int level = 0;
	public int stage;
	private int optionIndex = 0;
	private int[] optionValues = {1, 1, 1, 1};
	private boolean optionsChanged;
	boolean vibrationEnabled;
	/**
	 * There are seven entries per stage here and in stageBossIndex, stageUnlocked, timesInSecs,
	 * kfTime and scrollTilesPer30s, matching trackCount = 7. Every stage of type 0 has boss index
	 * -1, and the other stages number their bosses 0 to 4 in order.
	 */
	public int[] stageTypes = {1, 1, 0, 2, 1, 1, 0};
	public int[] stageBossIndex = {0, 1, -1, 2, 3, 4, -1};
	/**
	 * Only stages 0 and 2 start open.
	 */
	public boolean[] stageUnlocked = {true, false, true, false, false, false, false};
	public final int CELL_W;
	public final int CELL_H;
	public final int bBOARDW;
	public final int bBOARDH;
	public final int bPANEL_Y;
	public final int bJUMP_TO;
	public Thread gameThread;
	int tick;
	private GameLogic logic;
	public int score;
	int timeLeft;
	int timeTick;
	int killCount;
	final int TILESZ;
	final int VISSZ;
	int stageTime;
	int[] timesInSecs;
	final int INIT_LIVES;
	public short[][] tileMap;
	public int mapCols;
	public int mapRows;
	public int mapWidth;
	public int mapHeight;
	int scrollY;
	int scrollSpeed;
	final int MAX_KILL_TIME;
	int[] kfTime;
	int[] scrollTilesPer30s;
	short[] mapTiles;
	byte[] mapFlags;
	byte[] mapStates;
	byte[] tileTypes;
	byte[] tileData;
	short[] tileIds;
	int tileCount;
	int[] rowTypes;
	int[] rowOffsets;
	int rowCount;
	boolean mapLoaded;
	public int moveStep;
	public int playerDir;
	public int playerVX;
	public int playerVY;
	public int playerX;
	public int playerY;
	final int FRAME_RATE;
	short[] spriteX;
	short[] spriteY;
	short[] spriteW;
	short[] spriteH;
	short[] spriteOffX;
	short[] spriteOffY;
	short[] spriteImage;
	short[] spriteFlags;
	short[] spriteSrcX;
	short[] spriteSrcY;
	Image[] imgs_sfx;
	Image[] images;
	byte[][] pendingImageData;
	boolean[] deallocated;
	boolean[] imageLoaded;
	boolean[] imageUsed;
	// frame sequences, indexed by animation id
	public short[][] frames;
	int[] objX;
	int[] objY;
	short[] objAnim;
	short[] objFrame;
	boolean[] objActive;
	boolean[] objFlipped;
	byte[] objType;
	boolean[] objVisible;
	short[] objTimer;
	byte[] objState;
	short[] objParam;
	short[] objPath;
	final int DIFFICULTY_EASY;
	final int DIFFICULTY_NORMAL;
	final int DIFFICULTY_HARD;
	final int BASE_SPAWN_TIME;
	final int[] spawnTimes;
	final int[] enemyLimits;
	final int[] shotLimits;
	public int[][] directionPairs;
	final int hitRadius;
	int[] fadeLevels;
	final int[][] slotPatterns;
	int[] waveX;
	int[] waveY;
	int[] waveKind;
	int waveCount;
	int[] bonusTimes;
	int bonusStep;
	int[] extraLifeScores;
	int extraLifeIndex;
	public int comboCount;
	public int[] stats;
	int statCursor;
	int statTotal;
	int blinkPeriod;
	boolean blinkOn;
	int blinkTimer;
	long lastFrameTime;
	int[][] playerHitBox;
	int hudHeight;
	int powerUpCount;
	int powerUpSelected;
	int[] powerUps;
	boolean powerUpActive;
	Image hudImage;
	Image fontImage;
	Image[] digitImages;
	Image arrowImage;
	Image iconImage;
	boolean firstFrame;
	final int BULLET_SPEED;
	int bulletTimer;
	boolean firing;
	boolean autoFire;
	boolean charging;
	int fireDelay;
	int fireTimer;
	int chargeLevel;
	int chargeTimer;
	int chargeStep;
	int recoil;
	int weapon;
	final int SHOT_SINGLE;
	final int SHOT_DOUBLE;
	final int SHOT_TRIPLE;
	final int SHOT_SPREAD;
	boolean invincible;
	boolean dying;
	int invincibleTimer;
	int deathTimer;
	boolean gameOver;
	int gameOverTimer;
	final int DIR_UP;
	final int DIR_RIGHT;
	final int DIR_DOWN;
	final int DIR_LEFT;
	int direction;
	final int moveLimit;
	final int moveMargin;
	final int moveRange;
	int targetX;
	int targetY;
	boolean bossActive;
	boolean bossDefeated;
	boolean bossEntering;
	boolean bossHit;
	boolean bossAttacking;
	boolean bossDying;
	final int BOSS_PHASES;
	final int BOSS_HIT_FRAMES;
	final int BOSS_FLASH_FRAMES;
	final int BOSS_SHOT_ROWS;
	final int BOSS_SHOT_COLS;
	final int BOSS_SPEED;
	final int BOSS_ATTACK_COUNT;
	final int BOSS_PART_COUNT;
	final int[] bossGrid;
	final int[] bossGridScaled;
	final int BOSS_LAYERS;
	int[][] bossPartX;
	int[][] bossPartY;
	int[][] bossPartHp;
	int[][] bossPartState;
	final int bossWidth;
	final int bossStep;
	final int[] bossOffsets;
	int[] bossX;
	int[] bossY;
	final int bTOP_Y;
	int[] bossTimers;
	final int SIDE_LEFT;
	final int SIDE_NONE;
	final int SIDE_RIGHT;
	final int[] swingRadius;
	final int[] swingInnerRadius;
	final int[][] swingAngles;
	final int[][] swingArcs;
	final int[] arcStartPct;
	final int[] arcEndPct;
	final int[] arcStartPct2;
	final int[] arcEndPct2;
	final int dropOffset;
	final int dropHeight;
	final int MAX_ENEMIES;
	int[] enemyPosX;
	int[] enemyPosY;
	int[] enemySpeed;
	int[] enemyKind;
	int[] enemyTimer;
	boolean[] enemyAlive;
	final int MAX_SHOTS;
	final int SHOT_SPEED;
	int[] shotTimers;
	int spawnTimer;
	int spawnCount;
	int spawnRate;
	final int SPAWN_CHANCE_HIGH;
	final int SPAWN_CHANCE_LOW;
	final int CONTROL_MARGIN;
	int spawnDelay;
	final int averageSpacetimer;
	final int SEQUENCE_LENGTH;
	boolean sequenceActive;
	byte seqType;
	boolean sequenceDone;
	final int sequenceRange;
	int sequenceStep;
	boolean[][] visited;
	int scrollLimit;
	int scrollPos;
	int scrollTarget;
	int scrollRate;
	int cameraX;
	int cameraY;
	int cameraVX;
	int cameraVY;
	int shakeAmount;
	int shakeDuration;
	int shakeTimer;
	int shakeRange;
	int effectX;
	int effectY;
	int effectTimer;
	boolean effectActive;
	boolean effectFlip;
	boolean effectLoop;
	int effectFrame;
	short[] effectFrames;
	private DataInputStream resourceStream;
	private int resourceIndex;
	private int resourceOffset;
	private byte[] resourceBuffer;
	private int resourcePos;
	private int resourceLength;
	public int[] keyStates;
	public int[] keyTimes;
	private boolean threadStarted;
	private Thread loaderThread;
	private Thread soundThread;
	private long startTime;
	private int loadProgress;

	/**
	 * Every final field declared without an initializer must be assigned exactly once in this
	 * body, or the class will not compile. Field initializers above have already run when the body
	 * starts, so any assignment here overrides them.
	 */
	public GameCanvas2(Display display, Image splashImage) {
		CELL_W = 88;
		CELL_H = 104;
		bBOARDW = 112;
		bBOARDH = 128;
		bPANEL_Y = 204;
		bJUMP_TO = 220;
		TILESZ = 24;
		VISSZ = 9;
		timesInSecs = new int[]{270, 188, 192, 192, 192, 192, 192};
		INIT_LIVES = 15;
		// This equals the largest kfTime entry, kfTime[0] = 576. Keep the two in step.
		MAX_KILL_TIME = 576;
		kfTime = new int[]{576, 288, 192, 192, 192, 416, 384};
		scrollTilesPer30s = new int[]{96, 128, 0, 0, 0, 0, 384};
		// These three arrays share the length 768 and are sized together.
		mapTiles = new short[768];
		mapFlags = new byte[768];
		mapStates = new byte[768];
		moveStep = 10;
		playerVX = 0;
		playerVY = 0;
		playerX = 210;
		playerY = 248;
		FRAME_RATE = 60;
		// An entry's position is its animation id, so empty arrays must stay in place: removing or
		// inserting one renumbers every later id. A repeated value holds one picture for several
		// ticks. For example, the first sequence shows 59 for three entries and 61 for one.
		frames = new short[][]{{59, 59, 59, 60, 60, 60, 61, 62, 62, 62, 63, 63, 63},
				{35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 40, 40, 41, 41, 42, 42}, new short[0],
				{46, 46, 45, 45, 44, 44, 43, 43}, new short[0], {52, 52, 51, 51, 50, 50, 49, 49, 48, 48, 47, 47},
				{58, 58, 57, 57, 56, 56, 55, 55, 54, 54, 53, 53},
				{65, 65, 66, 66, 67, 67, 66, 66, 65, 65, 66, 66, 65, 65, 64, 64, 65, 65, 64, 64},
				{79, 79, 78, 78, 77, 77, 76, 76, 75, 75, 74, 74, 73, 73, 72, 72, 71, 71, 70, 70, 69, 69, 68, 68},
				{80, 81, 82, 83, 84}, {85, 86}, new short[0], {87, 88, 89, 90, 91, 92, 93, 94}, new short[0],
				{95, 96, 97, 98}, {99, 100, 101, 102, 103, 104, 105, 106}, {107, 108, 109, 110}, {111, 112},
				{113, 113, 114, 114, 115, 115, 116, 116}, {117}, {118, 119, 120, 121, 122, 123, 124, 125}, new short[0],
				{126, 127}, {128, 129}, {130, 131}, {132, 133}, {134, 135}, {136, 136, 136, 137, 137, 137},
				{138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157,
				158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169}, {170}, {175, 175, 175, 176, 176, 176},
				{177}, {178, 179, 180, 181}, {0, 1, 2, 3, 4}, {5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10},
				{11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18},
				{19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27, 28, 28},
				{29, 29, 30, 30, 31, 31, 32, 32, 33, 33, 34, 34},
				{68, 68, 69, 69, 70, 70, 71, 71, 72, 72, 73, 73, 74, 74, 75, 75, 76, 76, 77, 77, 78, 78, 79, 79},
				{68, 68, 69, 69, 70, 70, 71, 71, 72, 72, 73, 73, 74, 74, 75, 75, 76, 76, 77, 77, 78, 78, 79, 79}, {171},
				{172}, {173}, {174},
				{182, 182, 182, 182, 182, 182, 182, 182, 183, 183, 184, 184, 185, 185, 184, 184, 183, 183},
				{186, 186, 186, 186, 186, 186, 186, 186, 187, 187, 188, 188, 189, 189, 188, 188, 187, 187},
				{190, 190, 190, 190, 190, 190, 190, 190, 191, 191, 192, 192, 193, 193, 192, 192, 191, 191},
				{194, 194, 194, 194, 194, 194, 194, 194, 195, 195, 196, 196, 197, 197, 196, 196, 195, 195},
				{198, 198, 198, 198, 198, 198, 198, 198, 199, 199, 200, 200, 201, 201, 200, 200, 199, 199},
				{202, 202, 202, 203, 203, 203}, {204, 204, 204, 205, 205, 205}, {206, 207, 208, 209}, new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0],
				{210, 210, 210, 211, 211, 211, 212, 212, 212, 213, 213, 213, 214, 214, 214, 215, 215, 215, 216, 217,
				217, 217, 218, 218, 218, 219, 219, 219},
				{224, 224, 224, 225, 225, 225, 220, 220, 220, 222, 222, 222, 221, 221, 221, 222, 222, 222, 223, 220},
				{226, 227, 228, 229, 230, 231, 232, 233},
				{234, 234, 234, 234, 234, 234, 234, 234, 235, 235, 235, 235, 235, 235, 235, 236, 236, 236, 236, 236,
				236, 236, 236, 235, 235, 235, 235, 235, 235, 235},
				{237, 237, 238, 238, 239, 239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244},
				{245, 245, 246, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252}, {256, 257, 258},
				{259, 260, 261}, {262, 263, 264, 265},
				{267, 267, 267, 267, 267, 267, 267, 267, 267, 267, 267, 267, 268, 268, 268, 269, 269, 269, 270, 270,
				270, 270, 270, 270, 270, 270, 270, 270, 270, 270, 269, 269, 269, 268, 268, 268}, new short[0], {276},
				{253, 254, 255}, {277, 277, 277, 278, 278, 278, 277, 277, 277, 279, 279, 279, 280, 281, 282}, {283},
				{284}, {286}, {285}, {287, 287, 288, 288, 289, 289, 288, 288},
				{290, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 291, 292, 292, 292, 292, 292, 292, 292,
				292, 292, 292, 292, 292, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293, 293},
				{298, 298, 299, 299, 300, 300, 299, 299, 301, 301, 301, 301, 302, 302, 302, 302, 303, 303, 303, 303,
				304, 304, 304, 304, 305, 305, 305, 306, 306, 306, 307, 307, 307, 306, 306, 306},
				{294, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 295, 296, 296, 296, 296, 296, 296, 296,
				296, 296, 296, 296, 296, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297, 297}, {308}, {309},
				{310, 310, 311, 311, 312, 312, 313, 313, 314, 314, 315, 315}, {316, 316, 316, 316, 317, 317, 317, 317},
				{318, 318, 318, 318, 319, 319, 319, 319}, {320, 320, 320, 320, 321, 321, 321, 321},
				{322, 322, 322, 322, 323, 323, 323, 323}, {324, 324, 324, 324, 325, 325, 325, 325}, new short[0],
				{328, 328, 328, 328, 329, 329, 329, 329}, new short[0], {332, 332, 332, 332, 333, 333, 333, 333},
				{334, 334, 334, 334, 335, 335, 335, 335}, {336, 336, 336, 336, 337, 337, 337, 337},
				{338, 338, 338, 338, 339, 339, 339, 339}, {340, 340, 340, 340, 341, 341, 341, 341},
				{342, 342, 342, 342, 343, 343, 343, 343}, {344, 344, 345, 345, 346, 346, 345, 345},
				{347, 347, 348, 348, 349, 349, 350, 350, 351, 351}, {352, 352, 353, 353, 354, 354, 355, 355, 356, 356},
				{357, 358, 359, 360, 361, 362, 363, 364}, {271, 271, 272, 272, 273, 273}, {273},
				{274, 274, 275, 275, 365, 365, 275, 275}, {366}, {367}, {368, 369}, {368}, {369}, {266}, new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], {374, 375, 376},
				{370, 370, 370, 371, 371, 371, 372, 372, 372, 373, 373, 373},
				{377, 378, 378, 378, 378, 378, 378, 379, 379, 379, 379, 379, 379, 380, 380, 380, 380, 380, 380, 381,
				381, 381, 381, 381, 381, 382, 382, 382, 382, 382, 382, 383, 383, 383, 383, 383, 383, 384, 384, 384, 384,
				384, 384, 383, 383, 383, 383, 383, 383}, {385}, {386}, {387}, {388},
				{389, 389, 390, 390, 391, 391, 392, 392, 391, 391, 390, 390},
				{393, 394, 395, 396, 397, 398, 399, 400, 399, 398, 397, 396, 395, 394, 393, 393, 393, 393, 393, 393,
				393}, {401, 401, 401, 401, 402, 402, 402, 403, 403, 403, 402, 402, 402}, {404}, {405}, {406}, {408},
				{409}, {410}, {411, 412, 413}, {414, 414, 415, 415, 416, 416}, {417}, {418}, {419}, {420}, {421}, {422},
				{423}, {424}, {425}, {426}, {427, 428, 429},
				{430, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431, 431,
				431, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432, 432,
				433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433, 433},
				{434, 435, 435, 435, 435, 435, 435, 435, 435, 436, 436, 436, 436, 436, 436, 436, 436, 437, 437, 437,
				437, 437, 437, 437, 437, 438, 438, 438, 438, 438, 438, 438, 438, 437, 437, 437, 437, 437, 437, 437, 437,
				436, 436, 436, 436, 436, 436, 436, 436, 435, 435, 435, 435, 435, 435, 435, 435},
				{440, 440, 441, 441, 442, 442, 442, 442, 442, 442, 441, 441, 440, 440, 439, 439, 439, 439, 439, 439,
				443, 443, 444, 444, 445, 445, 446, 446, 447, 447, 457, 457, 457, 457, 457, 457, 457, 457, 457, 457, 457,
				457, 447, 447, 446, 446, 445, 445, 444, 444, 443, 443, 442, 442, 441, 441, 440, 440, 439, 439},
				{449, 449, 450, 450, 451, 451, 451, 451, 451, 451, 450, 450, 449, 449, 448, 448, 448, 448, 448, 448,
				452, 452, 453, 453, 454, 454, 455, 455, 456, 456, 457, 457, 457, 457, 457, 457, 457, 457, 457, 457, 457,
				457, 456, 456, 455, 455, 454, 454, 453, 453, 452, 452, 451, 451, 450, 450, 449, 449, 448, 448}, {407},
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
				new short[0], new short[0]};
		DIFFICULTY_EASY = 0;
		DIFFICULTY_NORMAL = 1;
		DIFFICULTY_HARD = 2;
		BASE_SPAWN_TIME = 4200;
		// These three tables have three entries each, matching DIFFICULTY_EASY, NORMAL and HARD (0
		// to 2). Each spawn time is shorter than the one before: 7500, then 4500 (x0.6), then 2812
		// (4500 x 0.625, truncated).
		spawnTimes = new int[]{7500, 4500, 2812};
		enemyLimits = new int[]{6, 10, 16};
		shotLimits = new int[]{12, 20, 32};
		// Every pair sums to 8 except entry 4, which is {8, 8}.
		directionPairs = new int[][]{{4, 4}, {5, 3}, {6, 2}, {7, 1}, {8, 8}, {1, 7}, {2, 6}, {3, 5}};
		hitRadius = toShort(10);
		// There are six levels, falling by 41 or 42 each step from 255 to 48.
		fadeLevels = new int[]{255, 214, 172, 131, 89, 48};
		// Row n lists n + 1 distinct slots, all within 0 to 5, so the patterns cover one to six of
		// six slots.
		slotPatterns = new int[][]{{3}, {1, 4}, {0, 3, 5}, {0, 2, 4, 5}, {0, 1, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
		bonusTimes = new int[]{4000, 6000, 8000, 12000, 15000};
		bonusStep = 50;
		extraLifeScores = new int[]{50000, 150000, 250000, 400000, 600000, 999999999};
		stats = new int[8];
		blinkPeriod = 16;
		playerHitBox = new int[][]{{toShort(-9), toShort(-1), toShort(5), toShort(3)}};
		hudHeight = 17;
		powerUpCount = 7;
		// powerUpCount must be assigned before this line, because the array takes its size from
		// it.
		powerUps = new int[powerUpCount];
		digitImages = new Image[10];
		firstFrame = true;
		BULLET_SPEED = 4;
		fireDelay = 16;
		chargeStep = 8;
		SHOT_SINGLE = 0;
		SHOT_DOUBLE = 1;
		SHOT_TRIPLE = 2;
		SHOT_SPREAD = 3;
		DIR_UP = 0;
		DIR_RIGHT = 1;
		DIR_DOWN = 2;
		DIR_LEFT = 3;
		moveLimit = toShort(49);
		moveMargin = toShort(16);
		moveRange = toShort(128);
		BOSS_PHASES = 3;
		BOSS_HIT_FRAMES = 2;
		BOSS_FLASH_FRAMES = 2;
		BOSS_SHOT_ROWS = 2;
		BOSS_SHOT_COLS = 2;
		BOSS_SPEED = 2;
		BOSS_ATTACK_COUNT = 4;
		BOSS_PART_COUNT = 4;
		bossGrid = new int[]{1, 4};
		// This must follow bossGrid and come before the bossPart arrays. Blank finals are read in
		// assignment order, and the arrays below take their width from bossGridScaled[1] = 4 * 4 =
		// 16.
		bossGridScaled = new int[]{bossGrid[0] * 4, bossGrid[1] * 4};
		BOSS_LAYERS = 3;
		// Each of these is 3 by 16. The 3 is a literal matching BOSS_LAYERS, so change both
		// together.
		bossPartX = new int[3][bossGridScaled[1]];
		bossPartY = new int[3][bossGridScaled[1]];
		bossPartHp = new int[3][bossGridScaled[1]];
		bossPartState = new int[3][bossGridScaled[1]];
		bossWidth = scale(24);
		bossStep = scale(8);
		// There are three offsets, one per entry of bossX, bossY and bossTimers, and they are
		// symmetric around 0.
		bossOffsets = new int[]{scale(-8), 0, scale(8)};
		bossX = new int[3];
		bossY = new int[3];
		bTOP_Y = 56;
		bossTimers = new int[3];
		SIDE_LEFT = -1;
		SIDE_NONE = 0;
		SIDE_RIGHT = 1;
		// Each radius is larger than its inner counterpart at the same index: 60 > 52 and 32 > 28.
		swingRadius = new int[]{toShort(60), toShort(32)};
		swingInnerRadius = new int[]{toShort(52), toShort(28)};
		// These are parallel tables. Row 0 of swingAngles and swingArcs lines up with the seven
		// entries of arcStartPct and arcEndPct. Row 1 lines up with the five entries of
		// arcStartPct2 and arcEndPct2.
		swingAngles = new int[][]{{135, 90, 54, 180, 135, 90, 45}, {90, 180, 180, 180, 90}};
		swingArcs = new int[][]{{90, 180, 270, -360, -270, -180, -90}, {180, -360, -360, -360, -180}};
		// Each pair is a percent window with start < end, within 0 to 100. In row 0 the first four
		// windows start at 0 and end at 25, 50, 75 and 100. The last three end at 100 and start at
		// 25, 50 and 75.
		arcStartPct = new int[]{0, 0, 0, 0, 25, 50, 75};
		arcEndPct = new int[]{25, 50, 75, 100, 100, 100, 100};
		arcStartPct2 = new int[]{0, 0, 0, 0, 50};
		arcEndPct2 = new int[]{50, 100, 100, 100, 100};
		dropOffset = toShort(18);
		dropHeight = toShort(-20);
		MAX_ENEMIES = 8;
		// The length 8 is written as a literal rather than MAX_ENEMIES, so resize both together.
		enemyPosX = new int[8];
		enemyPosY = new int[8];
		enemySpeed = new int[8];
		enemyKind = new int[8];
		enemyTimer = new int[8];
		enemyAlive = new boolean[8];
		MAX_SHOTS = 3;
		SHOT_SPEED = 6;
		// The length 3 is a literal matching MAX_SHOTS.
		shotTimers = new int[3];
		spawnCount = 2;
		spawnRate = 1;
		SPAWN_CHANCE_HIGH = 35;
		SPAWN_CHANCE_LOW = 25;
		CONTROL_MARGIN = 40;
		averageSpacetimer = 3000;
		SEQUENCE_LENGTH = 12;
		sequenceRange = toShort(200);
		visited = new boolean[16][16];
		scrollLimit = toShort(2000);
		scrollRate = 10;
		shakeDuration = 24;
		shakeRange = toShort(80);
		resourceIndex = 37;
		resourceOffset = 772;
		this.display = display;
		this.splashImage = splashImage;
		// This overrides the field initializer of 5, so SoundPlayer is built for trackCount + 0 =
		// 7 tracks.
		extraTrackCount = 0;
		// This runs after every final field has been assigned, so the reference handed to
		// SoundPlayer already sees them set.
		sound = new SoundPlayer(trackCount + extraTrackCount, this);
		sound.init();
		setState(-2);
	}
}
