import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers and module pixel effects for SpriteFont.
 * <p>
 * drawRect and fillGradient take no Graphics: they draw on the last non-null Graphics passed to any other method
 * here, so call one of those (e.g. hasClip(g)) with the target Graphics before a paint that may draw rect or
 * gradient modules.
 * <p>
 * Effects are on when effectsEnabled is set and bit n of effectMask is set: 7 grey-scale, 10 alpha
 * (effectParams[10][1], 0-255), 11 scale (effectParams[11][1] percent), 12 solid colour (effectParams[12][0] RGB).
 * Translucent fills are drawn as an RGB image because MicroEmulator's drawRGB does not blend, translate or clip.
 */
final class GraphicsHelper {
	static boolean effectsEnabled;
	static int effectMask;
	static int[][] effectParams = new int[13][2];
	/** Outputs of applyImageEffects / applyPixelEffects: alpha flag and size of the returned buffer. */
	static boolean effectAlpha;
	static int effectWidth;
	static int effectHeight;

	private static Graphics current;
	private static int argbColor;

	private GraphicsHelper() {
	}

	static boolean isEffectActive(int id) {
		return effectsEnabled && (effectMask & 1 << id) != 0;
	}

	/** Effect 7: grey-scale of the RGB, alpha kept. */
	static int applyColorEffect(int argb) {
		// The weights add to 256, so white stays 255.
		int grey = ((argb >> 16 & 0xff) * 77 + (argb >> 8 & 0xff) * 151 + (argb & 0xff) * 28) >> 8;
		return argb & 0xff000000 | grey << 16 | grey << 8 | grey;
	}

	static void drawRect(int x, int y, int w, int h) {
		if (current != null) {
			current.drawRect(x, y, w, h);
		}
	}

	/** Translucent outline covering (w + 1) x (h + 1) pixels, like Graphics.drawRect. */
	static void drawRectArgb(Graphics g, int x, int y, int w, int h, int argb) {
		use(g);
		// Sides start at y + 1, and the bottom row is skipped when h is 0, so no pixel is blended
		// twice.
		blend(g, x, y, w + 1, 1, argb);
		if (h > 0) {
			blend(g, x, y + h, w + 1, 1, argb);
		}
		blend(g, x, y + 1, 1, h - 1, argb);
		// With w at 0, the right side would repeat the left.
		if (w > 0) {
			blend(g, x + w, y + 1, 1, h - 1, argb);
		}
	}

	static void setArgbColor(int argb) {
		argbColor = argb;
	}

	/** Fills with the colour of setArgbColor, alpha-blended. */
	static void fillRectArgb(Graphics g, int x, int y, int w, int h) {
		use(g);
		blend(g, x, y, w, h, argbColor);
	}

	static void fillRect(Graphics g, int x, int y, int w, int h) {
		use(g);
		g.fillRect(x, y, w, h);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		use(g);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fills a gradient from startArgb on side (Graphics.LEFT, RIGHT, TOP or BOTTOM) to endArgb on the opposite
	 * side. As for SpriteFont's fill modules, colours with alpha 0x00 or 0xFF at both ends are drawn opaque.
	 */
	static void fillGradient(int x, int y, int w, int h, int startArgb, int endArgb, int side) {
		if (current == null) {
			return;
		}
		// Alpha 0x00 at both ends counts as opaque too, so 0xRRGGBB colours draw solid.
		if (isOpaque(startArgb) && isOpaque(endArgb)) {
			startArgb |= 0xff000000;
			endArgb |= 0xff000000;
		}
		// Swapping lets the loop always run from the left or top.
		if (side == Graphics.RIGHT || side == Graphics.BOTTOM) {
			int swap = startArgb;
			startArgb = endArgb;
			endArgb = swap;
		}
		boolean vertical = side == Graphics.TOP || side == Graphics.BOTTOM;
		int steps = vertical ? h : w;
		for (int i = 0; i < steps; i++) {
			int argb = 0;
			for (int s = 24; s >= 0; s -= 8) {
				int from = startArgb >> s & 0xff;
				int to = endArgb >> s & 0xff;
				// Each channel runs linearly and hits both end values: 0 to 255 over 5 lines gives
				// 0, 63, 127, 191, 255.
				argb |= (steps > 1 ? from + (to - from) * i / (steps - 1) : from) << s;
			}
			if (vertical) {
				blend(current, x, y + i, w, 1, argb);
			} else {
				blend(current, x + i, y, 1, h, argb);
			}
		}
	}

	static boolean hasClip(Graphics g) {
		use(g);
		return g != null;
	}

	static int getClipX(Graphics g) {
		use(g);
		return g.getClipX();
	}

	static int getClipY(Graphics g) {
		use(g);
		return g.getClipY();
	}

	static int getClipWidth(Graphics g) {
		use(g);
		return g.getClipWidth();
	}

	static int getClipHeight(Graphics g) {
		use(g);
		return g.getClipHeight();
	}

	static void getRgb(Image img, int[] rgb, int off, int scan, int x, int y, int w, int h) {
		img.getRGB(rgb, off, scan, x, y, w, h);
	}

	static Image createRgbImage(int[] rgb, int w, int h, boolean processAlpha) {
		return Image.createRGBImage(rgb, w, h, processAlpha);
	}

	/**
	 * Returns the w x h image, transformed and with the active effects applied, as an ARGB4444 buffer of
	 * effectWidth x effectHeight, or null if nothing is left to draw.
	 */
	static short[] applyImageEffects(Graphics g, Image img, int x, int y, int w, int h, int transform, boolean alpha,
			boolean translucent) {
		use(g);
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		short[] px = buffer(null, w * h);
		for (int i = 0; i < rgb.length; i++) {
			px[i] = to4444(rgb[i]);
		}
		return effects(px, w, h, transform, alpha, true);
	}

	/**
	 * The same for w x h ARGB4444 pixels, which are not modified. SpriteFont calls this with transform 0 when a colour
	 * effect (7, 10, 12) is on and then draws at its own size, so no scaling is done then.
	 */
	static short[] applyPixelEffects(Graphics g, short[] px4444, int x, int y, int w, int h, int transform, boolean alpha,
			boolean translucent) {
		use(g);
		// 0x1480 covers effects 7, 10 and 12.
		return effects(px4444, w, h, transform, alpha, (effectMask & 0x1480) == 0);
	}

	private static short[] effects(short[] src, int w, int h, int transform, boolean alpha, boolean scale) {
		// SpriteFont.transformShorts takes the size after the transform
		if ((transform & 4) != 0) {
			int swap = w;
			w = h;
			h = swap;
		}
		short[] px = SpriteFont.transformShorts(src, w, h, transform);
		if (scale && isEffectActive(11)) {
			int percent = effectParams[11][1];
			int sw = w * percent / 100;
			int sh = h * percent / 100;
			// A scale that rounds to a zero size leaves nothing to draw.
			if (sw <= 0 || sh <= 0) {
				return null;
			}
			// The scaled buffer must not be px, which is still being read.
			short[] scaled = buffer(px, sw * sh);
			for (int sy = 0; sy < sh; sy++) {
				for (int sx = 0; sx < sw; sx++) {
					// Nearest pixel: 10 wide at 50 percent samples columns 0, 2, 4, 6, 8.
					scaled[sy * sw + sx] = px[sy * h / sh * w + sx * w / sw];
				}
			}
			px = scaled;
			w = sw;
			h = sh;
		}
		boolean grey = isEffectActive(7);
		boolean solid = isEffectActive(12);
		boolean fade = isEffectActive(10);
		if (grey || solid || fade) {
			// The source is copied first so the caller's pixels stay unchanged.
			if (px == src) {
				px = buffer(src, w * h);
				System.arraycopy(src, 0, px, 0, w * h);
			}
			int solidRgb = to4444(effectParams[12][0]) & 0xfff;
			for (int i = w * h - 1; i >= 0; i--) {
				int p = px[i] & 0xffff;
				// Grey wins when grey and solid are both on; solid keeps each pixel's alpha.
				if (grey) {
					p = to4444(applyColorEffect(to8888(p))) & 0xffff;
				} else if (solid) {
					p = p & 0xf000 | solidRgb;
				}
				if (fade) {
					// An alpha of 15 with effectParams[10][1] of 128 becomes 7.
					p = ((p >> 12) * effectParams[10][1] / 255) << 12 | p & 0xfff;
				}
				px[i] = (short) p;
			}
		}
		effectAlpha = alpha || fade;
		effectWidth = w;
		effectHeight = h;
		return px;
	}

	/** A pooled buffer of at least size entries other than avoid, or a new one when the pool is too small. */
	private static short[] buffer(short[] avoid, int size) {
		short[] pool = SpriteFont.pooledShorts(avoid);
		return pool != null && pool.length >= size ? pool : new short[size];
	}

	private static short to4444(int argb) {
		// Keeps the top 4 bits of each channel.
		return (short) ((argb >>> 28) << 12 | (argb >> 20 & 15) << 8 | (argb >> 12 & 15) << 4 | argb >> 4 & 15);
	}

	private static int to8888(int p) {
		int argb = 0;
		for (int s = 12; s >= 0; s -= 4) {
			// Multiplying by 17 widens a nibble exactly: 0xF becomes 0xFF, and 0x8 becomes 0x88.
			argb = argb << 8 | (p >> s & 15) * 17;
		}
		return argb;
	}

	private static boolean isOpaque(int argb) {
		return (argb >>> 24) == 0 || (argb >>> 24) == 0xff;
	}

	private static void use(Graphics g) {
		// A null Graphics keeps the last target for drawRect and fillGradient.
		if (g != null) {
			current = g;
		}
	}

	/** Alpha-blends a w x h rectangle of argb; alpha 0 draws nothing. */
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {
		if (g == null || w <= 0 || h <= 0 || (argb >>> 24) == 0) {
			return;
		}
		if ((argb >>> 24) == 0xff) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// Translucent fills build a new w x h image on each call.
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = argb;
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
