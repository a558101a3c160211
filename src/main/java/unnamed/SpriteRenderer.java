package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws into and out of int ARGB pixel arrays.
 */
public final class SpriteRenderer implements GraphicsTarget {
	private final int width;
	private final int height;
	private final int[] pixels;
	private int color = -1;

	public SpriteRenderer(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public final int setColor(int argb) {
		int previous = color;
		color = argb;
		return previous;
	}

	public final void fillRect(int x, int y, int w, int h) {
		int right = Math.min(width, x + w);
		int bottom = Math.min(height, y + h);
		for (int row = Math.max(0, y); row < bottom; row++) {
			for (int column = Math.max(0, x); column < right; column++) {
				pixels[row * width + column] = color;
			}
		}
	}

	/**
	 * Draws width x height pixels from (sourceX, sourceY) of an array of the given row stride at
	 * (x, y), blending by each pixel's alpha when alpha is set. The phone's drawRGB copies the
	 * pixels as they are, past the translation and clip, so they go through an image.
	 */
	public static void draw(Graphics g, int[] pixels, int x, int y, int sourceX, int sourceY,
			int width, int height, int stride, boolean alpha) {
		Image image = Image.createRGBImage(pixels, stride, pixels.length / stride, alpha);
		g.drawRegion(image, sourceX, sourceY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
