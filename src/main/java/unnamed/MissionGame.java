/*
 * Runs a mission-based bike riding game on top of a menu framework. A state machine moves from
 * splash and setup screens into menus (state 8), and from there into riding states 9 and 10. In
 * those states update advances the world in fixed ticks, feeds keys to the player Rider and
 * updates statistics and trophies. Menu actions reach handleAction as packed ids: the low ten bits
 * pick the action and the upper bits carry a parameter, and most mission actions call loadMission
 * and then enterMission to configure a row of table 118. A finished run is graded into a 0–3
 * medal, the medal becomes stars, and stars unlock missions, bikes and tricks from table 119.
 * saveProgress and saveHighScores write two records, and paintHud draws the clock or rolling
 * score, combo popups, power bars and trick indicators with a line-drawn vector font.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class MissionGame extends MenuGame {
    /**
     * Wall-clock start set on entering state 7; advanceTelemetry subtracts it to get the seconds
     * value it writes into column 5 of a trophy row.
     */
    private long missionStartTime;
    /**
     * Seven ints per mission for 50 missions (350 in all, allocated by loadHighScores); offset 1
     * holds the best medal 0–3, offset 3 the best score or time, and other offsets are counters
     * bumped by bumpMissionStat.
     */
    private int[] missionStats;
    /**
     * Fifty empty slots allocated by loadHighScores and handed out unchanged by getFrameBytes.
     */
    private byte[][] frameBytes;
    private byte[][] bitmapBytes;
    /**
     * Set by enterMission for modes 1 and 2; together with inBriefing and pendingAction it decides
     * isIdle.
     */
    private boolean inMenu;
    /**
     * Set for mode 3 by enterMission and loadMissionConfig; any true value makes isIdle false.
     */
    private boolean inBriefing;
    /**
     * Current game state; 1–7 are the startup sequence, 8 is menus, 9 rides with key input, 10
     * runs a mission without reading keys, 11 is paused, 12 ends a run and falls through to 8, and
     * 13 is the options overlay.
     */
    public int state;
    /**
     * Holds the state that was current when action 40 fired; timed states 3, 6 and 7 advance at
     * once when it equals the current state instead of waiting for their timer.
     */
    private int skipState;
    public int viewX;
    public int viewY;
    public Rider[] wingmen;
    public Rider player;
    public World world;
    public int cameraTarget = -1;
    /**
     * Spawn point read from the stage object table in loadMissionConfig, or -1 when the mission
     * names no row; spawnY also serves as the fall limit in updatePlayer.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Set when the player drops below spawnY during a normal run; it stops later grading in
     * startRound and hides the power HUD.
     */
    private boolean missionFailed;
    /**
     * Marks that startRound has already run for this attempt, so results are computed only once;
     * loadMissionConfig clears it.
     */
    private boolean introShown;
    /**
     * Set to 90 after a trophy is awarded; while positive, each advanceTelemetry call only counts
     * it down, and condition 12 reports it as active.
     */
    private int blinkTimer;
    /**
     * Trophy row (0–23) that advanceTelemetry checks next; it wraps back to 0 after 23.
     */
    private int missionIndex;
    private boolean isTutorial;
    /**
     * Extra trick bits for tutorial missions, built from the mission's three trick columns so
     * isTrickUnlocked accepts them without owning them.
     */
    private int unlockMask;
    /**
     * Time scale read from the player each riding frame and added into tickRemainder.
     */
    private int frameDelta;
    /**
     * Fractional tick accumulator in 1/1024 units; only the bits below 1024 survive a frame.
     */
    private int tickRemainder;
    private int tickCount;
    public int offsetX;
    public int offsetY;
    /**
     * Number of whole physics ticks to run this frame, taken from tickRemainder >> 10.
     */
    private int ticksToRun;
    /**
     * Mission actually being played; enterMission only changes it when the run is idle (mode 0),
     * whereas currentMission follows the menu selection.
     */
    private int missionId;
    private int briefingId;
    /**
     * Medal of the last run: 0 none, 1 to 3 for increasing thresholds.
     */
    public int missionResult;
    private boolean newRecord;
    /**
     * True when the mission already has a stored best value (record > 0); it controls whether the
     * intro screen shows its ramps widget.
     */
    private boolean hasTimeLimit;
    /**
     * Stars gained by the last run, shown as icons on the results menu.
     */
    private int bonusStars;
    /**
     * Bit per unlocked trick; loadProgress seeds bits 0, 1, 4 and 8 and ORs in the saved mask.
     */
    private int trickMask;
    /**
     * Bit per owned bike; bike 0 is always set by loadProgress.
     */
    private int bikeMask;
    /**
     * Total stars earned; compared with column 3 of table 119 to decide what is unlocked.
     */
    private int stars;
    /**
     * Announcement widgets built by awardStars and attached once by the results menu, which then
     * clears the list.
     */
    private Vector unlockedMissions;
    private boolean hasBonus;
    private int currentMission;
    private int missionType;
    /**
     * Level whose list row is currently selected; -1 until the first choice so case 32 always
     * looks it up once.
     */
    private int lastLevel = -1;
    private int selectedIndex;
    private int missionMode;
    /**
     * When 0 or more, isIdle reports false and update takes the riding tick path even outside
     * states 9 and 10.
     */
    public int pendingAction = -1;
    private int selectedBike;
    private int highlightedBike;
    private int screenWidth;
    private int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Twelve HUD rectangles laid out by layoutHud: 0–2 are the ramp buttons along the bottom, 3–6
     * the four trick indicators.
     */
    private Rect[] hudWidgets;
    private int[] widgetAlpha;
    /**
     * Key codes for the three ramp buttons, the same codes update consumes for ramp input.
     */
    private int[] widgetIcons;
    /**
     * Set when a ride was started from menu 34, so ending the run returns to that menu instead of
     * restarting.
     */
    private boolean isRetry;
    public Rect screenRect;
    /**
     * State to restore when the options overlay closes, or -1 when none is pending.
     */
    private int resumeState = -1;
    /**
     * Last input mode applied; -1 means action 34 must pick one from the top menu.
     */
    private int inputMode = -1;
    /**
     * Number of record store names built by initStorage.
     */
    private int storeCount = 4;
    private int[] missionIconIds = {29, 30, 31, 32};
    private static final int[] skillIconIds = {33, 34, 35};
    private static final int[] trickGroupTextIds = {302, 298, 299};
    private static final int[] emptyIds = {298, 299, 300, 301};
    private StringBuffer debugText = new StringBuffer();
    /**
     * Screen offsets of a 3x3 grid of glyph points, recomputed for each font size by drawText and
     * indexed by drawGlyph.
     */
    private int[] glyphX = new int[9];
    private int[] glyphY = new int[9];
    private int shakeAmount;
    /**
     * Scratch arrays reused by fillTriangle to sort vertices by y without allocating.
     */
    private int[] trackOrder = new int[3];
    private Vertex[] triVerts = new Vertex[3];
    /**
     * Font sizes in 1/1024 pixel units; 6144 is a 6 pixel glyph, and onSizeChanged rescales both.
     */
    private int fontSize = 6144;
    private int smallFontSize = 4096;
    /**
     * Last score and combo value drawn; a change triggers reformatting of the digit buffers.
     */
    private int lastScore = 0;
    private int lastTime = 0;
    /**
     * Progress of the score roll animation from 0 to 1024; starting at 1024 means the first frame
     * draws without rolling.
     */
    private int scrollPos = 1024;
    /**
     * Old digits of the score, rolled out while the new digits in scoreBufNext roll in; the two
     * arrays are swapped on each change.
     */
    private char[] scoreBuf = new char[9];
    private char[] scoreBufNext = {'0', '0', '0', '0', '0', '0', '0', '0', '0'};
    /**
     * Digit counts of the old and new score.
     */
    private int prevLen = 0;
    private int curLen = 3;
    /**
     * Digits of the current combo, left-aligned after formatDigits.
     */
    private char[] timeBuf = new char[9];
    private int timeLen = 0;
    /**
     * ARGB colours for popup levels, indexed by the level clamped into 0..3.
     */
    private int[] starColors = {-1, -16724746, -256, -39424};
    /**
     * Stroke list for the vector font, read as pairs of grid point indices.
     */
    private byte[] glyphData;
    /**
     * Vertical position of the power bars, centred inside the ramp button row.
     */
    private int hudY;
    /**
     * Stars still needed to reach the next unlock, shown as icons on the mission intro screen.
     */
    private int pendingBonusCount;

    static {
        int[] defaults = {-1, -1, -1, -1};
    }

    /**
     * Implemented by the concrete game; update passes 1024 for a whole step or the leftover
     * fraction tickRemainder, 0 to 1023.
     */
    protected abstract void stepWorld(int delta);

    /**
     * Registers the text, sound and menu tables this game uses and allocates the two wingman slots
     * and 50 bitmap slots.
     */
    public MissionGame() {
        initTexts(135);
        textTableId = 108;
        soundTableId = 128;
        menuTableId = 82;
        startMenuId = 0;
        wingmen = new Rider[2];
        bitmapBytes = new byte[50][];
        screenRect = new Rect();
    }

    /**
     * Copies the content area, lays out the HUD and scales fonts from the smaller screen side
     * against 240 pixels.
     */
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        screenRect.copyFrom(contentRect);
        screenWidth = screenRect.getWidth();
        screenHeight = screenRect.getHeight();
        centerX = screenRect.getCenterX();
        centerY = screenRect.getCenterY();
        Resources.load(12);

        layoutHud();

        // For 480x800 the scale is 2048 and fontSize 12288 (12 px); for 176x208 the scale is 750,
        // fontSize 4500 and smallFontSize 3000, which the next lines raise to the 4096 floor.
        int scale = (Math.min(width, height) << 10) / 240;
        fontSize = scale * 6144 >> 10;
        smallFontSize = scale * 4096 >> 10;
        fontSize = Math.max(4096, fontSize);
        smallFontSize = Math.max(4096, smallFontSize);

        updateScaleTheme();
    }

    /**
     * Does nothing until resource 79 is loaded, which is why newGame calls it again after
     * preparing that resource.
     */
    private void layoutHud() {
        if (Resources.isLoaded(79)) {
            if (hudWidgets == null) {
                hudWidgets = new Rect[12];
                widgetAlpha = new int[12];
                widgetIcons = new int[12];

                for (int i = 0; i < 12; ++i) {
                    hudWidgets[i] = new Rect();
                }
            }

            final int w = Resources.imageWidth(2);
            final int h = Resources.imageHeight(2);
            final int indH = Resources.imageHeight(5);

            Rect rect = screenRect;
            // The button row's bottom edge sits at 988/1024 of the screen height, so its top is
            // that line minus the button height.
            int r1Y = rect.top + (rect.getHeight() * 988 >> 10) - h;
            hudY = r1Y + (h - indH >> 1);

            // Left button at about 20% of the width, middle button centred, and the right one
            // placed so both gaps match; for a 240 wide screen and w 30, the positions are 46, 104
            // and 162, leaving 28 pixels in each gap.
            int r3X = rect.left + (rect.getWidth() * 200 >> 10);
            int r2X = rect.getCenterX() - w / 2 - 1;
            int r1X = r2X + w + 1 + (r2X - r3X - w - 3) + 2;

            hudWidgets[0].set(r3X, r1Y, w, h);
            hudWidgets[1].set(r2X, r1Y, w, h);
            hudWidgets[2].set(r1X, r1Y, w, h);
            widgetIcons[0] = 1040;
            widgetIcons[1] = 129;
            widgetIcons[2] = 8196;
            widgetAlpha[0] = 1;
            widgetAlpha[1] = 1;
            widgetAlpha[2] = 1;

            int x1 = rect.getCenterX();
            int y2 = rect.top + (rect.getHeight() - h) / 2;
            // Indicators sit a quarter of the smaller screen side from the centre; vertically the
            // offset is further limited so the lower one keeps two button heights clear of the
            // bottom.
            int deltaX = Math.min(rect.getWidth(), rect.getHeight()) / 4;
            int deltaY;
            if ((deltaY = rect.bottom - h * 2 - y2) > deltaX) {
                deltaY = deltaX;
            }

            int indW = Resources.imageWidth(6);
            int indicatorH = Resources.imageHeight(6);

            hudWidgets[3].set(0, 0, indW, indicatorH);
            hudWidgets[3].setCenter(x1 - deltaX, y2);

            hudWidgets[4].set(0, 0, indW, indicatorH);
            hudWidgets[4].setCenter(x1 + deltaX, y2);

            hudWidgets[5].set(0, 0, indW, indicatorH);
            hudWidgets[5].setCenter(x1, y2 - deltaY);

            hudWidgets[6].set(0, 0, indW, indicatorH);
            hudWidgets[6].setCenter(x1, y2 + deltaY);

            // Pull the direction indicators halfway towards the screen center
            int cx = rect.getCenterX();
            int cy = rect.getCenterY();
            // Besides the halving in the comment above, the vertical base y2 is half a button
            // height above true centre, so this loop also shifts every indicator by about a
            // quarter of that height.
            int[] centers = {3, 4, 5, 6};
            for (int i = 0; i < centers.length; ++i) {
                final int idx = centers[i];
                final int ix = hudWidgets[idx].getCenterX();
                final int iy = hudWidgets[idx].getCenterY();
                final int dx = (cx - ix) / 2;
                final int dy = (cy - iy) / 2;
                hudWidgets[idx].move(dx, dy);
            }
        }
    }

    protected final void onResume() {
        super.onResume();
    }

    /**
     * Builds record store names once, prefixed with the first start argument; a null or literal
     * "NULL" argument gives an empty prefix.
     */
    protected final void initStorage() {
        if (Resources.getStoreNames() == null) {
            String[] meta = new String[storeCount];
            String uidTag = startArgs[0];
            if ("NULL".equals(uidTag) || uidTag == null) {
                uidTag = "";
            }

            meta[0] = uidTag + "_opt";
            meta[1] = uidTag + "";
            meta[2] = uidTag + "_his";
            meta[3] = uidTag + "";
            Resources.setStoreNames(meta);
        }
    }

    /**
     * Reads the link setting and starts the state machine; setState(1) immediately cascades into
     * state 2.
     */
    protected final void onStart() {
        super.onStart();
        GameCore core = GameCore.instance;
        Links.url = Links.read(core.midlet);
        setState(1);
    }

    /**
     * Only acts after the startup states; on regaining focus it picks input mode 1 when the
     * current menu's parent is menu 6, otherwise mode 0.
     */
    public final void onFocus(boolean focused) {
        super.onFocus(focused);
        if (state > 7 && focused) {
            if (parentMenus[menuId] == 6) {
                setInputMode(1);
                return;
            }
            setInputMode(0);
        }
    }

    /**
     * Runs entry actions for a new state; while the current menu has flag 4 the startup states 1–7
     * are refused.
     */
    private void setState(int newState) {
        if (newState <= 7 && menuId >= 0 && menuHasFlag(menuId, 4)) {
            return;
        }

        // Repeating the current state is ignored, so entry actions such as timers and screen
        // changes run once per change.
        if (newState == state) {
            return;
        }

        // State is stored before the switch so nested setState calls, as in case 1 and case 12,
        // see the new value.
        state = newState;
        switch (newState) {
            case 1:
                setState(2);
                return;
            case 2:
                showScreen(0, 1);
                startTimer(0, 2500);
                return;
            case 4:
                setOption(3, -1 - defaultControls);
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
                startTimer(1, 6000);
                return;
            case 9:
                setScreenMode(1);
                setInputMode(2);
                return;
            case 10:
                setScreenMode(2);
                setInputMode(1);
                return;
            case 11:
                if (audio != null) {
                    audio.pause();
                }
                return;
            case 12:
                // A normal run saves, then opens results menu 15 with menu 34 recorded as its
                // parent; a non-idle run saves and either returns to menu 34 or reloads the same
                // mission and shows screen 13.
                if (isIdle()) {
                    saveProgress();
                    saveHighScores();
                    if (34 != menuId) {
                        parentMenus[34] = (byte) menuId;
                        super.dismissMenu();
                        menuId = 34;
                        if (activeMenu != null) {
                            activeMenu = null;
                        }
                    }
                    openMenu(15);
                } else {
                    saveProgress();
                    if (isRetry) {
                        openMenu(34);
                    } else {
                        loadMission(missionId);
                        enterMission(0, missionId);
                        showScreen(13, -1);
                    }
                }
                // Every end of run leaves the game in the menu state.
                setState(8);
                return;
            default:
                break;
        }
    }

    /**
     * The low ten bits of itemId select the action and ItemId.param gives the upper bits; unknown
     * ids go to the base class.
     */
    public final void handleAction(int itemId) {
        final int param = ItemId.param(itemId);
        switch (ItemId.id(itemId)) {
            case 15:
                super.handleAction(itemId);
                if (state == 5) {
                    setState(6);
                    return;
                }
                break;
            case 16:
                super.handleAction(itemId);
                // Stores the chosen control scheme as option 3; during first setup it moves to
                // state 5, otherwise it runs action 19.
                setOption(3, getSelectedIndex());
                if (state == 4) {
                    setState(5);
                    return;
                }
                handleAction(19);
                return;
            case 26: {
                // The menu current before opening 25 decides the path: coming from menu 13 starts
                // riding in state 9, otherwise menu 13 is opened on top.
                int previousMenu = getMenuId();
                openMenu(25);
                if (previousMenu == 13) {
                    setState(9);
                    break;
                }
                openMenu(13);
                return;
            }
            case 27:
                openMenu(13);
                return;
            case 28:
                // The parameter is the mission row; tutorial missions go to menu 29 and others to
                // menu 13.
                loadMission(param);
                enterMission(0, currentMission);
                if (isTutorial) {
                    openMenu(29);
                    return;
                }
                openMenu(13);
                return;
            case 29:
            case 30:
            case 31: {
                // Starting from menu 34 closes it and sets isRetry so the end of run returns
                // there.
                isRetry = false;
                if (getMenuId() == 34) {
                    isRetry = true;
                    closeMenu();
                }
                // Mode 1, 2 or 3 sets inMenu or inBriefing in enterMission, so the run is not idle
                // and plays in state 10 without key input.
                int mode = 0;
                if (itemId == 29) {
                    mode = 1;
                }
                if (itemId == 31) {
                    mode = 2;
                }
                if (itemId == 30) {
                    mode = 3;
                }
                enterMission(mode, currentMission);
                openMenu(25);
                setState(10);
                updateStat(14, 1);
                return;
            }
            case 32: {
                // Moves to the mission after the last one played, if it is unlocked; otherwise id
                // is -1 and that value is passed on to action 28.
                int id = nextUnlockedMission(missionId);
                int levelId;
                if ((levelId = Resources.value(118, id, 2)) != lastLevel) {
                    lastLevel = levelId;
                    int trackId = Resources.value(listTableId, 0);
                    int w = Resources.rowCount(trackId);

                    int index = -1;
                    // Finds the list row whose action is "select level" (44) with this level as
                    // parameter, so menu 18 highlights the right level.
                    int mask = ItemId.make(44, levelId);
                    for (int j = 0; j < w; ++j) {
                        if (mask == Resources.value(trackId, j, 3)) {
                            index = j;
                            break;
                        }
                    }
                    selectedIndex = index;
                    setSelection(selectedIndex, 18);
                }

                handleAction(ItemId.make(28, id));
                return;
            }
            case 33:
                openMenu(16);
                // The state is remembered so action 34 can return to it after the options overlay.
                resumeState = state;
                setState(13);
                return;
            case 34: {
                int topMenu = getTopMenuId();
                // With no input mode yet, mode 2 is chosen when the top menu is 15 or 34, and mode
                // 1 otherwise.
                if (inputMode == -1) {
                    if (topMenu != 15 && topMenu != 34) {
                        inputMode = 1;
                    } else {
                        inputMode = 2;
                    }
                }
                audio.setChannel(inputMode);
                setInputMode(inputMode);
                closeMenu();
                if (resumeState != -1) {
                    setState(resumeState);
                    resumeState = -1;
                    return;
                }
                break;
            }
            case 35:
                // Leaves the run: suspends play, opens menu 17 with entry 25 selected and pauses
                // in state 11.
                suspendGame();
                openMenu(17);
                setSelection(17, 25);
                setState(11);
                handleAction(23);
                return;
            case 36:
                // After a fall in a normal run, pausing behaves like quitting the mission.
                if (isIdle() && missionFailed) {
                    handleAction(35);
                    return;
                }
                setState(11);
                openMenu(17);
                return;
            case 37: {
                // Resumes into state 9 for a normal run or 10 otherwise; option 4 enables the
                // matching audio cue.
                int newState = isIdle() ? 9 : 10;
                super.handleAction(19);
                if (getOption(4) != 0) {
                    if (newState == 9) {
                        playCue(2);
                    } else {
                        playCue(1);
                    }
                }
                setState(newState);
                return;
            }
            case 38:
                // Restarting from menu 17 counts a restart in stat 8 and in mission stat 4, and
                // stops audio.
                if (getMenuId() == 17) {
                    updateStat(8, 1);
                    bumpMissionStat(4, 1);
                    if (audio != null) {
                        audio.stop();
                    }
                }
                closeMenu();
                // Restarts the same mission in mode 0, then rebuilds the menu stack 25 and 13.
                loadMission(missionId);
                enterMission(0, missionId);
                setState(8);
                openMenu(25);
                openMenu(13);
                return;
            case 39:
                setState(8);
                showScreen(6, -1);
                return;
            case 40:
                // Only records the skip when condition 5 holds; otherwise the base class handles
                // the action.
                if (checkCondition(5)) {
                    skipState = state;
                    return;
                }
                break;
            case 41:
                openMenu(26);
                return;
            case 42:
                setScreenMode(2);
                setInputMode(1);
                return;
            case 44:
                // Stores the chosen level and sets text 43 to its name from table 48.
                lastLevel = param;
                selectedIndex = getMenuId();
                Texts.set(43, Texts.get(Resources.value(48, lastLevel, 0)));
                setScreenMode(2);
                setInputMode(1);
                return;
            case 45:
                setState(8);
                showScreen(selectedIndex, -1);
                setScreenMode(2);
                setInputMode(1);
                return;
            case 46: {
                // Falls back to bike 0 when the bike stored in option 0 is not owned.
                int bike = getOption(0);
                if (!hasBike(bike)) {
                    bike = 0;
                }
                setOption(12, bike);
                return;
            }
            case 47: {
                // Fills three stat meters for the highlighted bike; each meter lights 1 to 5
                // segments relative to the weakest and strongest of the four bikes.
                highlightedBike = param;
                if (getMenuId() == 12) {
                    Widget bars = getRootWidget().find(58);
                    int[] columns = {4, 3, 5};
                    for (int stat = 0; stat < 3; stat++) {
                        Widget row = bars.getChild(stat);
                        int column = columns[stat];
                        int max = Integer.MIN_VALUE;
                        int min = Integer.MAX_VALUE;
                        int value = 0;
                        for (int bike = 0; bike < 4; bike++) {
                            int v = Resources.value(115, bike, column);
                            if (column == 3) {
                                // For column 3 the value is the square root of column 3 times
                                // column 4, computed through FixedMath.sqrt.
                                v = FixedMath.sqrt(v * Resources.value(115, bike, 4));
                            }
                            if (v > max) {
                                max = v;
                            }
                            if (v < min) {
                                min = v;
                            }
                            if (bike == highlightedBike) {
                                value = v;
                            }
                        }
                        // With values 10, 20, 30 and 40 and bike 20 highlighted, filled is 1 +
                        // 4*10/30 = 2; the strongest bike gets 5 and the weakest 1.
                        int filled = 1 + 4 * (value - min) / (max - min);
                        Widget meter = row.find(61);
                        int i;
                        for (i = 0; i < filled; i++) {
                            meter.getChild(i).setFrame(Resources.spriteFrame(1, 0));
                        }
                        for (; i < 5; i++) {
                            meter.getChild(i).setFrame(Resources.spriteFrame(1, 1));
                        }
                    }
                    handleAction(23);
                }
                return;
            }
            case 48:
                handleAction(ItemId.make(49, param));
                return;
            case 49: {
                // Commits the highlighted bike to option 0 and prepares the mission; a mission
                // with a briefing text opens menu 29 first, otherwise the ride starts through
                // action 26.
                selectedBike = highlightedBike;
                storeOption(0, selectedBike);
                enterMission(0, currentMission);
                boolean briefing;
                if (briefingId >= 0) {
                    openMenu(29);
                    briefing = true;
                } else {
                    briefing = false;
                }
                if (!briefing) {
                    handleAction(ItemId.make(26, currentMission));
                    return;
                }
                break;
            }
            case 50:
                // Deletes both saved records, resets the stored bike and reloads defaults through
                // the normal loaders.
                Resources.deleteRecord(1);
                Resources.deleteRecord(2);
                storeOption(0, 0);
                loadProgress();
                loadHighScores();
                closeMenu();
                return;
            case 51:
                return;
            case 52:
                closeMenu();
                return;
            case 53:
                return;
            case 54: {
                // Adds a detail panel under a trophy row on focus; the check for an existing panel
                // 20 stops it being added twice.
                int trophy = ItemId.param(itemId);
                Widget list = getRootWidget().find(35);
                Widget item = list.getItem(trophy);
                Widget details = item.find(20);
                if (details == null) {
                    // The real description is shown when column 6 equals 1 or column 5 is nonzero;
                    // otherwise text 257 stands in.
                    int shown = (Resources.value(121, trophy, 6) == 1 ? 1 : 0) | (Resources.value(121, trophy, 5) != 0 ? 1 : 0);
                    int textId = Resources.value(121, trophy, 1);
                    if (shown == 0) {
                        textId = 257;
                    }
                    Widget panel = new Widget();
                    panel.loadTemplate(83, 20);
                    panel.setLayout(0);
                    panel.setAlign(20);
                    Widget spacer = new Widget();
                    spacer.loadTemplate(83, 26);
                    spacer.setAlign(4);
                    spacer.setSize(Texts.fontHeight(4), 1);
                    spacer.setPadding(24);
                    spacer.setColor(-7117306);
                    spacer.setHighlighted(true);
                    Widget text = new Widget();
                    text.loadTemplate(83, 16);
                    text.setAlign(4);
                    text.setPadding(4);
                    text.setColor(-11911904);
                    text.setHighlighted(true);
                    text.setText(textId);
                    panel.add(spacer);
                    panel.add(text);
                    item.add(panel);
                    handleAction(23);
                }
                return;
            }
            case 55: {
                // On blur the detail panel added by action 54 is removed again.
                int trophy = ItemId.param(itemId);
                Widget list = getRootWidget().find(35);
                Widget item = list.getItem(trophy);
                Widget details;
                if ((details = item.find(20)) != null) {
                    item.remove(details);
                }
                return;
            }
            case 56:
                // Stars are only awarded outside tutorials; a tutorial run lets the base class
                // handle the action.
                if (!isTutorial) {
                    awardStars(param);
                    return;
                }
                break;
            case 57: {
                final String[] values = new String[6];
                values[0] = Texts.get(-1);
                values[1] = Texts.get(-1);
                values[2] = Texts.get(-1);
                values[3] = Texts.get(-1);
                values[4] = Texts.get(-1);
                values[5] = Texts.get(-1);
                Texts.get(-1).toLowerCase();
                Log.print("Started more games...");
                Log.print("String params:");
                for (int i = 0; i < 6; ++i) {
                    Log.print("\t" + values[i]);
                }
                return;
            }
            case 58: {
                // Menu 7 is opened when a link is configured and is neither "nolink" nor "none";
                // menu 8 otherwise.
                final boolean hasLink = Links.url != null && !Links.url.equals("nolink") && !Links.url.equals("none");
                if (hasLink) {
                    openMenu(7);
                    return;
                }
                openMenu(8);
                return;
            }
            case 59: {
                String url = Links.url;
                // When cheat 9 is enabled a fixed address replaces the configured link.
                if (GameCanvas.getInstance().isCheatEnabled(9)) {
                    url = "http://www.google.com";
                }
                openUrl(url);
                return;
            }
            case 60:
                openMenu(30);
                return;
            default:
                super.handleAction(itemId);
                break;
        }
    }

    /**
     * Remembers the mode so action 34 can reapply it later.
     */
    public final void setInputMode(int mode) {
        this.inputMode = mode;
        super.setInputMode(mode);
    }

    /**
     * Opening the link stops the game; any exception is swallowed and the game keeps running.
     */
    private void openUrl(String url) {
        try {
            Browser.open(midlet, url);
            stop();
        } catch (Exception e) {
        }
    }

    /**
     * Adds param stars (a negative result is clamped to 0) and, when stars grow, builds one
     * announcement widget per unlock row whose threshold was reached.
     */
    private void awardStars(int param) {
        unlockedMissions = null;

        int newStars = stars + param;
        if (newStars < 0) {
            newStars = 0;
        }

        Log.print("Stars: " + stars + "->" + newStars);

        // Build the unlock announcements for every rank reached
        int id;
        // Example: stars 5 to 8 with thresholds 6, 8 and 10 from the first unreached row gives
        // announcements for the 6 and 8 rows, with 1 and 2 star icons; the row at 10 stops the
        // loop.
        if (newStars > stars && (id = findNextMission()) >= 0) {
            int i = 0;
            int unlockRank = Resources.value(119, id, 3);
            int sc = stars;
            for (; unlockRank <= newStars && id < 49; unlockRank = Resources.value(119, id, 3)) {
                if (unlockedMissions == null) {
                    unlockedMissions = new Vector();
                }
                int nameId = -1;
                String text = "";

                int unlockedMission;
                if ((unlockedMission = Resources.value(119, id, 0)) > 0) {
                    Log.print("Gained access to mission " + unlockedMission);
                    int trackId = Resources.value(118, unlockedMission, 2);
                    int index = Resources.value(118, unlockedMission, 3);
                    // Mission 21 is labelled with index 6 instead of its column 3 value.
                    if (unlockedMission == 21) {
                        index = 6;
                    }
                    nameId = 5;
                    text = Texts.get(Resources.value(48, trackId, 0)) + "-" + index;
                }

                int bikeId;
                if ((bikeId = Resources.value(119, id, 1)) > 0) {
                    // The bike and trick steps run after the mission step, so when one row unlocks
                    // several things, the last one found supplies the announcement text.
                    bikeMask |= 1 << bikeId;
                    Log.print("Gained access to Bike " + bikeId);
                    nameId = 6;
                    text = Texts.get(Resources.value(115, bikeId, 0));
                }

                int trickId;
                if ((trickId = Resources.value(119, id, 2)) > 0) {
                    trickMask |= 1 << trickId;
                    Log.print("Gained access to Trick " + trickId);
                    nameId = 7;
                    text = Texts.get(Resources.value(104, trickId, 0));
                }

                Widget n = new Widget();
                n.inflate(83, 84, 10);
                Widget buttonIcon = n.find(52);
                buttonIcon.setText(missionIconIds[i]);
                // Binds the per-slot icon text to the parameter just filled, so each announcement
                // shows its own name.
                Texts.setParam(nameId, text);
                Texts.setReference(missionIconIds[i], nameId);

                // Star icons equal the threshold gained over the previous row's threshold, with sc
                // tracking the running total.
                int gained = unlockRank - sc;
                sc += gained;
                Widget panel = n.find(73);
                for (int s = 0; s < gained; ++s) {
                    Widget star = new Widget();
                    star.loadTemplate(83, 54);
                    panel.add(star);
                }

                unlockedMissions.addElement(n);
                ++i;
                if (++id >= 49) {
                    break;
                }
            }
        }
        // Stat 1 mirrors the star total after every award.
        this.stars = newStars;
        updateStat(1, this.stars);
    }

    /**
     * Returns the first unlock row whose star threshold is above the current total, or -1 once all
     * 49 rows are reached.
     */
    private int findNextMission() {
        int id = -1;
        for (int i = 0; i < 49; ++i) {
            if (Resources.value(119, i, 3) > stars) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Customises menus as they are built, keyed by menu id or by screen id.
     */
    protected final void onMenuCreated(Widget node, int menu) {
        super.onMenuCreated(node, menu);
        if (menu == 6) {
            Widget img = node.find(8);
            // Gives image 8 the height of one line of font 0.
            img.setSize(0, Texts.fontHeight(0));
        } else if (node.getScreenId() == 8) {
            Widget container = node.find(6);
            Widget ramps = node.findDescendant(44);
            // The ramps widget is hidden when the mission has no stored best, though the star
            // icons and arrow are still added to it.
            if (!hasTimeLimit) {
                ramps.setVisibility(2);
            }
            for (int i = 0; i < pendingBonusCount; ++i) {
                final Widget star = new Widget();
                star.loadTemplate(83, 54);
                ramps.add(star);
            }
            Widget arrow = new Widget();
            arrow.loadTemplate(83, 52);
            ramps.add(arrow);
            if (missionType == 3) {
                // Insert the required trick icons per tier
                Widget moveList = node.findChild(48, -1);
                for (int i = 0; i < 3; ++i) {
                    Widget move = moveList.getChild(i);
                    Widget icon = move.find(52);
                    Widget iconBar = createTrickIconStrip(i, -1);
                    move.insert(icon.getIndex(), iconBar);
                }
            }

            Widget letterbox;
            if ((letterbox = node.find(22)) != null) {
                // Layout runs first so the bounds used below are current.
                node.layout(menuRect, this);
                Widget adBar = node.find(48);
                // Space between the container bottom and the letterbox, less the bar height; half
                // of it minus 2 pixels becomes the height of spacer 57.
                int barHeight = letterbox.getBounds().top
                        - container.getBounds().bottom
                        - adBar.getBounds().getHeight();
                if (barHeight > 0) {
                    Widget space = node.find(57);
                    space.setSize(screenWidth, (barHeight >> 1) - 2);
                }
            }
        } else if (menu == 15) {
            Widget header = node.find(67);
            // Condition 23 is true when the run earned a medal.
            if (checkCondition(23)) {
                if (bonusStars > 0) {
                    Widget ribbon = node.find(63);
                    for (int i = 0; i < bonusStars; ++i) {
                        Widget icon = new Widget();
                        icon.loadTemplate(83, 54);
                        ribbon.add(icon);
                    }

                    // Unlocked missions announcement
                    if (unlockedMissions != null) {
                        Widget unlocks = node.find(65);
                        for (int i = 0; i < unlockedMissions.size(); ++i) {
                            unlocks.add((Widget) unlockedMissions.elementAt(i));
                        }

                        Widget check;
                        if ((check = node.find(66)) != null) {
                            Widget checkmark = new Widget();
                            checkmark.loadTemplate(83, 44);
                            check.add(checkmark);
                        }
                    }
                    // Cleared here so the unlock announcements appear on one results screen only.
                    unlockedMissions = null;
                }
                header.setText(153);
                Widget results = node.find(68);
                results.setColor(-1072947132);
                results.setHighlighted(true);
            } else {
                Widget results = node.find(68);
                header.setText(154);
                results.setColor(-1057030144);

                Widget failText = new Widget();
                failText.loadTemplate(83, 70);
                failText.setText(85);

                Widget telemetryLayout = results.find(71);
                if (missionMode == 3) {
                    // In trick missions the failure screen lists the tier 0 tricks the player has
                    // not collected, because collectedMask returns the uncollected bits.
                    Widget missingTricks = createTrickIconStrip(0, collectedMask(player));
                    missingTricks.setAlign(3);
                    telemetryLayout.add(missingTricks);
                    telemetryLayout.setLayout(2);
                    telemetryLayout.setAlign(3);
                    telemetryLayout.setPadding(0);
                    failText.setAlign(6);
                    failText.setVAlign(6);
                    failText.setPadding(0);
                    failText.setMargin(10, 0);
                }
                telemetryLayout.add(failText);
                results.setHighlighted(true);
            }
        } else if (menu == 12) {
            Widget keyboard = node.find(58);
            // Adds the three stat rows that action 47 later fills with meters.
            int[] titles = {328, 329, 330};
            for (int i = 0; i < 3; ++i) {
                Widget row = new Widget();
                row.inflate(83, 84, 6);
                keyboard.add(row);
                row.setTitle(titles[i]);
            }
        } else if (menu == 32) {
            // Tricks come in three groups of four; each set bit of shownGroups marks a group
            // header already added.
            int shownGroups = 0;
            int index = 0;
            for (int i = 0; i < 12; ++i) {
                if (isTrickUnlocked(i)) {
                    // Header row before the first trick of each group
                    for (int t = 0; t < 3; ++t) {
                        // Every group up to the current trick's group gets its header once, so a
                        // group whose tricks are all locked still gets a header when a later
                        // group's trick is shown.
                        if (i >= t << 2 && (shownGroups & 1 << t) == 0) {
                            Widget row = new Widget();
                            row.loadTemplate(83, 36);
                            row.setAlign(3);
                            row.setLayout(2);

                            Widget rowIcon = new Widget();
                            rowIcon.loadTemplate(83, 30);
                            rowIcon.setText(skillIconIds[t]);
                            rowIcon.setAlign(3);
                            rowIcon.setVAlign(3);
                            row.add(rowIcon);

                            index = appendRow(node, row, index);
                            shownGroups |= 1 << t;
                        }
                    }

                    Widget row = new Widget();
                    row.loadTemplate(83, 36);
                    row.setLayout(2);
                    row.setExpand(true);

                    Widget rowBg = new Widget();
                    rowBg.loadTemplate(83, 26);
                    row.add(rowBg);

                    Widget trickIcon = new Widget();
                    trickIcon.loadTemplate(83, 30);
                    // i >> 2 picks the group text and i & 3 the position within the group.
                    trickIcon.setText(trickGroupTextIds[i >> 2]);
                    row.add(trickIcon);

                    Widget trickImg = new Widget();
                    trickImg.loadTemplate(83, 30);
                    trickImg.setAlign(6);
                    trickImg.setText(emptyIds[i & 3]);
                    row.add(trickImg);

                    Widget trickName = new Widget();
                    trickName.loadTemplate(83, 27);
                    trickName.setFrame(Resources.spriteFrame(10, i));
                    row.add(trickName);

                    Widget strengthMeter = new Widget();
                    strengthMeter.loadTemplate(83, 20);
                    strengthMeter.setLayout(4);
                    strengthMeter.setAlign(20);

                    Widget leftStrength = new Widget();
                    leftStrength.loadTemplate(83, 30);
                    leftStrength.setStyle(4);
                    leftStrength.setText(Resources.value(104, i, 0));
                    strengthMeter.add(leftStrength);

                    Widget rightStrength = new Widget();
                    rightStrength.loadTemplate(83, 30);
                    rightStrength.setStyle(4);
                    rightStrength.setText(Resources.value(104, i, 1));
                    strengthMeter.add(rightStrength);

                    row.add(strengthMeter);
                    index = appendRow(node, row, index);
                }
            }
        } else if (menu == 29) {
            Widget title = node.find(6);
            title.setText(303);
            Widget body = node.find(15);
            body.setText(briefingId);
        }
        // Screens wider than 1540/1024 (about 1.5) widen the items of screen 13 to three quarters
        // of the width; 800x480 gives 1706 and qualifies, 480x320 gives 1536 and does not.
        if ((screenWidth << 10) / screenHeight > 1540 && node.getScreenId() == 13) {
            int width = screenWidth * 3 / 4;
            Widget[] items = new Widget[10];
            int count = node.collect(15, items, 0);
            for (int i = 0; i < count; ++i) {
                items[i].setSize(width, 0);
            }
        }
    }

    /**
     * Builds list rows for the stats list (105) and the trophies list (121) and decorates mission
     * buttons (118) with medal frames.
     */
    protected final void fillList(Widget item, int listId) {
        if (listId == 105) {
            final int le = Resources.value(listTableId, 3);
            final int ta = Resources.value(listTableId, 4);

            int count = Resources.rowCount(listId);
            int j = 0;
            for (int i = 0; i < count; ++i) {
                int labelId = Resources.value(listId, i, 0);
                int value = Resources.value(listId, i, 4);
                int valueTextId = Resources.value(listId, i, 3);
                int format = Resources.value(listId, i, 2);
                // Rows with bit 0 of column 5 set are left out of the stats list.
                if ((Resources.value(listId, i, 5) & 1) == 0) {
                    switch (format) {
                        case 6:
                            // Distances are scaled by 1380/1024 before formatting, so 1000 becomes
                            // 1347.
                            Texts.set(valueTextId, Texts.formatDistance(value * 1380 >> 10));
                            break;
                        case 7:
                            Texts.set(valueTextId, Texts.formatClock(value));
                            break;
                        case 8:
                            Texts.set(valueTextId, Texts.formatPercent(value));
                            break;
                        default:
                            Texts.set(valueTextId, String.valueOf(value));
                            break;
                    }
                    Widget h = new Widget();
                    h.inflate(le, ta, 34);
                    Widget label = h.getChild(0);
                    Widget text = h.getChild(1);
                    label.setMargin(8, 0);
                    text.setMargin(8, 0);
                    label.setText(labelId);
                    text.setText(valueTextId);
                    j = appendRow(item, h, j);
                }
            }
            return;
        }
        if (listId == 121) {
            final int le = Resources.value(listTableId, 3);
            final int ta = Resources.value(listTableId, 4);

            int count = Resources.rowCount(listId);
            int j = 0;
            for (int i = 0; i < count; ++i) {
                int labelId = Resources.value(listId, i, 0);
                int valueTextId = Resources.value(listId, i, 2);
                int requirement = Resources.value(listId, i, 3);
                int awarded = Resources.value(listId, i, 5);
                Widget h = new Widget();
                h.inflate(le, ta, 34);
                h.setExpand(true);
                // Focus and blur actions carry the row index in the upper bits, so actions 54 and
                // 55 know which trophy to expand.
                h.setFocusAction(54 | i << 10);
                h.setBlurAction(55 | i << 10);
                Widget label = h.getChild(0);
                Widget text = h.getChild(1);
                // An awarded trophy shows text 148, one with no requirement text 155, and one with
                // a stat condition (type 16) shows progress towards its target.
                if (awarded != 0) {
                    Texts.set(valueTextId, Texts.get(148));
                } else if (requirement == 0) {
                    Texts.set(valueTextId, Texts.get(155));
                } else {
                    int condition = Resources.value(listId, i, 4);
                    if ((condition & 0x3ff) == 16) {
                        Texts.set(valueTextId, Texts.formatProgress(Resources.value(105, ItemId.statIndex(condition), 4), ItemId.statValue(condition)));
                    }
                }
                label.setMargin(8, 0);
                text.setMargin(8, 0);
                label.setText(labelId);
                text.setText(valueTextId);
                j = appendRow(item, h, j);
            }
            return;
        }
        if (listId == 118) {
            Widget buttons = item.find(22);
            int count = buttons.getChildCount();
            for (int j = 0; j < count; ++j) {
                Widget button = buttons.getChild(j);
                final int id = button.getActionId();
                // Only buttons whose action is 28 (select mission) are mission buttons; the
                // mission number is in the action's upper bits.
                if ((id & 0x3ff) == 28) {
                    final int mission = id >> 10;
                    // Locked missions show a fixed locked frame; unlocked ones show the frame from
                    // table 80 for their best medal.
                    int rank = Resources.spriteFrame(0, 4);
                    if (isMissionAvailable(mission)) {
                        rank = Resources.value(80, getMissionStat(mission), 1);
                    }
                    Widget starSlot;
                    if ((starSlot = button.getSlot(0)) != null) {
                        final Widget panelStars = button.getGroup(starSlot.getGroupId());
                        panelStars.setLayout(2);
                        starSlot.setFrame(rank);
                    }
                    Widget trackTitle;
                    // A title slot without text gets the mission type name.
                    if ((trackTitle = button.getSlot(1)).getTextId() < 0) {
                        trackTitle.setText(missionTypeIcon(mission));
                    }
                }
            }
        }
    }

    /**
     * Adjusts layouts after menus are measured: indents the trick list, centres the results row
     * and gives equal widths to buttons on menus 13 and 14.
     */
    protected final void layoutItems(int menu) {
        if (menu == 32) {
            Widget root = activeMenu;
            Widget list = root.find(35);
            list.clear();
            list.setAlign(3);
            int width = list.getBounds().getWidth();
            // A tenth of the free width becomes the indent of the first child; the rest, halved,
            // becomes the margin of the fourth child.
            int free = menuRect.getWidth() - width;
            int indent = free / 10;
            int rest = free - indent;
            int count = list.getChildCount();
            for (int i = 0; i < count; ++i) {
                Widget row = list.getChild(i);
                row.setPadding(4);
                if (row.getChildCount() > 3) {
                    row.getChild(0).setSize(indent, 1);
                    row.getChild(3).setMargin(rest >> 1, 0);
                }
            }
            root.layout(root.getBounds(), this);
            return;
        }
        if (menu != 13 && menu != 14) {
            if (menu == 15) {
                Widget root = activeMenu;
                root.layout(root.getBounds(), this);
                Widget bar;
                if ((bar = root.find(79)) != null) {
                    bar.setSize(canvasWidth, bar.getBounds().getHeight());
                    Widget row;
                    if ((row = root.find(76)) != null) {
                        Widget first = row.find(77);
                        first.layout(first.getBounds(), this);
                        // Sums the widths of the two row parts and the result text so the spacer
                        // can centre the row.
                        int total = 0 + first.getBounds().getWidth();
                        Widget second = row.find(80);
                        second.layout(second.getBounds(), this);
                        total += second.getBounds().getWidth();
                        Widget score = root.find(78);
                        score.layout(score.getBounds(), this);
                        total += Texts.measure(152, score.getStyle());
                        // Shift binds looser than subtraction, so this is (canvasWidth - total) /
                        // 2.
                        int spacing = canvasWidth - total >> 1;
                        Widget spacer = row.find(26);
                        spacer.setSize(spacing, spacer.getBounds().getHeight());
                        spacer.layout(spacer.getBounds(), this);
                    }
                    root.layout(root.getBounds(), this);
                }
            }
            return;
        }
        // Give all buttons the width of the widest one
        Widget root = activeMenu;
        // Collects up to three buttons of type 50; all get the widest width plus 4 pixels.
        Widget[] buttons = new Widget[3];
        int count = root.collect(50, buttons, 0);
        int mWidth = 0;
        for (int i = 0; i < count; ++i) {
            int barWidth;
            if ((barWidth = buttons[i].getBounds().getWidth()) > mWidth) {
                mWidth = barWidth;
            }
        }
        mWidth += 4;
        for (int i = 0; i < count; ++i) {
            buttons[i].setSize(mWidth, 0);
        }
        handleAction(23);
    }

    /**
     * Types 24, 28 and 29 use badge style 3 when disabled, 2 when selected and enabled, and 1
     * otherwise; when selected, the slider grows to 1/24 of the screen width (10 px on 240).
     */
    private void updateButton(Widget button, boolean selected) {
        switch (button.getType()) {
            case 24:
            case 28:
            case 29: {
                final Widget badge = button.getChild(0);
                final Widget slider = button.find(26);
                if (!button.isEnabled()) {
                    badge.setStyle(3);
                } else {
                    badge.setStyle(1);
                }
                if (selected) {
                    if (badge.getStyle() == 1) {
                        badge.setStyle(2);
                    }
                    button.setHighlighted(true);
                    slider.setSize(screenWidth / 24, 0); // slide to right
                } else {
                    if (badge.getStyle() == 2) {
                        badge.setStyle(1);
                    }
                    button.setHighlighted(false);
                    slider.setSize(0, 0); // reset position
                }
                handleAction(23);
                return;
            }
            case 36:
                // Trophy rows highlight in a fixed colour, except on screens 35 and 36.
                if (button.getScreenId() != 36 && button.getScreenId() != 35) {
                    button.setColor(-1334006);
                    button.setHighlighted(selected);
                }
                break;
            default:
                break;
        }
    }

    protected final void onItemFocus(Widget ui) {
        super.onItemFocus(ui);
        // Focus and blur both draw the unselected look; only selection passes true.
        updateButton(ui, false);
    }

    protected final void onItemBlur(Widget ui) {
        super.onItemBlur(ui);
        updateButton(ui, false);
    }

    protected final void onItemSelect(Widget ui) {
        super.onItemSelect(ui);
        updateButton(ui, true);
    }

    protected final void onLoadSettings() {
        super.onLoadSettings();
        // Text parameter 0 takes the application's version property; texts 295–297 are set to
        // fixed numbers.
        Texts.setParam(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
        Texts.set(295, String.valueOf(7000));
        Texts.set(296, String.valueOf(15000));
        Texts.set(297, String.valueOf(25000));
        // When settings reload while paused, the mission texts are rebuilt so the pause menu shows
        // current text.
        if (state == 11) {
            if (isIdle()) {
                Texts.setReference(150, missionTypeIcon(missionId));
            }
            loadMission(missionId);
        }
        Rider.resetCalibration();
    }

    /**
     * Ends a run once: finishes the player if it has not reached state 3, then grades it unless
     * the player fell.
     */
    private void startRound(int outcome) {
        if (!introShown) {
            Rider rider = player;
            if (rider.getState() != 3) {
                rider.finish();
            }
            if (!missionFailed) {
                calculateResults(outcome, rider);
            }
        }
        introShown = true;
    }

    /**
     * A non-negative outcome forces the medal and skips grading, the record check and text 152; -1
     * grades the rider against the mission's thresholds.
     */
    private void calculateResults(int outcome, Rider rider) {
        boolean scoreBased = false;
        this.missionResult = 0;
        if (outcome >= 0) {
            this.missionResult = outcome;
        } else {
            // Columns 6, 5 and 4 of table 118 are the bronze, silver and gold thresholds.
            final int bronze = Resources.value(118, missionId, 6);
            final int silver = Resources.value(118, missionId, 5);
            final int gold = Resources.value(118, missionId, 4);

            switch (missionMode) {
                case 0:
                case 1: {
                    // Time based: lower is better
                    int time = rider.getTime();
                    // Lower is better: with gold 3000, silver 3600 and bronze 4200, a time of 3500
                    // gives 2 and 4500 gives 0.
                    this.missionResult = time <= gold ? 3 : time <= silver ? 2 : time <= bronze ? 1 : 0;
                    break;
                }
                case 2:
                    scoreBased = true;
                    this.missionResult = computeResult(rider, bronze, silver, gold);
                    break;
                case 3: {
                    scoreBased = true;
                    final int bronzeTricks = Resources.value(118, missionId, 10);
                    final int silverTricks = Resources.value(118, missionId, 9);
                    // Trick missions need both the tier's score and every trick in that tier's
                    // mask (columns 8, 9 and 10 for gold, silver and bronze).
                    this.missionResult = hasEnoughScore(rider, gold, Resources.value(118, missionId, 8))
                            ? 3
                            : hasEnoughScore(rider, silver, silverTricks)
                            ? 2
                            : hasEnoughScore(rider, bronze, bronzeTricks) ? 1 : 0;
                    break;
                }
                case 4:
                    scoreBased = true;
                    this.missionResult = computeResult(rider, bronze, silver, gold);
                    break;
                case 5:
                    scoreBased = true;
                    this.missionResult = computeResult(rider, bronze, silver, gold);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown mission type!");
            }
            // appendScore sets newRecord again when the run beats the stored best; text 152 gets
            // the record label and the value.
            newRecord = false;
            StringBuffer bsb = new StringBuffer();
            if (scoreBased) {
                int score = rider.getScore();
                appendScore(score, 1, bsb);
                bsb.append(score);
            } else {
                int time = rider.getTime();
                appendScore(time, -1, bsb);
                bsb.append(formatTime(0, time));
            }
            Texts.set(152, bsb.toString());
            Log.print("############################");
            Log.print("###   MISSION: " + missionId);
            Log.print("###   TIME: " + formatTime(0, rider.getTime()));
            Log.print("###   TICKS: " + rider.getTime());
            Log.print("###   SCORE: " + rider.getScore());
            Log.print("############################");
        }
        final int off = missionId * 7;
        final int starsOld = missionStats[off + 1];
        final int starsNew = this.missionResult;
        this.bonusStars = 0;
        // Only a better medal counts; table 80 column 2 maps a medal to stars, and the difference
        // is sent as action 56 with the stars in the upper bits.
        if (starsNew > starsOld) {
            if (!isTutorial) {
                int prevStars = Resources.value(80, starsOld, 2);
                this.bonusStars = Resources.value(80, starsNew, 2) - prevStars;
                handleAction(56 | this.bonusStars << 10);
            }
            missionStats[off + 1] = this.missionResult;
        }
        updateMissionStats(this.missionResult);
    }

    /**
     * Updates per-mode, per-medal and total-run counters, then recomputes the completion
     * percentages and checks every trophy.
     */
    private void updateMissionStats(int result) {
        switch (missionMode) {
            case 0:
            case 1:
                updateStat(10, 1);
                break;
            case 4:
                updateStat(11, 1);
                break;
            case 5:
                updateStat(12, 1);
                break;
            default:
                updateStat(9, 1);
                break;
        }
        updateStat(7, 1);

        if (result == 0) {
            updateStat(15, 1);
        } else if (result == 1) {
            updateStat(16, 1);
        } else if (result == 2) {
            updateStat(17, 1);
        } else if (result == 3) {
            updateStat(18, 1);
        }

        if (newRecord) {
            updateStat(13, 1);
        }

        int missionStarCount = 0;
        int offset = 0;
        // Stat 2 is total medals over the 150 possible (50 missions x 3), so 75 medals gives 50.
        for (int i = 0; i < 50; ++i) {
            missionStarCount += missionStats[offset + 1];
            offset += 7;
        }
        updateStat(2, missionStarCount * 100 / 150);

        // Each call checks one trophy row, so 24 calls cover all rows unless blinkTimer is
        // counting, in which case the calls only count it down.
        for (int i = 0; i < 24; ++i) {
            missionIndex = i;
            advanceTelemetry();
        }

        int trophyCount = 0;
        for (int i = 0; i < 24; ++i) {
            if (Resources.value(121, i, 5) != 0) {
                ++trophyCount;
            }
        }
        // Trophy percentage against 23, capped at 100 because 24 rows exist.
        updateStat(3, Math.min(100, trophyCount * 100 / 23));

        int nextMission = -1;
        for (int i = 0; i < 49; ++i) {
            if (Resources.value(119, i, 3) > stars) {
                nextMission = i;
                break;
            }
        }
        int unlocked = nextMission;
        if (nextMission < 0) {
            unlocked = 49;
        }
        // Unlock progress is the index of the first unreached unlock row out of 49, or 49 when all
        // are reached.
        updateStat(4, unlocked * 100 / 49);

        // 222 is 49 unlock rows + 23 trophies + 150 medals, so stat 0 is overall completion in
        // percent.
        updateStat(0, (unlocked + trophyCount + missionStarCount) * 100 / 222);

        // A second pass lets trophies that depend on the percentages just written be awarded.
        for (int i = 0; i < 24; ++i) {
            missionIndex = i;
            advanceTelemetry();
        }
        missionIndex = 0;
    }

    /**
     * multiplier 1 means higher is better and -1 lower is better: a time of 3500 against a best of
     * 3600 gives -3600 < -3500, so it becomes the record; a stored 0 counts as no record.
     */
    private void appendScore(int value, int multiplier, StringBuffer bsb) {
        int previous;
        if ((previous = getMissionStars(missionId)) == 0
                || previous * multiplier < value * multiplier) {
            missionStats[3 + missionId * 7] = value;
            newRecord = true;
        }

        if (newRecord) {
            bsb.append(Texts.get(84));
            bsb.append(" ");
        }
    }

    /**
     * Returns 3, 2, 1 or 0 for the highest score threshold reached.
     */
    private static int computeResult(Rider rider, int bronze, int silver, int gold) {
        int score;
        if ((score = rider.getScore()) >= gold) {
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

    // Bits of the tricks that have not been collected
    private static int collectedMask(Rider rider) {
        int mask = 0;
        int[] collectibles = rider.getCollected();
        for (int i = 0; i < 12; ++i) {
            if (collectibles[i] > 0) {
                mask |= 1 << i;
            }
        }
        // With tricks 0 and 2 collected, mask is 0b101 and the result has every bit set except 0
        // and 2.
        return ~mask;
    }

    /**
     * Fails when any required trick is still uncollected; with requiredTricks 0 only the score
     * decides.
     */
    private boolean hasEnoughScore(Rider rider, int minScore, int requiredTricks) {
        if ((collectedMask(rider) & requiredTricks) != 0) {
            return false;
        }
        if (rider.getScore() < minScore) {
            return false;
        }
        return true;
    }

    public final boolean isTrickUnlocked(int trick) {
        int bit = 1 << trick;
        // Owned tricks, the tutorial's unlockMask or cheat 1 all count.
        return ((trickMask | unlockMask) & bit) == bit || isCheatEnabled(1);
    }

    /**
     * Drops the other ramp and trick keys after one is taken, so only one action registers per
     * frame.
     */
    private void clearKeys() {
        consumeKey(129);
        consumeKey(520);
        consumeKey(8196);
        consumeKey(2050);
        consumeKey(1040);
    }

    /**
     * Per-frame driver: advances startup states, steps the world, handles riding input and ticks,
     * then updates debug texts and the base class.
     */
    protected final void update() {
        switch (state) {
            case 1:
                if (skipState == state) {
                    setState(2);
                }
                break;
            case 2:
                // Until condition 5 holds, action 9 is sent each frame; after that, state 3
                // begins.
                if (!checkCondition(5)) {
                    handleAction(9);
                    break;
                }
                setState(3);
                break;
            case 3:
                // Waits for timer 0 or a skip, starts a new game, then shows control selection
                // (state 4) when condition 6 holds, otherwise applies the default controls.
                if (!isTimerDone(0) && skipState != state) {
                    break;
                }
                newGame();
                if (checkCondition(6)) {
                    setState(4);
                    break;
                }
                setOption(3, defaultControls);
                setState(5);
                break;
            case 6:
                if (!isTimerDone(0) && skipState != state) {
                    break;
                }
                setState(7);
                break;
            case 7:
                if (!isTimerDone(1) && skipState != state) {
                    break;
                }
                onRetry();
                break;
            default:
                break;
        }
        // Once loading reaches 1024 on menu 6, resources 58, 35 and 12 are loaded.
        if (menuId == 6 && loadFraction >= 1024) {
            Resources.load(58);
            Resources.load(35);
            Resources.load(12);
        }
        // Nothing moves while a fullscreen menu covers the game; outside riding states one whole
        // step runs per frame.
        if (!isFullscreenMenu(activeMenu)) {
            if (state != 9 && state != 10 && pendingAction < 0) {
                stepWorld(1024);
            } else {
                if (state == 9) {
                    Rider rider = player;
                    int input = 0;
                    // Key priority is 1040, 129, 8196, giving inputs 1024, 64 and 128; keys 520
                    // and 2050 (inputs 256 and 512) only count while airborne.
                    if (rider.isControllable()) {
                        if (consumeKey(1040)) {
                            input = 1024;
                            clearKeys();
                        } else if (consumeKey(129)) {
                            input = 64;
                            clearKeys();
                        } else if (consumeKey(8196)) {
                            input = 128;
                            clearKeys();
                        } else if (rider.isAirborne()) {
                            if (consumeKey(520)) {
                                input = 256;
                            } else if (consumeKey(2050)) {
                                input = 512;
                            }
                        }
                    }
                    rider.setInput(input);
                }
                // Fixed step physics: run one tick per accumulated 1024 units
                frameDelta = player.getTimeScale();
                tickRemainder += frameDelta;
                if (tickRemainder >= 1024) {
                    ticksToRun = tickRemainder >> 10;
                    tickRemainder &= 0x3ff;
                    frameDelta = FixedMath.clamp(frameDelta, 1843, 1843);
                }
                stepWorld(1024);
                while (--ticksToRun >= 0) {
                    tickCount++;
                    Rider rider = player;
                    if (state == 9) {
                        // A true result means the rider fell and was respawned, so held directions
                        // are ignored for that tick.
                        if (!updatePlayer(rider)) {
                            if (isUpHeld()) {
                                rider.press(2);
                            }
                            if (isDownHeld()) {
                                rider.press(4);
                            }
                            if (isLeftHeld()) {
                                rider.press(16);
                            }
                            if (isRightHeld()) {
                                rider.press(32);
                            }
                        }
                    } else if (state == 10) {
                        updatePlayer(rider);
                    }
                    // Wingmen are updated after the player in the same tick; empty slots are
                    // skipped.
                    int count = wingmen.length;
                    for (int i = 0; i < count; i++) {
                        Rider wingman;
                        if ((wingman = wingmen[i]) != null) {
                            wingman.update(world);
                        }
                    }
                    Rider current = player;
                    // The first time the player reaches state 3 in a normal run the run is graded.
                    if (!introShown && current.getState() == 3 && isIdle()) {
                        startRound(-1);
                    }
                    if (state == 9) {
                        // Event 16 starts a 255 screen shake and counts stat 6 and mission stat 5.
                        if (current.hasEvent(16)) {
                            shakeAmount = 255;
                            updateStat(6, 1);
                            bumpMissionStat(5, 1);
                        }
                        if (current.hasEvent(8)) {
                            updateStat(21, current.getJumpLength(true));
                            updateStat(19, current.getJumpHeight(true));
                            updateStat(20, current.getJumpSpin());
                        }
                        if (current.getState() == 2) {
                            updateStat(22, current.getSpeed());
                        }
                        if (current.hasLanded()) {
                            current.clearLanded();
                        }
                        int landedTrick;
                        if ((landedTrick = current.takeLandedTrick()) >= 0) {
                            updateStat(5, 1);
                            // Tricks 0–3, 4–7 and 8 upward count towards stats 25, 26 and 27.
                            if (landedTrick < 4) {
                                updateStat(25, 1);
                            } else if (landedTrick < 8) {
                                updateStat(26, 1);
                            } else {
                                updateStat(27, 1);
                            }
                        }
                    }
                    switch (state) {
                        case 9:
                        case 10:
                            if (state == 9) {
                                advanceTelemetry();
                            }
                            if (state == 10) {
                                // Non-idle runs always check trophy row 19.
                                missionIndex = 19;
                                advanceTelemetry();
                            }
                            // A player in state 3 or 4 ends the run; setState(12) leads on to
                            // state 8, so the remaining ticks this frame skip the riding blocks.
                            if (current.getState() != 3 && current.getState() != 4) {
                                continue;
                            }
                            setState(12);
                            continue;
                        default:
                            continue;
                    }
                }
                // The fraction left below one tick is passed on after the whole ticks.
                stepWorld(tickRemainder);
                if (isIdle()) {
                    // Cheats 4, 3 and 2 force medals 3, 2 and 1 at once.
                    if (isCheatEnabled(4)) {
                        startRound(3);
                    } else if (isCheatEnabled(3)) {
                        startRound(2);
                    } else if (isCheatEnabled(2)) {
                        startRound(1);
                    }
                }
            }
        }
        // Cheat 0 shows frame rate and frame time as "fps(ms)" in text 318; cheat 5 shows free
        // memory in text 319.
        if (isCheatEnabled(0)) {
            int rate = fps;
            int millis = frameMillis;
            debugText.setLength(0);
            debugText.append(rate);
            debugText.append('(');
            debugText.append(millis);
            debugText.append(')');
            Texts.set(318, debugText.toString());
        }
        if (isCheatEnabled(5)) {
            Texts.set(319, String.valueOf(Runtime.getRuntime().freeMemory()));
        }
        super.update();
    }

    /**
     * In menus from menu 5 back quits the mission; in other menus it opens options unless they are
     * already open; while riding it pauses.
     */
    public final synchronized void onBack() {
        if (state == 8) {
            if (menuId == 5) {
                handleAction(35);
                return;
            }
            if (lastMenuId == 5) {
                handleAction(35);
                return;
            }
        }
        if (state != 9 && state != 10) {
            if (state == 8 && menuId != 16) {
                suspendGame();
                handleAction(33);
            }
            return;
        }
        suspendGame();
        handleAction(36);
    }

    // Checks one trophy per call and awards it when its condition holds
    private void advanceTelemetry() {
        if (blinkTimer <= 0) {
            final int[] statTelemetry = Resources.getTable(121);
            final int telemetryOffset = missionIndex * 7;
            if (statTelemetry[telemetryOffset + 5] == 0 && checkCondition(statTelemetry[telemetryOffset + 4])) {
                blinkTimer = 90;
                int seconds = (int) ((System.currentTimeMillis() - missionStartTime) / 1000L);
                Resources.set(121, missionIndex, 5, seconds);
                int nameId = Resources.value(121, missionIndex, 0);
                Widget panel;
                if ((panel = activeMenu.find(74)) != null) {
                    panel.setTitle(nameId);
                    panel.setLayout(4);
                }
            }
            missionIndex++;
            if (missionIndex >= 24) {
                missionIndex = 0;
            }
            return;
        }
        blinkTimer--;
    }

    public void onDestroy() {
        unloadLevel();
        saveProgress();
        saveHighScores();
        super.onDestroy();
    }

    /**
     * Low ten bits pick the condition and the upper bits are its parameter; unknown types go to
     * the base class.
     */
    public final boolean checkCondition(int condition) {
        int param = condition >> 10;
        switch (condition & 0x3ff) {
            case 8:
                return state > 3;
            case 11:
                // Coming back from menu 3 counts only outside the paused state.
                if (lastMenuId == 3) {
                    if (lastMenuId == param) {
                        return state != 11;
                    }
                }
                return lastMenuId == param;
            case 12:
                return blinkTimer > 0;
            case 16:
                return Resources.value(105, ItemId.statIndex(condition), 4) >= ItemId.statValue(condition);
            case 17:
                return hasTimeLimit;
            case 18:
                return hasTrick(param);
            case 19:
                return isMissionAvailable(param);
            case 20: {
                // Bike choice is offered only outside tutorials and when more than one bike is
                // owned.
                int bikes = 0;
                for (int i = 0; i < 4; i++) {
                    if (hasBike(i)) {
                        bikes++;
                    }
                }
                return !isTutorial && bikes > 1;
            }
            case 21:
                return hasBike(param);
            case 22:
                return nextUnlockedMission(missionId) >= 0;
            case 23:
                return missionResult != 0;
            case 24:
                return missionResult == 0;
            case 25:
                return unlockedMissions != null;
            case 26:
                return hasBonus;
            case 27:
                return missionResult == param;
            case 28:
                return getMissionStat(param) > 0;
            case 29:
                return newRecord;
            case 30:
                return Links.url != null && (Links.url == null || !Links.url.equals("none"));
            default:
                return super.checkCondition(condition);
        }
    }

    public final byte[] getFrameBytes(int index) {
        return frameBytes[index];
    }

    public final byte[] getBitmapBytes(int index) {
        return bitmapBytes[index];
    }

    /**
     * Column 11 names the data resource for a mission; a negative id gives null.
     */
    public static byte[] getMissionData(int mission) {
        int dataId;
        if ((dataId = Resources.value(118, mission, 11)) >= 0) {
            return Resources.loadData(dataId);
        }
        return null;
    }

    /**
     * Reads the best medal of a mission.
     */
    private int getMissionStat(int mission) {
        return missionStats[1 + mission * 7];
    }

    /**
     * Only the very next mission is considered; past the last of 50 or when it is locked the
     * result is -1.
     */
    private int nextUnlockedMission(int mission) {
        if (++mission < 50 && isMissionAvailable(mission)) {
            return mission;
        }
        return -1;
    }

    /**
     * A negative column 14 means no unlock is needed; otherwise the unlock row's star threshold
     * must be reached, or cheat 1 must be enabled.
     */
    private boolean isMissionAvailable(int mission) {
        int unlock;
        if ((unlock = Resources.value(118, mission, 14)) < 0) {
            return true;
        }
        int required = Resources.value(119, unlock, 3);
        boolean reached = stars >= required;
        boolean cheat = isCheatEnabled(1);
        if (!reached && !cheat) {
            return false;
        }
        return true;
    }

    // Column 1 of the stats table selects how a new value is merged
    private static void updateStat(int stat, int value) {
        int mode = Resources.value(105, stat, 1);
        long total = Resources.value(105, stat, 4);
        switch (mode) {
            case 3:
                if (value > total) {
                    total = value;
                }
                break;
            case 4:
                total = value;
                break;
            default:
                total += (long) value;
                break;
        }
        if (total > 2147483647L) {
            total = 2147483647L;
        }
        Resources.set(105, stat, 4, (int) total);
    }

    /**
     * Mode 0 is a normal run; modes 1–3 clear isIdle through inMenu and inBriefing, so missionId
     * and its stats stay unchanged.
     */
    private void enterMission(int mode, int mission) {
        pendingAction = -1;
        inMenu = mode == 2 || mode == 1;
        inBriefing = mode == 3;
        if (isIdle()) {
            this.missionId = mission;
            missionMode = Resources.value(118, mission, 0);
            Texts.setReference(150, missionTypeIcon(this.missionId));
            bumpMissionStat(2, 1);
        }
        int bike = getOption(0);
        int controls = getOption(1);

        // Missions with level 0 force bike 0.
        if (Resources.value(118, mission, 2) == 0) {
            bike = 0;
        }

        loadMissionConfig(mission, mode, bike, controls);

        int type = Resources.value(118, mission, 0);
        int handicap = -1;
        // Mission types 4 and 5 give the player modes 2 and 4; other types -1.
        if (type == 4) {
            handicap = 2;
        } else if (type == 5) {
            handicap = 4;
        }
        player.setMode(handicap);

        // Mission 6 gets player flag 2048.
        if (mission == 6) {
            player.addFlags(2048);
        }
    }

    /**
     * Resets per-attempt flags and reads the spawn point from the stage's object table, which it
     * loads first.
     */
    public void loadMissionConfig(int mid, int mode, int bike, int controls) {
        blinkTimer = 0;
        unlockMask = 0;
        missionFailed = false;
        introShown = false;
        inBriefing = mode == 3;
        if (isIdle()) {
            int leagues = 0;
            for (int i = 0; i < 6; ++i) {
                if (hasTrick(i)) {
                    leagues |= 1 << i;
                }
            }
            // Level 0 marks a tutorial; its three trick columns go into unlockMask and its two
            // text ids become references 136 and 137.
            isTutorial = Resources.value(118, mid, 2) == 0;
            if (isTutorial) {
                unlockMask |= Resources.value(118, mid, 10);
                unlockMask |= Resources.value(118, mid, 9);
                unlockMask |= Resources.value(118, mid, 8);
                Texts.setReference(136, Resources.value(118, mid, 12));
                Texts.setReference(137, Resources.value(118, mid, 13));
            }
        }
        int stageId = Resources.value(118, mid, 1);
        int vt = Resources.value(118, mid, 7);
        int objects;
        Resources.loadTable(objects = Resources.value(110, stageId, 7));
        if (vt >= 0) {
            spawnX = Resources.value(objects, vt, 0);
            spawnY = Resources.value(objects, vt, 1);
            return;
        }
        spawnX = -1;
        spawnY = -1;
    }

    /**
     * True when some mission whose level column matches the argument is available, checked through
     * condition 19.
     */
    private boolean hasTrick(int league) {
        for (int mission = 0; mission < 50; mission++) {
            if (league == Resources.value(118, mission, 2)) {
                if (checkCondition(19 | mission << 10)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds one to the given slot among the current mission's seven stats.
     */
    private void bumpMissionStat(int stat, int amount) {
        final int statOffset = missionId * 7 + stat;
        missionStats[statOffset]++;
    }

    /**
     * Prepares the mission menu: type name in text 27, threshold texts 85–87, best value in
     * parameter 8 and the next unlock in reference 28.
     */
    private void loadMission(int mission) {
        this.currentMission = mission;
        missionType = Resources.value(118, mission, 0);
        isTutorial = Resources.value(118, mission, 2) == 0;
        if (isTutorial) {
            Texts.setReference(331, Resources.value(118, mission, 15));
        }
        briefingId = Resources.value(118, mission, 12);

        Texts.set(27, Texts.get(missionTypeIcon(mission)));

        final int bronzeThreshold = Resources.value(118, mission, 6);
        final int silverThreshold = Resources.value(118, mission, 5);
        final int goldThreshold = Resources.value(118, mission, 4);
        setThresholdText(85, missionType, bronzeThreshold);
        setThresholdText(86, missionType, silverThreshold);
        setThresholdText(87, missionType, goldThreshold);

        final int record = getMissionStars(mission);
        hasTimeLimit = record > 0;
        if (hasTimeLimit) {
            Texts.setParam(8, formatTime(missionType, record));
        }

        pendingBonusCount = 0;
        hasBonus = false;
        int id;
        // pendingBonusCount is the number of stars still needed for the next unlock row.
        if (!isTutorial && (id = findNextMission()) >= 0) {
            pendingBonusCount = Resources.value(119, id, 3) - stars;
            int arg = -1;
            String text = "";
            hasBonus = true;

            int unlockedMission;
            if ((unlockedMission = Resources.value(119, id, 0)) > 0) {
                int trackId = Resources.value(118, unlockedMission, 2);
                int index = Resources.value(118, unlockedMission, 3);
                if (unlockedMission == 21) {
                    index = 6;
                }
                arg = 2;
                text = Texts.get(Resources.value(48, trackId, 0)) + "-" + index;
            }

            int bikeId;
            if ((bikeId = Resources.value(119, id, 1)) > 0) {
                arg = 3;
                text = Texts.get(Resources.value(115, bikeId, 0));
            }

            int trickId;
            if ((trickId = Resources.value(119, id, 2)) > 0) {
                arg = 4;
                text = Texts.get(Resources.value(104, trickId, 0));
            }
            // arg stays -1 when the unlock row names no mission, bike or trick.
            Texts.setParam(arg, text);
            Texts.setReference(28, arg);
        }
    }

    private Widget createTrickIconStrip(int tier, int mask) {
        // Tiers 0, 1 and 2 read columns 10, 9 and 8, masked so only the wanted tricks become
        // icons.
        final int tricks = Resources.value(118, currentMissionOrPlayed(), 10 - tier) & mask;
        Widget strip = new Widget();
        strip.loadTemplate(83, 50);
        for (int i = 0; i < 12; ++i) {
            if ((tricks >> i & 1) != 0) {
                Widget icon = new Widget();
                icon.loadTemplate(83, 55);
                icon.setFrame(Resources.spriteFrame(10, i));
                strip.add(icon);
            }
        }
        return strip;
    }

    private int currentMissionOrPlayed() {
        return missionId;
    }

    /**
     * Maps mission type 0–5 to its text id; other types give -1.
     */
    private static int missionTypeIcon(int id) {
        switch (Resources.value(118, id, 0)) {
            case 0:
                return 38;
            case 1:
                return 37;
            case 2:
                return 39;
            case 3:
                return 40;
            case 4:
                return 41;
            case 5:
                return 42;
            default:
                return -1;
        }
    }

    /**
     * Falling below spawnY halts and respawns the rider; in a normal run the player's first fall
     * is graded and marks the mission failed.
     */
    private boolean updatePlayer(Rider rider) {
        if (!rider.isFinished() && rider.heightAbove(spawnY) < 0) {
            rider.halt();
            if (isIdle() && !missionFailed && rider == player) {
                calculateResults(-1, rider);
                missionFailed = true;
            }
            rider.respawn(world);
            return true;
        }
        return false;
    }

    private int getMissionStars(int id) {
        return missionStats[id * 7 + 3];
    }

    /**
     * Time modes multiply ticks by 60 (61440 >> 10) before clock formatting, so 100 ticks become
     * 6000; other modes print the raw value.
     */
    private String formatTime(int type, int time) {
        if (isTimeMode(type)) {
            return Texts.formatClock(time * 61440 >> 10);
        }
        return String.valueOf(time);
    }

    private void setThresholdText(int key, int type, int time) {
        // A zero threshold shows as empty text.
        if (time == 0) {
            Texts.set(key, "");
            return;
        }
        String s = formatTime(type, time);
        if (isTimeMode(type)) {
            // In time modes the last character of the clock string is replaced with '0'.
            s = s.substring(0, s.length() - 1) + "0";
        }
        Texts.set(key, s);
    }

    private boolean hasBike(int bikeId) {
        if ((bikeMask & 1 << bikeId) == 0 && !isCheatEnabled(1)) {
            return false;
        }
        return true;
    }

    /**
     * Loads saved data, prepares audio and menus, seeds the random generator and lays out the HUD
     * once resource 79 is ready.
     */
    public void newGame() {
        loadProgress();
        loadHighScores();
        audio.prepare(130);
        resetMenus();
        FixedMath.seed((int) System.currentTimeMillis());
        Resources.prepare(79);
        glyphData = Resources.loadData(9);
        layoutHud();
    }

    protected final void onVisibility(boolean shown) {
        super.onVisibility(shown);
        // Each time the game becomes visible, options 0 and 1 are stored as 0 and option 4 as 1.
        if (shown) {
            storeOption(0, 0);
            storeOption(1, 0);
            storeOption(4, 1);
        }
    }

    /**
     * Reads a count of 50 followed by 350 ints; a different count is only logged and reading goes
     * on; with no record, everything stays zero.
     */
    private void loadHighScores() {
        missionStats = new int[350];
        frameBytes = new byte[50][];
        DataInputStream is;
        if ((is = Resources.openRecord(2)) != null) {
            try {
                if (is.readUnsignedShort() != 50) {
                    Log.print("Number of stored highscore does not match current number of events in this build!");
                }
                Resources.readInts(is, missionStats);
            } catch (Exception e) {
                Log.print(e);
                return;
            } finally {
                Resources.close(is);
            }
        }
    }

    /**
     * Starts from defaults of bike 0 and tricks 0, 1, 4 and 8, then ORs in the saved masks; the
     * layout matches saveProgress.
     */
    private void loadProgress() {
        bikeMask = 1;

        trickMask = 0;
        trickMask |= 1;
        trickMask |= 2;
        trickMask |= 0x10;
        trickMask |= 0x100;

        stars = 0;

        DataInputStream sis;
        if ((sis = Resources.openRecord(1)) != null) {
            try {
                trickMask |= sis.readInt();
                bikeMask |= sis.readInt();
                stars |= sis.readInt();

                int bytes;
                // A stat block of a different size is skipped as 4 bytes per int, so the trophy
                // block after it is still found.
                if ((bytes = sis.readUnsignedShort()) != 28) {
                    Resources.skip(sis, bytes << 2);
                } else {
                    for (int i = 0; i < bytes; ++i) {
                        Resources.set(105, i, 4, sis.readInt());
                    }
                }

                if ((bytes = sis.readUnsignedShort()) != 24) {
                    Resources.skip(sis, bytes);
                } else {
                    for (int trophyId = 0; trophyId < bytes; ++trophyId) {
                        Resources.set(121, trophyId, 5, sis.readByte());
                    }
                }
            } catch (Exception e) {
                Log.print(e);
            } finally {
                Resources.close(sis);
            }
        } else {
            // With no saved record, all 28 stat totals and 24 trophy flags are cleared.
            for (int i = 0; i < 28; ++i) {
                Resources.set(105, i, 4, 0);
            }
            for (int i = 0; i < 24; ++i) {
                Resources.set(121, i, 5, 0);
            }
        }
    }

    /**
     * Reached when the state 7 timer expires; it enters the menus on screen 6.
     */
    public void onRetry() {
        setState(8);
        showScreen(6, 1);
        updateScaleTheme();
    }

    private void updateScaleTheme() {
        if (Resources.isLoaded(83)) {
            // Row 26 column 18 of the theme table scales with width: 240 gives 10, 480 gives 20.
            Resources.set(83, 26, 18, screenWidth * 20 / 480);
        }
    }

    /**
     * Record 1 layout: three ints, a short 28 with 28 stat ints, then a short 24 with 24 trophy
     * bytes, 152 bytes in all.
     */
    private void saveProgress() {
        if (Resources.canSave()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(140);
            DataOutputStream os = new DataOutputStream(bos);
            try {
                os.writeInt(trickMask);
                os.writeInt(bikeMask);
                os.writeInt(stars);

                os.writeShort(28);
                for (int i = 0; i < 28; ++i) {
                    os.writeInt(Resources.value(105, i, 4));
                }

                os.writeShort(24);
                for (int i = 0; i < 24; ++i) {
                    os.writeByte(Resources.value(121, i, 5));
                }
            } catch (Exception e) {
                Log.print(e);
            } finally {
                Resources.close(os);
            }
            saveRecord(1, bos.toByteArray());
        }
    }

    /**
     * Record 2 holds a short 50 and then every missionStats int, 1402 bytes for 350 ints.
     */
    private void saveHighScores() {
        if (Resources.canSave() && missionStats != null) {
            int estimate = 1 + (missionStats.length << 2);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(estimate);
            DataOutputStream os = new DataOutputStream(bos);
            try {
                os.writeShort(50);
                int count = missionStats.length;
                for (int i = 0; i < count; ++i) {
                    os.writeInt(missionStats[i]);
                }
            } catch (Exception e) {
                Log.print(e);
            } finally {
                Resources.close(os);
            }
            saveRecord(2, bos.toByteArray());
        }
    }

    /**
     * True for a normal run: no menu or briefing mode and no pending action.
     */
    public final boolean isIdle() {
        if (!inMenu && !inBriefing && pendingAction < 0) {
            return true;
        }
        return false;
    }

    /**
     * Sizes are in 1/1024 pixels; grid points sit at 0, half and full glyph size, so a 6144 size
     * gives points 0, 3 and 6 and an advance of 9 pixels.
     */
    private void drawText(Painter g, char[] text, int length, int width, int height, int x, int y, int anchor) {
        // Vector glyph grid: 3x3 points scaled to the glyph size
        for (int i = 0; i < 3; i++) {
            int px = i * width >> 11;
            glyphX[i] = px;
            glyphX[i + 3] = px;
            glyphX[i + 6] = px;
        }
        for (int i = 0; i < 3; i++) {
            int py = i * height >> 11;
            glyphY[i * 3] = py;
            glyphY[i * 3 + 1] = py;
            glyphY[i * 3 + 2] = py;
        }
        int advance = width * 1536 >> 10;
        int cursorX = x << 10;
        int cursorY = y << 10;
        // Anchor bit 1 centres, bit 8 right-aligns, bit 2 centres vertically and bit 0x20 aligns
        // the bottom; the width used leaves out the gap after the last glyph.
        if ((anchor & 1) != 0) {
            cursorX -= (length * width * 1536 >> 10) - (advance - width) >> 1;
        } else if ((anchor & 8) != 0) {
            cursorX -= (length * width * 1536 >> 10) - (advance - width);
        }
        if ((anchor & 2) != 0) {
            cursorY -= height >> 1;
        } else if ((anchor & 0x20) != 0) {
            cursorY -= height + 1;
        }
        for (int i = 0; i < length; i++) {
            drawGlyph(g, text[i], cursorX >> 10, cursorY >> 10);
            cursorX += advance;
        }
    }

    /**
     * Draws one character as line segments between grid points, reading index pairs from
     * glyphData; characters not listed draw nothing.
     */
    private void drawGlyph(Painter g, char c, int x, int y) {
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
            // Digits 0, 1, 5 and 8 use the same strokes as the letters O, I, S and B.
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
        while (start < end) {
            byte from = glyphData[start++];
            byte to = glyphData[start++];
            g.drawLine(glyphX[from] + x, glyphY[from] + y, glyphX[to] + x, glyphY[to] + y);
        }
    }

    /**
     * Drawn only during normal runs; in state 9 it shakes the view, prints the clock or score and,
     * unless the rider fell, draws power bars, ramp buttons, queued icons and trick hints.
     */
    public final void paintHud(Painter g) {
        if (isIdle()) {
            g.begin();
            if (state == 9) {
                Rider rider;
                if ((rider = this.player).getState() == 2) {
                    if (shakeAmount > 0) {
                        // Shake of 255 gives offsets up to 4 pixels, decaying by 8 each frame for
                        // about 32 frames.
                        int shake = 5 * shakeAmount >> 8;
                        g.translate(FixedMath.random(-shake, shake), FixedMath.random(-shake, shake));
                        shakeAmount -= 8;
                    }
                } else {
                    shakeAmount = 0;
                }
                Rider current = this.player;
                if (isTimeMode(missionMode)) {
                    char[] text = Texts.formatClock(current.getTime() * 61440 >> 10).toCharArray();
                    int length = text.length;
                    g.setColor(-1);
                    drawText(g, text, length, fontSize, fontSize, centerX, 5, 17);
                } else {
                    int score;
                    if ((score = current.getScore()) != lastScore) {
                        // Keep the old digits to roll them out
                        lastScore = score;
                        scrollPos = 0;
                        char[] previous = scoreBuf;
                        scoreBuf = scoreBufNext;
                        prevLen = curLen;
                        scoreBufNext = previous;
                        curLen = formatDigits(score, scoreBufNext);
                        // Digits are moved to the front of the buffer; the right-aligned copy
                        // stays at the end, where the growth step below reads it.
                        System.arraycopy(scoreBufNext, 9 - curLen, scoreBufNext, 0, curLen);
                        if (prevLen != curLen) {
                            int grow;
                            if ((grow = curLen - prevLen) > 0) {
                                // Going from 95 to 105 shifts the old digits right by one and
                                // blanks the first slot, so the columns line up as " 95" and
                                // "105".
                                System.arraycopy(scoreBuf, 9 - prevLen, scoreBuf, grow, prevLen);
                                for (int i = 0; i < grow; i++) {
                                    scoreBuf[i] = '\u00ff';
                                }
                            } else {
                                for (int i = 0; i < curLen; i++) {
                                    scoreBuf[i] = '\u00ff';
                                }
                            }
                        }
                    }
                    g.setColor(-1);
                    if (scrollPos >= 1024) {
                        drawText(g, scoreBufNext, curLen, fontSize, fontSize, centerX, 5, 17);
                    } else {
                        // A zero-length call only refreshes the glyph grid for fontSize before the
                        // glyphs are drawn one by one.
                        drawText(g, scoreBufNext, 0, fontSize, fontSize, 0, 0, 0);
                        int left = (centerX << 10) - ((curLen * fontSize * 1536 >> 10) - (fontSize >> 1) >> 1);
                        int advance;
                        int digitHeight = (advance = fontSize * 1536 >> 10) >> 10;
                        g.save();
                        g.setClip(left >> 10, 5, curLen * advance >> 10, fontSize >> 10);
                        int step = 1024 / curLen;
                        for (int i = 0; i < curLen; i++) {
                            int x = left + i * advance >> 10;
                            // Each digit starts its roll step units later than the one to its
                            // left; over about 683 units of scrollPos the old digit moves up out
                            // of the clip and the new one takes its place at y 5.
                            int y = FixedMath.clamp(digitHeight * (1024 - scrollPos - i * step) / 341, 0, digitHeight) + (5 - digitHeight);
                            drawGlyph(g, scoreBuf[i], x, y);
                            drawGlyph(g, scoreBufNext[i], x, y + digitHeight);
                        }
                        g.restore();
                        // 128 per frame finishes the roll in eight frames.
                        scrollPos += 128;
                    }
                    g.setColor(-1);
                    int combo;
                    if ((combo = current.getCombo()) > 0) {
                        if (combo != lastTime) {
                            lastTime = combo;
                            timeLen = formatDigits(combo, timeBuf);
                            System.arraycopy(timeBuf, 9 - timeLen, timeBuf, 0, timeLen);
                        }
                        int comboY = 5 + ((fontSize >> 10) + 4);
                        g.setColor(-16724746);
                        drawText(g, timeBuf, timeLen, smallFontSize, smallFontSize, centerX, comboY, 17);
                        int popupY = comboY + ((smallFontSize >> 10) + 4);
                        int count = current.getPopupCount();
                        int first = current.getPopupStart();
                        char[][] texts = current.getPopupTexts();
                        int[] levels = current.getPopupLevels();
                        for (int i = 0; i < count; i++) {
                            int slot = (first + i) % 3;
                            char[] text = texts[slot];
                            int level;
                            int size;
                            // Level -1 uses the normal size, 0 a size one pixel smaller, and
                            // higher levels grow: level 1 gives 5/3 and level 2 gives 7/3 of
                            // fontSize.
                            if ((level = levels[slot]) == -1) {
                                size = fontSize;
                            } else if (level == 0) {
                                size = fontSize - 1024;
                            } else {
                                size = fontSize * (3 + level * 2) / 3;
                            }
                            g.setColor(starColors[level < 0 ? 0 : level > 3 ? 3 : level]);
                            drawText(g, text, text.length, size, size, centerX, popupY, 17);
                        }
                        // Lets the rider age its popups after they are drawn.
                        current.updatePopups();
                    }
                }
                if (!missionFailed) {
                    g.setColor(-1);
                    if ((rider.getHudFlags() & 1) != 0) {
                        Rect rect = this.screenRect;
                        g.save();
                        g.setColor(-1);
                        int power = player.getPower();
                        int gain = player.getPowerGain();
                        int w = Resources.imageWidth(2);
                        // Bar positions repeat layoutHud's button maths, so each bar fills the gap
                        // between two ramp buttons.
                        int leftX = rect.left + (rect.getWidth() * 200 >> 10);
                        int leftStart = leftX + w + 1;
                        int middleX = rect.getCenterX() - w / 2 - 1;
                        int middleStart = middleX + w + 1;
                        int barWidth = middleX - leftX - w - 2;
                        int leftEnd = leftStart + barWidth;
                        int middleEnd = middleStart + barWidth;
                        // Each bar covers 1024 power: power 1536 with gain 256 fills the first
                        // bar, half the second bar, and adds a 256-wide gain segment to the
                        // second.
                        int firstFill = FixedMath.clamp(power, 0, 1024);
                        int secondFill = FixedMath.clamp(power, 1024, 2048) - 1024;
                        int firstGain = FixedMath.clamp(power + gain, firstFill, 1024) - firstFill;
                        int firstFilled = firstFill * barWidth >> 10;
                        drawBar(g, 5, 2, leftStart, hudY, firstFilled);
                        int x = leftStart + firstFilled;
                        if (firstGain > 0) {
                            int gained = firstGain * barWidth >> 10;
                            drawBar(g, 5, 1, x, hudY, gained);
                            x += gained;
                        }
                        drawBar(g, 5, 0, x, hudY, leftEnd - x);
                        int secondGain = FixedMath.clamp(power + gain, secondFill, 2048) - secondFill - 1024;
                        int secondFilled = secondFill * barWidth >> 10;
                        drawBar(g, 5, 2, middleStart, hudY, secondFilled);
                        int x2 = middleStart + secondFilled;
                        if (secondGain > 0) {
                            int gained = secondGain * barWidth >> 10;
                            drawBar(g, 5, 1, x2, hudY, gained);
                            x2 += gained;
                        }
                        drawBar(g, 5, 0, x2, hudY, middleEnd - x2);
                        Rect button0 = hudWidgets[0];
                        g.drawSprite(2, button0.getCenterX(), button0.getCenterY(), getRampState(0), 3);
                        Rect button1 = hudWidgets[1];
                        g.drawSprite(3, button1.getCenterX(), button1.getCenterY(), getRampState(1), 3);
                        Rect button2 = hudWidgets[2];
                        g.drawSprite(4, button2.getCenterX(), button2.getCenterY(), getRampState(2), 3);
                        // Clip is reset to the full canvas before restore.
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.restore();
                        Rider queueRider;
                        if ((queueRider = this.player).queueLength > 0) {
                            int iconW = Resources.imageWidth(9);
                            int iconY = hudY - 5 - iconW;
                            // Icons are centred with 4 pixel gaps: two 16 pixel icons span 36
                            // pixels starting 10 pixels left of centre; queued icons are read from
                            // a ring of three.
                            int total = queueRider.queueLength * iconW + (queueRider.queueLength - 1 << 2);
                            int iconX = centerX - (total - iconW >> 1);
                            for (int i = 0; i < queueRider.queueLength; i++) {
                                g.drawFrame(9, iconX + i * (iconW + 4) - 1, iconY, queueRider.queuedIcons[(queueRider.queueStart + i) % 3]);
                            }
                        }
                        if (this.player.getHintMode() == 1) {
                            g.save();
                            // Hint mode 1 shows the four tricks of the current set in indicator
                            // slots 3 to 6.
                            drawTrickIndicator(g, player.trickSet << 2, 3);
                            drawTrickIndicator(g, (player.trickSet << 2) + 1, 4);
                            drawTrickIndicator(g, (player.trickSet << 2) + 2, 5);
                            drawTrickIndicator(g, (player.trickSet << 2) + 3, 6);
                            g.restore();
                        }
                    }
                }
            }
            g.end();
        }
    }

    /**
     * Fills the background behind menus during startup, and in state 8 except on menu 25;
     * fullscreen menus get a dark fill, a centred image and a translucent body between header and
     * footer.
     */
    protected final void paintMenuBackground(Painter g, Widget menu, int layer) {
        int previousColor;
        if (state > 7) {
            if (state == 8 && menuId != 25) {
                previousColor = g.setColor(layer == 0 ? -1 : -9408411);
                g.fillRect(contentRect.left, contentRect.top, contentRect.getWidth(), contentRect.getHeight());
                g.setColor(previousColor);
            }
        } else {
            previousColor = g.setColor(layer == 0 ? -1 : -9408411);
            g.fillRect(contentRect.left, contentRect.top, contentRect.getWidth(), contentRect.getHeight());
            g.setColor(previousColor);
        }
        if (isFullscreenMenu(menu)) {
            Rect bounds = menu.getBounds();
            int x = bounds.left;
            int y = bounds.top;
            int width = bounds.getWidth();
            int height = bounds.getHeight();
            g.setColor(-16777216);
            g.fillRect(x, y, width, height);
            g.setColor(-1);
            g.drawImage(26, menuRect.getCenterX(), menuRect.getCenterY(), 3);
            Widget header = menu.findChild(6, 1);
            Widget footer = menu.find(10);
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
            g.setColor(-1620021147);
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.setColor(-4276546);
        Widget header;
        if ((header = menu.findChild(6, 1)) != null) {
            Rect bounds = header.getBounds();
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        Widget footer;
        if ((footer = menu.find(10)) != null) {
            Rect bounds = footer.getBounds();
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        g.setColor(-1);
        // Layer 6 adds image 56 at the menu's top-left corner.
        if (layer == 6) {
            g.drawImage(56, menuRect.left, menuRect.top);
        }
    }

    /**
     * Screens 5, 7, 11, 13 and 15 cover the whole game view.
     */
    private static boolean isFullscreenMenu(Widget menu) {
        if (menu == null) {
            return false;
        }
        int id = menu.getScreenId();
        return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
    }

    /**
     * Fills a triangle with horizontal lines; vertex coordinates are in 1/1024 pixels.
     */
    public final void fillTriangle(Painter g, Vertex v0, Vertex v1, Vertex v2) {
        triVerts[0] = v0;
        triVerts[1] = v1;
        triVerts[2] = v2;

        if (v0.y < v1.y) {
            if (v0.y < v2.y) {
                trackOrder[0] = 0;
            } else {
                trackOrder[0] = 2;
            }
        } else {
            if (v1.y < v2.y) {
                trackOrder[0] = 1;
            } else {
                trackOrder[0] = 2;
            }
        }

        if (v0.y > v1.y) {
            if (v0.y > v2.y) {
                trackOrder[2] = 0;
            } else {
                trackOrder[2] = 2;
            }
        } else {
            if (v1.y > v2.y) {
                trackOrder[2] = 1;
            } else {
                trackOrder[2] = 2;
            }
        }
        // Top and bottom indices sum with the middle to 0 + 1 + 2 = 3, so the middle is what
        // remains.
        trackOrder[1] = 3 - (trackOrder[0] + trackOrder[2]);

        if (trackOrder[1] < 0) return;  // some of the y values are equal
        v0 = triVerts[trackOrder[0]];
        v1 = triVerts[trackOrder[1]];
        v2 = triVerts[trackOrder[2]];

        int x0 = v0.x;
        int y0 = v0.y;
        int x1 = v1.x;
        int y1 = v1.y;
        int x2 = v2.x;
        int y2 = v2.y;

        // Rows start at the next whole pixel: y 1025 rounds up to row 2.
        int tmpy0 = (y0 + 1023) >> 10; //ceil
        int tmpy1 = (y1 + 1023) >> 10; //ceil
        int tmpy2 = (y2 + 1023) >> 10; //ceil
        if (tmpy0 >= tmpy1 && tmpy0 >= tmpy2) return; // zero height triangle
        // Slopes are x change per pixel row in 1/1024 units, lx along the top-to-middle edge and
        // lu along the top-to-bottom edge.
        int sl = (tmpy1 == tmpy0) ? 0 : ((x1 - x0) / (tmpy1 - tmpy0));
        int sr = (tmpy2 == tmpy0) ? 0 : ((x2 - x0) / (tmpy2 - tmpy0));
        if (sl == 0 && sr == 0) {
            return; // horizontal line
        }

        int lx = x0;
        int lu = x0;

        if (tmpy1 == tmpy0) {
            lx = x1;
            lu = x0;
        } else {
            for (int y = tmpy0; y < tmpy1; y++) {
                g.drawLine(lx >> 10, y, lu >> 10, y);
                lx = lx + sl;
                lu = lu + sr;
            }
        }

        if (tmpy2 != tmpy1) {
            // The second half keeps the long edge's slope and switches lx to the middle-to-bottom
            // edge.
            sl = (x2 - x1) / (tmpy2 - tmpy1);
            for (int y = tmpy1; y < tmpy2; y++) {
                g.drawLine(lx >> 10, y, lu >> 10, y);
                lx = lx + sl;
                lu = lu + sr;
            }
        }
    }

    /**
     * Drops the fraction of each coordinate and draws the three edges.
     */
    public static void drawWireTriangle(Painter g, Vertex v0, Vertex v1, Vertex v2) {
        int x0 = v0.x >> 10;
        int y0 = v0.y >> 10;
        int x1 = v1.x >> 10;
        int y1 = v1.y >> 10;
        int x2 = v2.x >> 10;
        int y2 = v2.y >> 10;
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x0, y0);
    }

    protected final void paintMenuOverlay(Painter g, Widget menu) {}

    /**
     * Unlocked tricks use image 6 when ready and image 7 while cooling down, with the trick as
     * frame; locked tricks use frame 0 of image 8.
     */
    private void drawTrickIndicator(Painter g, int trick, int slot) {
        int image;
        int frame;
        if (isTrickUnlocked(trick)) {
            image = player.trickCooldowns[trick] <= 0 ? 6 : 7;
            frame = trick;
        } else {
            image = 8;
            frame = 0;
        }
        Rect rect = hudWidgets[slot];
        g.drawFrame(image, rect.left, rect.top, frame);
    }

    /**
     * While charging on the ground, ramp i shows 2 when power reaches i*1024 and 1 when the gain
     * does: power 1100 lights ramps 0 and 1.
     */
    private int getRampState(int index) {
        if (player.isCharging() && !player.isAirborne()) {
            int level = index << 10;
            if (player.getPower() >= level) {
                return 2;
            }
            if (player.getPowerGain() >= level) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tiles frames of image 5 across the width inside a clip, so the last tile is cut at the bar's
     * end; a rejected clip draws nothing.
     */
    private static void drawBar(Painter g, int image, int frame, int x, int y, int width) {
        int tileWidth = Resources.imageWidth(5);
        int tileHeight = Resources.imageHeight(5);
        g.save();
        if (g.clipRect(x, y, width, tileHeight)) {
            int end = x + width;
            for (; x < end; x += tileWidth) {
                g.drawFrame(5, x, y, frame);
            }
        }
        g.restore();
    }

    /**
     * Types 0 and 1 are timed, so lower is better and values show as a clock.
     */
    private static boolean isTimeMode(int type) {
        switch (type) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    // Writes the decimal digits right-aligned into a 9 char buffer
    private static int formatDigits(int value, char[] buffer) {
        int length = 1;
        for (int i = 8; i >= 0; i--) {
            buffer[i] = (char) (48 + value % 10);
            if ((value /= 10) <= 0) {
                break;
            }
            length++;
        }
        return length;
    }

    /**
     * A riding game left untouched for 1310720 units is paused.
     */
    protected final void onIdleCheck() {
        if ((state == 9 || state == 10) && hasBeenIdle(1310720)) {
            handleAction(36);
        }
        super.onIdleCheck();
    }

    protected final void onStop() {
        super.onStop();
    }

    public static GameCore getInstance() {
        return (MissionGame) GameCore.create("");
    }

    /**
     * Maps an item type to the container that holds its siblings, so focus moves within that
     * group; without a match it uses the whole menu.
     */
    protected final Widget getNavigationContainer(Widget menu, Widget item) {
        Widget container = menu;
        switch (item.getType()) {
            case 6:
            case 9:
                container = menu.findChild(5, -1);
                break;
            case 15:
            case 42:
                container = menu.findChild(12, -1);
                break;
            case 24:
            case 29:
                container = menu.findChild(22, -1);
                break;
            case 27:
            case 28:
                container = menu.findChild(22, -1);
                break;
            case 36:
                container = menu.findChild(35, -1);
                break;
            case 49:
            case 51:
            case 56:
                container = menu.findChild(48, -1);
                break;
            case 67:
            case 68:
            case 79:
                container = menu.findChild(66, -1);
                break;
            case 69:
            case 70:
            case 71:
                container = menu.findChild(68, -1);
                break;
            case 76:
                container = menu.findChild(79, -1);
                break;
            case 77:
            case 78:
                container = menu.findChild(76, -1);
                break;
            default:
                break;
        }
        if (container == null) {
            return menu;
        }
        return container;
    }

    /**
     * Screen 12 keeps its softkeys in child 11; other screens use child 10.
     */
    protected final Widget getSoftkeyContainer(Widget menu) {
        if (menu.getScreenId() == 12) {
            return menu.findChild(11, -1);
        }
        return menu.findChild(10, -1);
    }

    /**
     * Mode 1 pauses into menu 14; any other mode uses 13.
     */
    protected final int getPauseMenuId(int mode) {
        switch (mode) {
            case 1:
                return 14;
            default:
                return 13;
        }
    }
}
