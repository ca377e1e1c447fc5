/*
 * Plays MIDI resources through MMAPI, building a fresh Player from "/<id>.mid" on each play and
 * closing the previous one, so only one sound plays at a time; it also vibrates through the game's
 * Display. Errors from media calls are swallowed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

	public boolean vibrateEnabled = true;
	public int volumeLevel = 3;

	private GameCanvas2 game;
	private Player player;
	private VolumeControl volumeControl;
	/**
	 * Indexed by volumeLevel, which must be 0 to 3; level 2 gives 66.
	 */
	private int[] volumeSteps = { 0, 33, 66, 100 };

	public SoundPlayer(int instrument, GameCanvas2 game) {
		this.game = game;
	}

	// Players are made per play, so nothing needs setting up in advance.
	public void init() {
	}

	public void play(int id, boolean loop, boolean highPriority) {
		// A volume of 0, or a call without highPriority, plays nothing.
		if (volumeLevel <= 0)
			return;
		if (!highPriority) {
			return;
		}

		close();
		createPlayer(id);
		try {
			if (loop)
				player.setLoopCount(-1);
			else
				player.setLoopCount(1);
		} catch (Exception e) {
		}

		start();
	}

	public void close() {
		// The catch also absorbs the null player before the first play.
		try {
			player.close();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void start() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	public void vibrate() {
		if (!vibrateEnabled) {
			return;
		}
		try {
			game.display.vibrate(400);
		} catch (Exception e) {
		}
	}

	public void tick() {
	}

	private void createPlayer(int id) {
		try {
			// For id 5 this opens the resource "/5.mid" and prefetches it before the volume is
			// set.
			player = Manager.createPlayer(new Object().getClass()
					.getResourceAsStream(
							new StringBuffer().append("/").append(id).append(
									".mid").toString()), "audio/midi");
			player.prefetch();

			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(volumeSteps[volumeLevel]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Takes corners, not a size: (10, 20, 30, 50) fills 20 by 30.
	 */
	public void fillRect(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}
}
