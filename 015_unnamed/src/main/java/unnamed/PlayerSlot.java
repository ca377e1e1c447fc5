package unnamed;

/**
 * Per-seat table state, by seat relative to the own one (1). playedCards are the cards shown
 * before play, trickCards the point cards won in tricks.
 */
public final class PlayerSlot {
	public short seat;
	public String name;
	public SeatInfo slot;
	public int score;
	public int level;
	public int state;
	public int cardCount;
	public int playedCount;
	public int trickCount;
	public int handFlag;
	public int totalScore;
	public int trusteeCount;
	public int observeFlag;
	public int roundFlag;
	public int frame;
	public int[] playedCards = new int[8];
	public int[] trickCards = new int[32];
	public String scoreText = "0";

	/** Refreshes the cached score text after the score changed. */
	public final void update() {
		scoreText = Integer.toString(score);
	}

	/** Refreshes the cached score text after a deal. */
	public final void recalculate() {
		update();
	}
}
