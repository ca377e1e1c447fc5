/*
 * Static state shared by the screens (the app, a message box and the saved settings), plus helpers
 * for loading images, playing tones and drawing on a fixed 240 by 320 screen. loadResources reads
 * an image pack through readInt, and splitFrames cuts a sprite sheet into cells. The draw helpers
 * that change the clip reset it to the full screen afterwards. drawHint first calls wrapText,
 * which fills the static lineBreaks array that drawHint then reads, so the two run as a pair and
 * lineBreaks is shared by every call.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import room.GLWorld;

/**
 * Shared state and drawing helpers of all screens.
 */
public final class Globals {
	public static GLWorld app;

	public static MessageBox messageBox;

	public static SaveStore settings = new SaveStore();

	/**
	 * Start index of each wrapped line: entry 0 stays 0, and the entries from 1 hold the break
	 * positions, ending with the text length, so 20 entries cap a hint at 19 lines.
	 */
	private static int[] lineBreaks = new int[20];

	private Globals() {
	}

	/**
	 * Reads an image pack: a big-endian int count, then count pairs of int id and int byte size,
	 * then the image data in the same order. Any failure returns null.
	 */
	public static final Image[] loadResources(InputStream stream) {
		try {
			int count = readInt(stream);
			int[] sizes = new int[count];
			Image[] images = new Image[count];
			for (int i = 0; i < count; ++i) {
				// The id is read and discarded, so the images keep the pack order.
				readInt(stream);
				sizes[i] = readInt(stream);
			}
			for (int i = 0; i < count; ++i) {
				byte[] bytes = new byte[sizes[i]];
				int read = 0;
				// Reads until the record is full, because one read may return fewer bytes; end of
				// stream stops the loop.
				while (read < bytes.length) {
					int n = stream.read(bytes, read, bytes.length - read);
					if (n < 0)
						break;
					read += n;
				}
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}
			stream.close();
			System.gc();
			return images;
		} catch (Exception e) {
			System.gc();
			return null;
		}
	}

	private static int readInt(InputStream stream) throws java.io.IOException {
		// Four bytes in big-endian order, so 0, 0, 1, 2 give 258.
		return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
	}

	/**
	 * Cell [col][row] copies the width × height region at (col * width, row * height).
	 */
	public static final Image[][] splitFrames(Image source, int width, int height, int cols, int rows) {
		Image[][] images = new Image[cols][rows];
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				images[col][row] = Image.createImage(width, height);
				Graphics graphics = images[col][row].getGraphics();
				// Each cell is filled first so that areas the source leaves transparent show this
				// colour.
				graphics.setColor(6734963);
				graphics.fillRect(0, 0, width, height);
				// Shifting the source by (-col * width, -row * height) lands the wanted region at
				// the cell's origin; 16-pixel cells at col 2, row 1 draw from (32, 16).
				graphics.drawImage(source, -col * width, -row * height, Graphics.LEFT | Graphics.TOP);
			}
		}
		return images;
	}

	/**
	 * Key codes pass through: the arrow keys already arrive as KeyCodes.keyUp..keyRight.
	 */
	public static final int mapKey(int keyCode) {
		return keyCode;
	}

	/**
	 * A short click per key while sound is on.
	 */
	public static final void keyTone(int kind) {
		if (MenuScreen.soundOn) {
			try {
				// Kind 0 plays note 72 and any other kind plays 67, for 40 ms; failures are
				// ignored so that missing audio does not interrupt key handling.
				Manager.playTone(kind == 0 ? 72 : 67, 40, 60);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The move sound while sound is on.
	 */
	public static final void playSound(int kind) {
		if (MenuScreen.soundOn) {
			try {
				Manager.playTone(60 + kind, 120, 80);
			} catch (Exception e) {
			}
		}
	}

	public static final void drawBackground(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
	}

	public static final void drawTitle(Graphics graphics, String title) {
		graphics.setColor(16754007);
		graphics.fillRoundRect(0, 2, 240, Environment.rowHeight, 12, 12);
		Font previousFont = graphics.getFont();
		graphics.setFont(Font.getFont(0, 1, 0));
		graphics.setColor(7940097);
		graphics.drawString(title, 8, 5, Graphics.LEFT | Graphics.TOP);
		graphics.setFont(previousFont);
		graphics.setColor(0);
	}

	public static final void drawCheckbox(Graphics graphics, String text, boolean checked, int x, int y, int style) {
		graphics.setColor(0);
		// The 12-pixel box is centred in the row: with rowHeight 30, top is y + 8, and with
		// fontHeight 24 the label sits at y + 3.
		int top = y + (Environment.rowHeight - 13 >> 1);
		if (style == 0) {
			graphics.drawArc(x, top, 12, 12, 0, 360);
			if (checked)
				graphics.fillArc(x + 3, top + 3, 7, 7, 0, 360);
		} else {
			graphics.drawRect(x, top, 12, 12);
			if (checked) {
				graphics.drawLine(x + 2, top + 6, x + 5, top + 10);
				graphics.drawLine(x + 5, top + 10, x + 10, top + 2);
			}
		}
		graphics.drawString(text, x + 15, y + (Environment.rowHeight - Environment.fontHeight >> 1), Graphics.LEFT | Graphics.TOP);
	}

	public static final void drawSelection(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(16711680);
		graphics.drawRoundRect(x, y, width, height, 10, 10);
	}

	/**
	 * A two-tone rounded button with its label centred.
	 */
	public static final void drawSoftButton(Graphics graphics, String text, int x, int y, int width, int height) {
		graphics.setColor(15987699);
		graphics.fillRoundRect(x, y, width, height, 12, 12);
		// The upper half is repainted white through a clip, which gives the two-tone face, and the
		// clip then returns to the full screen.
		graphics.setClip(x, y, width, height >> 1);
		graphics.setColor(16777215);
		graphics.fillRoundRect(x, y, width, height, 12, 12);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(12895428);
		graphics.drawRoundRect(x, y, width - 1, height, 12, 12);
		graphics.setColor(0);
		graphics.drawString(text, x + width / 2, y + (height - Environment.fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	public static final void drawRegion(int x, int y, int width, int height, Image image, int imageX, int imageY, Graphics graphics, boolean clip) {
		if (image == null)
			return;
		if (clip) {
			graphics.setClip(x, y, width, height);
		}
		graphics.drawImage(image, x - imageX, y - imageY, Graphics.LEFT | Graphics.TOP);
		// The clip is reset to the full screen even when clip is false.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * A hint box centred on the screen, laid out in 4-pixel cells, with the OK button under the
	 * text.
	 */
	public static final void drawHint(Graphics graphics, String text, int maxWidth) {
		if (text.length() < 1) {
			return;
		}
		// Sizes are in 4-pixel cells, so a 24-pixel font gives a line height of 7 cells, or 28
		// pixels.
		int lineHeight = Environment.font.getHeight() / 4 + 1;
		int[] size = new int[]{0, 0};
		wrapText(text, size, maxWidth, lineHeight);
		// The box is size[0] + 6 cells wide and size[1] + 9 cells high; a one-line text 100 pixels
		// wide in a 24-pixel font gives 25 by 7 cells, which is a 124 by 64 box at (58, 128).
		int left = (240 - (size[0] + 6) * 4) / 2;
		int top = (320 - (size[1] + 4 + 5) * 4) / 2;
		graphics.setColor(13421772);
		graphics.fillRect(left, top, (size[0] + 6) * 4, (size[1] + 4 + 5) * 4);
		graphics.setColor(14616614);
		if (lineHeight != size[1]) {
			for (int row = 1; row < 20; ++row) {
				if (lineBreaks[row] != 0) {
					graphics.drawString(text.substring(lineBreaks[row - 1], lineBreaks[row]), left + 12, top + 8 + (row - 1) * lineHeight * 4, Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			graphics.drawString(text, left + 12, top + 8, Graphics.LEFT | Graphics.TOP);
		}
		// The OK button sits size[1] + 4 cells below the top, at 172 in the example above.
		drawRegion(105, top + (size[1] + 4) * 4, 30, 16, MessageBox.buttonImage, 60, 0, graphics, true);
		graphics.setColor(16645449);
		graphics.drawRect(104, top + (size[1] + 4) * 4 - 1, 32, 18);
		graphics.drawRect(105, top + (size[1] + 4) * 4, 30, 16);
	}

	// Fills size with the box dimensions in 4-pixel cells and records line break positions
	private static void wrapText(String text, int[] size, int maxWidth, int lineHeight) {
		int textWidth = Environment.font.stringWidth(text);
		if (textWidth > maxWidth) {
			for (int i = 0; i < 20; ++i) {
				lineBreaks[i] = 0;
			}
			size[0] = maxWidth / 4;
			size[1] = lineHeight;
			int lineWidth = 0;
			for (int pos = 0; pos < text.length(); ++pos) {
				lineWidth += Environment.font.stringWidth(text.substring(pos, pos + 1));
				// The character that overflows starts the next line, so its position is the break
				// and its width starts the new line width.
				if (lineWidth >= maxWidth) {
					size[1] = size[1] + lineHeight;
					for (int i = 1; i < 20; ++i) {
						if (lineBreaks[i] == 0) {
							lineBreaks[i] = pos;
							break;
						}
					}
					lineWidth = Environment.font.stringWidth(text.substring(pos, pos + 1));
				}
			}
			for (int i = 1; i < 20; ++i) {
				if (lineBreaks[i] == 0) {
					lineBreaks[i] = text.length();
					break;
				}
			}
		} else {
			// The width is rounded up to whole cells, so 101 pixels give 26.
			size[0] = textWidth / 4 + (textWidth % 4 != 0 ? 1 : 0);
			size[1] = lineHeight;
		}
	}
}
