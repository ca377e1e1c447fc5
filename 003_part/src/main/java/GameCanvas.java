import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and loop. It loads the animation sets and the worlds, runs one frame every
 * FRAME_MS, resolves damage and death, and draws the map, units, effects, HUD and dialog. Every
 * member but the constructor, run, paint and the key handlers is static, because Unit, Walker and
 * SpriteRenderer reach it as GameCanvas.x. The view is 240 x 288 above a 32 px HUD strip.
 */
public class GameCanvas extends Canvas implements Runnable {

	static final int FRAME_MS = 70;
	static final String STORE_NAME = "checkpoint";
	// Ticks a cutscene, the game-over pause and the throw flight last.
	static final int SCENE_TICKS = 40;
	static final int OVER_TICKS = 40;
	static final int THROW_TICKS = 12;

	// All units. Slots 0..2 are the party, 3..maxBodies - 1 the level's units, and from maxBodies
	// up controllable objects and effects. units is the same array under the name Walker uses.
	static Unit[] sprites;
	static Unit[] units;
	static int maxBodies = 80;
	static int playerIndex;
	// Animation sets by kind 0..8, from /data/kindN.dat.
	static TileMapData[] itemSlots = new TileMapData[9];

	static byte[][] tiles;
	static int mapCols;
	static int mapRows;
	static short[][] collisionBoxes;
	static int entryCount;
	static byte[][] levelObjects;
	// destructibles: [0] 1 live / -1 gone, [1] col, [2] x px, [3] row, [4] y px, [5] tag
	static byte[][] mapTiles;
	// pick-ups, laid out like mapTiles with the item id in [5]
	static byte[][] bulletList;
	// mines: [0] 10 + period, [1] col, [2] row, [3] state (0 free)
	static byte[][] enemyList;
	static int[] cycleTimers = new int[3];
	static int[] cycleLengths = new int[3];
	static int worldIndex;
	static int levelIndex;
	static int pauseTimer;
	static int camRow;
	static int cameraX;
	static int cameraY;

	static long frameCount2;
	static int frameCount;
	static int tickCount;
	static boolean firstFrame;
	static boolean isActive;
	static int sceneId;
	static int sceneTimer;
	static int targetIndex = -1;
	static int hudTimer;
	static int[] bonusSlots = new int[3];
	static int width;
	static int mapWidth;
	static int menuSpacing;
	static int menuIndex = -1;
	static int difficulty2;

	// Action charges, indexed by action.
	static int[] cooldowns = new int[14];
	// The prompt: [0] kind, [1] its argument.
	static int[] cameraPos = new int[2];
	static boolean isMusicOn;
	static boolean unitEngaged;
	// aiming cursor x / y
	static short fadeLevel;
	static short fadeTarget;
	static boolean canDrawHud;
	static int elapsedTicks;
	static int jumpTarget;
	static short hudX;
	static short hudY;
	static short startX;
	static short startY;
	static int animStep;
	static int[] effectState = new int[3];

	static int[][] actorTable = new int[40][5];
	static short[][] animTable = new short[10][5];
	static int[] actorType = new int[10];
	static int[] actorFrames = new int[10];
	static short[] actorLifetime = new short[10];
	static short[] actorX = new short[10];
	static short[] actorY = new short[10];
	static short[] actorDx = new short[10];
	static short[] actorDy = new short[10];
	static byte[] actorFlag = new byte[10];

	static String dialogText;
	static int dialogIndex;
	static int dialogTimer;
	static int dialogDelay;
	// speaker of the dialog: portrait 0..4, 5 the raised box
	static int dialogSpeaker;
	static int[] dialogValues = new int[16];
	static int dialogValueCount;
	static boolean dialogWait;
	static int dialogId = -1;
	// dialog id -> {speaker, text, red indexes}
	static Vector dialogs = new Vector();

	static int overTimer;
	static int eventKind;
	static int eventB;
	static int eventTimer;
	static boolean running;
	static Image screen;
	static Graphics screenGraphics;
	static Font hudFont;

	// key slots of the key-press test: 1 up, 2 down, 3 left, 4 right, 5 fire
	static final byte[] SLOT_FLAGS = {0, 2, 8, 4, 6, 5};
	static final String[] SLOT_NAMES = {"", "U", "D", "L", "R", "5"};
	static final String[] PROMPTS = {"", "5 use", "5 take down", "", "* board", "* take gun", "5 pick up", "5 turn", "5 plant", "5 climb", "5 jump", "* board",
			"5 disarm", "5 set off"};
	static final String[] EVENTS = {"", "item", "healed", "used", "disarmed", "mine laid", "jeep", "gun", "caught", "passed", "passed", "tank"};

	// reach and half-width per range kind -1..8 of checkCollision
	static final int[] REACH = {14, 20, 26, 60, 90, 100, 16, 120, 100, 110};
	static final int[] SPREAD = {12, 10, 12, 14, 14, 12, 10, 14, 12, 14};

	public GameCanvas() {
		setFullScreenMode(true);
		SpriteRenderer.initRandom();
		SpriteRenderer.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		hudFont = SpriteRenderer.font;
		try {
			for (int i = 0; i < itemSlots.length; i++) {
				itemSlots[i] = new TileMapData();
				itemSlots[i].load(new DataInputStream(getClass().getResourceAsStream("/data/kind" + i + ".dat")));
			}
			readDialogs(readText("/data/text.txt"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < SpriteRenderer.images.length; i++) {
			// the portraits 29..33 are loaded by drawHud as needed
			if (i < 29 || i > 33) {
				SpriteRenderer.loadImage(i);
			}
		}
		screen = Image.createImage(240, 320);
		screenGraphics = screen.getGraphics();
		sprites = units = new Unit[100];
		if (!continueGame(true)) {
			loadWorld(0);
		}
	}

	public void run() {
		running = true;
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (GameCanvas.class) {
				tick();
				render(screenGraphics);
			}
			repaint();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 5 ? rest : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(screen, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	protected void keyPressed(int keyCode) {
		int i = flagIndex(keyCode);
		if (i >= 0) {
			SpriteRenderer.flags[i] = 1;
			SpriteRenderer.prevFlags[i] = 1;
		}
	}

	protected void keyReleased(int keyCode) {
		int i = flagIndex(keyCode);
		if (i >= 0) {
			synchronized (GameCanvas.class) {
				// A key released before any frame saw it is kept for one frame.
				if (SpriteRenderer.flags[i] == 1 && SpriteRenderer.prevFlags[i] == 1) {
					SpriteRenderer.prevFlags[i] = 2;
				} else {
					SpriteRenderer.flags[i] = 0;
					SpriteRenderer.prevFlags[i] = 0;
				}
			}
		}
	}

	/**
	 * Digits 0..9 are flags 0..9, * 10, # 11, the soft keys 12 (exit) and 13 (cancel); the
	 * direction keys and fire map to 2, 8, 4, 6 and 5 like the keypad.
	 */
	int flagIndex(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 10;
		}
		if (keyCode == KEY_POUND) {
			return 11;
		}
		if (keyCode == -6) {
			return 12;
		}
		if (keyCode == -7) {
			return 13;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 2;
			case DOWN:
				return 8;
			case LEFT:
				return 4;
			case RIGHT:
				return 6;
			case FIRE:
				return 5;
		}
		return -1;
	}

	static String readText(String name) throws Exception {
		InputStream is = GameCanvas.class.getResourceAsStream(name);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) != -1) {
			bos.write(c);
		}
		is.close();
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * Splits text into lines of whitespace-separated words, dropping empty lines and # comments.
	 */
	static Vector lines(String text) {
		Vector out = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			Vector words = new Vector();
			int i = 0;
			while (i < line.length()) {
				while (i < line.length() && line.charAt(i) <= ' ') {
					i++;
				}
				int j = i;
				while (j < line.length() && line.charAt(j) > ' ') {
					j++;
				}
				if (j > i) {
					words.addElement(line.substring(i, j));
				}
				i = j;
			}
			out.addElement(words);
		}
		return out;
	}

	static int num(Vector words, int i) {
		return Integer.parseInt((String) words.elementAt(i));
	}

	static void readDialogs(String text) {
		Vector all = lines(text);
		for (int n = 0; n < all.size(); n++) {
			Vector w = (Vector) all.elementAt(n);
			StringBuffer line = new StringBuffer();
			for (int i = 2; i < w.size(); i++) {
				if (i > 2) {
					line.append(' ');
				}
				line.append((String) w.elementAt(i));
			}
			// [ ] mark the red characters; they are dropped from the text
			StringBuffer plain = new StringBuffer();
			Vector red = new Vector();
			boolean inRed = false;
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (ch == '[') {
					inRed = true;
				} else if (ch == ']') {
					inRed = false;
				} else {
					if (inRed) {
						red.addElement(new Integer(plain.length()));
					}
					plain.append(ch);
				}
			}
			int[] marks = new int[red.size()];
			for (int i = 0; i < marks.length; i++) {
				marks[i] = ((Integer) red.elementAt(i)).intValue();
			}
			dialogs.addElement(new Object[] {new Integer(num(w, 0)), new Integer(num(w, 1)), plain.toString(), marks});
		}
	}

	/**
	 * Clears the previous world and builds world n from /data/worldN.txt.
	 */
	static void loadWorld(int n) {
		worldIndex = n;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		actorTable = new int[40][5];
		animTable = new short[10][5];
		actorType = new int[10];
		effectState = new int[3];
		cameraPos = new int[2];
		bonusSlots = new int[3];
		cycleTimers = new int[3];
		cycleLengths = new int[] {1, 1, 1};
		hudTimer = 0;
		targetIndex = -1;
		sceneId = 0;
		sceneTimer = 0;
		dialogText = null;
		dialogDelay = 0;
		dialogId = -1;
		levelIndex = 0;
		pauseTimer = 0;
		overTimer = 0;
		isMusicOn = false;
		unitEngaged = false;
		camRow = 0;
		mapWidth = 0;
		menuIndex = -1;
		tickCount = 0;
		playerIndex = 0;
		firstFrame = true;
		collisionBoxes = new short[64][6];
		entryCount = 0;
		mapTiles = new byte[0][];
		bulletList = new byte[0][];
		enemyList = new byte[8][4];
		Vector rows = new Vector();
		Vector items = new Vector();
		Vector crates = new Vector();
		int mines = 0;
		int maxRow = -1;
		Vector all;
		try {
			all = lines(readText("/data/world" + n + ".txt"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (int k = 0; k < all.size(); k++) {
			Vector w = (Vector) all.elementAt(k);
			String key = (String) w.elementAt(0);
			if (key.equals("size")) {
				mapCols = num(w, 1);
				mapRows = num(w, 2);
				tiles = new byte[mapRows][mapCols];
			} else if (key.equals("fill")) {
				for (int r = num(w, 3); r < num(w, 3) + num(w, 5); r++) {
					for (int c = num(w, 2); c < num(w, 2) + num(w, 4); c++) {
						tiles[r][c] = (byte) num(w, 1);
					}
				}
			} else if (key.equals("box")) {
				addBox(num(w, 1), num(w, 2), num(w, 3), num(w, 4), num(w, 5));
			} else if (key.equals("party")) {
				for (int i = 0; i < 3; i++) {
					sprites[i] = new Unit(0, i, 0);
					sprites[i].setPosition(num(w, 1 + i * 2), num(w, 2 + i * 2));
					sprites[i].setCode(0);
				}
			} else if (key.equals("charges")) {
				for (int i = 0; i < cooldowns.length; i++) {
					cooldowns[i] = num(w, 1 + i);
				}
			} else if (key.equals("cycles")) {
				for (int i = 0; i < 3; i++) {
					cycleLengths[i] = num(w, 1 + i);
				}
			} else if (key.equals("obj")) {
				byte[] row = new byte[w.size() - 2];
				for (int i = 0; i < row.length; i++) {
					row[i] = (byte) num(w, 2 + i);
				}
				rows.addElement(new Object[] {new Integer(num(w, 1)), row});
				maxRow = Math.max(maxRow, num(w, 1));
			} else if (key.equals("item")) {
				items.addElement(new byte[] {1, (byte) num(w, 1), (byte) num(w, 2), (byte) num(w, 3), (byte) num(w, 4), (byte) num(w, 5)});
				int id = num(w, 5) >= 30 ? num(w, 5) - 30 : num(w, 5);
				addBox(num(w, 1) * 16 + num(w, 2), num(w, 3) * 16 + num(w, 4), 12, 12, 20 + id);
			} else if (key.equals("mine")) {
				enemyList[mines][0] = (byte) num(w, 1);
				enemyList[mines][1] = (byte) num(w, 2);
				enemyList[mines][2] = (byte) num(w, 3);
				enemyList[mines][3] = 1;
				mines++;
			} else if (key.equals("crate")) {
				crates.addElement(new byte[] {1, (byte) num(w, 1), (byte) num(w, 2), (byte) num(w, 3), (byte) num(w, 4), (byte) num(w, 5)});
				addBox(num(w, 1) * 16 + num(w, 2), num(w, 3) * 16 + num(w, 4) + 6, 14, 12, 0);
			}
		}
		bulletList = new byte[items.size()][];
		items.copyInto(bulletList);
		mapTiles = new byte[crates.size()][];
		crates.copyInto(mapTiles);
		levelObjects = new byte[maxRow + 1][];
		for (int i = 0; i < rows.size(); i++) {
			Object[] r = (Object[]) rows.elementAt(i);
			levelObjects[((Integer) r[0]).intValue()] = (byte[]) r[1];
		}
		// rows from 99 up are spawned later by the world's own trigger
		for (int k = 0; k < levelObjects.length && k < 99; k++) {
			if (levelObjects[k] != null) {
				spawnObject(levelObjects[k][0], levelObjects[k][1], levelObjects[k][3], levelObjects[k][4], k, levelObjects[k][2]);
			}
		}
		SpriteRenderer.backImage = Image.createImage(mapCols * 16, mapRows * 16);
		SpriteRenderer.altGraphics = SpriteRenderer.backImage.getGraphics();
		drawMap(0, 0);
		SpriteRenderer.clearFlags();
		updateCamera();
	}

	static void addBox(int x, int y, int w, int h, int tag) {
		short[] box = collisionBoxes[entryCount++];
		box[0] = (short) x;
		box[1] = (short) y;
		box[2] = (short) w;
		box[3] = (short) h;
		box[4] = (short) tag;
		box[5] = 1;
	}

	/**
	 * Builds a unit from a levelObjects row and puts it in sprites[lane] at the bottom centre of
	 * tile (tileX, tileY). kind is its mode2. After the -1 that ends the waypoints a row may hold
	 * target, heading and side. Modes 4 and 7 get two collision box rows, the first in health.
	 */
	static void spawnObject(int mode, int lane, int tileX, int tileY, int row, int kind) {
		Unit u = new Unit(mode, lane, row);
		sprites[lane] = u;
		u.mode2 = (byte) kind;
		u.setPosition(tileX * 16 + 8, tileY * 16 + 16);
		byte[] r = levelObjects[row];
		int j = 3;
		while (j < r.length && r[j] != -1) {
			j += 2;
		}
		if (j + 1 < r.length) {
			u.target = r[j + 1];
		}
		if (j + 2 < r.length) {
			u.heading = r[j + 2];
		}
		if (j + 3 < r.length) {
			u.side = r[j + 3];
		}
		int facing = u.heading >= 0 ? u.heading : 0;
		u.dir = (byte) facing;
		if (mode == 4 || mode == 7) {
			u.health = (short) entryCount;
			addBox(0, 0, 0, 0, 0);
			addBox(0, 0, 0, 0, -2);
			if (mode == 7) {
				u.phase = (byte) (kind == 11 ? 20 : kind == 14 ? 120 : 60);
			}
		}
		switch (mode) {
			case 1:
				u.setCode(facing * 13);
				break;
			case 3:
				u.setCode(facing * 10);
				break;
			case 4:
				u.setCode(facing * 5);
				break;
			case 7:
				u.setCode(facing * 16);
				break;
			case 8:
				u.setCode(facing);
				break;
			default:
				u.setCode(0);
				break;
		}
	}

	/**
	 * Puts a mode 2 effect with the given code at (x, y) in the first free slot from maxBodies
	 * up and returns the slot, or -1 when all are taken. shake shakes the view; the last flag is
	 * not used here.
	 */
	static int spawnSprite(int x, int y, int code, boolean shake, boolean b) {
		for (int i = maxBodies; i < sprites.length; i++) {
			if (sprites[i] == null) {
				Unit u = new Unit(2, i, 0);
				sprites[i] = u;
				u.setPosition(x, y);
				u.setCode(code);
				if (code >= 5 && code <= 7) {
					// smoke plays three passes
					u.pauseTicks = 3;
				}
				if (shake && mapWidth < 4) {
					mapWidth = 4;
				}
				return i;
			}
		}
		return -1;
	}

	/**
	 * Area damage around (x, y) on level side: units lose power health and are stunned when they
	 * live on, tanks lose power / 5 of their phase. Party members inside a vehicle are sheltered.
	 */
	static void addBlast(int x, int y, int radius, int power, boolean b, int side) {
		for (int i = 0; i < sprites.length; i++) {
			Unit u = sprites[i];
			if (u == null || u.side != side) {
				continue;
			}
			int dx = (u.posX >> 8) - x;
			int dy = (u.posY >> 8) - y;
			if (u.mode == 7) {
				// the hull's centre lies 20 px above its base
				dy -= 20;
				if (dx * dx + dy * dy <= (radius + 25) * (radius + 25) && u.phase > -100) {
					u.phase -= power / 5;
				}
			} else if ((u.mode == 0 || u.mode == 5 || u.mode == 1 && u.active) && dx * dx + dy * dy <= radius * radius && (i >= 3 || u.index == 0)) {
				u.health -= power;
				if (u.health > 0) {
					u.stunTimer = 20;
				}
				if (u.mode == 1) {
					u.cooldown = 100;
				}
			}
		}
	}

	/**
	 * Reach test from (x1, y1) looking along facing (0 left, 1 right, 2 down, 3 up) to (x2, y2):
	 * 2 within the reach and width of the range kind, 1 on the line but out of reach, 0 otherwise.
	 * Range kinds 2 and up are sight cones that widen with distance and see half as far again
	 * while alert is above 0. Units on different levels never reach each other.
	 */
	static int checkCollision(int x1, int y1, int x2, int y2, int facing, int range, int side1, int side2, int alert) {
		if (side1 != side2) {
			return 0;
		}
		int ahead;
		int aside;
		switch (facing) {
			case 0:
				ahead = x1 - x2;
				aside = y2 - y1;
				break;
			case 1:
				ahead = x2 - x1;
				aside = y2 - y1;
				break;
			case 2:
				ahead = y2 - y1;
				aside = x2 - x1;
				break;
			case 3:
				ahead = y1 - y2;
				aside = x2 - x1;
				break;
			default:
				return 0;
		}
		int reach = REACH[range + 1];
		int spread = SPREAD[range + 1];
		if (range >= 2) {
			if (alert > 0) {
				reach += reach / 2;
			}
			spread += Math.max(ahead, 0) / 3;
		}
		if (ahead < -4 || Math.abs(aside) > spread) {
			return 0;
		}
		return ahead <= reach ? 2 : 1;
	}

	static int facingDirection(int x, int y, int tx, int ty) {
		if (Math.abs(tx - x) > Math.abs(ty - y)) {
			return tx < x ? 0 : 1;
		}
		return ty > y ? 2 : 3;
	}

	/**
	 * Facing for a guard looking around: its heading if it has one, else any of the four.
	 */
	static byte nextDirection(int heading) {
		if (heading >= 0) {
			return (byte) heading;
		}
		return (byte) SpriteRenderer.randomRange(0, 3);
	}

	/**
	 * Turns the controllable object of this target with its operator and keeps it under them.
	 */
	static void syncTarget(int target, int x, int y, int dir) {
		for (int i = maxBodies; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].mode == 8 && sprites[i].target == target) {
				sprites[i].setPosition(x, y);
				sprites[i].dir = (byte) dir;
				sprites[i].setCode(dir);
			}
		}
	}

	/**
	 * Renders the tile layer of the player's level into the map buffer, with (x, y) as its
	 * origin. Level -1 uses the second tile sheet.
	 */
	static void drawMap(int x, int y) {
		byte sheet = (byte) (sprites[playerIndex] != null && sprites[playerIndex].side == -1 ? 1 : 0);
		for (int r = 0; r < mapRows; r++) {
			for (int c = 0; c < mapCols; c++) {
				int t = tiles[r][c];
				SpriteRenderer.drawSpriteAlt(sheet, c * 16 - x, r * 16 - y, t % 16 * 16, t / 16 * 16, 16, 16);
			}
		}
	}

	/**
	 * Opens dialog id. With wait set, it holds the player's keys until fire has paged through
	 * it.
	 */
	static void loadDialog(int id, boolean wait) {
		if (dialogText != null && dialogId == id) {
			return;
		}
		for (int n = 0; n < dialogs.size(); n++) {
			Object[] d = (Object[]) dialogs.elementAt(n);
			if (((Integer) d[0]).intValue() == id) {
				dialogId = id;
				dialogSpeaker = ((Integer) d[1]).intValue();
				dialogText = (String) d[2];
				int[] marks = (int[]) d[3];
				dialogValueCount = Math.min(marks.length, dialogValues.length);
				System.arraycopy(marks, 0, dialogValues, 0, dialogValueCount);
				dialogIndex = 0;
				dialogTimer = 0;
				dialogDelay = -5;
				dialogWait = wait;
				return;
			}
		}
	}

	/**
	 * Shows what happened in the HUD for a while: 1 pick-up (b is the item), 2 heal, 3 switch,
	 * 4 mine disarmed, 5 mine laid, 6 jeep, 7 gun, 8..10 key test outcomes, 11 tank.
	 */
	static void triggerEvent(int kind, int a, int b) {
		eventKind = kind;
		eventB = b;
		eventTimer = 30;
	}

	static void removeHazard(int x, int y, int w, int h) {
		for (int i = 0; i < entryCount; i++) {
			short[] box = collisionBoxes[i];
			if (box[0] >= x && box[1] >= y && box[0] + box[2] <= x + w && box[1] + box[3] <= y + h) {
				box[5] = 0;
			}
		}
	}

	static void removeHazardsByTag(int tag) {
		for (int i = 0; i < entryCount; i++) {
			if (collisionBoxes[i][4] == tag) {
				collisionBoxes[i][5] = 0;
			}
		}
	}

	/**
	 * A trigger box of tag 50 and up with no case of its own: it opens the dialog of the same
	 * id once.
	 */
	static void openTriggerDialog(int tag) {
		removeHazardsByTag(tag);
		loadDialog(tag, true);
	}

	/**
	 * Stores checkpoint n of the current world: the world, the party and the charges.
	 */
	static void saveGame(int checkpoint) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeByte(worldIndex);
			out.writeByte(checkpoint);
			out.writeByte(playerIndex);
			for (int i = 0; i < cooldowns.length; i++) {
				out.writeShort(cooldowns[i]);
			}
			for (int i = 0; i < 3; i++) {
				out.writeInt(sprites[i].posX);
				out.writeInt(sprites[i].posY);
				out.writeByte(sprites[i].side);
				out.writeShort(sprites[i].health);
			}
			byte[] data = bos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the world of the stored checkpoint and puts the party back as it was saved. With
	 * anyWorld false only a checkpoint of the current world counts. Returns false when there is
	 * none.
	 */
	static boolean continueGame(boolean anyWorld) {
		byte[] data = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// no checkpoint stored yet
		}
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int world = in.readByte();
			if (!anyWorld && world != worldIndex) {
				return false;
			}
			loadWorld(world);
			in.readByte();
			playerIndex = in.readByte();
			for (int i = 0; i < cooldowns.length; i++) {
				cooldowns[i] = in.readShort();
			}
			for (int i = 0; i < 3; i++) {
				sprites[i].posX = in.readInt();
				sprites[i].posY = in.readInt();
				sprites[i].side = in.readByte();
				sprites[i].health = in.readShort();
			}
			drawMap(0, 0);
			updateCamera();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * One frame of play.
	 */
	static void tick() {
		// left soft key: leave the game
		if (SpriteRenderer.flags[12] == 1) {
			running = false;
			Game.instance.quit();
			return;
		}
		if (overTimer > 0) {
			if (--overTimer == 0 && !continueGame(false)) {
				loadWorld(worldIndex);
			}
			return;
		}
		if (pauseTimer > 0) {
			if (--pauseTimer == 0) {
				// the world's exit chose what follows: 5 world 1, 7 world 2, 6 the end
				if (levelIndex == 5) {
					loadWorld(1);
				} else if (levelIndex == 7) {
					loadWorld(2);
				} else {
					// the game is won: the next start begins a new game
					try {
						RecordStore.deleteRecordStore(STORE_NAME);
					} catch (Exception e) {
					}
					running = false;
					Game.instance.quit();
				}
			}
			return;
		}
		frameCount2++;
		tickCount++;
		for (int i = 0; i < 3; i++) {
			cycleTimers[i] = (cycleTimers[i] + 1) % cycleLengths[i];
		}
		if (dialogText != null && dialogWait) {
			// fire pages the open dialog, then closes it
			if (SpriteRenderer.flags[5] == 1 && dialogDelay == 0) {
				if (dialogIndex + 16 < dialogText.length()) {
					dialogIndex += 16;
					dialogTimer = 0;
				} else {
					dialogDelay = 1;
				}
			}
			SpriteRenderer.clearFlags();
		}
		if (hudTimer > 0) {
			// the key-press test takes the keys: the right key clears the first open slot
			for (int i = 0; i < 3; i++) {
				if (bonusSlots[i] != 0) {
					if (SpriteRenderer.flags[SLOT_FLAGS[bonusSlots[i]]] == 1) {
						bonusSlots[i] = 0;
					}
					break;
				}
			}
			SpriteRenderer.clearFlags();
		}
		Unit player = sprites[playerIndex];
		if (player.action == 5 && player.subState == 1) {
			canDrawHud = true;
		}
		resolveDamage();
		if (overTimer > 0) {
			return;
		}
		// the scripted unit starts its test when the player comes up to it
		if (targetIndex < 0 && dialogText == null) {
			for (int i = 3; i < maxBodies; i++) {
				Unit u = sprites[i];
				if (u != null && u.mode == 3 && u.mode2 != 15 && u.side == player.side
						&& Math.abs((u.posX >> 8) - (player.posX >> 8)) + Math.abs((u.posY >> 8) - (player.posY >> 8)) < 40) {
					targetIndex = 0;
				}
			}
		}
		// the keys act on the prompt before the party moves, so fire taken there swings nothing
		if (player.index == 0) {
			player.applyResults();
			player.toggleSlow();
		} else if (player.index >= 3 && sprites[player.index] != null) {
			if (sprites[player.index].mode2 == 8) {
				sprites[player.index].ejectCrew();
			} else if (sprites[player.index].mode2 == 12) {
				sprites[player.index].ejectTankCrew();
			}
		}
		// the party moves last, so the others see its finished animations before it restarts them
		for (int k = 0; k < sprites.length; k++) {
			int i = (k + 3) % sprites.length;
			Unit u = sprites[i];
			// party members riding or held, and stunned units, stand still
			if (u == null || i < 3 && u.index != 0 || u.stunTimer > 0) {
				continue;
			}
			u.updateState();
			if (u.map == null && i >= 3) {
				sprites[i] = null;
			}
		}
		updateEffects();
		if (sceneId > 0 && ++sceneTimer >= SCENE_TICKS) {
			sceneId = 0;
		}
		updateCamera();
		firstFrame = false;
		for (int i = 0; i < SpriteRenderer.flags.length; i++) {
			if (SpriteRenderer.prevFlags[i] == 2) {
				SpriteRenderer.flags[i] = 0;
				SpriteRenderer.prevFlags[i] = 0;
			} else if (SpriteRenderer.flags[i] >= 1 && SpriteRenderer.flags[i] < 100) {
				SpriteRenderer.flags[i]++;
			}
		}
	}

	/**
	 * Hits add pauseTicks; each one above 1 costs a point of health, and 1 only marks the unit
	 * as engaged for the frame it was set in. A guard at 0 health falls (code 68) and stays as a
	 * body; a party member at 0 ends the try, which resumes from the last checkpoint.
	 */
	static void resolveDamage() {
		for (int i = 0; i < maxBodies; i++) {
			Unit u = sprites[i];
			if (u == null || (u.mode != 0 && u.mode != 1 && u.mode != 5)) {
				continue;
			}
			if (u.stunTimer > 0) {
				u.stunTimer--;
			}
			if (u.pauseTicks > 1) {
				u.health -= u.pauseTicks - 1;
			}
			u.pauseTicks = 0;
			if (u.health > 0) {
				continue;
			}
			if (u.mode == 1 && u.active) {
				u.active = false;
				u.cooldown = 0;
				u.stunTimer = 0;
				u.setCode(68);
			} else if (i < 3 && overTimer == 0) {
				if (u.mode == 5) {
					u.setMode(0);
				}
				u.setCode(68);
				overTimer = OVER_TICKS;
			}
		}
	}

	/**
	 * Moves shots, thrown objects, the player's throw and shot, the timed item and the trails.
	 */
	static void updateEffects() {
		for (int r = 0; r < animTable.length; r++) {
			short[] s = animTable[r];
			if (s[0] == 0 && s[1] == 0) {
				continue;
			}
			int dx = s[2] - s[0];
			int dy = s[3] - s[1];
			int d = Math.max(Math.abs(dx), Math.abs(dy));
			if (d <= 16) {
				spawnSprite(s[2], s[3] + 13, 0, false, false);
				for (int k = 0; k < 5; k++) {
					s[k] = 0;
				}
			} else {
				s[0] += dx * 16 / d;
				s[1] += dy * 16 / d;
			}
		}
		for (int l = 0; l < actorType.length; l++) {
			if (actorType[l] <= 0) {
				continue;
			}
			actorX[l] += actorDx[l];
			actorY[l] += actorDy[l];
			actorFrames[l]++;
			if (--actorLifetime[l] <= 0) {
				actorType[l] = 0;
				spawnSprite(actorX[l], actorY[l] + 15, 1, true, false);
				addBlast(actorX[l], actorY[l] + 15, 20, 30, true, actorFlag[l]);
			}
		}
		Unit player = sprites[playerIndex];
		if (player.subState == 2 && player.action == 3) {
			if (++animStep >= THROW_TICKS) {
				player.subState = 0;
				spawnSprite(hudX, hudY, 3, true, false);
				addBlast(hudX, hudY, 35, 50, true, player.side);
			}
		} else if (player.subState == 2 && player.action == 5) {
			if (++animStep >= 6) {
				player.subState = 0;
			}
		}
		if (effectState[2] > 0 && --effectState[2] == 0) {
			spawnSprite(effectState[0] + 7, effectState[1] + 10, 3, true, false);
			addBlast(effectState[0] + 7, effectState[1] + 10, 40, 60, true, 0);
		}
		for (int r = 0; r < actorTable.length; r++) {
			if (actorTable[r][3] > 0) {
				actorTable[r][3]--;
			}
		}
		if (mapWidth > 0) {
			mapWidth--;
		}
		if (eventTimer > 0) {
			eventTimer--;
		}
	}

	/**
	 * Centres the view on the player, or the vehicle it drives, within the map. camRow shifts it
	 * by rows when the player changes level.
	 */
	static void updateCamera() {
		Unit follow = sprites[playerIndex];
		if (follow == null) {
			return;
		}
		if (follow.index >= 3 && sprites[follow.index] != null) {
			follow = sprites[follow.index];
		}
		cameraX = Math.max(0, Math.min((follow.posX >> 8) - 120, mapCols * 16 - 240));
		cameraY = Math.max(0, Math.min((follow.posY >> 8) - 144 - camRow * 16, mapRows * 16 - 288));
	}

	static void render(Graphics g) {
		SpriteRenderer.graphics = g;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int keepX = cameraX;
		if (mapWidth > 0) {
			cameraX += frameCount2 % 2 == 0 ? mapWidth : -mapWidth;
		}
		g.setClip(0, 0, 240, 288);
		g.drawImage(SpriteRenderer.backImage, -cameraX, -cameraY, Graphics.LEFT | Graphics.TOP);
		for (int r = 0; r < actorTable.length; r++) {
			if (actorTable[r][3] > 0) {
				g.setColor(actorTable[r][4] == 0 ? 0x605030 : 0x403020);
				g.fillRect(actorTable[r][0] - cameraX - 1, actorTable[r][1] - cameraY - 1, 3, 2);
			}
		}
		for (int k = 0; k < mapTiles.length; k++) {
			if (mapTiles[k][0] == 1) {
				g.setColor(0x806040);
				g.fillRect(mapTiles[k][1] * 16 + mapTiles[k][2] - cameraX, mapTiles[k][3] * 16 + mapTiles[k][4] + 6 - cameraY, 14, 12);
			}
		}
		for (int k = 0; k < bulletList.length; k++) {
			if (bulletList[k][0] == 1) {
				g.setColor(0xe0e060);
				g.fillRect(bulletList[k][1] * 16 + bulletList[k][2] - cameraX, bulletList[k][3] * 16 + bulletList[k][4] - cameraY, 12, 12);
			}
		}
		for (int k = 0; k < enemyList.length; k++) {
			if (enemyList[k][3] > 0) {
				g.setColor(enemyList[k][3] == 2 ? 0xff4040 : 0x808080);
				g.fillRect(enemyList[k][1] * 16 + 4 - cameraX, enemyList[k][2] * 16 + 10 - cameraY, 8, 6);
			}
		}
		drawUnits();
		g.setClip(0, 0, 240, 288);
		g.setColor(0xffff80);
		for (int r = 0; r < animTable.length; r++) {
			if (animTable[r][0] != 0 || animTable[r][1] != 0) {
				g.fillRect(animTable[r][0] - cameraX - 1, animTable[r][1] - cameraY - 1, 3, 3);
			}
		}
		for (int l = 0; l < actorType.length; l++) {
			if (actorType[l] > 0) {
				g.setColor(0x404040);
				g.fillArc(actorX[l] - cameraX - 3, actorY[l] - cameraY - 3, 6, 6, 0, 360);
			}
		}
		Unit player = sprites[playerIndex];
		if (player.subState == 2 && player.action == 3) {
			// the throw flies in an arc from the hand to the target
			int x = startX + (hudX - startX) * animStep / THROW_TICKS;
			int y = startY + (hudY - startY) * animStep / THROW_TICKS - animStep * (THROW_TICKS - animStep) / 2;
			g.setColor(0x404040);
			g.fillArc(x - cameraX - 3, y - cameraY - 3, 6, 6, 0, 360);
		}
		if (effectState[2] > 0 && effectState[2] / 5 % 2 == 0) {
			g.setColor(0xff2020);
			g.fillRect(effectState[0] - cameraX, effectState[1] - cameraY, 14, 10);
		}
		if (player.subState == 1 && (player.action == 3 || player.action == 5)) {
			int cx = fadeLevel - cameraX;
			int cy = fadeTarget - cameraY;
			g.setColor(canDrawHud ? 0x40ff40 : 0xff4040);
			g.drawArc(cx - 8, cy - 8, 16, 16, 0, 360);
			g.drawLine(cx - 11, cy, cx + 11, cy);
			g.drawLine(cx, cy - 11, cx, cy + 11);
		}
		if (player.subState == 2 && player.action == 5 && animStep < 3) {
			g.setColor(0xffffff);
			g.drawLine((player.posX >> 8) - cameraX, (player.posY >> 8) - 15 - cameraY, fadeLevel - cameraX, fadeTarget - cameraY);
		}
		cameraX = keepX;
		if (sceneId > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 30);
			g.fillRect(0, 258, 240, 30);
		}
		drawStatus(g, player);
		if (dialogText != null) {
			SpriteRenderer.drawHud();
		}
	}

	/**
	 * Draws the units back to front by their feet. Party members riding a vehicle or held are not
	 * drawn.
	 */
	static void drawUnits() {
		int[] order = new int[sprites.length];
		int count = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == null || sprites[i].map == null || i < 3 && sprites[i].index != 0) {
				continue;
			}
			int k = count++;
			while (k > 0 && sprites[order[k - 1]].posY > sprites[i].posY) {
				order[k] = order[k - 1];
				k--;
			}
			order[k] = i;
		}
		for (int k = 0; k < count; k++) {
			sprites[order[k]].draw(cameraX, cameraY);
		}
	}

	static void drawStatus(Graphics g, Unit player) {
		g.setClip(0, 0, 240, 320);
		g.setFont(hudFont);
		g.setColor(0);
		g.fillRect(0, 288, 240, 32);
		g.setColor(0x239c06);
		g.fillRect(0, 288, 240, 1);
		g.setColor(0xffffff);
		g.drawString((char) ('A' + playerIndex) + " " + player.health + "  act " + player.action + " x" + cooldowns[player.action], 4, 291, Graphics.LEFT | Graphics.TOP);
		if (cameraPos[0] > 0 && cameraPos[0] < PROMPTS.length) {
			g.setColor(0xffff60);
			g.drawString(cameraPos[0] == 6 && cameraPos[1] == -1 ? "-" : PROMPTS[cameraPos[0]], 236, 291, Graphics.RIGHT | Graphics.TOP);
		}
		if (eventTimer > 0) {
			g.setColor(0x80ff80);
			g.drawString(EVENTS[eventKind] + (eventKind == 1 ? " " + eventB : ""), 4, 305, Graphics.LEFT | Graphics.TOP);
		}
		if (hudTimer > 0) {
			for (int i = 0; i < 3; i++) {
				if (bonusSlots[i] != 0) {
					g.setColor(0x239c06);
					g.fillRect(90 + i * 22, 240, 18, 18);
					g.setColor(0xffffff);
					g.drawString(SLOT_NAMES[bonusSlots[i]], 99 + i * 22, 242, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		if (overTimer > 0 || pauseTimer > 0) {
			g.setColor(0xffffff);
			g.drawString(overTimer > 0 ? "DOWN" : "CLEAR", 120, 130, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
