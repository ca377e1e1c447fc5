package unnamed;

/**
 * A seat of the room's table as the lobby reports it: server seat, user name, level, score and
 * the games won and lost.
 */
public final class SeatInfo {
	public short seat;
	public String name;
	public int level;
	public int score;
	public int winCount;
	public int lossCount;
}
