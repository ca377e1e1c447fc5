import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2
        implements Runnable {
    public SoundPlayer board;
    public Random random = new Random();
    private int screenWidth = 240;
    private int screenHeight = 320;
    public int frame;
    private boolean finished;
    private String[] names;
    /**
     * Kept in descending order; index 0 is the score shown and compared in the HUD.
     */
    private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};
    public int cameraX = 240;
    public int viewHeight = 240;
    public int cameraY;
    public int level3 = 0;
    public int phase;
    public final int capacity;
    public int scrollRow;
    int driftSpeed;
    int[] stageLimits;
    boolean busy;
    /**
     * Arrays from kinds to hitPoints are indexed by entity type through entityTypes, not by slot.
     */
    short[] kinds;
    short[] animIndex;
    short[] moveSpeeds;
    short[] childCount;
    short[] offsetX;
    short[] offsetY;
    short[] behavior;
    short[] hitPoints;
    Image[] images;
    Image[] flashImages;
    boolean[] active;
    public short[][] frameTable;
    /**
     * Per-slot arrays cover 60 slots. Slot 0 is the sprite that shots aim at and whose health
     * gates player collisions.
     */
    int[] posX;
    int[] posY;
    short[] velX;
    short[] velY;
    boolean[] offscreenKill;
    byte[] health;
    boolean[] dyingFlags;
    short[] routeMarks;
    byte[] frameIndex;
    short[] entityTypes;
    short[] cooldown;
    final int bulletDamage;
    final int[] angles;
    final int[] rowStride;
    final int[] colStride;
    final int bandCount;
    int[] palette;
    final int[][] palettePattern;
    int[] starX;
    int[] starY;
    int[] cooldowns;
    int activeIndex;
    int[] actionDelays;
    public int score;
    int cycleCount;
    int pauseTimer;
    int flashDuration;
    long flashTimer;
    int[][] moves;
    int digitCount;
    int lastScore;
    int[] lastDigits;
    Image hudBackground;
    Image[] digitImages;
    Image flashImage;
    boolean gameOver2;
    boolean chargeReleased;
    int bonusCount;
    int bufferB;
    boolean hasLaser;
    boolean bossActive;
    boolean hasKey;
    int level2;
    final int rowHeight;
    int bonusTimer;
    final int colWidth;
    int chargeShotIndex;
    int partnerIndex;
    boolean chasing;
    boolean won;
    boolean engaged;
    boolean dying;
    boolean lunging;
    boolean facingRight;
    final int mapWidth;
    final int[] baseSpeeds;
    int[] hitCounts;
    int[] columnHeights;
    int[] ammo;
    int[] cooldowns2;
    int nextMissileSlot;
    final int limit;
    int difficultyScale;
    boolean invulnerable;
    byte difficulty;
    boolean aggressive;
    final int maxRounds;
    int roundTicks;
    boolean[][] blocked;
    int readyDelay;
    int readyTicks;
    int pendingLevel;

    public void reset() {
    }

    /**
     * step * rate * 100 / 100000 reduces to step * rate / 1000 whole degrees, wrapped to 0..359
     * and scaled by 1000 for sin. For example step 10 and rate 9000 give 90, then 90000. step *
     * rate must stay under about 21 million so the product times 100 fits an int.
     */
    public short scaledSin(int amplitude, int rate, int step) {
        return (short)(this.sin(step * rate * (100000 / 1000) / 100000 % 360 * 1000) * amplitude / 1000);
    }

    public void setVelocity(int tableIndex, int row, int col, boolean isEnemy, int sprite) {
        int offset = col + row * this.rowStride[tableIndex];
        // Y samples the same wave colStride steps later than X, giving it a phase shift. toShort
        // converts the 4200-amplitude value.
        this.velX[sprite] = this.toShort(this.scaledSin(4200, this.angles[tableIndex], offset));
        this.velY[sprite] = this.toShort(this.scaledSin(4200, this.angles[tableIndex], offset + this.colStride[tableIndex]));
        if (isEnemy) {
            this.velX[sprite] = (short)(-this.velX[sprite]);
        }
    }

    public int directionOf(int sprite) {
        // Angles are in thousandths of a degree, so dividing by 45 and then toPixel gives eighths
        // of a turn. 8 (a full turn) wraps to 0 and negatives wrap to 7, so the result is always
        // 0..7.
        int dir = this.toPixel(this.angleBetween(this.velX[sprite], this.velY[sprite]) / 45);
        if (dir < 0) {
            dir = 7;
        }
        if (dir > 7) {
            dir = 0;
        }
        return dir;
    }

    public int spriteWidth(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getWidth();
    }

    public int spriteHeight(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getHeight();
    }

    public int halfWidth(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.toFixed(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getWidth() / 2);
    }

    public int halfHeight(int sprite) {
        byte frame = 0;
        if (this.frameIndex[sprite] != -1) {
            frame = this.frameIndex[sprite];
        }
        return this.toFixed(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][frame]].getHeight() / 2);
    }

    public void runBehavior(int sprite) {
        switch (this.behavior[this.entityTypes[sprite]]) {
            case 1: {
                // Behavior 1 fires only while the sprite is left of two thirds of cameraX,
                // converted with toFixed.
                if (this.posX[sprite] >= this.toFixed(this.cameraX * 2 / 3)) break;
                this.fireShot(sprite);
                break;
            }
            case 2: {
                this.fireShot(sprite);
                break;
            }
            case 3: {
                // Type 68 is spawned once every 30 route marks, never at mark 0.
                if (this.routeMarks[sprite] > 0 && this.routeMarks[sprite] % 30 == 0) {
                    this.spawnSprite(this.posX[sprite], this.posY[sprite], 68);
                }
                return;
            }
            case 4: {
                int interval = 24;
                int spawnY = -1;
                // Five spawns at marks 24, 48, 72, 96 and 120, each at a different vertical offset
                // within the sprite's half height.
                if (this.routeMarks[sprite] == interval * 1) {
                    spawnY = this.posY[sprite];
                } else if (this.routeMarks[sprite] == interval * 2) {
                    spawnY = this.posY[sprite] + this.halfHeight(sprite) / 3 * 2;
                } else if (this.routeMarks[sprite] == interval * 3) {
                    spawnY = this.posY[sprite] - this.halfHeight(sprite) / 2;
                } else if (this.routeMarks[sprite] == interval * 4) {
                    spawnY = this.posY[sprite] - this.halfHeight(sprite) / 3 * 2;
                } else if (this.routeMarks[sprite] == interval * 5) {
                    spawnY = this.posY[sprite] + this.halfHeight(sprite) / 2;
                }
                if (spawnY == -1) break;
                this.spawnSprite(this.posX[sprite], spawnY, 17);
                break;
            }
            case 5: {
                int shot = this.fireShot(sprite);
                if (shot <= -1) break;
                // A shot from behavior 5 starts its route marks at -6 instead of the spawn
                // default. A result of -1 means nothing was spawned.
                this.routeMarks[shot] = -6;
                break;
            }
            case 6: {
                this.fireShot(sprite);
                this.fireShot(sprite);
                break;
            }
            case 7: {
                this.fireShot(sprite);
                this.fireShot(sprite);
                this.fireShot(sprite);
            }
        }
    }

    public int fireShot(int sprite) {
        short maxSpeed = this.toShort(32);
        // A higher difficultyScale narrows the scatter around slot 0, speeds the bullet and
        // shortens the interval. A higher level3 shortens the interval further.
        int scatter = this.toPixel(this.toShort(32) * (1000 - this.difficultyScale));
        short bulletSpeed = this.toShort(3000 + this.toPixel(3000 * this.difficultyScale));
        int interval = this.toPixel(12 * (1000 - this.difficultyScale)) / (this.level3 + 1);
        // Keeps the modulo below from dividing by zero. This happens once difficultyScale or
        // level3 gets high enough.
        if (interval < 1) {
            interval = 1;
        }
        int result = -1;
        // Each call tests the counter and then counts it down by one, so it passes every value and
        // fires after a fixed number of calls. Behaviors that call this two or three times per
        // frame therefore reach the shot two or three times sooner.
        if (this.cooldown[sprite]-- == -maxSpeed - 2) {
            if (Math.abs(this.random.nextInt()) % interval == 0) {
                int[] aim = this.aimVector(this.posX[sprite], this.posY[sprite], this.posX[0] + this.toFixed(this.random.nextInt() % scatter), this.posY[0] + this.toFixed(this.random.nextInt() % scatter), bulletSpeed);
                result = this.spawnInSlot(this.posX[sprite], this.posY[sprite], aim[0], aim[1], 15, -1);
            }
            this.cooldown[sprite] = -2;
        }
        return result;
    }

    public void steerToward(int sprite, int target, int speed, int turnRate) {
        int heading = this.angleBetween(this.velX[sprite], this.velY[sprite]);
        // Both angles are in thousandths of a degree. The heading turns by turnRate only when it
        // is at least turnRate away from the target direction. A negative heading is wrapped back
        // by 360000.
        int diff = heading - this.angleBetween(this.posX[target] - this.posX[sprite], this.posY[target] - this.posY[sprite]);
        if (diff <= -turnRate || diff >= turnRate) {
            if (diff >= -180000 && (diff <= 0 || diff >= 180000)) {
                heading += turnRate;
            } else {
                heading -= turnRate;
                if (heading < 0) {
                    heading = 360000 + heading;
                }
            }
        }
        this.velX[sprite] = (short)GameCanvas2.multiplyFixed(this.cos(heading), speed);
        // Screen Y grows downward, so the sine component is negated.
        this.velY[sprite] = (short)(-GameCanvas2.multiplyFixed(this.sin(heading), speed));
    }

    public void removeSprite(int sprite) {
        if (this.childCount[this.entityTypes[sprite]] > 0) {
            int n = sprite;
            while (n < 60) {
                // cooldown doubles as the parent link for child sprites. Only the first child
                // found at or after this slot is removed, recursively, before the slot is freed.
                if (this.cooldown[n] == sprite) {
                    this.removeSprite(n);
                    break;
                }
                ++n;
            }
        }
        // Type 0 marks a free slot.
        this.entityTypes[sprite] = 0;
    }

    public void cullSprite(int sprite) {
        int w = this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]].getWidth();
        int h = this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]].getHeight();
        int screenX = this.toPixel(this.posX[sprite]);
        int screenY = this.toPixel(this.posY[sprite]);
        if (this.kinds[this.entityTypes[sprite]] == 1) {
            if (screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < this.cameraY || screenY - h > this.cameraY + this.viewHeight) {
                this.removeSprite(sprite);
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 5 || this.kinds[this.entityTypes[sprite]] == 7 || this.kinds[this.entityTypes[sprite]] == 8 || this.kinds[this.entityTypes[sprite]] == 0 || this.kinds[this.entityTypes[sprite]] == 9) {
            // Type 122 is removed only once it is more than a full screen width off the left edge,
            // whatever offscreenKill says.
            if (this.entityTypes[sprite] == 122) {
                if (screenX < -this.screenWidth) {
                    this.removeSprite(sprite);
                }
            } else if ((screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < 0 || screenY - h > 240) && this.offscreenKill[sprite]) {
                this.removeSprite(sprite);
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 4 && (screenX + w < 0 || screenX - w > this.screenWidth || screenY + h < this.cameraY || screenY - h > this.cameraY + this.viewHeight)) {
            this.removeSprite(sprite);
        }
    }

    public int[] aimVector(int x1, int y1, int x2, int y2, int speed) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        if (dx == 0) {
            // Avoids a divide by zero for a vertical line. The angle is taken in the first
            // quadrant from |dy/dx|, and the signs are restored per axis. For example dx equal to
            // dy gives a ratio of toFixed(1), which is 45 degrees.
            ++dx;
        }
        int angle = this.atanDegrees(Math.abs(this.toFixed(dy) / dx));
        int vx = GameCanvas2.multiplyFixed(this.cos(angle), speed);
        int vy = GameCanvas2.multiplyFixed(this.sin(angle), speed);
        if (x2 < x1) {
            vx = -vx;
        }
        if (y2 < y1) {
            vy = -vy;
        }
        return new int[]{vx, vy};
    }

    public void updateCollisions(int sprite) {
        if (this.toPixel(this.posX[sprite]) >= this.screenWidth) {
            return;
        }
        if (this.kinds[this.entityTypes[sprite]] == 3 && this.health[0] > 0) {
            if (this.entityTypes[sprite] == 1) {
                int n;
                if (this.pauseTimer == 0) {
                    int move = 0;
                    while (move < this.moves.length) {
                        int other = 0;
                        while (other < 60) {
                            // moves holds hit boxes relative to the sprite, multiplied by 1000 to
                            // match positions. This check runs only while pauseTimer is 0.
                            if ((this.kinds[this.entityTypes[other]] == 5 || this.kinds[this.entityTypes[other]] == 7 || this.kinds[this.entityTypes[other]] == 4 || this.kinds[this.entityTypes[other]] == 6) && this.rectsOverlap(this.posX[sprite] + this.moves[move][0] * 1000, this.posY[sprite] + this.moves[move][1] * 1000, this.posX[sprite] + this.moves[move][2] * 1000, this.posY[sprite] + this.moves[move][3] * 1000, this.posX[other] - this.halfWidth(other), this.posY[other] - this.halfHeight(other), this.posX[other] + this.halfWidth(other), this.posY[other] + this.halfHeight(other)) && this.health[other] > 0) {
                                boolean doBoom = true;
                                if (this.entityTypes[other] == 110 || this.entityTypes[other] == 113 || this.entityTypes[other] == 111 || this.entityTypes[other] == 112) {
                                    int dx = this.posX[sprite] - this.posX[other];
                                    int dy = this.posY[sprite] - this.posY[other];
                                    // Types 110 and 113 count as hit only within a diagonal strip
                                    // where |dx + dy| is at most their half width. Types 111 and
                                    // 112 use dx - dy for the other diagonal.
                                    if ((this.entityTypes[other] == 110 || this.entityTypes[other] == 113) && (dx + dy < -this.halfWidth(other) || dx + dy > this.halfWidth(other))) {
                                        doBoom = false;
                                    }
                                    if ((this.entityTypes[other] == 111 || this.entityTypes[other] == 112) && (dx - dy < -this.halfWidth(other) || dx - dy > this.halfWidth(other))) {
                                        doBoom = false;
                                    }
                                }
                                if (doBoom) {
                                    this.transferHealth(sprite, other);
                                    this.board.vibrate();
                                    this.spawnSprite(this.posX[sprite], this.posY[sprite], 37);
                                    // A hit clears every kind 3 sprite, this one included. The
                                    // outer loop then continues only while slot 0 still has
                                    // health.
                                    n = 0;
                                    while (n < 60) {
                                        if (this.kinds[this.entityTypes[n]] == 3) {
                                            this.entityTypes[n] = 0;
                                        }
                                        ++n;
                                    }
                                }
                                break;
                            }
                            ++other;
                        }
                        if (this.health[0] > 0) {
                            ++move;
                            continue;
                        }
                        break;
                    }
                }
                if (this.health[0] > 0) {
                    for (n = 0; n < 60; ++n) {
                        if (this.kinds[this.entityTypes[n]] != 0 || !this.rectsOverlap(this.posX[sprite] - this.halfWidth(sprite), this.posY[sprite] - this.halfHeight(sprite), this.posX[sprite] + this.halfWidth(sprite), this.posY[sprite] + this.halfHeight(sprite), this.posX[n] - this.halfWidth(n), this.posY[n] - this.halfHeight(n), this.posX[n] + this.halfWidth(n), this.posY[n] + this.halfHeight(n))) continue;
                        switch (this.entityTypes[n]) {
                            case 40: {
                                this.activateBonusWeapon();
                                break;
                            }
                            case 49: {
                                this.bufferB = 1;
                                this.upgradeLevel();
                                break;
                            }
                            case 50: {
                                this.bufferB = 2;
                                this.upgradeLevel();
                                break;
                            }
                            case 51: {
                                this.bufferB = 3;
                                this.upgradeLevel();
                                break;
                            }
                            case 52: {
                                this.hasKey = true;
                                break;
                            }
                            case 53: {
                                // When activeIndex is already at the last delay, this break leaves
                                // the switch, so the pickup is still removed below.
                                if (this.activeIndex >= this.actionDelays.length - 1) break;
                                ++this.activeIndex;
                                this.spawnSprite(this.posX[sprite], this.posY[sprite], 70);
                            }
                        }
                        // Every overlapping kind 0 sprite is consumed, whether or not its type has
                        // an effect.
                        this.removeSprite(n);
                    }
                }
                if (this.level2 > 0 && this.rectsOverlap(this.posX[0] - this.halfWidth(0), this.posY[0] - this.halfHeight(0), this.posX[0] + this.halfWidth(0), this.posY[0] + this.halfHeight(0), this.posX[this.partnerIndex] - this.halfWidth(this.partnerIndex), this.posY[this.partnerIndex] - this.halfHeight(this.partnerIndex), this.posX[this.partnerIndex] + this.halfWidth(this.partnerIndex), this.posY[this.partnerIndex] + this.halfHeight(this.partnerIndex)) && !this.chasing) {
                    if (this.posX[this.partnerIndex] < this.posX[0]) {
                        // The partner snaps to its type offset beside slot 0. On the left side it
                        // is shifted by a further 48 pixels, and on the right side the charge shot
                        // moves 16 pixels with it.
                        this.posX[this.partnerIndex] = this.posX[0] + this.toFixed(this.offsetX[this.entityTypes[this.partnerIndex]]) - this.toFixed(48);
                    } else {
                        this.posX[this.partnerIndex] = this.posX[0] + this.toFixed(this.offsetX[this.entityTypes[this.partnerIndex]]);
                        if (this.chargeShotIndex != -1) {
                            this.posX[this.chargeShotIndex] += this.toFixed(16);
                        }
                    }
                    this.posY[this.partnerIndex] = this.posY[0] + this.toFixed(this.offsetY[this.entityTypes[this.partnerIndex]]);
                    this.chasing = true;
                    this.engaged = false;
                    this.lunging = false;
                }
            } else {
                for (int other = 0; other < 60; ++other) {
                    if (this.kinds[this.entityTypes[other]] == 4) {
                        // The first overlapping kind 4 sprite ends the whole scan. Unlisted types
                        // return without being removed.
                        if (!this.rectsOverlap(this.posX[sprite] - this.halfWidth(sprite), this.posY[sprite] - this.halfHeight(sprite), this.posX[sprite] + this.halfWidth(sprite), this.posY[sprite] + this.halfHeight(sprite), this.posX[other] - this.halfWidth(other), this.posY[other] - this.halfHeight(other), this.posX[other] + this.halfWidth(other), this.posY[other] + this.halfHeight(other))) continue;
                        switch (this.entityTypes[other]) {
                            case 15: {
                                this.spawnSprite(this.posX[other], this.posY[other], 10);
                                this.removeSprite(other);
                                return;
                            }
                            case 16:
                            case 66:
                            case 67:
                            case 290: {
                                this.spawnSprite(this.posX[other], this.posY[other], 36);
                                this.removeSprite(other);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    if ((this.kinds[this.entityTypes[other]] == 5 || this.kinds[this.entityTypes[other]] == 6) && this.rectsOverlap(this.posX[sprite] - this.halfWidth(sprite), this.posY[sprite] - this.halfHeight(sprite), this.posX[sprite] + this.halfWidth(sprite), this.posY[sprite] + this.halfHeight(sprite), this.posX[other] - this.halfWidth(other), this.posY[other] - this.halfHeight(other), this.posX[other] + this.halfWidth(other), this.posY[other] + this.halfHeight(other))) {
                        // hitPoints 1 loses one health per frame of overlap. 127 takes no damage
                        // and sets won unless chasing. Any other value loses one health every
                        // third frame and flashes.
                        if (this.hitPoints[this.entityTypes[other]] == 1) {
                            this.health[other]--;
                        } else if (this.hitPoints[this.entityTypes[other]] == 127) {
                            if (!this.chasing) {
                                this.lunging = false;
                                this.won = true;
                            }
                        } else if (this.frame % 3 == 0) {
                            this.health[other]--;
                            this.dyingFlags[other] = true;
                        }
                    }
                }
            }
        } else if (this.kinds[this.entityTypes[sprite]] == 1) {
            for (int other = 0; other < 60; ++other) {
                if (this.kinds[this.entityTypes[other]] != 5 && this.kinds[this.entityTypes[other]] != 7 && (this.kinds[this.entityTypes[other]] != 6 || this.health[other] <= 0) || !this.rectsOverlap(this.posX[sprite] - this.halfWidth(sprite), this.posY[sprite] - this.halfHeight(sprite), this.posX[sprite] + this.halfWidth(sprite), this.posY[sprite] + this.halfHeight(sprite), this.posX[other] - this.halfWidth(other), this.posY[other] - this.halfHeight(other), this.posX[other] + this.halfWidth(other), this.posY[other] + this.halfHeight(other))) continue;
                this.transferHealth(sprite, other);
                this.dyingFlags[other] = true;
                // A kind 1 sprite damages only the first target it touches each call.
                return;
            }
        } else if ((this.kinds[this.entityTypes[sprite]] == 5 || this.kinds[this.entityTypes[sprite]] == 7 || this.kinds[this.entityTypes[sprite]] == 6 && this.health[sprite] > 0) && this.kinds[this.entityTypes[sprite]] == 7) {
            for (int other = 0; other < 60; ++other) {
                if (this.kinds[this.entityTypes[other]] != 4 || !this.rectsOverlap(this.posX[other] - this.halfWidth(other), this.posY[other] - this.halfHeight(other), this.posX[other] + this.halfWidth(other), this.posY[other] + this.halfHeight(other), this.posX[sprite] - this.halfWidth(sprite), this.posY[sprite] - this.halfHeight(sprite), this.posX[sprite] + this.halfWidth(sprite), this.posY[sprite] + this.halfHeight(sprite))) continue;
                this.transferHealth(sprite, other);
            }
        }
    }

    public boolean insideRect(int x, int y, int left, int top, int right, int bottom) {
        // Strict comparison, so a point on the edge is outside. rectsOverlap below is inclusive,
        // so rectangles that only touch count as overlapping.
        if (x <= left || x >= right || y <= top || y >= bottom) {
            return false;
        }
        return true;
    }

    public boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ay2 < by1) {
            return false;
        }
        if (ay1 > by2) {
            return false;
        }
        if (ax2 < bx1) {
            return false;
        }
        if (ax1 > bx2) {
            return false;
        }
        return true;
    }

    public void transferHealth(int sprite, int other) {
        // Both lose the weaker side's health. For example 5 against 3 leaves 2 and 0, and equal
        // values leave both at 0.
        if (this.health[sprite] > this.health[other]) {
            this.health[other] -= this.takeHealth(sprite, this.health[other]);
        } else {
            this.health[sprite] -= this.takeHealth(other, this.health[sprite]);
        }
    }

    public int takeHealth(int sprite, int amount) {
        // Health 127 marks an invulnerable sprite, which absorbs nothing and reports 127. Health 3
        // asked for 5 goes to -2 and reports 3. A sprite already at 0 or below reports 0.
        if (this.health[sprite] == 127) {
            return 127;
        }
        if (this.health[sprite] > 0) {
            this.health[sprite] -= amount;
            if (this.health[sprite] < 0) {
                return amount + this.health[sprite];
            }
            return amount;
        }
        return 0;
    }

    public void drawSprite(Graphics g, int sprite) {
        try {
            // Anchor 3 is HCENTER | VCENTER. The flash image shows for one draw only, because the
            // flag is cleared afterwards.
            if (this.dyingFlags[sprite] && this.flashImages[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]] != null) {
                g.drawImage(this.flashImages[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]], this.toPixel(this.posX[sprite]), this.toPixel(this.posY[sprite]) - this.cameraY, 3);
            } else {
                g.drawImage(this.images[this.frameTable[this.animIndex[this.entityTypes[sprite]]][this.frameIndex[sprite]]], this.toPixel(this.posX[sprite]), this.toPixel(this.posY[sprite]) - this.cameraY, 3);
            }
            this.dyingFlags[sprite] = false;
        }
        catch (Exception exception) {
        }
    }

    public void resetRound() {
        this.aggressive = false;
        this.readyTicks = 0;
        this.pendingLevel = 0;
    }

    public void buildBlockMap() {
        int px = 0;
        while (px < 240) {
            int py = 0;
            while (py < 240) {
                this.blocked[px / 16][py / 16] = false;
                int i = 0;
                while (i < 60) {
                    // The 240 by 240 area is split into 15 by 15 cells of 16 pixels. A cell is
                    // blocked when a kind 6 sprite overlaps it or the collision value exceeds
                    // stageLimits[phase - 1], so phase must be at least 1.
                    if (this.kinds[this.entityTypes[i]] == 6 && this.rectsOverlap(this.posX[i] - this.halfWidth(i), this.posY[i] - this.halfHeight(i), this.posX[i] + this.halfWidth(i), this.posY[i] + this.halfHeight(i), this.toFixed(px), this.toFixed(py), this.toFixed(px) + this.toFixed(16), this.toFixed(py) + this.toFixed(16))) {
                        this.blocked[px / 16][py / 16] = true;
                    }
                    ++i;
                }
                if (this.getCollision(this.toFixed(px), this.toFixed(py), true) > this.stageLimits[this.phase - 1]) {
                    this.blocked[px / 16][py / 16] = true;
                }
                py += 16;
            }
            px += 16;
        }
        this.roundTicks = 0;
        this.board.vibrate();
    }

    public void tickRound() {
        int row;
        if (this.aggressive) {
            int c;
            int i;
            if (this.phase != 5) {
                i = 0;
                while (i < 60) {
                    if (this.kinds[this.entityTypes[i]] == 6) {
                        this.velX[i] = 0;
                        this.velY[i] = 0;
                    }
                    ++i;
                }
                row = 0;
                c = 0;
                while (!this.blocked[row][c]) {
                    // The remainder lies in -239..239, so after division and sign flip each index
                    // is 0..14, matching the grid. The loop tries cell (0,0) first and repeats
                    // until it picks a blocked cell.
                    row = this.random.nextInt() % 240 / 16;
                    c = this.random.nextInt() % 240 / 16;
                    if (row < 0) {
                        row = -row;
                    }
                    if (c < 0) {
                        c = -c;
                    }
                }
                int itemType = 39;
                // The rarer item 38 appears about one time in 16. The spawn point is the cell
                // centre, with row used as X.
                if (this.random.nextInt() % 16 == 0) {
                    itemType = 38;
                }
                this.spawnSprite(this.toFixed(row * 16 + 8), this.toFixed(c * 16 + 8), itemType);
            }
            // The post-increment ends the round on the call after roundTicks has counted up to
            // maxRounds. Phase 5 ends it at once.
            if (this.roundTicks++ == this.maxRounds || this.phase == 5) {
                this.setMode(18);
                this.setState2(2);
            }
        } else {
            int n;
            if (!this.invulnerable) {
                n = 0;
                while (n < 60) {
                    if (this.entityTypes[n] == 272 || this.entityTypes[n] == 283 || this.entityTypes[n] == 300 || this.entityTypes[n] == 312) {
                        // Unless invulnerable is set, these types are refilled to difficulty every
                        // tick, so damage never accumulates on them.
                        this.health[n] = this.difficulty;
                        this.dyingFlags[n] = false;
                    }
                    ++n;
                }
            }
            // The pre-increment fires exactly once, on the readyDelay-th busy tick. Setting
            // pauseTimer to -1 turns off the move-box check in updateCollisions.
            if (this.busy && ++this.readyTicks == this.readyDelay) {
                this.aggressive = true;
                this.buildBlockMap();
                this.pauseTimer = -1;
            }
        }
    }

    public void initStars() {
        this.starX = new int[11];
        this.starY = new int[11];
        this.cooldowns = new int[11];
        int i = 0;
        while (i < 11) {
            this.starX[i] = this.random.nextInt() % this.screenWidth;
            this.starY[i] = this.random.nextInt() % 240;
            // The band is i / (11 / bandCount) + 1, so bandCount must be 1..11. For example 3
            // gives a step of 3, so bands 1,1,1,2,2,2,3,3,3,4,4; the last band can exceed
            // bandCount.
            this.cooldowns[i] = i / (11 / this.bandCount) + 1;
            if (this.starX[i] < 0) {
                this.starX[i] = -this.starX[i];
            }
            if (this.starY[i] < 0) {
                this.starY[i] = -this.starY[i];
            }
            ++i;
        }
    }

    public void updateStars() {
        int i = 0;
        while (i < 11) {
            this.starX[i] = this.starX[i] - this.cooldowns[i] * this.driftSpeed;
            if (this.starX[i] < 0) {
                // A star that leaves the left edge re-enters one step past the right edge on a new
                // random row.
                this.starX[i] = this.screenWidth + this.cooldowns[i] * this.driftSpeed;
                this.starY[i] = this.random.nextInt() % 240;
                if (this.starY[i] < 0) {
                    this.starY[i] = -this.starY[i];
                }
            }
            ++i;
        }
    }

    public void drawStars(Graphics g) {
        int i = 0;
        while (i < 11) {
            int j = 0;
            // Each star draws band / 2 + 1 segments of driftSpeed pixels, so palettePattern[band /
            // 2] needs that many entries.
            while (j < this.cooldowns[i] / 2 + 1) {
                int col = this.palette[this.palettePattern[this.cooldowns[i] / 2][j]];
                if (this.phase == 1 && this.scrollRow + this.cameraX / 16 >= 88) {
                    // Fades stars out between 88 and 104. At 96 the colour is about halved, and at
                    // 104 it is 0.
                    col = col / 16 * (104 - (this.scrollRow + this.cameraX / 16));
                }
                g.setColor(0, col, col);
                // Stars are skipped wherever the collision map is non-zero.
                if (this.getCollision(this.toFixed(this.starX[i] + j * this.driftSpeed), this.toFixed(this.starY[i]), false) == 0) {
                    g.drawLine(this.starX[i] + j * this.driftSpeed, this.starY[i] - this.cameraY, this.starX[i] + j * this.driftSpeed + (this.driftSpeed * 1 - 1), this.starY[i] - this.cameraY);
                }
                ++j;
            }
            ++i;
        }
    }

    public void drawHud(Graphics g, boolean first) {
        --this.flashTimer;
        // flashTimer counts down each call, so setting it to 0 shows the flash for the next
        // flashDuration calls, and only while score is above 0.
        if (this.flashTimer >= (long)(-this.flashDuration) && this.flashTimer < 0L && this.score > 0) {
            g.drawImage(this.flashImage, this.screenWidth / 2, this.viewHeight / 2, 3);
        }
        if (first) {
            g.setColor(0);
            g.fillRect(0, this.viewHeight, this.screenWidth, this.screenHeight - this.viewHeight);
            g.drawImage(this.hudBackground, 0, this.viewHeight + 0, 20);
            int row = 122;
            int col = this.viewHeight + 32;
            // Anchor 20 is TOP | LEFT. cycleCount is capped at 9 so it stays a single digit image.
            int imgIndex = this.cycleCount > 9 ? 9 : this.cycleCount;
            g.drawImage(this.digitImages[imgIndex], row, col, 20);
        }
        if (this.lastScore != this.score || first) {
            int row = -9;
            int col = this.viewHeight + 55;
            row += this.digitImages[0].getWidth() + 3;
            int col2 = row + 14 * this.digitCount;
            int i = this.score;
            int j = this.highScores[0];
            int k = 0;
            while (k < this.digitCount) {
                int n = i % 10;
                int z = j % 10;
                // Digits are drawn right to left with anchor TOP | RIGHT, 14 pixels apart, and
                // only changed digits are redrawn. Once score beats highScores[0], the high score
                // field 123 pixels to the right shows the score instead.
                if (n != this.lastDigits[k] || first) {
                    g.drawImage(this.digitImages[n], col2, col, 24);
                    if (this.score > this.highScores[0] || first) {
                        if (this.score > this.highScores[0]) {
                            z = n;
                        }
                        g.drawImage(this.digitImages[z], col2 + 123, col + 0, 24);
                    }
                }
                this.lastDigits[k] = n;
                i /= 10;
                j /= 10;
                col2 -= 14;
                ++k;
            }
            this.lastScore = this.score;
        }
        // The progress bar is redrawn on every call, not only when the score changes.
        this.drawProgressBar(g, 56, this.viewHeight + 20 + 1, this.bonusTimer, this.colWidth);
    }

    public void onShow() {
    }

    public void resetState() {
        int slot2;
        this.bufferB = 0;
        this.hasLaser = false;
        this.bossActive = false;
        this.hasKey = false;
        this.level2 = 0;
        this.chargeReleased = false;
        this.bonusTimer = 0;
        this.chargeShotIndex = -1;
        this.partnerIndex = -1;
        this.chasing = false;
        this.engaged = false;
        this.dying = false;
        this.lunging = false;
        this.facingRight = true;
        int type = 0;
        while (type < 3) {
            int i = 0;
            while (i < 2) {
                this.ammo[type] = 0;
                this.hitCounts[type] = 0;
                // The inner loop overwrites the same entry, so every type ends with baseSpeeds[1].
                this.columnHeights[type] = this.baseSpeeds[i];
                ++i;
            }
            ++type;
        }
        int n = 0;
        while (n < 8) {
            this.freeShot(n);
            ++n;
        }
        slot2 = 0;
        while (slot2 < 3) {
            this.cooldowns2[slot2] = 0;
            ++slot2;
        }
        this.nextMissileSlot = 0;
    }

}
