package room;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandListener;
import unnamed.Environment;
import unnamed.EventHandler;
import unnamed.GameSession;
import unnamed.Globals;
import unnamed.Hud;
import unnamed.MenuScreen;
import unnamed.MessageBox;
import unnamed.SceneLoader;

/**
 * The central game MIDlet that controls application state and transitions.
 * 
 * Acts as the main hub for the game, managing the lifecycle of views (menus,
 * boards) and event distribution. It handles screen switching and global state
 * coordination.
 */
public class GLWorld extends MIDlet implements EventHandler, CommandListener {

	// The currently active game session (gameplay).
	public GameSession session;

	// The current menu/welcome screen.
	public MenuScreen screen;

	// Heads-up display for status info.
	public Hud hud;

	// Asynchronous resource loader.
	public SceneLoader loader;

	public Display display;

	// Global flags
	public boolean exiting = false;
	public boolean ready = false;
	public boolean running = true;

	public GLWorld() {
		// 1. Init constants
		Environment.init();

		// 2. Register self as global event handler
		Globals.app = this;
		Globals.messageBox = new MessageBox();

		// 3. Initialize resource loader
		loader = new SceneLoader(this);

		// 4. Bind display and show initial menu
		display = Display.getDisplay(this);

		// Create the menu screen in mode 1
		screen = new MenuScreen(this, 1);

		screen.show();
	}

	/**
	 * The first screen is already shown from the constructor.
	 */
	public final void startApp() {
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/**
	 * Returns to the menu or exits, depending on the current state.
	 */
	public final void restart() {
		// The outcome is decided by the exiting flag and the stored save data.
		release(0, 0);
	}

	/**
	 * Coordinates cleanup and either returns to the menu or exits.
	 */
	public final void release(int exitCode, int flags) {
		// Clear reference to HUD
		if (hud != null)
			hud = null;

		// Check the stored session data before leaving
		try {
			// Any exception here is swallowed so that the menu-or-exit step below still runs.
			if (Globals.settings != null) {
				Globals.settings.setPaused(true);

				// A missing save or one under 10 bytes counts as unusable. Only then, and only
				// when exiting is set, is the stored session reset and exiting cleared, so the
				// check below ends the MIDlet instead of returning to the menu.
				if (Globals.settings.saveData == null
						|| Globals.settings.saveData.length < 10) {
					if (exiting) {
						exiting = false;
						Globals.settings.mode = 0;
						Globals.settings.saveData = null;
						Globals.settings.backup = null;
						Globals.settings.clearSave();
					}
				}
			}
		} catch (Exception e) {
		}

		// With exiting still set the app goes back to the menu; otherwise the MIDlet ends.
		if (exiting) {
			// Return to menu state
			if (session != null) {
				session.close();
				session = null;

				// GC hints
				System.gc();
				Thread.yield();
			}

			// Ensure we have a menu screen (recreate if needed)
			if (screen == null) {
				screen = new MenuScreen(this, 0);
			}

			screen.resume();
		} else {
			// True exit
			notifyDestroyed();
		}
	}

	/**
	 * Handles generic messages from other threads.
	 */
	public final void onMessage(int code, Object data) {
	}

	/**
	 * Ensures HUD is visible. Creates it if necessary.
	 */
	public final void showHud() {
		if (null == hud) {
			hud = new Hud(this);
		}
		hud.show();
	}

	/**
	 * Begins a game session.
	 */
	public final void startSession(boolean isMultiplayer, boolean newGame) {
		// Detach menu screen
		try {
			Thread.sleep(120L);
		} catch (InterruptedException e) {
		}

		// The menu is dropped here; currentScreen and release rebuild it on demand.
		screen.hide();
		screen = null;

		System.gc();
		Thread.yield();

		// Start new session
		if (session == null)
			session = new GameSession(this);

		Globals.settings.isFullRoom = false;

		session.start(newGame);
	}

	/**
	 * Returns the appropriate screen to display based on current state.
	 */
	public final Displayable currentScreen() {
		// While a game session exists, return the menu screen
		if (session != null) {
			if (screen == null)
				screen = new MenuScreen(this, 2);
			System.gc();
			Thread.yield();
			return screen;
		}

		// Loader state -1: show the menu screen
		if (loader.state == -1) {
			if (screen == null)
				screen = new MenuScreen(this, 2);
			System.gc();
			Thread.yield();
			return screen;
		}

		// Loading screen
		if (loader.view == null) {
			// The loader view is built only once; later calls return the same view.
			loader.load();
		}
		return loader.view;
	}

	/**
	 * Prepares the HUD during loading.
	 */
	public final void prepareHud() {
		if (null == hud) {
			hud = new Hud(this);
		}
	}
}
