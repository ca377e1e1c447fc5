/*
 * Runs one level of a side-scrolling game. loadLevel places the player at the stage's spawn point
 * from startShop, aligns the camera, and builds sprites, enemies and items from inline short
 * tables chosen by worldIndex. Each frame, update moves objects, the player, sprites and the
 * camera in that order, then handles death, a trigger, a stage exit or nothing by switching
 * GameScreen screens. paint draws back to front: background, layer-0 objects, sprites, player,
 * HUD, layer-100 objects and building fronts. Progress fields such as worldIndex, stageIndex,
 * trigger flags, timer and pickups are static, so they outlive any one GameLevel instance.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameLevel
{

	/**
	 * game main cycle
	 */
	public final void update()
	{
		// Integer.parseInt throws NumberFormatException when userDeadText is not a decimal
		// integer, and that would end this frame's update before anything moves.
		GameScreen.user_dead = Integer.parseInt( GameScreen.userDeadText );

		// update positions of all items
		GameLevel.debug = 0;
		// checkCollisions runs inside updateObjects, so any state or position it puts on the
		// player is already set when player.update runs below.
		updateObjects();

		GameLevel.debug = 1;
		this.player.update( );

		GameLevel.debug = 2;
		updateSprites();

		GameLevel.debug = 3;
		// The camera follows the position the player reached this frame, so it is updated after
		// player.update.
		GameMap.updateCamera( this.player.posX, this.player.posY, this.player.facingLeft );

		GameLevel.debug = 4;
		// check if player is dead or finished level
		if( this.player.dead )
		{
			// Each revive outside world 2 decrements mode, so mode counts the revives left.
			// Example: with hasSave true and mode 2, the first two deaths revive (mode 2 to 1,
			// then 1 to 0), and the third death finds mode 0, clears hasSave and takes the
			// game-over path.
			if( Player.mode <= 0 )
				GameScreen.hasSave = false;

			if( GameScreen.hasSave )
			{
				// A revive sets cue 5 before moving to screen 13. The death branches below use cue
				// 9, and the exit branches use cue 10.
				GameLevel.soundCue = 5;
				GameScreen.setScreen( ( byte )13 );

				// reset state
				this.player.dead = false;
				// Health goes back to 100, which the HUD shows as 10 energy units (health / 10).
				this.player.health = 100;

				// World 2 does not return the player to safeX/safeY. It moves the player 100
				// px forward and leaves mode unchanged.
				if( GameLevel.worldIndex == 2 )
				{
					this.player.posX += 100;
					this.player.posY += 0;
					this.player.setState( 22 );
				}
				else
				{
					--Player.mode;
					this.player.posX = this.player.safeX;
					this.player.posY = this.player.safeY;
					this.player.setState( 1 );
				}
			}

			else
			{
				// With user_dead 1 from world 1 on, world 1 stages 0 to 2 take the ordinary
				// game-over screen. Any later stage, for example world 1 stage 3 or world 3 stage
				// 0, lays out scroll text 2 and shows screen 20.
				if( GameScreen.user_dead == 1 && GameLevel.worldIndex >= 1 && !GameScreen.hasSave )
				{
					if( GameLevel.worldIndex == 1 && GameLevel.stageIndex < 3 )
					{
						GameLevel.soundCue = 9;
						GameScreen.setScreen( ( byte )13 );
					}
					else
					{
						GameScreen.labelIndex = 2;
						GameScreen.layoutScrollText();
						GameScreen.setScreen( ( byte )20 );
					}
				}
				else
				{
					// This is the usual game-over path: cue 9 and screen 13.
					GameLevel.soundCue = 9;
					GameScreen.setScreen( ( byte )13 );
				}
			}
		}
		else
		{
			GameLevel.debug = 5;
			// check if player reached trigger
			if( checkTriggers() )
			{
				// Triggers are checked before the exit, so a frame that crosses a trigger never
				// also counts as an exit. checkTriggers has already set GameScreen.chapter and
				// marked that trigger as used.
				GameScreen.setScreen( ( byte )12 );
			}
			else
			// check if player reached level end
			if( isAtExit() )
			{
				// With user_dead 1, stage 0 of world 0 without slot A shows scroll text 0 on
				// screen 19, and stage 3 of world 0 without slot B shows text 1 on screen 21.
				// Every other exit uses cue 10 and screen 13.
				if( GameScreen.user_dead == 1 )
				{
					if( !GameScreen.hasSlotA() && GameLevel.worldIndex == 0 && GameLevel.stageIndex == 0 )
					{
						GameScreen.labelIndex = 0;
						GameScreen.layoutScrollText();
						GameScreen.setScreen( ( byte )19 );
					}
					else if( !GameScreen.hasSlotB() && GameLevel.worldIndex == 0 && GameLevel.stageIndex == 3 )
					{
						GameScreen.labelIndex = 1;
						GameScreen.layoutScrollText();
						GameScreen.setScreen( ( byte )21 );
					}
					else
					{
						GameLevel.soundCue = 10;
						GameScreen.setScreen( ( byte )13 );
					}
				}
				else
				{
					GameLevel.soundCue = 10;
					GameScreen.setScreen( ( byte )13 );
				}
			}
		}

		// A value of 6 marks that the whole update finished. Any lower value left in debug shows
		// the last step that was entered.
		GameLevel.debug = 6;
	}


	/** paint all elements of the game */
	public final void paint( final Graphics g )
	{
		GameLevel.debug = 7;

		// The frame is cleared to black first, since the layers below may not cover every pixel.
		GameScreen.fillScreen( g, 0x00000000 );
		GameLevel.debug = 8;

		this.camera.paint( g );

		GameLevel.debug = 9;
		// Layer 0 paints enemies whose cooldown is 0, every item, the bonus and the timed actor.
		drawLayer( g, 0 );
		GameLevel.debug = 10;

		drawSprites( g );
		GameLevel.debug = 11;

		// The player is painted after the sprites and layer-0 objects, so the player appears in
		// front of them.
		this.player.paint( g );
		GameLevel.debug = 12;

		// The HUD is drawn at screen offset 0,0, not at world coordinates, so it stays fixed while
		// the camera scrolls.
		drawHud( g, 0, 0 );
		GameLevel.debug = 13;

		// Layer 100 paints enemies whose cooldown is 100 and all pickups over the HUD. drawLayer
		// also paints the bonus and the timed actor again in this pass.
		drawLayer( g, 100 );

		// no buildings on world 2
		if( GameLevel.worldIndex != 2 )
		{
			GameLevel.debug = 14;
			// draw front of building
			this.camera.drawBuildings( g, 1 );
			GameLevel.debug = 15;
		}
	}

	// update item states
	private void updateObjects( )
	{
		// update enemies
		if( this.enemies != null )
		{
			// Elements are not checked for null here, because loadEnemies fills every slot of the
			// arrays it creates.
			for( int i = 0; i < this.enemies.length; i++ )
			{
				this.enemies[ i ].update( );
			}
		}

		// update items
		if( items != null )
		{
			for( int i = 0; i < items.length; i++ )
				items[ i ].update( );
		}

		// update pickups
		if( pickups != null )
		{
			// Pickups can hold null slots, since loadLevel creates the array with five empty
			// entries.
			for( int i = 0; i < pickups.length; i++ )
			{
				if( pickups[ i ] != null )
					pickups[ i ].update( );
			}
		}

		// timed actor appears when the timer starts and disappears after 200 ticks
		if( GameLevel.timer == 0 )
		{
			// The row uses the same eight-value layout as the enemy rows in loadEnemies, placed at
			// the player's x and 45 px above the player's y.
			final short[ ] data =
				{ 20, 40,
				this.player.posX,
				( short )(this.player.posY - 40 - 5), 0, 0, 0, 0 };
			timedActor = new EnemyActor( this, data );
		}
		else if( GameLevel.timer >= 200 )
			timedActor = null;

		if( timedActor != null )
			timedActor.update( );

		// loadLevel sets timer to 9000, so the timed actor only appears once timer is set back to
		// 0. It is then updated on ticks 0 to 199 (200 frames) and dropped at 200.
		timer++;

		// Random bonus objects are only spawned in world 1.
		if( GameLevel.worldIndex == 1 )
		{
			spawnRandomItem( );
		}

		// check collisions between world objects
		checkCollisions( );
	}

	// create level based on current world
	private final void buildSprites( )
	{
		// reset key flag
		hasKey = false;

		// Each row holds a type, an x, a y and four more values, and the whole row is passed to
		// the Enemy constructor. In worlds 1 and 3 the first row's x is offset from
		// LevelData.anchors[0].
		short[ ] [ ] data = null;

		// A world outside 0 to 3 leaves data null, so sprites ends up null and the sprite loops
		// skip it.
		switch( GameLevel.worldIndex )
		{
			case 0:
				data = new short[ ][ ]
					{
						{ 1, 438, 553, 30, 0, 0, 0 },
						{ 1, 606, 553, 50, 6, 0, 0 },
						{ 1, 678, 625, 50, 6, 0, 0 },
						{ 1, 822, 1057, 30, 6, 0, 0 },
						{ 1, 726, 1465, 50, 6, 0, 0 },
						{ 2, 129, 218, 100, 6, 0, 0 }, { 2, 297, 218, 100, 6, 0, 0 },
						{ 2, 441, 218, 80, 6, 0, 0 }, { 2, 561, 218, 30, 6, 0, 0 }, { 2, 260, 553, 30, 6, 0, 0 },
						{ 2, 585, 1418, 100, 6, 0, 0 }, { 2, 297, 1466, 100, 6, 0, 0 },
						{ 2, 585, 1514, 100, 6, 0, 0 },
						{ 4, 694, 110, 50, 6, 6, 0 },
						{ 4, 934, 948, 100, 6, 6, 0 },
						{ 5, 982, 83, 100, 6, 6, 0 },
						{ 7, 1151, 600, 0, 0, 0, 0 },
						{ 7, 263, 1056, 0, 0, 0, 0 },
						{ 7, 431, 1056, 0, 0, 0, 0 },
						{ 14, 981, 1514, 100, 6, 0, 0 }, };
				break;

			case 1:
				data = new short[ ][ ]
					{
						{ 15, ( short )( 150 + LevelData.anchors[ 0 ] ), 1295, 100, 6, 0, 0 },
						{ 10, 704, 192, 50, 6, 0, 0 },
						{ 10, 752, 192, 50, 6, 0, 0 },
						{ 10, 128, 240, 50, 6, 0, 0 },
						{ 10, 200, 240, 50, 6, 0, 0 },
						{ 10, 584, 240, 30, 6, 0, 0 },
						{ 10, 944, 240, 50, 6, 0, 0 },
						{ 10, 1064, 240, 50, 6, 0, 0 },
						{ 10, 144, 600, 50, 6, 0, 0 },
						{ 10, 464, 1320, 50, 6, 0, 0 },
						{ 10, 632, 1320, 50, 6, 0, 0 },
						{ 11, 956, 144, 100, 6, 0, 0 },
						{ 11, 1076, 144, 100, 6, 0, 0 },
						{ 11, 620, 1224, 100, 6, 0, 0 },
						{ 12, 144, 961, 50, 6, 0, 0 },
						{ 12, 741, 961, 50, 6, 0, 0 },
						{ 12, 981, 961, 50, 6, 0, 0 },
						{ 12, 1101, 961, 50, 6, 0, 0 },
						{ 12, 141, 1273, 50, 6, 0, 0 },
						{ 12, 309, 1321, 50, 6, 0, 0 },
						{ 13, 357, 961, 50, 6, 0, 0 },
						{ 13, 645, 961, 50, 6, 0, 0 }, };
				break;

			case 2:
				data = new short[ ][ ]
					{
						{ 4, 438, 80, 100, 0, 6, 0 },
						{ 5, 606, 120, 100, 0, 6, 0 },
						{ 6, 678, 180, 50, 6, 6, 0 },
						{ 4, 822, 200, 100, 0, 6, 0 },
						{ 5, 726, 120, 100, 0, 6, 0 },
						{ 6, 129, 208, 50, 6, 6, 0 },
						{ 4, 297, 160, 150, 0, 6, 0 },
						{ 5, 441, 200, 80, 0, 6, 0 },
						{ 6, 561, 30, 50, 6, 6, 0 },
						{ 4, 260, 30, 100, 0, 6, 0 },
						{ 5, 585, 80, 100, 0, 6, 0 },
						{ 6, 297, 140, 50, 6, 6, 0 },
						{ 4, 585, 150, 100, 0, 6, 0 },
						{ 4, 694, 110, 100, 0, 6, 0 },
						{ 5, 934, 60, 50, 0, 6, 0 },
						{ 4, 1134, 60, 100, 0, 6, 0 },
						{ 6, 1334, 60, 50, 6, 6, 0 },
						{ 5, 1534, 60, 100, 0, 6, 0 },
						{ 6, 1734, 60, 50, 6, 6, 0 },
						{ 6, 1934, 60, 50, 6, 6, 0 },
						{ 4, 2134, 60, 50, 0, 6, 0 },
						{ 6, 2334, 60, 50, 6, 6, 0 }, };
				break;

			case 3:
				data = new short[ ][ ]
					{
						{ 16, ( short )( 100 + LevelData.anchors[ 0 ] ), 1295, 100, 6, 0, 0 },
						{ 1, 294, 601, 50, 6, 0, 0 },
						{ 1, 606, 601, 50, 6, 0, 0 },
						{ 1, 150, 961, 30, 6, 0, 0 },
						{ 1, 1110, 961, 50, 6, 0, 0 },
						{ 2, 225, 242, 50, 6, 0, 0 },
						{ 2, 873, 242, 50, 6, 0, 0 },
						{ 2, 153, 602, 50, 6, 0, 0 },
						{ 2, 177, 1322, 50, 6, 0, 0 },
						{ 2, 441, 1322, 50, 6, 0, 0 },
						{ 3, 991, 241, 50, 6, 0, 0 },
						{ 3, 439, 601, 50, 6, 0, 0 },
						{ 3, 367, 961, 50, 6, 0, 0 },
						{ 5, 142, 515, 100, 6, 6, 0 },
						{ 6, 964, 466, 100, 6, 6, 0 },
						{ 6, 796, 490, 100, 6, 6, 0 },
						{ 6, 1084, 514, 100, 6, 6, 0 },
						{ 6, 700, 1234, 100, 6, 6, 0 },
						{ 8, 529, 913, 100, 0, 0, 0 },
						{ 8, 145, 1273, 100, 0, 0, 0 },
						{ 8, 409, 1273, 100, 0, 0, 0 }, };
				break;
		}

		// create objects array
		if( data != null )
		{
			// Each call builds a new array, replacing the sprites of the previous level.
			this.sprites = new Enemy[ data.length ];

			for( int i = 0; i < data.length; i++ )
			{				
				this.sprites[ i ] = new Enemy( this, data[ i ] );
			}
		}
		else
			this.sprites = null;

	}

	/** update sprites that are active and near the view */
	private final void updateSprites( )
	{
		if( this.sprites != null )
		{
			for( int i = 0; i < this.sprites.length; i++ )
			{
				// Finished or null sprites are skipped. Sprites far from the view are not updated,
				// so they stay as they are until the camera comes near.
				if( this.sprites[ i ] != null && !this.sprites[ i ].finished )
				{
					// check if we should update this item or not
					if( GraphicsUtil.isNearView( this.sprites[ i ].posX, this.sprites[ i ].posY ) )
					{
						this.sprites[ i ].update( );
					}
				}
			}
		}
	}

	/**
	 * Uses the same finished and near-view filter as updateSprites, so a sprite is drawn only on
	 * frames when it could also be updated.
	 */
	private final void drawSprites( final Graphics g )
	{
		if( this.sprites != null )
		{
			for( int i = 0; i < this.sprites.length; i++ )
			{
				if( this.sprites[ i ] != null && !this.sprites[ i ].finished )
				{
					// check if we should render this item or not
					if( GraphicsUtil.isNearView( this.sprites[ i ].posX, this.sprites[ i ].posY ) )
						this.sprites[ i ].draw( g );
				}
			}
		}
	}

	/** draw HUD */
	private void drawHud( final Graphics gr, final int cameraX, final int cameraY )
	{
		// frame rectangles in the HUD image: { x, y, width, height }
		final byte[ ] [ ] frames =
			{
						{ 0, 0, 34, 33 },
 { 33, 0, 17, 17 }, { 41, 0, 9, 16 }, { 41, 18, 14, 16 }, { 55, 19, 9, 8 }, { 50, 10, 8, 8 }, { 58, 10, 4, 9 },
						{ 58, 0, 7, 10 }, { 50, 0, 7, 10 }, };

		// frames holds rectangles in GraphicsUtil.images[2]. offsets holds triples of frame index
		// and the centre point where that frame is drawn.
		int element = 0;
		int frame = 0;

		// HUD elements: { frame index, center x, center y }
		final int offsets[ ] =
			{
						0, 17, 16,
						1, 42, 8,
						2, 55, 8,
						2, 64, 8,
						2, 73, 8,
						2, 82, 8,
						2, 91, 8,
						2, 100, 8,
						2, 109, 8,
						2, 117, 8,
						3, 129, 9,
				};

		int left = 0;
		int top = 0;

		// offsets holds 33 values, which gives 11 HUD elements.
		for( element = 0; element < (offsets.length / 3); element++ )
		{
			frame = offsets[ element * 3 ];
			// Turns the centre into a top-left corner by taking off half the frame size. Example:
			// element 1 uses frame 1 (17x17) centred at 42,8, so left = 42 - 8 = 34 and top = 8 -
			// 8 = 0.
			left = offsets[ element * 3 + 1 ] - (frames[ frame ][ 2 ] >> 1);
			top = offsets[ element * 3 + 2 ] - (frames[ frame ][ 3 ] >> 1);

			// The clip is set to the frame's screen rectangle and the whole strip image is drawn
			// shifted by the frame's origin, so only that frame shows. In the example above, the
			// image is drawn at 34 - 33 = 1, 0.
			gr.setClip( cameraX + left, cameraY + top, frames[ frame ][ 2 ], frames[ frame ][ 3 ] );
			gr.drawImage( GraphicsUtil.images[ 2 ], cameraX + left - frames[ frame ][ 0 ],
				cameraY + top - frames[ frame ][ 1 ], 0 );
		}

		// draw energy level
		for( int i = 0; i < (this.player.health / 10); i++ )
		{
			// One 8x8 unit (frame 5) is drawn per 10 health, left to right from x 42 at y 4.
			// Health 100 gives 10 units ending at x 122, health 55 gives 5 units, and zero or
			// negative health draws none.
			gr.setClip( 42 + i * frames[ 5 ][ 2 ], 4, frames[ 5 ][ 2 ], frames[ 5 ][ 3 ] );
			gr.drawImage( GraphicsUtil.images[ 2 ], 42 - frames[ 5 ][ 0 ] + i * frames[ 5 ][ 2 ],
				4 - frames[ 5 ][ 1 ], 0 );
		}

		// The clip is reset to the full 208x208 area so later drawing is not cut to the last HUD
		// frame.
		gr.setClip( 0, 0, 208, 208 );
	}

	// create level
	private void loadEnemies( )
	{
		// Both arrays are cleared first, so worlds 0 to 2, which define no items, end with items
		// null.
		short[ ] [ ] enemies_ = null;
		short[ ] [ ] items_ = null;
		this.enemies = null;
		this.items = null;

		switch( GameLevel.worldIndex )
		{
			case 0:
				enemies_ = new short[ ][ ]
					{
						{ 0, 25, 1100, 168, 50, 5, 0, 0 },
						{ 0, 25, 792, 552, 100, 5, 0, 0 },
						{ 0, 25, 1056, 984, 50, 5, 0, 0 },
						{ 0, 25, 0, 520, 50, 5, 0, 0 },

						{ 1, 26, 312, 552, 1000, 0, 10, 0 },
						{ 1, 26, 336, 552, 1000, 0, 10, 0 },
						{ 1, 26, 360, 552, 1000, 0, 10, 0 },
						{ 1, 26, 384, 552, 1000, 0, 10, 0 },

						{ 1, 26, 456, 552, 1000, 0, 10, 0 },
						{ 1, 26, 480, 552, 1000, 0, 10, 0 },
						{ 1, 26, 504, 552, 1000, 0, 10, 0 },
						{ 1, 26, 528, 552, 1000, 0, 10, 0 },

						{ 1, 26, 504, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 528, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 552, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 576, 1056, 1000, 0, 10, 0 },

						{ 1, 26, 600, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 624, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 648, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 672, 1056, 1000, 0, 10, 0 },

						{ 1, 26, 696, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 720, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 744, 1056, 1000, 0, 10, 0 },
						{ 1, 26, 768, 1056, 1000, 0, 10, 0 } };
				break;
			case 1:
				enemies_ = new short[ ][ ]
					{
						{ 5, 17, 946, 528, 0, 12, 0, 0 },
						{ 5, 17, 226, 576, 0, 12, 0, 0 },

						{ 5, 18, 393, 502, 0, 12, 0, 0 },
						{ 5, 18, 801, 550, 0, 12, 0, 0 },

						{ 7, 28, 467, 588, 0, 0, 0, 0 },
						{ 7, 28, 827, 588, 0, 0, 0, 0 },
						{ 7, 28, 35, 948, 0, 0, 0, 0 },
						{ 7, 28, 323, 948, 0, 0, 0, 0 },
						{ 7, 28, 323, 1212, 0, 0, 0, 0 },

						{ 8, 29, 583, 576, 0, 15, 0, 0 },
						{ 8, 29, 751, 576, 0, 15, 0, 0 },
						{ 8, 29, 439, 1200, 0, 15, 0, 0 }, };
				break;

			case 2:
				// The single world-2 enemy starts at the player's position. loadLevel has already
				// moved the player to the spawn point before calling this method.
				enemies_ = new short[ ][ ]
					{ { 9, 25, player.posX, player.posY, 0, 0, 0, 0 }, };
				break;

			case 3:
				enemies_ = new short[ ][ ]
					{
						{ 12, 30, 264, 100, 100, 6, 5, 0 },
						{ 12, 30, 384, 100, 100, 6, 5, 0 },
						{ 12, 30, 504, 100, 100, 6, 5, 0 },
						{ 11, 31, 866, 527, 0, 0, 0, 0 },
						{ 11, 31, 722, 551, 0, 0, 0, 0 },
						{ 11, 31, 986, 551, 0, 0, 0, 0 },
						{ 11, 31, 506, 1295, 0, 0, 0, 0 },
						{ 11, 31, 650, 1295, 0, 0, 0, 0 },
						{ 1, 32, 564, 935, 1000, 0, 10, 0 },
						{ 1, 32, 588, 935, 1000, 0, 10, 0 },
						{ 1, 32, 612, 935, 1000, 0, 10, 0 },
						{ 1, 32, 636, 935, 1000, 0, 10, 0 },
						{ 1, 32, 660, 935, 1000, 0, 10, 0 },
						{ 1, 32, 684, 935, 1000, 0, 10, 0 },
						{ 1, 32, 708, 935, 1000, 0, 10, 0 },
						{ 1, 32, 732, 935, 1000, 0, 10, 0 },
						{ 1, 32, 828, 935, 1000, 0, 10, 0 },
						{ 1, 32, 852, 935, 1000, 0, 10, 0 },
						{ 1, 32, 876, 935, 1000, 0, 10, 0 },
						{ 1, 32, 900, 935, 1000, 0, 10, 0 },
						{ 1, 32, 924, 935, 1000, 0, 10, 0 },
						{ 1, 32, 948, 935, 1000, 0, 10, 0 } };
				items_ = new short[ ][ ]
					{
						{ 13, 33, 895, 131, 100, 4, 0, 0 },
						{ 13, 33, 127, 179, 100, 4, 0, 0 },
						{ 13, 33, 919, 419, 100, 4, 0, 0 },
						{ 13, 33, 367, 539, 100, 4, 0, 0 },
						{ 13, 33, 223, 875, 100, 4, 0, 0 },
						{ 13, 33, 775, 1211, 100, 4, 0, 0 },
						{ 17, 34, 2, 192, 100, 4, 0, 0 },
						{ 17, 34, 554, 480, 100, 4, 0, 0 },
						{ 17, 34, 50, 936, 100, 4, 0, 0 },
						{ 17, 34, 818, 1272, 100, 4, 0, 0 } };
				break;
		}

		// create and place enemies
		if( enemies_ != null )
		{
			this.enemies = new EnemyActor[ enemies_.length ];

			for( int i = 0; i < enemies_.length; i++ )
			{
				this.enemies[ i ] = new EnemyActor( this, enemies_[ i ] );
			}
		}

		// create and place items on level
		if( items_ != null )
		{
			this.items = new EnemyActor[ items_.length ];

			for( int i = 0; i < items_.length; i++ )
			{
				this.items[ i ] = new EnemyActor( this, items_[ i ] );
			}
		}
	}

	/** check collisions between world objects */
	private void checkCollisions( )
	{
		// chainLead holds the index of the last enemy in state 1 seen this frame with phase 1.
		// Because enemies are checked in array order, it always points to an earlier entry than i.
		int chainLead = -1; // last active enemy of state 1
		// Reset every frame. It stays -1 unless the player overlaps a near enemy in state 0, 1, 7,
		// 9, 11 or 12, and if several overlap, the highest index wins.
		lockedObj = -1;

		if( this.enemies != null )
			for( int i = 0, len = this.enemies.length; i < len; i++ )
			{
				// check collisions only with visible enemies
				if( GraphicsUtil.isNearView( this.enemies[ i ].posX, this.enemies[ i ].posY ) && !this.enemies[ i ].dead )
				{
					// State 0 only reacts while the player is in state 6 and less than 40 px away
					// vertically. The player's horizontal extent is posX plus or minus 12.
					if( this.enemies[ i ].state == 0 )
					{
						// check if player is jumping and close enough vertically
						if( this.player.state == 6
							&& Math.abs( this.player.posY - this.enemies[ i ].posY ) < 40 )
						{
							// player overlaps the enemy horizontally
							if( (this.player.posX + 12) > (this.enemies[ i ].posX - (this.enemies[ i ].width >> 1)) &&
								(this.player.posX - 12) < (this.enemies[ i ].posX + (this.enemies[ i ].width >> 1)) )
							{
								this.player.sideStep = 8;
								this.player.setState( 16 );
							}
							else if( this.player.facingLeft )
							{
								// Distance is measured from the player to the enemy's near edge.
								// Example: player x 300, enemy x 240, width 20 gives 60 - 10 = 50,
								// which is under 90, so sideStep = 60 / 12 = 5 and the enemy's
								// action is set.
								if( (this.player.posX - this.enemies[ i ].posX) - (this.enemies[ i ].width >> 1) < 90
									&& (this.player.posX - this.enemies[ i ].posX) >= 0 )
								{
									this.player.sideStep = ( byte )( Math.abs( this.player.posX - this.enemies[ i ].posX ) / 12 );
									this.player.setState( 16 );
									this.enemies[ i ].setAction( 0, 0 );
								}
							}
							else if( ((this.enemies[ i ].posX - (this.enemies[ i ].width >> 1)) - this.player.posX) < 90
								&& (this.enemies[ i ].posX - this.player.posX) >= 0 )
							{
								this.player.sideStep = ( byte )( Math.abs( this.player.posX - this.enemies[ i ].posX ) / 12 );
								this.player.setState( 16 );
								this.enemies[ i ].setAction( 0, 0 );
							}
						}
					}
					else if( this.enemies[ i ].state == 1 )
					{
						// trigger this one when the previous active one is close and has run long enough
						if( chainLead >= 0
							&& (this.enemies[ i ].posX - this.enemies[ chainLead ].posX) > 0
							&& (this.enemies[ i ].posX - this.enemies[ chainLead ].posX) < 27
							&& this.enemies[ chainLead ].counter > 5 )
						{
							// This chain passes from left to right. An enemy fires when the
							// current lead is 1 to 26 px to its left and the lead's counter is
							// over 5. In world 0 the rows are spaced 24 px apart (312, 336, 360,
							// 384), so one trigger runs along a row, and the 72 px gap from 384 to
							// 456 stops it.
							this.enemies[ i ].setAction( 1, 0 );
						}

						if( this.enemies[ i ].phase == 1 )
						{
							chainLead = i;
						}
					}

					// check collisions between player and enemy
					if( GraphicsUtil.isOverlapping( this.player.posX - 12,
						this.player.posY - 40,
						24, 40, this.enemies[ i ].posX - (this.enemies[ i ].width >> 1),
						this.enemies[ i ].posY - this.enemies[ i ].height, this.enemies[ i ].width, this.enemies[ i ].height ) )
					{
						switch( this.enemies[ i ].state )
						{
							case 0:
								lockedObj = i;
								if( this.enemies[ i ].phase == 0 )
								{
									this.enemies[ i ].setAction( 1, 0 );
								}
								break;

							case 1:
								lockedObj = i;
								// Touching a state-1 enemy only starts a chain when no lead has
								// been found earlier in this frame's loop.
								if( chainLead < 0 && this.enemies[ i ].phase == 0 )
								{
									this.enemies[ i ].setAction( 1, 0 );
									chainLead = i;
								}
								break;

							case 7:
								lockedObj = i;
								// The grab fires only from phase 0 after the counter passes 5,
								// with the player within 15 px horizontally and 20 px vertically
								// of the enemy's anchor.
								if( this.enemies[ i ].phase == 0 && this.enemies[ i ].counter > 5
									&& Math.abs( this.enemies[ i ].posX - this.player.posX ) < 15
									&& Math.abs( this.enemies[ i ].posY - this.player.posY ) < 20 )
								{
									this.enemies[ i ].setAction( 1, 1 );
								}

								// The check for state 21 stops the player's state being set again
								// on every frame of the overlap.
								if( this.player.state != 21
									&& this.enemies[ i ].phase == 1 )
								{
									this.player.setState( 21 );
								}
								break;

							case 8:
								if( this.enemies[ i ].phase == 1 )
								{
									// Pushes the player 5 px in the enemy's facing direction. This
									// case does not set lockedObj.
									this.player.posX += ((this.enemies[ i ].facingLeft) ? -5 : 5);
									this.player.setState( 11 );
								}
								break;

							case 9:
							case 11:
								lockedObj = i;
								break;

							case 12:
								lockedObj = i;
								if( this.enemies[ i ].phase == 2 )
								{
									// Puts the player's right edge (posX + 12) against the enemy's
									// left edge. Example: enemy x 264, width 40 gives player x 264
									// - 20 - 12 = 232.
									this.player.posX = ( short )(this.enemies[ i ].posX - (this.enemies[ i ].width >> 1) - 12);
									this.player.setState( 11 );
								}
								break;
						}
					}
				}
			}
	}

	/** render all objects of the given layer */
	private void drawLayer( final Graphics g, final int renderLayer )
	{
		// draw enemies
		if( this.enemies != null )
			for( int i = 0; i < this.enemies.length; i++ )
			{
				// The enemy's cooldown value is used as its layer key. Only values exactly equal
				// to the layer passed by paint (0 or 100) are drawn.
				if( this.enemies[ i ].cooldown == renderLayer )
					this.enemies[ i ].paint( g );
			}

		// Items are drawn only in layer 0, and pickups only in layer 100.
		if( this.items != null && renderLayer == 0 )
		{
			// draw items
			for( int i = 0; i < this.items.length; i++ )
			{
				this.items[ i ].paint( g );
			}
		}

		if( GameLevel.pickups != null && renderLayer == 100 )
		{
			for( int i = 0; i < GameLevel.pickups.length; i++ )
				if( GameLevel.pickups[ i ] != null )
					GameLevel.pickups[ i ].paint( g );
		}

		// draw random bonus object
		if( this.bonus != null )
			this.bonus.paint( g );

		// draw timed actor
		if( GameLevel.timedActor != null )
			GameLevel.timedActor.paint( g );
	}

	public Enemy [] sprites;

	/** set empty level, load all required resources */
	public GameLevel( )
	{
		// The map files are loaded only while the static data is still null, so a later GameLevel
		// reuses what is already loaded. The camera field is set up before this body runs.
		if( LevelData.drawData == null )
			this.camera.loadDrawData( "/nDrawPosData.map" );

		GameMap.tick( );

		if( GameMap.buildingData == null )
		{
			this.camera.loadBuildingData( "/npcItem.bin" );
		}

		GameMap.tick( );
	}

	/** load game level and start game */
	public final void loadLevel( )
	{
		// A timer of 9000 stops updateObjects from creating the timed actor when the level starts.
		GameLevel.timer = 9000;

		// reset triggers
		for( int i = 0; i < GameLevel.trigs.length; i++ )
		{
			// Clears the used flag of every trigger in every world, not only the current one.
			GameLevel.trigs[ i ][ 5 ] = 0;
		}

		// reset pickups
		pickups = new EnemyActor[ 5 ];
		GameLevel.lockedObj = -1;

		// reset player
		this.player.reset( );

		// correct player location
		this.player.posX = GameLevel.startShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 0 ];
		this.player.posY = GameLevel.startShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 1 ];

		this.camera.loadLevel( );

		// align camera to the player
		GameMap.cameraX = ( short )Math.max( this.player.posX - 30, 0 );
		GameMap.cameraY = ( short )Math.max( this.player.posY - 208 + 40, 0 );

		buildSprites( );

		GameMap.tick( );

		// create enemies
		loadEnemies( );

		GameMap.tick( );
	}

	/** advance game to next level or finish game */
	public final void advanceLevel( )
	{
		// stageIndex is raised before the bounds checks. The number of entries in a world's
		// startShop row is that world's stage count, so world 2 (one stage) goes straight on to
		// world 3.
		try
		{
			// increase level index
			++GameLevel.stageIndex;

			// check if world is finished
			if( GameLevel.stageIndex >= GameLevel.startShop[ GameLevel.worldIndex ].length )
			{
				GameLevel.worldIndex++;
				GameLevel.stageIndex = 0;

				// last world finished: game end
				if( GameLevel.worldIndex >= GameLevel.startShop.length )
				{
					// After the last world, the indexes are set back to world 3 stage 3, the last
					// entry that exists, before screen 18 is shown. This keeps later table lookups
					// in range.
					GameLevel.worldIndex--;
					GameLevel.stageIndex = 3;
					GameScreen.setScreen( ( byte )18 );
					return;
				}

				// A finished world returns early: it does not reset health, the timed actor or the
				// position.
				GameScreen.setScreen( ( byte )7 );
				return;
			}

			// reset player health
			this.player.health = 100;

			// remove remaining objects
			GameLevel.timedActor = null;

			this.player.posX = GameLevel.startShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 0 ];
			this.player.posY = GameLevel.startShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 1 ];

			// align camera to the player
			GameMap.cameraX = ( short )Math.max( this.player.posX - 104 - 20, 0 );
			GameMap.cameraY = ( short )Math.max( this.player.posY - 104 - 60, 0 );
		}

		catch( Exception ex )
		{
			// Any exception is only printed. Index changes made before it are kept.
			System.out.println( "erro in setLevel!" );
		}
	}

	/** return true if player is near level exit */
	private final boolean isAtExit( )
	{
		// During a cutscene the exit position is ignored. The exit counts only when the key is
		// held and the player is in state 1.
		if( inCutscene )
		{
			if( hasKey && this.player.state == 1 )
				return true;

			return false;
		}

		try
		{
			// The player must be at or right of the exit x and within 208 px above the exit y.
			// Example: exit 1180,260 needs x at least 1180 and y from 52 to 260.
			if( (this.player.posX >= GameLevel.exitShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 0 ])
				&& (this.player.posY <= GameLevel.exitShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 1 ])
				&& (this.player.posY >= (GameLevel.exitShop[ GameLevel.worldIndex ][ GameLevel.stageIndex ][ 1 ] - 208)) )
				return true;
		}

		catch( Exception ex )
		{
		}

		// Index errors from a world or stage missing from exitShop are swallowed, and the result
		// is then false.
		return false;
	}

	/** need to init and update random item */
	private final void spawnRandomItem( )
	{
		if( this.bonus != null )
		{
			// check proximity and live state
			this.bonus.update( );

			// A live bonus near the view is kept. Otherwise it is dropped, and a new attempt waits
			// until the next call.
			if( !this.bonus.dead && GraphicsUtil.isNearView( this.bonus.posX, this.bonus.posY ) )
				return;

			this.bonus = null;
		}
		else
		{
			// make new attempt
			final Random rnd = new Random( );
			// nextInt() % 3 lies in -2..2, so the abs gives 0..2. Type 1 comes from either 1 or
			// -1, about one call in three, so most calls return without spawning.
			int type_i = Math.abs( rnd.nextInt( ) % 3 );
			final int x_i = Math.abs( rnd.nextInt( ) % 100 );

			if( type_i != 1 )
				return;

			// The bonus appears 30 to 129 px right of the camera's left edge and 24 px below the
			// player.
			final short[ ] data =
				{ 14, 36, ( short )(GameMap.cameraX + x_i + 30), ( short )(this.player.posY + 24), 0, 0, 0, 0, };

			this.bonus = new EnemyActor( this, data );
		}
	}

	/** check if we have crossed some trigger and set its chapter */
	private final boolean checkTriggers( )
	{
		final int count_i = GameLevel.trigs.length;

		for( int i = 0; i < count_i; i++ )
		{
			// check if this trigger belongs to the current world
			if( GameLevel.trigs[ i ][ 0 ] == GameLevel.worldIndex )
			{
				// check that it's not already activated
				if( GameLevel.trigs[ i ][ 5 ] != 1 )
				{
					// check if player has crossed trigger
					if( this.player.state == 1
						&& this.player.posX > GameLevel.trigs[ i ][ 1 ]
						&& this.player.posX < GameLevel.trigs[ i ][ 1 ] + GameLevel.trigs[ i ][ 3 ]
						&& this.player.posY > GameLevel.trigs[ i ][ 2 ]
						&& this.player.posY < GameLevel.trigs[ i ][ 2 ] + GameLevel.trigs[ i ][ 4 ] )
					{
						// check if trigger requires key
						if( GameLevel.trigs[ i ][ 6 ] != 1 || hasKey )
						{
							// Returns at the first match, so at most one trigger fires per frame.
							// Its used flag stays set until loadLevel clears it.
							GameScreen.chapter = ( byte )GameLevel.trigs[ i ][ 7 ];

							// disable trigger
							GameLevel.trigs[ i ][ 5 ] = 1;

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Filled only for world 3 and null elsewhere. Every item is painted in layer 0.
	 */
	public EnemyActor[] items;

	/** map / camera */
	public GameMap camera = new GameMap( );

	/** player */
	public Player player = new Player( this );

	/** random bonus object */
	public EnemyActor bonus;

	/**
	 * Static, so pickups carry over between GameLevel instances until loadLevel creates new empty
	 * slots.
	 */
	public static EnemyActor[] pickups;

	/**
	 * Index into enemies of the enemy the player overlapped this frame, or -1 when there is none.
	 */
	public static int lockedObj;

	public static EnemyActor timedActor;

	/**
	 * Counts frames from the moment it is set to 0. updateObjects uses it to time the timed actor.
	 */
	public static int timer;

	public static String statusText;

	/**
	 * When true, isAtExit ignores exitShop and only checks the key and player state 1.
	 */
	public static boolean inCutscene = false;

	/**
	 * Cleared by buildSprites each time a level is built. Triggers whose key column is 1, and the
	 * cutscene exit, need it set.
	 */
	public static boolean hasKey;

	/** non-static level objects */
	public EnemyActor[] enemies;

	/** current world */
	public static byte worldIndex = 0;

	/** current stage within world */
	public static byte stageIndex;

	/**
	 * Set on revive (5), death (9) and exit (10) before the screen changes.
	 */
	public static byte soundCue;

	/** chapter and name shown by the level caption (state 17, which nothing enters) */
	public static int phase;
	public static String levelName;

	/** player spawn points: [world][stage] = { x, y } */
	public static short[ ] [ ] [ ] startShop =
		{
				{ { 20,
					190 }, { 20, 495 }, { 20, 1030 }, { 20, 1390 } },
				{ { 20,
					215 }, { 20, 575 }, { 20, 935 }, { 20, 1295 } },
				{ { 20,
					150 }, },
				{ { 30,
					215 }, { 10, 575 }, { 80, 935 }, { 10, 1295 } },
		};

	/** level exits: [world][stage] = { x, y } */
	public static short[ ] [ ] [ ] exitShop =
		{
				{ { 1180,
					260 }, { 1150, 620 }, { 1150, 1080 }, { 1150, 1500 } },
				{ { 1150, 260 }, { 1150, 620 }, { 1150, 1080 }, { 1150, 1340 } },
				{ { 2500, 260 }, },
				{ { 1150, 260 }, { 1150, 620 }, { 1150, 1000 }, { 1150, 1340 } },
		};

	/** triggers: { world, posX, posY, width, height, activated, needs key, chapter } */
	public static short[ ] [ ] trigs =
		{
			{ 0, 10, 168, 48, 48, 0, 0, 0 },
			{ 0, 792, 1050, 400, 500, 0, 1, 1 },
			{ 1, 792, 1050, 400, 500, 0, 0, 2 },
			{ 1, 792, 1050, 400, 500, 0, 1, 3 },
			{ 3, 820, 1050, 400, 500, 0, 0, 4 },
			{ 3, 820, 1050, 400, 500, 0, 1, 5 },
	};

	/** progress marker of the current update / paint step */
	public static int debug = 0;
}
