/**
 * Keeps a growable list of monster actors and runs their per-tick behaviour. updateAll drives
 * everything: each visible monster that is not in state 4 and is not handled by
 * GameCanvas.tryAttack goes to a handler picked by its type (5, 6, 7 or 8). Each handler runs a
 * small state machine: 1 waits, 2 walks toward the target, 3 attacks. Walking goes through
 * chooseTurn, turn and canStep, which test a step against the layers and signposts and undo it
 * when blocked. A monster in state 4 plays its defeat frames and is removed once they wrap, and
 * that removal shifts the shared array.
 */
public class MonsterManager
{
	private Actor[] sprites;

	private int count;

	private GameCanvas game;

	public MonsterManager(GameCanvas game)
	{
		// reset runs before game is assigned, so it must not touch game.
		this.reset();
		this.game = game;
	}

	public void reset()
	{
		this.sprites = null;
		// The list starts with room for 4 and count 0; any earlier entries are dropped.
		this.sprites = new Actor[4];
		this.count = 0;
	}

	public void add(Actor actor)
	{
		if (actor != null)
		{
			// When full, the array grows by 4 slots rather than doubling, so 4 becomes 8 and then
			// 12. Null actors are ignored, so count never includes a null slot.
			if (this.count == this.sprites.length)
			{
				int newCapacity = this.count + 4;
				Actor[] grown = new Actor[newCapacity];
				System.arraycopy(this.sprites, 0, grown, 0, this.count);
				this.sprites = grown;
			}

			this.sprites[this.count] = actor;
			++this.count;
		}
	}

	public void spawn(Actor actor, int x, int y, boolean visible)
	{
		actor.moveTo(x, y);
		actor.visible = visible;
		this.add(actor);
	}

	public Actor getSprite(int index)
	{
		// Valid indexes are 0 to count-1, not the array length; slots past count may be null.
		if (index >= this.count || index < 0)
		{
			throw new IndexOutOfBoundsException("unable to get sprite at [" + index + "] of MonsterManager with a size of [" + this.count + "] extendsprites.");
		}
		else
		{
			return this.sprites[index];
		}
	}

	public Actor findByType(int type)
	{
		// Searches from the end, so when several actors share a type the one with the highest
		// index is returned. Returns null if none match.
		for (int i = this.count - 1; i >= 0; --i)
		{
			Actor actor = this.sprites[i];
			if (actor.type == type)
			{
				return actor;
			}
		}

		return null;
	}

	public int countByType(int type)
	{
		int matches = 0;

		for (int i = this.count - 1; i >= 0; --i)
		{
			if (this.sprites[i].type == type)
			{
				++matches;
			}
		}

		return matches;
	}

	public void remove(Actor actor)
	{
		if (actor != null)
		{
			Actor[] items = this.sprites;
			boolean found = false;

			// Once the actor is found, every following entry shifts one slot down
			for (int i = 0; i < this.count; ++i)
			{
				Actor current = items[i];
				if (found)
				{
					// Reads index i+1, which is at most the old last entry because count was
					// already reduced. With 5 actors and the target at 1, count becomes 4 and
					// slots 1 to 3 take entries 2 to 4.
					items[i] = items[i + 1];
				}
				else if (current == actor)
				{
					found = true;
					--this.count;
					if (i != this.count)
					{
						items[i] = items[i + 1];
					}
				}
			}

			if (found)
			{
				// Clears the duplicate left in the old last slot. If the actor is absent, nothing
				// changes.
				items[this.count] = null;
			}

		}
	}

	public final int getCount()
	{
		return this.count;
	}

	public void setAllFlags(boolean visible)
	{
		for (int i = this.count - 1; i >= 0; --i)
		{
			this.sprites[i].visible = visible;
		}
	}

	public void moveAll(int dx, int dy)
	{
		for (int i = this.count - 1; i >= 0; --i)
		{
			this.sprites[i].moveBy(dx, dy);
		}
	}

	public void applyFrame(Actor actor,int frameNumber,int state) 
	{
		actor.setState(state);
		// The image changes only when setFacing returns true; state is set either way. Direction
		// codes other than 5 to 8 leave the image as it is.
		if (actor.setFacing(frameNumber)) {
			switch (frameNumber) {
			case 5:
				actor.setImage(Resources.monster5Images[1]);
				break;
			case 6:
				actor.setImage(Resources.monster5Images[0]);
				break;
			case 7:
				actor.setImage(Resources.monster5Images[3]);
				break;
			case 8:
				actor.setImage(Resources.monster5Images[2]);
				break;
			}
		}
	}
	
	public void applyFrameL(Actor actor,int frameNumber,int state) 
	{
		actor.setState(state);
		if (actor.setFacing(frameNumber)) {
			switch (frameNumber) {
			case 5:
				actor.setImage(Resources.monster6Images[2]);
				break;
			case 6:
				actor.setImage(Resources.monster6Images[3]);
				break;
			case 7:
				actor.setImage(Resources.monster6Images[1]);
				break;
			case 8:
				actor.setImage(Resources.monster6Images[0]);
				break;
			}
		}
	}
	
	public void applyFrameAQ(Actor actor,int frameNumber,int state) 
	{
		actor.setState(state);
		if (actor.setFacing(frameNumber)) {
			switch (frameNumber) {
			case 5:
				actor.setImage(Resources.monster8Images[0]);
				break;
			case 6:
				actor.setImage(Resources.monster8Images[1]);
				break;
			case 7:
				actor.setImage(Resources.monster8Images[2]);
				break;
			case 8:
				actor.setImage(Resources.monster8Images[3]);
				break;
			}
		}
	}
	
	public void applyFrameBK(Actor actor,int frameNumber,int state) 
	{
		
		// The image is chosen only when one of these calls returns true; because of ||, setFacing
		// runs only when setState returns false. States 1 and 2 use images 0 to 3 and state 3 uses
		// images 4 to 7.
		if (actor.setState(state) || actor.setFacing(frameNumber)) {
			switch (state) {
			case 1:
			case 2:
				switch (frameNumber)
				{
				case 5:
					actor.setImage(Resources.monster7Images[2]);
					break;
				case 6:
					actor.setImage(Resources.monster7Images[3]);
					break;
				case 7:
					actor.setImage(Resources.monster7Images[0]);
					break;
				case 8:
					actor.setImage(Resources.monster7Images[1]);
					break;
				}
				break;
			case 3:
				switch (frameNumber)
				{
				case 5: actor.setImage(Resources.monster7Images[7]);
					break;
				case 6:
					actor.setImage(Resources.monster7Images[6]);
					break;
				case 7:
					actor.setImage(Resources.monster7Images[5]);
					break;
				case 8:
					actor.setImage(Resources.monster7Images[4]);
					break;
				}
				break;
			}
		}
	}

	public boolean collidesWithAny(Actor actor)
	{
		// Returns on the first overlap found, scanning from the last index down; an empty list
		// gives false.
		for (int i = this.count - 1; i >= 0; --i)
		{
			if (actor.overlapsActor(this.sprites[i]))
			{
				return true;
			}
		}

		return false;
	}

	public void updateAll(Actor target, LayerManager layers, SignpostLayer signposts)
	{
		// Runs from the last index down because onDefeated may call remove, which shifts only the
		// entries above i. The entries not yet visited, all below i, keep their places.
		for (int i = this.count - 1; i >= 0; --i)
		{
			Actor monster = this.sprites[i];
			if (monster.visible)
			{
				// When tryAttack returns true for a monster that is not in state 4, the monster
				// does nothing this tick.
				if (monster.state != 4 && !this.game.tryAttack(monster))
				{
					switch (monster.type)
					{
					case 5:
						this.updateStateOne(monster, target, layers, signposts);
						break;
					case 6:
						this.updateStateTwo(monster, target, layers, signposts);
						break;
					case 7:
						// Type 7 goes to updateStateFour and type 8 to updateStateThree, so the
						// method names do not follow type order.
						this.updateStateFour(monster, target, layers, signposts);
						break;
					case 8:
						this.updateStateThree(monster, target, layers, signposts);
					}
				}
				else if (monster.state == 4)
				{
					this.onDefeated(monster);
				}
			}
		}

	}

	private void updateStateOne(Actor actor, Actor target, LayerManager layers, SignpostLayer signposts){
		// The animation steps only on even values of GameCanvas.frameCounter, so this type animates
		// at half rate.
		if (GameCanvas.frameCounter % 2 == 0) actor.advanceFrame();
		
		switch(actor.state)
		{
			case 1:
				// From idle, a near target switches to state 2, facing the collision side.
				if(actor.isNear(target))
				{
					this.applyFrame(actor, actor.getCollisionSide(target), 2);
				}
				break;
			case 2:
				this.applyFrame(actor, this.chooseTurn(actor, target, actor.getCollisionSide(target), layers, signposts), 2);

				if(actor.isNearWithReach(target))
				{
					// Enters attack state 3 and engages at once on reaching the target. Losing the
					// target drops the monster back to state 1.
					actor.state = 3; 
					this.engage(actor, target);
				}
				else if (!actor.isNear(target))
					actor.state = 1; 
				break;
			case 3:
				if(actor.isNearWithReach(target))
				{
					this.engage(actor, target);
				}
				else if(GameCanvas.frameCounter % 20 == 0){
					actor.state = 1;
					}
			default:
				break;
		}
	}

	
	
	private void updateStateTwo(Actor actor, Actor target, LayerManager layers, SignpostLayer signposts) 
	{
		switch(actor.state)
		{
			case 1:
				// Frame parado
				if (actor.getFrameIndex() != 0) actor.setFrame2(0);
				if(actor.isNear(target))
				{
					applyFrameL(actor, actor.getCollisionSide(target), 2);
				}
				break;
			case 2:
				// Frame 0 is skipped while walking, because state 1 holds the actor on frame 0 as
				// its idle pose.
				actor.advanceFrame();
				if (actor.getFrameIndex() == 0) actor.advanceFrame();
				applyFrameL(actor, chooseTurn(actor, target, (actor.getCollisionSide(target)), layers, signposts), 2);
				if (actor.isNearWithReach(target))
				{
					actor.state = 3;
					engage(actor, target);
				}
				else if (!actor.isNear(target)) applyFrameL(actor, actor.getCollisionSide(target), 1);
				break;
			case 3:
				if(actor.isNearWithReach(target))
				{
					this.engage(actor, target);
					actor.advanceFrame();
					if (actor.getFrameIndex() == 0) actor.advanceFrame();
				}
				else
				{
					if (actor.getFrameIndex() != 0) actor.setFrame2(0);
					if(GameCanvas.frameCounter % 20 == 0) 
						actor.state = 1;
				}
				break;
			default:
				break;
		}
	}
	
	private void updateStateThree(Actor actor, Actor target, LayerManager layers, SignpostLayer signposts) 
	{
		switch(actor.state)
		{
			case 1:
				// Frame parado
				if (actor.getFrameIndex() != 0) actor.setFrame2(0);
				if(actor.isNear(target)) 
				{
					applyFrameAQ(actor, actor.getCollisionSide(target), 2);
				}
				break;
			case 2:
				// Same walk step as type 6: advance, skipping frame 0, then steer with chooseTurn
				// using monster8Images.
				actor.advanceFrame();
				if (actor.getFrameIndex() == 0) 
					actor.advanceFrame();
				
				applyFrameAQ(actor, chooseTurn(actor, target, actor.getCollisionSide(target), layers, signposts), 2);
					
				if (actor.isNearWithReach(target))
				{
					actor.state = 3;
					engage(actor, target);
				}
				else if (!actor.isNear(target)) applyFrameAQ(actor, actor.getCollisionSide(target), 1);
				break;
			case 3:
				if(actor.isNearWithReach(target)) 
				{
					this.engage(actor, target);
					actor.advanceFrame();
					if (actor.getFrameIndex() == 0) actor.advanceFrame();
				}
				else 
				{
					if (actor.getFrameIndex() != 0) actor.setFrame2(0);
					if(GameCanvas.frameCounter % 20 == 0) 
						actor.state = 1;
				}
				break;
			default:
				break;
		}
	}
	
	private void updateStateFour(Actor actor, Actor target, LayerManager layers, SignpostLayer signposts) 
	{
		switch(actor.state)
		{
			case 1:
				// Frame parado
				if (actor.getFrameIndex() != 0) 
					actor.setFrame2(0);
				
				if(actor.isNear(target)) 
				{
					applyFrameBK(actor, actor.getCollisionSide(target), 2);
				}
				break;
			case 2:
				actor.advanceFrame();
				if (actor.getFrameIndex() == 0) 
					actor.advanceFrame();
				
				applyFrameBK(actor, chooseTurn(actor, target, actor.getCollisionSide(target), layers, signposts), 2);
					
				if (actor.isNearWithReach(target))
				{
					// Unlike the other types, reaching the target only switches to state 3 with
					// attack images; the engage waits for the attack frames.
					applyFrameBK(actor, actor.getCollisionSide(target), 3);
				}
				else if (!actor.isNear(target)) applyFrameBK(actor, actor.getCollisionSide(target), 1);
				break;
			case 3:
				// The attack frames play one per tick. Only on the last frame is the target
				// checked: if still in reach it is engaged and the frame wraps, otherwise the
				// monster goes back to walking.
				if (actor.getFrameIndex() == actor.getFrameCount() - 1)
				{
					if(actor.isNearWithReach(target)) 
					{
						this.engage(actor, target);
						actor.advanceFrame();
					}
					else
					{
						applyFrameBK(actor, actor.getCollisionSide(target), 2);
					}
				}
				else
				{
					actor.advanceFrame();
				}
				break;
			default:
				break;
		}
	}

	public int chooseTurn(Actor actor, Actor target, int direction, LayerManager layers, SignpostLayer signposts)
	{
		switch (direction)
		{
		case 5:
			// Probes one step of (-2,-1). If canStep reports it blocked, the step is undone and
			// the actor turns. Example: centers differ by dx=10 and dy=10; 10 <= 2*10, so it turns
			// to 6, otherwise to 8.
			actor.moveBy(-2, -1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(2, 1);
				if (Math.abs(actor.getCenterX() - target.getCenterX()) <= 2 * Math.abs(actor.getCenterY() - target.getCenterY()))
				{
					this.turn(actor, 6, layers, signposts);
					return 6;
				}

				this.turn(actor, 8, layers, signposts);
				return 8;
			}

			// An unblocked probe step is kept as the move, and the layer index is refreshed for
			// the new position.
			actor.layerIndex = layers.findBlockingLayer(actor);
			break;
		case 6:
			actor.moveBy(2, -1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(-2, 1);
				if (Math.abs(actor.getCenterX() - target.getCenterX()) <= 2 * Math.abs(actor.getCenterY() - target.getCenterY()))
				{
					this.turn(actor, 5, layers, signposts);
					return 5;
				}

				this.turn(actor, 7, layers, signposts);
				return 7;
			}

			actor.layerIndex = layers.findBlockingLayer(actor);
			break;
		case 7:
			actor.moveBy(2, 1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(-2, -1);
				// Directions 7 and 8 use the opposite test, turning to 6 or 5 only when the
				// horizontal gap is more than twice the vertical one.
				if (Math.abs(actor.getCenterX() - target.getCenterX()) > 2 * Math.abs(actor.getCenterY() - target.getCenterY()))
				{
					this.turn(actor, 6, layers, signposts);
					return 6;
				}

				this.turn(actor, 8, layers, signposts);
				return 8;
			}

			actor.layerIndex = layers.findBlockingLayer(actor);
			break;
		case 8:
			actor.moveBy(-2, 1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(2, -1);
				if (Math.abs(actor.getCenterX() - target.getCenterX()) > 2 * Math.abs(actor.getCenterY() - target.getCenterY()))
				{
					this.turn(actor, 5, layers, signposts);
					return 5;
				}

				this.turn(actor, 7, layers, signposts);
				return 7;
			}

			actor.layerIndex = layers.findBlockingLayer(actor);
		}

		// The same direction comes back when the step succeeded or when the code was not 5 to 8.
		return direction;
	}

	public void turn(Actor actor, int direction, LayerManager layers, SignpostLayer signposts)
	{
		// Takes the one step of the chosen direction with the same probe-and-undo rule as
		// chooseTurn, and does not try again if it is also blocked.
		switch (direction)
		{
		case 5:
			actor.moveBy(-2, -1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(2, 1);
			}
			else
			{
				actor.layerIndex = layers.findBlockingLayer(actor);
			}
			break;
		case 6:
			actor.moveBy(2, -1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(-2, 1);
			}
			else
			{
				actor.layerIndex = layers.findBlockingLayer(actor);
			}
			break;
		case 7:
			actor.moveBy(2, 1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(-2, -1);
			}
			else
			{
				actor.layerIndex = layers.findBlockingLayer(actor);
			}
			break;
		case 8:
			actor.moveBy(-2, 1);
			if (this.canStep(actor, layers, signposts))
			{
				actor.moveBy(2, -1);
			}
			else
			{
				actor.layerIndex = layers.findBlockingLayer(actor);
			}
		}

	}

	// True when the actor's current position is blocked, so the step gets undone
	public boolean canStep(Actor actor, LayerManager layers, SignpostLayer stage)
	{
		// Blocked means it collides with a layer or does not cross a signpost quad.
		return layers.collidesWith(actor) || !stage.crossesQuad(actor);
	}

	private void engage(Actor attacker, Actor defender)
	{
		// A blinking defender is ignored, so each contact starts one chase and records its start
		// time until blinking is cleared elsewhere.
		if (!defender.blinking)
		{
			defender.blinking = true;
			defender.blinkStart = GameCanvas.frameTime;
			this.game.runChase(defender, attacker);
		}
	}

	private void onDefeated(Actor sprite)
	{
		// Each tick of state 4 moves one frame and 2 pixels in y. The code below runs only when
		// the frame index wraps back to 0.
		sprite.advanceFrame();
		sprite.moveBy(0, -2);
		
		if (sprite.getFrameIndex() == 0)
		{
			switch (sprite.type)
			{
			case 6:
				switch (GameCanvas.screenId)
				{
				case 109:
					// Adds signposts only on the listed screen ids; other screens just remove the
					// monster.
					GameCanvas.stageMap.addSignpost(96, 64, 80, 160, 57, 5);
					break;
				}
				break;
			case 7:
				switch (GameCanvas.screenId)
				{
				case 104:
					GameCanvas.stageMap.addSignpost(80, 184, 208, 160, 55, 8);
					GameCanvas.stageMap.addSignpost(336, 56, 80, 416, 53, 6);
					GameCanvas.stageMap.addSignpost(96, 64, 80, 160, 57, 5);
					break;
				case 106:
					this.game.stage = 4;
					break;
				}
				
				// Every type 7 defeat clears game.enabled, on any screen.
				this.game.enabled = false;
			}

			// Removal shifts the array, which updateAll's descending loop already allows for.
			this.remove(sprite);
		}
		
	}

	public void sortByDepth() {
		int question = count;
		// Compares each later entry with every earlier one and swaps the two when crossesActor is
		// true. That takes n(n-1)/2 checks; for 4 actors, 6.
		for (int playground = question - 1; playground >= 1; --playground) {
			for (int anyboday = playground - 1; anyboday >= 0; --anyboday) {
				boolean ver = sprites[playground].crossesActor(sprites[anyboday]);
				if (ver) {
					Actor def = sprites[anyboday];
					sprites[anyboday] = sprites[playground];
					sprites[playground] = def;
				}
			}
		}
	}

}
