package unnamed;

/**
 * Runs one onEvent call off the calling thread. A null listener does nothing.
 */
public class ActionThread extends Thread
{
	public EventHandler listener;

	public int t;

	public Object obj;
	
	public ActionThread(EventHandler listener, int t, Object obj)
	{
		this.listener = listener;
		this.t = t;
		this.obj = obj;
	}

	public void run()
	{
		if (listener != null)
			listener.onEvent(t, obj);
	}
}
