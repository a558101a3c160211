package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionSelectTest {
	private static final int FIRE = 16;

	private static void act(MissionCanvas engine, int action) throws Exception {
		synchronized (engine) {
			engine.handleAction(action);
		}
		Thread.sleep(150);
	}

	/**
	 * From a new player's progress, plus stars, to the list of the street group's missions.
	 */
	private static MissionCanvas toStreetMissions(int stars) throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		act(engine, 50);
		act(engine, Actions.make(28, 5));
		// a ride gives at most three stars
		for (int given = 0; given < stars; given += 3) {
			act(engine, Actions.make(56, Math.min(3, stars - given)));
		}
		act(engine, 39);
		// the street item of the groups screen
		openGroup(engine, 1, 20);
		GameHarness.focus(engine, 0);
		return engine;
	}

	/**
	 * The groups screen, then a group's item and the screen of its missions.
	 */
	private static void openGroup(MissionCanvas engine, int group, int screen) throws Exception {
		act(engine, Actions.make(1, 18));
		act(engine, Actions.make(44, group));
		act(engine, Actions.make(1, screen));
	}

	@Test
	public void aLockedMissionOpensWithTheStarsItsRewardNeeds() throws Exception {
		MissionCanvas engine = toStreetMissions(0);
		CContainer missions = engine.getScreenRoot().find(22);
		assertFalse(missions.childAt(1).isEnabled());
		GameHarness.focus(engine, 1);
		GameHarness.press(FIRE);
		assertEquals("refused", 20, engine.getScreen());
		engine = toStreetMissions(Resources.cell(212, Resources.cell(211, 6, 14), 3));
		assertTrue(engine.getScreenRoot().find(22).childAt(1).isEnabled());
		GameHarness.focus(engine, 1);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 8, 13, 2000));
	}

	@Test
	public void theMissionScreenShowsGoalsAndTheNextReward() throws Exception {
		MissionCanvas engine = toStreetMissions(0);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 8, 13, 2000));
		// bronze, silver and gold times of mission 5, the last digit rounded down
		assertEquals("0:59.10", TextManager.get(91));
		assertEquals("0:44.30", TextManager.get(92));
		assertEquals("0:36.90", TextManager.get(93));
		assertTrue(TextManager.get(29).endsWith("Street-2"));
		act(engine, Actions.make(28, 6));
		assertEquals("5000", TextManager.get(93));
	}

	@Test
	public void nextMissionMovesOnOnlyToAnOpenOne() throws Exception {
		MissionCanvas engine = toStreetMissions(0);
		act(engine, Actions.make(28, 5));
		assertFalse(engine.checkCondition(22));
		engine = toStreetMissions(1);
		act(engine, Actions.make(28, 5));
		assertTrue(engine.checkCondition(22));
		act(engine, 32);
		assertEquals(13, engine.getScreen());
		// mission 6 is a score mission
		assertEquals(TextManager.get(40), TextManager.get(28));
	}

	@Test
	public void nextMissionIntoAnotherGroupThenBackShowsTheGroups() throws Exception {
		MissionCanvas engine = toStreetMissions(Resources.cell(212, Resources.cell(211, 14, 14), 3));
		// the street group's last mission, then the park group's first
		act(engine, Actions.make(28, 13));
		act(engine, 32);
		assertEquals(Resources.cell(211, 14, 0), engine.missionType);
		GameHarness.press(1 << 18);
		assertTrue(GameHarness.waitFor(engine, 8, 18, 2000));
		assertFalse(engine.finished);
	}

	@Test
	public void theQuarryGroupListsItsMissionsWithTheirTypes() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// the quarry item of the groups screen: missions 23-31
		openGroup(engine, 3, 22);
		CContainer missions = engine.getScreenRoot().find(22);
		assertEquals(9, missions.getChildCount());
		for (int i = 0; i < 9; i++) {
			assertTrue(missions.childAt(i).getPart(1).getTextId() >= 0);
		}
	}

	@Test
	public void aTrainingMissionBriefsThenStartsTheRide() throws Exception {
		MissionCanvas engine = GameHarness.toMainMenu();
		// the training item of the groups screen, then its second mission
		act(engine, Actions.make(1, 18));
		act(engine, Actions.make(44, 0));
		act(engine, Actions.make(28, 1));
		assertEquals(29, engine.getScreen());
		assertEquals(TextManager.get(Resources.cell(211, 1, 15)), TextManager.get(337));
		assertEquals(Resources.cell(211, 1, 12), engine.getScreenRoot().find(15).getTextId());
		GameHarness.press(1 << 17);
		assertTrue(GameHarness.waitFor(engine, 8, 13, 2000));
		// back from there leads to the menus, not to the ride's screen under it
		GameHarness.press(1 << 18);
		assertTrue(GameHarness.waitFor(engine, 8, 18, 2000));
		act(engine, Actions.make(28, 1));
		GameHarness.press(1 << 17);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 9, 25, 2000));
	}

	@Test
	public void onlyAnUnlockedBikeIsChosen() throws Exception {
		// the reward of 9 stars opens bike 1
		MissionCanvas engine = toStreetMissions(9);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 8, 13, 2000));
		GameHarness.focus(engine, 1);
		GameHarness.press(FIRE);
		assertTrue(GameHarness.waitFor(engine, 8, 12, 2000));
		CContainer bikes = engine.getScreenRoot().find(59);
		assertTrue(bikes.childAt(1).isEnabled());
		assertFalse(bikes.childAt(2).isEnabled());
		GameHarness.focus(engine, 2);
		GameHarness.press(FIRE);
		assertEquals("bike 2 is locked: the preview stays on bike 1", 1, engine.getOption(0));
		assertTrue(GameHarness.waitFor(engine, 8, 29, 2000));
	}
}
