package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import sound.mmapi.Sound;

/**
 * The voices of table 223 through the real Sound; MicroEmulator makes MIDI players even
 * without an audio device.
 */
public class SoundTest {
	private static SoundPlayer[] voices(Sound sound) throws Exception {
		Field field = Sound.class.getDeclaredField("players");
		field.setAccessible(true);
		return (SoundPlayer[]) field.get(sound);
	}

	/**
	 * One letter a voice: S its player started, P paused, - stopped.
	 */
	private static String states(Sound sound) throws Exception {
		StringBuffer text = new StringBuffer();
		SoundPlayer[] voices = voices(sound);
		for (int i = 0; i < voices.length; i++) {
			SoundPlayer voice = voices[i];
			boolean started = voice.player.getState() == Player.STARTED;
			text.append(voice.ready && voice.paused && !started ? 'P'
					: voice.ready == started && !voice.paused ? started ? 'S' : '-' : '?');
		}
		return text.toString();
	}

	/**
	 * The game's voices once they read want (then one more tick, so Sound counts them), or
	 * after 3 s.
	 */
	private static String states(MissionCanvas engine, String want) throws Exception {
		String now = null;
		for (int i = 0; i < 150 && !want.equals(now); i++) {
			Thread.sleep(20);
			synchronized (engine) {
				now = states((Sound) engine.sound);
			}
		}
		Thread.sleep(60);
		return now;
	}

	private static void update(Sound sound, int times) {
		for (int i = 0; i < times; i++) {
			sound.update();
		}
	}

	/**
	 * The main menu with sound on, shown as its "to menu" item shows it.
	 */
	private static MissionCanvas menu() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.setOptionValue(MenuCanvas.SOUND_OPTION, 0);
			engine.handleAction(39);
		}
		return engine;
	}

	/**
	 * From the main menu with its voice playing into the first mission's ride.
	 */
	private static MissionCanvas ride() throws Exception {
		assertEquals("-S-", states(menu(), "-S-"));
		return PauseTest.ride();
	}

	@Test
	public void aSwitchWaitsForTheFadeAPausedVoiceResumesAndAMutedPlayIsDropped() throws Exception {
		Sound sound = new Sound();
		sound.load(223);
		try {
			sound.play(0);
			sound.update();
			assertEquals("S--", states(sound));
			// Voice 0 fades out in 16 updates; the retry of voice 2 after 10 finds it still on,
			// so voice 2 starts on the retry after 20.
			sound.play(2);
			update(sound, 19);
			assertEquals("---", states(sound));
			sound.update();
			assertEquals("--S", states(sound));
			sound.pause();
			update(sound, 16);
			assertEquals("--P", states(sound));
			sound.play(2);
			assertEquals("--S", states(sound));
			sound.setMute(true);
			update(sound, 16);
			sound.play(1);
			update(sound, 20);
			assertEquals("---", states(sound));
		} finally {
			sound.release();
		}
		assertNull(voices(sound));
		// a tick after the release finds no voices to step
		sound.update();
	}

	@Test
	public void theMainMenuStartsItsVoiceWithSoundOn() throws Exception {
		// A demo runs behind the main menu: its open action plays mode 1.
		assertEquals("-S-", states(menu(), "-S-"));
	}

	@Test
	public void aRideSwitchesToItsVoice() throws Exception {
		assertEquals("--S", states(ride(), "--S"));
		menu();
	}

	@Test
	public void thePauseMenuPausesTheRideVoice() throws Exception {
		MissionCanvas engine = ride();
		states(engine, "--S");
		GameHarness.press(1 << 18);
		assertTrue(GameHarness.waitFor(engine, 11, 17, 2000));
		assertEquals("--P", states(engine, "--P"));
		menu();
	}

	@Test
	public void theSoundOptionStopsAllAndPlaysAgain() throws Exception {
		MissionCanvas engine = menu();
		assertEquals("-S-", states(engine, "-S-"));
		int toggle = Actions.make(17, MenuCanvas.SOUND_OPTION);
		synchronized (engine) {
			engine.handleAction(toggle);
		}
		assertEquals("---", states(engine, "---"));
		synchronized (engine) {
			engine.handleAction(toggle);
		}
		assertEquals("-S-", states(engine, "-S-"));
	}
}
