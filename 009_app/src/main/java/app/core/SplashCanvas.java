/*
 * Shows a full-screen splash image and then a logo screen with a loading bar that a background
 * thread fills step by step before passing control to the game. The constructor computes the bar
 * geometry and loads the images before it starts the thread, so run and paint see ready values.
 * run sleeps, advances progress and calls repaint. paint reads showingSplash and progress to
 * choose what to draw. When the bar is full, onLoadComplete drops the images and asks the MIDlet
 * to show the game.
 */
package app.core;

import Plane.PlaneMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
	/** 加载条的宽度 */
	public int barWidth;

	/** 加载条的高度 */
	public int barHeight;

	/** 加载条每次填充的宽度 */
	public int stepSize;

	/** 加载条填充颜色 */
	public int barColor;

	/** 加载条边框颜色 */
	public int frameColor;

	/** 加载条的填充步数 */
	private int stepCount;

	/** 声明加载条每次颜色变化的渐变色阶值 */
	private int stepRed;
	private int stepGreen;
	private int stepBlue;
	private int stepColor;
	private int fillColor;

	/** 用来累计进度条当前长度 */
	private int progress = 0;

	/** 进度条开始填充的绘图原点的x坐标 */
	private int barX;

	/** 进度条开始填充的绘图原点的y坐标 */
	private int barY;
	private Image logoImage;
	private Image boxImage;

	private Image firstImage;

	/** 显示至第一屏的标志 */
	private boolean showingSplash = true;

	/** 加载状态就绪标志 */
	private boolean ready = true;
	/**
	 * 创建闪屏
	 * 
	 * @param barWidth
	 *            加载条的宽度
	 * @param barHeight
	 *            加载条的高度
	 * @param stepSize
	 *            加载条每次填充的宽度
	 * @param frameColor
	 *            边框颜色，为0时使用默认颜色
	 * @param barColor
	 *            填充颜色，为0时使用默认颜色
	 * @param midlet
	 *            所属MIDlet
	 */
	public SplashCanvas(int barWidth, int barHeight, int stepSize, int frameColor, int barColor, PlaneMIDlet midlet) {
		super();
		setFullScreenMode(true);
		this.barWidth = barWidth;
		this.barHeight = barHeight;
		this.stepSize = stepSize;
		// Starting one step below zero makes the first fill width (stepSize + progress) zero.
		// Example: with stepSize 10 and barWidth 100, run raises progress to 0, 10, … 90, so the
		// fill grows to 100 pixels, the whole bar, over ten half-second steps.
		progress = -(this.stepSize);

		// A colour argument of 0 selects the default colour, so pure black cannot be requested for
		// the frame or the fill.
		this.frameColor = frameColor == 0x000000 ? 0x626466 : frameColor;
		this.barColor = barColor == 0x000000 ? 0x00ab9d : barColor;
		this.midlet = midlet;
		loaderThread = new Thread(this);
		initBar();
		loaderThread.start();
	}

	private void initBar() {
		try {
			// A stepSize of zero, or one larger than barWidth, makes a divisor zero. The exception
			// is caught below, and the images are then left unloaded.
			stepCount = barWidth / stepSize;
			// 填充进度循序渐深的色阶值计算
			stepRed = (221 - ((barColor & 0xff0000) >> 16)) / stepCount;
			stepGreen = (239 - ((barColor & 0xff00) >> 8)) / stepCount;
			stepBlue = (239 - (barColor & 0xff)) / stepCount;

			stepColor = (stepRed << 16) + (stepGreen << 8) + stepBlue;
			fillColor = barColor;

			// Centres the bar on a 240-pixel-wide screen; for example, barWidth 200 gives barX 20.
			barX = (240 - barWidth) / 2;
			barY = 190;

			logoImage = Image.createImage("/res/logo.png");
			boxImage = Image.createImage("/res/box.png");
			firstImage = Image.createImage("/res/first.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 屏幕刷新函数 */
	protected void paint(Graphics g) {
		if (showingSplash) {
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(firstImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			// splashShown is static, so startGame is requested only on the first splash paint of
			// this class, not on every repaint.
			if (!splashShown) {
				PlaneMIDlet.instance.startGame();
				splashShown = true;
			}
		} else {
			if (ready && boxImage != null && logoImage != null) {
				// 图像背景用纯色覆盖，使其铺满整个屏幕
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, 240, 320);

				// 画图像
				g.drawImage(boxImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(logoImage, 120, 170, Graphics.VCENTER | Graphics.HCENTER);
				// The frame is drawn one pixel outside the fill area on each side.
				g.setColor(frameColor);
				// 进度条边框绘制
				g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
				g.setColor(fillColor);
				// 进度条填充
				g.fillRect(barX, barY, stepSize + progress, barHeight);
			}
			// else - the Loader is not yet ready for accepting the display
		}
	}

	/** 加载完成跳转处理 */
	public void onLoadComplete() {
		this.logoImage = null;
		this.boxImage = null;
		this.firstImage = null;
		this.loaderThread = null;
		PlaneMIDlet.instance.showGame();
	}

	/** 线程执行函数 */
	public void run() {
		try {
			// The loop ends once progress reaches barWidth - stepSize, the point at which the fill
			// width equals barWidth. The first pass only holds the splash for four seconds.
			while (progress < (barWidth - stepSize)) {
				// 第一屏停留4秒
				if (showingSplash) {
					Thread.sleep(4000);
					showingSplash = false;
				} else {
					progress += stepSize;
					Thread.sleep(500);
				}

				repaint();
			}

			// 加载完毕，装载游戏主界面
			onLoadComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 所属MIDlet */
	public PlaneMIDlet midlet;

	/** 执行线程 */
	private Thread loaderThread = null;

	public static boolean splashShown = false;
}
