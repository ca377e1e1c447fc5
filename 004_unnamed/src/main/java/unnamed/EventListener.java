/*
 * Callback interface for widget key events and checkbox state changes.
 */
package unnamed;

public interface EventListener {
    public void onEvent(Object source, int key);
    public void onChange(Object source, boolean checkBox);
}
