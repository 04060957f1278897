import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start as the handset does it: MicroEmulator creates and starts the MIDlet, frames run,
 * pausing stops them, starting again continues them and destroying the MIDlet ends the loop.
 */
public class GameStartTest {

	private static int framesAfter(int ms) throws InterruptedException {
		Thread.sleep(ms);
		return GameCanvas.frameCount;
	}

	@Test
	public void theHandsetStartsPausesResumesAndEndsTheGame() throws Exception {
		// Sound is off so the headless run does not play any.
		Sprite.soundEnabled = false;
		// MicroEmulator loads the MIDlet with the system class loader, so it shares the statics
		// the asserts read.
		Headless.main(new String[] {"--usesystemclassloader", "GloftPRED"});
		assertNotNull(GloftPRED.engine);
		assertTrue(GloftPRED.engine.isShown());
		int start = framesAfter(0);
		// More than three frames in one second shows the loop is running.
		assertTrue("frames run", framesAfter(1000) > start + 3);
		assertEquals(0, Game.levelIndex);
		assertNotNull(Game.player);

		MIDletAccess access = MIDletBridge.getMIDletAccess(GloftPRED.instance);
		access.pauseApp();
		// The first 200 ms let a frame already in progress finish before the count is taken.
		int paused = framesAfter(200);
		assertEquals("pause stops the frames", paused, framesAfter(400));
		access.startApp();
		assertTrue("start continues them", framesAfter(1000) > paused);

		access.destroyApp(true);
		Thread.sleep(200);
		// A frameCount of -1 marks the loop as ended, and it stays that way afterwards.
		assertEquals(-1, GameCanvas.frameCount);
		assertEquals("the loop has ended", -1, framesAfter(300));
	}
}
