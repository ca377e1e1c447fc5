package unnamed;

/**
 * Receives the end of a screen: its result and flags.
 */
public interface CommandListener {
	void release(int result, int flags);
}
