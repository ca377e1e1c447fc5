package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls a tile map through a back buffer used as a ring. Columns that leave one edge are
 * repainted for the other edge, and paint draws a second copy of the buffer beside the first to
 * cover the gap.
 */
public class Stage {

    //engine state trackers
    public boolean stopping = false;
    public boolean dirty = false;
    public boolean needsRedraw = false;

    //scrolling control vars
    public boolean scrollingLeft = false;
    public boolean scrollingRight = false;
    public boolean scrollingDown = false;
    public boolean scrollingUp = false;

    //backbuffer sizes
    private static int bufferWidth   = 0;
    private static int bufferHeight  = 0;
    private Image tileImage          = null;
    private static Image buffer      = null;
    public int offsetX               = 0;
    public int offsetY               = 0;
    private int redrawX              = 0;
    private int frameCounter         = 0;
    private int bufferRows           = 0;
    private int bufferCols           = 0;
    public int tileRow               = 0;
    public int tileCol               = 0;
    private int mapRows              = 0;
    private int mapCols              = 0;
    private int direction            = 0;

    private Vector sprites      = null;
    private Vector extraSprites = null;
    private byte[][] tileMap    = null;
    private Sprite player       = null;
    private int viewWidth       = 0;
    private int viewHeight      = 0;

    public Stage(int screenWidth, int screenHeight, byte[][] map, Sprite PLAYER, Vector spriteList, Vector extras, int spawnX) {
        init(screenWidth, screenHeight, map, PLAYER, spriteList, extras, spawnX);
    }

    private void init(int screenWidth, int screenHeight, byte[][] map, Sprite PLAYER, Vector spriteList, Vector extras, int spawnX) {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        tileMap = map;
        player = PLAYER;
        sprites = spriteList;
        extraSprites = extras;
        mapRows = map.length;       //store number of rows of tiles in map array
        // The map must be non-empty, and every row at least as long as row 0, since all rows are
        // indexed up to mapCols-1.
        mapCols = map[0].length;    //store number of columns of tiles in map array

        //load tile image
        try
        {
            // A load failure is ignored and tileImage stays null.
            tileImage = Image.createImage("/fbg.png");
        }
        catch(IOException e)
        {}

        // The screen is rounded up to whole tiles plus one spare tile, then 64 px are added.
        // Example: a 176x208 screen gives a 256x288 buffer, 8 columns by 9 rows.
        bufferWidth = ((screenWidth/32)+1)*32+64;
        bufferHeight = ((screenHeight/32)+1)*32+64;
        bufferRows = bufferHeight/32;
        bufferCols = bufferWidth/32;

        //initial map position values
        tileRow = mapRows - 1;
        // renderBuffer puts tileRow on the bottom buffer row, so starting at mapRows-1 lines up
        // the map's last row with the buffer bottom. Column spawnX starts at buffer x 0.
        direction = 0;
        tileCol = spawnX;
        offsetX = 0;

        //begin scrolling right
        scrollingRight = true;

        //create the back buffer
        resetOffset();
        // The buffer must exist before renderBuffer draws into it.
        createBuffer();
        renderBuffer();    //draw current tiles to graphics buffer
    }

    /**
     * update keeps offsetY between -64 and 0. The buffer is at least one tile plus 64 px taller
     * than the screen, so its bottom stays below the screen: height 208 with buffer 288 leaves the
     * bottom at 224 when offsetY is -64.
     */
    public void resetOffset() {
        offsetY = -32;
    }

    /**
     * 0 right, 1 left, 2 down, 3 up. A horizontal request against the current scroll only sets
     * stopping; update turns around at the next tile boundary. Further horizontal requests are
     * ignored until then.
     */
    public void setDirection(int dir) {
        switch( dir ) {
            case 0:      //right
                if(!stopping) {
                    if(scrollingLeft) {
                        //we are already scrolling in direction opposite player's destination
                        //so set stopping to true and prepare for a smooth stop
                        stopping = true;
                        player.animating = true;
                    }
                    else {
                        player.setState(Sprite.STATE_WALK_RIGHT);
                        scrollingRight = true;
                        scrollingLeft = false;
                    }
                }
                break;

            case 1:       //left
                if(!stopping) {
                    if(scrollingRight) {
                        //same as above
                        stopping = true;
                        player.animating = true;
                    }
                    else {
                        player.setState(Sprite.STATE_WALK_LEFT);
                        scrollingLeft = true;
                        scrollingRight = false;
                    }
                }
                break;

            case 2:       //down
                // Scrolling the view down moves the player up. setState also clears the player's
                // horizontal movement but leaves the scroll direction as it was.
                player.setState(Sprite.STATE_JUMP_UP);
                scrollingDown = true;
                scrollingUp = false;
                break;

            case 3:       //up
                player.setState(Sprite.STATE_DIVE_DOWN);
                scrollingUp = true;
                scrollingDown = false;
                break;
        }
    }

    //get the image to draw - from backbuffer
    public Image getImage() {
        return buffer;
    }

    //draw map image
    public void paint(Graphics g) {
        //draw width of map before and after main width if scrolling
        //to create effect of seamless movement

        if(scrollingRight)
            g.drawImage(getImage(),offsetX + getImage().getWidth(),offsetY,Graphics.LEFT|Graphics.TOP);

        // Right scrolling moves offsetX from 0 toward -width, so the copy at offsetX+width fills
        // the right side; left scrolling mirrors this. With width 256 and offsetX -100 the copies
        // cover -100..156 and 156..412.
        if(scrollingLeft)
            g.drawImage(getImage(),offsetX - (getImage().getWidth()) ,offsetY,Graphics.LEFT|Graphics.TOP);

        g.drawImage(getImage(), offsetX, offsetY, Graphics.LEFT|Graphics.TOP);
    }

    /**
     * One pixel per call in each direction. The flags are cleared first, so a caller must act on
     * needsRedraw by calling renderColumn before the next update.
     */
    public void update() throws Exception {
        dirty = false;
        needsRedraw = false;
        int speed = 1;		//number of pixels to scroll per frame
        int tileSize = 32;	//width in pixels of tile
        int v_speed = 1;

        //move scroll view vertically
        if( scrollingDown ) {
            if(offsetY < 0) {
                offsetY+=v_speed;
                // Every sprite shifts with the vertical scroll so it keeps its place on the map.
                // offsetY stops at 0 going down and at -64 going up.
                for(int i=0;i<sprites.size();i++) {
                    Sprite spr = (Sprite)sprites.elementAt(i);
                    spr.y+=v_speed;
                }
                for(int i=0;i<extraSprites.size();i++) {
                    Sprite spr = (Sprite)extraSprites.elementAt(i);
                    spr.y+=v_speed;
                }
            }
        }
        else if( scrollingUp ) {
            //limit how far the view can scroll up
            if(offsetY > -64) {
                offsetY-=v_speed;
                for(int i=0;i<sprites.size();i++) {
                    Sprite spr = (Sprite)sprites.elementAt(i);
                    spr.y-=v_speed;
                }
                for(int i=0;i<extraSprites.size();i++) {
                    Sprite spr = (Sprite)extraSprites.elementAt(i);
                    spr.y-=v_speed;
                }
            }
        }

        //move scroll view horizontally
        if(scrollingRight) {
            offsetX -= speed;
            // Java's % keeps the sign, so -32, -64 and so on also give 0. The first hit after
            // starting at 0 is -32.
            if( offsetX % tileSize == 0 ) { //when the last remaining (tile size - num pixels) hits 0
                if( stopping ) {
                    //user is tyring to move to the west (left)
                    //so reverse the direction of scroll
                    rewindColumn();
                }
                else {
                    //if the view reaches the end of the tilemap horizontally,
                    //reverse the direction of scroll
                    if(tileCol == mapCols-bufferCols) {
                        // The buffer now shows tileCol to tileCol+bufferCols-1, which equals
                        // mapCols-1, the last map column, so the scroll turns around here.
                        rewindColumn();
                    }
                    else {
                        tileCol++;
                        if(tileCol > mapCols - 1) {
                            // Reached only when tileCol started beyond mapCols-bufferCols, for
                            // example with a large spawnX.
                            tileCol = 0;
                        }

                        if( offsetX < bufferWidth ) {
                            //draw next column in correct position
                            redrawX =  -(offsetX + tileSize);
                            // This is the slot that just scrolled off the left side; it reappears
                            // at the right end of the copy drawn at offsetX+width. offsetX -32
                            // gives redrawX 0, and -64 gives 32.
                            needsRedraw = true;
                        }
                        direction = 0;
                    }
                }
            }

            //reset offset position to 0 on the map
            if(offsetX == -getImage().getWidth()) {
                // The width is a multiple of 32, so this always falls on a boundary already
                // handled above in the same call.
                offsetX = 0;
            }
        }

        if(scrollingLeft) {
            //increase offset toward end of map
            offsetX += speed;
            if(offsetX % tileSize == 0) { //when the last remaining (tile size - num pixels) hits 0
                if (stopping) {
                    //user is tyring to move to the east (right)
                    //so reverse the direction of scroll
                    advanceColumn();
                }
                else {
                    //if the view reaches the beginning of the tilemap horizontally,
                    //reverse the direction of scroll
                    if(tileCol == 0) {
                        // At map column 0 the left scroll turns around.
                        advanceColumn();
                    }
                    else {
                        tileCol--;
                        if(tileCol < 0) {
                            tileCol = mapCols-1;
                        }
                        // Examples with bufferWidth 256: offsetX 32 gives 160, 224 gives -32 which
                        // wraps to 224, and 256 gives -64 which wraps to 192.
                        redrawX = (bufferWidth) - (offsetX + (tileSize*2));
                        if(redrawX < 0) redrawX = bufferWidth + redrawX;
                        needsRedraw = true;
                        direction = 1;
                    }
                }
            }
            //reset offset position back to 0 on the map
            if(offsetX == getImage().getWidth()) {
                offsetX = 0;
            }
        }
    }

    //creates the back buffer image and fills it with solid black color
    private static void createBuffer() {
        // Reads the static sizes, so init must set them before this runs.
        buffer = null;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        buffer.getGraphics().setColor(0,0,0);
        buffer.getGraphics().fillRect(0,0,buffer.getWidth(),buffer.getHeight());
    }

    //paint the required rows and columns determined by tile offset and map orientation
    public void renderBuffer() {
        // Fills the whole buffer from the bottom-left, rows going up and columns going right. Row
        // and column indexes both wrap, so a map smaller than the buffer repeats. Each tile is
        // copied by clipping to its 32x32 cell and drawing the whole sheet shifted by the tile's
        // cutout point.
        Graphics tileGraphics = buffer.getGraphics();
        int TILE_SIZE = 32;
        int y = bufferHeight-TILE_SIZE;	        //current y axis position on graphics buffer
        int row = tileRow;		                //row (vertical offset) of tile to draw beginning from bottom
        int x = 0; 		                        //current x axis position on graphics buffer
        int col = tileCol;
        int tile;
        int i;

        i = 0;	//counter for number of tiles painted
        //ROWS
        try{
        while( y >= 0 ) {
            //COLUMNS
            while( x < bufferWidth ) {
                //get tile to draw from 2d tilemap array
                tile = tileMap[row][col];
                // An out-of-range tile byte throws here. The catch below prints it, leaves the
                // rest of the buffer unpainted, and still clears both flags.
                int cutouts[] = Assets.TILE_SHEET_COORDS[0][tile];

                //clip the image region to be painted
                tileGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);

                //draw tile from tilesheet in correct position on buffer
                tileGraphics.drawImage(tileImage, (x-cutouts[0]), (y-cutouts[1]), Graphics.LEFT|Graphics.TOP);

                //reset clip region to full screen
                tileGraphics.setClip(0, 0, viewWidth, viewHeight);

                //increase tiles drawn counter
                i++;

                //advance column position on map
                col++;

                //loop back to first column of map - wraparound
                if(col > mapCols-1) {
                    col = 0;
                }

                //move right to next column of buffer
                x += TILE_SIZE;
            }

            //advance row position on map
            if(--row < 0 ) row = mapRows-1;

            //reset column index to starting value from current direction
            col = tileCol;

            //reset buffer pos to initial x coordinate
            x = 0;

            //move up to next row of buffer
            y -= TILE_SIZE;
        }
        }catch(Exception e){e.printStackTrace();}

        dirty = false;
        needsRedraw = false;
    }

    //paint next column
    public void renderColumn() {
        // Paints one column at redrawX, starting from map row mapRows-1 at the bottom and working
        // up.
        Graphics tileGraphics = buffer.getGraphics();
        int a = redrawX;
        int TILE_SIZE = 32;
        int x = a; 		//current x axis position of graphics buffer
        int y;			//current y axis position on graphics buffer
        int row = mapRows - 1;		//row (vertical offset) of tile to draw beginning from bottom
        int col = tileCol;		//current column ofset on map
        int tile;
        int i = 0;

        //account for offset of view to the right
        if( scrollingRight ) {
            // This is the rightmost buffer column: tileCol 5 with 8 columns gives 12.
            col = tileCol + bufferCols-1;
        }

        //account for offset of view to the left
        if( scrollingLeft ) {
            col = tileCol;
        }

        //check to see if new column is within bounds of map array
        //if not then just return
        if(col < mapCols && col >= 0) {
            // Unlike renderBuffer, the column index does not wrap. Out of range, nothing is drawn
            // and needsRedraw stays set. A bad tile byte throws to the caller here.
            y = bufferHeight-TILE_SIZE;
            //Rows
            while( y >= 0 ) {
                //get tile to draw from 2d tilemap array
                tile = tileMap[row][col];
                int cutouts[] = Assets.TILE_SHEET_COORDS[0][tile];

                //clip the image region to be painted
                tileGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);

                //Use tile to get correct image from strip
                tileGraphics.drawImage(tileImage, (x-cutouts[0]), (y-cutouts[1]), Graphics.LEFT|Graphics.TOP);

                //reset clip to full screen
                tileGraphics.setClip(0, 0, viewWidth, viewHeight);

                i++;
                //move up to next row of buffer
                y -= TILE_SIZE;

                //wraparound to bottom of array
                if(--row < 0 ) row = mapRows-1;
            }
            needsRedraw = false;
        }
    }

    private void rewindColumn() {
        // The buffer is redrawn in map order from x 0, and -64 puts the screen's left edge two
        // tiles into it.
        offsetX = -64;
        stopping = false;
        scrollingRight = false;
        scrollingLeft = true;
        player.animating = false;
        player.frame = 0;
        // WALK_LEFT sets animSet 0 and state 1. STATE_STOP has no case in setState, so it only
        // clears movement, leaving the player facing left but still.
        player.setState(Sprite.STATE_WALK_LEFT);
        player.setState(Sprite.STATE_STOP);

        tileCol--;
        if(tileCol < 0) {
            tileCol = mapCols-1;
        }
        renderBuffer();
    }

    private void advanceColumn() {
        offsetX = 0;
        stopping = false;
        scrollingRight = true;
        scrollingLeft = false;
        player.animating = false;
        player.frame = 0;
        // Same pattern as rewindColumn: the player ends up facing right but not moving.
        player.setState(Sprite.STATE_WALK_RIGHT);
        player.setState(Sprite.STATE_STOP);

        tileCol++;
        if(tileCol > mapCols-1) {
            tileCol = 0;
        }
        renderBuffer();
    }
}
