/*
 * Single callback that delivers an event id with an accompanying object.
 */
package unnamed;

public interface EventHandler
{
	void onEvent(int id, Object obj);
}
