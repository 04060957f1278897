/*
 * Checks the game's flow through TestWorld and static Game state: which lists a level's actors
 * join, what death, the exit and a boss death do to the level index, lives and health, and how key
 * edges last across frames. Each test begins by loading a level with TestWorld.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Levels, the frame's order, keys and the game's flow between levels.
 */
public class FlowTest {

	private static boolean inList(Sprite s, int n) {
		// Each sprite carries one link per list in nextInList, so it can sit in several lists at
		// once; the walk follows link n from the head Sprite.actorLists[n] until it reaches null.
		for (Sprite t = Sprite.actorLists[n]; t != null; t = t.nextInList[n]) {
			if (t == s) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aLevelLoadsItsActorsIntoTheirLists() {
		Player p = TestWorld.start(0);
		assertTrue(inList(p, 1));
		// 40 << 8 is pixel 40 in fixed point, the player's start x.
		assertEquals(40 << 8, p.posX);
		assertEquals(100, p.health);
		Sprite hopper = TestWorld.first(17);
		assertTrue(hopper instanceof CreatureAI);
		assertTrue(inList(hopper, 1));
		assertEquals(5, hopper.charges);
		Sprite platform = TestWorld.first(39);
		assertTrue(inList(platform, 3));
		assertSame(platform, Game.findById(platform.id));
		Sprite tile = Game.findById(201);
		assertEquals(2, tile.kind);
		assertEquals(0, tile.params[7]);
	}

	@Test
	public void deathCostsALifeAndRestartsTheLevel() {
		Player p = TestWorld.start(1);
		TestWorld.place(p, 600, 448);
		p.health = 0;
		// Death replaces the player object, so the wait watches for Game.player to change rather
		// than for a field of p.
		assertTrue(TestWorld.until(100, () -> Game.player != p));
		assertEquals(1, Game.levelIndex);
		assertEquals(Player.startLives - 1, Game.lives);
		assertEquals(40 << 8, Game.player.posX);
		assertEquals(100, Game.player.health);
		assertTrue("a shield after the restart", Game.shieldTime > 0);

		Game.lives = 0;
		Game.player.health = 0;
		// With lives at 0, the next death sends the game to level 0 with lives reset, instead of
		// restarting level 1.
		assertTrue(TestWorld.until(100, () -> Game.levelIndex == 0));
		assertEquals("no life left: the game starts over", Player.startLives, Game.lives);
	}

	@Test
	public void theExitLeadsToTheNextLevelAndTheLastBackToTheFirst() {
		Player p = TestWorld.start(0);
		p.health = 70;
		TestWorld.place(p, 1880, 448);
		assertTrue(TestWorld.until(5, () -> Game.levelIndex == 1));
		assertEquals("health carries over", 70, Game.player.health);

		TestWorld.start(LevelTables.info.length - 1);
		Game.setGameState(20);
		TestWorld.frames(1);
		assertEquals(0, Game.levelIndex);
	}

	@Test
	public void aBossDeathCompletesTheLevelAfterTheVictoryPose() {
		Player p = TestWorld.start(7);
		Sprite boss = TestWorld.first(45);
		TestWorld.frames(5);
		assertSame(boss, Game.boss);
		boss.charges = 1;
		Sprite.tmpCoords[0] = 0;
		boss.onMessage(Game.createObject(59, 36, p.posX, p.posY2), 0, 0, 0, 10);
		assertEquals(20, boss.state);
		assertTrue(TestWorld.until(200, () -> Game.levelComplete));
		assertTrue(TestWorld.until(20, () -> p.state == 122));
		assertTrue(TestWorld.until(200, () -> Game.levelIndex == 8));
	}

	@Test
	public void keyEdgesLastOneFrame() {
		TestWorld.start(0);
		// After keyDown, isKeyPressed holds for one frame while isKeyDown stays true until keyUp;
		// isKeyReleased likewise holds for one frame after keyUp.
		Game.keyDown(5);
		TestWorld.frames(1);
		assertTrue(Game.isKeyPressed(5));
		assertTrue(Game.isKeyDown(5));
		TestWorld.frames(1);
		assertFalse(Game.isKeyPressed(5));
		assertTrue(Game.isKeyDown(5));
		assertTrue(Game.isKeyBuffered(5));
		Game.keyUp(5);
		TestWorld.frames(1);
		assertTrue(Game.isKeyReleased(5));
		assertFalse(Game.isKeyDown(5));
		TestWorld.frames(1);
		assertFalse(Game.isKeyReleased(5));
		Game.keyDown(7);
		Game.keyUp(7);
		TestWorld.frames(1);
		assertTrue("a tap between frames still counts", Game.isKeyPressed(7) && Game.isKeyDown(7));
	}
}
