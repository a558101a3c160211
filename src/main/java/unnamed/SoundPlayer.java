package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import sound.mmapi.Sound;

/**
 * One voice of a sound table: its Player, volume and fade. Sound steps the fade in update and
 * pauses or stops the voice when the fade reaches 0. Without a player (no audio) the voice
 * never becomes ready.
 */
public final class SoundPlayer implements PlayerListener {
	private static final int FADE_STEP = 64;
	public Player player;
	/** True when adding this listener to the player failed. */
	public boolean noListener;
	/** The volume in percent. */
	public int gain;
	/** The voice's row in the sound table; -1 once released. */
	public int index = -1;
	public int fadeStep;
	/** 0 to 1024, multiplied into the volume. */
	public int fadeLevel;
	/** Playing or paused. */
	public boolean ready;
	/** Paused rather than stopped. */
	public boolean paused;

	public void init(Sound owner, int soundId, int index) {
		this.index = index;
		player = owner.createPlayer(index);
		if (player == null) {
			return;
		}
		try {
			player.addPlayerListener(this);
		} catch (Exception e) {
			noListener = true;
		}
	}

	/**
	 * Resumes a paused voice, or else loops the sound endlessly from its start, at full level.
	 */
	public void play() {
		if (player == null) {
			return;
		}
		if (!paused) {
			// Each step on its own: a started player refuses a new loop count.
			try {
				player.setLoopCount(-1);
			} catch (Exception e) {
			}
			try {
				player.setMediaTime(0);
			} catch (Exception e) {
			}
		}
		fadeLevel = 1024;
		fadeStep = 0;
		applyVolume();
		try {
			player.start();
		} catch (Exception e) {
			ready = false;
			paused = false;
			return;
		}
		ready = true;
		paused = false;
	}

	/**
	 * Stops at once; the next play starts from the beginning.
	 */
	public void stop() {
		ready = false;
		paused = false;
		fadeStep = 0;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops at once and rewinds the player now.
	 */
	public void reset() {
		stop();
		fadeLevel = 0;
		if (player != null) {
			try {
				player.setMediaTime(0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the player but keeps the voice ready and paused, so play resumes it.
	 */
	public void pauseVoice() {
		paused = true;
		fadeStep = 0;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public void setVolume(int percent) {
		gain = FixedMath.clamp(percent, 0, 100);
		applyVolume();
	}

	/**
	 * Sets the player's level to the volume times the fade level, when it has a VolumeControl.
	 */
	public void applyVolume() {
		if (player == null) {
			return;
		}
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(gain * fadeLevel >> 10);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The voice fades out, and Sound.update pauses or stops it at level 0.
	 */
	public void fadeOut() {
		fadeStep = -FADE_STEP;
	}

	/**
	 * Some players end a loop of -1 anyway: a voice still meant to play starts again.
	 */
	public void playerUpdate(Player source, String event, Object data) {
		if (!PlayerListener.END_OF_MEDIA.equals(event) || !ready || paused) {
			return;
		}
		try {
			if (source.getState() != Player.STARTED) {
				source.setMediaTime(0);
				source.start();
			}
		} catch (Exception e) {
		}
	}
}
