/*
 * Runs one two-player xiangqi table on a 240×320 MIDP canvas. It draws the board, both player
 * panels, a toolbar, a pop-up command list and modal dialogs, turns key and pointer input into
 * local moves and requests, and exchanges fixed-layout packets with the game server through
 * session.connection. A round begins with startGame, which builds both Player objects and then
 * runs startRound and applyRound; after that, dispatchPacket routes incoming packets to the
 * handle* methods, and the send* methods build outgoing packets whose byte layouts match those
 * handlers. Undo, draw, colour-swap and new-game negotiations all follow one pattern: a request
 * opens a yes/no dialog whose command code keyPressed acts on later, and the answer goes back as
 * reply 1 (agree) or 2 (refuse). tick, fed with wall-clock milliseconds, drives the once-a-second
 * player clock, the keep-alive and the start-up hint countdown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements the GameHost, NetworkListener and ButtonListener callbacks. players[0] is the side
 * drawn in the local panel and players[1] the other seated side, and most handlers convert wire
 * seats into these two slots with currentPlayer. There are two dialog slots, info and confirm. A
 * dialog raised while the info dialog is already open goes to the confirm slot, which is the one
 * drawn and the one that receives keys first.
 */
public final class ChessCanvas extends Canvas implements GameHost, NetworkListener, ButtonListener {
   private MIDlet midlet;

   public Display display;

   /**
    * Index 0 is filled from the user's own account or, when watching, from the seated user whose
    * watcher chain holds that account; index 1 is the other seated user. startGame replaces both
    * objects for every new table.
    */
   public Player[] players = new Player[2];

   public XiangqiBoard board;

   /**
    * Six toolbar buttons that onCommand tells apart by index: 0 shows or hides the toolbar, 1
    * opens chat, 2 settings, 3 the user list, 4 help and 5 leave.
    */
   public MenuButton[] buttons;

   public SpriteScene scene;

   /**
    * Holds the toolbar scene. paint draws it after the board, and keyPressed hands it any key it
    * does not handle itself while the toolbar has focus.
    */
   public OverlayLayer overlay;

   private Image[][] buttonImages;

   /**
    * Command-list sheet from resource slot 7: one column per list entry, with the normal row at
    * the top and the highlighted row below it.
    */
   public Image selectIcon;

   /**
    * True while the vertical command list is shown (start/restart, undo, resign, draw, swap, chat
    * and two player-info entries). It is tracked separately from menuActive, which belongs to the
    * toolbar.
    */
   public boolean menuOpen;

   /**
    * Highlighted command-list row, from 0 to GameConstants.menuItemCount - 1. Up and down wrap
    * around at both ends.
    */
   public int menuIndex;

   public ChatPanel chatPanel;

   /**
    * Set by applyRound and cleared by resetFlags. Until it is true, dispatchPacket drops every
    * table-level packet type and reports it as handled.
    */
   public boolean roundReady;

   /**
    * True from beginPlay until endRound, or until a table-state packet finds a side that has not
    * answered. Most menu commands and incoming requests are refused or ignored while it is false.
    */
   public boolean inGame;

   /**
    * Gate for raiseHand. It is cleared when a start packet goes out and set again only by
    * beginPlay, so the start signal is sent at most once between game starts.
    */
   private boolean moveSendable;

   /**
    * Becomes true with the first move received by handleMove and false again in beginPlay. While
    * it is true, colour swapping is refused and incoming draw requests are considered instead of
    * being refused outright.
    */
   private boolean swapAllowed;

   /**
    * Player whose clock onSecond runs. It is null between rounds and from sendMove until
    * placePiece names the next mover.
    */
   public Player activePlayer;

   /**
    * Set when the local side sends a draw request. If the opponent's own draw request arrives
    * while the local side is waiting, handleDrawRequest agrees automatically because this flag is
    * set.
    */
   private boolean drawRequested;

   /**
    * One flag per Player.side recording that a start/seat packet from that side was already
    * applied. Duplicates are ignored until the second start packet clears both flags.
    */
   private boolean[] seatConfirmed;

   /**
    * Lets handleSeatInfo take the full-room path only for the first start packet after resetFlags.
    */
   private boolean firstMove;

   /**
    * Set while an opponent's undo-request dialog is unanswered, so declinePendingRequests can
    * refuse it once a final result dialog appears.
    */
   private boolean pendingUndo;

   /**
    * Set while an opponent's new-game request is unanswered; declinePendingRequests refuses it
    * when a final result arrives.
    */
   private boolean pendingNewGame;

   /**
    * Set while an opponent's draw request is unanswered; sendDrawReply clears it.
    */
   private boolean pendingDraw;

   /**
    * One flag per panel index recording that the side has sent its start signal, or that a move, a
    * round-0 notice or a new-game agreement made the signal unnecessary. handleTableState
    * recolours unanswered sides and stops play while one is still missing.
    */
   public boolean[] answered;

   /**
    * Remembers an opponent undo request received while localOnly, so handleTableState can show its
    * dialog once the table state arrives.
    */
   private boolean opponentUndo;

   /**
    * Remembers an opponent draw request received while localOnly, for replay in handleTableState.
    */
   public boolean opponentDraw;

   /**
    * Remembers an opponent swap request received while localOnly, for replay in handleTableState.
    */
   private boolean opponentSwap;

   /**
    * Set by setActivePlayer when the local side accepts an undo. handleUndoReply consumes it once
    * instead of taking the active player from the packet.
    */
   private boolean activeSwitched;

   /**
    * Remembers an opponent new-game request received while localOnly, for replay in
    * handleTableState.
    */
   private boolean opponentNewGame;

   /**
    * Counts start/seat packets applied since the last reset. The first one only prepares the board
    * and the second one starts play; handleGameOver and endRound set it back to 0.
    */
   private int moveCounter;

   /**
    * Limits handleTimeWarning to one sendRecord per round while localOnly; resetFlags clears it.
    */
   private boolean pendingChecked;

   /**
    * Wall-clock time in milliseconds of the last tick that paid out whole seconds. Zero means the
    * next tick starts counting from its own time.
    */
   private long lastTickTime;

   /**
    * Milliseconds carried from one payout to the next. After each payout it is below 1000, so
    * fractions of a second are not lost.
    */
   private long pendingTicks;

   /**
    * Seconds since the last keep-alive. onSecond sends a keep-alive once it reaches 30 and keeps
    * the remainder.
    */
   public int secondCounter;

   /**
    * Round number from the round-info packet. Zero marks both sides as answered, and an odd value
    * makes handleTableState flip the colours of unanswered players.
    */
   private int roundCount;

   /**
    * Strip from resource slot 0; paint cuts both soft-key labels out of it.
    */
   public Image boardBackground;

   public boolean menuActive;

   public boolean infoOpen;

   /**
    * Dialog line height in 4-pixel units (font height / 4 + 1). drawDialog multiplies every dialog
    * measure by 4.
    */
   public int lineHeight;

   /**
    * Character offsets where dialog lines start, filled by measureText. Entry 0 stays 0, each
    * later non-zero entry ends one line and starts the next, and the last one filled is the text
    * length.
    */
   public int[] lineBreaks;

   public boolean infoTwoButtons;

   /**
    * Text of the base dialog slot. infoCommand, infoTarget, infoYes and infoTwoButtons belong to
    * the same slot and are read by keyPressed when select is pressed.
    */
   public String infoText;

   /**
    * 0-based seat the pending command acts on, passed to currentPlayer; -1 when the command
    * concerns the local side.
    */
   public int infoTarget;

   public int confirmTarget;

   /**
    * Which button is highlighted in a two-button dialog; the left button when true. Left and right
    * keys toggle it.
    */
   public boolean infoYes;

   public boolean confirmOpen;

   /**
    * Text of the second dialog slot. confirmOpen, confirmCommand, confirmTarget, confirmYes and
    * confirmTwoButtons mirror the info fields. The slot is used only when the info dialog is
    * already open, and it is drawn and answered first.
    */
   public String dialogText;

   public boolean confirmTwoButtons;

   /**
    * Command code keyPressed acts on. 100 leaves the table; 101, 103, 107 and 109 answer an
    * opponent's undo, draw, swap or new-game request; 105 resigns; 111, 115, 116 and 117 send
    * new-game, undo, swap and draw requests; 113 and 114 leave with and without the flee flag.
    * 102, 104 and 108 only acknowledge.
    */
   public short infoCommand;

   public short confirmCommand;

   public boolean confirmYes;

   /**
    * When small pieces are enabled, advances through 0-5 on each onSecond call; every value except
    * 5 triggers a repaint.
    */
   public byte tickCount;

   /**
    * Twelve-pixel piece frames, allocated and loaded only when GameConstants.smallPieces is on.
    */
   public Image[][] smallPieceImages;

   public boolean stateLocked;

   /**
    * Countdown for the soft-key hint, which paint draws while the value is above -1. tick lowers
    * it by two, select drops it to -1 at once, and -1 is its resting value.
    */
   public byte splashTicks;

   /**
    * Start value of splashTicks. At two per tick, 22 goes 20, 18, ... 0, and the hint disappears
    * on the twelfth tick.
    */
   public byte splashStart;

   /**
    * Checkbox x for each settings row; the selection box is drawn 2 pixels left of it.
    */
   public int[] optionCheckX;

   /**
    * Top of each settings row. Rows are Environment.rowHeight apart, starting at optionsTop.
    */
   public int[] optionY;

   public int optionsTop;

   /**
    * Distance from the bottom edge to the soft-button labels on the settings screen (font height +
    * 4).
    */
   public int buttonOffset;

   public int optionIndex;

   public int optionCount;

   public boolean optionsOpen;

   /**
    * Staged copies of the three settings shown on the settings screen. keyPressed copies them into
    * MenuScreen.soundOn and Globals.settings only when the screen is saved.
    */
   public boolean soundEnabled;

   public boolean chatDisabled;

   public boolean autoAdvance;

   /**
    * Three 20×17 frames: 0 is the normal icon, 1 marks unread messages and 2 marks chat as
    * disabled (see drawChatIcon).
    */
   private Image[] chatIcons;

   private Image[] selectedImages;

   private Image[] flagImages;

   /**
    * Seven frames per side, each pieceSize square: side 0 comes from resource slot 11 and side 1
    * from slot 1.
    */
   public Image[][] pieceImages;

   private Image boardIcon;

   private Image timerIcon;

   /**
    * Eleven frames cut from resource slot 9. Entry i (0-9) is strip frame i + 1, and entry 10 is
    * strip frame 0.
    */
   private Image[] digitImages;

   private Image[] smallDigitImages;

   private Image markIcon;

   /**
    * Images returned by Globals.loadResources for /gameres.png, read by slot number in loadImages.
    * The field is static, so creating another canvas reloads and replaces them.
    */
   public static Image[] resources;

   /**
    * Owner of the connection and the user list. startGame registers this canvas as session.canvas.
    */
   public GameSession session;

   public RoomInfo roomInfo;

   /**
    * Screen that was current before the table appeared. handleTableState brings the board forward
    * if that screen is still showing.
    */
   public Displayable previousDisplayable;

   /**
    * Set when a final result arrives while localOnly. handleTableState then only shows the board
    * and skips replaying deferred requests.
    */
   public boolean exitPending;

   /**
    * Cleared when the local seat sends or is seen sending an undo request, so the menu refuses a
    * second one. beginPlay, resetRound or an undo request from the other seat sets it again.
    */
   public boolean undoAllowed;

   /**
    * Same rule as undoAllowed, applied to draw requests.
    */
   public boolean drawAllowed;

   /**
    * Same rule for new-game requests. In local-only rooms, handleNewGameReply may also pass it
    * through unchanged to beginPlay.
    */
   public boolean newGameAllowed;

   /**
    * True from resetRound until onSessionStart (ordinary rooms) or handleTableState clears it.
    * While it is set, the waiting banner shows the history message and the command list does
    * nothing but close.
    */
   public boolean loadingHistory;

   /**
    * True while a local request awaits the opponent's answer. It blocks further menu commands, and
    * in ordinary rooms incoming requests are refused automatically while it is set.
    */
   public boolean waitingReply;

   /**
    * Set once the session has started. Before that, enabling chat only sets this flag instead of
    * telling the session.
    */
   public boolean chatReady;

   /**
    * Unread-chat marker that switches the icon to frame 1; cleared when chat opens or is switched
    * off.
    */
   public boolean chatAlert;

   private boolean chatVisible;

   /**
    * Screen to restore when the chat panel closes. onChatEvent(2) and onChatClosed both use it and
    * then clear it.
    */
   public Displayable returnDisplayable;

   /**
    * Set by resetRound in mode-1 and full rooms and cleared by handleTableState. While it is set,
    * dialogs are suppressed and opponent requests are remembered in the opponent* flags for later.
    */
   public boolean localOnly;

   private boolean skipLobby;

   /**
    * Set after a resign is sent. While it is set, the exit button shows no leave prompt; a result,
    * endRound or beginPlay clears it.
    */
   public boolean resignPending;

   public boolean suspended;

   public boolean selecting;

   public boolean busy;

   /**
    * Up to seven integers parsed from the table packet. Entry 1 is the game time limit in seconds
    * (600 if absent), and entry 2 is the step limit; both go out in start and new-game packets.
    */
   public int[] clockTimes;

   public static int BACKGROUND_COLOR = 6528512;

   /**
    * Starts with every negotiation flag cleared and every permission (undo, draw, new game)
    * granted. loadingHistory starts true, so the command list stays inert until the session or
    * table state clears it.
    */
   public ChessCanvas(MIDlet midlet, GameSession session) {
      new Command("取消", 4, 2);
      new Command("确定", 4, 1);
      this.roundReady = false;
      this.inGame = false;
      this.moveSendable = true;
      this.swapAllowed = false;
      this.activePlayer = null;
      this.drawRequested = false;
      this.seatConfirmed = new boolean[]{false, false};
      this.firstMove = true;
      this.pendingUndo = false;
      this.pendingNewGame = false;
      this.pendingDraw = false;
      this.answered = new boolean[2];
      this.opponentUndo = false;
      this.opponentDraw = false;
      this.opponentSwap = false;
      this.activeSwitched = false;
      this.opponentNewGame = false;
      this.moveCounter = 0;
      this.pendingChecked = false;
      this.pendingTicks = 0L;
      this.secondCounter = 0;
      this.splashStart = 22;
      this.chatIcons = new Image[3];
      this.selectedImages = new Image[2];
      this.flagImages = new Image[2];
      this.pieceImages = new Image[2][7];
      this.boardIcon = null;
      this.timerIcon = null;
      this.digitImages = new Image[11];
      this.smallDigitImages = new Image[10];
      this.markIcon = null;
      this.previousDisplayable = null;
      this.exitPending = false;
      this.undoAllowed = true;
      this.drawAllowed = true;
      this.newGameAllowed = true;
      this.loadingHistory = true;
      this.skipLobby = false;
      this.resignPending = false;
      this.clockTimes = new int[7];
      GameConstants.initDefaults();
      // Small piece frames are allocated here only when GameConstants.smallPieces is on; otherwise
      // smallPieceImages stays null, and loadImages skips them under the same test.
      if(GameConstants.smallPieces) {
         this.smallPieceImages = new Image[2][7];
      }

      Environment.attach(this, true);
      this.midlet = midlet;
      this.session = session;
      this.display = Display.getDisplay(this.midlet);
      this.loadImages();
      this.lineBreaks = new int[20];
      // Dialog metrics are kept in 4-pixel units. With a 16-pixel font this gives 16 / 4 + 1 = 5
      // units, i.e. 20 pixels per dialog line.
      this.lineHeight = Environment.font.getHeight() / 4 + 1;
      // The board is created once per canvas. startGame and the packet handlers call reset on it
      // rather than replacing it.
      this.board = new XiangqiBoard(this, GameConstants.maxPlayers, GameConstants.chatLineLimit, this.players);
      this.optionCount = 3;
      this.optionIndex = 0;
      this.optionsOpen = false;
      Environment.font.stringWidth("游戏设置");
      this.optionCheckX = new int[this.optionCount];
      this.optionY = new int[this.optionCount];
      this.buttonOffset = Environment.fontHeight + 4;
      this.optionsTop = 35;

      // Each settings row sits one rowHeight below the previous one, starting at optionsTop 35;
      // with a 24-pixel row, for example, rows are at y = 35, 59 and 83.
      for(int i = 0; i < this.optionCount; ++i) {
         this.optionCheckX[i] = 2;
         this.optionY[i] = this.optionsTop + i * Environment.rowHeight;
      }

   }

   /**
    * Each frame is cut by drawing a whole strip into a frame-sized mutable image at a negative x
    * offset, so only columns i*w to (i+1)*w land inside; chat icon 2, for example, is drawn at x =
    * -40. Frames are first filled with a solid colour, so transparent strip pixels show that
    * colour. Piece frames use one colour, and the others use the background colour paint uses.
    * Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   private final void loadImages() {
      try {
         resources = Globals.loadResources(this.getClass().getResourceAsStream("/gameres.png"));
         Image chatStrip = resources[4];

         for(int i = 0; i < 3; ++i) {
            this.chatIcons[i] = Image.createImage(20, 17);
            Graphics graphics = this.chatIcons[i].getGraphics();
            graphics.setColor(12837600);
            graphics.fillRect(0, 0, 20, 17);
            graphics.drawImage(chatStrip, -i * 20, 0, 20);
         }

         this.boardBackground = resources[0];
         Image selectStrip;
         // With customSelect on, the two selection frames come from the session's image instead of
         // resource slot 2; they are cut the same way.
         if(GameConstants.customSelect) {
            selectStrip = this.session.altSelectImage;
         } else {
            selectStrip = resources[2];
         }

         for(int i = 0; i < 2; ++i) {
            this.selectedImages[i] = Image.createImage(GameConstants.selectWidth, GameConstants.selectHeight);
            Graphics graphics = this.selectedImages[i].getGraphics();
            graphics.setColor(12837600);
            graphics.fillRect(0, 0, GameConstants.selectWidth, GameConstants.selectHeight);
            graphics.drawImage(selectStrip, -i * GameConstants.selectWidth, 0, 20);
         }

         Image digitStrip = resources[9];

         for(int i = 0; i < 11; ++i) {
            this.digitImages[i] = Image.createImage(GameConstants.digitWidth, GameConstants.digitHeight);
            Graphics graphics = this.digitImages[i].getGraphics();
            graphics.setColor(12837600);
            graphics.fillRect(0, 0, GameConstants.digitWidth, GameConstants.digitHeight);
            // Digit frames are shifted by one. With 10-pixel digits, for example, entry 3 is drawn
            // from x = -(3 + 1) × 10 = -40, and entry 10 from x = 0.
            graphics.drawImage(digitStrip, -(i == 10?0:i + 1) * GameConstants.digitWidth, 0, 20);
         }

         Image smallDigitStrip = resources[10];

         for(int i = 0; i < 10; ++i) {
            this.smallDigitImages[i] = Image.createImage(7, 11);
            Graphics graphics = this.smallDigitImages[i].getGraphics();
            graphics.setColor(12837600);
            graphics.fillRect(0, 0, 7, 11);
            graphics.drawImage(smallDigitStrip, -i * 7, 0, 20);
         }

         for(int side = 0; side < 2; ++side) {
            // Side 0 takes its strip from slot 11 and side 1 from slot 1; both are cut into seven
            // pieceSize frames.
            Image pieceStrip = resources[side == 0?11:1];

            for(int piece = 0; piece < 7; ++piece) {
               this.pieceImages[side][piece] = Image.createImage(GameConstants.pieceSize, GameConstants.pieceSize);
               Graphics graphics = this.pieceImages[side][piece].getGraphics();
               graphics.setColor(15719300);
               graphics.fillRect(0, 0, GameConstants.pieceSize, GameConstants.pieceSize);
               graphics.drawImage(pieceStrip, -piece * GameConstants.pieceSize, 0, 20);
            }

            this.flagImages[side] = Image.createImage(GameConstants.pieceSize, GameConstants.pieceSize);
            Graphics graphics = this.flagImages[side].getGraphics();
            graphics.setColor(12837600);
            graphics.fillRect(0, 0, GameConstants.pieceSize, GameConstants.pieceSize);
            // The flag image reuses strip frame 3 of the same side's piece strip, drawn at x = -3
            // × pieceSize, but over the background colour instead of the piece colour.
            graphics.drawImage(pieceStrip, -3 * GameConstants.pieceSize, 0, 20);
         }

         if(GameConstants.smallPieces) {
            for(int side = 0; side < 2; ++side) {
               Image pieceStrip = resources[side == 0?13:14];

               for(int piece = 0; piece < 7; ++piece) {
                  this.smallPieceImages[side][piece] = Image.createImage(12, 12);
                  Graphics graphics = this.smallPieceImages[side][piece].getGraphics();
                  graphics.setColor(15719300);
                  graphics.fillRect(0, 0, 12, 12);
                  graphics.drawImage(pieceStrip, -piece * 12, 0, 20);
               }
            }
         }

         this.buttons = new MenuButton[6];
         this.timerIcon = resources[12];
         this.boardIcon = resources[3];
         this.markIcon = resources[6];
         this.selectIcon = resources[7];
         // splitFrames cuts the toolbar sheet at toolbarIconWidth × toolbarIconHeight into a
         // 6-by-2 grid. Button i later takes entries [i][0] and [i][1] as its first two images.
         this.buttonImages = Globals.splitFrames(resources[5], GameConstants.toolbarIconWidth, GameConstants.toolbarIconHeight, 6, 2);
      } catch (Exception e) {
         // images that fail to load are left unset
      }

      this.overlay = new OverlayLayer(this);
      Bounds bounds = new Bounds(0, 0);
      bounds.setBounds(0, 0, 240, 320);
      this.scene = new SpriteScene(bounds);
      this.scene.autoClose = false;
      this.scene.setListener(this);

      // toolbar buttons share the bottom row evenly
      for(int i = 0; i < this.buttons.length; ++i) {
         // With six buttons, each is 240 / 6 = 40 pixels wide, so button 5 starts at x = 200 and
         // the row fills the full width.
         bounds.x = i * (240 / this.buttons.length);
         bounds.y = 320 - GameConstants.toolbarHeight;
         bounds.width = 240 / this.buttons.length;
         bounds.height = GameConstants.toolbarHeight;
         this.buttons[i] = new MenuButton(bounds);
         this.buttons[i].setImages(this.buttonImages[i][0], this.buttonImages[i][1], null, null);
         this.scene.add(this.buttons[i]);
      }

      ((KeyCodes)this.scene).visible = false;
      // The toolbar is hidden before it is added to the overlay, so the table first appears
      // without it; toggleMenu shows it.
      this.overlay.add(this.scene);
   }

   /**
    * Clears per-table UI and permission state and reinitialises the board and both players. It
    * reads roomInfo, so startGame stores roomInfo first. localOnly becomes true in mode-1 rooms
    * and in full rooms.
    */
   private final void resetRound() {
      this.chatAlert = false;
      this.skipLobby = false;
      this.waitingReply = false;
      this.undoAllowed = true;
      this.newGameAllowed = true;
      this.drawAllowed = true;
      this.loadingHistory = true;
      this.exitPending = false;
      this.board.reset();
      this.players[0].initState();
      this.players[1].initState();
      this.localOnly = this.roomInfo.mode == 1 || this.isFullRoom();
      this.resignPending = false;
   }

   /**
    * Maps a 0-based wire seat to a panel slot relative to the local seat; in a full room the local
    * seat number is first reduced by 2. Example: with local seat 1 (or 3 in a full room), seat 1
    * gives (1 + 2 - 1) % 2 = 0 → players[0] and seat 0 gives players[1]. The +2 keeps the dividend
    * non-negative for seats 0 and 1.
    */
   public final Player currentPlayer(int seat) {
      return this.players[(seat + 2 - (this.roomInfo.seat - (this.isFullRoom()?2:0))) % 2];
   }

   /**
    * Compares names without regard to case and returns null when neither player matches; several
    * handlers return false on that null.
    */
   public final Player findPlayerByName(String name) {
      for(int i = 0; i < 2; ++i) {
         if(name.toUpperCase().equals(this.players[i].name.toUpperCase())) {
            return this.players[i];
         }
      }

      return null;
   }

   /**
    * Room seats 2 and above mark a full room. isFullRoom keeps such a room from moving pieces,
    * opening the command list and sending results, resigns and timeouts.
    */
   public final boolean isFullRoom() {
      return this.roomInfo.seat >= 2;
   }

   /**
    * Order matters here. Both players are rebuilt first, then roomInfo is stored, because
    * resetRound calls initState on the new players and reads roomInfo. The canvas registers itself
    * as session.canvas before startRound applies the table packet.
    */
   public final boolean startGame(RoomInfo roomInfo) {
      this.optionsOpen = false;
      this.pendingTicks = 0L;
      this.lastTickTime = 0L;
      this.players[1] = null;
      this.players[0] = null;
      this.players[0] = new Player(0, this, this.board, GameConstants.localPanelX, GameConstants.localPanelY, this.selectedImages, this.flagImages, this.pieceImages, this.boardIcon, this.timerIcon, this.digitImages, this.smallDigitImages, this.markIcon);
      this.players[1] = new Player(1, this, this.board, GameConstants.remotePanelX, GameConstants.remotePanelY, this.selectedImages, this.flagImages, this.pieceImages, this.boardIcon, this.timerIcon, this.digitImages, this.smallDigitImages, this.markIcon);
      this.menuOpen = false;
      this.previousDisplayable = this.display.getCurrent();
      this.roomInfo = roomInfo;
      this.resetRound();
      ((KeyCodes)this.scene).visible = false;
      this.menuActive = false;
      this.session.canvas = this;
      return this.startRound(this.roomInfo);
   }

   /**
    * Called from applyRound. Ordinary rooms show the board straight away and clear loadingHistory;
    * mode-1 and full rooms keep it set until handleTableState shows the board.
    */
   public final void onSessionStart() {
      this.chatReady = true;
      if(Globals.settings.chatEnabled && this.chatPanel == null) {
         this.chatPanel = new ChatPanel(this, Globals.app.display, this.session);
      }

      if(!this.isFullRoom() && this.roomInfo.mode != 1 && !this.skipLobby) {
         this.loadingHistory = false;
         this.showBoard();
      }

   }

   public final void showBoard() {
      this.display.setCurrent(this);
   }

   /**
    * Looks the 20-byte key up in the session user list and maps the record's position through
    * currentPlayer. Returns null when the key is unknown.
    */
   public final Player findPlayerByKey(byte[] key) {
      return this.findRecordByKey(key) != null?this.currentPlayer(this.findRecordByKey(key).position):null;
   }

   public final PlayerRecord findRecordByKey(byte[] key) {
      // Returns the session's record for the key, or null when the session has none.
      return this.session.findUser(key) != null?this.session.findUser(key):null;
   }

   public final void exitGame() {
      this.session.leaveTable();
      System.gc();
   }

   /**
    * True once the board history holds at least one move; several menu entries and the exit prompt
    * depend on it.
    */
   public final boolean hasMoves() {
      return this.board.history.size() > 0;
   }

   /**
    * Sends the start (seat) packet once per game. moveSendable is cleared before sending and only
    * beginPlay sets it again, so later calls return false without sending. Scores are passed red
    * first, where red is whichever panel index holds colour 0.
    */
   public final boolean raiseHand(int color) {
      if(!this.moveSendable) {
         return false;
      } else {
         this.moveSendable = false;
         this.sendStart(color, this.players[0].name.getBytes(), this.players[0].timeLeft, this.players[0].timeUsed, this.players[this.players[0].color == 0?0:1].count, this.players[this.players[0].color == 0?1:0].count);
         return true;
      }
   }

   /**
    * Type 1 marks a final result. It clears waitingReply; in a non-local room it then shows an
    * alert and refuses any request still awaiting an answer, and in a local room it only sets
    * exitPending. Other types show a notice in non-local rooms and nothing while localOnly.
    */
   public final void showDialog(String text, int type) {
      boolean isFinal = false;
      if(type == 1) {
         this.waitingReply = false;
         isFinal = true;
      }

      if(this.localOnly && isFinal) {
         this.exitPending = true;
      }

      if(!this.localOnly) {
         if(isFinal) {
            MessageBox box = new MessageBox();
            box.alert("信息", text, this);
            this.declinePendingRequests();
            return;
         }

         MessageBox box = new MessageBox();
         box.notice("提示", text);
      }

   }

   /**
    * The id 814 comes back through onDialogResult, which returns to this canvas on result 31.
    */
   private final void showHelp() {
      MessageBox box = new MessageBox();
      box.showText("帮助", GameConstants.helpText, this, 814, "返回", 1);
   }

   /**
    * Copies the live settings into the staged fields so the settings screen opens with the current
    * values. Nothing is saved until the screen is confirmed in keyPressed.
    */
   private final void showSettings() {
      this.optionsOpen = true;
      this.soundEnabled = MenuScreen.soundOn;
      this.chatDisabled = !Globals.settings.chatEnabled;
      this.autoAdvance = Globals.settings.autoRaise;
      this.repaint();
   }

   /**
    * Drawn only while a reply or the history is awaited. The box is 12 pixels wider than the text
    * and centred horizontally at y = 146, and the previous colour is restored afterwards; for a
    * 100-pixel message, x = (240 - 100 - 12) / 2 = 64.
    */
   private final void drawWaitingHint(Graphics graphics) {
      if(this.waitingReply || this.loadingHistory) {
         int color = graphics.getColor();
         graphics.setColor(9069568);
         String text = this.loadingHistory?"正在接收历史数据...":"等待对方应答...";
         int width = Environment.font.stringWidth(text);
         int x = (240 - width - 12) / 2;
         graphics.fillRect(x, 146, width + 12, Environment.fontHeight + 6);
         graphics.setColor(16777215);
         graphics.drawString(text, x + 6, 148, 20);
         graphics.setColor(color);
      }

   }

   /**
    * Runs whenever the canvas becomes visible again, so chat counts as closed from then on and new
    * messages raise the unread marker.
    */
   public final void showNotify() {
      this.chatVisible = false;
   }

   /**
    * Event 1 is an incoming chat message; the unread marker is set only when the chat panel is not
    * on screen. Event 2 returns to returnDisplayable, if there is one, and clears it.
    */
   public final void onChatEvent(int event) {
      switch(event) {
      case 1:
         if(!this.chatVisible) {
            this.chatAlert = true;
         }

         this.repaintChatIcon();
         break;
      case 2:
         this.chatVisible = false;
         if(null != this.returnDisplayable) {
            this.display.setCurrent(this.returnDisplayable);
         }

         this.returnDisplayable = null;
         return;
      default:
         break;
      }
   }

   /**
    * Picks icon frame 2 when chat is disabled; otherwise frame 1 for unread messages and frame 0
    * when there are none.
    */
   private final void drawChatIcon(Graphics graphics) {
      graphics.drawImage(this.chatIcons[Globals.settings.chatEnabled?(this.chatAlert?1:0):2], GameConstants.chatIconX, GameConstants.chatIconY, 20);
   }

   /**
    * Repaints only a 20×17 strip at the icon's y and pushes it out at once; nothing is repainted
    * while localOnly.
    */
   private final void repaintChatIcon() {
      if(!this.localOnly) {
         this.repaint(1, GameConstants.chatIconY, 20, 17);
         this.serviceRepaints();
      }

   }

   /**
    * Returns true only when the panel was shown. If the session has not joined chat yet, it asks
    * the session to enable chat and returns false so the user can try again later. The panel is
    * created on first use.
    */
   public final boolean openChat() {
      if(!Globals.settings.chatEnabled) {
         MessageBox box = new MessageBox();
         box.notice("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
         return false;
      } else if(!this.session.chatJoined) {
         MessageBox box = new MessageBox();
         box.notice("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
         this.session.setChatEnabled(true);
         return false;
      } else {
         this.chatVisible = true;
         this.chatAlert = false;
         if(null == this.chatPanel) {
            this.chatPanel = new ChatPanel(this, Globals.app.display, this.session);
         }

         this.chatPanel.show(true);
         this.repaintChatIcon();
         return true;
      }
   }

   /**
    * Touch input counts only for a participant in a running game. When the board accepts the
    * touch, the cursor is pulsed if it is on, and the local player's timerTicks is set to 30.
    */
   public final void pointerReleased(int x, int y) {
      if(!this.isFullRoom() && this.inGame && this.board.handleTouch(x, y)) {
         if(this.players[0].cursorOn) {
            this.players[0].pulseCursor();
         }

         this.players[0].timerTicks = 30;
      }

   }

   /**
    * Flips only the staged value for the highlighted row, and does nothing outside the settings
    * screen.
    */
   public final void toggleSetting() {
      if(!this.optionsOpen) {
         return;
      }

      switch(this.optionIndex) {
      case 0:
         this.soundEnabled = !this.soundEnabled;
         this.repaint();
         return;
      case 1:
         this.chatDisabled = !this.chatDisabled;
         this.repaint();
         return;
      case 2:
         this.autoAdvance = !this.autoAdvance;
         this.repaint();
         break;
      default:
         break;
      }
   }

   /**
    * Input goes to the first of these that is active: the settings screen, the start-up hint, the
    * confirm dialog, the info dialog, and then the game itself (toolbar, command list or board).
    * Codes come from Globals.mapKey; -5 and 53 (digit 5) select, and digits 2, 4, 6 and 8 (50, 52,
    * 54, 56) act as directions.
    */
   public final void keyPressed(int keyCode) {
      int key = Globals.mapKey(keyCode);
      if(this.optionsOpen) {
         // On the settings screen, select toggles the row, right/down (or 6/8) move to the next
         // row and left/up (or 4/2) to the previous one; -6 or 1 saves, and -7 or 3 leaves without
         // saving.
         if(key != -5 && key != 53) {
            if(key != KeyCodes.keyRight && key != 54 && key != KeyCodes.keyDown && key != 56) {
               if(key != KeyCodes.keyLeft && key != 52 && key != KeyCodes.keyUp && key != 50) {
                  if(key != -6 && key != 49) {
                     if(key == -7 || key == 51) {
                        this.optionsOpen = false;
                        this.repaint();
                     }
                  } else {
                     // Saving applies the staged values. Switching chat back on tells the session
                     // only once it has started (chatReady); switching it off also clears the
                     // unread marker.
                     MenuScreen.soundOn = this.soundEnabled;
                     if(!this.chatDisabled) {
                        if(!Globals.settings.chatEnabled) {
                           Globals.settings.chatEnabled = true;
                           if(this.chatReady) {
                              this.session.setChatEnabled(true);
                           } else {
                              this.chatReady = true;
                           }
                        }
                     } else if(Globals.settings.chatEnabled) {
                        this.chatAlert = false;
                        Globals.settings.chatEnabled = false;
                        this.session.setChatEnabled(false);
                     }

                     Globals.settings.autoRaise = this.autoAdvance;
                     this.optionsOpen = false;
                     this.repaint();
                  }
               } else {
                  // Rows wrap around: with three options, previous from row 0 goes to row 2, and
                  // next from row 2 goes back to 0.
                  if(this.optionIndex <= 0) {
                     this.optionIndex = this.optionCount - 1;
                  } else {
                     --this.optionIndex;
                  }

                  this.repaint();
               }
            } else {
               if(this.optionIndex >= this.optionCount - 1) {
                  this.optionIndex = 0;
               } else {
                  ++this.optionIndex;
               }

               this.repaint();
            }
         } else {
            this.toggleSetting();
         }

      } else if(this.splashTicks > -1) {
         // Select dismisses the start-up hint early; every other key is ignored while the hint is
         // shown.
         if(key == -5 || key == 53) {
            this.splashTicks = -1;
            this.repaint();
         }

      } else if(this.confirmOpen) {
         // Left and right swap the highlighted button before select is checked, so a single key
         // can only do one or the other.
         if(this.confirmTwoButtons && (key == KeyCodes.keyLeft || key == KeyCodes.keyRight)) {
            Globals.keyTone(0);
            this.confirmYes = !this.confirmYes;
            this.repaint();
            this.serviceRepaints();
         }

         if(key == -5 || key == 53) {
            Globals.keyTone(0);
            // Acts on the stored command code with confirmYes as the answer; codes not listed,
            // such as the acknowledgements, only close the dialog.
            switch(this.confirmCommand) {
            case 100:
               this.exitGame();
               break;
            // A player with no moves cannot be undone, so the answer is forced to refuse. On
            // acceptance, the move is taken back, agreement is sent with the 1-based colour, the
            // local side loses the move flag, both panels go inactive, the board steps back, and
            // setActivePlayer makes that player active and sets activeSwitched for the reply
            // packet that follows.
            case 101: {
               Player player = this.currentPlayer(this.confirmTarget);
               if(player == null) {
                  break;
               }

               if(player.moves == 0) {
                  this.confirmYes = false;
               }

               if(this.confirmYes) {
                  player.undo();
                  this.sendUndoReply(player.color + 1, 1);
                  this.players[0].first = false;
                  this.players[0].setActive(false);
                  this.players[1].setActive(false);
                  this.undoLastMoves();
                  this.setActivePlayer(player);
               } else {
                  this.sendUndoReply(player.color + 1, 2);
               }
               break;
            }
            // Accepting a draw sends reply 1 with the requester's seat, then swaps colours and
            // ends the round locally.
            case 103: {
               Player player = this.currentPlayer(this.confirmTarget);
               if(player == null) {
                  break;
               }

               if(this.confirmYes) {
                  this.sendDrawReply(player.seat, 1);
                  this.swapSides();
                  this.endRound();
               } else {
                  this.sendDrawReply(player.seat, 2);
               }
               break;
            }
            // Resigning only sends the packet. waitingReply stays set, and resignPending hides the
            // leave prompt until the round ends.
            case 105:
               if(this.confirmYes) {
                  this.waitingReply = true;
                  this.sendResign(this.players[0].seat);
                  this.resignPending = true;
               }
               break;
            // Accepting a swap resets the board and swaps both colours. The local side gets the
            // cursor only if it is now red (colour 0), and both panels are redrawn and have their
            // turns reset.
            case 107:
               if(this.confirmYes) {
                  this.sendSwapReply(this.players[0].seat, 1);
                  this.board.reset();
                  this.swapSides();
                  this.players[0].cursorOn = this.players[0].color == 0;
                  this.players[0].redraw();
                  this.players[1].redraw();
                  this.players[0].resetTurn();
                  this.players[1].resetTurn();
               } else {
                  this.sendSwapReply(this.players[0].seat, 2);
               }
               break;
            // Agreeing sends reply 1 with the local colour, name, clock limits and scores, then
            // empties the move history; the board itself is not reset here.
            case 109:
               if(this.confirmYes) {
                  this.answerNewGame(1);
                  this.board.history.removeAllElements();
               } else {
                  this.answerNewGame(2);
               }
               break;
            // Cases 111, 115, 116 and 117 only send the local request and set waitingReply;
            // nothing else changes until the reply packet arrives.
            case 111:
               if(this.confirmYes) {
                  this.waitingReply = true;
                  this.sendNewGameRequest(this.players[0].seat + 1);
               }
               break;
            // 113 sends the exit packet with the flee flag, 114 without it, and both then leave
            // the table through exitGame.
            case 113:
               if(this.confirmYes) {
                  this.requestExit(true);
                  this.exitGame();
               }
               break;
            case 114:
               if(this.confirmYes) {
                  this.requestExit(false);
                  this.exitGame();
               }
               break;
            case 115:
               if(this.confirmYes) {
                  this.waitingReply = true;
                  this.sendUndoRequest(this.players[0].color + 1, this.players[0].seat + 1);
               }
               break;
            case 116:
               if(this.confirmYes) {
                  this.waitingReply = true;
                  this.sendSwapRequest(this.players[0].seat + 1);
               }
               break;
            case 117:
               if(this.confirmYes) {
                  this.waitingReply = true;
                  this.sendDrawRequest(this.players[0].seat + 1);
               }
               break;
            default:
               break;
            }

            // Select closes the dialog whatever the command, including refusals and
            // acknowledgement-only codes.
            this.confirmOpen = false;
            this.repaint();
            this.serviceRepaints();
         }

      } else if(this.infoOpen) {
         if(this.infoTwoButtons && (key == KeyCodes.keyLeft || key == KeyCodes.keyRight)) {
            this.infoYes = !this.infoYes;
            this.repaint();
            this.serviceRepaints();
            Globals.keyTone(0);
         }

         if(key == -5 || key == 53) {
            Globals.keyTone(0);
            switch(this.infoCommand) {
            case 100:
               this.exitGame();
               break;
            // The info slot repeats every confirm-slot action, with infoYes as the answer. A
            // change to one switch has to be made in the other as well, or the same request will
            // behave differently depending on which slot it landed in.
            case 101: {
               Player player = this.currentPlayer(this.infoTarget);
               if(player == null) {
                  break;
               }

               if(player.moves == 0) {
                  this.infoYes = false;
               }

               if(this.infoYes) {
                  player.undo();
                  this.sendUndoReply(player.color + 1, 1);
                  this.players[0].first = false;
                  this.players[0].setActive(false);
                  this.players[1].setActive(false);
                  this.undoLastMoves();
                  this.setActivePlayer(player);
               } else {
                  this.sendUndoReply(player.color + 1, 2);
               }
               break;
            }
            case 103: {
               Player player = this.currentPlayer(this.infoTarget);
               if(player == null) {
                  break;
               }

               if(this.infoYes) {
                  this.sendDrawReply(player.seat, 1);
                  this.swapSides();
                  this.endRound();
               } else {
                  this.sendDrawReply(player.seat, 2);
               }
               break;
            }
            case 105:
               if(this.infoYes) {
                  this.waitingReply = true;
                  this.sendResign(this.players[0].seat);
                  this.resignPending = true;
               }
               break;
            case 107:
               if(this.infoYes) {
                  this.sendSwapReply(this.players[0].seat, 1);
                  this.board.reset();
                  this.swapSides();
                  this.players[0].cursorOn = this.players[0].color == 0;
                  this.players[0].redraw();
                  this.players[1].redraw();
                  this.players[0].resetTurn();
                  this.players[1].resetTurn();
               } else {
                  this.sendSwapReply(this.players[0].seat, 2);
               }
               break;
            case 109:
               if(this.infoYes) {
                  this.answerNewGame(1);
                  this.board.history.removeAllElements();
               } else {
                  this.answerNewGame(2);
               }
               break;
            case 111:
               if(this.infoYes) {
                  this.waitingReply = true;
                  this.sendNewGameRequest(this.players[0].seat + 1);
               }
               break;
            case 113:
               if(this.infoYes) {
                  this.requestExit(true);
                  this.exitGame();
               }
               break;
            case 114:
               if(this.infoYes) {
                  this.requestExit(false);
                  this.exitGame();
               }
               break;
            case 115:
               if(this.infoYes) {
                  this.waitingReply = true;
                  this.sendUndoRequest(this.players[0].color + 1, this.players[0].seat + 1);
               }
               break;
            case 116:
               if(this.infoYes) {
                  this.waitingReply = true;
                  this.sendSwapRequest(this.players[0].seat + 1);
               }
               break;
            case 117:
               if(this.infoYes) {
                  this.waitingReply = true;
                  this.sendDrawRequest(this.players[0].seat + 1);
               }
               break;
            default:
               break;
            }

            this.infoOpen = false;
            this.repaint();
            this.serviceRepaints();
         }

      } else {
         // In-game input: a key tone plays, then -6 shows or hides the toolbar and -7 opens or
         // closes the command list.
         Globals.keyTone(1);
         if(key == -6) {
            this.toggleMenu();
         } else if(key == -7) {
            // The command list cannot be opened in a full room or while the toolbar has focus;
            // opening it also hides the toolbar.
            if(!this.isFullRoom() && !this.menuActive) {
               this.menuIndex = 0;
               this.menuOpen = !this.menuOpen;
               ((KeyCodes)this.scene).visible = false;
               this.menuActive = false;
               this.repaint();
               this.serviceRepaints();
            }
         } else {
            // While the toolbar is active, up (or 2) hides it again before any other handling.
            if(this.menuActive && (key == KeyCodes.keyUp || key == 50)) {
               this.toggleMenu();
               return;
            }

            if(this.menuOpen) {
               if(key == KeyCodes.keyUp || key == 50) {
                  // Up wraps from the first entry to menuItemCount - 1 and down wraps the other
                  // way; with eight entries, for example, up from 0 goes to 7.
                  this.menuIndex = this.menuIndex == 0?GameConstants.menuItemCount - 1:this.menuIndex - 1;
                  this.repaint();
                  this.serviceRepaints();
               } else if(key == KeyCodes.keyDown || key == 56) {
                  this.menuIndex = this.menuIndex == GameConstants.menuItemCount - 1?0:this.menuIndex + 1;
                  this.repaint();
                  this.serviceRepaints();
               } else if(key == -5 || key == 53) {
                  // Each entry first just closes the list while history is loading or a reply is
                  // awaited, then checks its own preconditions. A refusal shows a notice; an
                  // acceptance opens a yes/no dialog whose code is handled above.
                  switch(this.menuIndex) {
                  case 0:
                     if(this.loadingHistory) {
                        this.menuOpen = false;
                     } else if(this.waitingReply) {
                        this.menuOpen = false;
                     } else if(this.roomInfo.mode == 1 && !this.answered[0]) {
                        if(this.answered[1]) {
                           if(this.raiseHand(2 - this.players[1].color)) {
                              this.roomInfo.mode = 0;
                           }
                        } else {
                           this.showDialog("等待对方先开始游戏!", 2);
                        }

                        this.menuOpen = false;
                     } else if(!this.inGame) {
                        this.raiseHand(this.players[0].color + 1);
                        this.menuOpen = false;
                     } else if(this.hasMoves()) {
                        if(!this.newGameAllowed) {
                           this.showDialog("当前该项不能使用！", 2);
                           this.menuOpen = false;
                        } else {
                           if(this.infoOpen) {
                              this.dialogText = "您要重新开始一盘棋？";
                              this.confirmTwoButtons = true;
                              this.confirmOpen = true;
                              this.confirmYes = true;
                              this.confirmCommand = 111;
                              this.confirmTarget = -1;
                           } else {
                              this.infoText = "您要重新开始一盘棋？";
                              this.infoTwoButtons = true;
                              this.infoOpen = true;
                              this.infoCommand = 111;
                              this.infoYes = true;
                              this.infoTarget = -1;
                           }

                           this.repaint();
                           this.serviceRepaints();
                           this.menuOpen = false;
                        }
                     } else {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     }
                     break;
                  case 1:
                     if(this.loadingHistory) {
                        this.menuOpen = false;
                     } else if(this.waitingReply) {
                        this.menuOpen = false;
                     } else if(!this.inGame) {
                        this.showDialog("游戏没有开始，当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(!this.hasMoves()) {
                        this.showDialog("还没有开始下棋，当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(this.players[0].moves == 0) {
                        this.showDialog("当前您不能悔棋！", 2);
                        this.menuOpen = false;
                     } else if(!this.undoAllowed) {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else {
                        if(this.infoOpen) {
                           this.dialogText = "您确定要悔棋吗？";
                           this.confirmTwoButtons = true;
                           this.confirmOpen = true;
                           this.confirmCommand = 115;
                           this.confirmYes = true;
                           this.confirmTarget = -1;
                        } else {
                           this.infoText = "您确定要悔棋吗？";
                           this.infoTwoButtons = true;
                           this.infoOpen = true;
                           this.infoCommand = 115;
                           this.infoYes = true;
                           this.infoTarget = -1;
                        }

                        this.repaint();
                        this.serviceRepaints();
                        this.menuOpen = false;
                     }
                     break;
                  case 2:
                     if(this.loadingHistory) {
                        this.menuOpen = false;
                     } else if(this.waitingReply) {
                        this.menuOpen = false;
                     } else if(!this.inGame) {
                        this.showDialog("游戏没有开始，当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(this.hasMoves()) {
                        if(this.infoOpen) {
                           this.dialogText = "您真的认输了？";
                           this.confirmTwoButtons = true;
                           this.confirmOpen = true;
                           this.confirmCommand = 105;
                           this.confirmTarget = -1;
                           this.confirmYes = false;
                        } else {
                           this.infoText = "您真的认输了？";
                           this.infoTwoButtons = true;
                           this.infoOpen = true;
                           this.infoCommand = 105;
                           this.infoYes = false;
                           this.infoTarget = -1;
                        }

                        this.repaint();
                        this.serviceRepaints();
                        this.menuOpen = false;
                     } else {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     }
                     break;
                  case 3:
                     if(this.loadingHistory) {
                        this.menuOpen = false;
                     } else if(this.waitingReply) {
                        this.menuOpen = false;
                     } else if(!this.inGame) {
                        this.showDialog("游戏没有开始，当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(!this.hasMoves()) {
                        this.showDialog("还没有开始下棋，当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(!this.drawAllowed) {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else {
                        if(this.infoOpen) {
                           this.dialogText = "您要和棋吗？";
                           this.confirmTwoButtons = true;
                           this.confirmOpen = true;
                           this.confirmCommand = 117;
                           this.confirmTarget = -1;
                           this.confirmYes = true;
                        } else {
                           this.infoText = "您要和棋吗？";
                           this.infoTwoButtons = true;
                           this.infoOpen = true;
                           this.infoCommand = 117;
                           this.infoTarget = -1;
                           this.infoYes = true;
                        }

                        this.repaint();
                        this.serviceRepaints();
                        this.menuOpen = false;
                     }
                     break;
                  case 4:
                     if(this.loadingHistory) {
                        this.menuOpen = false;
                     } else if(this.waitingReply) {
                        this.menuOpen = false;
                     } else if(!this.inGame) {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else if(this.swapAllowed || this.hasMoves()) {
                        this.showDialog("现在已经下过棋，不能交换颜色！", 2);
                        this.menuOpen = false;
                     } else if(this.players[0].color == 1) {
                        this.showDialog("当前该项不能使用！", 2);
                        this.menuOpen = false;
                     } else {
                        if(this.infoOpen) {
                           this.dialogText = "您要交换颜色吗？";
                           this.confirmTwoButtons = true;
                           this.confirmOpen = true;
                           this.confirmCommand = 116;
                           this.confirmYes = true;
                           this.confirmTarget = -1;
                        } else {
                           this.infoText = "您要交换颜色吗？";
                           this.infoTwoButtons = true;
                           this.infoOpen = true;
                           this.infoCommand = 116;
                           this.infoYes = true;
                           this.infoTarget = -1;
                        }

                        this.repaint();
                        this.serviceRepaints();
                        this.menuOpen = false;
                     }
                     break;
                  case 5:
                     this.openChat();
                     this.menuOpen = false;
                     break;
                  // The two player-info entries leave the command list open.
                  case 6:
                     this.showPlayerInfo(this.players[1].name, true);
                     break;
                  case 7:
                     this.showPlayerInfo(this.players[0].name, false);
                     break;
                  default:
                     break;
                  }

                  this.repaint();
                  this.serviceRepaints();
               } else if(key == 48) {
                  this.restartBoard();
               }
            } else if(this.menuActive) {
               // Toolbar shortcuts: # toggles chat, * toggles sound, 3 opens chat, 9 presses the
               // help button, and 0 restarts outside full rooms; any other key goes to the
               // overlay.
               if(key == 35) {
                  this.toggleChat();
               } else if(key == 42) {
                  MenuScreen.soundOn = !MenuScreen.soundOn;
               } else if(key == 51) {
                  this.openChat();
               } else if(key == 57) {
                  this.onCommand(this.buttons[4], 1001);
               } else if(key == 48) {
                  if(this.isFullRoom()) {
                     return;
                  }

                  this.restartBoard();
               } else {
                  this.overlay.handleKey(key);
               }
            } else {
               // With no menu open, digit keys are turned into the matching arrow codes before
               // they reach the player.
               switch(key) {
               case 50:
                  key = KeyCodes.keyUp;
                  break;
               case 52:
                  key = KeyCodes.keyLeft;
                  break;
               case 54:
                  key = KeyCodes.keyRight;
                  break;
               case 56:
                  key = KeyCodes.keyDown;
                  break;
               default:
                  break;
               }

               // When the local side has the move, the first key only switches the cursor on and
               // pulses it, and later keys go to Player.handleKey. When it does not have the move,
               // keys still switch the cursor on and are passed along.
               if(!this.isFullRoom() && this.inGame && this.players[0].first) {
                  if(this.players[0].cursorOn) {
                     this.players[0].handleKey(key);
                  } else {
                     this.players[0].cursorOn = true;
                     this.players[0].pulseCursor();
                  }
               } else if(!this.isFullRoom() && this.inGame) {
                  this.players[0].cursorOn = true;
                  this.players[0].handleKey(key);
               } else if(key == 35) {
                  this.toggleChat();
               } else if(key == 42) {
                  MenuScreen.soundOn = !MenuScreen.soundOn;
               } else if(key == 51) {
                  this.openChat();
               } else if(key == 57) {
                  this.onCommand(this.buttons[4], 1001);
               } else if(key == 48) {
                  if(this.isFullRoom()) {
                     return;
                  }

                  this.restartBoard();
               }
            }
         }

      }
   }

   /**
    * Marks the scene dirty, flips its visibility and keeps menuActive in step. Showing the toolbar
    * focuses button 0 and closes the command list, so this path never leaves both menus open.
    */
   public final void toggleMenu() {
      ((KeyCodes)this.scene).dirty = true;
      ((KeyCodes)this.scene).visible = !((KeyCodes)this.scene).visible;
      if(((KeyCodes)this.scene).visible) {
         this.scene.open();
         this.scene.setFocus(this.buttons[0]);
         this.menuActive = true;
         this.menuOpen = false;
      } else {
         this.scene.close();
         this.menuActive = false;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * The settings screen replaces the whole table view. Otherwise layers are painted back to
    * front: background, chat icon, player panels, board, waiting banner, toolbar overlay, soft-key
    * labels, command list, dialog and the start-up hint, so later layers cover earlier ones.
    */
   public final void paint(Graphics graphics) {
      if(this.optionsOpen) {
         Globals.drawBackground(graphics);
         graphics.setColor(0);
         Globals.drawTitle(graphics, "游戏设置");
         Globals.drawCheckbox(graphics, "声音提示开", this.soundEnabled, this.optionCheckX[0], this.optionY[0], 1);
         Globals.drawCheckbox(graphics, "禁用聊天室", this.chatDisabled, this.optionCheckX[1], this.optionY[1], 1);
         Globals.drawCheckbox(graphics, "匹配后自动举手", this.autoAdvance, this.optionCheckX[2], this.optionY[2], 1);
         // Selection box for the highlighted row: 2 pixels up and left of its checkbox, 236 pixels
         // wide and one row high.
         Globals.drawSelection(graphics, this.optionCheckX[this.optionIndex] - 2, this.optionY[this.optionIndex] - 2, 236, Environment.rowHeight);
         // Soft-button labels sit buttonOffset above the bottom edge: save at x = 2 and back at x
         // = 178, each 60 pixels wide.
         Globals.drawSoftButton(graphics, "确定", 2, 320 - this.buttonOffset, 60, Environment.rowHeight - (Environment.rowHeight - Environment.fontHeight >> 1));
         Globals.drawSoftButton(graphics, "返回", 178, 320 - this.buttonOffset, 60, Environment.rowHeight - (Environment.rowHeight - Environment.fontHeight >> 1));
         return;
      }

      graphics.setColor(12837600);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setFont(Environment.font);
      this.drawChatIcon(graphics);
      graphics.setColor(0);

      for(int i = 0; i < 2; ++i) {
         this.players[i].paint(graphics);
      }

      this.board.paintBoard(graphics);
      this.drawWaitingHint(graphics);
      if(this.overlay != null) {
         this.overlay.draw(graphics);
      }

      if(!this.menuActive) {
         // Soft-key labels are cut from boardBackground, the left one from x 0 and the right one
         // from x softKeyWidth. The right label is left out while watching, and both are hidden
         // while the toolbar has focus.
         Globals.drawRegion(1, 320 - GameConstants.softKeyHeight, GameConstants.softKeyWidth, GameConstants.softKeyHeight, this.boardBackground, 0, 0, graphics, true);
         if(!this.session.watching) {
            Globals.drawRegion(240 - GameConstants.softKeyWidth - 1, 320 - GameConstants.softKeyHeight, GameConstants.softKeyWidth, GameConstants.softKeyHeight, this.boardBackground, GameConstants.softKeyWidth, 0, graphics, true);
         } else if(!this.session.watching && GameConstants.smallPieces) {
            Globals.drawRegion(240 - GameConstants.softKeyWidth - 1, 320 - GameConstants.softKeyHeight, GameConstants.softKeyWidth, GameConstants.softKeyHeight, this.boardBackground, 0, 0, graphics, true);
         }
      }

      if(this.menuOpen) {
         // Each command row is drawn from its own column in selectIcon's top row; the selected row
         // is then redrawn from the second row of the same column as a highlight.
         for(int i = 0; i < GameConstants.menuItemCount; ++i) {
            Globals.drawRegion(GameConstants.menuX, GameConstants.menuY + i * GameConstants.menuItemHeight, GameConstants.menuItemWidth, GameConstants.menuItemHeight, this.selectIcon, i * GameConstants.menuItemWidth, 0, graphics, true);
         }

         Globals.drawRegion(GameConstants.menuX, GameConstants.menuY + this.menuIndex * GameConstants.menuItemHeight, GameConstants.menuItemWidth, GameConstants.menuItemHeight, this.selectIcon, this.menuIndex * GameConstants.menuItemWidth, GameConstants.menuItemHeight, graphics, true);
      }

      if(this.confirmOpen || this.infoOpen) {
         this.drawDialog(graphics);
      }

      if(this.splashTicks > -1) {
         Globals.drawHint(graphics, "[左软键]调出游戏菜单,[右软键]调出指令菜单.", 216);
      }

   }

   /**
    * Replies to a new-game request with the local name, the local 1-based colour and the current
    * red and black scores; sendNewGameAnswer adds the clock limits from clockTimes.
    */
   public final boolean answerNewGame(int reply) {
      return this.sendNewGameAnswer(reply, this.players[0].color + 1, this.players[0].name.getBytes(), this.players[0].timeLeft, this.players[0].timeUsed, this.players[this.players[0].color == 0?0:1].count, this.players[this.players[0].color == 0?1:0].count);
   }

   /**
    * Calls undo on the last recorded move; when that returns false, the move before it is undone
    * instead. An empty history leaves everything unchanged.
    */
   public final void undoLastMoves() {
      if(this.board.history.size() > 0 && !((Move)this.board.history.lastElement()).undo()) {
         ((Move)this.board.history.elementAt(this.board.history.size() - 2)).undo();
      }

   }

   /**
    * Toolbar callback; type 1002 is ignored. The exit button (5) asks for confirmation with no
    * preselected: a plain leave (114) in a full room, nothing while a resign is pending, the flee
    * warning (113) during a game with moves, and a plain leave otherwise.
    */
   public final void onCommand(Object source, int type) {
      if(1002 == type) {
         return;
      }

      if(source instanceof MenuButton) {
         if(source == this.buttons[5]) {
            if(this.isFullRoom()) {
               if(this.infoOpen) {
                  this.dialogText = "你真的要离开吗？";
                  this.confirmTwoButtons = true;
                  this.confirmOpen = true;
                  this.confirmCommand = 114;
                  this.confirmTarget = -1;
                  this.confirmYes = false;
               } else {
                  this.infoText = "你真的要离开吗？";
                  this.infoTwoButtons = true;
                  this.infoOpen = true;
                  this.infoCommand = 114;
                  this.infoTarget = -1;
                  this.infoYes = false;
               }

               this.repaint();
               this.serviceRepaints();
            } else if(!this.resignPending) {
               if(this.inGame && this.hasMoves()) {
                  if(this.infoOpen) {
                     this.dialogText = "你愿意逃跑并被扣分吗？如果你愿意请现在退出！";
                     this.confirmTwoButtons = true;
                     this.confirmOpen = true;
                     this.confirmCommand = 113;
                     this.confirmTarget = -1;
                     this.confirmYes = false;
                  } else {
                     this.infoText = "你愿意逃跑并被扣分吗？如果你愿意请现在退出！";
                     this.infoTwoButtons = true;
                     this.infoOpen = true;
                     this.infoCommand = 113;
                     this.infoTarget = -1;
                     this.infoYes = false;
                  }

                  this.repaint();
                  this.serviceRepaints();
               } else {
                  if(this.infoOpen) {
                     this.dialogText = "你真的要离开吗？";
                     this.confirmTwoButtons = true;
                     this.confirmOpen = true;
                     this.confirmCommand = 114;
                     this.confirmTarget = -1;
                     this.confirmYes = false;
                  } else {
                     this.infoText = "你真的要离开吗？";
                     this.infoTwoButtons = true;
                     this.infoOpen = true;
                     this.infoCommand = 114;
                     this.infoTarget = -1;
                     this.infoYes = false;
                  }

                  this.repaint();
                  this.serviceRepaints();
               }
            }
         } else if(source == this.buttons[2]) {
            this.showSettings();
         } else if(source == this.buttons[3]) {
            this.session.showUserList(false);
         } else if(source == this.buttons[1]) {
            this.openChat();
         } else if(source == this.buttons[4]) {
            this.showHelp();
         } else if(source == this.buttons[0]) {
            this.toggleMenu();
         }
      }

   }

   public final void onEvent(Object source, boolean state) {
   }

   /**
    * Builds the profile text for every user whose account matches, one MessageBox per match. The
    * drop value is divided by 100 before printing, so 250 shows as 2%; client type 11 is shown as
    * a phone user and anything else as a PC user.
    */
   public final void showPlayerInfo(String account, boolean opponent) {
      for(int i = 0; i < this.session.users.length; ++i) {
         if(this.session.users[i].account.equals(account)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(opponent?"对方：":"自己：").append(this.session.users[i].account).append("\n");
            buffer.append("昵称：").append(this.session.users[i].nickname).append("\n");
            buffer.append("类型：").append(this.session.users[i].clientType == 11?"手机用户":"PC机用户").append("\n");
            buffer.append("级别：").append(this.session.users[i].level).append("\n");
            buffer.append("积分：").append(this.session.users[i].points).append("\n");
            buffer.append("局数：").append(this.session.users[i].gameCount()).append("\n");
            buffer.append("断线：").append(this.session.users[i].dropRate / 100).append("％\n");
            buffer.append("胜率：").append(this.session.users[i].winRate()).append("％\n");
            MessageBox box = new MessageBox();
            box.info("", buffer.toString());
         }
      }

   }

   /**
    * visible tells whether chat still counts as open, and a true value clears the unread marker.
    * The saved screen, if any, is then restored and cleared.
    */
   public final void onChatClosed(boolean visible) {
      this.chatVisible = visible;
      if(visible) {
         this.chatAlert = false;
      }

      if(null != this.returnDisplayable) {
         Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
      }

      this.returnDisplayable = null;
   }

   /**
    * Makes the same decision as command-list entry 0 and backs the 0 shortcut. It raises the hand
    * in an unanswered mode-1 room or outside a game, offers a new game when moves exist and new
    * games are allowed, and otherwise shows the not-available notice. It does nothing while a
    * reply or the history is awaited.
    */
   public final void restartBoard() {
      if(!this.waitingReply && !this.loadingHistory) {
         if(this.roomInfo.mode == 1 && !this.answered[0]) {
            if(this.answered[1]) {
               if(this.raiseHand(2 - this.players[1].color)) {
                  this.roomInfo.mode = 0;
                  return;
               }
            } else {
               this.showDialog("等待对方先开始游戏！", 2);
            }

            return;
         }

         if(!this.inGame) {
            this.raiseHand(this.players[0].color + 1);
            this.repaint();
            this.serviceRepaints();
            return;
         }

         if(this.hasMoves()) {
            if(!this.newGameAllowed) {
               this.showDialog("当前该项不能使用！", 2);
               return;
            }

            if(this.infoOpen) {
               this.dialogText = "您要重新开始一盘棋？";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 111;
               this.confirmTarget = -1;
               this.confirmYes = true;
            } else {
               this.infoText = "您要重新开始一盘棋？";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 111;
               this.infoTarget = -1;
               this.infoYes = true;
            }

            this.repaint();
            this.serviceRepaints();
            return;
         }

         this.showDialog("当前该项不能使用！", 2);
      }
   }

   /**
    * Flips the live chat setting directly, unlike the settings screen. Switching chat on before
    * the session has started only sets chatReady.
    */
   public final void toggleChat() {
      Globals.settings.chatEnabled = !Globals.settings.chatEnabled;
      if(Globals.settings.chatEnabled) {
         if(this.chatReady) {
            this.session.setChatEnabled(true);
         } else {
            this.chatReady = true;
         }
      } else {
         this.chatAlert = false;
         this.session.setChatEnabled(false);
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Returns false, after only resetFlags, when there is no connection or no table packet yet.
    * Otherwise applyRound runs first, then the connection is resumed, both dialog slots are
    * closed, and the hint countdown starts unless the user is watching or hints are off.
    */
   public final boolean startRound(RoomInfo roomInfo) {
      this.resetFlags();
      if(this.session.connection == null) {
         return false;
      } else {
         Packet packet = this.session.tablePacket;
         if(packet == null) {
            return false;
         } else {
            boolean result = this.applyRound(packet);
            this.session.connection.resume();
            this.infoOpen = false;
            this.confirmOpen = false;
            if(!this.session.watching && !this.session.hintDisabled) {
               this.splashTicks = this.splashStart;
            } else {
               this.splashTicks = -1;
            }

            return result;
         }
      }
   }

   /**
    * Sets roundReady first so dispatchPacket accepts table packets from now on, then fills both
    * player slots from the session user list, loads the clock settings and starts play through
    * onSessionStart and beginPlay.
    */
   private final boolean applyRound(Packet packet) {
      this.roundReady = true;
      this.session.connection.beginTable();
      if(this.isFullRoom() || this.roomInfo.mode == 1) {
         this.previousDisplayable = this.display.getCurrent();
      }

      int count = this.session.users.length;

      for(int i = 0; i < count; ++i) {
         // Each user record heads a chain of watcher records linked through next.
         PlayerRecord watcher = this.session.users[i].next;
         // When watching, slot 0 becomes the seated user whose chain contains the session account,
         // and any other user at seat 0 or 1 goes to slot 1. When playing, the user's own record
         // goes to slot 0 and the other seated one to slot 1. In both cases colour starts equal to
         // seat.
         if(this.session.watching) {
            boolean self = false;

            for(; watcher != null; watcher = watcher.next) {
               if(watcher.account.equals(this.session.account)) {
                  self = true;
                  this.players[0].name = this.session.users[i].account;
                  this.players[0].human = this.session.users[i].status == 0;
                  this.players[0].seat = this.session.users[i].seat;
                  this.players[0].color = this.session.users[i].seat;
                  this.players[0].top = GameConstants.localTop;
               }
            }

            if(!self && this.session.users[i].seat < 2) {
               this.players[1].name = this.session.users[i].account;
               this.players[1].human = this.session.users[i].status == 0;
               this.players[1].seat = this.session.users[i].seat;
               this.players[1].color = this.session.users[i].seat;
               this.players[1].top = GameConstants.remoteTop;
            }
         } else if(this.session.users[i].account.equals(this.session.account)) {
            this.players[0].name = this.session.users[i].account;
            this.players[0].human = this.session.users[i].status == 0;
            this.players[0].seat = this.session.users[i].seat;
            this.players[0].color = this.session.users[i].seat;
            this.players[0].top = GameConstants.localTop;
         } else if(this.session.users[i].seat < 2) {
            this.players[1].name = this.session.users[i].account;
            this.players[1].human = this.session.users[i].status == 0;
            this.players[1].seat = this.session.users[i].seat;
            this.players[1].color = this.session.users[i].seat;
            this.players[1].top = GameConstants.remoteTop;
         }
      }

      // Byte 20 holds the length of a space-separated clock string that starts at byte 24; a zero
      // length leaves clockTimes untouched.
      int clockLength = packet.getInt(20);
      if(0 != clockLength) {
         this.parseClock(packet.data, 24, clockLength);
      }

      // A missing game time limit defaults to 600 seconds, i.e. 10 minutes, and both players get
      // the same limit.
      this.clockTimes[1] = this.clockTimes[1] == 0?600:this.clockTimes[1];
      this.players[0].setSeat(this.players[0].seat);
      this.players[1].setSeat(this.players[1].seat);
      this.players[0].setTimeLimit(this.clockTimes[1]);
      this.players[1].setTimeLimit(this.clockTimes[1]);
      this.players[0].first = this.players[0].color == 0;
      this.onSessionStart();
      this.beginPlay(true);
      return true;
   }

   /**
    * Reads seven integers in order into clockTimes, skipping spaces before each one; a missing
    * token stores 0. A token that is not a number throws NumberFormatException out of applyRound.
    */
   private final void parseClock(byte[] data, int offset, int length) {
      for(int i = 0; i < 7; ++i) {
         int pos = offset;
         int end = offset + length;

         while(pos < end && data[offset] == 32) {
            ++offset;
            ++pos;
         }

         String token = this.readToken(data, offset, (byte)32, (byte)0);
         if(null != token) {
            offset += token.length();
         }

         this.clockTimes[i] = null == token?0:Integer.parseInt(token);
      }

   }

   /**
    * Scans from offset to the first separator or terminator byte and returns the trimmed text
    * before it, or null when nothing lies in between. A separator or terminator must follow offset
    * within the array.
    */
   private final String readToken(byte[] data, int offset, byte separator, byte terminator) {
      int start = offset;

      while(data[offset] != separator && data[offset] != terminator) {
         ++offset;
      }

      return offset - start == 0?null:(new String(data, start, offset - start)).trim();
   }

   /**
    * Opens a fresh game. Every request flag and permission is reset, new games are allowed as
    * given, and the local clock is reset. The local cursor is on only when the local side is red,
    * red becomes the active player, and the move history is emptied.
    */
   private final void beginPlay(boolean newGameAllowed) {
      this.inGame = true;
      this.swapAllowed = false;
      this.moveSendable = true;
      this.drawRequested = false;
      this.undoAllowed = true;
      this.drawAllowed = true;
      this.newGameAllowed = newGameAllowed;
      this.resignPending = false;
      this.seatConfirmed[0] = false;
      this.seatConfirmed[1] = false;
      this.pendingUndo = false;
      this.pendingNewGame = false;
      this.pendingDraw = false;
      this.players[0].timedOut = false;
      this.players[0].resetClock();
      if(!this.isFullRoom()) {
         this.players[0].cursorOn = this.players[0].color == 0;
      }

      this.activePlayer = this.players[this.players[0].color == 0?0:1];
      this.players[0].first = this.players[0].color == 0;
      this.board.history.removeAllElements();
   }

   /**
    * Clears the per-round negotiation state, roundReady included, so the next startRound begins
    * with no answered sides and no deferred requests.
    */
   private final void resetFlags() {
      this.answered[0] = false;
      this.answered[1] = false;
      this.seatConfirmed[0] = false;
      this.seatConfirmed[1] = false;
      this.opponentUndo = false;
      this.opponentDraw = false;
      this.opponentSwap = false;
      this.activeSwitched = false;
      this.opponentNewGame = false;
      this.moveCounter = 0;
      this.firstMove = true;
      this.roundReady = false;
      this.drawRequested = false;
      this.pendingChecked = false;
      this.pendingUndo = false;
      this.pendingNewGame = false;
      this.pendingDraw = false;
   }

   /**
    * Shows the text with a single button and command 100, so confirming it leaves the table.
    */
   public final void showMessage(int id, String text) {
      if(this.infoOpen) {
         this.dialogText = text;
         this.confirmTwoButtons = false;
         this.confirmOpen = true;
         this.confirmCommand = 100;
         this.confirmTarget = -1;
      } else {
         this.infoText = text;
         this.infoTwoButtons = false;
         this.infoOpen = true;
         this.infoCommand = 100;
         this.infoTarget = -1;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Turns wall-clock milliseconds into whole-second steps; the elapsed time plus the carry is
    * paid out only when it exceeds 1000. Example: last 1000, now 2500, carry 0 gives 1500 →
    * onSecond(1) with carry 500; a tick at 3100 gives 600 + 500 = 1100 → onSecond(1) with carry
    * 100. Exceptions raised during the tick are dropped.
    */
   public final void tick(long now) {
      if(this.lastTickTime == 0L) {
         this.lastTickTime = now;
      }

      try {
         if(now - this.lastTickTime + this.pendingTicks > 1000L) {
            this.onSecond((now - this.lastTickTime + this.pendingTicks) / 1000L);
            this.pendingTicks = (now - this.lastTickTime + this.pendingTicks) % 1000L;
            this.lastTickTime = now;
         }

         // The hint counter drops twice per tick while positive, once here and once below. Once it
         // reaches -1, every tick repaints.
         if(this.splashTicks > -1) {
            --this.splashTicks;
         }

         if(this.splashTicks == -1) {
            this.repaint();
         } else if(this.splashTicks > -2) {
            --this.splashTicks;
         }

      } catch (Exception e) {
      }
   }

   /**
    * Routes an incoming packet by its type code. Table-level types that arrive before roundReady
    * are swallowed and reported as true, and unknown types also report true. For the handled types
    * the handler's own result is returned, and false for the match-end and server-text types.
    */
   public final boolean dispatchPacket(int type, Packet packet) {
      boolean handled = false;
      switch(type) {
      case -2147483132:
         handled = this.handleRoundInfo(packet);
         break;
      case -2147483111:
         this.handleMatchEnd(packet);
         break;
      case -2147483093:
         handled = this.handleTableState(packet);
         break;
      case -2147467264:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleSwapReply(packet);
         break;
      case -2147467261:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleUndoReply(packet);
         break;
      case -2147467260:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleDrawReply(packet);
         break;
      case -2147467259:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleTimeWarning(packet);
         break;
      case -2147467258:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleNewGameReply(packet);
         break;
      case -2147467255:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleHistory(packet);
         break;
      case 549:
         this.handleServerText(packet);
         break;
      case 553:
         handled = this.handleConnectionState(packet, true);
         break;
      case 554:
         handled = this.handleConnectionState(packet, false);
         break;
      case 16384:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleSwapRequest(packet);
         break;
      case 16385:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleSeatInfo(packet);
         break;
      case 16386:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleMove(packet);
         break;
      case 16387:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleUndoRequest(packet);
         break;
      case 16388:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleDrawRequest(packet);
         break;
      case 16389:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleGameOver(packet);
         break;
      case 16390:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleNewGameRequest(packet);
         break;
      case 16392:
         if(!this.roundReady) {
            return true;
         }

         handled = this.handleColorQuery(packet);
         break;
      case 16396:
         if(!this.roundReady) {
            return true;
         }
         break;
      case 16397:
         if(!this.roundReady) {
            return true;
         }
         break;
      default:
         handled = true;
         break;
      }

      return handled;
   }

   /**
    * Uses command 100, so confirming the disconnect message leaves the table.
    */
   public final void onDisconnected() {
      if(this.infoOpen) {
         this.dialogText = "网络连接已经断开，请点击确定进入大厅。";
         this.confirmTwoButtons = false;
         this.confirmOpen = true;
         this.confirmCommand = 100;
         this.confirmTarget = -1;
      } else {
         this.infoText = "网络连接已经断开，请点击确定进入大厅。";
         this.infoTwoButtons = false;
         this.infoOpen = true;
         this.infoCommand = 100;
         this.infoTarget = -1;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Shows the blocked-network alert when NetMonitor still has queued items, and the
    * server-timeout alert otherwise.
    */
   public final void showTimeout(int id, long elapsed) {
      if(NetMonitor.queuedCount() > 0) {
         MessageBox box = new MessageBox();
         box.alert("提示消息", "您手机网络已阻塞，请稍候或者退出游戏重新进入。", this);
         return;
      }

      MessageBox box = new MessageBox();
      box.alert("提示消息", "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。", this);
   }

   /**
    * Ignores gaps over 100000 seconds. Otherwise it adds the seconds to the keep-alive counter,
    * steps the small-piece animation, and runs the active player's clock only during a game.
    * Example: counter 25 plus 7 seconds gives 32, so a keep-alive is sent and 2 remains.
    */
   public final void onSecond(long seconds) {
      if(seconds > 100000L) {
         return;
      }

      this.secondCounter = (int)(this.secondCounter + seconds);
      // The animation counter moves one step per call, however many seconds were passed in; values
      // 0-4 repaint at once and 5 skips a frame.
      if(GameConstants.smallPieces) {
         byte next;
         if(this.tickCount == 5) {
            next = 0;
         } else {
            next = (byte)(this.tickCount + 1);
         }

         this.tickCount = next;
         if(this.tickCount < 5) {
            this.repaint();
            this.serviceRepaints();
         }
      }

      // keep the connection alive every 30 seconds
      if(this.secondCounter / 30 > 0) {
         this.session.connection.keepAlive();
         this.secondCounter %= 30;
      }

      if(this.activePlayer != null && this.inGame) {
         this.activePlayer.tick(seconds);
      }

   }

   /**
    * Any received move marks both sides answered and allows draws. The 1-based seat is at byte 16
    * and the from/to coordinates are shorts at bytes 8-14. Bytes 20 and 24 carry the mover's time
    * values, divided by 1000 in local-only or full rooms and used as they are otherwise; with a
    * 600 s limit and 45000 in a full room, timeLeft = 600 - 45 = 555.
    */
   public final boolean handleMove(Packet packet) {
      this.answered[0] = true;
      this.answered[1] = true;
      this.swapAllowed = true;
      int seat = packet.getInt(16);
      this.placePiece(seat - 1, packet.getShort(8), packet.getShort(10), packet.getShort(12), packet.getShort(14));
      Player mover = this.currentPlayer(seat - 1);
      mover.timeLeft = mover.timeLimit - packet.getInt(20) / (!this.localOnly && !this.isFullRoom()?1:1000);
      mover.timeUsed = mover.totalTime - packet.getInt(24) / (!this.localOnly && !this.isFullRoom()?1:1000);
      return true;
   }

   /**
    * Hands the turn over before applying the move: the other seat becomes active, gets the move
    * flag and the running clock, and then the mover's piece moves and the mover loses the flag.
    */
   private final void placePiece(int seat, int fromX, int fromY, int toX, int toY) {
      Player next = this.currentPlayer(1 - seat);
      next.setActive(true);
      next.first = true;
      this.activePlayer = next;
      Player mover = this.currentPlayer(seat);
      mover.applyMove(fromX, fromY, toX, toY);
      mover.first = false;
   }

   /**
    * Byte 8 holds the 1-based seat of the losing side. It is passed to beginTurn as it is and
    * reduced to 0-based for finishGame. Order matters: finishGame adds wins and swaps colours
    * before endRound clears the game state.
    */
   private final boolean handleGameOver(Packet packet) {
      if(this.localOnly) {
         this.players[0].dragging = false;
      }

      int loser = packet.getInt(8);
      this.players[0].beginTurn(loser);
      this.moveCounter = 0;
      --loser;
      this.finishGame(loser);
      this.endRound();
      return true;
   }

   /**
    * Builds the result text. A full room names the losing side; a participant sees either the loss
    * message or the opponent named as loser, and a local timeout overrides both. Each side not at
    * the loser seat gains a win before the red and black totals are appended, the dialog is shown
    * as final, and colours swap. Example: local red at seat 0, loser seat 1: local +1, black named
    * as loser.
    */
   private final void finishGame(int loserSeat) {
      Player self = this.players[0];
      String text = this.isFullRoom()?this.describePlayer(self.seat == loserSeat?self:self.opponent()):(self.seat == loserSeat?"您输了！\n":this.describePlayer(self.opponent()));
      if(this.players[0].timedOut) {
         text = "由于超时，您输了！\n";
      }

      Player red = this.players[this.players[0].color == 0?0:1];
      this.addWin(red, loserSeat);
      String withRed = new StringBuffer().append(text).append("红方［").append(this.session.matchMode?"比赛用户":red.name).append("］： ").append(red.count).append("\n").toString();
      Player black = this.players[this.players[0].color == 0?1:0];
      this.addWin(black, loserSeat);
      this.showDialog(new StringBuffer().append(withRed).append("黑方［").append(this.session.matchMode?"比赛用户":black.name).append("］： ").append(black.count).toString(), 1);
      this.swapSides();
      this.resignPending = false;
   }

   private final String describePlayer(Player player) {
      return new StringBuffer().append(player.color == 0?"红方":"黑方").append("［").append(this.session.matchMode?"比赛用户":player.name).append("］输了！\n").toString();
   }

   /**
    * Flips both colours (0 red, 1 black) and deactivates both panels; in local-only rooms both are
    * also marked current. Afterwards the local side has the first move only if it became red.
    */
   public final void swapSides() {
      for(int i = 0; i < 2; ++i) {
         Player player = this.players[i];
         player.color = player.color == 1?0:1;
         if(this.localOnly) {
            player.setCurrent(true);
         }

         player.setActive(false);
      }

      this.players[0].first = this.players[0].color == 0;
   }

   /**
    * Stops the game: no active clock, an empty history and no pending resign. For a participant,
    * the cursor goes off and the command list is toggled (opened if it was closed) with the
    * toolbar hidden.
    */
   public final void endRound() {
      this.inGame = false;
      this.activePlayer = null;
      this.moveCounter = 0;
      if(!this.isFullRoom()) {
         this.players[0].cursorOn = false;
      }

      this.board.history.removeAllElements();
      this.resignPending = false;
      if(!this.isFullRoom()) {
         this.menuIndex = 0;
         this.menuOpen = !this.menuOpen;
         ((KeyCodes)this.scene).visible = false;
         this.menuActive = false;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Adds one to the score of a player not sitting at loserSeat; only finishGame calls it, once
    * for each side.
    */
   private final void addWin(Player player, int loserSeat) {
      player.count += player.seat == loserSeat?0:1;
   }

   /**
    * Answers a time warning by having the local player send its record. In local-only rooms only
    * the first warning of a round does so, tracked by pendingChecked.
    */
   private final boolean handleTimeWarning(Packet packet) {
      if(this.localOnly) {
         if(!this.pendingChecked) {
            this.players[0].sendRecord();
            this.pendingChecked = true;
         }
      } else {
         this.players[0].sendRecord();
      }

      return true;
   }

   /**
    * Result packet, type 16396 with body length 56: names as raw bytes at 8 and 28, scores at 48
    * and 52, used times at 56 and 60. In a full room nothing is sent and the result is false.
    */
   public final boolean sendResult(byte[] selfName, byte[] opponentName, int selfScore, int opponentScore, int selfUsed, int opponentUsed) {
      if(this.isFullRoom()) {
         return false;
      } else {
         Packet packet = new Packet(64);
         packet.putInt(0, 16396);
         packet.putInt(4, 56);
         packet.putBytes(8, selfName, selfName.length);
         packet.putBytes(28, opponentName, opponentName.length);
         packet.putInt(48, selfScore);
         packet.putInt(52, opponentScore);
         packet.putInt(56, selfUsed);
         packet.putInt(60, opponentUsed);
         return this.session.connection.send(packet, -1);
      }
   }

   /**
    * Applies a start/seat packet, the counterpart of sendStart: 1-based colour at 8, name at 12,
    * game and step limits as hours, minutes and seconds at 32-52, and red and black scores at 56
    * and 58. A repeat from a side already confirmed is ignored. The sender takes colour - 1 and
    * the other side 2 - colour; colour 2, for example, makes the sender black (1) and the other
    * side red (0).
    */
   public final boolean handleSeatInfo(Packet packet) {
      int color = packet.getInt(8);
      Player player = this.findPlayerByName(packet.getString(12, 20));
      if(player == null) {
         return false;
      } else if(this.seatConfirmed[player.side]) {
         return true;
      } else {
         this.seatConfirmed[player.side] = true;
         this.answered[player.side] = true;
         player.color = color - 1;
         if(player.name == this.players[0].name) {
            this.players[1].color = 2 - color;
         } else {
            this.players[0].color = 2 - color;
         }

         int hours = packet.getInt(32);
         int minutes = packet.getInt(36);
         int seconds = packet.getInt(40);
         int stepHours = packet.getInt(44);
         int stepMinutes = packet.getInt(48);
         int stepSeconds = packet.getInt(52);
         short redScore = packet.getShort(56);
         // Scores go to whichever panel index is red after the recolouring above.
         this.players[this.players[0].color == 0?0:1].count = redScore;
         short blackScore = packet.getShort(58);
         this.players[this.players[0].color == 0?1:0].count = blackScore;
         if(player == null && !this.isFullRoom()) {
            return false;
         } else {
            // The first start packet only resets the board and marks the sender stopped, leaving
            // inGame false. The second redraws both sides with their final colours, clears
            // seatConfirmed for the next game, and calls beginPlay further down.
            ++this.moveCounter;
            if(this.moveCounter == 1) {
               this.board.reset();
            } else {
               this.players[0].redraw();
               this.players[1].redraw();
               player.color = color - 1;
               player.redraw();
               player.opponent().color = 2 - color;
               player.opponent().redraw();
               this.seatConfirmed[0] = false;
               this.seatConfirmed[1] = false;
            }

            // Clock values are rebuilt in seconds: 0 h, 10 min and 0 s give 600.
            player.timeLeft = hours * 60 * 60 + minutes * 60 + seconds;
            player.timeUsed = stepHours * 60 * 60 + stepMinutes * 60 + stepSeconds;
            if(this.moveCounter == 1) {
               this.inGame = false;
               // In a full room, the very first start packet after a reset sets stopped and
               // refreshes the panel directly, redrawing both panels when local-only; all later
               // first packets use markStopped.
               if(this.firstMove && this.isFullRoom()) {
                  this.firstMove = false;
                  player.stopped = true;
                  player.refresh();
                  if(this.localOnly) {
                     player.redraw();
                     player.opponent().redraw();
                  }
               } else {
                  player.markStopped();
               }
            } else {
               this.players[0].stopped = false;
               this.players[1].stopped = false;
               if(!this.loadingHistory) {
                  this.repaint();
                  this.serviceRepaints();
               }
            }

            if(this.moveCounter > 1) {
               this.beginPlay(true);
            }

            return true;
         }
      }
   }

   /**
    * Handles the answer to an undo request: reply 1 agrees, 2 refuses, and byte 12 is the 1-based
    * colour whose move is taken back. On agreement the active player becomes that colour's panel,
    * unless the local side already chose it through setActivePlayer; in that case the
    * activeSwitched flag is just consumed.
    */
   private final boolean handleUndoReply(Packet packet) {
      if(!this.inGame) {
         return true;
      } else {
         int reply = packet.getInt(8);
         int color = packet.getInt(12);
         if(reply == 1) {
            if(this.activeSwitched) {
               this.activeSwitched = false;
            } else {
               this.activePlayer = this.players[this.players[0].color == color - 1?0:1];
            }
         }

         // For a participant, a reply about the opponent's colour answers the opponent's request.
         // Local-only rooms clear the deferred request and go on; ordinary rooms stop after an
         // agreement, only turning the cursor off.
         if(!this.isFullRoom() && this.players[0].color + 1 != color) {
            if(this.localOnly) {
               this.opponentUndo = false;
            } else if(reply != 2) {
               this.players[0].cursorOn = false;
               return true;
            }
         }

         // Outside local-only mode an acknowledgement (command 102) is shown: agreement by both
         // sides in full rooms, otherwise the opponent's answer.
         if(!this.localOnly) {
            if(this.infoOpen) {
               this.dialogText = this.isFullRoom()?"双方同意悔棋！":(reply == 1?"对方同意悔棋！":"对方不同意悔棋！");
               this.confirmTwoButtons = false;
               this.confirmOpen = true;
               this.confirmCommand = 102;
               this.confirmTarget = color - 1;
            } else {
               this.infoText = this.isFullRoom()?"双方同意悔棋！":(reply == 1?"对方同意悔棋！":"对方不同意悔棋！");
               this.infoTwoButtons = false;
               this.infoOpen = true;
               this.infoCommand = 102;
               this.infoTarget = color - 1;
            }

            this.repaint();
            this.serviceRepaints();
         }

         this.waitingReply = false;
         // After an agreement that colour's panel undoes, and the local side gets the move and
         // cursor back only when the local colour's move was taken back.
         if(reply == 1) {
            this.players[this.players[0].color == color - 1?0:1].undo();
            if(color - 1 == this.players[0].color) {
               this.players[0].first = true;
               this.players[0].cursorOn = true;
            } else {
               this.players[0].first = false;
               this.players[0].cursorOn = false;
            }

            this.players[0].setActive(false);
            this.players[1].setActive(false);
         }

         this.undoLastMoves();
         return true;
      }
   }

   /**
    * Packet with reply at 8 and 1-based colour at 12. Clears pendingUndo and, on agreement, turns
    * the local cursor off.
    */
   public final boolean sendUndoReply(int color, int reply) {
      this.pendingUndo = false;
      if(reply == 1) {
         this.players[0].cursorOn = false;
      }

      Packet packet = new Packet(16);
      packet.putInt(0, -2147467261);
      packet.putInt(4, 4);
      packet.putInt(8, reply);
      packet.putInt(12, color);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Sends the 1-based seat; in a full room nothing is sent and the result is false.
    */
   public final boolean sendResign(int seat) {
      if(this.isFullRoom()) {
         return false;
      } else {
         Packet packet = new Packet(12);
         packet.putInt(0, 16389);
         packet.putInt(4, 4);
         ++seat;
         packet.putInt(8, seat);
         return this.session.connection.send(packet, -1);
      }
   }

   /**
    * Byte 12 holds the requester's 1-based seat, and undoAllowed becomes false if the local seat
    * asked. While the local side waits for its own reply in an ordinary room, the request is
    * refused at once. Otherwise a non-local participant gets a dialog (default no, pendingUndo
    * set), or a local-only room remembers an opponent request, or sets waitingReply for a local
    * one.
    */
   private final boolean handleUndoRequest(Packet packet) {
      if(!this.inGame) {
         return true;
      } else {
         int seat = packet.getInt(12);
         this.undoAllowed = this.players[0].seat != seat - 1;
         if(this.isWaitingReply()) {
            this.sendUndoReply(this.currentPlayer(seat - 1).color + 1, 2);
            return true;
         } else {
            if(!this.isFullRoom()) {
               if(!this.localOnly) {
                  if(this.infoOpen) {
                     this.dialogText = "对方请求悔棋！";
                     this.confirmTwoButtons = true;
                     this.confirmOpen = true;
                     this.confirmCommand = 101;
                     this.confirmTarget = seat - 1;
                     this.confirmYes = false;
                  } else {
                     this.infoText = "对方请求悔棋！";
                     this.infoTwoButtons = true;
                     this.infoOpen = true;
                     this.infoCommand = 101;
                     this.infoTarget = seat - 1;
                     this.infoYes = false;
                  }

                  this.repaint();
                  this.serviceRepaints();
                  this.pendingUndo = true;
               } else if(seat == this.players[1].seat + 1) {
                  this.opponentUndo = true;
               } else if(seat == this.players[0].seat + 1) {
                  this.waitingReply = true;
               }
            }

            return true;
         }
      }
   }

   /**
    * Automatic refusals apply only in ordinary rooms, that is, neither full nor local-only.
    */
   private final boolean isWaitingReply() {
      return this.waitingReply && !this.isFullRoom() && !this.localOnly;
   }

   /**
    * Packet with 1-based colour at 8 and 1-based seat at 12, body length 8. undoAllowed is cleared
    * first so the menu cannot repeat the request.
    */
   public final boolean sendUndoRequest(int color, int seat) {
      this.undoAllowed = false;
      Packet packet = new Packet(16);
      packet.putInt(0, 16387);
      packet.putInt(4, 8);
      packet.putInt(8, color);
      packet.putInt(12, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Used when the local side accepts an undo; activeSwitched tells the next undo reply not to
    * overwrite this choice.
    */
   public final void setActivePlayer(Player player) {
      this.activeSwitched = true;
      this.activePlayer = player;
   }

   /**
    * Refuses outright outside a game or before any move has been received (swapAllowed false).
    * While the local side waits in an ordinary room, it agrees only if its own draw request is
    * out. Byte 8 is the requester's 1-based seat. Returns true on the automatic answers and false
    * after showing or deferring the request.
    */
   private final boolean handleDrawRequest(Packet packet) {
      if(!this.inGame) {
         this.sendDrawReply(this.players[1].seat + 1, 2);
         return true;
      } else {
         int seat = packet.getInt(8);
         this.drawAllowed = this.players[0].seat != seat - 1;
         if(!this.swapAllowed) {
            this.sendDrawReply(this.players[1].seat + 1, 2);
            return true;
         } else if(this.isWaitingReply()) {
            this.sendDrawReply(this.players[1].seat + 1, this.drawRequested?1:2);
            return true;
         } else {
            if(!this.isFullRoom()) {
               if(!this.localOnly) {
                  if(this.infoOpen) {
                     this.dialogText = "对方请求和棋！您同意吗？ 同意后游戏进入下一局。";
                     this.confirmTwoButtons = true;
                     this.confirmOpen = true;
                     this.confirmCommand = 103;
                     this.confirmTarget = seat - 1;
                     this.confirmYes = false;
                  } else {
                     this.infoText = "对方请求和棋！您同意吗？ 同意后游戏进入下一局。";
                     this.infoTwoButtons = true;
                     this.infoOpen = true;
                     this.infoCommand = 103;
                     this.infoTarget = seat - 1;
                     this.infoYes = false;
                  }

                  this.repaint();
                  this.serviceRepaints();
                  this.pendingDraw = true;
               } else if(seat == this.players[1].seat + 1) {
                  this.opponentDraw = true;
               } else if(seat == this.players[0].seat + 1) {
                  this.waitingReply = true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Sets drawRequested so that a crossing draw request from the opponent is accepted, and
    * disables the menu entry.
    */
   public final boolean sendDrawRequest(int seat) {
      this.drawRequested = true;
      this.drawAllowed = false;
      Packet packet = new Packet(12);
      packet.putInt(0, 16388);
      packet.putInt(4, 4);
      packet.putInt(8, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * An agreement outside full rooms first reports the result with zero scores and each side's
    * used time, its limit minus its time left (e.g. 600 - 420 = 180). Outside a game nothing else
    * happens. Otherwise an acknowledgement (104) is shown unless local-only, and an agreement
    * swaps colours and ends the round.
    */
   private final boolean handleDrawReply(Packet packet) {
      int reply = packet.getInt(8);
      int target = packet.getInt(12);
      this.drawRequested = false;
      if(!this.isFullRoom() && reply == 1) {
         this.sendResult(this.players[0].name.getBytes(), this.players[1].name.getBytes(), 0, 0, this.players[0].timeLimit - this.players[0].timeLeft, this.players[1].timeLimit - this.players[1].timeLeft);
      }

      if(!this.inGame) {
         return true;
      } else {
         if(this.localOnly && !this.isFullRoom()) {
            this.opponentDraw = false;
         }

         if(!this.localOnly) {
            if(this.infoOpen) {
               this.dialogText = this.isFullRoom()?"双方同意和棋！":(reply == 1?"对方同意和棋！确认后游戏进入下一局。":"对方不同意和棋！");
               this.confirmTwoButtons = false;
               this.confirmOpen = true;
               this.confirmCommand = 104;
               this.confirmTarget = target;
            } else {
               this.infoText = this.isFullRoom()?"双方同意和棋！":(reply == 1?"对方同意和棋！确认后游戏进入下一局。":"对方不同意和棋！");
               this.infoTwoButtons = false;
               this.infoOpen = true;
               this.infoCommand = 104;
               this.infoTarget = target;
            }

            this.repaint();
            this.serviceRepaints();
         }

         this.waitingReply = false;
         if(reply == 1) {
            this.swapSides();
            this.endRound();
         }

         return true;
      }
   }

   /**
    * Packet with reply at 8 and 1-based seat at 12; pendingDraw is cleared first.
    */
   public final boolean sendDrawReply(int seat, int reply) {
      this.pendingDraw = false;
      Packet packet = new Packet(16);
      packet.putInt(0, -2147467260);
      packet.putInt(4, 4);
      packet.putInt(8, reply);
      packet.putInt(12, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Reply at 8 and 1-based seat at 12. On agreement both turns are reset and the active player
    * moves to the other side. Ordinary rooms then ignore a reply the local side was not waiting
    * for. Otherwise an acknowledgement (108) is shown unless local-only, waitingReply is cleared,
    * and an agreement resets the board, swaps colours and gives the cursor to the local side if it
    * is now red.
    */
   private final boolean handleSwapReply(Packet packet) {
      int reply = packet.getInt(8);
      int seat = packet.getInt(12);
      if(reply == 1) {
         this.players[0].resetTurn();
         this.players[1].resetTurn();
      }

      if(this.activePlayer != null && reply == 1) {
         this.activePlayer = this.activePlayer.opponent();
      }

      if(!this.isFullRoom() && this.localOnly) {
         this.opponentSwap = false;
      }

      if(!this.localOnly) {
         if(!this.isFullRoom() && !this.waitingReply) {
            return true;
         }

         if(this.infoOpen) {
            this.dialogText = this.isFullRoom()?"双方同意交换颜色！":(reply != 1?"对方不同意交换颜色！":"对方同意交换颜色！");
            this.confirmTwoButtons = false;
            this.confirmOpen = true;
            this.confirmCommand = 108;
            this.confirmTarget = seat - 1;
         } else {
            this.infoText = this.isFullRoom()?"双方同意交换颜色！":(reply != 1?"对方不同意交换颜色！":"对方同意交换颜色！");
            this.infoTwoButtons = false;
            this.infoOpen = true;
            this.infoCommand = 108;
            this.infoTarget = seat - 1;
         }

         this.repaint();
         this.serviceRepaints();
      }

      this.waitingReply = false;
      if(reply == 1) {
         this.board.reset();
         this.swapSides();
         this.players[0].cursorOn = this.players[0].color == 0;
         this.players[0].redraw();
         this.players[1].redraw();
         this.players[0].resetTurn();
         this.players[1].resetTurn();
      }

      return true;
   }

   /**
    * Packet with reply at 8 and the seat at 12 exactly as passed in; keyPressed passes the local
    * seat without adding 1.
    */
   public final boolean sendSwapReply(int seat, int reply) {
      Packet packet = new Packet(16);
      packet.putInt(0, -2147467264);
      packet.putInt(4, 4);
      packet.putInt(8, reply);
      packet.putInt(12, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Byte 8 holds the requester's 1-based seat. A participant in an ordinary room gets a yes/no
    * dialog (command 107, default no); a local-only room remembers an opponent request or sets
    * waitingReply for a local one; full rooms ignore it.
    */
   private final boolean handleSwapRequest(Packet packet) {
      int seat = packet.getInt(8);
      if(!this.isFullRoom()) {
         if(!this.localOnly) {
            if(this.infoOpen) {
               this.dialogText = "对方请求交换颜色！您同意吗？";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 107;
               this.confirmTarget = seat - 1;
               this.confirmYes = false;
            } else {
               this.infoText = "对方请求交换颜色！您同意吗？";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 107;
               this.infoTarget = seat - 1;
               this.infoYes = false;
            }

            this.repaint();
            this.serviceRepaints();
         } else if(seat == this.players[1].seat + 1) {
            this.opponentSwap = true;
         } else if(seat == this.players[0].seat + 1) {
            this.waitingReply = true;
         }
      }

      return true;
   }

   /**
    * Packet with the seat at 8 as passed in; keyPressed passes the 1-based local seat.
    */
   public final boolean sendSwapRequest(int seat) {
      Packet packet = new Packet(12);
      packet.putInt(0, 16384);
      packet.putInt(4, 4);
      packet.putInt(8, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Refused outside a game or while the local side waits in an ordinary room, and newGameAllowed
    * becomes false if the local seat asked. Otherwise it follows the undo-request pattern: a
    * dialog with command 109 and pendingNewGame set, a deferred opponent request, or waitingReply
    * for a local one.
    */
   private final boolean handleNewGameRequest(Packet packet) {
      if(!this.inGame) {
         this.answerNewGame(2);
         return true;
      } else {
         int seat = packet.getInt(8);
         this.newGameAllowed = this.players[0].seat != seat - 1;
         if(this.isWaitingReply()) {
            this.answerNewGame(2);
            return true;
         } else {
            if(!this.isFullRoom()) {
               if(!this.localOnly) {
                  if(this.infoOpen) {
                     this.dialogText = "对方请求开始新棋局！您同意吗？";
                     this.confirmTwoButtons = true;
                     this.confirmOpen = true;
                     this.confirmCommand = 109;
                     this.confirmTarget = seat - 1;
                     this.confirmYes = false;
                  } else {
                     this.infoText = "对方请求开始新棋局！您同意吗？";
                     this.infoTwoButtons = true;
                     this.infoOpen = true;
                     this.infoCommand = 109;
                     this.infoTarget = seat - 1;
                     this.infoYes = false;
                  }

                  this.repaint();
                  this.serviceRepaints();
                  this.pendingNewGame = true;
               } else if(seat == this.players[1].seat + 1) {
                  this.opponentNewGame = true;
               } else if(seat == this.players[0].seat + 1) {
                  this.waitingReply = true;
               }
            }

            return true;
         }
      }
   }

   /**
    * Clears newGameAllowed before sending, so the menu refuses a second request, and sends the
    * 1-based seat at byte 8.
    */
   public final boolean sendNewGameRequest(int seat) {
      this.newGameAllowed = false;
      Packet packet = new Packet(12);
      packet.putInt(0, 16390);
      packet.putInt(4, 4);
      packet.putInt(8, seat);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Counterpart of sendNewGameAnswer: reply at 8, 1-based colour at 12, answering name at 16,
    * limits as hours, minutes and seconds at 36-56, and red and black scores at 60 and 62. A
    * refusal shows a notice. An agreement from a known player recolours both sides, restores the
    * scores, gives both panels the same clock values, resets the board and turns, and calls
    * beginPlay.
    */
   private final boolean handleNewGameReply(Packet packet) {
      if(!this.inGame) {
         return true;
      } else {
         this.waitingReply = false;
         int reply = packet.getInt(8);
         int color = packet.getInt(12);
         Player player = this.findPlayerByName(packet.getString(16, 20));
         if(!this.isFullRoom() && this.players[1] != player && this.localOnly) {
            this.opponentNewGame = false;
         }

         if(reply != 1) {
            this.showDialog("对方不同意重新开始本盘游戏！", 2);
            return true;
         } else if(player == null) {
            return false;
         } else {
            int hours = packet.getInt(36);
            int minutes = packet.getInt(40);
            int seconds = packet.getInt(44);
            int stepHours = packet.getInt(48);
            int stepMinutes = packet.getInt(52);
            int stepSeconds = packet.getInt(56);
            short redScore = packet.getShort(60);
            short blackScore = packet.getShort(62);
            this.answered[0] = true;
            this.answered[1] = true;
            player.color = color - 1;
            player.opponent().color = 2 - color;
            this.players[this.players[0].color == 0?0:1].count = redScore;
            this.players[this.players[0].color == 0?1:0].count = blackScore;
            this.board.reset();
            this.players[0].redraw();
            this.players[0].timeLeft = hours * 60 * 60 + minutes * 60 + seconds;
            this.players[0].timeUsed = stepHours * 60 * 60 + stepMinutes * 60 + stepSeconds;
            this.players[0].setActive(false);
            this.players[1].redraw();
            this.players[1].timeLeft = hours * 60 * 60 + minutes * 60 + seconds;
            this.players[1].timeUsed = stepHours * 60 * 60 + stepMinutes * 60 + stepSeconds;
            this.players[1].setActive(false);
            this.players[0].resetTurn();
            this.players[1].resetTurn();
            // In local-only rooms new games are allowed again only when the answering player has
            // side 0. Otherwise the current newGameAllowed carries over, so a side that sent the
            // request stays blocked.
            this.beginPlay(this.localOnly?player.side == 0:this.newGameAllowed);
            if(!this.localOnly) {
               this.showDialog("双方重新开始本盘游戏！", 2);
            }

            return true;
         }
      }
   }

   /**
    * Clears pendingNewGame and writes reply, colour and name at 8, 12 and 16, with scores as
    * shorts at 60 and 62. A 3725-second limit, for example, goes out as 1, 2 and 5.
    */
   public final boolean sendNewGameAnswer(int reply, int color, byte[] name, int timeLeft, int timeUsed, int redScore, int blackScore) {
      this.pendingNewGame = false;
      int limit = this.clockTimes[1];
      int step = this.clockTimes[2];
      Packet packet = new Packet(64);
      packet.putInt(0, -2147467258);
      packet.putInt(4, 52);
      packet.putInt(8, reply);
      packet.putInt(12, color);
      packet.putBytes(16, name, name.length);
      // limits are sent as hours, minutes and seconds
      packet.putInt(36, limit / 3600);
      packet.putInt(40, limit % 3600 / 60);
      packet.putInt(44, limit % 60);
      packet.putInt(48, step / 3600);
      packet.putInt(52, step % 3600 / 60);
      packet.putInt(56, step % 60);
      packet.putShort(60, (short)redScore);
      packet.putShort(62, (short)blackScore);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Byte 8 starts the 20-byte key of the user whose connection changed; dispatchPacket passes
    * true for type 553 and false for 554. Unknown keys return false.
    */
   private final boolean handleConnectionState(Packet packet, boolean online) {
      byte[] key = new byte[20];
      packet.getBytes(8, key, 20);
      Player player = this.findPlayerByKey(key);
      if(null == player) {
         return false;
      } else {
         player.online = online;
         player.refresh();
         return true;
      }
   }

   /**
    * Refuses with a notice until connection.matchDone is set. Otherwise it sends an empty-body
    * packet whose type is 0x200 combined with 3 for fleeing or 2 for a plain leave, i.e. 515 or
    * 514.
    */
   public final boolean requestExit(boolean flee) {
      if(!this.session.connection.matchDone) {
         MessageBox box = new MessageBox();
         box.notice("提示", "您还没有玩够比赛的盘数，现在不能退出。");
         return false;
      } else {
         Packet packet = new Packet(12);
         packet.putInt(0, 0x200 | (flee?3:2));
         packet.putInt(4, 0);
         return this.session.connection.send(packet, -1);
      }
   }

   /**
    * Outside full rooms it answers with 2 at byte 8 and 2 minus the queried value at byte 12 (1
    * gives 1, 2 gives 0); full rooms send nothing.
    */
   private final boolean handleColorQuery(Packet packet) {
      if(this.isFullRoom()) {
         return true;
      } else {
         Packet reply = new Packet(16);
         reply.putInt(0, -2147467256);
         reply.putInt(4, 4);
         reply.putInt(8, 2);
         reply.putInt(12, 2 - packet.getInt(12));
         return this.session.connection.send(reply, -1);
      }
   }

   /**
    * Uses the server text at byte 16 when the body is longer than 4 bytes, and a fixed match-over
    * message otherwise. Confirming (command 100) leaves the table.
    */
   private final void handleMatchEnd(Packet packet) {
      int length = packet.getInt(4);
      if(this.infoOpen) {
         this.dialogText = length > 4?packet.getText(16):"本局比赛结束，请退出游戏。";
         this.confirmTwoButtons = false;
         this.confirmOpen = true;
         this.confirmCommand = 100;
         this.confirmTarget = -1;
      } else {
         this.infoText = length > 4?packet.getText(16):"本局比赛结束，请退出游戏。";
         this.infoTwoButtons = false;
         this.infoOpen = true;
         this.infoCommand = 100;
         this.infoTarget = -1;
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Only code 0 is shown; its text starts at byte 36. A positive value at byte 28 makes it a
    * one-button dialog that leaves the table on confirm, and otherwise it is a notice.
    */
   private final void handleServerText(Packet packet) {
      int code = packet.getInt(8);
      boolean modal = packet.getInt(28) > 0;
      if(code == 0) {
         if(modal) {
            if(this.infoOpen) {
               this.dialogText = packet.getText(36);
               this.confirmTwoButtons = false;
               this.confirmOpen = true;
               this.confirmCommand = 100;
               this.confirmTwoButtons = false;
               this.confirmTarget = -1;
            } else {
               this.infoText = packet.getText(36);
               this.infoTwoButtons = false;
               this.infoOpen = true;
               this.infoCommand = 100;
               this.infoTwoButtons = false;
               this.infoTarget = -1;
            }

            this.repaint();
            this.serviceRepaints();
            return;
         }

         MessageBox box = new MessageBox();
         box.notice("提示", packet.getText(36));
      }

   }

   /**
    * Marks the end of loading. It updates each listed player's online state, settles colours for
    * sides that have not answered in a later round, clears localOnly and loadingHistory, brings
    * the board forward, and replays any opponent request deferred while local-only.
    */
   private final boolean handleTableState(Packet packet) {
      // The count is at byte 16 and the list starts at byte 20, each entry a 20-byte name followed
      // by a 4-byte status, where 4 means online; two entries fill bytes 20 to 67.
      int offset = 12;
      offset += 4;
      int count = packet.getInt(16);
      offset += 4;

      for(int i = 0; i < count; ++i) {
         Player player = this.findPlayerByName(packet.getString(offset, 20));
         offset += 20;
         if(player != null) player.online = packet.getInt(offset) == 4;
         offset += 4;
      }

      // Applies only to a participant in a round after the first whose board is still empty.
      // Unanswered sides are marked current and change colour in odd rounds; an answered side
      // forces the other to the opposite colour. Play stops unless both have answered.
      if(!this.isFullRoom() && this.roundCount > 0 && this.board.history.size() == 0) {
         for(int i = 0; i < 2; ++i) {
            if(!this.answered[i]) {
               this.players[i].setCurrent(true);
               if(this.roundCount % 2 == 1) {
                  this.players[i].color = 1 - this.players[i].color;
               }
            } else {
               this.players[i].opponent().color = 1 - this.players[i].color;
               this.players[i].redraw();
            }
         }

         if(!this.answered[0] || !this.answered[1]) {
            this.inGame = false;
         }
      }

      this.localOnly = false;
      this.loadingHistory = false;
      this.repaint();
      this.serviceRepaints();
      // If the local dragging flag is still set at this point, a resign packet carrying
      // players[1]'s seat is sent.
      if(this.players[0].dragging) {
         this.sendResign(this.players[1].seat);
      }

      // With a final result pending, only the board is shown, and the deferred requests below are
      // not replayed.
      if(this.exitPending) {
         this.showBoard();
         return true;
      } else {
         if(this.previousDisplayable == this.display.getCurrent()) {
            this.showBoard();
         }

         // Deferred requests are replayed in the order undo, draw, swap, new game, each defaulting
         // to no and targeting players[1].seat. The first opens the info slot, and a later one
         // goes to the confirm slot.
         if(this.opponentUndo) {
            if(this.infoOpen) {
               this.dialogText = "对方请求悔棋！";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 101;
               this.confirmTarget = this.players[1].seat;
               this.confirmYes = false;
            } else {
               this.infoText = "对方请求悔棋！";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 101;
               this.infoTarget = this.players[1].seat;
               this.infoYes = false;
            }

            this.repaint();
            this.serviceRepaints();
         }

         if(this.opponentDraw) {
            if(this.infoOpen) {
               this.dialogText = "对方请求和棋！您同意吗？";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 103;
               this.confirmTarget = this.players[1].seat;
               this.confirmYes = false;
            } else {
               this.infoText = "对方请求和棋！您同意吗？";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 103;
               this.infoTarget = this.players[1].seat;
               this.infoYes = false;
            }

            this.repaint();
            this.serviceRepaints();
         }

         if(this.opponentSwap) {
            if(this.infoOpen) {
               this.dialogText = "对方请求交换颜色！您同意吗？";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 107;
               this.confirmTarget = this.players[1].seat;
               this.confirmYes = false;
            } else {
               this.infoText = "对方请求交换颜色！您同意吗？";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 107;
               this.infoTarget = this.players[1].seat;
               this.infoYes = false;
            }

            this.repaint();
            this.serviceRepaints();
         }

         if(this.opponentNewGame) {
            if(this.infoOpen) {
               this.dialogText = "对方请求开始新棋局！您同意吗？";
               this.confirmTwoButtons = true;
               this.confirmOpen = true;
               this.confirmCommand = 109;
               this.confirmTarget = this.players[1].seat;
               this.confirmYes = false;
            } else {
               this.infoText = "对方请求开始新棋局！您同意吗？";
               this.infoTwoButtons = true;
               this.infoOpen = true;
               this.infoCommand = 109;
               this.infoTarget = this.players[1].seat;
               this.infoYes = false;
            }

            this.repaint();
            this.serviceRepaints();
         }

         return true;
      }
   }

   /**
    * Round 0 needs no start signal, so both sides count as answered.
    */
   private final boolean handleRoundInfo(Packet packet) {
      this.roundCount = packet.getInt(8);
      if(this.roundCount == 0) {
         this.answered[0] = true;
         this.answered[1] = true;
      }

      return true;
   }

   /**
    * Replays a stored game when byte 8 is 1. Board and panels are reset, then up to the move count
    * at byte 80 is read as four shorts per move from byte 88, stopping at the end of the packet or
    * at the first square off the board. Byte 76 holds a 1-based colour that decides mirroring.
    */
   private final boolean handleHistory(Packet packet) {
      int offset = 8;
      if(packet.getInt(8) != 1) {
         return true;
      } else {
         offset += 4;
         this.board.reset();
         this.players[0].redraw();
         this.players[0].setActive(false);
         this.players[1].redraw();
         this.players[1].setActive(false);
         offset += 64;
         int firstColor = packet.getInt(76) - 1;
         offset += 4;
         short moveCount = packet.getShort(80);
         offset += 2;
         offset += 2;
         offset += 2;
         offset += 2;
         int redIndex = this.players[0].color == 0?0:1;
         // Mirroring starts on when red's panel colour differs from that colour and then
         // alternates, so every other move is mirrored.
         boolean flip = this.currentPlayer(redIndex).color != firstColor;
         // Number of complete 8-byte moves after the header; a 120-byte packet, for example, holds
         // (120 - 88) / 8 = 4.
         int available = packet.data.length > offset?(packet.data.length - offset) / 8:0;
         int limit = Math.min(moveCount, available);

         for(int i = 0; i < limit; ++i) {
            int fromX = packet.getShort(offset);
            offset += 2;
            int fromY = packet.getShort(offset);
            offset += 2;
            int toX = packet.getShort(offset);
            offset += 2;
            int toY = packet.getShort(offset);
            offset += 2;
            if(!this.isOnBoard(fromX, fromY) || !this.isOnBoard(toX, toY)) {
               break;
            }

            // mirror coordinates recorded from the other side of the board
            if(flip) {
               // On the 9×10 grid x runs from 0 to 8 and y from 0 to 9, so (1, 0) becomes (7, 9).
               fromX = 8 - fromX;
               fromY = 9 - fromY;
               toX = 8 - toX;
               toY = 9 - toY;
            }

            flip = !flip;
            // Even-numbered moves are played for redIndex and odd ones for the other index, both
            // through placePiece, so the active side and the clocks follow the replay.
            this.placePiece(i % 2 == 0?redIndex:1 - redIndex, fromX, fromY, toX, toY);
         }

         if(!this.localOnly) {
            this.showDialog("双方装入棋谱！", 2);
         }

         return true;
      }
   }

   /**
    * Valid squares have x from 0 to 8 and y from 0 to 9; handleHistory stops at the first move
    * outside them.
    */
   private final boolean isOnBoard(int x, int y) {
      return x >= 0 && x <= 8 && y >= 0 && y <= 9;
   }

   /**
    * Start packet read by handleSeatInfo: type 16385, body length 52, 1-based colour at 8, name
    * bytes at 12, and red and black scores as shorts at 56 and 58. The clock limits come from
    * clockTimes; a 600 s limit goes out as 0, 10 and 0.
    */
   public final boolean sendStart(int color, byte[] name, int timeLeft, int timeUsed, int redScore, int blackScore) {
      int limit = this.clockTimes[1];
      int step = this.clockTimes[2];
      Packet packet = new Packet(60);
      packet.putInt(0, 16385);
      packet.putInt(4, 52);
      packet.putInt(8, color);
      packet.putBytes(12, name, name.length);
      // limits are sent as hours, minutes and seconds
      packet.putInt(32, limit / 3600);
      packet.putInt(36, limit % 3600 / 60);
      packet.putInt(40, limit % 60);
      packet.putInt(44, step / 3600);
      packet.putInt(48, step % 3600 / 60);
      packet.putInt(52, step % 60);
      packet.putShort(56, (short)redScore);
      packet.putShort(58, (short)blackScore);
      return this.session.connection.send(packet, -1);
   }

   /**
    * Refuses every opponent request whose dialog is still unanswered when a final result is shown;
    * each send also clears its own pending flag.
    */
   public final void declinePendingRequests() {
      if(this.pendingUndo) {
         this.sendUndoReply(this.players[1].color + 1, 2);
      }

      if(this.pendingNewGame) {
         this.answerNewGame(2);
      }

      if(this.pendingDraw) {
         this.sendDrawReply(this.players[1].seat + 1, 2);
      }

   }

   /**
    * Sends the 1-based seat with the same type code that arrives as a time warning; in a full room
    * nothing is sent and the result is false.
    */
   public final boolean sendTimeout(int seat) {
      if(this.isFullRoom()) {
         return false;
      } else {
         Packet packet = new Packet(12);
         packet.putInt(0, -2147467259);
         packet.putInt(4, 0);
         ++seat;
         packet.putInt(8, seat);
         return this.session.connection.send(packet, -1);
      }
   }

   /**
    * Clearing activePlayer first stops every clock until placePiece names the next mover.
    * Coordinates are shorts at 8-14, the seat at 16 and the time values at 20-32; handleMove reads
    * the seat and the first two time values back.
    */
   public final boolean sendMove(int fromX, int fromY, int toX, int toY, int seat, int timeUsed, int stepTime, int opponentTimeUsed, int opponentStepTime) {
      this.activePlayer = null;
      Packet packet = new Packet(40);
      packet.putInt(0, 16386);
      packet.putInt(4, 28);
      packet.putShort(8, (short)fromX);
      packet.putShort(10, (short)fromY);
      packet.putShort(12, (short)toX);
      packet.putShort(14, (short)toY);
      packet.putInt(16, seat);
      packet.putInt(20, timeUsed);
      packet.putInt(24, stepTime);
      packet.putInt(28, opponentTimeUsed);
      packet.putInt(32, opponentStepTime);
      return this.session.connection.send(packet, -1);
   }

   /**
    * All sizes from measureText are in 4-pixel units and multiplied by 4 here. The box is centred
    * on the 240×320 screen and is 5 units taller than text plus padding, to leave room for the
    * buttons. Example: 23 text columns with a padding of 2 give (23 + 4) × 4 = 108 pixels and x =
    * (240 - 108) / 2 = 66.
    */
   private final void drawDialog(Graphics graphics) {
      if(this.infoText.length() < 1) {
         return;
      }

      int[] size = new int[]{0, 0};
      if(this.confirmOpen) {
         this.measureText(this.dialogText, size);
      } else if(this.infoOpen) {
         this.measureText(this.infoText, size);
      }

      int x = (240 - (size[0] + GameConstants.dialogPaddingX * 2) * 4) / 2;
      int y = (320 - (size[1] + GameConstants.dialogPaddingY * 2 + 5) * 4) / 2;
      graphics.setColor(13421772);
      graphics.fillRect(x, y, (size[0] + GameConstants.dialogPaddingX * 2) * 4, (size[1] + GameConstants.dialogPaddingY * 2 + 5) * 4);
      graphics.setColor(14616614);
      // Multi-line text is drawn from the lineBreaks ranges, lineHeight × 4 pixels apart;
      // single-line text is drawn in one call.
      if(this.lineHeight != size[1]) {
         for(int line = 1; line < 20; ++line) {
            if(this.lineBreaks[line] != 0) {
               if(this.confirmOpen) {
                  graphics.drawString(this.dialogText.substring(this.lineBreaks[line - 1], this.lineBreaks[line]), x + GameConstants.dialogPaddingX * 4, y + GameConstants.dialogPaddingY * 4 + (line - 1) * this.lineHeight * 4, 20);
               } else if(this.infoOpen) {
                  graphics.drawString(this.infoText.substring(this.lineBreaks[line - 1], this.lineBreaks[line]), x + GameConstants.dialogPaddingX * 4, y + GameConstants.dialogPaddingY * 4 + (line - 1) * this.lineHeight * 4, 20);
               }
            }
         }
      } else if(this.confirmOpen) {
         graphics.drawString(this.dialogText, x + GameConstants.dialogPaddingX * 4, y + GameConstants.dialogPaddingY * 4, 20);
      } else if(this.infoOpen) {
         graphics.drawString(this.infoText, x + GameConstants.dialogPaddingX * 4, y + GameConstants.dialogPaddingY * 4, 20);
      }

      // Two buttons sit at the bottom-left and bottom-right of the text area, and the selected one
      // gets a double outline, the left one when the answer is yes. A single button is centred at
      // x = 105, which is 120 minus half of its 30-pixel width.
      if(this.confirmOpen) {
         if(this.confirmTwoButtons) {
            Globals.drawRegion(x + GameConstants.dialogPaddingX * 4, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 0, 0, graphics, true);
            Globals.drawRegion(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 30, 0, graphics, true);
            graphics.setColor(16645449);
            if(this.confirmYes) {
               graphics.drawRect(x + GameConstants.dialogPaddingX * 4 - 1, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
               graphics.drawRect(x + GameConstants.dialogPaddingX * 4, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
               return;
            }

            graphics.drawRect(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30 - 1, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
            graphics.drawRect(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
            return;
         }

         Globals.drawRegion(105, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 60, 0, graphics, true);
         graphics.setColor(16645449);
         graphics.drawRect(104, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
         graphics.drawRect(105, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
         return;
      }

      // The info slot uses the same button layout, driven by infoTwoButtons and infoYes.
      if(this.infoTwoButtons) {
         Globals.drawRegion(x + GameConstants.dialogPaddingX * 4, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 0, 0, graphics, true);
         Globals.drawRegion(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 30, 0, graphics, true);
         graphics.setColor(16645449);
         if(this.infoYes) {
            graphics.drawRect(x + GameConstants.dialogPaddingX * 4 - 1, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
            graphics.drawRect(x + GameConstants.dialogPaddingX * 4, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
            return;
         }

         graphics.drawRect(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30 - 1, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
         graphics.drawRect(x + (size[0] + GameConstants.dialogPaddingX) * 4 - 30, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
         return;
      }

      Globals.drawRegion(105, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16, MessageBox.buttonImage, 60, 0, graphics, true);
      graphics.setColor(16645449);
      graphics.drawRect(104, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4 - 1, 32, 18);
      graphics.drawRect(105, y + (size[1] + GameConstants.dialogPaddingY * 2) * 4, 30, 16);
   }

   // Breaks the text into lines that fit the dialog; bracketed names are kept on one line.
   private final void measureText(String text, int[] size) {
      int textWidth = Environment.font.stringWidth(text);
      // Long text is wrapped at dialogTextWidth pixels, with the box fixed at that width. The
      // break offsets are rebuilt from scratch in lineBreaks on every call, that is, on every
      // paint.
      if(textWidth > GameConstants.dialogTextWidth) {
         for(int i = 0; i < 20; ++i) {
            this.lineBreaks[i] = 0;
         }

         size[0] = GameConstants.dialogTextWidth / 4;
         size[1] = this.lineHeight;
         int lineWidth = 0;
         int bracketStart = 0;
         int bracketWidth = 0;
         boolean inBracket = false;

         // The running width grows one character at a time. When it reaches the limit, a break is
         // recorded at the current character, which starts the next line. Example with 12-pixel
         // characters and a 60-pixel limit: the character at position 4 brings the width to 60, so
         // lineBreaks[1] = 4 and the new line starts at 12.
         for(int pos = 0; pos < text.length(); ++pos) {
            if(text.substring(pos, pos + 1).compareTo("［") == 0) {
               inBracket = true;
               bracketStart = pos;
            } else if(text.substring(pos, pos + 1).compareTo("］") == 0) {
               if(inBracket) {
                  bracketWidth += Environment.font.stringWidth(text.substring(pos, pos + 1));
               }

               inBracket = false;
            }

            // Inside a bracket the width is collected separately. If the bracketed text plus a
            // closing bracket would reach the limit, the break goes before the opening bracket, so
            // the whole bracketed name moves to the next line.
            if(inBracket) {
               bracketWidth += Environment.font.stringWidth(text.substring(pos, pos + 1));
               if(lineWidth + bracketWidth + Environment.font.stringWidth("］") >= GameConstants.dialogTextWidth) {
                  size[1] += this.lineHeight;

                  for(int line = 1; line < 20; ++line) {
                     if(this.lineBreaks[line] == 0) {
                        this.lineBreaks[line] = bracketStart;
                        break;
                     }
                  }

                  inBracket = false;
                  bracketStart = 0;
                  lineWidth = bracketWidth;
                  bracketWidth = 0;
               }
            } else {
               // After a bracket closes, its collected width is added to the line in one step on
               // the next character.
               if(bracketWidth == 0) {
                  lineWidth += Environment.font.stringWidth(text.substring(pos, pos + 1));
               } else {
                  lineWidth += bracketWidth;
                  bracketWidth = 0;
               }

               if(lineWidth >= GameConstants.dialogTextWidth) {
                  size[1] += this.lineHeight;
                  inBracket = false;

                  for(int line = 1; line < 20; ++line) {
                     if(this.lineBreaks[line] == 0) {
                        this.lineBreaks[line] = bracketWidth == 0?pos:bracketStart;
                        break;
                     }
                  }

                  bracketStart = 0;
                  lineWidth = Environment.font.stringWidth(text.substring(pos, pos + 1));
                  bracketWidth = 0;
               }
            }
         }

         // The first free slot receives the text length, which closes the last line for
         // drawDialog.
         for(int line = 1; line < 20; ++line) {
            if(this.lineBreaks[line] == 0) {
               this.lineBreaks[line] = text.length();
               return;
            }
         }

         return;
      }

      // Short text is measured in 4-pixel columns, rounded up; 90 pixels, for example, gives 23
      // columns, shown on one line.
      int columns = textWidth / 4;
      if(textWidth % 4 != 0) {
         ++columns;
      }

      size[0] = columns;
      size[1] = this.lineHeight;
   }

   /**
    * Only the help box opened by showHelp uses id 814; result 31 returns the display to this
    * canvas.
    */
   public final void onDialogResult(int result, int id) {
      if(id == 814 && result == 31) {
         Globals.app.display.setCurrent(this);
      }

   }
}
