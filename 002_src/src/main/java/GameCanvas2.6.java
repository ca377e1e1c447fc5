import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 implements Runnable {
    String message = "";
    private int lit_ScreenWidth = 240;
    public int frame;
    private boolean accel;
    private boolean fireHeld;
    private Image miscGfx;
    private String[][] foodNames;
    private String[] foodNames2;
    private int[] highScores = {174500, 168600, 159700, 117900, 100500, 98900, 92000, 80000, 76000, 75000};

    private int selectedIndex;

    public int visibleWidth = 240;
    public int lit_ScreenHeight = 240;
    public int m_y;
    public int m_zoomObj;
    int scrollSpeed;
    boolean freezeTime;
    short[] cat;
    short[] spriteSet;
    short[] entityInfo;
    short[] entityWidth;
    short[] hp;
    Image[] sprites;
    public short[][] frameSets;
    int[] posX;
    int[] posY;
    short[] velX;
    short[] velY;
    byte[] health;
    boolean[] damaged;
    short[] spawnDelay;
    byte[] animFrame;
    short[] entityN;
    final int entityCapacity;
    int[] counters;
    boolean dying;
    boolean autoFireEnabled;
    int autoFireCounter;
    boolean autoFire;
    boolean charging;
    boolean tapFire;
    int tickCount;
    int bonusValue;
    int weaponType;
    boolean hasOption;
    boolean hasSecondOption;
    int optionIndex;
    int secondOptionIndex;
    boolean shieldEnabled;
    int powerLevel;
    int chargeTime;
    final int chargeThreshold;
    final int chargeStep;
    final int maxCharge;
    int chargeEffect;
    int allyIndex;
    boolean allyAttached;
    boolean active;
    final int pathSetting;
    final int[] trailLength;
    int[][] trailX;
    int[][] trailY;
    int[][] trailDx;
    int[][] trailDy;
    final int trailStartOffset;
    final int trailSpeed;
    final int[] trailStartDy;
    int[] trailUsed;
    int[] trailStart;
    int[] trailLife;
    final int shotSetting;
    final int[] shotWidth;
    final int[] shotHeight;
    final int[][] arcStarts;
    final int[][] arcSpans;
    final int[] playerShotStart;
    final int[] playerShotEnd;
    final int[] attractorShotStart;
    final int[] attractorShotEnd;
    final int shotOffsetRight;
    final int shotOffsetLeft;
    int[] shotX;
    int[] shotY;
    int[] shotFrame;
    int[] shotKind;
    int[] shotOwner;
    boolean[] shotFlag;
    int[] shotPower;
    int nextShotOwner;
    int maxOptionShots;
    int maxShots;
    final int stepSetting;
    boolean pierceArmor;
    boolean playerDisabled;
    short[] sineTable;

    public void update() {
        int monXMotion = 0;
        // When the attached ally is on the player's right, shots and charge sprites start 16
        // pixels further right.
        if (powerLevel > 0 && allyAttached && posX[allyIndex] > posX[0]) {
            monXMotion += toFixed(16);
        }

        // Both calls clear autoFire and tapFire first, so each is a one-frame pulse and must run
        // before the firing checks below.
        updateAutoFire();
        updateCharge(monXMotion);

        tickCount++;

        if (chargeTime > 0) {
            spawnPowerUps();
        }

        // Slot 0 is the player, and firing happens only while its entity type is 1.
        if ((autoFire || tapFire) && !playerDisabled && !dying && entityN[0] == 1) {
            if (numSprites(33) < 3) {
                spawnSprite(posX[0] + monXMotion, posY[0], 33);
            }
            spawnPowerUps();
            if (!allyAttached) {
                switch (powerLevel) {
                    case 1:
                        if (numSprites(31) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 31);
                        }
                        break;
                    case 2:
                        if (numSprites(42) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 42);
                        }
                        if (numSprites(43) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 43);
                        }
                        break;
                    case 3:
                        if (numSprites(44) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 44);
                        }
                        if (numSprites(45) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 45);
                        }
                        if (numSprites(46) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 46);
                        }
                        if (numSprites(47) < 2) {
                            spawnSprite(posX[allyIndex], posY[allyIndex], 47);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (weaponType == 1 && powerLevel > 1) {
                    resetLanes();
                }

                if (weaponType == 2 && powerLevel > 1) {
                    fireLevelWeapons();
                }

                if (weaponType == 3 && powerLevel > 1) {
                    placeRouteMarkers();
                }
            }
        }

        updateShots();
        advancePaths();
    }

    public void spawnPowerUps() {
        if (shieldEnabled && numSprites(29) == 0 && numSprites(30) == 0 && tickCount > 0) {
            spawnSprite(posX[0], posY[0], 29);
            spawnSprite(posX[0], posY[0], 30);
        }
    }

    /**
     * Lanes are indexed with trailLength[powerLevel - 2], so powerLevel must be 2 or 3 here.
     */
    public void resetLanes() {
        for (int i = 0; i < 3; i++) {
            // A lane restarts only once trailStart has reached its length: its life ran out,
            // enemies ate it, or advancePaths found it off-screen.
            if (trailStart[i] >= trailLength[powerLevel - 2]) {
                trailStart[i] = 0;
                trailUsed[i] = 0;
                // This is the number of frames before the tail starts eating one segment per
                // frame.
                trailLife[i] = 56;
                for (int index = 0; index < trailLength[powerLevel - 2]; index++) {
                    trailX[i][index] = 0;
                    trailY[i][index] = 0;
                }
                // The head is the last index. It starts trailStartOffset from the player on the
                // ally's side and moves away from the player.
                if (posX[allyIndex] > posX[0]) {
                    trailX[i][trailLength[powerLevel - 2] - 1] = posX[0] + trailStartOffset;
                    trailDx[i][trailLength[powerLevel - 2] - 1] = trailSpeed;
                } else {
                    trailX[i][trailLength[powerLevel - 2] - 1] = posX[0] - trailStartOffset;
                    trailDx[i][trailLength[powerLevel - 2] - 1] = -trailSpeed;
                }
                trailY[i][trailLength[powerLevel - 2] - 1] = posY[0];
                trailDy[i][trailLength[powerLevel - 2] - 1] = trailStartDy[i];
            }
        }
    }

    public void fireLevelWeapons() {
        if (hasOption) {
            if (posX[allyIndex] > posX[0]) {
                if (numSprites(48) < maxOptionShots) {
                    spawnSprite(posX[optionIndex], posY[optionIndex], 48);
                }
            } else if (numSprites(56) < maxOptionShots) {
                spawnSprite(posX[optionIndex], posY[optionIndex], 56);
            }
        }
        if (hasSecondOption) {
            if (posX[allyIndex] > posX[0]) {
                if (numSprites(61) < maxOptionShots) {
                    spawnSprite(posX[secondOptionIndex], posY[secondOptionIndex], 61);
                }
            } else if (numSprites(60) < maxOptionShots) {
                spawnSprite(posX[secondOptionIndex], posY[secondOptionIndex], 60);
            }
        }
        if (powerLevel == 2) {
            if (posX[allyIndex] > posX[0]) {
                if (numSprites(28) < maxOptionShots) {
                    spawnSprite(posX[allyIndex], posY[allyIndex], 28);
                }
                if (numSprites(32) < maxOptionShots) {
                    spawnSprite(posX[allyIndex], posY[allyIndex], 32);
                }
            } else {
                if (numSprites(54) < maxOptionShots) {
                    spawnSprite(posX[allyIndex], posY[allyIndex], 54);
                }
                if (numSprites(55) < maxOptionShots) {
                    spawnSprite(posX[allyIndex], posY[allyIndex], 55);
                }
            }
        } else if (powerLevel == 3 && countShots() < maxShots) {
            int xOffset;
            if (posX[allyIndex] < posX[0]) {
                // On the left side the arc starts a full shot width left of the player.
                xOffset = -shotWidth[0] + shotOffsetLeft;
            } else {
                xOffset = shotOffsetRight;
            }
            // Shot coordinates are whole pixels, unlike entity positions.
            allocShot(-1, toPixel(posX[0]) + xOffset, toPixel(posY[0]) - shotHeight[0] / 2, 0, nextShotOwner, false);
            // This power is shared by the whole chain and is used up on hits. Owners cycle 0, 1,
            // 2, so at most three chains are tracked.
            shotPower[nextShotOwner] = 6;
            if (++nextShotOwner == 3) {
                nextShotOwner = 0;
            }
        }
    }

    public void advancePaths() {
        if (powerLevel > 1) {
            for (int i = 0; i < 3; i++) {
                // shift every lane one segment towards its head
                for (int index = 0; index < trailLength[powerLevel - 2] - 1; index++) {
                    trailX[i][index] = trailX[i][index + 1];
                    trailY[i][index] = trailY[i][index + 1];
                    trailDx[i][index] = trailDx[i][index + 1];
                    trailDy[i][index] = trailDy[i][index + 1];
                }

                // After the shift, index length-2 holds the old head, so the new head is the old
                // head plus its velocity. Lanes need a length of at least 2.
                trailX[i][trailLength[powerLevel - 2] - 1] = trailX[i][trailLength[powerLevel - 2] - 2];
                trailY[i][trailLength[powerLevel - 2] - 1] = trailY[i][trailLength[powerLevel - 2] - 2];
                trailX[i][trailLength[powerLevel - 2] - 1] += trailDx[i][trailLength[powerLevel - 2] - 2];
                trailY[i][trailLength[powerLevel - 2] - 1] += trailDy[i][trailLength[powerLevel - 2] - 2];
                // This is skipped on the first frame after a reset, when trailUsed is 0, so the
                // seeded direction is kept.
                if (trailUsed[i] > 0) {
                    int x = trailX[i][trailLength[powerLevel - 2] - 1];
                    int y = trailY[i][trailLength[powerLevel - 2] - 1];
                    int dx = trailDx[i][trailLength[powerLevel - 2] - 2];
                    int dy = trailDy[i][trailLength[powerLevel - 2] - 2];

                    // bounce off solid tiles
                    if (getCollision(x + dx, y + dy, false) == 1) {
                        // Purely horizontal movement reverses dx at once.
                        if (dy == 0) {
                            dx = -dx;
                        }
                        // If both mirrored diagonals are blocked, it is a corner and both
                        // components reverse. Otherwise one mirrored probe decides which component
                        // flips.
                        if (getCollision(x + dx, y - dy, false) == 1 && getCollision(x - dx, y + dy, false) == 1) {
                            dx = -dx;
                            dy = -dy;
                        } else if (dx == dy) {
                            if (getCollision(x + dx, y - dy, false) == 1) {
                                dx = -dx;
                            } else {
                                dy = -dy;
                            }
                        } else {
                            if (getCollision(x - dx, y + dy, false) == 1) {
                                dy = -dy;
                            } else {
                                dx = -dx;
                            }
                        }
                    }

                    // The bounce is stored on the head so the next shift carries it along.
                    trailDx[i][trailLength[powerLevel - 2] - 1] = dx;
                    trailDy[i][trailLength[powerLevel - 2] - 1] = dy;
                }
                if (!freezeTime) {
                    for (int index = 0; index < trailLength[powerLevel - 2]; index++) {
                        // Points are in pixels times 1000 and move left with the scroll unless
                        // time is frozen.
                        trailX[i][index] -= toFixed(scrollSpeed);
                    }
                }
                if (trailUsed[i] < trailLength[powerLevel - 2]) {
                    trailUsed[i]++;
                }

                // If no point from trailStart onward lies strictly inside the screen, the lane is
                // marked consumed so resetLanes can restart it.
                boolean blank = true;
                for (int index = trailStart[i]; index < trailLength[powerLevel - 2]; index++) {

                    if (trailX[i][index] > 0 && trailX[i][index] < toFixed(lit_ScreenWidth) && trailY[i][index] > 0 && trailY[i][index] < toFixed(240)) {
                        blank = false;
                    }
                }
                if (blank) {
                    trailStart[i] = trailLength[powerLevel - 2];
                }

                trailLife[i]--;
                if (trailLife[i] < 0) {

                    trailStart[i]++;
                }
            }
            checkPathHits();
        }
    }

    public void placeRouteMarkers() {
        // Each set is one marker plus nums-1 followers: 3 shots at level 2 and 6 at level 3.
        int nums = 6;
        if (powerLevel < 3) {
            nums = 3;
        }

        // Ids 34/57 and 58/59 are used when the ally is on the right; 62/63 and 64/65 replace them
        // when it is on the left.
        int markerN = 34;
        int bulletN = 57;
        if (posX[allyIndex] < posX[0]) {
            markerN = 62;
            bulletN = 63;
        }
        // A set respawns only after its marker and every follower are gone.
        if (numSprites(markerN) == 0 && numSprites(bulletN) == 0) {
            spawnSprite(posX[0], posY[0], markerN);
            for (int index = 1; index < nums; index++) {
                int num = spawnSprite(posX[0], posY[0], bulletN);
                // Delays of -1, -2 and so on make each follower wait one step longer than the
                // previous one.
                spawnDelay[num] = (short) -index;
            }
        }

        int marker2N = 58;
        int bullet2N = 59;
        if (posX[allyIndex] < posX[0]) {
            marker2N = 64;
            bullet2N = 65;
        }
        if (numSprites(marker2N) == 0 && numSprites(bullet2N) == 0) {
            spawnSprite(posX[0], posY[0], marker2N);
            for (int index = 1; index < nums; index++) {
                int num = spawnSprite(posX[0], posY[0], bullet2N);
                spawnDelay[num] = (short) -index;
            }
        }
    }

    public void checkPathHits() {
        for (int index = 0; index < 60; index++) {
            // Only categories 5 and 6 with health left and on screen are tested, across entity
            // slots 0 to 59.
            if ((cat[entityN[index]] == 5 || cat[entityN[index]] == 6) && health[index] > 0 && posX[index] > 0 && posX[index] < toFixed(visibleWidth)) {
                for (int index2 = 0; index2 < 3; index2++) {
                    if (trailStart[index2] < trailLength[powerLevel - 2]) {
                        // Only filled segments, the last trailUsed ones, are tested.
                        for (int segment = trailLength[powerLevel - 2] - trailUsed[index2]; segment < trailLength[powerLevel - 2]; segment += m_zoomObj == 3 && freezeTime ? 1 : 1) {
                            // This is re-checked because a hit below can push trailStart to the
                            // end partway through the loop.
                            if (trailStart[index2] < trailLength[powerLevel - 2]) {
                                int xMin = trailX[index2][segment];
                                int xMax = xMin;
                                // The box runs from the segment start to start plus velocity,
                                // swapped for negative steps.
                                if (trailDx[index2][segment] < 0) {
                                    xMin += trailDx[index2][segment];
                                } else {
                                    xMax += trailDx[index2][segment];
                                }
                                int yMin = trailY[index2][segment];
                                int yMax = yMin;
                                if (trailDy[index2][segment] < 0) {
                                    yMin += trailDy[index2][segment];
                                } else {
                                    yMax += trailDy[index2][segment];
                                }

                                // Sprite half-sizes are in pixels and are scaled by 1000 to match
                                // fixed positions.
                                if (rectsOverlap(xMin, yMin, xMax, yMax, posX[index] - sprites[frameSets[spriteSet[entityN[index]]][0]].getWidth() / 2 * 1000,
                                        posY[index] - sprites[frameSets[spriteSet[entityN[index]]][0]].getHeight() / 2 * 1000,
                                        posX[index] + sprites[frameSets[spriteSet[entityN[index]]][0]].getWidth() / 2 * 1000,
                                        posY[index] + sprites[frameSets[spriteSet[entityN[index]]][0]].getHeight() / 2 * 1000)) {
                                    // hp 1 entities lose health on every touching frame without
                                    // eating the lane. Others eat one segment per touch and take
                                    // damage only every third frame, and hp 127 never takes
                                    // damage.
                                    if (hp[entityN[index]] == 1) {
                                        health[index]--;
                                    } else {
                                        trailStart[index2]++;
                                        if (frame % 3 == 0 && hp[entityN[index]] != 127) {
                                            health[index]--;
                                            damaged[index] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawPaths(Graphics g) {
        for (int index2 = 0; index2 < 3; index2++) {
            // The first segment not yet eaten by the tail.
            int index = trailLength[powerLevel - 2] - trailUsed[index2] + trailStart[index2];
            while (index < trailLength[powerLevel - 2]) {
                int length;
                // merge following segments that continue in the same line
                for (length = 1; index + length < trailLength[powerLevel - 2] - 1
                        && trailX[index2][index] + trailDx[index2][index] * (length + 1) == trailX[index2][index + length] + trailDx[index2][index + length]
                        && trailY[index2][index] + trailDy[index2][index] * (length + 1) == trailY[index2][index + length] + trailDy[index2][index + length]; length++) {
                }
                // A white centre line is drawn with a blue line one pixel above and one below, all
                // shifted up by m_y.
                g.setColor(255, 255, 255);

                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) - m_y, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) - m_y);
                g.setColor(99, 99, 255);
                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) - 1 - m_y, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) - 1 - m_y);
                g.drawLine(toPixel(trailX[index2][index]), toPixel(trailY[index2][index]) + 1 - m_y, toPixel(trailX[index2][index] + trailDx[index2][index] * length), toPixel(trailY[index2][index] + trailDy[index2][index] * length) + 1 - m_y);
                index += length;
            }
        }
    }

    public void drawPathsAndShots(Graphics g) {
        if (powerLevel > 1) {
            drawPaths(g);
            drawShots(g);
        }
    }

    public int allocShot(int splitPoint, int x, int y, int shotType, int friendlyNum, boolean flipped) {
        int num = -1;
        // This is an eight-slot pool in which shotKind -1 marks a free slot. When every slot is
        // taken the loop ends with num at 8 and nothing is written.
        while (++num < 8) {
            if (shotKind[num] != -1) {
                continue;
            }

            shotX[num] = x;
            shotY[num] = y;
            shotKind[num] = shotType;
            shotOwner[num] = friendlyNum;
            shotFlag[num] = flipped;

            // Type 0 starts at -1 so that its first advanceShotFrame makes it 0.
            if (shotType == 0) {
                shotFrame[num] = -1;
            } else {
                // Slots below the parent were already passed by updateShots this frame, so they
                // start at 0. Slots above it still go from -1 to 0 later this frame, so both
                // children reach frame 1 together next frame.
                if (num < splitPoint) {
                    shotFrame[num] = 0;
                } else {
                    shotFrame[num] = -1;
                }
            }
            break;
        }
        return num;
    }

    public void freeShot(int index) {
        shotKind[index] = -1;
    }

    public int countShots() {
        int count = 0;
        for (int index = 0; index < 8; index++) {
            if (shotKind[index] != -1) {
                count++;
            }
        }
        return count;
    }

    public void removeShotsOwnedBy(int owner) {
        for (int i = 0; i < 8; i++) {
            if (shotOwner[i] == owner) {
                freeShot(i);
            }
        }
    }

    public void updateShots() {
        for (int index = 0; index < 8; index++) {
            // Each step can free this slot or its whole chain, so the slot is re-checked before
            // the next step.
            if (shotKind[index] != -1) {
                moveShot(index);
            }
            if (shotKind[index] != -1) {
                int x1 = shotX[index];
                int y1 = shotY[index] + shotHeight[shotKind[index]] / 2;
                // Solid ground at the shot's vertical midpoint removes the whole chain.
                if (getCollision(toFixed(x1), toFixed(y1), false) == 1) {
                    removeShotsOwnedBy(shotOwner[index]);
                }

            }
            if (shotKind[index] != -1) {
                advanceShotFrame(index);
            }
        }
    }

    public void moveShot(int index) {
        int y1 = toFixed(shotY[index]);
        int y2 = toFixed(shotY[index] + shotHeight[shotKind[index]]);
        int x1 = toFixed(shotX[index]);
        int x2 = x1;
        // Before the first advance the hitbox is a vertical line at x. After that, the tables give
        // this frame's span as a percentage of the shot width.
        if (shotFrame[index] >= 0) {
            int dx;
            int dy;
            if (shotKind[index] == 0) {
                dx = playerShotStart[shotFrame[index]];
                dy = playerShotEnd[shotFrame[index]];
            } else {
                dx = attractorShotStart[shotFrame[index]];
                dy = attractorShotEnd[shotFrame[index]];
            }
            x1 += toFixed(scaledOffset(shotWidth[shotKind[index]], dx));
            x2 += toFixed(scaledOffset(shotWidth[shotKind[index]], dy));
        }

        for (int index2 = 0; index2 < 60; index2++) {
            if ((cat[entityN[index2]] == 5 || cat[entityN[index2]] == 6) && health[index2] > 0
                    && rectsOverlap(x1, y1, x2, y2, posX[index2] - halfWidth(index2), posY[index2] - halfHeight(index2), posX[index2] + halfWidth(index2), posY[index2] + halfHeight(index2))) {
                // Entities 272, 283 and 300 stop the chain outright unless pierceArmor is set.
                if (!pierceArmor && (entityN[index2] == 272 || entityN[index2] == 283 || entityN[index2] == 300)) {
                    shotPower[shotOwner[index]] = 0;
                } else if (health[index2] < 127) {
                    shotPower[shotOwner[index]] -= takeHealth(index2, shotPower[shotOwner[index]]);
                } else {
                    shotPower[shotOwner[index]] = 0;
                }
                if (shotPower[shotOwner[index]] <= 0) {
                    removeShotsOwnedBy(shotOwner[index]);
                    // This slot was just freed, so no further entities are tested.
                    break;
                }
            }
        }

        // clear destroyable tiles covered by the shot
        for (int px = x1; px < x2; px += toFixed(16)) {
            // Tiles are probed every 16 pixels, and nothing is cleared while x1 equals x2.
            for (int py = y1; py < y2; py += toFixed(16)) {
                if (getCollision(px, py, true) == 59) {
                    setTile(px, py, (short) 0);
                }
            }
        }

    }

    public void advanceShotFrame(int index) {
        int dir = 1;
        // Shots travel toward the side the ally is on.
        if (posX[allyIndex] < posX[0]) {
            dir = -1;
        }

        shotFrame[index]++;
        switch (shotKind[index]) {
            case 0:
                // For its first four frames a type 0 shot moves with the player; velX and velY are
                // fixed-point, hence toPixel.
                if (shotFrame[index] < 4) {
                    shotX[index] += toPixel(velX[0]);
                    shotY[index] += toPixel(velY[0]);

                }

                if (shotFrame[index] == 4) {
                    int offset;
                    if (dir == -1) {
                        offset = -shotWidth[1];
                    } else {
                        offset = shotWidth[0];
                    }
                    // At frame 4 a type 1 shot starts beside it as part of the same chain.
                    allocShot(index, shotX[index] + offset, toPixel(posY[0]) - shotHeight[1] / 2, 1, shotOwner[index], true);
                }

                // Each kind lives as many frames as its arc table has entries.
                if (shotFrame[index] == arcStarts[0].length) {
                    freeShot(index);
                }
                break;
            case 1:
                // At frame 2 each type 1 shot spawns the next one a shot width further on,
                // alternating shotFlag, while it is still on screen.
                if (shotFrame[index] == 2 && ((shotX[index] < lit_ScreenWidth && dir == 1) || (shotX[index] > 0 && dir == -1))) {
                    allocShot(index, shotX[index] + shotWidth[1] * dir, shotY[index], 1, shotOwner[index], !shotFlag[index]);
                }

                if (shotFrame[index] == arcStarts[1].length) {
                    freeShot(index);
                }
                break;
            default:
                break;
        }
    }

    public void drawShots(Graphics g) {
        for (int index = 0; index < 8; index++) {
            if (shotKind[index] != -1) {
                drawShot(g, index);
            }
        }
    }

    public void drawShot(Graphics g, int shotNo) {
        int arcFrame = shotFrame[shotNo];
        // Facing left reads the arc tables backward to mirror the animation.
        if (posX[allyIndex] < posX[0]) {
            arcFrame = arcStarts[shotKind[shotNo]].length - arcFrame - 1;
        }

        int x = shotX[shotNo];
        int y = shotY[shotNo];
        int w = shotWidth[shotKind[shotNo]];
        int h = shotHeight[shotKind[shotNo]];
        int st = arcStarts[shotKind[shotNo]][arcFrame];
        int ar = arcSpans[shotKind[shotNo]][arcFrame];
        //outer radius
        if (shotFlag[shotNo]) {
            g.setColor(0, 148, 148);
        } else {
            g.setColor(239, 0, 0);
        }
        // Drawing at x±2, x±1 and x layers the colours into a thick arc.
        g.drawArc(x - 2, y - m_y, w, h, st, ar);
        g.drawArc(x + 2, y - m_y, w, h, st, ar);
        //middle radius
        if (shotFlag[shotNo]) {
            g.setColor(107, 189, 255);
        } else {
            g.setColor(239, 156, 156);
        }
        g.drawArc(x - 1, y - m_y, w, h, st, ar);
        g.drawArc(x + 1, y - m_y, w, h, st, ar);
        //inner radius
        g.setColor(255, 255, 255);
        g.drawArc(x, y - m_y, w, h, st, ar);
    }

    public void updateAutoFire() {
        autoFire = false;
        // Auto fire triggers every fourth frame, and only while fire is not held, because holding
        // charges instead. The counter keeps running while auto fire is disabled, so the first
        // shot after enabling can come at once.
        if (++autoFireCounter >= 4 && autoFireEnabled && !fireHeld) {
            autoFire = true;
            autoFireCounter = 0;
        }
    }

    public void updateCharge(int mxmotion) {
        tapFire = false;
        if (fireHeld) {
            if (chargeTime < maxCharge) {
                // The charge grows 4 per frame and can overshoot maxCharge by up to 3.
                chargeTime += 4;
            }
            // The glow appears at half the threshold; -1 means there is no glow.
            if (chargeEffect == -1 && chargeTime > chargeThreshold / 2) {
                chargeEffect = addEffect(posX[0] + mxmotion, posY[0], 0, 0, 2, 0);
            }
            charging = true;
        } else {
            if (charging) {
                // A short press fires once, unless auto fire is already firing.
                if (chargeTime < chargeThreshold) {
                    if (!autoFireEnabled) {
                        tapFire = true;
                    }
                } else {
                    // Each chargeStep past the threshold selects the next sprite from 23 upward.
                    // For example, threshold 40, step 20 and charge 84 give level 2, sprite 25.
                    int level = (chargeTime - chargeThreshold) / chargeStep;
                    spawnSprite(posX[0] + mxmotion, posY[0], 23 + level);
                }
                charging = false;
                chargeTime = 0;
                if (chargeEffect != -1) {
                    removeEffect(chargeEffect);
                    chargeEffect = -1;
                }
            }
        }
    }

    public void activateBonusWeapon() {
        // The first call adds the option and the second adds the second option; later calls do
        // nothing.
        if (hasOption) {
            if (!hasSecondOption) {
                secondOptionIndex = spawnSprite(posX[0], posY[0], 41);
                hasSecondOption = true;
            }
        } else {
            optionIndex = spawnSprite(posX[0], posY[0], 9);
            hasOption = true;
        }
    }

    public void upgradeLevel() {
        if (powerLevel < 3) {
            powerLevel++;
            // Level 1 creates the ally 32 pixels beyond the left edge at mid height.
            if (powerLevel == 1) {
                allyIndex = spawnSprite(-toFixed(32), toFixed(lit_ScreenHeight / 2), 7);
            } else {
                int xOffset;
                // Later levels change the ally's entity type and shift it by the width difference,
                // negated when the ally is on the left.
                if (powerLevel == 2) {
                    entityN[allyIndex] = 6;
                    xOffset = entityWidth[6] - entityWidth[7];
                } else {
                    entityN[allyIndex] = 4;
                    xOffset = entityWidth[4] - entityWidth[6];
                }
                if (posX[allyIndex] < posX[0]) {
                    xOffset = -xOffset;
                }
                posX[allyIndex] += toFixed(xOffset);
                animFrame[allyIndex] = 0;

            }
        }
    }

    public void loadSineTable() {
        // sin reads entries 0 to 90, so this file must supply at least 91 values.
        sineTable = loadShortArray("4.dat");
    }

    // fixed-point values use a scale of 1000; rounds to the nearest whole unit
    public int toPixel(int x) {
        // Rounds half away from zero: 1500 gives 2, -1500 gives -2, 1499 gives 1.
        int a = 0;
        if (x % 1000 <= -500) {
            a = -1;
        } else if (x % 1000 >= 500) {
            a = 1;

        }
        return x / 1000 + a;
    }

    public int toFixed(int x) {
        return x * 1000;
    }

    /**
     * The result is offset percent of x, rounded. Width 40 at offset 25 gives 40*250 = 10000 in
     * fixed units, which is 10 pixels.
     */
    public int scaledOffset(int x, int offset) {
        return toPixel(x * (offset * 10));
    }

    /**
     * a*b must fit in an int before the division.
     */
    public static int multiplyFixed(int a, int b) {
        return a * b / 1000;
    }

    /**
     * A b of 0 throws ArithmeticException, and a above about 2.1 million overflows.
     */
    public static int divideFixed(int a, int b) {
        return a * 1000 / b;
    }

    // angle in thousandths of a degree
    public int sin(int angle) {
        // Only whole degrees are used. The table must hold indices 0 through 90, because exactly
        // 90 and 270 degrees read entry 90.
        int degrees = Math.abs(angle) / 1000 % 360;
        if (degrees >= 0 && degrees < 90) {
            return sineTable[degrees];
        } else if (degrees >= 90 && degrees < 180) {
            degrees -= 90;
            return sineTable[90 - degrees];
        } else if (degrees >= 180 && degrees < 270) {
            degrees -= 180;
            return -sineTable[degrees];
        } else {
            degrees -= 270;
            return -sineTable[90 - degrees];
        }
    }

    public int cos(int angle) {
        // 90000 is 90 degrees in thousandths.
        return sin(angle + 90000);
    }

    public int atanDegrees(int angle) {
        if (angle < 0) {
            angle = -angle;

        }
        if (angle < 1000) {
            return angle * 1000 / (1000 + 280 * (angle * angle) / 1000000) * 57296 / 1000;
        } else {
            // At or above 1 it takes the complement from 90 degrees. For example, 1000 gives 90000
            // - 781*57 = 45483. angle*angle overflows int once the ratio passes 46340.
            return 90000 - angle * 1000 / (angle * angle / 1000 + 280) * 57;
        }
    }

    public int angleBetween(int x_offset, int y_offset) {
        // Screen y grows downward, so negating it makes 90000 point up. For example, (10, -10)
        // returns 44517.
        y_offset = -y_offset;
        if (x_offset == 0) {
            if (y_offset < 0) {
                return 270000;
            } else {
                return 90000;
            }
        }
        if (y_offset == 0) {
            if (x_offset < 0) {
                return 180000;
            } else {
                return 0;
            }
        }
        // The ratio is x over y, so the result is measured from the vertical axis and is converted
        // to an angle from +x below. The zero cases above keep divideFixed from dividing by zero.
        int angle = atanDegrees(divideFixed(x_offset, y_offset));
        if (x_offset > 0) {
            if (y_offset > 0) {
                return 90000 - angle;
            } else {
                return 270000 + angle;
            }
        } else {
            if (y_offset > 0) {
                return 90000 + angle;
            } else {
                return 270000 - angle;
            }
        }
    }

}
