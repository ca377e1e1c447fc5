/*
 * Runs one play session of a shooter game on an MIDP Canvas, shared by two threads that both enter
 * run(): one moves sprites and repaints at a fixed frame delay, the other resolves hits, spawns
 * waves and decides win or loss in a tight loop. Enemy waves come from per-level binary resources,
 * cached in levelData by tile column and spawned when the Stage reaches that column. Player,
 * shots, enemies and effects live in Vectors that the Stage also receives, and key events steer
 * the stage, fire weapons or advance the phase. initialize must run before startLevel, which
 * resets counters, loads the level and starts both threads; finishGame drops the threads and lists
 * and reports the score.
 */
package unnamed;

import com.selrerel.game.Fearless;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

  /**
   * Owner that supplies the sound and auto-fire flags, the HUD string table, the title screen and
   * the score callback.
   */
  private Fearless game = null;

  /**
   * Sprite sheets: fspImage is used for the player, fesImage for spawned waves, fexImage for
   * shots, drops, pickups and explosions.
   */
  private Image fspImage = null;
  private Image fesImage = null;
  private Image fexImage = null;

  private Image iconImage = null;

  private Sprite player = null;
  /**
   * Holds enemies, pickups and drops alike; the same Vector object is handed to the Stage, so
   * clear it in place rather than replacing it.
   */
  private Vector enemies = null;
  private Vector playerShots = null;
  private Vector effects = null;
  /**
   * Maps an Integer tile column to a level record: byte 0 is the key column, 1 a column to defer
   * to, 2 the wave type, 3 the side, 4 the first row, 5 the speed, 6 the count and 7 a value
   * copied into the wave's properties.
   */
  private Hashtable levelData = null;

  /**
   * run() loops only while the current thread equals one of these fields, so setting a field to
   * null or replacing it ends that loop at its next check.
   */
  private Thread gameThread = null;
  private Thread logicThread = null;

  private long lastPaintTime = 0;

  private boolean paused = false;
  /**
   * 40 ms per frame caps the render loop at about 25 frames per second.
   */
  private static int frameDelayMs = 40;

  private Stage stage = null;

  private int lives = 0;
  private int stageNumber = 0;
  private int totalScore = 0;
  private int levelScore = 0;
  /**
   * Moves to 1 or 2 only inside resolveCollisions, and back to 0 only in resetLevel.
   */
  public int phase = 0; // 0 = play, 1 = lost, 2 = win

  /**
   * Recomputed on every HUD paint; true while the panel is sliding or shown for a finished phase.
   */
  private boolean drawHud = true;
  /**
   * 1 to 4 choose the shot sprite in fireWeapon and fireBurst; pickups raise it and resetLevel
   * sets it back to 1.
   */
  private int weaponType = 1;
  private int spreadLevel = 1;

  /**
   * Blocks fireWeapon until its shot leaves the screen or hits something, so only one such shot is
   * out at a time.
   */
  private boolean shotPending = false;

  /**
   * Top of the two-line HUD panel; drawHud slides it one pixel per paint.
   */
  private int hudY = 0;

  /**
   * While true, both loops skip their work so a level reload is never seen half-done.
   */
  private boolean transitioning = false;

  private SoundPlayer sounds = null;

  /**
   * Tile column play resumes from after a death; 0 means a full restart, which also clears
   * levelData before loading.
   */
  private int checkpointIndex = 0;

  private int screenWidth = 0;
  private int screenHeight = 0;

  private Font hudFont = null;

  public GameCanvas(Fearless game) {
    setFullScreenMode(true);
    this.game = game;
    sounds = new SoundPlayer();
  }

  /**
   * Must run before startLevel: the images and hudFont set here are used when the player sprite is
   * built and hudY is set. A failed image load is only printed, leaving that image null.
   */
  public void initialize(int width, int height) {
    try
    {
      fspImage = Image.createImage("/fsp.png");
      fesImage = Image.createImage("/fes.png");
      fexImage = Image.createImage("/fex.png");      
      iconImage = Image.createImage("/icon.png");      
    } catch (IOException e)
    {
      System.out.println(e.getMessage());
    }
    hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    gameThread = null;
    logicThread = null;
    this.screenWidth = width;
    this.screenHeight = height;
  }

  /**
   * Nulling both thread fields first makes any loops from an earlier session exit, since they
   * compare themselves to these fields. Vectors are created only once and reused, as the Stage
   * holds references to them.
   */
  public void startLevel(int level) {
    lastPaintTime = 0;
    if (player == null)
    {
      player = new Sprite( fspImage, Assets.SPRITE_SHEET_ROWS, screenWidth / 2, screenHeight / 2, 16,
          32, Assets.PLAYER, stage, screenWidth, screenHeight );
      // The player ends in state 10, the same state keyReleased returns it to.
      player.setState(0);
      player.setState(10);
      player.looping = true;
      player.reversed = true;
    }
    gameThread = null;
    logicThread = null;
    System.gc();
    if (playerShots == null)
    {
      playerShots = new Vector();
    }
    if (enemies == null)
    {
      enemies = new Vector();
    }
    if (effects == null)
    {
      effects = new Vector();
    }
    if (levelData == null)
    {
      levelData = new Hashtable();
    }
    lives = 5;
    checkpointIndex = 0;
    stageNumber = level;
    totalScore = 0;
    levelScore = 0;
    phase = 0;
    // resetLevel loads the level and builds a new Stage, so it has to come before the threads
    // start.
    resetLevel();
    // Puts the panel fully on screen at first; with a font 12 pixels high it starts 24 pixels
    // above the bottom edge.
    hudY = screenHeight - (hudFont.getHeight() * 2);
    gameThread = new Thread(this);
    gameThread.setPriority(Thread.MIN_PRIORITY);
    gameThread.start();
    logicThread = new Thread(this);
    logicThread.setPriority(Thread.MIN_PRIORITY);
    logicThread.start();
  }

  /**
   * Render-thread step: advances the player, the Stage and every shot, enemy and effect by one
   * move, in that order. Any exception is printed and the frame goes on, so one bad sprite does
   * not stop the loop.
   */
  public void updateSprites() {
    try
    {
      if (player != null) {
        player.move();
      }

      if (stage != null) {
        stage.update();
      }

      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          shot.move();
        }
      }

      if (enemies != null && enemies.size() > 0)
      {
        for (int i = 0; i < enemies.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) enemies.elementAt(i);
          sprite.move();
        }
      }

      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite effect = null;
          effect = (Sprite) effects.elementAt(i);
          effect.move();
        }
      }

    } catch (Exception e)
    {
      System.out.println(">>> tick");
      e.printStackTrace();
    }
  }

  /**
   * Logic-thread step, synchronized on the canvas like resetLevel and the render loop's wait. It
   * removes off-screen shots, handles player contact with enemies and pickups, applies shot
   * damage, spawns the wave due at the current column, drops finished effects and sets the phase.
   */
  public synchronized void resolveCollisions() {
    try
    {
      // Asks the Stage to draw its next column only when it flags a redraw and is not already
      // dirty.
      if ( stage != null && stage.needsRedraw && !stage.dirty ) {
        stage.renderColumn();
      }
      // In auto mode a burst is fired whenever no shot is in flight and the player is alive.
      if (game.autoMode && playerShots.size() == 0 && player.visible)
      {
        fireBurst(player);
      }
      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          if ( shot.x >= screenWidth || shot.x <= -shot.width )
          {
            playerShots.removeElementAt(i);
            // Shots with offsetX 5 to 8 are the ones that hold shotPending, so losing one frees
            // fireWeapon again.
            if ( shot.offsetX == 5 || shot.offsetX == 6 || shot.offsetX == 7 || shot.offsetX == 8 )
            {
              shotPending = false;
            }
          }
        }
      }
      if (enemies != null && enemies.size() > 0)
      {
        for (int i = 0; i < enemies.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) enemies.elementAt(i);
          // Only sprites inside the horizontal screen span take part; others fall to the else
          // branch and are dropped.
          if (sprite.x < screenWidth && sprite.x > -sprite.width)
          {
            if (sprite.intersects(player))
            {
              // Touching a sprite with offsetX 11 to 18 collects it: 11 to 13 set weaponType 2 to
              // 4, 14 to 16 set spreadLevel 2 to 4, 17 adds one life and 18 adds three.
              if ( sprite.offsetX == 11 || sprite.offsetX == 12 
                  || sprite.offsetX == 13 || sprite.offsetX == 14 
                  || sprite.offsetX == 15 || sprite.offsetX == 16 
                  || sprite.offsetX == 17 || sprite.offsetX == 18 )
              {
                enemies.removeElementAt(i);
                switch ( sprite.offsetX )
                {
                  case 11:
                    weaponType = 2;
                    break;
                  case 12:
                    weaponType = 3;
                    break;
                  case 13:
                    weaponType = 4;
                    break;
                  case 14:
                    spreadLevel = 2;
                    break;
                  case 15:
                    spreadLevel = 3;
                    break;
                  case 16:
                    spreadLevel = 4;
                    break;
                  case 17:
                    lives++;
                    break;
                  case 18:
                    lives += 3;
                    break;
                }
              } else {
                // Touching any other sprite destroys it, scores its hitWidth and costs the player
                // one point of offsetY, which resetLevel sets to 3, so the third contact kills.
                levelScore += sprite.hitWidth;
                enemies.removeElementAt(i);
                spawnExplosion(sprite);
                player.offsetY--;
                if ( player.offsetY <= 0 ) {
                  spawnExplosion(player);
                  player.visible = false;
                  player.animating = true;
                  // Resume two columns back from where the player died, floored at 0; at tileCol 1
                  // this gives -1, which becomes 0.
                  checkpointIndex = stage.tileCol - 2;
                  if (checkpointIndex < 0)
                  {
                    checkpointIndex = 0;
                  }
                }
              }
            } else if (sprite.offsetX != 1 && sprite.offsetX != 2 && sprite.offsetX != 3
                && sprite.offsetX != 4 && sprite.offsetX != 5 && sprite.offsetX != 6
                && sprite.offsetX != 7 && sprite.offsetX != 8 && sprite.offsetX != 11
                && sprite.offsetX != 12 && sprite.offsetX != 13 && sprite.offsetX != 14
                && sprite.offsetX != 15 && sprite.offsetX != 16 && sprite.offsetX != 17
                && sprite.offsetX != 18 )
            {
              for (int j = 0; j < playerShots.size(); j++)
              {
                Sprite shot = (Sprite) playerShots.elementAt(j);
                if (shot.intersects(sprite))
                {
                  playerShots.removeElementAt(j);
                  // Stepping j back keeps the next shot from being skipped after removal.
                  j--;
                  // The shot's offsetY is its damage; an enemy with offsetY 3 hit by a shot worth
                  // 2 drops to 1 and lives on.
                  sprite.offsetY -= shot.offsetY;
                  if (sprite.offsetY <= 0)
                  {
                    levelScore += sprite.hitWidth;
                    enemies.removeElementAt(i);
                    i--;
                    spawnExplosion(sprite);
                    // Only enemies whose extra field is positive leave a pickup, chosen by
                    // spawnPowerUp.
                    if ( sprite.extra > 0 ) {
                      spawnPowerUp(sprite);
                    }
                  }
                  if (shot.offsetX == 5 || shot.offsetX == 6 || shot.offsetX == 7
                      || shot.offsetX == 8)
                  {
                    shotPending = false;
                  }
                  // A destroyed enemy ends the inner loop so no further shot is spent on it.
                  if (sprite.offsetY <= 0)
                  {
                    break;
                  }
                }
              }
            }
          } else
          {
            enemies.removeElementAt(i);
            i--;
          }
        }
      }
      // Spawning pauses while the player is dead, so entries wait until the level is reset.
      if (levelData != null && player.visible)
      {
        Integer key = new Integer(stage.tileCol);
        byte[] levelSpawn = (byte[]) levelData.get(key);
        if (levelSpawn != null)
        {
          // A record whose two columns differ is deferred: with bytes 0 and 1 equal to 12 and 20,
          // reaching column 12 moves it to key 20, and at column 20 the equal bytes make the wave
          // spawn.
          if (levelSpawn[0] != levelSpawn[1])
          {
            levelSpawn[0] = levelSpawn[1];
            levelData.put(new Integer(levelSpawn[0]), levelSpawn);
          } else
          {
            spawnWave(levelSpawn);
          }
          // The entry under the current column is removed in both cases, so each record fires once
          // per load.
          levelData.remove(key);
        }
      }
      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) effects.elementAt(i);
          if (!sprite.animationActive)
          {
            effects.removeElementAt(i);
          }
        }
      }
      // Death is final once the player is hidden and its explosion animation has ended; lives drop
      // only on the step that leaves phase 0.
      if (!player.visible && !player.animationActive)
      {
        if (phase == 0)
        {
          lives--;
        }
        phase = 1;
      }
      // The stage is won when no sprite is left and every level record has been consumed;
      // stageNumber rises once, on the step that leaves phase 0.
      if (enemies != null && enemies.size() == 0)
      {
        if (levelData != null && levelData.size() == 0)
        {
          if (phase == 0)
          {
            stageNumber++;
          }
          phase = 2;
        }
      }
    } catch (Exception e)
    {
      System.out.println(">>> confront");
      e.printStackTrace();
    }
  }

  /**
   * Two threads share this method: the render thread runs the first loop and never reaches the
   * second, while the logic thread skips the first loop at once. Clearing a thread field stops its
   * loop.
   */
  public void run() {
    long timeStamp = 0;
    long timeSpent = 0;
    while (Thread.currentThread() == gameThread)
    {
      timeStamp = System.currentTimeMillis();
      if (!paused && !transitioning)
      {
        updateSprites();
      }
      repaint();
      serviceRepaints();
      timeSpent = System.currentTimeMillis() - timeStamp;
      // The render loop waits out the rest of the 40 ms frame; a frame that took 30 ms waits 10
      // ms, one that took 40 ms or more only yields.
      if (timeSpent < frameDelayMs)
      {
        synchronized (this)
        {
          try
          {
            wait(frameDelayMs - timeSpent);
          } catch (InterruptedException ie)
          {
            // do nothing
          }
        }
      } else
      {
        Thread.yield();
      }
    }
    // The logic loop has no delay, only a yield, so collisions are checked as often as the
    // scheduler allows.
    while (Thread.currentThread() == logicThread)
    {
      if (!paused && !transitioning)
      {
        resolveCollisions();
      }
      Thread.yield();
    }
  }

  /**
   * The clip covers the whole screen before the layers are drawn.
   */
  public void paint(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    drawScene(g);
    lastPaintTime = System.currentTimeMillis();
  }

  public void keyPressed(int keyCode) {
    // keys without a game action return to the title
    if (getGameAction(keyCode) == 0)
    {
      game.showTitle();
    } else
    {
      switch (getGameAction(keyCode))
      {
        case Canvas.UP:
          // Direction codes passed to the Stage: 0 right, 1 left, 2 up, 3 down.
          stage.setDirection(2);
          break;
        case Canvas.LEFT:
          stage.setDirection(1);
          break;
        case Canvas.RIGHT:
          stage.setDirection(0);
          break;
        case Canvas.DOWN:
          stage.setDirection(3);
          break;
        // FIRE depends on the phase: a burst during play, a retry after a loss, the next stage
        // after a win.
        case Canvas.FIRE:
          switch (phase)
          {
            case 0:
              fireBurst(player);
              break;
            case 1:
              retry();
              break;
            case 2:
              nextStage();
              break;
          }
          break;
        case Canvas.GAME_A:
          if (phase == 0)
          {
            fireWeapon(player);
          }
          break;
      }
    }
  }

  /**
   * Any key release returns the player to state 10, whatever key was pressed.
   */
  public void keyReleased(int keyCode) {
    player.setState(10);
  }

  /**
   * Pausing stops sprite and collision updates while the canvas is hidden, but the loops keep
   * running and repainting.
   */
  public void hideNotify() {
    paused = true;
  }

  public void showNotify() {
    lastPaintTime = System.currentTimeMillis();
    paused = false;
  }
  /**
   * Fires the weapon shot from 8 pixels below the shooter, only while shotPending is false; the
   * shot takes the shooter's state and moves at speed 4.
   */
  private void fireWeapon(Sprite shooter) {
    if (!shotPending)
    {
      shotPending = true;
      Sprite shot = null;

      switch (weaponType)
      {
        case 1:
          shot = new Sprite( fexImage, Assets.FRAME_SET_27, shooter.x, shooter.y + 8, 16,
                            16, Assets.SHOT_1, stage, screenWidth, screenHeight );
          break;
        case 2:
          shot = new Sprite( fexImage, Assets.FRAME_SET_28, shooter.x, shooter.y + 8, 16,
                            16, Assets.SHOT_2, stage, screenWidth, screenHeight );
          break;
        case 3:
          shot = new Sprite( fexImage, Assets.FRAME_SET_29, shooter.x, shooter.y + 8, 16,
                            16, Assets.SHOT_3, stage, screenWidth, screenHeight );
          break;
        case 4:
          shot = new Sprite( fexImage, Assets.FRAME_SET_30, shooter.x, shooter.y + 8, 16,
                            16, Assets.SHOT_4, stage, screenWidth, screenHeight );
          break;
         default:
           shot = new Sprite( fexImage, Assets.FRAME_SET_27, shooter.x, shooter.y + 8, 16,
                             16, Assets.SHOT_1, stage, screenWidth, screenHeight );
      }
      shot.setState(shooter.state);
      shot.speed = 4;
      playerShots.addElement(shot);
      if (game.soundOn)
      {
        sounds.playEvent(SoundPlayer.EVENT_SHOT);
      }
    }
  }
  /**
   * Adds a burst shot while at most three shots are in flight, so up to four can exist at once;
   * the sprite kind follows weaponType, with 1 as the fallback.
   */
  private void fireBurst(Sprite shooter) {
    if (playerShots.size() <= 3)
    {
      Sprite shot = null;

      switch ( weaponType )
      {
        case 1:
          shot = new Sprite(fexImage, Assets.FRAME_SET_23, shooter.x, shooter.y + 8,
                    16, 16, Assets.BURST_1, stage, screenWidth, screenHeight );
          break;
        case 2:
          shot = new Sprite(fexImage, Assets.FRAME_SET_24, shooter.x, shooter.y + 8,
                    16, 16, Assets.BURST_2, stage, screenWidth, screenHeight );
          break;
        case 3:
          shot = new Sprite(fexImage, Assets.FRAME_SET_25, shooter.x, shooter.y + 8,
                    16, 16, Assets.BURST_3, stage, screenWidth, screenHeight );
          break;
        case 4:
          shot = new Sprite(fexImage, Assets.FRAME_SET_26, shooter.x, shooter.y + 8,
                    16, 16, Assets.BURST_4, stage, screenWidth, screenHeight );
          break;
        default:
          shot = new Sprite(fexImage, Assets.FRAME_SET_23, shooter.x, shooter.y + 8,
                    16, 16, Assets.BURST_1, stage, screenWidth, screenHeight );
          break;
      }
      if (game.soundOn)
      {
        sounds.playEvent(SoundPlayer.EVENT_BURST);
      }
      shot.setState(shooter.state);
      shot.speed = 4;
      playerShots.addElement(shot);
    }
  }
  /**
   * Puts a burst-type sprite at the given sprite's position into the enemies list, moving in that
   * sprite's state at speed 4.
   */
  private void spawnDrop(Sprite sprite) {
    Sprite drop = new Sprite( fexImage, Assets.FRAME_SET_23, sprite.x, sprite.y + 8,
                                16, 16, Assets.BURST_1, stage, screenWidth, screenHeight );
    drop.setState(sprite.state);
    drop.speed = 4;
    enemies.addElement(drop);
  }
  /**
   * Spawns a pickup where a destroyed enemy was, picking the sprite from extra values 11 to 18 and
   * falling back to the orb. It moves at speed 1 in state 10 and lives in the enemies list so
   * contact tests find it.
   */
  private void spawnPowerUp(Sprite sprite) {
    Sprite drop = null;
    switch ( sprite.extra ) {
      case 11:
        drop = new Sprite( fexImage, Assets.FRAME_SET_15, sprite.x, sprite.y, 16, 16, Assets.ITEM_ORB,
            stage, screenWidth, screenHeight );
        break;
      case 12:
        drop = new Sprite( fexImage, Assets.FRAME_SET_16, sprite.x, sprite.y, 16, 16, Assets.ITEM_VINE,
            stage, screenWidth, screenHeight );
        break;
      case 13:
        drop = new Sprite( fexImage, Assets.FRAME_SET_17, sprite.x, sprite.y, 16, 16, Assets.ITEM_HOLE,
            stage, screenWidth, screenHeight );
        break;
      case 14:
        drop = new Sprite( fexImage, Assets.FRAME_SET_18, sprite.x, sprite.y, 16, 16, Assets.ITEM_MINE,
            stage, screenWidth, screenHeight );
        break;
      case 15:
        drop = new Sprite( fexImage, Assets.FRAME_SET_19, sprite.x, sprite.y, 16, 16, Assets.ITEM_JEWEL,
            stage, screenWidth, screenHeight );
        break;
      case 16:
        drop = new Sprite( fexImage, Assets.FRAME_SET_20, sprite.x, sprite.y, 16, 16, Assets.ITEM_TRAP,
            stage, screenWidth, screenHeight );
        break;
      case 17:
        drop = new Sprite( fexImage, Assets.FRAME_SET_21, sprite.x, sprite.y, 16, 16, Assets.ITEM_SPIKE,
            stage, screenWidth, screenHeight );
        break;
      case 18:
        drop = new Sprite( fexImage, Assets.FRAME_SET_22, sprite.x, sprite.y, 16, 16, Assets.ITEM_KEY,
            stage, screenWidth, screenHeight );
        break;
      default:
        drop = new Sprite( fexImage, Assets.FRAME_SET_15, sprite.x, sprite.y, 16, 16, Assets.ITEM_ORB,
            stage, screenWidth, screenHeight );
        break;
    }
    drop.animating = true;
    drop.speed = 1;
    drop.setState(10);
    enemies.addElement(drop);
  }
  /**
   * Adds a 32 by 32 explosion animation at the sprite's position to the effects list, which drops
   * it once animationActive turns false.
   */
  private void spawnExplosion(Sprite sprite) {
    Sprite explosion = new Sprite( fexImage, Assets.FRAME_SET_01, sprite.x, sprite.y, 32, 32,
        Assets.EXPLOSION, stage, screenWidth, screenHeight );
    explosion.animating = true;
    effects.addElement(explosion);
    if (game.soundOn)
    {
      sounds.playEvent(SoundPlayer.EVENT_EXPLOSION);
    }
  }
  /**
   * Builds a wave from one level record: byte 2 picks size, properties and frames for types 30 to
   * 42, byte 6 gives the count and byte 4 the first row. A record with row 2 and count 3 places
   * sprites at y 64, 96 and 128.
   */
  private void spawnWave(byte[] levelData) {
    int[] properties = null;
    int[][][] frames = null;
    int width = 0;
    int height = 0;
    switch(levelData[2])
    {
      case 30:
        width = 16;
        height = 32;
        properties = Assets.BONUS_SMALL;
        frames = Assets.FRAME_SET_02;
        break;
      case 31:
        width = 16;
        height = 32;
        properties = Assets.BONUS_LARGE;
        frames = Assets.FRAME_SET_03;
        break;
      case 32:
        width = 16;
        height = 32;
        properties = Assets.BONUS_RARE;
        frames = Assets.FRAME_SET_04;
        break;
      case 33:
        width = 16;
        height = 32;
        properties = Assets.BONUS_COMMON;
        frames = Assets.FRAME_SET_05;
        break;
      case 34:
        width = 16;
        height = 32;
        properties = Assets.ENEMY_SLIME;
        frames = Assets.FRAME_SET_06;
        break;
      case 35:
        width = 32;
        height = 32;
        properties = Assets.ENEMY_BAT;
        frames = Assets.FRAME_SET_07;
        break;
      case 36:
        width = 16;
        height = 32;
        properties = Assets.ENEMY_SPIDER;
        frames = Assets.FRAME_SET_08;
        break;
      case 37:
        width = 32;
        height = 32;
        properties = Assets.ENEMY_GOLEM;
        frames = Assets.FRAME_SET_09;
        break;
      case 38:
        width = 16;
        height = 16;
        properties = Assets.POWERUP_SPEED;
        frames = Assets.FRAME_SET_10;
        break;
      case 39:
        width = 16;
        height = 16;
        properties = Assets.POWERUP_SHIELD;
        frames = Assets.FRAME_SET_11;
        break;
      case 40:
        width = 16;
        height = 32;
        properties = Assets.POWERUP_HEALTH;
        frames = Assets.FRAME_SET_12;
        break;
      case 41:
        width = 32;
        height = 32;
        properties = Assets.HAZARD_FIRE;
        frames = Assets.FRAME_SET_13;
        break;
      case 42:
        width = 32;
        height = 32;
        properties = Assets.HAZARD_FLOOD;
        frames = Assets.FRAME_SET_14;
        break;
    }
    int enemyType = levelData[2];
    // Byte 7 is written into the shared properties array before the sprites are built from it.
    properties[4] = (int) levelData[7];
    for (int i = 0; i < levelData[6]; i++)
    {
      int yOffset = (levelData[4] + i) * 32;
      Sprite enemy = new Sprite(fesImage, frames, 0, yOffset, width, height,
                                  properties, stage, screenWidth, screenHeight );
      // Byte 3 equal to 0 starts the wave at the left edge in state 0; any other value starts it
      // flush with the right edge in state 1.
      if (levelData[3] == 0)
      {
        enemy.x = 0;
        enemy.setState(0);
      } else
      {
        enemy.x = screenWidth - width;
        enemy.setState(1);
      }
      enemy.speed = (int) levelData[5];
      // A sprite with positive hitHeight gets a drop placed beside it as it spawns.
      if (enemy.hitHeight > 0)
      {
        spawnDrop(enemy);
      }
      // Types 41 and 42 start animating at once.
      if (enemyType == 41 || enemyType == 42)
      {
        enemy.animating = true;
      }
      enemies.addElement(enemy);
    }
  }
  /**
   * Reads the wave records from /ev<level>.bin and the tile rows from /le<level>.bin, then builds
   * a new Stage over the shared lists. In both files the first byte gives the record or row size
   * and the second the count, each 0 to 255.
   */
  private void loadLevel(int level) {
    if (checkpointIndex == 0)
    {
      levelData.clear();
    }
    byte[][] levels = null;
    try
    {
      DataInputStream ds = new DataInputStream(getClass()
          .getResourceAsStream("/ev" + level + ".bin"));
      int recordSize = ds.read();
      int recordCount = ds.read();
      byte[] record = null;
      for (int i = 0; i < recordCount; i++)
      {
        record = new byte[recordSize];
        ds.readFully(record);
        // After a death only records at or past the checkpoint column are cached again, so waves
        // already passed do not return.
        if (record[0] >= checkpointIndex)
        {
          cacheEntry(record);
        }
      }

      ds.close();

      ds = new DataInputStream(getClass().getResourceAsStream(
          "/le" + level + ".bin"));
      int rowSize = ds.read();
      levels = new byte[ds.read()][rowSize];

      for (int row = 0; row < levels.length; row++)
      {
        ds.readFully(levels[row]);
      }
      ds.close();
    } catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    // If reading failed, levels may still be null or partly filled when the Stage is built.
    stage = new Stage(screenWidth, screenHeight, levels, player, enemies,
        playerShots, checkpointIndex);
  }
  private void cacheEntry(byte[] record) {
    levelData.put(new Integer(record[0]), record);
  }
  /**
   * After a loss, FIRE reloads the level while lives remain and otherwise ends the game.
   */
  private void retry() {
    if (lives > 0)
    {
      resetLevel();
    } else
    {
      finishGame();
    }
  }
  /**
   * After a win, play restarts from column 0; stageNumber was already raised, so values up to 10
   * load that stage and 11 ends the game.
   */
  private void nextStage() {
    checkpointIndex = 0;
    if (stageNumber <= 10)
    {
      resetLevel();
    } else
    {
      finishGame();
    }
  }
  /**
   * Synchronized with resolveCollisions so the logic thread cannot act on half-cleared lists. The
   * player is revived with 3 points of offsetY, weapon and spread go back to 1, and the level
   * score is banked into totalScore.
   */
  private synchronized void resetLevel() {
    transitioning = true;
    enemies.removeAllElements();
    playerShots.removeAllElements();
    effects.removeAllElements();
    loadLevel(stageNumber);
    player.visible = true;
    player.animating = false;
    player.animationActive = true;
    player.offsetY = 3;
    player.frame = 0;
    player.animSet = 0;
    player.setState(0);
    player.setState(10);
    phase = 0;
    totalScore += levelScore;
    levelScore = 0;
    weaponType = 1;
    spreadLevel = 1;
    shotPending = false;
    centerPlayer();
    System.gc();
    transitioning = false;
  }
  /**
   * Clearing both thread fields ends both loops; the final score and the stage count, capped at
   * 10, go to the game object.
   */
  private void finishGame() {
    gameThread = null;
    logicThread = null;
    enemies = null;
    playerShots = null;
    effects = null;
    levelData = null;
    stage = null;
    System.gc();
    totalScore += levelScore;
    game.submitScore(totalScore, Math.min(stageNumber, 10));
  }

  /**
   * Slides the panel by one pixel per paint: during play it moves down until hudY reaches
   * screenHeight and is then no longer drawn, and after a loss or win it moves up until fully
   * shown and is always drawn.
   */
  private void drawHud(Graphics g) {
    int padding = 4;
    drawHud = false;
    switch (phase)
    {
      case 0:
        if (hudY < screenHeight)
        {
          hudY++;
          drawHud = true;
        }
        break;
      case 1:
      case 2:
        if (hudY - screenHeight > -(hudFont.getHeight() * 2))
        {
          hudY--;
        }
        drawHud = true;
        break;
    }
    if (drawHud)
    {
      g.setColor(240, 240, 240);
      g.fillRoundRect(padding, hudY, screenWidth - (padding * 2),
          hudFont.getHeight() * 2, 2, 2);
      g.drawImage(iconImage, padding, hudY, Graphics.LEFT | Graphics.TOP);
      g.setFont(hudFont);
      int fontHeight = hudFont.getHeight();
      g.setColor(0, 0, 0);
      g.drawString(
            "" + (String) game.strings.get("P1") + ":" + lives
                + " | " + (String) game.strings.get("P2") + ":"
                + (totalScore + levelScore),
          padding + 32 + 2,
          hudY + 1,
          Graphics.LEFT | Graphics.TOP );
      // The second line shows a loss message chosen by whether lives remain, plus the stage
      // number.
      if (phase == 1)
      {
        g.drawString(
          (lives > 0 ? " " + (String) game.strings.get("M2") : " "
              + (String) game.strings.get("M3"))
              + (String) game.strings.get("P3") + ":"
              + stageNumber,
            padding + 32 + 2,
            hudY + 1 + fontHeight,
            Graphics.LEFT | Graphics.TOP );
      }
      // The win message adds the M3 text once past stage 10 and never shows a stage above 10.
      if (phase == 2)
      {
        g.drawString(
          (String) game.strings.get("M4")
              + (stageNumber > 10 ? (String) " "
              + (String) game.strings.get("M3")
              : "")
              + (String) game.strings.get("P3") + ":"
              + Math.min(stageNumber, 10),
             padding + 32 + 2,
             hudY + 1 + fontHeight,
             Graphics.LEFT | Graphics.TOP );
      }
    }
  }
  /**
   * Paints back to front: stage, player, shots, enemies, effects, then the HUD, catching any
   * exception so a failed frame is skipped.
   */
  private void drawScene(Graphics g) {
    try
    {
      if (stage != null )
      {
        stage.paint(g);
      }
      if (player != null)
      {
        player.paint(g);
      }
      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          shot.paint(g);
        }
      }
      if (enemies != null && enemies.size() > 0)
      {
        for (int i = 0; i < enemies.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) enemies.elementAt(i);
          sprite.paint(g);
        }
      }
      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite effect = null;
          effect = (Sprite) effects.elementAt(i);
          effect.paint(g);
        }
      }
      drawHud(g);

    } catch (Exception e)
    {
      System.out.println(">>> paint");
      e.printStackTrace();
    }
  }
  /**
   * Resets the Stage scroll offset and puts the player back at the screen centre.
   */
  private void centerPlayer() {
    stage.resetOffset();
    player.x = screenWidth / 2;
    player.y = screenHeight / 2;
  }
}
