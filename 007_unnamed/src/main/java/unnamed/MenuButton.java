/*
 * Draws a button from images at the top-left of its bounds: the focused image takes precedence
 * over the disabled one, which takes precedence over the normal one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from images: normal, focused and disabled.
 */
public final class MenuButton extends KeyCodes {
	private Image img;
	private Image fImg;
	private Image disImg;

	public boolean focused;
	public boolean enabled = true;

	public MenuButton(Bounds bounds) {
		super(bounds);
	}

	/**
	 * Only img, fImg and disImg are stored.
	 */
	public final void setImages(Image img, Image fImg, Image designImg, Image disImg) {
		this.img = img;
		this.fImg = fImg;
		this.disImg = disImg;
	}

	public final void draw(Graphics g) {
		if (!visible)
			return;
		// A missing image falls through to the next branch, so a focused button without fImg still
		// shows disImg or img.
		if (focused && fImg != null)
			g.drawImage(fImg, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		else if (!enabled && disImg != null)
			g.drawImage(disImg, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		else if (img != null)
			g.drawImage(img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		// The outline is drawn over the chosen image, one pixel inside the width and height of the
		// bounds.
		if (focused) {
			g.setColor(0, 0, 0);
			g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		}
	}
}
