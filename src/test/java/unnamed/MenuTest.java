/*
 * Drives the shared game through its menus by key presses and actions, then checks the screens,
 * texts and stored values they leave behind. Each test reaches the main menu through
 * GameHarness.toMainMenu, so the one engine's state carries over from test to test. Several tests
 * put changed table cells, the link and the debug mask back. The tests that end the MIDlet start
 * the game again, so later tests find a live engine.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	private static final int DOWN = 4;
	private static final int FIRE = 16;
	private static final int BACK = 1 << 18;

	/**
	 * Opens the screen by action from the main menu, then waits 150 ms, since a new screen takes
	 * keys only from the frame after it shows.
	 */
	private static MissionCanvas open(int screen) throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(1, screen));
		}
		Thread.sleep(150);
		return engine;
	}

	private static void back(MissionCanvas engine) throws Exception {
		GameHarness.press(BACK);
		// State 8 on screen 6 is the main menu that toMainMenu waits for; the message shows where
		// the game stopped instead.
		assertTrue(engine.state + "/" + engine.screenId, GameHarness.waitFor(engine, 8, 6, 2000));
	}

	@Test
	public void eachMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// play, options, tricks, statistics, awards, help, about, reset, exit; more games is hidden
		int[] screens = {18, 16, 32, 10, 11, 30, 26, 9, 5};
		// The loop counts on the main menu keeping its focus after Back, so one Down per pass
		// reaches the next item.
		for (int i = 0; i < screens.length; i++) {
			GameHarness.press(FIRE);
			assertTrue("item " + i + " " + engine.state + "/" + engine.screenId, GameHarness.waitFor(engine, 8, screens[i], 2000));
			back(engine);
			GameHarness.press(DOWN);
		}
	}

	@Test
	public void aSelectLabelSelectsTheFocusedItemAndExitAsks() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// 1 << 17, the select label, acts on the focused item as Fire does; the first item opens
		// screen 18.
		GameHarness.press(1 << 17);
		assertTrue(GameHarness.waitFor(engine, 8, 18, 2000));
		// the groups screen keeps the focus an earlier visit left: the training item leads to 19
		GameHarness.focus(engine, 0);
		GameHarness.press(1 << 17);
		assertTrue(GameHarness.waitFor(engine, 8, 19, 2000));
		GameHarness.toMainMenu();
		// Back on the main menu opens screen 5, the exit question, and back() returns from it.
		GameHarness.press(BACK);
		assertTrue(GameHarness.waitFor(engine, 8, 5, 2000));
		back(engine);
	}

	@Test
	public void debugTextsShowWithTheirFlagsAndARelayoutFollowsTheirValues() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			// collect gathers the two parts with id 30 into the array from slot 0; both have zero
			// height while the debug mask is 0.
			CContainer[] texts = new CContainer[2];
			engine.getScreenRoot().collect(30, texts, 0);
			assertEquals(0, texts[0].getBounds().getHeight() + texts[1].getBounds().getHeight());
			// The mask is set by reflection; one step then lays the texts out with a height.
			ResultsTest.set(GameEngine.class, engine, "debugMask", 33);
			engine.step();
			assertTrue(texts[0].getBounds().getHeight() > 0 && texts[1].getBounds().getHeight() > 0);
			assertEquals(324, texts[0].getTextId());
			// Changing text 324 behind the part must make changed report true, so the layout
			// follows the value.
			TextManager.set(324, "");
			assertTrue(texts[0].changed(engine));
			// Mask back to 0, so later tests in this JVM lay out without debug texts.
			ResultsTest.set(GameEngine.class, engine, "debugMask", 0);
		}
	}

	@Test
	public void optionChangesSurviveARestart() throws Exception {
		MissionCanvas engine = open(16);
		// Option ids in list order: Fire changes the focused one and Down moves to the next.
		int[] options = {3, 1, 2, 4};
		int[] before = new int[options.length];
		for (int i = 0; i < options.length; i++) {
			before[i] = engine.getOption(options[i]);
			GameHarness.press(FIRE);
			assertTrue(before[i] != engine.getOption(options[i]));
			GameHarness.press(DOWN);
		}
		back(engine);
		// restart(false) keeps the stored options, so each still differs from its first value once
		// the new engine has loaded them.
		GameHarness.restart(false);
		engine = open(16);
		for (int i = 0; i < options.length; i++) {
			assertTrue(before[i] != engine.getOption(options[i]));
			// One more Fire brings each back to its first value, which leaves the stored options
			// as the test found them.
			GameHarness.press(FIRE);
			assertEquals(before[i], engine.getOption(options[i]));
			GameHarness.press(DOWN);
		}
		back(engine);
	}

	@Test
	public void statisticsShowTheirFormatsAndSkipHiddenRows() throws Exception {
		GameHarness.toMainMenu();
		// Column 4 of stats table 193 holds each statistic's value; rows 19, 22 and 24 show as
		// points, a time and a one-decimal value.
		Resources.setCell(193, 19, 4, 1234567);
		Resources.setCell(193, 22, 4, 65430);
		Resources.setCell(193, 24, 4, 2048);
		Resources.setCell(193, 24, 5, 0);
		MissionCanvas engine = open(10);
		assertEquals("1,234,567", TextManager.get(219));
		// 65430 ms: 6543 hundredths and 65 seconds, so 1 minute, 05 seconds and .43.
		assertEquals("1:05.43", TextManager.get(222));
		assertEquals("2.6", TextManager.get(224));
		assertEquals(27, engine.getScreenRoot().find(35).getChildCount());
		// A 1 in column 5 hides row 24: the list drops from 27 children to 26.
		Resources.setCell(193, 24, 5, 1);
		open(10);
		assertEquals(26, engine.getScreenRoot().find(35).getChildCount());
		back(engine);
		// Zeroed again for the tests that follow.
		Resources.setCell(193, 19, 4, 0);
		Resources.setCell(193, 22, 4, 0);
		Resources.setCell(193, 24, 4, 0);
	}

	@Test
	public void awardsShowTheirStateAndTheFocusedOnesDetails() throws Exception {
		GameHarness.toMainMenu();
		int condition = Resources.cell(214, 0, 4);
		// The stat behind award 0's condition is set to 3; the award's text reads value/goal, here
		// 3/1.
		Resources.setCell(193, Actions.statIndex(condition), 4, 3);
		// Column 5 of award 1 set to 12 makes its text read as text 154.
		Resources.setCell(214, 1, 5, 12);
		MissionCanvas engine = open(11);
		CContainer list = engine.getScreenRoot().find(35);
		assertEquals(24, list.getChildCount());
		assertEquals("3/1", TextManager.get(Resources.cell(214, 0, 2)));
		assertEquals(TextManager.get(154), TextManager.get(Resources.cell(214, 1, 2)));
		// Only the focused award holds the part with id 20, so that part moves with the focus.
		assertNotNull(list.item(0).find(20));
		GameHarness.press(DOWN);
		assertNull(list.item(0).find(20));
		assertNotNull(list.item(1).find(20));
		back(engine);
		// Restores award 1's column 5.
		Resources.setCell(214, 1, 5, 0);
	}

	@Test
	public void tricksListTheUnlockedOnesByGroup() throws Exception {
		MissionCanvas engine = open(32);
		int tricks = 0;
		int groups = 0;
		for (int trick = 0; trick < 12; trick++) {
			if (engine.isTrickUnlocked(trick)) {
				tricks++;
				// Tricks come four to a group, so trick / 4 picks the group bit; for example,
				// unlocked tricks 0, 1 and 5 set bits 0 and 1, giving 3 items plus 2 headers.
				groups |= 1 << trick / 4;
			}
		}
		int headers = Integer.bitCount(groups);
		assertEquals(tricks + headers, engine.getScreenRoot().find(35).getChildCount());
		assertEquals("Left", TextManager.get(304));
		back(engine);
	}

	@Test
	public void moreGamesShowsTheLinkScreenOnlyWithALink() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			// Without a link, action 58 leaves getScreen at 8; action 39 then returns to the main
			// menu before the link is set.
			engine.handleAction(58);
			assertEquals(8, engine.getScreen());
			engine.handleAction(39);
			MoreGames.url = "http://localhost/";
			engine.handleAction(58);
			assertEquals(7, engine.getScreen());
		}
		// Open: after the link request the game ends and the MIDlet is destroyed
		Thread.sleep(150);
		GameHarness.press(FIRE);
		// The link is cleared at once, so later tests see none.
		MoreGames.url = null;
		long end = System.currentTimeMillis() + 5000;
		// The MIDlet's context goes null once the MIDlet is destroyed; the loop waits up to 5 s
		// for that.
		while (MIDletBridge.getMIDletContext(engine.midlet) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(engine.finished);
		assertNull(MIDletBridge.getMIDletContext(engine.midlet));
		// A new start gives the later tests a running engine.
		GameHarness.startAgain();
	}

	@Test
	public void resetDeletesProgressAndRecords() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		Resources.setCell(193, 5, 4, 7);
		// Stores 1 and 2 each get a byte, so their deletion can be seen.
		Resources.writeStore(1, new byte[1]);
		Resources.writeStore(2, new byte[1]);
		open(9);
		// Fire on reset screen 9 confirms and returns to the main menu.
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 8, 6, 2000));
		assertNull(Resources.openStore(1));
		assertNull(Resources.openStore(2));
		assertEquals(0, Resources.cell(193, 5, 4));
	}

	@Test
	public void exitDestroysTheMidletAndEndsTheLoop() throws Exception {
		MissionCanvas engine = open(5);
		GameHarness.press(FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (!engine.finished && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(engine.finished);
		GameHarness.startAgain();
	}
}
