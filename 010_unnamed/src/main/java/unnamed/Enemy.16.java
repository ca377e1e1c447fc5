package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file is one part of the Enemy class, whose other members sit in other parts.
// This part holds the playfield, HUD and sprite drawing code.
// Used here, declared in other parts:
//   private static int getTopMargin()
//   private static int getBottomMargin()
//   private static int countActions()
//   private static void drawBackdrop(Graphics graphics)
//   public int getX()
//   public void setX(int x)
//   public int getY()
//   public void setY(int y)
//   public int getWidth()
//   public int getHeight()
//   public int getFrameWidth()
//   public int currentSignedByte()
//   public void advanceScript()
//   public void drawEntity(Graphics graphics, int x, int y)
public final class Enemy implements Runnable {
    public volatile boolean active;
    private static final Integer firstBoxedValue;
    private static final Integer secondBoxedValue;
    private static final Integer thirdBoxedValue;
    private static final Integer fourthBoxedValue;
    private static final Integer fifthBoxedValue;
    private static final Integer sixthBoxedValue;
    public static final byte[] animSteps;
    public static final byte[] animLengths;
    public static final int[] difficultyMultipliers;
    public static final byte[] trailFrames;
    public static final int[][] animationSets;
    public static final byte[][] actorSizes;
    public static final int[] frameOffsets;
    public static final int[] playerFrames;
    public static final int[] frameIndices;
    public static final byte[] actorWidths;
    public static final byte[] actorHeights;
    public static final int[] colorTable;
    public static final byte[] actorFlags;
    public static final int[] pointValues;
    public static final int[] frameTimes;
    public static final byte[] bonusFrames;
    private static int mapWidth;
    private static int mapHeight;
    private static int layerCount;
    private static int maxLayers;
    private static int maxHealth;
    private static int lowHealth;
    private static int activeCount;
    private static int hudThreshold;
    private static int visibleRows;
    private static char[] digitBuffer;
    private static short lastKey;
    /**
     * Background tile map with layers stored back to back. Only the low byte of each entry is
     * used.
     */
    private static short[] pendingCodes;
    private static Image backgroundImage;
    private static short[] entityX;
    private static Enemy[] actors;
    private static Enemy[] activeSprites;
    private static Enemy[] buttons;
    private static Enemy[] actors2;
    private static byte[] actorTypes;
    private static int health;
    private static int barX2;
    private static boolean bonusActive;
    private static int barX;
    private static int bottomRow;
    private static int ammo;
    private static int viewOffsetY;
    private static int itemIconX;
    private static int lastTick;
    private static int goDisplayTicks;
    private static int barY;
    private static int viewOffsetX;
    /**
     * Per sheet, 6 shorts per sprite part, indexed together with spriteImages, anchorX and
     * anchorY.
     */
    public static short[][] frameData;
    public static Image[] spriteImages;
    public static byte labelStyle;
    public static byte[] anchorX;
    public static byte[] anchorY;
    public static Enemy player;
    public static Enemy[] enemies;
    public static boolean showPlayfield;
    public static int baseX;
    public static int comboSlots;
    public static int score;
    public static int attackAmmo;
    public static int gameState;
    public static int bossIndex;
    public static int attackType;
    public static int comboCount;
    public static int visibleColumns;
    public static int bonusActorIndex;
    private int sheetIndex;
    public int[] animParams;
    public boolean facingLeft;
    public boolean flipY;
    public int[] velocity;
    public boolean visible;
    public int frameIndex;
    public byte[] animFrames;
    public int posX;
    public int posX2;
    public boolean hidden;
    public int kind;
    public int ageTicks;
    public int partsPerFrame;
    public int beamMode;

    public static void paint(Graphics graphics) {
        try {
            int imageOffsetX;
            int imageOffsetY;
            if (!bonusActive) {
                // Graphics.translate adds to the current translation. Negating it here returns the
                // origin to the screen corner. In bonus mode the view offset is added on top of
                // whatever translation is already in place.
                imageOffsetX = -graphics.getTranslateX();
                imageOffsetY = -graphics.getTranslateY();
            } else {
                imageOffsetX = viewOffsetX;
                imageOffsetY = viewOffsetY;
            }
            graphics.translate(imageOffsetX, imageOffsetY);
            switch (gameState) {
                case 0:
                case 4:
                case 5:
                    if (!showPlayfield) {
                        return;
                    }
                    break;
                case 2: {
                    drawBackdrop(graphics);
                    int elapsed = GameCanvas.timers[6];
                    // The box covers 4/5 of the screen, centred. The shift binds after the minus,
                    // so on a 240 px width the box is 192 wide at x 24. The shadow is filled 2 px
                    // down-right before the box, so the box covers all but its edge.
                    int boxWidth = GameCanvas.screenWidth / 5 * 4;
                    int boxHeight = GameCanvas.screenHeight / 5 * 4;
                    int boxX = GameCanvas.screenWidth - boxWidth >> 1;
                    int boxY = GameCanvas.screenHeight - boxHeight >> 1;
                    int rowHeight = boxHeight / 5;
                    int numTimeSegments = 1;
                    int iconY = boxY + rowHeight + rowHeight / 2;
                    int valueX = boxX + boxWidth - boxWidth / 2;
                    graphics.setColor(2236962);
                    graphics.fillRect(boxX + 2, boxY + 2, boxWidth, boxHeight);
                    graphics.setColor(5596757);
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                    int iconX = boxX + 5 + (boxWidth >> 2);
                    graphics.setColor(2245666);
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    int valueY = boxY + rowHeight;
                    graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                    // Runs once while bonusActorIndex stays negative. The last enemies slot is
                    // deactivated before spawnActor and configured after it, while the rows below
                    // draw enemies[bonusActorIndex].
                    if (bonusActorIndex < 0 && countActions() > 0) {
                        enemies[enemies.length - 1].active = false;
                        bonusActorIndex = spawnActor(0, 17, 0, 0);
                        enemies[enemies.length - 1].setFrame(0, bonusFrames, bonusFrames.length, false);
                        enemies[enemies.length - 1].active = true;
                    }
                    if (bossIndex < 0) {
                        buttons[0].active = false;
                        bossIndex = spawnSprite(27, 0, 0, 0);
                    }
                    // Rows appear on the timers[6] clock, with each value shown 500 ms after its
                    // icon. numTimeSegments pushes later rows back 1000 ms for each earlier row.
                    // With the bonus row present, the base row starts at >2000 and the total at
                    // >3000. Without it, they start at >1000 and >2000.
                    if (elapsed > 0) {
                        player.frameIndex = playerFrames[0];
                        player.setX(iconX);
                        player.setY(iconY);
                        player.drawWorld(graphics);
                        if (elapsed > 500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(score, 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        player.advanceScript();
                        iconY += rowHeight;
                    }
                    if (bonusActorIndex > -1 && elapsed > 1000) {
                        enemies[bonusActorIndex].drawEntity(graphics, iconX, iconY);
                        if (elapsed > 1500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(comboCount * difficultyMultipliers[GameCanvas.difficulty], 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        enemies[bonusActorIndex].advanceScript();
                        iconY += rowHeight;
                        numTimeSegments++;
                    }
                    if (elapsed > 1000 * numTimeSegments) {
                        if (bossIndex != -1) {
                            buttons[bossIndex].drawEntity(graphics, iconX, iconY);
                            buttons[bossIndex].advanceScript();
                        }
                        if (elapsed > 1000 * numTimeSegments + 500) {
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(baseX * 500, 6), valueX, valueY);
                            valueY += rowHeight;
                        }
                        numTimeSegments++;
                    }
                    if (elapsed > 1000 * numTimeSegments) {
                        GameCanvas.drawText(graphics, GameCanvas.getString(11), iconX - (GameCanvas.textWidth(GameCanvas.getString(11)) >> 1), valueY);
                        if (elapsed > 1000 * numTimeSegments + 500) {
                            // The total must match the sum of the three rows above: score +
                            // baseX*500 + comboCount * multiplier.
                            GameCanvas.drawText(graphics, GameCanvas.zeroPad(score + baseX * 500 + comboCount * difficultyMultipliers[GameCanvas.difficulty], 6), valueX, valueY);
                            // Blinks string 10 on for the first half of every wall-clock second.
                            if (System.currentTimeMillis() % 1000 < 500) {
                                GameCanvas.drawText(graphics, GameCanvas.getString(10), (GameCanvas.screenWidth - GameCanvas.textWidth(GameCanvas.getString(10))) / 2, boxY + boxHeight);
                            }
                        }
                    }
                    return;
                }
                case 9:
                    break;
                default:
                    return;
            }
            drawBackdrop(graphics);
        } catch (Throwable e) {
            return;
        }
        // Tile layers of the background map
        try {
            for (int layer = 0; layer < maxLayers; layer++) {
                if (layer < layerCount) {
                    graphics.setClip(0, getTopMargin(), GameCanvas.screenWidth, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
                    // Layers are stored back to back in pendingCodes, each mapWidth * mapHeight
                    // entries long.
                    int layerOffset = layer * mapWidth * mapHeight;
                    // Tiles are 16 px. For example, viewY 40 gives firstRow 2 and rowShift 8, so
                    // the first row is drawn at y = -8. A negative firstRow starts the loop at the
                    // row that maps to map row 0.
                    int firstRow = GameCanvas.viewY / 16;
                    int rowShift = GameCanvas.viewY % 16;
                    int row = 0;
                    if (firstRow < 0) {
                        row = -firstRow;
                    }
                    int endRow = visibleRows;
                    if (firstRow + endRow > mapHeight) {
                        endRow = mapHeight - firstRow;
                    }
                    int mapIdx = (firstRow + row) * mapWidth + layerOffset;
                    int pixelY = row * 16 - rowShift;
                    for (; row < endRow; row++) {
                        // The horizontal scroll is taken from GameCanvas.scoreCounter. Columns are
                        // clamped to the map the same way rows are.
                        int firstColumn = GameCanvas.scoreCounter / 16;
                        int columnShift = GameCanvas.scoreCounter % 16;
                        int column = 0;
                        if (firstColumn < 0) {
                            column = -firstColumn;
                        }
                        int endColumn = visibleColumns;
                        if (firstColumn + endColumn > mapWidth) {
                            endColumn = mapWidth - firstColumn;
                        }
                        int pixelX = column * 16 - columnShift;
                        for (; column < endColumn; column++) {
                            // Only the low 8 bits are the tile number, and 0 means an empty cell.
                            // Tile n is the 16x16 cell at y = (n - 1) * 16 in a single-column
                            // strip. Anchor 20 is TOP | LEFT.
                            int tileNum = pendingCodes[mapIdx + (firstColumn + column)] & 0xff;
                            if (tileNum != 0) {
                                GameCanvas.drawClippedImage(graphics, backgroundImage, 0, (tileNum - 1) * 16, 16, 16, pixelX, pixelY, 20);
                            }
                            pixelX += 16;
                        }
                        mapIdx += mapWidth;
                        pixelY += 16;
                    }
                }
            }
        } catch (Throwable e) {
        }
        try {
            for (int i13 = 0; i13 < activeCount; i13++) {
                Enemy e0 = actors2[i13];
                if (e0.active) {
                    e0.frameIndex = 0;
                    e0.drawWorld(graphics);
                }
            }
            // Counting down draws lower-indexed enemies last, so they appear on top.
            int i14 = 25;
            while (i14 != 0) {
                i14--;
                Enemy e3 = enemies[i14];
                if (e3.active && !e3.hidden) {
                    e3.posX2 = e3.posX2;
                    e3.posX = e3.posX;
                    e3.drawWorld(graphics);
                }
            }
            // While tickCount is below hudThreshold the player is drawn only on odd ticks, which
            // makes it flicker.
            if (hudThreshold <= GameCanvas.tickCount || GameCanvas.tickCount % 2 != 0) {
                player.drawWorld(graphics);
            }
            int i15 = 10;
            while (i15 != 0) {
                i15--;
                Enemy e5 = actors[i15];
                if (e5.active) {
                    // A hidden actor is still drawn this one frame, then deactivated with visible
                    // reset for reuse.
                    if (!e5.visible) {
                        e5.active = false;
                        e5.visible = true;
                    }
                    int[] trailColors;
                    switch (e5.kind) {
                        case 5: {
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            // Bits 0-2 of ageTicks switch the red, green and blue channels on or
                            // off, each at levels 255, 224 and 192. For example, ageTicks 5
                            // (binary 101) gives 0xFF00FF, 0xE000E0 and 0xC000C0.
                            int shade3 = e5.ageTicks & 1;
                            trailColors = new int[3];
                            int shade2 = (e5.ageTicks & 2) >> 1;
                            int shade1 = (e5.ageTicks & 4) >> 2;
                            trailColors[0] = (255 * shade3 << 16) + (255 * shade2 << 8) + 255 * shade1;
                            trailColors[1] = (224 * shade3 << 16) + (224 * shade2 << 8) + 224 * shade1;
                            trailColors[2] = (192 * shade3 << 16) + (192 * shade2 << 8) + 192 * shade1;
                            break;
                        }
                        case 18: {
                            e5.frameIndex = trailFrames[e5.ageTicks % trailFrames.length];
                            int yOffset = GameCanvas.fixedToInt(e5.velocity[1]);
                            e5.drawEntity(graphics, e5.getX() + 3, e5.getY() + yOffset);
                            e5.frameIndex = -1;
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            int[] z = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                            trailColors = new int[5];
                            int len = e5.ageTicks % z.length;
                            // Fills five shades walking backward through the 12-entry table with
                            // wrap-around. For example, ageTicks 13 gives start 1 and picks z[1],
                            // z[0], z[11], z[10], z[9].
                            for (int ii2 = 0; ii2 < trailColors.length; ii2++) {
                                trailColors[ii2] = z[len];
                                if (--len < 0) {
                                    len += z.length;
                                }
                            }
                            break;
                        }
                        case 23: {
                            e5.drawEntity(graphics, e5.getX(), e5.getY());
                            int[] z2 = new int[]{16777215, 16316671, 15790335, 15790328, 15263992, 15263984, 14737648, 14737640, 14211296, 13684960, 13684952, 13684944};
                            trailColors = new int[5];
                            int len2 = e5.ageTicks % z2.length;
                            for (int ii3 = 0; ii3 < trailColors.length; ii3++) {
                                trailColors[ii3] = z2[len2];
                                if (--len2 < 0) {
                                    len2 += z2.length;
                                }
                            }
                            break;
                        }
                        // Other kinds are drawn with no beam. A failure here skips only this
                        // actor.
                        default:
                            try {
                                e5.drawEntity(graphics, e5.getX(), e5.getY());
                                continue;
                            } catch (Throwable e) {
                                continue;
                            }
                    }
                    // Beam drawn in alternating segments, shaded with the trail colours
                    int step = 1;
                    int startX = e5.getX();
                    int startY = e5.getY();
                    int beamWidth = GameCanvas.fixedToInt(e5.velocity[0]);
                    int beamHeight = GameCanvas.fixedToInt(e5.velocity[1]);
                    int colorIndex = 0;
                    int sign = 1;
                    int stepX;
                    int stepY;
                    // animParams[1] is the segment count and must be nonzero for beamMode 0 and 1.
                    // A zero divisor throws, and the outer catch then skips the rest of the frame,
                    // including the HUD. Mode 0 splits the height into vertical steps and mode 1
                    // splits the width into horizontal steps. Any other mode centres the full
                    // width and moves one pixel per step.
                    if (e5.beamMode != 0) {
                        if (e5.beamMode != 1) {
                            stepX = 1;
                            stepY = 0;
                            startX -= GameCanvas.fixedToInt(e5.velocity[0]) >> 1;
                        } else {
                            stepY = 0;
                            stepX = beamWidth / e5.animParams[1];
                            startX -= stepX >> 1;
                            beamWidth = stepX;
                        }
                    } else {
                        beamHeight /= e5.animParams[1];
                        startY -= beamHeight >> 1;
                        stepX = 0;
                        stepY = beamHeight;
                    }
                    int segment = 0;
                    int endY = startY + beamHeight;
                    int endX = startX + beamWidth;
                    while (segment < e5.animParams[1]) {
                        int left;
                        int right;
                        if (startX <= endX) {
                            left = startX;
                            right = endX;
                        } else {
                            right = startX;
                            left = endX;
                        }
                        int clipX = left;
                        int bottom;
                        int top;
                        if (startY > endY) {
                            bottom = startY;
                            top = endY;
                        } else {
                            bottom = endY;
                            top = startY;
                        }
                        graphics.setColor(trailColors[colorIndex]);
                        if (e5.beamMode == 2) {
                            if (clipX < 0) {
                                clipX = 0;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            graphics.setClip(clipX, top, right + (bottom - top), bottom);
                            graphics.drawLine(startX, startY, endX, endY);
                        } else {
                            graphics.setClip(clipX, top, right, bottom);
                            graphics.fillRect(clipX, top, right - clipX, bottom - top);
                        }
                        startY += step * stepY;
                        // Step runs 1, -2, 3, -4, ..., so segments land at offsets 0, +1, -1, +2,
                        // -2, ... in units of stepX/stepY, spreading out to alternate sides of the
                        // start.
                        int nextStep = step + sign;
                        endX += step * stepX;
                        endY += step * stepY;
                        startX += step * stepX;
                        // The colour advances only after segments drawn while sign is 1, so each
                        // +k/-k pair shares a colour and the shades fade outward, holding at the
                        // last entry. With five colours: offset 0 gets [0], offsets ±1 get [1],
                        // offsets ±2 get [2].
                        if (sign == 1 && colorIndex < trailColors.length - 1) {
                            colorIndex++;
                        }
                        step = -nextStep;
                        segment++;
                        sign = -sign;
                    }
                }
            }
            int i16 = 20;
            while (i16 != 0) {
                i16--;
                Enemy k = activeSprites[i16];
                if (k.active) {
                    k.drawWorld(graphics);
                }
            }
            int i17 = 4;
            while (i17 != 0) {
                i17--;
                Enemy l = buttons[i17];
                if (l.active) {
                    l.drawWorld(graphics);
                }
            }
            int letterboxHeight = 40;
            if (0 != 0) {
                if (GameCanvas.screenWidth <= GameCanvas.screenHeight) {}
                letterboxHeight = 0;
            }
            if (letterboxHeight != 0) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, 40);
                graphics.fillRect(0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // The HUD is drawn in screen coordinates. The translation is saved here and restored
            // before the message text at the end.
            int go = graphics.getTranslateX();
            int gt = graphics.getTranslateY();
            graphics.translate(-go, -gt);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The go image shows from tick 21 up to goDisplayTicks + 19, hidden on every fourth
            // tick so it blinks.
            if (GameCanvas.tickCount > 20 && GameCanvas.tickCount < goDisplayTicks + 20 && GameCanvas.tickCount % 4 < 3) {
                graphics.drawImage(GameCanvas.goImage, GameCanvas.screenWidth - GameCanvas.goImage.getWidth() - 10, bottomRow + GameCanvas.hud.currentSignedByte() + 10, 20);
            }
            graphics.setColor(14540253);
            // Bevelled 71x10 frame: light corner pixels, a light top and left edge, and a dark
            // bottom and right edge.
            graphics.drawLine(barX + 1, barY, barX + 1, barY);
            graphics.drawLine(barX, barY + 1, barX, barY + 1);
            graphics.setColor(12303291);
            graphics.drawLine(barX + 2, barY, barX + 71 - 3, barY);
            graphics.drawLine(barX, barY + 2, barX, barY + 10 - 2);
            graphics.setColor(5267568);
            graphics.drawLine(barX + 1, barY + 10 - 1, barX + 71 - 3, barY + 10 - 1);
            graphics.drawLine(barX + 71 - 2, barY + 1, barX + 71 - 2, barY + 10 - 2);
            graphics.setColor(16746496);
            graphics.fillRect(barX + 2, barY + 2, 66, 6);
            // This is the lost part of the 66 px bar, drawn over the orange fill from the right.
            // Multiplying before dividing keeps precision. For example, health 30 of 100 gives
            // 66*30/100 = 19, so 47 px are covered starting at barX + 21. maxHealth must be
            // nonzero.
            int healthBarFillLength = 66 - 66 * health / maxHealth;
            int fillX = barX + 2 + (66 - healthBarFillLength);
            int fillY = barY + 2;
            int fillColor;
            // At or below lowHealth, the lost part alternates red and black on each tick.
            if (health <= lowHealth && GameCanvas.tickCount % 2 >= 1) {
                fillColor = 16711680;
            } else {
                fillColor = 0;
            }
            graphics.setColor(fillColor);
            graphics.fillRect(fillX, fillY, healthBarFillLength, 6);
            graphics.setColor(14540253);
            // Same bevel style for the 92x18 frame at barX2, bottomRow.
            graphics.drawLine(barX2 + 1, bottomRow, barX2 + 1, bottomRow);
            graphics.drawLine(barX2, bottomRow + 1, barX2, bottomRow + 1);
            graphics.setColor(12303291);
            graphics.drawLine(barX2 + 2, bottomRow, barX2 + 92 - 2, bottomRow);
            graphics.drawLine(barX2, bottomRow + 2, barX2, bottomRow + 18 - 2);
            graphics.setColor(5267568);
            graphics.drawLine(barX2 + 1, bottomRow + 18 - 1, barX2 + 92 - 2, bottomRow + 18 - 1);
            graphics.drawLine(barX2 + 92 - 1, bottomRow + 1, barX2 + 92 - 1, bottomRow + 18 - 2);
            GameCanvas.hud.frameIndex = attackType + 1;
            GameCanvas.hud.setX(itemIconX);
            int temp_y = bottomRow + (18 - bottomRow - GameCanvas.hud.getHeight() >> 1);
            GameCanvas.hud.setY(bottomRow + (18 - bottomRow - GameCanvas.hud.getHeight() >> 1));
            GameCanvas.hud.drawWorld(graphics);
            int temp_x2 = itemIconX + GameCanvas.hud.getWidth();
            // With attackType 0, hud frame 0 follows the weapon icon. Otherwise the three-digit
            // attackAmmo count is shown.
            if (attackType == 0) {
                GameCanvas.hud.frameIndex = 0;
                GameCanvas.hud.setX(temp_x2);
                GameCanvas.hud.setY(temp_y);
                GameCanvas.hud.drawWorld(graphics);
            } else {
                digitBuffer = formatDigits(attackAmmo, 3);
                GameCanvas.drawChars(graphics, digitBuffer, temp_x2 + 3, 4);
            }
            int temp_x3 = temp_x2 + (GameCanvas.scaleByFont(3) + 1);
            graphics.drawImage(GameCanvas.hudBar, temp_x3, 2, 20);
            int temp_x4 = temp_x3 + GameCanvas.hudBar.getWidth() + 3;
            digitBuffer = formatDigits(ammo, 2);
            GameCanvas.drawChars(graphics, digitBuffer, temp_x4, 4);
            digitBuffer = formatDigits(score, 6);
            GameCanvas.drawChars(graphics, digitBuffer, 1, -2);
            if (GameCanvas.timers[1] == 0 && gameState != 5 && gameState != 4 && gameState != 9) {
                int temp_x6 = 2;
                labelStyle = 0;
                drawSoftLabel(graphics, true);
                int temp_y2 = GameCanvas.getBottomY() - 2;
                int temp_i = 0;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // One 3x3 square per combo slot, 5 px apart. Filled slots (index < comboCount) are
                // green and the rest are white.
                while (temp_i < comboSlots) {
                    int slotColor;
                    if (temp_i >= comboCount) {
                        slotColor = 16777215;
                    } else {
                        slotColor = 65280;
                    }
                    graphics.setColor(slotColor);
                    temp_i++;
                    graphics.fillRect(temp_x6, temp_y2, 3, 3);
                    temp_x6 += 5;
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String str = Integer.toString(GameCanvas.lives);
                int temp_x7 = GameCanvas.screenWidth - GameCanvas.textWidth(str) - 2;
                int temp_y3 = GameCanvas.getBottomY() - GameCanvas.getFontHeight();
                GameCanvas.drawText(graphics, str, temp_x7, temp_y3);
                // The lives icon, hud frame 7, sits one pixel left of the count, which is
                // right-aligned 2 px from the edge.
                int temp_x8 = temp_x7 - (GameCanvas.hud.getFrameWidth() + 1);
                GameCanvas.hud.frameIndex = 7;
                GameCanvas.hud.setY(temp_y3);
                GameCanvas.hud.setX(temp_x8);
                GameCanvas.hud.drawWorld(graphics);
            }
            graphics.translate(go, gt);
            int temp_y4 = GameCanvas.screenHeight / 3;
            int stringId;
            switch (gameState) {
                case 0:
                    // State 0 shows string 14 for the first 15 ticks. After that it shows string
                    // 15 only while timers[1] is nonzero, and otherwise nothing.
                    if (GameCanvas.tickCount >= 15) {
                        if (GameCanvas.timers[1] != 0) {
                            stringId = 15;
                            break;
                        }
                        return;
                    }
                    stringId = 14;
                    break;
                case 4:
                    stringId = 16;
                    break;
                case 5:
                    GameCanvas.drawScreenCentered(graphics, GameCanvas.getString(20), temp_y4);
                    drawSoftLabel(graphics, true);
                    drawSoftLabel(graphics, false);
                    return;
                case 9:
                    stringId = 15;
                    break;
                default:
                    return;
            }
            // Wrapped to screenWidth - 2, starting a third of the way down, with lines spaced 1.5
            // font heights apart.
            String[] lines = GameCanvas.wrapText(GameCanvas.getString(stringId), GameCanvas.screenWidth - 2, null);
            for (int ii4 = 0; ii4 < lines.length; ii4++) {
                GameCanvas.drawScreenCentered(graphics, lines[ii4], temp_y4);
                temp_y4 += GameCanvas.fontHeight * 3 / 2;
            }
        } catch (Throwable e2) {
            return;
        }
    }

    /**
     * Each part in frameData takes 6 shorts: x and y offset from the anchor, source x and y, then
     * width and height. Parts whose offset falls outside the sheet are skipped without error.
     */
    private void drawFrame(Graphics graphics, int i, int i2) {
        if (this.visible) {
            int hVar = 0;
            // Mirroring applies when exactly one of facingLeft and flipY is set. Transform 2 is
            // Sprite.TRANS_MIRROR.
            if (this.facingLeft ^ this.flipY) {
                hVar = 2;
            }
            int i3 = this.frameIndex * 6;
            int i4 = 1;
            // With partsPerFrame set, a frame is partsPerFrame parts long and animFrames picks one
            // part per entry. Otherwise only one part is drawn, shifted by animFrames[0] when
            // animFrames is present.
            if (this.partsPerFrame != 0) {
                i4 = this.animFrames.length;
                i3 *= this.partsPerFrame;
            }
            for (int ii = 0; ii < i4; ii++) {
                int offset;
                if (this.animFrames != null) {
                    offset = i3 + this.animFrames[ii] * 6;
                } else {
                    offset = i3;
                }
                if (offset >= 0 && offset < Enemy.frameData[this.sheetIndex].length) {
                    int left;
                    int i5;
                    if (this.facingLeft ^ this.flipY) {
                        // Mirrored parts are reflected about the anchor: x = i + anchorX - offsetX
                        // - width.
                        left = i + -Enemy.frameData[this.sheetIndex][offset + 0] + -Enemy.frameData[this.sheetIndex][offset + 4];
                        // The anchors are read as unsigned bytes, 0-255.
                        i5 = Enemy.anchorX[this.sheetIndex] & 255;
                    } else {
                        left = i - (Enemy.anchorX[this.sheetIndex] & 255);
                        i5 = Enemy.frameData[this.sheetIndex][offset + 0];
                    }
                    int i7 = i2 - (Enemy.anchorY[this.sheetIndex] & 255) + Enemy.frameData[this.sheetIndex][offset + 1];
                    int i8 = left + i5;
                    // Clip is set to the part alone and then reset to the full screen, so the
                    // caller's clip is not kept.
                    graphics.setClip(i8, i7, Enemy.frameData[this.sheetIndex][offset + 4], Enemy.frameData[this.sheetIndex][offset + 5]);
                    graphics.drawRegion(Enemy.spriteImages[this.sheetIndex], Enemy.frameData[this.sheetIndex][offset + 2], Enemy.frameData[this.sheetIndex][offset + 3], Enemy.frameData[this.sheetIndex][offset + 4],
                            Enemy.frameData[this.sheetIndex][offset + 5], hVar, i8, i7, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }
    }
}
