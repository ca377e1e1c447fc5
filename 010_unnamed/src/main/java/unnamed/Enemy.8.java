package unnamed;

import com.ixtatec.ms3.MetalSlug3;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Enemy
implements Runnable {
    public volatile boolean active;
    private static final Integer boxedConstant;
    public static final byte[] animA;
    public static final byte[] animB;
    public static final int[][] frameTable;
    public static final int[][] animTable;
    public static final int[] collisionScratch;
    public static final byte[] frameBytes;
    public static final int[] frameOffsetsA;
    public static final byte[] animBytes;
    public static final int BASE_Y;
    private static int playerStartY;
    private static int mapWidth;
    private static int mapHeight;
    private static int layerCount;
    private static int visibleLayers;
    private static int skyColor;
    private static int groundColor;
    private static int mapPixelHeight;
    private static int scrollX;
    private static int scrollY;
    private static int layerOffsetX;
    private static int layerOffsetY;
    private static int scrollStep;
    private static int backgroundWidth;
    private static int foregroundWidth;
    private static int backgroundHeight;
    private static int backgroundOffsetY;
    private static int foregroundOffsetY;
    private static int spawnCount;
    private static int objectCount;
    private static int currentCheckpoint;
    private static short[] tiles;
    private static Image backdropImage;
    private static boolean[] spawnFacing;
    private static short[] spawnColumns;
    private static Image backgroundImage;
    private static Enemy[] bulletPool;
    private static short[] spawnRows;
    private static Image foregroundImage;
    private static Enemy[] explosionPool;
    private static Enemy[] effectPool;
    private static Enemy[] objects;
    private static byte[] objectTypes;
    private static byte[] objectColumns;
    private static byte[] spawnRangeMax;
    private static boolean foregroundMirrored;
    private static byte[] spawnRangeMin;
    private static byte[] spawnLayers;
    private static boolean checkpointReached;
    private static int mapPixelWidth;
    private static byte[] spawnParams;
    private static byte[] objectRows;
    private static int respawnDelay;
    private static byte[] spawnTypes;
    private static byte[] objectParams;
    private static int pendingEvent;
    private static int lastSpawnIndex;
    private static int playerStartX;
    private static int invincibleTimer;
    private static int groundY;
    private static int scrollSpeed;
    private static int stageIndex;
    private static int maxScrollX;
    private static int backgroundY;
    public static boolean[] spawned;
    public static byte[] stateBytes;
    public static short[][] levelTable;
    public static Enemy player;
    public static Enemy[] enemyPool;
    public static String[] resourceNames;
    public static boolean bossActive;
    public static boolean levelComplete;
    public static int[] highScoreValues;
    public static int bonusCounter;
    public static int timeLeft;
    public static int killCount;
    public static int bombs;
    public static int bossIndex;
    public static int nextSpawn;
    public static int frameCount;
    public static int elapsedTicks;
    public static int eventTimer;
    public static int stageTimer;
    public static int shotCount;
    public static int hitCount;
    public static int rescueCount;
    public static int lastPickup;
    public static int bossPhase;
    public static int enemyCount;
    public static int startCameraY;
    public static int scrollLock;
    public static int deathTimer;
    public static int dropCounter;
    public static int lastHitIndex;
    public static int spawnCursor;
    public boolean isPlayer;
    public int[] links;
    public boolean alive;
    public byte[] frameSet;
    public int posY;
    public int posX;
    public int kind;
    public int frame;
    public int speed;
    public int previousFrame;

    /**
     * Performs one step of level loading, selected by GameCanvas.loadStep,
     * then advances the loading progress and repaints.
     */
    public static void loadLevelStep() {
        // Memory from the previous step is collected before the next image or file is loaded.
        System.gc();
        switch (GameCanvas.loadStep) {
            case 3: {
                // Levels are numbered from 1. Each levelTable row holds backdrop, level file,
                // background and foreground resource indices, then the sprite list.
                stageIndex = GameCanvas.level - 1;
                short backgroundIndex = levelTable[stageIndex][2];
                int height;
                if (backgroundIndex != -1) {
                    backgroundImage = GameCanvas.loadImage(resourceNames[backgroundIndex] + ".png", (String) null);
                    backgroundWidth = backgroundImage.getWidth();
                    height = backgroundImage.getHeight();
                } else {
                    backgroundWidth = 0;
                    height = 0;
                }
                backgroundHeight = height;
                int foregroundIndex = levelTable[stageIndex][3];
                foregroundMirrored = false;
                if (foregroundIndex != -1) {
                    // a negative index marks a mirrored foreground
                    if (foregroundIndex < 0) {
                        foregroundMirrored = true;
                        foregroundIndex = -foregroundIndex;
                    }
                    foregroundImage = GameCanvas.loadImage(resourceNames[foregroundIndex] + ".png", (String) null);
                    foregroundWidth = foregroundImage.getWidth();
                    foregroundImage.getHeight();
                } else {
                    foregroundWidth = 0;
                }
                // The background sits 28 px above its natural bottom edge. On a 320 px screen with
                // a 100 px image, it is drawn at y 192.
                backgroundY = GameCanvas.screenHeight - backgroundHeight - 32 + 4;
                layoutScreen();
                break;
            }
            case 4:
                backdropImage = GameCanvas.loadImage(resourceNames[levelTable[stageIndex][0]] + ".png", (String) null);
                break;
            case 5: {
                DataInputStream stream = null;
                try {
                    stream = GameCanvas.openStream(resourceNames[levelTable[stageIndex][1]] + ".lvl");
                    layerCount = stream.readByte();
                    visibleLayers = layerCount;
                    int tile = 0;
                    mapWidth = stream.readShort();
                    mapHeight = stream.readShort();
                    // Tiles are stored layer by layer, then row by row, at (layer * mapHeight +
                    // row) * mapWidth + column. Three layers of 200 by 14 take 8400 shorts.
                    tiles = new short[mapWidth * mapHeight * layerCount];
                    for (int layer = 0; layer < layerCount; layer++) {
                        if (layer != 0) {
                            // each further layer repeats the size header
                            stream.readShort();
                            stream.readShort();
                        }
                        // A mapHeight of 0 still reads one bottom row into an empty array. The
                        // resulting exception is caught below and ends the step.
                        for (int row = 0; row < mapHeight - 1; row++) {
                            for (int column = 0; column < mapWidth; column++) {
                                tiles[tile++] = stream.readShort();
                            }
                        }
                        // the bottom row is flagged with the high bit
                        for (int column = 0; column < mapWidth; column++) {
                            // Setting 0x8000 makes every bottom row tile negative as a short.
                            // Values read from the file must therefore leave that bit free.
                            tiles[tile++] = (short) (stream.readShort() | 0x8000);
                        }
                    }
                    skyColor = stream.readInt();
                    groundColor = stream.readInt();
                    // The offsets are given in tiles and stored as negative pixels, so 3 becomes
                    // -48.
                    layerOffsetX = -(stream.readShort() * 16);
                    layerOffsetY = -(stream.readShort() * 16);
                    byte backgroundAlign = stream.readByte();
                    byte foregroundAlign = stream.readByte();
                    // the high bit aligns the image to the bottom of the map
                    if ((backgroundAlign & 0x80) != 0 && backgroundImage != null) {
                        backgroundOffsetY = mapHeight * 16 - backgroundImage.getHeight() - (backgroundAlign & 0x7f);
                    } else {
                        backgroundOffsetY = backgroundAlign & 0x7f;
                    }
                    if ((foregroundAlign & 0x80) != 0 && foregroundImage != null) {
                        foregroundOffsetY = mapHeight * 16 - foregroundImage.getHeight() - (foregroundAlign & 0x7f);
                    } else {
                        foregroundOffsetY = foregroundAlign & 0x7f;
                    }
                    // The two rightmost columns are excluded from scrolling. A 100 column map on a
                    // 240 px screen gives 98 * 16 - 240 = 1328. Maps narrower than the screen give
                    // a negative value.
                    maxScrollX = (mapWidth - 2) * 16 - GameCanvas.screenWidth;
                    mapPixelWidth = mapWidth * 16;
                    // The count is read unsigned, 0..255. layerCount above is read signed, and a
                    // negative value fails the array allocation, which is then caught.
                    spawnCount = stream.readByte() & 0xff;
                    spawnTypes = new byte[spawnCount];
                    spawnColumns = new short[spawnCount];
                    spawnRows = new short[spawnCount];
                    spawnLayers = new byte[spawnCount];
                    spawnRangeMin = new byte[spawnCount];
                    spawnRangeMax = new byte[spawnCount];
                    spawned = new boolean[spawnCount];
                    spawnFacing = new boolean[spawnCount];
                    spawnParams = new byte[spawnCount];
                    GameCanvas.maxSpawnLayer = 0;
                    for (int i = 0; i < spawnCount; i++) {
                        // packed spawn: type:5 column:8 row:5 facing:1 layer:3 range:5 param:5
                        int packed = stream.readInt();
                        int type = packed >> 27 & 0x1f;
                        int row = packed >> 14 & 0x1f;
                        int column = packed >> 19 & 0xff;
                        int layer = packed >> 10 & 7;
                        int param = packed & 0x1f;
                        int facing = packed >> 13 & 1;
                        int range = packed >> 5 & 0x1f;
                        int rangeMin;
                        int rangeMax;
                        // With bit 4 of range set, the spawn range is 0 up to the low four bits;
                        // otherwise it is the low four bits up to 127. For example, 0x13 gives
                        // 0..3 and 0x05 gives 5..127.
                        if ((range & 0x10) != 0) {
                            rangeMin = 0;
                            rangeMax = range & 0xf;
                        } else {
                            rangeMax = 127;
                            rangeMin = range & 0xf;
                        }
                        if (layer > GameCanvas.maxSpawnLayer) {
                            GameCanvas.maxSpawnLayer = (byte) layer;
                        }
                        spawnTypes[i] = (byte) type;
                        // Types outside 0-3 and this list are stored as 0, so they spawn as the
                        // basic type and count toward the soldier sprite check in step 7.
                        if (type > 3 && type != 17 && type != 23 && type != 25 && type != 26 && type != 6 && type != 7 && type != 15
                                && type != 10 && type != 5 && type != 14 && type != 16) {
                            spawnTypes[i] = 0;
                        }
                        spawnColumns[i] = (short) column;
                        spawnRows[i] = (short) row;
                        spawnLayers[i] = (byte) layer;
                        spawned[i] = false;
                        spawnRangeMin[i] = (byte) rangeMin;
                        spawnRangeMax[i] = (byte) rangeMax;
                        spawnFacing[i] = facing == 1;
                        spawnParams[i] = (byte) param;
                    }
                    // Objects carry only type, column, row and a four bit param at bits 13-10,
                    // unlike the five bit param at bits 4-0 of a spawn.
                    objectCount = stream.readByte() & 0xff;
                    // The object arrays are only allocated when there are objects, and every later
                    // loop over them checks objectCount first.
                    if (objectCount != 0) {
                        objectTypes = new byte[objectCount];
                        objectColumns = new byte[objectCount];
                        objectRows = new byte[objectCount];
                        objectParams = new byte[objectCount];
                    }
                    for (int i = 0; i < objectCount; i++) {
                        int packed = stream.readInt();
                        objectTypes[i] = (byte) (packed >> 27 & 0x1f);
                        objectColumns[i] = (byte) (packed >> 19 & 0xff);
                        objectRows[i] = (byte) (packed >> 14 & 0x1f);
                        objectParams[i] = (byte) (packed >> 10 & 0xf);
                    }
                    // A level that contains spawn type 25 starts the player at y 80 instead of
                    // 176.
                    if (!hasSpawnType(25)) {
                        playerStartY = 176;
                    } else {
                        playerStartY = 80;
                    }
                    playerStartX = 64;
                } catch (Throwable e) {
                    // a broken level file leaves the level partly loaded
                    try {
                        // If openStream failed, stream is still null here. The resulting exception
                        // is swallowed by the inner catch.
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                    break;
                }
                try {
                    stream.close();
                    System.gc();
                } catch (Throwable ignored) {
                }
                break;
            }
            // Steps 6 to 13 each load one group of sprites and repaint to show progress. Only
            // IOException is caught, so other failures propagate.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                try {
                    if (GameCanvas.loadStep == 6) {
                        GameCanvas.loadSprite(2, "allen", true, 79, 105);
                    } else if (GameCanvas.loadStep == 7) {
                        if (hasSpawnType(0) || hasSpawnType(1) || hasSpawnType(2) || hasSpawnType(3) || hasSpawnType(26)) {
                            GameCanvas.loadSprite(8, "soldier", true, 64, 85);
                            GameCanvas.loadSprite(13, "bazooka", true, 64, 85);
                        }
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                    } else if (GameCanvas.loadStep == 8) {
                        // level specific sprites follow index 4 of the level entry, ended by -1
                        int slot = 0;
                        // The list relies on its -1 terminator; without it, the loop reads past
                        // the level entry.
                        while (levelTable[stageIndex][4 + slot] != -1) {
                            GameCanvas.loadLevelSprite(30 + slot, resourceNames[levelTable[stageIndex][4 + slot]], false);
                            slot++;
                        }
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                    } else if (GameCanvas.loadStep == 9) {
                        if (hasSpawnType(6)) {
                            GameCanvas.loadSprite(4, "tank", true, 65, 95);
                        }
                        if (hasSpawnType(16) || hasSpawnType(23)) {
                            GameCanvas.loadSprite(27, "ufo", false, 23, 38);
                        }
                        if (hasSpawnType(23)) {
                            GameCanvas.loadSprite(28, "alienboss", false, 127, 127);
                            GameCanvas.loadSprite(29, "boss_bay", false, 62, 46);
                        }
                        if (hasSpawnType(25)) {
                            GameCanvas.loadSprite(25, "sub", false, 104, 162);
                        }
                        if (hasSpawnType(26)) {
                            GameCanvas.loadSprite(36, "bomber", false, 128, 158);
                        }
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                    } else if (GameCanvas.loadStep == 10) {
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                        if (hasSpawnType(7)) {
                            GameCanvas.loadSprite(5, "slugtank", true, 64, 104);
                        }
                        if (hasSpawnType(15)) {
                            GameCanvas.loadSprite(9, "plane", true, 68, 88);
                        }
                    } else if (GameCanvas.loadStep == 11) {
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                        if (hasSpawnType(5)) {
                            GameCanvas.loadSprite(11, "chopper", true, 127, 127);
                        }
                        if (hasSpawnType(10)) {
                            GameCanvas.loadSprite(12, "pillbox", true, 48, 95);
                        }
                        if (hasSpawnType(14)) {
                            GameCanvas.loadSprite(23, "alien", true, 67, 86);
                        }
                    } else if (GameCanvas.loadStep == 12) {
                        GameCanvas.loadSprite(15, "bullet", false, 68, 69);
                        if (hasSpawnType(17)) {
                            GameCanvas.loadSprite(10, "prisoner", false, 65, 90);
                        }
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                    } else if (GameCanvas.loadStep == 13) {
                        GameCanvas.loadSprite(16, "explosion", false, 17, 26);
                        GameCanvas.loadSprite(21, "small_impact", false, 44, 44);
                        GameCanvas.loadSprite(22, "smoke", false, 44, 44);
                        ((Canvas) MetalSlug3.canvas).repaint();
                        ((Canvas) MetalSlug3.canvas).serviceRepaints();
                    }
                } catch (IOException ignored) {
                    // a sprite that fails to load is skipped
                }
                break;
            case 14:
                nextSpawn = 0;
                // Integer arithmetic gives 80000 / 100 / 100 = 8.
                scrollStep = 1000 * 80 / 100 / 100;
                GameCanvas.flags[1] = false;
                break;
            case 15: {
                player = new Enemy(2);
                player.isPlayer = true;
                player.speed = 8;
                player.frameSet = new byte[3];
                player.frameSet[0] = 0;
                player.frameSet[1] = 2;
                player.frameSet[2] = 3;
                for (int i = 0; i < spawnCount; i++) {
                    spawned[i] = false;
                }
                // The pool sizes 25, 10, 20 and 4 are repeated as loop bounds in resetLevel, so a
                // size change must be made in both places.
                enemyPool = new Enemy[25];
                enemyCount = 0;
                for (int i = 0; i < 25; i++) {
                    enemyPool[i] = new Enemy(8);
                    enemyPool[i].reset();
                    enemyPool[i].active = false;
                }
                bulletPool = new Enemy[10];
                for (int i = 0; i < 10; i++) {
                    bulletPool[i] = new Enemy(15);
                    bulletPool[i].active = false;
                }
                explosionPool = new Enemy[20];
                for (int i = 0; i < 20; i++) {
                    explosionPool[i] = new Enemy(16);
                    explosionPool[i].active = false;
                }
                if (objectCount != 0) {
                    objects = new Enemy[objectCount];
                    for (int i = 0; i < objectCount; i++) {
                        // Object kinds start at 30, the same first slot the level specific sprites
                        // use in step 8, so object type 2 uses slot 32.
                        objects[i] = new Enemy(30 + objectTypes[i]);
                        objects[i].alive = true;
                        objects[i].frame = -1;
                        objects[i].previousFrame = -1;
                        objects[i].active = true;
                        // The column is stored in a signed byte, so it is masked back to 0..255. A
                        // column of 200 is held as -56 and gives a posX of 3200.
                        objects[i].posX = (objectColumns[i] & 0xff) * 16;
                        objects[i].posY = objectRows[i] * 16;
                        objects[i].links[0] = -1;
                        objects[i].kind = objectTypes[i];
                    }
                }
                effectPool = new Enemy[4];
                for (int i = 0; i < 4; i++) {
                    effectPool[i] = new Enemy(14);
                    effectPool[i].active = false;
                }
                break;
            }
            default:
                break;
        }
        // Progress advances by 6 on every call, including unknown steps.
        GameCanvas.loadProgress += 6;
        ((Canvas) MetalSlug3.canvas).repaint();
        ((Canvas) MetalSlug3.canvas).serviceRepaints();
    }

    /** Restores the loaded level to its starting state. */
    public static void resetLevel() {
        bossActive = false;
        killCount = 0;
        spawnCursor = 0;
        dropCounter = 0;
        elapsedTicks = 0;
        hitCount = 0;
        shotCount = 0;
        frameCount = 0;
        enemyCount = 0;
        scrollLock = 0;
        bossIndex = -1;
        checkpointReached = false;
        // For a 14 row map this is 224 px, with groundY at 208, the top of the bottom row.
        mapPixelHeight = mapHeight * 16;
        resetCamera();
        // The camera is reset before cameraX and cameraY are forced to 0 and cameraTop to
        // startCameraY, so these assignments win.
        GameCanvas.cameraX = 0;
        groundY = mapPixelHeight - 16;
        resetScroll();
        scrollX = 0;
        scrollY = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraTop = startCameraY;
        // The player fields set after this call take precedence over whatever resetPlayer sets.
        resetPlayer();
        player.grounded = true;
        currentCheckpoint = -1;
        levelComplete = false;
        player.firing = false;
        player.jumping = false;
        respawnDelay = 6;
        lastSpawnIndex = -1;
        player.alive = true;
        player.state = 0;
        player.heldItem = -1;
        player.posX = playerStartX;
        player.posY = playerStartY;
        scrollSpeed = 0;
        nextSpawn = 0;
        GameCanvas.lives = 2;
        timeLeft = initialTime();
        deathTimer = 0;
        bonusCounter = 0;
        bombs = GameCanvas.bombCount;
        lastHitIndex = -1;
        lastPickup = -1;
        GameCanvas.comboCount = 0;
        GameCanvas.resetInput();
        pendingEvent = -1;
        GameCanvas.counters[1] = 0;
        invincibleTimer = 20;
        bossPhase = -1;
        for (int i = 0; i < 10; i++) {
            bulletPool[i].active = false;
        }
        for (int i = 0; i < 20; i++) {
            explosionPool[i].active = false;
        }
        for (int i = 0; i < 25; i++) {
            enemyPool[i].active = false;
            enemyPool[i].targetIndex = -1;
        }
        for (int i = 0; i < 4; i++) {
            effectPool[i].active = false;
        }
        for (int i = 0; i < spawnCount; i++) {
            spawned[i] = false;
        }
        if (objectCount != 0) {
            for (int i = 0; i < objectCount; i++) {
                objects[i].active = true;
                objects[i].frame = -1;
                // Object health is only set here, so objects receive it when resetLevel follows
                // loading.
                objects[i].health = 15;
                objects[i].alive = true;
                objects[i].posX = (objectColumns[i] & 0xff) * 16;
                objects[i].posY = objectRows[i] * 16;
                objects[i].links[0] = -1;
            }
        }
        // This runs after object positions and flags are restored above.
        resetObjects();
    }
}
