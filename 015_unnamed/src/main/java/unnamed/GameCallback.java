package unnamed;

/**
 * Widget listener: a click (action 1001) or a group's focus leaving it (Button.FOCUS_PREV/NEXT).
 */
public interface GameCallback {
	public void onClick(Object source, int action);
	public void onEvent(Object source, boolean load);
}
