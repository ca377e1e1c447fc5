package unnamed;

/**
 * A rectangle on the screen. When only a position is given, the size stays 0.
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

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
