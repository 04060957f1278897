import javax.microedition.lcdui.Graphics;

/**
 * The actor base of Player, CreatureAI and every other kind. Positions are fixed point (256 = one
 * pixel) with the origin at the bottom centre of the box; y grows downward. Speeds and
 * accelerations are per second and timers count milliseconds of Game.frameDelta.
 *
 * The kinds that no other class implements behave here, in update() and onMessage(): 10 the
 * vehicle (rope, lift, mount and grabbers), 19 the health item, 39 the platform, 49 the shot,
 * 59 the special shot, 58 the mash effect, 3 the stage lock, 4 the level exit, and the effects
 * 24, 50 and 55, which go once a play-once clip ends or after 4 s out of view.
 */
class Sprite {

	static final int LIST_COUNT = 4;
	/** The kinds a shot of the player, or the special shot, may hit. */
	static final long PLAYER_TARGETS = 99622496878684544L;

	static int[] sharedBox = new int[4];
	static Sprite[] actorLists = new Sprite[LIST_COUNT];
	static Sprite carrier;
	static long collisionMask;
	static int[] tmpCoords = new int[4];
	static int[] tmpRect = new int[4];
	private static int[] frameBox = new int[4];
	static int driftSpeed = 40 << FixedPoint.shift;
	static int attackCycle;
	static int idleDelay = 1500;
	static int attackDelay = 1200;
	static int fireDuration = 1000;
	static int phaseClock;
	static int maxFallSpeed = Limits.limit;
	static int dropState;
	static boolean paused;
	static boolean soundEnabled = true;
	/**
	 * Shot sets for shoot() and shootAt(): {sheet, clip, speed in pixels per second, damage}.
	 * Set 0 is the default of sprites without ammo.
	 */
	private static final int[][] SHOT_SETS = {
		{36, 5, 120, 10}, {36, 5, 120, 10}, {36, 5, 120, 5}, {36, 5, 120, 10}, {36, 6, 150, 10}, {36, 5, 100, 10}
	};

	int posX;
	int posY2;
	int velX;
	int velY;
	int accelX;
	int accelY;
	int dx;
	int dy;
	int kind;
	int id;
	int tag;
	int state;
	int lastOpcode;
	int ageTicks;
	int flags;
	int renderFlags;
	short[] params;
	int[] hitBox = new int[4];
	int[] bounds2 = new int[4];
	int[] moveBounds = new int[4];
	int[] bounds = new int[4];
	int[] tmpBox;
	Sprite[] nextInList = new Sprite[LIST_COUNT];
	Animator animator;
	Sprite parent;
	Sprite linkedSprite;

	int groundId;
	int ceilingId;
	int wallId;
	int slopeId;
	int slopeAngle;
	int contactFlags;
	int attrFlags;
	int angle;
	int collisionPasses;

	boolean aggressive;
	boolean toggle;
	int aimAngle;
	int aimDir;
	int aimCounter;
	int fireTimer;
	int modeTimer;
	int weaponType;
	boolean linked;
	int platformIndex = -1;
	int linkId = -1;
	int slideSpeed;
	int slideAccel;
	int pushSpeed;
	int pushSpeedTarget;
	/** The speed knockBack's push gave, and the ms left before it ends. */
	int knockSpeed;
	int knockTime;
	int climbTop;
	int climbBottom;
	int[] spriteSet;
	int[] ammo;
	int[] exitPoints;

	int animFlag;
	int lifetime;
	int originX;
	int originY;
	int charges;
	int maxCharges;
	int contactDamage;
	int aimFlags;
	int actionFlags;
	int animState;
	int animIndex;
	int priority;
	int mirrorFlag;
	int fadeStep;
	int screenX;
	int screenY;
	int drawLayer;
	int tilt;
	int spawnTimer;
	int attackClock;
	int orbitTimer;
	int attackPower3;
	int actionTimer;
	int attackTimer;
	int startDelay;
	int respawnDelay;
	int hitCounter;
	int burstCount;
	int burstsLeft;
	int cycleIndex;
	int[] attackTable;
	int pendingState;
	int phase;
	int waypointX;
	int waypointY;
	int hoverOffset;
	int pathIndex;
	int fireAngle;
	int fireMode;
	int fireSide;

	private boolean flipped;
	private boolean flippedV;
	private boolean rotated;
	private boolean fading;
	private boolean fadeOut;
	private int collisionPass;
	private int wallEdge;
	private int[] passBox = new int[4];
	private Sprite attachTarget;
	private boolean attachHeld;
	private boolean attachKeepX;
	private boolean attachPlaced;
	private int attachX;
	private int attachY;
	private long hitMask;
	private Sprite lastHit;

	/**
	 * Takes the kind and the level record; data is null for objects made at run time. The record
	 * holds [1] id, [2] x and [3] y in pixels, [4] actionFlags, [5] animState, [11] to [14] the
	 * exit offsets, and from [22] the sheet for kinds without one of their own, the bounds
	 * rectangle, speed, turret setup, start delay, health, facing, the attack table and, in [39],
	 * physics (flag 4096).
	 */
	void initFromData(int kind, short[] data) {
		this.kind = kind;
		params = data;
		setFlag(33554432);
		// Kinds past the end of IndexTable.indices have no sheet.
		int sheet = kind < IndexTable.indices.length ? IndexTable.indices[kind] : -1;
		if (data != null) {
			id = data[1];
			// Pixels to fixed point: 12 becomes 3072.
			posX = data[2] << 8;
			posY2 = data[3] << 8;
			actionFlags = data[4];
			animState = data[5];
			// data[22] is used only when the kind has no sheet of its own, and only when positive.
			if (sheet < 0 && data[22] > 0) {
				sheet = data[22];
			}
			if (data[39] != 0) {
				setFlag(4096);
			}
			for (int i = 0; i < 4; i++) {
				bounds[i] = data[23 + i] << 8;
			}
			priority = data[27] << 8;
			fireAngle = data[28];
			fireMode = data[29];
			fireSide = data[30];
			startDelay = data[31];
			charges = maxCharges = data[32];
			flipped = data[33] != 0;
			// Takes up to five attack entries from [34], stopping at the first zero. The array has
			// one slot more, so it always ends with 0: 3, 7, 0 gives {3, 7, 0}.
			int n = 0;
			while (n < 5 && data[34 + n] != 0) {
				n++;
			}
			attackTable = new int[n + 1];
			for (int i = 0; i < n; i++) {
				attackTable[i] = data[34 + i];
			}
			exitPoints = new int[] {data[11] << 8, data[12] << 8, data[13] << 8, data[14] << 8};
		}
		if (sheet >= 0) {
			animator = new Animator(Game.sheets[sheet]);
			animator.setDefaults(0, -1);
		}
		updateHitBox();
		updateBounds();
	}

	/**
	 * Links s at the head of actor list n: 1 holds the level's actors, 2 the objects made at run
	 * time, 3 the platforms.
	 */
	static void addToList(Sprite s, int n) {
		// Insertion at the head means the newest actor is visited first. Each list has its own
		// link slot, so one sprite may sit in several lists.
		s.nextInList[n] = actorLists[n];
		actorLists[n] = s;
	}

	/**
	 * Removes the sprite from the world: it loses flag 33554432, which followers watch, and the
	 * frame step unlinks it.
	 */
	void deactivate(boolean b) {
		clearFlag(33554432);
	}

	/**
	 * Still in the world (flag 33554432).
	 */
	final boolean alive() {
		return hasFlag(33554432);
	}

	boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	void setFlag(int mask) {
		flags |= mask;
	}

	void clearFlag(int mask) {
		flags &= ~mask;
	}

	/**
	 * Tests the attributes of the tile stood on (bit 1 solid floor).
	 */
	boolean hasGroundAttr(int mask) {
		return (attrFlags & mask) != 0;
	}

	boolean isFlipped() {
		return flipped;
	}

	void setMirrored(boolean left) {
		flipped = left;
	}

	void setFlippedV(boolean b) {
		flippedV = b;
	}

	void setRotated(boolean b) {
		rotated = b;
	}

	int facingSpeed(int magnitude) {
		return flipped ? -magnitude : magnitude;
	}

	int facingAccel(int magnitude) {
		return facingSpeed(magnitude);
	}

	/**
	 * True when the sprite is more than margin pixels outside the view.
	 */
	boolean isFlagged(int margin) {
		return !Game.isNearView(bounds2, margin);
	}

	/**
	 * The state table of this kind in ItemTables.allTables, or null.
	 */
	final short[][] stateTable() {
		switch (kind) {
			case 1:
				return ItemTables.allTables[0];
			case 8:
				return ItemTables.allTables[1];
			case 16:
				return ItemTables.allTables[2];
			case 18:
				return ItemTables.allTables[actionFlags == 1 ? 4 : 3];
			case 25:
				return ItemTables.allTables[5];
			case 14:
				return ItemTables.allTables[6];
			default:
				return null;
		}
	}

	final short[] stateRow(int s) {
		short[][] table = stateTable();
		if (table != null) {
			for (int i = 0; i < table.length; i++) {
				if (table[i][0] == s) {
					return table[i];
				}
			}
		}
		return null;
	}

	/**
	 * Column col of the current state's row; -1 without a row.
	 */
	int stateParam(int col) {
		short[] row = stateRow(state);
		return row == null ? -1 : row[col];
	}

	/**
	 * Enters state n: the row's clip plays (once when the row has a next state or a negative
	 * hold), then onEvent(10, n) runs. -2 removes the sprite.
	 */
	void applyAction(int n) {
		lastOpcode = state;
		state = n;
		ageTicks = 0;
		// -2 skips the row and the event.
		if (n == -2) {
			deactivate(true);
			return;
		}
		short[] row = stateRow(n);
		if (row != null && row[1] >= 0 && animator != null) {
			// Plays once when the row has a next state and no hold, or a negative hold; otherwise
			// the clip loops.
			animator.setDefaults(row[1], (row[2] == 0 && row[4] != -1) || row[2] < 0 ? 1 : -1);
		}
		onEvent(10, n);
	}

	/**
	 * Sets the state without a row or an event; a new state restarts ageTicks.
	 */
	void setOpcode(int n) {
		if (n != state) {
			lastOpcode = state;
			state = n;
			ageTicks = 0;
		}
	}

	/**
	 * Switches state keeping clip and motion, and restarts ageTicks.
	 */
	void changeState(int n) {
		lastOpcode = state;
		state = n;
		ageTicks = 0;
	}

	/**
	 * Reports a play-once clip that ended on an earlier step with onEvent(18, state), then enters
	 * the row's next state; then moves the clip on by one frame.
	 */
	final void animate() {
		if (animator == null) {
			return;
		}
		// endReported keeps a finished clip from being reported on every later step.
		if (animator.isDone() && !animator.endReported) {
			animator.endReported = true;
			int s = state;
			onEvent(18, s);
			short[] row = stateRow(s);
			// The next state is entered only if onEvent neither changed the state nor restarted
			// the clip.
			if (state == s && animator.isDone() && row != null && row[4] != -1) {
				applyAction(row[4]);
			}
		}
		// Advancing after the check makes a clip's end show up on the step after it happens.
		animator.advance(Game.frameDelta);
	}

	boolean animFinished(int index) {
		return animator != null && animator.isDone();
	}

	boolean isWalkState() {
		return state == 1;
	}

	boolean isAirState(int s) {
		return s == 2 || s == 3 || s == 119;
	}

	boolean isClimbingState(int s) {
		return s == 128 || s == 131 || s == 132 || s == 133 || s == 134 || s == 136;
	}

	boolean isCrouchState() {
		return false;
	}

	boolean isDashing() {
		return false;
	}

	boolean isRiding() {
		return false;
	}

	boolean isBoss() {
		return Game.boss == this;
	}

	boolean canReach(Sprite s) {
		return Game.isInView(s.bounds2);
	}

	/**
	 * Player's timers: the state age, fireTimer and modeTimer count up.
	 */
	void updateTimers() {
		ageTicks += Game.frameDelta;
		fireTimer += Game.frameDelta;
		modeTimer += Game.frameDelta;
	}

	/**
	 * The creatures' timers count up; a running fade steps on.
	 */
	void updateBase() {
		ageTicks += Game.frameDelta;
		spawnTimer += Game.frameDelta;
		attackClock += Game.frameDelta;
		orbitTimer += Game.frameDelta;
		if (fading && fadeStep > 0) {
			fadeStep--;
		}
	}

	void startFade(int steps, boolean out) {
		fading = true;
		fadeOut = out;
		fadeStep = steps;
	}

	/**
	 * True once the fade has run out, or when none runs.
	 */
	boolean isFadeDone() {
		return fadeStep <= 0;
	}

	void resetFade() {
		fading = false;
		fadeStep = 0;
	}

	boolean isFlashing() {
		return fading && fadeStep > 0;
	}

	void setTimerValue(int v) {
		attackClock = v;
	}

	/**
	 * v with the sign of the slope under the sprite (mirrorFlag on the ground).
	 */
	int withSlopeSign(int v) {
		return mirrorFlag < 0 ? -v : v;
	}

	static int scaleStep(int vel) {
		// Per-second speed to this frame's step: 30720 (120 px/s) at frameDelta 50 gives 1536, 6
		// pixels.
		return vel * Game.frameDelta / 1000;
	}

	void accelerateX(int a) {
		velX += scaleStep(a);
	}

	void accelerateY(int a) {
		velY += scaleStep(a);
	}

	/**
	 * The distance of this frame at the speed reached after accelerating by accel.
	 */
	int displacement(int speed, int accel) {
		// This is v·t − a·t²/2 with t in ms, after velocity has already taken the whole frame's
		// acceleration. At speed 25600 and accel 256000 with frameDelta 20, 512 − 51 gives 461.
		// The long keeps accel·t² from overflowing.
		return scaleStep(speed) - (int) ((long) accel * Game.frameDelta * Game.frameDelta / 2000000);
	}

	void setSpeedX(int v) {
		velX = v;
	}

	void setSpeedY(int v) {
		velY = v;
	}

	void limitSpeed(int max) {
		if (velX > max) {
			velX = max;
		} else if (velX < -max) {
			velX = -max;
		}
	}

	void resetMotion() {
		velX = velY = accelX = accelY = dx = dy = 0;
	}

	static int cosDeg(int deg) {
		// Degrees go to 256ths of a turn with truncation, and cosine is sine a quarter turn on: 45
		// gives 32, plus 64.
		return Game.sin((deg + 90) * 256 / 360);
	}

	static int sinDeg(int deg) {
		return Game.sin(deg * 256 / 360);
	}

	/**
	 * Velocity speed along heading (degrees, 0 right, 90 down).
	 */
	void setMotion(int speed, int heading) {
		velX = speed * cosDeg(heading) >> 8;
		velY = speed * sinDeg(heading) >> 8;
	}

	/**
	 * Velocity speed and acceleration accel along heading.
	 */
	void setHeadingSpeed(int speed, int accel, int heading) {
		setMotion(speed, heading);
		accelX = accel * cosDeg(heading) >> 8;
		accelY = accel * sinDeg(heading) >> 8;
	}

	/**
	 * Adds speed along heading to the velocity.
	 */
	void addVelocity(int speed, int heading) {
		velX += speed * cosDeg(heading) >> 8;
		velY += speed * sinDeg(heading) >> 8;
	}

	/**
	 * Velocity speed along a ground angle in 256ths of a turn.
	 */
	void setVelocityPolar(int speed, int angle) {
		velX = speed * Game.sin(angle + 64) >> 8;
		velY = speed * Game.sin(angle) >> 8;
	}

	void applyActionMask(int speed) {
		setMotion(speed, mirrorFlag);
	}

	/**
	 * Faces the player: mirrorFlag becomes 0 or FIXED_180.
	 */
	void updateHeading() {
		boolean left = Game.player.posX < posX;
		setMirrored(left);
		mirrorFlag = left ? Game.FIXED_180 : 0;
	}

	void faceToward(Sprite target) {
		int tx = target.bounds2[0] + target.bounds2[2] >> 1;
		int ty = target.bounds2[1] + target.bounds2[3] >> 1;
		// angleOf gives 256ths of a turn, and * 360 >> 8 turns them into degrees: 64 becomes 90.
		setFacing(Game.angleOf(tx - posX, ty - (bounds2[1] + bounds2[3] >> 1)) * 360 >> 8);
	}

	void setFacing(int degrees) {
		// Brought into [0, 360): -90 becomes 270. Only 91 to 269 mirror, so exactly 90 and 270
		// keep facing right.
		mirrorFlag = (degrees % 360 + 360) % 360;
		setMirrored(mirrorFlag > 90 && mirrorFlag < 270);
	}

	void setPosition(int x, int y) {
		posX = x;
		posY2 = y;
		updateBounds();
	}

	void moveBy(int speed) {
		posX += scaleStep(speed);
		updateBounds();
	}

	/**
	 * Moves by the exit offset (x, y) from the present position.
	 */
	void placeAt(int x, int y) {
		setPosition(posX + x, posY2 + y);
	}

	/**
	 * Moves by the exit offset, mirrored in x when mirror is set.
	 */
	void placeFacing(int x, int y, boolean mirror) {
		setPosition(posX + (mirror ? -x : x), posY2 + y);
	}

	void snapPosition() {
		snapToGround();
	}

	/**
	 * Sets the feet on the highest floor within one box height below.
	 */
	void snapToGround() {
		int floor = floorBelow(bounds2[0], bounds2[2], posY2, hitBox[3] - hitBox[1]);
		if (floor != Integer.MAX_VALUE) {
			posY2 = floor - hitBox[3];
			updateBounds();
		}
	}

	/**
	 * Aims a fresh shot at a random angle in [angleMin, angleMax] degrees, where 0 is up, 90
	 * forward and 180 down; forward is mirrored when left is set.
	 */
	void attachWithAngles(boolean left, int angleMin, int angleMax, int speed) {
		int launch = Game.randomRange(angleMin, angleMax);
		// Launch 90 (forward) becomes heading 0, or 180 when left. Launch 0 becomes -90, straight
		// up, either way.
		int heading = left ? 270 - launch : launch - 90;
		setMotion(speed, heading);
	}

	/**
	 * Starts a shot's flight; bombs (type 3) fall.
	 */
	void initMotion() {
		if (animFlag == 3) {
			setFlag(4096);
		}
	}

	/**
	 * Hangs the sprite on a: from the next move it follows a, centred on it unless keepX and at the
	 * height it has then (keepY is not used), for as long as parent is a and, unless held, the
	 * sprite hangs (a rope).
	 */
	void attachTo(Sprite a, boolean keepX, boolean keepY, boolean held) {
		attachTarget = a;
		attachKeepX = keepX;
		attachHeld = held;
		attachPlaced = false;
	}

	/**
	 * A generic push after a hit: a sprite that no other push has moved drifts the way the
	 * attacker faces for half a second, as long as a standing player's push in state 5 lasts.
	 */
	void knockBack(boolean sourceFacingLeft, int extra) {
		if (velX == 0) {
			// Half of Limits.knockbackSpeed plus extra. knockSpeed remembers the value so move()
			// ends only this push.
			velX = knockSpeed = (sourceFacingLeft ? -1 : 1) * ((Limits.knockbackSpeed >> 1) + extra);
			knockTime = 500;
		}
	}

	/**
	 * One frame of motion: gravity while flag 4096 is set, the computeDisplacement hook, the tile
	 * collision for the player and physics sprites, landing, and the platforms.
	 */
	void move() {
		// The hold ends once parent is another sprite, or, when not held, once the player no
		// longer hangs.
		if (attachTarget != null && (parent != attachTarget
				|| !attachHeld && this instanceof Player && !((Player) this).isHangingOrRope())) {
			attachTarget = null;
		}
		if (attachTarget != null) {
			if (!attachPlaced) {
				attachPlaced = true;
				// The offsets are taken on the first move after attachTo, not when it is called.
				attachX = attachKeepX ? posX - attachTarget.posX : 0;
				attachY = posY2 - attachTarget.posY2;
			}
			resetMotion();
			setPosition(attachTarget.posX + attachX, attachTarget.posY2 + attachY);
			return;
		}
		// The push ends on time only if nothing else has changed velX since knockBack set it.
		if (knockTime > 0 && (knockTime -= Game.frameDelta) <= 0 && velX == knockSpeed) {
			velX = 0;
		}
		boolean physics = hasFlag(4096);
		boolean wasOnGround = isOnGround();
		if (physics) {
			accelY = Game.underwater ? Tuning.gravity >> 2 : Tuning.gravity;
		}
		if (kind == 1 && Game.underwater && (state == 153 || state == 154)) {
			velY = -80 << 8;
		}
		computeDisplacement();
		// pushSpeed steps one unit per frame toward its target. It is added in whole pixels per
		// frame, without frameDelta.
		if (pushSpeed != pushSpeedTarget) {
			pushSpeed += pushSpeed < pushSpeedTarget ? 1 : -1;
		}
		dx += pushSpeed << 8;
		if (linked) {
			dy = velY = 0;
		} else if (kind == 1 || physics) {
			updateBounds();
			// Collision reads the box from sharedBox through passBox, so the box is frozen before
			// dx and dy are cut.
			System.arraycopy(bounds2, 0, sharedBox, 0, 4);
			prepareCollision();
			boolean more;
			// Exactly two passes run: hasMoreCollisions stops once collisionPass reaches 2, the
			// first for walls and the second for floors.
			do {
				collideStep();
				more = hasMoreCollisions();
				collisionPasses += 1;
			} while (more);
			// Contact stops only the speed toward the surface met, so a jump off the floor or a
			// fall from a ceiling is kept.
			if (groundId > 0 && velY > 0) {
				velY = 0;
			}
			if (ceilingId > 0 && velY < 0) {
				velY = 0;
			}
			if (wallId > 0) {
				velX = 0;
				if (kind != 1) {
					onMessage(Game.findById(wallId), 43, 0, 0, 0);
				}
			}
			if (groundId > 0 && kind != 1) {
				// The ground angle in 256ths is made signed, then turned into degrees: 240 becomes
				// -16, then -22.
				mirrorFlag = (angle > 128 ? angle - 256 : angle) * 360 >> 8;
			}
		}
		// The fall cap comes after collision and applies only to physics sprites. Underwater it is
		// 60 pixels per second.
		int cap = Game.underwater ? 60 << 8 : maxFallSpeed;
		if (physics && velY > cap) {
			velY = cap;
		}
		posX += dx;
		posY2 += dy;
		updateBounds();
		if (kind == 1) {
			// Records the height at the moment the ground is left, whether by a jump or by walking
			// off.
			if (wasOnGround && !isOnGround()) {
				((Player) this).jumpStartY = posY2;
			}
			// Any air state that ends on the ground with no upward speed becomes the landing state
			// 101.
			if (groundId > 0 && velY >= 0 && (state == 2 || state == 3 || state == 119)) {
				applyAction(101);
			}
			if (!linked) {
				linkPlatform();
			}
		}
	}

	/**
	 * The end of the player's update: the box is rebuilt, since others may have cut it.
	 */
	void postUpdate() {
		updateBounds();
	}

	/**
	 * The hook that fills dx and dy from speed and acceleration.
	 */
	void computeDisplacement() {
		if (accelX != 0) {
			accelerateX(accelX);
			dx = displacement(velX, accelX);
		} else {
			dx = scaleStep(velX);
		}
		if (accelY != 0) {
			accelerateY(accelY);
			dy = displacement(velY, accelY);
		} else {
			dy = scaleStep(velY);
		}
	}

	void updateBounds() {
		// Mirroring swaps and negates the sides: hit box {-2048, -8192, 1024, 0} flipped spans
		// posX - 1024 to posX + 2048.
		int l = posX + (flipped ? -hitBox[2] : hitBox[0]);
		int r = posX + (flipped ? -hitBox[0] : hitBox[2]);
		bounds2[0] = l;
		bounds2[1] = posY2 + hitBox[1];
		bounds2[2] = r;
		bounds2[3] = posY2 + hitBox[3];
		// moveBounds is the box after the dx and dy now held, which may be those of the last
		// frame.
		moveBounds[0] = l + dx;
		moveBounds[1] = bounds2[1] + dy;
		moveBounds[2] = r + dx;
		moveBounds[3] = bounds2[3] + dy;
	}

	/**
	 * The hit box of the current frame: collision rectangle 0 of the sheet.
	 */
	void updateHitBox() {
		fillOffsets(frameBox, 0);
		// A frame whose rectangle is empty, with left equal to right, keeps the previous hit box.
		if (frameBox[0] != frameBox[2]) {
			System.arraycopy(frameBox, 0, hitBox, 0, 4);
		}
	}

	int[] toWorldBox(int[] local) {
		int[] box = new int[4];
		System.arraycopy(local, 0, box, 0, 4);
		transformVertices(box);
		return box;
	}

	int[] localBox(int[] out) {
		System.arraycopy(hitBox, 0, out, 0, 4);
		return out;
	}

	/**
	 * Local box to world box in place, mirrored with the sprite.
	 */
	void transformVertices(int[] box) {
		int l = box[0];
		if (flipped) {
			box[0] = posX - box[2];
			box[2] = posX - l;
		} else {
			box[0] = posX + l;
			box[2] = posX + box[2];
		}
		box[1] += posY2;
		box[3] += posY2;
	}

	/**
	 * Collision rectangle index of the current frame, local and unmirrored, {left, top, right,
	 * bottom} in fixed point; zeros when the frame has none.
	 */
	void fillOffsets(int[] box, int index) {
		box[0] = box[1] = box[2] = box[3] = 0;
		if (animator != null && animator.hasClip()) {
			// The frame index is clamped to the last frame of the clip.
			animator.sheet.readCellPixels(animator.current, Math.min(animator.frame, animator.frameCount() - 1), index, box, 0);
			// The third and fourth values read are width and height. They become right and bottom
			// edges in fixed point: x -4, y -16, w 8, h 16 give {-1024, -4096, 1024, 0}.
			box[2] = box[0] + box[2] << 8;
			box[3] = box[1] + box[3] << 8;
			box[0] <<= 8;
			box[1] <<= 8;
		}
	}

	void fillAttackBox(int[] box) {
		fillOffsets(box, 5);
	}

	void fillShotBox(int[] out) {
		fillOffsets(out, 6);
	}

	/**
	 * The shot rectangle of the frame, relative to the origin and mirrored with the sprite.
	 */
	void getShotBox(int[] out) {
		fillOffsets(out, 6);
		if (flipped) {
			int l = out[0];
			out[0] = -out[2];
			out[2] = -l;
		}
	}

	void getAltFrameBox(int[] out) {
		fillOffsets(out, 1);
	}

	/**
	 * The world box of collision rectangle 3 (the contact box), or of the hit box, into tmpCoords.
	 */
	void updateCollisionBox() {
		fillOffsets(tmpCoords, 3);
		if (tmpCoords[0] == tmpCoords[2]) {
			System.arraycopy(hitBox, 0, tmpCoords, 0, 4);
		}
		transformVertices(tmpCoords);
	}

	/**
	 * Local box to world, cut to the screen.
	 */
	void clipBox(int[] box) {
		transformVertices(box);
		for (int i = 0; i < 2; i++) {
			box[i] = Math.max(box[i], Game.screenBox[i]);
			box[i + 2] = Math.min(box[i + 2], Game.screenBox[i + 2]);
		}
	}

	static boolean overlaps(int[] a, int[] b) {
		// Strict comparisons: boxes that only touch do not overlap. contains below counts edges.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	static boolean contains(int x, int y, int[] box) {
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	boolean intersectsRect(int[] box, int l, int t, int r, int b) {
		return box[0] < r && l < box[2] && box[1] < b && t < box[3];
	}

	static int distance(int dx, int dy) {
		// Doubles keep the squares of fixed-point distances from overflowing.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * Degrees from (x, y) to the centre of the player, 0 right and 90 down.
	 */
	static int angleToPlayer(int x, int y) {
		int[] b = Game.player.bounds2;
		return Game.angleOf((b[0] + b[2] >> 1) - x, (b[1] + b[3] >> 1) - y) * 360 >> 8;
	}

	/**
	 * Degrees from this origin to a's, 0 right and 90 up.
	 */
	int angleTo(Sprite a) {
		// Unlike angleToPlayer, y is reversed here, so 90 is up.
		return Game.angleOf(a.posX - posX, posY2 - a.posY2) * 360 >> 8;
	}

	/**
	 * Starts resolving dx and dy for the box in sharedBox; the contact fields start empty.
	 */
	void prepareCollision() {
		System.arraycopy(sharedBox, 0, passBox, 0, 4);
		collisionPass = 0;
		groundId = ceilingId = wallId = slopeId = slopeAngle = contactFlags = 0;
	}

	static boolean isSolid(Sprite t) {
		// Only live tiles of kinds 2 and 38 with a level record and tile attribute bit 1 block.
		return (t.kind == 2 || t.kind == 38) && t.alive() && t.params != null
				&& (Game.tileAttrs[t.params[7]] & 1) != 0;
	}

	/**
	 * One pass over the edges of the solid tiles near the box: the first clips dx at walls, the
	 * second clips dy at floors and ceilings with the box moved by dx.
	 */
	void collideStep() {
		int[] b = passBox;
		for (Sprite t = actorLists[1]; t != null; t = t.nextInList[1]) {
			if (!isSolid(t)) {
				continue;
			}
			int[] shape = Game.tileShapes[t.params[7]];
			// A shape is a run of (x, y) points, and edge e joins point e to point e + 1. The
			// shape is not closed, so n points give n - 1 edges.
			for (int e = 0; (e << 1) + 3 < shape.length; e++) {
				int x1 = t.posX + shape[e << 1];
				int x2 = t.posX + shape[(e << 1) + 2];
				// Skips edges more than 16 pixels beyond the box's span swept by dx.
				if (Math.max(x1, x2) + 4096 < Math.min(b[0], b[0] + dx) || Math.min(x1, x2) - 4096 > Math.max(b[2], b[2] + dx)) {
					continue;
				}
				collideTile(this, t, e);
			}
		}
		collisionPass++;
	}

	boolean hasMoreCollisions() {
		return collisionPass < 2;
	}

	/**
	 * The height a mover climbs onto a floor without a wall stopping it: 8 pixels and its step.
	 */
	private static int stepHeight(int dx) {
		// 2048 is 8 pixels in fixed point.
		return Math.abs(dx) + 2048;
	}

	static boolean isWallAngle(int a) {
		// 64 and 192 are straight down and up in 256ths of a turn. Edges within 14 of them count
		// as walls.
		return Math.abs(a - 64) <= 14 || Math.abs(a - 192) <= 14;
	}

	/**
	 * Collides mover's box with edge of tile. Edges run clockwise on screen: left to right they
	 * are floors, right to left ceilings; near-vertical ones are walls, solid on their left when
	 * running down and on their right when running up.
	 */
	boolean collideTile(Sprite mover, Sprite tile, int edge) {
		int id = tile.params[7];
		int[] s = Game.tileShapes[id];
		int i = edge << 1;
		int x1 = tile.posX + s[i], y1 = tile.posY2 + s[i + 1];
		int x2 = tile.posX + s[i + 2], y2 = tile.posY2 + s[i + 3];
		int a = Game.tileAngles[id][edge] & 255;
		int[] b = mover.passBox;
		if (mover.collisionPass == 0) {
			// Walls are met only on the first pass and only while moving sideways. The lowest step
			// height of the wall is ignored, so small ledges are climbed rather than blocking.
			if (!isWallAngle(a) || mover.dx == 0 || b[1] >= Math.max(y1, y2) || b[3] <= Math.min(y1, y2) + stepHeight(mover.dx)) {
				return false;
			}
			// The wall is taken at the midpoint of its edge. dx is cut so the box's leading side
			// stops on that line: with b[2] 10240, dx 1024 and wx 10752, dx becomes 512.
			int wx = x1 + x2 >> 1;
			if (a > 128 && mover.dx > 0 && b[2] <= wx && b[2] + mover.dx > wx) {
				mover.dx = wx - b[2];
			} else if (a < 128 && mover.dx < 0 && b[0] >= wx && b[0] + mover.dx < wx) {
				mover.dx = wx - b[0];
			} else {
				return false;
			}
			mover.wallId = tile.id;
			mover.wallEdge = edge;
			return true;
		}
		int l = b[0] + mover.dx, r = b[2] + mover.dx;
		// Floors and ceilings are resolved on the second pass against the box already moved by dx.
		// Vertical edges are skipped, which also keeps x2 - x1 from being zero below.
		if (isWallAngle(a) || x1 == x2 || r <= Math.min(x1, x2) || l >= Math.max(x1, x2)) {
			return false;
		}
		// Samples the edge under the box's centre, clamped into the edge's span, so a box hanging
		// past an edge's end still reads its end height.
		int cx = Math.max(Math.min(l + r >> 1, Math.max(x1, x2)), Math.min(x1, x2));
		// Reads the edge's height at cx by linear interpolation. The long product keeps
		// fixed-point spans from overflowing an int.
		int fy = y1 + (int) ((long) (y2 - y1) * (cx - x1) / (x2 - x1));
		if (x2 > x1) {
			// A floor is taken when the feet are at most a step above it and the move would reach
			// it. dy is then cut to land exactly on it, so later edges must be nearer still to
			// win.
			if (b[3] > fy + stepHeight(mover.dx) || b[3] + mover.dy < fy) {
				return false;
			}
			mover.dy = fy - b[3];
			mover.groundId = tile.id;
			mover.angle = a;
			mover.attrFlags = Game.tileAttrs[id];
			// Bit 0x10000 marks ground contact. The tile's low four attribute bits are left out of
			// contactFlags but kept in attrFlags.
			mover.contactFlags = 0x10000 | Game.tileAttrs[id] & ~0xf;
			if (a != 0) {
				mover.slopeId = tile.id;
				mover.slopeAngle = a;
			}
			return true;
		}
		// A ceiling counts only when the head is no more than 4 pixels above it and this move
		// would cross it.
		if (b[1] < fy - 1024 || b[1] + mover.dy >= fy) {
			return false;
		}
		mover.dy = fy - b[1];
		mover.ceilingId = tile.id;
		return true;
	}

	/**
	 * Records a slope landing on tile: returns type when the sprite already stands on it,
	 * 0 when the landing is new.
	 */
	int resolveSlope(Sprite tile, int type, int flags, int edgeDx, int edgeDy, boolean landing) {
		slopeId = tile.id;
		slopeAngle = Game.angleOf(edgeDx, edgeDy);
		contactFlags = flags;
		return groundId == tile.id ? type : 0;
	}

	/**
	 * Takes tileId as the ground with the contact flags.
	 */
	void notifyContact(int tileId, int flags, int edge) {
		groundId = tileId;
		contactFlags = flags;
		Sprite tile = Game.findById(tileId);
		if (tile != null) {
			attrFlags = Game.tileAttrs[tile.params[7]];
			angle = Game.tileAngles[tile.params[7]][edge] & 255;
		}
	}

	boolean isOnGround() {
		return groundId > 0;
	}

	/**
	 * The highest solid floor under the span [l, r] between y and y + depth, or MAX_VALUE.
	 */
	static int floorBelow(int l, int r, int y, int depth) {
		// MAX_VALUE means no floor, and every caller tests for it.
		int best = Integer.MAX_VALUE;
		for (Sprite t = actorLists[1]; t != null; t = t.nextInList[1]) {
			if (!isSolid(t)) {
				continue;
			}
			int[] s = Game.tileShapes[t.params[7]];
			for (int i = 0; i + 3 < s.length; i += 2) {
				int x1 = t.posX + s[i], x2 = t.posX + s[i + 2];
				// Only edges running left to right, the floors, count.
				if (x2 <= x1 || r <= x1 || l >= x2) {
					continue;
				}
				int cx = Math.max(Math.min(l + r >> 1, x2), x1);
				int fy = t.posY2 + s[i + 1] + (int) ((long) (s[i + 3] - s[i + 1]) * (cx - x1) / (x2 - x1));
				if (fy >= y && fy <= y + depth && fy < best) {
					best = fy;
				}
			}
		}
		return best;
	}

	/**
	 * A floor within 6 pixels under the feet.
	 */
	boolean hasSupport() {
		// The depth grows by this frame's dx so a fast mover on a slope keeps its support.
		return floorBelow(bounds2[0], bounds2[2], bounds2[3], (6 << 8) + Math.abs(dx)) != Integer.MAX_VALUE;
	}

	/**
	 * The id of an actor of kind touching the box or just below it, or -1; tiles count only when
	 * solid.
	 */
	int findContact(int kind) {
		// One pixel below the feet counts, so what the sprite stands on is found.
		int[] box = {bounds2[0], bounds2[1], bounds2[2], bounds2[3] + 256};
		// Only lists 1 and 2 are searched; platforms are not.
		for (int n = 1; n < 3; n++) {
			for (Sprite s = actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s != this && s.kind == kind && s.alive() && (kind != 2 || isSolid(s)) && overlaps(box, s.bounds2)) {
					return s.id;
				}
			}
		}
		return -1;
	}

	private boolean crossesEdges(boolean walls) {
		for (Sprite t = actorLists[1]; t != null; t = t.nextInList[1]) {
			if (!isSolid(t)) {
				continue;
			}
			int[] s = Game.tileShapes[t.params[7]];
			for (int i = 0; i + 3 < s.length; i += 2) {
				int x1 = t.posX + s[i], y1 = t.posY2 + s[i + 1], x2 = t.posX + s[i + 2], y2 = t.posY2 + s[i + 3];
				if (isWallAngle(Game.tileAngles[t.params[7]][i >> 1] & 255) == walls
						&& intersectsRect(bounds2, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1)) {
					return true;
				}
			}
		}
		return false;
	}

	boolean collidesHorizontally() {
		return crossesEdges(true);
	}

	boolean collidesVertically() {
		return crossesEdges(false);
	}

	/**
	 * The edge of the last wall met.
	 */
	int shapeIndex() {
		return wallEdge;
	}

	/**
	 * Lands the falling player on a platform's top, or hangs a rising one from a hanging
	 * platform's underside, and links it to the platform's record.
	 */
	final void linkPlatform() {
		for (Sprite p = actorLists[3]; p != null; p = p.nextInList[3]) {
			int base = p.platformIndex;
			int[] d = Game.platformData;
			// Only platforms whose span holds posX, ends included, are considered.
			if (!p.alive() || base < 0 || posX < d[base] || posX > d[base] + d[base + 3]) {
				continue;
			}
			boolean hang = (d[base + 4] & 1) != 0;
			// A hanging platform is caught 8 pixels below its record's y, and ridePlatform hangs
			// the rider at that same offset.
			int edge = hang ? d[base + 1] + (8 << 8) : d[base + 1];
			int before = (hang ? bounds2[1] : bounds2[3]) - dy;
			int after = hang ? bounds2[1] : bounds2[3];
			// Links only when this frame's dy carried the edge across. A falling body's feet must
			// pass the top; a rising body's head must pass a hanging platform's underside.
			if (hang ? velY < 0 && before >= edge && after <= edge : velY >= 0 && before <= edge && after >= edge) {
				linked = true;
				groundId = 0;
				platformIndex = base;
				linkId = p.linkId;
				d[base + 2] = hang ? 1 : 0;
				// Stores the rider's offset from the platform's left end divided by the frame
				// time, and ridePlatform multiplies it back. An offset of 2560 at frameDelta 20 is
				// kept as 128000 and read back as 2560 at the same frameDelta.
				d[base + 8] = (posX - d[base]) * 1000 / Game.frameDelta;
				resetMotion();
				// A hanging rider has its head on the edge, and a standing one its feet.
				posY2 = hang ? edge - hitBox[1] : edge;
				applyAction(hang ? 124 : 101);
				updateBounds();
				return;
			}
		}
	}

	/**
	 * Moves the linked sprite with its platform; walking off its ends lets go.
	 */
	void ridePlatform() {
		int[] d = Game.platformData;
		// The platform is placed first so the record holds this frame's position.
		Game.placePlatform(platformIndex);
		posX = d[platformIndex] + d[platformIndex + 8] * Game.frameDelta / 1000;
		posY2 = d[platformIndex + 1] + ((d[platformIndex + 4] & 1) != 0 ? 8 << 8 : 0);
		updateBounds();
		if (!isOnPlatform()) {
			linked = false;
			Game.releasePlatform(platformIndex);
			platformIndex = -1;
			linkId = -1;
			applyAction(3);
		}
	}

	boolean isOnPlatform() {
		if (!linked || platformIndex < 0) {
			return false;
		}
		int[] d = Game.platformData;
		return posX >= d[platformIndex] && posX <= d[platformIndex] + d[platformIndex + 3];
	}

	static int[] spriteSet(int n) {
		return SHOT_SETS[n];
	}

	int[] spriteSetFor(int variant) {
		return spriteSet(variant);
	}

	/**
	 * The hook that fills tmpBox with the area a target is searched in: the view.
	 */
	void computeSearchBox() {
		if (tmpBox == null) {
			tmpBox = new int[4];
		}
		System.arraycopy(Game.screenBox, 0, tmpBox, 0, 4);
	}

	private boolean isTarget(Sprite s, long mask) {
		// Kinds of 64 and above never match a 64-bit mask. Spent actors (state 20) and those with
		// flag 8 are never targets.
		return s != this && s.kind < 64 && (mask >> s.kind & 1) != 0 && s.alive() && s.state != 20
				&& !s.hasFlag(8);
	}

	/**
	 * The nearest actor of a kind in collisionMask inside the search box, or null.
	 */
	Sprite findTarget() {
		computeSearchBox();
		Sprite best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int n = 1; n < 3; n++) {
			for (Sprite s = actorLists[n]; s != null; s = s.nextInList[n]) {
				int d;
				if (isTarget(s, collisionMask) && overlaps(tmpBox, s.bounds2)
						&& (d = Math.abs(s.posX - posX) + Math.abs(s.posY2 - posY2)) < bestDistance) {
					best = s;
					bestDistance = d;
				}
			}
		}
		return best;
	}

	/**
	 * A melee blow: every actor of a kind in collisionMask inside the search box takes damage.
	 */
	void scanTargets(int damage) {
		computeSearchBox();
		for (int n = 1; n < 3; n++) {
			for (Sprite s = actorLists[n]; s != null; s = s.nextInList[n]) {
				if (isTarget(s, collisionMask) && overlaps(tmpBox, s.bounds2)) {
					// tmpCoords carries the striking box to the handler.
					System.arraycopy(tmpBox, 0, tmpCoords, 0, 4);
					s.onMessage(this, 0, 0, 0, damage);
				}
			}
		}
	}

	/**
	 * Contact damage to every actor of a kind in collisionMask that the hit box touches.
	 */
	void touchPlayer(int damage) {
		int[] box = toWorldBox(hitBox);
		for (int n = 1; n < 3; n++) {
			for (Sprite s = actorLists[n]; s != null; s = s.nextInList[n]) {
				if (isTarget(s, collisionMask) && overlaps(box, s.toWorldBox(s.hitBox))) {
					System.arraycopy(box, 0, tmpCoords, 0, 4);
					s.onMessage(this, 0, 0, 0, damage);
				}
			}
		}
	}

	/**
	 * A kind 49 projectile of shotType on sheet and clip at (x, y), aimed in [angleMin,
	 * angleMax] (0 up, 90 right), that hits target's kind.
	 */
	Sprite launchProjectile(int shotType, int sheet, int clip, int angleMin, int angleMax, int x, int y,
			boolean left, Sprite target, int speed) {
		Sprite shot = Game.createObject(49, sheet, x, y);
		shot.animator.setDefaults(clip, -1);
		shot.animFlag = shotType;
		shot.parent = this;
		// A projectile hits only the one kind of its target.
		shot.hitMask = 1L << target.kind;
		shot.attachWithAngles(left, angleMin, angleMax, speed);
		shot.updateHitBox();
		shot.updateBounds();
		return shot;
	}

	/**
	 * Fires once on each frame whose shot rectangle is not empty, from its centre, with the shot
	 * set in ammo. Type 13 spreads within angle degrees of forward; the others fly at angle.
	 */
	void shoot(int shotType, int angle, boolean flag) {
		int[] box = new int[4];
		fillShotBox(box);
		if (animator == null || animator.emitted || box[0] == box[2]) {
			return;
		}
		animator.emitted = true;
		transformVertices(box);
		// Type 13 spreads over 90 ± angle around forward and follows the facing. Other types use
		// angle as is, unmirrored.
		fire(shotType, shotType == 13 ? 90 - angle : angle, shotType == 13 ? 90 + angle : angle,
				box[0] + box[2] >> 1, box[1] + box[3] >> 1, shotType == 13 && flipped);
	}

	/**
	 * Fires at once from the box centre moved by (x, y) pixels; used by dying creatures.
	 */
	void shootAt(int shotType, int angle, boolean flag, int x, int y, int unused) {
		updateBounds();
		fire(shotType, angle, angle, (bounds2[0] + bounds2[2] >> 1) + (x << 8), (bounds2[1] + bounds2[3] >> 1) + (y << 8), false);
	}

	private void fire(int shotType, int angleMin, int angleMax, int x, int y, boolean left) {
		int[] set = ammo != null ? ammo : SHOT_SETS[0];
		Sprite shot = launchProjectile(shotType, set[0], set[1], angleMin, angleMax, x, y, left, Game.player, set[2] << 8);
		// charges is used by updateShot as the shot's damage.
		shot.charges = set[3];
	}

	/**
	 * A hit spark (kind 50) playing clip n of the effects sheet once.
	 */
	Sprite spawnHitEffect(boolean mirrored, int n) {
		Sprite spark = Game.createObject(50, 36, posX, posY2 - Tuning.verticalReach);
		spark.animator.setDefaults(n, 1);
		spark.setMirrored(mirrored);
		spark.parent = this;
		return spark;
	}

	/**
	 * Launches the sprite into its drop: straight down at twice its speed.
	 */
	void startDrop() {
		mirrorFlag = Game.FIXED_90;
		setMotion(priority << 1, mirrorFlag);
	}

	/**
	 * Removes the effect with this id.
	 */
	void clearEffect(int effectId) {
		Sprite effect = Game.findById(effectId);
		if (effect != null) {
			effect.applyAction(-2);
		}
	}

	void beginFrame() {
	}

	void placeActorsAtTiles() {
	}

	void onEvent(int mode, int flags) {
	}

	/**
	 * Messages to the kinds without a class of their own: 100 tells a rope vehicle that the
	 * player holds on.
	 */
	void onMessage(Sprite from, int type, int p2, int p3, int value) {
		if (kind == 10 && type == 100 && state == 0) {
			state = 4;
			ageTicks = 0;
		}
	}

	/**
	 * One frame of the kinds without a class of their own.
	 */
	void update() {
		updateBase();
		Player player = Game.player;
		switch (kind) {
			case 3:
				updateStageLock(player);
				return;
			case 10:
				updateVehicle(player);
				break;
			case 19:
				setFlag(4096);
				if (overlaps(bounds2, player.bounds2)) {
					player.addHealth(25);
					Game.playMusic(26);
					applyAction(-2);
				}
				break;
			case 39:
				Game.placePlatform(platformIndex);
				posX = Game.platformData[platformIndex] + (Game.platformData[platformIndex + 3] >> 1);
				posY2 = Game.platformData[platformIndex + 1] - hitBox[1];
				updateBounds();
				return;
			case 49:
			case 59:
				updateShot(player);
				break;
			case 58:
				setPosition(player.posX, player.posY2);
				return;
			case 4:
				if (overlaps(bounds, player.bounds2)) {
					Game.exitReached = true;
				}
				return;
			default:
				if (kind == 50 && parent instanceof CreatureAI && animator.isDone()) {
					((CreatureAI) parent).spawnedChild = null;
				}
				// Effects marked with the sign bit go once their clip ends, or after 4 s out of
				// view.
				if (hasFlag(Integer.MIN_VALUE) && (animator != null && animator.isDone() || ageTicks > 4000 && isFlagged(0))) {
					applyAction(-2);
					return;
				}
				break;
		}
		move();
	}

	/**
	 * Shots fly until their lifetime runs out or they leave the view; each hits every actor its
	 * owner may hit that it overlaps in a frame, once, with onMessage(shot, 0, 0, 0, damage) after
	 * tmpCoords holds its box; a falling death shot (type 2) hits creatures too.
	 * State 20 is spent; a shot left in state 1 lasts attackPower3. The special shot (59) strikes
	 * every target in view once, and after a second ends the player's immunity.
	 */
	private void updateShot(Player player) {
		if (state == 20 || lifetime > 0 && ageTicks >= lifetime || isFlagged(40) && kind == 49
				|| state == 1 && (attackPower3 -= Game.frameDelta) <= 0) {
			applyAction(-2);
			return;
		}
		if (kind == 59) {
			if (animator.current == 0) {
				animator.setDefaults(15, -1);
			}
			setPosition(player.posX, player.posY2);
			// The special shot strikes only on its first frame; after that it just follows the
			// player.
			if (ageTicks > Game.frameDelta) {
				if (ageTicks >= 1000) {
					Player.hasFired = false;
					applyAction(-2);
				}
				return;
			}
		}
		// Without a hitMask, shots of the player or of no owner hit PLAYER_TARGETS, and the others
		// hit only kind 1 (bit 1).
		long mask = hitMask != 0 ? hitMask : parent == null || parent.kind == 1 || kind == 59 ? PLAYER_TARGETS : 2L;
		if (animFlag == 2) {
			mask |= PLAYER_TARGETS;
		}
		int[] box = toWorldBox(hitBox);
		// Stops once a handler has removed the shot.
		for (int n = 1; n < 3 && alive(); n++) {
			for (Sprite s = actorLists[n]; s != null; s = s.nextInList[n]) {
				// lastHit keeps a shot from hitting the same actor on consecutive frames, but it
				// remembers only the last one.
				if (s != lastHit && isTarget(s, mask) && (kind == 59 ? Game.isInView(s.bounds2) : overlaps(box, s.toWorldBox(s.hitBox)))) {
					if (kind == 49) {
						lastHit = s;
					}
					System.arraycopy(box, 0, tmpCoords, 0, 4);
					// Damage is 150 for the special shot, else the shot's charges, else 20 for
					// bombs and 10 otherwise.
					s.onMessage(this, 0, 0, 0, kind == 59 ? 150 : charges > 0 ? charges : animFlag == 3 ? 20 : 10);
				}
			}
		}
		// A falling shot that lands is spent.
		if (hasFlag(4096) && isOnGround()) {
			applyAction(20);
		}
	}

	/**
	 * The vehicle, by params[10]: 0 a rope that carries a player who grabs it (message 34) along
	 * params[12] pixels at priority speed, through states 4 and 7 to 6, where it lets go
	 * (message 35) after 1500 ms, and then goes back (8); 1 a lift (message 30) and 2 a mount
	 * (message 41, with the up key), which keep the vehicle's position for the release at
	 * exitPoints; 3 and 4 claws that grab a jumping player (messages 36 and 42) and rest 2000 ms.
	 */
	private void updateVehicle(Player player) {
		int mode = params[10];
		int[] box = toWorldBox(hitBox);
		if (mode == 0) {
			// A rope's reach runs params[11] pixels below its box, the length drawn in paint().
			box[3] += params[11] << 8;
		}
		// A player already carried by this vehicle does not trigger it again.
		boolean touch = overlaps(box, player.bounds2) && player.parent != this;
		switch (state) {
			case 0:
				if (!touch) {
					break;
				}
				if (mode == 0 && player.velY >= 0) {
					player.onMessage(this, 34, 0, 0, 0);
				} else if (mode == 1 && player.velY > 0) {
					player.onMessage(this, 30, posX, posY2, 0);
				} else if (mode == 2 && Game.isKeyPressed(1)) {
					player.onMessage(this, 41, posX, posY2, 0);
				} else if (mode >= 3 && player.isAirState(player.state)) {
					player.onMessage(this, mode == 3 ? 36 : 42, 0, 0, 0);
					state = 1;
					ageTicks = 0;
				}
				break;
			case 1:
				if (ageTicks > 2000) {
					state = 0;
				}
				break;
			case 4:
			case 7:
			case 6:
				if (player.parent != this || !player.isOnRope()) {
					state = 8;
					break;
				}
				if (state == 6) {
					if (ageTicks > 1500) {
						player.onMessage(this, 35, 0, 0, 3);
						state = 8;
					}
					break;
				}
				velX = params[12] < 0 ? -priority : priority;
				int travelled = Math.abs(posX - (params[2] << 8));
				if (travelled >= Math.abs(params[12] << 8)) {
					velX = 0;
					state = 6;
					ageTicks = 0;
				} else if (travelled >= Math.abs(params[12] << 7)) {
					state = 7;
				}
				break;
			case 8:
				velX = params[12] < 0 ? priority : -priority;
				// The way back stops on the start column and snaps to it.
				if (params[12] < 0 ? posX >= params[2] << 8 : posX <= params[2] << 8) {
					posX = params[2] << 8;
					velX = 0;
					state = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The stage lock (kind 3) becomes Game.stageLock with state 1 once the player enters its box
	 * (bounds). Lock 5 holds the camera on the box until no creature is left in it; lock 6 scrolls
	 * the view right at params[9] pixels per second to the end of the box. A skating player under
	 * lock 5 gets a rushing-air effect, which Player clears when the lock ends. A lock acts only
	 * while it is Game.stageLock: a lock entered later takes over.
	 */
	private void updateStageLock(Player player) {
		if (state == 0 && overlaps(bounds, player.bounds2)) {
			state = 1;
			Game.stageLock = this;
			Game.lockX = bounds[0] >> 8;
		}
		if (state != 1 || Game.stageLock != this) {
			return;
		}
		boolean done;
		if (params[8] == 6) {
			Game.lockX += params[9] * Game.frameDelta / 1000;
			// Done once lockX plus 240 reaches the box's right edge in pixels.
			done = Game.lockX + 240 >= bounds[2] >> 8;
		} else {
			done = true;
			for (Sprite s = actorLists[1]; s != null; s = s.nextInList[1]) {
				// A creature counts while its origin is in the box, edges included.
				if (s instanceof CreatureAI && s.alive() && contains(s.posX, s.posY2, bounds)) {
					done = false;
				}
			}
			if (player.effectId == 0 && player.hasFlag(32768)) {
				Sprite effect = Game.createObject(55, 36, player.posX, player.posY2);
				effect.animator.setDefaults(1, -1);
				player.effectId = effect.id;
			}
		}
		if (done) {
			state = 2;
			Game.stageLock = null;
		}
	}

	/**
	 * Draws the current frame at the sprite's screen position, mirrored, flipped, with the
	 * palette in frameHold (palette 1 under the shield), faded, and hidden under flag 8 or render
	 * flag 8; then a rope vehicle's rope and kind 11's aim beam while it aims.
	 */
	void paint(Graphics g) {
		// The screen position is worked out before the hidden checks, so it stays current while
		// hidden.
		screenX = Game.toScreen(posX) - Game.cameraX;
		screenY = Game.toScreen(posY2) - Game.cameraY;
		if (animator == null || !animator.hasClip() || hasFlag(8) || (renderFlags & 8) != 0) {
			return;
		}
		SpriteFont sheet = animator.sheet;
		sheet.selectPalette((renderFlags & 0x40000000) != 0 ? 1 : animator.frameHold);
		if (fading) {
			// fadeStep 16 gives 255 and 8 gives 127. A fade-in uses the complement.
			int alpha = 255 * fadeStep / 16;
			GraphicsHelper.effectParams[10][1] = fadeOut ? alpha : 255 - alpha;
			GraphicsHelper.effectMask = 1 << 10;
			GraphicsHelper.effectsEnabled = true;
		}
		sheet.paintCell(g, animator.current, Math.min(animator.frame, animator.frameCount() - 1), screenX, screenY,
				(flipped ? 1 : 0) | (flippedV || rotated ? 2 : 0), 0, 0);
		// Effects and palette are reset after each draw so they do not carry over to the next
		// sprite.
		GraphicsHelper.effectsEnabled = false;
		sheet.selectPalette(0);
		if (kind == 10 && params[10] == 0) {
			g.setColor(0x604020);
			g.drawLine(screenX, screenY, screenX, screenY + params[11]);
		}
		if (kind == 11 && (state == 37 || state == 44)) {
			drawOverlay();
		}
	}

	void drawOverlay() {
	}
}
