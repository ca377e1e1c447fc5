package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Enemy implements Runnable
{
    public volatile boolean active;
    private static final Integer REQ_GET_HIGH_SCORE;
    private static final Integer INT_ONE;
    private static final Integer INT_TWO;
    private static final Integer INT_THREE;
    private static final Integer INT_FOUR;
    private static final Integer REQ_REGISTER_USER;
    private static final Integer INT_EIGHT;

    public static final byte[] animA;
    public static final byte[] animB;
    public static final byte[][] frameData2;
    public static final char[] charTable;
    public static final byte[][] animScripts;
    public static final int[] colorTable;
    public static final int[] intTableH2;
    public static final int[] colorTable2;
    public static final int[] colorTable3;
    public static final int[] frameIndexC;
    public static final int[] colorTable4;
    public static final int[] frameIndexE;
    public static final byte[] byteTableO2;
    public static final int[] frameOffsetsA;
    public static final int[] flagTable;
    public static final int[] frameOffsetsC;
    public static final int[] frameOffsetsD;
    public static final int[] frameOffsetsE;
    public static final int[] frameOffsetsF;
    public static final int[] angleTable;
    public static final int[] frameOffsetsH;
    public static final int[] frameOffsetsI;
    public static final int[] frameOffsetsJ;
    public static final int[] frameOffsetsK;
    public static final int[] frameOffsetsL;
    public static final int[] frameDelays;
    public static final byte[] byteTableAF;
    public static final int[] frameOffsetsN;
    public static final int[] frameOffsetsO;
    public static final int[] frameOffsetsP;
    public static final int[] actionIds;
    public static final int BASE_Y;
    public static final int GRAVITY;

    private static int groundLevel;
    private static int activeCount;
    private static char[] charBufferA;
    private static short lastKey;
    private static Image backgroundImage;
    private static Enemy activeConnection;
    private static short[] entityY;
    private static Enemy[] activeSprites;
    private static Enemy[] buttons;
    private static Enemy[] actors2;
    private static byte[] actorTypes;
    private static boolean cancelPending;
    private static byte[] actorFlags;
    private static int countBG;
    private static int lastTick;
    private static int countDN;
    public static MIDlet midlet;
    public static short[][] frameData;
    public static byte[] byteBufferA;
    public static String appSetting;
    public static int countC;
    public static String pendingCommand;
    public static Enemy player;
    public static Enemy[] enemies;
    public static int[] intTableAB;
    public static int[] intTableAF;
    public static int animState;
    public static int[] itemDataA;
    public static int actionCooldown;
    public static int nextState;
    public static int attackTick;
    public static int countBJ;
    public static int currentState;
    public static int activeCount3;
    public static int countDF;
    public static int countDK;
    public static int queueSize;
    public static int attackMode;
    private Vector messageTypes;
    private Vector messageTargets;
    private Vector messageTexts;
    private Vector messageIds;
    private byte[] byteBufferI;
    private boolean flagJ;
    private int frameIndex2;
    public Enemy[] children;
    public int animBits;
    public int countB;
    public boolean facingLeft;
    public boolean flipY;
    public int[] collisionFlags;
    public boolean flagD;
    public int targetIndex;
    public int[] velocity;
    public boolean visible;
    public int frameIndex;
    public byte[] animFrames;
    public boolean atEdge;
    public int countF;
    public boolean flagG;
    public int posX;
    public byte[] childOrder;
    public boolean flagH;
    public int posX2;
    public boolean flagI;
    public int actionStage;
    public int state;
    public int kind;
    public int countL;
    public int moveState;
    public int anchorY2;
    public int countO;
    public int ageTicks;
    public int attackRange2;
    public int countS;
    public int countT;
    public int countU;
    public int delay;
    
    private static boolean isPathClear()
    {
        if(player.atEdge)
        {
            int x;
            int y;
            x = player.getY() - 16;
            y = player.getX() - 8;
            int i = tileAt(y, x);
            int j = tileAt(y + 16, x);
            if((i & 0x2000) != 0 || (i & 0x1000) != 0)
            {
                player.atEdge = true;
                return false;
            }
            if((j & 0x2000) != 0 || (j & 0x1000) != 0)
            {
                player.atEdge = true;
                return false;
            } else
            {
                player.atEdge = false;
            }
        }
        return true;
    }

    private static void landOnGround(int offset)
    {
        player.setY(player.getY() - offset);
        player.moveState = 0;
        player.actionStage = 0;
        player.flagD = true;
        if(attackMode == 4 || attackMode == 9)
        {
            attackMode = 0;
            actionCooldown = 0;
        }
    }

    public static void clearQueue()
    {
        queueSize = 0;
        for(int i = 0; i < 32; i++)
        {
            intTableAF[i] = 0;
            intTableAB[i] = 0;
            itemDataA[i] = 0;
        }

    }

    public static void queueEntry(int i, int j, int k)
    {
        if(queueSize < 32)
        {
            intTableAF[queueSize] = i;
            intTableAB[queueSize] = j;
            itemDataA[queueSize++] = k;
        }
    }

    private void sendNickname(Enemy unAction)
    {
        StringBuffer nick = new StringBuffer();
        int loggedIn = fetchUserProperty("nickname", nick);
        if(!active && loggedIn > 0)
        {
            nick.toString();
        }
    }

    public static void shutdownEngine()
    {
        if(activeConnection != null)
        {
            activeConnection.wakeUp();
            activeConnection = null;
        }
    }

    public static void computeViewOffset()
    {
        int yCur = GameCanvas.screenHeight - getTopMargin() - getBottomMargin();
        if(0 == 0)
            yCur /= 4;
        if(0 == 0)
            groundLevel = yCur + getBottomMargin();
    }

    private static boolean isPlayable()
    {
        if(attackMode == 7 || attackMode == 6 || attackMode == 1)
            return false;
        return true;
    }

    private static boolean isSolidAt(int i, int j)
    {
        int k = tileAt(i, j);
        if(k == 0 || (k & 0x8000) == 0)
            return false;
        else
            return true;
    }

    private static boolean isOnScreen(int index)
    {
        Enemy e = enemies[index];
        int xCur = e.getX() + e.getWidth() / 2;
        if(xCur <= 0 || xCur >= GameCanvas.screenWidth)
            return false;
        else
            return true;
    }

    private static void updateFacing(int index)
    {
        Enemy e = enemies[index];
        boolean flag;
        if(e.posX2 > (player.posX2 + player.getWidth()))
        {
            flag = true;
        } else
        {
            if(e.posX2 + e.getWidth() < player.posX2)
                flag = false;
            else
                return;
        }
        e.facingLeft = flag;
    }

    private static void releaseSlot(int index)
    {
        Enemy e = enemies[index];
        if(e.kind == 0 && e.velocity[0] != -1)
        {
            Enemy e1 = actors2[e.velocity[0]];
            if(e1.active)
                e1.velocity[0] = -1;
        }
        activeCount3--;
        e.active = false;
    }

    public int projectPoint(int idx, int anchor)
    {
        boolean dir = facingLeft;
        if(dir)
            return getTopEdge(anchor, idx);
        else
            return getBottomEdge(anchor, idx);
    }

    /**
     * Create a new enemy entity of the given type.
     * Looks up the slot index from the type mapping and resets the entity's state.
     *
     * @param type - enemy type to create
     */
    public Enemy(int type)
    {
        int i = 0;
        while(i < countC) 
        {
            if(type == byteBufferA[i]) 
            {
                frameIndex2 = i;
                reset();
                break;
            }
            i++;
        }
    }

    /**
     * Change the frame/animation table of an existing enemy to a new type.
     * Same lookup logic as the enemy constructor but can be called on existing enemies.
     */
    public void setFrameByType(int type) {
        int i = 0;
        while(i < countC) {
            if(type == byteBufferA[i]) {
                frameIndex2 = i;
                break;
            }
            i++;
        }
    }

    public void setY(int y)
    {
        int offset;
        if(!flagH)
            offset = GameCanvas.viewY;
        else
            offset = GameCanvas.fixedFromInt(GameCanvas.viewY);
        posX = y + offset;
    }

    public void setX(int x)
    {
        int offset;
        if(!flagH)
            offset = GameCanvas.scoreCounter;
        else
            offset = GameCanvas.fixedFromInt(GameCanvas.scoreCounter);
        posX2 = x + offset;
    }

    public int getX()
    {
        int x = flagH ? GameCanvas.fixedToInt(posX2) : posX2;
        return x - GameCanvas.scoreCounter;
    }

    public int getY()
    {
        int y = flagH ? GameCanvas.fixedToInt(posX) : posX;
        return y - GameCanvas.viewY;
    }

    public int getWidth()
    {
        int index = frameIndex * 6;
        if(index >= frameData[frameIndex2].length || index < 0)
            index = 0;

        return frameData[frameIndex2][index + 4];
    }

    public int getHeight()
    {
        int index = frameIndex * 6;
        if(index >= frameData[frameIndex2].length || index < 0)
            index = 0;

        return frameData[frameIndex2][index + 5];
    }

    public void drawSprite(Graphics g)
    {
        int base = frameIndex * 6 + 0;
        drawEntity(g, posX2 - frameData[frameIndex2][base], posX);
    }

    public void drawWorld(Graphics g)
    {
        drawEntity(g, posX2 - GameCanvas.scoreCounter, posX - GameCanvas.viewY);
    }

    public synchronized void queueOne(Enemy Enemy)
    {
        messageTypes.addElement(INT_ONE);
        messageTargets.addElement(Enemy);
        messageTexts.addElement(null);
        messageIds.addElement(new Integer(++ countDN));
        notify();
    }


    public synchronized void queueFour(Enemy enemy)
    {
        messageTypes.addElement(INT_FOUR);
        messageTargets.addElement(enemy);
        messageTexts.addElement(null);
        messageIds.addElement(new Integer(++ countDN));
        notify();
    }

    public synchronized void queueThree(int remainder, String name, Enemy enemy)
    {
        messageTypes.addElement(INT_THREE);
        messageTargets.addElement(enemy);

        String code = Integer.toString(remainder);
        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++ countDN));
        notify();
    }

    /**
     * Queue a request carrying the given action code.
     *
     * @return id of the queued request
     */
    public synchronized int queueEight(int action, String itemName, String price, Enemy enemy)
    {
        messageTypes.addElement(INT_EIGHT);
        messageTargets.addElement(enemy);

        String code = action + "|" + "";
        messageTexts.addElement(code);

        messageIds.addElement(new Integer(++ countDN));
        notify();

        return countDN;
    }

    public synchronized void queueHighScore(String name, int score, Enemy enemy) {
        messageTypes.addElement(REQ_GET_HIGH_SCORE);
        messageTargets.addElement(enemy);

        String userhash = "";
        String code = userhash + "|" + score;

        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++ countDN));
        notify();
    }

    public synchronized void queueRegister(String username, String userhash, Enemy enemy) {
        messageTypes.addElement(REQ_REGISTER_USER);
        messageTargets.addElement(enemy);

        String code;
        if (userhash != null) {
            code = username + "|" + userhash;
        } else {
            code = username;
        }


        messageTexts.addElement(code);
        messageIds.addElement(new Integer(++countDN));
        notify();
    }

    public Enemy (MIDlet m, String str)
    {
        messageTypes =new Vector();
        messageTargets =new Vector();
        messageTexts =new Vector();
        messageIds =new Vector();
        active = false;
        if (str == null)
        {
            midlet = m;
            appSetting = midlet.getAppProperty("UNITYLANGUAGE");
            if (appSetting != null)
            {
                appSetting = appSetting.trim();
            } else
            {
                appSetting = "";
            }
        } else
        {
            setAppContext(m, str);
        }
        new Thread(this).start();
    }

    /**
     * Reset all fields to default values and mark the entity active.
     */
    public void reset()
    {
        active = true;
        kind = 0;
        countL = 0;
        state = 0;
        flagI = false;
        children = null;
        childOrder = null;
        frameIndex = 0;
        targetIndex = -1;
        countO = 0;
        flagJ = false;
        countB = 0;
        flipY = false;
        facingLeft = false;
        countU = 0;
        animFrames = null;
        posX2 = 0;
        posX = 0;
        visible = true;
        atEdge = false;
        delay = 0;
        anchorY2 = 0;
        moveState = 0;
        actionStage = 0;
        countS = -1;
        animBits = 0;
        countT = -1;
        flagH = false;
        ageTicks = -1;
        attackRange2 = 0;
        flagG = false;
        flagD = false;
        if(velocity == null)
            velocity = new int[2];
        velocity[0] = -1;
        velocity[1] = -1;
    }

    /**
     * Advance all active activeSprites[] entities one frame.
     * Applies velocity to position, converts to screen coords, applies gravity
     * to kinds 11-13 and advances the animation script. Deactivates sprites
     * without a script or whose lifetime has run out.
     */
    private static void updateSprites()
    {
        int i = 20;
        do
        {
            if(i == 0)
                break;
            i--;
            Enemy e = activeSprites[i];
            if(e.active)
            {
                e.posX2 += e.velocity[0];
                e.posX += e.velocity[1];
                e.setX(e.posX2 - GameCanvas.scoreCounter);
                e.setY(e.posX - GameCanvas.viewY);
                if(e.kind == 11 || e.kind == 12 || e.kind == 13)
                    e.velocity[1] += GRAVITY / 800;
                e.advanceScript();
                if(e.targetIndex == -1 || (GameCanvas.tickCount > e.ageTicks && e.ageTicks != -1))
                    e.active = false;
            }
        } while(true);
    }

    public void setFrame(int scriptIndex, byte[] anim, int restartFrame, boolean preserve)
    {
        if(scriptIndex != targetIndex)
        {
            flagJ = preserve;
            targetIndex = scriptIndex;
            byteBufferI = anim;
            byte byte0;
            if(restartFrame <= 0)
            {
                restartFrame = -restartFrame;
                byte byte1 = anim[0];
                int j = byte1 + 1;
                if(restartFrame > byte1)
                    restartFrame = 0;
                for(int k = 0; k < restartFrame; k++)
                    j += anim[k + 1];

                byte0 = anim[restartFrame + 1];
                countO = j;
                countF = countO;
            } else
            {
                countO = 0;
                byte0 = (byte)restartFrame;
                countF = countO;
            }
            countB = byte0;
            advanceScript();
            countO--;
        }
    }

    private static void computeDirection(int ai[], int x, int y, int targetX, int targetY)
    {
        int dx;
        if(x < targetX - 15)
            dx = 1;
        else
            if(x > targetX + 15)
                dx = -1;
            else
                dx = 0;
        ai[0] = dx;
        int dy;
        if(y < targetY - 15)
            dy = 1;
        else
            if(y > targetY + 15)
                dy = -1;
            else
                dy = 0;
        ai[1] = dy;
        int direction;
        if(ai[1] < 0)
            if(ai[0] == 0)
                direction = 0;
            else
                direction = 1;
        else
            if(ai[1] > 0)
            {
                if(ai[0] != 0)
                    direction = 3;
                else
                    direction = 4;
            } else
            {
                direction = 2;
            }
        ai[2] = direction;
        ai[3] = ai[0] >= 0 ? 0 : 1;
    }

    private static boolean moveSprite(int index, boolean dir, boolean bCheckHorz, int speed)
    {
        Enemy e = enemies[index];
        boolean success = canStep(e, dir);
        speed *= (dir ? -1 : 1);
        if(success && bCheckHorz && !isSolidAt(e.getX() + speed, e.getY()))
            success = false;
        if(success)
        {
            e.facingLeft = dir;
            e.posX2 += speed;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Spawn an effect from the buttons[] pool if a slot is available.
     * Returns the slot index on success, or -1 when all 4 slots are in use.
     *
     * @param type      effect type
     * @param countL    value stored in the effect's countL
     * @param x         screen X position
     * @param y         screen Y position
     * @return slot index (0-3) on success, -1 if pool is full
     */
    private static int spawnSprite(int type, int countL, int x, int y)
    {
        int i = 4;
        do
        {
            if(i == 0)
            {
                i = -1;
                break;
            }
            i--;
        } while(buttons[i].active);
        if(i != -1)
        {
            Enemy e = buttons[i];
            e.active = true;
            e.ageTicks = 0;
            e.countT = player.getY() - 32;
            e.kind = type;
            e.countL = countL;
            e.flagD = false;
            e.setFrame(type, frameData2[type], frameData2[type].length, true);
            e.frameIndex = frameData2[type][0];
            e.setX(x);
            e.setY(y);
            e.flagG = false;
        }
        return i;
    }

    /**
     * Check if an enemy can step horizontally in the given direction.
     * Tests both foot and head tile collision, plus solid Enemy overlap.
     *
     * @param enemy   the entity to test
     * @param goLeft  true for left, false for right
     * @return true if horizontal movement is unobstructed
     */
    private static boolean canStep(Enemy enemy, boolean goLeft)
    {
        int footY = enemy.getY() - 16;
        int headY = enemy.getY() - 1;
        int checkX = enemy.getX();
        checkX += !goLeft ? 16 : -16;
        int footTile = tileAt(checkX, footY) & 0x1000;
        int headTile = tileAt(checkX, headY);
        if(footTile != 0 || (headTile & 0x1000) != 0)
            return false;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy obstacle = actors2[i];
            if(obstacle.active && (actorFlags[i] & 1) != 0 && checkX >= obstacle.getX() && checkX < obstacle.getX() + obstacle.getWidth() && headY >= obstacle.getY() - 16 && headY <= obstacle.getY() + obstacle.getHeight())
                return false;
        }

        return true;
    }

    /**
     * Find the Y-offset of a climbable surface at the entity's position.
     * Checks solid tiles first, then Enemy-based ladders/platforms.
     *
     * @param enemy the entity to check
     * @return Y-offset of the surface, or -1 if not on a climbable surface
     */
    private static int findClimbRow(Enemy enemy)
    {
        int leftX = enemy.getX() - 8;
        int footY = enemy.getY();
        int rightX = leftX + 16;
        int leftTile = tileAt(leftX, footY);
        int rightTile = tileAt(rightX, footY);
        if((leftTile != 0 && (leftTile & 0x8000) != 0) ||
            (rightTile != 0 && (rightTile & 0x8000) != 0))
            return (footY + GameCanvas.viewY) % 16;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy platform = actors2[i];
            if(platform.active && (actorFlags[i] & 4) != 0 && leftX > platform.getX() && rightX < platform.getX() + platform.getWidth() && footY >= platform.getY() && footY < platform.getY() + 16)
                return (footY + GameCanvas.viewY) % 16;
        }

        return -1;
    }

    /**
     * Find the Y-offset of a climbable surface beneath the player.
     * Checks solid tiles first, then Enemy-based ladders/platforms.
     *
     * @return Y-offset of the surface, or -1 if not on a climbable surface
     */
    private static int getPlayerLane()
    {
        int leftX = player.getX() - 8;
        int footY = player.getY();
        int rightX = leftX + 16;
        int leftTile = tileAt(leftX, footY) & 0x8000;
        int rightTile = tileAt(rightX, footY);
        if(leftTile != 0 || (rightTile & 0x8000) != 0)
            return (footY + GameCanvas.viewY) % 16;
        for(int i = 0; i < activeCount; i++)
        {
            Enemy platform = actors2[i];
            if(platform.active && (actorFlags[i] & 4) != 0 && leftX > platform.getX() && rightX < platform.getX() + platform.getWidth() && footY >= platform.getY() && footY < platform.getY() + 16)
                return (footY + GameCanvas.viewY) % 16;
        }

        return -1;
    }

    /**
     * Get the current animation frame index for the player based
     * on attack mode, movement state, and edge detection.
     *
     * @return animation frame index into the player's frame data
     */
    private static int getFrameIndex()
    {
        int frame = player.frameIndex;
        if(0 == 0)
        {
            if(attackMode == 6)
                frame = frameOffsetsJ[attackTick];
            else
            if(attackMode == 7)
                frame = frameOffsetsK[attackTick];
            else
            if(player.moveState == 0)
            {
                if(!player.atEdge)
                {
                    if(animState == 1)
                        switch(attackMode)
                        {
                        case 8:
                            frame = frameOffsetsL[attackTick] + countDK;
                            break;

                        case 1:
                            frame = frameIndexE[attackTick] + countDK;
                            break;

                        case 5:
                            frame = colorTable3[attackTick] + countDK;
                            break;

                        case 3:
                            frame = colorTable2[attackTick] + countDK;
                            break;

                        case 2:
                            frame = colorTable4[attackTick] + countDK;
                            break;

                        default:
                            frame = colorTable[countDK];
                            break;
                        }
                    else
                    if(animState == 0)
                        switch(attackMode)
                        {
                        case 1:
                            frame = frameOffsetsC[attackTick];
                            break;

                        case 3:
                            frame = frameOffsetsD[attackTick];
                            break;

                        case 5:
                            frame = frameOffsetsN[attackTick];
                            break;

                        case 2:
                            frame = frameIndexC[attackTick];
                            break;

                        default:
                            frame = intTableH2[countDK];
                            break;
                        }
                } else
                {
                    switch(attackMode)
                    {
                    case 3:
                        frame = flagTable[attackTick];
                        break;

                    case 1:
                        frame = frameOffsetsO[attackTick];
                        break;

                    case 5:
                        frame = actionIds[attackTick];
                        break;

                    default:
                        frame = frameOffsetsA[countDK];
                        break;
                    }
                }
            } else
            {
                int attackFrame = -1;
                switch(player.moveState)
                {
                case 1:
                    attackFrame = 0;
                    break;

                case 2:
                    attackFrame = 1;
                    break;

                case 3:
                    attackFrame = 2;
                    break;
                }
                if(attackFrame >= 0)
                    switch(attackMode)
                    {
                    case 8:
                        frame = frameDelays[attackTick] + attackFrame;
                        break;

                    case 1:
                        frame = angleTable[attackTick] + attackFrame;
                        break;

                    case 5:
                        frame = frameOffsetsP[attackTick] + attackFrame;
                        break;

                    case 3:
                        frame = frameOffsetsF[attackTick] + attackFrame;
                        break;

                    case 2:
                        frame = frameOffsetsI[attackTick] + attackFrame;
                        break;

                    case 4:
                        frame = frameOffsetsH[attackTick];
                        break;

                    case 9:
                        frame = frameOffsetsE[attackTick] + attackFrame;
                        break;

                    default:
                        frame = 100;
                        break;
                    }
            }
        }
        return frame;
    }

    /**
     * Restart the connection worker, store the pending command and
     * choose the next state from the current one.
     *
     * @param reason command stored in pendingCommand
     */
    private static void changeState(String reason)
    {
        cancelPending = true;
        activeConnection.wakeUp();
        activeConnection = new Enemy(GameCanvas.midlet, GameCanvas.langCode);
        pendingCommand = reason;
        switch(currentState)
        {
        case 500:
            nextState = 501;
            break;

        case 506:
            int i = 502;
            nextState = 510;
            countDF = i;
            break;

        case 513:
            i = 3;
            nextState = 510;
            countDF = i;
            break;

        case 516:
            i = 511;
            nextState = 510;
            countDF = i;
            break;

        case 520:
            i = 519;
            nextState = 510;
            countDF = i;
            break;

        case 523:
            i = 511;
            nextState = 510;
            countDF = i;
            break;

        default:
            nextState = 510;
            break;
        }
    }

}
