/*
 * Shows a modal Form and routes its buttons. Each open variant builds a new form, remembers where
 * to return or whom to call, adds its commands and makes the form current; commandAction later
 * maps the pressed command to an option number. With a callback set, the callback receives the
 * option and id and decides the next screen; otherwise the display goes back to next. The fields
 * persist across calls on one instance, so a reused Dialog keeps an earlier callback or next.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A modal message: a title, a text and its buttons. Information returns to the screen shown
 * before it (or the given one); a question reports the chosen option and its id to the callback.
 */
public final class Dialog implements CommandListener {
	/**
	 * Option numbers handed to InputHandler.handleDialog; a custom button reports 31 instead.
	 */
	public static int otherYes = 0;
	public static int otherNo = 1;
	public static int otherOk = 2;

	public Form form;
	public Displayable next;
	public InputHandler callback;
	public int id;
	public int customOption;
	private Command okCommand;
	private Command yesCommand;
	private Command noCommand;

	private final Display display() {
		return Display.getDisplay(Session.keys);
	}

	private final void open(String title, String text) {
		form = new Form(title);
		form.append(text);
		form.setCommandListener(this);
		// Runs before setCurrent in showOk and confirm, so getCurrent still returns the screen
		// under the dialog; an explicit next or a callback takes precedence over it.
		if (next == null && callback == null) {
			next = display().getCurrent();
		}
	}

	private final void showOk(String title, String text, String label) {
		open(title, text);
		okCommand = new Command(label, Command.OK, 1);
		form.addCommand(okCommand);
		display().setCurrent(form);
	}

	public final void showInfo(String title, String text) {
		showOk(title, text, "\u786e\u5b9a");
	}

	public final void showError(String title, String text) {
		showInfo(title, text);
	}

	public final void alert(String title, String text) {
		showInfo(title, text);
	}

	public final void showWarning(String title, String text) {
		showInfo(title, text);
	}

	public final void showResult(String title, String text) {
		showInfo(title, text);
	}

	public final void showNotice(String title, String text) {
		showInfo(title, text);
	}

	public final void show(String title, String text, Displayable next) {
		this.next = next;
		showInfo(title, text);
	}

	public final void open(String title, String text, Displayable next) {
		show(title, text, next);
	}

	/** Yes/no question answered through callback.handleDialog(otherYes or otherNo, id). */
	public final void confirm(String title, String text, InputHandler callback, int id) {
		this.callback = callback;
		this.id = id;
		open(title, text);
		yesCommand = new Command("\u662f", Command.OK, 1);
		noCommand = new Command("\u5426", Command.BACK, 1);
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		display().setCurrent(form);
	}

	public final void open(String title, String text, InputHandler callback, int id) {
		confirm(title, text, callback, id);
	}

	/** Information with one button of the given label, reported as option 31 (type 1). */
	public final void showInfo(String title, String text, InputHandler callback, int id, String label, int type) {
		this.callback = callback;
		this.id = id;
		// Type 1 gives 31, any other type gives otherOk (2).
		this.customOption = type == 1 ? 31 : otherOk;
		showOk(title, text, label);
	}

	public final void commandAction(Command c, Displayable d) {
		// Yes and no map directly; another command reports customOption when it is nonzero, so a
		// plain showInfo with customOption still 0 reports otherOk.
		int option = c == yesCommand ? otherYes : c == noCommand ? otherNo : customOption != 0 ? customOption : otherOk;
		if (callback != null) {
			callback.handleDialog(option, id);
		} else if (next != null) {
			display().setCurrent(next);
		}
	}
}
