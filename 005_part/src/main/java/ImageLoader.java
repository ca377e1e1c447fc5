import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Image loading and the diamond geometry helpers shared by Actor and SignpostLayer.
 */
public class ImageLoader {

	/**
	 * Loads an image from the root of the resources; null when it cannot be read.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Tells on which side of the line through A and B the point P lies: 20 when P is below the
	 * line (screen y grows downward), or right of it when the line is vertical; 10 when it is above
	 * (or left); 0 when P is on the line.
	 */
	public static int segmentCode(int px, int py, int ax, int ay, int bx, int by) {
		if (ax == bx) {
			return (px > ax) ? 20 : ((px < ax) ? 10 : 0);
		}
		// P is below when py exceeds the line's y at px; the sign of the run keeps this true for
		// either direction of the line.
		long d = (long) (py - ay) * (bx - ax) - (long) (by - ay) * (px - ax);
		if (bx < ax) {
			d = -d;
		}
		return (d > 0) ? 20 : ((d < 0) ? 10 : 0);
	}

	/**
	 * True when P lies inside the convex quad or on its border. The corners go round the quad in
	 * the order left, bottom, right, top.
	 */
	public static boolean isPointInQuad(int px, int py, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long c1 = cross(x1, y1, x2, y2, px, py);
		long c2 = cross(x2, y2, x3, y3, px, py);
		long c3 = cross(x3, y3, x4, y4, px, py);
		long c4 = cross(x4, y4, x1, y1, px, py);
		return (c1 >= 0 && c2 >= 0 && c3 >= 0 && c4 >= 0) || (c1 <= 0 && c2 <= 0 && c3 <= 0 && c4 <= 0);
	}

	// Which side of the edge A-B the point P is on, as the sign of the cross product.
	private static long cross(int ax, int ay, int bx, int by, int px, int py) {
		return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
	}
}
