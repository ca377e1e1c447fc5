/*
 * Runs the screen of a four-seat card game on a fixed 240x320 canvas, drawing from and feeding a
 * shared GameState model. startGame slices one packed resource image into frame arrays and builds
 * four button groups: bet and pass actions, the player's hand, a pop-up menu, and a bottom
 * toolbar. It also places every seat, clock, played-card and table rectangle. Keys, and focus
 * moves reported back through onClick, become model send calls or dialogs, whose answers return
 * through handleDialog keyed by a category number. paint layers everything from the model, and a
 * timer feeding onTimer turns elapsed milliseconds into whole-second ticks that drive the move
 * clock, blinking and auto-play.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

public final class PokerCanvas extends Canvas implements GameCallback,
		InputHandler, CommandListener,MenuListener {

	/**
	 * The constructor sets this and app to the same ChatClient.
	 */
	public ChatClient client;
	public ChatClient app;
	public boolean hintVisible = false;
	/**
	 * Used both as an index into clockRects (so it must stay in 0..3) and as a phase flag compared
	 * with 1 for the speaker marks and play keys; startGame sets it to 1.
	 */
	public int stage;
	public UiLayer uiLayer;
	public SpriteGroup menuGroup;
	public SpriteGroup betGroup;
	public SpriteGroup cardGroup;
	public ImageButton[] menuButtons;
	public ImageButton[] actionButtons;
	public ImageButton[] cardButtons;
	
	public BoardPanel handRow;
	public ChatRoom chatWindow;
	public boolean chatOpen;
	/**
	 * Counts ticks while cursorVisible is set; paint shows the cursor only on even values, so it
	 * blinks once per two seconds.
	 */
	public int blinkTick;
	public boolean cursorVisible;
	private GLWorld world;
	private Display display;

	private GameState model;
	/**
	 * Static, so once set, every later startGame call skips image loading and layout building and
	 * only resets per-game state.
	 */
	private static boolean initialized = false;
	private Image pipFrames[];
	/**
	 * Each Game here is used as a rectangle with x, y, width and height; these three arrays are
	 * indexed by seat 0..3.
	 */
	private Game seatRects[];
	private Game handRects[];
	private Game tableRects[];
	private Game hintRect;
	private Image chipImages[];
	private Image actionImages[][];
	private Image menuImages[][];
	private Image betImages[][];
	private Image passImages[];
	private Image headerImage;
	private Image statusIcons[];
	private Image cardFaces[];
	private Image suitImages[];
	private Image tipIcon;
	private Image cursorImage;
	private Image speakerIcons[];
	/**
	 * Card chosen while the player's state is 3; held until the category 7 dialog answer sends it.
	 */
	private int selectedCard;
	/**
	 * Flipped by blinkSpeaker; drawSpeakers picks speakerIcons[1] when true and speakerIcons[0]
	 * when false.
	 */
	private boolean speakerToggle;
	/**
	 * Last-round overlay countdown: -1 is off. The toolbar button sets 3 and each tick decrements
	 * it, and paint draws the overlay only while it is above 0, so it stays for three ticks.
	 * keyPressed sets 0, which hides it at once.
	 */
	public int messageTimer=-1;
	/**
	 * Above 0 makes paint draw infoText as a tooltip; focus moves in the toolbar set it to 2 or
	 * back to -1.
	 */
	public int infoMode=-1;
	public String infoText="";

	public Image gameImages[] = null;

	private Form exitForm;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private ChoiceGroup exitChoice = null;
	/**
	 * Per-seat x and y of each seat's trick pile in the top band, set by resetOffsets and
	 * layoutTable and read by drawTable.
	 */
	public int handOffsets[][] = new int[4][2];
	private Form settingsForm;
	private ChoiceGroup settingsChoice;
	public boolean timerVisible;
	public Game clockRects[];
	/**
	 * Seconds left on the move clock; tick resets it to 60 when it reaches 0 or below.
	 */
	private int timeLeft;
	/**
	 * Millisecond time of the previous onTimer call; 0 means the next call only records the time.
	 */
	private long lastTickTime = 0;
	/**
	 * Milliseconds not yet turned into a whole tick, carried into the next onTimer call.
	 */
	private long tickRemainder = 0;
	/**
	 * Guards the three clock fields between the timer thread's onTimer and resetTimer.
	 */
	private Object tickLock;
	
	/**
	 * Filled once by the static block and placed at the start of the help dialog text.
	 */
	public static String rulesText = "";

	
	static {

		rulesText = "\u6253\u6cd5\u89c4\u5219\uff1a\n" +
				"\u53d1\u724c\uff1a \n" +
				"\u3000\u3000\u6ca1\u6709\u5927\u5c0f\u738b\u724c\uff0c\u4e00\u5171 104 \u5f20\uff0c" +
				"\u7531\u8ba1\u7b97\u673a\u81ea\u52a8\u5206\u914d\u3002 \n" +
				"\u724c\u7684\u5927\u5c0f\uff1a \n" +
				"\u724c\u7684\u5927\u5c0f\u6309\u4e0b\u5217\u987a\u5e8f\u6392\u5217\uff1aA\u3001K\u3001Q\u3001J\u300110\u30019\u30018\u30017\u30016" +
				"\u30015\u30014\u30013\u30012\u3002" +
				"\u5176\u4e2d\u9ed1\u6843 Q \u4ee3\u8868\u201c\u732a\u201d\uff0c" +
				"\u65b9\u5757J\u4ee3\u8868\u201c\u7f8a\u201d\uff0c" +
				"\u6885\u82b110\u4ee3\u8868\u201c\u53d8\u538b\u5668\u201d\u3002\n" +
				"\u5bf9\u7684\u5927\u5c0f\u6309\u4e0b\u5217\u987a\u5e8f\u6392\u5217\uff1aAA\u3001KK\u3001QQ\u3001JJ" +
				"\u30011010\u300199\u300188\u300177\u300166\u300155\u300144\u300133\u300122\u3002" +
				"\u5176\u4e2d\u9ed1\u6843 Q \u4ee3\u8868\u201c\u732a\u201d\uff0c" +
				"\u65b9\u5757J\u4ee3\u8868\u201c\u7f8a\u201d\uff0c" +
				"\u6885\u82b110\u4ee3\u8868\u201c\u53d8\u538b\u5668\u201d\u3002\n" +
				"\u4e0d\u662f\u5bf9\u5b50\u7684\u4e24\u5f20\u724c\u6309\u4e24\u5f20\u724c\u4e2d\u6700\u5927\u7684\u4e00\u5f20\u6bd4\u5927\u5c0f\uff0c" +
				"\u5982\uff1aA2\u5927\u4e8eKQ\uff1b" +
				"\u5bf9\u5b50\u548c\u4e0d\u662f\u5bf9\u5b50\u7684\u4e24\u5f20\u724c\u76f8\u6bd4\uff0c" +
				"\u65b9\u5757\u5bf9\u5b50\u5927\u4e8e\u4e0d\u662f\u5bf9\u5b50\u7684\u4efb\u4f55\u4e24\u5f20\u724c\uff0c" +
				"\u5982\uff1a\u65b9\u5757 22 \u5927\u4e8e\u65b9\u5757 AK \uff1b" +
				"\u9ed1\u6843\u3001\u7ea2\u6843\u548c\u6885\u82b1\u8fd9\u4e09\u8272\u7684\u5bf9\u5b50\u90fd\u5c0f\u4e8e\u4e0d\u662f\u5bf9\u5b50\u7684\u4e24\u5f20\u724c\uff0c" +
				"\u5982\uff1a\u9ed1\u6843 AA \u5c0f\u4e8e\u9ed1\u6843 23 \u3002\n\n" +
				"\u529f\u80fd\u9009\u9879\uff1a\n" +
				"\u8fd4\u56de\uff1a\u5173\u95ed\u7cfb\u7edf\u83dc\u5355\uff0c\u8fd4\u56de\u6e38\u620f\u754c\u9762\u3002\n" +
				"\u804a\u5929\u5ba4\uff1a\u53ef\u4ee5\u540c\u53c2\u4e0e\u6e38\u620f\u7684\u73a9\u5bb6\u804a\u5929\u3002\n" +
				"\u8bbe\u7f6e\uff1a\u6e38\u620f\u7684\u529f\u80fd\u8bbe\u7f6e\u3002\n" +
				"\u7528\u6237: \u67e5\u770b\u7528\u6237\u4fe1\u606f\u3002\n" +
				"\u5e2e\u52a9\uff1a\u6e38\u620f\u7684\u4f7f\u7528\u65b9\u6cd5\u3002\n" +
				"\u9000\u51fa\uff1a\u8fd4\u56de\u5230\u6e38\u620f\u5927\u5385\uff0c" +
				"\u6e38\u620f\u5c06\u4f1a\u9000\u51fa\u3002";

	}

	/**
	 * Set by startGame to -columnWidth/3, which Java truncates toward zero: with columnWidth 16 it
	 * is -5, so hand cards overlap and step 11 pixels apart.
	 */
	private static int cardGap;
	private int chipWidth;
	private int rankWidth;
	private int rankHeight;
	private int menuHeight;
	private int betWidth;
	private int betHeight;
	private int cardWidth;
	private int cardHeight;
	private int lineHeight;
	private int cardStep;
	private int suitWidth;
	/**
	 * rowHeight and columnWidth are static and set in loadImages (25 and 16). They size the hand
	 * cards and the table slots.
	 */
	public static  int rowHeight;
	public static  int columnWidth;

	/**
	 * The GLWorld is passed to Display.getDisplay, so it serves as the MIDlet. The model keeps a
	 * reference back to this canvas. clockRects is allocated here, and its entries are filled
	 * later in startGame.
	 */
	public PokerCanvas(GLWorld world, ChatClient client) {
		this.world = world;
		this.display = Display.getDisplay(this.world);
		this.client = client;
		this.app = client;
		model = new GameState(this);
		tickLock = new Object();
		clockRects = new Game[4];
		GraphicsUtil.init(this, true);
	}

	/**
	 * Cuts the packed sheet into equal frames: each source image is divided by a fixed column
	 * count (and row count for grids), and the first frame's size becomes a layout metric used by
	 * startGame and the drawing methods.
	 */
	private final void loadImages() throws IOException {
		rowHeight = 25;
		columnWidth = 16;

			gameImages = Session.loadImageSet(getClass().getResourceAsStream("/gameres.png"));
			Card.sheet = gameImages[0];
			Image pipRow = gameImages[6];
			// The pip row is cut into five square frames as wide as the row is tall; paint
			// alternates frames 0 and 1 per player.
			pipFrames = Session.splitImage(pipRow, pipRow.getHeight(), pipRow.getHeight(), 5, 0);
			cardWidth = pipFrames[0].getWidth();
			cardHeight = pipFrames[0].getHeight();
			Image chipSrc = gameImages[9];
			int chipH = chipSrc.getHeight();
			chipWidth = chipSrc.getWidth();
			// Two half-width chip frames; toolbar button 0 shows frame 1 normally and frame 0
			// focused.
			chipImages = Session.splitImage(chipSrc, chipSrc.getWidth() / 2, chipSrc.getHeight() , 2, 0);
	
			Image actionSrc = gameImages[12];
			int actionW = actionSrc.getWidth() / 4;
			int actionH = actionSrc.getHeight() / 3;
			// A 4-column by 3-row grid; toolbar buttons 1..4 use row i-1, with columns as their
			// normal, focused and disabled images.
			actionImages = Session.splitImageGrid(actionSrc, actionW, actionH, 4, 3);
			rankHeight = actionImages[0][0].getHeight();
			rankWidth = actionImages[0][0].getWidth();
	
			Image menuSrc = gameImages[4];
			int menuW = menuSrc.getWidth() / 6;
			int menuH = menuSrc.getHeight() / 2;
			// Six columns by two rows, one column per menu button, with normal and focused images.
			menuImages = Session.splitImageGrid(menuSrc, menuW, menuH, 6, 2);
			menuHeight = menuImages[0][0].getHeight();
	
			Image betSrc = gameImages[2];
			int betW = betSrc.getWidth() / 2;
			int betH = betSrc.getHeight() / 3;
			// betImages[i][0..2] supply the normal, focused and disabled images of action buttons
			// 0 and 1.
			betImages = Session.splitImageGrid(betSrc, betW, betH, 3, 3);
			betWidth = betImages[0][0].getWidth();
			betHeight = betImages[0][0].getHeight();
	
			Image passSrc = gameImages[3];
			int passW = passSrc.getWidth() / 3;
			int passH = passSrc.getHeight();
			passImages = Session.splitImage(passSrc, passW, passH, 3, 0);
	
			headerImage = gameImages[10];
	
			Image iconSrc = gameImages[11];
			int iconW = iconSrc.getWidth() / 5;
			int iconH = iconSrc.getHeight();
			statusIcons = Session.splitImage(iconSrc, iconW, iconH, 5, 0);

			cursorImage = gameImages[1];
			tipIcon = gameImages[13];
	
			Image cardSrc = gameImages[7];
			int cardW = cardSrc.getWidth() / 16;
			int cardH = cardSrc.getHeight();
			// Sixteen face frames; cardIndex maps a card value to 0..15 or -1, matching this
			// count.
			cardFaces = Session.splitImage(cardSrc, cardW, cardH, 16, 0);
			lineHeight = cardFaces[0].getHeight();
			cardStep = cardFaces[0].getWidth();
	
			Image suitSrc = gameImages[8];
			int suitW = suitSrc.getWidth() / 4;
			int suitH = suitSrc.getHeight();
			suitImages = Session.splitImage(suitSrc, suitW, suitH, 4, 0);
			suitWidth = suitImages[0].getWidth();
	
			Image speakerSrc = gameImages[5];
			// Five speaker icons: the first two 14 pixels wide, the last three 9. Each is filled
			// with the table green and the source is drawn at a negative x so only one slice
			// shows, e.g. offsets 0, -14, -28, -37 and -46.
			speakerIcons = new Image[1 + 4];
			for (int i = 0; i < speakerIcons.length; i++) {
				speakerIcons[i] = Image.createImage(i < 2 ? 14 : 9, speakerSrc.getHeight());
				Graphics g = speakerIcons[i].getGraphics();
				g.setColor(0x66C473);
				g.fillRect(0, 0, i < 2 ? 14 : 9, speakerSrc.getHeight());
				g.drawImage(speakerSrc, i < 2 ? -i * 14 : -(i - 2) * 9 - 28, 0, Graphics.LEFT
						| Graphics.TOP);
			}
				
	}

	/**
	 * Builds all images and widgets on the first call only, then resets per-game state every call.
	 * It returns false when image loading throws, though the layout code below still runs.
	 */
	public final boolean startGame() {
		boolean result = true;
		if (!initialized) {

			try {
				loadImages();
			} catch (Exception e) {
				result = false;
			}

			hintRect = new Game(0, 0);
			Game rect = new Game(0, 0);
			uiLayer = new UiLayer(this);

			rect.set(0, 0, 240, rowHeight * 2);
			// A 26-slot hand panel. model.deck is the same array as handRow.items, so the model
			// and the panel share the Card objects.
			handRow = new BoardPanel(rect,26);
			handRow.itemCount=26;
			handRow.wrapFocus = false;
			handRow.setListener(this);
			model.deck = handRow.items;
			int curA = 0;
			// Every slot starts with value 108, the same value resetButtons writes to mark an
			// empty table card, and starts hidden. Slots are placed columnWidth apart until
			// layoutCards repositions them.
			for (int i = 0; i < model.deck.length; i++) {
				rect.set(curA, 0, columnWidth, rowHeight);
				model.deck[i].init(108, rect, true);
				((Button) model.deck[i]).visible = false;
				model.deck[i].setListener(this);
				handRow.addCard(model.deck[i]);
				curA += (columnWidth);

			}
			// Two table cards per seat: drawTopButtons maps index i to seat i/2 and shifts odd
			// indices right so the pair overlaps.
			model.seatCards = new Card[8];
			model.lastTrick = new Card[8];
			for (int i = 0; i < 8; i++) {
				model.seatCards[i] = new Card(this);
				model.lastTrick[i] = new Card(this);
			}

			// The menu bar spans the bottom strip: six buttons, each 240/6 = 40 pixels wide.
			rect.set(0, 320 - menuHeight, 240, menuHeight);
			menuGroup = new SpriteGroup(rect);
			menuGroup.wrapFocus = false;
			menuGroup.setListener(this);
			menuButtons = new ImageButton[6];
			for (int i = 0; i < menuButtons.length; i++) {

				rect.x = i * (240 / menuButtons.length);
				rect.y = 320 - menuHeight;
				rect.width = 240 / menuButtons.length;
				rect.height = menuHeight;
				menuButtons[i] = new ImageButton(rect);
				menuButtons[i].setImages(menuImages[i][0], menuImages[i][1], null, null);
				menuGroup.add(menuButtons[i]);
			}
			((Button) menuGroup).visible = false;
			// Top of the action row: above the player's avatar and three card rows (rowHeight-1
			// each).
			int rectTop = 320 - cardHeight - (rowHeight - 1) * 3;
			rect.set(120 - betWidth, rectTop, betWidth * 2, betHeight);
			betGroup = new SpriteGroup(rect);
			betGroup.wrapFocus = false;
			betGroup.setListener(this);

			// Action buttons 0 and 1 share one centered single-width rectangle; only one of them
			// is made visible at a time by the game flow.
			rect.set(120 - betWidth / 2, rectTop, betWidth, betHeight);
			actionButtons = new ImageButton[3];
			for (int i = 0; i < 2; i++) {
				actionButtons[i] = new ImageButton(rect);
				actionButtons[i].setImages(betImages[i][0], betImages[i][1], null, betImages[i][2]);
				((Button) actionButtons[i]).visible = false;
				betGroup.add(actionButtons[i]);
			}

			rect.set(120 - betWidth, rectTop, betWidth * 2, betHeight);
			actionButtons[2] = new ImageButton(rect);
			actionButtons[2].setImages(passImages[0], passImages[1], null, passImages[2]);
			((Button) actionButtons[2]).visible = false;
			betGroup.add(actionButtons[2]);

			// Bottom toolbar. Button 0 sits at the left edge, and buttons 1..3 are right-aligned
			// one rankWidth apart. Button 4 gets the same x as button 3 (240-rankWidth), so
			// hosting on and hosting off occupy one spot and their visibility decides which shows.
			rect.set(0, 320 - rankHeight, 240, rankHeight);
			cardGroup = new SpriteGroup(rect);
			cardGroup.wrapFocus = false;
			cardGroup.setListener(this);
			cardButtons = new ImageButton[5];

			rect.x = 0;
			rect.y = 320 - rankHeight;
			rect.width = chipWidth;
			rect.height = rankHeight;
			cardButtons[0] = new ImageButton(rect);
			cardButtons[0].setImages(chipImages[1], chipImages[0], null, null);
			((Button) cardButtons[0]).visible = true;
			cardGroup.add(cardButtons[0]);
			for (int i = 1; i < cardButtons.length; i++) {

				if (i == 4) {
					rect.x = 240 - rankWidth;
				} else {
					rect.x = 240 - (4 - i) * rankWidth;
				}
				rect.y = 320 - rankHeight;
				rect.width = rankWidth;
				rect.height = rankHeight;
				cardButtons[i] = new ImageButton(rect);
				cardButtons[i].setImages(actionImages[i - 1][0], actionImages[i - 1][1], null,
						actionImages[i - 1][2]);
				((Button) cardButtons[i]).visible = (i != 4);
				cardGroup.add(cardButtons[i]);
			}

			// uiLayer.paint draws these four groups after the table in paint.
			uiLayer.addGroup(betGroup);
			uiLayer.addGroup(handRow);
			uiLayer.addGroup(menuGroup);
			uiLayer.addGroup(cardGroup);

			// Seat positions: 0 right edge, 1 bottom centre, 2 left edge, 3 top centre just below
			// the three-line header band. showScore and the user info dialog label seats the same
			// way.
			seatRects = new Game[4];
			seatRects[0] = new Game(240 - cardHeight, (320 - lineHeight * 2) / 2);
			seatRects[1] = new Game((240 - cardWidth) / 2, 320 - cardHeight - 3);
			seatRects[2] = new Game(0, (320 - lineHeight * 2) / 2);
			seatRects[3] = new Game((240 - cardWidth) / 2, lineHeight * 3 + 5);
			// 35-pixel clock boxes beside each avatar; drawClock and repaintRegion(31) select one
			// by stage.
			clockRects[0] = new Game(205, seatRects[0].y
					- (GraphicsUtil.fontHeight), 35, GraphicsUtil.fontHeight + 2);
			clockRects[1] = new Game(seatRects[1].x - 35, seatRects[1].y,
					35, GraphicsUtil.fontHeight + 2);
			clockRects[2] = new Game(seatRects[2].x, seatRects[2].y
					- (GraphicsUtil.fontHeight), 35, GraphicsUtil.fontHeight + 2);
			clockRects[3] = new Game(seatRects[3].x - 35, seatRects[3].y,
					35, GraphicsUtil.fontHeight + 2);

			// Start points for played cards: drawHandCards stacks seats 0 and 2 downward and runs
			// seats 1 and 3 to the right.
			handRects = new Game[4];
			handRects[0] = new Game(240 - cardStep - 1, seatRects[0].y + cardHeight + 3);
			handRects[1] = new Game(seatRects[1].x + cardWidth + 3, seatRects[1].y);
			handRects[2] = new Game(seatRects[2].x + 3, seatRects[2].y+cardHeight + 3);
			handRects[3] = new Game(seatRects[3].x + cardWidth + 3, seatRects[3].y);

			// Centre table slots. Seat 1's slot sits three rows above its avatar, and seat 3's
			// sits just below its avatar. Seats 0 and 2 sit at the midpoint height, e.g. x 152 and
			// 72 when columnWidth is 16.
			tableRects = new Game[4];
			tableRects[1] = new Game((240 - columnWidth) / 2, seatRects[1].y - 3 * rowHeight
					- 3);
			tableRects[3] = new Game((240 - columnWidth) / 2, seatRects[3].y + cardHeight + 3);
			tableRects[0] = new
			Game(120 +2* columnWidth, (tableRects[1].y+tableRects[3].y) / 2);
			tableRects[2] = new
			Game(120 - 3*columnWidth, (tableRects[0].y));
	
			// Both commands use type OK with priorities 1 and 2; commandAction tells them apart by
			// identity.
			okCommand = new Command(
					"\u786e\u5b9a",
					Command.OK, 1);
			cancelCommand = new Command(
					"\u53d6\u6d88",
					Command.OK, 2);
			initialized = true;

		}

		// Per-game reset: clock running from 60, stage 1, empty hand, empty table cards, play
		// counts cleared.
		timerVisible = true;
		resetTimer();
		stage = 1;
		model.players[1].roundFlag = 0;

		handRow.itemCount = 0;

		clearSelections();
		resetButtons();
		model.resetTrickCounts();
		model.resetPlayCounts();

		model.requestCount = 0;
		model.exitRequested = false;
		cursorVisible = false;

		resetOffsets();

		((Button) actionButtons[2]).visible = false;
		((Button) actionButtons[1]).visible = false;
		hintVisible = false;
		setMenuVisible(false);
		((Button) cardButtons[1]).enabled = false;
		((Button) cardButtons[3]).visible = true;
		((Button) cardButtons[4]).visible = false;
		((Button) cardButtons[3]).enabled = false;
		((Button) cardButtons[4]).enabled = true;

		// Observers lose the whole toolbar group and the bet button.
		if (model.isObserver) {

			uiLayer.removeGroup(cardGroup);
			((Button) actionButtons[0]).visible = false;
			((Button) cardButtons[3]).enabled = false;

		} else {

			((Button) actionButtons[0]).visible = true;
			actionButtons[0].requestFocus();
		}

		// When an exit is pending, the hosting-off button replaces hosting-on; otherwise every
		// player's state restarts at 0.
		if (!model.exitPending) {
			for (int i = 0; i < 4; i++) {

				model.players[i].state = 0;
			}
		} else {
			((Button) cardButtons[3]).visible = false;
			((Button) cardButtons[4]).visible = true;
		}

		cardGap = -columnWidth / 3;
		messageTimer=-1;
		infoMode=-1;
				

		return result;
	}

	/**
	 * applySync returns the seat; only 1..4 go on to startGame. Both run under the model lock so
	 * game messages handled under the same lock cannot interleave with the setup. The chat client
	 * receives the model only after a successful start.
	 */
	public final boolean joinGame(Command2 command) {
		synchronized (model) {
			int seat = model.applySync(command);
			if (seat <= 0 || seat > 4)
				return false;
			if (!startGame())
				return false;
			
		}
		client.gameState = model;
		initChat();
		return true;
	}

	/**
	 * Later draws cover earlier ones. The order is: green table below the header band, then
	 * avatars with a status badge chosen by state code (2, 5, 4, 0x10 and 0x11 pick icons 0..4),
	 * then table cards, clock, blinking cursor, played cards, header and trick piles. Widgets,
	 * speaker marks, the last-round overlay and the tooltip come last.
	 */
	public final void paint(Graphics g) {
	
		g.setFont(GraphicsUtil.font);
		g.setColor(0x66C473);
		g.fillRect(0, lineHeight * 3, 240, 320 - lineHeight * 3);
		for (int i = 0; i < 4; i++) {
			
			g.drawImage(pipFrames[model.players[i].frame % 2], seatRects[i].x,
					seatRects[i].y, Graphics.LEFT | Graphics.TOP);
			if (model.players[i].state == 2) {

				g.drawImage(statusIcons[0], seatRects[i].x, seatRects[i].y + cardHeight
						- 6, Graphics.LEFT | Graphics.TOP);

			} else if (model.players[i].state == 5) {

				g.drawImage(statusIcons[1], seatRects[i].x, seatRects[i].y + cardHeight
						- 6, Graphics.LEFT | Graphics.TOP);

			} else if (model.players[i].state == 4) {

				g.drawImage(statusIcons[2], seatRects[i].x, seatRects[i].y + cardHeight
						- 6, Graphics.LEFT | Graphics.TOP);

			} else if (model.players[i].state == 0x10) {

				g.drawImage(statusIcons[3], seatRects[i].x, seatRects[i].y + cardHeight
						- 6, Graphics.LEFT | Graphics.TOP);

			} else if (model.players[i].state == 0x11) {

				g.drawImage(statusIcons[4], seatRects[i].x, seatRects[i].y + cardHeight
						- 6, Graphics.LEFT | Graphics.TOP);

			}

		}

		drawTopButtons(g);
		if (timerVisible)
			drawClock(g);

		if (cursorVisible && (blinkTick % 2 == 0))
			g.drawImage(cursorImage, 240, lineHeight * 3 + 5, Graphics.TOP | Graphics.RIGHT);
		drawHandCards(g);
		drawTable(g);
	
		if (hintVisible)
			drawTipIcon(g);
		if(uiLayer!=null) uiLayer.paint(g);
		if(!model.isObserver&&stage==1)
		drawSpeakers(g);
		if(messageTimer>0)
			drawLastRound(g);
		if(infoMode>0)
			drawInfo(g);
		
	}

	// 显示退出窗口
	private final void showExitForm() {

		// The form and choice group are built once; their content is rebuilt on every call.
		if (null == exitForm) {

			exitForm = new Form(
					"\u9000\u51fa\u63d0\u793a");
			exitForm.addCommand(okCommand);
			exitForm.addCommand(cancelCommand);
			exitForm.setCommandListener(this);
			String choices[] = {	"\u8bf7\u6c42\u9000\u51fa",	"\u6258\u7ba1\u9000\u51fa"};
			exitChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
					choices, null);
		}

		// 清空窗口内容
		for (int i = exitForm.size() - 1; i >= 0; i--)
			exitForm.delete(i);

		String request = "";
		// After three exit requests only the hosted-exit explanation is shown, and the choice
		// group is left out.
		if (model.requestCount < 3) {

			request = "\u2018\u8bf7\u6c42\u9000\u51fa\u2019\u5c06\u5411\u5176\u4ed6\u73a9\u5bb6\u53d1\u51fa\u9000\u51fa\u8bf7\u6c42\uff0c\u5927\u5bb6\u90fd\u540c\u610f\u540e\u624d\u80fd\u9000\u51fa\u6e38\u620f\uff1b\u2018\u6258\u7ba1\u9000\u51fa\u2019\u53ef\u4ee5\u76f4\u63a5\u9000\u51fa\u6e38\u620f\uff0c\u7cfb\u7edf\u5c06\u4e3a\u60a8\u81ea\u52a8\u51fa\u724c\u3002";

		} else {

			request = "\u5f88\u62b1\u6b49\uff0c\u60a8\u4e0d\u80fd\u518d\u8bf7\u6c42\u9000\u51fa\u4e86\uff0c\u4f46\u53ef\u4ee5\u9009\u62e9\u6258\u7ba1\u9000\u51fa\u3002\u9009\u62e9\u540e\u9000\u51fa\u6e38\u620f\uff0c\u7cfb\u7edf\u5c06\u4e3a\u60a8\u81ea\u52a8\u51fa\u724c\u3002\u60a8\u786e\u5b9a\u8981\u6258\u7ba1\u9000\u51fa\u5417\uff1f";

		}

		// 添加窗口内容
		if (model.requestCount < 3)
			exitForm.append(exitChoice);

		exitForm.append(request);

		// 显示窗口
		display.setCurrent(exitForm);

	}

	/**
	 * OK on the exit form sends an exit request only when requests remain and the first choice is
	 * selected; otherwise, including when the choice was not shown, it sends a hosted exit. OK on
	 * settings applies them. Cancel always returns to the canvas.
	 */
	public final void commandAction(Command command, Displayable screen) {

		if (command == okCommand) {

			if (screen == exitForm) {

				if ((model.requestCount < 3)
						&& (exitChoice.getSelectedIndex() == 0)) {

					model.sendExitRequest();

					Dialog alert = new Dialog();
					alert.show("\u6e38\u620f\u63d0\u793a",
							"\u9000\u51fa\u8bf7\u6c42\u5df2\u7ecf\u53d1\u9001\u3002", this);

				} else {

					model.sendHostedExit();
					Session
							.showWaiting("\u6b63\u5728\u53d1\u9001\u6258\u7ba1\u9000\u51fa\u6d88\u606f\u3002");

				}

			} else if (screen == settingsForm) {

				this.applySettings();
				display.setCurrent(this);

			}

		} else if (command == cancelCommand) {

			display.setCurrent(this);

		}

	}

	/**
	 * Each category matches the number passed when a dialog was opened: 2 is the in-game exit
	 * confirm, 9 the observer exit confirm, 7 the card confirm and 20060814 the info dialogs. 5
	 * behaves like 2. 3 replies to an exit request, and any answer other than otherYes counts as
	 * no.
	 */
	public final void handleDialog(int option, int category) {


		if (category == 2) {
		
			if (option == Dialog.otherNo) {

				display.setCurrent(this);
				return;

			} else if (option == Dialog.otherYes) {

				// The game is left only when the forced-exit message is sent; otherwise the player
				// stays on the canvas.
				if (model.sendForceExit(false)) {

					leaveGame(true);

				} else {

					display.setCurrent(this);

				}
				return;

			}

		} else if (category == 9) {

			if (option == Dialog.otherNo) {

				display.setCurrent(this);
				return;
			} else if (option == Dialog.otherYes) {

				this.leaveGame(true);

				return;
			}

		} else if (category == 5) {

			if (option == Dialog.otherNo) {

				display.setCurrent(this);
				return;

			} else if (option == Dialog.otherYes) {

				if (model.sendForceExit(false)) {

					leaveGame(true);

				} else {

					display.setCurrent(this);

				}
				return;

			}
		} else if (category == 4) {

			if (option == Dialog.otherNo) {

				display.setCurrent(this);
				return;

			} else if (option == Dialog.otherYes) {

				model.sendHostedExit();
				Session
						.showWaiting("\u6b63\u5728\u53d1\u9001\u6258\u7ba1\u9000\u51fa\u6d88\u606f\u3002");
				return;

			}

		} else if (category == 3) {

			boolean isYes = false;
			if (option == Dialog.otherNo) {

				isYes = false;

			} else if (option == Dialog.otherYes) {

				isYes = true;

			}
			model.sendExitReply(isYes);
			display.setCurrent(this);
			return;
		} else if (category == 1) {

			if (option == Dialog.otherOk) {

				this.leaveGame(true);

			}

			if (option == Dialog.otherYes) {

				this.leaveGame(true);
				return;

			}

		} else if (category == 7) {

			if (option == Dialog.otherYes) {

				model.sendPlayCard(selectedCard);

			}
			display.setCurrent(this);
			return;
		} else if (category == 20060814 && option == 31) {
			display.setCurrent(this);
		}

	}

	public final void onEvent(Object obj, boolean load) {
	}
	
	/**
	 * Notifies the client, resets player flags, stops the clock display and clears the played and
	 * exit-pending flags; System.gc is only a hint to the VM.
	 */
	public final void leaveGame(boolean force) {

		client.onLeaveGame();
		
		model.resetPlayerFlags(force);
		
		timerVisible = false;
		model.hasPlayed = false;
		model.exitPending = false;

		System.gc();

	}

	/**
	 * ImageButton sources are specific buttons pressed. Any other source is a group or card
	 * reporting a focus move (FOCUS_PREV or FOCUS_NEXT) or a selection change.
	 */
	public final void onClick(Object source, int action) {
		if (source instanceof ImageButton) {
			if (source == menuButtons[0]) {
				setMenuVisible(!((Button) menuGroup).visible);
			} else if (source == menuButtons[1]) {
				openChat();
			}else if (source == menuButtons[2]) {
				openSettings();
			}else if (source == menuButtons[3]) {

				/* 查看用户信息处理 */
				String userInfo = "\u53f3\uff1a\n"
						+ Session.formatUserInfo(model.players[0].slot, false)
						+ "\n\u5de6\uff1a\n"
						+ Session.formatUserInfo(model.players[2].slot, false)
						+ "\n\u4e0a\uff1a\n"
						+ Session.formatUserInfo(model.players[3].slot, false)
						+ "\n\u4e0b\uff1a\n"
						+ Session.formatUserInfo(model.players[1].slot, !model.isObserver);

				Dialog alert = new Dialog();
				alert.showInfo(
						"\u7528\u6237\u4fe1\u606f",
						userInfo + " ", this, 20060814,
						"\u8fd4\u56de",1);

			} else if(source == menuButtons[4]) {

				/* 帮助处理 */
				String helpText = rulesText

						+ "\n\n\u5feb\u6377\u952e\uff1a" +
					
						"\n\u3000\u5de6\u8f6f\u952e\uff1a\u5524\u9192\uff0f\u9690\u85cf\u529f\u80fd\u83dc\u5355\u3002"
						+ "\n\u30002\uff1a\u51fa\u724c"
						+ "\n\u30005\uff1a\u786e\u5b9a"
						+ "\n\u30006\uff1a\u8fdb\u5165\u804a\u5929\u5ba4"
						+ "\n\u30009\uff1a\u6e38\u620f\u5e2e\u52a9"
						+ "\n\u30000\uff1a\u5f00\u59cb" +
						
						"\n\u3000\uff0a\uff1a\u58f0\u97f3\u5f00\u5173"
						+ "\n\u3000\uff03\uff1a\u804a\u5929\u4fe1\u606f\u5f00\u5173"
						+ "\n\n\u661f\u6cb3\u5ba2\u670d\u7535\u8bdd\uff1a\n"
						+ "000-00000000\u3002"
						+ "\n\n\u661f\u6cb3\u5ba2\u670d\u4fe1\u7bb1\uff1a\n"
						+ "service@support.example"
						+ "\n\n\u661f\u6cb3\u624b\u673a\u6e38\u620f\u4e3b\u9875\uff1a\n"
						+ "http://mobile.example\u3002";
				Dialog alert = new Dialog();
				alert.showInfo(
						"\u5e2e\u52a9",
						helpText + " ", this, 20060814,
						"\u8fd4\u56de",1);

			} else if (source == menuButtons[5]) {

				// 退出游戏
				if (model.isObserver) {
					Dialog alert = new Dialog();
					alert.confirm(
									"\u63d0\u793a",
									"\u60a8\u771f\u7684\u8981\u9000\u51fa\u65c1\u89c2\u5417?",
									this, 9);

				} else if(!model.isConnected()){

					Dialog alert=new Dialog();
					alert.alert("\u9000\u51fa\u63d0\u793a","\u60a8\u8fd8\u6ca1\u6709\u73a9\u591f\u6bd4\u8d5b\u7684\u76d8\u6570\uff0c\u73b0\u5728\u4e0d\u80fd\u9000\u51fa\u3002");
				} else if (!model.hasPlayed) {

					Dialog alert = new Dialog();
					alert.confirm(
									"\u63d0\u793a",
									"\u6e38\u620f\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u5982\u679c\u60a8\u73b0\u5728\u9000\u51fa\uff0c\u5176\u4ed6\u6e38\u620f\u8005\u5c06\u65e0\u6cd5\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f\uff0c\u60a8\u4e00\u5b9a\u8981\u9000\u51fa\u672c\u6e38\u620f\u5417\uff1f",
									this,2);

				} else {

					showExitForm();

				}

			}

			if (source == actionButtons[0]) {
				// Under the model lock, as in joinGame: a fast server's deal, which moves the focus to
				// the hand, waits until this button has hidden itself and passed its focus on.
				synchronized (model) {
					// The bet button hides, the tip shows and the clock stops only after
					// sendSeatStatus succeeds.
					if (model.sendSeatStatus()) {

						setBetEnabled(false);
						hintVisible = true;
						timerVisible = false;
						uiLayer.focusNext();

					}
				}

			} else if (source == actionButtons[2]) {

				if (model.sendSeatLeft()) {

					((Button) actionButtons[2]).visible = false;

				}

			} else if (source == actionButtons[1]) {

				((Button) actionButtons[1]).enabled = false;
				((Button) actionButtons[1]).visible = false;
				handRow.clearSelection();
				model.sendTrickCard();
			} else if (source == cardButtons[0]) {

				setMenuVisible(!((Button) menuGroup).visible);

			} else if (source == cardButtons[1]) {

				// The value 3 keeps the last-round overlay up for three ticks unless a key press
				// clears it.
				messageTimer = 3;
				repaint();

			} else if (source == cardButtons[2]) {
				
				showScore();

			} else if (source == cardButtons[3]) {

				// After hosting is switched on, focus moves to button 4 (hosting off) and this
				// button is disabled.
				model.sendHosting(1);
				cardGroup.focusAt(4);
				((Button) cardButtons[3]).enabled = false;

			} else if (source == cardButtons[4]) {

				// Hosting can be cancelled only while the player's trustee count is below 4.
				if (model.players[1].trusteeCount < 4) {

					model.sendHosting(0);
					cardGroup.focusAt(3);
					((Button) cardButtons[4]).enabled = false;

				}
			}
		} else {
			
			if ((source == cardGroup) || (source == menuGroup)) {

				// Moving focus off the menu closes it.
				if((source==menuGroup)&&(Button.FOCUS_PREV==action||Button.FOCUS_NEXT==action))
					setMenuVisible(false);
				if (Button.FOCUS_PREV == action) {

					if (!hintVisible && !model.isObserver) {

						if(!model.hasPlayed)
						uiLayer.focusPrevious();
						else selectLowCard();

					}

				} else if (Button.FOCUS_NEXT == action) {

					// When the bet or pass button shows, or the play button has focus, the move is
					// passed back into keyPressed as raw key -8. Otherwise focus jumps into the
					// hand.
					boolean a = ((Button) actionButtons[0]).visible;
					boolean b = ((Button) actionButtons[2]).visible || (((Button) actionButtons[1]).visible && actionButtons[1].hasFocus() );

					if (a || b) {

						keyPressed(-8);

					} else {

						if (!hintVisible && !model.isObserver) {

						selectHighCard();

						}
					}

				}
				
				// Toolbar focus sets a tooltip for buttons 1..4; any other focused item clears it
				// and turns the tooltip off.
				infoMode=2;
				if(cardGroup.getFocused()==cardButtons[1])
					infoText="查看上轮";
				else if(cardGroup.getFocused()==cardButtons[2])
					infoText="查看得分";
				else if(cardGroup.getFocused()==cardButtons[3])
					infoText="托管游戏";
				else if(cardGroup.getFocused()==cardButtons[4])
					infoText="解除托管";
				else {
					infoText=null;
					infoMode=-1;
				}
				
			} else if (source == betGroup) {

				if (Button.FOCUS_PREV == action) {

					if(model.hasPlayed)
						uiLayer.focusNext();
					

				} else if (Button.FOCUS_NEXT == action) {
					if(!model.hasPlayed)
						uiLayer.focusNext();
					else {
						uiLayer.focusPrevious();
						selectHighCard();
					}
				}

			} else if (source instanceof Card) {

				// State 3 asks to confirm the single selected card (findSingleSelectedCard result
				// above 0). State 1 in stage 1 enables the play button only for a valid selection;
				// outside stage 1 the selection is undone.
				if (model.players[1].state == 3) {

					selectedCard = model.findSingleSelectedCard();
					if (selectedCard > 0) {
						Dialog alert = new Dialog();

						alert.confirm(
								"\u8be2\u95ee",
								"\u60a8\u786e\u5b9e\u8981\u5c06\u201c"
										+ model.specialCardName(selectedCard)
										+ "\u201d\u53d8\u6210\u4eae\u724c\u5417\uff1f",
								this, 7);

					}

				} else if (model.players[1].state == 1) {

					if (stage != 1) {

						model.deselectCards();

					} else {

						boolean canPlay = model.isValidPlay();
						((Button) actionButtons[1]).enabled = canPlay;

					}
				}
				// 32 has no case in repaintRegion, so the whole screen is repainted.
				repaintRegion(32);
			}
		}

	}

	/**
	 * Returns true as soon as three of the first 13 hand slots are selected; the later slots are
	 * not counted.
	 */
	public final boolean hasThreePlayers() {

		int flag = 0;
		for (int i = 0; i < 13; i++) {

			if (model.deck[i].selected)
				flag++;

			if (flag >= 3)
				return true;
		}
		return false;
	}

	public final void onIdle() {
		if(!model.isObserver)
		Session.remind(0);
	}

	/**
	 * Hint 1 shows the chat cursor unless chat is open; hint 2 marks chat closed.
	 */
	public final void onStateChange(int hint) {

		switch (hint) {

		case 1:

			if (!this.chatOpen) {
				this.cursorVisible = true;
				repaintRegion(33);
			}
			break;
		case 2:
			this.chatOpen = false;
			break;
		default:
			break;

		}

	}
	
	public final void keyPressed(int raw) {
		int code=Session.translateKey(raw);
		// Any key dismisses the last-round overlay, because paint needs a value above 0; the next
		// tick then drops it to -1.
		messageTimer=0;
		uiLayer.handleKey(code);
	}

	public final void pointerReleased(int x, int y) {

	}

		/**
		 * Refuses when chat is disabled in the options, or when the client is not in the chat room
		 * (chat is then re-enabled on the client). Otherwise it hides the cursor and opens a chat
		 * window, creating it once and reusing it.
		 */
		private final void openChat() {
			if(!Session.options.chatEnabled){
				Dialog dialog=new Dialog();
				dialog.alert("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
				return;
			}
			if(!client.inChatRoom){
				Dialog dialog=new Dialog();
				dialog.alert("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
				client.setChatEnabled(true);
				return;
			}
			chatOpen = true;
			cursorVisible=false;
			repaintRegion(33);
			if (null == chatWindow) {
				chatWindow = new ChatRoom(this,
						display, this.client);
			}
			chatWindow.setActive(true);
		}

	/**
	 * Maps a region id to a repaint rectangle. Ids 1, 31, 33 and 35 have fixed areas; 31 follows
	 * clockRects[stage], so stage must be 0..3. Any other id repaints the full 240x320.
	 */
	public final void repaintRegion(int id) {

		int row = 0;
		int col = 0;
		int width = 0;
		int height = 0;

		switch (id) {

		case 1:
			row = tableRects[2].x;
			col = tableRects[3].y;
			width = 32;
			height = 50;
			break;
		case 31:
			row=clockRects[stage].x;
			col=clockRects[stage].y;
			width=35;
			height=20;
			break;
		case 33:
			row=220;
			col=34;
			width=20;
			height=20;
			break;
		case 35:
			row=0;
			col=0;
			width=240;
			height=lineHeight*2;
			break;
		default:
			row = 0;
			col = 0;
			width = 240;
			height = 320;
			break;

		}

		repaint(row, col, width, height);

	}

	/**
	 * Lays the first count hand slots out centred at a step of columnWidth+cardGap. From 16 cards
	 * up it uses two rows: count-13 on top and 13 below. E.g. with a step of 11 and 20 cards, the
	 * top 7 start at x 81 and the lower 13 at 48. With 10 cards the single row starts at 65, and
	 * negative x is clamped to 0.
	 */
	public final void layoutCards(int count) {

		int urx = 0;
		int ury = 0;
		for (int i = 0; i < count; i++) {

			if (count >= 16) {

				if (i == 0) {

					urx = (240 - (count - 13) * (columnWidth + cardGap)) / 2;
					ury = 320 - cardHeight - 2 * rowHeight - 5;

				} else if (i == count - 13) {

					urx = (240 - 13 * (columnWidth + cardGap)) / 2;
					ury = 320 - cardHeight - rowHeight - 1 - 5;

				}

			} else if (i == 0) {

				urx = (240 - count * (columnWidth + cardGap)) / 2;
				ury = 320 - cardHeight - rowHeight - 5;

			}
			if (urx < 0)
				urx = 0;
			model.deck[i].setSelected(false);
			model.deck[i].setPosition(urx, ury);
			urx += columnWidth + cardGap;

			if (urx < 0)
				urx = 0;

		}

		repaintRegion(2);

	}

	public final void drawTopButtons(Graphics g) {

		for (int i = 0; i < 8; i++) {

			// Value 108 marks an empty slot, which is hidden instead of drawn.
			if (model.seatCards[i].value == 108) {

				((Button) model.seatCards[i]).visible = false;

			} else {

				if ((i % 2) == 1) {
					
					// Odd-indexed cards are shifted two thirds of a column right (11 pixels when
					// columnWidth is 16) so both cards of a seat show.
					int offsetX = columnWidth - (columnWidth/3);
					int offsetY = 0;
					
					model.seatCards[i].setPosition(
							tableRects[i / 2].x + offsetX,
							tableRects[i / 2].y + offsetY);
					
				} else {

					int offsetX = 0;
					int offsetY = 0;
					
					model.seatCards[i].setPosition(
							tableRects[i / 2].x + offsetX,
							tableRects[i / 2].y + offsetY);

				}
				((Button) model.seatCards[i]).visible = true;
				model.seatCards[i].paint(g);

			}
		}

	}

	/**
	 * Cards whose cardIndex is -1 have no face frame and are skipped.
	 */
	public final void drawHandCards(Graphics g) {
		for (int i = 0; i < 4; i++) {

			int count = model.players[i].playedCount;
			for (int j = 0; j < count; j++) {

				int cx = 0;
				int cy = 0;
				if ((i == 0) || (i == 2)) {
					cx = handRects[i].x;
					// Lines up at lineHeight-1 and cardStep-1 so neighbouring faces share one
					// pixel of border.
					cy = handRects[i].y + (lineHeight - 1) * j;
				} else {

					cx = handRects[i].x + (cardStep - 1) * j;
					cy = handRects[i].y;
				}

				int cl = model.players[i].playedCards[j];
				int faceIdx=-1;
				if ((faceIdx=cardIndex(cl)) == -1)
					continue;				
				g.drawImage(cardFaces[cardIndex(cl)], cx, cy, Graphics.LEFT
						| Graphics.TOP);
			}
		}

	}

	/**
	 * Fills the three-line top band, draws the header image below it, then for each seat a suit
	 * icon at handOffsets followed by its trick cards cardStep-3 apart.
	 */
	public final void drawTable(Graphics g) {

		int rectWidth=suitWidth;
		g.setColor(0xDFDB63);
		g.fillRect(0, 0, 240, lineHeight*3);
		g.drawImage(headerImage, 0, lineHeight * 3, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 4; i++) {

			int count = model.players[i].trickCount;
			int wrap = -1;

			g.drawImage(suitImages[i], handOffsets[i][0], handOffsets[i][1],
					Graphics.LEFT | Graphics.TOP);

			for (int j = 0; j < count; j++) {

				int cx = handOffsets[i][0] + rectWidth + (cardStep -3)* j;
				int cy = handOffsets[i][1];

				// From the first card that would pass x 240, later cards restart at x 0 on a
				// single line below.
				if (cx + cardStep-3 > 240) {

					if (wrap < 0)
						wrap = j;
					cx = (cardStep -3) * (j - wrap);
					cy += lineHeight - 1;

				}

				int cl = model.players[i].trickCards[j];
				g.drawImage(cardFaces[cardIndex(cl)], cx, cy, Graphics.LEFT
						| Graphics.TOP);

			}

		}

	}

	/**
	 * Positions the four trick piles in the top band by their widths, hs = suit width +
	 * trickCount*(cardStep-3). ss packs width*10 + seat so one sort orders widths while keeping
	 * the seat in the last digit; e.g. width 70 for seat 2 gives 702, 702/10 = 70 and 702%10 = 2.
	 */
	public final void layoutTable() {
	
		int baseW = suitWidth;
		int hs[] = new int[4];
		int ss[] = new int[4];

		for (int i = 0; i < 4; i++) {

			hs[i] = baseW + model.players[i].trickCount * (cardStep -3);
			ss[i] = hs[i] * 10 + i;

		}

		model.quickSortCards(ss, 0, 3);

		// 排序完成
		if (hs[0] + hs[1] < 240 && hs[2] + hs[3] < 240) {

			handOffsets[0][0] = 0;
			
			if (hs[0] < 120 && hs[1] < 120) {

				handOffsets[1][0] = 120;

			} else{

				if(hs[0] > 120)
					handOffsets[1][0] = hs[0];
				else
					handOffsets[1][0] = 240 - hs[1]-3;

			}

			handOffsets[2][0] = 0;

			if (hs[2] < 120 && hs[3] < 120) {

				handOffsets[3][0] = 120;

			} else{
				
				if(hs[2] > 120)
					handOffsets[3][0] = hs[2];
				else 
					handOffsets[3][0] = 240 - hs[3]-3;
			}

			// set line offset
			handOffsets[0][1] = handOffsets[1][1] = lineHeight /4;
			handOffsets[2][1] = handOffsets[3][1] = lineHeight * 7 / 4;

		} else {

			// 两两一行放不下时

			if ((ss[0] / 10 + ss[3] / 10) < 240) { // 0 和 3 没有换行

				handOffsets[ss[0] % 10][0] = 0;
				handOffsets[ss[3] % 10][0] = ss[0] / 10;

				// 换行
				handOffsets[ss[1] % 10][0] = 0;
				handOffsets[ss[2] % 10][0] = 0;
				handOffsets[ss[0] % 10][1] = handOffsets[ss[3] % 10][1] = 0;
				handOffsets[ss[1] % 10][1] = lineHeight;
				handOffsets[ss[2] % 10][1] = lineHeight * 2;
			
			} else if (ss[0] / 10 < 240) { // 0 没有换行

				handOffsets[ss[0] % 10][0] = 0;
				handOffsets[ss[1] % 10][0] = 0;
				handOffsets[ss[2] % 10][0] = 0;
				handOffsets[ss[3] % 10][0] = ss[1] / 10 < 120 ? 120 : ss[1] / 10;
				handOffsets[ss[0] % 10][1] = 0;
				handOffsets[ss[1] % 10][1] = handOffsets[ss[3] % 10][1] = lineHeight;
				handOffsets[ss[2] % 10][1] = lineHeight * 2;

			} else {
				
				handOffsets[ss[0] % 10][0] = 0;
				handOffsets[ss[1] % 10][0] = 0;
				handOffsets[ss[2] % 10][0] = 80;
				handOffsets[ss[3] % 10][0] = 160;
				handOffsets[ss[0] % 10][1] = 0;
				handOffsets[ss[1] % 10][1] = handOffsets[ss[2] % 10][1] = handOffsets[ss[3] % 10][1] = lineHeight * 2;
				
			}

		}

	}
	
	private final void drawLastRound(Graphics g) {

		int x0 = 0;
		int y0 = 0;
		int x1 = 0;
		int y1 = 0;
		// An empty infoText makes drawInfo return at once, since it compares against the same
		// empty literal, so the tooltip is not drawn over this overlay.
		infoText="";
		
		x0 = tableRects[2].x-columnWidth/2;
		y0 = (tableRects[3].y)-rowHeight/2 - GraphicsUtil.fontHeight;
		
		drawBanner(x0, y0, 240 - 2 * tableRects[2].x + columnWidth*2-columnWidth/2,
				(tableRects[1].y+rowHeight)-y0+rowHeight, 4,
				"上轮出牌：", g);

		// Uses the same two-per-seat placement as drawTopButtons, but draws the lastTrick cards.
		for (int i = 0; i < 8; i++) {

			if (model.lastTrick[i].value == 108) {

				((Button) model.lastTrick[i]).visible = false;

			} else {

				if ((i % 2) == 1) {
					
					int offsetX = columnWidth - (columnWidth/3);
					int offsetY = 0;
					
					model.lastTrick[i].setPosition(
							tableRects[i / 2].x + offsetX,
							tableRects[i / 2].y + offsetY);
					
				} else {

					int offsetX = 0;
					int offsetY = 0;
					
					model.lastTrick[i].setPosition(
							tableRects[i / 2].x + offsetX,
							tableRects[i / 2].y + offsetY);
							
				}
				((Button) model.lastTrick[i]).visible = true;
				model.lastTrick[i].paint(g);

			}
		}

	}
	
	/**
	 * Draws two nested rounded frames, each with a border and a fill: the inner one is inset by
	 * roundness on every side (4 here), while the arc size stays fixed at 10. The title is placed
	 * 5 pixels in.
	 */
	private final void drawBanner(int x, int y, int width,int height, int roundness, String hint,
			Graphics g) {
		int k = roundness;
		int arcW=10,arcH=10;
		
		g.setColor(0x6D6558);
		g.drawRoundRect( x,
				y, width,
				height,
				arcW, arcH);
		
		
		g.setColor(0x6699FF);
		g.fillRoundRect( x + 1,
				y + 1, width - 1,
				height - 1,
				arcW, arcH);

		g.setColor(0x524A40);
		g.drawRoundRect( x + k, y + k,
				width - 2 * k, 
				height - 2 * k,
				arcW, arcH);

		
		g.setColor(0xF8F1DB);
		g.fillRoundRect(x + 1 + k, y + 1 + k,
				width - (1 + 2 * k), height - (1 + 2 * k),
				arcW, arcH);

		g.setColor(0xFF);
		
		g.drawString(hint, x + 5, y + 5, Graphics.LEFT|Graphics.TOP);
		
	}
	

	/**
	 * Sizes a small-font tooltip to the text, places it bottom right above the toolbar, and
	 * records its bounds in hintRect.
	 */
	private final void drawInfo(Graphics g){
		if(infoText==null||infoText=="")return;
		Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		int hint_width =  font.stringWidth(infoText)+5;
		int hint_height = font.getHeight()+4;
		int hint_y = 320-hint_height-rankHeight;
		int hint_x = 240 - hint_width - 10;
		hintRect.x = hint_x;
		hintRect.y = hint_y;
		hintRect.width = hint_width;
		hintRect.height = hint_height;
		g.setFont(font);
		g.setColor(0);
		g.fillRoundRect(hint_x, hint_y, hint_width, hint_height, 5, 20);
		g.setColor(0x69EA);
		g.fillRoundRect(hint_x + 1, hint_y + 1, hint_width - 2,hint_height - 2, 5, 20);
		g.setColor(0xffffff);
		g.drawString(infoText, hint_x + 3, hint_y + 1, Graphics.LEFT|Graphics.TOP);
		

		
	}

	/**
	 * Default pile layout: two columns at x 0 and 120 on rows 0 and lineHeight.
	 */
	private final void resetOffsets() {
		
		handOffsets[0][0] =
		handOffsets[2][0]=0;
		handOffsets[1][0]=
		handOffsets[3][0]=120;
		handOffsets[0][1] = handOffsets[1][1] = 0;
		handOffsets[2][1] = handOffsets[3][1] = lineHeight;
	}

	/**
	 * Maps a card to one of the 16 face frames using its value modulo 52. Values 26..38 give
	 * 0..12, 49 gives 13, 9 gives 14 and 21 gives 15, and anything else gives -1. E.g. 78 → 26 →
	 * 0.
	 */
	public final int cardIndex(int card) {
		int mod = card % 52;
		if ((mod >= 26) && (mod <= 38))
			return mod - 26;
		else if (mod == 49)
			return 13;
		else if (mod == 9)
			return 14;
		else if (mod == 21)
			return 15;
		return -1;
	}

	public final void drawTipIcon(Graphics g) {

		g.drawImage(tipIcon, 114, 320 - cardHeight - (rowHeight) * 3 - 3,
				Graphics.LEFT | Graphics.TOP);

	}

	public final void setBetEnabled(boolean a) {
		((Button) actionButtons[0]).visible = a;
		repaintRegion(32);
	}

	public final void setPassEnabled(boolean e) {
		((Button) actionButtons[2]).visible = e;
		repaintRegion(32);
	}

	/**
	 * The third choice is removed and re-added only for players, so observers see just two; the
	 * checkboxes are then loaded from the current options.
	 */
	private final void openSettings() {
		String itemList[] = {"开启声音提示","屏蔽聊天消息","允许旁观"};
		if (null == settingsForm) {
			settingsForm = new Form("游戏设置");
			settingsChoice = new ChoiceGroup(null,
					ChoiceGroup.MULTIPLE, itemList, null);
			settingsForm.append(settingsChoice);
			settingsForm.addCommand(cancelCommand);
			settingsForm.addCommand(okCommand);
			settingsForm.setCommandListener(this);
		}
		if (settingsChoice.size() > itemList.length-1)
			settingsChoice.delete(itemList.length-1);
		
		if(!model.isObserver){
			settingsChoice.append("允许旁观",null);
			settingsChoice.setSelectedIndex(itemList.length-1, Session
					.options.allowWatch);
		}
		settingsChoice.setSelectedIndex(0, Settings.soundEnabled);
		settingsChoice.setSelectedIndex(1, !Session
				.options.chatEnabled);
		display.setCurrent(settingsForm);
	}

	/**
	 * Index 1 holds the opposite of the chat flag; a change is pushed to the client. Players alone
	 * can change the watch setting, which updates their observe flag and notifies the server.
	 */
	private final void applySettings() {
		Settings.soundEnabled = settingsChoice.isSelected(0);
		boolean should=!settingsChoice.isSelected(1);
		if(Session.options.chatEnabled!=should){
			Session.options.chatEnabled=should;
			if(!should) this.cursorVisible=false;
			this.client.setChatEnabled(should);
		}
		if(model.isObserver)return;
		if(settingsChoice.size()>2){
			boolean allow=settingsChoice.isSelected(2);
			if(Session.options.allowWatch!=allow){
				Session.options.allowWatch=allow;
				if(!model.isObserver){
				model.players[1].observeFlag=allow?1:0;
				model.sendTrusteeRequest(allow);
				}
			}
		}
	}

	private final void initChat(){
		if(Session.options.chatEnabled&&chatWindow==null)
			chatWindow = new ChatRoom(this,
							display,this.client);
	}

	public final void showPlayButton() {
		((Button) actionButtons[1]).visible = true;
	}

	public final void hidePlayButton() {
		((Button) actionButtons[1]).visible = false;
	}

	public final void clearSelections() {
		for (int i = 0; i < 26; i++) {
			((Button) model.deck[i]).visible = false;
		}
	}

	/**
	 * 108 marks every table and last-trick slot as empty for drawTopButtons and drawLastRound.
	 */
	public final void resetButtons() {
		for (int i = 0; i < 8; i++) {
			model.seatCards[i].setValue(108);
			model.lastTrick[i].setValue(108);
		}
	}

	/**
	 * Adds the elapsed time to the stored remainder and runs one tick per whole second. E.g. a
	 * remainder of 700 and 800 new milliseconds give 1500: one tick with 500 kept. timeLeft is
	 * reduced by all ticks before any tick runs.
	 */
	public final void onTimer(long now) {
		synchronized(tickLock){
				
			if (0 == lastTickTime) {
				lastTickTime = now;
			}
			long delta=now - lastTickTime+tickRemainder;
			lastTickTime=now;
			if(delta<1000){
				tickRemainder=delta;
				return;
			}
			int ticks=(int)(delta/1000);
			tickRemainder=delta%1000;
			timeLeft-=ticks;
			for(int i=0;i<ticks;i++)
				tick();
		}
	}

	private final void tick() {
	
		// When the clock expires it restarts at 60 and the model may play automatically.
		if (timeLeft <= 0) {
			timeLeft = 60;
		model.autoPlayIfNeeded();
		}
		if (cursorVisible) {
			this.blinkTick++;
			repaintRegion(33);
		}
		if(messageTimer>=0){
			messageTimer--;
			repaint();
		}
		if(timerVisible)
			repaintRegion(31);
		if(stage==1){
		// Stage 1 starts a new Ticker thread on every tick.
		Thread speaker = new Ticker(this, 1, null);
		if (null == speaker)
			return;
		speaker.start();
		}
	}

	public final void resetTimer() {
		synchronized(tickLock){
			lastTickTime=0;
			tickRemainder=0;
			timeLeft = 60;
			}
	}
	
	public final void drawClock(Graphics g){
		g.setColor(0xFF0000);
		g.drawString(""+timeLeft, clockRects[stage].x, clockRects[stage].y, Graphics.LEFT | Graphics.TOP);
		
	}

	/**
	 * Codes 35, 42, 48, 49, 50, 54 and 57 are the character codes of the keypad keys #, *, 0, 1,
	 * 2, 6 and 9. The first switch serves everyone; the second serves players in stage 1 only.
	 */
	public final void keyReleased(int raw) {
		int code=Session.translateKey(raw);
		switch(code){
		case -6:
			setMenuVisible(!((Button)menuGroup).visible);
			break;
		case 35: {
			Session.options.chatEnabled=!Session.options.chatEnabled;
			boolean enabled=Session.options.chatEnabled;
			if(!enabled)
				this.cursorVisible=false;
			client.setChatEnabled(enabled);
			break;
		}
		case 42:
			Settings.soundEnabled = !Settings.soundEnabled;
			break;
		case 48:
			if(((Button)this.actionButtons[0]).enabled&&((Button)this.actionButtons[0]).visible){
				this.betGroup.focus(actionButtons[0]);
				onClick(actionButtons[0], 1001);
			}
			break;
		case 54:
			openChat();
			break;
		case 57:
			onClick(menuButtons[4],0);
			break;
		default:
			break;
		}
		
		if(model.isObserver) return;
		
		if(stage==1){
			switch(code){
			case 48:
				if(((Button)this.actionButtons[0]).enabled&&((Button)this.actionButtons[0]).visible){
					this.betGroup.focus(actionButtons[0]);
					onClick(actionButtons[0], 1001);
					return;
				}
				break;
			case 49:
				if(((Button)this.actionButtons[2]).enabled&&((Button)this.actionButtons[2]).visible){
					this.betGroup.focus(actionButtons[2]);
					onClick(actionButtons[2], 1001);
					return;
				}
				break;
			case 50:
				if(((Button)this.actionButtons[1]).enabled&&((Button)this.actionButtons[1]).visible){
					model.sendTrickCard();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * With more than 16 cards it focuses a slot in the lower 13-card row, otherwise the middle
	 * slot; e.g. 20 cards focus slot 14, 10 cards slot 5.
	 */
	private final void selectLowCard(){
		int num=handRow.itemCount;
		if(num>16)
			model.deck[num-6].focus();
		else
			model.deck[num/2].focus();
	}
	
	/**
	 * With more than 16 cards it focuses the middle of the upper row, e.g. slot 3 of 20; otherwise
	 * the middle slot.
	 */
	private final void selectHighCard(){
		int num=handRow.itemCount;
		if(num>16)
			model.deck[(num-13)/2].focus();
		else
			model.deck[num/2].focus();
	}
	
	/**
	 * Menu and toolbar share the bottom strip, so showing one hides the other, and focus moves to
	 * the first button of whichever shows.
	 */
	public final void setMenuVisible(boolean v){
		((Button) menuGroup).visible = v;
		for(int i=0;i<menuButtons.length;i++)
			((Button)menuButtons[i]).visible = v;
		((Button)cardGroup).visible = !v;
		if(v)
			menuButtons[0].requestFocus();
		else
			cardButtons[0].requestFocus();
		repaint();
	}

	/**
	 * The game is left before the dialog appears; the dialog reports back to the client, not to
	 * this canvas.
	 */
	public final void showMessage(String msg) {
		leaveGame(true);
		Dialog dialog = new Dialog();
			dialog.show(
							"\u63d0\u793a", msg,
					client);
	}

	/**
	 * The loop only handles i = 1, the play button. When it has focus, a blinking icon is drawn 16
	 * pixels above it with speakerIcons[3] 15 pixels to the right, centred over a 24-pixel span.
	 */
	public final void drawSpeakers(Graphics g){
		for(int i=1;i<1+1;i++){
			
			if(actionButtons[i].hasFocus()){
				int x0=actionButtons[i].getX()+(actionButtons[i].getWidth()-24)/2;
				int y0=actionButtons[i].getY()-16;
				g.drawImage(speakerIcons[speakerToggle?1:0],x0,y0,Graphics.LEFT|Graphics.TOP);
				g.drawImage(speakerIcons[i+2],x0+15,y0,Graphics.LEFT|Graphics.TOP);
			}
			}
	}
	
	public final void blinkSpeaker(int action,Object tag){
		if(action==1){
			// Sleeps 500 ms on the calling thread before flipping the icon.
			try{Thread.sleep(500);}catch(InterruptedException e){}
			speakerToggle=!speakerToggle;
			repaint();
		}
	}
	
	/**
	 * Builds the score text in the order right, bottom, left, top, as label, name and score, with
	 * a blank line between seats.
	 */
	public final void showScore(){
		String desc="";
		Object o = null;
		String text=null;
	    for(int i = 0; i < 4; i++){
			switch (i){
				case 0:
					text = "右：";
					break;
				case 1:
					text = "下：";
					break;
				case 2:
					text = "左：";
					break;
				case 3:
					text = "上：";
					break;
			}
			o=Integer.toString(model.players[i].score);
			desc=desc+text+model.players[i].name+"\n得分："+o;
		    if (i != 3)
		    	desc=desc+"\n \n";
		    	
		    }
		
		
	    
	    Dialog dialog = new Dialog();
	    dialog.showNotice("游戏得分", desc);
	}
}
