import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole game state as parallel arrays indexed by sprite slot. updateEntity advances one
 * slot per call according to its type's behaviour code.
 */
public class GameCanvas2 implements Runnable {
    public Random random = new Random();
    private int screenWidth = 240;
    private boolean pendingAction;

    // --- input flags ---
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;

    private Image frameImage;
    private String[][] textTable;
    private String[] textLines;
    public int viewWidth = 240;
    public int viewHeight = 240;
    public int fieldHeight;
    public int difficulty = 0;
    public int level;
    int driftSpeed;
    int scrollMode;
    boolean scrollPaused;
    /**
     * The number of chain links still to spawn, shared by all behaviour-106 entities.
     */
    public int chainRemaining;
    public int chainX;
    public int chainY;

    // --- per entity type tables ---
    short[] typeKind;
    short[] typeAnim;
    short[] typeBehavior;
    short[] typeValues;
    short[] typeOffsetX;
    short[] typeOffsetY;
    boolean[] typeFlags;
    public short[][] frameTable;

    // --- entity state arrays (indexed by sprite slot) ---
    int[] entityX;
    int[] entityY;
    short[] velocityX;
    short[] velocityY;
    boolean[] facingRight;
    boolean[] facingPreset;
    byte[] health;
    boolean[] hurt;
    /**
     * Per-slot phase clock. Behaviours compare it with ranges, and several step it back or rewind
     * it to hold or repeat a phase.
     */
    short[] routeMarks;
    byte[] frameIndex;
    short[] entityTypes;
    /**
     * Usually the slot whose velocity this one copies. Behaviour 65 stores a spawn speed in it
     * instead, and behaviour 73 uses -1 and -2 as marks.
     */
    short[] entityLink;

    final int[] rowStride;
    final int[] colStride;
    int[] counters;
    int speedIndex;
    int[] speedTable;
    int[] progressGoals;
    int goalIndex;
    public int progress;
    int stage;
    boolean autoPilot;
    int autoPilotSlot;
    boolean stageChanged;
    boolean enabled;
    /**
     * -1 while searching, -2 after the target died, otherwise the slot being chased. It is shared
     * by every type-29 entity of behaviour 29.
     */
    int cActiveAircraft;
    /**
     * The same states as cActiveAircraft, shared by the other behaviour-29 types.
     */
    int cActiveVehicle;
    int framesPerSet;
    int frameSet;
    int bonusDifficulty;
    final int limit;
    int carriedSlot;
    boolean carrying;
    boolean grabRequest;
    boolean chasing;
    boolean throwPending;
    boolean thrown;
    boolean stayLeft;
    int[] slotValues;
    final int capacity;
    int difficultyScale;
    /**
     * One flag shared by every boss behaviour. The last one to write it in a frame decides.
     */
    boolean invulnerable;
    /**
     * A copy of the active boss's health, refreshed while that boss can be hit.
     */
    byte bossHealth;
    boolean autoSteer;
    /**
     * 99 means no direction has been chosen. Otherwise it is -1, 0 or 1, shared by all
     * behaviour-231 entities.
     */
    int steerDirection;
    int spawnerCount;
    /**
     * -1 means not recorded yet. Both anchor points are cleared only at the start of behaviour
     * 244.
     */
    int anchorX;
    int anchorY;
    int returnX;
    int returnY;
    int loopCount;
    int loopLimit;
    int shotTimer;
    int shotInterval;
    /**
     * The slot of the formation member currently attacking, or -1 while the leader is still
     * rising.
     */
    int formationSlot;
    int formationOffsetX;
    int formationOffsetY;
    boolean alignedX;
    boolean alignedY;
    boolean summonHidden;
    /**
     * Counts summon cycles up to 3 - difficulty, then resets to 0.
     */
    int summonCounter;

    /**
     * Runs the behaviour of the entity in the given slot for one frame.
     */
    public void updateEntity(int spriteSlot) {
        // freezeX and applyFrictionX are applied after the labelled block. applyFrictionX
        // subtracts the scroll drift from the X velocity while scrolling runs. freezeX then
        // replaces the X velocity with pure drift, or 0 when scrolling is paused, so freezeX wins
        // whenever both are set.
        boolean freezeX = false;
        boolean applyFrictionX = false;
        // behaviours that leave the switch with a plain break run the shared patrol cycle below it
        behavior: {
            switch (typeBehavior[entityTypes[spriteSlot]]) {
                case 0:
                    if (pendingAction) {
                        handlePendingAction();
                    }
                    // This runs for every behaviour-0 entity updated in a frame, so each one can
                    // pass one more goal in the same frame. goalIndex is not bounds-checked, so
                    // progressGoals needs an entry beyond the last goal that can be reached.
                    if (progress >= progressGoals[goalIndex]) {
                        stage++;
                        goalIndex++;
                        stageChanged = true;
                    }
                    // Type 1 is the entity the keys drive. Apart from the frame choice at line
                    // 158, it reads and writes slot 0, not spriteSlot.
                    if (entityTypes[spriteSlot] == 1) {
                        short speed = toShort(speedTable[speedIndex]);
                        // Auto-steer replaces all input, fire included. It requests a grab
                        // whenever nothing is carried and heads for a point a quarter of
                        // screenWidth across and half of fieldHeight down. With screenWidth 240
                        // the target x is toFixed(60).
                        if (autoSteer) {
                            keyUp = false;
                            keyDown = false;
                            keyLeft = false;
                            keyRight = false;
                            keyFire = false;
                            if (carrying) {
                                grabRequest = false;
                            } else {
                                grabRequest = true;
                            }
                            // The dead zone of one speed step either side stops the entity from
                            // overshooting back and forth across the target.
                            if (entityX[0] > toFixed(screenWidth / 4) + speed) {
                                keyLeft = true;
                            } else if (entityX[0] < toFixed(screenWidth / 4) - speed) {
                                keyRight = true;
                            }
                            if (entityY[0] > toFixed(fieldHeight / 2) + speed) {
                                keyUp = true;
                            } else if (entityY[0] < toFixed(fieldHeight / 2) - speed) {
                                keyDown = true;
                            }
                        }
                        // Autopilot runs after auto-steer and wins on direction, but it leaves
                        // keyFire as set. velocityX[0] read here is still last frame's value,
                        // because it is only cleared further down.
                        if (autoPilot) {
                            keyUp = false;
                            keyDown = false;
                            keyLeft = false;
                            keyRight = false;
                            if (routeMarks[0] == 0) {
                                keyRight = true;
                                speedIndex = 1;
                            } else if (entityX[0] < toFixed(viewWidth) - halfWidth(0) * 2 && velocityX[0] > 0) {
                                keyRight = true;
                                // The frame comes from which fifth of the view the entity is in.
                                // With viewWidth 240 each band is 48 pixels. With 9 frames, (9 -
                                // 1) / 4 = 2, so the bands from left to right give frames 8, 6, 4,
                                // 2 and 0.
                                frameIndex[0] = (byte) ((4 - toPixel(entityX[spriteSlot]) / (viewWidth / 5))
                                        * ((frameTable[0].length - 1) / 4));
                            } else if (entityX[0] >= toFixed(viewWidth) - halfWidth(0) * 2) {
                                keyLeft = true;
                                speedIndex = 0;
                                removeSprite(autoPilotSlot);
                            } else if (entityX[0] > toFixed(viewWidth / 3) && velocityX[0] < 0) {
                                keyLeft = true;
                            } else {
                                autoPilot = false;
                            }
                        }
                        // Velocity is rebuilt from the keys held this frame, so releasing a key
                        // stops at once. When opposite keys are both held, down beats up and right
                        // beats left, because they are written last.
                        velocityX[0] = 0;
                        velocityY[0] = 0;
                        boolean idle = true;
                        // Up stops once the top edge reaches 0. Down stops once the bottom edge,
                        // in pixels, reaches fieldHeight. The tilt frame moves only while one of
                        // these moves is allowed.
                        if (keyUp && entityY[0] - halfHeight(0) > 0) {
                            if (frameIndex[0] > 0) {
                                frameIndex[0]--;
                            }
                            idle = false;
                            velocityY[0] = (short) -speed;
                        }
                        if (keyDown && toPixel(entityY[0] + halfHeight(0)) < fieldHeight) {
                            if (frameIndex[0] < frameTable[0].length - 1) {
                                frameIndex[0]++;
                            }
                            idle = false;
                            velocityY[0] = speed;
                        }
                        if (keyLeft && entityX[0] - halfWidth(0) > 0) {
                            velocityX[0] = (short) -speed;
                        }
                        // The right screen edge does not block when scrollMode is 2.
                        if (keyRight && (toPixel(entityX[0] + halfWidth(0)) < screenWidth || scrollMode == 2)) {
                            velocityX[0] = speed;
                        }
                        // ease the tilt frame back to the middle one
                        if (idle) {
                            // Example: with 9 frames the middle index is 4, and the tilt steps one
                            // frame per idle update toward it.
                            if (frameIndex[0] < (frameTable[0].length - 1) / 2) {
                                frameIndex[0]++;
                            } else if (frameIndex[0] > (frameTable[0].length - 1) / 2) {
                                frameIndex[0]--;
                            }
                        }
                        break behavior;
                    }
                    // Other behaviour-0 entities call setState(5) once their animation index
                    // reaches the last frame.
                    if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                        setState(5);
                    }
                    break behavior;
                case 1:
                    freezeX = true;
                    break behavior;
                case 3:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    break behavior;
                case 4:
                    {
                        short throwSpeed = toShort(11250);
                        short walkLeft = toShort(-1563);
                        short walkRight = toShort(1875);
                        short climbSpeed = toShort(2000);
                        int leftPost = toFixed(screenWidth / 4);
                        int rightPost = toFixed(screenWidth / 4 * 3);
                        int centerLeft = toFixed(screenWidth / 2);
                        int centerRight = toFixed(screenWidth / 2);
                        boolean pushed = false;
                        // Only a thrown entity keeps its X velocity between frames. Every other
                        // state rebuilds it from zero here.
                        if (!thrown) {
                            velocityX[spriteSlot] = 0;
                        }
                        velocityY[spriteSlot] = 0;
                        // A grab request is used once. It becomes a throw when something is
                        // carried and a chase otherwise, and auto-steer raises it again every
                        // frame in which nothing is carried.
                        if (grabRequest) {
                            if (carrying) {
                                throwPending = true;
                            } else {
                                chasing = true;
                            }
                            grabRequest = false;
                        }
                        if (chasing && !thrown) {
                            if (entityX[spriteSlot] < entityX[0]) {
                                velocityX[spriteSlot] = walkRight;
                            } else if (entityX[spriteSlot] > entityX[0]) {
                                velocityX[spriteSlot] = walkLeft;
                            }
                        } else if (thrown) {
                            // A throw ends when the next step would take either edge of the frame
                            // past a screen edge. The entity then falls back to walking to its
                            // post.
                            if (entityX[spriteSlot] - halfWidth(spriteSlot) - throwSpeed < 0
                                    || entityX[spriteSlot] + halfWidth(spriteSlot) + throwSpeed > toFixed(screenWidth)) {
                                thrown = false;
                            }
                        } else if (carrying) {
                            if (throwPending) {
                                // The throw goes away from the player. It is thrown right when
                                // standing right of the player, in which case the carried slot is
                                // also shifted toFixed(16) to the left. stayLeft is set to match
                                // the side it flies to.
                                if (entityX[spriteSlot] > entityX[0]) {
                                    velocityX[spriteSlot] = throwSpeed;
                                    stayLeft = false;
                                    if (carriedSlot != -1) {
                                        entityX[carriedSlot] -= toFixed(16);
                                    }
                                } else {
                                    velocityX[spriteSlot] = (short) -throwSpeed;
                                    stayLeft = true;
                                }
                                thrown = true;
                                throwPending = false;
                                carrying = false;
                            } else {
                                // While carrying, the entity moves exactly with the player and
                                // skips the collision and vertical-follow steps below.
                                velocityX[spriteSlot] = velocityX[0];
                                velocityY[spriteSlot] = velocityY[0];
                            }
                        } else {
                            // It walks to the post on its chosen side and stops within toFixed(4)
                            // of it. With screenWidth 240 the posts are toFixed(60) and
                            // toFixed(180).
                            if (stayLeft) {
                                if (entityX[spriteSlot] < leftPost - toFixed(4)) {
                                    velocityX[spriteSlot] = walkRight;
                                } else if (entityX[spriteSlot] > leftPost + toFixed(4)) {
                                    velocityX[spriteSlot] = walkLeft;
                                }
                            } else if (entityX[spriteSlot] < rightPost - toFixed(4)) {
                                velocityX[spriteSlot] = walkRight;
                            } else if (entityX[spriteSlot] > rightPost + toFixed(4)) {
                                velocityX[spriteSlot] = walkLeft;
                            }
                            // While walking, it switches side when the player passes it in the
                            // direction of the held key. While parked, it switches when the player
                            // crosses the screen centre. centerLeft and centerRight are both half
                            // of screenWidth.
                            if (velocityX[spriteSlot] != 0) {
                                if (keyRight && entityX[0] > entityX[spriteSlot]) {
                                    stayLeft = true;
                                }
                                if (keyLeft && entityX[0] < entityX[spriteSlot]) {
                                    stayLeft = false;
                                }
                            } else {
                                if (keyRight && entityX[0] > centerRight && !stayLeft) {
                                    stayLeft = true;
                                }
                                if (keyLeft && entityX[0] < centerLeft && stayLeft) {
                                    stayLeft = false;
                                }
                            }
                        }
                        if (!carrying) {
                            // Tile 59 is exempt from blocking here. Behaviours 203 to 208 stamp
                            // tile 59 onto empty cells they pass, so trails they leave never stop
                            // this entity.
                            if (velocityX[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + walkLeft, entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + walkLeft, entityY[spriteSlot], true) != 59
                                    || velocityX[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + walkRight, entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + walkRight, entityY[spriteSlot], true) != 59) {
                                // This undoes the step into the wall plus one frame of scroll, and
                                // it also cancels a throw in flight.
                                entityX[spriteSlot] -= velocityX[spriteSlot] + toFixed(driftSpeed);
                                thrown = false;
                                pushed = true;
                            } else if (velocityX[spriteSlot] == 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + toFixed(driftSpeed), entityY[spriteSlot], false) > 0
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + toFixed(driftSpeed), entityY[spriteSlot], true) != 59) {
                                entityX[spriteSlot] -= toFixed(driftSpeed);
                                pushed = true;
                            }
                        }
                        // Vertical following happens only when not carrying and either standing
                        // still, just pushed back, or chasing. The dead band is toFixed(4).
                        if (!carrying && (velocityX[spriteSlot] == 0 || velocityX[spriteSlot] != 0 && pushed || chasing)) {
                            if (entityY[spriteSlot] < entityY[0] - toFixed(4)) {
                                velocityY[spriteSlot] = climbSpeed;
                            } else if (entityY[spriteSlot] > entityY[0] + toFixed(4)) {
                                velocityY[spriteSlot] = (short) -climbSpeed;
                            }
                        }
                        if (!carrying) {
                            if (velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - climbSpeed, false) > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - climbSpeed, true) != 59
                                    || velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + climbSpeed, false) > 0
                                    && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + climbSpeed, true) != 59) {
                                entityY[spriteSlot] -= velocityY[spriteSlot];
                            }
                            // Once the whole frame has left the left edge, the entity re-enters
                            // just off the left edge at half the view height. It then heads for
                            // the left post unless it is chasing.
                            if (entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot)) < 0) {
                                entityX[spriteSlot] = -toFixed(getFrameWidth(spriteSlot));
                                entityY[spriteSlot] = toFixed(viewHeight / 2);
                                if (!chasing) {
                                    stayLeft = true;
                                }
                            }
                        }
                        break behavior;
                    }
                case 8:
                    velocityX[spriteSlot] = velocityX[0];
                    velocityY[spriteSlot] = velocityY[0];
                    break behavior;
                case 9:
                    {
                        velocityX[spriteSlot] = velocityX[0];
                        velocityY[spriteSlot] = velocityY[0];
                        // The offset is measured from the player plus this type's rest offset, so
                        // zero means sitting at the rest point.
                        int offsetX = entityX[spriteSlot] - toFixed(typeOffsetX[entityTypes[spriteSlot]]) - entityX[0];
                        int offsetY = entityY[spriteSlot] - toFixed(typeOffsetY[entityTypes[spriteSlot]]) - entityY[0];
                        short rangeX = toShort(20000);
                        short rangeY = toShort(15000);
                        short accel = toShort(5000);
                        // With no horizontal input it is pulled toward the rest point by accel per
                        // frame. With no dead zone, it stops only when the offset is exactly zero.
                        if (!keyLeft && !keyRight) {
                            if (offsetX < 0) {
                                velocityX[spriteSlot] += accel;
                            } else if (offsetX > 0) {
                                velocityX[spriteSlot] -= accel;
                            }
                        } else if (keyLeft && offsetX < rangeX) {
                            velocityX[spriteSlot] += accel;
                        } else if (keyRight && offsetX > -rangeX) {
                            velocityX[spriteSlot] -= accel;
                        }
                        if (!keyUp && !keyDown) {
                            if (offsetY < 0) {
                                velocityY[spriteSlot] += accel;
                                break behavior;
                            }
                            if (offsetY > 0) {
                                velocityY[spriteSlot] -= accel;
                            }
                            break behavior;
                        }
                        if (keyUp && offsetY < rangeY) {
                            velocityY[spriteSlot] += accel;
                            break behavior;
                        }
                        if (keyDown && offsetY > -rangeY) {
                            velocityY[spriteSlot] -= accel;
                        }
                        break behavior;
                    }
                case 16:
                    {
                        int amplitude = 5000;
                        if (entityTypes[spriteSlot] == 66) {
                            amplitude = 4000;
                        } else if (entityTypes[spriteSlot] == 16) {
                            amplitude = 3000;
                        }
                        // The first 64 marks follow a sine curve. After that the last vertical
                        // speed is fed through multiplyFixed with 1200 every frame, so the effect
                        // compounds.
                        if (routeMarks[spriteSlot] < 64) {
                            velocityY[spriteSlot] = (short) -toShort(scaledSin(amplitude, 2812, routeMarks[spriteSlot] + 32));
                        } else {
                            velocityY[spriteSlot] = (short) multiplyFixed(velocityY[spriteSlot], 1200);
                        }
                        frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                        break behavior;
                    }
                case 17:
                    {
                        int fastBase = -10000;
                        int midBase = -6000;
                        int slowBase = 3000;
                        // Each speed is its base plus a difficultyScale-weighted share of itself.
                        // slowBase is positive, so types other than 68 and 17 move in the opposite
                        // X direction.
                        int fastSpeed = fastBase + toPixel(fastBase * difficultyScale);
                        int midSpeed = midBase + toPixel(midBase * difficultyScale);
                        int slowSpeed = slowBase + toPixel(slowBase * difficultyScale);
                        if (entityTypes[spriteSlot] == 68) {
                            velocityX[spriteSlot] = toShort(fastSpeed);
                            break behavior;
                        }
                        if (entityTypes[spriteSlot] == 17) {
                            velocityX[spriteSlot] = toShort(midSpeed);
                            break behavior;
                        }
                        velocityX[spriteSlot] = toShort(slowSpeed);
                        break behavior;
                    }
                case 20:
                    velocityX[spriteSlot] = toShort(-9000);
                    // Health drops by one for every frame the entity's centre is on a tile that
                    // reads 1.
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) == 1) {
                        health[spriteSlot]--;
                    }
                    break behavior;
                case 21:
                    steerToward(spriteSlot, 0, toShort(4000), 4000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) == 1) {
                        health[spriteSlot]--;
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 22:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    if (routeMarks[spriteSlot] < 4) {
                        frameIndex[spriteSlot] = -1;
                    }
                    break behavior;
                case 23:
                    velocityX[spriteSlot] = toShort(10313);
                    break behavior;
                case 28:
                    velocityX[spriteSlot] = toShort(10000);
                    break behavior;
                case 29:
                    {
                        short startSpeed = toShort(2000);
                        short chaseSpeed = toShort(6000);
                        int turnRate = 15000;
                        int accelFactor = 1200;
                        if (routeMarks[spriteSlot] < 4) {
                            velocityX[spriteSlot] = startSpeed;
                            velocityY[spriteSlot] = startSpeed;
                            if (entityTypes[spriteSlot] == 29) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            // Every behaviour-29 entity still in its start phase clears both
                            // shared targets. Launching a new one makes any missile already homing
                            // search again.
                            cActiveAircraft = -1;
                            cActiveVehicle = -1;
                        } else if (routeMarks[spriteSlot] >= 4) {
                            // Type 29 uses cActiveAircraft; every other type with this behaviour
                            // uses cActiveVehicle. There is one shared target per group, not one
                            // per entity.
                            if (entityTypes[spriteSlot] == 29 && cActiveAircraft == -1
                                    || entityTypes[spriteSlot] == 30 && cActiveVehicle == -1) {
                                // The speed grows through multiplyFixed with accelFactor while it
                                // is below the chase speed scaled the same way. The target search
                                // starts once it reaches chaseSpeed.
                                if (velocityX[spriteSlot] < multiplyFixed(chaseSpeed, accelFactor)) {
                                    velocityX[spriteSlot] = (short) multiplyFixed(velocityX[spriteSlot], accelFactor);
                                }
                                velocityY[spriteSlot] = toShort(125);
                                if (entityTypes[spriteSlot] == 29) {
                                    velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                                }
                                // once at full speed, pick a hostile target in view
                                if (velocityX[spriteSlot] >= chaseSpeed) {
                                    int other = 0;
                                    while (other < 60) {
                                        // A candidate must be of kind 5 or 6 and alive. It must
                                        // also overlap the strip from this entity's x to one frame
                                        // width to the right, across the full view height, and not
                                        // already be the other group's target. If none qualifies,
                                        // the target stays -1 and the search repeats next frame.
                                        if (typeKind[entityTypes[other]] != 5 && typeKind[entityTypes[other]] != 6
                                                || !rectsOverlap(entityX[spriteSlot], 0,
                                                        entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot)),
                                                        toFixed(viewHeight), entityX[other] - halfWidth(other),
                                                        entityY[other] - halfHeight(other), entityX[other] + halfWidth(other),
                                                        entityY[other] + halfHeight(other))
                                                || health[other] <= 0 || other == cActiveAircraft || other == cActiveVehicle) {
                                            other++;
                                            continue;
                                        }
                                        if (entityTypes[spriteSlot] == 29) {
                                            cActiveAircraft = other;
                                            break;
                                        }
                                        cActiveVehicle = other;
                                        break;
                                    }
                                }
                            } else if (entityTypes[spriteSlot] == 29) {
                                // -2 means the target died. The missile stops steering, keeps its
                                // last velocity, and picks nothing new until a missile in its
                                // start phase resets the target to -1.
                                if (cActiveAircraft != -2) {
                                    if (health[cActiveAircraft] <= 0) {
                                        cActiveAircraft = -2;
                                    } else {
                                        steerToward(spriteSlot, cActiveAircraft, chaseSpeed, turnRate);
                                    }
                                }
                            } else if (cActiveVehicle != -2) {
                                if (health[cActiveVehicle] <= 0) {
                                    cActiveVehicle = -2;
                                } else {
                                    steerToward(spriteSlot, cActiveVehicle, chaseSpeed, turnRate);
                                }
                            }
                        }
                        // frameSet * framesPerSet shifts the heading frame into the current set of
                        // frames.
                        frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1 + frameSet * framesPerSet);
                        break behavior;
                    }
                case 31:
                    velocityX[spriteSlot] = toShort(16250);
                    break behavior;
                case 33:
                    velocityX[spriteSlot] = toShort(22500);
                    break behavior;
                case 34:
                    {
                        short step = toShort(16000);
                        int dirX = 1;
                        if (entityTypes[spriteSlot] == 62 || entityTypes[spriteSlot] == 63
                                || entityTypes[spriteSlot] == 64 || entityTypes[spriteSlot] == 65) {
                            dirX = -1;
                        }
                        int dirY = -1;
                        if (entityTypes[spriteSlot] == 58 || entityTypes[spriteSlot] == 59
                                || entityTypes[spriteSlot] == 64 || entityTypes[spriteSlot] == 65) {
                            dirY = 1;
                        }
                        // Negative marks leave last frame's velocity in place. Mark 32 sets health
                        // to 0.
                        if (routeMarks[spriteSlot] >= 0) {
                            if (routeMarks[spriteSlot] == 32) {
                                health[spriteSlot] = 0;
                            }
                            // The order of preference is: keep going along dirY, then dirX, then
                            // back along dirY, then back along dirX, else stand still. The first
                            // two are refused when the entity is currently moving the opposite
                            // way.
                            if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + step * dirY, false) == 0
                                    && velocityY[spriteSlot] != step * -dirY) {
                                velocityY[spriteSlot] = (short) (step * dirY);
                                freezeX = true;
                            } else if (getCollision(entityX[spriteSlot] - driftSpeed * 1000 + step * dirX, entityY[spriteSlot], false) == 0
                                    && velocityX[spriteSlot] * dirX + driftSpeed * 1000 >= 0) {
                                velocityY[spriteSlot] = 0;
                                velocityX[spriteSlot] = (short) (step * dirX);
                                applyFrictionX = true;
                            } else if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + step * -dirY, false) == 0) {
                                freezeX = true;
                                velocityY[spriteSlot] = (short) (step * -dirY);
                            } else if (getCollision(entityX[spriteSlot] - driftSpeed * 1000 - step * dirX, entityY[spriteSlot], false) == 0) {
                                velocityY[spriteSlot] = 0;
                                velocityX[spriteSlot] = (short) -(step * dirX);
                                applyFrictionX = true;
                            } else {
                                freezeX = true;
                                velocityY[spriteSlot] = 0;
                            }
                        }
                        break behavior;
                    }
                case 40:
                    freezeX = true;
                    break behavior;
                case 42:
                    velocityX[spriteSlot] = toShort(15000);
                    velocityY[spriteSlot] = toShort(-4500);
                    break behavior;
                case 43:
                    velocityX[spriteSlot] = toShort(15000);
                    velocityY[spriteSlot] = toShort(4500);
                    break behavior;
                case 44:
                    velocityY[spriteSlot] = toShort(-20000);
                    break behavior;
                case 45:
                    velocityY[spriteSlot] = toShort(20000);
                    break behavior;
                case 54:
                    velocityX[spriteSlot] = toShort(-10000);
                    break behavior;
                case 65:
                    {
                        short stepSpeed = toShort(2875);
                        int interval = 6;
                        if (routeMarks[spriteSlot] < 96) {
                            // The position is revised only every 6th mark. Between those marks the
                            // last choice carries on.
                            if (routeMarks[spriteSlot] % interval == 0) {
                                velocityX[spriteSlot] = (short) -toFixed(driftSpeed);
                                // It steps right while left of the player plus a third of the
                                // view. It steps left while right of the player plus half the
                                // view. In between it only drifts with the scroll.
                                if (entityX[spriteSlot] < entityX[0] + toFixed(viewWidth / 3)) {
                                    // Each probe looks a full 6 steps ahead, so it refuses a move
                                    // that would reach a wall before the next revision.
                                    if (getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + stepSpeed * interval, entityY[spriteSlot], false) != 1) {
                                        velocityX[spriteSlot] = stepSpeed;
                                    }
                                } else if (entityX[spriteSlot] > entityX[0] + toFixed(viewWidth / 2)
                                        && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - stepSpeed * interval, entityY[spriteSlot], false) != 1) {
                                    velocityX[spriteSlot] -= stepSpeed;
                                }
                            }
                            // The frame is stepped back by one whenever the entity is only
                            // drifting with the scroll.
                            if (velocityX[spriteSlot] == (short) -toFixed(driftSpeed)) {
                                frameIndex[spriteSlot]--;
                            }
                            if (frameIndex[spriteSlot] >= 17) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 100) {
                            freezeX = true;
                            frameIndex[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 108) {
                            frameIndex[spriteSlot] = 17;
                            if (entityX[0] < entityX[spriteSlot]) {
                                // In this phase entityLink holds a horizontal launch speed, not a
                                // slot index. Lines 616 to 620 pass it to spawnInSlot as the X
                                // speed of the thrown entity.
                                entityLink[spriteSlot] = toShort(-2000);
                                break behavior;
                            }
                            entityLink[spriteSlot] = toShort(1000);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 180) {
                            // The attack loops frames 18 to 27. Each time frame 27 is reached, one
                            // of types 16, 66 or 67 is thrown using the speed stored in
                            // entityLink.
                            if (frameIndex[spriteSlot] == 27) {
                                frameIndex[spriteSlot] = 18;
                                // nextInt() can be negative and % keeps that sign, so Math.abs is
                                // what limits the choice to 0, 1 or 2.
                                int roll = Math.abs(random.nextInt() % 3);
                                if (roll == 0) {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 16, -1);
                                } else if (roll == 1) {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 66, -1);
                                } else {
                                    spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], entityLink[spriteSlot], 0, 67, -1);
                                }
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 188) {
                            frameIndex[spriteSlot] = 17;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 192) {
                            frameIndex[spriteSlot] = 0;
                            break behavior;
                        }
                        // At mark 192 the whole routine starts again from mark 0.
                        routeMarks[spriteSlot] = 0;
                        break behavior;
                    }
                case 66:
                    {
                        short leftStep = toShort(-938);
                        short rightStep = toShort(1563);
                        short walkStep;
                        if (!facingRight[spriteSlot]) {
                            walkStep = leftStep;
                        } else {
                            walkStep = rightStep;
                        }
                        int maxDrop = 6000;
                        velocityX[spriteSlot] = (short) -(driftSpeed * 1000);
                        if (routeMarks[spriteSlot] == 0) {
                            short drop;
                            // The downward probe tries 1000, 2000 and so on up to maxDrop, at a
                            // third of the frame width either side of centre. Example: ground at
                            // 3000 gives a fall speed of 3000 and the phase moves on. Ground found
                            // only at exactly maxDrop still counts as falling, so the mark is
                            // held.
                            for (drop = 1000; drop <= maxDrop
                                    && (getCollision(entityX[spriteSlot] - toFixed(getFrameWidth(spriteSlot) / 3), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1
                                    && getCollision(entityX[spriteSlot] + toFixed(getFrameWidth(spriteSlot) / 3), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1); drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] >= 5) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 1) {
                            frameIndex[spriteSlot] = 17;
                            velocityY[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 2) {
                            int dir = -1;
                            if (facingRight[spriteSlot]) {
                                dir = 1;
                            }
                            // The wall probe sits a third of the frame height below centre. The
                            // floor probe looks toFixed(16) lower again. A wall ahead sets mark 3,
                            // and a missing floor sets mark 4.
                            if (getCollision(entityX[spriteSlot] + dir * halfWidth(spriteSlot) + walkStep, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3), false) == 1) {
                                routeMarks[spriteSlot] = 3;
                            } else if (getCollision(entityX[spriteSlot] + dir * halfWidth(spriteSlot) + walkStep, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3) + toFixed(16), false) == 0) {
                                routeMarks[spriteSlot] = 4;
                            } else {
                                velocityX[spriteSlot] += walkStep;
                                routeMarks[spriteSlot]--;
                                if (frameIndex[spriteSlot] >= 17) {
                                    frameIndex[spriteSlot] = 5;
                                }
                            }
                            velocityY[spriteSlot] = 0;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 4) {
                            velocityY[spriteSlot] = 0;
                            frameIndex[spriteSlot] = 18;
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] >= 5 && routeMarks[spriteSlot] < 7) {
                            frameIndex[spriteSlot] = 16;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] >= 7 && routeMarks[spriteSlot] < 30) {
                            velocityX[spriteSlot] += walkStep * 2;
                            // Marks 7 to 29 are a jump. The step is doubled, the vertical speed
                            // follows a sine, and mark 30 wraps to -1.
                            velocityY[spriteSlot] = (short) -scaledSin(2000, 16000, routeMarks[spriteSlot] - 7);
                            if (frameIndex[spriteSlot] >= 5) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 30) {
                            routeMarks[spriteSlot] = -1;
                        }
                        break behavior;
                    }
                case 67:
                    if (entityTypes[spriteSlot] == 83) {
                        velocityX[spriteSlot] = toShort(-3125);
                        // Only types 83 and 94 are steered here, and type 94 only from mark 8 on.
                        // Other types keep their previous velocity.
                        velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, (int) routeMarks[spriteSlot]));
                    } else if (entityTypes[spriteSlot] == 94 && routeMarks[spriteSlot] >= toShort(8)) {
                        velocityX[spriteSlot] = toShort(-3125);
                        velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, routeMarks[spriteSlot] - toShort(8)));
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 68:
                    {
                        short chaseX = toShort(1500);
                        short chaseY = toShort(2000);
                        if (routeMarks[spriteSlot] == 0) {
                            // The chase direction is chosen only at mark 0, and mark 64 wraps to
                            // -1, so the heading is refreshed once per cycle. Level 4 skips the
                            // scroll drift.
                            if (level != 4) {
                                applyFrictionX = true;
                            }
                            if (entityX[0] < entityX[spriteSlot]) {
                                velocityX[spriteSlot] = (short) -chaseX;
                            } else {
                                velocityX[spriteSlot] = chaseX;
                            }
                            if (entityY[0] < entityY[spriteSlot]) {
                                velocityY[spriteSlot] = (short) -chaseY;
                            } else {
                                velocityY[spriteSlot] = chaseY;
                            }
                        }
                        // Hitting a wall moves the entity back by one chase step instead of
                        // changing its velocity.
                        if (velocityX[spriteSlot] < 0 && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - chaseX, entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] += chaseX;
                        } else if (velocityX[spriteSlot] > 0 && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + chaseX, entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] -= chaseX;
                        }
                        if (velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - chaseY, false) > 0) {
                            entityY[spriteSlot] += chaseY;
                        } else if (velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + chaseY, false) > 0) {
                            entityY[spriteSlot] -= chaseY;
                        }
                        if (routeMarks[spriteSlot] == 64) {
                            routeMarks[spriteSlot] = -1;
                        }
                        break behavior;
                    }
                case 69:
                    // Type 125 keeps its previous velocity for its first 8 marks.
                    if (entityTypes[spriteSlot] == 125 && routeMarks[spriteSlot] < 8) {
                        break behavior;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-1875);
                    break behavior;
                case 70:
                    velocityX[spriteSlot] = toShort(-3125);
                    velocityY[spriteSlot] = toShort(scaledSin(2000, 8000, routeMarks[spriteSlot] + 8));
                    break behavior;
                case 72:
                    {
                        freezeX = true;
                        // The frame is picked by the dominant axis toward the player. Horizontal
                        // gives 1 when the player is to the right and -1 when to the left, and
                        // vertical always gives 0.
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 73:
                    {
                        short minRange = toShort(48);
                        short innerMin = toShort(80);
                        short innerMax = toShort(128);
                        short maxRange = toShort(160);
                        short retreatSpeed = toShort(2000);
                        short diveSpeed = toShort(2700);
                        short approachSpeed = toShort(1500);
                        // Marks 0 and 16 run the approach. Marks 1 to 14 home vertically, and they
                        // jump to 31 once within one pixel of the player's Y. Marks 15 and 31 wrap
                        // to -1. Marks from 32 on are the attack.
                        if (routeMarks[spriteSlot] != 0 && routeMarks[spriteSlot] != 16) {
                            if (routeMarks[spriteSlot] < 32) {
                                if (routeMarks[spriteSlot] != 15 && routeMarks[spriteSlot] != 31) {
                                    if (routeMarks[spriteSlot] < 15) {
                                        int distance = toPixel(entityY[spriteSlot] - entityY[0]);
                                        if (distance >= -1 && distance <= 1) {
                                            velocityX[spriteSlot] = 0;
                                            velocityY[spriteSlot] = 0;
                                            routeMarks[spriteSlot] = 31;
                                        }
                                    }
                                } else {
                                    routeMarks[spriteSlot] = -1;
                                }
                            } else if (routeMarks[spriteSlot] >= 32) {
                                // During the attack it moves right for ticks 2 to 7 and left for
                                // ticks 8 to 13. At tick 2 it fires types 18 and 19. Tick 15 hands
                                // back to mark 15, which wraps to -1.
                                int attackTick = routeMarks[spriteSlot] - 32;
                                velocityY[spriteSlot] = 0;
                                if (attackTick >= 2 && attackTick <= 13) {
                                    if (attackTick > 1 && attackTick < 8) {
                                        if (attackTick == 2) {
                                            // On difficulty 0 or below, an entity whose link is
                                            // still -1 fires nothing on its first attack. The link
                                            // is marked -2 instead, so every later attack fires
                                            // both shots.
                                            if (entityLink[spriteSlot] == -1 && difficulty <= 0) {
                                                entityLink[spriteSlot] = -2;
                                            } else {
                                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -6000, 0, 18, -1);
                                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 0, 0, 19, -1);
                                            }
                                        }
                                        velocityX[spriteSlot] = toShort(2000);
                                    } else if (attackTick > 7 && attackTick < 14) {
                                        velocityX[spriteSlot] = toShort(-2000);
                                    }
                                } else {
                                    velocityX[spriteSlot] = 0;
                                    if (attackTick == 15) {
                                        routeMarks[spriteSlot] = 15;
                                    }
                                }
                            }
                        } else {
                            int distance = toPixel(entityX[spriteSlot] - entityX[0]);
                            // Distances are in pixels. Between 48 and 160 it closes in. Between 80
                            // and 128 it stops horizontally and dives toward the player's Y at the
                            // faster speed. Outside 48 to 160 it backs off or approaches
                            // horizontally only.
                            if (distance >= minRange && distance <= maxRange) {
                                if (distance >= innerMin && distance <= innerMax) {
                                    velocityX[spriteSlot] = 0;
                                    if (entityY[spriteSlot] < entityY[0]) {
                                        velocityY[spriteSlot] = diveSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) -diveSpeed;
                                    }
                                } else {
                                    if (distance < innerMin) {
                                        velocityX[spriteSlot] = approachSpeed;
                                    } else {
                                        velocityX[spriteSlot] = (short) -approachSpeed;
                                    }
                                    if (entityY[spriteSlot] < entityY[0]) {
                                        velocityY[spriteSlot] = approachSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) -approachSpeed;
                                    }
                                }
                            } else {
                                velocityY[spriteSlot] = 0;
                                if (distance < minRange) {
                                    velocityX[spriteSlot] = retreatSpeed;
                                } else {
                                    velocityX[spriteSlot] = (short) -retreatSpeed;
                                }
                            }
                        }
                        // Blocked steps are undone on each axis separately, so it slides along
                        // walls.
                        if (velocityX[spriteSlot] < 0 && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) > 0
                                || velocityX[spriteSlot] > 0 && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) > 0) {
                            entityX[spriteSlot] -= velocityX[spriteSlot];
                        }
                        if (velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                || velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                            entityY[spriteSlot] -= velocityY[spriteSlot];
                        }
                        frameIndex[spriteSlot] = 2;
                        if (velocityY[spriteSlot] < 0) {
                            frameIndex[spriteSlot] = 1;
                        } else if (velocityY[spriteSlot] > 0) {
                            frameIndex[spriteSlot] = 0;
                        }
                        // The horizontal frame choice overrides the vertical one made just above.
                        if (velocityX[spriteSlot] < 0) {
                            frameIndex[spriteSlot] = 1;
                            break behavior;
                        }
                        if (velocityX[spriteSlot] > 0) {
                            frameIndex[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 74:
                    {
                        int phaseStart = 0;
                        int landEnd = 1;
                        int idleEnd = 3;
                        int waitEnd = 35;
                        int restEnd = 71;
                        int riseEnd = 103;
                        int hoverEnd = 135;
                        int runEnd = 199;
                        int pauseEnd = 231;
                        int landAgainEnd = 232;
                        int crouchEnd = 234;
                        int idleFrame = 0;
                        int crouchFrame = 1;
                        int walkFrame = 2;
                        velocityX[spriteSlot] = 0;
                        applyFrictionX = true;
                        velocityY[spriteSlot] = 0;
                        // Before mark 1 it drops onto ground, probing up to 2000 below. Ground
                        // found exactly at 2000 still counts as falling, and the mark is held.
                        if (routeMarks[spriteSlot] < landEnd) {
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1; drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < idleEnd) {
                            frameIndex[spriteSlot] = (byte) (crouchFrame - 1);
                        } else if (routeMarks[spriteSlot] < waitEnd) {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        } else if (routeMarks[spriteSlot] < restEnd) {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        } else if (routeMarks[spriteSlot] < riseEnd) {
                            velocityY[spriteSlot] = toShort(-2000);
                            velocityX[spriteSlot] += 1000;
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < hoverEnd) {
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < runEnd) {
                            velocityX[spriteSlot] += toShort(3000);
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < pauseEnd) {
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < landAgainEnd) {
                            velocityX[spriteSlot] += toShort(2000);
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1; drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                            }
                            if (frameIndex[spriteSlot] < walkFrame - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                            if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                                frameIndex[spriteSlot] = (byte) (walkFrame - 1);
                            }
                        } else if (routeMarks[spriteSlot] < crouchEnd) {
                            frameIndex[spriteSlot] = (byte) (crouchFrame - 1);
                        } else {
                            frameIndex[spriteSlot] = (byte) (idleFrame - 1);
                        }
                        // The volley also fires at mark 0. It sends one type-21 shot, with up to
                        // three more as difficulty or bonusDifficulty passes 0, 1 and 2, for four
                        // shots at most.
                        if (routeMarks[spriteSlot] % 80 == 0) {
                            spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -1, 0, 21, -1);
                            if (difficulty > 0 || bonusDifficulty > 0) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], -1, -1, 21, -1);
                            }
                            if (difficulty > 1 || bonusDifficulty > 1) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 0, -1, 21, -1);
                            }
                            if (difficulty > 2 || bonusDifficulty > 2) {
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], 1, -1, 21, -1);
                            }
                        }
                        // fireInterval is used as a modulus below. Difficulty 9 makes it zero and
                        // the % throws ArithmeticException, so difficulty must stay below 9.
                        int fireInterval = 9 - difficulty;
                        toShort(toFixed(-9 - difficulty));
                        // It fires only when the player is to its left and vertically between two
                        // half-heights above and half a half-height below its centre.
                        if (routeMarks[spriteSlot] % fireInterval == 0 && entityX[0] < entityX[spriteSlot]
                                && entityY[0] > entityY[spriteSlot] - halfHeight(spriteSlot) * 2
                                && entityY[0] < entityY[spriteSlot] + halfHeight(spriteSlot) / 2) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 20);
                        }
                        break behavior;
                    }
                case 75:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-625);
                    break behavior;
                case 76:
                    {
                        // Types 186 and 187 take 6 sub-steps per frame instead of 4.
                        int steps = 4;
                        short baseSpeed = 0;
                        if (!scrollPaused) {
                            baseSpeed = (short) (-driftSpeed * 250);
                        }
                        int probe = toFixed(41);
                        if (entityTypes[spriteSlot] == 186 || entityTypes[spriteSlot] == 187) {
                            steps = 6;
                        }
                        int turnSpeed = 1000;
                        // The starting heading is set at mark 0 by type. Types 92, 175 and 187 go
                        // left; 176, 177 and 186 go right; 178, 179, 180, 185, 200 and 201 go
                        // down; all others go up.
                        if (routeMarks[spriteSlot] == 0) {
                            velocityX[spriteSlot] = baseSpeed;
                            if (entityTypes[spriteSlot] != 92 && entityTypes[spriteSlot] != 175 && entityTypes[spriteSlot] != 187) {
                                if (entityTypes[spriteSlot] != 176 && entityTypes[spriteSlot] != 177 && entityTypes[spriteSlot] != 186) {
                                    if (entityTypes[spriteSlot] != 178 && entityTypes[spriteSlot] != 179 && entityTypes[spriteSlot] != 185
                                            && entityTypes[spriteSlot] != 180 && entityTypes[spriteSlot] != 200 && entityTypes[spriteSlot] != 201) {
                                        velocityY[spriteSlot] = (short) -turnSpeed;
                                    } else {
                                        velocityY[spriteSlot] = (short) turnSpeed;
                                    }
                                } else {
                                    velocityX[spriteSlot] += turnSpeed;
                                }
                            } else {
                                velocityX[spriteSlot] -= turnSpeed;
                            }
                        }
                        // Reversed types turn the other way at corners, so they crawl around walls
                        // in the opposite sense.
                        boolean reversed = false;
                        if (entityTypes[spriteSlot] == 175 || entityTypes[spriteSlot] == 176 || entityTypes[spriteSlot] == 178
                                || entityTypes[spriteSlot] == 179 || entityTypes[spriteSlot] == 185 || entityTypes[spriteSlot] == 181
                                || entityTypes[spriteSlot] == 182 || entityTypes[spriteSlot] == 200) {
                            reversed = true;
                        }
                        // crawl along the walls, turning at corners
                        for (int step = 0; step < steps; step++) {
                            if (reversed && velocityX[spriteSlot] < baseSpeed
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - probe + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0
                                    || !reversed && velocityX[spriteSlot] > baseSpeed
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0) {
                                velocityX[spriteSlot] = baseSpeed;
                                velocityY[spriteSlot] = (short) -turnSpeed;
                            } else if (reversed && velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || !reversed && velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                                velocityX[spriteSlot] = (short) (baseSpeed - turnSpeed);
                                velocityY[spriteSlot] = 0;
                            } else if (reversed && velocityX[spriteSlot] > baseSpeed
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0
                                    || !reversed && velocityX[spriteSlot] < baseSpeed
                                    && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot) - probe + velocityX[spriteSlot], entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot) / 3), false) > 0) {
                                velocityX[spriteSlot] = baseSpeed;
                                velocityY[spriteSlot] = (short) turnSpeed;
                            } else if (reversed && velocityY[spriteSlot] < 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || !reversed && velocityY[spriteSlot] > 0
                                    && getCollision(entityX[spriteSlot] - probe / 2, entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0) {
                                velocityX[spriteSlot] = (short) (baseSpeed + turnSpeed);
                                velocityY[spriteSlot] = 0;
                            }
                            // A type-199 entity linked to this slot is moved in step with it. Slot
                            // 0 is never accepted as that follower.
                            int follower = 0;
                            for (int other = 0; other < 60; other++) {
                                if (entityTypes[other] == 199 && entityLink[other] == spriteSlot) {
                                    follower = other;
                                    break;
                                }
                            }
                            if (follower > 0) {
                                velocityX[follower] = velocityX[spriteSlot];
                                velocityY[follower] = velocityY[spriteSlot];
                            }
                            // Only the first steps - 1 sub-steps are applied here. The last one is
                            // left set in the velocity, so the normal per-frame movement supplies
                            // it.
                            if (step < steps - 1) {
                                entityX[spriteSlot] += velocityX[spriteSlot];
                                entityY[spriteSlot] += velocityY[spriteSlot];
                                if (follower > 0) {
                                    entityX[follower] += velocityX[spriteSlot];
                                    entityY[follower] += velocityY[spriteSlot];
                                }
                            }
                        }
                        break behavior;
                    }
                case 77:
                    velocityX[spriteSlot] = 0;
                    applyFrictionX = true;
                    // velocityX is still 0 at this point, so the probe tests the cell right at the
                    // entity's right edge.
                    if (getCollision(entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot], entityY[spriteSlot], false) == 0) {
                        velocityX[spriteSlot] = 1500;
                    }
                    break behavior;
                case 81:
                    {
                        if (!facingPreset[spriteSlot] && entityTypes[spriteSlot] == 250) {
                            facingRight[spriteSlot] = true;
                        }
                        applyFrictionX = true;
                        velocityX[spriteSlot] = 0;
                        short walkStep = toShort(675);
                        short jumpStep = toShort(1250);
                        // Marks 0 and up are a jump arc. Touching a surface in the direction of
                        // vertical travel ends it at mark -2, the walk state.
                        if (routeMarks[spriteSlot] >= 0) {
                            if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= jumpStep;
                            } else {
                                velocityX[spriteSlot] += jumpStep;
                            }
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 8000, (int) routeMarks[spriteSlot]));
                            if (velocityY[spriteSlot] > 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot], false) > 0
                                    || velocityY[spriteSlot] < 0 && getCollision(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) - velocityY[spriteSlot], false) > 0) {
                                velocityY[spriteSlot] = 0;
                                routeMarks[spriteSlot] = -2;
                            }
                            if (frameIndex[spriteSlot] != 12) {
                                frameIndex[spriteSlot] = 12;
                            }
                            break behavior;
                        }
                        // Mark -1 is falling. Ground within 1000 sets mark -3, which plays the
                        // tail of the hop and then restarts the jump at mark 25.
                        if (routeMarks[spriteSlot] == -1) {
                            int maxDrop = 2000;
                            short drop;
                            for (drop = 1000; drop <= maxDrop
                                    && (getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1
                                    && getCollision(entityX[spriteSlot] + halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot) + drop, false) != 1); drop += 1000) {}
                            if (drop >= maxDrop) {
                                velocityY[spriteSlot] = (short) maxDrop;
                                routeMarks[spriteSlot]--;
                            } else {
                                velocityY[spriteSlot] = drop;
                                routeMarks[spriteSlot] = -3;
                            }
                            if (frameIndex[spriteSlot] != 12) {
                                frameIndex[spriteSlot] = 12;
                            }
                            break behavior;
                        }
                        // Mark -2 walks and steps back each frame to stay there. A wall ahead
                        // turns it around, and a missing floor ahead keeps its heading. Either one
                        // sets mark -10, and the decrement below makes it -11.
                        if (routeMarks[spriteSlot] == -2) {
                            int unusedMark = 0;
                            int probeX;
                            if (!facingRight[spriteSlot]) {
                                probeX = entityX[spriteSlot] - halfWidth(spriteSlot) - walkStep;
                            } else {
                                probeX = entityX[spriteSlot] + halfWidth(spriteSlot) + walkStep;
                            }
                            if (getCollision(probeX, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3), false) == 1) {
                                if (!facingRight[spriteSlot]) {
                                    facingRight[spriteSlot] = true;
                                } else {
                                    facingRight[spriteSlot] = false;
                                }
                                routeMarks[spriteSlot] = -10;
                            } else if (getCollision(probeX, entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot) / 3) + toFixed(16), false) == 0) {
                                routeMarks[spriteSlot] = -10;
                            } else if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= walkStep;
                            } else {
                                velocityX[spriteSlot] += walkStep;
                            }
                            velocityY[spriteSlot] = 0;
                            routeMarks[spriteSlot]--;
                            if (frameIndex[spriteSlot] >= 11) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        // Marks -9 to -3 are a short hop with three frame bands. Mark -3 then
                        // starts a new jump arc at mark 25.
                        if (routeMarks[spriteSlot] >= -9 && routeMarks[spriteSlot] <= -3) {
                            if (!facingRight[spriteSlot]) {
                                velocityX[spriteSlot] -= jumpStep;
                            } else {
                                velocityX[spriteSlot] += jumpStep;
                            }
                            velocityY[spriteSlot] = -1000;
                            if (routeMarks[spriteSlot] < -7) {
                                frameIndex[spriteSlot] = 13;
                            } else if (routeMarks[spriteSlot] < -5) {
                                frameIndex[spriteSlot] = 11;
                            } else {
                                frameIndex[spriteSlot] = 12;
                            }
                            if (routeMarks[spriteSlot] == -3) {
                                routeMarks[spriteSlot] = 25;
                            }
                        }
                        break behavior;
                    }
                case 82:
                    if (routeMarks[spriteSlot] == 0) {
                        // Types 98, 100, 102, 104 and 106 start at mark -9 as a delay, and the
                        // others start at mark 1.
                        if (entityTypes[spriteSlot] != 98 && entityTypes[spriteSlot] != 100 && entityTypes[spriteSlot] != 102
                                && entityTypes[spriteSlot] != 104 && entityTypes[spriteSlot] != 106) {
                            routeMarks[spriteSlot] = 1;
                        } else {
                            routeMarks[spriteSlot] = toShort(-9);
                        }
                    }
                    // Mark -1 jumps straight to 1, so a delayed entity never comes back through 0
                    // and gets its start mark reassigned.
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = 1;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    if (routeMarks[spriteSlot] > 0) {
                        if (routeMarks[spriteSlot] < 16) {
                            velocityY[spriteSlot] = toShort(4000);
                        } else if (routeMarks[spriteSlot] < 36) {
                            velocityX[spriteSlot] -= toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 16));
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] + 4));
                        } else {
                            velocityX[spriteSlot] -= toShort(4000);
                            velocityY[spriteSlot] = 0;
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 93:
                    // Type 108 starts after a delay at mark -9. Type 109 starts at once. Mark -1
                    // also skips 0 for the same reason as in behaviour 82.
                    if (routeMarks[spriteSlot] == 0 && entityTypes[spriteSlot] == 108) {
                        routeMarks[spriteSlot] = toShort(-9);
                    }
                    if (routeMarks[spriteSlot] == -1 || entityTypes[spriteSlot] == 109 && routeMarks[spriteSlot] == 0) {
                        routeMarks[spriteSlot] = 1;
                    }
                    if (routeMarks[spriteSlot] > 0) {
                        applyFrictionX = true;
                        velocityX[spriteSlot] = 0;
                        velocityX[spriteSlot] -= toShort(2500);
                        if (routeMarks[spriteSlot] < toShort(37)) {
                            velocityY[spriteSlot] = toShort(-2000);
                        } else if (routeMarks[spriteSlot] < toShort(63)) {
                            velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] + 37));
                        } else {
                            velocityY[spriteSlot] = toShort(4000);
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 94:
                    {
                        short sinkSpeed = toShort(-4000);
                        short riseStart = toShort(128);
                        // The vertical phases after riseStart last 24, 20, 24 and 64 marks. After
                        // the last one the entity is moved off the left side.
                        int riseEnd = toShort(128) + 24;
                        int sinkEnd = toShort(128) + 24 + 20;
                        int secondRiseEnd = toShort(128) + 24 + 20 + 24;
                        int glideEnd = toShort(128) + 24 + 20 + 24 + 64;
                        velocityX[spriteSlot] = 0;
                        velocityY[spriteSlot] = 0;
                        // A hurt entity gets no path speed and only drifts with the scroll.
                        if (!hurt[spriteSlot]) {
                            if (routeMarks[spriteSlot] >= riseStart) {
                                if (routeMarks[spriteSlot] < riseEnd) {
                                    velocityY[spriteSlot] = toShort(-scaledSin(4000, 2800, routeMarks[spriteSlot] - riseStart));
                                } else if (routeMarks[spriteSlot] < sinkEnd) {
                                    velocityY[spriteSlot] = sinkSpeed;
                                } else if (routeMarks[spriteSlot] < secondRiseEnd) {
                                    velocityY[spriteSlot] = toShort(-scaledSin(4000, 2800, routeMarks[spriteSlot] - riseEnd));
                                } else if (routeMarks[spriteSlot] < glideEnd) {
                                    velocityY[spriteSlot] = (short) (sinkSpeed / 2);
                                } else {
                                    entityX[spriteSlot] = 0 - screenWidth;
                                }
                            }
                            // The horizontal speed is derived from the vertical one. Types 111 and
                            // 113 mirror X, and types 112 and 113 mirror Y.
                            velocityX[spriteSlot] -= multiplyFixed(488, velocityY[spriteSlot]);
                            if (entityTypes[spriteSlot] == 111 || entityTypes[spriteSlot] == 113) {
                                velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                            }
                            if (entityTypes[spriteSlot] == 113 || entityTypes[spriteSlot] == 112) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                        }
                        velocityX[spriteSlot] += (short) -(driftSpeed * 1000);
                        break behavior;
                    }
                case 98:
                    {
                        // phase grows by 3 for every 16 marks, with integer division. The launch
                        // marks per type are therefore 11 for fireAt 2, 48 for 9, 75 for 14, 96
                        // for 18 and 112 for 21. The default fireAt 99 needs mark 528.
                        int phase = 3 * routeMarks[spriteSlot] / 16;
                        int fireAt = 99;
                        switch (entityTypes[spriteSlot]) {
                            case 115:
                                fireAt = 2;
                                break;
                            case 165:
                                fireAt = 9;
                                break;
                            case 166:
                                fireAt = 14;
                                break;
                            case 167:
                                fireAt = 18;
                                break;
                            case 168:
                                fireAt = 21;
                                break;
                            default:
                                break;
                        }
                        // Mark 999 is set at launch. From then on every frame exits here, so the
                        // launch velocity is kept as is and no drift is subtracted.
                        if (routeMarks[spriteSlot] >= 999) {
                            break behavior;
                        }
                        // launch once towards the player
                        if (phase >= fireAt && difficulty > 0) {
                            int dy = entityY[0] - entityY[spriteSlot];
                            int dx = entityX[0] - entityX[spriteSlot];
                            // A zero dx would make the division below fail, so it is nudged to 1.
                            // A target exactly above or below then gives the steepest angle
                            // arcTangent receives.
                            if (dx == 0) {
                                dx++;
                            }
                            // 1000 * dy is computed in int, so |dy| must stay under about 2147483
                            // units to avoid overflow. Only the magnitude goes in; the signs are
                            // restored just below from the relative positions.
                            int angle = arcTangent(Math.abs(1000 * dy / dx));
                            int baseX = 5000;
                            int baseY = 7500;
                            int speedX = baseX / 2 + toPixel(baseX / 2 * difficultyScale);
                            int speedY = baseY / 2 + toPixel(baseY / 2 * difficultyScale);
                            int vx = toShort(multiplyFixed(cosine(angle), speedX));
                            int vy = toShort(multiplyFixed(sine(angle), speedY));
                            if (entityX[0] < entityX[spriteSlot]) {
                                vx = -vx;
                            }
                            if (entityY[0] < entityY[spriteSlot]) {
                                vy = -vy;
                            }
                            velocityX[spriteSlot] = (short) vx;
                            velocityY[spriteSlot] = (short) vy;
                            routeMarks[spriteSlot] = 999;
                            break behavior;
                        }
                        applyFrictionX = true;
                        velocityX[spriteSlot] = toShort(-1875);
                        velocityY[spriteSlot] = toShort(-scaledSin(800, 7000, (int) routeMarks[spriteSlot]));
                        break behavior;
                    }
                case 100:
                    freezeX = true;
                    // The frame is pinned for the first 48 marks, while the entity rises for type
                    // 116 or sinks for other types during marks 32 to 47.
                    if (routeMarks[spriteSlot] < 32) {
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < 48) {
                        if (entityTypes[spriteSlot] == 116) {
                            velocityY[spriteSlot] = toShort(-1000);
                        } else {
                            velocityY[spriteSlot] = toShort(1000);
                        }
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    // Until mark 128 the animation is kept from reaching its last frame. After
                    // that it runs backwards two frames at a time.
                    if (routeMarks[spriteSlot] < 128) {
                        velocityY[spriteSlot] = 0;
                        if (frameIndex[spriteSlot] == frameTable[typeAnim[entityTypes[spriteSlot]]].length - 1) {
                            frameIndex[spriteSlot]--;
                        }
                        break behavior;
                    }
                    if (frameIndex[spriteSlot] > 1) {
                        frameIndex[spriteSlot] -= 2;
                        break behavior;
                    }
                    frameIndex[spriteSlot] = -1;
                    break behavior;
                case 101:
                    {
                        // Phase lengths are 96 marks of waiting and 32 of rising, then two arcs
                        // whose length comes from the stride tables, then 16 of landing and 64 of
                        // wandering.
                        short waitEnd = toShort(96);
                        short riseEnd = (short) (waitEnd + 32);
                        short arcEnd = (short) (riseEnd + (short) (colStride[0] * 3));
                        short curveEnd = (short) (arcEnd + (short) rowStride[2]);
                        short landEnd = (short) (curveEnd + 16);
                        int wanderTicks = 64;
                        short wanderEnd = (short) (landEnd + wanderTicks);
                        if (routeMarks[spriteSlot] < waitEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < riseEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = toShort(-5000);
                            // Being hurt during the rise or either arc skips straight to curveEnd,
                            // the start of the landing pause.
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            // Types above 118 mirror the vertical motion.
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < arcEnd) {
                            applyFrictionX = true;
                            setVelocity(0, 4, routeMarks[spriteSlot] - riseEnd, false, spriteSlot);
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < curveEnd) {
                            applyFrictionX = true;
                            setVelocity(2, 6, routeMarks[spriteSlot] - arcEnd, true, spriteSlot);
                            if (hurt[spriteSlot]) {
                                routeMarks[spriteSlot] = curveEnd;
                            }
                            if (frameIndex[spriteSlot] == 7) {
                                frameIndex[spriteSlot] = -1;
                            }
                            if (entityTypes[spriteSlot] > 118) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < landEnd) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = 0;
                            if (frameIndex[spriteSlot] <= 7) {
                                frameIndex[spriteSlot] = 8;
                            }
                            if (hurt[spriteSlot]) {
                                // Health rises by one for every landing-phase frame in which hurt
                                // is set.
                                health[spriteSlot]++;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] <= wanderEnd) {
                            applyFrictionX = false;
                            // Reaching wanderEnd rewinds to just before landEnd, so a fresh random
                            // drift is drawn and the wander repeats forever.
                            if (routeMarks[spriteSlot] == wanderEnd) {
                                routeMarks[spriteSlot] = (short) (landEnd - 1);
                            }
                            if (frameIndex[spriteSlot] == 35) {
                                frameIndex[spriteSlot] = 23;
                            }
                            // A vertical speed of exactly 8000 marks the hurt fall. It continues
                            // until the entity is within 8000 units of the view bottom, and then
                            // the wander restarts at landEnd - 1.
                            if (velocityY[spriteSlot] == 8000) {
                                frameIndex[spriteSlot] = 23;
                                if (entityY[spriteSlot] > toFixed(viewHeight) - 8000) {
                                    routeMarks[spriteSlot] = (short) (landEnd - 1);
                                    velocityY[spriteSlot] = 0;
                                }
                            } else if (hurt[spriteSlot]) {
                                velocityX[spriteSlot] = 0;
                                velocityY[spriteSlot] = 8000;
                            } else if (routeMarks[spriteSlot] == landEnd) {
                                // pick a random drift that stays on screen for the whole wander
                                do {
                                    // nextInt() % 3250 yields -3249 to 3249 before toShort, so
                                    // both directions are possible.
                                    velocityX[spriteSlot] = toShort(random.nextInt() % 3250);
                                } while (entityX[spriteSlot] + velocityX[spriteSlot] * wanderTicks - toFixed(getFrameWidth(spriteSlot)) < 0
                                        || entityX[spriteSlot] + velocityX[spriteSlot] * wanderTicks + toFixed(getFrameWidth(spriteSlot)) > toFixed(screenWidth));
                                do {
                                    velocityY[spriteSlot] = toShort(random.nextInt() % 2000);
                                } while (entityY[spriteSlot] + velocityY[spriteSlot] * wanderTicks - toFixed(getFrameHeight(spriteSlot)) < 0
                                        || entityY[spriteSlot] + velocityY[spriteSlot] * wanderTicks + toFixed(getFrameHeight(spriteSlot)) > toFixed(viewHeight));
                            }
                        }
                        break behavior;
                    }
                case 106:
                    applyFrictionX = true;
                    // The X and Y sines are 48 marks apart, which traces a loop.
                    velocityY[spriteSlot] = toShort(scaledSin(2800, 1882, (int) routeMarks[spriteSlot]));
                    velocityX[spriteSlot] = toShort(scaledSin(3000, 1882, routeMarks[spriteSlot] + 48));
                    // Each link records the chain origin and is moved out by toFixed(16) per link
                    // still due. chainRemaining counts down, and at mark 16 the next link spawns
                    // only while it is above 0.
                    if (routeMarks[spriteSlot] == 0) {
                        chainX = entityX[spriteSlot];
                        chainY = entityY[spriteSlot];
                        entityX[spriteSlot] += toFixed(16) * chainRemaining;
                        chainRemaining--;
                    }
                    if (routeMarks[spriteSlot] == 16 && chainRemaining > 0) {
                        spawnSprite(chainX - toFixed(toShort(64)), chainY, entityTypes[spriteSlot]);
                    }
                    break behavior;
                case 107:
                    applyFrictionX = true;
                    // It moves left until the top-left or bottom-left corner touches a tile that
                    // reads 1. Then type 123 climbs and every other type descends.
                    if (getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] - halfHeight(spriteSlot), false) != 1
                            && getCollision(entityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot] + halfHeight(spriteSlot), false) != 1) {
                        velocityY[spriteSlot] = 0;
                        velocityX[spriteSlot] = toShort(-1250);
                        break behavior;
                    }
                    velocityX[spriteSlot] = 0;
                    if (entityTypes[spriteSlot] == 123) {
                        velocityY[spriteSlot] = toShort(-2000);
                        break behavior;
                    }
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                // Behaviours 108 to 121 are fixed headings stepping clockwise from straight up.
                // There are 14 in all, with no purely horizontal one. The magnitudes before
                // toShort lie between 4500 and about 4950.
                case 108:
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(-4500);
                    break behavior;
                case 109:
                    velocityX[spriteSlot] = toShort(1750);
                    velocityY[spriteSlot] = toShort(-4250);
                    break behavior;
                case 110:
                    velocityX[spriteSlot] = toShort(3500);
                    velocityY[spriteSlot] = toShort(-3500);
                    break behavior;
                case 111:
                    velocityX[spriteSlot] = toShort(4500);
                    velocityY[spriteSlot] = toShort(-2000);
                    break behavior;
                case 112:
                    velocityX[spriteSlot] = toShort(4500);
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                case 113:
                    velocityX[spriteSlot] = toShort(3500);
                    velocityY[spriteSlot] = toShort(3500);
                    break behavior;
                case 114:
                    velocityX[spriteSlot] = toShort(1750);
                    velocityY[spriteSlot] = toShort(4250);
                    break behavior;
                case 115:
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(4500);
                    break behavior;
                case 116:
                    velocityX[spriteSlot] = toShort(-1750);
                    velocityY[spriteSlot] = toShort(4250);
                    break behavior;
                case 117:
                    velocityX[spriteSlot] = toShort(-3500);
                    velocityY[spriteSlot] = toShort(3500);
                    break behavior;
                case 118:
                    velocityX[spriteSlot] = toShort(-4500);
                    velocityY[spriteSlot] = toShort(2000);
                    break behavior;
                case 119:
                    velocityX[spriteSlot] = toShort(-4500);
                    velocityY[spriteSlot] = toShort(-2000);
                    break behavior;
                case 120:
                    velocityX[spriteSlot] = toShort(-3500);
                    velocityY[spriteSlot] = toShort(-3500);
                    break behavior;
                case 121:
                    velocityX[spriteSlot] = toShort(-1750);
                    velocityY[spriteSlot] = toShort(-4250);
                    break behavior;
                case 153:
                    {
                        short speed = toShort(2000);
                        int idleMark = 0;
                        int horizontalMark = 1;
                        int verticalMark = 2;
                        applyFrictionX = true;
                        // X is cleared every frame, so the horizontal chase below always starts
                        // from rest.
                        velocityX[spriteSlot] = 0;
                        // Mark 0 picks the first axis: type 174 aligns horizontally first and
                        // other types vertically. Each axis is held until the entity is within one
                        // step of the player, and then it switches to the other.
                        if (routeMarks[spriteSlot] == idleMark) {
                            if (entityTypes[spriteSlot] == 174) {
                                routeMarks[spriteSlot] = (short) horizontalMark;
                            } else {
                                routeMarks[spriteSlot] = (short) verticalMark;
                            }
                        }
                        if (routeMarks[spriteSlot] == verticalMark) {
                            if (velocityY[spriteSlot] == 0) {
                                if (entityY[spriteSlot] < entityY[0]) {
                                    velocityY[spriteSlot] = speed;
                                } else if (entityY[spriteSlot] > entityY[0]) {
                                    velocityY[spriteSlot] = (short) -speed;
                                }
                            }
                            if (entityY[spriteSlot] >= entityY[0] - speed && entityY[spriteSlot] <= entityY[0] + speed) {
                                velocityY[spriteSlot] = 0;
                                routeMarks[spriteSlot] = (short) horizontalMark;
                            }
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        if (velocityX[spriteSlot] == 0) {
                            if (entityX[spriteSlot] < entityX[0]) {
                                velocityX[spriteSlot] += speed;
                            } else if (entityX[spriteSlot] > entityX[0]) {
                                velocityX[spriteSlot] -= speed;
                            }
                        }
                        if (entityX[spriteSlot] >= entityX[0] - speed && entityX[spriteSlot] <= entityX[0] + speed) {
                            routeMarks[spriteSlot] = (short) verticalMark;
                        }
                        routeMarks[spriteSlot]--;
                        break behavior;
                    }
                case 173:
                    {
                        short verticalSpeed = toShort(1750);
                        short horizontalSpeed = toShort(2000);
                        // Mark 0 sets the starting direction by type, and the bounce checks start
                        // on the next mark. Types other than 189, 190 and 191 never move here.
                        if (routeMarks[spriteSlot] == 0) {
                            applyFrictionX = true;
                            velocityX[spriteSlot] = 0;
                            switch (entityTypes[spriteSlot]) {
                                case 189:
                                    velocityX[spriteSlot] -= horizontalSpeed;
                                    break behavior;
                                case 190:
                                    velocityY[spriteSlot] = (short) -verticalSpeed;
                                    break behavior;
                                case 191:
                                    velocityY[spriteSlot] = verticalSpeed;
                                    break behavior;
                                default:
                                    break behavior;
                            }
                        }
                        if (entityTypes[spriteSlot] == 189) {
                            // While scrolling is paused, a velocity that is not exactly plus or
                            // minus horizontalSpeed still carries the drift added at mark 0.
                            // Adding the drift back leaves the plain speed.
                            if (scrollPaused && velocityX[spriteSlot] + horizontalSpeed != 0 && velocityX[spriteSlot] - horizontalSpeed != 0) {
                                velocityX[spriteSlot] += toFixed(driftSpeed);
                            }
                            // The entity keeps going while it stays on screen and the tile under
                            // its leading edge is non-zero. Running onto a 0 tile or reaching a
                            // screen edge reverses it.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] - halfWidth(spriteSlot) >= 0
                                    && entityX[spriteSlot] + velocityX[spriteSlot] + halfWidth(spriteSlot) <= toFixed(screenWidth)
                                    && (getCollision(entityX[spriteSlot] + velocityX[spriteSlot] + halfWidth(spriteSlot), entityY[spriteSlot], false) != 0
                                    || velocityX[spriteSlot] + toFixed(driftSpeed) <= 0)
                                    && (getCollision(entityX[spriteSlot] + velocityX[spriteSlot] - halfWidth(spriteSlot), entityY[spriteSlot], false) != 0
                                    || velocityX[spriteSlot] + toFixed(driftSpeed) >= 0)) {
                                break behavior;
                            }
                            // The reversal is done on the ground-relative speed. With drift D and
                            // speed H, a stored -H - D becomes -H, then H, then H - D. Mirroring
                            // the raw value instead would change the speed by 2D.
                            if (!scrollPaused) {
                                velocityX[spriteSlot] += toFixed(driftSpeed);
                            }
                            velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                            if (!scrollPaused) {
                                velocityX[spriteSlot] -= toFixed(driftSpeed);
                            }
                            break behavior;
                        }
                        // Vertical types move only while both the top and bottom probes after the
                        // next step read non-zero. Leaving that run reverses them.
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot] + velocityY[spriteSlot] + halfHeight(spriteSlot), false) != 0
                                && getCollision(entityX[spriteSlot], entityY[spriteSlot] + velocityY[spriteSlot] - halfHeight(spriteSlot), false) != 0) {
                            break behavior;
                        }
                        velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                        break behavior;
                    }
                case 192:
                    if (routeMarks[spriteSlot] == 0) {
                        switch (entityTypes[spriteSlot]) {
                            case 192:
                                // At mark 0 these values of 1 or -1 seed only a direction for
                                // steerToward. Types not listed start from their current velocity.
                                velocityX[spriteSlot] = 1;
                                velocityY[spriteSlot] = 1;
                                break;
                            case 251:
                                velocityY[spriteSlot] = 1;
                                break;
                            case 252:
                            case 253:
                                velocityX[spriteSlot] = -1;
                                velocityY[spriteSlot] = 1;
                                break;
                            case 254:
                            case 255:
                                velocityX[spriteSlot] = -1;
                                velocityY[spriteSlot] = -1;
                                break;
                            case 256:
                                velocityY[spriteSlot] = -1;
                                break;
                            default:
                                break;
                        }
                    }
                    steerToward(spriteSlot, 0, toShort(4500), 3500);
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 202:
                    {
                        int delayStep = 8;
                        int count = 8;
                        // The burst is eight type-284 entities, started at marks 0, -8 and so on
                        // down to -56 so they set off one after another. The spawner then removes
                        // itself.
                        for (int n = 0; n < count; n++) {
                            int spawned = spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 284);
                            routeMarks[spawned] = (short) -(n * delayStep);
                        }
                        removeSprite(spriteSlot);
                        break behavior;
                    }
                case 203:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(-3125);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        // Only cells that read 0 are overwritten, so an existing tile is never
                        // replaced. Tile 59 is the value behaviour 4 treats as passable.
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 204:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = toShort(3125);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 205:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(5000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 206:
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    velocityY[spriteSlot] = toShort(-5000);
                    if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                        setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                    }
                    break behavior;
                case 208:
                    {
                        applyFrictionX = true;
                        int riseEnd = colStride[1];
                        int arcEnd = riseEnd + rowStride[1] * 7;
                        if (routeMarks[spriteSlot] < riseEnd) {
                            velocityX[spriteSlot] = 0;
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] < arcEnd) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - riseEnd, true, spriteSlot);
                        } else {
                            applyFrictionX = false;
                        }
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot], true) == 0) {
                            setTile(entityX[spriteSlot], entityY[spriteSlot], (short) 59);
                        }
                        break behavior;
                    }
                case 210:
                    {
                        int count = 6;
                        int delayStep = -5;
                        // The first child is the next type up and starts at once. The five others
                        // are two types up, starting at marks -5 to -25.
                        for (int n = 0; n < count; n++) {
                            if (n == 0) {
                                spawnSprite(entityX[spriteSlot], entityY[spriteSlot], entityTypes[spriteSlot] + 1);
                            } else {
                                int spawned = spawnSprite(entityX[spriteSlot], entityY[spriteSlot], entityTypes[spriteSlot] + 2);
                                routeMarks[spawned] = (short) (n * delayStep);
                            }
                        }
                        removeSprite(spriteSlot);
                        break behavior;
                    }
                case 211:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[1];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1] * 3;
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(1, 2, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] <= phase3) {
                            setVelocity(1, 1, routeMarks[spriteSlot] - phase2, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 212:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[0];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1] * 2;
                        int phase4 = phase3 + rowStride[1] * 3;
                        int phase5 = phase4 + rowStride[0];
                        int phase6 = phase5 + rowStride[0] * 3;
                        int phase7 = phase6 + rowStride[0];
                        int phase8 = phase7 + colStride[1];
                        int phase9 = phase8 + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] >= phase3) {
                            if (routeMarks[spriteSlot] < phase4) {
                                setVelocity(1, 1, routeMarks[spriteSlot] - phase3, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] >= phase5) {
                                if (routeMarks[spriteSlot] < phase6) {
                                    setVelocity(0, 4, routeMarks[spriteSlot] - phase5, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase7) {
                                    setVelocity(0, 1, routeMarks[spriteSlot] - phase6, false, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase8) {
                                    setVelocity(1, 6, routeMarks[spriteSlot] - phase7, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] <= phase9) {
                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase8, false, spriteSlot);
                                }
                            }
                        }
                    }
                    break behavior;
                case 213:
                    if (routeMarks[spriteSlot] >= 0) {
                        int riseEnd = colStride[1];
                        int arcEnd = riseEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < riseEnd) {
                            velocityY[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 4, routeMarks[spriteSlot] - riseEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 214:
                    if (routeMarks[spriteSlot] >= 0) {
                        int fallEnd = colStride[1] * 2;
                        int arcEnd = fallEnd + colStride[0] * 2;
                        int waitEnd = arcEnd + colStride[1] + rowStride[0];
                        int returnEnd = waitEnd + colStride[0];
                        if (routeMarks[spriteSlot] < fallEnd) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 0, routeMarks[spriteSlot] - fallEnd, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] > waitEnd && routeMarks[spriteSlot] <= returnEnd) {
                            setVelocity(0, 4, routeMarks[spriteSlot] - waitEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 215:
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[0];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + colStride[1];
                        int phase4 = phase3 + colStride[1];
                        if (routeMarks[spriteSlot] < phase1) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - 0, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase2) {
                            setVelocity(1, 5, routeMarks[spriteSlot] - phase1, false, spriteSlot);
                        } else {
                            setVelocity(1, 1, routeMarks[spriteSlot] - phase2, true, spriteSlot);
                            // Reaching the last mark of phase 3 rewinds to just before phase1, so
                            // the last two segments repeat forever.
                            if (routeMarks[spriteSlot] == phase3 - 1) {
                                routeMarks[spriteSlot] = (short) (phase1 - 1);
                            }
                        }
                    }
                    break behavior;
                case 216:
                    if (routeMarks[spriteSlot] >= 0) {
                        int fallEnd = colStride[1];
                        int arcEnd = fallEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < fallEnd) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 0, routeMarks[spriteSlot] - fallEnd, true, spriteSlot);
                        }
                    }
                    break behavior;
                case 217:
                    if (routeMarks[spriteSlot] >= 0) {
                        int moveEnd = colStride[1] * 2;
                        int arcEnd = moveEnd + colStride[0] * 2;
                        if (routeMarks[spriteSlot] < moveEnd) {
                            velocityX[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] <= arcEnd) {
                            setVelocity(0, 6, routeMarks[spriteSlot] - moveEnd, false, spriteSlot);
                        }
                    }
                    if (entityTypes[spriteSlot] != 235 && entityTypes[spriteSlot] != 236) {
                        break behavior;
                    }
                    velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                    break behavior;
                case 230:
                    freezeX = true;
                    if (routeMarks[spriteSlot] < toShort(64)) {
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(80)) {
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(144)) {
                        frameIndex[spriteSlot] = 1;
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(160)) {
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                    routeMarks[spriteSlot] = -1;
                    frameIndex[spriteSlot] = -1;
                    break behavior;
                case 231:
                    // the first swooping entity decides the shared vertical direction
                    if (routeMarks[spriteSlot] == 6 && steerDirection == 99) {
                        if (entityY[0] < entityY[spriteSlot] - toFixed(getFrameHeight(spriteSlot))) {
                            steerDirection = -1;
                        } else if (entityY[0] > entityY[spriteSlot] + toFixed(getFrameHeight(spriteSlot))) {
                            steerDirection = 1;
                        } else {
                            steerDirection = 0;
                        }
                    }
                    velocityX[spriteSlot] = toShort(-8000);
                    if (routeMarks[spriteSlot] >= 6) {
                        // Entities that reach mark 6 after the direction was chosen reuse it, so
                        // the whole group swoops the same way.
                        velocityY[spriteSlot] = toShort(scaledSin(3000, 6000, routeMarks[spriteSlot] - 6) * steerDirection);
                    }
                    break behavior;
                case 232:
                    freezeX = true;
                    // For the first 256 marks the boss can be hit, and its health is mirrored into
                    // bossHealth every frame. At mark 128 it releases three type-39 entities,
                    // spread around its centre.
                    if (routeMarks[spriteSlot] < toShort(256)) {
                        steerDirection = 99;
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        frameIndex[spriteSlot] = -1;
                        if (routeMarks[spriteSlot] == toShort(128)) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot] - halfHeight(spriteSlot) / 2, 39);
                            spawnSprite(entityX[spriteSlot] - halfWidth(spriteSlot) / 2, entityY[spriteSlot], 39);
                            spawnSprite(entityX[spriteSlot] + halfWidth(spriteSlot) / 2, entityY[spriteSlot] + halfHeight(spriteSlot) / 2, 39);
                        }
                        break behavior;
                    }
                    // Marks between 256 and 280 change nothing, so invulnerable and the frame stay
                    // as the previous phase left them.
                    if (routeMarks[spriteSlot] < toShort(280)) {
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(280) + 24) {
                        // Only the second half of the 24-mark window fires, spawning a type-271
                        // entity on each mark divisible by 3.
                        if (routeMarks[spriteSlot] >= toShort(280) + 12 && routeMarks[spriteSlot] % 3 == 0) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 271);
                        }
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < toShort(280) + 24 + toShort(64)) {
                        frameIndex[spriteSlot] = 24;
                        break behavior;
                    }
                    // After the cycle the mark goes back to 280 with invulnerable set. Every
                    // repeat of the attack runs invulnerable, and the vulnerable window before
                    // mark 256 is never entered again.
                    steerDirection = 99;
                    invulnerable = true;
                    frameIndex[spriteSlot] = 24;
                    routeMarks[spriteSlot] = toShort(280);
                    break behavior;
                case 233:
                    {
                        applyFrictionX = true;
                        int index = entityTypes[spriteSlot] - 273 + 1;
                        // spawnerCount is a divisor here and must be non-zero. Example: type 274
                        // gives index 2, so with spawnerCount 4 the scale is toFixed(2) / 4, and
                        // each index also shifts the sine phase by 2 marks.
                        int scale = toFixed(index) / spawnerCount;
                        velocityX[spriteSlot] = toShort(multiplyFixed(scale, scaledSin(3000, 5000, routeMarks[spriteSlot] + index * 2 - 18)));
                        velocityY[spriteSlot] = toShort(multiplyFixed(scale, -scaledSin(3000, 5000, routeMarks[spriteSlot] + index * 2 - 20)));
                        break behavior;
                    }
                case 240:
                    if (routeMarks[spriteSlot] == 0) {
                        if (entityTypes[spriteSlot] != 240 && entityTypes[spriteSlot] != 242 && entityTypes[spriteSlot] != 244
                                && entityTypes[spriteSlot] != 246 && entityTypes[spriteSlot] != 248) {
                            routeMarks[spriteSlot] = 1;
                        } else {
                            routeMarks[spriteSlot] = toShort(-9);
                        }
                    }
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = 1;
                    }
                    applyFrictionX = true;
                    velocityX[spriteSlot] = 0;
                    if (routeMarks[spriteSlot] >= 0) {
                        int phase1 = rowStride[1];
                        int phase2 = phase1 + colStride[1];
                        int phase3 = phase2 + rowStride[1];
                        int phase4 = phase3 + colStride[2];
                        int phase5 = phase4 + colStride[1];
                        if (routeMarks[spriteSlot] < phase1) {
                            velocityY[spriteSlot] = toShort(4200);
                        } else if (routeMarks[spriteSlot] <= phase2) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - phase1, true, spriteSlot);
                        } else if (routeMarks[spriteSlot] < phase3) {
                            velocityX[spriteSlot] = toShort(-4200);
                        } else if (routeMarks[spriteSlot] < phase4) {
                            setVelocity(2, 6, routeMarks[spriteSlot] - phase3, false, spriteSlot);
                        } else if (routeMarks[spriteSlot] <= phase5) {
                            setVelocity(1, 0, routeMarks[spriteSlot] - phase4, true, spriteSlot);
                        }
                    }
                    frameIndex[spriteSlot] = (byte) (directionOf(spriteSlot) - 1);
                    break behavior;
                case 243:
                    freezeX = true;
                    if (routeMarks[spriteSlot] == 0) {
                        routeMarks[spriteSlot] = toShort(-128);
                    }
                    // Mark -1 ends the -128 countdown. The mark then switches to tracking health,
                    // offset by one, while the boss is invulnerable.
                    if (routeMarks[spriteSlot] == -1) {
                        routeMarks[spriteSlot] = (short) (health[spriteSlot] + 1);
                    }
                    if (routeMarks[spriteSlot] < 0) {
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        if (frameIndex[spriteSlot] == 0) {
                            frameIndex[spriteSlot] = -1;
                        }
                    } else {
                        invulnerable = true;
                        // The mark is reset to health each frame, so after one advance it equals
                        // health + 1 again. Any change in health breaks that match and restarts
                        // the vulnerable countdown at -128.
                        if (routeMarks[spriteSlot] - 1 != health[spriteSlot]) {
                            routeMarks[spriteSlot] = toShort(-128);
                        } else {
                            routeMarks[spriteSlot] = (short) health[spriteSlot];
                        }
                    }
                    // fire a six-way burst from a random spawner
                    if (scrollPaused && ++shotTimer >= shotInterval - toPixel(shotInterval / 2 * difficultyScale)) {
                        // The array is sized by spawnerCount, so spawnerCount must be at least the
                        // number of live type-284 entities. A larger count of them overruns the
                        // array in the loop below.
                        int[] spawners = new int[spawnerCount];
                        int found = 0;
                        for (int other = 0; other < 60; other++) {
                            if (entityTypes[other] == 284) {
                                spawners[found] = other;
                                found++;
                            }
                        }
                        // found is the modulus, so at least one type-284 entity must exist when
                        // the burst fires. With none, % 0 throws ArithmeticException. Math.abs
                        // folds the negative remainders of nextInt into 0 to found-1.
                        int pick = Math.abs(random.nextInt() % found);
                        short shotSpeed = toShort(3000 + toPixel(3000 * difficultyScale));
                        // Six shots of type 290 leave the same spawner at headings spaced 60000
                        // apart, all at the same speed.
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(0), shotSpeed), multiplyFixed(sine(0), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(60000), shotSpeed), multiplyFixed(sine(60000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(120000), shotSpeed), multiplyFixed(sine(120000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(180000), shotSpeed), multiplyFixed(sine(180000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(240000), shotSpeed), multiplyFixed(sine(240000), shotSpeed), 290, -1);
                        spawnInSlot(entityX[spawners[pick]], entityY[spawners[pick]], multiplyFixed(cosine(300000), shotSpeed), multiplyFixed(sine(300000), shotSpeed), 290, -1);
                        shotTimer = 0;
                    }
                    break behavior;
                case 244:
                    {
                        int phase1 = colStride[0];
                        int phase2 = phase1 + colStride[0];
                        int phase3 = phase2 + colStride[0];
                        int phase4 = phase3 + colStride[0];
                        int phase5 = phase4 + colStride[0] + rowStride[0];
                        int phase6 = phase5 + colStride[0];
                        int phase7 = phase6 + colStride[1] * 2;
                        int phase8 = phase7 + colStride[1];
                        int phase9 = phase8 + colStride[0] * 2;
                        int phase10 = phase9 + colStride[0];
                        int phase11 = phase10 + rowStride[0];
                        int phase12 = phase11 + rowStride[1] * 7;
                        int phase13 = phase12 + rowStride[1] * 5 + rowStride[0];
                        int phase14 = phase13 + colStride[1] * 2;
                        int phase15 = phase14 + colStride[1] * 3 + rowStride[1];
                        int phase16 = phase15 + colStride[1] * 3;
                        int phase17 = phase16 + rowStride[1] + colStride[1];
                        int phase18 = phase17 + colStride[0] * 4;
                        int phase19 = phase18 + colStride[0] * 2;
                        int phase20 = phase19 + colStride[1];
                        int phase21 = phase20 + colStride[1] * 3;
                        int phase22 = phase21 + colStride[0] * 2;
                        int phase23 = phase22 + colStride[0] * 5;
                        int phase24 = phase23 + colStride[1];
                        int phase25 = phase24 + colStride[1] * 8;
                        int phase26 = phase25 + rowStride[2];
                        int phase27 = phase26 + colStride[0] * 5;
                        int phase28 = phase27 + colStride[1] + colStride[0];
                        int phase29 = phase28 + colStride[1];
                        int phase30 = phase29 + colStride[1];
                        int phase31 = phase30 + colStride[1] * 8;
                        int phase32 = phase31 + colStride[2];
                        int phase33 = phase32 + rowStride[0];
                        int phase34 = phase33 + colStride[0] * 4;
                        int phase35 = phase34 + colStride[2];
                        int phase36 = phase35 + colStride[0];
                        int phase37 = phase36 + colStride[1];
                        if (routeMarks[spriteSlot] >= 0) {
                            // The gaps between some phases have no branch: phase9 to phase10,
                            // phase13 to phase14, phase19 to phase20, phase21 to phase22, phase23
                            // to phase24, phase27 to phase28 and phase36 to phase37. During these
                            // the velocity set by the previous phase simply carries on.
                            if (routeMarks[spriteSlot] < phase1) {
                                anchorX = -1;
                                anchorY = -1;
                                returnX = -1;
                                returnY = -1;
                                loopCount = 0;
                                setVelocity(0, 5, routeMarks[spriteSlot] - 0, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase2) {
                                setVelocity(0, 1, routeMarks[spriteSlot] - phase1, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase3) {
                                setVelocity(0, 5, routeMarks[spriteSlot] - phase2, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase4) {
                                setVelocity(0, 1, routeMarks[spriteSlot] - phase3, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase5) {
                                setVelocity(0, 5, routeMarks[spriteSlot] - phase4, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase6) {
                                // This phase sets its velocity only on its first mark and then
                                // lets it run unchanged until phase6.
                                if (routeMarks[spriteSlot] == phase5) {
                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase5, false, spriteSlot);
                                }
                            } else if (routeMarks[spriteSlot] < phase7) {
                                setVelocity(1, 0, routeMarks[spriteSlot] - phase6, false, spriteSlot);
                            } else if (routeMarks[spriteSlot] < phase8) {
                                if (routeMarks[spriteSlot] == phase7) {
                                    setVelocity(1, 4, routeMarks[spriteSlot] - phase7, false, spriteSlot);
                                }
                            } else if (routeMarks[spriteSlot] < phase9) {
                                setVelocity(0, 4, routeMarks[spriteSlot] - phase8, true, spriteSlot);
                            } else if (routeMarks[spriteSlot] >= phase10) {
                                if (routeMarks[spriteSlot] < phase11) {
                                    if (routeMarks[spriteSlot] == phase11 - 1) {
                                        setVelocity(0, 7, routeMarks[spriteSlot] - phase10, true, spriteSlot);
                                    }
                                } else if (routeMarks[spriteSlot] < phase12) {
                                    setVelocity(1, 0, routeMarks[spriteSlot] - phase11, true, spriteSlot);
                                } else if (routeMarks[spriteSlot] < phase13) {
                                    setVelocity(1, 1, routeMarks[spriteSlot] - phase12, false, spriteSlot);
                                } else if (routeMarks[spriteSlot] >= phase14) {
                                    if (routeMarks[spriteSlot] < phase15) {
                                        setVelocity(1, 7, routeMarks[spriteSlot] - phase14, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase16) {
                                        setVelocity(1, 2, routeMarks[spriteSlot] - phase15, true, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase17) {
                                        setVelocity(1, 0, routeMarks[spriteSlot] - phase16, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase18) {
                                        setVelocity(0, 5, routeMarks[spriteSlot] - phase17, true, spriteSlot);
                                    } else if (routeMarks[spriteSlot] < phase19) {
                                        setVelocity(0, 3, routeMarks[spriteSlot] - phase18, false, spriteSlot);
                                    } else if (routeMarks[spriteSlot] >= phase20) {
                                        if (routeMarks[spriteSlot] < phase21) {
                                            setVelocity(1, 1, routeMarks[spriteSlot] - phase20, true, spriteSlot);
                                        } else if (routeMarks[spriteSlot] >= phase22) {
                                            if (routeMarks[spriteSlot] < phase23) {
                                                setVelocity(0, 1, routeMarks[spriteSlot] - phase22, false, spriteSlot);
                                            } else if (routeMarks[spriteSlot] >= phase24) {
                                                if (routeMarks[spriteSlot] < phase25) {
                                                    // -1 means no anchor is recorded yet. The position
                                                    // at the first frame of this window is stored and
                                                    // then held every frame. Because it is reset only
                                                    // before phase1, every later loop pins the entity to
                                                    // that same first anchor.
                                                    if (anchorX == -1) {
                                                        anchorX = entityX[spriteSlot];
                                                        anchorY = entityY[spriteSlot];
                                                    }
                                                    entityX[spriteSlot] = anchorX;
                                                    entityY[spriteSlot] = anchorY;
                                                } else if (routeMarks[spriteSlot] < phase26) {
                                                    setVelocity(2, 6, routeMarks[spriteSlot] - phase25, false, spriteSlot);
                                                } else if (routeMarks[spriteSlot] < phase27) {
                                                    setVelocity(0, 0, routeMarks[spriteSlot] - phase26, true, spriteSlot);
                                                } else if (routeMarks[spriteSlot] >= phase28) {
                                                    if (routeMarks[spriteSlot] < phase29) {
                                                        setVelocity(1, 6, routeMarks[spriteSlot] - phase28, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase30) {
                                                        setVelocity(1, 0, routeMarks[spriteSlot] - phase29, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase31) {
                                                        // The return point follows the same -1 rule and is
                                                        // likewise kept across loops.
                                                        if (returnX == -1) {
                                                            returnX = entityX[spriteSlot];
                                                            returnY = entityY[spriteSlot];
                                                        }
                                                        entityX[spriteSlot] = returnX;
                                                        entityY[spriteSlot] = returnY;
                                                    } else if (routeMarks[spriteSlot] < phase32) {
                                                        setVelocity(2, 2, routeMarks[spriteSlot] - phase31, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase33) {
                                                        setVelocity(0, 4, routeMarks[spriteSlot] - phase32, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase34) {
                                                        setVelocity(0, 3, routeMarks[spriteSlot] - phase33, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase35) {
                                                        setVelocity(2, 5, routeMarks[spriteSlot] - phase34, true, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] < phase36) {
                                                        setVelocity(0, 1, routeMarks[spriteSlot] - phase35, false, spriteSlot);
                                                    } else if (routeMarks[spriteSlot] >= phase37) {
                                                        // Each pass through the last phase jumps back to
                                                        // phase24 until loopCount reaches loopLimit, and
                                                        // then the entity's health is set to 0. loopLimit 1
                                                        // or less ends it after the first pass.
                                                        if (++loopCount < loopLimit) {
                                                            routeMarks[spriteSlot] = (short) phase24;
                                                        } else {
                                                            health[spriteSlot] = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The frame is sent back to 0 once the index would reach the last frame of
                        // the animation, so that frame is never shown.
                        if (frameIndex[spriteSlot] + 1 == frameTable[typeAnim[entityTypes[spriteSlot]]].length) {
                            frameIndex[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 251:
                    if (routeMarks[spriteSlot] == 0) {
                        if (entityTypes[spriteSlot] == 300) {
                            invulnerable = false;
                            bossHealth = health[spriteSlot];
                            // Type 300 rises at -2000 while its top edge would stay below 0,
                            // holding mark 0. Once there, it names the first type-301 entity as
                            // the attacker.
                            if (entityY[spriteSlot] + velocityY[spriteSlot] - halfHeight(spriteSlot) > 0) {
                                velocityY[spriteSlot] = toShort(-2000);
                                formationSlot = -1;
                                routeMarks[spriteSlot]--;
                                break behavior;
                            }
                            for (int other = 0; other < 60; other++) {
                                if (entityTypes[other] == 301) {
                                    formationSlot = other;
                                    break;
                                }
                            }
                            break behavior;
                        }
                        // Any other type with this behaviour sets the shared invulnerable flag. It
                        // is pushed right and held at mark 0 while its next x is still inside the
                        // view width.
                        invulnerable = true;
                        if (entityX[spriteSlot] + velocityX[spriteSlot] <= toFixed(viewWidth)) {
                            velocityX[spriteSlot] = toShort(2000);
                            routeMarks[spriteSlot]--;
                        }
                        break behavior;
                    }
                    // pick a new random heading when about to leave the screen
                    if (entityX[spriteSlot] - halfWidth(spriteSlot) + velocityX[spriteSlot] < 0
                            || entityX[spriteSlot] + halfWidth(spriteSlot) + velocityX[spriteSlot] > toFixed(viewWidth)
                            || entityY[spriteSlot] - halfHeight(spriteSlot) + velocityY[spriteSlot] < 0
                            || entityY[spriteSlot] + halfHeight(spriteSlot) + velocityY[spriteSlot] > toFixed(viewHeight)) {
                        short wanderSpeed = toShort(3200);
                        int maxSpeed = wanderSpeed / 2 + toPixel(wanderSpeed / 2 * difficultyScale);
                        // maxSpeed is the modulus for both axes and must be positive. A zero value
                        // throws, and a negative one only flips the sign range.
                        velocityX[spriteSlot] = (short) (random.nextInt() % maxSpeed);
                        velocityY[spriteSlot] = (short) (random.nextInt() % maxSpeed);
                        if (entityTypes[spriteSlot] == 300) {
                            velocityX[spriteSlot] /= 2;
                            velocityY[spriteSlot] /= 2;
                        }
                        // This keeps each axis speed at least 320 away from zero. Examples: 0
                        // becomes 320, 499 becomes 819, -1 becomes -321 and -499 becomes -819. An
                        // entity can therefore never pick a heading that leaves it nearly parked.
                        if (velocityX[spriteSlot] > -500 && velocityX[spriteSlot] < 500) {
                            if (velocityX[spriteSlot] < 0) {
                                velocityX[spriteSlot] -= 320;
                            } else {
                                velocityX[spriteSlot] += 320;
                            }
                        }
                        if (velocityY[spriteSlot] > -500 && velocityY[spriteSlot] < 500) {
                            if (velocityY[spriteSlot] < 0) {
                                velocityY[spriteSlot] -= 320;
                            } else {
                                velocityY[spriteSlot] += 320;
                            }
                        }
                        // With viewWidth 240 the margin is 30 pixels. A new heading that points
                        // outward inside that margin is reversed.
                        if (entityX[spriteSlot] < toFixed(viewWidth / 8) && velocityX[spriteSlot] < 0
                                || entityX[spriteSlot] > toFixed(viewWidth - viewWidth / 8) && velocityX[spriteSlot] > 0) {
                            velocityX[spriteSlot] = (short) -velocityX[spriteSlot];
                        }
                        if (entityY[spriteSlot] < toFixed(viewHeight / 8) && velocityY[spriteSlot] < 0
                                || entityY[spriteSlot] > toFixed(viewHeight - viewHeight / 8) && velocityY[spriteSlot] > 0) {
                            velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                        }
                    }
                    // invulnerable is set once none of types 301 to 310 remain.
                    if (entityTypes[spriteSlot] == 300 && countSprites(301) + countSprites(302) + countSprites(303) + countSprites(304)
                            + countSprites(305) + countSprites(306) + countSprites(307) + countSprites(308) + countSprites(309)
                            + countSprites(310) == 0) {
                        invulnerable = true;
                    }
                    break behavior;
                case 252:
                    {
                        short reload = toShort(80);
                        // The reload shortens with difficultyScale, down to half of the base.
                        // routeMarks is the reload timer and is reset to 0 on each shot.
                        int reloadTicks = reload - toPixel(reload / 2 * difficultyScale);
                        velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                        velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                        // Types 292 and 296 fire a type-69 shot only when the player is to the
                        // right and more level than above or below.
                        if ((entityTypes[spriteSlot] == 292 || entityTypes[spriteSlot] == 296)
                                && Math.abs(entityY[spriteSlot] - entityY[0]) < Math.abs(entityX[spriteSlot] - entityX[0])
                                && entityX[0] > entityX[spriteSlot] && routeMarks[spriteSlot] > reloadTicks) {
                            spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 69);
                            routeMarks[spriteSlot] = 0;
                        }
                        if (entityTypes[spriteSlot] != 299 && entityTypes[spriteSlot] != 297 && entityTypes[spriteSlot] != 298) {
                            break behavior;
                        }
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        // Types 297, 298 and 299 aim with the frame. They shoot at the player only
                        // when the player is to the left, more level than above or below, and
                        // reloaded.
                        if (Math.abs(dy) > Math.abs(dx)) {
                            if (dy < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        if (entityX[0] < entityX[spriteSlot] && routeMarks[spriteSlot] > reloadTicks) {
                            int shotSpeed = 3000 + toPixel(3000 * difficultyScale);
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], shotSpeed);
                            spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], aim[0], aim[1], 15, -1);
                            routeMarks[spriteSlot] = 0;
                        }
                        break behavior;
                    }
                case 260:
                    {
                        short baseSpeed = toShort(5400);
                        int speed = baseSpeed / 2 + toPixel(baseSpeed / 2 * difficultyScale);
                        // A type-300 entity must exist whenever this runs. With none, leader stays
                        // -1 and the velocity reads below index the arrays at -1.
                        int leader = -1;
                        for (int other = 0; other < 60; other++) {
                            if (entityTypes[other] == 300) {
                                leader = other;
                                break;
                            }
                        }
                        // If the entity in formationSlot is no longer of kind 6, the attacking
                        // role is taken by whichever formation member runs next.
                        if (formationSlot != -1 && typeKind[entityTypes[formationSlot]] != 6) {
                            formationSlot = spriteSlot;
                        }
                        if (routeMarks[spriteSlot] == 0) {
                            velocityX[spriteSlot] = velocityX[leader];
                            velocityY[spriteSlot] = velocityY[leader];
                            // Only the member named by formationSlot leaves mark 0. Every other
                            // member rides with the leader and is held at mark 0.
                            if (formationSlot != spriteSlot) {
                                routeMarks[spriteSlot]--;
                                break behavior;
                            }
                            // The attacker records its place relative to the leader before
                            // breaking away. Marks 3 and 4 steer back to that offset even though
                            // the leader keeps moving.
                            formationOffsetX = entityX[spriteSlot] - entityX[leader];
                            formationOffsetY = entityY[spriteSlot] - entityY[leader];
                            alignedX = false;
                            alignedY = false;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 1) {
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], speed);
                            velocityX[spriteSlot] = (short) aim[0];
                            velocityY[spriteSlot] = (short) aim[1];
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 2) {
                            // Mark 2 is held while the next step stays inside the view. The
                            // attacker moves on to returning only when it is about to leave the
                            // view.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] > 0 && entityX[spriteSlot] + velocityX[spriteSlot] < toFixed(viewWidth)
                                    && entityY[spriteSlot] + velocityY[spriteSlot] > 0 && entityY[spriteSlot] + velocityY[spriteSlot] < toFixed(viewHeight)) {
                                routeMarks[spriteSlot]--;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 3) {
                            int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[leader] + formationOffsetX, entityY[leader] + formationOffsetY, speed);
                            velocityX[spriteSlot] = (short) aim[0];
                            velocityY[spriteSlot] = (short) aim[1];
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == 4) {
                            // Each axis locks separately once it is within one speed step of its
                            // formation place. From then on it is pinned to the leader's position
                            // and velocity.
                            if (entityX[spriteSlot] > entityX[leader] + formationOffsetX - speed && entityX[spriteSlot] < entityX[leader] + formationOffsetX + speed) {
                                alignedX = true;
                            }
                            if (entityY[spriteSlot] > entityY[leader] + formationOffsetY - speed && entityY[spriteSlot] < entityY[leader] + formationOffsetY + speed) {
                                alignedY = true;
                            }
                            // Leaving the view while returning re-aims at the formation place and
                            // drops both locks, so the approach starts over.
                            if (entityX[spriteSlot] + velocityX[spriteSlot] < 0 || entityX[spriteSlot] + velocityX[spriteSlot] > toFixed(viewWidth)
                                    || entityY[spriteSlot] + velocityY[spriteSlot] < 0 || entityY[spriteSlot] + velocityY[spriteSlot] > toFixed(viewHeight)) {
                                int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[leader] + formationOffsetX, entityY[leader] + formationOffsetY, speed);
                                velocityX[spriteSlot] = (short) aim[0];
                                velocityY[spriteSlot] = (short) aim[1];
                                alignedX = false;
                                alignedY = false;
                            }
                            if (alignedX) {
                                entityX[spriteSlot] = entityX[leader] + formationOffsetX;
                                velocityX[spriteSlot] = velocityX[leader];
                            }
                            if (alignedY) {
                                entityY[spriteSlot] = entityY[leader] + formationOffsetY;
                                velocityY[spriteSlot] = velocityY[leader];
                            }
                            // back in formation: hand the attack over to the next member
                            if (alignedX && alignedY) {
                                routeMarks[spriteSlot] = -1;
                                // The next attacker is the first member in a later slot. If there
                                // is none, the search wraps to the lowest-numbered member. first
                                // stays 0 when no member exists, and formationSlot then becomes
                                // slot 0.
                                int first = 0;
                                for (int other = 0; other < 60; other++) {
                                    if (entityTypes[other] == 301 || entityTypes[other] == 302 || entityTypes[other] == 303 || entityTypes[other] == 304
                                            || entityTypes[other] == 305 || entityTypes[other] == 306 || entityTypes[other] == 307 || entityTypes[other] == 308
                                            || entityTypes[other] == 309 || entityTypes[other] == 310) {
                                        if (first == 0) {
                                            first = other;
                                        }
                                        if (other > spriteSlot) {
                                            formationSlot = other;
                                            break;
                                        }
                                    }
                                }
                                if (formationSlot == spriteSlot) {
                                    formationSlot = first;
                                }
                            } else {
                                routeMarks[spriteSlot]--;
                            }
                        }
                        break behavior;
                    }
                case 271:
                    {
                        short baseInterval = toShort(90);
                        // This scales with 1000 - difficultyScale, so a higher scale means a
                        // shorter interval, the opposite of the speed scaling elsewhere. The
                        // interval must be non-zero, since it is used as a modulus.
                        int spawnInterval = baseInterval / 2 + toPixel(baseInterval / 2 * (1000 - difficultyScale));
                        freezeX = true;
                        if (routeMarks[spriteSlot] < toShort(256)) {
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] > toShort(315)) {
                            frameIndex[spriteSlot]--;
                            // nextInt() % 2 == 0 holds for about half the draws, since odd
                            // negatives give -1. The same applies to the second check below.
                            if (routeMarks[spriteSlot] % spawnInterval == 0 && random.nextInt() % 2 == 0) {
                                // The sign flip turns -5 to 5 into 0 to 5, so the spawn is one of
                                // types 314 to 319.
                                int pick = random.nextInt() % 6;
                                if (pick < 0) {
                                    pick = -pick;
                                }
                                spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 314 + pick);
                                // A type-321 entity is added only while none exists.
                                if (random.nextInt() % 2 == 0 && countSprites(321) == 0) {
                                    spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 321);
                                }
                            }
                        }
                        break behavior;
                    }
                case 272:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    if (routeMarks[spriteSlot] == 0) {
                        invulnerable = false;
                        bossHealth = health[spriteSlot];
                        // This plain break leaves only the switch, not the labelled block, so a
                        // type-272 entity also runs the shared patrol cycle below. That cycle
                        // overwrites the X velocity just copied from the linked slot and turns on
                        // the scroll drift, so only the copied Y velocity survives.
                        break;
                    }
                    // Entities of this type whose left edge is at or past the right side of the
                    // view become vulnerable, and they turn invulnerable again once their left
                    // edge is back inside. This switching happens only while scrolling is paused.
                    if (scrollPaused) {
                        if (invulnerable && entityX[spriteSlot] - halfWidth(spriteSlot) >= toFixed(viewWidth)) {
                            invulnerable = false;
                            bossHealth = health[spriteSlot];
                            break;
                        }
                        if (!invulnerable && entityX[spriteSlot] - halfWidth(spriteSlot) < toFixed(viewWidth)) {
                            invulnerable = true;
                        }
                    }
                    break;
                case 273:
                    // Behaviour 273 sets nothing itself. Its plain break drops straight into the
                    // shared patrol cycle, so its whole movement comes from that cycle.
                    break;
                case 274:
                    {
                        short baseFall = toShort(5000);
                        int fallSpeed = baseFall / 2 + toPixel(baseFall / 2 * difficultyScale);
                        velocityY[spriteSlot] = (short) fallSpeed;
                        // Health drops by one each frame while on a tile that reads 1 or below the
                        // view.
                        if (getCollision(entityX[spriteSlot], entityY[spriteSlot], false) != 1 && entityY[spriteSlot] <= toFixed(viewHeight)) {
                            break behavior;
                        }
                        health[spriteSlot]--;
                        break behavior;
                    }
                case 275:
                    velocityX[spriteSlot] = velocityX[entityLink[spriteSlot]];
                    velocityY[spriteSlot] = velocityY[entityLink[spriteSlot]];
                    break behavior;
                case 276:
                    {
                        // It rises for 62 marks and holds until mark 190, firing aimed type-15
                        // shots at marks 105 and 148. Then it sinks until 252, after which its
                        // health is set to 0.
                        if (routeMarks[spriteSlot] < 62) {
                            velocityY[spriteSlot] = toShort(-1000);
                        } else if (routeMarks[spriteSlot] < 190) {
                            velocityY[spriteSlot] = 0;
                            if (routeMarks[spriteSlot] == 105 || routeMarks[spriteSlot] == 148) {
                                int shotSpeed = 3000 + toPixel(3000 * difficultyScale);
                                int[] aim = aimVector(entityX[spriteSlot], entityY[spriteSlot], entityX[0], entityY[0], shotSpeed);
                                spawnInSlot(entityX[spriteSlot], entityY[spriteSlot], toShort(aim[0]), toShort(aim[1]), 15, -1);
                            }
                        } else if (routeMarks[spriteSlot] < 252) {
                            velocityY[spriteSlot] = toShort(1000);
                        } else {
                            health[spriteSlot] = 0;
                        }
                        int dx = entityX[spriteSlot] - entityX[0];
                        int dy = entityY[spriteSlot] - entityY[0];
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {
                                frameIndex[spriteSlot] = 1;
                                break behavior;
                            }
                            frameIndex[spriteSlot] = -1;
                            break behavior;
                        }
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 282:
                    {
                        freezeX = true;
                        invulnerable = true;
                        int frameSpan = 19;
                        // With frameSpan 19 the phase boundaries fall at marks 163 (8 * 19 + 11),
                        // 227 (+64) and 308 (+128 + 17). The summon decision is taken once, at
                        // mark 162.
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11) {
                            frameIndex[spriteSlot] = -1;
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11) {
                                // The summon fires only on the cycle where summonCounter has
                                // reached 3 - difficulty. That is every 4th cycle on difficulty 0
                                // and every cycle on difficulty 3. Above 3 the target is negative,
                                // the counter never matches, and nothing is summoned.
                                if (summonCounter == 3 - difficulty) {
                                    // Only the first missing one of types 325, 326 and 327 is
                                    // created. If all three exist, nothing spawns but the counter
                                    // still resets.
                                    if (countSprites(325) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 325);
                                        summonHidden = false;
                                    } else if (countSprites(326) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 326);
                                    } else if (countSprites(327) == 0) {
                                        spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 327);
                                    }
                                    summonCounter = 0;
                                } else {
                                    summonCounter++;
                                }
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 64) {
                            if (summonHidden) {
                                frameIndex[spriteSlot] = -1;
                                break behavior;
                            }
                            if (frameIndex[spriteSlot] > 28) {
                                frameIndex[spriteSlot] = 28;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128 + 17) {
                            if (summonHidden) {
                                frameIndex[spriteSlot] = -1;
                                break behavior;
                            }
                            if (frameIndex[spriteSlot] == 0) {
                                frameIndex[spriteSlot] = -1;
                            }
                            break behavior;
                        }
                        // summonHidden is set when a type-327 entity exists at the end of the
                        // cycle. It keeps this entity's frame hidden in the next cycle until a new
                        // type-325 summon clears it.
                        if (countSprites(327) == 1) {
                            summonHidden = true;
                        }
                        routeMarks[spriteSlot] = -1;
                        frameIndex[spriteSlot] = -1;
                        break behavior;
                    }
                case 283:
                    {
                        freezeX = true;
                        int frameSpan = 19;
                        // Boundaries here are 152 (8 * 19), 163 and 291. For the first 152 marks
                        // the frame restarts every 19 marks, which gives eight runs of a 19-frame
                        // animation.
                        if (routeMarks[spriteSlot] < 8 * frameSpan) {
                            if (routeMarks[spriteSlot] % frameSpan == 0) {
                                frameIndex[spriteSlot] = 0;
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11) {
                            if (routeMarks[spriteSlot] == 8 * frameSpan) {
                                frameIndex[spriteSlot] = (byte) frameSpan;
                            }
                            // At mark 162 the entity is moved one view width to the right. At mark
                            // 290 it is moved back, so it is out of view for marks 163 to 290 at
                            // every view width.
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11) {
                                entityX[spriteSlot] += toFixed(viewWidth);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128) {
                            frameIndex[spriteSlot] = 32;
                            if (routeMarks[spriteSlot] + 1 == 8 * frameSpan + 11 + 128) {
                                entityX[spriteSlot] -= toFixed(viewWidth);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < 8 * frameSpan + 11 + 128 + 17) {
                            frameIndex[spriteSlot] = (byte) (frameIndex[spriteSlot] % (frameSpan + 11 + 128 + 17));
                            break behavior;
                        }
                        routeMarks[spriteSlot] = -1;
                        frameIndex[spriteSlot] = 0;
                        break behavior;
                    }
                case 285:
                    {
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0]);
                        short loopEnd = (short) (pauseEnd + colStride[0] * 4);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - approachEnd, true, spriteSlot);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        setVelocity(0, 3, routeMarks[spriteSlot] - pauseEnd, true, spriteSlot);
                        // The final arc repeats by rewinding to just before pauseEnd.
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (pauseEnd - 1);
                        }
                        break behavior;
                    }
                case 286:
                    {
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0]);
                        short arcEnd = (short) (pauseEnd + rowStride[0] * 3);
                        short loopEnd = (short) (arcEnd + colStride[1] * 4);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 2, routeMarks[spriteSlot] - approachEnd, true, spriteSlot);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < arcEnd) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - pauseEnd, true, spriteSlot);
                            break behavior;
                        }
                        setVelocity(1, 6, routeMarks[spriteSlot] - arcEnd, true, spriteSlot);
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (arcEnd - 1);
                        }
                        break behavior;
                    }
                case 287:
                    {
                        int repeats = 2;
                        // Type 327 waits one colStride[0] unit instead of two between arcs. Type
                        // 198 approaches faster and mirrors every vertical move.
                        if (entityTypes[spriteSlot] == 327) {
                            repeats = 1;
                        }
                        short approachEnd = (short) (rowStride[1] * 2);
                        short turnEnd = (short) (approachEnd + rowStride[0]);
                        short pauseEnd = (short) (turnEnd + rowStride[0] * 2);
                        short firstArcEnd = (short) (pauseEnd + colStride[0] * 2);
                        short firstWaitEnd = (short) (firstArcEnd + colStride[0] * repeats);
                        short secondArcEnd = (short) (firstWaitEnd + colStride[0] * 2);
                        short loopEnd = (short) (secondArcEnd + colStride[0] * repeats);
                        if (routeMarks[spriteSlot] < approachEnd) {
                            velocityX[spriteSlot] = toShort(-6800);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityX[spriteSlot] = toShort(-9800);
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < turnEnd) {
                            setVelocity(0, 6, routeMarks[spriteSlot] - approachEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < pauseEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < firstArcEnd) {
                            setVelocity(0, 7, routeMarks[spriteSlot] - pauseEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < firstWaitEnd) {
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] < secondArcEnd) {
                            setVelocity(0, 3, routeMarks[spriteSlot] - firstWaitEnd, false, spriteSlot);
                            if (entityTypes[spriteSlot] == 198) {
                                velocityY[spriteSlot] = (short) -velocityY[spriteSlot];
                            }
                            break behavior;
                        }
                        // The last stretch has no branch of its own, so the second arc's velocity
                        // carries on until the rewind to just before pauseEnd.
                        if (routeMarks[spriteSlot] == loopEnd - 1) {
                            routeMarks[spriteSlot] = (short) (pauseEnd - 1);
                        }
                        break behavior;
                    }
                case 288:
                    if (routeMarks[spriteSlot] < 32) {
                        velocityX[spriteSlot] = toShort(-2000);
                        break behavior;
                    }
                    if (routeMarks[spriteSlot] < 64) {
                        velocityX[spriteSlot] = 0;
                        break behavior;
                    }
                    velocityX[spriteSlot] = toShort(-2500);
                    // After mark 64 the vertical speed can only increase toward the sine value and
                    // never drops back.
                    if (toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 64)) > velocityY[spriteSlot]) {
                        velocityY[spriteSlot] = toShort(scaledSin(4000, 4500, routeMarks[spriteSlot] - 64));
                    }
                    break behavior;
                case 289:
                    {
                        // The script clock is held while scrolling runs, so the wave starts only
                        // once scrolling is paused.
                        if (!scrollPaused) {
                            routeMarks[spriteSlot]--;
                            break behavior;
                        }
                        // scripted wave: one spawn every interval
                        int interval = 64;
                        // Marks 64 to 1024, in steps of 64, spawn 16 entities at the right edge of
                        // the view, 8 each of types 200 and 201. Nothing happens at multiples 17
                        // to 19, and mark 1280 turns on auto-steer.
                        if (routeMarks[spriteSlot] == interval * 1) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 2) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 3) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 4) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 5) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 6) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 7) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 8) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 9) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 10) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 11) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 12) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 13) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 14) {
                            spawnSprite(toFixed(viewWidth), 0, 201);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 15) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 16) {
                            spawnSprite(toFixed(viewWidth), 0, 200);
                            break behavior;
                        }
                        if (routeMarks[spriteSlot] == interval * 20) {
                            autoSteer = true;
                        }
                        break behavior;
                    }
                // Unknown behaviour codes skip the patrol cycle. freezeX and applyFrictionX are
                // both false here, so the entity keeps exactly the velocity it had last frame.
                default:
                    break behavior;
            }
            // shared patrol cycle: wait, move left, pause, move right, pause
            applyFrictionX = true;
            // The cycle boundaries are 256, 288, 352, 384 and 448. Moving left for 32 marks and
            // right for 32 marks at the same speed brings the entity back to where it started,
            // relative to the ground.
            int idleEnd = 256;
            short leftEnd = (short) (idleEnd + 32);
            short pauseEnd = (short) (leftEnd + 64);
            short rightEnd = (short) (pauseEnd + 32);
            short cycleEnd = (short) (rightEnd + 64);
            if (routeMarks[spriteSlot] < idleEnd) {
                velocityX[spriteSlot] = 0;
            } else if (routeMarks[spriteSlot] < leftEnd) {
                // Type 313 releases one type-328 entity each time the leftward move begins.
                if (routeMarks[spriteSlot] == idleEnd && entityTypes[spriteSlot] == 313) {
                    spawnSprite(entityX[spriteSlot], entityY[spriteSlot], 328);
                }
                velocityX[spriteSlot] = toShort(-2000);
            } else if (routeMarks[spriteSlot] < pauseEnd) {
                velocityX[spriteSlot] = 0;
            } else if (routeMarks[spriteSlot] < rightEnd) {
                velocityX[spriteSlot] = toShort(2000);
            } else if (routeMarks[spriteSlot] < cycleEnd) {
                velocityX[spriteSlot] = 0;
            } else {
                // After mark 448 the cycle rewinds to just before 256, skipping the long initial
                // wait.
                routeMarks[spriteSlot] = (short) (idleEnd - 1);
            }
        }
        // scrolling carries the entity along with the level
        if (applyFrictionX && !scrollPaused) {
            // This makes velocities set above relative to the ground. While scrolling runs, the
            // drift is subtracted so the entity moves with the level.
            velocityX[spriteSlot] -= toFixed(driftSpeed);
        }
        // A frozen entity moves only with the scroll, or not at all while scrolling is paused,
        // whatever velocity the behaviour set.
        if (freezeX) {
            if (scrollPaused) {
                velocityX[spriteSlot] = 0;
            } else {
                velocityX[spriteSlot] = (short) -toFixed(driftSpeed);
            }
        }
    }
}
