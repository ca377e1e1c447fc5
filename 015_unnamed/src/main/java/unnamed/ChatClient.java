package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import room.GLWorld;

/**
 * The room: connects to the game server (JAD property Portal-Server, host:port), registers a
 * guest-free account, logs in and takes a seat at a four-seat table; 5 or select says ready (or
 * takes a new seat after leaving a table, or reconnects under the same account); 0 watches a
 * running game. When the server starts the game (or resumes it, or lets watch it) it opens the
 * table (PokerCanvas), then hands it every game message, the connection tick and the chat lines,
 * and comes back here when the table is left.
 */
public final class ChatClient extends Canvas implements Runnable {
	public static final int REGISTER = 0x03000030, LOGIN = 0x03000002, MATCH = 0x03000010, READY = 0x03000013,
			LOCK = 0x03000015, CHAT = 0x83000020;
	public static final int GAME_ID = 20015;

	public CommandHandler gameState;
	public boolean inChatRoom;
	public Packet packets;
	public SeatInfo[] slots = new SeatInfo[4];
	public Session connection;
	public PokerCanvas pokerCanvas;
	public boolean inGame;
	/** Own server seat, -1 while not seated. */
	public int seat = -1;
	public boolean ready;
	/** The last game status: 1 a dropped game resumed, 2 watching. */
	public int mode;
	public String status = "";
	private String password = "";
	private GLWorld world;
	private long lastPing;
	private volatile boolean connecting;

	public ChatClient(GLWorld world) {
		this.world = world;
		for (int i = 0; i < 4; i++) {
			slots[i] = new SeatInfo();
		}
	}

	public final void start() {
		connecting = true;
		new Thread(this).start();
	}

	/** Connects, then ticks the connection every 300 ms: the table's clock, or a keep-alive. */
	public final void run() {
		setStatus("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668...");
		connection = Session.connect(world.getAppProperty("Portal-Server"), this);
		connecting = false;
		if (connection == null) {
			setStatus("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u63095\u91cd\u8bd5");
			return;
		}
		if (password.length() > 0) {
			// back after a drop: the same account, whose seat the server kept
			login();
		} else {
			Packet p = new Packet(148);
			p.writeInt(0, REGISTER);
			p.writeInt(4, 140);
			p.writeShort(16, (short) 2);
			connection.send(p, -1);
		}
		while (connection.connected) {
			long now = System.currentTimeMillis();
			if (inGame && gameState != null) {
				gameState.onTick(now);
			} else if (now - lastPing > 59000L) {
				lastPing = now;
				connection.ping();
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}
	}

	private final void setStatus(String text) {
		status = text;
		repaint();
	}

	private final byte[] utf16(String text) {
		byte[] b = new byte[text.length() * 2];
		for (int i = 0; i < text.length(); i++) {
			b[2 * i] = (byte) text.charAt(i);
			b[2 * i + 1] = (byte) (text.charAt(i) >> 8);
		}
		return b;
	}

	private final void login() {
		Packet p = new Packet(92);
		p.writeInt(0, LOGIN);
		p.writeInt(4, 84);
		p.writeInt(8, GAME_ID);
		p.writeInt(12, Session.options.chatEnabled ? 1 : 0);
		byte[] name = utf16(Session.account.name);
		p.writeBytes(20, name, Math.min(name.length, 40));
		byte[] pass = utf16(password);
		p.writeBytes(60, pass, Math.min(pass.length, 32));
		connection.send(p, -1);
	}

	/** Asks for a seat at a table of this game, or to watch a running game. */
	public final boolean match(boolean watch) {
		Packet p = new Packet(52);
		p.writeInt(0, MATCH);
		p.writeInt(4, 44);
		p.writeInt(8, watch ? 0x10000000 : 0);
		setStatus("\u6b63\u5728\u5339\u914d\u6e38\u620f...");
		return connection.send(p, -1);
	}

	public final boolean sendReady() {
		Packet p = new Packet(12);
		p.writeInt(0, READY);
		p.writeInt(4, 4);
		p.writeInt(8, 1);
		ready = connection.send(p, -1);
		setStatus("\u7b49\u5f85\u5176\u4ed6\u73a9\u5bb6...");
		return ready;
	}

	/** Joins or leaves the table's chat room; the server answers with status 11 or 12. */
	public final boolean setChatEnabled(boolean on) {
		Packet p = new Packet(20);
		p.writeInt(0, LOCK);
		p.writeInt(4, 8);
		p.writeInt(8, 1);
		p.writeInt(12, on ? 1 : 0);
		return connection != null && connection.send(p, -1);
	}

	/** Sends a chat line to the table and shows it in the own chat window. */
	public final boolean send(String message) {
		byte[] bytes = utf16(message);
		Packet p = new Packet(20 + bytes.length + 2);
		p.writeInt(0, CHAT);
		p.writeInt(4, p.data.length - 12);
		p.writeInt(8, 1);
		p.writeShort(16, (short) 20);
		p.writeShort(18, (short) bytes.length);
		p.writeBytes(20, bytes, bytes.length);
		boolean result = connection != null && connection.send(p, -1);
		if (result) {
			pokerCanvas.chatWindow.appendMessage(Session.account.name + ":" + message + "\n");
		}
		return result;
	}

	/** A seat record of the lobby (156 bytes) into the slot relative to the own seat (1). */
	private final void readSeat(Packet p, int off) {
		if (p.readByte(off + 153) == 3) {
			return; // a watcher, no player
		}
		int s = p.readByte(off + 150);
		SeatInfo info = slots[(s - seat + 5) % 4];
		info.seat = (short) s;
		info.name = p.readString(off, 40);
		info.score = p.readInt(off + 116);
	}

	public final void onPacket(int type, Packet p) {
		switch (type) {
		case 0x83000030:
			if (p.readInt(8) == 1) {
				Session.account.name = p.readString(12, 40);
				password = p.readString(92, 32);
				login();
			} else {
				setStatus(p.readString(12, 100));
			}
			break;
		case 0x83000002:
			if (p.readInt(8) == 1) {
				match(false);
			} else {
				setStatus("\u767b\u5f55\u5931\u8d25");
			}
			break;
		case 0x83000010:
			if (p.readInt(8) == 1) {
				seat = p.readShort(24);
				ready = false;
				for (int i = 0; i < 4; i++) {
					slots[i] = new SeatInfo();
					slots[i].seat = (short) ((seat + i + 3) % 4);
				}
				for (int k = 0; k < p.readShort(20); k++) {
					readSeat(p, 28 + 156 * k);
				}
				setStatus("\u5df2\u5165\u5ea7\uff0c\u63095\u5f00\u59cb");
			} else {
				setStatus("\u5339\u914d\u5931\u8d25\uff0c\u63095\u91cd\u8bd5");
			}
			break;
		case 0x83000011:
			readSeat(p, 12);
			repaint();
			break;
		case 0x83000012:
			if (!inGame) {
				String name = p.readString(12, 40);
				for (int i = 0; i < 4; i++) {
					if (name.equals(slots[i].name)) {
						slots[i].name = null;
					}
				}
				repaint();
			}
			break;
		case 0x83000014:
			if (p.readInt(12) < 3) {
				mode = p.readInt(12);
			} else if (p.readInt(12) == 3) {
				startTable(p);
			} else if (p.readInt(12) == 11) {
				inChatRoom = true;
			} else if (p.readInt(12) == 12) {
				inChatRoom = false;
			}
			break;
		case CHAT:
			onChat(p);
			break;
		default:
			if (inGame && gameState != null) {
				gameState.dispatchCommand(type, p);
			}
			break;
		}
	}

	/** Status "game start": the start block goes to the table, which is shown when it joins. */
	private final void startTable(Packet p) {
		packets = p;
		if (pokerCanvas == null) {
			pokerCanvas = new PokerCanvas(world, this);
		}
		Command2 cmd = new Command2();
		cmd.seatCount = seat + (mode == 2 ? 4 : 0);
		cmd.exitFlag = mode == 1 ? 1 : 0;
		if (pokerCanvas.joinGame(cmd)) {
			inGame = true;
			Display.getDisplay(world).setCurrent(pokerCanvas);
		} else {
			setStatus("\u542f\u52a8\u6e38\u620f\u5931\u8d25");
		}
	}

	private final void onChat(Packet p) {
		if (!inChatRoom || pokerCanvas == null || pokerCanvas.chatWindow == null) {
			return;
		}
		String msg = p.readString(p.readShort(12), p.readShort(14)) + ":" + p.readString(p.readShort(16), p.readShort(18));
		pokerCanvas.chatWindow.appendMessage(msg + "\n");
		pokerCanvas.onStateChange(1);
	}

	/** Back from the table: the seat is given up; 5 takes a new one. */
	public final void onLeaveGame() {
		inGame = false;
		seat = -1;
		ready = false;
		setStatus("\u5df2\u79bb\u5f00\u6e38\u620f\u684c\uff0c\u63095\u5339\u914d");
		Display.getDisplay(world).setCurrent(this);
	}

	public final void onConnectionLost() {
		inChatRoom = false;
		if (inGame) {
			gameState.reportConnectionLost();
		}
		if (inGame) {
			gameState.showError(0, "\u4e0e\u670d\u52a1\u5668\u5931\u53bb\u8054\u7cfb\uff0c\u6e38\u620f\u7ed3\u675f\u3002");
		}
		seat = -1;
		setStatus("\u8fde\u63a5\u4e2d\u65ad\uff0c\u63095\u91cd\u65b0\u8fde\u63a5");
	}

	protected final void keyPressed(int key) {
		if (key == KEY_NUM0 && !inGame && connection != null && connection.connected) {
			// 0 watches a running game
			match(true);
			return;
		}
		if (key != KEY_NUM5 && getGameAction(key) != FIRE) {
			return;
		}
		if (connection == null || !connection.connected) {
			if (!connecting) {
				start();
			}
		} else if (seat < 0) {
			match(false);
		} else if (!ready) {
			sendReady();
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0x66C473);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(status, 2, 2, Graphics.LEFT | Graphics.TOP);
		int h = g.getFont().getHeight();
		for (int i = 0; i < 4; i++) {
			String name = slots[i].name;
			g.drawString((i == 1 ? "* " : "  ") + (name == null ? "-" : name), 2, 2 + h * (i + 2), Graphics.LEFT | Graphics.TOP);
		}
	}
}
