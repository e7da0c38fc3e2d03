/**
 * Enemy is an Actor whose constructor turns a numeric type into starting stats, position and
 * animation, and whose updateAi runs one decision step for that type per call. updateAi first
 * writes the shared static distances to the player, then dispatches on enemyType and the current
 * state. Idle states 0 and 1 set static tuning values such as moveSpeed and turnChance and call
 * decideAction, whose integer result picks the next attack or move state. Because those fields are
 * static, any value a branch does not assign is whatever the previous enemy left. Types 2, 3 and 4
 * publish themselves to GameCanvas.boss and drop pickups when takeDamage ends them.
 */
public final class Enemy extends Actor {

    /**
     * Copy of the constructor's type argument; updateAi switches on it, while onCollide and
     * takeDamage switch on spriteType, which the constructor sets to the same number.
     */
    public int        enemyType;
    /**
     * Shared by all enemies: types 2, 3, 4 and 5 each add one per updateAi call, so two such
     * enemies advance it twice as fast. Type 2 flips its aiMode at 80 and 100, type 4 at 100, and
     * type 3 may summon only after it passes 90; these branches reset it to 0 when they act on it.
     */
    public static int frameCounter;
    /**
     * Shared counter raised by types 4 and 5 on each call; type 4 needs it above 50 to enter state
     * 8, and state 8 of both types sets it back to 0.
     */
    public static int shotCounter;
    /**
     * Bounds for respawnNearPlayer, which moves an enemy only if the player's x plus or minus
     * 20000 plus reach stays inside them. Building a type 3 sets the left bound to 13000 and
     * building a type 4 sets it back to 6000, for every enemy; the right bound is not changed
     * here.
     */
    public static int worldRightLimit = 57000;
    public static int worldLeftLimit  = 6000;

    /**
     * Spawn point after the constructor's tile shift; decideAction mode 3 keeps posY within
     * patrolRange of spawnY.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Used only by type 12: counts updateAi calls while the player is near, and starts over at 0
     * after a spawn or when the player leaves that range.
     */
    public int  timer;
    /**
     * Hit points; takeDamage removes the enemy once this drops to 0 or below. Type 7 starts at 0
     * and updateAi raises it to 1.
     */
    public int  health;

    /**
     * Seven shared slots; the constructor copies one element by index into the instance, so they
     * must be filled before enemies are built, and replacing a slot later does not change enemies
     * already built.
     */
    public static Animation[] animations = new Animation[7];

    /**
     * Seven entries, one per animations slot.
     */
    public static final int[] animationLengths = {2, 3, 3, 1, 9, 8, 2};

    /**
     * distanceX and distanceY hold the horizontal and vertical World.distance to the player,
     * measured by whichever enemy ran updateAi last.
     */
    public static int distanceX;
    public static int distanceY;
    /**
     * distanceX minus the player's offsetX; decideAction mode 5 compares it with reach plus
     * attackRange.
     */
    public static int relativeX;
    /**
     * Speed handed to decideAction; modes 3 and 7 use it as the bound of random velocities, and
     * mode 3 moves sideways at 3/2 of it, so 170 gives 255.
     */
    public static int moveSpeed;
    /**
     * Extra horizontal reach for decideAction mode 5; every caller of mode 5 sets it to 1500
     * first.
     */
    public static int attackRange;
    /**
     * Half height of the vertical band around spawnY that mode 3 allows.
     */
    public static int patrolRange;
    /**
     * In mode 3 this is the chance in 1000 of a new vertical speed; in modes 5, 6 and 7 it bounds
     * the roll compared against subState, so a larger value lowers the chance: turnChance 500 and
     * subState 40 means randomInt(500) must come out under 40.
     */
    public static int turnChance;
    /**
     * Chance in 1000, per mode 3 call, of reversing facing.
     */
    public static int flipChance;

    /**
     * Coordinates are in hundredths, as draw divides them by 100 before drawing. Most types shift
     * the start point: posY is lowered by heightOffset minus one tile height and posX grows by
     * half a tile, so with 16-pixel tiles and heightOffset 3000 posY drops by 1400 and posX grows
     * by 800. spawnX and spawnY receive the same shifts so patrol bounds match the shifted
     * position.
     */
    public Enemy(int startX, int startY, int type) {
        // Every type carries flag 4096 from the start; type 7 sets it again.
        setFlags(4096);
        spriteType = (byte) type;
        try {
            enemyType = type;
            posX = startX;
            posY = startY;
            spawnX = startX;
            spawnY = startY;
            delay = 0;

            // facing is kept at 1 or -1 throughout this class.
            if (GameCanvas.randomInt(2) == 0) {
                facing = 1;
            } else {
                facing = -1;
            }

            // Types not listed keep only the flag, the random facing and the unshifted start
            // position.
            switch (type) {
                case 2:
                    // Type 2 starts in aiMode 13, the distance-driven half of the 5/13 alternation
                    // in updateAi.
                    aiMode = 13;
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 300;
                    subState = 40;
                    health = 400;
                    animation = animations[4];
                    setAnimation(0, 1);
                    resetCounter(1);
                    // The most recently built enemy of type 2, 3 or 4 becomes GameCanvas.boss.
                    // GameCanvas.bossMaxHealth is set to its starting health: 400, 450 or 600.
                    GameCanvas.boss = this;
                    GameCanvas.bossMaxHealth = health;
                    break;
                case 3:
                    // This is static, so it changes respawnNearPlayer for every enemy, not only
                    // this one.
                    worldLeftLimit = 13000;
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 100;
                    subState = 40;
                    health = 450;
                    animation = animations[4];
                    setAnimation(0, 1);
                    resetCounter(1);
                    GameCanvas.boss = this;
                    GameCanvas.bossMaxHealth = health;
                    break;
                case 4:
                    worldLeftLimit = 6000;
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 100;
                    subState = 0;
                    health = 600;
                    animation = animations[4];
                    setAnimation(0, 1);
                    resetCounter(1);
                    GameCanvas.boss = this;
                    GameCanvas.bossMaxHealth = health;
                    break;
                case 5:
                    reach = 1000;
                    // Type 5 is not shifted onto the tile and gets no setAnimation or resetCounter
                    // call here.
                    heightOffset = 2000;
                    maxHealth = 100;
                    subState = 0;
                    health = 100;
                    animation = animations[4];
                    break;
                case 6:
                    // Type 6 leaves health at its default of 0 and sets flag 16384, which type 7
                    // also sets and later clears in updateAi.
                    setFlags(16384);
                    maxHealth = 1000;
                    spriteType = 6;
                    reach = 300;
                    heightOffset = 7500;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    setAnimation(0, 1);
                    resetCounter(1);
                    animation = animations[6];
                    return;

                case 7:
                    setFlags(16384);
                    setFlags(4096);
                    // reach is half the view width less 100, cast to short; posX is half a view
                    // width right of startX and posY is startY plus 800.
                    reach = (short) (World.viewWidth / 2 - 100);
                    heightOffset = 600;
                    posX = startX + World.viewWidth / 2;
                    posY = startY + heightOffset + 200;
                    maxHealth = 1000;
                    subState = 40;
                    // Starting at 0 lets updateAi's probeTile(3) check fire while health is still
                    // 0, after which it becomes 1.
                    health = 0;
                    animation = animations[5];
                    setAnimation(0, 1);
                    resetCounter(1);
                    return;

                case 8:
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 100;
                    health = 100;
                    // Types 8, 9 and 10 start in state 1 and use animation slots 0, 1 and 2.
                    animation = animations[0];
                    setAnimation(0, 1);
                    resetCounter(1);
                    state = 1;
                    break;
                case 9:
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    health = 80;
                    animation = animations[1];
                    setAnimation(0, 1);
                    resetCounter(1);
                    state = 1;
                    break;
                case 10:
                    reach = 1000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    health = 120;
                    animation = animations[2];
                    setAnimation(0, 1);
                    resetCounter(1);
                    state = 1;
                    break;
                case 11:
                    // Types 11 and 12 clear flag 4 and use heightOffset 1000, so their posY shift
                    // is only 1000 minus one tile.
                    clearFlags(4);
                    reach = 1000;
                    heightOffset = 1000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    spriteType = 11;
                    maxHealth = 100;
                    health = 60;
                    animation = animations[5];
                    setAnimation(3, 1);
                    resetCounter(1);
                    break;
                case 12:
                    clearFlags(4);
                    reach = 1000;
                    heightOffset = 1000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 100;
                    // subState 100 puts type 12 in updateAi's pursuit branch until onCollide sets
                    // it to 0.
                    subState = 100;
                    health = 110;
                    animation = animations[5];
                    setAnimation(5, 1);
                    resetCounter(1);
                    break;
                case 13:
                    // Type 13 has reach 3000, three times the usual 1000.
                    reach = 3000;
                    heightOffset = 3000;
                    posY -= (heightOffset - GameCanvas.tileHeight * 100);
                    spawnY -= (heightOffset - GameCanvas.tileHeight * 100);
                    posX += (GameCanvas.tileWidth * 100) / 2;
                    spawnX += (GameCanvas.tileWidth * 100) / 2;
                    maxHealth = 100;
                    subState = 40;
                    health = 100;
                    animation = animations[3];
                    setAnimation(0, 1);
                    resetCounter(1);
                    break;
                case 14:
                    // Type 14 is placed from the view size rather than the tile: half a view right
                    // of startX and at startY plus the view height minus 1400, then snapped to a
                    // tile row.
                    setFlags(16384);
                    health = 60;
                    reach = 1000;
                    heightOffset = 1400;
                    maxHealth = 1000;
                    subState = 40;
                    posX = startX + World.viewWidth / 2;
                    posY = startY + World.viewHeight - heightOffset;
                    // snap to the nearest tile row
                    int snapOffset = (posY % (GameCanvas.tileHeight * 100) >= (GameCanvas.tileHeight * 100) / 2) ? GameCanvas.tileHeight * 100 : 0;
                    // With 16-pixel tiles (1600 units), posY 5000 has remainder 200, under 800, so
                    // it rounds down to 4800 and adds 1400 and 100 for 6300; posY 5700 has
                    // remainder 900, rounds up to 6400 and ends at 7900.
                    posY = posY / (GameCanvas.tileHeight * 100) * (GameCanvas.tileHeight * 100) + snapOffset + heightOffset + 100;
                    state = 0;
                    animation = animations[5];
                    setAnimation(7, 1);
                    resetCounter(1);
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
            // An exception during setup is printed and not rethrown, so the object is still built
            // with whatever fields were set before the failure.
            System.out.println("Error create enemy: " + ex);
        }
    }

    /**
     * One decision step for this enemy: states 0 and 1 choose moves, and other states play out an
     * attack or move, returning to 0 or 1 once flag 131072 is set or a subState or phase value is
     * reached.
     */
    public final void updateAi() {
        // While the player's cloakTimer is 0 or more, every type except 2, 3, 4, 6 and 7 stops and
        // skips all AI, including updateTarget and the distance update, so the shared distance
        // statics keep their last values.
        if (PlayerUnit.instance.cloakTimer >= 0 && spriteType != 6 && spriteType != 7
                && spriteType != 2 && spriteType != 3 && spriteType != 4) {
            velX = 0;
            velY = 0;
            // Effect 5 is added only when subState is a multiple of 8, at posX offset by 500 minus
            // a randomInt(1000) roll.
            if ((subState % 8) == 0) {
                GameCanvas.addEffect(5, posX + (500 - GameCanvas.randomInt(1000)), posY - heightOffset + 500, 0);
                return;
            }
            return;
        }
        updateTarget();
        // distanceX, distanceY and relativeX are static and shared by every enemy. They are
        // rewritten here on each call, and decideAction mode 5 reads relativeX and distanceY, so
        // decideAction(5) must only run after this point in the same updateAi call.
        int distX = World.distance(PlayerUnit.instance.posX, posX);
        int distY = World.distance(PlayerUnit.instance.posY, posY);
        distanceX = distX;
        distanceY = distY;
        // Example: a player 4000 away with offsetX 500 gives relativeX 3500, outside reach 1000
        // plus attackRange 1500, which is 2500.
        relativeX = distanceX - PlayerUnit.instance.offsetX;
        switch (enemyType) {
            // Type 2 alternates on the shared frameCounter: aiMode 5 closes in for melee or shots
            // and switches to 13 after 80 counts; mode 13 picks jumps, lunges or shots by distance
            // and switches back after 100.
            case 2:
                frameCounter++;
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        moveStep();
                        // decideAction(13) can leave aiMode at 10 when it falls back to chasing,
                        // so any value other than 5 takes the else branch.
                        if (aiMode == 5) {
                            moveSpeed = 400;
                            attackRange = 1500;
                            turnChance = 400;
                            // Result 1 is the random shot chance and 2 means the player is in
                            // reach, which starts a melee swing on 60 of 100 rolls.
                            switch (decideAction(5)) {
                                case 1: {
                                    state = 3;
                                    subState = 0;
                                    setAnimation(2, 1);
                                    playSound(1);
                                    break;
                                }
                                case 2: {
                                    if (GameCanvas.randomInt(100) < 60) {
                                        state = 2;
                                        subState = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            if (frameCounter > 80) {
                                frameCounter = 0;
                                aiMode = 13;
                                break;
                            }
                            break;
                        } else {
                            moveSpeed = 400;
                            // Results from mode 13: 1 shoots, 2 jumps toward the player, 3 lunges
                            // toward the player with a hitbox, and 4, given when the player is
                            // under 5000 away, jumps away.
                            switch (decideAction(13)) {
                                case 1: {
                                    state = 3;
                                    subState = 0;
                                    setAnimation(2, 1);
                                    playSound(1);
                                    break;
                                }
                                case 2: {
                                    state = 5;
                                    setAnimation(0, 1);
                                    resetCounter(1);
                                    subState = 0;
                                    aimAtPlayer();
                                    // A jump starts with velY -1200 and velX 800 along facing;
                                    // state 5 then bounces it.
                                    velY = -1200;
                                    if (facing > 0) {
                                        velX = 800;
                                        break;
                                    }
                                    velX = -800;
                                    break;
                                }
                                case 3: {
                                    state = 6;
                                    subState = 0;
                                    aimAtPlayer();
                                    velY = -1100;
                                    if (facing > 0) {
                                        velX = 700;
                                    } else {
                                        velX = -700;
                                    }
                                    setAnimation(3, 1);
                                    resetCounter(1);
                                    break;
                                }
                                case 4: {
                                    state = 5;
                                    setAnimation(0, 1);
                                    resetCounter(1);
                                    subState = 0;
                                    aimAway();
                                    velY = -1200;
                                    if (facing > 0) {
                                        velX = 800;
                                        break;
                                    }
                                    velX = -800;
                                    break;
                                }
                            }
                            if (frameCounter > 100) {
                                frameCounter = 0;
                                aiMode = 5;
                                break;
                            }
                            break;
                        }
                    }
                    // Melee swing: at subState 1 a type 34 actor of 800 by 2000 is spawned at
                    // posX, 1600 above posY; subStates 2 to 5 slide it forward 600 a step up to
                    // 2400 along facing. The break at subState 1 skips the end check for that
                    // call.
                    case 2: {
                        velX = 0;
                        if (subState == 1) {
                            playSound(1);
                            setAnimation(1, 1);
                            // The hitbox is kept in projectile, and every later call in this state
                            // works on it.
                            projectile = World.spawnActor(this, 34);
                            projectile.setBounds(800, 2000);
                            projectile.setPosition(posX, posY - 1600);
                            break;
                        }
                        // The hitbox is moved and tested only while it is still owned by this
                        // enemy.
                        if (projectile != null && projectile.owner == this) {
                            switch (subState) {
                                case 2: {
                                    projectile.setPosition(posX + facing * 600, posY - 1600);
                                    break;
                                }
                                case 3: {
                                    projectile.setPosition(posX + facing * 1200, posY - 1600);
                                    break;
                                }
                                case 4: {
                                    projectile.setPosition(posX + facing * 1800, posY - 1600);
                                    break;
                                }
                                case 5: {
                                    projectile.setPosition(posX + facing * 2400, posY - 1600);
                                    break;
                                }
                            }
                            // Every part of type 1 touching the hitbox deals 20 damage. The loop
                            // keeps running after remove.
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    PlayerUnit.instance.takeDamage(20);
                                    World.remove(projectile);
                                }
                            }
                        }
                        // Once flag 131072 is set the hitbox is removed and the enemy goes back to
                        // state 1.
                        if (checkFlag(131072)) {
                            World.remove(projectile);
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        velX = 0;
                        if (subState == 1) {
                            // The shot is spawned once, at subState 1, 1500 ahead along facing and
                            // 2000 above posY, aimed by the raw difference between the player's
                            // position and this enemy's.
                            Bullet.spawn(posX + facing * 1500, posY - 2000, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 0;
                            resetCounter(1);
                            setAnimation(0, 1);
                            break;
                        }
                        break;
                    }
                    // While moving left, isPhaseDone(1) bounces it right at 1000; otherwise
                    // isPhaseDone(2) bounces it left; isPhaseDone(3) ends the jump in state 0 with
                    // velX 0.
                    case 5: {
                        moveStep();
                        if (velX < 0) {
                            if (isPhaseDone(1)) {
                                velX = 1000;
                                velY = -1200;
                            }
                        } else if (isPhaseDone(2)) {
                            velX = -1000;
                            velY = -1200;
                        }
                        if (isPhaseDone(3)) {
                            state = 0;
                            velX = 0;
                            setAnimation(0, 1);
                            resetCounter(1);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        moveStep();
                        // The lunge hitbox is 1200 by 2000, spawned 2000 ahead and 800 below posY
                        // at subState 1 unless this enemy still owns one, and afterwards held 3000
                        // ahead.
                        if (subState == 1 && (projectile == null || projectile.owner != this)) {
                            projectile = World.spawnActor(this, 34);
                            projectile.setBounds(1200, 2000);
                            projectile.setPosition(posX + facing * 2000, posY + 800);
                            break;
                        }
                        if (projectile != null && projectile.owner == this) {
                            projectile.setPosition(posX + facing * 3000, posY + 800);
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    World.remove(projectile);
                                    // On contact the player gets 3/2 of this enemy's velX and velY
                                    // -500, while this enemy keeps a third: velX 700 gives the
                                    // player 1050 and leaves 233.
                                    PlayerUnit.instance.pendingFrames = 10;
                                    PlayerUnit.instance.velX = (short) (velX * 3 / 2);
                                    velX /= 3;
                                    PlayerUnit.instance.velY = -500;
                                    PlayerUnit.instance.takeDamage(25);
                                }
                            }
                        }
                        if (isPhaseDone(3)) {
                            World.remove(projectile);
                            state = 0;
                            velX = 0;
                            setAnimation(0, 1);
                            resetCounter(1);
                            break;
                        }
                        break;
                    }
                    default:
                        return;
                }
                break;
            // Type 3 works in horizontal bands: beyond 13000 it chases, under 6000 it shoots or
            // backs off, between them it stands and shoots, and a summon in state 7 can start at
            // any range.
            case 3:
                frameCounter++;
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        // steer gets 6 while standing and 0 while moving.
                        if (velX == 0) {
                            steer(6, 1, true);
                        } else {
                            steer(0, 1, true);
                        }
                        // A summon needs a randomInt(1000) roll under 20 and frameCounter above
                        // 90.
                        if (GameCanvas.randomInt(1000) < 20 && frameCounter > 90) {
                            state = 7;
                            subState = 0;
                            frameCounter = 0;
                            resetCounter(1);
                            setAnimation(4, 1);
                        }
                        moveSpeed = 600;
                        if (distX > 13000) {
                            if (decideAction(10) != 1) {
                                break;
                            }
                            break;
                        } else if (distX < 6000) {
                            // The shot chance grows with subState: randomInt(800) must come out
                            // under it.
                            if (GameCanvas.randomInt(800) < subState) {
                                aimAtPlayer();
                                state = 3;
                                playSound(1);
                                setAnimation(2, 1);
                                subState = 0;
                                break;
                            }
                            moveSpeed = 400;
                            // A blocked retreat (result 1) summons on 100 of 1000 rolls; aimAway
                            // then turns it from the player either way.
                            if (decideAction(11) == 1 && GameCanvas.randomInt(1000) < 100) {
                                state = 7;
                                subState = 0;
                                frameCounter = 0;
                                aimAtPlayer();
                                resetCounter(1);
                                setAnimation(4, 1);
                            }
                            aimAway();
                            break;
                        } else {
                            turnChance = 500;
                            moveSpeed = 800;
                            // turnChance 500 makes mode 6 fire when randomInt(500) is under
                            // subState.
                            switch (decideAction(6)) {
                                case 1: {
                                    aimAtPlayer();
                                    state = 3;
                                    playSound(1);
                                    setAnimation(2, 1);
                                    subState = 0;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    case 3: {
                        velX = 0;
                        if (subState == 1) {
                            Bullet.spawn(posX + facing * 1500, posY - 2000, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 0;
                            resetCounter(1);
                            // After a type 3 or type 4 shot the idle animation is slot 6, not 0.
                            setAnimation(6, 1);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        velX = 0;
                        velY = 0;
                        // At subState 25 the summon sound and animation 7 start; the minions come
                        // only once flag 131072 is set.
                        if (subState == 25) {
                            playSound(1);
                            setAnimation(7, 1);
                        }
                        if (checkFlag(131072)) {
                            // Minions spawn only while World.enemyCount is under 25. Each is a
                            // random type from minionType, placed 3000 to one side and 2000
                            // higher. It starts at half its normal health, so a type 9 goes from
                            // 80 to 40.
                            if (World.enemyCount < 25) {
                                Enemy right;
                                if (!World.tryAdd(right = new Enemy(posX + 3000, posY - 2000, minionType(GameCanvas.randomInt(5))))) {
                                    World.remove(right);
                                } else {
                                    right.health /= 2;
                                }
                                Enemy left;
                                if (!World.tryAdd(left = new Enemy(posX - 3000, posY - 2000, minionType(GameCanvas.randomInt(5))))) {
                                    World.remove(left);
                                } else {
                                    left.health /= 2;
                                }
                            }
                            // After summoning it moves 20000 past the player if the limits allow,
                            // then starts over in state 0.
                            respawnNearPlayer();
                            frameCounter = 0;
                            state = 0;
                            resetCounter(1);
                            setAnimation(0, 1);
                            break;
                        }
                        break;
                    }
                    default:
                        return;
                }
                break;
            case 4:
                // Type 4 advances both shared counters and alternates aiMode 5 with the ranged
                // branch on frameCounter at 100.
                frameCounter++;
                shotCounter++;
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        if (velX == 0) {
                            steer(6, 1, true);
                        } else {
                            steer(0, 1, true);
                        }
                        if (aiMode == 5) {
                            moveSpeed = 600;
                            attackRange = 1500;
                            turnChance = 100;
                            // Unlike type 2, result 2 always starts the melee swing.
                            switch (decideAction(5)) {
                                case 1: {
                                    state = 3;
                                    setAnimation(2, 1);
                                    playSound(1);
                                    subState = 0;
                                    break;
                                }
                                case 2: {
                                    state = 2;
                                    setAnimation(1, 1);
                                    playSound(1);
                                    subState = 0;
                                    break;
                                }
                            }
                            if (frameCounter > 100) {
                                frameCounter = 0;
                                aiMode = 13;
                                break;
                            }
                            break;
                        } else {
                            moveSpeed = 600;
                            // In the ranged branch a randomInt(1000) roll under 5 makes it jump,
                            // with randomBoolean choosing away from or toward the player.
                            if (GameCanvas.randomInt(1000) < 5) {
                                if (GameCanvas.randomBoolean()) {
                                    state = 5;
                                    setAnimation(0, 1);
                                    resetCounter(1);
                                    subState = 0;
                                    aimAway();
                                    velY = -1200;
                                    if (facing > 0) {
                                        velX = 800;
                                        break;
                                    }
                                    velX = -800;
                                    break;
                                } else {
                                    state = 5;
                                    setAnimation(0, 1);
                                    resetCounter(1);
                                    subState = 0;
                                    aimAtPlayer();
                                    velY = -1200;
                                    if (facing > 0) {
                                        velX = 800;
                                        break;
                                    }
                                    velX = -800;
                                    break;
                                }
                            } else {
                                // State 8 needs a randomInt(1000) roll under 20 and shotCounter
                                // above 50; it holds still until flag 131072 and then moves via
                                // respawnNearPlayer.
                                if (GameCanvas.randomInt(1000) < 20 && shotCounter > 50) {
                                    setAnimation(7, 1);
                                    playSound(1);
                                    state = 8;
                                    subState = 0;
                                    shotCounter = 0;
                                    break;
                                }
                                moveSpeed = 400;
                                // Bands as for type 3, but the near band fires the upward state 9
                                // shot on a randomInt(1300) roll under 10, and a blocked retreat
                                // enters state 8.
                                if (distX > 13000) {
                                    if (decideAction(10) != 1) {
                                        break;
                                    }
                                    break;
                                } else if (distX < 6000) {
                                    if (GameCanvas.randomInt(1300) < 10) {
                                        setAnimation(4, 1);
                                        playSound(1);
                                        state = 9;
                                        subState = 0;
                                    }
                                    if (decideAction(11) == 1 && GameCanvas.randomInt(1000) < 100) {
                                        setAnimation(7, 1);
                                        playSound(1);
                                        state = 8;
                                        subState = 0;
                                        frameCounter = 0;
                                    }
                                    aimAway();
                                    break;
                                } else {
                                    turnChance = 100;
                                    switch (decideAction(6)) {
                                        case 1: {
                                            state = 9;
                                            setAnimation(4, 1);
                                            playSound(1);
                                            subState = 0;
                                            break;
                                        }
                                    }
                                    // Only the middle band returns to aiMode 5; decideAction(10)
                                    // and (11) leave aiMode at 10 or 11, which still takes this
                                    // else branch.
                                    if (frameCounter > 100) {
                                        frameCounter = 0;
                                        aiMode = 5;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Same melee swing as type 2, including the 20-damage parts test.
                    case 2: {
                        velX = 0;
                        if (subState == 1) {
                            playSound(1);
                            setAnimation(1, 1);
                            projectile = World.spawnActor(this, 34);
                            projectile.setBounds(800, 2000);
                            projectile.setPosition(posX, posY - 1600);
                            break;
                        }
                        if (projectile != null && projectile.owner == this) {
                            switch (subState) {
                                case 2: {
                                    projectile.setPosition(posX + facing * 600, posY - 1600);
                                    break;
                                }
                                case 3: {
                                    projectile.setPosition(posX + facing * 1200, posY - 1600);
                                    break;
                                }
                                case 4: {
                                    projectile.setPosition(posX + facing * 1800, posY - 1600);
                                    break;
                                }
                                case 5: {
                                    projectile.setPosition(posX + facing * 2400, posY - 1600);
                                    break;
                                }
                            }
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    PlayerUnit.instance.takeDamage(20);
                                    World.remove(projectile);
                                }
                            }
                        }
                        if (checkFlag(131072)) {
                            World.remove(projectile);
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        velX = 0;
                        // Same forward shot as type 2, ending on animation 6.
                        if (subState == 1) {
                            Bullet.spawn(posX + facing * 1500, posY - 2000, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 0;
                            resetCounter(1);
                            setAnimation(6, 1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Same jump bounce as type 2's state 5.
                        moveStep();
                        if (velX < 0) {
                            if (isPhaseDone(1)) {
                                velX = 1000;
                                velY = -1200;
                            }
                        } else if (isPhaseDone(2)) {
                            velX = -1000;
                            velY = -1200;
                        }
                        if (isPhaseDone(3)) {
                            state = 0;
                            velX = 0;
                            setAnimation(0, 1);
                            resetCounter(1);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        velX = 0;
                        velY = 0;
                        if (checkFlag(131072)) {
                            setAnimation(6, 1);
                            resetCounter(1);
                            respawnNearPlayer();
                            shotCounter = 0;
                            state = 0;
                            break;
                        } else {
                            break;
                        }
                    }
                    case 9: {
                        velX = 0;
                        if (subState == 3) {
                            // The upward shot leaves at subState 3 from 3000 above posY with
                            // direction (facing * 500, -3000) instead of toward the player.
                            Bullet.spawn(posX, posY - 3000, facing * 500, -3000, 800, (short) 200, (short) 200, false, spriteType, (byte) 39);
                        }
                        if (checkFlag(131072)) {
                            setAnimation(6, 1);
                            resetCounter(1);
                            state = 1;
                            break;
                        }
                        break;
                    }
                    default:
                        return;
                }
                break;
            // Type 5 does nothing in states 0 and 1, since its aiMode switch has only a default
            // that returns; its other states run only when state already holds their value, as
            // this branch never moves it out of 0 or 1.
            case 5:
                frameCounter++;
                shotCounter++;
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        switch (aiMode) {
                            default:
                                return;
                        }
                    }
                    case 2: {
                        velX = 0;
                        // A 600 by 600 hitbox is spawned 2000 ahead at subState 3 and removed at
                        // subState 10; a touch takes 1 directly off the player's health instead of
                        // calling takeDamage.
                        if (subState == 3) {
                            projectile = World.spawnActor(this, 34);
                            projectile.setPosition(posX + facing * 2000, posY);
                            projectile.setBounds(600, 600);
                        }
                        if (subState == 10) {
                            World.remove(projectile);
                            state = 1;
                        }
                        if (projectile != null && projectile.owner == this) {
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    --PlayerUnit.instance.health;
                                    World.remove(projectile);
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case 3: {
                        velX = 0;
                        if (subState == 3) {
                            // The shot leaves 1200 ahead at posY height, aimed at the player;
                            // subState 10 returns to state 1.
                            Bullet.spawn(posX + facing * 1200, posY, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (subState == 10) {
                            state = 1;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        // Same bounce as type 2's state 5, but without moveStep.
                        if (velX < 0) {
                            if (isPhaseDone(1)) {
                                velX = 1000;
                                velY = -1200;
                            }
                        } else if (isPhaseDone(2)) {
                            velX = -1000;
                            velY = -1200;
                        }
                        if (isPhaseDone(3)) {
                            state = 0;
                            velX = 0;
                            return;
                        }
                        break;
                    }
                    case 7: {
                        velX = 0;
                        velY = 0;
                        // Once subState passes 40 it adds two type 12 enemies 3000 to each side at
                        // posY minus 2000, with no enemyCount limit and at full health, then moves
                        // past the player.
                        if (subState > 40) {
                            Enemy right;
                            if (!World.tryAdd(right = new Enemy(posX + 3000, posY - 2000, 12))) {
                                World.remove(right);
                            }
                            Enemy left;
                            if (!World.tryAdd(left = new Enemy(posX - 3000, posY - 2000, 12))) {
                                World.remove(left);
                            }
                            respawnNearPlayer();
                            frameCounter = 0;
                            state = 0;
                            return;
                        }
                        break;
                    }
                    case 8: {
                        velX = 0;
                        velY = 0;
                        if (subState > 40) {
                            respawnNearPlayer();
                            shotCounter = 0;
                            state = 0;
                            return;
                        }
                        break;
                    }
                    case 9: {
                        velX = 0;
                        if (subState == 3) {
                            // Upward shot from 1200 ahead at posY height, with 600 where type 4
                            // passes 800.
                            Bullet.spawn(posX + facing * 1200, posY, facing * 500, -3000, 600, (short) 200, (short) 200, false, spriteType, (byte) 39);
                        }
                        if (subState == 10) {
                            state = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            case 6:
                // Type 6 acts only in state 1: sound and animation at subState 1, then on flag
                // 131072 it clears flags 512 and 16 and moves to state 2, where nothing more
                // happens.
                if (state == 1) {
                    if (subState == 1) {
                        playSound(1);
                        setAnimation(1, 1);
                    }
                    if (checkFlag(131072)) {
                        clearFlags(512);
                        clearFlags(16);
                        state = 2;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                velX = 0;
                // At subState 16 type 7 drops flag 16384 and takes maxHealth 100 in place of the
                // 1000 set at construction.
                if (subState == 16) {
                    clearFlags(16384);
                    maxHealth = 100;
                }
                // health moves from 0 to 1 here, so this subState reset happens only while health
                // is still 0.
                if (probeTile(3) == 1 && health == 0) {
                    subState = 0;
                    health = 1;
                    return;
                }
                return;
            case 8:
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        // Type 8 fights within 11000 across and 4000 vertical: result 2 starts the
                        // melee swing on 40 of 100 rolls, and other results change nothing, as
                        // type 8 has no state 3 branch.
                        if (distX < 11000 && distY < 4000) {
                            moveSpeed = 300;
                            attackRange = 1500;
                            turnChance = 40;
                            switch (decideAction(5)) {
                                case 2: {
                                    if (GameCanvas.randomInt(100) < 40) {
                                        state = 2;
                                        subState = 0;
                                        break;
                                    }
                                    break;
                                }
                            }
                            break;
                        } else {
                            // Outside that range it walks back and forth with mode 1 at 225.
                            moveSpeed = 225;
                            decideAction(1);
                            break;
                        }
                    }
                    // Same melee swing as type 2.
                    case 2: {
                        velX = 0;
                        if (subState == 1) {
                            playSound(1);
                            setAnimation(1, 1);
                            projectile = World.spawnActor(this, 34);
                            projectile.setBounds(800, 2000);
                            projectile.setPosition(posX, posY - 1600);
                            break;
                        }
                        if (projectile != null && projectile.owner == this) {
                            switch (subState) {
                                case 2: {
                                    projectile.setPosition(posX + facing * 600, posY - 1600);
                                    break;
                                }
                                case 3: {
                                    projectile.setPosition(posX + facing * 1200, posY - 1600);
                                    break;
                                }
                                case 4: {
                                    projectile.setPosition(posX + facing * 1800, posY - 1600);
                                    break;
                                }
                                case 5: {
                                    projectile.setPosition(posX + facing * 2400, posY - 1600);
                                    break;
                                }
                            }
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    PlayerUnit.instance.takeDamage(20);
                                    World.remove(projectile);
                                }
                            }
                        }
                        if (checkFlag(131072)) {
                            World.remove(projectile);
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
                break;
            case 9:
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        // steer gets 2 while standing and 0 while moving.
                        if (velX == 0) {
                            steer(2, 1, true);
                        } else {
                            steer(0, 1, true);
                        }
                        // Within 13000 across and 4000 vertical: beyond 10000 it closes in and
                        // shoots only when blocked and randomInt(1000) is under subState; under
                        // 6500 it backs off at 112 and shoots when randomInt(1700) is under
                        // subState; between them it stands and fires with turnChance 800.
                        if (distX < 13000 && distY < 4000) {
                            moveSpeed = 225;
                            if (distX > 10000) {
                                if (decideAction(10) == 1 && GameCanvas.randomInt(1000) < subState) {
                                    state = 3;
                                    subState = 0;
                                    playSound(1);
                                    setAnimation(1, 1);
                                    break;
                                }
                                break;
                            } else if (distX < 6500) {
                                moveSpeed = 112;
                                decideAction(11);
                                if (GameCanvas.randomInt(1700) < subState) {
                                    state = 3;
                                    subState = 0;
                                    playSound(1);
                                    setAnimation(1, 1);
                                    break;
                                }
                                break;
                            } else {
                                turnChance = 800;
                                switch (decideAction(6)) {
                                    case 1: {
                                        state = 3;
                                        subState = 0;
                                        playSound(1);
                                        setAnimation(1, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                        } else {
                            // Outside those bands it patrols with mode 1 at 150.
                            moveSpeed = 150;
                            decideAction(1);
                            break;
                        }
                    }
                    case 3: {
                        velX = 0;
                        if (subState == 1) {
                            // Type 9's shot leaves 1100 above posY and passes 100 for both size
                            // arguments instead of 200.
                            Bullet.spawn(posX + facing * 1200, posY - 1100, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 100, (short) 100, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
                break;
            case 10:
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        if (distX < 11000 && distY < 4000) {
                            moveSpeed = 300;
                            attackRange = 1500;
                            turnChance = 500;
                            switch (decideAction(5)) {
                                case 1: {
                                    // Result 1 needs a second roll, randomInt(50) under subState;
                                    // result 2 starts a melee swing on 40 of 100 rolls; result 3,
                                    // blocked, fires when randomInt(100) is under subState.
                                    if (GameCanvas.randomInt(50) < subState) {
                                        state = 3;
                                        playSound(1);
                                        setAnimation(2, 1);
                                        subState = 0;
                                        return;
                                    }
                                    return;
                                }
                                case 2: {
                                    if (GameCanvas.randomInt(100) < 40) {
                                        state = 2;
                                        subState = 0;
                                        return;
                                    }
                                    return;
                                }
                                case 3: {
                                    if (GameCanvas.randomInt(100) < subState) {
                                        state = 3;
                                        playSound(1);
                                        setAnimation(2, 1);
                                        subState = 0;
                                        return;
                                    }
                                    return;
                                }
                                default:
                                    return;
                            }
                        } else {
                            moveSpeed = 225;
                            decideAction(1);
                            return;
                        }
                    }
                    // Same melee swing as type 2.
                    case 2: {
                        velX = 0;
                        if (subState == 1) {
                            playSound(1);
                            setAnimation(1, 1);
                            projectile = World.spawnActor(this, 34);
                            projectile.setBounds(800, 2000);
                            projectile.setPosition(posX, posY - 1600);
                            break;
                        }
                        if (projectile != null && projectile.owner == this) {
                            switch (subState) {
                                case 2: {
                                    projectile.setPosition(posX + facing * 600, posY - 1600);
                                    break;
                                }
                                case 3: {
                                    projectile.setPosition(posX + facing * 1200, posY - 1600);
                                    break;
                                }
                                case 4: {
                                    projectile.setPosition(posX + facing * 1800, posY - 1600);
                                    break;
                                }
                                case 5: {
                                    projectile.setPosition(posX + facing * 2400, posY - 1600);
                                    break;
                                }
                            }
                            for (int idx = 0; idx != projectile.partCount; ++idx) {
                                if (projectile.parts[idx].spriteType == 1) {
                                    PlayerUnit.instance.takeDamage(20);
                                    World.remove(projectile);
                                }
                            }
                        }
                        if (checkFlag(131072)) {
                            World.remove(projectile);
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            return;
                        }
                        return;
                    }
                    case 3: {
                        velX = 0;
                        if (subState == 1) {
                            // Type 10's shot leaves 900 above posY.
                            Bullet.spawn(posX + facing * 1200, posY - 900, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 1;
                            resetCounter(1);
                            setAnimation(0, 1);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 11:
                switch (state) {
                    case 0:
                        // fall through
                    case 1: {
                        // Within 3500 across and 6000 vertical it flees with mode 9 and fires when
                        // randomInt(1200) is under subState; within 10000 it wanders with mode 7
                        // and fires when that returns 1; within 13000 and 8000 it pursues with
                        // mode 8; beyond that it patrols a 3000 band around spawnY with mode 3.
                        if (distX < 3500 && distY < 6000) {
                            moveSpeed = 255;
                            decideAction(9);
                            if (GameCanvas.randomInt(1200) < subState) {
                                subState = 0;
                                state = 3;
                                setAnimation(1, 1);
                                playSound(1);
                                break;
                            }
                            break;
                        } else {
                            // moveToward(85) is applied whenever the previous call left aiMode at
                            // 8 or 9, before the new mode is chosen.
                            if (aiMode == 9 || aiMode == 8) {
                                moveToward(85);
                            }
                            if (distX < 10000 && distY < 6000) {
                                moveSpeed = 170;
                                turnChance = 700;
                                if (decideAction(7) == 1) {
                                    setAnimation(1, 1);
                                    playSound(1);
                                    subState = 0;
                                    state = 3;
                                    break;
                                }
                                break;
                            } else {
                                if (distX < 13000 && distY < 8000) {
                                    moveSpeed = 255;
                                    decideAction(8);
                                    break;
                                }
                                moveSpeed = 170;
                                patrolRange = 3000;
                                turnChance = 15;
                                flipChance = 10;
                                decideAction(3);
                                break;
                            }
                        }
                    }
                    case 3: {
                        if (subState == 1) {
                            // The shot leaves at posY height; unlike the other shooting states
                            // this one leaves velX as it is.
                            Bullet.spawn(posX + facing * 1200, posY, PlayerUnit.instance.posX - posX, PlayerUnit.instance.posY - posY, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            setAnimation(3, 1);
                            resetCounter(1);
                            state = 0;
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
                break;
            case 12:
                // Type 12 spawns two random minions 3000 to each side when timer passes 53, that
                // is on the 54th call in a row with the player within 6000 across and 5000
                // vertical, provided World.enemyCount is under 25; they keep full health.
                if (distX < 6000 && distY < 5000) {
                    ++timer;
                    if (timer > 53) {
                        timer = 0;
                        if (World.enemyCount < 25) {
                            Actor right;
                            if (!World.tryAdd(right = new Enemy(posX + 3000, posY, minionType(GameCanvas.randomInt(5))))) {
                                World.remove(right);
                            } else {
                                // Effect 3 appears at each minion World.tryAdd accepts.
                                GameCanvas.addEffect(3, right.posX, right.posY, 1);
                            }
                            Actor left;
                            if (!World.tryAdd(left = new Enemy(posX - 3000, posY, minionType(GameCanvas.randomInt(5))))) {
                                World.remove(left);
                            } else {
                                GameCanvas.addEffect(3, left.posX, left.posY, 1);
                            }
                        }
                    }
                } else {
                    timer = 0;
                }
                // With subState under 100, as after onCollide zeroes it, it flees with mode 9 near
                // the player; just after fleeing it switches to mode 3 facing its last direction
                // of travel; otherwise it patrols a 3000 band.
                if (subState < 100) {
                    if (distX < 8000 && distY < 4000) {
                        decideAction(9);
                        moveSpeed = 340;
                        return;
                    } else if (aiMode == 9) {
                        // facing follows the sign of velX; a velX of 0 gives -1.
                        aiMode = 3;
                        if (velX > 0) {
                            facing = 1;
                        } else {
                            facing = -1;
                        }
                        moveSpeed = 56;
                        return;
                    } else {
                        patrolRange = 3000;
                        decideAction(3);
                        return;
                    }
                } else if (distX < 11000 && distY < 8000 && distX > 5000) {
                    decideAction(8);
                    moveSpeed = 255;
                    return;
                } else {
                    if (aiMode == 8) {
                        aiMode = 3;
                        if (velX > 0) {
                            facing = 1;
                        } else {
                            facing = -1;
                        }
                        velX = 0;
                    }
                    // Patrol in mode 3 with turnChance 15 and flipChance 10, moving sideways at
                    // 3/2 of 56, which is 84.
                    moveSpeed = 56;
                    turnChance = 15;
                    flipChance = 10;
                    decideAction(3);
                    return;
                }
            case 13:
                // Type 13 charges with mode 12 at 600 while the player is within 12000 across and
                // 4000 vertical, or while subState is under 32, which onCollide sets back to 0 on
                // each hit.
                if ((distX < 12000 && distY < 4000) || subState < 32) {
                    // Coming from patrol it first turns toward the player; a player at equal x
                    // gives facing 1.
                    if (aiMode == 1) {
                        resetCounter(1);
                        if (posX - PlayerUnit.instance.posX > 0) {
                            facing = -1;
                        } else {
                            facing = 1;
                        }
                    }
                    moveSpeed = 600;
                    decideAction(12);
                    return;
                }
                // Coming out of a charge resets the animation before patrolling with mode 1 at
                // 150.
                if (aiMode == 12) {
                    setAnimation(0, 1);
                    resetCounter(1);
                }
                moveSpeed = 150;
                decideAction(1);
                return;
            case 14:
                switch (state) {
                    case 0: {
                        // Vertical distance is taken from posY minus 1100, the height the shot
                        // leaves from; it fires only when that gap is under the player's
                        // heightOffset, the player is within 11000 across and randomInt(600) is
                        // under subState.
                        int distYAbove = World.distance(PlayerUnit.instance.posY, posY - 1100);
                        aimAtPlayer();
                        if (distX < 11000 && distYAbove - PlayerUnit.instance.heightOffset < 0 && GameCanvas.randomInt(600) < subState) {
                            state = 3;
                            subState = 0;
                            setAnimation(6, 1);
                            playSound(1);
                            return;
                        }
                        return;
                    }
                    case 3: {
                        if (subState == 1) {
                            // The shot's vertical direction is 0, so it travels level toward the
                            // player's side.
                            Bullet.spawn(posX + facing * 1200, posY - 1100, PlayerUnit.instance.posX - posX, 0, 500, (short) 200, (short) 200, false, spriteType, (byte) 35);
                        }
                        if (checkFlag(131072)) {
                            state = 0;
                            resetCounter(1);
                            setAnimation(7, 1);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sets aiMode to mode first, so updateAi sees the last mode used on its next call, then sets
     * velX, velY or facing from the static tuning fields and returns a code: 0 for nothing to
     * report, 1 for an attack chance or a blocked path, 2 for in reach and 3 for blocked in mode
     * 5, and 1 to 4 for mode 13's choices; unknown modes return 0.
     */
    private int decideAction(int mode) {
        aiMode = mode;
        switch (mode) {
            // Mode 1 walks along facing while canMove allows; when blocked it flips facing, and
            // the second check can then move it the other way in the same call. If both sides are
            // blocked, velX keeps its previous value.
            case 1: {
                if (facing == 1) {
                    if (canMove(1)) {
                        velX = (short) moveSpeed;
                    } else {
                        facing = -1;
                    }
                }
                if (facing == -1) {
                    if (canMove(2)) {
                        velX = (short) (-moveSpeed);
                    } else {
                        facing = 1;
                    }
                }
                return 0;
            }
            case 3: {
                // Mode 3 holds posY between spawnY - patrolRange and spawnY + patrolRange: below
                // the lower bound, or when checkBlocked(3) is false, it sets a positive velY; past
                // the upper bound, or when checkBlocked(4) is false, a negative one. Example:
                // spawnY 20000 with patrolRange 3000 gives 17000 to 23000.
                if (checkBlocked(3) && posY >= spawnY - patrolRange) {
                    if (checkBlocked(4) && posY <= spawnY + patrolRange) {
                        // Inside the band a randomInt(1000) roll under turnChance picks a new
                        // random vertical speed and one under flipChance reverses facing; sideways
                        // speed is 3/2 of moveSpeed, so 170 becomes 255.
                        if (GameCanvas.randomInt(1000) < turnChance) {
                            if (GameCanvas.randomBoolean()) {
                                velY = (short) GameCanvas.randomInt(moveSpeed);
                            } else {
                                velY = (short) (-GameCanvas.randomInt(moveSpeed));
                            }
                        }
                        if (GameCanvas.randomInt(1000) < flipChance) {
                            facing *= -1;
                        }
                        if (facing == 1) {
                            if (checkBlocked(1)) {
                                velX = (short) (moveSpeed * 3 / 2);
                            } else {
                                facing = -1;
                            }
                        }
                        if (facing == -1) {
                            if (checkBlocked(2)) {
                                velX = (short) (-moveSpeed * 3 / 2);
                            } else {
                                facing = 1;
                            }
                        }
                        return 0;
                    }
                    velY = (short) (-GameCanvas.randomInt(moveSpeed));
                    return 0;
                } else {
                    velY = (short) GameCanvas.randomInt(moveSpeed);
                    return 0;
                }
            }
            // Mode 5 faces the player and stops with result 2 when in reach; otherwise it walks
            // along facing, returns 3 when canMove refuses, and else returns 1 when
            // randomInt(turnChance) is under subState, which with turnChance 400 and subState 40
            // means 40 of 400 values.
            case 5: {
                aimAtPlayer();
                // In reach means relativeX under reach + attackRange, and distanceY under the sum
                // of both heightOffsets. Example: reach 1000 with attackRange 1500 gives 2500.
                if (relativeX < reach + attackRange && distanceY < PlayerUnit.instance.heightOffset + heightOffset) {
                    velX = 0;
                    return 2;
                } else {
                    if (facing == 1) {
                        if (canMove(1)) {
                            velX = (short) moveSpeed;
                        } else {
                            velX = 0;
                            return 3;
                        }
                    }
                    if (facing == -1) {
                        if (canMove(2)) {
                            velX = (short) (-moveSpeed);
                        } else {
                            velX = 0;
                            return 3;
                        }
                    }
                    if (GameCanvas.randomInt(turnChance) < subState) {
                        return 1;
                    }
                    return 0;
                }
            }
            // Mode 6 stops, faces the player and returns 1 on the same subState roll.
            case 6: {
                aimAtPlayer();
                velX = 0;
                if (GameCanvas.randomInt(turnChance) < subState) {
                    return 1;
                }
                return 0;
            }
            case 7: {
                aimAtPlayer();
                // Mode 7 changes velX when randomInt(1000) is under 14, split 35 positive, 35
                // negative and 30 zero out of 100, and changes velY the same way split 24, 46 and
                // 30.
                if (GameCanvas.randomInt(1000) < 14) {
                    int roll;
                    if ((roll = GameCanvas.randomInt(100)) < 35) {
                        velX = (short) GameCanvas.randomInt(moveSpeed);
                    } else if (roll < 70) {
                        velX = (short) (-GameCanvas.randomInt(moveSpeed));
                    } else {
                        velX = 0;
                    }
                }
                if (GameCanvas.randomInt(1000) < 14) {
                    int roll;
                    if ((roll = GameCanvas.randomInt(100)) < 24) {
                        velY = (short) GameCanvas.randomInt(moveSpeed);
                    } else if (roll < 70) {
                        velY = (short) (-GameCanvas.randomInt(moveSpeed));
                    } else {
                        velY = 0;
                    }
                }
                // The checkBlocked tests then override the random choice in order, so a later one
                // wins: with checkBlocked(3) and (4) both false, velY ends negative. Vertical
                // pushes use 3/2 of moveSpeed as their bound.
                if (!checkBlocked(3)) {
                    velY = (short) GameCanvas.randomInt(moveSpeed * 3 / 2);
                }
                if (!checkBlocked(4)) {
                    velY = (short) (-GameCanvas.randomInt(moveSpeed * 3 / 2));
                }
                if (!checkBlocked(2)) {
                    velX = (short) GameCanvas.randomInt(moveSpeed);
                }
                if (!checkBlocked(1)) {
                    velX = (short) (-GameCanvas.randomInt(moveSpeed));
                }
                if (GameCanvas.randomInt(turnChance) < subState) {
                    return 1;
                }
                return 0;
            }
            case 8: {
                aimAtPlayer();
                // Mode 8 heads for the player: the raw offset to the player goes into velX and
                // velY, cast to short, and moveToward(moveSpeed) is applied to it.
                velX = (short) (PlayerUnit.instance.posX - posX);
                velY = (short) (PlayerUnit.instance.posY - posY);
                moveToward(moveSpeed);
                if (velX < 0) {
                    // If the tile probed on the side it moves toward is 3, 7, 8, 9, 10, 13 or 14,
                    // horizontal speed is dropped and velY becomes -moveSpeed instead.
                    int tL = probeTile(2);
                    if (tL != 3 && tL != 7 && tL != 8 && tL != 9 && tL != 10 && tL != 13 && tL != 14 && tL != 13) {
                        return 0;
                    }
                    velX = 0;
                    velY = (short) (-moveSpeed);
                    moveToward(moveSpeed);
                    return 0;
                } else {
                    int tR = probeTile(1);
                    if (tR != 3 && tR != 7 && tR != 8 && tR != 9 && tR != 10 && tR != 13 && tR != 14 && tR != 13) {
                        return 0;
                    }
                    velX = 0;
                    velY = (short) (-moveSpeed);
                    moveToward(moveSpeed);
                    return 0;
                }
            }
            case 9: {
                aimAtPlayer();
                // Mode 9 mirrors mode 8: velX points away from the player and velY is 800 minus a
                // randomInt(1600) roll, followed by the same tile rule.
                velX = (short) (posX - PlayerUnit.instance.posX);
                velY = (short) (800 - GameCanvas.randomInt(1600));
                moveToward(moveSpeed);
                if (velX < 0) {
                    int tL = probeTile(2);
                    if (tL != 3 && tL != 7 && tL != 8 && tL != 9 && tL != 10 && tL != 13 && tL != 14 && tL != 13) {
                        return 0;
                    }
                    velX = 0;
                    velY = (short) (-moveSpeed);
                    moveToward(moveSpeed);
                    return 0;
                } else {
                    int tR = probeTile(1);
                    if (tR != 3 && tR != 7 && tR != 8 && tR != 9 && tR != 10 && tR != 13 && tR != 14 && tR != 13) {
                        return 0;
                    }
                    velX = 0;
                    velY = (short) (-moveSpeed);
                    moveToward(moveSpeed);
                    return 0;
                }
            }
            case 10: {
                // Mode 10 moves toward the player along x, stopping and returning 1 when canMove
                // refuses that side; a player at equal x sends it left.
                aimAtPlayer();
                if (posX - PlayerUnit.instance.posX < 0) {
                    velX = (short) moveSpeed;
                } else {
                    velX = (short) (-moveSpeed);
                }
                if (velX < 0) {
                    if (!canMove(2)) {
                        velX = 0;
                        return 1;
                    }
                } else if (!canMove(1)) {
                    velX = 0;
                    return 1;
                }
                return 0;
            }
            case 11: {
                // Mode 11 moves away from the player and returns 1 when checkBlocked is false on
                // that side; at equal x it goes right.
                aimAtPlayer();
                if (posX - PlayerUnit.instance.posX < 0) {
                    velX = (short) (-moveSpeed);
                } else {
                    velX = (short) moveSpeed;
                }
                if (velX < 0) {
                    if (!checkBlocked(2)) {
                        velX = 0;
                        return 1;
                    }
                } else if (!checkBlocked(1)) {
                    velX = 0;
                    return 1;
                }
                return 0;
            }
            case 12: {
                // Mode 12 keeps charging along facing while checkBlocked allows and turns only
                // once isPhaseDone(3) is true, keeping its last velX until then.
                if (facing == 1) {
                    if (checkBlocked(1)) {
                        velX = (short) moveSpeed;
                    } else if (isPhaseDone(3)) {
                        facing = -1;
                    }
                }
                if (facing == -1) {
                    if (checkBlocked(2)) {
                        velX = (short) (-moveSpeed);
                    } else if (isPhaseDone(3)) {
                        facing = 1;
                    }
                }
                return 0;
            }
            case 13: {
                // Mode 13 measures the horizontal distance itself: under 5000 it returns 4; under
                // 10000 a randomInt(100) roll below 55 returns 3, below 77 returns 2, else 1;
                // farther away it chases with mode 10, which leaves aiMode at 10, and returns 0.
                int distX;
                if ((distX = World.distance(PlayerUnit.instance.posX, posX)) < 10000) {
                    if (distX < 5000) {
                        return 4;
                    }
                    int roll;
                    if ((roll = GameCanvas.randomInt(100)) < 55) {
                        return 3;
                    }
                    if (roll < 77) {
                        return 2;
                    }
                    return 1;
                } else {
                    decideAction(10);
                    return 0;
                }
            }
            default: {
                return 0;
            }
        }
    }

    public final void draw() {
        // Each coordinate is divided by 100 separately and heightOffset / 100 is added to y: posX
        // 12345 with cameraX 10000 gives 123 - 100 = 23.
        animation.drawFrame(posX / 100 - GameCanvas.cameraX / 100, posY / 100 - GameCanvas.cameraY / 100 + heightOffset / 100, frameNo, facing, layer, 33);
    }

    /**
     * Type 12 resets subState when touched by a sprite of type 34, which sends it into its
     * flee-or-patrol branch; type 13 resets subState on touching a sprite of type 1, gives that
     * sprite its own velX and velY -500, sets the player's pendingFrames to 10 and deals 20
     * damage.
     */
    public final void onCollide(Collider collider, Sprite sprite) {
        switch (spriteType) {
            case 12: {
                if (sprite.spriteType == 34) {
                    subState = 0;
                    break;
                }
                break;
            }
            case 13: {
                if (sprite.spriteType == 1) {
                    subState = 0;
                    PlayerUnit.instance.pendingFrames = 10;
                    sprite.velX = velX;
                    sprite.velY = -500;
                    PlayerUnit.instance.takeDamage(20);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Moves the enemy 20000 to the far side of the player through World.moveTo, only if that point
     * plus reach stays inside the static limits. Example: player at 30000, reach 1000 and the
     * enemy to the right: 30000 - 21000 = 9000 is above 6000, so it moves to 10000, but once a
     * type 3 sets the left limit to 13000 it stays put.
     */
    private void respawnNearPlayer() {
        if (posX < PlayerUnit.instance.posX) {
            if (PlayerUnit.instance.posX + (20000 + reach) < worldRightLimit) {
                World.moveTo(this, 1, PlayerUnit.instance.posX + 20000, posY);
            }
        } else if (PlayerUnit.instance.posX - (20000 + reach) > worldLeftLimit) {
            World.moveTo(this, 1, PlayerUnit.instance.posX - 20000, posY);
        }
    }

    /**
     * Maps indexes 0 to 5 onto enemy types 8 to 13; any other index gives 12. The callers here
     * pass randomInt(5).
     */
    private static int minionType(int index) {
        switch (index) {
            case 0: {
                return 8;
            }
            case 1: {
                return 9;
            }
            case 2: {
                return 10;
            }
            case 3: {
                return 11;
            }
            case 4: {
                return 12;
            }
            case 5: {
                return 13;
            }
            default: {
                return 12;
            }
        }
    }

    /**
     * Lowers health by damage; at 0 or below it adds effect 1, leaves the world and, for types 2,
     * 3 and 4, drops a type 27 pickup at its position, two type 22 pickups 2000 to each side and
     * one more at posY minus 1500, of type 30, 31 or 32 by its type. A negative damage raises
     * health.
     */
    public final void takeDamage(int damage) {
        if ((health -= damage) <= 0) {
            GameCanvas.addEffect(1, posX, posY, 0);
            World.remove(this);
            switch (spriteType) {
                case 2:
                case 3:
                case 4:
                    Sprite center;
                    World.add(center = new Pickup(0, 0, 27));
                    center.setPosition(posX, posY);
                    Sprite leftPickup;
                    World.add(leftPickup = new Pickup(0, 0, 22));
                    leftPickup.setPosition(posX - 2000, posY);
                    Sprite rightPickup;
                    World.add(rightPickup = new Pickup(0, 0, 22));
                    rightPickup.setPosition(posX + 2000, posY);
                    switch (spriteType) {
                        case 2:
                            Sprite topPickup;
                            World.add(topPickup = new Pickup(0, 0, 30));
                            topPickup.setPosition(posX, posY - 1500);
                            break;
                        case 3:
                            Sprite topPickup2;
                            World.add(topPickup2 = new Pickup(0, 0, 31));
                            topPickup2.setPosition(posX, posY - 1500);
                            break;
                        case 4:
                            Sprite topPickup3;
                            World.add(topPickup3 = new Pickup(0, 0, 32));
                            topPickup3.setPosition(posX, posY - 1500);
                            break;
                    }
                    break;
            }
        }
    }
}
