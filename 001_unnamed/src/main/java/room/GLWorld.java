/*
 * Runs the MIDlet and swaps the display between a main canvas, a login canvas, a game-room canvas
 * and an order screen. The constructor sets shared layout and helper statics before it builds the
 * first canvas. checkState is reached from reload, exitApp (through reload) and onAction. It saves
 * the session, then either shows an exit screen or destroys the MIDlet. switchScene drops the main
 * canvas in favour of the game room, and currentDisplayable rebuilds the main canvas when it is
 * needed. startApp, pauseApp and destroyApp are empty, so lifecycle work happens through these
 * other methods.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.EventHandler;
import unnamed.GameRoomCanvas;
import unnamed.GameUtils;
import unnamed.LoginCanvas;
import unnamed.MainCanvas;
import unnamed.OrderScreen;
import unnamed.ReconnectCanvas;
import unnamed.UiHelper;

public class GLWorld extends MIDlet implements EventHandler, ActionHandler {
	public Display display;
	public MainCanvas canvas;
	public LoginCanvas loader;
	public GameRoomCanvas game;
	public OrderScreen navigator;
	public boolean running = false;
	public boolean paused = false;
	public boolean active = true;

	/**
	 * initLayout runs first so the font metrics are in place before any canvas is built.
	 * UiHelper.world must be set before playSound, which loads its resource through it.
	 */
	public GLWorld() {
		GameUtils.initLayout();
		UiHelper.init();
		UiHelper.world = this;
		UiHelper.messageBox = new ReconnectCanvas();
		navigator = new OrderScreen(this);
		display = Display.getDisplay(this);
		canvas = new MainCanvas(this, 1);
		canvas.finishLoading();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void reload() {
		checkState(0, 0);
	}

	public void exitApp() {
		reload();
	}

	public void onAction(int command, int dialogId) { checkState(command, dialogId); }

	/**
	 * Any exception while saving is swallowed, so the decision below still runs. With no session,
	 * running keeps its current value.
	 */
	public void checkState(int what, int extra) {
		GameUtils.warmUp();
		if (loader != null)
			loader = null;
		try {
			if (UiHelper.session != null) {
				UiHelper.session.saveGame(true);
				// An extraData array that is null or shorter than 10 while running clears the running
				// flag, so the else branch below then destroys the MIDlet.
				if ((UiHelper.session.extraData == null
						|| UiHelper.session.extraData.length < 10) && running) {
					running = false;
					UiHelper.session.counter = 0;
					UiHelper.session.extraData = null;
					UiHelper.session.extraInfo = null;
					UiHelper.session.saveAdStore();
				}
			}
		} catch (java.lang.Exception e) {
		}
		// When running, the game room is released and the main canvas shows its exit screen; if
		// that canvas is gone it is rebuilt with argument 0. Otherwise the MIDlet ends.
		if (running) {
			if (game != null) {
				game.releaseResources();
				game = null;
				System.gc();
				Thread.yield();
			}
			if (canvas == null)
				canvas = new MainCanvas(this, 0);
			canvas.showExitScreen();
		} else {
			destroyApp(false);
			notifyDestroyed();
		}
	}

	public void onEvent(int i, Object object) {
		destroyApp(true);
	}

	public void ensureMenu() {
		if (null == loader)
			loader = new LoginCanvas(this);
		loader.show();
	}

	/**
	 * The main canvas is released and nulled, with gc and yield, before the game room is built, so
	 * both are never held at the same time.
	 */
	public void switchScene(boolean flag, boolean roomFlag) {
		try {
			Thread.sleep(120L);
		} catch (java.lang.InterruptedException interruptedexception) {
		}
		canvas.releaseResources();
		canvas = null;
		System.gc();
		Thread.yield();
		if (game == null)
			game = new GameRoomCanvas(this);
		UiHelper.session.flagImage = false;
		game.enterRoom(roomFlag);
	}

	/**
	 * With a game room present, or the order screen in state -1, this returns the main canvas,
	 * rebuilt with argument 2 if it was dropped. Otherwise it returns the order screen's form,
	 * built on first request.
	 */
	public Displayable currentDisplayable() {
		if (game != null) {
			if (canvas == null)
				canvas = new MainCanvas(this, 2);
			System.gc();
			Thread.yield();
			return canvas;
		}
		if (navigator.state == -1) {
			if (canvas == null)
				canvas = new MainCanvas(this, 2);
			System.gc();
			Thread.yield();
			return canvas;
		}
		if (navigator.form == null)
			navigator.showScreen();
		return navigator.form;
	}

	/**
	 * Unlike ensureMenu, this creates the login canvas without showing it.
	 */
	public void ensureStage() {
		if (null == loader)
			loader = new LoginCanvas(this);
	}
}
