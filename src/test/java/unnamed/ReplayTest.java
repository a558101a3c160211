/*
 * Runs the whole game through GameHarness and MissionCanvas to check recorded rides: watching the
 * last and best run from the results, watching a mission's demo, a record's ghost riding beside
 * the next try, ghosts kept in store 2 after the records, and demos behind the main menu. Calls to
 * handleAction, step and checkCondition are made while holding the engine's monitor, so they are
 * not interleaved with other code synchronized on it. The store test first rides mission 14 when
 * no ghost exists yet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Recorded rides through the running game: watching them, ghosts, their store, demos.
 */
public class ReplayTest {
	@Test
	public void watchingARideReachesTheSameTicksAndScore() throws Exception {
		Racer live = GameHarness.ride(11);
		MissionCanvas engine = GameHarness.game;
		assertEquals(3, live.getState());
		assertTrue(live.getScore() > 0);
		synchronized (engine) {
			engine.handleAction(19);
			assertTrue("last run", engine.checkCondition(13));
			assertTrue("best run", engine.checkCondition(14));
			assertFalse("no demo", engine.checkCondition(15));
			// Stepping by 2 tries only 29 and 31, one action for each run found watchable just
			// above; each must replay the live ride tick for tick and return to the results menu.
			for (int action = 29; action <= 31; action += 2) {
				engine.handleAction(action);
				assertEquals(10, engine.state);
				assertTrue(engine.checkCondition(9));
				Racer replay = GameHarness.run(engine, 10);
				assertEquals(live.getTicks(), replay.getTicks());
				assertEquals(live.getScore(), replay.getScore());
				assertArrayEquals(live.getTrickCounts(), replay.getTrickCounts());
				assertEquals("back to the results menu", 34, engine.screenId);
			}
		}
	}

	@Test
	public void watchingTheDemoOfAMission() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			// Choosing mission 10 from the main menu makes its demo watchable; action 30 starts
			// it, and the demo must ride to state 3.
			engine.handleAction(Actions.make(28, 10));
			assertTrue(engine.checkCondition(15));
			engine.handleAction(30);
			assertTrue(engine.checkCondition(10));
			assertEquals(3, GameHarness.run(engine, 10).getState());
		}
	}

	@Test
	public void aRecordGivesAGhostThatRidesTheNextTry() throws Exception {
		// reset clears the records, so mission 14 starts with no ghost and the ride that follows
		// sets a record.
		MissionCanvas engine = ResultsTest.reset();
		assertNull(engine.getGhost(14));
		GameHarness.ride(14);
		assertTrue(engine.checkCondition(29));
		byte[] ghost = engine.getGhost(14);
		assertNotNull(ghost);
		synchronized (engine) {
			// Choosing the mission again and starting with 26 puts the ghost in racer slot 1; the
			// player gets no input during the 100 steps.
			engine.handleAction(Actions.make(28, 14));
			engine.handleAction(26);
			assertNotNull(engine.racers[1]);
			assertSame(engine.ghostRacer, engine.racers[1]);
			for (int i = 0; i < 100; i++) {
				engine.step();
			}
			// Visibility follows option 2, but the position check below runs either way, so the
			// ghost rides even when hidden.
			assertEquals(engine.getOption(2) != 0, engine.ghostRacer.isVisible());
			assertTrue("the ghost rides ahead of a player who waits",
					engine.ghostRacer.getX(1024) > engine.playerRacer.getX(1024) + (200 << 10));
		}
		// Back to the main menu so the next test does not start inside a ride.
		GameHarness.toMainMenu();
	}

	@Test
	public void ghostsAreStoredAfterTheRecordsAndReadBackAtStart() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		if (engine.getGhost(14) == null) {
			GameHarness.ride(14);
		}
		byte[] ghost = engine.getGhost(14);
		// Store 2 holds a record count, 350 four-byte values that are skipped here, then a ghost
		// count and, for each ghost, a fixed int tag, the mission byte and a length-prefixed
		// block.
		DataInputStream in = Resources.openStore(2);
		assertEquals(50, in.readUnsignedShort());
		in.skipBytes(350 * 4);
		byte[] stored = null;
		for (int i = in.readUnsignedShort(); i > 0; i--) {
			assertEquals(1313822035, in.readInt());
			int mission = in.readUnsignedByte();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			// A later entry for the same mission replaces an earlier one, so the last stored ghost
			// is compared.
			if (mission == 14) {
				stored = data;
			}
		}
		assertArrayEquals(ghost, stored);
		// restart(false) reads the stores again, and the ghost it reads back must equal the one
		// stored.
		GameHarness.restart(false);
		assertArrayEquals(ghost, GameHarness.toMainMenu().getGhost(14));
	}

	@Test
	public void demosRideBehindTheMenusAndStartAgainWhenDone() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			assertFalse(engine.isMissionActive());
			assertNotNull(MissionCanvas.getDemoData(engine.demoMission));
			// Action 44 with group 2 picks a demo from that group, which column 2 of the demo
			// mission's row in table 211 confirms.
			engine.handleAction(Actions.make(44, 2));
			assertEquals("the chosen group's demo", 2, Resources.cell(211, engine.demoMission, 2));
			// the main menu again: a demo of any group
			engine.step();
			Racer demo = engine.playerRacer;
			// Steps until the engine swaps in a new player racer; the 3000 cap turns a demo that
			// never ends into a failed finish check instead of a hang.
			for (int i = 0; i < 3000 && engine.playerRacer == demo; i++) {
				engine.step();
			}
			assertEquals("the demo reached the finish", 3, demo.getState());
			assertNotSame(demo, engine.playerRacer);
		}
	}
}
