/*
 * Login form that also registers new accounts. Login checks the account, stores it and the
 * password in the shared settings and hands over to app.startSession. Register runs on a
 * CallbackThread whose onMessage opens this form's own NetMonitor and sends the request. The reply
 * arrives in dispatchPacket, which closes that connection and shows the result, and the other
 * NetworkListener methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * The login screen: account and password, log in, or get a new account from the server
 * (register).
 */
public final class Hud extends Form implements javax.microedition.lcdui.CommandListener, EventHandler,
		NetworkListener {
	private GLWorld app;
	public TextField accountField;
	public TextField passwordField;
	public Command loginCommand = new Command("登录", Command.OK, 1);
	public Command registerCommand = new Command("注册", Command.SCREEN, 2);
	public Command backCommand = new Command("返回", Command.BACK, 3);
	private NetMonitor connection;

	public Hud(GLWorld app) {
		super("用户登录");
		this.app = app;
		accountField = new TextField("帐号", Globals.settings.account, 20, TextField.ANY);
		passwordField = new TextField("密码", Globals.settings.password, 16, TextField.PASSWORD);
		append(accountField);
		append(passwordField);
		addCommand(loginCommand);
		addCommand(registerCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void show() {
		app.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == loginCommand) {
			String account = accountField.getString().trim();
			// the account goes into 20-byte name fields of the table messages: letters and digits only
			for (int i = 0; i < account.length(); i++) {
				char c = account.charAt(i);
				if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
					account = "";
					break;
				}
			}
			// Accounts are 1 to 19 characters, one less than the 20-byte name fields, and an empty
			// password is refused.
			if (account.length() < 1 || account.length() > 19 || passwordField.getString().length() < 1) {
				new MessageBox().alert("提示", "请输入由字母或数字组成的帐号和密码。", this);
				return;
			}
			Globals.settings.account = account;
			Globals.settings.password = passwordField.getString();
			Globals.settings.setPaused(true);
			app.startSession(true, true);
		} else if (command == registerCommand) {
			new CallbackThread(this, 1, null).start();
		} else if (command == backCommand) {
			app.display.setCurrent(app.currentScreen());
		}
	}

	public final void onMessage(int what, Object payload) {
		String setting = app.getAppProperty("Portal-Server");
		// The server is chosen the same way as in GameSession: the Portal-Server property if set,
		// otherwise the default address.
		String address = setting != null && setting.length() > 0 ? "socket://" + setting : GameSession.DEFAULT_SERVER;
		try {
			connection = new NetMonitor(address, this);
		} catch (Exception e) {
			new MessageBox().alert("错误", "连接服务器失败，请稍候重试。", this);
			return;
		}
		// an account made by the server: name and password come back in the reply
		Packet register = new Packet(148);
		register.putInt(0, 0x03000030);
		register.putInt(4, 140);
		register.putShort(16, (short) 2);
		connection.send(register, -1);
	}

	public final boolean dispatchPacket(int type, Packet packet) {
		if (type == 0x83000030) {
			// The connection serves only this reply and is closed whether registration worked or
			// not.
			connection.close();
			if (packet.getInt(8) == 1) {
				// On success the account is the text at 12 (40 bytes) and the password is the text
				// at 92 (32 bytes), and both are filled into the fields for the next login; on
				// failure the 100 bytes from 12 hold the server's message.
				accountField.setString(packet.getText(12, 40));
				passwordField.setString(packet.getText(92, 32));
				new MessageBox().alert("注册成功", "您的帐号：" + packet.getText(12, 40) + "\n密码：" + packet.getText(92, 32), this);
			} else {
				new MessageBox().alert("注册失败", packet.getText(12, 100), this);
			}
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
