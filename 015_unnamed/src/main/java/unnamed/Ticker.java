package unnamed;

/**
 * Delivers one blinkSpeaker(code, arg) to its handler on its own thread and ends.
 */
public final class Ticker extends Thread {
	public MenuListener target;
	public int code;
	public Object arg;

	public Ticker(MenuListener target, int code, Object arg) {
		this.target = target;
		this.code = code;
		this.arg = arg;
	}

	public final void run() {
		if (target != null) {
			target.blinkSpeaker(code, arg);
		}
	}
}
