package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import room.GLWorld;

/**
 * The main menu: enter the game (through the free-play notice or the subscription check, then
 * login), sound on/off, help, exit. Mode 1 is the first start, 0 the return from a game, 2 a menu
 * rebuilt on demand.
 */
public final class MenuScreen extends Canvas implements GameHost {
	public static boolean soundOn = false;

	private static final String[] ITEMS = {"进入游戏", "声音", "帮助", "退出"};

	private GLWorld app;
	public int mode;
	public int selectedIndex;

	public MenuScreen(GLWorld app, int mode) {
		this.app = app;
		this.mode = mode;
		Environment.attach(this, true);
	}

	public final void show() {
		app.display.setCurrent(this);
		repaint();
	}

	public final void resume() {
		show();
	}

	public final void hide() {
		selectedIndex = 0;
	}

	public final void paint(Graphics g) {
		Globals.drawBackground(g);
		g.setFont(Environment.font);
		Globals.drawTitle(g, "中国象棋");
		int top = 80;
		for (int i = 0; i < ITEMS.length; i++) {
			String text = i == 1 ? ITEMS[i] + (soundOn ? "：开" : "：关") : ITEMS[i];
			Globals.drawSoftButton(g, text, 60, top + i * (Environment.rowHeight + 8), 120, Environment.rowHeight);
			if (i == selectedIndex)
				Globals.drawSelection(g, 58, top + i * (Environment.rowHeight + 8) - 2, 124, Environment.rowHeight + 4);
		}
	}

	public final void keyPressed(int keyCode) {
		int key = Globals.mapKey(keyCode);
		if (key == KeyCodes.keyUp || key == 50) {
			selectedIndex = (selectedIndex + ITEMS.length - 1) % ITEMS.length;
		} else if (key == KeyCodes.keyDown || key == 56) {
			selectedIndex = (selectedIndex + 1) % ITEMS.length;
		} else if (key == -5 || key == 53 || key == -6) {
			Globals.keyTone(0);
			select(selectedIndex);
		}
		repaint();
	}

	private void select(int item) {
		switch (item) {
		case 0:
			// free plays first; once they are used up the subscription is checked
			app.loader.state = Globals.settings.playCount < SceneLoader.FREE_PLAYS ? 9 : 1;
			app.loader.view = null;
			app.display.setCurrent(app.currentScreen());
			break;
		case 1:
			soundOn = !soundOn;
			Globals.settings.setPaused(true);
			break;
		case 2:
			GameConstants.initDefaults();
			new MessageBox().showText("帮助", GameConstants.helpText, this, 814, "返回", 1);
			break;
		case 3:
			app.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	public final void onDialogResult(int result, int id) {
		show();
	}
}
