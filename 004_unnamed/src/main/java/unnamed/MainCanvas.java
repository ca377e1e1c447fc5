/*
 * Runs the game's start screen and main menu on a fixed 240×320 canvas: it shows a loading image
 * or splash, builds a menu of image sprites with two sub-menus, scrolls a tagline under it, and
 * takes a friend's phone number for an invite. Slow work runs on CallbackThread workers that call
 * back into onMessage with a task id, and tasks 1 and 3 run one after the other to initialise
 * storage and then load the menu. Key presses go through handleKey, which picks its branch from
 * the flags gameStarted, resourcesReady, inMenu, inviteMode, loadingInProgress and loadFailed. The
 * menu's onChange and onEvent callbacks update selectedIndex, the tagline and which sub-menu items
 * are enabled. menuItems holds six main items at 0..5, two match items at 6..7 and two settings
 * toggle pairs at 8..11, and the index arithmetic throughout relies on that layout with menuCount
 * set to 6.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * One object serves as the screen, the menu listener, the worker-task target, the network packet
 * listener and the command listener for the phone-number TextBox. The tick, notice, network-error
 * and idle callbacks are left empty.
 */
public final class MainCanvas extends Canvas implements EventListener, ActionHandler, ConnectionListener, PacketListener, CommandListener {
	
	private static GLWorld world = null;					// GL World
	private Image splashImage = null;			// Splash image
	private Image splashSmallImage = null;
	private Image loadingImage = null;				// Loading splash image
	private GameScreen listView = null;			// Main menu list view
	private ImageSprite[] menuItems = null;					// Menu items
	private Image[][] ballFrames = null;		// 主菜单按钮图片
	private Image[][] cardFrames = null;		// 比赛子菜单图片
	private boolean menuVisible = false;				// Menu visible
	private boolean resourcesReady = false;					// Resources ready
	private boolean loadingInProgress = false;		// Loading flag
	private boolean loadFailed = false;					// Load failed
	/**
	 * Set to 6 in loadResources and used as the offset of the first sub-menu item in menuItems.
	 */
	private static int menuCount;							// Menu count
	
	private boolean inMenu;							// In menu flag
	private int scrollX;							// Splash logo position X
	private int scrollY;							// Splash logo position Y
	
	/**
	 * Index into menuItems of the item last reported by onChange. handleKey uses it to pick which
	 * item key -6 activates, and paint uses it to decide whether to draw the second soft-key
	 * image.
	 */
	private byte selectedIndex;						//选中菜单项目的索引
	
	private Image cardSheet = null;			//软键图片
	private int cardWidth;							//图片宽度
	private int cardHeight;							//图片高度
	private int marginX;	//水平边界
	private int marginBottomY;
	
	private static Image [] splashFrames = null;	// 闪屏图片
	private Image[][] iconFrames = null;		// 菜单图标
	private Image[][] iconFramesAlt = null;		// 二级菜单图标
	public boolean gameStarted;							// 游戏开始
	
	/**
	 * Tagline text, rebuilt by onChange each time the highlighted item changes, and read by both
	 * paint and the scroll loop.
	 */
	private StringBuffer scrollText = new StringBuffer();
	/**
	 * Pixels the tagline is shifted left. A negative value moves it right, which the scroll loop
	 * uses to centre short text.
	 */
	private int scrollOffset;
	private boolean scrolling=false;
	/**
	 * Each scroll loop keeps the generation it was started with and exits once this changes, so
	 * calling startTextScroll again ends the loop that was already running.
	 */
	private volatile int scrollGeneration;
	/**
	 * Cycles 0..5 once per scroll step. With vibration on, paint draws the overlay image only
	 * while it is 4 or 5, so the overlay shows for two of every six steps.
	 */
	private byte scrollTick;
	
	private StringBuffer inviteNumber = new StringBuffer();								// 邀请对话框文本
	private int inviteInputY;								// 邀请输入框Y坐标
	private TextBox inviteBox = null;					// 邀请对话框文本框
	private boolean inviteMode;						// 邀请模式

	private Command okCommand = null;					// OK command
	private Command backCommand = null;								// Back command
	private Command exitCommand=null;								// Exit command
	
	private Image gameBanner = null;					// Game banner image

	/**
	 * Stage 0 only sets full-screen mode and defers loading. Any other stage loads resources at
	 * once, and stage 2 also shows the menu.
	 */
	public MainCanvas(GLWorld world, int stage) {
		this.world= world;
		
		SystemUtil.setFullScreen(this, true);
		
		if(stage==0) {
			scrolling=false;
			return;
		}else {
			selectedIndex= 0;
			loadResources(stage);
		}
	}

	/**
	 * The first-run message is shown only while another screen is current. Store initialisation
	 * then runs on worker task 1.
	 */
	public final void startLoading() {

		if (!SaveStorage.checkStores()) {

			if (world.display.getCurrent() != this)
				UiUtils.showShortMessage("第一次进入游戏，正在初始化…");
		}
		loadingInProgress= true;
		CallbackThread threadFocus = new CallbackThread(this, 1, null);
		threadFocus.start();
	}
	
	/**
	 * Task 3 makes this canvas current and waits for resources, so it must run off the calling
	 * thread.
	 */
	public final void enterLobby() {

		UiUtils.alert.hide();
		
		CallbackThread threadLoader = new CallbackThread(this, 3, null);
		threadLoader.start();
	}
	
	/**
	 * Dispatches worker tasks by id. Each case runs on its own CallbackThread, so blocking waits
	 * and sleeps here do not hold up the UI thread.
	 */
	public final void onMessage(int taskId, Object userData) {
		switch (taskId) {
		case 1: {
			UiUtils.config = new SaveStorage();
			UiUtils.config.initStores();
			
			// Spins until the store reports initialised, then starts task 3 through enterLobby.
			boolean shouldContinue = true;

			while(shouldContinue) {
				if(SaveStorage.initialized){
					enterLobby();		
					shouldContinue = false;
				}
			}
			break;
		}
		case 3: {
			
			int retryCount = 0;
			
			loadingInProgress= true;

			world.display.setCurrent(this);
			
			// Waits on this object's monitor in 100 ms steps. retryCount is compared before it
			// increments, so the values 0..10 pass and the twelfth turn (about 1.1 s) sets
			// loadFailed and resourcesReady. That ends the loop and makes paint show the loading
			// image.
			synchronized(this) {
				while(!resourcesReady) {
					if(retryCount++>10) {
						loadingInProgress= false;
						loadFailed = true;
						resourcesReady = true;
						repaint();
					}
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
				}
			}
			
			// With world.running set, this loads only the splash images. Otherwise it builds the
			// menu without showing it, because only state 2 calls setMenuVisible.
			loadResources(1);
			
			loadingInProgress= false;
			loadFailed = false;
			// inMenu together with resourcesReady makes paint draw the splash, and any key then
			// goes to startGameOrLogin.
			inMenu = true;
			
			repaint();

			UiUtils.alert.hide();
			
			UiUtils.debugLog(0);

			break;
		}
		case 5: {
			UiUtils.showShortMessage("正在获取游戏帐号…");
			if(world.menu==null)
				world.ensureMenu();
			// The 132-byte register packet is filled by the world menu. If it cannot be filled,
			// exitGame returns to that menu instead of sending.
			DataBuffer packet = new DataBuffer(132);
			if (!world.menu.fillRegisterPacket(packet, true)) {
				exitGame();
				break;
			}
			world.menu.sendRegister(packet);
			break;
		}
		case 7: 
			UiUtils.showShortMessage("正在连接服务器…");		
			// An empty subtitle means no match has been chosen. The warning dialog is tagged 1, so
			// its result goes to onDialogResult case 1.
			if(UiUtils.config.getSubtitle().length()==0) {  
				DialogCanvas dialog= new DialogCanvas();
		        
		        dialog.showConfirm("警告", "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", this, 1);
		        
		        UiUtils.alert.hide();
				} else {				
					UiUtils.showShortMessage("正在登录比赛...");
				    world.startGame( false, true );
				}
		
		return;
		case 8: {
			UiUtils.showShortMessage("正在连接服务器…");		
			MatchCanvas lobby = new MatchCanvas(world);
			lobby.startConnectThread();
			break;
		}
		case 9: 
			UiUtils.showShortMessage("正在发送邀请好友信息…");
				// A failed send shows a dialog tagged 2, whose result brings this canvas back.
				if(!sendInvite()){
					DialogCanvas dialog= new DialogCanvas();
					dialog.showOptions("发送失败", "邀请发送失败", this, 2, "返回", 1);
				}
			break;
		case 11: {
			int generation = ((Integer) userData).intValue();
			// The usable width is 240 minus both margins, which is 220 with marginX at 10. Text
			// wider than that advances 6 px per 200 ms step. Shorter text is centred: with a width
			// of 100 the offset is -60, so paint draws it at x = 60 + 10 = 70, leaving 70 px on
			// each side.
			while (scrolling && generation == scrollGeneration) {
				int textWidth;
				int screenWidth;
					if ((textWidth = SystemUtil.font.stringWidth(scrollText.toString())) > (screenWidth = 240) - marginX - marginX)
						scrollOffset += 6;
					else
						scrollOffset = -((screenWidth - marginX - marginX - textWidth) / 2); 

				scrollTick++;
				if (scrollTick > 5)
					scrollTick = 0;
				// After the whole text has scrolled past, the offset jumps to -220 so the text
				// enters again from the right margin.
				if (scrollText.length() > 0) {
					if (scrollOffset >= textWidth)
						scrollOffset = -screenWidth + marginX + marginX;
				}

					// With vibration off, only the band from the top down to the tagline row is
					// repainted. With it on, the whole screen is repainted, as the blinking
					// overlay image also changes.
					if(!UiUtils.config.vibration) {
						repaint(0, 0, 240, marginBottomY + SystemUtil.lineHeight);
						serviceRepaints();
					} else {
						repaint();
						serviceRepaints();
					}
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			return;
		}
		case 999:
		{
			
			MatchCanvas lobby = new MatchCanvas(world);
			lobby.startConnectThread();
			
			break;
		}
		default:
			break;
		}
	}
		
	/**
	 * The checks run in priority order: the banner after onLoaded, then the loading image, then
	 * the splash, then the menu or invite form. When inMenu is set but resources are not ready,
	 * only the white fill is drawn.
	 */
	public final void paint(Graphics g) {
		
		if (gameStarted) {
			if (gameBanner != null) {
				g.drawImage(gameBanner, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				UiUtils.drawButton(g, "进入", 2, 320 - SystemUtil.rowHeight - 1, 60, SystemUtil.rowHeight);
				UiUtils.drawButton(g, "退出", 178, 320 - SystemUtil.rowHeight - 1, 60, SystemUtil.rowHeight);
			}
			return;

		}
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
		
		// The loading image is also what shows after task 3 gives up waiting.
		if (loadingInProgress || loadFailed) {
			g.drawImage(loadingImage, (240 - loadingImage.getWidth()) / 2, (320 - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		if (resourcesReady && inMenu)
		{
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(splashSmallImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
			
			return;
		}
		
		if (!inMenu)
		{
			
			UiUtils.alert.paintCheckerboard(g, 0, 0, 240, 320);
			
			if (inviteMode) {
				UiUtils.drawBackground(g);
				
				UiUtils.drawTitleBar(g, "邀请好友");

				g.setColor(0x0);
				g.drawString("好友的手机号码：", 2, 35, Graphics.TOP | Graphics.LEFT);
				UiUtils.drawLabelLine(g, "", inviteNumber.length() < 1 ? "" : inviteNumber.toString(), 2, inviteInputY);
				UiUtils.drawRoundFrame(g, 2, inviteInputY - 1, 236, SystemUtil.rowHeight - 1);

				UiUtils.drawButton(g, "邀请", 2, 320 - SystemUtil.rowHeight - 1, 60, SystemUtil.rowHeight);
				UiUtils.drawButton(g, "返回", 178, 320 - SystemUtil.rowHeight - 1, 60, SystemUtil.rowHeight);
				
			}else if (!world.running) {
				
				listView.paint2(g);
					
				if(UiUtils.config.vibration) {
					
					// The overlay blinks with scrollTick. While the first match item is enabled,
					// clipping stops at that item's x so the overlay does not cover the open
					// sub-menu.
					if(scrollTick>=4) {
						
						if (menuItems[menuCount].enabled)
							g.setClip(0, 0, menuItems[menuCount].getX(), 320);
						
						g.drawImage(splashFrames[10], menuItems[1].getX(), menuItems[0].getY(), Graphics.TOP | Graphics.LEFT);
						
						if (menuItems[menuCount].enabled)
							g.setClip(0, 0, 240, 320);
					
					}
				} 
				

				//绘制分隔线
				g.setColor(0x7F2C59);
				g.setStrokeStyle(Graphics.SOLID);
				// Draws two one-pixel lines on consecutive rows, which makes a two-pixel rule just
				// below the tagline.
				for (int i=2;i>0;i--) {
					g.drawLine(0, marginBottomY-i+(SystemUtil.lineHeight)+2, 240, marginBottomY-i+(SystemUtil.lineHeight)+2);
				}	
				
				//绘制宣传用语
				int drawX=0-scrollOffset;	
				// Clips to the tagline row between the margins, so scrolled text is cut off at
				// both edges.
				g.setClip(0+marginX, marginBottomY, 240-marginX-marginX, SystemUtil.lineHeight);

				g.drawString(scrollText.toString(), drawX+marginX, marginBottomY, Graphics.TOP | Graphics.LEFT);
				
				// Restore clip and graphics flags
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				
				// Draw the soft key images
				UiUtils.drawClippedImage(1, 320-cardHeight-1, cardWidth, cardHeight, cardSheet, 0 , 0, g, true);

				// The frame at column cardWidth is drawn at the right edge only while a sub-menu
				// item (index 6 or above) is selected.
				if (selectedIndex>=menuCount) {
					UiUtils.drawClippedImage(240-cardWidth-1, 320-cardHeight-1, cardWidth, cardHeight, cardSheet, cardWidth, 0, g, true);
				}
						
			}else {
				return;
			}
			
		}
	}

	public final void keyReleased(int keycode) {
		
	}

	public final void keyPressed(int i) {
		handleKey(i);
	}

	/**
	 * Repeats are passed to the list only while the menu is shown, and are ignored after the game
	 * banner appears.
	 */
	public final void keyRepeated(int i) {
		if (gameStarted) return;
		
		if (menuVisible) {
			listView.dispatchKey(i);
		}
	}

	public final void pointerPressed(int x, int y) {
		
	}

	/**
	 * The tagline scroll restarts only in the menu state. hideNotify stops it by clearing
	 * scrolling.
	 */
	public final void showNotify() { //显示轮播文字
		if(!inMenu&&!loadingInProgress&&!loadFailed){
			startTextScroll();
		}
		
		UiUtils.alert.hide();
		repaint();
	}

	/**
	 * Runs only when exec is true. It rewrites the tagline and sets selectedIndex for the item
	 * that changed. Each toggle pair (8/9 and 10/11) maps to the first index of its pair, so
	 * handleKey activates whichever member it was given through menuItems.
	 */
	public final void onChange(Object object, boolean exec) {

		if (!exec) return;
		
		if (object instanceof ImageSprite) {

			if (object == menuItems[1]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“进入游戏大厅，与星岚几百万在线用户一起游戏！”");
				selectedIndex= 1;
			} else if (object == menuItems[0]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“进入比赛专区，感受比赛乐趣。”");
				selectedIndex= 0;
			} else if (object == menuItems[2]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“邀请您的好友和您一起游戏”");
				selectedIndex= 2;
			} else if (object == menuItems[3]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“游戏设置”");
				selectedIndex= 3;
			} else if (object == menuItems[4]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“帮助、客服信息”");
				selectedIndex= 4;
			} else if (object == menuItems[menuCount-1]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“退出游戏”");
				selectedIndex= (byte) (menuCount-1);
			} else if (object == menuItems[menuCount]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“快速比赛”");
				selectedIndex= (byte) (menuCount);
			} else if (object == menuItems[menuCount+1]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“比赛列表”");
				selectedIndex= (byte) (menuCount+1);
			} else if (object == menuItems[menuCount+2]||object==menuItems[menuCount+3]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“声音设置”");
				selectedIndex= (byte) (menuCount+2);
			} else if (object == menuItems[menuCount+4]||object==menuItems[menuCount+5]) {
				if (scrollText.length() > 0)
					scrollText.delete(0, scrollText.length());
				scrollText.append("“坐下后自动开始设置”");
				selectedIndex= (byte) (menuCount+4);
			}
		
		} else {
			return;
		}
	}

	/**
	 * Event 1002 is ignored. Any other event from a menu sprite runs that item's action, and then
	 * a left or right key closes any open sub-menu.
	 */
	public final void onEvent(Object object, int eventCode) {
		String helpInfo;

		if ( 1002 == eventCode) {
			return;
		}

		if (object instanceof ImageSprite) {
			ImageSprite menuItem = (ImageSprite)object;

			if (menuItem == menuItems[1]) {
				clearSelection();
				// With no stored name, an account is first fetched on worker task 5. Otherwise the
				// world menu opens straight away.
				if(UiUtils.config.getName()==null||UiUtils.config.getName().length()<1) {
					UiUtils.showShortMessage("正在获取游戏帐号…");
					CallbackThread threadLoader =new CallbackThread(this, 5, null);
					threadLoader.start();
				} else {
					world.showMenu();
				}
			} else if (menuItem == menuItems[0]) {
				// Opens the match sub-menu when either match item is disabled, and closes it when
				// both are enabled.
				boolean noMatch= !menuItems[menuItems.length-6].enabled || !menuItems[menuItems.length-5].enabled;
				setItemsEnabled(noMatch);
			} else if (menuItem == menuItems[2]) {
				showInviteInput();
				clearSelection();
			} else if (menuItem == menuItems[3]) {
				setItemsVisible(true);
				menuItem.invalidate();
			} else if (menuItem == menuItems[4]) {
        		helpInfo="斗地主游戏用一副牌，三个人玩，地主为一方，其余两家为另一方，出牌规则类似“争上游”，先出完牌的一方获胜。每局游戏留三张底牌，其他发给三家，底牌加到地主手中。发牌结束后，按出牌顺序轮流叫牌，每人只能叫一次，所叫的分数为“叫牌的底分”，分数叫的高赢的多，输的也多。谁叫的分最高谁为地主，如果都不叫牌，则重新发牌，再开始叫牌。‘出牌’：首先将三张明着的底牌交给地主。由地主开始出牌，然后按逆时针顺序依次出牌，用户可以选择‘过牌’按钮表示不跟或按‘提示’按规则查找然后按出牌按钮出牌。\n\n具体操作方法见游戏中的帮助。\n\n说明：星岚手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星岚无线游戏服务费用之内。\n\n星岚客服电话：\n000-12345678。\n\n星岚客服信箱：\nsupport@mail.example。\n游戏版本："
        			 +world.getAppProperty("MIDlet-Version")+" ";
				DialogCanvas dialog= new DialogCanvas();         
				dialog.showOptions("帮助", helpInfo, this, 3, "返回", 1);
				clearSelection();
			} else if (menuItem == menuItems[menuCount-1]) {
				scrolling=false;
				world.reset();
			} else if (menuItem == menuItems[menuCount]) {
				CallbackThread thread = new CallbackThread(this, 7, null);
				thread.start();
			} else if (menuItem == menuItems[menuCount+1]) {
				CallbackThread thread = new CallbackThread(this, 8, null);
				thread.start();
			} else if (menuItem == menuItems[menuCount+2]||menuItem == menuItems[menuCount+3]) {
				// Each toggle pair is two images of one setting. After flipping the flag,
				// setItemsVisible leaves only the member matching the new state enabled, and focus
				// moves to it. For example, helpOn becoming true enables item 8, disables item 9
				// and focuses item 8.
				SaveStorage.helpOn = !SaveStorage.helpOn;
				setItemsVisible(true);
				listView.setFocusIndex(menuItems.length-(SaveStorage.helpOn?4:3));
				menuItem.invalidate();
			} else if (menuItem == menuItems[menuCount+4]||menuItem == menuItems[menuCount+5]) {
				UiUtils.config.soundOn = !UiUtils.config.soundOn;
				setItemsVisible(true);
				listView.setFocusIndex(menuItems.length-(UiUtils.config.soundOn?2:1));
				menuItem.invalidate();
			}
		}
		
		// Leaving a sub-menu returns the focus to its main menu item
		if(Widget.KEY_LEFT==eventCode || Widget.KEY_RIGHT==eventCode) {
			// Focus on index 6 or 7 is in the match sub-menu, and focus on 8..11 is in the
			// settings sub-menu. Closing either returns focus to the main item that opened it.
			if(listView.focusIndex==menuCount || listView.focusIndex==menuCount+1) {
					listView.setFocusIndex(0);
			setItemsEnabled(false);
			} else if(listView.focusIndex>menuCount+1 && listView.focusIndex<menuItems.length){
				if(menuItems[3].isShown()) {
					listView.focusChild(menuItems[3]);
				}
				setItemsVisible(false);
			}
		}
	}
	
	/**
	 * Enables every item, then closes both sub-menus again at the end, so only the six main items
	 * stay usable.
	 */
	public final void setMenuVisible(boolean visible) {
		
		menuVisible = visible;
		
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i].enabled = visible;
		}
		
		if (visible)
			listView.focusFirst();
		
		if (visible){
			if(!UiUtils.config.vibration ) { //如果未启用振动
				
				// With vibration off, item 1 is moved above item 0 by swapping their y values, and
				// with it on item 0 is kept on top. The match items are then re-anchored at item
				// 0's new y, one row apart. Focus goes to whichever of the two ends up on top.
				int screenTop;
				
				if ((screenTop= menuItems[0].getY()) < menuItems[1].getY()) {
					menuItems[0].setPosition(menuItems[0].getX(), menuItems[1].getY());
					menuItems[1].setPosition(menuItems[1].getX(), screenTop);
					menuItems[menuCount].setPosition(menuItems[menuCount].getX(), menuItems[0].getY());
					menuItems[menuCount+1].setPosition(menuItems[menuCount+1].getX(), menuItems[0].getY()+menuItems[menuCount].getHeight());
				}
			
			} else {
				
				int screenTop;
				
				if ((screenTop= menuItems[0].getY()) > menuItems[1].getY()) {
					menuItems[0].setPosition(menuItems[0].getX(), menuItems[1].getY());
					menuItems[1].setPosition(menuItems[1].getX(), screenTop);
					menuItems[menuCount].setPosition(menuItems[menuCount].getX(), menuItems[0].getY());
					menuItems[menuCount+1].setPosition(menuItems[menuCount+1].getX(), menuItems[0].getY()+menuItems[menuCount].getHeight());
				}
			}
		}
		
		listView.focusChild(menuItems[UiUtils.config.vibration?0:1]);
		
		setItemsEnabled(false);
		setItemsVisible(false);
		repaint();

	}
	
	/**
	 * Enabling the match items focuses the first one and closes the settings items. The main items
	 * are hidden while the match sub-menu is open. setItemsVisible calls this only with false, and
	 * this calls setItemsVisible only with false, so the two never recurse.
	 */
	private final void setItemsEnabled(boolean isMatch) {
		//打开或关闭快速比赛和比赛列表
		menuItems[menuItems.length-6].enabled= isMatch;
		menuItems[menuItems.length-5].enabled= isMatch;
		
		if(isMatch) {
			listView.setFocusIndex(menuItems.length-6); 
			setItemsVisible(false);
		}
		
		repaint();
		
		for (int i= 0; i < menuItems.length-6; i++) {
			menuItems[i].visible = !isMatch;
		}
	}
	
	/**
	 * Works on the last four items. When opening, it disables the member of each pair that does
	 * not match the current flag, focuses the enabled help item, and closes the match sub-menu,
	 * which makes the main items visible again.
	 */
	private final void setItemsVisible(boolean enabled) {
		for (int i= menuItems.length-4; i < menuItems.length; i++) {
			menuItems[i].enabled = enabled;
		}

		if(enabled) {
			menuItems[menuItems.length -(SaveStorage.helpOn?3:4)].enabled = false;
			listView.setFocusIndex(menuItems.length-(SaveStorage.helpOn?4:3));

			menuItems[menuItems.length -(UiUtils.config.soundOn?1:2)].enabled = false;
			
			setItemsEnabled(false);
		}
		
		repaint();
	}

	/**
	 * id is the tag given when the dialog was shown: 1 for the no-match warning, 2 for the invite
	 * results, 3 for help. sel is the button code the dialog returns.
	 */
	public final void onDialogResult(int sel, int id) {
		
		switch (id) {
		case 1: {
			UiUtils.showTimedMessage("正在连接服务器…", this);
			
			break;
		}
		case 2: {
			UiUtils.alert.hide();
			if(sel==31)
				world.display.setCurrent(this);
			
			break;
		}
		case 3: {
			if(sel==31)
				world.display.setCurrent(this);
			
			break;
		}
		case 5: {
			// Code 31 ends the application. Code 30 frees memory and then repeats the splash key
			// action.
			if (sel == 31) {
				world.notifyDestroyed();
			} else if(sel==30) {
				
				System.gc();
					
				Thread.yield();
				startGameOrLogin();
			} 
			break;
		}		
		}
	}
	
	/**
	 * Disables items from index 6 to the end, closing both sub-menus without changing the main
	 * items' visibility.
	 */
	private final void clearSelection(){
		for (int i=menuCount;i<menuItems.length;i++) {
			menuItems[i].enabled=false;
		}
	}
	
	/**
	 * Stops the scroll loop and drops references to images, sprites and commands. splashFrames is
	 * static, so clearing it makes the next loadResources read the sheet again.
	 */
	public final void releaseResources() {
		
		scrolling=false;
		
		loadingImage = null;
		
		for(int i=0; i<ballFrames.length; i++)	ballFrames[i] = null;
		ballFrames = null;
		
		for(int i=0; i<cardFrames.length; i++)	cardFrames[i] = null;
		cardFrames = null;
		
		for(int i=0; i<iconFrames.length; i++)	iconFrames[i] = null;
		iconFrames = null;
		for(int i=0; i<iconFramesAlt.length; i++)	iconFramesAlt[i] = null;
		iconFramesAlt = null;
		
		splashSmallImage = null;
		
		for(int i=0; i<splashFrames.length; i++)	splashFrames[i] = null;
		splashFrames = null;
		
		splashImage = null;
		
		if (menuItems != null && listView != null) {
			for (int i = 0; i < menuItems.length; i++) {
				// Release and remove item
				listView.removeChild(menuItems[i]);
				menuItems[i] = null;
			}
		}
		
		inviteBox = null;

		okCommand = null;
		backCommand = null;
		exitCommand = null;
		listView = null;
		scrollText = null;
		inviteNumber=null;
	}
	
	public final void onLoaded() {
		
		// Ends the application when free heap is below 0x13880 (80,000) bytes.
		if(Runtime.getRuntime().freeMemory()<0x13880) {
			world.notifyDestroyed();
			return;
		}
		
		// The banner image is decoded from stored bytes only once, and only when there are more
		// than 20 bytes.
		if (UiUtils.config.inventoryData != null && UiUtils.config.inventoryData.length > 20)
			if (gameBanner == null)
				gameBanner = Image.createImage(UiUtils.config.inventoryData, 0, UiUtils.config.inventoryData.length);
		
		loadingInProgress = false;
		loadFailed = false;
		resourcesReady= false;
		inMenu = false;
		// From here paint draws only the banner, and handleKey responds only to keys -6 and -7.
		gameStarted = true;
		scrolling=false;
		world.display.setCurrent(this);
		
		// Repaint
		repaint();
		serviceRepaints();
		
		
	}
	
	private final void exitGame() {
		UiUtils.alert.hide();
		world.showMenu();
	}
	
	/**
	 * Only the invite reply type is handled. The method returns false for every packet.
	 */
	public final boolean onPacket(int packetType, DataBuffer packet) {
		switch (packetType) {
		case 0x8300003C:
			handleInviteResult(packet);
			break;
		}
		return false;
	}
	
	public final void onTick(long time) {
	} 
	public final void onNotice(int code, String txt) {
	}
	public final void onNetworkError() {
	}
	public final void onIdleTimeout(int kind, long time) {
	}	
	
	/**
	 * The generation is incremented before the thread starts, so any loop still running sees the
	 * change and exits on its next check.
	 */
	private final void startTextScroll() {
		scrolling=true;
		scrollGeneration++;
		CallbackThread thread= new CallbackThread(this, 11, new Integer(scrollGeneration));
		thread.start();
	}
	
	public final void hideNotify() {
		scrolling=false;
	}
	
	/**
	 * The commands are created once and reused. The input frame sits one row below the label drawn
	 * at y 35.
	 */
	private final void showInviteInput()
	{
		inviteMode = true;

		if (okCommand == null)	okCommand = new Command("确定", Command.OK, 2);
		if (backCommand == null)	backCommand = new Command("返回", Command.CANCEL, 1);

		inviteInputY = 35 + SystemUtil.rowHeight;
		
		repaint();
        serviceRepaints();
	}
	
	/**
	 * On any command from the TextBox, the stored number is cleared first, so Back leaves it
	 * empty. OK parses the text as a long. A parse failure leaves 0, so the stored "0" fails the
	 * 11-digit check in handleKey, and leading zeros are dropped.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		// Check for the source of this comand
		if (disp == inviteBox) {
			// Reset the user input
			if(inviteNumber.length()>0) inviteNumber.delete(0, inviteNumber.length());
			
			if (cmd == okCommand) {
				long number = 0;
				
				try {
					number = Long.parseLong(inviteBox.getString().trim());
				} catch (Exception ex) {}
				
				inviteNumber.append(String.valueOf(number));
			}
			
			UiUtils.world.display.setCurrent(this);
		}
		
		if(cmd==exitCommand) {
			world.display.setCurrent(this);
		}
	}
	
	private final boolean sendInvite()
	{
		// Fixed header fields fill offsets 0..23, a zero short sits at 24, and the number's bytes
		// start at 26, leaving 22 bytes of the 48. handleKey only calls this with an 11-character
		// number.
		DataBuffer buf = new DataBuffer(48);
		
		buf.writeInt(0, 0x0300003C);
		buf.writeInt(4, 0x28);
		buf.writeInt(8, 0x1EF9D0);
		buf.writeInt(12, 0x2aa);
		buf.writeShort(16, (short) 0x3ea);
		buf.writeShort(18, (short) 2);
		buf.writeInt(20, 20010);
		buf.writeShort(26 - 2, (short) 0);
		buf.writeBytes(26, inviteNumber.toString().getBytes(), inviteNumber.toString().getBytes().length);
		
		if (!UiUtils.connectWithRetry())
			return false;

		// Send packet
		UiUtils.netClient.listener = this;
		
		if (!UiUtils.netClient.sendPacket(buf, -1))
			return false;

		return true;
	}
	
	private final void handleInviteResult(DataBuffer packet)
	{
		
		DialogCanvas dialog= new DialogCanvas();
		// Check for fail
		if (packet.readInt(8) == 0x1) {
			
			dialog.showOptions("提示", "邀请失败，请检查被输入的邀请好友号码。", this, 2, "返回", 1);
		
			return;
		}
		
		StringBuffer  phoneNoStrBuf = new StringBuffer("");
		
		// Reads up to 20 bytes from offset 12, stopping at the first byte that is zero or
		// negative. Each byte has 48 subtracted and is appended as a number, so the byte '1' (49)
		// becomes 1.
		for (int i = 12; i < 32; i++) {
			if(packet.readByte(i)<=0) break;
				phoneNoStrBuf.append(packet.readByte(i)-48); //ASCII数字转换为号码
		}
		
		String phoneNo = phoneNoStrBuf.toString();
		
		// 只向用户自己输入的好友号码发送邀请短信
		if(phoneNo.equals(inviteNumber.toString()) && SystemUtil.sendSms(packet.readString(32, 140), phoneNo)){
			dialog.showOptions("发送成功", "邀请发送成功。", this, 2, "返回", 1);
		} else {
			dialog.showOptions("发送失败", "邀请发送失败。", this, 2, "返回", 1);
		} 

		UiUtils.alert.hide();
	}
	
	/**
	 * Has two modes. While world.running is set, it loads only the loading and splash images, then
	 * clears the flag so the next call builds the menu. Otherwise it slices the shared image sheet
	 * and lays out all twelve sprites.
	 */
	private final void loadResources(int state) {
		
		if(world.running){
			loadingImage= UiUtils.readImage(getClass().getResourceAsStream("/splashres.png"),2);
			splashSmallImage = UiUtils.readImage(getClass().getResourceAsStream("/splashres.png"), 0);
			
			try {
					splashImage= Image.createImage("/splash.png");
				} catch (Exception ex) {	} 
			
			// Centres the small logo horizontally and places its bottom 10 px above the screen's
			// bottom edge.
			scrollX = (240 - splashSmallImage.getWidth()) >> 1;
			scrollY = 320 - splashSmallImage.getHeight() - 10;
			world.running=false; 
			return;
		} 
		
		Image temp = null;
		int rows = 0, cols =0;

		try {
			menuCount = 6;

			// The sheet is static and read once. The shared dialog and UI images are filled from
			// it only if nothing has set them already.
			if(splashFrames==null) 
				splashFrames = UiUtils.readImages(getClass().getResourceAsStream("/splashres.png"));
			

		
			if(DialogCanvas.backgroundImage==null)
				DialogCanvas.backgroundImage=splashFrames[3];
			if(DialogCanvas.buttonImages==null)
				DialogCanvas.buttonImages=splashFrames[4];
				
		
			if(UiUtils.background==null)
				UiUtils.background=splashFrames[13];
			if(UiUtils.radioOn==null)
				UiUtils.radioOn=splashFrames[12];
			if(UiUtils.radioOff==null)
				UiUtils.radioOff=splashFrames[11];
			if(UiUtils.headerIcon==null)
				UiUtils.headerIcon=splashFrames[14];
			temp= splashFrames[6];
			// The main-button strip is split into six equal columns. For example, a 360-px strip
			// gives 60-px cells.
			cols = temp.getWidth() / menuCount; rows = temp.getHeight(); 
			
			ballFrames = UiUtils.makeButtonGrid(temp, cols, rows, menuCount, 2, splashFrames[5]);
			
			temp = splashFrames[1];
			// Sheet 1 is cut into a 2×2 grid of half-size cells. The same cell size is reused for
			// sheets 8 and 9.
			int cardCols = temp.getWidth() / 2; int cardRows = temp.getHeight() / 2;

			cardFrames = UiUtils.splitImageGrid(temp, cardCols, cardRows, 2, 2);

			temp = splashFrames[8];
			iconFrames = UiUtils.splitImageGrid(temp, cardCols, cardRows, 2, 2);
			temp = splashFrames[9];
			iconFramesAlt = UiUtils.splitImageGrid(temp, cardCols, cardRows, 2, 2);
			
			cardSheet = splashFrames[7]; 
			cardWidth= cardSheet.getWidth() / 3;
			cardHeight= cardSheet.getHeight();
			
		} catch (Exception e ) {
			// Any failure while slicing returns before the list view is built, so listView and
			// menuItems stay unset.
			return  ;
		}
		
		listView = new GameScreen(this);
		listView.setFlags(131072);
		Bounds item = new Bounds(0, 0);
		// The main items are centred as a column. With six rows of height h, the first one starts
		// at (320 - 6h) / 2.
		item.x = (240 - cols) / 2;
		item.y = (320 - rows * menuCount) / 2;
		item.width = cols;
		item.height = rows;
	
		menuItems= new ImageSprite[menuCount+2+4];
			
		for(int i= 0; i < menuCount; i++) {
			menuItems[i] = new ImageSprite(item);
			// Frames 0 and 1 are swapped, so item 0 shows frame 1 and item 1 shows frame 0. From
			// index 2 on, each item uses its own frame.
			menuItems[i].setImages(ballFrames[i<2?1-i:i][0], ballFrames[i<2?1-i:i][1], null, null);
			menuItems[i].enabled = false;
			listView.append(menuItems[i]);
			if(i==2) item.y += rows;
			else item.y += rows;
		}
		
		// The sub-menu column starts one cell right of the main column, overlapping by 3 px, and
		// is pulled back to fit the screen. With 100-px cells: 70 + 100 - 3 = 167, and 167 + 100 >
		// 240, so x becomes 140.
		item.x= item.x+cols-3;
		item.x= (item.x+cols)>240?240-cols:item.x;
		
		item.y= menuItems[0].getY();	
		
		for (int i= menuCount; i< menuItems.length-4; i++) {
			menuItems[i] = new ImageSprite(item);
			menuItems[i].setImages(cardFrames[i - menuCount][0], cardFrames[i - menuCount][1], null, null);
			menuItems[i].enabled = false;
			listView.append(menuItems[i]);
			item.y += rows;
		}
		
		item.y = menuItems[3].getY();
		// The settings items start at item 3's row. Items 8 and 9 share that row, and items 10 and
		// 11 share the next row, because y advances just before index 10.
		for (int i=menuCount+2; i< menuItems.length; i++) {
			if (i==menuCount+4) item.y += rows;
			menuItems[i] = new ImageSprite(item);
			if(i<menuCount+4)
				menuItems[i].setImages(iconFrames[i - menuCount-2][0], iconFrames[i - menuCount-2][1], null, null);
			else
				menuItems[i].setImages(iconFramesAlt[i - menuCount-4][0], iconFramesAlt[i - menuCount-4][1], null, null);
			menuItems[i].enabled = false;
			listView.append(menuItems[i]);
		}
	
		// Stores the key code the device maps to FIRE.
		listView.anchor = getKeyCode(Canvas.FIRE);
		listView.setListener(this);
		listView.focusFirst();
		
		marginX= 10;	

		if (state == 2)
			setMenuVisible(true);
	}
	
	/**
	 * Once the banner is shown, key -7 ends the application, and key -6 first opens the address
	 * decoded from shopData as UTF-16 before ending it.
	 */
	private final void handleKey(int keyCode) {
		
		if (gameStarted) {
			if (keyCode == -7) {
				world.notifyDestroyed();
				return;
			} else if (keyCode == -6) {
				SystemUtil.openUrl(UiUtils.world, UiUtils.fromUtf16Bytes(UiUtils.config.shopData, 0, UiUtils.config.shopData.length));
				world.notifyDestroyed();
				return;
			}
		}
		
		else {
			
			if((keyCode==KEY_NUM5||keyCode==-6||keyCode==-5)&&selectedIndex==5)
				;
			else
				UiUtils.debugLog(1);
			
			// On the splash, any key goes on to the next step.
			if (resourcesReady && inMenu) {
				
				startGameOrLogin();
				return;
			}
			
			if (inMenu)
				return;
			
			if (inviteMode) {
				switch (keyCode) {
				case -7:
					// Exit the user input screen
					inviteMode = false;
					break;

				// The invite is sent on worker task 9 only when the stored number has exactly 11
				// characters.
				case -6:
					if (inviteNumber.length() == 11) {
						CallbackThread svcThread = new CallbackThread(this, 9, null);
						svcThread.start();
					} else {
						UiUtils.showMessage("提示", "请您检查输入的手机号码。");
					}
					
					break;
				case -5:
				case KEY_NUM5:
					// A fresh TextBox is built each time. It is pre-filled with "13", and that
					// text is copied into the stored number, so it is displayed before the user
					// edits it.
					inviteBox = null;

					if (inviteBox == null) {
						inviteBox = new TextBox("", "", 20, TextField.PHONENUMBER);
						inviteBox.addCommand(okCommand);
						inviteBox.addCommand(backCommand); 
						inviteBox.setCommandListener(this);
					}

					if(inviteNumber.length()>0) 
						inviteNumber.delete(0, inviteNumber.length());
					
					inviteBox.setString("13");
					inviteNumber.append(inviteBox.getString());
					UiUtils.world.display.setCurrent(inviteBox);
					break;
				}
			
				repaint();
				serviceRepaints();
				return;
			}
			
			if (loadFailed || loadingInProgress)
				return;
			
			// Key -6 activates the selected item. In a sub-menu, key -7 moves focus left, then
			// returns it to item 0 for the match items (index below 8) or to item 3 for the
			// settings items, if that item is shown.
			if(selectedIndex<=menuCount-1) { //主菜单按钮的单击事件
				if (keyCode == -6)	{
	        		onEvent(menuItems[selectedIndex], 0);
	        	}
			} else if (selectedIndex>menuCount-1){ //二级菜单按钮的单击事件
				if (keyCode == -6)	{
					onEvent(menuItems[selectedIndex], 0); 
				} else if (keyCode == -7) {
					int lastIndex= selectedIndex;
					listView.keyPressed(Widget.KEY_LEFT);
					
					if(lastIndex<2+menuCount) {						
						if(menuItems[0].isShown()) {
							listView.focusChild(menuItems[0]);
						}
					} else {						
						if(menuItems[3].isShown()) {
							listView.focusChild(menuItems[3]);
						}
					}
					
				}
			}
			
			if(!UiUtils.config.vibration) { // 振动关闭
				
			if(keyCode==KEY_NUM2||keyCode==KEY_NUM8||keyCode==-1||keyCode==-2)  //上,下点击键的焦点切换按键处理  
			{
				// From item 0, up goes to item 1. Down goes to item 2, or to item 3 when item 2 is
				// disabled.
				if(menuItems[0].isFocused()) {  
					listView.focusChild(menuItems[
									keyCode==KEY_NUM2||keyCode==-1 ?	1:(menuItems[2].enabled?2:3)
														]); 
					return;
				}
				// From item 1, up wraps to the exit item. Down goes to the first enabled item
				// among 0, 2 and 3.
				if(menuItems[1].isFocused()) {
					listView.focusChild(menuItems[
					                              keyCode==KEY_NUM2||keyCode==-1?
					                                               menuCount-1 
													:(menuItems[0].enabled?0:(menuItems[2].enabled?2:3))
					                             ]);
					return;
				}
				
				if(menuItems[menuCount-1].isFocused()){
					if(keyCode==KEY_NUM8||keyCode==-2) {
					  listView.focusChild(menuItems[1]);
					  return;
					}
				}
				
				if(menuItems[2].isFocused()) {
					if(keyCode==KEY_NUM2||keyCode==-1) {
						listView.focusChild(menuItems[menuItems[0].enabled?0:1]);
					  return;
					}
				}
				
			}
			}
			
			if (loadFailed || loadingInProgress)
				return;
			
			// Key -1 moves from item 6 to item 7, and from the help pair to whichever sound item
			// is enabled. Key -2 makes the reverse moves.
			if(keyCode==-1) {
				if(menuItems[menuCount].isFocused()) {					
					listView.focusChild(menuItems[menuCount+1]);
					return;
				}
				else if((menuItems[menuCount+2].isFocused()||menuItems[menuCount+3].isFocused())) {
					if(menuItems[menuCount+4].enabled) {
						listView.focusChild(menuItems[menuCount+4]);
						return;
					} else if(menuItems[menuCount+5].enabled) {
						listView.focusChild(menuItems[menuCount+5]);
						return;
					}
			}
			}
		
			if(keyCode==-2){
				if(menuItems[menuCount+1].isFocused()) {
						listView.focusChild(menuItems[menuCount]);
						return;
				}
				else if((menuItems[menuCount+4].isFocused()||menuItems[menuCount+5].isFocused())) {
						if(menuItems[menuCount+2].enabled) {
							listView.focusChild(menuItems[menuCount+2]);
							return;
						} else if(menuItems[menuCount+3].enabled) {
							listView.focusChild(menuItems[menuCount+3]);
							return;
						}
				}			
			}
			
			// Keys not handled above are passed to the list's own focus handling.
			listView.keyPressed(keyCode);		
		}
	}
	
	private final void startGameOrLogin()
	{
		// At least 11 bytes of board data or four rounds counts as a returning player. Such a
		// player with at least 16 bytes of history starts a request at once. Otherwise the loader
		// form opens in state 0 for a returning player or state 9 for a new one. Only the form
		// paths set resourcesReady.
		if ((UiUtils.config.boardData != null && UiUtils.config.boardData.length >= 11) || UiUtils.config.roundCount >= 4) {
			if (UiUtils.config.historyData != null && UiUtils.config.historyData.length >= 16) {
				world.loader.startRequest();
				return;
			}
			
			world.loader.state = 0;
			world.loader.showForm();
			resourcesReady= true;
			return;
		}
		
		world.loader.state = 9;
		world.loader.showForm();
		resourcesReady= true;
	}
	
	/**
	 * Returns from the loader to the menu. Clearing inMenu with resourcesReady set makes paint
	 * draw the menu, and dropping the loading image frees it.
	 */
	public final void resumeGame() {
		resourcesReady= true;
		inMenu = false;
		loadingImage = null;
		world.loader.state= -1;
		
		UiUtils.alert.hide();
		
		setMenuVisible(true);
		
		startTextScroll();
		
		world.display.setCurrent(this);
	}
	
}
