/*
 * Draws a Button either from images chosen by focus and enabled state, or, when no normal image is
 * set, as a bevelled grey box with a centred label and a dotted focus ring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton
    extends Button {
  private Image normalImage;
  private Image pressedImage;
  private Image disabledImage;


  public ImageButton() {
    super();
  }

  public ImageButton(Game game) {
    super(game);
  }


  /**
   * A null normal image selects the drawn fallback in paint.
   */
  public final void setImages(Image normal, Image pressed, Image image,
                              Image disabled) {
    normalImage = normal;
    pressedImage = pressed;
    disabledImage = disabled;
  }

  public final void paint(Graphics g) {
    if (!super.visible) {
      return;
    }

    if (normalImage != null) {
      // Focus wins over disabled: a focused button with a pressed image shows it even when not
      // enabled.
      if (isFocused() && pressedImage != null) {
        g.drawImage(pressedImage, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
      }
      else {
        if (!super.enabled && disabledImage != null) {
          g.drawImage(disabledImage, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawImage(normalImage, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    else {
      // A light fill with white top and left edges and black right and bottom edges gives a raised
      // look.
      g.setColor(214, 211, 206);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

      g.setColor(255, 255, 255);
      g.drawLine(bounds.x, bounds.y,
                 bounds.x + bounds.width, bounds.y);
      g.drawLine(bounds.x, bounds.y,
                 bounds.x, bounds.y + bounds.height);

      g.setColor(0);
      g.drawLine(bounds.x + bounds.width, bounds.y,
                 bounds.x + bounds.width, bounds.y + bounds.height);
      g.drawLine(bounds.x, bounds.y + bounds.height,
                 bounds.x + bounds.width, bounds.y + bounds.height);

      if (label != null) {
        // The label is centred horizontally and set 4 pixels below the top edge.
        g.drawString(label, bounds.x + bounds.width / 2, bounds.y + 4,
                     Graphics.TOP | Graphics.HCENTER);
      }

      if (isFocused()) {
        g.setColor(0);
        g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
        // Stroke style is reset to SOLID so later drawing on the same Graphics is not dotted.
        g.setStrokeStyle(Graphics.SOLID);
      }
    }
  }
}
