/*
 * Runs the per-update behaviour, hit handling and action events for many enemy and boss kinds on
 * top of Sprite, choosing code first by kind and then by state, with animator clips and tick
 * timers moving each state machine forward. update calls updateBase, then the branch or helper for
 * the kind, and ends by counting hitCooldown down, which onMessage reads before it accepts a type
 * 0 hit. onMessage lowers charges and starts each kind's death, while onEvent sets up motion and
 * health when an action is entered (mode 10), left (mode 18) or the sprite is reset (mode 3). The
 * static fields spawnPoints, waypointCount, arenaBounds, recoveryDamage and attackRange are shared
 * by every instance, so one creature's changes reach the others. Helpers spawn shots, minions,
 * markers and companions through Game.createObject and link them back through parent or
 * linkedSprite.
 */
import java.lang.StringBuffer;

public final class CreatureAI extends Sprite
{
	/**
	 * Latched true the first time updateWorm finds this sprite's bounds in view; no code in this
	 * class sets it back to false.
	 */
	private boolean seenHero;
	/**
	 * Step counter whose meaning depends on kind and state: a countdown from 10 while aiming in
	 * state 37, the shot index 0 to 4 in states 44 and 45, a frame accumulator while charging in
	 * state 100 of updateChargingBoss, and a volley count in state 103.
	 */
	private int phaseCounter;
	/**
	 * Starts at -1 so the first hit is accepted. The hit handlers for kinds 13, 14, 17, 18 and 25
	 * set it to 300, and update subtracts frameDelta each call, so with a frameDelta of 50 further
	 * hits are ignored for seven updates until it is below zero.
	 */
	private int hitCooldown = -1;
	public Sprite spawnedChild;
	/**
	 * Speeds are whole units shifted into fixed point; chargeSpeed drives the walk of state 43 and
	 * the charge of updateChargingBoss, swingSpeed the clip 92 dash (doubled for params[7] 4), and
	 * leapSpeed the launches of clip 117 and clip 128.
	 */
	private static int chargeSpeed = 100 << FixedPoint.shift;
	private static int swingSpeed = 300 << FixedPoint.shift;
	public static final int leapSpeed = 600 << FixedPoint.shift;

	/**
	 * Number of (x, y) pairs in spawnPoints that the random picks may use; each pair sits at index
	 * spot << 1 and (spot << 1) + 1 in whole units, so the 40 shorts hold at most 20 pairs.
	 */
	public static int waypointCount;
	public static short[] spawnPoints = new short[40];
	/**
	 * Arena edges in whole units: index 0 and 2 are the left and right x limits, index 3 is the
	 * floor y, and index 1 is a y threshold used on level 1. Every horizontal clamp is skipped
	 * when index 0 equals index 2.
	 */
	public static short[] arenaBounds = new short[4];
	/**
	 * Static, so shared by every instance: boss hits (params[7] 3 and up) add their damage here
	 * and state 33 ends early once it reaches 120. It is zeroed whenever a recovery starts or a
	 * boss fades out.
	 */
	private static int recoveryDamage;
	/**
	 * Number of valid entries in targetXs and targetYs, set when aiming ends and read by state 38;
	 * at most 5, the size of both arrays.
	 */
	private int targetCount;
	private int[] targetXs = new int[5];
	private int[] targetYs = new int[5];
	/**
	 * Aim point in fixed point, updated while aiming in states 37 and 44 and drawn by drawOverlay
	 * as a line from 58 units above the creature.
	 */
	private int aimX;
	private int aimY;
	/**
	 * State applied by the fade states 50 and 51 once the fade finishes; a value of 20 from state
	 * 50 starts the death state.
	 */
	private int nextState;
	/**
	 * Fade effect object created on entry to state 50 or 51 and removed when the fade completes;
	 * null while no fade is running.
	 */
	private Sprite attachedSprite;
	/**
	 * Three x stops for the params[7] 5 variant, 80 units apart; the walk of state 43 halts at the
	 * outer two with actionFlags 1 and at laneCenter without changing it.
	 */
	private static int laneLeft = 6467 << FixedPoint.shift;
	private static int laneCenter = 6547 << FixedPoint.shift;
	private static int laneRight = 6627 << FixedPoint.shift;
	/**
	 * Reach of 40 units added to the hit box on the facing side before a contact test with the
	 * player.
	 */
	private static int edgeOffset = 40 << FixedPoint.shift;
	/**
	 * Static orbit radius for kind 14, shared by every such sprite, so each shrink by
	 * Tuning.orbitShrink in orbit state 2 tightens all of their orbits at once.
	 */
	public static int attackRange;
	/**
	 * Horizontal orbit direction for kind 14 in state 2, taken from the sign of velX when the
	 * orbit begins.
	 */
	private boolean facingRight;
	/**
	 * Set by onEvent mode 10 action 4 for kind 18 and cleared once updateShooter has fired its
	 * single shot or finished its burst.
	 */
	private boolean spinRequested;
	/**
	 * Shots fired so far in the current fan: counts up to 12 in state 4 of updateHoveringBoss and
	 * up to 6 in the sweep of updateTwinBoss.
	 */
	private int spawnCount = 0;
	/**
	 * Base delay in ticks that states scale, for example reloadTime << 1 between sweep shots and
	 * reloadTime * 30 between volleys.
	 */
	private int reloadTime = 100;
	/**
	 * Static seed for the death scatter of updateHoveringBoss; it is scaled by 3/4 after each
	 * reseed so the five draws land on different points.
	 */
	private static long seed;
	/**
	 * Direction of the next sweep in updateTwinBoss: false steps the angle down from 225, true
	 * steps it up from 135, and it toggles after each sweep.
	 */
	private boolean mirrored;

	/**
	 * Runs updateBase, then the behaviour chosen by kind, then the hitCooldown countdown; kinds
	 * without a case get only updateBase and the countdown.
	 */
	public final void update() {
		updateBase();
		switch (kind) {
			case 8:
				updateCrusher();
				break;
			case 11: {
				// Kind 11 runs inline: priority -1, zero vertical acceleration and collision mask
				// 2 are forced on every update, so its states set velY directly.
				priority = -1;
				// Flag 4096 is cleared every update for ordinary creatures; variant 5 and
				// creatures with the Integer.MIN_VALUE flag keep whatever the states set.
				if (!hasFlag(Integer.MIN_VALUE) && params[7] != 5) {
					clearFlag(4096);
				}
				accelY = 0;
				Sprite.collisionMask = 2L;
				// The slam landing (35) and the strike or dash (32) hurt the player on contact for
				// 20.
				if (state == 35 || state == 32) {
					touchPlayer(20);
				}
				// Variants 0 to 2 without the Integer.MIN_VALUE flag react to the player entering
				// their forward reach while idle, aiming, firing or recovering: the aim marker is
				// dropped and the clip 91 strike of state 32 starts at once, cancelling any shot.
				if (!hasFlag(Integer.MIN_VALUE) && (params[7] != 3 && params[7] != 4 && params[7] != 5)
						&& (state == 12 || state == 37 || state == 38 || state == 33)) {
					int[] box = toWorldBox(hitBox);
					if (isFlipped()) {
						box[0] -= edgeOffset;
					} else {
						box[2] += edgeOffset;
					}
					if (Sprite.overlaps(box, Game.player.toWorldBox(Game.player.hitBox))) {
						if (linkedSprite != null && params[7] < 3) {
							linkedSprite.deactivate(true);
							linkedSprite = null;
						}
						setOpcode(32);
						animator.setDefaults(91, 1);
					}
				}
				switch (state) {
					case 0:
						// Waits until bounds2 is on screen; bosses (params[7] 3 and up) claim
						// Game.boss as soon as they are seen.
						if (Game.isInView(bounds2) && !hasFlag(Integer.MIN_VALUE)) {
							if (params[7] >= 3) {
								Game.boss = this;
							}
							if (params[7] == 5) {
								setOpcode(43);
								animator.setDefaults(111, -1);
								// Variant 5 makes a kind 11 companion in state 47, which copies
								// this creature's position each update while this creature has
								// flag 33554432.
								parent = Game.createObject(11, 9, posX, posY2);
								parent.animIndex = 2;
								parent.animator.frameHold = parent.animIndex;
								parent.animator.setDefaults(148, -1);
								parent.state = 47;
								parent.parent = this;
							} else {
								// Variant 4 starts with actionFlags 1 so its first choice in state
								// 12 is a free roll rather than a forced platform jump.
								if (params[7] == 4) {
									actionFlags = 1;
								}
								applyAction(12);
							}
						}
						break;
					case 5:
					case 33:
						// The test groups as (!done && recoveryDamage < 120) || current != 0. Recovery
						// ends when the clip finishes or when recoveryDamage reaches 120, and in both
						// cases only while clip 0 is the current clip.
						if (!animator.isDone() && recoveryDamage < 120 || animator.current != 0) {
							break;
						}
						// Variants 0 to 2 return to idle state 12 with ageTicks reset, so the next
						// attack waits another 15 frames; bosses fade out through state 50 to
						// reposition.
						if (params[7] < 3) {
							setOpcode(12);
							animator.setDefaults(0, -1);
							ageTicks = 0;
							break;
						}
						startFade(16, true);
						setOpcode(50);
						recoveryDamage = 0;
						break;
					case 12:
						// Idle: once ageTicks passes 15 * frameDelta an attack is chosen by
						// variant; the facing is refreshed every update before that.
						updateHeading();
						if (ageTicks > 15 * Game.frameDelta) {
							if (params[7] < 3) {
								// Variants 0 to 2 aim only while their hit box is on screen; off
								// screen the idle restarts, on screen the 10-update aim of state
								// 37 begins.
								targetCount = 1;
								if (!Game.isInView(toWorldBox(hitBox))) {
									setOpcode(12);
									animator.setDefaults(0, -1);
									ageTicks = 0;
								} else {
									setOpcode(37);
									Game.playMusic(40);
									phaseCounter = 10;
								}
							} else if (params[7] == 5) {
								// Variant 5 fades in at the lane opposite the player (a player
								// left of laneCenter puts it at laneRight) and then dashes in
								// state 49.
								startFade(16, false);
								setOpcode(51);
								animator.setDefaults(110, -1);
								nextState = 49;
								clearFlag(8);
								if (Game.player.posX < laneCenter) {
									posX = laneRight;
								} else {
									posX = laneLeft;
								}
								updateHeading();
							} else if (params[7] == 4) {
								// Variant 4 rolls, then overrides: a player more than
								// FixedPoint.scaleHigh below forces the volley (0), and
								// actionFlags 0 forces the platform jump (2). Choices 0 and 1
								// clear actionFlags while a jump leaves it at 1, so attacks and
								// jumps alternate unless the player is far below.
								int choice = Game.randomRange(0, 2);
								if (Game.player.posY2 - posY2 > FixedPoint.scaleHigh) {
									choice = 0;
								} else if (actionFlags == 0) {
									choice = 2;
								}
								if (choice == 0) {
									setOpcode(37);
									phaseCounter = 10;
									actionFlags = 0;
								} else if (choice == 1) {
									setOpcode(31);
									animator.setDefaults(90, 1);
									actionFlags = 0;
								} else {
									setOpcode(39);
									Game.playMusic(38);
									// pick the lowest free spawn platform
									Sprite sprite = Sprite.actorLists[3];
									Sprite lowest = null;
									int maxY = 0;
									while (sprite != null) {
										Sprite next = sprite.nextInList[3];
										if (sprite.kind == 39 && !sprite.hasFlag(8)) {
											if (sprite.posY2 >= maxY) {
												maxY = sprite.posY2;
												lowest = sprite;
											}
										}
										sprite = next;
									}
									// The gap to the chosen platform in whole units selects the
									// short jump clip 101 under 120 units and clip 102 otherwise.
									int dx = lowest.posX - posX >> FixedPoint.shift;
									if (Math.abs(dx) < 120) {
										animator.setDefaults(101, 1);
									} else {
										animator.setDefaults(102, 1);
									}
									actionFlags = 1;
								}
							} else if (!hasFlag(536870912) && Game.player.posY2 + Tuning.verticalReach >= arenaBounds[3] << FixedPoint.shift) {
								// The usual spot is player.posX - 40 units for an unflipped player
								// and + 40 for a flipped one; isPlayerInRange is false when that
								// spot would lie within 40 units of the arena edge, so the other
								// side is used instead.
								if (isPlayerInRange()) {
									if (!Game.player.isFlipped()) {
										posX = Game.player.posX - (40 << FixedPoint.shift);
									} else {
										posX = Game.player.posX + (40 << FixedPoint.shift);
									}
								} else if (Game.player.isFlipped()) {
									posX = Game.player.posX - (40 << FixedPoint.shift);
								} else {
									posX = Game.player.posX + (40 << FixedPoint.shift);
								}
								posY2 = arenaBounds[3] << FixedPoint.shift;
								startFade(16, false);
								setOpcode(51);
								nextState = 31;
							} else {
								// Level 0 always uses the jump slam; later levels roll between
								// slam (0), aim (1) and any other result, which changes nothing,
								// so the roll is made again on the next update.
								int choice = 0;
								if (Game.levelIndex > 0) {
									choice = Game.randomRange(0, 2);
								}
								if (choice == 0) {
									setOpcode(34);
									animator.setDefaults(14, 1);
								} else if (choice == 1) {
									setOpcode(37);
									Game.playMusic(40);
									phaseCounter = 10;
								}
							}
						}
						break;
					case 20:
						// Death: shake stops, and while this is the boss it sets
						// Game.cinematicActive true, Sprite.paused false and Sprite.soundEnabled
						// true on every update until removal.
						Game.setShake(0);
						if (Game.boss == this) {
							Game.cinematicActive = true;
							Sprite.paused = false;
							Sprite.soundEnabled = true;
						}
						if (linkedSprite != null) {
							linkedSprite.deactivate(true);
							linkedSprite = null;
						}
						// The sprite is removed only when the death clip ends, and Game.boss is
						// cleared only if it still points here.
						if (animator.isDone()) {
							clearFlag(128);
							setOpcode(0);
							deactivate(true);
							if (Game.boss == this) {
								Game.boss = null;
							}
						}
						break;
					case 31:
						// After the appearance clip, clip 89 leads to the standing strike (clip
						// 91) and clip 90 to the dash (clip 92) toward the player's side.
						updateHeading();
						if (animator.isDone()) {
							setOpcode(32);
							if (animator.current == 89) {
								Game.playMusic(28);
								animator.setDefaults(91, 1);
							} else {
								Game.playMusic(38);
								animator.setDefaults(92, 1);
								actionFlags = 0;
								// Variant 4 dashes at twice swingSpeed, 600 units instead of 300.
								int factor = 1;
								if (params[7] == 4) {
									factor = 2;
								}
								if (posX < Game.player.posX) {
									velX = swingSpeed * factor;
								} else {
									velX = -swingSpeed * factor;
								}
							}
						}
						break;
					case 32:
						// Clip 91 plays its strike sound on frames 4 and 8, then recovery starts
						// in state 33 with recoveryDamage reset.
						if (animator.current == 91) {
							updateHeading();
							if (animator.frame == 4 || animator.frame == 8) {
								Game.playMusic(28);
							}
							if (animator.isDone()) {
								setOpcode(33);
								animator.setDefaults(0, 1);
								recoveryDamage = 0;
							}
							break;
						}
						if (animator.current == 92) {
							// During the dash the x position is held inside the arena limits.
							if (arenaBounds[0] != arenaBounds[2]) {
								if (posX >> FixedPoint.shift >= arenaBounds[2]) {
									posX = arenaBounds[2] << FixedPoint.shift;
								} else if (posX >> FixedPoint.shift <= arenaBounds[0]) {
									posX = arenaBounds[0] << FixedPoint.shift;
								}
							}
							if (animator.isDone()) {
								// Below a third of maxCharges, variant 4 turns and dashes back
								// once: actionFlags records that the return pass was used, so the
								// next clip end goes to recovery.
								if (params[7] == 4 && charges < maxCharges / 3 && actionFlags == 0) {
									actionFlags = 1;
									setMirrored(!isFlipped());
									velX = -velX;
									animator.setDefaults(92, 1);
								} else {
									setOpcode(33);
									animator.setDefaults(0, 1);
									recoveryDamage = 0;
									velX = 0;
									actionFlags = 0;
								}
							}
						}
						break;
					case 34:
						// Horizontal drift stops once the creature passes the player's x, so the
						// slam comes down on the player's column.
						if (velX < 0 && posX < Game.player.posX || velX > 0 && posX > Game.player.posX) {
							posX = Game.player.posX;
							velX = 0;
						}
						if (animator.isDone()) {
							switch (animator.current) {
								case 14: {
									// velX = dx * tickRate / 5; with a per-update step of velX /
									// tickRate, the step the lane check of state 43 predicts, the
									// gap dx is covered in about five steps, so a gap of 50 units
									// moves 10 per step.
									int dx = Game.player.posX - posX;
									setFlag(4096);
									priority = -1;
									velX = dx * Game.tickRate / 5;
									velY = -300 << FixedPoint.shift;
									animator.setDefaults(15, 1);
									Game.playMusic(28);
									break;
								}
								// The airborne clips run 15, 97 and 16 in order; when the last
								// ends the creature falls at 300 units and the slam of state 35
								// begins.
								case 15:
									animator.setDefaults(97, 1);
									break;
								case 97:
									animator.setDefaults(16, 1);
									break;
								default:
									velX = 0;
									setOpcode(35);
									setFlag(4096);
									animator.setDefaults(93, 1);
									Game.playMusic(38);
									velY = 300 << FixedPoint.shift;
									break;
							}
						}
						break;
					case 35: {
						setFlag(4096);
						boolean landed;
						// Landing is tested against the floor row arenaBounds[3] and the position
						// is snapped to it so the slam never ends past the floor.
						if (posY2 >= arenaBounds[3] << FixedPoint.shift) {
							posY2 = arenaBounds[3] << FixedPoint.shift;
							landed = true;
						} else {
							landed = false;
						}
						// The screen shakes from touchdown until the slam clip ends, then recovery
						// starts with the shake cleared.
						if (landed) {
							Game.setShake(2);
							if (animator.isDone()) {
								clearFlag(4096);
								setOpcode(33);
								recoveryDamage = 0;
								velY = 0;
								animator.setDefaults(0, 1);
								Game.setShake(0);
							}
						}
						break;
					}
					case 37:
						// phaseCounter counts the 10 aiming updates down; the aim follows the
						// player until it reaches zero.
						phaseCounter--;
						if (phaseCounter <= 0) {
							setOpcode(38);
							animator.setDefaults(4, 1);
							// Variants other than 4 fire one shot at the player's position at the
							// moment the aim ends, and the aim marker switches to clip 3.
							if (params[7] != 4) {
								Game.playMusic(-1);
								targetCount = 1;
								targetXs[0] = Game.player.posX;
								targetYs[0] = Game.player.posY2;
								if (linkedSprite != null) {
									linkedSprite.animator.setDefaults(3, 1);
								}
								break;
							}
							// Variant 4 fires at several points across the view: 3 or 5 below a
							// third of health, 1 or 3 above, the smaller count on playerLevel 1.
							if (charges < maxCharges / 3) {
								targetCount = Game.playerLevel == 1 ? 3 : 5;
							} else {
								targetCount = Game.playerLevel == 1 ? 1 : 3;
							}
							// Each target x is random within its own equal slice of the
							// 240-unit-wide view; with targetCount 3 the slices start at cameraX,
							// cameraX + 80 and cameraX + 160, and every target takes the player's
							// y.
							for (int index = 0; index < targetCount; index++) {
								targetXs[index] = Game.randomRange(Game.cameraX + index * 240 / targetCount, Game.cameraX + (index + 1) * 240 / targetCount) << FixedPoint.shift;
								targetYs[index] = Game.player.posY2;
							}
							break;
						}
						if (params[7] != 4) {
							// The aim point sits 28 units from the player's feet toward the top;
							// the kind 24 marker is made on the first update and moved onto the
							// point after that.
							aimX = Game.player.posX;
							aimY = Game.player.posY2 - (28 << FixedPoint.shift);
							if (linkedSprite == null) {
								linkedSprite = Game.createObject(24, 36, aimX, aimY);
								linkedSprite.drawLayer = 100;
								linkedSprite.animator.setDefaults(0, -1);
								break;
							}
							linkedSprite.posX = aimX;
							linkedSprite.posY2 = aimY;
							break;
						}
						// Variant 4 sweeps its aim from the left edge of the view, 20 units per
						// update: at phaseCounter 9 it is 20 units in, at 1 it is 180.
						aimX = Game.cameraX << FixedPoint.shift;
						aimX += (10 - phaseCounter) * (20 << FixedPoint.shift);
						aimY = Game.player.posY2 - (28 << FixedPoint.shift);
						break;
					case 38:
						if (animator.isDone()) {
							Game.playMusic(39);
							// One shot per stored target, each from 58 units above the creature
							// toward 28 units above its target.
							for (int index = 0; index < targetCount; index++) {
								spawnEffect(3, 36, 5, targetXs[index], targetYs[index], posX, posY2);
							}
							setOpcode(33);
							animator.setDefaults(0, 1);
							if (linkedSprite != null) {
								linkedSprite.deactivate(true);
								linkedSprite = null;
							}
						}
						break;
					case 39:
						if (animator.isDone()) {
							// After the jump clip, variant 4 moves to a random free platform point
							// and idles with actionFlags 1, so its next roll is not forced into
							// another jump.
							int spot = randomSpawn();
							posX = spawnPoints[spot << 1] << FixedPoint.shift;
							posY2 = spawnPoints[(spot << 1) + 1] << FixedPoint.shift;
							setOpcode(12);
							animator.setDefaults(0, -1);
							actionFlags = 1;
						}
						break;
					case 43:
						// Variant 5 walks in its facing direction, with velX rewritten from the
						// flip on every update.
						velX = isFlipped() ? -chargeSpeed : chargeSpeed;
						phaseCounter = 0;
						// Reaching an outer lane stops it with actionFlags 1, which makes the next
						// return to state 43 flip it back toward the middle.
						if (posX <= laneLeft && velX < 0) {
							posX = laneLeft;
							velX = 0;
							setOpcode(44);
							actionFlags = 1;
							animator.setDefaults(119, -1);
							break;
						}
						if (posX >= laneRight && velX > 0) {
							posX = laneRight;
							velX = 0;
							setOpcode(44);
							actionFlags = 1;
							animator.setDefaults(119, -1);
							break;
						}
						// The centre lane is caught by predicting the next step velX / tickRate:
						// if posX is on one side of laneCenter and the step would cross it, it
						// snaps there and stops; actionFlags is not set, so its facing is kept.
						if (posX < laneCenter && posX + velX / Game.tickRate > laneCenter
								|| posX > laneCenter && posX + velX / Game.tickRate < laneCenter) {
							posX = laneCenter;
							velX = 0;
							setOpcode(44);
							animator.setDefaults(119, -1);
						}
						break;
					case 44:
						// Every 2 frames the aim moves to the next of five points; at 5 firing
						// starts with phaseCounter -1 so the first shot uses index 0.
						if (ageTicks >= 2 * Game.frameDelta) {
							phaseCounter++;
							ageTicks = 0;
							if (phaseCounter == 5) {
								setOpcode(45);
								phaseCounter = -1;
								animator.setDefaults(113, -1);
							}
						}
						// The five aim points trace a half circle: level to the left at 58 units
						// up, diagonally up-left with the rise equal to the horizontal gap,
						// straight up to the top of the view, diagonally up-right, and level to
						// the right.
						if (phaseCounter == 0) {
							aimX = Game.cameraX << FixedPoint.shift;
							aimY = posY2 - (58 << FixedPoint.shift);
							break;
						}
						if (phaseCounter == 1) {
							aimX = Game.cameraX << FixedPoint.shift;
							aimY = posY2 - (58 << FixedPoint.shift) - (posX - aimX);
							break;
						}
						if (phaseCounter == 2) {
							aimX = posX;
							aimY = Game.cameraY << FixedPoint.shift;
							break;
						}
						if (phaseCounter == 3) {
							aimX = Game.cameraX + 240 << FixedPoint.shift;
							aimY = posY2 - (58 << FixedPoint.shift) - (-posX + aimX);
							break;
						}
						if (phaseCounter == 4) {
							aimX = Game.cameraX + 240 << FixedPoint.shift;
							aimY = posY2 - (58 << FixedPoint.shift);
						}
						break;
					case 45:
						// Every 5 frames one shot fires at 180, 225, 270, 315 and then 0, matching
						// the aim sweep; ageTicks is reset only after a shot.
						if (ageTicks >= 5 * Game.frameDelta) {
							phaseCounter++;
							// After the fifth shot ageTicks keeps counting to 20 frames, then the
							// walk resumes, flipped if an outer lane had been reached.
							if (phaseCounter >= 5) {
								if (ageTicks >= 20 * Game.frameDelta) {
									setOpcode(43);
									animator.setDefaults(111, -1);
									phaseCounter = 0;
									if (actionFlags == 1) {
										setMirrored(!isFlipped());
									}
									actionFlags = 0;
								}
							} else {
								ageTicks = 0;
								Game.playMusic(39);
								targetCount = 1;
								if (phaseCounter == 0) {
									spawnShot(3, 36, 5, 180, posX, posY2);
								} else if (phaseCounter == 1) {
									spawnShot(3, 36, 5, 225, posX, posY2);
								} else if (phaseCounter == 2) {
									spawnShot(3, 36, 5, 270, posX, posY2);
								} else if (phaseCounter == 3) {
									spawnShot(3, 36, 5, 315, posX, posY2);
								} else if (phaseCounter == 4) {
									spawnShot(3, 36, 5, 0, posX, posY2);
								}
							}
						}
						break;
					case 46:
						// parent is the companion made on appearance; it keeps flag 8 while this
						// stagger lasts and loses it when the clip ends.
						parent.setFlag(8);
						// Under half health the stagger becomes clip 121 in state 48, and six
						// objects looked up by id are deactivated.
						if (charges < maxCharges / 2) {
							setOpcode(48);
							animator.setDefaults(121, 1);
							Game.findById(147).deactivate(true);
							Game.findById(152).deactivate(true);
							Game.findById(75).deactivate(true);
							Game.findById(39).deactivate(true);
							Game.findById(27).deactivate(true);
							Game.findById(28).deactivate(true);
						}
						if (animator.isDone()) {
							parent.clearFlag(8);
							setOpcode(43);
							animator.setDefaults(111, -1);
							phaseCounter = 0;
							if (actionFlags == 1) {
								setMirrored(!isFlipped());
							}
							actionFlags = 0;
						}
						break;
					case 47:
						// Companion: copies its parent's position while the parent has flag
						// 33554432 and deactivates itself on the first update that flag is
						// missing.
						if (!parent.hasFlag(33554432)) {
							deactivate(true);
							break;
						}
						posX = parent.posX;
						posY2 = parent.posY2;
						break;
					case 48:
						// After clip 121 the boss fades out and comes back in idle state 12.
						if (animator.isDone()) {
							startFade(16, true);
							setOpcode(50);
							animator.setDefaults(110, -1);
							nextState = 12;
						}
						break;
					case 49:
						// Dash contact damage is 20, and the shake is on only during clip 122, the
						// part isDashing reports.
						touchPlayer(20);
						if (isDashing()) {
							Game.setShake(2);
						} else {
							Game.setShake(0);
						}
						if (arenaBounds[0] != arenaBounds[2]) {
							if (posX >> FixedPoint.shift >= arenaBounds[2]) {
								posX = arenaBounds[2] << FixedPoint.shift;
							} else if (posX >> FixedPoint.shift <= arenaBounds[0]) {
								posX = arenaBounds[0] << FixedPoint.shift;
							}
						}
						// The clip chain runs 122, 116, 117: the last launches at leapSpeed toward
						// the player, and when it ends the boss fades out toward idle.
						if (animator.isDone()) {
							if (animator.current == 122) {
								updateHeading();
								animator.setDefaults(116, 1);
							} else if (animator.current == 116) {
								updateHeading();
								Game.playMusic(38);
								animator.setDefaults(117, 1);
								velX = posX > Game.player.posX ? -leapSpeed : leapSpeed;
							} else if (animator.current == 117) {
								startFade(16, true);
								setOpcode(50);
								animator.setDefaults(110, -1);
								nextState = 12;
								velX = 0;
							}
						}
						break;
					case 50:
						// Fade-out: the effect is made once per fade, and flag 8 is set while
						// fadeStep is below 8.
						if (attachedSprite == null) {
							attachedSprite = Game.createObject(11, 9, posX, posY2);
							attachedSprite.animator.setDefaults(109, -1);
							attachedSprite.parent = this;
							attachedSprite.state = 47;
							Game.playMusic(36);
						}
						if (fadeStep < 8) {
							setFlag(8);
						}
						if (isFadeDone()) {
							attachedSprite.deactivate(true);
							attachedSprite = null;
							// nextState 20 comes from the death fade set in onMessage; the death
							// state then removes the sprite after its clip.
							if (nextState == 20) {
								clearFlag(8);
								setOpcode(nextState);
							} else {
								resetFade();
								// Variant 4 reappears at a random free platform without a fade-in.
								if (params[7] == 4) {
									int spot = randomSpawn();
									posX = spawnPoints[spot << 1] << FixedPoint.shift;
									posY2 = spawnPoints[(spot << 1) + 1] << FixedPoint.shift;
									clearFlag(8);
									setOpcode(12);
									animator.setDefaults(0, -1);
								} else if (params[7] == 5) {
									// Variant 5 keeps flag 8 when heading for idle state 12 and
									// clears it for any other next state.
									if (nextState == 12) {
										setFlag(8);
									} else {
										clearFlag(8);
									}
									setOpcode(nextState);
									animator.setDefaults(0, -1);
								} else if (hasFlag(536870912) && Game.player.isOnGround() && (Game.levelIndex > 1
										|| Game.levelIndex == 0 && Game.player.posY2 + Tuning.verticalReach > arenaBounds[3] << FixedPoint.shift
										|| Game.levelIndex == 1 && posY2 < arenaBounds[1] << FixedPoint.shift)) {
									clearFlag(536870912);
									if (isPlayerInRange()) {
										if (!Game.player.isFlipped()) {
											posX = Game.player.posX - (40 << FixedPoint.shift);
										} else {
											posX = Game.player.posX + (40 << FixedPoint.shift);
										}
									} else if (Game.player.isFlipped()) {
										posX = Game.player.posX - (40 << FixedPoint.shift);
									} else {
										posX = Game.player.posX + (40 << FixedPoint.shift);
									}
									posY2 = Game.player.posY2;
									startFade(16, false);
									setOpcode(51);
									nextState = 31;
								} else {
									setFlag(536870912);
									// The waypoint is drawn directly from the first waypointCount
									// pairs, without the platform checks randomSpawn makes.
									int spot = Game.randomRange(0, waypointCount - 1);
									posX = spawnPoints[spot << 1] << FixedPoint.shift;
									posY2 = spawnPoints[(spot << 1) + 1] << FixedPoint.shift;
									startFade(16, false);
									setOpcode(51);
									nextState = 12;
									animator.setDefaults(0, -1);
								}
							}
						}
						break;
					case 51:
						// Fade-in: the counterpart of state 50, clearing flag 8 once fadeStep is
						// below 8.
						if (attachedSprite == null) {
							attachedSprite = Game.createObject(11, 9, posX, posY2);
							attachedSprite.animator.setDefaults(109, -1);
							attachedSprite.parent = this;
							attachedSprite.state = 47;
							Game.playMusic(36);
						}
						if (fadeStep < 8) {
							clearFlag(8);
						}
						if (isFadeDone()) {
							attachedSprite.deactivate(true);
							attachedSprite = null;
							// When the fade ends the creature faces the player and enters
							// nextState, with the clip that state needs.
							updateHeading();
							setOpcode(nextState);
							if (nextState == 31) {
								// Clip 89 (strike) is used on level 0, and on level 1 while the
								// creature is above arenaBounds[1]; every other case uses clip 90
								// (dash).
								if (Game.levelIndex != 0 && (Game.levelIndex != 1 || posY2 >= arenaBounds[1] << FixedPoint.shift)) {
									animator.setDefaults(90, 1);
								} else {
									animator.setDefaults(89, 1);
								}
							} else if (nextState == 49) {
								animator.setDefaults(122, 1);
							}
						}
						break;
					default:
						break;
				}
				break;
			}
			case 13:
				// Kind 13 spawner: frameHold is reset to 0 every update, and only the hit state
				// raises it.
				animator.frameHold = 0;
				switch (state) {
					case 0:
						// Spawning is gated on isFlagged(25); at most 10 minions are made in all,
						// since hitCounter must stay below 10.
						if (!isFlagged(25)) {
							if (animator.current == 3 && animator.isDone()) {
								animator.setDefaults(0, -1);
							}
							// With params[10] above 0 spawns come in bursts: once spawnTimer
							// reaches params[7], a minion is made each time it gets 500 past
							// params[7], after which it is set back to params[7]; after params[10]
							// minions the timer restarts at 0.
							if (params[10] != 0) {
								if (spawnTimer >= params[7] && hitCounter < 10) {
									if (spawnTimer >= params[7] + 500) {
										spawnMinion(params[9], params[8], params[11], posX, posY2, params[13] == 1);
										if (animator.current == 0) {
											animator.setDefaults(3, 1);
										}
										burstCount++;
										hitCounter++;
										spawnTimer = params[7];
									}
									if (burstCount >= params[10]) {
										burstCount = 0;
										spawnTimer = 0;
									}
								}
							} else if (spawnTimer >= params[7] && hitCounter < 10) {
								spawnMinion(params[9], params[8], params[11], posX, posY2, params[13] == 1);
								if (animator.current == 0) {
									animator.setDefaults(3, 1);
								}
								spawnTimer = 0;
								hitCounter++;
								if (hitCounter > 10) {
									hitCounter = 10;
								}
							}
						}
						break;
					case 5:
						// Hit flash: frameHold 1 for the first 2 frames, and idle resumes when the
						// hit clip ends.
						if (ageTicks < 2 * Game.frameDelta) {
							animator.frameHold = 1;
						}
						if (animator.isDone()) {
							setOpcode(0);
						}
						break;
					case 20:
						// Destruction clears flag 4096 and shakes the screen until the clip ends.
						clearFlag(16384);
						Game.setShake(2);
						if (animator.isDone()) {
							applyAction(-2);
							Game.setShake(0);
						}
						break;
					default:
						break;
				}
				break;
			case 14:
				animator.frameHold = animIndex;
				if (actionFlags >= 5 || actionFlags < 0) {
					new StringBuffer().append("Bee AI error, m_AI: ").append(actionFlags);
				}
				// Faces the player, with a dead zone of Tuning.strikeDistance on each side where
				// the current facing is kept.
				if (posX <= Game.player.posX - Tuning.strikeDistance) {
					setMirrored(false);
				} else if (posX >= Game.player.posX + Tuning.strikeDistance) {
					setMirrored(true);
				}
				// Touching the player costs the player 10 and kills the bee at once: the death
				// clip comes from placeActorsAtTiles and state 20 is assigned directly.
				if (state != 20 && state != -2 && Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
					Game.player.onMessage(this, 0, 0, 0, 10);
					placeActorsAtTiles();
					state = 20;
					Game.playMusic(33);
				}
				switch (state) {
					case 0:
						applyAction(1);
						break;
					case 1:
						// actionFlags selects the flight: 0 settles at a target height and then
						// charges sideways, 2 hops under gravity, 4 follows a flight path, and 1
						// and 3 close in at half speed.
						if (actionFlags != 3 && actionFlags != 1) {
							if (actionFlags == 0) {
								// With a hover offset the bee climbs or sinks toward waypointY and
								// charges toward the player's side once it crosses it; the
								// crossing is judged by the sign of velY.
								if (hoverOffset != 0 && waypointY != 0) {
									if (velY > 0 && posY2 >= waypointY || velY < 0 && posY2 <= waypointY) {
										if (posX > Game.player.posX) {
											velX = -Tuning.chaseSpeed;
										} else {
											velX = Tuning.chaseSpeed;
										}
										velY = 0;
										changeState(4);
										break;
									}
									if (posY2 > waypointY) {
										velY = -Tuning.chaseSpeed;
										break;
									}
									velY = Tuning.chaseSpeed;
									break;
								}
								// Target height is one player height from the feet by default;
								// crouching uses bounds2[1] plus half the height, and standing on
								// ground without dashing uses bounds2[1] plus or minus a quarter
								// height by the player's params[7].
								int playerHeight = Game.player.hitBox[3] - Game.player.hitBox[1];
								int targetY = Game.player.posY2 - playerHeight;
								if (Game.player.isCrouchState()) {
									targetY = Game.player.bounds2[1] + (playerHeight >> 1);
								} else if (Game.player.isOnGround() && !Game.player.isDashing()) {
									if (Game.player.params[7] == 0) {
										targetY = Game.player.bounds2[1] + (playerHeight >> 2);
									} else {
										targetY = Game.player.bounds2[1] - (playerHeight >> 2);
									}
								}
								if (velY > 0 && posY2 >= targetY || velY < 0 && posY2 <= targetY) {
									if (posX > Game.player.posX) {
										velX = -Tuning.chaseSpeed;
									} else {
										velX = Tuning.chaseSpeed;
									}
									velY = 0;
									changeState(4);
									break;
								}
								if (posY2 > targetY) {
									velY = -Tuning.chaseSpeed;
									break;
								}
								velY = Tuning.chaseSpeed;
								break;
							}
							if (actionFlags == 2) {
								if (posX > Game.player.posX) {
									velX = -Tuning.chaseSpeed;
								} else {
									velX = Tuning.chaseSpeed;
								}
								// A hopping bee starts with velY Tuning.jumpAccel and accelY
								// Tuning.gravityStep; state 4 then flips accelY around originY.
								velY = Tuning.jumpAccel;
								accelY = Tuning.gravityStep;
								changeState(4);
								break;
							}
							if (actionFlags == 4) {
								// follow the flight path one waypoint at a time
								waypointX = (Game.cameraX + Game.flightPaths[animState][pathIndex]) << 8;
								waypointY = (Game.cameraY + Game.flightPaths[animState][pathIndex + 1]) << 8;
								int destX = waypointX;
								int destY = waypointY;
								// angleOf is scaled by 360 / 256 into degrees (64 gives 90) for
								// the heading, and the bee moves at twice Tuning.chaseSpeed.
								setFacing(Game.angleOf(destX - posX, destY - posY2) * 360 / 256);
								setMotion(2 * Tuning.chaseSpeed, mirrorFlag);
								int stepX = Sprite.scaleStep(velX);
								int stepY = Sprite.scaleStep(velY);
								int nextX = posX + stepX;
								int nextY = posY2 + stepY;
								// Each axis snaps onto the waypoint when the gap left is within
								// one step, so the bee reaches it exactly instead of overshooting.
								if (Math.abs(destX - nextX) <= Math.abs(stepX)) {
									posX = destX;
								}
								if (Math.abs(destY - nextY) <= Math.abs(stepY)) {
									posY2 = destY;
								}
								if (posX == destX && posY2 == destY) {
									pathIndex += 2;
									// After the last pair motion stops and the bee waits in state
									// 3 with actionFlags 1, which makes it dive at the player.
									if (pathIndex >= Game.flightPaths[animState].length) {
										resetMotion();
										changeState(3);
										actionFlags = 1;
									}
								}
							}
							break;
						}
						// Approach at half chase speed; the horizontal speed changes only outside
						// the strikeDistance dead zone.
						if (posX >= Game.player.posX + Tuning.strikeDistance) {
							velX = -(Tuning.chaseSpeed >> 1);
						} else if (posX <= Game.player.posX - Tuning.strikeDistance) {
							velX = Tuning.chaseSpeed >> 1;
						}
						if (posY2 > Game.player.bounds2[1]) {
							velY = -(Tuning.chaseSpeed >> 1);
						} else {
							velY = Tuning.chaseSpeed >> 1;
						}
						if (actionFlags == 3) {
							// With actionFlags 3 the orbit begins within attackRange, recording
							// which way the bee was moving.
							if (Sprite.distance(posX - Game.player.posX, posY2 - Game.player.posY2) <= CreatureAI.attackRange) {
								changeState(2);
								if (velX >= 0) {
									facingRight = true;
								} else {
									facingRight = false;
								}
								velY = 0;
							}
							break;
						}
						// With actionFlags 1 the bee stops and waits in state 3 once within
						// Tuning.orbitRadius.
						if (actionFlags == 1 && Sprite.distance(posX - Game.player.posX, posY2 - Game.player.posY2) <= Tuning.orbitRadius) {
							resetMotion();
							changeState(3);
						}
						break;
					case 2: {
						if (facingRight) {
							velX = Tuning.chaseSpeed;
							if (posX > Game.player.posX && posX - Game.player.posX >= Tuning.orbitRadius) {
								facingRight = false;
							}
						} else {
							velX = -Tuning.chaseSpeed;
							if (posX < Game.player.posX && Game.player.posX - posX >= Tuning.orbitRadius) {
								facingRight = true;
							}
						}
						int halfHeight = Game.player.hitBox[3] - Game.player.hitBox[1] >> 1;
						// circle around the player
						int range = CreatureAI.attackRange;
						int speed = Tuning.chaseSpeed;
						// Offsets are scaled by 64 and divided by the radius, so tangentX is speed
						// * dy / range and tangentY is speed * dx / range. With dx equal to range
						// and dy 0 the bee moves purely vertically at full speed; the signs keep
						// the velocity across the offset, circling the player.
						int dx = Math.abs(posX - Game.player.posX) << 6;
						int dy = Math.abs(posY2 - Game.player.posY2) << 6;
						// range is held at 1 or more because attackRange keeps shrinking and could
						// reach zero.
						if (range <= 0) {
							range = 1;
						}
						int scaledX = dx / range;
						int tangentX = speed * (dy / range) >> 6;
						int tangentY = speed * scaledX >> 6;
						if (posY2 <= Game.player.posY2) {
							velX = tangentX;
						} else {
							velX = -tangentX;
						}
						if (posX <= Game.player.posX) {
							velY = -tangentY;
						} else {
							velY = tangentY;
						}
						// Farther than attackRange from the player's mid-height, the tangent is
						// replaced by a straight chase back toward it.
						if (Sprite.distance(posX - Game.player.posX, posY2 - (Game.player.posY2 - halfHeight)) > CreatureAI.attackRange) {
							if (posX >= Game.player.posX) {
								velX = -Tuning.chaseSpeed;
							} else if (posX <= Game.player.posX) {
								velX = Tuning.chaseSpeed;
							}
							if (posY2 > Game.player.posY2 - halfHeight) {
								velY = -Tuning.chaseSpeed;
							} else {
								velY = Tuning.chaseSpeed;
							}
						}
						// The player's velocity is added, so the orbit travels with the player.
						velX += Game.player.velX;
						velY += Game.player.velY;
						// Each time orbitTimer passes 3000 the shared attackRange drops by
						// Tuning.orbitShrink.
						if (orbitTimer > 3000) {
							orbitTimer = 0;
							CreatureAI.attackRange -= Tuning.orbitShrink;
						}
						break;
					}
					case 3:
						// After 1500 ageTicks the wait ends; with actionFlags 1 the bee first aims
						// at the player's top and sets off at Tuning.chaseSpeed, kept in priority.
						if (ageTicks > 1500) {
							if (actionFlags == 1) {
								setFacing(Game.angleOf(Game.player.posX - posX, Game.player.bounds2[1] - posY2) * 360 / 256);
								priority = Tuning.chaseSpeed;
								setMotion(priority, mirrorFlag);
							}
							changeState(4);
						}
						break;
					case 4:
						// Facing follows the sign of velX.
						if (velX >= 0) {
							setMirrored(false);
						} else {
							setMirrored(true);
						}
						// Hoppers flip accelY around originY: at or past it accelY becomes
						// negative, before it positive, so the bee bobs about that line.
						if (actionFlags == 2) {
							if (posY2 >= originY) {
								accelY = -Tuning.gravityStep;
							} else if (posY2 <= originY) {
								accelY = Tuning.gravityStep;
							}
						}
						// isFlagged(120) removes the bee.
						if (isFlagged(120)) {
							applyAction(-2);
						}
						break;
					case 5:
						// The hit state lasts one update and returns to flight state 1.
						state = 1;
						break;
					case 20:
						if (animator.isDone()) {
							applyAction(-2);
						}
						break;
					default:
						break;
				}
				break;
			case 16:
				updateFlyer();
				break;
			case 17:
				// Kind 17 hurts the player by its contactDamage on every update they overlap.
				if (state != 20 && state != -2 && Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
					Game.player.onMessage(this, 0, 0, 0, contactDamage);
				}
				switch (state) {
					case 0:
						if (posX <= Game.player.posX) {
							setMirrored(false);
							break;
						}
						setMirrored(true);
						break;
					// Hop sequence: each landing moves 5 to 6, 6 to 7, and 7 back to idle 0.
					case 5:
						if (isOnGround()) {
							applyAction(6);
						}
						break;
					case 6:
						if (isOnGround()) {
							applyAction(7);
						}
						break;
					case 7:
						if (isOnGround()) {
							applyAction(0);
						}
						break;
					case 8:
						// State 8 restores the state saved in lastOpcode by the last hit.
						state = lastOpcode;
						break;
					case 20:
						if (animator.isDone()) {
							applyAction(-2);
						}
						break;
					default:
						break;
				}
				break;
			case 18:
				updateShooter();
				break;
			case 25:
				updateWorm();
				break;
			case 33:
				updateBigCreature();
				break;
			case 37:
				updateHoveringBoss();
				break;
			case 41:
				updateTurret();
				break;
			case 42:
				updateEyeBoss();
				break;
			case 45:
				updateChargingBoss();
				break;
			case 46:
				updateTwinBoss();
				break;
			case 47:
				updateBossHand();
				break;
			case 48:
				updateFlyingBoss();
				break;
			case 53:
				updateFallingBlock();
				break;
			case 56:
				updateFallingWeight();
				break;
			case 57: {
				// Kind 57 holds its y at cameraY + 65, shifted by 8.
				posY2 = (Game.cameraY + 65) << 8;
				// After 1000 ageTicks in state 0 it makes a kind 25 worm whose bottom sits at the
				// top of the view, gives it this sprite's actionFlags and parent, and removes
				// itself.
				if (state == 0 && ageTicks > 1000) {
					Sprite worm = Game.createObject(25, 17, posX, posY2);
					worm.actionFlags = actionFlags;
					// actionFlags 1 gives phase 1, clip 3 and double health, the same set-up
					// spawnMinion uses.
					if (worm.actionFlags == 1) {
						worm.phase = 1;
						worm.animator.setDefaults(3, -1);
						worm.maxCharges <<= 1;
						worm.charges = worm.maxCharges;
					}
					worm.posX = posX;
					worm.posY2 = (Game.cameraY << 8) - (worm.hitBox[3] - worm.hitBox[1]);
					worm.parent = parent;
					applyAction(-2);
				}
				break;
			}
			default:
				break;
		}
		// hitCooldown counts down by frameDelta each update; onMessage ignores hits until it is
		// below 0.
		hitCooldown -= Game.frameDelta;
	}

	// Collision handler for CREATURE-type sprites.
	public final void onMessage(Sprite other, int type, int p2, int p3, int damage) {
		// Types 4 and 7 are ignored; type 0 is a hit carrying damage, and type 43 turns kind 33
		// and reverses kind 25.
		if (type != 4 && type != 7) {
			if (type == 0) {
				// Flag 268435456, set by onEvent mode 10 action 10 and cleared by mode 18 action
				// 10, makes the creature ignore hits.
				if (hasFlag(268435456)) {
					return;
				}
				// Kind 49 attackers clear the cooldown, so their hits are never held back by
				// hitCooldown.
				if (other.kind == 49) {
					hitCooldown = -1;
				}
				// States 20 to 22 take no hits, and a hit is taken only while hitCooldown is
				// negative.
				if ((state < 20 || state > 22) && hitCooldown < 0) {
					switch (kind) {
						case 11:
							// Flagged kind 11 creatures take no damage; a kind 49 shot that
							// strikes one is put into state 20 and stopped unless its animFlag is
							// 4.
							if (hasFlag(Integer.MIN_VALUE)) {
								if (other.kind == 49 && other.animFlag != 4 && other.state != 20) {
									other.applyAction(20);
									other.resetMotion();
								}
								return;
							}
							// Variant 5 can be hurt only while staggered (46) or dashing (49); a
							// kind 49 shot with animFlag 2 staggers it instead of hurting it.
							if (params[7] == 5) {
								if (other.kind == 49 && other.animFlag == 2) {
									state = 46;
									animator.setDefaults(120, 1);
									velX = 0;
									return;
								}
								if (state != 46 && state != 49) {
									return;
								}
							}
							// The fade states (50, 51), the slam (35) and the platform jump (39)
							// ignore hits; in other states the damage falls through to the shared
							// path after the switch.
							if (state != 50 && state != 51 && state != 35 && state != 39) {
								if (params[7] >= 3) {
									recoveryDamage += damage;
								}
								// A kind 50 hit effect is made only while spawnedChild is null,
								// with clip 99 plus Game.randomRange(0, 2), mirrored opposite to
								// the attacker's flip.
								if (spawnedChild == null) {
									spawnedChild = Game.createObject(50, 9, posX, posY2 - Tuning.verticalReach);
									spawnedChild.animator.setDefaults(99 + Game.randomRange(0, 2), 1);
									spawnedChild.parent = this;
									spawnedChild.setMirrored(!other.isFlipped());
								}
								break;
							}
							return;
						case 13:
							// Kinds 13, 14, 17, 18 and 25 enter their hit state and get a 300-tick
							// cooldown.
							setOpcode(5);
							animator.setDefaults(1, 1);
							hitCooldown = 300;
							break;
						case 14:
							setOpcode(5);
							hitCooldown = 300;
							break;
						case 16:
							// Kind 16 reacts unless idle or already in 166 or 167; variants under
							// animState 3 enter action 166, whose clip end resumes flight in
							// updateFlyer, and a kind 49 attacker is removed.
							if (state != 0 && state != 167 && state != 166) {
								if (animState < 3) {
									applyAction(166);
								}
								// The hit effect is kept in linkedSprite so state 166 of
								// updateFlyer can keep it on the flyer.
								linkedSprite = spawnHitEffect(isFlipped(), 1);
								if (linkedSprite != null) {
									linkedSprite.setPosition(posX, posY2);
								}
								if (other.kind == 49) {
									other.applyAction(-2);
								}
							}
							break;
						case 17:
							// Kind 17 saves its state so state 8 can restore it.
							lastOpcode = state;
							state = 5;
							hitCooldown = 300;
							break;
						case 18:
							applyAction(5);
							hitCooldown = 300;
							break;
						case 25:
							applyAction(5);
							hitCooldown = 300;
							break;
						case 33:
							// Kind 33 builds body box 1 and weak box 2 in world space and tests
							// both against Sprite.tmpCoords; a body hit lowers charges directly,
							// and a weak-point hit drains the aimFlags shield first.
							if (state != 0 && state != 4 && !hasFlag(Integer.MIN_VALUE)) {
								int[] bodyBox = {0, 0, 0, 0};
								int[] weakBox = {0, 0, 0, 0};
								fillOffsets(bodyBox, 1);
								transformVertices(bodyBox);
								fillOffsets(weakBox, 2);
								transformVertices(weakBox);
								if (Sprite.overlaps(bodyBox, Sprite.tmpCoords)) {
									charges -= damage;
									break;
								}
								// The hit effect is placed on the weak box's edge chosen by flip
								// (index 2 when flipped, index 0 otherwise) at its vertical
								// middle.
								if (Sprite.overlaps(weakBox, Sprite.tmpCoords) && aimFlags > 0) {
									Sprite effect = spawnHitEffect(!isFlipped(), 1);
									if (effect != null) {
										effect.posX = isFlipped() ? weakBox[2] : weakBox[0];
										effect.posY2 = (weakBox[1] + weakBox[3]) / 2;
									}
									aimFlags -= damage;
									// When the shield runs out on the stationary form (animState
									// 1) clip 9 plays and a marker is made; animState 4 also loses
									// charges from weak-point hits.
									if (aimFlags <= 0 && animState == 1) {
										animator.setDefaults(9, 1);
										updateTargeting();
									}
									if (animState == 4) {
										charges -= damage;
									}
								}
							}
							break;
						case 37:
							// Kind 37 sheds debris on every hit outside idle and death, then takes
							// the damage on the shared path.
							if (state != 0 && state != 20) {
								spawnDebris();
							}
							break;
						case 41:
							// Kind 41 with params[7] 1 is immune, as are hits from attackers with
							// animFlag 10 or 11.
							if (params[7] == 1) {
								return;
							}
							if (other.animFlag == 10) {
								return;
							}
							if (other.animFlag == 11) {
								return;
							}
							charges -= damage;
							break;
						case 42:
							// Kind 42: a kind 56 attacker always deals 100, and a kind 49 hit
							// while waiting (4) or already reacting (8) restarts the reaction in
							// state 8 with clip 1.
							if (other.kind == 56) {
								damage = 100;
							}
							if (other.kind == 49 && (state == 4 || state == 8)) {
								state = 8;
								ageTicks = 0;
								if (animator.current != 1) {
									animator.setDefaults(1, 1);
								}
							}
							charges -= damage;
							break;
						case 45:
							// Kind 45 ignores hits while its block effect exists in parent, and in
							// states 105, 106 and 102 it ignores every hit.
							if (parent != null) {
								if (other.kind == 49 && other.animFlag != 4 && other.state != 20) {
									other.applyAction(20);
									other.resetMotion();
								}
								return;
							}
							if (state != 105 && state != 106 && state != 102) {
								// When the creature faces the player, hits from anything but kind
								// 59 are blocked. A block effect is made (followed and removed in
								// updateChargingBoss) and no damage is dealt.
								if (other.kind != 59
										&& (posX < Game.player.posX && !isFlipped() || posX > Game.player.posX && isFlipped())) {
									parent = Game.createObject(11, 9, posX, posY2);
									parent.animator.setDefaults(124, 1);
									parent.setMirrored(isFlipped());
									parent.animator.frameHold = 2;
									if (other.kind == 49 && other.animFlag != 4 && other.state != 20) {
										other.applyAction(20);
										other.resetMotion();
									}
									return;
								}
								break;
							}
							return;
						case 53:
							// Kind 53 breaks only while falling in state 3.
							if (state == 3) {
								state = 20;
								animator.setDefaults(7, 1);
								Game.playMusic(43);
							}
							break;
						case 54:
							charges -= damage;
							break;
						case 56:
							// Kind 56 reacts only while falling: above 5000 charges it loses the
							// damage here, and with posY2 positive it is pushed sideways at
							// Sprite.driftSpeed in the direction of the attacker's velX.
							if (velY > 0) {
								if (charges > 5000) {
									charges -= damage;
								}
								if (posY2 > 0) {
									if (other.velX >= 0) {
										velX = Sprite.driftSpeed;
									} else {
										velX = -Sprite.driftSpeed;
									}
								}
							}
							break;
						default:
							break;
					}
					// A kind 56 attacker is spent: its charges go to 0, which updateFallingWeight
					// treats as destroyed.
					if (other.kind == 56) {
						other.charges = 0;
					}
					// Kinds 41, 42 and 54 have lost the damage in the switch. Every other kind except
					// 33 loses it here; kind 33 loses it only for hits from kind 59.
					if (kind != 33 && kind != 41 && kind != 42 && kind != 54 || kind == 33 && other.kind == 59) {
						charges -= damage;
					}
					// A surviving creature plays its kind's hit sound; at zero or below, charges
					// is clamped to 0 and the kind's death begins.
					if (charges > 0) {
						Game.playHitSound(kind);
						if (kind == 20) {
							animator.setDefaults(1, -1);
						}
					} else {
						charges = 0;
						if (kind == 45) {
							Game.playMusic(37);
							setOpcode(20);
							animator.setDefaults(7, 1);
							linkedSprite = Game.createObject(24, 36, posX, posY2);
							linkedSprite.animator.setDefaults(9, 1);
						} else if (11 == kind) {
							// Kind 11 variant 0 fades out first with nextState 20, so state 50
							// starts the death when the fade ends; other variants die at once.
							Game.playMusic(37);
							if (params[7] == 0) {
								setOpcode(50);
								animator.setLoopedDefaults(0, 1, true);
								nextState = 20;
								if (linkedSprite != null) {
									linkedSprite.deactivate(true);
									linkedSprite = null;
								}
							} else {
								setOpcode(20);
								animator.setDefaults(7, 1);
							}
						} else if (13 == kind) {
							setOpcode(20);
							animator.setDefaults(2, 1);
							placeActorsAtTiles();
						} else if (14 == kind) {
							setOpcode(20);
							animator.setDefaults(1, 1);
							placeActorsAtTiles();
						} else if (17 == kind) {
							applyAction(20);
						} else if (18 == kind) {
							applyAction(20);
							// Kind 18 with params[21] above 0 fires one shot at 180 as it dies.
							if (params[21] > 0) {
								shootAt(2, 180, false, 0, 0, 0);
							}
							placeActorsAtTiles();
						} else if (25 == kind) {
							applyAction(20);
							if (phase == 1) {
								animator.setDefaults(4, 1);
							}
							placeActorsAtTiles();
						} else if (kind == 20) {
							// Kind 20 leaves a kind 19 pickup in Sprite.dropState and is
							// deactivated at once.
							Sprite drop = Game.createObject(19, 33, posX, posY2);
							drop.state = Sprite.dropState;
							drop.animator.setDefaults(0, -1);
							drop.updateBounds();
							deactivate(true);
						} else if (kind == 16 && animState >= 3) {
							state = 20;
							animator.setDefaults(8, 1);
							attackPower3 = 0;
							placeActorsAtTiles();
							Game.playMusic(33);
						}
						// The kill count rises on every hit that leaves charges at zero, whatever
						// the kind.
						Game.killCount++;
					}
					// Knockback sets velX from the attacker's facingSpeed of Tuning.knockbackSpeed,
					// only when hasGroundAttr(3) holds.
					if ((other.kind == 1 && other.state == 111 || other.kind == 49 && other.animFlag == 4) && hasGroundAttr(3)) {
						velX = other.facingSpeed(Tuning.knockbackSpeed);
					}
					// A kind 49 attacker is consumed by the hit, put into state 20 with motion
					// stopped, unless its animFlag is 4 or it is already in state 20.
					if (other.kind == 49 && other.animFlag != 4 && other.state != 20) {
						other.applyAction(20);
						other.resetMotion();
						return;
					}
				}
			} else if (type == 43) {
				// Kind 33 turns around unless idle, dying, or in animState 2 or 3: the companion
				// mirrors with it, mirrorFlag becomes 0 or Game.FIXED_180, and the 7680 movement
				// mask is applied again in the new direction.
				if (kind == 33) {
					if (state != 0 && state != 4 && animState != 3 && animState != 2) {
						if (isFlipped()) {
							setMirrored(false);
							if (parent != null) {
								parent.setMirrored(false);
							}
							mirrorFlag = 0;
						} else {
							setMirrored(true);
							if (parent != null) {
								parent.setMirrored(true);
							}
							mirrorFlag = Game.FIXED_180;
						}
						applyActionMask(7680);
						if (isBoss()) {
							Game.playMusic(30);
							return;
						}
					}
				} else if (kind == 25) {
					// A crawling worm (state 11) reverses at Tuning.wanderSpeed; one in state 13
					// or 15 returns to idle.
					if (state == 11) {
						if (velX < 0) {
							setMirrored(false);
							velX = Tuning.wanderSpeed;
							return;
						}
						setMirrored(true);
						velX = -Tuning.wanderSpeed;
						return;
					}
					if (state == 13 || state == 15) {
						applyAction(0);
					}
				}
			}
		}
	}

	/**
	 * Mode 10 and mode 18 act on the action number in flags. Mode 3 resets state and reads health
	 * and contact damage from StageTables.
	 */
	public final void onEvent(int mode, int flags) {
		// Mode 10 enters an action, flags being the action number; kind 8 reloads its ammo set on
		// every entry.
		if (mode == 10) {
			switch (kind) {
				case 8:
					ammo = Sprite.spriteSet(1);
					break;
				default:
					break;
			}
			switch (flags) {
				// Action 0 picks the idle clip per kind; kind 13 takes it from params[6].
				case 0:
					if (kind == 25) {
						animator.setDefaults(0, -1);
						return;
					}
					if (kind == 13) {
						animator.setDefaults(params[6], -1);
						return;
					}
					if (kind == 53) {
						animator.setDefaults(6, -1);
						return;
					}
					if (kind == 16) {
						if (animState < 3) {
							animator.setDefaults(0, -1);
							return;
						}
						animator.setDefaults(6, -1);
						return;
					}
					break;
				case 4:
					if (kind == 18) {
						// Action 4 only requests the shot; updateShooter fires it when the fire
						// box allows.
						spinRequested = true;
						return;
					}
					break;
				case 5:
					if (kind == 17) {
						// Action 5 makes kind 17 hop toward the player's side at
						// Tuning.wanderSpeedAlt with vertical speed Tuning.spinSpeed.
						if (posX <= Game.player.posX) {
							velX = Tuning.wanderSpeedAlt;
							setMirrored(false);
						} else {
							velX = -Tuning.wanderSpeedAlt;
							setMirrored(true);
						}
						velY = Tuning.spinSpeed;
						return;
					}
					break;
				case 7:
					resetMotion();
					return;
				case 9:
					// Action 9 sets flag 8, restarts spawnTimer and stops motion; state 9 of
					// updateShooter then counts spawnTimer up to params[16] before a respawn.
					setFlag(8);
					spawnTimer = 0;
					resetMotion();
					return;
				case 10:
					// Action 10 is the respawn: the hit-immunity flag goes on, flag 8 off, sheet
					// 16 is loaded, and contact damage comes from the tables; health comes from
					// params[20], doubled away from playerLevel 1.
					setFlag(268435456);
					clearFlag(8);
					animator.setSheet(Game.sheets[16]);
					if (Game.playerLevel == 1) {
						// StageTables rows are [kind, health, contact damage], and the last row
						// matching kind wins. Player level 1 reads levelRows; other levels read
						// hardLevelRows.
						for (int row = 0; row < StageTables.levelRows.length; row++) {
							if (StageTables.levelRows[row][0] == kind) {
								contactDamage = StageTables.levelRows[row][2];
							}
						}
						charges = maxCharges = params[20];
						return;
					}
					for (int row = 0; row < StageTables.hardLevelRows.length; row++) {
						if (StageTables.hardLevelRows[row][0] == kind) {
							contactDamage = StageTables.hardLevelRows[row][2];
						}
					}
					charges = maxCharges = 2 * params[20];
					return;
				case 15:
					// Action 15 starts the worm tilt: velY is stored as the timer value and
					// attackTimer takes the slope's sign; flag 32768 stays set until mode 18
					// action 15.
					setTimerValue(velY);
					attackTimer = withSlopeSign(Tuning.spinTime);
					setFlag(32768);
					break;
				case 20:
					// Action 20 is death, differing only in sounds and clips per kind; a kind 25
					// jumper (actionFlags 2) fires one kind 14 shot, and its sound plays only on
					// screen, 33 with health gone and 43 otherwise.
					if (kind != 1) {
						if (kind == 13) {
							animator.setDefaults(2, 1);
							placeActorsAtTiles();
							Game.playMusic(32);
							return;
						}
						if (kind == 53) {
							animator.setDefaults(7, 1);
							return;
						}
						if (kind == 25) {
							if (actionFlags == 2) {
								shootAt(14, 0, false, 0, 0, 0);
							}
							placeActorsAtTiles();
							if (Game.isInView(bounds2)) {
								if (charges <= 0) {
									Game.playMusic(33);
									return;
								}
								Game.playMusic(43);
								return;
							}
							break;
						}
						if (kind != 14 && kind != 18) {
							break;
						}
						Game.playMusic(33);
						return;
					}
					break;
				case 160:
					// Actions 160 to 165 set kind 16 headings; 160 applies to any kind, pointing
					// at Game.FIXED_180 at the speed in priority and reloading attackPower3 from
					// params[12] as the drop cooldown.
					mirrorFlag = Game.FIXED_180;
					setHeadingSpeed(priority, 0, mirrorFlag);
					attackPower3 = params[12];
					return;
				case 161:
					if (kind == 16) {
						startDrop();
						return;
					}
					break;
				case 162:
					if (kind == 16) {
						if (animState == 0) {
							// Action 162 follows a drop hit: animState 0 heads at 225 with the
							// player to its left or 315 otherwise and gets an extra 25600 push
							// toward Game.FIXED_270; other variants head at 0 or 180.
							if (Game.player.posX < posX) {
								setFacing(225);
							} else {
								setFacing(315);
							}
							setMotion(priority, mirrorFlag);
							addVelocity(25600, Game.FIXED_270);
							return;
						}
						if (Game.player.posX < posX) {
							setFacing(0);
						} else {
							setFacing(180);
						}
						setMotion(priority, mirrorFlag);
						return;
					}
					break;
				case 163:
					if (kind == 16) {
						mirrorFlag = Game.FIXED_270;
						setHeadingSpeed(priority, 0, mirrorFlag);
						return;
					}
					break;
				case 164:
					if (kind == 16) {
						// Action 164 starts a sweep toward the player's side: mirrorFlag 0 and
						// unflipped when the player is at or right of it.
						if (posX <= Game.player.posX) {
							mirrorFlag = 0;
							setMirrored(false);
						} else {
							mirrorFlag = Game.FIXED_180;
							setMirrored(true);
						}
						setHeadingSpeed(priority, 500, mirrorFlag);
						return;
					}
					break;
				case 165:
					if (kind == 16) {
						mirrorFlag = Game.FIXED_90;
						setHeadingSpeed(priority, 0, mirrorFlag);
						return;
					}
					break;
				case 166:
					if (kind == 16) {
						return;
					}
					break;
				default:
					break;
			}
			return;
		}
		// Mode 18 leaves an action.
		if (mode == 18) {
			switch (flags) {
				case 10:
					// Leaving the respawn action 10 drops the immunity and restarts the patrol
					// along x when actionFlags is 1, else along y.
					clearFlag(268435456);
					if (actionFlags == 1) {
						velX = Tuning.patrolSpeed;
						return;
					}
					velY = Tuning.patrolSpeed;
					return;
				case 13:
					attackClock = 0;
					break;
				case 15:
					clearFlag(32768);
					return;
				case 20:
					return;
				default:
					break;
			}
			return;
		}
		// Mode 3 resets: state 0, then each StageTables row for this kind sets contact damage and,
		// when its health entry is positive, both charges and maxCharges; the kind switch below
		// may then override them.
		if (mode == 3) {
			state = 0;
			if (Game.playerLevel == 1) {
				for (int row = 0; row < StageTables.levelRows.length; row++) {
					if (StageTables.levelRows[row][0] == kind) {
						if (StageTables.levelRows[row][1] > 0) {
							charges = maxCharges = StageTables.levelRows[row][1];
						}
						contactDamage = StageTables.levelRows[row][2];
					}
				}
			} else {
				for (int row = 0; row < StageTables.hardLevelRows.length; row++) {
					if (StageTables.hardLevelRows[row][0] == kind) {
						if (StageTables.hardLevelRows[row][1] > 0) {
							charges = maxCharges = StageTables.hardLevelRows[row][1];
						}
						contactDamage = StageTables.hardLevelRows[row][2];
					}
				}
			}
			switch (kind) {
				case 11:
					if (!hasFlag(Integer.MIN_VALUE)) {
						// Kind 11 variants 0 to 2 get 150; bosses take params[8] and claim
						// Game.boss.
						if (params[7] < 3) {
							maxCharges = 150;
							charges = 150;
							return;
						}
						charges = maxCharges = params[8];
						Game.boss = this;
						if (params[7] == 5) {
							animIndex = 2;
							animator.frameHold = animIndex;
							return;
						}
					}
					break;
				case 13:
					if (params[12] != -1) {
						charges = maxCharges = params[12];
						return;
					}
					break;
				case 14:
					if (animator != null) {
						animator.setDefaults(0, -1);
						return;
					}
					break;
				case 16:
					ammo = Sprite.spriteSet(2);
					if (animState >= 3) {
						charges = 100;
						return;
					}
					charges = 50;
					return;
				case 18:
					if (actionFlags == 1) {
						ammo = Sprite.spriteSet(4);
					} else {
						ammo = Sprite.spriteSet(3);
					}
					attackClock = params[17];
					charges = maxCharges = params[20];
					// Kind 18 doubles its health on playerLevel 2.
					if (Game.playerLevel == 2) {
						maxCharges <<= 1;
						charges = maxCharges;
						return;
					}
					break;
				case 20:
					charges = params[8];
					return;
				case 25:
					ammo = Sprite.spriteSet(5);
					// Kind 25 doubles on level 5 and again for actionFlags 1, so a phase-1 worm on
					// level 5 has four times the maxCharges it started with.
					if (Game.levelIndex == 5) {
						maxCharges <<= 1;
					}
					if (actionFlags == 1) {
						maxCharges <<= 1;
					}
					charges = maxCharges;
					return;
				case 33:
					// Kind 33 in animState 4 gets 200 health and a 200 shield; the other forms get
					// 300 health and a 100 shield.
					if (animState == 4) {
						maxCharges = 200;
						aimFlags = 200;
						charges = 200;
						return;
					}
					maxCharges = 300;
					charges = 300;
					aimFlags = 100;
					return;
				case 37:
					maxCharges = 500;
					charges = 500;
					break;
				case 45:
					charges = maxCharges = params[7];
					animIndex = 2;
					animator.frameHold = animIndex;
					Game.boss = this;
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Builds a creature from its kind and level data and registers it in actor list 1.
	 */
	public static Sprite createSprite(int kind, int entityIndex, short[] data) {
		CreatureAI creature = new CreatureAI();
		creature.initFromData(kind, data);
		Sprite.addToList(creature, 1);
		return creature;
	}

	/**
	 * True while parent is a kind 11 sprite without flag 8.
	 */
	public final boolean isRiding() {
		if (parent != null && parent.kind == 11 && !parent.hasFlag(8)) {
			return true;
		}
		return false;
	}

	/**
	 * True only during clip 122 of the dash state 49.
	 */
	public final boolean isDashing() {
		if (state == 49 && animator.current == 122) {
			return true;
		}
		return false;
	}

	/**
	 * Picks a spawn point whose y lies between cameraY and cameraY + 320 and that sits on a free
	 * kind 39 platform; the first pass also needs the point within FixedPoint.scaleHigh of the
	 * player's y, and the second pass drops that test.
	 */
	private int randomSpawn() {
		int maxY = 320 + Game.cameraY;
		byte[] spots = new byte[waypointCount];
		int last = -1;
		for (byte spot = 0; spot < waypointCount; spot++) {
			if (spawnPoints[(spot << 1) + 1] <= maxY
					&& spawnPoints[(spot << 1) + 1] >= Game.cameraY
					&& isSpawnFree(spot, true)) {
				// spots collects matching indices in order and last is the highest filled slot, so
				// the draw is over spots[0] to spots[last].
				spots[last + 1] = spot;
				last++;
			}
		}
		if (last == -1) {
			last = -1;
			for (byte spot = 0; spot < waypointCount; spot++) {
				if (spawnPoints[(spot << 1) + 1] <= maxY
						&& spawnPoints[(spot << 1) + 1] >= Game.cameraY
						&& isSpawnFree(spot, false)) {
					spots[++last] = spot;
				}
			}
		}
		return spots[Game.randomRange(0, last)];
	}

	/**
	 * Scans actor list 3 for kind 39 sprites; the point counts as free when one without flag 8
	 * contains it, it is more than FixedPoint.scaleLow from the player horizontally, and, when
	 * asked, within FixedPoint.scaleHigh vertically. targetState is the spawn point index.
	 */
	private static boolean isSpawnFree(int targetState, boolean minDistanceCheck) {
		Sprite sprite1 = Sprite.actorLists[3];
		while (sprite1 != null) {
			Sprite next = sprite1.nextInList[3];
			if (sprite1.kind != 39) {
				sprite1 = next;
				continue;
			}
			// spawnPoints holds whole units, so the point is shifted into fixed point before the
			// containment test.
			int x = spawnPoints[targetState << 1] << FixedPoint.shift;
			int y = spawnPoints[(targetState << 1) + 1] << FixedPoint.shift;
			if (Sprite.contains(x, y, sprite1.toWorldBox(sprite1.localBox(new int[4]))) && !sprite1.hasFlag(8)
					&& Math.abs(x - Game.player.posX) > FixedPoint.scaleLow
					&& (!minDistanceCheck || Math.abs(y - Game.player.posY2) < FixedPoint.scaleHigh)) {
				return true;
			}
			sprite1 = next;
		}
		return false;
	}

	/**
	 * Fires a kind 49 shot from 58 units above (fromX, fromY) toward 28 units above (toX, toY).
	 * originX and originY are whole units. The angle is in degrees, with 90 added before
	 * attachWithAngles, as in spawnShot.
	 */
	private void spawnEffect(int shotType, int sheet, int clip, int toX, int toY, int fromX, int fromY) {
		Sprite shot = Game.createObject(49, 36, 0, 0);
		shot.animator.setDefaults(clip, -1);
		shot.animFlag = 3;
		shot.setPosition(fromX, fromY - (58 << FixedPoint.shift));
		// The angle is worked out in whole units, with the same offsets applied: 58 above the
		// source and 28 above the target.
		int targetX = toX >> FixedPoint.shift;
		int targetY = toY >> FixedPoint.shift;
		int startX = fromX >> FixedPoint.shift;
		int startY = fromY >> FixedPoint.shift;
		startY -= 58;
		targetY -= 28;
		shot.originX = startX;
		shot.originY = startY;
		// angleOf is scaled by 360 / 256 into degrees, so 64 becomes 90 and, with 90 added, 180 is
		// passed on.
		int angle = Game.angleOf(targetX - startX, targetY - startY) * 360 / 256;
		angle += 90;
		shot.attachWithAngles(false, angle, angle, Tuning.bulletSpeed);
		shot.parent = this;
		shot.updateBounds();
	}

	/**
	 * Fires a kind 49 shot at the fixed angle in degrees from 58 units above (fromX, fromY); its
	 * origin is recorded 150 units above.
	 */
	private void spawnShot(int shotType, int sheet, int clip, int angle, int fromX, int fromY) {
		Sprite shot = Game.createObject(49, 36, 0, 0);
		shot.animator.setDefaults(5, -1);
		shot.animFlag = 3;
		shot.setPosition(fromX, fromY - (58 << FixedPoint.shift));
		int startX = fromX >> FixedPoint.shift;
		// Here the angle arrives already in degrees and only Game.FIXED_90 is added; nothing is
		// aimed.
		int startY = (fromY >> FixedPoint.shift) - 150;
		shot.originX = startX;
		shot.originY = startY;
		angle += Game.FIXED_90;
		shot.attachWithAngles(false, angle, angle, Tuning.bulletSpeed);
		shot.parent = this;
		shot.updateBounds();
	}

	final void drawOverlay() {
		// Nothing is drawn while ageTicks is below one frameDelta.
		if (ageTicks < Game.frameDelta) {
			return;
		}
		// The aim point is moved to screen space and three lines run from 58 pixels above the
		// screen position: the main line and one shifted a pixel up and one a pixel down, each in
		// its own colour.
		int aimScreenX = Game.toScreen(aimX) - Game.cameraX;
		int aimScreenY = Game.toScreen(aimY) - Game.cameraY;
		Game.graphics.setColor(-4973026);
		Game.graphics.drawLine(screenX, screenY - 58, aimScreenX, aimScreenY);
		Game.graphics.setColor(-2343876);
		Game.graphics.drawLine(screenX, screenY - 58 - 1, aimScreenX, aimScreenY - 1);
		Game.graphics.setColor(-7864320);
		Game.graphics.drawLine(screenX, screenY - 58 + 1, aimScreenX, aimScreenY + 1);
	}

	private static boolean isPlayerInRange() {
		// Tests whether the spot 40 units from the player on the side opposite its flip is inside
		// the arena: a flipped player must be more than 40 units left of the right edge, an
		// unflipped one more than 40 right of the left edge.
		if (Game.player.isFlipped()
				&& Game.player.posX < arenaBounds[2] - 40 << FixedPoint.shift) {
			return true;
		}
		if (!Game.player.isFlipped()
				&& Game.player.posX > arenaBounds[0] + 40 << FixedPoint.shift) {
			return true;
		}
		return false;
	}

	/**
	 * Kind 45 charges along the floor, leaps between walls, shoots, and fires fans, using the fade
	 * states 105 and 106 to reposition. It hurts the player for 20 on contact in every state but
	 * death, and at the end of each update keeps its block effect in parent on its position.
	 */
	private void updateChargingBoss() {
		priority = -1;
		accelY = 0;
		Sprite.collisionMask = 2L;
		if (state != 20) {
			touchPlayer(20);
		}

		switch (state) {
			case 0:
				// Pinned to the floor until on screen.
				posY2 = arenaBounds[3] << FixedPoint.shift;
				if (Game.isInView(bounds2)) {
					setOpcode(12);
					animator.setDefaults(123, -1);
				}
				break;
			case 12:
				Game.boss = this;
				// Below a third of health, idle lasts 20 frames and always leads to a fade.
				if (charges < maxCharges / 3) {
					if (ageTicks > 20 * Game.frameDelta) {
						startFade(16, true);
						setOpcode(105);
						Game.playMusic(36);
					}
				} else if (animator.current == 135) {
					if (animator.isDone()) {
						setOpcode(100);
						animator.setDefaults(125, -1);
						velX = posX < Game.player.posX ? chargeSpeed : -chargeSpeed;
						setMirrored(!isFlipped());
					}
				} else if (ageTicks > 15 * Game.frameDelta) {
					// After 15 frames: off the floor it fades; flipped with the player to its
					// right, or unflipped with the player to its left, it plays the turn;
					// otherwise it charges.
					if (posY2 < arenaBounds[3] << FixedPoint.shift) {
						startFade(16, true);
						setOpcode(105);
						Game.playMusic(36);
					} else if (posX < Game.player.posX
							&& isFlipped()
							|| posX > Game.player.posX
							&& !isFlipped()) {
						animator.setDefaults(135, 1);
					} else {
						setOpcode(100);
						animator.setDefaults(125, -1);
						velX = posX < Game.player.posX ? chargeSpeed : -chargeSpeed;
					}
				}
				break;
			case 20:
				Game.setShake(0);
				if (animator.isDone()) {
					if (Game.boss == this) {
						Game.cinematicActive = true;
						Sprite.paused = false;
						Sprite.soundEnabled = true;
					}

					if (linkedSprite != null && linkedSprite.animator.isDone()) {
						linkedSprite = null;
						deactivate(true);
					}

					Game.stopSounds();
				}
				break;
			case 100:
				// phaseCounter sums frameDelta, so a charge runs 60 frames before an attack is
				// chosen.
				phaseCounter += Game.frameDelta;
				if (phaseCounter > 60 * Game.frameDelta) {
					phaseCounter = 0;
					// Above two-thirds of maxCharges the choice is a leap (104) or a shot (101
					// with clip 136); below, a leap or a fade (105).
					if (charges > (maxCharges << 1) / 3) {
						if (Game.randomRange(0, 2) == 0) {
							setOpcode(104);
							animator.setDefaults(127, 1);
						} else {
							updateHeading();
							setOpcode(101);
							animator.setDefaults(136, 1);
							velX = 0;
						}
					} else {
						if (Game.randomRange(0, 2) == 0) {
							setOpcode(104);
							animator.setDefaults(127, 1);
						} else {
							startFade(16, true);
							animator.setDefaults(123, -1);
							setOpcode(105);
							Game.playMusic(36);
							velX = 0;
						}
					}
				} else {
					// The player inside edgeOffset ahead interrupts the charge with the clip 126
					// strike in state 101.
					int[] reachBox = toWorldBox(hitBox);
					if (isFlipped()) {
						reachBox[0] -= edgeOffset;
					} else {
						reachBox[2] += edgeOffset;
					}
					if (Sprite.overlaps(reachBox, Game.player.toWorldBox(Game.player.hitBox))) {
						setOpcode(101);
						Game.playMusic(28);
						animator.setDefaults(126, 1);
						velX = 0;
					} else if (arenaBounds[0] != arenaBounds[2]) {
						if (posX >> FixedPoint.shift >= arenaBounds[2] && velX >= 0) {
							posX = arenaBounds[2] << FixedPoint.shift;
							velX = 0;
							animator.setDefaults(123, 1);
						} else if (posX >> FixedPoint.shift <= arenaBounds[0]
								&& velX <= 0) {
							posX = arenaBounds[0] << FixedPoint.shift;
							velX = 0;
							animator.setDefaults(123, 1);
						}
					}
				}
				break;
			case 101:
				if (animator.isDone()) {
					// Clip 136 ends in an aimed shot at the player and clip 137; the end of any
					// other clip returns to idle.
					if (animator.current == 136) {
						Game.playMusic(39);
						animator.setDefaults(137, 1);
						spawnEffect(3, 36, 5, Game.player.posX, Game.player.posY2, posX, posY2);
					} else {
						setOpcode(12);
						animator.setDefaults(123, -1);
					}
				}
				break;
			case 102:
				if (animator.isDone()) {
					// From the screen centre: clip 134, then clip 131 fires three shots at the
					// bottom of the view, offset -120, 0 and +120 units from the boss. Usually
					// idle follows; otherwise clip 134 plays again and another volley comes.
					if (animator.current == 134) {
						animator.setDefaults(131, 1);
					} else if (animator.current == 131) {
						Game.playMusic(39);
						for (int index = 0; index < 3; index++) {
							spawnEffect(3, 36, 4, posX + (120 * (index - 1) << FixedPoint.shift), Game.cameraY + 320 << FixedPoint.shift, posX, posY2);
						}
						if (Game.randomRange(0, 4) != 0) {
							setOpcode(12);
							animator.setDefaults(134, -1);
						} else {
							animator.setDefaults(134, 1);
						}
					}
				}
				break;
			case 103:
				if (animator.current == 132) {
					if (animator.isDone()) {
						animator.setDefaults(133, 1);
						Game.playMusic(39);
						// Nine shots 10 apart, starting at 0, or at Game.FIXED_180 stepping by -10
						// when flipped.
						int fanStart = isFlipped() ? Game.FIXED_180 : 0;
						int fanStep = isFlipped() ? -10 : 10;
						phaseCounter = 0;
						for (int shot = 0; shot < 9; shot++) {
							spawnShot(3, 36, 5, fanStart + shot * fanStep, posX, posY2);
						}
					}
				} else if (animator.current == 133) {
					if (animator.isDone()) {
						// Clip 133 repeats for three more volleys, four in all, then idle with
						// phaseCounter 3, which makes the next low-health fade in state 105 come
						// back beside the player.
						if (phaseCounter < 3) {
							int fanStart = isFlipped() ? Game.FIXED_180 : 0;
							int fanStep = isFlipped() ? -10 : 10;
							for (int shot = 0; shot < 9; shot++) {
								spawnShot(3, 36, 5, fanStart + shot * fanStep, posX, posY2);
							}

							phaseCounter++;
							animator.setLoopedDefaults(133, 1, true);
						} else {
							setOpcode(12);
							animator.setDefaults(0, -1);
							phaseCounter = 3;
						}
					}
				}
				break;
			case 104:
				// Leap: clip 127 launches at leapSpeed against the current flip and flips to
				// match; the first wall (actionFlags 0) plays clip 129 with shake and then leaps
				// back with actionFlags 1, and the second wall plays 128 to 130 and returns to
				// idle.
				if (animator.current == 129) {
					Game.setShake(2);
					if (animator.isDone()) {
						setMirrored(!isFlipped());
						velX = -velX;
						actionFlags = 1;
						animator.setDefaults(128, 1);
						Game.setShake(0);
					}
				} else if (animator.current == 127) {
					if (animator.isDone()) {
						Game.playMusic(38);
						animator.setDefaults(128, 1);
						velX = !isFlipped() ? -leapSpeed : leapSpeed;
						setMirrored(velX < 0);
						actionFlags = 0;
					}
				} else {
					boolean atEdge = false;
					if (arenaBounds[0] != arenaBounds[2]) {
						if (posX >> FixedPoint.shift >= arenaBounds[2] && velX >= 0) {
							posX = arenaBounds[2] << FixedPoint.shift;
							atEdge = true;
						} else if (posX >> FixedPoint.shift <= arenaBounds[0]
								&& velX <= 0) {
							posX = arenaBounds[0] << FixedPoint.shift;
							atEdge = true;
						}
					}
					if (atEdge) {
						// A hanging player is knocked off with action 3 whenever the boss reaches
						// a wall.
						if (Game.player.isHanging()) {
							Game.player.applyAction(3);
						}
						if (actionFlags == 0) {
							animator.setDefaults(129, 1);
						} else {
							Game.setShake(0);
							if (animator.isDone()) {
								if (animator.current == 128) {
									animator.setDefaults(130, 1);
								} else {
									setOpcode(12);
									animator.setDefaults(123, -1);
								}
							}
						}
					}
				}
				break;
			case 105:
				if (isFadeDone()) {
					// Once faded out, a low-health boss picks its return from phaseCounter: 3 or
					// more, left by a fan, means beside the player in idle, anything less means a
					// ranged spot.
					if (charges < maxCharges / 3) {
						updateHeading();
						setOpcode(106);
						startFade(16, false);
						if (phaseCounter >= 3) {
							lastOpcode = 12;
						} else {
							lastOpcode = 100;
						}
					}

					// Ranged return: above a third of health at 120, 120 from the camera, the view
					// centre; otherwise at spawn point 0 with the player in the left half of the
					// view and point 1 otherwise.
					if (lastOpcode == 100) {
						if (charges > maxCharges / 3) {
							posX = Game.cameraX + 120 << FixedPoint.shift;
							posY2 = Game.cameraY + 120 << FixedPoint.shift;
						} else {
							int spot = 1;
							if (Game.player.posX < Game.cameraX + 120 << FixedPoint.shift) {
								spot = 0;
							}
							posX = spawnPoints[spot << 1] << FixedPoint.shift;
							posY2 = spawnPoints[(spot << 1) + 1] << FixedPoint.shift;
						}
						pendingState = 100;
					} else if (lastOpcode == 12) {
						// Idle return lands on the floor beside the player, by the same
						// isPlayerInRange rule as the kind 11 ambush.
						pendingState = 12;
						posY2 = arenaBounds[3] << FixedPoint.shift;
						if (isPlayerInRange()) {
							if (!Game.player.isFlipped()) {
								posX = Game.player.posX - (40 << FixedPoint.shift);
							} else {
								posX = Game.player.posX + (40 << FixedPoint.shift);
							}
						} else if (Game.player.isFlipped()) {
							posX = Game.player.posX - (40 << FixedPoint.shift);
						} else {
							posX = Game.player.posX + (40 << FixedPoint.shift);
						}
					}
					updateHeading();
					setOpcode(106);
					Game.playMusic(36);
					startFade(16, false);
				}
				break;
			case 106:
				if (isFadeDone()) {
					// After fading in, the centre spot leads to the 102 volleys and a spawn point
					// to the 103 fan; a floor return leaps below a third of health and charges
					// otherwise.
					if (pendingState == 100) {
						phaseCounter = 0;
						if (posX == Game.cameraX + 120 << FixedPoint.shift) {
							setOpcode(102);
							animator.setDefaults(134, 1);
						} else {
							setOpcode(103);
							animator.setDefaults(132, 1);
						}
					} else if (pendingState == 12) {
						phaseCounter = 0;
						if (charges < maxCharges / 3) {
							setOpcode(104);
							animator.setDefaults(127, 1);
						} else {
							setOpcode(100);
							animator.setDefaults(125, -1);
							velX = posX < Game.player.posX ? chargeSpeed : -chargeSpeed;
							updateHeading();
						}
					}
				}
				break;
			default:
				break;
		}

		// The block effect made in onMessage follows the boss and is removed when its clip ends,
		// after which hits land again.
		if (parent != null) {
			parent.posX = posX;
			parent.posY2 = posY2;
			if (parent.animator.isDone()) {
				parent.deactivate(true);
				parent = null;
			}
		}
	}

	/**
	 * Kind 33 has four forms by animState: 0 and 2 walk, 0 with a companion and spawning worms; 1
	 * is a stationary boss that drops blocks and worms; 3 moves with its companion until it leaves
	 * its bounds; and 4 patrols and spawns worms.
	 */
	private void updateBigCreature() {
		animator.frameHold = animIndex;
		if (animState == 0 || animState == 2) {
			switch (state) {
				case 0:
					// Form 2 starts walking at once without a companion and plays music 30 unless
					// flag 128 is set.
					if (animState == 2) {
						applyActionMask(0);
						animator.setDefaults(18, -1);
						state = 1;
						if (!hasFlag(128)) {
							Game.playMusic(30);
							return;
						}
						break;
					}
					// Form 0 takes priority 7680 and the 7680 movement mask and makes its
					// companion unless it has the Integer.MIN_VALUE flag.
					priority = 7680;
					updateHeading();
					applyActionMask(7680);
					animator.setDefaults(0, -1);
					state = 1;
					if (!hasFlag(Integer.MIN_VALUE)) {
						spawnCompanion();
						return;
					}
					break;
				case 1:
				case 2:
				case 3:
					if (animState != 2 && !hasFlag(Integer.MIN_VALUE)) {
						if (parent != null) {
							parent.posX = posX;
							parent.posY2 = posY2;
						}

						// attackPower3 is the spawn cooldown; when it runs out the creature plays
						// clip 2 in state 2 and at its end spawns a worm at box 2's edge chosen by
						// flip, six in all since hitCounter must be at most 5.
						if (attackPower3 > 0) {
							attackPower3 -= Game.frameDelta;
						} else if (hitCounter <= 5) {
							if (state == 1) {
								state = 2;
								animator.setDefaults(2, 1);
							} else if (state == 2 && animator.isDone()) {
								int[] ai = {0, 0, 0, 0};
								fillOffsets(ai, 2);
								transformVertices(ai);
								// Mode 6 with minion index 1 makes a kind 25 worm with actionFlags
								// 0.
								spawnMinion(6, 1, 0, isFlipped() ? ai[2] : ai[0], (ai[1] + ai[3]) / 2, false);
								hitCounter++;
								state = 1;
								attackPower3 = params[7];
							}
						}

						if (animator.isDone()) {
							if (state == 3) {
								animator.setDefaults(4, -1);
							} else {
								animator.setDefaults(0, -1);
							}
						}

						// Box 3 is the contact area; it costs the player 5 unless the player is in
						// state 5.
						int[] ai = {0, 0, 0, 0};
						fillOffsets(ai, 3);
						transformVertices(ai);
						if (Sprite.overlaps(ai, Game.player.bounds2) && Game.player.state != 5) {
							Game.player.onMessage(this, 0, 0, 0, 5);
						}

						// Dying also removes the companion made by spawnCompanion.
						if (charges <= 0) {
							state = 4;
							Game.playMusic(43);
							animator.setDefaults(10, 1);
							parent.applyAction(-2);
							updateTargeting();
						} else if (aimFlags <= 0 && state == 1) {
							animator.setDefaults(3, 1);
							state = 3;
							updateTargeting();
						}

						// The creature is the boss only while on screen.
						if (Game.isInView(bounds2)) {
							Game.boss = this;
							return;
						}
						Game.boss = null;
						return;
					}
					break;
				case 4:
					// Dying: when the clip ends the companion link is dropped and motion stops,
					// and state 5 removes the sprite on the next update.
					if (animator.isDone()) {
						state = 5;
						parent = null;
						setMotion(0, 0);
						return;
					}
					break;
				case 5:
					applyAction(-2);
					break;
				default:
					break;
			}
			return;
		}

		if (animState == 1) {
			switch (state) {
				case 0:
					// Form 1 activates on screen, starts in state 9 and claims Game.boss.
					if (Game.isInView(bounds2)) {
						updateHeading();
						animator.setDefaults(5, -1);
						state = 9;
						burstsLeft = 0;
						Game.boss = this;
						Game.playMusic(30);
					}
					break;
				case 4:
					if (animator.isDone()) {
						Game.boss = null;
						state = 5;
					}
					break;
				case 5:
					applyAction(-2);
					break;
				case 6:
					// Cycle: 9 waits out attackPower3 and then clip 8 (state 8) spawns a worm; 6
					// waits and then clip 7 (state 7) drops blocks; after the blocks it returns to
					// 9 while the shield holds, else to 6 with a wait 7/4 as long.
					if (attackPower3 > 0) {
						attackPower3 -= Game.frameDelta;
						break;
					}
					animator.setDefaults(7, 1);
					state = 7;
					break;
				case 7:
					if (animator.isDone()) {
						// drop blocks in a pattern above the player
						int i_17_ = Game.player.bounds2[2] - Game.player.bounds2[0];
						int i_18_ = Game.player.bounds2[3] - Game.player.bounds2[1];
						int i_19_ = Game.bossRow[1];
						int i_20_ = attackTable[cycleIndex];
						cycleIndex++;
						cycleIndex %= attackTable.length;
						int i_21_ = Game.player.posX;
						// Pattern 1 makes five blocks at x offsets 0, 2w, 4w, 2w and 0, each 1.5h
						// less in y than the one before.
						if (i_20_ == 1) {
							int i_23_ = i_17_ << 1;
							int i_24_ = i_18_ * 3 / 2;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ += i_23_;
							i_19_ -= i_24_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ += i_23_;
							i_19_ -= i_24_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ -= i_23_;
							i_19_ -= i_24_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ -= i_23_;
							i_19_ -= i_24_;
							Game.createObject(53, 36, i_21_, i_19_);
						} else if (i_20_ == 2) {
							int i_25_ = i_17_ * 3;
							int i_26_ = i_18_ * 7 / 4;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ += i_25_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ += i_25_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ -= i_25_ / 2;
							i_19_ -= i_26_;
							Game.createObject(53, 36, i_21_, i_19_);
							i_21_ -= i_25_;
							Game.createObject(53, 36, i_21_, i_19_);
						}

						Game.playMusic(43);
						if (aimFlags > 0) {
							animator.setDefaults(5, -1);
							state = 9;
							burstsLeft = 0;
							attackPower3 = params[7];
							break;
						}
						animator.setDefaults(6, -1);
						state = 6;
						attackPower3 = params[7] * 7 / 4;
					}
					break;
				case 8:
					if (animator.isDone()) {
						int[] ai = {0, 0, 0, 0};
						fillOffsets(ai, 2);
						transformVertices(ai);
						// Mode 7 gives a phase-1 worm (actionFlags 1, double health) at the bottom
						// of box 2's edge chosen by flip.
						spawnMinion(7, 1, 0, isFlipped() ? ai[2] : ai[0], ai[3], false);
						animator.setDefaults(6, -1);
						state = 6;
						attackPower3 = params[7] / 2;
					}
					break;
				case 9:
					if (attackPower3 > 0) {
						attackPower3 -= Game.frameDelta;
						break;
					}
					animator.setDefaults(8, 1);
					state = 8;
					break;
				default:
					break;
			}

			// Death check for form 1; it claims Game.boss on every level except 4, where the
			// player must also be able to reach it.
			if (state != 4 && state != 5 && state != -2) {
				if (charges <= 0) {
					state = 4;
					Game.playMusic(43);
					animator.setDefaults(11, 1);
					updateTargeting();
					return;
				}
				if (Game.levelIndex != 4) {
					Game.boss = this;
					return;
				}
				if (Game.player.canReach(this)) {
					Game.boss = this;
					return;
				}
			}
		} else {
			if (animState == 3) {
				switch (state) {
					case 0:
						// Form 3 waits until one of the flags 33554432, 128 or Integer.MIN_VALUE
						// is set.
						if (!hasFlag(33554432) && !hasFlag(128) && !hasFlag(Integer.MIN_VALUE)) {
							break;
						}
						priority = 7680;
						updateHeading();
						applyActionMask(7680);
						animator.setDefaults(16, -1);
						state = 1;
						if (!hasFlag(Integer.MIN_VALUE)) {
							linkedSprite = spawnCompanion();
						}
						if (linkedSprite != null && linkedSprite.animator != null) {
							linkedSprite.animator.setDefaults(17, -1);
						}
						if (animator.current != 17) {
							Game.playMusic(30);
							return;
						}
						break;
					case 1:
						if (hasFlag(Integer.MIN_VALUE) && animator.current == 17) {
							break;
						}
						updateBounds();
						if (linkedSprite != null) {
							linkedSprite.posX = posX;
							linkedSprite.posY2 = posY2;
						}
						// Moving past bounds[0] removes both it and its companion.
						if (posX < bounds[0]) {
							applyAction(-2);
							linkedSprite.applyAction(-2);
						}
						break;
					default:
						break;
				}
				return;
			}
			if (animState == 4) {
				switch (state) {
					case 0:
						// Form 4 patrols between bounds[0] and bounds[2] at Tuning.spawnPhase,
						// reversing at each end, and spawns phase-1 worms every params[7], six at
						// most.
						if (Game.isInView(bounds2)) {
							state = 1;
							animator.setDefaults(15, -1);
							priority = Tuning.spawnPhase;
							updateHeading();
							setHeadingSpeed(priority, 0, mirrorFlag);
							Game.playMusic(30);
							Game.boss = this;
						}
						break;
					case 1:
						if (posX < bounds[0]) {
							mirrorFlag = 0;
							setMirrored(false);
							setMotion(priority, mirrorFlag);
						} else if (posX > bounds[2]) {
							mirrorFlag = Game.FIXED_180;
							setMirrored(true);
							setMotion(priority, mirrorFlag);
						}
						if (attackPower3 > 0) {
							attackPower3 -= Game.frameDelta;
							break;
						}
						if (hitCounter <= 5) {
							int[] ai = {0, 0, 0, 0};
							fillOffsets(ai, 2);
							transformVertices(ai);
							spawnMinion(7, 1, 0, isFlipped() ? ai[2] : ai[0], (ai[1] + ai[3]) / 2, false);
							hitCounter++;
							attackPower3 = params[7];
						}
						break;
					case 4:
						if (animator.isDone()) {
							applyAction(-2);
						}
						break;
					default:
						break;
				}
				// Its death also sets flag 4096.
				if (charges <= 0 && state != 4) {
					state = 4;
					Game.playMusic(43);
					animator.setDefaults(11, 1);
					updateTargeting();
					setFlag(4096);
				}
			}
		}
	}

	public final Sprite spawnCompanion() {
		// The companion is a kind 33 sprite in state 1 with flag 128, made only while parent is
		// null and returned each call.
		if (parent == null) {
			parent = Game.createObject(33, 19, posX, posY2);
			parent.animator.setDefaults(1, -1);
			parent.drawLayer = 50;
			parent.state = 1;
			parent.setFlag(128);
		}
		return parent;
	}

	private void updateFallingBlock() {
		switch (state) {
			case 0:
				// On its first update the block starts falling toward Game.FIXED_90 at
				// Tuning.wanderSpeedZ.
				state = 3;
				priority = Tuning.wanderSpeedZ;
				mirrorFlag = Game.FIXED_90;
				setHeadingSpeed(priority, 0, mirrorFlag);
				return;
			case 3:
				// Touching the player costs 5 and breaks the block; past Game.bossRow[3] it is
				// removed once isFlagged(0) holds.
				if (Sprite.overlaps(bounds2, Game.player.bounds2)) {
					Game.player.onMessage(this, 0, 0, 0, 5);
					state = 20;
					animator.setDefaults(7, 1);
					Game.playMusic(43);
				}
				if (posY2 > Game.bossRow[3] && isFlagged(0)) {
					applyAction(-2);
					return;
				}
				break;
			case 20:
				if (animator.isDone()) {
					applyAction(-2);
				}
				break;
			default:
				break;
		}
	}

	private void updateTargeting() {
		int[] ai = {0, 0, 0, 0};
		// The kind 55 marker clip comes from the case: 11 at the centre of box 0 when dying, 1 at
		// the centre of box 2 when the shield breaks.
		int mode = 1;
		if (state == 4) {
			fillOffsets(ai, 0);
			transformVertices(ai);
			mode = 11;
		} else if (animState == 0 && state == 3 || animState == 1 && aimFlags <= 0) {
			fillOffsets(ai, 2);
			transformVertices(ai);
		}
		createMarker(55, 36, mode, (ai[0] + ai[2]) / 2, (ai[1] + ai[3]) / 2, 1);
	}

	private void spawnMinion(int mode, int minionIndex, int spawnMode, int posX, int posY, boolean dark) {
		Sprite sprite = null;
		// minionIndex 0 makes a kind 14 bee with actionFlags mode (12 becomes 4); 1 makes a kind
		// 25 worm with actionFlags mode - 6 (10 becomes 2), so mode 6 is a crawler and mode 7 a
		// phase-1 worm.
		switch (minionIndex) {
			case 0:
				sprite = Game.createObject(14, 13, posX, posY);
				sprite.actionFlags = mode;
				if (mode == 12) {
					sprite.actionFlags = 4;
				}
				if (sprite.actionFlags == 0) {
					// A levelling bee with spawnMode set hovers spawnMode units, shifted by 8,
					// from this spawner's posY2 rather than from the spawn y; otherwise it heads
					// for one player height from the player's feet.
					if (spawnMode != 0) {
						sprite.hoverOffset = spawnMode << 8;
						sprite.waypointY = posY2 + sprite.hoverOffset;
						if (sprite.posY2 > sprite.waypointY) {
							sprite.velY = -Tuning.chaseSpeed;
						} else {
							sprite.velY = Tuning.chaseSpeed;
						}
					} else if (sprite.posY2 > Game.player.posY2 - (Game.player.hitBox[3] - Game.player.hitBox[1])) {
						sprite.velY = -Tuning.chaseSpeed;
					} else {
						sprite.velY = Tuning.chaseSpeed;
					}
				} else if (sprite.actionFlags == 2) {
					if (sprite.posX > Game.player.posX) {
						sprite.velX = -Tuning.chaseSpeed;
					} else {
						sprite.velX = Tuning.chaseSpeed;
					}
					sprite.velY = Tuning.jumpAccel;
				} else if (sprite.actionFlags == 4) {
					if (sprite.posX > Game.player.posX) {
						sprite.velX = -Tuning.chaseSpeed;
					} else {
						sprite.velX = Tuning.chaseSpeed;
					}
					sprite.velY = Tuning.jumpAccel;
					sprite.accelY = -Tuning.gravityStep;
					sprite.animState = spawnMode;
				}
				Game.playMusic(29);
				break;
			case 1:
				sprite = Game.createObject(25, 17, posX, posY);
				if (mode == 10) {
					sprite.actionFlags = 2;
				} else {
					sprite.actionFlags = mode - 6;
				}
				if (sprite.actionFlags == 1) {
					sprite.phase = 1;
					sprite.animator.setDefaults(3, -1);
					sprite.maxCharges <<= 1;
					sprite.charges = sprite.maxCharges;
				}
				break;
			default:
				break;
		}

		// Every minion records its spawn y in originY, the bob centre for hopping bees, and this
		// creature as parent.
		sprite.originY = sprite.posY2;
		sprite.parent = this;
		// Dark minions start with flag 1048576 and rotated. A worm with that flag crawls at 4
		// times speed and drops once under the player (updateWorm).
		if (dark) {
			sprite.setFlag(1048576);
			sprite.setRotated(true);
			sprite.updateBounds();
		}
	}

	/**
	 * Kind 16: animState 0 patrols and drops onto the player, 1 sweeps and 2 bobs, and 3 and 4 fly
	 * a box or a line and stop to shoot twice.
	 */
	private void updateFlyer() {
		if (animState == 0) {
			switch (state) {
				case 0:
					// Patrol starts on screen with action 160.
					if (Game.isInView(bounds2)) {
						applyAction(160);
						Game.playMusic(31);
					}
					break;
				case 160:
					updateBounds();
					if (Sprite.overlaps(Game.player.bounds2, bounds2)) {
						Game.player.onMessage(this, 0, 0, 0, 5);
					}
					// Keeps patrolling while the player is airborne and not linked, is outside
					// bounds, or the drop cooldown is running; otherwise it drops.
					if (!Game.player.isOnGround() && !Game.player.linked || !Sprite.overlaps(bounds, Game.player.bounds2) || attackPower3 > 0) {
						// Patrol reverses when past bounds[2] or bounds[0].
						if (posX > bounds[2]) {
							mirrorFlag = Game.FIXED_180;
							setMirrored(true);
							setMotion(priority, mirrorFlag);
						} else if (posX < bounds[0]) {
							mirrorFlag = 0;
							setMirrored(false);
							setMotion(priority, mirrorFlag);
						}
					} else {
						applyAction(161);
						Game.playMusic(31);
					}
					// attackPower3 counts down as the drop cooldown set by action 160.
					if (attackPower3 > 0) {
						attackPower3 -= Game.frameDelta;
					}
					break;
				case 161: {
					updateCollisionBox();
					// only the top third of the player counts as a hit
					int[] playerBox = new int[4];
					System.arraycopy(Game.player.bounds2, 0, playerBox, 0, 4);
					playerBox[3] = playerBox[1] + (playerBox[3] - playerBox[1]) / 3;
					if (Sprite.overlaps(playerBox, Sprite.tmpCoords)) {
						applyAction(162);
						Game.player.onMessage(this, 0, 0, 0, 5);
						break;
					}
					// The drop goes on while the flyer has not yet passed the top third of the
					// player and is either short of the player's top or inside bounds
					// horizontally; otherwise it rises with action 163.
					if (posY2 <= playerBox[3] && (posY2 <= Game.player.bounds2[1] || posX >= bounds[0] && posX <= bounds[2])) {
						break;
					}
					applyAction(163);
					break;
				}
				case 162:
					// After a drop hit it flies out on the action 162 heading and returns to
					// patrol once past bounds[1]; at the x bounds it turns back.
					if (posY2 < bounds[1]) {
						applyAction(160);
						break;
					}
					if (posX > bounds[2]) {
						updateHeading();
						setMotion(priority, mirrorFlag);
						break;
					}
					if (posX < bounds[0]) {
						updateHeading();
						setMotion(priority, mirrorFlag);
					}
					break;
				case 163:
					if (posY2 < bounds[1]) {
						applyAction(160);
					}
					break;
				case 166:
					// When the hit clip ends: with no charges left it enters 167, a hit during
					// patrol resumes patrol, and a hit while dropping, leaving or rising starts
					// the rise.
					if (animator != null && animator.isDone()) {
						if (charges <= 0) {
							state = 167;
							placeActorsAtTiles();
							Game.playMusic(33);
						} else if (lastOpcode != 161 && lastOpcode != 163 && lastOpcode != 162) {
							applyAction(160);
						} else {
							applyAction(163);
						}
						linkedSprite = null;
					}
					// The hit effect follows the flyer until its state is -2.
					if (linkedSprite != null && linkedSprite.state != -2) {
						linkedSprite.setPosition(posX, posY2);
					}
					break;
				case 167:
					if (animator != null && animator.isDone()) {
						applyAction(-2);
					}
					break;
				default:
					break;
			}
		} else if (animState != 1 && animState != 2) {
			if (animState == 3 || animState == 4) {
				switch (state) {
					case 0:
						// Forms 3 and 4 wake when on screen, when flagged, or when they have a
						// parent.
						if (!Game.isInView(bounds2) && !hasFlag(33554432) && !hasFlag(128) && parent == null) {
							break;
						}
						// Form 4 flies a horizontal line with bounds[1] set 7680 less than its
						// start y; form 3 circles a box, starting at heading 1.5 times
						// Game.FIXED_90.
						priority = 200 << 8;
						updateHeading();
						if (animState == 4) {
							state = 3;
							bounds[1] = posY2 - 7680;
							bounds[3] = posY2;
						} else {
							state = 1;
							mirrorFlag = Game.FIXED_90 * 3 / 2;
						}
						setMotion(priority, mirrorFlag);
						animator.setDefaults(6, -1);
						attackPower3 = params[12];
						Game.playMusic(31);
						break;
					case 1:
					case 3:
						if (attackPower3 >= 0) {
							attackPower3 -= Game.frameDelta;
							if (state == 3) {
								bounds[0] = Game.bossRow[0];
								bounds[2] = Game.bossRow[2];
								if (posX < Game.bossRow[0]) {
									mirrorFlag = 0;
									setMirrored(false);
								} else if (posX > Game.bossRow[2]) {
									mirrorFlag = Game.FIXED_180;
									setMirrored(true);
								}
								setMotion(priority, mirrorFlag);
								break;
							}
							// Leaving the box turns the heading by -Game.FIXED_90, wrapped into 0
							// to FIXED_360, so the path goes round the box; the flip follows
							// whether the heading lies between FIXED_90 and FIXED_270.
							if (!Sprite.contains(posX, posY2, bounds)) {
								mirrorFlag -= Game.FIXED_90;
								if (mirrorFlag < 0) {
									mirrorFlag += Game.FIXED_360;
								}
								setMotion(priority, mirrorFlag);
								if (mirrorFlag <= Game.FIXED_270 && mirrorFlag >= Game.FIXED_90) {
									setMirrored(true);
									break;
								}
								setMirrored(false);
							}
							break;
						}
						// When the flight time runs out it stops to shoot: two shots, the first
						// after reloadTime << 1, then reloadTime * 12 between them.
						state = 2;
						animator.setDefaults(7, -1);
						faceToward(Game.player);
						attackPower3 = reloadTime << 1;
						burstsLeft = 2;
						applyActionMask(0);
						break;
					case 2: {
						if (attackPower3 >= 0) {
							attackPower3 -= Game.frameDelta;
							break;
						}
						if (burstsLeft > 0) {
							faceToward(Game.player);
							updateBounds();
							int shotX = isFlipped() ? bounds2[0] : bounds2[2];
							int shotY = bounds2[3];
							int shotAngle = mirrorFlag + Game.FIXED_90;
							Game.playMusic(39);
							Sprite shot = launchProjectile(9, 36, 5, shotAngle, shotAngle, shotX, shotY, false, Game.player, Tuning.spreadRadius);
							// The shot is aimed at the player's top middle with a velocity equal
							// to the offset, scaled up for small vertical gaps: under 5120 times
							// 3, under 15360 times 2, so a gap of 4000 becomes 12000.
							int targetX = (Game.player.bounds2[0] + Game.player.bounds2[2]) / 2;
							int targetY = Game.player.bounds2[1];
							int shotVelX = targetX - shotX;
							int shotVelY = targetY - shotY;
							if (shotVelY < 5120) {
								shotVelX *= 3;
								shotVelY *= 3;
							} else if (shotVelY < 15360) {
								shotVelX <<= 1;
								shotVelY <<= 1;
							}
							shot.velX = shotVelX;
							shot.velY = shotVelY;
							attackPower3 = reloadTime * 12;
							burstsLeft--;
							break;
						}
						// After both shots the flight resumes with the position clamped back into
						// bounds.
						priority = 200 << 8;
						if (animState == 4) {
							state = 3;
							updateHeading();
						} else {
							state = 1;
							mirrorFlag = Game.FIXED_90 * 3 / 2;
						}
						animator.setDefaults(6, -1);
						if (!Sprite.contains(posX, posY2, bounds)) {
							if (posX < bounds[0]) {
								posX = bounds[0];
							} else if (posX > bounds[2]) {
								posX = bounds[2];
							}
							if (posY2 < bounds[1]) {
								posY2 = bounds[1];
							} else if (posY2 > bounds[3]) {
								posY2 = bounds[3];
							}
						}
						setMotion(priority, mirrorFlag);
						attackPower3 = params[12];
						break;
					}
					case 20:
						if (animator != null && animator.isDone()) {
							applyAction(-2);
						}
						break;
					default:
						break;
				}
			}
		} else {
			switch (state) {
				case 0:
					if (Game.isInView(bounds2)) {
						// Form 1 sweeps horizontally (action 164, flag 1024) and form 2 bobs
						// vertically (165).
						if (animState == 1) {
							applyAction(164);
							setFlag(1024);
						} else if (animState == 2) {
							applyAction(165);
						}
						Game.playMusic(31);
					}
					break;
				case 160:
					updateCollisionBox();
					if (Sprite.overlaps(Game.player.bounds2, Sprite.tmpCoords)) {
						Game.player.onMessage(this, 0, 0, 0, 5);
					}
					// The sweep turns 5120 inside each end of Game.bossRow: 160 heads toward
					// Game.FIXED_180 and 164 toward 0.
					if (posX < Game.bossRow[0] + 5120) {
						applyAction(164);
						setMirrored(false);
						mirrorFlag = 0;
						setHeadingSpeed(priority, 500 << 8, mirrorFlag);
					}
					break;
				case 164:
					updateCollisionBox();
					if (Sprite.overlaps(Game.player.bounds2, Sprite.tmpCoords)) {
						Game.player.onMessage(this, 0, 0, 0, 5);
						break;
					}
					if (posX > Game.bossRow[2] - 5120) {
						setMirrored(true);
						mirrorFlag = Game.FIXED_180;
						setHeadingSpeed(priority, 0, mirrorFlag);
						animator.setDefaults(0, -1);
						state = 160;
					}
					break;
				case 165:
					updateCollisionBox();
					if (Sprite.overlaps(Game.player.bounds2, Sprite.tmpCoords)) {
						Game.player.onMessage(this, 0, 0, 0, 5);
					}
					// The bob reverses at bounds[1] and bounds[3].
					if (posY2 < bounds[1]) {
						mirrorFlag = Game.FIXED_90;
						setHeadingSpeed(priority, 0, mirrorFlag);
						break;
					}
					if (posY2 > bounds[3]) {
						mirrorFlag = Game.FIXED_270;
						setHeadingSpeed(priority, 0, mirrorFlag);
					}
					break;
				case 166:
					// After a hit the form returns to the state it was in, with that state's clip
					// and speed.
					if (animator != null && animator.isDone()) {
						if (charges <= 0) {
							state = 167;
							placeActorsAtTiles();
							Game.playMusic(33);
						} else if (lastOpcode == 164) {
							state = 164;
							animator.setDefaults(1, -1);
							setHeadingSpeed(200 << 8, 500 << 8, mirrorFlag);
						} else if (lastOpcode == 165) {
							state = 165;
							animator.setDefaults(0, -1);
							setHeadingSpeed(25600, 0, mirrorFlag);
						} else {
							state = 160;
							animator.setDefaults(0, -1);
							setHeadingSpeed(25600, 0, mirrorFlag);
						}
						linkedSprite = null;
					}
					if (linkedSprite != null && linkedSprite.state != -2) {
						linkedSprite.setPosition(posX, posY2);
					}
					break;
				case 167:
					if (animator != null && animator.isDone()) {
						applyAction(-2);
					}
					break;
				default:
					break;
			}
		}
		// A flyer with a parent is removed once isFlagged(160) holds.
		if (parent != null && isFlagged(160)) {
			applyAction(-2);
		}
	}

	/**
	 * Kind 18 patrols along one axis and fires at a player inside its collision box.
	 */
	private void updateShooter() {
		animator.frameHold = animIndex;
		updateCollisionBox();
		// Fires when the player is inside the collision box, attackClock has reached params[17], and
		// params[17] is positive.
		if (state != 4 && state != 20 && state != 9 && state != 10
				&& Sprite.contains(Game.player.posX, Game.player.posY2, Sprite.tmpCoords)
				&& attackClock >= params[17] && params[17] > 0) {
			applyAction(4);
		}
		if (state != 20 && state != 9 && Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
			Game.player.onMessage(this, 0, 0, 0, contactDamage);
		}
		switch (state) {
			// State 0 enters patrol and sets off along x (actionFlags 1) or y only when the patrol
			// span params[13] or params[14], in whole units, is larger than the hit box.
			case 0:
				applyAction(1);
				if (actionFlags == 1) {
					if (params[13] << 8 > hitBox[2] - hitBox[0]) {
						velX = Tuning.patrolSpeed;
						return;
					}
					velX = 0;
					return;
				}
				if (params[14] << 8 > hitBox[3] - hitBox[1]) {
					velY = Tuning.patrolSpeed;
					return;
				}
				velY = 0;
				return;
			case 1:
				if (actionFlags == 1) {
					if (params[13] << 8 > hitBox[2] - hitBox[0]) {
						if (velX == 0) {
							velX = Tuning.patrolSpeed;
						}
						// The horizontal patrol bounces between params[11] + params[2] and
						// params[13] / 2 + params[2] in whole units, facing the player.
						if (velX > 0 && bounds2[2] > (params[13] >> 1) + params[2] << 8) {
							velX = -Tuning.patrolSpeed;
						}
						if (velX < 0 && bounds2[0] < params[11] + params[2] << 8) {
							velX = Tuning.patrolSpeed;
						}
					} else {
						velX = 0;
					}
					if (Game.player.posX < posX) {
						setMirrored(true);
						return;
					}
					setMirrored(false);
					return;
				}
				if (params[14] << 8 > hitBox[3] - hitBox[1]) {
					if (velY == 0) {
						velY = Tuning.patrolSpeed;
					}
					// The vertical patrol bounces between params[12] + params[3] and params[14] /
					// 2 + params[3].
					if (velY > 0 && bounds2[3] > (params[14] >> 1) + params[3] << 8) {
						velY = -Tuning.patrolSpeed;
					}
					if (velY < 0 && bounds2[1] < params[12] + params[3] << 8) {
						velY = Tuning.patrolSpeed;
						return;
					}
					break;
				}
				velY = 0;
				return;
			case 4:
				fillShotBox(Sprite.tmpRect);
				// A shot needs a non-empty fire box from fillShotBox and a pending request.
				if (Sprite.tmpRect[0] != Sprite.tmpRect[2] && spinRequested) {
					// offsetY is the vertical gap between the player's and the shooter's box
					// centres; a nonzero params[19] aims at a fixed point params[19] units along
					// x, taking its y gap from Sprite.tmpCoords[3].
					int offsetY = Game.player.bounds2[1] + Game.player.bounds2[3] - (bounds2[1] + bounds2[3]) >> 1;
					int targetX;
					if (params[19] != 0) {
						targetX = posX + (params[19] << FixedPoint.shift);
						offsetY = Sprite.tmpCoords[3];
					} else {
						targetX = Game.player.posX;
					}
					// The angle in 256ths becomes degrees through * 360 >> 8, then Game.FIXED_90
					// is added and the result kept below Game.FIXED_360.
					int shotAngle = Game.angleOf(targetX - posX, offsetY) * 360 >> 8;
					shotAngle += Game.FIXED_90;
					if (shotAngle >= Game.FIXED_360) {
						shotAngle -= Game.FIXED_360;
					}
					// A positive params[18] fires a burst of that many shots, one per update. The
					// clip steps back a frame so the firing frame repeats, and attackClock restarts
					// after the last shot.
					if (params[18] > 0) {
						shoot(1, shotAngle, false);
						burstCount++;
						if (burstCount >= params[18]) {
							burstCount = 0;
							spinRequested = false;
							attackClock = 0;
							return;
						}
						if (animator.frame != 0) {
							animator.setFrame(animator.frame - 1);
							return;
						}
						animator.setLoopedDefaults(animator.current, 1, true);
						return;
					}
					shoot(1, shotAngle, false);
					spinRequested = false;
					attackClock = 0;
					return;
				}
				break;
			case 5:
				// After a hit the previous action resumes, except that a finished attack clip
				// returns to patrol.
				if (lastOpcode == 4 && animator.isDone()) {
					applyAction(1);
					return;
				}
				applyAction(lastOpcode);
				return;
			case 9:
				// Dead: with params[16] above 0 it respawns through action 10 once spawnTimer
				// passes params[16]; otherwise it is removed.
				if (params[16] > 0) {
					if (spawnTimer > params[16]) {
						applyAction(10);
						return;
					}
					break;
				}
				applyAction(-2);
				return;
			case 20:
				// Motion stays stopped during the death clip, whose end leads to state 9.
				if (animator.isDone()) {
					applyAction(9);
				}
				resetMotion();
				break;
			default:
				break;
		}
	}

	/**
	 * Kind 25 falls until grounded, crawls toward the player, tilts on slopes, and with
	 * actionFlags 2 jumps at a nearby player.
	 */
	private void updateWorm() {
		if (actionFlags > 2 || actionFlags < 0) {
			new StringBuffer().append("Worm AI error, m_AI: ").append(actionFlags);
		}

		// While alive flag 4096 is kept on, and params[9] 1 makes it a dark worm (flag 1048576,
		// rotated); death clears both and stops it.
		if (state != 20 && state != -2) {
			setFlag(4096);
			if (params != null && params[9] == 1) {
				setFlag(1048576);
				setRotated(true);
			}
		} else {
			clearFlag(4096);
			clearFlag(1048576);
			resetMotion();
		}
		animator.frameHold = animIndex;
		// Falling more than 80 past levelHeight << 8 kills it.
		if (state != 20 && bounds2[1] > (Game.levelHeight << 8) + 80) {
			applyAction(20);
		}

		if (state != 20 && state != -2 && Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
			Game.player.onMessage(this, 0, 0, 0, contactDamage);
		}

		if (Game.isInView(bounds2) && !seenHero) {
			seenHero = true;
		}

		switch (state) {
			case 0:
				if (posX <= Game.player.posX) {
					setMirrored(false);
				} else if (posX >= Game.player.posX) {
					setMirrored(true);
				}

				// Airborne worms that are not dark show the fall clip, 5 for phase 1 and 2
				// otherwise; on ground they start crawling toward the player.
				if (!isOnGround() && !hasFlag(1048576)) {
					if (phase == 1) {
						if (animator.current != 5) {
							animator.setDefaults(5, -1);
						}
						break;
					}
					if (animator.current != 2) {
						animator.setDefaults(2, -1);
					}
					break;
				}
				applyAction(11);
				if (phase == 1) {
					animator.setDefaults(3, -1);
				}
				if (posX <= Game.player.posX) {
					setMirrored(false);
					velX = Tuning.wanderSpeed;
					break;
				}
				if (posX >= Game.player.posX) {
					setMirrored(true);
					velX = -Tuning.wanderSpeed;
				}
				break;
			case 5:
				if (ageTicks < 2 * Game.frameDelta) {
					animator.frameHold = 1;
				}
				applyAction(0);
				break;
			case 11:
				// Worms with actionFlags 0 move here only when dark: at four times wander speed
				// toward the player, dropping once their x is inside the player's bounds.
				if (actionFlags != 1 && actionFlags != 2) {
					if (hasFlag(1048576)) {
						if (posX >= Game.player.posX + Tuning.strikeDistance) {
							velX = -(Tuning.wanderSpeed << 2);
						} else if (posX <= Game.player.posX - Tuning.strikeDistance) {
							velX = Tuning.wanderSpeed << 2;
						}
						if (velX < 0) {
							setMirrored(true);
						} else {
							setMirrored(false);
						}
						if (posX > Game.player.bounds2[0] && posX < Game.player.bounds2[2]) {
							applyAction(0);
							clearFlag(1048576);
							setRotated(false);
							// The drop un-rotates the worm and adds half its hit height to posY2,
							// then stops it.
							posY2 += hitBox[3] - hitBox[1] >> 1;
							updateBounds();
							velX = 0;
						}
					}
				} else {
					if (hasFlag(1048576)) {
						if (posX >= Game.player.posX + Tuning.strikeDistance) {
							velX = -(Tuning.wanderSpeed << 2);
						} else if (posX <= Game.player.posX - Tuning.strikeDistance) {
							velX = Tuning.wanderSpeed << 2;
						}
						if (velX < 0) {
							setMirrored(true);
						} else {
							setMirrored(false);
						}
						if (posX > Game.player.bounds2[0] && posX < Game.player.bounds2[2]) {
							applyAction(0);
							clearFlag(1048576);
							setRotated(false);
							posY2 += hitBox[3] - hitBox[1] >> 1;
							updateBounds();
							velX = 0;
						}
					} else {
						if (posX >= Game.player.posX + Tuning.strikeDistance) {
							velX = -Tuning.wanderSpeed;
						} else if (posX <= Game.player.posX - Tuning.strikeDistance) {
							velX = Tuning.wanderSpeed;
						}
						if (velX < 0) {
							setMirrored(true);
						} else {
							setMirrored(false);
						}
					}
					// A mirrorFlag magnitude between 20 and 90 starts the tilt (action 15) when
					// its sign matches the facing, positive unflipped or negative flipped.
					if (Math.abs(mirrorFlag) > 20 && Math.abs(mirrorFlag) < 90) {
						if (mirrorFlag > 0 && !isFlipped() || mirrorFlag < 0 && isFlipped()) {
							applyAction(15);
						}
					} else if (actionFlags == 2 && isOnGround() && attackClock >= 2000
							&& Math.abs(posX - Game.player.posX) < Tuning.rangeX
							&& Math.abs(posY2 - Game.player.posY2) < 20480) {
						applyAction(12);
					}
				}
				if (parent != null && isFlagged(160)) {
					applyAction(-2);
				}
				break;
			case 12:
				// Jump windup: still for 1000 ageTicks, then a leap at Tuning.jumpSpeedX in the
				// facing direction with originX recorded; touching the player kills the worm.
				if (actionFlags == 2) {
					resetMotion();
					if (ageTicks > 1000) {
						applyAction(13);
						velX = isFlipped() ? -Tuning.jumpSpeedX : Tuning.jumpSpeedX;
						originX = posX;
					}
					if (Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
						applyAction(20);
					}
				}
				if (parent != null && isFlagged(160)) {
					applyAction(-2);
				}
				break;
			case 13:
				if (actionFlags == 2) {
					// The jump ends on landing once the worm is more than Tuning.closeDistance
					// from originX.
					if (isOnGround() && Math.abs(posX - originX) > Tuning.closeDistance) {
						applyAction(0);
					}
					if (Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
						applyAction(20);
					}
				}
				if (parent != null && isFlagged(160)) {
					applyAction(-2);
				}
				break;
			case 15:
				if (velX >= 0) {
					setMirrored(false);
				} else {
					setMirrored(true);
				}
				// On level ground the tilt moves toward zero at Tuning.shakeStrength per 1000
				// ticks; once it takes attackTimer's sign it has crossed zero, so it is zeroed and
				// the worm idles. With steps of -4 a tilt of 10 goes 6, 2, -2 and stops there.
				if (Math.abs(mirrorFlag) <= 20) {
					// settle the tilt back to level
					if (tilt > 0) {
						attackTimer = -Tuning.shakeStrength;
					} else if (tilt < 0) {
						attackTimer = Tuning.shakeStrength;
					}
					tilt += attackTimer * Game.frameDelta / 1000;
					if (Game.sameSign(tilt, attackTimer)) {
						attackTimer = 0;
						tilt = 0;
						applyAction(0);
					}
				} else {
					// On a slope the tilt grows by withSlopeSign(Tuning.wobbleRange) per 1000
					// ticks, held within plus or minus Tuning.maxVelY.
					attackTimer = withSlopeSign(Tuning.wobbleRange);
					tilt += attackTimer * Game.frameDelta / 1000;
					if (tilt > 0 && tilt > Tuning.maxVelY) {
						tilt = Tuning.maxVelY;
					} else if (tilt < 0 && Math.abs(tilt) > Tuning.maxVelY) {
						tilt = -Tuning.maxVelY;
					}
				}
				if (parent != null && isFlagged(160)) {
					applyAction(-2);
				}
				break;
			case 20:
				if (animator.isDone()) {
					applyAction(-2);
				}
				break;
			default:
				break;
		}

		// Bounds are refreshed after every state so later contact tests see the new position.
		updateBounds();
	}

	/**
	 * Switches to sheet 36 and plays clip 13, or 14 for kinds 11, 33, 16 and 48, once with
	 * frameHold 1 on level 7; it also clears flags 4096 and 1048576 and stops motion. Sprites
	 * without an animator are left unchanged.
	 */
	public final void placeActorsAtTiles() {
		int clip = 13;
		if (kind == 11 || kind == 33 || kind == 16 || kind == 48) {
			clip = 14;
		}

		if (animator != null) {
			animator.setSheet(Game.sheets[36]);
			if (Game.levelIndex == 7) {
				animator.frameHold = 1;
			} else {
				animator.frameHold = 0;
			}
			animator.setLoopedDefaults(clip, 1, true);
			clearFlag(4096);
			clearFlag(1048576);
			resetMotion();
		}
	}

	/**
	 * Kind 37 cycles through attacks chosen by spawnBurst from attackTable, patrolling only around
	 * its drop and spread attacks; on death it scatters markers and debris.
	 */
	private void updateHoveringBoss() {
		int[] ai = {0, 0, 0, 0};
		switch (state) {
			case 0:
				// Wakes when the player is within 2560 of its x, and sets patrol bounds 30720 to
				// each side.
				if (Game.player.posX >= posX - 2560 && Game.player.posX <= posX + 2560) {
					spawnBurst();
					bounds[0] = posX - 30720;
					bounds[2] = posX + 30720;
					mirrorFlag = 0;
					attackPower3 = 0;
					Game.boss = this;
				}
				break;
			case 1:
				// The clip 1 windup leads to the state 4 fan, one shot every reloadTime.
				if (animator.isDone()) {
					lastOpcode = state;
					state = 4;
					animator.setDefaults(2, -1);
					attackPower3 = reloadTime;
				}
				break;
			case 2:
				if (attackPower3 >= 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				lastOpcode = state;
				state = 1;
				animator.setDefaults(1, 1);
				break;
			case 4:
				if (attackPower3 >= 0) {
					attackPower3 -= Game.frameDelta;
				} else {
					// Each shot leaves the centre of the collision box at 135 + 30 * spawnCount,
					// so the twelve shots step by 30 from 135; after the twelfth the next attack
					// is chosen.
					updateCollisionBox();
					int i_2_ = (Sprite.tmpCoords[0] + Sprite.tmpCoords[2]) / 2;
					int i_3_ = (Sprite.tmpCoords[1] + Sprite.tmpCoords[3]) / 2;
					int i_4_ = 135 + spawnCount * 30;
					Sprite sprite1 = launchProjectile(6, 26, 6, i_4_, i_4_, i_2_, i_3_, false, Game.player, Tuning.spreadRadius * 3 / 2);
					sprite1.animIndex = 0;
					sprite1.animator.frameHold = 0;
					spawnCount++;
					attackPower3 = reloadTime;
					if (spawnCount >= 12) {
						spawnBurst();
						spawnCount = 0;
						animator.setDefaults(0, -1);
					}
					Game.playMusic(46);
				}
				// Death: state 20, five markers at random points inside bounds2 and three more at
				// the centre of box 0, the left middle of box 3 and the right middle of box 1.
				if (charges <= 0) {
					state = 20;
					animator.setDefaults(7, -1);
					int[] ai_13_ = {0, 0};
					attackPower3 = 0;
					seed = System.currentTimeMillis();
					for (int i_7_ = 0; i_7_ < 5; i_7_++) {
						updateBounds();
						// Each marker reseeds the generator with seed before seed shrinks by 3/4,
						// so the five points differ but all follow from the time of death.
						Game.seedRandom(seed);
						int i_8_ = Game.randomRange(bounds2[0], bounds2[2]);
						int i_9_ = Game.randomRange(bounds2[1], bounds2[3]);
						seed = seed * 3L / 4L;
						createMarker(55, 36, 9, i_8_, i_9_, -1);
					}
					computeTargetPoint(0, 0, ai_13_);
					createMarker(55, 36, 10, ai_13_[0], ai_13_[1], -1);
					computeTargetPoint(3, 1, ai_13_);
					createMarker(55, 36, 10, ai_13_[0], ai_13_[1], -1);
					computeTargetPoint(1, 2, ai_13_);
					createMarker(55, 36, 10, ai_13_[0], ai_13_[1], -1);
					Game.playMusic(43);
				}
				break;
			case 5: {
				// Drop attack: after the wait, two projectiles from the bottom left and bottom
				// right of box 1 and two from box 2, each in state 1 with attackPower3 reloadTime
				// * 30, moving at Tuning.spreadRadius along mirrorFlag with this boss's
				// acceleration.
				fillOffsets(ai, 1);
				transformVertices(ai);
				int i_10_ = ai[0];
				int i_11_ = ai[3];
				if (attackPower3 >= 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				for (int i_12_ = 0; i_12_ < 2; i_12_++) {
					for (int i_13_ = 0; i_13_ < 2; i_13_++) {
						Sprite sprite3 = launchProjectile(7, 26, 3, 180, 180, i_10_, i_11_, false, Game.player, 0);
						sprite3.animIndex = 0;
						sprite3.animator.frameHold = 0;
						sprite3.state = 1;
						sprite3.attackPower3 = reloadTime * 30;
						sprite3.parent = this;
						sprite3.setMotion(Tuning.spreadRadius, mirrorFlag);
						sprite3.accelX = accelX;
						sprite3.accelY = accelY;
						i_10_ = ai[2];
					}
					fillOffsets(ai, 2);
					transformVertices(ai);
					i_10_ = ai[0];
					i_11_ = ai[3];
				}
				Game.playMusic(40);
				spawnBurst();
				break;
			}
			case 6: {
				// Spread attack: three shots at 180, 200 and 160 from the bottom centre of box 3,
				// then three from box 4; spawnBurst set burstsLeft to 1, so two volleys run
				// reloadTime * 30 apart before the next attack.
				fillOffsets(ai, 3);
				transformVertices(ai);
				int i_14_ = (ai[0] + ai[2]) / 2;
				int i_15_ = ai[3];
				if (attackPower3 >= 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				for (int i_16_ = 0; i_16_ < 2; i_16_++) {
					int i_17_ = 180;
					for (int i_18_ = 0; i_18_ < 3; i_18_++) {
						if (i_18_ == 1) {
							i_17_ = 200;
						} else if (i_18_ == 2) {
							i_17_ = 160;
						}
						Sprite sprite4 = launchProjectile(8, 26, 6, i_17_, i_17_, i_14_, i_15_, false, Game.player, Tuning.spreadRadius << 1);
						sprite4.animIndex = 0;
						sprite4.animator.frameHold = 0;
					}
					fillOffsets(ai, 4);
					transformVertices(ai);
					i_14_ = (ai[0] + ai[2]) / 2;
					i_15_ = ai[3];
				}
				burstsLeft--;
				attackPower3 = reloadTime * 30;
				if (burstsLeft < 0) {
					spawnBurst();
				}
				break;
			}
			case 20:
				// While dying it sheds debris every reloadTime, and it is removed once
				// isFlagged(0) holds.
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
				} else {
					attackPower3 = reloadTime;
					spawnDebris();
					Game.playMusic(43);
				}
				if (isFlagged(0)) {
					applyAction(-2);
					Game.boss = null;
				}
				break;
			default:
				break;
		}

		// Movement: while lastOpcode is not 5 and state is not 6 it holds still, drifting toward
		// Game.FIXED_270 while dying; otherwise it reverses at bounds[0] and bounds[2] with
		// params[11] as the second heading value.
		if (lastOpcode != 5 && state != 6) {
			if (state == 20) {
				setHeadingSpeed(Tuning.sideSpeed, 0, Game.FIXED_270);
				return;
			}
			setHeadingSpeed(0, 0, 0);
		} else {
			short s_21_ = params[11];
			if (posX > bounds[2]) {
				mirrorFlag = Game.FIXED_180;
				setHeadingSpeed(-Tuning.sideSpeed, -s_21_ << 8, 0);
				return;
			}
			if (posX < bounds[0]) {
				mirrorFlag = 0;
				setHeadingSpeed(Tuning.sideSpeed, s_21_ << 8, mirrorFlag);
				return;
			}
		}
	}

	private void spawnBurst() {
		// Takes the current attackTable entry and advances; a zero at the new index wraps to the
		// start, so the table is read as a zero-ended list.
		int attack = attackTable[cycleIndex];
		cycleIndex++;
		if (attackTable[cycleIndex] == 0) {
			cycleIndex = 0;
		}

		// lastOpcode keeps the state being left, which the movement rule reads.
		lastOpcode = state;
		switch (attack) {
			case 1:
				state = 2;
				attackPower3 = params[8];
				break;
			case 2:
				state = 5;
				attackPower3 = params[9];
				break;
			case 3:
				burstsLeft = 1;
				state = 6;
				attackPower3 = params[10];
				break;
			default:
				break;
		}

		// Same movement rule as the end of updateHoveringBoss.
		if (lastOpcode != 5 && state != 6) {
			setHeadingSpeed(0, 0, 0);
			return;
		}
		setHeadingSpeed(Tuning.sideSpeed, params[11] << FixedPoint.shift, mirrorFlag);
	}

	private Sprite spawnDebris() {
		int[] point = {0, 0};
		// Debris appears at the centre of box 0 with clip Game.randomRange(4, 7) and a random velX
		// within Tuning.debrisSpeed either way.
		computeTargetPoint(0, 0, point);
		Game.seedRandom(System.currentTimeMillis());
		Sprite debris = createMarker(55, 24, Game.randomRange(4, 7), point[0], point[1], -1);
		debris.velX = Game.randomRange(-Tuning.debrisSpeed, Tuning.debrisSpeed);
		debris.setFlag(4096);
		return debris;
	}

	private static Sprite createMarker(int kind, int group, int anim, int x, int y, int loops) {
		// A kind 55 object is made in the given group; group 36 markers also drift at
		// Tuning.sideSpeed toward Game.FIXED_270, groups 24 and 42 only get the clip, and other
		// groups get neither.
		Sprite marker = Game.createObject(55, group, x, y);
		switch (group) {
			case 24:
				marker.animator.setDefaults(anim, loops);
				break;
			case 36:
				marker.animator.setDefaults(anim, loops);
				marker.setHeadingSpeed(Tuning.sideSpeed, 0, Game.FIXED_270);
				break;
			case 42:
				marker.animator.setDefaults(anim, loops);
				break;
			default:
				break;
		}
		return marker;
	}

	private void computeTargetPoint(int boxIndex, int side, int[] out) {
		int[] box = {0, 0, 0, 0};
		fillOffsets(box, boxIndex);
		transformVertices(box);
		int x;
		int y;
		// side 1 gives the left middle, 2 the right middle, and any other value the centre of the
		// world-space box.
		if (side == 1) {
			x = box[0];
			y = (box[1] + box[3]) / 2;
		} else if (side == 2) {
			x = box[2];
			y = (box[1] + box[3]) / 2;
		} else {
			x = (box[0] + box[2]) / 2;
			y = (box[1] + box[3]) / 2;
		}
		out[0] = x;
		out[1] = y;
	}

	/**
	 * Kind 8 hurts the player on contact for 5 per playerLevel once out of state 0, and through
	 * its attack box during action 170.
	 */
	private void updateCrusher() {
		priority = -1;
		Sprite.collisionMask = 2L;
		animator.frameHold = animIndex;
		updateBounds();
		if (state != 0 && Sprite.overlaps(toWorldBox(hitBox), Game.player.toWorldBox(Game.player.hitBox))) {
			Game.player.onMessage(this, 0, 0, 0, 5 * Game.playerLevel);
		}
		int[] attackBox = new int[4];
		switch (state) {
			case 0:
				if (Game.isInView(bounds2)) {
					applyAction(0);
				}
				// burstsLeft is a delay counted down before attacks begin; with params[10] above 0
				// the attack repeats each time attackPower3 runs out, reloading it to params[10].
				if (burstsLeft > 0) {
					burstsLeft -= Game.frameDelta;
					return;
				}
				if (params[10] > 0) {
					if (attackPower3 > 0) {
						attackPower3 -= Game.frameDelta;
						return;
					}
					attackPower3 = params[10];
					applyAction(170);
					return;
				}
				break;
			case 170:
				fillAttackBox(attackBox);
				Game.player.updateBounds();
				// The sound plays on frame 6 only, frame above 5 and below 7, while on screen.
				if (Game.isInView(bounds2) && animator.frame > 5 && animator.frame < 7) {
					Game.playMusic(49);
				}
				if (Sprite.overlaps(Game.player.toWorldBox(Game.player.hitBox), toWorldBox(attackBox))) {
					Game.player.onMessage(this, 0, 0, 0, 5 * Game.playerLevel);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Kind 41 counts a fire interval down while near the view, fires through clip 3, and once
	 * destroyed stays gone or respawns after params[16].
	 */
	private void updateTurret() {
		animator.frameHold = animIndex;
		switch (state) {
			case 0:
				if (startDelay > 0) {
					startDelay -= Game.frameDelta;
					break;
				}
				if (params[9] > 0) {
					if (fireTimer > 0) {
						updateBounds();
						// fireTimer counts only while bounds2 is within 40 of the view.
						if (Game.isNearView(bounds2, 40)) {
							fireTimer -= Game.frameDelta;
						}
						break;
					}
					fireTimer = params[9];
					state = 1;
					animator.setDefaults(3, 1);
				}
				break;
			case 1: {
				// fireAngle 90, 180 and 270 are used as given; any other value fires at 0.
				int angle = 0;
				if (fireAngle == 90) {
					angle += 90;
				} else if (fireAngle == 180) {
					angle = 180;
				} else if (fireAngle == 270) {
					angle = 270;
				}
				if (fireMode == 0) {
					shoot(10, angle, false);
				} else if (fireMode == 1) {
					// fireMode 1 angles the shot 60 to one side, the negative side when fireSide
					// is odd.
					shoot(11, angle + (fireSide % 2 == 1 ? -1 : 1) * 60, false);
				}
				if (animator.isDone() && animator.current == 3) {
					state = 0;
				}
				break;
			}
			case 3:
				// Respawn: after the destruction clip 13 ends and respawnDelay runs out, sheet 5
				// clip 4 plays and the turret returns to state 0 with full charges.
				if (animator.isDone() && animator.current == 13) {
					if (respawnDelay > 0) {
						respawnDelay -= Game.frameDelta;
					} else {
						animator.setSheet(Game.sheets[5]);
						animator.setDefaults(4, 1);
					}
				}
				if (animator.isDone() && animator.current == 4) {
					animator.setDefaults(2, -1);
					state = 0;
					charges = maxCharges;
				}
				break;
			case 4:
				if (animator.isDone() && animator.current == 13) {
					deactivate(true);
				}
				break;
			default:
				break;
		}
		// On destruction params[16] 0 makes it permanent (state 4 deactivates after the clip);
		// otherwise state 3 waits respawnDelay.
		if (charges <= 0 && state != 4 && state != 3) {
			placeActorsAtTiles();
			if (params[16] == 0) {
				state = 4;
				return;
			}
			respawnDelay = params[16];
			state = 3;
		}
	}

	/**
	 * Kind 42 alternates from idle between a shot attack and a long firing spell, with hit
	 * reactions in state 8; attackCycle, phaseClock and the delays are static fields on Sprite.
	 */
	private void updateEyeBoss() {
		priority = -1;
		Sprite.collisionMask = 2L;
		animator.frameHold = animIndex;
		int[] attackBox = new int[4];
		Sprite.phaseClock += Game.frameDelta;
		switch (state) {
			case 0:
				state = 1;
				break;
			case 1:
				Game.boss = this;
				actionTimer -= Game.frameDelta;
				if (animator.current != 0) {
					animator.setDefaults(0, -1);
				}
				// attackCycle is folded to 0 or 1 and offset by params[11]; with params[11] 0 the
				// increment after each choice makes the boss alternate shot (3) and spell (4), and
				// with params[11] 1 or more the value stays positive so only the spell is used.
				Sprite.attackCycle = Sprite.attackCycle % 2 + params[11];
				if (actionTimer <= 0) {
					if (Sprite.attackCycle == 0) {
						state = 3;
						animator.setDefaults(6, 1);
						Game.playMusic(50);
					} else if (Sprite.attackCycle > 0) {
						state = 4;
						actionTimer = Sprite.attackDelay;
						animator.setDefaults(2, -1);
					}
					Sprite.attackCycle++;
				}
				break;
			case 2:
				// State 2 costs 20 per playerLevel through the attack box until its clip ends.
				fillAttackBox(attackBox);
				Game.player.updateBounds();
				if (Sprite.overlaps(Game.player.toWorldBox(Game.player.hitBox), toWorldBox(attackBox))) {
					Game.player.onMessage(this, 0, 0, 0, 20 * Game.playerLevel);
				}
				if (animator.isDone()) {
					actionTimer = Sprite.idleDelay;
					state = 1;
				}
				break;
			case 3:
				// The shot is fired on every update of clip 6, then idle waits twice idleDelay.
				shoot(13, 30, false);
				if (animator.isDone() && animator.current == 6) {
					actionTimer = Sprite.idleDelay << 1;
					state = 1;
				}
				break;
			case 4:
				// Spell: wait attackDelay, windup clip 3, fire at 90 for fireDuration, wind down
				// with clip 5, then idle.
				actionTimer -= Game.frameDelta;
				if (actionTimer <= 0) {
					animator.setDefaults(3, 1);
					state = 5;
				}
				break;
			case 5:
				if (animator.isDone() && animator.current == 3) {
					animator.setDefaults(4, -1);
					actionTimer = Sprite.fireDuration;
					state = 6;
				}
				break;
			case 6:
				actionTimer -= Game.frameDelta;
				shoot(10, 90, false);
				if (actionTimer <= 0) {
					animator.setDefaults(5, 1);
					state = 7;
				}
				break;
			case 7:
				if (animator.isDone() && animator.current == 5) {
					state = 1;
					actionTimer = Sprite.idleDelay;
				}
				break;
			case 8:
				// Hit reaction: the timer keeps running, and at the end of clip 1 an expired timer
				// goes on to the windup, otherwise back to waiting.
				actionTimer -= Game.frameDelta;
				if (animator.isDone() && animator.current == 1) {
					if (actionTimer <= 0) {
						animator.setDefaults(3, 1);
						state = 5;
						break;
					}
					state = 4;
					animator.setDefaults(2, -1);
				}
				break;
			case 9:
				if (animator.isDone() && animator.current == 8) {
					Game.boss = null;
					applyAction(-2);
				}
				break;
			default:
				break;
		}
		// Death plays clip 8 and makes a marker; state 9 removes the boss when the clip ends.
		if (charges <= 0 && state != 9) {
			animator.setDefaults(8, 1);
			state = 9;
			Game.playMusic(32);
			createMarker(55, 36, 11, posX, posY2, 1);
		}
	}

	/**
	 * Kind 56 falls at a sixteenth of Tuning.gravity capped at Sprite.maxFallSpeed, hurts the
	 * player while falling, and steers under the player while charges exceed 5000.
	 */
	private void updateFallingWeight() {
		accelY = Tuning.gravity / 16;
		if (velY > 0) {
			Sprite.collisionMask = 99622496878684546L;
			touchPlayer(15 * Game.playerLevel);
			if (charges > 5000) {
				if (Game.player.posX >= posX) {
					velX = Sprite.driftSpeed;
				} else {
					velX = -Sprite.driftSpeed;
				}
				// Within driftSpeed of the player's x the step is set to the exact gap, so it does
				// not overshoot.
				if (Math.abs(Game.player.posX - posX) < Sprite.driftSpeed) {
					velX = Game.player.posX - posX;
				}
			}
		}
		if (velY > Sprite.maxFallSpeed) {
			velY = Sprite.maxFallSpeed;
		}
		// charges of exactly 0 marks it destroyed: it stops, swaps to the placeActorsAtTiles clip
		// once, and is removed when that clip ends.
		if (charges == 0) {
			Game.playMusic(43);
			resetMotion();
			if (animator.current != 13) {
				placeActorsAtTiles();
			}
			if (animator.isDone()) {
				applyAction(-2);
			}
		}
	}

	/**
	 * Kind 46 is a body with two kind 47 hands looked up by the ids in params[8] and params[9]; it
	 * fires aimed shots, then after both hands die or below a third of health switches to six-shot
	 * sweeps, and on each update tells one hand to fire.
	 */
	private void updateTwinBoss() {
		Sprite leftHand = Game.findById(params[8]);
		Sprite rightHand = Game.findById(params[9]);
		switch (state) {
			case 0:
				// First update: both hands take this body as parent.
				state = 1;
				animator.setDefaults(0, -1);
				leftHand.parent = this;
				rightHand.parent = this;
				mirrored = false;
				Game.boss = this;
				break;
			case 1:
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				state = 2;
				animator.setDefaults(1, 1);
				break;
			case 2:
				if (animator.isDone()) {
					int shotX = (bounds2[0] + bounds2[2]) / 2;
					int shotY = bounds2[3];
					int angle = Sprite.angleToPlayer(shotX, shotY) + Game.FIXED_90;
					launchProjectile(9, 36, 5, angle, angle, shotX, shotY, false, Game.player, Tuning.bossShotSpeed);
					Game.playMusic(39);
					if (leftHand != null && rightHand != null) {
						// Both hands dead, or a third of health left, switches to the sweep phase.
						if (leftHand.state == 20 && rightHand.state == 20 || charges <= maxCharges / 3) {
							state = 3;
							animator.setDefaults(0, -1);
							attackPower3 = params[12];
							break;
						}
						state = 1;
						attackPower3 = params[10];
						animator.setDefaults(0, -1);
					}
				}
				break;
			case 3:
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				state = 4;
				animator.setDefaults(1, -1);
				attackPower3 = 0;
				spawnCount = 0;
				break;
			case 4: {
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				// sweep the fan of shots, alternating direction each round
				int angle;
				// Sweep: six shots 15 apart and reloadTime << 1 ticks apart, down from 225 to 150
				// or up from 135 to 210, reversing direction each sweep.
				if (!mirrored) {
					angle = 225 - spawnCount * 15;
				} else {
					angle = 135 + spawnCount * 15;
				}
				spawnCount++;
				launchProjectile(9, 36, 5, angle, angle, (bounds2[0] + bounds2[2]) / 2, bounds2[3], false, Game.player, Tuning.bossShotSpeed);
				Game.playMusic(39);
				attackPower3 = reloadTime << 1;
				if (spawnCount >= 6) {
					state = 3;
					animator.setDefaults(0, -1);
					attackPower3 = params[12];
					mirrored = !mirrored;
				}
				break;
			}
			case 5:
				// State 5 charges a shot for params[11] with a group 42 marker kept in parent;
				// state 6 fires it at three times Tuning.bossShotSpeed and removes the marker.
				attackPower3 = params[11];
				state = 6;
				if (parent == null) {
					parent = createMarker(55, 42, 12, posX, posY2, -1);
				}
				break;
			case 6: {
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				int shotX = (bounds2[0] + bounds2[2]) / 2;
				int shotY = bounds2[3];
				int angle = Sprite.angleToPlayer(shotX, shotY) + Game.FIXED_90;
				launchProjectile(15, 42, 10, angle, angle, shotX, shotY, false, Game.player, Tuning.bossShotSpeed * 3);
				Game.playMusic(40);
				if (leftHand.state == 20 && rightHand.state == 20 || charges <= maxCharges / 3) {
					state = 3;
					attackPower3 = params[12];
				} else {
					state = 1;
					attackPower3 = params[10];
				}
				animator.setDefaults(0, -1);
				parent.applyAction(-2);
				parent = null;
				break;
			}
			case 20:
				if (animator.isDone()) {
					applyAction(-2);
					leftHand.applyAction(-2);
					rightHand.applyAction(-2);
				}
				break;
			default:
				break;
		}
		if (leftHand != null && rightHand != null) {
			// Setting animState 1 makes a hand fire in updateBossHand. The left hand is chosen while
			// it is alive and the body is left of the player; otherwise the right.
			if (leftHand.state != 20 && posX < Game.player.posX) {
				if (rightHand.state == 20 || posX < Game.player.posX) {
					leftHand.animState = 1;
				}
			} else {
				rightHand.animState = 1;
			}
		}
		// Death ends boss status and makes a marker at the bottom centre; state 20 removes the
		// body and both hands when the clip ends.
		if (charges <= 0 && state != 20) {
			state = 20;
			animator.setDefaults(2, 1);
			Game.playMusic(43);
			Game.boss = null;
			createMarker(55, 36, 14, (bounds2[0] + bounds2[2]) / 2, bounds2[3], 1);
		}
	}

	/**
	 * Kind 47 waits until the body sets animState, winds up for params[8], fires one aimed shot
	 * from its bottom centre and returns to idle; each clip number depends on which side of the
	 * body it is on.
	 */
	private void updateBossHand() {
		switch (state) {
			case 0:
				if (animState != 0) {
					state = 4;
					attackPower3 = params[8];
					animState = 0;
					animator.setDefaults(posX < parent.posX ? 4 : 7, 1);
				}
				break;
			case 4:
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				if (animator.isDone()) {
					updateBounds();
					int shotX = (bounds2[0] + bounds2[2]) / 2;
					int shotY = bounds2[3];
					int shotAngle = Sprite.angleToPlayer(shotX, shotY) + Game.FIXED_90;
					launchProjectile(16, 42, 9, shotAngle, shotAngle, shotX, shotY, false, Game.player, Tuning.bossShotSpeed);
					Game.playMusic(46);
					state = 0;
					animator.setDefaults(posX < parent.posX ? 3 : 6, -1);
					animState = 0;
				}
				break;
			default:
				break;
		}

		// Death picks clip 5 or 8 by side and makes a marker.
		if (charges <= 0 && state != 20) {
			state = 20;
			animator.setDefaults(posX < parent.posX ? 5 : 8, -1);
			Game.playMusic(43);
			createMarker(55, 36, 13, (bounds2[0] + bounds2[2]) / 2, bounds2[3], 1);
		}
	}

	/**
	 * Kind 48 fires three-shot spreads between horizontal passes that step down the arena, then
	 * rests near the right side before the cycle repeats.
	 */
	private void updateFlyingBoss() {
		int[] restZone = {0, 0, 0, 0};
		switch (state) {
			case 0:
				if (Game.isInView(bounds2)) {
					state = 1;
					animator.setDefaults(16, -1);
					updateHeading();
					originX = posX;
					originY = posY2;
					Game.boss = this;
				}
				break;
			case 1:
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				state = 2;
				animator.setDefaults(17, 1);
				break;
			case 2:
				if (animator.isDone()) {
					int shotX = bounds2[0];
					int shotY = bounds2[1];
					// Three shots: Game.FIXED_180 plus a random amount up to a sixth of it, then a
					// quarter of FIXED_180 less, then a quarter more than the first.
					int shotAngle = Game.FIXED_180 + Game.randomRange(0, Game.FIXED_180 / 6);
					for (int shot = 0; shot < 3; shot++) {
						launchProjectile(9, 36, 5, shotAngle, shotAngle, shotX, shotY, false, Game.player, Tuning.spreadRadius2);
						if (shot == 0) {
							shotAngle -= Game.FIXED_180 / 4;
						} else if (shot == 1) {
							shotAngle += Game.FIXED_180 / 2;
						}
					}
					state = 3;
					animator.setDefaults(18, -1);
					attackPower3 = params[9];
				}
				break;
			case 3:
				if (attackPower3 > 0) {
					attackPower3 -= Game.frameDelta;
					break;
				}
				state = 4;
				animator.setDefaults(19, -1);
				priority = Tuning.spinStart;
				setHeadingSpeed(priority, 0, mirrorFlag);
				break;
			case 4:
				updateCollisionBox();
				if (Sprite.overlaps(Game.player.bounds2, Sprite.tmpCoords) && Game.player.state != 5) {
					Game.player.onMessage(this, 0, 0, 0, contactDamage);
					break;
				}
				// Going 10240 past either end of Game.bossRow while heading outward reverses the
				// heading (adding FIXED_180 modulo FIXED_360) and adds 27306 to posY2, which is
				// (320 << 8) / 3 truncated.
				if (posX < Game.bossRow[0] - 10240 && isFlipped() || posX > Game.bossRow[2] + 10240 && !isFlipped()) {
					mirrorFlag = (mirrorFlag + Game.FIXED_180) % Game.FIXED_360;
					if (mirrorFlag <= Game.FIXED_270 && mirrorFlag >= Game.FIXED_90) {
						setMirrored(true);
					} else {
						setMirrored(false);
					}
					posY2 += 27306;
					// Past Game.bossRow[3] it moves back by two of those thirds, (320 << 8 << 1) /
					// 3 = 54613, and heads for the rest zone (5) at a third of its speed;
					// otherwise it waits params[9] and makes another pass.
					if (posY2 > Game.bossRow[3]) {
						posY2 -= (320 << 8 << 1) / 3;
						state = 5;
						animator.setDefaults(15, -1);
						attackPower3 = params[8];
						updateHeading();
						setHeadingSpeed(priority / 3, 0, mirrorFlag);
					} else {
						state = 3;
						animator.setDefaults(18, -1);
						attackPower3 = params[9];
					}
					snapToGround();
				}
				break;
			case 5:
				// Rest zone: 5120 wide, from 12800 to 7680 left of Game.bossRow[2], spanning the
				// row's full height; entering it stops the boss and restarts the attack cycle.
				restZone[0] = Game.bossRow[2] - 2560 - 10240;
				restZone[1] = Game.bossRow[1];
				restZone[2] = Game.bossRow[2] + 2560 - 10240;
				restZone[3] = Game.bossRow[3];
				if (Sprite.contains(posX, posY2, restZone)) {
					state = 1;
					animator.setDefaults(16, -1);
					applyActionMask(0);
				}
				break;
			case 20:
				if (animator.isDone()) {
					applyAction(-2);
				}
				break;
			default:
				break;
		}

		// Death plays clip 0 once, then placeActorsAtTiles swaps in its own clip, and state 20
		// removes the boss when that clip ends.
		if (charges <= 0 && state != 20) {
			state = 20;
			animator.setDefaults(0, 1);
			placeActorsAtTiles();
		}
	}
}
