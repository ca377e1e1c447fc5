/*
 * Callback for widget events carrying a key code, and for boolean toggles.
 */
package unnamed;

public interface EventListener {
	public void onEvent(Object object, int i);

	public void onToggle(Object object, boolean bool);
}
