// Stand-in for the handset's Nokia UI API, with only what SpriteFont calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

	/**
	 * Draws width x height pixels of format 4444 (ARGB, 4 bits each) at x, y. manipulation is 0 or
	 * FLIP_HORIZONTAL 0x2000 and/or FLIP_VERTICAL 0x4000 ORed with ROTATE_90, 180 or 270 (counter-clockwise,
	 * applied after the flips); a 90 or 270 rotation draws height x width pixels. transparency false draws opaque.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
			int manipulation, int format);
}
