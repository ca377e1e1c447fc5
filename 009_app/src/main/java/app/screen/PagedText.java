/*
 * Wraps a string into lines that fit a pixel width, splits them into pages of equal size and draws
 * one page at a time on white. The constructor runs layoutLines, which cuts the text at newlines
 * and passes each paragraph to addLines to fill lineRanges. It then counts page breaks with the
 * same spacing paintPage uses. handleKey pages up or down, or leaves the screen.
 */
package app.screen;

import Plane.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 分页显示文本的界面类
 */
public class PagedText {
	// ===========================================================
	// Fields
	// ===========================================================
	private GameCanvas game = null;
	
	public String text;
	public Font font;

	public int pagePadding = 24;
	
	public int lineHeight;
	
	/**
	 * Each row holds a line's start index, character count and pixel width. Slot 3 is read in
	 * paintPage as an x offset but never written, so it stays 0. The row array doubles when full.
	 */
	protected short[][] lineRanges = new short[5][4];
	private int pageIndex = 0, pageCount = 0;
	private int firstLineOnPage = 0;
	protected int lineCount = 0;

	int width, height;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	/**
	 * @param text 总文字内容
	 * @param font	字体
	 * @param width 显示区域宽度
	 * @param height 显示区域高度
	 */
	public PagedText(String text, Font font, int width, int height, GameCanvas game) {
		this.game = game;
		this.text = text;
		this.font = font == null ? Font.getDefaultFont() : font; 
		this.lineHeight = this.font.getHeight();
		this.width = width;
		this.height = height;
		layoutLines();
		int curLineY = 12;
		for (int i = 0; i < lineCount; ++i) {
			// Lines start at y 12, and a new page begins when y exceeds height - lineHeight.
			// Example: with height 100 and lineHeight 20, lines fit at 12, 32, 52 and 72, so
			// firstLineOnPage becomes 4, the number of lines per page.
			if (curLineY > this.height - lineHeight) {
				if (pageCount == 0) {
					firstLineOnPage = i;
				}
				pageCount++;
				curLineY = 12; 
			}
			curLineY += lineHeight;
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================
	protected void layoutLines() {
		lineCount = 0;
		int pLineStart = 0;
		int pLineEnd = this.text.indexOf('\n');
		char[] tmpChars = this.text.toCharArray();
		int totalChars = tmpChars.length;
		// Consecutive newlines yield no lines, because addLines adds nothing for an empty range.
		while (pLineEnd != -1) {
			addLines(tmpChars, pLineStart, pLineEnd);
			pLineStart = pLineEnd + 1;
			pLineEnd = this.text.indexOf('\n', pLineStart);
		}
		if (pLineStart < totalChars) {
			addLines(tmpChars, pLineStart, totalChars);
		}
	}
	
	private void addLines(char[] chars, int pLineStart, int pLineEnd) {
		int docWidth = width - 10; 
		int hiLimit = pLineEnd > pLineStart + docWidth ? pLineStart + docWidth : pLineEnd;
		int lineLength = 0;
		while (pLineStart < pLineEnd) {
			// 确定最大的字符长度
			int w = 0;
			// The search is capped at docWidth/2 characters past the line start.
			int lineStartHiBound = pLineEnd > pLineStart + (docWidth>>1) 
				? pLineStart + (docWidth>>1) : pLineEnd;
			int lowerBound = pLineStart;
			int upperBound = lineStartHiBound;
			// A binary search for the longest prefix narrower than docWidth: a prefix that fits
			// raises lowerBound, and one that overflows lowers the cap.
			while (lowerBound < upperBound && upperBound <= lineStartHiBound) {
				w = font.charsWidth(chars, pLineStart, upperBound - pLineStart);
				if (w < docWidth) {
					lowerBound = upperBound;
					upperBound = (upperBound + lineStartHiBound) >> 1;
				} else if (w > docWidth) {
					lineStartHiBound = upperBound;
					upperBound = (lowerBound + upperBound) >> 1;
				} else {
					break;
				}
			}
			lineLength = upperBound - pLineStart;
			// 在空格处断行时，行尾空格不计入行长度
			int spaceAdjust = 0;
			// If the break falls inside a word, the code looks back up to a third of the line for
			// a space and breaks after it. A break on a space consumes that space. In both cases
			// the space is left out of the stored length. Without a nearby space, the line is cut
			// mid-word.
			if (upperBound < pLineEnd) {
				if (chars[upperBound] != ' ') {
					int lineStartLowBound = upperBound - lineLength / 3;
					int k = upperBound;
					boolean meetASpace = false;
					while (--k > lineStartLowBound) {
						if (chars[k] == ' ') {
							meetASpace = true;
							break;
						}
					}
					if (meetASpace) {
						upperBound = k + 1;
						spaceAdjust = -1;
					}
				} else {
					upperBound++;
					spaceAdjust = -1;
				}
			}
			if (lineCount == lineRanges.length) {
				short[][] tmp = new short[lineCount * 2][4];
				System.arraycopy(lineRanges, 0, tmp, 0, lineCount);
				lineRanges = tmp;
			}
			lineRanges[lineCount][0] = (short)pLineStart;
			lineRanges[lineCount][1] = (short)(upperBound - pLineStart + spaceAdjust);
			lineRanges[lineCount][2] = (short)font.charsWidth(chars, pLineStart, lineRanges[lineCount][1]);
			lineCount += 1;
			pLineStart = upperBound;
		}
	}
	
	public void paintPage(Graphics g) {
		// 清屏并用白色进行填充
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x00000000);
		g.setFont(font);
		int curLineY = 12;
		char[] chars = text.toCharArray();
		// Page p starts at line p * firstLineOnPage, so every page holds as many lines as the
		// first.
		for (int i = pageIndex * firstLineOnPage; i < lineCount; ++i) {
			short[] lineRange = lineRanges[i];
			if (curLineY > height - lineHeight) {
				break;
			}
			g.drawChars(chars, lineRange[0], lineRange[1], lineRange[3] + 10, curLineY, Graphics.LEFT | Graphics.TOP);
			curLineY += lineHeight;
		}
		g.setClip(0, 0, width, height);
	}
	
	public void handleKey(int key) {
		int gameAction = 0;
		if (key == -6) {
			gameAction = -6;
		} else if (key == -7) {
			gameAction = -7;
		} else {
		gameAction = game.getGameAction(key);
		}
		if (gameAction == Canvas.UP && pageIndex > 0) {
			pageIndex--;
		}
		// pageCount counts page breaks, so pageIndex runs from 0 to pageCount inclusive.
		if (gameAction == Canvas.DOWN && pageIndex < pageCount) {
			pageIndex++;
		}
		
		// 左右软键或中间键返回
		if (key == -6 || key == -5 || key == -7) {
			// Key -5 is not remapped above and is tested here as a raw code. Any of the three keys
			// returns the canvas to returnState and detaches this screen.
			game.currentState = game.returnState;
			dispose();
		} 
	}

	private void dispose() {
		game.textScreen = null;
		game = null;
	}

}
