/*
 * JUnit tests for how a sprite plays its state table: entering a state sets its clip and runs an
 * entry event, and a clip's end runs an event before the next state. They also check that state -2
 * removes an actor and how actors and text are painted. The state tests apply actions directly and
 * read state, animator.current and velocities. The drawing test paints into an off-screen 240 by
 * 320 image on black with render, then counts non-black pixels in rectangles with lit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The state tables of ItemTables as Sprite plays them, the animator, and drawing the game's own
 * sheets and font.
 */
public class StateMachineTest {

	@Test
	public void enteringAStatePlaysItsRowAndRunsItsEntryEvent() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		p.applyAction(2);
		assertEquals(2, p.state);
		assertEquals(0, p.lastOpcode);
		assertEquals(16, p.animator.current);
		assertEquals("event 10/2 set the jump speed", Limits.jumpVelocity, p.velY);
		assertEquals(0, p.ageTicks);
	}

	@Test
	public void aPlayOnceClipEndsInTheRowsNextState() {
		Player p = TestWorld.start(0);
		TestWorld.unarm();
		p.applyAction(104);
		assertEquals(9, p.animator.current);
		// Action 104 plays clip 9 once, and when it ends the row's next state 102 takes over; the
		// 40 further frames show that state 102 holds.
		assertTrue(TestWorld.until(40, () -> p.state == 102));
		assertEquals("the crouch idle clip loops", 10, p.animator.current);
		TestWorld.frames(40);
		assertEquals(102, p.state);
	}

	@Test
	public void theEndOfAClipIsReportedAsEvent18BeforeTheNextState() {
		TestWorld.start(1);
		Sprite shooter = TestWorld.first(18);
		assertEquals("the sideways shooter", 1, shooter.actionFlags);
		shooter.applyAction(10);
		assertTrue("event 10/10 makes it invulnerable", shooter.hasFlag(268435456));
		// The current clip is element 1 of the row for state 10.
		assertEquals(shooter.stateRow(10)[1], shooter.animator.current);
		assertTrue(TestWorld.until(60, () -> !shooter.hasFlag(268435456)));
		assertNotEquals(10, shooter.state);
		// The absolute value of velX accepts either walking direction.
		assertEquals("event 18/10 sets the patrol speed", Tuning.patrolSpeed, Math.abs(shooter.velX));
	}

	@Test
	public void minusTwoRemovesAndAKindWithoutATableKeepsItsClip() {
		TestWorld.start(0);
		// Action 2 ends in state -2, which removes the kind 14 actor from the lists, so first(14)
		// returns null.
		Sprite bee = Game.createObject(14, 13, 200 << 8, 300 << 8);
		bee.applyAction(2);
		assertEquals("the tutorials row plays clip 1", 1, bee.animator.current);
		assertTrue(TestWorld.until(60, () -> TestWorld.first(14) == null));
		assertEquals(-2, bee.state);

		Sprite crate = TestWorld.first(20);
		int clip = crate.animator.current;
		crate.applyAction(5);
		assertEquals(5, crate.state);
		// Kind 20 has no table, so state 5 is recorded while the clip stays as it was.
		assertEquals(clip, crate.animator.current);
	}

	/**
	 * Calls initDevice itself, then paints the sprite and the HUD text "HP 90" at 4, 4 over black.
	 */
	private static int[] render(Sprite s) throws Exception {
		HandsetTestSupport.initDevice();
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		s.paint(g);
		Game.font.drawTextRun(g, "HP 90", 4, 4, 0, false);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	private static int lit(int[] rgb, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// A pixel counts as lit when any RGB bit is set; the alpha byte is masked off.
				n += (rgb[y * 240 + x] & 0xffffff) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void actorsAndTextAreDrawnFromTheSheets() throws Exception {
		Player p = TestWorld.start(0);
		int[] rgb = render(p);
		int x = p.screenX, y = p.screenY;
		assertEquals("the body fills the 16 by 32 box", 16 * 32, lit(rgb, x - 8, y - 32, x + 8, y));
		// The same 16 by 32 area to the right of the body is empty, so nothing is drawn outside
		// the box.
		assertEquals(0, lit(rgb, x + 8, y - 32, x + 24, y));
		assertTrue("the HUD text", lit(rgb, 4, 4, 60, 14) > 20);
		int eyeRight = (rgb[(y - 30) * 240 + x + 3] & 0xffffff);
		p.setMirrored(true);
		rgb = render(p);
		// The body covers columns x - 8 to x + 7, so mirroring about its centre maps column x + 3
		// to x - 4.
		assertEquals("mirrored, the eye moves to the other side", eyeRight, rgb[(y - 30) * 240 + x - 4] & 0xffffff);
		p.renderFlags |= 8;
		assertEquals("render flag 8 hides it", 0, lit(render(p), x - 8, y - 32, x + 8, y));
	}
}
