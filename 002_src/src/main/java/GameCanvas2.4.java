import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 implements Runnable {
    public SoundPlayer board;
    private int screenWidth = 240;
    public int frame;
    public int pendingAction = -1;
    private boolean finished;
    private Image spriteSheet;
    private String[][] labels;
    private String[] names;
    public int cameraX = 240;
    public int viewHeight = 240;
    public int cameraY;
    public int level3 = 0;
    public int phase;
    public boolean[] phaseVisible = {true, false, true, false, false, false, false};
    private TileRenderer level;
    int levelRows;
    public short[][] tiles;
    public int scrollRow;
    public int scrollTicks;
    int driftSpeed;
    short[] tileIds;
    byte[] tileTypes;
    byte[] tileExtras;
    byte[] entryRow;
    byte[] columnKeys;
    short[] effectIds;
    int effectCursor;
    boolean busy;
    public int baseImageCount;
    public int extraImageCount;
    short[] kinds;
    short[] animIndex;
    short[] spriteWidth;
    short[] behaviorIds;
    short[] moveSpeeds;
    short[] childCount;
    short[] offsetX;
    short[] offsetY;
    short[] behavior;
    short[] hitPoints;
    Image[] images;
    Image[] flashImages;
    byte[][] pendingImageData;
    boolean[] imageNeeded;
    boolean[] active;
    boolean[] imageFlashed;
    public short[][] frameTable;
    int[] posX;
    int[] posY;
    short[] velX;
    short[] velY;
    boolean[] facingLeft;
    boolean[] offscreenKill;
    byte[] health;
    boolean[] dyingFlags;
    short[] routeMarks;
    byte[] frameIndex;
    short[] entityTypes;
    short[] cooldown;
    final int maxSprites;
    public int score;
    int pauseTimer;
    int jumpSpeed;
    int ageCounter;
    int bonusCount;
    int animTick2;
    int level2;
    final int colWidth;
    boolean won;
    final int presetValue;
    final int presetStep;
    final int presetLimit;
    int difficultyScale;
    boolean invulnerable;
    byte stateFlag;
    boolean aggressive;
    public int[] imageIds;

    public void drawEffects(Graphics graphics) {
        if (level.dirty) {
            int index;
            // entryRow bytes are stored signed, so +128 brings them back to 0-255. Entries must be
            // sorted by column: the cursor skips every entry whose column lies before the one just
            // past the right edge. With cameraX 240 and tileSize 16 that column is scrollRow + 16.
            for (index = 0; index < entryRow.length && entryRow[index] + 128 < scrollRow + 1 + cameraX / level.tileSize; index++)
                ;
            effectCursor = index;
            scrollTicks++;
        }
        int row = 0;
        int slots = 15;
        if (scrollTicks == 0 || level.dirty) {
            int start;
            if (level.dirty)
                start = 0;
            else
                start = scrollTicks / driftSpeed * slots;
            // Slots are visited in ascending order and the cursor only moves on a match. Entries
            // for the same column must therefore be sorted by columnKeys, or the rest of that
            // column is never spawned.
            for (int slot = start; slot < start + slots; slot++) {
                if (effectCursor < effectIds.length && entryRow[effectCursor] + 128 == scrollRow + 1 + cameraX / level.tileSize) {
                    if (columnKeys[effectCursor] == slot) {
                        // The x position is one pixel past the right edge of the view, and the y
                        // position is the entry's row times the tile size.
                        spawnSprite(toFixed(cameraX + level.tileSize - scrollTicks + row * level.tileSize + 1), toFixed(columnKeys[effectCursor] * level.tileSize), effectIds[effectCursor]);
                        effectCursor++;
                    }
                }
            }
        }
    }

    public void updateBullets() {
        // Slot 0 is the player. It is tested at points a quarter of its width to either side of
        // its center, and damage applies only while pauseTimer is 0.
        if (toPixel(posX[0]) < screenWidth && health[0] > 0) {
            boolean playerHit = false;
            if (getCollision(posX[0] - halfWidth(0) / 2, posY[0], false) == 1)
                playerHit = true;
            else if (getCollision(posX[0] + halfWidth(0) / 2, posY[0], false) == 1)
                playerHit = true;
            if (playerHit && pauseTimer == 0) {
                health[0]--;
                board.vibrate();
                spawnSprite(posX[0], posY[0], 37);
                // Taking damage clears every kind 3 sprite.
                for (int index = 0; index < 60; index++) {
                    if (kinds[entityTypes[index]] == 3)
                        entityTypes[index] = 0;
                }
            }
        }
        if (phase == 3) {
            for (int index = 1; index < 60; index++) {
                if (entityTypes[index] != 0) {
                    if ((entityTypes[index] == 169 || entityTypes[index] == 170 || entityTypes[index] == 171 || entityTypes[index] == 172 || entityTypes[index] == 173 || entityTypes[index] == 174) && getCollision(posX[index], posY[index], true) == 59)
                        setTile(posX[index], posY[index], (short) 0);
                    else if (kinds[entityTypes[index]] == 3 || kinds[entityTypes[index]] == 1) {
                        boolean hitWall = false;
                        // Corners and center are probed. Each probe that finds raw tile 59 clears
                        // that tile to 0. Only the listed types are removed on contact.
                        if (getCollision(posX[index] - halfWidth(index), posY[index] - halfHeight(index), true) == 59) {
                            setTile(posX[index] - halfWidth(index), posY[index] - halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(posX[index] + halfWidth(index), posY[index] - halfHeight(index), true) == 59) {
                            setTile(posX[index] + halfWidth(index), posY[index] - halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(posX[index] - halfWidth(index), posY[index] + halfHeight(index), true) == 59) {
                            setTile(posX[index] - halfWidth(index), posY[index] + halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(posX[index] + halfWidth(index), posY[index] + halfHeight(index), true) == 59) {
                            setTile(posX[index] + halfWidth(index), posY[index] + halfHeight(index), (short) 0);
                            hitWall = true;
                        }
                        if (getCollision(posX[index], posY[index], true) == 59) {
                            setTile(posX[index], posY[index], (short) 0);
                            hitWall = true;
                        }
                        if (hitWall && (entityTypes[index] == 29 || entityTypes[index] == 30 || entityTypes[index] == 33 || entityTypes[index] == 31 || entityTypes[index] == 42 || entityTypes[index] == 43 || entityTypes[index] == 44 || entityTypes[index] == 45 || entityTypes[index] == 46 || entityTypes[index] == 47))
                            removeSprite(index);
                    }
                }
            }
        }
        for (int index = 1; index < 60; index++) {
            // Kind 1 sprites, and kind 4 sprites whose routeMarks is not negative, are removed on
            // hitting solid ground. Every such sprite is removed, even if its type has no case
            // below.
            if (entityTypes[index] != 0 && (kinds[entityTypes[index]] == 1 || kinds[entityTypes[index]] == 4 && routeMarks[index] >= 0) && getCollision(posX[index], posY[index], false) == 1) {
                switch (entityTypes[index]) {
                    case 15:
                        spawnSprite(posX[index], posY[index], 10);
                        break;

                    case 16:
                    case 66:
                    case 67:
                        spawnSprite(posX[index], posY[index], 36);
                        break;

                    case 28:
                    case 32:
                    case 48:
                    case 54:
                    case 55:
                    case 56:
                    case 60:
                    case 61:
                        spawnSprite(posX[index], posY[index], 13);
                        break;

                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        spawnSprite(posX[index], posY[index], 35);
                        break;

                    case 29:
                    case 30:
                        spawnSprite(posX[index], posY[index], 36);
                        ageCounter = -jumpSpeed;
                        break;

                    case 31:
                    case 33:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                        spawnSprite(posX[index], posY[index], 11);
                        break;
                }
                removeSprite(index);
            }
        }
    }

    public int getCollision(int x, int y, boolean checkOnly) {
        try {
            // Coordinates are fixed point, 1000 units per pixel. They are shifted by one tile plus
            // scrollTicks into the scrolled tile grid.
            int worldX = x / 1000 + level.tileSize + scrollTicks;
            int worldY = y / 1000;
            int pixelX = worldX;
            int pixelY = worldY;
            int col = pixelX / level.tileSize;
            int row = pixelY / level.tileSize;
            if (row < 0 || row >= 15 || col >= levelRows)
                return 0;
            int unusedValue = 0;
            // tiles is indexed column first: the first index is the scroll column (scrollRow + col
            // - 1), the second is one of the 15 screen rows.
            int tileRow = scrollRow + col - 1;
            int tileCol = row;
            if (tileRow < 0 || tileRow >= levelRows || tileCol < 0 || tileCol >= 15)
                return 0;
            short tile = tiles[tileRow][tileCol];
            // The tile kind comes from the raw tile id, before the id is remapped through tileIds.
            // The shape comes from the remapped id.
            byte tileKind = tileTypes[tile];
            if (tileIds[tile] != 0)
                tile = tileIds[tile];
            int variant = tileVariant(tileExtras[tile], tileKind);
            if (checkOnly)
                return tiles[tileRow][tileCol];
            int subX = worldX % level.tileSize;
            int subY = worldY % level.tileSize;
            // Variant 0 is empty and 1 is fully solid. 2-5 are solid quarters (top-left,
            // top-right, bottom-left, bottom-right), 6/7 are the top/bottom half and 8/9 the
            // left/right half. Example with tileSize 16: subX 5, subY 12 is solid for variant 4
            // but not for variant 2.
            switch (variant) {
                case 0: // '\0'
                    return 0;

                case 1: // '\001'
                    return 1;

                case 2: // '\002'
                    if (subX < level.tileSize / 2 && subY < level.tileSize / 2)
                        return 1;
                    break;

                case 3: // '\003'
                    if (subX >= level.tileSize / 2 && subY < level.tileSize / 2)
                        return 1;
                    break;

                case 4: // '\004'
                    if (subX < level.tileSize / 2 && subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 5: // '\005'
                    if (subX >= level.tileSize / 2 && subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 6: // '\006'
                    if (subY < level.tileSize / 2)
                        return 1;
                    break;

                case 7: // '\007'
                    if (subY >= level.tileSize / 2)
                        return 1;
                    break;

                case 8: // '\b'
                    if (subX < level.tileSize / 2)
                        return 1;
                    break;

                case 9: // '\t'
                    if (subX >= level.tileSize / 2)
                        return 1;
                    break;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps a tile shape (0-9) through an orientation. Kind 1 flips it top to bottom (2<->4,
     * 6<->7), kind 2 mirrors it left to right (2<->3, 8<->9), kind 3 rotates it half a turn
     * (2<->5, 6<->7, 8<->9). Any kind above 3 gives 0 (empty), and a value outside 0-9 throws.
     */
    public int tileVariant(int value, int kind) {
        if (kind == 0)
            return value;
        int[][] table = {
            {
            0, 0, 0
        }, {
            1, 1, 1
        }, {
            4, 3, 5
        }, {
            5, 2, 4
        }, {
            2, 5, 3
        }, {
            3, 4, 2
        }, {
            7, 6, 7
        }, {
            6, 7, 6
        }, {
            8, 9, 9
        }, {
            9, 8, 8
        }
        };
        switch (kind) {
            case 1: // '\001'
                return table[value][0];

            case 2: // '\002'
                return table[value][1];

            case 3: // '\003'
                return table[value][2];
        }
        return 0;
    }

    public void setTile(int x, int y, short value) {
        // Only y is checked against the view and x against 0. The column goes to tiles unchecked,
        // so x must lie inside the loaded columns.
        if (y < 0 || y >= toFixed(viewHeight) || x < 0)
            return;
        int pixelX = toPixel(x) + level.tileSize + scrollTicks;
        int pixelY = toPixel(y);
        int col = pixelX / level.tileSize;
        int row = pixelY / level.tileSize;
        int tileRow = scrollRow + col - 1;
        tiles[tileRow][row] = value;
        level.updateTile(x, y, value, true);
    }

    public void drawFrame(Graphics graphics) {
        level.drawBuffer(graphics);
        // phaseVisible is indexed by phase - 1, so phase must be 1-7. In phase 1 the stars stop
        // once scrollRow + cameraX / 16 reaches 104.
        if (phaseVisible[phase - 1] && (phase != 1 || scrollRow + cameraX / 16 < 104))
            drawStars(graphics);
    }

    public void loadAssets() {
        // Sprite slot arrays are allocated here. images and its companions are sized before
        // loadImages(false) fills the base entries.
        allocateArrays();
        kinds = new short[384];
        animIndex = new short[384];
        spriteWidth = new short[384];
        behaviorIds = new short[384];
        moveSpeeds = new short[384];
        childCount = new short[384];
        offsetX = new short[384];
        offsetY = new short[384];
        behavior = new short[384];
        hitPoints = new short[384];
        images = new Image[baseImageCount + extraImageCount];
        flashImages = new Image[baseImageCount + extraImageCount];
        pendingImageData = new byte[baseImageCount + extraImageCount][];
        loadImages(false);
        // 1.dat holds per-type tables of 384 shorts each, one after another, in exactly this
        // order. The file must hold at least 11 * 384 = 4224 shorts.
        short[] data = readShortArray("1.dat");
        int index = 0;
        System.arraycopy(data, index * 384, kinds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, animIndex, 0, 384);
        index++;
        System.arraycopy(data, index * 384, spriteWidth, 0, 384);
        index++;
        System.arraycopy(data, index * 384, behaviorIds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, moveSpeeds, 0, 384);
        index++;
        System.arraycopy(data, index * 384, childCount, 0, 384);
        index++;
        // the seventh block of the table is skipped
        index++;
        System.arraycopy(data, index * 384, offsetX, 0, 384);
        index++;
        System.arraycopy(data, index * 384, offsetY, 0, 384);
        index++;
        System.arraycopy(data, index * 384, behavior, 0, 384);
        index++;
        System.arraycopy(data, index * 384, hitPoints, 0, 384);
        data = null;
    }

    public void resetLevel() {
        // These flags must exist before loadSpriteImages marks imageNeeded and before
        // loadImages(true) reads them. That call sets imageNeeded and active to null, so this
        // method must run again before each async load.
        imageNeeded = new boolean[images.length];
        active = new boolean[images.length];
        imageFlashed = new boolean[images.length];
        for (int index = 0; index < effectIds.length; index++) {
            if (effectIds[index] != 0)
                loadSpriteImages(effectIds[index]);
        }
        loadImages(true);
        clearSprites(false);
    }

    public void clearSprites(boolean all) {
        for (int index = 0; index < 60; index++) {
            // Kind 3 sprites survive unless all is set.
            if (kinds[entityTypes[index]] != 3)
                entityTypes[index] = 0;
            else if (all)
                entityTypes[index] = 0;
        }
    }

    public void loadImages(boolean async) {
        openResource("/s.dat", true);
        if (async) {
            // Only entries from baseImageCount on are read. Entries neither needed nor active are
            // skipped, and a seek is needed before the next one that is read.
            seekToEntry(baseImageCount);
            boolean seek = false;
            for (int index = baseImageCount; index < baseImageCount + extraImageCount; index++) {
                if (!imageNeeded[index] && !active[index]) {
                    seek = true;
                    continue;
                }
                if (seek) {
                    seekToEntry(index);
                    seek = false;
                }
                byte[] data = readBytes(imageIds[index], true);
                // Images marked active keep their raw data in pendingImageData;
                // decodePendingImages decodes them later.
                if (active[index])
                    pendingImageData[index] = data;
                else {
                    images[index] = Image.createImage(data, 0, data.length);
                    // images[index] is created before the loop below changes data. The same buffer
                    // is reused with bytes 41-805 set to 0xFF for the flash copy.
                    if (imageFlashed[index]) {
                        for (int byteIndex = 41; byteIndex < 806; byteIndex++)
                            data[byteIndex] = -1;

                        flashImages[index] = Image.createImage(data, 0, data.length);
                    }
                }
            }

            imageNeeded = null;
            active = null;
        } else {
            for (int index = 0; index < baseImageCount; index++) {
                byte[] data = readBytes(imageIds[index], true);
                images[index] = Image.createImage(data, 0, data.length);
            }
        }
        closeResource();
    }

    public void loadSpriteImages(int spriteType) {
        for (int frameNo = 0; frameNo < frameTable[animIndex[spriteType]].length; frameNo++) {
            if (images[frameTable[animIndex[spriteType]][frameNo]] == null) {
                imageNeeded[frameTable[animIndex[spriteType]][frameNo]] = true;
                if (kinds[spriteType] != 5 && kinds[spriteType] != 6 || hitPoints[spriteType] <= 1 || hitPoints[spriteType] != 127)
                    ;
            }
        }
        // Follows the same child-type chain as spawnInSlot, so the images of every child are
        // marked as needed too.
        if (childCount[spriteType] > 0)
            loadSpriteImages(childCount[spriteType]);
    }

    public int spawnSprite(int x, int y, int type) {
        return spawnInSlot(x, y, 0, 0, type, -1);
    }

    public int spawnInSlot(int x, int y, int vx, int vy, int type, int target) {
        int slot = -1;
        // Types 116 and 119 are always forced into slots 59 and 58. If that slot is taken, ++slot
        // reaches 60 and the loop ends. When no slot is free, 60 is returned, never -1, so callers
        // must treat 60 as failure.
        while (++slot < 60) {
            if (type == 116)
                slot = 59;
            if (type == 119)
                slot = 58;
            if (entityTypes[slot] != 0)
                continue;
            posX[slot] = x + toFixed(offsetX[type]);
            posX[slot] -= toFixed(moveSpeeds[type] * 16);
            posY[slot] = y + toFixed(offsetY[type]);
            velX[slot] = (short) vx;
            velY[slot] = (short) vy;
            if (type == 133 || type == 135 || type == 136 || type == 188)
                facingLeft[slot] = true;
            else
                facingLeft[slot] = false;
            offscreenKill[slot] = false;
            // Base hit points come from the type table and are cast to byte. 127 and values of 1
            // or less skip scaling.
            byte health = (byte) hitPoints[type];
            if (health > 1 && health != 127 && (kinds[type] == 6 || kinds[type] == 5)) {
                // Kinds 5 and 6 keep half their base hit points and get the other half scaled by
                // difficultyScale. level3 * 16 is added only if the total stays below 126, so the
                // byte cannot wrap.
                health = (byte) (health / 2 + toPixel(health / 2 * difficultyScale));
                if (health + level3 * 16 < 126)
                    health += level3 * 16;
            }
            this.health[slot] = health;
            dyingFlags[slot] = false;
            routeMarks[slot] = 0;
            frameIndex[slot] = 0;
            entityTypes[slot] = (short) type;
            cooldown[slot] = (short) target;
            // childCount holds the type id of a child sprite, not a count. The child spawns at the
            // parent's adjusted position and stores the parent slot in cooldown. A chain of child
            // types that loops back on itself recurses without end.
            if (childCount[type] > 0)
                spawnInSlot(posX[slot], posY[slot], vx, vy, childCount[type], slot);
            break;
        }
        return slot;
    }

    public int countSprites(int type) {
        int count = 0;
        for (int index = 0; index < 60; index++) {
            if (entityTypes[index] == type)
                count++;
        }
        return count;
    }

    public void decodePendingImages() {
        for (int index = 0; index < pendingImageData.length; index++) {
            // Each buffer is released once decoded, so a second call does nothing.
            if (pendingImageData[index] != null) {
                images[index] = Image.createImage(pendingImageData[index], 0, pendingImageData[index].length);
                pendingImageData[index] = null;
            }
        }
    }

    public void computeScore() {
        int levelSteps = 4;
        int phaseSteps = 7;
        int level2Steps = 4;
        // Integer division makes each step 33, 16 and 33. With level3 at 3 its part is 99, not
        // 100.
        int levelPart = 100 / (levelSteps - 1) * level3;
        int phasePart = 100 / (phaseSteps - 1) * (phase - 1);
        int level2Part = 100 / (level2Steps - 1) * level2;
        difficultyScale = multiplyFixed(levelPart, 350) + multiplyFixed(phasePart, 250) + multiplyFixed(level2Part, 400);
        difficultyScale *= 10;
        // This also runs updateSprite for every occupied slot once per call.
        for (int index = 0; index < 60; index++) {
            if (entityTypes[index] > 0)
                updateSprite(index);
        }
    }

    public void updateAll(Graphics graphics) {
        // Sprites are processed in kind order 0-10, so lower kinds act first. entityTypes is
        // checked again before each step because an earlier step may have removed the sprite.
        for (int kind = 0; kind < 11; kind++) {
            for (int index = 0; index < 60; index++) {
                if (kinds[entityTypes[index]] != kind)
                    continue;
                if (entityTypes[index] > 0)
                    cullSprite(index);
                if (entityTypes[index] > 0)
                    updateCollisions(index);
                if (entityTypes[index] > 0)
                    applySpriteAction(index);
            }
        }
        if (pauseTimer != 0)
            pauseTimer--;
        tickRound();
    }

    public void drawSprites(Graphics graphics) {
        for (int kind = 0; kind < 11; kind++) {
            for (int index = 0; index < 60; index++) {
                if (kinds[entityTypes[index]] != kind)
                    continue;
                // Kind 3 sprites are never culled. They are drawn only on even pauseTimer values,
                // so they blink while the timer runs.
                if (kind == 3) {
                    if (pauseTimer % 2 == 0)
                        drawSprite(graphics, index);
                    continue;
                }
                if (posY[index] + halfHeight(index) - cameraY < 0)
                    continue;
                if (toPixel(posY[index] - halfHeight(index)) - cameraY > viewHeight)
                    continue;
                drawSprite(graphics, index);
            }

        }
    }

    public void allocateArrays() {
        posX = new int[60];
        posY = new int[60];
        velX = new short[60];
        velY = new short[60];
        facingLeft = new boolean[60];
        offscreenKill = new boolean[60];
        health = new byte[60];
        dyingFlags = new boolean[60];
        routeMarks = new short[60];
        frameIndex = new byte[60];
        entityTypes = new short[60];
        cooldown = new short[60];
    }

    public void applySpriteAction(int index) {
        if (entityTypes[index] == 322) ;
        if (health[index] <= 0) {
            switch (kinds[entityTypes[index]]) {
                case 1: // '\001'
                    switch (entityTypes[index]) {
                        case 29:
                        case 30:
                            spawnSprite(posX[index], posY[index], 36);
                            ageCounter = -jumpSpeed;
                            break;
                    }
                    removeSprite(index);
                    break;

                case 4: // '\004'
                    switch (entityTypes[index]) {
                        case 15:
                            spawnSprite(posX[index], posY[index], 10);
                            break;
                    }
                    removeSprite(index);
                    break;

                case 5: // '\005'
                    // Score uses the base hit points from the type table, not the scaled value.
                    // For example, 10 gives 2000.
                    score += hitPoints[entityTypes[index]] * 200;
                    switch (entityTypes[index]) {
                        case 20:
                        case 21:
                            spawnSprite(posX[index], posY[index], 36);
                            break;

                        case 89:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 110:
                        case 111:
                        case 112:
                        case 113:
                        case 116:
                        case 119:
                        case 126:
                        case 175:
                        case 176:
                        case 177:
                        case 178:
                        case 179:
                        case 180:
                        case 181:
                        case 182:
                        case 183:
                        case 184:
                        case 185:
                        case 186:
                        case 187:
                        case 200:
                        case 201:
                            spawnSprite(posX[index], posY[index], 38);
                            break;

                        case 139:
                        case 140:
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                        case 147:
                        case 148:
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                        case 153:
                        case 154:
                        case 155:
                        case 156:
                        case 157:
                        case 158:
                        case 159:
                        case 160:
                        case 161:
                        case 162:
                        case 163:
                        case 164:
                            spawnSprite(posX[index], posY[index], 137);
                            break;

                        default:
                            spawnSprite(posX[index], posY[index], 39);
                            break;
                    }
                    switch (entityTypes[index]) {
                        case 97:
                            spawnSprite(posX[index], posY[index], 49);
                            break;

                        case 193:
                            spawnSprite(posX[index], posY[index], 50);
                            break;

                        case 194:
                            spawnSprite(posX[index], posY[index], 51);
                            break;

                        case 196:
                            spawnSprite(posX[index], posY[index], 52);
                            break;

                        case 195:
                            spawnSprite(posX[index], posY[index], 53);
                            break;

                        case 197:
                            spawnSprite(posX[index], posY[index], 40);
                            break;
                    }
                    if (health[0] > 0 && hitPoints[entityTypes[index]] < 4) ;
                    removeSprite(index);
                    break;

                case 6: // '\006'
                    if (!aggressive) {
                        if (phase == 3) {
                            // In phase 3 the last remaining sprite of types 291, 293 and 295 is
                            // not removed. It stays in place while aggressive is switched on.
                            if (countSprites(291) + countSprites(293) + countSprites(295) == 1) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 15000;
                                    // pauseTimer is only ever counted down while it is nonzero, so
                                    // -1 keeps going negative and never reaches 0 again in
                                    // practice; updateBullets only damages the player when it is
                                    // 0, so the player takes no more hits from here on.
                                    pauseTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(posX[index], posY[index], 38);
                            removeSprite(index);
                            break;
                        }
                        if (phase == 4) {
                            if (entityTypes[index] == 300) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 5000;
                                    pauseTimer = -1;
                                }
                                break;
                            }
                            spawnSprite(posX[index], posY[index], 39);
                            removeSprite(index);
                            break;
                        }
                        if (phase == 6) {
                            if (entityTypes[index] == 312) {
                                if (invulnerable) {
                                    aggressive = true;
                                    buildBlockMap();
                                    score += 5000;
                                    pauseTimer = -1;
                                }
                            } else {
                                spawnSprite(posX[index], posY[index], 39);
                                removeSprite(index);
                            }
                            break;
                        }
                        if (invulnerable) {
                            aggressive = true;
                            buildBlockMap();
                            score += 5000;
                            pauseTimer = -1;
                        }
                    }
                    break;
            }
        }
    }

    public void updateSprite(int index) {
        // Frozen kind 6 sprites decrement frameIndex here to cancel the increment below, holding
        // the current frame.
        if (aggressive && kinds[entityTypes[index]] == 6) {
            velX[index] = 0;
            velY[index] = 0;
            frameIndex[index]--;
        } else {
            runBehavior(index);
            updateEntity(index);
        }
        posX[index] += velX[index];
        posY[index] += velY[index];
        routeMarks[index]++;
        // Set once the sprite has been fully or partly inside the view (fixed units). It is never
        // cleared here.
        if (posX[index] + halfWidth(index) >= 0 && posX[index] - halfWidth(index) <= toFixed(cameraX) && posY[index] + halfHeight(index) >= 0 && posY[index] - halfHeight(index) <= toFixed(viewHeight))
            offscreenKill[index] = true;
        if (entityTypes[index] != 1) {
            frameIndex[index]++;
            // Kind 8 sprites play their animation once and are removed at the end. Others loop.
            // Type 1 never animates.
            if (frameIndex[index] == frameTable[animIndex[entityTypes[index]]].length)
                if (kinds[entityTypes[index]] != 8)
                    frameIndex[index] = 0;
                else
                    removeSprite(index);
        }
        if (++animTick2 == 4)
            animTick2 = 0;
    }
}
