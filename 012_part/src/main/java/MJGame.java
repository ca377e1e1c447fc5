import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It builds the canvas once, draws through the off-screen image, keeps the session
 * (scores, level, lives, unlocked characters, the best hand) in a record store, and hands the
 * user's moves to the engine.
 */
public class MJGame extends MIDlet {
	static MJGame instance;
	static Image offscreenImage;
	static Graphics offscreenGraphics;
	private static final String RECORD_STORE = "mjrecord";

	Display display;
	MahjongCanvas canvas;
	MahjongEngine engine;
	boolean soundOn = true;
	boolean[] characterUnlocked = {true, false, false, false};
	int[] scores = {10000, 10000, 10000, 10000};
	int level;
	int totalPoints;
	int levelPoints;
	int gamesPlayed;
	int bestFan;
	int[] bestHand = emptySlots(14);
	int[] bestMelds = emptySlots(12);
	int[] bestKongs = emptySlots(12);
	int[][] meldCodes = new int[4][3];
	int[][] kongCodes = new int[4][3];
	int sampleIndex;
	int loseStreak;
	boolean longLosing;
	boolean highFanBought;
	/** A session with the chosen character has begun: its first hand is offered or dealt. */
	boolean sessionActive;
	/** Seat 1 to 4 of the dealer. */
	int dealerSeat = 1;
	/** Tiles bought with the tile prop this hand. */
	TileList tracker = new TileList();

	private static int[] emptySlots(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = 200;
		}
		return a;
	}

	protected void startApp() {
		if (this.canvas != null) {
			this.canvas.resumeMusic();
			showCanvas();
			return;
		}
		instance = this;
		this.display = Display.getDisplay(this);
		MahjongCanvas.screenWidth = 176;
		MahjongCanvas.screenHeight = 220;
		offscreenImage = Image.createImage(MahjongCanvas.screenWidth, MahjongCanvas.screenHeight);
		offscreenGraphics = offscreenImage.getGraphics();
		this.engine = new MahjongEngine(this);
		this.canvas = new MahjongCanvas(this);
		this.engine.canvas = this.canvas;
		loadRecord();
		// An empty round until the first deal: the canvas enters the table's state before it asks
		// for the deal, and a paint may come in between.
		this.canvas.startRound(new Round(new TileList()));
		MahjongCanvas.gameState = 105;
		showCanvas();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		saveRecord();
	}

	void showCanvas() {
		this.display.setCurrent(this.canvas);
	}

	/** Back to the table while a hand is in progress, else to the menu. */
	void backToGame() {
		if (this.sessionActive && this.engine.handInProgress) {
			MahjongCanvas.gameState = 1;
		} else {
			MahjongCanvas.gameState = 22;
		}
		showCanvas();
	}

	/**
	 * From the menu a new session (the character grid), after a hand the next hand. Without
	 * lives it asks to buy some instead.
	 */
	void startNewGame() {
		if (this.canvas.coins <= 0) {
			this.engine.abort();
			this.sessionActive = false;
			MahjongCanvas.gameState = 100;
		} else if (MahjongCanvas.gameState != 1 || !this.sessionActive) {
			this.engine.abort();
			this.sessionActive = false;
			this.canvas.restoreMenu();
			MahjongCanvas.gameState = 8;
		} else {
			nextHand();
		}
		showCanvas();
	}

	/** Starts the session with the chosen character: first the offer of a high-fan hand, then the deal. */
	void startGame() {
		if (!this.sessionActive) {
			this.sessionActive = true;
			this.sampleIndex = 0;
			this.engine.dealer = 0;
			this.engine.rotations = 0;
			this.engine.handNumber = 0;
			MahjongCanvas.gameState = 88;
			showCanvas();
			return;
		}
		nextHand();
	}

	private void nextHand() {
		this.canvas.bonusGranted = false;
		this.canvas.partialSetAllowed = false;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				this.meldCodes[i][j] = 200;
				this.kongCodes[i][j] = 200;
			}
		}
		this.tracker.removeAllElements();
		this.engine.startHand();
	}

	/** Called by the engine once the tiles are dealt. */
	void roundDealt(Round round) {
		this.dealerSeat = this.engine.dealer + 1;
		this.canvas.startRound(round);
	}

	/** Called by the engine at the end of a hand: winner seat 0 to 3 or -1, each seat's points. */
	void handEnded(int winner, int[] delta) {
		for (int i = 0; i < 4; i++) {
			this.scores[i] += delta[i];
		}
		this.gamesPlayed++;
		saveRecord();
	}

	void openMenu() {
		MahjongCanvas.gameState = 22;
		this.canvas.replaceMenuWithContinue();
		showCanvas();
	}

	void resumeGame() {
		showCanvas();
	}

	void showHelp() {
		MahjongCanvas.gameState = 6;
	}

	void showStatus() {
		MahjongCanvas.gameState = 7;
	}

	void showRanking() {
		MahjongCanvas.gameState = 16;
	}

	int doorSeat() {
		return this.engine.currentSeat + 1;
	}

	int roundWind() {
		return this.engine.roundWind();
	}

	int seatWind() {
		return this.engine.windOf(0);
	}

	int roundCount() {
		return this.engine.handNumber;
	}

	TileList[] bonusTiles() {
		return this.engine.flowers;
	}

	TileList[] playerTiles() {
		return this.engine.playerHands;
	}

	void discard(Tile tile) {
		this.engine.post(MahjongEngine.DISCARD, tile, null, 0);
	}

	void declareWin() {
		this.engine.post(MahjongEngine.WIN, null, null, 0);
	}

	void declareKong(int oneBasedCandidate) {
		this.engine.post(MahjongEngine.KONG, null, null, oneBasedCandidate);
	}

	void declarePong() {
		this.engine.post(MahjongEngine.PONG, null, null, 0);
	}

	void declareChow(Tile[] group) {
		this.engine.post(MahjongEngine.CHOW, null, group, 0);
	}

	void passAction() {
		this.engine.post(MahjongEngine.PASS, null, null, 0);
	}

	void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void exitGame() {
		this.engine.abort();
		saveRecord();
		notifyDestroyed();
	}

	/** Writes lives, scores, level, points, the best hand and the unlocked characters. */
	void saveRecord() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.canvas.coins);
			for (int i = 0; i < 4; i++) {
				out.writeInt(this.scores[i]);
				out.writeBoolean(this.characterUnlocked[i]);
			}
			out.writeInt(this.level);
			out.writeInt(this.totalPoints);
			out.writeInt(this.levelPoints);
			out.writeInt(this.gamesPlayed);
			out.writeInt(this.bestFan);
			out.writeBoolean(this.soundOn);
			writeInts(out, this.bestHand);
			writeInts(out, this.bestMelds);
			writeInts(out, this.bestKongs);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void writeInts(DataOutputStream out, int[] a) throws java.io.IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws java.io.IOException {
		int[] a = new int[in.readInt()];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	private void loadRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				this.canvas.coins = in.readInt();
				for (int i = 0; i < 4; i++) {
					this.scores[i] = in.readInt();
					this.characterUnlocked[i] = in.readBoolean();
				}
				this.level = in.readInt();
				this.totalPoints = in.readInt();
				this.levelPoints = in.readInt();
				this.gamesPlayed = in.readInt();
				this.bestFan = in.readInt();
				this.soundOn = in.readBoolean();
				this.bestHand = readInts(in);
				this.bestMelds = readInts(in);
				this.bestKongs = readInts(in);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
