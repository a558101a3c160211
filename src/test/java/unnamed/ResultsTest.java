/*
 * Drives missions to their end through the running game and checks what the results bring: the
 * medal for each mission type, the shown result line, record texts, stars, unlocked missions,
 * tricks and bikes, statistics in table 193, awards in table 214, and what survives a restart.
 * finish skips the riding: it starts a live ride, writes ticks and score into the player's Racer
 * by reflection, sets trick counts from a bit mask, calls finish and waits for the results screen.
 * reset clears progress where a test needs a known start; the other tests build on whatever
 * progress earlier finishes left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A ride's end through the running game: medals, records, stars, rewards, the results
 * screens and the stores.
 */
public class ResultsTest {
	/**
	 * Starts a live ride of the mission and ends it at once with these ticks, score and tricks
	 * done; returns when the results show.
	 */
	static MissionCanvas finish(int mission, int ticks, int score, int tricks) throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, mission));
			if (engine.getScreen() == 29) {
				// a training's briefing
				engine.handleAction(27);
			}
			engine.handleAction(26);
			// The fields are written after the ride starts and before finish, so the evaluation
			// sees exactly these values rather than a ridden result.
			Racer racer = engine.playerRacer;
			set(Racer.class, racer, "ticks", ticks);
			set(Racer.class, racer, "score", score);
			for (int i = 0; i < 12; i++) {
				// Bit i of tricks becomes the count of trick i, e.g. tricks 5 sets slots 0 and 2
				// to 1 and the other ten to 0.
				racer.getTrickCounts()[i] = tricks >> i & 1;
			}
			racer.finish();
		}
		// The results show once the engine reaches state 8 with screen 15.
		assertTrue(GameHarness.waitFor(engine, 8, 15, 3000));
		// the result line shows the name of the medal won (table 168), and no other
		CContainer medals = engine.getScreenRoot().find(80);
		int shown = 0;
		for (int i = 0; i < 4; i++) {
			// Bit i is set when medal entry i has a nonzero width, so a single visible entry gives
			// 1 << medal, e.g. medal 2 yields 4.
			shown |= medals.childAt(i).getBounds().getWidth() > 0 ? 1 << i : 0;
		}
		assertEquals(1 << engine.medal, shown);
		assertEquals(Resources.cell(168, engine.medal, 0), medals.childAt(engine.medal).getTextId());
		// and fits the screen
		CContainer line = engine.getScreenRoot().find(76);
		assertTrue(line.childAt(line.getChildCount() - 1).getBounds().right <= engine.viewWidth);
		return engine;
	}

	/**
	 * getDeclaredField does not search superclasses, so the caller passes the class that declares
	 * the field, e.g. GameEngine for debugMask.
	 */
	static void set(Class type, Object target, String name, int value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(target, value);
	}

	/**
	 * Goals are read right to left from column 7 of table 211: medal 1 reads column 6, medal 2
	 * column 5, medal 3 column 4.
	 */
	private static int goal(int mission, int medal) {
		return Resources.cell(211, mission, 7 - medal);
	}

	/**
	 * Deletes progress and records by the reset item.
	 */
	static MissionCanvas reset() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(1, 9));
			engine.handleAction(50);
		}
		return engine;
	}

	@Test
	public void eachMissionTypeGetsItsMedalByItsRule() throws Exception {
		// 0 and 1: time, lower is better; mission 0 is a training
		assertEquals(2, finish(0, goal(0, 2), 0, 0).medal);
		// the widest result line: no medal and a record time
		reset();
		// One tick over a time goal drops a level: goal(5, 1) + 1 earns nothing, goal(5, 3) earns
		// 3, goal(5, 2) + 1 earns 1.
		assertEquals(0, finish(5, goal(5, 1) + 1, 0, 0).medal);
		assertTrue(TextManager.get(158).startsWith(TextManager.get(90)));
		assertEquals(3, finish(5, goal(5, 3), 0, 0).medal);
		assertEquals(1, finish(5, goal(5, 2) + 1, 0, 0).medal);
		assertEquals(2, finish(8, goal(8, 2), 0, 0).medal);
		// 2, 4 and 5: score, higher is better
		assertEquals(2, finish(6, 0, goal(6, 3) - 1, 0).medal);
		assertEquals(0, finish(6, 0, goal(6, 1) - 1, 0).medal);
		assertEquals(3, finish(9, 0, goal(9, 3), 0).medal);
		assertEquals(1, finish(12, 0, goal(12, 1), 0).medal);
		// 3: score and each medal's tricks
		int gold = Resources.cell(211, 7, 8);
		int bronze = Resources.cell(211, 7, 10);
		// With the gold score held fixed, the trick mask alone decides: the column 8 mask gives 3,
		// the column 10 mask gives 1, and none gives 0.
		assertEquals(3, finish(7, 0, goal(7, 3), gold).medal);
		assertEquals(1, finish(7, 0, goal(7, 3), bronze).medal);
		assertEquals(0, finish(7, 0, goal(7, 3), 0).medal);
	}

	@Test
	public void aScoreRideDrawsItsScoreBeforeAndAfterItChanges() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// An offscreen image of the canvas size gives paint a real Graphics; the test passes if
		// both paints run without throwing, the second after the score has changed.
		Graphics g = Image.createImage(engine.getCanvasWidth(), engine.getCanvasHeight()).getGraphics();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, 6));
			engine.handleAction(26);
			engine.paint(g);
			set(Racer.class, engine.playerRacer, "score", 100);
			engine.paint(g);
		}
	}

	@Test
	public void debugFlagsForceTheMedal() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		set(GameEngine.class, engine, "debugMask", 1 << 3);
		try {
			synchronized (engine) {
				engine.handleAction(Actions.make(28, 5));
				engine.handleAction(26);
			}
			assertTrue(GameHarness.waitFor(engine, 8, 15, 3000));
			assertEquals(2, engine.medal);
		} finally {
			set(GameEngine.class, engine, "debugMask", 0);
		}
	}

	@Test
	public void anAwardReachedInARideShowsItsPopup() throws Exception {
		MissionCanvas engine = reset();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, 5));
			engine.handleAction(26);
			// award 0: one mission ridden
			Resources.setCell(193, Actions.statIndex(Resources.cell(214, 0, 4)), 4, 1);
			for (int i = 0; i < 30; i++) {
				engine.step();
			}
			CContainer popup = engine.getScreenRoot().find(74);
			assertTrue(popup.getBounds().getHeight() > 0);
			assertEquals(Resources.cell(214, 0, 0), popup.getPart(0).getTextId());
		}
	}

	@Test
	public void winsGiveRecordStarsRewardsStatisticsAndAwards() throws Exception {
		MissionCanvas engine = reset();
		// After reset, a gold on mission 5 shows text 159, three new stars and two unlocked
		// missions.
		finish(5, goal(5, 3), 0, 0);
		CContainer root = engine.getScreenRoot();
		assertEquals(159, root.find(67).getTextId());
		assertEquals("gold from nothing", 3, root.find(63).getChildCount());
		assertEquals("missions 6 (1 star) and 7 (3 stars)", 2, root.find(65).getChildCount());
		assertTrue(TextManager.get(30).endsWith("-2 open") && TextManager.get(31).endsWith("-3 open"));
		assertTrue(TextManager.get(158).startsWith(TextManager.get(90)));
		assertTrue(engine.checkCondition(Actions.make(19, 7)));
		assertFalse(engine.checkCondition(Actions.make(19, 8)));
		assertTrue("award 0: a first mission", Resources.cell(214, 0, 5) != 0);
		finish(6, 0, goal(6, 3), 0);
		assertFalse(engine.isTrickUnlocked(3));
		assertTrue("5 stars open trick 2", engine.isTrickUnlocked(2));
		finish(7, 0, goal(7, 3), Resources.cell(211, 7, 8));
		assertTrue("9 stars open bike 1", engine.checkCondition(Actions.make(21, 1)));
		assertFalse(engine.checkCondition(Actions.make(21, 2)));
		assertTrue(engine.checkCondition(Actions.make(19, 10)));
		// Expected values pair with rows by index, e.g. statistic row 1 must read 9 after the
		// three golds.
		int[] expected = {3, 9, 6, 3, 3};
		int[] rows = {7, 1, 2, 18, 13};
		for (int i = 0; i < rows.length; i++) {
			assertEquals("statistic " + rows[i], expected[i], Resources.cell(193, rows[i], 4));
		}
	}

	@Test
	public void aLostMissionShowsTheFailureAndTheMissingTricks() throws Exception {
		// Full score with no tricks fails mission 7 (text 160), and one icon is listed for each
		// set bit of the column 10 mask, e.g. a mask of 6 would list two.
		MissionCanvas engine = finish(7, 0, goal(7, 3), 0);
		CContainer root = engine.getScreenRoot();
		assertEquals(160, root.find(67).getTextId());
		CContainer icons = root.find(71).childAt(0);
		assertEquals(Integer.bitCount(Resources.cell(211, 7, 10)), icons.getChildCount());
		synchronized (engine) {
			engine.handleAction(19);
			assertEquals(34, engine.screenId);
			engine.handleAction(38);
			assertEquals(13, engine.screenId);
			assertEquals(3, engine.missionType);
			engine.handleAction(39);
			assertEquals(6, engine.screenId);
		}
	}

	@Test
	public void aRideOutOfTimeIsEvaluated() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, 5));
			engine.handleAction(26);
			// The preset gold must be replaced by the evaluation that follows the run, leaving 0
			// and the failure text.
			engine.medal = 3;
			GameHarness.run(engine, 9);
			assertEquals(0, engine.medal);
			assertEquals(160, engine.getScreenRoot().find(67).getTextId());
		}
	}

	@Test
	public void progressAndRecordsSurviveARestart() throws Exception {
		finish(8, goal(8, 1), 0, 0);
		MissionCanvas engine = finish(9, 0, goal(9, 2), 0);
		// snapshot reads only through the game's own queries, so equal arrays after restart(false)
		// mean the stores bring back what the game shows.
		int[] before = snapshot(engine);
		GameHarness.restart(false);
		MissionCanvas next = GameHarness.toMainMenu();
		assertArrayEquals(before, snapshot(next));
		synchronized (next) {
			next.handleAction(Actions.make(28, 9));
			assertTrue("the record", next.checkCondition(17));
		}
	}

	/**
	 * What the stores hold, as the game shows it: statistics, awards, medals, unlocks.
	 */
	private static int[] snapshot(MissionCanvas engine) {
		// The size matches the loops below: 28 statistics, 24 awards, two flags for each of 50
		// missions, 12 tricks and 4 bikes, 168 values in all.
		int[] values = new int[28 + 24 + 50 * 2 + 12 + 4];
		int n = 0;
		for (int i = 0; i < 28; i++) {
			values[n++] = Resources.cell(193, i, 4);
		}
		for (int i = 0; i < 24; i++) {
			values[n++] = Resources.cell(214, i, 5);
		}
		for (int i = 0; i < 50; i++) {
			values[n++] = engine.checkCondition(Actions.make(28, i)) ? 1 : 0;
			values[n++] = engine.checkCondition(Actions.make(19, i)) ? 1 : 0;
		}
		for (int i = 0; i < 12; i++) {
			values[n++] = engine.isTrickUnlocked(i) ? 1 : 0;
		}
		for (int i = 0; i < 4; i++) {
			values[n++] = engine.checkCondition(Actions.make(21, i)) ? 1 : 0;
		}
		return values;
	}
}
