/**
 * A living thing in the world: the player, an enemy, or a hitbox (type 34). (posX, posY) is the
 * body's centre, heightOffset half its height (the feet are at posY + heightOffset); the
 * half-width is reach, or offsetX when reach is 0. Building one registers it in World.
 *
 * Flags: 4 gravity, 16 touches other sprites, 512 stopped by solid tiles and walls, 4096 set by
 * every actor's constructor, 16384 inert (no gravity, no motion, not hurt by bullets), 131072 the
 * current sequence has played to its end.
 */
public class Actor extends Sprite implements Collider {
	public static int globalTick;
	/** Ladder-top entry points, indexed by an actor's slot. */
	public static int[] spawnXs = new int[16];
	public static int[] spawnYs = new int[16];
	public int state;
	/** Counts up once per update, before the state code runs. */
	public int subState;
	public int facing;
	public int health;
	public int maxHealth;
	public int reach;
	public int aiMode;
	/** Ticks the current frame has been shown. */
	public int delay;
	/** Fall acceleration in tenths of a unit per frame per frame. */
	public int gravity;
	/** How far the camera looks ahead of the player. */
	public int lookAhead;
	public int centerX;
	public int centerY;
	public int heightOffset;
	/** The current sequence of animation, and layer the frame index in it. */
	public int frameNo;
	public int layer;
	public Animation animation;
	public Actor projectile;
	public Actor target;
	public Actor owner;
	/** The sprites over this hitbox, filled by World each frame. */
	public Sprite[] parts;
	public int partCount;
	public int slot;
	private int flags;
	/** Bits 1 << side of the sides that stopped the last step: 1 left, 2 right, 3 ground. */
	private int phase;
	/** How step the frames: 1 forward, -1 by animation.direction. */
	private int animDir = 1;
	/** Plays of the current sequence left before 131072 is set; 0 once set, -1 never. */
	private int plays = 1;
	/** A setMovement sequence is playing; then the state code waits and the rest follows. */
	private boolean moving;
	private int nextState;
	private int nextAnim;
	private int nextFacing;

	public Actor() {
		flags = 4 | 16 | 512;
		gravity = 800;
		facing = 1;
		offsetX = 700;
		World.add(this);
	}

	/**
	 * One frame: subState counts up, the state code runs, then the physics and the animation step.
	 * A state change that keeps the sequence leaves it to the old state: it sets no 131072 until a
	 * new sequence or resetCounter.
	 */
	public void update() {
		++subState;
		if (!moving) {
			final int oldState = state;
			final int oldSeq = frameNo;
			if (this instanceof PlayerUnit) {
				((PlayerUnit) this).updateState ();
			}
			else if (this instanceof Enemy) {
				((Enemy) this).updateAi ();
			}
			if (state != oldState && frameNo == oldSeq) {
				plays = -1;
				clearFlags (131072);
			}
			if (this == PlayerUnit.instance) {
				// the slow zone clamps the speed her keys have just set
				World.touchPickups (this);
			}
		}
		if (spriteType != 34 && !checkFlag (16384)) {
			physics ();
		}
		animate ();
		centerX = posX;
		centerY = posY;
	}

	public void draw() {
	}

	public void onCollide(Collider collider, Sprite sprite) {
	}

	public int getOffsetX() {
		return reach > 0 ? reach : offsetX;
	}

	public final void setFlags(int n) {
		flags |= n;
	}

	public final void clearFlags(int n) {
		flags &= ~n;
	}

	public final boolean checkFlag(int n) {
		return (flags & n) == n;
	}

	/** True when the last step was stopped on that side: 1 left, 2 right, 3 ground. */
	public final boolean isPhaseDone(int side) {
		return (phase & (1 << side)) != 0;
	}

	/**
	 * Plays sequence seq from its first frame, unless it is already playing. dir 1 steps forward,
	 * dir -1 by animation.direction (the climb).
	 */
	public final void setAnimation(int seq, int dir) {
		animDir = dir;
		if (seq != frameNo) {
			frameNo = seq;
			layer = 0;
			delay = 0;
			plays = 1;
			clearFlags (131072);
		}
	}

	/** 131072 will be set once the current sequence has played n more times. */
	public final void resetCounter(int n) {
		plays = n;
		clearFlags (131072);
	}

	/** Drops a pending setMovement: the state code runs again at once. */
	public final void clearAnimQueue(int n) {
		moving = false;
	}

	/**
	 * Plays anim once, the state code waiting, then takes state nextState, sequence nextAnim and
	 * facing nextFacing.
	 */
	public final void setMovement(int anim, int nextState, int nextAnim, int nextFacing, int dir) {
		setAnimation (anim, dir);
		moving = true;
		this.nextState = nextState;
		this.nextAnim = nextAnim;
		this.nextFacing = nextFacing;
	}

	/** True when the way is free: 1 right, 2 left, 3 up, 4 down. */
	public final boolean checkBlocked(int dir) {
		return free (dir, 1);
	}

	/** True when the way is free ahead (1 right, 2 left) and there is ground to step on. */
	public final boolean canMove(int dir) {
		final int x = dir == 1 ? posX + getOffsetX () : posX - getOffsetX () - 1;
		final int feet = posY + heightOffset;
		return free (dir, 1) && !World.isFree (this, x, feet, x + 1, feet + 1);
	}

	/** The tile id beside the body: 1 right, 2 left (at mid height), 3 below the feet. */
	public final int probeTile(int dir) {
		switch (dir) {
			case 1: {
				return World.probe (posX + getOffsetX (), posY);
			}
			case 2: {
				return World.probe (posX - getOffsetX () - 1, posY);
			}
			default: {
				return World.probe (posX, posY + heightOffset);
			}
		}
	}

	/** Plays seq (the caller picks standing or walking); every caller keeps its facing. */
	public final void steer(int seq, int dir, boolean keep) {
		setAnimation (seq, dir);
	}

	/** Turns the way it moves. */
	public final void moveStep() {
		if (velX != 0) {
			facing = velX < 0 ? -1 : 1;
		}
	}

	/** Scales velX and velY to that length. */
	public final void moveToward(int speed) {
		setSpeed (speed);
	}

	public final void aimAtPlayer() {
		facing = PlayerUnit.instance.posX < posX ? -1 : 1;
	}

	public final void aimAway() {
		facing = PlayerUnit.instance.posX < posX ? 1 : -1;
	}

	public final void updateTarget() {
		target = PlayerUnit.instance;
	}

	/** The camera leads the walking player by up to 30 px, and comes back when it stands. */
	public final void handleInput() {
		if (velX != 0 && lookAhead < 3000) {
			lookAhead += 200;
		}
		else if (velX == 0 && lookAhead > 0) {
			lookAhead -= 200;
		}
	}

	public final void clearVelocity() {
		velX = 0;
		velY = 0;
	}

	/** Back to standing still in state 0, with gravity and tile collision. */
	public final void reset() {
		moving = false;
		clearVelocity ();
		setFlags (516);
		state = 0;
		setAnimation (0, 1);
	}

	/** A short tone for an action; the music track goes on. */
	public final void playSound(int id) {
		if (GameCanvas.sound != null) {
			GameCanvas.sound.playEffect (id);
		}
	}

	/** The index in parts of the first sprite of that type, or -1. */
	public final int findChild(byte type) {
		for (int i = 0; i < partCount; ++i) {
			if (parts[i].spriteType == type) {
				return i;
			}
		}
		return -1;
	}

	/** Takes entry i out of parts. */
	public final void clearSlot(int i) {
		parts[i] = parts[--partCount];
		parts[partCount] = null;
	}

	private void physics() {
		phase = 0;
		if (checkFlag (4)) {
			velY = (short)Math.min (velY + gravity / 10, 2000);
		}
		if (!checkFlag (512)) {
			move ();
			return;
		}
		if (!slide (velX, velX < 0 ? 2 : 1)) {
			phase |= velX < 0 ? 2 : 4;
		}
		if (!slide (velY, velY < 0 ? 3 : 4)) {
			if (velY > 0) {
				phase |= 8;
			}
			velY = 0;
		}
	}

	/**
	 * Moves by d (dir 1 or 2 across, 3 or 4 down the screen) as far as the way is free. False
	 * when stopped short.
	 */
	private boolean slide(int d, int dir) {
		final int n = d < 0 ? -d : d;
		int done = n;
		if (!free (dir, n)) {
			// done: the longest free way found; n: blocked
			done = 0;
			int blocked = n;
			while (blocked - done > 1) {
				final int mid = (done + blocked) / 2;
				if (free (dir, mid)) {
					done = mid;
				}
				else {
					blocked = mid;
				}
			}
		}
		if (dir < 3) {
			posX += d < 0 ? -done : done;
		}
		else {
			posY += d < 0 ? -done : done;
		}
		return done == n;
	}

	/** True when the strip of that depth beside the box is free: 1 right, 2 left, 3 up, 4 down. */
	private boolean free(int dir, int depth) {
		final int half = getOffsetX ();
		int left = posX - half;
		int right = posX + half;
		int top = posY - heightOffset;
		int bottom = posY + heightOffset;
		switch (dir) {
			case 1: {
				left = right;
				right += depth;
				break;
			}
			case 2: {
				right = left;
				left -= depth;
				break;
			}
			case 3: {
				bottom = top;
				top -= depth;
				break;
			}
			default: {
				top = bottom;
				bottom += depth;
				break;
			}
		}
		return depth == 0 || World.isFree (this, left, top, right, bottom);
	}

	/**
	 * Steps the frame when its ticks are over. At the end of the sequence it starts again, and
	 * then a setMovement takes the rest, or 131072 is set once the plays are done.
	 */
	private void animate() {
		if (animation == null || frameNo >= animation.frameTable.length) {
			return;
		}
		final int[] frames = animation.frameTable[frameNo];
		final int count = frames.length / 2;
		final int step = animDir == -1 ? animation.direction : 1;
		if (layer >= count) {
			layer = 0;
		}
		if (step == 0 || ++delay < frames[layer * 2 + 1]) {
			return;
		}
		delay = 0;
		layer += step;
		if (layer >= 0 && layer < count) {
			return;
		}
		layer = step > 0 ? 0 : count - 1;
		if (moving) {
			moving = false;
			state = nextState;
			facing = nextFacing;
			setAnimation (nextAnim, 1);
		}
		else if (plays > 0 && --plays == 0) {
			setFlags (131072);
		}
	}
}
