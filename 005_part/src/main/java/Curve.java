import javax.microedition.lcdui.Image;

/**
 * This is just a simple container for specifying Curve objects limits.
 * Nothing special, only some handy functions.
*/
public class Curve extends TileMap {
	/**
	 * Set to false when setPoints gets a degenerate quad; the corners then keep their previous
	 * values.
	 */
	public boolean isValid = true;
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int x3;
	public int y3;
	public int x4;
	public int y4;


   /**
   * Creates a new curve layer.
   *
   * @param x the number of tile columns of the layer.
   * @param y the number of tile rows of the layer.
   * @param img the Image object used for this tiled layer.
   * @param tilew the width of one tile.
   * @param tileh the height of one tile.
   */
	public Curve(int x, int y, Image img, int tilew, int tileh) {
		super(x, y, img, tilew, tileh);
	}
	
   /**
   * Defines the four corners of the Curve quad relative to the layer position.
   * The remaining two corners are derived from the given left corner, the
   * y-coordinate of the lower corner and the x-coordinate of the right corner.
   * If the quad would be degenerate, the curve is marked as not valid.
   * @param tilePositionX1 x-coordinate of the left corner.
   * @param tilePositionY1 y-coordinate of the left corner.
   * @param tilePositionY2 y-coordinate of the lower corner.
   * @param tilePositionX2 x-coordinate of the right corner.
   */
	public void setPoints(int tilePositionX1, int tilePositionY1, int tilePositionY2, int tilePositionX2) {
		if (tilePositionX1 == tilePositionX2 || tilePositionY1 == tilePositionY2) {
			isValid = false;
			return;
		}

		isValid = true;

		// Same 2:1 corner derivation as SignpostLayer.addSegment.
		x1 = tilePositionX1;
		y1 = tilePositionY1;
		y2 = tilePositionY2;
		x2 = x1 + (y2 - y1)*2;
		x3 = tilePositionX2;
		y3 = y2 - (x3 - x2)/2;
		x4 = y1 - y3 + (x1 + x3)/2;
		y4 = y1 - (x4 - x1)/2;

		// Corners are stored in absolute coordinates by adding the layer position, so any layer
		// move must also move them.
		x1 = x + x1;
		x2 = x + x2;
		x3 = x + x3;
		x4 = x + x4;
		y1 = y + y1;
		y2 = y + y2;
		y3 = y + y3;
		y4 = y + y4;
	}


// very simply functions: move curve and return position
	public void moveBy(int dx, int dy) { //move Curve vertical and horizontal
		translate(dx, dy);
		
		x1 += dx;
		x2 += dx;
		x3 += dx;
		x4 += dx;
			
		y1 += dy;
		y2 += dy;
		y3 += dy;
		y4 += dy;
	}

	public void moveTo(int newX, int newY) { //set location of Curve by X, Y coords
		// Goes through moveBy so the corners stay in step with the layer.
		moveBy(newX - x, newY - y);
	}

}
