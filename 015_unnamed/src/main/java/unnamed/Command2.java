package unnamed;

/**
 * Game start parameters the room hands to PokerCanvas.joinGame: the own seat (plus 4 when
 * watching) and 1 in exitFlag when a dropped game is resumed.
 */
public final class Command2 {
	public int seatCount;
	public int exitFlag;
}
