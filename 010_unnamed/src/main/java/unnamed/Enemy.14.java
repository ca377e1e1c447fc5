package unnamed;

public final class Enemy implements Runnable
{

    /**
     * volatile so that a change made on another thread is seen by the update loop.
     */
    public volatile boolean active;

    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer REQ_REGISTER_USER;
    private static final Integer INT_EIGHT;
    public static final byte animA[];
    public static final byte damageTable[];
    public static final int colorTable[];
    public static final int intTableH2[];
    public static final int colorTable2[];
    public static final int frameIndexC[];
    public static final byte bodyFrames[];
    public static final int collisionScratch[];
    public static final byte specialFrames[];
    public static final int colorTable4[];
    public static final int frameIndexE[];
    public static final byte muzzleOffsetX[];
    public static final byte attackFrames[];
    public static final byte fallFrames[];
    public static final int flagTable[];
    public static final byte aimFrames[];
    public static final byte shootFrames[];
    public static final int angleTable[];
    public static final byte triggeredFrames[];
    public static final int frameOffsetsI[];
    public static final byte moveFrames[];
    public static final byte chargeFrames[];
    public static final byte chargeWindupFrames[];
    public static final byte standFrames[];
    public static final byte armedFrames[];
    public static final byte throwFrames[];
    public static final int anchorYTable[];
    public static final byte altWalkFrames[];
    public static final int ascentTable[];
    public static final byte offsetYTable[];
    public static final byte idleFrames[];
    public static final byte walkFrames[];
    public static final int attackRange;
    public static final int bonusTimer;
    public static final int BASE_Y;
    public static final int baseStep;
    public static final int liftSpeed;
    private static short lastKey;
    private static Enemy actors[];
    private static byte actorTypes[];
    private static int shotOriginX;
    private static int lastTick;
    private static int groundLevel2;
    public static Enemy player;
    public static Enemy enemies[];
    public boolean facingLeft;
    public int accum[];
    public int collisionFlags[];
    public boolean onGround;
    public int targetIndex;
    public int velocity[];
    public int frameIndex;
    public byte animFrames[];
    public boolean hasGravity;
    public int posX;
    public int posX2;
    public boolean frozen;
    public int state;
    public int kind;
    public int burstCount;
    public int anchorY2;
    public int animStep;
    public int attackRange2;
    public int spriteId;
    public int idleTicks;
    public int delay;

    /**
     * Per-tick update of the 25 enemy slots. The first pass culls actors that have scrolled off
     * the left edge. The second pass applies gravity and the idle timeout, then runs the behaviour
     * for each kind.
     */
    private static void updateEnemies2()
    {
        // Any exception thrown while updating silently ends the whole pass for this tick, so the
        // slots not yet reached are not updated until the next call.
        try
        {
            // This pass only releases slots, and it releases by index, so counting down from 24 to
            // 0 visits every slot exactly once.
            for(int i = 25; i-- != 0; )
            {
                Enemy enemy = enemies[i];
                // Kinds 23, 25 and 26 are never culled here and never time out below. They are
                // driven only by updateEnemy2.
                if(enemy != null && enemy.active && !enemy.frozen && enemy.kind != 26 && enemy.kind != 25 && enemy.kind != 23)
                {
                    int width = 48;
                    if(enemy.facingLeft)
                        width = 0;

                    // Culls by world x against the left edge, with a margin of 48 when facing
                    // right and 0 when facing left. For example, with scoreCounter 200 and
                    // currentByte() 32, a right-facing actor is released once posX2 drops below
                    // 120.
                    if (enemy.posX2 < GameCanvas.scoreCounter - (width + enemy.currentByte()))
                    {
                        releaseSlot(i);
                    }
                }
            }

            for(int i = 0; i < 25; i++)
            {
                Enemy actor = enemies[i];
                if(actor != null && actor.active && !actor.frozen )
                {
                    if(actor.hasGravity)
                    {
                        boolean landed = false;
                        int limit = groundOffset(actor);
                        // groundOffset returns -1 when nothing is under the actor. Any other value
                        // lifts the actor out of the ground by its absolute size. Otherwise the
                        // actor falls by frameTicks this tick.
                        if(limit != -1)
                        {
                            landed = true;
                            actor.setY(actor.getY() - Math.abs(limit));
                        } else
                        {
                            actor.setY(actor.getY() + GameCanvas.frameTicks);
                        }
                        actor.onGround = landed;
                        // posX is the vertical coordinate: it is offset by viewY for drawing and
                        // clamped to groundLevel2 as the floor. Reaching the floor counts as being
                        // on the ground even when groundOffset found nothing.
                        if(actor.posX >= groundLevel2)
                        {
                            actor.posX = groundLevel2;
                            actor.onGround = true;
                        }
                    }
                    if(actor.kind != 26 && actor.kind != 25 && actor.kind != 23)
                    {
                        actor.idleTicks++;
                        // An actor that nothing has reset for more than 80 updates is released.
                        // The behaviours below reset idleTicks to 0 while the actor is on screen
                        // or busy.
                        if(actor.idleTicks > 80)
                        {
                            releaseSlot(i);
                            break;
                        }
                    }
                    switch(actor.kind)
                    {
                    case 6: // '\006'
                        updateEnemy(i);
                        break;

                    case 7: // '\007'
                        updateEnemy(i);
                        break;

                    case 25: // '\031'
                        updateEnemy2(i);
                        break;

                    case 26: // '\032'
                        updateEnemy2(i);
                        break;

                    case 23: // '\027'
                        updateEnemy2(i);
                        break;

                    case 10: // '\n'
                        Enemy unit = enemies[i];
                        // velocity[0] == -1 marks a live unit. Any other value is a death
                        // countdown: each tick it rises by one and drops debris at a random point
                        // inside the sprite, and the slot is released once it reaches 10.
                        if(unit.velocity[0] != -1)
                        {
                            unit.velocity[0]++;
                            int width10 = unit.getWidth();
                            spawnBullet(0, (unit.getX() + randomBelow(width10)) - (width10 >> 1), unit.getY() - randomBelow(unit.getHeight()), false);
                            if(unit.velocity[0] >= 10)
                            {
                                releaseSlot(i);
                                // This break leaves the kind switch, so a released unit skips the
                                // aiming code below.
                                break;
                            }
                        } else
                        {
                            int target = findTarget(unit, 1);
                            if(target != -1)
                            {
                                Enemy attacker = actors[target];
                                adjustHealth(i, damageTable[attacker.kind]);
                            }
                        }
                        if(unit.getX() > 16)
                            unit.idleTicks = 0;
                        // After anchorY2 has passed, there is a 15% chance each tick to queue a
                        // shot. The shot fires only once the turn above has finished.
                        if(GameCanvas.tickCount > unit.anchorY2 && randomBelow(100) < 15)
                        {
                            unit.state = 7;
                            unit.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                        }
                        int shotOffsetX = 15;
                        int aimed = 0;
                        if(unit.posX2 >= player.posX2)
                        {
                            shotOffsetX = -15;
                            // animFrames[1] swings by 2 toward 1 (player on the left) or 5 (player
                            // on the right). The unit only counts as aimed once it is clamped at
                            // the end. From 5, turning left takes 5, then 3, then 1 (aimed), three
                            // ticks in all.
                            if(unit.animFrames[1] > 1)
                            {
                                unit.animFrames[1] -= 2;
                            } else
                            {
                                unit.animFrames[1] = 1;
                                aimed = 1;
                            }
                        } else
                        if(unit.animFrames[1] < 5)
                        {
                            unit.animFrames[1] += 2;
                        } else
                        {
                            unit.animFrames[1] = 5;
                            aimed = 1;
                        }
                        switch(unit.state)
                        {
                        case 7: // '\007'
                            if(aimed != 0)
                            {
                                // collisionScratch is a shared static buffer. computeDirection
                                // overwrites [0], [1] and [2], so they are read right away, before
                                // any other call that writes it.
                                computeDirection(collisionScratch, unit.posX2 + shotOffsetX, unit.posX - 66, player.posX2, player.posX);
                                // spawnEffect takes screen coordinates, so the world position has
                                // scoreCounter and viewY subtracted. The shot starts 15 to the
                                // side and 66 above posX.
                                spawnEffect(25, (unit.posX2 - GameCanvas.scoreCounter) + shotOffsetX, (unit.posX - GameCanvas.viewY) - 66, collisionScratch[0], collisionScratch[1], false);
                                unit.state = 0;
                                unit.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                            }
                            break;
                        }
                        break;

                    case 17: // '\021'
                        Enemy unit9 = enemies[i];
                        unit9.advanceScript();
                        unit9.idleTicks = 0;
                        switch(unit9.state)
                        {
                        case 1: // '\001'
                            // The checks in this code pair targetIndex with the id last passed to
                            // setFrame, with -1 tested as "none". Here, once the initial animation
                            // is done, the unit switches to the looping armed frames.
                            if(unit9.targetIndex == -1)
                            {
                                unit9.setFrame(2, armedFrames, armedFrames.length, true);
                                unit9.state = 2;
                            }
                            break;

                        case 2: // '\002'
                            // Triggers only on contact with the player. Then spawnSprite is called
                            // with spriteId and the unit plays its triggered frames.
                            if(findOverlap(unit9, player) != -1)
                            {
                                spawnSprite(unit9.spriteId, 0, unit9.getX(), unit9.getY());
                                unit9.setFrame(3, triggeredFrames, triggeredFrames.length, true);
                                unit9.state = 3;
                            }
                            break;

                        case 3: // '\003'
                            // A triggered unit slides left by 4 each tick and applies its own
                            // gravity and floor clamp, as in the general gravity step.
                            unit9.posX2 -= 4;
                            int limit3 = groundOffset(unit9);
                            int newY3 = 0;
                            if(limit3 != -1)
                            {
                                newY3 = unit9.getY() - Math.abs(limit3);
                            } else
                            {
                                newY3 = unit9.getY() + GameCanvas.frameTicks;
                            }
                            unit9.setY(newY3);
                            if(unit9.posX >= groundLevel2)
                               unit9.posX =  groundLevel2;
                            break;
                       }

                    break;

                    case 14: // '\016'
                        Enemy unit10 = enemies[i];
                        if(unit10.velocity[0] == -1)
                        {
                            int target2 = findTarget(unit10, 1);
                            if(target2 != -1)
                            {
                                Enemy unit10a = actors[target2];
                                adjustHealth(i, damageTable[unit10a.kind]);
                            }
                            if(GameCanvas.tickCount > unit10.anchorY2)
                            {
                                // Within 16 of either screen edge the unit walks back inward.
                                // Otherwise there is a 35% chance to start the shoot animation.
                                // None of this happens before anchorY2.
                                if(unit10.getX() > GameCanvas.screenWidth - 16)
                                {
                                    unit10.state = 1;
                                    boolean loopMove = true;
                                    unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    unit10.setFrame(1, moveFrames, moveFrames.length, loopMove);
                                } else
                                if(unit10.getX() < 16)
                                {
                                    unit10.state = 2;
                                    boolean loopMoveRight = true;
                                    unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    unit10.facingLeft = true;
                                    unit10.setFrame(1, moveFrames, moveFrames.length, loopMoveRight);
                                } else
                                {
                                    unit10.idleTicks = 0;
                                    if(randomBelow(100) < 35)
                                    {
                                        boolean loopShot = false;
                                        unit10.state = 7;
                                        unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                        unit10.setFrame(2, shootFrames, shootFrames.length, loopShot);
                                    }
                                }
                            }
                            switch(unit10.state)
                            {
                            case 1: // '\001'
                                // When moveSprite reports it could not move, the unit drops back
                                // to standing, and anchorY2 = tickCount lets it re-decide on the
                                // next tick.
                                if(!moveSprite(i, true, true, 2))
                                {
                                    unit10.state = 0;
                                    unit10.anchorY2 = GameCanvas.tickCount;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                }
                                break;

                            case 2: // '\002'
                                if(!moveSprite(i, false, true, 2))
                                {
                                    unit10.state = 0;
                                    unit10.anchorY2 = GameCanvas.tickCount;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                } else
                                {
                                    unit10.idleTicks = 0;
                                }
                                break;

                            case 7: // '\007'
                                if(unit10.targetIndex != -1)
                                {
                                    // Fires on step 2 of the shoot animation. The direction index
                                    // from computeDirection selects the ascentTable/anchorYTable
                                    // pair, and the spawn point is 34 to the side and 17 above
                                    // posX.
                                    if(unit10.animStep == 2)
                                    {
                                        computeDirection(collisionScratch, unit10.posX2, unit10.posX, player.posX2, player.posX);
                                        int origX16 = unit10.posX2 - GameCanvas.scoreCounter;
                                        int origY16 = unit10.posX - GameCanvas.viewY - 17;
                                        int dir16 = collisionScratch[2];
                                        int siny16 = -ascentTable[dir16];
                                        int cosy16 = anchorYTable[dir16];
                                        int spawnX16 = 0;
                                        int spawnY16 = 0;
                                        if(unit10.facingLeft)
                                        {
                                            spawnX16 = origX16 - 34;
                                            spawnY16 = origY16;
                                        } else
                                        {
                                            spawnX16 = origX16 + 34;
                                            spawnY16 = origY16;
                                            // Facing right flips the sign of the first velocity
                                            // component, mirroring the shot.
                                            siny16 = -siny16;
                                        }
                                        spawnEffect(14, spawnX16, spawnY16, siny16, cosy16, false);
                                        unit10.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                                    }
                                    // This break only leaves the inner switch, so advanceScript
                                    // below still runs.
                                    break;
                                } else
                                {
                                    unit10.state = 0;
                                    unit10.setFrame(0, standFrames, standFrames.length, true);
                                }
                                break;
                            }
                            unit10.advanceScript();
                        } else
                        {
                            // Same death countdown as kind 10: released when velocity[0] reaches
                            // 10.
                            unit10.velocity[0]++;
                            if(unit10.velocity[0] >= 10)
                            {
                                releaseSlot(i);
                            } else
                            {
                                unit10.advanceScript();
                            }
                        }
                        break;

                    case 16: // '\020'
                        Enemy unit11 = enemies[i];
                        unit11.idleTicks = 0;
                        // States 2 and 3 are the wreck states, so in those states hits from
                        // findTarget are no longer applied.
                        if(unit11.state != 2 && unit11.state != 3)
                        {
                            int target3 = findTarget(unit11, 1);
                            if(target3 != -1)
                            {
                                Enemy attacker3 = actors[target3];
                                adjustHealth(i, damageTable[attacker3.kind]);
                            }
                        }
                        unit11.advanceScript();
                        switch(unit11.state)
                        {
                        case 1: // '\001'
                            // Hovering unit: it fires toward the player whenever anchorY2 is
                            // reached, then picks a new hover offset. Between shots it steers
                            // toward the player's position plus that offset.
                            if(GameCanvas.tickCount >= unit11.anchorY2)
                            {
                                computeDirection(collisionScratch, unit11.posX2, unit11.posX, player.posX2, player.posX);
                                // The direction from computeDirection is scaled by bonusTimer on x
                                // and BASE_Y on y to give the shot speed.
                                spawnEffect(13, unit11.getX(), unit11.getY(), collisionScratch[0] * bonusTimer, collisionScratch[1] * BASE_Y, false);
                                // The hover offset is stored in collisionFlags: x is up to
                                // randomBelow(60) to either side, and y is about 100 above the
                                // player, varied by randomBelow(20). The sign of each variation
                                // follows the parity of tickCount.
                                unit11.collisionFlags[0] = randomBelow(60) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1);
                                unit11.collisionFlags[1] = -(100 + randomBelow(20) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1));
                                // The next shot comes about 40 ticks later.
                                unit11.anchorY2 = GameCanvas.tickCount + 40 + randomBelow(1);
                            } else
                            {
                                moveUnit(unit11, player.posX2 + unit11.collisionFlags[0], player.posX + unit11.collisionFlags[1], true, true, false);
                            }
                            break;

                        case 2: // '\002'
                            int width15 = unit11.getWidth();
                            spawnBullet(0, (unit11.getX() + randomBelow(width15)) - (width15 >> 1), unit11.getY() - randomBelow(unit11.getHeight()), false);
                            // Falling wreck: drops debris each tick until groundOffset finds
                            // ground, then moves to state 3.
                            int limit15 = groundOffset(unit11);
                            if(limit15 > -1)
                            {
                                unit11.onGround = true;
                                unit11.setY(unit11.getY() + limit15);
                                unit11.state = 3;
                                unit11.delay = 0;
                            }
                            break;

                        case 3: // '\003'
                            unit11.delay++;
                            int width16 = unit11.getWidth();
                            spawnBullet(0, (unit11.getX() + randomBelow(width16)) - (width16 >> 1), unit11.getY() - randomBelow(unit11.getHeight()), false);
                            // After landing, debris keeps coming for 5 more ticks before the slot
                            // is released.
                            if(unit11.delay >= 5)
                                releaseSlot(i);
                            break;

                        case 0: // '\0'
                            unit11.delay++;
                            int limit16 = groundOffset(unit11);
                            // Entry state: leaves after 10 ticks or on touching ground. If it
                            // leaves on the delay alone, limit16 is -1 and y moves by -1.
                            if(unit11.delay >= 10 || limit16 > -1)
                            {
                                unit11.setY(unit11.getY() + limit16);
                                unit11.state = 1;
                                unit11.collisionFlags[0] = randomBelow(40) * (GameCanvas.tickCount % 2 == 0 ? 1 : -1);
                                unit11.collisionFlags[1] = -(100 + randomBelow(20) * (GameCanvas.tickCount % 2 != 0 ? -1 : 1));
                            }
                            break;
                        }
                       break;

                    case 15: // '\017'
                    case 5: // '\005'
                        Enemy unit2 = enemies[i];
                        unit2.idleTicks = 0;
                        // hasGravity marks a shot-down flyer. It drops debris and is released when
                        // it hits the floor or lands.
                        if(unit2.hasGravity)
                        {
                            int width2 = unit2.getWidth();
                            spawnBullet(0, (unit2.getX() + randomBelow(width2)) - (width2 >> 1), unit2.getY() - randomBelow(unit2.getHeight()), false);
                            if(unit2.posX >= groundLevel2 || unit2.onGround)
                            {
                                releaseSlot(i);
                                // This break leaves the kind switch, so the released slot is not
                                // animated or moved further.
                                break;
                            }
                        } else
                        {
                            int target = findTarget(unit2, 1);
                            if(target != -1)
                            {
                                Enemy enemy2 = actors[target];
                                adjustHealth(i, damageTable[enemy2.kind]);
                            }
                        }
                        // Kind 15 fires an aimed shot that inherits this flyer's velocity. Kind 5
                        // drops effect 19 straight down (0, 1) instead.
                        if(GameCanvas.tickCount > unit2.anchorY2 && !unit2.hasGravity)
                            if(unit2.kind != 5)
                            {
                                computeDirection(collisionScratch, unit2.posX2, unit2.posX, player.posX2, player.posX);
                                int shot = spawnEffect(15, unit2.posX2 - GameCanvas.scoreCounter, unit2.posX - GameCanvas.viewY, collisionScratch[0], collisionScratch[1], false);
                                if(shot != -1)
                                {
                                    actors[shot].velocity[0] = unit2.velocity[0];
                                    actors[shot].velocity[1] = unit2.velocity[1];
                                    // accum[0] of the new shot depends on whether the x direction
                                    // from computeDirection is -1.
                                    actors[shot].accum[0] = collisionScratch[0] != -1 ? shotOriginX : -GameCanvas.scoreCounter - actors[shot].getWidth();
                                    unit2.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                                }
                            } else
                            {
                                spawnEffect(19, unit2.posX2 - GameCanvas.scoreCounter, unit2.posX - GameCanvas.viewY, 0, 1, false);
                                unit2.burstCount++;
                                // Kind 5 drops in bursts of three. Only after the third drop
                                // (burstCount back to 0) is the next burst delayed.
                                unit2.burstCount %= 3;
                                if(unit2.burstCount == 0)
                                    unit2.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 10;
                            }
                        if(unit2.kind == 5)
                        {
                            unit2.animFrames[1]++;
                            // Kind 5 cycles animFrames[1] through 0..4: on reaching 5, 5 % 1
                            // resets it to 0. Other kinds step by 2 modulo 16, e.g. 14 wraps to 0.
                            if(unit2.animFrames[1] == 5)
                                unit2.animFrames[1] %= 1;
                        } else
                        {
                            unit2.animFrames[1] += 2;
                            unit2.animFrames[1] %= 16;
                        }
                        switch(unit2.state)
                        {
                        case 1: // '\001'
                            moveUnit(unit2, GameCanvas.scoreCounter, 0, true, false, false);
                            int distance1 = Math.abs(unit2.posX2 - player.posX2);
                            if(distance1 > 80)
                                distance1 = 80;
                            // The y target is 96 minus the horizontal distance to the player, with
                            // the distance capped at 80, so it ranges from 16 to 96. For example,
                            // a distance of 30 gives 66. The * 16 / 16 leaves the value unchanged.
                            moveUnit(unit2, 0, ((96 - distance1) * 16) / 16, false, true, false);
                            // Past the left screen edge, kind 5 turns back toward the right edge.
                            // Kind 15 is released instead, and the continue skips the facing
                            // update.
                            if(unit2.posX2 < GameCanvas.scoreCounter)
                                if(unit2.kind == 5)
                                    unit2.state = 2;
                                else
                                {
                                    releaseSlot(i);
                                    continue;
                                }
                            break;

                        case 2: // '\002'
                            moveUnit(unit2, GameCanvas.scoreCounter + GameCanvas.screenWidth, 0, true, false, false);
                            int distance2 = Math.abs(unit2.posX2 - player.posX2);
                            if(distance2 > 80)
                                distance2 = 80;
                            moveUnit(unit2, 0, ((96 - distance2) * 16) / 16, false, true, false);
                            if(unit2.posX2 >= GameCanvas.scoreCounter + GameCanvas.screenWidth)
                                unit2.state = 1;
                            break;
                        }
                        // Facing follows the sign of the horizontal velocity: negative means left.
                        unit2.facingLeft = unit2.velocity[0] < 0;
                       break;

                    case 0: // '\0'
                        Enemy unit3 = enemies[i];
                        if(unit3.targetIndex != 2)
                        {
                            int target = findTarget(unit3, 1);
                            if(target != -1)
                            {
                                Enemy enemy = actors[target];
                                adjustHealth(i, damageTable[enemy.kind]);
                            }
                        }
                        // While the animation with id 2 is playing, or while delay is 1, no
                        // decisions are made. Only the script handling at the end of this case
                        // runs.
                        if(unit3.targetIndex != 2 && unit3.delay != 1)
                        {
                            // behaviour flags are packed into the bits of attackRange2
                            boolean shooter;
                            if((unit3.attackRange2 & 1) == 1)
                                shooter = true;
                            else
                                shooter = false;
                            boolean brawler;
                            if((unit3.attackRange2 & 2) != 2)
                                brawler = false;
                            else
                                brawler = true;
                            boolean thrower;
                            if((unit3.attackRange2 & 4) != 4)
                                thrower = false;
                            else
                                thrower = true;
                            boolean heavy;
                            if((unit3.attackRange2 & 8) != 8)
                                heavy = false;
                            else
                                heavy = true;
                            boolean gunner;
                            if((unit3.attackRange2 & 0x10) != 16)
                                gunner = false;
                            else
                                gunner = true;
                            boolean altThrow;
                            if((unit3.attackRange2 & 0x20) == 32)
                                altThrow = true;
                            else
                                altThrow = false;
                            // The alternate throw implies thrower, and a shooter is always heavy.
                            // Heavy units never start a charge and use altWalkFrames for the melee
                            // strike.
                            if(altThrow)
                                thrower = true;
                            if(shooter)
                                heavy = true;
                            int typeIndex = flagsToType(unit3.attackRange2);
                            int screenX = unit3.getX();
                            // At either screen edge the unit is forced to walk back inward. With
                            // anchorY2 two ticks ahead, no new decision overrides that right away.
                            if(screenX > GameCanvas.screenWidth - unit3.currentByte())
                            {
                                unit3.state = 1;
                                unit3.anchorY2 = GameCanvas.tickCount + 2;
                            }
                            if(screenX < unit3.currentByte())
                            {
                                unit3.state = 2;
                                unit3.anchorY2 = GameCanvas.tickCount + 2;
                            }
                            // idleTicks is reset only while the unit is more than 16 inside both
                            // screen edges, so a unit left near an edge can time out.
                            if(screenX > 16 && screenX < GameCanvas.screenWidth - 16)
                                unit3.idleTicks = 0;
                            if(GameCanvas.tickCount > unit3.anchorY2)
                            {
                                // When anchorY2 has passed, one behaviour is picked, checked in
                                // this order of priority: gunner, thrower, shooter, brawler.
                                if(gunner)
                                {
                                    unit3.targetIndex = -1;
                                    unit3.setFrame(9, idleFrames, -typeIndex, true);
                                    unit3.state = 0;
                                    updateFacing(i);
                                    // 25% chance to fire toward the player, using the direction
                                    // from the player-relative vector.
                                    if(randomBelow(100) < 25)
                                    {
                                        unit3.state = 10;
                                        computeDirection(collisionScratch, 0, 0, player.posX2 - unit3.posX2, player.posX - unit3.posX);
                                        int dir3 = collisionScratch[2];
                                        unit3.setFrame(15, aimFrames, -dir3, false);
                                        unit3.anchorY2 = GameCanvas.tickCount + 3;
                                        int spawnX3 = unit3.getX() - muzzleOffsetX[dir3];
                                        int spawnY3 = unit3.getY() - offsetYTable[dir3];
                                        int siny3 = -ascentTable[dir3];
                                        int cosy3 = anchorYTable[dir3];
                                        // The muzzle offset is first subtracted, then added twice
                                        // when facing right. For example, an offset of 10 gives x
                                        // - 10 facing left and x + 10 facing right.
                                        if(!unit3.facingLeft)
                                        {
                                            siny3 = -siny3;
                                            spawnX3 += muzzleOffsetX[dir3] << 1;
                                        }
                                        spawnEffect(12, spawnX3, spawnY3, siny3, cosy3, false);
                                    }
                                } else
                                if(thrower)
                                {
                                    unit3.targetIndex = -1;
                                    unit3.frameIndex = 3;
                                    unit3.state = 0;
                                    updateFacing(i);
                                    int roll = randomBelow(100);
                                    // Under 35 walks in a random direction, 35 to 54 starts a
                                    // throw, and 55 or more idles.
                                    if(roll >= 35)
                                    {
                                        if(roll < 55)
                                        {
                                            unit3.state = 6;
                                            unit3.setFrame(5, throwFrames, throwFrames.length, false);
                                            unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 15;
                                        } else
                                        {
                                            unit3.state = 0;
                                            unit3.targetIndex = -1;
                                            unit3.setFrame(9, idleFrames, -typeIndex, true);
                                            // anchorY2 is set to 5 outright rather than offset
                                            // from tickCount, so once tickCount has passed 5 the
                                            // next decision comes on the following tick.
                                            unit3.anchorY2 = 5;
                                        }
                                    } else
                                    if(randomBelow(100) >= 50)
                                    {
                                        unit3.state = 2;
                                        unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    } else
                                    {
                                        unit3.state = 1;
                                        unit3.anchorY2 = GameCanvas.tickCount + randomBelow(10) + 2;
                                    }
                                } else
                                if(shooter)
                                {
                                    if(randomBelow(100) < 50)
                                        unit3.state = 7;
                                    else
                                        unit3.state = 8;
                                    if(unit3.state != 7)
                                    {
                                        // The shoot animations start only when readyToAct allows
                                        // it. The state is set either way.
                                        if(readyToAct(i))
                                            unit3.setFrame(7, specialFrames, specialFrames.length, false);
                                    } else
                                    if(readyToAct(i))
                                    {
                                        unit3.setFrame(6, bodyFrames, bodyFrames.length, false);
                                    }
                                    unit3.anchorY2 = GameCanvas.tickCount + randomBelow(20);
                                } else
                                if(brawler)
                                {
                                    int distX = Math.abs(player.posX2 - unit3.posX2);
                                    int distY = Math.abs(player.posX - unit3.posX);
                                    // Within 32 on both axes the unit goes to melee. Within 80 on
                                    // x and 32 on y it charges, unless heavy.
                                    if(distX < 32 && distY < 32)
                                    {
                                        unit3.state = 3;
                                        unit3.anchorY2 = GameCanvas.tickCount + 5;
                                    } else
                                    if(distX < 80 && distY < 32 && !heavy)
                                    {
                                        int gunType = randomBelow(100);
                                        if(gunType >= 30)
                                        {
                                            unit3.state = 4;
                                            unit3.setFrame(3, chargeWindupFrames, chargeWindupFrames.length, false);
                                            // Adding 999 effectively stops new decisions. Charges
                                            // and melee end through the edge checks, a failed
                                            // move, or a gap over 80, which sets anchorY2 =
                                            // tickCount.
                                            unit3.anchorY2 = GameCanvas.tickCount + 999;
                                        } else
                                        {
                                            unit3.state = 5;
                                            unit3.anchorY2 = GameCanvas.tickCount + 999;
                                        }
                                    } else
                                    {
                                        switch(randomBelow(3))
                                        {
                                        case 0: // '\0'
                                            unit3.state = 1;
                                            break;

                                        case 1: // '\001'
                                            unit3.state = 2;
                                            break;

                                        case 2: // '\002'
                                            unit3.targetIndex = -1;
                                            unit3.setFrame(9, idleFrames, -typeIndex, true);
                                            unit3.state = 0;
                                            break;
                                        }
                                        // Called after a walk or idle pick so the new path differs
                                        // from the last one.
                                        randomizeEntityY(i);
                                    }
                                }
                            }
                            // While the windup animation (id 3) plays, state logic is skipped.
                            // advanceScript then runs twice this tick, once here and once after,
                            // so the windup plays at double speed.
                            if(unit3.targetIndex != 3)
                            {
                                switch(unit3.state)
                                {
                                case 0: // '\0'
                                    unit3.targetIndex = -1;
                                    unit3.setFrame(9, idleFrames, -typeIndex, true);
                                    unit3.state = 0;
                                    break;

                                case 1: // '\001'
                                    if(!moveSprite(i, true, false, 3))
                                    {
                                        unit3.state = 2;
                                        randomizeEntityY(i);
                                    } else
                                    {
                                        unit3.setFrame(0, walkFrames, -typeIndex, true);
                                    }
                                    break;

                                case 2: // '\002'
                                    if(!moveSprite(i, false, false, 3))
                                    {
                                        // More than half a body width off the left edge, the unit
                                        // moves up (smaller posX) 16 at a time until hasFooting
                                        // reports footing, then walks on.
                                        if(screenX < -(unit3.currentByte() >> 1))
                                        {
                                            boolean footing;
                                            for(footing = false; !footing; footing = hasFooting(unit3, false))
                                                unit3.posX -= 16;

                                            if(footing)
                                            {
                                                moveSprite(i, false, false, 3);
                                            } else
                                            {
                                                unit3.setFrame(2, fallFrames, -typeIndex, false);
                                            }
                                        } else
                                        {
                                            unit3.state = 1;
                                            randomizeEntityY(i);
                                        }
                                    } else
                                    {
                                        unit3.setFrame(0, walkFrames, -typeIndex, true);
                                    }
                                    break;

                                case 3: // '\003'
                                case 5: // '\005'
                                    // The gap is measured between horizontal centres, using
                                    // currentByte() / 2 of each actor.
                                    int gap = Math.abs(unit3.posX2 + unit3.currentByte() / 2 - (player.posX2 + player.currentByte() / 2));
                                    if(gap < 32)
                                    {
                                        if(randomBelow(100) < 20)
                                        {
                                            unit3.state = 3;
                                            // The strike has a 20% chance each tick while in
                                            // range. It holds decisions for the length of
                                            // attackFrames plus 2 ticks.
                                            unit3.anchorY2 = GameCanvas.tickCount + attackFrames.length + 2;
                                            if(heavy)
                                                unit3.setFrame(1, altWalkFrames, altWalkFrames.length, false);
                                            else
                                                unit3.setFrame(1, attackFrames, attackFrames.length, false);
                                            if(unit3.posX2 > player.posX2)
                                                unit3.facingLeft = true;
                                            else
                                            if(unit3.posX2 < player.posX2)
                                                unit3.facingLeft = false;
                                        }
                                        // The hit lands only on step 5 of animation 1 while
                                        // overlapping the player.
                                        if(unit3.targetIndex == 1 && unit3.animStep == 5 && findOverlap(unit3, player) != -1)
                                            tickTimer(10);
                                    } else
                                    if(unit3.posX2 + unit3.currentByte() / 2 >= player.posX2 + player.currentByte() / 2)
                                    {
                                        if(moveSprite(i, true, false, 3))
                                            unit3.setFrame(0, walkFrames, -typeIndex, true);
                                        else
                                        {
                                            unit3.state = 2;
                                            randomizeEntityY(i);
                                        }
                                    } else
                                    {
                                        if(moveSprite(i, false, false, 3))
                                            unit3.setFrame(0, walkFrames, -typeIndex, true);
                                        else
                                        {
                                            unit3.state = 1;
                                            randomizeEntityY(i);
                                        }
                                    }
                                    // Once the player is more than 80 away, the next tick
                                    // re-decides.
                                    if(gap > 80)
                                        unit3.anchorY2 = GameCanvas.tickCount;
                                    break;

                                case 4: // '\004'
                                    if(unit3.posX2 >= player.posX2)
                                    {
                                        if(moveSprite(i, false, false, 4))
                                        {
                                            unit3.setFrame(4, chargeFrames, chargeFrames.length, true);
                                        } else
                                        {
                                            unit3.state = 2;
                                            randomizeEntityY(i);
                                        }
                                    } else
                                    if(moveSprite(i, true, false, 4))
                                    {
                                        unit3.setFrame(4, chargeFrames, chargeFrames.length, true);
                                    } else
                                    {
                                        unit3.state = 2;
                                        randomizeEntityY(i);
                                    }
                                    break;

                                case 6: // '\006'
                                    if(unit3.targetIndex == 5 && unit3.animStep == 4)
                                    {
                                        int throwY = unit3.getY() - unit3.getHeight() / 2;
                                        int speed = 0;
                                        // The throw uses baseStep within 80 of the player's centre
                                        // and twice that further out. For example, a baseStep of 9
                                        // gives throwVelX 3 or 6, and a liftSpeed of 8 gives
                                        // throwVelY -14.
                                        speed = Math.abs((unit3.posX2 + unit3.getWidth() / 2) - (player.posX2 + player.getWidth() / 2)) <= 80 ? baseStep : baseStep * 2;
                                        int throwVelX = speed / 3;
                                        int throwVelY = -(liftSpeed * 7) / 4;
                                        int throwX = 0;
                                        // The release point is two thirds of the width in when
                                        // facing right and one third when facing left, where x
                                        // velocity is negated. For example, a width of 30 gives
                                        // +20 or +10.
                                        if(!unit3.facingLeft)
                                        {
                                            throwX = unit3.getX() + (unit3.getWidth() * 2) / 3;
                                        } else
                                        {
                                            throwX = unit3.getX() + unit3.getWidth() / 3;
                                            throwVelX = -throwVelX;
                                        }
                                        if(!altThrow)
                                            spawnEffect(9, throwX, throwY, throwVelX, throwVelY, false);
                                        else
                                            spawnEffect(20, throwX, throwY, throwVelX, throwVelY, false);
                                    }
                                    break;

                                case 7: // '\007'
                                    if(unit3.targetIndex == -1)
                                    {
                                        updateFacing(i);
                                        unit3.frameIndex = 16;
                                    } else
                                    if(unit3.targetIndex == 6 && unit3.animStep == 1)
                                    {
                                        int shotX = unit3.getX() - 10;
                                        int shotY = unit3.getY() - 30;
                                        int shotVelX = -attackRange;
                                        if(!unit3.facingLeft)
                                        {
                                            shotX += 20;
                                            shotVelX = attackRange;
                                        }
                                        spawnEffect(10, shotX, shotY, shotVelX, 0, false);
                                    }
                                    break;

                                case 8: // '\b'
                                    if(unit3.targetIndex == -1)
                                    {
                                        updateFacing(i);
                                        unit3.frameIndex = 19;
                                    }
                                    break;
                                }
                            } else
                            {
                                unit3.advanceScript();
                            }
                            unit3.advanceScript();
                        }
                        if(unit3.targetIndex != 2)
                        {
                            // Animation 8 plays to its end, then the slot is released.
                            if(unit3.targetIndex == 8)
                            {
                                unit3.advanceScript();
                                if(unit3.targetIndex == -1)
                                    releaseSlot(i);
                            }
                        } else
                        {
                            // During animation 2 the unit never times out. It is released as soon
                            // as the animation ends.
                            unit3.idleTicks = 0;
                            unit3.advanceScript();
                            if(unit3.targetIndex == -1)
                                releaseSlot(i);
                        }
                       break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 11: // '\013'
                    case 12: // '\f'
                    case 13: // '\r'
                    case 18: // '\022'
                    case 19: // '\023'
                    case 20: // '\024'
                    case 21: // '\025'
                    case 22: // '\026'
                    case 24: // '\030'
                    // Kinds without a behaviour here never time out, because their idleTicks is
                    // reset on every update.
                    default:
                        actor.idleTicks = 0;
                        break;
                    }
                }
            }

        }
        catch (Throwable throwable) { }
    }

}
