package unnamed;

/**
 * Receives the command of a dialog (0 yes, 1 no, 2 ok, 30 left option, 31 right option) and the id
 * the dialog was opened with.
 */
public interface ActionHandler {
	public void onAction(int command, int dialogId);
}
