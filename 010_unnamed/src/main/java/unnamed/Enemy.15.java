package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy implements Runnable {
    /**
     * volatile so a change made on one thread is seen by another.
     */
    public volatile boolean active;
    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer REQ_REGISTER_USER;
    private static final Integer REQ_GET_USER_STATS;
    private static final Integer INT_EIGHT;
    public static final byte[] animA;
    public static final byte[] animB;
    public static final int[] pickupScores;
    public static final int[] ammoMax;
    public static final int[] ammoRefill;
    public static final byte[][] frameData2;
    public static final char[] charTable;
    public static final int[] colorTable;
    public static final int[] colorTable2;
    public static final int[] colorTable3;
    /**
     * Shared scratch buffer; computeHeading writes a heading into it.
     */
    public static final int[] collisionScratch;
    public static final int[] frameIndices;
    public static final byte[] byteTable;
    public static final int[] offsetTable;
    public static final int[] flagTable;
    public static final int[] deltaTable;
    public static final int[] sizeTable;
    public static final int maxBounceFallSpeed;
    public static final int accelX;
    public static final int accelY;
    public static final int maxFallSpeed;
    public static final int bounceSpeedX;
    public static final int maxDriftSpeed;
    private static int skyColor;
    private static int groundColor;
    private static int bgScrollX;
    private static int fgScrollX;
    private static int bgTileWidth;
    private static int fgTileWidth;
    private static int bgTileHeight;
    private static int bgY;
    private static int fgY;
    private static char[] charBuffer;
    private static Image bgImage;
    private static Enemy[] projectiles;
    private static Image fgImage;
    private static Enemy[] effects;
    private static Enemy frameSprite;
    private static Enemy[] pickups;
    private static byte[] byteData;
    private static boolean fgHidden;
    private static int specialAmmo;
    private static int secondIconY;
    private static int firstIconY;
    private static int secondIconX;
    private static int firstIconX;
    private static int groundY;
    private static int currentLevel;
    public static byte[] bufferBytes;
    public static Enemy player;
    public static boolean skipFrame;
    public static int bonusCount;
    public static boolean connectAllowed;
    public static int playerState;
    public static int score;
    public static int ammo;
    public static int currentState;
    public static int currentWeapon;
    /**
     * Kinds 5, 18 and 23 use this as a lifetime countdown.
     */
    public int animBits;
    public boolean facingLeft;
    public int[] targetPos;
    public boolean grounded;
    public int currentAnim;
    /**
     * Index 0 is horizontal and index 1 vertical. Kind 21 keeps only the vertical magnitude here,
     * with the sign in direction[1].
     */
    public int[] velocity;
    public boolean visible;
    public int frameIndex;
    public byte[] direction;
    public boolean falling;
    public int posY;
    public int posX;
    public int kind;
    public int ageTicks;
    public int riseLimitY;
    /**
     * Kind 2 uses this as a tick counter; kind 8 counts ground bounces with it.
     */
    public int bounceCount;

    private static void updateProjectiles() {
        // Slots 9 down to 0 are visited, so projectiles must hold at least 10 entries.
        int index = 10;
        while (index != 0) {
            boolean applyVelocity = true;
            index--;
            Enemy shot = projectiles[index];
            if (shot.active) {
                shot.updateScript();
                int x = shot.getX();
                int y = shot.getY();
                int centerX = x + shot.getWidth() / 2;
                int centerY = y + shot.getHeight() / 2;
                boolean checkTiles = true;
                // Kinds 3, 4, 5, 8, 18 and 23 skip the tile test; kind 8 checks the ground itself
                // below.
                switch (shot.kind) {
                    case 3:
                        checkTiles = false;
                        if (shot.currentAnim == -1) {
                            shot.visible = false;
                        }
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 18:
                    case 23:
                        checkTiles = false;
                        break;
                    default:
                        break;
                }
                if (checkTiles) {
                    // shots just above the top edge are tested against the first tile row
                    int probeY;
                    if (centerY < 0 && centerY > -16) {
                        probeY = 0;
                    } else {
                        probeY = centerY;
                    }
                    int tile = tileAt(centerX, probeY);
                    // A hit is a non-empty tile with bit 0x4000 set, or a probe point below
                    // groundY in world coordinates (viewY added).
                    boolean hit = tile != 0 && (tile & 0x4000) != 0 || probeY + GameCanvas.viewY > groundY;
                    if (hit) {
                        shot.visible = false;
                        // On impact, kinds 2, 13, 14, 15, 19 and 25 spawn effect 0, and kinds 0, 1
                        // and 10–12 spawn effect 6. Kinds 21, 22, 24 and all others spawn nothing.
                        switch (shot.kind) {
                            case 2:
                            case 13:
                            case 14:
                            case 15:
                            case 19:
                            case 25:
                                spawnEffect(0, x, y, true);
                                break;
                            case 21:
                            case 22:
                            case 24:
                                break;
                            default:
                                switch (shot.kind) {
                                    case 0:
                                    case 1:
                                    case 10:
                                    case 11:
                                    case 12:
                                        spawnEffect(6, x, y, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                }
                switch (shot.kind) {
                    case 2:
                        // updateScript already ran at the top of the loop, so kind 2 advances its
                        // script twice per tick.
                        shot.updateScript();
                        shot.bounceCount++;
                        // For kind 2, bounceCount counts ticks, not bounces. On ticks 4 and 5 the
                        // shot speeds up by half the acceleration along the axis it moves on. The
                        // burst effect appears only on tick 4, and only when moving right.
                        if (shot.bounceCount > 3 && shot.bounceCount < 6) {
                            if (shot.velocity[0] == 0) {
                                if (shot.velocity[1] <= 0) {
                                    shot.velocity[1] -= accelY / 2;
                                } else {
                                    shot.velocity[1] += accelY / 2;
                                }
                            } else if (!shot.facingLeft) {
                                shot.velocity[0] += accelX / 2;
                                if (shot.bounceCount == 4) {
                                    spawnEffect(5, x, y, true);
                                }
                            } else {
                                shot.velocity[0] -= accelX / 2;
                            }
                        }
                        if (GameCanvas.frameCount % 2 == 0) {
                            spawnEffect(5, shot.getX() - shot.getWidth() / 2, shot.getY(), true);
                        }
                        break;
                    case 4:
                        shot.animate(15);
                        shot.updateScript();
                        if (shot.currentAnim == -1) {
                            shot.visible = false;
                        }
                        break;
                    case 5:
                    case 18:
                    case 23:
                        // These kinds never move. animBits counts down their remaining ticks, and
                        // the shot disappears at zero or below.
                        shot.ageTicks++;
                        shot.animBits--;
                        applyVelocity = false;
                        if (shot.animBits <= 0) {
                            shot.visible = false;
                        }
                        break;
                    case 8:
                        {
                            shot.updateScript();
                            int shotY = shot.getY();
                            int tile = tileAt(x, shotY - 16);
                            if (shotY + GameCanvas.viewY >= groundY) {
                                if (shot.velocity[1] <= 0 || shot.bounceCount <= 0) {
                                    // bounce off the ground
                                    shot.velocity[1] = -(GameCanvas.toFixed(GameCanvas.scrollDelta) << 1);
                                    shot.posY = GameCanvas.toFixed(groundY - GameCanvas.scrollDelta);
                                    shot.bounceCount++;
                                    if (shot.facingLeft) {
                                        shot.velocity[0] = -(bounceSpeedX * 2) / 3;
                                    } else {
                                        shot.velocity[0] = bounceSpeedX * 2 / 3;
                                    }
                                } else {
                                    // The effect is centred on the shot's x, with its bottom edge
                                    // at the shot's y.
                                    spawnEffect(0, x - effects[0].getFrameWidth() / 2, shotY - effects[0].getFrameHeight(), true);
                                    shot.visible = false;
                                }
                            } else if ((tile & 0x1000) != 0 && shot.velocity[0] != 0) {
                                spawnEffect(0, x - effects[0].getFrameWidth() / 2, shotY - effects[0].getFrameHeight(), true);
                                shot.visible = false;
                            }
                            shot.velocity[1] += 7680;
                            if (shot.velocity[1] > maxBounceFallSpeed) {
                                shot.velocity[1] = maxBounceFallSpeed;
                            }
                            // horizontal friction towards zero
                            if (shot.velocity[0] <= 0) {
                                if (shot.velocity[0] < 0) {
                                    shot.velocity[0] += bounceSpeedX >> 4;
                                    if (shot.velocity[0] > 0) {
                                        shot.velocity[0] = 0;
                                    }
                                }
                                break;
                            }
                            shot.velocity[0] -= bounceSpeedX >> 4;
                            if (shot.velocity[0] < 0) {
                                shot.velocity[0] = 0;
                            }
                            break;
                        }
                    case 9:
                        shot.updateScript();
                        shot.velocity[1] += 7680;
                        if (shot.velocity[1] > maxFallSpeed) {
                            shot.velocity[1] = maxFallSpeed;
                        }
                        // y is the screen position from before this tick's move. The shot bursts
                        // once it is falling within 32 pixels of the screen bottom.
                        if (y >= GameCanvas.screenHeight - 32 && shot.velocity[1] > 0) {
                            spawnEffect(0, x - effects[0].getFrameWidth() / 2, y - effects[0].getFrameHeight(), false);
                            shot.visible = false;
                        }
                        break;
                    case 15:
                        {
                            if (collideTiles(shot, 1) != -1) {
                                spawnEffect(0, x, y, true);
                                shot.visible = false;
                            }
                            // Kinds 15 and 22 steer toward targetPos[0] and the player's top edge
                            // (posY minus height). applyVelocity is cleared, so the common step
                            // below does not move them.
                            homeTowards(shot, shot.targetPos[0], player.posY - player.getHeight(), true, true, true);
                            shot.facingLeft = shot.velocity[0] > 0;
                            if (shot.kind == 15) {
                                // The trail is offset by half the sprite size against direction[0]
                                // and direction[1].
                                spawnEffect(5, shot.getX() - (shot.getWidth() * shot.direction[0] >> 1), shot.getY() - (shot.getHeight() * shot.direction[1] >> 1), true);
                            }
                            applyVelocity = false;
                            break;
                        }
                    case 19:
                    case 24:
                        if (collideTiles(shot, 1) != -1) {
                            spawnEffect(0, x, y, true);
                            shot.visible = false;
                        }
                        break;
                    case 20:
                        shot.updateScript();
                        shot.velocity[1] += 5120;
                        if (shot.velocity[1] > maxFallSpeed) {
                            shot.velocity[1] = maxFallSpeed;
                        }
                        if (collideGround(shot) != -1) {
                            spawnEffect(0, x - effects[0].getFrameWidth() / 2, y - effects[0].getFrameHeight(), false);
                            shot.visible = false;
                        }
                        break;
                    case 21:
                        {
                            shot.velocity[1] += GameCanvas.gravity / 3 * shot.direction[1];
                            if (shot.velocity[1] >= 0) {
                                if (shot.velocity[1] > maxDriftSpeed) {
                                    shot.velocity[1] = maxDriftSpeed;
                                }
                            } else {
                                shot.velocity[1] = 0;
                                // velocity[1] holds a speed magnitude and direction[1] its sign.
                                // Slowing past zero resets the speed to 0 and flips the sign, so
                                // after a ground hit turns the shot upward it slows, stops and
                                // falls again.
                                shot.direction[1] = (byte) -shot.direction[1];
                            }
                            applyVelocity = false;
                            shot.posX += shot.velocity[0];
                            shot.posY += shot.velocity[1] * shot.direction[1];
                            int overlap = collideGround(shot);
                            if (overlap != -1) {
                                shot.direction[1] = (byte) -shot.direction[1];
                                // A result other than -1 is the overlap with the ground. Reversing
                                // direction and pushing back by that overlap keeps the shot from
                                // sinking in.
                                shot.posY -= overlap;
                            }
                            break;
                        }
                    case 22:
                        {
                            if (collideTiles(shot, 1) == -1) {
                                // Even with no tile collision reported, a shot whose centre lies
                                // in solid ground still bursts.
                                if (checkSolid(centerX, centerY)) {
                                    spawnEffect(0, x, y, true);
                                    shot.visible = false;
                                }
                            } else {
                                spawnEffect(0, x, y, true);
                                shot.visible = false;
                            }
                            homeTowards(shot, shot.targetPos[0], player.posY - player.getHeight(), true, true, true);
                            // collisionScratch is shared, and computeHeading overwrites it, so
                            // heading[2] is only valid until the next writer.
                            int[] heading = collisionScratch;
                            computeHeading(heading, 0, 0, shot.velocity[0], shot.velocity[1]);
                            if (shot.active) {
                                // pick the frame that matches the flight direction
                                switch (heading[2]) {
                                    case 0:
                                        shot.frameIndex = 24;
                                        break;
                                    case 1:
                                        shot.frameIndex = 25;
                                        break;
                                    case 2:
                                        shot.frameIndex = 18;
                                        break;
                                    case 3:
                                        shot.frameIndex = 21;
                                        break;
                                    case 4:
                                        shot.frameIndex = 20;
                                        break;
                                    // Any other sector value keeps the frame from the previous
                                    // tick.
                                    default:
                                        break;
                                }
                                shot.facingLeft = shot.velocity[0] > 0;
                            }
                            applyVelocity = false;
                            break;
                        }
                    case 25:
                        shot.velocity[1] += GameCanvas.gravity / 3;
                        if (shot.velocity[1] > maxDriftSpeed) {
                            shot.velocity[1] = maxDriftSpeed;
                        }
                        shot.posX += shot.velocity[0];
                        shot.posY += shot.velocity[1];
                        applyVelocity = false;
                        if (collideGround(shot) != -1) {
                            shot.visible = false;
                        }
                        break;
                    default:
                        break;
                }
                if (applyVelocity) {
                    shot.posX += shot.velocity[0];
                    shot.posY += shot.velocity[1];
                    if (shot.falling) {
                        // Falling shots also shift by this tick's scroll delta, converted to fixed
                        // point.
                        shot.posY += GameCanvas.toFixed(GameCanvas.scrollDelta);
                    }
                }
                // Kind 23 is never removed for leaving the screen. Other kinds vanish once they
                // are more than one sprite size past any edge.
                if (shot.kind != 23) {
                    int shotX = shot.getX();
                    int shotY = shot.getY();
                    boolean inBounds = shotX >= -shot.getWidth() && shotX <= GameCanvas.screenWidth + shot.getWidth()
                            && shotY >= -shot.getHeight() && shotY <= GameCanvas.screenHeight + shot.getHeight();
                    if (!inBounds) {
                        shot.visible = false;
                    }
                }
            }
        }
    }

    private static void updatePickups() {
        // Slots 3 down to 0 are visited, so pickups must hold at least 4 entries.
        int index = 4;
        while (index != 0) {
            index--;
            Enemy pickup = pickups[index];
            if (pickup.active) {
                pickup.updateScript();
                if (pickup.falling) {
                    if (!pickup.grounded) {
                        // A pickup lands when the point below either bottom corner (half a width
                        // left or right of x, one pixel below y) is solid. Otherwise it lands once
                        // posY reaches groundY, where it is snapped.
                        if (!checkSolid(pickup.getX() - (pickup.getWidth() >> 1), pickup.getY() + 1)
                                && !checkSolid(pickup.getX() + (pickup.getWidth() >> 1), pickup.getY() + 1)) {
                            if (pickup.posY >= groundY) {
                                pickup.grounded = true;
                                pickup.posY = groundY;
                            }
                        } else {
                            pickup.grounded = true;
                        }
                    }
                    if (!pickup.grounded) {
                        // An unlanded falling pickup drops 8 per tick.
                        pickup.posY += 8;
                    }
                } else {
                    // rise until the release height is reached, then fall
                    pickup.ageTicks += 8;
                    pickup.posY -= 8;
                    pickup.grounded = false;
                    if (pickup.getY() < pickup.riseLimitY) {
                        pickup.falling = true;
                    }
                }
                boolean touched = getIntersection(pickup, player) > 0;
                // A rising pickup is neither grounded nor falling, so it cannot be collected until
                // it starts to fall. Switching to anim 31 blocks the reward from applying again
                // before the slot is freed.
                if (touched && (pickup.grounded || pickup.falling) && playerState != 7
                        && pickup.currentAnim != 31 && pickup.currentAnim != -1) {
                    pickup.setFrame(31, frameData2[pickup.kind], frameData2[pickup.kind].length, false);
                    switch (pickup.kind) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // currentWeapon stores kind + 1, with 0 meaning none. Picking up the
                            // held weapon tops ammo up to ammoMax; a different weapon replaces
                            // ammo with its refill. For example, with refill 20, max 50 and ammo
                            // 40, the result is 50 for the same weapon and 20 for another.
                            if (currentWeapon == pickup.kind + 1) {
                                ammo += ammoRefill[pickup.kind];
                                if (ammo > ammoMax[pickup.kind]) {
                                    ammo = ammoMax[pickup.kind];
                                }
                            } else {
                                ammo = ammoRefill[pickup.kind];
                            }
                            currentWeapon = pickup.kind + 1;
                            break;
                        case 5:
                            specialAmmo += ammoRefill[5];
                            if (specialAmmo > ammoMax[5]) {
                                specialAmmo = ammoMax[5];
                            }
                            break;
                        case 6:
                            // Kind 6 refills whichever weapon is held, and does nothing while
                            // currentWeapon is 0.
                            if (currentWeapon > 0) {
                                ammo += ammoRefill[currentWeapon - 1];
                                if (ammo > ammoMax[currentWeapon - 1]) {
                                    ammo = ammoMax[currentWeapon - 1];
                                }
                            }
                            break;
                        case 27:
                            bonusCount++;
                            break;
                        default:
                            // Every kind not handled above scores from pickupScores, which needs
                            // an entry at that index.
                            score += pickupScores[pickup.kind];
                            break;
                    }
                    GameCanvas.playSound(3);
                }
                // The slot is freed only when the collect animation ends (-1).
                if (pickup.currentAnim == -1) {
                    pickup.active = false;
                }
            }
            // A pickup that is fully off the left edge is freed.
            if (pickup.active && pickup.getX() < -pickup.getWidth()) {
                pickup.active = false;
            }
        }
    }

    /**
     * Draws the background strip with sky colour above and ground colour below, plus the
     * foreground strip unless fgHidden is set. Without a background image, the whole screen is sky
     * colour.
     */
    private static void drawBackground(Graphics g) {
        int width = GameCanvas.screenWidth;
        if (0 != 0) {
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(2245666);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
        if (bgTileWidth != 0 && bgImage != null) {
            // The clip keeps the strip and the fills between the top and bottom margins.
            g.setClip(0, getTopMargin(), GameCanvas.screenWidth, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
            // scroll positions are fixed-point with 8 fraction bits
            int tileX = bgScrollX >> 8;
            // A positive offset is shifted left by one tile so the first tile starts at or left of
            // x 0. For example, tile width 64 and offset 10 give tiles at -54, 10 and 74.
            if (tileX > 0) {
                tileX -= bgTileWidth;
            }
            int tileY = bgY - GameCanvas.viewY;
            // Level 5 draws the strip 12 pixels lower.
            if (currentLevel == 5) {
                tileY += 12;
            }
            if (tileY > getTopMargin()) {
                g.setColor(skyColor);
                g.fillRect(0, getTopMargin(), width, tileY);
            }
            for (; tileX < width; tileX += bgTileWidth) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(bgImage, tileX, tileY, 20);
            }
            if (tileY + bgTileHeight < GameCanvas.screenHeight - getTopMargin() - getBottomMargin()) {
                g.setColor(groundColor);
                g.fillRect(0, tileY + bgTileHeight, width, GameCanvas.screenHeight - getTopMargin() - getBottomMargin());
            }
            // The foreground is drawn over the background with no colour fill of its own.
            if (!fgHidden && fgTileWidth != 0) {
                int fgX = fgScrollX >> 8;
                if (fgX > 0) {
                    fgX -= fgTileWidth;
                }
                int fgTileY = fgY - GameCanvas.viewY;
                for (; fgX < width; fgX += fgTileWidth) {
                    g.drawImage(fgImage, fgX, fgTileY, 20);
                }
            }
        } else {
            g.setClip(0, 0, width, GameCanvas.screenHeight);
            g.setColor(skyColor);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
    }

    /**
     * Clears to black and draws the border from frameSprite tiles unless skipFrame is set, then
     * draws the current state's content on top.
     */
    public static void drawScreen(Graphics g)
    {
        if (!skipFrame) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The tile size is frame 0's width and is used for both axes. frameIndex must be set
            // before getWidth is read.
            frameSprite.frameIndex = 0;
            int tile = frameSprite.getWidth();
            frameSprite.frameIndex = 15;
            int sideY = GameCanvas.getBottomY() - tile - 0;
            frameSprite.drawEntity(g, 0, sideY);
            frameSprite.frameIndex = 16;
            int rightX = GameCanvas.screenWidth - tile;
            frameSprite.drawEntity(g, rightX, sideY);
            frameSprite.frameIndex = 13;
            // side borders upwards from the bottom corners
            while (true) {
                sideY -= tile;
                if (sideY < 0) {
                    break;
                }
                frameSprite.frameIndex = 13;
                frameSprite.drawEntity(g, 0, sideY);
                frameSprite.frameIndex = 14;
                frameSprite.drawEntity(g, rightX, sideY);
            }
            // The top edge sits at y 0 and a second bar at twice the tile size.
            int barY = 0 + tile + tile;
            int barX = 0;
            frameSprite.frameIndex = 0;
            frameSprite.frameIndex = 5;
            for (; barX < GameCanvas.screenWidth; barX += tile) {
                frameSprite.frameIndex = 2;
                frameSprite.drawEntity(g, barX, 0);
                frameSprite.frameIndex = 10;
                frameSprite.drawEntity(g, barX, barY);
            }
            int thirdRowY = tile + tile;
            int secondRowY = 0 + tile;
            frameSprite.frameIndex = 0;
            frameSprite.drawEntity(g, 0, 0);
            frameSprite.frameIndex = 1;
            frameSprite.drawEntity(g, 0 + tile, 0);
            frameSprite.frameIndex = 5;
            frameSprite.drawEntity(g, 0, secondRowY);
            frameSprite.frameIndex = 8;
            int lowerRowY = secondRowY + tile;
            frameSprite.drawEntity(g, 0, lowerRowY);
            frameSprite.frameIndex = 9;
            frameSprite.drawEntity(g, 0 + tile, lowerRowY);
            frameSprite.frameIndex = 4;
            int cornerX = GameCanvas.screenWidth - tile;
            frameSprite.drawEntity(g, cornerX, 0);
            frameSprite.frameIndex = 3;
            frameSprite.drawEntity(g, cornerX - tile, 0);
            frameSprite.frameIndex = 4;
            frameSprite.frameIndex = 7;
            int secondRowX = GameCanvas.screenWidth - tile;
            frameSprite.drawEntity(g, secondRowX, tile);
            frameSprite.frameIndex = 6;
            frameSprite.drawEntity(g, secondRowX - tile, tile);
            frameSprite.frameIndex = 7;
            frameSprite.frameIndex = 12;
            int thirdRowX = GameCanvas.screenWidth - tile;
            frameSprite.drawEntity(g, thirdRowX, thirdRowY);
            frameSprite.frameIndex = 11;
            int innerX = thirdRowX - tile;
            frameSprite.drawEntity(g, innerX, thirdRowY);
            int outerX = innerX + tile + tile;
            frameSprite.frameIndex = 7;
            frameSprite.drawEntity(g, outerX, thirdRowY);
            frameSprite.frameIndex = 24;
            int bottomY = GameCanvas.screenHeight - tile - 0;
            frameSprite.frameIndex = 19;
            // Five icon columns are centred on the screen. For example, width 176 and tile 16 give
            // columns at x 48 to 112, covering 48–128 around the middle at 88.
            int iconX = (GameCanvas.screenWidth - tile >> 1) - tile - tile;
            frameSprite.frameIndex = 18;
            frameSprite.frameIndex = 17;
            int iconY = bottomY - tile;
            frameSprite.drawEntity(g, iconX, iconY);
            frameSprite.frameIndex = 22;
            frameSprite.drawEntity(g, iconX, bottomY);
            frameSprite.frameIndex = 18;
            iconX += tile;
            frameSprite.drawEntity(g, iconX, iconY);
            // Offsets inside the second and third columns are saved in statics, so changing the
            // column layout moves them too.
            firstIconX = iconX + 9;
            firstIconY = iconY + 8;
            frameSprite.frameIndex = 23;
            frameSprite.drawEntity(g, iconX, bottomY);
            frameSprite.frameIndex = 19;
            iconX += tile;
            frameSprite.drawEntity(g, iconX, iconY);
            secondIconX = iconX + 10;
            secondIconY = iconY + 9;
            frameSprite.frameIndex = 24;
            frameSprite.drawEntity(g, iconX, bottomY);
            frameSprite.frameIndex = 20;
            iconX += tile;
            frameSprite.drawEntity(g, iconX, iconY);
            frameSprite.frameIndex = 25;
            frameSprite.drawEntity(g, iconX, bottomY);
            frameSprite.frameIndex = 21;
            iconX += tile;
            frameSprite.drawEntity(g, iconX, iconY);
            frameSprite.frameIndex = 26;
            frameSprite.drawEntity(g, iconX, bottomY);
        } else {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        switch (currentState) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 20:
        case 21:
        case 23:
            drawListItems(g);
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:
        case 22:
            drawScrollList(g);
            break;
        case 9:
            drawTopEditor(g);
            break;
        case 11:
            drawInfoList(g);
            break;
        default:
            // States from 500 up are drawn only while GameCanvas.isOperatorActive() is true;
            // otherwise only the border shows.
            if (GameCanvas.isOperatorActive()) {
                switch (currentState) {
                case 500:
                case 506:
                case 513:
                case 516:
                case 520:
                case 523:
                    drawListItems(g);

                    // The inner cases match the outer ones, so showing any of these lists sets
                    // connectAllowed. Nothing here clears it.
                    if (!connectAllowed)
                        switch (currentState) {
                        case 500:
                        case 506:
                        case 513:
                        case 516:
                        case 520:
                        case 523:
                            connectAllowed = true;
                        default:
                            break;
                        }
                    break;
                case 501:
                case 507:
                case 508:
                case 509:
                case 510:
                case 514:
                case 515:
                case 518:
                case 521:
                case 522:
                case 524:
                case 525:
                    drawScrollList(g);
                    break;
                case 502:
                case 504:
                case 511:
                case 512:
                case 519:
                    drawListItems(g);
                    break;
                case 505:
                    drawTopEditor(g);
                    break;
                case 517:
                    drawInfoList(g);
                }
            }
            break;
        }
    }
}
