/*
 * Runs the forms shown in front of the game: load builds the form for the current state, and
 * commandAction moves between states. Slow work is started on a CallbackThread with code 1, 2 or
 * 3, the same three cases onMessage handles. onMessage opens a NetMonitor only when first needed
 * and sends the request. dispatchPacket takes the reply, closes the connection, and either starts
 * the game through app.showHud or shows the next form. The options packet from the server fills
 * the choice list and later gives the number and text of the order message.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import room.GLWorld;

/**
 * The free-play notice and the purchase form in front of the game. States: 9 free plays left, 1
 * subscription check under way, 0 not subscribed, 5 choose how to order, 2 the order could not be
 * sent, 3 connection failed, -1 nothing to show (the menu).
 */
public final class SceneLoader implements javax.microedition.lcdui.CommandListener, EventHandler, NetworkListener {
	public static final int FREE_PLAYS = 3;

	private GLWorld app;
	public int state = -1;
	public Displayable view;
	public String message = "";
	private Command okCommand;
	private Command exitCommand;
	private ChoiceGroup choice;
	private Packet options;
	private NetMonitor connection;

	public SceneLoader(GLWorld app) {
		this.app = app;
	}

	/** Builds the form of the current state and shows it. */
	public final void load() {
		Form form;
		okCommand = null;
		if (state == 9) {
			form = new Form("提示");
			// The plays left are FREE_PLAYS minus playCount; for example, a playCount of 1 shows
			// 2.
			form.append("每款游戏均有" + FREE_PLAYS + "次免费试玩机会，您还有" + (FREE_PLAYS - Globals.settings.playCount)
					+ "次免费试玩机会。");
			okCommand = new Command("进入", Command.OK, 1);
		} else if (state == 1) {
			form = new Form("提示");
			form.append("正在进行身份验证…");
			// The waiting form is shown first and the check runs on its own thread; this state has
			// no OK command, so the user can only wait or exit.
			new CallbackThread(this, 1, null).start();
		} else if (state == 0) {
			form = new Form("游戏声明");
			form.append("对不起,您未订购本游戏,请选择[订购]!");
			okCommand = new Command("订购", Command.OK, 1);
		} else if (state == 5) {
			form = new Form("订购方式选择");
			form.append("请您选择订购方式。");
			choice = new ChoiceGroup(null, Choice.EXCLUSIVE);
			// The short at offset 12 is the number of entries; each entry is 356 bytes starting at
			// offset 16, and its label is the 216 bytes at 156 + 356 * i, so the second label
			// starts at 512.
			for (int i = 0; i < options.getShort(12); i++)
				choice.append(options.getText(156 + 356 * i, 216), null);
			form.append(choice);
			okCommand = new Command("购买", Command.OK, 1);
		} else if (state == 2) {
			form = new Form("发送失败");
			form.append(message);
			okCommand = new Command("订购", Command.OK, 1);
		} else {
			form = new Form("连接失败");
			form.append("连接服务器失败，请重新尝试。");
			okCommand = new Command("重连", Command.OK, 1);
		}
		exitCommand = new Command("退出", Command.EXIT, 2);
		if (okCommand != null)
			form.addCommand(okCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		view = form;
		app.display.setCurrent(form);
	}

	private void show(int next) {
		state = next;
		load();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			close();
			state = -1;
			app.restart();
		} else if (command == okCommand) {
			if (state == 9) {
				// one free play is used up
				Globals.settings.playCount++;
				Globals.settings.setPaused(true);
				state = -1;
				app.showHud();
			} else if (state == 0 || state == 2) {
				// From states 0 and 2, OK asks the server again for the ways to order.
				new CallbackThread(this, 2, null).start();
			} else if (state == 5) {
				new CallbackThread(this, 3, null).start();
			} else {
				// States 3 and -1 land here, and OK starts the subscription check over.
				show(1);
			}
		}
	}

	private boolean connect() {
		// An open connection is reused; close sets it back to null so the next call reconnects.
		if (connection != null)
			return true;
		String setting = app.getAppProperty("Portal-Server");
		String address = setting != null && setting.length() > 0 ? "socket://" + setting : GameSession.DEFAULT_SERVER;
		try {
			connection = new NetMonitor(address, this);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void close() {
		if (connection != null)
			connection.close();
		connection = null;
	}

	public final void onMessage(int what, Object payload) {
		// Code 3 sends a text message and needs no server connection.
		if (what == 3) {
			sendOrder();
			return;
		}
		if (!connect()) {
			show(3);
			return;
		}
		Packet request;
		if (what == 1) {
			// the subscription check
			request = new Packet(68);
			request.putInt(0, 0x0300003A);
			// The second int is the body length after the 8-byte header: 68 - 8 = 60 here, and 16
			// - 8 = 8 below.
			request.putInt(4, 60);
			request.putInt(8, GameSession.GAME_ID);
		} else {
			// the ways to order
			request = new Packet(16);
			request.putInt(0, 0x03000039);
			request.putInt(4, 8);
			request.putInt(8, GameSession.GAME_ID);
		}
		if (!connection.send(request, -1)) {
			close();
			show(3);
		}
	}

	/** Sends the order as a text message to the number of the chosen way. */
	private void sendOrder() {
		int i = choice.getSelectedIndex();
		// Within each 356-byte entry the order text sits at 16 (120 bytes), the number at 136 (20
		// bytes) and the label at 156 (216 bytes), and 16 + 120 + 20 + 216 = 372 = 16 + 356.
		String number = options.getString(136 + 356 * i, 20);
		String text = options.getString(16 + 356 * i, 120) + Globals.settings.account;
		try {
			MessageConnection sms = (MessageConnection) Connector.open("sms://" + number);
			TextMessage msg = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			sms.send(msg);
			sms.close();
			message = "订购信息已发送，请按照短信提示完成订购。";
			// Success and failure both end in state 2 with a different message, and OK from there
			// fetches the ways to order again.
			show(2);
		} catch (Exception e) {
			message = "信息发送失败，请稍候再试。";
			show(2);
		}
	}

	public final boolean dispatchPacket(int type, Packet packet) {
		if (type == 0x8300003A) {
			close();
			// Only a value of exactly 1 at offset 8 starts the game; any other value shows the
			// not-subscribed form.
			if (packet.getInt(8) == 1) {
				state = -1;
				app.showHud();
			} else {
				show(0);
			}
		} else if (type == 0x83000039) {
			close();
			options = packet;
			show(5);
		}
		return true;
	}

	public final void showMessage(int id, String text) {
	}

	public final void onDisconnected() {
	}

	public final void tick(long now) {
	}

	public final void showTimeout(int id, long elapsed) {
	}
}
