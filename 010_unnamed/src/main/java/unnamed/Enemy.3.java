package unnamed;
import javax.microedition.lcdui.Image;

public final class Enemy
	implements Runnable
{
    private static final Integer INT_FOUR;

    private static final Integer INT_EIGHT;

    private static final Integer INT_TWO;

    public static final int[] collisionScratch;

    public static final int[] sharedTable;

    public static final int baseOffset;

    private static short lastKey;

    private static boolean altFlag;

    private static short[] entityX;

    private static short[] entityY;

    private static int[] itemLineOffsets;

    public static boolean[] visibleFlags;

    private static boolean[] activeFlags;

    private static boolean firstPass;

    public static byte selectedOption;

    public static byte pressedOption;

    public static String bottomText;

    public static StringBuffer addressBuffer;

    private static short[] pendingCodes;

    private static byte[] actorTypes;

    private static byte[] actorSpawnY;

    private static byte[] actionCodes;

    private static byte[] actorFlags;

    private static byte[] actorX;

    private static byte[] levelBytes;

    private static byte[] tileBytes;

    private static byte[] waveBytes;

    public static int[] columnWidths;

    public static int[] rowHeights;

    private static byte[] animSpeed;

    private static int scrollOffset;

    private static int itemCount;

    private static int wrapWidth;

    public static int cursorX;

    public static int cursorY;

    private static int textTop;

    public static int currentState;

    public static int pendingSelection;

    public static boolean promptActive;

    public static String defaultNickname;

    public static boolean confirmPending;

    private static String[] altLines;

    private static String[] textLines;

    private static String[] footerLines;

    private static String[] wrappedLines;

    private static String[] menuItems;

    private static Image backgroundImage;

    private static Image spriteSheet;

    private static Image backgroundSprite;

    private static Enemy[] buttons;

    private static Enemy[] actors2;

    private static Enemy[] activeSprites;

    private static Enemy[] actors;

    public static Enemy player;

    private static int activeCount;

    public static Enemy[] enemies;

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
					setY(GameCanvas.getString(74));
					break;

				case 200:
					if (param == 0) {
						promptActive = false;
					} else {
						setDefaultName();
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
					pendingSelection = param;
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
			actorTypes = null;
			actionCodes = null;
			actorFlags = null;
			actorSpawnY = null;
			actorX = null;
			activeFlags = null;
			visibleFlags = null;
			levelBytes = null;
			tileBytes = null;
			waveBytes = null;
			entityY = null;
			entityX = null;
			animSpeed = null;
			pendingCodes = null;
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
		scrollOffset = 0;
		firstPass = true;
		itemLineOffsets = null;
		columnWidths = null;
		rowHeights = null;
		cursorX = 0;
		cursorY = 0;
		textTop = 0;
		itemCount = 0;
		lastKey = 0;
		altFlag = false;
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
     * For each item the number of wrapped lines that precede it is stored in itemLineOffsets.
     *
     * @see GameCanvas
    */
    private static void layoutText() {
		StringBuffer temp = new StringBuffer();
		if (menuItems != null) {
			// Runs itemCount + 1 times, so itemLineOffsets needs at least itemCount + 1 entries.
			// The last entry holds the total wrapped line count of all items. For example, items
			// wrapping to 2 and 1 lines give offsets 0, 2, 3.
			for (int i = 0; i <= itemCount; i++) {
				String[] sa = GameCanvas.wrapText(temp.toString(), wrapWidth, null);
				// Each entry is the line count of everything appended so far. The buffer is empty
				// for the first item, which gets 0 directly.
				itemLineOffsets[i] = !temp.toString().equals("") ? sa.length : 0;
				if (i < itemCount) {
					temp.append(menuItems[i] + "\n");
				}
			}
			wrappedLines = GameCanvas.wrapText(temp.toString(), wrapWidth, null);
		}
	}
}
