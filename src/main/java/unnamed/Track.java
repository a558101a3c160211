package unnamed;

/**
 * The ground of a level: points joined by straight segments from left to right. Positions
 * are 10-bit fixed point pixels and y grows downwards. The data is rows of x, y and a flag in
 * whole pixels; a point with flag 1 has no ground between it and the next point (a pit).
 */
public final class Track {
	/** groundY where there is no ground. */
	public static final int NONE = Integer.MIN_VALUE;
	public final int count;
	public final int[] pointX;
	public final int[] pointY;
	public final boolean[] gaps;
	private final int[] angles;
	/** The lowest ground point: below it a racer has fallen off. */
	public final int lowest;
	private int lastSegment;

	/**
	 * The ground of a row of the levels table: column 0 names its ground table.
	 */
	public Track(int level) {
		this(Resources.tableData(Resources.cell(199, level, 0)));
	}

	public Track(int[] rows) {
		count = rows.length / 3;
		pointX = new int[count];
		pointY = new int[count];
		gaps = new boolean[count];
		angles = new int[count];
		int low = NONE;
		for (int i = 0; i < count; i++) {
			pointX[i] = rows[i * 3] << 10;
			pointY[i] = rows[i * 3 + 1] << 10;
			gaps[i] = rows[i * 3 + 2] == 1;
			if (pointY[i] > low) {
				low = pointY[i];
			}
		}
		for (int i = 0; i < count - 1; i++) {
			angles[i] = signed(FixedMath.atan2(pointY[i + 1] - pointY[i], pointX[i + 1] - pointX[i]));
		}
		lowest = low;
	}

	private static int signed(int angle) {
		return angle >= 512 ? angle - 1024 : angle;
	}

	public final int firstX() {
		return pointX[0];
	}

	public final int lastX() {
		return pointX[count - 1];
	}

	/**
	 * The segment under x, or -1 outside the ground.
	 */
	public final int segmentAt(int x) {
		if (x < pointX[0] || x >= pointX[count - 1]) {
			return -1;
		}
		int i = lastSegment;
		while (x < pointX[i]) {
			i--;
		}
		while (x >= pointX[i + 1]) {
			i++;
		}
		lastSegment = i;
		return i;
	}

	/**
	 * The ground height at x, or NONE over a pit or outside the ground.
	 */
	public final int groundY(int x) {
		int i = segmentAt(x);
		if (i < 0 || gaps[i]) {
			return NONE;
		}
		int x0 = pointX[i];
		int y0 = pointY[i];
		return y0 + (int) ((long) (pointY[i + 1] - y0) * (x - x0) / (pointX[i + 1] - x0));
	}

	/**
	 * The slope at x (1024 a full turn, from -256 to 256; positive goes down to the right).
	 */
	public final int angleAt(int x) {
		int i = segmentAt(x);
		return i < 0 ? 0 : angles[i];
	}
}
