/*
 * Describes an item with title and description, a value with min, max and step fields, and a
 * linked stats block. valueText caches the value as a string until it is refreshed.
 */
package unnamed;

public class ItemInfo {
	public String title;
	public String description;
	public short kind;
	public int cost;
	public int maxValue;
	public int value;
	public int minValue;
	public int step;
	public int offset;
	public int delay;
	public CharacterInfo statsBlock;
	public String valueText;

	public void updateValueText() {
		valueText = java.lang.Integer.toString(value);
	}
}
