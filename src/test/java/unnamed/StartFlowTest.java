/*
 * Walks the game's first start through its screens with key presses and timed waits, then restarts
 * it to check that a second start reads the stores, skips the first-run choice and keeps the pick
 * as option 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartFlowTest {
	@Test
	public void firstRunPassesTheChoiceAndTheTimedScreensToTheMainMenu() throws Exception {
		MissionCanvas engine = GameHarness.start();
		// A state above 4 means the first-run screens were passed already, so restart(true) brings
		// them back.
		if (engine.state > 4) {
			// an earlier test passed the first run
			engine = GameHarness.restart(true);
		}
		assertTrue(GameHarness.waitFor(engine, 4, 3, 10000));
		GameHarness.press(8192);
		GameHarness.press(16);
		assertTrue(GameHarness.waitFor(engine, 5, 4, 5000));
		assertEquals("the pick becomes option 3", 1, engine.getOption(3));
		GameHarness.press(1 << 17);
		assertTrue(GameHarness.waitFor(engine, 6, 1, 5000));
		Thread.sleep(800);
		GameHarness.press(4);
		assertTrue("a key skips the timed screen", GameHarness.waitFor(engine, 7, 2, 2000));
		assertTrue(GameHarness.waitFor(engine, 8, 6, 10000));
		assertEquals("Play", TextManager.get(123));
		assertFalse(engine.isDebug(0));
		assertFalse(engine.isDebug(1));

		// the next start reads the stores and leaves the first-run choice out
		MissionCanvas second = GameHarness.restart(false);
		// The first engine has to be finished once the second one has started.
		assertTrue(engine.finished);
		assertTrue(GameHarness.waitFor(second, 5, 4, 10000));
		assertEquals(1, second.getOption(3));
		GameHarness.press(16);
		assertTrue(GameHarness.waitFor(second, 6, 1, 5000));
	}
}
