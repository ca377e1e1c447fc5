package unnamed;
import javax.microedition.lcdui.Image;

public final class Enemy implements Runnable {

    public volatile boolean active;

    private static final Integer INT_ONE;

    private static final Integer INT_TWO;

    private static final Integer INT_THREE;

    private static final Integer INT_FOUR;

    private static final Integer REQ_GET_USER_STATS;

    private static final Integer INT_EIGHT;

    public static final byte[] animSequence;

    public static final byte[] damageTable;

    public static final byte[][] animScripts;

    public static final Enemy instance;

    public static final int[] colorTable;

    public static final int[] frameTable;

    public static final int[] colorTable2;

    public static final int[] colorTable3;

    public static final int[] colorTable4;

    public static final int[] frameIndexTable;

    public static final byte[] byteValues;

    public static final byte[] byteValues2;

    public static final int[] flagTable;

    public static final int[] frameOffsets;

    public static final int[] frameOffsets2;

    public static final int[] angleTable;

    public static final int[] frameOffsets3;

    public static final int[] frameOffsets4;

    public static final int[] deathSequence;

    public static final byte[] shakeAmplitudes;

    public static final byte[] animFlags;

    public static final int maxVelocityY;

    public static final int attackRange;

    public static final int bonusTimer;

    public static final int GRAVITY;

    private static int bgScrollX;

    private static int bgScrollY2;

    private static int scrollSpeedX;

    private static int scrollSpeedY;

    private static int damageScale;

    private static int backgroundWidth;

    private static int foregroundWidth;

    private static int activeCount;

    private static int hudThreshold;

    private static Image backgroundImage;

    private static short[] entityX;

    private static Image backgroundSprite;

    private static Enemy[] actors;

    private static Enemy[] activeSprites;

    private static Enemy[] actors2;

    private static boolean waveActive;

    private static int levelEndX;

    private static boolean bonusActive;

    private static int stepSize;

    private static byte[] actorFlags;

    private static int shakeOffsetY;

    private static int lastTick;

    private static int bonusEndTick;

    private static int deathTimer;

    private static int nextWaveTick;

    private static int groundLevel2;

    private static int shakeOffsetX;

    public static boolean[] waves;

    public static Enemy player;

    public static Enemy[] enemies;

    public static boolean frameUpdated;

    public static boolean hudVisible;

    public static int animState;

    public static int score;

    public static int activeRow;

    public static int gameState;

    public static int actionCooldown;

    public static int attackInterval;

    public static int ammoCount;

    public static int attackTick;

    public static int checkpoint;

    public static int attackType;

    public static int enemyCount;

    public static int waveIndex;

    public static int finalScore;

    public static int attackMode;

    public int animBits;

    public boolean facingLeft;

    public boolean landed;

    public int targetIndex;

    public int[] velocity;

    public boolean visible;

    public int frameIndex;

    public byte[] animFrames;

    public boolean atEdge;

    public int posX;

    public int posX2;

    public int actionStage;

    public int kind;

    public int moveState;

    public int ageTicks;

    /**
     * Runs one tick for the current gameState. State 0 is full gameplay, 2 and 5 only run
     * updateState, and 4 and 9 keep the world animating until Game.timers[3] reaches zero. Any
     * Throwable ends the tick silently.
     */
    public static void updateFrame() {
        try {
            switch (gameState) {
                case 0: {
                    boolean hasEnemiesOnScreen = false;
                    placeUnits();
                    // Enemies of kind 17 never keep a wave open. While no wave is active, the next
                    // wave is never scheduled.
                    if (waveActive) {
                        if (enemyCount != 0) {
                            for (int i = 0; i < 25; i++) {
                                Enemy enemy = enemies[i];
                                if (enemy.active && enemy.kind != 17) {
                                    nextWaveTick = -1;
                                    hasEnemiesOnScreen = true;
                                }
                            }
                        }
                    } else {
                        nextWaveTick = -1;
                        hasEnemiesOnScreen = true;
                    }
                    // Once the screen is clear, the next wave is scheduled 20 ticks ahead, or
                    // never if every entry of waves has been used. checkpoint -2 marks this frame
                    // and is cleared at the end of state 0.
                    if (!hasEnemiesOnScreen && checkpoint != -1) {
                        nextWaveTick = waveIndex != waves.length ? Game.tickCount + 20 : -1;
                        checkpoint = -2;
                        activeRow = -1;
                    }
                    updateState();
                    if (Game.tickCount >= hudThreshold) {
                        hudVisible = false;
                    }
                    playerUpdate: {
                        if (0 == 0) {
                            stepSize = player.atEdge ? 3 : 6;
                            if (deathTimer != -1) {
                                deathTimer++;
                                // once the death sequence has played out, either end the game or use up a life
                                if (deathTimer > deathSequence.length + 20) {
                                    if (gameState != 4) {
                                        int nextState;
                                        if (Game.lives == 0) {
                                            // This timer is what states 4 and 9 wait on before
                                            // leaving.
                                            Game.timers[3] = 3000;
                                            nextState = 4;
                                        } else {
                                            Game.lives--;
                                            nextState = 5;
                                        }
                                        gameState = nextState;
                                    }
                                    break playerUpdate;
                                }
                            }
                            if (player.moveState != 0) {
                                int stage = player.actionStage;
                                // actionStage counts ticks of a jump: stages up to 5 rise, stage 6
                                // hangs, and later stages fall. The stage advances every tick.
                                if (stage <= 6) {
                                    if (stage <= 5) {
                                        player.moveState = 1;
                                        int probeY = player.getY() - player.getHeight() / 4;
                                        int probeX = player.getX();
                                        boolean canRise;
                                        // Rising stops on a tile with flag 0x2000 a quarter of the
                                        // player's height above getY(). It also stops on an actor
                                        // with flag bit 2 covering the point 8 px above getY().
                                        // Either case jumps straight to the hang stage.
                                        if ((tileAt(probeX, probeY) & 0x2000) == 0) {
                                            int headY = player.getY() - 8;
                                            int index = 0;
                                            while (true) {
                                                if (index >= activeCount) {
                                                    canRise = true;
                                                    break;
                                                }
                                                Enemy actor = actors2[index];
                                                if (actor.active && (actorFlags[index] & 2) != 0 && probeX >= actor.getX()
                                                        && probeX < actor.getX() + actor.getWidth() && headY >= actor.getY()
                                                        && headY < actor.getY() + actor.getHeight()) {
                                                    canRise = false;
                                                    break;
                                                }
                                                index++;
                                            }
                                        } else {
                                            canRise = false;
                                        }
                                        if (canRise) {
                                            player.setY(player.getY() - damageScale);
                                        } else {
                                            player.actionStage = 5;
                                            player.moveState = 2;
                                        }
                                    } else {
                                        player.moveState = 2;
                                    }
                                } else {
                                    player.moveState = 3;
                                }
                                player.actionStage++;
                            } else if (!player.landed) {
                                // Walking off a ledge starts the fall at stage 6, the same point a
                                // jump reaches after rising.
                                switch (3) {
                                    case 1:
                                        player.actionStage = 4;
                                        break;
                                    case 2:
                                        player.actionStage = 5;
                                        break;
                                    case 3:
                                        player.actionStage = 6;
                                        break;
                                    default:
                                        break;
                                }
                                player.moveState = 3;
                            }
                            // A lane of -1 means the player is not standing on a platform.
                            // Animation state 7 always counts as unsupported.
                            int lane = getPlayerLane();
                            if (0 == 0 && animState == 7) {
                                lane = -1;
                            }
                            // posX is clamped to groundLevel2, and the target and frame are only
                            // reset if the player is not dying.
                            if (player.posX >= groundLevel2) {
                                player.posX = groundLevel2;
                                if (player.moveState > 0) {
                                    landOnGround(0);
                                    if (deathTimer == -1) {
                                        player.targetIndex = -1;
                                        player.frameIndex = frameTable[0];
                                    }
                                }
                                player.landed = true;
                            } else if (lane == -1 && player.moveState == 0) {
                                player.moveState = 3;
                                player.actionStage = 8;
                            } else if (lane == -1 && player.moveState != 1 && player.posX < groundLevel2) {
                                // An unsupported player who is not rising drops Game.frameTicks
                                // per tick.
                                player.setY(player.getY() + Game.frameTicks);
                            }
                            // The lane is checked again after this tick's movement so a fall can
                            // end on a platform. It is never checked during the rising phase.
                            int landingLane = getPlayerLane();
                            if (landingLane != -1 && player.moveState != 1) {
                                landOnGround(landingLane);
                            }
                        }
                        int hitIndex = findTarget(player, 0);
                        if (hitIndex != -1) {
                            Enemy enemy = actors[hitIndex];
                            // Kind 23 gets a finer test along its diagonal instead of the plain
                            // findTarget box hit.
                            if (enemy.kind == 23) {
                                int count = 1;
                                if (player.animFrames != null) {
                                    count = player.animFrames.length;
                                }
                                int enemy1First = enemy.frameIndex;
                                int enemy2First = player.frameIndex;
                                int enemy1startY = enemy.getTopEdge(0, enemy1First);
                                int yLengthEnemy1 = enemy.getBottomEdge(0, enemy1First) - enemy1startY;
                                int enemy1startX = enemy.getRightEdge(0, enemy1First);
                                int xLengthEnemy1 = enemy.getLeftEdge(0, enemy1First) - enemy1startX;
                                boolean bl = false;
                                // test the player's boxes against 14 overlapping slices along the object's diagonal
                                for (int i3 = 0; i3 < 14; ++i3) {
                                    // Each slice starts at i/16 of the object's extent and spans
                                    // 2/16 of it; for example, a length of 160 gives slice 3 the
                                    // range 30 to 50. The last slice, i = 13, ends at 15/16.
                                    int startX1 = enemy1startY + (i3 * yLengthEnemy1 >> 4);
                                    int endX1 = enemy1startY + ((i3 + 2) * yLengthEnemy1 >> 4);
                                    int endY1 = enemy1startX + ((i3 + 2) * xLengthEnemy1 >> 4);
                                    int startY1 = enemy1startX + (i3 * xLengthEnemy1 >> 4);
                                    // Only this axis is reordered, so a negative extent still
                                    // yields a low-to-high range for the overlap test below.
                                    if (endX1 < startX1) {
                                        int temp = endX1;
                                        endX1 = startX1;
                                        startX1 = temp;
                                    }
                                    for (int i6 = 0; i6 < count; ++i6) {
                                        int startX2 = player.getTopEdge(i6, enemy2First);
                                        int endX2 = player.getBottomEdge(i6, enemy2First);
                                        int endY2 = player.getLeftEdge(i6, enemy2First);
                                        int startY2 = player.getRightEdge(i6, enemy2First);
                                        // A slice counts as a hit when it overlaps any one of the
                                        // player's boxes; any hit among all slices and boxes
                                        // applies damage once.
                                        if (startX1 > endX2 || endX1 < startX2 || startY1 > startY2 || endY1 < endY2) continue;
                                        bl = true;
                                    }
                                }
                                if (bl) {
                                    tickTimer(damageTable[actors[hitIndex].kind]);
                                }
                            } else {
                                tickTimer(damageTable[actors[hitIndex].kind]);
                            }
                        }
                    }
                    player.frameIndex = getFrameIndex();
                    // A shot is only attempted on the tick attackTick reaches attackInterval, and
                    // only while ammo remains.
                    if (attackTick == attackInterval && ammoCount != 0) {
                        if (actionCooldown % 4 == 0) {
                            int spread = 0;
                            if (actionCooldown != 0) {
                                // The spread cycles through 0, -4 and +4 on successive shots; for
                                // example, actionCooldown 4 gives (1*2-3)*4 = -4 and 8 gives +4.
                                spread = actionCooldown / 4 % 3;
                                if (spread != 0) {
                                    spread = (spread * 2 - 3) * 4;
                                }
                            }
                            // Mode 2 shoots up, 4 shoots down, 5 shoots straight ahead and 8
                            // shoots diagonally up. Horizontal speed follows facingLeft, and other
                            // modes spawn nothing here.
                            switch (attackMode) {
                                case 2: {
                                    int frame = getFrameIndex();
                                    int shotX = player.midpoint(frame, 0) + spread;
                                    int shotY = player.objectIndexAt(frame, 0);
                                    int speedY = -GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, 0, speedY, true);
                                    break;
                                }
                                case 4: {
                                    int frame = getFrameIndex();
                                    int shotX = player.midpoint(frame, 0) + spread;
                                    int shotY = player.getRightEdge(0, frame);
                                    int speedY = GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, 0, speedY, true);
                                    break;
                                }
                                case 5: {
                                    int frame = getFrameIndex();
                                    int shotX = player.projectPoint(frame, 0);
                                    int shotY = (player.getLeftEdge(0, frame) + player.getRightEdge(0, frame) >> 1) + spread;
                                    int speedX = attackRange;
                                    if (player.facingLeft) {
                                        speedX = -speedX;
                                    }
                                    spawnEffect(attackType, shotX, shotY, speedX, 0, true);
                                    break;
                                }
                                case 8: {
                                    int frame = getFrameIndex();
                                    int shotX = player.projectPoint(frame, 0) + spread;
                                    int shotY = player.objectIndexAt(frame, 0);
                                    int speedX = player.facingLeft ? -attackRange : attackRange;
                                    int speedY = -GRAVITY;
                                    spawnEffect(attackType, shotX, shotY, speedX, speedY, true);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // For attack type 1 outside modes 1, 6 and 7, the burst continues by
                        // holding attackTick one short of attackInterval. A shot fires only when
                        // actionCooldown is a multiple of 4, so 20 steps yield 5 shots (0, 4, 8,
                        // 12, 16) before the cooldown resets.
                        if (attackType == 1 && attackMode != 1 && attackMode != 6 && attackMode != 7 && (!player.atEdge || attackMode == 5)) {
                            ++actionCooldown;
                            if (actionCooldown < 20) {
                                attackTick = attackInterval - 1;
                            } else {
                                actionCooldown = 0;
                            }
                        } else {
                            actionCooldown = 0;
                        }
                    }
                    int n = 0;
                    updateEnemies2();
                    updateProjectiles();
                    for (; n < activeCount; n++) {
                        Enemy x = actors2[n];
                        if (x.active) {
                            x.posX2 = x.posX2;
                            x.posX = x.posX;
                            // Only actors with flag bit 8 that are still alive (ageTicks -1) take
                            // damage. animBits holds their remaining hit points, and reaching zero
                            // awards 500 and records the death tick.
                            if ((actorFlags[n] & 8) != 0 && x.ageTicks == -1) {
                                int hitIndex = findTarget(x, 3);
                                if (hitIndex != -1) {
                                    Enemy e = actors[hitIndex];
                                    x.animBits -= damageTable[e.kind];
                                    if (x.animBits <= 0) {
                                        score += 500;
                                        x.ageTicks = Game.tickCount;
                                    }
                                }
                            }
                            // velocity[0] of a destroyed actor holds an index into enemies, or -1.
                            // The linked enemy is removed only if its velocity[1] tick is less
                            // than 20 ticks old.
                            if (x.ageTicks != -1) {
                                if (x.velocity[0] != -1) {
                                    Enemy p = enemies[x.velocity[0]];
                                    if (Game.tickCount - p.velocity[1] < 20) {
                                        p.active = false;
                                        enemyCount--;
                                    }
                                }
                                int width = x.getWidth();
                                int age = Game.tickCount - x.ageTicks;
                                // A destroyed actor lives 8 ticks and emits 4 debris offsets per
                                // tick.
                                if (age >= 8 && x.active) {
                                    x.active = false;
                                } else if (Game.tickCount - age >= 3) {
                                    // At age 4 the actor is hidden and the sound plays. Screen
                                    // shake starts for about 9 ticks but is not restarted while
                                    // one is already running.
                                    if (age >= 4 && x.visible) {
                                        x.visible = false;
                                        Game.playSound(2);
                                        if (!bonusActive) {
                                            bonusActive = true;
                                            bonusEndTick = Game.tickCount + 10;
                                            bonusEndTick--;
                                            shakeOffsetX = 0;
                                            shakeOffsetY = 0;
                                        }
                                        int i = 0;
                                        while (i < 4) {
                                            i++;
                                            setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                        }
                                    } else if (age < 8) {
                                        for (int i = 0; i < 4; i++) {
                                            setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < 4; i++) {
                                        setEntityOffsets(x.getX() + randomBelow(width), x.getY() + randomBelow(x.getHeight()));
                                    }
                                }
                            }
                        }
                    }
                    updateSprites();
                    updateEnemies();
                    if (backgroundWidth > 0) {
                        // Scroll positions are fixed point with 8 fractional bits. With no scroll
                        // speed the offset follows Game.scoreCounter at half a pixel per count and
                        // wraps at the image width; for example, width 100 and scoreCounter 300
                        // give -(38400 % 25600) = -12800, which is -50 px.
                        bgScrollX = scrollSpeedX == 0 ? -((Game.scoreCounter << 7) % (backgroundWidth << 8)) : (bgScrollX += scrollSpeedX) % (backgroundWidth << 8);
                        if (foregroundWidth != 0) {
                            // The foreground is only scrolled when its width is nonzero, so the
                            // modulo never divides by zero.
                            bgScrollY2 = scrollSpeedY == 0 ? -((Game.scoreCounter << 7) % (foregroundWidth << 8)) : (bgScrollY2 += scrollSpeedY) % (foregroundWidth << 8);
                        }
                    }
                    player.advanceScript();
                    // The shake offsets are random up to shakeAmplitudes[0] and negated. Clearing
                    // bonusActive allows the next explosion to start a new shake.
                    if (bonusEndTick >= Game.tickCount) {
                        shakeOffsetX = -randomBelow(shakeAmplitudes[0]);
                        shakeOffsetY = -randomBelow(shakeAmplitudes[0]);
                    } else {
                        bonusActive = false;
                    }
                    // The level ends once the player is within half a screen of levelEndX and
                    // every remaining enemy is of kind 17.
                    if (player.posX2 >= levelEndX - (Game.screenWidth >> 1)) {
                        if (enemyCount != 0) {
                            int remaining = 0;
                            for (int i = 0; i < 25; ++i) {
                                if (enemies[i].active && enemies[i].kind == 17) {
                                    ++remaining;
                                }
                            }
                            if (enemyCount == remaining) {
                                startGame();
                            }
                        } else {
                            startGame();
                        }
                    }
                    frameUpdated = true;
                    // subState counts down by one per gameplay tick and stops at zero.
                    if (0 != Game.subState) {
                        Game.subState--;
                    }
                    // On the frame a wave was cleared, checkpoint returns to -1 so the clear is
                    // handled only once.
                    if (checkpoint == -2) {
                        checkpoint = -1;
                        return;
                    }
                    break;
                }
                case 2:
                case 5: {
                    updateState();
                    return;
                }
                case 4:
                case 9: {
                    updateEnemies2();
                    updateProjectiles();
                    updateSprites();
                    updateEnemies();
                    player.advanceScript();
                    // Both states hold here until the timer runs out.
                    if (Game.timers[3] != 0) break;
                    // State 9 drops the background and continues in state 2.
                    if (gameState == 9) {
                        Game.timers[6] = 0;
                        backgroundWidth = 0;
                        backgroundSprite = null;
                        gameState = 2;
                        return;
                    }
                    if (gameState != 4) break;
                    // State 4 keeps the score. With no lives left the level is finished; otherwise
                    // the game returns to the menu and the level is rebuilt.
                    finalScore = score;
                    if (Game.lives == 0) {
                        Game.finishLevel();
                        break;
                    }
                    Game.quitToMenu();
                    initLevel();
                    return;
                }
                default:
                    break;
            }
            return;
        }
        catch (Throwable arg) {
            return;
        }
    }

}
