package unnamed;

/**
 * Receives what the connection reads: each packet, server notices, the loss of the connection,
 * the clock and a too long silence of the server.
 */
public interface NetworkListener {
	boolean dispatchPacket(int type, Packet packet);

	void showMessage(int id, String text);

	void onDisconnected();

	void tick(long now);

	void showTimeout(int id, long elapsed);
}
