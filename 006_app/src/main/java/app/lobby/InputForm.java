/*
 * A single-line text prompt that turns the entered text into a pending network request, chosen by
 * formMode 41 or 43. It then returns to the game screen.
 */
package app.lobby;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

    public TextField input;

    public int mode;

    public InputForm(String title, String hint, String message, int inputMode, int formMode) {
        super(title);
        mode = formMode;
        // Input is capped at 70 characters, and inputMode sets the TextField constraints passed in
        // by the caller.
        input = new TextField(hint, null, 70, inputMode);
        append(input);
        StringItem info = new StringItem("", message);
        append(info);
        Command cmdBack = new Command("返回", Command.BACK, 1);
        Command cmdOk = new Command("确定", Command.OK, 1);
        addCommand(cmdOk);
        addCommand(cmdBack);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (mode == 41) {
            if (command.getCommandType() == Command.OK) {
                // Builds a request such as "41&fid=<first column of the selected feature
                // item>&input=<text>". The text is appended as typed, with no encoding.
                String data = new StringBuffer().append("41&fid=").append(LobbyScreen.featureItems[LobbyScreen.selectedItem][0]).append("&input=").append(input.getString()).toString();
                BaseCanvas.getNetwork().appendPending(data);
                LobbyScreen.showWaiting();
            }
            // Back and OK both return to the game screen. Only OK queues a request and shows the
            // waiting state.
            GameMidlet.display.setCurrent(GameMidlet.gameScreen);
            LobbyScreen.repaintScreen();
        } else if (mode == 43) {
            // Back still queues a request, but an empty one, so mode 43 always answers the pending
            // prompt.
            String data = "";
            if (command.getCommandType() == Command.OK) {
                data = new StringBuffer().append("43&input=").append(input.getString()).toString();
            }
            BaseCanvas.getNetwork().appendPending(data);
            GameMidlet.display.setCurrent(GameMidlet.gameScreen);
            LobbyScreen.repaintScreen();
        }
    }
}
