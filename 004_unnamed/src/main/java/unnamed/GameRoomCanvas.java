/*
 * Runs the game-room screen of a three-seat card game client: it draws the seats, a six-button
 * bottom menu, two scrolling text lines and two settings pages, and drives the server exchange
 * that leads into a round. connectServer starts a CallbackThread whose event 1 calls
 * sendJoinRequest, and later replies arriving through onPacket trigger the next request: login
 * reply → sendPlayerInfo, server info → sendRoomConfig, match reply → sendGameConfig and
 * sendKeepAlive. Reply codes are the request codes with the top bit set, e.g. 0x03000001 is
 * answered by 0x83000001. Room, seat and ready packets fill the shared players array, where index
 * 1 is the local player and each seat's next chain lists its watchers. state moves from IDEL
 * through READY and PENDING to DATING, when game status 3 hands the display to a CardGameCanvas
 * and ticks and notices start going to listener; a second CallbackThread (event 2) repaints every
 * 200 ms while scrolling is true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import room.GLWorld;

/**
 * One object serves as the room canvas and as the listener for widget events, TextBox commands,
 * connection events and incoming packets, so every callback below reads and writes the same
 * fields.
 */
public final class GameRoomCanvas
    extends Canvas
    implements EventListener, CommandListener, ConnectionListener, PacketListener,
    ActionHandler {

  /**
   * Shared by two fields: for matchMode they select random, minimum-score or named-user matching;
   * for playChoice 0 means take part and 1 means watch.
   */
  private static final byte MODE_RAND = 0;
  private static final byte MODE_POINT = 1;
  private static final byte MODE_USER = 2;

  /**
   * Values of state: IDEL in the room, READY after the server confirms the local player's ready,
   * PENDING once game status 0, 1 or 2 arrives, DATING after the game screen has started a round.
   */
  private static final byte IDEL = 0;
  private static final byte PENDING = 1;
  private static final byte READY = 2;
  private static final byte DATING = 3;

  /**
   * soundOption works as two bits: bit 0 mirrors SaveStorage.helpOn (first checkbox), bit 1
   * mirrors UiUtils.config.soundOn (auto-ready checkbox), so OPTION_BOTH is 1 | 2.
   */
  private final static byte OPTION_NONE = 0;
  private final static byte OPTION_SOUND = 1;
  private final static byte OPTION_AUTO_READY = 2;
  private final static byte OPTION_BOTH = 3;

  /**
   * Selectors for appendMessage: MESSAGE_TOP replaces firstLine, which paint draws at
   * SystemUtil.footerY; MESSAGE_BOTTOM replaces secondLine, drawn inside the title bar at y 10.
   */
  private static final int MESSAGE_TOP = 0;
  private static final int MESSAGE_BOTTOM = 1;

  /**
   * Raw key codes compared in goMenu only while a settings page is open; the room view itself uses
   * Widget key constants.
   */
  private static final int KEY_CLEAR = -8;
  private static final int KEY_UP = -1;
  private static final int KEY_DOWN = -2;
  private static final int KEY_SELECT = -5;
  private static final int KEY_SOFT_LEFT = -6;
  private static final int KEY_SOFT_RIGHT = -7;
  private static final int KEY_NUM2 = 50;
  private static final int KEY_NUM5 = 53;
  private static final int KEY_NUM8 = 56;

  /**
   * Dialog ids handed to DialogCanvas and returned to onDialogResult, which switches on them.
   */
  private static final int DIALOG_SERVER_ERROR = 1;
  private static final int DIALOG_EXIT = 7;
  private static final int DIALOG_NETWORK_AGAIN = 8;
  private static final int DIALOG_DROP = 9;
  private static final int DIALOG_RELOGIN = 10;
  private static final int DIALOG_START_ERROR = 77;
  private static final int DIALOG_OPEN_NOTICE = 804;
  private static final int DIALOG_BACK = 814;
  private static final int DIALOG_MATCH_ID = 864;

  /**
   * Reply codes dispatched by onPacket; any other code falls through to listener.
   */
  private static final int CMD_SERVER_INFO = 0x80000014;
  private static final int CMD_LOGIN = 0x83000001;
  private static final int CMD_MATCH = 0x83000002;
  private static final int CMD_ENTER_ROOM = 0x83000010;
  private static final int CMD_SEAT_ADDED = 0x83000011;
  private static final int CMD_SEAT_LEFT = 0x83000012;
  private static final int CMD_PLAYER_READY = 0x83000013;
  private static final int CMD_GAME_STATUS = 0x83000014;
  private static final int CMD_CHAT = 0x83000020;
  private static final int CMD_SERVER_CONFIG = 0x8300003B;
  private static final int CMD_AD_FETCH = 0x83000400;
  private static final int CMD_GAME_NOTICE = 0x83001007;
  private static final int CMD_SERVER_NOTICE = 0x03000016;
  private static final int CMD_SERVER_NOTICE_UTF = 0x113;

  /**
   * SEAT_BUTTON_START indexes startButtons, while SEAT_BUTTON_EXIT indexes menuButtons (the
   * rightmost bottom button).
   */
  private static final short SEAT_BUTTON_START = 0;
  private static final short SEAT_BUTTON_EXIT = 5;

  // sub canvas
  private CardGameCanvas gameScreen = null;

  /**
   * Static, so these marks are shared by every instance and cleared by releaseResources.
   */
  private static Image im_mark_ready = null;
  private static Image im_mark_host = null;

  /**
   * Set once loadAssets has built the widgets; a later loadAssets call then returns at once. The
   * constructor resets it and assetsReady so a new instance loads again.
   */
  private static boolean resourcesLoaded = false;

  public static boolean assetsReady = false;

  /**
   * Passed to gameScreen.startRound: height carries seatType, plus 4 when spectating, and width is
   * 1 when resuming.
   */
  private SpriteSizes startInfo = null;

  /**
   * Snapshot of matchMode taken when the match settings are confirmed; decides which match request
   * is sent.
   */
  private byte lastMode;

  /**
   * Text from the match input row when not in score mode; also stored as the config tag.
   */
  private String passwordText = null;

  /**
   * True when the player chose to watch; becomes the watch bit of the match request.
   */
  private boolean observeFlag;

  /**
   * Set by layoutPages(true) so that confirming the match settings sends a match request once.
   */
  private boolean needsLaunch;

  /**
   * Flipped every 200 ms by the scroll loop; the seat icons are drawn only while it is false, so
   * they blink.
   */
  private boolean flashPhase;

  /**
   * Counter 0..15 advanced by the scroll loop; paint maps it to the animation frame of empty
   * seats.
   */
  private int animFrame;

  /**
   * Enables the seat animation inside the scroll loop; cleared once state reaches DATING or a game
   * status arrives.
   */
  private boolean scrollActive;

  /**
   * Set by releaseResources; onPacket then drops every packet.
   */
  private boolean closed = false;

  /**
   * Horizontal scroll offsets of the two text lines in pixels; positive moves the text left,
   * negative centres or enters from the right.
   */
  private int firstLineOffset;

  private int secondLineOffset;

  /**
   * 0 hides the start-button highlight; 1 and 2 select alternate frames and are swapped on every
   * tick while the start button has focus.
   */
  private byte blinkState;

  /**
   * True after a successful room reply and false once a round starts; resetMatch uses it to decide
   * whether seats are cleared.
   */
  public boolean gameStarted;

  /**
   * rowCount rows are laid out by layoutPages; pageIndex starts at 1 and paint treats page 1 as
   * the rows whose rowY is below 1000.
   */
  private byte rowCount;

  private byte pageCount;

  private byte pageIndex;

  /**
   * Focused row on a settings page; row 0 of the match page is a header and is never focused.
   */
  private byte optionCursor;

  /**
   * Quick (tournament) mode: the name comes from the config subtitle, the match id from
   * MatchCanvas, random matching is forced and user names are hidden.
   */
  public boolean quickMatch;

  public boolean resuming;
  public boolean inRunningGame;
  public boolean spectating;
  public boolean busy;
  /**
   * Seat number the server assigned in the room reply, -1 when none.
   */
  public int seatType;

  private GLWorld world;

  private Command okCommand = null;
  private Command cancelCommand = null;

  private Image titleImage = null;
  private Image voiceIconDot = null;
  private Image voiceIcon = null;
  private Image seatIcon = null;
  private Image seatIconAlt = null;
  public Image bgImage = null;
  private Image tableImage = null;

  private Image logoImage = null;
  private StringBuffer firstLine = new StringBuffer();

  private StringBuffer secondLine = new StringBuffer();

  /**
   * Row y positions of the settings pages; rows on page n ≥ 2 are stored as n * 1000 + y.
   */
  private int[] rowY;

  /**
   * Three seats; index 1 is always the local player after the seat rotation in onRoomReply, and
   * each Unit's next chain holds that seat's watchers.
   */
  public Unit[] players = null;
  public int state;

  /**
   * Working copy of the two game-setting checkboxes, written back only when the page is confirmed.
   */
  private byte soundOption;

  /**
   * Text entry for the match value, rebuilt each time the input row is selected.
   */
  private TextBox inputBox = null;

  /**
   * True while this canvas handles notices itself; set false when the game screen takes over,
   * after which non-fatal notices go to listener.
   */
  public boolean notifyEnabled;

  /**
   * Receives ticks while DATING, non-fatal notices while notifyEnabled is false, and every packet
   * code not handled in onPacket.
   */
  public PacketListener listener = null;

  public GameConnection connection = null;

  public String userName = null;

  public String serverName = null;

  public String roomName = null;

  /**
   * Table number from the room reply, -1 when not seated; shown to the user as tableNo + 1.
   */
  public short tableNo = -1;

  public int userCount;

  /**
   * The game-status packet that started the round, kept for the game screen to read.
   */
  public DataBuffer pendingPacket = null;

  /**
   * Online count taken from a successful match reply and shown in the bottom info line.
   */
  private int onlineCount;

  /**
   * Its text is opened as a URL when the open-notice dialog returns action 30.
   */
  private StringBuffer exitMessage = null;

  public boolean resumePending = false;

  /**
   * Holds the images of roomres.png only between loadAssets and loadImages, which drops the array.
   */
  private Image[] resourceImages = null;

  /**
   * Counts read by onServerInfo; serverListCount also sizes the array built by parseServerList.
   */
  private static int entryCount;

  private static int serverListCount;

  /**
   * Keeps the event-2 scroll loop running; clearing it ends the loop after its current step.
   */
  private boolean scrolling;

  /**
   * Only one of these is true at a time; while either is set, paint and goMenu show and drive a
   * settings page in place of the room.
   */
  private boolean matchSettingsOpen;

  private boolean gameSettingsOpen;

  private byte playChoice = MODE_RAND;

  private byte matchMode = MODE_RAND;

  /**
   * Limits idle-timeout dialogs to one until the next login reply clears it.
   */
  private boolean disconnectNotified = false;

  /**
   * Text of the match input row: a score for minimum-score mode, a user name otherwise.
   */
  private StringBuffer matchInput = new StringBuffer();

  /**
   * Added to a server seat number before seatIndex so the local player lands at index 1.
   */
  private int seatOffset;

  /**
   * Minimum score parsed on confirm; 0 when the input is not a number.
   */
  private int pendingValue = -1;

  public Menu buttonGroup = null;

  public ImageSprite[] startButtons = null;

  public ImageSprite[] menuButtons = null;

  public Image[][] pieceImages = null;

  public Image[][] buttonImages = null;
  public GameScreen menuView = null;
  /**
   * Heartbeat packet built once and reused; only its time field is rewritten per send.
   */
  private DataBuffer heartbeat = null;
  /**
   * Tick of the last heartbeat; onTick sends a new one when more than 59 s have passed.
   */
  private long lastTick;

  public GameRoomCanvas(GLWorld world) {
    // Both flags are static, so they are reset here to make loadAssets rebuild the images and
    // widgets for this instance.
    resourcesLoaded = false;
    assetsReady = false;

    this.world = world;
    blinkState = 0;

    // Exactly three seats; seatIndex and wrapSeat assume this count.
    players = new Unit[3];
    for (int i = 0; i < players.length; i++) {
      players[i] = new Unit();
      players[i].clear();
    }
    // A new room starts idle with notices handled here.
    state = IDEL;
    notifyEnabled = true;
    SystemUtil.setFullScreen(this, true);
  }

  /**
   * commandAction
   *
   * @param command Command
   * @param displayable Displayable
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Only commands of the match-value TextBox are handled; others are ignored.
    UiUtils.debugLog(1);
    if (command == okCommand) {
      if (displayable == inputBox) {
        // num stays 0 when the text is not an integer, so bad score input becomes "0".
        int num = 0;
        if (matchMode == MODE_POINT) {
          try {
            num = Integer.parseInt(inputBox.getString().trim());
          } catch (Exception e) {
          }
        }
        if (matchInput.length() > 0) {
          matchInput.delete(0, matchInput.length());
        }
        // In score mode the parsed number replaces the text, e.g. " 120 " is stored as "120".
        matchInput.append( (matchMode == MODE_POINT) ?
                                       String.valueOf(num) : inputBox.getString());
        // Showing the TextBox hid this canvas and hideNotify cleared matchSettingsOpen, so it is
        // set again before returning to the settings page.
        matchSettingsOpen = true;
        UiUtils.world.display.setCurrent(this);
        return;
      }
    } else if (command == cancelCommand && displayable == inputBox) {
          // Cancel keeps matchInput as goMenu left it, the text the box was opened with.
          matchSettingsOpen = true;
          UiUtils.world.display.setCurrent(this);
    }
  }

  // focus change: show a hint for the focused button
     public final void onChange(Object source, boolean focused) {
          if (!focused) return;

          if (source instanceof ImageSprite) {
            if (source == startButtons[SEAT_BUTTON_START]) {
              appendMessage("“要开始游戏，请按下‘开始’按钮”", MESSAGE_TOP);
              return;
            }

            if (source == menuButtons[SEAT_BUTTON_EXIT]) {
              appendMessage("“退出游戏”", MESSAGE_TOP);
              return;
            }

            // Slot 3 is the match button, slot 2 settings, slot 0 user info, slot 1 help and slot
            // 4 reconnect, as the handlers in onEvent show.
            if (source == menuButtons[3]) {
              appendMessage("“重新匹配用户”", MESSAGE_TOP);
              return;
            }

            if (source == menuButtons[2]) {
              appendMessage("“游戏设置”", MESSAGE_TOP);
              return;
            }

            if (source == menuButtons[0]) {
              appendMessage("“用户信息”", MESSAGE_TOP);
              return;
            }

            if (source == menuButtons[1]) {
              appendMessage("“帮助信息”", MESSAGE_TOP);
              return;
            }

            if (source == menuButtons[4]) {
              appendMessage("“重新连接服务器”", MESSAGE_TOP);
              return;
            }
          }
        }

     /**
      * Handles activation of the room buttons and up/down moves inside buttonGroup; key 1002 is
      * ignored.
      */
     public final void onEvent(Object source, int key) {
          if (1002 == key) {
            return;
          }

          if (source instanceof ImageSprite) {
          	  if (source == startButtons[SEAT_BUTTON_START]) {
          	  	// Sends the ready request; the start button is disabled only when the packet was
          	  	// sent.
          	  	if(requestSeatChange()){
          	  		setStartEnabled(false);
          	  	}
            	  }else if (source == menuButtons[SEAT_BUTTON_EXIT]) {
            // Watchers leave at once without the confirmation dialog.
            if (spectating) {
              leaveRoom();
              return;
            }
            UiUtils.alert.showYesNo("提示",
                                        "退出,请选择［是］;更换游戏桌,请选择［否］然后选择［匹配］。", this,
                                        DIALOG_EXIT);
          }else if (source == menuButtons[3]) {
	    // Opens the match settings page; confirming it sends a new match request.
	    layoutPages(true);
          }else if (source == menuButtons[2]) {
          	layoutPages(false);
          }else if (source == menuButtons[0]) {
          	showUserInfo(true);
          }else if (source == menuButtons[1]) {
          	// The help dialog returns through DIALOG_BACK, which brings this canvas back.
          	DialogCanvas d=new DialogCanvas();
	        d.showOptions("帮助",
	"欢迎进入星乐游戏手机版－星乐斗地主！当您在空座位上落座后，系统将自动为您匹配对手；"+
	"准备就绪后请选择‘开始’项，人数一旦凑齐将迅速进入游戏。"+"\n\n"+"星乐客服电话："+
	"\n000-00000000。"+"\n\n"+"星乐客服信箱："+"\nsupport@mail.example",this,DIALOG_BACK,
	"返回",1);
            }else if (source == menuButtons[4]) {
            	// returnToLobby always returns true, so the start button is always disabled after
            	// a reconnect.
            	if (returnToLobby(true)) {
            	  setStartEnabled(false);
            	}
            }
          }

          if (source == buttonGroup) {
            UiUtils.debugLog(1);
            // Up and down swap focus between the start button and the match button by calling
            // update on the one that is not focused.
            if (Widget.KEY_UP == key || Widget.KEY_DOWN == key) {
              if (startButtons[SEAT_BUTTON_START].isFocused()) {
              	 menuButtons[3].update();
              	              return;
              }
                   startButtons[SEAT_BUTTON_START].update();
            }
          }
        }

        /**
         * Enables or disables the start button and repaints so its look changes at once.
         */
        public final void setStartEnabled(boolean mode) {
          startButtons[SEAT_BUTTON_START].enabled = mode;
          this.repaint();
        }


  /**
   * Starts the connection thread, then loads resources on the calling thread while the connection
   * proceeds; if loading fails the connection just opened is closed.
   */
  public final boolean enterGame(boolean quick) {
   	if (!connectServer(quick)) {
      UiUtils.world.display.setCurrent(UiUtils.world.currentScreen());
      return false;
    }

    if (!loadAssets()) {
      closeConnection();
      DialogCanvas d= new DialogCanvas();
      d.showInfoThen("提示", "装载游戏资源出错，请返回重试!",
          UiUtils.world.currentScreen());
      return false;
    }
    return true;
  }

  public final boolean connectServer(boolean flagQuick) {
    quickMatch = flagQuick;
    UiUtils.showShortMessage("正在连接服务器...");
    // Event 1 selects the connect-and-join branch of onMessage on the new thread.
    Thread connThread = new CallbackThread(this, 1, null);
    if (null == connThread) {
      return false;
    }
    connThread.start();
    return true;
  }

  /**
   * Closes the network, clears seats and state, and returns to the screen the world reports as
   * current.
   */
  public final void leaveRoom() {
    closeConnection();
    resetState();
    UiUtils.world.display.setCurrent(UiUtils.world.currentScreen());
  }

  /**
   * Builds the user-info text: server, room and table (hidden in quick mode), each seat with its
   * player, then the watchers of every seat.
   */
  public final void showUserInfo(boolean fromRoom) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("服务器：").append(serverName);
    if (!quickMatch) {
      if (roomName != null) {
        buffer.append("\n房间：").append(roomName);
      }
      if (tableNo != -1) {
        buffer.append("\n桌号：").append(tableNo + 1);
      }
    }
    else {
      buffer.append("\n为了保证比赛公平性，系统屏蔽所有参赛用户的用户名信息。");
    }
    buffer.append("\n\n");
    for (int i = 0; i < players.length; i++) {
      if (i != 0) {
        buffer.append("\n");
      }
      // With three seats the labels are: index 1 the local player, index 0 (wrapSeat(0)) the
      // previous player, index 2 the next player.
      if (players.length > 4) {
        buffer.append("［").append(i).append("］号玩家\n");
      }
      else if (i == 1) {
        buffer.append("［本家］\n");
      }
      else if (i == wrapSeat(0)) {
        buffer.append("［上家］\n");
      }
      else if (i == wrapSeat(2)) {
        buffer.append("［下家］\n");
      }
      else {
        buffer.append("［对家］\n");
      }
      if (players[i].title != null) {
        buffer.append(UiUtils.buildPlayerInfo(players[i], false));
      }
      else {
        buffer.append("无\n");
      }
    }
    // Watchers are listed only outside quick mode and once a room state exists; each entry ends
    // with the name of the seated player being watched.
    if (!quickMatch && state != IDEL) {
      boolean headerShown = false;
      int count = 0;
      for (int i = 0; i < players.length; i++) {
        Unit watcher = players[i].next;
        while (watcher != null) {
          if (count != 0) {
            buffer.append("\n\n");
          }
          if (!headerShown) {
            buffer.append("旁观用户：\n");
            headerShown = true;
          }
          boolean self = false;
          // Only a watcher compares names with userName, so the local watcher's own entry can be
          // marked.
          if (spectating) {
            self = watcher.title.compareTo(userName) == 0;
          }
          buffer.append(UiUtils.buildPlayerInfo(watcher, self));
          buffer.append("旁观：").append(players[i].title);
          watcher = watcher.next;
          count++;
        }
        count++;
      }
    }
    buffer.append(" ");
    DialogCanvas dialog = new DialogCanvas();
    // fromRoom picks the screen the dialog returns to: this canvas or the game screen.
    if (fromRoom) {
      dialog.showOptions("用户信息", buffer.toString(), this, DIALOG_BACK, "返回", 1);
      return;
    }
    dialog.showOptions("用户信息", buffer.toString(), gameScreen, DIALOG_BACK, "返回", 1);
  }

  // wraps a seat index into the range 0..2
  public static final int wrapSeat(int seat) {
    // Only one step of wrapping: -1 gives 2, 3 or more gives 0, 0..2 are returned unchanged.
    if (seat < 0) {
      return 2;
    }
    if (seat >= 3) {
      return 0;
    }
    return seat;
  }

  /**
   * Routes every dialog result by dialog id; cases that break rather than return end by showing
   * this canvas again.
   */
  public final void onDialogResult(int action, int dialogId) {
    UiUtils.debugLog(1);
    switch (dialogId){
    	case DIALOG_SERVER_ERROR:
    		 leaveRoom(); return;
    	case DIALOG_EXIT:
    		 if (action == DialogCanvas.ACTION_YES) {
    		   leaveRoom();
    		   return;
    		 }
    		 break;
        case DIALOG_NETWORK_AGAIN:
            // Reconnect: without key 1002 in navKeys a lobby reconnect is tried; with it the whole
            // world is reset.
            if (action == DialogCanvas.ACTION_YES || action == DialogCanvas.ACTION_OK) {
              if (!UiUtils.contains((short) 1002, UiUtils.navKeys)) {
                if (returnToLobby(true))
                return;
              }
              else {
                world.reset();
                return;
              }
            }
            else if (action == DialogCanvas.ACTION_NO) {
              // Declining the reconnect returns to the screen in use: the game screen during a
              // round, this canvas otherwise.
              if (state == DATING) {
                world.display.setCurrent(gameScreen);
              }
              else {
                world.display.setCurrent(this);
              }
              return;
            }
            break;
    	case DIALOG_DROP:
    		 leaveRoom(); return;
    	case DIALOG_RELOGIN:
    		 // Shows the room again and re-sends the player-info packet, which restarts the chain
    		 // at the server-info reply.
    		 world.display.setCurrent(this);
    		 sendPlayerInfo();
    		 return;
    	case DIALOG_START_ERROR:
    		 if (action == DialogCanvas.ACTION_YES) {
    	                 closeConnection();
    	                 UiUtils.world.reset();
    	                 return;
    	               }
    	               break;
    	case DIALOG_OPEN_NOTICE:
    	// Action 30 opens exitMessage as a URL and ends the MIDlet; action 31 resets the world.
    	if (action == 30) {
                  SystemUtil.openUrl(UiUtils.world, exitMessage.toString());
                  UiUtils.world.notifyDestroyed();
                } else if (action == 31) {
                  UiUtils.world.reset();
                }
                 break;
        case DIALOG_BACK:
        	 // Only action 31 returns to this canvas; any other action leaves the display
        	 // untouched.
        	 if (action == 31) {
                         UiUtils.world.display.setCurrent(this);
                 }
                 return;
    	case DIALOG_MATCH_ID:
    		UiUtils.showShortMessage("正在登录服务器..");
    		                  sendPlayerInfo();
    		                  return;
    	default:
    		break;
    }
    UiUtils.world.display.setCurrent(this);
  }


  /**
   * paint
   *
   * @param g Graphics
   */
  public final void paint(Graphics g) {
    // A settings page replaces the whole room view and the method returns after drawing it.
    if (matchSettingsOpen || gameSettingsOpen) {
      UiUtils.drawBackground(g);
      g.setColor(0);
      UiUtils.drawTitleBar(g,
                                 (matchSettingsOpen ? "匹配设置" : "游戏设置"));

      if (matchSettingsOpen) {
        if ( (pageCount > 1)) {
          // pageIndex 1 is the first page, whose rows have rowY below 1000, so it is compared as
          // page 0 and the header is drawn only there.
          byte currentPage = pageIndex;
          if (currentPage == 1) {
            currentPage = 0;
            g.drawString("选择游戏模式", 2, rowY[0], 20);
          }

          // A row is drawn only on its page; rowY above 1000 is shifted back by pageIndex * 1000,
          // e.g. 2035 on page 2 is drawn at y 35.
          if ( (rowY[1] / 1000) == currentPage) {
            UiUtils.drawCheckbox(g, "参与游戏",
                                       (playChoice == MODE_RAND), 2,
                                       rowY[1] -
                                       ( (rowY[1] > 1000) ?
                                        pageIndex * 1000 : 0), 0);
          }
          // adjust walks the row order: 0 header, 1 take part, 2 watch, then the match header,
          // random, minimum score, named user (not in quick mode) and the input row last.
          int adjust = 2;
          if ( (isLocked() == false)) {
            if ( (rowY[2] / 1000) == currentPage) {
              UiUtils.drawCheckbox(g, "旁观游戏",
                                         (playChoice == MODE_POINT), 2,
                                         rowY[2] -
                                         ( (rowY[2] > 1000) ?
                                          pageIndex * 1000 : 0), 0);
            }
            adjust++;

          }

          if ( (rowY[adjust] / 1000) == currentPage) {
            g.drawString("选择匹配方式", 2,
                               rowY[adjust] -
                               ( (rowY[adjust] > 1000) ?
                                pageIndex * 1000 : 0), 20);
          }
          adjust++;
          if ( (rowY[adjust] / 1000) == currentPage) {
            UiUtils.drawCheckbox(g, "随机选择",
                                         (matchMode == MODE_RAND), 2,
                                         rowY[adjust] -
                                         ( (rowY[adjust] > 1000) ?
                                          pageIndex * 1000 : 0), 0);
          }
          adjust++;
          if ( (rowY[adjust] / 1000) == currentPage) {
            UiUtils.drawCheckbox(g, "指定最小积分",
                                       (matchMode == MODE_POINT), 2,
                                       rowY[adjust] -
                                       ( (rowY[adjust] > 1000) ?
                                        pageIndex * 1000 : 0), 0);
          }
          adjust++;
          if ( (quickMatch == false)) {
            if ( (rowY[adjust] / 1000) == currentPage) {
              UiUtils.drawCheckbox(g, "指定用户",
                                         (matchMode == MODE_USER), 2,
                                         rowY[adjust] -
                                         ( (rowY[adjust] > 1000) ?
                                          pageIndex * 1000 : 0), 0);
            }
          }
          // The input row, always the last row, appears only for score or named-user matching.
          if ( (matchMode > MODE_RAND) && (rowY[rowCount - 1] / 1000) == currentPage) {
            UiUtils.drawLabelLine(g, "",
                                            (matchInput.length() > 0) ?
                                            matchInput.toString() :
                                            "",
                                            2,
                                            rowY[rowCount - 1] -
                                            ( (rowY[rowCount - 1] >
                                               1000) ?
                                             pageIndex * 1000 : 0));
          }
        }
        else {
          g.drawString("选择游戏模式",
                             2, rowY[0], 20);
          UiUtils.drawCheckbox(g, "参与游戏", (playChoice == MODE_RAND),
                                     2,
                                     rowY[1], 0);
          int adjust = 2;
          if (!isLocked()) {
            UiUtils.drawCheckbox(g, "旁观游戏", (playChoice == MODE_POINT),
                                       2,
                                       rowY[2], 0);
            adjust++;
          }
          g.drawString("选择匹配方式",
                             2, rowY[adjust], 20);
          adjust++;
          UiUtils.drawCheckbox(g, "随机选择", (matchMode == MODE_RAND),
                                     2,
                                     rowY[adjust], 0);
          adjust++;
          UiUtils.drawCheckbox(g, "指定最小积分",
                                     (matchMode == MODE_POINT), 2,
                                     rowY[adjust], 0);
          adjust++;

          if (!quickMatch) {
            UiUtils.drawCheckbox(g, "指定用户",
                                       (matchMode == MODE_USER), 2,
                                       rowY[adjust], 0);
          }
          if (matchMode > MODE_RAND ) {
            UiUtils.drawLabelLine(g, "",
                                            matchInput.toString(),
                                            2, rowY[rowCount - 1]);
          }
        }
      }
      else {
        UiUtils.drawCheckbox(g, "开启声音",
                                   (soundOption == OPTION_SOUND ||
                                    soundOption == OPTION_BOTH), 2,
                                   rowY[0], 1);
        UiUtils.drawCheckbox(g, "自动举手",
                                   (soundOption == OPTION_AUTO_READY ||
                                    soundOption == OPTION_BOTH), 2,
                                   rowY[1], 1);
      }
      // The focus frame surrounds optionCursor's row, with the same page shift as the rows.
      UiUtils.drawRoundFrame(g, 1,
                                   rowY[optionCursor] -
                                   ( (rowY[optionCursor] > 1000) ?
                                    pageIndex * 1000 : 0), 238,
                                   SystemUtil.rowHeight - 1);

      // Soft-key buttons sit at the bottom of a 240x320 layout; left confirms and right cancels in
      // goMenu.
      UiUtils.drawButton(g, "确定", 2, 320 - SystemUtil.rowHeight - 1,
                               60, SystemUtil.rowHeight);
      UiUtils.drawButton(g, "返回", 178, 320 - SystemUtil.rowHeight - 1,
                               60, SystemUtil.rowHeight);

      UiUtils.drawPageArrows(g, pageCount, pageIndex);

      return;
    }

    // draw background
    UiUtils.alert.paintCheckerboard(g, 0, 0, 240, 320);

    //-draw title
    g.drawImage(logoImage, 18, 50, Graphics.TOP | Graphics.LEFT);
    g.drawImage(titleImage, 116, 89, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xf8f1d8);
    g.fillRect(14, 7, 207, 26);
    g.setColor(0x524a40);

    // i takes 0 and 2, drawing two nested frames: 207x26 at (14,7) and 203x22 at (16,9).
    for (int i = 0; i < 3; i += 2) {
      g.drawRect(14 + i, 7 + i, 207 - (i * i), 26 - (i * i));
    }

    if (menuView != null) {
      // Draws buttonGroup and its buttons, appended to menuView in loadAssets.
      menuView.paint2(g);
    }

    // The four cursor icons vanish on every other loop step, since flashPhase flips every 200 ms.
    if (!flashPhase) {
      g.drawImage(seatIcon, SystemUtil.cursorPoints[0][0],
                     SystemUtil.cursorPoints[0][1], Graphics.TOP | Graphics.LEFT);
      g.drawImage(seatIcon, SystemUtil.cursorPoints[1][0],
                     SystemUtil.cursorPoints[1][1], Graphics.TOP | Graphics.LEFT);

      g.drawImage(seatIconAlt, SystemUtil.cursorPoints[2][0],
                     SystemUtil.cursorPoints[2][1], Graphics.TOP | Graphics.LEFT);
      g.drawImage(seatIconAlt, SystemUtil.cursorPoints[3][0],
                     SystemUtil.cursorPoints[3][1], Graphics.TOP | Graphics.LEFT);

    }

    //--- draw players
    for (int i = 0; i < players.length; i++) {
      // Occupied seats use frame (attack % 2) of the bgImage strip, each frame buttonRects[i][2]
      // pixels wide.
      if (players[i].title != null) {
            UiUtils.drawClippedImage(SystemUtil.buttonRects[i][0],
                                         SystemUtil.buttonRects[i][1],
                                         SystemUtil.buttonRects[i][2],
                                         SystemUtil.buttonRects[i][3], bgImage,
                                         (players[i].attack % 2)
                                         * SystemUtil.buttonRects[i][2], 0, g, true);
      }
      else {
        // Empty seats animate over frames 2, 3, 4, 3, 2 as animFrame runs 0-2, 3-5, 6-8, 9-11,
        // 12-15.
        UiUtils.drawClippedImage(SystemUtil.buttonRects[i][0],
                                     SystemUtil.buttonRects[i][1],
                                     SystemUtil.buttonRects[i][2],
                                     SystemUtil.buttonRects[i][3], bgImage,
                                     (animFrame < 3) ? 2 *
                                     SystemUtil.buttonRects[i][2] :
                                     (animFrame < 6) ? 3 *
                                     SystemUtil.buttonRects[i][2] :
                                     (animFrame < 9) ? 4 *
                                     SystemUtil.buttonRects[i][2] :
                                     (animFrame < 12) ? 3 *
                                     SystemUtil.buttonRects[i][2] : 2 *
                                     SystemUtil.buttonRects[i][2], 0, g, true);
      }

      // flagged marks a ready player at the seat's top-left; visited puts the second mark near the
      // bottom-right corner.
      if (players[i].flagged) {
        g.drawImage(im_mark_ready, SystemUtil.buttonRects[i][0],
                       SystemUtil.buttonRects[i][1],
                       Graphics.TOP | Graphics.LEFT);
      }

      if (players[i].visited) {
        g.drawImage(im_mark_host,
                       SystemUtil.buttonRects[i][0] + SystemUtil.buttonRects[i][2] - 3,
                       SystemUtil.buttonRects[i][1] +
                       SystemUtil.buttonRects[i][3] - 10,
                       Graphics.TOP | Graphics.LEFT);
      }

    }

    //wink start button
    if ( (blinkState > 0) && startButtons[SEAT_BUTTON_START].enabled) {
      UiUtils.drawClippedImage(147, 50, 56, 31,
                                   tableImage, 56 * ( (blinkState == 1) ? 0 : 1), 0,
                                   g, true);

    }

    // draw dots
    if (scrolling) {
          g.drawImage(voiceIcon, 21, 210,
                         Graphics.TOP | Graphics.LEFT);
          g.drawImage(voiceIconDot, 23, 214,
                         Graphics.TOP | Graphics.LEFT);
    }

    // draw first line
    g.setColor(0x0000ff);

    // The clip keeps the scrolling text inside a 135-pixel window starting at x 28; the
    // full-screen clip is restored before the next line.
    g.setClip(28, SystemUtil.footerY,
                  135, SystemUtil.lineHeight);

    g.drawString(firstLine.toString(), 28 - firstLineOffset, SystemUtil.footerY,
                     Graphics.TOP | Graphics.LEFT);

    g.setClip(0, 0, 240, 320);


    // draw second line
    g.setClip(21, 10, 194, SystemUtil.lineHeight);
    // The second line scrolls in a 194-pixel window inside the title bar.
    g.drawString(secondLine.toString(), 21 - secondLineOffset,
                 10, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 240, 320);
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void keyReleased(int keyCode) {
  }

  /**
   * keyPressed
   *
   * @param keyCode int
   */
  public final void keyPressed(int keyCode) {
    // Every key goes to goMenu; pointer and key release are ignored.
    goMenu(keyCode);
  }

  /**
   * goMenu
   *
   * @param code int
   */
  private void goMenu(int code) {
    // With a settings page open, keys move the cursor, toggle rows or close the page; otherwise
    // they steer the room buttons.
    if (matchSettingsOpen || gameSettingsOpen) {
      switch (code) {
        case KEY_SOFT_RIGHT:
          // Cancel closes the page without sending a match request or writing the sound options.
          matchSettingsOpen = false;
          gameSettingsOpen = false;
          break;
        case KEY_SOFT_LEFT:
          if (matchSettingsOpen) {
            matchSettingsOpen = false;
            // The watch choice counts only when isLocked is false.
            observeFlag = isLocked() ? false :
                (playChoice == MODE_POINT);
            lastMode = matchMode;
            pendingValue = 0;
            // Score mode parses matchInput, e.g. "150" gives 150 and non-numbers give 0.
            if (matchMode == MODE_POINT) {
              try {
                if (matchInput != null) {
                  pendingValue = Integer.parseInt(matchInput.toString());
                }
              }
              catch (Exception e) {
                pendingValue = 0;
              }
            }
            else {
              passwordText = matchInput.toString();

              // The text is also saved as the config tag when it converts to bytes, so the box is
              // prefilled next time.
              byte[] bytes=UiUtils.toUtf16Bytes(passwordText);
              if(null!=bytes)
              UiUtils.config.setTag(bytes);
            }
            // Only when the page was opened through the match button: the start button is disabled
            // and a request is sent with the score for score mode, the name for user mode, or
            // neither for random.
            if (needsLaunch) {
              needsLaunch = false;
              setStartEnabled(false);
            	String userString = null;
                if (MODE_USER == lastMode) {
                  userString = passwordText;
                }
                sendMatchRequest( (MODE_POINT == lastMode) ?
                          pendingValue : -1,
                          userString, observeFlag);
            }
          }
          else if (gameSettingsOpen) {
            gameSettingsOpen = false;
            // Bit 0 of soundOption becomes SaveStorage.helpOn and bit 1 becomes config.soundOn,
            // the flag that triggers the automatic ready in onRoomReply.
            SaveStorage.helpOn = (soundOption == OPTION_SOUND) ||
                (soundOption == OPTION_BOTH);

            UiUtils.config.soundOn = (soundOption == OPTION_AUTO_READY) ||
                (soundOption == OPTION_BOTH);

            UiUtils.world.display.setCurrent(this);

          }
          break;
        case KEY_SELECT:
        case KEY_NUM5:
          if (matchSettingsOpen) {
            // check is the first row after the play choices: 3 with the watch row present, so rows
            // 1 and 2 set playChoice to 0 or 1.
            int check = 2;
            if (!isLocked()) {
              check++;
            }

            if (optionCursor < check) {
              playChoice = (byte) (optionCursor - 1);
            }
            else if (optionCursor < rowCount - 1) {
              // Mode rows follow the match header: with check 3, row 4 gives mode 0, row 5 mode 1,
              // row 6 mode 2; picking a mode refills matchInput with "0" or the saved tag.
              matchMode = (byte) (optionCursor - (check + 1));
              if (matchInput.length() > 0) {
                matchInput.delete(0, matchInput.length());
              }
              if (matchMode == MODE_POINT) {
                matchInput.append("0");
              }
              else {
                matchInput.append(UiUtils.config.getTag() != null
                                               ? UiUtils.config.getTag() : "");
              }
            }
            else {
              inputBox = null;
              if (inputBox == null) {
                // A 20-character box with no input constraint; the commands return control to
                // commandAction.
                inputBox = new TextBox("", "", 20, 0);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(cancelCommand);
                inputBox.setCommandListener(this);
              }

              if (matchInput.length() > 0) {
                matchInput.delete(0, matchInput.length());
              }

              if (matchMode == MODE_POINT) {
                inputBox.setString("0");
              }
              else {
                if (UiUtils.config.getTag() != null) {
                  inputBox.setString(UiUtils.config.getTag());
                }
              }
              // matchInput takes the box's starting text so a cancel still leaves a sensible
              // value.
              matchInput.append(inputBox.getString());

              UiUtils.world.display.setCurrent(inputBox);
            }
          }
          else if (optionCursor == 0) {
            // Row 0 flips bit 0: 2 → 3*2/2 = 3 and 3 → 6/3 = 2; 0 → 1 and 1 → 0.
            if (soundOption > OPTION_SOUND) {
              soundOption = (byte) (3 * OPTION_AUTO_READY / soundOption);
            }
            else {
              soundOption = (byte) (OPTION_SOUND - soundOption);
            }
          }
          else {
            // Row 1 flips bit 1: 1 → 3, 2 → 0, 0 → 2, 3 → 1.
            if (soundOption == OPTION_SOUND) {
              soundOption = OPTION_BOTH;
            }
            else if (soundOption == OPTION_AUTO_READY) {
              soundOption = OPTION_NONE;
            }
            else if (soundOption == OPTION_NONE) {
              soundOption = OPTION_AUTO_READY;
            }
            else if (soundOption == OPTION_BOTH) {
              soundOption = OPTION_SOUND;
            }
          }
          break;
        case KEY_DOWN:
        case KEY_NUM8:
          if (matchSettingsOpen) {
            // Moving down skips the match header row and wraps to row 1; the input row is
            // reachable only when matchMode is not random.
            optionCursor++;
            // skip the "选择匹配方式" label row
            if (!isLocked()) {
              if (optionCursor == 3) {
                optionCursor = 4;
              }
            }
            else {
              if (optionCursor == 2) {
                optionCursor = 3;

              }
            }
            // Limit is rowCount in score or user mode and rowCount - 1 for random, e.g. 8 rows
            // with random mode wrap after row 6.
            if (optionCursor >= rowCount - ( (matchMode > MODE_RAND) ? 0 : 1)) {
              optionCursor = 1;
            }

            if (pageCount > 1) {
              // The page follows the cursor; a first-page row gives 0, raised to 1 because page 1
              // is the first page.
              pageIndex = (byte) (rowY[optionCursor] / 1000);
              if (pageIndex == 0) {
                pageIndex++;
              }
            }

          }
          else {
            // The game settings page has two rows, so up and down both toggle 0 ↔ 1.
            optionCursor = (byte) (1 - optionCursor);
          }
          break;
        case KEY_UP:
        case KEY_NUM2:
          if (matchSettingsOpen) {
            // Moving up skips the match header by landing on row 2 and wraps below row 1 to the
            // last reachable row.
            optionCursor--;
            if (!isLocked()) {
              if (optionCursor == 3) {
                optionCursor = 2;
              }
            }
            if (optionCursor < 1) {
              optionCursor = (byte) (rowCount - ( (matchMode > MODE_RAND) ?
                                                0 : 1) -
                                   1);
            }

            if (pageCount > 1) {
              pageIndex = (byte) (rowY[optionCursor] / 1000);
              if (pageIndex == 0) {
                pageIndex++;
              }
            }
          }
          else {
            optionCursor = (byte) (1 - optionCursor);
          }
          break;
        default:
          break;
      }

      // serviceRepaints forces the redraw now so the page follows each key press without waiting
      // for the loop.
      this.repaint();
      this.serviceRepaints();
    }
    else {
      if (code == KEY_CLEAR) {
        return;
      }
      else if ( (Widget.KEY_LEFT == code || Widget.KEY_RIGHT == code) &&
               startButtons[SEAT_BUTTON_START].isFocused()) {
        return;
      }
      else if (Widget.KEY_LEFT == code &&
               menuButtons[0].isFocused()) {
        menuButtons[SEAT_BUTTON_EXIT].update();
        return;
      }
      else if (Widget.KEY_RIGHT == code &&
               menuButtons[SEAT_BUTTON_EXIT].isFocused()) {
        menuButtons[0].update();
        return;
      }
      // Remaining keys go to menuView, which moves focus and fires onEvent.
      menuView.keyPressed(code);
    }

  }

  /**
   * Two stages: roomres.png is read once into resourceImages, then loadImages and the widget
   * set-up run once per instance; returns false if either stage throws.
   */
  private boolean loadAssets() {

    if (!assetsReady ) {
      try {
        resourceImages = UiUtils.readImages(getClass().getResourceAsStream("/roomres.png"));

              titleImage = resourceImages[9];
              tableImage = resourceImages[2];
              logoImage = resourceImages[6];
      }
      catch (Exception e) {
        return false;
      }
      assetsReady = true;
    }
    if (resourcesLoaded) {
      return true;
    }

    if (!loadImages()) {
      return false;
    }

    // buttonGroup covers the area below the title, from y 53 down to the bottom of the 320-pixel
    // screen.
    menuView = new GameScreen(this);
    Bounds showBounds = new Bounds(0,0);

    showBounds.set(0, 53, 240, 267);
    buttonGroup = new Menu(showBounds);
    buttonGroup.selectToEnter = false;
    buttonGroup.setListener(this);
    buttonGroup.anchor = getKeyCode(FIRE);
    buttonGroup.setFlags(65536);

    // Six bottom buttons, each 240 / 6 = 40 pixels wide at y 301; slot i shows column buttonIndex
    // of buttonImages: 0→3, 1→4, 2→2, 3→1, 4→5, 5→0.
    menuButtons = new ImageSprite[6];
    for (int i = 0; i < menuButtons.length; ++i) {
      int buttonIndex = i;

      switch (i) {
      case 0:
              buttonIndex = 3;
              break;
      case 1:
            buttonIndex = 4;
            break;
        case 3:
          buttonIndex = 1;
          break;
        case 4:
          buttonIndex = 5;
          break;
        case 5:
          buttonIndex = 0;
          break;
        default:
          break;
      }
      showBounds.x=i*(240 / menuButtons.length);
      showBounds.y=301;
      showBounds.width=240 / menuButtons.length;
      showBounds.height=19;
      menuButtons[i] = new ImageSprite(showBounds);
      menuButtons[i].setImages(buttonImages[buttonIndex][0],
                               buttonImages[buttonIndex][1], null, null);

      buttonGroup.append(menuButtons[i]);
    }

    // The single start button starts disabled; onRoomReply enables it once a seat is known.
    startButtons = new ImageSprite[1];
    for (int i = 0; i < startButtons.length; ++i) {
      startButtons[i] = new ImageSprite();
      startButtons[i].setImages(pieceImages[i][1], pieceImages[i][0], null, pieceImages[i][1]);
      startButtons[i].enabled = false;
      buttonGroup.append(startButtons[i]);
    }

    showBounds.set(150, 53, 50, 25);
    startButtons[0].setBounds(showBounds);
    menuView.append(buttonGroup);

    menuView.anchor = getKeyCode(FIRE);
    appendMessage("星乐天地祝您游戏愉快！", MESSAGE_TOP);

    // Created here because goMenu attaches them to the TextBox it builds.
    okCommand = new Command("确定", Command.OK, 1);
    cancelCommand = new Command("取消", Command.CANCEL, 2);

    // Marks the widgets as built and returns true in one step.
    return resourcesLoaded = true;
  }

  /**
   * Takes the needed images out of resourceImages and splits the two sprite sheets, then drops the
   * array so only the extracted images stay referenced.
   */
  private boolean loadImages() {
    try {

      voiceIcon = resourceImages[11];
      voiceIconDot = resourceImages[10];
      seatIcon = resourceImages[1];
      seatIconAlt = resourceImages[0];
      bgImage = resourceImages[4];

      Image backImage = resourceImages[7];
      // Splits the button sheet into 6 columns by 2 rows; the result is indexed [column][row], as
      // loadAssets uses it.
      buttonImages = UiUtils.splitImageGrid(backImage,
          (backImage.getWidth()) / 6,
          (backImage.getHeight()) / 2, 6, 2);

      // Start-button sheet of 50x25 cells, one column of two frames.
      pieceImages = UiUtils.splitImageGrid(resourceImages[8], 50, 25, 1, 2);

      im_mark_ready = resourceImages[3];
      im_mark_host = resourceImages[5];

      for (int i = resourceImages.length - 1; i >= 0; --i) {
        resourceImages[i] = null;
      }
      resourceImages = null;

      System.gc();
      Thread.yield();
    }
    catch (Exception e) {
      return false;
    }

    return true;
  }

  /**
   * Always false, so the watch row is always offered and the match page has 8 rows (7 in quick
   * mode).
   */
  private boolean isLocked(){
    return false;
  }


  /**
   * Codes 1, 5 and 10 are non-fatal; any other code shows a confirm dialog whose result leaves the
   * room through DIALOG_SERVER_ERROR.
   */
  public final void onNotice(int code, String msg) {
    boolean needDrop;
    switch (code) {
    case 1:
      needDrop = false;
      break;
    case 5:
      needDrop = false;
      break;
    case 10:
      needDrop = false;
      break;
    default:
      needDrop = true;
      break;
    }
    if (needDrop) {
      DialogCanvas d = new DialogCanvas();
      d.showConfirm("退出游戏", msg, this,
                            DIALOG_SERVER_ERROR);
      return;
    }
    // Non-fatal notices are passed on only once the game screen owns them; while in the room they
    // are dropped.
    if (!notifyEnabled &&
             null != listener) {
      listener.onNotice(code, msg);
    }
  }

  public final void onTick(long tick) {

    // During a round the game screen gets the ticks and the heartbeat is left to it.
    if (state == DATING && null != listener) {
      listener.onTick(tick);

    }
    else {
      // Roughly once a minute: more than 59000 ms since the last heartbeat sends another and runs
      // the collector when free memory is under 100 KB.
      if ((tick - lastTick) > 59000L) {
        lastTick = tick;
        sendHeartbeat();
        if (Runtime.getRuntime().freeMemory() < 102400L) {
          System.gc();
        }
      }
    }

    // Toggles the start highlight between frames 1 and 2 once per tick while the start button has
    // focus.
    if (startButtons != null && startButtons[SEAT_BUTTON_START].isFocused()) {
      blinkState = (blinkState == 1) ? (byte) 2 : (byte) 1;
    }
    else {
      blinkState = 0;
    }
  }

  private void sendHeartbeat() {
    // Command and length fields are written once; bytes 8..11 stay zero.
    if (heartbeat == null) {
      heartbeat = new DataBuffer(16);
      heartbeat.writeInt( (4 * 0), 0x110);
      heartbeat.writeInt( (4 * 1), 8);
    }
    // The current time truncated to int goes into the last field on every send.
    heartbeat.writeInt( (4 * 3), (int) System.currentTimeMillis());
    UiUtils.netClient.sendPacket(heartbeat, -1);
  }

  public final void onNetworkError() {
    DialogCanvas d = new DialogCanvas();
    d.showYesNo("网络错误", "网络连接错误，您需要重新连接吗?",
                           this, DIALOG_NETWORK_AGAIN);
  }

  /**
   * Shows one reconnect dialog per login, wording it by the connection's activity state; later
   * timeouts are ignored until onLoginReply clears the flag.
   */
  public final void onIdleTimeout(int minutes, long tick) {
    if (disconnectNotified) {
      return;
    }

    disconnectNotified = true;
    if (GameConnection.getActivityState() > 0) {
        DialogCanvas d;
        d= new DialogCanvas();
        d.showYesNo("提示消息",
                        "您手机网络已阻塞，选择［是］重新连接，选择［否］继续等待。"
                        , this,
                        DIALOG_NETWORK_AGAIN);

      return;
    }
    DialogCanvas d;
     d= new DialogCanvas();
    d.showYesNo("提示消息",
                    "您手机与服务器联系超时，选择［是］重新连接，选择［否］继续等待。"
                    , this,
                    DIALOG_NETWORK_AGAIN);
  }

  /**
   * onMessage
   *
   * @param event int 1: connect and join, 2: run the ticker loop
   */
  public final void onMessage(int event, Object p) {
    if (event == 1) {
      if (!sendJoinRequest()) {
      	DialogCanvas d=new DialogCanvas();
      	d.showInfoThen("错误","无法连接游戏服务器，请返回重试！",UiUtils.world.currentScreen());
        return;
      }
    }
    else if (event == 2) {

      // Runs on its own thread until scrolling is cleared, stepping every 200 ms.
      while (scrolling) {
        int firstWidth = SystemUtil.font.
            stringWidth(
            firstLine.toString());
        // Text wider than its window moves 6 px per step; narrower text is centred, e.g. width 95
        // gives offset -20 and x = 48 in the 28..163 window.
        if (firstWidth > 135) {
          firstLineOffset += 6;
        }
        else {
          firstLineOffset = -(135 - firstWidth) / 2;
        }

        // Once the text has scrolled fully out (offset ≥ width), offset -135 puts its start at the
        // window's right edge (x 163).
        if ( (firstLine.length() > 0) && (firstLineOffset >= firstWidth)) {
          firstLineOffset = -135;
        }

        int secondWidth = SystemUtil.font.
            stringWidth(
            secondLine.toString());
        if (secondWidth > 194) {
          secondLineOffset += 6;
        }
        else {
          secondLineOffset = -(194 - secondWidth) / 2;
        }

        if ( (secondLine.length() > 0) && (secondLineOffset >= secondWidth)) {
          secondLineOffset = -194;

        }
        // Seat animation and icon blinking run only before the round starts; reaching DATING
        // switches them off.
        if (scrollActive) {
          if (state < DATING) {
            animFrame = (animFrame + 1 > 15) ? 0 : animFrame + 1;

            flashPhase = !flashPhase;

          }
          else {
            scrollActive = false;
          }
        }

        this.repaint();
        this.serviceRepaints();
        try {
          Thread.sleep(200L);
        }
        catch (InterruptedException ie) {

        }
      }
    }
  }

  //--- network msg handle--------------------------------------------------------
  public final boolean sendJoinRequest() {
    // Opens the connection, registers this canvas as its listener and sends the 82-byte join
    // packet; returns false if connecting, the quick-match lookup or the send fails.
    DataBuffer packet = null;
    if (!UiUtils.connectWithRetry()) {
      return false;
    }

    connection = UiUtils.netClient;
    UiUtils.netClient.listener = this;

    // The second header int is the size after the 8-byte header, 82 − 8 = 74; every request below
    // follows the same rule.
    packet = new DataBuffer(74 + 8);
    packet.writeInt( (4 * 0), 0x03000001);
    packet.writeInt( (4 * 1), 66 + 8);
    packet.writeShort( (2 * 4), (short) 1);
    packet.writeShort( (4 + (2 * 4)), (short) 256);
    packet.writeInt( (4 * 3), 2030032);

    // Score, mode and stars from the config go at offsets 16, 20 and 24.
    packet.writeInt( (4 * 4), UiUtils.config.score);

    packet.writeInt(4 * 5,
                       UiUtils.config.mode);
    if (UiUtils.config.stars == 0) {
      packet.writeInt(6 * 4, 0);
    }
    else {
      packet.writeInt(6 * 4,
                         UiUtils.config.stars);
    }
    packet.writeInt(4 * 7, 20010);

    packet.writeShort(4 * 8, (short) 936);
    packet.writeShort(4 * 8 + 2, (short) 1002);
    packet.writeShort(4 * 8 + 4, (short) 0x2aa);

    packet.writeShort(4 * 8 + 6, (short) 0);
    packet.writeShort(4 * 8 + 8, (short) 0);
    packet.writeShort(4 * 8 + 10, (short) 0);
    packet.writeShort(4 * 8 + 12, (short) 0);
    packet.writeShort(4 * 8 + 14, (short) 0);
    packet.writeShort(4 * 8 + 16, (short) 0);

    packet.writeShort(50, (short) 1);
    packet.writeShort(52, (short) 64);
    packet.writeShort(54, (short) 18);

    packet.writeInt(60, 34865925);
    // Quick mode uses the subtitle as user name and needs its match id from MatchCanvas; the id
    // goes into the short at 64.
    if (quickMatch) {
      userName = UiUtils.config.getSubtitle();

      String[] matchInfo=MatchCanvas.lookupMatch(userName);
      if(null==matchInfo){
        DialogCanvas d;
        d = new DialogCanvas();
        d.showInfoThen("错误","比赛数据文件可能损坏，请稍候重试",world.currentScreen());
        return false;
        }
      packet.writeShort(64,
                        (short)Integer.parseInt(matchInfo[0]));
    }
    packet.writeShort(66, (short) 0);
    if (!UiUtils.netClient.sendPacket(packet, -1)) {
      return false;
    }
    // Reading starts only after the join packet has gone out, so its replies reach onPacket.
    UiUtils.netClient.enableRead();
    state = IDEL;
    notifyEnabled = true;
    return true;
  }

  /**
   * Sent after the server-info reply; on success the server answers with the match reply handled
   * by onMatchReply.
   */
  private boolean sendRoomConfig() {
    DataBuffer packet = null;
    byte[] buff = null;
    int flags = 0;

    // Bit 0 of the flags word carries the vibrate setting.
    flags |= UiUtils.config.vibrateOn ? 0x1 : 0x0;

    packet = new DataBuffer(92);
    packet.writeInt( (4 * 0), 0x03000002);
    packet.writeInt( (4 * 1), 84);
    packet.writeInt( (4 * 2), 20010);
    packet.writeInt( (4 * 3), flags);
    packet.writeInt( (4 * 4), 0);

    buff = null;
    // Quick mode prefers subtitle data for the name at offset 20, falling back to the regular
    // name; userName follows whichever is used.
    if (quickMatch) {
      buff = UiUtils.config.subtitleData;
      userName = UiUtils.config.getSubtitle();
    }

    if (null == buff) {
      buff = UiUtils.config.nameData;
      userName = UiUtils.config.getName();
    }

    if (null == buff) {
      return false;
    }
    packet.writeBytes( (4 * 5),
                          buff, buff.length);

    buff = null;
    // The block at offset 60 is the tag data in quick mode, else the title data; missing both
    // fails the send.
    if (quickMatch) {
      buff = UiUtils.config.tagData;
    }
    if (null == buff) {
      buff = UiUtils.config.titleData;
    }

    if (null == buff) {
      return false;
    }

    packet.writeBytes(60,
                          buff, buff.length);
    if (!UiUtils.netClient.sendPacket(packet, -1)) {
      return false;
    }
    return true;
  }

  /**
   * Its reply, CMD_SERVER_INFO, leads on to sendRoomConfig; the config coin value is written
   * twice, at 16 and 20.
   */
  public final boolean sendPlayerInfo() {
    DataBuffer packet = null;
    packet = new DataBuffer(16 + 8);
    packet.writeInt( (4 * 0), 0x14);
    packet.writeInt( (4 * 1), 0x10);
    packet.writeShort( (2 * 4), (short) 1002);
    packet.writeShort( (4 + (2 * 4)), (short) 0x2aa);

    packet.writeInt( (4 * 3), -2130706178);
    packet.writeInt( (4 * 4), UiUtils.config.coins);
    packet.writeInt(5 * 4,
                       UiUtils.config.coins);
    if (!UiUtils.netClient.sendPacket(packet, -1)) {
      return false;
    }
    return true;
  }

  /**
   * Answered by CMD_GAME_NOTICE.
   */
  private boolean sendKeepAlive() {
    DataBuffer packet = new DataBuffer(12 + 2);

    packet.writeInt( (4 * 0), 0x03001007);

    packet.writeInt( (4 * 1), 6);
    packet.writeInt( (4 * 2), 20010);

    packet.writeShort( (4 * 3), (short) 0);

    // After onMatchReply's error branch has dropped the connection this returns false instead of
    // sending.
    if (UiUtils.netClient == null) {
              return false;
         }
    if (!UiUtils.netClient.sendPacket(packet, -1)) {
      return false;
    }
    return true;
  }

  /**
   * result at 8 must be nonzero; the two counts come from the shorts at 16 and 18.
   */
  private boolean onServerInfo(DataBuffer p) {
    int result = p.readInt(4 * 2);
    entryCount = p.readShort(4 * 4);

    serverListCount = p.readShort(4 * 4 + 2);
    if (result == 0) {
      UiUtils.netClient.closeConnection(true);
        UiUtils.netClient = null;
        return false;
    }

    // Entries start after a 4-byte prefix; each has 20 fixed bytes and four length-prefixed
    // strings that are skipped, not kept.
    int body_offs = 4 * 5;
    if (entryCount > 0) {
        body_offs += 4;
         // each entry: 20 fixed bytes followed by four strings
         for (int i = 0; i < entryCount; i++){
             body_offs += 20;
             body_offs += p.stringLength(body_offs);
             body_offs += p.stringLength(body_offs);
             body_offs += p.stringLength(body_offs);
             body_offs += p.stringLength(body_offs);
         }

    }

    if (serverListCount > 0) {
        // With a server list, its leading int becomes config.coins, the count is kept in
        // config.level and the remaining bytes are stored for parseServerList.
        int count = p.readInt(body_offs);
         body_offs += 4;
         UiUtils.config.coins = count;
         UiUtils.config.level = serverListCount;

         int logLength = p.readTotalSize() - body_offs;
         // The copy happens only when the tail lies within the packet bytes.
         if (inPacket(p, body_offs, logLength)) {
           byte[] logData=new byte[logLength];
           System.arraycopy(p.bytes,body_offs,logData,0,logLength);
           UiUtils.config.levelData =logData;
         }
    }

        return sendRoomConfig();
  }

    /**
     * Shows the notice only when the int at 8 is 0; op 1 reads a string of the given length at 16,
     * op 2 a UTF string at 12.
     */
    public static final boolean showServerNotice(DataBuffer p, int op) {
    int count = 0;
    String text = null;
    if ( (count = p.readInt(4 * 2)) == 0) {
           count = p.readInt( (4 * 3));
           if(op==1)
             text = p.readString( (4 * 4) , count);
           else if(op==2){
             text = p.readUtf(4 * 3);
           }

        DialogCanvas d=new DialogCanvas();
        d.showInfo("服务器提示", text);
    }
    return true;
  }

  /**
   * Builds the server list from a packet or, when fromPacket is false, from the bytes and count
   * stored by onServerInfo; the array has one extra slot for the default server.
   */
  public static final Payload[]
      parseServerList(DataBuffer p, int body_offs, boolean fromPacket) {
        if(!fromPacket){
          p=new DataBuffer(UiUtils.config.levelData.length);
          p.writeBytes(0,UiUtils.config.levelData,UiUtils.config.levelData.length);
          body_offs=0;
          serverListCount = UiUtils.config.level;
        }
    Payload[] list = new Payload[serverListCount+1];
    if (p != null) {
      // Each record holds a 4-byte address, an int, a length-prefixed string kept as bytes, and a
      // second string that is read only to skip its length.
      for (int i = 0; i < serverListCount; i++){
        list[i]=new Payload();
        list[i].text=p.readAddress(body_offs);
        body_offs+=4;
        list[i].count=p.readInt(body_offs);
        body_offs+=4;
        int size=p.stringLength(body_offs);
        list[i].bytes=new byte[size];
        p.readBytes(body_offs,list[i].bytes,size);
        body_offs+=size;
        size=p.stringLength(body_offs);
        p.readUtf(body_offs);
        body_offs+=size;
      }

      // the default server is always appended last
      list[serverListCount]=new Payload();
      // For the default entry count holds the port, 3006 unless the setting below supplies one.
      list[serverListCount].count=3006;

      String defaultServer = "203.0.113.75";
      // A JAD setting, host:port, points the client at another server in place of the default.
      String setting = UiUtils.world.getAppProperty("Portal-Server");
      if (setting != null && setting.indexOf(':') > 0) {
        defaultServer = setting.substring(0, setting.indexOf(':'));
        list[serverListCount].count = Integer.parseInt(setting.substring(setting.indexOf(':') + 1).trim());
      }
      list[serverListCount].text=defaultServer;
      list[serverListCount].bytes=UiUtils.toUtf16Bytes(defaultServer);

      return list;
    }
    return list;
  }

  /**
   * Shows a news notice once per notice id; quick-mode players skip the notice for their own match
   * id, and a length under 2 is ignored.
   */
  private boolean onGameNotice(DataBuffer p) {
    short id= p.readShort(4 + (4 * 4));
    if(quickMatch && id==Integer.parseInt(MatchCanvas.lookupMatch(userName)[0])){
      return true;
    }
    int noticeId=p.readInt(5 * 4);
    int count=p.readInt(6 * 4);
    if(count<2)
      return true;

    String text= p.readString(7 * 4,count);
    // The stored noticeId suppresses repeats of the same notice.
    if(UiUtils.config.noticeId!=noticeId){
    DialogCanvas dialog;
    UiUtils.config.noticeId = noticeId;
    dialog=new DialogCanvas();
    dialog.showInfoThen("游戏快讯",text,this);
    }
    return true;
  }

  /**
   * Drops everything after releaseResources; otherwise stamps the read time used for idle
   * detection and dispatches by code, returning true.
   */
  public final boolean onPacket(int code, DataBuffer p) {
    if (closed) {
      return false;
    }

    GameConnection.lastReadTime = System.currentTimeMillis();
    switch (code) {
    case CMD_SERVER_INFO: {
       onServerInfo(p);
    }break;
    case CMD_LOGIN: {
       onLoginReply(p);
      }break;
    case CMD_MATCH: {
       onMatchReply(p);
       // The waiting dialog is hidden once the match reply has been handled.
       UiUtils.alert.hide();
      }break;
    case CMD_ENTER_ROOM: {
            onRoomReply(p);
    }break;
    case CMD_SEAT_ADDED: {
       onSeatAdded(p);
    }break;
    case CMD_SEAT_LEFT: {
       onPlayerLeft(p);
    }break;
    case CMD_PLAYER_READY: {
            onPlayerReady(p);
    }break;
    case CMD_GAME_STATUS: {
      onGameStatus(p);
     }break;
    case CMD_CHAT: {
        onChat(p);
    }break;
    case CMD_SERVER_CONFIG: {
        onServerConfig(p);
    }break;
    case CMD_AD_FETCH: {
      if(UiUtils.config!=null)
       UiUtils.config.saveGame(false);
       }break;
    case CMD_GAME_NOTICE: {
      onGameNotice(p);
      }break;
    case CMD_SERVER_NOTICE: {
    	// Notices force this canvas visible and wait 1 s on the reading thread before the dialog
    	// appears.
    	UiUtils.world.display.setCurrent(this);
         try{
                    Thread.sleep(1000L);
                  }
                  catch(Exception e)
                  {}
         showServerNotice(p,1);
        }
    break;
    case CMD_SERVER_NOTICE_UTF: {

      UiUtils.world.display.setCurrent(this);
      try {
        Thread.sleep(1000L);
      }
      catch (Exception ex) {
      }
      showServerNotice(p,2);
    }
    break;
    // Codes not handled here, such as game packets, go to the listener whenever one is set.
    default: if (null != listener){
      listener.onPacket(code, p);
    }
break;
    }

    return true;
  }

  /**
   * onLoginReply
   *
   * @param p DataBuffer
   * @return boolean
   */

  private synchronized boolean onLoginReply(DataBuffer p) {
    // Clears the idle flag so a new timeout can show its dialog again.
    disconnectNotified = false;

    //判断积分是否和服务器同步
    if (0 == UiUtils.config.score) {
      int score = p.readInt(4 * 3);
      UiUtils.config.setScore(score);
    }

    //判断星数是否和服务器同步
    if (0 == UiUtils.config.stars) {
      int stars = p.readInt(4 * 9);
      UiUtils.config.setStars(stars);
    }

    UiUtils.config.vibration = (p.readInt(10 * 4) == 0x01);

    short offset = p.readShort((4 * 11));
    short notifyLength = p.
        readShort( (4 * 11 + 2));

    // The notice string is read only when its offset lies past the fixed header; the text is not
    // used.
    if (notifyLength > 0 && offset >= ( (4 * 11) + 4)) {
      p.readString(offset, notifyLength);
    }

    // Continues the login chain; the server-info reply follows.
    return sendPlayerInfo();
  }

  private synchronized boolean onMatchReply(DataBuffer p) {
    String info = null;
    DialogCanvas dialog = null;

    int err = 0;
    int flag = p.readInt(4 * 2);
    err = p.readInt(4 * 3);

    // flag 1 is success: online count at 16, mode at 20 and the server name from the offset and
    // length at 24 and 26.
    if (1 == flag) {
      onlineCount = p.readInt( (4 * 4));
        int mode = p.readInt( (4 * 5));
        short nameOffset = p.readShort( (4 * 6));
        short nameLength = p.readShort(4 * 6 + 2);
        if (nameLength > 0 && nameOffset >= (4 * 11)) {
      serverName = p.readString(nameOffset, nameLength);
    }

    appendMessage("正在匹配游戏，如果长时间没有响应，请按下[重连]按钮重新连接。",
                    MESSAGE_TOP);

    if (!quickMatch) {
      UiUtils.config.saveUserData(0);
    }
    // A server mode above 5 is adopted; otherwise the local mode counter is incremented and
    // stored.
    if (mode > 5) {
      UiUtils.config.mode = mode;
        UiUtils.config.setMode(mode);
    }
    else {
      UiUtils.config.setMode(++UiUtils.config.mode);
    }

    // The round count rises only on the first match while the world is not yet busy; busy stays
    // set afterwards.
    if (!UiUtils.world.busy) {
      UiUtils.config.setRound(++UiUtils.config.roundCount);
    }

    UiUtils.world.busy = true;
    UiUtils.config.saveState();

    UiUtils.world.display.setCurrent(this);

    // Starts the scroll loop and asks for the server configuration answered by onServerConfig.
    startUpdateThread();

    sendGameConfig();
    	}
    else {
    	// flag 34 with a nonzero short at 36 and a notice string retries the whole join and keeps
    	// the connection open.
    	if(34==flag) {
       short offset=p.readShort(8*(4));
       short notifyLength=p.readShort(8*(4)+2);
       short redirect;
       if((redirect=p.readShort(36))!=0){
         boolean needJoin=false;
         if(notifyLength>0){
           p.readString(offset,notifyLength);
           needJoin=true;
         }
         if(needJoin){
           sendJoinRequest();
           return true;
         }
       }
        }
       // flag 32 uses the local table on err; other flags use GameConnection's messages.
       if (32==flag) {
        info = getErrorMessage(err);
    }
    else {
        info = GameConnection.getErrorMessage(flag);
    }

    if (info != null) {
      dialog = new DialogCanvas();
      dialog.showInfoThen("错误", info, UiUtils.world.currentScreen());
    }

    // Every failure that is not retried closes the connection and clears the shared client.
    UiUtils.netClient.closeConnection(true);
    UiUtils.netClient = null;
    	}

    // Sent on both paths; after a failure it returns false because netClient is null.
    sendKeepAlive();

    return true;
  }

  /**
   * Maps a login error code to its message; unknown codes get the generic login error.
   */
  private String getErrorMessage(int b) {
    String info = null;

    switch (b) {
      case 0x02:
        info = "服务器现在太忙，请稍候再进入。";
        break;
      case 0x03:
        info = "您的游戏版本太旧了，请下载新的版本。";
        break;
      case 0x04:
        info = "您的软件已经超过免费使用期，请交费后再进入。";
        break;
      case 0x05:
        info = "试用版已到期，您需要重新下载缴费版。";
        break;
      case 0x08:
        info = "您输入的用户名没有在星乐天地注册过，请注册后再进入。";
        break;
      case 0x09:
        info = "您使用的是未经星乐授权的oem版软件，不能进入，请与你的设备提供商联系。";
        break;
      case 0x10:
        info = "已有一个相同名字的在服务器中存在，您不能进入。";
        break;
      case 0x13:
        info = "试用过期或者客户端不被认可，请重新安装。请访问wap.example";
        break;
      case 0x20:
        info = "用户名或密码输入错误，请输入正确的用户名和密码。";
        break;
      case 0x40:
        info = "服务器人满，请稍候再进入。";
        break;
      case 0x1002:
        info = "您的游戏版本太高了服务器不支持。";
        break;
      default:
        info = "登录游戏服务器出错，请稍候再试。";
        break;
    }
    return info;

  }
  /**
   * onRoomReply
   *
   * @param packet DataBuffer
   * @return boolean
   */

    private synchronized boolean onRoomReply(DataBuffer packet) {
        // Pauses the seat animation while the reply is applied, except when navKeys contains 1002;
        // it is turned back on at the end.
        if (!UiUtils.contains((short) 1002, UiUtils.navKeys)) {
            scrollActive = false;
        }

    int err = 0;
    String notifyMsg = null;
    err = packet.readInt(4 * 2);

    // Any result other than 1 shows an error chosen by code, clears the table number and disables
    // start.
    if (1 != err) {
        switch (err) {
        case 35:
        	notifyMsg ="游戏服务器所有房间人满,请稍候再试。";
            break;
        case 36:
            notifyMsg = "正在进行座位匹配，不接受新的匹配请求，请稍候再试。";
            break;
        case 48:
            notifyMsg = "您正在玩游戏，不能改变游戏位置。";
            break;
        case 49:
        	notifyMsg = "您正在旁观游戏，不能改变游戏位置。";
            break;
        case 53:
            notifyMsg = "没有找到您要匹配的用户，可能用户不存在。";
            break;
        case 54:
            notifyMsg = "没有找到满足您指定分数的游戏，请改变匹配条件再试。";
            break;
        default:
            notifyMsg = "匹配游戏时没有找到合适游戏位置，请稍候再匹配游戏。";
            break;
        }

        tableNo = -1;
        setStartEnabled(false);


      DialogCanvas dialog = new DialogCanvas();
      dialog.showInfoThen("错误", notifyMsg, this);

      return false;
    }
    //reset status flag
    tableNo = -1;
    userCount = -1;
    seatType = -1;
    resuming = false;
    inRunningGame = false;
    spectating = false;
    roomName = null;
    clearSeats();

    // Header: seat count at 16, body offset at 18, user count at 20, table at 22, own seat at 24,
    // and flags at 26 (bit 0 resuming, bit 1 game running).
    short seatCount = packet.readShort(4 * 4);
    short bodyStart = packet.readShort(4 * 4 + 2);
    userCount = packet.readShort(5 * 4);
    tableNo = packet.readShort(5 * 4 + 2);
    short seat = packet.readShort(6 * 4);
    seatType = seat;

    short flags = packet.readShort(6 * 4 + 2);
    resuming = (flags & 1) > 0;
    inRunningGame = (flags & 2) > 0;

    // The body is used only when it starts past the 28-byte header and the seat count fits the
    // three seats.
    if (bodyStart >= (7 * 4) &&
        seatCount <= players.length) {

      // rotates server seats so that the local player sits at index 1
      seatOffset = 4 - seat;

      int body_offs = bodyStart;
            for (short i = 0; i < userCount; i++) {
                // Records are 156 bytes; byte 150 is the one readSeat stores as kind (the seat)
                // and 153 the one stored as tier.
                int seat_num = seatIndex(packet.readByte(body_offs + 150) + seatOffset);

                // Tier 3 marks a watcher, appended to the end of that seat's next chain; others
                // fill the seat itself.
                if (3 == packet.readByte(body_offs + 153)) {
                    Unit host = players[seat_num];
                    Unit watcher = new Unit();
                    body_offs = readSeat(watcher, packet, body_offs);
                    do {
                        if (null == host.next) {
                            host.next = watcher;
                            break;
                        }
                    } while ((host = host.next) != null);
                } else {
                    body_offs = readSeat(players[seat_num], packet, body_offs);
                }
            }

            short name_offs = packet.readShort(4 * 3);
            short name_len = packet.readShort(4 * 3 + 2);

      // The room name is read only when its offset lies past the header.
      if (name_len > 0 && name_offs >= (4 * 7)) {
              roomName = packet.readString(name_offs, name_len);

      }

      state = IDEL;

      gameStarted = true;

      appendMessage(
          "“要开始游戏，请按下‘开始’按钮”",
          MESSAGE_TOP);

    if (serverName != null) {
        String info = "当前服务器人数：" + onlineCount + "　" +
          (quickMatch ?
           MatchCanvas.lookupMatch(userName)[1]
           : "") + " 服务器：" + serverName +
          (quickMatch ? "" :
           ( (roomName != null) ? " 房间:" +
             roomName + " 桌号: " + (tableNo + 1) : ""));
      appendMessage(info, MESSAGE_BOTTOM);
    }
    sendHeartbeat();

    // With auto-ready on, the ready request is sent at once and start stays disabled; otherwise
    // start is enabled unless resuming or a game is already running.
    if (UiUtils.config.soundOn) {
      setStartEnabled(false);
      sendLockStateOnly(true);
    }
    else {
      appendMessage(
          "“要开始游戏，请按下‘开始’按钮”",
          MESSAGE_TOP);

      setStartEnabled(! (resuming ||
                 inRunningGame));
      if ( startButtons[SEAT_BUTTON_START].enabled) {
        startButtons[SEAT_BUTTON_START].update();
      }
    }
    if (!UiUtils.contains((short) 1002, UiUtils.navKeys)) {
      scrollActive = true;
    }
    return true;
    }
    // Reached only when the body header fails the check; seats stay cleared.
    return false;
        }

        private static int seatIndex(int raw) {
            // Proper modulo for negatives too, e.g. -1 → 2 and 4 → 1.
            return ((raw % 3) + 3) % 3;
        }

        private static boolean inPacket(DataBuffer packet, int offset, int length) {
            // Compares offset with length - len so offset + len cannot overflow int.
            return offset >= 0 && length >= 0 && packet.bytes != null &&
                offset <= packet.bytes.length - length;
        }

        /**
         * Empties seats and drops all watcher chains, then disables start until a new room reply.
         */
        public final void clearSeats() {
            for (int i = 0; i < players.length; i++) {
            players[i].clear();
            players[i].next = null;
        }
        setStartEnabled(false);
        }

  /**
   * Parses one 156-byte seat record starting at body_offs and returns the offset of the next one.
   */
  private int readSeat(Unit p, DataBuffer packet, int body_offs) {
    byte[] bytes = packet.bytes;
    // Three UTF-16 text fields of 40, 40 and 32 bytes come first.
    p.title = UiUtils.fromUtf16Bytes(bytes, body_offs, 40);
    body_offs += 40;
    p.text = UiUtils.fromUtf16Bytes(bytes, body_offs, 40);
        body_offs += 40;

        p.label = UiUtils.fromUtf16Bytes(bytes, body_offs, 32);
    body_offs += 32;

        p.attack = packet.readInt(body_offs);
    body_offs += 4;

        p.defense = packet.readInt(body_offs);
    body_offs += 4;

        p.speed = packet.readInt(body_offs);
    body_offs += 4;

        p.hitCount = packet.readInt(body_offs);
    body_offs += 4;

        p.failCount = packet.readInt(body_offs);
    body_offs += 4;

        p.skipCount = packet.readInt(body_offs);
    body_offs += 4;

    // Skipped fields: 4 bytes before level, 4 after it and 2 before kind.
    body_offs += 4;
        p.level = packet.readInt(body_offs);
    body_offs += 4;

    body_offs += 4;

    body_offs += 2;

        p.kind = packet.readByte(body_offs++);
        p.weight = (short) p.kind;

        p.group = packet.readByte(body_offs++);

    body_offs++;
        p.tier = packet.readByte(body_offs++);

    body_offs += 2;

    p.visited = false;
    p.flagged = false;

    // level 1 or 3 shows the ready mark; group 11 shows the host mark.
    if ( (p.level == 1 || p.level == 3)) {
      p.flagged = true;
    }

    if (p.group == 11) {
      p.visited = true;
    }

    return body_offs;
  }

    /**
     * The record starts at 12, so the seat byte is at 12 + 150 = 162 and the tier byte at 165;
     * tier 1 fills the seat, any other value adds a watcher.
     */
    private synchronized boolean onSeatAdded(DataBuffer packet) {
        Unit t, host;

        final int seat_num = seatIndex(packet.readByte(162) + seatOffset);

    if (packet.readByte(165) != 1) {
          t = new Unit();
          if(null == t){
            return false;
          }
        readSeat(t, packet, 3*4);
      host = players[seat_num];
      do {
        if (null == host.next) {
          host.next = t;
          break;
        }
      } while ((host = host.next) != null);
    }
    else {
        players[seat_num].clear();
    readSeat(players[seat_num], packet, 3*4);

      this.repaint();
    }
    // userCount grows for watchers as well as seated players.
    userCount++;

    return true;
  }

    /**
     * Removes a player by the 40-byte name at 12: a seated player's seat is cleared, otherwise the
     * first matching watcher under each seat is unlinked.
     */
    private synchronized boolean onPlayerLeft(DataBuffer packet) {
        boolean leftSelf = false;
        String title = packet.readString(3 * 4, 4 * 10);

    if (null == title) {
      return false;
    }

    // The local player leaving drops the room and table fields.
    if (title.compareTo(userName) == 0) {
      leftSelf = true;
      roomName = null;
      tableNo = -1;
    }

      for (int i = 0; i < players.length; i++) {
        if (null == players[i].title) {
          continue;
        }

        if (0 == title.compareTo(players[i].title)) {
          players[i].clear();
          this.repaint();
          // Only when the cleared seat is index 1 and the name is the player's own are all seats
          // emptied and the keep-alive interval shortened.
          if (1 == i && leftSelf) {
            clearSeats();
            UiUtils.netClient.keepAliveInterval = 2000L;
          }
          break;
        }

      // previous trails p so a matching watcher is unlinked by pointing its predecessor past it.
      Unit previous = players[i];
      for (Unit p = players[i].next; p != null; p = p.next) {
        if (0 == title.compareTo(p.title)) {
            previous.next = p.next;
            break;
          }
        previous = p;
      }
      }
    userCount--;
    return true;
  }

  /**
   * The server's ready echo: for the local player it moves focus to the info button and sets
   * READY; the matching seat gets the ready mark.
   */
  public final synchronized boolean onPlayerReady(DataBuffer packet) {
    String user = packet.readString(4 * 3, 4 * 10);
    if ( (user != null) &&
        (0 == user.compareTo(userName))) {
      appendMessage("等待对方开始游戏......", MESSAGE_TOP);

      buttonGroup.focusChild(menuButtons[0]);
      state = READY;
    }
    for (int idx = 0; idx < players.length; idx++) {
      if ( (null != players[idx].title) &&
          (players[idx].title.equals(user))) {
      players[idx].flagged = true;
      break;
          }
      }

      this.repaint();
      return true;
    }

    /**
     * onGameStatus
     *
     * @param packet DataBuffer
     * @return boolean
     */

    public final synchronized boolean onGameStatus(DataBuffer packet) {
        DialogCanvas dialog = null;
        int notifyType = packet.readInt( (4 * 3));
        switch ( (notifyType)) {
        case 0:
            state = PENDING;
            resuming = false;
            inRunningGame = false;
            appendMessage("正在启动游戏...", MESSAGE_TOP);
    break;
          case 1:
            state = PENDING;
            resuming = true;
            inRunningGame = true;

            appendMessage("正在断线续玩...", MESSAGE_TOP);
            break;
          case 2:
              state = PENDING;
              inRunningGame = true;
              spectating = true;

            resuming = false;
            appendMessage("正在启动旁观...", MESSAGE_TOP);
            break;
          case 3:
            // Builds the start data for the game screen and reuses one CardGameCanvas across
            // rounds.
            gameStarted = false;
            if (startInfo == null) {
                    startInfo = new SpriteSizes();
            }

            startInfo.height = seatType;
            if (spectating) {
                    startInfo.height += 4;
            }

            startInfo.width = resuming ? 1 : 0;

            if (null == gameScreen) {
              gameScreen= new CardGameCanvas(world, this);
            }

            // The status packet is kept before startRound so the game screen can read it.
            this.pendingPacket = packet;


            if (gameScreen.startRound(startInfo)) {
                // From here ticks and notices go to listener, and the display belongs to the game
                // screen.
                state = DATING;
                notifyEnabled = false;
                world.display.setCurrent(gameScreen);

            }
            else {
                dialog = new DialogCanvas();
                dialog.showInfoThen("错误", "启动游戏失败。", this);
            }
            appendMessage("如果长时间没有响应，请按下[重连]按钮重新连接。",
                                  MESSAGE_TOP);
            break;

          case 4:
            appendMessage("如果长时间没有响应，请按下[重连]按钮重新连接。",
                            MESSAGE_TOP);
              inRunningGame = false;
              resuming = false;
            state = IDEL;
            dialog = new DialogCanvas();
            dialog.
                showInfo("提示信息",
                             "启动游戏失败，请按下［匹配］按钮重新匹配游戏。");
            break;
          case 11:
        	// 11 clears the chat and marks busy; 12 and 13 clear busy.
        	if(gameScreen!=null && gameScreen.chatPanel!=null){
        		gameScreen.chatPanel.clearChat();
        		}
              busy=true;
              break;
            case 12:
            	 busy=false;
                 break;
            case 13:
                 busy=false;
                      break;

          case 15:
        	  onNetworkError();
              break;

        default:
            break;
        }
        // After any status the keep-alive interval is shortened and the seat animation stops.
        UiUtils.netClient.keepAliveInterval = 2000L;

        scrollActive = false;
        return true;
    }

  /**
   * Reads the sender name (offset/length at 12/14) and the text (16/18); each part needs an offset
   * past the 20-byte header. The line is shown only when the game screen has a chat panel.
   */
  private boolean onChat(DataBuffer packet) {
    String msg = "";
    short offset = packet.readShort(3 * 4);
    short len = packet.readShort(3 * 4 + 2);
    if (len > 0 && offset >= (4 * 5)) {
      msg = packet.readString(offset, len);
      msg = msg + ":";
    }

    offset = packet.readShort(4 * 4);
    len = packet.readShort(4 * 4 + 2);
    if (len > 0 && offset >= (4 * 5)) {
        msg += packet.readString(offset, len);
    }
    if (gameScreen != null &&
        gameScreen.chatPanel !=null) {
    gameScreen.onBlinkEvent(1);
    msg+="\n";
    gameScreen.chatPanel.appendMessage(msg);
    }
    return true;
  }

        /**
         * 20-byte request: the int at 8 is 1 and the int at 12 carries the lock flag.
         */
        public final boolean sendLockState(boolean lockState) {
                DataBuffer packet = new DataBuffer(5 * 4);
                packet.writeInt( (4 * 0), 0x03000015);
                packet.writeInt( (4 * 1), 0xC);
                packet.writeInt( (4 * 2), (1));
                packet.writeInt( (4 * 3),
                                (lockState ? (1) : (0)));

                return UiUtils.netClient.sendPacket(packet, -1);
        }

        /**
         * Echoes the sent text into the chat panel under the player's own name only when sending
         * succeeded; gameScreen and its chatPanel must exist.
         */
        public final boolean echoChat(String message) {
                boolean result;
                if (result = sendChatText(message)) {
                    gameScreen.chatPanel.appendMessage(
                        UiUtils.config.getName() +
        ":" +
        message + "\n");
                }
                return result;
        }

        /**
         * Text goes at offset 20, with its offset and byte length in the shorts at 16 and 18,
         * matching the layout onChat reads; two trailing bytes stay zero.
         */
        public final boolean sendChatText(String msg) {
                byte[] bytes = UiUtils.toUtf16Bytes(msg);
                int len = 5 * 4 + bytes.length + 2;

                DataBuffer packet = new DataBuffer(len);
                packet.writeInt( (4 * 0),
                                (CMD_CHAT));
                packet.writeInt( (4 * 1),
                                (len - 12));
                packet.writeInt( (4 * 2),
                                (1));

                packet.writeShort( (4 * 4),
                                 ((short) (5 * 4)));
                packet.writeShort( (4 * 4 + 2),
                                 ((short) bytes.length));
                packet.writeBytes( (5 * 4),
                                 bytes, bytes.length);

                return UiUtils.netClient.sendPacket(packet, -1);
        }

     /**
      * Brings the player back to this canvas in the idle state; gameScreen must exist, since its
      * chat panel is reset here.
      */
     public final void resetMatch() {
    // Seats are cleared only when no room reply has set gameStarted.
    if (!gameStarted) {
      tableNo = -1;
      userCount = -1;
      seatType = -1;
      resuming = false;
      inRunningGame = false;
      spectating = false;
      roomName = null;
      clearSeats();
    }
    if (UiUtils.netClient != null) {
      UiUtils.netClient.sendPing();
      UiUtils.netClient.keepAliveInterval = 2000L;
    }

    if (gameScreen.chatPanel != null) {
      gameScreen.chatPanel.resetChat();
      busy = false;
    }
    if (!gameStarted) {
      appendMessage("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。",
                  MESSAGE_TOP);
    }
    else {
      // With a seat, start is offered unless resuming, a game is running or auto-ready is on.
      setStartEnabled(!resuming && !inRunningGame && !UiUtils.config.soundOn);
    }

    state = IDEL;
    notifyEnabled = true;
    world.display.setCurrent(this);
        }

  /**
   * The int at 8 picks the match type: 4 with a UTF-16 name at 20, 8 with the minimum score at 12,
   * else 1 for random; a name wins over a score.
   */
  public final boolean sendMatchRequest(int seatPos, String user,
           boolean observe) {
    int reg1 = 0;
    DataBuffer packet = new DataBuffer(60);
    packet.writeInt(0 * 4,
                      0x3000010);

    packet.writeInt(1 * 4,
                      52);

    byte[] buff = null;

    if (user != null) {
      buff = UiUtils.toUtf16Bytes(user);
      packet.writeBytes( (5 * 4),
                           buff, buff.length);
    reg1 = 0x00000004;
  }
  else if (seatPos != -1) {
      packet.writeInt( (3 * 4), seatPos);
      reg1 = 0x00000008;
  }
  else {
      reg1 = 1;

    }
    // Watching adds the top flag, e.g. a score request with observe gives 0x10000008.
    reg1 |= (observe ? 0x10000000 : 0x000000);
    packet.writeInt( (2 * 4), reg1);
    packet.writeInt(4 * 4,
                       0);
    boolean res = UiUtils.netClient.sendPacket(packet, -1);

    // A sent request clears the seats until the room reply fills them again.
    if (res) {
      appendMessage("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。",
                  MESSAGE_TOP);

      this.clearSeats();
}

UiUtils.netClient.keepAliveInterval = 2000L;

return res;
        }


    /**
     * Drops the connection and room state, then reconnects through enterGame unless the loader has
     * already responded, in which case a new loader request is started; always returns true.
     */
    public final boolean returnToLobby(boolean theTimeout) {
        if (UiUtils.netClient != null) {
          UiUtils.netClient.closeConnection(true);

      UiUtils.netClient = null;
    }
    cleanUpConnection(false);
    this.repaint();

    if (!UiUtils.world.loader.responded) {
      resumePending = false;
      enterGame(quickMatch);
    }
    else {
      resumePending = true;
      UiUtils.world.loader.startRequest();
    }

    return true;
        }

  /**
   * Resets the room; with showWait a ping is also sent on a live connection.
   */
  public final void cleanUpConnection(boolean showWait) {
    resetState();
    if (showWait && (UiUtils.netClient != null)) {
      UiUtils.netClient.sendPing();
    }
    if (UiUtils.netClient != null) {
      UiUtils.netClient.keepAliveInterval = 2000L;

    }
  }

  public final void resetState() {
    state = IDEL;
    inRunningGame = false;
    spectating = false;
    busy = false;
    clearSeats();
  }

  /**
   * The ready request is sent only while idle; otherwise false is returned.
   */
  public final boolean requestSeatChange() {
    boolean result = false;
    if (state == IDEL) {
      result = sendLockStateOnly(true);
    }

    UiUtils.netClient.keepAliveInterval = 2000L;

    return result;
  }

  /**
   * 12-byte ready request, answered by CMD_PLAYER_READY; the int at 8 is 1 with withNotice.
   */
  public final boolean sendLockStateOnly(boolean withNotice) {
    DataBuffer packet = new DataBuffer(3 * 4);
    if (null == packet) {
      return false;
    }
    packet.writeInt( (4 * 0),
                        (0x03000013));
    packet.writeInt( (4 * 1),
                        (4));
    packet.writeInt( (4 * 2),
                        (withNotice ? (1) : (0)));

    return UiUtils.netClient.sendPacket(packet, -1);
  }

  /**
   * Sends the logout before closing, then clears the shared client in every case.
   */
  public final void closeConnection() {
    state = IDEL;
    if (UiUtils.netClient != null) {
      UiUtils.netClient.flushLogout();
      UiUtils.netClient.closeConnection(true);
    }
    UiUtils.netClient = null;
  }

  //--- scrolling update

  public final void showNotify() {
    // Restarts the scroll loop whenever the canvas is shown; startUpdateThread ignores the call
    // when the loop already runs.
    startUpdateThread();
  }

  /**
   * Stops the loop and closes any settings page; commandAction reopens the match page after the
   * TextBox.
   */
  public final void hideNotify() {
    scrolling = false;
    scrollActive = false;
    matchSettingsOpen = false;
    gameSettingsOpen = false;
  }

  /**
   * Marks the canvas closed so later packets are ignored, then drops seats, widgets and images.
   */
  public final void releaseResources() {
    closed = true;
    gameScreen = null;

    if (players != null) {
      for (int i = 0; i < players.length; i++) {
        players[i] = null;
      }
    }
    scrolling = false;
    scrollActive = false;

    if (menuView != null) {
      if (startButtons != null) {
        for (int i = 0; i < startButtons.length; ++i) {
          startButtons[i] = null;
        }

      }
      if (menuButtons != null) {
        for (int i = 0; i < menuButtons.length; ++i) {
          menuButtons[i] = null;
        }

      }
      buttonGroup = null;
      menuView = null;
    }

    voiceIcon = null;
    voiceIconDot = null;
    seatIcon = null;
    seatIconAlt = null;
    bgImage = null;
    logoImage = null;
    if (buttonImages != null) {
      for (int i = 0; i < buttonImages.length; ++i) {
        buttonImages[i] = null;
      }
    }

    if (pieceImages != null) {
      for (int i = 0; i < pieceImages.length; ++i) {
        pieceImages[i] = null;
      }
    }

    im_mark_ready = null;
    im_mark_host = null;

  }

  /**
   * startUpdateThread
   */
  private void startUpdateThread() {
    // The guard keeps a single loop thread; scrolling is set before the thread starts so
    // onMessage's loop condition holds.
    if (scrolling) {
      return;
    }

    scrolling = true;

    CallbackThread updateThread;
    updateThread = new CallbackThread(this, 2, null);
    updateThread.start();
  }


  /**
   * Replaces a line's text; its scroll offset stays, and the loop recentres narrow text on its
   * next step.
   */
  private void appendMessage(String msg, int lineno) {
    if (lineno == MESSAGE_TOP) {
      if (firstLine.length() > 0) {
        firstLine.delete(0, firstLine.length());
      }
      firstLine.append(msg);
    }
    else {
      if (secondLine.length() > 0) {
        secondLine.delete(0, secondLine.length());
      }
      secondLine.append(msg);
    }
  }

  /**
   * Lays out the match page (true, 8 rows, 7 in quick mode) or the game page (false, 2 rows) and
   * opens it.
   */
  private void layoutPages(boolean instal) {
    if (isLocked() == false) {
      rowCount = instal ? (byte) 8 : (byte) 2;
    }
    else {
      rowCount = instal ? (byte) 7 : (byte) 2;
    }

    if (quickMatch) {
      rowCount = (rowCount == 8) ? (byte) 7 : rowCount;
      matchMode = MODE_RAND;
    }

    pageCount = (byte) 1;
    pageIndex = (byte) 1;
    rowY = null;
    rowY = new int[rowCount];

    // Rows start at y 35, one rowHeight apart.
    rowY[0] = 35;
    for (int i = 1; i < rowCount; i++) {
      rowY[i] = rowY[i - 1] +
          SystemUtil.rowHeight;

    }

    this.matchSettingsOpen = instal;
    this.gameSettingsOpen = !instal;

    if (!instal) {
          // Loads the two checkbox bits from the stored settings.
          soundOption =
           ( (UiUtils.config.soundOn && SaveStorage.helpOn) ?
            OPTION_BOTH : SaveStorage.helpOn
             ? OPTION_SOUND : UiUtils.config.soundOn
                 ? OPTION_AUTO_READY : OPTION_NONE);

    }
    else {
      needsLaunch = true;
    }
    optionCursor = 0;
    // Rows past the space above the buttons move to a new page; with a row height of 40, rows
    // 35..315 and limit 320 - 80 = 240, row 6 (275) becomes 2035 and row 7 2075, drawn on page 2
    // at 35 and 75.
    if (instal) {
      // rows that do not fit on the screen move to further pages (page * 1000 + y)
      if ( (rowY[rowCount - 1] +
                       SystemUtil.rowHeight) >
          (320 - SystemUtil.rowHeight)) {
        for (int i = 1; i < rowCount; i++) {
          int v = rowY[i];
          // Values already moved are reduced to their on-page y before the limit check.
          if (v > 1000) {
            v %= 1000;
          }
          if (v > 320 - SystemUtil.rowHeight -
                           SystemUtil.rowHeight) {
            ++pageCount;
            rowY[i] = rowY[0] +
                (pageCount * 1000);

            if (i < rowCount) {
              for (int j = i + 1; j < rowCount; j++) {
                rowY[j] = rowY[j - 1] + SystemUtil.rowHeight;

              }
            }
          }
        } //for
      }
      // The match page opens on row 1, since row 0 is a header.
      optionCursor = 1;
    }

    this.repaint();
    this.serviceRepaints();
  }

  /**
   * 32-byte configuration request with the stored progress value at 8; the reply is handled by
   * onServerConfig.
   */
  private void sendGameConfig() {
    DataBuffer packet = null;

    packet = new DataBuffer(24 + 8);
    packet.writeInt( (4 * 0),
                        (0x0300003B));
    packet.writeInt( (4 * 1),
                        (16 + 8));
    packet.writeInt(4 * 2, UiUtils.config.progress);
    packet.writeInt(4 * 3, 2030032);
    packet.writeInt(4 * 4, 0x2aa);

    packet.writeShort(5 * 4, (short) 1002);

    packet.writeShort( (4 * 5 + 2), (short) 2);

    packet.writeInt( (4 * 6), 20010);

    packet.writeShort(7 * 4, (short) 0);
    UiUtils.netClient.sendPacket(packet, -1);
       }

        private void onServerConfig(DataBuffer packet) {

        // The int at 8 sets the exit flag; values under 2 stop here without storing anything.
        UiUtils.world.exiting = packet.readInt(2 * 4) != 0;
        if (packet.readInt( (2 * 4)) < 2) {
            return;
          }

          UiUtils.config.progress = packet.readInt(3 * 4);

          // Two blocks, inventory (offset/length at 16/18) and shop (20/22), are copied only when
          // both lie within the packet.
          int dataLength = packet.readShort( (4 * 4 + 2));
          int dataOffset = packet.readShort( (4 * 4));
          int shopLength = packet.readShort( (4 * 5 + 2));
          int shopOffset = packet.readShort( (4 * 5));
          if (!inPacket(packet, dataOffset, dataLength) ||
              !inPacket(packet, shopOffset, shopLength)) {
            return;
          }

          UiUtils.config.inventoryData = new byte[dataLength];
          System.arraycopy(packet.bytes, dataOffset, UiUtils.config.inventoryData, 0,
                           dataLength);

          dataLength = shopLength;
          dataOffset = shopOffset;

          UiUtils.config.shopData = new byte[dataLength];
          System.arraycopy(packet.bytes, dataOffset, UiUtils.config.shopData, 0,
                           dataLength);

          // An inventory under 10 bytes discards it, resets progress and clears the exit flag
          // before saving.
          if (UiUtils.config.inventoryData.length < 10) {
            UiUtils.config.progress = 0;
            UiUtils.config.inventoryData = null;
            UiUtils.world.exiting = false;
          }

        UiUtils.config.saveAdData();}


}
