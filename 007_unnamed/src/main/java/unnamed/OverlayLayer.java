/*
 * Keeps scenes in the order they were added: draw paints them first to last, so later scenes lie
 * on top, and handleKey offers a key to visible scenes from the top down, repainting the canvas
 * and stopping at the first that uses it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The scenes drawn over a canvas; keys go to the visible ones and the canvas is repainted.
 */
public final class OverlayLayer {
	public Canvas canvas;

	private Vector scenes = new Vector();

	public OverlayLayer(Canvas canvas) {
		this.canvas = canvas;
		// Resets the static virtual key codes that every widget reads, so creating a layer
		// restores them.
		KeyCodes.keyUp = -1;
		KeyCodes.keyDown = -2;
		KeyCodes.keyLeft = -3;
		KeyCodes.keyRight = -4;
	}

	public final void add(SpriteScene scene) {
		scenes.addElement(scene);
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < scenes.size(); i++)
			((SpriteScene) scenes.elementAt(i)).draw(g);
	}

	public final boolean handleKey(int key) {
		for (int i = scenes.size() - 1; i >= 0; i--) {
			SpriteScene scene = (SpriteScene) scenes.elementAt(i);
			if (scene.visible && scene.handleKey(key)) {
				canvas.repaint();
				return true;
			}
		}
		return false;
	}
}
