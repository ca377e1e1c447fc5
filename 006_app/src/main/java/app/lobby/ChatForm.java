/*
 * A chat input screen with three commands. Send posts non-blank text through LobbyScreen.sendChat
 * and clears the field. Phrases opens LobbyScreen list 5 and keeps the form open. Back, and Send
 * after sending, close the dialog.
 */
package app.lobby;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener {

    TextField input = new TextField("输入内容", null, 100, TextField.ANY);

    public ChatForm() {
        super("聊天");
        this.append(input);
        addCommand(new Command("返回", Command.BACK, 1));
        addCommand(new Command("常用语", Command.SCREEN, 1));
        addCommand(new Command("发送", Command.OK, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        int ct = command.getCommandType();
        String text = input.getString();
        // Whitespace-only text is not sent, but OK still falls through to closeDialog.
        if (ct == Command.OK && text != null && text.trim().length() > 0) {
            LobbyScreen.sendChat(text);
            input.setString("");
        }
        // Returning here skips closeDialog, so this form stays the active dialog while the list
        // opens.
        if (ct == Command.SCREEN) {
            LobbyScreen.openList(5);
            return;
        }
        LobbyScreen.closeDialog(true);
    }
}
