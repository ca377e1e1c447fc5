/*
 * Wraps one MIDI player that plays, pauses or rewinds a tune, and turns into a silent no-op when
 * the resource cannot be loaded.
 */
package app.screen;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐播放器，播放一个MIDI资源
 */
public class MidiPlayer {
	private Player player = null;

	/**
	 * @param path
	 *            MIDI资源路径；资源缺失或不能播放时本播放器不发声
	 */
	public MidiPlayer(String path) {
		try {
			// Realizing here loads the data once, so play only has to start it; any failure leaves
			// player null.
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
		} catch (Exception e) {
			player = null;
		}
	}

	/**
	 * 播放；已在播放时不变
	 * 
	 * @param loopCount
	 *            -1 无限循环，1 播放一次
	 */
	public void play(int loopCount) {
		// Skipping a started player keeps its loop count and position.
		if (player == null || player.getState() == Player.STARTED) {
			return;
		}
		try {
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
		}
	}

	/** 暂停，下次播放从停下处继续 */
	public void pause() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	/** 停止，下次播放从头开始 */
	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}
}
