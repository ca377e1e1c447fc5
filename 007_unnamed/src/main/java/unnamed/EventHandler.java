package unnamed;

/**
 * Receives a message posted from another thread (see CallbackThread).
 */
public interface EventHandler {
	void onMessage(int what, Object payload);
}
