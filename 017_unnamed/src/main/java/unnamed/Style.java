package unnamed;

/**
 * the bounds a widget is created with: position and size.
 */
public class Style
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Style(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
