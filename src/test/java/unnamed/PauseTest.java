/*
 * Checks the pause menu of a live ride. The right soft key, the MIDlet's pauseApp and a hidden
 * canvas each stop the ride in state 11, and the menu's items resume the ride, open options, retry
 * or quit. A ride is reached from the main menu by actions. Every test ends at the main menu, so
 * the shared engine is ready for the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import core.Tinlet;
import core.canvas.midp20.CanvasMIDP20;

public class PauseTest {
	private static final int FIRE = 16;
	private static final int RIGHT_SOFT = 1 << 18;

	/**
	 * From the main menu into the first mission's ride, as its list, briefing and start items go.
	 */
	static MissionCanvas ride() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, 0));
			engine.handleAction(27);
			engine.handleAction(26);
		}
		// State 9 is the ride, on any screen; the 150 ms that follow let its screen take keys.
		assertTrue(GameHarness.waitFor(engine, 9, -1, 3000));
		Thread.sleep(150);
		return engine;
	}

	private static MissionCanvas paused() throws Exception {
		MissionCanvas engine = ride();
		GameHarness.press(RIGHT_SOFT);
		// State 11 on screen 17 is the pause menu.
		assertTrue(where(engine), GameHarness.waitFor(engine, 11, 17, 2000));
		return engine;
	}

	/**
	 * What a failed wait found: state/screen, the held keys, and whether the loop is paused or ended.
	 */
	private static String where(MissionCanvas engine) {
		return engine.state + "/" + engine.screenId + " held " + engine.keysHeld + (engine.paused ? " paused" : "")
				+ (engine.finished ? " finished" : "");
	}

	/**
	 * Selects an item of the pause menu: 0 resume, 1 goals, 2 options, 3 retry, 4 quit.
	 */
	private static void choose(MissionCanvas engine, int item) throws Exception {
		GameHarness.focus(engine, item);
		GameHarness.press(FIRE);
	}

	@Test
	public void theRightSoftKeyPausesTheRideAndResumeRidesOn() throws Exception {
		MissionCanvas engine = paused();
		// The racer's tick count must not move during 300 ms of pause.
		int ticks = engine.playerRacer.getTicks();
		Thread.sleep(300);
		assertEquals(ticks, engine.playerRacer.getTicks());
		choose(engine, 0);
		// Resume returns to the ride, state 9 on screen 25, and the ticks grow again.
		assertTrue(where(engine), GameHarness.waitFor(engine, 9, 25, 2000));
		Thread.sleep(300);
		assertTrue(engine.playerRacer.getTicks() > ticks);
		GameHarness.toMainMenu();
	}

	@Test
	public void optionsFromThePauseMenuComeBackToIt() throws Exception {
		MissionCanvas engine = paused();
		choose(engine, 2);
		// Options open in state 13 on screen 16, and the right soft key comes back to the pause
		// menu.
		assertTrue(GameHarness.waitFor(engine, 13, 16, 2000));
		GameHarness.press(RIGHT_SOFT);
		assertTrue(GameHarness.waitFor(engine, 11, 17, 2000));
		GameHarness.toMainMenu();
	}

	@Test
	public void retryCountsARestartAndStartsTheMissionAgain() throws Exception {
		MissionCanvas engine = paused();
		// Row 8, column 4 of the stats table counts restarts; retry adds one and shows mission
		// screen 13 with the racer at 0 ticks.
		int restarts = Resources.cell(193, 8, 4);
		choose(engine, 3);
		assertTrue(GameHarness.waitFor(engine, 8, 13, 2000));
		assertEquals(restarts + 1, Resources.cell(193, 8, 4));
		assertEquals(0, engine.playerRacer.getTicks());
		GameHarness.toMainMenu();
	}

	@Test
	public void quitLeavesTheRideForTheMainMenu() throws Exception {
		MissionCanvas engine = paused();
		choose(engine, 4);
		assertTrue(GameHarness.waitFor(engine, 8, 6, 2000));
	}

	@Test
	public void theMidletPauseAndAHiddenCanvasPauseTheRide() throws Exception {
		MissionCanvas engine = ride();
		// GameHarness.restart makes engines past the MIDlet: it holds the running one here
		Field held = Tinlet.class.getDeclaredField("engine");
		held.setAccessible(true);
		held.set(null, engine);
		MIDletAccess access = MIDletBridge.getMIDletAccess(engine.midlet);
		// pauseApp pauses the loop and moves to the pause menu; startApp clears paused but leaves
		// the menu up, so item 0 is needed to resume.
		access.pauseApp();
		assertTrue(engine.paused);
		assertEquals(11, engine.state);
		access.startApp();
		assertFalse(engine.paused);
		choose(engine, 0);
		assertTrue(GameHarness.waitFor(engine, 9, -1, 2000));
		((CanvasMIDP20) engine.canvas).hideNotify();
		assertTrue(engine.paused);
		assertEquals(11, engine.state);
		((CanvasMIDP20) engine.canvas).showNotify();
		assertFalse(engine.paused);
		GameHarness.toMainMenu();
	}

	@Test
	public void closingSavesAndTheNextStartLoadsIt() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		int restarts = Resources.cell(193, 8, 4);
		Resources.setCell(193, 8, 4, restarts + 5);
		// the MIDlet's own destroyApp: the phone's would also drop the MIDlet, so none could start again
		Method destroy = Tinlet.class.getDeclaredMethod("destroyApp", new Class[] {boolean.class});
		destroy.setAccessible(true);
		destroy.invoke(engine.midlet, new Object[] {Boolean.TRUE});
		assertTrue(engine.finished);
		// Zeroing the cell in memory means the value read after the new start can only come from
		// the saved store.
		Resources.setCell(193, 8, 4, 0);
		MIDletBridge.getMIDletAccess(engine.midlet).startApp();
		MissionCanvas next = (MissionCanvas) GameEngine.instance;
		assertFalse(next == engine);
		// The harness's key presses must go to the new engine.
		GameHarness.game = next;
		// State 5 on screen 4 is the first screen of a new start, as toMainMenu also waits for it.
		assertTrue(GameHarness.waitFor(next, 5, 4, 10000));
		assertEquals(restarts + 5, Resources.cell(193, 8, 4));
		// Restores the count the test found.
		Resources.setCell(193, 8, 4, restarts);
		GameHarness.toMainMenu();
	}
}
