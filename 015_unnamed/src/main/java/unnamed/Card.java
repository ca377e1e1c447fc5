package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A card of the two decks: code 0..103 (suit code % 52 / 13: diamonds, clubs, hearts, spades;
 * rank code % 13, 0 = "2" .. 12 = ace), 108 for an empty slot. Faces come from the sheet, 13
 * ranks across and 4 suits down. A selected card is raised; select keys flip the selection and
 * report it to the listener.
 */
public class Card extends Button {
	public static Image sheet;
	public int value = 108;
	public boolean selected;

	public Card(Canvas canvas) {
		super();
	}

	public final void init(int code, Game rect, boolean visible) {
		bounds.set(rect.x, rect.y, rect.width, rect.height);
		setValue(code);
		this.visible = visible;
	}

	/** A negative code empties the slot; an empty slot is hidden, a card shown. */
	public final void setValue(int code) {
		value = code < 0 ? 108 : code;
		visible = value != 108;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final void toggle() {
		setSelected(!selected);
		if (listener != null) {
			listener.onClick(this, 1001);
		}
	}

	public final void focus() {
		requestFocus();
	}

	public final void keyPressed(int key) {
		if ((-5 == key || 53 == key) && enabled) {
			toggle();
		}
	}

	public final void paint(Graphics g) {
		if (!visible || value == 108 || sheet == null) {
			return;
		}
		int w = sheet.getWidth() / 13;
		int h = sheet.getHeight() / 4;
		int x = bounds.x;
		int y = bounds.y - (selected ? 5 : 0);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(sheet, x - value % 13 * w, y - value % 52 / 13 * h, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
		if (isFocused()) {
			g.setColor(0xFF0000);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}
}
