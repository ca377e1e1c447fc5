/*
 * Draws and drives one player's view of a three-seat card game on a fixed 240×320 full-screen
 * canvas, with bidding of one to three points followed by card play. startRound asks CardTable for
 * a new round, builds the sprite layout once through initLayout and loadImages, and resets the
 * buttons and hand for the round. Key presses go to the settings overlay first, then to the help
 * box, then to the sprite layer and the shortcut keys, and button presses reach onEvent, which
 * turns them into CardTable send calls. CardTable calls back through onMenuCommand, layoutHand and
 * layoutPile to show or hide button groups and move sprites. onClockTick adds up elapsed
 * milliseconds under a lock and runs a 60-second turn countdown, which calls
 * CardTable.advancePhase when it runs out; dialog and form results come back through
 * onDialogResult and commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

/**
 * 游戏画面
 */
public final class CardGameCanvas extends Canvas implements EventListener, ConnectionListener,
		CommandListener, ActionHandler {
	/**
	 * Becomes true only after initLayout has created every sprite. Later calls then skip building
	 * and only reset the cards. If loading images fails it stays false, so the next round tries
	 * again.
	 */
	private static boolean layoutBuilt = false;

	/**
	 * Room screen that owns the network session. startRound sets its listener to the CardTable,
	 * and it supplies the spectating, resuming and busy flags.
	 */
	public GameRoomCanvas game = null;
	public GLWorld world = null;

	public PieceGrid handPanel = null; // 手牌栏
	public GameScreen spriteLayer = null; // 精灵控制器

	/**
	 * Three face cards centred along the top edge. The same array is handed to CardTable as its
	 * tableCards.
	 */
	public CardSprite[] tableCards; // 桌面(牌栏)
	public boolean showTip; // 操作提示
	public Image tipImage;
	public ChatScreen chatPanel;
	public boolean chatOpen;
	public Menu buttonBar; // 游戏按钮控制器
	public ImageSprite[] menuButtons;
	public ImageSprite[] actionButtons;

	/**
	 * Created in the constructor with a back-reference to this canvas. startRound locks on it
	 * while a round is set up, and most buttons end in one of its send methods.
	 */
	private CardTable gameState;
	/**
	 * Same array as handPanel.cells, also stored in CardTable.handCards. It has 20 cells, and only
	 * the first 17 are enabled at the start of a round.
	 */
	private CardSprite[] handCards;
	private Image[] avatarImages; // 头像图片
	/**
	 * Top-left corners of the avatars: seat 0 at the right edge, seat 1 at bottom centre (the
	 * local player, whose turn is tested as currentSeat == 1), seat 2 at the left edge.
	 */
	public Bounds[] seatPositions; // 头像位置
	/**
	 * Played-card sprites, 20 per seat. Drawing and layout stop at the first disabled one, so the
	 * enabled cards must stay contiguous from index 0.
	 */
	private CardSprite[][] pileCards;
	private Image[][] buttonImages; // 按钮图像
	/**
	 * One row per action button. Columns 0, 1 and 2 are passed to ImageSprite.setImages with null
	 * as the third image.
	 */
	private Image[][] actionImages; // 操作提示图像
	/**
	 * Two 12×12 marks. Index 0 is drawn in phase 1 on seats whose value is 2; index 1 is drawn in
	 * any phase on seats whose value is 4.
	 */
	private Image[] markImages;
	/**
	 * Chat notice blink in the 20×20 top-right area (repaint area 40). blinkTick goes up once per
	 * clock second, and the image is drawn only on even ticks, so it shows one second on and one
	 * second off.
	 */
	private boolean blinking;
	private Image blinkImage;
	private int blinkTick;
	private Image[] passImages;
	private Image backgroundImage;

	/**
	 * Seconds left for the key-help text box; -1 means hidden. While it is not -1, every key
	 * except 5 or fire is swallowed.
	 */
	public byte hintCountdown; // 操作提示时间
	/**
	 * Starting value for hintCountdown, applied by startRound only for players who are neither
	 * spectating nor resuming.
	 */
	public byte hintDelay = 11;
	public static Image[] gameImages;
	/**
	 * Five images cut from one strip: indices 0 and 1 are 14 px arrow frames, and indices 2 to 4
	 * are the 9 px images drawn beside them.
	 */
	private Image[] arrowImages; // 提示操作的箭头

	/**
	 * Flipped by onMessage(1) to choose arrow frame 0 or 1 in drawButtonArrows.
	 */
	private boolean arrowFlip; // 箭头闪烁标志

	/**
	 * openSettings sets every entry to 2. paint passes it to drawCheckbox in front of the matching
	 * settingValues entry.
	 */
	public int[] settingY;
	/**
	 * Y position of each settings row, with the page number added in the thousands for rows moved
	 * to a later page. For example, 2035 means y 35 on page 2; rows on the first page have no
	 * thousands part.
	 */
	public int[] settingValues;
	/**
	 * Y of the first settings row and of the first row on every later page (35).
	 */
	public int settingBase; // 最初一项设置的Y坐标
	/**
	 * Row height read from SystemUtil when settings open. It also sets the height and y of the OK
	 * and back buttons at the bottom of the screen.
	 */
	public int settingRowH;
	/**
	 * Focused settings row. Moving past either end wraps to the other end.
	 */
	public int settingIndex;
	/**
	 * Four rows for spectators and five for players; the fifth row is the allow-watch switch.
	 */
	public int settingRows;
	/**
	 * While true, paint draws only the settings screen and keyPressed sends every key to settings
	 * handling.
	 */
	public boolean settingsOpen;
	public boolean soundOn;
	public boolean chatDisabled; // 屏蔽聊天室
	public boolean autoPlay;
	public boolean allowWatch; // 允许旁观
	public boolean sortByCount;

	/**
	 * Number of settings pages; stays 1 unless openSettings finds rows below the usable height.
	 */
	private byte settingPages;
	/**
	 * Page of the focused row. Rows of the first page store 0 in the thousands, so this is raised
	 * to 1 for them and paint maps 1 back to 0.
	 */
	private byte settingPage;
	/**
	 * Subtracted from every y that is measured from the bottom edge. The constructor sets it to 0.
	 */
	public int bottomOffset = 0;

	/**
	 * Two images taken side by side from gameImages[10], used as the two states of the score
	 * button menuButtons[7].
	 */
	private static Image[][] cardRankImages;
	/**
	 * Width and height of one score-button image. They place that button in the bottom-right
	 * corner and keep the hint bubble above it.
	 */
	private int endW;
	private int endH;
	private String hintText;

	/**
	 * Seconds the score board stays up. It is drawn while above 0 and goes down once per clock
	 * update; -1 is idle.
	 */
	public int scoreTimer = -1; // 计分板显示时间
	/**
	 * Seconds the small hint bubble stays up, counted down in onClockTick like scoreTimer.
	 */
	public int hintTimer = -1; // 帮助提示显示时间

	/**
	 * Set by loadImages from the free screen height and used by drawRoundScores to space the three
	 * score lines.
	 */
	public int rowSpacing;
	public int rowStartY;

	/**
	 * Set once the start request succeeds; it blocks every shortcut in keyReleased until
	 * initLayout clears it at the next round.
	 */
	public boolean busy = false;

	/**
	 * 20×20 boxes where the countdown number is drawn, one per seat, placed beside each avatar.
	 */
	public Bounds[] timerPositions;

	/**
	 * Seat whose countdown is shown. Values outside 0 to 2 make drawTimer and repaint area 30 do
	 * nothing.
	 */
	private int timerSeat;
	private boolean timerPaused; // 定时器暂停标志
	/**
	 * Counts down from 60 once per clock second. At 0 it resets to 60 and the game moves to the
	 * next phase; the value 60 itself is never drawn.
	 */
	private int timerSeconds; // 定时剩余秒数
	public boolean timerRunning;
	/**
	 * Guards the clock and timer fields shared between onClockTick, setTimerSeat, resetClock and
	 * pauseClock.
	 */
	private Object lock;

	/**
	 * Clock value seen by the last onClockTick; 0 means no value has been seen yet.
	 */
	private long lastTick = 0;
	/**
	 * Milliseconds carried over that have not yet added up to a whole second.
	 */
	private long tickRemainder = 0;

	// 离开确认用组件
	private Form exitForm;
	/**
	 * OK command of the exit form. The cancel command below also uses type OK, with priority 2
	 * instead of 1.
	 */
	private Command okCommand = null; // 确认键
	private Command cancelCommand = null; // 取消键
	/**
	 * Exclusive choice between asking the others to let you leave and leaving with the program
	 * playing for you. It is shown only while fewer than 3 exit requests have been made.
	 */
	private ChoiceGroup exitChoice = null; // 请求退出/托管退出

	/**
	 * Gap placed between the three table cards and between the table row and the side seats.
	 */
	private static int cardGap; // 牌的间距
	public static int avatarW; // 头像的宽度
	private static int avatarH; // 头像的高度
	private static int actionW; // 操作提示的宽度
	public static int actionH; // 操作提示的高度
	private static int buttonW; // 按钮宽度
	private static int buttonH; // 按钮的高度
	private static int passH; // “不理”图片的高度
	private static int passW; // “不理”图片的宽度
	/**
	 * Card size comes from the card sheet, which is cut into 14 columns and 4 rows; for example, a
	 * 280×120 sheet gives 20×30 cards.
	 */
	public static int cardH; // 牌的高度
	public static int cardW; // 牌的宽度

	public CardGameCanvas(MIDlet midlet, GameRoomCanvas game) {
		// The MIDlet must be a GLWorld, or this cast throws ClassCastException.
		this.world = (GLWorld) midlet;
		this.game = game;
		this.getKeyCode(Canvas.UP);
		this.getKeyCode(Canvas.DOWN);
		this.lock = new Object();
		// The CardTable keeps this canvas so it can call back into the layout and button methods.
		this.gameState = new CardTable(this);
		// Full-screen mode lets the hard-coded 240×320 layout cover the whole display.
		SystemUtil.setFullScreen(this, true);
		this.bottomOffset = 0;
	}

	/**
	 * Returns false and leaves the screen unchanged when initRound gives a status outside 1 to 3,
	 * or when images fail to load. It returns true once the table, buttons and timers are reset.
	 */
	public final boolean startRound(SpriteSizes sizes) {
		// Cleared before the lock so paint goes back from the end-of-round score view to the table
		// view.
		gameState.settled = false;
		synchronized (gameState) {
			int dealStatus = gameState.initRound(sizes);
			// Only statuses 1, 2 and 3 go on; for example, 0 or 4 stops the round setup here.
			if (dealStatus <= 0 || dealStatus > 3) {
				return false;
			}
			if (!this.initLayout()) {
				return false;
			}
			if (null != this.menuButtons) {
				// Hides the six menu buttons and leaves the menu toggle and score buttons enabled.
				this.setHandEnabled(false);
			}
			this.refreshState();
			this.layoutHand();
			this.blinking = false;
			// The hand has been laid out before the table is reset, so both use the same round
			// data.
			this.gameState.resetTable();
		}
		// From here on, room messages go to the CardTable.
		game.listener = gameState;
		openChat(sizes);
		// Spectators and players rejoining a game skip the key-help box; everyone else sees it for
		// hintDelay seconds.
		if (!game.spectating && !game.resuming) {
			hintCountdown = this.hintDelay;
		} else {
			hintCountdown = -1;
		}
		this.settingsOpen = false;
		this.scoreTimer = -1;
		hintTimer = -1;
		// The local timer box and the start button are placed again each round because both depend
		// on bottomOffset.
		this.timerPositions[1].setPosition((240 - avatarW) / 2 - 20, seatPositions[1].y);
		actionButtons[0].setPosition((240 - actionW) / 2,
				320 - avatarH - 3 - 2 * cardH - 3 - actionH - bottomOffset);
		// Only the per-round scores are zeroed; seatTotals keep running across rounds.
		for (int i = 0; i < 3; i++) {
			gameState.seatScores[i] = 0;
		}
		return true;
	} // END_METHOD

	// 如果设定为使用聊天室，则创建聊天室
	private final void openChat(SpriteSizes sizes) {
		// config.vibrateOn is the flag the settings screen shows inverted as 'disable chat room',
		// so the chat screen is created only when chat is allowed and does not exist yet.
		if (UiUtils.config.vibrateOn && this.chatPanel == null) {
			this.chatPanel = new ChatScreen(this, UiUtils.world.display, this.game);
		}
	}

	/**
	 * Builds all sprites on the first successful call. Every later call only disables the played
	 * piles and turns the hand back into 20 face-down cells with the first 17 enabled. Clearing
	 * busy here re-enables the shortcut keys for the new round.
	 */
	private final boolean initLayout() {
		this.busy = false;
		if (!layoutBuilt) {
			// Sizes such as cardW and avatarH come from the images, so they must be loaded before
			// any position is worked out.
			if (!this.loadImages()) {
				return false;
			}
			// One Bounds object is reused for every sprite placement below.
			Bounds outer = new Bounds(0, 0); // 可重用的外框
			this.spriteLayer = new GameScreen(this);
			int handX = 0;
			// Only a starting point; layoutHand moves every card again once the hand size is
			// known.
			int handY = 320 - avatarH - 2 * cardH * 2 - 3;
			outer.set(0, 0, 240, 320);
			this.handPanel = new PieceGrid(outer, 20);
			this.handPanel.setListener(this);
			this.handPanel.selectToEnter = false;
			gameState.handCards = this.handCards = handPanel.cells;
			// Cards step by cardW - 1, so neighbours overlap by one pixel, and a card that would
			// pass x 240 starts a new row.
			for (int i = 0; i < this.handCards.length; i++) {
				if (handX + cardW > 240) {
					handX = 0;
					handY += cardH;
				}
				outer.set(handX, handY, cardW, cardH);
				this.handCards[i].placeCard(54, outer, true);
				this.handCards[i].setListener(this);
				handX += cardW - 1;
				// Cells 17 to 19 hold the three extra cards a hand can receive, so they stay
				// disabled until then.
				if (i >= 17) {
					this.handCards[i].enabled = false;
				}
			}
			this.spriteLayer.append(handPanel);

			gameState.tableCards = this.tableCards = new CardSprite[3];
			// Centres the three cards. For example, with cardW 20 and cardGap 0 the first card
			// starts at (240 - 60) / 2 = 90.
			int deskX = (240 - (cardW + cardGap) * 3) / 2;
			int deskY = cardGap;
			for (int i = 0; i < 3; i++) {
				this.tableCards[i] = new CardSprite(this);
				outer.set(deskX, deskY, cardW, cardH);
				this.tableCards[i].placeCard(54, outer, true);
				this.tableCards[i].focusable = false;
				deskX += cardW + cardGap;
			}

			gameState.seatCards = this.pileCards = new CardSprite[3][20];
			// All played cards start from the same rectangle; layoutPile then spreads out the
			// enabled ones of each seat.
			outer.set(avatarW, cardH + cardGap * 2, cardW, cardH);
			for (int seat = 0; seat < 3; seat++) {
				for (int p = 0; p < 20; p++) {
					this.pileCards[seat][p] = new CardSprite(this);
					this.pileCards[seat][p].placeCard(54, outer, false);
					this.pileCards[seat][p].focusable = false;
				}
				this.layoutPile(seat);
			}

			this.seatPositions = new Bounds[3];
			this.seatPositions[0] = new Bounds(240 - avatarW, cardH + cardGap * 2);
			// The local seat sits on the bottom edge, centred.
			this.seatPositions[1] = new Bounds((240 - avatarW) / 2, 320 - avatarH - bottomOffset);
			this.seatPositions[2] = new Bounds(0, cardH + cardGap * 2);

			// The button bar covers everything below the third card row, so it holds both the
			// action row and the bottom menu row.
			outer.set(0, (cardH + cardGap) * 3 + cardGap, 240,
					320 - (cardH + cardGap) * 3 - cardGap);
			this.buttonBar = new Menu(outer);
			this.buttonBar.active = false;
			this.buttonBar.setListener(this);
			// Left and right move along a row of buttons; onEvent moves between the rows.
			this.buttonBar.setFlags(131072);

			this.actionButtons = new ImageSprite[8];
			for (int i = 0; i < this.actionButtons.length; i++) {
				this.actionButtons[i] = new ImageSprite();
				// Each action button uses columns 0, 1 and 2 of its row in actionImages.
				this.actionButtons[i].setImages(this.actionImages[i][0],
						this.actionImages[i][1], null, this.actionImages[i][2]);
				this.actionButtons[i].enabled = false;
				this.buttonBar.append(this.actionButtons[i]);
			}

			// The action row sits above the two possible hand rows and the bottom avatar, with 3
			// px margins.
			int actionY = 320 - avatarH - 3 - 2 * cardH - 3 - actionH - bottomOffset;
			outer.set((240 - actionW) / 2, actionY, actionW, actionH);
			this.actionButtons[0].setBounds(outer);
			// 叫分按钮 1-4
			int actionX = (240 - actionW * 4) / 2;
			for (int i = 1; i <= 4; i++) {
				outer.set(actionX, actionY, actionW, actionH);
				this.actionButtons[i].setBounds(outer);
				actionX += actionW;
			}
			// 出牌按钮 5-7
			actionX = (240 - actionW * 3) / 2;
			for (int i = 5; i <= 7; i++) {
				outer.set(actionX, actionY, actionW, actionH);
				this.actionButtons[i].setBounds(outer);
				actionX += actionW;
			}

			this.menuButtons = new ImageSprite[8];
			// Six 40 px buttons fill the 240 px bottom row exactly.
			for (int j = 0; j < 6; j++) {
				outer.x = j * 40;
				outer.y = 320 - buttonH;
				outer.width = 40;
				outer.height = buttonH;
				this.menuButtons[j] = new ImageSprite(outer);
				this.menuButtons[j].setImages(this.buttonImages[j][0],
						this.buttonImages[j][1], null, null);
				this.menuButtons[j].enabled = false;
				this.buttonBar.append(this.menuButtons[j]);
			}

			// Bottom-left button that switches the six-button menu row on and off, drawn with the
			// two halves of the pass image.
			outer.set(2, 320 - passH + 2, passW, passH);
			this.menuButtons[6] = new ImageSprite(outer);
			this.menuButtons[6].setImages(this.passImages[1], this.passImages[0],
					this.passImages[1], null);
			this.menuButtons[6].enabled = true;
			this.menuButtons[6].focusable = true;
			this.buttonBar.append(this.menuButtons[6]);

			// Bottom-right button that toggles the score board.
			outer.set(240 - this.endW, 320 - this.endH, this.endW, this.endH);
			this.menuButtons[7] = new ImageSprite(outer);
			this.menuButtons[7].setImages(cardRankImages[1][0], cardRankImages[0][0], null, null);
			this.menuButtons[7].enabled = true;
			this.menuButtons[7].focusable = true;
			this.buttonBar.append(this.menuButtons[7]);

			this.buttonBar.setListener(this);
			this.spriteLayer.append(buttonBar);

			this.timerPositions = new Bounds[3];
			this.timerPositions[0] = new Bounds(240 - avatarW - 20, cardH + cardGap + 2, 20, 20);
			// The local timer box sits 20 px left of the local avatar.
			this.timerPositions[1] = new Bounds((240 - avatarW) / 2 - 20, seatPositions[1].y, 20, 20);
			this.timerPositions[2] = new Bounds(avatarW + 2, cardH + cardGap + 2, 20, 20);

			this.okCommand = new Command("确定", Command.OK, 1);
			this.cancelCommand = new Command("取消", Command.OK, 2);

			// Set only after every sprite exists, so a failure above leaves the next call to
			// rebuild from scratch.
			layoutBuilt = true; // 布局有效
			this.layoutHand();
			return true;
		}
		// Both loops run 20 times; the seat == 0 check just makes sure each hand cell is reset
		// once.
		for (int seat = 0; seat < 3; seat++) {
			for (int p = 0; p < 20; p++) {
				this.pileCards[seat][p].enabled = false;
				if (seat == 0) {
					this.handCards[p].setCardId(54);
					this.handCards[p].setFaceUp(false);
					// Back to the 17-card hand, disabling the three extra cells used in the last
					// round.
					this.handCards[p].enabled = p < 17;
				}
			}
		}
		return true;
	} // END_METHOD

	/**
	 * Hides the start button and every action group, then applies spectator limits: a spectator's
	 * hand is hidden and cannot take focus, and the button bar is locked. The hand panel is
	 * disabled while an exit is pending.
	 */
	public final void refreshState() {
		this.showTip = false;
		this.setCallButton(false);
		this.setPlayButtons(false);
		this.setPassButtons(false);
		this.handPanel.visible = !gameState.spectating;
		for (int i = 0; i < this.handCards.length; i++) {
			this.handCards[i].focusable = !gameState.spectating;
		}
		if (gameState.spectating) {
			// Only spectators get a refresh here, so the bar drops focus on the now-hidden
			// buttons.
			this.buttonBar.refreshLayout();
		}
		this.buttonBar.locked = gameState.spectating;
		this.handPanel.enabled = !gameState.pendingExit;
	} // END_METHOD

	/**
	 * Reads the packed image set and cuts it into sprites, setting the static size fields as it
	 * goes. Returns false if any step throws; fields set before the failure keep their values.
	 */
	private final boolean loadImages() {
		boolean ok = true;
		try {
			gameImages = UiUtils.readImages(this.getClass().getResourceAsStream("/gameres.png"));
			this.backgroundImage = gameImages[2];

			Image imgCard = gameImages[0];
			cardH = imgCard.getHeight() / 4;
			cardW = imgCard.getWidth() / 14;

			Image imgAvatar = gameImages[5];
			avatarW = imgAvatar.getWidth() / 4;
			avatarH = imgAvatar.getHeight();
			// The avatar sheet is four frames wide, but only the first three are split off: two
			// drawn by seat total and one marking the last mover.
			this.avatarImages = UiUtils.splitImageRow(imgAvatar, avatarW, avatarH, 3, 0);

			Image imgButton = gameImages[4]; // 按钮图像
			buttonW = imgButton.getWidth() / 6;
			buttonH = imgButton.getHeight() / 2;
			// The button sheet has 6 columns and 2 rows; each menu button takes its two images
			// from its row.
			this.buttonImages = UiUtils.splitImageGrid(imgButton, buttonW, buttonH, 6, 2);

			Image imgActions = gameImages[3]; // 操作提示区图像
			actionW = imgActions.getWidth() / 8;
			actionH = imgActions.getHeight() / 3;
			this.actionImages = UiUtils.splitImageGrid(imgActions, actionW, actionH, 8, 3);

			this.markImages = UiUtils.splitImageRow(gameImages[7], 12, 12, 2, 0);
			this.blinkImage = gameImages[1];
			this.tipImage = gameImages[8];

			Image imgPass = gameImages[6];
			passH = imgPass.getHeight();
			passW = imgPass.getWidth() / 2;
			this.passImages = UiUtils.splitImageRow(imgPass, passW, passH, 2, 0);

			this.arrowImages = new Image[5];
			Image cardImg = gameImages[10];
			this.endW = cardImg.getWidth() / 2;
			this.endH = cardImg.getHeight();
			cardRankImages = UiUtils.splitImageGrid(cardImg, this.endW, this.endH, 2, 1);

			Image arrow = gameImages[9]; // 提示箭头
			for (int i = 0; i < 5; i++) {
				// Mutable images start out opaque, so each one is filled with the table colour
				// used in paint before the strip is drawn into it; this keeps the edges matching
				// the table. Arrow frames 0 and 1 read from x 0 and x 14; the other three images
				// read from x 28, 37 and 46.
				this.arrowImages[i] = Image.createImage(i < 2 ? 14 : 9, arrow.getHeight());
				Graphics g = this.arrowImages[i].getGraphics();
				g.setColor(0x66C473); // 填充背景色
				g.fillRect(0, 0, i < 2 ? 14 : 9, arrow.getHeight());
				g.drawImage(arrow, i < 2 ? (-i * 14) : (-(i - 2) * 9 - 28), 0,
						Graphics.LEFT | Graphics.TOP);
			}

			// Entries 1 to 9 are dropped after slicing, since what is still needed is held in
			// fields; entries 0 and 10 stay in the shared array.
			for (int i = 1; i < 10; i++) {
				gameImages[i] = null;
			}

			// Height of the end-of-round view: action row, three lines of text plus card row, and
			// the pass image. If the screen is too short, spacing falls to 1.
			int neededH = actionH + (SystemUtil.lineHeight + cardH) * 3 + passH;
			if (320 < neededH) {
				this.rowSpacing = 1;
				this.rowStartY = 1;
			} else {
				this.rowStartY = 6;
				// Spreads the spare height over four gaps, capped at half a card. For example,
				// actionH 20, line height 16, cardH 30 and passH 20 give a needed height of 178;
				// then (320 - 178 - 6) >> 2 = 34, which is capped to 15.
				this.rowSpacing = (320 - neededH - this.rowStartY) >> 2;
				if (this.rowSpacing >= cardH) {
					this.rowSpacing = (cardH >> 1);
				}
			}
		} catch (Exception e) {
			ok = false;
		}
		// Asks for a collection so the full sheets dropped above can be freed.
		System.gc();
		return ok;
	} // END_METHOD

	/**
	 * Draws one of three things: the settings screen, the table, or the end-of-round scores when
	 * the round is settled. The score board is drawn over the last two.
	 */
	public final void paint(Graphics g) {
		if (this.settingsOpen) {
			UiUtils.drawBackground(g);
			g.setColor(0x0000);
			UiUtils.drawTitleBar(g, "游戏设置");
			if (this.settingPages > 1) {
				// Rows of the first page have 0 in the thousands, so page 1 is compared as 0. Rows
				// on page 2 and later have settingPage * 1000 taken off to get their real y.
				byte page = this.settingPage == 1 ? (byte) 0 : this.settingPage;
				if (this.settingValues[0] / 1000 == page) {
					UiUtils.drawCheckbox(g, "声音提示开", this.soundOn, this.settingY[0],
							this.settingValues[0]
							- (this.settingValues[0] > 1000 ? this.settingPage * 1000 : 0), 1);
				}
				if (this.settingValues[1] / 1000 == page) {
					UiUtils.drawCheckbox(g, "禁用聊天室", this.chatDisabled, this.settingY[1],
							this.settingValues[1]
							- (this.settingValues[1] > 1000 ? this.settingPage * 1000 : 0), 1);
				}
				if (this.settingValues[2] / 1000 == page) {
					UiUtils.drawCheckbox(g, "按牌大小排序", this.sortByCount, this.settingY[2],
							this.settingValues[2]
							- (this.settingValues[2] > 1000 ? this.settingPage * 1000 : 0), 1);
				}
				if (this.settingValues[3] / 1000 == page) {
					UiUtils.drawCheckbox(g, "匹配后自动举手", this.autoPlay, this.settingY[3],
							this.settingValues[3]
							- (this.settingValues[3] > 1000 ? this.settingPage * 1000 : 0), 1);
				}
				// The allow-watch row exists only for players, who have five rows.
				if (!gameState.spectating && this.settingRows >= 4
						&& this.settingValues[4] / 1000 == page) {
					UiUtils.drawCheckbox(g, "允许旁观", this.allowWatch, this.settingY[4],
							this.settingValues[4]
							- (this.settingValues[4] > 1000 ? this.settingPage * 1000 : 0), 1);
				}
			} else {
				UiUtils.drawCheckbox(g, "声音提示开", this.soundOn, this.settingY[0],
						this.settingValues[0], 1);
				UiUtils.drawCheckbox(g, "禁用聊天室", this.chatDisabled, this.settingY[1],
						this.settingValues[1], 1);
				UiUtils.drawCheckbox(g, "按牌大小排序", this.sortByCount, this.settingY[2],
						this.settingValues[2], 1);
				UiUtils.drawCheckbox(g, "匹配后自动举手", this.autoPlay, this.settingY[3],
						this.settingValues[3], 1);
				if (!gameState.spectating && this.settingRows >= 4) {
					UiUtils.drawCheckbox(g, "允许旁观", this.allowWatch, this.settingY[4],
							this.settingValues[4], 1);
				}
			}
			// Frames the focused row at its y on the current page, 2 px above and to the left of
			// it.
			UiUtils.drawRoundFrame(g, this.settingY[this.settingIndex] - 2,
					this.settingValues[this.settingIndex]
					- (this.settingValues[this.settingIndex] > 1000 ? this.settingPage * 1000 : 0) - 2,
					238, SystemUtil.rowHeight - 1);

			// 显示确定和返回按钮
			UiUtils.drawButton(g, "确定", 2, 320 - this.settingRowH, 60, this.settingRowH - 1);
			UiUtils.drawButton(g, "返回", 178, 320 - this.settingRowH, 60, this.settingRowH - 1);

			UiUtils.drawPageArrows(g, this.settingPages, this.settingPage);
			return;
		}
		g.setFont(SystemUtil.font);
		g.setColor(0x66C473);
		// Fills the whole screen with the table colour so the margins around a smaller, centred
		// background image are filled too.
		g.fillRect(0, 0, 240, 320);
		g.drawImage(this.backgroundImage, (240 - this.backgroundImage.getWidth()) / 2,
				(320 - this.backgroundImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		if (!gameState.settled) {
			for (int i = 0; i < 3; i++) { // 绘制头像
				// Seat total picks avatar frame 0 or 1 by parity; frame 2 is drawn over the last
				// mover below.
				g.drawImage(this.avatarImages[gameState.seats[i].total % 2],
						this.seatPositions[i].x, this.seatPositions[i].y,
						Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(0, 0, 0xFF);
			// Card counts and scores hug each avatar: right-aligned under seat 0, to the right of
			// the bottom avatar for seat 1, and left-aligned under seat 2.
			g.drawString(gameState.seats[0].countText, this.seatPositions[0].x + avatarW,
					this.seatPositions[0].y + avatarH, Graphics.RIGHT | Graphics.TOP);
			g.drawString(gameState.seats[1].countText, this.seatPositions[1].x + avatarW + 5,
					this.seatPositions[1].y, Graphics.LEFT | Graphics.TOP);
			g.drawString(gameState.seats[2].countText, this.seatPositions[2].x,
					this.seatPositions[2].y + avatarH, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x0000);
			g.drawString(gameState.seats[0].scoreText, this.seatPositions[0].x + avatarW,
					this.seatPositions[0].y + avatarH + SystemUtil.lineHeight,
					Graphics.RIGHT | Graphics.TOP);
			g.drawString(gameState.seats[1].scoreText, this.seatPositions[1].x + avatarW + 40,
					this.seatPositions[1].y, Graphics.LEFT | Graphics.TOP);
			g.drawString(gameState.seats[2].scoreText, this.seatPositions[2].x,
					this.seatPositions[2].y + avatarH + SystemUtil.lineHeight,
					Graphics.LEFT | Graphics.TOP);
			// Status text is right-aligned just left of the three table cards.
			if (gameState.phase == 7) { // 打牌状态
				g.drawString(gameState.statusText, (240 - (cardW + cardGap) * 3) / 2 - 4, 4,
						Graphics.RIGHT | Graphics.TOP);
			}
			if (gameState.lastMoverSeat != -1) {
				g.drawImage(this.avatarImages[2],
						this.seatPositions[gameState.lastMoverSeat].x,
						this.seatPositions[gameState.lastMoverSeat].y,
						Graphics.LEFT | Graphics.TOP);
			}
			switch (gameState.phase) {
			case 1:
				for (int i = 0; i < 3; i++) {
					if (2 == gameState.seats[i].value) {
						g.drawImage(this.markImages[0],
								this.seatPositions[i].x + avatarW - this.markImages[0].getWidth(),
								this.seatPositions[i].y + avatarH - this.markImages[0].getHeight(),
								Graphics.LEFT | Graphics.TOP);
					}
				}
				break;
			case 5: // 叫分状态
				// -1 means nobody has bid yet, so no bid text is drawn.
				if (-1 == gameState.lastMoveId) {
					break;
				}
				g.setColor(0xFF, 0x00, 0x00);
				// The bid shown belongs to the seat before the one now acting, wrapping from seat
				// 0 back to seat 2. For example, currentSeat 0 shows seat 2's bid.
				int moverSeat = gameState.currentSeat > 0 ? gameState.currentSeat - 1 : 2;
				String imgHint = null;
				// Values 1 to 3 show as that many points; any other value shows as 'no bid'.
				if (gameState.lastMoveId > 0 && gameState.lastMoveId <= 3) {
					String score = Integer.toString(gameState.lastMoveId);
					imgHint = score + "分";
				} else {
					imgHint = "不叫";
				}
				switch (moverSeat) {
				case 0:
					g.drawString(imgHint, this.seatPositions[0].x - 5, this.seatPositions[0].y,
							Graphics.RIGHT | Graphics.TOP);
					break;
				case 1:
					g.drawString(imgHint, 110, 320 - avatarH - 3 - 2 * cardH - 3
							- SystemUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawString(imgHint, this.seatPositions[2].x + avatarW + 5,
							this.seatPositions[2].y, Graphics.LEFT | Graphics.TOP);
					break;
				default:
					break;
				} // END_SWITCH
				break;
			default:
				break;
			} // END_SWITCH
			for (int i = 0; i < 3; i++) { // 地主标记
				if (4 == gameState.seats[i].value) {
					g.drawImage(this.markImages[1],
							this.seatPositions[i].x + avatarW - this.markImages[1].getWidth(),
							this.seatPositions[i].y + avatarH - this.markImages[1].getHeight(),
							Graphics.LEFT | Graphics.TOP);
				}
			}
			// Even blink ticks draw the chat notice image.
			if (this.blinking && this.blinkTick % 2 == 0) {
				g.drawImage(this.blinkImage, 238, 4, Graphics.RIGHT | Graphics.TOP);
			}
			for (int i = 0; i < this.tableCards.length; i++) {
				this.tableCards[i].paint(g);
			}
			// The countdown is hidden while an exit is pending.
			if (!gameState.pendingExit) {
				this.drawTimer(g);
			}
			for (int pile = 0; pile < 3; pile++) {
				// Stops at the first disabled card of each pile.
				for (int card = 0; card < 20 && this.pileCards[pile][card].enabled; card++) {
					this.pileCards[pile][card].paint(g);
				}
			}
			if (null != this.spriteLayer) {
				// The hand and button bar are drawn over the table and piles.
				this.spriteLayer.paint2(g);
			}
			if (showTip && null != tipImage) {
				g.drawImage(this.tipImage, (240 - tipImage.getWidth()) / 2,
						320 - avatarH - 3 - 2 * cardH - 3 - tipImage.getHeight() - bottomOffset,
						Graphics.LEFT | Graphics.VCENTER);
			}
			// The key-help box stays up while the countdown has not reached -1.
			if (this.hintCountdown > -1) {
				UiUtils.drawTextBox(g,
						"[过牌]和[数字键1]不跟,[出牌]和[数字键2]出牌,[提示]和[数字键3]提示可出的牌。",
						216);
			}
			// Number arrows point at the buttons only on the local player's own turn.
			if (!game.spectating && 1 == gameState.currentSeat) {
				this.drawButtonArrows(g);
			}
			if (this.hintTimer > 0) {
				this.drawHint(g);
			}
		} else { // 打印局得分
			this.drawRoundScores(g);
		}
		if (scoreTimer > 0) { // 记分板显示
			this.drawScoreBoard(g);
		}
	} // END_METHOD

	/**
	 * Does nothing unless settings are open. Flips the value of the focused row, using the same
	 * row order paint draws; values are stored only when OK is pressed.
	 */
	public final void toggleSetting() {
		if (!this.settingsOpen) {
			return;
		}
		switch (this.settingIndex) {
		case 0:
			this.soundOn = !this.soundOn;
			this.repaint();
			return;
		case 1:
			this.chatDisabled = !this.chatDisabled;
			this.repaint();
			return;
		case 2:
			this.sortByCount = !this.sortByCount;
			this.repaint();
			return;
		case 3:
			this.autoPlay = !this.autoPlay;
			this.repaint();
			return;
		case 4:
			this.allowWatch = !this.allowWatch;
			this.repaint();
			break;
		default:
			break;
		} // END_SWITCH
	} // END_METHOD

	public final void keyPressed(int keyCode) {
		keyCode = UiUtils.identity(keyCode);
		if (this.settingsOpen) {
			// -5 is the fire or select key code this handler checks for.
			if (keyCode == Canvas.KEY_NUM5 || -5 == keyCode) {
				this.toggleSetting();
				return;
			}
			if (keyCode == Widget.KEY_RIGHT || keyCode == Canvas.KEY_NUM6
					|| keyCode == Widget.KEY_DOWN || keyCode == Canvas.KEY_NUM8) {
				// Moving past the last row wraps to row 0, and the page changes to the one holding
				// the new row.
				if (this.settingIndex >= this.settingRows - 1) {
					this.settingIndex = 0;
				} else {
					this.settingIndex++;
				}
				if (this.settingPages > 1) {
					this.settingPage = (byte) (this.settingValues[this.settingIndex] / 1000);
					if (this.settingPage == 0) {
						this.settingPage = 1;
					}
				}
				this.repaint();
			} else if (keyCode == Widget.KEY_LEFT || keyCode == Canvas.KEY_NUM4
					|| keyCode == Widget.KEY_UP || keyCode == Canvas.KEY_NUM2) {
				if (this.settingIndex <= 0) {
					this.settingIndex = this.settingRows - 1;
				} else {
					this.settingIndex--;
				}
				if (this.settingPages > 1) {
					this.settingPage = (byte) (this.settingValues[this.settingIndex] / 1000);
					if (this.settingPage == 0) {
						this.settingPage = 1;
					}
				}
				this.repaint();
			} else if (keyCode == -6 || keyCode == Canvas.KEY_NUM1) { // 左软键或数字键1：确定
				SaveStorage.helpOn = this.soundOn; // 声音设置
				boolean optionChat = !this.chatDisabled;
				if (UiUtils.config.vibrateOn != optionChat) {
					UiUtils.config.vibrateOn = optionChat;
					if (!optionChat) { // 禁止聊天室时清除闪动标志
						this.blinking = false;
					}
					this.game.sendLockState(optionChat);
				}
				UiUtils.config.soundOn = this.autoPlay;
				// The sort mode is kept both in the saved profile and as CardTable.baseBet. A
				// change re-sorts and lays out the hand again.
				int sortMode = this.sortByCount ? 1 : 0;
				UiUtils.config.profileData[0] = this.sortByCount ? (byte) 1 : (byte) 0;
				if (sortMode != gameState.baseBet) {
					gameState.baseBet = sortMode;
					gameState.sortHand();
					this.handPanel.hideCells();
					this.layoutHand();
					this.repaintArea(4);
				}
				// Only players keep the allow-watch switch; a change is sent as ready value 1 or
				// 0.
				if (!gameState.spectating) { // 观战者不保存允许旁观设置
					boolean watch = this.allowWatch;
					if (UiUtils.config.allowWatch != watch) {
						UiUtils.config.allowWatch = watch;
						if (!gameState.spectating) {
							gameState.sendReady(watch ? 1 : 0);
						}
					}
				}
				this.settingsOpen = false;
				this.repaint();
			} else if (keyCode == -7 || keyCode == Canvas.KEY_NUM3) { // 右软键或数字键3：返回
				this.settingsOpen = false;
				this.repaint();
			}
			return;
		}

		// While the key-help box is up, 5 or fire closes it and every other key is ignored.
		if (this.hintCountdown > -1) {
			if (keyCode == Canvas.KEY_NUM5 || -5 == keyCode) {
				this.hintCountdown = -1;
				this.repaintArea(-1); // 重绘所有
			}
			return;
		}
		// The sprite layer moves focus first, so updateHint sees where focus has landed.
		this.spriteLayer.keyPressed(keyCode);
		this.updateHint();
		// The left soft key toggles the menu row: menu button 0 hides it when it is shown, and
		// menu button 6 shows it otherwise.
		if (keyCode == -6) {
			if (this.menuButtons[0].enabled) {
				this.onEvent(this.menuButtons[0], 1001);
			} else {
				this.onEvent(this.menuButtons[6], 1001);
			}
		}
		// The right soft key toggles the score board, but only while the score button is enabled,
		// that is while the menu row is hidden.
		if (keyCode == -7 && this.menuButtons[7].enabled) {
			this.onEvent(this.menuButtons[7], 1001);
		}
	} // END_METHOD

	/**
	 * Shortcut keys fire on release. The first group works for spectators too; keys 0 to 3 act
	 * only on the local player's turn and depend on phase (1 start, 5 bidding, 7 playing). A
	 * button whose focusable flag is off is skipped.
	 */
	public final void keyReleased(int keyCode) {
		keyCode = UiUtils.identity(keyCode);
		if (this.settingsOpen) {
			return;
		}
		if (this.hintCountdown > -1) {
			if (keyCode == Canvas.KEY_NUM5 || -5 == keyCode) {
				this.hintCountdown = -1;
				this.repaintArea(-1); // 重绘所有
			}
			return;
		}
		if (this.busy) {
			return;
		}
		switch (keyCode) {
		// Flips between the two sort modes and lays out the hand again, without saving the choice
		// to the profile.
		case Canvas.KEY_POUND: // 牌排列顺序
			this.refreshSound();
			gameState.baseBet = 0 == gameState.baseBet ? 1 : 0;
			gameState.sortHand();
			this.handPanel.hideCells();
			this.layoutHand();
			this.repaintArea(4);
			break;
		case Canvas.KEY_STAR: // 声音开关
			SaveStorage.helpOn = !SaveStorage.helpOn;
			this.refreshSound();
			break;
		case Canvas.KEY_NUM4: // 聊天
			this.onEvent(this.menuButtons[1], 1001);
			this.refreshSound();
			break;
		case Canvas.KEY_NUM9: // 帮助
			this.onEvent(this.menuButtons[4], 1001);
			this.refreshSound();
			break;
		default:
			break;
		}
		if (gameState.spectating) {
			return;
		}
		this.refreshSound();
		if (1 == gameState.currentSeat) {
			switch (keyCode) {
			// Each game shortcut focuses its button, then fires it through onEvent just like a
			// press.
			case Canvas.KEY_NUM0: // 开始或不叫分
				if (gameState.phase == 1) {
					this.buttonBar.focusChild(this.actionButtons[0]);
					this.onEvent(this.actionButtons[0], 1001);
					return;
				}
				if (gameState.phase == 5 && this.actionButtons[4].focusable) {
					this.buttonBar.focusChild(this.actionButtons[4]);
					this.onEvent(this.actionButtons[4], 1001);
				}
				break;
			case Canvas.KEY_NUM1: // 叫1分或过牌
				if (gameState.phase == 5 && this.actionButtons[1].focusable) {
					this.buttonBar.focusChild(this.actionButtons[1]);
					this.onEvent(this.actionButtons[1], 1001);
					return;
				}
				if (gameState.phase == 7 && this.actionButtons[5].focusable) {
					this.buttonBar.focusChild(this.actionButtons[5]);
					this.onEvent(this.actionButtons[5], 1001);
					return;
				}
				break;
			case Canvas.KEY_NUM2: // 叫2分或出牌
				if (gameState.phase == 5 && this.actionButtons[2].focusable) {
					this.buttonBar.focusChild(this.actionButtons[2]);
					this.onEvent(this.actionButtons[2], 1001);
					return;
				}
				if (gameState.phase == 7 && this.actionButtons[6].focusable) {
					this.buttonBar.focusChild(this.actionButtons[6]);
					this.onEvent(this.actionButtons[6], 1001);
					return;
				}
				break;
			case Canvas.KEY_NUM3: // 叫3分或提示
				if (gameState.phase == 5 && this.actionButtons[3].focusable) {
					this.buttonBar.focusChild(this.actionButtons[3]);
					this.onEvent(this.actionButtons[3], 1001);
					return;
				}
				if (gameState.phase == 7 && this.actionButtons[7].focusable) {
					this.buttonBar.focusChild(this.actionButtons[7]);
					this.onEvent(this.actionButtons[7], 1001);
					return;
				}
				break;
			default:
				break;
			} // END_SWITCH
		}
	} // END_METHOD

	public final void pointerPressed(int mX, int mY) {
	}

	public final void showNotify() {
		// Area 0 repaints the whole screen even while an exit is pending.
		this.repaintArea(0);
	}

	/**
	 * Shows or hides the prompt image drawn above the hand area.
	 */
	public final void setTipVisible(boolean visible) {
		this.showTip = visible;
		this.repaintArea(3);
	}

	/**
	 * Resets the room's match state and then the table.
	 */
	public final void applyGameOption(boolean voiceOn) {
		this.game.resetMatch();
		gameState.resetGame(voiceOn);
		System.gc();
	}

	/**
	 * Called with a phase number from the game state. It shows the button group for that phase
	 * when it is the local seat's turn and hides it otherwise.
	 */
	public final void onMenuCommand(int moveId) {
		int seat = gameState.currentSeat;
		switch (moveId) {
		case 1:
			// While waitingAck is set, the start button is not shown again.
			if (!gameState.waitingAck) {
				this.setCallButton(true);
				this.buttonBar.focusChild(this.actionButtons[0]);
				return;
			}
			break;
		case 3:
			this.setCallButton(false);
			this.buttonBar.focusChild(this.actionButtons[7]);
			return;
		case 5: { // 叫分
			// Bids not higher than roomNo are turned off. roomNo 1 turns off the 1-point button,
			// and roomNo 2 turns off 1 and 2. Focus then moves to button roomNo + 1; for example,
			// roomNo 2 focuses the 3-point button.
			int roomNo = gameState.roomNo;
			this.setCallButton(false);
			if (1 == seat) {
				// 已叫出的分数不能再叫
				if (1 == roomNo) {
					this.actionButtons[1].focusable = false;
				} else if (2 == roomNo) {
					this.actionButtons[1].focusable = false;
					this.actionButtons[2].focusable = false;
				}
				if (!gameState.waitingAck) {
					this.setPlayButtons(true);
				}
				this.buttonBar.focusChild(this.actionButtons[roomNo + 1]);
				return;
			}
			this.setPlayButtons(false);
			this.setTipVisible(false);
			return;
		}
		case 6:
			return;
		case 7: // 出牌
			this.setCallButton(false);
			this.setPlayButtons(false);
			if (seat == 1) {
				// Pass and hint are allowed only when roundState is 0 or below; with a positive
				// roundState, focus goes to the hand.
				this.actionButtons[5].focusable = gameState.roundState <= 0;
				this.actionButtons[7].focusable = gameState.roundState <= 0;
				this.updateExitButton();
				// Focus is moved only if the button bar holds it, so a card focused in the hand
				// stays focused.
				if (this.buttonBar.getFocused() != null) {
					if (gameState.roundState > 0) {
						this.spriteLayer.focusChild(this.handPanel);
					} else {
						this.buttonBar.focusChild(this.actionButtons[7]);
					}
				}
				if (!gameState.waitingAck) {
					this.setPassButtons(true);
					return;
				}
				break;
			}
			this.setPassButtons(false);
			this.setTipVisible(false);
			return;
		case 8:
			// The bid buttons are made usable again, and the hand is hidden and locked out of
			// focus.
			for (int i = 1; i <= 4; i++) {
				this.actionButtons[i].focusable = true;
			}
			this.handPanel.visible = false; // 隐藏手牌
			for (int i = 0; i < this.handCards.length; i++) {
				this.handCards[i].focusable = false;
			}
			this.buttonBar.locked = true;
			break;
		default:
			break;
		}
	} // END_METHOD

	/**
	 * Places a seat's enabled played cards 9 px apart: seat 2 is a quarter of the way down the
	 * space above the hand, seat 0 halfway, and seat 1 three quarters. A row that would run over
	 * the side avatar or screen edge drops by half a card.
	 */
	public final void layoutPile(int seat) {
		int topY;
		int tX;
		int cardCount = 0;
		switch (seat) {
		case 0:
			for (int card = 0; card < 20 && this.pileCards[0][card].enabled; card++) {
				cardCount++;
			}
			topY = (320 - avatarH - 2 * cardH) / 4 * 2 - bottomOffset;
			// Right-aligns the pile against seat 0's avatar. For example, cardW 20, avatarW 40 and
			// 5 cards give 240 - 40 - 20 - 36 = 144, so the cards sit at 144 to 180 and end at x
			// 200.
			tX = 240 - avatarW - cardW - (cardCount - 1) * 9;
			if (tX < avatarW) {
				tX = avatarW;
			}
			for (int i = 0; i < cardCount; i++) {
				if (tX + cardW > 240 - avatarW) {
					// After a wrap, the rest of the cards are right-aligned again using the number
					// still to place.
					tX = 240 - avatarW - cardW - (cardCount - i) * 9;
					topY += cardH / 2;
				}
				this.pileCards[0][i].setPosition(tX, topY);
				tX += 9;
			}
			return;
		case 1:
			for (int card = 0; card < 20 && this.pileCards[1][card].enabled; card++) {
				cardCount++;
			}
			topY = (320 - avatarH - 2 * cardH) / 4 * 3 - bottomOffset;
			// Centres seat 1's pile. For example, 5 cards of width 20 start at (240 - 20 - 36) / 2
			// = 92.
			tX = (240 - cardW - (cardCount - 1) * 9) / 2;
			if (tX < 0) {
				tX = 0;
			}
			for (int i = 0; i < cardCount; i++) {
				if (tX + cardW > 240) {
					tX = 0;
					topY += cardH / 2;
				}
				this.pileCards[1][i].setPosition(tX, topY);
				tX += 9;
			}
			return;
		case 2:
			topY = (320 - avatarH - 2 * cardH) / 4 * 1 - (bottomOffset >> 2);
			tX = avatarW;
			for (int i = 0; i < 20; i++) {
				if (!this.pileCards[2][i].enabled) {
					return;
				}
				if (tX + cardW > 240 - avatarW) {
					tX = avatarW;
					topY += cardH / 2;
				}
				this.pileCards[2][i].setPosition(tX, topY);
				tX += 9;
			}
			break;
		default:
			break;
		} // END_SWITCH
	} // END_METHOD

	/**
	 * Centres the local hand in one row, or in two rows when it is too wide. Each card gets a line
	 * and position code for the hand panel, whose row links are then rebuilt.
	 */
	public final void layoutHand() {
		boolean multiLine = false; // 是否排多行
		short firstCount = 0;
		int xPos;
		int yPos;
		// Seat 1's score field holds the local card count; 0 is read as a full 17-card hand.
		int handSize = gameState.seats[1].score;
		if (0 == handSize) {
			handSize = 17;
		}
		// With cardW 20 and 17 cards, the row is 16 * 19 + 20 = 324 px wide. That is wider than
		// 240, so two rows are used: 8 cards from x 43, then 9 cards from x 34.
		xPos = (240 - (handSize - 1) * (cardW - 1) - cardW) / 2;
		if (xPos < 0) {
			multiLine = true;
			firstCount = (short) (handSize / 2);
			xPos = (240 - (firstCount - 1) * (cardW - 1) - cardW) / 2;
			// A two-row hand starts one card height higher, so both rows fit above the bottom
			// avatar.
			yPos = 320 - avatarH - 2 * cardH - 3 - bottomOffset;
		} else {
			yPos = 320 - avatarH - cardH - 5 - bottomOffset;
		}
		short line = 1;
		short position = 1;
		for (int i = 0; i < handSize && this.handCards[i].enabled; i++) {
			if (multiLine && i >= firstCount) { // 换到第二行
				multiLine = false;
				xPos = (240 - (handSize - i - 1) * (cardW - 1) - cardW) / 2;
				yPos += cardH;
				line += 1;
				position = 1;
			}
			if (this.handCards[i].faceUp) {
				// 已经滑动的牌，Y位置要减去滑动量
				int jump = this.handCards[i].slideStep;
				this.handCards[i].setPosition(xPos, yPos - jump);
			} else {
				this.handCards[i].setPosition(xPos, yPos);
			}
			xPos += cardW - 1;
			this.handCards[i].mode = (line << 16) | position;
			position += 1;
		} // END_FOR
		// Row count and hand size must be set before linkCells runs.
		this.handPanel.maxCol = line;
		this.handPanel.gridWidth = handSize;
		this.handPanel.linkCells();
		this.repaintArea(4);
	} // END_METHOD

	/**
	 * Area 30 is the current timer box, and area 40 is the 20×20 chat blink corner. Any other code
	 * repaints the whole screen. While an exit is pending, only code 0 repaints.
	 */
	public final void repaintArea(int repaintArea) {
		int x;
		int y;
		int width;
		int height;
		if (gameState.pendingExit && repaintArea != 0) {
			return;
		}
		switch (repaintArea) {
		case 30: // 倒计时区域
			if (this.timerSeat < 0 || this.timerSeat >= this.timerPositions.length) {
				return; // 无效座位ID
			}
			x = this.timerPositions[this.timerSeat].x;
			y = this.timerPositions[this.timerSeat].y;
			width = this.timerPositions[this.timerSeat].width;
			height = this.timerPositions[this.timerSeat].height;
			break;
		case 40: // 聊天闪动提示区域
			x = 220;
			y = 0;
			width = 20;
			height = 20;
			break;
		default:
			x = 0;
			y = 0;
			width = 240;
			height = 320;
			break;
		} // END_SWITCH
		this.repaint(x, y, width, height);
	} // END_METHOD

	public final void refreshSound() {
		// 如果是已经提前退出的托管者，则不播放
		if (this.game.spectating && gameState.pendingExit) {
			return;
		}
		UiUtils.debugLog(0);
	} // END_METHOD

	/**
	 * 转移按钮区的焦点
	 */
	public final void focusButton(int preferredId) {
		// When the menu toggle button is enabled it always takes focus, whatever was asked for.
		if (this.menuButtons[6].enabled) {
			this.buttonBar.focusChild(this.menuButtons[6]);
			return;
		}
		this.buttonBar.focusChild(this.menuButtons[preferredId]);
	} // END_METHOD

	public final void showHand() {
		// Spectators have no hand to focus.
		if (gameState.spectating) {
			return;
		}
		this.spriteLayer.focusChild(this.handPanel);
		if (null != this.handPanel) {
			// Puts focus on the first card of the hand.
			this.handPanel.setFocusIndex(0);
		}
	} // END_METHOD

	/**
	 * Central handler for button presses, card selection changes, focus moves in the button bar
	 * and hand panel edge events. Action 1002 is ignored whatever its source.
	 */
	public final void onEvent(Object eventSrc, int action) {
		if (1002 == action) {
			return;
		}
		if (eventSrc instanceof ImageSprite) {
			// Button identity decides the action; the action code is not checked for these
			// buttons.
			if (eventSrc == this.actionButtons[6]) { // 出牌
				gameState.sendPlay();
				this.focusButton(0);
				return;
			}
			if (eventSrc == this.actionButtons[7]) { // 提示
				// A new hint changes the selection, so whether the play button can take focus is
				// worked out again.
				if (gameState.cycleHint()) {
					this.updateExitButton();
				}
				return;
			}
			if (eventSrc == this.actionButtons[5]) { // 过牌
				// Passing is refused while roundState is positive, the same rule onMenuCommand
				// uses.
				if (gameState.roundState > 0) {
					return;
				}
				gameState.sendPass();
				this.focusButton(0);
				return;
			}
			if (eventSrc == this.actionButtons[1]) { // 叫1分
				gameState.sendBid(1);
				this.spriteLayer.focusChild(this.handPanel);
				this.showHand();
				return;
			}
			if (eventSrc == this.actionButtons[2]) { // 叫2分
				gameState.sendBid(2);
				this.showHand();
				return;
			}
			if (eventSrc == this.actionButtons[3]) { // 叫3分
				gameState.sendBid(3);
				this.showHand();
				return;
			}
			if (eventSrc == this.actionButtons[4]) { // 不叫
				gameState.sendBid(0);
				this.spriteLayer.focusChild(this.handPanel);
				this.showHand();
				return;
			}
			if (eventSrc == this.actionButtons[0]) { // 开始
				// Only when the start request goes through is the button hidden, the prompt shown
				// and busy set. busy then blocks shortcuts until the next round's initLayout.
				if (gameState.requestExit()) {
					this.setCallButton(false);
					this.setTipVisible(true);
					this.busy = true;
					this.showHand();
				}
				return;
			}
			if (eventSrc == this.menuButtons[0]) {
				this.setHandEnabled(false);
				return;
			}
			if (eventSrc == this.menuButtons[1]) { // 聊天
				// Chat opens only when it is allowed in settings and the room reports busy.
				// Otherwise a notice explains why, and the not-joined case also asks the room
				// again.
				if (UiUtils.config.vibrateOn && this.game.busy) {
					this.chatOpen = true;
					this.blinking = false;
					this.repaintArea(40);
					if (null == this.chatPanel) {
						this.chatPanel = new ChatScreen(this, UiUtils.world.display, this.game);
					}
					this.blinkTick = 0;
					this.chatPanel.setChatVisible(true);
					return;
				}
				DialogCanvas dia = new DialogCanvas();
				if (!UiUtils.config.vibrateOn) {
					dia.showInfo("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
					return;
				}
				if (!this.game.busy) {
					dia.showInfo("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
					this.game.sendLockState(true);
					return;
				}
				return;
			}
			if (eventSrc == this.menuButtons[2]) { // 打开设置
				this.openSettings();
				return;
			}
			if (eventSrc == this.menuButtons[3]) {
				this.game.showUserInfo(false);
				return;
			}
			if (eventSrc == this.menuButtons[4]) { // 显示帮助信息
				String rule = "游戏规则：\n该游戏由三个人玩，用一副牌，地主为一方，其余两家为另一方，双方对战，先出完牌的一方获胜。出牌规则类似“争上游”。"
						+ "每局游戏留三张底牌，其他发给三家，底牌加到地主手中。发牌结束后，按出牌顺序轮流开始叫牌，每人只能叫一次，所叫的分数为“叫牌的底分”，分数叫的高赢的多，输的也多。谁叫的分最高谁为地主，如果都不叫牌，则重新发牌，再开始叫牌。"
						+ "‘出牌’：首先将三张明着的底牌交给地主后。由地主开始出牌，然后按逆时针顺序依次出牌，轮到用户跟牌时，用户可以选择‘过牌’按钮表示不跟或按‘提示’按规则查找然后按出牌按钮出牌。\n"
						+ " \n" + "操作控制：\n"
						+ "按［过牌］按钮表示不跟或按［提示］按钮由程序按规则查找可出的牌，然后按［出牌］按钮出牌。\n";
				rule = rule
						+ "快捷键：\n"
						+ "0：开始或不叫分\n"
						+ "1：叫1分或过牌\n"
						+ "2：叫2分或出牌\n"
						+ "3：叫3分或提示\n"
						+ "＊：声音开关\n"
						+ "＃：牌排列顺序\n"
						+ "4：聊天\n"
						+ "5：确定\n" + "9：查看帮助 \n\n";
				rule += "星海客服电话：\n010-55500000。\n星海客服信箱：\nservice@starsea.example\n\n星海手机游戏主页：\nhttp://mobile.starsea.example。";
				DialogCanvas dlg = new DialogCanvas();
				// Dialog id 20060814 brings the answer back to onDialogResult, which returns to
				// this canvas when the response is 31.
				dlg.showOptions("帮助", rule, this, 20060814, "返回 ", 1);
				return;
			}
			if (eventSrc == this.menuButtons[5]) { // 请求离开
				// Leaving depends on the player's state: spectators confirm, a game not yet played
				// long enough refuses, a game with bids warns, and otherwise the two-way exit form
				// opens.
				if (gameState.spectating) { // 观战者退出
					DialogCanvas dlg = new DialogCanvas();
					dlg.showYesNo("提示", "您真的要退出旁观吗?", this, 7);
					return;
				}
				if (!gameState.isConnected()) {
					UiUtils.showMessage("退出提示", "您还没有玩够比赛的盘数,现在不能退出.");
					return;
				}
				if (gameState.hasBid()) {
					this.confirmExit(); // 显示警告信息
					return;
				}
				this.showExitForm();
				return;
			}
			if (eventSrc == this.menuButtons[6]) {
				this.setHandEnabled(true);
				return;
			}
			if (eventSrc == this.menuButtons[7]) { // 得分
				// Toggles the board. A closed board opens with 2 and is drawn until the clock
				// updates take it to 0; pressing again closes it at once. It also hides the hint
				// bubble.
				this.scoreTimer = (this.scoreTimer > 0) ? 0 : 2;
				this.hintTimer = 0;
				return;
			}
			return;
		} else if (eventSrc instanceof CardSprite) {
			// Card selection changes can turn the play button's focus on or off.
			if (2001 == action || 2002 == action) {
				this.updateExitButton(); // 动态按钮显示
			}
			return;
		} else if (eventSrc == this.buttonBar) {
			if (gameState.spectating) { // 观战者不用处理按键
				return;
			}
			// Moves focus between the menu row, the action row and the hand with up and down. When
			// only the start button is shown, up or down presses the left soft key instead.
			ImageSprite child = (ImageSprite) this.buttonBar.getFocused();
			boolean menuFocused = false;
			boolean handFocused = false;
			for (int i = 0; i < this.menuButtons.length; i++) {
				if (child == this.menuButtons[i]) {
					menuFocused = true;
					break;
				}
			}
			for (int i = 0; i < this.handCards.length; i++) {
				if (this.handCards[i].isFocused()) {
					handFocused = true;
					break;
				}
			}
			if (action == Widget.KEY_UP) {
				if (menuFocused) {
					this.setHandEnabled(false);
					if (handFocused) {
						if (this.actionButtons[0].enabled) {
							this.focusEnabledButton();
							return;
						}
						this.spriteLayer.focusChild(this.handPanel);
						return;
					}
					this.focusEnabledButton();
					return;
				}
				if (this.actionButtons[0].enabled) {
					this.keyPressed(-6);
				}
				return;
			}
			if (action == Widget.KEY_DOWN) {
				if (menuFocused) {
					this.setHandEnabled(false);
					if (!this.focusEnabledButton()) {
						this.spriteLayer.focusChild(this.handPanel);
					}
					return;
				}
				if (handFocused) {
					if (this.actionButtons[0].enabled) {
						this.keyPressed(-6);
						return;
					}
					this.spriteLayer.focusChild(this.handPanel);
					return;
				}
				if (this.actionButtons[0].enabled) {
					this.keyPressed(-6);
					return;
				}
			}
			return;
		} else if (eventSrc == this.handPanel) {
			// 1050 and 1051 are the hand panel's edge events. Both move focus to a button, and
			// 1050 tries the action row first.
			if (1050 == action) {
				if (!this.focusEnabledButton()) {
					this.focusButton(0);
				}
			} else if (1051 == action) {
				this.focusButton(0);
			}
		}
	} // END_METHOD

	/**
	 * Returns false when no action button is shown. Otherwise it focuses play if cards are
	 * selected, or hint if none are; if the preferred button is not shown, it focuses the first
	 * shown button.
	 */
	private final boolean focusEnabledButton() {
		boolean found = false;
		int btn;
		for (btn = 0; btn < this.actionButtons.length; btn++) {
			if (this.actionButtons[btn].isShown()) {
				found = true;
				break;
			}
		}
		if (!found) {
			return false;
		}
		if (gameState.hasSelection()) {
			if (this.actionButtons[6].isShown()) {
				this.buttonBar.focusChild(this.actionButtons[6]);
				return true;
			}
		} else if (this.actionButtons[7].isShown()) {
			this.buttonBar.focusChild(this.actionButtons[7]);
			return true;
		}
		// 没有可用的首选按钮，则选第一个显示的按钮
		this.buttonBar.focusChild(this.actionButtons[btn]);
		return true;
	} // END_METHOD

	public final void onChange(Object eventSrc, boolean selected) {
	} // END_METHOD

	/**
	 * Turns the four bid buttons (1 to 4) on or off together.
	 */
	public final void setPlayButtons(boolean enable) {
		for (int i = 1; i <= 4; i++) {
			this.actionButtons[i].enabled = enable;
		}
		this.repaintArea(3);
	} // END_METHOD

	/**
	 * Turns pass, play and hint (5 to 7) on or off together.
	 */
	public final void setPassButtons(boolean enable) {
		for (int i = 5; i <= 7; i++) {
			this.actionButtons[i].enabled = enable;
		}
		this.repaintArea(3);
	} // END_METHOD

	public final void setCallButton(boolean enable) {
		this.actionButtons[0].enabled = enable;
		this.repaintArea(3);
	} // END_METHOD

	/**
	 * The play button can take focus only while cards are selected. It is redrawn only when that
	 * state actually changes.
	 */
	public final void updateExitButton() {
		boolean selected = gameState.hasSelection();
		boolean enabled = this.actionButtons[6].focusable;
		if ((enabled && !selected) || (!enabled && selected)) {
			this.actionButtons[6].focusable = selected;
			this.actionButtons[6].invalidate(); // 重绘刷新按钮
		}
	} // END_METHOD

	/**
	 * Dialog ids: 1 resets, 2 is the in-game exit warning, 3 answers another player's exit
	 * request, 4 leaves with the program playing, 5 flushes and resets, and 6 applies pending data
	 * and then goes on into 7's reset. Help dialogs return only on response 31; every other case
	 * ends by showing this canvas.
	 */
	public final void onDialogResult(int response, int dialogId) {
		this.refreshSound();
		switch (dialogId) {
		case 1:
			this.applyGameOption(false);
			return;
		case 2:
			if (DialogCanvas.ACTION_YES == response) {
				this.applyGameOption(true);
				return;
			}
			break;
		case 3:
			if (DialogCanvas.ACTION_YES == response) {
				gameState.respondExit(true);
			} else {
				gameState.respondExit(false);
			}
			break;
		case 4:
			if (DialogCanvas.ACTION_YES == response) {
				gameState.sendPlayerName();
				UiUtils.showShortMessage("正在发送托管退出消息。");
				return;
			}
			break;
		case 5:
			if (DialogCanvas.ACTION_YES == response) {
				gameState.flushPending();
				this.applyGameOption(false);
				return;
			}
			break;
		case 6:
			if (DialogCanvas.ACTION_YES == response) {
				gameState.applyPending();
			}
			// 继续执行下一分支
		case 7:
			if (DialogCanvas.ACTION_YES == response) {
				this.applyGameOption(true);
				return;
			}
			this.world.display.setCurrent(this);
			break;
		case 814:
			if (response == 31) {
				this.world.display.setCurrent(this);
			}
			return;
		case 20050225:
			this.applyGameOption(false);
			return;
		case 20060814:
			if (response == 31) {
				this.world.display.setCurrent(this);
			}
			return;
		default:
			break;
		}
		this.world.display.setCurrent(this);
	} // END_METHOD

	/**
	 * 设置倒计时的座位ID
	 */
	public final void setTimerSeat(int seatId) {
		// The running flag is read before the lock. When a countdown is showing, both the old and
		// the new seat's boxes get a repaint request, so the old number is cleared and the new one
		// drawn.
		boolean running = this.timerRunning;
		synchronized (this.lock) {
			if (running) { // 擦掉刚才的倒计时数字
				this.timerRunning = false;
				this.repaintArea(30);
			}
			this.timerSeat = seatId;
			if (running) {
				this.timerRunning = true;
				this.repaintArea(30);
			}
		}
	} // END_METHOD

	public final void onClockTick(long gameTick) {
		synchronized (this.lock) {
			// The first call only records the clock value, so no time passes on it.
			if (0 == this.lastTick) {
				this.lastTick = gameTick;
			}
			// Adds elapsed milliseconds to the carried-over remainder. For example, lastTick
			// 10000, remainder 700 and gameTick 12500 give 3200: three whole seconds run below and
			// 200 ms is kept.
			long deltaLong = gameTick - this.lastTick + this.tickRemainder;
			this.lastTick = gameTick;
			if (deltaLong < 1000) { // 不足一秒，保存余下的时间
				this.tickRemainder = deltaLong;
				return;
			}
			// Each whole second is run separately, so several missed seconds still count the timer
			// and blink correctly.
			int delta = (int) (deltaLong / 1000);
			this.tickRemainder = deltaLong % 1000; // 余下的时间要保存
			for (int i = 0; i < delta; i++) {
				this.tickOnce();
			}
			// The help, score and hint timers go down once per call that reaches a whole second,
			// not once per second passed.
			if (this.hintCountdown > -1) {
				this.hintCountdown--;
			}
			if (this.hintCountdown == -1) {
				this.repaintArea(-1); // 重绘所有
			}
			if (scoreTimer >= 0) {
				this.scoreTimer--;
			}
			if (hintTimer >= 0) {
				this.hintTimer--;
			}
			this.repaint();
		}
	} // END_METHOD

	/**
	 * One second of game time: advances the blink, counts the turn timer down unless paused, and
	 * starts the next phase when it reaches 0. On the local turn it starts a CallbackThread with
	 * code 1.
	 */
	private final void tickOnce() {
		if (this.blinking) {
			this.blinkTick++;
			this.repaintArea(40);
		}
		// 如果暂停，则倒计时不生效
		if (this.timerPaused) {
			return;
		}
		this.timerSeconds--;
		if (this.timerRunning) {
			this.repaintArea(30); // 绘制倒计时数字
		}
		if (this.timerSeconds <= 0) {
			// Reset to 60 first, so the new phase starts with a full turn and the number is hidden
			// until the next tick.
			this.timerSeconds = 60;
			gameState.advancePhase();
		}
		if (gameState.currentSeat == 1) {
			// 闪动箭头
			Thread myThread = new CallbackThread(this, 1, null);
			if (null == myThread) {
				return;
			}
			myThread.start();
		}
	} // END_METHOD

	/**
	 * Clearing lastTick makes the next onClockTick only record the clock value, so time passed
	 * before the reset is not counted.
	 */
	public final void resetClock() {
		synchronized (this.lock) {
			this.lastTick = 0;
			this.tickRemainder = 0;
			this.timerSeconds = 60;
			this.timerPaused = false;
		}
	}

	/**
	 * Holding 60 hides the number in drawTimer until the clock is reset.
	 */
	public final void pauseClock() {
		synchronized (this.lock) {
			this.timerPaused = true;
			this.timerSeconds = 60;
		}
	}

	/**
	 * Draws the seconds left in red in the current seat's box, padded to two digits (7 becomes
	 * '07'), then restores the previous colour.
	 */
	private final void drawTimer(Graphics g) {
		if (!this.timerRunning || this.timerSeat < 0
				|| this.timerSeat >= this.timerPositions.length) {
			return; // 无效座位ID
		}
		if (60 == this.timerSeconds) {
			return;
		}
		int oldColor = g.getColor();
		String imgHint = null;
		if (this.timerSeconds < 10) {
			imgHint = "0" + Integer.toString(this.timerSeconds);
		} else {
			imgHint = Integer.toString(this.timerSeconds);
		}
		g.setColor(0xFF, 0x00, 0x00);
		g.drawString(imgHint, this.timerPositions[this.timerSeat].x,
				this.timerPositions[this.timerSeat].y, Graphics.LEFT | Graphics.TOP);
		g.setColor(oldColor);
	} // END_METHOD

	/**
	 * Answered through onDialogResult with id 2, where yes resets the game.
	 */
	public final void confirmExit() {
		DialogCanvas dlg = new DialogCanvas();
		dlg.showYesNo("提示",
				"游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗?", this, 2);
	} // END_METHOD

	private final void showExitForm() {
		// The form and choice group are built once and reused.
		if (null == this.exitForm) {
			this.exitForm = new Form("退出提示");
			this.exitForm.addCommand(this.okCommand);
			this.exitForm.addCommand(this.cancelCommand);
			this.exitForm.setCommandListener(this);
			String[] choice = { "请求退出", "托管退出" };
			this.exitChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, choice, null);
		}
		// 删除原有内容
		for (int i = this.exitForm.size() - 1; i >= 0; i--) {
			this.exitForm.delete(i);
		}
		String tip;
		if (gameState.requestCount < 3) {
			tip = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；‘托管退出’可以直接退出游戏，系统将为您自动出牌。";
		} else {
			tip = "很抱歉，您不能再请求退出了，但可以选择托管退出。选择后退出游戏，系统将为您自动出牌。您确定要托管退出吗？";
		}
		this.exitForm.append(tip);
		// After three requests, only leaving with the program playing remains, so the choice is
		// left out.
		if (gameState.requestCount < 3) {
			this.exitForm.append(this.exitChoice); // 添加选项组
		}
		this.world.display.setCurrent(this.exitForm);
	} // END_METHOD

	public final void commandAction(Command cmd, Displayable displayable) {
		this.refreshSound();
		if (cmd == this.okCommand) {
			if (displayable == this.exitForm) {
				// Choice 0 sends the exit request; any other choice, or no choice after three
				// requests, leaves with the program playing.
				if (gameState.requestCount < 3 && this.exitChoice.getSelectedIndex() == 0) {
					gameState.sendHeartbeat();
					DialogCanvas dlg = new DialogCanvas();
					dlg.showInfoThen("游戏提示", "退出请求已经发送。", this);
					return;
				}
				// 托管退出
				gameState.sendPlayerName();
				UiUtils.showShortMessage("正在发送托管退出消息。");
				return;
			}
		} else if (cmd == this.cancelCommand) {
			this.world.display.setCurrent(this);
		}
	} // END_METHOD

	/**
	 * Works out the row layout and loads the current values into the settings fields. settingsOpen
	 * is false while this runs and set true only when everything is ready.
	 */
	private final void openSettings() {
		if (gameState.spectating) {
			this.settingRows = 4;
		} else {
			this.settingRows = 5;
		}
		this.settingIndex = 0;
		this.settingsOpen = false;
		SystemUtil.font.stringWidth("游戏设置");
		this.settingY = new int[this.settingRows];
		this.settingValues = new int[this.settingRows];
		this.settingRowH = SystemUtil.rowHeight;
		this.settingBase = 35;
		this.settingValues[0] = this.settingBase;
		this.settingY[0] = 2;
		// Rows stack by row height from y 35; for example, row height 20 gives 35, 55, 75, 95 and
		// 115 for five rows.
		for (int i = 1; i < this.settingRows; i++) {
			this.settingY[i] = 2;
			this.settingValues[i] = this.settingValues[i - 1] + SystemUtil.rowHeight;
		}
		this.settingPages = 1;
		this.settingPage = 1;
		// 超出一屏时分页，页号记在千位上
		if (this.settingValues[this.settingRows - 1] + SystemUtil.rowHeight > 320 - this.settingRowH) {
			for (int i = 1; i < this.settingRows; i++) {
				int valueWrap = this.settingValues[i];
				if (valueWrap > 1000) {
					valueWrap %= 1000;
				}
				if (valueWrap > 320 - SystemUtil.rowHeight - SystemUtil.rowHeight) {
					this.settingPages++;
					this.settingValues[i] = this.settingValues[0] + this.settingPages * 1000;
					if (i < this.settingRows) {
						for (int k = i + 1; k < this.settingRows; k++) {
							this.settingValues[k] = this.settingValues[k - 1] + SystemUtil.rowHeight;
						}
					}
				}
			}
		}
		this.settingsOpen = true;
		this.soundOn = SaveStorage.helpOn;
		this.chatDisabled = !UiUtils.config.vibrateOn;
		this.autoPlay = UiUtils.config.soundOn;
		this.sortByCount = (gameState.baseBet == 1);
		if (!gameState.spectating) {
			this.allowWatch = UiUtils.config.allowWatch;
		}
		this.repaint();
	}

	/**
	 * Shows or hides the six menu buttons. The toggle and score buttons are enabled only while the
	 * menu is hidden, and focus moves to whichever row is now active.
	 */
	public final void setHandEnabled(boolean enable) {
		// Flags are changed only when the state differs, but the layout refresh, focus move and
		// repaint below always run.
		if (this.menuButtons[0].enabled != enable) {
			for (int i = 0; i < 6; i++) {
				this.menuButtons[i].enabled = enable;
				this.menuButtons[i].focusable = enable;
			}
		}
		// 无论如何，强行刷新一次，之前的焦点有可能消失
		this.buttonBar.refreshLayout();
		if (!enable) {
			this.buttonBar.focusChild(this.menuButtons[6]);
		} else {
			this.buttonBar.focusChild(this.menuButtons[0]);
		}
		this.menuButtons[6].enabled = !enable;
		this.menuButtons[7].enabled = !enable; // 计分板将不可用
		this.repaintArea(0);
	} // END_METHOD

	/**
	 * Trigger 1 starts the chat notice blink unless the chat screen is open; trigger 2 marks the
	 * chat screen as closed.
	 */
	public final void onBlinkEvent(int trigger) {
		switch (trigger) {
		case 1:
			if (!this.chatOpen) { // 聊天面板必须没有打开
				this.blinking = true;
				this.repaintArea(40);
			}
			break;
		case 2:
			this.chatOpen = false;
			return;
		default:
			break;
		} // END_SWITCH
	} // END_METHOD

	public final void drawButtonArrows(Graphics g) {
		// Buttons 5 to 7 get arrows in phase 7, and buttons 1 to 3 in every other phase. Arrow (14
		// px) plus a 1 px gap plus the image beside it (9 px) makes 24 px, centred 17 px above the
		// button.
		for (int btnId = 1; btnId <= 3; btnId++) {
			int action = (this.gameState.phase == 7) ? (btnId + 4) : btnId;
			if (this.actionButtons[action].isShown()) {
				int destX = this.actionButtons[action].getX()
						+ (this.actionButtons[action].getWidth() - 24) / 2;
				int destY = this.actionButtons[action].getY() - 17;
				// 左边箭头
				g.drawImage(this.arrowImages[arrowFlip ? 1 : 0], destX, destY,
						Graphics.LEFT | Graphics.TOP);
				// 右边数字
				g.drawImage(this.arrowImages[btnId + 1], destX + 15, destY,
						Graphics.LEFT | Graphics.TOP);
			}
		} // END_FOR
	} // END_METHOD

	/**
	 * Code 1 blocks the calling thread for 500 ms, then flips the arrow frame and repaints.
	 */
	public final void onMessage(int code, Object arg) {
		if (code == 1) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
			arrowFlip = !arrowFlip; // 反转闪烁状态
			this.repaint();
		}
	}

	/**
	 * Draws a five-line panel centred on screen with a header row of three seats, then this
	 * round's scores and the running totals. A vertical line after two wide characters of width
	 * separates the row labels.
	 */
	private final void drawScoreBoard(Graphics g) {
		int sX = 15; // 竖线的X坐标
		int startY = (320 - SystemUtil.lineHeight * 5) / 2;
		int height = SystemUtil.lineHeight * 5;
		// An empty hint text stops drawHint from drawing the bubble over the board.
		this.hintText = "";
		this.drawTitledPanel(10, startY, 220, height, 4, "计分", g);
		g.setColor(0xFF);
		g.drawString("本轮", 15, startY + SystemUtil.lineHeight + 5 + 5, Graphics.LEFT | Graphics.TOP);
		g.drawString("累计", 15, startY + 2 * (SystemUtil.lineHeight + 5) + 5,
				Graphics.LEFT | Graphics.TOP);
		int[] xPositions = new int[3];
		xPositions[0] = 70;
		xPositions[1] = 125;
		xPositions[2] = 180;
		g.drawString("上家", xPositions[0], startY + 5, Graphics.LEFT | Graphics.TOP);
		g.drawString("本家", xPositions[1], startY + 5, Graphics.LEFT | Graphics.TOP);
		g.drawString("下家", xPositions[2], startY + 5, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xFF0000);
		g.drawLine(15, startY + SystemUtil.lineHeight + 7, 225, startY + SystemUtil.lineHeight + 7);
		sX += SystemUtil.font.stringWidth("口口");
		g.drawLine(sX, startY + 5, sX, startY + height - 5);
		// 绘制本轮得分和合计得分
		g.setColor(0xFF0000);
		for (int i = 0; i < 3; i++) {
			g.drawString(gameState.seatScores[i] + "", xPositions[i],
					startY + SystemUtil.lineHeight + 5 + 5, Graphics.LEFT | Graphics.TOP);
			g.drawString(gameState.seatTotals[i] + "", xPositions[i],
					startY + 2 * (SystemUtil.lineHeight + 5) + 5, Graphics.LEFT | Graphics.TOP);
		}
	} // END_METHOD

	/**
	 * Outer border, blue fill, inner border inset by padding, light fill, then the caption in the
	 * top-left corner.
	 */
	private final void drawTitledPanel(int x, int y, int width, int height,
			int padding, String caption, Graphics g) {
		int i = padding;
		g.setColor(0x6D6558);
		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(0x6699FF);
		g.fillRoundRect(x + 1, y + 1, width - 1, height - 1, 10, 10);
		g.setColor(0x524A40);
		g.drawRoundRect(x + i, y + i, width - 2 * i, height - 2 * i, 10, 10);
		g.setColor(0xF8F1DB);
		g.fillRoundRect(x + 1 + i, y + 1 + i, width - (2 * i + 1), height - (2 * i + 1), 10, 10);
		g.setColor(0xFF);
		g.drawString(caption, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
	} // END_METHOD

	/**
	 * Shows the bubble for 2 seconds when the score button has focus; any other focus clears it.
	 */
	private final void updateHint() {
		this.hintTimer = 2;
		if (this.buttonBar.getFocused() == this.menuButtons[7]) {
			this.hintText = "查看积分";
			return;
		}
		this.hintText = null;
		this.hintTimer = -1;
	} // END_METHOD

	private final void drawHint(Graphics g) {
		// Comparing against the literal works because equal string literals are one shared object,
		// which is what drawScoreBoard stores.
		if (this.hintText != null && this.hintText != "") {
			Font hintFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			int width = hintFont.stringWidth(this.hintText) + 5;
			int height = hintFont.getHeight() + 4;
			// Sits in the bottom-right corner, just above the score button and 10 px from the
			// right edge.
			int top = 320 - height - this.endH;
			int left = 240 - width - 10;
			g.setFont(hintFont);
			g.setColor(0x0069EA);
			g.fillRoundRect(left, top, width, height, 5, 20); // 圆角矩形
			g.setColor(0xFFFFFF);
			g.drawString(this.hintText, left + 3, top + 1, Graphics.LEFT | Graphics.TOP);
		}
	} // END_METHOD

	/**
	 * End-of-round view: one line per seat in the order given by localSeat, spaced so each seat's
	 * played cards can show between the lines, then the piles, the timer and the sprite layer.
	 */
	private final void drawRoundScores(Graphics g) {
		int y = this.rowStartY;
		g.setColor(0x0000);
		for (int i = 0; i < 3; i++) {
			int seat = gameState.localSeat(i);
			String caption = (seat == 0) ? "上家: " : ((seat == 1) ? "本家" : "下家");
			caption = caption + gameState.seatScores[seat] + "  合计: " + gameState.seatTotals[seat];
			g.drawString(caption, 2, y, Graphics.LEFT | Graphics.TOP);
			// Each line is a text line, a card row and the spacing worked out in loadImages apart,
			// plus 1 px.
			y += 1 + this.rowSpacing + cardH + SystemUtil.lineHeight;
		}
		for (int pile = 0; pile < 3; pile++) {
			for (int p = 0; p < 20 && this.pileCards[pile][p].enabled; p++) {
				this.pileCards[pile][p].paint(g);
			}
		}
		if (!gameState.pendingExit) {
			this.drawTimer(g); // 绘制时钟
		}
		if (null != this.spriteLayer) {
			this.spriteLayer.paint2(g);
		}
	} // END_METHOD

} // END_CLASS
