/*
 * JUnit tests that load levels through TestWorld, place the player at pixel coordinates and step
 * frames. They check landing, slopes, walls, ceilings, riding a moving platform and where the
 * camera sits. Each test starts from TestWorld.start, which resets keys, the random seed and
 * lives, and most call unarm so the opening forced aiming is over. Player fields are compared
 * shifted left by 8, the same 1/256 scale that place uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Motion and tile collision in the levels: floors, slopes, walls, ceilings, platforms and the
 * camera.
 */
public class MotionTest {

	@Test
	public void aFallingPlayerLandsOnTheFloorAndReturnsToIdle() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 200, 380);
		p.applyAction(3);
		// until returns in the landing frame itself, so posY2 and velY are checked before any
		// later frame changes them.
		assertTrue(TestWorld.until(40, () -> p.state == 101));
		assertEquals(448 << 8, p.posY2);
		assertEquals(0, p.velY);
		assertTrue(p.isOnGround());
		// Landing state 101 lasts some frames before the player is back in state 0.
		assertTrue(TestWorld.until(20, () -> p.state == 0));
	}

	@Test
	public void aPlayerLandsOnASlopeAndWalksAlongIt() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 352, 380);
		p.applyAction(3);
		assertTrue(TestWorld.until(40, () -> p.state == 101));
		assertEquals("half way up the slope from 448 to 416", 432, p.posY2 >> 8);
		// Only the range of the angle on this slope is checked, not an exact value.
		assertTrue(p.angle > 192);
		Game.keyDown(4);
		// The result of until is ignored here: the player only has to get past x 400, and the
		// plateau check below does the asserting.
		TestWorld.until(30, () -> p.posX >= 400 << 8);
		Game.keyUp(4);
		assertEquals("on the plateau", 416, p.posY2 >> 8);
	}

	@Test
	public void aWallStopsAWalkingPlayer() {
		Player p = TestWorld.start(4);
		TestWorld.unarm();
		TestWorld.place(p, 300, 448);
		Game.keyDown(4);
		TestWorld.frames(30);
		Game.keyUp(4);
		// posX stops 8 pixels short of the side at 330, which is half the player's 16-pixel width.
		assertEquals("the block's left side is at 330", 330 - 8, p.posX >> 8);
		assertTrue(p.wallId > 0);
	}

	@Test
	public void aCeilingStopsAJumpAndKeepsACrouchingPlayerDown() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 1320, 400);
		p.applyAction(2);
		// bounds2[1] is the top of the box, so comparing it with 352 << 8 shows where the rise
		// stopped.
		assertTrue(TestWorld.until(6, () -> p.ceilingId > 0));
		assertEquals("the ledge's underside at 352 stops the jump", 352 << 8, p.bounds2[1]);
		assertEquals(0, p.velY);
		assertTrue(TestWorld.until(60, () -> p.isOnGround()));

		TestWorld.place(p, 900, 448);
		// Action 104 leads into crouch state 102; holding key 1 for 20 frames then shows the box
		// does not grow under the slab.
		p.applyAction(104);
		TestWorld.frames(10);
		assertEquals(102, p.state);
		Game.keyDown(1);
		TestWorld.frames(20);
		Game.keyUp(1);
		assertEquals("standing up is blocked under the slab at 424", -Limits.crouchHeight, p.hitBox[1]);
		TestWorld.place(p, 1000, 448);
		// applyAction(0) restores standing at once, so the box is checked without stepping a
		// frame.
		p.applyAction(0);
		assertEquals("in the open the standing box returns", -Limits.standHeight, p.hitBox[1]);
	}

	@Test
	public void aPlatformCarriesThePlayerWhileRidden() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		TestWorld.place(p, 1000, 448);
		Game.keyDown(4);
		// Key 4 is released as soon as the player links, so any later motion comes from the
		// platform alone.
		assertTrue(TestWorld.until(30, () -> p.linked));
		Game.keyUp(4);
		int x = p.posX;
		int platformX = Game.platformData[p.platformIndex];
		TestWorld.frames(20);
		assertTrue("the platform moved right", Game.platformData[p.platformIndex] > platformX);
		assertTrue("and the player with it", p.posX > x);
		assertEquals(448 << 8, p.posY2);
		// Riding counts as not on the ground, even though posY2 stays at the floor height 448.
		assertFalse(p.isOnGround());
	}

	@Test
	public void theCameraFollowsThePlayerWithinTheLevel() {
		Player p = TestWorld.start(0);
		TestWorld.frames(1);
		assertEquals(0, Game.cameraX);
		// At the start the camera is at the left edge and 320 above the bottom at 480.
		assertEquals(480 - 320, Game.cameraY);
		TestWorld.place(p, 800, 448);
		TestWorld.frames(1);
		// At x 800 the camera keeps the player 120 pixels from the view's left edge.
		assertEquals(800 - 120, Game.cameraX);
		TestWorld.place(p, 1840, 448);
		TestWorld.frames(1);
		// At x 1840 the camera stops at 1680 = 1920 - 240 instead of following to 1840 - 120.
		assertEquals(1920 - 240, Game.cameraX);
		assertEquals(Game.cameraX << 8, Game.screenBox[0]);

		p = TestWorld.start(6);
		TestWorld.unarm();
		TestWorld.place(p, 480, 448);
		TestWorld.frames(1);
		assertEquals("lock 5 holds the view", 300, Game.cameraX);
		Game.keyDown(4);
		TestWorld.frames(30);
		Game.keyUp(4);
		// 540 is the right edge of the held view: 300 plus the 240 view width.
		assertTrue("a player walking on the ground stays in the held view", p.bounds2[2] <= 540 << 8);
		assertEquals(448 << 8, p.posY2);

		p = TestWorld.start(5);
		// Two frames first, so the moving view is already running when the player reaches the
		// arena.
		TestWorld.frames(2);
		TestWorld.place(p, 2850, 448);
		TestWorld.frames(40);
		assertEquals("the arena's lock, entered while the moving view runs, holds the view on the eye", 2740, Game.cameraX);
	}
}
