/*
 * Static drawing helpers and shared state for a 240x320 screen. They cover a cache of numbered
 * images from /pic/, clipped sprite blits onto graphics or altGraphics, rotated or flipped region
 * draws through Nokia DirectGraphics, filled triangles, a random range, a flag array, and the
 * dialog box that drawHud draws from GameCanvas fields. graphics and altGraphics must be set
 * before any draw, and an image must be loaded with loadImage before an index-based draw uses it.
 * Each call leaves its clip on the shared Graphics, so most draws first reset the clip to the full
 * screen or to their target rectangle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {

	static Random random;
	static Font font;
	static short counter;
	/**
	 * Slots are indexed by picture number. drawHud loads and frees slots 29..33 for the speaker
	 * name images.
	 */
	static Image images[] = new Image[38];
	static Image backImage;
	static Graphics graphics;
	static Graphics altGraphics;
	static int index;
	static int mode = 3;
	/**
	 * One byte per flag. anyFlagSet treats any value of 1 or more as set, and clearFlags zeroes
	 * this array and prevFlags.
	 */
	static byte[] flags = new byte[14];
	static byte[] prevFlags = new byte[14];
	static long stampA = -1;
	static long stampB = -1;
	static int tempRgb[] = new int[3];
	static long frameTick;
	static long startTime;
	static long endTime;
	static long elapsed;
	static String textA;
	static String textB;

	static void initRandom() {
		try {
			random = new Random();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void loadImage(int number) {
		StringBuffer sb = new StringBuffer();
		sb.append("/pic/");
		sb.append(number);
		sb.append(".png");
		try {
			// A filled slot is reused, so repeated calls cost nothing. If loading fails, the slot
			// stays null and the path is printed.
			if (images[number] == null) {
				images[number] = Image.createImage(sb.toString());
			}
		} catch (Exception e) {
			System.out.println("loadImage error! imgName = " + sb);
		}
	}

	static void drawTriangle(Graphics g, int x, int y, int dir, int color) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Resets the clip so a clip left by an earlier draw cannot cut the triangle.
		g.setClip(0, 0, 240, 320);
		// Each triangle is 6 px along its base. For dir 0 at (10,20) the base runs from x 10 to 16
		// and the apex sits at (13,14). Any other dir draws nothing.
		switch (dir) {
			case 0://upper triangle
				dg.fillTriangle(x, y, x + 3, y - 6, x + 6, y, color);
				break;
			case 1://lower triangle
				dg.fillTriangle(x, y, x + 3, y + 6, x + 6, y, color);
				break;
			case 2://left-pointing triangle
				dg.fillTriangle(x, y, x + 6, y - 3, x + 6, y + 3, color);
				break;
			case 3://right-pointing triangle
				dg.fillTriangle(x, y, x - 6, y - 3, x - 6, y + 3, color);
				break;
		}
	}

	static int randomRange(int n, int m) {
		// Swaps without a temporary: for n=7, m=3 the steps give n=10, then m=7, then n=3.
		if (n > m) {
			n += m;
			m = n - m;
			n -= m;
		}
		// The result includes both ends: randomRange(2,5) returns 2 plus a value modulo 4, which
		// is 2..5.
		return n + Math.abs(random.nextInt()) % (m - n + 1);
	}

	static void clearImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		// Drops every cached reference before the garbage collector is asked to run.
		System.gc();
	}

	/**
	 * Draws a region of the image, applying the rotation and flip flags in transform
	 **/
	static void drawTransformedImage(int dx, int dy, int sx, int sy, int sw, int sh, int transform, Image image) {
		int manipulation = 0;
		int scaledX, scaledY, scaledWidth, scaledHeight;
		int drawX, drawY, drawWidth, drawHeight;
		// DirectGraphics rotates and flips the whole image, so the source rectangle must be mapped
		// into the coordinates of the transformed image. The frame is then drawn with the whole
		// image offset so that only that region lands inside the clip.
		int rotate = rotationOf(transform);
		int imgWidth, imgHeight;
		// find the rotated coordinates on the rotated source image

		scaledX = sx;
		scaledY = sy;
		scaledWidth = sw;
		scaledHeight = sh;
		imgWidth = image.getWidth();
		imgHeight = image.getHeight();

		// adjust the source region coordinates by the rotation
		if (rotate != 0) {
			switch (rotate) {
				// default falls through to case 0 and leaves the region unchanged. rotationOf only
				// returns 0, 90, 180 or 270.
				default:

				case 0:
					break;

				case 90:
					// Example for a 100x40 image, region (10,5,20,8): it becomes (5,70,8,20) in a
					// rotated image that is 40 wide and 100 tall.
					scaledX = sy;
					scaledY = imgWidth - (sx + sw);
					scaledWidth = sh;
					scaledHeight = sw;
					int iTmp = imgWidth;
					imgWidth = imgHeight;
					imgHeight = iTmp;
					// These values match DirectGraphics ROTATE_90/180/270. The 0x2000 and 0x4000
					// below are FLIP_HORIZONTAL and FLIP_VERTICAL.
					manipulation |= 90;
					break;

				case 180:
					scaledX = imgWidth - (sx + sw);
					scaledY = imgHeight - (sy + sh);
					manipulation |= 180;
					break;

				case 270:
					scaledX = imgHeight - (sy + sh);
					scaledY = sx;
					scaledWidth = sh;
					scaledHeight = sw;
					iTmp = imgWidth;
					imgWidth = imgHeight;
					imgHeight = iTmp;
					manipulation |= 270;
					break;
			}
		}

		if (hasFlipX(transform)) {
			// imgWidth/Height are pre-rotated
			manipulation |= 0x2000;
			// Mirrors within the already swapped width, so this step must follow the rotation.
			scaledX = imgWidth - (scaledX + scaledWidth);
		}
		if (hasFlipY(transform)) {
			manipulation |= 0x4000;
			scaledY = imgHeight - (scaledY + scaledHeight);
		}

		drawX = dx;
		drawY = dy;
		drawWidth = scaledWidth;
		drawHeight = scaledHeight;

		graphics.setClip(0, 0, 240, 320);
		// Intersects the full screen with the destination rectangle in the transformed size, so
		// the offset image shows only the chosen region.
		graphics.clipRect(drawX, drawY, drawWidth, drawHeight);
		// With no transform, plain drawImage avoids DirectGraphics.
		if (manipulation == 0) {
			graphics.drawImage(image, dx - scaledX, dy - scaledY, Graphics.LEFT | Graphics.TOP);
		} else {
			DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
			dg.drawImage(image, dx - scaledX, dy - scaledY, Graphics.LEFT | Graphics.TOP, manipulation);
			dg = null;
		}
	}

	static void drawImageIndexed(int x, int y, int clipX, int clipY, int clipW, int clipH, int transform, int imgNum) {
		drawTransformedImage(x, y, clipX, clipY, clipW, clipH, transform, images[imgNum]);
	}

	static void drawSprite(byte imgIdx, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		try {
			// The clip is set outright to the destination rectangle and not intersected.
			// Exceptions, such as a null image slot, are swallowed so the frame keeps drawing.
			graphics.setClip(x, y, clipW, clipH);
			graphics.drawImage(images[imgIdx], x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
		}
	}

	static void drawSpriteAlt(byte imgIdx, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		try {
			// Same as drawSprite but targets altGraphics.
			altGraphics.setClip(x, y, clipW, clipH);
			altGraphics.drawImage(images[imgIdx], x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
		}
	}

	static void drawImageClipped(Image image, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		try {
			graphics.setClip(x, y, clipW, clipH);
			graphics.drawImage(image, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
		}
	}

	static byte flagOf(byte n) {
		return flags[n];
	}

	static boolean anyFlagSet() {
		boolean setFlag = false;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i] >= 1) {
				setFlag = true;
				break;
			}
		}
		return setFlag;
	}

	static void clearFlags() {
		for (int i = 0; i < 14; i++) {
			flags[i] = 0;
			prevFlags[i] = 0;
		}
	}

	static void drawHud() {
		//图片清空处理
		for (int i = 29; i < 34; i++) {
			if (GameCanvas.dialogSpeaker + 29 == i || (GameCanvas.dialogSpeaker == 5 && i == 29)) {
				loadImage(i);
			} else {
				images[i] = null;
			}
		}

		//若对话计时不为0，则计时进行
		if (GameCanvas.dialogDelay != 0) {
			++GameCanvas.dialogDelay;
		}

		//对话计时到达一定程度，清除对话内容
		if (GameCanvas.dialogDelay == 6) {
			// At 6 no case below matches, so nothing is drawn and the text is dropped.
			GameCanvas.dialogText = null;
		}

		int y = 259;
		//绘制游戏信息
		if (GameCanvas.dialogSpeaker == 5) {
			// For dialogSpeaker 5 the box moves up 57 px, from 259 to 202.
			y -= 57;
		} else {
			graphics.setClip(0, 0, 240, 320);
		}

		//绘制对话框
		int rowDelay = Math.abs(GameCanvas.dialogDelay);
		if (GameCanvas.dialogDelay > 0) {
			rowDelay--;
		}
		switch (Math.abs(GameCanvas.dialogDelay)) {
			case 0:
				//绘制姓名
				switch (GameCanvas.dialogSpeaker) {
					case 0:
						// Speakers 0 and 1 are anchored bottom-right and 2 to 4 bottom-left, all
						// at y 260, just above the box top at 259. Speaker 5 sits top-left at
						// (52,82).
						graphics.drawImage(images[29], 239, 260, Graphics.RIGHT | Graphics.BOTTOM);
						break;

					case 1:
						graphics.drawImage(images[30], 239, 260, Graphics.RIGHT | Graphics.BOTTOM);
						break;

					case 2:
						graphics.drawImage(images[31], 1, 260, Graphics.LEFT | Graphics.BOTTOM);
						break;

					case 3:
						graphics.drawImage(images[32], 1, 260, Graphics.LEFT | Graphics.BOTTOM);
						break;

					case 4:
						graphics.drawImage(images[33], 1, 260, Graphics.LEFT | Graphics.BOTTOM);
						break;

					case 5:
						graphics.drawImage(images[29], 52, 82, Graphics.LEFT | Graphics.TOP);
						break;
				}

				graphics.setColor(0);
				// A black box 240x60 px, with 1 px green lines at its top and bottom edges.
				graphics.fillRect(0, y, 240, 60);
				graphics.setColor(0x239c06);
				graphics.fillRect(0, y, 240, 1);
				graphics.fillRect(0, y + 60, 240, 1);

				//实现渐显
				{
					byte row = 0;
					int dds = GameCanvas.dialogIndex;
					// Typewriter reveal: dialogTimer counts the characters shown from dialogIndex.
					// It grows every other frame and is capped at 16, which is two rows of 8.
					if (GameCanvas.dialogTimer < 0x10 && GameCanvas.frameCount2 % 2 == 0) {
						GameCanvas.dialogTimer++;
					}
					// Draws up to 2 rows of up to 8 characters, 24 px apart from x 40. With
					// dialogIndex 0 and a timer of 11 on long text, row 0 shows characters 0..8
					// and row 1 shows 8..11.
					while (dds < GameCanvas.dialogText.toString().length() && row < 2) {
						// Text continues past this row, so the row ends at dds + 8 or at the
						// revealed count, whichever is smaller.
						if (dds + 8 < GameCanvas.dialogText.toString().length()) {
							int et = dds + 8 < GameCanvas.dialogIndex + GameCanvas.dialogTimer ? dds + 8 : GameCanvas.dialogIndex + GameCanvas.dialogTimer;
							if (et > dds) {
								graphics.setColor(0xffffff);
								graphics.drawString(GameCanvas.dialogText.toString().substring(dds, et), 40, y + 5 + row * 24, Graphics.LEFT | Graphics.TOP);
								//红色标出的字符
								for (int i = 0; i < GameCanvas.dialogValueCount; i++) {
									// dialogValues holds character indices to show in red. Each
									// revealed one in this row is covered by a black 20x22 cell at
									// 20 px per character and redrawn in red.
									if (GameCanvas.dialogValues[i] >= dds && GameCanvas.dialogValues[i] < et) {
										graphics.setColor(0);
										graphics.fillRect(40 + 20 * (GameCanvas.dialogValues[i] - dds), y + 6 + row * 24, 20, 22);
										graphics.setColor(0xff0000);
										graphics.drawString(GameCanvas.dialogText.toString().substring(GameCanvas.dialogValues[i], GameCanvas.dialogValues[i] + 1), 40 + 20 * (GameCanvas.dialogValues[i] - dds), y + 6 + row * 24,
												Graphics.LEFT | Graphics.TOP);
									}
								}

								dds = et;
							}
						} else {
							// Last row: it ends at the text length or at the revealed count.
							int et = GameCanvas.dialogText.toString().length() < GameCanvas.dialogIndex + GameCanvas.dialogTimer ? GameCanvas.dialogText.toString().length() : GameCanvas.dialogIndex + GameCanvas.dialogTimer;
							// If nothing new is revealed, dds stays put while row still advances,
							// so the loop ends after two rows.
							if (et > dds) {
								graphics.setColor(0xffffff);
								graphics.drawString(GameCanvas.dialogText.toString().substring(dds, et), 40, y + 5 + row * 24, Graphics.LEFT | Graphics.TOP);
								//红色标出的字符
								for (int i = 0; i < GameCanvas.dialogValueCount; i++) {
									if (GameCanvas.dialogValues[i] >= dds && GameCanvas.dialogValues[i] < et) {
										graphics.setColor(0);
										graphics.fillRect(40 + 20 * (GameCanvas.dialogValues[i] - dds), y + 6 + row * 24, 20, 22);
										graphics.setColor(0xff0000);
										graphics.drawString(GameCanvas.dialogText.toString().substring(GameCanvas.dialogValues[i], GameCanvas.dialogValues[i] + 1), 40 + 20 * (GameCanvas.dialogValues[i] - dds), y + 6 + row * 24,
												Graphics.LEFT | Graphics.TOP);
									}
								}

								dds = et;
							}

						}
						row++;
					}
				}
				break;
		//对话框收缩（高40）
			case 1:
				graphics.setColor(0);
				graphics.fillRect(0, y + 10, 240, 40);
				graphics.setColor(0x239c06);
				graphics.fillRect(0, y + 10, 240, 1);
				graphics.fillRect(0, y + 50, 240, 1);
				break;
		//对话框收缩（高20）
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, y + 20, 240, 20);
				graphics.setColor(0x239c06);
				graphics.fillRect(0, y + 20, 240, 1);
				graphics.fillRect(0, y + 40, 240, 1);
				break;
		//收缩为一条横线
			case 3:
				graphics.setColor(0x239c06);
				graphics.fillRect(0, y + 30, 240, 1);
				break;
		//横线变短
			case 4:
				graphics.setColor(0x239c06);
				graphics.fillRect(40, y + 30, 160, 1);
				break;
		//横线再变短
			case 5:
				graphics.setColor(0x239c06);
				graphics.fillRect(80, y + 30, 80, 1);
				break;
		}

	}

	static boolean hasFlipX(int i) {
		// Bit 1 of the transform requests a horizontal flip.
		if ((i & 1) != 0) {
			return true;
		}
		return false;
	}

	static boolean hasFlipY(int i) {
		// Bit 2 requests a vertical flip.
		if ((i & 2) != 0) {
			return true;
		}
		return false;
	}

	static int rotationOf(int i) {
		// Bits 4, 8 and 0x10 select 270, 180 and 90 degrees. They are checked in that order, so 4
		// wins when several are set.
		if ((i & 4) != 0) {
			return 270;
		} else if ((i & 8) != 0) {
			return 180;
		} else if ((i & 0x10) != 0) {
			return 90;
		}
		return 0;
	}
}
