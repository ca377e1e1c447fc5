/*
 * SpriteFrame holds one Image with a frame width and height. setFrame sets all three at once,
 * separate setters replace each one, and the getters hand them back, as drawTable does with
 * getImage.
 */
package mahjong;

import javax.microedition.lcdui.Image;

public class SpriteFrame {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	public SpriteFrame () {
		
	}
	public void setFrame (Image image, int fWidth, int fHeight) {
		this.image = image;
		this.frameWidth = fWidth;
		this.frameHeight = fHeight;
	}
	public Image getImage () {
		return this.image;
	}
	public int getFrameWidth () {
		return this.frameWidth;
	}
	public int getFrameHeight () {
		return this.frameHeight;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}
	public void setFrameWidth(int frameWiduth) {
		this.frameWidth = frameWiduth;
	}
	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}
 
}
