/*
 * JUnit tests that drive the player through Player's own update code in loaded levels. They cover
 * ladders, ropes, carriers, supports, hanging from platforms, ice and bumpers, swimming, shooting,
 * melee, enemy shots and grabs, hit reactions and healing. Each test gets a fresh level from
 * TestWorld.start, usually unarms the player, places it and then holds or taps keys or calls
 * onMessage directly. Frames are counted with frames or until, and assertions read state numbers,
 * flags, parent links and positions scaled by 256.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The world around the player, through Player's own code: ladders, ropes, carriers, supports,
 * hanging, skating, water, shots, melee and being hurt.
 */
public class PlayerWorldTest {

	@Test
	public void upOnALadderClimbsToItsTopAndLeavingItLetsGo() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 1416, 448);
		Game.keyDown(1);
		TestWorld.frames(2);
		// Two frames with key 1 held at the ladder set the ladder flag and climbing state 133, and
		// climbTop records the ladder's top in scaled units.
		assertTrue(p.hasFlag(2097152));
		assertEquals(133, p.state);
		assertEquals(320 << 8, p.climbTop);
		// Sixty frames of climbing reach the top, where the box top is held at climbTop instead of
		// rising further.
		TestWorld.frames(60);
		Game.keyUp(1);
		assertEquals("the box's top stops at the ladder's top", 320 << 8, p.bounds2[1]);
		assertTrue(p.isClimbingState(p.state));
		// Moving off the ladder sideways clears the flag and ends climbing within two frames.
		TestWorld.place(p, 1300, 448);
		TestWorld.frames(2);
		assertFalse(p.hasFlag(2097152));
		assertFalse(p.isClimbingState(p.state));
	}

	@Test
	public void aRopeCarriesAPlayerWhoJumpsOnItAndLetsGoAtTheEnd() {
		Player p = TestWorld.start(1);
		TestWorld.unarm();
		// The rope is looked up before the jump so the same sprite can be compared with the
		// player's parent.
		Sprite rope = TestWorld.first(10);
		TestWorld.place(p, 1496, 448);
		TestWorld.tap(1);
		assertTrue(TestWorld.until(20, () -> p.state == 138));
		assertSame(rope, p.parent);
		assertEquals("message 100 started it", 4, rope.state);
		int x = p.posX;
		TestWorld.frames(40);
		// In 40 frames the rope carries the player more than 30 pixels to the right.
		assertTrue(p.posX > x + (30 << 8));
		assertTrue(p.isOnRope());
		// The rope gets up to 200 frames to reach state 8, after which the player falls free
		// beyond x 1856.
		assertTrue(TestWorld.until(200, () -> rope.state == 8));
		assertNull("message 35 let go", p.parent);
		assertTrue(TestWorld.until(40, () -> p.isOnGround()));
		assertTrue(p.posX > 1856 << 8);
	}

	@Test
	public void carriersMoveThePlayerToTheirExits() {
		Player p = TestWorld.start(3);
		TestWorld.unarm();
		TestWorld.place(p, 60, 600);
		p.applyAction(3);
		// Moved 16 pixels lower while falling, the player enters the lift's state 127 and stays in
		// it until the ride ends.
		TestWorld.place(p, 60, 616);
		assertTrue(TestWorld.until(30, () -> Game.player.state == 127));
		assertTrue(TestWorld.until(40, () -> Game.player.state != 127));
		assertEquals("the lift's exit is 160 above it", 480, p.posY2 >> 8);

		p = TestWorld.start(4);
		TestWorld.unarm();
		TestWorld.place(p, 760, 448);
		TestWorld.tap(1);
		// A single tapped frame of key 1 is enough to enter mount state 128.
		assertEquals(128, p.state);
		assertTrue(TestWorld.until(40, () -> Game.player.state != 128));
		assertEquals("the mount's exit is 96 right", 856, p.posX >> 8);
		// Leaving the mount leaves the player facing unflipped.
		assertFalse(p.isFlipped());
	}

	@Test
	public void aSupportHoldsThePlayerAndUpRidesItToTheTop() {
		Player p = TestWorld.start(3);
		TestWorld.unarm();
		TestWorld.place(p, 200, 780);
		p.applyAction(3);
		TestWorld.frames(1);
		assertTrue("the support's message 33 of this frame", p.hasFlag(65536));
		assertEquals("was read by this frame's update", 130, p.state);
		// Holding key 1 switches from state 130 to 129, riding the support upward.
		Game.keyDown(1);
		TestWorld.frames(2);
		assertEquals(129, p.state);
		TestWorld.frames(80);
		Game.keyUp(1);
		// The delta of 4 lets the feet stop up to 4 pixels from 672.
		assertEquals("the feet stop at the support's top", 672, p.posY2 >> 8, 4);
	}

	@Test
	public void aRisingPlayerHangsFromAPlatformAndIsCarried() {
		Player p = TestWorld.start(1);
		TestWorld.unarm();
		TestWorld.place(p, 2100, 448);
		// Jumping from under the platform links the player to it within 20 frames.
		TestWorld.tap(1);
		assertTrue(TestWorld.until(20, () -> p.linked));
		assertTrue(p.isHanging());
		assertEquals("hands at the underside", 368 << 8, p.posY2);
		int x = p.posX;
		TestWorld.frames(10);
		assertTrue(p.posX > x);
		// Two frames of key 2 drop the player, which clears linked.
		Game.keyDown(2);
		TestWorld.frames(2);
		Game.keyUp(2);
		assertFalse(p.linked);
	}

	@Test
	public void iceMakesThePlayerSkateAndABumperBouncesIt() {
		Player p = TestWorld.start(1);
		TestWorld.unarm();
		TestWorld.place(p, 800, 448);
		TestWorld.frames(2);
		// On ice the player is in one of states 106 to 108, with a nonzero slideSpeed.
		assertTrue(p.state >= 106 && p.state <= 108);
		assertTrue(p.slideSpeed != 0);
		TestWorld.place(p, 1240, 448);
		TestWorld.frames(1);
		assertTrue("message 37 turned the slide back", p.slideSpeed < 0);
		int x = p.posX;
		TestWorld.frames(5);
		// Five more frames move the player left, so the reversed slide really moves it.
		assertTrue(p.posX < x);
		TestWorld.place(p, 600, 448);
		TestWorld.frames(2);
		assertEquals("skating ends on plain ground", 0, p.state);
	}

	@Test
	public void underwaterThePlayerSwims() {
		Player p = TestWorld.start(2);
		// Level 2 starts the player in state 151 without unarming.
		assertEquals(151, p.state);
		TestWorld.frames(10);
		Game.keyDown(1);
		// One frame of key 1 starts a stroke, state 153.
		TestWorld.frames(1);
		Game.keyUp(1);
		assertEquals(153, p.state);
		TestWorld.frames(6);
		assertTrue("a stroke lifts it", p.posY2 < 440 << 8);
		// The player sinks back to the floor and returns to state 151.
		assertTrue(TestWorld.until(100, () -> p.state == 151 && p.isOnGround()));
		// The last argument is the damage: a hit of 10 takes health from 100 to 90 in
		// hitsMakeThePlayerBlinkOrHoldIt, and here it sets hurt state 5.
		p.onMessage(TestWorld.first(25), 0, 0, 0, 10);
		assertEquals(5, p.state);
		assertTrue(TestWorld.until(40, () -> p.state != 5));
		Game.keyDown(1);
		TestWorld.frames(6);
		Game.keyUp(1);
		assertTrue("after a hurt on the floor a stroke lifts it", p.posY2 < 440 << 8);
	}

	@Test
	public void theFireKeyShootsAShotThatHitsACreature() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		Sprite hive = TestWorld.first(13);
		TestWorld.place(p, 930, 448);
		// The charges are read before firing, so any drop counts as a hit.
		int charges = hive.charges;
		TestWorld.frames(20);
		Game.keyDown(5);
		// With key 5 held, a kind 49 shot appears within 10 frames, the player is in state 113 and
		// the shot's parent is the player.
		assertTrue(TestWorld.until(10, () -> TestWorld.first(49) != null));
		assertEquals(113, p.state);
		Sprite shot = TestWorld.first(49);
		assertSame(p, shot.parent);
		assertTrue(TestWorld.until(20, () -> hive.charges < charges));
		Game.keyUp(5);
		assertEquals("a hit shot is spent", 20, shot.state);
	}

	@Test
	public void enemyShotsHurtAndGrabThePlayer() {
		Player p = TestWorld.start(1);
		TestWorld.place(p, 1380, 448);
		// Without unarming, the turret gets up to 200 frames to take health below 100.
		assertTrue("the turret's shot", TestWorld.until(200, () -> Game.player.health < 100));
		// invulnTimer starts at 1000 and has lost about one frame's delta by the time until sees
		// the hit, so a tolerance of two deltas absorbs the exact frame.
		assertEquals(1000 - Game.frameDelta, p.invulnTimer, 2 * Game.frameDelta);

		p = TestWorld.start(6);
		TestWorld.unarm();
		Sprite hand = Game.findById(601);
		// The grab projectile is launched directly from the actor with id 601, at a point 20
		// pixels left of and 16 above the player's feet.
		Sprite grab = hand.launchProjectile(16, 42, 9, 90, 90, p.posX - (20 << 8), p.posY2 - (16 << 8), false, p, 100 << 8);
		assertTrue(TestWorld.until(20, () -> Game.player.state == 139));
		assertNotNull(Game.effectActor);
		// While the grab holds the player, the hand's parent is in state 5.
		assertEquals(5, Game.findById(hand.parent.id).state);
		// Up to eight taps of key 5, stopping as soon as the player leaves state 139.
		for (int i = 0; i < 8 && p.state == 139; i++) {
			TestWorld.tap(5);
		}
		assertTrue("mashing frees it", p.state != 139);
		assertNull(Game.effectActor);
		assertFalse("the grab shot was spent", grab.alive());
	}

	@Test
	public void theSpecialShotStrikesTheViewAndGuardsThePlayerForASecond() {
		Player p = TestWorld.start(0);
		Sprite crate = TestWorld.first(20);
		TestWorld.place(p, 100, 448);
		// Tapping key 17 fires the special shot, leaving one shot and setting hasFired.
		TestWorld.tap(17);
		assertEquals(1, Player.shotsLeft);
		assertTrue(Player.hasFired);
		TestWorld.frames(2);
		assertFalse("150 to all in view", crate.alive());
		// A hit of 10 straight after firing leaves health at 100, since the guard is still active.
		p.onMessage(TestWorld.first(17), 0, 0, 0, 10);
		assertEquals(100, p.health);
		TestWorld.frames(25);
		// Twenty-five frames later hasFired is cleared, so the guard is over.
		assertFalse(Player.hasFired);
	}

	@Test
	public void aHeavyPlayerStrikesATargetInReach() {
		Player p = TestWorld.start(4);
		TestWorld.unarm();
		Sprite barrel = TestWorld.first(54);
		TestWorld.place(p, 220, 448);
		p.setMirrored(false);
		Game.keyDown(5);
		TestWorld.frames(2);
		Game.keyUp(5);
		assertEquals(111, p.state);
		assertTrue("scanTargets hit it twice over", barrel.charges < 40);
	}

	@Test
	public void hitsMakeThePlayerBlinkOrHoldIt() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		Sprite hopper = TestWorld.first(17);
		p.onMessage(hopper, 0, 0, 0, 10);
		assertEquals(90, p.health);
		assertEquals(5, p.state);
		// hidden records any frame with render flag 8 set, and shown a frame after state 5 with it
		// clear, so both together mean the player blinked.
		boolean hidden = false, shown = false;
		for (int i = 0; i < 30; i++) {
			TestWorld.frames(1);
			hidden |= (p.renderFlags & 8) != 0;
			shown |= p.state != 5 && (p.renderFlags & 8) == 0;
		}
		assertTrue("it blinks", hidden && shown);

		p = TestWorld.start(4);
		TestWorld.unarm();
		TestWorld.place(p, 1120, 380);
		p.applyAction(3);
		// Dropped at x 1120, the player is caught in state 109, and once released it has no parent
		// and is moving upward.
		assertTrue(TestWorld.until(10, () -> Game.player.state == 109));
		assertTrue(TestWorld.until(60, () -> Game.player.state != 109));
		assertNull(p.parent);
		assertTrue("thrown up", p.velY < 0);
	}

	@Test
	public void aKnockedDownPlayerGetsUp() {
		Player p = TestWorld.start(1);
		TestWorld.unarm();
		Sprite creature = TestWorld.first(11);
		// The creature's animator is set to 91, 1 before it sends the hit of 20.
		creature.animator.setDefaults(91, 1);
		p.onMessage(creature, 0, 0, 0, 20);
		assertEquals("a heavy hit knocks it down", 147, p.state);
		// The knock-down runs through states 147, 148 and 149 and ends in state 0, each step given
		// up to 40 frames.
		assertTrue(TestWorld.until(40, () -> Game.player.state == 148));
		assertTrue("it gets up", TestWorld.until(40, () -> Game.player.state == 149));
		assertTrue(TestWorld.until(40, () -> Game.player.state == 0));
	}

	@Test
	public void aCrouchingPlayerWhoIsHitStops() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 640, 448);
		Game.keyDown(2);
		TestWorld.frames(10);
		assertEquals(102, p.state);
		p.onMessage(TestWorld.first(16), 0, 0, 0, 10);
		TestWorld.frames(20);
		// Twenty frames after the hit the push is over, so posX must stay the same for the next
		// twenty.
		int x = p.posX;
		TestWorld.frames(20);
		Game.keyUp(2);
		assertEquals(102, p.state);
		assertTrue("pushed", x != 640 << 8);
		assertEquals("and stopped", x, p.posX);
	}

	@Test
	public void anItemHeals() {
		Player p = TestWorld.start(0);
		// Health drops from 100 to 60, and the kind 19 item created at the player's feet adds 25
		// on the next frame and is removed.
		p.addHealth(-40);
		Sprite item = Game.createObject(19, 33, p.posX, p.posY2);
		TestWorld.frames(1);
		assertEquals(85, p.health);
		assertFalse(item.alive());
	}
}
