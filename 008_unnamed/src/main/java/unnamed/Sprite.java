package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from a sheet; each frame is an {x,y} point in the sheet, chosen by
 * [animSet][frame].
 */
public class Sprite {
    public int state                = 0;       //0=right, 1=left
    public Image image             = null;    //bitmap
    public int frame                = 0;       //current frame
    public int animSet              = 0;
    public int x 			        = 0;	     //current x position
    public int y 			        = 0;    	 //current y position
    public int width 		        = 0;    	 //width of entire animation frame
    public int height 		        = 0;    	 //height of entire animation frame
    public int[][][] frames         = null;        //frame coordinates for each animation set
    private boolean movingLeft      = false;       //is sprite currently moving left
    private boolean movingRight     = false;       //is sprite currently moving right
    private boolean movingUp        = false;        //is sprite currently moving up
    private boolean movingDown      = false;         //is sprite currently moving down
    public int speed                = 2;              //movement speed in pixels
    public boolean reversed         = false;
    public boolean animating        = false;
    public boolean looping          = false;
    public boolean animationActive  = true;       //cleared when the animation reaches its last frame
    public int offsetX              = 0;
    public int offsetY              = 0;
    public int hitWidth             = 0;
    public int hitHeight            = 0;
    public int extra                = 0;
    public boolean visible = true;

    public static final int STATE_WALK_RIGHT  = 0;
    public static final int STATE_WALK_LEFT    = 1;
    public static final int STATE_JUMP_UP     = 2;
    public static final int STATE_DIVE_DOWN   = 3;
    public static final int STATE_STOP        = 10;

    private Stage owner;
    private int viewRight = 0;
    private int viewBottom = 0;

    public Sprite(Image spriteSheet, int[][][] animFrames, int xPos, int yPos, int spriteWidth, int spriteHeight, int[] tuning, Stage stage, int rightLimit, int bottomLimit) {
        image = spriteSheet;
        frames = animFrames;
        x = xPos;
        y = yPos;
        width = spriteWidth;
        height = spriteHeight;
        // tuning needs at least five entries.
        offsetX = tuning[0];
        offsetY = tuning[1];
        hitWidth = tuning[2];
        hitHeight = tuning[3];
        extra = tuning[4];
        owner = stage;
        viewRight = rightLimit;
        viewBottom = bottomLimit;
    }

    /**
     * The sprite is clipped to width by height at (x,y) and the sheet is shifted by the frame
     * point. Frame {16,0} at x 100 draws the sheet at 84, so sheet columns 16 to 16+width show.
     * The clip is then reset to viewRight by viewBottom.
     */
    public void paint(Graphics g) {
        //only draw  if visible
        if(visible) {
            int sourceX = 0;
            int sourceY = 0;
            int[] coords;

            coords = frames[animSet][frame];
            sourceX = coords[0];
            sourceY = coords[1];

            //set clip region
            g.setClip(x, y, width, height);

            //draw the image so that the desired frame is aligned to x and y
            g.drawImage(image, (x-sourceX), (y-sourceY), Graphics.LEFT|Graphics.TOP);

            //reset clip region
            g.setClip(0,0,viewRight,viewBottom);
        }
    }

    public void move() {
        if(animating) {
            if(frame<frames[animSet].length-1) {
                frame++;
            }
            else {
                // At the last frame, a non-looping animation wraps to 0 and a looping one holds
                // the last frame. With 4 frames that is 0,1,2,3 then 0, or 3 held. animationActive
                // is cleared either way and never set back here.
                if(!looping) {
                    frame = 0;
                }
                animationActive = false;
            }
        }

        // reversed keeps movement within 0..viewRight-width and 0..viewBottom-height; without it
        // there are no bounds.
        if(movingUp) {
            if(reversed && y > 0) y-=speed;		 //move towards play screen top if reversed
            if(!reversed) y-=speed; 		       //move towards play screen top
        }

        if(movingDown) {
            if(reversed && y < viewBottom - height) y+=speed; //move towards play screen bottom if reversed
            if(!reversed) y+=speed; 		             //move towards play screen bottom
        }

        if(movingLeft) {
            if(reversed && x > 0) x-=speed;		   //move towards play screen left side if reversed
            if(!reversed) x-=speed; 		           //move towards play screen left side
        }

        if(movingRight) {
            if(reversed && x < viewRight-width) x+=speed;      //move towards play screen right side if reversed
            if(!reversed) x+=speed;                 //move towards play screen right side
        }
        //move along with the map while the sprite itself is not moving
        if(!movingLeft&&!movingRight&&!movingUp&&!movingDown&&owner!=null) {
            if(owner.scrollingLeft)
            {
                x+=speed;
            }
            if(owner.scrollingRight)
            {
                x-=speed;
            }
        }
    }

    /**
     * Uses the full width and height, not hitWidth/hitHeight or the offsets. The comparisons are
     * strict, so edges that only touch do not count: x 0 width 16 against x 16 is no hit.
     */
    public boolean intersects(Sprite other) {
        return overlaps(x,y,x+width,y+height,other.x,other.y,other.x+other.width,other.y+other.height);
    }

    private boolean overlaps(int leftA,int topA,int rightA,int bottomA,int leftB,int topB,int rightB,int bottomB) {

        //Check rectangle intersection
        if( (leftB < rightA)&&
                (topB < bottomA)&&
                (rightB > leftA)&&
                (bottomB > topA) )
            return true;

        return false;
    }

    /**
     * All four flags are cleared first. Vertical states therefore stop horizontal motion, and
     * STATE_STOP or any unlisted value leaves the sprite still. Vertical states keep animSet and
     * state.
     */
    public void setState(int s) {
        movingLeft = false;
        movingRight = false;
        movingUp = false;
        movingDown = false;
        switch( s ) {
            case STATE_WALK_RIGHT:
                movingRight = true;
                movingLeft = false;
                animSet = 1;
                state = 0;
                break;
            case STATE_WALK_LEFT:
                movingLeft = true;
                movingRight = false;
                animSet = 0;
                state = 1;
                break;
            case STATE_JUMP_UP:
                movingUp = true;
                movingDown = false;
                break;
            case STATE_DIVE_DOWN:
                movingDown = true;
                movingUp = false;
                break;
        }
    }
}
