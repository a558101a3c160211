package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import sound.mmapi.Sound;

public class SoundTest {
	// A MIDI file with one empty track of 96 ticks.
	private static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };

	private static SoundPlayer[] voices(Sound sound) throws Exception {
		Field field = Sound.class.getDeclaredField("players");
		field.setAccessible(true);
		return (SoundPlayer[]) field.get(sound);
	}

	private static void update(Sound sound, int times) {
		for (int i = 0; i < times; i++) {
			sound.update();
		}
	}

	@Test
	public void wavVoicesOfTable223() throws Exception {
		Sound sound = new Sound();
		sound.load(223);
		SoundPlayer[] voices = voices(sound);
		assertEquals(3, voices.length);
		if (AudioSystem.getMixerInfo().length == 0) {
			// MicroEmulator's Manager throws for a wav without a Java Sound line.
			assertNull(voices[0].player);
		}
		sound.play(0);
		sound.update();
		assertEquals(voices[0].player != null, voices[0].ready);
		sound.play(2);
		sound.pause();
		update(sound, 20);
		sound.setMute(true);
		sound.stop();
		update(sound, 20);
		sound.release();
	}

	@Test
	public void midiVoicesSwitchPauseMuteAndStop() throws Exception {
		// MicroEmulator makes a MIDI player even without a sound device.
		int data = Resources.addBuffer(MIDI, Resources.DATA, MIDI.length, 1);
		int table = Resources.addBuffer(new int[] { data, 0, 0, 0, data, 0, 0, 0, data, 0, 0, 0 },
				Resources.TABLE, 4, 3);
		Sound sound = new Sound();
		try {
			sound.load(table);
			SoundPlayer[] voices = voices(sound);
			assertNotNull(voices[0].player);
			sound.play(0);
			sound.update();
			assertTrue(voices[0].ready);
			assertEquals(Player.STARTED, voices[0].player.getState());

			// Voice 0 fades out in 16 updates; the retry of voice 2 after 10 finds it still on,
			// so voice 2 starts on the retry after 20.
			sound.play(2);
			assertFalse(voices[2].ready);
			update(sound, 19);
			assertFalse(voices[0].ready);
			assertFalse(voices[2].ready);
			sound.update();
			assertTrue(voices[2].ready);
			assertEquals(1024, voices[2].fadeLevel);

			sound.pause();
			update(sound, 16);
			assertTrue(voices[2].ready);
			assertTrue(voices[2].paused);
			assertEquals(Player.PREFETCHED, voices[2].player.getState());
			sound.play(2);
			assertFalse(voices[2].paused);
			assertEquals(Player.STARTED, voices[2].player.getState());

			sound.setMute(true);
			update(sound, 16);
			assertFalse(voices[2].ready);
			sound.play(1);
			update(sound, 20);
			assertFalse(voices[1].ready);
			sound.setMute(false);

			sound.play(1);
			assertTrue(voices[1].ready);
			sound.stop();
			update(sound, 15);
			assertTrue(voices[1].ready);
			sound.update();
			assertFalse(voices[1].ready);
			assertEquals(Player.PREFETCHED, voices[1].player.getState());
		} finally {
			sound.release();
			Resources.setBuffer(null, table, 0, 0, 0);
			Resources.setBuffer(null, data, 0, 0, 0);
		}
	}
}
