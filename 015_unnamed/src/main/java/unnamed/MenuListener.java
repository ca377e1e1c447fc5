package unnamed;

/**
 * Callback run by a Ticker thread.
 */
public interface MenuListener {
	public void blinkSpeaker(int action, Object tag);
}
