import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs splash, loading, menus, text pages and name entry as a per-frame state machine. mode picks
 * the top-level screen and cheatStatus the menu page.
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
public int pendingAction=-1;
public int counter=0;
private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
public int mode;
private int subState;
private Image miscImage;
private int countdown=24;
private int platformType;
private boolean keyAction;
private boolean canScrollUp;
private boolean canScrollDown;
private boolean finished;
private boolean keyDownHeld;
private boolean fireHeld;
int cheatIndex = 0;
private int cheatStatus;
private Image spriteSheet;
private String[][] labels;
private int selection;
private String[] names;
private int [] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
private String nameInput = "_______";
private int rankIndex;
private int cursorPos;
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
public int cameraX = 240;
public int arenaHeight;
int menuState;
public int level3=0;
public int phase;
private int unlockedCount=0;
private int [] levelUnlocks={1,1,1,1};
private boolean initialized;
public final int jumpTarget;
private TileRenderer tileRenderer;
public int flag;
byte[] entryRow;
boolean busy;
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
boolean gameOver2;
int bonusCount;
final int rowHeight;
final int colWidth;
final int mapWidth;
int[] columnHeights;
byte difficulty;
boolean aligned;
private DataInputStream dataStream;
private int resourceCount;
private Thread thread;

// One loading step per frame while the loading screen is shown
public void advancePhase(Graphics graphics)
{
	// Step 1 does no work, so one frame with the progress bar is drawn between loading data and
	// reading the record.
	switch(subState)
	{
	case 0:
		loadData();
		tileRenderer=new TileRenderer(this);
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
		this.paintGame(graphics);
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
		if(pendingAction == -1 && langIndex == -1)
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
		dataStream = new DataInputStream(this.getClass().getResourceAsStream("/l.dat"));
		resourceCount = dataStream.readInt();
		// The header holds the total string count: five language names, then five equally long
		// text tables, so total = 5 + 5 * n. A header of 560 gives 111 strings per language.
		resourceCount = (resourceCount - 5) / 5;
		for(int i = 0; i < 5; ++i)
		{
			labels[4][i] = dataStream.readUTF();
			// labels[5] keeps only the five language names, while labels[4] gains a sixth entry in
			// updateLabels.
			labels[5][i] = labels[4][i];
		}

		localTexts = new String[5][this.resourceCount];
		for(int i = 0; i < 5; ++i)
		{
			for(int j = 0; j < this.resourceCount; ++j)
			{
				localTexts[i][j] = dataStream.readUTF();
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
	this.langIndex = this.pendingAction;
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

	if(this.pendingAction == -1)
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

		if(this.keyDownHeld || this.fireHeld || this.keyAction)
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
		// When counter is 42, the next stage starts directly without the lost page.
		if(this.counter == 42)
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

}
