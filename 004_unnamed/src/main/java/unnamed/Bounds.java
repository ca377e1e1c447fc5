/*
 * Holds a rectangle in four public mutable fields; set and setRect replace all four, while
 * setPosition moves the corner and leaves width and height as they were.
 */
package unnamed;

/**
 * When only a position is given, the size stays 0.
 */
public class Bounds {
	public int x = -1;
	public int y = -1;
	public int width = 0;
	public int height = 0;

	public Bounds(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setRect(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
