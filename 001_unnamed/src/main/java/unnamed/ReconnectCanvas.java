/*
 * Full-screen canvas with three roles, chosen in paint by flags in priority order: a moving
 * three-segment loading bar while active, a two-button timeout prompt once ready, and otherwise a
 * paged text dialog with soft-key buttons. The animation loop lives in onEvent code 0, started
 * through startWait on an ActionThread; it counts countdown down once per frame and at zero
 * switches from active to ready, which ends the loop. keyReleased either handles the prompt or
 * passes keys to handleKey, which pages text and maps soft keys to onCommand. The show methods
 * save the current displayable, recompute the static text geometry with setFullScreen, wrap the
 * message with layoutText, and make this canvas current; onCommand later goes back to a saved or
 * next displayable or reports to the ActionHandler with the stored resultCode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ReconnectCanvas extends Canvas implements EventHandler {
	/**
	 * Prompt shown in the reconnect box; measureText and drawReconnectBox index into it by
	 * character, so lineBreaks always refers to this string.
	 */
	private static final String RECONNECT_PROMPT = "\u8fde\u63a5\u8d85\u65f6\u3002\u662f\u5426\u9700\u8981\u9000\u51fa\u91cd\u8fde\uff1f";
	/**
	 * True while the loading animation runs; the onEvent loop exits as soon as this turns false,
	 * and paint checks it before any other mode.
	 */
	public boolean active = false;
	/**
	 * Line pitch of the prompt in quarter-pixel units, fontHeight / 4 + 1; drawReconnectBox
	 * multiplies by 4, so a font height of 16 gives 5, drawn 20 pixels apart.
	 */
	private int lineHeight;
	/**
	 * Character indices where prompt lines end, filled by measureText from slot 1; slot 0 stays 0
	 * so the first line starts at index 0, and 0 in a later slot means unused.
	 */
	private int[] lineBreaks = null;
	/**
	 * Text drawn above the loading bar; it must be non-null whenever active is true, since
	 * drawLoading calls length() on it.
	 */
	public String message = null;

	public static Image iconImage = null;

	/**
	 * Strip holding both prompt buttons: the left one at source x 0, the right one at source x 30,
	 * each 30 by 16.
	 */
	public static Image buttonImage = null;
	/**
	 * Prompt focus: true means the left button, which leaves the wait; false means the right one,
	 * which restarts it.
	 */
	private boolean leftSelected;

	/**
	 * Wrap limit for the prompt in pixels; measureText compares the font width with it and uses a
	 * quarter of it as the box width.
	 */
	private int maxTextWidth = 136;
	/**
	 * Horizontal margin of the prompt box in quarter units, so 3 gives 12 pixels per side.
	 */
	private int padding = 3;

	/**
	 * Checked and cleared by startWait, which then sends event 999 once to the given parent.
	 */
	public static boolean reconnecting = false;

	/**
	 * Receives onAction with the chosen command and resultCode; when null, the OK command falls
	 * back to a displayable instead.
	 */
	private ActionHandler listener = null;
	private int resultCode;

	// 确定界面开始
	private Displayable previousDisplayable = null;

	/**
	 * Set by showDialogFrom after saveCurrent has cleared it; when non-null, OK switches here
	 * instead of calling the listener.
	 */
	private Displayable nextDisplayable = null;

	/**
	 * Frames left before the prompt appears; onEvent takes one off per frame of about 125 ms, so
	 * 160 gives roughly 20 seconds.
	 */
	public int countdown;
	/**
	 * True while the reconnect prompt is up; keyReleased then acts only on the center key, 5, up
	 * and down.
	 */
	public boolean ready;

	/**
	 * Top-left corners of the two prompt buttons, x then y for each, rewritten on every draw of
	 * the box.
	 */
	private int[] buttonBounds = new int[] { -1, -1, -1, -1, };

	/**
	 * Position the bar restarts from; with the 240 layout it is (240 - 190) / 2 - 13 + 1 = 13.
	 */
	private int startX;
	/**
	 * X of the leading segment; the other two trail it by segmentWidth + 1 each.
	 */
	public int barPosition;
	private int barWidth;
	private int segmentWidth;
	private int barHeight;

	private StringBuffer optionText = null;
	/**
	 * Which option buttons appear: 0 the left only, 1 the right only, any other value both; modes
	 * 0 and 1 show the whole text, mode 2 splits it at the first underscore, higher modes get
	 * empty labels.
	 */
	private int optionMode;

	private String title;
	/**
	 * Message lines after wrapping; drawText draws all of them and lets the clip hide those off
	 * the current page.
	 */
	private String[] wrappedLines;

	/**
	 * One of the STATE_ constants; it picks the buttons drawn and what each soft key does.
	 */
	private int state = 2;
	/**
	 * Pixel height of all wrapped lines; handleKey pages only when it exceeds textHeight.
	 */
	private int totalHeight = 0;
	/**
	 * Y of the first wrapped line; each page step moves it by textHeight, so page n starts at
	 * textY - n * textHeight.
	 */
	private int scrollOffset = textY;
	private int nextCommand = cmdOk;
	/**
	 * One font line plus 5 pixels; declared before textY and textHeight because their static
	 * initializers read it.
	 */
	public static final int topOffset = GameUtils.fontHeight + 5;

	public static final int bottomBarHeight = GameUtils.fontHeight + 5;
	/**
	 * The text-area fields are static, so setFullScreen on any instance changes the layout for
	 * every instance.
	 */
	private static int textX = 9;
	private static int textY = 4 + topOffset;
	private static int textWidth = 217;
	private static int textHeight = 312 - topOffset - bottomBarHeight;
	/**
	 * Ceiling of wrapped lines over lines per page, set by layoutText.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private static int scrollbarWidth = 9;
	/**
	 * Selects full-screen geometry or the centered popup; each show method here sets it to true.
	 */
	private boolean fullScreen = true;
	private static int popupX = 20;
	private static int popupY = 20;
	private static int popupWidth = 240 - popupX * 2;
	private static int popupHeight = 213;
	private static int scrollbarX = 240 - scrollbarWidth - 2;
	/**
	 * Set by saveCurrent; paint draws the dialog only while this is true and neither other mode is
	 * on.
	 */
	private boolean showing = false;

	/**
	 * These ids are also passed as they stand to ActionHandler.onAction.
	 */
	public static int cmdYes = 0;
	public static int cmdNo = 1;

	public static int cmdOk = 2;

	private static final int CMD_EXIT = 3;
	private static final int CMD_OPTION_LEFT = 30;
	private static final int CMD_OPTION_RIGHT = 31;
	private static final int STATE_CHOICE = 0;
	private static final int STATE_YESNO = 1;
	private static final int STATE_OK = 2;
	private static final int STATE_EXIT = 3;

	public ReconnectCanvas() {

		GameUtils.setFullScreen(this, true);
		if (this.lineBreaks == null) {
			this.lineBreaks = new int[4];
			this.lineHeight = GameUtils.fontHeight / 4 + 1;
		}
		initLayout();
		showing = false;
	}

	/**
	 * The switch is on the literal 240, so only that case runs: a 190-pixel bar of 13-pixel
	 * segments, 20 pixels high, keeping maxTextWidth 136 and padding 3.
	 */
	private void initLayout() {
		try {
			switch (240) {
				case 240: {
					barWidth = 190;
					segmentWidth = 13;
					barHeight = 20;
					break;
				}
				case 208: {
					barWidth = 150;
					segmentWidth = 8;
					barHeight = 12;
					break;
				}
				case 176: {
					barWidth = 140;
					segmentWidth = 8;
					barHeight = 12;
					break;
				}
				case 128: {
					barWidth = 100;
					segmentWidth = 6;
					barHeight = 8;
					maxTextWidth = 120;
					padding = 1;
					break;
				}
				default: {
					break;
				}
			}
			// One segment left of the bar edge plus one pixel, so the first step of segmentWidth -
			// 1 lands on the edge: 13 + 12 = 25 = (240 - 190) / 2.
			startX = (240 - barWidth) / 2 - segmentWidth + 1;
		} catch (Exception e) {
		}
	}

	/**
	 * Paints the whole screen black, the message above the bar, then the outline and three moving
	 * segments; with barHeight 20 the bar top is (320 - 20 - 10) / 2 = 145.
	 */
	private void drawLoading(Graphics g) {
		if (ReconnectCanvas.this.active) {
			// 绘制背景
			g.setColor(0x00000000);
			g.fillRect(0, 0, 240, 320);

			// 绘制文字
			if (message.length() > 0) {
				g.setColor(0x00ffffff);
				// A message as wide as the screen is cut at half its character count into two
				// lines, each centered as if half the full width.
				if (GameUtils.font.stringWidth(message) >= 240) {
					int br = message.length() / 2;
					g.drawString(message.substring(0, br),
							(240 - GameUtils.font.stringWidth(message) / 2) / 2,
							((320 - barHeight - 10) / 2 - 6) - 2 * GameUtils.fontHeight,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(message.substring(br),
							(240 - GameUtils.font.stringWidth(message) / 2) / 2,
							((320 - barHeight - 10) / 2 - 4) - GameUtils.fontHeight,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(message, (240 - GameUtils.font.stringWidth(message)) / 2,
							((320 - barHeight - 10) / 2 - 4) - GameUtils.fontHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			// 绘制边框
			if (this.active) {
				g.setColor(12435133);
				g.drawRoundRect((240 - barWidth) / 2,
						(320 - barHeight - 10) / 2, barWidth, barHeight + 3, 6, 6);
				g.drawRoundRect((240 - barWidth) / 2 - 1,
						(320 - barHeight - 10) / 2 - 1, barWidth + 2, barHeight + 5, 6, 6);
				// 设置workarea
				g.setClip((240 - barWidth) / 2 + 2,
						(320 - barHeight - 10) / 2 - 1, barWidth - 2, barHeight + 4);
				// Segment i is drawn 14 pixels further left (segmentWidth + 1); the clip set above
				// hides the parts outside the bar.
				for (int i = 0; i < 3; i++) {
					// 绘制背景
					g.setColor(2702550);
					g.fillRoundRect(barPosition - i * (segmentWidth + 1),
							(320 - barHeight - 10) / 2 + 1, segmentWidth, barHeight + 2, 3, 3);
					// 绘制图标
					g.setColor(5930495);
					// Stripe offsets follow barHeight 8, 12 or anything else; with height 20 the
					// dark stripes start 3 and 13 pixels below the inner top and the bright middle
					// one 7.
					g.fillRect(barPosition - i * (segmentWidth + 1),
							(320 - barHeight - 10) / 2 + 1
									+ (barHeight == 8 ? 1 : (barHeight == 12 ? 2 : 3)),
							segmentWidth, (barHeight < 18 ? 2 : 4));
					g.fillRect(barPosition - i * (segmentWidth + 1),
							(320 - barHeight - 10) / 2 + 1
									+ (barHeight == 8 ? 5 : (barHeight == 12 ? 8 : 13)),
							segmentWidth, (barHeight < 18 ? 2 : 4));
					// 绘制亮边
					g.setColor(9217791);
					g.fillRect(barPosition - i * (segmentWidth + 1),
							(320 - barHeight - 10) / 2 + 1
									+ (barHeight == 8 ? 3 : (barHeight == 12 ? 4 : 7)),
							segmentWidth, (barHeight == 8 ? 2 : (barHeight == 12 ? 4 : 6)));
				}
				// 重置workarea
				g.setClip(0, 0, 240, 320);
			}
		}
	}

	/**
	 * Checked in order active, ready, showing, so the loading bar hides the prompt and both hide
	 * the dialog.
	 */
	public void paint(Graphics g) {
		if (ReconnectCanvas.this.active) {
			drawLoading(g);
		} else if (ReconnectCanvas.this.ready) {
			drawReconnectBox(g);
		} else if (this.showing) {
			drawBackground(g);
			drawButtons(g);
			drawText(g);
			// The scrollbar divides by pageCount, so it is drawn only with two or more pages.
			if (pageCount > 1)
				drawScrollBar(g);
		}
	}

	/**
	 * White track at scrollbarX the height of the text area, a grey thumb one page long at the
	 * current page, and grey end squares with black arrows; with textHeight 272 and 2 pages, page
	 * 1's thumb sits at textY + 136, 136 high.
	 */
	private void drawScrollBar(Graphics g) {

		g.setColor(255, 255, 255);
		g.fillRect(scrollbarX, textY, scrollbarWidth, textHeight);

		g.setColor(212, 208, 200);
		g.fillRect(scrollbarX, textY + pageIndex * textHeight / pageCount, scrollbarWidth, textHeight / pageCount);

		g.fillRect(scrollbarX, textY, scrollbarWidth, scrollbarWidth);
		g.setColor(0, 0, 0);
		g.fillTriangle(scrollbarX, textY + (scrollbarWidth * 3) / 4, scrollbarX + scrollbarWidth / 2,
				textY + scrollbarWidth / 4, scrollbarX + scrollbarWidth, textY + (scrollbarWidth * 3) / 4);

		g.setColor(212, 208, 200);
		g.fillRect(scrollbarX, textY + textHeight - scrollbarWidth, scrollbarWidth, scrollbarWidth);
		g.setColor(0, 0, 0);
		g.fillTriangle(scrollbarX, textY + textHeight - (scrollbarWidth * 3) / 4, scrollbarX + scrollbarWidth / 2,
				textY + textHeight - scrollbarWidth / 4, scrollbarX + scrollbarWidth,
				textY + textHeight - (scrollbarWidth * 3) / 4);
	}

	/**
	 * Only with a parent and the flag set is the flag cleared and event 999 sent; then this canvas
	 * and code 0 go to a new ActionThread, and onEvent's case 0 holds the animation loop.
	 */
	public void startWait(long interval, EventHandler parent) {
		if (parent != null) {
			if (ReconnectCanvas.reconnecting) {
				ReconnectCanvas.reconnecting = false;
				parent.onEvent(999, null);
			}
		}
		new ActionThread(this, 0, null).start();
	}

	public void keyReleased(int keyCode) {
		if ((keyCode == -5) || (keyCode == '5')) {
			if (ReconnectCanvas.this.ready) {
				ReconnectCanvas.this.ready = false;
				// Left button: stop the animation, turn the probe off and return to the world's
				// current displayable.
				if (ReconnectCanvas.this.leftSelected) {
					ReconnectCanvas.this.active = false;
					this.hideOverlay();
					UiHelper.world.display.setCurrent(UiHelper.world.currentDisplayable());
				} else {
					// 时间到或点击的是重连按钮
					ReconnectCanvas.this.countdown = 160;
					ReconnectCanvas.this.active = true;
					ReconnectCanvas.this.repaint();
					ReconnectCanvas.this.serviceRepaints();
					startWait(100, null);
				}
			}
		} else if (((keyCode == Widget.KEY_UP) || (keyCode == Widget.KEY_DOWN)) && ReconnectCanvas.this.ready) {
			this.leftSelected = !this.leftSelected;// 左右按键焦点切换
			this.repaint();
			this.serviceRepaints();
		} else {
			if (!ReconnectCanvas.this.active && !ReconnectCanvas.this.ready) {
				UiHelper.playSound(1);
				handleKey(keyCode);
			}
		}
	}

	/**
	 * Touches the probe only when the world has a game.
	 */
	private void hideOverlay() {
		if (UiHelper.world.game != null) {
			UiHelper.probe.setActive(false);
		}
	}

	/**
	 * saveCurrent must come first: it records the displayable to return to and clears
	 * nextDisplayable; setFullScreen must precede layoutText, which wraps to the area it computes.
	 */
	public void showDialog(String title, String message) {
		this.saveCurrent();
		this.setFullScreen(true);
		this.title = title;
		layoutText(message);
		this.state = STATE_OK;
		nextCommand = cmdOk;
		listener = null;
		UiHelper.world.display.setCurrent(this);
	}

	/**
	 * Same as presentDialog in full-screen geometry, with surrounding whitespace trimmed from the
	 * message.
	 */
	public void showNotice(String title, String message) {
		this.setFullScreen(true);
		this.presentDialog(title, message.trim());
	}

	/**
	 * Sets no geometry itself, so callers call setFullScreen first; it nulls the listener, so OK
	 * later returns to the saved displayable.
	 */
	private void presentDialog(String title, String message) {
		this.saveCurrent();
		this.title = title;
		layoutText(message);
		this.state = STATE_OK;
		nextCommand = cmdOk;
		listener = null;
		UiHelper.world.display.setCurrent(this);
	}

	/**
	 * nextDisplayable is set after showDialog because saveCurrent inside it resets the field to
	 * null.
	 */
	public void showDialogFrom(String title, String message, Displayable last) {
		this.showDialog(title, message);
		nextDisplayable = last;
	}

	/**
	 * listener and resultCode are set after presentDialog, which nulls the listener; with them
	 * set, OK reports cmdOk instead of going back.
	 */
	public void showChoice(String title, String message, ActionHandler listener, int resultCode) {
		this.setFullScreen(true);
		this.presentDialog(title, message);
		this.listener = listener;
		this.resultCode = resultCode;
	}

	/**
	 * Key -6 sends cmdYes and -7 sends cmdNo to the listener; neither switches the display itself.
	 */
	public void showYesNo(String title, String message, ActionHandler listener, int resultCode) {
		saveCurrent();
		setFullScreen(true);
		this.title = title;
		this.layoutText(message);
		state = STATE_YESNO;
		nextCommand = cmdYes;
		this.listener = listener;
		this.resultCode = resultCode;
		UiHelper.world.display.setCurrent(this);
	}

	public void showOk(String title, String message, ActionHandler listener, int resultCode) {
		saveCurrent();
		setFullScreen(true);
		this.title = title;
		layoutText(message);
		state = STATE_OK;
		nextCommand = cmdOk;
		this.listener = listener;
		this.resultCode = resultCode;
		UiHelper.world.display.setCurrent(this);
	}

	/**
	 * Reuses one StringBuffer for the labels, emptying it before appending items; focus becomes
	 * optionMode.
	 */
	public void showOptions(String title, String message, ActionHandler listener, int resultCode, String items,
			int focus) {
		saveCurrent();
		setFullScreen(true);
		this.title = title;
		layoutText(message);
		if (optionText == null) {
			optionText = new StringBuffer();
		} else {
			if (optionText.length() > 0) {
				optionText.delete(0, optionText.length());
			}
		}
		optionText.append(items);
		state = STATE_CHOICE;
		nextCommand = CMD_OPTION_LEFT;
		this.listener = listener;
		this.resultCode = resultCode;
		optionMode = focus;
		UiHelper.world.display.setCurrent(this);
	}

	/**
	 * Called by every show method; setting showing keeps the dialog drawn once the canvas becomes
	 * current.
	 */
	private void saveCurrent() {
		previousDisplayable = UiHelper.world.display.getCurrent();
		nextDisplayable = null;
		this.showing = true;
	}

	/**
	 * Sizes the box in quarter units and multiplies by 4: a one-line prompt 100 pixels wide gives
	 * 25 from measureText, so the box is (25 + 6) * 4 = 124 wide and starts at x 58.
	 */
	private void drawReconnectBox(Graphics g) {
		if (RECONNECT_PROMPT.length() < 1) {
			return;
		}
		int[] strWH = new int[] { 0, 0 };
		measureText(GameUtils.font.stringWidth(RECONNECT_PROMPT), strWH);
		int xSpan = (strWH[0] + padding * 2) * 4;
		int ySpan = (strWH[1] + 4 + 5) * 4;
		// 绘制背景
		int xBegin = (240 - xSpan) / 2;
		int yBegin = (320 - ySpan) / 2;
		g.setColor(0x00CCCCCC);
		g.fillRect(xBegin, yBegin, xSpan, ySpan);

		// 绘制文字
		g.setColor(0x00DF0826);
		// wh[1] grows past lineHeight only when measureText wrapped, so a different value means
		// drawing each segment between consecutive breaks, one pitch apart.
		if (this.lineHeight != strWH[1]) {
			for (int i = 1; i < this.lineBreaks.length; i++) {
				if (this.lineBreaks[i] != 0) {
					g.drawString(RECONNECT_PROMPT.substring(this.lineBreaks[i - 1], this.lineBreaks[i]), xBegin + padding * 4,
							yBegin + 8 + ((i - 1) * this.lineHeight) * 4, 20);
				}
			}
		} else {
			g.drawString(RECONNECT_PROMPT, xBegin + padding * 4, yBegin + 8, 20);
		}

		// 绘制选项
		// 是
		UiHelper.drawImageClipped(xBegin + padding * 4, yBegin + (strWH[1] + 4) * 4, 30, 16, ReconnectCanvas.buttonImage,
				0, 0, g, true);
		// The left button sits 12 pixels inside the box's left edge; the right one ends 12 pixels
		// inside the right edge, at (strWH[0] + padding) * 4 from xBegin.
		this.buttonBounds[0] = xBegin + padding * 4;
		this.buttonBounds[1] = yBegin + (strWH[1] + 4) * 4;
		// 否
		UiHelper.drawImageClipped(xBegin + (strWH[0] + padding) * 4 - 30, yBegin + (strWH[1] + 4) * 4, 30, 16,
				ReconnectCanvas.buttonImage, 30, 0, g, true);
		this.buttonBounds[2] = xBegin + (strWH[0] + padding) * 4 - 30;
		this.buttonBounds[3] = yBegin + (strWH[1] + 4) * 4;

		// 焦点
		g.setColor(0x00FDFD49);
		// Focus is two nested rectangles, 32 by 18 and 30 by 16, around the selected button.
		if (leftSelected) {
			g.drawRect(xBegin + padding * 4 - 1, yBegin + (strWH[1] + 4) * 4 - 1, 32, 18);
			g.drawRect(xBegin + padding * 4, yBegin + (strWH[1] + 4) * 4, 30, 16);
		} else {
			g.drawRect(xBegin + (strWH[0] + padding) * 4 - 30 - 1, yBegin + (strWH[1] + 4) * 4 - 1, 32, 18);
			g.drawRect(xBegin + (strWH[0] + padding) * 4 - 30, yBegin + (strWH[1] + 4) * 4, 30, 16);
		}
	}

	/**
	 * Returns the box size in quarter units, width in wh[0] and height in wh[1]; a prompt within
	 * maxTextWidth stays one line, while a wider one takes 136 / 4 = 34 and wraps.
	 */
	private void measureText(int totalWidth, int[] wh) {
		if (totalWidth > this.maxTextWidth) {
			for (int i = 0; i < this.lineBreaks.length; i++) {
				this.lineBreaks[i] = 0;
			}
			wh[0] = this.maxTextWidth >> 2;
			wh[1] = this.lineHeight;
			int lineMaxWidth = 0;
			int tempLineWidth = 0;
			int wCnt = 0;
			int remainingWidth = 0;
			// Sums character widths; when the sum reaches maxTextWidth, that character's index
			// goes into the first free slot from 1, a pitch is added to the height and the sum
			// restarts at zero.
			for (int total = 0; total < RECONNECT_PROMPT.length(); total++) {

				if (remainingWidth == 0)
					wCnt += GameUtils.font.stringWidth(RECONNECT_PROMPT.substring(total, (total + 1)));
				else {
					wCnt += remainingWidth;
					remainingWidth = 0;
				}
				if (wCnt >= this.maxTextWidth) {

					wh[1] += this.lineHeight;
					for (int i = 1; i < 20; i++) {
						if (this.lineBreaks[i] == 0) {
							this.lineBreaks[i] = (remainingWidth == 0) ? total : tempLineWidth;
							break;
						}
					}
					tempLineWidth = 0;
					wCnt = remainingWidth;
					remainingWidth = 0;
				}
			}
			// The prompt length goes into the next free slot so the last segment runs to the end.
			for (int i = 1; i < 20; i++) {
				if (this.lineBreaks[i] == 0) {
					this.lineBreaks[i] = RECONNECT_PROMPT.length();
					break;
				}
			}
		} else {
			// Rounds up to whole quarters: 100 gives 25, 101 gives 26.
			int rightWidth = totalWidth >> 2;
			if (totalWidth % 4 != 0) {
				rightWidth++;
				int scaledWidth = rightWidth * 5;
			}
			wh[0] = rightWidth;
			wh[1] = this.lineHeight;
		}
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	/**
	 * Pages are the ceiling of lines over lines per page: 25 lines at 17 per page give 2. An empty
	 * message still yields one empty line and one page.
	 */
	private void layoutText(String message) {
		// 计算文本 滚动
		int wrapWidth = textWidth / GameUtils.fontHeight * GameUtils.fontHeight;
		wrappedLines = wrapText(message, GameUtils.font, wrapWidth, wrapWidth);
		totalHeight = wrappedLines.length * GameUtils.fontHeight;
		if (wrappedLines.length % (textHeight / GameUtils.font.getHeight()) == 0) {
			pageCount = wrappedLines.length / (textHeight / GameUtils.font.getHeight());
		} else {
			pageCount = (wrappedLines.length / (textHeight / GameUtils.font.getHeight())) + 1;
		}
	}

	/**
	 * OK goes to nextDisplayable first, then the listener, and only with neither to the saved
	 * displayable; yes, no and option commands need a non-null listener.
	 */
	public void onCommand(int id) {
		if (id == cmdYes) {
			listener.onAction(cmdYes, resultCode);
		} else if (id == cmdNo) {
			listener.onAction(cmdNo, resultCode);
		} else if (id == cmdOk) {
			if ((listener == null) && (nextDisplayable == null)) {
				UiHelper.world.display.setCurrent(previousDisplayable);
			} else if (nextDisplayable != null) {
				UiHelper.world.display.setCurrent(nextDisplayable);

			} else {
				listener.onAction(cmdOk, resultCode);
			}
		} else if (id == CMD_EXIT) {
			UiHelper.world.exitApp();
		} else if (id == CMD_OPTION_LEFT) {
			listener.onAction(CMD_OPTION_LEFT, resultCode);
		} else if (id == CMD_OPTION_RIGHT) {
			listener.onAction(CMD_OPTION_RIGHT, resultCode);
		}
	}

	/**
	 * A null title gets a fixed default; anchor 1 | 16 is HCENTER | TOP.
	 */
	private void drawTitledBox(int x, int y, int width, int height, int titleHeight, String title, Graphics g) {
		if (title == null) {
			title = "提示";
		}
		g.setColor(7169368);

		g.drawRoundRect(x, y, width, height, 10, 10);
		g.setColor(7940097);
		g.drawString(title, x + width / 2, y + 5, 1 | 16);

	}

	/**
	 * Here right holds the button's top y and bottom its left x. Full-screen buttons sit at y 320
	 * - bottomBarHeight + 2, left ones at x 2, the rest at 240 - 60 - 2 = 178; a lone popup button
	 * is centered at 20 + (200 - 60) / 2 = 90.
	 */
	private void drawButton(Graphics g, int id) {
		int left = 0;
		int right = 0;
		int bottom = 0;
		int top = 0;
		int buttonWidth = 60;
		int buttonHeight = GameUtils.fontHeight + 2;

		right = (fullScreen) ? 320 - bottomBarHeight + 2 : popupY + popupHeight - bottomBarHeight + 12;
		bottom = (fullScreen) ? 240 - buttonWidth - 2 : popupX + (popupWidth - buttonWidth) / 2;
		String label = "";
		if (id == cmdYes) {
			bottom = (fullScreen) ? 2 : popupX + 2;
			label = ("\u662f");
		} else if (id == cmdNo) {
			bottom = (fullScreen) ? 240 - buttonWidth - 2 : popupX + popupWidth - buttonWidth - 2;
			label = ("\u5426");
		} else if (id == cmdOk) {
			label = ("\u786e\u5b9a");
		} else if (id == CMD_EXIT) {
			label = ("\u9000\u51fa");
		} else if (id == CMD_OPTION_LEFT) {
			bottom = (fullScreen) ? 2 : popupX + 2;
			if (optionMode < 2) {
				label = optionText.toString();
			} else if (optionMode == 2) {
				// "A_B" gives A on the left button and B on the right.
				label = optionText.toString().substring(0, optionText.toString().indexOf("_"));
			}
		} else if (id == CMD_OPTION_RIGHT) {
			bottom = (fullScreen) ? 240 - buttonWidth - 2 : popupX + popupWidth - buttonWidth - 2;
			if (optionMode < 2) {
				label = optionText.toString();
			} else if (optionMode == 2) {
				label = optionText.toString().substring(optionText.toString().indexOf("_") + 1);
			}
		}

		int hGap = 8;
		int arcWidth = 12;
		g.setColor(0x00f3f3f3);
		g.fillRoundRect(bottom, right, buttonWidth, buttonHeight, arcWidth, arcWidth);
		// Fills light grey, then repaints only the top half white under a clip for a two-tone
		// face; the full-screen clip is restored before the label.
		g.setClip(bottom, right, buttonWidth, buttonHeight >> 1);

		g.setColor(0x00ffffff);
		g.fillRoundRect(bottom, right, buttonWidth, buttonHeight, arcWidth, arcWidth);
		g.setClip(bottom, right, 240, 320);

		g.setColor(12895428);
		g.drawRoundRect(bottom, right, buttonWidth, buttonHeight, arcWidth, arcWidth);

		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		// (buttonHeight - fontHeight) >> 1 is 1, so the label's top sits one pixel below the
		// button top.
		g.drawString(label, bottom + buttonWidth / 2,
				right + ((buttonHeight - GameUtils.fontHeight) >> 1) + 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Key -1 moves a page back and -2 forward, only when text is taller than the area, returning
	 * without repaint at the first or last page. Keys -6 and -7 map to the state's left and right
	 * commands; -5 handles popup OK and exit.
	 */
	private void handleKey(int keyCode) {
		if (totalHeight > textHeight) {
			if (-1 == keyCode) {
				if (pageIndex == 0)
					return;
				scrollOffset += textHeight;
				pageIndex--;
			}

			if (-2 == keyCode) {
				if (pageIndex == pageCount - 1)
					return;
				scrollOffset -= textHeight;
				pageIndex++;
			}
		}
		if (-6 == keyCode) {
			if (state == STATE_YESNO) {
				nextCommand = cmdYes;
				onCommand(nextCommand);
			} else if (state == STATE_CHOICE) {
				nextCommand = CMD_OPTION_LEFT;
				onCommand(nextCommand);
			}
		} else if (-7 == keyCode) {
			if (state == STATE_YESNO) {
				nextCommand = cmdNo;
				onCommand(nextCommand);
			} else if (state == STATE_OK && fullScreen) {
				nextCommand = cmdOk;
				onCommand(nextCommand);
			} else if (state == STATE_CHOICE) {
				nextCommand = CMD_OPTION_RIGHT;
				onCommand(nextCommand);
			}
		} else if (-5 == keyCode) {
			if (state == STATE_OK && !fullScreen) {
				nextCommand = cmdOk;
				onCommand(nextCommand);
			} else if (state == STATE_EXIT) {
				// 退出
				nextCommand = CMD_EXIT;
				onCommand(nextCommand);
			}
		}
		// 绘制焦点
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * Fills a background 20 pixels taller than height, then places 19 by 19 cells at a 21-pixel
	 * pitch, alternating outlined and filled, with even rows starting outlined; at most 20 rows
	 * and columns.
	 */
	public void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
		// 绘制棋盘
		// 背景色
		g.setColor(0x00F8F8D3);
		g.fillRect(x, y, width, height + 20);

		// 棋盘色
		g.setColor(0x00C7E9CE);
		int stepX = x;
		int stepY = y;
		boolean isEven = true;
		for (int i = 0; i < 20; i++) {
			if (stepY > y + height)
				break;
			stepX = x;
			isEven = (i % 2) == 0;
			for (int j = 0; j < 20 && stepX <= x + width; j++) {
				// 每个位置的棋格
				if (isEven) {
					g.drawRect(stepX, stepY, 19, 19);
					stepX += 21;
					if (stepX > x + width)
						break;
					isEven = false;
				} else {
					g.fillRect(stepX, stepY, 19, 19);
					stepX += 21;
					isEven = true;
				}
			}
			stepY += 21;
		}
	}

	/**
	 * Full screen draws the shared background, an empty title bar and the outline over the whole
	 * screen; the popup draws the checkerboard and outline at the popup rectangle.
	 */
	private void drawBackground(Graphics g) {
		g.setFont(GameUtils.font);
		if (fullScreen) {

			UiHelper.drawBackground(g);

			UiHelper.drawTitleBar(g, "");

			drawTitledBox(0, 0, 240, 320, 4, title, g);
		} else {
			drawCheckerboard(g, popupX, popupY, popupWidth, popupHeight);
			drawTitledBox(popupX, popupY, popupWidth, popupHeight, 4, title, g);
		}
	}

	private void drawButtons(Graphics g) {
		// 绘制按钮
		if (state == STATE_OK) {
			drawButton(g, cmdOk);
		} else if (state == STATE_YESNO) {
			drawButton(g, cmdYes);
			drawButton(g, cmdNo);
		} else if (state == STATE_EXIT) {
			drawButton(g, CMD_EXIT);
		} else if (state == STATE_CHOICE) {
			switch (optionMode) {
				case 0: {
					drawButton(g, CMD_OPTION_LEFT);
					break;
				}
				case 1: {
					drawButton(g, CMD_OPTION_RIGHT);
					break;
				}
				default: {
					drawButton(g, CMD_OPTION_LEFT);
					drawButton(g, CMD_OPTION_RIGHT);
					break;
				}
			}

		}
	}

	/**
	 * Draws every line from scrollOffset down, one fontHeight apart, clipped to the text area plus
	 * 20 pixels of width, so only the current page shows; the caller's clip is restored after.
	 */
	private void drawText(Graphics g) {
		int x = textX;
		int y = scrollOffset;
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		// 绘制滚动文字
		g.setClip(textX, textY, textWidth + 20, textHeight);
		if (wrappedLines == null)
			return;
		for (int i = 0; i < wrappedLines.length; i++) {
			g.drawString(wrappedLines[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += GameUtils.fontHeight;
		}
		g.setClip(cX, cY, cW, cH);
	}

	/**
	 * Recomputes the static text area in whole font heights and returns to page 0. With fontHeight
	 * 12, 220 becomes 18 * 12 + 3 = 219, whose right edge 228 is within 4 of scrollbarX 229, so
	 * one column is dropped to 207.
	 */
	private void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		if (this.fullScreen) {
			textX = 9;
			textY = 4 + topOffset;
			textWidth = 240 - textX - scrollbarWidth - 2;
			textWidth = (textWidth / GameUtils.fontHeight) * GameUtils.fontHeight + 3;
			if (Math.abs((textX + textWidth - scrollbarX)) < 4) {
				textWidth = ((textWidth / GameUtils.fontHeight) - 1) * GameUtils.fontHeight + 3;
			}
			// With fontHeight 16 this is 320 - 2 * 21 = 278, rounded down to 272, 17 lines.
			textHeight = 320 - topOffset - bottomBarHeight;
			textHeight = (textHeight / GameUtils.fontHeight) * GameUtils.fontHeight;
			scrollOffset = textY;
			pageIndex = 0;
		} else {
			// Popup text starts 15 pixels in and ends 30 pixels above the popup bottom, leaving
			// room for the button.
			textX = popupX + 15;
			textY = popupY + 5 + topOffset;
			textWidth = popupWidth - 30;
			textWidth = (textWidth / GameUtils.fontHeight) * GameUtils.fontHeight + 3;
			textHeight = popupHeight - 30 - 5 - topOffset;
			textHeight = (textHeight / GameUtils.fontHeight) * GameUtils.fontHeight;
			scrollOffset = textY;
			pageIndex = 0;
		}
	}

	/**
	 * Keeps empty pieces: "a\n\nb" gives a, empty, b and "a\n" gives a and an empty string;
	 * without a delimiter the result holds str alone.
	 */
	public static String[] splitString(String str, char delimiter) {
		char[] chars = str.toCharArray();
		int strStart = 0;

		Vector<String> strv = null;

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == delimiter) {
				if (strv == null) {
					strv = new Vector<String>();
				}
				strv.addElement(new String(chars, strStart, i - strStart));
				strStart = i + 1;
			}
		}
		if (strv == null) {
			String[] retval = new String[1];
			retval[0] = str;
			return retval;
		}
		strv.addElement(new String(chars, strStart, chars.length - strStart));
		String[] retval = new String[strv.size()];
		strv.copyInto(retval);

		return retval;
	}

	/**
	 * Text that fits totalWidth whole is only split at newlines. Otherwise each newline-separated
	 * line is kept if it fits or broken by wrapWord, the limit becoming currentWidth after the
	 * first line; text without newlines goes to wrapWord whole.
	 */
	public static String[] wrapText(String text, Font font, int totalWidth, int currentWidth) {
		boolean dirty = false;
		if (text.indexOf('\n') != -1) {
			dirty = true;
		}
		int charsWidth = font.stringWidth(text);
		if (charsWidth <= totalWidth) {
			if (dirty) {
				return splitString(text, '\n');
			}
			return new String[]{text};
		}
		Vector<String> wordBuffer = new Vector<String>();
		int start = 0;
		if (dirty) {
			char[] chars = text.toCharArray();
			String ln;
			for (int i = 0; i < chars.length; i++) {
				if ((chars[i] == '\n') || (i == chars.length - 1)) {
					ln = null;
					if (i == chars.length - 1) {
						ln = new String(chars, start, i - start + 1);

					} else {
						ln = new String(chars, start, i - start);

					}
					charsWidth = font.stringWidth(ln);
					if (charsWidth <= totalWidth) {
						wordBuffer.addElement(ln);
					} else {
						wrapWord(ln, font, charsWidth, totalWidth, currentWidth, wordBuffer);

					}
					start = i + 1;
					totalWidth = currentWidth;
				}
			}
		} else {
			wrapWord(text, font, charsWidth, totalWidth, currentWidth, wordBuffer);

		}
		String[] words = new String[wordBuffer.size()];
		wordBuffer.copyInto(words);
		return words;
	}

	/**
	 * Breaks by subsequentWidth: grows a prefix one character at a time and, once too wide, emits
	 * it without its last character and starts the next piece there. On ArithmeticException,
	 * pieces already added stay in wordBuffer.
	 */
	public static void wrapWord(String txt, Font f, int maxWidth, int firstWidth, int subsequentWidth,
			Vector<String> wordBuffer) {
		try {
			int start = 0;
			for (int i = 0; i <= txt.length(); i++) {
				if (f.stringWidth(txt.substring(start, i)) > subsequentWidth) {

					wordBuffer.addElement(txt.substring(start, i - 1));
					start = i - 1;
				}
			}
			wordBuffer.addElement(txt.substring(start));

		} catch (ArithmeticException ae) {
			System.out.println("unable to split: " + ae);
			ae.printStackTrace();
			System.out.println("complete width=" + maxWidth + " number of chars=" + txt.length());
		}
	}

	/**
	 * Clearing active ends the onEvent loop at its next check; showing is left as it is.
	 */
	public void hide() {
		this.active = false;
		this.ready = false;
	}

	/**
	 * Dragging within 3 pixels of the scrollbar above the thumb goes back a page, below it
	 * forward; with 2 pages of 272 pixels on page 0, points past textY + 136 go to page 1.
	 */
	public void pointerDragged(int x, int y) {
		if (x > scrollbarX - 3 && x < scrollbarX + scrollbarWidth + 3 && y > textY - 3
				&& y < textY + pageIndex * textHeight / pageCount) {
			if (pageIndex == 0)
				return;
			scrollOffset += textHeight;
			pageIndex--;
			this.repaint();
			this.serviceRepaints();
		} else if (x > scrollbarX - 3 && x < scrollbarX + scrollbarWidth + 3
				&& y > textY + pageIndex * textHeight / pageCount + textHeight / pageCount && y < textY + textHeight) {
			if (pageIndex == pageCount - 1)
				return;
			scrollOffset -= textHeight;
			pageIndex++;
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Only code 0 is handled. Each frame moves the bar by segmentWidth - 1 and wraps it to startX
	 * past 268 in the 240 layout; at countdown zero it sets ready and left focus and clears
	 * active, ending the loop.
	 */
	public void onEvent(int eventType, Object event) {
		switch (eventType) {
			case 0: {
				ReconnectCanvas.this.active = true;
				long ct = 0;
				while (ReconnectCanvas.this.active) {
					barPosition = barPosition == 0 ? startX : barPosition;
					barPosition += segmentWidth - 1;
					if (barPosition > (240 - barWidth) / 2 + barWidth + segmentWidth * 4 + 1) {
						barPosition = startX;
					}
					if (countdown <= 0) {
						if (!ready) {
							ready = true;
							leftSelected = true;
							ReconnectCanvas.this.active = false;
						}
					} else {
						countdown--;
					}
					this.repaint();
					this.serviceRepaints();
					// Sleeps 125 ms minus the time since the last sleep ended; on the first pass
					// ct is 0, so the value is negative and no pause happens.
					long fl = (100 - (System.currentTimeMillis() - ct)) + 25;
					try {
						if (fl > 0) {
							Thread.sleep(fl);
						}
					} catch (InterruptedException ie) {

					}
					ct = System.currentTimeMillis();
				}
				break;
			}
		}
	}
}
