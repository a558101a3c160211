package unnamed;

/**
 * What is cached per run-time buffer, indexed by id - 225; replacing a buffer clears its entry.
 */
public final class ImageBuffers {
	public static final Object[] buffers = new Object[95];
}
