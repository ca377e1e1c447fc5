package unnamed;

public final class Enemy implements Runnable {

	private static final Integer BOXED_FIRST;

	public static final byte[] animBytes;

	public static final byte[] animFlags;

	public static final int[] footOffsetY;

	public static final int[] footOffsetX;

	public static final byte[] damageTable;

	public static final int[][] frameTable;

	public static final int[][] animTable;

	public static final byte[][] animScripts;

	public static final int[][] frameSets;

	public static final int[] colorTable;

	public static final int[] valueTable;

	public static final int[] frameIndices;

	public static final int[] collisionScratch;

	public static final int[] frameSequence;

	public static final byte[] offsetXTable;

	public static final byte[] aimAnim;

	public static final int[] angleTable;

	public static final int[] anchorYTable;

	public static final int[] ascentTable;

	public static final byte[] offsetYTable;

	private static final Integer BOXED_SECOND;

	private static int baseY;

	private static Enemy[] actors;

	private static byte[] actorTypes;

	private static int lastTick;

	private static final Integer BOXED_THIRD;

	private static final Integer BOXED_FOURTH;

	public static byte[] byteBuffer;

	private static final Integer BOXED_FIFTH;

	private static final Integer BOXED_SIXTH;

	public int posX;

	public int posX2;

	public int kind;

	public int state;

	public Enemy[] children;

	public int ageTicks;

	public boolean attached;

	public int idleTicks;

	public int anchorY2;

	public int delay;

	public int moveState;

	public int animBits;

	public int subState;

	public int frameIndex;

	public boolean visible;

	public byte[] animFrames;

	public Enemy target;

	public int targetIndex;

	public boolean facingLeft;

	public boolean landed;

	public boolean applyGravity;

	public int[] motionParams;

	public int[] animParams;

	public int[] bufferY;

	public int[] accum;

	public int[] collisionFlags;

	public int[] velocity;

	public static Enemy[] enemies;

	public static int activeCount3;

	public static Enemy player;

	public volatile boolean active;

	private static void updateEnemy2(final int id) {
		Enemy unit = enemies[id];
		boolean allowFire = false;
		int target = findTarget(unit, 1);
		if (target != -1) {
			Enemy other = actors[target];
			// The base damage applies to every hit, even when no part counter changes.
			adjustHealth(id, damageTable[other.kind]);
			// each part keeps a six-bit hit counter, starting at bit 8
			if (unit.kind == 26 || unit.kind == 25)
				if ((other.moveState <= 3 && unit.kind == 26)
						|| (other.moveState <= 2 && unit.kind == 25)) {
					// The shift amount is 8 + moveState * 6, because + binds tighter than >> and
					// >> binds tighter than &. For moveState 2 the counter sits in bits 20 to 25.
					// For moveState 3 it sits in bits 26 to 31, which includes the sign bit. A
					// counter that is already 0 stays clamped at 0 and raises allowFire again on
					// every later hit.
					int newHp = (unit.animBits >> 8 + other.moveState * 6 & 63) - 1;
					if (newHp <= 0) {
						newHp = 0;
						allowFire = true;
					}
					// Clear the six-bit field before writing into it. Otherwise the new value is
					// ORed with the old bits.
					unit.animBits &= ~(63 << 8 + other.moveState * 6);
					unit.animBits |= newHp << 8 + other.moveState * 6;
				}

			// ageTicks counts hits on part 2 here. Three hits start subState 39 and hide the
			// turret. It is reset to 0 when state 35 is entered.
			if (unit.kind == 26 && other.moveState == 2 && unit.subState != 39
					&& unit.animFrames[2] != 6 && unit.children[0].visible) {
				unit.ageTicks++;
				if (unit.ageTicks >= 3) {
					unit.subState = 39;
					unit.children[0].visible = false;
				}
			}

			if (allowFire) {
				int moveState = other.moveState;
				if (unit.kind == 26) {
					if (moveState == 0 && unit.animFrames[0] != 4)
						unit.animFrames[0] = 4;

					if (moveState == 1 && unit.animFrames[1] != 5)
						unit.animFrames[1] = 5;

					if (moveState == 2 && unit.animFrames[2] != 6) {
						unit.children[0].visible = false;
						unit.animFrames[2] = 6;
					}

					if (moveState == 3 && unit.animFrames[3] != 7)
						unit.animFrames[3] = 7;
				} else if (unit.kind == 25) {
					if (moveState == 0 && unit.animFrames[0] != 3)
						unit.animFrames[0] = 3;

					if (moveState == 1 && unit.animFrames[1] != 4)
						unit.animFrames[1] = 4;

					if (moveState == 2 && unit.animFrames[2] != 5)
						unit.animFrames[2] = 5;
				}
			}
		}

		// allowFire is reused from here on to mean that the anchorY2 tick deadline has passed. It
		// is reset so a destroyed part does not trigger a state change.
		allowFire = false;
		unit.advanceScript();
		if (GameCanvas.tickCount >= unit.anchorY2)
			allowFire = true;

		if (unit.kind == 25) {
			int newState = -1;
			if (unit.state == 13) {
				moveUnit(
						unit,
						GameCanvas.scoreCounter + (GameCanvas.screenWidth >> 1),
						0, true, false, false);
				unit.idleTicks = 0;
				int w = unit.getWidth();
				spawnBullet(
						0,
						unit.getX() + randomBelow(w) - (w >> 1),
						unit.getY() - randomBelow(unit.getHeight()),
						false);
				unit.delay++;
				if (unit.delay > 8) {
					unit.state = 14;
					unit.delay = 0;
				}
			} else if (unit.state == 14) {
				unit.idleTicks = 0;
				unit.delay++;
				int w = unit.getWidth();
				spawnBullet(
						0,
						unit.getX() + randomBelow(w) - (w >> 1),
						unit.getY() - randomBelow(unit.getHeight()),
						false);
				if (unit.delay >= 5) {
					unit.children[0].active = false;
					unit.children[1].active = false;
					// This count must match the number of children deactivated: 2 for kind 25 and
					// the default kind, 4 for kind 26.
					activeCount3 -= 2;
					releaseSlot(id);
					return;
				}

			} else if (unit.state == 24) {
				if (!allowFire) {
					unit.posX++;
					// posX is drawn against viewY, so here it is the vertical position. It drifts
					// 1 per tick and is held within baseY ± 16.
					if (unit.posX > baseY + 16)
						unit.posX = baseY + 16;
				} else {
					newState = 18;
				}
			} else if (unit.state == 25) {
				if (allowFire) {
					newState = 11;
				} else {
					unit.posX--;
					if (unit.posX < baseY - 16)
						unit.posX = baseY - 16;
				}
			} else if (unit.state == 18 || unit.state == 20) {
				// children[1].posX slides between 40 and 0 at 2 per tick, so a full slide takes 20
				// ticks. States 18 and 20 retract it and states 19 and 21 extend it.
				if (unit.children[1].posX <= 0) {
					unit.children[1].posX = 0;
					if (unit.state == 18)
						newState = 15;
					else
						newState = 22;
					unit.anchorY2 = GameCanvas.tickCount
							+ randomBelow(15);
				} else {
					unit.children[1].posX -= 2;
				}
			} else if (unit.state == 22) {
				int cnt = 2;
				// This maps turret frames 10 down to 6 onto footOffset indices 0 to 4. Any other
				// frame keeps index 2.
				switch (unit.children[0].frameIndex) {
				case 10:
					cnt = 0;
					break;

				case 9:
					cnt = 1;
					break;

				case 8:
					cnt = 2;
					break;

				case 7:
					cnt = 3;
					break;

				case 6:
					cnt = 4;
					break;
				}
				if (!allowFire) {
					// Only the middle band, within 32 of the player's x, shows children[1]. The
					// outer bands select turret frames 10, 9, 7 and 6, going from far left to far
					// right.
					int distX = player.posX2
							- (unit.posX2 + footOffsetX[2]);
					boolean shot = true;
					if (distX >= -80) {
						if (distX < -32) {
							unit.children[0].frameIndex = 9;
							shot = false;
						} else if (distX <= 80) {
							if (distX > 32) {
								shot = false;
								unit.children[0].frameIndex = 7;
							} else {
								unit.children[0].frameIndex = 8;
							}
						} else {
							shot = false;
							unit.children[0].frameIndex = 6;
						}
					} else {
						unit.children[0].frameIndex = 10;
						shot = false;
					}

					if (shot)
						unit.children[1].visible = true;
					else
						unit.children[1].visible = false;
				} else {
					// The horizontal speed is scaled by the vertical gap, so the shot reaches the
					// player's x as it covers the gap at the fixed vertical speed of 150. For
					// distX 60 and a gap of 100 it is 60 * 150 / 100 = 90.
					int distX = (player.posX2
							- (unit.posX2 + footOffsetX[2]))
							* 150 / (unit.posX - player.posX);
					spawnEffect(23, unit.posX2
							- GameCanvas.scoreCounter + footOffsetX[cnt],
							unit.posX - GameCanvas.viewY
									+ footOffsetY[cnt],
							GameCanvas.fixedFromInt(distX),
							-GameCanvas.fixedFromInt(150), false);
					unit.anchorY2 = GameCanvas.tickCount + 50;
					newState = 23;
				}
			} else if (unit.state == 23) {
				if (allowFire)
					newState = 21;

			} else if (unit.state == 15) {
				if (allowFire) {
					newState = 16;
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(30);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, 0,
							-speed,
							false);
					// The side shots are ±sinA horizontally with an upward -cosA. State 15 fires
					// at 0 and ±30, state 16 at ±10 and ±30, and state 17 at 0, ±20 and ±40.
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					unit.anchorY2 = GameCanvas.tickCount + 30
							+ randomBelow(15);
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
				}
			} else if (unit.state == 16) {
				if (allowFire) {
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(10);
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);

					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					angle = GameCanvas.fixedFromInt(30);
					sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					unit.anchorY2 = GameCanvas.tickCount + 30
							+ randomBelow(15);
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					newState = 17;
				}
			} else if (unit.state == 17) {
				if (allowFire) {
					int speed = GameCanvas.fixedFromInt(10);
					int angle = GameCanvas.fixedFromInt(20);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, 0,
							-speed,
							false);
					int sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					int cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					angle = GameCanvas.fixedFromInt(40);
					sinA = GameCanvas.fixedToInt(GameCanvas.sinLookup(angle, false)
							* speed);
					cosA = GameCanvas.fixedToInt(GameCanvas.cosLookup(angle, false)
							* speed);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, sinA,
							-cosA, false);
					spawnEffect(24, unit.posX2
							- GameCanvas.scoreCounter + 45,
							unit.posX - GameCanvas.viewY
									- 90, -sinA,
							-cosA, false);
					newState = 19;
				}
			} else if (unit.state == 19 || unit.state == 21) {
				if (unit.children[1].posX >= 40) {
					unit.children[1].posX = 40;
					unit.children[1].visible = false;
					// After extending, state 19 goes on to 25 and state 21 goes back to 11.
					if (unit.state != 19) {
						newState = 11;
						unit.anchorY2 = GameCanvas.tickCount
								+ randomBelow(45);
					} else {
						unit.anchorY2 = GameCanvas.tickCount + 50;
						newState = 25;
					}
				} else {
					unit.children[1].posX += 2;
				}
			} else if (allowFire) {
				if (randomBelow(100) > 50) {
					unit.anchorY2 = GameCanvas.tickCount + 50;
					newState = 24;
				} else {
					newState = 20;
				}
			} else {
				unit.applyGravity = false;
			}

			if (newState != -1) {
				unit.state = newState;
				switch (newState) {
				case 20:
					unit.children[1].visible = true;
					unit.children[1].posX = 40;
					unit.children[1].frameIndex = 11;
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					break;

				case 18:
					unit.children[1].visible = true;
					unit.children[1].posX = 40;
					unit.children[1].frameIndex = 12;
					unit.accum[0] = player.posX2 - 50;
					unit.idleTicks = 1;
					break;

				case 21:
					unit.children[1].visible = true;
					unit.children[1].frameIndex = 11;
					unit.children[0].frameIndex = 8;
					unit.idleTicks = 1;
					unit.accum[0] = player.posX2 - 50;
					break;

				case 22:
					unit.idleTicks = 0;
					break;
				}
			}
			if (unit.idleTicks == 1)
				moveUnit(unit, unit.accum[0], 0, true, false, false);

		} else {
			if (unit.kind == 26) {
				int state = -1;
				if (unit.state != 34) {
					// animFrames[4] cycles through 8 to 11 while the unit is alive.
					unit.animFrames[4]++;
					if (unit.animFrames[4] >= 12)
						unit.animFrames[4] = 8;
				} else {
					allowFire = false;
				}
				unit.children[0].advanceScript();
				if (unit.state == 33) {
					unit.applyGravity = true;
					unit.idleTicks = 0;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					int hy = measureDrop(unit);
					if (hy > -1) {
						unit.landed = true;
						unit.setY(unit.getY() + hy);
						unit.state = 34;
						unit.delay = 0;
					}
				} else if (unit.state == 34) {
					unit.idleTicks = 0;
					unit.delay++;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					if (unit.delay >= 5) {
						unit.children[0].active = false;
						unit.children[1].active = false;
						unit.children[2].active = false;
						unit.children[3].active = false;
						activeCount3 -= 4;
						releaseSlot(id);
						return;
					}
				} else if (unit.state == 35) {
					if (!allowFire) {
						// animFrames[5] counts up from 12. At 14 the turret reappears at its -29
						// offset and the state moves to 36.
						if (unit.animFrames[5] >= 14) {
							unit.children[0].facingLeft = true;
							unit.children[0].posX2 = -29;
							unit.children[0].posX = -29;
							unit.children[0].visible = true;
							unit.state = 36;
							unit.anchorY2 = GameCanvas.tickCount + 75;
						} else {
							unit.animFrames[5]++;
						}
					} else {
						state = 31;
					}
				} else if (unit.state == 36) {
					if (!allowFire) {
						if (unit.posX2 - GameCanvas.scoreCounter > GameCanvas.screenWidth / 2
								&& GameCanvas.tickCount % 3 == 0)
							spawnEffect(21, unit.posX2
									- GameCanvas.scoreCounter - 60,
									unit.posX - GameCanvas.viewY + 0, 0, 1, false);
					} else {
						state = 37;
					}
					unit.idleTicks = 1;
					unit.accum[0] = GameCanvas.scoreCounter + GameCanvas.screenWidth;
					unit.accum[1] = 64;
				} else if (unit.state == 37) {
					// children[3].posX rises by 2 per tick, and child 2 stays 18 above it.
					// Starting from -20 it reaches 0 after 10 ticks, which moves the state to 38.
					int link1 = unit.children[3].posX / 2;
					if (link1 >= 0) {
						state = 38;
						spawnEffect(22, unit.posX2
								- GameCanvas.scoreCounter, unit.posX
								- GameCanvas.viewY, 0, 1, false);
						unit.children[2].visible = false;
					} else {
						int nx = link1 + 1;
						unit.children[2].posX = 2 * nx + 18;
						unit.children[3].posX = 2 * nx;
					}
					unit.idleTicks = 1;
					unit.accum[0] = GameCanvas.scoreCounter + GameCanvas.screenWidth;
					unit.accum[1] = 48;
				} else if (unit.state == 38) {
					// This lowers the pair by 2 per tick until link drops below -10. That is posX
					// -22, after which the state moves to 31.
					int link = unit.children[3].posX / 2;
					if (link >= -10) {
						link--;
						unit.children[2].posX = 2 * link + 18;
						unit.children[3].posX = 2 * link;
					} else {
						state = 31;
						unit.children[2].visible = false;
						unit.children[3].visible = false;
					}
				} else {
					if (allowFire)
						if (!unit.children[0].visible && unit.subState == 0
								&& unit.animFrames[2] != 6)
							state = 35;
						else
							state = 36;

					unit.applyGravity = false;
					unit.idleTicks = 1;
					unit.accum[0] = player.posX2;
					unit.accum[1] = 80;
				}

				if (unit.subState == 39) {
					int w = unit.children[0].getWidth();
					int ax0 = -29;
					int ay0 = -29;
					spawnBullet(
							0,
							ax0 + unit.getX() + randomBelow(w) - (w >> 1),
							ay0 + unit.getY() - randomBelow(unit.children[0].getHeight()),
							false);
					// While subState 39 lasts, animFrames[5] counts down to 12. It is then reset
					// to 15, which ends the hidden period.
					if (unit.animFrames[5] > 12) {
						unit.animFrames[5]--;
					} else {
						unit.subState = 0;
						unit.animFrames[5] = 15;
					}
				}

				if (state != -1) {
					unit.state = state;
					if (state == 35) {
						unit.animFrames[5] = 12;
						unit.anchorY2 = GameCanvas.tickCount + 75;
						unit.ageTicks = 0;
						unit.subState = 0;
					} else if (state == 37) {

						unit.children[2].posX2 = -25;
						unit.children[2].posX = -2;
						unit.children[2].visible = true;
						unit.children[3].posX2 = 0;
						unit.children[3].posX = -20;
						unit.children[3].visible = true;
						unit.anchorY2 = GameCanvas.tickCount + 75;
					} else if (state == 36) {
						unit.anchorY2 = GameCanvas.tickCount
								+ randomBelow(15);
					}
				}

				// the turret occasionally aims at the player and fires
				if (unit.children[0].visible)
					if (randomBelow(100) < 15)
						if (unit.children[0].targetIndex == -1) {
							// collisionScratch is a shared static buffer. Here dir[2] indexes the
							// aim tables and dir[3] gives the facing.
							int[] dir = collisionScratch;
							int ax0 = -29 + unit.posX2;
							int ay0 = -29 + unit.posX;
							computeDirection(dir, 0, 0, player.posX2 - ax0,
									player.posX - ay0);
							int range = dir[2];
							unit.children[0].setFrame(15, aimAnim, -range,
									false);
							unit.children[0].facingLeft = dir[3] != 0;
							ax0 = -29 + unit.getX() - offsetXTable[range];
							ay0 = -29 + unit.getY() - offsetYTable[range];
							int q = -ascentTable[range];
							int h = anchorYTable[range];
							// The offset and ascent tables describe the left-facing pose. Facing
							// right negates the horizontal speed and adds the offset twice to flip
							// it. For an offset of 5: base - 5 + 10 = base + 5.
							if (!unit.children[0].facingLeft) {
								q = -q;
								ax0 += offsetXTable[range] << 1;
							}
							spawnEffect(12, ax0, ay0, q, h, false);
						}

			} else {
				// These are reset to table 0 on every tick for this kind.
				unit.motionParams = frameTable[0];
				unit.animParams = animTable[0];
				unit.bufferY = frameSets[0];
				unit.children[0].advanceScript();
				unit.children[1].advanceScript();
				if (unit.state == 4) {
					unit.idleTicks = 0;
					unit.delay++;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					if (unit.delay >= 5) {
						releaseSlot(id);
						unit.children[0].active = false;
						unit.children[1].active = false;
						activeCount3 -= 2;
						return;
					}
				} else if (unit.state == 3) {
					unit.idleTicks = 0;
					unit.applyGravity = true;
					int w = unit.getWidth();
					spawnBullet(
							0,
							unit.getX() + randomBelow(w) - (w >> 1),
							unit.getY() - randomBelow(unit.getHeight()),
							false);
					int hy = measureDrop(unit);
					if (hy > -1) {
						unit.landed = true;
						unit.setY(unit.getY() + hy);
						unit.state = 4;
						unit.delay = 0;
					}
				} else if (unit.state == 2) {
					// While the deadline holds, the unit follows the player plus an offset.
					// Afterwards it hovers (8) and runs the child script (16), but only while
					// fewer than 6 children are counted active.
					if (GameCanvas.tickCount < unit.anchorY2) {
						if (unit.idleTicks == 0) {
							unit.idleTicks |= 2;
							unit.target = player;
							unit.idleTicks |= 4;
							// The ±1 sign multiplies only the random part, so the y offset is -150
							// minus or plus 0 to 19. For r = 10 on an odd tick it is -150 + 10 =
							// -140. The x offset is ±0 to 49 on the same tick parity.
							unit.collisionFlags[0] = randomBelow(50)
									* (GameCanvas.tickCount % 2 == 0 ? 1
											: -1);
							unit.collisionFlags[1] = -150 - randomBelow(20)
									* (GameCanvas.tickCount % 2 == 0 ? 1
											: -1);
						}
					} else if (activeCount3 < 6) {
						unit.idleTicks = 0;
						unit.idleTicks |= 8;
						unit.idleTicks |= 0x10;
						unit.anchorY2 = GameCanvas.tickCount + 75;
					}
				} else if (unit.state == 0) {
					if (unit.idleTicks == 0) {
						unit.idleTicks |= 1;
						unit.anchorY2 = GameCanvas.tickCount + 75;
						unit.accum[0] = GameCanvas.scoreCounter
								+ (GameCanvas.screenWidth >> 1);
						unit.accum[1] = GameCanvas.viewY
								+ (GameCanvas.screenHeight >> 2);
					}
					int diff = unit.accum[0] - unit.posX2;
					// State 0 ends after 75 ticks, or earlier once the unit is within 3 of its x
					// goal.
					if (GameCanvas.tickCount >= unit.anchorY2
							|| (diff > -4 && diff < 4)) {
						unit.idleTicks = 0;
						unit.state = 2;
					}
				}
			}

			// idleTicks bits: 1 = move to accum, 2 = follow target,
			// 4 = add collisionFlags offset, 8 = hover, 16 = run child script
			boolean mustTrackOnly = false;
			if (unit.applyGravity)
				if (GameCanvas.frameTime > unit.motionParams[1]) {
					unit.setY(unit.getY()
							- GameCanvas.frameTicks);
					unit.setY(unit.getY()
							+ GameCanvas.fixedToInt(unit.motionParams[1] - 4096));
				}
			// Gravity is switched back on every tick. A state that wants to hold position must
			// clear it again on each tick, as bit 8 and the idle branches do.
			unit.applyGravity = true;
			int x2 = 0;
			int y2 = 0;
			// The bits add up rather than override each other. Bit 1 starts from accum, bit 2 adds
			// the target's position, and bit 4 adds the collisionFlags offset. State 2 sets 2 and
			// 4, so the goal is the player plus the random offset.
			if ((unit.idleTicks & 1) != 0) {
				x2 = unit.accum[0];
				y2 = unit.accum[1];
				mustTrackOnly = true;
			}
			if ((unit.idleTicks & 2) != 0) {
				x2 += unit.target.posX2;
				mustTrackOnly = true;
				y2 += unit.target.posX;
			}
			if ((unit.idleTicks & 4) != 0) {
				mustTrackOnly = true;
				x2 += unit.collisionFlags[0];
				y2 += unit.collisionFlags[1];
			}
			if ((unit.idleTicks & 8) != 0) {
				unit.applyGravity = false;
				unit.velocity[0] = 0;
				unit.velocity[1] = 0;
			}
			if ((unit.idleTicks & 16) != 0)
				if (unit.children[0].state == 0) {
					unit.children[0].state = 1;
					unit.children[0].setFrame(1,
							animScripts[1], animScripts[1].length, false);
				} else if (unit.children[0].state == 1) {
					if (unit.children[0].targetIndex == -1)
						if (randomBelow(100) <= 20) {
							unit.children[0].state = 6;
							unit.children[0].ageTicks = 0;
						} else {
							unit.children[0].state = 3;
						}
				} else if (unit.children[0].state == 3) {
					if (unit.children[0].targetIndex == -1) {
						// Child 1 slides out 5 per tick to 75, which takes 15 ticks. It is then
						// detached: its offsets become absolute by adding the parent's position. A
						// fresh spawned actor takes its slot at offset 0.
						unit.children[1].posX += 5;
						if (unit.children[1].posX >= 75) {
							unit.children[1].attached = false;
							unit.children[1].posX2 += unit.posX2;
							unit.children[1].posX = unit.posX + 75;
							int child = spawnActor(-1, 16, 0, 0);
							unit.children[1] = enemies[child];
							unit.children[1].attached = true;
							unit.children[1].posX2 = 0;
							unit.children[1].posX = 0;
							unit.children[0].state = 2;
							unit.children[0].setFrame(2, animScripts[2],
									animScripts[2].length, false);
						}
					}
				} else if (unit.children[0].state == 6) {
					unit.children[0].ageTicks++;
					// State 6 lasts 30 ticks and emits its effect on tick 10.
					if (unit.children[0].ageTicks == 30) {
						unit.children[0].state = 2;
						unit.children[0].setFrame(2, animScripts[2],
								animScripts[2].length, false);
					} else if (unit.children[0].ageTicks == 10)
						spawnEffect(18, unit.posX2
								- GameCanvas.scoreCounter + 4,
								unit.posX - GameCanvas.viewY
										+ 50, 0,
								1, false);
				} else if (unit.children[0].state == 2) {
					if (unit.children[0].targetIndex == -1) {
						unit.children[0].state = 0;
						unit.idleTicks = 0;
					}
				}
			// moveUnit runs only when bit 1, 2 or 4 is set.
			if (mustTrackOnly)
				moveUnit(unit, x2, y2, true, true, false);

		}
	}

}
