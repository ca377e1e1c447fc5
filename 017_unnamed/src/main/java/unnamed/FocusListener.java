package unnamed;

/**
 * told of the keys a widget reports: key codes, 1001 for select and 1002 for back.
 */
public interface FocusListener
{
	void onKey(Object source, int key);
}
