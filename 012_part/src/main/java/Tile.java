/**
 * One tile. Codes count from 1: 1 to 136 are the four copies of the 34 kinds, so (code - 1) / 4
 * is the kind, and 137 to 144 are the eight flowers. Kinds 0 to 26 are characters, dots and
 * bamboo (suits 0 to 2, ranks 1 to 9), 27 to 30 the winds east, south, west, north (suit 3) and
 * 31 to 33 the dragons red, green, white (suit 4). Flowers are suit 5. imageIndex is the kind,
 * or 34 to 41 for a flower.
 */
public class Tile {
	public int suit;
	public int rank;
	public int code;
	public int imageIndex;
	/** Lifted in the hand as the selected tile or a chow choice. */
	public boolean raised;
	/** Part of a concealed kong. */
	public boolean concealed;

	public Tile(int code) {
		this.code = code;
		if (code > 136) {
			this.suit = 5;
			this.rank = code - 136;
			this.imageIndex = 34 + code - 137;
		} else {
			int kind = (code - 1) / 4;
			this.imageIndex = kind;
			if (kind < 27) {
				this.suit = kind / 9;
				this.rank = kind % 9 + 1;
			} else if (kind < 31) {
				this.suit = 3;
				this.rank = kind - 26;
			} else {
				this.suit = 4;
				this.rank = kind - 30;
			}
		}
	}

	/** The kind 0 to 33 of a suit or honour tile. */
	public int kind() {
		return this.imageIndex;
	}
}
