package unnamed;

/**
 * A point in 10-bit fixed point (1024 = one pixel or one world unit).
 */
public final class Vec3 {
	public int x;
	public int y;
	public int z;

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
