/*
 * Sends taps and holds through GameHarness.pointer, with 1 pressing and 3 releasing, at the
 * centres of bounds the screens lay out, to check menu selection, the soft-key label and the
 * on-screen ride buttons, which are read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TouchTest {
	private static void tap(int x, int y) throws Exception {
		GameHarness.pointer(1, x, y);
		GameHarness.pointer(3, x, y);
		// The pause gives the game time to handle the tap before the next check.
		Thread.sleep(150);
	}

	@Test
	public void aTapSelectsAMenuItemAndASoftKeyLabelActsAsItsKey() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// play, options, ...
		Rect options = engine.getScreenRoot().find(22).item(1).getBounds();
		tap(options.getCenterX(), options.getCenterY());
		assertTrue(engine.state + "/" + engine.screenId, GameHarness.waitFor(engine, 8, 16, 2000));
		Rect footer = engine.findFooter(engine.getScreenRoot()).getBounds();
		// right - 2 lands just inside the footer's right edge, where the label that leads back to
		// screen 6 sits.
		tap(footer.right - 2, footer.getCenterY());
		assertTrue(GameHarness.waitFor(engine, 8, 6, 2000));
	}

	@Test
	public void aRideIsDrivenPausedAndResumedByTheOnScreenButtons() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// The controls option is saved, set to 1 for the touch pad, and put back at the end so
		// later tests keep their setting.
		int controls = engine.getOption(1);
		synchronized (engine) {
			engine.setOptionValue(1, 1);
		}
		PauseTest.ride();
		Field field = MissionCanvas.class.getDeclaredField("buttons");
		field.setAccessible(true);
		Rect[] buttons = (Rect[]) field.get(engine);
		int x = engine.playerRacer.getX(1024);
		Thread.sleep(300);
		// After 300 ms with no key held, the bike's position must have grown.
		assertTrue("on the touch pad the bike rides on", engine.playerRacer.getX(1024) > x);
		synchronized (engine) {
			// boost (9) waits for a charge: its tap is ignored; action (8) is held until release
			GameHarness.pointer(1, buttons[9].getCenterX(), buttons[9].getCenterY());
			// 1040 is 1024 | 16, and both bits must stay clear after the boost tap.
			assertEquals(0, engine.keysPressed & 1040);
			GameHarness.pointer(3, buttons[9].getCenterX(), buttons[9].getCenterY());
			GameHarness.pointer(1, buttons[8].getCenterX(), buttons[8].getCenterY());
		}
		Thread.sleep(150);
		assertTrue(engine.isDownHeld());
		GameHarness.pointer(3, buttons[8].getCenterX(), buttons[8].getCenterY());
		Thread.sleep(150);
		assertFalse(engine.isDownHeld());
		tap(buttons[7].getCenterX(), buttons[7].getCenterY());
		assertTrue(GameHarness.waitFor(engine, 11, 17, 2000));
		Thread.sleep(150);
		Rect footer = engine.findFooter(engine.getScreenRoot()).getBounds();
		tap(footer.right - 2, footer.getCenterY());
		assertTrue(GameHarness.waitFor(engine, 9, -1, 2000));
		synchronized (engine) {
			engine.setOptionValue(1, controls);
		}
		GameHarness.toMainMenu();
	}
}
