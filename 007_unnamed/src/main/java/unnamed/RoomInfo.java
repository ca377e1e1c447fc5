package unnamed;

/**
 * What the session hands the table when a game starts: the own seat (2 and up for a spectator)
 * and the mode (1 = the game is resumed or watched and its history is replayed).
 */
public final class RoomInfo {
	public int seat;
	public int mode;
}
