package unnamed;

/**
 * Dialog result: the chosen option (Dialog.otherYes/otherNo/otherOk or a custom button) and the
 * id the dialog was opened with.
 */
public interface InputHandler {
	public void handleDialog(int option, int id);
}
