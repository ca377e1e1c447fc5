/*
 * Runs the room screen of a four-seat card game on a 240x320 MIDP canvas. It connects on a worker
 * thread and steps through a chain of request and reply packets. joinServer sends the first
 * packet, handleLogin answers with sendLoginRequest, handleMatchResult sends sendRoomJoinInfo and
 * sendRoomInfoRequest, handleRoomInfo sends sendEnterRequest, and handleEnterRoom fills the seats.
 * Every reply enters through onBuffer, which dispatches on the packet type to a handler that
 * updates the shared seats array, gameState, the flags and the two scrolling status strings; types
 * it does not handle go to listener. A second worker loop scrolls the status text and blinks empty
 * seats while scrolling is true. When the room status reports the game start, control passes to a
 * CardGameCanvas. The same canvas also paints a match-setup list and a preferences list, chosen by
 * inSetup and inPreferences.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

/**
 * Receives callbacks from the widgets (onToggle, onEvent), from dialogs (onAction), from the
 * TextBox commands (commandAction) and from the connection (onBuffer, onText, onTimeMillis,
 * onValueLong, onEvent with an int id), so several threads can enter it; the packet handlers that
 * change seats are synchronized on this object.
 */
public class GameRoomCanvas extends Canvas implements EventListener, CommandListener, ActionHandler, DataHandler, EventHandler 
{    
	/* Session Data */
	public CharacterInfo[] seats = null; //玩家信息[4]表格
    /**
     * State 3 sends timer ticks to listener, and the "No" answer of the network dialog returns to
     * gameView instead of this canvas.
     */
    public int gameState; //0:idle 1:starting 2:ready 3:in game

    /**
     * Starts true and becomes false only when handleRoomStatus hands over to the game view; onText
     * forwards game text ids to listener only while this is false.
     */
    public boolean detached;
    /**
     * Besides its meaning in the existing note, it also selects the nickname/avatar credentials,
     * hides names in the user info and removes the "specify user" setup row.
     */
    public boolean m_bSearching;    //true:比赛模式
    /**
     * Receives every packet type that onBuffer does not handle itself, plus timer ticks while
     * gameState is 3.
     */
    public DataHandler listener = null;
    public GameConnection connection = null;
    public  String myName = null;
    public String serverName = null;
    public String roomName = null;
    /**
     * -1 means no table. Shown to the user one-based, so table 0 appears as 1.
     */
    public short tableNumber= -1;
    public int playerCount;
    public boolean inGame;
    public boolean m_bTableSettingCanJoin;
	public int seatOffsetExtra;
    public boolean observing;   //true:in observing game
    /**
     * Keeps the room-status packet that announced game start (code 3); it is assigned just before
     * gameView.enterRoom is called.
     */
    public ByteBuffer pendingPacket = null;
    public boolean waitingStart;
    public CanvasPanel menuManager = null;
    public ComponentGroup menuGroup = null; 
    public ImageButton[] startButtons = null; //开始按钮
    public ImageButton[] menuButtons = null;  //0-5：下侧 6个按钮
    public ImageButton[] extraButtons = null;
    public Image background = null;
    public Image[][] buttonImages = null;
    public Image[][] menuIcons = null;
	/**
	 * Time value from onTimeMillis at which the last heartbeat was sent; heartbeats go out once
	 * the gap exceeds 59 seconds.
	 */
	private long lastTick; 
	/**
	 * Built on the first heartbeat and reused; later calls only rewrite the timestamp at offset
	 * 12.
	 */
	private ByteBuffer heartbeatPacket = null;
    private String lastError = null; //Error string
    private short errorCode;
    /**
     * Set to 7 minus the server's base seat so that (serverSeat + seatOffset) % 4 yields a local
     * index. Example: base seat 2 gives 5, and server seat 2 maps to (2+5)%4 = 3, the local
     * player's slot.
     */
    private int seatOffset;  //座位偏移
    public boolean ready;  //true:已进入游戏桌
	private CardGameCanvas gameView = null;
	private Buffers gameInfo = null;
    private static Image readyMarkImage = null;
    private static Image hostMarkImage = null;
    /**
     * This flag and resourcesReady are static, yet the constructor clears both. A new canvas
     * therefore decodes the sheet again and rebuilds its own widgets, rather than reusing those of
     * an earlier instance.
     */
    private static boolean resourcesLoaded = false;
    public static boolean resourcesReady = false;
    private GLWorld world = null;
    /**
     * Copy of matchMode taken when the match setup is confirmed; 1 sends selectedScore and 2 sends
     * password as the target name.
     */
    private byte lastMode;
    private int selectedScore = -1;
    /**
     * Holds the setup input text whenever matchMode is not 1. It is stored in the session and is
     * sent as the target user only when lastMode is 2.
     */
    private String password = null;
    /**
     * True when "watch game" was chosen in setup; it sets the watch bit in sendMatchRequest.
     */
    private boolean matchFlag;
    /**
     * Set by setupMenu(true), so that confirming the match setup sends a match request; the
     * preferences screen never sets it.
     */
    private boolean pendingSetup; //匹配设置确定后发送匹配请求
    private Command okCommand = null;
    private Command cancelCommand = null;
    private Image blinkImage = null;
    private Image flagImage = null;
    private Image readyBadgeImage = null;
    private Image seatImage = null;
    private Image emptySeatImage = null;
    /**
     * Toggled on every tick of the scroll loop while scrollActive is set. paint draws the four
     * seat cursor images only while it is false, so they flash.
     */
    private boolean blinkState;
    /**
     * Cycles 0..15 in the scroll loop and selects which empty-seat sprite frame paint draws.
     */
    private int blinkFrame;
    private static int entryCount;
    /**
     * Static so that parseServerList, which is static, can read the count that handleLogin stored.
     */
    private static int serverCount;
    /**
     * Makes onValueLong show only one timeout dialog until handleRoomInfo clears it again.
     */
    private boolean reconnectPending = false;
    private int totalPlayers; //服务器中所有在线的玩家数量
    private Image pulseImage = null;
    /**
     * 0 when the start button is not focused. It alternates between 1 and 2 on each timer tick
     * while the button is focused, choosing the frame of pulseImage.
     */
    private byte pulseState;
    /**
     * Lets the scroll loop advance the empty-seat blink; cleared during game start, by room-status
     * packets and when the canvas is hidden.
     */
    private boolean scrollActive;
    private Image titleImage = null;
    private Image[] loadedImages = null;
    private boolean disposed = false; //资源已释放，不再处理数据包
    private StringBuffer topText = new StringBuffer();
    private StringBuffer bottomText = new StringBuffer();
    /**
     * Horizontal pixel offsets of the two strings; the text is drawn at its left clip edge minus
     * this value, so a negative value pushes short text to the centre.
     */
    private int topScroll;
    private int bottomScroll;
    /**
     * Also the loop condition of the worker started by startHeartbeat; setting it false makes that
     * loop end after its current 200 ms sleep.
     */
    private boolean scrolling;      //滚动字符串 Label
    private boolean inSetup;        //true：匹配设置界面
    private boolean inPreferences;  //true：开启声音/自动举手 设置界面 会出现确定，返回
    /**
     * Index into rowPositions; rows 0 and 3 of the setup list are headings that the key handler
     * steps over.
     */
    private byte selectedRow;
    private byte modeIndex = 0;  //0:参与  1:旁观
    private byte matchMode = 0;  //0:随机    1:最小    2:指定用户
    private byte soundOption;
    private StringBuffer inputBuffer = new StringBuffer();
    private byte pageCount;         
    private byte currentPage;
    private byte rowCount;          
    /**
     * Y coordinate of each list row. A value above 1000 carries its page number in the thousands,
     * so 2035 means y 35 on page 2.
     */
    private int[] rowPositions;
    private TextBox inputBox = null;
    /**
     * Text handed to GameUtils.openUrl when dialog 804 returns state 30.
     */
    private StringBuffer exitMessage = null;     
    /**
     * Records which way cancelMatch went: true when it started navigator authentication, false
     * when it re-entered the room directly.
     */
    public boolean resumeNavigator = false;
	/**
	 * Clears the static resource flags so that loadResources builds this instance's images and
	 * widgets. Fills four fresh seats and starts idle and detached.
	 */
	public GameRoomCanvas(GLWorld world)
	{
		resourcesLoaded = false;
		resourcesReady = false;
		this.world = world; 
        pulseState = 0;
        seats = new CharacterInfo[4];
        for (int i = 0; i < seats.length; i++)
        {	
        	seats[i] = new CharacterInfo();
        	seats[i].reset();
        }
        gameState = 0;
        detached = true;
        
    	GameUtils.setFullScreen(this,true);     
	}     
	/**
	 * Handles OK and Cancel from the TextBox that edits the last setup row; both return to the
	 * match setup screen.
	 */
	public void commandAction(Command c, Displayable d)
	{
		UiHelper.playSound(1);
        if (c == this.okCommand)
        {
            if (d == this.inputBox)
            {
                int id = 0;
                if (this.matchMode == 1)
                {
                    try
                    {
                        // Only the minimum-score mode parses a number. Input such as " 42 "
                        // becomes 42, while "abc" throws, is swallowed, and leaves id at 0.
                        id = Integer.parseInt(inputBox.getString().trim());
                    }
                    catch (Exception e)
                    {
                    }
                }
              
                if (inputBuffer.length() > 0)
                {
                    inputBuffer.delete(0, inputBuffer.length());
                }
                // For mode 1 the buffer receives the parsed number as text ("0" on bad input);
                // other modes keep the raw string.
                inputBuffer.append(this.matchMode == 1 ? String.valueOf(id) : inputBox.getString());
                // The flag is set again because showing the TextBox hid this canvas, and
                // hideNotify clears inSetup and inPreferences.
                this.inSetup = true;
                UiHelper.world.display.setCurrent(this);
            }
        }
        else if (c == this.cancelCommand)
        {
            if (d == this.inputBox)
            {
                this.inSetup = true;
                UiHelper.world.display.setCurrent(this);
            }
        }
	}
	/**
	 * Called when a widget's state changes; only true is handled, and it writes a hint for the
	 * focused button into the bottom status line.
	 */
	public void onToggle(Object src, boolean state)
	{
		if (state == false)
			return;
		if (src instanceof ImageButton)
		{
			if (src == startButtons[0])
			{
	        	setStatusText("“要开始游戏，请按下‘开始’按钮”",0);             
			}
			else if (src== menuButtons[5])
			{
	        	setStatusText("“退出游戏”",0);
			}
			else if (src== menuButtons[3])
			{
	        	setStatusText("“重新匹配用户”",0);
			}
			else if (src== menuButtons[2])
			{
	        	setStatusText("“游戏设置”",0);                
			}
			else if (src== menuButtons[0])
			{
	        	setStatusText("“用户信息”",0);
	        }
			else if (src== menuButtons[1])
			{
	        	setStatusText("“帮助信息”",0);                
			}
			else if (src== menuButtons[4])
			{
	        	setStatusText("“重新连接服务器”",0);                
			}
		}
	}
	/**
	 * Activation handler for the room widgets. The start button sends the ready flag.
	 * menuButtons[5] exits, [3] opens match setup, [2] opens preferences, [0] shows user info, [1]
	 * shows help, and [4] reconnects through cancelMatch.
	 */
	public void onEvent(Object src, int code)
	{
	    // Events with code 1002 are ignored entirely.
	    if (1002 == code)
        {
            return;
        }
		if (src instanceof ImageButton)
		{
			if (src == startButtons[0])
			{
                // The start button is hidden only when the ready packet was actually sent.
                if (this.requestStart())
                {
                	refreshStartButton(false);
                }
			}
			else if (src== menuButtons[5])
			{
                // A watcher leaves at once; a seated player gets yes/no dialog 7, which
                // handleCommand turns into leaveRoom on "yes".
                if (observing)
                {
                    leaveRoom();
                    return;
                }
                else
                    UiHelper.messageBox.showYesNo("提示", "退出,请选择［是］;更换游戏桌,请选择［否］然后选择［匹配］。", this, 7);
			}
			else if (src== menuButtons[3])
			{
                this.setupMenu(true);
                return;
			}
			else if (src== menuButtons[2])
			{
                this.setupMenu(false);
                return;         
			}
			else if (src== menuButtons[0])
			{
                this.showUserInfo(true);                
			}
			else if (src== menuButtons[1])
			{
				String help = "欢迎进入星游游戏手机版－三打一！当您在空座位上落座后，系统将自动为您匹配对手；准备就绪后请选择‘开始’项，人数一旦凑齐将迅速进入游戏。\n\n星游客服电话：\n000-00000000。\n\n"
                    + "星游客服信箱：\nservice@support.example";
                (new ReconnectCanvas()).showOptions("帮助", help, this, 814, "返回", 1);             
			}
			else if (src== menuButtons[4])
			{
                if (this.cancelMatch(true))
                {
                    this.refreshStartButton(false);
                }
			}
		}
		// The group itself reports the soft keys; refresh is called on whichever of the start
		// button and menuButtons[3] is not currently focused.
		if (src == menuGroup)
		{
	    	UiHelper.playSound(1);
            if (Widget.KEY_SOFT_LEFT == code
                    || Widget.KEY_SOFT_RIGHT == code)
            {
                if (this.startButtons[0].isFocused())
                {
                    this.menuButtons[3].refresh();
                }
                else
                {
                    this.startButtons[0].refresh();
                }
            }
		}
	}
	/**
	 * Returns true once the connection thread has started and the resources are loaded. The server
	 * connection itself is made later on that thread, so a failed join is reported there and not
	 * through this return value.
	 */
	public boolean enterRoom(boolean bSearching) //入房间
	{
		if (!connect(bSearching))
		{
	    	   UiHelper.world.display.setCurrent(UiHelper.world.currentDisplayable()); 
	    	   return false;		
	    }
		if (!loadResources())
		{
			// The connection was already started, so it is torn down before reporting the resource
			// error.
			disconnect();
	    	(new ReconnectCanvas()).showDialogFrom("提示","装载游戏资源出错，请返回重试!", UiHelper.world.currentDisplayable());
	    	return false;
		}
		return true;
	}
    /**
     * Records the match mode for the whole session and starts an ActionThread with id 1; the id 1
     * case of onEvent(int, Object) runs joinServer.
     */
    public boolean connect(boolean bSearching)
    {
    	m_bSearching = bSearching;
    	UiHelper.showToast("正在连接服务器...");
    	ActionThread thread = new ActionThread(this, 1, null);
	    if (null == thread)
	    	return false;
	    thread.start();
	    return true;    	    	
    }
    /**
     * Closes the connection before clearing seats, then returns the display to the world's current
     * displayable.
     */
    public void leaveRoom()
    {
		disconnect();
		clearRoomState();
        UiHelper.world.display.setCurrent(UiHelper.world.currentDisplayable()); 
    }    
    /**
     * Also repaints, because paint draws the pulse overlay only while the start button is visible.
     */
    public void refreshStartButton(boolean visible)
    {
        startButtons[0].setVisible(visible);
        repaint();
    }
    /**
     * Builds the text for the user info dialog. mytable picks the dialog's return target: this
     * canvas, or gameView while a game is shown.
     */
    public void showUserInfo(boolean mytable)
    {
        StringBuffer info = new StringBuffer();
        int count = 0;
        boolean highlight;
        info.append("服务器：").append(serverName);

        if (!m_bSearching)
        {
            if (roomName != null)
                info.append("\n房间：").append(roomName);

            if (tableNumber != -1)
                info.append("\n桌号：").append(tableNumber + 1);
        }
        else
        {
            info.append("\n为了保证比赛公平性，系统屏蔽所有参赛用户的用户名信息。");
        }
        info.append("\n\n");
        for (int c = 0; c < seats.length; c++)
        {
            if (c != 0)
                info.append("\n");
            highlight = false;
            if (seats.length > 4)
                info.append("［").append(c).append("］号玩家\n");
            else
            {
	            // Labels are relative to the local slot 3: wrapSeat(2) is 2 (上家), wrapSeat(4)
	            // wraps to 0 (下家), and the remaining index 1 is 对家.
	            if (c == 3)
	                info.append("［本家］\n");
	            else if (c == wrapSeat(2))
	                info.append("［上家］\n");
	            else if (c == wrapSeat(4))
	                info.append("［下家］\n");
	            else
	                info.append("［对家］\n");
            }
            if (seats[c].titleText != null)
            {
                info.append(UiHelper.formatPlayerInfo(seats[c], highlight));
            }
            else
            {
                info.append("无\n");
            }
        }
        // Watchers are listed only outside match mode and only once the room has left the idle
        // state.
        if (m_bSearching == false && gameState != 0)
        {
            boolean hasWatchers = false;
            CharacterInfo current = null;
            count = 0;
            for (int idx = 0; idx < seats.length; idx++)
            {
                for (current = seats[idx].next; current != null; current = current.next)
                {
                    if (count != 0)
                        info.append("\n\n");
                    if (!hasWatchers)
                    {
                        info.append("旁观用户：\n");
                        hasWatchers = true;
                    }
                    highlight = false;
                    // When the local player is a watcher, their own entry is found by name and
                    // highlighted.
                    if (observing)
                        highlight = current.titleText.compareTo(myName) == 0;
                    info.append(UiHelper.formatPlayerInfo(current, highlight));
                    info.append("旁观：").append(seats[idx].titleText);
                    count++;
                }
                count++;
            }
        }
        info.append(" ");
        ReconnectCanvas dialog = new ReconnectCanvas();
        if (mytable)
            dialog.showOptions("用户信息", info.toString(), this, 814, "返回", 1);
        else
            dialog.showOptions("用户信息", info.toString(), gameView, 814, "返回", 1);
    }
    /**
     * Wraps an index that lies outside 0..3: any negative value gives 3 and any value of 4 or more
     * gives 0. For example, -1 becomes 3 and 4 becomes 0.
     */
    public static int wrapSeat(int index)
    {
        if (index < 0)      //确保不越界
            return 4-1;
        else if (index >= 4)
            return 0;
        return index;
    }
    /**
     * Dialog callback; the argument order is swapped when passing to handleCommand, whose first
     * parameter is the button state.
     */
    public void onAction(int command, int dialogId) { handleCommand(command, dialogId); }

    /**
     * commandId identifies which dialog answered and state which button was pressed. Cases that
     * return keep the display they chose; cases that break fall through to showing this canvas.
     */
    public void handleCommand(int state, int commandId)
    {
    	UiHelper.playSound(1);
        switch (commandId)
        {
            case 1:
                leaveRoom();
                return;
            case 77:
				// Dialog 77 disconnects and reloads the whole world on "yes".
				if (state == ReconnectCanvas.cmdYes)
				{
					disconnect();
					UiHelper.world.reload();   
					return;
				}
				break;
            case 7:
                if (state == ReconnectCanvas.cmdYes)
                {
                    leaveRoom();
                    return;
                }
                break;
            // Dialog 8 is the network-error prompt. Yes/OK reconnects through cancelMatch unless
            // 1002 is among UiHelper.tertiaryKeys, in which case the world is reloaded. No goes
            // back to the game view while in game, or to this canvas otherwise.
            case 8:
                if (state == ReconnectCanvas.cmdYes
                        || state == ReconnectCanvas.cmdOk)
                {
                    if (!UiHelper.containsShort((short) 1002,
                            UiHelper.tertiaryKeys))
                    {
                        if (!cancelMatch(true))
                            break;
                    }
                    else
                    {
                        world.reload();
                    }
                    return;
                }
                else if (state == ReconnectCanvas.cmdNo)
                {
                    if (gameState == 3)
                    {
                    	world.display.setCurrent(gameView); 
                    }
                    else
                    {
                    	world.display.setCurrent(this); 
                    }
                    return;
                }
                break;
            case 9:
                leaveRoom();
                return;
            // Dialogs 864 and 10 resend the enter-room request over the existing connection.
            case 864:
            {
                UiHelper.showToast("正在登录服务器..");
                this.sendEnterRequest();
                return;
            }
            case 10:
            	world.display.setCurrent(this); 
                sendEnterRequest();
                return;
            case 814:
                // The info and help dialogs (id 814) answer with state 31, which returns to this
                // canvas.
                if (state == 31)
                    UiHelper.world.display.setCurrent(this);
                return;
            case 804:
                // State 30 opens exitMessage as a URL and then shuts the MIDlet down; state 31
                // reloads the world.
                if (state == 30)
                {
                	GameUtils.openUrl(UiHelper.world, exitMessage.toString());
                    UiHelper.world.destroyApp(false);
                    ((MIDlet)UiHelper.world).notifyDestroyed();
                }
                else if (state == 31)
                {
                	UiHelper.world.reload();
                }
                break;
        }
        UiHelper.world.display.setCurrent(this); 
    }
    /**
     * Paints the room view while neither list screen is open, and the setup or preferences list
     * otherwise. All coordinates assume a 240x320 screen.
     */
    public void paint(Graphics g) 	    
    {
        if (!this.inSetup && !this.inPreferences)
        {
            UiHelper.messageBox.drawCheckerboard(g, 0, 0, 240, 320);
            g.drawImage(titleImage, 18, 50, 20);
            g.drawImage(blinkImage, 116, 89, 20);
            g.setColor(0xF8F1D8);
            g.fillRect(14, 7, 207, 26);
            g.setColor(0x524A40);
            // Runs for i = 0 and 2 only, drawing two nested frames: 207x26 at (14,7), then 203x22
            // at (16,9), since i*i is 4.
            for (int i = 0; i < 3; i += 2)
            {
                g.drawRect(14 + i, 7 + i, 207 - i * i, 26 - i * i);
            }

            if (menuManager != null)
            	menuManager.paintScreen(g);
            
            // While blinkState is false the four cursor images are drawn; the scroll loop toggles
            // it every 200 ms, so they flash.
            if (!this.blinkState)
            {
            	g.drawImage(seatImage, GameUtils.cursorPoints[0][0], GameUtils.cursorPoints[0][1], 0x14);
            	g.drawImage(seatImage, GameUtils.cursorPoints[1][0], GameUtils.cursorPoints[1][1], 0x14);
                g.drawImage(emptySeatImage,GameUtils.cursorPoints[2][0],GameUtils.cursorPoints[2][1], 0x14);
                g.drawImage(emptySeatImage,GameUtils.cursorPoints[3][0],GameUtils.cursorPoints[3][1],0x14);
            }
            for (int i = 0; i < this.seats.length; i++)
            {
                if (seats[i].titleText != null)
                {
                    // An occupied seat uses frame 0 or 1 of the seat strip, chosen by level
                    // parity. An empty seat steps through frames 2,3,4,3,2 as blinkFrame runs
                    // 0..15, with a frame change every three ticks.
                    UiHelper.drawImageClipped(GameUtils.spriteRects[i][0], GameUtils.spriteRects[i][1], GameUtils.spriteRects[i][2],
                            GameUtils.spriteRects[i][3], this.background, seats[i].level % 2 * GameUtils.spriteRects[i][2], 0, g, true);
                }
                else
                {
                    UiHelper.drawImageClipped(GameUtils.spriteRects[i][0], GameUtils.spriteRects[i][1], GameUtils.spriteRects[i][2],
                            GameUtils.spriteRects[i][3], this.background, blinkFrame < 3 ? 2 * GameUtils.spriteRects[i][2] : blinkFrame < 6 ? GameUtils.spriteRects[i][2] * 3 : blinkFrame < 9 ? GameUtils.spriteRects[i][2] * 4 : blinkFrame < 12 ? GameUtils.spriteRects[i][2] * 3 : GameUtils.spriteRects[i][2] * 2, 0, g, true);
                }
                // enabled marks a raised hand and gets the ready mark at the seat's top-left;
                // selected marks the host and gets a mark near the bottom-right corner.
                if (this.seats[i].enabled)
                {
                    g.drawImage(readyMarkImage, GameUtils.spriteRects[i][0], GameUtils.spriteRects[i][1], 0x14);
                }
                if (this.seats[i].selected)
                {
                    g.drawImage(hostMarkImage, GameUtils.spriteRects[i][0] + GameUtils.spriteRects[i][2] - 3, GameUtils.spriteRects[i][1] + GameUtils.spriteRects[i][3] - 10, 0x14);
                }
            }

            // The pulse image holds two 56-pixel frames; pulseState 1 draws the first and 2 draws
            // the second.
            if (this.pulseState > 0 && this.startButtons[0].visible)
            {
                UiHelper.drawImageClipped(147, 50, 56, 31, this.pulseImage, 56 * (this.pulseState == 1 ? 0 : 1), 0, g, true);
            }
            if (this.scrolling)
            {
                g.drawImage(readyBadgeImage, 21, 210, 0x14);
                g.drawImage(this.flagImage, 23, 214, 0x14);
            }
            // Each status string is clipped to its strip and shifted left by its scroll offset:
            // the bottom strip is 135 px wide from x 28, and the top strip is 194 px wide from x
            // 21. The full clip is restored after each string.
            int margin = 0;
            g.setColor(255);
            g.setClip(28 + margin, GameUtils.rightPanelX, 135 - (margin << 1), GameUtils.fontHeight);
            g.drawString(bottomText.toString(), 28 - bottomScroll, GameUtils.rightPanelX, 0x14);
            g.setClip(0, 0, 240, 320);
            g.setClip(21 + margin, 10, 194 - (margin << 1), GameUtils.fontHeight);
            g.drawString(topText.toString(), 21 - topScroll, 10, 20);
            g.setClip(0, 0, 240, 320);
            return;
        }
        UiHelper.drawBackground(g);
        g.setColor(0);
        UiHelper.drawTitleBar(g, this.inSetup ? "匹配设置" : "游戏设置");
        if (this.inSetup)
        {
            // With several pages, rows stored below 1000 belong to the first page and are drawn
            // only when currentPage is 1. Other rows are drawn only on their own page, at their
            // value minus currentPage*1000, so 2035 on page 2 lands at y 35.
            if (this.pageCount > 1)
            {
                int drawPage = this.currentPage;
                if (drawPage == 1)
                {
                    drawPage = 0;
                    g.drawString("选择游戏模式", 2, this.rowPositions[0], 20);
                }
                if (this.rowPositions[1] / 1000 == drawPage)
                {
                    UiHelper.drawCheckItem(g, "参与游戏", this.modeIndex == 0, 2, this.rowPositions[1] - (this.rowPositions[1] > 1000 ? this.currentPage * 1000 : 0), 0);
                }
                // Row layout with the watch row present: 0 mode heading, 1 participate, 2 watch, 3
                // match heading, 4 random, 5 minimum score, 6 specify user, last row the input
                // field. rowIdx tracks that order.
                int rowIdx = 2;
                if (!this.IsDuiKang())
                {
                    if (this.rowPositions[rowIdx] / 1000 == drawPage)
                    {
                        UiHelper.drawCheckItem(g, "旁观游戏", this.modeIndex == 1, 2, this.rowPositions[rowIdx] - (this.rowPositions[rowIdx] > 1000 ? this.currentPage * 1000 : 0), 0);
                    }
                    rowIdx++;
                }
                if (this.rowPositions[rowIdx] / 1000 == drawPage)
                {
                    g.drawString("选择匹配方式", 2, this.rowPositions[rowIdx] - (this.rowPositions[rowIdx] > 1000 ? this.currentPage * 1000 : 0), 20);
                }
                rowIdx++;
                if (this.rowPositions[rowIdx] / 1000 == drawPage)
                {
                    UiHelper.drawCheckItem(g, "随机选择", this.matchMode == 0, 2, this.rowPositions[rowIdx] - (this.rowPositions[rowIdx] > 1000 ? this.currentPage * 1000 : 0), 0);
                }
                rowIdx++;
                if (this.rowPositions[rowIdx] / 1000 == drawPage)
                {
                    UiHelper.drawCheckItem(g, "指定最小积分", this.matchMode == 1, 2, this.rowPositions[rowIdx] - (this.rowPositions[rowIdx] > 1000 ? this.currentPage * 1000 : 0), 0);
                }
                rowIdx++;
                if (!this.m_bSearching && this.rowPositions[rowIdx] / 1000 == drawPage)
                {
                    UiHelper.drawCheckItem(g, "指定用户", this.matchMode == 2, 2, this.rowPositions[rowIdx] - (this.rowPositions[rowIdx] > 1000 ? this.currentPage * 1000 : 0), 0);
                }
                // The input row is drawn only when a mode that takes a value (score or user) is
                // selected.
                if (this.matchMode > 0 && this.rowPositions[this.rowCount - 1] / 1000 == drawPage)
                {
                    UiHelper.drawLabelPair(g, "", inputBuffer.length() > 0 ? inputBuffer.toString() : "", 2, rowPositions[rowCount - 1] - (rowPositions[rowCount - 1] > 1000 ? this.currentPage * 1000 : 0));
                }
            }
            else
            {
            	
                g.drawString("选择游戏模式", 2, this.rowPositions[0], 20);
                UiHelper.drawCheckItem(g, "参与游戏", this.modeIndex == 0, 2, this.rowPositions[1], 0);
                int rowIdx = 2;
                if (!this.IsDuiKang())
                {
                    UiHelper.drawCheckItem(g, "旁观游戏", this.modeIndex == 1, 2, this.rowPositions[rowIdx], 0);
                    rowIdx++;
                }
                g.drawString("选择匹配方式", 2, this.rowPositions[rowIdx], 20);
                rowIdx++;
                UiHelper.drawCheckItem(g, "随机选择", this.matchMode == 0, 2, this.rowPositions[rowIdx], 0);
                rowIdx++;
                UiHelper.drawCheckItem(g, "指定最小积分", this.matchMode == 1, 2, this.rowPositions[rowIdx], 0);
                rowIdx++;
                if (!this.m_bSearching)
                {
                    UiHelper.drawCheckItem(g, "指定用户", this.matchMode == 2, 2, this.rowPositions[rowIdx], 0);
                }
                if (this.matchMode > 0)
                {
                    UiHelper.drawLabelPair(g, "", inputBuffer.toString(), 2, this.rowPositions[this.rowCount - 1]);
                }
            }
        }
        else
        {
            // soundOption packs two switches: 1 is sound only, 2 is auto-raise only, 3 is both,
            // and 0 is neither.
            UiHelper.drawCheckItem(g, "开启声音", this.soundOption == 1 || this.soundOption == 3, 2, this.rowPositions[0], 1);
            UiHelper.drawCheckItem(g, "自动举手", this.soundOption == 2 || this.soundOption == 3, 2, this.rowPositions[1], 1);
        }
        // The selection frame uses the same page decoding as the rows, so it lines up with the row
        // drawn on the current page.
        UiHelper.drawSelectionFrame(g, 1, this.rowPositions[this.selectedRow] - (this.rowPositions[this.selectedRow] > 1000 ? this.currentPage * 1000 : 0), 238, GameUtils.lineStep - 1);
        UiHelper.drawButton(g, "确定", 2, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
        UiHelper.drawButton(g, "返回", 178, 320 - GameUtils.lineStep - 1, 60, GameUtils.lineStep);
        UiHelper.drawPageArrows(g, this.pageCount, this.currentPage);
    }
	public void pointerReleased(int x,int y){}; 
	public void keyReleased(int key){};	
	public void keyPressed(int key){handleKey(key);}
    /**
     * In the room view keys go to menuManager, except that key -8 is ignored, up/down are
     * swallowed while the start button is focused, and up/down wrap between menuButtons[0] and
     * [5]. On the list screens, -1 or digit 2 moves up, -2 or digit 8 moves down, -5 or digit 5
     * selects, -6 confirms and -7 cancels.
     */
    private void handleKey(int key)
    {
        if (!this.inSetup && !this.inPreferences)
        {
            if (key == -8)
                return;
            if (Widget.KEY_UP == key
                    || Widget.KEY_DOWN == key)
            {
                if (this.startButtons[0].isFocused())
                {
                    return;
                }
            }
            if (Widget.KEY_UP == key
                    && this.menuButtons[0].isFocused())
            {
                this.menuButtons[5].refresh();
                return;
            }
            if (Widget.KEY_DOWN == key
                    && this.menuButtons[5].isFocused())
            {
                this.menuButtons[0].refresh();
                return;
            }
            this.menuManager.handleKey(key);
        }
        else
        {
            switch (key)
            {
                case -1:
                case 50:
                    if (this.inSetup)
                    {
                        this.selectedRow--;
                        // Row 3 is the match heading, so moving up from 4 skips to 2.
                        if (!IsDuiKang() && this.selectedRow == 3)
                        {
                            this.selectedRow = 2;
                        }
                        if (this.selectedRow < 1)
                        {
                            // Moving above row 1 wraps to the last selectable row. With rowCount 8
                            // that is row 6 when matchMode is 0, or the input row 7 when a mode
                            // with input is active.
                            this.selectedRow = (byte) (this.rowCount - (this.matchMode > 0 ? 0 : 1) - 1);
                        }

                        if (this.pageCount > 1)
                        {
                            // Pages are derived from the new row's stored value, and rows on the
                            // first page (below 1000) show as page 1.
                            this.currentPage = (byte)(this.rowPositions[this.selectedRow] / 1000);
                            if (this.currentPage == 0)
                                this.currentPage += 1;
                        }
                        break;
                    }
                    // The preferences screen has two rows, so up and down both toggle between 0
                    // and 1.
                    this.selectedRow = (byte) (1 - this.selectedRow);
                    break;
                case -2:
                case 56:
                    if (this.inSetup)
                    {
                        this.selectedRow++;
                        if (!IsDuiKang())
                        {
                            // Moving down skips the heading row 3; running past the last
                            // selectable row wraps back to row 1.
                            if (this.selectedRow == 3)
                            {
                                this.selectedRow = 4;
                            }
                        }
                        else
                        {
                            if (this.selectedRow == 2)
                            {
                                this.selectedRow = 3;
                            }
                        }
                        if (this.selectedRow >= this.rowCount - (this.matchMode > 0 ? 0 : 1))
                        {
                            this.selectedRow = 1;
                        }

                        if (this.pageCount > 1)
                        {
                            this.currentPage = (byte)(this.rowPositions[this.selectedRow] / 1000);
                            if (this.currentPage == 0)
                                this.currentPage += 1;
                        }
                        break;
                    }
                    this.selectedRow = (byte) (1 - this.selectedRow);
                    break;
                case -5:
                case 53:
                    if (this.inSetup)
                    {
                        // With the watch row present, rows 1-2 set modeIndex to 0 or 1. Rows 4 up
                        // to the row before the input set matchMode to row minus 4 (4 random, 5
                        // score, 6 user). The input row opens the TextBox.
                        int index = IsDuiKang() ? 2 : 3;
                        if (this.selectedRow < index)
                        {
                            this.modeIndex = (byte) (this.selectedRow - 1);
                            break;
                        }
                        if (this.selectedRow < this.rowCount - 1)
                        {
                            this.matchMode = (byte) (this.selectedRow - (index + 1));
                            if (this.inputBuffer.length() > 0)
                            {
                                this.inputBuffer.delete(0, this.inputBuffer.length());
                            }
                            // Changing the mode resets the value: "0" for the minimum score, or
                            // the stored player email (or empty) otherwise.
                            if (this.matchMode == 1)
                            {
                                this.inputBuffer.append("0");
                            }
                            else
                            {
                                this.inputBuffer.append(UiHelper.session.getPlayerEmail() != null ? UiHelper.session.getPlayerEmail() : "");
                            }
                            break;
                        }
                        this.inputBox = null;
                        if (this.inputBox == null)
                        {
                            // Allows up to 20 characters with constraint 0 (any text), pre-filled
                            // the same way as a mode change; inputBuffer is seeded from it so the
                            // row shows the value until the user edits it.
                            this.inputBox = new TextBox("", "", 20, 0);
                            this.inputBox.addCommand(this.okCommand);
                            this.inputBox.addCommand(this.cancelCommand);
                            this.inputBox.setCommandListener(this);
                        }
                        if (inputBuffer.length() > 0)
                        {
                            inputBuffer.delete(0, inputBuffer.length());
                        }
                        if (matchMode == 1)
                        {
                            this.inputBox.setString("0");
                        }
                        else if (UiHelper.session.getPlayerEmail() != null)
                        {
                            this.inputBox.setString(UiHelper.session.getPlayerEmail());
                        }
                        inputBuffer.append(this.inputBox.getString());
                        UiHelper.world.display.setCurrent(this.inputBox);
                        break;
                    }
                    if (this.selectedRow == 0)
                    {
                        // Row 0 toggles the sound bit: 2 becomes 3 and 3 becomes 2 through 6/s,
                        // while 0 and 1 swap through 1-s.
                        if (this.soundOption > 1)
                        {
                            this.soundOption = (byte) (6 / this.soundOption);
                        }
                        else
                        {
                            this.soundOption = (byte) (1 - this.soundOption);
                        }
                    }
                    else if (this.soundOption == 1)
                    {
                        this.soundOption = 3;
                    }
                    else if (this.soundOption == 2)
                    {
                        this.soundOption = 0;
                    }
                    else if (this.soundOption == 0)
                    {
                        this.soundOption = 2;
                    }
                    else if (this.soundOption == 3)
                    {
                        this.soundOption = 1;
                    }
                    break;
                case -6:
                    if (this.inSetup)
                    {
                        // Confirming the match setup stores the choices. A watcher request is only
                        // possible when the watch row exists, and the score defaults to 0 when
                        // parsing fails.
                        this.inSetup = false;
                        this.matchFlag = this.IsDuiKang() ? false : this.modeIndex == 1;
                        this.lastMode = (byte) this.matchMode;
                        this.selectedScore = 0;

                        if (this.matchMode == 1)
                        {
                            try
                            {
                                if (this.inputBuffer != null)
                                {
                                    this.selectedScore = Integer.parseInt(this.inputBuffer.toString());
                                }
                            }
                            catch (Exception e)
                            {
                                this.selectedScore = 0;
                            }
                        }
                        else
                        {
                            // Non-score input is saved in the session as the player email, in the
                            // UTF-16 form from UiHelper.toUtf16Bytes.
                            this.password = this.inputBuffer.toString();
                            byte[] data = UiHelper.toUtf16Bytes(this.password);
                            if (data != null)
                            {
                                UiHelper.session.setPlayerEmail(data);
                            }
                        }
                        // Only a setup opened from the match button sends a request: a score only
                        // in mode 1 (otherwise -1), and a target name only in mode 2.
                        if (this.pendingSetup)
                        {
                            this.pendingSetup = false;
                            this.refreshStartButton(false);
                            String pwd = 2 == this.lastMode ? this.password : null;
                            this.sendMatchRequest(1 == this.lastMode ? this.selectedScore : -1, pwd, this.matchFlag);
                        }
                        break;
                    }
                    else if (this.inPreferences)
                    {
                        this.inPreferences = false;
                        // The auto-raise switch is stored as session.vibrateEnabled, which
                        // handleEnterRoom and refreshRoom read to decide whether to send the ready
                        // flag automatically.
                        SaveStore.musicEnabled = this.soundOption == 1 || this.soundOption == 3;
                        UiHelper.session.vibrateEnabled = this.soundOption == 2 || this.soundOption == 3;
                        UiHelper.world.display.setCurrent(this);
                        break;
                    }
                    break;
                case -7:
                    // Cancel leaves either list without saving anything.
                    this.inSetup = false;
                    this.inPreferences = false;
                    break;
            }
            // Forces the change to be painted before the next key is handled.
            this.repaint();
            this.serviceRepaints();
        }
    }
    /**
     * Loads in two guarded stages. The first decodes /roomres.png into loadedImages through
     * UiHelper.loadAllImages. The second slices those images and builds the menu widgets. Any
     * exception in either stage returns false, which enterRoom reports to the user.
     */
    private boolean loadResources()
    {
        if (!resourcesReady)
        {
            try
            {
                loadedImages = UiHelper.loadAllImages(getClass().getResourceAsStream("/roomres.png"));
                blinkImage = loadedImages[9];
                pulseImage = loadedImages[2];
                titleImage = loadedImages[6];
            }
            catch (Exception e)
            {
                return false;
            }
            resourcesReady = true;
        }

        if (!resourcesLoaded)
        {
            if (!loadImageSlices())
            {
                return false;
            }
            menuManager = new CanvasPanel(this);
            Rect rect = new Rect(0, 0);
            rect.set(0, 53, 240, 267);
            menuGroup = new ComponentGroup(rect);
            menuGroup.focusable = false;
            menuGroup.setListener(this);
            menuGroup.setTag(getKeyCode(Canvas.FIRE));
            menuGroup.setStyle(0x10000);

            // Six bottom buttons, each 40 px wide (240/6), at y 301 with height 19. Their icon
            // rows are remapped: button 0 uses icon 3, 1 uses 4, 2 keeps 2, 3 uses 1, 4 uses 5,
            // and 5 uses 0.
            int buttonCount = 6;
            menuButtons = new ImageButton[buttonCount];
            for (int i = 0; i < menuButtons.length; i++)
            {
                int imgIdx = i;
                switch (i)
                {
                    case 0:
                        imgIdx = 3;
                        break;
                    case 1:
                        imgIdx = 4;
                        break;
                    case 3:
                        imgIdx = 1;
                        break;
                    case 4:
                        imgIdx = 5;
                        break;
                    case 5:
                        imgIdx = 0;
                        break;
                }
                int x = i * (240 / menuButtons.length);
                int y = 301;
                int width = 240 / menuButtons.length;
                int height = 19;
                rect.x = x;
                rect.y = y;
                rect.width = width;
                rect.height = height;
                menuButtons[i] = new ImageButton(rect);
                menuButtons[i].setImages(menuIcons[imgIdx][0], menuIcons[imgIdx][1], null, null);
                menuGroup.add(menuButtons[i]);
            }
            // The start button starts hidden; handleEnterRoom and refreshRoom decide when it
            // shows, at 50x25 from (150,53).
            startButtons = new ImageButton[1];
            for (int i = 0; i < startButtons.length; i++)
            {
                startButtons[i] = new ImageButton();
                startButtons[i].setImages(buttonImages[i][1], buttonImages[i][0], null, buttonImages[i][1]);
                startButtons[i].setVisible(false);
                menuGroup.add(startButtons[i]);
            }
            rect.set(150, 53, 50, 25);
            startButtons[0].setBounds(rect);
            menuManager.add(menuGroup);
            menuManager.setTag(getKeyCode(Canvas.FIRE));
            setStatusText("星游平台祝您游戏愉快！", 0);

            // The TextBox commands are created here, so handleKey can attach them only after the
            // resources are loaded.
            this.okCommand = new Command("确定", 4, 1);
            this.cancelCommand = new Command("取消", 4, 2);
            resourcesLoaded = true;
            return true;
        }
        return true;
    }
    /**
     * Must run after the first stage has filled loadedImages for this instance; a null array
     * throws, and the catch turns that into false. It then drops every sheet reference and
     * requests a collection so the decoded sheet can be freed.
     */
    private boolean loadImageSlices()
    {
        try
        {
            readyBadgeImage = loadedImages[11];
            flagImage = loadedImages[10];
            seatImage = loadedImages[1];
            emptySeatImage = loadedImages[0];
            background = loadedImages[4];
            Image menuItems = loadedImages[7];
            // The menu sheet is split into 6 columns by 2 rows, one column per button with two
            // states; the button sheet is split into one 50x25 column with two rows.
            menuIcons = UiHelper.splitImageGrid(menuItems, menuItems.getWidth() / 6,
            		menuItems.getHeight() / 2, 6, 2);
            buttonImages = UiHelper.splitImageGrid(loadedImages[8], 50, 25, 1, 2);
            readyMarkImage = loadedImages[3];
            hostMarkImage = loadedImages[5];
            for (int i = 0; i < loadedImages.length; ++i)
            {
                loadedImages[i] = null;
            }
            loadedImages = null;
            System.gc();
            Thread.yield();
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
    /**
     * Returns false, so the setup layout always includes the watch row, uses rowCount 8 (7 in
     * match mode), and places the heading at row 3.
     */
    private boolean IsDuiKang() 
    {
        return false;
    }
    /**
     * Dialog id 1 used here makes handleCommand leave the room whichever button is pressed.
     */
    public void onText(int id, String value)
    {
        // 1、5、10 交给游戏界面处理，其余显示退出提示
        boolean notify = id != 5 && id != 1 && id != 10;
        if (notify)
        {
            (new ReconnectCanvas()).showChoice("退出游戏", value, this, 1);
        }
        else if (!detached)
        {
            if (null != listener)
            {
                listener.onText(id, value);
            }
        }
    }
    /**
     * Receives the clock. During a game the value goes to listener; otherwise a heartbeat is sent
     * once more than 59 seconds have passed, for example at 60000 when lastTick is 0. A collection
     * is also requested when free memory drops below 100 KB. The start-button pulse toggles on
     * every call.
     */
    public void onTimeMillis(long value)
    {
        if (gameState == 3 && null != listener)
        {
          listener.onTimeMillis(value);
        }
        else
        {
            // 每分钟发送一次心跳.
            if (value - lastTick > 59 * 1000)
            {
                lastTick = value;
                sendHeartbeat();
                
          		if (Runtime.getRuntime().freeMemory() < 100*1024)
        		{
        			System.gc();
        		}
            }
        }
        if (startButtons[0].isFocused())
        {
            pulseState = (pulseState == 1 ? (byte) 2 : (byte) 1);
        }
        else
        {
            pulseState = 0;
        }
    }
    /**
     * Bytes 8-11 stay zero, and the current time is truncated to an int at offset 12. The packet
     * goes through UiHelper.probe, not the connection field.
     */
    private void sendHeartbeat()
    {
        if (heartbeatPacket == null)
        {
        	heartbeatPacket = new ByteBuffer(16);
        	heartbeatPacket.putInt(0, 272);
            heartbeatPacket.putInt(4, 8);
        }
        heartbeatPacket.putInt(12, (int) System.currentTimeMillis());
        UiHelper.probe.sendPacket(heartbeatPacket, -1);
    }
    /**
     * Uses dialog 8, so the answer is handled like the other network prompts in handleCommand.
     */
    public void flush()
    {
        (new ReconnectCanvas()).showYesNo("网络错误", "网络连接错误，您需要重新连接吗?", this, 8);
    }
    /**
     * Timeout callback. The wording depends on GameConnection.getIoState(): above 0 reports a
     * blocked network, otherwise a server timeout. Both offer reconnect through dialog 8.
     */
    public void onValueLong(int id, long flag)
    {
        if (reconnectPending)
        {
            return;
        }
        reconnectPending = true;
        
        if (GameConnection.getIoState() > 0)
        {
            (new ReconnectCanvas()).showYesNo("提示消息", "您手机网络已阻塞，选择［是］重新连接，选择［否］继续等待。", this, 8);
        }
        else
        {
            (new ReconnectCanvas()).showYesNo("提示消息", "您手机与服务器联系超时，选择［是］重新连接，选择［否］继续等待。", this, 8);
        }
    }
    /**
     * Entry for the worker threads. Id 1 joins the server; id 2 runs the text scroll and seat
     * blink loop every 200 ms until scrolling becomes false.
     */
    public void onEvent(int id, Object source)
    {
        if (id == 1)
        {
            if (!joinServer())
            {
                (new ReconnectCanvas()).showDialogFrom("错误", "无法连接游戏服务器，请返回重试！", UiHelper.world.currentDisplayable());
            }
            return;
        }
        else if (id == 2)
        {
            // 滚动文字与空座位闪烁
            while (this.scrolling)
            {
                // Text wider than the 135-pixel strip scrolls 6 px per tick, and once the offset
                // reaches the text width it restarts at -135 so the text enters from the right.
                // Narrower text is centred: a width of 95 gives -20, so it is drawn at x 48.
                int textWidth = GameUtils.font.stringWidth(bottomText.toString());
                if (textWidth > 135)
                {
                    bottomScroll += 6;
                }
                else
                {
                    bottomScroll = -(135 - textWidth) / 2;
                }
                if (bottomText.length() > 0 && bottomScroll >= textWidth)
                {
                    bottomScroll = -135;
                }
                textWidth = GameUtils.font.stringWidth(topText.toString());
                if (textWidth > 194)
                {
                    topScroll += 6;
                }
                else
                {
                    topScroll = -(194 - textWidth) / 2;
                }
                if (topText.length() > 0 && topScroll >= textWidth)
                {
                    topScroll = -194;
                }

                // Blinking runs only before the game starts; on reaching state 3 the loop turns it
                // off.
                if (this.scrollActive)
                {
                    if (this.gameState < 3)
                    {
                       this.blinkFrame = this.blinkFrame + 1 > 15 ? 0 : this.blinkFrame + 1;
                       this.blinkState = !this.blinkState;
                    }
                    else
                    {
                        this.scrollActive = false;
                    }
                }
                repaint();
                serviceRepaints();
                try
                {
                    // With 200 ms per tick, the 16-step blinkFrame cycle lasts 3.2 seconds.
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
	/**
	 * Opens the connection, makes this canvas its listener, and sends the 82-byte opening packet.
	 * Its length field is 74 (total minus the 8-byte header), and it carries session highScore,
	 * difficulty and timer among fixed client fields. enableRead is called only after the send, so
	 * the reply reaches onBuffer once the request is out.
	 */
	public boolean joinServer()
	{
		int size;
		if (!UiHelper.tryConnect())
			return false;
		connection = UiHelper.probe;
		UiHelper.probe.setListener(this);
		ByteBuffer	pxPacket = null;
		pxPacket = new ByteBuffer(82);
		pxPacket.putInt(0,50331649);
		pxPacket.putInt(4,82 -8);

		pxPacket.putShort(8,(short)1);
		pxPacket.putShort(10,(short)256);
		pxPacket.putInt(12,2030032);
		pxPacket.putInt(16,UiHelper.session.highScore);
		pxPacket.putInt(20,UiHelper.session.difficulty);
		pxPacket.putInt(24,UiHelper.session.timer == 0 ? 0 : UiHelper.session.timer);
		pxPacket.putInt(28,20009);
		pxPacket.putShort(32,(short)936);
		pxPacket.putShort(34,(short)1002);
		pxPacket.putShort(36,(short)682);
		pxPacket.putShort(38,(short)0);
		pxPacket.putShort(40,(short)0);
		pxPacket.putShort(42,(short)0);
		pxPacket.putShort(44,(short)0);
		pxPacket.putShort(46,(short)0);      
		pxPacket.putShort(48,(short)0);
		pxPacket.putShort(50,(short)1);     
		pxPacket.putShort(52,(short)64);    
		pxPacket.putShort(54,(short)18);  
		pxPacket.putInt(60,34865157);

		size = 64;
		// In match mode offset 64 carries the match id from MatchCanvas.lookupMatch. A missing
		// match record aborts with an error dialog before anything is sent.
		if (m_bSearching)
		{
			myName = UiHelper.session.getNickname();
			String[] gs = MatchCanvas.lookupMatch(myName);
			if (null == gs)
			{
				(new ReconnectCanvas()).showDialogFrom("错误","比赛数据文件可能损坏，请稍候重试", world.currentDisplayable());
		        return false;
			}
			pxPacket.putShort(size, (short)Integer.parseInt(gs[0]));
		}
		size += 2;
		pxPacket.putShort(size, (short)0);
	    if (!UiHelper.probe.sendPacket(pxPacket,-1))
	    	return false;
	    UiHelper.probe.enableRead();
	    gameState=0;
	    this.detached =true;
	    return true;
	}
    /**
     * Login packet of 92 bytes with length field 84. A 40-byte name field starts at 20 and the key
     * at 60. Match mode prefers nickname and avatar, and falls back to playerName and playerId. If
     * a value is still missing, nothing is sent and false is returned. myName is set to the name
     * actually sent.
     */
    private boolean sendLoginRequest()
    {
    	int size;
        int flag = (UiHelper.session.keyLock ? 0x1 : 0x0);
        ByteBuffer pxPacket = new ByteBuffer(84+8);

        pxPacket.putInt(0,50331650);
        pxPacket.putInt(4,84);
        
        pxPacket.putInt(8,20009);
        pxPacket.putInt(12, flag);
        pxPacket.putInt(16, 0);
        
    	byte[] gs = null;
        if (m_bSearching)
        {
        	gs = UiHelper.session.nickname;
            myName = UiHelper.session.getNickname();
        }
        if (null == gs)
        {
            gs = UiHelper.session.playerName; 
            myName = UiHelper.session.getPlayerName();
        }
        if (null == gs)
        	return false;
        
        size = 20;
        pxPacket.putBytes(size, gs, gs.length);

        byte[] key = null;
        if (m_bSearching)
        {
        	key= UiHelper.session.avatar;
        }
        if (null == key)
        {
        	key = UiHelper.session.playerId;
        }
        if (null == key)
            return false;

        size += 40;
        pxPacket.putBytes(size, key, key.length);

	    if (!UiHelper.probe.sendPacket(pxPacket,-1))	
	    	return false;
	    
	    return true;
    }    
    /**
     * Asks to enter a room; session.score, taken from the login reply, is written at both 16 and
     * 20.
     */
    public boolean sendEnterRequest()
    {
	    ByteBuffer pxPacket = new ByteBuffer(16 + 8);
        pxPacket.putInt(0,20); 
        pxPacket.putInt(4, 12 + 4);
        pxPacket.putShort(8, (short) 1002);
        pxPacket.putShort(10, (short) 682);
        pxPacket.putInt(12, -2130706178);
        pxPacket.putInt(16, UiHelper.session.score);
        pxPacket.putInt(20, UiHelper.session.score);
        
	    if (!UiHelper.probe.sendPacket(pxPacket, -1))
	        return false;
	    return true;   
    }
    /**
     * The null check matters: handleMatchResult's failure path clears UiHelper.probe and then
     * still calls this method.
     */
    private boolean sendRoomInfoRequest()
    {
        ByteBuffer pxPacket = new ByteBuffer(14);
        int size = 0;
        pxPacket.putInt(size, 50335751);
        size += 4;        
        pxPacket.putInt(size, 2  + 4); 
        size += 4;        
        pxPacket.putInt(size, 20009);
        size +=4;
        pxPacket.putShort(size, (short) 0);
        if (UiHelper.probe == null)
            return false;
        if (!UiHelper.probe.sendPacket(pxPacket, -1))
            return false;
        return true;
    }
    /**
     * Reads the login reply: result at 8, entry count at 16 and server count at 18. A zero result
     * drops the connection and stops. Otherwise the entry records are skipped (20 fixed bytes plus
     * four strings each). When servers are listed, the seed becomes session.score, the count
     * becomes session.level, and the rest of the packet is saved in stageData for parseServerList.
     * It finishes by sending the login request.
     */
    private boolean handleLogin(ByteBuffer data)
    {
		int size =8;
		int gameResult = data.getInt(size);
	    size += 4;
	    
	    size += 4;
	    entryCount = data.getShort(size); 
	    size += 2;
	    serverCount = data.getShort(size);
	    size += 2;
	    
	    if (gameResult == 0)
	    {
	        UiHelper.probe.disconnect(true);
	        UiHelper.probe=null;
	        return false;
	    }
	    
		if (entryCount > 0)
		{
		    size += 4;
		    for (int i = 0; i < entryCount; i++)
		    {
		    	size = size+20;
		    	size += data.findStringLength(size);
		        size += data.findStringLength(size);
		        size += data.findStringLength(size);
		        size += data.findStringLength(size);
		    }
		}
		if (serverCount > 0)
		{
			int seedId = data.getInt(size);
		    size += 4;
	        UiHelper.session.score = seedId;
	        UiHelper.session.level = serverCount;
	        UiHelper.session.stageData = new byte[data.capacity() - size];
	    	System.arraycopy(data.getData(),size,UiHelper.session.stageData, 0, (data.capacity() - size));
		}
		return sendLoginRequest();
    }
    /**
     * Shows a server notice only when the int at 8 is 0. State 1 reads text whose length is the
     * int at 12 and which starts at 16; state 2 reads a string at 12. Always returns true.
     */
    public static boolean showServerMessage(ByteBuffer data, int state) 
    {
        int offset = 8;
        if (data.getInt(offset) == 0)
        {
            offset += 4;
            int textLength = data.getInt(offset);
            String message = null;
            if (state == 1)
            {
                message = data.getText(offset + 4, textLength);
            }
            else if (state == 2)
            {
                message = data.getString(offset);
            }
            (new ReconnectCanvas()).showDialog("服务器提示", message);
        }
        return true;
    }
    /**
     * When itemOffset is false, the list is rebuilt from stageData and session.level saved by
     * handleLogin, reading from offset 0. Each record is a 4-byte address, an int count and two
     * strings (raw payload, then label). The array has one extra slot at the end for a default
     * server. When data is null every slot stays null.
     */
    public static RecordEntry[] parseServerList(ByteBuffer data, int size, boolean itemOffset)
    {
        if (!itemOffset)
        {
            data = new ByteBuffer(UiHelper.session.stageData.length); 
            data.putBytes(0, UiHelper.session.stageData, UiHelper.session.stageData.length);
            size = 0;
            serverCount = UiHelper.session.level;
        }
        RecordEntry[] list = new RecordEntry[serverCount + 1];
        if (null != data)
        {
	        for (int i = 0; i < serverCount; i++)
	        {
	            list[i] = new RecordEntry();
	            list[i].title = data.getIpAddress(size);
	            size += 4;
	            list[i].count = data.getInt(size);
	            size += 4;
	            int idx = data.findStringLength(size);
	            list[i].payload = new byte[idx];
	            data.getBytes(size, list[i].payload, idx);
	            size += idx;
	            idx = data.findStringLength(size);
	            list[i].label = data.getString(size);
	            size += idx;
	        }
	        // 追加默认服务器
	        list[serverCount] = new RecordEntry();
	        list[serverCount].count = 3006;
	        list[serverCount].label = null;
	        list[serverCount].title = "203.0.113.75";
	        list[serverCount].payload = UiHelper.toUtf16Bytes("203.0.113.75");
	        // A JAD setting, host:port, points the client at another server in place of the default.
	        String setting = UiHelper.world.getAppProperty("Portal-Server");
	        // A Portal-Server value such as "host:8000" gives title "host" and count 8000; values
	        // without a colon after the first character are ignored.
	        if (setting != null && setting.indexOf(':') > 0)
	        {
	            list[serverCount].title = setting.substring(0, setting.indexOf(':'));
	            list[serverCount].count = Integer.parseInt(setting.substring(setting.indexOf(':') + 1).trim());
	        }
        }
        return list;
    }
    /**
     * Reads a news notice. In match mode a notice whose short at 18 equals this match's id is
     * skipped. The notice id is at 20, the text length at 24 and the text at 28. Lengths below 2
     * are ignored, and each notice id is shown only once because session.noticeId remembers it.
     */
    private boolean handleUserNote(ByteBuffer packet)
    {
    	int size = 12;
        packet.getInt(size);
        size += 4;
        packet.getShort(size);
        size += 2;
        short reason = packet.getShort(size);
        if (m_bSearching == true 
        		&& reason == Integer.parseInt(MatchCanvas.lookupMatch(myName)[0]))
        {
            return true;
        }
        size += 2;
        int mode = packet.getInt(size);
        size += 4;
        int recLen = packet.getInt(size);
        
        if (recLen < 2)
            return true;
        size += 4;
        String recId = packet.getText(size, recLen);
        if (UiHelper.session.noticeId != mode)
        {
            UiHelper.session.noticeId = mode;
            (new ReconnectCanvas()).showDialogFrom("游戏快讯", recId, this);
        }
        return true;
    }
	/**
	 * Entry for every packet. After releaseResources it returns false, so no handler touches the
	 * cleared fields. Each accepted packet updates GameConnection.lastReadTime before dispatch by
	 * type.
	 */
	public boolean onBuffer(int id, ByteBuffer data)
	{
		int type = id;
		if (disposed)
            return false;

        GameConnection.lastReadTime = System.currentTimeMillis();
        
        switch (type)
        {
            case -2147483628:
                handleLogin(data);
                break;
            case -2097151999:
                handleRoomInfo(data);
                break;
            case -2097151998:
                handleMatchResult(data);
                // After the match result is handled, any message box still shown is hidden.
                UiHelper.messageBox.hide();
                break;
            case -2097151984:
                handleEnterRoom(data);
                break;
            case -2097151983:
                handleSeatUpdate(data);
			break;
            case -2097151982:
                handleSeatLeave(data);
            break;
            case -2097151981:
                handleSeatReady(data);
            break;
            case -2097151980:
                handleRoomStatus(data);
            break;
            case -2097151968:
                handleChatText(data);
            break;
            case -2097151941:
                handleConfig(data);
			break;
            case -2097150976:
				if (UiHelper.session != null)
				{
					UiHelper.session.saveGame(false);
				}
            break;
            case -2097147897:
            	handleUserNote(data);
            break;
		    case 50331670:
                // Both server-message types bring this canvas forward and sleep one second on the
                // delivering thread before showing the dialog, in text form (state 1) or string
                // form (state 2).
                UiHelper.world.display.setCurrent(this);
		        try
		        {
		            Thread.sleep(1000);
		        }
		        catch (Exception ex){}
		        showServerMessage(data, 1);
            break;
            case 275:
                UiHelper.world.display.setCurrent(this);
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception ex)
                {
                }
                showServerMessage(data, 2);
			break;
            default:
                // Types not handled here, such as in-game packets, go to listener.
                if (null != listener)
                {
                    listener.onBuffer(type, data);
                }
			break;
		} 
	    return true;
	}
    /**
     * Clears reconnectPending so a later timeout can prompt again. The high score (at 12) and the
     * timer (at 36) are adopted only when the session has none yet. tutorialDone is read from 40.
     * It then continues the chain with sendEnterRequest.
     */
    private synchronized boolean handleRoomInfo(ByteBuffer data)
    {
        reconnectPending = false;

        int size = 12;
        if (0 == UiHelper.session.highScore)
        {
            int var = data.getInt(size);
            UiHelper.session.setHighScore(var);
        }
        size += 4;
        size += 4;
        int flag = data.getInt(size);
        boolean fixedValue = (flag & 0x01) == 0x01;
        boolean observerPay = ((flag & 0x02) >> 1) == 0x00000001;
        size += 4;
        data.getInt(size);

        size += 4;
        size += 2;
        size += 2;
        size += 2;
        size += 2;
        if (0 == UiHelper.session.timer)
        {
            int var = data.getInt(size);
            UiHelper.session.setTimer(var);
        }
        size += 4;
        UiHelper.session.tutorialDone = data.getInt(size) == 1;
        size += 4;
        short offset = data.getShort(size);
        size += 2;
        short length = data.getShort(size);

        if (length > 0 && offset >= 48)
        {
        	data.getText(offset, length);
        }
        return sendEnterRequest();
    }
    /**
     * On result 1 it reads totalPlayers (16), a level value (20) and the server name
     * (offset/length at 24/26, offset at least 44). It updates the session counters, starts the
     * scroll loop and sends sendRoomJoinInfo. Every path except the rejoin branch ends with
     * sendRoomInfoRequest.
     */
    private synchronized boolean handleMatchResult(ByteBuffer packet)
    {
	    String msg;
	    
    	int size = 8;
	    int gameResult = packet.getInt(size);
	    size+=4;
	    int reason = packet.getInt(size);
	    
		if (1 == gameResult)             // 登录成功
		{
		    size += 4;
		    totalPlayers = packet.getInt(size);
		    size += 4;
		    int recId = packet.getInt(size);
		    size += 4;
		    short recOffset = packet.getShort(size);
		    size += 2;
		    short recLenth = packet.getShort(size);
		    if (recLenth > 0 && recOffset >= 44)
		    {
		    	serverName = packet.getText(recOffset, recLenth);
		    }
	        setStatusText("正在匹配游戏，如果长时间没有响应，请按下[重连]按钮重新连接。", 0);

	        if (!m_bSearching)
	            UiHelper.session.saveStoreSection(0);

	        // A value above 5 replaces session.difficulty; any other value increments it instead,
	        // and the volume is set from the result either way.
	        if (recId > 5)
	        {
	            UiHelper.session.difficulty = recId;
	            UiHelper.session.setVolume(recId);
	        }
	        else
	        {
	            UiHelper.session.setVolume(++UiHelper.session.difficulty);
	        }
	        // progress is incremented only on the first success while the world is not yet paused;
	        // paused is then set so later successes skip it.
	        if (!UiHelper.world.paused)
	        {
	            UiHelper.session.setProgress(++UiHelper.session.progress);
	        }
	        UiHelper.world.paused = true;
	        UiHelper.session.gameMode = false;
	        UiHelper.session.saveMainStore();
	        UiHelper.world.display.setCurrent(this);
	        startHeartbeat();
            sendRoomJoinInfo();
		}
		else       
		{
		    // Result 34 with a nonzero sub-status at 36 and a text (offset/length at 32/34) stores
		    // the text and code and starts joinServer again instead of failing.
		    if (34 == gameResult)
		    {
		        size = 28;
		        packet.getShort(size);
		        size += 2;
		        packet.getShort(size);
		        size += 2;
	            int pos = packet.getShort(size);
	            size += 2;
	            int len = packet.getShort(size);
	            size += 2;
	            short subStatus = packet.getShort(size);
	            
	            if (subStatus != 0)
	            {
	                boolean fromWap = false;
	                if (len > 0)
	                {
	                    lastError = packet.getText(pos, len);
	                    errorCode = subStatus;
	                    fromWap = true;
	                }
	                if (fromWap)
	                {
	                    joinServer();
	                    return true;
	                }
	            }
		    }
		    // Result 32 uses the reason code with matchErrorText; other results use
		    // GameConnection.describeError. The connection is then dropped.
		    msg = (32 == gameResult) ? matchErrorText(reason) : 
		    	GameConnection.describeError(gameResult);
            if (msg != null )
                (new ReconnectCanvas()).showDialogFrom("错误", msg, UiHelper.world.currentDisplayable());
            
   			UiHelper.probe.disconnect(true);
			UiHelper.probe = null;
		}
		sendRoomInfoRequest();	
		return true;
    }
    /**
     * Maps a login reason code to a user message; any code not listed gets the generic "try later"
     * text.
     */
    private String matchErrorText(int errorCode)
    {
        String message = null;
        switch (errorCode)
        {
        	case 0x02:message = "服务器现在太忙，请稍候再进入。";
        		 					break;
        	case 0x03:message = "您的游戏版本太旧了，请下载新的版本。";
        		 					break;
            case 0x04:message = "您的软件已经超过免费使用期，请交费后再进入。";
        		 					break;
            case 0x05:message = "试用版已到期，您需要重新下载缴费版。";
        		 					break;
            case 0x08:message = "您输入的用户名没有在星游平台注册过，请注册后再进入。";
        		 					break;
        	case 0x09:message = "您使用的是未经星游授权的oem版软件，不能进入，请与你的设备提供商联系。";		
        		 					break;
            case 0x10:message = "已有一个相同名字的在服务器中存在，您不能进入。";
        		 					break;
        	case 0x13:message = "试用过期或者客户端不被认可，请重新安装。请访问wap.portal.example";	
        		 					break;
        	case 0x20:message = "用户名或密码输入错误，请输入正确的用户名和密码。";
        		 					break;
        	case 0x40:message = "服务器人满，请稍候再进入。";
					 				break;					 				
        	case 0x1002:message = "您的游戏版本太高了服务器不支持。";		
        	     				break;
        	default:message = "登录游戏服务器出错，请稍候再试。";
        	     				break;
        }
        return message;
    }
    /**
     * Parses the enter-room reply. On result 1 the header shorts are: 12/14 room name offset and
     * length, 16 seat count, 18 data offset, 20 player count, 22 table, 24 base seat and 26 flags
     * (bit 0 in game, bit 1 can join). Then one record per player is read. Any other result maps
     * to an error dialog.
     */
    private synchronized boolean handleEnterRoom(ByteBuffer packet)
    {
    	// Blinking pauses while seats are rebuilt, unless 1002 is among UiHelper.secondaryKeys; it
    	// resumes at the end of a successful parse under the same condition.
    	if (!UiHelper.containsShort((short) 1002,UiHelper.secondaryKeys))
        {
            this.scrollActive = false;
        }
        String message = null;
        CharacterInfo info =null;
        int size = 8;
        int gameResult = packet.getInt(size);
        if (1 == gameResult)
        {
            tableNumber = -1;
            playerCount = -1;
            mapIndex=-1;  
            inGame = false;
            m_bTableSettingCanJoin = false;
            observing = false;
            roomName = null;
            clearSeats();
            
			short seatCount = packet.getShort(16);
            short dataOffset = packet.getShort(18);
            playerCount = packet.getShort(20);
            tableNumber = packet.getShort(22);
            short baseSeat = packet.getShort(24);
            mapIndex = baseSeat;
            short data = packet.getShort(26);
            inGame = (data & 0x0001) > 0;
            m_bTableSettingCanJoin = (data & 0x0002) > 0;

			// A data offset inside the 28-byte header, or more seats than the four local slots,
			// rejects the packet before any record is read.
			if (dataOffset < 28 || seatCount > seats.length)
            {
                return false;
            }

			seatOffset = 7 - baseSeat; 
            
            int seatInfoPos = 150;   
            int seatStatePos = 153;
            int offset = dataOffset;
            // Each record must have 160 bytes available from its start. The byte at +150 is the
            // server seat and the byte at +153 the state, where 3 means a watcher. readSeatInfo
            // advances the offset past each record.
            for (short i = 0; i < playerCount; i++)
            {
                if (offset + 160 > packet.capacity())
                {
                    return false;
                }
            	int seatPos = (packet.getByte(offset + seatInfoPos) + seatOffset) % 4; //取真正的座位值
                if (seatPos < 0 || seatPos >= this.seats.length)
                {
                    return false;
                }
                
                // A watcher is appended to the end of the chain that hangs off that seat's player,
                // keeping arrival order.
                if (3 == packet.getByte(offset + seatStatePos))
                {
                    // 旁观者挂在该座位玩家之后
                    info = this.seats[seatPos];
                    CharacterInfo watcher = new CharacterInfo();
                    offset = readSeatInfo(watcher, packet, offset);
                    do
                    {
                        if (null == info.next)
                        {
                            info.next = watcher;
                            break;
                        }
                        info = info.next;
                    }
                    while (info != null);
                }
                else
                {
                    offset = readSeatInfo(this.seats[seatPos], packet, offset);
                }
            }
            
            short nameOffset = packet.getShort(12);
            short nameLength = packet.getShort(14);
            if (nameLength > 0 && nameOffset >= 28)
            {
                roomName = packet.getText(nameOffset, nameLength);
            }
            
            gameState = 0;
            ready = true;
            setStatusText("“要开始游戏，请按下‘开始’按钮”", 0);
		     
            // The top line is rebuilt from the server details; in match mode the room and table
            // are left out and the match title is added.
            if (null != serverName)
            {
            	setStatusText("当前服务器人数：" + totalPlayers + "　" + ( m_bSearching ? MatchCanvas.lookupMatch(myName)[1] : "" )
                    		+ " 服务器：" + serverName
                    		+ (m_bSearching ? "" : ((roomName != null) ? (" 房间:" + roomName + " 桌号: ") + (tableNumber + 1) : "" )), 1);
            }
            seatOffsetExtra = 3;
            
            sendHeartbeat();
            // With auto-raise on, the start button stays hidden and the ready flag is sent at
            // once. Otherwise the button shows only when the table is neither in game nor flagged
            // as joinable.
            if (UiHelper.session.vibrateEnabled)
            {
                this.refreshStartButton(false);
                sendReadyFlag(true);
            }
            else
            {
                setStatusText("“要开始游戏，请按下‘开始’按钮”", 0);
                this.refreshStartButton(!inGame && !m_bTableSettingCanJoin);
                if (this.startButtons[0].isVisible())
                {
                    this.startButtons[0].refresh();
                }
            }
            if (!UiHelper.containsShort((short) 1002, UiHelper.secondaryKeys))
            {
                this.scrollActive = true;
            }
            return true;
        }
        packet.getInt(12);
	    switch (gameResult)
	    {
		    case 0x23:message = "游戏服务器所有房间人满,请稍候再试。"; 		
		    		break;
		    case 0x24:message = "正在进行座位匹配，不接受新的匹配请求，请稍候再试。";	
		    		break;
		    case 0x30:message = "您正在玩游戏，不能改变游戏位置。";		
		    		break;
		    case 0x31:message = "您正在旁观游戏，不能改变游戏位置。";			
		    		break;
		    case 0x35:message = "没有找到您要匹配的用户，可能用户不存在。";		
		    		break;
		    case 0x36:message = "没有找到满足您指定分数的游戏，请改变匹配条件再试。";
		    		break;
	        default:message = "匹配游戏时没有找到合适游戏位置，请稍候再匹配游戏。";
	        		break;
	    }
        // A failed entry leaves no table selected and hides the start button before the error
        // dialog appears.
        tableNumber = -1;
        this.refreshStartButton(false);
        (new ReconnectCanvas()).showDialogFrom("错误", message, this);
	    return false;
    }
    /**
     * Also drops every watcher chain and hides the start button, so callers get an empty room
     * view.
     */
    public void clearSeats()
    {
        for (int i = 0; i < seats.length; i++)
        {
            seats[i].reset();
            seats[i].next = null;
        }
        refreshStartButton(false);
    }
    /**
     * Fills player from one record at offset and returns the offset after it, 156 bytes on. Three
     * UTF-16 text fields (40, 40, 32 bytes) are followed by nine ints, a short and four bytes.
     * Several values are copied into two members each.
     */
    private int readSeatInfo(CharacterInfo player, ByteBuffer packet, int offset)
    {
    	byte[] packetData = packet.getData();
        player.titleText = UiHelper.fromUtf16Bytes(packetData, offset, 40);
        offset +=40;
        player.subtitle = UiHelper.fromUtf16Bytes(packetData, offset, 40);
        offset +=40;
        player.label = UiHelper.fromUtf16Bytes(packetData, offset, 32);
        offset +=32;
        player.level = player.pressCount = packet.getInt(offset);
        offset += 4;
        player.expTotal = player.tickCount = packet.getInt(offset);
        offset += 4;
        player.attackBonus = packet.getInt(offset);
        offset += 4;
        player.wins = player.phase = packet.getInt(offset);
        offset += 4;
        player.losses = player.mode = packet.getInt(offset);
        offset += 4;
        player.draws = player.slot = packet.getInt(offset);
        offset += 4;
        player.speed = packet.getInt(offset);
        offset += 4;
        player.defense = packet.getInt(offset);
        offset += 4;
        player.hp = packet.getInt(offset);
        offset += 4;
        player.maxHp = packet.getShort(offset);
    	offset += 2;
        player.rank =packet.getByte(offset++); 
        player.code=(short)player.rank;
        player.tier =packet.getByte(offset++);
        player.group =packet.getByte(offset++);
        player.flags =packet.getByte(offset++);
        offset += 2;
    
        player.selected = false;
        player.enabled = false;
        // defense 1 or 3 marks a raised hand, which paint shows with the ready mark; tier 11 marks
        // the host.
        if (player.defense == 1 || player.defense == 3)
        	player.enabled = true;        //已举手
        if (player.tier == 11)
        	player.selected = true;        //Host flag

        return offset;
    }
    /**
     * 玩家入座或旁观
     */
    private synchronized boolean handleSeatUpdate(ByteBuffer packet)
    {
        CharacterInfo ad = null;
        int size = 12;
        if (12 + 160 > packet.capacity())
            return false;
        int seatIndex = (packet.getByte(12+150) + seatOffset) % 4;
        if (seatIndex < 0 || seatIndex >= this.seats.length)
            return false;
        if (packet.getByte(12+150+3) != 1)
        {
            ad = new CharacterInfo();
            if (null == ad)
                return false;
            readSeatInfo(ad, packet, size);
            CharacterInfo iter2 = this.seats[seatIndex];
            do
            {
                if (null == iter2.next)
                {
                    iter2.next = ad;
                    break;
                }
                iter2 = iter2.next;
            }
            while (iter2 != null);
        }
        else
        {
            this.seats[seatIndex].reset();
            readSeatInfo(this.seats[seatIndex], packet, size);
            repaint();
        }
        playerCount++;
        return true;
    }
    /**
     * 玩家离开
     */
    private synchronized boolean handleSeatLeave(ByteBuffer packet)
    {
        CharacterInfo ad1 = null;
        CharacterInfo ad2 = null;
    	int size = 12;
        String userName = packet.getText(size, 40);
        if (null == userName)
    		return false;
        boolean imLeaving = userName.compareTo(myName) == 0;
		int index;

		if (imLeaving)
		{
    		roomName = null;	       	
			tableNumber = -1;
		}
		
        for (index = 0; index < this.seats.length; index++)
        {
            if (null != this.seats[index].titleText)
            {
                if (userName.compareTo(this.seats[index].titleText) == 0)
                {
                	this.seats[index].reset();
                	repaint();							
                    if (3 == index)
                    {
                        if (imLeaving)
                        {
                            clearSeats();
                        	UiHelper.probe.setIdleTimeout(2000L);
                        }
                    }
                    break;
                }
                else
                {
                	ad1 = this.seats[index];
                    ad2 = this.seats[index].next;
                    for (; ad2 != null; ad2 = ad2.next)
                    {
                        if (userName.compareTo(ad2.titleText) == 0)
                        {
                        	ad1.next = ad2.next;
                            break;
                        }
                        ad1 = ad2;
                    }
                }
            }
        }
        
        --playerCount;
        return true;
    }
    /**
     * Marks the named player's seat as ready. If it is the local player, the state moves to 2
     * (ready), focus moves to menuButtons[0] and a waiting message is shown.
     */
    public synchronized boolean handleSeatReady(ByteBuffer packet)
    {
        int size = 12;
        String userName = packet.getText(size, 40);
        if ((null != userName) && (userName.compareTo(myName) == 0))
        {
            setStatusText("等待对方开始游戏......", 0);
            menuGroup.focusChild(menuButtons[0]);
            gameState = 2;   
        }
        for (int i = 0; i < this.seats.length; i++)
        {
            if ((null != this.seats[i].titleText) && (this.seats[i].titleText.equals(userName)))
            {
                this.seats[i].enabled = true;
                break;
            }
        }
        this.repaint();
        return true;
    }
    /**
     * Acts on the status code at 12: 0 starts a game, 1 resumes one, 2 starts watching, 3 enters
     * the game view, 4 reports a failed start, 11-13 set or clear waitingStart, and 15 prompts for
     * reconnect. Every code then sets a 2-second idle timeout and stops the blink.
     */
    public synchronized boolean handleRoomStatus(ByteBuffer packet)
    {
        int code = packet.getInt(12);
        switch (code)
        {
	        case 0:
	        {
	            gameState = 1;
	            inGame = false;
	            m_bTableSettingCanJoin = false;
	            setStatusText("正在启动游戏...", 0);
	            break;
	        }
	        case 1:
	        {
	            gameState = 1;
	            inGame = true;
	            m_bTableSettingCanJoin = true;
	            setStatusText("正在断线续玩...", 0);
	            break;
	        }
	        case 2:
	        {
	            gameState = 1;
	            m_bTableSettingCanJoin = true;
	            observing = true;
	            inGame = false;
	            setStatusText("正在启动旁观...", 0);
	            break;
	        }
	        case 3:
	        {
	            ready = false;
	            if (gameInfo == null)
	                gameInfo = new Buffers();
	            // The game view gets the base seat as its offset, plus 4 when watching (base 2
	            // while watching gives 6), and size 1 when resuming a game in progress.
	            gameInfo.offset = mapIndex;
	            if (observing)
	                gameInfo.offset += 4;

	            gameInfo.size = (inGame ? 1 : 0);

	            if (null == gameView)
	                gameView = new CardGameCanvas(world, this);
		    	
		        this.pendingPacket = packet;
		
		        // Only a successful enterRoom moves to state 3 and attaches the game view, which
		        // lets onText and onTimeMillis forward to listener.
		        if (gameView.enterRoom(gameInfo))
		        {
		            this.gameState = 3;
		            this.detached = false;
		            world.display.setCurrent(gameView);
		        }
		        else
		        {
		            (new ReconnectCanvas()).showDialogFrom("错误", "启动游戏失败。", this);
		        }
		        setStatusText("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
	            break;
	
	        }
	        case 4:
	        {
	            setStatusText("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
	            m_bTableSettingCanJoin = false;
	            inGame = false;
	            gameState = 0;
	            (new ReconnectCanvas()).showDialog("提示信息", "启动游戏失败，请按下［匹配］按钮重新匹配游戏。");
	            break;
	        }
        	case 11:
            	if (gameView.chatManager != null)
            	gameView.chatManager.reset();
				waitingStart = true;
            	break;
        	case 12:
        		waitingStart = false;
        		break;
        	case 13:
        		 waitingStart = false;
                 break;
        	case 15:
				flush();
        		break;
        	default:

        }
        UiHelper.probe.setIdleTimeout(2000L);
        scrollActive = false;
        return true;
    }
    /**
     * Builds "name:text" from two text fields (offset/length at 12/14 and 16/18, offsets at least
     * 20) and appends it to the game view's chat only when that view and its chat exist.
     */
    private boolean handleChatText(ByteBuffer packet)
    {
    	String nickname = null;
        int size = 12;
    	String chatText = "";
        short offset = packet.getShort(size);
        size = 14;
        short length = packet.getShort(size);
        if (length > 0 && offset >= 20)
        {
            nickname = packet.getText(offset, length);
            chatText = nickname + ":";
        }

		offset = packet.getShort(16);
        size = 18;
    	length = packet.getShort(size);
        if (length > 0 && offset >= 20)
        {
        	nickname=packet.getText(offset, length);
            chatText = chatText + nickname;
        }
        if (gameView != null && gameView.chatManager != null)
        {
        	gameView.onPhaseChanged(2);
            String text = chatText +"\n";
            gameView.chatManager.appendMessage(text);          
        }
        return true;
    }
    /**
     * Sends a 20-byte option packet: header, then the int 1, then 1 or 0 for flag.
     */
    public boolean sendSetupOption(boolean flag)
    {
    	int size = 0;
        ByteBuffer pxPacket = new ByteBuffer(8 + 12);
        pxPacket.putInt(size,50331669); 
        size += 4;           
        pxPacket.putInt(size,4 + 8); 
        size += 4;        
        pxPacket.putInt(size,1); 
        size += 4;         
        pxPacket.putInt(size,flag ? 1 : 0x0000); 
	    if (!UiHelper.probe.sendPacket(pxPacket, -1))	
	    	return false;
	    return true;
    }
    /**
     * The line is echoed into the game view's chat, prefixed with the player name, only after the
     * send succeeds.
     */
    public boolean sendChatLine(String chat)
    {
    	boolean flag = sendChat(chat);
        if (flag)
        { 
            String text = new StringBuffer().append(UiHelper.session.getPlayerName()).append(":")
                                       .append(chat).append("\n").toString();
            gameView.chatManager.appendMessage(text);
        }
        return flag;
    }

    /**
     * Text is encoded as UTF-16 through UiHelper.toUtf16Bytes. For n text bytes the packet is 22+n
     * bytes with length field 10+n, so 4 bytes give 26 and 14. The text offset (20) and length sit
     * at 16 and 18, and the two trailing bytes stay zero.
     */
    public boolean sendChat(String chat)
    {
    	byte[] gs = UiHelper.toUtf16Bytes(chat); 
    	int size = 0;
        int chatLength = 8 + 12 + gs.length + 2;
        ByteBuffer pxPacket = new ByteBuffer(chatLength);

        pxPacket.putInt(size,-2097151968); 
        size += 4;        
        pxPacket.putInt(size,chatLength - 12);         
        size += 4;        
        pxPacket.putInt(size, 1);
        
	    size += 8;
        pxPacket.putShort(size, (short)20);
        size += 2;
        pxPacket.putShort(size, (short)gs.length); 
    	size += 2;
        pxPacket.putBytes(size, gs, gs.length);
        
	    if (!UiHelper.probe.sendPacket(pxPacket, -1)) 
	    	return false;
	    		
    return true;
    }
    /**
     * Puts the room screen back after a game. When ready is false, which handleRoomStatus sets on
     * game start, the table state is wiped and a matching message is shown; otherwise the start
     * button follows the in-game and auto-raise flags. It always returns to state 0, detached, and
     * this canvas.
     */
    public void refreshRoom()
    {
        if (!ready)
        {
    		tableNumber = -1;
    		playerCount = -1;
    		mapIndex=-1;
    		inGame = false;
    		m_bTableSettingCanJoin = false;
    		observing = false;
    		roomName = null;	
    		clearSeats();
        }
        if (UiHelper.probe != null)
        {
            UiHelper.probe.sendHandshake();
            UiHelper.probe.setIdleTimeout(2000L);
        }
        if (gameView.chatManager != null)
        {
            gameView.chatManager.refresh();
            waitingStart = false;
        }
        if (!ready)
        {
        	setStatusText("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。", 0);
        }
        else
        {
            refreshStartButton(!inGame && !m_bTableSettingCanJoin && !UiHelper.session.vibrateEnabled);
        }
        gameState = 0;
        detached = true;
        world.display.setCurrent(this);
    }
    /**
     * Sends a 60-byte match request whose flags pick the criterion: 0x4 with the UTF-16 name at
     * 20, 0x8 with the score at 12, or 0x1 for random. A name takes precedence over a score.
     * allowWatch adds 268435456 to the flags. Seats are cleared only when the send succeeds, but
     * the idle timeout is set either way.
     */
    public boolean sendMatchRequest(int score, String nickname, boolean allowWatch)
    {
    	int requestLength = 52 + 8;
        int flag = 0;
	    
    	ByteBuffer pxPacket = new ByteBuffer(requestLength);
        pxPacket.putInt(0,50331664);
        pxPacket.putInt(4,requestLength -8);    
        if (nickname != null)
        {
        	byte[] nicknameData = UiHelper.toUtf16Bytes(nickname);
	        pxPacket.putBytes(20, nicknameData, nicknameData.length);
            flag |= 0x4;
        }
        else if (-1 != score)
        {
        	pxPacket.putInt(12, score);
        	flag |= 0x8;
        }
        else
        {
        	flag |= 0x1;
        }
        int rcardId=268435456;
        pxPacket.putInt(8, flag | (allowWatch ? rcardId : 0));
        pxPacket.putInt(16, 0);
        
        boolean ret=UiHelper.probe.sendPacket(pxPacket,-1);
	    if(ret)
	    {
	        setStatusText("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。",0);
	        clearSeats();
	    }
		UiHelper.probe.setIdleTimeout(2000L);	
        return ret;
    }
    /**
     * Always drops the connection and the room state. It then re-enters the room in the same mode
     * when the navigator has not responded, or starts navigator authentication otherwise. Returns
     * true in every case.
     */
    public boolean cancelMatch(boolean reason)
    {
        if (reason)
        {
            if (GameConnection.getIoState() > 0)
            {               
            }
        }

        if (UiHelper.probe != null)
        {
            UiHelper.probe.disconnect(true);
            UiHelper.probe = null;
        }
        resetState(false);
        repaint();

        if (!UiHelper.world.navigator.responded)
        {
            this.resumeNavigator = false;
            enterRoom(m_bSearching);
        }
        else
        {
            this.resumeNavigator = true;
            UiHelper.world.navigator.startAuth();
        }
        return true;
    }
    /**
     * Besides clearing the room it zeroes each seat's extra value; a true argument also sends a
     * handshake when a connection exists.
     */
    public void resetState(boolean stageId)
    {
        clearRoomState();
        for (int i = 0; i < this.seats.length; i++)
        {
            this.seats[i].extra = 0;
        }  
        if (stageId)
        {
            if (UiHelper.probe != null)
            {
                UiHelper.probe.sendHandshake();
            }
        }
        if (UiHelper.probe != null)
        {
            UiHelper.probe.setIdleTimeout(2000L);
        }
    }
    public void clearRoomState()
    {
        gameState = 0;
        m_bTableSettingCanJoin = false;
        observing = false;
        waitingStart = false;
        clearSeats();
    }
    /**
     * Sends the ready flag only from the idle state, so a second press while waiting returns
     * false; the idle timeout is set every time.
     */
    public boolean requestStart()
    {
    	boolean result = false;
        if (gameState == 0)
        {
            result = sendReadyFlag(true);  //开局
        }
        UiHelper.probe.setIdleTimeout(2000L);
        return result;
    }
    public boolean sendReadyFlag(boolean isReady)
    {
	    ByteBuffer pxPacket = null;  

    	pxPacket = new ByteBuffer(4+8);
    	if (null == pxPacket)
    		return false;
        pxPacket.putInt(0,50331667);   
        pxPacket.putInt(4,4);
        pxPacket.putInt(8,isReady ? 1 : 0);   
	    if (!UiHelper.probe.sendPacket(pxPacket, -1))
        	return false;
        return true;
    }
	/**
	 * Sends the leave message before closing, then clears UiHelper.probe so the other senders see
	 * no connection.
	 */
	public void disconnect()
	{
	   gameState=0;
	   if (UiHelper.probe != null)
	   {
	       UiHelper.probe.sendLeave();
	   	   UiHelper.probe.disconnect(true);
	       UiHelper.probe = null;
	   }
	}
	/**
	 * Called when the canvas becomes visible; restarts the scroll loop, which hideNotify stopped
	 * through the scrolling flag.
	 */
	public void showNotify ()
	{
		startHeartbeat();
	}
	/**
	 * Also closes the list screens, which is why commandAction sets inSetup again after the
	 * TextBox returns.
	 */
	public void  hideNotify ()
	{
		scrolling = false;
		scrollActive = false;
		inSetup= false;
		inPreferences = false;
	}
	/**
	 * disposed is set first so onBuffer rejects packets while the fields below are cleared.
	 * readyMarkImage and hostMarkImage are static, so clearing them affects every instance.
	 */
	public void releaseResources ()
	{
		this.disposed = true;
		this.gameView=null;
		if (this.seats!=null)
		{
	        for (int i = 0; i < this.seats.length; i++)
	        {
	            this.seats[i] = null;
	        }	
		}
        scrolling = false;
        scrollActive = false;
	    if (this.menuManager != null)
        {
	        if (this.startButtons != null)
	        {
		        for (int i = 0; i < this.startButtons.length; i++)
		        {
		            this.startButtons[i] = null;
		        }	        	
	        }
	        if (this.menuButtons != null)
	        {
		        for (int i = 0; i < this.menuButtons.length; i++)
		        {
		            this.menuButtons[i] = null;
		        }
	        }
	        this.menuGroup = null;
	        this.menuManager = null;
	    }
        readyBadgeImage=null;
        flagImage=null;
        seatImage=null;
        emptySeatImage=null;
        background = null;
        titleImage=null;
        if (this.menuIcons != null)
        {
	        for (int i = 0; i < this.menuIcons.length; i++)
	        {
	            this.menuIcons[i] = null;
	        }	
        }
        if (this.buttonImages != null)
        {
	        for (int i = 0; i < this.buttonImages.length; i++)
	        {
	            this.buttonImages[i] = null;
	        }
        }
        readyMarkImage=null;
        hostMarkImage=null;
	}
    /**
     * The scrolling flag keeps a second loop thread from starting while one is still running.
     */
    private void startHeartbeat()
    {
        if (scrolling)
        {
            return;
        }
        scrolling = true;
        ActionThread thread = new ActionThread(this, 2, null);
        thread.start();
    }
    /**
     * Target 0 replaces the bottom string and any other value replaces the top one; the buffers
     * are reused, and the paint code reads them on each frame.
     */
    private void setStatusText(String text, int target)
    {
        if (target == 0)
        {
            if (bottomText.length() > 0)
            {
            	bottomText.delete(0,bottomText.length());
            }
            bottomText.append(text);
        }
        else
        {

            if (topText.length() > 0)
            {
            	topText.delete(0,topText.length());
            }
            topText.append(text);
            
        }
    }
    /**
     * Lays out the match setup (8 rows, or 7 in match mode, where matchMode is forced to random)
     * or the two preference rows. Rows are stacked from y 35 by GameUtils.lineStep. Match rows
     * that would run into the button bar move to later pages, and the cursor starts on row 1 for
     * setup or row 0 for preferences.
     */
    private void setupMenu(boolean allowMatch)
    {
        if (!IsDuiKang())
        {
            this.rowCount = (allowMatch ? (byte) 8 : (byte) 2);
        }
        else
        {
            this.rowCount = (allowMatch ? (byte) 7 : (byte) 2);
        }

        if (this.m_bSearching)
        {
            this.rowCount = (this.rowCount == 8 ? (byte) 7 : this.rowCount);
            this.matchMode = 0;
        }
        this.pageCount = 1;
        this.currentPage = 1;
        this.rowPositions = null;
        this.rowPositions = new int[this.rowCount];
        this.rowPositions[0] = 35;
        for (int i = 1; i < this.rowCount; i++)
        {
            this.rowPositions[i] = this.rowPositions[i - 1] + GameUtils.lineStep;
        }
        this.inSetup = allowMatch;
        this.inPreferences = !allowMatch;
        if (!allowMatch)
        {
            // Seeds the two switches from the saved music and auto-raise settings: both on gives
            // 3, music only 1, auto-raise only 2.
            this.soundOption = (UiHelper.session.vibrateEnabled && SaveStore.musicEnabled ? (byte) 3 : (SaveStore.musicEnabled ? (byte) 1 : (UiHelper.session.vibrateEnabled ? (byte) 2 : (byte) 0)));
        }
        else
        {
            this.pendingSetup = true;
        }
        this.selectedRow = 0;
        if (allowMatch)
        {
           // 超出屏幕的行分到后续页，页号记在千位
           if (this.rowPositions[this.rowCount - 1] + GameUtils.lineStep > 320 - GameUtils.lineStep)
            {
                for (int i = 1; i < this.rowCount; i++)
                {
                    int pos = this.rowPositions[i];
                    if (pos > 1000)
                    {
                        pos = pos % 1000;
                    }
                    // Example with a lineStep of 40: rows are at 35, 75 … 315, so the first row
                    // past 240 (row 6 at 275) becomes 2035 and row 7 restacks to 2075. Row 7's 75
                    // is then within range.
                    if (pos > 320 - GameUtils.lineStep - GameUtils.lineStep)
                    {
                        this.pageCount++;
                        this.rowPositions[i] = this.rowPositions[0] + this.pageCount * 1000;
                        if (i < this.rowCount)
                        {
                            for (int j = i + 1; j < this.rowCount; j++)
                            {
                                this.rowPositions[j] = this.rowPositions[j - 1] + GameUtils.lineStep;
                            }
                        }
                    }
                }
            }
            this.selectedRow = 1;
        }
        repaint();
        serviceRepaints();
    }
    /**
     * Sends session.counter, which handleConfig sets, at offset 8 together with fixed client
     * fields; the send result is ignored.
     */
    private void sendRoomJoinInfo()
    {
        ByteBuffer pxPacket = new ByteBuffer(8 + 24);        
        pxPacket.putInt(0, 50331707);
        pxPacket.putInt(4, 0x00000018); 
        pxPacket.putInt(8, UiHelper.session.counter); 
        pxPacket.putInt(12, 2030032);
        pxPacket.putInt(16, 682); 
        pxPacket.putShort(20, (short) 1002);
        pxPacket.putShort(22, (short) 2);
        pxPacket.putInt(24, 20009);

        pxPacket.putShort(28, (short) 0);
        UiHelper.probe.sendPacket(pxPacket, -1);
    }
	/**
	 * The int at 8 sets world.running, and values below 2 end processing there. Otherwise the
	 * counter is read at 12 and two byte blocks are copied out: extraData (offset/length at 16/18)
	 * and extraInfo (at 20/22). An extraData block shorter than 10 bytes resets the counter and
	 * stops running. The session store is saved last.
	 */
	private void handleConfig(ByteBuffer packet)
    {
    	int size = 8;
        UiHelper.world.running = packet.getInt(size) != 0;
        if (packet.getInt(size) < 2)
        {
            return;
        }
        size = 12;
        UiHelper.session.counter = packet.getInt(size);
        size = 18;
        short var = packet.getShort(size);
        UiHelper.session.extraData = new byte[var];
        size = 16;
        System.arraycopy(packet.getData(),packet.getShort(16), UiHelper.session.extraData, 0, var);

        size = 22;
        var = packet.getShort(size);
        UiHelper.session.extraInfo = new byte[var];
        size = 20;
        System.arraycopy(packet.getData(),packet.getShort(size), UiHelper.session.extraInfo, 0, var);
        if (UiHelper.session.extraData.length < 10)
        {
            UiHelper.session.counter = 0;
            UiHelper.session.extraData = null;
            UiHelper.world.running = false;
        }
        UiHelper.session.saveAdStore();
    }
    /**
     * Base seat from the enter-room reply, -1 when no table is held; handleRoomStatus passes it to
     * the game view as the offset.
     */
    private int mapIndex;
}
