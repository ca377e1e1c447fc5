package unnamed;

/**
 * Receives widget events: onCommand with 1001 (fire) or 1002 (cancel), onEvent on focus change.
 */
public interface ButtonListener {
	void onCommand(Object source, int type);

	void onEvent(Object source, boolean state);
}
