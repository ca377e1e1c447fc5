import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Random;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Runs splash, loading, menus, text pages and name entry as a per-frame state machine. mode picks
 * the top-level screen and cheatStatus the menu page.
 * Holds the whole game state as parallel arrays indexed by sprite slot. updateEntity advances one
 * slot per call according to its type's behaviour code.
 */
public class GameCanvas2 implements Runnable
{
String debugText = "";
public SoundPlayer board;
private int screenWidth = 240;
private int screenHeight = 320;
public boolean quit;
public boolean paused;
public int frame;
public String version;
public int presetLanguage=-1;
public int buildId=0;
private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
public int mode;
private int subState;
private Image miscImage;
private int countdown=24;
    // 0: other device
    // 1: Nokia 3650
    // 2: Nokia N-Gage
private int platformType;
private boolean keyAction;
    // --- input flags ---
private boolean canScrollUp;
private boolean canScrollDown;
private boolean finished;
private boolean keyRight;
private boolean fireHeld;
int cheatIndex = 0;
private int cheatStatus;
private Image spriteSheet;
private String[][] labels;
private int selection;
private String[] names;
    /**
     * Kept in descending order; index 0 is the score shown and compared in the HUD.
     */
/**
 * There are ten scores, kept in descending order.
 */
private int [] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
private String nameInput = "_______";
private int rankIndex;
private int cursorPos;
/**
 * The alphabet has 41 characters: the blank '_', 26 letters, four symbols and ten digits.
 */
private String charset = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ.!*-0123456789";
private int charIndex2;
private String headerText;
private String[] menuItems;
private int menuScroll;
private int linesPerPage;
private int cursor;
private int levelTimer;
private String hint1;
private String hint2;
private int blinkCounter=0;
private int langIndex=-1;
private String[][] localTexts;
/**
 * The view is 240 by 240 inside a 240 by 320 screen, leaving 80 rows outside it.
 */
public int cameraX = 240;
public int arenaHeight;
int menuState;
public int level3=0;
public int phase;
private int unlockedCount=0;
private int [] levelUnlocks={1,1,1,1};
private boolean initialized;
private TileRenderer level;
public int flag;
short[] entryRow;
boolean busy;
    /**
     * Arrays from kinds to hitPoints are indexed by entity type through entityTypes, not by slot.
     */
// --- per entity type tables ---
short[] kinds;
short[] moveSpeeds;
byte[] frameIndex;
final int[] colStride;
int[] cooldowns;
int activeIndex;
public int score;
public int[] collected;
long flashTimer;
boolean autoFire;
final int colWidth;
int[] columnHeights;
    /**
     * A copy of the active boss's health, refreshed while that boss can be hit.
     */
byte bossHealth;
private DataInputStream d;
private int resourceCount;
    /**
     * These use MIDP constants: face SYSTEM (0) and style PLAIN (0). Size 0 is SIZE_MEDIUM and 16
     * is SIZE_LARGE, so largeFont and titleFont are the same request.
     */
    private Font largeFont = Font.getFont(0, 0, 16);
    private Font titleFont = Font.getFont(0, 0, 16);
    private boolean backPressed;
    private boolean forwardPressed;
    private boolean actionHeld;
    private int scrollX;
    public int tileSet;
    public  int[] levelTileSets = {1, 1, 0, 2, 1, 1, 0};
    int levelRows;
    int[] levelRowCounts;
    public int scrollRow;
    public int wrapPeriod;
    public int scrollTicks;
    int driftSpeed;
    int scrollMode;
    int[] stageLimits;
    int[] tileCount;
    short[] tileIds;
    byte[] tileFlags;
    byte[] tileExtras;
    byte[] columnKeys;
    short[] effectIds;
    int effectCursor;
    int[] spawnColumns;
    int[] spawnEntries;
    int spawnIndex;
    public int defaultLevel;
    /**
     * The number of chain links still to spawn, shared by all behaviour-106 entities.
     */
    public int chainRemaining;
    public int animTick;
    public int deathCounter;
    public int baseImageCount;
    Image[] images;
    Image[] flashImages;
    byte[][] pendingImageData;
    boolean[] active;
    /**
     * Per-slot arrays cover 60 slots. Slot 0 is the sprite that shots aim at and whose health
     * gates player collisions.
     */
    // --- entity state arrays (indexed by sprite slot) ---
    int[] entityX;
    int[] entityY;
    byte[] health;
    short[] entityTypes;
    int frameStamp;
    int goalIndex;
    int cycleCount;
    int pauseTimer;
    int flashDuration;
    boolean autoPilot;
    int autoPilotSlot;
    boolean mapReady;
    Image flashImage;
    Image loseImage;
    int bufferB;
    public int viewHeight = 240;
    public int cameraY;
    boolean loadDone;
    public Thread gameThread;
    int loadTick;
    public boolean[] phaseVisible = {true, false, true, false, false, false, false};
    public short[][] tiles;
    public int extraImageCount;
    short[] animIndex;
    short[] spriteWidth;
    short[] behaviorIds;
    short[] childCount;
    short[] offsetX;
    short[] offsetY;
    short[] behavior;
    short[] hitPoints;
    boolean[] imageNeeded;
    boolean[] imageFlashed;
    // frame sequences, indexed by animation id
    public short[][] frameTable;
    short[] velocityX;
    short[] velocityY;
    boolean[] facingRight;
    boolean[] offscreenKill;
    boolean[] hurt;
    /**
     * Per-slot phase clock. Behaviours compare it with ranges, and several step it back or rewind
     * it to hold or repeat a phase.
     */
    short[] routeMarks;
    /**
     * Usually the slot whose velocity this one copies. Behaviour 65 stores a spawn speed in it
     * instead, and behaviour 73 uses -1 and -2 as marks.
     */
    short[] entityLink;
    int jumpSpeed;
    int ageCounter;
    int animTick2;
    int powerLevel;
    boolean won;
    int difficultyScale;
    /**
     * One flag shared by every boss behaviour. The last one to write it in a frame decides.
     */
    boolean invulnerable;
    boolean aggressive;
    public int[] imageIds;
    public Random random = new Random();
    final int[] angles;
    final int[] rowStride;
    final int bandCount;
    int[] palette;
    final int[][] palettePattern;
    int[] starX;
    int[] starY;
    int[] speedTable;
    int[][] moves;
    int digitCount;
    int lastScore;
    int[] lastDigits;
    Image hudBackground;
    Image[] digitImages;
    boolean charging;
    boolean hasOption;
    boolean hasSecondOption;
    boolean hasKey;
    int chargeTime;
    int chargeEffect;
    int allyIndex;
    boolean carrying;
    boolean chasing;
    boolean throwPending;
    boolean thrown;
    boolean stayLeft;
    final int[] trailLength;
    int[] trailUsed;
    int[] trailStart;
    int[] trailLife;
    int[] shotPower;
    int nextShotOwner;
    final int maxRounds;
    int roundTicks;
    boolean[][] blocked;
    int readyDelay;
    int readyTicks;
    /**
     * 99 means no direction has been chosen. Otherwise it is -1, 0 or 1, shared by all
     * behaviour-231 entities.
     */
    int steerDirection;
    int autoFireCounter;
    boolean autoFirePulse;
    boolean tapFire;
    int optionIndex;
    int secondOptionIndex;
    final int chargeThreshold;
    final int chargeStep;
    final int maxCharge;
    int[][] trailX;
    int[][] trailY;
    int[][] trailDx;
    int[][] trailDy;
    final int trailStartOffset;
    final int trailSpeed;
    final int[] trailStartDy;
    final int[] shotWidth;
    final int[] shotHeight;
    final int[][] arcStarts;
    final int[][] arcSpans;
    final int[] playerShotStart;
    final int[] playerShotEnd;
    final int[] attractorShotStart;
    final int[] attractorShotEnd;
    final int shotOffsetRight;
    final int shotOffsetLeft;
    int[] shotX;
    int[] shotY;
    int[] shotFrame;
    int[] shotKind;
    int[] shotOwner;
    boolean[] shotFlag;
    int maxOptionShots;
    int maxShots;
    boolean pierceArmor;
    boolean playerDisabled;
    short[] sineTable;
public Display display;
    private boolean initialized2;
    int[] cheatSequence = new int[] { 54, 50, 52, 54, 54, 52, 50, 54 };
    private int splitOffset;
    private int extraLength;
    private byte[] extraBytes;
    private int bytesRead;
    public int[] resourceOffsets;
    private boolean pendingFlag;
    int[] progressGoals;
    /**
     * -1 while searching, -2 after the target died, otherwise the slot being chased. It is shared
     * by every type-29 entity of behaviour 29.
     */
    int cActiveAircraft;
    /**
     * The same states as cActiveAircraft, shared by the other behaviour-29 types.
     */
    int cActiveVehicle;
    int framesPerSet;
    int frameSet;
    int spawnerCount;
    /**
     * -1 means not recorded yet. Both anchor points are cleared only at the start of behaviour
     * 244.
     */
    int anchorX;
    int anchorY;
    int returnX;
    int returnY;
    int loopCount;
    int loopLimit;
    int shotTimer;
    int shotInterval;
    /**
     * The slot of the formation member currently attacking, or -1 while the leader is still
     * rising.
     */
    int formationSlot;
    int formationOffsetX;
    int formationOffsetY;
    boolean alignedX;
    boolean alignedY;
    boolean summonHidden;
    /**
     * Counts summon cycles up to 3 - difficulty, then resets to 0.
     */
    int summonCounter;

	/**
	 * Every final field declared without an initializer must be assigned exactly once in this
	 * body, or the class will not compile. Field initializers above have already run when the body
	 * starts, so any assignment here overrides them.
	 */
	public GameCanvas2(Display display, Image splashImage) {
		levelRowCounts = new int[]{270, 188, 192, 192, 192, 192, 192};
		stageLimits = new int[]{576, 288, 192, 192, 192, 416, 384};
		tileCount = new int[]{96, 128, 0, 0, 0, 0, 384};
		// These three arrays share the length 768 and are sized together.
		tileIds = new short[768];
		tileFlags = new byte[768];
		tileExtras = new byte[768];
		defaultLevel = 10;
		animTick = 0;
		deathCounter = 0;
		baseImageCount = 210;
		extraImageCount = 248;
		// An entry's position is its animation id, so empty arrays must stay in place: removing or
		// inserting one renumbers every later id. A repeated value holds one picture for several
		// ticks. For example, the first sequence shows 59 for three entries and 61 for one.
		frameTable = new short[][]{{59, 59, 59, 60, 60, 60, 61, 62, 62, 62, 63, 63, 63},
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
		// These three tables have three entries each, one per world difficulty (0 to 2). Each
		// time is shorter than the one before: 7500, then 4500 (x0.6), then 2812 (4500 x 0.625,
		// truncated).
		angles = new int[]{7500, 4500, 2812};
		rowStride = new int[]{6, 10, 16};
		colStride = new int[]{12, 20, 32};
		bandCount = toShort(10);
		// There are six levels, falling by 41 or 42 each step from 255 to 48.
		palette = new int[]{255, 214, 172, 131, 89, 48};
		// Row n lists n + 1 distinct slots, all within 0 to 5, so the patterns cover one to six of
		// six slots.
		palettePattern = new int[][]{{3}, {1, 4}, {0, 3, 5}, {0, 2, 4, 5}, {0, 1, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
		speedTable = new int[]{4000, 6000, 8000, 12000, 15000};
		frameStamp = 50;
		progressGoals = new int[]{50000, 150000, 250000, 400000, 600000, 999999999};
		collected = new int[8];
		flashDuration = 16;
		moves = new int[][]{{toShort(-9), toShort(-1), toShort(5), toShort(3)}};
		digitCount = 7;
		// digitCount must be assigned before this line, because the array takes its size from
		// it.
		lastDigits = new int[digitCount];
		digitImages = new Image[10];
		autoFire = true;
		chargeThreshold = toShort(49);
		chargeStep = toShort(16);
		maxCharge = toShort(128);
		colWidth = toShort(128);
		trailLength = new int[]{4, 16};
		// Each of these is 3 by 16, one row per trail.
		trailX = new int[3][trailLength[1]];
		trailY = new int[3][trailLength[1]];
		trailDx = new int[3][trailLength[1]];
		trailDy = new int[3][trailLength[1]];
		trailStartOffset = toFixed(24);
		trailSpeed = toFixed(8);
		// There are three offsets, one per entry of trailUsed, trailStart and trailLife, and they
		// are symmetric around 0.
		trailStartDy = new int[]{toFixed(-8), 0, toFixed(8)};
		trailUsed = new int[3];
		trailStart = new int[3];
		trailLife = new int[3];
		// Each radius is larger than its inner counterpart at the same index: 60 > 52 and 32 > 28.
		shotWidth = new int[]{toShort(60), toShort(32)};
		shotHeight = new int[]{toShort(52), toShort(28)};
		// These are parallel tables. Row 0 of arcStarts and arcSpans lines up with the seven
		// entries of playerShotStart and playerShotEnd. Row 1 lines up with the five entries of
		// attractorShotStart and attractorShotEnd.
		arcStarts = new int[][]{{135, 90, 54, 180, 135, 90, 45}, {90, 180, 180, 180, 90}};
		arcSpans = new int[][]{{90, 180, 270, -360, -270, -180, -90}, {180, -360, -360, -360, -180}};
		// Each pair is a percent window with start < end, within 0 to 100. In row 0 the first four
		// windows start at 0 and end at 25, 50, 75 and 100. The last three end at 100 and start at
		// 25, 50 and 75.
		playerShotStart = new int[]{0, 0, 0, 0, 25, 50, 75};
		playerShotEnd = new int[]{25, 50, 75, 100, 100, 100, 100};
		attractorShotStart = new int[]{0, 0, 0, 0, 50};
		attractorShotEnd = new int[]{50, 100, 100, 100, 100};
		shotOffsetRight = toShort(18);
		shotOffsetLeft = toShort(-20);
		shotX = new int[8];
		shotY = new int[8];
		shotFrame = new int[8];
		shotKind = new int[8];
		shotOwner = new int[8];
		shotFlag = new boolean[8];
		shotPower = new int[3];
		maxOptionShots = 2;
		maxShots = 1;
		maxRounds = toShort(200);
		blocked = new boolean[16][16];
		readyDelay = toShort(2000);
		spawnerCount = 10;
		loopLimit = 24;
		shotInterval = toShort(80);
		splitOffset = 37;
		extraLength = 772;
		this.display = display;
		this.miscImage = splashImage;
		// This runs after every final field has been assigned, so the reference handed to
		// SoundPlayer already sees them set.
		board = new SoundPlayer(7, this);
		board.init();
		setState2(-2);
	}

// One loading step per frame while the loading screen is shown
public void advancePhase(Graphics graphics)
{
	// Step 1 does no work, so one frame with the progress bar is drawn between loading data and
	// reading the record.
	switch(subState)
	{
	case 0:
		loadData();
		level=new TileRenderer(this);
		break;
	case 2:
		loadRecord();
		break;
	case 3:
		detectPlatform();
		break;
	case 4:
		// Step 4 waits about 23 frames. Decrementing subState cancels the increment in
		// drawByState, which also skips redrawing while subState is 4. Keys pressed during the
		// wait are discarded.
		if(--countdown>0)
		{
			clearKeyStates();
			--subState;
		}
		break;
	case 5:
		paused=true;
		miscImage=null;
		setState2(0);
		break;
	default:
		break;
	}
}

public void drawByState(Graphics graphics)
{
	frame++;
	switch(this.mode)
	{
	case -2:
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		if(this.miscImage != null)
		{
			graphics.drawImage(this.miscImage, this.screenWidth / 2, this.screenHeight / 2, 3);
		}

		// The splash is drawn for one frame, then loading begins.
		this.setState2(-1);
		break;
	case -1:
		if(this.subState != 4)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if(this.miscImage != null)
			{
				graphics.drawImage(this.miscImage, this.screenWidth / 2, this.screenHeight / 2, 3);
			}

			this.drawProgressBar(graphics, -1, this.screenHeight - 7, this.subState, 6);
		}

		// advancePhase runs before the increment, so it sees the step number the progress bar just
		// showed.
		this.advancePhase(graphics);
		++this.subState;
		break;
	case 0:
	case 2:
		this.runScreen(graphics);
		break;
	case 1:
		this.paintByState(graphics);
		break;
	default:
		break;
	}

	// Cycles 0..15, used for blinking elements
	blinkCounter = blinkCounter == 15 ? 0 : blinkCounter + 1;
	if(cheatIndex == -1 && debugText != "")
	{
		graphics.setColor(16711680);
		graphics.setFont(font);
		graphics.drawString(debugText, 0, 0, 20);
	}
}

private void setState2(int mode)
{
	this.mode = mode;
	switch(this.mode)
	{
	case -2:
		if(miscImage == null)
		{
			miscImage = loadImageEntry("/misc.dat", 1);
		}
		break;
	case 0:
		clearKeyStates();
		// With no language chosen yet, the language screen comes first. Confirming it starts the
		// menu music, so play is skipped here.
		if(presetLanguage == -1 && langIndex == -1)
		{
			setMode(5);
			break;
		}
		updateLabels();
		setMode(0);
		board.play(0, false, true);
		break;
	case 1:
		setState(0);
		break;
	default:
		break;
	}
}

public void refresh()
{
	clearKeyStates();
	if(mode == 1 && menuState == 1)
	{
		board.stop();
		setState(2);
	}
}

public void loadData()
{
	labels = new String[8][];
	labels[0] = new String[6];
	labels[1] = new String[8];
	labels[2] = new String[5];
	labels[3] = new String[5];
	labels[4] = new String[6];
	labels[5] = new String[5];
	labels[6] = new String[4];
	labels[7] = new String[4];
	this.loadMiscImage();
	try
	{
		d = new DataInputStream(this.getClass().getResourceAsStream("/l.dat"));
		resourceCount = d.readInt();
		// The header holds the total string count: five language names, then five equally long
		// text tables, so total = 5 + 5 * n. A header of 560 gives 111 strings per language.
		resourceCount = (resourceCount - 5) / 5;
		for(int i = 0; i < 5; ++i)
		{
			labels[4][i] = d.readUTF();
			// labels[5] keeps only the five language names, while labels[4] gains a sixth entry in
			// updateLabels.
			labels[5][i] = labels[4][i];
		}

		localTexts = new String[5][this.resourceCount];
		for(int i = 0; i < 5; ++i)
		{
			for(int j = 0; j < this.resourceCount; ++j)
			{
				localTexts[i][j] = d.readUTF();
			}
		}
	}
	catch(Exception e)
	{
	}

	this.closeResource();
	this.names = new String[10];
	for(int i = 0; i < 10; ++i)
	{
		// Names come from table 0 at indices 67..76, so each table must hold at least 77 strings.
		this.names[i] = this.localTexts[0][i + 67];
	}

	// langIndex stays -1 when no action is pending, which sends setState2(0) to the language
	// choice first.
	this.langIndex = this.presetLanguage;
}

public void updateLabels()
{
	this.labels[0][0] = this.localTexts[this.langIndex][96];
	this.labels[0][1] = this.localTexts[this.langIndex][97];
	this.labels[0][2] = this.localTexts[this.langIndex][98];
	this.labels[0][3] = this.localTexts[this.langIndex][99];
	this.labels[0][4] = this.localTexts[this.langIndex][100];
	this.labels[0][5] = this.localTexts[this.langIndex][101];
	this.labels[1][7] = this.localTexts[this.langIndex][103];
	this.labels[2][4] = this.localTexts[this.langIndex][95];
	this.labels[3][4] = this.localTexts[this.langIndex][108];
	this.labels[4][5] = this.localTexts[this.langIndex][108];
	this.labels[6][0] = this.localTexts[this.langIndex][46];
	this.labels[6][1] = this.localTexts[this.langIndex][47];
	this.labels[6][2] = this.localTexts[this.langIndex][48];
	this.labels[6][3] = this.localTexts[this.langIndex][49];
	this.labels[7][3] = this.localTexts[this.langIndex][53];
	// volumeLevel 0..3 selects suffix text 56..59; level 2 appends text 58.
	this.labels[3][0] = (new StringBuffer()).append(this.localTexts[this.langIndex][104]).append(this.localTexts[this.langIndex][56 + board.volumeLevel]).toString();
	this.labels[7][0] = (new StringBuffer()).append(this.localTexts[this.langIndex][50]).append(this.localTexts[this.langIndex][56 + board.volumeLevel]).toString();
	// Text 55 is appended when a setting is on, and text 54 when it is off.
	if(board.vibrateEnabled)
	{
		this.labels[3][1] = (new StringBuffer()).append(this.localTexts[this.langIndex][105]).append(this.localTexts[this.langIndex][55]).toString();
		this.labels[7][1] = (new StringBuffer()).append(this.localTexts[this.langIndex][51]).append(this.localTexts[this.langIndex][55]).toString();
	}
	else
	{
		this.labels[3][1] = (new StringBuffer()).append(this.localTexts[this.langIndex][105]).append(this.localTexts[this.langIndex][54]).toString();
		this.labels[7][1] = (new StringBuffer()).append(this.localTexts[this.langIndex][51]).append(this.localTexts[this.langIndex][54]).toString();
	}

	if(this.presetLanguage == -1)
	{
		this.labels[3][3] = this.localTexts[this.langIndex][107];
	}

	if(autoFire)
	{
		this.labels[3][2] = (new StringBuffer()).append(this.localTexts[this.langIndex][106]).append(this.localTexts[this.langIndex][55]).toString();
		this.labels[7][2] = (new StringBuffer()).append(this.localTexts[this.langIndex][52]).append(this.localTexts[this.langIndex][55]).toString();
	}
	else
	{
		this.labels[3][2] = (new StringBuffer()).append(this.localTexts[this.langIndex][106]).append(this.localTexts[this.langIndex][54]).toString();
		this.labels[7][2] = (new StringBuffer()).append(this.localTexts[this.langIndex][52]).append(this.localTexts[this.langIndex][54]).toString();
	}

	// The bound is inclusive, so with unlockedCount 0 only the first world label is set.
	// unlockedCount never exceeds 3, so entries 91..94 are used and index 4 stays the back entry.
	for(int i = 0; i <= this.unlockedCount; ++i)
	{
		this.labels[2][i] = this.localTexts[this.langIndex][91 + i];
	}

	// Entries 0..6 are cleared first so a world with fewer stages leaves no stale labels. Index 7
	// is the back entry.
	for(int i = 0; i < 7; ++i)
	{
		this.labels[1][i] = null;
	}

	for(int i = 0; i < this.levelUnlocks[this.level3]; ++i)
	{
		this.labels[1][i] = (new StringBuffer()).append(this.localTexts[this.langIndex][102]).append(i + 1).toString();
	}
}

public void runScreen(Graphics graphics)
{
	switch(this.cheatStatus)
	{
	case 0:
		this.scrollSelection(true);
		if(this.pollInput(true) == -1)
		{
			switch(this.selection)
			{
			case 0:
				// With no second world unlocked, the world list is skipped.
				if(this.unlockedCount == 0)
				{
					this.setMode(1);
					break;
				}
				this.setMode(2);
				break;
			case 1:
				this.setMode(3);
				break;
			case 2:
				this.setMode(10);
				break;
			case 3:
				this.setMode(8);
				break;
			case 4:
				this.setMode(9);
				break;
			case 5:
				this.quit = true;
				break;
			default:
				break;
			}
			break;
		}
		this.drawBackground(graphics);
		this.drawScrollingText(graphics, false);
		this.drawSoftKeys(graphics, -1);
		break;
	case 1:
	{
		// With only one stage unlocked, the stage list is skipped and play starts at stage 1.
		if(this.levelUnlocks[this.level3] == 1)
		{
			this.spriteSheet = null;
			this.setLevelLabel(1);
			this.setState2(1);
			break;
		}
		this.scrollSelection(true);
		int input = this.pollInput(true);
		if(input == 1)
		{
			if(this.unlockedCount == 0)
			{
				this.setMode(0);
				break;
			}
			this.setMode(2);
			break;
		}
		if(input == -1)
		{
			switch(this.selection)
			{
			case 7:
				this.setMode(0);
				break;
			default:
				this.spriteSheet = null;
				// Stage numbers passed on are 1-based.
				this.setLevelLabel(this.selection + 1);
				this.setState2(1);
				break;
			}
			break;
		}
		this.drawBackground(graphics);
		this.drawScrollingText(graphics, false);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		break;
	}
	case 2:
	{
		this.scrollSelection(true);
		int input = this.pollInput(true);
		if(input == 1)
		{
			this.setMode(0);
			break;
		}
		if(input == -1)
		{
			switch(this.selection)
			{
			case 4:
				this.setMode(0);
				break;
			default:
				this.level3 = this.selection;
				this.updateLabels();
				this.setMode(1);
				break;
			}
			break;
		}
		this.drawBackground(graphics);
		this.drawScrollingText(graphics, false);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		break;
	}
	case 3:
	{
		this.scrollSelection(true);
		int input = this.pollInput(true);
		if(input == 1)
		{
			this.setMode(0);
			break;
		}
		if(input == -1)
		{
			switch(this.selection)
			{
			case 0:
				// Volume cycles 0..3
				board.volumeLevel = board.volumeLevel == 3 ? 0 : board.volumeLevel + 1;
				if(board.volumeLevel > 0)
				{
					board.play(0, false, true);
				}
				else
				{
					board.close();
				}
				this.updateLabels();
				break;
			case 1:
				this.board.vibrateEnabled = !this.board.vibrateEnabled;
				if(this.board.vibrateEnabled)
				{
					this.board.vibrate();
				}
				this.updateLabels();
				break;
			case 2:
				this.autoFire = !this.autoFire;
				this.updateLabels();
				break;
			case 3:
				this.setMode(4);
				break;
			case 4:
				this.setMode(0);
				break;
			default:
				break;
			}
			break;
		}
		this.drawBackground(graphics);
		this.drawScrollingText(graphics, false);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		break;
	}
	case 4:
	case 5:
	{
		this.scrollSelection(true);
		int input = this.pollInput(true);
		// Back works only on page 4. Page 5 requires a language choice.
		if(input == 1 && this.cheatStatus == 4)
		{
			this.setMode(3);
			break;
		}
		if(input == -1)
		{
			// Selection 5 is the back entry and keeps the current language.
			if(this.selection < 5)
			{
				this.langIndex = this.selection;
				this.updateLabels();
			}

			// On page 5 the menu music was skipped in setState2(0), so it starts here.
			if(this.cheatStatus == 5)
			{
				this.board.play(0, false, true);
			}

			this.setMode(0);
			break;
		}
		this.drawBackground(graphics);
		this.drawScrollingText(graphics, false);
		this.drawSoftKeys(graphics, -1);
		if(this.cheatStatus == 4)
		{
			this.drawSoftKeys(graphics, 1);
		}
		break;
	}
	case 6:
	{
		this.scrollSelection(true);
		int input = this.pollInput(true);
		if(input == 1)
		{
			this.board.start();
			this.setState(1);
		}
		else if(input == -1)
		{
			switch(this.selection)
			{
			case 0:
				this.clearKeyStates();
				this.board.start();
				this.setState(1);
				break;
			case 1:
				this.setMode(7);
				break;
			case 2:
				this.clearLevelCache();
				this.loadMiscImage();
				this.setState2(0);
				break;
			case 3:
				this.quit = true;
				break;
			default:
				break;
			}
		}
		this.drawScrollingText(graphics, true);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		break;
	}
	case 7:
	{
		this.scrollSelection(true);
		int input = this.pollInput(true);
		if(input == 1)
		{
			this.setMode(6);
		}
		else if(input == -1)
		{
			switch(this.selection)
			{
			case 0:
				// Volume cycles 0..3
				board.volumeLevel = board.volumeLevel == 3 ? 0 : board.volumeLevel + 1;
				if(board.volumeLevel > 0)
				{
					// Maps a phase to a music track in 2..8: phase 1 gives 2, and phase 8 wraps
					// back to 2. Java keeps the sign of the remainder, so phase 0 gives -1 + 2 =
					// 1.
					board.play((this.phase - 1) % 7 + 2, true, true);
				}
				else
				{
					board.close();
				}
				this.updateLabels();
				break;
			case 1:
				this.board.vibrateEnabled = !this.board.vibrateEnabled;
				if(this.board.vibrateEnabled)
				{
					this.board.vibrate();
				}
				this.updateLabels();
				break;
			case 2:
				this.autoFire = !this.autoFire;
				this.updateLabels();
				break;
			case 3:
				this.setMode(6);
				break;
			default:
				break;
			}
		}
		this.drawScrollingText(graphics, true);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		break;
	}
	case 11:
	{
		// High score name entry
		this.drawTextPage(graphics, false);
		this.drawSoftKeys(graphics, -1);
		this.drawSoftKeys(graphics, 1);
		graphics.setColor(8947967);

		for(int i = 0; i < this.nameInput.length(); ++i)
		{
			// The 228-pixel row is split into one cell per character. With 7 characters each cell
			// is 32 px, and character i is centred at 23 + 32 * i.
			graphics.drawSubstring(this.names[this.rankIndex], i, 1, 1 + 228 / this.nameInput.length() * i + 228 / this.nameInput.length() / 2 + 6, this.screenHeight / 8 * 5, 17);
		}

		int arrowSize = 3;
		// The chevrons blink, visible for 4 frames out of every 8.
		if(this.blinkCounter % 8 < 4)
		{
			this.drawChevron(graphics, 228 / this.nameInput.length() * this.cursorPos + 228 / this.nameInput.length() / 2 + 6, this.screenHeight / 8 * 5 - arrowSize * 2, arrowSize, 0, 1, 16777215);
			this.drawChevron(graphics, 228 / this.nameInput.length() * this.cursorPos + 228 / this.nameInput.length() / 2 + 6, this.screenHeight / 8 * 5 + this.font.getHeight() + arrowSize, arrowSize, 0, -1, 16777215);
		}

		if(this.canScrollUp)
		{
			if(--this.charIndex2 < 0)
			{
				this.charIndex2 = this.charset.length() - 1;
			}

			this.names[this.rankIndex] = (new StringBuffer()).append(this.names[this.rankIndex].substring(0, this.cursorPos)).append(this.charset.substring(this.charIndex2, this.charIndex2 + 1)).append(this.names[this.rankIndex].substring(this.cursorPos + 1, this.names[this.rankIndex].length())).toString();
			this.clearKeyStates();
		}

		if(this.canScrollDown)
		{
			if(++this.charIndex2 == this.charset.length())
			{
				this.charIndex2 = 0;
			}

			this.names[this.rankIndex] = (new StringBuffer()).append(this.names[this.rankIndex].substring(0, this.cursorPos)).append(this.charset.substring(this.charIndex2, this.charIndex2 + 1)).append(this.names[this.rankIndex].substring(this.cursorPos + 1, this.names[this.rankIndex].length())).toString();
			this.clearKeyStates();
		}

		if(this.finished)
		{
			if(this.cursorPos > 0)
			{
				--this.cursorPos;
				// charIndex2 must follow the character now under the cursor so the next up/down
				// step continues from it.
				this.charIndex2 = this.charset.indexOf(this.names[this.rankIndex].substring(this.cursorPos, this.cursorPos + 1));
			}

			this.clearKeyStates();
		}

		if(this.keyRight || this.fireHeld || this.keyAction)
		{
			if(this.cursorPos < this.nameInput.length() - 1)
			{
				++this.cursorPos;
				this.charIndex2 = this.charset.indexOf(this.names[this.rankIndex].substring(this.cursorPos, this.cursorPos + 1));
			}

			this.clearKeyStates();
		}

		switch(this.pollInput(false))
		{
		case -1:
			// Confirming makes the entered name the default for the next high score entry.
			this.nameInput = this.names[this.rankIndex];
			this.saveRecord();
			this.setMode(10);
			this.board.play(0, false, true);
			break;
		case 1:
			// The right soft key erases the character under the cursor and steps back one place.
			this.names[this.rankIndex] = (new StringBuffer()).append(this.names[this.rankIndex].substring(0, this.cursorPos)).append("_").append(this.names[this.rankIndex].substring(this.cursorPos + 1, this.names[this.rankIndex].length())).toString();
			if(this.cursorPos > 0)
			{
				--this.cursorPos;
				this.charIndex2 = this.charset.indexOf(this.names[this.rankIndex].substring(this.cursorPos, this.cursorPos + 1));
			}
			break;
		default:
			break;
		}
		break;
	}
	case 18:
	{
		this.drawTextPage(graphics, true);
		this.drawSoftKeys(graphics, -1);
		// Stays until 8 seconds have passed or the left soft key is pressed
		if(this.flashTimer + 8000L >= System.currentTimeMillis() && this.pollInput(false) != -1)
		{
			break;
		}
		this.board.close();
		// Phase 7 completes the world and shows the ending text.
		if(this.phase == 7)
		{
			this.setMode(14);
			break;
		}
		// When buildId is 42, the next stage starts directly without the lost page.
		if(this.buildId == 42)
		{
			this.setLevelLabel(this.phase + 1);
			this.setState(4);
			this.setState2(1);
			break;
		}
		this.setMode(19);
		break;
	}
	case 19:
	{
		this.drawTextPage(graphics, true);
		this.drawSoftKeys(graphics, -1);
		if(this.pollInput(false) == -1)
		{
			this.clearLevelCache();
			this.loadMiscImage();
			this.setState2(0);
		}
		break;
	}
	case 20:
	{
		// This is a generic text page. cursor and levelTimer hold the page the left and right soft
		// keys lead to, and a negative value hides that key.
		int input = this.pollInput(false);
		this.drawTextPage(graphics, true);
		if(this.cursor >= 0)
		{
			this.drawSoftKeys(graphics, -1);
			if(input == -1)
			{
				this.setMode(this.cursor);
			}
		}

		if(this.levelTimer >= 0)
		{
			this.drawSoftKeys(graphics, 1);
			if(input == 1)
			{
				this.setMode(this.levelTimer);
			}
		}

		this.scrollSelection(false);
		break;
	}
	default:
		break;
	}
}

public void setMode(int cheatStatus)
{
	// Key states are cleared first so the press that changed pages does not act on the new one.
	this.clearKeyStates();
	this.cheatStatus = cheatStatus;
	switch(this.cheatStatus)
	{
	case 0:
		this.selection = 0;
		this.initialized = true;
		break;
	case 1:
		this.selection = 0;
		break;
	case 2:
		this.selection = this.level3;
		break;
	case 3:
		this.selection = 0;
		break;
	case 4:
	case 5:
		this.selection = 0;
		break;
	case 6:
		this.selection = 0;
		break;
	case 7:
		this.selection = 0;
		break;
	case 8:
	{
		String[] lines = new String[11];
		this.headerText = localTexts[this.langIndex][29];
		// Picks four control lines for the platform type, then seven fixed help lines, eleven in
		// all.
		System.arraycopy(localTexts[this.langIndex], 0 + this.platformType * 4, lines, 0, 4);
		System.arraycopy(localTexts[this.langIndex], 77, lines, 4, 7);
		this.menuItems = this.wrapText(lines, font, 228);
		this.menuScroll = 0;
		this.cheatStatus = 20;
		this.cursor = -1;
		this.levelTimer = 0;
		break;
	}
	case 9:
	{
		this.headerText = localTexts[this.langIndex][28];
		String[] lines = new String[13];
		System.arraycopy(localTexts[this.langIndex], 16, lines, 0, 1);
		// The version string is inserted as the second line.
		lines[1] = (new StringBuffer()).append("v").append(this.version).toString();
		System.arraycopy(localTexts[this.langIndex], 17, lines, 2, 11);
		this.menuItems = this.wrapText(lines, font, 228);
		this.menuScroll = 0;
		this.cheatStatus = 20;
		this.cursor = -1;
		this.levelTimer = 0;
		break;
	}
	case 10:
		this.headerText = localTexts[this.langIndex][62];
		this.menuItems = new String[this.names.length];

		for(int i = 0; i < this.names.length; ++i)
		{
			this.menuItems[i] = (new StringBuffer()).append(i + 1).append(". ").append(this.names[i]).append(" - ").append(this.highScores[i]).toString();
			// Name slots store blanks as underscores, shown here as spaces.
			this.menuItems[i] = this.menuItems[i].replace('_', ' ');
		}

		this.menuScroll = 0;
		this.cheatStatus = 20;
		this.cursor = -1;
		this.levelTimer = 0;
		this.hint1 = null;
		this.hint2 = null;
		break;
	case 11:
	{
		this.headerText = localTexts[this.langIndex][61];
		this.cursorPos = 0;
		this.charIndex2 = this.charset.indexOf(this.names[this.rankIndex].substring(this.cursorPos, this.cursorPos + 1));
		String[] lines = new String[]{"", ""};
		// Short pages put the prompt on the first line; taller ones leave a blank line above it.
		if(this.linesPerPage < 8)
		{
			lines[0] = this.localTexts[this.langIndex][60];
		}
		else
		{
			lines[1] = this.localTexts[this.langIndex][60];
		}

		this.menuItems = null;
		this.menuItems = this.wrapText(lines, this.font, 228);
		this.menuScroll = 0;
		this.hint1 = this.localTexts[this.langIndex][63];
		this.hint2 = this.localTexts[this.langIndex][64];
		this.board.play(11, false, true);
		break;
	}
	case 13:
		this.loadMiscImage();
		// Only a score strictly above the lowest entry is recorded. This also guarantees the rank
		// search below stops inside the table.
		if(this.score > this.highScores[this.highScores.length - 1])
		{
			// Find the rank of the new score and shift lower entries down
			this.rankIndex = 0;

			// Ties rank below existing entries. With the starting table, a score of 100000 lands
			// at index 5, behind 100500.
			while(this.rankIndex < this.highScores.length && this.score <= this.highScores[this.rankIndex])
			{
				++this.rankIndex;
			}

			// Shifts names and scores down one place from the rank, dropping the last entry.
			// System.arraycopy handles the overlapping ranges.
			System.arraycopy(this.names, this.rankIndex, this.names, this.rankIndex + 1, this.highScores.length - this.rankIndex - 1);
			System.arraycopy(this.highScores, this.rankIndex, this.highScores, this.rankIndex + 1, this.highScores.length - this.rankIndex - 1);
			this.highScores[this.rankIndex] = this.score;
			// The new entry starts with the last confirmed name, so it is edited rather than typed
			// anew.
			this.names[this.rankIndex] = this.nameInput;
			this.setMode(11);
			break;
		}
		this.setState2(0);
		this.board.play(0, false, true);
		break;
	case 14:
		this.headerText = localTexts[this.langIndex][40];
		this.menuItems = this.wrapText(new String[]{this.localTexts[this.langIndex][35], this.localTexts[this.langIndex][36], this.localTexts[this.langIndex][37], this.localTexts[this.langIndex][38], this.localTexts[this.langIndex][39]}, this.font, 228);
		this.menuScroll = 0;
		this.board.play(13, false, true);
		this.cheatStatus = 20;
		// The ending leads only forward, to the world-complete page.
		this.cursor = 15;
		this.levelTimer = -1;
		this.activeIndex = 0;
		this.clearSprites(true);
		this.spawnSprite(this.toFixed(this.screenWidth / 4), this.toFixed(this.arenaHeight / 2), 1);
		this.resetState();
		break;
	case 15:
		this.headerText = localTexts[this.langIndex][34];
		// The message is picked for the world just finished, before level3 advances.
		this.menuItems = this.wrapText(new String[]{" ", this.localTexts[this.langIndex][30 + this.level3]}, this.font, 228);
		this.menuScroll = 0;
		// level3 stops at the last world, 3. unlockedCount rises at most to it, so replaying an
		// unlocked world adds nothing.
		if(this.level3 < 3)
		{
			++this.level3;
		}

		if(this.unlockedCount < this.level3)
		{
			++this.unlockedCount;
			this.updateLabels();
		}

		this.phase = 0;
		this.saveRecord();
		this.cheatStatus = 20;
		this.cursor = 16;
		this.levelTimer = -1;
		break;
	case 16:
		this.setState2(1);
		this.setState(4);
		break;
	case 17:
		// Resumes the stage track with the same phase-to-track mapping as the pause options.
		this.board.play((this.phase - 1) % 7 + 2, true, true);
		this.setState2(1);
		this.setState(1);
		break;
	case 18:
	{
		int total = 0;

		for(int i = 0; i < 7; ++i)
		{
			total += this.collected[i];
		}

		// The stage score is whatever the running score has beyond the stored sums of slots 0..6.
		// With a score of 5000 and 3200 already stored, this slot gets 1800. The slot's own
		// earlier value is part of that sum.
		this.collected[this.phase] = this.score - total;
		this.headerText = localTexts[this.langIndex][87];
		this.menuItems = this.wrapText(new String[]{(new StringBuffer()).append(localTexts[this.langIndex][84]).append(this.phase).append(localTexts[this.langIndex][85]).toString(), " ", (new StringBuffer()).append(localTexts[this.langIndex][86]).append(this.collected[this.phase]).toString()}, this.font, 228);
		this.menuScroll = 0;
		this.board.play(9, false, true);
		this.cursor = -1;
		this.levelTimer = -1;
		// Starts the 8-second auto-advance checked in runScreen.
		this.flashTimer = System.currentTimeMillis();
		break;
	}
	case 19:
		this.headerText = localTexts[this.langIndex][43];
		this.menuItems = this.wrapText(new String[]{this.localTexts[this.langIndex][44]}, this.font, 228);
		this.menuScroll = 0;
		this.board.play(13, false, true);
		this.cursor = -1;
		this.levelTimer = -1;
		break;
	default:
		break;
	}
}


    // Breaks the given lines so that each fits into maxWidth, preferring to split at spaces.
    private String[] wrapText(String[] lines, Font font, int maxWidth) {
        int counts = 30;
        String[] out = new String[counts];
        int outCount = 0;
        int numWords = 0;
		int lastSpacePtr = 0;
		int linePtr = 0;
        for (int line = 0; line < lines.length; line++) {
            lastSpacePtr = 0;
            linePtr = 0;
            for (int i = 0; i < lines[line].length(); i++) {
                // A line breaks once its width would exceed maxWidth minus the width of four
                // spaces, keeping that margin free.
                if (font.stringWidth(lines[line].substring(linePtr, i)) > maxWidth - font.stringWidth("    ")) {
                    // If a space was seen after the line start, the break goes there and the space
                    // is dropped. Otherwise the word is cut at i.
                    if (lastSpacePtr > linePtr) {
                        out[outCount] = lines[line].substring(linePtr, lastSpacePtr);
                        linePtr = lastSpacePtr + 1;
                    } else {
                        out[outCount] = lines[line].substring(linePtr, i);
                        linePtr = i;
                        lastSpacePtr = i;
                    }
                    outCount++;
                } else if (lines[line].charAt(i) == ' ') {
                    lastSpacePtr = i;
                }
            }
            // The rest of each input line always becomes its own output line, so input lines never
            // merge.
            out[outCount] = lines[line].substring(linePtr, lines[line].length());
            outCount++;
        }
        // The 30-slot buffer is trimmed to the slots in use, ending at the first null.
        for (int idx = 0; idx < out.length; idx++) {
            if (out[idx] == null) {
                String[] tmp = new String[idx];
                System.arraycopy(out, 0, tmp, 0, idx);
                return tmp;
            }
        }
        return null;
    }
     /**
      * With goDown set, the flags step selection through labels[cheatStatus], skipping null
      * entries; otherwise they page menuScroll. A non-null entry must exist in the direction
      * moved.
      */
     private void scrollSelection(boolean goDown) {
        if (canScrollUp) {
            if (goDown) {
                if (selection > 0) {
                    do {
                        selection--;
                    } while (labels[cheatStatus][selection] == null);
                }
            } else if (menuScroll > 0) {
                menuScroll--;
            }
            clearKeyStates();
        }
        if (canScrollDown) {
            if (goDown) {
                if (selection < labels[cheatStatus].length - 1) {
                    do {
                        selection++;
                    } while (labels[cheatStatus][selection] == null);
                }
            } else if ((menuScroll + 1) * (linesPerPage - 1) < menuItems.length) {
                menuScroll++;
            }
            clearKeyStates();
        }
    }
     /**
      * Back, or with allowFire any fire or action key, gives -1, and forward gives 1. Key states
      * are cleared so one press is counted once.
      */
     private int pollInput(boolean allowFire) {
        if (backPressed) {
            clearKeyStates();
            return -1;
        }
        if (forwardPressed) {
            clearKeyStates();
            return 1;
        }
        if (allowFire && (keyAction || fireHeld || actionHeld)) {
            clearKeyStates();
            return -1;
        }
        return 0;
    }

    private void loadMiscImage() {
        if (spriteSheet == null) {
            spriteSheet = loadImageEntry("/misc.dat", 0);
        }
    }

    private void drawBackground(Graphics graphics) {
        if (spriteSheet == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.drawImage(spriteSheet, 0, 0, 20);
        }
    }

    private void drawScrollingText(Graphics graphics, boolean showScroll) {
        int startY;
        if (showScroll) {
            startY = viewHeight / 2;
        } else {
            startY = screenHeight - largeFont.getHeight() * 7 / 2;
        }
        graphics.setFont(largeFont);
        graphics.setColor(255);
        // A blue shadow is drawn at +1,+1, then white twice one pixel apart for a bold look.
        // Anchor 17 is HCENTER|TOP.
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2 + 1, startY + 1, 17);
        graphics.setColor(16777215);
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2, startY, 17);
        graphics.drawString(labels[cheatStatus][selection], screenWidth / 2 - 1, startY, 17);
        graphics.setFont(font);
        int nextIdx;
        for (nextIdx = selection + 1; nextIdx < labels[cheatStatus].length
                && labels[cheatStatus][nextIdx] == null; nextIdx++) {
        }
        if (nextIdx < labels[cheatStatus].length) {
            graphics.setColor(170);
            graphics.drawString(labels[cheatStatus][nextIdx], screenWidth / 2 + 1,
                    startY + 1 + largeFont.getHeight(), 17);
            graphics.setColor(11184810);
            graphics.drawString(labels[cheatStatus][nextIdx], screenWidth / 2,
                    startY + largeFont.getHeight(), 17);
            if (blinkCounter % 8 < 4) {
                int arrowY = startY + largeFont.getHeight() + font.getHeight() * 2;
                drawChevron(graphics,
                        screenWidth / 2, arrowY, largeFont.getHeight() / 4, 0, -2, 16777215);
            }
        }
        int prevIdx;
        for (prevIdx = selection - 1; prevIdx > 0
                && labels[cheatStatus][prevIdx] == null; prevIdx--) {
        }
        if (prevIdx >= 0) {
            graphics.setColor(170);
            // Anchor 33 is HCENTER|BOTTOM, so the previous label sits directly above the selected
            // one.
            graphics.drawString(labels[cheatStatus][prevIdx], screenWidth / 2 + 1, startY + 1, 33);
            graphics.setColor(11184810);
            graphics.drawString(labels[cheatStatus][prevIdx], screenWidth / 2, startY, 33);
            if (blinkCounter % 8 < 4) {
                int arrowY = startY - font.getHeight() * 2;
                drawChevron(graphics,
                        screenWidth / 2, arrowY, largeFont.getHeight() / 4, 0, 2, 16777215);
            }
        }
        if (showScroll) {
            graphics.setFont(largeFont);
            graphics.setColor(255);
            graphics.drawString(localTexts[langIndex][45], scrollX + 1, largeFont.getHeight() + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(localTexts[langIndex][45], scrollX, largeFont.getHeight(), 20);
            graphics.drawString(localTexts[langIndex][45], scrollX - 1, largeFont.getHeight(), 20);
            // The title scrolls one pixel per call and wraps to the right edge once it is fully
            // off the left. The equality test relies on that one-pixel step.
            if (scrollX == -largeFont.stringWidth(localTexts[langIndex][45])) {
                scrollX = screenWidth;
            } else {
                scrollX--;
            }
        }
    }

    private boolean drawTextPage(Graphics graphics, boolean showChevron) {
        int lineOffs = 1;
        // Row 0 of the 256-pixel box holds the header, so a page shows linesPerPage - 1 items.
        // With font height 16 that gives 15, so 14 items per page.
        linesPerPage = 256 / font.getHeight() - 1;
        
        drawBackground(graphics);
        
        graphics.setColor(51);
        graphics.fillRect(6, 28, 228, 256);
        graphics.setColor(16777215);
        graphics.drawRect(6, 28, 228, 256);
        if (menuItems != null) {
            // This returns false when menuScroll is past the last page, and nothing but the frame
            // is drawn.
            if (menuScroll * (linesPerPage - 1) >= menuItems.length) {
                return false;
            }
            graphics.setFont(font);
            graphics.setColor(8947967);
            int idx = 1;
            while (idx < linesPerPage) {
                if (idx - 1 + menuScroll * (linesPerPage - 1) < menuItems.length) {
                    graphics.drawString(menuItems[idx - 1 + menuScroll * (linesPerPage - 1)],
                            screenWidth / 2, 28 + (idx + lineOffs) * font.getHeight(), 17);
                    // The blinking cursor block follows the last item or the last line of the
                    // page.
                    if ((idx - 1 + menuScroll * (linesPerPage - 1) == menuItems.length - 1
                            || idx == linesPerPage - 1) && blinkCounter % 8 < 4 && showChevron) {
                        int nameWidth = font.stringWidth(menuItems[idx - 1 + menuScroll * (linesPerPage - 1)]);
                        graphics.fillRect((screenWidth - nameWidth) / 2 + nameWidth + font.stringWidth(" ") / 2,
                                28 + (idx + lineOffs) * font.getHeight(), font.stringWidth(" ") / 2, font.getHeight());
                    }
                }
                idx++;
            }
        }
        graphics.drawString(headerText, screenWidth / 2, 28 + font.getHeight() - 1, 17);
        graphics.drawString(headerText, screenWidth / 2 - 1, 28 + font.getHeight() - 1, 17);
        if (blinkCounter % 8 < 4 && showChevron) {
            if (menuScroll > 0) {
                drawChevron(graphics, screenWidth / 2, 28 - largeFont.getHeight() / 2,
                        largeFont.getHeight() / 4, 0, 2, 16777215);
            }
            if ((menuScroll + 1) * (linesPerPage - 1) < menuItems.length) {
                drawChevron(graphics, screenWidth / 2, 284 + largeFont.getHeight() / 2,
                        largeFont.getHeight() / 4, 0, -2, 16777215);
            }
        }
        return true;
    }

    private void drawSoftKeys(Graphics graphics, int pressed) {
        int backColor = 0;
        int textColor = 0;
        switch (pressed) {
            case -1:
                backColor = 16777215;
                textColor = 16777215;
                break;
            case 1:
                backColor = 16777215;
                textColor = 0;
                break;
        }
        int textX = 1;
        int textAnchor = 0;
        int chevronCenter = 0;
        if (pressed == -1) {
            chevronCenter = screenWidth / 16 + 0;
            // -9 is ~8, so this sets LEFT (4) and clears RIGHT (8). Line 270 does the reverse with
            // -5.
            textAnchor = (textAnchor | 0x4) & -9;
        } else {
            chevronCenter = screenWidth - screenWidth / 16 - 0;
            textX = screenWidth - 1 - 0;
            textAnchor = (textAnchor | 0x8) & -5;
        }
        if (blinkCounter < 8) {
            drawChevron(graphics, chevronCenter, screenHeight - 2 + 1,
                    screenHeight / 32 + 2, 0, -1, backColor);
            drawChevron(graphics, chevronCenter, screenHeight - 2,
                    screenHeight / 32, 0, -1, textColor);
        }
        String text = hint1;
        if (pressed == -1) {
            text = hint2;
        }
        if (text != null) {
            graphics.setColor(backColor);
            graphics.drawString(text, textX, screenHeight - 2 + 1 - (screenHeight / 32 + 2),
                    textAnchor | 0x20);
        }
    }
    
    /**
     * For stepX 0, line i is drawn at y + stepY*i from centerX - stepY*i to centerX + stepY*i. With count 4
     * and stepY -2, rows y, y-2, y-4, y-6 with half-widths 0, 2, 4, 6 form a downward arrow, and stepY 2
     * points up.
     */
    private void drawChevron(Graphics graphics, int centerX, int y, int count, int stepX, int stepY, int color) {
        graphics.setColor(color);
        int i = 0;
        while (i < count) {
            graphics.drawLine(
                    centerX + stepX * i + stepY * i * -1,
                    y + stepY * i + stepX * i * -1,
                    centerX + stepX * i + stepY * i * 1,
                    y + stepY * i + stepX * i * 1);
            i++;
        }
    }

    private void drawProgressBar(Graphics graphics, int startX, int y, int filled, int total) {
        // Segments split three quarters of the screen, so 180 / total. For total 6 that is 30 px.
        // total must be positive, and startX -1 centres the bar.
        int segmentWidth = screenWidth / 4 * 3 / total;
        if (startX == -1) {
            startX = (screenWidth - segmentWidth * total) / 2;
        }
        graphics.setColor(0, 0, 115);
        // Three stacked fills of 5, 3 and 1 px give the bar a bevelled look.
        graphics.fillRect(startX, y, segmentWidth * filled, 5);
        graphics.setColor(57, 57, 181);
        graphics.fillRect(startX, y + 1, segmentWidth * filled, 3);
        graphics.setColor(140, 140, 255);
        graphics.fillRect(startX, y + 2, segmentWidth * filled, 1);
    }

    public void paintByState(Graphics graphics) {
        switch (menuState) {
            case 0:
                paintLoading(graphics);
                // The loader thread reference is dropped once loading finishes, so a later return
                // to state 0 starts a new loader.
                if (loadDone) {
                    gameThread = null;
                    setState2(2);
                    cheatStatus = 20;
                    cursor = 17;
                     levelTimer = -1;
                }
                break;
            case 1:
              // Game logic runs before drawing, and the camera is clamped after entities move, so
              // the frame shows the current positions.
              update();
              updateAll(graphics);
              updateBullets();
              clampCamera();
            updateStars();
            updateScroll();
            drawEffects(graphics);
                computeScore();
                level.paint();
                if (frame % 1 == 0) {
                    // The play area is clipped to viewHeight. The full clip is restored before the
                    // HUD so the HUD can draw below the view.
                    graphics.setClip(0, 0, screenWidth, viewHeight);
                    drawFrame(graphics);
                    drawPathsAndShots(graphics);
                    drawSprites(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics, mapReady);
                }
                break;
            case 2:
                if (frame % 1 == 0) {
                    graphics.setClip(0, 0, screenWidth, viewHeight);
                    drawFrame(graphics);
                    drawPathsAndShots(graphics);
                    drawSprites(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics, true);
                }
                runScreen(graphics);
                break;
               case 4:
                setLevelLabel(phase + 1);
                setState(0);
                break;
            case 6:
                // flashTimer counts frames here. After it reaches 0, it is decremented twice per
                // frame, and the flash image shows until it drops below -flashDuration.
                if (--flashTimer <= 0) {
                    if (--flashTimer < -flashDuration) {
                        // The respawn rewinds scrolling to the current spawn section and restarts
                        // from its first entry.
                        scrollRow = spawnColumns[spawnIndex] + 9;
                        scrollTicks = 0;
                        flag = 0;
                        effectCursor = spawnEntries[spawnIndex];
                        busy = false;
                        chainRemaining = defaultLevel;
                        animTick = 0;
                        deathCounter = 0;
                        level.refresh();
                        cycleCount--;
                        resetStage(1);
                        flashTimer = flashDuration;
                        setState(1);
                         // The track number cycles 2..8 by phase. Phase 1 gives 2, and phase 8
                         // gives 2 again.
                         board.play((phase - 1) % 7 + 2, true, true);
                    } else {
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, viewHeight);
                        graphics.drawImage(flashImage, screenWidth / 2, viewHeight / 2, 3);
                    }
                }
                break;
            case 7:
                graphics.drawImage(loseImage, screenWidth / 2, viewHeight / 2, 3);
                drawHud(graphics, true);
                drawSoftKeys(graphics, -1);
                // In this state flashTimer holds a millisecond timestamp set in setState(5). The
                // screen stays for up to 6000 ms unless pollInput returns -1.
                if (flashTimer + 6000 >= System.currentTimeMillis() && pollInput(false) != -1) {
                    break;
                }
                setMode(13);
                setState2(2);
                break;
        }
    }

    public void setState(int newState) {
        menuState = newState;
        switch (menuState) {
            case 1:
                clearKeyStates();
                mapReady = true;
                break;
            case 2:
                scrollX = screenWidth;
                setMode(6);
                break;
            case 4:
                clearLevelCache();
                // Phase 8 goes to the ending. Any other phase raises levelUnlocks[level3] only
                // when the next phase is new, and then saves.
                if (phase == 8) {
                    setMode(14);
                    setState2(2);
                } else {
                    if (phase + 1 > levelUnlocks[level3]) {
                        levelUnlocks[level3]++;
                        updateLabels();
                        saveRecord();
                    }
                }
                break;
            case 5:
                board.close();
                // When no lives remain, the lose screen is shown. Otherwise the flash-and-respawn
                // sequence runs with flashTimer reset to flashDuration.
                if (cycleCount == 0) {
                    flashTimer = System.currentTimeMillis();
                    board.play(10, false, true);
                    setState(7);
                } else {
                    flashTimer = flashDuration;
                    setState(6);
                }
                break;
        }
    }

    private void clampCamera() {
        if (health[0] > 0) {
            cameraY = toPixel(entityY[0]) - viewHeight / 2;
            // The camera follows sprite 0 only while its health is positive, clamped to
            // 0..arenaHeight-viewHeight. With both at 240, cameraY stays 0.
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > arenaHeight - viewHeight) {
                cameraY = arenaHeight - viewHeight;
            }
        }
    }

    private short toShort(int value) {
        return (short) value;
    }

    private void clearLevelCache() {
        // Image slots below baseImageCount are shared and kept; only the level-specific slots
        // above it are released.
        for (int index = baseImageCount; index < images.length; index++) {
            images[index] = null;
            flashImages[index] = null;
            pendingImageData[index] = null;
            level.backgroundImage = null;
            level.tileSheet = null;
            level.bonusSheet = null;
        }
        clearKeyStates();
    }

    private void resetStage(int mode) {
        pauseTimer = frameStamp;
        switch (mode) {
            case 0:
                // A new game gets 5 - level3 lives.
                cycleCount = 5 - level3;
                score = 0;
                for (int slot = 0; slot < 7; slot++) {
                    collected[slot] = 0;
                }
                goalIndex = 0;
                activeIndex = 0;
                autoPilot = false;
                clearSprites(true);
                spawnSprite(toFixed(screenWidth / 4), toFixed(arenaHeight / 2), 1);
                if (phase == 1) {
                    pauseTimer = 0;
                    autoPilot = true;

                    // In phase 1 the player starts off-screen to the left, two half-widths past
                    // the edge.
                    entityX[0] = -(halfWidth(0) * 2);
                    autoPilotSlot = spawnSprite(entityX[0], entityY[0], 8);
                }
                resetState();
                break;
            case 1:
                activeIndex = 0;
                clearSprites(true);
                spawnSprite(toFixed(screenWidth / 4), toFixed(arenaHeight / 2), 1);
                resetState();
                break;
            case 2:
                if (phase == 6) {
                    // In phase 6, entities of kind 3 are shifted by the same offset that returns
                    // the player to the start point, so their positions relative to the player are
                    // kept.
                    int dx = toFixed(screenWidth / 4) - entityX[0];
                    int dy = toFixed(arenaHeight / 2) - entityY[0];
                    for (int index = 0; index < 60; index++) {
                        if (kinds[entityTypes[index]] == 3) {
                            entityX[index] += dx;
                            entityY[index] += dy;
                        }
                    }
                }
                break;
        }
        resetRound();
    }

    private void setLevelLabel(int newPhase) {
        board.close();
        phase = newPhase;
        subState = 0;
        headerText = new StringBuffer().append(localTexts[langIndex][90]).append(phase).toString();
        String[] lines = new String[1];
        lines[0] = localTexts[langIndex][89];
        menuItems = null;
        // 228 is the width of the text box drawn by drawTextPage.
        menuItems = wrapText(lines, font, 228);
        menuScroll = 0;
    }
   
     private void paintLoading(Graphics graphics) {
        // The loader thread starts on the first call only, and the title text is drawn only on
        // that frame.
        if (gameThread == null) {
            loadDone = false;
            loadTick = 0;
            gameThread = new Thread(this);
            gameThread.start();
            
            drawBackground(graphics);
            graphics.setFont(titleFont);
            graphics.setColor(255);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2 + 1, screenHeight / 2 + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2, screenHeight / 2, 17);
            graphics.drawString(localTexts[langIndex][88], screenWidth / 2 - 1, screenHeight / 2, 17);
        }
        int count = 6;
        int margin = 2;
        int[] colors = {255, 3355647, 7829503, 12303359, 16777215, 12303359, 7829503, 3355647, 255, 255, 255, 255};
        // Six bars at x = 30 * step + 2 for step 1..6, each 26 px wide. The colour table is read
        // at an offset that moves each frame.
        for (int step = 1; step <= count; step++) {
            graphics.setColor(colors[(loadTick + step) % colors.length]);
            graphics.fillRect(screenWidth / 8 * step + margin,
                    screenHeight / 4 * 3, screenWidth / 8 - margin * 2, screenHeight / 32);
        }
        loadTick++;
    }

    public void initArena() {
        arenaHeight = 240;
        // With cameraX 240 this gives 240 / 16 + 2 = 17.
        wrapPeriod = cameraX / 16 + 2;
    }

    public void loadLevel() {
        tileSet = levelTileSets[phase - 1];
        driftSpeed = 1;
        short[] data = readShortArray("Map_Tile_Attributes_numberFile.dat");
        // Each phase owns 1728 shorts, three tables of 576 in a row: ids, then flags, then extras.
        // For example, phase 3 starts at 3456.
        int base = 1728 * (phase - 1);
        for (int tile = 0; tile < 576; tile++) {
            tileIds[tile] = data[base + tile];
            tileFlags[tile] = (byte) data[base + 576 + tile];
            tileExtras[tile] = (byte) data[base + 1152 + tile];
        }
        // These stages carry extra tiles stored after the regular tile tables
        if (phase == 1 || phase == 2 || phase == 7) {
            int extraBase = 12095;
            if (phase == 2) {
                extraBase += 1728;
            } else if (phase == 7) {
                extraBase += 3456;
            }
            for (int tile = 0; tile < tileCount[phase - 1]; tile++) {
                // Extra tiles go after the stage's regular range, and nonzero extra ids are
                // shifted by stageLimits so they number after the regular ids. Zero is left
                // unchanged.
                tileIds[stageLimits[phase - 1] - 1 + tile] = data[extraBase + tile];
                if (tileIds[stageLimits[phase - 1] - 1 + tile] != 0) {
                    tileIds[stageLimits[phase - 1] - 1 + tile] += stageLimits[phase - 1];
                }
                tileFlags[stageLimits[phase - 1] - 1 + tile] = (byte) data[extraBase + 576 + tile];
                tileExtras[stageLimits[phase - 1] - 1 + tile] = (byte) data[extraBase + 1152 + tile];
            }
        }
        parseSpriteMap();
        scrollRow = 9;
        flag = 0;
        scrollTicks = 0;
        scrollMode = 0;
        busy = false;
    }

    public void parseSpriteMap() {
        short[][] map = readMap(phase, true);
        effectCursor = 0;
        spawnIndex = 0;
        // 383 marks a spawn row; other positive values are sprite entries
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < 15; col++) {
                if (map[row][col] == 383) {
                    spawnIndex++;
                } else if (map[row][col] > 0) {
                    effectCursor++;
                }
            }
        }
        // The first pass only counted entries so the arrays could be sized exactly. The second
        // pass fills them, so both passes must test the same conditions.
        entryRow = new short[effectCursor];
        columnKeys = new byte[effectCursor];
        effectIds = new short[effectCursor];
        effectCursor = 0;
        spawnColumns = new int[spawnIndex];
        spawnEntries = new int[spawnIndex];
        spawnIndex = 0;
        for (int row = 0; row < levelRows; row++) {
            for (int col = 0; col < 15; col++) {
                if (map[row][col] == 383) {
                    spawnColumns[spawnIndex] = row;
                    // Records which entry each spawn section begins at. The first section begins
                    // at entry 0; later ones point one past the entries counted before their
                    // marker.
                    spawnEntries[spawnIndex] = effectCursor + 1;
                    if (spawnIndex == 0) {
                        spawnEntries[spawnIndex]--;
                    }
                    spawnIndex++;
                } else if (map[row][col] > 0) {
                    // The row is stored as row - 128; add 128 back to read it.
                    entryRow[effectCursor] = (short) (row - 128);
                    columnKeys[effectCursor] = (byte) col;
                    effectIds[effectCursor] = map[row][col];
                    effectCursor++;
                }
            }
        }
        effectCursor = 0;
        spawnIndex = 0;
    }

    public short[][] readMap(int index, boolean sprites) {
        // The row count comes from phase, not from index, so index only picks the file name, such
        // as "/Sprite3.map".
        levelRows = levelRowCounts[phase - 1];
        String prefix;
        if (sprites) {
            prefix = "Sprite";
        } else {
            prefix = "Level";
        }
        short[] raw = readSwappedShorts(new StringBuffer().append("/").append(prefix).append(index).append(".map").toString(), levelRows * 15);
        int pos = 0;
        short[][] map = new short[levelRows][15];
        // The file is stored column by column
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < levelRows; row++) {
                map[row][col] = raw[pos];
                pos++;
            }
        }
        return map;
    }

    public byte[][] readByteMap(int index) {
        byte[] raw = readResourceEntry("/m.dat", index);
        // The row count is derived from the byte count. Trailing bytes beyond a multiple of 15 are
        // not read.
        levelRows = raw.length / 15;
        int pos = 0;
        byte[][] map = new byte[levelRows][15];
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < levelRows; row++) {
                map[row][col] = raw[pos];
                pos++;
            }
        }
        return map;
    }

    public void updateScroll() {
        if (scrollRow != 0 || scrollTicks != 0) {
            advanceScroll();
        }
    }

    // Moves the map forward and switches to the next spawn section when reached
    private void advanceScroll() {
        if (scrollMode == 0 && !busy) {
            scrollTicks += driftSpeed;
            // 16 ticks make one row. With driftSpeed 1, scrollRow advances every 16 calls, and
            // flag cycles through 0..wrapPeriod-1.
            if (scrollTicks >= 16) {
                int rows = scrollTicks / 16;
                scrollRow += rows;
                scrollTicks -= 16 * rows;
                flag += rows;
                if (flag >= wrapPeriod) {
                    flag -= wrapPeriod;
                }
                // The next spawn row is checked 9 rows ahead of scrollRow. Entering the last
                // section locks scrolling through busy and returns early.
                if (spawnIndex < spawnColumns.length - 1 && scrollRow + 9 >= spawnColumns[spawnIndex + 1]) {
                    if (spawnIndex >= spawnColumns.length - 2) {
                        busy = true;
                        for (int slot = 0; slot < 60; slot++) {
                            if (entityTypes[slot] == 272 || entityTypes[slot] == 283) {
                                entityX[slot] -= 1000;
                            }
                        }
                        board.play(12, true, true);
                        return;
                    }
                    // spawnIndex only moves on once scrollRow is 9 rows past the next spawn row,
                    // so respawns reuse the current section until then.
                    if (scrollRow - 9 >= spawnColumns[spawnIndex + 1]) {
                        spawnIndex++;
                    }
                }
            }
        }
    }


    public void drawEffects(Graphics graphics) {
        if (level.dirty) {
            int index;
            // entryRow values are stored as row - 128, so +128 brings them back. Entries must be
            // sorted by column: the cursor skips every entry whose column lies before the one just
            // past the right edge. With cameraX 240 and tileSize 16 that column is scrollRow + 16.
            for (index = 0; index < entryRow.length && entryRow[index] + 128 < scrollRow + 1 + cameraX / level.tileSize; index++)
                ;
            effectCursor = index;
            scrollTicks++;
        }
        int row = 0;
        int slots = 15;
        if (scrollTicks == 0 || level.dirty) {
            int start;
            if (level.dirty)
                start = 0;
            else
                start = scrollTicks / driftSpeed * slots;
            // Slots are visited in ascending order and the cursor only moves on a match. Entries
            // for the same column must therefore be sorted by columnKeys, or the rest of that
            // column is never spawned.
            for (int slot = start; slot < start + slots; slot++) {
                if (effectCursor < effectIds.length && entryRow[effectCursor] + 128 == scrollRow + 1 + cameraX / level.tileSize) {
                    if (columnKeys[effectCursor] == slot) {
                        // The x position is one pixel past the right edge of the view, and the y
                        // position is the entry's row times the tile size.
                        spawnSprite(toFixed(cameraX + level.tileSize - scrollTicks + row * level.tileSize + 1), toFixed(columnKeys[effectCursor] * level.tileSize), effectIds[effectCursor]);
                        effectCursor++;
                    }
                }
            }
        }
    }

    public void updateBullets() {
        // Slot 0 is the player. It is tested at points a quarter of its width to either side of
        // its center, and damage applies only while pauseTimer is 0.
        if (toPixel(entityX[0]) < screenWidth && health[0] > 0) {
            boolean playerHit = false;
            if (getCollision(entityX[0] - halfWidth(0) / 2, entityY[0], false) == 1)
                playerHit = true;
            else if (getCollision(entityX[0] + halfWidth(0) / 2, entityY[0], false) == 1)
                playerHit = true;
            if (playerHit && pauseTimer == 0) {
                health[0]--;
                board.vibrate();
                spawnSprite(entityX[0], entityY[0], 37);
                // Taking damage clears every kind 3 sprite.
                for (int index = 0; index < 60; index++) {
                    if (kinds[entityTypes[index]] == 3)
                        entityTypes[index] = 0;
                }
            }
        }
        if (phase == 3) {
            for (int index = 1; index < 60; index++) {
                if (entityTypes[index] != 0) {
                    if ((entityTypes[index] == 169 || entityTypes[index] == 170 || entityTypes[index] == 171 || entityTypes[index] == 172 || entityTypes[index] == 173 || entityTypes[index] == 174) && getCollision(entityX[index], entityY[index], true) == 59)
                        setTile(entityX[index], entityY[index], (short) 0);
                    else if (kinds[entityTypes[index]] == 3 || kinds[entityTypes[index]] == 1) {
                        boolean hitWall = false;
                        // Corners and center are probed. Each probe that finds raw tile 59 clears
                        // that tile to 0. Only the listed types are removed on contact.
                        if (getCollision(entityX[index] - halfWidth(index), entityY[index] - halfHeight(index), true) == 59) {
                            setTile(entityX[index] - halfWidth(index), entityY[index] - halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(entityX[index] + halfWidth(index), entityY[index] - halfHeight(index), true) == 59) {
                            setTile(entityX[index] + halfWidth(index), entityY[index] - halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(entityX[index] - halfWidth(index), entityY[index] + halfHeight(index), true) == 59) {
                            setTile(entityX[index] - halfWidth(index), entityY[index] + halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(entityX[index] + halfWidth(index), entityY[index] + halfHeight(index), true) == 59) {
                            setTile(entityX[index] + halfWidth(index), entityY[index] + halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(entityX[index], entityY[index], true) == 59) {
                            setTile(entityX[index], entityY[index], (short) 0);
                            hitWall = true;
                        }
                        if (hitWall && (entityTypes[index] == 29 || entityTypes[index] == 30 || entityTypes[index] == 33 || entityTypes[index] == 31 || entityTypes[index] == 42 || entityTypes[index] == 43 || entityTypes[index] == 44 || entityTypes[index] == 45 || entityTypes[index] == 46 || entityTypes[index] == 47))
                            removeSprite(index);
                    }
                }
            }
        }
        for (int index = 1; index < 60; index++) {
            // Kind 1 sprites, and kind 4 sprites whose routeMarks is not negative, are removed on
            // hitting solid ground. Every such sprite is removed, even if its type has no case
            // below.
            if (entityTypes[index] != 0 && (kinds[entityTypes[index]] == 1 || kinds[entityTypes[index]] == 4 && routeMarks[index] >= 0) && getCollision(entityX[index], entityY[index], false) == 1) {
                switch (entityTypes[index]) {
                    case 15:
                        spawnSprite(entityX[index], entityY[index], 10);
                        break;

                    case 16:
                    case 66:
                    case 67:
                        spawnSprite(entityX[index], entityY[index], 36);
                        break;

                    case 28:
                    case 32:
                    case 48:
                    case 54:
                    case 55:
                    case 56:
                    case 60:
                    case 61:
                        spawnSprite(entityX[index], entityY[index], 13);
                        break;

                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        spawnSprite(entityX[index], entityY[index], 35);
                        break;

                    case 29:
                    case 30:
                        spawnSprite(entityX[index], entityY[index], 36);
                        ageCounter = -jumpSpeed;
                        break;

                    case 31:
                    case 33:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                        spawnSprite(entityX[index], entityY[index], 11);
                        break;
                }
                removeSprite(index);
            }
        }
    }

    public int getCollision(int x, int y, boolean checkOnly) {
        try {
            // Coordinates are fixed point, 1000 units per pixel. They are shifted by one tile plus
            // scrollTicks into the scrolled tile grid.
            int worldX = x / 1000 + level.tileSize + scrollTicks;
            int worldY = y / 1000;
            int pixelX = worldX;
            int pixelY = worldY;
            int col = pixelX / level.tileSize;
            int row = pixelY / level.tileSize;
            if (row < 0 || row >= 15 || col >= levelRows)
                return 0;
            int unusedValue = 0;
            // tiles is indexed column first: the first index is the scroll column (scrollRow + col
            // - 1), the second is one of the 15 screen rows.
            int tileRow = scrollRow + col - 1;
            int tileCol = row;
            if (tileRow < 0 || tileRow >= levelRows || tileCol < 0 || tileCol >= 15)
                return 0;
            short tile = tiles[tileRow][tileCol];
            // The tile kind comes from the raw tile id, before the id is remapped through tileIds.
            // The shape comes from the remapped id.
            byte tileKind = tileFlags[tile];
            if (tileIds[tile] != 0)
                tile = tileIds[tile];
            int variant = tileVariant(tileExtras[tile], tileKind);
            if (checkOnly)
                return tiles[tileRow][tileCol];
            int subX = worldX % level.tileSize;
            int subY = worldY % level.tileSize;
            // Variant 0 is empty and 1 is fully solid. 2-5 are solid quarters (top-left,
            // top-right, bottom-left, bottom-right), 6/7 are the top/bottom half and 8/9 the
            // left/right half. Example with tileSize 16: subX 5, subY 12 is solid for variant 4
            // but not for variant 2.
            switch (variant) {
                case 0: // '\0'
                    return 0;

                case 1: // '\001'
                    return 1;

                case 2: // '\002'
                    if (subX < level.tileSize / 2 && subY < level.tileSize / 2)
                        return 1;
                    break;

                case 3: // '\003'
                    if (subX >= level.tileSize / 2 && subY < level.tileSize / 2)
                        return 1;
                    break;

                case 4: // '\004'
                    if (subX < level.tileSize / 2 && subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 5: // '\005'
                    if (subX >= level.tileSize / 2 && subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 6: // '\006'
                    if (subY < level.tileSize / 2)
                        return 1;
                    break;

                case 7: // '\007'
                    if (subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 8: // '\b'
                    if (subX < level.tileSize / 2)
                        return 1;
                    break;

                case 9: // '\t'
                    if (subX >= level.tileSize / 2)
                        return 1;
                    break;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps a tile shape (0-9) through an orientation. Kind 1 flips it top to bottom (2<->4,
     * 6<->7), kind 2 mirrors it left to right (2<->3, 8<->9), kind 3 rotates it half a turn
     * (2<->5, 6<->7, 8<->9). Any kind above 3 gives 0 (empty), and a value outside 0-9 throws.
     */
    public int tileVariant(int value, int kind) {
        if (kind == 0)
            return value;
        int[][] table = {
            {
            0, 0, 0
        }, {
            1, 1, 1
        }, {
            4, 3, 5
        }, {
            5, 2, 4
        }, {
            2, 5, 3
        }, {
            3, 4, 2
        }, {
            7, 6, 7
        }, {
            6, 7, 6
        }, {
            8, 9, 9
        }, {
            9, 8, 8
        }
        };
        switch (kind) {
            case 1: // '\001'
                return table[value][0];

            case 2: // '\002'
                return table[value][1];

            case 3: // '\003'
                return table[value][2];
        }
        return 0;
    }

    public void setTile(int x, int y, short value) {
        // Only y is checked against the view and x against 0. The column goes to tiles unchecked,
        // so x must lie inside the loaded columns.
        if (y < 0 || y >= toFixed(viewHeight) || x < 0)
            return;
        int pixelX = toPixel(x) + level.tileSize + scrollTicks;
        int pixelY = toPixel(y);
        int col = pixelX / level.tileSize;
        int row = pixelY / level.tileSize;
        int tileRow = scrollRow + col - 1;
        tiles[tileRow][row] = value;
        level.paintTiles(x, y, value, true);
    }

    public void drawFrame(Graphics graphics) {
        level.drawBuffer(graphics);
        // phaseVisible is indexed by phase - 1, so phase must be 1-7. In phase 1 the stars stop
        // once scrollRow + cameraX / 16 reaches 104.
        if (phaseVisible[phase - 1] && (phase != 1 || scrollRow + cameraX / 16 < 104))
            drawStars(graphics);
    }

    public void loadAssets() {
        // Sprite slot arrays are allocated here. images and its companions are sized before
        // loadImages(false) fills the base entries.
        allocateArrays();
        kinds = new short[384];
        animIndex = new short[384];
        spriteWidth = new short[384];
        behaviorIds = new short[384];
        moveSpeeds = new short[384];
        childCount = new short[384];
        offsetX = new short[384];
        offsetY = new short[384];
        behavior = new short[384];
        hitPoints = new short[384];
        images = new Image[baseImageCount + extraImageCount];
        flashImages = new Image[baseImageCount + extraImageCount];
        pendingImageData = new byte[baseImageCount + extraImageCount][];
        loadImages(false);
        // 1.dat holds per-type tables of 384 shorts each, one after another, in exactly this
        // order. The file must hold at least 11 * 384 = 4224 shorts.
        short[] data = readShortArray("1.dat");
        int index = 0;
        System.arraycopy(data, index * 384, kinds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, animIndex, 0, 384);
        index++;
        System.arraycopy(data, index * 384, spriteWidth, 0, 384);
        index++;
        System.arraycopy(data, index * 384, behaviorIds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, moveSpeeds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, childCount, 0, 384);
        index++;
        // the seventh block of the table is skipped
        index++;
        System.arraycopy(data, index * 384, offsetX, 0, 384);
        index++;
        System.arraycopy(data, index * 384, offsetY, 0, 384);
        index++;
        System.arraycopy(data, index * 384, behavior, 0, 384);
        index++;
        System.arraycopy(data, index * 384, hitPoints, 0, 384);
        data = null;
    }

    public void resetLevel() {
        // These flags must exist before loadSpriteImages marks imageNeeded and before
        // loadImages(true) reads them. That call sets imageNeeded and active to null, so this
        // method must run again before each async load.
        imageNeeded = new boolean[images.length];
        active = new boolean[images.length];
        imageFlashed = new boolean[images.length];
        for (int index = 0; index < effectIds.length; index++) {
            if (effectIds[index] != 0)
                loadSpriteImages(effectIds[index]);
        }
        loadImages(true);
        clearSprites(false);
    }

    public void clearSprites(boolean all) {
        for (int index = 0; index < 60; index++) {
            // Kind 3 sprites survive unless all is set.
            if (kinds[entityTypes[index]] != 3)
                entityTypes[index] = 0;
            else if (all)
                entityTypes[index] = 0;
        }
    }

    public void loadImages(boolean async) {
        openResource("/s.dat", true);
        if (async) {
            // Only entries from baseImageCount on are read. Entries neither needed nor active are
            // skipped, and a seek is needed before the next one that is read.
            seekToEntry(baseImageCount);
            boolean seek = false;
            for (int index = baseImageCount; index < baseImageCount + extraImageCount; index++) {
                if (!imageNeeded[index] && !active[index]) {
                    seek = true;
                    continue;
                }
                if (seek) {
                    seekToEntry(index);
                    seek = false;
                }
                byte[] data = readBytes(imageIds[index], true);
                // Images marked active keep their raw data in pendingImageData;
                // decodePendingImages decodes them later.
                if (active[index])
                    pendingImageData[index] = data;
                else {
                    images[index] = Image.createImage(data, 0, data.length);
                    // images[index] is created before the loop below changes data. The same buffer
                    // is reused with bytes 41-805 set to 0xFF for the flash copy.
                    if (imageFlashed[index]) {
                        for (int byteIndex = 41; byteIndex < 806; byteIndex++)
                            data[byteIndex] = -1;

                        flashImages[index] = Image.createImage(data, 0, data.length);
                    }
                }
            }

            imageNeeded = null;
            active = null;
        } else {
            for (int index = 0; index < baseImageCount; index++) {
                byte[] data = readBytes(imageIds[index], true);
                images[index] = Image.createImage(data, 0, data.length);
            }
        }
        closeResource();
    }

    public void loadSpriteImages(int spriteType) {
        for (int frameNo = 0; frameNo < frameTable[animIndex[spriteType]].length; frameNo++) {
            if (images[frameTable[animIndex[spriteType]][frameNo]] == null) {
                imageNeeded[frameTable[animIndex[spriteType]][frameNo]] = true;
                if (kinds[spriteType] != 5 && kinds[spriteType] != 6 || hitPoints[spriteType] <= 1 || hitPoints[spriteType] != 127)
                    imageFlashed[frameTable[animIndex[spriteType]][frameNo]] = true;
            }
        }
        // Follows the same child-type chain as spawnInSlot, so the images of every child are
        // marked as needed too.
        if (childCount[spriteType] > 0)
            loadSpriteImages(childCount[spriteType]);
    }

    public int spawnSprite(int x, int y, int type) {
        return spawnInSlot(x, y, 0, 0, type, -1);
    }

    public int spawnInSlot(int x, int y, int vx, int vy, int type, int target) {
        int slot = -1;
        // Types 116 and 119 are always forced into slots 59 and 58. If that slot is taken, ++slot
        // reaches 60 and the loop ends. When no slot is free, 60 is returned, never -1, so callers
        // must treat 60 as failure.
        while (++slot < 60) {
            if (type == 116)
                slot = 59;
            if (type == 119)
                slot = 58;
            if (entityTypes[slot] != 0)
                continue;
            entityX[slot] = x + toFixed(offsetX[type]);
            entityX[slot] -= toFixed(moveSpeeds[type] * 16);
            entityY[slot] = y + toFixed(offsetY[type]);
            velocityX[slot] = (short) vx;
            velocityY[slot] = (short) vy;
            if (type == 133 || type == 135 || type == 136 || type == 188)
                facingRight[slot] = true;
            else
                facingRight[slot] = false;
            offscreenKill[slot] = false;
            // Base hit points come from the type table and are cast to byte. 127 and values of 1
            // or less skip scaling.
            byte health = (byte) hitPoints[type];
            if (health > 1 && health != 127 && (kinds[type] == 6 || kinds[type] == 5)) {
                // Kinds 5 and 6 keep half their base hit points and get the other half scaled by
                // difficultyScale. level3 * 16 is added only if the total stays below 126, so the
                // byte cannot wrap.
                health = (byte) (health / 2 + toPixel(health / 2 * difficultyScale));
                if (health + level3 * 16 < 126)
                    health += level3 * 16;
            }
            this.health[slot] = health;
            hurt[slot] = false;
            routeMarks[slot] = 0;
            frameIndex[slot] = 0;
            entityTypes[slot] = (short) type;
            entityLink[slot] = (short) target;
            // childCount holds the type id of a child sprite, not a count. The child spawns at the
            // parent's adjusted position and stores the parent slot in cooldown. A chain of child
            // types that loops back on itself recurses without end.
            if (childCount[type] > 0)
                spawnInSlot(entityX[slot], entityY[slot], vx, vy, childCount[type], slot);
            break;
        }
        return slot;
    }

    public int numSprites(int type) {
        int count = 0;
        for (int index = 0; index < 60; index++) {
            if (entityTypes[index] == type)
                count++;
        }
        return count;
    }

    public void decodePendingImages() {
        for (int index = 0; index < pendingImageData.length; index++) {
            // Each buffer is released once decoded, so a second call does nothing.
            if (pendingImageData[index] != null) {
                images[index] = Image.createImage(pendingImageData[index], 0, pendingImageData[index].length);
                pendingImageData[index] = null;
            }
        }
    }

    public void computeScore() {
        int levelSteps = 4;
        int phaseSteps = 7;
        int level2Steps = 4;
        // Integer division makes each step 33, 16 and 33. With level3 at 3 its part is 99, not
        // 100.
        int levelPart = 100 / (levelSteps - 1) * level3;
        int phasePart = 100 / (phaseSteps - 1) * (phase - 1);
        int level2Part = 100 / (level2Steps - 1) * powerLevel;
        difficultyScale = multiplyFixed(levelPart, 350) + multiplyFixed(phasePart, 250) + multiplyFixed(level2Part, 400);
        difficultyScale *= 10;
        // This also runs updateSprite for every occupied slot once per call.
        for (int index = 0; index < 60; index++) {
            if (entityTypes[index] > 0)
                updateSprite(index);
        }
    }

    public void updateAll(Graphics graphics) {
        // Sprites are processed in kind order 0-10, so lower kinds act first. entityTypes is
        // checked again before each step because an earlier step may have removed the sprite.
        for (int kind = 0; kind < 11; kind++) {
            for (int index = 0; index < 60; index++) {
                if (kinds[entityTypes[index]] != kind)
                    continue;
                if (entityTypes[index] > 0)
                    cullSprite(index);
                if (entityTypes[index] > 0)
                    updateCollisions(index);
                if (entityTypes[index] > 0)
                    applySpriteAction(index);
            }
        }
        if (pauseTimer != 0)
            pauseTimer--;
        tickRound();
    }

    public void drawSprites(Graphics graphics) {
        for (int kind = 0; kind < 11; kind++) {
            for (int index = 0; index < 60; index++) {
                if (kinds[entityTypes[index]] != kind)
                    continue;
                // Kind 3 sprites are never culled. They are drawn only on even pauseTimer values,
                // so they blink while the timer runs.
                if (kind == 3) {
                    if (pauseTimer % 2 == 0)
                        drawSprite(graphics, index);
                    continue;
                }
                if (entityY[index] + halfHeight(index) - cameraY < 0)
                    continue;
                if (toPixel(entityY[index] - halfHeight(index)) - cameraY > viewHeight)
                    continue;
                drawSprite(graphics, index);
            }

        }
    }

    public void allocateArrays() {
        entityX = new int[60];
        entityY = new int[60];
        velocityX = new short[60];
        velocityY = new short[60];
        facingRight = new boolean[60];
        offscreenKill = new boolean[60];
        health = new byte[60];
        hurt = new boolean[60];
        routeMarks = new short[60];
        frameIndex = new byte[60];
        entityTypes = new short[60];
        entityLink = new short[60];
    }

    public void applySpriteAction(int index) {
        if (entityTypes[index] == 322) ;
        if (health[index] <= 0) {
            switch (kinds[entityTypes[index]]) {
                case 1: // '\001'
                    switch (entityTypes[index]) {
                        case 29:
                        case 30:
                            spawnSprite(entityX[index], entityY[index], 36);
                            ageCounter = -jumpSpeed;
                            break;
                    }
                    removeSprite(index);
                    break;

                case 4: // '\004'
                    switch (entityTypes[index]) {
                        case 15:
                            spawnSprite(entityX[index], entityY[index], 10);
                            break;
                    }
                    removeSprite(index);
                    break;

                case 5: // '\005'
                    // Score uses the base hit points from the type table, not the scaled value.
                    // For example, 10 gives 2000.
                    score += hitPoints[entityTypes[index]] * 200;
                    switch (entityTypes[index]) {
                        case 20:
                        case 21:
                            spawnSprite(entityX[index], entityY[index], 36);
                            break;

                        case 89:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                        case 116:
                        case 119:
                        case 126:
                        case 175:
                        case 176:
                        case 177:
                        case 178:
                        case 179:
                        case 180:
                        case 181:
                        case 182:
                        case 183:
                        case 184:
                        case 185:
                        case 186:
                        case 187:
                        case 200:
                        case 201:
                            spawnSprite(entityX[index], entityY[index], 38);
                            break;

                        case 139:
                        case 140:
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                        case 147:
                        case 148:
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                        case 160:
                        case 161:
                        case 162:
                        case 163:
                        case 164:
                            spawnSprite(entityX[index], entityY[index], 137);
                            break;

                        default:
                            spawnSprite(entityX[index], entityY[index], 39);
                            break;
                    }
                    switch (entityTypes[index]) {
                        case 97:
                            spawnSprite(entityX[index], entityY[index], 49);
                            break;

                        case 193:
                            spawnSprite(entityX[index], entityY[index], 50);
                            break;

                        case 194:
                            spawnSprite(entityX[index], entityY[index], 51);
                            break;

                        case 196:
                            spawnSprite(entityX[index], entityY[index], 52);
                            break;

                        case 195:
                            spawnSprite(entityX[index], entityY[index], 53);
                            break;

                        case 197:
                            spawnSprite(entityX[index], entityY[index], 40);
                            break;
                    }
                    if (health[0] > 0 && hitPoints[entityTypes[index]] < 4) ;
                    removeSprite(index);
                    break;

                case 6: // '\006'
                    if (!aggressive) {
                        if (phase == 3) {
                            // In phase 3 the last remaining sprite of types 291, 293 and 295 is
                            // not removed. It stays in place while aggressive is switched on.
                            if (numSprites(291) + numSprites(293) + numSprites(295) == 1) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 15000;
                                    // pauseTimer is only ever counted down while it is nonzero, so
                                    // -1 keeps going negative and never reaches 0 again in
                                    // practice; updateBullets only damages the player when it is
                                    // 0, so the player takes no more hits from here on.
                                    pauseTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(entityX[index], entityY[index], 38);
                            removeSprite(index);
                            break;
                        }
                        if (phase == 4) {
                            if (entityTypes[index] == 300) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 5000;
                                    pauseTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(entityX[index], entityY[index], 39);
                            removeSprite(index);
                            break;
                        }
                        if (phase == 6) {
                            if (entityTypes[index] == 312) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 5000;
                                    pauseTimer = -1;
                                }
                            } else {
                                spawnSprite(entityX[index], entityY[index], 39);
                                removeSprite(index);
                            }
                            break;
                        }
                        if (invulnerable) {
                            aggressive = true;
                            buildBlockMap();
                            score += 5000;
                            pauseTimer = -1;
                        }
                    }
                    break;
            }
        }
    }

    public void updateSprite(int index) {
        // Frozen kind 6 sprites decrement frameIndex here to cancel the increment below, holding
        // the current frame.
        if (aggressive && kinds[entityTypes[index]] == 6) {
            velocityX[index] = 0;
            velocityY[index] = 0;
            frameIndex[index]--;
        } else {
            runBehavior(index);
            updateEntity(index);
        }
        entityX[index] += velocityX[index];
        entityY[index] += velocityY[index];
        routeMarks[index]++;
        // Set once the sprite has been fully or partly inside the view (fixed units). It is never
        // cleared here.
        if (entityX[index] + halfWidth(index) >= 0 && entityX[index] - halfWidth(index) <= toFixed(cameraX) && entityY[index] + halfHeight(index) >= 0 && entityY[index] - halfHeight(index) <= toFixed(viewHeight))
            offscreenKill[index] = true;
        if (entityTypes[index] != 1) {
            frameIndex[index]++;
            // Kind 8 sprites play their animation once and are removed at the end. Others loop.
            // Type 1 never animates.
            if (frameIndex[index] == frameTable[animIndex[entityTypes[index]]].length)
                if (kinds[entityTypes[index]] != 8)
                    frameIndex[index] = 0;
                else
                    removeSprite(index);
        }
        if (++animTick2 == 4)
            animTick2 = 0;
    }

    public void reset() {
    }

    /**
     * step * rate * 100 / 100000 reduces to step * rate / 1000 whole degrees, wrapped to 0..359
     * and scaled by 1000 for sin. For example step 10 and rate 9000 give 90, then 90000. step *
     * rate must stay under about 21 million so the product times 100 fits an int.
     */
    public short scaledSin(int amplitude, int rate, int step) {
        return (short)(this.sine(step * rate * (100000 / 1000) / 100000 % 360 * 1000) * amplitude / 1000);
    }

    public void setVelocity(int tableIndex, int row, int col, boolean isEnemy, int sprite) {
        int offset = col + row * this.rowStride[tableIndex];
        // Y samples the same wave colStride steps later than X, giving it a phase shift. toShort
        // converts the 4200-amplitude value.
        this.velocityX[sprite] = this.toShort(this.scaledSin(4200, this.angles[tableIndex], offset));
        this.velocityY[sprite] = this.toShort(this.scaledSin(4200, this.angles[tableIndex], offset + this.colStride[tableIndex]));
        if (isEnemy) {
            this.velocityX[sprite] = (short)(-this.velocityX[sprite]);
        }
    }

    public int directionOf(int sprite) {
        // Angles are in thousandths of a degree, so dividing by 45 and then toPixel gives eighths
        // of a turn. 8 (a full turn) wraps to 0 and negatives wrap to 7, so the result is always
        // 0..7.
        int dir = this.toPixel(this.angleBetween(this.velocityX[sprite], this.velocityY[sprite]) / 45);
        if (dir < 0) {
            dir = 7;
        }
        if (dir > 7) {
            dir = 0;
        }
        return dir;
    }

    public int getFrameWidth(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getWidth();
    }

    public int getFrameHeight(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getHeight();
    }

    public int halfWidth(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.toFixed(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getWidth() / 2);
    }

    public int halfHeight(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.toFixed(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getHeight() / 2);
    }

    public void runBehavior(int sprite) {
        switch (this.behavior[this.entityTypes[sprite]]) {
            case 1: {
                // Behavior 1 fires only while the sprite is left of two thirds of cameraX,
                // converted with toFixed.
                if (this.entityX[sprite] >= this.toFixed(this.cameraX * 2 / 3)) break;
                this.fireShot(sprite);
                break;
            }
            case 2: {
                this.fireShot(sprite);
                break;
            }
            case 3: {
                // Type 68 is spawned once every 30 route marks, never at mark 0.
                if (this.routeMarks[sprite] > 0 && this.routeMarks[sprite] % 30 == 0) {
                    this.spawnSprite(this.entityX[sprite], this.entityY[sprite], 68);
                }
                return;
            }
            case 4: {
                int interval = 24;
                int spawnY = -1;
                // Five spawns at marks 24, 48, 72, 96 and 120, each at a different vertical offset
                // within the sprite's half height.
                if (this.routeMarks[sprite] == interval * 1) {
                    spawnY = this.entityY[sprite];
                } else if (this.routeMarks[sprite] == interval * 2) {
                    spawnY = this.entityY[sprite] + this.halfHeight(sprite) / 3 * 2;
                } else if (this.routeMarks[sprite] == interval * 3) {
                    spawnY = this.entityY[sprite] - this.halfHeight(sprite) / 2;
                } else if (this.routeMarks[sprite] == interval * 4) {
                    spawnY = this.entityY[sprite] - this.halfHeight(sprite) / 3 * 2;
                } else if (this.routeMarks[sprite] == interval * 5) {
                    spawnY = this.entityY[sprite] + this.halfHeight(sprite) / 2;
                }
                if (spawnY == -1) break;
                this.spawnSprite(this.entityX[sprite], spawnY, 17);
                break;
            }
            case 5: {
                int shot = this.fireShot(sprite);
                if (shot <= -1 || shot >= 60) break;
                // A shot from behavior 5 starts its route marks at -6 instead of the spawn
                // default. A result of -1 or 60 means nothing was spawned.
                this.routeMarks[shot] = -6;
                break;
            }
            case 6: {
                this.fireShot(sprite);
                this.fireShot(sprite);
                break;
            }
            case 7: {
                this.fireShot(sprite);
                this.fireShot(sprite);
                this.fireShot(sprite);
            }
        }
    }

    public int fireShot(int sprite) {
        short maxSpeed = this.toShort(32);
        // A higher difficultyScale narrows the scatter around slot 0, speeds the bullet and
        // shortens the interval. A higher level3 shortens the interval further.
        int scatter = this.toPixel(this.toShort(32) * (1000 - this.difficultyScale));
        short bulletSpeed = this.toShort(3000 + this.toPixel(3000 * this.difficultyScale));
        int interval = this.toPixel(12 * (1000 - this.difficultyScale)) / (this.level3 + 1);
        // Keeps the modulo below from dividing by zero. This happens once difficultyScale or
        // level3 gets high enough.
        if (interval < 1) {
            interval = 1;
        }
        int result = -1;
        // Each call tests the counter and then counts it down by one, so it passes every value and
        // fires after a fixed number of calls. Behaviors that call this two or three times per
        // frame therefore reach the shot two or three times sooner.
        if (this.entityLink[sprite]-- == -maxSpeed - 2) {
            if (Math.abs(this.random.nextInt()) % interval == 0) {
                int[] aim = this.aimVector(this.entityX[sprite], this.entityY[sprite], this.entityX[0] + this.toFixed(this.random.nextInt() % scatter), this.entityY[0] + this.toFixed(this.random.nextInt() % scatter), bulletSpeed);
                result = this.spawnInSlot(this.entityX[sprite], this.entityY[sprite], aim[0], aim[1], 15, -1);
            }
            this.entityLink[sprite] = -2;
        }
        return result;
    }

    public void steerToward(int sprite, int target, int speed, int turnRate) {
        int heading = this.angleBetween(this.velocityX[sprite], this.velocityY[sprite]);
        // Both angles are in thousandths of a degree. The heading turns by turnRate only when it
        // is at least turnRate away from the target direction. A negative heading is wrapped back
        // by 360000.
        int diff = heading - this.angleBetween(this.entityX[target] - this.entityX[sprite], this.entityY[target] - this.entityY[sprite]);
        if (diff <= -turnRate || diff >= turnRate) {
            if (diff >= -180000 && (diff <= 0 || diff >= 180000)) {
                heading += turnRate;
            } else {
                heading -= turnRate;
                if (heading < 0) {
                    heading = 360000 + heading;
                }
            }
        }
        this.velocityX[sprite] = (short)GameCanvas2.multiplyFixed(this.cosine(heading), speed);
        // Screen Y grows downward, so the sine component is negated.
        this.velocityY[sprite] = (short)(-GameCanvas2.multiplyFixed(this.sine(heading), speed));
    }

    public void removeSprite(int sprite) {
        if (this.childCount[this.entityTypes[sprite]] > 0) {
            int n = sprite;
            while (n < 60) {
                // cooldown doubles as the parent link for child sprites. Only the first child
                // found at or after this slot is removed, recursively, before the slot is freed.
                if (this.entityLink[n] == sprite) {
                    this.removeSprite(n);
                    break;
                }
                ++n;
            }
        }
        // Type 0 marks a free slot.
        this.entityTypes[sprite] = 0;
    }

    public void cullSprite(int sprite) {
        int w = this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]].getWidth();
        int h = this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]].getHeight();
        int screenX = this.toPixel(this.entityX[sprite]);
        int screenY = this.toPixel(this.entityY[sprite]);
        if (this.kinds[this.entityTypes[sprite]] == 1) {
            if (screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < this.cameraY || screenY - h > this.cameraY + this.viewHeight) {
                this.removeSprite(sprite);
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 5 || this.kinds[this.entityTypes[sprite]] == 7 || this.kinds[this.entityTypes[sprite]] == 8 || this.kinds[this.entityTypes[sprite]] == 0 || this.kinds[this.entityTypes[sprite]] == 9) {
            // Type 122 is removed only once it is more than a full screen width off the left edge,
            // whatever offscreenKill says.
            if (this.entityTypes[sprite] == 122) {
                if (screenX < -this.screenWidth) {
                    this.removeSprite(sprite);
                }
            } else if ((screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < 0 || screenY - h > 240) && this.offscreenKill[sprite]) {
                this.removeSprite(sprite);
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 4 && (screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < this.cameraY || screenY - h > this.cameraY + this.viewHeight)) {
            this.removeSprite(sprite);
        }
    }

    public int[] aimVector(int x1, int y1, int x2, int y2, int speed) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        if (dx == 0) {
            // Avoids a divide by zero for a vertical line. The angle is taken in the first
            // quadrant from |dy/dx|, and the signs are restored per axis. For example dx equal to
            // dy gives a ratio of toFixed(1), which is 45 degrees.
            ++dx;
        }
        int angle = this.atanDegrees(Math.abs(this.toFixed(dy) / dx));
        int vx = GameCanvas2.multiplyFixed(this.cosine(angle), speed);
        int vy = GameCanvas2.multiplyFixed(this.sine(angle), speed);
        if (x2 < x1) {
            vx = -vx;
        }
        if (y2 < y1) {
            vy = -vy;
        }
        return new int[]{vx, vy};
    }

    public void updateCollisions(int sprite) {
        if (this.toPixel(this.entityX[sprite]) >= this.screenWidth) {
            return;
        }
        if (this.kinds[this.entityTypes[sprite]] == 3 && this.health[0] > 0) {
            if (this.entityTypes[sprite] == 1) {
                int n;
                if (this.pauseTimer == 0) {
                    int move = 0;
                    while (move < this.moves.length) {
                        int other = 0;
                        while (other < 60) {
                            // moves holds hit boxes relative to the sprite, multiplied by 1000 to
                            // match positions. This check runs only while pauseTimer is 0.
                            if ((this.kinds[this.entityTypes[other]] == 5 || this.kinds[this.entityTypes[other]] == 7 || this.kinds[this.entityTypes[other]] == 4 || this.kinds[this.entityTypes[other]] == 6) && this.rectsOverlap(this.entityX[sprite] + this.moves[move][0] * 1000, this.entityY[sprite] + this.moves[move][1] * 1000, this.entityX[sprite] + this.moves[move][2] * 1000, this.entityY[sprite] + this.moves[move][3] * 1000, this.entityX[other] - this.halfWidth(other), this.entityY[other] - this.halfHeight(other), this.entityX[other] + this.halfWidth(other), this.entityY[other] + this.halfHeight(other)) && this.health[other] > 0) {
                                boolean doBoom = true;
                                if (this.entityTypes[other] == 110 || this.entityTypes[other] == 113 || this.entityTypes[other] == 111 || this.entityTypes[other] == 112) {
                                    int dx = this.entityX[sprite] - this.entityX[other];
                                    int dy = this.entityY[sprite] - this.entityY[other];
                                    // Types 110 and 113 count as hit only within a diagonal strip
                                    // where |dx + dy| is at most their half width. Types 111 and
                                    // 112 use dx - dy for the other diagonal.
                                    if ((this.entityTypes[other] == 110 || this.entityTypes[other] == 113) && (dx + dy < -this.halfWidth(other) || dx + dy > this.halfWidth(other))) {
                                        doBoom = false;
                                    }
                                    if ((this.entityTypes[other] == 111 || this.entityTypes[other] == 112) && (dx - dy < -this.halfWidth(other) || dx - dy > this.halfWidth(other))) {
                                        doBoom = false;
                                    }
                                }
                                if (doBoom) {
                                    this.transferHealth(sprite, other);
                                    this.board.vibrate();
                                    this.spawnSprite(this.entityX[sprite], this.entityY[sprite], 37);
                                    // A hit clears every kind 3 sprite, this one included. The
                                    // outer loop then continues only while slot 0 still has
                                    // health.
                                    n = 0;
                                    while (n < 60) {
                                        if (this.kinds[this.entityTypes[n]] == 3) {
                                            this.entityTypes[n] = 0;
                                        }
                                        ++n;
                                    }
                                }
                                break;
                            }
                            ++other;
                        }
                        if (this.health[0] > 0) {
                            ++move;
                            continue;
                        }
                        break;
                    }
                }
                if (this.health[0] > 0) {
                    for (n = 0; n < 60; ++n) {
                        if (this.kinds[this.entityTypes[n]] != 0 || !this.rectsOverlap(this.entityX[sprite] - this.halfWidth(sprite), this.entityY[sprite] - this.halfHeight(sprite), this.entityX[sprite] + this.halfWidth(sprite), this.entityY[sprite] + this.halfHeight(sprite), this.entityX[n] - this.halfWidth(n), this.entityY[n] - this.halfHeight(n), this.entityX[n] + this.halfWidth(n), this.entityY[n] + this.halfHeight(n))) continue;
                        switch (this.entityTypes[n]) {
                            case 40: {
                                this.activateBonusWeapon();
                                break;
                            }
                            case 49: {
                                this.bufferB = 1;
                                this.upgradeLevel();
                                break;
                            }
                            case 50: {
                                this.bufferB = 2;
                                this.upgradeLevel();
                                break;
                            }
                            case 51: {
                                this.bufferB = 3;
                                this.upgradeLevel();
                                break;
                            }
                            case 52: {
                                this.hasKey = true;
                                break;
                            }
                            case 53: {
                                // When activeIndex is already at the last delay, this break leaves
                                // the switch, so the pickup is still removed below.
                                if (this.activeIndex >= this.speedTable.length - 1) break;
                                ++this.activeIndex;
                                this.spawnSprite(this.entityX[sprite], this.entityY[sprite], 70);
                            }
                        }
                        // Every overlapping kind 0 sprite is consumed, whether or not its type has
                        // an effect.
                        this.removeSprite(n);
                    }
                }
                if (this.powerLevel > 0 && this.rectsOverlap(this.entityX[0] - this.halfWidth(0), this.entityY[0] - this.halfHeight(0), this.entityX[0] + this.halfWidth(0), this.entityY[0] + this.halfHeight(0), this.entityX[this.allyIndex] - this.halfWidth(this.allyIndex), this.entityY[this.allyIndex] - this.halfHeight(this.allyIndex), this.entityX[this.allyIndex] + this.halfWidth(this.allyIndex), this.entityY[this.allyIndex] + this.halfHeight(this.allyIndex)) && !this.carrying) {
                    if (this.entityX[this.allyIndex] < this.entityX[0]) {
                        // The partner snaps to its type offset beside slot 0. On the left side it
                        // is shifted by a further 48 pixels, and on the right side the charge shot
                        // moves 16 pixels with it.
                        this.entityX[this.allyIndex] = this.entityX[0] + this.toFixed(this.offsetX[this.entityTypes[this.allyIndex]]) - this.toFixed(48);
                    } else {
                        this.entityX[this.allyIndex] = this.entityX[0] + this.toFixed(this.offsetX[this.entityTypes[this.allyIndex]]);
                        if (this.chargeEffect != -1) {
                            this.entityX[this.chargeEffect] += this.toFixed(16);
                        }
                    }
                    this.entityY[this.allyIndex] = this.entityY[0] + this.toFixed(this.offsetY[this.entityTypes[this.allyIndex]]);
                    this.carrying = true;
                    this.chasing = false;
                    this.thrown = false;
                }
            } else {
                for (int other = 0; other < 60; ++other) {
                    if (this.kinds[this.entityTypes[other]] == 4) {
                        // The first overlapping kind 4 sprite ends the whole scan. Unlisted types
                        // return without being removed.
                        if (!this.rectsOverlap(this.entityX[sprite] - this.halfWidth(sprite), this.entityY[sprite] - this.halfHeight(sprite), this.entityX[sprite] + this.halfWidth(sprite), this.entityY[sprite] + this.halfHeight(sprite), this.entityX[other] - this.halfWidth(other), this.entityY[other] - this.halfHeight(other), this.entityX[other] + this.halfWidth(other), this.entityY[other] + this.halfHeight(other))) continue;
                        switch (this.entityTypes[other]) {
                            case 15: {
                                this.spawnSprite(this.entityX[other], this.entityY[other], 10);
                                this.removeSprite(other);
                                return;
                            }
                            case 16:
                            case 66:
                            case 67:
                            case 290: {
                                this.spawnSprite(this.entityX[other], this.entityY[other], 36);
                                this.removeSprite(other);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    if ((this.kinds[this.entityTypes[other]] == 5 || this.kinds[this.entityTypes[other]] == 6) && this.rectsOverlap(this.entityX[sprite] - this.halfWidth(sprite), this.entityY[sprite] - this.halfHeight(sprite), this.entityX[sprite] + this.halfWidth(sprite), this.entityY[sprite] + this.halfHeight(sprite), this.entityX[other] - this.halfWidth(other), this.entityY[other] - this.halfHeight(other), this.entityX[other] + this.halfWidth(other), this.entityY[other] + this.halfHeight(other))) {
                        // hitPoints 1 loses one health per frame of overlap. 127 takes no damage
                        // and sets won unless chasing. Any other value loses one health every
                        // third frame and flashes.
                        if (this.hitPoints[this.entityTypes[other]] == 1) {
                            this.health[other]--;
                        } else if (this.hitPoints[this.entityTypes[other]] == 127) {
                            if (!this.carrying) {
                                this.thrown = false;
                                this.won = true;
                            }
                        } else if (this.frame % 3 == 0) {
                            this.health[other]--;
                            this.hurt[other] = true;
                        }
                    }
                }
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 1) {
            for (int other = 0; other < 60; ++other) {
                if (this.kinds[this.entityTypes[other]] != 5 && this.kinds[this.entityTypes[other]] != 7 && (this.kinds[this.entityTypes[other]] != 6 || this.health[other] <= 0) || !this.rectsOverlap(this.entityX[sprite] - this.halfWidth(sprite), this.entityY[sprite] - this.halfHeight(sprite), this.entityX[sprite] + this.halfWidth(sprite), this.entityY[sprite] + this.halfHeight(sprite), this.entityX[other] - this.halfWidth(other), this.entityY[other] - this.halfHeight(other), this.entityX[other] + this.halfWidth(other), this.entityY[other] + this.halfHeight(other))) continue;
                this.transferHealth(sprite, other);
                this.hurt[other] = true;
                // A kind 1 sprite damages only the first target it touches each call.
                return;
            }
        } else if ((this.kinds[this.entityTypes[sprite]] == 5 || this.kinds[this.entityTypes[sprite]] == 7 || this.kinds[this.entityTypes[sprite]] == 6 && this.health[sprite] > 0) && this.kinds[this.entityTypes[sprite]] == 7) {
            for (int other = 0; other < 60; ++other) {
                if (this.kinds[this.entityTypes[other]] != 4 || !this.rectsOverlap(this.entityX[other] - this.halfWidth(other), this.entityY[other] - this.halfHeight(other), this.entityX[other] + this.halfWidth(other), this.entityY[other] + this.halfHeight(other), this.entityX[sprite] - this.halfWidth(sprite), this.entityY[sprite] - this.halfHeight(sprite), this.entityX[sprite] + this.halfWidth(sprite), this.entityY[sprite] + this.halfHeight(sprite))) continue;
                this.transferHealth(sprite, other);
            }
        }
    }

    public boolean insideRect(int x, int y, int left, int top, int right, int bottom) {
        // Strict comparison, so a point on the edge is outside. rectsOverlap below is inclusive,
        // so rectangles that only touch count as overlapping.
        if (x <= left || x >= right || y <= top || y >= bottom) {
            return false;
        }
        return true;
    }

    public boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ay2 < by1) {
            return false;
        }
        if (ay1 > by2) {
            return false;
        }
        if (ax2 < bx1) {
            return false;
        }
        if (ax1 > bx2) {
            return false;
        }
        return true;
    }

    public void transferHealth(int sprite, int other) {
        // Both lose the weaker side's health. For example 5 against 3 leaves 2 and 0, and equal
        // values leave both at 0.
        if (this.health[sprite] > this.health[other]) {
            this.health[other] -= this.takeHealth(sprite, this.health[other]);
        } else {
            this.health[sprite] -= this.takeHealth(other, this.health[sprite]);
        }
    }

    public int takeHealth(int sprite, int amount) {
        // Health 127 marks an invulnerable sprite, which absorbs nothing and reports 127. Health 3
        // asked for 5 goes to -2 and reports 3. A sprite already at 0 or below reports 0.
        if (this.health[sprite] == 127) {
            return 127;
        }
        if (this.health[sprite] > 0) {
            this.health[sprite] -= amount;
            if (this.health[sprite] < 0) {
                return amount + this.health[sprite];
            }
            return amount;
        }
        return 0;
    }

    public void drawSprite(Graphics g, int sprite) {
        try {
            // Anchor 3 is HCENTER | VCENTER. The flash image shows for one draw only, because the
            // flag is cleared afterwards.
            if (this.hurt[sprite] && this.flashImages[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]] != null) {
                g.drawImage(this.flashImages[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]], this.toPixel(this.entityX[sprite]), this.toPixel(this.entityY[sprite]) - this.cameraY, 3);
            } else {
                g.drawImage(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]], this.toPixel(this.entityX[sprite]), this.toPixel(this.entityY[sprite]) - this.cameraY, 3);
            }
            this.hurt[sprite] = false;
        }
        catch (Exception exception) {
        }
    }

    public void resetRound() {
        this.aggressive = false;
        this.readyTicks = 0;
        this.steerDirection = 0;
    }

    public void buildBlockMap() {
        int px = 0;
        while (px < 240) {
            int py = 0;
            while (py < 240) {
                this.blocked[px / 16][py / 16] = false;
                int i = 0;
                while (i < 60) {
                    // The 240 by 240 area is split into 15 by 15 cells of 16 pixels. A cell is
                    // blocked when a kind 6 sprite overlaps it or the collision value exceeds
                    // stageLimits[phase - 1], so phase must be at least 1.
                    if (this.kinds[this.entityTypes[i]] == 6 && this.rectsOverlap(this.entityX[i] - this.halfWidth(i), this.entityY[i] - this.halfHeight(i), this.entityX[i] + this.halfWidth(i), this.entityY[i] + this.halfHeight(i), this.toFixed(px), this.toFixed(py), this.toFixed(px) + this.toFixed(16), this.toFixed(py) + this.toFixed(16))) {
                        this.blocked[px / 16][py / 16] = true;
                    }
                    ++i;
                }
                if (this.getCollision(this.toFixed(px), this.toFixed(py), true) > this.stageLimits[this.phase - 1]) {
                    this.blocked[px / 16][py / 16] = true;
                }
                py += 16;
            }
            px += 16;
        }
        this.roundTicks = 0;
        this.board.vibrate();
    }

    public void tickRound() {
        int row;
        if (this.aggressive) {
            int c;
            int i;
            if (this.phase != 5) {
                i = 0;
                while (i < 60) {
                    if (this.kinds[this.entityTypes[i]] == 6) {
                        this.velocityX[i] = 0;
                        this.velocityY[i] = 0;
                    }
                    ++i;
                }
                row = 0;
                c = 0;
                while (!this.blocked[row][c]) {
                    // The remainder lies in -239..239, so after division and sign flip each index
                    // is 0..14, matching the grid. The loop tries cell (0,0) first and repeats
                    // until it picks a blocked cell.
                    row = this.random.nextInt() % 240 / 16;
                    c = this.random.nextInt() % 240 / 16;
                    if (row < 0) {
                        row = -row;
                    }
                    if (c < 0) {
                        c = -c;
                    }
                }
                int itemType = 39;
                // The rarer item 38 appears about one time in 16. The spawn point is the cell
                // centre, with row used as X.
                if (this.random.nextInt() % 16 == 0) {
                    itemType = 38;
                }
                this.spawnSprite(this.toFixed(row * 16 + 8), this.toFixed(c * 16 + 8), itemType);
            }
            // The post-increment ends the round on the call after roundTicks has counted up to
            // maxRounds. Phase 5 ends it at once.
            if (this.roundTicks++ == this.maxRounds || this.phase == 5) {
                this.setMode(18);
                this.setState2(2);
            }
        } else {
            int n;
            if (!this.invulnerable) {
                n = 0;
                while (n < 60) {
                    if (this.entityTypes[n] == 272 || this.entityTypes[n] == 283 || this.entityTypes[n] == 300 || this.entityTypes[n] == 312) {
                        // Unless invulnerable is set, these types are refilled to difficulty every
                        // tick, so damage never accumulates on them.
                        this.health[n] = this.bossHealth;
                        this.hurt[n] = false;
                    }
                    ++n;
                }
            }
            // The pre-increment fires exactly once, on the readyDelay-th busy tick. Setting
            // pauseTimer to -1 turns off the move-box check in updateCollisions.
            if (this.busy && ++this.readyTicks == this.readyDelay) {
                this.aggressive = true;
                this.buildBlockMap();
                this.pauseTimer = -1;
            }
        }
    }

    public void initStars() {
        this.starX = new int[11];
        this.starY = new int[11];
        this.cooldowns = new int[11];
        int i = 0;
        while (i < 11) {
            this.starX[i] = this.random.nextInt() % this.screenWidth;
            this.starY[i] = this.random.nextInt() % 240;
            // The band is i / (11 / bandCount) + 1, so bandCount must be 1..11. For example 3
            // gives a step of 3, so bands 1,1,1,2,2,2,3,3,3,4,4; the last band can exceed
            // bandCount.
            this.cooldowns[i] = i / (11 / this.bandCount) + 1;
            if (this.starX[i] < 0) {
                this.starX[i] = -this.starX[i];
            }
            if (this.starY[i] < 0) {
                this.starY[i] = -this.starY[i];
            }
            ++i;
        }
    }

    public void updateStars() {
        int i = 0;
        while (i < 11) {
            this.starX[i] = this.starX[i] - this.cooldowns[i] * this.driftSpeed;
            if (this.starX[i] < 0) {
                // A star that leaves the left edge re-enters one step past the right edge on a new
                // random row.
                this.starX[i] = this.screenWidth + this.cooldowns[i] * this.driftSpeed;
                this.starY[i] = this.random.nextInt() % 240;
                if (this.starY[i] < 0) {
                    this.starY[i] = -this.starY[i];
                }
            }
            ++i;
        }
    }

    public void drawStars(Graphics g) {
        int i = 0;
        while (i < 11) {
            int j = 0;
            // Each star draws band / 2 + 1 segments of driftSpeed pixels, so palettePattern[band /
            // 2] needs that many entries.
            while (j < this.cooldowns[i] / 2 + 1) {
                int col = this.palette[this.palettePattern[this.cooldowns[i] / 2][j]];
                if (this.phase == 1 && this.scrollRow + this.cameraX / 16 >= 88) {
                    // Fades stars out between 88 and 104. At 96 the colour is about halved, and at
                    // 104 it is 0.
                    col = col / 16 * (104 - (this.scrollRow + this.cameraX / 16));
                }
                g.setColor(0, col, col);
                // Stars are skipped wherever the collision map is non-zero.
                if (this.getCollision(this.toFixed(this.starX[i] + j * this.driftSpeed), this.toFixed(this.starY[i]), false) == 0) {
                    g.drawLine(this.starX[i] + j * this.driftSpeed, this.starY[i] - this.cameraY, this.starX[i] + j * this.driftSpeed + (this.driftSpeed * 1 - 1), this.starY[i] - this.cameraY);
                }
                ++j;
            }
            ++i;
        }
    }

    public void drawHud(Graphics g, boolean first) {
        --this.flashTimer;
        // flashTimer counts down each call, so setting it to 0 shows the flash for the next
        // flashDuration calls, and only while score is above 0.
        if (this.flashTimer >= (long)(-this.flashDuration) && this.flashTimer < 0L && this.score > 0) {
            g.drawImage(this.flashImage, this.screenWidth / 2, this.viewHeight / 2, 3);
        }
        if (first) {
            g.setColor(0);
            g.fillRect(0, this.viewHeight, this.screenWidth, this.screenHeight - this.viewHeight);
            g.drawImage(this.hudBackground, 0, this.viewHeight + 0, 20);
            int row = 122;
            int col = this.viewHeight + 32;
            // Anchor 20 is TOP | LEFT. cycleCount is capped at 9 so it stays a single digit image.
            int imgIndex = this.cycleCount > 9 ? 9 : this.cycleCount;
            g.drawImage(this.digitImages[imgIndex], row, col, 20);
        }
        if (this.lastScore != this.score || first) {
            int row = -9;
            int col = this.viewHeight + 55;
            row += this.digitImages[0].getWidth() + 3;
            int col2 = row + 14 * this.digitCount;
            int i = this.score;
            int j = this.highScores[0];
            int k = 0;
            while (k < this.digitCount) {
                int n = i % 10;
                int z = j % 10;
                // Digits are drawn right to left with anchor TOP | RIGHT, 14 pixels apart, and
                // only changed digits are redrawn. Once score beats highScores[0], the high score
                // field 123 pixels to the right shows the score instead.
                if (n != this.lastDigits[k] || first) {
                    g.drawImage(this.digitImages[n], col2, col, 24);
                    if (this.score > this.highScores[0] || first) {
                        if (this.score > this.highScores[0]) {
                            z = n;
                        }
                        g.drawImage(this.digitImages[z], col2 + 123, col + 0, 24);
                    }
                }
                this.lastDigits[k] = n;
                i /= 10;
                j /= 10;
                col2 -= 14;
                ++k;
            }
            this.lastScore = this.score;
        }
        // The progress bar is redrawn on every call, not only when the score changes.
        this.drawProgressBar(g, 56, this.viewHeight + 20 + 1, this.chargeTime, this.colWidth);
    }

    public void onShow() {
    }

    public void resetState() {
        int slot2;
        this.bufferB = 0;
        this.hasOption = false;
        this.hasSecondOption = false;
        this.hasKey = false;
        this.powerLevel = 0;
        this.charging = false;
        this.chargeTime = 0;
        this.chargeEffect = -1;
        this.allyIndex = -1;
        this.carrying = false;
        this.chasing = false;
        this.throwPending = false;
        this.thrown = false;
        this.stayLeft = true;
        int type = 0;
        while (type < 3) {
            int i = 0;
            while (i < 2) {
                this.trailLife[type] = 0;
                this.trailUsed[type] = 0;
                // The inner loop overwrites the same entry, so every type ends with baseSpeeds[1].
                this.trailStart[type] = this.trailLength[i];
                ++i;
            }
            ++type;
        }
        int n = 0;
        while (n < 8) {
            this.freeShot(n);
            ++n;
        }
        slot2 = 0;
        while (slot2 < 3) {
            this.shotPower[slot2] = 0;
            ++slot2;
        }
        this.nextShotOwner = 0;
    }


    public void update() {
        int monXMotion = 0;
        // When the attached ally is on the player's right, shots and charge sprites start 16
        // pixels further right.
        if (powerLevel > 0 && carrying && entityX[allyIndex] > entityX[0]) {
            monXMotion += toFixed(16);
        }

        // Both calls clear autoFire and tapFire first, so each is a one-frame pulse and must run
        // before the firing checks below.
        updateAutoFire();
        updateCharge(monXMotion);

        ageCounter++;

        if (chargeTime > 0) {
            spawnPowerUps();
        }

        // Slot 0 is the player, and firing happens only while its entity type is 1.
        if ((autoFirePulse || tapFire) && !playerDisabled && !autoPilot && entityTypes[0] == 1) {
            if (numSprites(33) < 3) {
                spawnSprite(entityX[0] + monXMotion, entityY[0], 33);
            }
            spawnPowerUps();
            if (!carrying) {
                switch (powerLevel) {
                    case 1:
                        if (numSprites(31) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 31);
                        }
                        break;
                    case 2:
                        if (numSprites(42) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 42);
                        }
                        if (numSprites(43) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 43);
                        }
                        break;
                    case 3:
                        if (numSprites(44) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 44);
                        }
                        if (numSprites(45) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 45);
                        }
                        if (numSprites(46) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 46);
                        }
                        if (numSprites(47) < 2) {
                            spawnSprite(entityX[allyIndex], entityY[allyIndex], 47);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (bufferB == 1 && powerLevel > 1) {
                    resetLanes();
                }

                if (bufferB == 2 && powerLevel > 1) {
                    fireLevelWeapons();
                }

                if (bufferB == 3 && powerLevel > 1) {
                    placeRouteMarkers();
                }
            }
        }

        updateShots();
        advancePaths();
    }

    public void spawnPowerUps() {
        if (hasKey && numSprites(29) == 0 && numSprites(30) == 0 && ageCounter > 0) {
            spawnSprite(entityX[0], entityY[0], 29);
            spawnSprite(entityX[0], entityY[0], 30);
        }
    }

    /**
     * Lanes are indexed with trailLength[powerLevel - 2], so powerLevel must be 2 or 3 here.
     */
    public void resetLanes() {
        for (int i = 0; i < 3; i++) {
            // A lane restarts only once trailStart has reached its length: its life ran out,
            // enemies ate it, or advancePaths found it off-screen.
            if (trailStart[i] >= trailLength[powerLevel - 2]) {
                trailStart[i] = 0;
                trailUsed[i] = 0;
                // This is the number of frames before the tail starts eating one segment per
                // frame.
                trailLife[i] = 56;
                for (int index = 0; index < trailLength[powerLevel - 2]; index++) {
                    trailX[i][index] = 0;
                    trailY[i][index] = 0;
                }
                // The head is the last index. It starts trailStartOffset from the player on the
                // ally's side and moves away from the player.
                if (entityX[allyIndex] > entityX[0]) {
                    trailX[i][trailLength[powerLevel - 2] - 1] = entityX[0] + trailStartOffset;
                    trailDx[i][trailLength[powerLevel - 2] - 1] = trailSpeed;
                } else {
                    trailX[i][trailLength[powerLevel - 2] - 1] = entityX[0] - trailStartOffset;
                    trailDx[i][trailLength[powerLevel - 2] - 1] = -trailSpeed;
                }
                trailY[i][trailLength[powerLevel - 2] - 1] = entityY[0];
                trailDy[i][trailLength[powerLevel - 2] - 1] = trailStartDy[i];
            }
        }
    }

    public void fireLevelWeapons() {
        if (hasOption) {
            if (entityX[allyIndex] > entityX[0]) {
                if (numSprites(48) < maxOptionShots) {
                    spawnSprite(entityX[optionIndex], entityY[optionIndex], 48);
                }
            } else if (numSprites(56) < maxOptionShots) {
                spawnSprite(entityX[optionIndex], entityY[optionIndex], 56);
            }
        }
        if (hasSecondOption) {
            if (entityX[allyIndex] > entityX[0]) {
                if (numSprites(61) < maxOptionShots) {
                    spawnSprite(entityX[secondOptionIndex], entityY[secondOptionIndex], 61);
                }
            } else if (numSprites(60) < maxOptionShots) {
                spawnSprite(entityX[secondOptionIndex], entityY[secondOptionIndex], 60);
            }
        }
        if (powerLevel == 2) {
            if (entityX[allyIndex] > entityX[0]) {
                if (numSprites(28) < maxOptionShots) {
                    spawnSprite(entityX[allyIndex], entityY[allyIndex], 28);
                }
                if (numSprites(32) < maxOptionShots) {
                    spawnSprite(entityX[allyIndex], entityY[allyIndex], 32);
                }
            } else {
                if (numSprites(54) < maxOptionShots) {
                    spawnSprite(entityX[allyIndex], entityY[allyIndex], 54);
                }
                if (numSprites(55) < maxOptionShots) {
                    spawnSprite(entityX[allyIndex], entityY[allyIndex], 55);
                }
            }
        } else if (powerLevel == 3 && countShots() < maxShots) {
            int xOffset;
            if (entityX[allyIndex] < entityX[0]) {
                // On the left side the arc starts a full shot width left of the player.
                xOffset = -shotWidth[0] + shotOffsetLeft;
            } else {
                xOffset = shotOffsetRight;
            }
            // Shot coordinates are whole pixels, unlike entity positions.
            allocShot(-1, toPixel(entityX[0]) + xOffset, toPixel(entityY[0]) - shotHeight[0] / 2, 0, nextShotOwner, false);
            // This power is shared by the whole chain and is used up on hits. Owners cycle 0, 1,
            // 2, so at most three chains are tracked.
            shotPower[nextShotOwner] = 6;
            if (++nextShotOwner == 3) {
                nextShotOwner = 0;
            }
        }
    }

    public void advancePaths() {
        if (powerLevel > 1) {
            for (int i = 0; i < 3; i++) {
                // shift every lane one segment towards its head
                for (int index = 0; index < trailLength[powerLevel - 2] - 1; index++) {
                    trailX[i][index] = trailX[i][index + 1];
                    trailY[i][index] = trailY[i][index + 1];
                    trailDx[i][index] = trailDx[i][index + 1];
                    trailDy[i][index] = trailDy[i][index + 1];
                }

                // After the shift, index length-2 holds the old head, so the new head is the old
                // head plus its velocity. Lanes need a length of at least 2.
                trailX[i][trailLength[powerLevel - 2] - 1] = trailX[i][trailLength[powerLevel - 2] - 2];
                trailY[i][trailLength[powerLevel - 2] - 1] = trailY[i][trailLength[powerLevel - 2] - 2];
                trailX[i][trailLength[powerLevel - 2] - 1] += trailDx[i][trailLength[powerLevel - 2] - 2];
                trailY[i][trailLength[powerLevel - 2] - 1] += trailDy[i][trailLength[powerLevel - 2] - 2];
                // This is skipped on the first frame after a reset, when trailUsed is 0, so the
                // seeded direction is kept.
                if (trailUsed[i] > 0) {
                    int x = trailX[i][trailLength[powerLevel - 2] - 1];
                    int y = trailY[i][trailLength[powerLevel - 2] - 1];
                    int dx = trailDx[i][trailLength[powerLevel - 2] - 2];
                    int dy = trailDy[i][trailLength[powerLevel - 2] - 2];

                    // bounce off solid tiles
                    if (getCollision(x + dx, y + dy, false) == 1) {
                        // Purely horizontal movement reverses dx at once.
                        if (dy == 0) {
                            dx = -dx;
                        }
                        // If both mirrored diagonals are blocked, it is a corner and both
                        // components reverse. Otherwise one mirrored probe decides which component
                        // flips.
                        if (getCollision(x + dx, y - dy, false) == 1 && getCollision(x - dx, y + dy, false) == 1) {
                            dx = -dx;
                            dy = -dy;
                        } else if (dx == dy) {
                            if (getCollision(x + dx, y - dy, false) == 1) {
                                dx = -dx;
                            } else {
                                dy = -dy;
                            }
                        } else {
                            if (getCollision(x - dx, y + dy, false) == 1) {
                                dy = -dy;
                            } else {
                                dx = -dx;
                            }
                        }
                    }

                    // The bounce is stored on the head so the next shift carries it along.
                    trailDx[i][trailLength[powerLevel - 2] - 1] = dx;
                    trailDy[i][trailLength[powerLevel - 2] - 1] = dy;
                }
                if (!busy) {
                    for (int index = 0; index < trailLength[powerLevel - 2]; index++) {
                        // Points are in pixels times 1000 and move left with the scroll unless
                        // time is frozen.
                        trailX[i][index] -= toFixed(driftSpeed);
                    }
                }
                if (trailUsed[i] < trailLength[powerLevel - 2]) {
                    trailUsed[i]++;
                }

                // If no point from trailStart onward lies strictly inside the screen, the lane is
                // marked consumed so resetLanes can restart it.
                boolean blank = true;
                for (int index = trailStart[i]; index < trailLength[powerLevel - 2]; index++) {

                    if (trailX[i][index] > 0 && trailX[i][index] < toFixed(screenWidth) && trailY[i][index] > 0 && trailY[i][index] < toFixed(240)) {
                        blank = false;
                    }
                }
                if (blank) {
                    trailStart[i] = trailLength[powerLevel - 2];
                }

                trailLife[i]--;
                if (trailLife[i] < 0) {

                    trailStart[i]++;
                }
            }
            checkPathHits();
        }
    }

    public void placeRouteMarkers() {
        // Each set is one marker plus nums-1 followers: 3 shots at level 2 and 6 at level 3.
        int nums = 6;
        if (powerLevel < 3) {
            nums = 3;
        }

        // Ids 34/57 and 58/59 are used when the ally is on the right; 62/63 and 64/65 replace them
        // when it is on the left.
        int markerN = 34;
        int bulletN = 57;
        if (entityX[allyIndex] < entityX[0]) {
            markerN = 62;
            bulletN = 63;
        }
        // A set respawns only after its marker and every follower are gone.
        if (numSprites(markerN) == 0 && numSprites(bulletN) == 0) {
            spawnSprite(entityX[0], entityY[0], markerN);
            for (int index = 1; index < nums; index++) {
                int num = spawnSprite(entityX[0], entityY[0], bulletN);
                // Delays of -1, -2 and so on make each follower wait one step longer than the
                // previous one.
                if (num < 60) {
                    routeMarks[num] = (short) -index;
                }
            }
        }

        int marker2N = 58;
        int bullet2N = 59;
        if (entityX[allyIndex] < entityX[0]) {
            marker2N = 64;
            bullet2N = 65;
        }
        if (numSprites(marker2N) == 0 && numSprites(bullet2N) == 0) {
            spawnSprite(entityX[0], entityY[0], marker2N);
            for (int index = 1; index < nums; index++) {
                int num = spawnSprite(entityX[0], entityY[0], bullet2N);
                if (num < 60) {
                    routeMarks[num] = (short) -index;
                }
            }
        }
    }

    public void checkPathHits() {
        for (int index = 0; index < 60; index++) {
            // Only categories 5 and 6 with health left and on screen are tested, across entity
            // slots 0 to 59.
            if ((kinds[entityTypes[index]] == 5 || kinds[entityTypes[index]] == 6) && health[index] > 0 && entityX[index] > 0 && entityX[index] < toFixed(cameraX)) {
                for (int index2 = 0; index2 < 3; index2++) {
                    if (trailStart[index2] < trailLength[powerLevel - 2]) {
                        // Only filled segments, the last trailUsed ones, are tested.
                        for (int segment = trailLength[powerLevel - 2] - trailUsed[index2]; segment < trailLength[powerLevel - 2]; segment += phase == 3 && busy ? 1 : 1) {
                            // This is re-checked because a hit below can push trailStart to the
                            // end partway through the loop.
                            if (trailStart[index2] < trailLength[powerLevel - 2]) {
                                int xMin = trailX[index2][segment];
                                int xMax = xMin;
                                // The box runs from the segment start to start plus velocity,
                                // swapped for negative steps.
                                if (trailDx[index2][segment] < 0) {
                                    xMin += trailDx[index2][segment];
                                } else {
                                    xMax += trailDx[index2][segment];
                                }
                                int yMin = trailY[index2][segment];
                                int yMax = yMin;
                                if (trailDy[index2][segment] < 0) {
                                    yMin += trailDy[index2][segment];
                                } else {
                                    yMax += trailDy[index2][segment];
                                }

                                // Sprite half-sizes are in pixels and are scaled by 1000 to match
                                // fixed positions.
                                if (rectsOverlap(xMin, yMin, xMax, yMax, entityX[index] - images[frameTable[animIndex[entityTypes[index]]][0]].getWidth() / 2 * 1000,
                                        entityY[index] - images[frameTable[animIndex[entityTypes[index]]][0]].getHeight() / 2 * 1000,
                                        entityX[index] + images[frameTable[animIndex[entityTypes[index]]][0]].getWidth() / 2 * 1000,
                                        entityY[index] + images[frameTable[animIndex[entityTypes[index]]][0]].getHeight() / 2 * 1000)) {
                                    // hp 1 entities lose health on every touching frame without
                                    // eating the lane. Others eat one segment per touch and take
                                    // damage only every third frame, and hp 127 never takes
                                    // damage.
                                    if (hitPoints[entityTypes[index]] == 1) {
                                        health[index]--;
                                    } else {
                                        trailStart[index2]++;
                                        if (frame % 3 == 0 && hitPoints[entityTypes[index]] != 127) {
                                            health[index]--;
                                            hurt[index] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawPaths(Graphics g) {
        for (int index2 = 0; index2 < 3; index2++) {
            // The first segment not yet eaten by the tail.
            int index = trailLength[powerLevel - 2] - trailUsed[index2] + trailStart[index2];
            while (index < trailLength[powerLevel - 2]) {
                int length;
                // merge following segments that continue in the same line
                for (length = 1; index + length < trailLength[powerLevel - 2] - 1
                        && trailX[index2][index] + trailDx[index2][index] * (length + 1) == trailX[index2][index + length] + trailDx[index2][index + length]
                        && trailY[index2][index] + trailDy[index2][index] * (length + 1) == trailY[index2][index + length] + trailDy[index2][index + length]; length++) {
                }
                // A white centre line is drawn with a blue line one pixel above and one below, all
                // shifted up by cameraY.
                g.setColor(255, 255, 255);

                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) - cameraY, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) - cameraY);
                g.setColor(99, 99, 255);
                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) - 1 - cameraY, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) - 1 - cameraY);
                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) + 1 - cameraY, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) + 1 - cameraY);
                index += length;
            }
        }
    }

    public void drawPathsAndShots(Graphics g) {
        if (powerLevel > 1) {
            drawPaths(g);
            drawShots(g);
        }
    }

    public int allocShot(int splitPoint, int x, int y, int shotType, int friendlyNum, boolean flipped) {
        int num = -1;
        // This is an eight-slot pool in which shotKind -1 marks a free slot. When every slot is
        // taken the loop ends with num at 8 and nothing is written.
        while (++num < 8) {
            if (shotKind[num] != -1) {
                continue;
            }

            shotX[num] = x;
            shotY[num] = y;
            shotKind[num] = shotType;
            shotOwner[num] = friendlyNum;
            shotFlag[num] = flipped;

            // Type 0 starts at -1 so that its first advanceShotFrame makes it 0.
            if (shotType == 0) {
                shotFrame[num] = -1;
            } else {
                // Slots below the parent were already passed by updateShots this frame, so they
                // start at 0. Slots above it still go from -1 to 0 later this frame, so both
                // children reach frame 1 together next frame.
                if (num < splitPoint) {
                    shotFrame[num] = 0;
                } else {
                    shotFrame[num] = -1;
                }
            }
            break;
        }
        return num;
    }

    public void freeShot(int index) {
        shotKind[index] = -1;
    }

    public int countShots() {
        int count = 0;
        for (int index = 0; index < 8; index++) {
            if (shotKind[index] != -1) {
                count++;
            }
        }
        return count;
    }

    public void removeShotsOwnedBy(int owner) {
        for (int i = 0; i < 8; i++) {
            if (shotOwner[i] == owner) {
                freeShot(i);
            }
        }
    }

    public void updateShots() {
        for (int index = 0; index < 8; index++) {
            // Each step can free this slot or its whole chain, so the slot is re-checked before
            // the next step.
            if (shotKind[index] != -1) {
                moveShot(index);
            }
            if (shotKind[index] != -1) {
                int x1 = shotX[index];
                int y1 = shotY[index] + shotHeight[shotKind[index]] / 2;
                // Solid ground at the shot's vertical midpoint removes the whole chain.
                if (getCollision(toFixed(x1), toFixed(y1), false) == 1) {
                    removeShotsOwnedBy(shotOwner[index]);
                }

            }
            if (shotKind[index] != -1) {
                advanceShotFrame(index);
            }
        }
    }

    public void moveShot(int index) {
        int y1 = toFixed(shotY[index]);
        int y2 = toFixed(shotY[index] + shotHeight[shotKind[index]]);
        int x1 = toFixed(shotX[index]);
        int x2 = x1;
        // Before the first advance the hitbox is a vertical line at x. After that, the tables give
        // this frame's span as a percentage of the shot width.
        if (shotFrame[index] >= 0) {
            int dx;
            int dy;
            if (shotKind[index] == 0) {
                dx = playerShotStart[shotFrame[index]];
                dy = playerShotEnd[shotFrame[index]];
            } else {
                dx = attractorShotStart[shotFrame[index]];
                dy = attractorShotEnd[shotFrame[index]];
            }
            x1 += toFixed(scaledOffset(shotWidth[shotKind[index]], dx));
            x2 += toFixed(scaledOffset(shotWidth[shotKind[index]], dy));
        }

        for (int index2 = 0; index2 < 60; index2++) {
            if ((kinds[entityTypes[index2]] == 5 || kinds[entityTypes[index2]] == 6) && health[index2] > 0
                    && rectsOverlap(x1, y1, x2, y2, entityX[index2] - halfWidth(index2), entityY[index2] - halfHeight(index2), entityX[index2] + halfWidth(index2), entityY[index2] + halfHeight(index2))) {
                // Entities 272, 283 and 300 stop the chain outright unless pierceArmor is set.
                if (!pierceArmor && (entityTypes[index2] == 272 || entityTypes[index2] == 283 || entityTypes[index2] == 300)) {
                    shotPower[shotOwner[index]] = 0;
                } else if (health[index2] < 127) {
                    shotPower[shotOwner[index]] -= takeHealth(index2, shotPower[shotOwner[index]]);
                } else {
                    shotPower[shotOwner[index]] = 0;
                }
                if (shotPower[shotOwner[index]] <= 0) {
                    removeShotsOwnedBy(shotOwner[index]);
                    // This slot was just freed, so no further entities are tested.
                    break;
                }
            }
        }

        // clear destroyable tiles covered by the shot
        for (int px = x1; px < x2; px += toFixed(16)) {
            // Tiles are probed every 16 pixels, and nothing is cleared while x1 equals x2.
            for (int py = y1; py < y2; py += toFixed(16)) {
                if (getCollision(px, py, true) == 59) {
                    setTile(px, py, (short) 0);
                }
            }
        }

    }

    public void advanceShotFrame(int index) {
        int dir = 1;
        // Shots travel toward the side the ally is on.
        if (entityX[allyIndex] < entityX[0]) {
            dir = -1;
        }

        shotFrame[index]++;
        switch (shotKind[index]) {
            case 0:
                // For its first four frames a type 0 shot moves with the player; velX and velY are
                // fixed-point, hence toPixel.
                if (shotFrame[index] < 4) {
                    shotX[index] += toPixel(velocityX[0]);
                    shotY[index] += toPixel(velocityY[0]);

                }

                if (shotFrame[index] == 4) {
                    int offset;
                    if (dir == -1) {
                        offset = -shotWidth[1];
                    } else {
                        offset = shotWidth[0];
                    }
                    // At frame 4 a type 1 shot starts beside it as part of the same chain.
                    allocShot(index, shotX[index] + offset, toPixel(entityY[0]) - shotHeight[1] / 2, 1, shotOwner[index], true);
                }

                // Each kind lives as many frames as its arc table has entries.
                if (shotFrame[index] == arcStarts[0].length) {
                    freeShot(index);
                }
                break;
            case 1:
                // At frame 2 each type 1 shot spawns the next one a shot width further on,
                // alternating shotFlag, while it is still on screen.
                if (shotFrame[index] == 2 && ((shotX[index] < screenWidth && dir == 1) || (shotX[index] > 0 && dir == -1))) {
                    allocShot(index, shotX[index] + shotWidth[1] * dir, shotY[index], 1, shotOwner[index], !shotFlag[index]);
                }

                if (shotFrame[index] == arcStarts[1].length) {
                    freeShot(index);
                }
                break;
            default:
                break;
        }
    }

    public void drawShots(Graphics g) {
        for (int index = 0; index < 8; index++) {
            if (shotKind[index] != -1) {
                drawShot(g, index);
            }
        }
    }

    public void drawShot(Graphics g, int shotNo) {
        int arcFrame = shotFrame[shotNo];
        // Facing left reads the arc tables backward to mirror the animation.
        if (entityX[allyIndex] < entityX[0]) {
            arcFrame = arcStarts[shotKind[shotNo]].length - arcFrame - 1;
        }

        int x = shotX[shotNo];
        int y = shotY[shotNo];
        int w = shotWidth[shotKind[shotNo]];
        int h = shotHeight[shotKind[shotNo]];
        int st = arcStarts[shotKind[shotNo]][arcFrame];
        int ar = arcSpans[shotKind[shotNo]][arcFrame];
        //outer radius
        if (shotFlag[shotNo]) {
            g.setColor(0, 148, 148);
        } else {
            g.setColor(239, 0, 0);
        }
        // Drawing at x±2, x±1 and x layers the colours into a thick arc.
        g.drawArc(x - 2, y - cameraY, w, h, st, ar);
        g.drawArc(x + 2, y - cameraY, w, h, st, ar);
        //middle radius
        if (shotFlag[shotNo]) {
            g.setColor(107, 189, 255);
        } else {
            g.setColor(239, 156, 156);
        }
        g.drawArc(x - 1, y - cameraY, w, h, st, ar);
        g.drawArc(x + 1, y - cameraY, w, h, st, ar);
        //inner radius
        g.setColor(255, 255, 255);
        g.drawArc(x, y - cameraY, w, h, st, ar);
    }

    public void updateAutoFire() {
        autoFirePulse = false;
        // Auto fire triggers every fourth frame, and only while fire is not held, because holding
        // charges instead. The counter keeps running while auto fire is disabled, so the first
        // shot after enabling can come at once.
        if (++autoFireCounter >= 4 && autoFire && !fireHeld) {
            autoFirePulse = true;
            autoFireCounter = 0;
        }
    }

    public void updateCharge(int mxmotion) {
        tapFire = false;
        if (fireHeld) {
            if (chargeTime < maxCharge) {
                // The charge grows 4 per frame and can overshoot maxCharge by up to 3.
                chargeTime += 4;
            }
            // The glow appears at half the threshold; -1 means there is no glow.
            if (chargeEffect == -1 && chargeTime > chargeThreshold / 2) {
                chargeEffect = spawnInSlot(entityX[0] + mxmotion, entityY[0], 0, 0, 2, 0);
            }
            charging = true;
        } else {
            if (charging) {
                // A short press fires once, unless auto fire is already firing.
                if (chargeTime < chargeThreshold) {
                    if (!autoFire) {
                        tapFire = true;
                    }
                } else {
                    // Each chargeStep past the threshold selects the next sprite from 23 upward.
                    // For example, threshold 40, step 20 and charge 84 give level 2, sprite 25.
                    int level = (chargeTime - chargeThreshold) / chargeStep;
                    spawnSprite(entityX[0] + mxmotion, entityY[0], 23 + level);
                }
                charging = false;
                chargeTime = 0;
                if (chargeEffect != -1) {
                    removeSprite(chargeEffect);
                    chargeEffect = -1;
                }
            }
        }
    }

    public void activateBonusWeapon() {
        // The first call adds the option and the second adds the second option; later calls do
        // nothing.
        if (hasOption) {
            if (!hasSecondOption) {
                secondOptionIndex = spawnSprite(entityX[0], entityY[0], 41);
                hasSecondOption = true;
            }
        } else {
            optionIndex = spawnSprite(entityX[0], entityY[0], 9);
            hasOption = true;
        }
    }

    public void upgradeLevel() {
        if (powerLevel < 3) {
            powerLevel++;
            // Level 1 creates the ally 32 pixels beyond the left edge at mid height.
            if (powerLevel == 1) {
                allyIndex = spawnSprite(-toFixed(32), toFixed(viewHeight / 2), 7);
            } else {
                int xOffset;
                // Later levels change the ally's entity type and shift it by the width difference,
                // negated when the ally is on the left.
                if (powerLevel == 2) {
                    entityTypes[allyIndex] = 6;
                    xOffset = spriteWidth[6] - spriteWidth[7];
                } else {
                    entityTypes[allyIndex] = 4;
                    xOffset = spriteWidth[4] - spriteWidth[6];
                }
                if (entityX[allyIndex] < entityX[0]) {
                    xOffset = -xOffset;
                }
                entityX[allyIndex] += toFixed(xOffset);
                frameIndex[allyIndex] = 0;

            }
        }
    }

    public void loadSineTable() {
        // sin reads entries 0 to 90, so this file must supply at least 91 values.
        sineTable = readShortArray("4.dat");
    }

    // fixed-point values use a scale of 1000; rounds to the nearest whole unit
    public int toPixel(int x) {
        // Rounds half away from zero: 1500 gives 2, -1500 gives -2, 1499 gives 1.
        int a = 0;
        if (x % 1000 <= -500) {
            a = -1;
        } else if (x % 1000 >= 500) {
            a = 1;

        }
        return x / 1000 + a;
    }

    public int toFixed(int x) {
        return x * 1000;
    }

    /**
     * The result is offset percent of x, rounded. Width 40 at offset 25 gives 40*250 = 10000 in
     * fixed units, which is 10 pixels.
     */
    public int scaledOffset(int x, int offset) {
        return toPixel(x * (offset * 10));
    }

    /**
     * a*b must fit in an int before the division.
     */
    public static int multiplyFixed(int a, int b) {
        return a * b / 1000;
    }

    /**
     * A b of 0 throws ArithmeticException, and a above about 2.1 million overflows.
     */
    public static int divideFixed(int a, int b) {
        return a * 1000 / b;
    }

    // angle in thousandths of a degree
    public int sine(int angle) {
        // Only whole degrees are used. The table must hold indices 0 through 90, because exactly
        // 90 and 270 degrees read entry 90.
        int degrees = Math.abs(angle) / 1000 % 360;
        if (degrees >= 0 && degrees < 90) {
            return sineTable[degrees];
        } else if (degrees >= 90 && degrees < 180) {
            degrees -= 90;
            return sineTable[90 - degrees];
        } else if (degrees >= 180 && degrees < 270) {
            degrees -= 180;
            return -sineTable[degrees];
        } else {
            degrees -= 270;
            return -sineTable[90 - degrees];
        }
    }

    public int cosine(int angle) {
        // 90000 is 90 degrees in thousandths.
        return sine(angle + 90000);
    }

    public int atanDegrees(int angle) {
        if (angle < 0) {
            angle = -angle;

        }
        if (angle < 1000) {
            return angle * 1000 / (1000 + 280 * (angle * angle) / 1000000) * 57296 / 1000;
        } else {
            // At or above 1 it takes the complement from 90 degrees. For example, 1000 gives 90000
            // - 781*57 = 45483. angle*angle overflows int once the ratio passes 46340.
            return 90000 - angle * 1000 / (angle * angle / 1000 + 280) * 57;
        }
    }

    public int angleBetween(int x_offset, int y_offset) {
        // Screen y grows downward, so negating it makes 90000 point up. For example, (10, -10)
        // returns 44517.
        y_offset = -y_offset;
        if (x_offset == 0) {
            if (y_offset < 0) {
                return 270000;
            } else {
                return 90000;
            }
        }
        if (y_offset == 0) {
            if (x_offset < 0) {
                return 180000;
            } else {
                return 0;
            }
        }
        // The ratio is x over y, so the result is measured from the vertical axis and is converted
        // to an angle from +x below. The zero cases above keep divideFixed from dividing by zero.
        int angle = atanDegrees(divideFixed(x_offset, y_offset));
        if (x_offset > 0) {
            if (y_offset > 0) {
                return 90000 - angle;
            } else {
                return 270000 + angle;
            }
        } else {
            if (y_offset > 0) {
                return 90000 + angle;
            } else {
                return 270000 - angle;
            }
        }
    }


// GameCanvas2.java — initialization, persistence, input, resource loading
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

    public byte[] readBytes(int length, boolean split) {
        byte[] res = new byte[length];
        int n = 0;
        int offset = 0;

        while (n != -1) {
            if (offset >= res.length) {
                break;
            }
            try {
                n = d.read(res, offset, res.length - offset);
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
            offset += n;
            if (n == -1) break;
        }
        // bytesRead advances by the requested count even if the stream ended early, keeping it in
        // step with the offsets used by seekToEntry.
        bytesRead += length;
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
        int skippedTotal = 0;
        do {
            try {
                skipped = d.skipBytes(skipToOffset);
            } catch (Exception e) {
            }
            skippedTotal += skipped;
        } while (skipped != -1 && skippedTotal < skipToOffset);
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
                // Field order here must match loadRecord exactly. The first three levelUnlocks
                // entries come first; the fourth follows the scores, so records written before it
                // was stored still load.
                d.writeInt(board.volumeLevel);
                d.writeBoolean(board.vibrateEnabled);
                d.writeBoolean(autoFire);
                for (int i = 0; i < 3; i++) {
                    d.writeInt(levelUnlocks[i]);
                }
                d.writeInt(unlockedCount);
                d.writeInt(level3);
                d.writeUTF(nameInput);
                for (int i = 0; i < names.length; i++) {
                    d.writeUTF(names[i]);
                    d.writeInt(highScores[i]);
                }
                d.writeInt(levelUnlocks[3]);
                byte[] record = bo.toByteArray();
                rs.addRecord(record, 0, record.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                Alert alert3 = new Alert(localTexts[langIndex][110], localTexts[langIndex][109], null,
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
                levelUnlocks[i] = d.readInt();
            }
            unlockedCount = d.readInt();
            level3 = d.readInt();
            nameInput = d.readUTF();
            // names must not be longer than highScores (10 entries), since both are indexed
            // together.
            for (int i = 0; i < names.length; i++) {
                names[i] = d.readUTF();
                highScores[i] = d.readInt();
            }
            if (d.available() > 0) {
                levelUnlocks[3] = d.readInt();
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
        if (mode >= 0) {
            // typing cheatSequence while buildId is 42 unlocks all levels
            if (cheatStatus == 0) {
                // A wrong key sends matching back to the start. Completing the sequence sets
                // cheatIndex to -1, which stops matching and enables the #, *, 1, 3, 7 and 9
                // actions below.
                if (cheatIndex >= 0) {
                    if (press && show) {
                        if (buildId == 42) {
                            if (keyCode == cheatSequence[cheatIndex]) {
                                cheatIndex++;
                                if (cheatIndex == cheatSequence.length) {
                                    cheatIndex = -1;
                                    unlockedCount = 3;
                                    // All four entries are set here.
                                    for (int i = 0; i <= 3; i++) {
                                        levelUnlocks[i] = 7;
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
            if (show && press || show && !press && mode == 1 && menuState == 1
                    || !show && mode == 1 && menuState == 1) {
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
                        keyRight = press;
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
                            keyRight = press;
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
                                if (bufferB == 3) {
                                    bufferB = 0;
                                } else {
                                    bufferB++;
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
                            keyRight = press;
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
                                paused = !paused;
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
        finished = keyRight = fireHeld = actionHeld = false;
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
            initArena();
            initStars();
            loadSineTable();
            initialized2 = true;
        }

        System.out.print("Begin Map_init()...");
        loadLevel();
        System.out.print("Begin SpriteManager_init()...");
        resetLevel();
        System.out.print("Begin level.init()...");
        level.refresh();
        System.out.print("Begin misc tasks...");
        busy = false;
        chainRemaining = defaultLevel;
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



    // Behaviour 0 calls this only while pendingFlag is set, and nothing sets it, so there is no
    // action to run.
    private void handlePendingAction() {
    }

    /**
     * Runs the behaviour of the entity in the given slot for one frame.
     */
    public void updateEntity(int spriteSlot) {
        // freezeX and applyFrictionX are applied after the labelled block. applyFrictionX
        // subtracts the scroll drift from the X velocity while scrolling runs. freezeX then
        // replaces the X velocity with pure drift, or 0 when scrolling is paused, so freezeX wins
        // whenever both are set.
        boolean freezeX = false;
        boolean applyFrictionX = false;
        // behaviours that leave the switch with a plain break run the shared patrol cycle below it
        behavior: {
            switch (behaviorIds[entityTypes[spriteSlot]]) {
                case 0:
                    if (pendingFlag) {
                        handlePendingAction();
                    }
                    // This runs for every behaviour-0 entity updated in a frame, so each one can
                    // pass one more goal in the same frame. goalIndex is not bounds-checked, so
                    // progressGoals needs an entry beyond the last goal that can be reached.
                    if (score >= progressGoals[goalIndex]) {
                        cycleCount++;
                        goalIndex++;
                        mapReady = true;
                    }
                    // Type 1 is the entity the keys drive. Apart from the frame choice at line
                    // 158, it reads and writes slot 0, not spriteSlot.
                    if (entityTypes[spriteSlot] == 1) {
                        short speed = toShort(speedTable[activeIndex]);
                        // Auto-steer replaces all input, fire included. It requests a grab
                        // whenever nothing is carried and heads for a point a quarter of
                        // screenWidth across and half of fieldHeight down. With screenWidth 240
                        // the target x is toFixed(60).
                        if (aggressive) {
                            canScrollUp = false;
                            canScrollDown = false;
                            finished = false;
                            keyRight = false;
                            fireHeld = false;
                            if (carrying) {
                                won = false;
                            } else {
                                won = true;
                            }
                            // The dead zone of one speed step either side stops the entity from
                            // overshooting back and forth across the target.
                            if (entityX[0] > toFixed(screenWidth / 4) + speed) {
                                finished = true;
                            } else if (entityX[0] < toFixed(screenWidth / 4) - speed) {
                                keyRight = true;
                            }
                            if (entityY[0] > toFixed(arenaHeight / 2) + speed) {
                                canScrollUp = true;
                            } else if (entityY[0] < toFixed(arenaHeight / 2) - speed) {
                                canScrollDown = true;
                            }
                        }
                        // Autopilot runs after auto-steer and wins on direction, but it leaves
                        // keyFire as set. velocityX[0] read here is still last frame's value,
                        // because it is only cleared further down.
                        if (autoPilot) {
                            canScrollUp = false;
                            canScrollDown = false;
                            finished = false;
                            keyRight = false;
                            if (routeMarks[0] == 0) {
                                keyRight = true;
                                activeIndex = 1;
                            } else if (entityX[0] < toFixed(cameraX) - halfWidth(0) * 2 && velocityX[0] > 0) {
                                keyRight = true;
                                // The frame comes from which fifth of the view the entity is in.
                                // With viewWidth 240 each band is 48 pixels. With 9 frames, (9 -
                                // 1) / 4 = 2, so the bands from left to right give frames 8, 6, 4,
                                // 2 and 0.
                                frameIndex[0] = (byte) ((4 - toPixel(entityX[spriteSlot]) / (cameraX / 5))
                                        * ((frameTable[0].length - 1) / 4));
                            } else if (entityX[0] >= toFixed(cameraX) - halfWidth(0) * 2) {
                                finished = true;
                                activeIndex = 0;
                                removeSprite(autoPilotSlot);
                            } else if (entityX[0] > toFixed(cameraX / 3) && velocityX[0] < 0) {
                                finished = true;
                            } else {
                                autoPilot = false;
                            }
                        }
                        // Velocity is rebuilt from the keys held this frame, so releasing a key
                        // stops at once. When opposite keys are both held, down beats up and right
                        // beats left, because they are written last.
                        velocityX[0] = 0;
                        velocityY[0] = 0;
                        boolean idle = true;
                        // Up stops once the top edge reaches 0. Down stops once the bottom edge,
                        // in pixels, reaches fieldHeight. The tilt frame moves only while one of
                        // these moves is allowed.
                        if (canScrollUp && entityY[0] - halfHeight(0) > 0) {
                            if (frameIndex[0] > 0) {
                                frameIndex[0]--;
                            }
                            idle = false;
                            velocityY[0] = (short) -speed;
                        }
                        if (canScrollDown && toPixel(entityY[0] + halfHeight(0)) < arenaHeight) {
                            if (frameIndex[0] < frameTable[0].length - 1) {
                                frameIndex[0]++;
                            }
                            idle = false;
                            velocityY[0] = speed;
                        }
                        if (finished && entityX[0] - halfWidth(0) > 0) {
                            velocityX[0] = (short) -speed;
                        }
                        // The right screen edge does not block when scrollMode is 2.
                        if (keyRight && (toPixel(entityX[0] + halfWidth(0)) < screenWidth || scrollMode == 2)) {
                            velocityX[0] = speed;
                        }
                        // ease the tilt frame back to the middle one
                        if (idle) {
                            // Example: with 9 frames the middle index is 4, and the tilt steps one
                            // frame per idle update toward it.
                            if (frameIndex[0] < (frameTable[0].length - 1) / 2) {
                                frameIndex[0]++;
                            } else if (frameIndex[0] > (frameTable[0].length - 1) / 2) {
                                frameIndex[0]--;
                            }
                        }
                        break behavior;
                    }
                    // Other behaviour-0 entities call setState(5) once their animation index
                    // reaches the last frame.
                    if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                        setState(5);
                    }
                    break behavior;
                case 1:
                    freezeX = true;
                    break behavior;
                case 3:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    break behavior;
                case 4:
                    {
                        short throwSpeed = toShort(11250);
                        short walkLeft = toShort(-1563);
                        short walkRight = toShort(1875);
                        short climbSpeed = toShort(2000);
                        int leftPost = toFixed(screenWidth / 4);
                        int rightPost = toFixed(screenWidth / 4 * 3);
                        int centerLeft = toFixed(screenWidth / 2);
                        int centerRight = toFixed(screenWidth / 2);
                        boolean pushed = false;
                        // Only a thrown entity keeps its X velocity between frames. Every other
                        // state rebuilds it from zero here.
                        if (!thrown) {
                            velocityX[spriteSlot] = 0;
                        }
                        velocityY[spriteSlot] = 0;
                        // A grab request is used once. It becomes a throw when something is
                        // carried and a chase otherwise, and auto-steer raises it again every
                        // frame in which nothing is carried.
                        if (won) {
                            if (carrying) {
                                throwPending = true;
                            } else {
                                chasing = true;
                            }
                            won = false;
                        }
                        if (chasing && !thrown) {
                            if (entityX[spriteSlot] < entityX[0]) {
                                velocityX[spriteSlot] = walkRight;
                            } else if (entityX[spriteSlot] > entityX[0]) {
                                velocityX[spriteSlot] = walkLeft;
                            }
                        } else if (thrown) {
                            // A throw ends when the next step would take either edge of the frame
                            // past a screen edge. The entity then falls back to walking to its
                            // post.
                            if (entityX[spriteSlot] - halfWidth(spriteSlot) - throwSpeed < 0
                                    || entityX[spriteSlot] + halfWidth(spriteSlot) + throwSpeed > toFixed(screenWidth)) {
                                thrown = false;
                            }
                        } else if (carrying) {
                            if (throwPending) {
                                // The throw goes away from the player. It is thrown right when
                                // standing right of the player, in which case the carried slot is
                                // also shifted toFixed(16) to the left. stayLeft is set to match
                                // the side it flies to.
                                if (entityX[spriteSlot] > entityX[0]) {
                                    velocityX[spriteSlot] = throwSpeed;
                                    stayLeft = false;
                                    if (chargeEffect != -1) {
                                        entityX[chargeEffect] -= toFixed(16);
                                    }
                                } else {
                                    velocityX[spriteSlot] = (short) -throwSpeed;
                                    stayLeft = true;
                                }
                                thrown = true;
                                throwPending = false;
                                carrying = false;
                            } else {
                                // While carrying, the entity moves exactly with the player and
                                // skips the collision and vertical-follow steps below.
                                velocityX[spriteSlot] = velocityX[0];
                                velocityY[spriteSlot] = velocityY[0];
                            }
                        } else {
                            // It walks to the post on its chosen side and stops within toFixed(4)
                            // of it. With screenWidth 240 the posts are toFixed(60) and
                            // toFixed(180).
                            if (stayLeft) {
                                if (entityX[spriteSlot] < leftPost - toFixed(4)) {
                                    velocityX[spriteSlot] = walkRight;
                                } else if (entityX[spriteSlot] > leftPost + toFixed(4)) {
                                    velocityX[spriteSlot] = walkLeft;
                                }
                            } else if (entityX[spriteSlot] < rightPost - toFixed(4)) {
                                velocityX[spriteSlot] = walkRight;
                            } else if (entityX[spriteSlot] > rightPost + toFixed(4)) {
                                velocityX[spriteSlot] = walkLeft;
                            }
                            // While walking, it switches side when the player passes it in the
                            // direction of the held key. While parked, it switches when the player
                            // crosses the screen centre. centerLeft and centerRight are both half
                            // of screenWidth.
                            if (velocityX[spriteSlot] != 0) {
                                if (keyRight && entityX[0] > entityX[spriteSlot]) {
                                    stayLeft = true;
                                }
                                if (finished && entityX[0] < entityX[spriteSlot]) {
                                    stayLeft = false;
                                }
                            } else {
                                if (keyRight && entityX[0] > centerRight && !stayLeft) {
                                    stayLeft = true;
                                }
                                if (finished && entityX[0] < centerLeft && stayLeft) {
                                    stayLeft = false;
                                }
                            }
                        }
                        if (!carrying) {
                            // Tile 59 is exempt from blocking here. Behaviours 203 to 208 stamp
                            // tile 59 onto empty cells they pass, so trails they leave never stop
                            // this entity.
                            if (velocityX[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + walkLeft, entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + walkLeft, entityY[spriteSlot], true) != 59
                                    || velocityX[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + walkRight, entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + walkRight, entityY[spriteSlot], true) != 59) {
                                // This undoes the step into the wall plus one frame of scroll, and
                                // it also cancels a throw in flight.
                                entityX[spriteSlot] -= velocityX[spriteSlot] + toFixed(driftSpeed);
                                thrown = false;
                                pushed = true;
                            } else if (velocityX[spriteSlot] == 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + toFixed(driftSpeed), entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + toFixed(driftSpeed), entityY[spriteSlot], true) != 59) {
                                entityX[spriteSlot] -= toFixed(driftSpeed);
                                pushed = true;
                            }
                        }
                        // Vertical following happens only when not carrying and either standing
                        // still, just pushed back, or chasing. The dead band is toFixed(4).
                        if (!carrying && (velocityX[spriteSlot] == 0 || velocityX[spriteSlot] != 0 && pushed || chasing)) {
                            if (entityY[spriteSlot] < entityY[0] - toFixed(4)) {
                                velocityY[spriteSlot] = climbSpeed;
                            } else if (entityY[spriteSlot] > entityY[0] + toFixed(4)) {
                                velocityY[spriteSlot] = (short) -climbSpeed;
                            }
                        }
                        if (!carrying) {
                            if (velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - climbSpeed, false) > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - climbSpeed, true) != 59
                                    || velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + climbSpeed, false) > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + climbSpeed, true) != 59) {
                                entityY[spriteSlot] -= velocityY[spriteSlot];
                            }
                            // Once the whole frame has left the left edge, the entity re-enters
                            // just off the left edge at half the view height. It then heads for
                            // the left post unless it is chasing.
                            if (entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot)) < 0) {
                                entityX[spriteSlot] = -toFixed(getFrameWidth(spriteSlot));
                                entityY[spriteSlot] = toFixed(viewHeight / 2);
                                if (!chasing) {
                                    stayLeft = true;
                                }
                            }
                        }
                        break behavior;
                    }
                case 8:
                    velocityX[spriteSlot] = velocityX[0];
                    velocityY[spriteSlot] = velocityY[0];
                    break behavior;
                case 9:
                    {
                        velocityX[spriteSlot] = velocityX[0];
                        velocityY[spriteSlot] = velocityY[0];
                        // The offset is measured from the player plus this type's rest offset, so
                        // zero means sitting at the rest point.
                        int offsetX = entityX[spriteSlot] - toFixed(this.offsetX[entityTypes[spriteSlot]]) - entityX[0];
                        int offsetY = entityY[spriteSlot] - toFixed(this.offsetY[entityTypes[spriteSlot]]) - entityY[0];
                        short rangeX = toShort(20000);
                        short rangeY = toShort(15000);
                        short accel = toShort(5000);
                        // With no horizontal input it is pulled toward the rest point by accel per
                        // frame. With no dead zone, it stops only when the offset is exactly zero.
                        if (!finished && !keyRight) {
                            if (offsetX < 0) {
                                velocityX[spriteSlot] += accel;
                            } else if (offsetX > 0) {
                                velocityX[spriteSlot] -= accel;
                            }
                        } else if (finished && offsetX < rangeX) {
                            velocityX[spriteSlot] += accel;
                        } else if (keyRight && offsetX > -rangeX) {
                            velocityX[spriteSlot] -= accel;
                        }
                        if (!canScrollUp && !canScrollDown) {
                            if (offsetY < 0) {
                                velocityY[spriteSlot] += accel;
                                break behavior;
                            }
                            if (offsetY > 0) {
                                velocityY[spriteSlot] -= accel;
                            }
                            break behavior;
                        }
                        if (canScrollUp && offsetY < rangeY) {
                            velocityY[spriteSlot] += accel;
                            break behavior;
                        }
                        if (canScrollDown && offsetY > -rangeY) {
                            velocityY[spriteSlot] -= accel;
                        }
                        break behavior;
                    }
                case 16:
                    {
                        int amplitude = 5000;
                        if (entityTypes[spriteSlot] == 66) {
                            amplitude = 4000;
                        } else if (entityTypes[spriteSlot] == 16) {
                            amplitude = 3000;
                        }
                        // The first 64 marks follow a sine curve. After that the last vertical
                        // speed is fed through multiplyFixed with 1200 every frame, so the effect
                        // compounds.
                        if (routeMarks[spriteSlot] < 64) {
                            velocityY[spriteSlot] = (short) -toShort(scaledSin(amplitude, 2812, routeMarks[spriteSlot] + 32));
                        } else {
                            velocityY[spriteSlot] = (short) multiplyFixed(velocityY[spriteSlot], 1200);
                        }
                        frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                        break behavior;
                    }
                case 17:
                    {
                        int fastBase = -10000;
                        int midBase = -6000;
                        int slowBase = 3000;
                        // Each speed is its base plus a difficultyScale-weighted share of itself.
                        // slowBase is positive, so types other than 68 and 17 move in the opposite
                        // X direction.
                        int fastSpeed = fastBase + toPixel(fastBase * difficultyScale);
                        int midSpeed = midBase + toPixel(midBase * difficultyScale);
                        int slowSpeed = slowBase + toPixel(slowBase * difficultyScale);
                        if (entityTypes[spriteSlot] == 68) {
                            velocityX[spriteSlot] = toShort(fastSpeed);
                            break behavior;
                        }
                        if (entityTypes[spriteSlot] == 17) {
                            velocityX[spriteSlot] = toShort(midSpeed);
                            break behavior;
                        }
                        velocityX[spriteSlot] = toShort(slowSpeed);
                        break behavior;
                    }
                case 20:
                    velocityX[spriteSlot] = toShort(-9000);
                    // Health drops by one for every frame the entity's centre is on a tile that
                    // reads 1.
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) == 1) {
                        health[spriteSlot]--;
                    }
                    break behavior;
                case 21:
                    steerToward(spriteSlot, 0, toShort(4000), 4000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) == 1) {
                        health[spriteSlot]--;
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 22:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    if (routeMarks[spriteSlot] < 4) {
                        frameIndex[spriteSlot] = -1;
                    }
                    break behavior;
                case 23:
                    velocityX[spriteSlot] = toShort(10313);
                    break behavior;
                case 28:
                    velocityX[spriteSlot] = toShort(10000);
                    break behavior;
                case 29:
                    {
                        short startSpeed = toShort(2000);
                        short chaseSpeed = toShort(6000);
                        int turnRate = 15000;
                        int accelFactor = 1200;
                        if (routeMarks[spriteSlot] < 4) {
                            velocityX[spriteSlot] = startSpeed;
                            velocityY[spriteSlot] = startSpeed;
                            if (entityTypes[spriteSlot] == 29) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            // Every behaviour-29 entity still in its start phase clears both
                            // shared targets. Launching a new one makes any missile already homing
                            // search again.
                            cActiveAircraft = -1;
                            cActiveVehicle = -1;
                        } else if (routeMarks[spriteSlot] >= 4) {
                            // Type 29 uses cActiveAircraft; every other type with this behaviour
                            // uses cActiveVehicle. There is one shared target per group, not one
                            // per entity.
                            if (entityTypes[spriteSlot] == 29 && cActiveAircraft == -1
                                    || entityTypes[spriteSlot] == 30 && cActiveVehicle == -1) {
                                // The speed grows through multiplyFixed with accelFactor while it
                                // is below the chase speed scaled the same way. The target search
                                // starts once it reaches chaseSpeed.
                                if (velocityX[spriteSlot] < multiplyFixed(chaseSpeed, accelFactor)) {
                                    velocityX[spriteSlot] = (short) multiplyFixed(velocityX[spriteSlot], accelFactor);
                                }
                                velocityY[spriteSlot] = toShort(125);
                                if (entityTypes[spriteSlot] == 29) {
                                    velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                                }
                                // once at full speed, pick a hostile target in view
                                if (velocityX[spriteSlot] >= chaseSpeed) {
                                    int other = 0;
                                    while (other < 60) {
                                        // A candidate must be of kind 5 or 6 and alive. It must
                                        // also overlap the strip from this entity's x to one frame
                                        // width to the right, across the full view height, and not
                                        // already be the other group's target. If none qualifies,
                                        // the target stays -1 and the search repeats next frame.
                                        if (kinds[entityTypes[other]] != 5 && kinds[entityTypes[other]] != 6
                                                || !rectsOverlap(entityX[spriteSlot], 0,
                                                        entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot)),
                                                        toFixed(viewHeight), entityX[other] - halfWidth(other),
                                                        entityY[other] - halfHeight(other), entityX[other] + halfWidth(other),
                                                        entityY[other] + halfHeight(other))
                                                || health[other] <= 0 || other == cActiveAircraft || other == cActiveVehicle) {
                                            other++;
                                            continue;
                                        }
                                        if (entityTypes[spriteSlot] == 29) {
                                            cActiveAircraft = other;
                                            break;
                                        }
                                        cActiveVehicle = other;
                                        break;
                                    }
                                }
                            } else if (entityTypes[spriteSlot] == 29) {
                                // -2 means the target died. The missile stops steering, keeps its
                                // last velocity, and picks nothing new until a missile in its
                                // start phase resets the target to -1.
                                if (cActiveAircraft != -2) {
                                    if (health[cActiveAircraft] <= 0) {
                                        cActiveAircraft = -2;
                                    } else {
                                        steerToward(spriteSlot, cActiveAircraft, chaseSpeed, turnRate);
                                    }
                                }
                            } else if (cActiveVehicle != -2) {
                                if (health[cActiveVehicle] <= 0) {
                                    cActiveVehicle = -2;
                                } else {
                                    steerToward(spriteSlot, cActiveVehicle, chaseSpeed, turnRate);
                                }
                            }
                        }
                        // frameSet * framesPerSet shifts the heading frame into the current set of
                        // frames.
                        frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1 + frameSet * framesPerSet);
                        break behavior;
                    }
                case 31:
                    velocityX[spriteSlot] = toShort(16250);
                    break behavior;
                case 33:
                    velocityX[spriteSlot] = toShort(22500);
                    break behavior;
                case 34:
                    {
                        short step = toShort(16000);
                        int dirX = 1;
                        if (entityTypes[spriteSlot] == 62 || entityTypes[spriteSlot] == 63
                                || entityTypes[spriteSlot] == 64 || entityTypes[spriteSlot] == 65) {
                            dirX = -1;
                        }
                        int dirY = -1;
                        if (entityTypes[spriteSlot] == 58 || entityTypes[spriteSlot] == 59
                                || entityTypes[spriteSlot] == 64 || entityTypes[spriteSlot] == 65) {
                            dirY = 1;
                        }
                        // Negative marks leave last frame's velocity in place. Mark 32 sets health
                        // to 0.
                        if (routeMarks[spriteSlot] >= 0) {
                            if (routeMarks[spriteSlot] == 32) {
                                health[spriteSlot] = 0;
                            }
                            // The order of preference is: keep going along dirY, then dirX, then
                            // back along dirY, then back along dirX, else stand still. The first
                            // two are refused when the entity is currently moving the opposite
                            // way.
                            if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + step * dirY, false) == 0
                                    && velocityY[spriteSlot] != step * -dirY) {
                                velocityY[spriteSlot] = (short) (step * dirY);
                                freezeX = true;
                            } else if (getCollision(entityX[spriteSlot] - driftSpeed * 1000 + step * dirX, entityY[spriteSlot], false) == 0
                                    && velocityX[spriteSlot] * dirX + driftSpeed * 1000 >= 0) {
                                velocityY[spriteSlot] = 0;
                                velocityX[spriteSlot] = (short) (step * dirX);
                                applyFrictionX = true;
                            } else if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + step * -dirY, false) == 0) {
                                freezeX = true;
                                velocityY[spriteSlot] = (short) (step * -dirY);
                            } else if (getCollision(entityX[spriteSlot] - driftSpeed * 1000 - step * dirX, entityY[spriteSlot], false) == 0) {
                                velocityY[spriteSlot] = 0;
                                velocityX[spriteSlot] = (short) -(step * dirX);
                                applyFrictionX = true;
                            } else {
                                freezeX = true;
                                velocityY[spriteSlot] = 0;
                            }
                        }
                        break behavior;
                    }
                case 40:
                    freezeX = true;
                    break behavior;
                case 42:
                    velocityX[spriteSlot] = toShort(15000);
                    velocityY[spriteSlot] = toShort(-4500);
                    break behavior;
                case 43:
                    velocityX[spriteSlot] = toShort(15000);
                    velocityY[spriteSlot] = toShort(4500);
                    break behavior;
                case 44:
                    velocityY[spriteSlot] = toShort(-20000);
                    break behavior;
                case 45:
                    velocityY[spriteSlot] = toShort(20000);
                    break behavior;
                case 54:
                    velocityX[spriteSlot] = toShort(-10000);
                    break behavior;
                case 65:
                    {
                        short stepSpeed = toShort(2875);
                        int interval = 6;
                        if (routeMarks[spriteSlot] < 96) {
                            // The position is revised only every 6th mark. Between those marks the
                            // last choice carries on.
                            if (routeMarks[spriteSlot] % interval == 0) {
                                velocityX[spriteSlot] = (short) -toFixed(driftSpeed);
                                // It steps right while left of the player plus a third of the
                                // view. It steps left while right of the player plus half the
                                // view. In between it only drifts with the scroll.
                                if (entityX[spriteSlot] < entityX[0] + toFixed(cameraX / 3)) {
                                    // Each probe looks a full 6 steps ahead, so it refuses a move
                                    // that would reach a wall before the next revision.
                                    if (getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + stepSpeed * interval, entityY[spriteSlot], false) != 1) {
                                        velocityX[spriteSlot] = stepSpeed;
                                    }
                                } else if (entityX[spriteSlot] > entityX[0] + toFixed(cameraX / 2)
                                        && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - stepSpeed * interval, entityY[spriteSlot], false) != 1) {
                                    velocityX[spriteSlot] -= stepSpeed;
                                }
                            }
                            // The frame is stepped back by one whenever the entity is only
                            // drifting with the scroll.
                            if (velocityX[spriteSlot] == (short) -toFixed(driftSpeed)) {
                                frameIndex[spriteSlot]--;
                            }
                            if (frameIndex[spriteSlot] >= 17) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 100) {
                            freezeX = true;
                            frameIndex[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 108) {
                            frameIndex[spriteSlot] = 17;
                            if (entityX[0] < entityX[spriteSlot]) {
                                // In this phase entityLink holds a horizontal launch speed, not a
                                // slot index. Lines 616 to 620 pass it to spawnInSlot as the X
                                // speed of the thrown entity.
                                entityLink[spriteSlot] = toShort(-2000);
                                break behavior;
                            }
                            entityLink[spriteSlot] = toShort(1000);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 180) {
                            // The attack loops frames 18 to 27. Each time frame 27 is reached, one
                            // of types 16, 66 or 67 is thrown using the speed stored in
                            // entityLink.
                            if (frameIndex[spriteSlot] == 27) {
                                frameIndex[spriteSlot] = 18;
                                // nextInt() can be negative and % keeps that sign, so Math.abs is
                                // what limits the choice to 0, 1 or 2.
                                int roll = Math.abs(random.nextInt() % 3);
                                if (roll == 0) {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 16, -1);
                                } else if (roll == 1) {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 66, -1);
                                } else {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 67, -1);
                                }
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 188) {
                            frameIndex[spriteSlot] = 17;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 192) {
                            frameIndex[spriteSlot] = 0;
                            break behavior;
                        }
                        // At mark 192 the whole routine starts again from mark 0.
                        routeMarks[spriteSlot] = 0;
                        break behavior;
                    }
                case 66:
                    {
                        short leftStep = toShort(-938);
                        short rightStep = toShort(1563);
                        short walkStep;
                        if (!facingRight[spriteSlot]) {
                            walkStep = leftStep;
                        } else {
                            walkStep = rightStep;
                        }
                        int maxDrop = 6000;
                        velocityX[spriteSlot] = (short) -(driftSpeed * 1000);
                        if (routeMarks[spriteSlot] == 0) {
                            short drop;
                            // The downward probe tries 1000, 2000 and so on up to maxDrop, at a
                            // third of the frame width either side of centre. Example: ground at
                            // 3000 gives a fall speed of 3000 and the phase moves on. Ground found
                            // only at exactly maxDrop still counts as falling, so the mark is
                            // held.
                            for (drop = 1000; drop <= maxDrop
                                    && (getCollision(entityX[spriteSlot] - toFixed(getFrameWidth(spriteSlot) / 3), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1
                                    && getCollision(entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot) / 3), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1); drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] >= 5) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 1) {
                            frameIndex[spriteSlot] = 17;
                            velocityY[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 2) {
                            int dir = -1;
                            if (facingRight[spriteSlot]) {
                                dir = 1;
                            }
                            // The wall probe sits a third of the frame height below centre. The
                            // floor probe looks toFixed(16) lower again. A wall ahead sets mark 3,
                            // and a missing floor sets mark 4.
                            if (getCollision(entityX[spriteSlot] + dir * halfWidth(spriteSlot) + walkStep, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3), false) == 1) {
                                routeMarks[spriteSlot] = 3;
                            } else if (getCollision(entityX[spriteSlot] + dir * halfWidth(spriteSlot) + walkStep, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3) + toFixed(16), false) == 0) {
                                routeMarks[spriteSlot] = 4;
                            } else {
                                velocityX[spriteSlot] += walkStep;
                                routeMarks[spriteSlot]--;
                                if (frameIndex[spriteSlot] >= 17) {
                                    frameIndex[spriteSlot] = 5;
                                }
                            }
                            velocityY[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 4) {
                            velocityY[spriteSlot] = 0;
                            frameIndex[spriteSlot] = 18;
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] >= 5 && routeMarks[spriteSlot] < 7) {
                            frameIndex[spriteSlot] = 16;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] >= 7 && routeMarks[spriteSlot] < 30) {
                            velocityX[spriteSlot] += walkStep * 2;
                            // Marks 7 to 29 are a jump. The step is doubled, the vertical speed
                            // follows a sine, and mark 30 wraps to -1.
                            velocityY[spriteSlot] = (short) -scaledSin(2000, 16000, routeMarks[spriteSlot] - 7);
                            if (frameIndex[spriteSlot] >= 5) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 30) {
                            routeMarks[spriteSlot] = -1;
                        }
                        break behavior;
                    }
                case 67:
                    if (entityTypes[spriteSlot] == 83) {
                        velocityX[spriteSlot] = toShort(-3125);
                        // Only types 83 and 94 are steered here, and type 94 only from mark 8 on.
                        // Other types keep their previous velocity.
                        velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, (int) routeMarks[spriteSlot]));
                    } else if (entityTypes[spriteSlot] == 94 && routeMarks[spriteSlot] >= toShort(8)) {
                        velocityX[spriteSlot] = toShort(-3125);
                        velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, routeMarks[spriteSlot] - toShort(8)));
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 68:
                    {
                        short chaseX = toShort(1500);
                        short chaseY = toShort(2000);
                        if (routeMarks[spriteSlot] == 0) {
                            // The chase direction is chosen only at mark 0, and mark 64 wraps to
                            // -1, so the heading is refreshed once per cycle. Level 4 skips the
                            // scroll drift.
                            if (phase != 4) {
                                applyFrictionX = true;
                            }
                            if (entityX[0] < entityX[spriteSlot]) {
                                velocityX[spriteSlot] = (short) -chaseX;
                            } else {
                                velocityX[spriteSlot] = chaseX;
                            }
                            if (entityY[0] < entityY[spriteSlot]) {
                                velocityY[spriteSlot] = (short) -chaseY;
                            } else {
                                velocityY[spriteSlot] = chaseY;
                            }
                        }
                        // Hitting a wall moves the entity back by one chase step instead of
                        // changing its velocity.
                        if (velocityX[spriteSlot] < 0 && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - chaseX, entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] += chaseX;
                        } else if (velocityX[spriteSlot] > 0 && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + chaseX, entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] -= chaseX;
                        }
                        if (velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - chaseY, false) > 0) {
                            entityY[spriteSlot] += chaseY;
                        } else if (velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + chaseY, false) > 0) {
                            entityY[spriteSlot] -= chaseY;
                        }
                        if (routeMarks[spriteSlot] == 64) {
                            routeMarks[spriteSlot] = -1;
                        }
                        break behavior;
                    }
                case 69:
                    // Type 125 keeps its previous velocity for its first 8 marks.
                    if (entityTypes[spriteSlot] == 125 && routeMarks[spriteSlot] < 8) {
                        break behavior;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-1875);
                    break behavior;
                case 70:
                    velocityX[spriteSlot] = toShort(-3125);
                    velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, routeMarks[spriteSlot] + 8));
                    break behavior;
                case 72:
                    {
                        freezeX = true;
                        // The frame is picked by the dominant axis toward the player. Horizontal
                        // gives 1 when the player is to the right and -1 when to the left, and
                        // vertical always gives 0.
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 73:
                    {
                        short minRange = toShort(48);
                        short innerMin = toShort(80);
                        short innerMax = toShort(128);
                        short maxRange = toShort(160);
                        short retreatSpeed = toShort(2000);
                        short diveSpeed = toShort(2700);
                        short approachSpeed = toShort(1500);
                        // Marks 0 and 16 run the approach. Marks 1 to 14 home vertically, and they
                        // jump to 31 once within one pixel of the player's Y. Marks 15 and 31 wrap
                        // to -1. Marks from 32 on are the attack.
                        if (routeMarks[spriteSlot] != 0 && routeMarks[spriteSlot] != 16) {
                            if (routeMarks[spriteSlot] < 32) {
                                if (routeMarks[spriteSlot] != 15 && routeMarks[spriteSlot] != 31) {
                                    if (routeMarks[spriteSlot] < 15) {
                                        int distance = toPixel(entityY[spriteSlot] - entityY[0]);
                                        if (distance >= -1 && distance <= 1) {
                                            velocityX[spriteSlot] = 0;
                                            velocityY[spriteSlot] = 0;
                                            routeMarks[spriteSlot] = 31;
                                        }
                                    }
                                } else {
                                    routeMarks[spriteSlot] = -1;
                                }
                            } else if (routeMarks[spriteSlot] >= 32) {
                                // During the attack it moves right for ticks 2 to 7 and left for
                                // ticks 8 to 13. At tick 2 it fires types 18 and 19. Tick 15 hands
                                // back to mark 15, which wraps to -1.
                                int attackTick = routeMarks[spriteSlot] - 32;
                                velocityY[spriteSlot] = 0;
                                if (attackTick >= 2 && attackTick <= 13) {
                                    if (attackTick > 1 && attackTick < 8) {
                                        if (attackTick == 2) {
                                            // On difficulty 0 or below, an entity whose link is
                                            // still -1 fires nothing on its first attack. The link
                                            // is marked -2 instead, so every later attack fires
                                            // both shots.
                                            if (entityLink[spriteSlot] == -1 && level3 <= 0) {
                                                entityLink[spriteSlot] = -2;
                                            } else {
                                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -6000, 0, 18, -1);
                                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 0, 0, 19, -1);
                                            }
                                        }
                                        velocityX[spriteSlot] = toShort(2000);
                                    } else if (attackTick > 7 && attackTick < 14) {
                                        velocityX[spriteSlot] = toShort(-2000);
                                    }
                                } else {
                                    velocityX[spriteSlot] = 0;
                                    if (attackTick == 15) {
                                        routeMarks[spriteSlot] = 15;
                                    }
                                }
                            }
                        } else {
                            int distance = toPixel(entityX[spriteSlot] - entityX[0]);
                            // Distances are in pixels. Between 48 and 160 it closes in. Between 80
                            // and 128 it stops horizontally and dives toward the player's Y at the
                            // faster speed. Outside 48 to 160 it backs off or approaches
                            // horizontally only.
                            if (distance >= minRange && distance <= maxRange) {
                                if (distance >= innerMin && distance <= innerMax) {
                                    velocityX[spriteSlot] = 0;
                                    if (entityY[spriteSlot] < entityY[0]) {
                                        velocityY[spriteSlot] = diveSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) -diveSpeed;
                                    }
                                } else {
                                    if (distance < innerMin) {
                                        velocityX[spriteSlot] = approachSpeed;
                                    } else {
                                        velocityX[spriteSlot] = (short) -approachSpeed;
                                    }
                                    if (entityY[spriteSlot] < entityY[0]) {
                                        velocityY[spriteSlot] = approachSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) -approachSpeed;
                                    }
                                }
                            } else {
                                velocityY[spriteSlot] = 0;
                                if (distance < minRange) {
                                    velocityX[spriteSlot] = retreatSpeed;
                                } else {
                                    velocityX[spriteSlot] = (short) -retreatSpeed;
                                }
                            }
                        }
                        // Blocked steps are undone on each axis separately, so it slides along
                        // walls.
                        if (velocityX[spriteSlot] < 0 && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) > 0
                                || velocityX[spriteSlot] > 0 && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] -= velocityX[spriteSlot];
                        }
                        if (velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                || velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                            entityY[spriteSlot] -= velocityY[spriteSlot];
                        }
                        frameIndex[spriteSlot] = 2;
                        if (velocityY[spriteSlot] < 0) {
                            frameIndex[spriteSlot] = 1;
                        } else if (velocityY[spriteSlot] > 0) {
                            frameIndex[spriteSlot] = 0;
                        }
                        // The horizontal frame choice overrides the vertical one made just above.
                        if (velocityX[spriteSlot] < 0) {
                            frameIndex[spriteSlot] = 1;
                            break behavior;
                        }
                        if (velocityX[spriteSlot] > 0) {
                            frameIndex[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 74:
                    {
                        int phaseStart = 0;
                        int landEnd = 1;
                        int idleEnd = 3;
                        int waitEnd = 35;
                        int restEnd = 71;
                        int riseEnd = 103;
                        int hoverEnd = 135;
                        int runEnd = 199;
                        int pauseEnd = 231;
                        int landAgainEnd = 232;
                        int crouchEnd = 234;
                        int idleFrame = 0;
                        int crouchFrame = 1;
                        int walkFrame = 2;
                        velocityX[spriteSlot] = 0;
                        applyFrictionX = true;
                        velocityY[spriteSlot] = 0;
                        // Before mark 1 it drops onto ground, probing up to 2000 below. Ground
                        // found exactly at 2000 still counts as falling, and the mark is held.
                        if (routeMarks[spriteSlot] < landEnd) {
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1; drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < idleEnd) {
                            frameIndex[spriteSlot] = (byte) (crouchFrame - 1);
                        } else if (routeMarks[spriteSlot] < waitEnd) {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        } else if (routeMarks[spriteSlot] < restEnd) {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        } else if (routeMarks[spriteSlot] < riseEnd) {
                            velocityY[spriteSlot] = toShort(-2000);
                            velocityX[spriteSlot] += 1000;
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < hoverEnd) {
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < runEnd) {
                            velocityX[spriteSlot] += toShort(3000);
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < pauseEnd) {
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < landAgainEnd) {
                            velocityX[spriteSlot] += toShort(2000);
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1; drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < crouchEnd) {
                            frameIndex[spriteSlot] = (byte) (crouchFrame - 1);
                        } else {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        }
                        // The volley also fires at mark 0. It sends one type-21 shot, with up to
                        // three more as difficulty or bonusDifficulty passes 0, 1 and 2, for four
                        // shots at most.
                        if (routeMarks[spriteSlot] % 80 == 0) {
                            spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -1, 0, 21, -1);
                            if (level3 > 0 || powerLevel > 0) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -1, -1, 21, -1);
                            }
                            if (level3 > 1 || powerLevel > 1) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 0, -1, 21, -1);
                            }
                            if (level3 > 2 || powerLevel > 2) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 1, -1, 21, -1);
                            }
                        }
                        // fireInterval is used as a modulus below. Difficulty 9 makes it zero and
                        // the % throws ArithmeticException, so difficulty must stay below 9.
                        int fireInterval = 9 - level3;
                        toShort(toFixed(-9 - level3));
                        // It fires only when the player is to its left and vertically between two
                        // half-heights above and half a half-height below its centre.
                        if (routeMarks[spriteSlot] % fireInterval == 0 && entityX[0] < entityX[spriteSlot]
                                && entityY[0] > entityY[spriteSlot] - halfHeight(spriteSlot) * 2
                                && entityY[0] < entityY[spriteSlot] + halfHeight(spriteSlot) / 2) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 20);
                        }
                        break behavior;
                    }
                case 75:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-625);
                    break behavior;
                case 76:
                    {
                        // Types 186 and 187 take 6 sub-steps per frame instead of 4.
                        int steps = 4;
                        short baseSpeed = 0;
                        if (!busy) {
                            baseSpeed = (short) (-driftSpeed * 250);
                        }
                        int probe = toFixed(41);
                        if (entityTypes[spriteSlot] == 186 || entityTypes[spriteSlot] == 187) {
                            steps = 6;
                        }
                        int turnSpeed = 1000;
                        // The starting heading is set at mark 0 by type. Types 92, 175 and 187 go
                        // left; 176, 177 and 186 go right; 178, 179, 180, 185, 200 and 201 go
                        // down; all others go up.
                        if (routeMarks[spriteSlot] == 0) {
                            velocityX[spriteSlot] = baseSpeed;
                            if (entityTypes[spriteSlot] != 92 && entityTypes[spriteSlot] != 175 && entityTypes[spriteSlot] != 187) {
                                if (entityTypes[spriteSlot] != 176 && entityTypes[spriteSlot] != 177 && entityTypes[spriteSlot] != 186) {
                                    if (entityTypes[spriteSlot] != 178 && entityTypes[spriteSlot] != 179 && entityTypes[spriteSlot] != 185
                                            && entityTypes[spriteSlot] != 180 && entityTypes[spriteSlot] != 200 && entityTypes[spriteSlot] != 201) {
                                        velocityY[spriteSlot] = (short) -turnSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) turnSpeed;
                                    }
                                } else {
                                    velocityX[spriteSlot] += turnSpeed;
                                }
                            } else {
                                velocityX[spriteSlot] -= turnSpeed;
                            }
                        }
                        // Reversed types turn the other way at corners, so they crawl around walls
                        // in the opposite sense.
                        boolean reversed = false;
                        if (entityTypes[spriteSlot] == 175 || entityTypes[spriteSlot] == 176 || entityTypes[spriteSlot] == 178
                                || entityTypes[spriteSlot] == 179 || entityTypes[spriteSlot] == 185 || entityTypes[spriteSlot] == 181
                                || entityTypes[spriteSlot] == 182 || entityTypes[spriteSlot] == 200) {
                            reversed = true;
                        }
                        // crawl along the walls, turning at corners
                        for (int step = 0; step < steps; step++) {
                            if (reversed && velocityX[spriteSlot] < baseSpeed
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - probe + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0
                                    || !reversed && velocityX[spriteSlot] > baseSpeed
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0) {
                                velocityX[spriteSlot] = baseSpeed;
                                velocityY[spriteSlot] = (short) -turnSpeed;
                            } else if (reversed && velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || !reversed && velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                                velocityX[spriteSlot] = (short) (baseSpeed - turnSpeed);
                                velocityY[spriteSlot] = 0;
                            } else if (reversed && velocityX[spriteSlot] > baseSpeed
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0
                                    || !reversed && velocityX[spriteSlot] < baseSpeed
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - probe + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0) {
                                velocityX[spriteSlot] = baseSpeed;
                                velocityY[spriteSlot] = (short) turnSpeed;
                            } else if (reversed && velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || !reversed && velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                                velocityX[spriteSlot] = (short) (baseSpeed + turnSpeed);
                                velocityY[spriteSlot] = 0;
                            }
                            // A type-199 entity linked to this slot is moved in step with it. Slot
                            // 0 is never accepted as that follower.
                            int follower = 0;
                            for (int other = 0; other < 60; other++) {
                                if (entityTypes[other] == 199 && entityLink[other] == spriteSlot) {
                                    follower = other;
                                    break;
                                }
                            }
                            if (follower > 0) {
                                velocityX[follower] = velocityX[spriteSlot];
                                velocityY[follower] = velocityY[spriteSlot];
                            }
                            // Only the first steps - 1 sub-steps are applied here. The last one is
                            // left set in the velocity, so the normal per-frame movement supplies
                            // it.
                            if (step < steps - 1) {
                                entityX[spriteSlot] += velocityX[spriteSlot];
                                entityY[spriteSlot] += velocityY[spriteSlot];
                                if (follower > 0) {
                                    entityX[follower] += velocityX[spriteSlot];
                                    entityY[follower] += velocityY[spriteSlot];
                                }
                            }
                        }
                        break behavior;
                    }
                case 77:
                    velocityX[spriteSlot] = 0;
                    applyFrictionX = true;
                    // velocityX is still 0 at this point, so the probe tests the cell right at the
                    // entity's right edge.
                    if (getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) == 0) {
                        velocityX[spriteSlot] = 1500;
                    }
                    break behavior;
                case 81:
                    {
                        if (!offscreenKill[spriteSlot] && entityTypes[spriteSlot] == 250) {
                            facingRight[spriteSlot] = true;
                        }
                        applyFrictionX = true;
                        velocityX[spriteSlot] = 0;
                        short walkStep = toShort(675);
                        short jumpStep = toShort(1250);
                        // Marks 0 and up are a jump arc. Touching a surface in the direction of
                        // vertical travel ends it at mark -2, the walk state.
                        if (routeMarks[spriteSlot] >= 0) {
                            if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= jumpStep;
                            } else {
                                velocityX[spriteSlot] += jumpStep;
                            }
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 8000, (int) routeMarks[spriteSlot]));
                            if (velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - velocityY[spriteSlot], false) > 0) {
                                velocityY[spriteSlot] = 0;
                                routeMarks[spriteSlot] = -2;
                            }
                            if (frameIndex[spriteSlot] != 12) {
                                frameIndex[spriteSlot] = 12;
                            }
                            break behavior;
                        }
                        // Mark -1 is falling. Ground within 1000 sets mark -3, which plays the
                        // tail of the hop and then restarts the jump at mark 25.
                        if (routeMarks[spriteSlot] == -1) {
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop
                                    && (getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1); drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                                routeMarks[spriteSlot] = -3;
                            }
                            if (frameIndex[spriteSlot] != 12) {
                                frameIndex[spriteSlot] = 12;
                            }
                            break behavior;
                        }
                        // Mark -2 walks and steps back each frame to stay there. A wall ahead
                        // turns it around, and a missing floor ahead keeps its heading. Either one
                        // sets mark -10, and the decrement below makes it -11.
                        if (routeMarks[spriteSlot] == -2) {
                            int unusedMark = 0;
                            int probeX;
                            if (!facingRight[spriteSlot]) {
                                probeX = entityX[spriteSlot] - halfWidth(spriteSlot) - walkStep;
                            } else {
                                probeX = entityX[spriteSlot] + halfWidth(spriteSlot) + walkStep;
                            }
                            if (getCollision(probeX, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3), false) == 1) {
                                if (!facingRight[spriteSlot]) {
                                    facingRight[spriteSlot] = true;
                                } else {
                                    facingRight[spriteSlot] = false;
                                }
                                routeMarks[spriteSlot] = -10;
                            } else if (getCollision(probeX, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3) + toFixed(16), false) == 0) {
                                routeMarks[spriteSlot] = -10;
                            } else if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= walkStep;
                            } else {
                                velocityX[spriteSlot] += walkStep;
                            }
                            velocityY[spriteSlot] = 0;
                            routeMarks[spriteSlot]--;
                            if (frameIndex[spriteSlot] >= 11) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        // Marks -9 to -3 are a short hop with three frame bands. Mark -3 then
                        // starts a new jump arc at mark 25.
                        if (routeMarks[spriteSlot] >= -9 && routeMarks[spriteSlot] <= -3) {
                            if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= jumpStep;
                            } else {
                                velocityX[spriteSlot] += jumpStep;
                            }
                            velocityY[spriteSlot] = -1000;
                            if (routeMarks[spriteSlot] < -7) {
                                frameIndex[spriteSlot] = 13;
                            } else if (routeMarks[spriteSlot] < -5) {
                                frameIndex[spriteSlot] = 11;
                            } else {
                                frameIndex[spriteSlot] = 12;
                            }
                            if (routeMarks[spriteSlot] == -3) {
                                routeMarks[spriteSlot] = 25;
                            }
                        }
                        break behavior;
                    }
                case 82:
                    if (routeMarks[spriteSlot] == 0) {
                        // Types 98, 100, 102, 104 and 106 start at mark -9 as a delay, and the
                        // others start at mark 1.
                        if (entityTypes[spriteSlot] != 98 && entityTypes[spriteSlot] != 100 && entityTypes[spriteSlot] != 102
                                && entityTypes[spriteSlot] != 104 && entityTypes[spriteSlot] != 106) {
                            routeMarks[spriteSlot] = 1;
                        } else {
                            routeMarks[spriteSlot] = toShort(-9);
                        }
                    }
                    // Mark -1 jumps straight to 1, so a delayed entity never comes back through 0
                    // and gets its start mark reassigned.
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = 1;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    if (routeMarks[spriteSlot] > 0) {
                        if (routeMarks[spriteSlot] < 16) {
                            velocityY[spriteSlot] = toShort(4000);
                        } else if (routeMarks[spriteSlot] < 36) {
                            velocityX[spriteSlot] -= toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 16));
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] + 4));
                        } else {
                            velocityX[spriteSlot] -= toShort(4000);
                            velocityY[spriteSlot] = 0;
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 93:
                    // Type 108 starts after a delay at mark -9. Type 109 starts at once. Mark -1
                    // also skips 0 for the same reason as in behaviour 82.
                    if (routeMarks[spriteSlot] == 0 && entityTypes[spriteSlot] == 108) {
                        routeMarks[spriteSlot] = toShort(-9);
                    }
                    if (routeMarks[spriteSlot] == -1 || entityTypes[spriteSlot] == 109 && routeMarks[spriteSlot] == 0) {
                        routeMarks[spriteSlot] = 1;
                    }
                    if (routeMarks[spriteSlot] > 0) {
                        applyFrictionX = true;
                        velocityX[spriteSlot] = 0;
                        velocityX[spriteSlot] -= toShort(2500);
                        if (routeMarks[spriteSlot] < toShort(37)) {
                            velocityY[spriteSlot] = toShort(-2000);
                        } else if (routeMarks[spriteSlot] < toShort(63)) {
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] + 37));
                        } else {
                            velocityY[spriteSlot] = toShort(4000);
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 94:
                    {
                        short sinkSpeed = toShort(-4000);
                        short riseStart = toShort(128);
                        // The vertical phases after riseStart last 24, 20, 24 and 64 marks. After
                        // the last one the entity is moved off the left side.
                        int riseEnd = toShort(128) + 24;
                        int sinkEnd = toShort(128) + 24 + 20;
                        int secondRiseEnd = toShort(128) + 24 + 20 + 24;
                        int glideEnd = toShort(128) + 24 + 20 + 24 + 64;
                        velocityX[spriteSlot] = 0;
                        velocityY[spriteSlot] = 0;
                        // A hurt entity gets no path speed and only drifts with the scroll.
                        if (!hurt[spriteSlot]) {
                            if (routeMarks[spriteSlot] >= riseStart) {
                                if (routeMarks[spriteSlot] < riseEnd) {
                                    velocityY[spriteSlot] = toShort(-scaledSin(4000, 2800, routeMarks[spriteSlot] - riseStart));
                                } else if (routeMarks[spriteSlot] < sinkEnd) {
                                    velocityY[spriteSlot] = sinkSpeed;
                                } else if (routeMarks[spriteSlot] < secondRiseEnd) {
                                    velocityY[spriteSlot] = toShort(-scaledSin(4000, 2800, routeMarks[spriteSlot] - riseEnd));
                                } else if (routeMarks[spriteSlot] < glideEnd) {
                                    velocityY[spriteSlot] = (short) (sinkSpeed / 2);
                                } else {
                                    entityX[spriteSlot] = 0 - screenWidth;
                                }
                            }
                            // The horizontal speed is derived from the vertical one. Types 111 and
                            // 113 mirror X, and types 112 and 113 mirror Y.
                            velocityX[spriteSlot] -= multiplyFixed(488, velocityY[spriteSlot]);
                            if (entityTypes[spriteSlot] == 111 || entityTypes[spriteSlot] == 113) {
                                velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                            }
                            if (entityTypes[spriteSlot] == 113 || entityTypes[spriteSlot] == 112) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                        }
                        velocityX[spriteSlot] += (short) -(driftSpeed * 1000);
                        break behavior;
                    }
                case 98:
                    {
                        // phase grows by 3 for every 16 marks, with integer division. The launch
                        // marks per type are therefore 11 for fireAt 2, 48 for 9, 75 for 14, 96
                        // for 18 and 112 for 21. The default fireAt 99 needs mark 528.
                        int phase = 3 * routeMarks[spriteSlot] / 16;
                        int fireAt = 99;
                        switch (entityTypes[spriteSlot]) {
                            case 115:
                                fireAt = 2;
                                break;
                            case 165:
                                fireAt = 9;
                                break;
                            case 166:
                                fireAt = 14;
                                break;
                            case 167:
                                fireAt = 18;
                                break;
                            case 168:
                                fireAt = 21;
                                break;
                            default:
                                break;
                        }
                        // Mark 999 is set at launch. From then on every frame exits here, so the
                        // launch velocity is kept as is and no drift is subtracted.
                        if (routeMarks[spriteSlot] >= 999) {
                            break behavior;
                        }
                        // launch once towards the player
                        if (phase >= fireAt && level3 > 0) {
                            int dy = entityY[0] - entityY[spriteSlot];
                            int dx = entityX[0] - entityX[spriteSlot];
                            // A zero dx would make the division below fail, so it is nudged to 1.
                            // A target exactly above or below then gives the steepest angle
                            // arcTangent receives.
                            if (dx == 0) {
                                dx++;
                            }
                            // 1000 * dy is computed in int, so |dy| must stay under about 2147483
                            // units to avoid overflow. Only the magnitude goes in; the signs are
                            // restored just below from the relative positions.
                            int angle = atanDegrees(Math.abs(1000 * dy / dx));
                            int baseX = 5000;
                            int baseY = 7500;
                            int speedX = baseX / 2 + toPixel(baseX / 2 * difficultyScale);
                            int speedY = baseY / 2 + toPixel(baseY / 2 * difficultyScale);
                            int vx = toShort(multiplyFixed(cosine(angle), speedX));
                            int vy = toShort(multiplyFixed(sine(angle), speedY));
                            if (entityX[0] < entityX[spriteSlot]) {
                                vx = -vx;
                            }
                            if (entityY[0] < entityY[spriteSlot]) {
                                vy = -vy;
                            }
                            velocityX[spriteSlot] = (short) vx;
                            velocityY[spriteSlot] = (short) vy;
                            routeMarks[spriteSlot] = 999;
                            break behavior;
                        }
                        applyFrictionX = true;
                        velocityX[spriteSlot] = toShort(-1875);
                        velocityY[spriteSlot] = toShort(-scaledSin(800, 7000, (int) routeMarks[spriteSlot]));
                        break behavior;
                    }
                case 100:
                    freezeX = true;
                    // The frame is pinned for the first 48 marks, while the entity rises for type
                    // 116 or sinks for other types during marks 32 to 47.
                    if (routeMarks[spriteSlot] < 32) {
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < 48) {
                        if (entityTypes[spriteSlot] == 116) {
                            velocityY[spriteSlot] = toShort(-1000);
                        } else {
                            velocityY[spriteSlot] = toShort(1000);
                        }
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    // Until mark 128 the animation is kept from reaching its last frame. After
                    // that it runs backwards two frames at a time.
                    if (routeMarks[spriteSlot] < 128) {
                        velocityY[spriteSlot] = 0;
                        if (frameIndex[spriteSlot] == frameTable[animIndex[entityTypes[spriteSlot]]].length - 1) {
                            frameIndex[spriteSlot]--;
                        }
                        break behavior;
                    }
                    if (frameIndex[spriteSlot] > 1) {
                        frameIndex[spriteSlot] -= 2;
                        break behavior;
                    }
                    frameIndex[spriteSlot] = -1;
                    break behavior;
                case 101:
                    {
                        // Phase lengths are 96 marks of waiting and 32 of rising, then two arcs
                        // whose length comes from the stride tables, then 16 of landing and 64 of
                        // wandering.
                        short waitEnd = toShort(96);
                        short riseEnd = (short) (waitEnd + 32);
                        short arcEnd = (short) (riseEnd + (short) (colStride[0] * 3));
                        short curveEnd = (short) (arcEnd + (short) rowStride[2]);
                        short landEnd = (short) (curveEnd + 16);
                        int wanderTicks = 64;
                        short wanderEnd = (short) (landEnd + wanderTicks);
                        if (routeMarks[spriteSlot] < waitEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < riseEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = toShort(-5000);
                            // Being hurt during the rise or either arc skips straight to curveEnd,
                            // the start of the landing pause.
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            // Types above 118 mirror the vertical motion.
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < arcEnd) {
                            applyFrictionX = true;
                            setVelocity(0, 4, routeMarks[spriteSlot] - riseEnd, false, spriteSlot);
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < curveEnd) {
                            applyFrictionX = true;
                            setVelocity(2, 6, routeMarks[spriteSlot] - arcEnd, true, spriteSlot);
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < landEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = 0;
                            if (frameIndex[spriteSlot] <= 7) {
                                frameIndex[spriteSlot] = 8;
                            }
                            if (hurt[spriteSlot]) {
                                // Health rises by one for every landing-phase frame in which hurt
                                // is set.
                                health[spriteSlot]++;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] <= wanderEnd) {
                            applyFrictionX = false;
                            // Reaching wanderEnd rewinds to just before landEnd, so a fresh random
                            // drift is drawn and the wander repeats forever.
                            if (routeMarks[spriteSlot] == wanderEnd) {
                                routeMarks[spriteSlot] = (short) (landEnd - 1);
                            }
                            if (frameIndex[spriteSlot] == 35) {
                                frameIndex[spriteSlot] = 23;
                            }
                            // A vertical speed of exactly 8000 marks the hurt fall. It continues
                            // until the entity is within 8000 units of the view bottom, and then
                            // the wander restarts at landEnd - 1.
                            if (velocityY[spriteSlot] == 8000) {
                                frameIndex[spriteSlot] = 23;
                                if (entityY[spriteSlot] > toFixed(viewHeight) - 8000) {
                                    routeMarks[spriteSlot] = (short) (landEnd - 1);
                                    velocityY[spriteSlot] = 0;
                                }
                            } else if (hurt[spriteSlot]) {
                                velocityX[spriteSlot] = 0;
                                velocityY[spriteSlot] = 8000;
                            } else if (routeMarks[spriteSlot] == landEnd) {
                                // pick a random drift that stays on screen for the whole wander
                                do {
                                    // nextInt() % 3250 yields -3249 to 3249 before toShort, so
                                    // both directions are possible.
                                    velocityX[spriteSlot] = toShort(random.nextInt() % 3250);
                                } while (entityX[spriteSlot] + velocityX[spriteSlot] * wanderTicks - toFixed(getFrameWidth(spriteSlot)) < 0
                                        || entityX[spriteSlot] + velocityX[spriteSlot] * wanderTicks + toFixed(getFrameWidth(spriteSlot)) > toFixed(screenWidth));
                                do {
                                    velocityY[spriteSlot] = toShort(random.nextInt() % 2000);
                                } while (entityY[spriteSlot] + velocityY[spriteSlot] * wanderTicks - toFixed(getFrameHeight(spriteSlot)) < 0
                                        || entityY[spriteSlot] + velocityY[spriteSlot] * wanderTicks + toFixed(getFrameHeight(spriteSlot)) > toFixed(viewHeight));
                            }
                        }
                        break behavior;
                    }
                case 106:
                    applyFrictionX = true;
                    // The X and Y sines are 48 marks apart, which traces a loop.
                    velocityY[spriteSlot] = toShort(scaledSin(2800, 1882, (int) routeMarks[spriteSlot]));
                    velocityX[spriteSlot] = toShort(scaledSin(3000, 1882, routeMarks[spriteSlot] + 48));
                    // Each link records the chain origin and is moved out by toFixed(16) per link
                    // still due. chainRemaining counts down, and at mark 16 the next link spawns
                    // only while it is above 0.
                    if (routeMarks[spriteSlot] == 0) {
                        animTick = entityX[spriteSlot];
                        deathCounter = entityY[spriteSlot];
                        entityX[spriteSlot] += toFixed(16) * chainRemaining;
                        chainRemaining--;
                    }
                    if (routeMarks[spriteSlot] == 16 && chainRemaining > 0) {
                        spawnSprite(animTick - toFixed(toShort(64)), deathCounter, entityTypes[spriteSlot]);
                    }
                    break behavior;
                case 107:
                    applyFrictionX = true;
                    // It moves left until the top-left or bottom-left corner touches a tile that
                    // reads 1. Then type 123 climbs and every other type descends.
                    if (getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] - halfHeight(spriteSlot), false) != 1
                            && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot), false) != 1) {
                        velocityY[spriteSlot] = 0;
                        velocityX[spriteSlot] = toShort(-1250);
                        break behavior;
                    }
                    velocityX[spriteSlot] = 0;
                    if (entityTypes[spriteSlot] == 123) {
                        velocityY[spriteSlot] = toShort(-2000);
                        break behavior;
                    }
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                // Behaviours 108 to 121 are fixed headings stepping clockwise from straight up.
                // There are 14 in all, with no purely horizontal one. The magnitudes before
                // toShort lie between 4500 and about 4950.
                case 108:
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(-4500);
                    break behavior;
                case 109:
                    velocityX[spriteSlot] = toShort(1750);
                    velocityY[spriteSlot] = toShort(-4250);
                    break behavior;
                case 110:
                    velocityX[spriteSlot] = toShort(3500);
                    velocityY[spriteSlot] = toShort(-3500);
                    break behavior;
                case 111:
                    velocityX[spriteSlot] = toShort(4500);
                    velocityY[spriteSlot] = toShort(-2000);
                    break behavior;
                case 112:
                    velocityX[spriteSlot] = toShort(4500);
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                case 113:
                    velocityX[spriteSlot] = toShort(3500);
                    velocityY[spriteSlot] = toShort(3500);
                    break behavior;
                case 114:
                    velocityX[spriteSlot] = toShort(1750);
                    velocityY[spriteSlot] = toShort(4250);
                    break behavior;
                case 115:
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(4500);
                    break behavior;
                case 116:
                    velocityX[spriteSlot] = toShort(-1750);
                    velocityY[spriteSlot] = toShort(4250);
                    break behavior;
                case 117:
                    velocityX[spriteSlot] = toShort(-3500);
                    velocityY[spriteSlot] = toShort(3500);
                    break behavior;
                case 118:
                    velocityX[spriteSlot] = toShort(-4500);
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                case 119:
                    velocityX[spriteSlot] = toShort(-4500);
                    velocityY[spriteSlot] = toShort(-2000);
                    break behavior;
                case 120:
                    velocityX[spriteSlot] = toShort(-3500);
                    velocityY[spriteSlot] = toShort(-3500);
                    break behavior;
                case 121:
                    velocityX[spriteSlot] = toShort(-1750);
                    velocityY[spriteSlot] = toShort(-4250);
                    break behavior;
                case 153:
                    {
                        short speed = toShort(2000);
                        int idleMark = 0;
                        int horizontalMark = 1;
                        int verticalMark = 2;
                        applyFrictionX = true;
                        // X is cleared every frame, so the horizontal chase below always starts
                        // from rest.
                        velocityX[spriteSlot] = 0;
                        // Mark 0 picks the first axis: type 174 aligns horizontally first and
                        // other types vertically. Each axis is held until the entity is within one
                        // step of the player, and then it switches to the other.
                        if (routeMarks[spriteSlot] == idleMark) {
                            if (entityTypes[spriteSlot] == 174) {
                                routeMarks[spriteSlot] = (short) horizontalMark;
                            } else {
                                routeMarks[spriteSlot] = (short) verticalMark;
                            }
                        }
                        if (routeMarks[spriteSlot] == verticalMark) {
                            if (velocityY[spriteSlot] == 0) {
                                if (entityY[spriteSlot] < entityY[0]) {
                                    velocityY[spriteSlot] = speed;
                                } else if (entityY[spriteSlot] > entityY[0]) {
                                    velocityY[spriteSlot] = (short) -speed;
                                }
                            }
                            if (entityY[spriteSlot] >= entityY[0] - speed && entityY[spriteSlot] <= entityY[0] + speed) {
                                velocityY[spriteSlot] = 0;
                                routeMarks[spriteSlot] = (short) horizontalMark;
                            }
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        if (velocityX[spriteSlot] == 0) {
                            if (entityX[spriteSlot] < entityX[0]) {
                                velocityX[spriteSlot] += speed;
                            } else if (entityX[spriteSlot] > entityX[0]) {
                                velocityX[spriteSlot] -= speed;
                            }
                        }
                        if (entityX[spriteSlot] >= entityX[0] - speed && entityX[spriteSlot] <= entityX[0] + speed) {
                            routeMarks[spriteSlot] = (short) verticalMark;
                        }
                        routeMarks[spriteSlot]--;
                        break behavior;
                    }
                case 173:
                    {
                        short verticalSpeed = toShort(1750);
                        short horizontalSpeed = toShort(2000);
                        // Mark 0 sets the starting direction by type, and the bounce checks start
                        // on the next mark. Types other than 189, 190 and 191 never move here.
                        if (routeMarks[spriteSlot] == 0) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            switch (entityTypes[spriteSlot]) {
                                case 189:
                                    velocityX[spriteSlot] -= horizontalSpeed;
                                    break behavior;
                                case 190:
                                    velocityY[spriteSlot] = (short) -verticalSpeed;
                                    break behavior;
                                case 191:
                                    velocityY[spriteSlot] = verticalSpeed;
                                    break behavior;
                                default:
                                    break behavior;
                            }
                        }
                        if (entityTypes[spriteSlot] == 189) {
                            // While scrolling is paused, a velocity that is not exactly plus or
                            // minus horizontalSpeed still carries the drift added at mark 0.
                            // Adding the drift back leaves the plain speed.
                            if (busy && velocityX[spriteSlot] + horizontalSpeed != 0 && velocityX[spriteSlot] - horizontalSpeed != 0) {
                                velocityX[spriteSlot] += toFixed(driftSpeed);
                            }
                            // The entity keeps going while it stays on screen and the tile under
                            // its leading edge is non-zero. Running onto a 0 tile or reaching a
                            // screen edge reverses it.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] - halfWidth(spriteSlot) >= 0
                                    && entityX[spriteSlot] + velocityX[spriteSlot] + halfWidth(spriteSlot) <= toFixed(screenWidth)
                                    && (getCollision(entityX[spriteSlot] + velocityX[spriteSlot] + halfWidth(spriteSlot), entityY[spriteSlot], false) != 0
                                    || velocityX[spriteSlot] + toFixed(driftSpeed) <= 0)
                                    && (getCollision(entityX[spriteSlot] + velocityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot], false) != 0
                                    || velocityX[spriteSlot] + toFixed(driftSpeed) >= 0)) {
                                break behavior;
                            }
                            // The reversal is done on the ground-relative speed. With drift D and
                            // speed H, a stored -H - D becomes -H, then H, then H - D. Mirroring
                            // the raw value instead would change the speed by 2D.
                            if (!busy) {
                                velocityX[spriteSlot] += toFixed(driftSpeed);
                            }
                            velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                            if (!busy) {
                                velocityX[spriteSlot] -= toFixed(driftSpeed);
                            }
                            break behavior;
                        }
                        // Vertical types move only while both the top and bottom probes after the
                        // next step read non-zero. Leaving that run reverses them.
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + velocityY[spriteSlot] + halfHeight(spriteSlot), false) != 0
                                && getCollision(entityX[spriteSlot], entityY[spriteSlot] + velocityY[spriteSlot] - halfHeight(spriteSlot), false) != 0) {
                            break behavior;
                        }
                        velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                        break behavior;
                    }
                case 192:
                    if (routeMarks[spriteSlot] == 0) {
                        switch (entityTypes[spriteSlot]) {
                            case 192:
                                // At mark 0 these values of 1 or -1 seed only a direction for
                                // steerToward. Types not listed start from their current velocity.
                                velocityX[spriteSlot] = 1;
                                velocityY[spriteSlot] = 1;
                                break;
                            case 251:
                                velocityY[spriteSlot] = 1;
                                break;
                            case 252:
                            case 253:
                                velocityX[spriteSlot] = -1;
                                velocityY[spriteSlot] = 1;
                                break;
                            case 254:
                            case 255:
                                velocityX[spriteSlot] = -1;
                                velocityY[spriteSlot] = -1;
                                break;
                            case 256:
                                velocityY[spriteSlot] = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    steerToward(spriteSlot, 0, toShort(4500), 3500);
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 202:
                    {
                        int delayStep = 8;
                        int count = 8;
                        // The burst is eight type-284 entities, started at marks 0, -8 and so on
                        // down to -56 so they set off one after another. The spawner then removes
                        // itself.
                        for (int n = 0; n < count; n++) {
                            int spawned = spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 284);
                            if (spawned < 60) {
                                routeMarks[spawned] = (short) -(n * delayStep);
                            }
                        }
                        removeSprite(spriteSlot);
                        break behavior;
                    }
                case 203:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-3125);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        // Only cells that read 0 are overwritten, so an existing tile is never
                        // replaced. Tile 59 is the value behaviour 4 treats as passable.
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 204:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(3125);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 205:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(5000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 206:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(-5000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 208:
                    {
                        applyFrictionX = true;
                        int riseEnd = colStride[1];
                        int arcEnd = riseEnd + rowStride[1] * 7;
                        if (routeMarks[spriteSlot] < riseEnd) {
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] < arcEnd) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - riseEnd, true, spriteSlot);
                        } else {
                            applyFrictionX = false;
                        }
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                            setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                        }
                        break behavior;
                    }
                case 210:
                    {
                        int count = 6;
                        int delayStep = -5;
                        // The first child is the next type up and starts at once. The five others
                        // are two types up, starting at marks -5 to -25.
                        for (int n = 0; n < count; n++) {
                            if (n == 0) {
                                spawnSprite(entityX[spriteSlot], entityY[spriteSlot], entityTypes[spriteSlot] + 1);
                            } else {
                                int spawned = spawnSprite(entityX[spriteSlot], entityY[spriteSlot], entityTypes[spriteSlot] + 2);
                                if (spawned < 60) {
                                    routeMarks[spawned] = (short) (n * delayStep);
                                }
                            }
                        }
                        removeSprite(spriteSlot);
                        break behavior;
                    }
                case 211:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[1];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1] * 3;
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(1, 2, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] <= phase3) {
                            setVelocity(1, 1, routeMarks[spriteSlot] - phase2, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 212:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[0];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1] * 2;
                        int phase4 = phase3 + rowStride[1] * 3;
                        int phase5 = phase4 + rowStride[0];
                        int phase6 = phase5 + rowStride[0] * 3;
                        int phase7 = phase6 + rowStride[0];
                        int phase8 = phase7 + colStride[1];
                        int phase9 = phase8 + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] >= phase3) {
                            if (routeMarks[spriteSlot] < phase4) {
                                setVelocity(1, 1, routeMarks[spriteSlot] - phase3, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] >= phase5) {
                                if (routeMarks[spriteSlot] < phase6) {
                                    setVelocity(0, 4, routeMarks[spriteSlot] - phase5, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase7) {
                                    setVelocity(0, 1, routeMarks[spriteSlot] - phase6, false, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase8) {
                                    setVelocity(1, 6, routeMarks[spriteSlot] - phase7, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] <= phase9) {
                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase8, false, spriteSlot);
                                }
                            }
                        }
                    }
                    break behavior;
                case 213:
                    if (routeMarks[spriteSlot] >= 0) {
                        int riseEnd = colStride[1];
                        int arcEnd = riseEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < riseEnd) {
                            velocityY[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 4, routeMarks[spriteSlot] - riseEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 214:
                    if (routeMarks[spriteSlot] >= 0) {
                        int fallEnd = colStride[1] * 2;
                        int arcEnd = fallEnd + colStride[0] * 2;
                        int waitEnd = arcEnd + colStride[1] + rowStride[0];
                        int returnEnd = waitEnd + colStride[0];
                        if (routeMarks[spriteSlot] < fallEnd) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 0, routeMarks[spriteSlot] - fallEnd, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] > waitEnd && routeMarks[spriteSlot] <= returnEnd) {
                            setVelocity(0, 4, routeMarks[spriteSlot] - waitEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 215:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[0];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + colStride[1];
                        int phase4 = phase3 + colStride[1];
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else {
                            setVelocity(1, 1, routeMarks[spriteSlot] - phase2, true, spriteSlot);
                            // Reaching the last mark of phase 3 rewinds to just before phase1, so
                            // the last two segments repeat forever.
                            if (routeMarks[spriteSlot] == phase3 - 1) {
                                routeMarks[spriteSlot] = (short) (phase1 - 1);
                            }
                        }
                    }
                    break behavior;
                case 216:
                    if (routeMarks[spriteSlot] >= 0) {
                        int fallEnd = colStride[1];
                        int arcEnd = fallEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < fallEnd) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 0, routeMarks[spriteSlot] - fallEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 217:
                    if (routeMarks[spriteSlot] >= 0) {
                        int moveEnd = colStride[1] * 2;
                        int arcEnd = moveEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < moveEnd) {
                            velocityX[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 6, routeMarks[spriteSlot] - moveEnd, false, spriteSlot);
                        }
                    }
                    if (entityTypes[spriteSlot] != 235 && entityTypes[spriteSlot] != 236) {
                        break behavior;
                    }
                    velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                    break behavior;
                case 230:
                    freezeX = true;
                    if (routeMarks[spriteSlot] < toShort(64)) {
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(80)) {
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(144)) {
                        frameIndex[spriteSlot] = 1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(160)) {
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                    routeMarks[spriteSlot] = -1;
                    frameIndex[spriteSlot] = -1;
                    break behavior;
                case 231:
                    // the first swooping entity decides the shared vertical direction
                    if (routeMarks[spriteSlot] == 6 && steerDirection == 99) {
                        if (entityY[0] < entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot))) {
                            steerDirection = -1;
                        } else if (entityY[0] > entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot))) {
                            steerDirection = 1;
                        } else {
                            steerDirection = 0;
                        }
                    }
                    velocityX[spriteSlot] = toShort(-8000);
                    if (routeMarks[spriteSlot] >= 6) {
                        // Entities that reach mark 6 after the direction was chosen reuse it, so
                        // the whole group swoops the same way.
                        velocityY[spriteSlot] = toShort(scaledSin(3000, 6000, routeMarks[spriteSlot] - 6) * steerDirection);
                    }
                    break behavior;
                case 232:
                    freezeX = true;
                    // For the first 256 marks the boss can be hit, and its health is mirrored into
                    // bossHealth every frame. At mark 128 it releases three type-39 entities,
                    // spread around its centre.
                    if (routeMarks[spriteSlot] < toShort(256)) {
                        steerDirection = 99;
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        frameIndex[spriteSlot] = -1;
                        if (routeMarks[spriteSlot] == toShort(128)) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) / 2, 39);
                            spawnSprite(entityX[spriteSlot] - halfWidth(spriteSlot) / 2, entityY[spriteSlot], 39);
                            spawnSprite(entityX[spriteSlot] + halfWidth(spriteSlot) / 2, entityY[spriteSlot] + halfHeight(spriteSlot) / 2, 39);
                        }
                        break behavior;
                    }
                    // Marks between 256 and 280 change nothing, so invulnerable and the frame stay
                    // as the previous phase left them.
                    if (routeMarks[spriteSlot] < toShort(280)) {
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(280) + 24) {
                        // Only the second half of the 24-mark window fires, spawning a type-271
                        // entity on each mark divisible by 3.
                        if (routeMarks[spriteSlot] >= toShort(280) + 12 && routeMarks[spriteSlot] % 3 == 0) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 271);
                        }
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(280) + 24 + toShort(64)) {
                        frameIndex[spriteSlot] = 24;
                        break behavior;
                    }
                    // After the cycle the mark goes back to 280 with invulnerable set. Every
                    // repeat of the attack runs invulnerable, and the vulnerable window before
                    // mark 256 is never entered again.
                    steerDirection = 99;
                    invulnerable = true;
                    frameIndex[spriteSlot] = 24;
                    routeMarks[spriteSlot] = toShort(280);
                    break behavior;
                case 233:
                    {
                        applyFrictionX = true;
                        int index = entityTypes[spriteSlot] - 273 + 1;
                        // spawnerCount is a divisor here and must be non-zero. Example: type 274
                        // gives index 2, so with spawnerCount 4 the scale is toFixed(2) / 4, and
                        // each index also shifts the sine phase by 2 marks.
                        int scale = toFixed(index) / spawnerCount;
                        velocityX[spriteSlot] = toShort(multiplyFixed(scale, scaledSin(3000, 5000, routeMarks[spriteSlot] + index * 2 - 18)));
                        velocityY[spriteSlot] = toShort(multiplyFixed(scale, -scaledSin(3000, 5000, routeMarks[spriteSlot] + index * 2 - 20)));
                        break behavior;
                    }
                case 240:
                    if (routeMarks[spriteSlot] == 0) {
                        if (entityTypes[spriteSlot] != 240 && entityTypes[spriteSlot] != 242 && entityTypes[spriteSlot] != 244
                                && entityTypes[spriteSlot] != 246 && entityTypes[spriteSlot] != 248) {
                            routeMarks[spriteSlot] = 1;
                        } else {
                            routeMarks[spriteSlot] = toShort(-9);
                        }
                    }
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = 1;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[1];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1];
                        int phase4 = phase3 + colStride[2];
                        int phase5 = phase4 + colStride[1];
                        if (routeMarks[spriteSlot] < phase1) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= phase2) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - phase1, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase3) {
                            velocityX[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] < phase4) {
                            setVelocity(2, 6, routeMarks[spriteSlot] - phase3, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] <= phase5) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - phase4, true, spriteSlot);
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 243:
                    freezeX = true;
                    if (routeMarks[spriteSlot] == 0) {
                        routeMarks[spriteSlot] = toShort(-128);
                    }
                    // Mark -1 ends the -128 countdown. The mark then switches to tracking health,
                    // offset by one, while the boss is invulnerable.
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = (short) (health[spriteSlot] + 1);
                    }
                    if (routeMarks[spriteSlot] < 0) {
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        if (frameIndex[spriteSlot] == 0) {
                            frameIndex[spriteSlot] = -1;
                        }
                    } else {
                        invulnerable = true;
                        // The mark is reset to health each frame, so after one advance it equals
                        // health + 1 again. Any change in health breaks that match and restarts
                        // the vulnerable countdown at -128.
                        if (routeMarks[spriteSlot] - 1 != health[spriteSlot]) {
                            routeMarks[spriteSlot] = toShort(-128);
                        } else {
                            routeMarks[spriteSlot] = (short) health[spriteSlot];
                        }
                    }
                    // fire a six-way burst from a random spawner
                    if (busy && ++shotTimer >= shotInterval - toPixel(shotInterval / 2 * difficultyScale)) {
                        // The array is sized by spawnerCount, so spawnerCount must be at least the
                        // number of live type-284 entities. A larger count of them overruns the
                        // array in the loop below.
                        int[] spawners = new int[spawnerCount];
                        int found = 0;
                        for (int other = 0; other < 60; other++) {
                            if (entityTypes[other] == 284) {
                                spawners[found] = other;
                                found++;
                            }
                        }
                        // found is the modulus, so at least one type-284 entity must exist when
                        // the burst fires. With none, % 0 throws ArithmeticException. Math.abs
                        // folds the negative remainders of nextInt into 0 to found-1.
                        int pick = Math.abs(random.nextInt() % found);
                        short shotSpeed = toShort(3000 + toPixel(3000 * difficultyScale));
                        // Six shots of type 290 leave the same spawner at headings spaced 60000
                        // apart, all at the same speed.
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(0), shotSpeed), multiplyFixed(sine(0), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(60000), shotSpeed), multiplyFixed(sine(60000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(120000), shotSpeed), multiplyFixed(sine(120000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(180000), shotSpeed), multiplyFixed(sine(180000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(240000), shotSpeed), multiplyFixed(sine(240000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(300000), shotSpeed), multiplyFixed(sine(300000), shotSpeed), 290, -1);
                        shotTimer = 0;
                    }
                    break behavior;
                case 244:
                    {
                        int phase1 = colStride[0];
                        int phase2 = phase1 + colStride[0];
                        int phase3 = phase2 + colStride[0];
                        int phase4 = phase3 + colStride[0];
                        int phase5 = phase4 + colStride[0] + rowStride[0];
                        int phase6 = phase5 + colStride[0];
                        int phase7 = phase6 + colStride[1] * 2;
                        int phase8 = phase7 + colStride[1];
                        int phase9 = phase8 + colStride[0] * 2;
                        int phase10 = phase9 + colStride[0];
                        int phase11 = phase10 + rowStride[0];
                        int phase12 = phase11 + rowStride[1] * 7;
                        int phase13 = phase12 + rowStride[1] * 5 + rowStride[0];
                        int phase14 = phase13 + colStride[1] * 2;
                        int phase15 = phase14 + colStride[1] * 3 + rowStride[1];
                        int phase16 = phase15 + colStride[1] * 3;
                        int phase17 = phase16 + rowStride[1] + colStride[1];
                        int phase18 = phase17 + colStride[0] * 4;
                        int phase19 = phase18 + colStride[0] * 2;
                        int phase20 = phase19 + colStride[1];
                        int phase21 = phase20 + colStride[1] * 3;
                        int phase22 = phase21 + colStride[0] * 2;
                        int phase23 = phase22 + colStride[0] * 5;
                        int phase24 = phase23 + colStride[1];
                        int phase25 = phase24 + colStride[1] * 8;
                        int phase26 = phase25 + rowStride[2];
                        int phase27 = phase26 + colStride[0] * 5;
                        int phase28 = phase27 + colStride[1] + colStride[0];
                        int phase29 = phase28 + colStride[1];
                        int phase30 = phase29 + colStride[1];
                        int phase31 = phase30 + colStride[1] * 8;
                        int phase32 = phase31 + colStride[2];
                        int phase33 = phase32 + rowStride[0];
                        int phase34 = phase33 + colStride[0] * 4;
                        int phase35 = phase34 + colStride[2];
                        int phase36 = phase35 + colStride[0];
                        int phase37 = phase36 + colStride[1];
                        if (routeMarks[spriteSlot] >= 0) {
                            // The gaps between some phases have no branch: phase9 to phase10,
                            // phase13 to phase14, phase19 to phase20, phase21 to phase22, phase23
                            // to phase24, phase27 to phase28 and phase36 to phase37. During these
                            // the velocity set by the previous phase simply carries on.
                            if (routeMarks[spriteSlot] < phase1) {
                                anchorX = -1;
                                anchorY = -1;
                                returnX = -1;
                                returnY = -1;
                                loopCount = 0;
                                setVelocity(0, 5, routeMarks[spriteSlot] - 0, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase2) {
                                setVelocity(0, 1, routeMarks[spriteSlot] - phase1, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase3) {
                                setVelocity(0, 5, routeMarks[spriteSlot] - phase2, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase4) {
                                setVelocity(0, 1, routeMarks[spriteSlot] - phase3, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase5) {
                                setVelocity(0, 5, routeMarks[spriteSlot] - phase4, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase6) {
                                // This phase sets its velocity only on its first mark and then
                                // lets it run unchanged until phase6.
                                if (routeMarks[spriteSlot] == phase5) {
                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase5, false, spriteSlot);
                                }
                            } else if (routeMarks[spriteSlot] < phase7) {
                                setVelocity(1, 0, routeMarks[spriteSlot] - phase6, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase8) {
                                if (routeMarks[spriteSlot] == phase7) {
                                    setVelocity(1, 4, routeMarks[spriteSlot] - phase7, false, spriteSlot);
                                }
                            } else if (routeMarks[spriteSlot] < phase9) {
                                setVelocity(0, 4, routeMarks[spriteSlot] - phase8, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] >= phase10) {
                                if (routeMarks[spriteSlot] < phase11) {
                                    if (routeMarks[spriteSlot] == phase11 - 1) {
                                        setVelocity(0, 7, routeMarks[spriteSlot] - phase10, true, spriteSlot);
                                    }
                                } else if (routeMarks[spriteSlot] < phase12) {
                                    setVelocity(1, 0, routeMarks[spriteSlot] - phase11, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase13) {
                                    setVelocity(1, 1, routeMarks[spriteSlot] - phase12, false, spriteSlot);
                                } else if (routeMarks[spriteSlot] >= phase14) {
                                    if (routeMarks[spriteSlot] < phase15) {
                                        setVelocity(1, 7, routeMarks[spriteSlot] - phase14, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase16) {
                                        setVelocity(1, 2, routeMarks[spriteSlot] - phase15, true, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase17) {
                                        setVelocity(1, 0, routeMarks[spriteSlot] - phase16, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase18) {
                                        setVelocity(0, 5, routeMarks[spriteSlot] - phase17, true, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase19) {
                                        setVelocity(0, 3, routeMarks[spriteSlot] - phase18, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] >= phase20) {
                                        if (routeMarks[spriteSlot] < phase21) {
                                            setVelocity(1, 1, routeMarks[spriteSlot] - phase20, true, spriteSlot);
                                        } else if (routeMarks[spriteSlot] >= phase22) {
                                            if (routeMarks[spriteSlot] < phase23) {
                                                setVelocity(0, 1, routeMarks[spriteSlot] - phase22, false, spriteSlot);
                                            } else if (routeMarks[spriteSlot] >= phase24) {
                                                if (routeMarks[spriteSlot] < phase25) {
                                                    // -1 means no anchor is recorded yet. The position
                                                    // at the first frame of this window is stored and
                                                    // then held every frame. Because it is reset only
                                                    // before phase1, every later loop pins the entity to
                                                    // that same first anchor.
                                                    if (anchorX == -1) {
                                                        anchorX = entityX[spriteSlot];
                                                        anchorY = entityY[spriteSlot];
                                                    }
                                                    entityX[spriteSlot] = anchorX;
                                                    entityY[spriteSlot] = anchorY;
                                                } else if (routeMarks[spriteSlot] < phase26) {
                                                    setVelocity(2, 6, routeMarks[spriteSlot] - phase25, false, spriteSlot);
                                                } else if (routeMarks[spriteSlot] < phase27) {
                                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase26, true, spriteSlot);
                                                } else if (routeMarks[spriteSlot] >= phase28) {
                                                    if (routeMarks[spriteSlot] < phase29) {
                                                        setVelocity(1, 6, routeMarks[spriteSlot] - phase28, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase30) {
                                                        setVelocity(1, 0, routeMarks[spriteSlot] - phase29, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase31) {
                                                        // The return point follows the same -1 rule and is
                                                        // likewise kept across loops.
                                                        if (returnX == -1) {
                                                            returnX = entityX[spriteSlot];
                                                            returnY = entityY[spriteSlot];
                                                        }
                                                        entityX[spriteSlot] = returnX;
                                                        entityY[spriteSlot] = returnY;
                                                    } else if (routeMarks[spriteSlot] < phase32) {
                                                        setVelocity(2, 2, routeMarks[spriteSlot] - phase31, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase33) {
                                                        setVelocity(0, 4, routeMarks[spriteSlot] - phase32, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase34) {
                                                        setVelocity(0, 3, routeMarks[spriteSlot] - phase33, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase35) {
                                                        setVelocity(2, 5, routeMarks[spriteSlot] - phase34, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase36) {
                                                        setVelocity(0, 1, routeMarks[spriteSlot] - phase35, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] >= phase37) {
                                                        // Each pass through the last phase jumps back to
                                                        // phase24 until loopCount reaches loopLimit, and
                                                        // then the entity's health is set to 0. loopLimit 1
                                                        // or less ends it after the first pass.
                                                        if (++loopCount < loopLimit) {
                                                            routeMarks[spriteSlot] = (short) phase24;
                                                        } else {
                                                            health[spriteSlot] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The frame is sent back to 0 once the index would reach the last frame of
                        // the animation, so that frame is never shown.
                        if (frameIndex[spriteSlot] + 1 == frameTable[animIndex[entityTypes[spriteSlot]]].length) {
                            frameIndex[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 251:
                    if (routeMarks[spriteSlot] == 0) {
                        if (entityTypes[spriteSlot] == 300) {
                            invulnerable = false;
                            bossHealth = health[spriteSlot];
                            // Type 300 rises at -2000 while its top edge would stay below 0,
                            // holding mark 0. Once there, it names the first type-301 entity as
                            // the attacker.
                            if (entityY[spriteSlot] + velocityY[spriteSlot] - halfHeight(spriteSlot) > 0) {
                                velocityY[spriteSlot] = toShort(-2000);
                                formationSlot = -1;
                                routeMarks[spriteSlot]--;
                                break behavior;
                            }
                            for (int other = 0; other < 60; other++) {
                                if (entityTypes[other] == 301) {
                                    formationSlot = other;
                                    break;
                                }
                            }
                            break behavior;
                        }
                        // Any other type with this behaviour sets the shared invulnerable flag. It
                        // is pushed right and held at mark 0 while its next x is still inside the
                        // view width.
                        invulnerable = true;
                        if (entityX[spriteSlot] + velocityX[spriteSlot] <= toFixed(cameraX)) {
                            velocityX[spriteSlot] = toShort(2000);
                            routeMarks[spriteSlot]--;
                        }
                        break behavior;
                    }
                    // pick a new random heading when about to leave the screen
                    if (entityX[spriteSlot] - halfWidth(spriteSlot) + velocityX[spriteSlot] < 0
                            || entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot] > toFixed(cameraX)
                            || entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot] < 0
                            || entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot] > toFixed(viewHeight)) {
                        short wanderSpeed = toShort(3200);
                        int maxSpeed = wanderSpeed / 2 + toPixel(wanderSpeed / 2 * difficultyScale);
                        // maxSpeed is the modulus for both axes and must be positive. A zero value
                        // throws, and a negative one only flips the sign range.
                        velocityX[spriteSlot] = (short) (random.nextInt() % maxSpeed);
                        velocityY[spriteSlot] = (short) (random.nextInt() % maxSpeed);
                        if (entityTypes[spriteSlot] == 300) {
                            velocityX[spriteSlot] /= 2;
                            velocityY[spriteSlot] /= 2;
                        }
                        // This keeps each axis speed at least 320 away from zero. Examples: 0
                        // becomes 320, 499 becomes 819, -1 becomes -321 and -499 becomes -819. An
                        // entity can therefore never pick a heading that leaves it nearly parked.
                        if (velocityX[spriteSlot] > -500 && velocityX[spriteSlot] < 500) {
                            if (velocityX[spriteSlot] < 0) {
                                velocityX[spriteSlot] -= 320;
                            } else {
                                velocityX[spriteSlot] += 320;
                            }
                        }
                        if (velocityY[spriteSlot] > -500 && velocityY[spriteSlot] < 500) {
                            if (velocityY[spriteSlot] < 0) {
                                velocityY[spriteSlot] -= 320;
                            } else {
                                velocityY[spriteSlot] += 320;
                            }
                        }
                        // With viewWidth 240 the margin is 30 pixels. A new heading that points
                        // outward inside that margin is reversed.
                        if (entityX[spriteSlot] < toFixed(cameraX / 8) && velocityX[spriteSlot] < 0
                                || entityX[spriteSlot] > toFixed(cameraX - cameraX / 8) && velocityX[spriteSlot] > 0) {
                            velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                        }
                        if (entityY[spriteSlot] < toFixed(viewHeight / 8) && velocityY[spriteSlot] < 0
                                || entityY[spriteSlot] > toFixed(viewHeight - viewHeight / 8) && velocityY[spriteSlot] > 0) {
                            velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                        }
                    }
                    // invulnerable is set once none of types 301 to 310 remain.
                    if (entityTypes[spriteSlot] == 300 && numSprites(301) + numSprites(302) + numSprites(303) + numSprites(304)
                            + numSprites(305) + numSprites(306) + numSprites(307) + numSprites(308) + numSprites(309)
                            + numSprites(310) == 0) {
                        invulnerable = true;
                    }
                    break behavior;
                case 252:
                    {
                        short reload = toShort(80);
                        // The reload shortens with difficultyScale, down to half of the base.
                        // routeMarks is the reload timer and is reset to 0 on each shot.
                        int reloadTicks = reload - toPixel(reload / 2 * difficultyScale);
                        velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                        velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                        // Types 292 and 296 fire a type-69 shot only when the player is to the
                        // right and more level than above or below.
                        if ((entityTypes[spriteSlot] == 292 || entityTypes[spriteSlot] == 296)
                                && Math.abs(entityY[spriteSlot] - entityY[0]) < Math.abs(entityX[spriteSlot] - entityX[0])
                                && entityX[0] > entityX[spriteSlot] && routeMarks[spriteSlot] > reloadTicks) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 69);
                            routeMarks[spriteSlot] = 0;
                        }
                        if (entityTypes[spriteSlot] != 299 && entityTypes[spriteSlot] != 297 && entityTypes[spriteSlot] != 298) {
                            break behavior;
                        }
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        // Types 297, 298 and 299 aim with the frame. They shoot at the player only
                        // when the player is to the left, more level than above or below, and
                        // reloaded.
                        if (Math.abs(dy) > Math.abs(dx)) {
                            if (dy < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        if (entityX[0] < entityX[spriteSlot] && routeMarks[spriteSlot] > reloadTicks) {
                            int shotSpeed = 3000 + toPixel(3000 * difficultyScale);
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], shotSpeed);
                            spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], aim[0], aim[1], 15, -1);
                            routeMarks[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 260:
                    {
                        short baseSpeed = toShort(5400);
                        int speed = baseSpeed / 2 + toPixel(baseSpeed / 2 * difficultyScale);
                        // A type-300 entity must exist whenever this runs. With none, leader stays
                        // -1 and the velocity reads below index the arrays at -1.
                        int leader = -1;
                        for (int other = 0; other < 60; other++) {
                            if (entityTypes[other] == 300) {
                                leader = other;
                                break;
                            }
                        }
                        // If the entity in formationSlot is no longer of kind 6, the attacking
                        // role is taken by whichever formation member runs next.
                        if (formationSlot != -1 && kinds[entityTypes[formationSlot]] != 6) {
                            formationSlot = spriteSlot;
                        }
                        if (routeMarks[spriteSlot] == 0) {
                            velocityX[spriteSlot] = velocityX[leader];
                            velocityY[spriteSlot] = velocityY[leader];
                            // Only the member named by formationSlot leaves mark 0. Every other
                            // member rides with the leader and is held at mark 0.
                            if (formationSlot != spriteSlot) {
                                routeMarks[spriteSlot]--;
                                break behavior;
                            }
                            // The attacker records its place relative to the leader before
                            // breaking away. Marks 3 and 4 steer back to that offset even though
                            // the leader keeps moving.
                            formationOffsetX = entityX[spriteSlot] - entityX[leader];
                            formationOffsetY = entityY[spriteSlot] - entityY[leader];
                            alignedX = false;
                            alignedY = false;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 1) {
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], speed);
                            velocityX[spriteSlot] = (short) aim[0];
                            velocityY[spriteSlot] = (short) aim[1];
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 2) {
                            // Mark 2 is held while the next step stays inside the view. The
                            // attacker moves on to returning only when it is about to leave the
                            // view.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] > 0 && entityX[spriteSlot] + velocityX[spriteSlot] < toFixed(cameraX)
                                    && entityY[spriteSlot] + velocityY[spriteSlot] > 0 && entityY[spriteSlot] + velocityY[spriteSlot] < toFixed(viewHeight)) {
                                routeMarks[spriteSlot]--;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 3) {
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[leader] + formationOffsetX, entityY[leader] + formationOffsetY, speed);
                            velocityX[spriteSlot] = (short) aim[0];
                            velocityY[spriteSlot] = (short) aim[1];
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 4) {
                            // Each axis locks separately once it is within one speed step of its
                            // formation place. From then on it is pinned to the leader's position
                            // and velocity.
                            if (entityX[spriteSlot] > entityX[leader] + formationOffsetX - speed && entityX[spriteSlot] < entityX[leader] + formationOffsetX + speed) {
                                alignedX = true;
                            }
                            if (entityY[spriteSlot] > entityY[leader] + formationOffsetY - speed && entityY[spriteSlot] < entityY[leader] + formationOffsetY + speed) {
                                alignedY = true;
                            }
                            // Leaving the view while returning re-aims at the formation place and
                            // drops both locks, so the approach starts over.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] < 0 || entityX[spriteSlot] + velocityX[spriteSlot] > toFixed(cameraX)
                                    || entityY[spriteSlot] + velocityY[spriteSlot] < 0 || entityY[spriteSlot] + velocityY[spriteSlot] > toFixed(viewHeight)) {
                                int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[leader] + formationOffsetX, entityY[leader] + formationOffsetY, speed);
                                velocityX[spriteSlot] = (short) aim[0];
                                velocityY[spriteSlot] = (short) aim[1];
                                alignedX = false;
                                alignedY = false;
                            }
                            if (alignedX) {
                                entityX[spriteSlot] = entityX[leader] + formationOffsetX;
                                velocityX[spriteSlot] = velocityX[leader];
                            }
                            if (alignedY) {
                                entityY[spriteSlot] = entityY[leader] + formationOffsetY;
                                velocityY[spriteSlot] = velocityY[leader];
                            }
                            // back in formation: hand the attack over to the next member
                            if (alignedX && alignedY) {
                                routeMarks[spriteSlot] = -1;
                                // The next attacker is the first member in a later slot. If there
                                // is none, the search wraps to the lowest-numbered member. first
                                // stays 0 when no member exists, and formationSlot then becomes
                                // slot 0.
                                int first = 0;
                                for (int other = 0; other < 60; other++) {
                                    if (entityTypes[other] == 301 || entityTypes[other] == 302 || entityTypes[other] == 303 || entityTypes[other] == 304
                                            || entityTypes[other] == 305 || entityTypes[other] == 306 || entityTypes[other] == 307 || entityTypes[other] == 308
                                            || entityTypes[other] == 309 || entityTypes[other] == 310) {
                                        if (first == 0) {
                                            first = other;
                                        }
                                        if (other > spriteSlot) {
                                            formationSlot = other;
                                            break;
                                        }
                                    }
                                }
                                if (formationSlot == spriteSlot) {
                                    formationSlot = first;
                                }
                            } else {
                                routeMarks[spriteSlot]--;
                            }
                        }
                        break behavior;
                    }
                case 271:
                    {
                        short baseInterval = toShort(90);
                        // This scales with 1000 - difficultyScale, so a higher scale means a
                        // shorter interval, the opposite of the speed scaling elsewhere. The
                        // interval must be non-zero, since it is used as a modulus.
                        int spawnInterval = baseInterval / 2 + toPixel(baseInterval / 2 * (1000 - difficultyScale));
                        freezeX = true;
                        if (routeMarks[spriteSlot] < toShort(256)) {
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] > toShort(315)) {
                            frameIndex[spriteSlot]--;
                            // nextInt() % 2 == 0 holds for about half the draws, since odd
                            // negatives give -1. The same applies to the second check below.
                            if (routeMarks[spriteSlot] % spawnInterval == 0 && random.nextInt() % 2 == 0) {
                                // The sign flip turns -5 to 5 into 0 to 5, so the spawn is one of
                                // types 314 to 319.
                                int pick = random.nextInt() % 6;
                                if (pick < 0) {
                                    pick = -pick;
                                }
                                spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 314 + pick);
                                // A type-321 entity is added only while none exists.
                                if (random.nextInt() % 2 == 0 && numSprites(321) == 0) {
                                    spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 321);
                                }
                            }
                        }
                        break behavior;
                    }
                case 272:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    if (routeMarks[spriteSlot] == 0) {
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        // This plain break leaves only the switch, not the labelled block, so a
                        // type-272 entity also runs the shared patrol cycle below. That cycle
                        // overwrites the X velocity just copied from the linked slot and turns on
                        // the scroll drift, so only the copied Y velocity survives.
                        break;
                    }
                    // Entities of this type whose left edge is at or past the right side of the
                    // view become vulnerable, and they turn invulnerable again once their left
                    // edge is back inside. This switching happens only while scrolling is paused.
                    if (busy) {
                        if (invulnerable && entityX[spriteSlot] - halfWidth(spriteSlot) >= toFixed(cameraX)) {
                            invulnerable = false;
                            bossHealth = health[spriteSlot];
                            break;
                        }
                        if (!invulnerable && entityX[spriteSlot] - halfWidth(spriteSlot) < toFixed(cameraX)) {
                            invulnerable = true;
                        }
                    }
                    break;
                case 273:
                    // Behaviour 273 sets nothing itself. Its plain break drops straight into the
                    // shared patrol cycle, so its whole movement comes from that cycle.
                    break;
                case 274:
                    {
                        short baseFall = toShort(5000);
                        int fallSpeed = baseFall / 2 + toPixel(baseFall / 2 * difficultyScale);
                        velocityY[spriteSlot] = (short) fallSpeed;
                        // Health drops by one each frame while on a tile that reads 1 or below the
                        // view.
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) != 1 && entityY[spriteSlot] <= toFixed(viewHeight)) {
                            break behavior;
                        }
                        health[spriteSlot]--;
                        break behavior;
                    }
                case 275:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    break behavior;
                case 276:
                    {
                        // It rises for 62 marks and holds until mark 190, firing aimed type-15
                        // shots at marks 105 and 148. Then it sinks until 252, after which its
                        // health is set to 0.
                        if (routeMarks[spriteSlot] < 62) {
                            velocityY[spriteSlot] = toShort(-1000);
                        } else if (routeMarks[spriteSlot] < 190) {
                            velocityY[spriteSlot] = 0;
                            if (routeMarks[spriteSlot] == 105 || routeMarks[spriteSlot] == 148) {
                                int shotSpeed = 3000 + toPixel(3000 * difficultyScale);
                                int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], shotSpeed);
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], toShort(aim[0]), toShort(aim[1]), 15, -1);
                            }
                        } else if (routeMarks[spriteSlot] < 252) {
                            velocityY[spriteSlot] = toShort(1000);
                        } else {
                            health[spriteSlot] = 0;
                        }
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 282:
                    {
                        freezeX = true;
                        invulnerable = true;
                        int frameSpan = 19;
                        // With frameSpan 19 the phase boundaries fall at marks 163 (8 * 19 + 11),
                        // 227 (+64) and 308 (+128 + 17). The summon decision is taken once, at
                        // mark 162.
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11) {
                            frameIndex[spriteSlot] = -1;
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11) {
                                // The summon fires only on the cycle where summonCounter has
                                // reached 3 - difficulty. That is every 4th cycle on difficulty 0
                                // and every cycle on difficulty 3. Above 3 the target is negative,
                                // the counter never matches, and nothing is summoned.
                                if (summonCounter == 3 - level3) {
                                    // Only the first missing one of types 325, 326 and 327 is
                                    // created. If all three exist, nothing spawns but the counter
                                    // still resets.
                                    if (numSprites(325) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 325);
                                        summonHidden = false;
                                    } else if (numSprites(326) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 326);
                                    } else if (numSprites(327) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 327);
                                    }
                                    summonCounter = 0;
                                } else {
                                    summonCounter++;
                                }
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 64) {
                            if (summonHidden) {
                                frameIndex[spriteSlot] = -1;
                                break behavior;
                            }
                            if (frameIndex[spriteSlot] > 28) {
                                frameIndex[spriteSlot] = 28;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128 + 17) {
                            if (summonHidden) {
                                frameIndex[spriteSlot] = -1;
                                break behavior;
                            }
                            if (frameIndex[spriteSlot] == 0) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        // summonHidden is set when a type-327 entity exists at the end of the
                        // cycle. It keeps this entity's frame hidden in the next cycle until a new
                        // type-325 summon clears it.
                        if (numSprites(327) == 1) {
                            summonHidden = true;
                        }
                        routeMarks[spriteSlot] = -1;
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                case 283:
                    {
                        freezeX = true;
                        int frameSpan = 19;
                        // Boundaries here are 152 (8 * 19), 163 and 291. For the first 152 marks
                        // the frame restarts every 19 marks, which gives eight runs of a 19-frame
                        // animation.
                        if (routeMarks[spriteSlot] < 8 * frameSpan) {
                            if (routeMarks[spriteSlot] % frameSpan == 0) {
                                frameIndex[spriteSlot] = 0;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11) {
                            if (routeMarks[spriteSlot] == 8 * frameSpan) {
                                frameIndex[spriteSlot] = (byte) frameSpan;
                            }
                            // At mark 162 the entity is moved one view width to the right. At mark
                            // 290 it is moved back, so it is out of view for marks 163 to 290 at
                            // every view width.
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11) {
                                entityX[spriteSlot] += toFixed(cameraX);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128) {
                            frameIndex[spriteSlot] = 32;
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11 + 128) {
                                entityX[spriteSlot] -= toFixed(cameraX);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128 + 17) {
                            frameIndex[spriteSlot] = (byte) (frameIndex[spriteSlot] % (frameSpan + 11 + 128 + 17));
                            break behavior;
                        }
                        routeMarks[spriteSlot] = -1;
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 285:
                    {
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0]);
                        short loopEnd = (short) (pauseEnd + colStride[0] * 4);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - approachEnd, true, spriteSlot);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        setVelocity(0, 3, routeMarks[spriteSlot] - pauseEnd, true, spriteSlot);
                        // The final arc repeats by rewinding to just before pauseEnd.
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (pauseEnd - 1);
                        }
                        break behavior;
                    }
                case 286:
                    {
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0]);
                        short arcEnd = (short) (pauseEnd + rowStride[0] * 3);
                        short loopEnd = (short) (arcEnd + colStride[1] * 4);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - approachEnd, true, spriteSlot);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < arcEnd) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - pauseEnd, true, spriteSlot);
                            break behavior;
                        }
                        setVelocity(1, 6, routeMarks[spriteSlot] - arcEnd, true, spriteSlot);
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (arcEnd - 1);
                        }
                        break behavior;
                    }
                case 287:
                    {
                        int repeats = 2;
                        // Type 327 waits one colStride[0] unit instead of two between arcs. Type
                        // 198 approaches faster and mirrors every vertical move.
                        if (entityTypes[spriteSlot] == 327) {
                            repeats = 1;
                        }
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0] * 2);
                        short firstArcEnd = (short) (pauseEnd + colStride[0] * 2);
                        short firstWaitEnd = (short) (firstArcEnd + colStride[0] * repeats);
                        short secondArcEnd = (short) (firstWaitEnd + colStride[0] * 2);
                        short loopEnd = (short) (secondArcEnd + colStride[0] * repeats);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityX[spriteSlot] = toShort(-9800);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 6, routeMarks[spriteSlot] - approachEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < firstArcEnd) {
                            setVelocity(0, 7, routeMarks[spriteSlot] - pauseEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < firstWaitEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < secondArcEnd) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - firstWaitEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        // The last stretch has no branch of its own, so the second arc's velocity
                        // carries on until the rewind to just before pauseEnd.
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (pauseEnd - 1);
                        }
                        break behavior;
                    }
                case 288:
                    if (routeMarks[spriteSlot] < 32) {
                        velocityX[spriteSlot] = toShort(-2000);
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < 64) {
                        velocityX[spriteSlot] = 0;
                        break behavior;
                    }
                    velocityX[spriteSlot] = toShort(-2500);
                    // After mark 64 the vertical speed can only increase toward the sine value and
                    // never drops back.
                    if (toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 64)) > velocityY[spriteSlot]) {
                        velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 64));
                    }
                    break behavior;
                case 289:
                    {
                        // The script clock is held while scrolling runs, so the wave starts only
                        // once scrolling is paused.
                        if (!busy) {
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        // scripted wave: one spawn every interval
                        int interval = 64;
                        // Marks 64 to 1024, in steps of 64, spawn 16 entities at the right edge of
                        // the view, 8 each of types 200 and 201. Nothing happens at multiples 17
                        // to 19, and mark 1280 turns on auto-steer.
                        if (routeMarks[spriteSlot] == interval * 1) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 2) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 3) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 4) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 5) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 6) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 7) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 8) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 9) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 10) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 11) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 12) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 13) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 14) {
                            spawnSprite(toFixed(cameraX), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 15) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 16) {
                            spawnSprite(toFixed(cameraX), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 20) {
                            aggressive = true;
                        }
                        break behavior;
                    }
                // Unknown behaviour codes skip the patrol cycle. freezeX and applyFrictionX are
                // both false here, so the entity keeps exactly the velocity it had last frame.
                default:
                    break behavior;
            }
            // shared patrol cycle: wait, move left, pause, move right, pause
            applyFrictionX = true;
            // The cycle boundaries are 256, 288, 352, 384 and 448. Moving left for 32 marks and
            // right for 32 marks at the same speed brings the entity back to where it started,
            // relative to the ground.
            int idleEnd = 256;
            short leftEnd = (short) (idleEnd + 32);
            short pauseEnd = (short) (leftEnd + 64);
            short rightEnd = (short) (pauseEnd + 32);
            short cycleEnd = (short) (rightEnd + 64);
            if (routeMarks[spriteSlot] < idleEnd) {
                velocityX[spriteSlot] = 0;
            } else if (routeMarks[spriteSlot] < leftEnd) {
                // Type 313 releases one type-328 entity each time the leftward move begins.
                if (routeMarks[spriteSlot] == idleEnd && entityTypes[spriteSlot] == 313) {
                    spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 328);
                }
                velocityX[spriteSlot] = toShort(-2000);
            } else if (routeMarks[spriteSlot] < pauseEnd) {
                velocityX[spriteSlot] = 0;
            } else if (routeMarks[spriteSlot] < rightEnd) {
                velocityX[spriteSlot] = toShort(2000);
            } else if (routeMarks[spriteSlot] < cycleEnd) {
                velocityX[spriteSlot] = 0;
            } else {
                // After mark 448 the cycle rewinds to just before 256, skipping the long initial
                // wait.
                routeMarks[spriteSlot] = (short) (idleEnd - 1);
            }
        }
        // scrolling carries the entity along with the level
        if (applyFrictionX && !busy) {
            // This makes velocities set above relative to the ground. While scrolling runs, the
            // drift is subtracted so the entity moves with the level.
            velocityX[spriteSlot] -= toFixed(driftSpeed);
        }
        // A frozen entity moves only with the scroll, or not at all while scrolling is paused,
        // whatever velocity the behaviour set.
        if (freezeX) {
            if (busy) {
                velocityX[spriteSlot] = 0;
            } else {
                velocityX[spriteSlot] = (short) -toFixed(driftSpeed);
            }
        }
    }
}
