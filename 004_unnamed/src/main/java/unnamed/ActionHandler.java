package unnamed;

/**
 * Task callback: CallbackThread and DialogCanvas.startTicker deliver a code and its argument.
 */
public interface ActionHandler {
    public void onMessage(int code, Object arg);
}
