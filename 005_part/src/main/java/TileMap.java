/*
 * Draws a grid of tile indices from a tileset image: 0 is an empty cell and index n shows the n-th
 * tile, counted row by row from 1. The constructor sizes the element to columns times tileWidth by
 * rows times tileHeight, stores the tileset and fills every cell with 0. setTile, fillTiles and
 * getTile check cell and tile ranges, getTileAt maps a pixel to its cell, and paint draws only
 * cells near the current clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Element {

	public int columns;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	private int tileCount;
	public int[][] tiles;
	private Image tileImage;
	private int tilesPerRow;
	
	public TileMap(int numColumns, int numRows, Image image, int tileWidth, int tileHeight) {
		// Width or height becomes -1 when a count or tile size is below 1.
		super((numColumns >= 1 && tileWidth >= 1) ? numColumns * tileWidth : -1, (numRows >= 1 && tileHeight >= 1) ? numRows * tileHeight : -1);
		this.columns = numColumns;
		this.rows = numRows;
		// Indexed [row][column].
		this.tiles = new int[numRows][numColumns];
		this.setTileSet(image, tileWidth, tileHeight);
		this.fillTiles(0, 0, numColumns, numRows, 0);
	}
	
	public void setTileSet(Image image, int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileImage = image;
		// 图块总数加1，0表示空图块
		this.tileCount = (this.tileImage.getWidth() / tileWidth * (this.tileImage.getHeight() / tileHeight) + 1);
		// Example: a 64x32 image with 16x16 tiles gives 4 tiles per row and tileCount 9, so valid
		// indices are 0 to 8; the map's own width and height are not recalculated here.
		this.tilesPerRow = (this.tileImage.getWidth() / tileWidth);
	}
	
	public void setTile(int col, int row, int tileIndex) {
		if ((col < 0) || (col >= this.columns) || (row < 0) || (row >= this.rows)) {
			throw new IndexOutOfBoundsException();
		}
		// Accepts 0 to tileCount - 1; anything else throws before the cell changes.
		if (tileIndex > 0) {
			if (tileIndex >= this.tileCount) {
				throw new IndexOutOfBoundsException();
			}
		} else if (tileIndex < 0) {
			throw new IndexOutOfBoundsException();
		}
		this.tiles[row][col] = tileIndex;
	}

	public int getTile(int col, int row) {
		if ((col < 0) || (col >= this.columns) || (row < 0) || (row >= this.rows)) {
			throw new IndexOutOfBoundsException();
		}
		return this.tiles[row][col];
	}

	protected int getTileAt(int px, int py) {
		int col = (px - this.x) / this.tileWidth;
		int row = (py - this.y) / this.tileHeight;
		// px < x is checked separately because integer division truncates toward zero: px = x - 5
		// with 16-pixel tiles gives col 0. Points off the map return 0, the empty tile.
		if ((px < this.x) || (py < this.y) || (col < 0) || (col >= this.columns) || (row < 0) || (row >= this.rows)) {
			return 0;
		}
		return this.tiles[row][col];
	}

	public void fillTiles(int col, int row, int numCols, int numRows, int tileIndex) {
		// The whole rectangle must fit; numCols or numRows of 0 are allowed, but col and row must
		// still lie inside the map.
		if ((col < 0) || (col >= this.columns) || (row < 0) || (row >= this.rows) || (numCols < 0) || (col + numCols > this.columns) || (numRows < 0)
				|| (row + numRows > this.rows)) {
			throw new IndexOutOfBoundsException();
		}
		if (tileIndex > 0) {
			if (tileIndex >= this.tileCount) {
				throw new IndexOutOfBoundsException();
			}
		} else if (tileIndex < 0) {
			throw new IndexOutOfBoundsException();
		}
		int[][] allTiles = this.tiles;
		int rowEnd = row + numRows;
		for (int r = row; r < rowEnd; r++) {
			int[] rowTiles = allTiles[r];
			int colEnd = col + numCols;
			for (int c = col; c < colEnd; c++) {
				rowTiles[c] = tileIndex;
			}
		}
	}

	public final int getTileWidth() {
		return this.tileWidth;
	}

	public final int getTileHeight() {
		return this.tileHeight;
	}

	public final int getColumns() {
		return this.columns;
	}

	public final int getRows() {
		return this.rows;
	}

	public void paint(Graphics paramGraphics) {
		if (!this.visible) {
			return;
		}
		int clipX = paramGraphics.getClipX();
		int clipY = paramGraphics.getClipY();
		int clipW = paramGraphics.getClipWidth();
		int clipH = paramGraphics.getClipHeight();
		// liesOutside is true when the clip misses the map entirely, so nothing is drawn.
		if (liesOutside(clipX, clipY, clipW, clipH)) {
			return;
		}
		// First cell comes from the clip's offset into the map, floored at 0; the last adds the
		// clip size in tiles plus one for partial cells, capped at the last index. Example: x 0,
		// clipX 20, clipW 50, tileWidth 16 give columns 1 to 5.
		int firstCol = (clipX - this.x) / this.tileWidth > 0 ? (clipX - this.x) / this.tileWidth : 0;
		int firstRow = (clipY - this.y) / this.tileHeight > 0 ? (clipY - this.y) / this.tileHeight : 0;
		int lastCol = firstCol + clipW / this.tileWidth + 1 < this.columns - 1 ? firstCol + clipW / this.tileWidth + 1 : this.columns - 1;
		int lastRow = firstRow + clipH / this.tileHeight + 1 < this.rows - 1 ? firstRow + clipH / this.tileHeight + 1 : this.rows - 1;
		int oldTranslateX = paramGraphics.getTranslateX();
		int oldTranslateY = paramGraphics.getTranslateY();
		// Origin moves to the top-left of the last cell; the loops walk right to left and bottom
		// to top, shifting the origin one cell per step.
		paramGraphics.translate(this.x + lastCol * this.tileWidth, this.y + lastRow * this.tileHeight);
		for (int col = lastCol; col >= firstCol; col--) {
			for (int row = lastRow; row >= firstRow; row--) {
				int tile = this.tiles[row][col];
				if (tile > 0) {
					int clipx = paramGraphics.getClipX();
					int clipy = paramGraphics.getClipY();
					int width = paramGraphics.getClipWidth();
					int height = paramGraphics.getClipHeight();
					// Clip is narrowed to this cell, then the whole tileset is drawn offset so
					// only the wanted tile shows; anchor 20 is TOP|LEFT.
					paramGraphics.clipRect(0, 0, this.tileWidth, this.tileHeight);
					int index = tile - 1;
					// Example: 4 tiles per row and tile 6 give index 5 and source (16, 16) with
					// 16-pixel tiles.
					int srcX = index % this.tilesPerRow * this.tileWidth;
					int srcY = index / this.tilesPerRow * this.tileHeight;
					paramGraphics.drawImage(this.tileImage, -srcX, -srcY, 20);
					// Restores the clip so the next cell is not limited to this one.
					paramGraphics.setClip(clipx, clipy, width, height);
				}
				paramGraphics.translate(0, -this.tileHeight);
			}
			// After a column the origin sits one row above firstRow; this steps one column left
			// and back down to lastRow.
			paramGraphics.translate(-this.tileWidth, this.tileHeight * (lastRow - firstRow + 1));
		}
		// getTranslateX and getTranslateY are absolute, so translating by the difference returns
		// to the translation on entry.
		paramGraphics.translate(oldTranslateX - paramGraphics.getTranslateX(), oldTranslateY - paramGraphics.getTranslateY());
	}
}
