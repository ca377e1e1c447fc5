/**
 * Names shared by the table screens. DIRECTIONS holds the four winds, indexed by a wind number
 * 1 to 4 minus one.
 */
public interface GameConstants {
	String[] DIRECTIONS = {"东", "南", "西", "北"};
}
