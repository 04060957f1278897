// Stand-in for the handset's Nokia UI API, with only what SpriteFont calls.
// Runs on MicroEmulator 2.0.4: its Graphics.drawRGB ignores translate, clip and alpha and throws off-image,
// so pixels are drawn as an RGB image, and createImage builds a mutable image with an alpha channel.
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	/** A mutable width x height image filled with argb; argb 0 is fully transparent. */
	public static Image createImage(int width, int height, int argb) {
		return new ArgbImage(width, height, argb);
	}

	private static final class Direct implements DirectGraphics {
		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
				int height, int manipulation, int format) {
			// The Nokia API defines other pixel formats too; this stub takes only 4444 and throws
			// on any other.
			if (format != 4444) {
				throw new IllegalArgumentException("format " + format);
			}
			if (width <= 0 || height <= 0) {
				return;
			}
			int rotate = manipulation & 0x1fff;
			boolean turned = rotate == 90 || rotate == 270;
			int outW = turned ? height : width;
			int[] out = new int[width * height];
			for (int sy = 0; sy < height; sy++) {
				for (int sx = 0; sx < width; sx++) {
					int p = pixels[offset + sy * scanlength + sx];
					int argb = 0;
					for (int s = 12; s >= 0; s -= 4) {
						argb = argb << 8 | (p >> s & 15) * 17;
					}
					if (!transparency) {
						argb |= 0xff000000;
					}
					int fx = (manipulation & 0x2000) != 0 ? width - 1 - sx : sx;
					int fy = (manipulation & 0x4000) != 0 ? height - 1 - sy : sy;
					int dx = fx;
					int dy = fy;
					if (rotate == 90) {
						dx = fy;
						dy = width - 1 - fx;
					} else if (rotate == 180) {
						dx = width - 1 - fx;
						dy = height - 1 - fy;
					} else if (rotate == 270) {
						dx = height - 1 - fy;
						dy = fx;
					}
					out[dy * outW + dx] = argb;
				}
			}
			g.drawImage(Image.createRGBImage(out, outW, turned ? width : height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** MicroEmulator's mutable images are opaque RGB; this one keeps an ARGB buffer instead. */
	private static final class ArgbImage extends J2SEMutableImage {
		private final BufferedImage argbImage;

		ArgbImage(int width, int height, int argb) {
			super(width, height);
			argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			int[] fill = new int[width * height];
			for (int i = 0; i < fill.length; i++) {
				fill[i] = argb;
			}
			argbImage.setRGB(0, 0, width, height, fill, 0, width);
		}

		public java.awt.Image getImage() {
			return argbImage;
		}

		public Graphics getGraphics() {
			Graphics2D g = argbImage.createGraphics();
			g.setClip(0, 0, getWidth(), getHeight());
			return new J2SEDisplayGraphics(g, this);
		}

		public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
			argbImage.getRGB(x, y, width, height, rgb, offset, scanlength);
		}
	}
}
