package unnamed;

/**
 * One user at the table as the lobby reports it (the seat record), and the watchers behind it.
 */
public final class PlayerRecord {
	public String account;
	public String nickname;
	public int clientType = 11; // 11 = phone
	public int level;
	public int points;
	public int wins, losses, draws;
	public int dropRate; // in 1/100 %
	public int status; // 0 a person, 4 online
	public int seat;
	public int position;
	public boolean ready;
	public PlayerRecord next;

	/**
	 * Reads the 156-byte seat record at off.
	 */
	public PlayerRecord(Packet packet, int off) {
		account = packet.getText(off, 40);
		nickname = packet.getText(off + 40, 40);
		points = packet.getInt(off + 116);
		ready = packet.getInt(off + 140) != 0;
		seat = packet.data[off + 150];
		position = seat;
		level = points / 100;
	}

	public final int gameCount() {
		return wins + losses + draws;
	}

	public final int winRate() {
		return gameCount() == 0 ? 0 : wins * 100 / gameCount();
	}
}
