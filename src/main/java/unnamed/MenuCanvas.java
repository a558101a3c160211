/*
 * Runs the menu side of the engine: it turns screen table rows into CContainer trees, moves focus
 * with keys and the pointer, runs item actions and keeps the option values. show builds a screen
 * from its template and lets the game hook in through onListCreated, onScreenCreated and the
 * screen's open action, then lays the screen out and restores focus. A stack of screen ids decides
 * where closeScreen goes, falling back to each screen's parent column. init must run before any
 * screen shows, since it sizes the per-screen arrays and loads the saved options.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Screens and menus from resources. A screen is a row of the screen table: template, parent
 * screen, flags, list table, bound value, open action, any-key action. Items run their action
 * when selected (or focused, for focus-trigger elements), then open their target screen.
 * Values 0 to 7 are the options, kept in record store 0.
 */
public abstract class MenuCanvas extends GameEngine {
	/**
	 * Only the first eight values are saved and reset; values 8 to 15 last only while the game
	 * runs.
	 */
	private static final int OPTIONS = 8;
	/**
	 * Option text table: column 0 holds the text of the first choice, column 1 the number of
	 * choices.
	 */
	private static final int OPTION_TEXTS = 169;
	private static final int OPTION_TEXT_BASE = 280;
	private static final int ON_TEXT = 286;
	private static final int OFF_TEXT = 287;
	protected static final int SOUND_OPTION = 3;
	public int imageTable;
	public int screenTable;
	public int fontTable;
	public int menuTable;
	public int startScreen;
	public final Rect screenRect = new Rect();
	public final Rect contentRect = new Rect();
	public int viewWidth;
	public byte[] parentScreens;
	public int screenId = -1;
	public int previousScreen = -1;
	public CContainer currentScreen;
	public int selectedIndex;
	/**
	 * 1024 is fully shown; below that, draw darkens the screen and each update raises the level by
	 * fadeStep.
	 */
	public int fadeLevel = 1024;
	private int fadeStep;
	private final int[] values = new int[16];
	/**
	 * True when store 0 could not be opened; condition 6 reads it and action 15 clears it.
	 */
	private boolean firstRun;
	/**
	 * Deadlines in milliseconds for startTimer and timerDone.
	 */
	private final long[] timers = new long[4];
	/**
	 * Ids of the screens opened over, the most recent last.
	 */
	private final Vector stack = new Vector();
	/**
	 * For each screen, the key of the item to focus when it opens again; -1 for none.
	 */
	private int[] rememberedKeys;
	private Vector focusables = new Vector();
	private CContainer focused;
	private int inputMode;
	/**
	 * Set by show and cleared at the end of update; handleMenuKeys ignores keys while it is set.
	 */
	private boolean screenChanged;

	protected MenuCanvas() {
	}

	public final void setMenuTable(int table) {
		menuTable = table;
	}

	/**
	 * Also called on a size change, when it lays any open screen out again for the new size.
	 */
	public void setScreenSize(int width, int height) {
		screenRect.set(0, 0, width, height);
		contentRect.copy(screenRect);
		viewWidth = width;
		if (currentScreen != null) {
			layoutScreen();
		}
	}

	/**
	 * Reads each screen's parent and clears the remembered focus, then names the stores before
	 * loading the options, since loadSettings reads store 0.
	 */
	protected void init() {
		TextManager.fontTable = fontTable;
		int screens = Resources.height(screenTable);
		parentScreens = new byte[screens];
		rememberedKeys = new int[screens];
		for (int i = 0; i < screens; i++) {
			parentScreens[i] = (byte) Resources.cell(screenTable, i, 1);
			rememberedKeys[i] = -1;
		}
		initStores();
		loadSettings();
		updateTexts();
	}

	/**
	 * Names the record stores; the game gives the names.
	 */
	protected abstract void initStores();

	public abstract void loadGame();

	public abstract void showMainMenu();

	public abstract void pauseGame();

	private void loadSettings() {
		DataInputStream in = Resources.openStore(0);
		// No store means a first run: the defaults are set and firstRun stays true.
		firstRun = in == null;
		if (firstRun) {
			resetOptions(true);
			return;
		}
		try {
			// The store holds a count, then one int per value; a count above 16 runs past values,
			// and the catch then falls back to the defaults.
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				values[i] = in.readInt();
			}
			selectedIndex = values[SOUND_OPTION];
		} catch (Exception e) {
			Log.logError(e);
			resetOptions(true);
		} finally {
			Resources.closeInput(in);
		}
	}

	public final void saveSettings() {
		// Nothing is written when the resources report that saving is not available.
		if (!Resources.canSave()) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(OPTIONS);
			for (int i = 0; i < OPTIONS; i++) {
				out.writeInt(values[i]);
			}
		} catch (Exception e) {
			Log.logError(e);
		} finally {
			Resources.closeOutput(out);
		}
		// Written after the stream is closed, so it holds every value.
		saveStore(0, bytes.toByteArray());
	}

	public final void saveStore(int store, byte[] data) {
		Resources.writeStore(store, data);
	}

	/**
	 * Sets the defaults on a first run; the game adds its own.
	 */
	protected void resetOptions(boolean reset) {
		if (reset) {
			for (int i = 0; i < OPTIONS; i++) {
				values[i] = 0;
			}
		}
	}

	/**
	 * Applies the options: the sound option mutes (any value but 0, the first choice, is off).
	 */
	public final void applySettings() {
		if (sound != null) {
			sound.setMute(values[SOUND_OPTION] != 0);
		}
		updateTexts();
	}

	public final int getOption(int option) {
		return values[option];
	}

	public final void setValue(int index, int value) {
		values[index] = value;
		if (index == SOUND_OPTION) {
			applySettings();
		}
	}

	public final void setOptionValue(int option, int value) {
		values[option] = value;
		applySettings();
	}

	/**
	 * Sets the option texts (280 + option) to the name of each option's value.
	 */
	protected void updateTexts() {
		// Each option's text points at the name of its value. Example: option 3 with first text
		// 300, 2 choices and value 1 points text 283 at text 301; negative values and options
		// without choices keep their text.
		int rows = Resources.height(OPTION_TEXTS);
		for (int i = 0; i < rows; i++) {
			int count = Resources.cell(OPTION_TEXTS, i, 1);
			int value = values[i];
			if (count > 0 && value >= 0) {
				TextManager.setRef(OPTION_TEXT_BASE + i, Resources.cell(OPTION_TEXTS, i, 0) + value % count);
			}
		}
		// Text 288 shows on or off for debug flag 0.
		TextManager.setRef(288, isDebug(0) ? ON_TEXT : OFF_TEXT);
	}

	/**
	 * Condition 1 holds when value param is not 0, 2 when it is 0, 5 once a fade has ended, 6 on a
	 * first run, 7 when debug flag param is set; any other id is false.
	 */
	public boolean checkCondition(int condition) {
		int value = Actions.param(condition);
		switch (Actions.id(condition)) {
			case 0:
				return true;
			case 1:
				return values[value] != 0;
			case 2:
				return values[value] == 0;
			case 5:
				return fadeLevel >= 1024;
			case 6:
				return firstRun;
			case 7:
				return isDebug(value);
			default:
				return false;
		}
	}

	/**
	 * Action 1 opens screen param, 3 the screen the game maps param to, 9 advances the fade, 15
	 * ends the first run, 16 stores the focused index in the screen's bound value, 17 cycles
	 * option param, 19 closes the screen, 20 stops the game and 23 lays the screen out again.
	 */
	public void handleAction(int action) {
		int param = Actions.param(action);
		switch (Actions.id(action)) {
			case 1:
				openScreen(param);
				return;
			case 3:
				openScreen(getScreenFor(param));
				return;
			case 9:
				fadeLevel = Math.min(1024, fadeLevel + fadeStep);
				return;
			case 15:
				firstRun = false;
				saveSettings();
				return;
			case 16:
				setValue(screenValue(), getSelection());
				saveSettings();
				return;
			case 17: {
				int count = Resources.cell(OPTION_TEXTS, param, 1);
				// Example: value 2 of 3 choices wraps to 0. Music is restarted in the kept mode
				// since the sound option may have changed, and the new layout picks up the new
				// option text.
				setOptionValue(param, (values[param] + 1) % count);
				saveSettings();
				setMusic(musicPlaying);
				handleAction(23);
				return;
			}
			case 19:
				closeScreen();
				return;
			case 20:
				stop();
				return;
			case 23:
				relayout();
				return;
			default:
				return;
		}
	}

	private int musicPlaying = -1;

	/**
	 * Plays the voice of the music mode: 0 menus, 1 replays and pause, 2 ride.
	 */
	public void setMusic(int mode) {
		musicPlaying = mode;
		// Nothing plays while the sound option is anything but 0, but the mode is kept so action
		// 17 can restart it.
		if (sound != null && mode >= 0 && values[SOUND_OPTION] == 0) {
			sound.play(mode);
		}
	}

	public final void setInputMode(int mode) {
		inputMode = mode;
	}

	/**
	 * Buzzes the phone as a cue, for mode times 100 ms.
	 */
	public final void vibrate(int mode) {
		// Example: mode 3 buzzes for 300 ms.
		Display.getDisplay(midlet).vibrate(mode * 100);
	}

	/**
	 * Lets go of all held keys, so nothing goes on moving while paused.
	 */
	public final void pauseAll() {
		keysHeld = 0;
	}

	public final void startTimer(int timer, int millis) {
		timers[timer] = System.currentTimeMillis() + millis;
	}

	public final boolean timerDone(int timer) {
		// A timer never started has deadline 0, so it always reads as done.
		return System.currentTimeMillis() >= timers[timer];
	}

	public final boolean hasScreenFlag(int screen, int flag) {
		return (Resources.cell(screenTable, screen, 2) & flag) != 0;
	}

	private int screenValue() {
		return Resources.cell(screenTable, screenId, 4);
	}

	public final int getScreen() {
		return screenId;
	}

	public final CContainer getScreenRoot() {
		return currentScreen;
	}

	public final int getParentScreen() {
		// The stack comes first; the parent column is used only when nothing was pushed.
		if (stack.size() > 0) {
			return ((Integer) stack.lastElement()).intValue();
		}
		return screenId < 0 ? -1 : parentScreens[screenId];
	}

	public final void pushScreen() {
		if (screenId >= 0) {
			stack.addElement(new Integer(screenId));
		}
	}

	/**
	 * Shows a screen in place of all open ones; mode 1 fades it in.
	 */
	public final void showScreen(int id, int mode) {
		stack.removeAllElements();
		show(id, mode);
	}

	/**
	 * Opens a screen over the current one; closing it comes back.
	 */
	public final void openScreen(int id) {
		pushScreen();
		show(id, -1);
	}

	public final void closeScreen() {
		int parent = getParentScreen();
		if (stack.size() > 0) {
			stack.removeElementAt(stack.size() - 1);
		}
		if (parent >= 0) {
			show(parent, -1);
		}
	}

	/**
	 * The screen opened from now on focuses the item made from template row key.
	 */
	public final void selectItem(int key, int screen) {
		rememberedKeys[screen] = key;
	}

	private void show(int id, int mode) {
		// Remembers the focused item of the screen being left, so that coming back refocuses it.
		if (focused != null && screenId >= 0) {
			rememberedKeys[screenId] = focused.getKey();
		}
		previousScreen = screenId;
		screenId = id;
		screenChanged = true;
		// Mode 1 starts fully dark and gains 128 a frame, reaching full after eight frames.
		fadeLevel = mode == 1 ? 0 : 1024;
		fadeStep = 128;
		CContainer root = new CContainer();
		// The element and template tables are values 3 and 4 of the menu table.
		root.loadTemplate(Resources.value(menuTable, 3), Resources.value(menuTable, 4),
				Resources.cell(screenTable, id, 0));
		currentScreen = root;
		int table = Resources.cell(screenTable, id, 3);
		if (table >= 0) {
			onListCreated(root, table);
		}
		onScreenCreated(root, id);
		int open = Resources.cell(screenTable, id, 5);
		if (open >= 0) {
			handleAction(open);
		}
		// The open action may have shown another screen, which already did its own layout and
		// focus, so this call stops here.
		if (currentScreen != root) {
			return;
		}
		layoutScreen();
		// Cleared before focus so that no blur runs for an item of the old screen.
		focused = null;
		for (int i = 0; i < focusables.size(); i++) {
			onItemReset((CContainer) focusables.elementAt(i));
		}
		CContainer first = null;
		int value = screenValue();
		if (value >= 0) {
			// A bound value gives the focused index; a negative value v stands for index -1 - v,
			// so -1 picks 0 and -3 picks 2.
			int index = values[value] < 0 ? -1 - values[value] : values[value];
			if (index < focusables.size()) {
				first = (CContainer) focusables.elementAt(index);
			}
		} else if (rememberedKeys[id] >= 0) {
			first = root.findByKey(rememberedKeys[id]);
		}
		// Falls back to the first focusable item, or to none on a screen without any.
		if (first == null || !focusables.contains(first)) {
			first = focusables.size() > 0 ? (CContainer) focusables.elementAt(0) : null;
		}
		focus(first);
	}

	/**
	 * Lays the screen out and lets the game adjust it.
	 */
	protected final void layoutScreen() {
		if (currentScreen == null) {
			return;
		}
		// Laid out twice so that sizes or layouts the game changes in its hook are applied by the
		// second pass.
		relayout();
		onScreenLayout(screenId);
		relayout();
	}

	private void relayout() {
		currentScreen.layout(contentRect, this);
		// A new vector each time, since visibility changes alter the set of focusable items.
		focusables = new Vector();
		currentScreen.collectFocusable(focusables);
	}

	/**
	 * The index of the focused item among the screen's focusable items.
	 */
	public final int getSelection() {
		return focused == null ? -1 : focusables.indexOf(focused);
	}

	private void focus(CContainer item) {
		if (focused != null) {
			onItemBlur(focused);
		}
		focused = item;
		if (item != null) {
			onItemFocus(item);
			// When a scroll container other than the root holds the item, it scrolls the item into
			// view and the screen is laid out again so the bounds match.
			CContainer scroller = findScrollParent(currentScreen, item);
			if (scroller != currentScreen) {
				scroller.scrollTo(item);
				relayout();
			}
		}
	}

	private void select(CContainer item) {
		if (item == null || !item.isEnabled()) {
			return;
		}
		int target = item.target;
		// Focus-trigger items ran their action when focused, so selecting them only opens their
		// target.
		if (!item.isFocusTrigger() && item.getAction() >= 0) {
			handleAction(item.getAction());
		}
		if (target >= 0) {
			openScreen(target);
		}
	}

	/**
	 * The soft key actions are the footer's items: the right one anchored right, else the left.
	 * A label with no action and no target selects the focused item, as fire does.
	 */
	private void softKey(boolean right) {
		CContainer footer = currentScreen == null ? null : findFooter(currentScreen);
		if (footer == null) {
			return;
		}
		for (int i = 0; i < footer.getChildCount(); i++) {
			CContainer label = footer.childAt(i);
			// A label counts as right when its left edge lies past the footer's centre; the first
			// label with text on the wanted side wins.
			if (((label.getBounds().left > footer.getBounds().getCenterX()) == right) && label.getTextId() >= 0) {
				select(label.getAction() < 0 && label.target < 0 ? focused : label);
				return;
			}
		}
	}

	protected void handleKeys() {
		handleMenuKeys();
	}

	protected void handleMenuKeys() {
		if (screenChanged || currentScreen == null) {
			return;
		}
		// A screen with an any-key action runs it on any tap and skips all other key handling.
		int anyKey = Resources.cell(screenTable, screenId, 6);
		if (anyKey >= 0 && keysTapped != 0) {
			handleAction(anyKey);
			return;
		}
		if (consumeKey(1 << 17)) {
			softKey(false);
			return;
		}
		if (consumeKey(1 << 18)) {
			softKey(true);
			return;
		}
		if (consumeKey(1 << 19)) {
			handleAction(19);
			return;
		}
		if (inputMode == 1 && focusables.size() == 0) {
			return;
		}
		int index = focusables.indexOf(focused);
		int count = focusables.size();
		// Up, key 2, left and key 4 move back; down, key 8, right and key 6 move forward; both
		// wrap around the list.
		if (count > 0 && consumeKey(1 | 128 | 8 | 512)) {
			focus((CContainer) focusables.elementAt((index + count - 1) % count));
		} else if (count > 0 && consumeKey(4 | 8192 | 2 | 2048)) {
			focus((CContainer) focusables.elementAt((index + 1) % count));
		} else if (consumeKey(16 | 1024)) {
			select(focused);
		}
	}

	protected void onItemReset(CContainer item) {
	}

	/**
	 * Focus-trigger items run their alternative action on losing focus, and their main action on
	 * gaining it while enabled.
	 */
	protected void onItemBlur(CContainer item) {
		if (item.isFocusTrigger() && item.getAltAction() >= 0) {
			handleAction(item.getAltAction());
		}
	}

	protected void onItemFocus(CContainer item) {
		if (item.isFocusTrigger() && item.isEnabled() && item.getAction() >= 0) {
			handleAction(item.getAction());
		}
	}

	/**
	 * Only presses count: a press on the footer acts as the soft key of that half, and elsewhere
	 * it focuses and selects the item under it.
	 */
	protected boolean onPointer(int type, int x, int y) {
		if (type != 1 || currentScreen == null) {
			return false;
		}
		CContainer footer = findFooter(currentScreen);
		if (footer != null && footer.getBounds().contains(x, y)) {
			softKey(x > footer.getBounds().getCenterX());
			return true;
		}
		for (int i = 0; i < focusables.size(); i++) {
			CContainer item = (CContainer) focusables.elementAt(i);
			if (item.getBounds().contains(x, y)) {
				if (item != focused) {
					focus(item);
				}
				select(item);
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts an item into the list of a screen part at position; returns the next position.
	 */
	public final int addListItem(CContainer parent, CContainer item, int position) {
		// The list is the first node with id 35, else with id 22, else the part itself.
		CContainer list = parent.find(35);
		if (list == null) {
			list = parent.find(22);
		}
		if (list == null) {
			list = parent;
		}
		list.insert(position, item);
		return position + 1;
	}

	protected void update() {
		// While fading, each frame runs action 9, which raises the level by one step.
		if (fadeLevel < 1024) {
			handleAction(9);
		}
		screenChanged = false;
		// A change of layout, visibility or text anywhere in the screen lays it out again, which
		// also refreshes the focusable list.
		if (currentScreen != null && currentScreen.changed(this)) {
			relayout();
		}
	}

	protected void draw(Painter painter) {
		drawScene(painter);
		CContainer screen = currentScreen;
		if (screen != null) {
			drawScreenBackground(painter, screen, screenId);
			screen.draw(painter);
		}
		if (fadeLevel < 1024) {
			// Black whose alpha grows as the level falls: level 0 gives alpha 255, level 512 gives
			// 127.
			painter.setColor((1024 - fadeLevel) * 255 >> 10 << 24);
			painter.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
		}
	}

	/**
	 * Draws the game world under the screens.
	 */
	protected void drawScene(Painter painter) {
	}

	public void hideNotify() {
		setActive(false);
	}

	public void showNotify() {
		resume();
	}

	protected void resume() {
		setActive(true);
	}

	/**
	 * Pauses the game while the phone shows something else.
	 */
	public void setActive(boolean active) {
		// Losing the display lets the game pause itself through pauseGame before the loop pauses.
		if (!active) {
			pauseGame();
		}
		paused = !active;
	}

	public void shutdown() {
		super.shutdown();
	}

	protected void onScreenCreated(CContainer screen, int id) {
	}

	protected void onListCreated(CContainer list, int table) {
	}

	protected void onScreenLayout(int id) {
	}

	protected abstract CContainer findScrollParent(CContainer root, CContainer item);

	protected abstract CContainer findFooter(CContainer screen);

	protected abstract int getScreenFor(int kind);

	protected void drawScreenBackground(Painter painter, CContainer screen, int id) {
	}
}
