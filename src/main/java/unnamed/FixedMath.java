package unnamed;

import java.util.Random;

/**
 * 10-bit fixed point helpers: 1024 stands for 1.0.
 */
public final class FixedMath {
	private static final Random random = new Random();

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * A whole number from from (inclusive) to to (exclusive); from itself when the range is empty.
	 */
	public static int random(int from, int to) {
		if (to <= from) {
			return from;
		}
		return from + (random.nextInt() >>> 1) % (to - from);
	}

	public static void setSeed(int seed) {
		random.setSeed(seed);
	}

	/**
	 * The whole square root, rounded down.
	 */
	public static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		}
		int root = (int) Math.sqrt(value);
		while (root * root > value) {
			root--;
		}
		while ((root + 1) * (root + 1) <= value) {
			root++;
		}
		return root;
	}

	// sin of a quarter turn in 64 steps, 1024 = 1.0
	private static final short[] SINES = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345,
			369, 392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759,
			775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993,
			999, 1004, 1009, 1013, 1016, 1019, 1021, 1023, 1024, 1024};

	/**
	 * The sine of an angle where 1024 is a full turn.
	 */
	public static int sin(int angle) {
		angle &= 1023;
		int quarter = angle & 255;
		if ((angle & 256) != 0) {
			quarter = 256 - quarter;
		}
		int index = quarter >> 2;
		int value = SINES[index];
		if (index < 64) {
			value += (SINES[index + 1] - value) * (quarter & 3) >> 2;
		}
		return angle >= 512 ? -value : value;
	}

	public static int cos(int angle) {
		return sin(angle + 256);
	}

	/**
	 * The angle of the vector (x, y), 1024 a full turn, from 0 to 1023.
	 */
	public static int atan2(int y, int x) {
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		boolean steep = ay > ax;
		if (steep) {
			long swap = ax;
			ax = ay;
			ay = swap;
		}
		// the first octant: the largest angle whose tangent is at most ay / ax
		int low = 0;
		int high = 128;
		while (low < high) {
			int middle = low + high + 1 >> 1;
			if (ay * cos(middle) >= ax * sin(middle)) {
				low = middle;
			} else {
				high = middle - 1;
			}
		}
		int angle = steep ? 256 - low : low;
		if (x < 0) {
			angle = 512 - angle;
		}
		if (y < 0) {
			angle = 1024 - angle;
		}
		return angle & 1023;
	}
}
