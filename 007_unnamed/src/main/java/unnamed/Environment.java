package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Screen metrics shared by all screens.
 */
public final class Environment {
	public static Font font = null;

	public static int fontHeight = 24;

	/**
	 * A row is the font height plus 6 px of padding.
	 */
	public static int rowHeight = Environment.fontHeight + 6;

	public static final void init() {
		font = Font.getDefaultFont();
		// rowHeight must be recomputed here because its initializer used the default 24.
		fontHeight = font.getHeight();
		rowHeight = fontHeight + 6;
	}

	public static final void attach(Canvas canvas, boolean fullScreen) {
		if (canvas != null) {
			canvas.setFullScreenMode(fullScreen);
		}
	}
}
