/*
 * Constructing the MIDlet records it in instance, creates the GameCanvas, shows it and starts a
 * thread running it; startApp and pauseApp do nothing, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet {
	// 游戏中的画布，线程等重要运行部分
	public static GameCanvas canvas;

	public static Game instance;

	public Game() {
		super();
		instance = this;
		initCanvas();
	}

	public void initCanvas() {
		// 创建主画布

		canvas = new GameCanvas();

		Display.getDisplay(instance).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void startApp() {}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

}
