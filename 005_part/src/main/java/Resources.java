import javax.microedition.lcdui.Image;

/**
 * The game's images, loaded once. Each monster file holds one frame strip per row; the rows are
 * cut apart into the per-direction arrays MonsterManager picks from.
 */
public class Resources {

	/** Width and height of one actor frame. */
	public static final int FRAME_SIZE = 24;

	public static Image[] monster5Images; // 4 directions
	public static Image[] monster6Images; // 4 directions
	public static Image[] monster7Images; // 0-3 walk, 4-7 attack
	public static Image[] monster8Images; // 4 directions

	public static Image heroImage; // one frame per facing, 5 to 8
	public static Image floorImage; // floor tile set of the stage maps
	public static Image rockImage; // scenery block of the Curve layers

	public static void load() {
		if (heroImage != null) {
			return;
		}
		monster5Images = loadRows("monster5.png", 4);
		monster6Images = loadRows("monster6.png", 4);
		monster7Images = loadRows("monster7.png", 8);
		monster8Images = loadRows("monster8.png", 4);
		heroImage = ImageLoader.loadImage("hero.png");
		floorImage = ImageLoader.loadImage("floor.png");
		rockImage = ImageLoader.loadImage("rock.png");
	}

	// Cuts an image into count strips of equal height, top row first.
	private static Image[] loadRows(String name, int count) {
		Image img = ImageLoader.loadImage(name);
		int h = img.getHeight() / count;
		Image[] rows = new Image[count];
		for (int i = 0; i < count; i++) {
			rows[i] = Image.createImage(img, 0, i * h, img.getWidth(), h, 0);
		}
		return rows;
	}
}
