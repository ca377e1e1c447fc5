/*
 * Entry point that shows the GameScreen and runs one thread drawing frames until exit is set,
 * either by destroyApp or by the game's quit flag. The loop copies application properties into the
 * game once it exists and, while game.paused holds, pads each frame to at least 36 ms.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements Runnable {
	
	public Display display;
	private GameScreen gameScreen;
	private Thread thread;
	private volatile boolean exit = false;
	private boolean needsProperties = true;
	
	public Midlet() {
		display = Display.getDisplay(this);
		gameScreen = new GameScreen(display);
		thread = new Thread(this);
	}
	
	public void startApp() {
		// getCurrent is null only before the first start, so later calls refresh the game instead
		// of starting the thread again, which Thread.start would reject.
		if (display.getCurrent() == null) {
			display.setCurrent(gameScreen);
			thread.start();
		} else if (gameScreen.game != null) {
			gameScreen.game.refresh();
		}
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		exit = true;
		if (Thread.currentThread() != thread && thread.isAlive()) {
			// The frame loop finishes its current frame and then runs destroyApp itself.
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			return;
		}
		if (gameScreen.game != null) {
			gameScreen.game.board.close();
			gameScreen.game.saveRecord();
		}
		notifyDestroyed();
	}
	
	public void run() {
		long startTime;
		while (!exit) {
			startTime = System.currentTimeMillis();
			// Properties are read once, and only after the game exists; a missing or non-numeric
			// value leaves that field unchanged.
			if (needsProperties && gameScreen.game != null) {
				gameScreen.game.version = getAppProperty("MIDlet-Version");
				try {
					gameScreen.game.presetLanguage = Integer
							.parseInt(getAppProperty("Gyrox-Language"));
				} catch (Exception e) {
				}
				try {
					gameScreen.game.buildId = Integer
							.parseInt(getAppProperty("Gyrox-Build_ID"));
				} catch (Exception e) {
				}
				needsProperties = false;
			}
			if (gameScreen.game != null && gameScreen.game.quit) {
				exit = true;
			}
			if (!gameScreen.isShown() && gameScreen.game != null) {
				gameScreen.game.refresh();
			}
			gameScreen.drawFrame();
			if (gameScreen.game != null && gameScreen.game.paused) {
				long elapsed = System.currentTimeMillis() - startTime;
				// For example, a 10 ms frame sleeps 26 ms, and a frame of 36 ms or more doesn't
				// sleep.
				if (elapsed < 36) {
					try {
						Thread.sleep(36 - (int) elapsed);
					} catch (Exception e) {
					}
				}
			}
		}
		destroyApp(false);
	}
}
