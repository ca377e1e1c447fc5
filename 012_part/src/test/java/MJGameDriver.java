import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Starts the MIDlet headless at 176 x 220 and drives its canvas as a player does. */
public abstract class MJGameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY_1 = 49, KEY_POUND = 35;
	static MJGame game;
	static MahjongCanvas canvas;
	static StringBuffer messages = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		MahjongEngine.aiDelay = 5;
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.append(text).append('\n');
			}
		});
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "176", "220",
				"MJGame", "--propertiesjad", "app.jad"});
		for (int i = 0; i < 250 && canvas == null; i++) {
			Thread.sleep(20);
			game = (MJGame) MIDletBridge.getCurrentMIDlet();
			canvas = game == null ? null : (MahjongCanvas) Display.getDisplay(game).getCurrent();
		}
		game.engine.random = new Random(7);
	}

	/** Presses a key and waits until the canvas thread has handled it. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		for (int i = 0; i < 1000 && canvas.keyPending; i++) {
			Thread.sleep(5);
		}
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void waitState(int state) throws InterruptedException {
		for (int i = 0; i < 500 && MahjongCanvas.gameState != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, MahjongCanvas.gameState);
	}

	/** Waits until the user must discard, taking any claim offered before. */
	static void waitUsersTurn() throws InterruptedException {
		for (int i = 0; i < 500 && game.engine.turnState != 1; i++) {
			if (game.engine.turnState == 2) {
				press(FIRE);
			}
			Thread.sleep(10);
		}
		assertEquals(1, game.engine.turnState);
	}

	/** Answers every prompt of the table with FIRE (discard, or the offered claim) until the result shows. */
	static void playHand() throws InterruptedException {
		for (int i = 0; i < 3000 && MahjongCanvas.gameState != 2; i++) {
			if (game.engine.turnState != 0) {
				press(FIRE);
			} else {
				Thread.sleep(10);
			}
		}
		assertEquals(2, MahjongCanvas.gameState);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
