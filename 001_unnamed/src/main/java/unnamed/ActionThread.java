/*
 * Runs one event callback on its own thread, handing the stored id and payload to the listener
 * when one is set.
 */
package unnamed;

public class ActionThread extends Thread
{
	public EventHandler listener;

	public int eventId;

	public Object payload;
	
	public ActionThread(EventHandler listener, int eventId, Object payload)
	{
		this.listener = listener;
		this.eventId = eventId;
		this.payload = payload;
	}

	public void run()
	{
		if (listener != null)
			listener.onEvent(eventId, payload);
	}
}
