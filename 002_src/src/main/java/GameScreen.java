/*
 * Full-screen canvas that paints a centred logo on black for two frames, creates the GameCanvas2
 * on the third call to drawFrame, and from the fourth call on hands each frame's drawing to that
 * object. Key events go to the same object once it exists and are dropped before then.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {
	public GameCanvas2 game;
	private Display display;
	/**
	 * Counts splash frames: 0 and 1 draw the logo, 2 builds the game, and 3 is then kept for good.
	 */
	private int state;
	public Image logo;
	private Graphics graphics;

	/**
	 * super(false) keeps key events flowing to keyPressed and keyReleased. If the logo fails to
	 * load, it stays null and the splash is plain black.
	 */
	public GameScreen(Display display) {
		super(false);
		this.display = display;
		setFullScreenMode(true);
		try {
			logo = Image.createImage("/01gyroxlogo.png");
		} catch (Exception e) {
		}
		// One Graphics for the off-screen buffer, reused every frame; nothing appears until
		// flushGraphics.
		graphics = getGraphics();

	}

	public void drawFrame() {
		if (state == 3) {
			for (int i = 0; i < 1; i++) {
				game.drawByState(graphics);
			}
			flushGraphics();
		} else {
			if (state == 2) {
				game = new GameCanvas2(display, logo);
				state++;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (logo != null) {
					graphics.drawImage(logo, 120, 160, Graphics.VCENTER
							| Graphics.HCENTER);
				}
				flushGraphics();

				state++;
			}

		}

	}

	public void hideNotify() {
		// The game object exists only from the third frame on.
		if (game != null)
			game.refresh();
	}

	public void keyPressed(int keyCode) {
		if (game != null)
			game.handleKey(keyCode, true, true);
	}

	public void keyReleased(int keyCode) {
		if (game != null)
			game.handleKey(keyCode, false, true);
	}

	/**
	 * Maps the polled directions and fire to codes -1 to -5, reporting a release whenever a bit is
	 * clear; game must already be set.
	 */
	private void pollKeys() {
		int keyStates = getKeyStates();
		if ((keyStates & UP_PRESSED) != 0) {
			game.handleKey(-1, true, false);
		} else {
			game.handleKey(-1, false, false);
		}
		if ((keyStates & DOWN_PRESSED) != 0) {
			game.handleKey(-2, true, false);
		} else {
			game.handleKey(-2, false, false);
		}
		if ((keyStates & LEFT_PRESSED) != 0) {
			game.handleKey(-3, true, false);
		} else {
			game.handleKey(-3, false, false);
		}
		if ((keyStates & RIGHT_PRESSED) != 0) {
			game.handleKey(-4, true, false);
		} else {
			game.handleKey(-4, false, false);
		}
		if ((keyStates & FIRE_PRESSED) != 0) {
			game.handleKey(-5, true, false);
		} else {
			game.handleKey(-5, false, false);
		}
	}
}
