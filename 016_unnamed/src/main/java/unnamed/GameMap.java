/*
 * Loads a level's tile grid and placed-building list from resource files, draws them relative to a
 * shared camera, moves that camera after a target, and answers per-tile terrain queries from flag
 * bits. All state is static except the building list, so loadLevel must run before paint or
 * drawBuildings on the same instance, and the tile grid must exist before any isSolid, isPassable
 * or isHazard call. Tile and building sizes and images come from LevelData, whose drawData must be
 * filled by loadDrawData before tiles or buildings are drawn or bounds computed. tick is called
 * between loading steps to push a repaint and advance a progress counter.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.GameMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMap {
    
    /**
     * Top-left corner of the visible area in map pixels; every draw subtracts it, and updateCamera
     * clamps it against the map width and the stage's bottom limit.
     */
    public static short cameraX, cameraY;
	/**
	 * Tile grid indexed [row][column]; a negative entry is an empty cell that is never drawn and
	 * answers true in every terrain query.
	 */
	public static short[][] mapTiles;
	/**
	 * Tile size and grid size start at these defaults and are replaced by loadMapData; world 2
	 * builds its empty grid from whatever values are current.
	 */
	public static short tileWidth = 24;
	public static short tileHeight = 24;
    public static short mapCols = 50;
    public static short mapRows = 64;
    /**
     * One row per placed building: [0] drawData entry, [1] left x, [2] top y, [3] layer value
     * compared by drawBuildings.
     */
    public short[][] buildings;
	/**
	 * Indexed [group][sub][item]; each item is a flat run of (element id, centre x, centre y)
	 * triples read by drawBuild and computeBuildingBounds.
	 */
	public static short[][][][] buildingData;
    /**
     * Bumped by tick and capped at 100, so the byte never wraps past 127.
     */
    public static byte frameCounter;

    /**
     * Loads the shared image at index 2 and the world tables, then reads the grid and building
     * list for the current world, with tick between steps so the screen repaints during a long
     * load. Worlds 0, 1 and 3 read map and build files; world 3 reads the files numbered 2. The
     * camera starts at (10, 0). An unknown world returns before the final tick.
     */
    public final void loadLevel() {

        GraphicsUtil.loadImage((byte) 2);

        tick();

        LevelData.loadWorld(GameLevel.worldIndex);

        switch (GameLevel.worldIndex) {
            case 0:
                tick();
                cameraX = 10;
                cameraY = 0;
                tick();

                loadMapData("/mapData0.map");
                tick();
                loadBuildData("/buildData0.map");
                break;
            case 1:
                tick();
                cameraX = 10;
                cameraY = 0;
                tick();
                loadMapData("/mapData1.map");
                tick();
                loadBuildData("/buildData1.map");
                break;

            // World 2 has no map file: the grid keeps the current mapRows by mapCols and is filled
            // with -1, so nothing tiles and every terrain query inside it answers true; buildings
            // is not reloaded here.
            case 2:
                tick();
                cameraX = 10;
                cameraY = 0;
                GameMap.mapTiles = new short[mapRows][mapCols];

                for (int i = 0; i < mapTiles.length; i++) {
                    for (int j = 0; j < mapTiles[i].length; j++) {
                        mapTiles[i][j] = -1;
                    }
                }
                GraphicsUtil.loadImage((byte) 3);

                break;

            case 3:
                tick();
                cameraX = 10;
                cameraY = 0;
                tick();

                loadMapData("/mapData2.map");
                tick();
                loadBuildData("/buildData2.map");
                break;
            default:
                return;
        }

        tick();
    }

    /**
     * World 2 shows only the scrolling background; other worlds clear to a flat colour, then draw
     * tiles, then only the buildings whose layer value is -1.
     */
    public final void paint(Graphics gfx) {
        
        if (GameLevel.worldIndex == 2) {
            drawBackground(gfx, (byte) 3);
            
        } else {
            GameScreen.fillScreen(gfx, 0x9AA9D4);
            
        }
        if (GameLevel.worldIndex != 2) {
            drawMapTiles(gfx);
            drawBuildings(gfx, -1);
        }
    }

    /**
     * Wraps the camera x into one 176-pixel period and draws three copies side by side; for
     * cameraX 200 the offset is -24, giving copies at -24, 152 and 328.
     */
    private static void drawBackground(Graphics gfx, byte imgIndex) {
        int offset = -(cameraX % 176);
        for (int i = 0; i < 3; i++) {
            gfx.drawImage(GraphicsUtil.images[imgIndex], (i * 176) + offset, 0, 0);
        }
    }

    private static void drawMapTiles(Graphics gfx) {
        // Visible range in tiles: with 24-pixel tiles, 208 / 24 + 1 gives 9, so rows startRow to
        // startRow + 9 are drawn, clamped to the last grid row and column.
        int startRow = cameraY / tileHeight;
        int startCol = cameraX / tileWidth;

        final int totalRows = 208 / tileHeight + 1;
        final int totalCols = 208 / tileWidth + 1;

        int endRow = (startRow + totalRows >= mapTiles.length) ? (mapTiles.length - 1) : (startRow + totalRows);
        int endCol = (startCol + totalCols >= mapTiles[0].length) ? (mapTiles[0].length - 1) : (startCol + totalCols);

        DirectGraphics dg = DirectUtils.getDirectGraphics(gfx); // Create once
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                if (mapTiles[row][col] >= 0) {
                    // A drawData entry of at most two values is [source image index, transform
                    // code] and is drawn through DirectGraphics with the matching rotation or
                    // flip; any longer entry means the tile value itself indexes LevelData.images
                    // and is drawn untransformed.
                    if (LevelData.drawData[mapTiles[row][col]].length <= 2) {
                        int trans = 0;
                        int imgType = LevelData.drawData[mapTiles[row][col]][1];
                        switch (imgType) {
                            case 1:
                                // Codes 1 to 3 map to the DirectGraphics rotations 90, 180 and
                                // 270, and 4 and 5 to its horizontal and vertical flips; any other
                                // code logs and draws with no transform.
                                trans = 90;
                                break;
                            case 2:
                                trans = 180;
                                break;
                            case 3:
                                trans = 270;
                                break;
                            case 4:
                                trans = 8192;
                                break;
                            case 5:
                                trans = 16384;
                                break;
                            default:
                                System.out.println("erro in drawBuild");
                                break;
                        }
                        int imageIndex = LevelData.drawData[mapTiles[row][col]][0];
                        // Screen position is grid position minus the camera; anchor 0 places the
                        // image's top-left corner there.
                        int x = col * tileWidth - cameraX;
                        int y = row * tileHeight - cameraY;
                        dg.drawImage(LevelData.images[imageIndex], x, y, 0, trans);
                    } else {

                        gfx.drawImage(LevelData.images[mapTiles[row][col]], col * tileWidth - cameraX, row * tileHeight - cameraY, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws each building whose layer value equals layer, skipping those entirely outside the 208
     * by 208 view; buildings must have been read by loadBuildData first.
     */
    public final void drawBuildings(Graphics gfx, int layer) {
        int n = buildings.length;

        for (int i = 0; i < n; i++) {
            if (layer == buildings[i][3]) {
                short buildingIndex = buildings[i][0];
                int width;
                int height;
                boolean isSingleImage = false;
                // Size comes from values [3] and [4] of the entry, or of the entry it refers to in
                // the short form; codes 1 and 3 are quarter turns, so width and height swap.
                if (LevelData.drawData[buildingIndex].length <= 2) {
                    isSingleImage = true;
                    short imageIndex = LevelData.drawData[buildingIndex][0];
                    if (LevelData.drawData[buildingIndex][1] == 1
                            || LevelData.drawData[buildingIndex][1] == 3) {
                        width = LevelData.drawData[imageIndex][4];
                        height = LevelData.drawData[imageIndex][3];
                    } else {
                        width = LevelData.drawData[imageIndex][3];
                        height = LevelData.drawData[imageIndex][4];
                    }
                } else {
                    width = LevelData.drawData[buildingIndex][3];
                    height = LevelData.drawData[buildingIndex][4];
                }
                // The cull test treats [1] and [2] as the top-left corner; a building whose edge
                // exactly touches the view edge is still drawn.
                if (buildings[i][1] + width < cameraX || buildings[i][1] > cameraX + 208
                        || buildings[i][2] + height < cameraY || buildings[i][2] > cameraY + 208) {
                    continue;
                }
                if (isSingleImage) {

                    int trans = 0; // 角度变量
                    DirectGraphics dg = DirectUtils.getDirectGraphics(gfx);

                    // 映射绘图属性
                    int imgType = LevelData.drawData[buildingIndex][1];
                    switch (imgType) {
                        case 1:
                            trans = 90;
                            break;
                        case 2:
                            trans = 180;
                            break;
                        case 3:
                            trans = 270;
                            break;
                        case 4:
                            trans = 8192;
                            break;
                        case 5:
                            trans = 16384;
                            break;
                        default:
                            System.out.println("erro in drawBuild");
                            break;
                    }
                    dg.drawImage(LevelData.images[LevelData.drawData[buildingIndex][0]],
                            buildings[i][1] - cameraX, buildings[i][2]
                            - cameraY, 0, trans);
                } else {
                    gfx.drawImage(LevelData.images[buildingIndex],
                            buildings[i][1] - cameraX,
                            buildings[i][2] - cameraY, 0);
                }
            }
        }
    }

    /**
     * Moves the camera one step toward the target and clamps it; called repeatedly, it converges
     * at up to 10 pixels per call on each axis.
     */
    public static void updateCamera(short targetX, short targetY, boolean facingRight) {

        // World 2 ignores the target and scrolls right 3 pixels per call.
        if (GameLevel.worldIndex == 2) {
            cameraX += 3;
            return;
        }

        // The desired camera keeps the target 30 pixels inside the right edge when facing right,
        // else inside the left edge. Example: facing right, cameraX 0, targetX 300 gives 0 + 178 -
        // 300 = -122, so the camera moves right by 10; once within 10 pixels it snaps to targetX -
        // 178.
        int deltaX = facingRight ? cameraX + 208 - 30 - targetX : cameraX + 30 - targetX;
        if (deltaX > 10) {
            cameraX -= 10;
        } else if (deltaX < -10) {
            cameraX += 10;
        } else {
            cameraX = (short) (facingRight ? targetX - 208 + 30 : targetX - 30);
        }

        final int cameraOffsetY = 60;
        // Vertically the target is held 164 pixels below the top edge (104 plus the 60 offset),
        // with the same 10-pixel step and snap.
        int deltaY = cameraY + 104 + cameraOffsetY - targetY;
        if (deltaY > 10) {
            cameraY -= 10;
        } else if (deltaY < -10) {
            cameraY += 10;
        } else {
            cameraY = (short) (targetY - 104 - cameraOffsetY);
        }

        int minX, minY;
        // During a cutscene the lower limits come from LevelData.scrollLimits; otherwise both are
        // 0.
        if (GameLevel.inCutscene) {
            minX = LevelData.scrollLimits[0];
            minY = LevelData.scrollLimits[1];
            cameraX = (short) Math.max(minX, cameraX);
            // The upper x clamp keeps the right edge within the map width; with 50 columns of 24
            // pixels the map is 1200 wide, so cameraX tops out at 992. It runs after the lower
            // clamp, so it wins if the two conflict.
            cameraX = (short) (Math.min(mapCols * tileWidth, cameraX + 208) - 208);
        } else {
            minX = 0;
            minY = 0;
            cameraX = (short) Math.max(minX, cameraX);
            cameraX = (short) (Math.min(mapCols * tileWidth, cameraX + 208) - 208);
        }

        cameraY = (short) Math.max(minY, cameraY);
        // The bottom limit is the stage's exitShop entry [1], not the map height.
        cameraY = (short) (Math.min(GameLevel.exitShop[GameLevel.worldIndex][GameLevel.stageIndex][1], cameraY + 208) - 208);
    }

    /**
     * Reads the shared drawData table: a short count, then for each entry a short length followed
     * by that many shorts. On any read failure it logs and leaves the table as far as it got.
     */
    public final void loadDrawData(String filePath) {

        Object stream = null;
        stream = new DataInputStream(getClass().getResourceAsStream(filePath));

        try {

            LevelData.drawData = new short[((DataInputStream) stream).readShort()][];
            for (int i = 0; i < LevelData.drawData.length; i++) {
                LevelData.drawData[i] = new short[((DataInputStream) stream).readShort()];
                for (int j = 0; j < LevelData.drawData[i].length; j++) {
                    LevelData.drawData[i][j] = ((DataInputStream) stream).readShort();

                }
            }
            ((DataInputStream) stream).close();
        } catch (Exception e) {
            System.out.println("erro in readnDrawPosData");
        }
    }

    /**
     * Skips one header byte, then reads columns, rows, tile width and tile height as signed bytes,
     * so each must be at most 127, then columns times rows shorts in row-major order.
     */
    private final void loadMapData(String filePath) {

        Object stream = null;
        stream = new DataInputStream(getClass().getResourceAsStream(filePath));

        try {
            ((DataInputStream) stream).readByte();

            mapCols = ((DataInputStream) stream).readByte();
            mapRows = ((DataInputStream) stream).readByte();
            tileWidth = ((DataInputStream) stream).readByte();
            tileHeight = ((DataInputStream) stream).readByte();
            GameMap.mapTiles = new short[mapRows][mapCols];

            // x is the row and y the column: with 50 columns the 51st value lands in [1][0].
            int x = 0;
            int y = 0;
            for (int i = 0; i < mapCols * mapRows; i++) {
                mapTiles[x][y] = ((DataInputStream) stream).readShort();

                y++;
                if (y >= mapCols) {
                    y = 0;
                    x++;
                }

            }
            ((DataInputStream) stream).close();
        } catch (Exception e) {
            System.out.println("erro in readMapData");
        }
    }

    /**
     * Skips a leading short, reads the building count, then four shorts per building in the order
     * id, x, y, layer.
     */
    private final void loadBuildData(String pathName) {

        Object loader = null;

        loader = new DataInputStream(getClass().getResourceAsStream(pathName));

        try {
            ((DataInputStream) loader).readShort();

            buildings = new short[((DataInputStream) loader).readShort()][4];
            for (int i = 0; i < buildings.length; i++) {
                buildings[i][0] = ((DataInputStream) loader).readShort();
                buildings[i][1] = ((DataInputStream) loader).readShort();
                buildings[i][2] = ((DataInputStream) loader).readShort();
                buildings[i][3] = ((DataInputStream) loader).readShort();
            }

            ((DataInputStream) loader).close();
        } catch (Exception e) {
            System.out.println("erro in readBuildData");
        }
    }

    /**
     * Reads all four levels of array sizes first, outermost to innermost, then every value in the
     * same nesting order, so the file must follow that two-pass layout. It then derives bounds and
     * a default draw order from the result, with tick between steps.
     */
    public final void loadBuildingData(String filePath) {
        Object stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(filePath));
            buildingData = new short[((DataInputStream) stream).readShort()][][][];
            for (int i = 0; i < buildingData.length; i++) {
                buildingData[i] = new short[((DataInputStream) stream).readShort()][][];
                for (int j = 0; j < buildingData[i].length; j++) {
                    buildingData[i][j] = new short[((DataInputStream) stream).readShort()][];
                    for (int k = 0; k < buildingData[i][j].length; k++) {
                        buildingData[i][j][k] = new short[((DataInputStream) stream).readShort()];
                    }
                }
            }

            for (int i = 0; i < buildingData.length; i++) {
                for (int j = 0; j < buildingData[i].length; j++) {
                    for (int k = 0; k < buildingData[i][j].length; k++) {
                        for (int l = 0; l < buildingData[i][j][k].length; l++) {
                            buildingData[i][j][k][l] = ((DataInputStream) stream).readShort();
                        }
                    }
                }
            }

            ((DataInputStream) stream).close();
        } catch (Exception e) {
            System.out.println("read read error! " + e.toString());
        }
        tick();
        computeBuildingBounds();
        tick();
        initDrawOrder();
        tick();
    }

    /**
     * For each item, takes the union of its elements' centred boxes and stores four shorts per
     * item: left, top, width, height, relative to the item's origin.
     */
    private static void computeBuildingBounds() {
        LevelData.drawBounds = new short[buildingData.length][][];
        for (int i = 0; i < buildingData.length; i++) {
            LevelData.drawBounds[i] = new short[buildingData[i].length][];
            for (int j = 0; j < buildingData[i].length; j++) {
                LevelData.drawBounds[i][j] = new short[buildingData[i][j].length * 4];
                for (int k = 0; k < buildingData[i][j].length; k++) {
                    // Starting at 100 and -100 means left and top never exceed 100 and right and
                    // bottom never fall below -100; an item with no triples yields left 100, top
                    // 100 and width and height -200.
                    int left = 100;
                    int right = -100;
                    int top = 100;
                    int bottom = -100;
                    for (int l = 0; l < buildingData[i][j][k].length / 3; l++) {
                        short buildingId = buildingData[i][j][k][l * 3 + 0];
                        short posX = buildingData[i][j][k][l * 3 + 1];
                        short posY = buildingData[i][j][k][l * 3 + 2];
                        short width, height;
                        if (LevelData.drawData[buildingId].length <= 2) {
                            short actualId = LevelData.drawData[buildingId][0];
                            if (LevelData.drawData[buildingId][1] == 1
                                    || LevelData.drawData[buildingId][1] == 3) {
                                width = LevelData.drawData[actualId][4];
                                height = LevelData.drawData[actualId][3];
                            } else {
                                width = LevelData.drawData[actualId][3];
                                height = LevelData.drawData[actualId][4];
                            }
                        } else {
                            width = LevelData.drawData[buildingId][3];
                            height = LevelData.drawData[buildingId][4];
                        }
                        // Half sizes use integer division, so an element 25 wide at x 0 spans -12
                        // to 12.
                        if (left > posX - width / 2) {
                            left = posX - width / 2;
                        }
                        if (right < posX + width / 2) {
                            right = posX + width / 2;
                        }

                        if (top > posY - height / 2) {
                            top = posY - height / 2;
                        }
                        if (bottom < posY + height / 2) {
                            bottom = posY + height / 2;
                        }
                    }
                    LevelData.drawBounds[i][j][k * 4 + 0] = (short) left;
                    LevelData.drawBounds[i][j][k * 4 + 1] = (short) top;
                    LevelData.drawBounds[i][j][k * 4 + 2] = (short) (right - left);
                    LevelData.drawBounds[i][j][k * 4 + 3] = (short) (bottom - top);
                }
            }
        }
    }

    /**
     * Fills each group and sub list with the identity order 0, 1, 2 and so on, one byte per item;
     * an index above 127 wraps when cast to byte.
     */
    private static void initDrawOrder() {
        LevelData.drawOrder = new byte[buildingData.length][][];
        for (int i = 0; i < buildingData.length; i++) {
            LevelData.drawOrder[i] = new byte[buildingData[i].length][];
            for (int j = 0; j < LevelData.drawOrder[i].length; j++) {
                LevelData.drawOrder[i][j] = new byte[buildingData[i][j].length];
                for (int k = 0; k < LevelData.drawOrder[i][j].length; k++) {
                    LevelData.drawOrder[i][j][k] = (byte) k;
                    
                }
            }
        }
    }

    /**
     * Converts pixels to a tile and tests bit 0 of that tile's flags. Cells outside the grid
     * answer false and empty cells true. Division truncates toward zero, so x from -23 to -1 maps
     * to column 0 rather than off the grid.
     */
    public static final boolean isSolid(int pixelX, int pixelY) {
        int tileX = pixelX / tileWidth;
        int tileY = pixelY / tileHeight;

        if (tileY < 0 || tileX < 0 || tileY >= mapTiles.length || tileX >= mapTiles[tileY].length) {
            return false;
        }
        if (mapTiles[tileY][tileX] < 0) {
            return true;
        }

        byte terrainFlag = (byte) (LevelData.tileFlags[GameLevel.worldIndex][tileIndex(tileY, tileX)] & 0x01);

        return terrainFlag != 0;
    }

    /**
     * Same lookup as isSolid, testing bit 1 of the tile's flags.
     */
    public static final boolean isPassable(int pixelX, int pixelY) {
        int tileX = pixelX / tileWidth;
        int tileY = pixelY / tileHeight;

        if (tileY < 0 || tileX < 0 || tileY >= mapTiles.length || tileX >= mapTiles[tileY].length) {
            return false;
        }
        if (mapTiles[tileY][tileX] < 0) {
            return true;
        }

        byte terrainFlag = (byte) ((LevelData.tileFlags[GameLevel.worldIndex][tileIndex(tileY, tileX)] >> 1) & 0x01);

        return terrainFlag != 0;
    }

    /**
     * Same lookup as isSolid, testing bit 2 of the tile's flags.
     */
    public static final boolean isHazard(int pixelX, int pixelY) {
        int tileX = pixelX / tileWidth;
        int tileY = pixelY / tileHeight;

        if (tileY < 0 || tileX < 0 || tileY >= mapTiles.length || tileX >= mapTiles[tileY].length) {
            return false;
        }

        if (mapTiles[tileY][tileX] < 0) {
            return true;
        }

        byte terrainFlag = (byte) ((LevelData.tileFlags[GameLevel.worldIndex][tileIndex(tileY, tileX)] >> 2) & 0x01);

        return terrainFlag != 0;
    }

    /**
     * serviceRepaints blocks until the pending paint finishes, so the screen redraws between
     * loading steps even though loading runs without returning.
     */
    public static final void tick() {

        frameCounter++;
        if (frameCounter > 100) {
            frameCounter = 100;
        }

        ((Canvas) GameMIDlet.canvas).repaint();
        ((Canvas) GameMIDlet.canvas).serviceRepaints();

    }

    /**
     * Maps a tile value into the current world's flag table by subtracting a fixed per-world base;
     * any result outside the table, or a world with no case, uses entry 0.
     */
    private static final int tileIndex(int tileY, int tileX) {
        int index = 0;
        switch (GameLevel.worldIndex) {
            case 0:
                index = mapTiles[tileY][tileX];
                break;
            case 1:
                index = mapTiles[tileY][tileX] - 1142;
                break;
            case 2:
            case 3:
                index = mapTiles[tileY][tileX] - 1177;
                break;
        }
        if (index >= LevelData.tileFlags[GameLevel.worldIndex].length || index < 0) {
            index = 0;
        }
        return index;
    }
}
