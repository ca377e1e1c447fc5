package unnamed;

/**
 * Receives what the room passes on while a game runs: the game packets, error notices, a lost
 * connection and the connection tick.
 */
public interface CommandHandler {
	public boolean dispatchCommand(int type, Packet p);
	public void showError(int code, String msg);
	public void reportConnectionLost();
	public void onTick(long now);
	public void onIdleTick(int kind, long ms);
}
