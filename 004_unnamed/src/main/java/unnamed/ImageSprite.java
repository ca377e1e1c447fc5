/*
 * Widget that draws either from images chosen by focus and focusable state or, without a base
 * image, as a grey raised box with a centred label and a focus frame. A disabled sprite draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite
		extends Widget {
	private Image img;
	private Image fImg;
	private Image disImg;

	public ImageSprite() {
	}

	public ImageSprite(Bounds bounds) {
		super(bounds);
	}

	/**
	 * `fImg` is drawn while focused and `disImg` while not focusable; a null `img` makes `paint`
	 * draw the box instead.
	 */
	public final void setImages(Image img,Image fImg,Image designImg,Image disImg) {
		this.img = img;
		this.fImg = fImg;
		this.disImg = disImg;
	}

	public final void paint(Graphics g) {
		if (!enabled)
			return;
		if (img != null) {
			if (isFocused() && fImg != null)
				g.drawImage(fImg, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
			else if (!focusable && disImg != null)
				g.drawImage(disImg, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(img, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
			// The image path returns here, so the focus frame below is drawn only around the plain
			// box.
			return;
		} else {
			g.setColor(214,211,206);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setColor(255, 255, 255);
			// White top and left edges with black right and bottom edges give the raised look.
			g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
			g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
			g.setColor(0, 0, 0);
			g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
			g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);
			if (label != null)
				g.drawString(label, bounds.x + bounds.width / 2, bounds.y + 4, Graphics.TOP | Graphics.HCENTER);
		}
		if (isFocused()) {
			g.setColor(0, 0, 0);
			// The width - 1 and height - 1 keep the outline inside the bounds; the dotted frame
			// sits 2 pixels further in.
			g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}
}
