import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs the game: the frame loop, the hero, the screens with their layers, quads, signposts and
 * monsters, the music and the checkpoint saved on entering each screen.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

	// Diagonal steps for the directions 5 to 8: (-2,-1), (2,-1), (2,1), (-2,1).
	private static final int[] STEP_X = { -2, 2, 2, -2 };
	private static final int[] STEP_Y = { -1, -1, 1, 1 };

	// Watch range and attack reach of the monster types 5 to 8.
	private static final int[] RANGE = { 40, 50, 60, 50 };
	private static final int[] REACH = { 6, 8, 10, 8 };

	// Signposts: id, screen it leads to, hero position there.
	private static final int[] DOORS = {
		51, 104, 156, 154,
		53, 106, 40, 142,
		55, 109, 224, 100,
		57, 101, 40, 142 };

	public static int frameCounter; // frame counter
	public static long frameTime; // time of the current frame in ms
	public static int screenId;
	public static SignpostLayer stageMap;
	public static int counter; // signpost animation counter
	public static int frameDelay; // ms per frame
	public static int gridSize; // the hero's step is (2 * gridSize, gridSize)

	public boolean paused;
	public Actor hero;
	public Actor enemySprite;
	public Sprite dialogAnim;
	public int stage; // 1 playing, 4 game completed
	public boolean enabled; // a guardian (type 7) holds the screen; its signposts stay shut

	public boolean halt;
	public int lostKeyToUnlock;
	public int positionOfQuad; // hero x at the checkpoint
	public int pointFocusAtEndOfQuad; // hero y at the checkpoint
	public boolean targetComplete, removedFromGame, leachColumn, insideBad, upKeyPressed, dir,
			hatTransition, curveVector, boxesQueue, isClicked, jumped, canSplit, canDeath,
			transition, isLow, onSurface, down, isHit, isOnQuad, usedFrameCounter, watchForQuad,
			borderStoped, popping, jumping;
	public boolean isHitting; // the hero strikes this frame
	public int size; // length of enemiesPosition
	public int[] enemiesPosition; // type, x and y of each monster at the checkpoint

	private GameMIDlet midlet;
	LayerManager layers;
	MonsterManager monsters;
	SaveManager saves;
	Thread thread;
	private boolean running;
	private final Object lock = new Object();
	private int heldDir; // direction of the held key, 0 for none
	final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	Player player;
	private String track;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		Resources.load();
		layers = new LayerManager(this);
		monsters = new MonsterManager(this);
		saves = new SaveManager(this);
		hero = new Actor(Resources.heroImage, Resources.FRAME_SIZE, Resources.FRAME_SIZE, 1, 1);
		hero.setShape(0, 18, 24, 24);
		hero.reach = 8;
		counter = 0;
		frameDelay = 50;
		gridSize = 2;
		stage = 1;
		saves.open();
		if (saves.load()) {
			// Continue: the saved screen, with the hero and the monsters where they were.
			buildScreen(screenId, positionOfQuad, pointFocusAtEndOfQuad);
			monsters.reset();
			for (int i = 0; i + 2 < size; i += 3) {
				spawnMonster(enemiesPosition[i], enemiesPosition[i + 1], enemiesPosition[i + 2]);
			}
			enabled = monsters.countByType(7) > 0;
		} else {
			buildScreen(101, 40, 142);
			saveGame();
		}
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void startThread() {
		running = true;
		thread = new Thread(this);
		thread.start();
		playMusic("theme.mid", true);
	}

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			if (!paused) {
				synchronized (lock) {
					update();
				}
				repaint();
				serviceRepaints();
			}
			long wait = frameDelay - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	private void update() {
		frameCounter++;
		counter++;
		frameTime = System.currentTimeMillis();
		if (stage == 4) {
			return;
		}
		if (heldDir != 0) {
			moveHero(heldDir);
		}
		monsters.updateAll(hero, layers, stageMap);
		isHitting = false;
		if (stage == 4) {
			// The last guardian fell: the next start begins a new game.
			saves.close();
			saves.deleteStore("ghostRecord");
			return;
		}
		if (!enabled) {
			int id = stageMap.signpostHitBy(hero);
			for (int i = 0; id != 0 && i < DOORS.length; i += 4) {
				if (DOORS[i] == id) {
					buildScreen(DOORS[i + 1], DOORS[i + 2], DOORS[i + 3]);
					saveGame();
					break;
				}
			}
		}
	}

	private void moveHero(int direction) {
		hero.setFacing(direction);
		hero.setFrame2(direction - 5);
		int dx = STEP_X[direction - 5] * gridSize;
		int dy = STEP_Y[direction - 5] * gridSize;
		hero.moveBy(dx, dy);
		// Same rule as the monsters: blocked by a layer or by leaving the quads.
		if (monsters.canStep(hero, layers, stageMap)) {
			hero.moveBy(-dx, -dy);
		} else {
			hero.layerIndex = layers.findBlockingLayer(hero);
		}
	}

	/**
	 * True when the hero strikes the monster this frame; the monster is then defeated and floats
	 * away on the following updates.
	 */
	public boolean tryAttack(Actor monster) {
		if (isHitting && hero.isNearWithReach(monster)) {
			monster.state = 4;
			return true;
		}
		return false;
	}

	/**
	 * A monster hit the defender: it is pushed up to four steps away from the attacker, stopping
	 * where the way is blocked.
	 */
	public void runChase(Actor defender, Actor attacker) {
		int side = attacker.getCollisionSide(defender) - 5;
		for (int i = 0; i < 4; i++) {
			defender.moveBy(STEP_X[side], STEP_Y[side]);
			if (monsters.canStep(defender, layers, stageMap)) {
				defender.moveBy(-STEP_X[side], -STEP_Y[side]);
				break;
			}
		}
		defender.layerIndex = layers.findBlockingLayer(defender);
	}

	/**
	 * Sets up a screen: its floor and walkable quads, scenery layers and monsters, with the hero
	 * at (heroX, heroY).
	 */
	void buildScreen(int id, int heroX, int heroY) {
		screenId = id;
		layers.reset();
		monsters.reset();
		switch (id) {
		case 101:
			newStageMap(15, 15);
			stageMap.addSegment(0, 160, 220, 240);
			stageMap.addSignpost(184, 160, 168, 216, 51, 6);
			addRock(80, 112);
			spawnMonster(5, 120, 150);
			break;
		case 104:
			newStageMap(28, 15);
			stageMap.addSegment(64, 184, 216, 432);
			stageMap.addSegment(80, 64, 124, 248);
			spawnMonster(7, 240, 110);
			break;
		case 106:
			newStageMap(15, 15);
			stageMap.addSegment(0, 160, 220, 240);
			addRock(160, 104);
			spawnMonster(7, 150, 150);
			break;
		case 109:
			newStageMap(20, 11);
			stageMap.addSegment(40, 84, 156, 312);
			spawnMonster(6, 128, 82);
			spawnMonster(8, 184, 34);
			break;
		}
		hero.moveTo(heroX, heroY);
		hero.blinking = false;
		hero.layerIndex = layers.findBlockingLayer(hero);
		enabled = monsters.countByType(7) > 0;
	}

	private void newStageMap(int columns, int rows) {
		stageMap = new SignpostLayer(columns, rows, Resources.floorImage, 16, 16);
		stageMap.fillTiles(0, 0, columns, rows, 1);
	}

	private void addRock(int x, int y) {
		Curve rock = new Curve(1, 1, Resources.rockImage, 48, 40);
		rock.setTile(0, 0, 1);
		rock.setPoints(0, 28, 40, 48);
		layers.addPositionedLayer(rock, x, y);
	}

	private void spawnMonster(int type, int x, int y) {
		Image[] strips = (type == 5) ? Resources.monster5Images : (type == 6) ? Resources.monster6Images
				: (type == 7) ? Resources.monster7Images : Resources.monster8Images;
		Actor monster = new Actor(strips[0], Resources.FRAME_SIZE, Resources.FRAME_SIZE, 1, type,
				RANGE[type - 5], REACH[type - 5], 1, 0);
		monster.setShape(0, 18, 24, 24);
		monsters.spawn(monster, x, y, true);
		monster.layerIndex = layers.findBlockingLayer(monster);
	}

	private void saveGame() {
		positionOfQuad = hero.x;
		pointFocusAtEndOfQuad = hero.y;
		size = monsters.getCount() * 3;
		enemiesPosition = new int[size];
		for (int i = monsters.getCount() - 1; i >= 0; i--) {
			Actor monster = monsters.getSprite(i);
			enemiesPosition[i * 3] = monster.type;
			enemiesPosition[i * 3 + 1] = monster.x;
			enemiesPosition[i * 3 + 2] = monster.y;
		}
		saves.save(screenId, counter, frameDelay, gridSize, halt, lostKeyToUnlock, positionOfQuad,
				pointFocusAtEndOfQuad, targetComplete, removedFromGame, leachColumn, insideBad,
				upKeyPressed, dir, hatTransition, curveVector, boxesQueue, isClicked, jumped, canSplit,
				canDeath, transition, isLow, onSurface, down, isHit, isOnQuad, usedFrameCounter,
				watchForQuad, borderStoped, isHitting, popping, jumping, size, enemiesPosition);
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			int w = getWidth();
			int h = getHeight();
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			// The view follows the hero and stays inside the stage map.
			int vx = Math.max(0, Math.min(hero.getCenterX() - w / 2, stageMap.width - w));
			int vy = Math.max(0, Math.min(hero.getCenterY() - h / 2, stageMap.height - h));
			g.translate(-vx, -vy);
			stageMap.drawSignposts(g, counter);
			g.translate(vx, vy);
			layers.setClip(vx, vy, w, h);
			layers.paintLayersWithSprites(g, 0, 0, monsters);
			if (stage == 4) {
				g.setColor(0xFFFFFF);
				g.drawString("The End", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			heldDir = 5;
			break;
		case UP:
			heldDir = 6;
			break;
		case RIGHT:
			heldDir = 7;
			break;
		case DOWN:
			heldDir = 8;
			break;
		case FIRE:
			isHitting = true;
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		if (getGameAction(keyCode) != FIRE) {
			heldDir = 0;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			running = false;
			midlet.quit();
		}
	}

	/**
	 * Plays the named track from the resources; null resumes the current one.
	 */
	public void playMusic(String name, boolean loop) {
		if (name != null && !name.equals(track)) {
			stopMusic();
			if (player != null) {
				player.close();
				player = null;
			}
			track = name;
		}
		if (track == null) {
			return;
		}
		try {
			if (player == null) {
				InputStream in = getClass().getResourceAsStream("/" + track);
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
			}
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}
	}
}
