package unnamed;

/**
 * Receives the button a dialog was closed with (result) and the id the dialog was opened with.
 */
public interface GameHost {
	void onDialogResult(int result, int id);
}
