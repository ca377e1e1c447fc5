package unnamed;
import javax.microedition.lcdui.Image;

// This file holds one section of the Enemy class. The section creates new entities in the
// effect, bullet and actor pools, sets their starting frame, position and velocity, and builds
// the child entities of some composite actors. It uses these members declared in other sections:
//   public void initEntity(int, int, int, int, int, int)
//   void setFrame(int, byte[], int, boolean)
//   public void setX(int)
//   public void setY(int)
//   public void setFrameByType(int)
//   public void resetMovement(int)
//   public void reset()
//   public int getX()
//   public int getY()
//   public int getWidth()
//   public int getHeight()
//   public int currentByte()
//   public int currentSignedByte()
//   private static int randomBelow(int)
//   private static void adjustHealth(int, int)
//   private static void computeDirection(int[], int, int, byte, int)
public final class Enemy
implements Runnable
{
    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer REQ_REGISTER_USER;
    private static final Integer INT_EIGHT;
    public static final byte[] animA;
    public static final byte[] animB;
    public static final byte[] animC;
    public static final byte[] animD;
    public static final int[] indexTable;
    public static final byte[] animE;
    public static final byte[] animF;
    public static final byte[] animG;
    public static final byte[] animH;
    public static final byte[] animI;
    public static final byte[] animK;
    public static final byte[] animL;
    public static final byte[] animM;
    public static final byte[] animN;
    public static final byte[] animO;
    public static final byte[] animP;
    public static final byte[] animT;
    public static final byte[] animU;
    public static final byte[] animV;
    public static final byte[] animW;
    public static final byte[] animX;
    public static final byte[] animY;
    public static final byte[] animZ;
    public static final char[] charTable;
    public static final byte[][] animScripts;
    public static final int[] colorTable;
    public static final int[] intTableH2;
    public static final int[] collisionScratch;
    public static final int[] frameIndexE;
    public static final byte[] animR;
    public static final byte[] animAa;
    public static final byte[] animAe;
    public static final byte[] animAg;
    public static final byte[] animAj;
    public static final byte[] animAk;
    public static final byte[] startFrames;
    public static final int startValue;
    public static final int defaultX;
    public static final int defaultY;
    private static short[] entityX;
    private static Enemy[] actors;
    private static Image spriteSheet;
    private static Enemy[] activeSprites;
    private static byte[] actorTypes;
    private static byte[] animSpeed;
    private static int groundLevel2;
    public static Enemy player;
    public static Enemy[] enemies;
    /**
     * The pools treat an entry whose active is false as a free slot, and the spawn methods claim
     * it by setting it true.
     */
    public volatile boolean active;
    public static int activeCount2;
    public static int countBJ;
    public static int attackType;
    public static int activeCount3;
    public int[] animParams;
    public Enemy[] children;
    public int animBits;
    public boolean facingLeft;
    public int[] accum;
    public boolean flipY;
    public int targetIndex;
    public int[] velocity;
    public boolean visible;
    public int frameIndex;
    public byte[] animFrames;
    public byte[] byteBufferG;
    public boolean flagG;
    public int posX;
    public byte[] childOrder;
    public boolean flagH;
    public int posX2;
    public boolean flagI;
    public int actionStage;
    public int kind;
    public int countL;
    public int ageTicks;
    public int countR;
    public int countS;
    public int countU;
    public int idleTicks;
    public int delay;

    /**
     * Takes a free slot among actors[0..9] and starts an effect of the given type with velocity
     * (dx, dy). Returns the slot, or -1 when all ten are active. When counted is true, every
     * effect except kind 8 decrements activeCount2, and reaching zero also clears attackType.
     */
    private static int spawnEffect(
        int type, int x, int y, int dx, int dy, boolean counted)
    {
        int slot;
        int[] scratch = collisionScratch;
        // The scan starts at 9 and counts down, so higher indices are used first. Entries from 10
        // up are never used as effect slots.
        int index = 10;
        while (true)
        {
            if (index == 0)
            {
                slot = -1;
                break;
            }
            if (!actors[--index].active)
            {
                slot = index;
                break;
            }
        }
        if (slot != -1)
        {
            Enemy effect = actors[slot];
            effect.flagH = true;
            effect.kind = type;
            effect.active = true;
            effect.frameIndex = 0;
            effect.facingLeft = false;
            effect.flagG = false;
            effect.delay = 0;
            effect.targetIndex = -1;
            effect.animBits = 0;
            effect.visible = true;
            effect.setFrameByType(15);
            effect.velocity[0] = dx;
            effect.velocity[1] = dy;
            effect.animParams = null;
            // computeDirection fills the shared collisionScratch, and entries 2 and 3 are read
            // right below. Only the low 8 bits of velocity[0] reach it, so a dx of 200 is seen as
            // -56.
            Enemy.computeDirection(scratch, 0, 0, (byte) effect.velocity[0], effect.velocity[1]);
            effect.facingLeft = scratch[3] != 0;
            int frameOffset = scratch[2];
            // trimmedOffset compresses the direction offset: 0 stays 0, 1 becomes 0, 2 and 3
            // become 1, and 4 becomes 2. Negative values are unchanged.
            int trimmedOffset = frameOffset;
            if (trimmedOffset > 0)
            {
                --trimmedOffset;
            }
            if (trimmedOffset > 1)
            {
                --trimmedOffset;
            }
            switch (effect.kind)
            {
                case 0:
                {
                    effect.setFrame(0, startFrames, startFrames.length, true);
                    break;
                }
                case 1:
                {
                    // Cases 1 and 13 pass the untrimmed offset, and cases 2 and 3 the trimmed one,
                    // each negated.
                    effect.setFrame(2, animM, -frameOffset, true);
                    if (dx == 0)
                    {
                        effect.posX2 += GameCanvas.fixedFromInt(animT[GameCanvas.tickCount % animT.length]);
                        break;
                    }
                    effect.posX += GameCanvas.fixedFromInt(animT[GameCanvas.tickCount % animT.length]);
                    break;
                }
                case 2:
                {
                    effect.setFrame(4, animP, -trimmedOffset, true);
                    // The arithmetic shift divides by 16, rounding toward negative infinity: 40
                    // becomes 2 and -40 becomes -3.
                    effect.velocity[0] >>= 4;
                    effect.velocity[1] >>= 4;
                    break;
                }
                case 3:
                {
                    effect.setFrame(3, animO, -trimmedOffset, false);
                    break;
                }
                case 4:
                {
                    // delay keeps the spawn tick, and the velocity set from dx and dy is doubled.
                    effect.delay = GameCanvas.tickCount;
                    effect.actionStage = 0;
                    effect.velocity[0] *= 2;
                    effect.velocity[1] *= 2;
                    effect.setFrame(9, animAj, animAj.length, false);
                    break;
                }
                case 5:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    // With dx 0, velocity[1] holds the fixed-point distance from y to the top edge
                    // (dy < 0) or to the bottom edge. For example, y 50 on a screen 320 high gives
                    // fixedFromInt(270). Otherwise the same is done for x against screenWidth,
                    // with dx choosing the edge.
                    if (dx == 0)
                    {
                        effect.idleTicks = 1;
                        effect.velocity[0] = GameCanvas.fixedFromInt(5);
                        if (dy < 0)
                        {
                            effect.velocity[1] = -GameCanvas.fixedFromInt(y);
                        } else {
                            effect.velocity[1] = GameCanvas.fixedFromInt(GameCanvas.screenHeight - y);
                        }
                    } else
                    {
                        effect.idleTicks = 0;
                        effect.velocity[1] = GameCanvas.fixedFromInt(5);
                        if (dx < 0)
                        {
                            effect.velocity[0] = -GameCanvas.fixedFromInt(x);
                        } else {
                            effect.velocity[0] = GameCanvas.fixedFromInt(GameCanvas.screenWidth - x);
                        }
                    }
                    effect.animParams[1] = 5;
                    effect.animBits = 1;
                    effect.ageTicks = GameCanvas.tickCount;
                    break;
                }
                case 8:
                {
                    effect.flagG = true;
                    effect.setFrame(7, animA, animA.length, true);
                    break;
                }
                case 9:
                {
                    // Mirrors the facing that computeDirection produced.
                    effect.facingLeft = !effect.facingLeft;
                    effect.flagG = true;
                    effect.setFrame(6, animAe, animAe.length, true);
                    break;
                }
                case 10:
                {
                    effect.setFrame(11, animD, animD.length, true);
                    break;
                }
                case 11:
                {
                    effect.setFrame(8, animB, animB.length, true);
                    break;
                }
                case 12:
                {
                    effect.setFrame(15, animF, animF.length, true);
                    break;
                }
                case 13:
                {
                    effect.setFrame(12, animN, -frameOffset, true);
                    break;
                }
                case 14:
                {
                    effect.setFrame(13, animC, animC.length, true);
                    break;
                }
                case 15:
                {
                    effect.setFrame(14, animE, animE.length, true);
                    effect.resetMovement(2);
                    break;
                }
                case 16:
                {
                    effect.setFrame(16, animG, animG.length, true);
                    break;
                }
                case 17:
                {
                    effect.setFrame(17, animH, animH.length, true);
                    break;
                }
                case 18:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    effect.idleTicks = 1;
                    effect.velocity[0] = GameCanvas.fixedFromInt(GameCanvas.screenWidth / 5);
                    if (dy >= 0) {
                        // For dy >= 0 the distance runs down to groundLevel2 less viewY. For
                        // example, groundLevel2 300, viewY 40 and y 100 give fixedFromInt(160).
                        effect.velocity[1] = GameCanvas.fixedFromInt(groundLevel2 - GameCanvas.viewY - y);
                    } else {
                        effect.velocity[1] = -GameCanvas.fixedFromInt(y);
                    }
                    effect.animParams[1] = 9;
                    effect.animBits = 25;
                    effect.ageTicks = 0;
                    break;
                }
                case 19:
                {
                    effect.setFrame(19, animI, animI.length, true);
                    effect.flagG = true;
                    break;
                }
                case 20:
                {
                    effect.facingLeft = !effect.facingLeft;
                    effect.flagG = true;
                    effect.setFrame(20, animAa, animAa.length, true);
                    break;
                }
                case 21:
                {
                    effect.setFrame(21, animL, animL.length, true);
                    effect.resetMovement(-1);
                    effect.byteBufferG[1] = 1;
                    effect.velocity[0] = startValue;
                    effect.flagG = false;
                    break;
                }
                case 22:
                {
                    effect.setFrameByType(36);
                    effect.resetMovement(2);
                    break;
                }
                case 23:
                {
                    effect.frameIndex = -1;
                    effect.animParams = new int[2];
                    effect.idleTicks = 2;
                    // Shifts the spawn x by half the horizontal velocity in whole units before the
                    // position is stored below. If fixedToInt gives 10, x grows by 5.
                    x += GameCanvas.fixedToInt(effect.velocity[0]) >> 1;
                    effect.animParams[1] = 30;
                    effect.animBits = 30;
                    effect.ageTicks = 0;
                    break;
                }
                case 24:
                {
                    effect.setFrame(22, animK, animK.length, true);
                    break;
                }
                case 25:
                {
                    effect.setFrame(8, animB, animB.length, true);
                    effect.resetMovement(-1);
                    effect.velocity[1] = defaultY;
                    effect.velocity[0] = defaultX;
                    effect.flagG = false;
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The stored position comes from x and y, including any change made in the switch. x
            // plus GameCanvas.scoreCounter goes to posX2 and y plus GameCanvas.viewY to posX, both
            // in fixed point.
            effect.posX2 = GameCanvas.fixedFromInt(x + GameCanvas.scoreCounter);
            effect.posX = GameCanvas.fixedFromInt(y + GameCanvas.viewY);
            if (counted)
            {
                effect.countL = 0;
                // Kind 8 never changes activeCount2. For other kinds the count drops by one, and
                // at zero or below it is clamped to 0 and attackType reset to 0. The slot is
                // returned on either path.
                if (0 == 0 && effect.kind != 8)
                {
                    if (--activeCount2 <= 0)
                    {
                        activeCount2 = 0;
                        attackType = 0;
                        return slot;
                    }
                }
            } else
            {
                // countL separates counted effects (0) from uncounted ones (1).
                effect.countL = 1;
            }
        }
        return slot;
    }

    /**
     * Takes a free slot among activeSprites[0..19], scanning from 19 down, and places a bullet at
     * rest at (x, y). Returns the slot, or -1 when all twenty are active. Types 5, 6 and 12
     * replace the default frame type 16, and type 0 keeps it.
     */
    private static int spawnBullet(int type, int x, int y, boolean splash)
    {
        int slot;
        int index = 20;
        while (true)
        {
            if (index == 0)
            {
                slot = -1;
                break;
            }
            if (!activeSprites[--index].active)
            {
                slot = index;
                break;
            }
        }
        if (slot != -1)
        {
            Enemy bullet = activeSprites[slot];
            bullet.frameIndex = 0;
            bullet.active = true;
            bullet.setX(x);
            bullet.setY(y);
            bullet.velocity[0] = 0;
            bullet.velocity[1] = 0;
            bullet.kind = type;
            bullet.ageTicks = -1;
            bullet.setFrameByType(16);
            switch (type)
            {
                case 12:
                {
                    bullet.setFrameByType(8);
                    bullet.setFrame(type, animX, animX.length, false);
                    break;
                }
                case 6:
                {
                    bullet.setFrameByType(21);
                    bullet.setFrame(type, animW, animW.length, false);
                    break;
                }
                case 5:
                {
                    bullet.setFrameByType(22);
                    bullet.setFrame(type, animV, animV.length, false);
                    break;
                }
                case 0:
                {
                    bullet.setFrame(type, animU, animU.length, false);
                }
            }
            // A type-0 splash hits each active kind-0 enemy in slots 0..24 that is not a part
            // (flagI) and has countS -1. The centres must be under 32 apart on both axes: a gap of
            // 31 hits, 32 does not.
            if (splash && type == 0)
            {
                Enemy source = activeSprites[slot];
                for (int i = 0; i < 25; ++i)
                {
                    Enemy target = enemies[i];
                    if (target.active && !target.flagI && target.kind == 0 && target.countS == -1)
                    {
                        int distanceX = Math.abs(target.getX() + target.getWidth() / 2 - (source.getX() + source.currentByte() / 2));
                        int distanceY = Math.abs(target.getY() + target.getHeight() / 2 - (source.getY() + source.currentSignedByte() / 2));
                        if (distanceX >= 32 || distanceY >= 32) continue;
                        // Setting countS to tickCount + 4 keeps this enemy out of later splashes
                        // until countS is back to -1.
                        target.countS = GameCanvas.tickCount + 4;
                        Enemy.adjustHealth(i, 4);
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Takes a free slot in enemies, scanning from index 24 down, and configures it by type.
     * Returns the slot, or -1 when the pool is full or the type is not listed. Types 0, 1, 2, 3,
     * 12 and 13 are all stored as kind 0. Composite types 23, 25 and 26 call this method again for
     * their parts, so one call can claim up to five slots.
     */
    private static int spawnActor(int speedIndex, int type, int x, int y)
    {
        Enemy actor;
        int slot = 25;
        while (true)
        {
            if (slot == 0)
            {
                slot = -1;
                break;
            }
            if (!enemies[--slot].active) break;
        }
        if (slot != -1)
        {
            actor = enemies[slot];
            actor.reset();
            // Types 5, 6, 7, 10, 15, 17, 23, 25 and 26 read animSpeed[speedIndex] with no check,
            // so they must never be spawned with speedIndex -1. Only type 16 guards it. Every part
            // spawned by a composite below passes -1 and is of a type that does not read
            // animSpeed.
            switch (type)
            {
                case 16:
                {
                    actor.initEntity(27, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(1);
                    actor.setFrame(0, animZ, animZ.length, true);
                    // The guard is needed because type 23 spawns this type as a part with
                    // speedIndex -1.
                    if (speedIndex > -1)
                    {
                        actor.countR = animSpeed[speedIndex];
                    }
                    break;
                }
                case 1:
                {
                    actor.initEntity(13, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 16);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 7:
                {
                    actor.initEntity(5, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 4);
                    actor.flipY = true;
                    type = 7;
                    actor.countU = 6;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 5;
                    actor.countR = animSpeed[speedIndex];
                    actor.setFrame(0, animAk, animAk.length, true);
                    break;
                }
                case 6:
                {
                    actor.initEntity(4, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 4);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.countR = animSpeed[speedIndex];
                    type = 6;
                    break;
                }
                case 5:
                {
                    actor.initEntity(11, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 5;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.flagG = false;
                    actor.resetMovement(3);
                    actor.countR = animSpeed[speedIndex];
                    type = 5;
                    break;
                }
                case 17:
                {
                    actor.initEntity(10, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.setFrame(0, animAg, animAg.length, true);
                    actor.countR = animSpeed[speedIndex];
                    actor.flipY = true;
                    actor.facingLeft = true;
                    break;
                }
                case 12:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 32);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 13:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 2);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 2:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 10);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 3:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 9);
                    type = 0;
                    actor.flipY = true;
                    break;
                }
                case 0:
                {
                    actor.initEntity(8, 0, GameCanvas.tickCount + 1, indexTable[type], 3, 4);
                    actor.flipY = true;
                    type = 0;
                    break;
                }
                case 15:
                {
                    actor.initEntity(9, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.flagG = false;
                    actor.resetMovement(3);
                    actor.countR = animSpeed[speedIndex];
                    type = 15;
                    break;
                }
                case 10:
                {
                    actor.initEntity(12, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.delay = -1;
                    actor.countR = animSpeed[speedIndex];
                    type = 10;
                    break;
                }
                case 22:
                {
                    actor.initEntity(25, 0, 0, 0, 11, 0);
                    break;
                }
                case 18:
                {
                    actor.initEntity(25, 0, 0, 0, 8, 0);
                    break;
                }
                case 21:
                {
                    actor.initEntity(36, 0, 0, 0, 18, 0);
                    break;
                }
                case 19:
                {
                    actor.initEntity(36, 0, 0, 0, 15, 0);
                    break;
                }
                case 20:
                {
                    actor.initEntity(36, 0, 0, 0, 16, 0);
                    break;
                }
                case 26:
                {
                    actor.initEntity(36, 30, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    actor.countU = 1;
                    actor.animFrames = new byte[6];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.animFrames[2] = 2;
                    actor.animFrames[3] = 3;
                    actor.animFrames[4] = 8;
                    actor.animFrames[5] = 15;
                    actor.countR = animSpeed[speedIndex];
                    actor.countL = 0;
                    actor.children = new Enemy[5];
                    actor.childOrder = new byte[]{2, 3, -1, 0, 1};
                    // Each part needs its own free slot in enemies, because the returned index
                    // goes straight into enemies[...].
                    int firstSlot = spawnActor(-1, 1, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    actor.children[0].visible = false;
                    actor.children[0].setFrame(15, animR, -3, false);
                    int secondSlot = spawnActor(-1, 19, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    int thirdSlot = spawnActor(-1, 20, 0, 0);
                    // Parts are stored by fixed index rather than spawn order. The type-20 part
                    // goes to children[3] and the type-21 part to children[2].
                    actor.children[3] = enemies[thirdSlot];
                    actor.children[3].flagI = true;
                    actor.children[3].posX2 = 0;
                    actor.children[3].posX = 0;
                    actor.children[3].visible = false;
                    int fourthSlot = spawnActor(-1, 21, 0, 0);
                    actor.children[2] = enemies[fourthSlot];
                    actor.children[2].flagI = true;
                    actor.children[2].posX2 = 0;
                    actor.children[2].posX = 0;
                    actor.children[2].visible = false;
                    break;
                }
                case 24:
                {
                    actor.initEntity(29, 0, GameCanvas.tickCount + 1, 0, 0, 0);
                    actor.setFrame(0, animScripts[0], animScripts[0].length, false);
                    break;
                }
                case 14:
                {
                    actor.initEntity(23, 1, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.flipY = true;
                    type = 14;
                    break;
                }
                case 23:
                {
                    actor.initEntity(28, 0, GameCanvas.tickCount + 1, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    actor.setFrame(0, animY, animY.length, true);
                    actor.countU = 2;
                    actor.animFrames = new byte[2];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.countR = animSpeed[speedIndex];
                    actor.children = new Enemy[2];
                    actor.childOrder = new byte[]{0, 1, -1};
                    int firstSlot = spawnActor(-1, 24, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    actor.children[0].posX2 = 2;
                    actor.children[0].posX = 52;
                    int secondSlot = spawnActor(-1, 16, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    // Type 16 skips countR when spawned with speedIndex -1, so this part's countR
                    // is filled here instead.
                    actor.children[1].countR = Enemy.randomBelow(10);
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    break;
                }
                case 25:
                {
                    actor.initEntity(25, 10, GameCanvas.tickCount + 20, indexTable[type], 0, 0);
                    actor.resetMovement(0);
                    // accum[0] starts 50 below the player's posX2, for example 70 when
                    // player.posX2 is 120.
                    actor.accum[0] = player.posX2 - 50;
                    actor.countU = 1;
                    actor.animFrames = new byte[3];
                    actor.animFrames[0] = 0;
                    actor.animFrames[1] = 1;
                    actor.animFrames[2] = 2;
                    actor.countR = animSpeed[speedIndex];
                    // This type always starts at y 208, whatever y was passed. x is still taken
                    // from the argument.
                    y = 208;
                    actor.children = new Enemy[3];
                    actor.childOrder = new byte[]{-1, 1, 0};
                    int firstSlot = spawnActor(-1, 18, 0, 0);
                    actor.children[0] = enemies[firstSlot];
                    actor.children[0].flagI = true;
                    int secondSlot = spawnActor(-1, 22, 0, 0);
                    actor.children[1] = enemies[secondSlot];
                    actor.children[1].flagI = true;
                    actor.children[1].posX2 = 0;
                    actor.children[1].posX = 0;
                    actor.children[1].visible = false;
                    break;
                }
                default:
                {
                    // An unlisted type returns -1 after reset() has already run on the slot. kind,
                    // position, timers[5] and activeCount3 are left untouched.
                    return -1;
                }
            }
            GameCanvas.timers[5] = 0;
            // activeCount3 counts every spawned entry, parts included. A type-26 actor raises it
            // by 5 (parent and four parts), and types 23 and 25 raise it by 3 each.
            ++activeCount3;
            actor.kind = type;
            // Unlike spawnEffect, x and y are stored as given, with no fixedFromInt conversion and
            // no view offset. x goes to posX2 and y to posX.
            actor.posX2 = x;
            actor.posX = y;
        }
        return slot;
    }

}
