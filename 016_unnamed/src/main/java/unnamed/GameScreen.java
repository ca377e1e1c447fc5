/*
 * Runs the game's single full-screen canvas as a state machine keyed by the byte `screenState`,
 * covering the splash, main menu, help, about, world and section selection, loading, play, pause,
 * dialogue, transitions and unlock prompts. A background thread ticks `updateState` and repaints
 * about every 100 ms, while `keyPressed` feeds `handleKeyAction`. Both of those, and `paint`
 * itself, move between states only through `setScreen`, which does each state's setup and records
 * the state being left. Level progress lives in `GameLevel` statics and persists as two bytes in
 * the "monkey` record store. Text for the about box and the unlock prompts comes from a bundled
 * resource and is laid out into scrollable lines.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the platform FullCanvas, so key codes arrive as its negative constants: -1 to -4 are the
 * arrows, -5 is select, -6 and -7 are the soft keys, and -11 is the end key.
 */
public final class GameScreen
        extends FullCanvas
        implements Runnable {
    /**
     * When set, the run loop finishes its current frame and then destroys the MIDlet.
     */
    public static boolean exitRequested = false;
    /**
     * Holds -1 until `run` switches to the splash state 0; every switch in paint, update and key
     * handling branches on it.
     */
    public static byte screenState = -1;
    /**
     * Set by each `setScreen` call; help and about return here on the right soft key, so opening
     * help from pause (state 6) leads back to pause.
     */
    public static byte previousState;
    /**
     * Shared cursor for the main menu, pause menu and selection screens; during the splash it
     * doubles as the frame counter.
     */
    private static int selectedIndex = 0;
    /**
     * Counts paint frames during the state 11 intro, where it controls the player's x position.
     */
    private static int animationTick = 0;
    /**
     * Zero means no transition is running; otherwise it is the current square half-size step, from
     * 1 to 10, used by `playTransition`.
     */
    public static byte transitionStep = 0;
    public static GameLevel gameData;
    /**
     * Number of sections offered on the section screen (state 14), computed when a world is
     * chosen.
     */
    private static byte menuCount;
    /**
     * Help scroll position in units of 5 pixels, clamped to 0..45.
     */
    public static short scrollOffset;
    /**
     * While true, paint shows only a wait message; it is raised around the blocking cleanup that
     * follows game over or the end screen.
     */
    public static boolean loading;
    /**
     * True when a saved progress record exists; when false, main menu navigation skips item 1.
     */
    private static boolean menuLocked;
    /**
     * Set from the "Lifenum" store on entering the loading state, and forced true by a successful
     * unlock in state 20.
     */
    public static boolean hasSave = false;
    /**
     * Last key after digit mapping, cleared on release; help scrolling reads it every tick so
     * holding a key keeps scrolling.
     */
    public static int lastKey;
    public String[] menuItems;
    /**
     * Index of the current entry within `dialogues[chapter]`.
     */
    private static byte dialogPage;
    /**
     * Which 24-character line of the current dialogue entry is shown; it is passed to the
     * wrapped-text drawer.
     */
    private static byte dialogLine;
    /**
     * Selects the row of `dialogues` used by the dialogue state 12.
     */
    public static byte chapter;
    /**
     * One row per chapter, each a sequence of dialogue entries that the player steps through with
     * select.
     */
    private static String[][] dialogues = {
            {"\u5929\u5c06\uff1a\u5927\u80c6\u5996\u7334\uff01\u7adf\u6562\u5f3a\u63a0\u4e1c\u6d77\u9f99\u5bab\u7684\u5b9a\u6d77\u795e\u9488\uff01\u9f99\u738b\u544a\u4e0a\u4e86\u5929\u5ead\uff0c\u7389\u5e1d\u547d\u6211\u7b49\u524d\u6765\u6349\u62ff\u4f60\uff01",
                    "\u5b59\u609f\u7a7a\uff1a\u8fd9\u9f99\u738b\u597d\u751f\u5c0f\u6c14\uff01\u4ffa\u8001\u5b59\u53ea\u4e0d\u8fc7\u62ff\u4e86\u4ed6\u4e00\u6839\u9488\u5c31\u56b7\u56b7\u5230\u4e86\u7389\u5e1d\u8001\u513f\u90a3\u513f\u53bb\u4e86\uff01",
                    "\u5929\u5c06\uff1a\u6cfc\u7334\u770b\u62db\uff01"},
            {"\u5b59\u609f\u7a7a\uff1a\u8fd9\u8001\u9f99\u738b\u62db\u60f9\u6765\u8fd9\u4e48\u591a\u82cd\u8747\uff0c\u771f\u662f\u597d\u751f\u8ba8\u538c\u3002\u4ffa\u8001\u5b59\u8981\u53bb\u9f99\u5bab\u95f9\u4ed6\u4e00\u756a\u3002"},
            {"\u5b59\u609f\u7a7a\uff1a\u9f99\u738b\uff01\u4f60\u597d\u5c0f\u6c14\uff0c\u4ffa\u8001\u5b59\u4e0d\u8fc7\u62ff\u4e86\u4f60\u4e00\u6839\u5b9a\u6d77\u795e\u9488\uff0c\u4f60\u5c31\u544a\u5230\u7389\u5e1d\u8001\u513f\u54ea\u91cc\uff01\u5bb3\u7684\u4ffa\u82b1\u679c\u5c71\u4e0a\u7684\u7334\u5b50\u7334\u5b59\u4eec\u88ab\u5929\u5175\u5929\u5c06\u5413\u5f97\u591f\u545b\uff01\u4f60\u4eca\u5929\u4e0d\u8dea\u4e0b\u6c42\u9976\u4ffa\u7edd\u4e0d\u9976\u4f60\uff01",
                    "\u9f99\u738b\uff1a\u4f60\u2026\u2026 \u4f60\u8fd9\u7334\u5934\uff01\u7389\u5e1d\u5df2\u7ecf\u4e0b\u4ee4\u4f17\u4ed9\u5bb6\u6349\u62ff\u4f60\uff0c\u4f60\u8fd8\u662f\u968f\u6211\u53bb\u5357\u5929\u95e8\u4fef\u9996\u8ba4\u7f6a\u5427\uff01\u514d\u5f97\u4e0a\u90a3\u65a9\u5996\u53f0\uff01",
                    "\u5b59\u609f\u7a7a\uff1a\u5c11\u5e9f\u8bdd\uff01\u770b\u68d2\uff01"},
            {"\u9f99\u738b\uff1a\u7334\u5934\uff01\u6709\u672c\u4e8b\u968f\u6211\u53bb\u5357\u5929\u95e8\u627e\u7389\u5e1d\u8bc4\u7406\u53bb\uff01",
                    "\u5b59\u609f\u7a7a\uff1a\u8001\u9f99\u738b\uff0c\u522b\u4ee5\u4e3a\u642c\u51fa\u7389\u5e1d\u6211\u5c31\u6015\u4e86\uff01\u7389\u5e1d\u82e5\u662f\u8892\u62a4\u4f60\uff0c\u6211\u8fde\u4ed6\u4e00\u8d77\u6253\u4e86\uff01"},
            {"\u6768\u622c\uff1a\u6cfc\u7334\uff0c\u89c1\u5230\u672c\u5c0a\u8fd8\u4e0d\u5feb\u5feb\u8dea\u4e0b\u6c42\u9976\uff01",
                    "\u5b59\u609f\u7a7a\uff1a\u54c8\u54c8\uff0c\u7389\u5e1d\u89c1\u4f17\u591a\u5e9f\u7269\u6253\u4e0d\u8fc7\u4ffa\u8001\u5b59\uff0c\u6d3e\u6765\u4e00\u4e2a\u4e09\u53ea\u773c\u7684\uff01",
                    "\u6768\u622c\uff1a\u54c7\u5440\u5440\uff01\u770b\u62db\uff01"},
            {"\u5b59\u609f\u7a7a\uff1a\u4f60\u53bb\u8ddf\u90a3\u7389\u5e1d\u8bf4\uff0c\u4ee5\u540e\u522b\u6765\u82b1\u679c\u5c71\u70e6\u4ffa\u8001\u5b59\uff0c\u5426\u5219\u4ffa\u5b9a\u8ba9\u4ed6\u5728\u51cc\u9704\u5b9d\u6bbf\u5750\u4e0d\u5b89\u751f\uff01"}
    };

    /**
     * Replaced wholesale by `readTextResource`, whose array length comes from the resource's
     * leading count.
     */
    public String[] rawStrings = new String[15];
    public static String gameTitle;
    /**
     * Parallel to `passwords`; both are indexed by `labelIndex` when an unlock prompt is
     * confirmed.
     */
    public static String[] userNames = new String[5];
    public static String[] passwords = new String[5];
    public static String versionText;
    public static int counter;
    /**
     * Scrollable texts for the about box and the prompts, chosen by `labelIndex`.
     */
    public static String[] labels = new String[5];
    /**
     * Set to 3 when the about screen opens.
     */
    public static byte labelIndex;
    /** "1" turns the purchase prompts on; read from /l1l1 entry 12 */
    public static String userDeadText;
    public static int user_dead;
    /**
     * System face, bold, small, used only to measure line widths in `layoutScrollText`.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    /**
     * First laid-out line to draw; always `scrollPixels / lineHeight`.
     */
    public static int scrollRow;
    /**
     * Prompt scroll position in pixels, moved in steps of 5.
     */
    public static int scrollPixels;
    /**
     * Start offsets of each laid-out line in the current label, plus a final entry equal to the
     * text length, so n lines give n+1 entries.
     */
    public static Vector lineOffsets;
    public static byte lineHeight = 17;
    public GameMIDlet midlet;

    /**
     * Reads the text resource before starting the game thread, because `run` immediately enters
     * states that may show those strings.
     */
    public GameScreen(GameMIDlet midlet) {
        this.menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e    \u52a9", "\u5173    \u4e8e",
                "\u9000\u51fa\u6e38\u620f"};

        initStrings();
        this.midlet = midlet;
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Frame loop: each pass advances logic, asks for a repaint and blocks in `serviceRepaints`
     * until paint finishes, so logic and drawing alternate rather than overlap.
     */
    public final void run() {
        menuLocked = false;
        setScreen((byte) 0);

        repaint();

        while (!exitRequested) {
            long l = System.currentTimeMillis();
            updateState();
            repaint();
            serviceRepaints();
            // Spins until 100 ms have passed since the frame started, capping the rate at about 10
            // frames per second.
            while (System.currentTimeMillis() - l < 100L) {
            }
        }
        // Reached only after `exitRequested` is set by the exit menu item or by select on state
        // 17.
        this.midlet.notifyDestroyed();
    }

    /**
     * Draws into a 208x208 play area that is offset inside a 240x320 screen, then masks everything
     * outside it with black. Some states also change state from here, since transitions and the
     * intro animation are timed by paint calls.
     */
    public final void paint(Graphics graphics) {
        // Shifts the origin so that (0,0) is the top-left of the centred 208x208 area; all later
        // coordinates are relative to it.
        graphics.translate(16, 56);
        graphics.setFont(Font.getFont(0, 0, 8));
        if (loading) {
            fillScreen(graphics, 0);
            graphics.setColor(16777215);
            graphics.drawString("请稍候...", 104, 104, 17);
        } else {
            switch (screenState) {
                case 0:
                    graphics.setClip(0, 0, 208, 208);
                    fillScreen(graphics, 0);
                    Image logo = GraphicsUtil.images[0];
                    if (logo != null) {
                        graphics.drawImage(logo, 104, 104, 3);
                    }
                    break;
                case 18:
                    drawEndScreen(graphics);
                    break;
                case 9:
                    fillScreen(graphics, 0);
                    GraphicsUtil.drawOutlinedText(graphics, "游戏结束", 104, 104, 17, 16711680, 16777215);
                    GraphicsUtil.drawOutlinedText(graphics, "按任意键继续", 104, 203, 33, 16711680, 16777215);
                    break;
                case 1:
                    drawMainMenu(graphics);
                    break;
                case 7:
                    drawLoading(graphics);
                    break;
                case 6:
                    gameData.paint(graphics);
                    drawPauseMenu(graphics);
                    break;
                case 10:
                case 5:
                    gameData.paint(graphics);
                    break;
                case 15:
                    drawChapterSelect(graphics, GameLevel.worldIndex + 1, true);
                    break;
                case 14:
                    drawChapterSelect(graphics, menuCount, false);
                    break;
                case 12:
                    gameData.paint(graphics);
                    drawDialogBox(graphics);
                    break;
                case 2:
                    drawHelp(graphics);
                    break;
                case 3:
                    drawAbout(graphics);
                    break;
                case 20:
                    drawPromptOne(graphics);
                    break;
                case 19:
                    drawPromptTwo(graphics);
                    break;
                case 21:
                    drawPromptThree(graphics);
                    break;
                // Intro: for paint frames 1..9 the player is held at x=200; after frame 50 it is
                // placed at x=20 and play (state 5) begins.
                case 11:
                    gameData.paint(graphics);
                    if (++animationTick < 10) {
                        gameData.player.posX = 200;
                    } else if (animationTick > 50) {
                        gameData.player.posX = 20;
                        setScreen((byte) 5);
                        animationTick = 0;
                    }
                    break;
                // Entry transition after loading: the squares shrink and then play starts.
                case 8:
                    gameData.paint(graphics);
                    playTransition(graphics, 1, (byte) 5);
                    break;
                // `GameLevel.soundCue` doubles as the state to enter when the transition ends;
                // cues 9 and 10 grow the squares, and all others shrink them.
                case 13:
                    gameData.paint(graphics);
                    if ((GameLevel.soundCue != 10) && (GameLevel.soundCue != 9)) {
                        playTransition(graphics, 1, GameLevel.soundCue);
                    } else {
                        playTransition(graphics, -1, GameLevel.soundCue);
                    }
                    break;
                // Shows the phase and level name; select on this state exits the application.
                case 17:

                    fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString(new StringBuffer().append(GameLevel.phase).append("-")
                            .append(GameLevel.levelName).toString(), 0, 104, 0);
            }
        }

        // Resets the clip to the whole screen in translated coordinates, then blacks out the
        // 56-pixel bands above and below and the 16-pixel bands at the sides.
        graphics.setClip(-16, -56, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(-16, -56, 240, 56);
        graphics.fillRect(-16, 208, 240, 56);
        graphics.fillRect(-16, 0, 16, 320);
        graphics.fillRect(208, 0, 16, 320);
    }

    /**
     * Per-tick logic, run on the game thread before each repaint.
     */
    private void updateState() {
        switch (screenState) {
            // Splash timing: after 11 ticks, about 1.1 s, the menu opens, and `setScreen(1)`
            // resets the counter to 0.
            case 0:
                selectedIndex++;
                if (selectedIndex > 10) {
                    setScreen((byte) 1);
                }
                break;
            case 1:
                return;
            case 2:
                // Up held scrolls the help back and down held scrolls it forward, clamped to
                // 0..45; for example, 45 shifts the text by 225 pixels.
                if (lastKey == -1) {
                    if (--scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if (lastKey == -2) {
                    if (++scrollOffset > 45) {
                        scrollOffset = 45;
                    }
                }
                break;
            case 5:
                gameData.update();
                break;
            // The loading screen is painted first; then the level is built, and `GameMap.tick`
            // runs until its counter reaches 100, which drives the percentage and the bar shown by
            // `drawLoading`.
            case 7:
                repaint();
                gameData = new GameLevel();
                gameData.loadLevel();

                while (GameMap.frameCounter < 100) {
                    GameMap.tick();
                }
                // Drops the loading-bar image before play so it can be collected.
                GraphicsUtil.images[4] = null;
                setScreen((byte) 8);
                break;
            // Level-complete tick: world 0 stage 2 leads to state 11 via the transition, and
            // anything else leads back to play (state 5).
            case 10:
                gameData.update();
                if ((GameLevel.worldIndex == 0) && (GameLevel.stageIndex == 2)) {
                    GameLevel.soundCue = 11;
                } else {
                    GameLevel.soundCue = 5;
                }
                setScreen((byte) 13);
                gameData.advanceLevel();
                break;
            case 11:
                gameData.update();
        }
    }

    /**
     * Key dispatch per state; it runs on the event thread with already-mapped key codes.
     */
    private void handleKeyAction(int keyCode) {
        switch (screenState) {
            case 1:
                switch (keyCode) {
                    case -6:
                    case -5:
                        if (selectedIndex == 0) {
                            resetProgress();
                            setScreen((byte) 7);
                        } else if (selectedIndex == 1) {
                            // "Continue" falls back to a fresh start when no progress record can
                            // be read; otherwise it opens the world screen with the saved world
                            // and stage already loaded into `GameLevel`.
                            if (!loadProgress()) {
                                resetProgress();
                                setScreen((byte) 7);
                            } else {
                                selectedIndex = 0;
                                setScreen((byte) 15);
                            }
                        } else if (selectedIndex == 2) {
                            setScreen((byte) 2);
                        } else if (selectedIndex == 3) {
                            setScreen((byte) 3);
                        } else if (selectedIndex == 4) {
                            exitRequested = true;
                        }
                        break;
                    case -4:
                    case -2:
                        // Without a save, down from item 0 jumps to item 2 and up from item 2
                        // returns to 0, so the continue entry cannot be highlighted.
                        if ((menuLocked) || (selectedIndex != 0)) {
                            selectedIndex = (selectedIndex >= this.menuItems.length - 1) ? 0 : selectedIndex + 1;
                        } else {
                            selectedIndex = 2;
                        }
                        break;
                    case -3:
                    case -1:
                        if ((menuLocked) || (selectedIndex != 2)) {
                            selectedIndex = (selectedIndex <= 0) ? this.menuItems.length - 1 : selectedIndex - 1;
                        } else {
                            selectedIndex = 0;
                        }
                        break;
                }
                break;
            // Help and about leave only on the right soft key, returning to whichever state opened
            // them.
            case 2:
            case 3:
                if (keyCode == -7) {
                    setScreen(previousState);
                }
                break;
            // In play, the left soft key pauses; every other key goes to the player, including the
            // arrows and the mapped digits.
            case 5:
                if (keyCode == -6) {
                    setScreen((byte) 6);
                } else {
                    gameData.player.handleKey(keyCode);
                }
                break;
            case 6: {
                switch (keyCode) {
                    case -7:
                        setScreen((byte) 5);
                        break;
                    case -6:
                    case -5:
                        if (selectedIndex == 0) {
                            setScreen((byte) 5);
                        } else if (selectedIndex == 1) {
                            setScreen((byte) 2);
                        } else if (selectedIndex == 2) {
                            // Returning to the menu resets the player mode and saves progress;
                            // `saveProgress` keeps the stored record if it is further ahead.
                            Player.mode = 0;
                            saveProgress();
                            setScreen((byte) 1);
                        }
                        break;
                    // Right moves to the lower index and left to the higher one, because the pause
                    // items are placed right to left at x = 128 - i*30.
                    case -4:
                        selectedIndex = (selectedIndex <= 0) ? 2 : selectedIndex - 1;
                        break;
                    case -3:
                        selectedIndex = (selectedIndex >= 2) ? 0 : selectedIndex + 1;
                        break;
                }
            }
            break;
            // Any key leaves game over. The loading flag makes the blocking cleanup show the wait
            // text, and progress is saved and then reloaded so that `GameLevel` reflects the
            // furthest stored point.
            case 9:
                loading = true;
                repaint();
                gameData = null;
                LevelData.current = null;
                saveProgress();
                selectedIndex = 0;
                loadProgress();
                setScreen((byte) 1);
                loading = false;
                break;
            case 12:
                if (keyCode == -5) {
                    // number of 24-character lines in the current dialogue entry, rounded up
                    int i = (dialogues[chapter][dialogPage]
                            .length() + 24 - 1) / 24;
                    // For example, a 50-character entry spans (50+23)/24 = 3 lines, so the third
                    // select press moves to the next entry, and once past the last entry play
                    // resumes.
                    dialogLine = (byte) (dialogLine + 1);
                    if (dialogLine >= i) {
                        dialogLine = 0;
                        if (++dialogPage >= dialogues[chapter].length) {
                            setScreen((byte) 5);
                        }
                    }
                }
                break;
            case 17:
                if (keyCode == -5) {
                    exitRequested = true;
                }
                break;
            case 18:
                loading = true;
                repaint();
                gameData = null;
                LevelData.current = null;
                saveProgress();
                selectedIndex = 0;
                setScreen((byte) 1);
                loading = false;
                break;
            // Unlock prompt shown during play: cancel saves and goes to game over, a confirmed
            // unlock resumes play with player mode 3, and a refused unlock goes to game over
            // without saving.
            case 20:
                switch (keyCode) {
                    case -7:
                        gameData = null;
                        LevelData.current = null;
                        System.gc();
                        saveProgress();
                        setScreen((byte) 9);
                        break;
                    case -6:
                        if (GameMIDlet.requestUnlock(userNames[labelIndex], passwords[labelIndex])) {
                            hasSave = true;
                            Player.mode = 3;
                            setScreen((byte) 5);
                            break;
                        }
                        gameData = null;
                        LevelData.current = null;
                        System.gc();
                        setScreen((byte) 9);
                        break;
                    case -2:
                        // Down stops once the position reaches the number of offset entries times
                        // 17 minus 134; with 12 entries that is 70. Because steps are 5 pixels,
                        // the final position can exceed the limit by up to 4.
                        if (scrollPixels < lineOffsets.size() * lineHeight - 134) {
                            scrollPixels += 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                    case -1:
                        if (scrollPixels > 0) {
                            scrollPixels -= 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                }
                break;
            // Prompt with a transition afterwards: on a confirmed unlock, cue 10 runs a growing
            // transition into state 10, and the "Declare1" marker record is written.
            case 19:
                switch (keyCode) {
                    case -7:
                        gameData = null;
                        LevelData.current = null;
                        System.gc();
                        saveProgress();
                        setScreen((byte) 1);
                        break;
                    case -6:
                        if (GameMIDlet.requestUnlock(userNames[labelIndex], passwords[labelIndex])) {
                            GameLevel.soundCue = 10;
                            setScreen((byte) 13);
                            saveSlotA();
                        } else {
                            gameData = null;
                            LevelData.current = null;
                            System.gc();
                            setScreen((byte) 1);
                        }
                        break;
                    case -2:
                        if (scrollPixels < lineOffsets.size() * lineHeight - 134) {
                            scrollPixels += 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                    case -1:
                        if (scrollPixels > 0) {
                            scrollPixels -= 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                }

                break;
            // Same flow as state 19, but the marker goes to the "Declare2" store.
            case 21:
                switch (keyCode) {
                    case -7:
                        gameData = null;
                        LevelData.current = null;
                        System.gc();
                        saveProgress();
                        setScreen((byte) 1);
                        break;
                    case -6:
                        if (GameMIDlet.requestUnlock(userNames[labelIndex], passwords[labelIndex])) {
                            GameLevel.soundCue = 10;
                            setScreen((byte) 13);
                            saveSlotB();
                        } else {
                            gameData = null;
                            LevelData.current = null;
                            System.gc();
                            setScreen((byte) 1);
                        }
                        break;
                    case -2:
                        if (scrollPixels < lineOffsets.size() * lineHeight - 134) {
                            scrollPixels += 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                    case -1:
                        if (scrollPixels > 0) {
                            scrollPixels -= 5;
                        }
                        scrollRow = scrollPixels / lineHeight;
                        break;
                }
                break;
            // Section selection: the chosen section becomes the starting stage and loading begins.
            case 14:
                switch (keyCode) {
                    case -6:
                    case -5:
                        GameLevel.stageIndex = (byte) selectedIndex;
                        setScreen((byte) 7);
                        break;
                    // Going back first reloads saved progress, because choosing a world overwrote
                    // `GameLevel.worldIndex` with the selection, and the world list length and
                    // wrap both depend on it.
                    case -7:
                        selectedIndex = 0;
                        loadProgress();
                        setScreen((byte) 15);
                        break;
                    case -4:
                    case -2:
                        selectedIndex = (selectedIndex >= menuCount - 1) ? 0 : selectedIndex + 1;
                        break;
                    case -3:
                    case -1:
                        selectedIndex = (selectedIndex <= 0) ? menuCount - 1 : selectedIndex - 1;
                        break;
                }
                break;
            // World selection: the cursor wraps over 0..worldIndex, so only worlds up to the saved
            // furthest one can be chosen.
            case 15:
                switch (keyCode) {
                    case -6:
                    case -5:
                        // the furthest unlocked world only offers the sections reached so far
                        menuCount = (selectedIndex >= GameLevel.worldIndex) ? (byte) (GameLevel.stageIndex + 1) : 4;

                        if (selectedIndex == 2) {
                            menuCount = 1;
                        }
                        // Writes the chosen world where loading will read it, temporarily
                        // replacing the saved furthest world.
                        GameLevel.worldIndex = (byte) selectedIndex;
                        setScreen((byte) 14);
                        // Reset after `setScreen`, because the setup for state 14 does not clear
                        // the cursor.
                        selectedIndex = 0;
                        break;
                    case -4:
                    case -2:
                        selectedIndex = (selectedIndex >= GameLevel.worldIndex) ? 0 : selectedIndex + 1;
                        break;
                    case -3:
                    case -1:
                        selectedIndex = (selectedIndex <= 0) ? GameLevel.worldIndex : selectedIndex - 1;
                        break;
                    case -7:
                        setScreen((byte) 1);
                        break;
                }
                break;
        }
    }

    /**
     * Performs the setup for the state being entered, then records the old state in
     * `previousState`. It is called from the game thread, the key handler and paint alike.
     */
    public static final void setScreen(byte state) {
        switch (state) {
            case 1:
                selectedIndex = 0;
                GraphicsUtil.images[0] = null;
                GraphicsUtil.loadImage((byte) 1);
                GraphicsUtil.loadImage((byte) 5);
                // Loading progress here also overwrites `GameLevel`'s world and stage with the
                // stored values whenever the menu is entered.
                menuLocked = loadProgress();
                break;
            case 2:
            case 3:
            case 14:
            case 15:
                // The about screen lays out label 3 into lines before it is drawn; the help and
                // selection screens only reset the help scroll.
                if (state == 3) {
                    labelIndex = 3;
                    layoutScrollText();
                }
                scrollOffset = 0;
                break;
            // Falls through, so the pause menu resets both its cursor and the intro tick counter.
            case 6:
                selectedIndex = 0;
            case 11:
                animationTick = 0;
                break;
            case 0:
                GraphicsUtil.loadImage((byte) 0);
                break;
            case 7:
                GraphicsUtil.loadImage((byte) 4);
                GameMap.frameCounter = 0;
                // Loads the loading-bar image and restarts the map counter that `updateState`
                // drives to 100.
                hasSave = hasLifeSave();
                break;
            case 12:
                dialogLine = 0;
                dialogPage = 0;
                break;
            case 18:
                selectedIndex = 0;
                LevelData.current = null;
                break;
            case 19:
            case 20:
            case 21:
                selectedIndex = 0;
        }
        previousState = screenState;
        screenState = state;
    }

    /**
     * Maps the digit keys 2, 4, 5, 6 and 8 to up, left, select, right and down, so both key sets
     * drive the same handlers. The end key is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            return;
        }
        int i = keyCode;
        switch (keyCode) {
            case 50:
                i = -1;
                break;
            case 52:
                i = -3;
                break;
            case 53:
                i = -5;
                break;
            case 54:
                i = -4;
                break;
            case 56:
                i = -2;
                break;
        }

        handleKeyAction(i);
        // Stored after handling, so a state entered by this key sees it as held on the next tick.
        lastKey = i;
    }

    /**
     * In play, releasing any key ends the player's current action; clearing `lastKey` stops help
     * scrolling.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 5) {
            gameData.player.endAction();
        }
        lastKey = 0;
    }

    /**
     * Paints the whole 208x208 play area in one color.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 208, 208);
    }

    /**
     * Draws a fixed backdrop of sprite cut-outs from one image over a white square. Each placement
     * centres a region on its (x,y), clips to the region's size and draws the full image offset so
     * that only that region shows.
     */
    private static void drawSpriteMap(Graphics g, int offsetX, int offsetY, int imageIndex) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        g.fillRect(offsetX, offsetY, 208, 208);

        // Per type: index 1 is the source x, 2 the source y, 3 the width and 4 the height; a row
        // with a sixth value is drawn mirrored.
        short[][] regions = {
                {0, 1, 0, 44, 22},
                {0, 0, 22, 43, 39, 4},
                {0, 0, 22, 43, 39},
                {0, 0, 61, 49, 45}
        };

        // Flat triples of (type, centre x, centre y), giving 39 placements; some centres lie
        // partly outside the 208x208 area and are cut by the clip.
        short[][] monkeyPos = {
                new short[]{
                        0, 22, 11, 0, 66, 11, 0, 88, 11, 0, 110, 11, 0, 132, 11, 0, 176, 11,
                        0, 22, 33, 0, 66, 33, 0, 88, 33, 0, 110, 33, 0, 132, 33, 0, 176, 33,
                        0, 22, 55, 0, 66, 55, 0, 88, 55, 0, 110, 55, 0, 132, 55, 0, 176, 55,
                        3, 24, 88, 3, 73, 88, 3, 122, 88, 3, 171, 88, 3, 220, 88,
                        3, 24, 133, 3, 73, 74, 3, 133, 74, 3, 171, 133, 3, 220, 133,
                        2, 21, 174, 1, 64, 174, 2, 107, 174, 1, 150, 174, 2, 193, 174,
                        0, 22, 206, 0, 66, 206, 0, 88, 206, 0, 110, 206, 0, 132, 206, 0, 176, 206
                }
        };

        int count = monkeyPos[0].length / 3;
        for (int i = 0; i < count; i++) {
            short type = monkeyPos[0][i * 3];
            short x = monkeyPos[0][i * 3 + 1];
            short y = monkeyPos[0][i * 3 + 2];

            short index = regions[type][1];
            // A horizontal flip mirrors the whole image, so the region's left edge moves to
            // imageWidth - srcX - width, and the image is shifted by that amount instead of srcX.
            if (regions[type].length == 6) {

                int dx = GraphicsUtil.images[imageIndex].getWidth() - regions[type][1] - regions[type][3];
                g.setClip(offsetX + x - (regions[type][3] >> 1), offsetY + y - (regions[type][4] >> 1), regions[type][3], regions[type][4]);
                DirectUtils.getDirectGraphics(g).drawImage(
                        GraphicsUtil.images[imageIndex],
                        offsetX + x - (regions[type][3] >> 1) - dx,
                        offsetY + y - (regions[type][4] >> 1) - regions[type][2],
                        0,
                        DirectGraphics.FLIP_HORIZONTAL);
            } else {
                g.setClip(offsetX + x - (regions[type][3] >> 1), offsetY + y - (regions[type][4] >> 1), regions[type][3], regions[type][4]);
                g.drawImage(
                        GraphicsUtil.images[imageIndex],
                        offsetX + x - (regions[type][3] >> 1) - index,
                        offsetY + y - (regions[type][4] >> 1) - regions[type][2],
                        0);
            }
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Menu: sprite backdrop, title image centred at (104,94) and the current item bracketed at the
     * bottom centre; the items are shown one at a time.
     */
    private final void drawMainMenu(Graphics g) {
        fillScreen(g, 0);
        drawSpriteMap(g, 0, 0, 5);
        g.drawImage(GraphicsUtil.images[1], 104, 94, 3);
        g.setColor(0xff0000);
        g.drawString(new StringBuffer().append("<  ").append(this.menuItems[selectedIndex]).append("  >")
                .toString(), 104, 208, 33);
    }

    /**
     * Shows the load percentage and one 20-pixel bar image per 20 percent, so 100 gives 5 bars
     * spanning x=54..153.
     */
    private static void drawLoading(Graphics g) {
        fillScreen(g, 0);
        GraphicsUtil.drawOutlinedText(g, new StringBuffer().append("读取...").append(GameMap.frameCounter)
                .append("%").toString(), 104, 104, 17, 16711680, 16777215);

        Image bar = GraphicsUtil.images[4];
        for (int i = 0; (bar != null) && (i < GameMap.frameCounter / 20); ++i) {
            g.drawImage(bar, 54 + i * 20, 158, 0);
        }
    }

    /**
     * Scrolling text of the current label with confirm and cancel captions at the bottom corners,
     * matching the soft keys handled in state 20.
     */
    private static void drawPromptOne(Graphics g) {
        clearBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0);
        drawScrollText(g, labels[labelIndex], 20, 20, 167);
        g.setColor(0xff0000);
        g.drawString("确定", 11, 180, 20);
        g.drawString("取消", 154, 180, 20);
        g.setClip(0, 0, 208, 208);
    }

    private static void drawPromptTwo(Graphics g) {
        fillScreen(g, 0);
        clearBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0);
        drawScrollText(g, labels[labelIndex], 20, 20, 167);
        g.setColor(0xff0000);
        g.drawString("确定", 11, 180, 20);
        g.drawString("取消", 154, 180, 20);
        g.setClip(0, 0, 208, 208);
    }

    private static void drawPromptThree(Graphics g) {
        fillScreen(g, 0);
        clearBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0);
        drawScrollText(g, labels[labelIndex], 20, 20, 167);
        g.setColor(0xff0000);
        g.drawString("确定", 11, 180, 20);
        g.drawString("取消", 154, 180, 20);
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Uses the lines laid out for label 3 by `setScreen(3)`, drawn from y=35.
     */
    private static void drawAbout(Graphics g) {
        clearBackground(g);
        g.setFont(Font.getFont(0, 0, 8));

        g.setColor(0xff0000);
        g.drawString("关        于", 104, 14, 17);
        g.setColor(0);
        drawScrollText(g, labels[labelIndex], 0, 35, 167);
    }

    /**
     * Lines are spaced 15 pixels apart and move up 5 pixels per scroll unit; the arrows appear
     * only when further scrolling is possible in that direction.
     */
    private static void drawHelp(Graphics g) {

        String[] helpLines = {
                "游戏操作",
                "1、3键斜跳",
                "4、6键移动",
                "2键上跳",
                "5键攻击、对话",
                "9键防御",
                "左软键调出菜单",
                "纯水墨风格的西",
                "游记中，当玩家",
                "连续按两下4或",
                "6键后将发动冲",
                "刺技能。玩家跳",
                "起后按攻击键，",
                "将发动远程攻击",
                "合理组合各种动",
                "作技能，将会更",
                "加容易的通过关",
                "卡。"
        };

        clearBackground(g);
        g.setColor(0xff0000);
        g.drawString("帮 助", 104, 5, 0);
        if (scrollOffset > 0) {
            g.drawString("↑", 25, 94, 17);
        }

        if (scrollOffset < 45) {
            g.drawString("↓", 25, 114, 17);
        }

        g.setClip(0, 25, 208, 158);
        g.setColor(0);
        for (int i = 0; i < helpLines.length; ++i) {
            // At scrollOffset 0 the first line is at y=50 and the last, index 17, is at y=305; at
            // 45 the last line sits at y=80.
            int y = 50 + i * 15 - scrollOffset * 5;
            if ((y > 0) && (y < 208)) {
                g.drawString(helpLines[i], 104, y, 17);
            }
        }

        g.setClip(0, 0, 208, 208);
    }

    /**
     * Overlays a translucent panel on the live level and draws the three items in columns from
     * right to left, highlighting the selection in red.
     */
    private static void drawPauseMenu(Graphics g) {
        String[] menuOptions = {"继续游戏", "帮  助", "返回菜单"};

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] x = {20, 188, 188, 20};
        int[] y = {62, 62, 146, 146};
        dg.fillPolygon(x, 0, y, 0, 4, -1140850689);
        g.setColor(0);
        g.drawRect(x[0], y[0], x[1] - x[0], y[2] - y[0]);

        for (int i = 0; i < menuOptions.length; ++i) {
            int color = (i == selectedIndex) ? 0xFF0000 : 0x000000;
            GraphicsUtil.drawSpacedText(g, menuOptions[i], 128 - i * 30, 80, 0, color);
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Black-square wipe driven by paint. A positive direction starts at step 10 and shrinks the
     * squares, while a negative one starts at 1 and grows them. When the step reaches 1, or 10 for
     * a negative direction, the next state is entered and the step returns to 0, ready for the
     * next wipe.
     */
    private static void playTransition(Graphics g, int direction, byte nextState) {
        // Initialised only when idle, so consecutive paint calls continue the same wipe.
        if (transitionStep == 0) {
            if (direction > 0) {
                transitionStep = 10;
            } else if (direction < 0) {
                transitionStep = 1;
            }
        }

        if (direction > 0) {
            transitionStep--;
            if (transitionStep <= 1) {
                if (nextState >= 0) {
                    setScreen(nextState);
                }
                transitionStep = 0;
                return;
            }
        } else if (direction < 0) {
            transitionStep++;
            if (transitionStep >= 10) {
                if (nextState >= 0) {
                    setScreen(nextState);
                }
                transitionStep = 0;
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                return;
            }
        }

        g.setColor(0);
        // An 11x11 grid at a 20-pixel pitch with squares of side 2*step; step 10 gives 20-pixel
        // squares that cover the area completely.
        for (int x = 0; x < 11; ++x) {
            for (int y = 0; y < 11; ++y) {
                g.fillRect(x * 20, y * 20, transitionStep << 1, transitionStep << 1);
            }
        }
    }

    /**
     * A new game starts at world 0 stage 0 in normal player mode.
     */
    private static void resetProgress() {
        GameLevel.worldIndex = 0;
        GameLevel.stageIndex = 0;
        Player.mode = 0;
    }

    /**
     * True only if the "Lifenum" store exists and holds a record; a missing store throws and
     * yields false.
     */
    private static boolean hasLifeSave() {
        boolean exists = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("Lifenum", false);
            if (rs.getNumRecords() > 0) {
                exists = true;
            }
            rs.closeRecordStore();
            return exists;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Writes an empty record as a marker, since the presence checks look only at the record count.
     */
    private static void saveSlotA() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Declare1", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = new byte[0];
                rs.setRecord(1, data, 0, data.length);
            } else {
                byte[] data = new byte[0];
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    private static void saveSlotB() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Declare2", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = new byte[0];
                rs.setRecord(1, data, 0, data.length);
            } else {
                byte[] data = new byte[0];
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Reports whether the marker written by `saveSlotA` exists; a missing store yields false.
     */
    public static final boolean hasSlotA() {
        boolean exists = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("Declare1", false);
            if (rs.getNumRecords() > 0) {
                exists = true;
            }
            rs.closeRecordStore();
            return exists;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    public static final boolean hasSlotB() {
        boolean exists = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("Declare2", false);
            if (rs.getNumRecords() > 0) {
                exists = true;
            }
            rs.closeRecordStore();
            return exists;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Record 1 holds {worldIndex, stageIndex} and is only replaced when the current position is
     * not behind it. For example, stored {1,2} is kept for {1,1} and {0,3} but replaced by {1,2},
     * {1,3} or {2,0}.
     */
    private static void saveProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("monkey", true);
            if (rs.getNumRecords() > 0) {
                byte[] existing = rs.getRecord(1);
                // only overwrite when the stored progress is not further ahead
                if ((existing.length >= 2) && (GameLevel.worldIndex <= existing[0])) {
                    if ((GameLevel.worldIndex == existing[0]) && (GameLevel.stageIndex >= existing[1])) {
                        byte[] progress = {GameLevel.worldIndex, GameLevel.stageIndex};
                        rs.setRecord(1, progress, 0, progress.length);
                    }
                } else {
                    byte[] progress = {GameLevel.worldIndex, GameLevel.stageIndex};
                    rs.setRecord(1, progress, 0, progress.length);
                }
            } else {
                byte[] progress = {GameLevel.worldIndex, GameLevel.stageIndex};
                rs.addRecord(progress, 0, progress.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("erro in saveGame");
        }
    }

    /**
     * Copies the stored world and stage into `GameLevel` and returns whether a record existed.
     * Callers use this both to detect a save and to restore the furthest position.
     */
    private static boolean loadProgress() {
        boolean exists = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("monkey", false);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                GameLevel.worldIndex = data[0];
                GameLevel.stageIndex = data[1];
                exists = true;
            }
            rs.closeRecordStore();
            return exists;
        } catch (Exception e) {
            System.out.println("erro in loadGame");
            return false;
        }
    }

    /**
     * Draws a translucent strip along the bottom 32 pixels with three nested rounded borders, then
     * the current line of the current dialogue entry.
     */
    private static void drawDialogBox(Graphics g) {
        int[] x = {0, 208, 208, 0};
        int[] y = {176, 176, 208, 208};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(x, 0, y, 0, 4, -1713985313);
        g.setColor(7542916);
        g.drawRoundRect(-1, y[1] - 2, 208, 34, 15, 15);
        g.setColor(14560503);
        g.drawRoundRect(0, y[1] - 1, 206, 32, 15, 15);
        g.setColor(13533927);
        g.drawRoundRect(1, y[1], 204, 30, 15, 15);
        g.drawRoundRect(2, y[1] + 1, 202, 28, 15, 15);

        GraphicsUtil.drawWrappedText(g, dialogues[chapter][dialogPage], 5, 174, 198, 30, dialogLine);
    }

    /**
     * Lays out up to `count` columns 40 pixels apart, showing world names or numbered sections;
     * the selected column gets a green frame.
     */
    private static void drawChapterSelect(Graphics g, int count, boolean isWorld) {
        clearBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(0);
        DirectUtils.getDirectGraphics(g);
        String[] levelNames = {"花果山", "东海龙宫", "腾云万里", "大闹天宫"};

        for (int i = 0; i < count; ++i) {
            if (i == selectedIndex) {
                g.setColor(0xFF00);
                g.drawRect(20 + i * 40 - 5, 80 - 11, 25, 90);
            }
            GraphicsUtil.drawSpacedText(g,
                    isWorld ? levelNames[i] : new StringBuffer().append("第").append(i + 1).append("节").toString(),
                    20 + i * 40,
                    isWorld ? 84 : 89,
                    0, 0);
        }
    }

    private static void clearBackground(Graphics g) {
        fillScreen(g, 10136020);
    }

    private static void drawEndScreen(Graphics g) {
        clearBackground(g);
        g.setColor(0xff0000);
        g.drawString("游戏结束", 104, 203, 33);
    }

    /**
     * Losing the display during play or the intro opens the pause menu, so play does not continue
     * unseen.
     */
    public final void hideNotify() {
        if ((screenState == 5) || (screenState == 11)) {
            setScreen((byte) 6);
        }
    }

    public final void showNotify() {
    }

    /**
     * Maps the resource strings by fixed position. Entry 0 is stored after a byte shift, and
     * entries 1..6 fill the first three user names and passwords.
     */
    private void initStrings() {
        readTextResource("/l1l1");
        gameTitle = shiftBytes(this.rawStrings[0]);
        userNames[0] = this.rawStrings[1];
        userNames[1] = this.rawStrings[2];
        userNames[2] = this.rawStrings[3];
        passwords[0] = this.rawStrings[4];
        passwords[1] = this.rawStrings[5];
        passwords[2] = this.rawStrings[6];
        versionText = this.rawStrings[7];
        labels[0] = this.rawStrings[8];
        labels[1] = this.rawStrings[9];
        labels[2] = this.rawStrings[10];
        labels[3] = this.rawStrings[11];
        userDeadText = this.rawStrings[12];
    }

    /**
     * The format is a short count followed by that many UTF strings. An exception is printed and
     * leaves whatever was read so far.
     */
    private void readTextResource(String path) {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            this.rawStrings = new String[stream.readShort()];

            for (int i = 0; i < this.rawStrings.length; ++i) {
                this.rawStrings[i] = stream.readUTF();
            }

            stream.close();
        } catch (Exception e) {
            System.out.println("erro in readnDrawPosData");
        }

    }

    /**
     * Subtracts 7 from every byte of the string in the platform default encoding and rebuilds a
     * string from the result.
     */
    private static String shiftBytes(String input) {
        byte[] bytes = input.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - 7);
        }
        return new String(bytes);
    }

    /**
     * Splits the current label into display lines, breaking at each "/r" marker or when the text
     * since the last break becomes wider than 158 pixels. It also resets both scroll positions.
     */
    public static void layoutScrollText() {
        scrollPixels = 0;
        lineOffsets = new Vector();
        lineOffsets.addElement(new Integer(0));
        int startPos = 0;
        for (int i = 0; i < labels[labelIndex].length(); i++) {
            // For example, "ab/rcd" gives offsets 0, 4 and 6: the marker at index 2 starts the
            // next line after itself, and the loop skips the 'r'.
            if ((labels[labelIndex].charAt(i) == '/') && (labels[labelIndex].charAt(i + 1) == 'r')) {
                lineOffsets.addElement(new Integer(i + 2));
                i++;
                startPos = i + 1;
            } else if (font.stringWidth(labels[labelIndex].substring(startPos, i)) > 158) {
                lineOffsets.addElement(new Integer(i));
                startPos = i;
            }
        }
        lineOffsets.addElement(new Integer(labels[labelIndex].length()));
        scrollRow = 0;
    }

    /**
     * Draws only the rows that fit in `height`; the pixel offset within a row lets text scroll
     * smoothly between whole rows.
     */
    private static void drawScrollText(Graphics g, String text, int x, int y, int height) {
        g.setColor(0, 0, 0);
        int visibleLines = height / lineHeight + 1;
        // For example, scrollPixels=40 gives scrollRow 2 and a remainder of 6, so row 2 is drawn 6
        // pixels above y.
        int yOffset = y - scrollPixels % lineHeight;
        for (int i = scrollRow; i < scrollRow + visibleLines; i++) {
            if ((i < 0)) continue;
            if (i + 1 > lineOffsets.size() - 1) break;
            int start = ((Integer) lineOffsets.elementAt(i)).intValue();
            int end = ((Integer) lineOffsets.elementAt(i + 1)).intValue();
            // Cuts the line at a '/' inside it so the "/r" marker is not drawn; with "ab/rcd",
            // line [0,4) is drawn as "ab".
            int breakPos = text.indexOf('/', start);
            if ((breakPos > 0) && (breakPos < end)) {
                g.drawString(text.substring(start, breakPos), x, yOffset + (i - scrollRow) * (lineHeight + 1), 0);
            } else {
                g.drawString(text.substring(start, end), x, yOffset + (i - scrollRow) * (lineHeight + 1), 0);
            }
        }
    }
}
