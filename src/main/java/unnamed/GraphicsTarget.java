package unnamed;

/**
 * Something to draw into a buffer: a Painter on a mutable image or a SpriteRenderer on pixels.
 */
public interface GraphicsTarget {
	int setColor(int argb);

	void fillRect(int x, int y, int width, int height);
}
