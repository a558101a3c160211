package unnamed;

/**
 * The calls the engine makes on the sound system.
 */
public interface SoundHost {
	void load(int soundId);

	void play(int index);

	void pause();

	void stop();

	void setMute(boolean mute);

	void update();

	void release();
}
