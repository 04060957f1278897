/*
 * Drives each creature kind through a level with the TestWorld helpers: start loads a level, first
 * and find pick sprites out, place moves one to pixel coordinates, shoot fires at it, and until
 * steps frames until a condition holds and reports whether it did. The three private helpers build
 * on until: near sets up the scene, hurts waits for the player to take damage, and shotDown keeps
 * firing until the creature is gone. The tests read and set static fields of Game, so each
 * scenario begins by loading a level with TestWorld.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The creature kinds of CreatureAI in the levels: each notices the player, attacks it, takes the
 * player's shots and dies.
 */
public class CreatureTest {

	/** Steps until the player has lost health, hit after hit allowed. */
	private static boolean hurts(int frames) {
		// Health is read once before stepping, so the wait ends on any drop below it, whether from
		// one hit or several.
		int health = Game.player.health;
		return TestWorld.until(frames, () -> {
			// Clearing the timer on every frame cancels the invulnerability a hit grants, and also
			// any high value a test set earlier, as the eye boss test does before calling this.
			Game.player.invulnTimer = -1;
			return Game.player.health < health;
		});
	}

	/** Shoots the creature until it has left the world. */
	private static boolean shotDown(Sprite c, int frames) {
		return TestWorld.until(frames, () -> {
			// Shots go in only while the creature lives and is not in state 20, the state several
			// tests below assert after a hit empties charges; the wait goes on until alive() turns
			// false.
			if (c.alive() && c.state != 20) {
				TestWorld.shoot(c, 10);
			}
			return !c.alive();
		});
	}

	/** The player, unarmed, dx from the creature and standing at y. */
	private static Sprite near(Sprite c, int dx, int y) {
		TestWorld.unarm();
		// posX is fixed point, so >> 8 turns it into the pixels that place takes; a creature at
		// posX 25600 puts the player at pixel 100 + dx.
		TestWorld.place(Game.player, (c.posX >> 8) + dx, y);
		return c;
	}

	@Test
	public void groundCreaturesHurtOnContactAndDieToShots() {
		TestWorld.start(0);
		// A dx of 0 puts the player on the hopper, so contact damage must land within five frames.
		Sprite hopper = near(TestWorld.first(17), 0, 416);
		assertTrue(hurts(5));
		assertTrue(shotDown(hopper, 60));
		assertEquals("its death clip played", Game.sheets[36], hopper.animator.sheet);

		TestWorld.start(0);
		// The player starts 60 pixels left of the worm, so a worm walking toward it has a negative
		// velX.
		Sprite worm = near(TestWorld.first(25), -60, 448);
		assertTrue(TestWorld.until(20, () -> worm.state == 11));
		assertTrue("it walks at the player", worm.velX < 0);
		assertTrue(hurts(60));
		assertTrue(shotDown(worm, 60));

		TestWorld.start(4);
		Sprite barrel = near(TestWorld.first(54), -100, 448);
		TestWorld.shoot(barrel, 10);
		assertEquals("a hit costs its damage once", 30, barrel.charges);
		assertTrue(shotDown(barrel, 60));
	}

	@Test
	public void aCrateDropsAHealthItem() {
		TestWorld.start(0);
		Sprite crate = near(TestWorld.first(20), -100, 448);
		TestWorld.shoot(crate, 10);
		// The first shot moves animator.current to 1 and leaves the crate alive; the second
		// removes it and a kind 19 sprite appears.
		assertEquals(1, crate.animator.current);
		TestWorld.shoot(crate, 10);
		assertFalse(crate.alive());
		assertNotNull(TestWorld.first(19));
	}

	@Test
	public void aHiveSendsBeesThatStingAndDie() {
		TestWorld.start(0);
		Sprite hive = near(TestWorld.first(13), -120, 448);
		assertTrue(TestWorld.until(100, () -> TestWorld.first(14) != null));
		Sprite bee = TestWorld.first(14);
		assertSame(hive, bee.parent);
		assertTrue(hurts(150));
		assertTrue("a bee dies when it stings", TestWorld.until(40, () -> !bee.alive()));
		assertTrue(shotDown(hive, 100));
	}

	@Test
	public void beesFollowTheirFlightModes() {
		TestWorld.start(1);
		near(TestWorld.find(13, 9, 12), -60, 448);
		// The high timer keeps stings out of the way while the flight is watched; nothing below
		// resets it, because hurts is not called.
		Game.player.invulnTimer = 100000;
		assertTrue(TestWorld.until(200, () -> TestWorld.first(14) != null));
		Sprite bee = TestWorld.first(14);
		assertEquals(4, bee.actionFlags);
		assertTrue("it reaches its first waypoint", TestWorld.until(100, () -> bee.pathIndex > 0));

		TestWorld.start(1);
		near(TestWorld.find(13, 9, 3), -50, 448);
		Game.player.invulnTimer = 100000;
		assertTrue(TestWorld.until(200, () -> TestWorld.first(14) != null));
		Sprite orbiter = TestWorld.first(14);
		assertEquals(3, orbiter.actionFlags);
		assertTrue("it starts circling", TestWorld.until(150, () -> orbiter.state == 2));
	}

	@Test
	public void shootersFireAtThePlayerAndComeBack() {
		TestWorld.start(1);
		Sprite shooter = near(TestWorld.find(18, 4, 0), -40, 448);
		assertTrue("a shot reaches the player", hurts(150));
		shooter.charges = 5;
		TestWorld.shoot(shooter, 10);
		assertEquals(20, shooter.state);
		assertTrue("it waits hidden", TestWorld.until(40, () -> shooter.state == 9));
		assertTrue(shooter.hasFlag(8));
		assertTrue("and comes back", TestWorld.until(250, () -> shooter.state == 1));
		// It comes back with 15 charges at normal difficulty; hardModeReadsTheHardRows sees 30 for
		// the same creature at difficulty 2.
		assertEquals(15, shooter.charges);

		TestWorld.start(1);
		Sprite turret = near(TestWorld.first(41), -80, 448);
		assertTrue(hurts(100));
		TestWorld.shoot(turret, 10);
		// The turret starts at 30 charges, as the rebuild check below confirms, so one shot of 10
		// leaves 20.
		assertEquals("a hit costs its damage once", 20, turret.charges);
		turret.charges = 5;
		TestWorld.shoot(turret, 10);
		// Emptying charges starts the rebuild: state 3 within five frames, then state 0 with the
		// full 30 again.
		assertTrue("it rebuilds", TestWorld.until(5, () -> turret.state == 3));
		assertTrue(TestWorld.until(200, () -> turret.state == 0 && turret.charges == 30));

		TestWorld.start(5);
		Sprite shielded = TestWorld.find(41, 7, 1);
		TestWorld.shoot(shielded, 10);
		assertEquals(30, shielded.charges);
	}

	@Test
	public void flyersDropOnThePlayerOrFireAtIt() {
		TestWorld.start(1);
		Sprite flyer = near(TestWorld.first(16), 100, 448);
		Game.player.invulnTimer = 100000;
		assertTrue(TestWorld.until(5, () -> flyer.state == 160));
		assertTrue("it drops", TestWorld.until(100, () -> flyer.state == 161));
		assertTrue(TestWorld.until(100, () -> flyer.state == 162 || flyer.state == 163));
		// Invulnerability is switched off again before the flyer is placed 40 pixels right of the
		// player for the shooting part.
		Game.player.invulnTimer = -1;
		TestWorld.place(flyer, (Game.player.posX >> 8) + 40, 400);
		flyer.charges = 10;
		TestWorld.shoot(flyer, 10);
		assertEquals(166, flyer.state);
		assertTrue(TestWorld.until(60, () -> flyer.state == 167));
		assertTrue(TestWorld.until(60, () -> !flyer.alive()));

		TestWorld.start(2);
		Sprite gunner = near(TestWorld.first(16), -150, 448);
		assertEquals(3, gunner.animState);
		assertTrue("it fires", TestWorld.until(200, () -> gunner.state == 2 && gunner.burstsLeft < 2));
	}

	@Test
	public void theCrusherSlamsOnAPlayerBelow() {
		TestWorld.start(0);
		Sprite crusher = near(TestWorld.first(8), 0, 448);
		assertTrue(TestWorld.until(60, () -> crusher.state == 170));
		assertTrue(hurts(40));
	}

	@Test
	public void theBigCreatureSpawnsDropsBlocksAndBreaks() {
		TestWorld.start(4);
		Sprite s = near(TestWorld.find(33, 5, 0), -60, 448);
		assertTrue(TestWorld.until(5, () -> s.parent != null));
		Sprite companion = s.parent;
		assertTrue("it spawns worms", TestWorld.until(200, () -> TestWorld.first(25) != null));
		int[] weak = new int[4];
		s.fillOffsets(weak, 2);
		// fillOffsets(weak, 2) and transformVertices fill weak with transformed coordinates;
		// copying them into the shared Sprite.tmpCoords before onMessage places the kind 49 hit
		// there, which drops aimFlags to 0.
		s.transformVertices(weak);
		System.arraycopy(weak, 0, Sprite.tmpCoords, 0, 4);
		s.onMessage(Game.createObject(49, 32, 0, 0), 0, 0, 0, 100);
		assertEquals("the weak spot breaks", 0, s.aimFlags);
		s.charges = 0;
		TestWorld.frames(1);
		assertEquals(4, s.state);
		assertTrue(TestWorld.until(60, () -> !s.alive()));
		assertFalse(companion.alive());

		TestWorld.start(4);
		near(TestWorld.find(33, 5, 1), -40, 448);
		assertTrue("blocks fall", TestWorld.until(300, () -> TestWorld.first(53) != null));
		assertTrue(hurts(200));
	}

	@Test
	public void theCreatureAimsStrikesAndFadesOutBeforeDying() {
		TestWorld.start(1);
		Sprite creature = near(TestWorld.find(11, 7, 0), -80, 448);
		assertTrue("it aims", TestWorld.until(60, () -> creature.state == 37));
		assertTrue("its strike reaches the player", hurts(150));
		creature.charges = 10;
		assertTrue(TestWorld.until(100, () -> {
			// Shots go in only in states 12 and 37; when charges reach zero the creature must be
			// in state 50, not yet gone.
			if (creature.state == 12 || creature.state == 37) {
				TestWorld.shoot(creature, 10);
			}
			return creature.charges <= 0;
		}));
		assertEquals("it fades out first", 50, creature.state);
		assertTrue(TestWorld.until(200, () -> !creature.alive()));
	}

	@Test
	public void theCreatureBossDiesAndItsDeathCompletesTheLevel() {
		TestWorld.start(0);
		Sprite boss = near(TestWorld.find(11, 7, 3), -100, 448);
		assertTrue(TestWorld.until(10, () -> Game.boss == boss && boss.state != 0));
		assertTrue(hurts(300));
		boss.charges = 1;
		// With charges at 1, the first shot that counts brings it to state 20; the level is then
		// marked complete and Game.boss is cleared.
		assertTrue(TestWorld.until(300, () -> {
			TestWorld.shoot(boss, 10);
			return boss.state == 20;
		}));
		assertTrue(TestWorld.until(100, () -> Game.levelComplete));
		assertTrue(TestWorld.until(100, () -> Game.boss == null));
	}

	@Test
	public void thePlatformHopperJumpsToASpawnPoint() {
		TestWorld.start(6);
		Sprite hopper = near(TestWorld.first(11), -100, 448);
		Game.player.invulnTimer = 100000;
		assertTrue(TestWorld.until(600, () -> hopper.state == 39));
		assertTrue(TestWorld.until(100, () -> hopper.state != 39));
		boolean onAPoint = false;
		for (int i = 0; i < CreatureAI.waypointCount; i++) {
			// == binds looser than <<, so each table entry is converted to fixed point before the
			// comparison; spawnPoints holds x, y pairs, so i = 1 reads entries 2 and 3, and |=
			// passes if any pair matches.
			onAPoint |= hopper.posX == CreatureAI.spawnPoints[2 * i] << 8 && hopper.posY2 == CreatureAI.spawnPoints[2 * i + 1] << 8;
		}
		assertTrue(onAPoint);
	}

	@Test
	public void theLaneWalkerStaggersUnderADeathShotAndDropsTheBarrier() {
		TestWorld.start(8);
		Sprite walker = near(TestWorld.first(11), -100, 448);
		assertTrue(TestWorld.until(10, () -> walker.state == 43));
		TestWorld.shoot(walker, 10);
		assertEquals("outside a stagger it takes no damage", 300, walker.charges);
		// A kind 18 creature fires a kind 49 bomb, which the test moves onto the walker, 20 pixels
		// less in y, to push it into stagger state 46.
		TestWorld.first(18).shootAt(2, 180, false, 0, 0, 0);
		Sprite bomb = TestWorld.first(49);
		TestWorld.place(bomb, walker.posX >> 8, (walker.posY2 >> 8) - 20);
		assertTrue(TestWorld.until(5, () -> walker.state == 46));
		walker.charges = 160;
		TestWorld.shoot(walker, 20);
		TestWorld.frames(2);
		assertEquals(48, walker.state);
		assertNull("the barrier is gone", Game.findById(147));
		assertNull(Game.findById(28));
	}

	@Test
	public void theHoveringBossWakesOverThePlayerAndDriftsAwayWhenBeaten() {
		TestWorld.start(5);
		// first(3) is fetched again on each pass, so the loop ends only once deactivate(true) has
		// put every kind 3 sprite out of reach of first.
		for (Sprite lock = TestWorld.first(3); lock != null; lock = TestWorld.first(3)) {
			lock.deactivate(true);
		}
		Game.stageLock = null;
		Sprite boss = near(TestWorld.first(37), 0, 448);
		assertTrue(TestWorld.until(5, () -> boss.state != 0));
		assertTrue(hurts(400));
		boss.charges = 0;
		assertTrue(TestWorld.until(300, () -> boss.state == 20));
		assertTrue("it drifts off the view", TestWorld.until(600, () -> !boss.alive()));
		assertNull(Game.boss);
	}

	@Test
	public void theEyeBossAlternatesSpreadAndBeam() {
		TestWorld.start(5);
		Sprite eye = near(TestWorld.first(42), 120, 448);
		// The high timer covers only the spread and charge phases; hurts later clears it every
		// frame, so the boss's shots can land.
		Game.player.invulnTimer = 100000;
		assertTrue("the spread", TestWorld.until(300, () -> eye.state == 3));
		assertTrue("the charge", TestWorld.until(300, () -> eye.state == 4));
		TestWorld.shoot(eye, 10);
		assertEquals("a hit while charging", 8, eye.state);
		assertEquals("costs its damage once", 290, eye.charges);
		assertTrue("its shots reach the player", hurts(300));
		eye.charges = 0;
		TestWorld.frames(1);
		assertEquals(9, eye.state);
		assertTrue(TestWorld.until(60, () -> !eye.alive()));
		assertNull(Game.boss);
	}

	@Test
	public void theChargingBossBlocksWhileFacingThePlayer() {
		TestWorld.start(7);
		Sprite boss = near(TestWorld.first(45), -100, 448);
		assertTrue(TestWorld.until(5, () -> boss.state == 12));
		// Mirroring turns the boss toward the player 100 pixels to its left, so the shot is
		// blocked: charges stay at 300 and a block effect is attached as its parent.
		boss.setMirrored(true);
		TestWorld.shoot(boss, 10);
		assertEquals(300, boss.charges);
		assertNotNull("the block effect", boss.parent);
		assertTrue(hurts(300));
	}

	@Test
	public void theTwinBossHandsGrabAndTheBossDiesWithThem() {
		TestWorld.start(6);
		Sprite body = near(TestWorld.first(46), 100, 448);
		Sprite left = Game.findById(601), right = Game.findById(602);
		assertTrue(TestWorld.until(10, () -> left.parent == body));
		assertTrue("a hand's grab", TestWorld.until(300, () -> Game.player.state == 139));
		left.charges = right.charges = 0;
		TestWorld.frames(2);
		// Emptied hands reach state 20 within two frames; emptying the body then removes both
		// hands with it.
		assertEquals(20, left.state);
		body.charges = 0;
		assertTrue(TestWorld.until(60, () -> !body.alive()));
		assertFalse(left.alive() || right.alive());
		assertNull(Game.boss);
	}

	@Test
	public void theFlyingBossFiresAndSweeps() {
		TestWorld.start(3);
		Sprite boss = near(TestWorld.first(48), -80, 260);
		Game.player.invulnTimer = 100000;
		assertTrue(TestWorld.until(100, () -> boss.state == 2));
		assertTrue("its shots", TestWorld.until(100, () -> TestWorld.first(49) != null));
		assertTrue("the sweep", TestWorld.until(400, () -> boss.state == 4));
		boss.charges = 0;
		TestWorld.frames(1);
		assertEquals(20, boss.state);
		assertTrue(TestWorld.until(60, () -> !boss.alive()));
	}

	@Test
	public void theWeightFallsOnThePlayerAndTheDropperLetsAWormGo() {
		TestWorld.start(1);
		Sprite weight = TestWorld.first(56);
		near(weight, 20, 448);
		assertTrue("it falls on the player at its start", hurts(100));
		assertEquals(0, weight.charges);
		assertTrue(TestWorld.until(60, () -> !weight.alive()));

		TestWorld.start(3);
		Sprite dropper = TestWorld.first(57);
		assertTrue(TestWorld.until(40, () -> !dropper.alive()));
		assertNotNull(TestWorld.first(25));
	}

	@Test
	public void hardModeReadsTheHardRows() {
		TestWorld.start(0, 2);
		Sprite hopper = TestWorld.first(17);
		// At difficulty 2 the hopper has 10 charges, where the normal start gives it 5, its
		// contact damage is 20, and the player starts with 50 health instead of 100.
		assertEquals(10, hopper.charges);
		assertEquals(20, hopper.contactDamage);
		assertEquals(50, Game.player.health);
		TestWorld.start(1, 2);
		assertEquals("kind 18 has twice params[20]", 30, TestWorld.find(18, 4, 0).charges);
		// Game.playerLevel is static, so it is set back to 1 for the tests that run after this
		// one.
		Game.playerLevel = 1;
	}
}
