/*
 * A mutable pixel rectangle stored as four edges, with width, height and centre derived from them.
 * set, copy, setCenter and scale all rewrite the edges through set.
 */
package unnamed;

/**
 * A rectangle in screen pixels; right and bottom are exclusive.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public final void set(int x, int y, int width, int height) {
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
	}

	public final void copy(Rect other) {
		set(other.left, other.top, other.getWidth(), other.getHeight());
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	public final int getCenterX() {
		// The shift binds looser than the addition, so this is (left + right) >> 1 rounded down;
		// for example, left 3 and right 8 give 5.
		return left + right >> 1;
	}

	public final int getCenterY() {
		return top + bottom >> 1;
	}

	public final void setCenter(int x, int y) {
		set(x - (getWidth() >> 1), y - (getHeight() >> 1), getWidth(), getHeight());
	}

	/**
	 * Scales the size around the centre; 1024 keeps it.
	 */
	public final void scale(int scaleX, int scaleY) {
		// The centre is read before the resize because set at the origin loses it. For example, a
		// width of 100 with scaleX 512 becomes 100 * 512 >> 10 = 50.
		int x = getCenterX();
		int y = getCenterY();
		set(0, 0, getWidth() * scaleX >> 10, getHeight() * scaleY >> 10);
		setCenter(x, y);
	}

	public final void grow(int dLeft, int dTop, int dRight, int dBottom) {
		left -= dLeft;
		top -= dTop;
		right += dRight;
		bottom += dBottom;
	}

	public final boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}
}
