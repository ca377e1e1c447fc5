package unnamed;

/**
 * Lightweight worker thread that fires a single callback event when run.
 */
public final class CallbackThread extends Thread {

	/** The subscriber to be notified of the event. */
	public EventHandler target;

	/** Application-defined message code. */
	public int what;

	/** Optional data/payload associated with the message. */
	public Object payload;

	public CallbackThread(EventHandler target, int what, Object payload) {
		this.target = target;
		this.what = what;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// onMessage runs on this new thread, not the caller's. A null target makes run do nothing.
		if (target != null) {
			target.onMessage(what, payload);
		}
	}
	
}
