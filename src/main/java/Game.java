import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The world: the player, boss and camera, the level and its actors, input, sound, random numbers
 * and the game's flow. GameCanvas runs step() once a frame and draws what it holds.
 */
final class Game {

	static final int FIXED_90 = 90;
	static final int FIXED_180 = 180;
	static final int FIXED_270 = 270;
	static final int FIXED_360 = 360;
	static final int angleUnits = 256;
	static final int angleQuarter = 64;
	static final int angleThreeQuarters = 192;
	static final int angleCircle = 256;
	static final int angleOffset = 0;
	static final int frameDelta = 50;
	/**
	 * Frames per second: 1000 / 50 = 20.
	 */
	static final int tickRate = 1000 / frameDelta;
	static final int tickSpeed = 64;
	static final int SHEET_COUNT = 43;
	/** Record size of platformData and of the links in platformLinks. */
	static final int PLATFORM_SIZE = 10;
	/**
	 * platformLinks per platform: [0] its platformData base, [3] 1 when mode bit 0 is set, else 3.
	 */
	static final int LINK_SIZE = 4;

	static Player player;
	static Sprite boss;
	static Sprite stageLock;
	static Sprite effectActor;
	static SpriteFont[] sheets = new SpriteFont[SHEET_COUNT];
	static SpriteFont font;
	static Graphics graphics;
	static int frameCounter;
	static int cameraX;
	static int cameraY;
	static int lockX;
	static int[] screenBox = new int[4];
	static int shake;
	static int levelIndex;
	static int levelWidth;
	static int levelHeight;
	static boolean underwater;
	static int stageType;
	static int mode;
	static int scrollMode;
	static int playerLevel = 1;
	static boolean debugEnabled;
	static boolean autoFire;
	static int shieldTime;
	static int lives;
	static int killCount;
	static int[] bossRow = new int[4];
	static short[][] flightPaths;
	static int[][] tileShapes;
	static int[] tileAttrs;
	static int[][] tileAngles;
	static int[] platformData = new int[0];
	static int[] platformLinks = new int[0];
	static boolean levelComplete;
	static boolean levelEndReady;
	static boolean exitRequested;
	static boolean exitReached;
	static boolean cinematicActive;
	static int gameState;
	static int pendingSound = -1;

	private static int nextRunId = 10000;
	private static Random random = new Random();
	private static final int KEY_COUNT = 18;
	private static boolean[] keyHeld = new boolean[KEY_COUNT];
	private static boolean[] keyDown = new boolean[KEY_COUNT];
	private static boolean[] keyPressed = new boolean[KEY_COUNT];
	private static boolean[] keyReleased = new boolean[KEY_COUNT];
	private static boolean[] latchPressed = new boolean[KEY_COUNT];
	private static boolean[] latchReleased = new boolean[KEY_COUNT];
	private static int[] pressFrame = new int[KEY_COUNT];

	private Game() {
	}

	/**
	 * Loads every sprite sheet and the font, and builds the tile tables.
	 */
	static void loadResources() {
		for (int i = 0; i < SHEET_COUNT; i++) {
			sheets[i] = loadSheet("/s" + i + ".bin");
		}
		font = loadSheet("/font.bin");
		font.loadKerningTable(LevelTables.fontMap);
		int n = LevelTables.shapes.length;
		tileShapes = new int[n][];
		tileAngles = new int[n][];
		tileAttrs = LevelTables.attrs;
		for (int t = 0; t < n; t++) {
			short[] s = LevelTables.shapes[t];
			tileShapes[t] = new int[s.length];
			// A shape of n points (2n shorts) has n - 1 edges, so fewer than two points give no
			// angle.
			tileAngles[t] = new int[Math.max(0, s.length / 2 - 1)];
			for (int i = 0; i < s.length; i++) {
				tileShapes[t][i] = s[i] << 8;
			}
			for (int e = 0; e < tileAngles[t].length; e++) {
				// Edge e runs from point e to point e + 1.
				tileAngles[t][e] = angleOf(s[2 * e + 2] - s[2 * e], s[2 * e + 3] - s[2 * e + 1]);
			}
		}
	}

	static SpriteFont loadSheet(String name) {
		SpriteFont sheet = new SpriteFont();
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			byte[] data = new byte[in.available()];
			int read = 0;
			while (read < data.length) {
				// A read may return fewer bytes than asked, so reading goes on until the buffer
				// sized by available() is full.
				read += in.read(data, read, data.length - read);
			}
			in.close();
			sheet.loadFrames(data, 0);
		} catch (Exception e) {
			throw new RuntimeException("sheet " + name + ": " + e);
		}
		return sheet;
	}

	/**
	 * Starts the game over: full lives, the first level.
	 */
	static void newGame() {
		lives = Player.startLives;
		killCount = 0;
		player = null;
		loadLevel(0);
	}

	/**
	 * Builds level index from LevelTables: its values, its actors through their factories, and a
	 * platform record for each kind 39. A player who carries over keeps its health.
	 */
	static void loadLevel(int index) {
		Player previous = player;
		levelIndex = index;
		for (int n = 0; n < Sprite.LIST_COUNT; n++) {
			Sprite.actorLists[n] = null;
		}
		short[] info = LevelTables.info[index];
		levelWidth = info[0];
		levelHeight = info[1];
		underwater = info[2] != 0;
		stageType = info[3];
		mode = info[4];
		scrollMode = info[5];
		flightPaths = LevelTables.flightPaths[index];
		for (int i = 0; i < 4; i++) {
			bossRow[i] = LevelTables.bossRows[index][i] << 8;
			CreatureAI.arenaBounds[i] = LevelTables.arenaBounds[index][i];
		}
		short[] points = LevelTables.spawnPoints[index];
		for (int i = 0; i < CreatureAI.spawnPoints.length; i++) {
			// Entries past the level's own list are set to 0.
			CreatureAI.spawnPoints[i] = i < points.length ? points[i] : 0;
		}
		CreatureAI.waypointCount = points.length / 2;
		CreatureAI.attackRange = 60 << 8;
		boss = stageLock = effectActor = null;
		levelComplete = levelEndReady = exitRequested = exitReached = cinematicActive = false;
		shieldTime = 0;
		gameState = 0;
		shake = 0;
		Player.shotsLeft = 2;
		Player.hasFired = false;
		short[] actors = LevelTables.actors[index];
		int platforms = 0;
		// A record takes 5 + 2n shorts, with n at [p + 4]; with 3 pairs it is 11. This first pass
		// only counts kind 39, so both platform arrays are sized before any is filled.
		for (int p = 0; p < actors.length; p += 5 + 2 * actors[p + 4]) {
			if (actors[p] == 39) {
				platforms++;
			}
		}
		platformData = new int[platforms * PLATFORM_SIZE];
		platformLinks = new int[platforms * LINK_SIZE];
		platforms = 0;
		for (int p = 0; p < actors.length; p += 5 + 2 * actors[p + 4]) {
			short[] data = expandRecord(actors, p);
			int kind = data[0];
			Sprite s;
			if (kind == 1) {
				s = Player.create(kind, 0, data);
				((Player) s).health = ((Player) s).maxHealth = statsRow(1)[1];
				s.weaponType = data[8];
				Player.fireLevel = data[9];
				Player.rapidLevel = data[10];
				Player.bombLevel = data[11];
			} else if (isCreatureKind(kind)) {
				s = CreatureAI.createSprite(kind, p, data);
			} else {
				s = new Sprite();
				s.initFromData(kind, data);
				Sprite.addToList(s, kind == 39 ? 3 : 1);
				if (kind == 39) {
					int base = platforms * PLATFORM_SIZE;
					int[] d = platformData;
					// Platform record: [0], [1] left and top; [5], [6] the home that placePlatform
					// offsets; [2] -1 as releasePlatform sets it; [3] width; [4] mode; [7] travel
					// in fixed point.
					d[base] = d[base + 5] = s.posX - (s.hitBox[2] - s.hitBox[0] >> 1);
					d[base + 1] = d[base + 6] = s.posY2 + s.hitBox[1];
					d[base + 2] = -1;
					d[base + 3] = s.hitBox[2] - s.hitBox[0];
					d[base + 4] = data[10];
					d[base + 7] = data[11] << 8;
					s.platformIndex = base;
					s.linkId = platforms * LINK_SIZE;
					platformLinks[s.linkId] = base;
					platformLinks[s.linkId + 3] = (data[10] & 1) != 0 ? 1 : 3;
					platforms++;
				}
			}
			// Only the player gets 1 here, and only when a player came from the last level.
			s.onEvent(3, kind == 1 && previous != null ? 1 : 0);
			if (kind == 1) {
				player = (Player) s;
				s.onMessage(null, 25, 0, 0, 0);
			}
		}
		if (previous == null || player.health <= 0) {
			player.health = player.maxHealth;
		}
		// cameraY starts at the level height so that scroll mode 4, which only lets it shrink,
		// starts from the lowest view.
		cameraY = levelHeight;
		followCamera();
	}

	/**
	 * A level record {kind, id, x, y, n, then n pairs of index and value} as a params array of
	 * 40 shorts: [0] kind, [1] id, [2] x, [3] y, and the pairs set the rest. The player's record
	 * holds its weaponType and its fire, rapid and bomb levels in [8] to [11].
	 */
	static short[] expandRecord(short[] actors, int p) {
		// Pair indexes must be below 40; fields that no pair sets, [4] included, stay 0.
		short[] data = new short[40];
		System.arraycopy(actors, p, data, 0, 4);
		for (int i = 0; i < actors[p + 4]; i++) {
			data[actors[p + 5 + 2 * i]] = actors[p + 6 + 2 * i];
		}
		return data;
	}

	/**
	 * The StageTables row of kind for the difficulty; the last match wins.
	 */
	static int[] statsRow(int kind) {
		short[][] rows = playerLevel == 1 ? StageTables.levelRows : StageTables.hardLevelRows;
		// With no row for kind, the result is {kind, 0, 0, 0}.
		int[] found = {kind, 0, 0, 0};
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0] == kind) {
				for (int c = 0; c < 4; c++) {
					found[c] = rows[i][c];
				}
			}
		}
		return found;
	}

	/**
	 * A run-time object of kind drawn from sheet at (x, y): flag Integer.MIN_VALUE, no params,
	 * clip 0, and onEvent(3, 0). Creature kinds get their AI.
	 */
	static Sprite createObject(int kind, int sheet, int x, int y) {
		Sprite s;
		if (isCreatureKind(kind)) {
			s = CreatureAI.createSprite(kind, 0, null);
		} else {
			s = new Sprite();
			s.initFromData(kind, null);
			Sprite.addToList(s, 2);
		}
		s.id = nextRunId++;
		s.setFlag(Integer.MIN_VALUE);
		s.animator = new Animator(sheets[sheet]);
		s.animator.setDefaults(0, -1);
		s.posX = x;
		s.posY2 = y;
		s.updateHitBox();
		s.updateBounds();
		s.onEvent(3, 0);
		return s;
	}

	/**
	 * The kinds whose behaviour is CreatureAI's.
	 */
	static boolean isCreatureKind(int kind) {
		switch (kind) {
			case 8: case 11: case 13: case 14: case 16: case 17: case 18: case 20: case 25: case 33: case 37: case 41:
			case 42: case 45: case 46: case 47: case 48: case 53: case 54: case 56: case 57:
				return true;
			default:
				return false;
		}
	}

	static Sprite findById(int id) {
		// List 0 is not searched, and actors that are no longer alive are never found.
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s.id == id && s.alive()) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * One frame in the order the actors expect: input edges, beginFrame on all, contacts sent to
	 * the player, update on all (creatures, and the player under water, then move by their
	 * speed; a player back in state 0 under water, after a hurt, swims again by message 25), clips
	 * advanced, removals, the camera, then the game's flow.
	 */
	static void step() {
		frameCounter++;
		readKeys();
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				s.beginFrame();
			}
		}
		sendContacts();
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s.kind != 2 && s.alive()) {
					// collisionMask is set back before each update, so one actor's value never
					// reaches the next.
					Sprite.collisionMask = 2L;
					if (s.kind == 1 && underwater && s.state == 0) {
						s.onMessage(null, 25, 0, 0, 0);
					}
					s.update();
					if ((s instanceof CreatureAI || s.kind == 1 && underwater) && s.alive()) {
						s.move();
					}
					if ((s.kind == 17 || s.kind == 54) && s.charges <= 0 && s.alive() && s instanceof CreatureAI) {
						finishCreature(s);
					}
				}
			}
		}
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s.alive()) {
					s.animate();
					if (s.kind != 1) {
						s.updateHitBox();
					}
				}
			}
		}
		// Removal waits until every walk of the lists this frame is done.
		removeDeparted();
		// shieldTime is in ms: 2000 lasts 40 frames, and then the render flag is cleared.
		if (shieldTime > 0 && (shieldTime -= frameDelta) <= 0) {
			player.renderFlags &= ~0x40000000;
		}
		if (shake > 0) {
			shake--;
		}
		followCamera();
		playPendingSound();
		// A cinematic lasts one frame and then completes the level.
		if (cinematicActive) {
			cinematicActive = false;
			levelComplete = true;
		}
		// Any state already set this frame wins over the level end.
		if (levelEndReady && gameState == 0) {
			gameState = 20;
		}
		// endLevel comes last, since it reloads the level and replaces every list.
		if (gameState != 0) {
			endLevel();
		}
	}

	/**
	 * The death of kinds whose AI plays no death clip (17) or has no death at all (54): the death
	 * clip from sheet 36, then removal.
	 */
	private static void finishCreature(Sprite s) {
		// Until the actor is in state 20 with sheet 36 shown, state 20 is set again and
		// placeActorsAtTiles runs; once that clip is done, the actor gets action -2.
		if (s.state != 20 || s.animator.sheet != sheets[36]) {
			s.state = 20;
			s.placeActorsAtTiles();
		} else if (s.animator.isDone()) {
			s.applyAction(-2);
		}
	}

	/**
	 * The world's contact messages to the player, before it updates: 31 on skate ground, 33 in a
	 * support, 37 against a bumper, 40 on a ladder with up pressed below its top or down above its
	 * bottom (with climbTop and climbBottom), and the end of a ladder contact, which clears flag
	 * 2097152.
	 */
	static void sendContacts() {
		Player p = player;
		boolean ladder = false;
		Sprite ground = findById(p.groundId);
		if (ground != null && ground.params != null && (tileAttrs[ground.params[7]] & 0x200) != 0) {
			p.onMessage(ground, 31, 0, 0, 0);
		}
		for (Sprite t = Sprite.actorLists[1]; t != null; t = t.nextInList[1]) {
			if (t.kind != 2) {
				continue;
			}
			int attrs = tileAttrs[t.params[7]];
			// Only bits 0x1000 (bumper), 0x800 (support) and 0x400 (ladder) matter, tested in that
			// order.
			if ((attrs & 0x1c00) == 0) {
				continue;
			}
			int[] box = tileBox(t);
			box[0] -= 256;
			box[2] += 256;
			if (!Sprite.overlaps(box, p.bounds2)) {
				continue;
			}
			if ((attrs & 0x1000) != 0) {
				if (p.state != 5) {
					p.onMessage(t, 37, 0, 0, 0);
				}
			} else if ((attrs & 0x800) != 0) {
				p.onMessage(t, 33, t.posX, box[1], 0);
			} else {
				ladder = true;
				// Climbing starts only with at least 4 pixels (1024) left to climb: up (key 1 or
				// 8) below the top, or down (key 2 or 14) above the bottom.
				if (!p.hasFlag(2097152) && ((isKeyDown(1) || isKeyDown(8)) && p.bounds2[3] > box[1] + 1024
						|| (isKeyDown(2) || isKeyDown(14)) && p.bounds2[3] < box[3] - 1024)) {
					p.climbTop = box[1];
					p.climbBottom = box[3];
					p.onMessage(t, 40, t.posX, box[1], 0);
				}
			}
		}
		// The flag stays set in state 128 or while the player has a parent.
		if (!ladder && p.state != 128 && p.parent == null) {
			p.clearFlag(2097152);
		}
	}

	/**
	 * The bounding box of a tile's shape in the world.
	 */
	static int[] tileBox(Sprite t) {
		int[] s = tileShapes[t.params[7]];
		int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (int i = 0; i + 1 < s.length; i += 2) {
			box[0] = Math.min(box[0], t.posX + s[i]);
			box[1] = Math.min(box[1], t.posY2 + s[i + 1]);
			box[2] = Math.max(box[2], t.posX + s[i]);
			box[3] = Math.max(box[3], t.posY2 + s[i + 1]);
		}
		return box;
	}

	/**
	 * Unlinks the actors that left the world from every list.
	 */
	static void removeDeparted() {
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			Sprite previous = null;
			// A removed actor keeps its nextInList, so the walk goes on from it.
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (!s.alive()) {
					if (previous == null) {
						Sprite.actorLists[n] = s.nextInList[n];
					} else {
						previous.nextInList[n] = s.nextInList[n];
					}
				} else {
					previous = s;
				}
			}
		}
	}

	/**
	 * Ends the level by gameState: 16 or 17 (the player died) cost a life and restart it, or the
	 * whole game when no life is left; 20 goes on to the next level, after the last to the first.
	 */
	static void endLevel() {
		int state = gameState;
		gameState = 0;
		if (state == 20) {
			loadLevel((levelIndex + 1) % LevelTables.info.length);
		} else if (--lives < 0) {
			newGame();
		} else {
			// A null player makes loadLevel start the player fresh.
			player = null;
			loadLevel(levelIndex);
			shieldTime = 2000;
			player.renderFlags |= 0x40000000;
		}
	}

	static void setGameState(int state) {
		gameState = state;
	}

	/**
	 * True once when the player has reached the level's exit.
	 */
	static boolean exitPending() {
		boolean reached = exitReached;
		exitReached = false;
		return reached;
	}

	/**
	 * The view follows the player inside the level. Scroll mode 4 scrolls only upward; a stage
	 * lock holds or moves the view at lockX.
	 */
	static void followCamera() {
		// The view is 240 x 320 pixels, with the player 120 across and 200 down.
		int x = (player.posX >> 8) - 120;
		int y = (player.posY2 >> 8) - 200;
		if (stageLock != null && stageLock.state == 1) {
			x = lockX;
		}
		// A level narrower than 240 or lower than 320 pins the view at 0.
		cameraX = Math.max(0, Math.min(x, levelWidth - 240));
		y = Math.max(0, Math.min(y, levelHeight - 320));
		// In scroll mode 4, cameraY never grows, so the view never goes back down.
		cameraY = scrollMode == 4 ? Math.min(cameraY, y) : y;
		screenBox[0] = cameraX << 8;
		screenBox[1] = cameraY << 8;
		screenBox[2] = cameraX + 240 << 8;
		screenBox[3] = cameraY + 320 << 8;
	}

	static boolean isInView(int[] box) {
		return Sprite.overlaps(box, screenBox);
	}

	static boolean isNearView(int[] box, int margin) {
		int m = margin << 8;
		return box[0] < screenBox[2] + m && screenBox[0] - m < box[2] && box[1] < screenBox[3] + m && screenBox[1] - m < box[3];
	}

	static int toScreen(int fixed) {
		return fixed >> 8;
	}

	static void setShake(int amount) {
		shake = amount;
	}

	/**
	 * Moves a platform record to the place its ride has reached: slot 9 counts the ride, and the
	 * platform goes slot 7 pixels across and back (down and back with mode bit 2) each 1024.
	 */
	static void placePlatform(int base) {
		int[] d = platformData;
		// The offset rises to d[7] at t = 512 and is back to 0 at 1024; with d[7] of 32 pixels, t
		// = 256 gives 16. The long keeps d[7] * 512 from overflowing.
		int t = d[base + 9] & 1023;
		int offset = (int) ((long) d[base + 7] * (t < 512 ? t : 1024 - t) / 512);
		boolean vertical = (d[base + 4] & 2) != 0;
		d[base] = d[base + 5] + (vertical ? 0 : offset);
		d[base + 1] = d[base + 6] + (vertical ? offset : 0);
	}

	static void releasePlatform(int base) {
		if (base >= 0) {
			platformData[base + 2] = -1;
		}
	}

	/**
	 * A key went down (code 1 to 17): it is held, and pressed for the next frame.
	 */
	static void keyDown(int code) {
		// Code 0 and codes out of range are ignored.
		if (code > 0 && code < KEY_COUNT) {
			keyHeld[code] = true;
			latchPressed[code] = true;
		}
	}

	static void keyUp(int code) {
		if (code > 0 && code < KEY_COUNT) {
			keyHeld[code] = false;
			latchReleased[code] = true;
		}
	}

	/**
	 * Takes the keys gathered since the last frame; edges last this one frame.
	 */
	static void readKeys() {
		for (int i = 0; i < KEY_COUNT; i++) {
			keyPressed[i] = latchPressed[i];
			keyReleased[i] = latchReleased[i];
			// A key pressed and let go between frames still counts as down for this frame.
			keyDown[i] = keyHeld[i] || keyPressed[i];
			latchPressed[i] = latchReleased[i] = false;
			if (keyPressed[i]) {
				pressFrame[i] = frameCounter;
			}
		}
	}

	static boolean isKeyDown(int code) {
		return keyDown[code];
	}

	static boolean isKeyPressed(int code) {
		return keyPressed[code];
	}

	static boolean isKeyReleased(int code) {
		return keyReleased[code];
	}

	/**
	 * Pressed within the last four frames.
	 */
	static boolean isKeyBuffered(int code) {
		// frameCounter is already 1 at the first readKeys, so 0 means never pressed.
		return pressFrame[code] > 0 && frameCounter - pressFrame[code] <= 4;
	}

	/**
	 * Asks for sound id at the end of this frame, when the last one asked for plays as a short
	 * tone of the handset (no sound art exists); -1 stops the sound.
	 */
	static void playMusic(int id) {
		pendingSound = id;
	}

	/**
	 * Drops the sound asked for this frame.
	 */
	static void stopSounds() {
		pendingSound = -1;
	}

	static void playPendingSound() {
		if (pendingSound >= 0 && Sprite.soundEnabled) {
			try {
				// The tone is note 48 + id % 40, 60 ms long, at volume 50; a tone that fails is
				// dropped.
				Manager.playTone(48 + pendingSound % 40, 60, 50);
			} catch (Exception e) {
			}
		}
		// The request is cleared even when sound is off.
		pendingSound = -1;
	}

	static void playHitSound(int kind) {
		playMusic(43);
	}

	static int randomRange(int lo, int hi) {
		// Both ends are included: randomRange(1, 6) gives 1 to 6. With hi <= lo, the result is lo.
		return lo + (hi <= lo ? 0 : (random.nextInt() & 0x7fffffff) % (hi - lo + 1));
	}

	static void seedRandom(long seed) {
		random = new Random(seed);
	}

	/**
	 * Sine of an angle in 256ths of a turn, times 256.
	 */
	static int sin(int angle) {
		// Rounded half up: sin(64) is 256 and sin(32) is 181.
		return (int) Math.floor(Math.sin(angle * Math.PI / 128) * 256 + 0.5);
	}

	/**
	 * The direction of (dx, dy) in 256ths of a turn, found by halving on the tangent.
	 */
	static int angleOf(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		long ax = Math.abs((long) dx), ay = Math.abs((long) dy);
		// This searches the first quadrant for the smallest angle whose tangent reaches ay / ax;
		// dx == dy gives 32.
		int lo = 0, hi = 64;
		while (lo < hi) {
			int mid = lo + hi >> 1;
			if (sin(mid) * ax < sin(mid + 64) * ay) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		int a = lo;
		// Mirror into the other quadrants: dx < 0 gives 128 - a, and dy < 0 gives 256 - a; (-1, 0)
		// gives 128.
		if (dx < 0) {
			a = 128 - a;
		}
		if (dy < 0) {
			a = 256 - a;
		}
		return a & 255;
	}

	static boolean sameSign(int a, int b) {
		return (a ^ b) >= 0;
	}

	/**
	 * 1 when segment (x1, y1)-(x2, y2) crosses segment (x3, y3)-(x4, y4), else 0.
	 */
	static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long d1 = cross(x3, y3, x4, y4, x1, y1), d2 = cross(x3, y3, x4, y4, x2, y2);
		long d3 = cross(x1, y1, x2, y2, x3, y3), d4 = cross(x1, y1, x2, y2, x4, y4);
		// Signs must be strictly opposite, so segments that touch at an end or lie on one line
		// give 0.
		return (d1 > 0 && d2 < 0 || d1 < 0 && d2 > 0) && (d3 > 0 && d4 < 0 || d3 < 0 && d4 > 0) ? 1 : 0;
	}

	private static long cross(int ax, int ay, int bx, int by, int px, int py) {
		return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
	}
}
