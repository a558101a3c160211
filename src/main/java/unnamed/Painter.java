package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing calls the game makes; a platform class binds it to the phone's Graphics.
 * Images and sprites are named by resource ids; colours are ARGB, and a colour with alpha
 * below 255 is blended where rectangles are filled.
 */
public abstract class Painter implements GraphicsTarget {
	private static final int DEPTH = 16;
	protected Graphics graphics;
	private int color = -1;
	private final int[] saved = new int[DEPTH * 7];
	private int depth;
	private int[] blend;

	public final void bind(Graphics g) {
		graphics = g;
		depth = 0;
	}

	public abstract void drawAnchored(int id, int x, int y, int anchor);

	public abstract void drawRegionImage(int id, int x, int y, int sourceX, int sourceY, int width,
			int height);

	protected abstract GraphicsTarget createSubGraphics(int id);

	public abstract void reset();

	/**
	 * Something to draw into the buffer id, or null when it can't take drawing.
	 */
	public final GraphicsTarget drawInto(int id) {
		return createSubGraphics(id);
	}

	public void begin() {
		save();
	}

	public void end() {
		restore();
	}

	public final void save() {
		int base = depth++ * 7;
		saved[base] = graphics.getTranslateX();
		saved[base + 1] = graphics.getTranslateY();
		saved[base + 2] = graphics.getClipX();
		saved[base + 3] = graphics.getClipY();
		saved[base + 4] = graphics.getClipWidth();
		saved[base + 5] = graphics.getClipHeight();
		saved[base + 6] = color;
	}

	public final void restore() {
		int base = --depth * 7;
		graphics.translate(saved[base] - graphics.getTranslateX(), saved[base + 1] - graphics.getTranslateY());
		graphics.setClip(saved[base + 2], saved[base + 3], saved[base + 4], saved[base + 5]);
		setColor(saved[base + 6]);
	}

	public final void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Narrows the clip; false when nothing is left to draw in.
	 */
	public final boolean clipRect(int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
		return graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0;
	}

	public final int setColor(int argb) {
		int previous = color;
		color = argb;
		graphics.setColor(argb & 0xffffff);
		return previous;
	}

	public void fillRect(int x, int y, int width, int height) {
		if (color >>> 24 == 255) {
			graphics.fillRect(x, y, width, height);
			return;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		if (blend == null || blend.length < width) {
			blend = new int[width];
		}
		for (int i = 0; i < width; i++) {
			blend[i] = color;
		}
		// the phone's drawRGB copies the pixels unblended, so a row image is drawn instead
		Image line = Image.createRGBImage(blend, width, 1, true);
		for (int row = 0; row < height; row++) {
			graphics.drawImage(line, x, y + row, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public final void drawImage(int id, int x, int y, int anchor) {
		drawAnchored(id, x, y, anchor);
	}

	public final void drawImageAt(int id, int x, int y) {
		drawAnchored(id, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a frame of a sprite; frames run left to right, then down the sheet.
	 */
	public final void drawSprite(int sprite, int x, int y, int frame, int anchor) {
		int width = Resources.frameWidth(sprite);
		int height = Resources.frameHeight(sprite);
		int sheet = Resources.frameImage(sprite);
		int columns = Math.max(1, Resources.imageWidth(sheet) / width);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		drawRegionImage(sheet, x, y, frame % columns * width, frame / columns * height, width, height);
	}

	public final void drawFrame(int sprite, int x, int y, int frame) {
		drawSprite(sprite, x, y, frame, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws an image reference: a plain image id, or a sprite frame from Resources.frameRef.
	 */
	public final void drawRef(int ref, int x, int y, int anchor) {
		if (ref >> 16 == 0) {
			drawImage(ref, x, y, anchor);
		} else {
			drawSprite(ref & 0xffff, x, y, (ref >> 16) - 1, anchor);
		}
	}

	/**
	 * Type 1 buffers are mutable images; other types are handled by the platform class.
	 */
	public int createBuffer(int id, int type, int width, int height) {
		Image image = Image.createImage(width, height);
		if (id == -1) {
			return Resources.addBuffer(image, type, width, height);
		}
		Resources.setBuffer(image, id, type, width, height);
		ImageBuffers.buffers[id - Resources.FIRST_BUFFER] = null;
		return id;
	}

	public final void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	public final void setFont(javax.microedition.lcdui.Font font) {
		graphics.setFont(font);
	}
}
