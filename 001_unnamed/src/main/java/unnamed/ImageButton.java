/*
 * Button widget that paints one of its supplied images according to focus and selectable state.
 * When no normal image is set, it draws a gray raised box with centered text and a dotted focus
 * outline instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageButton extends Widget
{
	private Image normalImage;
	private Image selectedImage;
	private Image pressedImage;
	private Image disabledImage;

	public ImageButton()
	{

	}

	public ImageButton(Rect bounds)
	{
		super(bounds);
	}

	public void setImages(Image normal, Image sel, Image press, Image dis)
	{
		normalImage = normal;
		selectedImage = sel;
		pressedImage = press;
		disabledImage = dis;
	}

	public void paint(Graphics g)
	{
		if (!visible)
		{
			return;
		}

		if (normalImage != null)
		{
			// Focus is checked first, so a focused non-selectable button still shows the selected
			// image when one is given.
			if (isFocused() && selectedImage != null)
			{
				g.drawImage(selectedImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
			}
			else if (!selectable && disabledImage != null)
			{
				g.drawImage(disabledImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
				}
			else
			{
				g.drawImage(normalImage, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			// Without a normal image, a light gray fill gets white top and left edges and black
			// right and bottom edges for a raised look.
			g.setColor(214, 211, 206);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g.setColor(255, 255, 255);
			g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
			g.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + bounds.height);
			g.setColor(0);
			g.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
			g.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height);

			// 文本
			if (text != null)
			{
				g.drawString(text, bounds.x + bounds.width / 2,
								   bounds.y + 4,
						 		   Graphics.HCENTER | Graphics.TOP); 
			}

			if (isFocused())
			{
				g.setColor(0);
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
				g.setStrokeStyle(Graphics.DOTTED);
				// The dotted rectangle is inset 2 pixels on each side; the stroke is set back to
				// solid afterwards so later drawing with this Graphics is not dotted.
				g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
				g.setStrokeStyle(Graphics.SOLID);
			}
		}
	}
}
