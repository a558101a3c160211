package unnamed;

/**
 * Actions and conditions are ints: the low 10 bits name them, the rest is their parameter.
 * A statistics condition packs the statistic in bits 10 to 15 and the value from bit 16.
 */
public final class Actions {
	public static int id(int action) {
		return action & 0x3ff;
	}

	public static int param(int action) {
		return action >> 10;
	}

	public static int make(int id, int param) {
		return id | param << 10;
	}

	public static int statIndex(int condition) {
		return condition >> 10 & 0x3f;
	}

	public static int statValue(int condition) {
		return condition >> 16;
	}
}
