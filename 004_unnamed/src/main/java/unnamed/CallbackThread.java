/*
 * Makes a single onMessage call on its own thread with the stored code and argument; with a null
 * target, run does nothing.
 */
package unnamed;

public final class CallbackThread extends Thread {

    public ActionHandler target;
    public int code;
    public Object arg;

    public CallbackThread(ActionHandler target, int code, Object arg) {
        this.target = target;
        this.code = code;
        this.arg = arg;
    }

    public final void run() {
        if (this.target != null) {
            this.target.onMessage(this.code, this.arg);
        }
    }
}
