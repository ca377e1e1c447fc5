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

/**
 * Game screen run by two threads over shared lists. One updates and draws; the other handles
 * collisions, spawns and phase changes.
 */
public class GameCanvas extends Canvas implements Runnable {

  private Fearless game = null;

  private Image fspImage = null;
  private Image fesImage = null;
  private Image fexImage = null;

  private Image iconImage = null;

  private Sprite player = null;
  private Vector enemies = null;
  private Vector playerShots = null;
  private Vector effects = null;
  private Hashtable levelData = null;

  private Thread gameThread = null;
  private Thread logicThread = null;

  private long lastPaintTime = 0;

  private boolean paused = false;
  private static int frameDelayMs = 40;

  private Stage stage = null;

  private int lives = 0;
  private int stageNumber = 0;
  private int totalScore = 0;
  private int levelScore = 0;
  public int phase = 0; // 0 = play, 1 = lost, 2 = win

  private boolean drawHud = true;
  private int weaponType = 1;
  private int spreadLevel = 1;

  private boolean shotPending = false;

  private int hudY = 0;

  private boolean transitioning = false;

  private SoundPlayer sounds = null;

  private int checkpointIndex = 0;

  private int screenWidth = 0;
  private int screenHeight = 0;

  private Font hudFont = null;

  public GameCanvas(Fearless game) {
    setFullScreenMode(true);
    this.game = game;
    sounds = new SoundPlayer();
  }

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
   * Requires initialize first, since hudFont and the images come from there. The player and lists
   * are made once and reused for later levels.
   */
  public void startLevel(int level) {
    lastPaintTime = 0;
    if (player == null)
    {
      player = new Sprite( fspImage, Assets.playerFrames, screenWidth / 2, screenHeight / 2, 16,
          32, Assets.playerProps, stage, screenWidth, screenHeight );
      player.setAnimation(0);
      player.setAnimation(10);
      player.invulnerable = true;
      player.controllable = true;
    }
    // Dropping the old thread references first ends any loops from an earlier start before the new
    // threads begin.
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
    resetLevel();
    // The HUD starts fully shown, two text lines above the bottom. A font height of 12 on a
    // 320-pixel screen puts it at 296.
    hudY = screenHeight - (hudFont.getHeight() * 2);
    gameThread = new Thread(this);
    gameThread.setPriority(Thread.MIN_PRIORITY);
    gameThread.start();
    logicThread = new Thread(this);
    logicThread.setPriority(Thread.MIN_PRIORITY);
    logicThread.start();
  }

  /**
   * Any exception aborts the rest of this tick's updates; the next frame starts over.
   */
  public void updateSprites() {
    try
    {
      if (player != null) {
        player.update();
      }

      if (stage != null) {
        stage.tick();
      }

      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          shot.update();
        }
      }

      if (enemies != null && enemies.size() > 0)
      {
        for (int i = 0; i < enemies.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) enemies.elementAt(i);
          sprite.update();
        }
      }

      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite effect = null;
          effect = (Sprite) effects.elementAt(i);
          effect.update();
        }
      }

    } catch (Exception e)
    {
      System.out.println(">>> tick");
      e.printStackTrace();
    }
  }

  public void resolveCollisions() {
    try
    {
      if ( stage != null && stage.ready && !stage.paused ) {
        stage.advance();
      }
      // In autoMode a burst is fired whenever no player shots are in flight.
      if (game.autoMode && playerShots.size() == 0 && player.alive)
      {
        fireBurst(player);
      }
      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          // Shots leave once fully past either edge. A shot of width 16 is dropped at x <= -16.
          if ( shot.x >= screenWidth || shot.x <= -shot.width )
          {
            playerShots.removeElementAt(i);
            // Shot types 5 to 8 clear shotPending when they go, so fireWeapon can fire again.
            if ( shot.type == 5 || shot.type == 6 || shot.type == 7 || shot.type == 8 )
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
          if (sprite.x < screenWidth && sprite.x > -sprite.width)
          {
            if (sprite.collidesWith(player))
            {
              // Types 11 to 18 are pickups. Touching one removes it and changes weapon, spread or
              // lives instead of hurting the player.
              if ( sprite.type == 11 || sprite.type == 12 
                  || sprite.type == 13 || sprite.type == 14 
                  || sprite.type == 15 || sprite.type == 16 
                  || sprite.type == 17 || sprite.type == 18 )
              {
                enemies.removeElementAt(i);
                switch ( sprite.type )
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
                // Ramming an enemy still scores it but costs the player one health.
                levelScore += sprite.score;
                enemies.removeElementAt(i);
                spawnExplosion(sprite);
                player.health--;
                if ( player.health <= 0 ) {
                  spawnExplosion(player);
                  player.alive = false;
                  player.solid = true;
                  // Death sets the restart point two stage steps back, never below 0. Dying at
                  // levelNumber 5 reloads records from 3 on.
                  checkpointIndex = stage.levelNumber - 2;
                  if (checkpointIndex < 0)
                  {
                    checkpointIndex = 0;
                  }
                }
              }
            } else if (sprite.type != 1 && sprite.type != 2 && sprite.type != 3
                && sprite.type != 4 && sprite.type != 5 && sprite.type != 6
                && sprite.type != 7 && sprite.type != 8 && sprite.type != 11
                && sprite.type != 12 && sprite.type != 13 && sprite.type != 14
                && sprite.type != 15 && sprite.type != 16 && sprite.type != 17
                && sprite.type != 18 )
            {
              // Only types outside 1 to 8 and 11 to 18 can be hit by shots. Each hit subtracts the
              // shot's health from the enemy's.
              for (int j = 0; j < playerShots.size(); j++)
              {
                Sprite shot = (Sprite) playerShots.elementAt(j);
                if (shot.collidesWith(sprite))
                {
                  playerShots.removeElementAt(j);
                  sprite.health -= shot.health;
                  if (sprite.health <= 0)
                  {
                    levelScore += sprite.score;
                    enemies.removeElementAt(i);
                    spawnExplosion(sprite);
                    if ( sprite.dropType > 0 ) {
                      spawnPowerUp(sprite);
                    }
                  }
                  if (shot.type == 5 || shot.type == 6 || shot.type == 7
                      || shot.type == 8)
                  {
                    shotPending = false;
                  }
                }
              }
            }
          } else
          {
            enemies.removeElementAt(i);
          }
        }
      }
      if (levelData != null && player.alive)
      {
        Integer key = new Integer(stage.levelNumber);
        byte[] levelSpawn = (byte[]) levelData.get(key);
        if (levelSpawn != null)
        {
          // A record whose first two bytes differ is not spawned yet. It is moved to the key in
          // byte 1 and spawned when the stage reaches that number. Byte 0 is set equal to byte 1
          // so the next visit spawns it.
          if (levelSpawn[0] != levelSpawn[1])
          {
            levelSpawn[0] = levelSpawn[1];
            // The new entry goes in before the old key is removed. The two keys differ here, so
            // the remove below leaves it in place.
            levelData.put(new Integer(levelSpawn[0]), levelSpawn);
          } else
          {
            spawnWave(levelSpawn);
          }
          // Each record is used once, and the win check below needs the table to empty out.
          levelData.remove(key);
        }
      }
      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) effects.elementAt(i);
          if (!sprite.active)
          {
            effects.removeElementAt(i);
          }
        }
      }
      if (!player.alive && !player.active)
      {
        // This method runs over and over, so the phase check makes the life count drop once per
        // death, not once per pass.
        if (phase == 0)
        {
          lives--;
        }
        phase = 1;
      }
      // A stage is won only when enemies is empty and every pending spawn record has been used.
      if (enemies != null && enemies.size() == 0)
      {
        if (levelData != null && levelData.size() == 0)
        {
          // Same guard: stageNumber rises once even though the win state is seen on many passes.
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
   * Both threads run this same method. Each keeps looping only while it is the thread stored in
   * its field, so setting gameThread or logicThread to null or replacing it ends that loop. The
   * drawing thread falls straight through the second loop because it is never logicThread.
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
      // Pads each frame to frameDelayMs. If updating and painting take 15 ms, it waits 25 ms,
      // about 25 frames a second. Slower frames only yield.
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
    // Collision and spawn logic runs unpaced here, giving way with yield after each pass.
    while (Thread.currentThread() == logicThread)
    {
      if (!paused && !transitioning)
      {
        resolveCollisions();
      }
      Thread.yield();
    }
  }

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
          stage.move(2);
          break;
        case Canvas.LEFT:
          stage.move(1);
          break;
        case Canvas.RIGHT:
          stage.move(0);
          break;
        case Canvas.DOWN:
          stage.move(3);
          break;
        // FIRE shoots during play, retries after a loss and moves on after a win.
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

  public void keyReleased(int keyCode) {
    player.setAnimation(10);
  }

  /**
   * Both loops skip their work while paused, but the drawing thread still repaints.
   */
  public void hideNotify() {
    paused = true;
  }

  public void showNotify() {
    lastPaintTime = System.currentTimeMillis();
    paused = false;
  }
  private void fireWeapon(Sprite shooter) {
    // Only one shot from this weapon is allowed at a time. shotPending is cleared when a type 5 to
    // 8 shot is removed.
    if (!shotPending)
    {
      shotPending = true;
      Sprite shot = null;

      switch (weaponType)
      {
        case 1:
          shot = new Sprite( fexImage, Assets.shot1Frames, shooter.x, shooter.y + 8, 16,
                            16, Assets.shot1Props, stage, screenWidth, screenHeight );
          break;
        case 2:
          shot = new Sprite( fexImage, Assets.shot2Frames, shooter.x, shooter.y + 8, 16,
                            16, Assets.shot2Props, stage, screenWidth, screenHeight );
          break;
        case 3:
          shot = new Sprite( fexImage, Assets.shot3Frames, shooter.x, shooter.y + 8, 16,
                            16, Assets.shot3Props, stage, screenWidth, screenHeight );
          break;
        case 4:
          shot = new Sprite( fexImage, Assets.shot4Frames, shooter.x, shooter.y + 8, 16,
                            16, Assets.shot4Props, stage, screenWidth, screenHeight );
          break;
         default:
           shot = new Sprite( fexImage, Assets.shot1Frames, shooter.x, shooter.y + 8, 16,
                             16, Assets.shot1Props, stage, screenWidth, screenHeight );
      }
      shot.setAnimation(shooter.animation);
      shot.movement = 4;
      playerShots.addElement(shot);
      if (game.soundOn)
      {
        sounds.play(SoundPlayer.SHOT);
      }
    }
  }
  private void fireBurst(Sprite shooter) {
    // The check passes with three shots in flight, so at most four exist.
    if (playerShots.size() <= 3)
    {
      Sprite shot = null;

      switch ( weaponType )
      {
        case 1:
          shot = new Sprite(fexImage, Assets.burst1Frames, shooter.x, shooter.y + 8,
                    16, 16, Assets.burst1Props, stage, screenWidth, screenHeight );
          break;
        case 2:
          shot = new Sprite(fexImage, Assets.burst2Frames, shooter.x, shooter.y + 8,
                    16, 16, Assets.burst2Props, stage, screenWidth, screenHeight );
          break;
        case 3:
          shot = new Sprite(fexImage, Assets.burst3Frames, shooter.x, shooter.y + 8,
                    16, 16, Assets.burst3Props, stage, screenWidth, screenHeight );
          break;
        case 4:
          shot = new Sprite(fexImage, Assets.burst4Frames, shooter.x, shooter.y + 8,
                    16, 16, Assets.burst4Props, stage, screenWidth, screenHeight );
          break;
        default:
          shot = new Sprite(fexImage, Assets.burst1Frames, shooter.x, shooter.y + 8,
                    16, 16, Assets.burst1Props, stage, screenWidth, screenHeight );
          break;
      }
      if (game.soundOn)
      {
        sounds.play(SoundPlayer.BURST);
      }
      shot.setAnimation(shooter.animation);
      shot.movement = 4;
      playerShots.addElement(shot);
    }
  }
  private void spawnDrop(Sprite sprite) {
    Sprite drop = new Sprite( fexImage, Assets.burst1Frames, sprite.x, sprite.y + 8,
                                16, 16, Assets.burst1Props, stage, screenWidth, screenHeight );
    drop.setAnimation(sprite.animation);
    drop.movement = 4;
    enemies.addElement(drop);
  }
  /**
   * Unknown dropType values fall back to the type 11 art.
   */
  private void spawnPowerUp(Sprite sprite) {
    Sprite drop = null;
    switch ( sprite.dropType ) {
      case 11:
        drop = new Sprite( fexImage, Assets.powerUp11Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp11Props,
            stage, screenWidth, screenHeight );
        break;
      case 12:
        drop = new Sprite( fexImage, Assets.powerUp12Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp12Props,
            stage, screenWidth, screenHeight );
        break;
      case 13:
        drop = new Sprite( fexImage, Assets.powerUp13Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp13Props,
            stage, screenWidth, screenHeight );
        break;
      case 14:
        drop = new Sprite( fexImage, Assets.powerUp14Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp14Props,
            stage, screenWidth, screenHeight );
        break;
      case 15:
        drop = new Sprite( fexImage, Assets.powerUp15Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp15Props,
            stage, screenWidth, screenHeight );
        break;
      case 16:
        drop = new Sprite( fexImage, Assets.powerUp16Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp16Props,
            stage, screenWidth, screenHeight );
        break;
      case 17:
        drop = new Sprite( fexImage, Assets.powerUp17Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp17Props,
            stage, screenWidth, screenHeight );
        break;
      case 18:
        drop = new Sprite( fexImage, Assets.powerUp18Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp18Props,
            stage, screenWidth, screenHeight );
        break;
      default:
        drop = new Sprite( fexImage, Assets.powerUp11Frames, sprite.x, sprite.y, 16, 16, Assets.powerUp11Props,
            stage, screenWidth, screenHeight );
        break;
    }
    drop.solid = true;
    drop.movement = 1;
    drop.setAnimation(10);
    enemies.addElement(drop);
  }
  private void spawnExplosion(Sprite sprite) {
    Sprite explosion = new Sprite( fexImage, Assets.explosionFrames, sprite.x, sprite.y, 32, 32,
        Assets.explosionProps, stage, screenWidth, screenHeight );
    explosion.solid = true;
    effects.addElement(explosion);
    if (game.soundOn)
    {
      sounds.play(SoundPlayer.EXPLOSION);
    }
  }
  /**
   * Record layout as used here: byte 2 enemy type, 3 side, 4 first row, 5 movement, 6 count, 7
   * value for properties[4]. A count of 0 spawns nothing.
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
        properties = Assets.enemy30Props;
        frames = Assets.enemy30Frames;
        break;
      case 31:
        width = 16;
        height = 32;
        properties = Assets.enemy31Props;
        frames = Assets.enemy31Frames;
        break;
      case 32:
        width = 16;
        height = 32;
        properties = Assets.enemy32Props;
        frames = Assets.enemy32Frames;
        break;
      case 33:
        width = 16;
        height = 32;
        properties = Assets.enemy33Props;
        frames = Assets.enemy33Frames;
        break;
      case 34:
        width = 16;
        height = 32;
        properties = Assets.enemy34Props;
        frames = Assets.enemy34Frames;
        break;
      case 35:
        width = 32;
        height = 32;
        properties = Assets.enemy35Props;
        frames = Assets.enemy35Frames;
        break;
      case 36:
        width = 16;
        height = 32;
        properties = Assets.enemy36Props;
        frames = Assets.enemy36Frames;
        break;
      case 37:
        width = 32;
        height = 32;
        properties = Assets.enemy37Props;
        frames = Assets.enemy37Frames;
        break;
      case 38:
        width = 16;
        height = 16;
        properties = Assets.enemy38Props;
        frames = Assets.enemy38Frames;
        break;
      case 39:
        width = 16;
        height = 16;
        properties = Assets.enemy39Props;
        frames = Assets.enemy39Frames;
        break;
      case 40:
        width = 16;
        height = 32;
        properties = Assets.enemy40Props;
        frames = Assets.enemy40Frames;
        break;
      case 41:
        width = 32;
        height = 32;
        properties = Assets.enemy41Props;
        frames = Assets.enemy41Frames;
        break;
      case 42:
        width = 32;
        height = 32;
        properties = Assets.enemy42Props;
        frames = Assets.enemy42Frames;
        break;
    }
    // Only levelData[2] values 30 to 42 set properties. Any other value leaves it null and the
    // write below throws.
    int enemyType = levelData[2];
    // This writes byte 7 into the array held in Assets, so it carries over to later enemies built
    // from the same properties.
    properties[4] = (int) levelData[7];
    for (int i = 0; i < levelData[6]; i++)
    {
      // Each enemy sits one 32-pixel row lower. With byte 4 = 2 and three enemies they start at y
      // 64, 96 and 128.
      int yOffset = (levelData[4] + i) * 32;
      Sprite enemy = new Sprite(fesImage, frames, 0, yOffset, width, height,
                                  properties, stage, screenWidth, screenHeight );
      // Byte 3 picks the side. 0 starts at the left edge; anything else starts at the right edge
      // with width subtracted so the sprite is fully on screen.
      if (levelData[3] == 0)
      {
        enemy.x = 0;
        enemy.setAnimation(0);
      } else
      {
        enemy.x = screenWidth - width;
        enemy.setAnimation(1);
      }
      enemy.movement = (int) levelData[5];
      // An enemy with a drop chance brings a burst sprite, added to enemies at the enemy's own
      // position.
      if (enemy.dropChance > 0)
      {
        spawnDrop(enemy);
      }
      if (enemyType == 41 || enemyType == 42)
      {
        enemy.solid = true;
      }
      enemies.addElement(enemy);
    }
  }
  private void loadLevel(int level) {
    // On a checkpoint restart the table is not cleared. Reloaded records replace entries with the
    // same key.
    if (checkpointIndex == 0)
    {
      levelData.clear();
    }
    byte[][] levels = null;
    try
    {
      DataInputStream ds = new DataInputStream(getClass()
          .getResourceAsStream("/ev" + level + ".bin"));
      // Each spawn file starts with one byte of record size and one of record count, so both are
      // at most 255.
      int recordSize = ds.read();
      int recordCount = ds.read();
      byte[] record = null;
      for (int i = 0; i < recordCount; i++)
      {
        record = new byte[recordSize];
        ds.read(record);
        // After a death only records at or past the checkpoint are loaded again.
        if (record[0] >= checkpointIndex)
        {
          cacheEntry(record);
        }
      }

      ds.close();

      ds = new DataInputStream(getClass().getResourceAsStream(
          "/le" + level + ".bin"));
      // Layout file: one byte of row length, one byte of row count, then the rows.
      int rowSize = ds.read();
      levels = new byte[ds.read()][rowSize];

      for (int row = 0; row < levels.length; row++)
      {
        ds.read(levels[row]);
      }
      ds.close();
    } catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    stage = new Stage(screenWidth, screenHeight, levels, player, enemies,
        playerShots, checkpointIndex);
  }
  private void cacheEntry(byte[] record) {
    levelData.put(new Integer(record[0]), record);
  }
  private void retry() {
    // lives was already reduced when the death was detected, so 0 here means no attempt is left.
    if (lives > 0)
    {
      resetLevel();
    } else
    {
      finishGame();
    }
  }
  private void nextStage() {
    checkpointIndex = 0;
    // Stage 10 is the last. Clearing checkpointIndex first makes the next stage load all its
    // records.
    if (stageNumber != 10)
    {
      resetLevel();
    } else
    {
      finishGame();
    }
  }
  /**
   * transitioning makes both loops skip their work while the lists are cleared and the stage is
   * rebuilt. It is cleared only at the end.
   */
  private void resetLevel() {
    transitioning = true;
    enemies.removeAllElements();
    playerShots.removeAllElements();
    effects.removeAllElements();
    loadLevel(stageNumber);
    player.alive = true;
    player.solid = false;
    player.active = true;
    player.health = 3;
    player.fireCooldown = 0;
    player.hitTimer = 0;
    player.setAnimation(0);
    player.setAnimation(10);
    phase = 0;
    // The finished attempt's score is banked into totalScore before levelScore restarts at 0.
    totalScore += levelScore;
    levelScore = 0;
    weaponType = 1;
    spreadLevel = 1;
    shotPending = false;
    centerPlayer();
    System.gc();
    transitioning = false;
  }
  private void finishGame() {
    // Nulling the thread fields ends both run loops. The drawing code checks the lists and stage
    // for null.
    gameThread = null;
    logicThread = null;
    enemies = null;
    playerShots = null;
    effects = null;
    levelData = null;
    stage = null;
    System.gc();
    // Adds the running level score so the submitted total includes the stage in progress.
    totalScore += levelScore;
    game.submitScore(totalScore, stageNumber);
  }

  private void drawHud(Graphics g) {
    int padding = 4;
    drawHud = false;
    // During play the panel slides down 1 pixel per paint and stops drawing once off screen. After
    // a loss or win it slides back up until both lines show.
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
      if (phase == 2)
      {
        g.drawString(
          (String) game.strings.get("M4")
              + (stageNumber == 10 ? (String) " "
              + (String) game.strings.get("M3")
              : "")
              + (String) game.strings.get("P3") + ":"
              + stageNumber,
             padding + 32 + 2,
             hudY + 1 + fontHeight,
             Graphics.LEFT | Graphics.TOP );
      }
    }
  }
  /**
   * Draw order sets the layering: stage behind, then player, shots, enemies, effects, and the HUD
   * on top.
   */
  private void drawScene(Graphics g) {
    try
    {
      if (stage != null )
      {
        stage.draw(g);
      }
      if (player != null)
      {
        player.draw(g);
      }
      if (playerShots != null && playerShots.size() > 0)
      {
        for (int i = 0; i < playerShots.size(); i++)
        {
          Sprite shot = null;
          shot = (Sprite) playerShots.elementAt(i);
          shot.draw(g);
        }
      }
      if (enemies != null && enemies.size() > 0)
      {
        for (int i = 0; i < enemies.size(); i++)
        {
          Sprite sprite = null;
          sprite = (Sprite) enemies.elementAt(i);
          sprite.draw(g);
        }
      }
      if (effects != null && effects.size() > 0)
      {
        for (int i = 0; i < effects.size(); i++)
        {
          Sprite effect = null;
          effect = (Sprite) effects.elementAt(i);
          effect.draw(g);
        }
      }
      drawHud(g);

    } catch (Exception e)
    {
      System.out.println(">>> paint");
      e.printStackTrace();
    }
  }
  private void centerPlayer() {
    stage.restart();
    player.x = screenWidth / 2;
    player.y = screenHeight / 2;
  }
}
