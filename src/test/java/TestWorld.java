/**
 * Loads a level of LevelTables as the game does, and steps it with keys held or tapped.
 */
final class TestWorld {

	private TestWorld() {
	}

	static Player start(int level) {
		return start(level, 1);
	}

	static Player start(int level, int difficulty) {
		Sprite.soundEnabled = false;
		// Resources load once per run; a non-null Game.font shows they are already in.
		if (Game.font == null) {
			Game.loadResources();
		}
		// A fixed seed makes every run of a level repeat.
		Game.seedRandom(1);
		Game.playerLevel = difficulty;
		// Key state is static, so keys 1 to 17 held by an earlier test are released.
		for (int k = 1; k < 18; k++) {
			Game.keyUp(k);
		}
		Game.readKeys();
		Game.readKeys();
		Game.lives = Player.startLives;
		Game.player = null;
		Game.loadLevel(level);
		return Game.player;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			step();
		}
	}

	/** One frame, silent: a boss's death turns the handset's sound back on. */
	private static void step() {
		Sprite.soundEnabled = false;
		Game.step();
	}

	/** Steps until the condition holds, at most n frames; true when it held. */
	static boolean until(int n, Condition c) {
		for (int i = 0; i < n; i++) {
			if (c.holds()) {
				return true;
			}
			step();
		}
		// Checked once more after the last frame, so n frames are stepped and n + 1 checks are
		// made.
		return c.holds();
	}

	interface Condition {
		boolean holds();
	}

	static void tap(int key) {
		Game.keyDown(key);
		step();
		Game.keyUp(key);
	}

	/** The player unarmed, once the first 400 ms of forced aiming are over. */
	static void unarm() {
		frames(10);
		tap(16);
		frames(2);
	}

	static void place(Sprite s, int x, int y) {
		s.setPosition(x << 8, y << 8);
	}

	static Sprite first(int kind) {
		// List 0 is not searched.
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s.kind == kind && s.alive()) {
					return s;
				}
			}
		}
		return null;
	}

	/** The first actor of kind whose params[index] is value. */
	static Sprite find(int kind, int index, int value) {
		for (Sprite s = Sprite.actorLists[1]; s != null; s = s.nextInList[1]) {
			if (s.kind == kind && s.params != null && s.params[index] == value) {
				return s;
			}
		}
		return null;
	}

	/** Fires a kind 49 shot of the player into the sprite's box. */
	static void shoot(Sprite target, int damage) {
		// + binds before >>, so y is (bounds2[1] + bounds2[3]) / 2, halfway between the two.
		Sprite shot = Game.createObject(49, 32, target.posX, target.bounds2[1] + target.bounds2[3] >> 1);
		shot.parent = Game.player;
		shot.charges = damage;
		shot.update();
	}
}
