/*
 * Holds static helpers and layout values shared across screens. They cover font metrics, fixed
 * sprite and cursor coordinates, one lazily created sound player, SMS sending and platform URL
 * requests. initLayout must run before the metrics are relied on, because fontHeight stays at 24
 * until then.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import room.GLWorld;

public class GameUtils {
	public static int fontHeight = 24;
	public static int lineStep = GameUtils.fontHeight + 6;
	private static Player player;
	public static Font font = null;
	/**
	 * These finals are computed at class load from the initial fontHeight of 24, so they stay 238
	 * and 26 even after initLayout changes fontHeight.
	 */
	public static final int rightPanelX = 214 + GameUtils.fontHeight;
	public static final int padding = GameUtils.fontHeight + 2;
	public static int[][] spriteRects = new int[4][];
	public static int[][] cursorPoints = {{166, 151}, {181, 151}, {171, 146},
			{171, 161}};

	public static final void warmUp() {
	}

	/**
	 * The player is created once from the bundled MP3 and reused. If creation fails, player stays
	 * null and the next call tries again; media and IO errors are ignored.
	 */
	public static final void playSound(int i) {
		try {
			if (null == player)
				player = Manager.createPlayer(UiHelper.world.getClass()
						.getResourceAsStream("/sound.mp3"), "audio/mpeg");
			player.start();
		} catch (MediaException mediaexception) {
		} catch (IOException ioexception) {
		}
	}

	public static final void setFullScreen(Canvas canvas, boolean bool) {
		if (canvas != null)
			canvas.setFullScreenMode(bool);
	}

	/**
	 * Replaces the starting height of 24 with the real font height and sets lineStep 6 pixels
	 * above it.
	 */
	public static final void initLayout() {
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		lineStep = fontHeight + 6;
		spriteRects[0] = (new int[] {134, 137, 32, 32});
		spriteRects[1] = (new int[] {158, 111, 32, 32});
		spriteRects[2] = (new int[] {184, 137, 32, 32});
		spriteRects[3] = (new int[] {158, 164, 32, 32});
	}

	/**
	 * Returns false if opening the connection, building the message or sending it throws, and true
	 * otherwise.
	 */
	public static final boolean sendSms(String string, String address) {
		MessageConnection messageconnection = null;
		boolean bool = true;
		try {
			messageconnection = ((MessageConnection) (Connector.open(new StringBuffer()
					.append("sms://").append(address).toString())));
			TextMessage textmessage = ((TextMessage) messageconnection
					.newMessage("text"));
			textmessage.setPayloadText(string);
			messageconnection.send(textmessage);
		} catch (java.lang.Exception exception) {
			bool = false;
		}
		return bool;
	}

	/**
	 * A URL that has no handler is ignored silently.
	 */
	public static void openUrl(GLWorld world, String url) {
		try {
			world.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}
}
