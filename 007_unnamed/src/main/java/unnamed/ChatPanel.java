/*
 * Chat screen for the table: an LCDUI form with one input field and send and back commands. It
 * registers itself as the session's chatPanel so that GameSession can pass incoming chat lines to
 * receive. Lines from others and lines this user sends both go through addLine, and back hands the
 * display to the canvas and reports the close to it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat room: the lines said so far and a field to say something.
 */
public final class ChatPanel implements javax.microedition.lcdui.CommandListener {
	public Form form;
	public TextField input;
	public Command sendCommand;
	public Command backCommand;
	private ChessCanvas canvas;
	private Display display;
	private GameSession session;
	private int lineCount;

	public ChatPanel(ChessCanvas canvas, Display display, GameSession session) {
		this.canvas = canvas;
		this.display = display;
		this.session = session;
		form = new Form("聊天室");
		input = new TextField("发言", "", 60, TextField.ANY);
		form.append(input);
		sendCommand = new Command("发送", Command.OK, 1);
		backCommand = new Command("返回", Command.BACK, 2);
		form.addCommand(sendCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		session.chatPanel = this;
	}

	public final void show(boolean visible) {
		if (visible) {
			display.setCurrent(form);
		} else {
			display.setCurrent(canvas);
		}
	}

	/** A line said by someone at the table. */
	public final void receive(String name, String text) {
		addLine(name, text);
		canvas.onChatEvent(1);
	}

	private void addLine(String name, String text) {
		// newest line first, under the input field; at most chatLineLimit lines are kept
		form.insert(1, new javax.microedition.lcdui.StringItem(null, name + "：" + text + "\n"));
		// lineCount counts only chat items and the input stays at index 0, so the last item is
		// always the oldest line; with a limit of 10, the eleventh line removes the first.
		if (++lineCount > GameConstants.chatLineLimit) {
			form.delete(form.size() - 1);
			--lineCount;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == sendCommand) {
			String text = input.getString();
			// sendChat returns false before the chat room is joined or when the send fails, and
			// the text then stays in the field.
			if (text.length() > 0 && session.sendChat(text)) {
				addLine(session.account, text);
				input.setString("");
			}
		} else if (command == backCommand) {
			display.setCurrent(canvas);
			canvas.onChatClosed(false);
		}
	}
}
