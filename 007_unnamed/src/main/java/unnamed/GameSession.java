/*
 * Lobby form and network session for one game-server connection. start shows the form and hands
 * the connect to a CallbackThread, and onMessage with what 1 opens the NetMonitor and sends the
 * join and login packets. The server's replies come back through dispatchPacket, which keeps the
 * table's user list, the seat and the status text up to date. A status of kind 3 creates or reuses
 * a ChessCanvas and starts the game; after that, chat packets go to chatPanel and every unknown
 * packet type goes to the canvas. The flags seated, watching, resuming and chatJoined decide what
 * the commands and the status text do, and leaveTable and close reset them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import room.GLWorld;

/**
 * The lobby and the session with the game server: connects and logs in, finds a table (match),
 * reports ready, and when the server starts the game builds the table (ChessCanvas) and forwards
 * the network events to it.
 */
public final class GameSession extends Form implements NetworkListener, EventHandler,
		javax.microedition.lcdui.CommandListener {
	public static final int GAME_ID = 20007;
	public static final String DEFAULT_SERVER = "socket://203.0.113.75:3006";

	private GLWorld app;
	public NetMonitor connection;
	/**
	 * Players at the table in arrival order; a watcher is not stored here but chained by next
	 * behind the player of the seat it watches.
	 */
	public PlayerRecord[] users = new PlayerRecord[0];
	public boolean watching;
	public boolean matchMode;
	public boolean hintDisabled;
	public boolean chatJoined;
	public boolean loggedIn;
	public boolean seated;
	public String account;
	public int mySeat;
	public int tableId;
	public Packet tablePacket;
	public ChessCanvas canvas;
	public ChatPanel chatPanel;
	public Image altSelectImage;
	public RoomInfo roomInfo;
	// the server resumes a game this account had begun: its history is replayed (mode 1)
	public boolean resuming;

	public Command matchCommand = new Command("匹配", Command.SCREEN, 1);
	public Command readyCommand = new Command("开始", Command.SCREEN, 2);
	public Command watchCommand = new Command("旁观", Command.SCREEN, 3);
	public Command usersCommand = new Command("用户", Command.SCREEN, 3);
	public Command exitCommand = new Command("退出", Command.EXIT, 4);
	private Command backCommand = new Command("返回", Command.BACK, 1);
	/**
	 * The screen that was showing when the user list opened; back returns to it.
	 */
	private Displayable userListReturn;

	public StringItem status = new StringItem(null, "");

	public GameSession(GLWorld app) {
		super("游戏大厅");
		this.app = app;
		append(status);
		addCommand(matchCommand);
		addCommand(readyCommand);
		addCommand(watchCommand);
		addCommand(usersCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/** Connects and logs in on a worker thread. */
	public final boolean start(boolean newGame) {
		// The form is shown first with a connecting text. The connect itself happens in onMessage
		// under what 1, the value passed to CallbackThread here, and the result is always true.
		status.setText("正在连接服务器…");
		app.display.setCurrent(this);
		new CallbackThread(this, 1, null).start();
		return true;
	}

	public final void onMessage(int what, Object payload) {
		if (what == 1) {
			String setting = app.getAppProperty("Portal-Server");
			String address = setting != null && setting.length() > 0 ? "socket://" + setting : DEFAULT_SERVER;
			try {
				// On failure the session is dropped by clearing app.session, and no packets are
				// sent.
				connection = new NetMonitor(address, this);
			} catch (Exception e) {
				new MessageBox().alert("错误", "连接服务器失败，请稍候重试。", app.currentScreen());
				app.session = null;
				return;
			}
			// For the join, login, match and ready packets, the int at offset 4 is the packet size
			// minus 8; here 82 - 8 = 74.
			Packet join = new Packet(82);
			join.putInt(0, 0x03000001);
			join.putInt(4, 74);
			join.putInt(28, GAME_ID);
			connection.send(join, -1);
			account = Globals.settings.account;
			Packet login = new Packet(92);
			login.putInt(0, 0x03000002);
			login.putInt(4, 84);
			login.putInt(8, GAME_ID);
			// The login body holds the chat flag at 12, the account in 40 bytes from 20 and the
			// password in 32 bytes from 60, so 60 + 32 fills the 92 bytes exactly.
			login.putInt(12, Globals.settings.chatEnabled ? 1 : 0);
			login.putText(20, account, 40);
			login.putText(60, Globals.settings.password, 32);
			connection.send(login, -1);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == matchCommand || command == watchCommand) {
			status.setText("正在匹配游戏…");
			Packet match = new Packet(52);
			match.putInt(0, 0x03000010);
			match.putInt(4, 44);
			// watching a game in progress instead of playing
			match.putInt(8, command == watchCommand ? 0x10000000 : 0);
			connection.send(match, -1);
		} else if (command == readyCommand) {
			// Ready is only sent once a match reply has set seated.
			if (seated)
				sendReady();
		} else if (command == usersCommand) {
			showUserList(true);
		} else if (command == exitCommand) {
			close();
			app.exiting = true;
			app.restart();
		} else if (command == backCommand) {
			app.display.setCurrent(userListReturn);
		}
	}

	private void sendReady() {
		Packet ready = new Packet(12);
		ready.putInt(0, 0x03000013);
		ready.putInt(4, 4);
		ready.putInt(8, 1);
		connection.send(ready, -1);
	}

	/** Enters (true) or leaves the table's chat room; the server answers with status 11 or 12. */
	public final void setChatEnabled(boolean enabled) {
		Packet lock = new Packet(16);
		lock.putInt(0, 0x03000015);
		lock.putInt(4, 8);
		// Offset 8 stays zero; chatJoined changes only when the server's status 11 or 12 arrives
		// in onStatus, not here.
		lock.putInt(12, enabled ? 1 : 0);
		connection.send(lock, -1);
	}

	public final boolean sendChat(String text) {
		if (!chatJoined || text.length() == 0)
			return false;
		// Each character takes two bytes: for "hi" the packet is 24 bytes, the int at 4 is 12, and
		// the shorts at 16 and 18 give the text offset 20 and the length 4.
		Packet chat = new Packet(20 + 2 * text.length());
		chat.putInt(0, 0x83000020);
		chat.putInt(4, 8 + 2 * text.length());
		chat.putShort(16, (short) 20);
		chat.putShort(18, (short) (2 * text.length()));
		chat.putText(20, text, 2 * text.length());
		return connection.send(chat, -1);
	}

	/** The user whose 20-byte name key this is. */
	public final PlayerRecord findUser(byte[] key) {
		// The name runs to the first zero byte or the end of the key, so "abc" followed by zeros
		// matches the account "abc". Watchers chained by next are not searched, and no match gives
		// null.
		int length = 0;
		while (length < key.length && key[length] != 0)
			length++;
		String name = new String(key, 0, length);
		for (int i = 0; i < users.length; i++) {
			if (users[i].account.equals(name))
				return users[i];
		}
		return null;
	}

	/** Lists the users at the table; back returns to the screen it was opened from. */
	public final void showUserList(boolean fromLobby) {
		Form list = new Form("用户列表");
		for (int i = 0; i < users.length; i++) {
			list.append(new StringItem(null, users[i].account + "（" + users[i].nickname + "）座位" + (users[i].seat + 1)
					+ " 积分" + users[i].points + (users[i].ready ? " 已准备" : "") + "\n"));
		}
		if (users.length == 0)
			list.append("没有用户。");
		userListReturn = app.display.getCurrent();
		list.addCommand(backCommand);
		list.setCommandListener(this);
		app.display.setCurrent(list);
	}

	/** Leaves the table and shows the lobby. */
	public final void leaveTable() {
		// Table state is cleared before the logout is sent, so it is reset even when the send
		// fails.
		canvas = null;
		chatPanel = null;
		seated = false;
		watching = false;
		chatJoined = false;
		users = new PlayerRecord[0];
		Packet logout = new Packet(8);
		logout.putInt(0, 0x03000022);
		if (connection == null || !connection.send(logout, -1)) {
			// the connection is gone: back to the menu
			close();
			app.exiting = true;
			app.restart();
			return;
		}
		status.setText("您已离开游戏桌，请按［匹配］进入新的游戏。");
		app.display.setCurrent(this);
	}

	public final void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
		canvas = null;
	}

	private void showLobby() {
		StringBuffer text = new StringBuffer();
		text.append("帐号：").append(account).append("\n");
		if (seated) {
			// Table numbers are shown 1-based; seat 0 is labelled red and any other seat black.
			text.append("桌号：").append(tableId + 1).append("\n");
			for (int i = 0; i < users.length; i++) {
				text.append(users[i].seat == 0 ? "红方：" : "黑方：").append(users[i].account)
						.append(users[i].ready ? "（已准备）" : "").append("\n");
			}
			text.append("请按［开始］准备游戏。");
		} else {
			text.append("请按［匹配］进入游戏桌。");
		}
		status.setText(text.toString());
	}

	private void addUser(PlayerRecord user) {
		PlayerRecord[] more = new PlayerRecord[users.length + 1];
		System.arraycopy(users, 0, more, 0, users.length);
		more[users.length] = user;
		users = more;
	}

	public final boolean dispatchPacket(int type, Packet packet) {
		switch (type) {
		case 0x83000001:
			return true;
		case 0x83000002:
			if (packet.getInt(8) != 1) {
				close();
				app.session = null;
				// A failure code 0x10 at offset 12 picks the already-logged-in text, and any other
				// failure shows the wrong-password text.
				new MessageBox().alert("登录失败", packet.getInt(12) == 0x10 ? "该帐号已经登录。" : "帐号或密码错误。", app.hud);
				return true;
			}
			loggedIn = true;
			// the stored session: account and password in 20-byte fields
			Globals.settings.saveData = new byte[40];
			// The saved record is 40 bytes, with the account in 0–19 and the password in 20–39,
			// each cut to 20 bytes and zero-padded when shorter.
			System.arraycopy(account.getBytes(), 0, Globals.settings.saveData, 0, Math.min(20, account.getBytes().length));
			System.arraycopy(Globals.settings.password.getBytes(), 0, Globals.settings.saveData, 20,
					Math.min(20, Globals.settings.password.getBytes().length));
			Globals.settings.setPaused(true);
			showLobby();
			return true;
		case 0x83000010: {
			if (packet.getInt(8) != 1) {
				status.setText("匹配失败，请稍候重试。");
				return true;
			}
			users = new PlayerRecord[0];
			// The reply lists count user records of 156 bytes each, starting at the offset in the
			// short at 18; offset 40 and count 2 give records at 40 and 196.
			int off = packet.getShort(18);
			int count = packet.getShort(20);
			for (int i = 0; i < count; i++, off += 156) {
				PlayerRecord user = new PlayerRecord(packet, off);
				// a watcher (role 3) goes behind the player of the seat it watches
				for (int k = 0; packet.data[off + 153] == 3 && k < users.length; k++) {
					if (users[k].seat == user.seat) {
						user.next = users[k].next;
						users[k].next = user;
						user = null;
						break;
					}
				}
				// A watcher whose seat has no player yet is added to the array itself.
				if (user != null)
					addUser(user);
			}
			tableId = packet.getShort(22);
			mySeat = packet.getShort(24);
			seated = true;
			showLobby();
			// With autoRaise set, the player is reported ready right after being seated.
			if (Globals.settings.autoRaise)
				sendReady();
			return true;
		}
		case 0x83000011:
			addUser(new PlayerRecord(packet, 12));
			if (canvas == null)
				showLobby();
			return true;
		case 0x83000012: {
			String name = packet.getText(12, 40);
			for (int i = 0; i < users.length; i++) {
				// Only the first matching account is removed, and none while a game is running, so
				// a player who leaves mid-game stays listed.
				if (users[i].account.equals(name) && (canvas == null || !canvas.inGame)) {
					PlayerRecord[] fewer = new PlayerRecord[users.length - 1];
					System.arraycopy(users, 0, fewer, 0, i);
					System.arraycopy(users, i + 1, fewer, i, users.length - i - 1);
					users = fewer;
					break;
				}
			}
			if (canvas == null)
				showLobby();
			return true;
		}
		case 0x83000013: {
			String name = packet.getText(12, 40);
			for (int i = 0; i < users.length; i++) {
				if (users[i].account.equals(name))
					users[i].ready = true;
			}
			if (canvas == null)
				showLobby();
			return true;
		}
		case 0x83000014:
			return onStatus(packet);
		case 0x83000020:
			if (chatPanel != null) {
				// The shorts at 12 and 14 give the name's offset and length, and those at 16 and
				// 18 give the text's; the line is dropped when no chat panel exists.
				chatPanel.receive(packet.getText(packet.getShort(12), packet.getShort(14)),
						packet.getText(packet.getShort(16), packet.getShort(18)));
			}
			return true;
		default:
			// Without a table, every other packet type is ignored but still reported as handled.
			if (canvas != null)
				return canvas.dispatchPacket(type, packet);
			return true;
		}
	}

	/**
	 * Kinds 0 to 2 only set the text and the watching and resuming flags that kind 3 reads, kinds
	 * 11 and 12 track the chat room, and every kind returns true.
	 */
	private boolean onStatus(Packet packet) {
		switch (packet.getInt(12)) {
		case 0:
			status.setText("正在启动游戏…");
			resuming = false;
			break;
		case 1:
			status.setText("正在断线续玩…");
			resuming = true;
			break;
		case 2:
			status.setText("正在启动旁观…");
			watching = true;
			resuming = true;
			break;
		case 3:
			if (roomInfo == null)
				roomInfo = new RoomInfo();
			// Watchers get their seat plus 2, so watching seat 1 gives 3; mode is 1 when resuming.
			roomInfo.seat = mySeat + (watching ? 2 : 0);
			roomInfo.mode = resuming ? 1 : 0;
			// The canvas is created once and reused for later games until leaveTable or close
			// clears it.
			if (canvas == null)
				canvas = new ChessCanvas(app, this);
			tablePacket = packet;
			if (!canvas.startGame(roomInfo)) {
				new MessageBox().alert("错误", "启动游戏失败。", this);
			}
			break;
		case 11:
			chatJoined = true;
			break;
		case 12:
			chatJoined = false;
			break;
		default:
			break;
		}
		return true;
	}

	public final void showMessage(int id, String text) {
		if (canvas != null)
			canvas.showMessage(id, text);
	}

	public final void onDisconnected() {
		// At the table the canvas handles the loss; in the lobby the connection is dropped and the
		// session ends.
		if (canvas != null) {
			canvas.onDisconnected();
		} else {
			connection = null;
			new MessageBox().alert("提示", "网络连接已经断开。", app.currentScreen());
			app.session = null;
		}
	}

	public final void tick(long now) {
		if (canvas != null)
			canvas.tick(now);
	}

	public final void showTimeout(int id, long elapsed) {
		if (canvas != null)
			canvas.showTimeout(id, elapsed);
	}
}
