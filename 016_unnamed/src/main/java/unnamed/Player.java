/*
 * Runs the player character as a state machine driven by an action code in `state`. `update` runs
 * once per tick while the screen is in state 5. It dispatches on `state`, applies per-tick
 * movement through `move` and steps the animation through `advanceFrame`, which can chain into a
 * follow-up state. `handleKey` and `endAction` turn input into state changes. `setState` is the
 * single place that picks the animation row and resets frame counters. World 2 uses its own set of
 * states (22–26) with free movement clamped to the camera. Other worlds use gravity, jumps and
 * tile collision. Much of the shared data is static on `GameLevel`, `GameMap` and `LevelData`.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Player {
    /**
     * Owning level, whose `enemies` and `sprites` arrays are read by `move`, `attack` and
     * `findHitTarget`.
     */
    public GameLevel game;
    
    /**
     * Horizontal speed used by states 3, 4, 15 and 16. Left or right during states 3/4 sets it to
     * 10, while `endAction` and entering state 9 clear it to 0.
     */
    public byte sideStep;
    
    /**
     * Up to 10 spawned actors from state 17. `paint` steps and draws each non-null slot, and state
     * 17 frees dead ones before reusing a slot.
     */
    public EnemyActor[] effects = new EnemyActor[10];
    
    /**
     * Position recorded by `move`, either as a fixed point inside certain stage ranges or as the
     * current spot when idle footing is blocked.
     */
    public short safeX, safeY;

    /** the body box, 24 x 40 above the feet at posX, posY */
    public short width = 24, height = 40;
    
    /**
     * `animIndex` selects a row of `LevelData.drawOrder[0]`, `frameIndex` is the next position in
     * that row, and `frame` is the value read from it, which also indexes `drawBounds`.
     */
    public byte animIndex, frameIndex, frame;
    
    public boolean facingLeft;
    
    /**
     * Feet point: horizontal centre and bottom of the body, so the body spans posX-12..posX+12 and
     * posY-40..posY.
     */
    public short posX, posY;
    
    /**
     * Attack box derived from the current frame by `updateHitBox`.
     */
    public short hitX, hitY, hitWidth, hitHeight;
    
    public boolean dead;
    
    /**
     * Set to 100 by `reset` and lowered when state 11 is entered. At zero or below the player goes
     * to state 13.
     */
    public short health;
    
    public static byte mode;        
    
    /**
     * Current action code read by `update`, `handleKey` and `endAction`; written only through
     * `setState`.
     */
    public byte state;    
    /**
     * Ticks spent in the attack state 8. Pressing -5 again zeroes it, which extends the attack;
     * more than 3 ticks returns to idle.
     */
    private int stepCount = 0;
    /**
     * Ticks counted after the state-13 animation has run out, used for the blink in `paint` and
     * the switch to state 14.
     */
    private int waitTicks = 0;
    
    /**
     * Time of the last horizontal press. A second press within 300 ms selects the dash state 18.
     */
    private long lastKeyTime;
    
    public Player(GameLevel game) {
        this.game = game;
    }
    
    /**
     * Restores full health, faces right and clears the cutscene flag, then starts in state 22 for
     * world 2 and state 1 otherwise. Because `setState` ignores everything but 14 while in state
     * 13, a reset during that state keeps state 13.
     */
    public final void reset() {
        health = 100;
        facingLeft = false;
        dead = false;
        GameLevel.inCutscene = false;
        switch (GameLevel.worldIndex) {
        case 2:
            setState(22);
            break;
        default:
            setState(1);
            break;
        }
    }
    
    /**
     * Draws only in screen states 12, 10 or 5, and never in state 14 or once `dead` is set.
     */
    public final void paint(Graphics g) {
        if ((GameScreen.screenState == 12 || 
                GameScreen.screenState == 10 || 
                GameScreen.screenState == 5) 
                && state != 14 
                && !dead) {
            // After the death animation, once `waitTicks` passes 4 the body is drawn only on even
            // counts, so it blinks: 5 is hidden, 6 is drawn, 7 is hidden.
            if (state == 13 && waitTicks > 4) {
                if (waitTicks % 2 == 0) {
                    GraphicsUtil.drawBuild(g, 0, animIndex, frame, posX, posY, facingLeft);
                }
            } else {
                // World 2 always shows the player facing right.
                if (GameLevel.worldIndex == 2) {
                    facingLeft = false;
                }
                GraphicsUtil.drawBuild(g, 0, animIndex, frame, posX, posY, facingLeft);
            }
            // Effects are advanced here rather than in `update`, so they step once per painted
            // frame.
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].update();
                    effects[i].paint(g);
                }
            }
        }
    }
    
    /**
     * One game tick. Cases pass `advanceFrame` the state to enter when the animation ends, -1 to
     * loop it, or -100 to hold its last frame. Outside screen state 5 the player is forced back to
     * idle.
     */
    public final void update() {
        if (GameScreen.screenState == 5) {
            switch (state) {
            case 1:
                if (GameLevel.worldIndex == 2) {
                    setState(22);
                } else {
                    // Idle still pushes down by 5 so that `move` notices missing ground and
                    // switches to the falling state 9.
                    move(0, 5);
                    advanceFrame(-1);
                }
                break;
            case 2:
                move(6, 5);
                advanceFrame(-1);
                break;
            case 3:
                // Jump rises 10 per tick with any side drift, then falls in state 4 once the
                // animation ends.
                move(sideStep, -10);
                advanceFrame(4);
                break;
            case 4:
                move(sideStep, 10);
                advanceFrame(9);
                break;
            case 6:
                // Diagonal jump with a fixed 10 px drift that passes into the diagonal fall, state
                // 7.
                move(10, -10);
                advanceFrame(7);
                break;
            case 7:
                move(10, 10);
                advanceFrame(9);
                break;
            case 8:
                // Hits are checked every tick of the attack, not only on one frame.
                attack();
                // stepCount 0 to 4 is five ticks; on the fourth increment (value 4 > 3) the player
                // returns to idle before the frame advance below.
                if (++stepCount > 3) {
                    setState(1);
                }
                advanceFrame(-1);
                move(0, 5);
                break;
            case 9:
                move(0, 10);
                if (GameLevel.worldIndex == 2) {
                    setState(22);
                } else {
                    // Falling holds the last frame of its animation until landing, when
                    // `resetToIdle` switches to state 1.
                    advanceFrame(-100);
                }
                break;
            case 10:
                advanceFrame(-1);
                break;
            case 11:
                if (GameLevel.worldIndex == 2) {
                    move(3, 0);
                }
                advanceFrame(9);
                break;
            case 13:
                advanceFrame(-100);
                // Once the death row is exhausted the frame stays put, and on the ninth such tick
                // (`waitTicks` 9 > 8) the player moves to state 14, where the next tick sets
                // `dead`.
                if (frameIndex >= LevelData.drawOrder[0][animIndex].length) {
                    if (++waitTicks > 8) {
                        waitTicks = 0;
                        setState(14);
                    }
                }
                break;
            case 14:
                dead = true;
                break;
            case 15:
                move(sideStep, 10);
                advanceFrame(9);
                break;
            case 16:
                move(sideStep, -10);
                advanceFrame(15);
                break;
            case 17:
                // On frame 2 of this animation, the first slot that is empty (or freed because its
                // actor is dead) gets a new actor. It is placed 12 px ahead of posX and 20 px
                // above the feet, with style 21 in world 2 and 15 elsewhere, and a last value of 1
                // when facing right. With all 10 slots live nothing spawns.
                if (frame == 2) {
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] != null && effects[i].dead) {
                            effects[i] = null;
                        }
                        int style = GameLevel.worldIndex == 2 ? 21 : 15;
                        if (effects[i] == null) {
                            effects[i] = new EnemyActor(game, new short[] {
                                4,
                                20,
                                (short)(posX + (facingLeft ? -12 : 12)),
                                (short)(posY - 20),
                                0,
                                (short)style,
                                0, 
                                (short)(facingLeft ? 0 : 1)});
                            break;
                        }
                    }
                }
                advanceFrame(9);
                break;
            case 18:
                attack();
                // Dash: attacks each tick and moves 2 px, or 12 px on frames 3–5, in the facing
                // direction, then idles when the animation ends.
                int step = 2;
                if (frame == 3 || frame == 4 || frame == 5) {
                    step = 12;
                }
                move(step, 0);
                advanceFrame(1);
                break;
            case 19:
                advanceFrame(20);
                break;
            case 20:
                advanceFrame(-1);
                break;
            case 21:
                advanceFrame(9);
                break;
            case 22:
                advanceFrame(-1);
                break;
            case 23:
                advanceFrame(-1);
                // World 2 vertical moves of 10 px keep the feet between cameraY+40 and
                // cameraY+208, for example cameraY 100 gives a range of 140..308.
                posY -= 10;
                posY = (short)Math.max(posY, GameMap.cameraY + 40);
                break;
            case 24:
                advanceFrame(-1);
                posY += 10;
                posY = (short)Math.min(posY, GameMap.cameraY + 208);
                break;
            case 25:
                advanceFrame(-1);
                // World 2 horizontal moves of 6 px keep posX between cameraX and cameraX+208.
                posX -= 6;
                posX = (short)Math.max(posX, GameMap.cameraX);
                break;
            case 26:
                advanceFrame(-1);
                posX += 6;
                posX = (short)Math.min(posX, GameMap.cameraX + 208);
                break;
            }
            if (GameLevel.worldIndex != 2) {
                // Death by falling: the body top (posY-40) passes the stage's `exitShop` y value,
                // or the feet reach the map bottom, tileHeight*mapRows (for example 24*10 = 240).
                if (posY - 40 > GameLevel.exitShop[GameLevel.worldIndex][GameLevel.stageIndex][1] || posY >= GameMap.tileHeight * GameMap.mapRows) {
                    dead = true;
                    return;
                }
            } else {
                // World 2 scrolls the player 3 px right every tick, then clamps both axes to the
                // camera window as in states 23–26.
                posX += 3;
                posX = (short)Math.min(posX, GameMap.cameraX + 208);
                posY = (short)Math.max(posY, GameMap.cameraY + 40);
                posY = (short)Math.min(posY, GameMap.cameraY + 208);
            }
        } else {
            setState(1);
        }
    }
    
    /**
     * Maps key codes to states for the current state. -3 and -4 turn left and right, -1 and -2 go
     * up and down, -5 fires, and 49, 51 and 57 match Canvas.KEY_NUM1, KEY_NUM3 and KEY_NUM9.
     * States not listed ignore input.
     */
    public final void handleKey(int key) {
        switch (state) {
        case 1:
            if (key == -3) {
                facingLeft = true;
                // Double tap: presses at 1000 ms and 1250 ms differ by 250 < 300, so the second
                // one dashes (state 18), while slower presses walk (state 2).
                setState(System.currentTimeMillis() - lastKeyTime < 300L ? 18 : 2);
                lastKeyTime = System.currentTimeMillis();
            } else if (key == -4) {
                facingLeft = false;
                setState(System.currentTimeMillis() - lastKeyTime < 300L ? 18 : 2);
                lastKeyTime = System.currentTimeMillis();
            } else if (key == -1) {
                setState(3);
            } else if (key == 49) {
                facingLeft = true;
                setState(6);
            } else if (key == 51) {
                facingLeft = false;
                setState(6);
            } else if (key == -5) {
                setState(8);
                stepCount = 0;
            } else if (key == 57) {
                setState(19);
            }
            break;
        case 6:
            break;
        case 7:            
            break;
        case 8: {
            // Repeated fire while attacking keeps the attack going by restarting the tick count.
            if (key == -5) {
                stepCount = 0;
            }
        } break;
        case 2:
            break;
        case 3:
        case 4:
            // In the air, left or right sets a 10 px drift and the facing, and fire switches to
            // state 17.
            if (key == -3) {
                sideStep = 10;
                facingLeft = true;
            } else if (key == -4) {
                sideStep = 10;
                facingLeft = false;
            } else if (key == -5) {
                setState(17);
            }
            break;
        case 22:
            // In world 2, left moves without a dash check, whereas right can dash on a double tap.
            if (key == -3) {
                setState(25);
            } else if (key == -4) {
                setState(System.currentTimeMillis() - lastKeyTime < 300L ? 18 : 26);
                lastKeyTime = System.currentTimeMillis();
            } else if (key == -1) {
                setState(23);
            } else if (key == -2) {
                setState(24);
            } else if (key == -5) {
                setState(17);
            } else if (key == 57) {
                setState(19);
            }
            break;
        }
    }
    
    /**
     * Ends held actions: walking and states 19/20 return to idle, jumps lose their side drift, and
     * world 2 moves return to state 22. Other states are left unchanged.
     */
    public final void endAction() {
        switch (state) {
        case 2:
        case 19:
        case 20:
            setState(1);
            break;
        case 3:
        case 4:
            sideStep = 0;
            break;
        case 23:
        case 24:
        case 25:
        case 26:
            setState(22);
            break;
        }
    }
    
    public final void setState(int state) {
        // State 13 is latched: only the transition to 14 is accepted.
        if (this.state == 13 && state != 14) {
            return;
        }
        switch (state) {
        case 21: {
            // Knockback states 21 and 11 are refused while already hurt, dying or dead. Such a
            // refusal returns before the frame counters are reset.
            if (this.state != 11 && this.state != 13 && !dead && this.state != 14) {
                animIndex = 18;
            } else {
                return;
            }
        } break;
        case 20:
            animIndex = 11;
            break;
        case 19:
            animIndex = 9;
            break;
        case 18:
            animIndex = 17;
            break;
        case 17:
            animIndex = 20;
            break;
        case 16:
            animIndex = 12;
            break;
        case 15:
            animIndex = 13;
            break;
        case 14:
            break;
        case 13:
            animIndex = 19;
            break;
        case 11:
            if (this.state != 11 && this.state != 13 && !dead && this.state != 14) {
                if (GameLevel.worldIndex == 1 && GameLevel.stageIndex == 3) {
                    if (GameLevel.worldIndex > 1) {
                        // Damage is applied only when `GameLevel.timer` exceeds 200 or
                        // `timedActor` is null; otherwise state 11 is entered without losing
                        // health.
                        if (GameLevel.timer > 200 || GameLevel.timedActor == null) {
                            health -= 15;
                        }
                    } else {
                        if (GameLevel.timer > 200 || GameLevel.timedActor == null) {
                            health -= 5;
                        }
                    }
                } else {
                    if (GameLevel.timer > 200 || GameLevel.timedActor == null) {
                        health -= 5;
                    }
                }
                animIndex = 10;
                // This assigns the parameter, so the final store makes the field 13 directly. For
                // example, health 5 minus 5 gives 0, and the player enters dying instead of state
                // 11.
                if (health <= 0) {
                    animIndex = 19;
                    state = 13;
                }
            } else {
                return;
            }
            break;
        case 10:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            animIndex = 0;
            break;
        case 9:
            animIndex = 6;
            sideStep = 0;
            break;
        case 8:
            animIndex = 2;
            break;
        case 7: {
            animIndex = 8;
        } break;
        case 6: {
            animIndex = 7;
        } break;
        case 4: {
            animIndex = 5;
        } break;
        case 3: {
            animIndex = 4;
        } break;
        case 1:
            animIndex = 0;
            break;
        case 2: {
            animIndex = 1;
        } break;
        }
        // Zeroed so that the next `advanceFrame` shows the first frame of the new row.
        frameIndex = 0;
        frame = 0;
        this.state = (byte)state;
    }
    
    /**
     * Shows `drawOrder[0][animIndex][frameIndex]` and moves the index on. With a row of length 3,
     * ticks show entries 0, 1 and 2. On the fourth tick the index is 3 >= 3, so -1 shows entry 0
     * again, a state of 0 or above switches state, and -100 leaves the last frame showing.
     */
    private final void advanceFrame(int nextState) {
        if (frameIndex >= LevelData.drawOrder[0][animIndex].length) {
            if (nextState >= 0) {
                frameIndex = 0;
                frame = LevelData.drawOrder[0][animIndex][frameIndex];
                setState(nextState);
                return;
            } else if (nextState == -1) {
                frameIndex = 0;
            } else return;
        }
        frame = LevelData.drawOrder[0][animIndex][frameIndex];
        frameIndex++;
    }

    /**
     * Applies vertical motion first, then horizontal. It probes tiles at the feet (posX±9) and at
     * the body's leading edge (12 px out, at feet-2 and head height), and may also record a safe
     * point, stand on the locked object or push off overlapping sprites.
     */
    private void move(int dx, int dy) {
        // Inside these x ranges of world 3 stages 2 and 3 the safe point is a fixed spot rather
        // than the current position.
        if (GameLevel.worldIndex == 3 && GameLevel.stageIndex == 2 && posX >= 576 && posX <= 984) {
            safeX = 984;
            safeY = 936;
        } else if (GameLevel.worldIndex == 3 && GameLevel.stageIndex == 3 && posX >= 504 && posX <= 816) {
            safeX = 816;
            safeY = 1296;
        } else if (state == 22) {
            for (int i = 0, length = game.enemies.length; i < length; i++) {
                if (game.enemies[i].state != 1) {
                    posX = posX;
                    posY = posY;
                }
            }
        } else if (state == 1) {
            // When idle and either foot probe at distance |dy| is not passable, the current
            // position becomes the safe point, provided some enemy is not in state 1.
            if (!GameMap.isPassable(posX - 9, posY + (dy > 0 ? dy : -dy))
                    || !GameMap.isPassable(posX + 9, posY + (dy > 0 ? dy : -dy))) {
                for (int i = 0, length = game.enemies.length; i < length; i++) {
                    if (game.enemies[i].state != 1) {
                        safeX = posX;
                        safeY = posY;
                    }
                }
            }
        }
        if (dy > 0) {
            // Falls only if both foot probes are open. Otherwise the feet snap to a tile boundary,
            // for example tileHeight 24, posY 70, dy 5 gives 75/24*24 = 72.
            if (GameMap.isPassable(posX - 9, posY + dy) && GameMap.isPassable(posX + 9, posY + dy)) {
                // While a locked object exists and is not in state 7 or 12, the player stands on
                // its top: its posY minus its height plus 5.
                if (GameLevel.lockedObj >= 0 && game.enemies[GameLevel.lockedObj].state != 7 && game.enemies[GameLevel.lockedObj].state != 12) {
                    posY = (short)(game.enemies[GameLevel.lockedObj].posY - game.enemies[GameLevel.lockedObj].height + 5);
                    resetToIdle();
                } else {
                    byte target;
                    // Overlapping a sprite in state 8 while facing toward it pushes the player to
                    // that side of its frame, 12 px clear.
                    if ((target = findHitTarget()) >= 0 && game.sprites[target].state == 8) {
                        if (game.sprites[target].posX - posX > 0 && !facingLeft) {
                            posX = (short)(game.sprites[target].posX - (game.sprites[target].frameWidth >> 1) - 12);
                        } else if (game.sprites[target].posX - posX < 0 && facingLeft) {
                            posX = (short)(game.sprites[target].posX + (game.sprites[target].frameWidth >> 1) + 12);
                        }
                    }
                    posY += dy;
                    // Any downward step through open space in a state other than 4, 7, 9 or 15
                    // turns into falling. This is how idle walks off ledges.
                    if (state != 4 && state != 7 && state != 9 && state != 15) {
                        setState(9);
                    }
                }
            } else {
                posY = (short)((posY + dy) / GameMap.tileHeight * GameMap.tileHeight);
                resetToIdle();
            }
        } else if (dy < 0) {
            // Rising continues only if both head probes at posY+dy-40 pass `isHazard`. Otherwise
            // posY snaps to a tile boundary.
            if (GameMap.isHazard(posX - 9, posY + dy - 40) && GameMap.isHazard(posX + 9, posY + dy - 40)) {
                posY += dy;
            } else {
                posY = (short)((posY + dy) / GameMap.tileHeight * GameMap.tileHeight);
            }
        }
        if (dx != 0) {
            if (facingLeft) {
                // Moving left needs both edge probes to pass `isSolid`, and no locked object in
                // state 12. On contact the position is snapped to the tile grid and any jump or
                // fall ends.
                if (GameMap.isSolid(posX - 12 - dx, posY - 2) && GameMap.isSolid(posX - 12 - dx, posY - 40)) {
                    if (GameLevel.lockedObj < 0 || game.enemies[GameLevel.lockedObj].state != 12) {
                        posX -= dx;
                        byte target;
                        if ((target = findHitTarget()) >= 0 && game.sprites[target].state == 8 && game.sprites[target].posX - posX <= 0) {
                            posX = (short)(game.sprites[target].posX + (game.sprites[target].frameWidth >> 1) + 12);
                        }
                    }
                } else {
                    posX = (short)((posX + dx) / GameMap.tileWidth * GameMap.tileWidth + GameMap.tileWidth + 12);
                    resetToIdle();
                }
            } else {
                if (GameMap.isSolid(posX + 12 + dx, posY - 2) && GameMap.isSolid(posX + 12 + dx, posY - 40)) {
                    // With a locked object in state 12, moving right places the player just left
                    // of it: its posX minus half its width minus 12.
                    if (GameLevel.lockedObj >= 0 && game.enemies[GameLevel.lockedObj].state == 12) {
                        posX = (short)(game.enemies[GameLevel.lockedObj].posX - (game.enemies[GameLevel.lockedObj].width >> 1) - 12);
                    } else {
                        posX += dx;
                        byte target;
                        if ((target = findHitTarget()) >= 0 && game.sprites[target].state == 8 && game.sprites[target].posX - posX > 0) {
                            posX = (short)(game.sprites[target].posX - (game.sprites[target].frameWidth >> 1) - 12);
                        }
                    }
                } else {
                    posX = (short)((posX + dx) / GameMap.tileWidth * GameMap.tileWidth - 12);
                    resetToIdle();
                }
            }
            posX = (short)Math.max(posX - 12, GameMap.cameraX);
            posX = (short)Math.min(posX + 12, GameMap.cameraX + 208);
        }
        // The cutscene flag is set once the player reaches 30 px past the start point and at or
        // below its y. It stays set until `reset` clears it, and the horizontal clamp below then
        // applies on every call.
        if (!GameLevel.inCutscene && posX >= LevelData.startPoints[0] + 30 && posY >= LevelData.startPoints[1]) {
            GameLevel.inCutscene = true;
        }
        if (GameLevel.inCutscene) {
            posX = (short)Math.max(posX - 12, GameMap.cameraX);
            posX = (short)Math.min(posX + 12, GameMap.cameraX + 208);
        }
    }
    
    /**
     * Only jump falls and falling (4, 7, 9) end on landing or wall contact. Rising states such as
     * 3 and 16 keep going.
     */
    private void resetToIdle() {
        if (state == 4 || state == 7 || state == 9) {
            setState(1);
        }
    }

    /**
     * Recomputed by `attack` before each overlap test. It reads four `drawBounds` entries starting
     * at frame*4.
     */
    public final void updateHitBox() {
        // drawBounds holds 4 values per frame: x offset, y offset, width, height. When facing
        // right the box is mirrored to the other side of posX.
        hitWidth = LevelData.drawBounds[0][animIndex][frame * 4 + 2];
        hitHeight = LevelData.drawBounds[0][animIndex][frame * 4 + 3];
        if (facingLeft) {
            hitX = (short)(posX + LevelData.drawBounds[0][animIndex][frame * 4 + 0]);
        } else {
            hitX = (short)(posX - LevelData.drawBounds[0][animIndex][frame * 4 + 0] - hitWidth);
        }
        hitY = (short)(posY + LevelData.drawBounds[0][animIndex][frame * 4 + 1]);
    }

    /**
     * Tests the attack box against each on-screen sprite's frame, which is centred on its posX and
     * sits on its posY. Sprites already in 11, 13 or 14 are skipped, and type 9 ends the whole
     * scan.
     */
    private void attack() {
        updateHitBox();
        if (game.sprites != null) {
            for (int i = 0; i < game.sprites.length; i++) {
                if (GraphicsUtil.isOnScreen(game.sprites[i]) && GraphicsUtil.isOverlapping(hitX, hitY, hitWidth, hitHeight, game.sprites[i].posX - (game.sprites[i].frameWidth >> 1), game.sprites[i].posY - game.sprites[i].frameHeight, game.sprites[i].frameWidth, game.sprites[i].frameHeight)) {
                    if (game.sprites[i].state != 11 && game.sprites[i].state != 13 && game.sprites[i].state != 14) {
                        if (game.sprites[i].type == 9) {
                            break;
                        }
                        // Frames 0–2 and 14 send the sprite to state 12, and frames 6 and 9 send
                        // it to state 11. Every other frame lands no hit.
                        if (frame > 2 && frame != 14) {
                            if (frame != 6 && frame != 9) {
                                continue;
                            }
                            // For type 14, abs(nextInt % 10) is 0–9, and values 5–9 (about half)
                            // end the scan without a hit.
                            if (game.sprites[i].type == 14 && Math.abs(new Random().nextInt() % 10) > 4) {
                                break;
                            }
                            game.sprites[i].advance((short)5);
                            game.sprites[i].setState(11, 2);
                        } else {
                            if (game.sprites[i].type == 14 && Math.abs(new Random().nextInt() % 10) > 4) {
                                break;
                            }
                            game.sprites[i].advance((short)5);
                            game.sprites[i].setState(12, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first unfinished sprite whose box overlaps the 24x40 body. The
     * sprite box uses frameHeight for its top and hitHeight for its height. Returns -1 when there
     * are no sprites or no overlap.
     */
    private byte findHitTarget() {
        if (game.sprites != null) {
            for (int i = 0; i < game.sprites.length; i++) {
                if (!game.sprites[i].finished && GraphicsUtil.isOverlapping(posX - 12, posY - 40, 24, 40,
                        game.sprites[i].posX - (game.sprites[i].frameWidth >> 1),
                        game.sprites[i].posY - game.sprites[i].frameHeight,
                        game.sprites[i].frameWidth, game.sprites[i].hitHeight)) {
                    return (byte)i;
                }
            }
        }
        return -1;
    }
}
