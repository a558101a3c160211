package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas callbacks and key state. Keys are bit masks: bits 0 to 4 the game actions up, right,
 * down, left and fire, bits 5 to 14 the number keys 0 to 9, 15 star, 16 pound, 17 and 18 the
 * left and right soft keys, 19 clear, 20 the pause key. The canvas adds to keysPressed and
 * keysReleased as events come; each frame the engine folds them into the held and tapped keys.
 */
public abstract class CanvasListener {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int CLEAR = -8;
	public int keysPressed;
	public int keysReleased;
	public int keysTapped;
	protected int keysHeld;
	public int lastKeyCode;
	protected CanvasHost canvas;

	public abstract void paint(Graphics g);

	public abstract void sizeChanged(int width, int height);

	public void hideNotify() {
	}

	public void showNotify() {
	}

	public static GameEngine current() {
		return GameEngine.instance;
	}

	/**
	 * The mask of a key code; 0 for keys the game does not use.
	 */
	public int keyMask(int code) {
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			return 1 << 5 + code - Canvas.KEY_NUM0 | gameMask(code);
		}
		switch (code) {
			case Canvas.KEY_STAR:
				return 1 << 15;
			case Canvas.KEY_POUND:
				return 1 << 16;
			case LEFT_SOFT:
				return 1 << 17;
			case RIGHT_SOFT:
				return 1 << 18;
			case CLEAR:
				return 1 << 19;
			default:
				return gameMask(code);
		}
	}

	private int gameMask(int code) {
		int action;
		try {
			action = ((Canvas) canvas).getGameAction(code);
		} catch (Exception e) {
			return 0;
		}
		switch (action) {
			case Canvas.UP:
				return 1;
			case Canvas.RIGHT:
				return 2;
			case Canvas.DOWN:
				return 4;
			case Canvas.LEFT:
				return 8;
			case Canvas.FIRE:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * A press of the key with the character code key also presses mask: QWERTY phones use
	 * letter keys where others have soft keys.
	 */
	public void dispatch(int code, int key, int mask) {
		lastKeyCode = code;
		if (code == key) {
			keysPressed |= mask;
		}
	}

	/**
	 * Folds the events since the last frame into the held and tapped masks.
	 */
	protected final void pollKeys() {
		int pressed = keysPressed;
		keysPressed = 0;
		keysHeld |= pressed;
		keysTapped |= pressed;
	}

	/**
	 * Ends a frame: released keys stop being held and taps not taken are dropped.
	 */
	protected final void endKeys() {
		keysHeld &= ~keysReleased;
		keysReleased = 0;
		keysTapped = 0;
	}

	/**
	 * True once for a tap of any key in the mask.
	 */
	public final boolean consumeKey(int mask) {
		if ((keysTapped & mask) != 0) {
			keysTapped &= ~mask;
			return true;
		}
		return false;
	}

	public final boolean isKeyDown(int mask) {
		return ((keysHeld | keysTapped) & mask) != 0;
	}

	public final boolean isUpHeld() {
		return (keysHeld & 129) != 0;
	}

	public final boolean isDownHeld() {
		return (keysHeld & 8196) != 0;
	}

	public final boolean isLeftHeld() {
		return (keysHeld & 520) != 0;
	}

	public final boolean isRightHeld() {
		return (keysHeld & 2050) != 0;
	}

	/**
	 * Acts as a press and release of the key code.
	 */
	public final void sendKey(int code) {
		int mask = keyMask(code);
		keysTapped |= mask;
	}

	/**
	 * A pointer event: type 1 press, 2 drag, 3 release. True when it was used.
	 */
	protected boolean onPointer(int type, int x, int y) {
		return false;
	}

	/**
	 * Comes on the event thread: it holds the engine's lock, as a frame does, while screens change.
	 */
	public final synchronized void pointer(int type, int x, int y) {
		onPointer(type, x, y);
	}
}
