package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Screen mode and the text metrics the table lays out by.
 */
public final class GraphicsUtil {
	public static Font font = null;
	public static int fontHeight = 16;

	public static final void init(Canvas canvas, boolean fullScreen) {
		if (font == null) {
			loadMetrics();
		}
		if (canvas != null) {
			canvas.setFullScreenMode(fullScreen);
		}
	}

	public static final void loadMetrics() {
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
	}
}
