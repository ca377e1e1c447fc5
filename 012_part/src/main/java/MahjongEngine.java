import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * The rules and the three computer seats. Each hand is dealt (136 tiles and 8 flowers), then runs
 * on its own thread: turns go 0, 3, 2, 1 (the user is seat 0, seat 1 sits on the left and plays just
 * before the user, so the user may chow only from seat 1), and the user's choices arrive through
 * post() from the canvas thread while this thread waits. Seats are 0 to 3 here and 1 to 4 in the
 * canvas callbacks.
 */
public class MahjongEngine implements Runnable {
	/** Pause before each move of a computer seat, in milliseconds. */
	static int aiDelay = 500;
	/** Points paid per fan by each loser. */
	static final int POINTS_PER_FAN = 100;

	static final int NONE = 0;
	static final int DISCARD = 1;
	static final int WIN = 2;
	static final int KONG = 3;
	static final int PONG = 4;
	static final int CHOW = 5;
	static final int PASS = 6;

	/** Fan numbers, indexes into fanNames, fanTexts and fanValues. */
	static final int F_CHICKEN = 0, F_ALL_CHOWS = 1, F_SELF_DRAWN = 2, F_CONCEALED = 3, F_ALL_SIMPLES = 4,
			F_DRAGON_PUNG = 5, F_ROUND_WIND = 6, F_SEAT_WIND = 7, F_FLOWER = 8, F_EXPOSED_KONG = 9,
			F_CONCEALED_KONG = 10, F_KONG_DRAW = 11, F_LAST_TILE = 12, F_HALF_FLUSH = 13, F_ALL_PUNGS = 14,
			F_OUTSIDE = 15, F_DRAGON_RUN = 16, F_THREE_CONCEALED = 17, F_SEVEN_PAIRS = 18, F_FULL_FLUSH = 19,
			F_LITTLE_WINDS = 20, F_LITTLE_DRAGONS = 21, F_ALL_HONOURS = 22, F_ALL_TERMINALS = 23,
			F_FOUR_CONCEALED = 24, F_BIG_WINDS = 25, F_BIG_DRAGONS = 26, F_ALL_GREEN = 27, F_NINE_GATES = 28,
			F_THIRTEEN_ORPHANS = 29;

	String[] fanNames = {
			"鸡胡", "平胡", "自摸", "门前清", "断幺", "箭刻", "圈风刻", "门风刻", "花牌", "明杠",
			"暗杠", "杠上开花", "海底捞月", "混一色", "碰碰胡", "全带幺", "清龙", "三暗刻", "七对", "清一色",
			"小四喜", "小三元", "字一色", "清幺九", "四暗刻", "大四喜", "大三元", "绿一色", "九莲宝灯", "十三幺"
	};
	String[] fanTexts = {
			"没有其他番种的胡牌", "四副顺子加序数牌作将", "自己摸进胡牌", "没有吃碰明杠，胡别人打的牌",
			"没有幺九牌及字牌", "中发白的刻子或杠", "与圈风相同的风刻", "与本门风相同的风刻", "每张花牌计一番",
			"每个明杠计一番", "每个暗杠计二番", "开杠补牌后自摸胡牌", "摸最后一张牌胡牌", "一种序数牌加字牌",
			"四副刻子或杠加一对将", "每副牌和将都有幺九或字牌", "同花色一至九的三副顺子", "三副暗刻", "七个对子",
			"只有一种花色的序数牌", "三副风刻加风牌作将", "两副箭刻加箭牌作将", "全部由字牌组成",
			"全部由一九刻子和将组成", "四副暗刻", "四副风刻", "中发白三副刻子", "由二三四六八条及发组成",
			"一种花色一一一二三四五六七八九九九", "一九万筒条及七种字牌各一加一对"
	};
	int[] fanValues = {1, 2, 1, 2, 2, 2, 2, 2, 1, 1, 2, 8, 8, 6, 6, 4, 16, 16, 24, 24, 64, 64, 64, 64, 64, 88, 88, 88, 88, 88};

	/** Sample hands as kinds, turned into codes counted from 0 (code / 4 = kind) by the constructor. */
	private static final int[][] SAMPLE_KINDS = {
			{0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 13, 23, 24, 25},
			{1, 2, 3, 5, 5, 5, 11, 12, 13, 22, 23, 24, 25, 25},
			{0, 1, 2, 12, 13, 14, 17, 17, 24, 25, 26, 31, 31, 31},
			{0, 1, 2, 6, 7, 8, 9, 10, 11, 26, 26, 26, 27, 27},
			{0, 1, 2, 3, 4, 5, 6, 6, 6, 27, 27, 27, 30, 30},
			{1, 1, 1, 13, 13, 13, 25, 25, 25, 29, 29, 29, 33, 33},
			{9, 10, 11, 13, 14, 15, 17, 17, 17, 31, 31, 31, 32, 32},
			{0, 0, 0, 12, 12, 12, 20, 20, 20, 28, 28, 31, 31, 31},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 19, 19},
			{9, 10, 11, 12, 13, 14, 15, 16, 17, 21, 22, 23, 27, 27},
			{1, 1, 1, 4, 5, 6, 15, 15, 15, 20, 20, 20, 30, 30},
			{0, 0, 2, 2, 13, 13, 15, 15, 19, 19, 26, 26, 27, 27},
			{1, 1, 4, 4, 10, 10, 12, 12, 21, 21, 23, 23, 32, 32},
			{0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 8, 8},
			{10, 10, 11, 11, 12, 12, 13, 13, 14, 15, 16, 17, 17, 17},
			{18, 19, 20, 21, 22, 22, 22, 22, 23, 24, 25, 26, 26, 26},
			{0, 1, 2, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30},
			{3, 4, 5, 15, 15, 15, 31, 31, 31, 32, 32, 32, 33, 33},
			{27, 27, 27, 28, 28, 28, 31, 31, 31, 32, 32, 32, 33, 33},
			{0, 0, 0, 8, 8, 8, 9, 9, 9, 17, 17, 26, 26, 26},
			{2, 2, 2, 14, 14, 14, 19, 19, 19, 30, 30, 30, 33, 33},
			{5, 5, 5, 9, 9, 9, 24, 24, 24, 28, 28, 28, 32, 32},
			{4, 4, 27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30},
			{16, 16, 19, 20, 21, 31, 31, 31, 32, 32, 32, 33, 33, 33},
			{19, 19, 20, 20, 21, 21, 23, 23, 23, 25, 25, 32, 32, 32},
			{0, 0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 8, 8},
			{9, 9, 9, 10, 11, 11, 12, 13, 14, 15, 16, 17, 17, 17},
			{0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 31, 32, 33},
			{0, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33},
			{27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 33, 33}
	};
	private static final int[] ORPHANS = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
	private static final int[] GREEN = {19, 20, 21, 23, 25, 32};
	private static final int[] NINE_GATES = {3, 1, 1, 1, 1, 1, 1, 1, 3};

	int[][] sampleHands;
	/** Each seat's concealed tiles; [0] is the user's hand, the same list as the round's. */
	TileList[] playerHands = new TileList[4];
	/** Each seat's flowers, set aside as they are drawn. */
	TileList[] flowers = new TileList[4];
	/** 1 while the user must discard after a draw or claim, 2 while the user decides on a claim. */
	int turnState;
	boolean handInProgress;
	/** Seat 0 to 3 of the dealer, who plays first. */
	int dealer;
	/** Dealer changes in this session; every four the round wind moves on. */
	int rotations;
	/** Hands dealt in this session. */
	int handNumber;
	/** The seat whose move it is. */
	int currentSeat;
	Random random = new Random();

	MahjongCanvas canvas;
	private MJGame game;
	private TileList wall;
	private Tile[] tiles;
	private Round round;
	private Tile reservedDraw;
	private TileList snapshot;
	private Thread thread;
	private boolean aborted;
	private boolean kongDraw;
	/** The user's last tile came by a draw (or the tile prop), so a self-drawn win may be declared. */
	private boolean userDrew;
	private boolean needReplacement;
	private int action;
	private Tile actionTile;
	private Tile[] actionGroup;
	private int actionIndex;
	private Vector kongCandidates = new Vector();

	public MahjongEngine(MJGame game) {
		this.game = game;
		this.sampleHands = new int[SAMPLE_KINDS.length][14];
		for (int i = 0; i < SAMPLE_KINDS.length; i++) {
			int[] copies = new int[34];
			for (int j = 0; j < 14; j++) {
				int kind = SAMPLE_KINDS[i][j];
				this.sampleHands[i][j] = kind * 4 + copies[kind]++;
			}
		}
	}

	static int next(int seat) {
		return (seat + 3) % 4;
	}

	/** Wind 1 to 4 of a seat: the dealer is east, the next seat in turn south. */
	int windOf(int seat) {
		return (this.dealer - seat + 4) % 4 + 1;
	}

	int roundWind() {
		return this.rotations / 4 % 4 + 1;
	}

	/** Deals a new hand and hands it to the canvas, then plays it on a new thread; an unfinished one is dropped first. */
	public void startHand() {
		abort();
		this.aborted = false;
		this.handInProgress = true;
		this.handNumber++;
		deal();
		this.game.roundDealt(this.round);
		this.thread = new Thread(this);
		this.thread.start();
	}

	/** Stops the hand in progress; its thread leaves at its next wait. */
	public void abort() {
		synchronized (this) {
			this.aborted = true;
			this.handInProgress = false;
			this.turnState = 0;
			notifyAll();
		}
		if (this.thread != null && this.thread != Thread.currentThread()) {
			try {
				this.thread.join(2000);
			} catch (InterruptedException ignored) {
			}
		}
		this.thread = null;
	}

	/** A user action from the canvas: DISCARD with its tile, WIN, KONG with a 1-based candidate, PONG, CHOW with its group, PASS. */
	public synchronized void post(int act, Tile tile, Tile[] group, int index) {
		this.action = act;
		this.actionTile = tile;
		this.actionGroup = group;
		this.actionIndex = index;
		notifyAll();
	}

	private synchronized int waitAction() {
		while (this.action == NONE && !this.aborted) {
			try {
				wait();
			} catch (InterruptedException ignored) {
			}
		}
		int act = this.aborted ? NONE : this.action;
		this.action = NONE;
		return act;
	}

	/** Waits until the canvas has finished handling the key that posted an action. */
	private void keyHandled() {
		for (int i = 0; i < 100 && this.canvas.keyPending; i++) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ignored) {
			}
		}
	}

	private synchronized void clearAction() {
		this.action = NONE;
	}

	private void pause() {
		try {
			Thread.sleep(aiDelay);
		} catch (InterruptedException ignored) {
		}
	}

	public void run() {
		try {
			playHand();
		} catch (RuntimeException ex) {
			if (!this.aborted) {
				ex.printStackTrace();
			}
		}
	}

	private void deal() {
		this.tiles = new Tile[144];
		this.wall = new TileList();
		for (int code = 1; code <= 144; code++) {
			this.tiles[code - 1] = new Tile(code);
			this.wall.addElement(this.tiles[code - 1]);
		}
		for (int i = this.wall.size() - 1; i > 0; i--) {
			int j = Math.abs(this.random.nextInt() % (i + 1));
			Object t = this.wall.elementAt(i);
			this.wall.setElementAt(this.wall.elementAt(j), i);
			this.wall.setElementAt(t, j);
		}
		for (int s = 0; s < 4; s++) {
			this.playerHands[s] = new TileList();
			this.flowers[s] = new TileList();
		}
		this.reservedDraw = null;
		if (this.game.highFanBought) {
			// The bought sample hand: 13 tiles dealt, the 14th kept as the user's first draw.
			int[] sample = this.sampleHands[this.game.sampleIndex];
			for (int j = 0; j < 14; j++) {
				Tile t = this.tiles[sample[j]];
				this.wall.removeElement(t);
				if (j < 13) {
					this.playerHands[0].addElement(t);
				} else {
					this.reservedDraw = t;
				}
			}
			this.game.highFanBought = false;
		}
		for (int s = 0; s < 4; s++) {
			while (this.playerHands[s].size() < 13) {
				drawTile(s, false);
			}
			sort(this.playerHands[s]);
		}
		this.round = new Round(this.playerHands[0]);
		this.kongDraw = false;
		this.needReplacement = false;
		this.turnState = 0;
		this.currentSeat = this.dealer;
	}

	private void playHand() {
		int seat = this.dealer;
		boolean draw = true;
		while (!this.aborted) {
			this.currentSeat = seat;
			this.kongDraw = this.needReplacement;
			if (draw || this.needReplacement) {
				this.needReplacement = false;
				if (drawTile(seat, this.kongDraw) == null) {
					exhausted();
					return;
				}
			}
			Tile discard = seat == 0 ? userTurn(draw || this.kongDraw) : aiTurn(seat, draw || this.kongDraw);
			if (discard == null) {
				return;
			}
			int claimer = claims(seat, discard);
			if (claimer == -2) {
				return;
			}
			if (claimer >= 0) {
				seat = claimer;
				draw = false;
			} else {
				seat = next(seat);
				draw = true;
			}
		}
	}

	/**
	 * Takes the next tile for a seat, from the head of the wall or, after a kong or a flower, from
	 * its end. Flowers go aside and are replaced. Returns null when the wall is empty.
	 */
	private Tile drawTile(int seat, boolean fromBack) {
		while (true) {
			Tile t;
			if (seat == 0 && this.reservedDraw != null && !fromBack) {
				t = this.reservedDraw;
				this.reservedDraw = null;
			} else {
				if (this.wall.size() == 0) {
					return null;
				}
				t = (Tile) (fromBack ? this.wall.lastElement() : this.wall.firstElement());
				this.wall.removeElement(t);
			}
			if (t.suit == 5) {
				this.flowers[seat].addElement(t);
				fromBack = true;
				continue;
			}
			this.playerHands[seat].addElement(t);
			return t;
		}
	}

	static void sort(TileList list) {
		for (int i = 1; i < list.size(); i++) {
			Tile t = (Tile) list.elementAt(i);
			int j = i - 1;
			while (j >= 0 && ((Tile) list.elementAt(j)).code > t.code) {
				list.setElementAt(list.elementAt(j), j + 1);
				j--;
			}
			list.setElementAt(t, j + 1);
		}
	}

	static int[] counts(TileList list) {
		int[] c = new int[34];
		for (int i = 0; i < list.size(); i++) {
			Tile t = (Tile) list.elementAt(i);
			if (t.suit != 5) {
				c[t.kind()]++;
			}
		}
		return c;
	}

	private static Tile take(TileList list, int kind) {
		for (int i = 0; i < list.size(); i++) {
			Tile t = (Tile) list.elementAt(i);
			if (t.kind() == kind) {
				list.removeElementAt(i);
				t.raised = false;
				return t;
			}
		}
		return null;
	}

	private boolean isWinning(int seat) {
		return scoreHand(this.playerHands[seat], this.round.melds[seat], -1, false, 0, 1, 1, false, false) != null;
	}

	/** Kinds the seat may kong on its own turn: four concealed, or a pong with the fourth in hand. */
	private Vector ownKongs(int seat) {
		Vector v = new Vector();
		int[] c = counts(this.playerHands[seat]);
		for (int i = 0; i < this.playerHands[seat].size(); i++) {
			Tile t = (Tile) this.playerHands[seat].elementAt(i);
			if (t.suit == 5 || c[t.kind()] == 0) {
				continue;
			}
			if (c[t.kind()] == 4 || pongMeld(seat, t.kind()) != null) {
				v.addElement(t);
			}
			c[t.kind()] = 0;
		}
		return v;
	}

	private Vector pongMeld(int seat, int kind) {
		for (int i = 0; i < this.round.melds[seat].size(); i++) {
			Vector m = (Vector) this.round.melds[seat].elementAt(i);
			if (m.size() == 3 && ((Tile) m.elementAt(0)).kind() == kind && ((Tile) m.elementAt(1)).kind() == kind) {
				return m;
			}
		}
		return null;
	}

	private void ownKong(int seat, int kind) {
		TileList hand = this.playerHands[seat];
		Vector m = pongMeld(seat, kind);
		if (m != null) {
			m.addElement(take(hand, kind));
		} else {
			m = new Vector();
			for (int i = 0; i < 4; i++) {
				Tile t = take(hand, kind);
				t.concealed = true;
				m.addElement(t);
			}
			this.round.melds[seat].addElement(m);
		}
		sort(hand);
		this.canvas.setCharacterImage(seat + 1, 1);
	}

	/** The user's move after a draw (drew) or a claim; returns the discard, or null when the hand ended. */
	private Tile userTurn(boolean drew) {
		boolean offer = true;
		TileList hand = this.playerHands[0];
		this.userDrew = drew;
		while (!this.aborted) {
			clearAction();
			Vector kongs = drew ? ownKongs(0) : new Vector();
			if (offer) {
				this.kongCandidates = kongs;
				if (kongs.size() > 0) {
					this.canvas.onHandDealt((Vector) kongs.clone());
				}
				if (drew && isWinning(0)) {
					this.canvas.unlockMenu(0);
				}
				this.canvas.selectLastTile();
			}
			offer = false;
			this.snapshot = new TileList();
			for (int i = 0; i < hand.size(); i++) {
				this.snapshot.addElement(hand.elementAt(i));
			}
			this.turnState = 1;
			int act = waitAction();
			keyHandled();
			this.turnState = 0;
			switch (act) {
				case DISCARD: {
					Tile t = this.actionTile;
					if (t == null || !hand.contains(t)) {
						break;
					}
					hand.removeElement(t);
					t.raised = false;
					sort(hand);
					this.round.discards.addElement(t);
					this.canvas.setHoverTile(1, t);
					return t;
				}
				case WIN:
					if (this.userDrew && isWinning(0)) {
						settle(0, -1, (Tile) hand.lastElement());
						return null;
					}
					break;
				case KONG:
					if (this.actionIndex >= 1 && this.actionIndex <= this.kongCandidates.size()) {
						Tile k = (Tile) this.kongCandidates.elementAt(this.actionIndex - 1);
						if (!hand.contains(k)) {
							break;
						}
						ownKong(0, k.kind());
						this.kongDraw = true;
						if (drawTile(0, true) == null) {
							exhausted();
							return null;
						}
						drew = true;
						this.userDrew = true;
						offer = true;
					}
					break;
				case PASS:
					break;
				default:
					return null;
			}
		}
		return null;
	}

	private Tile aiTurn(int seat, boolean drew) {
		TileList hand = this.playerHands[seat];
		while (!this.aborted) {
			pause();
			if (drew && isWinning(seat)) {
				settle(seat, -1, (Tile) hand.lastElement());
				return null;
			}
			Vector kongs = drew ? ownKongs(seat) : new Vector();
			if (kongs.size() > 0) {
				ownKong(seat, ((Tile) kongs.elementAt(0)).kind());
				this.kongDraw = true;
				if (drawTile(seat, true) == null) {
					exhausted();
					return null;
				}
				continue;
			}
			Tile t = chooseDiscard(hand);
			hand.removeElement(t);
			sort(hand);
			this.round.discards.addElement(t);
			this.canvas.setHoverTile(seat + 1, t);
			return t;
		}
		return null;
	}

	/** The computer's discard: the tile that helps least towards sets, honours and ends first. */
	static Tile chooseDiscard(TileList hand) {
		int[] c = counts(hand);
		Tile best = null;
		int bestScore = Integer.MAX_VALUE;
		for (int i = 0; i < hand.size(); i++) {
			Tile t = (Tile) hand.elementAt(i);
			int k = t.kind();
			int score = c[k] * 4;
			if (k < 27) {
				int r = k % 9;
				score += r > 0 && r < 8 ? 2 : 1;
				score += r > 0 && c[k - 1] > 0 ? 3 : 0;
				score += r < 8 && c[k + 1] > 0 ? 3 : 0;
				score += r > 1 && c[k - 2] > 0 ? 1 : 0;
				score += r < 7 && c[k + 2] > 0 ? 1 : 0;
			}
			if (score < bestScore) {
				bestScore = score;
				best = t;
			}
		}
		return best;
	}

	/** Chow groups for a discard: {discard, hand tile, hand tile} with the discard lowest, middle, highest; null where none. */
	Tile[][] chowGroups(TileList hand, Tile discard) {
		Tile[][] groups = new Tile[3][];
		int k = discard.kind();
		if (k >= 27) {
			return groups;
		}
		int r = k % 9;
		int[][] others = {{1, 2}, {-1, 1}, {-2, -1}};
		for (int g = 0; g < 3; g++) {
			int ra = r + others[g][0];
			int rb = r + others[g][1];
			if (ra < 0 || rb > 8 || rb < 0 || ra > 8) {
				continue;
			}
			Tile a = findKind(hand, k + others[g][0]);
			Tile b = findKind(hand, k + others[g][1]);
			if (a != null && b != null) {
				groups[g] = new Tile[]{discard, a, b};
			}
		}
		return groups;
	}

	private static Tile findKind(TileList list, int kind) {
		for (int i = 0; i < list.size(); i++) {
			Tile t = (Tile) list.elementAt(i);
			if (t.suit != 5 && t.kind() == kind) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Offers a discard to the other seats: a win first (the user, then the computers in turn),
	 * then a pong or kong, then the user's chow. Returns the seat that takes the turn, -1 if none,
	 * -2 when the hand ended.
	 */
	private int claims(int from, Tile discard) {
		int kind = discard.kind();
		TileList hand = this.playerHands[0];
		int act = PASS;
		Tile[] group = null;
		if (from != 0) {
			int[] c = counts(hand);
			boolean win = canWinWith(0, discard);
			Tile[][] groups = from == 1 ? chowGroups(hand, discard) : new Tile[3][];
			boolean chow = groups[0] != null || groups[1] != null || groups[2] != null;
			if (win || c[kind] >= 2 || chow) {
				clearAction();
				if (c[kind] >= 3) {
					Vector v = new Vector();
					v.addElement(discard);
					this.kongCandidates = v;
					this.canvas.onHandDealt((Vector) v.clone());
				}
				if (chow) {
					this.canvas.setGroups(groups);
				}
				if (c[kind] >= 2) {
					this.canvas.unlockMenu(2);
				}
				if (win) {
					this.canvas.unlockMenu(0);
				}
				this.turnState = 2;
				act = waitAction();
				keyHandled();
				this.turnState = 0;
				if (this.aborted) {
					return -2;
				}
				group = this.actionGroup;
				if (act == WIN && win) {
					hand.addElement(discard);
					this.round.discards.removeElement(discard);
					settle(0, from, discard);
					return -2;
				}
				if (act == KONG && c[kind] < 3 || act == PONG && c[kind] < 2 || act == CHOW && (group == null || !chow)) {
					act = PASS;
				}
				for (int g = 0; g < 3; g++) {
					for (int j = 1; groups[g] != null && j < 3; j++) {
						groups[g][j].raised = false;
					}
				}
			}
		}
		for (int s = next(from); s != from; s = next(s)) {
			if (s != 0 && canWinWith(s, discard)) {
				this.playerHands[s].addElement(discard);
				this.round.discards.removeElement(discard);
				settle(s, from, discard);
				return -2;
			}
		}
		if (act == PONG || act == KONG) {
			claimSet(0, discard, act == KONG ? 3 : 2, null);
			return 0;
		}
		for (int s = next(from); s != from; s = next(s)) {
			if (s == 0) {
				continue;
			}
			int n = counts(this.playerHands[s])[kind];
			if (n == 3 || n == 2 && (kind >= 27 || this.random.nextInt(2) == 0)) {
				pause();
				claimSet(s, discard, n, null);
				return s;
			}
		}
		if (act == CHOW) {
			claimSet(0, discard, 2, group);
			return 0;
		}
		return -1;
	}

	/** Moves a claimed discard and n matching tiles (or the chow group) of the seat into a new meld. */
	private void claimSet(int seat, Tile discard, int n, Tile[] group) {
		TileList hand = this.playerHands[seat];
		this.round.discards.removeElement(discard);
		Vector m = new Vector();
		m.addElement(discard);
		if (group != null) {
			hand.removeElement(group[1]);
			hand.removeElement(group[2]);
			group[1].raised = false;
			group[2].raised = false;
			m.removeAllElements();
			for (int i = 0; i < 3; i++) {
				int at = 0;
				while (at < m.size() && ((Tile) m.elementAt(at)).code < group[i].code) {
					at++;
				}
				m.insertElementAt(group[i], at);
			}
		} else {
			for (int i = 0; i < n; i++) {
				m.addElement(take(hand, discard.kind()));
			}
			if (n == 3) {
				this.needReplacement = true;
			}
		}
		discard.raised = false;
		this.round.melds[seat].addElement(m);
		sort(hand);
		this.canvas.clearHoverTile();
		this.canvas.setCharacterImage(seat + 1, group != null ? 3 : n == 3 ? 1 : 2);
	}

	private boolean canWinWith(int seat, Tile tile) {
		TileList hand = this.playerHands[seat];
		hand.addElement(tile);
		boolean win = scoreHand(hand, this.round.melds[seat], tile.kind(), false, 0, 1, 1, false, false) != null;
		hand.removeElement(tile);
		return win;
	}

	private void exhausted() {
		this.handInProgress = false;
		this.turnState = 0;
		this.game.handEnded(-1, new int[4]);
		this.canvas.enterRankScreen(0, false, new Vector(), new int[4]);
	}

	/** Scores a win of seat; from is the discarding seat, or -1 for a self-drawn win. */
	private void settle(int seat, int from, Tile winTile) {
		boolean selfDrawn = from < 0;
		Vector list = scoreHand(this.playerHands[seat], this.round.melds[seat], winTile.kind(), selfDrawn,
				this.flowers[seat].size(), windOf(seat), roundWind(), this.kongDraw && selfDrawn,
				this.wall.size() == 0 && selfDrawn);
		int fan = total(list);
		int points = fan * POINTS_PER_FAN;
		int[] delta = new int[4];
		for (int s = 0; s < 4; s++) {
			if (s == seat) {
				delta[s] = 3 * points;
			} else if (selfDrawn) {
				delta[s] = -points;
			} else if (s == from) {
				delta[s] = -3 * points;
			}
		}
		if (seat != this.dealer) {
			this.dealer = next(this.dealer);
			this.rotations++;
		}
		this.handInProgress = false;
		this.turnState = 0;
		this.game.handEnded(seat, delta);
		this.canvas.enterRankScreen(seat + 1, selfDrawn, list, delta);
	}

	static int total(Vector list) {
		int sum = 0;
		for (int i = 0; i < list.size(); i++) {
			sum += ((Integer) ((Hashtable) list.elementAt(i)).get("score")).intValue();
		}
		return sum;
	}

	/**
	 * Gives the user the tile with this code in place of the drawn tile the canvas has just taken
	 * out of the hand: the two change places, in the wall or wherever the bought tile lies.
	 */
	public void giveTile(int code) {
		TileList hand = this.playerHands[0];
		Tile removed = null;
		for (int i = 0; i < this.snapshot.size() && removed == null; i++) {
			if (!hand.contains(this.snapshot.elementAt(i))) {
				removed = (Tile) this.snapshot.elementAt(i);
			}
		}
		if (removed == null) {
			return;
		}
		removed.raised = false;
		// The exact tile in the wall first, then another of its kind there, then either on the table.
		TileList[] places = {this.wall, this.playerHands[1], this.playerHands[2], this.playerHands[3], this.round.discards};
		int kind = (code - 1) / 4;
		Tile wanted = null;
		for (int pass = 0; pass < 4 && wanted == null; pass++) {
			for (int p = pass < 2 ? 0 : 1; p < (pass < 2 ? 1 : places.length) && wanted == null; p++) {
				for (int i = 0; i < places[p].size(); i++) {
					Tile t = (Tile) places[p].elementAt(i);
					if (pass % 2 == 0 ? t.code == code : t.suit != 5 && t.kind() == kind) {
						wanted = t;
						places[p].setElementAt(removed, i);
						if (p > 0 && p < 4) {
							sort(places[p]);
						}
						break;
					}
				}
			}
		}
		if (wanted == null) {
			wanted = removed;
		}
		hand.addElement(wanted);
		this.game.tracker.addElement(wanted);
		this.userDrew = true;
		if (isWinning(0)) {
			this.canvas.unlockMenu(0);
		}
	}

	/**
	 * Scores a hand of concealed tiles (with the winning tile) and melds. Returns the fans as
	 * Hashtables {"name", "score"} with the best reading, or null if it is not a winning hand.
	 * winKind is the kind of the winning tile, or -1 when only the form is asked.
	 */
	Vector scoreHand(TileList concealed, Vector melds, int winKind, boolean selfDrawn, int flowerCount,
			int seatWind, int roundWind, boolean kongDrawn, boolean lastTile) {
		int[] c = counts(concealed);
		int n = 0;
		for (int k = 0; k < 34; k++) {
			n += c[k];
		}
		if (n % 3 != 2) {
			return null;
		}
		Vector fixed = new Vector();
		boolean open = false;
		for (int i = 0; i < melds.size(); i++) {
			Vector m = (Vector) melds.elementAt(i);
			Tile a = (Tile) m.elementAt(0);
			Tile b = (Tile) m.elementAt(1);
			int k = Math.min(a.kind(), Math.min(b.kind(), ((Tile) m.elementAt(2)).kind()));
			int type = m.size() == 4 ? 2 : a.kind() == b.kind() ? 1 : 0;
			fixed.addElement(new int[]{type, k, a.concealed ? 1 : 0});
			open |= !a.concealed;
		}
		int[] best = null;
		int bestTotal = -1;
		if (melds.size() == 0 && n == 14) {
			boolean orphans = true;
			for (int k = 0; k < 34; k++) {
				boolean o = false;
				for (int j = 0; j < ORPHANS.length; j++) {
					o |= ORPHANS[j] == k;
				}
				orphans &= o ? c[k] >= 1 : c[k] == 0;
			}
			int pairs = 0;
			for (int k = 0; k < 34; k++) {
				pairs += c[k] / 2;
			}
			if (orphans) {
				best = new int[30];
				best[F_THIRTEEN_ORPHANS] = 1;
			} else if (pairs == 7) {
				best = new int[30];
				best[F_SEVEN_PAIRS] = 1;
				colourFans(best, c);
				boolean simple = true;
				for (int k = 0; k < 34; k++) {
					simple &= c[k] == 0 || k < 27 && k % 9 != 0 && k % 9 != 8;
				}
				best[F_ALL_SIMPLES] = simple ? 1 : 0;
			}
			if (best != null) {
				bestTotal = 0;
				for (int k = 0; k < 30; k++) {
					bestTotal += best[k] * this.fanValues[k];
				}
			}
		}
		Vector readings = new Vector();
		decompose(c, -1, new Vector(), readings);
		for (int i = 0; i < readings.size(); i++) {
			Vector sets = (Vector) readings.elementAt(i);
			int pair = ((int[]) sets.elementAt(0))[1];
			Vector all = new Vector();
			for (int j = 1; j < sets.size(); j++) {
				all.addElement(sets.elementAt(j));
			}
			for (int j = 0; j < fixed.size(); j++) {
				all.addElement(fixed.elementAt(j));
			}
			int[] f = standardFans(all, pair, c, open, winKind, selfDrawn, seatWind, roundWind);
			int t = 0;
			for (int k = 0; k < 30; k++) {
				t += f[k] * this.fanValues[k];
			}
			if (t > bestTotal) {
				bestTotal = t;
				best = f;
			}
		}
		if (best == null) {
			return null;
		}
		best[F_SELF_DRAWN] = selfDrawn ? 1 : 0;
		best[F_KONG_DRAW] = kongDrawn ? 1 : 0;
		best[F_LAST_TILE] = lastTile ? 1 : 0;
		boolean other = false;
		for (int k = 0; k < 30; k++) {
			other |= best[k] > 0;
		}
		best[F_CHICKEN] = other ? 0 : 1;
		best[F_FLOWER] = flowerCount;
		Vector list = new Vector();
		for (int k = 0; k < 30; k++) {
			if (best[k] > 0) {
				Hashtable h = new Hashtable();
				h.put("name", this.fanNames[k]);
				h.put("score", new Integer(best[k] * this.fanValues[k]));
				list.addElement(h);
			}
		}
		return list;
	}

	/** Every way of reading the counts as a pair and sets; each reading is a Vector {pair, sets...} of int[]{type, kind, concealed}. */
	private static void decompose(int[] c, int pair, Vector sets, Vector out) {
		int i = 0;
		while (i < 34 && c[i] == 0) {
			i++;
		}
		if (i == 34) {
			if (pair >= 0) {
				Vector v = new Vector();
				v.addElement(new int[]{-1, pair, 1});
				for (int j = 0; j < sets.size(); j++) {
					v.addElement(sets.elementAt(j));
				}
				out.addElement(v);
			}
			return;
		}
		if (pair < 0 && c[i] >= 2) {
			c[i] -= 2;
			decompose(c, i, sets, out);
			c[i] += 2;
		}
		if (c[i] >= 3) {
			c[i] -= 3;
			sets.addElement(new int[]{1, i, 1});
			decompose(c, pair, sets, out);
			sets.removeElementAt(sets.size() - 1);
			c[i] += 3;
		}
		if (i < 27 && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
			c[i]--;
			c[i + 1]--;
			c[i + 2]--;
			sets.addElement(new int[]{0, i, 1});
			decompose(c, pair, sets, out);
			sets.removeElementAt(sets.size() - 1);
			c[i]++;
			c[i + 1]++;
			c[i + 2]++;
		}
	}

	private static boolean terminalOrHonour(int k) {
		return k >= 27 || k % 9 == 0 || k % 9 == 8;
	}

	/** Full flush, half flush or all honours, from the kinds in use. */
	private static void colourFans(int[] f, int[] kinds) {
		int suits = 0;
		boolean honours = false;
		for (int k = 0; k < 34; k++) {
			if (kinds[k] > 0) {
				if (k < 27) {
					suits |= 1 << (k / 9);
				} else {
					honours = true;
				}
			}
		}
		boolean oneSuit = suits == 1 || suits == 2 || suits == 4;
		if (suits == 0 && honours) {
			f[F_ALL_HONOURS] = 1;
		} else if (oneSuit && honours) {
			f[F_HALF_FLUSH] = 1;
		} else if (oneSuit) {
			f[F_FULL_FLUSH] = 1;
		}
	}

	private int[] standardFans(Vector sets, int pair, int[] concealedCounts, boolean open, int winKind,
			boolean selfDrawn, int seatWind, int roundWind) {
		int[] f = new int[30];
		int[] kinds = new int[34];
		kinds[pair] += 2;
		int pungs = 0, chows = 0, concealedPungs = 0, windPungs = 0, dragonPungs = 0;
		boolean outside = terminalOrHonour(pair);
		boolean[] chowAt = new boolean[27];
		for (int i = 0; i < sets.size(); i++) {
			int[] s = (int[]) sets.elementAt(i);
			int k = s[1];
			if (s[0] == 0) {
				chows++;
				chowAt[k] = true;
				kinds[k]++;
				kinds[k + 1]++;
				kinds[k + 2]++;
				outside &= k % 9 == 0 || k % 9 == 6;
				continue;
			}
			pungs++;
			kinds[k] += 3;
			outside &= terminalOrHonour(k);
			// A concealed pung finished with another seat's discard counts as exposed.
			boolean hidden = s[2] == 1 && (selfDrawn || k != winKind || s[0] == 2 || pair == winKind);
			if (hidden) {
				concealedPungs++;
			}
			if (s[0] == 2) {
				f[s[2] == 1 ? F_CONCEALED_KONG : F_EXPOSED_KONG]++;
			}
			if (k >= 27 && k <= 30) {
				windPungs++;
				if (k - 26 == roundWind) {
					f[F_ROUND_WIND]++;
				}
				if (k - 26 == seatWind) {
					f[F_SEAT_WIND]++;
				}
			} else if (k >= 31) {
				dragonPungs++;
			}
		}
		if (windPungs == 4) {
			f[F_BIG_WINDS] = 1;
			f[F_ROUND_WIND] = 0;
			f[F_SEAT_WIND] = 0;
		} else if (windPungs == 3 && pair >= 27 && pair <= 30) {
			f[F_LITTLE_WINDS] = 1;
		}
		if (dragonPungs == 3) {
			f[F_BIG_DRAGONS] = 1;
		} else if (dragonPungs == 2 && pair >= 31) {
			f[F_LITTLE_DRAGONS] = 1;
		} else {
			f[F_DRAGON_PUNG] = dragonPungs;
		}
		colourFans(f, kinds);
		boolean terminalsOnly = true, green = true, simple = true;
		for (int k = 0; k < 34; k++) {
			if (kinds[k] == 0) {
				continue;
			}
			terminalsOnly &= k < 27 && (k % 9 == 0 || k % 9 == 8);
			simple &= !terminalOrHonour(k);
			boolean g = false;
			for (int j = 0; j < GREEN.length; j++) {
				g |= GREEN[j] == k;
			}
			green &= g;
		}
		if (green) {
			f[F_ALL_GREEN] = 1;
			f[F_FULL_FLUSH] = 0;
			f[F_HALF_FLUSH] = 0;
		}
		if (pungs == 4 && terminalsOnly) {
			f[F_ALL_TERMINALS] = 1;
		}
		if (concealedPungs == 4) {
			f[F_FOUR_CONCEALED] = 1;
		} else if (concealedPungs == 3) {
			f[F_THREE_CONCEALED] = 1;
		}
		if (pungs == 4 && f[F_BIG_WINDS] + f[F_ALL_HONOURS] + f[F_ALL_TERMINALS] == 0) {
			f[F_ALL_PUNGS] = 1;
		}
		for (int s = 0; s < 3; s++) {
			if (chowAt[s * 9] && chowAt[s * 9 + 3] && chowAt[s * 9 + 6]) {
				f[F_DRAGON_RUN] = 1;
			}
		}
		if (outside && f[F_ALL_HONOURS] + f[F_ALL_TERMINALS] == 0) {
			f[F_OUTSIDE] = 1;
		}
		f[F_ALL_SIMPLES] = simple ? 1 : 0;
		if (chows == 4 && pair < 27) {
			f[F_ALL_CHOWS] = 1;
		}
		if (!open) {
			boolean gates = f[F_FULL_FLUSH] == 1;
			for (int r = 0; r < 9 && gates; r++) {
				gates = concealedCounts[pair / 9 * 9 + r] >= NINE_GATES[r];
			}
			if (gates && pair < 27 && sets.size() == 4 && concealedCountsSize(concealedCounts) == 14) {
				f[F_NINE_GATES] = 1;
				f[F_FULL_FLUSH] = 0;
			} else if (!selfDrawn && f[F_FOUR_CONCEALED] == 0) {
				f[F_CONCEALED] = 1;
			}
		}
		return f;
	}

	private static int concealedCountsSize(int[] c) {
		int n = 0;
		for (int k = 0; k < 34; k++) {
			n += c[k];
		}
		return n;
	}
}
