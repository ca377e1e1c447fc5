import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile-based image sprite class.
 *
 * Sprites can consist of several different tiles in one Image. Sprite is
 * always based on an Image parameter. This Image is used inside for
 * capturing child region Images.
 *
 */
public class Sprite extends Element {

    /**
     * The current image of the sprite.
     */
    private Image image;

    /**
     * Hit box offset from the sprite position, and its size. All collision checks use this box,
     * not width and height.
     */
    private int hitX;

    private int hitY;

    private int hitWidth;

    private int hitHeight;

    /**
     * The current frame of the sprite, indexes are started from zero.
     */
    private int frame;

    /**
     * The total number of frames in the sprite.
     */
    private int frameCount;

    /**
     * Whole frames along each axis of the image. Integer division drops any leftover pixels at the
     * right or bottom edge.
     */
    private int rowCount;

    private int columnCount;

    /**
     * Pixel position of the current frame inside the grid image. paint shifts the image by this
     * amount so that frame lands in the clip window.
     */
    private int frameOffsetX;

    private int frameOffsetY;

    /**
     * Sequence array, determines frame display order.
     */
    private int[] frames;

/**
 * Frame index used when the sprite is initialized with one whole image.
 */
    public static int NO_FRAME = -1;
  /**
	 * Creates a new Sprite that shows the whole image as a single frame.
	 *
	 * @param image used for capturing the child region images.
	 */
    public Sprite(Image image) {
		// Single-frame sprite: frame is NO_FRAME, frameCount is 1 and no frame sequence is built.
		super(image.getWidth(), image.getHeight());
        setImage(image);
        // Must come after the size is set, since the hit box copies width and height.
        resetHitBox();
	}

    /**
     * Creates an Sprite based on an image with multiple frames.
     * In constructor, the sprite is already cut up into frames
     * <p>
     * By default, the defined Image reference point (0,0) is
     * placed to the top left corner of the image.
     * 
     * @param image the image used for capturing the child region images.
     * @param frameWidth Width of one frame.
     * @param frameHeight Height of one frame.
     */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        // setImageGrid sets frameCount before initFrames, which sizes the sequence from it.
        super(frameWidth, frameHeight);
        setImageGrid(image, frameWidth, frameHeight);
        resetHitBox();
    }

    public void setImage(Image image) {
        // A sprite cut into frames keeps its frame size, so a new strip stays animated.
        if (frameCount > 1) {
            setImageGrid(image, width, height);
            return;
        }
        this.image = image;
        this.frame = NO_FRAME;
        this.frameCount = 1;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public void setImageGrid(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        // Example: a 64x16 image with 16x16 frames gives 1 row, 4 columns and 4 frames. If the
        // image is exactly one frame, frameCount is 1 and frames stays null.
        this.rowCount = image.getHeight() / frameHeight;
        this.columnCount = image.getWidth() / frameWidth;
        this.frameCount = rowCount * columnCount;
        this.frameOffsetX = this.frameOffsetY = 0;
        this.frame = 0;
        this.width = frameWidth;
        this.height = frameHeight;
        initFrames();
    }

    /**
     * Renders the current frame of the sprite to the specified graphics object.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int gcx = g.getClipX();
        int gcy = g.getClipY();
        int gcwh = g.getClipWidth();
        int gchg = g.getClipHeight();
        if (liesOutside(gcx, gcy, gcwh, gchg)) {
            return;
        }
        if (frameCount > 1) {
            // Clip to a frame-sized window at the sprite position, then shift the whole image up
            // and left so only the chosen frame shows through. Translation and the caller's clip
            // are restored afterwards so later drawing is unaffected.
            g.clipRect(this.x, this.y, this.width, this.height);
            g.translate(-frameOffsetX, -frameOffsetY);
            g.drawImage(image, this.x, y, Graphics.TOP | Graphics.LEFT);
            g.translate(frameOffsetX, frameOffsetY);
            g.setClip(gcx, gcy, gcwh, gchg);
        } else {
            g.drawImage(image, this.x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the index number of the frame currently shown. The first frame
     * is zero.
     *
     * @return The current frame of the sprite.
     */
    public final int getFrameIndex() {
        return frame;
    }

    /**
     * Returns the number of frames in the sprite's frame sequence, that is,
     * the length of the frame sequence array.
     *
     * @return The number of animation frames of the sprite.
     */
    public final int getFrameCount() {
        return frames == null ? frameCount : frames.length;
    }

    /**
     * Sets the frame to be shown.
     * <p />
     * The given frame index is the index number of the frame sequence array.
     *
     * @param index The index of the displayed frame inside the frame sequence
     * array (starting from zero).
     *
     * @throws IndexOutOfBoundsException If the given index is equal or larger
     * than the size of the frame sequence array.
     */
    public void setFrame2(int index) throws IndexOutOfBoundsException {

        // Bounds are checked only for multi-frame sprites.
        if (frameCount > 1 && (index < 0 || index >= frames.length)) {
            throw new IndexOutOfBoundsException("Sprite#setFrame(" + index + "), given index is out of bounds!");
        }
        this.frame = index;
            if (frameCount > 1) {
                int seq = frames[this.frame];
                // Maps a sequence entry to a grid cell. Example: with 4 columns and 16x16 frames,
                // entry 5 gives offset (16, 16), which is column 1, row 1.
                frameOffsetX = (seq % columnCount) * width;
                frameOffsetY = (seq / columnCount) * height;
            }
    }

    /**
     * Shows next frame of the frame sequence. This is done by incrementing the
     * current frame index by one. If the current frame happens to be the last
     * one of the array, then show first frame from the array, that is, the one
     * that is located at index 0 in the array.
     *
     * @see #setSequence(int[] sequence)
     */
    public void advanceFrame() {
        // Wraps to index 0 after the last entry. Example: with 4 entries, frame 3 goes to 0.
        setFrame2((frame + 1) % getFrameCount());
    }

    /**
     * Shows the previous frame of the frame sequence. This is done by
     * decrementing the current frame index by one. If the current frame happens
     * to be the first one of the array, then show last frame from the array,
     * that is, the one that is located at the end of the array.
     *
     * @see #setSequence(int[] sequence)
     */
    public void previousFrame() {
        setFrame2(frame - 1 < 0 ? getFrameCount() - 1 : frame - 1);
    }

    /**
     * Sets frame sequence. By default, frame sequence looks like this: [0, 1,
     * 2, ...], that is, in sequential order. You can also freely re-organize
     * the frame sequence i.e. frame animation order by giving a
     * programmer-defined frame sequence array as the argument.
     * 
     * <p>To reset the frame sequence order to sequential use null as the argument.</p>
     * <p>The frame is reset to zero when setting a new frame sequence.</p>
     * 
     * @param sequence An array defining the frame animation order.
     * To reset the frame sequence order to sequential use null as the argument.
     * 
     * @see #getFrameIndex()
     * @see #advanceFrame()
     * @see #previousFrame()
     */
    public void setSequence(int[] sequence) {
        this.frame = 0;
        // The given array is copied, so later changes to the caller's array do not affect the
        // sprite. Null rebuilds the sequential order.
        if (sequence != null) {
            frames = new int[sequence.length];
            System.arraycopy(sequence, 0, frames, 0, sequence.length);
        } else {
            initFrames();
        }
        setFrame2(0);
    }

    private void initFrames() {
        frames = null;
        if (frameCount > 1) {
            frames = new int[frameCount];
            for (int i = frameCount - 1; i >= 0; i--) {      // sequential order: frames[i] = i
                frames[i] = i;
            }
        }
    }

    /**
     * Offsets may be negative and are relative to the sprite position. Sizes must not be negative.
     */
    public void setHitBox(int hitX, int hitY, int hitWidth, int hitHeight) {
        if (hitWidth < 0 || hitHeight < 0) {
            throw new IllegalArgumentException();
        }
        this.hitX = hitX;
        this.hitY = hitY;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
    }

    private void resetHitBox() {
        this.hitX = 0;
        this.hitY = 0;
        this.hitWidth = this.width;
        this.hitHeight = this.height;
    }

    /**
     * Checks wether the sprite overlaps with the given image on the canvas.
     * 
     * <p>The image coordinates (x,y) place the upper-left corner of the
     * Image at point (x,y) of the background.</p>
     * 
     * @param image The Image that is to be tested for collision with the sprite.
     * @param x The x-coordinate of the image upper left corner.
     * @param y The y-coordinate of the image upper left corner.
     *
     * @return True if overlap between the image area and the sprite hit box is
     * detected, including transparent pixels. Otherwise false.
     */
    public final boolean collidesWithImage(Image image, int x, int y) {
        // The image counts with its full bounds. A hidden sprite never collides.
        if (!visible) {
            return false;
        }
        int hx1 = x;
        int hy1 = y;
        int hx2 = x + image.getWidth();
        int hy2 = y + image.getHeight();
        int lx1 = this.x + hitX;
        int ly1 = this.y + hitY;
        int lx2 = lx1 + hitWidth;
        int ly2 = ly1 + hitHeight;
        return overlaps(hx1, hy1, hx2, hy2, lx1, ly1, lx2, ly2);
    }

    /**
     * Checks wether this sprite overlaps with sprite s
     * 
     * @param s The sprite that is to be tested for collision with this sprite.
     *
     * @return True if overlap between this sprite hit box and the given sprite
     * hit box is detected, including transparent pixels. Otherwise false.
     */
    public final boolean collidesWithSprite(Sprite s) {
        // Both sprites must be visible to collide.
        if (visible && s.visible) {
            int hx1 = s.x + s.hitX;
            int hy1 = s.y + s.hitY;
            int hx2 = hx1 + s.hitWidth;
            int hy2 = hy1 + s.hitHeight;
            int lx1 = this.x + this.hitX;
            int ly1 = this.y + this.hitY;
            int lx2 = lx1 + this.hitWidth;
            int ly2 = ly1 + this.hitHeight;
            return overlaps(hx1, hy1, hx2, hy2, lx1, ly1, lx2, ly2);
        }
        return false;
    }

    /**
     * Checks collision with the given TileMap. First the layer bounds are tested
     * against the sprite hit box, then every tile cell under the hit box is
     * checked for a non-empty tile.
     *
     * @param layer The layer that is to be tested for collision with the sprite.
     *
     * @return True if the sprite hit box covers at least one non-empty tile.
     * Otherwise false.
     */
    public final boolean collidesWithLayer(TileMap layer) {
        if (!layer.visible || !visible)
            return false;
        int lx = layer.x;
        int ly = layer.y;
        int lwidth = lx + layer.width;
        int lheight = ly + layer.height;
        int tileWidth = layer.getTileWidth();
        int tileHeight = layer.getTileHeight();
        int sx1 = this.x + this.hitX;
        int sy1 = this.y + this.hitY;
        int sx2 = sx1 + this.hitWidth;
        int sy2 = sy1 + this.hitHeight;
        int cols = layer.getColumns();
        int rows = layer.getRows();
        if (overlaps(lx, ly, lwidth, lheight, sx1, sy1, sx2, sy2)) {
            // Tiles under the hit box, clamped to the layer edges. The right and bottom edges are
            // exclusive, hence the minus one. Example: layer at 0, 16-pixel tiles, hit box x 20 to
            // 52 gives columns 1 to 3.
            int startColumn = (sx1 > lx) ? ((sx1 - lx) / tileWidth) : 0;
            int startRow = (sy1 > ly)? ((sy1 - ly) / tileHeight) : 0;
			int endColumn = (sx2 >= lwidth) ? (cols - 1) : ((sx2 - 1 - lx) / tileWidth);
			int endRow = (sy2 >= lheight) ? (rows - 1) : ((sy2 - 1 - ly) / tileHeight);
            for (int r = startRow; r <= endRow; r++) {
                for (int c = startColumn; c <= endColumn; c++) {
                    // Tile value 0 is treated as empty.
                    if (layer.getTile(c, r) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the interiors of the two given rectangles overlap.
     * Each rectangle is given by its upper left (x1,y1) and lower right (x2,y2) corners.
     *
     * @return True if rectangle one overlaps at least a pixel of rectangle two.
     */
	public boolean overlaps(int r1x1, int r1y1, int r1x2, int r1y2, int r2x1,
        int r2y1, int r2x2, int r2y2) {

        // Comparisons are strict, so rectangles that only share an edge do not overlap. Example:
        // (0,0,10,10) and (10,0,20,10) give false.
        return r2x1 < r1x2 && r2y1 < r1y2 && r2x2 > r1x1 && r2y2 > r1y1;
    }
}
