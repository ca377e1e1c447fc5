package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Enemy implements Runnable {
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    public volatile boolean active;

    // --- constants ---
    private static final Integer BOXED_FIRST;
    private static final Integer BOXED_SECOND;
    private static final Integer BOXED_THIRD;
    private static final Integer BOXED_FOURTH;
    private static final Integer BOXED_FIFTH;

    // --- movement tables, indexed by movement set ---
    public static final int[][] frameTable;
    public static final int[][] animTable;
    public static final byte[][] animScripts;
    public static final int[][] frameSets;
    public static final Enemy instance;
    public static final int[] frameIndices;

    public static final byte[] hitFrames;
    public static final byte[] delayedHitFrames;
    public static final byte[] triggerFrames;
    public static final byte[] breakFrames;

    // --- static fields ---
    private static short[] pendingCodes;
    private static javax.microedition.lcdui.Image backgroundImage;
    private static Enemy[] actors;
    private static javax.microedition.lcdui.Image spriteSheet;
    private static Enemy[] activeSprites;
    public static MIDlet midlet;

    // Loaded sprite sheets, one slot per sheet id.
    public static short[][] frameData;
    /**
     * These arrays run in parallel and are indexed by slot.
     */
    public static javax.microedition.lcdui.Image[] sheetImages;
    public static byte[] sheetIds;
    public static String appSetting;
    public static byte[] sheetWidths;
    public static byte[] sheetHeights;
    public static int sheetCount;
    public static byte[] anchorX;
    public static byte[] anchorY;

    public static Enemy player;

    public static Enemy[] enemies;
    public static int comboCount;

    // --- instance fields ---
    public int[] animParams;
    public int[] bufferY;
    public Enemy target;
    public int[] accum;
    public int[] collisionFlags;
    public int targetIndex;
    public int[] velocity;
    public boolean visible;
    public int frameIndex;
    public int[] maxSpeed;
    public byte[] animFrames;
    public byte[] direction;
    public boolean triggered;
    public int posY;
    public int posX;
    public int state;
    public int kind;
    public int side;
    public int moveState;
    public int weaponFlags;
    public int effectId;
    public int idleTicks;
    public int delay;

    public static void saveCommunityName(String name) {
	RecordStore rs = null;

        try {
	    rs = RecordStore.openRecordStore("communityData", true);
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    DataOutputStream d = new DataOutputStream(bo);
	    d.writeBoolean(Display2.debugFlags[12]);
	    d.writeUTF(name);
	    d.flush();
	    byte[] ret = bo.toByteArray();
	    d.close();
	    // The first save adds the record. Later saves overwrite record id 1, the first id a fresh
	    // store hands out.
	    if (rs.getNumRecords() == 0)
		rs.addRecord(ret, 0, ret.length);
	    else
		rs.setRecord(1, ret, 0, ret.length);
	} catch (Throwable t) {
	    // fall through
        }finally {
	    try {
		// If the open failed, rs is null and the resulting exception is swallowed here.
		rs.closeRecordStore();
	    } catch (Exception e) {}
        }
    }

    // --- network: open POST stream ---

    public static DataOutputStream openPostStream(HttpConnection connection, int mode)
    {
        DataOutputStream dos;
        try {
            connection.setRequestMethod("POST");

            String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");

            if(contentType != null)
            {
                contentType = contentType.trim();
                if("NONE".equals(contentType))
                    contentType = null;
            } else
                contentType = "*/*";

            if(contentType != null)
                connection.setRequestProperty("content-type", contentType);
            connection.setRequestProperty("accept", "*/*");

            dos = new DataOutputStream(connection.openOutputStream());
            String s;

            // UNITYUSERTAG holds the name of the property that carries the user id, not the id
            // itself. It falls back to UNITYUSERID, and if the named property is absent the trim
            // call fails and goes through rethrow.
            if(midlet.getAppProperty("UNITYUSERTAG") != null)
                s = midlet.getAppProperty("UNITYUSERTAG").trim();
            else
                s = "UNITYUSERID";

            
            // The server reads these fields in this exact order: a fixed leading int, the user
            // value, device id, game id, appSetting, a zero int, then mode. Reordering or dropping
            // one breaks the format.
            dos.writeInt(0x15f91);
            dos.writeUTF(midlet.getAppProperty(s).trim());
            // UNITYDEVICEID is required. If it is missing or not numeric, the exception
            // propagates, unlike the game id below.
            dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

            int gameId;
            // The game id is optional. It is -1 when the property is absent or does not parse.
            try {
                s = midlet.getAppProperty("UNITYGAMEID");
                int n;
                if(s != null)
                    n = Integer.parseInt(s.trim());
                else
                    n = -1;
                gameId = n;
            } catch(Exception exception1) {
                gameId = -1;
            }

            dos.writeInt(gameId);
            dos.writeUTF(appSetting);
            dos.writeInt(0);
            dos.writeInt(mode);

        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }

        return dos;
    }

    public void resetMovement(int animSet) {
	// Only accum, collisionFlags and direction are created here. velocity must already be
	// allocated before the first call.
	if (this.accum == null) {
	    this.accum = new int[2];
	    this.collisionFlags = new int[2];
	    this.direction = new byte[2];
	}
	this.idleTicks = 0;
	this.target = null;
	this.accum[0] = 0;
	this.accum[1] = 0;
	this.collisionFlags[0] = 0;
	this.collisionFlags[1] = 0;
	this.accum[0] = 0;
	this.accum[1] = 0;
	this.velocity[0] = 0;
	this.velocity[1] = 0;
	this.direction[0] = 0;
	this.direction[1] = 0;
	if (animSet != -1) {
	    // These rows are shared with the static tables, not copied, so writing through maxSpeed,
	    // animParams or bufferY changes them for every unit on that set. With -1 the current rows
	    // are kept.
	    this.maxSpeed = frameTable[animSet];
	    this.animParams = animTable[animSet];
	    this.bufferY = frameSets[animSet];
	}
    }

    private static void moveUnit(Enemy unit, int targetX, int targetY,
			  boolean moveHoriz, boolean moveVert, boolean pixelMode)
    {
	int cx;
	// In pixelMode the positions hold fixed-point values and are converted before comparing
	// against the target. Velocity is then added raw. Otherwise positions are whole units and
	// velocity is converted instead.
	if (!pixelMode)
	    cx = unit.posX;
	else
	    cx = Display2.fixedToInt(unit.posX);

	int cy;
	if (pixelMode)
	    cy = Display2.fixedToInt(unit.posY);
	else
	    cy = unit.posY;

	// Handle horizontal movement
	if (moveHoriz) {
	    byte[] dir = unit.direction;
	    // The direction is cleared every call, so a unit exactly on targetX keeps direction 0 for
	    // the final applyDelta.
	    dir[0] = 0;

	    if (cx >= targetX) {
		if (cx > targetX) {
		    unit.direction[0] = -1;
		    // If the unit is not yet moving left, it gets an extra push from bufferY[0] on top of
		    // the normal animParams[0] delta below.
		    if (unit.velocity[0] > -1)
			applyDelta(unit.velocity, unit.maxSpeed[0], unit.bufferY[0], unit.direction[0], 0);
		}
	    } else {
		unit.direction[0] = 1;
		if (unit.velocity[0] < 1)
		    applyDelta(unit.velocity, unit.maxSpeed[0], unit.bufferY[0], unit.direction[0], 0);
	    }

	    applyDelta(unit.velocity, unit.maxSpeed[0], unit.animParams[0], unit.direction[0], 0);

	    if (pixelMode)
		unit.posX = unit.posX + unit.velocity[0];
	    else
		unit.posX = unit.posX + Display2.fixedToInt(unit.velocity[0]);
	}

	// Handle vertical movement
	if (moveVert) {
	    byte[] dir = unit.direction;
	    dir[1] = 0;

	    if (cy <= targetY) {
		if (cy < targetY) {
		    unit.direction[1] = 1;
		    if (unit.velocity[1] > 1)
			applyDelta(unit.velocity, unit.maxSpeed[1], unit.bufferY[1], unit.direction[1], 1);
		}
	    } else {
		unit.direction[1] = -1;
		if (unit.velocity[1] < -1)
		    applyDelta(unit.velocity, unit.maxSpeed[1], unit.bufferY[1], unit.direction[1], 1);
	    }

	    applyDelta(unit.velocity, unit.maxSpeed[1], unit.animParams[1], unit.direction[1], 1);

	    if (pixelMode)
		unit.posY = unit.posY + unit.velocity[1];
	    else
		unit.posY = unit.posY + Display2.fixedToInt(unit.velocity[1]);
	}
    }

    public static void loadSheet(int sheetId, javax.microedition.lcdui.Image sheetImage,
			  DataInputStream decoder, int offsetX, int offsetY) {
	if (sheetIds == null) {
	    // Initialize the arrays on first call
	    sheetIds = new byte[15];
	    sheetImages = new javax.microedition.lcdui.Image[15];
	    sheetWidths = new byte[15];
	    sheetHeights = new byte[15];
	    anchorX = new byte[15];
	    anchorY = new byte[15];
	    frameData = new short[15][];
	    sheetCount = 0;
	}

	// Check for duplicate sheet ID
	int matchIdx = 0;
	while (true) {
	    if (matchIdx >= sheetCount) {
		break;  // Not found, continue
	    }
	    if (sheetId == sheetIds[matchIdx]) {
		return;  // Found duplicate, exit early
	    }
	    matchIdx++;
	}

	// Allocate slot: reuse a freed one (id -1), else append
	int slot = sheetCount;
	for (int i = 0; i < sheetCount; i++) {
	    if (sheetIds[i] == -1) {
		slot = i;
		break;
	    }
	}

	// The arrays grow by 5 only when appending into a full table. For example, 15 used slots
	// become capacity 20.
	if (slot == sheetCount && sheetCount >= sheetIds.length) {
	    // Expand arrays
	    byte[] newIds = new byte[sheetCount + 5];
	    System.arraycopy(sheetIds, 0, newIds, 0, sheetCount);
	    sheetIds = newIds;

	    javax.microedition.lcdui.Image[] newImages = new javax.microedition.lcdui.Image[sheetCount + 5];
	    System.arraycopy(sheetImages, 0, newImages, 0, sheetCount);
	    sheetImages = newImages;

	    byte[] newWidths = new byte[sheetCount + 5];
	    System.arraycopy(sheetWidths, 0, newWidths, 0, sheetCount);
	    sheetWidths = newWidths;

	    byte[] newHeights = new byte[sheetCount + 5];
	    System.arraycopy(sheetHeights, 0, newHeights, 0, sheetCount);
	    sheetHeights = newHeights;

	    byte[] newX = new byte[sheetCount + 5];
	    System.arraycopy(anchorX, 0, newX, 0, sheetCount);
	    anchorX = newX;

	    byte[] newY = new byte[sheetCount + 5];
	    System.arraycopy(anchorY, 0, newY, 0, sheetCount);
	    anchorY = newY;

	    short[][] newFrames = new short[sheetCount + 5][];
	    for (int i = 0; i < sheetCount; i++) {
		newFrames[i] = new short[frameData[i].length];
		System.arraycopy(frameData[i], 0, newFrames[i], 0, frameData[i].length);
	    }
	    frameData = newFrames;
	}

	// Store sheet ID and image
	sheetIds[slot] = (byte) sheetId;
	sheetImages[slot] = sheetImage;

	// Read decoder data: a count, two skipped shorts, then six shorts per frame
	try {
	    DataInputStream dis = decoder;
	    short count = dis.readShort();
	    dis.readShort();
	    dis.readShort();

	    // A count of 3 gives 18 shorts, read after the 6-byte header of count plus two ignored
	    // shorts.
	    short[] coords = new short[count * 6];
	    int entriesRead = 0;
	    while (true) {
		if (entriesRead >= count) {
		    break;
		}

		coords[entriesRead * 6 + 0] = dis.readShort();
		coords[entriesRead * 6 + 1] = dis.readShort();
		coords[entriesRead * 6 + 2] = dis.readShort();
		coords[entriesRead * 6 + 3] = dis.readShort();
		coords[entriesRead * 6 + 4] = dis.readShort();
		coords[entriesRead * 6 + 5] = dis.readShort();

		entriesRead++;
	    }
	    frameData[slot] = coords;
	} catch (Throwable t) {
	    // Ignore errors during reading
	}

	// Set offsets
	anchorX[slot] = (byte) offsetX;
	anchorY[slot] = (byte) offsetY;

	// Calculate max width and height
	int maxWidth = 0;
	int maxHeight = 0;
	for (int j = 0; j < frameData[slot].length; j += 6) {
	    if (frameData[slot][j + 4] > maxWidth)
		maxWidth = frameData[slot][j + 4];
	    if (frameData[slot][j + 5] > maxHeight)
		maxHeight = frameData[slot][j + 5];
	}

	// The largest frame width and height must be 127 or less to survive the byte cast.
	sheetWidths[slot] = (byte) maxWidth;
	sheetHeights[slot] = (byte) maxHeight;

	// Increment count if we used a new slot
	if (slot == sheetCount) {
	    sheetCount++;
	}
    }

    /**
     * Returns the index of actorB's sub-image that touches any of actorA's, or -1. Edges are
     * inclusive, so boxes sharing a border count as overlapping. A null animFrames counts as one
     * sub-image, index 0. A is scanned upward and B downward, so the highest matching j for the
     * lowest i wins.
     */
    private static int findOverlap(Enemy actorA, Enemy actorB)
    {
        int sub1Count = 1;
        int sub2Count = 1;
    
        if (actorA.animFrames != null)
            sub1Count = actorA.animFrames.length;
        if (actorB.animFrames != null)
            sub2Count = actorB.animFrames.length;
    
        int frameA = actorA.frameIndex;
        int frameB = actorB.frameIndex;
    
        // outer loop over sub images of actorA
        for (int i = 0; i < sub1Count; i++) {
            int top1    = actorA.getTopEdge(i, frameA);
            int bottom1 = actorA.getBottomEdge(i, frameA);
            int left1   = actorA.getLeftEdge(i, frameA);
            int right1  = actorA.getRightEdge(i, frameA);
    
            // inner loop over sub images of actorB
            for (int j = sub2Count - 1; j >= 0; j--) {
                int top2    = actorB.getTopEdge(j, frameB);
                int bottom2 = actorB.getBottomEdge(j, frameB);
                int left2   = actorB.getLeftEdge(j, frameB);
                int right2  = actorB.getRightEdge(j, frameB);
    
                // intersection test
                if (top1 <= bottom2 && bottom1 >= top2) {
                    if (left1 <= right2 && right1 >= left2) {
                        return j;
                    }
                }
            }
        }
    
        return -1;
    }

    
    //------------------------------
    // checkPathClear
    //------------------------------
    // Simulates moving the player 16 pixels and checks whether that step
    // would run into any active enemy of kind 6.
    //
    // Parameters:
    //   retreat true = step by -16, false = step by +16
    //
    // Returns true if a step is allowed; false if blocked.
    //------------------------------
    private static boolean checkPathClear(boolean retreat)
    {
        Enemy player = Enemy.player;
    
        // precheck
        if (!canStep(player, retreat)) {
            return false;
        }
    
        // save original X
        int origX = player.getX();
        // compute simulated X after a 16px step
        int stepX = retreat ? (origX - 16) : (origX + 16);
        // The player's X is changed only for the simulation, so every return after this point must
        // put origX back first; other code reading the player during the check sees the stepped
        // position.
        player.setX(stepX);
    
        // initialize simulated bounding box to extreme values
        int simTop    = 9999;
        // The starting values 9999 and 0 assume all edges fall within 0..9999.
        int simBottom = 0;
        int simLeft   = 9999;
        int simRight  = 0;
    
        // compute player’s simulated box at new position
        for (int f = 0; f < player.animFrames.length; f++) {
            int t = player.getTopEdge(f, player.frameIndex);
            if (t < simTop)    simTop    = t;
            int b = player.getBottomEdge(f, player.frameIndex);
            if (b > simBottom) simBottom = b;
            int l = player.getLeftEdge(f, player.frameIndex);
            if (l < simLeft)   simLeft   = l;
            int r = player.getRightEdge(f, player.frameIndex);
            if (r > simRight)  simRight  = r;
        }
    
        // check collision against all enemies of kind 6
        for (int i = 24; i >= 0; i--) {
            Enemy e = Enemy.enemies[i];
            if (e != null && e.active && e.kind == 6) {
                int oTop    = 9999;
                int oBottom = 0;
                int oLeft   = 9999;
                int oRight  = 0;
    
                // compute that enemy’s bounding box
                for (int f = 0; f < e.animFrames.length; f++) {
                    int t = e.getTopEdge(f, e.frameIndex);
                    if (t < oTop)    oTop    = t;
                    int b = e.getBottomEdge(f, e.frameIndex);
                    if (b > oBottom) oBottom = b;
                    int l = e.getLeftEdge(f, e.frameIndex);
                    if (l < oLeft)   oLeft   = l;
                    int r = e.getRightEdge(f, e.frameIndex);
                    if (r > oRight)  oRight  = r;
                }
    
                // overlap after the step?
                if (simTop <= oBottom && simBottom >= oTop &&
                    simLeft <= oRight && simRight >= oLeft) {
                    int dx = player.getX() - origX;
                    // already overlapping before the step: not blocked
                    if (simTop - dx <= oBottom && simBottom - dx >= oTop &&
                        simLeft <= oRight      && simRight >= oLeft) {
                        continue;
                    }
                    // restore original X
                    player.setX(origX);
                    return false;
                }
            }
        }
    
        // restore original X
        player.setX(origX);
        return true;
    }

    
    //------------------------------
    // findTarget
    //------------------------------
    // Locate and return the index of an actor that physically overlaps 'actor'.
    //
    // Parameters:
    //   actor the Enemy instance to check against
    //   mode  matching criterion:
    //          mode==0 → actors where side==1
    //          mode==1 → actors where side==0
    //          mode==3 → actors where side==0, without hiding them by default
    //
    // Returns the actor’s index in Enemy.actors[], or -1 if none.
    //------------------------------
    private static int findTarget(Enemy actor, int mode)
    {
        // Only actors 0..9 are scanned, from the top down, and every one of these slots must be
        // non-null. The first matching index is returned.
        int idx = 10;  // loop down to zero
        Enemy other;
    
        while (idx != 0) {
            --idx;
            other = actors[idx];
    
            // skip self, inactive, invisible
            if (other != actor && other.active && other.visible) {
                // The hit is the index of actor's own sub-image. It is stored in the other actor's
                // moveState even when the side test below rejects it. Any mode other than 0, 1 or
                // 3 never matches.
                int hit = findOverlap(other, actor);
                if (hit != -1) {
                    // record which frame overlapped
                    other.moveState = hit;
                    // criteria matching by mode
                    if ((mode == 0 && other.side == 1) ||
                        (mode == 1 && other.side == 0) ||
                        (mode == 3 && other.side == 0)) 
                    {
                        // per-kind behavior
                        switch (other.kind) {
                            case 3:
                            case 5:
                            case 18:
                            case 23:
                                // no state change
                                break;
                            case 4:
                                // flag the actor
                                if (actor.kind == 0) {
                                    actor.delay = 1;
                                }
                                break;
                            // Kind 8 is hidden even in mode 3, and it also spawns bullet 0 below.
                            case 8:
                                // hide the other actor and flag the actor
                                other.visible = false;
                                if (actor.kind == 0) {
                                    actor.delay = 1;
                                }
                                break;
                            default:
                                // other kinds get hidden unless mode==3
                                if (mode != 3) {
                                    other.visible = false;
                                }
                                break;
                        }
    
                        // effect for kinds 0, 1 and 10
                        if (other.kind == 0 || other.kind == 1 || other.kind == 10) {
                            int bx = other.getX();
                            int by = other.getY();
                            spawnBullet(6, bx, by, true);
                        }
    
                        // effect for additional kinds
                        switch (other.kind) {
                            case 2:
                            case 8:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                            case 25:
                                spawnBullet(0, other.getX(), other.getY(), true);
                                break;
                            case 9:
                            case 20:
                            case 22:
                                spawnBullet(0, other.getX(), other.getY(), true);
                                break;
                            default:
                                // no extra spawn
                                break;
                        }
    
                        return idx;
                    }
                }
            }
        }
    
        return -1;
    }
    
    //------------------------------
    // updateUnit
    //------------------------------
    // Per-kind reaction of a single actor by index.
    //
    // Parameters:
    //   index  slot in Enemy.enemies[] to process
    //------------------------------
    private static void updateUnit(int index)
    {
        Enemy u = enemies[index];
    
        // initialize state based on kind
        switch (u.kind) {
            case 6:
            case 7:
                u.state     = 0;
                u.velocity[0] = 1;
                break;
    
            case 10:
                u.velocity[0] = 1;
                break;
    
            case 15:
            case 5: {
                u.state      = 0;
                u.triggered  = true;
                break;
            }
    	case 14:
    		u.velocity[0]=1;
        	u.setFrame(3, breakFrames, breakFrames.length, false);
        	break;
    
            case 17: {
                // This happens only once per unit. After state becomes 1, comboCount is not bumped
                // again.
                if (u.state == 0) {
                    u.state = 1;
                    comboCount++;
                    u.setFrame(1, triggerFrames, triggerFrames.length, false);
                    Display2.playSound(5);
                }
                break;
            }
    
            case 23:
                u.state = 3;
                break;
    
            case 16:
                u.state = 2;
                break;
    
            case 26:
                u.state     = 33;
                // Kind 26 needs animFrames with at least four entries.
                u.animFrames[0] = 4;
                u.animFrames[1] = 5;
                u.animFrames[2] = 6;
                u.animFrames[3] = 7;
                break;
    
            case 25:
                u.state  = 13;
                u.delay     = 0;
                break;
    
            case 0: {
                u.targetIndex = -1;
                int weapon = flagsToType(u.weaponFlags);
    
                if (u.delay == 1) {
                    u.setFrame(8, delayedHitFrames, -weapon, false);
                    if (weapon == 3) {
                        int nidx = spawnActor(-1, 0, u.posX, u.posY);
                        // The spawned kind-0 actor is given delay 1 before its own update, so it
                        // takes this same delayed branch. A -1 result means nothing was spawned
                        // and is skipped.
                        if (nidx != -1) {
                            enemies[nidx].delay = 1;
                            updateUnit(nidx);
                        }
                    }
                    Display2.playSound(10);
                } else {
                    u.setFrame(2, hitFrames, -weapon, false);
                    if (weapon == 3) {
                        int nidx = spawnActor(-1, 0, u.posX, u.posY);
                        if (nidx != -1) {
                            updateUnit(nidx);
                        }
                    } else if (weapon == 2) {
                        spawnActor(-1, 13, u.posX, u.posY);
                    }
                    Display2.playSound(10);
                }
                break;
            }
    
            default:
                // no-op
                break;
        }
    
        // spawn sprite on certain kinds
        if (u.kind == 23 || u.kind == 25 || u.kind == 26) {
            spawnSprite(27, 0, u.getX(), u.getY());
        } else if (u.kind == 15 || u.kind == 16 || u.kind == 5 || u.kind == 6 || u.kind == 7) {
            spawnSprite(u.effectId, 0, u.getX(), u.getY());
        } else {
            return;
        }
        Display2.playSound(2);
    }
    
}
