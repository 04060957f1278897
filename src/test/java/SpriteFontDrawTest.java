import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteFontDrawTest {
	/**
	 * Colours as getRGB returns them, with alpha in the top byte.
	 */
	private static final int WHITE = 0xffffffff;
	private static final int RED = 0xffff0000;

	/** 2x2 image module whose top-left pixel is red and the rest transparent; 1 frame, 1 anim. */
	private static final byte[] SHEET = bytes(0, 0, 0x00, 0x10, 0x00, 0x01, 1, 0, 0x00, 2, 2, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0,
			0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0x44, 0x44, 1, 2, 0x00, 0x00, 0x00, 0xff, 0x00, 0x16, 2, 0, 0x10, 0x00);

	/**
	 * Font: module 0 a red 2x2 square, module 1 an invisible 0xFD marker. Frame 0 holds the metrics cells (y 0, 8, 10:
	 * baseline 0, line height 8, spacing 2); frame 1 'A' (advance 4, square at 0,0); frame 2 'B' (advance 4, square
	 * at 1,1).
	 */
	private static final byte[] FONT = bytes(0, 0, 0x00, 0x10, 0x00, 0x01, 2, 0, 0x00, 2, 2, 0xfd, 0, 0, 7, 0, 1, 0, 0, 0,
			1, 0, 8, 0, 1, 0, 10, 0, 1, 4, 0, 0, 0, 0, 0, 0, 1, 4, 0, 0, 0, 1, 1, 0, 3, 0, 3, 0, 0, 2, 3, 0, 2, 5, 0, 0,
			0, 0, 0, 0x44, 0x44, 1, 2, 0x00, 0x00, 0x00, 0xff, 0x00, 0x16, 2, 0, 0x11, 0x11, 0, 0);

	@BeforeClass
	public static void initDevice() throws Exception {
		HandsetTestSupport.initDevice();
	}

	@Test
	public void paintCellDrawsPixelAndMirrorsIt() {
		SpriteFont sheet = new SpriteFont();
		sheet.loadFrames(SHEET, 0);
		assertEquals(".....\n.....\n..R..\n.....\n.....\n", paintAround(sheet, 0));
		// Transform 0 puts the red pixel at 10,20. Transform 1 mirrors it across the anchor to
		// 9,20, and transform 3 mirrors both ways to 9,19.
		assertEquals(".....\n.....\n.R...\n.....\n.....\n", paintAround(sheet, 1));
		assertEquals(".....\n.R...\n.....\n.....\n.....\n", paintAround(sheet, 3));
	}

	@Test
	public void drawTextRunPlacesGlyphs() {
		SpriteFont font = new SpriteFont();
		font.loadFrames(FONT, 0);
		// pair i holds the char with char % 2 == i: 'B' (66) -> frame 2, 'A' (65) -> frame 1
		font.loadKerningTable(new short[] {2, 'B', 2, 'A', 1});
		Image image = Image.createImage(20, 10);
		font.drawTextRun(image.getGraphics(), "AB", 5, 3, 0, false);
		// 'A' at x 5 fills columns 5 to 6, rows 3 to 4. 'B' starts 4 further, at 9, and its offset
		// 1,1 puts it at columns 10 to 11, rows 4 to 5.
		assertEquals("..........\n.RR.......\n.RR...RR..\n......RR..\n..........\n", region(image, 4, 2, 10, 5));
	}

	/** Paints anim 0 with the transform at (10, 20) on white and returns the 5x5 pixels around it, top-left 8, 18. */
	private static String paintAround(SpriteFont sheet, int transform) {
		Image image = Image.createImage(30, 30);
		sheet.paintCell(image.getGraphics(), 0, 0, 10, 20, transform, 0, 0);
		return region(image, 8, 18, 5, 5);
	}

	/** One line per row: R red, . white; fails on any other colour (e.g. transparent drawn as black). */
	private static String region(Image image, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rgb.length; i++) {
			// Only a pixel of neither colour gets here, so this always fails, naming its position
			// and colour in hex.
			if (rgb[i] != RED && rgb[i] != WHITE) {
				assertEquals("pixel " + (x + i % w) + "," + (y + i / w), Integer.toHexString(WHITE), Integer.toHexString(rgb[i]));
			}
			out.append(rgb[i] == RED ? 'R' : '.').append(i % w == w - 1 ? "\n" : "");
		}
		return out.toString();
	}

	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so tables can be written as 0xff rather than -1.
			out[i] = (byte) values[i];
		}
		return out;
	}
}
