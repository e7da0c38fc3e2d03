/**
 * The player-controlled actor: updateState runs once per call from the game loop, counting down
 * its timers and deriving ammo for weapons 3 to 8 from resourceCounts[2]. It then either handles a
 * hard landing, spends the selected weapon when zeroKey is set, or steps a state machine: 0/1
 * stand or walk, 2 close attack, 3 jump, 4 ladder, 5 shot, 6 crouch, 7 dying. The static ammo,
 * weaponSlots, selectedWeapon and resourceCounts arrays are shared by every instance and by the
 * static HUD and slot methods. heroAnimation must be assigned before construction, because the
 * constructor copies it into animation.
 */
public final class PlayerUnit extends Actor {
	/**
	 * Each of these counters drops by one per updateState call and is treated as active while
	 * positive.
	 */
	public int boostTimer;
	/**
	 * takeDamage only applies damage while this is negative, so setting it to 10 ignores further
	 * hits for the next 11 calls.
	 */
	public int invulnerableTimer;
	public int cooldownTimer;
	public int cloakTimer;
	public static PlayerUnit instance;
	/**
	 * Ammo per weapon index 0 to 8. Indices 0 to 2 are spent directly, while recalcAmmo overwrites
	 * 3 to 8 on every update.
	 */
	public static int[] ammo = {
		2, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Holds the previous, selected and next weapon that have ammo, with -1 marking an empty slot.
	 * updateWeaponSlots writes it and drawWeaponHud reads it.
	 */
	public static int[] weaponSlots = new int[3];
	public static boolean slotsChanged = true;
	public static int selectedWeapon;
	/**
	 * Index 1 is spent in onCollide and reset by the constructor. Index 2 is the shared pool that
	 * weapons 3 to 8 draw from.
	 */
	public static int[] resourceCounts = {
		0, 0, 3
	};
	/**
	 * Lower and upper ladder bounds, set when the player mounts a ladder and checked in state 4.
	 */
	public int floorY;
	public int ceilingY;
	public static Animation heroAnimation;
	/**
	 * While positive after the state machine runs, velocities are put back to their values at the
	 * start of the call, which cancels that call's changes.
	 */
	public int pendingFrames;
	/**
	 * Projectile type that state 5 spawns when its subState reaches 3.
	 */
	public int attackType;
	public int lastVelY;
	/**
	 * While positive, updateState stops horizontal motion and returns early.
	 */
	public int landingTimer;

	public final void takeDamage(int n) {
		if (invulnerableTimer < 0) {
			// The value restarts the invulnerability window on every hit that lands.
			invulnerableTimer = 10;
			health -= n;
			if (health <= 0) {
				// Reaching zero health or below starts state 7, whose end hands control to
				// GameCanvas.nextState 8 in updateState.
				state = 7;
				clearAnimQueue (1);
				setAnimation (10, 1);
				velX = 0;
				velY = 0;
			}
		}
	}

	public PlayerUnit(int x, int y) {
		// The constructor also resets the shared resourceCounts[1] and selectedWeapon, so these
		// counts don't carry over into a new player.
		pendingFrames = 0;
		resourceCounts[1] = 0;
		selectedWeapon = 0;
		setFlags (4096);
		instance = this;
		animation = heroAnimation;
		spriteType = 1;
		facing = 1;
		super.delay = 0;
		super.gravity = 800;
		heightOffset = 3000;
		posX = x;
		posY = y;
		// Shifts the origin so the body sits on the tile. For example, with tileHeight 16, posY
		// drops by 3000 - 1600 = 1400.
		posY -= (heightOffset - GameCanvas.tileHeight * 100);
		// Positions are in hundredths of a pixel, as draw shows, so this adds half a tile width.
		posX += GameCanvas.tileWidth * 100 / 2;
		state = 0;
		resetCounter (1);
		setAnimation (0, 1);
		health = 100;
		boostTimer = 0;
		invulnerableTimer = 0;
		cooldownTimer = 0;
		cloakTimer = 0;
	}

	public final void updateState () {
		--boostTimer;
		--invulnerableTimer;
		--cooldownTimer;
		--cloakTimer;
		--landingTimer;
		// Runs before any weapon is spent, so ammo[3..8] matches the current pool.
		recalcAmmo ();
		// Saved here so the pendingFrames check at the end of the state machine can restore them.
		final short savedVelX = super.velX;
		final short savedVelY = this.velY;
		if (landingTimer > 0) {
			super.velX = 0;
			return;
		}
		// lastVelY holds the previous call's velY. A jump of more than 1200 from a downward
		// speed above 200 counts as a hard landing, which forces a crouch and a 7-call lock.
		// Beyond 1800 it also deals damage.
		if (lastVelY > 200 && World.distance (velY, lastVelY) > 1200) {
			posY = posY + heightOffset - 1750;
			heightOffset = 1750;
			state = 6;
			resetCounter (1);
			setAnimation (9, 1);
			if (World.distance (velY, lastVelY) > 1800) {
				// Damage scales with the change. A distance of 2100 deals 2100 / 140 = 15.
				takeDamage (World.distance (velY, lastVelY) / 140);
			}
			lastVelY = velY;
			landingTimer = 7;
			return;
		}
		lastVelY = velY;
		handleInput ();
		// The non-short-circuit | evaluates all three state tests. A weapon can be used while
		// standing, walking or jumping.
		if ((state == 1 | state == 0 | state == 3) && GameCanvas.zeroKey) {
			if (ammo[selectedWeapon] != 0) {
				// The decrement also happens for weapons 3 to 8, though recalcAmmo rebuilds those
				// counts from the pool on the next call.
				--ammo[selectedWeapon];
				switch (selectedWeapon) {
					case 0: {
						attackType = 36;
						state = 5;
						super.subState = 0;
						clearAnimQueue (1);
						setAnimation (11, 1);
						break;
					}
					case 1: {
						attackType = 37;
						state = 5;
						super.subState = 0;
						clearAnimQueue (1);
						setAnimation (11, 1);
						break;
					}
					case 2: {
						attackType = 38;
						state = 5;
						super.subState = 0;
						clearAnimQueue (1);
						setAnimation (11, 1);
						break;
					}
					case 3: {
						resourceCounts[2] -= 3;
						// boostTimer raises the next jump to -1350 vertical and 1000 horizontal.
						boostTimer = 300;
						super.subState = 0;
						spawnFormation ();
						break;
					}
					case 4: {
						attackType = 40;
						resourceCounts[2] -= 3;
						state = 5;
						super.subState = 0;
						clearAnimQueue (1);
						setAnimation (11, 1);
						break;
					}
					case 5: {
						resourceCounts[2] -= 3;
						// While cooldownTimer is positive, the state 2 attack deals 51 or 101
						// damage instead of 34.
						cooldownTimer = 160;
						spawnFormation ();
						break;
					}
					case 6: {
						resourceCounts[2] -= 6;
						cloakTimer = 250;
						break;
					}
					case 7: {
						resourceCounts[2] -= 6;
						super.subState = 0;
						// Aims one homing bullet at each actor whose spriteType is neither 1 nor
						// 6. Each bullet's velocity is offset by 50 minus randomInt(100) on both
						// axes.
						for (int i = 0; i != World.actorCount; ++i) {
							final Actor actor = World.actors[i];
							if (actor.spriteType != 1 && actor.spriteType != 6) {
								final Bullet bullet = Bullet.spawn (posX, posY, 50 - GameCanvas.randomInt (100), 50 - GameCanvas.randomInt (100), 1000, (short)700, (short)700, false, spriteType, (byte)41);
								bullet.target = actor;
							}
						}
						break;
					}
					case 8: {
						resourceCounts[2] -= 10;
						invulnerableTimer = 300;
						spawnFormation ();
						break;
					}
				}
			}
			// The key is cleared even with no ammo, so one press triggers at most one use.
			GameCanvas.zeroKey = false;
		}
		else {
			switch (state) {
				// Case 0 falls through, so standing and walking share the same handling.
				case 0: {}
				case 1: {
					if (GameCanvas.fire) {
						state = 2;
						super.subState = -1;
						GameCanvas.fire = false;
					}
					else if (isPhaseDone (3)) {
						if (GameCanvas.right) {
							// Pressing against the facing direction turns the player and breaks
							// out, skipping the up and down checks for that call.
							if (facing == -1) {
								super.velX = 0;
								setMovement (7, 1, 1, 1, 1);
								break;
							}
							else {
								super.velX = 700;
								resetCounter (1);
								setAnimation (1, 1);
							}
						}
						else if (GameCanvas.left) {
							if (facing == 1) {
								super.velX = 0;
								setMovement (7, 1, 1, -1, 1);
								break;
							}
							else {
								super.velX = -700;
								resetCounter (1);
								setAnimation (1, 1);
							}
						}
						if (!GameCanvas.right && !GameCanvas.left) {
							super.velX = 0;
							resetCounter (1);
							setAnimation (0, 1);
							state = 0;
						}
						if (GameCanvas.up) {
							final int footY = posY + heightOffset - World.tileSize / 2;
							final int columnAt = World.columnAt (posX);
							final int rowAt = World.rowAt (footY);
							// Climbing starts only at the bottom ladder tile, where the tile below
							// is not a ladder. There is one ladder tile per group of five levels.
							if (World.tiles[rowAt][columnAt] == GameCanvas.ladderTiles[GameCanvas.level / 5] && World.tiles[rowAt + 1][columnAt] != GameCanvas.ladderTiles[GameCanvas.level / 5] && World.heightAt (footY) < 400 && World.wallDistance (posX) < 2000) {
								super.velX = 0;
								velY = 0;
								posX = World.columnX (columnAt) + World.tileSize / 2;
								clearFlags (516);
								clearVelocity ();
								floorY = World.rowY (rowAt + 1);
								int row = rowAt;
								// Walks upward until the column leaves the ladder. ceilingY
								// becomes the top of the highest ladder tile.
								while (World.tiles[row][columnAt] == GameCanvas.ladderTiles[GameCanvas.level / 5]) {
									--row;
								}
								ceilingY = World.rowY (row + 1);
								state = 4;
								setAnimation (4, -1);
							}
							else {
								if (boostTimer > 0) {
									velY = -1350;
									super.velX = (short)(facing * 1000);
								}
								else {
									velY = -900;
									super.velX = (short)(facing * 600);
								}
								state = 3;
								setAnimation (3, 1);
								// The up flag is consumed only by a jump. Entering state 4 leaves it
								// set so climbing continues.
								GameCanvas.up = false;
							}
						}
						if (GameCanvas.down) {
							// Shrinking heightOffset from 3000 to 1750 while adding the difference
							// to posY keeps posY + heightOffset, the bottom edge, unchanged.
							posY = posY + heightOffset - 1750;
							heightOffset = 1750;
							state = 6;
							resetCounter (1);
							setAnimation (9, 1);
						}
					}
					break;
				}
				case 2: {
					if (isPhaseDone (3)) {
						super.velX = 0;
					}
					// At subState 1, an actor of type 34 is spawned as a 600 by 2400 hitbox 1600
					// above the player. Substates 2 to 4 push it 800, 1800 and 2800 ahead in the
					// facing direction.
					if (super.subState == 1) {
						clearAnimQueue (1);
						setAnimation (2, 1);
						target = World.spawnActor (this, 34);
						target.setBounds (600, 2400);
						target.setPosition (posX, posY - 1600);
						break;
					}
					else if (target != null && target.owner == this) {
						switch (super.subState) {
							case 2: {
								target.setPosition (posX + facing * 800, posY - 1600);
								break;
							}
							case 3: {
								target.setPosition (posX + facing * 1800, posY - 1600);
								break;
							}
							case 4: {
								target.setPosition (posX + facing * 2800, posY - 1600);
								break;
							}
						}
						final int childIdx = target.findChild ((byte)34);
						// A child of type 34 is dropped at random. For sprite types 2 to 4, the
						// child is removed on a roll below 75 and the hitbox on a roll below 20.
						// For other types the limits are 86 and 4.
						if (childIdx >= 0) {
							final int roll = GameCanvas.randomInt (100);
							byte typeId;
							if ((typeId = target.parts[childIdx].spriteType) == 2 || typeId == 3 || typeId == 4) {
								if (roll < 75) {
									World.remove (target.parts[childIdx]);
								}
								if (roll < 20) {
									World.remove (target);
								}
							}
							else {
								if (roll < 86) {
									World.remove (target.parts[childIdx]);
								}
								if (roll < 4) {
									World.remove (target);
								}
							}
							target.clearSlot (childIdx);
							if (roll < 0) {
								GameCanvas.addEffect (0, posX, posY, 0);
							}
						}
						int hit = 0;
						// Each part that is damaged, reflected or removed sets hit. Afterwards the
						// hitbox is removed, so one hitbox resolves in a single call.
						for (int j = 0; j != target.partCount; ++j) {
							final Sprite sprite = target.parts[j];
							switch (sprite.spriteType) {
								case 2: {}
								case 3: {}
								case 4: {}
								case 8: {}
								case 9: {}
								case 10: {}
								case 11: {}
								case 12: {}
								case 13: {}
								case 14: {
									final Enemy enemy = (Enemy)target.parts[j];
									// Without a cooldown, damage is 34. During a cooldown it is 51
									// for types 2 to 4 and 101 for the others.
									if (cooldownTimer > 0) {
										if (enemy.spriteType != 2 && enemy.spriteType != 3 && enemy.spriteType != 4) {
											enemy.takeDamage (101);
											break;
										}
										enemy.takeDamage (51);
										break;
									}
									else {
										enemy.takeDamage (34); break;
									}
								}
								case 35: {
									// Type 35 is always reflected at subState 4 and with a 57%
									// chance at subState 5. Its velocity is reversed with random
									// jitter, and its speed is scaled by 10/7, for example 700 to
									// 1000.
									if ((super.subState == 4 && GameCanvas.randomInt (100) < 100) || (super.subState == 5 && GameCanvas.randomInt (100) < 57)) {
										final int speed = sprite.getSpeed () * 10 / 7;
										sprite.velX = (short)(-sprite.velX + (GameCanvas.randomInt (World.randomRange (sprite.velX) + 300) - (World.randomRange (sprite.velX / 2) + 150)));
										sprite.velY = (short)(-sprite.velY + (GameCanvas.randomInt (World.randomRange (sprite.velY) + 300) - (World.randomRange (sprite.velY / 2) + 150)));
										sprite.setSpeed (speed);
										((Bullet)sprite).homing = 1;
										break;
									}
									// continue skips setting hit, so a bullet that isn't reflected
									// leaves the hitbox alive.
									continue;
								}
								case 39: {
									World.remove (sprite);
									break;
								}
								default: {
									continue;
								}
							}
							hit = 1;
						}
						if (hit == 1) {
							World.remove (target);
						}
					}
					// When flag 131072 is set, the attack ends, its hitbox is removed and the
					// player returns to standing.
					if (checkFlag (131072)) {
						World.remove (target);
						state = 0;
						resetCounter (1);
						setAnimation (0, 1);
					}
					break;
				}
				case 3: {
					// Holding the facing direction in the air keeps at least 200 of horizontal
					// speed.
					if (facing == 1 && GameCanvas.right && super.velX < 200) {
						super.velX = 200;
					}
					if (facing == -1 && GameCanvas.left && super.velX > -200) {
						super.velX = -200;
					}
					if (isPhaseDone (3)) {
						state = 0;
						setAnimation (0, 1);
						super.velX = 0;
					}
					// Attacking in the air enters state 2 at subState 0, not the -1 used when
					// starting from the ground.
					if (GameCanvas.fire) {
						clearAnimQueue (1);
						setAnimation (2, 1);
						state = 2;
						super.subState = 0;
						GameCanvas.fire = false;
					}
					break;
				}
				case 4: {
					super.velX = 0;
					if (GameCanvas.down) {
						velY = 400;
						// heroAnimation is the shared static animation, so its direction drives the
						// climb animation.
						heroAnimation.direction = 1;
					}
					else if (GameCanvas.up) {
						velY = -400;
						heroAnimation.direction = -1;
					}
					else {
						velY = 0;
						heroAnimation.direction = 0;
					}
					// Climbing past the top moves the body up by two heightOffsets and restores
					// flags 516. moveOut then resolves any overlap.
					if (posY - heightOffset < ceilingY) {
						setFlags (516);
						setMovement (6, 0, 0, facing, 1);
						posY -= heightOffset * 2;
						GameCanvas.up = false;
						velY = 0;
						World.moveOut (this);
					}
					// Reaching the bottom snaps the player one unit above floorY and returns to
					// standing.
					if (posY + heightOffset > floorY) {
						posY = floorY - (heightOffset + 1);
						setFlags (516);
						state = 0;
						setAnimation (0, 1);
						GameCanvas.down = false;
						World.moveOut (this);
					}
					break;
				}
				case 5: {
					if (isPhaseDone (3)) {
						super.velX = 0;
					}
					if (super.subState == 3) {
						switch (attackType) {
							case 36: {}
							case 37: {}
							case 38: {
								Bullet.spawn (posX + facing * 2100, posY - 1500, facing, 0, 700, (short)300, (short)300, false, spriteType, (byte)attackType);
								break;
							}
							case 40: {
								// Type 40 spawns at feet height, 2000 ahead. Types 36 to 38 spawn
								// 2100 ahead and 1500 up, with different spawn arguments.
								Bullet.spawn (posX + facing * 2000, posY, facing, 0, 500, (short)3000, (short)2000, false, spriteType, (byte)attackType);
								break;
							}
						}
					}
					if (checkFlag (131072)) {
						resetCounter (1);
						setAnimation (0, 1);
						state = 0;
					}
					break;
				}
				case 6: {
					super.velX = 0;
					velY = 0;
					if (!GameCanvas.down) {
						final int savedPosY = posY;
						// Standing up restores heightOffset 3000 while keeping the bottom edge
						// fixed. If moveOut fails, the old posY and 1750 are put back and the
						// player stays crouched.
						posY = posY + heightOffset - 3000;
						heightOffset = 3000;
						if (!World.moveOut (this)) {
							posY = savedPosY;
							heightOffset = 1750;
							break;
						}
						state = 0;
						setAnimation (0, 1);
					}
					break;
				}
				case 7: {
					super.velX = 0;
					if (!checkFlag (4)) {
						setFlags (516);
						World.moveOut (this);
					}
					if (checkFlag (131072)) {
						GameCanvas.nextState = 8;
						GameCanvas.loadMode = 2;
						// Returning here skips the pendingFrames restore at the end of the method.
						return;
					}
					break;
				}
			}
			if (pendingFrames > 0) {
				super.velX = savedVelX;
				velY = savedVelY;
			}
			--pendingFrames;
		}
	}

	public final void draw() {
		// While invulnerable, the player is drawn only on even subState values, which makes it
		// blink. A dying player is always drawn.
		if (invulnerableTimer <= 0 || state == 7 || super.subState % 2 == 0) {
			animation.drawFrame (posX / 100 - GameCanvas.cameraX / 100, posY / 100 - GameCanvas.cameraY / 100 + heightOffset / 100, super.frameNo, facing, super.layer, 33);
		}
	}

	public final void onCollide(final Collider collider, final Sprite sprite) {
		// Collisions are handled only while standing or walking, in states 0 and 1.
		switch (state) {
			case 0: {}
			case 1: {
				switch (sprite.spriteType) {
					case 17: {
						Actor entity;
						// findActor runs before the resourceCounts[1] check. With fire pressed, a
						// type 17 contact turns the enemy found there from state 0 to state 1, at
						// the cost of one count.
						if (GameCanvas.fire && (entity = (Enemy)World.findActor (sprite.getX (), sprite.getY (), 6)).state == 0 && resourceCounts[1] > 0) {
							GameCanvas.fire = false;
							setMovement (8, 1, 1, facing, 1);
							super.velX = 0;
							velY = 0;
							--resourceCounts[1];
							entity.subState = 0;
							entity.state = 1;
							World.remove (sprite);
						}
						break;
					}
					case 43: {
						// Pressing down within 400 of this actor's spawn point mounts the ladder
						// from the top. The player is placed 100 below ceilingY plus heightOffset.
						if (GameCanvas.down && World.distance (posX, spawnXs[super.slot]) < 400) {
							final int columnAt = World.columnAt (spawnXs[super.slot]);
							final int rowAt = World.rowAt (spawnYs[super.slot]);
							posX = World.columnX (columnAt) + World.tileSize / 2;
							super.velX = 0;
							velY = 0;
							ceilingY = World.rowY (rowAt);
							posY = ceilingY + heightOffset + 100;
							int n = rowAt;
							// Walks down the column while tiles are ladder tiles. floorY becomes
							// the top of the first non-ladder row.
							while (World.tiles[n][columnAt] == GameCanvas.ladderTiles[GameCanvas.level / 5]) {
								++n;
							}
							floorY = World.rowY (n);
							clearVelocity ();
							clearFlags (516);
							setMovement (5, 4, 4, facing, 1);
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Draws three boxes at x 77, 107 and 137 for the previous, selected and next weapon. Each box
	 * is filled black, given an icon and an ammo count, then outlined green for the centre box and
	 * white (16777215) for the others. The selected weapon's label is drawn below.
	 */
	public static void drawWeaponHud() {
		GameCanvas.graphics.drawImage (GameCanvas.menuImages[4], 120, 160, 33);
		GameCanvas.graphics.drawImage (GameCanvas.menuImages[1], 120, 160, 17);
		for (int i = -1; i < 2; ++i) {
			GameCanvas.graphics.setColor (0);
			GameCanvas.graphics.fillRect (107 + i * 30, 147, 26, 26);
			if (PlayerUnit.weaponSlots[i + 1] != -1) {
				if (PlayerUnit.weaponSlots[i + 1] != -1) {
					switch (PlayerUnit.weaponSlots[i + 1]) {
						case 0: {
							GameCanvas.graphics.drawImage (Pickup.images[17], 120 + i * 30, 160, 3);
							break;
						}
						case 1: {
							GameCanvas.graphics.drawImage (Pickup.images[2], 120 + i * 30, 160, 3);
							break;
						}
						case 2: {
							GameCanvas.graphics.drawImage (Pickup.images[16], 120 + i * 30, 160, 3);
							break;
						}
						case 3: {
							GameCanvas.graphics.drawImage (Pickup.images[25], 120 + i * 30, 160, 3);
							break;
						}
						case 4: {
							GameCanvas.graphics.drawImage (Pickup.images[23], 120 + i * 30, 160, 3);
							break;
						}
						case 5: {
							GameCanvas.graphics.drawImage (Pickup.images[26], 120 + i * 30, 160, 3);
							break;
						}
						case 6: {
							GameCanvas.graphics.drawImage (Pickup.images[27], 120 + i * 30, 160, 3);
							break;
						}
						case 7: {
							GameCanvas.graphics.drawImage (Pickup.images[22], 120 + i * 30, 160, 3);
							break;
						}
						case 8: {
							GameCanvas.graphics.drawImage (Pickup.images[3], 120 + i * 30, 160, 3);
							break;
						}
					}
				}
				Renderer.drawText (new StringBuffer ().append ("").append (PlayerUnit.ammo[PlayerUnit.weaponSlots[i + 1]]).toString (), 132 + i * 30, 175, 40);
			}
			if (i == 0) {
				GameCanvas.graphics.setColor (0, 255, 0);
			}
			else {
				GameCanvas.graphics.setColor (16777215);
			}
			GameCanvas.graphics.drawRect (107 + i * 30, 147, 26, 26);
		}
		if (PlayerUnit.weaponSlots[1] != -1) {
			Renderer.drawText (Texts.labels[PlayerUnit.weaponSlots[1]], 120, 183, 1);
		}
	}

	/**
	 * If the selected weapon is empty, the code selects the nearest lower index with ammo, or else
	 * the nearest higher one. Slots 0 and 2 then take the nearest neighbours with ammo. With ammo
	 * {2,0,0,1,1,1,0,0,0} and weapon 0 selected, the result is {-1,0,3}. If every weapon is empty,
	 * slot 1 stays -1 and selectedWeapon is unchanged.
	 */
	public static void updateWeaponSlots() {
		recalcAmmo ();
		for (int i = 0; i < PlayerUnit.weaponSlots.length; ++i) {
			PlayerUnit.weaponSlots[i] = -1;
		}
		if (PlayerUnit.ammo[PlayerUnit.selectedWeapon] == 0) {
			for (int n = PlayerUnit.selectedWeapon - 1; n >= 0; --n) {
				if (PlayerUnit.ammo[n] != 0) {
					PlayerUnit.weaponSlots[1] = n;
					PlayerUnit.selectedWeapon = n;
					break;
				}
			}
			if (PlayerUnit.weaponSlots[1] == -1) {
				for (int i = PlayerUnit.selectedWeapon + 1; i < PlayerUnit.ammo.length; ++i) {
					if (PlayerUnit.ammo[i] != 0) {
						PlayerUnit.weaponSlots[1] = i;
						PlayerUnit.selectedWeapon = i;
						break;
					}
				}
			}
		}
		else {
			PlayerUnit.weaponSlots[1] = PlayerUnit.selectedWeapon;
		}
		for (int i = PlayerUnit.selectedWeapon - 1; i >= 0; --i) {
			if (PlayerUnit.ammo[i] != 0) {
				PlayerUnit.weaponSlots[0] = i;
				break;
			}
		}
		for (int i = PlayerUnit.selectedWeapon + 1; i < PlayerUnit.ammo.length; ++i) {
			if (PlayerUnit.ammo[i] != 0) {
				PlayerUnit.weaponSlots[2] = i;
				break;
			}
		}
	}

	/**
	 * Uses of each pool weapon are the pool divided by its cost, rounded down. A pool of 7 gives
	 * 2, 2, 2, 1, 1, 0 for weapons 3, 4, 5, 6, 7, 8.
	 */
	private static void recalcAmmo() {
		PlayerUnit.ammo[3] = PlayerUnit.resourceCounts[2] / 3;
		PlayerUnit.ammo[5] = PlayerUnit.resourceCounts[2] / 3;
		PlayerUnit.ammo[4] = PlayerUnit.resourceCounts[2] / 3;
		PlayerUnit.ammo[6] = PlayerUnit.resourceCounts[2] / 6;
		PlayerUnit.ammo[7] = PlayerUnit.resourceCounts[2] / 6;
		PlayerUnit.ammo[8] = PlayerUnit.resourceCounts[2] / 10;
	}

	/**
	 * Adds 13 pairs of effects at offsets that spiral in toward the player. Each pair is effect 2
	 * plus another at the same point, and the last argument steps from 0 to 24 in twos.
	 */
	private void spawnFormation() {
		GameCanvas.addEffect (2, posX - 3700, posY + 1100, 0);
		GameCanvas.addEffect (4, posX - 3700, posY + 1100, 0);
		GameCanvas.addEffect (2, posX - 3500, posY - 1100, 2);
		GameCanvas.addEffect (6, posX - 3500, posY - 1100, 2);
		GameCanvas.addEffect (2, posX - 1900, posY - 2900, 4);
		GameCanvas.addEffect (4, posX - 1900, posY - 2900, 4);
		GameCanvas.addEffect (2, posX, posY - 3000, 6);
		GameCanvas.addEffect (7, posX, posY - 3000, 6);
		GameCanvas.addEffect (2, posX + 1400, posY - 1500, 8);
		GameCanvas.addEffect (8, posX + 1400, posY - 1500, 8);
		GameCanvas.addEffect (2, posX + 1500, posY, 10);
		GameCanvas.addEffect (6, posX + 1500, posY, 10);
		GameCanvas.addEffect (2, posX + 900, posY + 1500, 12);
		GameCanvas.addEffect (7, posX + 900, posY + 1500, 12);
		GameCanvas.addEffect (2, posX - 300, posY + 2100, 14);
		GameCanvas.addEffect (4, posX - 300, posY + 2100, 14);
		GameCanvas.addEffect (2, posX - 1400, posY + 1400, 16);
		GameCanvas.addEffect (8, posX - 1400, posY + 1400, 16);
		GameCanvas.addEffect (2, posX - 1700, posY - 200, 18);
		GameCanvas.addEffect (6, posX - 1700, posY - 200, 18);
		GameCanvas.addEffect (2, posX - 1000, posY - 700, 20);
		GameCanvas.addEffect (7, posX - 1000, posY - 700, 20);
		GameCanvas.addEffect (2, posX - 200, posY - 800, 22);
		GameCanvas.addEffect (6, posX - 200, posY - 800, 22);
		GameCanvas.addEffect (2, posX + 200, posY - 300, 24);
		GameCanvas.addEffect (8, posX + 200, posY - 300, 24);
	}
}
