package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen dialog: a title, a scrolling text and one button. Closing it returns to the
 * screen it was opened over (or the one given), or reports result 31 and the id to its host.
 */
public final class MessageBox extends Canvas {
	/** The yes, no and ok buttons, 30x16 each, side by side. */
	public static Image buttonImage = null;

	public String title;
	public String text;
	public String button = "确定";
	private String[] lines = new String[0];
	public int scroll;
	public Displayable next;
	public GameHost host;
	public int id;

	public MessageBox() {
		Environment.attach(this, true);
		if (buttonImage == null) {
			try {
				buttonImage = Image.createImage("/button.png");
			} catch (Exception e) {
			}
		}
	}

	/** Shows the text; closing it shows next. */
	public final void alert(String title, String text, Displayable next) {
		open(title, text, next, null, 0, "确定");
	}

	/** Shows the text over the current screen. */
	public final void notice(String title, String text) {
		open(title, text, Globals.app.display.getCurrent(), null, 0, "确定");
	}

	/** Shows an information text over the current screen. */
	public final void info(String title, String text) {
		open(title, text, Globals.app.display.getCurrent(), null, 0, "返回");
	}

	/** Shows the text with one button; closing it reports (31, id) to host. */
	public final void showText(String title, String text, GameHost host, int id, String button, int buttons) {
		open(title, text, null, host, id, button);
	}

	private void open(String title, String text, Displayable next, GameHost host, int id, String button) {
		this.title = title;
		this.text = text;
		this.next = next == this ? null : next;
		this.host = host;
		this.id = id;
		this.button = button;
		this.scroll = 0;
		this.lines = wrap(text, 228);
		Globals.messageBox = this;
		Globals.app.display.setCurrent(this);
		repaint();
	}

	private static String[] wrap(String text, int width) {
		Vector out = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				out.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (Environment.font.stringWidth(line.toString() + c) > width) {
				out.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		out.addElement(line.toString());
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private int visibleLines() {
		return (320 - Environment.rowHeight * 2 - 8) / Environment.fontHeight;
	}

	public final void paint(Graphics g) {
		Globals.drawBackground(g);
		g.setFont(Environment.font);
		Globals.drawTitle(g, title == null ? "" : title);
		int y = Environment.rowHeight + 6;
		for (int i = scroll; i < lines.length && i < scroll + visibleLines(); i++) {
			g.drawString(lines[i], 6, y, Graphics.LEFT | Graphics.TOP);
			y += Environment.fontHeight;
		}
		Globals.drawSoftButton(g, button, 178, 320 - Environment.rowHeight, 60, Environment.rowHeight - 4);
	}

	public final void keyPressed(int keyCode) {
		int key = Globals.mapKey(keyCode);
		if (key == KeyCodes.keyUp || key == 50) {
			if (scroll > 0)
				--scroll;
			repaint();
		} else if (key == KeyCodes.keyDown || key == 56) {
			if (scroll + visibleLines() < lines.length)
				++scroll;
			repaint();
		} else if (key == -5 || key == 53 || key == -6 || key == -7) {
			Globals.keyTone(0);
			close();
		}
	}

	/** Closes the dialog: back to the screen under it, or result 31 to the host. */
	public final void close() {
		if (Globals.messageBox == this)
			Globals.messageBox = null;
		if (host != null) {
			host.onDialogResult(31, id);
		} else if (next != null) {
			Globals.app.display.setCurrent(next);
		}
	}
}
