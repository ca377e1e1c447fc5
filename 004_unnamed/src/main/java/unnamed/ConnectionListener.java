package unnamed;

/**
 * Dialog result callback: DialogCanvas passes the chosen action and the id the dialog was shown with.
 */
public interface ConnectionListener {
    public void onDialogResult(int action, int dialogId);
}
