package unnamed;
import javax.microedition.lcdui.Image;

public final class Enemy implements Runnable {

    public static final Enemy instance;
    private static final Integer boxedValue;
    public static final byte[] animT;
    public static final byte[][] animScripts;
    private static Enemy[] activeSprites;
    private static Image backgroundImage;
    public static byte[] anchorX;
    public static byte[] anchorY;
    public static short[][] frameData;
    public int posX;
    public int posX2;
    public int[] velocity;
    public boolean facingLeft;
    public boolean flipY;
    private int frameIndex2;
    public boolean flagH;
    public int countU;
    public byte[] animFrames;

    public int getLeftEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            // Turns the pair into a record index: row layerWidth times countU plus the column byte
            // from animFrames. For example, 2 * 3 + 1 = 7.
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        // Each record in frameData is six shorts, so record 7 starts at 42.
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // The anchor byte is masked to read as 0..255 rather than signed.
            edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 1] - (Enemy.anchorY[this.frameIndex2] & 255);
        } else if (this.velocity[1] < 0) {
            edgeValue = Display2.fixedToInt(this.velocity[1]);
        }
        // When flagH is set, positions are fixed-point and are converted before the view offset is
        // subtracted.
        int posX = this.flagH ? Display2.fixedToInt(this.posX) : this.posX;
        return edgeValue + (posX - Display2.viewY);
    }

    public int getRightEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // Record slot 5 is the extent added to the slot-1 start to give the far side.
            edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 1] - (Enemy.anchorY[this.frameIndex2] & 255) + Enemy.frameData[this.frameIndex2][edgeOffset + 5];
        } else if (this.velocity[1] > 0) {
            edgeValue = Display2.fixedToInt(this.velocity[1]);
        }
        int posX = this.flagH ? Display2.fixedToInt(this.posX) : this.posX;
        return edgeValue + (posX - Display2.viewY);
    }

    public int getTopEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            // Exactly one of facingLeft and flipY mirrors the record around the anchor, so start
            // plus slot-4 width becomes the near side.
            if (this.facingLeft ^ this.flipY) {
                edgeValue = -Enemy.frameData[this.frameIndex2][edgeOffset + 0] + (Enemy.anchorX[this.frameIndex2] & 255) - Enemy.frameData[this.frameIndex2][edgeOffset + 4];
            } else {
                edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 0] - (Enemy.anchorX[this.frameIndex2] & 255);
            }
        } else if (Math.abs(this.velocity[0]) >= Math.abs(this.velocity[1])) {
            if (this.facingLeft && this.velocity[0] != 0) {
                edgeValue = Display2.fixedToInt(this.velocity[0]);
            }
        } else if (this.facingLeft) {
            edgeValue = Display2.fixedToInt(this.velocity[0]) >> 1;
        } else {
            edgeValue = -(Display2.fixedToInt(this.velocity[0]) >> 1);
        }
        int posX2 = !this.flagH ? this.posX2 : Display2.fixedToInt(this.posX2);
        return edgeValue + (posX2 - Display2.scoreCounter);
    }

    public int getBottomEdge(int layerOffsetX, int layerWidth) {
        int edgeValue = 0;
        if (this.animFrames != null) {
            layerWidth = layerWidth * this.countU + this.animFrames[layerOffsetX];
        }
        int edgeOffset = layerWidth * 6;
        if (edgeOffset < Enemy.frameData[this.frameIndex2].length && edgeOffset >= 0) {
            if (!(this.facingLeft ^ this.flipY)) {
                edgeValue = Enemy.frameData[this.frameIndex2][edgeOffset + 0] - (Enemy.anchorX[this.frameIndex2] & 255) + Enemy.frameData[this.frameIndex2][edgeOffset + 4];
            } else {
                edgeValue = -Enemy.frameData[this.frameIndex2][edgeOffset + 0] + (Enemy.anchorX[this.frameIndex2] & 255);
            }
        } else if (Math.abs(this.velocity[0]) >= Math.abs(this.velocity[1])) {
            if (!this.facingLeft && this.velocity[0] != 0) {
                edgeValue = Display2.fixedToInt(this.velocity[0]);
            }
        } else if (!this.facingLeft) {
            edgeValue = Display2.fixedToInt(this.velocity[0]) >> 1;
        } else {
            edgeValue = -(Display2.fixedToInt(this.velocity[0]) >> 1);
        }
        int posX2 = this.flagH ? Display2.fixedToInt(this.posX2) : this.posX2;
        return edgeValue + (posX2 - Display2.scoreCounter);
    }
}
