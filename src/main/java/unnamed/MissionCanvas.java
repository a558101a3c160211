/*
 * Runs a mission-based racing game on top of the menu canvas. setState and update form a state
 * machine: startup screens lead to the main menu (state 8), and from there into live play (state
 * 9) or replays (state 10). handleAction turns menu actions into mission selection, starting,
 * pausing and result handling. For play and replay, update converts the player racer's time scale
 * into whole simulation ticks, feeds keys and touch buttons into the racer, and advances every
 * racer over the track; when the player finishes it evaluates medals, records and awards. Progress
 * and per-mission stats with ghost recordings live in two stores, written by saveProgress and
 * saveHighscores and read by loadGame. Subclasses supply updateScene and setInterpolation, which
 * update drives with a 10-bit phase.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class MissionCanvas extends MenuCanvas {
	/**
	 * Wall-clock start set on entering state 7; checkAwards stores the whole seconds elapsed since
	 * then into an award's achieved cell.
	 */
	private long missionStartTime;
	/**
	 * Seven ints per mission for 50 missions (350 in all, allocated by loadHighscores): offset 1
	 * holds the best medal, offset 3 the record, and incMissionStat bumps offsets 2, 4 and 5.
	 */
	private int[] missionStats;
	/**
	 * One recording per mission, replaced only when a run sets a new record; saveHighscores writes
	 * these into store 2.
	 */
	private byte[][] ghosts;
	/**
	 * Most recent recording per mission, filled by finishMission whether or not it beat the
	 * record; saveHighscores does not write these.
	 */
	private byte[][] lastRuns;
	/**
	 * Together with ghostReplayMode and demoMission this decides isMissionActive; startMission
	 * sets it for modes 1 and 2.
	 */
	private boolean replayMode;
	private boolean ghostReplayMode;
	/**
	 * 1 to 7 are startup steps, 8 is the menu, 9 live play with player input, 10 replay, 11
	 * paused, 12 a one-step transition that ends in 8, and 13 the screen-16 detour that action 34
	 * undoes.
	 */
	public int state;
	/**
	 * Set by action 40 to the current state; the timed startup states 1, 3, 6 and 7 treat a match
	 * as if their timer had run out.
	 */
	private int skipState;
	public int auxValue;
	public int auxCount;
	public Racer[] racers;
	public Racer playerRacer;
	public Racer ghostRacer;
	public Track track;
	public int trackIndex = -1;
	public int trackStart;
	public int trackEnd;
	/**
	 * Set when the result was already evaluated because the player left the track; it blocks a
	 * second evaluation in finishMission and hides the play controls in drawHud.
	 */
	private boolean resultDone;
	/**
	 * Guards finishMission so one run is finished only once; prepareMission clears it.
	 */
	private boolean finishHandled;
	/**
	 * Number of checkAwards calls to skip after an award is granted, 90 at a time.
	 */
	private int awardCooldown;
	/**
	 * Round-robin cursor over the 24 award rows; each checkAwards call tests one row and advances
	 * it.
	 */
	private int awardIndex;
	private boolean isTraining;
	/**
	 * Bitmask of tricks usable during a training mission, ORed from the mission's three goal-trick
	 * columns and honoured by isTrickUnlocked.
	 */
	private int trainingTricks;
	private int frameStep;
	/**
	 * Fractional simulation time in 10-bit fixed point (0 to 1023 after each frame); the whole
	 * part becomes pendingTicks.
	 */
	private int timeAccumulator;
	private int tickCount;
	public int offsetX;
	public int offsetY;
	private int pendingTicks;
	private int currentMission;
	/**
	 * Text id for the mission intro; action 49 opens screen 29 only when it is 0 or more.
	 */
	private int introText;
	public int medal;
	private boolean newRecord;
	private boolean hasRecord;
	private int earnedStars;
	/**
	 * Bit n set means trick n is available; loadProgress seeds bits 0, 1, 4 and 8 before ORing in
	 * the stored mask.
	 */
	private int unlockedTricks;
	/**
	 * Bit n set means bike n is available; bit 0 is always set by loadProgress.
	 */
	private int unlockedBikes;
	private int starCount;
	/**
	 * Rows built by addStars for the rewards a star gain unlocked; onScreenCreated moves them into
	 * results screen 15 and then drops the list.
	 */
	private Vector rewardRows;
	private boolean hasNextReward;
	private int selectedMission;
	private int selectedType;
	private int selectedGroup = -1;
	private int groupScreen;
	public int missionType;
	/**
	 * Mission running as an attract demo, or -1 when no demo runs; any value of 0 or more makes
	 * isMissionActive false.
	 */
	public int demoMission = -1;
	public boolean debugOverlay;
	private int chosenBike;
	private int previewBike;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	/**
	 * Twelve touch rectangles placed by layoutButtons: 0 to 2 along the bottom, 3 to 6 a pad
	 * around the centre, 7 pause, 8 and 9 in the lower corners, 10 and 11 side arrows.
	 */
	private Rect[] buttons;
	private boolean[] buttonEnabled;
	private boolean[] buttonPressed;
	/**
	 * Per-button touch behaviour read by onPointer: 1 presses and releases at once, 2 stays
	 * pressed until the touch ends, 3 reports a tap.
	 */
	private int[] buttonKind;
	private int[] buttonKeys;
	private boolean resumeMenu;
	public Rect viewRect;
	/**
	 * State to return to when action 34 closes screen 16, or -1 when nothing is pending.
	 */
	private int returnState = -1;
	/**
	 * Last music mode passed to setMusic; -1 lets action 34 choose one from the parent screen.
	 */
	private int musicMode = -1;
	private int storeCount = 4;
	/**
	 * Text slot per reward row on the results screen, indexed by row number in addStars.
	 */
	private int[] rewardTextIds = {30, 31, 32, 33};
	private static final int[] trickGroupTexts = {34, 35, 36};
	private static final int[] trickSlotTexts;
	private StringBuffer debugText = new StringBuffer();
	/**
	 * X and Y offsets of a 3 by 3 grid of glyph points, recomputed by drawDigits for each size;
	 * drawGlyph indexes them with point numbers 0 to 8.
	 */
	private int[] glyphX = new int[9];
	private int[] glyphY = new int[9];
	private int shake;
	private static int[] bikeImages;
	private int[] sortOrder = new int[3];
	private Vec3[] triangle = new Vec3[3];
	/**
	 * Digit sizes in 10-bit fixed point pixels: 6144 is 6 px and 4096 is 4 px until setScreenSize
	 * rescales them.
	 */
	private int bigDigitSize = 6144;
	private int smallDigitSize = 4096;
	private int shownScore = 0;
	private int shownCombo = 0;
	/**
	 * Progress of the score roll from 0 to 1024; it starts complete, so the first frame draws
	 * static digits.
	 */
	private int scrollPhase = 1024;
	/**
	 * Digit buffers hold up to nine chars: toDigits fills them right-aligned and drawHud moves the
	 * digits to the front.
	 */
	private char[] oldDigits = new char[9];
	private char[] newDigits = {'0', '0', '0', '0', '0', '0', '0', '0', '0'};
	private int oldDigitCount = 0;
	private int newDigitCount = 3;
	private char[] comboDigits = new char[9];
	private int comboDigitCount = 0;
	/**
	 * ARGB colours for combo messages, chosen by message level clamped to 0 to 3.
	 */
	private int[] comboColors = {-1, -16724746, -256, -39424};
	private byte[] glyphData;
	/**
	 * Top of the charge bars, set by layoutButtons so the bars are centred on the bottom row of
	 * buttons.
	 */
	private int barY;
	/**
	 * Stars still needed for the next reward, computed by selectMission and drawn as icons on the
	 * briefing screen.
	 */
	private int nextStars;

	static {
		trickSlotTexts = new int[]{304, 305, 306, 307};
		bikeImages = new int[]{132, 133, 134, 135};
	}

	protected abstract void updateScene();

	protected abstract void setInterpolation(int phase);

	/**
	 * Only sets table ids and allocates the holders; missionStats and ghosts stay null until
	 * loadHighscores runs.
	 */
	public MissionCanvas() {
		setMenuTable(228);
		imageTable = 197;
		screenTable = 221;
		fontTable = 170;
		startScreen = 0;
		racers = new Racer[2];
		lastRuns = new byte[50][];
		viewRect = new Rect();
	}

	/**
	 * Copies the canvas screen rect into viewRect and derives the centre values the HUD uses, then
	 * rebuilds touch buttons and digit sizes for the new size.
	 */
	public void setScreenSize(int width, int height) {
		super.setScreenSize(width, height);
		viewRect.copy(super.screenRect);
		screenWidth = viewRect.getWidth();
		screenHeight = viewRect.getHeight();
		centerX = viewRect.getCenterX();
		centerY = viewRect.getCenterY();
		Resources.load(12);
		layoutButtons();
		// digit sizes are 10-bit fixed point, scaled against a 240 pixel reference screen
		int scale = (Math.min(width, height) << 10) / 240;
		// For a 480 by 320 screen, scale is (320 << 10) / 240 = 1365, so the big digit becomes
		// 1365 * 6144 >> 10 = 8190 (about 8 px) and the small one 5460.
		bigDigitSize = scale * 6144 >> 10;
		smallDigitSize = scale * 4096 >> 10;
		// Keeps both sizes at no less than 4 px on screens smaller than the reference.
		bigDigitSize = Math.max(4096, bigDigitSize);
		smallDigitSize = Math.max(4096, smallDigitSize);
		updateLayoutScale();
	}

	/**
	 * Does nothing until resource 167 is loaded, so loadGame calls it again after requiring that
	 * resource. The arrays are created once and the same Rect objects are moved on every later
	 * call.
	 */
	private void layoutButtons() {
		if (Resources.isLoaded(167)) {
			if (buttons == null) {
				buttons = new Rect[12];
				buttonEnabled = new boolean[12];
				buttonPressed = new boolean[12];
				buttonKind = new int[12];
				buttonKeys = new int[12];
				for (int i = 0; i < 12; i++) {
					buttons[i] = new Rect();
				}
			}
			int buttonWidth = Resources.frameWidth(2);
			int buttonHeight = Resources.frameHeight(2);
			int barHeight = Resources.frameHeight(5);
			Rect view;
			// Aligns the bottom row so its lower edge sits at 988/1024 of the view height; on a
			// 320 px view that is 308 px below the top.
			int buttonY = (view = this.viewRect).top + (view.getHeight() * 988 >> 10) - buttonHeight;
			barY = buttonY + (buttonHeight - barHeight >> 1);
			int firstX = view.left + (view.getWidth() * 200 >> 10);
			int secondX;
			// The gap between the second and third buttons equals the gap between the first and
			// second: 1 + (gap - 3) + 2 adds back to the same gap.
			int thirdX = (secondX = view.getCenterX() - buttonWidth / 2 - 1) + buttonWidth + 1 + (secondX - firstX - buttonWidth - 3) + 2;
			buttons[0].set(firstX, buttonY, buttonWidth, buttonHeight);
			buttons[1].set(secondX, buttonY, buttonWidth, buttonHeight);
			buttons[2].set(thirdX, buttonY, buttonWidth, buttonHeight);
			buttonKeys[0] = 1040;
			buttonKeys[1] = 129;
			buttonKeys[2] = 8196;
			buttonKind[0] = 1;
			buttonKind[1] = 1;
			buttonKind[2] = 1;
			int padCenterX = view.getCenterX();
			int padCenterY = view.top + (view.getHeight() - buttonHeight) / 2;
			int padRadius = Math.min(view.getWidth(), view.getHeight()) / 4;
			int padRadiusY;
			// Vertical pad radius starts at the space above two button heights from the bottom and
			// is capped at the horizontal radius.
			if ((padRadiusY = view.bottom - buttonHeight * 2 - padCenterY) > padRadius) {
				padRadiusY = padRadius;
			}
			int padWidth = Resources.frameWidth(6);
			int padHeight = Resources.frameHeight(6);
			Rect leftPad;
			(leftPad = buttons[3]).set(0, 0, padWidth, padHeight);
			leftPad.setCenter(padCenterX - padRadius, padCenterY);
			Rect rightPad;
			(rightPad = buttons[4]).set(0, 0, padWidth, padHeight);
			rightPad.setCenter(padCenterX + padRadius, padCenterY);
			Rect upPad;
			(upPad = buttons[5]).set(0, 0, padWidth, padHeight);
			upPad.setCenter(padCenterX, padCenterY - padRadiusY);
			Rect downPad;
			(downPad = buttons[6]).set(0, 0, padWidth, padHeight);
			downPad.setCenter(padCenterX, padCenterY + padRadiusY);
			buttons[0].scale(1500, 1500);
			buttons[1].scale(1500, 1500);
			buttons[2].scale(1500, 1500);
			buttons[3].scale(1500, 1500);
			buttons[4].scale(1500, 1500);
			buttons[5].scale(1500, 1500);
			buttons[6].scale(1500, 1500);
			Rect actionButton;
			(actionButton = buttons[8]).set(0, 0, buttonWidth, buttonHeight);
			actionButton.scale(1500, 1500);
			// Action and boost buttons are centred on the bottom row at half of firstX from the
			// left edge and from the right edge.
			actionButton.setCenter(firstX >> 1, buttonY);
			Rect boostButton;
			(boostButton = buttons[9]).set(0, 0, buttonWidth, buttonHeight);
			boostButton.scale(1500, 1500);
			boostButton.setCenter(view.right - (firstX >> 1), buttonY);
			int arrowWidth = Resources.frameWidth(10);
			int arrowHeight = Resources.frameHeight(10);
			int arrowY = view.getCenterY() - buttonHeight / 4 * 3;
			int arrowLeftX = view.left + arrowWidth;
			int arrowRightX = view.right - arrowWidth * 2;
			Rect prevButton;
			(prevButton = buttons[10]).set(0, 0, arrowWidth, arrowHeight);
			// Widens each arrow's hit rect by one arrow width on both sides before scaling, so it
			// is easier to touch than the drawn sprite.
			prevButton.grow(arrowWidth, 0, arrowWidth, 0);
			prevButton.scale(1500, 1500);
			prevButton.setCenter(arrowLeftX, arrowY);
			Rect nextButton;
			(nextButton = buttons[11]).set(0, 0, arrowWidth, arrowHeight);
			nextButton.grow(arrowWidth, 0, arrowWidth, 0);
			nextButton.scale(1500, 1500);
			nextButton.setCenter(arrowRightX, arrowY);
			int pauseWidth = Resources.imageWidth(131);
			int pauseHeight = Resources.height(131);
			Rect pauseButton;
			(pauseButton = buttons[7]).set(0, 0, pauseWidth << 1, pauseHeight << 1);
			// Header height is a text line plus twice a margin cell; the pause button is centred
			// vertically in that band, in line with the boost button's right edge.
			int headerHeight = TextManager.lineHeight(0) + 2 * Resources.cell(171, 8, 16);
			pauseButton.scale(1500, 1500);
			pauseButton.setCenter(buttons[9].right - pauseWidth / 2, this.contentRect.top + (headerHeight >> 1));
			// Key codes are bitmasks ORed into the canvas key state by onPointer. The pad buttons
			// 3 to 6 reuse the codes of the arrows and of charge buttons 1 and 2, so the same key
			// handling serves both layouts.
			buttonKeys[10] = 520;
			buttonKeys[11] = 2050;
			buttonKeys[8] = 8196;
			buttonKeys[9] = 1040;
			buttonKeys[7] = 262144;
			buttonKind[10] = 2;
			buttonKind[11] = 2;
			buttonKind[8] = 2;
			buttonKind[9] = 1;
			buttonKind[7] = 3;
			buttonKeys[3] = 520;
			buttonKeys[5] = 129;
			buttonKeys[4] = 2050;
			buttonKeys[6] = 8196;
			buttonKind[3] = 1;
			buttonKind[5] = 1;
			buttonKind[4] = 1;
			buttonKind[6] = 1;
		}
	}

	protected final void resume() {
		super.resume();
	}

	/**
	 * Names the four record stores once from the first app parameter; a missing or "NULL" prefix
	 * yields an empty one, and stores 1 and 3 get the bare prefix.
	 */
	protected final void initStores() {
		if (Resources.getStoreNames() == null) {
			String[] names = new String[storeCount];
			String prefix = appParams[0];
			if ("NULL".equals(prefix) || prefix == null) {
				prefix = "";
			}
			names[0] = new StringBuffer().append(prefix).append("_opt").toString();
			names[1] = new StringBuffer().append(prefix).append("").toString();
			names[2] = new StringBuffer().append(prefix).append("_his").toString();
			names[3] = new StringBuffer().append(prefix).append("").toString();
			Resources.setStoreNames(names);
		}
	}

	/**
	 * Reads the more-games link before entering state 1, which moves straight on to the first
	 * splash screen.
	 */
	protected final void init() {
		super.init();
		MoreGames.url = MoreGames.readUrl(GameEngine.instance.midlet);
		setState(1);
	}

	/**
	 * On regaining focus after startup, music resumes in mode 1 when the current screen's parent
	 * is screen 6 and in mode 0 otherwise.
	 */
	public final void setActive(boolean active) {
		super.setActive(active);
		if (state > 7 && active) {
			if (parentScreens[screenId] == 6) {
				setMusic(1);
				return;
			}
			setMusic(0);
		}
	}

	/**
	 * Ignores a repeat of the current state, and ignores startup states while a screen with flag 4
	 * is shown. The loop lets state 12 end by switching to state 8 without recursion: continue
	 * goes round once more with newState 8.
	 */
	private void setState(int newState) {
		while (true) {
			if (newState <= 7 && screenId >= 0 && hasScreenFlag(screenId, 4)) {
				return;
			}
			if (newState == this.state) {
				return;
			}
			this.state = newState;
			Log.log(new StringBuffer().append("State ").append(newState).toString());
			switch (newState) {
				case 1:
					// State 1 only forwards to 2; the nested call records state 2, so the outer
					// loop returns at once.
					setState(2);
					return;
				case 2:
					showScreen(0, 1);
					startTimer(0, 2500);
					return;
				case 4:
					setValue(3, -1 - selectedIndex);
					showScreen(3, 1);
					return;
				case 5:
					showScreen(4, 1);
					return;
				case 6:
					showScreen(1, 1);
					startTimer(0, 2500);
					return;
				case 7:
					showScreen(2, 1);
					missionStartTime = System.currentTimeMillis();
					// The main menu appears after 6 seconds unless skipped; missionStartTime also
					// becomes the base for award seconds.
					startTimer(1, 6000);
					return;
				case 9:
					setInputMode(1);
					setMusic(2);
					return;
				case 10:
					setInputMode(2);
					setMusic(1);
					return;
				case 11:
					if (sound != null) {
						sound.pause();
					}
					return;
				case 12:
					// A live run ends by saving and pushing screen 34 as the parent of results
					// screen 15, unless 34 is already current. A replay or demo instead returns to
					// screen 34 or restarts the same mission on screen 13, depending on where it
					// was started.
					if (isMissionActive()) {
						saveProgress();
						saveHighscores();
						if (34 != screenId) {
							parentScreens[34] = (byte) screenId;
							super.pushScreen();
							screenId = 34;
							if (super.currentScreen != null) {
								super.currentScreen = null;
							}
						}
						openScreen(15);
					} else {
						saveProgress();
						if (resumeMenu) {
							openScreen(34);
						} else {
							selectMission(currentMission);
							startMission(0, currentMission);
							showScreen(13, -1);
						}
					}
					newState = 8;
					continue;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Actions keep their id in the low 10 bits and a parameter above them, as the item actions
	 * built here with id | param << 10 show; Actions.id and Actions.param split them.
	 */
	public final void handleAction(int action) {
		int param = Actions.param(action);
		switch (Actions.id(action)) {
			case 15:
				super.handleAction(action);
				if (state == 5) {
					setState(6);
					return;
				}
				break;
			case 16:
				super.handleAction(action);
				// Stores the chosen item; during state 4 this advances startup, otherwise the
				// choice is handled as action 19.
				setValue(3, getSelection());
				if (state == 4) {
					setState(5);
					return;
				}
				handleAction(19);
				return;
			case 26: {
				// Opens screen 25 first; if the previous screen was 13, play starts in state 9,
				// otherwise screen 13 is stacked on top.
				int screen = getScreen();
				openScreen(25);
				if (screen == 13) {
					setState(9);
					break;
				}
				openScreen(13);
				return;
			}
			case 27:
				openScreen(13);
				return;
			case 28:
				// Prepares the chosen mission as a live run; training missions show screen 29
				// instead of the briefing screen 13.
				selectMission(param);
				startMission(0, selectedMission);
				if (isTraining) {
					openScreen(29);
					return;
				}
				openScreen(13);
				return;
			case 29:
			case 30:
			case 31: {
				// Remembers whether the replay was launched from screen 34, so state 12 can return
				// there afterwards.
				resumeMenu = false;
				if (getScreen() == 34) {
					resumeMenu = true;
					closeScreen();
				}
				int mode = 0;
				// Actions 29, 31 and 30 map to modes 1, 2 and 3; startMission sets replayMode for
				// modes 1 and 2 and ghostReplayMode for mode 3.
				if (action == 29) {
					mode = 1;
				}
				if (action == 31) {
					mode = 2;
				}
				if (action == 30) {
					mode = 3;
				}
				startMission(mode, selectedMission);
				openScreen(25);
				setState(10);
				addStat(14, 1);
				return;
			}
			case 32: {
				// When the next mission belongs to another group, the menu row whose action is
				// (44, group) is searched in the menu template table and selected, or -1 is passed
				// if none matches, before the mission itself is chosen through action 28.
				int next = nextMission(currentMission);
				int group;
				if ((group = Resources.cell(211, next, 2)) != selectedGroup) {
					selectedGroup = group;
					int templateTable;
					int rows = Resources.height(templateTable = Resources.value(menuTable, 0));
					int target = Actions.make(44, group);
					int index = 0;
					int found;
					while (true) {
						if (index >= rows) {
							found = -1;
							break;
						}
						if (target == Resources.cell(templateTable, index, 3)) {
							found = index;
							break;
						}
						index++;
					}
					selectItem(found, 18);
				}
				handleAction(Actions.make(28, next));
				return;
			}
			case 33:
				openScreen(16);
				// Saves the current state so action 34 can restore it after screen 16 closes.
				returnState = state;
				setState(13);
				return;
			case 34: {
				int parent = getParentScreen();
				// Without a remembered mode, mode 2 is used when returning to screens 15 or 34 and
				// mode 1 otherwise.
				if (musicMode == -1) {
					if (parent != 15 && parent != 34) {
						musicMode = 1;
					} else {
						musicMode = 2;
					}
				}
				sound.play(musicMode);
				setMusic(musicMode);
				closeScreen();
				if (returnState != -1) {
					setState(returnState);
					returnState = -1;
					return;
				}
				break;
			}
			case 35:
				pauseAll();
				openScreen(17);
				selectItem(17, 25);
				setState(11);
				handleAction(23);
				return;
			case 36:
				// Once the result is known in a live run, pausing goes to the full pause path of
				// action 35.
				if (isMissionActive() && resultDone) {
					handleAction(35);
					return;
				}
				setState(11);
				openScreen(17);
				return;
			case 37: {
				// Resuming returns to play (9) for live runs and to replay (10) otherwise, with
				// vibration pattern 2 or 1 when option 4 is on.
				int nextState = isMissionActive() ? 9 : 10;
				super.handleAction(19);
				if (getOption(4) != 0) {
					if (nextState == 9) {
						vibrate(2);
					} else {
						vibrate(1);
					}
				}
				setState(nextState);
				return;
			}
			case 38:
				// Leaving pause screen 17 this way counts a restart in global stat 8 and mission
				// stat 4 and stops the sound.
				if (getScreen() == 17) {
					addStat(8, 1);
					incMissionStat(4, 1);
					if (sound != null) {
						sound.stop();
					}
				}
				closeScreen();
				selectMission(currentMission);
				startMission(0, currentMission);
				setState(8);
				openScreen(25);
				openScreen(13);
				return;
			case 39:
				setState(8);
				showScreen(6, -1);
				return;
			case 40:
				if (checkCondition(5)) {
					skipState = state;
					return;
				}
				break;
			case 41:
				openScreen(26);
				return;
			case 42:
				if (demoMission < 0) {
					startDemo();
				}
				setInputMode(2);
				setMusic(1);
				return;
			case 44:
				selectedGroup = param;
				groupScreen = getScreen();
				TextManager.set(44, TextManager.get(Resources.cell(125, selectedGroup, 0)));
				startDemo();
				setInputMode(2);
				setMusic(1);
				return;
			case 45:
				setState(8);
				showScreen(groupScreen, -1);
				startDemo();
				setInputMode(2);
				setMusic(1);
				return;
			case 46: {
				// Falls back to bike 0 when the saved choice is locked.
				int bike = getOption(0);
				if (!isBikeUnlocked(bike)) {
					bike = 0;
				}
				setValue(12, bike);
				return;
			}
			case 47: {
				// Fills the three stat rows of screen 12 with 1 to 5 bars by placing the previewed
				// bike between the lowest and highest value of the four bikes.
				previewBike = param;
				if (getScreen() == 12) {
					CContainer list = getScreenRoot().find(58);
					int[] columns = {4, 3, 5};
					for (int i = 0; i < 3; i++) {
						CContainer row = list.childAt(i);
						int column = columns[i];
						int max = Integer.MIN_VALUE;
						int min = Integer.MAX_VALUE;
						int current = 0;
						for (int bike = 0; bike < 4; bike++) {
							int value = Resources.cell(208, bike, column);
							if (column == 3) {
								// Column 3 is replaced by the square root of its product with
								// column 4, a geometric mean of the two.
								value = FixedMath.sqrt(value * Resources.cell(208, bike, 4));
							}
							if (value > max) {
								max = value;
							}
							if (value < min) {
								min = value;
							}
							if (bike == previewBike) {
								current = value;
							}
						}
						// Example: min 10, max 30 and current 20 give 1 + 4 * 10 / 20 = 3 filled
						// bars; the best bike always gets 5.
						int filled = 1 + 4 * (current - min) / (max - min);
						CContainer bars = row.find(61);
						int k;
						for (k = 0; k < filled; k++) {
							bars.childAt(k).setImage(Resources.frameRef(1, 0));
						}
						for (; k < 5; k++) {
							bars.childAt(k).setImage(Resources.frameRef(1, 1));
						}
					}
					handleAction(23);
				}
				return;
			}
			case 48:
				handleAction(Actions.make(49, param));
				return;
			case 49: {
				// Commits the previewed bike and prepares the run; without an intro text this goes
				// straight to action 26 to start.
				chosenBike = previewBike;
				setOptionValue(0, chosenBike);
				startMission(0, selectedMission);
				int shown;
				if (introText >= 0) {
					openScreen(29);
					shown = 1;
				} else {
					shown = 0;
				}
				if (shown == 0) {
					handleAction(Actions.make(26, selectedMission));
					return;
				}
				break;
			}
			case 50:
				// Deleting stores 1 and 2 and reloading puts progress and highscores back to their
				// defaults.
				Resources.deleteStore(1);
				Resources.deleteStore(2);
				setOptionValue(0, 0);
				loadProgress();
				loadHighscores();
				closeScreen();
				return;
			case 51:
				closeScreen();
				setState(12);
				return;
			case 52:
				closeScreen();
				return;
			case 53:
				return;
			case 54: {
				int award = Actions.param(action);
				CContainer item;
				// Builds the detail row only when the award item has none yet, so repeated focus
				// does not stack rows.
				if ((item = getScreenRoot().find(35).item(award)).find(20) == null) {
					// The description shows only when column 6 is 1 or the achieved cell is
					// non-zero; otherwise text 263 replaces it.
					int unlocked = (Resources.cell(214, award, 6) == 1 ? 1 : 0) | (Resources.cell(214, award, 5) != 0 ? 1 : 0);
					int text = Resources.cell(214, award, 1);
					if (unlocked == 0) {
						text = 263;
					}
					CContainer details;
					(details = new CContainer()).loadElement(171, 20);
					details.setLayout(0);
					details.setAlignment(20);
					CContainer icon;
					(icon = new CContainer()).loadElement(171, 26);
					icon.setAlignment(4);
					icon.setMinSize(TextManager.lineHeight(4), 1);
					icon.setAnchor(24);
					icon.setBackground(-7117306);
					icon.setHighlight(true);
					CContainer label;
					(label = new CContainer()).loadElement(171, 16);
					label.setAlignment(4);
					label.setAnchor(4);
					label.setBackground(-11911904);
					label.setHighlight(true);
					label.setText(text);
					details.add(icon);
					details.add(label);
					item.add(details);
					handleAction(23);
				}
				return;
			}
			case 55: {
				int award = Actions.param(action);
				CContainer item;
				CContainer details;
				if ((details = (item = getScreenRoot().find(35).item(award)).find(20)) != null) {
					// Removes the detail row added by action 54, if present.
					item.remove(details);
				}
				return;
			}
			case 56:
				if (!isTraining) {
					// Training missions never award stars.
					addStars(param);
					return;
				}
				break;
			case 57: {
				String[] params;
				(params = new String[6])[0] = TextManager.get(-1);
				params[1] = TextManager.get(-1);
				params[2] = TextManager.get(-1);
				params[3] = TextManager.get(-1);
				params[4] = TextManager.get(-1);
				params[5] = TextManager.get(-1);
				TextManager.get(-1).toLowerCase();
				Log.log("Started more games...");
				Log.log("String params:");
				for (int i = 0; i < 6; i++) {
					Log.log(new StringBuffer().append("\t").append(params[i]).toString());
				}
				return;
			}
			case 58:
				if (MoreGames.isAvailable()) {
					openScreen(7);
					return;
				}
				openScreen(8);
				return;
			case 59: {
				String url = MoreGames.url;
				if (CanvasListener.current().isDebug(9)) {
					url = "http://www.google.com";
				}
				launchUrl(url);
				return;
			}
			case 60:
				openScreen(30);
				return;
			default:
				super.handleAction(action);
				break;
		}
	}

	/**
	 * Keeps the mode so action 34 can restore the same music after screen 16.
	 */
	public final void setMusic(int mode) {
		this.musicMode = mode;
		super.setMusic(mode);
	}

	/**
	 * Asks the platform to open the link and stops the canvas; any exception leaves the game
	 * running.
	 */
	private void launchUrl(String url) {
		try {
			Platform.openUrl(midlet, url);
			stop();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Clamps the new total at zero and, for a gain, builds one results row per reward whose star
	 * requirement falls within the new total. Example: with 10 stars, a gain of 3 and rewards
	 * needing 11, 13 and 20, rows show 1 and 2 star icons and the loop stops at 20.
	 */
	private void addStars(int amount) {
		rewardRows = null;
		int newCount;
		if ((newCount = this.starCount + amount) < 0) {
			newCount = 0;
		}
		Log.log(new StringBuffer().append("Stars: ").append(this.starCount).append("->").append(newCount).toString());
		int reward;
		// Losses and zero gains skip the row building; rewardRows was already cleared above.
		if (newCount > this.starCount && (reward = findNextReward()) >= 0) {
			int row = 0;
			int required = starsRequired(reward);
			int counted = this.starCount;
			// Stops at the first reward still out of reach, or after reward index 48.
			for (; required <= newCount && reward < 49; required = starsRequired(reward)) {
				if (rewardRows == null) {
					rewardRows = new Vector();
				}
				int argType = -1;
				String argText = "";
				int mission;
				// When one reward unlocks several things, the later trick or bike assignment
				// overwrites argType and argText, so the row names the last of them.
				if ((mission = Resources.cell(212, reward, 0)) > 0) {
					Log.log(new StringBuffer().append("Gained access to mission ").append(mission).toString());
					int group = Resources.cell(211, mission, 2);
					int number = Resources.cell(211, mission, 3);
					// Mission 21 is always shown with number 6 in its group label.
					if (mission == 21) {
						number = 6;
					}
					argType = 5;
					argText = new StringBuffer().append(TextManager.get(Resources.cell(125, group, 0))).append("-").append(number).toString();
				}
				int bike;
				if ((bike = Resources.cell(212, reward, 1)) > 0) {
					unlockedBikes |= 1 << bike;
					Log.log(new StringBuffer().append("Gained access to Bike ").append(bike).toString());
					int name = Resources.cell(208, bike, 0);
					argType = 6;
					argText = TextManager.get(name);
				}
				int trick;
				if ((trick = Resources.cell(212, reward, 2)) > 0) {
					unlockedTricks |= 1 << trick;
					Log.log(new StringBuffer().append("Gained access to Trick ").append(trick).toString());
					int name = Resources.cell(192, trick, 0);
					argType = 7;
					argText = TextManager.get(name);
				}
				CContainer rowItem;
				(rowItem = new CContainer()).loadTemplate(171, 172, 10);
				rowItem.find(52).setText(rewardTextIds[row]);
				TextManager.setArg(argType, argText);
				TextManager.setRef(rewardTextIds[row], argType);
				// Star icons per row are the difference from the previous requirement, so the rows
				// together add up to the stars spent on the rewards.
				int gained = required - counted;
				counted += gained;
				CContainer stars = rowItem.find(73);
				for (int i = 0; i < gained; i++) {
					CContainer star;
					(star = new CContainer()).loadElement(171, 54);
					stars.add(star);
				}
				rewardRows.addElement(rowItem);
				row++;
				if (++reward >= 49) {
					break;
				}
			}
		}
		this.starCount = newCount;
		// How this cell changes (add, max or set) depends on stat 1's mode column, see addStat.
		addStat(1, this.starCount);
	}

	/**
	 * Returns the first reward row whose requirement exceeds starCount, or -1 when every
	 * requirement is met.
	 */
	private int findNextReward() {
		int found = -1;
		for (int i = 0; i < 49; i++) {
			if (starsRequired(i) > starCount) {
				found = i;
				break;
			}
		}
		return found;
	}

	private static int starsRequired(int reward) {
		return Resources.cell(212, reward, 3);
	}

	/**
	 * Fills screens after the framework builds them: the briefing gets star and trick goal icons,
	 * results screen 15 a success or failure panel, screen 12 its stat rows, screen 32 the trick
	 * list and screen 29 the intro text.
	 */
	protected final void onScreenCreated(CContainer screen, int id) {
		super.onScreenCreated(screen, id);
		if (id == 6) {
			screen.find(8).setMinSize(0, TextManager.lineHeight(0));
		} else if (screen.getId() == 8) {
			CContainer header = screen.find(6);
			CContainer stars = screen.findDeep(44);
			// Without a record the star row switches to mode 2; it then gets nextStars star icons
			// and a lock icon.
			if (!hasRecord) {
				stars.setMode(2);
			}
			for (int i = 0; i < nextStars; i++) {
				CContainer star;
				(star = new CContainer()).loadElement(171, 54);
				stars.add(star);
			}
			CContainer lock;
			(lock = new CContainer()).loadElement(171, 52);
			stars.add(lock);
			// Trick missions replace each goal's placeholder with icons for all of that goal's
			// required tricks.
			if (selectedType == 3) {
				CContainer goals = screen.findRelative(48, -1);
				for (int i = 0; i < 3; i++) {
					CContainer goal;
					CContainer placeholder = (goal = goals.childAt(i)).find(52);
					CContainer icons = createTrickIcons(i, -1);
					goal.replace(placeholder.getPosition(), icons);
				}
			}
			CContainer list;
			if ((list = screen.find(22)) != null) {
				// Lays the screen out once so header, goals and list have real bounds, then splits
				// the free space between them in half for spacer 57.
				screen.layout(contentRect, this);
				CContainer goals = screen.find(48);
				int space;
				if ((space = list.getBounds().top - header.getBounds().bottom - goals.getBounds().getHeight()) > 0) {
					screen.find(57).setMinSize(screenWidth, (space >> 1) - 2);
				}
			}
		} else if (id == 15) {
			CContainer title = screen.find(67);
			// Condition 23 means a medal was won: earned stars and pending reward rows are shown
			// and rewardRows is cleared, so the rows are added to one screen only.
			if (checkCondition(23)) {
				if (earnedStars > 0) {
					CContainer stars = screen.find(63);
					for (int i = 0; i < earnedStars; i++) {
						CContainer star;
						(star = new CContainer()).loadElement(171, 54);
						stars.add(star);
					}
					if (rewardRows != null) {
						CContainer rewards = screen.find(65);
						for (int i = 0; i < rewardRows.size(); i++) {
							rewards.add((CContainer) rewardRows.elementAt(i));
						}
						CContainer footer;
						if ((footer = screen.find(66)) != null) {
							CContainer more;
							(more = new CContainer()).loadElement(171, 44);
							footer.add(more);
						}
					}
					rewardRows = null;
				}
				title.setText(159);
				CContainer panel;
				(panel = screen.find(68)).setBackground(-1072947132);
				panel.setHighlight(true);
			} else {
				CContainer panel = screen.find(68);
				title.setText(160);
				panel.setBackground(-1057030144);
				CContainer hint;
				(hint = new CContainer()).loadElement(171, 70);
				hint.setText(91);
				CContainer content = panel.find(71);
				// On a failed trick mission the panel lists only the goal tricks not yet
				// performed, using the first goal's columns.
				if (missionType == 3) {
					CContainer icons;
					(icons = createTrickIcons(0, missingTricks(playerRacer))).setAlignment(3);
					content.add(icons);
					content.setLayout(2);
					content.setAlignment(3);
					content.setAnchor(0);
					hint.setAlignment(6);
					hint.setTextAlignment(6);
					hint.setAnchor(0);
					hint.setMargin(10, 0);
				}
				content.add(hint);
				panel.setHighlight(true);
			}
		} else if (id == 12) {
			CContainer list = screen.find(58);
			int[] titles = {334, 335, 336};
			for (int i = 0; i < 3; i++) {
				CContainer row;
				(row = new CContainer()).loadTemplate(171, 172, 6);
				list.add(row);
				row.setTitle(titles[i]);
			}
		} else if (id == 32) {
			int shownGroups = 0;
			int position = 0;
			// Trick n belongs to group n / 4; a group header is added before the first unlocked
			// trick at or past that group.
			for (int trick = 0; trick < 12; trick++) {
				if (isTrickUnlocked(trick)) {
					for (int group = 0; group < 3; group++) {
						if (trick >= group << 2 && (shownGroups & 1 << group) == 0) {
							CContainer header;
							(header = new CContainer()).loadElement(171, 36);
							header.setAlignment(3);
							header.setLayout(2);
							CContainer label;
							(label = new CContainer()).loadElement(171, 30);
							label.setText(trickGroupTexts[group]);
							label.setAlignment(3);
							label.setTextAlignment(3);
							header.add(label);
							position = addListItem(screen, header, position);
							shownGroups |= 1 << group;
						}
					}
					CContainer row;
					(row = new CContainer()).loadElement(171, 36);
					row.setLayout(2);
					row.setFocusable(false);
					CContainer icon;
					(icon = new CContainer()).loadElement(171, 26);
					row.add(icon);
					CContainer level;
					(level = new CContainer()).loadElement(171, 27);
					// The level image follows the group mask built so far: 1, 3 and 7 pick frames
					// 2, 3 and 4, and other masks leave it unset.
					if (shownGroups == 1) {
						level.setImage(Resources.frameRef(2, 2));
					}
					if (shownGroups == 3) {
						level.setImage(Resources.frameRef(3, 2));
					}
					if (shownGroups == 7) {
						level.setImage(Resources.frameRef(4, 2));
					}
					row.add(level);
					CContainer slot;
					(slot = new CContainer()).loadElement(171, 30);
					slot.setText(trickSlotTexts[trick & 3]);
					slot.setAlignment(10);
					row.add(slot);
					CContainer picture;
					(picture = new CContainer()).loadElement(171, 27);
					picture.setImage(Resources.frameRef(13, trick));
					row.add(picture);
					CContainer texts;
					(texts = new CContainer()).loadElement(171, 20);
					texts.setLayout(4);
					texts.setAlignment(20);
					CContainer name;
					(name = new CContainer()).loadElement(171, 30);
					name.setStyle(4);
					name.setText(Resources.cell(192, trick, 0));
					texts.add(name);
					CContainer description;
					(description = new CContainer()).loadElement(171, 30);
					description.setStyle(4);
					description.setText(Resources.cell(192, trick, 1));
					texts.add(description);
					row.add(texts);
					position = addListItem(screen, row, position);
				}
			}
		} else if (id == 29) {
			screen.find(6).setText(309);
			screen.find(15).setText(introText);
		}
		// On screens wider than 1540/1024 (about 1.5 to 1), up to ten elements 15 of screen 13 get
		// three quarters of the screen width as minimum width.
		if ((screenWidth << 10) / screenHeight > 1540 && screen.getId() == 13) {
			int width = screenWidth * 3 / 4;
			CContainer[] items = new CContainer[10];
			int count = screen.collect(15, items, 0);
			for (int i = 0; i < count; i++) {
				items[i].setMinSize(width, 0);
			}
		}
	}

	/**
	 * Builds list items for three tables: stats in table 193, awards in table 214, and medal icons
	 * and type labels for the mission list of table 211.
	 */
	protected final void onListCreated(CContainer list, int table) {
		if (table == 193) {
			int template = Resources.value(menuTable, 3);
			int templateRow = Resources.value(menuTable, 4);
			int rows = Resources.height(table);
			int position = 0;
			for (int row = 0; row < rows; row++) {
				int name = Resources.cell(table, row, 0);
				int value = Resources.cell(table, row, 4);
				int textId = Resources.cell(table, row, 3);
				int format = Resources.cell(table, row, 2);
				// Rows with bit 0 of column 5 set are hidden; the others format their value by
				// column 2 into their own text slot.
				if ((Resources.cell(table, row, 5) & 1) == 0) {
					switch (format) {
						case 6:
							TextManager.set(textId, TextManager.formatScaled(value * 1380 >> 10));
							break;
						case 7:
							TextManager.set(textId, TextManager.formatTime(value));
							break;
						case 8:
							TextManager.set(textId, TextManager.formatPoints(value));
							break;
						default:
							TextManager.set(textId, String.valueOf(value));
							break;
					}
					CContainer item;
					(item = new CContainer()).loadTemplate(template, templateRow, 34);
					CContainer label = item.childAt(0);
					CContainer valueLabel = item.childAt(1);
					label.setMargin(8, 0);
					valueLabel.setMargin(8, 0);
					label.setText(name);
					valueLabel.setText(textId);
					position = addListItem(list, item, position);
				}
			}
			return;
		}
		if (table == 214) {
			int template = Resources.value(menuTable, 3);
			int templateRow = Resources.value(menuTable, 4);
			int rows = Resources.height(table);
			int position = 0;
			for (int row = 0; row < rows; row++) {
				int name = Resources.cell(table, row, 0);
				int textId = Resources.cell(table, row, 2);
				int hasCondition = Resources.cell(table, row, 3);
				int achieved = Resources.cell(table, row, 5);
				CContainer item;
				(item = new CContainer()).loadTemplate(template, templateRow, 34);
				item.setFocusable(true);
				// 0x36 and 0x37 are actions 54 and 55, showing and hiding the award details, with
				// the row index in the high bits.
				item.setAction(0x36 | row << 10);
				item.setAltAction(0x37 | row << 10);
				CContainer label = item.childAt(0);
				CContainer valueLabel = item.childAt(1);
				// An award reads text 154 when achieved and 161 when it has no condition; for a
				// stat condition (id 16) it shows the current stat value against the target.
				if (achieved != 0) {
					TextManager.set(textId, TextManager.get(154));
				} else if (hasCondition == 0) {
					TextManager.set(textId, TextManager.get(161));
				} else {
					int condition = Resources.cell(table, row, 4);
					if ((condition & 0x3ff) == 16) {
						TextManager.set(textId, TextManager.format(Resources.cell(193, Actions.statIndex(condition), 4), Actions.statValue(condition)));
					}
				}
				label.setMargin(8, 0);
				valueLabel.setMargin(8, 0);
				label.setText(name);
				valueLabel.setText(textId);
				position = addListItem(list, item, position);
			}
			return;
		}
		if (table == 211) {
			CContainer missions;
			int count = (missions = list.find(22)).getChildCount();
			for (int i = 0; i < count; i++) {
				CContainer item;
				int itemAction = (item = missions.childAt(i)).getAction();
				// Only items whose action is 28 name a mission; its number sits above the low 10
				// bits.
				if ((itemAction & 0x3ff) == 28) {
					int mission = itemAction >> 10;
					int image = Resources.frameRef(0, 4);
					// Locked missions keep the lock frame; unlocked ones show the medal image from
					// table 168 for their best medal.
					if (isMissionUnlocked(mission)) {
						image = Resources.cell(168, getMedal(mission), 1);
					}
					CContainer icon;
					if ((icon = item.getPart(0)) != null) {
						item.findByKey(icon.getKey()).setLayout(2);
						icon.setImage(image);
					}
					CContainer label;
					if ((label = item.getPart(1)).getTextId() < 0) {
						label.setText(missionTypeText(mission));
					}
				}
			}
		}
	}

	/**
	 * Fine-tunes layout after the framework pass. Screen 32 indents and centres trick rows, screen
	 * 15 centres a line of result parts, and screens 13 and 14 give their buttons a common width.
	 */
	protected final void onScreenLayout(int id) {
		if (id == 32) {
			CContainer root;
			CContainer list;
			(list = (root = super.currentScreen).find(35)).resetLayout();
			list.setAlignment(3);
			int width = list.getBounds().getWidth();
			int free;
			// Example: content 240 px and list 200 px leave 40 px; the indent is 4, and the
			// remaining 36 are split into 18 px margins on the fourth child.
			int indent = (free = contentRect.getWidth() - width) / 10;
			int rest = free - indent;
			int count = list.getChildCount();
			for (int i = 0; i < count; i++) {
				CContainer row;
				(row = list.childAt(i)).setAnchor(4);
				if (row.getChildCount() > 3) {
					row.childAt(0).setMinSize(indent, 1);
					row.childAt(3).setMargin(rest >> 1, 0);
				}
			}
			root.layout(root.getBounds(), this);
			return;
		}
		if (id != 13 && id != 14) {
			if (id == 15) {
				CContainer root;
				(root = super.currentScreen).layout(root.getBounds(), this);
				CContainer box;
				if ((box = root.find(79)) != null) {
					box.setMinSize(viewWidth, box.getBounds().getHeight());
					CContainer line;
					if ((line = root.find(76)) != null) {
						CContainer firstPart;
						(firstPart = line.find(77)).layout(firstPart.getBounds(), this);
						int total = firstPart.getBounds().getWidth();
						CContainer secondPart;
						(secondPart = line.find(80)).layout(secondPart.getBounds(), this);
						total += secondPart.getBounds().getWidth();
						CContainer result;
						(result = root.find(78)).layout(result.getBounds(), this);
						total += TextManager.textWidth(158, result.getStyle());
						// Centres result parts 77 and 80 plus the width of text 158 by sizing
						// spacer 26 to half of the leftover view width.
						int offset = viewWidth - total >> 1;
						CContainer spacer;
						(spacer = line.find(26)).setMinSize(offset, spacer.getBounds().getHeight());
						spacer.layout(spacer.getBounds(), this);
					}
					root.layout(root.getBounds(), this);
				}
			}
			return;
		}
		CContainer root = super.currentScreen;
		CContainer[] items = new CContainer[3];
		int count = root.collect(50, items, 0);
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			int width;
			if ((width = items[i].getBounds().getWidth()) > maxWidth) {
				maxWidth = width;
			}
		}
		// Every element 50 gets the widest width plus 4 px, so the buttons line up with equal
		// widths.
		maxWidth += 4;
		for (int i = 0; i < count; i++) {
			items[i].setMinSize(maxWidth, 0);
		}
		handleAction(23);
	}

	/**
	 * Button elements 24, 28 and 29 use icon style 3 when disabled, 1 when enabled and 2 when
	 * focused, and gain an indent of screenWidth / 24 while focused. Rows 36 on screens 10, 11 and
	 * 32 get a highlight background except the ids 35 and 36 themselves.
	 */
	private void updateFocus(CContainer item, boolean focused) {
		switch (item.getElement()) {
			case 24:
			case 28:
			case 29: {
				CContainer icon = item.childAt(0);
				CContainer spacer = item.find(26);
				if (!item.isEnabled()) {
					icon.setStyle(3);
				} else {
					icon.setStyle(1);
				}
				if (focused) {
					if (icon.getStyle() == 1) {
						icon.setStyle(2);
					}
					item.setHighlight(true);
					spacer.setMinSize(screenWidth / 24, 0);
				} else {
					if (icon.getStyle() == 2) {
						icon.setStyle(1);
					}
					item.setHighlight(false);
					spacer.setMinSize(0, 0);
				}
				handleAction(23);
				return;
			}
			case 36: {
				if (screenId != 11 && screenId != 32 && screenId != 10) {
					break;
				}
				if (item.getId() != 36 && item.getId() != 35) {
					item.setBackground(-1334006);
					item.setHighlight(focused);
					item.setFocusable(true);
				}
				break;
			}
			default:
				break;
		}
	}

	protected final void onItemReset(CContainer item) {
		super.onItemReset(item);
		updateFocus(item, false);
	}

	protected final void onItemBlur(CContainer item) {
		super.onItemBlur(item);
		updateFocus(item, false);
	}

	protected final void onItemFocus(CContainer item) {
		super.onItemFocus(item);
		updateFocus(item, true);
	}

	/**
	 * Rebuilds dynamic texts: the version argument, the fixed values of texts 301 to 303 and,
	 * while paused, the current mission's texts.
	 */
	protected final void updateTexts() {
		super.updateTexts();
		TextManager.setArg(0, midlet.getAppProperty("MIDlet-Version"));
		TextManager.set(301, String.valueOf(7000));
		TextManager.set(302, String.valueOf(15000));
		TextManager.set(303, String.valueOf(25000));
		if (state == 11) {
			if (isMissionActive()) {
				TextManager.setRef(156, missionTypeText(currentMission));
			}
			selectMission(currentMission);
		}
		Racer.clearCache();
	}

	/**
	 * forcedMedal is -1 for a normal finish or 1 to 3 from the debug shortcuts. The result is
	 * skipped when an out-of-track fall has already evaluated it, and finishHandled is set even
	 * then.
	 */
	private void finishMission(int forcedMedal) {
		if (!finishHandled) {
			Racer racer;
			if ((racer = this.playerRacer).getState() != 3) {
				racer.finish();
			}
			if (!resultDone) {
				evaluateResult(forcedMedal, racer);
			}
			// A finished recording becomes the last run and, when this run set a record, also the
			// ghost.
			if (racer.isRecordingReady()) {
				racer.setRecordingReady(false);
				byte[] data = racer.getRecording();
				lastRuns[currentMission] = data;
				if (newRecord) {
					ghosts[currentMission] = data;
					Log.log("new ghost!");
				}
			}
		}
		finishHandled = true;
	}

	/**
	 * Chooses the medal from the mission's gold, silver and bronze thresholds (columns 4, 5, 6)
	 * and sets the result text 158. It then grants stars for any improvement over the stored medal
	 * and updates the global stats.
	 */
	private void evaluateResult(int forcedMedal, Racer racer) {
		int scored = 0;
		this.medal = 0;
		if (forcedMedal >= 0) {
			this.medal = forcedMedal;
		} else {
			int bronze = Resources.cell(211, currentMission, 6);
			int silver = Resources.cell(211, currentMission, 5);
			int gold = Resources.cell(211, currentMission, 4);
			switch (missionType) {
				case 0:
				case 1: {
					int ticks;
					// Timed missions reward fewer ticks: with gold 1800, silver 2100 and bronze
					// 2400, 2000 ticks give silver (2).
					this.medal = (ticks = racer.getTicks()) <= gold ? 3 : ticks <= silver ? 2 : ticks <= bronze ? 1 : 0;
					break;
				}
				case 2:
					scored = 1;
					this.medal = medalForScore(racer, bronze, silver, gold);
					break;
				case 3: {
					scored = 1;
					int bronzeTricks = Resources.cell(211, currentMission, 10);
					int silverTricks = Resources.cell(211, currentMission, 9);
					// Trick missions require the score and every goal trick of the level; gold
					// tricks are in column 8, silver in 9 and bronze in 10.
					this.medal = meetsGoal(racer, gold, Resources.cell(211, currentMission, 8)) ? 3 : meetsGoal(racer, silver, silverTricks) ? 2 : meetsGoal(racer, bronze, bronzeTricks) ? 1 : 0;
					break;
				}
				case 4:
					scored = 1;
					this.medal = medalForScore(racer, bronze, silver, gold);
					break;
				case 5:
					scored = 1;
					this.medal = medalForScore(racer, bronze, silver, gold);
					break;
				default:
					throw new IllegalArgumentException("Unknown mission type!");
			}
			newRecord = false;
			StringBuffer buffer = new StringBuffer();
			if (scored != 0) {
				int score = racer.getScore();
				checkRecord(score, 1, buffer);
				buffer.append(score);
			} else {
				int ticks = racer.getTicks();
				checkRecord(ticks, -1, buffer);
				buffer.append(formatTime(0, ticks));
			}
			TextManager.set(158, buffer.toString());
			Log.log("############################");
			Log.log(new StringBuffer().append("###   MISSION: ").append(currentMission).toString());
			Log.log(new StringBuffer().append("###   TIME: ").append(formatTime(0, racer.getTicks())).toString());
			Log.log(new StringBuffer().append("###   TICKS: ").append(racer.getTicks()).toString());
			Log.log(new StringBuffer().append("###   SCORE: ").append(racer.getScore()).toString());
			Log.log("############################");
		}
		// Stars equal the star-cell difference between the new and old medal in table 168; 0x38 is
		// action 56, which calls addStars with that count.
		int base = currentMission * 7;
		int oldMedal = missionStats[base + 1];
		int newMedal = this.medal;
		this.earnedStars = 0;
		if (newMedal > oldMedal) {
			if (!isTraining) {
				int oldStars = Resources.cell(168, oldMedal, 2);
				this.earnedStars = Resources.cell(168, newMedal, 2) - oldStars;
				handleAction(0x38 | earnedStars << 10);
			}
			missionStats[base + 1] = this.medal;
		}
		updateStats(this.medal);
	}

	/**
	 * Counts the run by type and by medal, then recomputes the completion stats and scans every
	 * award.
	 */
	private void updateStats(int medal) {
		switch (missionType) {
			case 0:
			case 1:
				addStat(10, 1);
				break;
			case 4:
				addStat(11, 1);
				break;
			case 5:
				addStat(12, 1);
				break;
			default:
				addStat(9, 1);
				break;
		}
		addStat(7, 1);
		if (medal == 0) {
			addStat(15, 1);
		} else if (medal == 1) {
			addStat(16, 1);
		} else if (medal == 2) {
			addStat(17, 1);
		} else if (medal == 3) {
			addStat(18, 1);
		}
		if (newRecord) {
			addStat(13, 1);
		}
		int medals = 0;
		int offset = 0;
		for (int i = 0; i < 50; i++) {
			medals += missionStats[offset + 1];
			offset += 7;
		}
		// Percentages use fixed maxima: 150 medals (3 per mission), 23 awards, 49 rewards, and 222
		// = 150 + 23 + 49 overall.
		addStat(2, medals * 100 / 150);
		// Each checkAwards call tests a row only while awardCooldown is zero, so once an award is
		// granted here the remaining calls only count the cooldown down. The second scan sees the
		// new percentages.
		for (int i = 0; i < 24; i++) {
			awardIndex = i;
			checkAwards();
		}
		int awards = 0;
		for (int i = 0; i < 24; i++) {
			if (Resources.cell(214, i, 5) != 0) {
				awards++;
			}
		}
		addStat(3, Math.min(100, awards * 100 / 23));
		int reached = findNextReward();
		int rewards = reached;
		if (reached < 0) {
			rewards = 49;
		}
		addStat(4, rewards * 100 / 49);
		addStat(0, (rewards + awards + medals) * 100 / 222);
		for (int i = 0; i < 24; i++) {
			awardIndex = i;
			checkAwards();
		}
		awardIndex = 0;
	}

	/**
	 * direction is 1 when higher values win and -1 when lower values win, and a stored 0 counts as
	 * no record. Example: record 2000 ticks and value 1900 give -2000 < -1900, so a new record is
	 * stored.
	 */
	private void checkRecord(int value, int direction, StringBuffer buffer) {
		int record;
		if ((record = getRecord(currentMission)) == 0 || record * direction < value * direction) {
			missionStats[3 + currentMission * 7] = value;
			newRecord = true;
		}
		if (newRecord) {
			buffer.append(TextManager.get(90));
			buffer.append(" ");
		}
	}

	private static int medalForScore(Racer racer, int bronze, int silver, int gold) {
		int score;
		if ((score = racer.getScore()) >= gold) {
			return 3;
		}
		if (score >= silver) {
			return 2;
		}
		if (score >= bronze) {
			return 1;
		}
		return 0;
	}

	/**
	 * Bit n is clear when trick n was performed; the high bits stay set, so ANDing with a goal
	 * mask leaves exactly the missing goal tricks.
	 */
	private static int missingTricks(Racer racer) {
		int done = 0;
		int[] counts = racer.getTrickCounts();
		for (int i = 0; i < 12; i++) {
			if (counts[i] > 0) {
				done |= 1 << i;
			}
		}
		return ~done;
	}

	private boolean meetsGoal(Racer racer, int score, int tricks) {
		if ((missingTricks(racer) & tricks) != 0) {
			return false;
		}
		if (racer.getScore() < score) {
			return false;
		}
		return true;
	}

	public final boolean isTrickUnlocked(int trick) {
		int mask = 1 << trick;
		// Debug flag 1 unlocks every trick.
		return ((unlockedTricks | trainingTricks) & mask) == mask || isDebug(1);
	}

	/**
	 * Drops the other trick keys so a single key press feeds one trick input per frame.
	 */
	private void clearKeys() {
		consumeKey(129);
		consumeKey(520);
		consumeKey(8196);
		consumeKey(2050);
		consumeKey(1040);
	}

	/**
	 * Drives the startup timers, background loading, the attract demo and the fixed-step
	 * simulation, then lets the base class update the menus.
	 */
	protected final void update() {
		switch (state) {
			case 1:
				if (skipState == state) {
					setState(2);
				}
				break;
			case 2:
				if (!checkCondition(5)) {
					handleAction(9);
					break;
				}
				setState(3);
				break;
			case 3: {
				// States 3, 6 and 7 advance when their timer ends or when action 40 has marked
				// them skipped.
				if (!timerDone(0) && skipState != state) {
					break;
				}
				loadGame();
				if (checkCondition(6)) {
					setState(4);
					break;
				}
				setValue(3, selectedIndex);
				setState(5);
				break;
			}
			case 6:
				if (!timerDone(0) && skipState != state) {
					break;
				}
				setState(7);
				break;
			case 7: {
				if (!timerDone(1) && skipState != state) {
					break;
				}
				showMainMenu();
				break;
			}
			default:
				break;
		}
		int screen;
		// Once the main menu has fully faded in, the gameplay resources are loaded.
		if ((screen = this.screenId) == 6) {
			if (fadeLevel >= 1024) {
				Resources.load(144);
				Resources.load(60);
				Resources.load(12);
			}
		}
		// Returning to the main screens ends a group demo by picking a new demo from all missions.
		if ((screen == 6 || screen == 18) && selectedGroup >= 0) {
			selectedGroup = -1;
			startDemo();
		}
		if (!isFullscreenMenu(super.currentScreen)) {
			// Outside play, replay and demo, the scene is only refreshed at full phase and no
			// ticks run.
			if (state != 9 && state != 10 && demoMission < 0) {
				setInterpolation(1024);
				updateScene();
			} else {
				Racer second;
				boolean visible;
				if ((second = racers[1]) != null && (visible = getOption(2) != 0) != second.isVisible()) {
					second.setVisible(visible);
				}
				boolean[] enabled;
				(enabled = this.buttonEnabled)[0] = chargeState(0) == 2;
				enabled[1] = chargeState(1) == 2;
				enabled[2] = chargeState(2) == 2;
				enabled[9] = (playerRacer.getFlags() & 1) != 0 && playerRacer.canBoost();
				enabled[8] = isMissionActive() && !playerRacer.isActionBlocked();
				enabled[10] = true;
				enabled[11] = true;
				boolean padMode = playerRacer.getControlMode() == 1;
				enabled[3] = padMode;
				enabled[5] = padMode;
				enabled[4] = padMode;
				enabled[6] = padMode;
				enabled[7] = true;
				if (state == 9) {
					Racer racer = playerRacer;
					int input = 0;
					if (racer.acceptsInput()) {
						// Keys are checked in a fixed order; the first match wins and sets input
						// 1024, 64 or 128. The side keys only count while a trick is being chosen.
						if (consumeKey(1040)) {
							input = 1024;
							clearKeys();
						} else if (consumeKey(129)) {
							input = 64;
							clearKeys();
						} else if (consumeKey(8196)) {
							input = 128;
							clearKeys();
						} else if (racer.isChoosingTrick()) {
							if (consumeKey(520)) {
								input = 256;
							} else if (consumeKey(2050)) {
								input = 512;
							}
						}
					}
					racer.setTrickInput(input);
				}
				// whole simulation ticks are taken from a 10-bit fixed point accumulator
				frameStep = playerRacer.getTimeScale();
				// Example: a time scale of 1536 gives one tick and keeps 512; the next frame
				// reaches 2048 and gives two ticks. A scale of 512 runs a tick every second frame.
				timeAccumulator += frameStep;
				if (timeAccumulator >= 1024) {
					pendingTicks = timeAccumulator >> 10;
					timeAccumulator &= 0x3ff;
					frameStep = FixedMath.clamp(frameStep, 1638, 1638);
				}
				setInterpolation(1024);
				// Runs pendingTicks simulation steps, each updating input, every racer, finish and
				// stats in the same order.
				while (--pendingTicks >= 0) {
					tickCount++;
					Racer racer = playerRacer;
					if (state == 9) {
						// Held directions reach the racer only on ticks where it did not just fall
						// off the track; the ghost is also checked for bounds.
						if (!checkOutOfTrack(racer)) {
							if (isUpHeld()) {
								racer.addControl(2);
							}
							if (isDownHeld()) {
								racer.addControl(4);
							}
							if (isLeftHeld()) {
								racer.addControl(16);
							}
							if (isRightHeld()) {
								racer.addControl(32);
							}
						}
						Racer ghost;
						if ((ghost = ghostRacer) != null) {
							checkOutOfTrack(ghost);
						}
					} else if (state == 10) {
						checkOutOfTrack(racer);
					} else if (demoMission >= 0) {
						Racer demo;
						// A demo restarts on a crash, a respawn or a fall past trackEnd, so it
						// never shows a recovery.
						if ((demo = playerRacer).isCrashed()) {
							startDemo();
						} else if (demo.isRespawning()) {
							startDemo();
						} else {
							if (demo.checkBounds(trackEnd) < 0) {
								startDemo();
							}
						}
					}
					int count = racers.length;
					for (int i = 0; i < count; i++) {
						Racer other;
						if ((other = racers[i]) != null) {
							other.update(track);
						}
					}
					Racer player = playerRacer;
					// The first tick on which the player reaches state 3 in a live run evaluates
					// the result.
					if (!finishHandled && player.getState() == 3 && isMissionActive()) {
						finishMission(-1);
					}
					if (state == 9) {
						// Event 16 starts a screen shake of 255 and counts in stats; event 8 adds
						// the flip, air score and combo totals.
						if (player.hasEvent(16)) {
							shake = 255;
							addStat(6, 1);
							incMissionStat(5, 1);
						}
						if (player.hasEvent(8)) {
							addStat(21, player.getFlips(true));
							addStat(19, player.getAirScore(true));
							addStat(20, player.getComboLength());
						}
						if (player.getState() == 2) {
							addStat(22, player.getAirTime());
						}
						if (player.hasLanding()) {
							player.clearLanding();
						}
						int trick;
						if ((trick = player.pollTrickIndex()) >= 0) {
							addStat(5, 1);
							// Trick indices 0 to 3, 4 to 7 and 8 and above count in stats 25, 26
							// and 27.
							if (trick < 4) {
								addStat(25, 1);
							} else if (trick < 8) {
								addStat(26, 1);
							} else {
								addStat(27, 1);
							}
						}
					}
					switch (state) {
						case 9:
						case 10:
							if (state == 9) {
								checkAwards();
							}
							// In replay only award row 19 is tested, because the cursor is reset
							// to it before each check.
							if (state == 10) {
								awardIndex = 19;
								checkAwards();
							}
							// Player states 3 and 4 end the run through state 12.
							if (player.getState() != 3 && player.getState() != 4) {
								break;
							}
							setState(12);
							break;
						default:
							break;
					}
					updateScene();
				}
				// Passes the leftover fraction (0 to 1023) so the subclass can draw between ticks.
				setInterpolation(timeAccumulator);
				if (isMissionActive()) {
					// Debug flags 4, 3 and 2 finish a live run with gold, silver or bronze.
					if (isDebug(4)) {
						finishMission(3);
					} else if (isDebug(3)) {
						finishMission(2);
					} else if (isDebug(2)) {
						finishMission(1);
					}
				}
			}
		}
		if (isDebug(0)) {
			int fps = super.fps;
			int frameTime = super.frameTime;
			debugText.setLength(0);
			debugText.append(fps);
			debugText.append('(');
			debugText.append(frameTime);
			debugText.append(')');
			TextManager.set(324, debugText.toString());
		}
		if (isDebug(5)) {
			TextManager.set(325, String.valueOf(Runtime.getRuntime().freeMemory()));
		}
		super.update();
	}

	/**
	 * In the menu, being on or coming from screen 5 uses the full pause action 35; any other menu
	 * screen except 16 takes the detour of action 33. Play and replay pause through action 36.
	 */
	public final synchronized void pauseGame() {
		if (state == 8) {
			if (screenId == 5) {
				handleAction(35);
				return;
			}
			if (previousScreen == 5) {
				handleAction(35);
				return;
			}
		}
		if (state != 9 && state != 10) {
			if (state == 8) {
				if (screenId != 16) {
					pauseAll();
					handleAction(33);
				}
			}
			return;
		}
		pauseAll();
		handleAction(36);
	}

	/**
	 * Reads the award table's raw ints with a stride of 7 per row; column 5 is the achieved cell
	 * and column 4 the condition for checkCondition. A granted award shows its name in popup
	 * element 74 if the current screen has one.
	 */
	private void checkAwards() {
		if (awardCooldown <= 0) {
			int[] awards = Resources.tableData(214);
			int offset = awardIndex * 7;
			if (awards[offset + 5] == 0 && checkCondition(awards[offset + 4])) {
				awardCooldown = 90;
				int seconds = (int) ((System.currentTimeMillis() - missionStartTime) / 1000L);
				Resources.setCell(214, awardIndex, 5, seconds);
				int name = Resources.cell(214, awardIndex, 0);
				CContainer popup;
				if ((popup = super.currentScreen.find(74)) != null) {
					popup.setTitle(name);
					popup.setLayout(4);
				}
			}
			awardIndex++;
			if (awardIndex >= 24) {
				awardIndex = 0;
			}
			return;
		}
		awardCooldown--;
	}

	public void shutdown() {
		saveSettings();
		saveProgress();
		saveHighscores();
		super.shutdown();
	}

	/**
	 * Picks the range of missions in the selected group that have demo data (column 11 not
	 * negative), or all 50 when no group is set or none qualifies.
	 */
	private void startDemo() {
		replayMode = false;
		ghostReplayMode = false;
		int first = Integer.MAX_VALUE;
		int last = Integer.MIN_VALUE;
		if (selectedGroup >= 0) {
			for (int i = 0; i < 50; i++) {
				int group = Resources.cell(211, i, 2);
				if (Resources.cell(211, i, 11) >= 0 && group == selectedGroup) {
					if (i < first) {
						first = i;
					}
					if (i > last) {
						last = i;
					}
				}
			}
		}
		if (first <= last) {
			startDemoRange(first, last);
			return;
		}
		startDemoRange(0, 49);
	}

	/**
	 * Starts at a random mission, scans forward to the end of the range and wraps to its start
	 * once; -1 means no mission in the range has demo data.
	 */
	private int pickDemoMission(int from, int to) {
		int found = -1;
		int mission = FixedMath.random(from, to + 1);
		int wrapped = 0;
		while (found < 0) {
			if (getDemoData(mission) != null) {
				found = mission;
				continue;
			}
			if (++mission <= to) {
				continue;
			}
			if (wrapped != 0) {
				break;
			}
			mission = from;
			wrapped++;
		}
		return found;
	}

	/**
	 * Falls back to all missions when the range has no demo, then prepares mode 3 with no bike or
	 * option.
	 */
	private void startDemoRange(int from, int to) {
		demoMission = pickDemoMission(from, to);
		if (demoMission < 0) {
			demoMission = pickDemoMission(0, 49);
		}
		prepareMission(demoMission, 3, -1, -1);
		applyMissionRules(demoMission);
	}

	/**
	 * Conditions keep their id in the low 10 bits and an argument above, as isGroupUnlocked's 0x13
	 * | i << 10 shows; unknown ids go to the base class.
	 */
	public final boolean checkCondition(int condition) {
		int value = condition >> 10;
		switch (condition & 0x3ff) {
			case 8:
				return state > 3;
			case 9:
				return replayMode;
			case 10:
				return ghostReplayMode;
			case 11:
				if (previousScreen == 3 && previousScreen == value) {
					return state != 11;
				}
				return previousScreen == value;
			case 12:
				return awardCooldown > 0;
			case 13:
				return lastRuns[currentMission] != null;
			case 14:
				return ghosts[currentMission] != null;
			case 15:
				return getDemoData(currentMission) != null;
			case 16:
				// Stat condition: true when the stat cell has reached the target packed into the
				// condition.
				return Resources.cell(193, Actions.statIndex(condition), 4) >= Actions.statValue(condition);
			case 17:
				return hasRecord;
			case 18:
				return isGroupUnlocked(value);
			case 19:
				return isMissionUnlocked(value);
			case 20: {
				int bikes = 0;
				for (int i = 0; i < 4; i++) {
					if (isBikeUnlocked(i)) {
						bikes++;
					}
				}
				// The bike choice is offered only outside training and when more than one bike is
				// open.
				return !isTraining && bikes > 1;
			}
			case 21:
				return isBikeUnlocked(value);
			case 22:
				return nextMission(currentMission) >= 0;
			case 23:
				return medal != 0;
			case 24:
				return medal == 0;
			case 25:
				return rewardRows != null;
			case 26:
				return hasNextReward;
			case 27:
				return medal == value;
			case 28:
				return getMedal(value) > 0;
			case 29:
				return newRecord;
			case 30:
				return MoreGames.isAvailable();
			default:
				return super.checkCondition(condition);
		}
	}

	public final byte[] getGhost(int mission) {
		return ghosts[mission];
	}

	public final byte[] getLastRun(int mission) {
		return lastRuns[mission];
	}

	public static byte[] getDemoData(int mission) {
		int data;
		if ((data = Resources.cell(211, mission, 11)) >= 0) {
			return Resources.rawData(data);
		}
		return null;
	}

	private int getMedal(int mission) {
		return missionStats[1 + mission * 7];
	}

	/**
	 * Returns the following mission, or -1 after mission 49 or when it is locked.
	 */
	private int nextMission(int mission) {
		if (++mission < 50 && isMissionUnlocked(mission)) {
			return mission;
		}
		return -1;
	}

	/**
	 * Column 14 names the reward that opens the mission; a negative value means it is always open.
	 * Otherwise the star requirement of that reward decides, unless debug flag 1 is set.
	 */
	private boolean isMissionUnlocked(int mission) {
		int reward;
		if ((reward = Resources.cell(211, mission, 14)) < 0) {
			return true;
		}
		int required = Resources.cell(212, reward, 3);
		boolean enough = starCount >= required;
		boolean debug = isDebug(1);
		if (!enough && !debug) {
			return false;
		}
		return true;
	}

	/**
	 * Mode 3 keeps the maximum, mode 4 overwrites, and other modes add. The sum is done in long
	 * and capped at Integer.MAX_VALUE, so a counter near the limit stays there instead of
	 * wrapping.
	 */
	private static void addStat(int stat, int amount) {
		int mode = Resources.cell(193, stat, 1);
		long value = Resources.cell(193, stat, 4);
		switch (mode) {
			case 3:
				if (amount > value) {
					value = amount;
				}
				break;
			case 4:
				value = amount;
				break;
			default:
				value += amount;
				break;
		}
		if (value > Integer.MAX_VALUE) {
			value = Integer.MAX_VALUE;
		}
		Resources.setCell(193, stat, 4, (int) value);
	}

	/**
	 * Sets the replay flags first, so isMissionActive already reflects the new mode. Only live
	 * runs change currentMission, count a start, and use the saved bike and option; training
	 * missions (group 0) force bike 0.
	 */
	private void startMission(int mode, int mission) {
		demoMission = -1;
		replayMode = mode == 2 || mode == 1;
		ghostReplayMode = mode == 3;
		if (isMissionActive()) {
			this.currentMission = mission;
			missionType = Resources.cell(211, mission, 0);
			TextManager.setRef(156, missionTypeText(this.currentMission));
			incMissionStat(2, 1);
		}
		if (!isMissionActive()) {
			prepareMission(mission, mode, -1, -1);
		} else {
			int bike = getOption(0);
			int option = getOption(1);
			if (Resources.cell(211, mission, 2) == 0) {
				bike = 0;
			}
			prepareMission(mission, mode, bike, option);
			playerRacer.setMission(this.currentMission);
		}
		applyMissionRules(mission);
	}

	/**
	 * Type 4 gets 2 laps and type 5 gets 4, while other types pass -1; mission 6 also adds flag
	 * 2048 to player and ghost.
	 */
	private void applyMissionRules(int mission) {
		int type = Resources.cell(211, mission, 0);
		int laps = -1;
		if (type == 4) {
			laps = 2;
		} else if (type == 5) {
			laps = 4;
		}
		playerRacer.setLapCount(laps);
		if (this.ghostRacer != null) {
			this.ghostRacer.setLapCount(laps);
		}
		if (mission == 6) {
			playerRacer.addFlag(2048);
			if (this.ghostRacer != null) {
				this.ghostRacer.addFlag(2048);
			}
		}
	}

	/**
	 * Clears per-run flags and loads the point table of the mission's level. trackStart and
	 * trackEnd come from the row in column 7, or are -1 when that column is negative.
	 */
	public void prepareMission(int mission, int mode, int bike, int option) {
		awardCooldown = 0;
		trainingTricks = 0;
		resultDone = false;
		finishHandled = false;
		ghostReplayMode = mode == 3;
		if (isMissionActive()) {
			isTraining = Resources.cell(211, mission, 2) == 0;
			// Training runs may use every trick named in the three goal masks, and texts 142 and
			// 143 point at its hint texts.
			if (isTraining) {
				trainingTricks |= Resources.cell(211, mission, 10);
				trainingTricks |= Resources.cell(211, mission, 9);
				trainingTricks |= Resources.cell(211, mission, 8);
				TextManager.setRef(142, Resources.cell(211, mission, 12));
				TextManager.setRef(143, Resources.cell(211, mission, 13));
			}
		}
		int level = Resources.cell(211, mission, 1);
		int start = Resources.cell(211, mission, 7);
		int points;
		Resources.loadData(points = Resources.cell(199, level, 7));
		if (start >= 0) {
			trackStart = Resources.cell(points, start, 0);
			trackEnd = Resources.cell(points, start, 1);
			return;
		}
		trackStart = -1;
		trackEnd = -1;
	}

	/**
	 * A group is open when any of its missions passes condition 19 (0x13), the mission unlock
	 * check.
	 */
	private boolean isGroupUnlocked(int group) {
		for (int i = 0; i < 50; i++) {
			if (group == Resources.cell(211, i, 2)) {
				if (checkCondition(0x13 | i << 10)) {
					return true;
				}
			}
		}
		return false;
	}

	private void incMissionStat(int stat, int amount) {
		int index = currentMission * 7 + stat;
		missionStats[index]++;
	}

	/**
	 * Fills the briefing texts for a mission: type, goal values 91 to 93, record, and what the
	 * next reward unlocks. The arg types 2, 3 and 4 mirror the 5, 6 and 7 that addStars uses for
	 * result rows.
	 */
	private void selectMission(int mission) {
		this.selectedMission = mission;
		selectedType = Resources.cell(211, mission, 0);
		isTraining = Resources.cell(211, mission, 2) == 0;
		if (isTraining) {
			TextManager.setRef(337, Resources.cell(211, mission, 15));
		}
		introText = Resources.cell(211, mission, 12);
		TextManager.set(28, TextManager.get(missionTypeText(mission)));
		int bronze = Resources.cell(211, mission, 6);
		int silver = Resources.cell(211, mission, 5);
		int gold = Resources.cell(211, mission, 4);
		setGoalText(91, selectedType, bronze);
		setGoalText(92, selectedType, silver);
		setGoalText(93, selectedType, gold);
		int record = getRecord(mission);
		hasRecord = record > 0;
		if (hasRecord) {
			TextManager.setArg(9, formatTime(selectedType, record));
		}
		nextStars = 0;
		hasNextReward = false;
		int reward;
		if (!isTraining && (reward = findNextReward()) >= 0) {
			nextStars = starsRequired(reward) - starCount;
			int argType = -1;
			String argText = "";
			hasNextReward = true;
			int unlockMission;
			if ((unlockMission = Resources.cell(212, reward, 0)) > 0) {
				int group = Resources.cell(211, unlockMission, 2);
				int number = Resources.cell(211, unlockMission, 3);
				if (unlockMission == 21) {
					number = 6;
				}
				argType = 2;
				argText = new StringBuffer().append(TextManager.get(Resources.cell(125, group, 0))).append("-").append(number).toString();
			}
			int bike;
			if ((bike = Resources.cell(212, reward, 1)) > 0) {
				int name = Resources.cell(208, bike, 0);
				argType = 3;
				argText = TextManager.get(name);
			}
			int trick;
			if ((trick = Resources.cell(212, reward, 2)) > 0) {
				int name = Resources.cell(192, trick, 0);
				argType = 4;
				argText = TextManager.get(name);
			}
			TextManager.setArg(argType, argText);
			TextManager.setRef(29, argType);
		}
	}

	/**
	 * goal 0, 1 and 2 read trick columns 10, 9 and 8 (bronze, silver and gold, as in
	 * evaluateResult). mask -1 shows all of them, and the results screen passes missingTricks to
	 * show only those not yet done.
	 */
	private CContainer createTrickIcons(int goal, int mask) {
		int shown = Resources.cell(211, currentMission, 10 - goal) & mask;
		CContainer row;
		(row = new CContainer()).loadElement(171, 50);
		for (int i = 0; i < 12; i++) {
			if ((shown >> i & 1) != 0) {
				CContainer icon;
				(icon = new CContainer()).loadElement(171, 55);
				icon.setImage(Resources.frameRef(13, i));
				row.add(icon);
			}
		}
		return row;
	}

	private static int missionTypeText(int mission) {
		switch (Resources.cell(211, mission, 0)) {
			case 0:
				return 39;
			case 1:
				return 38;
			case 2:
				return 40;
			case 3:
				return 41;
			case 4:
				return 42;
			case 5:
				return 43;
			default:
				return -1;
		}
	}

	/**
	 * A racer that is not already respawning and fails the bounds check against trackEnd is reset
	 * and respawned. The player in a live run also gets its result evaluated once. The true return
	 * makes the caller skip held input that tick.
	 */
	private boolean checkOutOfTrack(Racer racer) {
		if (!racer.isRespawning() && racer.checkBounds(trackEnd) < 0) {
			racer.reset();
			if (isMissionActive() && !resultDone && racer == playerRacer) {
				evaluateResult(-1, racer);
				resultDone = true;
			}
			racer.respawn(track);
			return true;
		}
		return false;
	}

	private int getRecord(int mission) {
		return missionStats[mission * 7 + 3];
	}

	/**
	 * Timed types multiply ticks by 60 (61440 >> 10) before formatting; for example 100 ticks
	 * become 6000. Other types print the raw value.
	 */
	private String formatTime(int type, int value) {
		if (isTimedType(type)) {
			return TextManager.formatTime(value * 61440 >> 10);
		}
		return String.valueOf(value);
	}

	/**
	 * A goal of 0 leaves the text empty; timed goals have their last formatted character replaced
	 * by 0.
	 */
	private void setGoalText(int textId, int type, int value) {
		if (value == 0) {
			TextManager.set(textId, "");
			return;
		}
		String text = formatTime(type, value);
		if (isTimedType(type)) {
			text = new StringBuffer().append(text.substring(0, text.length() - 1)).append("0").toString();
		}
		TextManager.set(textId, text);
	}

	private boolean isBikeUnlocked(int bike) {
		if ((unlockedBikes & 1 << bike) == 0 && !isDebug(1)) {
			return false;
		}
		return true;
	}

	/**
	 * Progress must load before highscores, and 167 must be required before layoutButtons, which
	 * needs it to create the touch rects. The random seed comes from the clock.
	 */
	public void loadGame() {
		loadProgress();
		loadHighscores();
		sound.load(223);
		applySettings();
		FixedMath.setSeed((int) System.currentTimeMillis());
		Resources.require(167);
		glyphData = Resources.rawData(9);
		layoutButtons();
	}

	/**
	 * Default options: bike 0, option 1 off, options 2 and 4 on.
	 */
	protected final void resetOptions(boolean reset) {
		super.resetOptions(reset);
		if (reset) {
			setOptionValue(0, 0);
			setOptionValue(1, 0);
			setOptionValue(2, 1);
			setOptionValue(4, 1);
		}
	}

	/**
	 * Store 2 holds a short count, the 350 stat ints, a short ghost count, then per ghost a marker
	 * int, a mission byte, a length int and the bytes. Arrays are replaced before reading, so a
	 * missing store leaves no stats or ghosts, and a read error keeps what was read so far.
	 */
	private void loadHighscores() {
		missionStats = new int[350];
		this.ghosts = new byte[50][];
		DataInputStream stream;
		if ((stream = Resources.openStore(2)) != null) {
			try {
				if (stream.readUnsignedShort() != 50) {
					Log.log("Number of stored highscore does not match current number of events in this build!");
				}
				Resources.readInts(stream, missionStats);
				int ghostCount = stream.readUnsignedShort();
				for (int i = 0; i < ghostCount; i++) {
					// each stored ghost starts with a marker int and its mission index
					int marker = stream.readInt();
					int mission = stream.readUnsignedByte();
					// A wrong marker or mission count is only logged; the ghost is still read and
					// stored.
					if (marker != 1313822035) {
						Log.log(new StringBuffer().append("Invalid replay found at ").append(i).append(" (")
								.append(mission).append(")!").toString());
					}
					byte[] data = new byte[stream.readInt()];
					Resources.readBytes(stream, data);
					ghosts[mission] = data;
				}
			} catch (Exception e) {
				Log.logError(e);
				return;
			} finally {
				Resources.closeInput(stream);
			}
			return;
		}
	}

	/**
	 * Store 1 holds tricks, bikes and stars as ints, then 28 stat ints and 24 award bytes, each
	 * block led by a short count. Blocks with a different count are skipped, and stored masks are
	 * ORed into the defaults.
	 */
	private void loadProgress() {
		unlockedBikes = 1;
		unlockedTricks = 0;
		unlockedTricks |= 1;
		unlockedTricks |= 2;
		unlockedTricks |= 0x10;
		unlockedTricks |= 0x100;
		starCount = 0;
		DataInputStream stream;
		if ((stream = Resources.openStore(1)) != null) {
			try {
				unlockedTricks |= stream.readInt();
				unlockedBikes |= stream.readInt();
				starCount |= stream.readInt();
				int statCount;
				if ((statCount = stream.readUnsignedShort()) != 28) {
					Resources.skip(stream, statCount << 2);
				} else {
					for (int i = 0; i < statCount; i++) {
						Resources.setCell(193, i, 4, stream.readInt());
					}
				}
				int awardCount;
				if ((awardCount = stream.readUnsignedShort()) != 24) {
					Resources.skip(stream, awardCount);
				} else {
					for (int i = 0; i < awardCount; i++) {
						Resources.setCell(214, i, 5, stream.readByte());
					}
				}
			} catch (Exception e) {
				Log.logError(e);
			} finally {
				Resources.closeInput(stream);
			}
		} else {
			// Without a store every stat and award cell is zeroed, so a fresh game shows no
			// progress.
			for (int i = 0; i < 28; i++) {
				Resources.setCell(193, i, 4, 0);
			}
			for (int i = 0; i < 24; i++) {
				Resources.setCell(214, i, 5, 0);
			}
		}
	}

	public void showMainMenu() {
		setState(8);
		showScreen(6, 1);
		updateLayoutScale();
	}

	/**
	 * Scales cell 18 of element 26 by screen width against 480 px: 20 at 480 px, 10 at 240 px.
	 */
	private void updateLayoutScale() {
		if (Resources.isLoaded(171)) {
			Resources.setCell(171, 26, 18, screenWidth * 20 / 480);
		}
	}

	/**
	 * Writes the same layout loadProgress reads; the buffer is handed to the store only after the
	 * stream is closed.
	 */
	private void saveProgress() {
		if (Resources.canSave()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(140);
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				out.writeInt(unlockedTricks);
				out.writeInt(unlockedBikes);
				out.writeInt(starCount);
				out.writeShort(28);
				for (int i = 0; i < 28; i++) {
					out.writeInt(Resources.cell(193, i, 4));
				}
				out.writeShort(24);
				for (int i = 0; i < 24; i++) {
					out.writeByte(Resources.cell(214, i, 5));
				}
			} catch (Exception e) {
				Log.logError(e);
			} finally {
				Resources.closeOutput(out);
			}
			saveStore(1, bytes.toByteArray());
		}
	}

	private void saveHighscores() {
		if (Resources.canSave() && missionStats != null) {
			// Capacity hint: 4 bytes per stat plus counts, and for each ghost its length plus 9
			// bytes (marker 4, index 1, length 4).
			int size = 1 + (missionStats.length << 2);
			size++;
			for (int i = 0; i < 50; i++) {
				if (ghosts[i] != null) {
					size += ghosts[i].length + 5 + 4;
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				// Must match loadHighscores field by field: mission count, stats, ghost count,
				// then marker, index, length and bytes per ghost.
				out.writeShort(50);
				int length = missionStats.length;
				for (int i = 0; i < length; i++) {
					out.writeInt(missionStats[i]);
				}
				int ghostCount = 0;
				for (int i = 0; i < 50; i++) {
					if (ghosts[i] != null) {
						ghostCount++;
					}
				}
				out.writeShort(ghostCount);
				for (int i = 0; i < 50; i++) {
					if (ghosts[i] != null) {
						out.writeInt(1313822035);
						out.writeByte(i);
						out.writeInt(ghosts[i].length);
						out.write(ghosts[i]);
					}
				}
			} catch (Exception e) {
				Log.logError(e);
			} finally {
				Resources.closeOutput(out);
			}
			saveStore(2, bytes.toByteArray());
		}
	}

	public final boolean isMissionActive() {
		return !replayMode && !ghostReplayMode && demoMission < 0;
	}

	/**
	 * Draws a string with the vector glyphs at fixed point size width by height. anchor uses the
	 * Graphics flags, and 17 is HCENTER | TOP.
	 */
	private void drawDigits(Painter painter, char[] chars, int count, int width, int height, int x, int y, int anchor) {
		// glyphs are drawn on a 3x3 grid of points
		for (int i = 0; i < 3; i++) {
			// Grid offsets are 0, half and all of the size in pixels: a size of 6144 gives 0, 3
			// and 6 px.
			int offset = i * width >> 11;
			glyphX[i] = offset;
			glyphX[i + 3] = offset;
			glyphX[i + 6] = offset;
		}
		for (int i = 0; i < 3; i++) {
			int offset = i * height >> 11;
			glyphY[i * 3] = offset;
			glyphY[i * 3 + 1] = offset;
			glyphY[i * 3 + 2] = offset;
		}
		// Characters advance by 1.5 times their width. Centring removes half the total width minus
		// one trailing gap: 3 chars of 6144 span 24 px, so the pen moves 12 px left.
		int advance = width * 1536 >> 10;
		int penX = x << 10;
		int penY = y << 10;
		if ((anchor & Graphics.HCENTER) != 0) {
			penX -= (count * width * 1536 >> 10) - (advance - width) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			penX -= (count * width * 1536 >> 10) - (advance - width);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			penY -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			penY -= height + 1;
		}
		for (int i = 0; i < count; i++) {
			drawGlyph(painter, chars[i], penX >> 10, penY >> 10);
			penX += advance;
		}
	}

	private void drawGlyph(Painter painter, char c, int x, int y) {
		int start = 0;
		int end = 0;
		switch (c) {
			case '+':
				start = 242;
				end = 245;
				break;
			case ',':
			case '-':
				start = 246;
				end = 247;
				break;
			case '.':
				start = 240;
				end = 241;
				break;
			case '0':
				start = 102;
				end = 109;
				break;
			case '1':
				start = 64;
				end = 69;
				break;
			case '2':
				start = 190;
				end = 199;
				break;
			case '3':
				start = 200;
				end = 207;
				break;
			case '4':
				start = 208;
				end = 213;
				break;
			case '5':
				start = 138;
				end = 147;
				break;
			case '6':
				start = 214;
				end = 223;
				break;
			case '7':
				start = 224;
				end = 227;
				break;
			case '8':
				start = 8;
				end = 17;
				break;
			case '9':
				start = 228;
				end = 235;
				break;
			case ':':
				start = 236;
				end = 239;
				break;
			case 'A':
			case 'a':
				start = 0;
				end = 7;
				break;
			case 'B':
			case 'b':
				start = 8;
				end = 17;
				break;
			case 'C':
			case 'c':
				start = 18;
				end = 23;
				break;
			case 'D':
			case 'd':
				start = 24;
				end = 33;
				break;
			case 'E':
			case 'e':
				start = 34;
				end = 41;
				break;
			case 'F':
			case 'f':
				start = 42;
				end = 47;
				break;
			case 'G':
			case 'g':
				start = 48;
				end = 57;
				break;
			case 'H':
			case 'h':
				start = 58;
				end = 63;
				break;
			case 'I':
			case 'i':
				start = 64;
				end = 69;
				break;
			case 'J':
			case 'j':
				start = 70;
				end = 75;
				break;
			case 'K':
			case 'k':
				start = 76;
				end = 83;
				break;
			case 'L':
			case 'l':
				start = 84;
				end = 87;
				break;
			case 'M':
			case 'm':
				start = 88;
				end = 95;
				break;
			case 'N':
			case 'n':
				start = 96;
				end = 101;
				break;
			case 'O':
			case 'o':
				start = 102;
				end = 109;
				break;
			case 'P':
			case 'p':
				start = 110;
				end = 117;
				break;
			case 'Q':
			case 'q':
				start = 118;
				end = 127;
				break;
			case 'R':
			case 'r':
				start = 128;
				end = 137;
				break;
			case 'S':
			case 's':
				start = 138;
				end = 147;
				break;
			case 'T':
			case 't':
				start = 148;
				end = 151;
				break;
			case 'U':
			case 'u':
				start = 152;
				end = 157;
				break;
			case 'V':
			case 'v':
				start = 158;
				end = 165;
				break;
			case 'W':
			case 'w':
				start = 166;
				end = 173;
				break;
			case 'X':
			case 'x':
				start = 174;
				end = 177;
				break;
			case 'Y':
			case 'y':
				start = 178;
				end = 183;
				break;
			case 'Z':
			case 'z':
				start = 184;
				end = 189;
				break;
			default:
				break;
		}
		// each glyph is a list of line segments between grid points
		while (start < end) {
			// Each byte pair names two grid points, 0 to 8, joined by one line.
			byte from = glyphData[start++];
			byte to = glyphData[start++];
			painter.drawLine(glyphX[from] + x, glyphY[from] + y, glyphX[to] + x, glyphY[to] + y);
		}
	}

	/**
	 * True while the player's time scale is below 1638 or it is respawning; false when there is no
	 * player.
	 */
	public final boolean isTimeSlowed() {
		Racer racer;
		if ((racer = this.playerRacer) != null) {
			if (racer.getTimeScale() >= 1638 && !racer.isRespawning()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the play HUD for live runs: time or rolling score, combo and messages, charge bars,
	 * bonus icons and trick pad, then the arrow, action and boost buttons. The pause button is
	 * drawn in every mode.
	 */
	public final void drawHud(Painter painter) {
		if (isMissionActive()) {
			painter.begin();
			if (state == 9) {
				Racer racer;
				if ((racer = this.playerRacer).getState() == 2) {
					if (shake > 0) {
						// A shake of 255 gives up to 5 * 255 >> 8 = 4 px of random offset, fading
						// by 8 each frame; it stops when the player leaves state 2.
						int amount = 5 * shake >> 8;
						painter.translate(FixedMath.random(-amount, amount), FixedMath.random(-amount, amount));
						shake -= 8;
					}
				} else {
					shake = 0;
				}
				Racer player = playerRacer;
				if (isTimedType(missionType)) {
					char[] chars = TextManager.formatTime(player.getTicks() * 61440 >> 10).toCharArray();
					int length = chars.length;
					painter.setColor(-1);
					drawDigits(painter, chars, length, bigDigitSize, bigDigitSize, centerX, 5, 17);
				} else {
					int score;
					// On a score change the buffers swap: old digits keep the previous value and
					// new ones are rebuilt and moved to the front. When the count grows, old
					// digits shift right behind blank fillers; when it shrinks, the old digits in
					// the rolling positions are blanked.
					if ((score = player.getScore()) != shownScore) {
						shownScore = score;
						scrollPhase = 0;
						char[] previous = oldDigits;
						oldDigits = newDigits;
						oldDigitCount = newDigitCount;
						newDigits = previous;
						newDigitCount = toDigits(score, newDigits);
						System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
						if (oldDigitCount != newDigitCount) {
							int added;
							if ((added = newDigitCount - oldDigitCount) > 0) {
								System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, added, oldDigitCount);
								for (int i = 0; i < added; i++) {
									oldDigits[i] = '\u00ff';
								}
							} else {
								for (int i = 0; i < newDigitCount; i++) {
									oldDigits[i] = '\u00ff';
								}
							}
						}
					}
					painter.setColor(-1);
					if (scrollPhase >= 1024) {
						drawDigits(painter, newDigits, newDigitCount, bigDigitSize, bigDigitSize, centerX, 5, 17);
					} else {
						// A count of 0 draws nothing but sets the glyph grid for the big size,
						// which the drawGlyph calls below depend on.
						drawDigits(painter, newDigits, 0, bigDigitSize, bigDigitSize, 0, 0, 0);
						// changed digits roll in from above, one after another
						int left = (centerX << 10) - ((newDigitCount * bigDigitSize * 1536 >> 10) - (bigDigitSize >> 1) >> 1);
						// Each old glyph moves up out of the clipped row while the new one follows
						// one digit height below it. With delay 1024 / count the rightmost digit
						// starts first; with 4 digits, digit 3 finishes by phase 256 and digit 0
						// moves between 683 and 1024.
						int advance;
						int digitHeight = (advance = bigDigitSize * 1536 >> 10) >> 10;
						painter.save();
						painter.setClip(left >> 10, 5, newDigitCount * advance >> 10, bigDigitSize >> 10);
						int delay = 1024 / newDigitCount;
						for (int i = 0; i < newDigitCount; i++) {
							int digitX = left + i * advance >> 10;
							int digitY = FixedMath.clamp(digitHeight * (1024 - scrollPhase - i * delay) / 341, 0, digitHeight) + (5 - digitHeight);
							drawGlyph(painter, oldDigits[i], digitX, digitY);
							drawGlyph(painter, newDigits[i], digitX, digitY + digitHeight);
						}
						painter.restore();
						// Advancing 128 per frame finishes the roll in eight frames.
						scrollPhase += 128;
					}
					painter.setColor(-1);
					int combo;
					if ((combo = player.getCombo()) > 0) {
						if (combo != shownCombo) {
							shownCombo = combo;
							comboDigitCount = toDigits(combo, comboDigits);
							System.arraycopy(comboDigits, 9 - comboDigitCount, comboDigits, 0, comboDigitCount);
						}
						// The combo sits one big-digit height plus 4 px under the score, and
						// messages sit the same way under the combo.
						int comboY = 5 + ((bigDigitSize >> 10) + 4);
						painter.setColor(-16724746);
						drawDigits(painter, comboDigits, comboDigitCount, smallDigitSize, smallDigitSize, centerX, comboY, 17);
						int messageY = comboY + ((smallDigitSize >> 10) + 4);
						int messageCount = player.getMessageCount();
						int firstMessage = player.getFirstMessage();
						char[][] messages = player.getMessages();
						int[] levels = player.getMessageLevels();
						for (int i = 0; i < messageCount; i++) {
							// Messages live in a ring of three slots starting at firstMessage.
							// Level -1 uses the big size, 0 one pixel less, and higher levels grow
							// by (3 + 2 * level) / 3, so level 1 is 5/3 of the big size.
							int slot = (firstMessage + i) % 3;
							char[] message = messages[slot];
							int level;
							int size;
							if ((level = levels[slot]) == -1) {
								size = bigDigitSize;
							} else if (level == 0) {
								size = bigDigitSize - 1024;
							} else {
								size = bigDigitSize * (3 + level * 2) / 3;
							}
							painter.setColor(comboColors[level < 0 ? 0 : level > 3 ? 3 : level]);
							drawDigits(painter, message, message.length, size, size, centerX, messageY, 17);
						}
						player.updateMessages();
					}
				}
				if (!resultDone) {
					painter.setColor(-1);
					if ((racer.getFlags() & 1) != 0) {
						Rect view = this.viewRect;
						painter.save();
						painter.setColor(-1);
						int charge = playerRacer.getCharge();
						int pending = playerRacer.getPendingCharge();
						int buttonWidth = Resources.frameWidth(2);
						int firstX;
						// Bars fill the gaps between the three bottom buttons, using the same
						// positions as layoutButtons.
						int firstBar = (firstX = view.left + (view.getWidth() * 200 >> 10)) + buttonWidth + 1;
						int secondX;
						int secondBar = (secondX = view.getCenterX() - buttonWidth / 2 - 1) + buttonWidth + 1;
						int barLength = secondX - firstX - buttonWidth - 2;
						int firstEnd = firstBar + barLength;
						int secondEnd = secondBar + barLength;
						// Charge runs from 0 to 2048 over two bars of 1024. Example: charge 1536,
						// pending 256 and a 40 px bar give a full first bar, 20 px filled on the
						// second, 10 px pending and 10 px empty.
						int firstCharge = FixedMath.clamp(charge, 0, 1024);
						int secondCharge = FixedMath.clamp(charge, 1024, 2048) - 1024;
						int firstPending = FixedMath.clamp(charge + pending, firstCharge, 1024) - firstCharge;
						int firstFilled = firstCharge * barLength >> 10;
						drawBar(painter, 5, 2, firstBar, barY, firstFilled);
						int firstPos = firstBar + firstFilled;
						if (firstPending > 0) {
							int part = firstPending * barLength >> 10;
							drawBar(painter, 5, 1, firstPos, barY, part);
							firstPos += part;
						}
						drawBar(painter, 5, 0, firstPos, barY, firstEnd - firstPos);
						int secondPending = FixedMath.clamp(charge + pending, secondCharge, 2048) - secondCharge - 1024;
						int secondFilled = secondCharge * barLength >> 10;
						drawBar(painter, 5, 2, secondBar, barY, secondFilled);
						int secondPos = secondBar + secondFilled;
						if (secondPending > 0) {
							int part = secondPending * barLength >> 10;
							drawBar(painter, 5, 1, secondPos, barY, part);
							secondPos += part;
						}
						drawBar(painter, 5, 0, secondPos, barY, secondEnd - secondPos);
						Rect first = buttons[0];
						painter.drawSprite(2, first.getCenterX(), first.getCenterY(), chargeState(0), 3);
						Rect second = buttons[1];
						painter.drawSprite(3, second.getCenterX(), second.getCenterY(), chargeState(1), 3);
						Rect third = buttons[2];
						painter.drawSprite(4, third.getCenterX(), third.getCenterY(), chargeState(2), 3);
						painter.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
						painter.restore();
						Racer bonusRacer;
						if ((bonusRacer = this.playerRacer).bonusCount > 0) {
							int iconWidth = Resources.frameWidth(9);
							int iconY = barY - 5 - iconWidth;
							int total = bonusRacer.bonusCount * iconWidth + (bonusRacer.bonusCount - 1 << 2);
							// Icons are centred as a row with 4 px gaps, taking frames from a ring
							// of three starting at bonusStart.
							int iconX = centerX - (total - iconWidth >> 1);
							for (int i = 0; i < bonusRacer.bonusCount; i++) {
								painter.drawFrame(9, iconX + i * (iconWidth + 4) - 1, iconY, bonusRacer.bonusFrames[(bonusRacer.bonusStart + i) % 3]);
							}
						}
						if (this.playerRacer.getControlMode() == 1) {
							painter.save();
							// The pad shows the four tricks of the current page (page * 4 to page
							// * 4 + 3) on buttons 3 to 6.
							drawTrickButton(painter, playerRacer.trickPage << 2, 3);
							drawTrickButton(painter, (playerRacer.trickPage << 2) + 1, 4);
							drawTrickButton(painter, (playerRacer.trickPage << 2) + 2, 5);
							drawTrickButton(painter, (playerRacer.trickPage << 2) + 3, 6);
							painter.restore();
						}
					}
				}
			}
			painter.end();
		}
		if (isMissionActive() && !resultDone) {
			if (buttonEnabled[10]) {
				Rect prev = buttons[10];
				painter.drawSprite(10, prev.getCenterX(), prev.getCenterY(), 1, 3);
				Rect next = buttons[11];
				painter.drawSprite(10, next.getCenterX(), next.getCenterY(), 0, 3);
			}
			Rect action = buttons[8];
			int actionFrame = buttonEnabled[8] ? 0 : 1;
			painter.drawSprite(12, action.getCenterX(), action.getCenterY(), actionFrame, 3);
			if ((this.playerRacer.getFlags() & 1) != 0) {
				Rect boost = buttons[9];
				int boostFrame = buttonEnabled[9] ? 0 : 1;
				painter.drawSprite(11, boost.getCenterX(), boost.getCenterY(), boostFrame, 3);
			}
		}
		Rect pause = buttons[7];
		painter.drawImage(131, pause.getCenterX(), pause.getCenterY(), 3);
	}

	/**
	 * Startup states fill the whole screen first (white for screen 0). Full-screen menus get a
	 * black fill, the background image and a translucent panel between header and footer. Other
	 * screens show the image only inside their header and footer.
	 */
	protected final void drawScreenBackground(Painter painter, CContainer screen, int id) {
		if (state <= 7) {
			int previous = painter.setColor(id == 0 ? -1 : -9408411);
			painter.fillRect(super.screenRect.left, super.screenRect.top, super.screenRect.getWidth(), super.screenRect.getHeight());
			painter.setColor(previous);
		}
		if (isFullscreenMenu(screen)) {
			Rect bounds;
			int x = (bounds = screen.getBounds()).left;
			int y = bounds.top;
			int width = bounds.getWidth();
			int height = bounds.getHeight();
			painter.setColor(-16777216);
			painter.fillRect(x, y, width, height);
			painter.setColor(-1);
			painter.drawImage(43, contentRect.getCenterX(), contentRect.getCenterY(), 3);
			CContainer header = screen.findRelative(6, 1);
			CContainer footer = screen.find(10);
			int left = x;
			int top = y;
			int right = x + width;
			int bottom = y + height;
			if (header != null) {
				top = header.getBounds().bottom;
			}
			if (footer != null) {
				bottom = footer.getBounds().top;
			}
			painter.setColor(-1620021147);
			painter.fillRect(left, top, right - left, bottom - top);
		} else {
			CContainer header;
			if ((header = screen.findRelative(6, 1)) != null) {
				Rect bounds;
				int x = (bounds = header.getBounds()).left;
				int y = bounds.top;
				int width = bounds.getWidth();
				int height = bounds.getHeight();
				painter.setColor(-1);
				painter.save();
				if (painter.clipRect(x, y, width, height)) {
					painter.drawImage(43, contentRect.getCenterX(), contentRect.getCenterY(), 3);
				}
				painter.restore();
			}
			CContainer footer;
			if ((footer = screen.find(10)) != null) {
				Rect bounds;
				int x = (bounds = footer.getBounds()).left;
				int y = bounds.top;
				int width = bounds.getWidth();
				int height = bounds.getHeight();
				painter.setColor(-1);
				painter.save();
				if (painter.clipRect(x, y, width, height)) {
					painter.drawImage(43, contentRect.getCenterX(), contentRect.getCenterY(), 3);
				}
				painter.restore();
			}
		}
		painter.setColor(-1);
		if (id == 12) {
			int image;
			// The bike preview sits at three quarters of the content centre, two fifths down;
			// image 141 is drawn a sixth of the bike's height above its bottom edge.
			int imageHeight = Resources.height(image = bikeImages[previewBike]);
			int imageX = contentRect.getCenterX() * 3 / 4 - Resources.imageWidth(image) / 2;
			int imageY = contentRect.top + ((contentRect.getHeight() << 1) / 5 - imageHeight / 2);
			painter.drawImageAt(141, imageX, imageY + imageHeight - imageHeight / 6);
			painter.drawImageAt(image, imageX, imageY);
		}
		if (id == 6) {
			painter.drawImageAt(142, contentRect.left, contentRect.top);
		}
	}

	private static boolean isFullscreenMenu(CContainer screen) {
		if (screen == null) {
			return false;
		}
		int id = screen.getId();
		return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
	}

	/**
	 * Fills a triangle whose vertices are 10-bit fixed point by sorting them by y and drawing one
	 * horizontal line per pixel row. The shared arrays mean calls must not overlap.
	 */
	public final void fillTriangle(Painter painter, Vec3 a, Vec3 b, Vec3 c) {
		Vec3[] points;
		(points = this.triangle)[0] = a;
		points[1] = b;
		points[2] = c;
		int[] order = this.sortOrder;
		if (a.y < b.y) {
			if (a.y < c.y) {
				order[0] = 0;
			} else {
				order[0] = 2;
			}
		} else if (b.y < c.y) {
			order[0] = 1;
		} else {
			order[0] = 2;
		}
		if (a.y > b.y) {
			if (a.y > c.y) {
				order[2] = 0;
			} else {
				order[2] = 2;
			}
		} else if (b.y > c.y) {
			order[2] = 1;
		} else {
			order[2] = 2;
		}
		// The three indices sum to 3, so the middle one is the rest. If both picks land on vertex
		// 2, for example when all y are equal, it becomes -1 and nothing is drawn.
		order[1] = 3 - (order[0] + order[2]);
		if (order[1] < 0) {
			return;
		}
		Vec3 topPoint = points[order[0]];
		Vec3 middlePoint = points[order[1]];
		Vec3 bottomPoint = points[order[2]];
		int x = topPoint.x;
		int y = topPoint.y;
		int x1 = middlePoint.x;
		int y1 = middlePoint.y;
		int x2 = bottomPoint.x;
		int y2 = bottomPoint.y;
		// Rows are rounded up to whole pixels; a triangle whose top row is not above both others
		// is skipped.
		int topRow = y + 1023 >> 10;
		int middleRow = y1 + 1023 >> 10;
		int bottomRow = y2 + 1023 >> 10;
		if (topRow >= middleRow && topRow >= bottomRow) {
			return;
		}
		// Steps are the fixed point x change per row along the short upper edge and the long
		// top-to-bottom edge.
		int shortStep = middleRow != topRow ? (x1 - x) / (middleRow - topRow) : 0;
		int longStep = bottomRow != topRow ? (x2 - x) / (bottomRow - topRow) : 0;
		if (shortStep == 0 && longStep == 0) {
			return;
		}
		int leftX = x;
		int rightX = x;
		if (middleRow == topRow) {
			leftX = x1;
			rightX = x;
		} else {
			for (int row = topRow; row < middleRow; row++) {
				painter.drawLine(leftX >> 10, row, rightX >> 10, row);
				leftX += shortStep;
				rightX += longStep;
			}
		}
		// The lower half continues the long edge and swaps the short edge for the middle-to-bottom
		// edge.
		if (bottomRow != middleRow) {
			int lowerStep = (x2 - x1) / (bottomRow - middleRow);
			for (int row = middleRow; row < bottomRow; row++) {
				painter.drawLine(leftX >> 10, row, rightX >> 10, row);
				leftX += lowerStep;
				rightX += longStep;
			}
		}
	}

	/**
	 * Outlines the triangle at whole pixel positions, dropping the fixed point fraction.
	 */
	public static void drawTriangle(Painter painter, Vec3 a, Vec3 b, Vec3 c) {
		int ax = a.x >> 10;
		int ay = a.y >> 10;
		int bx = b.x >> 10;
		int by = b.y >> 10;
		int cx = c.x >> 10;
		int cy = c.y >> 10;
		painter.drawLine(ax, ay, bx, by);
		painter.drawLine(bx, by, cx, cy);
		painter.drawLine(cx, cy, ax, ay);
	}

	private void drawTrickButton(Painter painter, int trick, int button) {
		int sprite;
		int frame;
		if (isTrickUnlocked(trick)) {
			// Sprite 6 shows a ready trick, 7 a trick still cooling down, and 8 a locked slot.
			sprite = playerRacer.trickCooldowns[trick] <= 0 ? 6 : 7;
			frame = trick;
		} else {
			sprite = 8;
			frame = 0;
		}
		Rect rect = buttons[button];
		painter.drawFrame(sprite, rect.left, rect.top, frame);
	}

	/**
	 * Returns 2 when the charge reaches level * 1024, 1 when only the pending charge does, else 0.
	 * Level 0 needs no charge, and all levels read 0 while the trick page cannot open or a trick
	 * is being chosen.
	 */
	private int chargeState(int level) {
		if (playerRacer.canOpenTrickPage() && !playerRacer.isChoosingTrick()) {
			int threshold = level << 10;
			if (playerRacer.getCharge() >= threshold) {
				return 2;
			}
			if (playerRacer.getPendingCharge() >= threshold) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Tiles frames of sprite 5 from x across the clipped length, so the last tile is cut at the
	 * end.
	 */
	private static void drawBar(Painter painter, int sprite, int frame, int x, int y, int length) {
		int step = Resources.frameWidth(5);
		int height = Resources.frameHeight(5);
		painter.save();
		if (painter.clipRect(x, y, length, height)) {
			int end = x + length;
			for (; x < end; x += step) {
				painter.drawFrame(5, x, y, frame);
			}
		}
		painter.restore();
	}

	public static boolean isTimedType(int type) {
		switch (type) {
			case 0:
			case 1:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Writes decimal digits right-aligned into a nine-char buffer and returns their count.
	 * Example: 305 fills indices 6 to 8 with '3', '0', '5' and returns 3; 0 gives a single '0'; at
	 * most nine digits are written.
	 */
	private static int toDigits(int value, char[] digits) {
		int count = 1;
		for (int i = 8; i >= 0; i--) {
			digits[i] = (char) (48 + value % 10);
			if ((value /= 10) <= 0) {
				break;
			}
			count++;
		}
		return count;
	}

	protected final boolean onPointer(int type, int x, int y) {
		if (super.onPointer(type, x, y)) {
			return true;
		}
		// With debug flag 8, a press in the top 10 px hides the overlay and one in the bottom 10
		// px shows it.
		if (isDebug(8) && type == 1) {
			if (y < contentRect.top + 10) {
				debugOverlay = false;
			}
			if (y > contentRect.bottom - 10) {
				debugOverlay = true;
			}
		}
		if (state != 9 && state != 10) {
			return false;
		}
		int first = 0;
		int last = 11;
		// Replays accept only the pause button (7); live runs scan all twelve.
		if (!isMissionActive()) {
			last = 7;
			first = 7;
		}
		for (int i = first; i <= last; i++) {
			// A release clears the pressed flag; kind 2 buttons report their keys as released only
			// then. A press checks the enabled buttons in index order, and the first hit consumes
			// the event.
			if (type == 3 && buttonPressed[i]) {
				if (buttonKind[i] == 2) {
					keysReleased |= buttonKeys[i];
				}
				buttonPressed[i] = false;
			}
			if (buttonEnabled[i]) {
				switch (buttonKind[i]) {
					case 1:
						if (type == 1 && buttons[i].contains(x, y)) {
							int keys = buttonKeys[i];
							keysPressed |= keys;
							keysReleased |= keys;
							buttonPressed[i] = true;
							return true;
						}
						break;
					case 2:
						if (type == 1 && buttons[i].contains(x, y)) {
							int keys = buttonKeys[i];
							keysPressed |= keys;
							buttonPressed[i] = true;
							return true;
						}
						break;
					case 3:
						if (type == 1 && buttons[i].contains(x, y)) {
							int keys = buttonKeys[i];
							keysTapped |= keys;
							buttonPressed[i] = true;
							return true;
						}
						break;
					default:
						break;
				}
			}
		}
		return false;
	}

	protected final void handleKeys() {
		// During play or replay this key mask triggers action 36, the same pause path as the pause
		// button.
		if ((state == 9 || state == 10) && isKeyDown(1310720)) {
			handleAction(36);
		}
		super.handleKeys();
	}

	protected final void handleMenuKeys() {
		// On screens 3 and 12, key 16 acts as the left soft key.
		if (screenId == 3 && consumeKey(16)) {
			sendKey(LEFT_SOFT);
		}
		if (screenId == 12 && consumeKey(16)) {
			sendKey(LEFT_SOFT);
		}
		super.handleMenuKeys();
	}

	public static GameEngine getInstance() {
		return GameEngine.create("");
	}

	/**
	 * Maps an item's element to the container that scrolls it; the screen root is used when none
	 * is found.
	 */
	protected final CContainer findScrollParent(CContainer root, CContainer item) {
		CContainer parent = root;
		switch (item.getElement()) {
			case 6:
			case 9:
				parent = root.findRelative(5, -1);
				break;
			case 15:
			case 42:
				parent = root.findRelative(12, -1);
				break;
			case 24:
			case 29:
				parent = root.findRelative(22, -1);
				break;
			case 27:
			case 28:
				parent = root.findRelative(22, -1);
				break;
			case 36:
				parent = root.findRelative(35, -1);
				break;
			case 49:
			case 51:
			case 56:
				parent = root.findRelative(48, -1);
				break;
			case 67:
			case 68:
			case 79:
				parent = root.findRelative(66, -1);
				break;
			case 69:
			case 70:
			case 71:
				parent = root.findRelative(68, -1);
				break;
			case 76:
				parent = root.findRelative(79, -1);
				break;
			case 77:
			case 78:
				parent = root.findRelative(76, -1);
				break;
			default:
				break;
		}
		if (parent == null) {
			return root;
		}
		return parent;
	}

	protected final CContainer findFooter(CContainer screen) {
		return screen.findRelative(10, -1);
	}

	/**
	 * Kind 1 maps to screen 14 and every other kind to screen 13.
	 */
	protected final int getScreenFor(int kind) {
		switch (kind) {
			case 1:
				return 14;
			default:
				return 13;
		}
	}
}
