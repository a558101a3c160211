package unnamed;

/**
 * Builds the one concrete game.
 */
public final class EngineFactory {
	public static GameEngine createEngine() {
		return new RideCanvas();
	}
}
