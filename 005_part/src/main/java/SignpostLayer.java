import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a simple container for placing signposts on the quad.
 */
public class SignpostLayer extends TileMap {

	/**
	 * Eight ints per segment: four corners, stored relative to the layer position.
	 */
	private int segments[] = new int[16]; // 2 segments * 4 points * 2 coordinates
	private int segmentCount;

	// signpost list
	private int[] signposts = new int[20]; // 2 signposts * 10 int values: 8 corner coordinates, the signpost's id and its type
	private int signpostCount = 0;

	// signpost/goblet animation
	private Sprite signSprite;

   /**
   * Creates a new signpost layer and loads the signpost sprite.
   *
   * @param x the number of tile columns of the layer.
   * @param y the number of tile rows of the layer.
   * @param img the Image object used for this tiled layer.
   * @param tilew the width of one tile.
   * @param tileh the height of one tile.
   */
	public SignpostLayer(int x, int y, Image img, int tilew, int tileh) {
		super(x, y, img, tilew, tileh);

		segmentCount = 0;
    	Image signpostImg = ImageLoader.loadImage("signpost.png");
		// The signpost image holds four frames side by side, so one frame is a quarter of the
		// image width.
		signSprite = new Sprite(signpostImg, signpostImg.getWidth()/4, signpostImg.getHeight());

		signpostImg = null; //GC
	}

   /**
   * Adds a quad segment. The remaining two corners are derived from the given
   * left corner, the y-coordinate of the lower corner and the x-coordinate of the right corner.
   * @param tilePositionX1 x-coordinate of the left corner.
   * @param tilePositionY1 y-coordinate of the left corner.
   * @param tilePositionY2 y-coordinate of the lower corner.
   * @param tilePositionX2 x-coordinate of the right corner.
   * @throws IllegalArgumentException if the quad would be degenerate.
   */
	public void addSegment(int tilePositionX1, int tilePositionY1, int tilePositionY2, int tilePositionX2) {
		if (tilePositionX1 == tilePositionX2 || tilePositionY1 == tilePositionY2) {
			throw new IllegalArgumentException("Such coordinates can't be accept!");
		}

		// When full, the array grows by room for two more entries and the existing ones are copied
		// over.
		if (segmentCount == segments.length/8) { 
			int[] tmp = new int[(segmentCount + 2) * 8];
			System.arraycopy(segments, 0, tmp, 0, (segmentCount * 8));
			segments = tmp;
		}

		int x1 = tilePositionX1;
		int y1 = tilePositionY1;
		int y2 = tilePositionY2;
		// Edges slope 2:1. Example: x1=0, y1=0, y2=10, x3=40 gives corners (0,0), (20,10), (40,0),
		// (20,-10). Odd differences are truncated by the division.
		int x2 = x1 + (y2 - y1)*2;
		int x3 = tilePositionX2;
		int y3 = y2 - (x3 - x2)/2;
		int x4 = y1 - y3 + (x1 + x3)/2;
		int y4 = y1 - (x4 - x1)/2;

		segments[segmentCount*8 + 0] = x1;
		segments[segmentCount*8 + 1] = y1;
		segments[segmentCount*8 + 2] = x2;
		segments[segmentCount*8 + 3] = y2;
		segments[segmentCount*8 + 4] = x3;
		segments[segmentCount*8 + 5] = y3;
		segments[segmentCount*8 + 6] = x4;
		segments[segmentCount*8 + 7] = y4;
		segmentCount++;
	}

	/**
	 * Same corner derivation as addSegment, plus id at offset 8 and type at offset 9.
	 */
	public void addSignpost(int tilePositionX1, int tilePositionY1, int tilePositionY2, int tilePositionX2, int id, int  type) {
		if (tilePositionX1 == tilePositionX2 || tilePositionY1 == tilePositionY2) {
			throw new IllegalArgumentException("Such coordinates can't be accept!");
		}

		if (signpostCount == signposts.length/10) {
			int[] tmp = new int[(signpostCount + 2) * 10];
			System.arraycopy(signposts, 0, tmp, 0, (signpostCount * 10));
			signposts = tmp;
		}

		int x1 = tilePositionX1;
		int y1 = tilePositionY1;
		int y2 = tilePositionY2;
		int x2 = x1 + (y2 - y1)*2;
		int x3 = tilePositionX2;
		int y3 = y2 - (x3 - x2)/2;
		int x4 = y1 - y3 + (x1 + x3)/2;
		int y4 = y1 - (x4 - x1)/2;

		signposts[signpostCount*10 + 0] = x1;
		signposts[signpostCount*10 + 1] = y1;
		signposts[signpostCount*10 + 2] = x2;
		signposts[signpostCount*10 + 3] = y2;
		signposts[signpostCount*10 + 4] = x3;
		signposts[signpostCount*10 + 5] = y3;
		signposts[signpostCount*10 + 6] = x4;
		signposts[signpostCount*10 + 7] = y4;
		signposts[signpostCount*10 + 8] = id;
		signposts[signpostCount*10 + 9] = type;
		signpostCount++;
	}

  /**
   * Remove signpost from the list for the given id.
   * @param id the id of the signpost to be deleted.
   */
    public void removeSignpost(int id) {
    	// Removes the first entry with the given id and shifts every later entry down one slot. An
    	// unknown id leaves the list unchanged, and capacity never shrinks.
    	boolean changed = false;
        int currentId;
    	int signpost[] = signposts;
        for (int i = 0; i < signpostCount; i++)
        {
        	currentId = signpost[i*10 + 8];
        	if (changed)
        	{
        		signpost[i*10]   = signpost[(i + 1)*10];
        		signpost[i*10+1] = signpost[(i + 1)*10 + 1];
        		signpost[i*10+2] = signpost[(i + 1)*10 + 2];
        		signpost[i*10+3] = signpost[(i + 1)*10 + 3];
        		signpost[i*10+4] = signpost[(i + 1)*10 + 4];
        		signpost[i*10+5] = signpost[(i + 1)*10 + 5];
        		signpost[i*10+6] = signpost[(i + 1)*10 + 6];
        		signpost[i*10+7] = signpost[(i + 1)*10 + 7];
        		
        		signpost[i*10+8] = signpost[(i + 1)*10 + 8];
        		signpost[i*10+9] = signpost[(i + 1)*10 + 9];
        	}
        	else
        	{
	        	if (currentId == id)
	        	{
	        		changed = true;
	                signpostCount--;
	        		// The last entry needs no shift; lowering the count drops it.
	        		if (i != signpostCount)
		        		{
			        		signpost[i*10]   = signpost[(i + 1)*10];
			        		signpost[i*10+1] = signpost[(i + 1)*10 + 1];
			        		signpost[i*10+2] = signpost[(i + 1)*10 + 2];
			        		signpost[i*10+3] = signpost[(i + 1)*10 + 3];
			        		signpost[i*10+4] = signpost[(i + 1)*10 + 4];
			        		signpost[i*10+5] = signpost[(i + 1)*10 + 5];
			        		signpost[i*10+6] = signpost[(i + 1)*10 + 6];
			        		signpost[i*10+7] = signpost[(i + 1)*10 + 7];

			        		signpost[i*10+8] = signpost[(i + 1)*10 + 8];
			        		signpost[i*10+9] = signpost[(i + 1)*10 + 9];
		        		}
	        	}
	        }
        }
    }


  /**
   * Checks whether all four corners of the actor lie inside the segments.
   */
	public final boolean crossesQuad(Actor actor) {
		// Each corner must lie inside some segment, not necessarily the same one. With no segments
		// the result is false.
		int x1 = actor.leftX;
		int y1 = actor.topY;
		int x2 = actor.apexX;
		int y2 = actor.bottomY;
		int x3 = actor.rightX;
		int y3 = actor.apexY;
		int x4 = actor.cornerX;
		int y4 = actor.cornerY;
		boolean out = false;
		boolean oux = false;
		boolean owy = false;
		boolean owx = false;
		// Segment offsets are turned into layer-positioned coordinates. A corner already found
		// inside is not tested again.
		for(int i = segmentCount - 1; i>=0; i--) {
			int wx1 = (x + segments[i*8]);
			int wy1 = (y + segments[i*8 + 1]);
			int wx2 = (x + segments[i*8 + 2]);
			int wy2 = (y + segments[i*8 + 3]);
			int wx3 = (x + segments[i*8 + 4]);
			int wy3 = (y + segments[i*8 + 5]);
			int wx4 = (x + segments[i*8 + 6]);
			int wy4 = (y + segments[i*8 + 7]);
			if(!out)
				out = ImageLoader.isPointInQuad(x1, y1, wx1, wy1, wx2, wy2, wx3, wy3, wx4, wy4);
			if(!oux)
				oux = ImageLoader.isPointInQuad(x2, y2, wx1, wy1, wx2, wy2, wx3, wy3, wx4, wy4);
			if(!owy)
				owy = ImageLoader.isPointInQuad(x3, y3, wx1, wy1, wx2, wy2, wx3, wy3, wx4, wy4);
			if(!owx)
				owx = ImageLoader.isPointInQuad(x4, y4, wx1, wy1, wx2, wy2, wx3, wy3, wx4, wy4);
		}
		return (out && oux && owy && owx);
	}

  /**
   * Returns the id of the last added signpost that the actor touches, or 0 if none.
   */
	public final int signpostHitBy(Actor anActor)
	{
		// Newest entries are checked first. 0 means no hit, so an id of 0 cannot be told apart
		// from a miss.
		for(int i = signpostCount - 1; i >= 0; i--)
		{
			if (anActor.segmentsIntersect(
				(x + signposts[i*10]),
				(y + signposts[i*10 + 1]),
				(x + signposts[i*10 + 2]),
				(y + signposts[i*10 + 3]),
				(x + signposts[i*10 + 4]),
				(y + signposts[i*10 + 5]),
				(x + signposts[i*10 + 6]),
				(y + signposts[i*10 + 7])
				))
			{
				return signposts[i*10 + 8];
			}
		}

		return 0;
	}

	/**
	* Returns the type of the signpost with the given id.
	*/
	public final int getSignpostValue(int id)
	{
		// Returns 0 when the id is not found.
		for (int i = signpostCount-1; i >= 0; i--)
		{
			if(signposts[i*10 + 8] == id)
			{
				return signposts[i*10 + 9];
			}
		}

		return 0;
	}

	public void drawSignposts(Graphics g, int counter) {
		// Tiles are painted first so the signposts appear on top.
		super.paint(g);

	//signposts
		int col1, col2, col3, col4;
		int iw, ih;
		int wx1, wy1;

		for(int i = signpostCount - 1; i >= 0; i--) {
			col1 = signposts[i*10];
			col2 = signposts[i*10+3];
			col3 = signposts[i*10+4];
			col4 = signposts[i*10+7];
			// Centres the sprite in the quad's bounding box. col1 and col3 are the left and right
			// x, col2 and col4 the bottom and top y. Example: a box 40 wide with a 10-wide sprite
			// gives iw = 15.
			iw = ( col3 - col1 - signSprite.width ) / 2;
			ih = ( col2 - col4 - signSprite.height ) / 2;
			wx1 = (x + col1 + iw);
			wy1 = (y + col4 + ih);

			drawSignpost(g, signposts[i*10+9], wx1, wy1, counter);
		}
	}

/**
 * Draws one signpost of the given type, shaking it on even counter values.
 */
	private void drawSignpost(Graphics g, int type, int x, int y, int counter) {
		// One shared sprite is repositioned for each signpost. Types 5 to 8 pick the frame and
		// shake direction; any other type keeps the frame set by the previous call.
		signSprite.setPosition(x, y);

		switch (type)
		{
			case 5:
				signSprite.setFrame2(0);
				if (counter % 2 == 0) {
					signSprite.translate(-2,-1);
				}
				break;
			case 6:
				signSprite.setFrame2(2);
				if (counter % 2 == 0) {
					signSprite.translate(2,-1);
				}
				break;
			case 7:
				signSprite.setFrame2(3);
				if (counter % 2 == 0) {
					signSprite.translate(2,1);
				}
				break;
			case 8:
				signSprite.setFrame2(1);
				if (counter % 2 == 0) {
					signSprite.translate(-2, 1);
				}
				break;
		}

		signSprite.paint(g);
	}
}
