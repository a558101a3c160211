/*
 * Drives Racer directly against Track objects, either level 0 or ground built from the int triples
 * below, with no canvas involved. step reproduces one game tick: it checks bounds and respawns on
 * a fall, otherwise it feeds controls and trick input and then calls update. ride repeats step
 * with throttle held until the racer's state reaches 3 or 3000 ticks pass, counting ticks in the
 * air (state 2) to time the trick keys and the lean. The tests compare two rides that differ in
 * one input, the same inputs given twice, or a live ride and a playback of its recording.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rides through the real Racer and Track: on level 0 and on small grounds made here.
 */
public class RacerTest {
	// run-up, a kicker, a long slope down to land on, flat
	private static final int[] JUMP = {0, 240, 0, 40, 400, 0, 700, 400, 0, 740, 390, 0, 770, 372, 0, 790, 355, 0,
			1100, 440, 0, 1300, 460, 0, 3000, 460, 0};
	// flat with a pit from 800 to 1200
	private static final int[] PIT = {0, 240, 0, 40, 400, 0, 800, 400, 1, 1200, 400, 0, 3000, 400, 0};
	/**
	 * Each ground is read in triples whose first value rises along the ride (0, 40, then on to
	 * 3000); FLAT keeps only the run-up and one level stretch.
	 */
	private static final int[] FLAT = {0, 240, 0, 40, 400, 0, 3000, 400, 0};

	/**
	 * One tick as MissionCanvas runs it; true when the racer fell off and was put back.
	 */
	private static boolean step(Racer racer, Track track, int controls, int trickKey) {
		// The bounds check is skipped while respawning, so a fallen racer is reset and respawned
		// once, and that tick gets no update; the true result lets callers count falls.
		if (!racer.isRespawning() && racer.checkBounds(-1) < 0) {
			racer.reset();
			racer.respawn(track);
			return true;
		}
		racer.addControl(controls);
		racer.setTrickInput(trickKey);
		racer.update(track);
		return false;
	}

	/**
	 * Full throttle to the finish; trick keys (then the first slot) at each take-off when
	 * tricks is set, leaning back in the air when lean is set.
	 */
	private static Racer ride(Racer racer, Track track, boolean tricks, boolean lean) {
		int air = 0;
		// The 3000-tick cap stops a ride that never reaches state 3 from looping forever, and the
		// caller's state assertion then fails instead.
		for (int i = 0; i < 3000 && racer.getState() < 3; i++) {
			// air counts consecutive ticks in state 2 and drops back to 0 on any other state, so
			// each take-off restarts it.
			air = racer.getState() == 2 ? air + 1 : 0;
			// Only the first two air ticks of a jump get a key, 1024 then 256, so each take-off
			// sends one pair.
			int key = !tricks ? 0 : air == 1 ? 1024 : air == 2 ? 256 : 0;
			// Bit 2 goes out every tick; in the air, 16 is added on the first 20 of each 40 values
			// of i, e.g. i = 85 gives 5 and leans, i = 105 gives 25 and does not.
			step(racer, track, 2 | (lean && air > 0 && i % 40 < 20 ? 16 : 0), key);
		}
		return racer;
	}

	@Test
	public void rideReachesFinish() {
		Track track = new Track(0);
		// Level 0 is ridden with two values read from row 0 of table 199 (columns 1 and 2), where
		// the other tests pass numbers directly.
		Racer racer = ride(new Racer(track, Resources.cell(199, 0, 1), Resources.cell(199, 0, 2), 0, 0), track, false, false);
		assertEquals(3, racer.getState());
		assertTrue(racer.getTicks() > 100);
	}

	@Test
	public void trickJumpRaisesScore() {
		Track track = new Track(JUMP);
		// Both rides share ground and arguments, so the trick keys are the only difference behind
		// the score gap.
		Racer plain = ride(new Racer(track, 100, 2000, 1, 0), track, false, false);
		Racer trick = ride(new Racer(track, 100, 2000, 1, 0), track, true, false);
		assertEquals(1, trick.getTrickCounts()[0]);
		assertTrue(trick.getScore() > plain.getScore());
	}

	@Test
	public void crashRaisesEventAndRideGoesOn() {
		Track track = new Track(JUMP);
		Racer racer = new Racer(track, 100, 2000, 1, 0);
		boolean crashed = false;
		int air = 0;
		// The event is ORed in after every step, so a crash seen on any single tick counts, and
		// the ride must still reach the finish afterwards.
		for (int i = 0; i < 3000 && racer.getState() < 3; i++) {
			// nose down for the first ticks of the jump
			air = racer.getState() == 2 ? air + 1 : 0;
			step(racer, track, air > 0 && air < 12 ? 32 : 2, 0);
			crashed |= racer.hasEvent(16);
		}
		assertTrue(crashed);
		assertEquals(3, racer.getState());
	}

	@Test
	public void fallingOffRespawns() {
		Track track = new Track(PIT);
		Racer racer = new Racer(track, 100, 2000, 0, 0);
		int falls = 0;
		// The loop stops at the first fall so the checks see the racer right after its respawn.
		for (int i = 0; i < 400 && falls == 0; i++) {
			if (step(racer, track, 2, 0)) {
				falls++;
			}
		}
		assertEquals(1, falls);
		assertTrue(racer.isRespawning());
		assertTrue(racer.checkBounds(-1) >= 0);
		assertEquals(1, racer.getState());
		// With no controls for 30 ticks the respawn has to end by itself.
		for (int i = 0; i < 30; i++) {
			step(racer, track, 0, 0);
		}
		assertFalse(racer.isRespawning());
		assertTrue(racer.checkBounds(-1) >= 0);
	}

	@Test
	public void lapsNeedThatManyPasses() {
		Track track = new Track(FLAT);
		// The one-lap ride gives the tick count for the two-lap racer's first pass, e.g. 400 ticks
		// for one lap: after 400 it must still be in state 1, and its total must exceed 600.
		Racer one = ride(new Racer(track, 100, 600, 2, 0), track, false, false);
		Racer racer = new Racer(track, 100, 600, 2, 0);
		racer.setLapCount(2);
		for (int i = 0; i < one.getTicks(); i++) {
			step(racer, track, 2, 0);
		}
		assertEquals(1, racer.getState());
		ride(racer, track, false, false);
		assertEquals(3, racer.getState());
		assertTrue(racer.getTicks() > one.getTicks() * 3 / 2);
	}

	@Test
	public void sameInputsSameRide() {
		Track track = new Track(0);
		// Identical arguments and inputs on both rides; any difference in ticks, score or
		// recording would show the ride depending on something beyond its inputs.
		Racer first = ride(new Racer(track, 100, 5060, 3, 0), track, true, true);
		Racer second = ride(new Racer(track, 100, 5060, 3, 0), track, true, true);
		assertEquals(3, first.getState());
		assertEquals(first.getTicks(), second.getTicks());
		assertEquals(first.getScore(), second.getScore());
		assertArrayEquals(first.getRecording(), second.getRecording());
	}

	@Test
	public void recordingPlaysBack() {
		Track track = new Track(0);
		Racer live = ride(new Racer(track, 100, 5060, 2, 1), track, true, true);
		assertTrue(live.isRecordingReady());
		// ride gives the replay only throttle, so the tricks and leaning that reproduce the live
		// trick counts have to come from the recording.
		Racer replay = ride(new Racer(track, 5060, live.getRecording()), track, false, false);
		assertEquals(3, replay.getState());
		assertEquals(live.getTicks(), replay.getTicks());
		assertEquals(live.getScore(), replay.getScore());
		assertArrayEquals(live.getTrickCounts(), replay.getTrickCounts());
	}
}
