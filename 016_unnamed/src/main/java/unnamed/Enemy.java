/*
 * Runs one enemy of a tile game: it is built from a short record, then each tick update() picks a
 * behaviour routine by type and draw() renders it along with any actors it owns. The behaviour
 * routines read the player and the shared GameLevel, GameMap and LevelData statics, move the enemy
 * and change its state through setState. update() then picks an animation row for the state, and
 * animate() may change the state again when a sequence ends. cooldown works as hit points: each
 * accepted hit removes 30, and reaching zero starts the dying state 13, which leads to 14, where
 * finished is set. The private routines are always called with es set to this, so es.field and the
 * bare field name the same object.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Enemy
{
    /**
     * Level that owns this enemy; it supplies the player and is passed to every EnemyActor the
     * enemy creates.
     */
    public GameLevel world;
    /**
     * projectile is the single shot of types 8 and 11. sprites holds actors that type 7 summons
     * (four), that type 15 fires (up to ten) and type 16's ten shards. shields starts with three
     * slots, and single entries are only ever set to null, so draw's null check on the array
     * always passes.
     */
    public EnemyActor projectile, sprites[], shields[] = new EnemyActor[3];
    /**
     * frameWidth and frameHeight are reloaded from drawBounds on every update. range is the
     * half-width of the zone around spawnX used for patrol turns and chase limits. cooldown is the
     * hit-point pool described in the constructor.
     */
    public short frameWidth, frameHeight, range, cooldown;
    public boolean facingLeft, finished;
    /**
     * moveSpeed is the horizontal step in pixels per tick; fallSpeed is the vertical step used by
     * applyVerticalMove.
     */
    public byte moveSpeed, fallSpeed, vertVelocity, state;
    /**
     * posY acts as the bottom of the sprite: centres and muzzles are found at posY -
     * frameHeight/2. spawnX/spawnY keep the starting position for the leash checks and for
     * snapping back to the start.
     */
    public short posX, posY, spawnX, spawnY, hitWidth, hitHeight;

    /**
     * counter is a general tick counter whose meaning depends on type and state. waitTimer paces
     * type 7 summons. sightTimer throttles type 15 decisions and starts at 100, so the first check
     * passes at once. flashTimer counts ticks after the dying animation ends.
     */
    private int counter, waitTimer, sightTimer, flashTimer;
    /**
     * frame is the frame id currently shown, taken from drawOrder[type][animSet]; frameIndex is
     * the index that the next animate call will read.
     */
    private byte frame, animSet, frameIndex;
    public byte type;
    
    /**
     * Record layout: d[0] type, d[1] x, d[2] y, d[3] range, d[4] moveSpeed, d[5] fallSpeed, d[6]
     * facing, where 0 means facing left. At least seven entries are needed.
     */
    public Enemy(GameLevel w, short d[])
    {
        world = w;
        type = (byte)d[0];
        posX = d[1];
        // The stored y is lifted by 24 pixels, so d[2] = 200 gives posY = 176. The spawn point
        // records this shifted value, so later spawn comparisons use it too.
        posY = (short)(d[2] - 3 * 8);
        spawnX = posX;
        spawnY = posY;
        range = d[3];
        moveSpeed = (byte)d[4];
        fallSpeed = (byte)d[5];
        facingLeft = d[6] == 0;
        // Most types start in state 2. Types 4 to 6 are moved on from it to state 10 on their
        // first update.
        state = 2;
        finished = false;
        vertVelocity = 0;
        counter = 0;
        waitTimer = 0;
        flashTimer = 0;
        sightTimer = 100;
        // This branch applies to world 0 and to world 1 except stage 3. Hits cost 30 each, so 100
        // lasts 4 hits (70, 40, 10, then -20), 300 lasts 10, and 400 lasts 14.
        if(GameLevel.worldIndex <= 1 && (GameLevel.worldIndex != 1 || GameLevel.stageIndex != 3))
        {
            if(type == 14 || type == 16)
                cooldown = 400;
            else if(type == 15)
                cooldown = 300;
            else
                cooldown = 100;
        }
        else
        {
            // In the harder worlds the pools are bigger: 800 lasts 27 hits and 600 lasts 20.
            if(type == 14 || type == 16)
                cooldown = 800;
            else if(type == 15)
                cooldown = 600;
            else if(type == 7)
                cooldown = 300;
            else
                cooldown = 300;
        }
    }

    /**
     * Called once per tick. Types missing from the switch (for example 0) are not moved or
     * animated here.
     */
    public final void update()
    {
        // The size is read again each tick, before the behaviour code uses it for range and muzzle
        // maths.
        loadFrameSize();
        
        // state machine
        switch (type)
        {
            // Ground melee types. States 2 and 5 loop row 0. The attack and hit rows play once and
            // then return to state 5. The dying row stops on its last frame and counts flashTimer
            // before switching to state 14.
            case 1: case 2: case 3: case 10:
            case 12: case 13:
                act(world.player, this);
                switch (state)
                {
                    case 2: case 5:
                        animSet = 0;
                        // A flip of -1 makes animate wrap to the first frame, so walking loops for
                        // as long as the state lasts.
                        animate(-1, -1);
                        break;
                    case 8:
                        animSet = 1;
                        // When the attack row finishes, animate calls setState(5, 0), so the enemy
                        // goes back to advancing with row 0.
                        animate(5, 0);
                        break;
                    case 11:
                        animSet = 2;
                        animate(5, 0);
                        break;
                    case 12:
                        animSet = 3;
                        animate(5, 0);
                        break;
                    case 13:
                        animSet = 4;
                        // -100 freezes on the last frame: animate returns without moving on once
                        // frameIndex reaches the row length, and the check below can then see
                        // that.
                        animate(-100, 0);
                        if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                        {
                            // Nine ticks after the animation ends (flashTimer 9 > 8), the enemy
                            // becomes state 14. During those ticks draw skips odd ticks past 4,
                            // which makes it blink.
                            if(++flashTimer > 8)
                            {
                                flashTimer = 0;
                                setState(14, 0);
                            }
                        }
                        break;
                    case 14:
                        // Zeroing cooldown and setting finished marks the enemy as spent; draw no
                        // longer paints its own sprite in state 14.
                        cooldown = 0;
                        finished = true;
                        break;
                }
                break;

            // Chasing types. chase ignores state 2, so it is turned into state 10 (edge patrol)
            // here on the first tick.
            case 4: case 5: case 6:
                chase(world.player, this);
                switch (state)
                {
                    case 2:
                        setState(10, 0);
                        break;
                    case 5:
                    case 10:
                        animSet = 0;
                        animate(-1, 0);
                        break;
                    case 8:
                        animSet = 1;
                        animate(5, 0);
                        break;
                    case 11:
                        animSet = 2;
                        animate(5, 0);
                        break;
                    case 12:
                        animSet = 3;
                        animate(5, 0);
                        break;
                    case 13:
                        animSet = 4;
                        animate(-100, 0);
                        if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                        {
                            if(++flashTimer > 8)
                            {
                                setState(14, 0);
                            }
                        }
                        break;
                    case 14:
                        cooldown = 0;
                        finished = true;
                        break;
                }
                break;

            // The summoner. resolveSprites checks the summoned actors against the player every
            // tick in every state, including dying.
            case 7:
                summon(world.player, this);
                resolveSprites();
                switch (state)
                {
                    case 2:
                        animSet = 0;
                        animate(-1, 0);
                        break;
                    case 8:
                        animSet = 1;
                        // Unlike the melee types, the attack and hit rows of types 7, 8 and 11
                        // return to state 2 when they finish.
                        animate(2, 0);
                        break;
                    case 11:
                        animSet = 2;
                        animate(2, 0);
                        break;
                    case 12:
                        animSet = 3;
                        animate(2, 0);
                        break;
                    case 13:
                        animSet = 4;
                        animate(-100, 0);
                        if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                        {
                            if(++flashTimer > 8)
                            {
                                setState(14, 0);
                            }
                        }
                        break;
                    case 14:
                        cooldown = 0;
                        finished = true;
                        break;
                }
                break;
                
                // Shooters. fire spawns the shot while in state 8, and resolveProjectile deals its
                // damage or deletes it when it touches the player.
                case 8: case 11:
                    fire(world.player, this);
                    resolveProjectile();
                    switch (state)
                    {
                        case 2:
                            animSet = 0;
                            animate(-1, 0);
                            break;
                        case 8:
                            animSet = 1;
                            animate(2, 0);
                            break;
                        // Both hit states share row 2, and death uses row 3 for these types.
                        case 11: case 12:
                            animSet = 2;
                            animate(2, 0);
                            break;
                        case 13:
                            animSet = 3;
                            animate(-100, 0);
                            if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                            {
                                if(++flashTimer > 8)
                                {
                                    setState(14, 0);
                                }
                            }
                            break;
                        case 14:
                            cooldown = 0;
                            finished = true;
                            break;
                    }
                    break;
                // Type 9 has no behaviour or animation in update, so it keeps its first frame and
                // position.
                case 9:
                    break;
                // Type 14 fights like the melee types, but its death sets GameLevel.hasKey on
                // every tick after the row ends. This branch never calls setState(14) itself.
                case 14:
                    act(world.player, this);
                    switch (state)
                    {
                        case 2: case 5:
                            animSet = 0;
                            animate(-1, 0);
                            break;
                        case 8:
                            animSet = 1;
                            animate(2, 0);
                            break;
                        case 11: case 12:
                            animSet = 2;
                            animate(2, 0);
                            break;
                        case 13:
                            animSet = 3;
                            animate(-100, 0);
                            if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                            {
                                flashTimer = 0;
                                GameLevel.hasKey = true;
                            }
                            break;
                        case 14:
                            cooldown = 0;
                            finished = true;
                            break;
                    }
                    break;
                // Type 15 stays frozen (no behaviour, no animation) until trigs[2][5] is nonzero.
                // draw still paints it.
                case 15:
                    if(GameLevel.trigs[2][5] == 0)
                        break;
                    reactToPlayer(world.player, this);
                    switch (state)
                    {
                        case 1:
                            animSet = 0;
                            animate(-1, 0);
                            break;
                        case 2:
                            // Row 2 plays once and then returns the enemy to idle state 1.
                            animSet = 2;
                            animate(1, 0);
                            break;
                        case 8:
                            // While counter is 25 or less, the shooting row holds on its last
                            // frame. Once counter passes 25 it plays to the end and returns to
                            // state 1.
                            animSet = 1;
                            if(counter > 25)
                                animate(1, 0);
                            else
                                animate(-100, 0);
                            break;
                        case 11:
                            animSet = 3;
                            // A hit row plays once and then sends the enemy into state 16 with row
                            // 6.
                            animate(16, 6);
                            break;
                        case 12:
                            animSet = 4;
                            animate(16, 6);
                            break;
                        case 13:
                            animSet = 5;
                            animate(-100, 0);
                            if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                            {
                                flashTimer = 0;
                                GameLevel.hasKey = true;
                            }
                            break;
                        case 14:
                            cooldown = 0;
                            finished = true;
                            break;
                        case 15:
                            // State 16 plays row 6 and leads to state 15. State 15 (row 7,
                            // repositioned by reactToPlayer) then leads back to state 1.
                            animSet = 7;
                            animate(1, 0);
                            break;
                        case 16:
                            animSet = 6;
                            animate(5 * 3, 7);
                            break;
                    }
                    break;
                // Type 16 stays frozen until trigs[4][5] is nonzero.
                case 16:
                    if(GameLevel.trigs[4][5] == 0)
                        break;
                    behave(world.player, this);
                    switch (state)
                    {
                        case 1: case 2:
                            animSet = 0;
                            animate(-1, 0);
                            break;
                        case 8:
                            animSet = 1;
                            animate(1, 0);
                            // The lunge only moves once the frame id is past 2, and behave uses
                            // the same threshold for the hit check.
                            if(frame > 2)
                            {
                                if(facingLeft)
                                    posX -= moveSpeed;
                                else
                                    posX += moveSpeed;
                            }
                            break;
                        case 11: case 12:
                            animSet = 5;
                            // Hits lead to state 16. The chain after that is 17 → 16 → 15 → 1,
                            // following the targets passed to animate below.
                            animate(16, 0);
                            break;
                        case 13:
                            animSet = 6;
                            animate(-100, 0);
                            if(frameIndex >= LevelData.drawOrder[type][animSet].length)
                            {
                                flashTimer = 0;
                                GameLevel.hasKey = true;
                            }
                            break;
                        case 14:
                            cooldown = 0;
                            finished = true;
                            break;
                        case 15:
                            animSet = 3;
                            animate(1, 0);
                            break;
                        case 16:
                            animSet = 2;
                            animate(15, 0);
                            break;
                        case 17:
                            animSet = 4;
                            animate(16, 0);
                            break;
                    }
                    break;
        }
    }

    /**
     * Draws the enemy and also advances its child actors. Because of that, projectiles, sprites
     * and shields only move on ticks when this is called in an allowed screen state.
     */
    public final void draw(Graphics gc)
    {
        // In any screen state other than 5, 11 or 12, nothing is drawn or updated here.
        if(GameScreen.screenState != 5 && GameScreen.screenState != 11
                && GameScreen.screenState != 12)
        {
            return;
        }
        // hidden once done, blinking while dying
        if(state == 14 || (state == 13 && flashTimer > 4 && flashTimer % 2 != 0))
        {}
        else
            GraphicsUtil.drawBuild(gc, type, animSet, frame,  posX, posY, facingLeft);

        // The child actors keep updating and painting even after the enemy reaches state 14 and
        // its own sprite is hidden.
        if(projectile != null)
        {            
            projectile.update();
            projectile.paint(gc);
        }
        if(sprites != null)
        {
            // Every sprite is updated before any is painted, so they all draw in their positions
            // for the same tick.
            for (int i = 0; i < sprites.length; i++)
            {
                if(sprites[i] != null)
                    sprites[i].update();
            }
            for (int i = 0; i < sprites.length; i++)
            {
                if(sprites[i] != null)
                    sprites[i].paint(gc);
            }
        }
        if(shields != null)
        {
            // Each shield is updated and painted in turn; empty slots are skipped.
            for (int i = 0; i < shields.length; i++)
            {
                if(shields[i] != null){
                    shields[i].update();
                    shields[i].paint(gc);
                }
            }
        }
    }

    /**
     * Moves to a new state and uses set as the animation row. Every accepted change restarts the
     * animation at index 0 with frame 0.
     */
    public final void setState(int state, int set)
    {
        // Hit requests (states 11 and 12) are filtered here, and they are where cooldown is spent.
        if (state == 11 || state == 12)
        {
            // a hit is ignored while already hit, dying or done
            if(this.state == 11 || this.state == 12
               || this.state == 13 || this.state == 14
                    || this.state == 16)
            {
                return;
            }
            // Example: cooldown 40 → a hit leaves 10 and plays the hit row; the next hit leaves
            // -20, so the request is changed into state 13 and the enemy starts dying.
            cooldown -= 30;
            if(cooldown <= 0)
               state = 13;
        }
        else if(state == 14)
        {            
            // 30% chance to leave a pickup behind
            Random rand = new Random();
            // nextInt() can be negative, so Math.abs of the remainder gives 0 to 99; values below
            // 30 give a 30% drop chance.
            int rd = Math.abs(rand.nextInt() % 100);
            if(rd < 30)
            {                
                // Slots whose pickup is dead are freed while scanning. The first empty slot gets
                // the drop; if none is empty, nothing drops.
                for (int j = 0; j < GameLevel.pickups.length; j++)
                {
                    if(GameLevel.pickups[j] != null)
                    {
                        if(GameLevel.pickups[j].dead)
                            GameLevel.pickups[j] = null;
                    }
                    if(GameLevel.pickups[j] == null)
                    {
                        int it, is;
                        // rd is 0 to 29 here, so rd % 10 is 0 to 9. Values 0 to 4 (half the drops)
                        // give the first kind, 5 to 7 the second, and 8 to 9 the third. For
                        // example, rd 17 gives 7, the second kind.
                        rd = rd % 10;
                        if(rd < 5)
                        {
                            it = 15;
                            is = 37;
                        }
                        else if(rd < 8)
                        {
                            it = 18;
                            is = 38;
                        }
                        else
                        {
                            it = 19;
                            is = 39;
                        }
                        // The pickup record gives kind, sprite id and the enemy's position; the
                        // other fields are zero.
                        short pd[] = {(short)it, (short)is, posX, posY,
                            0, 0, 0, 0};
                        GameLevel.pickups[j] = new EnemyActor(world, pd);
                        break;
                    }
                }
            }
        }

        frameIndex = 0;
        frame = 0;
        this.state = (byte)state;
        this.animSet = (byte)set;
    }
    
    /**
     * Each drawBounds row holds 4-value boxes (x, y, w, h). bx picks the row and the type picks which
     * box in it.
     */
    private void updateHitbox(int bx)
    {
        // Box 0 is the default. The listed types read another box from the same row, as the
        // comment above describes.
        int box = 0;
        switch(type)
        {            
            case 1: case 3:
                box = 2;
                break;
            case 4: case 6: case 12: case 13: case 14:
                box = 1;
                break;
            case 16:
                box = 3;
                break;
            default:
        }
        
        try
        {
            // If an index is out of range, the catch prints a message and the fields keep whatever
            // was assigned before the failure.
            hitWidth = LevelData.drawBounds[type][bx][box * 4 + 2];
            hitHeight = LevelData.drawBounds[type][bx][box * 4 + 3];

            // The side comes from where the player is, not from facingLeft. Example: posX 100, x
            // offset 10, width 20. With the player to the left, the box starts at 110. With the
            // player to the right, it is mirrored to 100 - 10 - 20 = 70, covering 70 to 90.
            if(posX - world.player.posX > 0)
            {
                attackX = (short)(posX + LevelData.drawBounds[type][bx][box * 4 + 0]);
                attackY = (short)(posY + LevelData.drawBounds[type][bx][box * 4 + 1]);
            }
            else
            {
                attackX = (short)(posX - LevelData.drawBounds[type][bx][box * 4 + 0] - hitWidth);
                attackY = (short)(posY + LevelData.drawBounds[type][bx][box * 4 + 1]);
            }
        }
        catch(Exception e)
        {
            System.out.println("erro in getAttackSize");
        }
    }
    /**
     * Top-left corner of the attack box, written only by updateHitbox.
     */
    public short attackX, attackY;

    private void loadFrameSize()
    {
        // Row 0 box 0 of drawBounds is used as the full frame size.
        frameWidth = LevelData.drawBounds[type][0][2];
        frameHeight = LevelData.drawBounds[type][0][3];
    }

    /**
     * flip chooses what happens when the row ends: a value of 0 or more is the next state, and
     * target is its animation row; -1 loops; any other negative value holds the last frame.
     * Example: a three-frame row shows indices 0, 1, 2, and the fourth call handles the end.
     */
    private final void animate(int flip, int target)
    {
        if (frameIndex >= LevelData.drawOrder[type][animSet].length)
        {
            if (flip >= 0)
            {
                frameIndex = 0;
                frame = LevelData.drawOrder[type][animSet][frameIndex];
                // setState resets frame and frameIndex to 0 again after this assignment.
                setState(flip, target);
                return;
            }
            else if (flip == -1)
                frameIndex = 0;
            else
                return;
        }
        frame = LevelData.drawOrder[type][animSet][frameIndex];
        frameIndex++;
    }
    
    /**
     * Dispatcher for the melee types: state 1 waits, 2 patrols, 5 closes in and 8 resolves the
     * strike.
     */
    private final void act(Player pl, Enemy es)
    {
        switch(state)
        {
            case 1:
                break;
            case 2:
                pursue(pl,es, 0);
                break;
            case 5:
                advanceCautiously(pl, es,1);
                break;
            case 8:
                tryHitPlayer(pl,es);
                break;
        }
    }

    /**
     * Steps toward the player while there is floor ahead. It starts the strike after enough ticks
     * in reach, and gives up and returns to patrol at a ledge or past the leash.
     */
    private final void advanceCautiously(Player pl, Enemy es, int bx)
    {
        // If the point ahead at posY+5 is not solid, or the point ahead at posY+10 is passable,
        // the enemy drops back to patrol instead of walking on.
        if(!GameMap.isSolid(posX + (es.facingLeft ? -moveSpeed : moveSpeed), posY + 5)
            || GameMap.isPassable(posX + (es.facingLeft ? -moveSpeed : moveSpeed), posY + 5 * 2))
        {
            es.setState(2, 0);
            return;
        }

        updateHitbox(bx);
              
        es.facingLeft = es.posX - pl.posX > 0;

        // The player's box is centred on posX and runs upward from posY for its height. It is
        // tested against the attack box set just above.
        if(GraphicsUtil.isOverlapping(pl.posX - (pl.width >> 1), pl.posY - pl.height,
                    pl.width, pl.height,
                    es.attackX, es.attackY,
                    es.hitWidth, es.hitHeight))
        {
            // The strike needs the feet within 10 pixels and a player who is not in state 11 or 13
            // and not dead. counter only resets when a strike starts, so the five ticks need not
            // be in a row.
            if (Math.abs(pl.posY - es.posY) < 10)
            {
                if(pl.state != 11 && pl.state != 13 && !pl.dead)
                {
                    if(++es.counter < 5)
                        return;

                    es.setState(8, 1);
                    es.counter = 0;
                }
            }
            // While the player is inside the attack box, the enemy holds still.
            return;
        }
        es.posX += es.facingLeft ? -es.moveSpeed : es.moveSpeed;

        // The leash is twice range. Example: spawnX 300, range 40 → the enemy returns to patrol
        // outside 220 to 380.
        if(es.posX > es.spawnX + (es.range << 1) || es.posX < es.spawnX - (es.range << 1))
        {
            es.setState(2, 0);
        }
    }
    
    /**
     * Dispatcher for types 4 to 6: state 10 patrols, 5 chases in both axes and 8 resolves the
     * strike. States 1 and 2 do nothing here.
     */
    private final void chase(Player pl, Enemy es)
    {
        switch(state)
        {
            case 1:
                break;
            case 2:
                break;
            case 10:
                patrolEdges(pl, es);
                break;
            case 5:
                // World 2 only: if the player is to the right and the enemy is at or left of
                // cameraX, the chase stops.
                if(GameLevel.worldIndex == 2 && pl.posX - es.posX > 0 && es.posX <= GameMap.cameraX)
                {
                    es.setState(10, 0);
                    break;
                }
                turnAround(pl, es);
                applyVerticalMove(pl,es);
                // 6 * 32 + 16 = 208 pixels in either axis, or going past the two-range leash from
                // spawn, ends the chase.
                if(Math.abs(es.posX - pl.posX) > 6 * 32 + 16
                        || Math.abs(es.posY - pl.posY) > 6 * 32 + 16
                        || es.posX > es.spawnX + (es.range << 1)
                        || es.posX < es.spawnX - (es.range << 1))
                {
                    es.setState(10, 0);
                }
                break;
            case 8:
                tryHitPlayer(pl,es);
                break;
        }
    }

    /**
     * For types 8 and 11: state 2 waits to shoot through engage, and state 8 makes one shot if
     * none is alive.
     */
    private static final void fire(Player pl, Enemy es)
    {
        switch (es.state)
        {
            case 2:
                engage(pl, es);
                break;
            case 8:
                if (es.projectile == null)
                {
                    // dr is 0 when facing left and 1 when facing right, and it is also stored as
                    // the shot's last field.
                    short dr = (short)(es.facingLeft ? 0 : +1);
                    int off = dr == 0 ? +(pl.width >> 1) : -(pl.width >> 1);
                    // Beyond 48 pixels the speed grows with distance. Example: distance 120,
                    // player width 16, facing left: off is +8, so the speed is 128 / 10 = 12;
                    // facing right gives 112 / 10 = 11. Closer than that the speed is a fixed 12.
                    short spd = (short)(Math.abs(pl.posX - es.posX)  > 3 * 16 ? (Math.abs(pl.posX - es.posX) + off) / 10 : 12);
                    // cf is nonzero only when the player is inside the range band and more than 48
                    // pixels away. It is a fifth of the absolute gap between the muzzle height and
                    // the player's middle, so a gap of 40 gives 8.
                    short cf = pl.posX < es.posX + es.range + (es.frameWidth >> 1) + (pl.width >> 1)
                            && pl.posX > es.posX - es.range - (es.frameWidth >> 1) - (pl.width >> 1)
                            && Math.abs(pl.posX - es.posX) > 3 * 16
                                    ? (short)(Math.abs(es.posY - (es.frameHeight >> 1) - 5
                                                    - (pl.posY - pl.height + (pl.height >> 1)))/ 5)
                                      : (short)0;
                    // Type 8 uses sprite id 21; type 11 and any other type use 22.
                    int fm = 22;
                    if(es.type == 11)
                        fm = 22;
                    else if(es.type == 8)
                        fm = 21;

                    // The shot record is: type 2, sprite, muzzle x and y (5 pixels above the
                    // enemy's middle), 1000, speed, cf and direction.
                    short pd[] = {2, (short)fm, es.posX,
                        (short)(es.posY - (es.frameHeight >> 1) - 5),
                        1000, spd, cf, dr};
                    es.projectile = new EnemyActor(es.world, pd);
                }
                break;
        }
    }

    /**
     * Type 7 logic. In state 2 it waits for the player to come within five tiles on the side it
     * faces. Each state 8 visit adds one shield; the third one also releases four sprites and
     * clears the shields.
     */
    private static final void summon(Player pl, Enemy es)
    {
        switch (es.state)
        {
            case 2:
                // waitTimer only grows in state 2, and a visit needs more than 20 ticks of
                // waiting, no live sprites and the player within frameHeight vertically.
                es.waitTimer++;
                if(Math.abs(es.posY - pl.posY) < es.frameHeight)
                {
                    if(es.facingLeft ? es.posX - pl.posX >= 0 && es.posX - pl.posX <= 5 * GameMap.tileWidth
                        && es.sprites == null && es.waitTimer > 20
                            : es.posX - pl.posX <= 0 && pl.posX - es.posX <= 5 * GameMap.tileWidth
                            && es.sprites == null && es.waitTimer > 20)
                    {
                        es.setState(8, 1);
                    }
                }
                if(es.sprites != null)
                {
                    // drop the summoned sprites once all are off screen
                    int offScreen = 0;
                    // A sprite counts as off view when its left edge is past cameraX + 208 or its
                    // right edge is before cameraX. Only when all of them are off view is the
                    // array dropped, which allows a new summon.
                    for (int i = 0; i < es.sprites.length; i++) {
                        if(es.sprites[i].posX - (es.sprites[i].width >> 1) > GameMap.cameraX
                                + 208
                                || es.sprites[i].posX + (es.sprites[i].width >> 1) < GameMap.cameraX)
                            offScreen++;
                    }
                    if(offScreen >= es.sprites.length)
                        es.sprites = null;
                }
                break;
            case 8:
                // Placing a shield sets waitTimer to 0, so later ticks in the same visit return
                // early at the guard above. Each visit fills the next empty slot and stops, except
                // after the last slot, where control goes on to the summon.
                for (int i = 0; i < es.shields.length; i++)
                {
                    if(es.waitTimer == 0)
                        return;

                    if(es.shields[i] == null)
                    {
                        short pd[] = {16, 35,
                            (short)(es.posX - 10),
                            (short)(es.posY - (es.frameHeight >> 1)),
                            0, 8, 4,
                            (short)0};
                        es.shields[i] = new EnemyActor(es.world, pd);
                        es.waitTimer = 0;
                        if(i != es.shields.length - 1)
                            return;
                    }
                }
                // Facing left, the four sprites are placed 4, 1, 2 and 3 tiles beyond the frame
                // edge, shifted by +24. Example: posX 200, frameWidth 32, tileWidth 16 → the
                // one-tile sprite is at 200 - 16 - 16 + 24 = 192.
                if(es.facingLeft)
                {
                    if(es.sprites == null)
                    {
                        short pd[][] =
                        {
                            {3, 27, 
                                (short)(es.posX - (es.frameWidth >> 1) - 4 * GameMap.tileWidth + 24),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX - (es.frameWidth >> 1) - GameMap.tileWidth + 24),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX - (es.frameWidth >> 1) - 2 * GameMap.tileWidth + 24),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX - (es.frameWidth >> 1) - 3 * GameMap.tileWidth + 24),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                        };
                        es.sprites = new EnemyActor[4];
                        for (int i = 0; i < es.sprites.length; i++) {
                            es.sprites[i] = new EnemyActor(es.world, pd[i]);
                        }
                        // After summoning, counter resets and all shields are removed, so the next
                        // cycle starts building from slot 0.
                        es.counter = 0;
                        for (int i = 0; i < es.shields.length; i++) {
                            es.shields[i] = null;
                        }
                    }
                }
                else
                {
                    // Facing right uses the same tile offsets from the right edge, without the +24
                    // shift.
                    if(es.sprites == null)
                    {
                        short pd[][] =
                        {
                            {3, 27, 
                                (short)(es.posX + (es.frameWidth >> 1) + 4 * GameMap.tileWidth),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX + (es.frameWidth >> 1) + GameMap.tileWidth),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX + (es.frameWidth >> 1) + 2 * GameMap.tileWidth),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                            {3, 27, 
                                (short)(es.posX + (es.frameWidth >> 1) + 3 * GameMap.tileWidth),
                                (short)(es.posY + 9), 0, 0, 0, 0},
                        };
                        es.sprites = new EnemyActor[4];
                        for (int i = 0; i < es.sprites.length; i++) {
                            es.sprites[i] = new EnemyActor(es.world, pd[i]);
                        }
                        es.counter = 0;
                        for (int i = 0; i < es.shields.length; i++) {
                            es.shields[i] = null;
                        }
                    }
                }
                break;
        }
    }
    
    /**
     * Type 15 logic. activeArea is read as x, y, width, height, and the player must be strictly
     * inside it for the enemy to engage.
     */
    private static final void reactToPlayer(Player pl, Enemy es)
    {
        switch (es.state)
        {
            case 1:
                if(pl.posX > LevelData.activeArea[0] &&
                        pl.posX < LevelData.activeArea[0] + LevelData.activeArea[2]
                        && pl.posY > LevelData.activeArea[1]
                        && pl.posY < LevelData.activeArea[1] + LevelData.activeArea[3])
                {
                    // After a decision sightTimer is only reset when a shot starts, so the wait of
                    // more than 10 ticks applies only after shooting.
                    if(++es.sightTimer > 10)
                    {
                        // It shoots when the player is 101 to 149 pixels away and between 0 and 19
                        // pixels above its feet.
                        if(Math.abs(es.posX - pl.posX) > 100 && Math.abs(es.posX - pl.posX) < 150
                                &&
                           es.posY - pl.posY < 20 && es.posY - pl.posY >= 0)
                        {
                            es.sightTimer = 0;
                            es.counter = 0;
                            es.setState(8,1);
                        }
                        else if(pl.state != 3 && pl.state != 4
                                && pl.state != 17)
                        {
                            es.setState(16,6);
                        }
                    }
                }
                else
                {
                    // With the player outside the area, an enemy away from its spawn plays state
                    // 16; state 15 then snaps it back to the spawn point.
                    if(es.posX != es.spawnX || es.posY != es.spawnY)
                        es.setState(16, 6);
                }
                break;
            // Keeps its distance: closer than 100 it faces away from the player, farther than 130
            // it faces toward, and between those it keeps its direction. It steps every tick.
            case 2:
                if(Math.abs(es.posX - pl.posX) < 100)
                    es.facingLeft = es.posX - pl.posX < 0;
                else if(Math.abs(es.posX - pl.posX) > 100 + 30)
                    es.facingLeft = es.posX - pl.posX > 0;
                es.posX += es.facingLeft ? -es.moveSpeed : es.moveSpeed;
                break;
            case 8:
                es.facingLeft = es.posX - pl.posX > 0;
                // Shots are made only on ticks when the frame id is 2. The array of ten is made
                // once, and dead shots free their slots.
                if(es.frame == 2)
                {
                    if(es.sprites == null)
                    {
                        es.sprites = new EnemyActor[10];
                    }
                    boolean top = true;
                    for (int i = 0; i < es.sprites.length; i++) {
                        if(es.sprites[i] != null)
                            if(es.sprites[i].dead)
                                es.sprites[i] = null;
                            
                        if(es.sprites[i] == null)
                        {
                            // While counter is below 5, one sprite-17 shot per tick goes into the
                            // first free slot. From 5 to 10 nothing is fired. Above 10, a pair of
                            // sprite-18 shots is made: the first free slot gets the one 12 pixels
                            // lower, the next free slot the upper one.
                            if(es.counter < 5)
                            {
                                short pd[] = {
                                    5, 17,
                                    (short) (es.posX + (es.facingLeft
                                                    ? -(es.frameWidth >> 1)
                                                    : es.frameWidth >> 1)),
                                    (short) (es.posY - (es.frameHeight >> 1)),
                                    1000, 12, 0,
                                    (short) (es.facingLeft ? 0 : 1)};
                                es.sprites[i] = new EnemyActor(es.world, pd);
                                break;
                            }
                            else if(es.counter > 10)
                            {
                                if(!top)
                                {
                                    short pd[] = {5, 18,
                                        (short)(es.posX + (es.facingLeft ? -(es.frameWidth >> 1) : es.frameWidth >> 1)),
                                        (short)(es.posY - (es.frameHeight >> 1)),
                                        1000, 12, 0, (short)(es.facingLeft ? 0 : 1)};
                                    es.sprites[i] = new EnemyActor(es.world, pd);
                                    break;
                                }
                                else
                                {
                                    short pd[] = {5, 18,
                                        (short)(es.posX + (es.facingLeft ? -(es.frameWidth >> 1) : es.frameWidth >> 1)),
                                        (short)(es.posY + 12 - (es.frameHeight >> 1)),
                                        1000, 12, 0, (short)(es.facingLeft ? 0 : 1)};
                                    es.sprites[i] = new EnemyActor(es.world, pd);
                                    top = false;
                                }
                            }
                        }
                    }
                }
                // counter rises every tick, and only 10 meets both tests, so the row is replayed
                // once from the start, showing frame 2 again.
                if(++es.counter % 10 == 0 && es.counter < 20)
                    es.frameIndex = 0;
                break;
            case 11:
                break;
            case 12:
                break;
            case 15:
                // Jumps to 105 pixels from the player, on the side nearer the area's middle, 5
                // pixels below the player's feet. Example: area x 0, width 400, player x 300 → the
                // enemy goes to x 195 and faces right.
                if(pl.posX > LevelData.activeArea[0] &&
                    pl.posX < LevelData.activeArea[0] + LevelData.activeArea[2]
                    && pl.posY > LevelData.activeArea[1]
                    && pl.posY < LevelData.activeArea[1] + LevelData.activeArea[3])
                {
                    es.posY = (short)(pl.posY + 5);
                    if(pl.posX > LevelData.activeArea[0] + (LevelData.activeArea[2] >> 1))
                    {
                        es.posX = (short)(pl.posX - 100 - 5);
                    }
                    else
                    {
                        es.posX = (short)(pl.posX + 100 + 5);
                    }
                    es.facingLeft = es.posX - pl.posX > 0;
                }
                else
                {
                    es.posX = es.spawnX;
                    es.posY = es.spawnY;
                }
                break;
            case 16:
                break;
        }
    }

    /**
     * Type 16 logic. It works like type 15 but uses a melee lunge, and it bursts into shards near
     * the top corners of the area.
     */
    private static final void behave(Player pl, Enemy es)
    {
        switch (es.state)
        {
            case 1:
            case 2:
                if(pl.posX > LevelData.activeArea[0] &&
                        pl.posX < LevelData.activeArea[0] + LevelData.activeArea[2]
                        && pl.posY > LevelData.activeArea[1]
                        && pl.posY < LevelData.activeArea[1] + LevelData.activeArea[3])
                {
                    // Inside the area, if the enemy is in the top band (y below area y + 200) and
                    // either within 300 pixels of the left edge or within 200 of the right edge,
                    // it enters state 17 for the shard burst.
                    if((es.posX < LevelData.activeArea[0] + 10 * 30
                            && es.posY < LevelData.activeArea[1] + 200)
                            || (es.posX >
                            LevelData.activeArea[0] + LevelData.activeArea[2] - 200
                        && es.posY < LevelData.activeArea[1] + 200))
                    {
                        es.setState(17, 1);
                    }
                    else
                    {
                        // Within 80 pixels and between 0 and 19 pixels above its feet, the player
                        // is struck on the third such tick, since counter must exceed 20 / 10 = 2.
                        if(Math.abs(es.posX - pl.posX) < 80 &&
                                es.posY - pl.posY < 20 && es.posY - pl.posY >= 0)
                        {
                            es.counter++;
                            if(es.counter > 20 / 10)
                            {
                                es.counter = 0;
                                es.facingLeft = es.posX - pl.posX > 0;
                                es.setState(8,1);
                            }
                        }
                        else if(pl.state != 3 && pl.state !=
                                4 && pl.state != 17)
                            es.setState(16,6);
                    }
                }
                else
                {
                    if(es.posX != es.spawnX || es.posY != es.spawnY)
                        es.setState(16,6);
                }
                break;
            case 8:                
                // Row 1 of drawBounds with the type's box gives the lunge's attack box.
                es.updateHitbox(1);
                if (GraphicsUtil.isOverlapping(
                    es.attackX, es.attackY,
                    es.hitWidth, es.hitHeight, 
                    pl.posX - (pl.width >> 1), pl.posY - pl.height,
                    pl.width, pl.height)
                    && es.frame > 2)
                {
                    pl.setState(11);
                }
                break;
            case 11:
                break;
            case 12:
                break;
            // Same jump as type 15 but 75 pixels from the player. Example: the player at x 300 in
            // an area 0 to 400 puts the enemy at 225.
            case 15:
                if(pl.posX > LevelData.activeArea[0] &&
                    pl.posX < LevelData.activeArea[0] + LevelData.activeArea[2]
                    && pl.posY > LevelData.activeArea[1]
                    && pl.posY < LevelData.activeArea[1] + LevelData.activeArea[3])
                {
                    es.posY = (short)(pl.posY + 5);
                    if(pl.posX > LevelData.activeArea[0] + (LevelData.activeArea[2] >> 1))
                    {
                        es.posX = (short)(pl.posX - 80 + 5);
                    }
                    else
                    {
                        es.posX = (short)(pl.posX + 80 - 5);
                    }
                    es.facingLeft = es.posX - pl.posX > 0;
                }
                else
                {
                    es.posX = es.spawnX;
                    es.posY = es.spawnY;
                }
                break;
            case 16:
                break;
            case 17:
                // burst of ten shards flying outwards
                if(es.frame == 8)
                {
                    es.sprites = new EnemyActor[10];
                    short d[][] = {
                        {10, 24, es.posX, (short)(es.posY - es.frameHeight - 5),
                            0, 0, -10, 0},
                        {10, 23, es.posX, (short)(es.posY + 5),
                            0, 0, 10, 0},
                        {10, 23, (short)(es.posX - 20), (short)(es.posY - 60),
                            0, -10, -10, 0},
                        {10, 24, (short)(es.posX - 30), (short)(es.posY - 40),
                            0, -10, -5, 0},
                        {10, 23, (short)(es.posX - 30), (short)(es.posY - 20),
                            0, -10, 5, 0},
                        {10, 24, (short)(es.posX - 20), (short)(es.posY - 0),
                            0, -10, 10, 0},
                        {10, 23, (short)(es.posX + 20), (short)(es.posY - 60),
                            0, 10, -10, 0},
                        {10, 24, (short)(es.posX + 30), (short)(es.posY - 40),
                            0, 10, -5, 0},
                        {10, 23, (short)(es.posX + 30), (short)(es.posY - 20),
                            0, 10, 5, 0},
                        {10, 24, (short)(es.posX + 20), (short)(es.posY - 0),
                            0, 10, 10, 0},
                    };
                    for (int i = 0; i < d.length; i++) {
                        es.sprites[i] = new EnemyActor(es.world, d[i]);
                    }
                }
                break;
        }
    }
        
    /**
     * Shooting trigger. Either the player is in the horizontal range band and from 4 pixels above
     * to 79 below the enemy's feet (and alive), or the player is within 208 pixels in both axes.
     */
    private static final void engage(Player pl, Enemy es)
    {
        if((pl.posX < es.posX + es.range + (es.frameWidth >> 1) + (pl.width >> 1)
                && pl.posX > es.posX - es.range - (es.frameWidth >> 1) - (pl.width >> 1)
                && pl.posY - es.posY < 10 * 8 && pl.posY - es.posY > -5 && !pl.dead)
                || Math.abs(es.posX - pl.posX) < 6 * 32 + 16
                && Math.abs(es.posY - pl.posY) < 6 * 32 + 16)
        {
            es.facingLeft = es.posX - pl.posX > 0;
            // It must be triggered on ten ticks before firing, and counter is only reset when a
            // shot starts.
            if(++es.counter < 10)
                    return;
            if(es.projectile == null)
            {
                es.counter = 0;
                es.facingLeft = es.posX > pl.posX;
                es.setState(8,1);
            }
            else
            {
                // A shot that is still near the view and alive blocks a new one. Once it is gone,
                // the slot is cleared, and because counter was not reset the next tick can fire at
                // once.
                if(GraphicsUtil.isNearView(es.projectile.posX, es.projectile.posY)
                        && !es.projectile.dead)
                {}
                else
                    es.projectile = null;
            }
        }
    }
   
    /**
     * Moves the chaser vertically by fallSpeed toward the player each tick. When the feet are
     * level, the step is upward, because the test is strictly greater than zero.
     */
    private final void applyVerticalMove(Player pl, Enemy es)
    {
        vertVelocity = (byte)(pl.posY - es.posY > 0
                ? fallSpeed : -fallSpeed);

        updateHitbox(1);
        if (GraphicsUtil.isOverlapping(
                pl.posX - (pl.width >> 1), pl.posY - pl.height,
                pl.width, pl.height,
                es.attackX, es.attackY,
                es.hitWidth, es.hitHeight))
        {
             // A strike needs the player to overlap the attack box, be within 10 pixels
             // vertically, not be in state 11 or 13, and be alive.
             if (Math.abs(pl.posY - es.posY) < 10)
            {
                if(pl.state != 11 && pl.state != 13 && !pl.dead)
                    es.setState(8,1);
            }
        }
        
        es.posY += vertVelocity;
    }

    private static final void tryHitPlayer(Player pl, Enemy es)
    {
        // Damage lands only on frame id 1. A player in state 20 escapes only by facing the enemy;
        // facing away, or against type 14, the hit always lands.
        if(es.frame == 1 && (es.type == 14 || pl.state != 20 ||
                ((!pl.facingLeft || pl.posX - es.posX <= 0)
                     && (pl.facingLeft || es.posX - pl.posX <= 0))))
        {
            pl.setState(11);
        }
    }

    /**
     * Patrol for the melee types. The bare fields and es name the same enemy, and act always
     * passes bx as 0.
     */
    private final void pursue(Player pl, Enemy es, int bx)
    {
        // The player must be inside the range band around spawnX, within half a frame height
        // vertically, and alive. If there is also ground ahead at posY+10, the enemy starts
        // advancing in state 5.
        if(pl.posX < es.spawnX + es.range + (es.frameWidth >> 1) + (pl.width >> 1)
                && pl.posX > es.spawnX - es.range - (es.frameWidth >> 1) - (pl.width >> 1)
                && Math.abs(pl.posY - es.posY) < es.frameHeight >> 1
                && !pl.dead)
        { 
            if(!GameMap.isPassable(posX + (es.facingLeft ? -moveSpeed : moveSpeed),
                    posY + 5 * 2)&& es.state != 5)
            {
                es.setState(5, 0);
                return;
            }
        }

        // At or past either edge of the zone the enemy faces back toward spawnX.
        if (posX >= spawnX + range
                || posX <= spawnX - range)
        {
            facingLeft = posX - spawnX > 0;
        }

        if(bx == 0)
        {
            // It steps only if the point ahead at posY+10 is not passable; otherwise it turns
            // toward spawnX instead, so it does not walk off a ledge.
            if(!GameMap.isPassable(es.posX + (es.facingLeft ? -es.moveSpeed : es.moveSpeed),
                    es.posY + 5 * 2))
                es.posX += es.facingLeft ? -es.moveSpeed : es.moveSpeed;
            else
                es.facingLeft = es.posX - es.spawnX > 0;
        }
        else
        {
            es.posX += facingLeft ? -es.moveSpeed : es.moveSpeed;
        }
    }

    /**
     * Patrol for the chasing types. It switches to the chase when the player is in the range band
     * and within range vertically, and otherwise paces between the zone edges without checking the
     * floor.
     */
    private final void patrolEdges(Player pl, Enemy es)
    {
        if(pl.posX < es.spawnX + es.range + (es.frameWidth >> 1) + (pl.width >> 1)
                && pl.posX > es.spawnX - es.range - (es.frameWidth >> 1) - (pl.width >> 1)
                && Math.abs(pl.posY - es.posY) < es.range
                && !pl.dead)
        {
            if(es.state != 5)
            {
                es.setState(5, 0);
                return;
            }
        }

        if (posX >= spawnX + range
                || posX <= spawnX - range)
        {
            facingLeft = posX - spawnX > 0;
        }

        if(facingLeft)
            es.posX -= es.moveSpeed;
        else
            es.posX += es.moveSpeed;
    }

    /**
     * Faces the player and takes one horizontal step toward them.
     */
    private final void turnAround(Player pl, Enemy es)
    {
        es.facingLeft = es.posX - pl.posX > 0;
        if(facingLeft)
            es.posX -= es.moveSpeed;
        else
            es.posX += es.moveSpeed;
    }

    private final void resolveProjectile()
    {
        if(projectile != null)
        {
            // Both boxes are centred horizontally on posX and run upward from posY.
            if (GraphicsUtil.isOverlapping(
                world.player.posX - (world.player.width >> 1), world.player.posY - world.player.height,
                world.player.width, world.player.height,
                projectile.posX - (projectile.width >> 1),
                projectile.posY - projectile.height,
                projectile.width, projectile.height))
            {
                // A player in state 20 facing the shot is pushed 5 pixels backward instead of
                // being hit. Either way the shot is destroyed on contact.
                if(world.player.state == 20 && ((world.player.facingLeft && world.player.posX - projectile.posX > 0)
                        || (!world.player.facingLeft && projectile.posX - world.player.posX > 0)))
                {
                    world.player.posX += world.player.facingLeft ? 5 : -5;
                    projectile = null;
                }
                else
                    world.player.setState(11);
                projectile = null;
            }
        }
    }
    private final void resolveSprites()
    {
        if(sprites != null)
        {
            // Every entry must be non-null here. Each sprite keeps its own counter, so a player
            // touching it is damaged on overlap ticks 1, 11, 21 and so on.
            for (int i = 0; i < sprites.length; i++)
            {
                if(!sprites[i].dead)
                if (GraphicsUtil.isOverlapping(
                    world.player.posX - (world.player.width >> 1), world.player.posY - world.player.height,
                    world.player.width, world.player.height,
                    sprites[i].posX - (sprites[i].width >> 1),
                    sprites[i].posY - sprites[i].height,
                    sprites[i].width, sprites[i].height))
                {
                    if(++sprites[i].counter % 10 == 1)
                        world.player.setState(11);
                }
            }
        }
    }
    
    /**
     * Pushes the enemy speed pixels in the direction the player faces, never for type 7. It moves
     * only when the point ahead at mid-height tests solid and the point ahead at posY+10 is not
     * passable.
     */
    public final void advance(short speed)
    {
        if(type == 7)
            return;
        if(GameMap.isSolid(posX + (world.player.facingLeft ? -speed : speed), posY - (frameHeight >> 1)))
        {
            if(!GameMap.isPassable(posX + (world.player.facingLeft ? -speed : speed), posY + 5 * 2))
                posX += world.player.facingLeft ? -speed : speed;
        }
    }
}
