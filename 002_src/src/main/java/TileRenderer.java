/*
 * Renders the level map into an off-screen buffer used as a circular strip of tile columns, which
 * drawBuffer copies to the screen at the current scroll offset. paint redraws the whole buffer
 * from game.tiles when dirty is set, then calls paintTiles, which fills the incoming column a few
 * rows per scroll tick; paintTiles can also redraw one tile. refresh reloads images and map for
 * game.phase and forces a full redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer {

	private static final int NUM_VISIBLE_ROWS = 15;

	private GameCanvas2 game;
	int viewWidth, viewHeight;
	int tileSize = 16;
	public boolean dirty, scrollReset;
	int lastLevel = -1;
	Image backgroundImage, tileSheet, bonusSheet;
	final int tilesPerRow = 32;
	Image buffer;
	Graphics bufferGraphics;

	public TileRenderer(GameCanvas2 game) {
		this.game = game;
		viewWidth = game.cameraX;
		viewHeight = game.viewHeight;
		createBuffer();
	}

	public void refresh() {
		if (lastLevel == game.phase && game.phase != 3) {
		}
		loadBackground();
		loadImages();
		lastLevel = game.phase;
		dirty = true;
		scrollReset = true;
	}

	public void loadBackground() {
		if (game.tileSet == 1 || game.tileSet == 2) {
			backgroundImage = game.loadImageEntry("/b.dat", game.phase - 1);
		}
	}

	public void loadImages() {
		loadTiles();
		loadMap();
	}

	public void loadMap() {
		game.tiles = game.readMap(game.phase, false);
	}

	public void createBuffer() {
		// A viewWidth of 240 gives (15 + 2) * 16 = 272 by 240 pixels, two columns beyond the
		// screen.
		buffer = Image.createImage((viewWidth / tileSize + 2) * tileSize,
				NUM_VISIBLE_ROWS * tileSize);
		bufferGraphics = buffer.getGraphics();
	}

	public void loadTiles() {
		tileSheet = game.loadImageEntry("/t.dat", game.phase - 1);
		if (game.phase == 1 || game.phase == 2 || game.phase == 7) {
			bonusSheet = game.loadImageEntry("/t.dat", 7 + game.phase - 1);
		}
	}

	public void drawBuffer(Graphics graphics) {
		// Anchor 20 is TOP|LEFT. With flag 3, scrollTicks 4 and viewWidth 240, the first copy
		// spans -52 to 220, and ax = -(16 + 4) + 240 = 220, so a second copy fills the last 20
		// pixels.
		graphics.drawImage(buffer, -(game.flag * tileSize + game.scrollTicks),
				0 - game.cameraY, 20);

		int ax = -((game.flag - 2) * tileSize + game.scrollTicks) + viewWidth;
		if (viewWidth - ax > 0) {
			graphics.drawImage(buffer, ax, 0 - game.cameraY, 20);
		}
	}

	public void paint() {
		if (dirty) {
			if (game.phase == 3) {
				loadMap();
			}

			int drawX = 0;
			for (int tx = 0; tx < viewWidth / tileSize + 1; tx++) {
				for (int ty = 0; ty < NUM_VISIBLE_ROWS; ty++) {
					bufferGraphics.setClip(drawX, tileSize * ty, tileSize,
							tileSize);
					// Black replaces the background for tileSet 0, and in phase 1 while scrollRow
					// plus the screen width in tiles is below 112 or at least 220.
					if (game.tileSet == 0
							|| (game.phase == 1
									&& (game.scrollRow + viewWidth / tileSize < 112 || game.scrollRow
									+ viewWidth / tileSize >= 220))) {
						bufferGraphics.setColor(0, 0, 0);
						bufferGraphics.fillRect(drawX, tileSize * ty, tileSize,
								tileSize);
					} else {
						int bx = tx % (backgroundImage.getWidth() / tileSize)
								* tileSize;
						int by = ty % (backgroundImage.getHeight() / tileSize)
								* tileSize;
						bufferGraphics.drawImage(backgroundImage, drawX - bx,
								tileSize * ty - by, 20);
					}
					// tiles is indexed [column][row]. A nonzero tileIds entry swaps the glyph, but
					// the transform still comes from tileFlags of the map id.
					int tid = game.tiles[tx + game.scrollRow][ty];
					int glyphId = tid;
					if (game.tileIds[tid] != 0) {
						glyphId = game.tileIds[tid];
					}
					Image image = tileSheet;
					if (glyphId >= game.stageLimits[game.phase - 1]) {
						image = bonusSheet;
						glyphId -= game.stageLimits[game.phase - 1];
					}
					// There are 32 glyphs per sheet row, so glyph 70 is read from (96, 32). Glyph
					// 0 leaves only the background.
					int sx = glyphId % tilesPerRow * tileSize;
					int sy = glyphId / tilesPerRow * tileSize;
					if (glyphId != 0)
						bufferGraphics.drawRegion(image, sx, sy, tileSize,
								tileSize, game.tileFlags[tid], drawX,
								tileSize * ty, 20);
				}
				drawX += tileSize;
			}
			dirty = false;
		}
		paintTiles(0, 0, 0, false);

	}

	public void paintTiles(int tx, int ty, int glyphId, boolean partialUpdate) {
		int vtx;

		if (partialUpdate == false) {
			// number of rows redrawn per scroll step
			int seg = NUM_VISIBLE_ROWS * 10
					/ (tileSize / game.driftSpeed);
			// Rounds up in tenths. With driftSpeed 4, a tile takes 4 ticks and 150 / 4 = 37
			// becomes 40, so seg is 4 and tick crow redraws rows 4*crow to 4*crow+3.
			if (seg % 10 > 0) {
				seg -= seg % 10;
				seg += 10;
			}
			seg /= 10;

			int crow = game.scrollTicks / game.driftSpeed;
			int stx = crow * seg;

			if (scrollReset) {
				stx = 0;
				seg = NUM_VISIBLE_ROWS;
				scrollReset = false;

			}
			for (vtx = stx; vtx < stx + seg; vtx++) {
				// The last step can run past row 14 (rows 12 to 15 here), so the extra rows are
				// skipped.
				if (vtx < NUM_VISIBLE_ROWS) {
					tx = game.flag - 1;
					if (tx < 0) {
						tx += game.wrapPeriod;
					}
					bufferGraphics.setClip(tileSize * tx, vtx * tileSize,
							tileSize, tileSize);
					if (game.tileSet == 0
							|| (game.phase == 1
									&& (game.scrollRow + viewWidth / tileSize < 112 || game.scrollRow
									+ viewWidth / tileSize >= 220))) {
						bufferGraphics.setColor(0, 0, 0);
						bufferGraphics.fillRect(tileSize * tx, vtx * tileSize,
								tileSize, tileSize);
					} else {
						int bx = game.scrollRow
								% (backgroundImage.getWidth() / tileSize)
								* tileSize;
						int by = vtx % (backgroundImage.getHeight() / tileSize)
								* tileSize;
						bufferGraphics.drawImage(backgroundImage, tileSize * tx
								- bx, tileSize * vtx - by, 20);
						// Inside the bands 112 to 127 and 204 to 219, a black strip is centred in
						// each tile: at 120, h = 8 covers pixels 4 to 11 of the tile; at 210, h =
						// 6.
						if (game.phase == 1
								&& ((game.scrollRow + viewWidth / tileSize >= 112 && game.scrollRow
										+ viewWidth / tileSize < 128) || (game.scrollRow
										+ viewWidth / tileSize >= 204 && game.scrollRow
										+ viewWidth / tileSize < 220))) {
							int h = 0;
							if (game.scrollRow + viewWidth / tileSize < 128)
								h = 128 - (game.scrollRow + viewWidth
										/ tileSize);
							else
								h = tileSize
										- (220 - (game.scrollRow + viewWidth
												/ tileSize));
							bufferGraphics.setColor(0, 0, 0);
							bufferGraphics.fillRect(tileSize * tx, tileSize
									* vtx + (tileSize / 2 - h / 2), tileSize, h);
						}
					}
					// Reads the map column one past the last column paint covers; tileFlags is
					// taken before any remapping.
					int tid = game.tiles[game.scrollRow + 1 + viewWidth
							/ tileSize][vtx];
					int t = 0;
					t = game.tileFlags[tid];

					if (game.tileIds[tid] != 0)
						tid = game.tileIds[tid];

					Image image;
					if (tid < game.stageLimits[game.phase - 1])
						image = tileSheet;
					else {
						image = bonusSheet;
						tid -= game.stageLimits[game.phase - 1];
					}
					int sx = tid % tilesPerRow * tileSize;
					int sy = tid / tilesPerRow * tileSize;
					if (tid > 0)
						bufferGraphics.drawRegion(image, sx, sy, tileSize,
								tileSize, t, tileSize * tx, vtx * tileSize, 20);
				}
			}

		} else {
			// Redraws one tile at map position tx, ty. y snaps down to a tile row and x is placed
			// after the column behind flag; for example, flag 3, scrollTicks 4 and x 40 give 2*16
			// + (44/16 + 1)*16 = 80, wrapped by the buffer width.
			int x = game.toPixel(tx);
			int y = game.toPixel(ty);

			ty = y / tileSize * tileSize;

			tx = game.flag - 1;
			if (tx < 0) {
				tx += game.wrapPeriod;
			}
			tx = tx * tileSize + ((x + game.scrollTicks) / tileSize + 1)
					* tileSize;
			if (tx >= buffer.getWidth()) {
				tx -= buffer.getWidth();
			}

			bufferGraphics.setClip(tx, ty, tileSize, tileSize);
			int sx = glyphId % tilesPerRow * tileSize;
			int sy = glyphId / tilesPerRow * tileSize;
			// Glyph 0 clears to black; any other glyph is drawn untransformed from tileSheet.
			if (glyphId == 0) {
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.fillRect(tx, ty, tileSize, tileSize);
			} else {
				bufferGraphics.drawRegion(tileSheet, sx, sy, tileSize,
						tileSize, 0, tx, ty, 20);
			}

		}
	}

}
