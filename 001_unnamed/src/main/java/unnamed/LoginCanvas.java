/*
 * Drives a full-screen login form and registration form on one canvas, switching between them with
 * registerMode while sharing one focus index, one page layout and one text input box. Key presses
 * move the focus or act on the focused row; text rows hand off to the TextBox, and commandAction
 * writes the entered text back into whichever field focusIndex still names. Login validates the
 * fields and stores them in the shared session. Registration validates, then runs on an
 * ActionThread that calls back onEvent to build the packet, send it and parse the reply. A second
 * kind of ActionThread scrolls a too-wide username as a marquee, coordinated through the scrolling
 * flag and a generation counter.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

public class LoginCanvas extends Canvas implements CommandListener,EventHandler, DataHandler {
	private GLWorld world;

	/** 用户名 */
	public String username = "";
	/** 密码 */
	public String password = "";
	/** 保存以上设置 */
	public boolean saveSettings = true;
	public TextBox inputBox;
	public Command okCommand;
	public Command cancelCommand;

	public boolean registerMode = false;
	public String regUsername = "";
	public String nickname = "";
	public String regPassword = "";
	public boolean male = true;
	

	private int padding;
	/**
	 * Row positions, with the page encoded as y + page*1000 for rows past the first page, while
	 * first-page rows carry no offset.
	 */
	private int[] fieldY;
	private int buttonHeight;
	/**
	 * Index of the focused row, 0 to fieldCount-1. commandAction also reads it to decide where the
	 * input box text goes.
	 */
	private int focusIndex;
	private int fieldCount=0;
	private int pageCount;
	private int currentPage;
	
	/**
	 * Shared between the UI thread and the marquee thread; clearing it ends the marquee loop in
	 * onEvent.
	 */
	private boolean scrolling=false;
	/** 用户名显示最大宽度 */
	private int maxTextWidth;
	private int scrollOffset;
	/** 跑马灯线程代号，只有最新的线程继续滚动 */
	private int scrollGen;

	/**
	 * 构造函数
	 * 
	 * @param world
	 *            游戏世界
	 */
	public LoginCanvas(GLWorld world) {
		super();
		GameUtils.setFullScreen(this, true);
		this.world = world;
		init();
	}

	/**
	 * Lays out the five rows and preloads the login fields from the session. For example, if
	 * lineStep were 60, visibleHeight is 200 and rows land at 35, 95 and 155. Row 3 computes 215 >
	 * 200, so pageCount becomes 2 and it is stored as 2035. Row 4 then gets 35+60+2000 = 2095.
	 */
	private void init() {
		registerMode = false;
		
		fieldCount=5;
		focusIndex=0;
		padding=2;
		fieldY=new int[fieldCount];
		buttonHeight = GameUtils.lineStep;
		pageCount=1;
		currentPage=1;
		int i=0;
		int visibleHeight=320-buttonHeight-GameUtils.lineStep;
		int tmpH;
		int h=0;
		// 超出可见高度的项放到下一页，页号编码为 y + 页号*1000
		for (i = 0; i < fieldCount; i++) {
			if(pageCount>1)
				tmpH=35+h * GameUtils.lineStep+pageCount*1000;
			else
				tmpH=35+h * GameUtils.lineStep;
			fieldY[i]=tmpH;
			// Strips the page offset so the overflow test compares a real screen y.
			if(tmpH>1000)
				tmpH=tmpH%1000;
			if(tmpH>visibleHeight){
				pageCount++;
				h=0;
				fieldY[i]=35+pageCount*1000;
			}
			h++;
		}
		username=UiHelper.session.getPlayerName();
		password=UiHelper.session.getPlayerId();
		saveSettings=UiHelper.session.autoSave;
		ensureInputBox();
	}
	public void paint(Graphics g) {
		UiHelper.drawBackground(g);
		
		// Text fields may have been set to null elsewhere and are drawn as empty text.
		if(regUsername==null)
			regUsername="";
		if(regPassword==null)
			regPassword="";
		if(nickname==null)
			nickname="";
		if(username==null)
			username="";
		
		if (registerMode) {
			g.setColor(0);
			UiHelper.drawTitleBar(g, "用户注册");
			if(pageCount>1){
				// Page 1 maps to 0 because first-page rows are stored without an offset, so
				// fieldY/1000 is 0 for them.
				int pageNo=currentPage;
				if(pageNo==1)
					pageNo =0;
				if((fieldY[0]/1000)==pageNo)
					UiHelper.drawLabelPair(g, "用户名:", regUsername, padding,
						fieldY[0]-pageNo*1000);
				if((fieldY[1]/1000)==pageNo)
					UiHelper.drawLabelPair(g, "密  码:", regPassword, padding,
						fieldY[1]-pageNo*1000);
				if((fieldY[2]/1000)==pageNo)
					UiHelper.drawLabelPair(g, "昵  称:", nickname, padding,
						fieldY[2]-pageNo*1000);
				if((fieldY[3]/1000)==pageNo)
					UiHelper.drawCheckItem(g, "男", male, padding, fieldY[3]-pageNo*1000, 0);
				if((fieldY[4]/1000)==pageNo)
					UiHelper.drawCheckItem(g, "女", !male, padding, fieldY[4]-pageNo*1000, 0);
			}
			else{
				UiHelper.drawLabelPair(g, "用户名:", regUsername, padding,
					fieldY[0]);
				UiHelper.drawLabelPair(g, "密  码:", regPassword, padding,
					fieldY[1]);
				UiHelper.drawLabelPair(g, "昵  称:", nickname, padding,
					fieldY[2]);
				UiHelper.drawCheckItem(g, "男", male, padding, fieldY[3], 0);
				UiHelper.drawCheckItem(g, "女", !male, padding, fieldY[4], 0);
			}
			// Converts the focused row's encoded y back to a screen y. For example, 2035 on page 2
			// becomes 35.
			int idx=currentPage;
			if(idx==1)
				idx=0;
			UiHelper.drawSelectionFrame(g,padding - 2,
					fieldY[focusIndex] - 2-idx*1000, 236, GameUtils.lineStep);
			UiHelper.drawButton(g, "注册",2, 319 - buttonHeight, 60,
					buttonHeight);
			UiHelper.drawButton(g, "返回",178, 319 - buttonHeight, 60,
					buttonHeight);
			UiHelper.drawPageArrows(g, pageCount, currentPage);
		} else {
			g.setColor(0);
			UiHelper.drawTitleBar(g, "用户登录");
			if(pageCount>1){
				int pageNo=currentPage;
				if(pageNo==1)
					pageNo =0;
				
				if((fieldY[0]/1000)==pageNo)
					drawField(g, "用户名:", username, padding, fieldY[0]-pageNo*1000);
				if((fieldY[1]/1000)==pageNo)
					UiHelper.drawLabelPair(g, "密  码:", "******",
						padding, fieldY[1]-pageNo*1000);
				
				if((fieldY[2]/1000)==pageNo)
					UiHelper.drawCheckItem(g, "保存以上设置", saveSettings, padding,
						fieldY[2]-pageNo*1000, 1);
				if((fieldY[3]/1000)==pageNo)
					UiHelper.drawWrappedText(g, "自动注册", padding,
						fieldY[3]-pageNo*1000);
				if((fieldY[4]/1000)==pageNo)
					UiHelper.drawWrappedText(g, "手动注册", padding,
						fieldY[4]-pageNo*1000);
			}else{
				drawField(g, "用户名:", username, padding, fieldY[0]);
				UiHelper.drawLabelPair(g, "密  码:", "******",
					padding, fieldY[1]);
				UiHelper.drawCheckItem(g, "保存以上设置", saveSettings, padding,
					fieldY[2], 1);
				UiHelper.drawWrappedText(g, "自动注册", padding,
					fieldY[3]);
				UiHelper.drawWrappedText(g, "手动注册", padding,
					fieldY[4]);
			}
			int idx=currentPage;
			if(idx==1)
				idx=0;
			UiHelper.drawSelectionFrame(g, padding - 2,
					fieldY[focusIndex] - 2-idx*1000, 236, GameUtils.lineStep);
			UiHelper.drawButton(g, "登录", 2, 319 - buttonHeight, 60,
					buttonHeight);
			UiHelper.drawButton(g, "返回", 178, 319 - buttonHeight, 60,
					buttonHeight);
			UiHelper.drawPageArrows(g, pageCount, currentPage);
		}
	}

	/**
	 * Lazily builds the single shared 80-character TextBox and routes its OK and cancel commands
	 * to commandAction.
	 */
	public void ensureInputBox() {
		if (inputBox == null) {
			inputBox = new TextBox("输入", "", 80, TextField.ANY);
			okCommand = new Command("确定", Command.OK, 1);
			cancelCommand = new Command("取消", Command.CANCEL, 2);
			inputBox.setCommandListener(this);
			inputBox.addCommand(okCommand);
			inputBox.addCommand(cancelCommand);
		}
	}

	/**
	 * Acts on the focused row. Rows 0 to 2 open the shared input box prefilled with the current
	 * value, and the result comes back through commandAction. In register mode rows 3 and 4 pick
	 * the gender. In login mode row 2 toggles saving, row 3 starts automatic registration and row
	 * 4 switches to an empty manual registration form.
	 */
	public void handleSelect() {
		if (registerMode) {
			switch (focusIndex) {
			case 0:
				ensureInputBox();
				inputBox.setString(regUsername);
				world.display.setCurrent(inputBox);
				break;
			case 1:
				ensureInputBox();
				inputBox.setString(regPassword);
				world.display.setCurrent(inputBox);
				break;
			case 2:
				ensureInputBox();
				inputBox.setString(nickname);
				world.display.setCurrent(inputBox);
				break;
			case 3:
				male = true;
				repaint();
				break;
			case 4:
				male = false;
				repaint();
				break;
			}
		} else {
			switch (focusIndex) {
			case 0:
				ensureInputBox();
				inputBox.setString(username);
				world.display.setCurrent(inputBox);
				break;
			case 1:
				ensureInputBox();
				inputBox.setString(password);
				world.display.setCurrent(inputBox);
				break;
			case 2:
				saveSettings = !saveSettings;
				repaint();
				break;
			case 3:
				resetForm();
				startRegister(true);
				break;
			case 4:
				resetForm();
				focusIndex = 0;
				currentPage=1;
				registerMode = true;
				repaint();
				break;
			}
		}
	}

	public void pointerReleased(int x, int y) {
	}

	/**
	 * Key code -5 or 5 selects; down, 6, right soft key or 8 move focus forward; up, 4, left soft
	 * key or 2 move it back. Key code -6 or 1 submits, and -7 or 3 goes back. Focus wraps around
	 * at both ends.
	 */
	private void handleKey(int keyCode) {
		if (keyCode == -5 || keyCode == KEY_NUM5) {
			handleSelect();
		} else if (keyCode == Widget.KEY_DOWN || keyCode == KEY_NUM6
				|| keyCode == Widget.KEY_SOFT_RIGHT || keyCode == KEY_NUM8) {
			// Wrapping forward lands on the username row, so the marquee may need restarting;
			// moving to any other row stops it.
			if (focusIndex >= fieldCount-1){
				focusIndex = 0;
				updateScroll();
			}
			else{
				focusIndex++;
				scrolling = false;
			}
			if(pageCount>1){
				// The page follows the focused row. A first-page row decodes to 0, so the page is
				// forced to 1.
				currentPage=(byte)(fieldY[focusIndex]/1000);
				if(currentPage==0)
					currentPage++;
			}
			repaint();
		} else if (keyCode == Widget.KEY_UP || keyCode == KEY_NUM4
				|| keyCode == Widget.KEY_SOFT_LEFT || keyCode == KEY_NUM2) {
			if (focusIndex <= 0)
				focusIndex = fieldCount-1;
			else
				focusIndex--;
			if (focusIndex == 0)
				updateScroll();
			else
				scrolling = false;
			if(pageCount>1){
				currentPage=(byte)(fieldY[focusIndex]/1000);
				if(currentPage==0)
					currentPage++;
			}
			repaint();
		} else if (keyCode == -6 || keyCode == KEY_NUM1) {
			if (registerMode) {
				focusIndex = 0;
				currentPage=1;
				startRegister(false);
			} else {
				// The toast is only shown after validation has succeeded and stored the
				// credentials in the session.
				if(!validateLogin())
					return;
				UiHelper.showToastThen("正在连接服务器...", this);
			}
		} else if (keyCode == -7 || keyCode == KEY_NUM3) {
			// Leaving register mode returns to the login form at row 0 and restarts the marquee if
			// the username is too wide.
			if (registerMode) {
				focusIndex = 0;
				currentPage=1;
				
				registerMode = false;
				updateScroll();
				repaint();
			} else
				world.display.setCurrent(UiHelper.world.currentDisplayable());
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	public void show() {
		if (fieldCount == 0) {
			init();
		}
		world.display.setCurrent(this);
	}

	/**
	 * Event 0 or 1 comes from startRegister on a worker thread (1 for automatic registration), so
	 * the network send and wait happen off the UI thread. Event 3 is the marquee loop and keeps
	 * its thread busy until it stops.
	 */
	public void onEvent(int type, Object obj) {
		if(type==1 ||type==0){
			boolean isAutoReg = (type>0);
			ByteBuffer msg=new ByteBuffer(132);
			if(!fillRegisterPacket(msg, isAutoReg))
				return;
			sendRegister(msg);
		}
		else if(type==999)
		{
			world.switchScene(false, false);
			scrolling = false;
		}
		else if (type == 3) {
			scrolling = true;
			int strWid = GameUtils.font.stringWidth(username);
			// An older marquee thread exits as soon as scrollGen has moved past its own number, so
			// only the newest one keeps scrolling.
			while (scrolling && (!(obj instanceof Integer)
					|| ((Integer) obj).intValue() == scrollGen)) {
				// Moves the text 8 pixels left every 200 ms. When it is fully off the left edge it
				// re-enters from the right. For example, with a width of 150 the offset runs 0, -8
				// … -152, where -152+150 <= 0 resets it to maxTextWidth-2.
				scrollOffset -= 8;
				if (scrollOffset + strWid <= 0)
					scrollOffset = maxTextWidth - 2;

				try {
					Thread.sleep(200);
				} catch (InterruptedException ex1) {
				}
				refreshField();
				if(focusIndex!=0)
					scrolling=false;
			}
		}
	}

	/**
	 * Writes the box text into the field chosen by focusIndex and the current mode, then returns
	 * to the canvas. In login mode row 2 is a checkbox, so its text is not kept. Cancel returns
	 * without changing anything.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			if (focusIndex == 0) {
				if (registerMode) {
					regUsername = inputBox.getString();
				} else {
					username = inputBox.getString();
				}
				world.display.setCurrent(this);
				repaint();
			} else if (focusIndex == 1) {
				if (registerMode) {
					regPassword = inputBox.getString();
				} else {
					password = inputBox.getString();
				}
				world.display.setCurrent(this);
				repaint();
			} else if (focusIndex == 2) {
				if(registerMode)
					nickname=inputBox.getString();
				world.display.setCurrent(this);
				repaint();
			}
		} else if (c == cancelCommand) {
			world.display.setCurrent(this);
			repaint();
		}
	}

	/**
	 * Checks a lowercased copy of the username and stores it in the session as UTF-16 bytes. A
	 * name starting with "#guest" sets UiHelper.busy and skips the password check, storing an
	 * empty id instead. Returns false after showing an error dialog when either check fails.
	 */
	private boolean validateLogin() {
		String tmpStr = username;
		tmpStr = tmpStr.toLowerCase();
		String errorStr = UiHelper.validateUsername(tmpStr, false);
		if (errorStr != null) {
			new ReconnectCanvas().showDialog("用户名输入错误", errorStr);
			return false;
		} else {
			UiHelper.session.setPlayerName(UiHelper.toUtf16Bytes(tmpStr));
		}
		UiHelper.busy = tmpStr.length() >= 6
				&& tmpStr.substring(0, 6).compareTo("#guest") == 0;
		if (!UiHelper.busy) {
			tmpStr = password;
			tmpStr = tmpStr.toLowerCase();
			errorStr = UiHelper.validatePassword(tmpStr, false);
			if (errorStr != null) {
				new ReconnectCanvas().showDialog("密码输入错误", errorStr);
				return false;
			}
		} else
			tmpStr = "";
		UiHelper.session.setPlayerId(UiHelper.toUtf16Bytes(tmpStr));
		UiHelper.session.autoSave = saveSettings;
		return true;
	}

	/**
	 * 接收到包数据
	 */
	public boolean onBuffer(int type, ByteBuffer msg) {
		return true;
	}

	/**
	 * 连接中断
	 */
	public void flush() {
		// Called when the connection drops, and only reports it in a dialog.
		new ReconnectCanvas().showDialog("警告", "与服务器失去联系，可能是网络连接断了。");
	}

	public void onTimeMillis(long t) {
	}

	public void onValueLong(int i, long l) {
	}

	public void onText(int i, String s) {
	}

	private void resetForm() {
		regUsername = "";
		nickname = "";
		regPassword = "";
		male=true;
	}

	/**
	 * Connects on demand when no probe exists, sends the packet and blocks until the reply arrives
	 * or the wait fails. Each failure path shows a register error dialog and returns false.
	 */
	public boolean sendRegister(ByteBuffer msg) {
		if (UiHelper.probe == null && !UiHelper.tryConnect()) {
			String err = "连接注册服务器失败，请重试！";
			showRegisterError(err);
			return false;
		}

		UiHelper.probe.setListener(this);
		// A reply awaited earlier on this connection stopped its reading; the new reply needs it again.
		UiHelper.probe.enableRead();
		if (!UiHelper.probe.sendAndWait(msg, -2097151952)) {
			String err = "等待注册消息时超时，请重试！";
			showRegisterError(err);
			return false;
		}
		handleRegisterReply(UiHelper.probe.outBuffer);
		return true;
	}

	/**
	 * The reply holds a content size at byte 4 and a result word at byte 8. Zero means failure,
	 * with the error text at byte 12. Otherwise the fixed slots are the username at 12 (40 bytes),
	 * the nickname at 52 (40 bytes) and the password at 92 (32 bytes).
	 */
	private boolean handleRegisterReply(ByteBuffer msg) {
		boolean suc = false;
		int contentSize = msg.getInt(4);
		int more = msg.getInt(8);
		focusIndex = 0;
		if (0 == more) {
			String err = "";
			err = msg.getText(12, contentSize);
			showRegisterError(err);
		} else {
			String msg_tip = "祝贺您注册成为示例用户，请记住您的用户名和密码。\n注册信息如下：";

			int usernameLen = 40;
			String username = msg.getText(12, usernameLen);
			msg_tip += "\n用户名：" + username;

			int nickLen = 40;
			String nickname = msg.getText(nickLen + 12, nickLen);
			msg_tip += "\n昵称：" + nickname;

			int pwdLen = 32;
			String password = msg.getText(12 + 40 * 2, pwdLen);
			msg_tip += "\n密码：" + password;

			// The session is saved with the checkbox value as it stood before this line, and only
			// then is the field itself set to true.
			UiHelper.session.setPlayerName(UiHelper.toUtf16Bytes(username));
			UiHelper.session.setPlayerId(UiHelper.toUtf16Bytes(password));
			UiHelper.session.autoSave = saveSettings;
			UiHelper.session.saveStoreSection(0);
			this.username = username;
			this.password = password;
			this.saveSettings = true;
			this.registerMode = false;

			UiHelper.messageBox.hide();
			new ReconnectCanvas().showDialogFrom("注册成功", msg_tip, this);
			suc = true;
		}
		return suc;
	}

	/**
	 * Fills a 132-byte request. After the header, the registration mode goes at byte 16 (2
	 * automatic, 0 manual) and the gender at 18 (1 male, 0 female). A manual request puts the
	 * username at 20, the nickname at 60 and the password at 100, leaving 32 bytes for the
	 * password. Returns false, after an error dialog, only when the nickname is too long.
	 */
	public boolean fillRegisterPacket(ByteBuffer msg, boolean isAutoReg) {
		byte[] tmpBuf = null;
		byte[] tmpBuf2 = null;
		byte[] tmpBuf3 = null;
		int offset = 0;
		msg.putInt(0, 0x03000030);
		msg.putInt(4, 124);
		msg.putInt(8, 0x80000000);

		msg.putShort(12, (short) 936);
		msg.putShort(14, (short) 1002);
		if (isAutoReg) {
			msg.putShort(16, (short) 2);
		} else {
			msg.putShort(16, (short) 0);
		}
		if (male)
		{
			msg.putShort(18, (short) 1);
		}
		else
		{
			msg.putShort(18, (short) 0);
		}
		int fieldSize = 20;
		if (isAutoReg) {
			// Automatic registration sends the value of the "phone.imei" system property when the
			// platform supplies it, and otherwise leaves that slot as it is.
			String s = System.getProperty("phone.imei");
			if (s != null) {
				tmpBuf = UiHelper.toUtf16Bytes(s);
				msg.putBytes(fieldSize, tmpBuf, tmpBuf.length);
			}
		} else {
			offset = fieldSize;
			tmpBuf = UiHelper.toUtf16Bytes(this.regUsername);
			msg.putBytes(offset, tmpBuf, tmpBuf.length);

			offset += 40;
			tmpBuf2 = UiHelper.toUtf16Bytes(this.nickname);
			// UTF-16 takes two bytes per character, so a nickname of 20 or more characters (40
			// bytes) is rejected.
			if (tmpBuf2.length >= 40) {
				String err = "昵称长度不能超过20个英文字符或者9个中文字符。";
				showRegisterError(err);
				return false;
			}
			msg.putBytes(offset, tmpBuf2, tmpBuf2.length);

			offset += 40;
			tmpBuf3 = UiHelper.toUtf16Bytes(this.regPassword);
			msg.putBytes(offset, tmpBuf3, tmpBuf3.length);
		}
		return true;
	}

	private void showRegisterError(String err) {
		new ReconnectCanvas().showDialogFrom("注册用户错误", err, this);
	}

	/**
	 * Manual registration validates lowercased copies of the username and password first. The
	 * actual work then moves to an ActionThread, which calls onEvent with 1 for automatic or 0 for
	 * manual registration.
	 */
	private boolean startRegister(boolean isAutoReg) {
		String err = null;
		if (!isAutoReg) {
			String tmpStr = regUsername.toLowerCase();
			err = UiHelper.validateUsername(tmpStr, true);
			if (err != null) {
				showRegisterError(err);
				return false;
			}
			tmpStr = regPassword.toLowerCase();
			err = UiHelper.validatePassword(tmpStr, true);
			if (err != null) {
				showRegisterError(err);
				return false;
			}
		}
		UiHelper.showToast("正在注册示例用户，请稍候...");
		new ActionThread(this, isAutoReg ? 1 : 0, null).start();
		return true;
	}
	
	/**
	 * The value area is 240 minus both paddings minus the label width. A username wider than that
	 * starts a new marquee thread with a fresh generation number, but only when the username row
	 * is focused and no marquee is running. A username that fits stops any marquee.
	 */
	private void updateScroll() {
		if (username == null)
			return;
		int dx = this.padding + this.padding;
		int prefixStrWid = GameUtils.font.stringWidth("用户名: ");
		maxTextWidth = 240 - dx - prefixStrWid;

		int strWid = GameUtils.font.stringWidth(username);
		if (strWid > maxTextWidth) {
			if (!scrolling && focusIndex == 0) {
				scrollOffset = 0;
				new ActionThread(this, 3, new Integer(++scrollGen)).start();
			}
		} else
			scrolling = false;
	}

	/**
	 * Repaints only the username row and flushes it at once, because the marquee thread calls this
	 * between its sleeps.
	 */
	private void refreshField() {
		repaint(padding, fieldY[0], 240, GameUtils.lineStep);
		serviceRepaints();
	}

	/**
	 * Draws the label, then clips to the value area so the shifted marquee text cannot spill over
	 * the label. It underlines from the end of the label to x 234, then restores a clip of 240 by
	 * 320.
	 */
	private void drawField(Graphics g, String prefixStr, String src,
			int xOffset, int yOffset) {
		g.setColor(0);
		g.setClip(xOffset, yOffset, 320, 240
				- xOffset - xOffset);
		g.drawString(prefixStr, xOffset, yOffset, Graphics.LEFT
				| Graphics.TOP);
		int prefixStrWid = GameUtils.font.stringWidth("用户名: ");
		int startX = xOffset + prefixStrWid;
		int dx = 240 - xOffset - xOffset - prefixStrWid - 2;
		g.setClip(startX, yOffset, dx, 320);
		g.drawString(src, startX + (scrolling ? scrollOffset : 0), yOffset,
				Graphics.LEFT | Graphics.TOP);
		int startLineX = xOffset + GameUtils.font.stringWidth(prefixStr);
		int startLineY = yOffset + GameUtils.fontHeight;
		g.drawLine(startLineX, startLineY, 234, startLineY);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Showing the canvas restarts the marquee if needed, and hiding it stops the running marquee.
	 */
	public void showNotify() {
		updateScroll();
	}

	public void hideNotify() {
		scrolling = false;
	}

}
