/**
 * Runs the player sprite each frame: update reads keys through Game, switches a numeric state with
 * applyAction, calls move, then aims, fires and handles jumps before checking level bounds and
 * counting down invulnerability. onEvent reacts to entered states (event type 10) with speeds and
 * sounds, then resets motion for most states and rebuilds the box through updateHitBox. onMessage
 * takes hits and ladder, carry and grab requests from other sprites. Static fields such as
 * shotsLeft, isSuper, sprintHeld and the fire, rapid and bomb levels are shared by every instance
 * and read by the shot code. Much of the input handling runs only when kind is 1.
 */
public final class Player
  extends Sprite
  implements GameConstants
{
  int health;
  int maxHealth;
  int timer;
  /**
   * Shared by all instances. The hang and rope fire checks in update let firing start while this
   * is positive or while weaponType is above zero.
   */
  public static int ammoReserve = 1500;
  public static int totalScore = 0;
  
  public static int startLives = 4;
  /**
   * These upgrade levels are read by spawnShot, and each is used as an index into a TimingTables
   * lifetime array, so each must stay inside its array. fireLevel above 0 adds a second shot from
   * the back corner of the shot box, and 2 or more adds a third. rapidLevel of 2 or more cuts the
   * rapid-fire delay from 400 to 266. bombLevel picks bomb clip 9, 10 or 11.
   */
  public static int fireLevel = 0;
  public static int rapidLevel = 0;
  public static int bombLevel = 0;
  public static int bonusCount = 0;
  /**
   * Copied from health near the start of each unlocked update. An event of type 3 with id 1
   * restores health from Game.player's copy.
   */
  public int savedHealth;
  /**
   * Position recorded when a type-30 or type-41 message attaches the player, taken from the
   * message's own posX and posY arguments. Events 127 and 128 of type 18 put the player back here.
   * savedY also serves as a height limit in update while flag 65536 is set, and beginFrame resets
   * it to Integer.MAX_VALUE whenever that flag was set.
   */
  private int savedX;
  private int savedY;
  /**
   * Screen distance moved since jumpStartY, refreshed in states 3 and 119 through Game.toScreen.
   * Once it is above 300 in state 3, a non-aggressive player switches to clip 17.
   */
  public int jumpDistance = 0;
  public int jumpStartY = 0;
  public int effectId;
  public boolean isActive = false;
  
  public int stunTimer = 0;
  public int attackCooldown = 0;
  public int comboCount = 0;
  /**
   * Static, so it applies to every Player; setSuperMode sets it. While it is true, down input does
   * not crouch, long jumps use jumpMoveSpeed and crawling uses superCrawlSpeed. It also skips the
   * flag-65536, skate and ladder block and the aiming block in update.
   */
  public static boolean isSuper;
  /**
   * While set, holding key 3 or 4 sends the flag-65536 branch to state 129 and the ladder branch
   * to its climbing-up case, as if an up key were held.
   */
  public static boolean sprintHeld;
  public static boolean hasFired;
  /**
   * Uses left of the key-17 shot. Each press spends one, and the shot does not fire once this
   * reaches 0 or while Game.underwater is set.
   */
  public static int shotsLeft = 2;
  public static Animator levelData;
  public int spawnX;
  public int spawnY;
  boolean onGround = false;
  // debug free-move mode; also ignores all incoming messages
  private static boolean isLocked = false;
  /**
   * While set, addHealth ignores negative amounts, and message 0 returns before any damage or
   * knockback.
   */
  public static boolean godMode = false;
  public static Sprite currentPlayer = null;
  /**
   * Static and shared. The hang, rope and ladder fire code reads it as a gate and sets it to true
   * whenever key 5 is not held.
   */
  private static boolean canAct = true;
  /**
   * Last result of findTarget, written by the aiming code in update and onEvent. Events 113, 115
   * and 116 of type 18 drop it.
   */
  private Sprite target = null;
  /**
   * Milliseconds of invulnerability; a negative value means none. Hits set it to 1000, and
   * updateInvulnerability subtracts frameDelta. Message 0 deals damage only while it is negative,
   * or while it is below 500 in states 129, 130 and the climbing states.
   */
  public int invulnTimer = -1;
  /**
   * Grows by frameDelta each frame key 5 is held in the ladder or free-air firing branches. Those
   * branches set it back to 0 when the key is not held.
   */
  private int holdTimer;	
  /**
   * Incremented by handleJumpInput on each grounded-state frame that sees jump input, and reset to
   * 0 in any other state.
   */
  private int chainCount;
  /**
   * Key code of the jump input last read by readJumpInput: 1, 6, 7 or 9.
   */
  private int nextAction;	
  /**
   * Set by long jumps (keys 7 or 9 when not super) and by a plain jump with left or right held. It
   * selects longJumpSpeed in updateAirControl, adds jumpAccel on take-off in handleJumpInput and
   * picks clip 17 while falling.
   */
  private boolean attackQueued; 
  /**
   * Delay before air control resumes. updateAirControl subtracts frameDelta while this is 0 or
   * more and steers only once it is negative. Events 2 and 135 set it to 0, so with a frameDelta
   * of 16 the first call takes it to -16 and steering starts on the next call.
   */
  private int recoveryTimer;	
  /**
   * Set when event 2 is entered from a skate state. While set, handleJumpInput turns the player
   * unmirrored on every call. Events 101 and 106 clear it.
   */
  private boolean isCharging;
  public boolean isDead;

  /**
   * Per-frame reset before update. If flag 65536 was set, savedY first goes back to
   * Integer.MAX_VALUE, so the height limit only comes from messages that arrive again this frame.
   */
  final void beginFrame()
  {
    if (hasFlag(65536)) {
      savedY = Integer.MAX_VALUE;
    }
    // 98304 is 32768 plus 65536, so this drops both the flag set by message 31 and the flag set by
    // message 33. Each stays set only if its message arrives again.
    clearFlag(98304);
    // On stage type 8 in mode 1, a grounded player with attrFlags bit 0x10 is moved 512 units (two
    // screen units, since positions are compared with camera values shifted left by 8) down while
    // the boss is in state 104.
    if ((Game.stageType == 8) && (Game.mode == 1) && (isOnGround()) && ((attrFlags & 0x10) != 0)
        && (Game.boss != null) && (Game.boss.state == 104)) {
      posY2 += 512;
    }
  }
  
  /**
   * Turns velocities into this frame's steps dx and dy. When an acceleration is non-zero, the
   * speed is first updated by accelerateX or accelerateY and the step uses both velocity and
   * acceleration; otherwise scaleStep uses velocity alone. The skate slide step is added to dx
   * only when no stage lock exists.
   */
  public final void computeDisplacement()
  {
    int slideStep = 0;
    if (Game.stageLock == null) {
      slideStep = displacement(slideSpeed, slideAccel);
    }
    if (accelX != 0)
    {
      accelerateX(accelX);
      dx = displacement(velX, accelX);
    }
    else
    {
      dx = scaleStep(velX);
    }
    dx += slideStep;
    if (accelY != 0)
    {
      accelerateY(accelY);
      dy = displacement(velY, accelY);
      return;
    }
    dy = scaleStep(velY);
  }

  /**
   * Rebuilds hitBox (left, top, right and bottom, relative to posX and posY2) from the current
   * state. Hang and rope boxes lie below the origin, from 0 to hangHeight, while the others rise
   * above it to a negative top. onEvent calls it after state changes, and update calls it each
   * frame in states 109 and 110.
   */
  final void updateHitBox()
  {
    // Kept to detect a taller box. Tops are negative, so a smaller newTop means the box grows
    // upwards.
    int oldTop = hitBox[1];
    hitBox[0] = (-Limits.halfWidth);
    hitBox[2] = Limits.halfWidth;
    if (isHangingOrRope())
    {
      hitBox[1] = 0;
      hitBox[3] = Limits.hangHeight;
    }
    else if (isCrouchState())
    {
      hitBox[1] = (-Limits.crouchHeight);
      hitBox[3] = 0;
    }
    else if (state == 2)
    {
      hitBox[1] = (-Limits.hangHeight);
      hitBox[3] = 0;
    }
    else if ((state == 109) && (animator.current == 19))
    {
      // In state 109 on clip 19 and in state 110 on clip 38, the box follows the animation frame
      // through fillOffsets or getAltFrameBox, which may replace the width set above.
      fillOffsets(hitBox, 0);
    }
    else if ((state == 110) && (animator.current == 38))
    {
      getAltFrameBox(hitBox);
    }
    else if (state == 128)
    {
      hitBox[1] = (-Limits.carriedHeight);
      hitBox[3] = 0;
    }
    else
    {
      hitBox[1] = (-Limits.standHeight);
      hitBox[3] = 0;
    }
    int newTop = hitBox[1];
    int savedDx = this.dx;int savedDy = this.dy;
    // growing upwards: test whether the taller box fits before keeping it
    if ((state != 109) && (!isHangOrRopeState(lastOpcode)) && (newTop < oldTop))
    {
      hitBox[1] = oldTop;
      // Trial move: the box keeps its old top and dy is set to the growth, so the collision loop
      // tests whether the space above is free. For example, oldTop -6400 and newTop -9600 give dy
      // -3200. Any change collideStep makes to dy counts as blocked.
      this.dy = (newTop - oldTop);int blocked = 0;
      updateBounds();
      // Sprite.sharedBox is a static array shared by all sprites, so this copy overwrites whatever
      // another caller left in it.
      System.arraycopy(bounds2, 0, Sprite.sharedBox, 0, bounds2.length);
      // The collision passes write these contact fields and attrFlags. They are saved here so the
      // restore below can undo them.
      int savedSlopeId = this.slopeId;int savedSlopeAngle = this.slopeAngle;int savedContactFlags = this.contactFlags;
      int savedWallId = this.wallId;int savedAttrFlags = attrFlags;int savedCeilingId = this.ceilingId;int savedGroundId = this.groundId;
      // prepareCollision runs once, then collideStep repeats until hasMoreCollisions reports
      // nothing left; collisionPasses counts every pass.
      prepareCollision();boolean more;
      do {
        collideStep();more = hasMoreCollisions();collisionPasses += 1;
      } while (more);
      if (this.dy != newTop - oldTop) {
        blocked = 1;
      }
      // hitBox[1] still holds oldTop here, so a blocked growth from a top of 0 still takes the
      // new, taller top.
      if ((blocked != 0) && (hitBox[1] != 0))
      {
        hitBox[1] = oldTop;
      }
      else hitBox[1] = newTop;
      // Either way, motion and every contact field are restored, so the trial collision leaves no
      // trace apart from the box.
      this.dx = savedDx;this.dy = savedDy;
      this.slopeId = savedSlopeId;this.slopeAngle = savedSlopeAngle;this.contactFlags = savedContactFlags;
      this.wallId = savedWallId;attrFlags = savedAttrFlags;this.ceilingId = savedCeilingId;this.groundId = savedGroundId;
    }
  }

  /**
   * Main per-frame step, in this order: the special shot and debug lock, then either the
   * underwater branch, which returns early, or the state switch; then the flag-65536, skate-ground
   * and ladder logic, move(), fall and camera clamps, and aiming; then updateShooting and
   * handleJumpInput for kind 1, slope speed, bounds checks and invulnerability. A final health
   * check moves the player to state 20.
   */
  public final void update()
  {
    // Only kind 1 can request the exit. The game is set to state 20, and the rest of this update
    // still runs.
    if ((kind == 1) && (Game.exitPending()))
    {
      Game.exitRequested = true;
      Game.setGameState(20);
    }
    // The special shot fires once per press. hasFired stays set, and while it is set onMessage
    // ignores damage.
    if ((shotsLeft > 0) && (Game.isKeyPressed(17)) && (!hasFired) && (!Game.underwater))
    {
      hasFired = true;
      Game.createObject(59, 36, posX, posY2);
      shotsLeft -= 1;
      Game.playMusic(43);
    }
    if (kind == 1) {
      if ((Game.isKeyReleased(17)) && (Game.debugEnabled))
      {
        // The assignment flips isLocked and tests the new value. Turning the lock on applies
        // action 0 and clears flag 4096; turning it off does nothing more. This happens only when
        // Game.debugEnabled is set.
        if (isLocked = !isLocked)
        {
          applyAction(0);
          clearFlag(4096);
        }
      }
      else if (Game.isKeyReleased(17)) {}
    }
    if (isLocked)
    {
      // While locked, each frame clears motion and moves posX or posY2 by 5119 units, just under
      // 20 screen units. Only the first held key counts, checked in the order 3, 4, 1, 2. The
      // method then returns before any physics.
      resetMotion();
      if (Game.isKeyDown(3))
      {
        posX -= 5119;
        return;
      }
      if (Game.isKeyDown(4))
      {
        posX += 5119;
        return;
      }
      if (Game.isKeyDown(1))
      {
        posY2 -= 5119;
        return;
      }
      if (Game.isKeyDown(2))
      {
        posY2 += 5119;
      }
      return;
    }
    setFlag(4096);
    // Refreshed after the lock check, so a locked frame leaves the previous copy in place.
    savedHealth = health;
    updateTimers();
    // Underwater frames return before move(), aiming, firing, jumping, bounds checks and
    // invulnerability; only the swim helpers and the switch below run. Keys 3 and 4 are read here
    // and, in state 151, again in the switch.
    if (Game.underwater)
    {
      if (Game.isKeyDown(3))
      {
        if (!isFlipped()) {
          setMirrored(true);
        }
        swimSideways();
      }
      else if (Game.isKeyDown(4))
      {
        if (isFlipped()) {
          setMirrored(false);
        }
        swimSideways();
      }
      // levelComplete ends the frame here, before the health check at the end of this branch.
      if (Game.levelComplete)
      {
        Game.levelEndReady = true;
        return;
      }
      switch (state)
      {
      case 20: 
        Game.setGameState(16);
        break;
      case 21: 
        // After 2000 ticks in state 21, all remaining health is removed and the player enters
        // state 20. The same rule runs in the dry-land switch further down.
        if (ageTicks >= 2000)
        {
          addHealth(-health);
          applyAction(20);
        }
        break;
      case 151: 
        if (Game.isKeyDown(3))
        {
          if (!isFlipped()) {
            setMirrored(true);
          }
          swimSideways();
        }
        else if (Game.isKeyDown(4))
        {
          if (isFlipped()) {
            setMirrored(false);
          }
          swimSideways();
        }
        else if (Game.isKeyDown(1))
        {
          if (isFlipped()) {
            setMirrored(false);
          }
          swimUp();
        }
        else
        {
          swimIdle();
        }
        break;
      case 152: 
        if ((isOnGround()) && (state != 151)) {
          applyAction(151);
        }
        break;
      case 153: 
      case 154: 
        swimUp();
        break;
      case 157: 
        // Keys 3 and 4 were already handled before the switch, so state 157 adds up and idle
        // handling only when neither key is held.
        if ((!Game.isKeyDown(3)) && (!Game.isKeyDown(4))) {
          if (Game.isKeyDown(1))
          {
            if (isFlipped()) {
              setMirrored(false);
            }
            swimUp();
          }
          else
          {
            swimIdle();
          }
        }
        break;
      default:
        break;
      }
      if (health <= 0) {
        applyAction(20);
      }
      return;
    }
    if ((kind == 1) && (Game.isKeyReleased(16)))
    {
      // Releasing key 16 on kind 1 flips toggle, and aggressive takes the opposite value. Entering
      // aggressive mode swaps the current clip for an aiming clip chosen by state, with a
      // different clip set when weaponType is 1.
      toggle = (!toggle);
      aggressive = (!toggle);
      if (aggressive)
      {
        int animId = animator.current;
        if (state == 0)
        {
          applyAction(121);
          if (weaponType == 1) {
            animator.setDefaults(95, -1);
          }
        }
        else if (state == 102)
        {
          if (weaponType == 1)
          {
            if (animId != 99) {
              animator.setDefaults(99, 1);
            }
          }
          else if (animId != 44) {
            animator.setDefaults(44, 1);
          }
        }
        else if (isWalkState())
        {
          if (weaponType == 1)
          {
            if (animId != 104) {
              animator.setDefaults(104, 1);
            }
          }
          else if (animId != 50) {
            animator.setDefaults(50, 1);
          }
        }
        else if (state == 123)
        {
          if (weaponType == 1)
          {
            if (animId != 111) {
              animator.setDefaults(113, 1);
            }
          }
          else if (animId != 57) {
            animator.setDefaults(59, 1);
          }
        }
        else if (state == 141)
        {
          if (weaponType == 1)
          {
            // On a rope whose parent is kind 10 with params[9] equal to 1, the alternate clips 115
            // and 61 are chosen.
            if ((Game.player.parent != null) && (Game.player.parent.kind == 10) && (Game.player.parent.params[9] == 1))
            {
              if (animId != 115) {
                animator.setDefaults(115, 1);
              }
            }
            else if (animId != 113) {
              animator.setDefaults(113, 1);
            }
          }
          else if ((Game.player.parent != null) && (Game.player.parent.kind == 10) && (Game.player.parent.params[9] == 1))
          {
            if (animId != 61) {
              animator.setDefaults(61, 1);
            }
          }
          else if (animId != 59) {
            animator.setDefaults(59, 1);
          }
        }
        else if (state == 132)
        {
          if (weaponType == 1)
          {
            if (animId != 118) {
              animator.setDefaults(118, 1);
            }
          }
          else if (animId != 64) {
            animator.setDefaults(64, 1);
          }
        }
        else if ((isSkating()) && (animId != 106))
        {
          animator.setDefaults(106, -1);
        }
      }
    }
    switch (state)
    {
    case 0: 
    case 101: 
      // Only state 0 reacts to levelComplete; state 101 carries on to handleWalkInput.
      if ((state == 0) && (Game.levelComplete))
      {
        applyAction(122);
        return;
      }
      if (kind == 1) {
        handleWalkInput();
      }
      // While linked to a platform, ridePlatform carries the player and the value at
      // platformData[platformIndex + 9] gains tickSpeed / 8 each frame. platformIndex is the start
      // of this platform's record in that flat array, so it must be valid whenever linked is true.
      if (linked)
      {
        ridePlatform();
        Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      }
      break;
    case 1: 
      if (kind == 1) {
        // Walking sets velX from the facing every frame, so setMirrored alone changes direction.
        // limitSpeed then caps the speed at the kind-1 walk speed or at the AiConfig walk speed.
        velX = facingSpeed(Limits.walkSpeed);
      }
      if (kind == 1) {
        handleWalkInput();
      }
      limitSpeed(kind == 1 ? Limits.walkSpeed : AiConfig.walkSpeed);
      break;
    case 2: 
      if (kind == 1)
      {
        // Rising ends when velY is no longer negative, and the player moves to state 3. Taking off
        // also releases any platform link.
        if (velY >= 0) {
          applyAction(3);
        }
        if (linked)
        {
          linked = false;
          Game.releasePlatform(platformIndex);
          platformIndex = -1;
          Game.player.linkId = -1;
        }
        readFacingInput(true, false);
        updateAirControl();
      }
      break;
    case 3: 
      if (kind == 1)
      {
        readFacingInput(true, false);
        updateAirControl();
        jumpDistance = Game.toScreen(posY2 - jumpStartY);
      }
      break;
    case 5: 
    case 116: 
      if (kind == 1)
      {
        // States 5 and 116 keep air steering while the player is airborne. On the ground, motion
        // stops once the clip passes frame 4. When the clip ends, the player goes to state 3 if
        // the previous state was an air state, otherwise to state 0.
        if (!isOnGround()) {
          readFacingInput(true, false);
          updateAirControl();
        }
        else if (animator.frame > 4) {
          resetMotion();
        }
        if ((animator != null) && (animator.isDone()))
        {
          if (isAirState(lastOpcode)) {
            applyAction(3);
            break;
          }
          applyAction(0);
        }
      }
      break;
    case 148: 
      // A knocked-down player at rest on the ground gets up (149) once the lying clip has shown
      // its last frame.
      if ((kind == 1) && (isOnGround()) && (velX == 0) && (animator.frame == animator.frameCount() - 1)
          && (animator.elapsed + Game.frameDelta >= animator.frameTime())) {
        applyAction(149);
      }
      break;
    case 20: 
      if (animFinished(0))
      {
        // State 20 clears flag 8 and sets invulnTimer to -1 every frame, and stops motion once
        // animFinished(0) reports true. The game moves to state 17 when the clip is done.
        clearFlag(4096);
        resetMotion();
      }
      clearFlag(8);
      invulnTimer = -1;
      if (animator.isDone()) {
        Game.setGameState(17);
      }
      break;
    case 21: 
      if (ageTicks >= 2000)
      {
        addHealth(-health);
        applyAction(20);
      }
      break;
    case 102: 
    case 104: 
      if (kind == 1)
      {
        readFacingInput(false, true);
        handleCrouchInput();
      }
      break;
    case 105: 
      // Crawling sets velX from the facing each frame at crawlSpeed, or at superCrawlSpeed while
      // isSuper is set, and caps the speed at the same value.
      velX = facingSpeed(isSuper ? Limits.superCrawlSpeed : Limits.crawlSpeed);
      if (kind == 1) {
        handleCrouchInput();
      }
      limitSpeed(isSuper ? Limits.superCrawlSpeed : Limits.crawlSpeed);
      break;
    case 106: 
    case 107: 
    case 108: 
    {
      // Skate states keep flag 32768 set. If the ground sprite is found but is not a kind-2 tile,
      // or is a tile without attribute bit 0x200, the player goes back to state 0. The flag is
      // then dropped unless the resulting state is still a skate state, and the player is
      // unmirrored. Nothing happens when findById returns null.
      setFlag(32768);
      Sprite ground;
      if ((ground = Game.findById(groundId)) != null)
      {
        if (ground.kind != 2)
        {
          applyAction(0);
        }
        else
        {
          short tileId = ground.params[7];
          if ((Game.tileAttrs[tileId] & 0x200) == 0) {
            applyAction(0);
          }
        }
        if (!isSkateState(state)) clearFlag(32768);
        setMirrored(false);
      }
      break;
    }
    case 109: 
    case 110: 
      // The box in states 109 and 110 follows the animation frame, so it is rebuilt every frame.
      updateHitBox();
      break;
    case 111: 
      if (linked)
      {
        ridePlatform();
        Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      }
      // State 111 limits collision to PLAYER_TARGETS before scanning for targets.
      collisionMask = PLAYER_TARGETS;
      scanTargets(10);
      break;
    case 113: 
      if ((kind == 1) && (linked))
      {
        ridePlatform();
        Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      }
      break;
    case 119: 
      if (kind == 1) {
        jumpDistance = Game.toScreen(posY2 - jumpStartY);
      }
      break;
    case 120: 
    {
      setFlag(32768);
      Sprite ground;
      if ((ground = Game.findById(groundId)) != null)
      {
        if (ground.kind != 2)
        {
          applyAction(0);
        }
        else
        {
          short tileId = ground.params[7];
          if ((Game.tileAttrs[tileId] & 0x200) == 0) {
            applyAction(0);
          }
        }
        if (!isSkateState(state)) clearFlag(32768);
        setMirrored(false);
      }
      break;
    }
    case 121: 
      if (kind == 1)
      {
        if (Game.levelComplete)
        {
          applyAction(122);
          return;
        }
        handleWalkInput();
      }
      if (linked)
      {
        ridePlatform();
        Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      }
      break;
    case 122: 
      // End-of-level sequence: when clip 0 finishes, clip 89 starts with sound 48, and when clip
      // 89 finishes, levelEndReady is set. Both paths return, so none of the code after the switch
      // runs in state 122.
      if ((animator.current == 0) && (animator.isDone()))
      {
        animator.setDefaults(89, 1);
        Game.playMusic(48);
        return;
      }
      if ((animator.current == 89) && (animator.isDone())) {
        Game.levelEndReady = true;
      }
      return;
    case 123: 
    case 124: 
    case 125: 
      if ((kind == 1) && (linked)) {
        // Hanging on a linked platform moves at hangSpeed. Key 3 or 4 turns the player or, when
        // already facing that way, enters moving state 125. With no key held the player stops in
        // state 123. Holding down (key 2, 13 or 15) drops to state 3 and releases the platform.
        velX = facingSpeed(Limits.hangSpeed);
      }
      if (kind == 1)
      {
        if (Game.isKeyDown(3))
        {
          if (isFlipped())
          {
            if (state != 125) {
              applyAction(125);
            }
          }
          else {
            setMirrored(true);
          }
        }
        else if (Game.isKeyDown(4))
        {
          if (!isFlipped())
          {
            if (state != 125) {
              applyAction(125);
            }
          }
          else {
            setMirrored(false);
          }
        }
        else if ((!Game.isKeyDown(2)) && (!Game.isKeyDown(13)) && (!Game.isKeyDown(15)))
        {
          resetMotion();
          if (state != 123) {
            applyAction(123);
          }
        }
        else
        {
          applyAction(3);
          if (linked)
          {
            linked = false;
            Game.releasePlatform(platformIndex);
            linkId = -1;
            platformIndex = -1;
          }
        }
        // While field +2 of the platform record is not negative, the player rides the platform,
        // moves by velX and adds the same amount to field +8. If that step collides, the move and
        // both counters are undone, and the player drops to state 3 and unlinks.
        if ((linked) && (Game.platformData[(platformIndex + 2)] >= 0))
        {
          ridePlatform();
          moveBy(velX);
          Game.platformData[(platformIndex + 8)] += velX;
          Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
          if ((!collidesHorizontally()) && (!collidesVertically()))
          {
            if ((linked) && (!isOnPlatform())) {}
          }
          else
          {
            moveBy(-velX);
            Game.platformData[(platformIndex + 8)] -= velX;
            Game.platformData[(platformIndex + 9)] -= Game.tickSpeed / 8;
            applyAction(3);
            if (linked)
            {
              linked = false;
              Game.releasePlatform(platformIndex);
              linkId = -1;
              platformIndex = -1;
            }
          }
        }
      }
      limitSpeed(Limits.hangSpeed);
      break;
    case 127: 
      // States 127, 131 and 132 hold the player in place. Vertical motion is zeroed each frame (in
      // states 131 and 132 all motion is), and flag 4096 is cleared.
      clearFlag(4096);
      accelY = 0;velY = 0;
      break;
    case 130: 
      if (readFacingInput(true, false)) {
        setSpeedX(facingSpeed(Limits.walkSpeed));
      }
      if (velX != 0) {
        // Facing follows velX after input: moving toward negative x mirrors the sprite and
        // positive x does not. Zero leaves the facing unchanged.
        setMirrored(velX <= 0);
      }
      break;
    case 131: 
      clearFlag(4096);
      dy = 0;accelY = 0;velY = 0;
      dx = 0;accelX = 0;velX = 0;
      break;
    case 132: 
      clearFlag(4096);
      dy = 0;accelY = 0;velY = 0;
      dx = 0;accelX = 0;velX = 0;
      break;
    case 135: 
      // The horizontal acceleration set on entering state 135 is cancelled after 1000 ticks.
      if ((accelX != 0) && (ageTicks > 1000)) {
        accelX = 0;
      }
      break;
    case 139: 
      // Escape meter: each press of key 5 adds mashGain to timer and replays clip 94; on frames
      // without a press, timer drops by mashDecay. Starting from the 50 set by event 139, the
      // player breaks free to state 0 once timer exceeds 100, and goes to state 5 if timer is 0 or
      // less on a frame without a press.
      if (Game.isKeyPressed(5))
      {
        timer += mashGain;
        animator.setDefaults(94, 1);
        Game.playMusic(26);
      }
      else {
        if ((animator.current == 94) && (animator.isDone())) {
          animator.setDefaults(93, -1);
        }
        if (timer > 0)
        {
          timer -= mashDecay;
        }
        else {
          applyAction(5);
        }
      }
      if (timer > 100) {
        applyAction(0);
      }
      break;
    case 141: 
      clearFlag(4096);
      if (kind == 1)
      {
        // On a rope whose parent is in state 4 or 6, key 7 or 9 jumps off like a ground long jump.
        // Pressing down (key 2 or 14) without them drops to state 3, with posY2 moved by
        // dropOffset. Afterwards, a press of key 3 or 10 mirrors the player and a press of key 4
        // or 12 unmirrors it.
        if ((parent.state == 4) || (parent.state == 6))
        {
          if ((!Game.isKeyPressed(7)) && (!Game.isKeyPressed(9)))
          {
            if ((Game.isKeyPressed(2)) || (Game.isKeyPressed(14)))
            {
              applyAction(3);
              posY2 += Limits.dropOffset;
            }
          }
          else
          {
            applyAction(2);
            attackQueued = false;
            int jumpInput;
            if ((jumpInput = readJumpInput()) == 7)
            {
              setMirrored(true);
              if (!isSuper)
              {
                velX = facingSpeed(Limits.longJumpSpeed);
                animator.setDefaults(15, -1);
                attackQueued = true;
              }
              else
              {
                velX = facingSpeed(Limits.jumpMoveSpeed);
              }
            }
            else if (jumpInput == 9)
            {
              setMirrored(false);
              if (!isSuper)
              {
                velX = facingSpeed(Limits.longJumpSpeed);
                animator.setDefaults(15, -1);
                attackQueued = true;
              }
              else
              {
                velX = facingSpeed(Limits.jumpMoveSpeed);
              }
            }
          }
        }
        if ((!Game.isKeyPressed(3)) && (!Game.isKeyPressed(10)))
        {
          if ((!Game.isKeyPressed(4)) && (!Game.isKeyPressed(12))) {
            break;
          }
          setMirrored(false);
          break;
        }
        setMirrored(true);
      }
      break;
    default:
      break;
    }
    // States 20 to 22 stop here, so a dead or dying player skips movement, aiming and the
    // invulnerability countdown.
    if ((state >= 20) && (state <= 22)) {
      return;
    }
    
    if (!isSuper)
    {
      // Flag 65536, set by message 33, changes vertical handling. Without it, states 129 and 130
      // fall back to state 0. With it and no up or jump key held, a player in state 0, 3, 129 or
      // 130 with velY not negative enters state 130 and steers at jumpMoveSpeed. Holding up enters
      // state 129 in the branch below.
      if (!hasFlag(65536))
      {
        if ((state == 129) || (state == 130)) {
          applyAction(0);
        }
      }
      else if ((!Game.isKeyDown(1)) && (!Game.isKeyDown(7)) && (!Game.isKeyDown(9))
          && ((!sprintHeld) || ((!Game.isKeyDown(3)) && (!Game.isKeyDown(4)))))
      {
        if (((state == 0) || (state == 3) || (state == 129) || (state == 130)) && (velY >= 0))
        {
          applyAction(130);
          if (readFacingInput(true, false)) {
            setSpeedX(facingSpeed(Limits.jumpMoveSpeed));
          } else {
            setSpeedX(0);
          }
          if (isOnGround())
          {
            setMirrored((angle + Game.angleOffset) % Game.angleCircle > Game.angleQuarter);
            if (readFacingInput(true, false)) {
              applyAction(1);
            }
          }
        }
      }
      else
      {
        // State 129 is re-entered when not already in it, when the invuln timer has run out, or
        // when velY and accelY have the same sign.
        if ((state != 129) || (invulnTimer <= 0) || ((invulnTimer >= 0) && (Game.sameSign(velY, accelY)))) {
          applyAction(129);
        }
        clearFlag(4096);
        if (readFacingInput(true, false)) {
          setSpeedX(facingSpeed(Limits.pushedSpeed));
        } else {
          setSpeedX(0);
        }
        // savedY works as a limit here. Once posY2 + standHeight is at most savedY, vertical
        // motion stops and posY2 is pinned there. For example, savedY 10000 with standHeight 6400
        // pins posY2 at 3600.
        if (posY2 + Limits.standHeight <= savedY)
        {
          dy = 0;
          accelY = 0;
          velY = 0;
          posY2 = (savedY - Limits.standHeight);
        }
      }
      if (hasFlag(32768))
      {
        if ((!Game.isKeyDown(3)) && (!Game.isKeyDown(10)))
        {
          if ((!Game.isKeyDown(4)) && (!Game.isKeyDown(12)))
          {
            if ((state != 106) && (state != 120)) {
              applyAction(106);
            }
          }
          else if ((moveBounds[2] <= (Game.cameraX + 240) << 8) && (state != 108)) {
            applyAction(108);
          }
        }
        else if ((moveBounds[0] >= Game.cameraX << 8) && (state != 107)) {
          applyAction(107);
        }
      }
      if ((Game.stageLock != null) && (Game.stageLock.state == 1) && (Game.stageLock.params[8] == 5))
      {
        // Under stage lock type 5, skating does not move the player through slideSpeed. Instead
        // pushSpeed and pushSpeedTarget are set to -6 in state 107 or 6 in state 108, and to 0
        // when the box reaches that camera edge or in any other state.
        if (hasFlag(32768))
        {
          resetMotion();
          if (state == 107)
          {
            pushSpeedTarget = (-6);
            pushSpeed = (-6);
            if (bounds2[0] <= Game.cameraX << 8)
            {
              pushSpeedTarget = 0;
              pushSpeed = 0;
            }
          }
          else if (state == 108)
          {
            pushSpeedTarget = 6;
            pushSpeed = 6;
            if (bounds2[2] >= (Game.cameraX + 240) << 8)
            {
              pushSpeedTarget = 0;
              pushSpeed = 0;
            }
          }
          else
          {
            pushSpeedTarget = 0;
            pushSpeed = 0;
          }
        }
      }
      else
      {
        if (effectId != 0)
        {
          Game.player.clearEffect(effectId);
          effectId = 0;
        }
        if (hasFlag(32768))
        {
          if ((!isSkating()) && (state != 101) && (state != 111) && (state != 113) && (state != 114))
          {
            // Outside the skate states and states 101, 111, 113 and 114, slide speed and
            // acceleration are zeroed at once. In those states, slideAccel follows the facing at
            // skateAccel.
            slideSpeed = 0;
            slideAccel = 0;
          }
          else {
            slideAccel = facingAccel(Limits.skateAccel);
            // Acceleration is per second: the change is accel times frameDelta over 1000, and the
            // speed is clamped to ±skateMaxSpeed. Below skateMinSpeed the speed is raised to the
            // minimum with its sign kept, and zero becomes negative.
            slideSpeed += slideAccel * Game.frameDelta / 1000;
            if ((slideSpeed > 0) && (slideSpeed > Limits.skateMaxSpeed)) {
              slideSpeed = Limits.skateMaxSpeed;
            }
            else if ((slideSpeed < 0) && (Math.abs(slideSpeed) > Limits.skateMaxSpeed)) {
              slideSpeed = (-Limits.skateMaxSpeed);
            }
            if (Math.abs(slideSpeed) < Limits.skateMinSpeed) {
              slideSpeed = (slideSpeed > 0 ? Limits.skateMinSpeed : -Limits.skateMinSpeed);
            }
          }
          // State 107 halves slideSpeed (400 becomes 200) and state 108 multiplies it by 3/2 (400
          // becomes 600). The shift rounds toward negative infinity for negative speeds.
          if (state == 107) {
            slideSpeed >>= 1;
          } else if (state == 108) {
            slideSpeed = (slideSpeed * 3 >> 1);
          }
        } else {
          // Off skate ground, friction works against the slide. Once a step crosses zero, the
          // speed takes the friction's sign and both values are zeroed, so the slide never reverses.
          if (slideSpeed > 0) {
            slideAccel = (-Limits.skateFriction);
          } else if (slideSpeed < 0) {
            slideAccel = Limits.skateFriction;
          }
          slideSpeed += slideAccel * Game.frameDelta / 1000;
          // Example: slideSpeed 30 with friction 600 and frameDelta 100 gives slideAccel -600 and
          // 30 - 60 = -30. That shares the sign of slideAccel, so both are zeroed.
          if (Game.sameSign(slideSpeed, slideAccel))
          {
            slideAccel = 0;
            slideSpeed = 0;
          }
        }
      }
      if (kind == 1)
      {
        // Flag 2097152 is set by messages 40 and 41. Without it, a player still in a climbing
        // state returns to state 0.
        if (!hasFlag(2097152))
        {
          if (isClimbingState(state)) {
            applyAction(0);
          }
        }
        else if (state != 128)
        {
          // With the flag set, and except while in state 128, a crouching boss or a finished level
          // drops the player to state 3. Otherwise the player enters state 131 if not already
          // climbing, and vertical motion is cleared before the keys are read.
          if ((((Game.boss != null) && (Game.boss.isCrouchState())) || (Game.levelComplete)) && (state != 3))
          {
            applyAction(3);
          }
          else
          {
            if (!isClimbingState(state)) {
              applyAction(131);
            }
            clearFlag(4096);
            dy = 0;accelY = 0;velY = 0;
            // Keys 11 and 5 freeze the climb. Up keys (1, 8, the side keys toward the current
            // facing, or any side key while sprintHeld is set) climb toward climbTop. Down keys (2
            // or 14) climb toward climbBottom. A press away from the facing jumps off, and with no
            // key the player idles in state 132.
            if ((!Game.isKeyDown(11)) && (!Game.isKeyDown(5)))
            {
              if ((!Game.isKeyDown(1)) && (!Game.isKeyDown(8))
                  && ((!isFlipped()) || ((!Game.isKeyDown(3)) && (!Game.isKeyDown(7))))
                  && ((isFlipped()) || ((!Game.isKeyDown(4)) && (!Game.isKeyDown(9))))
                  && ((!sprintHeld) || ((!Game.isKeyDown(3)) && (!Game.isKeyDown(4)))))
              {
                if ((!Game.isKeyPressed(2)) && (!Game.isKeyPressed(14)))
                {
                  if ((!Game.isKeyDown(2)) && (!Game.isKeyDown(14)))
                  {
                    if (((isFlipped()) && ((Game.isKeyPressed(4)) || (Game.isKeyPressed(12)) || (Game.isKeyPressed(9))))
                        || ((!isFlipped()) && ((Game.isKeyPressed(3)) || (Game.isKeyPressed(10)) || (Game.isKeyPressed(7)))))
                    {
                      // Jumping away from a ladder flips the facing, pushes away with
                      // jumpMoveSpeed and ladderJumpAccel, and gives velY shortJumpVelocity.
                      // Clearing the ladder flag stops this branch until a message sets the flag
                      // again.
                      applyAction(135);
                      if (isFlipped()) {
                        setMirrored(false);
                      } else {
                        setMirrored(true);
                      }
                      velX = facingSpeed(Limits.jumpMoveSpeed);
                      accelX = facingSpeed(Limits.ladderJumpAccel);
                      velY = Limits.shortJumpVelocity;
                      clearFlag(2097152);
                    }
                    else if ((state != 132) && (!isTargetingState())) {
                      applyAction(132);
                    }
                  }
                  else
                  {
                    // Re-entry follows the same rule as state 129 above. Entering from outside
                    // state 134 while the bottom of the box is already at climbBottom steps off to
                    // state 3 instead.
                    if ((state != 134) || (invulnTimer <= 0) || ((invulnTimer >= 0) && (Game.sameSign(velY, accelY))))
                    {
                      if ((state != 134) && (moveBounds[3] >= climbBottom))
                      {
                        dy = 0;accelY = 0;velY = 0;
                        applyAction(3);
                        clearFlag(2097152);
                      }
                      else
                      {
                        applyAction(134);
                        // When findContact(2) or findContact(14) returns anything but -1, flag
                        // 4194304 is set. While it is set, this climb uses twice climbSpeed with
                        // clip 28. Reaching climbBottom clears the flag and brings back clip 27.
                        if ((findContact(2) != -1) || (findContact(14) != -1)) {
                          setFlag(4194304);
                        }
                      }
                    }
                    velY = (-Limits.climbSpeed);
                    if (hasFlag(4194304))
                    {
                      velY = (-(2 * Limits.climbSpeed));
                      animator.setDefaults(28, -1);
                    }
                    setSpeedX(0);
                    // A climbBottom or climbTop of 0 turns off that stop, so only a non-zero limit
                    // pins posY2.
                    if ((moveBounds[3] >= climbBottom) && (climbBottom != 0))
                    {
                      if (hasFlag(4194304))
                      {
                        clearFlag(4194304);
                        animator.setDefaults(27, -1);
                      }
                      dy = 0;accelY = 0;velY = 0;
                      posY2 = climbBottom;
                    }
                  }
                }
                else if (moveBounds[3] >= climbBottom)
                {
                  dy = 0;accelY = 0;velY = 0;
                  applyAction(3);
                  clearFlag(2097152);
                }
              }
              else
              {
                if ((state != 133) || (invulnTimer <= 0) || ((invulnTimer >= 0) && (Game.sameSign(velY, accelY)))) {
                  applyAction(133);
                }
                velY = Limits.climbSpeed;
                setSpeedX(0);
                if ((moveBounds[1] <= climbTop) && (climbTop != 0))
                {
                  dy = 0;accelY = 0;velY = 0;
                  // At the top, the player's posY2 is set to climbTop plus the box height, so the top
                  // of the box sits at climbTop.
                  posY2 = (climbTop + (moveBounds[3] - moveBounds[1]));
                }
              }
            }
          }
        }
      }
    }
    // move() applies the velocities chosen above. sprintHeld is cleared right after it, so
    // whatever sets it must do so again before the next update. Underwater, locked and state 20 to
    // 22 frames return earlier and leave it as it was.
    move();
    sprintHeld = false;
    if ((kind == 1) || (linked))
    {
      // Fall detection for kind 1 or a linked sprite. An airborne, unlinked player outside the
      // listed special states, and without hasSupport(), becomes falling state 3.
      if ((!linked) && (!isOnGround()) && (!Game.underwater) && (state != 139) && (state != 142))
      {
        if ((!linked) && (!isHangingOrRope()) && (state != 127) && (state != 109) && (state != 110)
            && (state != 145) && (state != 126) && (state != 8))
        {
          if ((!isOnGround()) && (state != 130) && (state != 129) && (!isClimbingState(state)) && (state != 2)
              && (state != 135) && ((state != 5) || (velY >= 0)) && (!isKnockedBack()))
          {
            if (!((state != 2) && (state != 129) && (!isClimbingState(state)) ? hasSupport() : false))
            {
              if ((state != 3) && (!isClimbingState(state)) && (state != 119) && (state != 104)) {
                applyAction(3);
              }
              if ((state == 3) && (jumpDistance > 300) && (animator.current != 17) && (!aggressive)) {
                animator.setDefaults(17, -1);
              }
            }
          }
        }
        else if (state == 110)
        {
          // State 110 holds vertical motion until the last two frames. With 10 frames, frames 0 to
          // 7 hold and frames 8 and 9 do not. Hang, rope and the other listed states hold it on
          // every frame.
          if (animator.frame < animator.frameCount() - 2)
          {
            clearFlag(4096);
            accelY = 0;
            velY = 0;
          }
        }
        else
        {
          clearFlag(4096);
          accelY = 0;
          velY = 0;
        }
        // velY is capped at maxFallSpeed except in state 5.
        if ((velY > Limits.maxFallSpeed) && (state != 5)) {
          velY = Limits.maxFallSpeed;
        }
      }
      // Stage lock type 5 keeps the player inside the camera window by clamping posX to half a
      // width from the edge and cancelling motion toward it.
      if ((Game.stageLock != null) && (Game.stageLock.state == 1) && (Game.stageLock.params[8] == 5))
      {
        if ((bounds2[0] <= Game.cameraX << 8) && ((velX < 0) || (accelX < 0)))
        {
          dx = 0;
          accelX = 0;
          velX = 0;
          pushSpeedTarget = 0;
          pushSpeed = 0;
          posX = ((Game.cameraX << 8) + Limits.halfWidth);
        }
        else if ((bounds2[2] >= (Game.cameraX + 240) << 8) && ((velX > 0) || (accelX > 0)))
        {
          dx = 0;
          accelX = 0;
          velX = 0;
          pushSpeedTarget = 0;
          pushSpeed = 0;
          posX = (((Game.cameraX + 240) << 8) - Limits.halfWidth);
        }
      }
    }
    if (!isSuper)
    {
      if ((!hasFlag(65536)) && (state != 109) && (state != 110) && (state != 145) && (state != 8) && (state != 126))
      {
        if ((!isHurtState(state)) && (state != 150) && (state != 139) && (state != 140))
        {
          if (kind == 1)
          {
            if ((((state != 113) && (state != 118)) || (aggressive)) && ((isShootingState()) || (isLadderState())
                || (isWalkState()) || (isHanging()) || (isOnRope()) || (isSkating()) || (state == 136) || (state == 102)))
            {
              // Aiming for kind 1 in shooting, ladder, walk, hang, rope and skate states, and in
              // states 136 and 102. findTarget is limited to PLAYER_TARGETS. With no target the
              // angle is 0, which aimIndex turns into 3.
              aimAngle = -1;
              if (aimAngle == -1)
              {
                collisionMask = PLAYER_TARGETS;
                target = findTarget();
                if (target != null)
                {
                  // State 111 aims by the vertical gap between the midpoints of the two boxes.
                  // Multiplying by 360 and shifting by 8 rescales a 256-step angle to degrees, so
                  // 64 becomes 90.
                  if (state == 111) {
                    aimAngle = Game.angleOf(target.posX - posX,
                        bounds2[1] + bounds2[3] - (target.bounds2[1] + target.bounds2[3]) >> 1) * 360 >> 8;
                  } else {
                    aimAngle = angleTo(target);
                  }
                }
                else {
                  aimAngle = 0;
                }
              }
              aimDir = aimIndex(aimAngle);
            }
          }
          // Airborne branch. It is also taken on a linked platform whose platformLinks entry at
          // linkId + 3 is not 3.
          if ((!isOnGround()) && ((!linked) || (Game.platformLinks[Game.player.linkId + 3] != 3)))
          {
            if (isHanging())
            {
              if (linked)
              {
                ridePlatform();
                Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
              }
              if (canAct)
              {
                if (aggressive)
                {
                  if (state == 123)
                  {
                    // aimDir 0 to 6 folds to a step of 0 to 3: aimDir 1 and 2 give 1, 3 gives 2, 4
                    // and 5 give 3, and 0 stays 0. The clip is 57 plus the step, so aimDir 4 plays
                    // 60, while aimDir 6 plays 61.
                    int step = aimDir;
                    if ((aimDir != 1) && (aimDir != 2))
                    {
                      if (aimDir == 3) {
                        step = 2;
                      } else if ((aimDir == 4) || (aimDir == 5)) {
                        step = 3;
                      }
                    }
                    else {
                      step = 1;
                    }
                    int shotAnim;
                    if (aimDir == 6) {
                      shotAnim = 61;
                    } else {
                      shotAnim = step + 57;
                    }
                    if (animator.isDone()) {
                      animator.setDefaults(shotAnim, 1);
                    }
                    // In aggressive state 123, the aiming clip restarts when it is done, and its
                    // elapsed time grows by one frame time less one on each call.
                    animator.elapsed += animator.frameTime() - 1;
                  }
                }
                else if ((Game.isKeyDown(5)) && ((ammoReserve > 0) || (weaponType > 0)))
                {
                  // Outside aggressive mode, holding key 5 with ammo or a weapon type switches the
                  // hang to firing state 115 and updates the facing. Once key 5 is released, the
                  // player goes back from state 115 to 123.
                  applyAction(115);
                  readFacingInput(true, true);
                }
                else if (state == 115)
                {
                  applyAction(123);
                  animator.elapsed += animator.frameTime() - 1;
                }
              }
              if (!Game.isKeyDown(5)) {
                canAct = true;
              }
            }
            else if (isOnRope())
            {
              if (canAct)
              {
                if (aggressive)
                {
                  if (state == 141)
                  {
                    int step = aimDir;
                    if ((aimDir != 1) && (aimDir != 2))
                    {
                      if (aimDir == 3) {
                        step = 2;
                      } else if ((aimDir == 4) || (aimDir == 5)) {
                        step = 3;
                      }
                    }
                    else {
                      step = 1;
                    }
                    int shotAnim;
                    if (aimDir == 6) {
                      shotAnim = 61;
                    } else {
                      shotAnim = step + 57;
                    }
                    if (animator.isDone()) {
                      animator.setDefaults(shotAnim, 1);
                    }
                    animator.elapsed += Game.frameDelta;
                  }
                }
                else if ((Game.isKeyDown(5)) && ((ammoReserve > 0) || (weaponType > 0)))
                {
                  // The rope equivalent: holding key 5 enters firing state 116, and releasing it
                  // returns to state 141.
                  applyAction(116);
                  animator.elapsed += animator.frameTime() - 1;
                }
                else if (state == 116)
                {
                  applyAction(141);
                }
              }
              if (!Game.isKeyDown(5)) {
                canAct = true;
              }
            }
            else if (isLadderState())
            {
              if (aggressive)
              {
                if (state == 132)
                {
                  int step = aimDir;
                  if ((aimDir != 1) && (aimDir != 2))
                  {
                    if (aimDir == 3) {
                      step = 2;
                    } else if ((aimDir == 4) || (aimDir == 5)) {
                      step = 3;
                    }
                  }
                  else {
                    step = 1;
                  }
                  // Ladder aiming uses the same folding with clips 62 to 65, and clip 66 for
                  // aimDir 6.
                  int shotAnim;
                  if (aimDir == 6) {
                    shotAnim = 66;
                  } else {
                    shotAnim = step + 62;
                  }
                  if (animator.isDone()) {
                    animator.setDefaults(shotAnim, 1);
                  }
                  animator.elapsed += Game.frameDelta;
                  new StringBuffer().append("s_targetIndex1: ").append(aimDir);
                }
              }
              else if (Game.isKeyDown(5))
              {
                holdTimer += Game.frameDelta;
                // Holding key 5 on a ladder enters state 136 only when canAct allows it and the
                // player is not already targeting.
                if ((canAct) && (!isTargetingState()) && (state != 136)) {
                  applyAction(136);
                }
              }
              else
              {
                holdTimer = 0;
                canAct = true;
              }
            }
            else
            {
              updateIdleShooting();
            }
          }
          else if (kind == 1)
          {
            if (aggressive)
            {
              if (state == 102)
              {
                if (weaponType == 1)
                {
                  // Crouched aiming caps aimDir at 3 and picks one of three clips: aimDir 0 gives
                  // 101 (46 without weaponType 1), 1 and 2 give 100 (45), and 3 gives 99 (44). The
                  // clip restarts when it is finished, outside that range or different from the
                  // pick.
                  int shotAnim = 99;
                  if (aimDir > 3) {
                    aimDir = 3;
                  }
                  if ((aimDir != 1) && (aimDir != 2))
                  {
                    if (aimDir == 0) {
                      shotAnim = 101;
                    }
                  }
                  else {
                    shotAnim = 100;
                  }
                  if ((animator.isDone()) || (animator.current < 99) || (animator.current > 101) || (animator.current != shotAnim)) {
                    animator.setLoopedDefaults(shotAnim, 1, true);
                  }
                }
                else
                {
                  int shotAnim = 44;
                  if (aimDir > 3) {
                    aimDir = 3;
                  }
                  if ((aimDir != 1) && (aimDir != 2))
                  {
                    if (aimDir == 0) {
                      shotAnim = 46;
                    }
                  }
                  else {
                    shotAnim = 45;
                  }
                  if ((animator.isDone()) || (animator.current < 44) || (animator.current > 46) || (animator.current != shotAnim)) {
                    animator.setLoopedDefaults(shotAnim, 1, true);
                  }
                }
              }
            }
            else if (Game.isKeyDown(5))
            {
              collisionMask = PLAYER_TARGETS;
              target = findTarget();
              // Melee check with params[7] equal to 1. The target must not be kind 33, must be
              // within meleeRange of either of its box edges, must have its top or bottom edge
              // strictly inside the player's vertical span, and must be on the side the player
              // faces. Such a target gives state 111 standing or 118 crouched. Otherwise key 5
              // gives 118 crouched, 120 skating or 113 standing.
              int leftGap = 0;
              int rightGap = 0;
              if (target != null)
              {
                leftGap = Math.abs(target.bounds2[0] - posX);
                rightGap = Math.abs(target.bounds2[2] - posX);
              }
              int min = Math.min(leftGap, rightGap);
              if ((params[7] == 1) && (target != null) && (target.kind != 33) && (min < Limits.meleeRange)
                  && (((target.bounds2[1] > bounds2[1]) && (target.bounds2[1] < bounds2[3]))
                  || ((target.bounds2[3] > bounds2[1]) && (target.bounds2[3] < bounds2[3])))
                  && (((target.posX > posX) && (!isFlipped())) || ((target.posX <= posX) && (isFlipped()))))
              {
                if ((isCrouchState()) && (state != 112)) {
                  applyAction(118);
                }
                if ((!isCrouchState()) && (state != 111)) {
                  applyAction(111);
                }
              }
              else if ((state != 103) && (isCrouchState()) && (state != 118)) {
                applyAction(118);
              }
              else if ((isSkating()) && (state != 120)) {
                applyAction(120);
              }
              else if ((!isCrouchState()) && (!isSkating()) && (state != 113)) {
                applyAction(113);
              }
            }
          }
        }
      }
    }
    if (kind == 1)
    {
      // Shooting and jump input run after aiming, so they use this frame's aimDir.
      updateShooting();
      handleJumpInput();
    }
    // on slopes, movement along the ground feeds into vertical speed
    if ((isOnGround()) && (state != 2) && (state != 129) && (!isClimbingState(state)))
    {
      // Only positive products are added, so these two lines can raise velY but never lower it.
      // For example, velX 512 with a sine of 64 adds 128, while the same speed in the other
      // direction gives -128 and adds nothing.
      if ((velX * Game.sin(angle) >> 8) > 0) {
        velY += velX * Game.sin(angle) >> 8;
      }
      if ((slideSpeed * Game.sin(angle) >> 8) > 0) {
        velY += slideSpeed * Game.sin(angle) >> 8;
      }
    }
    if (kind == 1)
    {
      postUpdate();
      checkOutOfBounds();
    }
    updateInvulnerability();
    // Checked after everything else, so health lost earlier in the frame sends the player to state
    // 20 in the same frame.
    if (health <= 0) {
      applyAction(20);
    }
  }

  /**
   * Sets a third of walk speed along the facing, capped at the kind-1 or AiConfig walk speed, and
   * returns true in every case.
   */
  private boolean swimSideways()
  {
    this.velX = facingSpeed(Limits.walkSpeed / 3);
    limitSpeed(kind == 1 ? Limits.walkSpeed : AiConfig.walkSpeed);
    return true;
  }

  private boolean swimUp() {
    // Swimming up only starts from the ground, and not while already in states 153 to 155.
    if ((isOnGround()) && (state != 153) && (state != 154) && (state != 155))
    {
      applyAction(153);
    }
    return true;
  }

  /**
   * Stops horizontal swimming. On the ground, down input (when not super) enters state 156 unless
   * the player is already in 157, and mirrors the player for key 14 when flag 2097152 is not set.
   * Otherwise the player enters state 158 unless already in 151. Returns false only when airborne.
   */
  private boolean swimIdle() {
    this.velX = 0;
    if (!isOnGround()) {
      return false;
    }
    int downInput = readDownInput();
    if ((!isSuper) && (downInput != -1)) {
      if ((!hasFlag(2097152)) && (Game.isKeyDown(14))) {
        setMirrored(true);
      }
      if (state != 157) {
        applyAction(156);
      }
    } else if (state != 151) {
      applyAction(158);
    }
    return true;
  }

  /**
   * Ground walking input. A held direction first turns the player, and startWalking runs only on a
   * frame where the player already faces that way. A fresh press therefore turns on the first
   * frame and walks on the next.
   */
  private boolean handleWalkInput() {
    if (Game.isKeyDown(3))
    {
      if (isFlipped()) {
        return startWalking();
      }
      setMirrored(true);
    }
    else if (Game.isKeyDown(4))
    {
      if (!isFlipped())
      {
        return startWalking();
      }
      setMirrored(false);
    }
    // With no walk started, a linked player rides the platform and settles into state 121 when
    // aggressive or 0 otherwise, leaving state 101 as it is. The same choice is then made on the
    // ground, unless down input (when not super) starts crouch state 104.
    if (linked)
    {
      ridePlatform();
      Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      if (aggressive)
      {
        if ((state != 121) && (state != 101)) {
          applyAction(121);
        }
      }
      else if ((state != 0) && (state != 101)) {
        applyAction(0);
      }
    }
    if (!isOnGround()) {
      return false;
    }
    int downInput = readDownInput();
    if ((!isSuper) && (downInput != -1))
    {
      readFacingInput(false, true);
      applyAction(104);
    }
    else if (aggressive)
    {
      if ((state != 121) && (state != 101)) {
        applyAction(121);
      }
    }
    else if ((state != 0) && (state != 101)) {
      applyAction(0);
    }
    return true;
  }
  
  /**
   * On the ground this enters state 1. On a linked platform it also enters state 1 and, while
   * field +2 of the record is not negative, moves by velX and adds the step to fields +8 and +9.
   * Every path returns true.
   */
  private boolean startWalking() {
    if (isOnGround())
    {
      if (state != 1) {
        applyAction(1);
      }
    }
    else if (linked)
    {
      if (state != 1) {
        applyAction(1);
      }
      if (Game.platformData[(platformIndex + 2)] < 0) {
        return true;
      }
      ridePlatform();
      moveBy(velX);
      Game.platformData[(platformIndex + 8)] += velX;
      Game.platformData[(platformIndex + 9)] += Game.tickSpeed / 8;
      if ((linked) && (!isOnPlatform())) {
        return true;
      }
    }
    return true;
  }

  private boolean handleCrouchInput() {
    // levelComplete forces state 103 and returns false. Keys 3 or 13, and keys 4 or 15, turn the
    // player, or crawl through startCrawling when it already faces that way. A jump key in state
    // 102 moves to state 103.
    if (Game.levelComplete)
    {
      if (state != 103) {
        applyAction(103);
      }
      return false;
    }
    if ((Game.isKeyDown(3)) || (Game.isKeyDown(13)))
    {
      if (isFlipped()) {
        return startCrawling();
      }
      setMirrored(true);
    }
    else if ((Game.isKeyDown(4)) || (Game.isKeyDown(15)))
    {
      if (!isFlipped())
      {
        return startCrawling();
      }
      setMirrored(false);
    }
    if (!isOnGround()) {
      return false;
    }
    if ((readJumpInput() != -1) && (state == 102)) {
      applyAction(103);
    }
    return true;
  }

  private boolean startCrawling() {
    if ((isOnGround()) && (state != 105)) {
      applyAction(105);
    }
    return true;
  }

  /**
   * Adds amount and clamps the result to 0 to maxHealth. Health 3 with -5 ends at 0, and health 8
   * with +5 and a maxHealth of 10 ends at 10. godMode ignores only negative amounts.
   */
  public final void addHealth(int amount)
  {
    if ((godMode) && (amount < 0)) {
      return;
    }
    health += amount;
    if (health < 0) {
      health = 0;
      return;
    }
    if (health > maxHealth) {
      health = maxHealth;
    }
  }

  /**
   * Knockback applies only when already in a knockback state, or when grounded on something other
   * than a kind-38 actor. Kinds 11 and 45 push twice as hard as 14, 17, 25 and 49. accelX always acts
   * as drag against the push.
   */
  private void applyKnockback(Sprite source)
  {
    if ((!isKnockedBack()) && ((!isOnGround()) || ((groundId > 0) && (Game.findById(Game.player.groundId).kind == 38)))) {
      return;
    }

    switch (source.kind)
    {
    case 11:
    case 45:
      // A source at the same or a greater x pushes the player toward negative x and leaves it
      // unmirrored, facing the source. A source further left does the reverse. accelX is then set
      // against velX.
      if (source.posX >= this.posX)
      {
        velX = (-2 * Limits.knockbackSpeed);
        setMirrored(false);
      }
      else {
        velX = (2 * Limits.knockbackSpeed);
        setMirrored(true);
      }
      if (velX != 0) {
        accelX = (velX > 0 ? -Limits.knockbackDrag : Limits.knockbackDrag);
      }
      break;
    case 14:
    case 17:
    case 25:
    case 49:
      if (source.posX >= this.posX)
      {
        velX = (-Limits.knockbackSpeed);
        setMirrored(false);
      }
      else {
        velX = Limits.knockbackSpeed;
        setMirrored(true);
      }
      if (velX != 0) {
        accelX = (velX > 0 ? -Limits.knockbackDrag : Limits.knockbackDrag);
        return;
      }
      break;
    default:
      break;
    }
  }

  private void fireWeapon(int shotAnim, int direction, int spread) {
    // Starts from the sprite's position. The animator's shot box then moves a front point by its
    // left and top edges and a back point by its right and bottom edges.
    int frontX = posX;
    int frontY = posY2;
    int backX = this.posX;
    int backY = this.posY2;
    int index = 0;
    // weaponType 1 and 2 fire one unspread shot of type 4 or 3. Any other weapon uses type 0 with
    // the given spread.
    if (kind == 1) {
      switch (weaponType)
      {
      case 1:
        index = 4;
        spread = 0;
        break;
      case 2:
        index = 3;
        spread = 0;
        break;
      default:
        index = 0;
        break;
      }
    }
    if (animator != null) {
      getShotBox(sharedBox);
      if (sharedBox != null) {
        int left = sharedBox[0];
        int top = sharedBox[1];
        int right = sharedBox[2];
        int bottom = sharedBox[3];

        frontX += left;
        backX += right;
        frontY += top;
        backY += bottom;
      }
    }
    // A zero-width shot box means the current frame has no firing point, so nothing spawns. Both
    // firing branches require kind 1.
    if (sharedBox[2] != sharedBox[0])
    {
      if ((params[7] == 1) && (kind == 1))
      {
        spawnShot(index, shotAnim, direction - spread, direction + spread, frontX, frontY, Limits.bulletSpeed);
        return;
      }
      if (kind == 1) {
        switch (weaponType)
        {
        case 1:
          spawnShot(4, shotAnim, direction, direction, frontX, frontY, Limits.bulletSpeed);
          return;
        case 2:
          spawnShot(3, shotAnim, direction, direction, frontX, frontY, Limits.bulletSpeed);
          return;
        default:
          // Type-0 shots wait here until fireTimer reaches 100; spawnShot applies no delay of its
          // own to type 0.
          if (fireTimer < 100) return;
          fireTimer = 0;

          spawnShot(0, shotAnim, direction - spread, direction + spread, frontX, frontY, Limits.bulletSpeed);
          if (fireLevel > 0)
            spawnShot(0, shotAnim, direction - spread, direction + spread, backX, backY, Limits.bulletSpeed);
          if (fireLevel >= 2) {
            // The third shot starts at the back x, halfway between the two y values. Addition
            // binds before >>, so backY 140 and frontY 100 give 120.
            spawnShot(0, shotAnim, direction - spread, direction + spread, backX, backY + frontY >> 1, Limits.bulletSpeed);
          }
          break;
        }
      }
    }
  }

  private Sprite spawnShot(int shotType, int shotAnim, int angleMin, int angleMax, int originX, int originY, int speed) {
    // Per-type delays use fireTimer and reset it to 0 when a shot goes out: 200 when params[7] is
    // 1 or for type 3, and 400 for type 4 (266 once rapidLevel is 2 or more). Returning null means
    // no shot this frame. Type-4 shots get speed 0.
    int soundId = 23;
    if ((params[7] == 1) && (kind == 1)) {
      if (fireTimer < 200) return null;
      fireTimer = 0;soundId = 39;
    } else if (shotType == 4) {
      speed = 0;
      int minDelay = 400;
      if (rapidLevel >= 2) minDelay = 266;
      if (fireTimer < minDelay) return null;
      fireTimer = 0;soundId = 51;
    } else if (shotType == 3) {
      if (fireTimer < 200) return null;
      fireTimer = 0;soundId = 39;
    }
    // The bomb weapon replaces the requested clip with 9, 10 or 11 according to bombLevel.
    if (weaponType == 2) {
      if (bombLevel == 1) {
        shotAnim = 10;
      } else if (bombLevel >= 2) {
        shotAnim = 11;
      } else {
        shotAnim = 9;
      }

    }

    // The shot is a new Game object. Its lifetime comes from the table that matches its type,
    // indexed by the current upgrade level.
    Sprite shot = Game.createObject(49, 32, 0, 0);
    if (shotType == 4) {
      shot.animator.setDefaults(shotAnim, 1);
      shot.lifetime = TimingTables.rapidLifetimes[rapidLevel];
    } else if (shotType == 3) {
      shot.animator.setDefaults(shotAnim, -1);
      shot.lifetime = TimingTables.bombLifetimes[bombLevel];
    } else {
      shot.animator.setDefaults(shotAnim, -1);
      shot.lifetime = TimingTables.fireLifetimes[fireLevel];
    }
    Game.playMusic(soundId);
    shot.animFlag = shotType;
    // While climbing, the player faces the wall, so facing is flipped for aiming and flipped back
    // after attachWithAngles().
    if (isClimbingState(state)) {
      if (isFlipped())
        setMirrored(false);
      else
        setMirrored(true);
    }
    if (isFlipped()) {
      shot.setMirrored(true);
    } else {
      shot.setMirrored(false);
    }
    // Shots whose angleMin is strictly between 90 and 270 are flipped vertically, except shots
    // with animFlag 3.
    if ((angleMin > 90) && (angleMin < 270) && (shot.animFlag != 3))
      shot.setFlippedV(true);
    else {
      shot.setFlippedV(false);
    }
    shot.setPosition(originX, originY);
    shot.originX = originX;shot.originY = originY;
    // attachWithAngles reads the player's facing, which the climbing flip above changed, so the
    // flip back has to come after this call. The shot also inherits the player's velX.
    shot.attachWithAngles(isFlipped(), angleMin, angleMax, speed);
    shot.velX += velX;
    shot.parent = this;
    shot.updateHitBox();
    if (isClimbingState(state)) {
      if (isFlipped())
        setMirrored(false);
      else
        setMirrored(true);
    }
    // One update runs at once, and types 0 and 3 then start moving through initMotion.
    shot.update();
    if ((shotType == 0) || (shotType == 3)) {
      shot.initMotion();
    }
    return shot;
  }

  /**
   * Picks firing clips and angles for the current state and calls fireWeapon, which applies the
   * delays. Afterwards, in non-aggressive idle, walk, hang, rope, ladder and skate states, a clip
   * on its last frame is replaced by the state's next clip from stateParam.
   */
  private void updateShooting() {
    if (params[7] == 1) {
      weaponType = 2;
    }
    if ((parent != null) && (parent.kind == 10) && (parent.state == 7))
      aimDir = 6;
    // A modeTimer below 400 forces aggressive mode whatever toggle says. After that, a set toggle
    // turns aggressive mode back off.
    if (modeTimer < 400)
      aggressive = true;
    else if (toggle) {
      aggressive = false;
    }
    shoot: {
      // Aggressive standing (state 121): holding key 1 steps the clip up by one per finished clip,
      // from 39 toward 42 (95 toward 97 with weaponType 1). Each step sets fireTimer to 400 so the
      // next shot is not held back. Releasing key 1 steps the clip back down. aimCounter moves by
      // 10 per frame within ±15.
      if ((aggressive) && (state == 121))
      {
        int animId = animator.current;
        if (animId == 90) {
          animId = 41;
        }
        if (Game.isKeyDown(1))
        {
          aimCounter += 10;
          if ((animId != 39) && ((weaponType != 1) || (animId != 95)))
          {
            if ((animator.isDone()) && (((weaponType != 1) && (animId != 42)) || ((weaponType == 1) && (animId != 97))))
            {
              animator.setDefaults(animId + 1, 1);
              fireTimer = 400;
              aimCounter = 0;
            }
          }
          else
          {
            if (weaponType == 1) {
              animator.setDefaults(96, 1);
            } else {
              animator.setDefaults(animId + 1, 1);
            }
            fireTimer = 400;
            aimCounter = 0;
          }
          if (((animId == 42) || ((weaponType == 1) && (animId == 97))) && (animator.isDone())) {
            if (weaponType == 1) {
              animator.setDefaults(97, 1);
            } else {
              animator.setDefaults(42, 1);
            }
            if (!Game.autoFire) {
              animator.elapsed += Game.frameDelta;
            }
            aimCounter = 0;
          }
          if (aimCounter > 15)
            aimCounter = 15;
        }
        else if (((weaponType != 1) && (animId != 39)) || ((weaponType == 1) && (animId != 39)))
        {
          aimCounter -= 10;
          if (weaponType == 1) {
            if (animId == 97)
            {
              animator.setDefaults(96, 1);
              fireTimer = 400;
            }
            else if ((animId == 96) && (animator.isDone()))
            {
              animator.setDefaults(95, -1);
              fireTimer = 400;
            }
          }
          else
          {
            if (animId == 42) {
              animator.setDefaults(animId - 1, 1);
              aimCounter = 0;
            } else if ((animator.isDone()) && (animId - 1 != 39)) {
              animator.setDefaults(animId - 1, 1);
              aimCounter = 0;
            }
            if ((animId - 1 == 39) && (animator.isDone())) {
              animator.setDefaults(39, -1);
              aimCounter = 0;
            }
          }
          if (aimCounter < -15) {
            aimCounter = -15;
          }
        }
        int baseAnim = animator.current;
        if (baseAnim == 90) {
          baseAnim = 41;
        } else if (baseAnim == 96) {
          baseAnim = 41;
          if (weaponType != 1) animator.setDefaults(41, 1);
        } else if (baseAnim == 97) {
          baseAnim = 42;
          if (weaponType != 1) animator.setDefaults(42, 1);
        } else if (baseAnim == 95) {
          baseAnim = 39;
          if (weaponType != 1) { animator.setDefaults(39, -1); }
        }
        // The clip is mapped back to a step: 42 gives 0 and 39 gives 3, and the angle is 30
        // degrees per step. For example, clip 41 gives step 1, angle 30 and shotAnim 6. With
        // weaponType 1 the step stops at 2 and shotAnim is 2 minus the step.
        int step = 42 - baseAnim;
        int shotAnim;
        if (weaponType == 1) {
          if ((step = 42 - baseAnim) >= 3) { step = 2; }
          shotAnim = 2 - step;
        } else if (step <= 1) {
          shotAnim = 7 - step;
        } else {
          shotAnim = 4 - step + 2;
        }
        int shotAngle;
        if ((shotAngle = step * 30) < 0) { shotAngle = 0; }

        fireWeapon(shotAnim, shotAngle, 10);
      }
      else
      {
        aimed: {
          // States 115, 116, 119, 136, 120 and 118 skip to the aimDir-based shot after this block,
          // and so do aggressive players in the listed hang, rope, ladder, crouch, air and skate
          // states. Otherwise only state 113, or an aggressive player in state 0 or 1, fires from
          // here. aimDir is set to 3 when the player is aggressive or aimDir was 4, and aimDir 5
          // fires at 135.
          if ((state != 115) && (state != 116) && (state != 119) && (state != 136) && (state != 120) && (state != 118))
          {
            if (aggressive) {
              if ((state == 123) || (state == 137) || (state == 132) || (state == 2) || (state == 102)
                  || (state == 3) || (state == 141)) {
                break aimed;
              }
              if (isSkateState(state)) {
                break aimed;
              }
            }
            if ((state != 113) && ((!aggressive) || ((state != 0) && (state != 1)))) {
              break shoot;
            }
            int shotAnim = 0;
            if ((aggressive) || (aimDir == 4)) {
              aimDir = 3;
            }
            if (weaponType == 1) {
              if (aimDir == 0) {
                shotAnim = 2 - aimDir;
              }
              else if ((aimDir != 1) && (aimDir != 2)) {
                if (aimDir == 3)
                  shotAnim = 0;
                else if ((aimDir == 4) || (aimDir == 5))
                  shotAnim = 1;
              }
              else
                shotAnim = 1;
            }
            else if ((aimDir != 0) && (aimDir != 1)) {
              if ((aimDir != 2) && (aimDir != 3)) {
                if ((aimDir == 4) || (aimDir == 5))
                  shotAnim = 5;
              }
              else
                shotAnim = 4 - aimDir + 2;
            }
            else {
              shotAnim = 7 - aimDir;
            }
            int shotAngle = 30 * aimDir;
            if ((aimDir == 4) || (aimDir == 5)) {
              shotAngle = 135;
            }
            fireWeapon(shotAnim, shotAngle, 10);
            break shoot;
          }
        }

        // For weaponType 0, aimDir 0 and 1 give shotAnim 7 and 6, 2 and 3 give 4 and 3, 4 gives 4,
        // and 5 and 6 give 6 and 7. For weaponType 1, aimDir 0 or 6 gives 2, 3 gives 0, and the
        // rest give 1.
        int shotAnim = 0;
        if (weaponType == 1)
        {
          if ((aimDir != 0) && (aimDir != 6)) {
            if ((aimDir != 1) && (aimDir != 2) && (aimDir != 4) && (aimDir != 5)) {
              if (aimDir == 3)
                shotAnim = 0;
            }
            else
              shotAnim = 1;
          }
          else
            shotAnim = 2;
        }
        else if ((aimDir != 0) && (aimDir != 1)) {
          if ((aimDir != 2) && (aimDir != 3)) {
            if (aimDir == 4) {
              shotAnim = 4;
            } else if ((aimDir == 5) || (aimDir == 6)) {
              shotAnim = 7 + aimDir - 6;
            }
          }
          else
            shotAnim = 4 - aimDir + 2;
        }
        else
          shotAnim = 7 - aimDir;
        // The angle is 30 degrees per aimDir, with two exceptions. A rope shot while the parent is
        // kind 10 in state 7 fires at 180. Crouch firing (state 118, or aggressive 102) at aimDir
        // 1 or 2 fires at 45 when params[7] is 0.
        if ((state != 116) && ((!aggressive) || (state != 141))) {
          if ((state != 118) && ((!aggressive) || (state != 102))) {
            fireWeapon(shotAnim, 30 * aimDir, 10);
          } else if (((aimDir != 1) && (aimDir != 2)) || (params[7] != 0)) {
            fireWeapon(shotAnim, 30 * aimDir, 10);
          } else {
            fireWeapon(shotAnim, 45, 10);
          }
        }
        else if ((parent != null) && (parent.kind == 10) && (parent.state == 7)) {
          fireWeapon(shotAnim, 180, 10);
        } else {
          fireWeapon(shotAnim, 30 * aimDir, 10);
        }
      }
    }
    if ((!aggressive) && ((state == 0) || (state == 1) || (state == 102) || (isWalkState()) || (state == 123)
        || (state == 141) || (state == 132) || (state == 106) || (state == 107) || (state == 108))
        && (animator.frame == animator.frameCount() - 1)) {
      // stateParam(1) gives the next clip. Its direction argument is 1 when stateParam(2) is 0 and
      // stateParam(4) is not -1, or when stateParam(2) is negative, and -1 otherwise.
      int nextAnim = stateParam(1);
      int direction;
      if (((stateParam(2) == 0) && (stateParam(4) != -1)) || (stateParam(2) < 0)) {
        direction = 1;
      } else {
        direction = -1;
      }
      animator.setDefaults(nextAnim, direction);
    }
  }

  /**
   * Airborne firing outside hang, rope and ladder. An aggressive player in state 2 or 3 plays clip
   * 47 plus aimDir, with 5 folded to 4 and 6 using 52, so aimDir 2 gives 49; the clip restarts
   * when done or outside 47 to 52. Otherwise key 5 enters state 119 (but not from 110) and adds
   * frameDelta to the clip's elapsed time.
   */
  private void updateIdleShooting()
  {
    if (aggressive) {
      if ((state == 2) || (state == 3)) {
        if (aimDir == 5) aimDir = 4;
        int shotAnim;
        if (aimDir == 6) shotAnim = 52; else
          shotAnim = 47 + aimDir;
        if ((animator.isDone()) || (animator.current < 47) || (animator.current > 52)) {
          animator.setDefaults(shotAnim, 1);
          return;
        }
      }
    } else if ((Game.isKeyDown(5)) && (state != 110))
    {
      holdTimer += Game.frameDelta;
      if (state != 119) {
        applyAction(119);
        animator.elapsed += Game.frameDelta;
        return;
      }
    }
    else {
      holdTimer = 0;
    }
  }

  /**
   * Returns true when it sends the player to state 20 for dropping below the level, or below the
   * camera in scroll mode 4. Without a stage lock, the limit is levelHeight shifted by 8, plus 80
   * units. With lock type 6, touching the camera's left edge also leads to state 20, while the
   * right edge only clamps posX when the player moves right.
   */
  private boolean checkOutOfBounds() {
    if (Game.stageLock == null)
    {
      if (bounds2[1] > (Game.levelHeight << 8) + 80)
      {
        applyAction(20);
        return true;
      }
    }
    else if ((Game.stageLock != null) && (Game.stageLock.state == 1) && (Game.stageLock.params[8] == 6))
    {
      if (moveBounds[0] <= Game.cameraX << 8)
      {
        dx = 0;accelX = 0;
        velX = 0;
        posX = ((Game.cameraX << 8) + Limits.halfWidth);
        applyAction(20);
      }
      else if ((moveBounds[2] >= (Game.cameraX + 240) << 8) && ((velX > 0) || (accelX > 0)))
      {
        posX = (((Game.cameraX + 240) << 8) - Limits.halfWidth);
      }
    }
    if ((Game.scrollMode == 4) && (bounds2[1] > (320 + Game.cameraY) << 8))
    {
      applyAction(20);
      return true;
    }
    return false;
  }
  
  private void handleJumpInput()
  {
    // Only grounded states 0, 1, 101, 121 and the skate states take jump input; any other state
    // resets chainCount. The take-off speed is jumpVelocity, or heavyJumpVelocity when params[7]
    // is non-zero.
    if ((state == 0) || (state == 1) || (state == 101) || (state == 121) || (isSkateState(state)))
    {
      int jumpInput = readJumpInput();
      if (chainCount >= 0)
      {
        if (jumpInput != -1)
        {
          startJump(jumpInput);
          if (params[7] == 0) velY = Limits.jumpVelocity; else
            velY = Limits.heavyJumpVelocity;
          if (attackQueued) accelX = facingSpeed(Limits.jumpAccel);
        }
      }
      else if ((chainCount >= 0) && (Game.isKeyBuffered(nextAction)))
      {
        startJump(nextAction);
        if (nextAction != 0)
        {
          if (params[7] == 0) velY = Limits.shortJumpVelocity; else
            velY = Limits.heavyShortJumpVelocity;
          if (jumpInput != 1) { accelX = facingSpeed(Limits.shortJumpAccel);
          }
        }
      }
      if (jumpInput != -1) chainCount += 1;
    }
    else
    {
      chainCount = 0;
    }
    if (isCharging) setMirrored(false);
  }

  /**
   * Checks keys in the priority order 1, 6, 7, 9, pressed or held, and records the one found in
   * nextAction. Key 6 counts only when aggressive, and it returns 1. Key 1 returns -1 when the
   * player is aggressive and not crouched, which leaves it to the aim-raising code in
   * updateShooting.
   */
  private int readJumpInput() {
    if ((!Game.isKeyPressed(1)) && (!Game.isKeyDown(1)))
    {
      if ((aggressive) && ((Game.isKeyPressed(6)) || (Game.isKeyDown(6)))) { nextAction = 6;
        return 1;
      }
      if ((!Game.isKeyPressed(7)) && (!Game.isKeyDown(7)))
      {
        if ((!Game.isKeyPressed(9)) && (!Game.isKeyDown(9))) {
          return -1;
        }
        nextAction = 9;
        return 9;
      }
      nextAction = 7;
      return 7;
    }
    if ((aggressive) && (!isCrouchState())) {
      return -1;
    }
    nextAction = 1;
    return 1;
  }

  /**
   * Returns 1 for key 2, or 13 or 15 for those keys; underwater only key 2 counts. -1 means no
   * down input.
   */
  private static int readDownInput()
  {
    int key;
    if ((Game.isKeyPressed(2)) || (Game.isKeyDown(2))) { key = 1;
    } else {
      if (Game.underwater) {
        return -1;
      }
      if ((Game.isKeyPressed(13)) || (Game.isKeyDown(13))) { key = 13;
      } else {
        if ((Game.isKeyPressed(15)) || (Game.isKeyDown(15))) { key = 15;
        } else
          return -1; }
    }
    return key;
  }

  /**
   * Once the delay has passed, any of keys 3, 4, 7 or 9 sets the speed along the facing:
   * longJumpSpeed after a queued long jump, jumpMoveSpeed otherwise. With no key held, horizontal
   * motion stops.
   */
  private void updateAirControl() {
    if (recoveryTimer >= 0) {
      recoveryTimer -= Game.frameDelta;
    } else {
      if ((Game.isKeyDown(3)) || (Game.isKeyDown(4)) || (Game.isKeyDown(7)) || (Game.isKeyDown(9)))
        setSpeedX(facingSpeed(attackQueued ? Limits.longJumpSpeed : Limits.jumpMoveSpeed));
      else {
        setSpeedX(0);
      }
      if ((state == 3) && (attackQueued) && (!isSuper) && (!aggressive))
        animator.setDefaults(17, -1);
    }
  }

  /**
   * Keys 7 and 9 are long jumps, mirrored and unmirrored, at longJumpSpeed with clip 15 when the
   * player is not aggressive, or at jumpMoveSpeed when super. Key 1 with a side key held only sets
   * attackQueued. Inputs 1, 7 and 9 all enter state 2.
   */
  private void startJump(int input) {
    if ((input == 1) || (input == 7) || (input == 9)) {
      applyAction(2);
      attackQueued = false;
      if (input == 7) {
        setMirrored(true);
        if (!isSuper) {
          velX = facingSpeed(Limits.longJumpSpeed);
          if (!aggressive) animator.setDefaults(15, -1);
          attackQueued = true;
        } else {
          velX = facingSpeed(Limits.jumpMoveSpeed); }
      } else if (input == 9) {
        setMirrored(false);
        if (!isSuper) {
          velX = facingSpeed(Limits.longJumpSpeed);
          if (!aggressive) animator.setDefaults(15, -1);
          attackQueued = true;
        } else {
          velX = facingSpeed(Limits.jumpMoveSpeed); }
      } else if ((input == 1) && (
        (Game.isKeyDown(3)) || (Game.isKeyDown(4)))) {
        attackQueued = true;
      }
    }
  }

  /**
   * Places the player after a throw, starting from the middle of the bottom of the search box. For
   * each tile in list 1 with attribute 0x2000 (side 1) or 0x4000 (side 2), the point shifts by
   * half the box width. If the line from the reference point to it crosses the tile's edge, the
   * point steps back 256 units at a time until it no longer crosses, and the body is placed half a
   * width further. With no crossing tile, the player takes the shifted point.
   */
  private void placeNear(int refX, int refY) {
    computeSearchBox();
    // posX here is a local that shadows the field, so only the assignments through this.posX move
    // the sprite.
    int posX = tmpBox[0] + tmpBox[2] >> 1;
    int posY = tmpBox[3];
    Sprite tile = null;
    while (true) {
      if (tile == null) {
        tile = Sprite.actorLists[1];
      } else {
        tile = tile.nextInList[1];
      }
      if (tile == null) {
        this.posX = posX;
        posY2 = posY;
        return;
      }
      if (tile.kind == 2) {
        short tileId = tile.params[7];
        int side;
        if ((Game.tileAttrs[tileId] & 0x2000) != 0) side = 1; else {
          if ((Game.tileAttrs[tileId] & 0x4000) == 0) {
            continue;
          }
          side = 2;
        }
        int[] shape = Game.tileShapes[tileId];
        int edge = shapeIndex() << 1;
        int x1 = shape[edge];
        int y1 = shape[edge + 1];
        int x2 = shape[edge + 2];
        int y2 = shape[edge + 3];
        posX += (side == 1 ? tmpBox[2] - tmpBox[0] >> 1 : -(tmpBox[2] - tmpBox[0]) >> 1);
        if (Game.segmentsIntersect(refX, refY, posX, posY, x1 + tile.posX, y1 + tile.posY2, x2 + tile.posX, y2 + tile.posY2) == 1) {
          int testX = posX;
          do testX += (side == 1 ? -256 : 256); while (Game.segmentsIntersect(refX, refY, testX, posY, x1 + tile.posX, y1 + tile.posY2, x2 + tile.posX, y2 + tile.posY2) == 1);
          this.posX = (testX + (side == 1 ? -(tmpBox[2] - tmpBox[0] >> 1) : tmpBox[2] - tmpBox[0] >> 1));
          posY2 = posY;
          return;
        }
      }
    }
  }

  /**
   * Returns false without turning while flag 2097152 is set. Otherwise left keys (3, plus 7 with
   * diagonals and 13 with crouchKeys) mirror the player, and right keys (4, 9 and 15 on the same
   * terms) unmirror it. Left wins when both are held.
   */
  private boolean readFacingInput(boolean diagonals, boolean crouchKeys)
  {
    if (hasFlag(2097152)) {
      return false;
    }
    if ((Game.isKeyDown(3)) || ((diagonals) && (Game.isKeyDown(7))) || ((crouchKeys) && (Game.isKeyDown(13))))
    {
      setMirrored(true);
      return true;
    }
    if ((Game.isKeyDown(4)) || ((diagonals) && (Game.isKeyDown(9))) || ((crouchKeys) && (Game.isKeyDown(15))))
    {
      setMirrored(false);
      return true;
    }
    return false;
  }

  /**
   * The box is widened by edgeMargin for side tests and restored before returning, so the caller's
   * array is left unchanged. Airborne velX is zeroed when pressed against the box.
   */
  public final boolean checkEdgeContact(int[] box, boolean rightSide, boolean vertical)
  {
    // Vertical tests count only against a box on the side the player faces; side tests widen the
    // box instead.
    if (vertical) {
      if ((rightSide) && (!isFlipped())) return false;
      if ((!rightSide) && (isFlipped())) return false; 
    }
    else if (!rightSide) box[0] -= Limits.edgeMargin;
    else {
      box[2] += Limits.edgeMargin;
    }
    if (!overlaps(bounds2, box)) {
      if (!vertical) {
        if (!rightSide) box[0] += Limits.edgeMargin;
        else box[2] -= Limits.edgeMargin;
      }
      return false;
    }
    // The probe is a strip one unit tall across the hit box after this frame's dx, at the top of
    // the box for vertical tests and at the bottom for side tests. For example, posX 1000, hitBox
    // -800 to 800 and dx 50 give 250 to 1850.
    int left = posX + hitBox[0];
    int right = posX + hitBox[2];
    left += dx;
    right += dx;
    int top = posY2 + hitBox[(vertical ? 1 : 3)];
    int bottom = top + 1;
    int margin = 0;
    if (!vertical) margin = Limits.edgeMargin;
    boolean hit = intersectsRect(box, left, top, right, bottom);
    // An airborne player still overlapping the widened edge loses velX even when the probe misses.
    if ((rightSide) && (bounds2[0] < box[2] + margin) && (!isOnGround())) velX = 0; 
    else if ((!rightSide) && (bounds2[2] > box[0] - margin) && (!isOnGround())) velX = 0;
    if (!vertical) {
      if (!rightSide) box[0] += Limits.edgeMargin;
      else box[2] -= Limits.edgeMargin;
    }
    return hit;
  }

  /**
   * Builds a Player from the data and links it into sprite list 1, the same list placeNear walks
   * through.
   */
  public static Sprite create(int type, int layer, short[] data) {
    Player player = new Player();
    player.initFromData(type, data);
    Sprite.addToList(player, 1);
    return player;
  }

  /**
   * isSuper is static, so switching it affects every Player, but only this sprite's spriteSet is
   * reloaded.
   */
  public final void setSuperMode(boolean enabled)
  {
    isSuper = enabled;
    spriteSet = spriteSetFor(0);
  }
  
  /**
   * These state groups are plain membership tests, and they overlap: 116 and 117 are both shooting
   * and rope states, 120 is both shooting and skate, and 118 is both shooting and crouch.
   */
  public final boolean isShootingState() {
	  if (state == 116 || state == 117 || state == 120 || state == 113 || state == 118 || state == 119)  return true;
	  else return false;
  }
  
  private boolean isSkating()
  {
	  return isSkateState(state);
  }
  
  private static boolean isSkateState(int b) {
	  if (b == 106 || b == 107 || b == 108 || b == 120)  return true;
	  else return false;
  }
  
  private boolean isTargetingState() {
	  if (state == 111 || state == 136)  return true;
	  else return false;
  }

  private static boolean isHurtState(int b) {
	  if (b == 5 || b == 8 || b == 147 || b == 148 || b == 149) return true;
	  else return false;
  }
  
  public final boolean isCrouchState(){
	  if (state == 102 || state == 103 || state == 104 || state == 105 || state == 118 || state == 112) return true;
	  else return false;
  }
  
  public final boolean isHangingOrRope(){
	  if (isHangState(state) || isRopeState(state)) return true;
	  else return false;
  }
  
  private boolean isHangOrRopeState(int b){
	  return isHangState(b) || isRopeState(b);
  }
  
  public final boolean isOnRope(){
	  return isRopeState(state);
  }
  
  private static boolean isRopeState(int b) {
	  if (b == 137 || b == 138 || b == 141 || b == 116 || b == 117) return true;
	  else return false;
  }
  
  /**
   * 115, the hang firing state, counts as hanging, so the hang logic keeps running while the
   * player fires.
   */
  private static boolean isHangState(int b) {
	  if (b == 123 || b == 124 || b == 125 || b == 115) return true;
	  else return false;
  }

  public final boolean isHanging() {
    return isHangState(state);
  }
  
  private boolean isKnockedBack(){
	  if (state == 147 || state == 148 || state == 149)  return true;
	  else return false;
  }
  
  private boolean isLadderState() {
	  if (state == 131 || state == 132 || state == 133 || state == 134 || state == 136)  return true;
	  else return false;
  } 

    // Maps an angle in degrees to an aim index: 0 is up, 3 is level, 6 is down.
    public static int aimIndex(int angleDeg)
    {
      // Worked values: 90 gives (0 + 15) / 30 = 0, both 0 and 180 give 105 / 30 = 3, 270 gives 195
      // / 30 = 6, and 45 gives 60 / 30 = 2. Inputs from 0 to 359 stay within 0 to 6.
      return (Math.abs(180 - (angleDeg + 90) % 360) + 15) / 30;
    }

  /**
   * Type-10 ids match the state numbers used with applyAction and set up that state. After the
   * switch, this branch fixes posY2 when leaving a hang, resets motion for most states and
   * rebuilds the box. Type 3 id 1 restores health, and type 18 handles releases, throws and exits.
   */
  public final void onEvent(int eventType, int eventId) {
    if (eventType == 10)
    {
      switch (eventId)
      {
      case 0:
        // Id 0 returns an aggressive kind-1 player to state 121 and dismisses the tag-1 effect
        // actor that event 139 creates.
        if ((aggressive) && (kind == 1)) {
          applyAction(121);
        }
        if ((Game.effectActor != null) && (Game.effectActor.tag == 1))
        {
          Game.effectActor.applyAction(-2);
          Game.effectActor = null;
        }
        break;
      case 1:
        setVelocityPolar(facingSpeed(kind == 1 ? Limits.walkSpeed : AiConfig.walkSpeed), angle);
        break;
      case 2:
        // A jump started from rope state 141 gets half of jumpVelocity; the shift halves it,
        // rounding toward negative infinity.
        if (lastOpcode == 141) {
          velY = (Limits.jumpVelocity >> 1);
        } else {
          velY = Limits.jumpVelocity;
        }
        recoveryTimer = 0;
        if (isSkateState(lastOpcode)) {
          isCharging = true;
        }
        Game.playMusic(28);
        break;
      case 5:
        resetMotion();
        break;
      case 20:
        if (params[7] == 0)
        {
          Game.playMusic(20);
        }
        else {
          Game.playMusic(37);
        }
        // Death plays sound 20, or 37 when params[7] is non-zero, starts clip 7 on Game.player and
        // sets health to 0.
        Game.player.animator.setLoopedDefaults(7, 1, true);
        health = 0;
        break;	
      case 21:
        setFlag(8);
        health = 0;
        break;
      case 101:
        isCharging = false;
        break;
      case 105:
        Game.playMusic(25);
        break;
      case 106:
        // Id 106 sends message 31 to this same player, which sets flag 32768.
        onMessage(this, 31, 0, 0, 0);
        isCharging = false;
        if (lastOpcode != 120) {
          Game.playMusic(27);
        }
        break;
      case 110:
        Game.playMusic(44);
        break;
      case 111:
      case 113:
      case 115:
      case 116:
      case 118:
      case 119:
      case 120:
        // Entering a shooting state aims at once. A non-aggressive kind-1 player takes aimDir from
        // the new angle, and state 113 lowers aimDir 4 to 3.
        aimAngle = -1;
        if (aimAngle == -1)
        {
          collisionMask = PLAYER_TARGETS;
          target = findTarget();
          if (target != null)
          {
            if (state == 111) {
              aimAngle = Game.angleOf(target.posX - posX, bounds2[1] + bounds2[3] - (target.bounds2[1] + target.bounds2[3]) >> 1)
                * 360 >> 8;
            } else {
              aimAngle = angleTo(target);
            }
          }
          else aimAngle = 0;
        }
        if ((kind == 1) && (!aggressive)) {
          aimDir = aimIndex(aimAngle);
        }
        if ((state == 113) && (aimDir == 4)) {
          aimDir = 3;
        }
        if ((isShootingState()) && (weaponType >= 0)) {
          break;
        }
        if (target != null) {
          if (isShootingState()) {}
          break;
        }
        if ((target == null) && (isShootingState())) {}
        break;
      case 122:
        animator.setLoopedDefaults(0, 1, true);
        break;
      case 124:
        resetMotion();
        // Ids 124 and 138 move posY2 by the top of the box still in place, since updateHitBox runs
        // only at the end of this branch.
        posY2 += hitBox[1];
        break;
      case 125:
        setFlag(256);
        if (lastOpcode == 123) Game.playMusic(26); break;
      case 126:
        velX = facingSpeed(Limits.crawlSpeed);
        break;
      case 127:
        clearFlag(4096);
        Game.playMusic(26);
        break;
      case 128:
        Game.playMusic(26);
        break;
      case 129:
        clearFlag(4096);
        resetMotion();
        velY = Limits.climbSpeed;
        Game.playMusic(26);
        break;
      case 131:
        clearFlag(4096);
        resetMotion();
        break;
      case 132:
        clearFlag(4096);
        resetMotion();
        break;
      case 133:
      case 134:
        if ((lastOpcode == 132) || (lastOpcode == 131)) Game.playMusic(26);
        break;
      case 135:
        velY = Limits.jumpVelocity;
        recoveryTimer = 0;
        Game.playMusic(28);
        break;
      case 137:
        clearFlag(1024);
        break;
      case 138:
        posY2 += hitBox[1];
        clearFlag(1024);
        break;
      case 139:
        // Id 139 creates the tagged effect actor only when none exists, and starts the escape
        // meter at 50, which the state-139 code in update fills with key 5.
        if (Game.effectActor == null)
        {
          (Game.effectActor = Game.createObject(58, 30, 0, 0)).animator.setDefaults(30, -1);
          Game.effectActor.tag = 1;
          timer = 50;
        }
        break;
      case 141:
        clearFlag(4096);
        break;
      case 142:
        if (kind == 1) {}
        break;
      case 153:
        Game.playMusic(28);
        break;
      case 156:
        Game.playMusic(27);
        break;
      case 159:
        Game.playMusic(19);
        break;
      case 160:
        Game.playMusic(28);
        break;
      default:
        break;
      }
      // Hang and rope boxes sit below the origin while standing boxes sit above it, so leaving a
      // hang shifts posY2 down by hangHeight to keep the body in place.
      if ((isHangOrRopeState(lastOpcode)) && (!isHangingOrRope())) posY2 += Limits.hangHeight;
      // Most entered states start with no motion; the listed jump, fall, climb, walk, skate and
      // other states keep their speeds. updateHitBox runs last, so the new state's box is tested
      // against the space above it.
      if ((state != 2) && (state != 3) && (state != 129) && (state != 119) && (!isClimbingState(state))
          && (state != 130) && (state != 126) && (state != 143) && (state != 107) && (state != 108)
          && (state != 120) && (state != 1)) {
        resetMotion();
      }
      updateHitBox();
      return;
    }
    if (eventType == 3)
    {
      switch (eventId)
      {
      case 1:
        // Type 3 id 1 restores health from Game.player's savedHealth copy and reloads the sprite
        // set.
        health = Game.player.savedHealth;
        spriteSet = spriteSetFor(0);
        break;
      default:
        break;
      }
      return;
    }
    if (eventType == 18)
    {
      switch (eventId)
      {
      case 5:
        resetMotion();
        break;
      case 106:
        clearFlag(32768);
        return;
      case 109:
        parent = null;
        if (kind == 1) {
          // Ids 109 and 110 end a carry. For kind 1, placeNear puts the player near Game.player's
          // position and velY gets throwVelocity or throwVelocityHigh.
          placeNear(Game.player.posX, Game.player.posY2);
          velY = Limits.throwVelocity;
          return;
        }
        break;
      case 110:
        parent = null;
        if (kind == 1) {
          placeNear(Game.player.posX, Game.player.posY2);
          velY = Limits.throwVelocityHigh;
          return;
        }
        break;
      case 113:
      case 115:
      case 116:
        target = null;
        return;
      case 125:
        clearFlag(256);
        return;
      case 126:
        setFlag(1024);
        // Id 126 sets flag 1024, lifts posY2 by 5120 units (20 screen units) and snaps the
        // position.
        posY2 -= 5120;
        snapPosition();
        return;
      case 127:
        // Ids 127 and 128 restore the position saved when the carry or grab started, then place
        // the player at the parent's exit point: entries 0 and 1, or 2 and 3. Id 128 also sets the
        // facing from the parent's params[9].
        posX = savedX;
        posY2 = savedY;
        if (parent != null) placeAt(parent.exitPoints[0], parent.exitPoints[1]);
        parent = null;
        return;
      case 128:
        posX = savedX;
        posY2 = savedY;
        if (parent != null)
        {
          placeFacing(parent.exitPoints[2], parent.exitPoints[3], parent.params[9] == 0);
          if (parent.params[9] == 0) setMirrored(true); else {
            setMirrored(false);
          }
        }
        parent = null;
        return;
      case 137:
      case 138:
        setFlag(1024);
        return;
      case 144:
        Game.exitRequested = true;
        Game.setGameState(20);
        setFlag(8);
        return;
      default:
        break;
      }
    }
  }

  /**
   * Counts invulnerability down by frameDelta and, while it is positive, sets renderFlags bit 8 on
   * even frameCounter values and clears it on odd ones. From 1000 with a frameDelta of 50,
   * blinking lasts 20 calls, and the next call takes the timer below 0, which lets message 0 deal
   * damage again. The countdown pauses in hurt states and while isFlashing is true.
   */
  private void updateInvulnerability() {
    if ((invulnTimer >= 0) && (!isHurtState(state)) && (!isFlashing())) {
      invulnTimer -= Game.frameDelta;
      if ((invulnTimer > 0) && (Game.frameCounter % 2 == 0)) {
        renderFlags |= 8;
        return;
      }
      renderFlags &= ~8;
      return;
    }
    if (!isFlashing()) {
      renderFlags &= ~8;
    }
  }

  /**
   * Handles messages from other sprites. posX and posY here are the message's parameters and
   * shadow the fields, so savedX, savedY and the height limit take the sender's values. Only the
   * type-41 and type-40 paths reach the motion reset at the end; every other type returns first.
   */
  public final void onMessage(Sprite source, int message, int posX, int posY, int value)
  {
    if (isLocked) {
      return;
    }
    if (message == 0)
    {
      if ((godMode) || (hasFired)) {
        return;
      }
      if ((state == 109) || (state == 110)) return;
      // Tile damage (kind 2) hurts only while the player is not invulnerable, scaled by
      // Game.playerLevel, so value 2 at level 3 removes 6. It then sets state 5 and 1000 ms of
      // invulnerability.
      if ((source != null) && (source.kind == 2))
      {
        if (invulnTimer < 0)
        {
          if (Game.playerLevel == 1) addHealth(-value);
          else {
            addHealth(-value * Game.playerLevel);
          }
          applyAction(5);
          invulnTimer = 1000;
        }
        return;
      }

      if (state == 145) { this.parent.parent = null;
      }
      // Other sources hurt outside states 20 to 22 when the player is not invulnerable, or in
      // states 129, 130 and the climbing states once less than 500 ms remain. An active shield
      // with renderFlags bit 0x40000000 blocks the hit.
      if (((state < 20) || (state > 22)) && (
        (invulnTimer < 0) || (((state == 129) || (isClimbingState(state)) || (state == 130)) && (invulnTimer < 500))))
      {
        if ((Game.shieldTime > 0) && ((renderFlags & 0x40000000) != 0)) {
          return;
        }
        if (!godMode) {
          addHealth(-value);
          new StringBuffer().append("hp: ").append(health);
          if (health > 0) {
            if (params[7] == 0) Game.playMusic(19); else
              Game.playMusic(42);
          }
        }
        // Shots (kind 49) with animFlag 16 put the player in escape state 139 and set the
        // grandparent's state to 5. animFlag 15 removes value again, resets to state 0 and knocks
        // the player back. In both cases the shot goes to state 20 and no invulnerability is
        // given.
        if ((source.kind == 49) && ((source.animFlag == 15) || (source.animFlag == 16)))
        {
          if (source.animFlag == 16)
          {
            applyAction(139);
            source.parent.parent.state = 5;
          }
          else if (source.animFlag == 15) {
            addHealth(-value);
            applyAction(0);
            knockBack(source.isFlipped(), 0);
          }
          if (source.state != 20) source.applyAction(20);
          return;
        }
        invulnTimer = 1000;
        reaction: {
          if (state == 145) applyAction(5);
          else if (state == 126) applyAction(5);
          else
          {
            // Kind 11 on clip 91, or kind 45 on clip 126, knocks the player down to state 147
            // unless skating or climbing. Other hits on a grounded player who is not crouching or
            // skating give state 5 with knockback. knockBack then uses the source's facing on
            // every path that reaches it.
            if (((source.kind == 11) && (source.animator.current == 91)) || ((source.kind == 45) && (source.animator.current == 126)))
            {
              if ((!isSkateState(state)) && (!isClimbingState(state))) {
                applyAction(147);
                applyKnockback(source);
                break reaction;
              }
            }
            if ((isOnGround()) && (!isCrouchState()) && (!isSkateState(state))) {
              applyAction(5);
              if (isOnGround()) applyKnockback(source);
            }
          }
        }
        knockBack(source.isFlipped(), 0);
        if ((source.kind == 49) && ((source.animFlag == 3) || (source.animFlag == 9))) { Game.playMusic(43);
        }
        // Shots other than animFlag 4 or 7 are stopped and sent to state 20 after hitting, and a
        // kind-56 source loses its charges.
        if ((source.kind == 49) && (source.animFlag != 4) && (source.animFlag != 7) && (source.state != 20)) {
          source.applyAction(20);
          source.resetMotion();
        }
        if (source.kind == 56) {
          source.charges = 0;
          return;
        }
      }
      return;
    }
    if (message == 25) {
      if (!Game.underwater) {
        applyAction(0);
        return;
      }
      applyAction(151);
      return;
    }
    if (message == 6) return;

    if (message == 30)
    {
      // Message 30 grabs the player when it is in state 133 or velY is positive. The player enters
      // state 127, centred on the source's box with the top of its own box at source.posY2, and
      // Sprite.carrier records the ground sprite.
      if ((state != 127) && ((state == 133) || (velY > 0)))
      {
        Sprite.carrier = Game.findById(groundId);
        applyAction(127);
        this.posX = (source.posX + (source.hitBox[0] + source.hitBox[2] >> 1));
        posY2 = (source.posY2 - hitBox[1]);
        savedX = posX;
        savedY = posY;
        parent = source;
        return;
      }
      return;
    }
    if (message == 41) {
      // Message 41 enters state 128 unless the player is already in it. The player is centred on
      // the source, with posY2 set to the source's posY2 plus hitBox[3], the facing taken from the
      // source's params[9], and flag 2097152 set.
      if (state == 128) return;
      Sprite.carrier = Game.findById(groundId);
      parent = source;
      if (parent.params[9] == 0) setMirrored(false); else setMirrored(true);
      applyAction(128);
      this.posX = (source.posX + (source.hitBox[0] + source.hitBox[2] >> 1));
      posY2 = (source.posY2 + hitBox[3]);
      savedX = posX;
      savedY = posY;
      setFlag(2097152);
    } else {
      if (message == 34)
      {
        // Message 34 attaches only while velY is not negative, enters state 138 and answers the
        // source with message 100.
        if (velY >= 0)
        {
          attachTo(source, false, false, false);
          applyAction(138);
          parent = source;
          parent.onMessage(Game.player, 100, 0, 0, 0);
          return;
        }
        return;
      }
      if (message == 35)
      {
        // Message 35 detaches and enters the state given in value; value 2 also sets
        // releaseVelocity.
        parent = null;
        applyAction(value);
        if (value != 2) return;
        setSpeedY(Limits.releaseVelocity);
        return;
      }
      if (message == 36)
      {
        // Messages 36 and 42 grab only while the player is in state 2 or 3 (42 also in 119). They
        // attach to the source and enter state 109 or 110, and 42 copies the source's facing.
        if ((state != 2) && (state != 3)) return;
        parent = source;
        attachTo(source, false, false, true);
        applyAction(109);
        return;
      }
      if (message == 42)
      {
        if ((state != 2) && (state != 119) && (state != 3)) return;
        if (source.isFlipped()) setMirrored(true); else
          setMirrored(false);
        parent = source;
        attachTo(source, false, false, true);
        applyAction(110);
        return;
      }
      if (message == 37) {
        // Message 37 bounces the player away from the source: the sideways speed and slide speed
        // point away with bounceSpeed, the slide acceleration points back toward the source, and
        // velY takes bounceVelocity.
        applyAction(5);
        Game.playMusic(19);
        setSpeedX(this.posX <= source.posX ? -Limits.bounceSpeed : Limits.bounceSpeed);
        slideAccel = (this.posX <= source.posX ? Limits.skateAccel : -Limits.skateAccel);
        slideSpeed = (this.posX <= source.posX ? -Limits.bounceSpeed : Limits.bounceSpeed);
        setSpeedY(Limits.bounceVelocity);
        return;
      }
      if (message == 31) {
        setFlag(32768);
        return;
      }
      if (message == 33)
      {
        // Message 33 sets flag 65536 and lowers savedY to posY + standHeight when that is smaller
        // than the current value. beginFrame clears both again for each frame.
        setFlag(65536);
        if (savedY > posY + Limits.standHeight) {
          savedY = (posY + Limits.standHeight);
          return;
        }
        return;
      }
      if (message != 40) {
        return;
      }
      // Message 40 sets flag 2097152, enters ladder state 131, applies the same savedY limit as
      // message 33, and then falls through to clear all motion.
      setFlag(2097152);
      applyAction(131);
      if (savedY > posY + Limits.standHeight) savedY = (posY + Limits.standHeight);
    }
    dy = 0;accelY = 0;velY = 0;
    dx = 0;accelX = 0;velX = 0;
  }

  /**
   * Fills tmpBox, which placeNear also reads. Most states use the whole screen box, and the
   * shooting states of a sprite whose kind is not 1 use the half in front of the facing. States
   * 111, 109 and 110, and for kind 1 the shooting states and 136, take frame offsets clipped by
   * clipBox.
   */
  final void computeSearchBox()
  {
	  if (tmpBox == null) tmpBox = new int[4];

	  if ((state != 111) && (state != 109) && (state != 110) && (
	        (!isShootingState()) && (state != 136) || (kind != 1)))
	  {
	    if (isShootingState())
	    {
	      if (isFlipped()) {
	        tmpBox[0] = Game.screenBox[0];
	        tmpBox[2] = posX;
	      } else {
	        tmpBox[0] = posX;
	        tmpBox[2] = Game.screenBox[2];
	      }
	    } else {
	      tmpBox[0] = Game.screenBox[0];
	      tmpBox[2] = Game.screenBox[2];
	    }
	    tmpBox[1] = Game.screenBox[1];
	    tmpBox[3] = Game.screenBox[3];
	    return;
	  }
	  fillOffsets(tmpBox, 0);
	  clipBox(tmpBox);
	}

  /**
   * Runs the base tile collision, then the slope pass for the same edge. The slope result does not
   * change the returned value.
   */
  final boolean collideTile(Sprite mover, Sprite tile, int edge)
  {
    boolean hit = super.collideTile(mover, tile, edge);
    collideSlope(mover, tile, edge);
    return hit;
  }

  /**
   * Lands a falling sprite on a sloped tile edge. It runs only while dy is positive, and not for
   * edges within 20 degrees of the quarter or three-quarter angle, nor for tiles with attribute
   * 0x100. The bottom line of the box is tested against the edge, and if an endpoint of the edge
   * lies inside bounds2, dy is adjusted so the bottom of the box meets that endpoint.
   */
  public final boolean collideSlope(Sprite mover, Sprite tile, int edge)
  {
    boolean landed = false;
    short tileId = tile.params[7];
    int[] shapes;
    // A tile with fewer than four shape values has no edge to test.
    if ((shapes = Game.tileShapes[tileId]).length < 4) return false;
    int tileFlags = Game.tileAttrs[tileId];
    // Contact flags join 0x10000 with the tile's attributes minus their low four bits; bit 8 is
    // added when a contact is made.
    int contactFlags = 0x10000 | tileFlags & ~0xf;
    int index = edge << 1;
    int x1 = shapes[index];
    int y1 = shapes[index + 1];
    int x2 = shapes[index + 2];
    int y2 = shapes[index + 3];

    int testY = mover.posY2;
    int falling = 0;
    int contactY = 0;
    int touched = 0;
    int bottom = 0;
    int left = bounds2[0]; int right = bounds2[2];
    if (dy > 0) {
      testY = bottom = bounds2[3];
      falling = 1;
    }
    // (index + index + 2) >> 2 is (4 * edge + 2) >> 2, which equals edge, so edge 3 gives 14 >> 2
    // = 3. The mask keeps the angle within one turn when angleUnits is a power of two. tolerance
    // is 20 degrees in those units, which is 14 for 256 units.
    int slope = Game.tileAngles[tile.params[7]][index + index + 2 >> 2] & Game.angleUnits - 1;
    int tolerance = 20 * Game.angleUnits / 360;
    // near-vertical edges are not treated as slopes
    if ((slope > Game.angleQuarter - tolerance) && (slope < Game.angleQuarter + tolerance))
      falling = 0;
    else if ((slope > Game.angleThreeQuarters - tolerance) && (slope < Game.angleThreeQuarters + tolerance)) {
      falling = 0;
    }

    if ((tileFlags & 0x100) != 0) falling = 0;
   
    if ((falling != 0) && (Game.segmentsIntersect(x1 + tile.posX, y1 + tile.posY2, x2 + tile.posX, y2 + tile.posY2, left, testY, right, bottom) == 1))
    {
      if (contains(x1 + tile.posX, y1 + tile.posY2, bounds2)) {
        contactY = y1 + tile.posY2;
        touched = 1;
      } else if (contains(x2 + tile.posX, y2 + tile.posY2, bounds2)) {
        contactY = y2 + tile.posY2;
        touched = 1;
      }
      if (touched != 0)
      {
        int flags = contactFlags | 8;
        int result = mover.resolveSlope(tile, 5, flags, x2 - x1, y2 - y1, true);
        // Shifting dy by the gap between the endpoint and the bottom of the box ends this step's
        // vertical move at the endpoint, and updateBounds brings bounds2 up to date. notifyContact
        // is skipped when resolveSlope returns 5.
        dy += contactY - testY;
        updateBounds();

        if (result != 5) mover.notifyContact(tile.id, flags, edge);
        landed = true;
      }
    }

    return landed;
  }
}
