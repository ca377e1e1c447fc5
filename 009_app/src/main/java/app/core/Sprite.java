package app.core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵类
 * 
 */
public class Sprite {

	/** 使用所属的图片 */
	public Image image;

	/** 帧的宽度 */
	public int frameWidth;

	/** 帧的高度 */
	public int frameHeight;

	/** 所包含帧总数 */
	public int frameCount;

	/** 当前帧的编号 */
	public int currentFrame;

	/** 帧序列索引列表 */
	public int[] frameIndices;

	/** X轴方向偏移量 */
	protected int offsetX[];
	/** Y轴方向偏移量 */
	protected int offsetY[];

	/** 上左锚点 */
	private static final int ANCHOR_TOP_LEFT = Graphics.TOP
			| Graphics.LEFT;

	/**
	 * 创建Sprite (精灵动画) 对象,需要一张从包中导入的图片
	 * 
	 * @param image
	 *            Sprite 动画对象所属于的Image 对象
	 * @param regionX
	 *            动画帧的起始X坐标点
	 * @param regionY
	 *            动画帧的起始Y坐标点
	 * @param regionWidth
	 *            帧选取运算的最大范围
	 * @param regionHeight
	 *            帧选取运算的最大高度
	 * @param frameWidth
	 *            帧的宽度
	 * @param frameHeight
	 * @return the new Sprite object
	 */
	public static Sprite createFromSheet(Image image, int regionX, int regionY,
			int regionWidth, int regionHeight, int frameWidth, int frameHeight) {
		// The region must lie inside the image and divide exactly into whole frames, otherwise
		// IllegalArgumentException is thrown.
		int width = image.getWidth();
		int height = image.getHeight();
		if (regionX < 0 || regionY < 0 || regionWidth <= 0
				|| regionHeight <= 0 || regionX + regionWidth > width
				|| regionY + regionHeight > height || frameWidth <= 0
				|| frameHeight <= 0 || regionWidth % frameWidth != 0
				|| regionHeight % frameHeight != 0) {
			throw new IllegalArgumentException();
		}
		Sprite s = new Sprite();
		s.image = image;
		s.frameWidth = frameWidth;
		s.frameHeight = frameHeight;
		int regionU = regionWidth / frameWidth;
		int regionV = regionHeight / frameHeight;
		int frames = regionU * regionV;
		s.offsetX = new int[frames];
		s.offsetY = new int[frames];
		// Frames are numbered row by row, with index j + regionU * i. A 64x32 region of 16x16
		// frames gives 4 columns and 8 frames, and frame 5 sits at (regionX + 16, regionY + 16).
		for (int i = regionV; --i >= 0;) {
			for (int j = regionU; --j >= 0;) {
				s.offsetX[j + regionU * i] = regionX + j * frameWidth;
				s.offsetY[j + regionU * i] = regionY + i * frameHeight;
			}

		}// end for all rows

		s.frameCount = frames;
		return s;
	}

	/**
	 * 以指定的路径创建新的精灵动画
	 * 
	 * @param path
	 *            图像路径
	 * @return the new Sprite object
	 */
	public static Sprite createFromPath(String path) {
		Sprite s = new Sprite();
		try {
			s.image = Image.createImage(path);
		} catch (IOException ex) {
			throw new RuntimeException(path + ": " + ex.toString());
		}

		// The whole image is one frame and no offset tables are built, so drawAt, which needs no
		// offsets, fits this sprite.
		s.frameWidth = s.image.getWidth();
		s.frameHeight = s.image.getHeight();
		return s;
	}

	/********************************	动画帧的控制以及画面呈现 					*********************************/

	/**
	 * 返回当前动画帧编号
	 * 
	 * @return the current frame
	 */
	public int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * 返回动画帧的个数
	 * 
	 * @return the number of frames in the sequence
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * 获取原始动画片所有的帧数
	 * 
	 * @return the total number of frames of the original animation sheet
	 */
	public int getTotalFrames() {
		// This counts the sheet's frames and ignores any sequence set by setFrameIndices.
		return offsetX.length;
	}

	/**
	 * 指向下一帧
	 */
	public void nextFrame() {
		currentFrame++;
		// frameCount becomes the sequence length after setFrameIndices, so stepping wraps within
		// the sequence.
		if (currentFrame >= frameCount) {
			currentFrame = 0;
		}
	}

	/**
	 * 指向前一帧
	 */
	public void previousFrame() {
		currentFrame--;
		if (currentFrame < 0) {
			currentFrame = frameCount - 1;
		}
	}

	/**
	 * 设置当前帧编号
	 * 
	 * @param frame
	 *            the index of the frame to be displayed (index is relative to
	 *            the beginning of the frame sequence)
	 */
	public void setCurrentFrame(int frame) {
		// There is no range check; a bad index throws only when the frame is drawn.
		currentFrame = frame;
	}

	/**
	 * 设置动画帧序列合法索引
	 * 
	 * @param frameIndices
	 *            帧序列合法索引数组为空则表明当前序列可以自由调整
	 */
	public void setFrameIndices(int[] frameIndices) {
		// A null argument throws here. An empty array sets frameCount to 0.
		frameCount = frameIndices.length;
		this.frameIndices = frameIndices;

	}

	/**
	 * 在指定位置绘制整张图片，并按锚点将裁剪区设为一帧大小
	 */
	public void drawAt(Graphics g, int x, int y, int az) {
		// The clip is one frame in size, placed from the anchor. Anchors other than these three
		// are clipped as top-left, but drawImage still uses az.
		if (az == (Graphics.TOP | Graphics.HCENTER)) {
			g.setClip((x - frameWidth / 2), y, frameWidth, frameHeight);
		} else if (az == (Graphics.VCENTER | Graphics.HCENTER)) {
			g.setClip((x - frameWidth / 2), (y - frameHeight / 2), frameWidth,
					frameHeight);
		} else if (az == (Graphics.TOP | Graphics.RIGHT)) {
			g.setClip((x - frameWidth), y, frameWidth, frameHeight);
		} else {
			g.setClip(x, y, frameWidth, frameHeight);
		}
		g.drawImage(image, x, y, az);
	}

	/**
	 * 在指定位置绘制当前帧（有两帧以上才能使用） 当此精灵只有单帧时，即相当于调用Graphics.drawImage
	 * 
	 * @param g
	 *            Graphics对象
	 * @param x
	 *            目标绘制位置的x坐标
	 * @param y
	 *            目标绘制位置的y坐标
	 */
	public void drawCurrent(Graphics g, int x, int y, int az) {
		drawFrame(g, currentFrame, x, y, az);
	}

	/**
	 * 帧图片(有两帧以上才能使用)在指定位置绘制 当此精灵只有单帧时，即相当于调用Graphics.drawImage
	 * 
	 * @param g
	 *            Graphics 对象
	 * @param x
	 *            目标绘制位置的X坐标
	 * @param y
	 *            目标绘制位置的Y坐标
	 * @param az
	 *            the anchor to position the sprite frame
	 */
	public void drawFrame(Graphics g, int frameNumber, int x, int y, int az) {
		int dx = x;
		int dy = y;
		// The anchor is turned into a top-left corner because the image is drawn TOP|LEFT, shifted
		// by the frame offset. A frame at offset (16, 16) with dx 100 draws the image at 84, so
		// that frame lands at 100.
		if ((az & Graphics.HCENTER) != 0) {
			dx = x - frameWidth / 2;
		} else if ((az & Graphics.RIGHT) != 0) {
			dx = x - frameWidth;
		}
		if ((az & Graphics.VCENTER) != 0) {
			dy = y - frameHeight / 2;
		} else if ((az & Graphics.BOTTOM) != 0) {
			dy = y - frameHeight;
		}

		// When a sequence is set, frameNumber is a position in it, not a sheet frame.
		int frame = (frameIndices == null) ? frameNumber
				: frameIndices[frameNumber];
		g.setClip(dx, dy, frameWidth, frameHeight);
		if (image != null) {
			g.drawImage(image, dx - offsetX[frame], dy - offsetY[frame],
					ANCHOR_TOP_LEFT);
		}
	}

	/** 释放精灵所占用的全部资源 */
	public void release() {
		image = null;
		frameIndices = null;
	}
}
