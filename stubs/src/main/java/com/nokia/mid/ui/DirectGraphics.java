// Stand-in for the Nokia UI API's DirectGraphics, which the phone provides and no registry serves.
// It works over MIDP: flips and rotations through Graphics.drawRegion, and ARGB polygons rasterised
// into an RGB buffer drawn with Graphics.drawRGB, so their alpha is kept.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    /** The 2x2 matrices (xx, xy, yx, yy, screen coordinates) of MIDP's Sprite.TRANS_* values 0..7. */
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0},
    };
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws an image rotated counter-clockwise by 90, 180 or 270 and then flipped (horizontally,
     * vertically) on screen.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int[] m = {1, 0, 0, 1};
        for (int turns = (manipulation & 0x1FFF) % 360 / 90; turns > 0; turns--) {
            // one counter-clockwise quarter turn on screen: (x, y) -> (y, -x)
            m = new int[] {m[2], m[3], -m[0], -m[1]};
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            m = new int[] {-m[0], -m[1], m[2], m[3]};
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            m = new int[] {m[0], m[1], -m[2], -m[3]};
        }
        int transform = 0;
        for (int t = 0; t < TRANSFORMS.length; t++) {
            int[] c = TRANSFORMS[t];
            if (c[0] == m[0] && c[1] == m[1] && c[2] == m[2] && c[3] == m[3]) {
                transform = t;
            }
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argbColor);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int rgb = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(rgb);
    }

    /** Fills the polygon (even-odd rule, pixel centres) with the ARGB colour, alpha included. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX + 1, h = maxY - minY + 1;
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            double cy = minY + row + 0.5;
            for (int col = 0; col < w; col++) {
                double cx = minX + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    rgb[row * w + col] = argbColor;
                }
            }
        }
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }
}
