/*
 * Runs the game's screens and input on a MIDP Canvas. A background thread ticks every 100 ms; each
 * tick it keeps the MIDI player in step with gameState, handles at most one queued key through
 * handleKey, advances the blink and panning counters and requests a repaint. paint draws the
 * screen selected by the static gameState code into MJGame's shared off-screen image and copies
 * that image centred onto the display, while handleKey moves between those codes and calls back
 * into MJGame and its engine. During play, MJGame pushes events in through public methods such as
 * startRound, onHandDealt, unlockMenu, setGroups and enterRankScreen; these fill the action-bar
 * state that paint and handleKey read. Paid items go through confirmDialog, which sends a text
 * message using gateway settings that loadConfig unpacks from a compressed resource, and the
 * static initializer builds every image, layout table and string table.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MahjongCanvas extends Canvas implements GameConstants, Runnable, CommandListener {
	/**
	 * The gameState value the run loop last acted on for music; the player is started or stopped
	 * only when gameState differs from it, so each state change causes one call instead of one per
	 * tick.
	 */
	private static byte musicState;
	private static Image frameImage;
	public static String[] productCodes = {"M5882", "M5883", "M5881", "M5880"};
	/**
	 * Link targets for the "more games" menu entry; siteUrl is the entry at defaultUrlIndex, and
	 * handleMenuCommand appends modelName to it before passing it to MJGame.openUrl.
	 */
	public static String[] siteUrls = new String[4];
	private static byte defaultUrlIndex;
	public static String siteUrl;
	/**
	 * When true, confirmDialog returns true at once, so every purchase path succeeds without a
	 * message being sent.
	 */
	public static boolean paymentFree;
	/**
	 * Counts paints made while gameState is 97: the first paint draws only the wait notice, and
	 * the purchase starts on a later paint, once that notice has been shown.
	 */
	int waitFrames;
	/**
	 * Network chosen on the connection screen (state 105), kept at 0 or 1 by the toggle in
	 * handleKey.
	 */
	static int connectionChoice;
	boolean loading;
	/**
	 * Parity of this counter picks the blink colour of the highlighted option on the connection
	 * screen.
	 */
	int blinkCounter;
	/**
	 * Tile kinds, computed as (code - 1) / 4, taken from the recorded meld codes when the
	 * tile-picking prop opens; 99 marks a slot that had no meld code.
	 */
	public int[] selectedTiles;
	/**
	 * One flag per tile kind (34 entries). A 1 tells stepCursorBack and stepCursorForward to skip
	 * that kind in the picker; the array is filled when the picker opens and cleared after a pick.
	 */
	private int[] kindUsed;
	/**
	 * One flag per tile code, indexed by code minus one. A 1 means that copy is already on the
	 * table or in hand, so the picker has to give out another copy of the chosen kind.
	 */
	private int[] tileUsed;
	/**
	 * Image index of the last drawn tile when the tracker holds it; 144 means none, which keeps it
	 * out of kindUsed.
	 */
	private int lastTile;
	/**
	 * Code of the tile the player has just drawn, refreshed on every table paint that shows one.
	 */
	public int lastDiscard;
	/**
	 * First of the two sample hands shown on state 66, moved in steps of 2 and kept between 0 and
	 * 28.
	 */
	private int scrollOffset;
	/**
	 * Copied from enterRankScreen's showEffect; while it is true, the confirm key at the table
	 * does not discard.
	 */
	public boolean partialSetAllowed;
	/**
	 * Total fan of the last result screen, summed by paint while it draws the ranking list and
	 * added to the player's points when the result is confirmed.
	 */
	private int roundScore;
	private int listScroll;
	/**
	 * Selected prop on state 15, cycled through 0, 1 and 2.
	 */
	private byte rewardIndex;
	/**
	 * Confirm presses on the card mini-game: the first press reveals the chosen card and a later
	 * press acts on it.
	 */
	public int clickCount;
	/**
	 * Opponent portrait in a 2×2 grid: 0 and 1 on the top row, 2 and 3 below, so up and down move
	 * by 2 and left and right by 1.
	 */
	private byte selectedCharacter;
	/**
	 * Values behind the five face-down cards of the mini-game, a permutation of 0 to 4; a value
	 * above 2 wins the large picture.
	 */
	private int[] shuffledOrder;
	/**
	 * Card position in the mini-game, 0 to 4, wrapping at both ends while no card is confirmed.
	 */
	public int cursor;
	public boolean confirmed;
	public boolean showPreview;
	private byte frameCounter;
	/**
	 * Screen code read by paint, handleKey and the run loop. Examples: 1 is the table, 2 the round
	 * result, 3 the score table, 8 the character choice, 22 the main menu, 97 and 98 the purchase
	 * wait screens and 99 the result picture.
	 */
	protected static byte gameState;
	/**
	 * gameState saved by confirmDialog while it shows the wait screen during sending; it is
	 * restored once the send returns.
	 */
	private static byte previousState;
	/**
	 * Selects what a pending state-97 paint completes: 1 adds five lives and 2 unlocks the
	 * selected character. confirmDialog resets it to 0.
	 */
	private static byte purchaseType;
	/**
	 * Set together with purchaseType; paint clears it before calling confirmDialog, so later
	 * paints in state 97 do not start a second purchase.
	 */
	private static boolean purchasePending;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Row of the tile picker: rows 0 to 2 hold nine kinds each, row 3 holds four kinds starting at
	 * kind 27, and row 4 holds three kinds starting at kind 31; cursorCol is the position inside
	 * the row.
	 */
	private int cursorRow;
	private int cursorCol;
	/**
	 * Tile kind chosen in the picker; pickedCode is the concrete tile code derived from it.
	 */
	private int pickedIndex;
	private int pickedCode;
	/**
	 * Set when the player takes the win option; it gates point gains and the mini-game after the
	 * round.
	 */
	public boolean bonusGranted;
	private MJGame game;
	private Round currentHand;
	/**
	 * Which bar the table shows along the bottom: 0 none, 1 the five action options, 2 the chow
	 * choices, 3 the kong candidates.
	 */
	private int menuMode;
	private Vector rankList;
	private int[] scoreArray;
	private Tile selectedTile;
	/**
	 * Set by selectLastTile. While it is true, the player can move the raised tile and discard it.
	 */
	private boolean tileSelectMode;
	private Tile hoveredTile;
	private int hoveredIndex;
	public int characterIndex;
	private Image effectImage;
	private boolean showRank;
	/**
	 * The five action options that activateMenu maps to win, kong, pong, chow and pass. The last
	 * one starts true, and clearUnlocked and startRound leave it set.
	 */
	private boolean[] unlocked;
	/**
	 * Cursor in whichever bar menuMode shows; -1 in chow mode means no group is raised yet.
	 */
	private int menuIndex;
	/**
	 * Up to three chow choices received through setGroups; null entries mark missing choices and
	 * are skipped by moveGroupCursor.
	 */
	private Tile[][] groupTiles;
	private int groupCount;
	private int groupLastIndex;
	private Vector handTiles;
	/**
	 * Left true by onHandDealt when every offered kong tile had been offered before; the table
	 * then shows a hint, and the 3 key opens the action bar.
	 */
	private boolean needsOpenTile;
	/**
	 * Tiles already offered as kong candidates this round. startRound clears it, and onHandDealt
	 * uses it to spot repeat offers.
	 */
	private TileList discardPile;
	public static Image menuIcon;
	public static Image[] menuIcons;
	private static Image downArrowImage;
	private static Image upArrowImage;
	private static Image arrowImage;
	private static Image upButton;
	private static Image downButton;
	private static Image flowerImage;
	private static Image backTile;
	private static Image dealerImage;
	private static Image doorImage;
	private static Image actionImage;
	private static Image[] characterImages;
	private static Image[] nameImages;
	private static Image grayOverlay;
	private static Image leftCross;
	private static Image bkCross;
	private static Image titleImage;
	private static Image pkImage;
	private static Image smallGameSheet;
	private static Image[] scoreDigits;
	private static Image[] propImages;
	private static String[][] characterInfo;
	private static String[] messages;
	private static String[] rankNames;
	private static String[] messageLinesA;
	private static String[] messageLinesB;
	private static String[] messageLinesC;
	private static String[] messageLinesD;
	public static Image background;
	Thread gameThread;
	private static String[] infoLines;
	private static int infoScroll;
	private static Image[] bigImages;
	private static Image resultImage;
	/**
	 * Vertical offset of the large picture; the run loop moves it back and forth while autoAnimate
	 * is set, and paint adds 10.
	 */
	private static int bigOffsetX;
	private static int resultOffsetY;
	private static boolean resultDirection;
	public static boolean autoAnimate;
	private static boolean bigDirection;
	private static byte offsetHalf;
	private static Image[] cardImages;
	private static Image[] tileImages;
	private static Image[] tileImagesAlt;
	public static Image[] cornerTiles;
	private static Image backgroundTile;
	private static Image[] flowerImages;
	private static Image[][] actionImageGrid;
	public static Image coinImage;
	private static int tileWidth;
	private static int tileHeight;
	private String[] helpLines;
	/**
	 * One row per selectedCharacter and one column per seat; column 0 is the player and only
	 * column 2 differs between rows.
	 */
	private static final String[][] seatNames;
	private static final String[] scoreLabels;
	/**
	 * Positions of the opponents' face-down rows on the table; detectPhoneModel shifts some y
	 * values on taller screens.
	 */
	private static int[][] handPos;
	private static final int[][] groupPos;
	private static final int[][] dirOffsets;
	private static final int[] tilePos;
	private static final int[] rankPos;
	private static final int[][] avatarPos;
	private static final int[][] namePos;
	private static final int[][] pickPos;
	private static final int[] tileStep;
	private static final int[][] dealPos;
	private static final int[] dealStep;
	private static final int[][] discardPosB;
	private static final int[][] groupPosB;
	private static final int[][] hoverPos;
	private static final int[][] dealerPos;
	private static final int[][] doorPos;
	private static final int[][] pairOffset;
	/**
	 * Lives. One is spent when the player's score runs out, five are added per purchase and one is
	 * awarded for each declared win.
	 */
	public int coins;
	/**
	 * Soft-key commands handled by commandAction; types 2 and 4 are the MIDP BACK and OK command
	 * types.
	 */
	public static Command cancelCmd;
	public static Command buyCmd;
	public static Command cancelCmd2;
	public static Command buyCmd2;
	/**
	 * Key code stored by keyPressed for the game thread; a second press before the next tick
	 * replaces the first.
	 */
	int pendingKey;
	boolean keyPending;
	private static final Font font;
	private static String[] modelPrefixes;
	private static String[] modelNames;
	private static byte modelIndex;
	private static String modelName;
	/**
	 * Anchor used by drawClipped's DirectGraphics calls; 0 places images by their top-left corner.
	 */
	static byte imageAnchor;
	public static DirectGraphics directGraphics;
	private boolean musicStarted;
	private Player midiPlayer;
	private InputStream midiStream;
	private boolean splashDone;
	private Image splashImage;
	/**
	 * Main menu labels. handleMenuCommand compares selections with these strings by value, so each
	 * position fixes the action of its entry.
	 */
	private static final String[] menuLabels;
	private boolean continueShown;
	private int menuBoxWidth;
	private int menuBoxHeight;
	private int menuRowHeight;
	private Vector menuItems;
	private int menuSelected;
	private static String[] gatewayIds;
	private static String[] gatewayPorts;
	private static String priceText;
	private static String prefixText;
	private static String productId;
	private static String[] postfixes;
	/**
	 * Which of the two gateways sendSms uses. loadConfig picks the second one when its id is
	 * non-empty, and each failed send switches between them.
	 */
	private static int gatewayIndex;
	/**
	 * Failed sends counted across all calls; once more than two have failed, sendSms stops
	 * retrying.
	 */
	private static int smsFailures;

	/**
	 * Withdraws every action option except the last one (pass) and hides the bar. handleKey calls
	 * it before acting on a chosen option, so the next offer starts with only pass available.
	 */
	private void clearUnlocked() {
		for (int i = 0; i < unlocked.length - 1; i++) {
			this.unlocked[i] = false;
		}
		this.menuMode = 0;
	}

	/**
	 * Steps the bar cursor by direction, wrapping from 4 to 0 and from 0 to 4, and keeps stepping
	 * past options that are not unlocked. unlocked[4] is never cleared, so the loop always stops.
	 */
	private void moveMenuCursor(int direction) {
		do {
			this.menuIndex += direction;
			if (this.menuIndex >= 5) this.menuIndex = 0;
			if (this.menuIndex < 0)  this.menuIndex = 4;
		} while(!this.unlocked[this.menuIndex]);
		repaint();
	}

	/**
	 * Order matters here: loadSettings adjusts the static layout for the device and loadConfig
	 * fills the gateway fields before any purchase can run. The game thread started near the end
	 * begins ticking and repainting at once.
	 */
	public MahjongCanvas(MJGame game) {
		this.waitFrames = 0;
		this.selectedTiles = new int[4];
		this.kindUsed = new int[34];
		this.tileUsed = new int[136];
		// 144 is the "no last tile" marker that the prop and picker code check for.
		this.lastTile = 144;
		this.shuffledOrder = new int[5];
		// Only the last option (pass) is available before any offer.
		this.unlocked = new boolean[]{false, false, false, false, true};
		
		this.helpLines = new String[]{
				"方向键：选牌", 
				"右软键：游戏菜单", 
				"左软键：购买道具", 
				"1键：查看对家牌", 
				"确定/5键：发牌/确定", 
				"电话：", 
				"010-55501234-00", 
				"客服邮件：", 
				"support@games.example", 
				" 网站：wap.games.example"};
		
		// Starts with one life.
		this.coins = 1;
		
		setFullScreenMode(true);
		loadSettings();
		loadConfig();
		this.groupTiles = new Tile[3][];
		this.handTiles = new Vector();
		this.discardPile = new TileList();
		this.game = game;
		initMusic();
		this.splashDone = false;
		this.continueShown = false;
		this.menuBoxWidth = 103;
		this.menuBoxHeight = 128;
		this.menuRowHeight = 17;
		this.menuItems = new Vector();
		this.menuSelected = 0;
		new Vector();
		// Starts the tick loop in run, which also handles input from now on.
		this.gameThread = new Thread(this);
		this.gameThread.start();
		
		try {
			if (this.splashImage == null) {
				this.splashImage = Image.createImage("/images/splash.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The menu starts as the seven menuLabels; replaceMenuWithContinue and restoreMenu edit
		// this copy later.
		for (int idx = 0; idx < menuLabels.length; ++idx) {
			this.menuItems.addElement(menuLabels[idx]);
		}
	}

	/**
	 * Ticks about ten times a second forever. All key handling happens here rather than in
	 * keyPressed, so handleKey always runs on this thread and never overlaps itself.
	 */
	public final void run() {
		while (true) {
			// Music reacts only while sound is on: it stops on the table (state 1) and starts
			// elsewhere unless the player already reports 400, the MIDP Player.STARTED state.
			if (this.game.soundOn && musicState != gameState) {
				musicState = gameState;
				if (gameState == 1) {
					try {
						this.midiPlayer.stop();
					} catch (Exception ignoredException) {
					}
				} else {
					try {
						if (400 != this.midiPlayer.getState()) {
							this.midiPlayer.start();
						}
					} catch (Exception ignoredException) {
					}
				}
			}
			
			// Handles one queued key per tick and then clears the flag; presses made in between
			// overwrite pendingKey and are lost.
			if (this.keyPending) {
				handleKey(this.pendingKey);
				this.keyPending = false;
			}
			
			// frameCounter is a byte. Resetting it after 100 keeps it below 127 and gives a
			// 101-tick cycle, about 10 s. The first reset also dismisses the splash when no key
			// has done so.
			this.frameCounter++;
			if (this.frameCounter > 100) {
				this.frameCounter = 0;
				if (!this.splashDone) {
					this.splashDone = true;
					this.splashImage = null;
				}
			}
			
			// Pans the large picture: the offset falls until the picture's bottom is 10 px above
			// the screen bottom, then rises until its top is back near 0. Example: with
			// screenHeight 220 and a 400-px picture, the offset falls to -201 (bottom edge at
			// 209), then rises to -9 (top edge at 1).
			if (autoAnimate) {
				if (bigDirection) {
					// No offset change while the picture is not loaded, so the pan waits until
					// handleKey has created it.
					if (bigImages[this.selectedCharacter] != null) {
						bigOffsetX--;
						if (bigOffsetX + 10 < screenHeight - bigImages[this.selectedCharacter].getHeight() - 10) {
							bigDirection = false;
						}
					}
				} else {
					bigOffsetX++;
					if (bigOffsetX + 10 > 0) {
						bigDirection = true;
					}
				}
			}
			
			// The same back-and-forth pan, applied to resultImage while the result picture (state
			// 99) is shown.
			if (gameState == 99) {
				if (resultDirection) {
					resultOffsetY--;
					if (resultOffsetY + 10 < screenHeight - resultImage.getHeight() - 10) {
						resultDirection = false;
					}
				} else {
					resultOffsetY++;
					if (resultOffsetY + 10 > 0) {
						resultDirection = true;
					}
				}
			}
			
			try {
				// Sets the tick length that every frame-count timing in the class is measured in.
				Thread.sleep(100L);
			} catch (InterruptedException interruptedException) {
			}
			
			repaint();
		}
	}

	/**
	 * The buy commands do not send anything themselves. They set purchaseType and purchasePending
	 * and switch to state 97, where paint first shows a wait notice and then runs confirmDialog.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == cancelCmd) {
			this.game.backToGame();
		} else if (cmd == buyCmd) {
			purchaseType = 1;
			purchasePending = true;
			gameState = 97;
			this.game.showCanvas();
		} else if (cmd == cancelCmd2) {
			// Cancelling the character purchase returns to the character choice (state 8).
			gameState = 8;
			this.game.showCanvas();
		} else if (cmd == buyCmd2) {
			purchaseType = 2;
			purchasePending = true;
			gameState = 97;
			this.game.showCanvas();
		}
	}

	/**
	 * Fills the whole logical screen with one solid colour; many screens call it first to wipe the
	 * previous frame.
	 */
	private static void clearBackground(Graphics g) {
		g.setColor(6332664);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows sample hands scrollOffset and scrollOffset+1. Each tile code divided by 4 gives an
	 * image kind, seven tiles per row: column resets at slot 7 and the row drops 18 px. Example:
	 * slot 9 lands in column 3, so x = 26 + screenWidth/2 - 39. The second hand is drawn 36 + 10
	 * px lower.
	 */
	private void drawTileRows(Graphics g) {
		clearBackground(g);
		for (int i = this.scrollOffset; i < this.scrollOffset + 2; ++i) {
			int column = 0;
			int rowOffsetY = 0;
			int handOffsetY = 0;
			if (i != this.scrollOffset) {
				handOffsetY = 10;
			}
			for (int slot = 0; slot < 14; ++slot) {
				column++;
				if (slot == 7) {
					column = 1;
					rowOffsetY = 18;
				}
				int kind = this.game.engine.sampleHands[i][slot] / 4;
				g.drawImage(
						tileImages[kind],
						(column - 1) * tileWidth + screenWidth / 2 - 39,
						rowOffsetY + i % 2 * 36 + handOffsetY + 40, 20
				);
				g.setColor(16776960);
				// The fan name and its text come from FanIndex.forHand for this hand and are
				// centred at the top of the screen.
				g.drawString(this.game.engine.fanNames[FanIndex.forHand(i)], screenWidth
						/ 2
						- font.stringWidth(this.game.engine.fanNames[FanIndex.forHand(i)]) / 2, 0, 0);
				g.drawString(this.game.engine.fanTexts[FanIndex.forHand(i)], screenWidth
						/ 2
						- font.stringWidth(this.game.engine.fanTexts[FanIndex.forHand(i)]) / 2, font
						.getHeight()
						+ 2, 0);
			}
		}
		// The arrows shift by 1 px on two of every three frames, which makes them bob.
		g.drawImage(upButton, screenWidth / 2 - upButton.getWidth() / 2,
				40 - upButton.getHeight() + (this.frameCounter % 3 == 0 ? 0 : -1), 0);
		g.drawImage(downButton, screenWidth / 2 - downButton.getWidth() / 2,
				40 + tileImages[0].getHeight() * 4 + (this.frameCounter % 3 == 0 ? 0 : 1), 0);
	}

	/**
	 * Offers the sample hand at game.sampleIndex for purchase (state 88), with its price, fan name
	 * and text above it and yes/no labels in the bottom corners.
	 */
	private void drawBuyScreen(Graphics g) {
		drawTiledBackground(g);
		int i = 0;
		int i2 = 0;
		g.setColor(255, 255, 255);
		g.drawString("您可以购买", screenWidth / 2
				- font.stringWidth("您可以购买") / 2, 0, 0);
		g.drawString(
				new StringBuffer().append("高番牌型").append(priceText).append("").toString(),
				screenWidth
						/ 2
						- font
								.stringWidth(
										new StringBuffer().append("高番牌型").append(priceText).append("")
												.toString()) / 2, 20, 0);
		// Same seven-per-row layout as drawTileRows, placed 40 px lower to make room for the price
		// lines.
		for (int i3 = 0; i3 < 14; ++i3) {
			i++;
			if (i3 == 7) {
				i = 1;
				i2 = 18;
			}
			int i4 = this.game.engine.sampleHands[this.game.sampleIndex][i3] / 4;
			g.drawImage(tileImages[i4], (i - 1) * tileWidth + screenWidth / 2
					- 39, i2 + 0 + 40 + 40, 20);
			g.drawString(this.game.engine.fanNames[FanIndex.forHand(this.game.sampleIndex)], (screenWidth / 2)
					- (font.stringWidth(this.game.engine.fanNames[FanIndex.forHand(this.game.sampleIndex)]) / 2), 40, 0);
			g.drawString(this.game.engine.fanTexts[FanIndex.forHand(this.game.sampleIndex)], screenWidth / 2
					- font.stringWidth(this.game.engine.fanTexts[FanIndex.forHand(this.game.sampleIndex)]) / 2, font
					.getHeight() + 2 + 40, 0);
		}
		g.drawString("是", 2, screenHeight - font.getHeight() - 2, 0);
		g.drawString("否", screenWidth - font.stringWidth("否") - 2, screenHeight
				- font.getHeight() - 2, 0);
	}

	/**
	 * Draws the tile picker (state 17). starts holds the first kind of each picker row, so a
	 * cursor at row r and column c shows kind starts[r] + c; for example, row 3 column 2 gives
	 * kind 29. The row heads are drawn side by side, and the tile under the cursor replaces the
	 * head of its row.
	 */
	private void drawPropertyScreen(Graphics g) {
		drawTiledBackground(g);
		g.drawImage(pkImage, screenWidth / 2 - pkImage.getWidth() / 2, 40, 0);
		int[] starts = new int[] { 0, 9, 18, 27, 31 };
		for (int i = 0; i < 5; ++i) {
			g.drawImage(
					tileImages[starts[i]],
					screenWidth / 2 - pkImage.getWidth() / 2
							+ 14 + i * 21, 51, 0
			);
		}
		g.drawImage(
				tileImages[this.cursorCol + starts[this.cursorRow]], screenWidth
						/ 2
						- pkImage.getWidth() / 2 + 14
						+ this.cursorRow * 21, 51, 0
		);
		// Frame and bobbing-free up/down buttons mark the selected row; its column changes with up
		// and down.
		g.drawRect(
				screenWidth / 2
						- pkImage.getWidth() / 2 + 14
						+ this.cursorRow * 21, 51, tileWidth, tileHeight
		);
		g.drawImage(upButton, screenWidth / 2
				- pkImage.getWidth() / 2 + 14
				+ this.cursorRow * 21 + 1, 41, 0);
		g.drawImage(downButton, screenWidth / 2
				- pkImage.getWidth() / 2 + 14
				+ this.cursorRow * 21 + 1, 74, 0);
		// Bevelled hint box: a filled rectangle, dark lines just inside and light lines on the
		// outer edge. Several screens repeat the same pattern.
		g.setColor(4743125);
		g.fillRect(24, 91, 128, 40);
		g.setColor(3158040);
		g.drawLine(24, 92, 152, 92);
		g.drawLine(151, 91, 151, 131);
		g.drawLine(24, 130, 152, 130);
		g.drawLine(25, 91, 25, 130);
		g.setColor(14211240);
		g.drawLine(24, 91, 152, 91);
		g.drawLine(152, 91, 152, 131);
		g.drawLine(24, 131, 152, 131);
		g.drawLine(24, 91, 24, 130);
		g.setColor(255, 255, 255);
		// Switches between the two hint pairs every 15 ticks (about 1.5 s).
		if (this.frameCounter % 30 < 15) {
			g.drawString("左右键选牌的种类", 24, 92, 0);
			g.drawString("上下选牌的序数", 24, 112, 0);
		} else {
			g.drawString("按确定购买，", 24, 92, 0);
			g.drawString("按右软键返回。", 24, 112, 0);
		}
	}

	/**
	 * Shows level and the best winning hand (state 16). Stored codes are 1-based, so (code - 1) /
	 * 4 gives the image kind (code 37 becomes kind 9), and 200 marks an empty slot, which is left
	 * blank. Hand, melds and kongs each wrap after seven tiles.
	 */
	private void drawPlayerStats(Graphics g) {
		drawBorder(g);
		g.setColor(255, 255, 255);
		g.drawString("玩家等级：", 20, 10, 0);
		g.drawString(
				new StringBuffer().append("").append(this.game.level).toString(),
				50 + font.stringWidth("玩家等级："), 10, 0
		);
		int i = 0;
		int i2 = 0;
		for (int i3 = 0; i3 < this.game.bestHand.length; ++i3) {
			i++;
			if (i3 == 7) {
				i = 1;
				i2 = 20;
			}
			if (this.game.bestHand[i3] != 200) {
				int i4 = (this.game.bestHand[i3] - 1) / 4;
				g.drawImage(tileImages[i4], i * tileWidth, i2 + 35, 20);
			}
		}
		int i5 = 0;
		int i6 = 40;
		for (int i7 = 0; i7 < this.game.bestMelds.length; ++i7) {
			i5++;
			if (i7 == 7) {
				i5 = 1;
				i6 = 60;
			}
			if (this.game.bestMelds[i7] != 200) {
				int i8 = (this.game.bestMelds[i7] - 1) / 4;
				g.drawImage(tileImages[i8], i5 * tileWidth, i6 + 35, 0);
			}
		}
		int i9 = 0;
		int i10 = 80;
		for (int i11 = 0; i11 < this.game.bestKongs.length; ++i11) {
			i9++;
			if (i11 == 7) {
				i9 = 1;
				i10 = 100;
			}
			if (this.game.bestKongs[i11] != 200) {
				int i12 = (this.game.bestKongs[i11] - 1) / 4;
				g.drawImage(tileImages[i12], i9 * tileWidth, i10 + 35, 0);
			}
		}
		g.drawString("示例", 10, screenHeight - font.getHeight() - 4, 0);
	}

	/**
	 * Prop choice (state 15): three prop images in a row with a red frame on rewardIndex and a
	 * two-line description of the selected prop below.
	 */
	private void drawPropChoice(Graphics g) {
		drawBorder(g);
		g.drawImage(titleImage, screenWidth / 2
				- titleImage.getWidth() / 2, 15, 0);
		for (int i = 0; i < 3; ++i) {
			// Canvases exactly 204 px high get a 24 px left margin.
			g.drawImage(propImages[i], i * propImages[0].getWidth() + 4 + (
							getHeight() == 204 ? 24 : 0
					), 50, 0
			);
		}
		g.setColor(255, 0, 0);
		g.drawRect(
				this.rewardIndex * propImages[0].getWidth() + 4 + (
						getHeight() == 204 ? 24 : 0
				), 50, propImages[0].getWidth(), propImages[0].getHeight()
		);
		g.setColor(255, 255, 255);
		// The description text depends on the prop: 0 is one tile of the player's choice, 1 is a
		// view of all opponents' tiles and 2 is five lives.
		if (this.rewardIndex == 0) {
			g.drawString(
					new StringBuffer().append("").append(priceText).append("得一张").toString(),
					3, 124, 0
			);
			g.drawString("自己想要的牌", 3, 124 + font.getHeight() + 2, 0);
		} else if (this.rewardIndex == 1) {
			g.drawString(
					new StringBuffer().append("").append(priceText).append("购买后").toString(),
					3, 124, 0
			);
			g.drawString("看所有对手的牌面", 3, 124 + font.getHeight() + 2, 0);
		} else {
			g.drawString(
					new StringBuffer().append("").append(priceText).append("得5条生命").toString(),
					3, 124, 0
			);
			g.drawString("每一局费一条生命。", 3, 124 + font.getHeight() + 2, 0);
		}
	}

	/**
	 * Shows the three opponents' hands face up (state 14), one band 42 px high per seat, wrapping
	 * after seven tiles. b increments before the suit test, so a flower (suit 5) keeps its slot
	 * but is left blank.
	 */
	private void drawHandBoard(Graphics g) {
		clearBackground(g);
		for (int i = 1; i < 4; ++i) {
			g.setColor(0);
			g.drawString(seatNames[this.selectedCharacter][i], 0,
					(i - 1) * 40, 0
			);
		}
		new Tile(0);
		for (int i = 1; i < 4; ++i) {
			byte b = 0;
			int i2 = 0;
			for (int i3 = 0; i3 < this.game.engine.playerHands[i].size(); ++i3) {
				if (this.game.engine.playerHands[i].elementAt(i3) != null) {
					Tile tile = (Tile) this.game.engine.playerHands[i].elementAt(i3);
					++b;
					if (i3 == 7) {
						b = 1;
						i2 = 21;
					}
					if (tile.suit != 5) {
						int i4 = tile.imageIndex;
						g.drawImage(tileImages[i4], b * tileWidth + 26,
								i2 + (i - 1) * 42, 20
						);
					}
				}
			}
		}
	}

	/**
	 * Large character picture (state 13), drawn only while the player's score exceeds 15000, the
	 * same threshold that leads into the mini-game. Character 1 is placed 2 px further left.
	 */
	private void drawBigPicture(Graphics g) {
		clearBackground(g);
		switch (this.selectedCharacter) {
			case 0: {
				int i = bigImages[this.selectedCharacter].getWidth() / 2;
				if (this.game.scores[0] > 15000) {
					g.drawImage(bigImages[this.selectedCharacter], screenWidth
							/ 2 - i, bigOffsetX + 10, 0
					);
				}
				break;
			}
			case 1: {
				int i = bigImages[this.selectedCharacter].getWidth() / 2 + 2;
				if (this.game.scores[0] > 15000) {
					g.drawImage(bigImages[this.selectedCharacter], screenWidth
							/ 2 - i, bigOffsetX + 10, 0
					);
				}
				break;
			}
			case 2: {
				int i = bigImages[this.selectedCharacter].getWidth() / 2;
				if (this.game.scores[0] > 15000) {
					g.drawImage(bigImages[this.selectedCharacter], screenWidth
							/ 2 - i, bigOffsetX + 10, 0
					);
				}
				break;
			}
			case 3: {
				int i = bigImages[this.selectedCharacter].getWidth() / 2;
				if (this.game.scores[0] > 15000) {
					g.drawImage(bigImages[this.selectedCharacter], screenWidth
							/ 2 - i, bigOffsetX + 10, 0
					);
				}
				break;
			}
		}
	}

	/**
	 * Result picture (state 99) on a plain background, panned vertically by the run loop through
	 * resultOffsetY.
	 */
	private static void drawResultBackground(Graphics g) {
		g.setColor(14077635);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int i = resultImage.getWidth() / 2;
		g.drawImage(
				resultImage, screenWidth
						/ 2 - i, resultOffsetY + 10, 0
		);
	}

	/**
	 * Card mini-game (state 12). Before a card is confirmed, message sets A and B alternate every
	 * 15 ticks; after it, set C shows when the card won the picture and set D otherwise.
	 */
	private void drawTopBar(Graphics g) {
		drawTiledBackground(g);
		g.setColor(4743125);
		g.fillRect(0, 0, screenWidth, 40);
		g.setColor(3158040);
		g.drawLine(0, 1, screenWidth, 1);
		g.drawLine(screenWidth - 1, 0, screenWidth - 1, 40);
		g.drawLine(0, 39, screenWidth, 39);
		g.drawLine(0, 0, 0, 39);
		g.setColor(14211240);
		g.drawLine(0, 0, screenWidth, 0);
		g.drawLine(screenWidth, 0, screenWidth, 40);
		g.drawLine(0, 40, screenWidth, 40);
		g.drawLine(0, 0, 0, 39);
		g.drawImage(nameImages[this.selectedCharacter], 0, 2, 0);
		g.setColor(255, 255, 255);
		if (!this.confirmed) {
			if (this.frameCounter % 30 < 15) {
				for (int i = 0; i < messageLinesA.length; ++i) {
					g.drawString(messageLinesA[i],
							nameImages[this.selectedCharacter].getWidth(),
							i * (font.getHeight() + 2), 0
					);
				}
			} else {
				for (int i = 0; i < messageLinesB.length; ++i) {
					g.drawString(messageLinesB[i],
							nameImages[this.selectedCharacter].getWidth(),
							i * (font.getHeight() + 2), 0
					);
				}
			}
		} else if (this.showPreview) {
			for (int i = 0; i < messageLinesC.length; ++i) {
				g.drawString(messageLinesC[i],
						nameImages[this.selectedCharacter].getWidth(),
						i * (font.getHeight() + 2), 0
				);
			}
		} else {
			for (int i = 0; i < messageLinesD.length; ++i) {
				g.drawString(messageLinesD[i],
						nameImages[this.selectedCharacter].getWidth(),
						i * (font.getHeight() + 2), 0
				);
			}
		}
		// Once confirmed, every card shows its value and a larger copy of the chosen value appears
		// below; until then, all five show the face-down cell scoreDigits[5].
		if (this.confirmed) {
			for (int i = 0; i < 5; ++i) {
				g.drawImage(scoreDigits[this.shuffledOrder[i]], 3 + i * 34,
						60, 20
				);
			}
			g.drawImage(scoreDigits[this.shuffledOrder[this.cursor]], screenWidth
					/ 2 - scoreDigits[this.cursor].getWidth() / 2, 125, 0
			);
		} else {
			for (int i = 0; i < 5; ++i) {
				g.drawImage(scoreDigits[5], 3 + i * 34, 60, 20);
			}
		}
		g.setColor(255, 0, 0);
		// Red frame on the cursor card; cards are 34 px apart starting at x 3.
		g.drawRect(3 + this.cursor * 34, 60, 28, 45);
	}

	/**
	 * Character profile (state 9): portrait at the top, then infoLines clipped to a six-line
	 * window. infoScroll is zero or negative and shifts the text up by whole lines.
	 */
	private void drawInfoPanel(Graphics g) {
		drawBorder(g);
		g.drawImage(characterImages[this.selectedCharacter], screenWidth / 2
				- characterImages[this.selectedCharacter].getWidth() / 2, 0, 0);
		int i = infoLines.length;
		g.setColor(255, 255, 255);
		g.setClip(0, characterImages[this.selectedCharacter].getHeight(),
				screenWidth, 6 * (font.getHeight() + 2)
		);
		for (int i3 = 0; i3 < i; ++i3) {
			g.drawString(infoLines[i3], 3, 85 + i3
					* (font.getHeight() + 2) + infoScroll
					* (font.getHeight() + 2), 0
			);
		}
		
		// Restores the full clip so that later drawing is not cut to the text window.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Locked-character view (state 20). It shows the same 2×2 portraits as the normal choice, plus
	 * a box whose two messages alternate every 10 ticks. The box sits lower (y 100) when character
	 * 1 is selected and higher (y 21) for the others.
	 */
	private void drawCharacterMenu(Graphics g) {
		clearBackground(g);
		g.drawImage(characterImages[0], 2, 9, 0);
		g.drawImage(characterImages[1], characterImages[1].getWidth() + 4,
				9, 0
		);
		g.drawImage(characterImages[2], 2,
				characterImages[1].getWidth() + 4 + 7, 0
		);
		g.drawImage(characterImages[3], characterImages[1].getWidth() + 4,
				characterImages[1].getWidth() + 4 + 7, 0
		);

		// Grey overlays mark characters 1 to 3 while they are locked; character 0 never gets one.
		if (!this.game.characterUnlocked[1]) g.drawImage(grayOverlay, characterImages[0].getWidth() + 4 + 6, 15, 0); 
		if (!this.game.characterUnlocked[2]) g.drawImage(grayOverlay, 8, characterImages[0].getWidth() + 4 + 7 + 6, 0);
		if (!this.game.characterUnlocked[3]) g.drawImage(grayOverlay, characterImages[0].getWidth() + 4 + 6, characterImages[0].getWidth() + 4 + 7 + 6, 0);
		
		g.setColor(15923977);
		if (this.selectedCharacter < 2) {
			g.drawRect(2 + this.selectedCharacter * characterImages[0].getWidth() + 2, 9,
					   characterImages[0].getWidth(), characterImages[0].getWidth());
		} else {
			g.drawRect(2 + (this.selectedCharacter - 2) * (characterImages[0].getWidth() + 2),
					   characterImages[0].getWidth() + 2 + 7, characterImages[0].getWidth(),
					   characterImages[0].getWidth());
		}
		
		if (this.selectedCharacter == 1) {
			g.setColor(4743125);
			g.fillRect(0, 100, 128, 40);
			g.setColor(3158040);
			g.drawLine(0, 101, 128, 101);
			g.drawLine(127, 100, 127, 140);
			g.drawLine(0, 139, 128, 139);
			g.drawLine(0, 100, 0, 139);
			g.setColor(14211240);
			g.drawLine(0, 100, 128, 100);
			g.drawLine(128, 100, 128, 140);
			g.drawLine(0, 140, 128, 140);
			g.drawLine(0, 100, 0, 139);
			g.setColor(255, 255, 255);
			if (this.frameCounter % 20 >= 10) {
				g.drawString(
						new StringBuffer().append("只需花").append(priceText).append("就能").toString(), 
						0, 101, 0
				);
				g.drawString("随时与该角色游戏", 0, 121, 0);
			} else {
				g.drawString("前面关卡没完成，", 0, 101, 0);
				g.drawString("不能选择该角色。", 0, 121, 0);
			}
		} else {
			g.setColor(4743125);
			g.fillRect(0, 21, 128, 40);
			g.setColor(3158040);
			g.drawLine(0, 22, 128, 22);
			g.drawLine(127, 21, 127, 61);
			g.drawLine(0, 60, 128, 60);
			g.drawLine(0, 21, 0, 60);
			g.setColor(14211240);
			g.drawLine(0, 21, 128, 21);
			g.drawLine(128, 21, 128, 61);
			g.drawLine(0, 61, 128, 61);
			g.drawLine(0, 21, 0, 60);
			g.setColor(255, 255, 255);
			if (this.frameCounter % 20 < 10) {
				g.drawString("前面关卡没完成，", 0, 22, 0);
				g.drawString("不能选择该角色。", 0, 42, 0);
			} else {
				g.drawString(
						new StringBuffer().append("只需花").append(priceText).append("就能").toString(), 
						0, 22, 0
				);
				g.drawString("随时与该角色游戏", 0, 42, 0);
			}
		}
	}

	/**
	 * Normal character choice (state 8): four portraits in a 2×2 grid, grey overlays on locked
	 * ones and a highlight frame on selectedCharacter.
	 */
	private void drawCharacterMenuSimple(Graphics g) { 
		clearBackground(g);
		g.drawImage(characterImages[0], 2, 9, 0);
		g.drawImage(characterImages[1], characterImages[1].getWidth() + 4, 9, 0);
		g.drawImage(characterImages[2], 2, characterImages[1].getWidth() + 4 + 7, 0);
		g.drawImage(characterImages[3], characterImages[1].getWidth() + 4, characterImages[1].getWidth() + 4 + 7, 0);

		if (!this.game.characterUnlocked[1]) g.drawImage(grayOverlay, characterImages[0].getWidth() + 4 + 6, 15, 0);
		if (!this.game.characterUnlocked[2]) g.drawImage(grayOverlay, 8, characterImages[0].getWidth() + 4 + 7 + 6, 0);
		if (!this.game.characterUnlocked[3]) g.drawImage(grayOverlay, characterImages[0].getWidth() + 4 + 6, characterImages[0].getWidth() + 4 + 7 + 6, 0);
		
		g.setColor(15923977);
		if (this.selectedCharacter < 2) {
			g.drawRect(2 + this.selectedCharacter * (characterImages[0].getWidth() + 2),
					   9, characterImages[0].getWidth(), characterImages[0].getHeight());
		} else {
			g.drawRect(2 + (this.selectedCharacter - 2) * (characterImages[0].getWidth() + 2),
					   characterImages[0].getWidth() + 2 + 7, characterImages[0].getWidth(),
					   characterImages[0].getHeight());
		}
	}

	/**
	 * Covers the screen with 12 copies of the background image, 3 per row and 4 rows; yOffset
	 * steps at indexes 3, 6 and 9, so index 7 lands in column 1, row 2.
	 */
	private static void drawTiledBackground(Graphics g) {
		if (background != null) {
			int yOffset = 0;
			
			for (int row = 0; row < 12; row++) {
				if (row == 3 || row == 6 || row == 9) {
					yOffset++;
				}
				
				g.drawImage(background, (row % 3) * background.getWidth(),
						yOffset * background.getHeight(), 20);
			}
		}
	}

	/**
	 * Until splashDone is set, shows the splash centred (anchor 3 is HCENTER|VCENTER). Afterwards
	 * it draws the main menu: a frame of 16-px menu icons, border lines and the item labels.
	 */
	private void drawSplashScreen(Graphics g) {
		drawBorder(g);
		
		if (!this.splashDone) {
			g.drawImage(this.splashImage, screenWidth / 2,
					screenHeight / 2, 3);
		} else {
			// x is (128 - 103) / 2 = 12 with the box sizes set in the constructor; the fixed +24
			// and +30 offsets place the box on the larger screen.
			int x = (128 - this.menuBoxWidth) / 2;
			int y = (128 - this.menuBoxHeight) / 2;
			
			for (int col = 0; col < 6; col++) {
				for (int row = 0; row < 8; row++) {
					g.drawImage(menuIcons[4], x + col * 16 + 5 + 24, x + row * 16 - 5 + 30, 0);
				}
			}
			
			g.drawImage(menuIcons[0], x + 5 + 24, x - 5 + 30, 0);
			g.drawImage(menuIcons[2], x + 80 + 5 + 24, x - 5 + 30, 0);
			g.drawImage(menuIcons[1], x + 5 + 24, x + 112 - 5 + 30, 0);
			g.drawImage(menuIcons[3], x + 80 + 5 + 24, x + 112 - 5 + 30, 0);
			
			g.setColor(2194769);
			g.drawLine(x + 5 + menuIcons[0].getWidth() + 24, x - 5 + 30, x + 5
					+ 96 - menuIcons[0].getWidth() + 24, x - 5 + 30);
			g.drawLine(x + 5 + menuIcons[0].getWidth() + 24, x - 5 + 127 + 30,
					x + 5 + 96 - menuIcons[0].getWidth() + 24, x - 5 + 127
							+ 30
			);
			g.drawLine(x + 5 + 24, x - 5 + menuIcons[0].getHeight() + 30,
					x + 5 + 24, x - 5 + 128 - menuIcons[0].getHeight()
							+ 30
			);
			g.drawLine(x + 5 + 95 + 24, x - 5 + menuIcons[0].getHeight()
					+ 30, x + 5 + 95 + 24, x - 5 + 128
					- menuIcons[0].getHeight() + 30);
			
			g.setColor(5160585);
			g.drawLine(x + 5 + menuIcons[0].getWidth() + 24, x - 5 + 1 + 30, x + 5
					+ 96 - menuIcons[0].getWidth() + 24, x - 5 + 1 + 30);
			g.drawLine(x + 5 + menuIcons[0].getWidth() + 24, x - 5 + 127 - 1
					+ 30, x + 5 + 96 - menuIcons[0].getWidth() + 24,
					x - 5 + 127 - 1 + 30
			);
			g.drawLine(x + 5 + 1 + 24, x - 5 + menuIcons[0].getHeight() + 30,
					x + 5 + 1 + 24, x - 5 + 128 - menuIcons[0].getHeight()
							+ 30
			);
			g.drawLine(x + 5 + 95 - 1 + 24, x - 5 + menuIcons[0].getHeight()
					+ 30, x + 5 + 95 - 1 + 24, x - 5 + 128
					- menuIcons[0].getHeight() + 30);
			
			g.setColor(255, 255, 255);
			// Row height adapts to the item count: 19 px for six items and 17 for seven, so rows =
			// 128 / 19 = 6 or 128 / 17 = 7 and every item fits.
			if (this.menuItems.size() == 6) {
				this.menuRowHeight = 19;
			} else if (this.menuItems.size() == 7) {
				this.menuRowHeight = 17;
			}
			
			int rows = this.menuBoxHeight / this.menuRowHeight;
			
			int labelY = y + 6;
			for (int i = 0; i < rows && i < this.menuItems.size(); i++) {
				String item = (String) this.menuItems.elementAt(i);
				g.drawString(item,
						x + 28 - 5 + 24,
						labelY + 6 + 30, 20
				);
				
				// The sound entry also shows its current on or off state next to its label.
				if (item.equals(menuLabels[4])) {
					g.drawString(this.game.soundOn ? "开" : "关", x + 28 - 5 + 24 + font.stringWidth("三个字"),
							labelY + 6 + 30, 20
					);
				}
				
				labelY += this.menuRowHeight;
			}
			
			// The selected row gets a white triangle marker, and its label is redrawn in black
			// over the white one at the same position.
			if (this.menuSelected != -1) {
				int markerY = (128 - this.menuBoxHeight) / 2 + 6 + this.menuSelected * this.menuRowHeight;
				g.setColor(16777215);
				g.drawLine(x + 16 - 5 + 24,
						markerY + 18 + 30, x + 24 - 5 + 24, markerY + 13
								+ 30
				);
				g.drawLine(x + 16 - 5 + 24, markerY + 8 + 30, x + 24
						- 5 + 24, markerY + 13 + 30);
				g.drawLine(x + 16 - 5 + 24, markerY + 8 + 30, x + 16 - 5
						+ 24, markerY + 18 + 30);
				
				g.setColor(0, 0, 0);
				g.drawString((String) this.menuItems.elementAt(this.menuSelected),
						x + 28 - 5 + 24,
						markerY + 6 + 30, 20
				);
			}
		}
	}

	/**
	 * Connection choice (state 105), or a loading notice once loading is set. Anchor 65 is
	 * HCENTER|BASELINE, and baseY centres the three lines vertically.
	 */
	private void drawConnectScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.loading) {
			String label = "加载中...";
			g.setColor(16776960);
			g.drawString(label, screenWidth >> 1, screenHeight >> 1, 65);
		} else {
			int baseY = screenHeight - (font.getHeight() * 3) - 6 >> 1;
			g.setColor(16777215);
			g.drawString("请选择连接:", screenWidth >> 1, baseY, 65);
			g.setColor(16777215);
			// The chosen option blinks between yellow and red as blinkCounter changes parity; the
			// other option stays white.
			if (connectionChoice == 0) {
				if ((this.blinkCounter & 1) == 0) {
					g.setColor(16776960);
				} else {
					g.setColor(16711680);
				}
			}
			g.drawString("移动", screenWidth >> 1, baseY + font.getHeight() + 3, 65);
			g.setColor(16777215);
			if (connectionChoice == 1) {
				if ((this.blinkCounter & 1) == 0) {
					g.setColor(16776960);
				} else {
					g.setColor(16711680);
				}
			}
			g.drawString("联通", screenWidth >> 1, baseY + (font.getHeight() + 3) * 2, 65);
		}
	}

	/**
	 * Draws the screen for the current gameState. The frame image goes straight to the display;
	 * everything else is composed in MJGame.offscreenGraphics and then copied centred through
	 * MJGame.offscreenImage.
	 */
	public final void paint(Graphics g) {
		g.drawImage(frameImage, 0, 0, 0);
		Graphics chartG = MJGame.offscreenGraphics;
		chartG.setFont(font);
		chartG.setColor(3381606);
		chartG.fillRect(0, 0, screenWidth, screenHeight);
		switch (gameState) {
			case 8:
				drawCharacterMenuSimple(chartG);
				break;
			case 9:
				this.drawInfoPanel(chartG);
				break;
			case 12:
				this.drawTopBar(chartG);
				break;
			case 13:
				this.drawBigPicture(chartG);
				break;
			case 14:
				this.drawHandBoard(chartG);
				break;
			case 15:
				this.drawPropChoice(chartG);
				break;
			case 16:
				this.drawPlayerStats(chartG);
				break;
			case 17:
				this.drawPropertyScreen(chartG);
				break;
			case 20:
				this.drawCharacterMenu(chartG);
				break;
			case 22:
				this.drawSplashScreen(chartG);
				break;
			case 66:
				this.drawTileRows(chartG);
				break;
			case 88:
				this.drawBuyScreen(chartG);
				break;
			// Purchase wait screen. The first paint only draws "please wait". A later paint with
			// purchasePending set runs confirmDialog inside paint, which blocks until the send
			// returns, and then sets the next screen.
			case 97:
				this.waitFrames++;
				if (this.waitFrames < 2) {
					clearBackground(chartG);
					String msg = "请稍后...";
					chartG.setColor(255);
					chartG.fillRect(
							(screenWidth - font.stringWidth(msg)) / 2 - 2,
							screenHeight / 2 - 2,
							font.stringWidth(msg) + 4,
							font.getHeight() + 4
					);
					chartG.setColor(12933414);
					chartG.drawRect(
							(screenWidth - font.stringWidth(msg)) / 2 - 2,
							screenHeight / 2 - 2,
							font.stringWidth(msg) + 4,
							font.getHeight() + 4
					);
					chartG.setColor(0);
					chartG.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, screenHeight / 2, 0);
				} else if (purchasePending) {
					this.waitFrames = 0;
					purchasePending = false;
					// Type 1 adds five lives, saves and returns to the game; type 2 unlocks
					// selectedCharacter and opens its profile, or falls back to the character
					// choice when the purchase fails.
					if (purchaseType == 1) {
						if (this.confirmDialog(0)) {
							this.coins += 5;
							this.game.saveRecord();
							this.game.backToGame();
						} else {
							this.game.backToGame();
						}
					} else if (purchaseType == 2) {
						if (this.confirmDialog(0)) {
							this.game.characterUnlocked[this.selectedCharacter] = true;
							infoLines = characterInfo[this.selectedCharacter];
							gameState = 9;
							this.game.showCanvas();
						} else {
							gameState = 8;
							this.game.showCanvas();
						}
					}
				}
				break;
			case 98: {
				clearBackground(chartG);
				String msg = "请稍后...";
				chartG.setColor(255);
				chartG.fillRect(
						(screenWidth - font.stringWidth(msg)) / 2 - 2,
						screenHeight / 2 - 2,
						font.stringWidth(msg) + 4,
						font.getHeight() + 4
				);
				chartG.setColor(12933414);
				chartG.drawRect(
						(screenWidth - font.stringWidth(msg)) / 2 - 2,
						screenHeight / 2 - 2,
						font.stringWidth(msg) + 4,
						font.getHeight() + 4
				);
				chartG.setColor(0);
				chartG.drawString(msg, (screenWidth - font.stringWidth(msg)) / 2, screenHeight
						/ 2, 0
				);
				break;
			}
			case 99:
				drawResultBackground(chartG);
				break;
			case 100: { 
				// Purchase prompts 100 and 101 share drawMessageBox; handleKey turns their yes key
				// into state 97.
				String promptText = new StringBuffer().append("只需").append(priceText).append("就可以购买5条生命并保存记录，获得更高得分，与三国名将对局！").toString();
				this.drawMessageBox(chartG, promptText);
				break;
			}
			case 101: {
				String promptText = new StringBuffer()
						.append("想和我打牌么？只要花").append(priceText).append("就可以了呀！").toString();
				this.drawMessageBox(chartG, promptText);
				break;
			}
			case 105:
				this.drawConnectScreen(chartG);
				break;
			// Table, result, help, status and score screens share this branch; each block below
			// checks gameState itself.
			default:
				drawTiledBackground(chartG);
				// The life count is drawn twice at the same spot, first in black and then in
				// yellow.
				if (gameState == 1) {
					chartG.drawImage(coinImage, 0, screenHeight
							- font.getHeight(), 20
					);
					chartG.setColor(0, 0, 0);
					chartG.drawString(
							new StringBuffer().append("").append(this.coins).toString(),
							0 + coinImage.getWidth(), screenHeight
									- font.getHeight(), 20
					);
					chartG.setColor(16776960);
					chartG.drawString(
							new StringBuffer().append("").append(this.coins).toString(),
							0 + coinImage.getWidth(), screenHeight
									- font.getHeight(), 20
					);
				}
				if (gameState == 7) {
					drawBorder(chartG);
					chartG.setColor(255, 255, 255);
					chartG.drawString("玩家金钱：", 18, 16, 20);
					chartG.drawString("头衔：", 20, 34, 20);
					chartG.drawString("游玩盘数：", 20, 52, 20);
					chartG.drawString("最高番数：", 20, 70, 20);
					chartG.drawString("等级：", 20, 88, 20);
					chartG.drawString("最高积分：", 20, 106, 20);
					chartG.drawString("升级尚需：", 20, 124, 0);
					chartG.drawString(
							new StringBuffer().append("").append(rankNames[this.game.level]).toString(),
							20 + font.stringWidth("头衔："), 34, 20);
					chartG.drawString(new StringBuffer().append("")
							.append(this.game.scores[0]).toString(),
							20 + font.stringWidth(" 玩家金钱："), 16, 20
					);
					chartG.drawString(new StringBuffer().append("")
							.append(this.game.gamesPlayed).toString(),
							20 + font.stringWidth("游玩盘数："), 52, 20);
					chartG.drawString(
							new StringBuffer().append("").append(this.game.bestFan).toString(),
							22 + font.stringWidth("最高番数："), 70, 20);
					chartG.drawString(new StringBuffer().append("")
							.append(this.game.level).toString(),
							22 + font.stringWidth("等级："), 88, 20);
					chartG.drawString(new StringBuffer().append("")
							.append(this.game.totalPoints).toString(),
							22 + font.stringWidth("最高积分："), 106, 20);
					// Points still needed for the next level: the threshold is
					// 50·(level+1)·(level+2). At level 1 that is 300, so with 250 points the
					// screen shows 50.
					chartG.drawString(
							new StringBuffer()
									.append("")
									.append(50 * (this.game.level + 1) * (this.game.level + 2) - this.game.totalPoints)
									.toString(),
							22 + font.stringWidth("升级尚需："), 124,
							0
					);
					chartG.drawString(
							"积分",
							22 + font.stringWidth("升级尚需：")
									+ font.stringWidth(Integer
											.toString(50 * (this.game.level + 1) * (this.game.level + 2) - this.game.totalPoints)),
							124, 0
					);
				}
				if (gameState == 6) {
					drawBorder(chartG);
					int i = 15;
					// Help lines are placed 19 px apart starting at y 15.
					for (int i2 = 0; i2 < this.helpLines.length; i += 19) {
						chartG.setColor(255, 255, 255);
						chartG.drawString(this.helpLines[i2], 2, i, 20);
						i2++;
					}
				}
				// Score table (state 3): header row, then one row per seat with the name, this
				// round's score from scoreArray and the running total from game.scores. It copies
				// the off-screen image and returns early, skipping the table drawing below.
				if (gameState == 3) {
					clearBackground(chartG);
					chartG.setColor(13421568);
					chartG.fillRect(0, 0, this.getWidth(), 19);
					chartG.setColor(16777215);
					chartG.fillRect(0, 19, this.getWidth(), 19);
					chartG.fillRect(0, 57, this.getWidth(), 19);
					chartG.setColor(16777130);
					chartG.fillRect(0, 38, this.getWidth(), 19);
					chartG.fillRect(0, 76, this.getWidth(), 20);
					chartG.setColor(16776960);
					chartG.drawRect(0, 0, getWidth(), 96);
					int i2 = 1;
					for (int i3 = 0; i3 < 3; ++i3) {
						chartG.setColor(i3 == 0 ? 0 : 16724736);
						chartG.drawString(scoreLabels[i3], i2, 3, 20);
						i2 += 50;
					}
					for (int i3 = 0; i3 < 4; ++i3) {
						chartG.setColor(0);
						chartG.drawString(
								seatNames[this.selectedCharacter][i3], 1,
								3 + 19 * (i3 + 1), 20
						);
						chartG.setColor(16724736);
						chartG.drawString(
								new StringBuffer().append("")
										.append(this.scoreArray[i3]).toString(),
								42, 3 + 19 * (i3 + 1), 20
						);
						chartG.drawString(
								new StringBuffer().append("").append(this.game.scores[i3]).toString(),
								98, 3 + 19 * (i3 + 1), 20
						);
					}
					chartG.setColor(4743125);
					chartG.fillRect(24, 106, 128, 36);
					chartG.setColor(3158040);
					chartG.drawLine(24, 107, 152, 107);
					chartG.drawLine(151, 106, 151, 142);
					chartG.drawLine(24, 141, 152, 141);
					chartG.drawLine(24, 106, 24, 141);
					chartG.setColor(14211240);
					chartG.drawLine(24, 106, 152, 106);
					chartG.drawLine(152, 106, 152, 142);
					chartG.drawLine(24, 142, 152, 142);
					chartG.drawLine(24, 106, 24, 141);
					chartG.setColor(0);
					chartG.setColor(255, 255, 255);
					chartG.drawString("按确定键继续", 38, 114, 20);
					g.drawImage(MJGame.offscreenImage, (this.getWidth() - screenWidth) / 2,
							(this.getHeight() - screenHeight) / 2, 20
					);
					return;
				}
				try {
					if (gameState == 1) {
						// Dealer and door markers use 1-based seat numbers from MJGame, hence the
						// minus one.
						chartG.drawImage(dealerImage,
								dealerPos[this.game.dealerSeat - 1][0],
								dealerPos[this.game.dealerSeat - 1][1], 20
						);
						chartG.setColor(16763904);
						chartG.drawImage(doorImage,
								doorPos[this.game.doorSeat() - 1][0],
								doorPos[this.game.doorSeat() - 1][1], 20
						);
						chartG.setColor(0, 0, 0);
						TileList[] bonusLists;
						// Only the first list returned by bonusTiles is drawn, from dealPos[0] and
						// stepping right by dealStep.
						if ((bonusLists = this.game.bonusTiles()) != null) {
							int i = dealPos[0][0];
							int i2 = dealPos[0][1];
							if (bonusLists[0] != null) {
								for (int i3 = 0; i3 < bonusLists[0].size(); ++i3) {
									this.drawTile(chartG,
											(Tile) bonusLists[0].elementAt(i3), i,
											i2
									);
									i += dealStep[0];
									i2 += dealStep[1];
								}
							}
						}
					}
					if (gameState == 1) {
						if (this.currentHand != null) {
							int i = 0;
							// Discards are drawn seven per row, 16 px apart, inside a 104×110
							// clip. From the fifth full row on, the block moves up 16 px per extra
							// row to keep the newest rows visible; 35 discards fill five rows, for
							// example, so the block moves up 16 px.
							if (this.currentHand.discards.size() / 7 >= 4) {
								i = (this.currentHand.discards.size() / 7 - 4) * 16;
							}
							chartG.setClip(tilePos[0], tilePos[1], 104,
									110
							);
							for (int i2 = 0; i2 < this.currentHand.discards.size(); ++i2) {
								this.drawTileStyled(chartG,
										(Tile) this.currentHand.discards
												.elementAt(i2),
										tilePos[0] + i2 % 7 * 13,
										tilePos[1] + i2 / 7 * 16 - i,
										true, false, 5
								);
							}
							chartG.setClip(0, 0, screenWidth, screenHeight);
						}
						// Round label built from round wind, seat wind and the round count, with
						// winds converted from 1-based values.
						chartG.drawString(
								new StringBuffer()
										.append(GameConstants.DIRECTIONS[this.game.roundWind() - 1])
										.append(GameConstants.DIRECTIONS[this.game.seatWind() - 1])
										.append(this.game.roundCount())
										.toString(), 80, 132, 20
						);
					} else if (gameState == 2) {
						// Result screen (state 2): background tiles, corner pieces and a hint box
						// with the continue and view-hands prompts.
						for (int i = 0; i < 9; ++i) {
							for (int i2 = 0; i2 < 11; ++i2) {
								chartG.drawImage(cornerTiles[4], i2 * 16, i
										* 16, 0
								);
							}
						}
						chartG.drawImage(cornerTiles[0], 0, 0, 0);
						chartG.drawImage(cornerTiles[1], screenWidth
								- cornerTiles[1].getWidth(), 0, 0
						);
						chartG.drawImage(cornerTiles[2], 0, 128, 0);
						chartG.drawImage(cornerTiles[3], screenWidth
								- cornerTiles[1].getWidth(), 128, 0
						);
						chartG.setColor(4743125);
						chartG.fillRect(0, 146, screenWidth, 36);
						chartG.setColor(3158040);
						chartG.drawLine(0, 147, screenWidth - 1, 147);
						chartG.drawLine(screenWidth - 2, 146,
								screenWidth - 2, 182
						);
						chartG.drawLine(0, 181, screenWidth - 1, 181);
						chartG.drawLine(0, 146, 0, 181);
						chartG.setColor(14211240);
						chartG.drawLine(0, 146, screenWidth - 1, 146);
						chartG.drawLine(screenWidth - 1, 146,
								screenWidth - 1, 182
						);
						chartG.drawLine(0, 182, screenWidth - 1, 182);
						chartG.drawLine(0, 146, 0, 181);
						chartG.setColor(255, 255, 255);
						chartG.drawString("按确定键继续", (screenWidth - font
								.stringWidth("按确定键继续")) / 2,
								162, 20
						);
						chartG.drawString("按[1]看各家牌", (screenWidth - font
								.stringWidth("按[1]看各家牌")) / 2,
								146, 20
						);
						chartG.setColor(255, 255, 255);
						// When someone won, the ranking list of name/score hashtables is drawn and
						// its scores summed into roundScore. Lists longer than five are clipped to
						// five rows and shifted by listScroll.
						if (this.showRank) {
							int i = 0;
							if (this.rankList != null
									&& this.rankList.size() != 0) {
								if (this.rankList.size() > 5) {
									for (int i2 = 0; i2 < this.rankList
											.size(); ++i2) {
										Hashtable hashtable = (Hashtable) this.rankList
												.elementAt(i2);
										chartG.setClip(8, 8, 112,
												5 * (font.getHeight() + 4)
										);
										chartG
												.drawString(
														(String) hashtable
																.get("name"),
														rankPos[0],
														rankPos[1]
																+ (font.getHeight() + 4)
																* i2
																+ this.listScroll
																* (font.getHeight() + 4),
														20
												);
										i += ((Integer) hashtable
												.get("score")).intValue();
									}
								} else {
									for (int i2 = 0; i2 < this.rankList
											.size()
											&& i2 < 6; ++i2) {
										Hashtable hashtable = (Hashtable) this.rankList
												.elementAt(i2);
										chartG
												.drawString(
														(String) hashtable
																.get("name"),
														rankPos[0] + 5,
														rankPos[1] + 5
																+ (font.getHeight() + 4)
																* i2, 20
												);
										i += ((Integer) hashtable
												.get("score")).intValue();
									}
								}
								chartG.setClip(0, 0, screenWidth,
										screenHeight
								);
							}
							// The summed fan total shown here is the value stored in roundScore.
							chartG.drawString(
									new StringBuffer().append("总计").append(i).append("番")
											.toString(),
									88, rankPos[1] + 1 + 70 + 48, 20
							);
							this.roundScore = i;
						} else {
							// Shown instead of the list when enterRankScreen reported no winner.
							chartG
									.drawString(
											"流局",
											52,
											rankPos[1] + 28,
											20
									);
						}
					}
					// Hand rows. Seat range per state: the table (1) draws only seat 0, state 4
					// draws seats 1 to 3, and state 5 draws all four.
					if ((gameState == 1 || gameState == 4 || gameState == 5)
							&& this.game.engine.playerHands[0] != null) {
						TileList[] hands = this.game.playerTiles();
						for (int i = gameState != 4 ? 0 : 1; i < (gameState != 1 ? 4
								: 1); ++i) {
							chartG.setColor(255, 255, 255);
							if (gameState != 1) {
								chartG
										.drawString(
												seatNames[this.selectedCharacter][i],
												1, gameState != 5 ? namePos[i][1]
														: discardPosB[i][1],
												20
										);
							}
							// Seat 0 reads the round's own hand; the other seats read the lists
							// from playerTiles.
							int tileCount = i != 0 ? hands[i].size()
									: this.currentHand.hand.size();
							// Outside state 5, a hand whose size is 2 more than a multiple of 3
							// holds a just-drawn tile. That tile is left out here and drawn apart
							// further down, so 14 tiles show as 13 plus one.
							int shownCount = gameState == 5 ? tileCount
									: tileCount % 3 != 2 ? tileCount : tileCount - 1;
							int x;
							int y;
							if (gameState == 5) {
								x = discardPosB[i][0];
								y = discardPosB[i][1];
							} else {
								// Hands of any size other than 16 start 3 px further right.
								x = namePos[i][0]
										+ (shownCount != 16 ? 3 : 0);
								y = namePos[i][1];
							}
							int step = tileStep[0];
							// Tiles are laid right to left from the start position; after seven
							// tiles the row wraps, 25 px lower, or 21 px in state 5.
							for (int j = shownCount - 1; j >= 0; j--) {
								if (j == shownCount - 1 - 7) {
									y += gameState != 5 ? 25 : 21;
									x = (gameState != 5 ? namePos[i][0]
											: discardPosB[i][0])
											+ (shownCount != 16 ? 3 : 0);
								}
								// In state 4 the other seats show only tile backs.
								if (gameState != 1 && gameState != 5) {
									chartG.drawImage(backTile, x,
											y, 20);
								} else {
									Tile tile;
									if (i == 0) {
										tile = (Tile) this.currentHand
												.hand
												.elementAt(j);
									} else {
										tile = (Tile) hands[i].elementAt(j);
									}
									if (tile != null) {
										// The player's own tiles at the table use the alternate
										// image set.
										if (gameState == 1) {
											this.drawTileStyled(chartG,
													tile, x,
													y, false,
													true, 5
											);
										} else {
											this.drawTileStyled(chartG,
													tile, x,
													y, false,
													false, 5
											);
										}
									}
								}
								x -= step;
							}
							// Opponents' concealed tiles at the table: seat 2 across the top in
							// two rows, seat 1 down the left side, and seat 3 down the right using
							// the left image mirrored by drawClipped rotation 2.
							if (gameState == 1) {
								for (int k = hands[2].size() - 1; k >= 0; k--) {
									chartG.drawImage(
											bkCross, handPos[0][0] + 60
													- (12 - k) * 13 + (
													12 - k >= 6 ? 91
															: 0
											),
											handPos[0][1] + (12 - k >= 6 ? 15 : 0),
											0
									);
								}
								for (int k = hands[1].size() - 1; k >= 0; k--) {
									chartG.drawImage(
											leftCross, handPos[1][0] + (12 - k >= 6 ? 16 : 0),
											handPos[1][1] + (12 - k) * 10 + 0
													- (12 - k >= 6 ? 70 : 0), 0
									);
								}
								for (int k = 0; k < hands[3].size(); k++) {
									drawClipped(
											chartG,
											leftCross,
											0,
											0,
											leftCross.getWidth(),
											leftCross.getHeight(),
											2,
											handPos[2][0] + (k >= 7 ? 16 : 0),
											handPos[2][1] + k * 10 - (k >= 7 ? 70 : 0)
									);
								}
								// Opponents' open melds at the table. Seat 1 is drawn rotated
								// (direction 1) and stepping down 13 px, seat 2 stepping left, and
								// seat 3 rotated the other way (direction 3) and stepping up.
								for (int seat = 1; seat < 4; seat++) {
									int startX = groupPos[seat][0];
									int startY = groupPos[seat][1];
									int releaseX = tileStep[0];
									int releaseY = tileStep[1];
									for (int meld = 0; meld < this.currentHand.melds[seat]
											.size(); meld++) {
										Vector v = (Vector) this.currentHand.melds[seat]
												.elementAt(meld);
										for (int slot = 0; slot < 3; slot++) {
											Tile meldTile = (Tile) v.elementAt(slot);
											boolean isKongSuit = meldTile.concealed;
											// slot*3 + meld reaches 8 once, for example at the
											// third tile of the third meld (2·3+2), which moves
											// the drawing to a second column or row.
											if (slot * 3 + meld == 8) {
												switch (seat) {
												case 1:
													startX += 20;
													startY = groupPos[seat][1];
													break;
												case 2:
													startX = groupPos[seat][0];
													startY += 25;
													break;
												case 3:
													startX -= 20;
													startY = groupPos[seat][1];
													break;
												default:
													break;
												}
											}
											
											// Concealed melds are not drawn face up in this pass.
											if (!isKongSuit) {
												switch (seat) {
												case 1:
													this.drawTileStyled(chartG, meldTile, startX, startY, true, false, 1);
													break;
												case 2:
													this.drawTileStyled(chartG, meldTile, startX, startY, true, false, 5);
													break;
												case 3:
													this.drawTileStyled(chartG, meldTile, startX, startY, true, false, 3);
													break;
												default:
													break;
												}
											}
											
											// A meld of four tiles is drawn as three tiles, with
											// the fourth stacked on the middle one, offset by
											// dirOffsets. A concealed fourth tile shows as a
											// rotated back.
											if (v.size() % 3 == 1 && slot == 1) {
												int pairX = startX + dirOffsets[seat][0];
												int pairY = startY + dirOffsets[seat][1];
												if (isKongSuit) {
													switch (seat) {
													case 1:
														drawClipped(chartG, backTile, 0, 0, backTile.getWidth(),
																backTile.getHeight(), 6, pairX, pairY);
														break;
													case 2:
														chartG.drawImage(backTile, pairX, pairY, 20);
														break;
													case 3:
														drawClipped(chartG, backTile, 0, 0, backTile.getWidth(),
																backTile.getHeight(), 5, pairX, pairY);
														break;
													default:
														break;
													}
												} else {
													switch (seat) {
													case 1:
														this.drawTileStyled(chartG, meldTile, pairX, pairY, true, false, 1);
														break;
													case 2:
														this.drawTileStyled(chartG, meldTile, pairX, pairY, true, false, 5);
														break;
													case 3:
														this.drawTileStyled(chartG, meldTile, pairX, pairY, true, false, 3);
														break;
													default:
														break;
													}
												}
											}
											switch (seat) {
											case 1:
												startX += 0;
												startY += 13;
												break;
											case 2:
												startX -= releaseX;
												startY += releaseY;
												break;
											case 3:
												startX += 0;
												startY -= 13;
												break;
											default:
												break;
											}
										}
									}
								}
							}
							// The just-drawn tile is drawn apart at (150, 153), and its code is
							// kept in lastDiscard. Its image index goes into lastTile only when
							// the tracker holds it, which lets the prop code exclude that kind.
							if (gameState == 1 && tileCount % 3 == 2) {
								Tile tt = (Tile) this.currentHand.hand.lastElement();
								this.drawTileStyled(chartG, tt, 150,
										153, false, true, 5
								);
								this.lastDiscard = tt.code;
								if (this.game.tracker.contains(tt)) {
									this.lastTile = tt.imageIndex;
								}
							}
						}
						// Melds for the seats shown in this state. Painting also records each tile
						// code into game.meldCodes[meld][slot], and the stacked fourth tile into
						// kongCodes, so the prop, picker and best-hand code read values left by
						// the last table paint.
						for (int i = gameState != 4 ? 0 : 1; i < (gameState != 1 ? 4
								: 1); ++i) {
							int i2;
							int i3;
							if (gameState == 5) {
								i2 = groupPosB[i][0];
								i3 = groupPosB[i][1];
							} else {
								i2 = pickPos[i][0];
								i3 = pickPos[i][1];
							}
							int i4 = tileStep[0];
							int i5 = tileStep[1];
							for (int i6 = 0; i6 < this.currentHand.melds[i].size(); ++i6) {
								Vector vector = (Vector) this.currentHand.melds[i]
										.elementAt(i6);
								int i7 = 0;
								while (i7 < 3) {
									Tile tileAtIdx = (Tile) vector.elementAt(i7);
									boolean isKongSuit = tileAtIdx.concealed;
									if (i7 * 3 + i6 == 8) {
										// The wrap for this layout moves up 25 px (21 in state 5)
										// and returns to the start column.
										i3 -= (gameState != 5 ? 25 : 21);
										i2 = gameState != 5 ? pickPos[i][0] : groupPosB[i][0];
									}
									// Concealed melds show face up everywhere except state 4,
									// where they appear as backs; their codes are recorded either
									// way.
									if (!isKongSuit || gameState != 4) {
										this.drawTileStyled(
												chartG,
												tileAtIdx,
												i2,
												i3,
												true, 
												false,
												5);
										this.game.meldCodes[i6][i7] = tileAtIdx.code;
									} else {
										chartG.drawImage(backTile, i2, i3, 20);
										chartG.setColor(255, 0, 0);
										this.game.meldCodes[i6][i7] = tileAtIdx.code;
									}
									
									if (vector.size() % 3 == 1) {
										if (i7 == 1) {
											int pairX = i2
													+ pairOffset[i][0];
											int pairY = i3
													+ pairOffset[i][1];
											if (isKongSuit) {
												chartG.drawImage(
														backTile,
														pairX,
														pairY, 20
												);
												this.game.kongCodes[i6][i7] = tileAtIdx.code;
											} else {
												this.drawTileStyled(
														chartG,
														tileAtIdx,
														pairX,
														pairY,
														true, 
														false, 5
												);
												this.game.kongCodes[i6][i7] = tileAtIdx.code;
											}
										}
									}
									
									i2 += i4;
									i3 += i5;
									
									++i7;
								}
							}
						}
					}
					// Table overlays: the tile an opponent just played at its hover position, then
					// the bar for the current menuMode.
					if (gameState == 1) {
						if (this.hoveredTile != null) {
							this.drawTileStyled(chartG, this.hoveredTile,
									hoverPos[this.hoveredIndex][0],
									hoverPos[this.hoveredIndex][1],
									true, false, 5
							);
						}
						// Bar icons start at x 34 and are 23 px apart; the arrow at 41 +
						// 23·menuIndex sits over the selected icon.
						int i = 34;
						switch (this.menuMode) {
							case 1: {
								for (int i2 = 0; i2 < 5; i += 23) {
									// Grid row 0 holds the available option icons and row 2 the
									// greyed ones.
									chartG.drawImage(
											this.unlocked[i2] ? actionImageGrid[0][i2]
													: actionImageGrid[2][i2],
											i, 140, 20
									);
									i2++;
								}
								chartG.drawImage(
										arrowImage, 41
												+ 23
												* this.menuIndex, 138, 20
								);
								break;
							}
							case 2: {
								for (int i2 = 0; i2 < 3; i += 23) {
									// Row 1 marks an existing chow choice and row 3 a missing one.
									chartG.drawImage(
											this.groupTiles[i2] == null ? actionImageGrid[3][i2]
													: actionImageGrid[1][i2],
											i, 140, 20
									);
									i2++;
								}
								chartG.drawImage(
										arrowImage, 41
												+ 23
												* this.menuIndex, 138, 20
								);
								break;
							}
							case 3: {
								// Kong candidates are shown as tiles 15 px apart from x 38, with
								// the arrow at 5 + 15·menuIndex.
								int i2 = this.handTiles.size();
								for (int i3 = 0, i4 = 38; i3 < i2; i4 += 15) {
									this.drawTile(chartG,
											(Tile) this.handTiles
													.elementAt(i3), i4,
											136
									);
									i3++;
								}
								chartG.drawImage(arrowImage, 5
										+ 15
										* this.menuIndex, 130, 20);
								break;
							}
						}
						// Hint shown when onHandDealt left needsOpenTile set; the 3 key then opens
						// the action bar.
						if (this.needsOpenTile) {
							chartG.setColor(16776960);
							chartG.drawString("杠牌请按3", 35, 55, 20);
						}
					}
					// At the table, an effect image is drawn at the acting seat's avatar position;
					// the frame is then copied out and paint returns early.
					if (this.effectImage != null) {
						if (gameState == 1) {
							chartG.drawImage(this.effectImage,
									avatarPos[this.characterIndex][0],
									avatarPos[this.characterIndex][1], 20
							);
							g.drawImage(MJGame.offscreenImage,
									(this.getWidth() - screenWidth) / 2,
									(this.getHeight() - screenHeight) / 2, 20
							);
							return;
						}
					}
				} catch (Exception ex) {
					// Drawing errors are logged and swallowed, and the partly drawn frame is still
					// copied to the display.
					System.out.println("table 1");
					System.out.println(ex.getMessage());
					System.out.println("table 2");
					ex.printStackTrace();
					System.out.println("table 3");
				}
				g.drawImage(MJGame.offscreenImage, (this.getWidth()
						- screenWidth)
						/ 2, (this.getHeight() - screenHeight) / 2, 20);
				break;
		}
		g.drawImage(MJGame.offscreenImage, (this.getWidth() - screenWidth) / 2,
				(this.getHeight() - screenHeight) / 2, 20);
	}

	/**
	 * Moves cursorCol by step (callers pass -1) within the current picker row, wrapping below 0 to
	 * the row's last column (8, 3 or 2) and skipping kinds flagged in kindUsed. It expects at
	 * least one free kind in the row.
	 */
	private void stepCursorBack(int step) {
		if (this.cursorRow < 3) {
			this.cursorCol += step;
			if (this.cursorCol < 0) {
				this.cursorCol = 8;
			}
			// Rows 0 to 3 map to kind row*9 + col, so row 3 starts at 27; row 4 uses 31 + col.
			while (this.kindUsed[this.cursorRow * 9 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol < 0) {
					this.cursorCol = 8;
				}
			}
			if (this.cursorCol < 0) {
				this.cursorCol = 8;
			}
		} else if (this.cursorRow == 3) {
			this.cursorCol += step;
			if (this.cursorCol < 0) {
				this.cursorCol = 3;
			}
			while (this.kindUsed[this.cursorRow * 9 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol < 0) {
					this.cursorCol = 3;
				}
			}
			if (this.cursorCol < 0) {
				this.cursorCol = 3;
			}
		} else if (this.cursorRow == 4) {
			this.cursorCol += step;
			if (this.cursorCol < 0) {
				this.cursorCol = 2;
			}
			while (this.kindUsed[31 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol < 0) {
					this.cursorCol = 2;
				}
			}
			if (this.cursorCol < 0) {
				this.cursorCol = 2;
			}
		}
	}

	/**
	 * The forward counterpart: it moves by step (callers pass 1), wraps past the row's last column
	 * to 0 and skips used kinds, with the same row widths and kind mapping.
	 */
	private void stepCursorForward(int step) {
		if (this.cursorRow < 3) {
			this.cursorCol += step;
			if (this.cursorCol > 8) {
				this.cursorCol = 0;
			}
			while (this.kindUsed[this.cursorRow * 9 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol > 8) {
					this.cursorCol = 0;
				}
			}
			if (this.cursorCol > 8) {
				this.cursorCol = 0;
			}
		} else if (this.cursorRow == 3) {
			this.cursorCol += step;
			if (this.cursorCol > 3) {
				this.cursorCol = 0;
			}
			while (this.kindUsed[this.cursorRow * 9 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol > 3) {
					this.cursorCol = 0;
				}
			}
			if (this.cursorCol > 3) {
				this.cursorCol = 0;
			}
		} else if (this.cursorRow == 4) {
			this.cursorCol += step;
			if (this.cursorCol > 2) {
				this.cursorCol = 0;
			}
			while (this.kindUsed[31 + this.cursorCol] == 1) {
				this.cursorCol += step;
				if (this.cursorCol > 2) {
					this.cursorCol = 0;
				}
			}
			if (this.cursorCol > 2) {
				this.cursorCol = 0;
			}
		}
	}

	/**
	 * Acts on one key for the current gameState. Codes 48 to 57 are the MIDP number keys, with
	 * 50/56/52/54 for 2/8/4/6 and 53 for 5; the small codes 1 to 7 come from negative device codes
	 * made positive by keyPressed, with 1 to 4 paired with 2/8/4/6, 5 and 6 with confirm, and 7
	 * used as back.
	 */
	private void handleKey(int key) {
		
		switch (gameState) {
			// Character choice. Moving onto a locked portrait switches to the locked view (state
			// 20); confirming an unlocked one opens its profile, and confirming a locked one opens
			// the purchase prompt (state 101).
			case 8:
				switch (key) {
					case 50:
					case 1:
						if (this.selectedCharacter > 1) {
							this.selectedCharacter = (byte) (this.selectedCharacter - 2);
						}
						if (!this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 20;
						}
						this.repaint();
						break;
					case 56:
					case 2:
						if (this.selectedCharacter < 2) {
							this.selectedCharacter = (byte) (this.selectedCharacter + 2);
						}
						if (!this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 20;
						}
						this.repaint();
						break;
					case 52:
					case 3:
						if (this.selectedCharacter == 1 || this.selectedCharacter == 3) {
							this.selectedCharacter--;
						}
						if (!this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 20;
						}
						this.repaint();
						break;
					case 54:
					case 4:
						if (this.selectedCharacter == 0 || this.selectedCharacter == 2) {
							this.selectedCharacter++;
						}
						if (!this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 20;
						}
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						if (this.game.characterUnlocked[this.selectedCharacter]) {
							infoLines = characterInfo[this.selectedCharacter];
							gameState = 9;
						} else {
							gameState = 101;
						}
						this.repaint();
						break;
					case 7:
						this.game.sessionActive = false;
						this.game.backToGame();
						this.repaint();
						break;
				}
				break;
			case 9:
				switch (key) {
					case 50:
					case 1:
						infoScroll++;
						// infoScroll stays between 3 - infoLines.length and 0; for six lines, the
						// text can move up at most three lines.
						if (infoScroll > 0) {
							infoScroll = 0;
						}
						this.repaint();
						this.repaint();
						break;
					case 56:
					case 2:
						infoScroll--;
						if (infoScroll < 3 - infoLines.length) {
							infoScroll = 3 - infoLines.length;
						}
						this.repaint();
						break;
					case 52:
					case 3:
						this.repaint();
						break;
					case 54:
					case 4:
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						// Confirming the profile starts play at the table.
						gameState = 1;
						this.game.startGame();
						this.repaint();
						break;
					case 7:
						gameState = 8;
						this.repaint();
						break;
				}
				break;
			case 12:
				switch (key) {
					case 52:
					case 3:
						// The cursor moves only before a card is confirmed.
						if (!this.confirmed) {
							this.cursor--;
							if (this.cursor < 0) {
								this.cursor = 4;
							}
						}
						this.repaint();
						break;
					case 54:
					case 4:
						if (!this.confirmed) {
							this.cursor++;
							if (this.cursor > 4) {
								this.cursor = 0;
							}
						}
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						// The first press reveals the chosen card. A card value above 2 also loads
						// that character's large picture (/images/Ms<n>.png) if it is not yet in
						// memory.
						this.clickCount++;
						if (!this.confirmed) {
							this.confirmed = true;
							if (this.shuffledOrder[this.cursor] > 2) {
								this.showPreview = true;
								try {
									if (bigImages[this.selectedCharacter] == null) {
										bigImages[this.selectedCharacter] = Image
												.createImage(new StringBuffer()
														.append("/images/Ms").append(
																this.selectedCharacter).append(".png")
														.toString());
									}
								} catch (Exception exception) {
									exception.printStackTrace();
								}
							}
						}
						// From the second press on, a winning card opens the panning picture
						// (state 13); a losing card continues to a new game, as the picture
						// screen's back key does.
						if (this.confirmed && this.shuffledOrder[this.cursor] > 2 && this.clickCount > 1) {
							autoAnimate = true;
							gameState = 13;
						} else if (this.confirmed && this.clickCount > 1
								&& this.shuffledOrder[this.cursor] < 3) {
							// When any opponent has no score left, the first still-locked
							// character among 1 to 3 is unlocked, all four scores return to 10000
							// and the session is marked inactive before the new game.
							if (this.game.scores[1] <= 0
									|| this.game.scores[2] <= 0
									|| this.game.scores[3] <= 0) {
								if (!this.game.characterUnlocked[1])
									this.game.characterUnlocked[1] = true;
								else if (!this.game.characterUnlocked[2])
									this.game.characterUnlocked[2] = true;
								else if (!this.game.characterUnlocked[3])
									this.game.characterUnlocked[3] = true;
								for (int i = 0; i < 4; i++) {
									this.game.scores[i] = 10000;
								}
								this.game.sessionActive = false;
							}
							// Resets the mini-game fields so the next visit starts unconfirmed at
							// card 0.
							gameState = 1;
							this.game.startNewGame();
							this.confirmed = false;
							this.cursor = 0;
							this.showPreview = false;
							this.clickCount = 0;
							autoAnimate = false;
						}
						this.repaint();
						break;
				}
				break;
			// The picture screen reacts only to the back key. It applies the same unlock-and-reset
			// rule as the mini-game, starts a new game and frees the large picture before
			// requesting garbage collection.
			case 13:
				switch (key) {
					
					case 0x0007:
						if (this.game.scores[1] > 0 && this.game.scores[2] > 0 && this.game.scores[3] > 0) {
							gameState = 1;
							this.game.startNewGame();
						} else {
							if (!this.game.characterUnlocked[1])
								this.game.characterUnlocked[1] = true;
							else if (!this.game.characterUnlocked[2])
								this.game.characterUnlocked[2] = true;
							else if (!this.game.characterUnlocked[3])
								this.game.characterUnlocked[3] = true;
							for (int i = 0; i < 4; i++) {
								this.game.scores[i] = 10000;
							}
							this.game.sessionActive = false;
							gameState = 1;
							this.game.startNewGame();
						}
						if (bigImages[this.selectedCharacter] != null) {
							bigImages[this.selectedCharacter] = null;
						}
						this.confirmed = false;
						this.cursor = 0;
						this.showPreview = false;
						this.clickCount = 0;
						autoAnimate = false;
						System.gc();
						this.repaint();
						break;		
				}
				break;
			case 14:
				switch (key) {
					case 7:
					{
						gameState = 1;
						this.repaint();
						break;
					}
				}
				break;
			// Prop choice; left and right cycle rewardIndex through 0 to 2.
			case 15:
				switch (key) {
					case 52:
					case 3:
						this.rewardIndex--;
						if (this.rewardIndex < 0) {
							this.rewardIndex = 2;
						}
						this.repaint();
						break;
					case 54:
					case 4:
						this.rewardIndex++;
						if (this.rewardIndex > 2) {
							this.rewardIndex = 0;
						}
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						switch (this.rewardIndex) {
							case 0: {
								// Builds at most four codes from meld slots whose meldCodes and
								// kongCodes agree, using 400 for empty ones; (400 - 1) / 4 gives
								// kind 99, which is skipped. For example, code 37 gives kind 9,
								// which then becomes unavailable in the picker.
								int[] destArr = { 400, 400, 400, 400 };
								for (int i = 0; i < this.game.meldCodes.length; i++) {
									for (int i2 = 0; i2 < 3; i2++) {
										if (this.game.meldCodes[i][i2] == this.game.kongCodes[i][i2]) {
											if (this.game.meldCodes[i][i2] != 200) {
												destArr[i] = this.game.meldCodes[i][i2];
											} else {
												destArr[i] = 400;
											}
										}
									}
								}
								for (int i3 = 0; i3 < 4; i3++) {
									this.selectedTiles[i3] = (destArr[i3] - 1) / 4;
									if (this.selectedTiles[i3] != 99) {
										this.kindUsed[this.selectedTiles[i3]] = 1;
									}
									// The kind of the last drawn tile, when known, is also
									// excluded.
									if (this.lastTile != 144) 
										this.kindUsed[this.lastTile] = 1;
								}
								// Back then forward leaves the cursor on the lowest free column of
								// the current row: back wraps to the last free column, and forward
								// from just past it wraps round to the first free one.
								this.stepCursorBack(-1);
								this.stepCursorForward(1);
								gameState = 17;
								this.repaint();
								break;
							}
							case 1:
								// The opponent-view prop opens state 14 only when payment
								// succeeds; otherwise the prop screen stays.
								if (this.confirmDialog(0))
									gameState = 14;
								else
									gameState = 15;
								this.repaint();
								break;
							case 2:
								// Five lives are added and saved only after a successful payment.
								if (this.confirmDialog(0)) {
									this.coins += 5;
									this.game.saveRecord();
									this.game.display.setCurrent(this);
									gameState = 1;
								} else {
									gameState = 15;
								}
								this.repaint();
								break;
						}
						break;
					case 0x0007:
						gameState = 1;
						this.repaint();
						break;
				}
				break;
			case 16:
				switch (key) {
					case 52:
					case 3:
						this.repaint();
						break;
					case 54:
					case 4:
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						gameState = 66;
						break;
					case 0x0007:
						gameState = 1;
						this.game.backToGame();
						break;
				}
				break;
			case 17:
				switch (key) {
					case 50:
					case 1:
						this.stepCursorBack(-1);
						this.repaint();
						break;
					case 56:
					case 2:
						this.stepCursorForward(1);
						this.repaint();
						break;
					case 52:
					case 3:
						// Left and right change picker rows, wrapping between 0 and 4, and restart
						// at column 0 before snapping to the first free kind.
						this.cursorRow--;
						if (this.cursorRow < 0)
							this.cursorRow = 4;
						this.cursorCol = 0;
						this.stepCursorBack(-1);
						this.stepCursorForward(1);
						this.repaint();
						break;
					case 54:
					case 4:
						this.cursorRow++;
						if (this.cursorRow > 4) {
							this.cursorRow = 0;
						}
						this.cursorCol = 0;
						this.stepCursorBack(-1);
						this.stepCursorForward(1);
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						// After payment, the chosen kind becomes its first code, kind·4 + 1 (for
						// example kind 9 becomes code 37). Every code on the table and in hand is
						// flagged in tileUsed, and the code advances past flagged copies: if 37
						// and 38 are both visible, the player gets 39.
						if (this.confirmDialog(0)) {
							if (this.cursorRow < 3) {
								this.pickedIndex = this.cursorRow * 9 + this.cursorCol;
							} else if (this.cursorRow == 3) {
								this.pickedIndex = 27 + this.cursorCol;
							} else if (this.cursorRow == 4) {
								this.pickedIndex = 31 + this.cursorCol;
							}
							this.pickedCode = this.pickedIndex * 4 + 1;
							new Tile(1);
							int[] meldList = new int[12];
							int[] kongList = new int[12];
							for (int i = 0; i < this.game.meldCodes.length; i++) {
								for (int i2 = 0; i2 < 3; i2++) {
									meldList[i * 3 + i2] = this.game.meldCodes[i][i2];
								}
							}
							for (int i = 0; i < this.game.kongCodes.length; i++) {
								for (int i3 = 0; i3 < 3; i3++) {
									kongList[i * 3 + i3] = this.game.kongCodes[i][i3];
								}
							}
							int[] tableCodes = new int[meldList.length + kongList.length];
							for (int i = 0; i < meldList.length; i++) {
								tableCodes[i] = meldList[i];
							}
							for (int i = 0; i < kongList.length; i++) {
								tableCodes[i + meldList.length] = kongList[i];
							}
							int[] allCodes = new int[tableCodes.length + this.currentHand.hand.size()];
							for (int i = 0; i < tableCodes.length; i++) {
								allCodes[i] = tableCodes[i];
							}
							for (int i = 0; i < this.currentHand.hand.size(); i++) {
								Tile tt = (Tile) this.currentHand.hand.elementAt(i);
								allCodes[tableCodes.length + i] = tt.code;
							}
							// 200 marks an empty meld slot and is not a tile code.
							for (int i = 0; i < allCodes.length; i++) {
								if (allCodes[i] != 200) {
									this.tileUsed[allCodes[i] - 1] = 1;
								}
							}
							while (this.tileUsed[this.pickedCode - 1] == 1) {
								this.pickedCode++;
							}
							// The last tile in hand is removed and the engine gives the picked
							// tile in its place.
							this.currentHand.hand.removeElementAt(this.currentHand.hand.size() - 1);
							this.game.engine.giveTile(this.pickedCode);
							// Refreshes the raised selection. If the old selected tile is gone,
							// indexOf gives -1, the first step selects index 0 and the second
							// wraps to the last index.
							this.moveSelectedTile(1);
							this.moveSelectedTile(-1);
							// Clears the picker bookkeeping so the next use starts from nothing
							// excluded.
							for (int i = 0; i < this.kindUsed.length; i++) {
								this.kindUsed[i] = 0;
							}
							for (int i = 0; i < this.tileUsed.length; i++) {
								this.tileUsed[i] = 0;
							}
							for (int i = 0; i < this.selectedTiles.length; i++) {
								this.selectedTiles[i] = 0;
							}
							this.pickedCode = 0;
							this.lastTile = 144;
							this.game.display.setCurrent(this);
							gameState = 1;
						} else {
							gameState = 17;
						}
						this.repaint();
						break;
					case 0x0007:
						gameState = 1;
						this.repaint();
						break;
				}
				break;
			// Locked-character view. Moving onto an unlocked portrait returns to the normal
			// choice, and confirming offers the purchase prompt (state 101).
			case 20:
				switch (key) {
					case 50:
					case 1:
						if (this.selectedCharacter > 1) {
							this.selectedCharacter = (byte) (this.selectedCharacter - 2);
						}
						if (this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 8;
						}
						this.repaint();
						break;
					case 56:
					case 2:
						if (this.selectedCharacter < 2) {
							this.selectedCharacter = (byte) (this.selectedCharacter + 2);
						}
						if (this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 8;
						}
						this.repaint();
						break;
					case 52:
					case 3:
						if (this.selectedCharacter == 1 || this.selectedCharacter == 3) {
							this.selectedCharacter--;
						}
						if (this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 8;
						}
						this.repaint();
						break;
					case 54:
					case 4:
						if (this.selectedCharacter == 0 || this.selectedCharacter == 2) {
							this.selectedCharacter++;
						}
						if (this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 8;
						}
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						if (!this.game.characterUnlocked[this.selectedCharacter]) {
							gameState = 101;
						}
						this.repaint();
						break;
				}
				break;
			case 22:
				// On the splash screen, the first key only dismisses the splash; menu keys work
				// from the next press on.
				if (!this.splashDone) {
					this.splashDone = true;
					this.splashImage = null;
					this.repaint();
					return;
				}
				switch (key) {
					case 50:
					case 1:
						// Selection wraps at both ends of the current item list, whose size
						// changes when "continue" is shown.
						this.menuSelected--;
						if (this.menuSelected < 0) {
							this.menuSelected = this.menuItems.size() - 1;
						}
						this.repaint();
						return;
					case 56:
					case 2:
						if (this.menuSelected < this.menuItems.size() - 1) {
							this.menuSelected++;
						} else {
							this.menuSelected = 0;
						}
						this.repaint();
						return;
					case 0x35:
					case 5:
					case 6:
						if (this.menuSelected != -1) {
							this.handleMenuCommand((String) this.menuItems.elementAt(this.menuSelected));
						}
						return;
				}
				break;
			case 66:
				switch (key) {
					case 50:
					case 1:
						// Pages the sample list two hands at a time, clamped to 0 to 28.
						this.scrollOffset -= 2;
						if (this.scrollOffset <= 0) {
							this.scrollOffset = 0;
						}
						this.repaint();
						break;
					case 56:
					case 2:
						this.scrollOffset += 2;
						if (this.scrollOffset >= 28) {
							this.scrollOffset = 28;
						}
						this.repaint();
						break;
					case 52:
					case 3:
						this.repaint();
						break;
					case 54:
					case 4:
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						this.repaint();
						break;
					case 0x0007:
						gameState = 16;
						break;
				}
				break;
			case 88:
				switch (key) {
					case 50:
					case 1:
						this.game.sampleIndex--;
						if (this.game.sampleIndex < 0) {
							this.game.sampleIndex = 0;
						}
						this.repaint();
						break;
					case 56:
					case 2:
						// Browsing is limited to the player's level and to the last sample hand,
						// whichever is lower.
						this.game.sampleIndex++;
						if (this.game.sampleIndex >= this.game.level)
							this.game.sampleIndex = this.game.level;
						if (this.game.sampleIndex >= this.game.engine.sampleHands.length) {
							this.game.sampleIndex = this.game.engine.sampleHands.length - 1;
						}
						this.repaint();
						break;
					case 52:
					case 3:
						this.repaint();
						break;
					case 54:
					case 4:
						this.repaint();
						break;
					case 0x35:
					case 5:
					case 6:
						// A paid purchase sets highFanBought before the game starts; the back key
						// starts the game without it.
						if (this.confirmDialog(0)) {
							this.game.highFanBought = true;
							gameState = 1;
							this.game.startGame();
						} else {
							gameState = 88;
						}
						this.repaint();
						break;
					case 0x0007:
						this.game.highFanBought = false;
						gameState = 1;
						this.game.startGame();
						this.repaint();
						break;
				}
				break;
			case 99:
				switch (key) {
					case 0x35:
					case 5:
					case 6:
						// Leaving the result picture restores the normal menu items, shows the
						// menu and drops the picture so it can be collected.
						this.restoreMenu();
						gameState = 22;
						resultImage = null;
						System.gc();
						break;
				}
				break;
			case 100:
				switch (key) {
					case 0x35:
					case 5:
					case 6:
						purchaseType = 1;
						purchasePending = true;
						gameState = 97;
						this.game.showCanvas();
						return;
					case 0x0007:
						this.game.backToGame();
						return;
				}
				break;
			case 101:
				switch (key) {
					case 0x35:
					case 5:
					case 6:
						purchaseType = 2;
						purchasePending = true;
						gameState = 97;
						this.game.showCanvas();
						return;
					case 0x0007:
						gameState = 8;
						this.game.showCanvas();
						return;
				}
				break;
			case 105:
				switch (key) {
					case 0x35:
					case 5:
					case 6:
						this.loading = true;
						gameState = 22;
						break;
					case 50:
					case 56:
					case 1:
					case 2:
						// Up or down toggles the choice between 0 and 1.
						connectionChoice = connectionChoice + 1 & 1;
						break;
				}
				break;
			default:
				// During the player's turn (turnState 1), key 6 or # opens the prop screen and key
				// 7 opens the game menu.
				if (this.game.engine.turnState == 1 && gameState == 1 && (key == 6 || key == 35)) {
					gameState = 15;
					this.repaint();
				}
				if (this.game.engine.turnState == 1 && gameState == 1 && key == 7) {
					this.game.openMenu();
					return;
				}
				// While the kong hint is shown, 3 opens the action bar with the cursor on kong.
				if (this.needsOpenTile && key == 51) {
					this.needsOpenTile = false;
					this.menuMode = 1;
					this.menuIndex = 1;
					this.repaint();
					return;
				}
				switch (gameState) {
					case 1:
						// 1 switches to the opponent view (state 4) and clears any effect overlay.
						if (key == 49) {
							gameState = 4;
							this.effectImage = null;
							this.repaint();
						} else {
							switch (this.menuMode) {
								case 1:
									switch (key) {
										case 52:
										case 3:
											this.moveMenuCursor(-1);
											break;
										case 54:
										case 4:
											this.moveMenuCursor(1);
											break;
										case 0x35:
										case 5:
										case 6:
											// Options are withdrawn first, and the chosen index is
											// saved before menuIndex resets to 0, because
											// activateMenu may open another bar that uses
											// menuIndex.
											this.clearUnlocked();
											int chosenIndex = this.menuIndex;
											this.menuIndex = 0;
											this.activateMenu(chosenIndex);
											break;
									}
									return;
								case 2:
									switch (key) {
										case 52:
										case 3:
											this.moveGroupCursor(-1);
											break;
										case 54:
										case 4:
											this.moveGroupCursor(1);
											break;
										case 0x35:
										case 5:
										case 6:
											this.menuMode = 0;
											this.groupLastIndex = 0;
											// Declares the raised chow choice and closes the bar.
											this.game.declareChow(this.groupTiles[this.menuIndex]);
											this.hoveredTile = null;
											this.menuIndex = 0;
											break;
									}
									return;
								case 3:
									switch (key) {
										case 52:
										case 3:
											this.moveHandCursor(-1);
											break;
										case 54:
										case 4:
											this.moveHandCursor(1);
											break;
										case 0x35:
										case 5:
										case 6:
											this.menuMode = 0;
											this.handTiles.removeAllElements();
											// declareKong takes a 1-based candidate number.
											this.game.declareKong(this.menuIndex + 1);
											this.hoveredTile = null;
											this.menuIndex = 0;
											break;
									}
									return;
								case 0:
									// Discard controls work only after selectLastTile, and only
									// while the hand holds the extra drawn tile (size 2 more than
									// a multiple of 3).
									if (!this.tileSelectMode || this.currentHand.hand == null) {
										return;
									}
									if (this.currentHand.hand.size() % 3 != 2) {
										return;
									}
									this.effectImage = null;
									int t = (this.currentHand.hand).size();
									int idx = this.currentHand.hand.indexOf(this.selectedTile);
									switch (key) {
										case 54:
										case 4:
											this.moveSelectedTile(1);
											return;
										case 0x35:
										case 5:
										case 6:
											// While partialSetAllowed is set, confirm does nothing
											// here.
											if (this.partialSetAllowed) {
												return;
											}
											this.tileSelectMode = false;
											this.needsOpenTile = false;
											this.game.discard(this.selectedTile);
											this.selectedTile = null;
											return;
										case 56:
										case 2:
											// Jumps between the two rows of seven. Down moves to
											// index - 7 when index is at least 7; up moves to
											// index + 7 only when index < 7 - (14 - t), which
											// keeps the target inside the hand. For example, with
											// 11 tiles, only indexes 0 to 3 can move up.
											if (t > 8 && idx >= 7) {
												this.selectTileAt(this.currentHand.hand, idx - 7, t);
											}
											return;
										case 52:
										case 3:
											this.moveSelectedTile(-1);
											return;
										case 50:
										case 1:
											if (t > 8 && idx < 7 - (14 - t)) {
												this.selectTileAt(this.currentHand.hand, idx + 7, t);
											}
											return;
									}
									break;
							}
						}
						break;
					case 2:
						switch (key) {
							case 50:
							case 1:
								// Scrolling applies only to lists longer than five, keeping
								// listScroll between 5 - size and 0.
								if (this.rankList.size() > 5) {
									this.listScroll++;
									if (this.listScroll > 0)
										this.listScroll = 0;
								}
								this.repaint();
								break;
							case 56:
							case 2:
								if (this.rankList.size() > 5) {
									this.listScroll--;
									if (this.listScroll < 5 - this.rankList.size()) {
										this.listScroll = 5 - this.rankList.size();
									}
								}
								this.repaint();
								break;
							case 0x35:
							case 5:
							case 6:
								gameState = 3;
								// Points are gained only when the player declared the win.
								if (this.bonusGranted) {
									this.game.totalPoints += this.roundScore;
									this.game.levelPoints += this.roundScore;
									// The level rises by at most one per round once totalPoints
									// passes 50·(level+1)·(level+2). Example: at level 0 with 90
									// points, a 20-fan round gives 110 > 100, so the level becomes
									// 1 and levelPoints drops by 100.
									if (50 * (this.game.level + 1) * (this.game.level + 2) < this.game.totalPoints) {
										this.game.level++;
										this.game.levelPoints -= 100 * this.game.level;
									}
									// rer keeps the codes of non-flower tiles; flower slots hold
									// 200, the empty marker.
									int[] rer = new int[this.currentHand.hand.size()];
									new Tile(1);
									// A new best fan replaces the stored best hand, melds and
									// kongs. Meld and kong codes are flattened three per meld, at
									// index meld·3 + slot.
									if (this.game.bestFan < this.roundScore) {
										this.game.bestFan = this.roundScore;
										for (int i = 0; i < this.currentHand.hand.size(); i++) {
											Tile tt = (Tile) this.currentHand.hand.elementAt(i);
											if (tt.suit != 5) {
												rer[i] = tt.code;
											} else {
												rer[i] = 200;
											}
										}
										for (int i = 0; i < this.game.bestHand.length; i++) {
											this.game.bestHand[i] = 200;
										}
										// bestHand is replaced by the new array, so its length
										// follows the current hand size.
										this.game.bestHand = rer;
										for (int i = 0; i < this.game.meldCodes.length; i++) {
											for (int i2 = 0; i2 < 3; i2++) {
												this.game.bestMelds[i * 3 + i2] = 200;
												this.game.bestMelds[i * 3 + i2] = this.game.meldCodes[i][i2];
											}
										}
										for (int i = 0; i < this.game.kongCodes.length; i++) {
											for (int i2 = 0; i2 < 3; i2++) {
												this.game.bestKongs[i * 3 + i2] = this.game.kongCodes[i][i2];
											}
										}
									}
								}
								this.effectImage = null;
								this.repaint();
								break;
							case 0x31:
								gameState = 5;
								this.repaint();
								break;
						}
						break;
					case 3:
						// The score table reacts only to confirm.
						if (key != 53 && key != 5 && key != 6) {
							break;
						}
						// After a declared win with more than 15000 points, the card mini-game
						// starts. Otherwise the next game starts, resetting scores and unlocking a
						// character when any opponent has run out.
						if (this.bonusGranted && this.game.scores[0] > 15000) {
							// Five swaps, each exchanging position 4 - i with a random position
							// from 0 to 3, shuffle the five card values; Math.abs keeps the
							// remainder non-negative.
							int[] order = new int[] { 0, 1, 2, 3, 4 };
							Random random = new Random();
							for (int i = 0; i < 5; i++) {
								int swapIndex = Math.abs(random.nextInt()) % 4;
								int tmpVal = order[4 - i];
								order[4 - i] = order[swapIndex];
								order[swapIndex] = tmpVal;
							}
							this.shuffledOrder = order;
							// The four mini-game messages are wrapped once here, to the screen
							// width minus the height of the first name image.
							messageLinesA = wrapText(messages[0], screenWidth - nameImages[0].getHeight());
							messageLinesB = wrapText(messages[1], screenWidth - nameImages[0].getHeight());
							messageLinesC = wrapText(messages[2], screenWidth - nameImages[0].getHeight());
							messageLinesD = wrapText(messages[3], screenWidth - nameImages[0].getHeight());
							gameState = 12;
							this.repaint();
							this.repaint();
						} else if (this.game.scores[1] > 0 && this.game.scores[2] > 0 && this.game.scores[3] > 0) {
							gameState = 1;
							this.game.startNewGame();
						} else {
							if (!this.game.characterUnlocked[1])
								this.game.characterUnlocked[1] = true;
							else if (!this.game.characterUnlocked[2])
								this.game.characterUnlocked[2] = true;
							else if (!this.game.characterUnlocked[3])
								this.game.characterUnlocked[3] = true;
							for (int i = 0; i < 4; i++) {
								this.game.scores[i] = 10000;
							}
							this.game.sessionActive = false;
							gameState = 1;
							this.game.startNewGame();
						}
						// When the player's score is used up, one life is spent and the score
						// refills to 10000.
						if (this.game.scores[0] <= 0) {
							this.coins--;
							this.game.scores[0] = 10000;
						}
						this.repaint();
						break;
					case 4:
						// The opponent view returns to the table and the reveal-all view to the
						// result screen.
						gameState = 1;
						this.repaint();
						break;
					case 5:
						gameState = 2;
						this.repaint();
						break;
					case 6:
					case 7:
						this.game.backToGame();
						break;
				}
		}
	}

	/**
	 * Only queues the key, folding negative device codes to positive, for the run loop to handle
	 * on the next tick.
	 */
	public final void keyPressed(int key) {
		this.pendingKey = Math.abs(key);
		this.keyPending = true;
	}

	public final void clearHoverTile() {
		this.hoveredTile = null;
		this.repaint();
	}

	/**
	 * Reports the end of a round. A non-zero rankIndex names the winning seat (1-based): its
	 * avatar shows cardImages[4] or [0], depending on showEffect, for a blocking two-second pause
	 * on the calling thread before the result screen (state 2) opens with the given ranking list
	 * and scores.
	 */
	public final void enterRankScreen(int rankIndex, boolean showEffect, Vector vector, int[] scoreMap) {
		if (rankIndex != 0) {
			this.effectImage = showEffect ? cardImages[4] : cardImages[0];
			this.partialSetAllowed = showEffect;
			this.characterIndex = rankIndex - 1;
			this.showRank = true;
		} else {
			this.showRank = false;
		}
		this.repaint();
		try {
			Thread.sleep(2000L);
		} catch (Exception ignored) {
		}
		gameState = 2;
		this.hoveredTile = null;
		this.rankList = vector;
		this.scoreArray = scoreMap;
		// A round with no winner resets the streak; each other result lowers it, and at -10 or
		// below longLosing is set.
		if (rankIndex == 0) {
			this.game.loseStreak = 0;
			this.game.longLosing = false;
		} else {
			this.game.loseStreak--;
			if (this.game.loseStreak <= -10) {
				this.game.longLosing = true;
			}
		}
		this.repaint();
	}

	/**
	 * Plain upright tile in the normal image set.
	 */
	private void drawTile(Graphics g, Tile tile, int x, int y) {
		this.drawTileStyled(g, tile, x, y, false, false, 5);
	}

	/**
	 * Raised tiles, unless _bShiftDown is set, are drawn 3 px higher with a marker above them.
	 * _bPong4Kong selects the alternate image set; otherwise iDir 5 draws upright, and iDir 1 and
	 * 3 draw the alternate image turned by drawClipped rotation 5 or 6. Flowers (suit 5) use
	 * flowerImages[imageIndex - 34], and a null tile draws a back.
	 */
	private void drawTileStyled(Graphics g, Tile tile, int x, int y, boolean _bShiftDown, boolean _bPong4Kong, int iDir) {
		if (tile != null) {
			if (!_bShiftDown && tile.raised) {
				y -= 3;
			}
		}
		if (tile != null) {
			int g2 = tile.imageIndex;
			if (tile.suit != 5) {
				if (_bPong4Kong) {
					g.drawImage(tileImagesAlt[g2], x, y, 20);
				} else if (iDir == 5) {
						g.drawImage(tileImages[g2], x, y, 20);
				} else {
					switch (iDir) {
					case 1:
						drawClipped(g, tileImagesAlt[g2], 0, 0,
								tileImagesAlt[g2].getWidth(),
								tileImagesAlt[g2].getHeight(),
								5, x, y
						);
						break;
					case 3:
						drawClipped(g, tileImagesAlt[g2], 0, 0,
								tileImagesAlt[g2].getWidth(),
								tileImagesAlt[g2].getHeight(),
								6, x, y
						);
						break;
					}
				}
			} else {
				g.drawImage(flowerImages[g2 - 34], x, y, 20);
			}
		} else {
			g.drawImage(backTile, x, y, 20);
		}
		
		if (tile != null && !_bShiftDown && tile.raised) {
			g.drawImage(downButton, x + 1, y - 2, 20);
		}
	}

	/**
	 * handIdx is 1-based; its zero-based value selects the hover position in hoverPos.
	 */
	public final void setHoverTile(int handIdx, Tile tile) {
		this.effectImage = null;
		this.hoveredIndex = handIdx - 1;
		this.hoveredTile = tile;
		this.repaint();
	}

	/**
	 * Wraps the kong-candidate cursor at both ends; a delta of 0 only brings an out-of-range
	 * cursor back into range.
	 */
	private void moveHandCursor(int delta) {
		this.menuIndex += delta;
		if (this.menuIndex >= this.handTiles.size()) {
			this.menuIndex = 0;
		}
		if (this.menuIndex < 0) {
			this.menuIndex = this.handTiles.size() - 1;
		}
		this.repaint();
	}

	private void moveSelectedTile(int delta) {
		int t = (this.currentHand.hand).size();
		int oldIdx = this.currentHand.hand.indexOf(this.selectedTile);
		selectTileAt(this.currentHand.hand, oldIdx + delta, t);
	}

	/**
	 * Wraps newIndex by one step at each end, then moves the raised flag from the old selection to
	 * the tile at newIndex. selectedTile must be non-null.
	 */
	private void selectTileAt(TileList destTiles, int newIndex, int total) {
		if (newIndex >= total) {
			newIndex = 0;
		}
		
		if (newIndex < 0) {
			newIndex = total - 1;
		}
		
		this.selectedTile.raised = false;
		this.selectedTile = (Tile) destTiles.elementAt(newIndex);
		this.selectedTile.raised = true;
		this.repaint();
	}

	/**
	 * Receives the kong candidates. needsOpenTile stays true only when every candidate was already
	 * offered this round; otherwise the new ones are remembered and the bar opens on the kong
	 * option. The kong option is made available in both cases.
	 */
	public final void onHandDealt(Vector tiles) {
		this.handTiles = tiles;
		this.needsOpenTile = true;
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = (Tile) tiles.elementAt(i);
			if (TileUtil.find(this.discardPile, tile.suit, tile.rank) != null) continue;
			this.needsOpenTile = false;
			this.discardPile.addElement(tile);
		}
		this.unlocked[1] = true;
		if (!this.needsOpenTile) {
			this.menuMode = 1;
			this.menuIndex = 1;
		}
		this.repaint();
	}

	/**
	 * Enables discard controls and raises the newest tile in hand, lowering any earlier selection
	 * first.
	 */
	public final void selectLastTile() {
		this.tileSelectMode = true;
		if (this.selectedTile != null) {
			this.selectedTile.raised = false;
		}
		this.selectedTile = (Tile) this.currentHand.hand.lastElement();
		this.selectedTile.raised = true;
		this.repaint();
	}

	/**
	 * Binds the new round and resets the table UI. Options 0 to 3 are withdrawn while pass stays
	 * available, and the list of offered kong tiles is cleared.
	 */
	public final void startRound(Round round) {
		this.currentHand = round;
		gameState = 1;
		this.menuMode = 0;
		this.tileSelectMode = false;
		this.hoveredTile = null;
		this.effectImage = null;
		int i = 0;
		do {
			this.unlocked[i] = false;
		} while (++i < 4);
		this.discardPile.removeAllElements();
		this.repaint();
	}

	/**
	 * Lowers the middle and last tiles of the current chow choice (none when menuIndex is -1),
	 * steps to the next non-null choice with wrapping, and raises its tiles. At least one choice
	 * must exist.
	 */
	private void moveGroupCursor(int delta) {
		if (this.menuIndex != -1) {
			this.groupTiles[this.menuIndex][1].raised = false;
			this.groupTiles[this.menuIndex][2].raised = false;
		}
		do {
			this.menuIndex += delta;
			if (this.menuIndex > 2) {
				this.menuIndex = 0;
			}
			if (this.menuIndex < 0) {
				this.menuIndex = 2;
			}
		} while (this.groupTiles[this.menuIndex] == null);
		this.groupTiles[this.menuIndex][1].raised = true;
		this.groupTiles[this.menuIndex][2].raised = true;
		this.repaint();
	}

	/**
	 * Acts on a bar option. Win also grants a life and sets bonusGranted. Kong and chow act at
	 * once when there is only one candidate and otherwise open their own selection bar; pass
	 * defers to MJGame.
	 */
	private void activateMenu(int menuIdx) {
		switch (menuIdx) {
			case 0: {
				this.game.declareWin();
				this.coins++;
				this.bonusGranted = true;
				this.hoveredTile = null;
				break;
			}
			case 1: {
				if (this.handTiles.size() == 1) {
					this.handTiles.removeAllElements();
					this.game.declareKong(1);
					
					if (this.selectedTile != null) {
						this.selectedTile.raised = false;
						this.selectedTile = null;
					}
					
					this.hoveredTile = null;
					break;
				}
				this.menuMode = 3;
				this.moveHandCursor(0);
				break;
			}
			case 2: {
				this.game.declarePong();
				this.hoveredTile = null;
				break;
			}
			case 3: {
				if (this.groupCount == 1) {
					this.game.declareChow(this.groupTiles[this.groupLastIndex]);
					this.hoveredTile = null;
					break;
				}
				this.menuMode = 2;
				this.menuIndex = -1;
				this.moveGroupCursor(1);
				break;
			}
			case 4: {
				this.game.passAction();
				break;
			}
		}
		this.repaint();
	}

	/**
	 * Offers an option and shows the bar. The cursor jumps to the new option unless the win option
	 * was already offered, so win keeps focus.
	 */
	public final void unlockMenu(int menuIdx) {
		boolean hadUnlocked = this.unlocked[0];
		this.unlocked[menuIdx] = true;
		this.menuMode = 1;
		if (!hadUnlocked) {
			this.menuIndex = menuIdx;
		}
	}

	/**
	 * Stores the three chow slots, counting the non-null ones and remembering the last of them for
	 * the single-choice case. The cursor goes to chow only when neither win nor pong is on offer.
	 */
	public final void setGroups(Tile[][] groups) {
		this.groupCount = 0;
		int i = 0;
		do {
			if (groups[i] != null) {
				this.groupLastIndex = i;
				++this.groupCount;
			}
		} while (++i < 3);
		this.groupTiles = groups;
		this.unlocked[3] = true;
		this.menuMode = 1;
		if (!this.unlocked[0] && !this.unlocked[2]) {
			this.menuIndex = 3;
		}
	}

	/**
	 * Shows one of the effect images at the avatar position of the given 1-based seat.
	 */
	public final void setCharacterImage(int rankIndex, int cardIndex) {
		this.effectImage = cardImages[cardIndex];
		this.characterIndex = rankIndex - 1;
		this.repaint();
	}

	private void loadSettings() {
		detectPhoneModel();
	}

	/**
	 * Returns true at once when paymentFree is set. Otherwise it builds the message from the
	 * prefix, product id and postfixes[price], chooses where to return to after a pending purchase
	 * (22 for lives, 9 for a character), shows the wait screen (98) while sendSms runs, then
	 * restores the saved state.
	 */
	private boolean confirmDialog(int price) {
		if (paymentFree) return true;
		
		String smsText = new StringBuffer().append(prefixText).append(productId).append(postfixes[price]).toString();
		if (purchaseType == 1) {
			gameState = 22;
			purchaseType = 0;
		} else if (purchaseType == 2) {
			gameState = 9;
			purchaseType = 0;
		}
		if (gameState != 98) {
			previousState = gameState;
			gameState = 98;
		}
		boolean bRet = sendSms(smsText);
		gameState = previousState;
		return bRet;
	}

	/**
	 * Sends msgText to the current gateway address. On an I/O error it switches gateways (1 to 0,
	 * or 0 to 1 when a second id exists) and retries recursively until more than two failures have
	 * been counted. A denied permission returns false without a retry.
	 */
	private static boolean sendSms(String msgText) {
		boolean success = true;
		MessageConnection conn = null;
		try {
			String strPhone = new StringBuffer().append("sms://").append(gatewayIds[gatewayIndex]).append(gatewayPorts[gatewayIndex]).toString();
			System.out.println(strPhone);
			conn = (MessageConnection) Connector.open(strPhone);
			TextMessage textMsg = (TextMessage) conn.newMessage("text");
			textMsg.setAddress(strPhone);
			textMsg.setPayloadText(msgText);
			conn.send(textMsg);
		} catch (IOException ex) {
			if (gatewayIndex == 1) {
				gatewayIndex = 0;
			} else if (gatewayIds[1].length() > 0) {
				gatewayIndex = 1;
			}
			// every failed attempt counts, so a single gateway cannot retry forever
			++smsFailures;
			if (smsFailures > 2) {
				System.out.println("Send SMS error!");
				return false;
			}
			if (sendSms(msgText)) {
				return true;
			}
			return false;
		} catch (SecurityException ex) {
			success = false;
		}
		// A successful send reports success only when the connection also closes without error.
		if (conn != null) {
			try {
				conn.close();
				return success;
			} catch (Exception exception3) {
				System.out.println("smsconn.close() error!!!");
				return false;
			}
		}
		return false;
	}

	/**
	 * Splits text into lines no wider than width. Character widths accumulate, and a line is cut
	 * when the sum reaches width or at a newline; the character at a width cut starts the next
	 * line, while a newline is dropped. Example: with width 30 and 12-px characters, the third
	 * character gives 36, so the first line holds two characters.
	 */
	private static String[] wrapText(String text, int width) {
		int lastSplit = 0;
		int cumWidth = 0;
		
		Vector lineStart = new Vector(50);
		// The appended newline makes the loop emit the final partial line.
		String content = new StringBuffer().append(text).append('\n').toString();
		for (int i = 0; i < content.length(); ++i) {
			cumWidth += font.charWidth(content.charAt(i));
			if (cumWidth >= width || content.charAt(i) == '\n') {
				lineStart.addElement(new String(content.substring(lastSplit, i)));
				lastSplit = i;
				if (content.charAt(i) == '\n') {
					lastSplit++;
				}
				cumWidth = 0;
			}
		}
		
		String[] dest = new String[lineStart.size()];
		for (int idx = 0; idx < lineStart.size(); idx++) {
			dest[idx] = (String) lineStart.elementAt(idx);
		}
		return dest;
	}

	/**
	 * Covers a 176×224 area with background tile 4, places the four corner pieces and draws a
	 * two-tone border whose right edge is fixed at x 174 and 175.
	 */
	private static void drawBorder(Graphics g) {
		for (int row = 0; row < 14; row++) {
			for (int col = 0; col < 11; col++) {
				g.drawImage(cornerTiles[4], col * 16, row * 16, 0);
			}
		}

		g.drawImage(cornerTiles[0], 0, 0, 0);
		g.drawImage(cornerTiles[1], screenWidth - 16, 0, 0);
		g.drawImage(cornerTiles[2], 0, screenHeight - 16, 0);
		g.drawImage(cornerTiles[3], screenWidth - 16, screenHeight - 16, 0);

		g.setColor(10894463);
		g.drawLine(0 + cornerTiles[0].getWidth(), 0, screenWidth
				- cornerTiles[0].getWidth(), 0);
		g.drawLine(0 + cornerTiles[0].getWidth(), screenHeight - 1,
				screenWidth - cornerTiles[0].getWidth(), screenHeight - 1);
		g.drawLine(0, 0 + cornerTiles[0].getHeight(), 0, screenHeight
				- cornerTiles[0].getHeight());
		g.drawLine(175, 0 + cornerTiles[0].getHeight(), 175,
				screenHeight - cornerTiles[0].getHeight());

		g.setColor(16755937);
		g.drawLine(0 + cornerTiles[0].getWidth(), 0 + 1,
				screenWidth - cornerTiles[0].getWidth(), 0 + 1);
		g.drawLine(0 + cornerTiles[0].getWidth(), screenHeight - 1
				- 1, screenWidth - cornerTiles[0].getWidth(),
				screenHeight - 1 - 1);
		g.drawLine(1, 0 + cornerTiles[0].getHeight(), 1,
				screenHeight - cornerTiles[0].getHeight());
		g.drawLine(174, 0 + cornerTiles[0].getHeight(), 174,
				screenHeight - cornerTiles[0].getHeight());
	}

	/**
	 * Picks modelIndex by matching each prefix against the MIDlet-1 attribute from its seventh
	 * character, with index 0 as the fallback. For the listed names it sets a 176×220 screen and
	 * moves the marked layout y values down by (220 - 195) / 2 = 12; these shifts add up, so this
	 * must run only once.
	 */
	private static void detectPhoneModel() {
		String midletVal = MJGame.instance.getAppProperty("MIDlet-1");
		for (int i = 0; i < modelPrefixes.length; i++) {
			if (midletVal.startsWith(modelPrefixes[i], 6)) {
				modelIndex = (byte) i;
				break;
			}
		}
		modelName = modelNames[modelIndex];
		if (midletVal.startsWith("国色天香麻将N7610")
				|| midletVal.startsWith("国色天香麻将K500")
				|| midletVal.startsWith("国色天香麻将K700")
				|| midletVal.startsWith("国色天香麻将N73")
				|| midletVal.startsWith("国色天香麻将N6101")
				|| midletVal.startsWith("国色天香麻将N7370")) {
			screenWidth = 176;
			screenHeight = 220;
			offsetHalf = (byte) ((screenHeight - 195) / 2);
			handPos[1][1] += offsetHalf;
			handPos[2][1] += offsetHalf;
			tilePos[1] += offsetHalf;
			namePos[0][1] += offsetHalf;
			pickPos[0][1] += offsetHalf;
			dealPos[0][1] += offsetHalf;
			hoverPos[0][1] += offsetHalf;
			hoverPos[1][1] += offsetHalf;
			hoverPos[3][1] += offsetHalf;
			avatarPos[0][1] += offsetHalf;
			avatarPos[1][1] += offsetHalf;
			avatarPos[3][1] += offsetHalf;
			dealerPos[0][1] += offsetHalf;
			dealerPos[1][1] += offsetHalf;
			dealerPos[3][1] += offsetHalf;
			doorPos[0][1] += offsetHalf;
			doorPos[1][1] += offsetHalf;
			doorPos[3][1] += offsetHalf;
		}
	}

	/**
	 * Draws img with the part at (clipX, clipY), of size clipWidth×clipHeight, placed at (posX,
	 * posY) after flipping or rotating it through DirectGraphics. Each case offsets the draw
	 * position so the transformed source region lands exactly inside the clip.
	 */
	private static void drawClipped(Graphics g, Image img, int clipX, int clipY, int clipWidth, int clipHeight,
									int iRot, int posX, int posY) {
		// Clip region
		if (iRot < 4) {
			// Rotations 5 and 6 are quarter turns, so their clip swaps width and height.
			g.setClip(posX, posY, clipWidth, clipHeight);
			g.clipRect(posX, posY, clipWidth, clipHeight);
		} else {
			g.setClip(posX, posY, clipHeight, clipWidth);
			g.clipRect(posX, posY, clipHeight, clipWidth);
		}
		
		// Draw with rotation
		directGraphics = DirectUtils.getDirectGraphics(g);
		switch (iRot) {
			case 1: // vertical flip
				directGraphics.drawImage(
						img, posX - clipX,
						posY - (img.getHeight() - clipHeight - clipY),
						imageAnchor,
						DirectGraphics.FLIP_VERTICAL
				);
				break;
			case 2: // horizontal flip
				directGraphics.drawImage(
						img,
						posX - (img.getWidth() - clipWidth - clipX),
						posY - clipY,
						imageAnchor,
						DirectGraphics.FLIP_HORIZONTAL
				);
				break;
			case 3: // 180 deg
				directGraphics.drawImage(
						img,
						posX - (img.getWidth() - clipWidth - clipX),
						posY - (img.getHeight() - clipHeight - clipY),
						imageAnchor,
						DirectGraphics.ROTATE_180
				);
				break;
			case 5: // 270 deg
				directGraphics.drawImage(
						img,
						posX - (img.getHeight() - clipHeight - clipY),
						posY - clipX,
						imageAnchor,
						DirectGraphics.ROTATE_270
				);
				break;
			case 6: // 90 deg
				directGraphics.drawImage(
						img,
						posX - clipY,
						posY - (img.getWidth() - clipWidth - clipX),
						imageAnchor,
						DirectGraphics.ROTATE_90
				);
				break;
			default: // 0 deg
				directGraphics.drawImage(
						img, posX - clipX, posY - clipY,
						imageAnchor,
						0
				);
				break;
		}

		// Reset
		directGraphics = null;
		// Restores the full-screen clip so that callers continue drawing unclipped.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Starts or stops the looping music to match the sound setting; player errors are ignored.
	 */
	protected final void resumeMusic() {
		if (this.game.soundOn) {
			try {
				this.midiPlayer.start();
			} catch (Exception ignored) {
			}
		} else {
			try {
				this.midiPlayer.stop();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Creates the MIDI player from the bundled resource once per canvas. A loop count of -1
	 * repeats it indefinitely.
	 */
	private void initMusic() {
		if (!this.musicStarted) {
			try {
				this.midiStream = this.getClass().getResourceAsStream("/images/1.MID");
				this.midiPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
			} catch (Exception ex) {
				System.out.println(ex.toString());
			}
			try {
				this.midiPlayer.setLoopCount(-1);
			} catch (Exception ignored) {
			}
			this.musicStarted = true;
		}
	}

	private void handleMenuCommand(String item) {
		
		// Entries are matched by label text, so the inserted "continue" entry works at any
		// position.
		if (item.equals(menuLabels[0])) {
			// 开启新局
			this.game.startNewGame();
		} else if (item.equals(menuLabels[1])) {
			// 操作说明
			this.game.showHelp();
		} else if (item.equals(menuLabels[2])) {
			// 麻将金榜
			this.game.showRanking();
		} else if (item.equals(menuLabels[3])) {
			// 玩家状态
			this.game.showStatus();
		} else if (item.equals(menuLabels[4])) {
			// 音效
			this.game.soundOn = !this.game.soundOn;
			// Toggling sound applies the change to the player at once.
			resumeMusic();
		} else if (item.equals(menuLabels[5])) {
			// 更多游戏
			this.game.openUrl(new StringBuffer().append(siteUrl).append(modelName).toString());
		} else if (item.equals(menuLabels[6])) {
			// 离开游戏
			this.midiPlayer = null;
			this.game.exitGame();
		} else if (item.equals("继续")) {
			// 继续游戏
			this.game.resumeGame();
			gameState = 1;
		}
	}

	/**
	 * Shows "continue" at the top in place of the "more games" entry at index 5, so the list keeps
	 * seven items; the flag keeps repeated calls from removing another item.
	 */
	public final void replaceMenuWithContinue() {
		if (!this.continueShown) {
			this.menuItems.removeElementAt(5);
			this.menuItems.insertElementAt("继续", 0);
			this.continueShown = true;
		}
	}

	/**
	 * Reverses replaceMenuWithContinue and moves the selection back to the first entry.
	 */
	public final void restoreMenu() {
		if (this.continueShown) {
			this.menuItems.removeElementAt(0);
			this.menuSelected = 0;
			this.continueShown = false;
			this.menuItems.insertElementAt(menuLabels[5], 5);
		}
	}

	private void drawMessageBox(Graphics g, String msg) {
		clearBackground(g);
		String[] lines = wrapText(msg, screenWidth - 20);
		g.setColor(255, 255, 255);

		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], 5, 5 + i * 20, 0);
		}

		g.drawString("是", 2, screenHeight - font.getHeight() - 2, 0);
		g.drawString("否", screenWidth - font.stringWidth("否") - 2,
				screenHeight - font.getHeight() - 2, 0);
	}

	/**
	 * Loads a text value from a packed resource. It reads the resource once to count its bytes and
	 * again into a buffer of that size, skips a 4-byte header, expands the rest with lzDecompress,
	 * and reads one UTF string from the result. Any error is logged, and null is returned.
	 */
	private static String loadResourceText(String path) {
		String result = null;
		try {
			InputStream is = MahjongCanvas.class.getResourceAsStream(path);
			int sz = 0;
			while (is.read() != -1) 
				sz++;
			is.close();
			
			byte[] b = new byte[sz];
			is = MahjongCanvas.class.getResourceAsStream(path);
			is.read(b);
			is.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] header = new byte[4];
			
			bais.read(header, 0, header.length);
			lzDecompress(bais, baos, 0);
			
			byte[] b2 = baos.toByteArray();
			bais.close();
			baos.close();
			
			bais = new ByteArrayInputStream(b2);
			DataInputStream dis = new DataInputStream(bais);
			
			result = dis.readUTF();
			dis.close();
			bais.close();
			
			System.out.println("str = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expands a sliding-window stream into poos. Each flag byte covers eight items: a 1 bit is one
	 * literal byte, and a 0 bit is a two-byte back reference into a 4096-byte ring window, whose
	 * writing starts at offset 4078. Returns the number of bytes written, or -1 when none were.
	 */
	private static int lzDecompress(ByteArrayInputStream in, ByteArrayOutputStream poos, int dummy) {
		int state = 0;
		int copyIndex = 0;
		int copyLength = 0;
		int copyStart = 0;
		byte[] window = new byte[4113];
		int outCount = 0;
		int writePos = 4078;
		int flags = 0;

		while (true) {
			// copy a back reference from the sliding window
			if (state == 2 && copyIndex <= copyLength) {
				// Copies one byte of the current reference per pass, writing it both to the window
				// and to the output, so a copy may overlap the bytes it produces.
				byte value = window[copyStart + copyIndex & 0xfff];
				window[writePos++] = value;
				poos.write(value);
				writePos &= 0xfff;
				copyIndex++;
				outCount++;
				continue;
			}

			// The high byte 0xff00 acts as a counter: after eight right shifts bit 8 is clear,
			// which signals that a new flag byte must be read.
			if (((flags >>>= 1) & 0x100) == 0) {
				int read;
				if ((read = in.read()) == -1) {
					break;
				}
				flags = read | 0xff00;
			}

			if ((flags & 1) == 1) {
				int read;
				if ((read = in.read()) != -1) {
					window[writePos++] = (byte) read;
					writePos &= 0xfff;
					poos.write((byte) read);
					outCount++;
					state = 1;
					continue;
				}
			} else {
				int low;
				int high;
				if ((low = in.read()) != -1 && (high = in.read()) != -1) {
					// Position takes 12 bits, the low byte plus the high nibble of the second
					// byte. Length is the low nibble plus 2, and copyIndex runs up to it
					// inclusive. Example: bytes 0x10 and 0x35 give position 0x310 and copy 8
					// bytes.
					copyStart = low | (high & 0xf0) << 4;
					copyLength = (high & 0xf) + 2;
					copyIndex = 0;
					state = 2;
					continue;
				}
			}
			break;
		}

		if (outCount == 0) {
			return -1;
		}
		return outCount;
	}

	/**
	 * Parses "N#f1#f2#...#fN#": the number before the first '#' is the field count, and each field
	 * lies between two '#' marks. Example: "2#ab#cd#" gives {"ab", "cd"}. A closing '#' is
	 * required after the last field.
	 */
	private static String[] splitFields(String src) {
		int pos = src.indexOf('#');
		int fieldCount = Integer.parseInt(src.substring(0, pos));
		String[] fields = new String[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			int next = src.indexOf('#', pos + 1);
			fields[i] = src.substring(pos + 1, next);
			pos = next;
		}
		return fields;
	}

	/**
	 * Reads the payment settings in a fixed order: two gateway id/port pairs, the price text, the
	 * message prefix and the product id, with every remaining field taken as a message postfix.
	 * confirmDialog indexes these postfixes by price.
	 */
	private static void loadConfig() {
		String configText = loadResourceText("/logo_128_2.png");
		String[] fields = splitFields(configText);
		int fi = 0;
		gatewayIds[0] = fields[fi++];
		gatewayPorts[0] = fields[fi++];
		gatewayIds[1] = fields[fi++];
		gatewayPorts[1] = fields[fi++];
		priceText = fields[fi++];
		prefixText = fields[fi++];
		productId = fields[fi++];
		
		postfixes = new String[fields.length - (fi)];
		for (int i = 0; i < postfixes.length; i++) {
			postfixes[i] = fields[fi + i];
		}
		
		System.out.println("gatewayID[0] = " + gatewayIds[0]);
		System.out.println("port[0] = " + gatewayPorts[0]);
		System.out.println("gatewayID[1] = " + gatewayIds[1]);
		System.out.println("port[1] = " + gatewayPorts[1]);
		System.out.println("price = " + priceText);
		System.out.println("prefix = " + prefixText);
		System.out.println("proID = " + productId);
		for (int i = 0; i < postfixes.length; i++) {
			System.out.println("postfix["+ i +"] = " + postfixes[i]);
		}
		
		gatewayIndex = 0;
		// The second gateway is preferred whenever its id is non-empty.
		if (gatewayIds[1].length() > 0) {
			gatewayIndex = 1;
		}
		System.out.println("netID = " + gatewayIndex);
	}

	static {
		// Static setup runs before any canvas exists: link targets, strings, layout tables,
		// commands and every image. Image cells are cut from sprite sheets by drawing each sheet
		// at a negative offset into a new mutable image.
		siteUrls[0] = "http://www.games.example/go.asp?g=652&ua=";
		siteUrls[1] = "http://www.games.example/go.asp?g=653&ua=";
		siteUrls[2] = "http://www.games.example/go.asp?g=654&ua=";
		siteUrls[3] = "http://www.games.example/go.asp?g=655&ua=";
		defaultUrlIndex = 1;
		siteUrl = siteUrls[defaultUrlIndex];
		paymentFree = false;
		new Random();
		gameState = 0;
		characterInfo = new String[][]{
				{
						"秦曼曼",
						"身高：167厘米",
						"三围：34，24，35",
						"体重：42千克",
						"擅长：碰碰胡",
						"口头禅：不许这样哦！"
				},
				{
						"尹妙君",
						"身高 ：168厘米",
						"三围 ：35，23，36",
						"体重 ：40千克",
						"擅长 ：清龙",
						"口头禅 ：你好花痴哦 ！"
				},
				{
						"田丝丝",
						"身高 ：166厘米",
						"三围 ：38，25，38",
						"体重 ：50千克",
						"擅长 ：清一色",
						"口头禅 ：赢了我才可以哦 ！"
				},
				{
						"上官采雯",
						"身高 ：172厘米",
						"三围 ：37，26，37",
						"体重 ：52千克",
						"擅长 ：字一色",
						"口头禅 ：感觉好好哦 ！"
				}
		};
		// Mini-game messages; drawTopBar chooses between them by confirmation and outcome.
		messages = new String[]{
				"打了这么久，放松一下吧",
				"选到比3大的牌有奖励哦",
				"你好厉害，鼓励一下吧",
				"输了可不行，继续加油"
		};
		// Titles indexed by game.level, covering levels 0 to 30.
		rankNames = new String[]{
				"白板", "菜鸟", "学徒", "义民", "新兵", "城门兵", "初级兵", "中级兵",
				"高级兵", "初级兵长", "中级兵长", "高级兵长", "初级督尉", "中级督尉",
				"高级督尉", "初级校尉", "中级校尉", "高级校尉", "初级中郎将", "高级中郎将",
				"抚军将军", "镇军将军", "护国将军", "太尉", "丞相", "卫将军", "大将军",
				"皇帝", "雀帝", "雀神", "三国无双"
		};
		tileWidth = 13;
		tileHeight = 21;
		seatNames = new String[][]{
				{" 王侯", " 祝融", " 小乔", " 张飞"}, {" 王侯", " 祝融", " 大乔", " 张飞"},
				{" 王侯", " 祝融", " 甄姬", " 张飞"}, {" 王侯", " 祝融", " 貂蝉", " 张飞"}
		};
		scoreLabels = new String[]{" 分数", "本局", "累计"};
		handPos = new int[][]{
				{51, 10},
				{10, 63},
				{135, 53}
		};
		// Seat 0 has no entry because only seats 1 to 3 use this table.
		groupPos = new int[][]{new int[0], {0, 40}, {113, 0}, {153, 133}};
		dirOffsets = new int[][]{{0, -2}, {2, 0}, {0, 2}, {-2, 0}};
		tilePos = new int[]{40, 50};
		rankPos = new int[]{8, 8, 112, 90};
		avatarPos = new int[][]{{85, 130}, {40, 85}, {107, 80}, {114, 85}};
		namePos = new int[][]{{121, 150}, {117, 5}, {117, 48}, {117, 90}};
		pickPos = new int[][]{{26, 174}, {30, 23}, {30, 66}, {30, 108}};
		tileStep = new int[]{13, 0};
		dealPos = new int[][]{{0, 165}, {42, 0}, {42, 43}, {42, 85}};
		dealStep = new int[]{11, 0};
		discardPosB = new int[][]{{117, 2}, {117, 46}, {117, 90}, {117, 134}};
		groupPosB = new int[][]{{30, 22}, {30, 68}, {30, 112}, {30, 156}};
		hoverPos = new int[][]{{126, 140}, {20, 135}, {40, 30}, {145, 33}};
		dealerPos = new int[][]{{146, 181}, {0, 140}, {0, 0}, {160, 10}};
		doorPos = new int[][]{{161, 181}, {0, 155}, {15, 0}, {160, 25}};
		pairOffset = new int[][]{{0, -2}, {0, -2}, {0, -2}, {0, -2}};
		// The two pairs feed different flows: the first is for buying lives and the second for
		// unlocking a character.
		cancelCmd = new Command("取消", 2, 1);
		buyCmd = new Command("购买", 4, 1);
		cancelCmd2 = new Command("取消", 2, 1);
		buyCmd2 = new Command("购买", 4, 1);
		cardImages = new Image[5];
		tileImages = new Image[34];
		tileImagesAlt = new Image[34];
		cornerTiles = new Image[5];
		flowerImages = new Image[8];
		actionImageGrid = new Image[4][5];
		characterImages = new Image[4];
		nameImages = new Image[4];
		menuIcons = new Image[5];
		bigImages = new Image[4];
		scoreDigits = new Image[6];
		propImages = new Image[3];
		
		// If any image fails to load, the error is logged, and every image after it in this block
		// stays null.
		try {
			frameImage = Image.createImage("/images/kuang240x320.png");
			smallGameSheet = Image.createImage("/images/smallGame.png");
			background = Image.createImage("/images/bj.png");
			titleImage = Image.createImage("/images/djsd.png");
			grayOverlay = Image.createImage("/images/hui.png");
			leftCross = Image.createImage("/images/leftcro.png");
			bkCross = Image.createImage("/images/bkcro.png");
			pkImage = Image.createImage("/images/pk.png");
			actionImage = Image.createImage("/images/action.png");
			arrowImage = Image.createImage("/images/arrow.png");
			upButton = Image.createImage("/images/xup.png");
			downButton = Image.createImage("/images/xdown.png");
			Image.createImage("/images/a.png");
			downArrowImage = Image.createImage("/images/down.png");
			menuIcon = Image.createImage("/images/caidan.png");
			upArrowImage = Image.createImage("/images/up.png");
			flowerImage = Image.createImage("/images/flower.png");
			backgroundTile = Image.createImage("/images/beijing.png");
			backTile = Image.createImage("/images/backacro.png");
			dealerImage = Image.createImage("/images/dealer.png");
			doorImage = Image.createImage("/images/door.png");
			coinImage = Image.createImage("/images/e.png");

			Graphics sliceG;
			int digit = 0;
			do {
				// Six 28×45 card cells; index 5 is the face-down cell used before a card is
				// confirmed.
				scoreDigits[digit] = Image.createImage(28, 45);
				
				sliceG = scoreDigits[digit].getGraphics();
				sliceG.drawImage(smallGameSheet, -28 * digit, 0, 20);
			} while (++digit < 6);

			int prop = 0;
			do {
				propImages[prop] = Image.createImage(new StringBuffer()
						.append("/images/prop").append(prop).append(".png")
						.toString());
			} while (++prop < 3);

			int i = 0;
			do {
				// Five 16-px menu pieces: corners 0 to 3 frame the menu and piece 4 fills it.
				menuIcons[i] = Image.createImage(16, 16);
				sliceG = menuIcons[i].getGraphics();
				sliceG.drawImage(menuIcon, -16 * i, 0, 20);
			} while (++i < 5);

			int n = 0;
			do {
				flowerImages[n] = Image.createImage(11, 11);
				
				sliceG = flowerImages[n].getGraphics();
				sliceG.drawImage(flowerImage, -11 * n, 0, 20);
			} while (++n < 8);

			// The 34 upright tile kinds in 13×21 cells; the alternate set that follows uses the
			// same cells from another sheet.
			int tile = 0;
			do {
				tileImages[tile] = Image.createImage(13, 21);
				
				sliceG = tileImages[tile].getGraphics();
				sliceG.drawImage(downArrowImage, -13 * tile, 0, 20);
			} while (++tile < 34);

			int altTile = 0;
			do {
				tileImagesAlt[altTile] = Image.createImage(13, 21);
				sliceG = tileImagesAlt[altTile].getGraphics();
				sliceG.drawImage(upArrowImage, -13 * altTile, 0, 20);
			} while (++altTile < 34);

			int corner = 0;
			do {
				cornerTiles[corner] = Image.createImage(16, 16);
				
				sliceG = cornerTiles[corner].getGraphics();
				sliceG.drawImage(backgroundTile, -16 * corner, 0, 0);
			} while (++corner < 5);

			int star = 0;
			do {
				cardImages[star] = Image.createImage(new StringBuffer()
						.append("/images/star").append(star).append(".png")
						.toString());
			} while (++star < 5);

			int portrait = 0;
			do {
				characterImages[portrait] = Image.createImage(new StringBuffer()
						.append("/images/m").append(portrait).append(".png").toString());
			} while (++portrait < 4);

			int nameIdx = 0;
			do {
				nameImages[nameIdx] = Image.createImage(new StringBuffer()
						.append("/images/mx").append(nameIdx).append(".png").toString());
			} while (++nameIdx < 4);

			Image[] tmpImgs = new Image[16];

			// Sixteen 23×14 action icons. rowStarts splits them into grid rows of 5, 3, 5 and 3:
			// available options, chow choices present, unavailable options and chow choices
			// missing.
			int action = 0;
			do {
				tmpImgs[action] = Image.createImage(23, 14);
				
				sliceG = tmpImgs[action].getGraphics();
				sliceG.drawImage(actionImage, -23 * action, 0, 20);
			} while (++action < 16);

			// row boundaries of the action sheet in actionImageGrid
			int[] rowStarts = new int[] { 0, 5, 8, 13, 16 };
			int next = 0;
			
			for (int i2 = 0; i2 < 4; i2++) {
				for (int i3 = 0; i3 < rowStarts[i2 + 1] - rowStarts[i2]; i3++) {
					actionImageGrid[i2][i3] = tmpImgs[next];
					++next;
				}
			}
		} catch (Exception ex) {
			System.out.println("q");
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			System.out.println("qq");
		}

		// Small bold system font, used for all text and text measuring.
		font = Font.getFont(0, 1, 8);
		// Parallel to modelNames; detectPhoneModel uses the match index to pick the name that is
		// appended to the "more games" link.
		modelPrefixes = new String[]{"V3", "V300", "E398", "L7", "N7260", "N6230", "N73", "N7370"};
		modelNames = new String[]{"MOTO_V3", "MOTO_V300", "MOTO_E398", "MOTO_L7", "Nokia_7260",
				"Nokia_6230", "Nokia_N73", "Nokia_7370"};
		imageAnchor = 0;
		menuLabels = new String[]{"开启新局", "操作说明", "麻将金榜", "玩家状态", "音效", "更多游戏", "离开游戏"};
		gatewayIds = new String[2];
		gatewayPorts = new String[2];
	}

}
