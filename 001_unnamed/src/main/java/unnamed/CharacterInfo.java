/*
 * Holds one character's display texts, combat stats, win-loss record and UI state, and links
 * characters into a chain through next. reset clears every field to null, zero or false and
 * refreshes the cached serial and count strings, so both read "0" afterwards.
 */
package unnamed;

public class CharacterInfo {
	public String titleText;
	public String subtitle;
	public String label;
	public String detail;
	public short code;
	public int level;
	public int expTotal;
	public int attackBonus;
	public int wins;
	public int losses;
	public int draws;
	public int speed;
	public int defense;
	public int hp;
	public int maxHp;
	public byte rank;
	public byte tier;
	public byte group;
	public byte flags;
	public int serial;
	public int cost;
	public int weight;
	public int count;
	public int index;
	public int extra;
	public boolean enabled = false;
	public boolean selected = false;
	public CharacterInfo next;
	public String serialText;
	public String countText;
	public int pressCount = 0;
	public int tickCount = 0;
	public int phase = 0;
	public int mode = 0;
	public int slot = 0;

	public CharacterInfo() {
		next = null;
	}

	public void reset() {
		detail = null;
		label = null;
		subtitle = null;
		titleText = null;
		code = (short) 0;
		serial = 0;
		attackBonus = 0;
		expTotal = 0;
		level = 0;
		wins = 0;
		losses = 0;
		draws = 0;
		speed = 0;
		defense = 0;
		hp = 0;
		maxHp = 0;
		rank = (byte) 0;
		tier = (byte) 0;
		group = (byte) 0;
		flags = (byte) 0;
		weight = 0;
		cost = 0;
		count = 0;
		index = 0;
		next = null;
		extra = 0;
		updateSerialText();
		updateCountText();
		enabled = false;
		selected = false;
		pressCount = 0;
		tickCount = 0;
		phase = 0;
		mode = 0;
		slot = 0;
	}

	/**
	 * serialText and countText are cached strings. They stay stale after serial or count change
	 * until these methods are called again.
	 */
	public void updateSerialText() {
		serialText = java.lang.Integer.toString(serial);
	}

	public void updateCountText() {
		countText = java.lang.Integer.toString(count);
	}

	public int total() {
		return wins + losses + draws;
	}

	/**
	 * With no games recorded this returns 100. Otherwise integer division truncates: 2 wins out of
	 * 3 games gives 66.
	 */
	public int winPercent() {
		int i = total();
		if (i == 0)
			return 100;
		return wins * 100 / i;
	}
}
