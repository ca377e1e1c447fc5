package unnamed;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * Instances serve as the player and the entries of enemies. The static members hold shared game
 * state updated once per tick.
 */
public final class Enemy implements Runnable
{
  public volatile boolean active;

  private static final Random random;

  private static final Integer INT_TWO;
  private static final Integer INT_THREE;
  private static final Integer INT_FOUR;
  private static final Integer REQ_REGISTER_USER;
  private static final Integer INT_EIGHT;

  // ═══════════════════════════════════════════════════════════════
  //  STATIC DATA TABLES
  // ═══════════════════════════════════════════════════════════════

  public static final byte[] animA;
  public static final byte[] animB;
  /** Ammo given on a restart, read at index 5. */
  public static final int[] ammoRefill;
  /** Level-complete bonus multiplier, indexed by the current level. */
  public static final int[] intTableH;
  /** Minimum ticks between two attacks, indexed by attack type. */
  public static final byte[] cooldownTable;
  public static final byte[][] frameData2;
  public static final int[][] animTable;
  public static final int[] colorTable;
  public static final int[] intTableH2;
  public static final int[] colorTable2;
  public static final int[] colorTable3;
  public static final byte[] bodyFrames;
  public static final int[] colorTable4;
  public static final byte[] frameOffsetsA;
  public static final int[] frameOffsetsE;
  public static final int[] frameDelays;
  public static final int[] ascentTable;
  public static final int[] offsetTable;
  /** Horizontal speed of a fired shot. */
  public static final int attackRange;
  public static final int GRAVITY;

  private static int groundLevel;
  private static int maxHealth;
  private static int backgroundHeight;
  private static int hudThreshold;
  private static short[] pendingCodes;
  private static short[] entityX;
  private static short[] entityY;
  private static String[] wrappedLines;
  private static byte[] actorTypes;
  private static int countAE;
  private static boolean bonusActive;
  /** Horizontal walking step of the player. */
  private static int countAN;
  /** Remaining shots for the ranged attack. */
  private static int ammo;
  /**
   * -1 while the player has control. Any other value skips input and holds the attack sequence on
   * its last tick.
   */
  private static int countBQ;
  /** Player x position at which the view starts scrolling. */
  private static int countBV;
  /** Tick of the last attack, used for the attack cool-down. */
  private static int countCS;
  /** Maximum horizontal scroll. */
  private static int countDA;
  /**
   * Moves opposite to scrollY whenever the view scrolls vertically.
   */
  private static int bottomY;

  public static MIDlet midlet;
  public static byte byteValueB;
  public static byte byteValueC;
  public static Enemy player;
  public static Enemy[] enemies;
  public static boolean flagN;
  public static int baseX;
  public static int animState;
  public static int score;
  public static int activeCount2;
  /** Current game state. */
  public static int gameState;
  public static int actionCooldown;
  public static int animLength;
  public static int attackInterval;
  public static int ammoCount;
  public static int attackTick;
  /** -1 while the view follows the player horizontally. */
  public static int scrollLock;
  public static int attackType;
  /** Maximum vertical scroll. */
  public static int maxScrollY;
  public static int comboCount;
  /**
   * Frame counter, advanced every playing tick and wrapped to animLength.
   */
  public static int countDI;
  public static int countDK;
  public static int attackMode;

  public boolean facingLeft;
  public int targetIndex;
  public boolean visible;
  public byte[] animFrames;
  public boolean atEdge;
  public int actionStage;
  public int state;
  public int kind;
  public int moveState;
  public int delay;

  // ═══════════════════════════════════════════════════════════════
  //  GAME UPDATE
  // ═══════════════════════════════════════════════════════════════

  /**
   * Runs one tick of player input, movement, scrolling and attacks
   * for the current game state.
   */
  private static void updatePlayer()
  {

    // Both default to -1 each tick. Only the states below set other values.
    byteValueB = -1;
    byteValueC = -1;

    switch (gameState)
    {

      case 2:  // level complete – waits for confirmation

        // Short-circuit evaluation means key 16 is not consumed until timer 6 passes 3000, so an
        // earlier press stays pending.
        if (GameCanvas.timers[6] > 3000 && GameCanvas.consumeKey(16))
        {
          // Award level-complete bonus and load the next level
          countDI = score + intTableH[GameCanvas.currentLevel] * comboCount + 500 * baseX;

          GameCanvas.nextLevel();
          return;
        }
        break;

      case 5:

        byteValueB = 8;
        byteValueC = 5;
        if (GameCanvas.consumeKey(6))
        {
          // Restart play
          countBQ = -1;
          activeCount2 = 0;
          // The restart refills ammo from entry 5 of the table.
          ammo = ammoRefill[5];
          attackType = 0;
          gameState = 0;

          flagN = true;
          player.visible = true;
          player.atEdge = false;

          countAE = maxHealth;
          comboCount = 0;

          // Sets a tick 30 ticks after the restart.
          hudThreshold = GameCanvas.tickCount + 30;
          return;
        }
        if (GameCanvas.consumeKey(7))
        {
          GameCanvas.timers[3] = 3000;
          gameState = 4;
          return;
        }
        break;

      case 9:

        break;

      default:
        {
          // ── PLAYING STATE ─────────────────────────────────────────

          byteValueB = 0;

          if (GameCanvas.consumeKey(6))
          {
            // Leave the game
            GameCanvas.stopAllSounds();
            countDI = score;   // record final score

            resetState();
            setLastKey(1);

            GameCanvas.screenState = 3;
            GameCanvas.clearKeys();
            GameCanvas.savedTick = GameCanvas.tickCount;
            return;
          }

          try
          {
            countDK++;

            int bL = 0;   // 1 while moving left
            int bR = 0;   // 1 while moving right

            // ── Attack sequence timer ─────────────────────────────────
            if (ammoCount != 0)
            {
              // attackTick counts up to ammoCount. At the end, the sequence resets only if the
              // player has control (countBQ == -1). Otherwise it stays held on its last tick.
              attackTick++;
              if (attackTick >= ammoCount)
              {
                if (countBQ == -1)
                {
                  attackMode = 0;
                  ammoCount = 0;
                  attackTick = 0;
                  actionCooldown = 0;
                  attackInterval = -1;
                }
                else
                {
                  attackTick = ammoCount - 1;
                }
              }
            }

            // All input, scrolling and animation below runs only while countBQ is -1.
            if (countBQ == -1)
            {
              // ── Animation frames for the current attack type ──
              int colIndex;

              switch (attackType)
              {
                case 0:  colIndex = 0; break;
                case 2:  colIndex = 7; break;
                case 3:  colIndex = 4; break;
                case 4:  colIndex = 5; break;
                case 5:  colIndex = 6; break;
                default: colIndex = 1; break;
              }
              // animFrames must hold at least three entries.
              player.animFrames[0] = (byte) colIndex;
              player.animFrames[1] = 2;
              player.animFrames[2] = 3;

              // ── Horizontal movement ──────────────────────────────────

              if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(15))
              {
                bL = 1;

                player.facingLeft = true;
                boolean canMove = checkPathClear(true);
                if (canMove)
                {
                  int newX = player.getX() - countAN;
                  // A step that would cross the 32-pixel margin is dropped rather than clamped.
                  // E.g. x 35 with step 4 stays at 35.
                  if (newX >= 32)
                  {
                    player.setX(newX);
                  }
                }

                if (!canMove)
                {
                  // Blocked – find what we are standing on
                  int gtIdx = getPlayerLane();
                  if (gtIdx != -1)
                  {
                    landOnGround(gtIdx);
                    animState = 0;
                    animLength = 4;
                  }
                }
              }

              if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(17))
              {
                bR = 1;

                player.facingLeft = false;
                boolean canMove = checkPathClear(false);
                if (canMove)
                {
                  int newX = player.getX() + countAN;
                  if (newX <= GameCanvas.screenWidth - 32)
                  {
                    player.setX(newX);
                  }
                }

                if (!canMove)
                {
                  // A blocked right move counts as standing still for the animation choice below.
                  bR = 0;
                  // Blocked – find what we are standing on
                  int gtIdx = getPlayerLane();
                  if (gtIdx != -1)
                  {
                    landOnGround(gtIdx);
                    animState = 0;
                    animLength = 4;
                  }
                }
              }

              // ── Jump, only when grounded (moveState == 0) ──
              if (GameCanvas.consumeKey(1) || GameCanvas.consumeKey(13))
              {
                if (isPathClear())
                {
                  if (player.moveState == 0)
                  {
                    player.moveState = 1;
                    player.actionStage = 0;
                  }
                }
              }

              if (GameCanvas.consumeKey(2) || GameCanvas.consumeKey(19))
              {
                if (player.moveState != 0 && isPlayable())
                {
                  // Attack in the air
                  if (GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    // Starting a new kind of attack begins a 4-tick sequence with interval 2 (4 >>
                    // 1). Repeating the same kind only rewinds attackTick to the interval,
                    // replaying the second half.
                    if (attackMode != 4 && attackMode != 9)
                    {
                      ammoCount = 4;
                      attackInterval = ammoCount >> 1;
                      attackTick = 0;
                    }
                    else if (attackTick > attackInterval)
                    {
                      attackTick = attackInterval;
                    }
                    attackMode = 4;
                  }
                }
                else if (!player.atEdge)
                {
                  player.atEdge = true;
                }
                else
                {
                  isPathClear();
                }
              }

              // ── Vertical scrolling ───────────────────────────────────
              int viewHeight = GameCanvas.screenHeight - headerHeight() - footerHeight();
              if (player.getY() >= groundLevel)
              {
                if (player.getY() > groundLevel + (viewHeight >> 1) && GameCanvas.scrollY < maxScrollY && !bonusActive)
                {
                  // Pins the player at mid-view and scrolls by the overshoot instead. E.g.
                  // groundLevel 40, viewHeight 200, y 150 gives delta 10: y becomes 140, scrollY
                  // grows by 10 and bottomY shrinks by 10.
                  int delta = player.getY() - (groundLevel + (viewHeight >> 1));
                  player.setY(groundLevel + (viewHeight >> 1));
                  GameCanvas.scrollY += delta;
                  bottomY -= delta;
                  if (GameCanvas.scrollY > maxScrollY)
                  {
                    GameCanvas.scrollY = maxScrollY;
                    // When the scroll hits its limit, bottomY is reset to a fixed position derived
                    // from the screen and background height.
                    bottomY = GameCanvas.screenHeight - backgroundHeight - 32 + 4;
                  }
                }
              }
              else
              {
                // delta is negative here. E.g. groundLevel 40, y 30 gives delta -10: scrollY drops
                // by 10, y is pinned to 40 and bottomY grows by 10.
                int delta = -(groundLevel - player.getY());
                GameCanvas.scrollY = delta + GameCanvas.scrollY;
                player.setY(groundLevel);
                bottomY = bottomY - delta;
              }
              // Applied after both vertical branches.
              if (GameCanvas.scrollY > maxScrollY)
              {
                GameCanvas.scrollY = maxScrollY;
              }

              // ── Horizontal scrolling ─────────────────────────────────
              int px = player.getX();
              if (!player.facingLeft)
              {
                int rightLimit = GameCanvas.screenWidth - 48;
                if (scrollLock == -1)
                {
                  int step = 0;
                  // The camera step grows with the player's lead past countBV. E.g. countBV 80,
                  // countAN 4: x 150 gives 10, x 100 gives 4, x 90 gives 0. It applies whenever
                  // the player faces right, even without a key held, and the player's x is not
                  // shifted.
                  if (px > countBV + 64)
                  {
                    step = countAN + 6;
                  }
                  else if (px > countBV + 16)
                  {
                    step = countAN;
                  }
                  GameCanvas.scrollX += step;
                  if (GameCanvas.scrollX > countDA)
                  {
                    GameCanvas.scrollX = countDA;
                    if (player.getX() > rightLimit)
                    {
                      player.setX(rightLimit);
                    }
                  }
                }
                else if (player.getX() > rightLimit)
                {
                  player.setX(rightLimit);
                }
              }
              else if (scrollLock == -1 && px < countBV)
              {
                // Scrolls left by countBV - x, but never past minScrollX. E.g. scrollX 30,
                // minScrollX 0, countBV 80, x 70 scrolls by 10. With scrollX 5 it scrolls only by
                // 5.
                int room = GameCanvas.scrollX - GameCanvas.minScrollX;
                int step = countBV - px;
                if (step <= room)
                {
                  room = step;
                }
                GameCanvas.scrollX -= room;
              }

              // ── Animation state ──────────────────────────────────────
              if (player.atEdge && bL == 0 && bR == 0)
              {
                animState = 2;
                animLength = 3;
                // Restarts the frame counter whenever this pose is shown.
                countDK = 0;
              }
              else if (bL != 0 || bR != 0)
              {
                if (player.atEdge)
                {
                  animState = 2;
                  animLength = 3;
                }
                else
                {
                  animState = 1;
                  animLength = 5;
                }
                // Wraps the frame counter into the current animation's length, e.g. 7 % 5 = 2.
                countDK = countDK % animLength;
              }
              else if (countBQ == -1)
              {
                animState = 0;
                animLength = 4;
                countDK = countDK % animLength;
              }

              // ── Melee hit on nearby enemies ──────────────────────────
              if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14))
              {
                boolean attacked = false;

                if (isPlayable())
                {
                  int hitIndex = -1;

                  // Assumes enemies holds at least 25 entries. Every hittable enemy that overlaps
                  // the player takes 15 damage, not just one. hitIndex ends as the last one hit.
                  for (int i = 0; i < 25; i++)
                  {
                    Enemy e = enemies[i];
                    if (e.active)
                    {
                      boolean hittable = false;
                      if (e.kind == 14)
                      {
                        hittable = e.targetIndex != 3;
                      }
                      else if (e.kind == 17)
                      {
                        hittable = e.state == 0;
                      }
                      else
                      {
                        hittable = e.kind == 0 && e.targetIndex != 2 && e.targetIndex != 8 && e.delay != -1;
                      }

                      if (hittable && findOverlap(e, player) != -1)
                      {
                        hitIndex = i;
                        adjustHealth(i, -15);
                      }
                    }
                  }

                  if (hitIndex != -1)
                  {
                    // Clear all attack keys to prevent repeat hits
                    GameCanvas.clearKey(5);
                    GameCanvas.clearKey(8);
                    GameCanvas.clearKey(12);
                    attacked = true;
                    GameCanvas.clearKey(14);
                  }

                  if (attacked)
                  {
                    attackMode = 1;
                    ammoCount = 5;
                    attackTick = 0;
                    // A melee hit ends the tick early, skipping the other attacks, the ranged shot
                    // and the idle reset.
                    return;
                  }
                }
              }

              // By operator precedence, key 5 attacks even when isPlayable() is false. Only key 8
              // requires it.
              if (GameCanvas.isKeyDown(5) || (GameCanvas.isKeyDown(8) && isPlayable()))
              {
                if (actionCooldown == 0)
                {
                  if (GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    actionCooldown = 0;
                    if (attackMode == 5)
                    {
                      if (attackTick > attackInterval)
                      {
                        attackTick = attackInterval;
                      }
                    }
                    else
                    {
                      attackMode = 5;
                      ammoCount = 4;
                      attackTick = 0;
                      attackInterval = ammoCount >> 1;
                    }
                  }
                }
                else
                {
                  attackMode = 5;
                }
              }
              else if ((GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(14)) && isPlayable())
              {
                if (actionCooldown == 0)
                {
                  // isPathClear() is evaluated before the cool-down check, on every such press
                  // while actionCooldown is 0.
                  if (isPathClear() && GameCanvas.tickCount >= countCS + cooldownTable[attackType])
                  {
                    countCS = GameCanvas.tickCount;
                    actionCooldown = 0;
                    player.atEdge = false;
                    if (attackMode != 2 && attackMode != 8)
                    {
                      ammoCount = 4;
                      attackInterval = ammoCount >> 1;
                      attackTick = 0;
                    }
                    else if (attackTick > attackInterval)
                    {
                      attackTick = attackInterval;
                    }
                    attackMode = 2;
                  }
                }
                else
                {
                  attackMode = 2;
                }
              }

              // ── Ranged shot ──────────────────────────────────────────
              if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(20))
              {
                // This check is strict (>), unlike the >= used for the other attacks.
                if (attackMode == 0 && GameCanvas.tickCount > countCS + cooldownTable[8])
                {
                  // The cool-down restarts even when ammo is 0 and no shot is fired.
                  countCS = GameCanvas.tickCount;
                  actionCooldown = 0;
                  // Shot starts at the player's mid height
                  int shotX = player.getX();
                  // Mid height, e.g. y 100 with a value of 40 gives 80.
                  int waistY = player.getY() - (player.currentSignedByte() >> 1);

                  int speedX;
                  if (player.facingLeft)
                  {
                    speedX = -attackRange;
                  }
                  else
                  {
                    speedX = attackRange;
                  }

                  // Upward start speed, e.g. GRAVITY 3 gives -15 / 2 = -7, since Java integer
                  // division truncates toward zero.
                  int speedY = -(GRAVITY * 5) / 2;

                  if (ammo > 0)
                  {
                    spawnEffect(8, shotX, waistY, speedX, speedY, true);
                    ammo--;
                    attackMode = 3;
                    ammoCount = 3;
                    attackTick = 0;
                  }
                }

                // Cleared whether or not a shot fired, so holding the key gives one shot per
                // press.
                GameCanvas.clearKey(18);
                GameCanvas.clearKey(20);
              }

              // ── Idle state: no movement and no attack ──────────
              if (animState != 0 && bL == 0 && bR == 0 && attackMode == 0)
              {
                animState  = 0;
                animLength = 4;
              }
            }
            // Every completed playing tick returns here, so the break after the catch is reached
            // only after an exception.
            return;
          }
          catch (Throwable t)
          {
          }
        }
        break;

    }
  }
}
