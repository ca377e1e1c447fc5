package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatClient;
import unnamed.GraphicsUtil;
import unnamed.Session;

/**
 * The MIDlet: shows the room, which connects to the game server, logs in, takes a seat and runs
 * the table when the game starts.
 */
public class GLWorld extends MIDlet {
	public Display display;
	public ChatClient room;

	public GLWorld() {
		GraphicsUtil.loadMetrics();
		Session.keys = this;
		display = Display.getDisplay(this);
	}

	public final void startApp() {
		if (room == null) {
			room = new ChatClient(this);
			display.setCurrent(room);
			room.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	/** The own hosted exit was accepted: the robot plays on and the MIDlet ends. */
	public final void handle() {
		if (room.connection != null) {
			room.connection.close();
		}
		notifyDestroyed();
	}
}
