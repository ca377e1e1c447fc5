/*
 * Draws the main menu, with one item label between two arrow sprites, and turns key presses into a
 * new selection or a state change on the shared GameCanvas. handleKey moves the selection past
 * items that are unavailable. It then either updates the shown label or sets currentState,
 * restarts music through the canvas's MidiPlayer slots and calls dispose. After dispose the
 * instance holds no canvas and cannot be used again.
 */
package app.screen;

import Plane.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏的主菜单画面
 */
public class MenuScreen {
	// ===========================================================
	// Fields
	// ===========================================================
	private GameCanvas game = null;

	private int minIndex = 0;
	// 被选中的选项的所在索引位置
	private int selected;
	// 箭头移动方向
	private int direction = 0;
	// 箭头移动距离的计数
	private int count = 0;
	// 左箭头的x坐标
	private int offsetY = 0;
	// 右箭头的x坐标
	private int offsetX = 0;
	// 当前选中的菜单选项文字内容
	private StringBuffer selectedText;

	// ===========================================================
	// Constructors
	// ===========================================================
	public MenuScreen(GameCanvas game) {
		this.game = game;
		minIndex = 0;
		selected = 0;
		// A suspended game with a saved screen starts with item 1 highlighted instead of item 0.
		if (game.suspended && game.gameScreen != null) {
			selected = 1;
		}
		selectedText = new StringBuffer(game.menuItems[selected]);

		// The arrow x positions bracket a six-character label centred on screen; for example,
		// width 240 and charWidthA 12 give 84 and 156.
		offsetY = (game.screenWidth - (game.charWidthA * 6))
				/ 2;
		offsetX = (game.screenWidth + (game.charWidthA * 6))
				/ 2;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * 菜单界面绘制
	 * 
	 * @param g
	 *            Graphics对象
	 */
	public void paintMenu(Graphics g) {
		// draw the logo
		g.drawImage(game.logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		game.gameSprites[game.bgAnimTick].drawAt(g, 0, 0, 0);

		// 绘制左右箭头
		animate(g);
		// drawAt and drawFrame leave the clip narrowed to one frame, so it is widened again before
		// the label is drawn.
		g.setClip(0, 0, game.screenWidth, game.screenHeight);

		g.setColor(0xff0000);
		g.setFont(game.smallFont);
		g.drawString(selectedText.toString(), game.screenWidth / 2 + 3, game.screenHeight
				- game.screenHeight / 5 - 3, Graphics.TOP | Graphics.HCENTER);
	}

	/** 菜单控制按键处理 */
	public void handleKey(int key) {
		int gameAction = 0;
		// The soft keys are mapped to 6 and 7. Since Canvas.DOWN is also 6, the down key confirms
		// just as the left soft key and FIRE do.
		if (key == -6) {
			// 左软键
			gameAction = 6;
		} else if (key == -7) {
			// 右软键
			gameAction = 7;
		} else {
			gameAction = game.getGameAction(key);
		}
		// Resetting direction, count and both arrow positions restarts the arrow nudge from rest
		// on every key.
		direction = 0;
		count = 0;

		offsetY = (game.screenWidth - (game.charWidthA * 6))
				/ 2;
		offsetX = (game.screenWidth + (game.charWidthA * 6))
				/ 2;

		if (gameAction == Canvas.LEFT) {
			if (selected > minIndex) {
				selected--;
			} else {
				selected = game.menuItems.length - 1;
			}
			// Moving left with sound off jumps from item 3 to 1 and from 5 to 4. For example, from
			// 4 the selection goes to 3, then 1, then 0 when no game exists.
			if (!game.soundOn) {
				if (selected == 3) {
					selected -= 2;
				}
				if (selected == 5) {
					selected--;
				}
			}
			// 若无游戏进度则跳过选项1
			if (game.gameScreen == null
					&& selected == 1) {
				selected--;
			}
			direction = -1;
		}
		// The no-game skip runs before the sound checks. So from 0, with sound off and no game,
		// the selection goes to 1, then 2, then 4.
		if (gameAction == Canvas.RIGHT) {
			if (selected < game.menuItems.length - 1) {
				selected++;
			} else {
				selected = minIndex;
			}
			// 若无游戏进度则跳过选项1
			if (game.gameScreen == null
					&& selected == 1) {
				selected++;
			}

			if (!game.soundOn) {
				if (selected == 2) {
					selected += 2;
				}
				if (selected == 5) {
					selected++;
				}
			}
			direction = 1;
		}

		// Keys other than select only change the shown text. The exception is the right soft key
		// while a game is suspended, which resumes play (state 1).
		if (gameAction != Canvas.FIRE && gameAction != 6) {
			if (key == -7 && game.suspended) {
				game.suspended = false;
				game.currentState = 1;
				if (game.musicEnabled) {
					for (int i = 0; i < 5; i++) {
						// 停止播放当前音频
						if (game.midiPlayers[i] != null) {
							game.midiPlayers[i].stop();
						}
					}
					if (StageScreen.stageNumber == 0) {
						if (game.midiPlayers[0] == null) {
							game.midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
						}
						game.midiPlayers[0].play(-1);
					} else {
						if (game.midiPlayers[1] == null) {
							game.midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
						}
						game.midiPlayers[1].play(-1);
					}
				}
				dispose();
				return;
			}
			selectedText = new StringBuffer(game.menuItems[selected]);
			return;
		}

		// 选项0、2、3进入游戏
		if (selected == 0 || selected == 2 || selected == 3) {
			// Items 0, 2 and 3 store themselves in returnState and go to state 11. Each stops all
			// five music slots and starts the track for the current stage, creating its player on
			// first use.
			game.returnState = selected;
			game.currentState = 11;
			GameCanvas.showHitboxes = false;
			GameCanvas.resetGame = true;
			if (game.musicEnabled) {
				for (int i = 0; i < 5; i++) {
					if (game.midiPlayers[i] != null) {
						game.midiPlayers[i].stop();
					}
				}
				// 播放当前关卡的背景音乐
				if (StageScreen.stageNumber == 0) {
					if (game.midiPlayers[0] == null) {
						game.midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
					}
					game.midiPlayers[0].play(-1);
				} else {
					if (game.midiPlayers[1] == null) {
						game.midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
					}
					game.midiPlayers[1].play(-1);
				}
			}
			dispose();
			return;
		}

		// Resuming does not stop the current stage's track; only the other slots are silenced
		// before that track is played.
		if (selected == 1) {
			game.suspended = false;
			if (game.musicEnabled) {
				if (StageScreen.stageNumber == 0) {
					for (int i = 0; i < 5; i++) {
						if (i != 0 && game.midiPlayers[i] != null) {
							game.midiPlayers[i].stop();
						}
					}
					if (game.midiPlayers[0] == null) {
						game.midiPlayers[0] = new MidiPlayer("/sound/MissionI.mid");
					}
					game.midiPlayers[0].play(-1);
				} else {
					for (int i = 0; i < 5; i++) {
						if (i != 1 && game.midiPlayers[i] != null) {
							game.midiPlayers[i].stop();
						}
					}
					if (game.midiPlayers[1] == null) {
						game.midiPlayers[1] = new MidiPlayer("/sound/MissionII.mid");
					}
					game.midiPlayers[1].play(-1);
				}
			}
		}
		// Any confirmed item not handled above, including 1, becomes currentState directly.
		game.currentState = selected;
		dispose();
	}

	/**箭头左右移动的动画绘制*/
	private void animate(Graphics g) {
		// For six paints after a move, the arrow on the moved side shifts one pixel per paint and
		// then snaps back; for example, the right arrow goes from 156 to 162, then back to 156.
		if (direction > 0) {
			if (count++ > 5) {
				offsetX = (game.screenWidth + (game.charWidthA * 6)) / 2;
			} else {
				offsetX += direction;// 向右移动显示箭头
			}
		}
		if (direction < 0) {
			if (count++ > 5) {
				offsetY = (game.screenWidth - (game.charWidthA * 6)) / 2;
			} else {
				offsetY += direction;
			}
		}
		game.arrowSprite.drawFrame(g, 0, offsetY, game.screenHeight
				- game.screenHeight / 5, Graphics.LEFT | Graphics.TOP);
		game.arrowSprite.drawFrame(g, 1, offsetX, game.screenHeight
				- game.screenHeight / 5, Graphics.LEFT | Graphics.TOP);
	}

	/** 释放资源 */
	public void dispose() {
		selectedText = null;
		// Clears the canvas's introScreen field and this screen's canvas link before requesting
		// garbage collection.
		game.introScreen = null;
		game = null;
		Runtime.getRuntime().gc();
		Thread.yield();
	}

}
