import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that runs the game: a thread steps Game once every Game.frameDelta
 * milliseconds and repaints, keys reach Game's key state, and paint draws the level, the actors
 * and the HUD line.
 */
final class GameCanvas extends Canvas implements Runnable {

	/** Frames run so far; -1 ends the loop. */
	static int frameCount;
	private final GloftPRED midlet;
	private final Display display;
	private Thread thread;
	private volatile boolean paused = true;
	private Sprite[] order = new Sprite[64];

	GameCanvas(GloftPRED midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	/**
	 * Reads the settings (Game-Difficulty 1 or 2, Game-Debug true, Game-AutoFire true), loads what
	 * the first level needs and starts the frame loop, paused until resumeGame.
	 */
	void startGame() {
		String difficulty = midlet.getAppProperty("Game-Difficulty");
		// Any value but "2" gives difficulty 1.
		Game.playerLevel = "2".equals(difficulty) ? 2 : 1;
		Game.debugEnabled = "true".equals(midlet.getAppProperty("Game-Debug"));
		Game.autoFire = "true".equals(midlet.getAppProperty("Game-AutoFire"));
		Game.loadResources();
		Game.newGame();
		frameCount = 0;
		thread = new Thread(this);
		thread.start();
	}

	void pauseGame() {
		paused = true;
		repaint();
	}

	void resumeGame() {
		paused = false;
		display.setCurrent(this);
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			int frame = frameCount;
			if (frame < 0) {
				break;
			}
			if (!paused) {
				Game.step();
				// The count moves on only if step left it alone, so a -1 set during step ends the
				// loop.
				if (frameCount == frame) {
					frameCount = frame + 1;
				}
			}
			repaint();
			// Waiting for paint keeps the next step from changing the world while it is drawn.
			serviceRepaints();
			long wait = Game.frameDelta - (System.currentTimeMillis() - start);
			try {
				// The rest of the 50 ms frame is slept, at least 1 ms.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The game's key code: 1 to 5 for up, down, left, right and fire, 6 to 15 for the keys 0 to
	 * 9, 16 for '*' and 17 for '#'.
	 */
	final int keyCodeOf(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 6 + keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 16;
		}
		if (keyCode == KEY_POUND) {
			return 17;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			default:
				return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		Game.keyDown(keyCodeOf(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Game.keyUp(keyCodeOf(keyCode));
	}

	protected void paint(Graphics g) {
		Game.graphics = g;
		g.setColor(Game.underwater ? 0x204070 : 0x78a8d8);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (Game.player == null) {
			return;
		}
		// Shake moves everything but the HUD 2 pixels up or down, flipping each frame.
		int shakeY = Game.shake > 0 ? (Game.frameCounter & 1) * 4 - 2 : 0;
		g.translate(0, shakeY);
		for (Sprite t = Sprite.actorLists[1]; t != null; t = t.nextInList[1]) {
			if (t.kind == 2) {
				paintTile(g, t);
			}
		}
		int count = 0;
		for (int n = 1; n < Sprite.LIST_COUNT; n++) {
			for (Sprite s = Sprite.actorLists[n]; s != null; s = s.nextInList[n]) {
				if (s.kind == 2 || !s.alive()) {
					continue;
				}
				if (count == order.length) {
					Sprite[] grown = new Sprite[count * 2];
					System.arraycopy(order, 0, grown, 0, count);
					order = grown;
				}
				int i = count++;
				// Insertion by layer; the strict > keeps actors of one layer in list order.
				while (i > 0 && layer(order[i - 1]) > layer(s)) {
					order[i] = order[i - 1];
					i--;
				}
				order[i] = s;
			}
		}
		for (int i = 0; i < count; i++) {
			order[i].paint(g);
		}
		g.translate(0, -shakeY);
		Game.font.drawTextRun(g, "HP " + Game.player.health + " LIVES " + Math.max(0, Game.lives) + " SP " + Player.shotsLeft
				+ " KO " + Game.killCount, 4, 4, 0, false);
		if (paused) {
			String text = "PAUSED";
			short[] lines = Game.font.layoutText(text, 200, false);
			Game.font.drawLines(g, text, lines, 120, 150, 0, -1, 1, 0);
		}
	}

	private static int layer(Sprite s) {
		// The player and riders draw over others of their drawLayer; a riding player at drawLayer
		// 1 ties with a plain actor at 2.
		return s.drawLayer * 2 + (s.kind == 1 ? 1 : 0) + (s.isRiding() ? 1 : 0);
	}

	/**
	 * A tile as its shape: solid tiles filled, ladders and supports outlined.
	 */
	private static void paintTile(Graphics g, Sprite t) {
		int[] s = Game.tileShapes[t.params[7]];
		int attrs = Game.tileAttrs[t.params[7]];
		int x = (t.posX >> 8) - Game.cameraX, y = (t.posY2 >> 8) - Game.cameraY;
		// A tile whose origin is more than 512 pixels past the right or bottom edge, or 1024
		// before the left or top, is skipped.
		if (x > 240 + 512 || x < -1024 || y > 320 + 512 || y < -1024) {
			return;
		}
		g.setColor((attrs & 0x200) != 0 ? 0xa0e0f0 : (attrs & 0x400) != 0 ? 0x906030 : (attrs & 0x800) != 0 ? 0xe0e0a0 : 0x507040);
		// Without attribute bit 0, only the bounding box is outlined.
		if ((attrs & 1) == 0) {
			int[] box = Game.tileBox(t);
			g.drawRect((box[0] >> 8) - Game.cameraX, (box[1] >> 8) - Game.cameraY, box[2] - box[0] >> 8, box[3] - box[1] >> 8);
			return;
		}
		// Solid shapes are a fan of triangles from point 0 and need at least two points.
		for (int i = 2; i + 3 < s.length; i += 2) {
			g.fillTriangle(x + (s[0] >> 8), y + (s[1] >> 8), x + (s[i] >> 8), y + (s[i + 1] >> 8), x + (s[i + 2] >> 8),
					y + (s[i + 3] >> 8));
		}
		g.drawLine(x + (s[0] >> 8), y + (s[1] >> 8), x + (s[2] >> 8), y + (s[3] >> 8));
	}
}
