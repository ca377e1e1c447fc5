package unnamed;

/**
 * A rectangle: position and size of a widget or a spot on the table.
 */
public final class Game {
	public int x;
	public int y;
	public int width;
	public int height;

	public Game(int x, int y) {
		this(x, y, 0, 0);
	}

	public Game(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
