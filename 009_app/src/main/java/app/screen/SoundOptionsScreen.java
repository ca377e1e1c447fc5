/*
 * Shows whether music is on. The left soft key or FIRE toggles music and restarts the menu track,
 * while the right soft key returns to the canvas's returnState.
 */
package app.screen;

import Plane.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SoundOptionsScreen {
	private GameCanvas game = null;

	public SoundOptionsScreen(GameCanvas game) {
		super();
		this.game = game;
	}

	public void paintOptions(Graphics g) {
		g.setClip(0, 0, game.screenWidth, game.screenHeight);

		g.setColor(0);
		g.fillRect(0, 0, game.screenWidth, game.screenHeight);

		g.setFont(game.smallFont);

		g.setClip(0, 0, game.screenWidth, game.screenHeight);
		g.setColor(0xf7ea13);

		String voiceInfo = game.musicEnabled ? "声音 ： 开" : "声音 ： 关";
		g.drawString(voiceInfo, game.screenWidth / 2,
				 game.screenHeight / 2 , Graphics.TOP | Graphics.HCENTER);

		/** 左右软键的文字说明信息 */
		g.drawString("更改", 2, game.screenHeight - 15, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawString("返回", game.screenWidth - 2, game.screenHeight - 15, Graphics.BOTTOM
				| Graphics.RIGHT);
	}
	public void handleKey(int key) {
		int gameAction = 0;
		if (key == -6) {
			gameAction = -6;
		} else if (key == -7) {
			gameAction = -7;
		} else {
			gameAction = game.getGameAction(key);
		}
		// Voice slots 0..4 may be empty here; only non-null players are stopped.
		if (gameAction == -6 || (gameAction) == Canvas.FIRE) {
			// Once music is switched on, the menu track is restarted from slot 2, and that player
			// is created on first use.
			game.musicEnabled=!game.musicEnabled;
			// 音乐播放开关设置
			for (int i = 0; i < 5; i++) {
				if (game.midiPlayers[i] != null) {
					game.midiPlayers[i].stop();
				}
			}
			if (game.musicEnabled) {
				if (game.midiPlayers[2] == null) {
					game.midiPlayers[2] = new MidiPlayer("/sound/Menu.mid");
				}
				game.midiPlayers[2].play(-1);
			}
		}
		
		if (gameAction == -7) {
			// Clearing settingsScreen and game detaches this screen, so it cannot handle further
			// keys.
			game.settingsScreen = null;
			game.currentState = game.returnState;
			game = null;
		}
	}
}
