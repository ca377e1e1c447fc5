/*
 * Collects a nickname and a friend's phone number for a recommendation message, then hands the
 * outcome back to the game screen. On Send it checks both fields and shows an error alert instead
 * of leaving. On Back, or on Send with valid input, it records status, puts the game screen back
 * in its menu state and calls finishFriendForm, which reads status to decide whether to send.
 */
package trunk;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FriendForm extends Form implements CommandListener {

    private MyMIDlet midlet;
    GameScreen game;
    // The TextField for user's text
    public TextField nicknameField =
            new TextField("你的昵称：", "", 10, TextField.ANY);
    public TextField phoneField =
            new TextField("好友的手机号码：", "", 11, TextField.PHONENUMBER);
    private Command sendCommand = new Command("发送", Command.OK, 1);
    private Command backCommand = new Command("返回", Command.BACK, 1);
    public final byte STATUS_SENT = 0;
    public byte STATUS_BACK = 1;
    /**
     * Stays -1 until a command gets past validation, then becomes 0 (STATUS_SENT) or STATUS_BACK.
     */
    public byte status = -1;

    public FriendForm(MyMIDlet midlet, GameScreen game) {
        // Invoke Form's contructor
        super("推荐好友");
        this.midlet = midlet;
        this.game = game;
        // Add the text fields to the form
        append(nicknameField);
        append(phoneField);
        addCommand(sendCommand);
        addCommand(backCommand);

        // Set the listener object
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            if (isNicknameEmpty()) {
                // Showing an Alert with setCurrent returns to this form once the alert is
                // dismissed, so the user can correct the field.
                Display.getDisplay(midlet).setCurrent(new Alert("昵称为空", "请输入你的昵称", null, AlertType.ERROR));
                return;
            } else if (isPhoneInvalid()) {
                Display.getDisplay(midlet).setCurrent(new Alert("电话号码长度不够", "电话号码应为11位", null, AlertType.ERROR));
                return;
            }
        }
        // This must be set before finishFriendForm runs, because that method branches on it.
        status = (byte) (c.getCommandType() == Command.OK ? 0 : STATUS_BACK);
        game.setState((game.returnToResume ? 5 : 4));
        Display.getDisplay(midlet).setCurrent(game);
        game.finishFriendForm();
    }

    private boolean isNicknameEmpty() {
        return nicknameField.getString().trim().length() == 0;
    }

    private boolean isPhoneInvalid() {
        // Requires exactly 11 characters after trimming; the field itself accepts at most 11.
        return phoneField.getString().trim().length() != 11;
    }
}
