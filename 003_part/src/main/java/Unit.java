/*
 * Runs the per-frame behaviour, hit tests and drawing for every actor kind built on Walker: the
 * party characters, the units that attack them, scripted figures, two vehicle kinds and other
 * kinds, with mode choosing which branch runs. updateState is the per-frame entry. It records
 * trails, dispatches to act, seekTarget, runScript, stepTowardTarget or the vehicle code, applies
 * offsetX and offsetY, undoes the move when isBlocked reports a collision, then resolves melee and
 * ranged contact. Input arrives as SpriteRenderer flags: act turns them into frames and cursor
 * motion, and applyResults acts on confirm and cycle presses using the prompt id that isBlocked
 * and updateState leave in GameCanvas.cameraPos. Positions are fixed point with 8 fractional bits,
 * currentCode packs facing and frame, and nearly all shared state lives in GameCanvas statics such
 * as sprites, collisionBoxes and cooldowns, so values one method leaves there are read by another.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Mode decides how currentCode splits into facing and frame: 17 codes per facing for mode 0, 13
 * for mode 1, 10 for mode 3, 5 for mode 4, 16 for mode 7 and 3 for mode 5. Facing 0 walks left, 1
 * right, 2 down and 3 up, as moveTo picks them. For example, mode 0 code 35 is facing 35 / 17 = 2,
 * frame 35 % 17 = 1, so the unit is walking down.
 */
public class Unit extends Walker {
    /**
     * Only the mode 7 branch reads this. Spawn thresholds compare it against limits that depend on
     * mode2. At 0 or below the vehicle is disabled or destroyed, and at -10 or below it always
     * explodes and is released.
     */
    byte phase;
    /**
     * The facing that isBlocked asks a mode 1 unit to turn to while a lane 2 unit in action 11
     * faces it; followPath obeys it when cooldown is 0. Mode 0 units clear it at the end of every
     * updateState, so for them it lasts one frame. -1 means none.
     */
    byte pendingDir;
    /**
     * The selected tool of a party unit, cycled by applyResults and checked against cooldowns
     * charges. Mode 7 reuses it to hold the sprite index returned by its last spawnSprite call.
     */
    int action;
    /**
     * The aiming step for party units: 0 idle, 1 cursor shown, 2 fired. Mode 7 instead packs the
     * offset of its spawned attachment here as x plus y shifted left by 7 bits.
     */
    int subState;
    /**
     * Set true here and not changed in this class; many loops in this file skip sprites where it
     * is false.
     */
    boolean active;
    /**
     * An id matched against collision tags, syncTarget calls and the per-world exclusion lists.
     * applyResults sets values of 100 and up for prompt 9, and those stop tag 9 from moving the
     * unit onto layer 2.
     */
    byte target;
    /**
     * Passed to GameCanvas.nextDirection when followPath picks a new facing; nothing in this class
     * writes it.
     */
    byte heading;
    /**
     * Facing 0 to 3, used for shots, reach tests and syncTarget; it is -1 until first set.
     */
    byte dir;
    /**
     * Alert timer. Contact or a hit sets it to 100, and updateState counts it down by one per
     * frame. While it is above zero, shooters reload faster, idleTimer is not refilled and draw
     * shows a mark above the unit. It is also passed to checkCollision as its last argument.
     */
    byte cooldown;
    /**
     * The number of contact frames a mode 1 unit waits before entering its attack frame. It is
     * refilled to 5 once cooldown reaches 0. Mode2 14 turrets reuse it and set 30 when a party
     * member is in reach.
     */
    byte idleTimer;
    /**
     * The sub-kind within a mode. Mode 1 reads it as attacker type 1 to 5, and modes 4 and 7 read
     * it as vehicle state: 6 to 8 and 10 to 14.
     */
    byte mode2;
    /**
     * Level layer, -1, 0, 1 or 2. Draw, clamping, trail recording, pushing and isBlocked treat
     * each value differently, and it is passed to checkCollision for both units.
     */
    byte side;
    /**
     * When true, followPath heads for targetX and targetY instead of the next waypoint, and while
     * waiting turns every 15 frames instead of once.
     */
    boolean hasTarget;
    /**
     * The pixel point to chase or aim at, with -1 meaning none. moveTo resets both coordinates to
     * -1 when it wanted to move but every probe was blocked.
     */
    short targetX;
    short targetY;
    /**
     * Formation slot. 0 means the unit acts alone, 1 and 2 scale its offset in stepTowardTarget,
     * and 10 sends it to targetX and targetY instead of the controlled character.
     */
    byte rank;
    /**
     * Any nonzero value excludes the unit from most hit tests and leaves it with only the base
     * draw. driveByKeys stops the vehicle when any crew member has it.
     */
    byte stunTimer;
    /**
     * The row of GameCanvas.levelObjects that followPath reads waypoints from. runScript and
     * applyResults also write it as a step counter or as a sprite slot.
     */
    int index;
    /**
     * The column in that row that holds a waypoint's y; the x is one column before it. It starts
     * at 4 and advances by 2, going back to 4 when the next x column reads -1.
     */
    byte waypoint;
    /**
     * Frames followPath still waits at a point before moving on; 0 means move now.
     */
    byte waitTimer;
    public byte lane2;
    /**
     * Hit points for walkers. Modes 4 and 7 reuse it as the slot index of their first collision
     * box, and their second box sits at health + 1.
     */
    public short health;
    /**
     * The reload counter for mode2 2 shooters and the random re-aim timer of AI turrets. It starts
     * at a random 0 to 20, which spreads out the first shots.
     */
    public short shotTimer;
    /**
     * runScript records here whether the player was pushed (0) or paused (1), so the push can be
     * undone. Mode2 4 attackers use it as the facing for their reach test.
     */
    byte lastCell;
    /**
     * Sprite slots carried along by a mode2 7 vehicle. An empty leftMate slot turns the vehicle
     * into mode2 6.
     */
    short leftMate;
    short rightMate;
    /**
     * Countdown for delayed attacks. Mode2 5 windups fire at 0 and restart at 20, and turrets set
     * it to 14 and drop their blast at 9.
     */
    byte attackTimer;

    /**
     * Mode 0 units get 300 health on difficulty2 0 and 100 otherwise, which match the caps of the
     * heal in applyResults. Mode 6 gets 10 and every other mode 50.
     */
    Unit(int mode, int lane, int index) {
        this.phase = 0;
        this.pendingDir = -1;
        this.action = 0;
        this.subState = 0;
        this.active = true;
        this.target = -1;
        this.heading = -1;
        this.dir = -1;
        this.cooldown = 0;
        this.idleTimer = 5;
        this.mode2 = 0;
        this.side = 0;
        this.hasTarget = false;
        this.targetX = -1;
        this.targetY = -1;
        this.rank = 0;
        this.stunTimer = 0;
        this.index = 0;
        this.waypoint = 4;
        this.waitTimer = 0;
        this.lane2 = -1;
        this.health = 0;
        this.shotTimer = 0;
        this.lastCell = -1;
        this.leftMate = -1;
        this.rightMate = -1;
        this.attackTimer = 10;
        // The map reference comes from itemSlots, indexed by mode.
        this.map = GameCanvas.itemSlots[mode];
        this.lane = lane;
        this.mode = mode;
        if (this.mode == 0) {
            if (GameCanvas.difficulty2 == 0) {
                this.health = 300;
            } else {
                this.health = 100;
            }
        } else if (this.mode == 6) {
            this.health = 10;
        } else {
            this.health = 50;
        }
        this.index = index;
        // The random start lies in 0 to 20 and fits in a byte, so the cast through byte keeps its
        // value.
        this.shotTimer = (short) (byte) SpriteRenderer.randomRange(0, 20);
    }

    /**
     * Runs once per frame for each unit. Units outside the main branch get the Walker update plus
     * the mode 3 loop or the automatic action 6 shot. All others pick a behaviour by mode, move by
     * their offsets, are pushed back when isBlocked says so, and then resolve contact with other
     * units.
     */
    public void updateState() {
        // While moving on layer 0, one trail record goes into actorTable every 5 × stepInterval
        // frames, or every 3 × stepInterval for mode 7. The record holds pixel x and y, the
        // facing, 120 and a kind id: 0 for mode 0, 2 for mode 4, 3 for mode 7 and 1 otherwise.
        // With stepInterval 2 a walker drops a record every 10 frames.
        if (this.active && (this.offsetX != 0 || this.offsetY != 0) && ((GameCanvas.frameCount2 % (3 * this.stepInterval) == 0L && this.mode == 7) || (GameCanvas.frameCount2 % (5 * this.stepInterval) == 0L && this.mode != 7)) && this.side == 0) {
            GameCanvas.actorTable[GameCanvas.frameCount][0] = this.posX >> 8;
            GameCanvas.actorTable[GameCanvas.frameCount][1] = this.posY >> 8;
            if (this.mode == 0) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 17;
            } else if (this.mode == 1) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 13;
            } else if (this.mode == 3) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 10;
            } else if (this.mode == 4) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 5;
            } else if (this.mode == 7) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 16;
            } else if (this.mode == 5) {
                GameCanvas.actorTable[GameCanvas.frameCount][2] = this.currentCode / 3;
            }
            GameCanvas.actorTable[GameCanvas.frameCount][3] = 120;
            if (this.mode == 0) {
                GameCanvas.actorTable[GameCanvas.frameCount][4] = 0;
            } else if (this.mode == 4) {
                GameCanvas.actorTable[GameCanvas.frameCount][4] = 2;
            } else if (this.mode == 7) {
                GameCanvas.actorTable[GameCanvas.frameCount][4] = 3;
            } else {
                GameCanvas.actorTable[GameCanvas.frameCount][4] = 1;
            }
            // frameCount is the write position of a ring. It wraps to 0 after the last row, so the
            // oldest record is overwritten.
            GameCanvas.frameCount = (GameCanvas.frameCount + 1) % GameCanvas.actorTable.length;
        }
        // cooldown drops by one per frame. Once it reaches 0, idleTimer is refilled to 5, so the
        // next contact again waits five frames before striking.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.cooldown == 0 && this.idleTimer < 5) {
            this.idleTimer = 5;
        }
        // A unit with no action yet gets its lane's default: action 2 for lane 1 and action 4 for
        // lane 2; other lanes keep 0.
        if (this.action == 0) {
            if (this.lane == 1) {
                this.action = 2;
            } else if (this.lane == 2) {
                this.action = 4;
            }
        }
        if (this.lane == 2) {
            // Action 4 with no charges left in cooldowns[4] moves on to action 5.
            if (this.action == 4 && GameCanvas.cooldowns[4] <= 0) {
                this.action = 5;
            }
            // Action 11 switches a lane 2 mode 0 unit to mode 5, and any other action switches it
            // back. The facing survives: code 35 (facing 2) becomes 35 / 17 × 3 = 6, and 6 returns
            // as 6 / 3 × 17 = 34. Nothing else of this unit runs in the frame of the switch.
            if (this.action == 11) {
                if (this.mode == 0) {
                    setMode(5);
                    setCode(this.currentCode / 17 * 3);
                    return;
                }
            } else if (this.mode == 5) {
                setMode(0);
                setCode(this.currentCode / 3 * 17);
                return;
            }
        }
        // Main branch. Mode 2 skips it, as do mode 0 units with rank 0 that are not controlled,
        // and a mode 3 unit with mode2 15 in world 1; those go to the Walker update further down.
        if (this.mode != 2 && (this.mode != 0 || this.rank != 0 || this.lane == GameCanvas.playerIndex) && (this.mode != 3 || this.mode2 != 15 || GameCanvas.worldIndex != 1)) {
            // Lane 2 attack chain. When each frame finishes, frame 3 goes to 10, 10 to 11, and 11
            // back to frame 0 of the same facing; for facing 1 that is 20, 27, 28, 17.
            if (this.lane == 2 && this.mode == 0 && this.currentCode < 68) {
                if (this.currentCode % 17 == 3 && this.finished) {
                    setCode(this.currentCode + 7);
                }
                if (this.currentCode % 17 == 10 && this.finished) {
                    setCode(this.currentCode + 1);
                }
                if (this.currentCode % 17 == 11 && this.finished) {
                    setCode(this.currentCode - 11);
                }
            }
            // A mode 1 unit's frame 12 returns to frame 0 of its facing once it finishes.
            if (this.mode == 1 && this.currentCode < 52 && this.currentCode % 13 == 12 && this.finished) {
                setCode(this.currentCode / 13 * 13);
            }
            // Only the controlled mode 0 character reads input, through act; a finished frame 9
            // first falls back to frame 0.
            if (this.lane == GameCanvas.playerIndex && this.mode == 0) {
                if (this.currentCode % 17 == 9 && this.finished && this.currentCode < 68) {
                    setCode(this.currentCode / 17 * 17);
                }
                act();
            } else if (this.mode == 0 && this.currentCode != 69) {
                stepTowardTarget();
            } else if (this.mode == 1) {
                seekTarget();
            } else if (this.mode == 3) {
                runScript();
            } else if (this.mode == 5) {
                // Mode 5 is steered by keys when controlled. Otherwise it follows only while it
                // holds a formation rank.
                if (this.lane == GameCanvas.playerIndex) {
                    steerByKeys();
                } else if (this.rank > 0) {
                    stepTowardTarget();
                }
            } else if (this.mode == 4) {
                // A mode 4 vehicle writes its two collision boxes at slots health and health + 1.
                // Facings 0 and 1 give a 48 × 23 box and facings 2 and 3 a 26 × 40 box, each
                // ending at the unit's y. The second box is 5 px larger on every side.
                if (this.currentCode / 5 < 2) {
                    GameCanvas.collisionBoxes[this.health][0] = (short) ((this.posX >> 8) - 24);
                    GameCanvas.collisionBoxes[this.health][1] = (short) ((this.posY >> 8) - 23);
                    GameCanvas.collisionBoxes[this.health][2] = 48;
                    GameCanvas.collisionBoxes[this.health][3] = 23;
                    GameCanvas.collisionBoxes[this.health + 1][0] = (short) ((this.posX >> 8) - 29);
                    GameCanvas.collisionBoxes[this.health + 1][1] = (short) ((this.posY >> 8) - 28);
                    GameCanvas.collisionBoxes[this.health + 1][2] = 58;
                    GameCanvas.collisionBoxes[this.health + 1][3] = 33;
                } else {
                    GameCanvas.collisionBoxes[this.health][0] = (short) ((this.posX >> 8) - 13);
                    GameCanvas.collisionBoxes[this.health][1] = (short) ((this.posY >> 8) - 40);
                    GameCanvas.collisionBoxes[this.health][2] = 26;
                    GameCanvas.collisionBoxes[this.health][3] = 40;
                    GameCanvas.collisionBoxes[this.health + 1][0] = (short) ((this.posX >> 8) - 18);
                    GameCanvas.collisionBoxes[this.health + 1][1] = (short) ((this.posY >> 8) - 45);
                    GameCanvas.collisionBoxes[this.health + 1][2] = 36;
                    GameCanvas.collisionBoxes[this.health + 1][3] = 50;
                }
                // Column 4 of the second box is the tag isBlocked reads. 6 lets the controlled
                // character board the vehicle when playerIndex is 1, and -2 matches none of
                // isBlocked's tag checks.
                if (this.mode2 == 6) {
                    GameCanvas.collisionBoxes[this.health + 1][4] = 6;
                } else if (this.mode2 == 7) {
                    // Mode2 7 carries the sprites in leftMate and rightMate at an offset chosen by
                    // facing, for example 10 px right and 10 px up for facing 0, and then follows
                    // its path.
                    int offX = 0;
                    int offY = 0;
                    int facing = this.currentCode / 5;
                    if (facing == 0) {
                        offX = 10;
                        offY = -10;
                    } else if (facing == 1) {
                        offX = -8;
                        offY = -10;
                    } else if (facing == 2) {
                        offX = -2;
                        offY = -24;
                    } else if (facing == 3) {
                        offX = 3;
                        offY = -13;
                    }
                    // If leftMate's slot is empty, the vehicle drops to mode2 6 and can be boarded
                    // again through tag 6.
                    if (GameCanvas.sprites[this.leftMate] == null) {
                        this.mode2 = 6;
                    } else {
                        GameCanvas.sprites[this.leftMate].posX = this.posX + (offX << 8);
                        GameCanvas.sprites[this.leftMate].posY = this.posY + (offY << 8);
                        GameCanvas.sprites[this.rightMate].posX = this.posX + (offX << 8);
                        GameCanvas.sprites[this.rightMate].posY = this.posY + (offY << 8);
                        GameCanvas.sprites[this.rightMate].posY = this.posY + (offY << 8);
                        GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                        followPath();
                    }
                } else if (this.mode2 == 8) {
                    // While the player drives, cameraPos[0] is cleared, party sprites 0..2 ride at
                    // the vehicle's position, and driveByKeys reads the input.
                    GameCanvas.cameraPos[0] = 0;
                    GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                    for (int i = 0; i < 3; i++) {
                        GameCanvas.sprites[i].posX = this.posX;
                        GameCanvas.sprites[i].posY = this.posY;
                    }
                    driveByKeys();
                }
            } else if (this.mode == 7) {
                // Every 60 frames a mode 7 unit spawns one attachment of kind 5, 6 or 7.
                // Thresholds are checked from the smallest up, so with mode2 11 a phase of 3 gives
                // kind 5, 8 gives kind 6, 14 gives kind 7 and 20 gives none. Mode2 12 and 13 use
                // the limits 16, 32 and 48, and mode2 14 uses 32, 64 and 96.
                if (GameCanvas.frameCount2 % 60L == 0L) {
                    // spawns a small enemy above the unit; its type depends on how far the phase has dropped
                    if ((this.phase <= 5 && this.mode2 == 11) || (this.phase <= 16 && (this.mode2 == 12 || this.mode2 == 13)) || (this.phase <= 32 && this.mode2 == 14)) {
                        int j = SpriteRenderer.randomRange(0, 36);
                        int k = SpriteRenderer.randomRange(16, 40);
                        this.subState = 0;
                        this.subState += j;
                        // The random offset is packed as j + (k << 7). With j = 20 and k = 30 that
                        // is 3860, and the pinning code below recovers 3860 % 128 = 20 and 3860 /
                        // 128 = 30; j stays below 128, as the packing needs.
                        this.subState += k << 7;
                        // action keeps the new sprite's slot so later frames can move it.
                        this.action = GameCanvas.spawnSprite((this.posX >> 8) + j - 18, (this.posY >> 8) - k, 5, false, false);
                    } else if ((this.phase <= 10 && this.mode2 == 11) || (this.phase <= 32 && (this.mode2 == 12 || this.mode2 == 13)) || (this.phase <= 64 && this.mode2 == 14)) {
                        int j1 = SpriteRenderer.randomRange(0, 36);
                        int k1 = SpriteRenderer.randomRange(16, 40);
                        this.subState = 0;
                        this.subState += j1;
                        this.subState += k1 << 7;
                        this.action = GameCanvas.spawnSprite((this.posX >> 8) + j1 - 18, (this.posY >> 8) - k1, 6, false, false);
                    } else if ((this.phase <= 16 && this.mode2 == 11) || (this.phase <= 48 && (this.mode2 == 12 || this.mode2 == 13)) || (this.phase <= 96 && this.mode2 == 14)) {
                        int j2 = SpriteRenderer.randomRange(0, 36);
                        int k2 = SpriteRenderer.randomRange(16, 40);
                        this.subState = 0;
                        this.subState += j2;
                        this.subState += k2 << 7;
                        this.action = GameCanvas.spawnSprite((this.posX >> 8) + j2 - 18, (this.posY >> 8) - k2, 7, false, false);
                    }
                }
                // Each frame the attachment is pinned at (j - 18, -k) px from the vehicle, but
                // only while that slot still holds a mode 2 sprite with code 5 to 7. A slot that
                // no longer matches is left where it is.
                if (this.action >= 0 && GameCanvas.sprites[this.action] != null && GameCanvas.sprites[this.action].mode == 2 && GameCanvas.sprites[this.action].currentCode >= 5 && GameCanvas.sprites[this.action].currentCode <= 7) {
                    GameCanvas.sprites[this.action].posX = this.posX + (this.subState % 128 - 18 << 8);
                    GameCanvas.sprites[this.action].posY = this.posY - (this.subState / 128 << 8);
                }
                // At phase -10 or below the unit explodes at two points, both its boxes get tag
                // -2, and releaseMap ends it for this frame.
                if (this.phase <= -10) {
                    GameCanvas.spawnSprite((this.posX >> 8) - 10, (this.posY >> 8) - 10, 3, true, false);
                    GameCanvas.spawnSprite((this.posX >> 8) + 10, (this.posY >> 8) - 22, 3, true, false);
                    GameCanvas.collisionBoxes[this.health][4] = -2;
                    GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                    releaseMap();
                    return;
                }
                // At phase 0 or below, mode2 14 is destroyed the same way and opens dialog 66.
                // Otherwise a driven vehicle (mode2 12) first puts its crew out with
                // resetPositions(1), and any kind left drops to subframe 0 of its group and
                // becomes mode2 13, which only keeps tag -2 on its box.
                if (this.phase <= 0) {
                    if (this.mode2 == 14) {
                        GameCanvas.spawnSprite((this.posX >> 8) - 10, (this.posY >> 8) - 10, 3, true, false);
                        GameCanvas.spawnSprite((this.posX >> 8) + 10, (this.posY >> 8) - 22, 3, true, false);
                        GameCanvas.collisionBoxes[this.health][4] = -2;
                        GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                        releaseMap();
                        GameCanvas.loadDialog(66, true);
                        return;
                    }
                    if (this.mode2 == 12) {
                        resetPositions(1);
                    }
                    setCode(this.currentCode / 4 * 4);
                    this.mode2 = 13;
                }
                // Mode 7 boxes: facings 0 and 1 give 60 × 34, facings 2 and 3 give 46 × 55, and
                // the second box again adds 5 px on every side.
                if (this.currentCode / 16 < 2) {
                    GameCanvas.collisionBoxes[this.health][0] = (short) ((this.posX >> 8) - 30);
                    GameCanvas.collisionBoxes[this.health][1] = (short) ((this.posY >> 8) - 34);
                    GameCanvas.collisionBoxes[this.health][2] = 60;
                    GameCanvas.collisionBoxes[this.health][3] = 34;
                    GameCanvas.collisionBoxes[this.health + 1][0] = (short) ((this.posX >> 8) - 35);
                    GameCanvas.collisionBoxes[this.health + 1][1] = (short) ((this.posY >> 8) - 39);
                    GameCanvas.collisionBoxes[this.health + 1][2] = 70;
                    GameCanvas.collisionBoxes[this.health + 1][3] = 44;
                } else {
                    GameCanvas.collisionBoxes[this.health][0] = (short) ((this.posX >> 8) - 23);
                    GameCanvas.collisionBoxes[this.health][1] = (short) ((this.posY >> 8) - 55);
                    GameCanvas.collisionBoxes[this.health][2] = 46;
                    GameCanvas.collisionBoxes[this.health][3] = 55;
                    GameCanvas.collisionBoxes[this.health + 1][0] = (short) ((this.posX >> 8) - 28);
                    GameCanvas.collisionBoxes[this.health + 1][1] = (short) ((this.posY >> 8) - 60);
                    GameCanvas.collisionBoxes[this.health + 1][2] = 56;
                    GameCanvas.collisionBoxes[this.health + 1][3] = 65;
                }
                // Mode2 11 and 14 drive themselves: they follow their path and, while active, aim
                // with updateAim(false). Mode2 10 tags its box 7, which isBlocked turns into
                // boarding prompt 11. Mode2 12 is driven by the player and aims with
                // updateAim(true).
                if (this.mode2 == 11 || this.mode2 == 14) {
                    GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                    followPath();
                    if (this.active) {
                        updateAim(false);
                    }
                } else if (this.mode2 == 10) {
                    GameCanvas.collisionBoxes[this.health + 1][4] = 7;
                } else if (this.mode2 == 12) {
                    GameCanvas.cameraPos[0] = 0;
                    GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                    for (int i2 = 0; i2 < 3; i2++) {
                        GameCanvas.sprites[i2].posX = this.posX;
                        GameCanvas.sprites[i2].posY = this.posY;
                    }
                    updateAim(true);
                } else if (this.mode2 == 13) {
                    GameCanvas.collisionBoxes[this.health + 1][4] = -2;
                }
            }
            // act has already read this unit's targetIndex above. It is cleared here, and other
            // units' hit code sets it again to their lane when they strike this unit.
            this.targetIndex = -1;
            // On difficulty2 1, a mode 0 unit with pendingDir 1 has large offsets halved, so 640
            // (2.5 px) becomes 320 and 480 (1.875 px) becomes 240, and its stepInterval becomes 2.
            if (this.mode == 0 && GameCanvas.difficulty2 == 1 && this.pendingDir == 1) {
                if (Math.abs(this.offsetX) >= 640) {
                    this.offsetX >>= 1;
                }
                if (Math.abs(this.offsetY) >= 480) {
                    this.offsetY >>= 1;
                }
                this.stepInterval = 2;
            }
            // The move is applied first and undone below if isBlocked finds the new spot taken.
            this.posX += this.offsetX;
            this.posY += this.offsetY;
            // Mode 3 moves without clamping or collision and never reaches the contact code.
            if (this.mode == 3) {
                return;
            }
            // Lanes 0 to 2 stay inside the map. x stays between 16 px and mapCols × 16 - 20, y
            // stays at least 20 px on layer 0 and 5 px on layers above 0, and y is at most mapRows
            // × 16 - 4. Layer -1 only gets the last limit. 4096, 5120 and 1280 are 16, 20 and 5 px
            // in fixed point.
            if (this.lane < 3) {
                if (this.posX >> 8 < 16) {
                    this.posX = 4096;
                } else if (this.posX >> 8 > GameCanvas.mapCols * 16 - 20) {
                    this.posX = GameCanvas.mapCols * 16 - 20 << 8;
                }
                if (this.posY >> 8 < 20 && this.side == 0) {
                    this.posY = 5120;
                } else if (this.posY >> 8 < 5 && this.side > 0) {
                    this.posY = 1280;
                } else if (this.posY >> 8 > GameCanvas.mapRows * 16 - 4) {
                    this.posY = GameCanvas.mapRows * 16 - 4 << 8;
                }
            }
            // A blocked move is reversed in full. For the controlled character, isActive records
            // whether its last move went through.
            if (isBlocked()) {
                this.posX -= this.offsetX;
                this.posY -= this.offsetY;
                if (this.lane == GameCanvas.playerIndex) {
                    GameCanvas.isActive = false;
                }
            } else if (this.lane == GameCanvas.playerIndex) {
                GameCanvas.isActive = true;
            }
            if (this.mode2 == 7 || this.mode2 == 8 || this.mode2 == 11 || this.mode2 == 12 || this.mode2 == 14) {
                // moving vehicles push units that stand in their way
                int offsetUp = 34;
                int offsetDown = 20;
                int offsetAside = 13;
                int offsetDown2 = 47;
                int facing = this.currentCode / 5;
                if (this.mode2 == 11 || this.mode2 == 12 || this.mode2 == 14) {
                    facing = this.currentCode / 16;
                    offsetUp = 40;
                    offsetDown = 31;
                    offsetAside = 21;
                    offsetDown2 = 62;
                }
                // Pushing happens only while the vehicle moves the way it faces, for example
                // facing 0 with offsetX below 0.
                if ((facing == 0 && this.offsetX < 0) || (facing == 1 && this.offsetX > 0) || (facing == 2 && this.offsetY > 0) || (facing == 3 && this.offsetY < 0)) {
                    for (int j4 = 0; j4 < GameCanvas.maxBodies; j4++) {
                        // Units that can be pushed are those in mode 0, 1, 5 or 6 with health left
                        // on layer 0, excluding the per-world target ids that followPath also
                        // treats specially.
                        if (GameCanvas.sprites[j4] != null
                                && (GameCanvas.sprites[j4].mode == 0 || GameCanvas.sprites[j4].mode == 5 || GameCanvas.sprites[j4].mode == 6 || GameCanvas.sprites[j4].mode == 1)
                                && GameCanvas.sprites[j4].health > 0 && GameCanvas.sprites[j4].side == 0
                                && (GameCanvas.worldIndex != 0 || (GameCanvas.sprites[j4].target != 2 && GameCanvas.sprites[j4].target != 13))
                                && (GameCanvas.worldIndex != 2 || (GameCanvas.sprites[j4].target != 0 && GameCanvas.sprites[j4].target != 1))
                                && (GameCanvas.worldIndex != 1 || GameCanvas.sprites[j4].target != 14)) {
                            if (facing == 0) {
                                if (GameCanvas.sprites[j4].posX >> 8 > (this.posX >> 8) - offsetUp && GameCanvas.sprites[j4].posX >> 8 < this.posX >> 8 && GameCanvas.sprites[j4].posY >> 8 < this.posY >> 8 && GameCanvas.sprites[j4].posY >> 8 > (this.posY >> 8) - offsetDown) {
                                    // A unit in the push area is shoved 5 px (1280) in the
                                    // vehicle's direction and gets 65 more pauseTicks.
                                    GameCanvas.sprites[j4].posX -= 1280;
                                    GameCanvas.sprites[j4].pauseTicks += 65;
                                }
                            } else if (facing == 1) {
                                if (GameCanvas.sprites[j4].posX >> 8 < (this.posX >> 8) + offsetUp && GameCanvas.sprites[j4].posX >> 8 > this.posX >> 8 && GameCanvas.sprites[j4].posY >> 8 < this.posY >> 8 && GameCanvas.sprites[j4].posY >> 8 > (this.posY >> 8) - offsetDown) {
                                    GameCanvas.sprites[j4].posX += 1280;
                                    GameCanvas.sprites[j4].pauseTicks += 65;
                                }
                            } else if (facing == 2) {
                                if (GameCanvas.sprites[j4].posX >> 8 > (this.posX >> 8) - offsetAside && GameCanvas.sprites[j4].posX >> 8 < (this.posX >> 8) + offsetAside && GameCanvas.sprites[j4].posY >> 8 > this.posY >> 8 && GameCanvas.sprites[j4].posY >> 8 < (this.posY >> 8) + 10) {
                                    GameCanvas.sprites[j4].posY += 1280;
                                    GameCanvas.sprites[j4].pauseTicks += 65;
                                }
                            } else if (facing == 3 && GameCanvas.sprites[j4].posX >> 8 > (this.posX >> 8) - offsetAside && GameCanvas.sprites[j4].posX >> 8 < (this.posX >> 8) + offsetAside && GameCanvas.sprites[j4].posY >> 8 < this.posY >> 8 && GameCanvas.sprites[j4].posY >> 8 > (this.posY >> 8) - offsetDown2) {
                                GameCanvas.sprites[j4].posY -= 1280;
                                GameCanvas.sprites[j4].pauseTicks += 65;
                            }
                        }
                    }
                }
            }
            // Contact code for a mode 0 unit outside its special codes (68 and up).
            if (this.mode == 0 && this.currentCode < 68) {
                // The controlled, unstunned character looks for a prompt: an unstunned mode 6 or
                // mode 1 body in kind-5 reach, while its own pendingDir is -1 and subState is 0. A
                // mode 6 body in code 0 or 1 gives prompt 1. For playerIndex 0, a mode 1 body
                // gives prompt 2 and is paused. The loop does not stop, so the highest matching
                // slot wins.
                if (this.lane == GameCanvas.playerIndex && this.stunTimer == 0 && this.lane == GameCanvas.playerIndex) {
                    for (int k4 = 3; k4 < GameCanvas.maxBodies; k4++) {
                        if (GameCanvas.sprites[k4] != null && GameCanvas.sprites[k4].active && (GameCanvas.sprites[k4].mode == 6 || GameCanvas.sprites[k4].mode == 1) && this.pendingDir == -1
                                && GameCanvas.sprites[k4].stunTimer == 0 && GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, GameCanvas.sprites[k4].posX >> 8, GameCanvas.sprites[k4].posY >> 8,
                                this.currentCode / 17, 5, this.side, GameCanvas.sprites[k4].side, 0) == 2 && this.subState == 0) {
                            if (GameCanvas.sprites[k4].mode == 6 && (GameCanvas.sprites[k4].currentCode == 0 || GameCanvas.sprites[k4].currentCode == 1)) {
                                GameCanvas.cameraPos[0] = 1;
                                GameCanvas.cameraPos[1] = k4;
                            } else if (GameCanvas.playerIndex == 0 && GameCanvas.sprites[k4].mode != 6) {
                                GameCanvas.cameraPos[0] = 2;
                                GameCanvas.cameraPos[1] = k4;
                                if (GameCanvas.sprites[k4].pauseTicks == 0) {
                                    GameCanvas.sprites[k4].pauseTicks = 1;
                                }
                            }
                        }
                    }
                }
                // Actions 0, 2 and 4 are melee. They test hazard tiles first, then mode 1 bodies.
                if (this.action == 0 || this.action == 2 || this.action == 4) {
                    for (int k6 = 0; k6 < GameCanvas.mapTiles.length; k6++) {
                        // For hazard rows with column 0 equal to 1 and id ±13, 31 or 32, the sign
                        // of column 5 marks reach. It is made positive, then negated if the tile
                        // point (tile × 16 + sub-offset + 6 on each axis) is in kind-1 reach. Only
                        // the first tile in reach is handled.
                        if (GameCanvas.mapTiles[k6][0] == 1 && (Math.abs(GameCanvas.mapTiles[k6][5]) == 13 || Math.abs(GameCanvas.mapTiles[k6][5]) == 31
                                || Math.abs(GameCanvas.mapTiles[k6][5]) == 32)) {
                            GameCanvas.mapTiles[k6][5] = (byte) Math.abs(GameCanvas.mapTiles[k6][5]);
                            if (GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, GameCanvas.mapTiles[k6][1] * 16 + GameCanvas.mapTiles[k6][2] + 6,
                                    GameCanvas.mapTiles[k6][3] * 16 + GameCanvas.mapTiles[k6][4] + 6, this.currentCode / 17, 1, this.side, 0, this.cooldown) == 2) {
                                GameCanvas.mapTiles[k6][5] = (byte) -GameCanvas.mapTiles[k6][5];
                                // Only attack frames 2, 4 and 10 destroy the tile. It spawns an
                                // effect, removes its hazard box, sets column 0 to -1 so later
                                // scans skip the row, and adds a blast.
                                if (this.currentCode % 17 != 2 && this.currentCode % 17 != 4 && this.currentCode % 17 != 10) {
                                    break;
                                }
                                GameCanvas.spawnSprite(GameCanvas.mapTiles[k6][1] * 16 + GameCanvas.mapTiles[k6][2] + 6, GameCanvas.mapTiles[k6][3] * 16 + GameCanvas.mapTiles[k6][4], 3, true, true);
                                GameCanvas.removeHazard(GameCanvas.mapTiles[k6][1] * 16 + GameCanvas.mapTiles[k6][2], GameCanvas.mapTiles[k6][3] * 16 + GameCanvas.mapTiles[k6][4] + 6, 14, 12);
                                GameCanvas.mapTiles[k6][0] = -1;
                                GameCanvas.addBlast(GameCanvas.mapTiles[k6][1] * 16 + GameCanvas.mapTiles[k6][2] + 6, GameCanvas.mapTiles[k6][3] * 16 + GameCanvas.mapTiles[k6][4] + 15, 40, 60,
                                        true, 0);
                                break;
                            }
                        }
                    }
                    // Melee hit on the first unstunned mode 1 body in reach on the same layer. The
                    // reach kind 1 - (3 - lane) / 3 gives 0 for lane 0 and 1 for lanes 1 and 2.
                    for (int k8 = 3; k8 < GameCanvas.maxBodies; k8++) {
                        if (GameCanvas.sprites[k8] != null && GameCanvas.sprites[k8].active && GameCanvas.sprites[k8].mode == 1 && GameCanvas.sprites[k8].stunTimer == 0 && this.side == GameCanvas.sprites[k8].side
                                && GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, GameCanvas.sprites[k8].posX >> 8, GameCanvas.sprites[k8].posY >> 8, this.currentCode / 17,
                                1 - (3 - this.lane) / 3, this.side, GameCanvas.sprites[k8].side, this.cooldown) == 2) {
                            // The struck body is paused at least 1 tick and then more by attack
                            // frame. Frame 2 adds 4 (2 if the body is in its frame 3), frame 4
                            // adds 8 (6), and frame 10 adds 60. It also gets this lane as
                            // targetIndex and slows to stepInterval 3.
                            if (GameCanvas.sprites[k8].pauseTicks == 0) {
                                GameCanvas.sprites[k8].pauseTicks = 1;
                            }
                            if (this.currentCode % 17 == 2) {
                                if (GameCanvas.sprites[k8].currentCode < 52 && GameCanvas.sprites[k8].currentCode % 13 == 3) {
                                    GameCanvas.sprites[k8].pauseTicks += 2;
                                } else {
                                    GameCanvas.sprites[k8].pauseTicks += 4;
                                }
                                GameCanvas.sprites[k8].targetIndex = this.lane;
                                GameCanvas.sprites[k8].stepInterval = 3;
                                break;
                            }
                            if (this.currentCode % 17 == 4) {
                                if (GameCanvas.sprites[k8].currentCode < 52 && GameCanvas.sprites[k8].currentCode % 13 == 3) {
                                    GameCanvas.sprites[k8].pauseTicks += 6;
                                } else {
                                    GameCanvas.sprites[k8].pauseTicks += 8;
                                }
                                GameCanvas.sprites[k8].targetIndex = this.lane;
                                GameCanvas.sprites[k8].stepInterval = 3;
                                break;
                            }
                            if (this.currentCode % 17 == 10) {
                                GameCanvas.sprites[k8].pauseTicks += 60;
                                GameCanvas.sprites[k8].targetIndex = this.lane;
                                GameCanvas.sprites[k8].stepInterval = 3;
                                break;
                            }
                        }
                    }
                }
            } else if (this.mode == 1 && this.currentCode < 52 && this.active) {
                boolean found = false;
                // Mode2 2 shooters count shotTimer down. At 0 they enter fire frame 7 and reload
                // in 20 to 30 frames while alert (cooldown above 0), or 30 to 50 otherwise.
                if (this.mode2 == 2) {
                    if (this.shotTimer > 0) {
                        this.shotTimer--;
                    }
                    if (this.shotTimer == 0) {
                        setCode(this.dir * 13 + 7);
                        if (this.cooldown > 0) {
                            this.shotTimer = (short) (byte) SpriteRenderer.randomRange(20, 30);
                        } else {
                            this.shotTimer = (short) (byte) SpriteRenderer.randomRange(30, 50);
                        }
                    }
                    // The shot point sits 16 px to the side for facings 0 and 1, 16 px down for
                    // facing 2 and 48 px up for facing 3. y is further offset by side × 16, and
                    // both axes are jittered by up to 5 px. The point is only used when pathIndex
                    // is 3.
                    int shotX = this.posX >> 8;
                    int shotY = (this.posY >> 8) + this.side * 16;
                    int jitterX = SpriteRenderer.randomRange(-5, 5);
                    int jitterY = SpriteRenderer.randomRange(-5, 5);
                    switch (this.dir) {
                        case 0:
                            shotX -= 16;
                            break;
                        case 1:
                            shotX += 16;
                            break;
                        case 2:
                            shotY += 16;
                            break;
                        case 3:
                            shotY -= 48;
                            break;
                        default:
                            break;
                    }
                    if (this.pathIndex == 3) {
                        GameCanvas.addBlast(shotX + jitterX, shotY + jitterY, 15, 40, false, 0);
                        GameCanvas.spawnSprite(shotX + jitterX, shotY + jitterY, 1, false, false);
                    }
                }
                // only the first player unit in reach is attacked
                for (int l = 0; l < 3; l++) {
                    // Only party slots 0 to 2 can be struck, and only when in mode 0, not at code
                    // 68 and not stunned.
                    if (GameCanvas.sprites[l] == null || GameCanvas.sprites[l].mode != 0 || GameCanvas.sprites[l].currentCode == 68 || GameCanvas.sprites[l].stunTimer != 0) {
                        continue;
                    }
                    // Reach is tested in the unit's facing with kind mode2 + 1. Mode2 4 instead
                    // uses kind 6 with lastCell as the facing, and mode2 5 uses kind 4.
                    int reachFacing = this.currentCode / 13;
                    int reachKind = this.mode2 + 1;
                    if (this.mode2 == 4) {
                        reachKind = 6;
                        reachFacing = this.lastCell;
                    } else if (this.mode2 == 5) {
                        reachKind = 4;
                    }
                    if (GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, GameCanvas.sprites[l].posX >> 8, GameCanvas.sprites[l].posY >> 8, reachFacing, reachKind, this.side, GameCanvas.sprites[l].side, this.cooldown)
                            != 2) {
                        continue;
                    }
                    // unitEngaged marks that a unit engaged this frame. applyResults clears it and
                    // skips action 11 while it is set.
                    GameCanvas.unitEngaged = true;
                    // Contact drops any chase, sets the alert to 100 and remembers the party
                    // member's pixel position in targetX and targetY.
                    this.hasTarget = false;
                    this.cooldown = 100;
                    // In world 0, lanes 5 and 6 also spawn two sprites at fixed points and set the
                    // health of sprites 4 to 6 to 0.
                    if (GameCanvas.worldIndex == 0 && (this.lane == 5 || this.lane == 6)) {
                        GameCanvas.spawnSprite(500, 208, 1, true, false);
                        GameCanvas.spawnSprite(516, 216, 1, true, false);
                        for (int j9 = 4; j9 < 7; j9++) {
                            if (GameCanvas.sprites[j9] != null) {
                                GameCanvas.sprites[j9].health = 0;
                            }
                        }
                    }
                    this.targetX = (short) (GameCanvas.sprites[l].posX >> 8);
                    this.targetY = (short) (GameCanvas.sprites[l].posY >> 8);
                    if (GameCanvas.sprites[l].pauseTicks == 0) {
                        GameCanvas.sprites[l].pauseTicks = 1;
                    }
                    // attackFrame is the frame whose display deals damage, and addedPause is the
                    // pauseTicks it adds. Mode2 1 uses frame 3 with 2, or 1 when this unit's own
                    // pauseTicks is above 1. Mode2 2 uses frame 7 with 0, and other kinds keep
                    // frame 0 and 0.
                    int attackFrame = 0;
                    int addedPause = 0;
                    if (this.mode2 == 1) {
                        if (this.pauseTicks > 1) {
                            addedPause = 1;
                        } else {
                            addedPause = 2;
                        }
                        attackFrame = 3;
                    } else if (this.mode2 == 2) {
                        attackFrame = 7;
                        addedPause = 0;
                    }
                    // Mode2 3 fires a projectile into the first animTable row whose columns 0 and
                    // 1 are both zero. The row gets start, end and facing, and the start moves 10
                    // px sideways, 4 px down or 30 px up by facing.
                    if (this.mode2 == 3) {
                        for (int k9 = 0; k9 < 10; k9++) {
                            if (GameCanvas.animTable[k9][0] == 0 && GameCanvas.animTable[k9][1] == 0) {
                                GameCanvas.animTable[k9][4] = (short) this.dir;
                                GameCanvas.animTable[k9][0] = (short) (this.posX >> 8);
                                GameCanvas.animTable[k9][1] = (short) ((this.posY >> 8) - 13);
                                GameCanvas.animTable[k9][2] = (short) (GameCanvas.sprites[l].posX >> 8);
                                GameCanvas.animTable[k9][3] = (short) ((GameCanvas.sprites[l].posY >> 8) - 13);
                                if (this.dir == 0) {
                                    GameCanvas.animTable[k9][0] -= 10;
                                } else if (this.dir == 1) {
                                    GameCanvas.animTable[k9][0] += 10;
                                } else if (this.dir == 2) {
                                    GameCanvas.animTable[k9][1] += 4;
                                } else if (this.dir == 3) {
                                    GameCanvas.animTable[k9][1] -= 30;
                                }
                                if (GameCanvas.worldIndex == 0 && this.lane == 28) {
                                    GameCanvas.sprites[l].pauseTicks += 25;
                                } else {
                                    GameCanvas.sprites[l].pauseTicks += 5;
                                }
                                GameCanvas.sprites[l].targetIndex = this.lane;
                                break;
                            }
                        }
                    } else if (this.mode2 == 5) {
                        found = true;
                        GameCanvas.sprites[l].targetIndex = this.lane;
                        if (this.currentCode % 13 != 12 || this.finished) {
                            setCode(this.currentCode / 13 * 13 + 5);
                        }
                        if (this.attackTimer > 0) {
                            this.attackTimer--;
                            if (this.attackTimer == 0) {
                                for (int l9 = 0; l9 < 10; l9++) {
                                    if (GameCanvas.actorType[l9] > 0) {
                                        continue;
                                    }
                                    // actorType stores the facing + 1, so 1 to 4 mark a slot in
                                    // use.
                                    GameCanvas.actorType[l9] = this.currentCode / 13 + 1;
                                    GameCanvas.actorFrames[l9] = 0;
                                    // Lifetime is the larger axis distance in px divided by 8, and
                                    // the per-tick step is distance over lifetime. A target 40 px
                                    // right and 16 px down gives 5 ticks of 8 px and 3 px. A
                                    // target within 8 px on both axes gives 0, and the slot is set
                                    // to -1 instead of dividing.
                                    GameCanvas.actorLifetime[l9] = (short) Math.max(Math.abs(GameCanvas.sprites[l].posX - this.posX >> 8) / 8,
                                            Math.abs(GameCanvas.sprites[l].posY - this.posY >> 8) / 8);
                                    GameCanvas.actorX[l9] = (short) (this.posX >> 8);
                                    GameCanvas.actorY[l9] = (short) ((this.posY >> 8) - 15);
                                    if (GameCanvas.actorLifetime[l9] == 0) {
                                        GameCanvas.actorType[l9] = -1;
                                    } else {
                                        GameCanvas.actorDx[l9] = (short) ((GameCanvas.sprites[l].posX - this.posX >> 8) / GameCanvas.actorLifetime[l9]);
                                        GameCanvas.actorDy[l9] = (short) ((GameCanvas.sprites[l].posY - this.posY >> 8) / GameCanvas.actorLifetime[l9]);
                                        GameCanvas.actorFlag[l9] = this.side;
                                    }
                                    break;
                                }
                                setCode(this.currentCode / 13 * 13 + 12);
                                this.attackTimer = 20;
                            }
                        }
                    } else if (this.currentCode % 13 == attackFrame) {
                        GameCanvas.sprites[l].pauseTicks += addedPause;
                        GameCanvas.sprites[l].targetIndex = this.lane;
                        found = true;
                    } else {
                        if (!found && this.idleTimer == 0) {
                            if (this.mode2 != 2 && this.mode2 != 4 && this.currentCode % 13 != attackFrame) {
                                setCode(this.currentCode / 13 * 13 + attackFrame);
                            }
                            found = true;
                            GameCanvas.sprites[l].pauseTicks += addedPause;
                            GameCanvas.sprites[l].targetIndex = this.lane;
                        }
                        if (this.idleTimer > 0) {
                            this.idleTimer--;
                        }
                    }
                    break;
                }
                // Contact lost. mode2 5 leaves its windup with the timer capped at 10. A unit in
                // frame contactFrame (3 for mode2 1, else 0) starts chasing the last seen spot through
                // hasTarget.
                if (!found) {
                    int contactFrame = 0;
                    int chaseFrame = 0;
                    if (this.mode2 == 1) {
                        contactFrame = 3;
                        chaseFrame = 0;
                    }
                    if (this.mode2 == 3 || this.mode2 == 2) {
                        // nothing to do for these kinds
                    } else if (this.mode2 == 5) {
                        if (this.currentCode % 13 == 5) {
                            setCode(this.dir * 13);
                            if (this.attackTimer > 10) {
                                this.attackTimer = 10;
                            }
                        }
                    } else if (this.currentCode % 13 == contactFrame) {
                        if (!this.hasTarget) {
                            this.hasTarget = true;
                            this.waitTimer = 0;
                        }
                        setCode(this.currentCode / 13 * 13 + chaseFrame);
                    }
                }
            }
            // Shooters stay in frame 6 of their dir except while showing fire frame 7.
            if (this.mode2 == 2 && this.currentCode % 13 != 7) {
                setCode(this.dir * 13 + 6);
            }
        } else {
            // Walker update for units outside the main branch.
            super.updateState();
            // Mode 3 loop of 190 ticks on tickCount: 40 px right (2 px for 20 ticks), 22.5 px
            // down, 40 px left, 22.5 px up, with standing frames between. The moves cancel out, so
            // each loop ends where it began. Code 25 instead waits for pathIndex 4.
            if (this.mode == 3) {
                // Code 25 freezes the loop until pathIndex reaches 4, and then releaseMap ends the
                // unit.
                if (this.currentCode == 25) {
                    if (this.pathIndex == 4) {
                        releaseMap();
                    }
                    return;
                }
                // Each window sets the frame for its leg: 18 while going right, 28 going down, 8
                // going left and 38 going up. Frame 29 is shown in the standing windows and 27
                // outside all windows.
                if (GameCanvas.tickCount % 190 >= 5 && GameCanvas.tickCount % 190 < 25) {
                    setCode(18);
                    this.posX += 512;
                } else if (GameCanvas.tickCount % 190 >= 30 && GameCanvas.tickCount % 190 < 50 || GameCanvas.tickCount % 190 >= 75 && GameCanvas.tickCount % 190 < 95
                        || GameCanvas.tickCount % 190 >= 125 && GameCanvas.tickCount % 190 < 145 || GameCanvas.tickCount % 190 >= 170 && GameCanvas.tickCount % 190 < 190) {
                    setCode(29);
                } else if (GameCanvas.tickCount % 190 >= 55 && GameCanvas.tickCount % 190 < 70) {
                    setCode(28);
                    this.posY += 384;
                } else if (GameCanvas.tickCount % 190 >= 100 && GameCanvas.tickCount % 190 < 120) {
                    setCode(8);
                    this.posX -= 512;
                } else if (GameCanvas.tickCount % 190 >= 150 && GameCanvas.tickCount % 190 < 165) {
                    setCode(38);
                    this.posY -= 384;
                } else {
                    setCode(27);
                }
            }
            // A mode 0 unit in action 6 outside the main branch fires by itself on every frame in
            // which any active, unstunned body from slot 3 up is in kind-4 reach.
            if (this.mode == 0 && this.action == 6) {
                boolean found2 = false;
                for (int i7 = 3; i7 < GameCanvas.maxBodies; i7++) {
                    if (GameCanvas.sprites[i7] != null && GameCanvas.sprites[i7].active && GameCanvas.sprites[i7].stunTimer == 0 && GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8,
                            GameCanvas.sprites[i7].posX >> 8, GameCanvas.sprites[i7].posY >> 8, this.currentCode / 17, 4, this.side, GameCanvas.sprites[i7].side, 1) == 2) {
                        found2 = true;
                        break;
                    }
                }
                if (found2) {
                    // The shot takes the first free animTable row. Every body in reach gets 8 more
                    // pauseTicks and this lane as targetIndex, and the line ends at the last of
                    // them. Without a target it ends 75 px to the side, 64 px below or 90 px above
                    // the origin.
                    for (int i3 = 0; i3 < 10; i3++) {
                        if (GameCanvas.animTable[i3][0] == 0 && GameCanvas.animTable[i3][1] == 0) {
                            GameCanvas.animTable[i3][4] = (short) this.dir;
                            GameCanvas.animTable[i3][0] = (short) (this.posX >> 8);
                            GameCanvas.animTable[i3][1] = (short) ((this.posY >> 8) - 13);
                            int j5 = -1;
                            for (int l7 = 3; l7 < GameCanvas.maxBodies; l7++) {
                                if (GameCanvas.sprites[l7] != null && GameCanvas.sprites[l7].active && GameCanvas.sprites[l7].stunTimer == 0 && GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8,
                                        GameCanvas.sprites[l7].posX >> 8, GameCanvas.sprites[l7].posY >> 8, this.currentCode / 17, 4, this.side, GameCanvas.sprites[l7].side, 1) == 2) {
                                    j5 = l7;
                                    GameCanvas.sprites[l7].pauseTicks += 8;
                                    GameCanvas.sprites[l7].targetIndex = this.lane;
                                }
                            }
                            // j5 starts at -1 and any match is 3 or more, so j5 > 0 means a body
                            // was found.
                            if (j5 > 0) {
                                GameCanvas.animTable[i3][2] = (short) (GameCanvas.sprites[j5].posX >> 8);
                                GameCanvas.animTable[i3][3] = (short) ((GameCanvas.sprites[j5].posY >> 8) - 13);
                            } else {
                                GameCanvas.animTable[i3][2] = GameCanvas.animTable[i3][0];
                                GameCanvas.animTable[i3][3] = GameCanvas.animTable[i3][1];
                            }
                            if (this.dir == 0) {
                                GameCanvas.animTable[i3][0] -= 10;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][2] -= 75;
                                }
                                break;
                            }
                            if (this.dir == 1) {
                                GameCanvas.animTable[i3][0] += 10;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][2] += 75;
                                }
                                break;
                            }
                            if (this.dir == 2) {
                                GameCanvas.animTable[i3][1] += 4;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][3] += 64;
                                }
                                break;
                            }
                            if (this.dir == 3) {
                                GameCanvas.animTable[i3][1] -= 30;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][3] -= 90;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        if (this.mode == 0) {
            this.pendingDir = -1;
        }
    }

    /**
     * Reads the controlled character's input flags each frame: cursor movement for aiming actions
     * 3 and 5, facing and shooting for action 6, then walking, melee and special frames. The
     * confirm and cycle presses themselves are handled in applyResults.
     */
    void act() {
        // While a scene runs, all input flags are discarded.
        if (GameCanvas.sceneId > 0) {
            SpriteRenderer.clearFlags();
            return;
        }
        // menuSpacing tells stepTowardTarget how followers line up: 2, side by side, while the
        // controlled character stands, and 1, single file, while it moves.
        if (this.offsetX == 0 && this.offsetY == 0) {
            GameCanvas.menuSpacing = 2;
        } else {
            GameCanvas.menuSpacing = 1;
        }
        if (GameCanvas.cameraPos[0] > 0) {
        }
        if (this.action != 10) {
            // Action 3 cursor. In subState 0 a leftover aim frame 6 or 7 returns to frame 0. In
            // subState 1 each direction flag moves the cursor (fadeLevel, fadeTarget) 2 px, up to
            // 80 px either side, 95 px above and 65 px below the unit.
            if (this.action == 3) {
                if (this.subState == 0) {
                    if (this.currentCode < 68 && (this.currentCode % 17 == 6 || this.currentCode % 17 == 7)) {
                        setCode(this.currentCode / 17 * 17);
                    }
                } else if (this.subState == 1) {
                    if (SpriteRenderer.flagOf((byte) 4) >= 1 && GameCanvas.fadeLevel > (this.posX >> 8) - 80) {
                        GameCanvas.fadeLevel -= 2;
                    }
                    if (SpriteRenderer.flagOf((byte) 6) >= 1 && GameCanvas.fadeLevel < (this.posX >> 8) + 80) {
                        GameCanvas.fadeLevel += 2;
                    }
                    if (SpriteRenderer.flagOf((byte) 2) >= 1 && GameCanvas.fadeTarget > (this.posY >> 8) - 95) {
                        GameCanvas.fadeTarget -= 2;
                    }
                    if (SpriteRenderer.flagOf((byte) 8) >= 1 && GameCanvas.fadeTarget < (this.posY >> 8) + 65) {
                        GameCanvas.fadeTarget += 2;
                    }
                    // The unit turns toward the cursor, measured from 15 px above its feet, using
                    // frame 6 of that facing.
                    setCode(GameCanvas.facingDirection(this.posX >> 8, (this.posY >> 8) - 15, GameCanvas.fadeLevel, GameCanvas.fadeTarget) * 17 + 6);
                    // canDrawHud marks a valid target. The cursor must lie within 65 px sideways,
                    // 80 px above and 50 px below the unit, and within 90 px Manhattan of the
                    // point 15 px above it. A cursor 40 px right of and 30 px above that point
                    // gives 70, which is valid.
                    if (GameCanvas.fadeLevel > (this.posX >> 8) - 65 && GameCanvas.fadeLevel < (this.posX >> 8) + 65 && GameCanvas.fadeTarget > (this.posY >> 8) - 80
                            && GameCanvas.fadeTarget < (this.posY >> 8) + 50
                            && Math.abs(GameCanvas.fadeLevel - (this.posX >> 8)) + Math.abs(GameCanvas.fadeTarget - (this.posY >> 8) + 15) < 90) {
                        GameCanvas.canDrawHud = true;
                    } else {
                        GameCanvas.canDrawHud = false;
                    }
                }
            } else if (this.action == 5) {
                // The action 5 cursor moves with momentum. elapsedTicks and jumpTarget hold its x
                // and y speed: each resets to 0 on reversing, grows by 1 per frame up to 6 px, and
                // the other axis drops to 0.
                if (this.subState != 0 && this.subState == 1) {
                    if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                        if (GameCanvas.elapsedTicks > 0) {
                            GameCanvas.elapsedTicks = 0;
                        }
                        if (GameCanvas.elapsedTicks > -6) {
                            GameCanvas.elapsedTicks--;
                        }
                        GameCanvas.jumpTarget = 0;
                    } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                        if (GameCanvas.elapsedTicks < 0) {
                            GameCanvas.elapsedTicks = 0;
                        }
                        if (GameCanvas.elapsedTicks < 6) {
                            GameCanvas.elapsedTicks++;
                        }
                        GameCanvas.jumpTarget = 0;
                    } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                        if (GameCanvas.jumpTarget > 0) {
                            GameCanvas.jumpTarget = 0;
                        }
                        if (GameCanvas.jumpTarget > -6) {
                            GameCanvas.jumpTarget--;
                        }
                        GameCanvas.elapsedTicks = 0;
                    } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                        if (GameCanvas.jumpTarget < 0) {
                            GameCanvas.jumpTarget = 0;
                        }
                        if (GameCanvas.jumpTarget < 6) {
                            GameCanvas.jumpTarget++;
                        }
                        GameCanvas.elapsedTicks = 0;
                    } else {
                        GameCanvas.elapsedTicks = 0;
                        GameCanvas.jumpTarget = 0;
                    }
                    int stepX = GameCanvas.elapsedTicks;
                    int stepY = GameCanvas.jumpTarget;
                    // the cursor shakes a little at random
                    switch (SpriteRenderer.randomRange(0, 9)) {
                        case 0:
                            stepX--;
                            break;
                        case 1:
                            stepX++;
                            break;
                        case 2:
                            stepY--;
                            break;
                        case 3:
                            stepY++;
                            break;
                        default:
                            break;
                    }
                    // A step is taken only if the cursor stays inside a 110 px circle around the
                    // unit (12100 = 110²).
                    if ((GameCanvas.fadeLevel + stepX - (this.posX >> 8)) * (GameCanvas.fadeLevel + stepX - (this.posX >> 8))
                            + (GameCanvas.fadeTarget + stepY - (this.posY >> 8)) * (GameCanvas.fadeTarget + stepY - (this.posY >> 8)) < 12100) {
                        GameCanvas.fadeLevel += stepX;
                        GameCanvas.fadeTarget += stepY;
                    }
                    // The cursor is then kept 17 px inside a 240 × 288 view starting at cameraX,
                    // cameraY; 223 is 240 - 17 and 271 is 288 - 17.
                    if (GameCanvas.fadeLevel - GameCanvas.cameraX < 17) {
                        GameCanvas.fadeLevel = (short) (GameCanvas.cameraX + 17);
                    }
                    if (GameCanvas.fadeLevel - GameCanvas.cameraX > 223) {
                        GameCanvas.fadeLevel = (short) (GameCanvas.cameraX + 240 - 17);
                    }
                    if (GameCanvas.fadeTarget - GameCanvas.cameraY < 17) {
                        GameCanvas.fadeTarget = (short) (GameCanvas.cameraY + 17);
                    }
                    if (GameCanvas.fadeTarget - GameCanvas.cameraY > 271) {
                        GameCanvas.fadeTarget = (short) (GameCanvas.cameraY + 288 - 17);
                    }
                    // The unit faces the cursor in frame 3 of that facing.
                    setCode(GameCanvas.facingDirection(this.posX >> 8, (this.posY >> 8) - 15, GameCanvas.fadeLevel, GameCanvas.fadeTarget) * 17 + 3);
                }
            } else if (this.action == 6) {
                // Action 6. Flags 4, 6, 2 and 8 set dir to 0, 1, 3 and 2, and the last set flag in
                // that order wins. On a change the unit faces it and syncs its target. Flag 5
                // fires the same shot the automatic action 6 code uses.
                boolean directionChanged = false;
                if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                    this.dir = 0;
                    directionChanged = true;
                }
                if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                    this.dir = 1;
                    directionChanged = true;
                }
                if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                    this.dir = 3;
                    directionChanged = true;
                }
                if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                    this.dir = 2;
                    directionChanged = true;
                }
                if (directionChanged) {
                    GameCanvas.syncTarget(this.target, this.posX >> 8, this.posY >> 8, this.dir);
                    setCode(this.dir * 17);
                }
                if (SpriteRenderer.flagOf((byte) 5) >= 1) {
                    for (int i3 = 0; i3 < 10; i3++) {
                        if (GameCanvas.animTable[i3][0] == 0 && GameCanvas.animTable[i3][1] == 0) {
                            GameCanvas.animTable[i3][4] = (short) this.dir;
                            GameCanvas.animTable[i3][0] = (short) (this.posX >> 8);
                            GameCanvas.animTable[i3][1] = (short) ((this.posY >> 8) - 13);
                            int j5 = -1;
                            for (int l7 = 3; l7 < GameCanvas.maxBodies; l7++) {
                                if (GameCanvas.sprites[l7] != null && GameCanvas.sprites[l7].active && GameCanvas.sprites[l7].stunTimer == 0 && GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8,
                                        GameCanvas.sprites[l7].posX >> 8, GameCanvas.sprites[l7].posY >> 8, this.currentCode / 17, 4, this.side, GameCanvas.sprites[l7].side, 1) == 2) {
                                    j5 = l7;
                                    GameCanvas.sprites[l7].pauseTicks += 8;
                                    GameCanvas.sprites[l7].targetIndex = this.lane;
                                }
                            }
                            if (j5 > 0) {
                                GameCanvas.animTable[i3][2] = (short) (GameCanvas.sprites[j5].posX >> 8);
                                GameCanvas.animTable[i3][3] = (short) ((GameCanvas.sprites[j5].posY >> 8) - 13);
                            } else {
                                GameCanvas.animTable[i3][2] = GameCanvas.animTable[i3][0];
                                GameCanvas.animTable[i3][3] = GameCanvas.animTable[i3][1];
                            }
                            if (this.dir == 0) {
                                GameCanvas.animTable[i3][0] -= 10;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][2] -= 75;
                                }
                                break;
                            }
                            if (this.dir == 1) {
                                GameCanvas.animTable[i3][0] += 10;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][2] += 75;
                                }
                                break;
                            }
                            if (this.dir == 2) {
                                GameCanvas.animTable[i3][1] += 4;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][3] += 64;
                                }
                                break;
                            }
                            if (this.dir == 3) {
                                GameCanvas.animTable[i3][1] -= 30;
                                if (j5 == -1) {
                                    GameCanvas.animTable[i3][3] -= 90;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Ordinary frames, skipped while aiming (subState not 0) and in action 6.
        if (this.subState == 0 && this.action != 6) {
            int newFrame = -1;
            if (this.currentCode < 70) {
                // From standing or walking frames, a direction flag starts the walk at frame 1 of
                // that facing: 1, 18, 52 and 35 for flags 4, 6, 2 and 8. With no flag the unit
                // stands at frame 0, except in frame 14, which is left to run.
                if (this.currentCode % 17 == 0 || this.currentCode % 17 == 1 || this.currentCode % 17 == 12 || this.currentCode % 17 == 13 || this.currentCode % 17 == 14 || this.currentCode % 17 == 15
                        || this.currentCode % 17 == 16 || this.currentCode % 17 == 5 || this.currentCode % 17 == 8) {
                    if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                        newFrame = 1;
                    } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                        newFrame = 18;
                    } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                        newFrame = 52;
                    } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                        newFrame = 35;
                    } else if (this.currentCode % 17 != 14) {
                        newFrame = this.currentCode / 17 * 17;
                    }
                }
                if (this.action != 0 && this.action != 2 && this.action != 4) {
                    // Action 8 for the lane 2 character standing on layer 0 with at least 2
                    // charges. Holding flag 5 turns frame 12 into 14 at stepInterval 6. When 14
                    // finishes, event 5 fires, a charge is spent and an enemyList row is placed
                    // one tile ahead. Releasing flag 5 returns to frame 0.
                    if (this.side == 0 && this.lane == 2 && this.action == 8 && this.offsetX == 0 && this.offsetY == 0 && this.currentCode < 68 && GameCanvas.cooldowns[8] > 1) {
                        if (SpriteRenderer.flagOf((byte) 5) >= 1) {
                            newFrame = -1;
                            if (this.currentCode % 17 == 12) {
                                setCode(this.currentCode / 17 * 17 + 14);
                                this.stepInterval = 6;
                            }
                            if (this.currentCode % 17 == 14 && this.finished) {
                                GameCanvas.triggerEvent(5, 0, 0);
                                GameCanvas.cooldowns[8]--;
                                setCode(this.currentCode / 17 * 17);
                                SpriteRenderer.clearFlags();
                                for (int j2 = 0; j2 < GameCanvas.enemyList.length; j2++) {
                                    if (GameCanvas.enemyList[j2][3] == 0) {
                                        GameCanvas.enemyList[j2][3] = 1;
                                        // Column 0 is 10 plus 2 to 5, so isBlocked later reads it
                                        // as period 2 to 5 with the larger 60 blast. Columns 1 and
                                        // 2 are the tile, moved one tile toward the facing.
                                        GameCanvas.enemyList[j2][0] = (byte) (10 + SpriteRenderer.randomRange(2, 5));
                                        GameCanvas.enemyList[j2][1] = (byte) ((this.posX >> 8) / 16);
                                        GameCanvas.enemyList[j2][2] = (byte) ((this.posY >> 8) / 16);
                                        switch (this.currentCode / 17) {
                                            case 0:
                                                GameCanvas.enemyList[j2][1]--;
                                                break;
                                            case 1:
                                                GameCanvas.enemyList[j2][1]++;
                                                break;
                                            case 2:
                                                GameCanvas.enemyList[j2][2]++;
                                                break;
                                            case 3:
                                                GameCanvas.enemyList[j2][2]--;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            setCode(this.currentCode / 17 * 17);
                        }
                    }
                } else {
                    // Melee actions 0, 2 and 4: flag 5 in frame 0, 5 or 15 starts attack frame 2.
                    // If targetIndex names a sprite, the first facing whose reach covers it is
                    // used, so the attack turns toward the unit that set it.
                    if ((this.currentCode % 17 == 0 || this.currentCode % 17 == 5 || this.currentCode % 17 == 15) && SpriteRenderer.flagOf((byte) 5) >= 1) {
                        int j1 = -1;
                        if (this.targetIndex >= 0) {
                            for (int i1 = 0; i1 < 4; i1++) {
                                if (GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, GameCanvas.sprites[this.targetIndex].posX >> 8, GameCanvas.sprites[this.targetIndex].posY >> 8, i1,
                                        1 - (3 - this.lane) / 3, this.side, GameCanvas.sprites[this.targetIndex].side, 0) == 2) {
                                    j1 = i1;
                                    break;
                                }
                            }
                        }
                        if (j1 != -1) {
                            newFrame = j1 * 17 + 2;
                        } else {
                            newFrame = this.currentCode / 17 * 17 + 2;
                        }
                    }
                    // Frames 2 to 4 end as soon as flag 5 is no longer set.
                    if (this.currentCode % 17 >= 2 && this.currentCode % 17 <= 4 && SpriteRenderer.flagOf((byte) 5) < 1) {
                        newFrame = this.currentCode / 17 * 17;
                    }
                }
            }
            // frameFor may swap in a turning frame. Codes 86 and up are then overridden by
            // direction flags. From 89, flags 4, 6, 2 and 8 pick 89, 90, 92 and 91, and with no
            // flag the code is held. From 86, flags 2 and 8 pick 87 and 88, and otherwise 86.
            newFrame = frameFor(newFrame);
            if (this.currentCode >= 89) {
                if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                    newFrame = 89;
                } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                    newFrame = 90;
                } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                    newFrame = 92;
                } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                    newFrame = 91;
                } else {
                    newFrame = -1;
                }
            } else if (this.currentCode >= 86) {
                if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                    newFrame = 87;
                } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                    newFrame = 88;
                } else {
                    newFrame = 86;
                }
            }
            // -1 keeps the current code and restarts it only once finished. The same code likewise
            // restarts only when finished, so a running animation is not cut short. Any other code
            // is set at once. seekTarget and moveTo end the same way.
            if (newFrame == -1) {
                if (this.finished) {
                    setCode(this.currentCode);
                }
            } else if (newFrame == this.currentCode) {
                if (this.finished) {
                    setCode(newFrame);
                }
            } else {
                setCode(newFrame);
            }
        }
    }

    /**
     * Chooses a mode 1 unit's frame each frame. It walks its path and, when a body near the
     * controlled character is hurt or that character is mid-attack, uses tryHit to turn toward a
     * party member in reach.
     */
    void seekTarget() {
        // While a dialog shows, the unit stands at frame 0, except when in frames 6 and 7.
        if (GameCanvas.dialogText != null) {
            if (this.currentCode % 13 != 6 && this.currentCode % 13 != 7) {
                setCode(this.currentCode / 13 * 13);
            }
            return;
        }
        int newFrame = -1;
        // Path movement is skipped in frame 3, in frames 11 and up, and in turning codes 52 and
        // up.
        if (this.currentCode < 52 && this.currentCode % 13 != 3 && this.currentCode % 13 < 11) {
            followPath();
        }
        if (this.active) {
            if (this.currentCode < 52) {
                for (int i = 3; i < GameCanvas.maxBodies; i++) {
                    // The scan covers every active body from slot 3 within 100 px Manhattan of the
                    // controlled character that is not in frame 3, 5 or 12.
                    if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].active && GameCanvas.sprites[GameCanvas.playerIndex] != null && Math.abs((GameCanvas.sprites[i].posX >> 8)
                            - (GameCanvas.sprites[GameCanvas.playerIndex].posX >> 8)) + Math.abs((GameCanvas.sprites[i].posY >> 8) - (GameCanvas.sprites[GameCanvas.playerIndex].posY >> 8)) < 100
                            && GameCanvas.sprites[i].currentCode % 13 != 3 && GameCanvas.sprites[i].currentCode % 13 != 5 && GameCanvas.sprites[i].currentCode % 13 != 12) {
                        if (GameCanvas.sprites[i].pauseTicks > 1 && this.currentCode % 13 != 3 && this.currentCode % 13 != 5 && this.currentCode % 13 != 12) {
                            // A hurt body nearby (pauseTicks above 1) makes this unit test its
                            // reach without an offset.
                            newFrame = tryHit(-1);
                            // The result is dropped when the scanned body is a mode2 2 shooter.
                            if (GameCanvas.sprites[i].mode2 == 2) {
                                newFrame = -1;
                            }
                        }
                        // Otherwise, while not chasing, a controlled-character attack frame of 2,
                        // 4 or 10 makes this unit test its reach toward the spot being struck,
                        // offset by that character's facing.
                        if (newFrame == -1 && GameCanvas.sprites[i].currentCode % 13 != 3 && GameCanvas.sprites[i].currentCode % 13 != 5 && GameCanvas.sprites[i].currentCode % 13 != 12 && !this.hasTarget
                                && GameCanvas.sprites[GameCanvas.playerIndex].currentCode < 68
                                && (GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 == 2 || GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 == 4 || GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 == 10)) {
                            newFrame = tryHit(GameCanvas.sprites[GameCanvas.playerIndex].currentCode / 17);
                            if (GameCanvas.sprites[i].mode2 == 2) {
                                newFrame = -1;
                            }
                        }
                    }
                }
            }
            newFrame = frameFor(newFrame);
            if (newFrame == -1) {
                if (this.finished) {
                    setCode(this.currentCode);
                }
            } else if (newFrame == this.currentCode) {
                if (this.finished) {
                    setCode(newFrame);
                }
            } else if ((this.mode2 != 5 || this.currentCode % 13 != 5) && this.mode2 != 2) {
                setCode(newFrame);
                if (this.dir != this.currentCode / 13) {
                    this.dir = (byte) (this.currentCode / 13);
                    if (this.mode2 == 3) {
                        GameCanvas.syncTarget(this.target, this.posX >> 8, this.posY >> 8, this.dir);
                    }
                }
            }
        }
    }

    /**
     * Plays a scripted exchange with the controlled character while GameCanvas.targetIndex is 0,
     * stepping through frames 0 to 6 of this unit's facing group of 10. At frame 5 it clears
     * targetIndex and ends itself with releaseMap.
     */
    void runScript() {
        switch (GameCanvas.targetIndex) {
            case 0:
                // Frame 6 returns to 0 when finished, and frame 0 advances to 1 at once.
                if (this.currentCode % 10 == 6) {
                    if (this.finished) {
                        setCode(this.currentCode / 10 * 10);
                    }
                    break;
                }
                if (this.currentCode % 10 == 0) {
                    setCode(this.currentCode / 10 * 10 + 1);
                    break;
                }
                if (this.currentCode % 10 == 1) {
                    if (this.finished) {
                        setCode(this.currentCode / 10 * 10 + 2);
                        // When frame 1 finishes, the unit rolls 2 or 3 bonus slots (always 3 for
                        // playerIndex 0), each 1 to 4, and gives hudTimer 4 frames per slot. It
                        // zeroes the third slot when only 2 are used, and for playerIndex 0 makes
                        // the last slot 5.
                        int slotCount = SpriteRenderer.randomRange(2, 3);
                        if (GameCanvas.playerIndex == 0) {
                            slotCount = 3;
                        }
                        GameCanvas.hudTimer = slotCount * 4;
                        for (int i = 0; i < slotCount; i++) {
                            GameCanvas.bonusSlots[i] = SpriteRenderer.randomRange(1, 4);
                        }
                        if (slotCount == 2) {
                            GameCanvas.bonusSlots[2] = 0;
                        }
                        if (GameCanvas.playerIndex == 0) {
                            GameCanvas.bonusSlots[slotCount - 1] = 5;
                        }
                    }
                    break;
                }
                // During frame 2, hudTimer runs out. The outcome then depends on whether all three
                // bonusSlots read 0 at that moment.
                if (this.currentCode % 10 == 2) {
                    if (GameCanvas.hudTimer > 0) {
                        GameCanvas.hudTimer--;
                        if (GameCanvas.hudTimer == 0) {
                            boolean flag = true;
                            for (int l = 0; l < 3; l++) {
                                if (GameCanvas.bonusSlots[l] != 0) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (flag) {
                                // When all are zero, the controlled character is moved 8 px
                                // (2048): up for facings 0 and 1, right for facings 2 and 3. This
                                // unit plays frame 4 and moves off in its facing at 3 px per frame
                                // sideways or 2.5 px vertically, and lastCell 0 records the push.
                                int j1 = this.currentCode / 10;
                                if (j1 != 0 && j1 != 1) {
                                    if (j1 == 2 || j1 == 3) {
                                        GameCanvas.sprites[GameCanvas.playerIndex].posX += 2048;
                                        GameCanvas.sprites[GameCanvas.playerIndex].setCode(0);
                                    }
                                } else {
                                    GameCanvas.sprites[GameCanvas.playerIndex].posY -= 2048;
                                    GameCanvas.sprites[GameCanvas.playerIndex].setCode(34);
                                }
                                setCode(this.currentCode / 10 * 10 + 4);
                                if (j1 == 0) {
                                    this.offsetX = -768;
                                } else if (j1 == 1) {
                                    this.offsetX = 768;
                                } else if (j1 == 2) {
                                    this.offsetY = 640;
                                } else if (j1 == 3) {
                                    this.offsetY = -640;
                                }
                                this.lastCell = 0;
                            } else {
                                GameCanvas.sprites[GameCanvas.playerIndex].pauseTicks += 50;
                                GameCanvas.sprites[GameCanvas.playerIndex].index = 1;
                                setCode(this.currentCode / 10 * 10 + 3);
                                this.lastCell = 1;
                            }
                        }
                    }
                    break;
                }
                // Frame 5, once finished, moves the controlled character back by the same 8 px
                // when lastCell is 0, clears targetIndex and ends this unit.
                if (this.currentCode % 10 != 3 && this.currentCode % 10 != 4) {
                    if (this.currentCode % 10 == 5 && this.finished) {
                        if (this.lastCell == 0) {
                            int k1 = this.currentCode / 10;
                            if (k1 != 0 && k1 != 1) {
                                if (k1 == 2 || k1 == 3) {
                                    GameCanvas.sprites[GameCanvas.playerIndex].posX -= 2048;
                                }
                            } else {
                                GameCanvas.sprites[GameCanvas.playerIndex].posY += 2048;
                            }
                        }
                        GameCanvas.targetIndex = -1;
                        releaseMap();
                        return;
                    }
                    break;
                }
                // After frame 3 or 4 finishes, the controlled character's index returns to 0.
                if (this.finished) {
                    GameCanvas.sprites[GameCanvas.playerIndex].index = 0;
                    // For playerIndex 0, frame 4 takes two passes. The first stops this unit,
                    // lowers width by 20 and plays the controlled character's frame 9. The second,
                    // once that finishes, fires event 10 and moves on to frame 5.
                    if (this.currentCode % 10 == 4 && GameCanvas.playerIndex == 0) {
                        if (this.index == 0) {
                            GameCanvas.width -= 20;
                            GameCanvas.sprites[GameCanvas.playerIndex].setCode(GameCanvas.sprites[GameCanvas.playerIndex].currentCode / 17 * 17 + 9);
                            this.index = 1;
                            this.offsetX = 0;
                            this.offsetY = 0;
                            break;
                        }
                        if (this.index == 1 && GameCanvas.sprites[GameCanvas.playerIndex].finished) {
                            this.index = 0;
                            GameCanvas.triggerEvent(10, 0, 0);
                            GameCanvas.sprites[GameCanvas.playerIndex].setCode(GameCanvas.sprites[GameCanvas.playerIndex].currentCode / 17 * 17);
                            setCode(this.currentCode / 10 * 10 + 5);
                        }
                        break;
                    }
                    // Other characters get event 9 after frame 4 or event 8 after frame 3, then
                    // frame 5.
                    if (this.currentCode % 10 == 4) {
                        GameCanvas.triggerEvent(9, 0, 0);
                    } else if (this.currentCode % 10 == 3) {
                        GameCanvas.triggerEvent(8, 0, 0);
                    }
                    setCode(this.currentCode / 10 * 10 + 5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests the unit's current position against enemyList rows and every solid collision box, and
     * returns true when the move must be undone. On the way it sets prompts in cameraPos for the
     * controlled character and fires triggers, level changes, saves, layer changes and map
     * rewrites. moveTo also calls it at probe positions, so these side effects can fire when a
     * unit only tests a step.
     */
    boolean isBlocked() {
        // Always false while firstFrame is set.
        if (!GameCanvas.firstFrame) {
            if (this.lane == GameCanvas.playerIndex) {
                // The controlled character's prompt is rebuilt from scratch on each test.
                GameCanvas.cameraPos[0] = 0;
            }
            boolean blocked = false;
            // Margins widen each box before the point test: x runs from box left + keyOffsetDown
            // to box right + keyOffsetDown2, and y from box top + keyOffsetUp to box bottom +
            // keyOffsetUp2. Walkers use -5, 5, -2 and 5, and vehicles larger values by kind and
            // facing.
            int keyOffsetDown = -5;
            int keyOffsetDown2 = 5;
            int keyOffsetUp = -2;
            int keyOffsetUp2 = 5;
            if (this.mode2 != 7 && this.mode2 != 8) {
                if (this.mode2 == 11 || this.mode2 == 12 || this.mode2 == 14) {
                    if (this.currentCode / 16 < 2) {
                        keyOffsetDown = -29;
                        keyOffsetDown2 = 29;
                        keyOffsetUp = -2;
                        keyOffsetUp2 = 35;
                    } else {
                        keyOffsetDown = -21;
                        keyOffsetDown2 = 21;
                        keyOffsetUp = -2;
                        keyOffsetUp2 = 49;
                    }
                }
            } else if (this.currentCode / 5 < 2) {
                keyOffsetDown = -22;
                keyOffsetDown2 = 22;
                keyOffsetUp = -2;
                keyOffsetUp2 = 18;
            } else {
                keyOffsetDown = -15;
                keyOffsetDown2 = 15;
                keyOffsetUp = -2;
                keyOffsetUp2 = 30;
            }
            // enemyList rows, tested only on layer 0. Column 0 is a period, where above 10 means
            // period - 10 with a 60 blast instead of 40; columns 1 and 2 are the tile; column 3 is
            // the state, with 0 meaning inactive.
            if (this.side == 0) {
                for (int i1 = 0; i1 < GameCanvas.enemyList.length; i1++) {
                    if (GameCanvas.enemyList[i1][3] > 0) {
                        int period = GameCanvas.enemyList[i1][0];
                        int blastSize = 40;
                        if (period > 10) {
                            period -= 10;
                            blastSize = 60;
                        }
                        // Inside the outer area (tile x - 8 to + 23 px and y - 2 to + 28 px) the
                        // row is checked. Stepping onto its core (x + 2 to + 13, y + 8 to + 18)
                        // sets it off: state 0, an effect and a blast at the tile centre. blocked
                        // is still false here, so spawnSprite and addBlast receive false.
                        if (this.posX >> 8 > GameCanvas.enemyList[i1][1] * 16 - 8 && this.posX >> 8 < GameCanvas.enemyList[i1][1] * 16 + 23
                                && this.posY >> 8 > GameCanvas.enemyList[i1][2] * 16 - 2 && this.posY >> 8 < GameCanvas.enemyList[i1][2] * 16 + 28) {
                            if (this.posX >> 8 > GameCanvas.enemyList[i1][1] * 16 + 2 && this.posX >> 8 < GameCanvas.enemyList[i1][1] * 16 + 13
                                    && this.posY >> 8 > GameCanvas.enemyList[i1][2] * 16 + 8 && this.posY >> 8 < GameCanvas.enemyList[i1][2] * 16 + 18) {
                                GameCanvas.enemyList[i1][3] = 0;
                                GameCanvas.spawnSprite(GameCanvas.enemyList[i1][1] * 16 + 8, GameCanvas.enemyList[i1][2] * 16 + 13, 1, blocked, true);
                                GameCanvas.addBlast(GameCanvas.enemyList[i1][1] * 16 + 8, GameCanvas.enemyList[i1][2] * 16 + 13, 40, blastSize, blocked, 0);
                                break;
                            }
                            // When the lane 2 character is controlled and in action 7 or 8,
                            // approaching without facing away from the centre (x + 7, y + 13)
                            // cycles the row's state instead of setting it off. Being right of the
                            // centre while facing right counts as facing away.
                            if (this.lane == 2 && GameCanvas.playerIndex == 2 && (GameCanvas.sprites[GameCanvas.playerIndex].action == 7 || GameCanvas.sprites[GameCanvas.playerIndex].action == 8)) {
                                if (this.currentCode >= 68 || (this.posX >> 8 <= GameCanvas.enemyList[i1][1] * 16 + 7 || this.currentCode / 17 != 1)
                                        && (this.posX >> 8 > GameCanvas.enemyList[i1][1] * 16 + 7 || this.currentCode / 17 != 0)
                                        && (this.posY >> 8 <= GameCanvas.enemyList[i1][2] * 16 + 13 || this.currentCode / 17 != 2)
                                        && (this.posY >> 8 > GameCanvas.enemyList[i1][2] * 16 + 13 || this.currentCode / 17 != 3)) {
                                    // Standing still, the unit goes to frame 14. In the first 7 of
                                    // every 12 frames the state is 1. In the other 5 it is 2 when
                                    // the 12-frame block number is a multiple of the period, else
                                    // 3. With period 3, blocks 0, 3 and 6 give state 2 and prompt
                                    // 12, and the rest give state 3 and prompt 13. In frame 14,
                                    // pathIndex follows as 2, 0 or 1.
                                    if (this.currentCode < 68 && this.offsetX == 0 && this.offsetY == 0) {
                                        setCode(this.currentCode / 17 * 17 + 14);
                                    }
                                    if (GameCanvas.frameCount2 % 12L < 7L) {
                                        GameCanvas.enemyList[i1][3] = 1;
                                        if (this.currentCode % 17 == 14) {
                                            this.pathIndex = 2;
                                        }
                                        break;
                                    }
                                    if (GameCanvas.frameCount2 / 12L % period == 0L) {
                                        GameCanvas.enemyList[i1][3] = 2;
                                        if (this.currentCode % 17 == 14) {
                                            this.pathIndex = 0;
                                            GameCanvas.cameraPos[0] = 12;
                                            GameCanvas.cameraPos[1] = i1;
                                        }
                                        break;
                                    }
                                    GameCanvas.enemyList[i1][3] = 3;
                                    if (this.currentCode % 17 == 14) {
                                        this.pathIndex = 1;
                                        GameCanvas.cameraPos[0] = 13;
                                        GameCanvas.cameraPos[1] = i1;
                                    }
                                    break;
                                }
                            } else if (this.posX >> 8 > GameCanvas.enemyList[i1][1] * 16 - 5 && this.posX >> 8 < GameCanvas.enemyList[i1][1] * 16 + 20
                                    && this.posY >> 8 > GameCanvas.enemyList[i1][2] * 16 + 1 && this.posY >> 8 < GameCanvas.enemyList[i1][2] * 16 + 25) {
                                GameCanvas.enemyList[i1][3] = 0;
                                GameCanvas.spawnSprite(GameCanvas.enemyList[i1][1] * 16 + 8, GameCanvas.enemyList[i1][2] * 16 + 13, 1, blocked, true);
                                GameCanvas.addBlast(GameCanvas.enemyList[i1][1] * 16 + 8, GameCanvas.enemyList[i1][2] * 16 + 13, 40, blastSize, blocked, 0);
                                break;
                            }
                        }
                    }
                }
            }
            // Only boxes whose column 5 is 1 take part. Column 4 is the tag that decides what
            // touching the box means.
            for (int i = 0; i < GameCanvas.entryCount; i++) {
                if (GameCanvas.collisionBoxes[i][5] == 1 && this.posX >> 8 > GameCanvas.collisionBoxes[i][0] + keyOffsetDown && this.posX >> 8 < GameCanvas.collisionBoxes[i][0] + GameCanvas.collisionBoxes[i][2] + keyOffsetDown2
                        && this.posY >> 8 > GameCanvas.collisionBoxes[i][1] + keyOffsetUp && this.posY >> 8 < GameCanvas.collisionBoxes[i][1] + GameCanvas.collisionBoxes[i][3] + keyOffsetUp2) {
                    // Tags 110 and up name a target id (tag - 110). If no active, unstunned sprite
                    // holds that target, the controlled character gets prompt 5 to take it over.
                    if (GameCanvas.collisionBoxes[i][4] >= 110 && this.lane == GameCanvas.playerIndex) {
                        if (this.mode != 5 && this.lane == GameCanvas.playerIndex && this.action != 6 && this.subState == 0) {
                            boolean isAlone = true;
                            for (int j = 0; j < GameCanvas.maxBodies; j++) {
                                if (GameCanvas.sprites[j] != null && GameCanvas.sprites[j].active && GameCanvas.sprites[j].stunTimer == 0 && GameCanvas.sprites[j].target == GameCanvas.collisionBoxes[i][4] - 110) {
                                    isAlone = false;
                                    break;
                                }
                            }
                            if (isAlone) {
                                GameCanvas.cameraPos[0] = 5;
                                GameCanvas.cameraPos[1] = GameCanvas.collisionBoxes[i][4] - 110;
                            }
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 53 && GameCanvas.worldIndex == 1) {
                        if (this.lane == GameCanvas.playerIndex) {
                            GameCanvas.loadDialog(84, true);
                            blocked = true;
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 54 && GameCanvas.worldIndex == 1) {
                        if (this.lane == GameCanvas.playerIndex || this.mode == 4) {
                            GameCanvas.removeHazardsByTag(54);
                            GameCanvas.saveGame(3);
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 55 && GameCanvas.worldIndex == 1) {
                        if (this.lane != GameCanvas.playerIndex && this.mode != 4) {
                            blocked = true;
                        } else if (GameCanvas.sprites[51].currentCode == 2 && GameCanvas.sprites[52].currentCode == 2) {
                            GameCanvas.levelIndex = 7;
                            GameCanvas.pauseTimer = 20;
                        } else {
                            blocked = true;
                            GameCanvas.loadDialog(46, true);
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 62 && GameCanvas.worldIndex == 0) {
                        if (this.lane == GameCanvas.playerIndex) {
                            if (GameCanvas.sprites[3].currentCode == 2 && GameCanvas.sprites[4].currentCode == 2) {
                                GameCanvas.levelIndex = 5;
                                GameCanvas.pauseTimer = 20;
                            } else {
                                blocked = true;
                                GameCanvas.loadDialog(46, true);
                            }
                        } else {
                            blocked = true;
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 55 && GameCanvas.worldIndex == 0) {
                        if (this.mode == 4) {
                            GameCanvas.removeHazardsByTag(55);
                            GameCanvas.tiles[33][28] = 22;
                            GameCanvas.tiles[33][29] = 2;
                            GameCanvas.tiles[33][30] = 9;
                            GameCanvas.tiles[33][31] = 3;
                            GameCanvas.tiles[34][28] = 22;
                            GameCanvas.tiles[34][29] = 15;
                            GameCanvas.tiles[34][30] = 16;
                            GameCanvas.tiles[34][31] = 17;
                            GameCanvas.drawMap(0, 0);
                            GameCanvas.spawnSprite(456, 540, 3, true, true);
                            GameCanvas.spawnSprite(484, 552, 3, true, true);
                            GameCanvas.saveGame(2);
                            GameCanvas.sceneId = 3;
                            GameCanvas.sceneTimer = 0;
                        }
                        blocked = true;
                    } else if (GameCanvas.collisionBoxes[i][4] == 55 && GameCanvas.worldIndex == 2) {
                        if (this.lane == GameCanvas.playerIndex || this.mode == 7 || this.mode == 4) {
                            GameCanvas.removeHazardsByTag(55);
                            GameCanvas.saveGame(1);
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 50 && GameCanvas.worldIndex == 2) {
                        if (this.mode == 7 || this.mode == 4) {
                            GameCanvas.removeHazardsByTag(50);
                            for (int k = 15; k <= 18; k++) {
                                for (int l = 25; l <= 29; l++) {
                                    GameCanvas.tiles[l][k] = 22;
                                }
                            }
                            GameCanvas.spawnSprite(248, 444, 3, true, true);
                            GameCanvas.spawnSprite(282, 428, 3, true, true);
                        }
                        blocked = true;
                    } else if (GameCanvas.collisionBoxes[i][4] == 51 && GameCanvas.worldIndex == 2) {
                        if (this.mode == 7 || this.mode == 4) {
                            for (int i3 = 48; i3 <= 51; i3++) {
                                for (int k5 = 4; k5 <= 7; k5++) {
                                    GameCanvas.tiles[k5][i3] = 0;
                                }
                            }
                            GameCanvas.drawMap(0, 0);
                            GameCanvas.spawnSprite(776, 108, 3, true, false);
                            GameCanvas.spawnSprite(810, 92, 3, true, false);
                            for (int j3 = 0; j3 < GameCanvas.entryCount; j3++) {
                                if (GameCanvas.collisionBoxes[j3][4] == 51) {
                                    GameCanvas.collisionBoxes[j3][4] = 56;
                                    break;
                                }
                            }
                        }
                        blocked = true;
                    } else if (GameCanvas.collisionBoxes[i][4] == 56 && GameCanvas.worldIndex == 2) {
                        if (this.lane == GameCanvas.playerIndex) {
                            GameCanvas.removeHazardsByTag(56);
                            GameCanvas.levelIndex = 6;
                            GameCanvas.pauseTimer = 20;
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 52 && GameCanvas.worldIndex == 2) {
                        if (this.lane != GameCanvas.playerIndex && this.mode != 7 && this.mode != 4) {
                            blocked = true;
                        } else if (GameCanvas.sprites[63].currentCode == 2 && GameCanvas.sprites[64].currentCode == 2) {
                            GameCanvas.removeHazardsByTag(52);
                            GameCanvas.loadDialog(65, true);
                            GameCanvas.saveGame(2);
                            for (int k2 = 0; k2 < GameCanvas.levelObjects.length; k2++) {
                                if (k2 >= 99) {
                                    GameCanvas.spawnObject(GameCanvas.levelObjects[k2][0], GameCanvas.levelObjects[k2][1], GameCanvas.levelObjects[k2][3], GameCanvas.levelObjects[k2][4], k2, GameCanvas.levelObjects[k2][2]);
                                }
                            }
                        } else {
                            blocked = true;
                            GameCanvas.loadDialog(46, true);
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 53 && GameCanvas.worldIndex == 2) {
                        if (this.lane == GameCanvas.playerIndex || this.mode == 7 || this.mode == 4) {
                            boolean dead = true;
                            for (int j2 = 3; j2 < GameCanvas.maxBodies; j2++) {
                                if (GameCanvas.sprites[j2] != null && GameCanvas.sprites[j2].mode2 == 14) {
                                    dead = false;
                                    break;
                                }
                            }
                            if (dead) {
                                GameCanvas.removeHazardsByTag(53);
                                GameCanvas.sceneId = 7;
                                GameCanvas.sceneTimer = 0;
                                for (int l2 = 0; l2 < 3; l2++) {
                                    GameCanvas.sprites[l2].offsetX = 0;
                                    GameCanvas.sprites[l2].offsetY = 0;
                                }
                                blocked = true;
                            } else {
                                blocked = true;
                                GameCanvas.loadDialog(64, true);
                            }
                        } else {
                            blocked = true;
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] == 61 && GameCanvas.worldIndex == 0) {
                        if (this.lane == GameCanvas.playerIndex && GameCanvas.cooldowns[12] > 0 && this.lane == 1) {
                            GameCanvas.cameraPos[0] = 8;
                        }
                    } else if (GameCanvas.collisionBoxes[i][4] != 50 && GameCanvas.collisionBoxes[i][4] != 51 && GameCanvas.collisionBoxes[i][4] != 52 || GameCanvas.worldIndex != 1) {
                        if (this.lane == GameCanvas.playerIndex && GameCanvas.collisionBoxes[i][4] >= 50) {
                            GameCanvas.openTriggerDialog(GameCanvas.collisionBoxes[i][4]);
                        } else if (GameCanvas.collisionBoxes[i][4] >= 2 && GameCanvas.collisionBoxes[i][4] != 14 || GameCanvas.collisionBoxes[i][4] < 0 || this.side > 0) {
                            // Tag 2 is passable on layer -1, tag 3 is solid on it, and tag -1 is
                            // passable on layer 0. The last two stop the scan, so they override
                            // what earlier boxes set.
                            if (GameCanvas.collisionBoxes[i][4] == 2 && this.side == -1) {
                                blocked = false;
                            } else {
                                if (GameCanvas.collisionBoxes[i][4] == 3 && this.side == -1) {
                                    blocked = true;
                                    break;
                                }
                                if (GameCanvas.collisionBoxes[i][4] == -1 && this.side == 0) {
                                    blocked = false;
                                    break;
                                }
                                // Tag 4 on layer 0, with flag 2, moves the controlled character 50
                                // px (12800) up onto layer -1, scrolls camRow by 3 and brings
                                // formation members along. Tag 5 on layer -1 with flag 8 does the
                                // reverse.
                                if (GameCanvas.collisionBoxes[i][4] == 4 && this.side == 0 && this.lane == GameCanvas.playerIndex) {
                                    if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                                        this.posY -= 12800;
                                        GameCanvas.camRow -= 3;
                                        this.side = -1;
                                        for (int j1 = 0; j1 < 3; j1++) {
                                            if (GameCanvas.sprites[j1] != null && GameCanvas.sprites[j1].rank != 0) {
                                                GameCanvas.sprites[j1].posY = this.posY;
                                                GameCanvas.sprites[j1].posX = this.posX;
                                                GameCanvas.sprites[j1].side = -1;
                                            }
                                        }
                                        GameCanvas.drawMap(0, 0);
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] == 5 && this.side == -1 && this.lane == GameCanvas.playerIndex) {
                                    if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                                        this.posY += 12800;
                                        GameCanvas.camRow += 3;
                                        this.side = 0;
                                        for (int k4 = 0; k4 < 3; k4++) {
                                            if (GameCanvas.sprites[k4] != null && GameCanvas.sprites[k4].rank != 0) {
                                                GameCanvas.sprites[k4].posY = this.posY;
                                                GameCanvas.sprites[k4].posX = this.posX;
                                                GameCanvas.sprites[k4].side = 0;
                                            }
                                        }
                                        GameCanvas.drawMap(0, 0);
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] == 6 && this.lane == GameCanvas.playerIndex && this.side == 0 && GameCanvas.playerIndex == 1) {
                                    GameCanvas.cameraPos[0] = 4;
                                    for (int l1 = 3; l1 < GameCanvas.maxBodies; l1++) {
                                        if (GameCanvas.sprites[l1] != null && GameCanvas.sprites[l1].mode == 4 && GameCanvas.sprites[l1].health == i - 1) {
                                            GameCanvas.cameraPos[1] = l1;
                                            break;
                                        }
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] == 7 && this.lane == GameCanvas.playerIndex && this.side == 0 && GameCanvas.playerIndex == 1) {
                                    GameCanvas.cameraPos[0] = 11;
                                    for (int i2 = 3; i2 < GameCanvas.maxBodies; i2++) {
                                        if (GameCanvas.sprites[i2] != null && GameCanvas.sprites[i2].mode == 7 && GameCanvas.sprites[i2].health == i - 1) {
                                            GameCanvas.cameraPos[1] = i2;
                                            break;
                                        }
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] >= 20 && this.lane == GameCanvas.playerIndex) {
                                    if (this.mode != 5) {
                                        GameCanvas.cameraPos[0] = 6;
                                        int k3 = GameCanvas.collisionBoxes[i][4] - 20;
                                        for (int k2 = 0; k2 < GameCanvas.bulletList.length; k2++) {
                                            if (GameCanvas.bulletList[k2][0] == 1 && (GameCanvas.bulletList[k2][5] == k3 || GameCanvas.bulletList[k2][5] - 30 == k3)) {
                                                GameCanvas.cameraPos[1] = k2;
                                                break;
                                            }
                                        }
                                        if (GameCanvas.playerIndex == 0) {
                                            if (k3 == 1 || k3 == 2 || k3 == 4 || k3 == 5 || k3 == 6 || k3 == 13 || k3 == 14 || k3 == 12) {
                                                GameCanvas.cameraPos[1] = -1;
                                            }
                                        } else if (GameCanvas.playerIndex == 1) {
                                            if (k3 == 1 || k3 == 2 || k3 == 4 || k3 == 12) {
                                                GameCanvas.cameraPos[1] = -1;
                                            }
                                        } else if (GameCanvas.playerIndex == 2 && (k3 == 5 || k3 == 6 || k3 == 13 || k3 == 14)) {
                                            GameCanvas.cameraPos[1] = -1;
                                        }
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] == 8 && GameCanvas.playerIndex == 0 && this.lane == 0) {
                                    if ((GameCanvas.worldIndex == 2 && this.posY > 212992 || GameCanvas.worldIndex == 1 && ((this.posY >> 8) / 16 == 17
                                            || (this.posY >> 8) / 16 == 30 || (this.posY >> 8) / 16 == 47) || this.currentCode >= 86
                                            || this.side == 2) && this.mode == 0) {
                                        if (this.currentCode < 86) {
                                            setCode(86);
                                        }
                                        for (int l3 = 0; l3 < 3; l3++) {
                                            GameCanvas.sprites[l3].rank = 0;
                                        }
                                        this.side = 1;
                                        blocked = false;
                                        break;
                                    }
                                } else if (GameCanvas.collisionBoxes[i][4] == 11 && this.side == 2) {
                                    blocked = true;
                                } else {
                                    if (GameCanvas.collisionBoxes[i][4] == 9 && (this.side == 1 || this.side == 2) && this.target < 100) {
                                        if (this.currentCode >= 86) {
                                            setCode(51);
                                        }
                                        this.side = 2;
                                        blocked = false;
                                        break;
                                    }
                                    if (GameCanvas.collisionBoxes[i][4] == 10 && this.side == 1) {
                                        if (this.currentCode >= 86) {
                                            setCode(34);
                                            this.posY += 1024;
                                            this.side = 0;
                                        }
                                    } else if (GameCanvas.collisionBoxes[i][4] == 12 && this.side == 2 && this.currentCode < 68) {
                                        if (GameCanvas.worldIndex == 2) {
                                            if ((this.posX >> 8) / 16 == 42 && GameCanvas.cycleTimers[0] >= 98 && GameCanvas.cycleTimers[0] < 130
                                                    && this.currentCode / 17 == 0) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 1;
                                            } else if ((this.posX >> 8) / 16 == 34
                                                    && (GameCanvas.cycleTimers[0] >= 0 && GameCanvas.cycleTimers[0] < 24 || GameCanvas.cycleTimers[0] >= 204) && this.currentCode / 17 == 1) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 2;
                                            } else if ((this.posX >> 8) / 16 == 32 && GameCanvas.cycleTimers[1] >= 130 && GameCanvas.cycleTimers[1] < 162
                                                    && this.currentCode / 17 == 0) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 3;
                                            } else if ((this.posX >> 8) / 16 == 22
                                                    && (GameCanvas.cycleTimers[1] >= 0 && GameCanvas.cycleTimers[1] < 24 || GameCanvas.cycleTimers[1] >= 268) && this.currentCode / 17 == 1) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 4;
                                            } else if ((this.posX >> 8) / 16 == 20 && GameCanvas.cycleTimers[2] >= 82 && GameCanvas.cycleTimers[2] < 114
                                                    && this.currentCode / 17 == 0) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 5;
                                            } else if ((this.posX >> 8) / 16 == 13
                                                    && (GameCanvas.cycleTimers[2] >= 0 && GameCanvas.cycleTimers[2] < 24 || GameCanvas.cycleTimers[2] >= 172) && this.currentCode / 17 == 1) {
                                                GameCanvas.cameraPos[0] = 9;
                                                GameCanvas.cameraPos[1] = 6;
                                            }
                                        } else if (GameCanvas.worldIndex == 1) {
                                            if ((this.posX >> 8) / 16 != 30 && (this.posX >> 8) / 16 != 39
                                                    && (this.posX >> 8) / 16 != 49 || GameCanvas.cycleTimers[0] < 178 || GameCanvas.cycleTimers[0] >= 210
                                                    || this.currentCode / 17 != 0) {
                                                if (((this.posX >> 8) / 16 == 17 || (this.posX >> 8) / 16 == 26
                                                        || (this.posX >> 8) / 16 == 36)
                                                        && (GameCanvas.cycleTimers[0] >= 0 && GameCanvas.cycleTimers[0] < 24 || GameCanvas.cycleTimers[0] >= 364)
                                                        && this.currentCode / 17 == 1) {
                                                    GameCanvas.cameraPos[0] = 9;
                                                    if ((this.posX >> 8) / 16 == 17) {
                                                        GameCanvas.cameraPos[1] = 2;
                                                    }
                                                    if ((this.posX >> 8) / 16 == 26) {
                                                        GameCanvas.cameraPos[1] = 4;
                                                    }
                                                    if ((this.posX >> 8) / 16 == 36) {
                                                        GameCanvas.cameraPos[1] = 6;
                                                    }
                                                }
                                            } else {
                                                GameCanvas.cameraPos[0] = 9;
                                                if ((this.posX >> 8) / 16 == 30) {
                                                    GameCanvas.cameraPos[1] = 1;
                                                }
                                                if ((this.posX >> 8) / 16 == 39) {
                                                    GameCanvas.cameraPos[1] = 3;
                                                }
                                                if ((this.posX >> 8) / 16 == 49) {
                                                    GameCanvas.cameraPos[1] = 5;
                                                }
                                            }
                                        }
                                    } else if (GameCanvas.collisionBoxes[i][4] == 13 && this.side == 2 && this.currentCode >= 89) {
                                        if (GameCanvas.worldIndex == 2) {
                                            if ((this.posX >> 8) / 16 == 41 && GameCanvas.cycleTimers[0] >= 98 && GameCanvas.cycleTimers[0] < 130 && this.currentCode == 90) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 1;
                                            } else if ((this.posX >> 8) / 16 == 35
                                                    && (GameCanvas.cycleTimers[0] >= 0 && GameCanvas.cycleTimers[0] < 24 || GameCanvas.cycleTimers[0] >= 204) && this.currentCode == 89) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 2;
                                            } else if ((this.posX >> 8) / 16 == 31 && GameCanvas.cycleTimers[1] >= 130 && GameCanvas.cycleTimers[1] < 162
                                                    && this.currentCode == 90) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 3;
                                            } else if ((this.posX >> 8) / 16 == 23
                                                    && (GameCanvas.cycleTimers[1] >= 0 && GameCanvas.cycleTimers[1] < 24 || GameCanvas.cycleTimers[1] >= 268) && this.currentCode == 89) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 4;
                                            } else if ((this.posX >> 8) / 16 == 19 && GameCanvas.cycleTimers[2] >= 82 && GameCanvas.cycleTimers[2] < 114
                                                    && this.currentCode == 90) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 5;
                                            } else if ((this.posX >> 8) / 16 == 14
                                                    && (GameCanvas.cycleTimers[2] >= 0 && GameCanvas.cycleTimers[2] < 24 || GameCanvas.cycleTimers[2] >= 172) && this.currentCode == 89) {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 6;
                                            }
                                        } else if (GameCanvas.worldIndex == 1) {
                                            if ((this.posX >> 8) / 16 != 29 && (this.posX >> 8) / 16 != 38
                                                    && (this.posX >> 8) / 16 != 48 || GameCanvas.cycleTimers[0] < 178 || GameCanvas.cycleTimers[0] >= 210
                                                    || this.currentCode != 90) {
                                                if (((this.posX >> 8) / 16 == 18 || (this.posX >> 8) / 16 == 27
                                                        || (this.posX >> 8) / 16 == 37)
                                                        && (GameCanvas.cycleTimers[0] >= 0 && GameCanvas.cycleTimers[0] < 24 || GameCanvas.cycleTimers[0] >= 364) && this.currentCode == 89) {
                                                    GameCanvas.cameraPos[0] = 10;
                                                    GameCanvas.cameraPos[1] = 2;
                                                }
                                            } else {
                                                GameCanvas.cameraPos[0] = 10;
                                                GameCanvas.cameraPos[1] = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (this.mode != 4 && this.mode != 7 || this.health != i) {
                            if (this.mode != 4 && this.mode != 7) {
                                blocked = true;
                            } else if ((this.offsetX <= 0 || (this.posX >> 8) + keyOffsetDown <= GameCanvas.collisionBoxes[i][0]
                                    || (this.posX >> 8) + keyOffsetDown >= GameCanvas.collisionBoxes[i][0] + GameCanvas.collisionBoxes[i][2]) && (this.offsetX >= 0
                                    || (this.posX >> 8) + keyOffsetDown2 <= GameCanvas.collisionBoxes[i][0] || (this.posX >> 8) + keyOffsetDown2 >= GameCanvas.collisionBoxes[i][0] + GameCanvas.collisionBoxes[i][2])
                                    && (this.offsetY >= 0 || (this.posY >> 8) - keyOffsetUp <= GameCanvas.collisionBoxes[i][1]
                                    || (this.posY >> 8) - keyOffsetUp >= GameCanvas.collisionBoxes[i][1] + GameCanvas.collisionBoxes[i][3]) && (this.offsetY <= 0
                                    || (this.posY >> 8) - keyOffsetUp2 <= GameCanvas.collisionBoxes[i][1] || (this.posY >> 8) - keyOffsetUp2 >= GameCanvas.collisionBoxes[i][1] + GameCanvas.collisionBoxes[i][3])) {
                                blocked = true;
                            }
                        }
                    } else if (this.lane == GameCanvas.playerIndex && GameCanvas.cooldowns[12] > 0 && this.lane == 1) {
                        GameCanvas.cameraPos[0] = 8;
                        GameCanvas.cameraPos[1] = GameCanvas.collisionBoxes[i][4];
                    }
                }
            }
            // In action 11 the lane 2 character looks for the first mode 1 body within 24 px
            // across and 22 px vertically (6144, 5632), on the controlled character's layer,
            // outside the world's excluded targets, and lying in front by facing.
            if (this.lane == 2 && GameCanvas.playerIndex == 2 && this.action == 11) {
                boolean enemyFound = false;
                for (int i = 3; i < GameCanvas.maxBodies; i++) {
                    if (GameCanvas.sprites[i] == null || GameCanvas.sprites[i].mode != 1 || Math.abs(GameCanvas.sprites[i].posX - this.posX) >= 6144
                            || Math.abs(GameCanvas.sprites[i].posY - this.posY) >= 5632 || (GameCanvas.worldIndex != 0 || GameCanvas.sprites[i].target == 2
                            || GameCanvas.sprites[i].target == 13) && (GameCanvas.worldIndex != 2 || GameCanvas.sprites[i].target == 0 || GameCanvas.sprites[i].target == 1)
                            && (GameCanvas.worldIndex != 1 || GameCanvas.sprites[i].target == 14) || GameCanvas.sprites[i].side != GameCanvas.sprites[GameCanvas.playerIndex].side) {
                        continue;
                    }
                    GameCanvas.sprites[i].pendingDir = -1;
                    int facing = this.currentCode / 3;
                    int dx = GameCanvas.sprites[i].posX - this.posX;
                    int dy = GameCanvas.sprites[i].posY - this.posY;
                    if ((facing != 0 || dx >= 0) && (facing != 1 || dx < 0) && (facing != 2 || dy <= 0) && (facing != 3 || dy > 0)) {
                        continue;
                    }
                    // With isMusicOn set, that body's pendingDir turns it toward this unit along
                    // the larger axis. A body to the right faces 0, one to the left 1, one below 3
                    // and one above 2.
                    if (GameCanvas.isMusicOn) {
                        if (dx > 0 && Math.abs(dx) > Math.abs(dy)) {
                            GameCanvas.sprites[i].pendingDir = 0;
                        } else if (dx <= 0 && Math.abs(dx) > Math.abs(dy)) {
                            GameCanvas.sprites[i].pendingDir = 1;
                        } else if (dy > 0 && Math.abs(dx) <= Math.abs(dy)) {
                            GameCanvas.sprites[i].pendingDir = 3;
                        } else if (dy <= 0 && Math.abs(dx) <= Math.abs(dy)) {
                            GameCanvas.sprites[i].pendingDir = 2;
                        }
                    }
                    enemyFound = true;
                    break;
                }
                // The prompt is 7, with cameraPos[1] 0 when isMusicOn is off and 1 when on.
                // toggleSlow flips isMusicOn on flag 5, and when no body is found the flag is
                // turned off.
                if (!GameCanvas.isMusicOn && enemyFound) {
                    GameCanvas.cameraPos[0] = 7;
                    GameCanvas.cameraPos[1] = 0;
                } else if (GameCanvas.isMusicOn && enemyFound) {
                    GameCanvas.cameraPos[0] = 7;
                    GameCanvas.cameraPos[1] = 1;
                } else if (GameCanvas.isMusicOn && !enemyFound) {
                    GameCanvas.isMusicOn = false;
                }
            }
            if (this.lane == GameCanvas.playerIndex) {
            }
            // A blocked mode2 8 vehicle raises mapWidth by 4 while mapWidth is below 4.
            if (this.mode2 == 8 && blocked && GameCanvas.mapWidth < 4) {
                GameCanvas.mapWidth += 4;
            }
            return blocked;
        }
        return false;
    }

    /**
     * Chooses where a formation member walks and hands that point to moveTo.
     */
    void stepTowardTarget() {
        int x = 0;
        int y = 0;
        if (this.rank == 10) {
            x = this.targetX;
            y = this.targetY;
        } else {
            // pacing is the controlled character's frames per facing, 3 for mode 5 and 17
            // otherwise, so code / pacing is its facing.
            int pacing = 17;
            if (GameCanvas.sprites[GameCanvas.playerIndex].mode == 5) {
                pacing = 3;
            }
            x = GameCanvas.sprites[GameCanvas.playerIndex].posX >> 8;
            y = GameCanvas.sprites[GameCanvas.playerIndex].posY >> 8;
            // With menuSpacing 1 (controlled character moving), members line up behind it at 15 px
            // per rank. For facing 0, rank 2 stands 30 px to the right.
            if (GameCanvas.menuSpacing == 1) {
                if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 0) {
                    x += 15 * this.rank;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 1) {
                    x -= 15 * this.rank;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 2) {
                    y -= 15 * this.rank;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 3) {
                    y += 15 * this.rank;
                }
            } else if (GameCanvas.menuSpacing == 2) {
                if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 0) {
                    y += 12 * (3 - 2 * this.rank);
                    x += 12;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 1) {
                    y += 12 * (2 * this.rank - 3);
                    x -= 12;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 2) {
                    x += 12 * (2 * this.rank - 3);
                    y -= 12;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode / pacing == 3) {
                    x += 12 * (3 - 2 * this.rank);
                    y += 12;
                }
            }
        }
        moveTo(x, y);
    }

    /**
     * Draws shadows and effects around the base sprite. Modes 2 and 8 and stunned units only get
     * the base draw, and all direct drawing is clipped to 240 × 320.
     */
    public void draw(int offsetX, int offsetY) {
        if (this.mode != 2 && this.mode != 8) {
            if (this.stunTimer == 0) {
                if (this.mode != 0 && this.mode != 1 && this.mode != 3 && this.mode != 5 && this.mode != 6) {
                    // Mode 4 gets a filled rectangle under it, 30 × 13 for facings 0 and 1 and 24
                    // × 31 for facings 2 and 3.
                    if (this.mode == 4) {
                        SpriteRenderer.graphics.setClip(0, 0, 240, 320);
                        SpriteRenderer.graphics.setColor(1118481);
                        if (this.currentCode / 5 < 2) {
                            SpriteRenderer.graphics.fillRect((this.posX >> 8) - offsetX - 15, (this.posY >> 8) - offsetY - 12, 30, 13);
                        } else {
                            SpriteRenderer.graphics.fillRect((this.posX >> 8) - offsetX - 12, (this.posY >> 8) - offsetY - 30, 24, 31);
                        }
                    } else if (this.mode == 7 && this.currentCode % 2 == 1 && GameCanvas.frameCount2 / 3L % 3L == 0L) {
                        switch (this.currentCode / 16) {
                            case 0:
                                if (GameCanvas.frameCount2 % 3L == 0L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX + 35, (this.posY >> 8) - offsetY - 25, 128, 67, 19, 15);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX + 45, (this.posY >> 8) - offsetY - 28, 127, 43, 24, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 1L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX + 47, (this.posY >> 8) - offsetY - 30, 127, 43, 24, 19);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX + 59, (this.posY >> 8) - offsetY - 32, 99, 42, 26, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 2L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX + 65, (this.posY >> 8) - offsetY - 34, 99, 42, 26, 19);
                                }
                                break;
                            case 1:
                                if (GameCanvas.frameCount2 % 3L == 0L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 54, (this.posY >> 8) - offsetY - 25, 128, 67, 19, 15);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 69, (this.posY >> 8) - offsetY - 28, 127, 43, 24, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 1L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 71, (this.posY >> 8) - offsetY - 30, 127, 43, 24, 19);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 85, (this.posY >> 8) - offsetY - 32, 99, 42, 26, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 2L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 91, (this.posY >> 8) - offsetY - 34, 99, 42, 26, 19);
                                }
                                break;
                            case 2:
                                if (GameCanvas.frameCount2 % 3L == 0L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 8, (this.posY >> 8) - offsetY - 79, 128, 67, 19, 15);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 10, (this.posY >> 8) - offsetY - 90, 127, 43, 24, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 1L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 11, (this.posY >> 8) - offsetY - 92, 127, 43, 24, 19);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 12, (this.posY >> 8) - offsetY - 102, 99, 42, 26, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 2L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 12, (this.posY >> 8) - offsetY - 107, 99, 42, 26, 19);
                                }
                                break;
                            case 3:
                                if (GameCanvas.frameCount2 % 3L == 0L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 8, (this.posY >> 8) - offsetY + 4, 128, 67, 19, 15);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 10, (this.posY >> 8) - offsetY + 11, 127, 43, 24, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 1L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 10, (this.posY >> 8) - offsetY + 12, 127, 43, 24, 19);
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 12, (this.posY >> 8) - offsetY + 22, 99, 42, 26, 19);
                                    break;
                                }
                                if (GameCanvas.frameCount2 / 2L % 3L == 2L) {
                                    SpriteRenderer.drawSprite((byte) 24, (this.posX >> 8) - offsetX - 12, (this.posY >> 8) - offsetY + 27, 99, 42, 26, 19);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (this.mode != 0 || this.side != 1) {
                    // ground shadow
                    SpriteRenderer.graphics.setClip(0, 0, 240, 320);
                    SpriteRenderer.graphics.setColor(1118481);
                    SpriteRenderer.graphics.fillArc((this.posX >> 8) - offsetX - 7, (this.posY >> 8) - offsetY - 7, 15, 10, 0, 360);
                }
                // Mode 6 at code 0 or 1 blinks an icon, 10 frames on and 10 off, placed from
                // cameraX and cameraY rather than from the passed offsets.
                if (this.mode == 6 && GameCanvas.frameCount2 / 10L % 2L == 0L && (this.currentCode == 0 || this.currentCode == 1)) {
                    SpriteRenderer.drawSprite((byte) 35, (this.posX >> 8) - GameCanvas.cameraX - 12, (this.posY >> 8) - GameCanvas.cameraY - 31, 2, 23, 23, 13);
                }
                // Modes 0, 1, 3 and 5 get their marker under the base sprite.
                if (this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 5) {
                    drawMarker(offsetX, offsetY);
                }
                super.draw(offsetX, offsetY);
                if (this.mode != 0 && this.mode != 1 && this.mode != 3 && this.mode != 6 && this.mode != 5) {
                    // After the base sprite, mode 7 (except mode2 13) draws a part from sheet 14,
                    // or sheet 9 for mode2 14. Its source rectangle depends on mode2 and on the
                    // aim quarter, code % 16 / 4.
                    if (this.mode == 7 && this.mode2 != 13) {
                        int x = 0;
                        int y = 0;
                        int w = 0;
                        int h = 0;
                        if (this.mode2 == 11) {
                            switch (this.currentCode % 16 / 4) {
                                case 0:
                                    x = 69;
                                    y = 50;
                                    w = 10;
                                    h = 11;
                                    break;
                                case 1:
                                    x = 83;
                                    y = 30;
                                    w = 10;
                                    h = 11;
                                    break;
                                case 2:
                                    x = 96;
                                    y = 41;
                                    w = 11;
                                    h = 10;
                                    break;
                                case 3:
                                    x = 120;
                                    y = 15;
                                    w = 11;
                                    h = 9;
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.mode2 == 12) {
                            switch (this.currentCode % 16 / 4) {
                                case 0:
                                    x = 82;
                                    y = 50;
                                    w = 11;
                                    h = 11;
                                    break;
                                case 1:
                                    x = 69;
                                    y = 30;
                                    w = 11;
                                    h = 11;
                                    break;
                                case 2:
                                    x = 112;
                                    y = 41;
                                    w = 11;
                                    h = 10;
                                    break;
                                case 3:
                                    x = 134;
                                    y = 15;
                                    w = 11;
                                    h = 9;
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.mode2 == 14) {
                            switch (this.currentCode % 16 / 4) {
                                case 0:
                                    x = 160;
                                    y = 90;
                                    w = 11;
                                    h = 11;
                                    break;
                                case 1:
                                    x = 2;
                                    y = 47;
                                    w = 11;
                                    h = 11;
                                    break;
                                case 2:
                                    x = 2;
                                    y = 0;
                                    w = 11;
                                    h = 10;
                                    break;
                                case 3:
                                    x = 94;
                                    y = 0;
                                    w = 11;
                                    h = 10;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The offset table is indexed by code / 4, one entry for each facing and
                        // aim pair of codes 0 to 63.
                        byte[][] effOffset = {{-9, -49}, {1, -50}, {-4, -47}, {-9, -47}, {-10, -50}, {1, -49}, {-4, -46},
                                {-9, -47}, {-3, -50}, {-2, -50}, {-1, -48}, {-6, -47}, {-5, -62}, {-2, -62}, {0, -59},
                                {-6, -62}};
                        int spriteId = 14;
                        if (this.mode2 == 14) {
                            spriteId = 9;
                        }
                        SpriteRenderer.drawSprite((byte) spriteId, (this.posX >> 8) + effOffset[this.currentCode / 4][0] - GameCanvas.cameraX, (this.posY >> 8) + effOffset[this.currentCode / 4][1] - GameCanvas.cameraY, x, y, w,
                                h);
                    }
                } else {
                    // Modes 0, 1, 3, 5 and 6 show a hurt effect while pauseTicks is above 1,
                    // alternating two source frames every frame, and draw a 2 × 5 bar over a 2 × 2
                    // dot while alert.
                    if (this.pauseTicks > 1) {
                        if (GameCanvas.frameCount2 % 2L == 0L) {
                            SpriteRenderer.drawSprite((byte) 7, (this.posX >> 8) - offsetX - 10, (this.posY >> 8) - offsetY - 20, 87, 19, 20, 14);
                        } else {
                            SpriteRenderer.drawSprite((byte) 7, (this.posX >> 8) - offsetX - 10, (this.posY >> 8) - offsetY - 24, 88, 36, 21, 23);
                        }
                    }
                    if (this.cooldown > 0) {
                        SpriteRenderer.graphics.setClip(0, 0, 240, 320);
                        SpriteRenderer.graphics.setColor(16184071);
                        SpriteRenderer.graphics.fillRect((this.posX >> 8) - offsetX - 1, (this.posY >> 8) - offsetY - 35, 2, 5);
                        SpriteRenderer.graphics.fillRect((this.posX >> 8) - offsetX - 1, (this.posY >> 8) - offsetY - 29, 2, 2);
                    }
                    // A mode 1 unit with a pendingDir blinks a mark every 3 frames.
                    if (this.mode == 1 && this.pendingDir >= 0 && GameCanvas.frameCount2 / 3L % 2L == 0L) {
                        SpriteRenderer.drawSprite((byte) 8, (this.posX >> 8) - offsetX - 5, (this.posY >> 8) - offsetY - 35, 55, 49, 12, 12);
                    }
                }
            } else {
                super.draw(offsetX, offsetY);
            }
        } else {
            super.draw(offsetX, offsetY);
        }
    }

    /**
     * Chooses the frame for one step toward (toX, toY). It changes posX and posY only to snap onto
     * the goal when close; probes are undone before it returns.
     */
    void moveTo(int toX, int toY) {
        // bit 4/8: move left/right, bit 1/2: move up/down
        int goal = 0;
        boolean adjust = false;
        int code = -1;
        // Within 4 px horizontally or 3 px vertically, the unit snaps onto the goal coordinate
        // instead of walking.
        if (this.posX >> 8 > toX) {
            if (this.posX >> 8 < toX + 4) {
                this.posX = toX << 8;
            } else {
                goal += 4;
            }
        }
        if (this.posX >> 8 < toX) {
            if (this.posX >> 8 > toX - 4) {
                this.posX = toX << 8;
            } else {
                goal += 8;
            }
        }
        if (this.posY >> 8 > toY) {
            if (this.posY >> 8 < toY + 3) {
                this.posY = toY << 8;
            } else {
                goal++;
            }
        }
        if (this.posY >> 8 < toY) {
            if (this.posY >> 8 > toY - 3) {
                this.posY = toY << 8;
            } else {
                goal += 2;
            }
        }
        if (goal > 0) {
            adjust = true;
        }
        // Each wanted direction is probed by moving 3 px sideways (768) or 2 px vertically (512),
        // calling isBlocked and moving back. A blocked probe removes that bit.
        if (goal / 8 == 1) {
            this.posX += 768;
            if (isBlocked()) {
                goal -= 8;
            }
            this.posX -= 768;
        }
        if (goal % 8 / 4 == 1) {
            this.posX -= 768;
            if (isBlocked()) {
                goal -= 4;
            }
            this.posX += 768;
        }
        if (goal % 4 / 2 == 1) {
            this.posY += 512;
            if (isBlocked()) {
                goal -= 2;
            }
            this.posY -= 512;
        }
        if (goal % 2 == 1) {
            this.posY -= 512;
            if (isBlocked()) {
                goal--;
            }
            this.posY += 512;
        }
        // When the unit wanted to move but every direction was blocked, it gives up its chase
        // point.
        if (adjust && goal == 0) {
            this.targetX = -1;
            this.targetY = -1;
            this.hasTarget = false;
        }
        // Diagonals become one axis. Up-left (5), up-right (9), down-left (6) and down-right (10)
        // walk sideways, except on every tenth frame, when the vertical step is taken instead.
        if (goal == 5 || goal == 9) {
            if (GameCanvas.frameCount2 % 10L == 0L) {
                goal = 1;
            } else {
                goal--;
            }
        }
        if (goal == 6 || goal == 10) {
            if (GameCanvas.frameCount2 % 10L == 0L) {
                goal = 2;
            } else {
                goal -= 2;
            }
        }
        // Each mode walks in frame 1 of the facing (frame 2 for mode 4). Mode 7 keeps its aim
        // quarter, changes its facing block of 16, and waits while a firing subframe (2 or 3 of 4)
        // is unfinished.
        switch (goal) {
            case 1:
                if (this.mode == 0) {
                    code = 52;
                    break;
                }
                if (this.mode == 1) {
                    code = 40;
                    break;
                }
                if (this.mode == 3) {
                    code = 31;
                    break;
                }
                if (this.mode == 4) {
                    code = 17;
                    break;
                }
                if (this.mode == 7) {
                    if (this.currentCode % 4 >= 2 && !this.finished) {
                        break;
                    }
                    // Mode 7 builds the facing block (48 for facing 3) plus the aim quarter × 4
                    // plus subframe 1: code 6 becomes 48 + 4 + 1 = 53.
                    code = 48 + this.currentCode % 16 / 4 * 4 + 1;
                    break;
                }
                if (this.mode == 5) {
                    code = 10;
                }
                break;
            case 2:
                if (this.mode == 0) {
                    code = 35;
                    break;
                }
                if (this.mode == 1) {
                    code = 27;
                    break;
                }
                if (this.mode == 3) {
                    code = 21;
                    break;
                }
                if (this.mode == 4) {
                    code = 12;
                    break;
                }
                if (this.mode == 7) {
                    if (this.currentCode % 4 >= 2 && !this.finished) {
                        break;
                    }
                    code = 32 + this.currentCode % 16 / 4 * 4 + 1;
                    break;
                }
                if (this.mode == 5) {
                    code = 7;
                }
                break;
            case 4:
                if (this.mode == 0) {
                    code = 1;
                    break;
                }
                if (this.mode == 1) {
                    code = 1;
                    break;
                }
                if (this.mode == 3) {
                    code = 1;
                    break;
                }
                if (this.mode == 4) {
                    code = 2;
                    break;
                }
                if (this.mode == 7) {
                    if (this.currentCode % 4 >= 2 && !this.finished) {
                        break;
                    }
                    code = this.currentCode % 16 / 4 * 4 + 1;
                    break;
                }
                if (this.mode == 5) {
                    code = 1;
                }
                break;
            case 8:
                if (this.mode == 0) {
                    code = 18;
                    break;
                }
                if (this.mode == 1) {
                    code = 14;
                    break;
                }
                if (this.mode == 3) {
                    code = 11;
                    break;
                }
                if (this.mode == 4) {
                    code = 7;
                    break;
                }
                if (this.mode == 7) {
                    if (this.currentCode % 4 >= 2 && !this.finished) {
                        break;
                    }
                    code = 16 + this.currentCode % 16 / 4 * 4 + 1;
                    break;
                }
                if (this.mode == 5) {
                    code = 4;
                }
                break;
            default:
                // Standing: a mode 0 follower mirrors the controlled character's stance. From a
                // mode 5 character it converts code / 3 × 17 + code % 3. Frames 0 and 1 are
                // copied, 12 and 13 or 15 and 16 map back to 0 and 1, and anything else gives
                // frame 0 of the follower's facing. A follower in frames 2 to 4 or at 68 and up is
                // left alone.
                if (this.mode == 0) {
                    if (this.currentCode < 68 && this.currentCode % 17 != 2 && this.currentCode % 17 != 3 && this.currentCode % 17 != 4) {
                        if (GameCanvas.sprites[GameCanvas.playerIndex].mode == 5) {
                            code = GameCanvas.sprites[GameCanvas.playerIndex].currentCode / 3 * 17 + GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 3;
                            break;
                        }
                        if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 < 2) {
                            code = GameCanvas.sprites[GameCanvas.playerIndex].currentCode;
                            break;
                        }
                        if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 >= 12 && GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 <= 13) {
                            code = GameCanvas.sprites[GameCanvas.playerIndex].currentCode - 12;
                            break;
                        }
                        if (GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 >= 15 && GameCanvas.sprites[GameCanvas.playerIndex].currentCode % 17 <= 16) {
                            code = GameCanvas.sprites[GameCanvas.playerIndex].currentCode - 15;
                            break;
                        }
                        code = this.currentCode / 17 * 17;
                    }
                    break;
                }
                // Mode 1 keeps frames 4 to 7 and 11 to 12 running, and any other frame falls back
                // to frame 0.
                if (this.mode == 1) {
                    if (this.currentCode % 13 > 3 && (this.currentCode % 13 < 8 || this.currentCode % 13 > 10)) {
                        break;
                    }
                    code = this.currentCode / 13 * 13;
                    break;
                }
                if (this.mode == 3) {
                    break;
                }
                if (this.mode == 4) {
                    code = this.currentCode / 5 * 5;
                    break;
                }
                if (this.mode == 7) {
                    code = this.currentCode / 4 * 4;
                    break;
                }
                if (this.mode == 5) {
                    code = GameCanvas.sprites[GameCanvas.playerIndex].currentCode / 17 * 3;
                }
                break;
        }
        // Only codes of modes other than 0 go through frameFor here.
        if (this.mode != 0) {
            code = frameFor(code);
        }
        if (code == -1) {
            if (this.finished) {
                setCode(this.currentCode);
            }
        } else if (code == this.currentCode) {
            if (this.finished) {
                setCode(code);
            }
        } else {
            setCode(code);
        }
    }

    /**
     * Returns a turning frame when the wanted code would change facing, and frame 0 of the new
     * facing once a turning frame has finished; other codes pass through unchanged.
     */
    int frameFor(int code) {
        // inserts a turning frame when the facing direction changes
        if (this.mode == 0) {
            // Mode 0 turning codes are 70 + from × 4 + to. Turning from facing 1 to facing 2 gives
            // 76, and when 76 finishes, (76 - 70) % 4 × 17 = 34, frame 0 of facing 2.
            if (code != -1 && code / 17 != this.currentCode / 17 && this.currentCode < 68 && code < 68) {
                code = 70 + this.currentCode / 17 * 4 + code / 17 % 4;
            } else if (this.currentCode >= 70 && this.finished) {
                code = (this.currentCode - 68 - 2) % 4 * 17;
            }
        } else if (this.mode == 1) {
            // Mode 1 turns through 52 + from × 4 + to only while paused more than 1 tick or
            // already turning; otherwise it switches facing directly.
            if (this.pauseTicks > 1 || this.currentCode >= 52) {
                if (code != -1 && code / 13 != this.currentCode / 13 && this.currentCode < 52 && code < 52) {
                    code = 52 + this.currentCode / 13 * 4 + code / 13 % 4;
                } else if (this.currentCode >= 52 && this.finished) {
                    code = (this.currentCode - 52) % 4 * 13;
                }
            }
        } else if (this.mode == 3 || this.mode == 4) {
        }
        return code;
    }

    /**
     * Tests whether any party member in mode 0, shifted by the offset of the given facing, is in
     * this unit's kind -1 reach in any of the four facings. Returns frame 0 of the first facing
     * that hits (facing × 13), or -1; direction -1 means no offset.
     */
    int tryHit(int direction) {
        int offsetX = 0;
        int offsetY = 0;
        if (direction == 0) {
            offsetX = -12;
        } else if (direction == 1) {
            offsetX = 12;
        } else if (direction == 2) {
            offsetY = 10;
        } else if (direction == 3) {
            offsetY = -18;
        }
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].mode == 0 && GameCanvas.sprites[i].currentCode != 68) {
                for (int j = 0; j < 4; j++) {
                    if (GameCanvas.checkCollision(this.posX >> 8, this.posY >> 8, (GameCanvas.sprites[i].posX >> 8) + offsetX, (GameCanvas.sprites[i].posY >> 8) + offsetY, j, -1, this.side,
                            GameCanvas.sprites[i].side, this.cooldown) == 2) {
                        // A hit alerts this unit and every active body from slot 3 within 60 px
                        // Manhattan by setting their cooldown to 100. The world 0 lane 5 and 6
                        // effect repeats once for each of those bodies.
                        this.cooldown = 100;
                        if (GameCanvas.worldIndex == 0 && (this.lane == 5 || this.lane == 6)) {
                            GameCanvas.spawnSprite(500, 208, 1, true, false);
                            GameCanvas.spawnSprite(516, 216, 1, true, false);
                            for (int j2 = 4; j2 < 7; j2++) {
                                if (GameCanvas.sprites[j2] != null) {
                                    GameCanvas.sprites[j2].health = 0;
                                }
                            }
                        }
                        for (int j3 = 3; j3 < GameCanvas.maxBodies; j3++) {
                            if (GameCanvas.sprites[j3] != null && GameCanvas.sprites[j3].active && Math.abs((GameCanvas.sprites[j3].posX >> 8) - (this.posX >> 8))
                                    + Math.abs((GameCanvas.sprites[j3].posY >> 8) - (this.posY >> 8)) < 60) {
                                GameCanvas.sprites[j3].cooldown = 100;
                                if (GameCanvas.worldIndex == 0 && (this.lane == 5 || this.lane == 6)) {
                                    GameCanvas.spawnSprite(500, 208, 1, true, false);
                                    GameCanvas.spawnSprite(516, 216, 1, true, false);
                                    for (int j4 = 4; j4 < 7; j4++) {
                                        if (GameCanvas.sprites[j4] != null) {
                                            GameCanvas.sprites[j4].health = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // With a real direction, mode2 1 and 5 units also start chasing the
                        // shifted point.
                        if (direction >= 0 && (this.mode2 == 1 || this.mode2 == 5)) {
                            this.targetX = (short) ((GameCanvas.sprites[i].posX >> 8) + offsetX);
                            this.targetY = (short) ((GameCanvas.sprites[i].posY >> 8) + offsetY);
                            this.hasTarget = true;
                            this.waitTimer = 0;
                        }
                        return j * 13;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Draws the ground ring and hit marks at a unit's feet. The color depends on whether the unit
     * is the controlled character, another of lanes 0 to 2, or any other lane.
     */
    void drawMarker(int offsetX, int offsetY) {
        SpriteRenderer.graphics.setClip(0, 0, 240, 320);
        int code;
        if (this.lane < 3) {
            if (this.lane == GameCanvas.playerIndex) {
                code = -2624988;
            } else {
                code = -14443514;
            }
        } else {
            code = -5561822;
        }
        SpriteRenderer.graphics.setColor(code);
        int i = (this.posX >> 8) - offsetX;
        int j = (this.posY >> 8) - offsetY;
        // the ring blinks faster as health drops
        if (this.lane < 3 && this.pauseTicks == 0 && (this.health < 75 && this.health >= 50 && GameCanvas.frameCount2 / 5L % 2L == 0L
                || this.health < 50 && this.health >= 25 && GameCanvas.frameCount2 / 2L % 2L == 0L || this.health < 25 && GameCanvas.frameCount2 % 2L == 0L || this.health >= 75)) {
            SpriteRenderer.graphics.drawArc(i - 9, j - 7, 18, 9, 0, 360);
        }
        // While paused, three triangles appear around the ring on two of every three 2-frame
        // periods. Above 1 tick, or for lanes 3 and up, they shift 1 px on the later of the two.
        if ((this.lane < 3 && this.pauseTicks > 0 || this.lane >= 3 && this.pauseTicks >= 1) && GameCanvas.frameCount2 / 2L % 3L != 0L) {
            int a = 0;
            int b = 0;
            if ((this.pauseTicks > 1 || this.lane >= 3) && GameCanvas.frameCount2 / 2L % 3L == 2L) {
                a = 1;
                b = 1;
            }
            // Filled triangles go through Nokia's DirectGraphics, which takes the color as an ARGB
            // int.
            DirectGraphics dg = DirectUtils.getDirectGraphics(SpriteRenderer.graphics);
            dg.fillTriangle(i - 8 + a, j - 5 + b, i - 11 + a, j - 9 + b, i - 14 + a, j - 6 + b, code);
            dg.fillTriangle(i + 7 - a, j - 5 + b, i + 10 - a, j - 9 + b, i + 13 - a, j - 6 + b, code);
            dg.fillTriangle(i - 1, j - b + 1, i - 4, j + 5 - b, i + 2, j + 5 - b, code);
        }
    }

    /**
     * Moves a unit toward its chase point or along its waypoint list, then waits and turns before
     * continuing.
     */
    void followPath() {
        // A pending facing wins for a mode 1 unit that is not alert: it only turns, and nothing
        // else happens this frame.
        if (this.pendingDir >= 0 && this.cooldown == 0 && this.mode == 1) {
            setCode(this.pendingDir * 13);
            this.dir = this.pendingDir;
            if (this.mode2 == 3) {
                GameCanvas.syncTarget(this.target, this.posX >> 8, this.posY >> 8, this.dir);
            }
            return;
        }
        // Mode2 3 units never walk, because the moveTo call below excludes them. Their waitTimer
        // is topped up to 60 whenever it hits 0, and for the listed world targets hasTarget is
        // forced on, so they turn every 15 frames.
        if (this.mode2 == 3) {
            if (GameCanvas.worldIndex == 0 && (this.target == 2 || this.target == 13) || GameCanvas.worldIndex == 2 && (this.target == 0 || this.target == 1) || GameCanvas.worldIndex == 1 && this.target == 14) {
                this.hasTarget = true;
            }
            if (this.waitTimer == 0) {
                this.waitTimer = 60;
            }
        }
        if (this.waitTimer == 0) {
            int tx;
            int ty;
            // The goal is the chase point when both coordinates are set and hasTarget holds;
            // otherwise it is the current waypoint. Tile x and y become pixel x × 16 + 8 and y ×
            // 16 + 16, so tile (3, 5) gives (56, 96).
            if (this.targetX >= 0 && this.targetY >= 0 && this.hasTarget) {
                tx = this.targetX;
                ty = this.targetY;
            } else {
                tx = GameCanvas.levelObjects[this.index][this.waypoint - 1] * 16 + 8;
                ty = GameCanvas.levelObjects[this.index][this.waypoint] * 16 + 16;
            }
            // Only these kinds walk; the others just wait and turn.
            if (this.mode == 5 || this.mode2 == 1 || this.mode2 == 5 && this.currentCode % 13 != 5 || this.mode2 == 7 || this.mode2 == 11 || this.mode2 == 14) {
                moveTo(tx, ty);
            }
            // Arriving starts a wait of 60 frames, or 10 for the listed world targets and for
            // vehicles.
            if (this.posX >> 8 == tx && this.posY >> 8 == ty) {
                if (this.mode2 != 7 && this.mode2 != 11 && this.mode2 != 14) {
                    this.waitTimer = 60;
                    if (GameCanvas.worldIndex == 0 && (this.target == 2 || this.target == 13) || GameCanvas.worldIndex == 2 && (this.target == 0 || this.target == 1) || GameCanvas.worldIndex == 1 && this.target == 14) {
                        this.waitTimer = 10;
                    }
                } else {
                    this.waitTimer = 10;
                }
            }
        } else {
            // While waiting, dir is read back from the code using this mode's frames per facing.
            if (this.mode == 4) {
                this.dir = (byte) (this.currentCode / 5);
            } else if (this.mode == 7) {
                this.dir = (byte) (this.currentCode / 16);
            } else if (this.mode == 5) {
                this.dir = (byte) (this.currentCode / 3);
            } else {
                this.dir = (byte) (this.currentCode / 13);
            }
            this.waitTimer--;
            // Chasing units ask nextDirection for a new facing on every 15th frame of the wait;
            // others ask once, when 30 frames are left.
            if (this.hasTarget) {
                if (this.waitTimer % 15 == 0) {
                    byte nextDir = GameCanvas.nextDirection(this.heading);
                    if (this.dir != nextDir) {
                        this.dir = nextDir;
                        if (this.mode2 == 7) {
                            setCode(this.dir * 5);
                        } else if (this.mode2 != 11 && this.mode2 != 14) {
                            if (this.mode == 5) {
                                setCode(this.dir * 3);
                            } else {
                                setCode(this.dir * 13);
                            }
                        } else {
                            setCode(this.dir * 16);
                        }
                        if (this.mode2 == 3) {
                            GameCanvas.syncTarget(this.target, this.posX >> 8, this.posY >> 8, this.dir);
                        }
                    }
                }
            } else if (this.waitTimer == 30) {
                byte nextDir2 = GameCanvas.nextDirection(this.heading);
                if (this.dir != nextDir2) {
                    this.dir = nextDir2;
                    if (this.mode2 == 7) {
                        setCode(this.dir * 5);
                    } else if (this.mode2 != 11 && this.mode2 != 14) {
                        if (this.mode == 5) {
                            setCode(this.dir * 3);
                        } else {
                            setCode(this.dir * 13);
                        }
                    } else {
                        setCode(this.dir * 16);
                    }
                    if (this.mode2 == 3) {
                        GameCanvas.syncTarget(this.target, this.posX >> 8, this.posY >> 8, this.dir);
                    }
                }
            }
            // When the wait ends, a chase is dropped. Otherwise the waypoint advances by one pair
            // and goes back to 4 when the next x column holds -1.
            if (this.waitTimer == 0) {
                if (this.hasTarget) {
                    this.hasTarget = false;
                    this.targetX = -1;
                    this.targetY = -1;
                } else {
                    this.waypoint += 2;
                    if (GameCanvas.levelObjects[this.index][this.waypoint - 1] == -1) {
                        this.waypoint = 4;
                    }
                }
            }
        }
    }

    /**
     * Sets a driven mode 4 vehicle's frame from the direction flags: the last frame of the facing
     * group, 4, 9, 19 and 14 for flags 4, 6, 2 and 8, or frame 0 of the current facing with no
     * flag. A stunned crew member stops it by zeroing the offsets.
     */
    void driveByKeys() {
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.sprites[i].stunTimer > 0) {
                this.offsetX = 0;
                this.offsetY = 0;
                return;
            }
        }
        int newFrame;
        if (SpriteRenderer.flagOf((byte) 4) >= 1) {
            newFrame = 4;
        } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
            newFrame = 9;
        } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
            newFrame = 19;
        } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
            newFrame = 14;
        } else {
            newFrame = this.currentCode / 5 * 5;
        }
        if (newFrame != -1) {
            setCode(newFrame);
        }
    }

    /**
     * The same for mode 5 with 3 frames per facing: flags 4, 6, 2 and 8 give 1, 4, 10 and 7.
     * Nothing happens while isMusicOn is set.
     */
    void steerByKeys() {
        if (!GameCanvas.isMusicOn) {
            int newFrame;
            if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                newFrame = 1;
            } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                newFrame = 4;
            } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                newFrame = 10;
            } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                newFrame = 7;
            } else {
                newFrame = this.currentCode / 3 * 3;
            }
            if (newFrame != -1) {
                setCode(newFrame);
            }
        }
    }

    /**
     * On flag 10 the crew leaves a mode 7 vehicle. resetPositions(1) places them, mode2 10 makes
     * the vehicle boardable again through tag 7, and it drops to subframe 0.
     */
    void ejectTankCrew() {
        if (SpriteRenderer.flagOf((byte) 10) == 1) {
            SpriteRenderer.clearFlags();
            resetPositions(1);
            this.mode2 = 10;
            setCode(this.currentCode / 4 * 4);
        }
    }

    /**
     * While prompt 7 shows, flag 5 flips isMusicOn, which decides whether isBlocked turns nearby
     * mode 1 bodies.
     */
    void toggleSlow() {
        if (!GameCanvas.isMusicOn) {
            if (GameCanvas.cameraPos[0] == 7 && SpriteRenderer.flagOf((byte) 5) == 1) {
                SpriteRenderer.clearFlags();
                GameCanvas.isMusicOn = true;
            }
        } else if (GameCanvas.cameraPos[0] == 7 && SpriteRenderer.flagOf((byte) 5) == 1) {
            SpriteRenderer.clearFlags();
            GameCanvas.isMusicOn = false;
        }
    }

    /**
     * Acts on the controlled character's presses. Flag 5 confirms the current prompt or a cursor
     * action, flag 10 boards, takes over or cycles actions, flag 11 forms or ends the formation,
     * and flag 0 switches character. Each handled press calls clearFlags, so it acts once.
     */
    void applyResults() {
        if (GameCanvas.cameraPos[0] > 0) {
            if (SpriteRenderer.flagOf((byte) 5) == 1 && (GameCanvas.cameraPos[0] == 1 || GameCanvas.cameraPos[0] == 2 || GameCanvas.cameraPos[0] == 6 || GameCanvas.cameraPos[0] == 8 || GameCanvas.cameraPos[0] == 9
                    || GameCanvas.cameraPos[0] == 10 || GameCanvas.cameraPos[0] == 12 || GameCanvas.cameraPos[0] == 13)) {
                SpriteRenderer.clearFlags();
                // Prompt 1 fires event 3 and gives the mode 6 body code 2. Prompt 2 plays this
                // unit's frame 9 and sets the mode 1 body's health to 0.
                if (GameCanvas.cameraPos[0] == 1) {
                    GameCanvas.triggerEvent(3, 0, 0);
                    GameCanvas.sprites[GameCanvas.cameraPos[1]].setCode(2);
                } else if (GameCanvas.cameraPos[0] == 2) {
                    setCode(this.currentCode / 17 * 17 + 9);
                    GameCanvas.sprites[GameCanvas.cameraPos[1]].health = 0;
                } else if (GameCanvas.cameraPos[0] == 6 && GameCanvas.cameraPos[1] != -1) {
                    GameCanvas.bulletList[GameCanvas.cameraPos[1]][0] = -1;
                    int b = GameCanvas.bulletList[GameCanvas.cameraPos[1]][5];
                    if (b >= 30) {
                        b -= 30;
                    }
                    GameCanvas.removeHazardsByTag(b + 20);
                    GameCanvas.cameraPos[0] = -1;
                    // Rewards raise charges in cooldowns. Ids 0 and 8 to 11 add a heal charge
                    // (action 10); 1 adds to slot 7; 2 sets slot 8 to 2 and starts scene 5; 3
                    // fills slots 0 and 2 and slot 5 or 4 by world; 4 selects action 11; 5, 13 and
                    // 14 add to slot 12; 6 adds 3 to slot 3; 7 adds to slot 13; and 12 moves slot
                    // 4's charges to slot 5, at least 1.
                    switch (b) {
                        case 0:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            GameCanvas.cooldowns[10]++;
                            GameCanvas.triggerEvent(1, 1, 1);
                            break;
                        case 1:
                            GameCanvas.cooldowns[7]++;
                            GameCanvas.loadDialog(18, true);
                            GameCanvas.triggerEvent(1, 0, 2);
                            break;
                        case 2:
                            GameCanvas.cooldowns[8] = 2;
                            GameCanvas.triggerEvent(1, 0, 3);
                            GameCanvas.sceneId = 5;
                            GameCanvas.sceneTimer = 0;
                            break;
                        case 3:
                            GameCanvas.cooldowns[0] = 101;
                            GameCanvas.cooldowns[2] = 81;
                            if (GameCanvas.worldIndex == 2) {
                                GameCanvas.cooldowns[5] = 4;
                            } else {
                                GameCanvas.cooldowns[4] = 4;
                            }
                            if (GameCanvas.worldIndex == 0) {
                                GameCanvas.loadDialog(19, true);
                            }
                            GameCanvas.triggerEvent(1, 0, 4);
                            break;
                        case 4:
                            GameCanvas.cooldowns[11] = 1;
                            this.action = 11;
                            GameCanvas.loadDialog(31, true);
                            GameCanvas.triggerEvent(1, 0, 5);
                            break;
                        case 5:
                        case 13:
                        case 14:
                            GameCanvas.cooldowns[12]++;
                            GameCanvas.triggerEvent(1, 0, 6);
                            // In world 1, id 14 also regroups sprites 0 and 2 at 10 px (2560) left
                            // and right of sprite 1 and 10 px above it, back on layer 0.
                            if (GameCanvas.worldIndex == 1 && b == 14) {
                                GameCanvas.loadDialog(76, true);
                                GameCanvas.sprites[0].posX = GameCanvas.sprites[1].posX - 2560;
                                GameCanvas.sprites[0].posY = GameCanvas.sprites[1].posY - 2560;
                                GameCanvas.sprites[0].side = 0;
                                GameCanvas.sprites[0].target = -1;
                                GameCanvas.sprites[0].action = 0;
                                GameCanvas.sprites[2].posX = GameCanvas.sprites[1].posX + 2560;
                                GameCanvas.sprites[2].posY = GameCanvas.sprites[1].posY - 2560;
                                GameCanvas.sprites[2].side = 0;
                                GameCanvas.sprites[2].target = -1;
                                GameCanvas.sprites[2].action = 0;
                            }
                            break;
                        case 6:
                            GameCanvas.cooldowns[3] += 3;
                            GameCanvas.triggerEvent(1, 3, 7);
                            break;
                        case 7:
                            GameCanvas.cooldowns[13]++;
                            GameCanvas.triggerEvent(1, 0, 8);
                            break;
                        case 12:
                            if (GameCanvas.cooldowns[4] == 0) {
                                GameCanvas.cooldowns[5] = 1;
                            } else {
                                GameCanvas.cooldowns[5] = GameCanvas.cooldowns[4];
                            }
                            GameCanvas.cooldowns[4] = 0;
                            GameCanvas.triggerEvent(1, 0, 9);
                            break;
                        default:
                            break;
                    }
                } else if (GameCanvas.cameraPos[0] == 8) {
                    GameCanvas.effectState[0] = (this.posX >> 8) - 7;
                    GameCanvas.effectState[1] = (this.posY >> 8) - 10;
                    GameCanvas.effectState[2] = 50;
                    GameCanvas.cooldowns[12]--;
                } else if (GameCanvas.cameraPos[0] == 9) {
                    if (GameCanvas.cameraPos[1] % 2 == 1) {
                        setCode(89);
                    } else {
                        setCode(90);
                    }
                    this.target = (byte) (100 + (GameCanvas.cameraPos[1] + 1) / 2);
                } else if (GameCanvas.cameraPos[0] == 10) {
                    if (GameCanvas.cameraPos[1] % 2 == 1) {
                        setCode(17);
                        this.posX += 5632;
                    } else {
                        setCode(0);
                        this.posX -= 5632;
                    }
                    this.posY -= 6656;
                    this.target = -1;
                } else if (GameCanvas.cameraPos[0] == 12 && GameCanvas.sprites[GameCanvas.playerIndex].action == 7) {
                    if (GameCanvas.cooldowns[8] >= 1) {
                        GameCanvas.cooldowns[8]++;
                    }
                    GameCanvas.triggerEvent(4, 0, 0);
                    GameCanvas.enemyList[GameCanvas.cameraPos[1]][3] = 0;
                    setCode(this.currentCode / 17 * 17);
                } else if (GameCanvas.cameraPos[0] == 13 && GameCanvas.sprites[GameCanvas.playerIndex].action == 7) {
                    int i2 = 40;
                    if (GameCanvas.enemyList[GameCanvas.cameraPos[1]][0] > 10) {
                        i2 = 60;
                    }
                    GameCanvas.enemyList[GameCanvas.cameraPos[1]][3] = 0;
                    GameCanvas.spawnSprite(GameCanvas.enemyList[GameCanvas.cameraPos[1]][1] * 16 + 8, GameCanvas.enemyList[GameCanvas.cameraPos[1]][2] * 16 + 13, 1, true, true);
                    GameCanvas.addBlast(GameCanvas.enemyList[GameCanvas.cameraPos[1]][1] * 16 + 8, GameCanvas.enemyList[GameCanvas.cameraPos[1]][2] * 16 + 13, 40, i2, true, 0);
                    setCode(this.currentCode / 17 * 17);
                }
            }
            // Flag 10 acts on prompts 5, 4 and 11. Prompt 5 switches to action 6 and moves onto
            // the sprite, from slot maxBodies up, that holds the chosen target, taking its facing.
            if (SpriteRenderer.flagOf((byte) 10) == 1 && (GameCanvas.cameraPos[0] == 5 || GameCanvas.cameraPos[0] == 4 || GameCanvas.cameraPos[0] == 11)) {
                SpriteRenderer.clearFlags();
                if (GameCanvas.cameraPos[0] == 5) {
                    this.action = 6;
                    for (int i = GameCanvas.maxBodies; i < GameCanvas.sprites.length; i++) {
                        if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].active && GameCanvas.sprites[i].target == GameCanvas.cameraPos[1]) {
                            this.dir = GameCanvas.sprites[i].dir;
                            setCode(this.dir * 17);
                            setPosition(GameCanvas.sprites[i].posX >> 8, GameCanvas.sprites[i].posY >> 8);
                            this.target = (byte) GameCanvas.cameraPos[1];
                        }
                    }
                    GameCanvas.triggerEvent(7, 0, 0);
                    return;
                }
                // Prompts 4 and 11 board a vehicle. The party's targets and layers reset, and the
                // controlled character's index becomes the vehicle's slot with action 9 (mode2 8)
                // or action 1 (mode2 12). Sprites 0 and 2 return to actions 0 and 4.
                if (GameCanvas.cameraPos[0] == 4) {
                    for (int i3 = 0; i3 < 3; i3++) {
                        GameCanvas.sprites[i3].target = -1;
                        GameCanvas.sprites[i3].index = 1;
                        GameCanvas.sprites[i3].side = 0;
                    }
                    GameCanvas.sprites[GameCanvas.playerIndex].index = GameCanvas.cameraPos[1];
                    GameCanvas.sprites[GameCanvas.playerIndex].action = 9;
                    GameCanvas.sprites[GameCanvas.cameraPos[1]].mode2 = 8;
                    GameCanvas.sprites[0].action = 0;
                    GameCanvas.sprites[2].action = 4;
                    GameCanvas.triggerEvent(6, 0, 0);
                } else if (GameCanvas.cameraPos[0] == 11) {
                    for (int i4 = 0; i4 < 3; i4++) {
                        GameCanvas.sprites[i4].target = -1;
                        GameCanvas.sprites[i4].index = 1;
                        GameCanvas.sprites[i4].side = 0;
                    }
                    GameCanvas.sprites[GameCanvas.playerIndex].index = GameCanvas.cameraPos[1];
                    GameCanvas.sprites[GameCanvas.playerIndex].action = 1;
                    GameCanvas.sprites[GameCanvas.cameraPos[1]].mode2 = 12;
                    GameCanvas.sprites[0].action = 0;
                    GameCanvas.sprites[2].action = 4;
                    GameCanvas.triggerEvent(11, 0, 0);
                }
            }
        }
        // Action 10 heals on flag 5 while a charge is left: +180 up to 300 on difficulty2 0, +60
        // up to 100 otherwise.
        if (this.action == 10) {
            if (SpriteRenderer.flagOf((byte) 5) == 1) {
                SpriteRenderer.clearFlags();
                if (GameCanvas.cooldowns[10] > 0) {
                    GameCanvas.cooldowns[10]--;
                    if (GameCanvas.difficulty2 == 0) {
                        this.health += 180;
                        if (this.health > 300) {
                            this.health = 300;
                        }
                    } else {
                        this.health += 60;
                        if (this.health > 100) {
                            this.health = 100;
                        }
                    }
                    GameCanvas.triggerEvent(2, 1, 1);
                }
            }
        } else if (this.action == 3) {
            if (this.subState == 0) {
                if (SpriteRenderer.flagOf((byte) 5) == 1) {
                    SpriteRenderer.clearFlags();
                    if (GameCanvas.cooldowns[3] > 0) {
                        this.subState = 1;
                        switch (this.currentCode / 17) {
                            case 0:
                                GameCanvas.fadeLevel = (short) ((this.posX >> 8) - 15);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 15);
                                break;
                            case 1:
                                GameCanvas.fadeLevel = (short) ((this.posX >> 8) + 15);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 15);
                                break;
                            case 2:
                                GameCanvas.fadeLevel = (short) (this.posX >> 8);
                                GameCanvas.fadeTarget = (short) (this.posY >> 8);
                                break;
                            case 3:
                                GameCanvas.fadeLevel = (short) (this.posX >> 8);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 30);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (this.subState == 1) {
                if (SpriteRenderer.flagOf((byte) 13) == 1) {
                    this.subState = 0;
                }
                if (SpriteRenderer.flagOf((byte) 5) == 1) {
                    SpriteRenderer.clearFlags();
                    if (GameCanvas.canDrawHud) {
                        GameCanvas.cooldowns[3]--;
                        this.subState = 2;
                        GameCanvas.hudX = GameCanvas.fadeLevel;
                        GameCanvas.hudY = GameCanvas.fadeTarget;
                        GameCanvas.animStep = 0;
                        GameCanvas.startX = (short) (this.posX >> 8);
                        GameCanvas.startY = (short) ((this.posY >> 8) - 15);
                        setCode(this.currentCode + 1);
                    }
                }
            }
        } else if (this.action == 5) {
            if (this.subState == 0) {
                if (SpriteRenderer.flagOf((byte) 5) == 1) {
                    SpriteRenderer.clearFlags();
                    if (GameCanvas.cooldowns[5] > 1) {
                        setCode(this.currentCode / 17 * 17 + 3);
                        this.subState = 1;
                        GameCanvas.animStep = 0;
                        switch (this.currentCode / 17) {
                            case 0:
                                GameCanvas.fadeLevel = (short) ((this.posX >> 8) - 30);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 10);
                                break;
                            case 1:
                                GameCanvas.fadeLevel = (short) ((this.posX >> 8) + 30);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 10);
                                break;
                            case 2:
                                GameCanvas.fadeLevel = (short) (this.posX >> 8);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) + 20);
                                break;
                            case 3:
                                GameCanvas.fadeLevel = (short) (this.posX >> 8);
                                GameCanvas.fadeTarget = (short) ((this.posY >> 8) - 40);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (this.subState == 1) {
                if (SpriteRenderer.flagOf((byte) 13) == 1) {
                    this.subState = 0;
                    setCode(this.currentCode / 17 * 17);
                }
                if (SpriteRenderer.flagOf((byte) 5) == 1 && GameCanvas.canDrawHud) {
                    SpriteRenderer.clearFlags();
                    this.subState = 2;
                    GameCanvas.cooldowns[5]--;
                    GameCanvas.animStep = 0;
                    setCode(this.currentCode / 17 * 17 + 10);
                    for (int i5 = 3; i5 < GameCanvas.maxBodies; i5++) {
                        if (GameCanvas.sprites[i5] != null && GameCanvas.sprites[i5].stunTimer == 0 && GameCanvas.sprites[i5].posX >> 8 > GameCanvas.fadeLevel - 10
                                && GameCanvas.sprites[i5].posX >> 8 < GameCanvas.fadeLevel + 10 && GameCanvas.sprites[i5].posY >> 8 > GameCanvas.fadeTarget - 5
                                && GameCanvas.sprites[i5].posY >> 8 < GameCanvas.fadeTarget + 20) {
                            GameCanvas.sprites[i5].pauseTicks += 62;
                            break;
                        }
                    }
                }
            }
        } else if (this.action == 6) {
        }
        // Flag 11 toggles the formation and is ignored while any party member is in action 6.
        if (SpriteRenderer.flagOf((byte) 11) == 1) {
            SpriteRenderer.clearFlags();
            if (GameCanvas.sprites[0].action == 6 || GameCanvas.sprites[1].action == 6 || GameCanvas.sprites[2].action == 6) {
                return;
            }
            byte flock = 1;
            // Forming needs rank 0 on layer -1 or 0. The check walks pairs 0-1, 1-2 and 2-0, each
            // within 100 px Manhattan, with all on the controlled character's layer. playerIndex 0
            // forms anyway and pulls the others onto its position. The controlled character gets
            // rank 1 and the others 1 and 2 in slot order.
            if (GameCanvas.sprites[GameCanvas.playerIndex].rank == 0 && GameCanvas.sprites[GameCanvas.playerIndex].side <= 0) {
                // the others only join when all three stand close together on the same level
                boolean valid = true;
                for (int i6 = 0; i6 < 3; i6++) {
                    if ((Math.abs(GameCanvas.sprites[i6].posX - GameCanvas.sprites[(i6 + 1) % 3].posX) >> 8)
                            + (Math.abs(GameCanvas.sprites[i6].posY - GameCanvas.sprites[(i6 + 1) % 3].posY) >> 8) > 100
                            || GameCanvas.sprites[GameCanvas.playerIndex].side != GameCanvas.sprites[i6].side) {
                        valid = false;
                        break;
                    }
                }
                if (valid || GameCanvas.playerIndex == 0) {
                    for (int i7 = 0; i7 < 3; i7++) {
                        if (i7 == GameCanvas.playerIndex) {
                            GameCanvas.sprites[i7].rank = 1;
                        } else {
                            if (!valid && GameCanvas.playerIndex == 0) {
                                GameCanvas.sprites[i7].posX = GameCanvas.sprites[GameCanvas.playerIndex].posX;
                                GameCanvas.sprites[i7].posY = GameCanvas.sprites[GameCanvas.playerIndex].posY;
                            }
                            GameCanvas.sprites[i7].rank = flock;
                            GameCanvas.sprites[i7].side = GameCanvas.sprites[GameCanvas.playerIndex].side;
                            flock++;
                        }
                    }
                }
            } else {
                for (int i8 = 0; i8 < 3; i8++) {
                    if (i8 == GameCanvas.playerIndex) {
                        GameCanvas.sprites[i8].rank = 0;
                    } else {
                        int pacing = 17;
                        if (GameCanvas.sprites[i8].mode == 5) {
                            pacing = 3;
                        }
                        GameCanvas.sprites[i8].rank = 0;
                        if (GameCanvas.sprites[i8].currentCode < 4 * pacing) {
                            GameCanvas.sprites[i8].setCode(GameCanvas.sprites[i8].currentCode / pacing % 4 * pacing);
                        } else {
                            GameCanvas.sprites[i8].setCode(0);
                        }
                    }
                }
            }
        }
        // Flag 0 on layer 0 or below while not aiming passes control to the next character, 0 to 1
        // to 2 and back to 0. Ranks reset, everyone stands, and the map is redrawn when the switch
        // crosses between layer -1 and the others.
        if (SpriteRenderer.flagOf((byte) 0) == 1 && this.side <= 0 && this.subState == 0) {
            for (int i5 = 0; i5 < 3; i5++) {
                int pacing2 = 17;
                if (GameCanvas.sprites[i5].mode == 5) {
                    pacing2 = 3;
                }
                GameCanvas.sprites[i5].rank = 0;
                if (GameCanvas.sprites[i5].currentCode < 68) {
                    GameCanvas.sprites[i5].setCode(GameCanvas.sprites[i5].currentCode / pacing2 * pacing2);
                } else {
                    GameCanvas.sprites[i5].setCode(0);
                }
            }
            int elder = GameCanvas.playerIndex;
            GameCanvas.playerIndex = (GameCanvas.playerIndex + 1) % 3;
            boolean foreground = false;
            if (GameCanvas.sprites[elder].side >= 0 && GameCanvas.sprites[GameCanvas.playerIndex].side == -1 || GameCanvas.sprites[elder].side == -1 && GameCanvas.sprites[GameCanvas.playerIndex].side >= 0) {
                foreground = true;
            }
            if (foreground) {
                GameCanvas.drawMap(0, 0);
            }
            SpriteRenderer.clearFlags();
            return;
        }
        // Flag 10 while not mid-shot cycles actions. From action 6 it instead returns to action 0
        // and drops the target.
        if (SpriteRenderer.flagOf((byte) 10) == 1 && this.subState < 2) {
            SpriteRenderer.clearFlags();
            if (this.action != 6) {
                int[] actions = null;
                if (GameCanvas.playerIndex == 0) {
                    actions = new int[]{0, 10};
                } else if (GameCanvas.playerIndex == 1) {
                    actions = new int[]{2, 3, 10};
                } else if (GameCanvas.playerIndex == 2) {
                    actions = new int[]{4, 5, 7, 8, 10, 11};
                }
                this.subState = 0;
                // cycle to the next action this character owns and still has charges for
                while (true) {
                    // For playerIndex 2 in action 5, with no charge in slot 7 and 2 in slot 8, the
                    // loop tries 6 (not owned), 7 (no charge) and stops at 8. The loop only ends
                    // on an owned action with a charge.
                    this.action = (this.action + 1) % 14;
                    boolean isUsable = false;
                    if (this.action == 11 && GameCanvas.unitEngaged) {
                        continue;
                    }
                    for (int i9 = 0; i9 < actions.length; i9++) {
                        if (actions[i9] == this.action) {
                            isUsable = true;
                            break;
                        }
                    }
                    if (isUsable && GameCanvas.cooldowns[this.action] > 0) {
                        break;
                    }
                }
            } else {
                this.target = -1;
                this.action = 0;
            }
            // Choosing action 11 sets cooldowns[11] to 60.
            if (this.action == 11) {
                GameCanvas.cooldowns[this.action] = 60;
            }
            int pacing3 = 17;
            if (this.mode == 5) {
                pacing3 = 3;
            }
            // Codes in the first four facing groups return to frame 0; higher codes keep playing.
            if (this.currentCode < 4 * pacing3) {
                setCode(this.currentCode / pacing3 * pacing3);
            }
        }
        // unitEngaged lasts only until here each call.
        GameCanvas.unitEngaged = false;
    }

    /**
     * On flag 10 the crew leaves a mode 4 vehicle. resetPositions(0) places them, and mode2 6 tags
     * the vehicle boardable through tag 6.
     */
    void ejectCrew() {
        if (SpriteRenderer.flagOf((byte) 10) == 1) {
            SpriteRenderer.clearFlags();
            resetPositions(0);
            this.mode2 = 6;
            setCode(this.currentCode / 5 * 5);
        }
    }

    /**
     * Finds an exit spot beside a vehicle and puts all three party members there with action 0.
     * type 0 reads a mode 4 facing (code / 5) and type 1 a mode 7 facing (code / 16).
     */
    void resetPositions(int type) {
        int x = 0;
        int y = 0;
        int q2 = -1;
        int q1 = -1;
        if (type == 0) {
            q1 = this.currentCode / 5;
            q2 = this.currentCode / 5;
        } else if (type == 1) {
            q1 = this.currentCode / 16;
            q2 = this.currentCode / 16;
        }
        // tries each side of the vehicle until a free spot is found
        for (int attempt = 0; attempt < 4; attempt++) {
            x = this.posX;
            y = this.posY;
            // q1 keeps the vehicle's facing and picks the offset set, while q2 rotates through the
            // four sides. A mode 4 vehicle facing 0 or 1 tries 29 px right or left, 30 px up and 5
            // px down. If all four spots fall inside a solid box, the last one tried is used.
            if (type == 0) {
                if (q1 < 2) {
                    if (q2 == 0) {
                        x += 7424;
                    } else if (q2 == 1) {
                        x -= 7424;
                    } else if (q2 == 2) {
                        y -= 7680;
                    } else if (q2 == 3) {
                        y += 1280;
                    }
                } else if (q2 == 0) {
                    x += 4864;
                } else if (q2 == 1) {
                    x -= 4864;
                } else if (q2 == 2) {
                    y -= 10752;
                } else if (q2 == 3) {
                    y += 1280;
                }
            } else if (type == 1) {
                if (q1 < 2) {
                    if (q2 == 0) {
                        x += 9216;
                    } else if (q2 == 1) {
                        x -= 9216;
                    } else if (q2 == 2) {
                        y -= 11264;
                    } else if (q2 == 3) {
                        y += 1280;
                    }
                } else if (q2 == 0) {
                    x += 7168;
                } else if (q2 == 1) {
                    x -= 7168;
                } else if (q2 == 2) {
                    y -= 15872;
                } else if (q2 == 3) {
                    y += 1280;
                }
            }
            boolean invalid = false;
            // A spot is rejected when it lies strictly inside any box whose column 5 is 1, without
            // the margins isBlocked adds.
            for (int i = 0; i < GameCanvas.entryCount; i++) {
                if (GameCanvas.collisionBoxes[i][5] == 1 && x >> 8 > GameCanvas.collisionBoxes[i][0] && x >> 8 < GameCanvas.collisionBoxes[i][0] + GameCanvas.collisionBoxes[i][2]
                        && y >> 8 > GameCanvas.collisionBoxes[i][1] && y >> 8 < GameCanvas.collisionBoxes[i][1] + GameCanvas.collisionBoxes[i][3]) {
                    invalid = true;
                    break;
                }
            }
            if (!invalid) {
                break;
            }
            q2 = (q2 + 1) % 4;
        }
        for (int i3 = 0; i3 < 3; i3++) {
            GameCanvas.sprites[i3].index = 0;
            GameCanvas.sprites[i3].posX = x;
            GameCanvas.sprites[i3].posY = y;
            // Each member's frame is computed from this vehicle's own code as code / 17 × 17.
            GameCanvas.sprites[i3].setCode(this.currentCode / 17 * 17);
            GameCanvas.sprites[i3].action = 0;
        }
    }

    /**
     * Turret control for mode 7 vehicles: activated is the player-driven case (mode2 12) and false
     * the self-driven one (mode2 11 and 14). Both arm a shot by moving to firing subframe code +
     * 2, setting attackTimer 14 and storing the aim point. The blast lands at attackTimer 9, five
     * frames later.
     */
    void updateAim(boolean activated) {
        if (activated) {
            int newFrame = -1;
            // Player shot: at 9 the turret returns to subframe 0, and an impact and a 60 blast
            // appear at targetX, targetY.
            if (this.attackTimer > 0) {
                this.attackTimer--;
                if (this.attackTimer == 9) {
                    setCode(this.currentCode / 4 * 4);
                    GameCanvas.spawnSprite(this.targetX, this.targetY, 4, true, false);
                    GameCanvas.addBlast(this.targetX, this.targetY, 35, 60, true, 0);
                }
            }
            // The default aim is 90 px in the turret's direction (75 px when aiming down) from a
            // point 23 px above the vehicle. Any unstunned mode 1 body in kind-8 reach becomes the
            // aim point instead, the last in slot order winning, and is paused at least 1 tick.
            int dir = this.currentCode % 16 / 4;
            short aimX = (short) (this.posX >> 8);
            short aimY = (short) ((this.posY >> 8) - 23);
            switch (dir) {
                case 0:
                    aimX -= 90;
                    break;
                case 1:
                    aimX += 90;
                    break;
                case 2:
                    aimY += 75;
                    break;
                case 3:
                    aimY -= 90;
                    break;
                default:
                    break;
            }
            for (int i = 3; i < GameCanvas.maxBodies; i++) {
                if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].mode == 1 && GameCanvas.sprites[i].stunTimer == 0 && GameCanvas.checkCollision(this.posX >> 8, (this.posY >> 8) - 23,
                        GameCanvas.sprites[i].posX >> 8, GameCanvas.sprites[i].posY >> 8, dir, 8, this.side, GameCanvas.sprites[i].side, 1) == 2) {
                    if (GameCanvas.sprites[i].pauseTicks == 0) {
                        GameCanvas.sprites[i].pauseTicks = 1;
                    }
                    aimX = (short) (GameCanvas.sprites[i].posX >> 8);
                    aimY = (short) (GameCanvas.sprites[i].posY >> 8);
                }
            }
            // Flag 5 fires only when attackTimer is 0 and the turret is not already in a firing
            // subframe.
            if (SpriteRenderer.flagOf((byte) 5) >= 1 && this.attackTimer == 0 && this.currentCode % 4 < 2) {
                setCode(this.currentCode + 2);
                this.targetX = aimX;
                this.targetY = aimY;
                this.attackTimer = 14;
            }
            // Direction flags set on consecutive frames step menuIndex: the first sets the base (0
            // left, 1 right, 3 up, 2 down), the second adds 4, the third adds 8. With no flag at
            // base or base + 4, the turret turns to quarter menuIndex % 4. From base + 8, while
            // still set, the hull turns: flag 6 three frames running gives 1, 5, 9, and at 9 the
            // code becomes 16 + aim × 4 + 1.
            if (this.currentCode % 4 < 2) {
                if (SpriteRenderer.flagOf((byte) 4) >= 1) {
                    if (GameCanvas.menuIndex != 4 && GameCanvas.menuIndex != 0 && GameCanvas.menuIndex != 8) {
                        GameCanvas.menuIndex = 0;
                    } else if (GameCanvas.menuIndex == 0) {
                        GameCanvas.menuIndex = 4;
                    } else if (GameCanvas.menuIndex == 4) {
                        GameCanvas.menuIndex = 8;
                    }
                } else if (SpriteRenderer.flagOf((byte) 6) >= 1) {
                    if (GameCanvas.menuIndex != 5 && GameCanvas.menuIndex != 1 && GameCanvas.menuIndex != 9) {
                        GameCanvas.menuIndex = 1;
                    } else if (GameCanvas.menuIndex == 1) {
                        GameCanvas.menuIndex = 5;
                    } else if (GameCanvas.menuIndex == 5) {
                        GameCanvas.menuIndex = 9;
                    }
                } else if (SpriteRenderer.flagOf((byte) 2) >= 1) {
                    if (GameCanvas.menuIndex != 7 && GameCanvas.menuIndex != 3 && GameCanvas.menuIndex != 11) {
                        GameCanvas.menuIndex = 3;
                    } else if (GameCanvas.menuIndex == 3) {
                        GameCanvas.menuIndex = 7;
                    } else if (GameCanvas.menuIndex == 7) {
                        GameCanvas.menuIndex = 11;
                    }
                } else if (SpriteRenderer.flagOf((byte) 8) >= 1) {
                    if (GameCanvas.menuIndex != 6 && GameCanvas.menuIndex != 2 && GameCanvas.menuIndex != 10) {
                        GameCanvas.menuIndex = 2;
                    } else if (GameCanvas.menuIndex == 2) {
                        GameCanvas.menuIndex = 6;
                    } else if (GameCanvas.menuIndex == 6) {
                        GameCanvas.menuIndex = 10;
                    }
                } else {
                    if (GameCanvas.menuIndex >= 0 && GameCanvas.menuIndex < 8) {
                        newFrame = this.currentCode / 16 * 16 + GameCanvas.menuIndex % 4 * 4;
                    } else {
                        newFrame = this.currentCode / 4 * 4;
                    }
                    GameCanvas.menuIndex = -1;
                }
                if (GameCanvas.menuIndex >= 8) {
                    newFrame = (GameCanvas.menuIndex - 8) * 16 + this.currentCode % 16 / 4 * 4 + 1;
                }
            }
            if (newFrame != -1) {
                setCode(newFrame);
            }
        } else {
            // The self-driven shot lands the same way with a 50 blast and keeps the current
            // subframe.
            if (this.attackTimer > 0) {
                this.attackTimer--;
                if (this.attackTimer == 9) {
                    GameCanvas.spawnSprite(this.targetX, this.targetY, 4, true, false);
                    GameCanvas.addBlast(this.targetX, this.targetY, 35, 50, true, 0);
                }
            }
            // Mode2 14 aims at the controlled character along the larger axis, so a target 30 px
            // right and 50 px below gives quarter 2. Other kinds pick a random quarter every 20
            // frames while idle.
            if (this.mode2 == 14) {
                if (this.idleTimer > 0) {
                    this.idleTimer--;
                }
                int q = -1;
                if (GameCanvas.sprites[GameCanvas.playerIndex].posX > this.posX && Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posX - this.posX) > Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posY - this.posY)) {
                    q = 1;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].posX <= this.posX
                        && Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posX - this.posX) > Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posY - this.posY)) {
                    q = 0;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].posY > this.posY
                        && Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posX - this.posX) <= Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posY - this.posY)) {
                    q = 2;
                } else if (GameCanvas.sprites[GameCanvas.playerIndex].posY <= this.posY
                        && Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posX - this.posX) <= Math.abs(GameCanvas.sprites[GameCanvas.playerIndex].posY - this.posY)) {
                    q = 3;
                }
                setCode(this.currentCode / 16 * 16 + q * 4 + this.currentCode % 4);
            } else {
                if (this.shotTimer == 0 && this.currentCode % 4 < 2 && this.attackTimer == 0) {
                    this.shotTimer = 20;
                    setCode(this.currentCode / 16 * 16 + SpriteRenderer.randomRange(0, 3) * 4 + this.currentCode % 4);
                }
                if (this.shotTimer > 0) {
                    this.shotTimer--;
                }
            }
            // Any party member in kind-8 reach of the aim quarter draws a shot when the turret is
            // ready and is paused at least 1 tick; mode2 14 also sets idleTimer to 30.
            for (int i2 = 0; i2 < 3; i2++) {
                if (GameCanvas.sprites[i2] != null && GameCanvas.sprites[i2].mode == 0 && GameCanvas.sprites[i2].currentCode != 68) {
                    int dir2 = this.currentCode % 16 / 4;
                    if (GameCanvas.checkCollision(this.posX >> 8, (this.posY >> 8) - 23, GameCanvas.sprites[i2].posX >> 8, GameCanvas.sprites[i2].posY >> 8, dir2, 8, this.side, GameCanvas.sprites[i2].side, 1)
                            == 2) {
                        if (this.mode2 == 14) {
                            this.idleTimer = 30;
                        }
                        if (this.currentCode % 4 < 2 && this.attackTimer == 0) {
                            setCode(this.currentCode + 2);
                            this.targetX = (short) (GameCanvas.sprites[i2].posX >> 8);
                            this.targetY = (short) (GameCanvas.sprites[i2].posY >> 8);
                            this.attackTimer = 14;
                        }
                        if (GameCanvas.sprites[i2].pauseTicks == 0) {
                            GameCanvas.sprites[i2].pauseTicks = 1;
                        }
                    }
                }
            }
        }
    }
}
