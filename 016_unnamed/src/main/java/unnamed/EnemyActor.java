/*
 * Runs one level object (an enemy, hazard, moving platform or pickup) whose kind is fixed by the
 * first value of its spawn data and whose progress within that kind is tracked by a phase number.
 * Each tick, update() first refreshes the collision size from the current frame, then runs the
 * branch for the kind. That branch moves the object, tests its box against the player's fixed
 * 24x40 box and may change the player's position, state or health, or the level timer. setAction()
 * and advanceFrame() drive the animation, and paint() draws the current frame. Setting dead stops
 * both update() and paint().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EnemyActor
{
    /**
     * posX is the horizontal centre and posY the bottom edge: every collision box here is built as
     * (posX - width/2, posY - height, width, height).
     */
    public short posX;
    public short posY;
    /**
     * Index into the LevelData tables; frameSet picks the animation row within it, frame is the
     * frame shown, and frameTick is the position within the drawOrder sequence.
     */
    private byte sheet;
    private byte frameSet;
    private byte frame;
    private byte frameTick;
    /**
     * Distance to the right of originX that a kind-0 object travels before turning back.
     */
    public short patrolRange;
    public boolean facingLeft;
    public byte speedX;
    public byte speedY;
    /**
     * Behaviour kind read from the spawn data; it is assigned only in the constructor and selects
     * the branch in update().
     */
    public byte state;
    public boolean dead;
    /**
     * Sub-step within the current kind, changed through setAction().
     */
    public byte phase;
    public short originX;
    /**
     * Set by setDelay() from the kind: 0 for kind 8, 100 for all others.
     */
    public byte cooldown;
    /**
     * Starts at 10 and is lowered in takeHit(); eleven qualifying ticks are needed to drop it
     * below zero.
     */
    private byte hitPoints;
	/**
	 * Per-phase tick counter whose meaning depends on the kind; setAction() does not clear it, so
	 * branches reset it themselves.
	 */
	public int counter = 0;
    /**
     * Refreshed at the start of every update() by updateSize().
     */
    public short width;
    public short height;
    public GameLevel world;

    /**
     * data holds, in order: kind, sheet, left x, bottom y, patrol range, speedX, speedY, and a
     * facing flag, so it needs at least eight entries.
     */
    public EnemyActor(GameLevel level, short[] data)
    {
    	this.world = level;
        this.state = (byte)data[0];
        this.sheet = (byte)data[1];
        // frameSet and frame are still 0, so this reads the width (offset 2 of the four values per
        // frame) of the first frame; adding half of it turns the left x into a centre, e.g. x 100
        // with width 30 gives posX 115.
        this.posX = (short)(data[2] + LevelData.drawBounds[this.sheet][this.frameSet][this.frame * 4 + 2] / 2);
        this.posY = data[3];
        this.patrolRange = data[4];
        this.speedX = (byte)data[5];
        this.speedY = (byte)data[6];
        // A facing value of 0 means facing left; any other value means facing right.
        this.facingLeft = data[7] == 0;
        // Taken after centring, so the patrol bounds are measured from the centre.
        this.originX = this.posX;
        this.dead = false;
        this.setAction(0, 0);
        this.counter = 0;
        this.hitPoints = (byte)10;
        this.setDelay(this.state);
    }

    /**
     * Advances the object by one tick; a dead object is skipped entirely.
     */
    public final void update()
    {
        if (!this.dead)
        {
            // Runs first so that every overlap test below uses the size of the frame shown.
            this.updateSize();

            switch (this.state)
            {
                case 0:
                    this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    // Kind 0 is a patrolling platform. Nothing here leaves phase 0, so it stays
                    // still until setAction() is called.
                    switch (this.phase)
                    {
                        case 0:
                            return;
                        case 1:
                        	// At or past the right bound it turns left, and at or before the
                        	// origin it turns right; between the two it keeps its facing.
                        	if (this.posX >= this.originX + this.patrolRange)
                            {
                                this.facingLeft = true;
                            }
                            else if (this.posX <= this.originX)
                            {
                                this.facingLeft = false;
                            }

                            // The counter is cleared so that the end-of-travel check in phase 2
                            // can fire again.
                            this.counter = 0;
                            this.setAction(2, 0);
                            return;
                        case 2:
                            // Moving left while still at or right of the origin is handled in the
                            // first inner branch; reaching either end falls through to the counter
                            // check.
                            if (this.posX > this.originX + this.patrolRange || this.facingLeft)
                            {
                                if (this.posX >= this.originX && this.facingLeft)
                                {
                                    this.posX -= this.speedX;
                                    this.posY += this.speedY;

                                    // A player standing in the box after the step is carried along
                                    // by the same speed.
                                    if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                                    {
                                        this.world.player.posX -= this.speedX;
                                        return;
                                    }
                                }
                                else if (++this.counter == 2)
                                {
                                    // The counter reaches 2 on the second tick after an end is
                                    // reached and only once after each reset; an overlapping
                                    // player then takes the platform's facing, a sideStep of 8 and
                                    // state 16.
                                    if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                                    {
                                        this.world.player.facingLeft = this.facingLeft;
                                        this.world.player.sideStep = 8;
                                        this.world.player.setState(16);
                                    }
                                    return;
                                }
                            }
                            else
                            {
                                // Inside the range and facing right, the platform moves right and
                                // carries the player the same way.
                                this.posX += this.speedX;
                                this.posY += this.speedY;

                                if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                                {
                                    this.world.player.posX += this.speedX;
                                    return;
                                }
                            }
                    }

                    return;
                // Kind 1 waits in phase 0. In phase 1 it falls by speedY from the sixth tick on
                // (once the counter is above 5) and disappears once it is no longer near the view.
                case 1:
                    this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    switch (this.phase)
                    {
                        case 0:
                            return;
                        case 1:
                            ++this.counter;

                            if (this.counter > 5)
                            {
                                this.posY += this.speedY;

                                if (!GraphicsUtil.isNearView(this.posX, this.posY))
                                {
                                    this.dead = true;
                                }
                            }

                            return;
                        default:
                            return;
                    }
                // Kind 2 moves horizontally every tick, starts adding speedY from the fifth tick,
                // and dies as soon as its position is not passable.
                case 2:
                    this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    if (this.facingLeft)
                    {
                        this.posX -= this.speedX;
                    }
                    else
                    {
                        this.posX += this.speedX;
                    }

                    if (++this.counter >= 5)
                    {
                        this.posY += this.speedY;
                    }

                    if (!(GameMap.isPassable(this.posX, this.posY)))
                    {
                        this.dead = true;
                    }

                    return;
                // Kind 3 only loops its animation; paint() always passes true for its last
                // argument.
                case 3:
                    this.frameSet = (byte)0;
                    this.advanceFrame(-1, 0);
                    return;
                // Kind 4 moves horizontally and knocks back any other sprite it touches through
                // checkHits().
                case 4:
                    if (this.facingLeft)
                    {
                        this.posX -= this.speedX;
                    }
                    else
                    {
                        this.posX += this.speedX;
                    }

                    this.frameSet = (byte)0;
                    this.frame = (byte)0;
                    this.checkHits();
                    return;
                case 5:
                    // Kind 5. Phase 0 shows frameSet 1 until the player is within 208 on both
                    // axes. Phase 1 flies and can hurt the player through attack(3). Phase 4 keeps
                    // flying after a deflection until it leaves the view. The animation loops in
                    // every phase.
                    switch (this.phase)
                    {
                        case 0:
                            this.frameSet = (byte)1;

                            if (Math.abs(this.posX - this.world.player.posX) < 208 && Math.abs(this.posY - this.world.player.posY) < 208)
                            {
                                this.setAction(1, 0);
                            }

                            break;
                        case 1:
                            this.frameSet = (byte)0;

                            if (this.facingLeft)
                            {
                                this.posX -= this.speedX;
                            }
                            else
                            {
                                this.posX += this.speedX;
                            }

                            this.posY += this.speedY;
                            this.attack(3);
                            break;
                        case 4:
                            this.frameSet = (byte)0;

                            if (this.facingLeft)
                            {
                                this.posX -= this.speedX;
                            }
                            else
                            {
                                this.posX += this.speedX;
                            }

                            this.posY += this.speedY;

                            if (!GraphicsUtil.isNearView(this.posX, this.posY))
                            {
                                this.dead = true;
                            }
                    }

                    this.advanceFrame(-1, 0);
                    return;
                case 6:
                    return;
                case 7:
                    // Kind 7: phase 0 counts ticks while looping frameSet 0; phase 1 plays
                    // frameSet 1 once and then returns to phase 0 through advanceFrame(0, 0).
                    switch (this.phase)
                    {
                        case 0:
                            ++this.counter;
                            this.frameSet = (byte)0;
                            this.advanceFrame(-1, 0);
                            return;
                        case 1:
                            this.counter = 0;
                            this.frameSet = (byte)1;
                            this.advanceFrame(0, 0);
                            return;
                        default:
                            return;
                    }
                case 8:
                    // Kind 8 wakes only when the player is in state 21, within 144 horizontally
                    // and within the enemy's height vertically (fixed at 50 by updateSize()). It
                    // then turns toward the player: it faces left when it is to the player's
                    // right.
                    switch (this.phase)
                    {
                        case 0:
                            this.frameSet = (byte)0;
                            this.frame = (byte)0;

                            if (Math.abs(this.posX - this.world.player.posX) < 144 && Math.abs(this.posY - this.world.player.posY) < this.height && this.world.player.state == 21)
                            {
                                this.facingLeft = this.posX - this.world.player.posX > 0;
                                this.setAction(1, 0);
                            }

                            return;
                        case 1:
                            this.frameSet = (byte)0;
                            // -100 holds the last frame once the sequence ends.
                            this.advanceFrame(-100, 0);

                            // While the frame shown is below 3 it backs off 2 against its facing
                            // and rises 2 per tick; from frame 3 on it dashes forward at speedX.
                            if (this.frame >= 3)
                            {
                                this.posX += this.facingLeft ? -this.speedX : this.speedX;
                            }
                            else
                            {
                                this.posX += this.facingLeft ? 2 : -2;
                                this.posY -= 2;
                            }

                            if (!GraphicsUtil.isNearView(this.posX, this.posY))
                            {
                                this.dead = true;
                            }

                            return;
                        default:
                            return;
                    }

                case 9:
                	// Kind 9 is pinned to the player: same x, with its bottom edge height/2 + 5
                	// below the player's posY, e.g. height 20 gives the player's posY + 15.
                	this.posX = this.world.player.posX;
                    this.posY = (short)(this.world.player.posY + (this.height >> 1) + 5);
                    return;
                case 10:
                    // The push test runs before the move, so it uses last tick's position.
                    this.pushPlayer();
                    this.posX += this.speedX;
                    this.posY += this.speedY;

                    if (!GraphicsUtil.isNearView(this.posX, this.posY))
                    {
                        this.dead = true;
                    }

                    return;
                case 11:
                    return;
                case 12:
                	// Kind 12 triggers in phase 0 when the player is 1 to 99 to its left and 1 to
                	// 227 below it.
                	switch (this.phase)
                    {
                        case 0:
                            if (this.posX - this.world.player.posX > 0 && this.posX - this.world.player.posX < 100 && this.world.player.posY - this.posY > 0 && this.world.player.posY - this.posY < 228)
                            {
                                this.setAction(1, 0);
                                // The speeds are chosen from the gap, e.g. dx 104 and dy 80 give
                                // speedX 7 and speedY 10. Phase 1 then covers 49 left and 70 down
                                // in its seven ticks. For a dx under 48 speedX turns negative (dx
                                // 20 gives -3), so the object moves right instead.
                                this.speedX = (byte)((Math.abs(this.posX - this.world.player.posX) - 48) / 8);
                                this.speedY = (byte)(Math.abs(this.world.player.posY - this.posY) / 8);
                            }

                            this.frameSet = (byte)0;
                            return;
                        case 1:
                            this.posY += this.speedY;
                            this.posX -= this.speedX;
                            // The counter is still 0 from the constructor, so phase 1 lasts
                            // exactly seven ticks.
                            ++this.counter;

                            if (this.counter >= 7)
                            {
                                this.setAction(2, 0);
                                this.counter = 0;
                            }

                            this.frameSet = (byte)0;
                            return;
                        case 2:
                            // Phase 2 falls until the next step would land in a non-passable spot,
                            // then snaps down to a tile boundary, e.g. tileHeight 16, posY 60 and
                            // speedY 10 give 70 / 16 * 16 = 64.
                            if (GameMap.isPassable(this.posX, this.posY + this.speedY))
                            {
                                this.posY += this.speedY;
                            }
                            else
                            {
                                this.posY = (short)((this.posY + this.speedY) / GameMap.tileHeight * GameMap.tileHeight);
                                this.setAction(3, 0);
                            }

                            this.frameSet = (byte)0;
                            return;
                        case 3:
                            this.frameSet = (byte)0;
                            // Phase 3 sits and takes damage through takeHit(), which moves it to
                            // phase 4 once its hit points go below zero.
                            this.takeHit();
                            return;
                        case 4:
                            // Phase 4 holds the last frame of frameSet 1 and vanishes after six
                            // ticks, since the counter was cleared on entering phase 2.
                            this.frameSet = (byte)1;
                            this.advanceFrame(-100, 0);
                            ++this.counter;

                            if (this.counter > 5)
                            {
                                this.dead = true;
                            }

                            return;
                        default:
                            return;
                    }
                case 13:
                case 17:
                	// Kinds 13 and 17 wait until the player is within 208 horizontally and 1 to
                	// 207 below, then fly horizontally until out of view; kind 17 is always drawn
                	// with false as the last drawBuild argument.
                	switch (this.phase)
                    {
                        case 0:
                            if (Math.abs(this.posX - this.world.player.posX) < 208 && this.world.player.posY - this.posY > 0 && this.world.player.posY - this.posY < 208)
                            {
                                this.setAction(1, 0);
                            }

                            return;
                        case 1:
                            if (this.facingLeft)
                            {
                                this.posX -= this.speedX;
                            }
                            else
                            {
                                this.posX += this.speedX;
                            }

                            if (!GraphicsUtil.isNearView(this.posX, this.posY))
                            {
                                this.dead = true;
                            }
                        default:
                            return;
                    }
                case 14:
                	// Kind 14 plays frameSet 0 once; advanceFrame(1, 0) then moves it to phase 1,
                	// which removes it on the next tick.
                	switch (this.phase)
                    {
                        case 0:
                            this.frameSet = (byte)0;
                            this.advanceFrame(1, 0);
                            return;
                        case 1:
                            this.dead = true;
                        default:
                            return;
                    }
                case 15:
                case 18:
                	// Kinds 15 and 18 are health pickups: they sink 6 per tick while the spot 6
                	// below is passable, except when worldIndex is 2.
                	this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    if (GameLevel.worldIndex != 2 && GameMap.isPassable(this.posX, this.posY + 6))
                    {
                        this.posY += 6;
                    }

                    if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                    {
                        // Touching the player adds 10 for kind 15 or 30 for kind 18, capped at
                        // 100, and removes the pickup; leaving the view also removes it.
                        if (this.state == 15)
                        {
                        	this.world.player.health += 10;
                        }
                        else if (this.state == 18)
                        {
                        	this.world.player.health += 30;
                        }

                        if (this.world.player.health > 100)
                        {
                        	this.world.player.health = 100;
                        }

                        this.dead = true;
                    }
                    else if (!GraphicsUtil.isNearView(this.posX, this.posY))
                    {
                        this.dead = true;
                    }

                    return;
                case 16:
                	// Kind 16 travels diagonally, dies on the first non-passable spot, and on
                	// contact puts the player in state 11 and shoves them 5 in its direction of
                	// travel without being removed.
                	this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    if (this.facingLeft)
                    {
                        this.posX -= this.speedX;
                    }
                    else
                    {
                        this.posX += this.speedX;
                    }

                    this.posY += this.speedY;

                    if (!GameMap.isPassable(this.posX, this.posY))
                    {
                        this.dead = true;
                    }
                    else if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                    {
                    	this.world.player.setState(11);
                    	this.world.player.posX += this.facingLeft ? -5 : 5;
                    }

                    return;
				case 19:
                    // Kind 19 sinks like a pickup, but touching it sets GameLevel.timer to -1
                    // before it disappears.
                    this.frameSet = (byte)0;
                    this.frame = (byte)0;

                    if (GameLevel.worldIndex != 2 && GameMap.isPassable(this.posX, this.posY + 6))
                    {
                        this.posY += 6;
                    }

                    if (GraphicsUtil.isOverlapping(this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height, this.world.player.posX - 12, this.world.player.posY - 40, 24, 40))
                    {
                        GameLevel.timer = -1;
                        this.dead = true;
                    }
                    else if (!GraphicsUtil.isNearView(this.posX, this.posY))
                    {
                        this.dead = true;
                    }

                    return;
                case 20:
                    // Kind 20 hovers with its bottom edge 45 above the player's posY, which is 5
                    // above the top of the 40-tall player box.
                    this.frameSet = (byte)0;
                    this.frame = (byte)0;
                    this.posX = this.world.player.posX;
                    this.posY = (short)(this.world.player.posY - 40 - 5);
                    return;
            }
        }
    }

    /**
     * Draws the current frame. Kinds 0 and 3 always pass true as the last drawBuild argument, kind
     * 17 always passes false, and every other kind passes facingLeft.
     */
    public final void paint(Graphics graphics)
    {
        if (!this.dead)
        {
            if (this.state != 0 && this.state != 3)
            {
                if (this.state == 17)
                {
                    GraphicsUtil.drawBuild(graphics, this.sheet, this.frameSet, this.frame, this.posX, this.posY, false);
                }
                else
                {
                    GraphicsUtil.drawBuild(graphics, this.sheet, this.frameSet, this.frame, this.posX, this.posY, this.facingLeft);
                }
            }
            else
            {
                GraphicsUtil.drawBuild(graphics, this.sheet, this.frameSet, this.frame, this.posX, this.posY, true);
            }
        }
    }

    /**
     * Restarts the animation for a new phase; callers that rely on counter must clear it
     * themselves.
     */
    public final void setAction(int newPhase, int newFrameSet)
    {
        this.frameTick = (byte)0;
        this.frame = (byte)0;
        this.phase = (byte)newPhase;
        this.frameSet = (byte)newFrameSet;
    }

    // At the end of the animation: a non-negative phase switches to that action,
    // -1 loops the animation and any other negative value holds the last frame.
    private final void advanceFrame(int nextPhase, int nextFrameSet)
    {
        // frameTick points at the next entry of drawOrder, so the end is only detected on the call
        // after the last frame was shown.
        if (this.frameTick >= LevelData.drawOrder[this.sheet][this.frameSet].length)
        {
            if (nextPhase >= 0)
            {
                // setAction() then sets frame and frameTick to 0 again for the new phase.
                this.frameTick = 0;
                this.frame = LevelData.drawOrder[this.sheet][this.frameSet][this.frameTick];
                this.setAction(nextPhase, nextFrameSet);
                return;
            }

            if (nextPhase == -1)
            {
                // Looping reloads the first entry in this same call, so no tick repeats the last
                // frame.
                this.frameTick = 0;
            }
            else
            {
                return;
            }
        }

        this.frame = LevelData.drawOrder[this.sheet][this.frameSet][this.frameTick];
        ++this.frameTick;
    }

    /**
     * Kind 8 uses a fixed 38x50 box. Other kinds read width and height from offsets 2 and 3 of the
     * four drawBounds values kept for each frame.
     */
    private void updateSize()
    {
        if (this.state == 8)
        {
            this.width = 38;
            this.height = 50;
        }
        else
        {
            this.width = LevelData.drawBounds[this.sheet][this.frameSet][this.frame * 4 + 2];
            this.height = LevelData.drawBounds[this.sheet][this.frameSet][this.frame * 4 + 3];
        }
    }

    /**
     * Only kind 8 gets a cooldown of 0; every other kind gets 100.
     */
    private final void setDelay(byte type)
    {
        switch (type)
        {
            case 8:
                this.cooldown = (byte)0;
                return;
            default:
                this.cooldown = (byte)100;
        }
    }

    /**
     * The kind-4 object dies first if it is out of view, and only then tests sprites. A null
     * sprites array is skipped.
     */
    private void checkHits()
    {
        if (!GraphicsUtil.isNearView(this.posX, this.posY))
        {
            this.dead = true;
        }

        if (!this.dead && this.world.sprites != null)
        {
            for (int i = 0; i < this.world.sprites.length; ++i)
            {
                // Sprite boxes use the same centre-x, bottom-y layout with frameWidth and
                // frameHeight. Every on-screen sprite that overlaps goes to state 11 with argument
                // 2, after having its cooldown zeroed when worldIndex is 2.
                if (GraphicsUtil.isOnScreen(this.world.sprites[i]) && GraphicsUtil.isOverlapping(this.world.sprites[i].posX - (this.world.sprites[i].frameWidth >> 1), this.world.sprites[i].posY - this.world.sprites[i].frameHeight, this.world.sprites[i].frameWidth, this.world.sprites[i].frameHeight, this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height))
                {
                    if (GameLevel.worldIndex == 2)
                    {
                    	this.world.sprites[i].cooldown = 0;
                    }

                    this.world.sprites[i].setState(11, 2);
                }
            }
        }
    }

    /**
     * push is how far a player who is not defending gets shoved in the object's facing direction.
     */
    private final void attack(int push)
    {
        if (!GraphicsUtil.isNearView(this.posX, this.posY))
        {
            this.dead = true;
        }

        if (!this.dead)
        {
            if (GraphicsUtil.isOverlapping(this.world.player.posX - 12, this.world.player.posY - 40, 24, 40, this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height))
            {
                // A player in state 8 deflects the object. speedX -5 reverses its horizontal
                // travel at 5 per tick, and speedY 10 makes it fall.
                if (this.world.player.state == 8)
                {
                    this.speedX = -5;
                    this.speedY = 10;
                    this.setAction(4, 0);
                }
                else if (this.world.player.state == 20 && (this.world.player.facingLeft && !this.facingLeft || !this.world.player.facingLeft && this.facingLeft))
                {
                	this.world.player.posX += this.facingLeft ? -5 : 5;
                    this.speedX = 0;
                    this.speedY = 10;
                    this.setAction(4, 0);
                }
                else
                {
                	this.world.player.posX += this.facingLeft ? -push : push;
                	// Together with the next line this keeps posX between cameraX and cameraX +
                	// 196, e.g. with cameraX 100 a posX of 300 becomes 296 and a posX of 90
                	// becomes 100.
                	this.world.player.posX = (short)Math.min(this.world.player.posX + 12, GameMap.cameraX + 208);
                	this.world.player.posX = (short)Math.max(this.world.player.posX - 12, GameMap.cameraX);
                	this.world.player.setState(11);
                }
            }
        }
    }

    /**
     * Handles contact for kind 10, before that kind moves.
     */
    private final void pushPlayer()
    {
        if (!this.dead)
        {
            if (GraphicsUtil.isOverlapping(this.world.player.posX - 12, this.world.player.posY - 40, 24, 40, this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height))
            {
                // A player in state 20 who faces the object destroys it and is nudged 5 in the
                // object's facing direction.
                if (this.world.player.state == 20 && (this.world.player.facingLeft && this.world.player.posX - this.posX > 0 || !this.world.player.facingLeft && this.world.player.posX - this.posX < 0))
                {
                    this.dead = true;
                    this.world.player.posX += this.facingLeft ? -5 : 5;
                }
                else
                {
                    // Otherwise the player moves by the object's signed speedX, is kept between
                    // cameraX and cameraX + 208, and enters state 11.
                    this.world.player.posX += this.speedX;
                    this.world.player.posX = (short)Math.min(this.world.player.posX, GameMap.cameraX + 208);
                    this.world.player.posX = (short)Math.max(this.world.player.posX, GameMap.cameraX);
                    this.world.player.setState(11);
                }
            }
        }
    }

    /**
     * Refreshes the player's hit box first so the test uses the current attack area.
     */
    private final void takeHit()
    {
        this.world.player.updateHitBox();

        if (GraphicsUtil.isOverlapping(this.world.player.hitX, this.world.player.hitY, this.world.player.hitWidth, this.world.player.hitHeight, this.posX - (this.width >> 1), this.posY - this.height, this.width, this.height))
        {
            // Only player states 18, 8 and 17 deal damage, one point per overlapping tick; from 10
            // it takes eleven such ticks to reach -1 and move to phase 4.
            if (this.world.player.state == 18 || this.world.player.state == 8 || this.world.player.state == 17)
            {
            	--this.hitPoints;
            }

            if (this.hitPoints < 0)
            {
                this.setAction(4, 0);
            }
        }
    }
}
