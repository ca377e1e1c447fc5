/*
 * Collects a name of at most three characters for a ranking entry. Any command stores that name
 * with the canvas's bestScore, resets the score to zero, clears the field and puts the game canvas
 * back on screen.
 */
package app.screen;

import Plane.PlaneMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 这个是输入姓名的地方,当记录被记录在排行榜之上
 */
public class NameForm extends Form implements CommandListener {
	// 姓名输入框
	TextField nameField;

	// 保存命令
	Command saveCommand = new Command("保存", Command.OK, 1);

	// 构造表单
	public NameForm() {
		super("恭喜您进入前五名");
		nameField = new TextField("尊姓大名", "", 3, TextField.ANY);
		addCommand(saveCommand);
		setCommandListener(this);
		append(nameField);
	}

	// 命令操作
	public void commandAction(Command command, Displayable displayable) {
		// 加入分数和记录到排名。
		PlaneMIDlet.gameCanvas.rankings.add(nameField.getString(), PlaneMIDlet.gameCanvas.bestScore);
		PlaneMIDlet.gameCanvas.bestScore = 0;
		nameField.setString("");
		Display display = Display.getDisplay(PlaneMIDlet.instance);
		display.setCurrent(PlaneMIDlet.gameCanvas);
	}
}
