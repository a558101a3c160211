package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import core.canvas.midp20.CanvasMIDP20;
import core.graphics.MIDP20Graphics;
import sound.mmapi.Sound;

/**
 * The single running engine: it owns the canvas, the loop thread and the sound, and runs
 * input, update and repaint once a frame.
 */
public abstract class GameEngine extends CanvasListener implements Runnable {
	public static GameEngine instance;
	// a tick: the ride clock counts 60 ms a tick
	private static final int FRAME_MILLIS = 60;
	public MIDlet midlet;
	public String[] appParams;
	public volatile boolean paused;
	public volatile boolean finished;
	// set by the MIDlet's destroyApp: the phone is destroying it, so stop does not notify it
	public volatile boolean destroying;
	private volatile boolean running;
	public int fps;
	public int frameTime;
	private int debugMask;
	private int canvasWidth;
	private int canvasHeight;
	public SoundHost sound;
	private final MIDP20Graphics painter = new MIDP20Graphics();
	private Thread thread;

	protected GameEngine() {
		instance = this;
	}

	/**
	 * The running engine, made by EngineFactory when there is none.
	 */
	public static GameEngine create(String name) {
		if (instance == null) {
			EngineFactory.createEngine();
		}
		return instance;
	}

	/**
	 * Creates the canvas with this engine as its listener, makes it current and starts the loop.
	 */
	public final void attach(MIDlet midlet) {
		this.midlet = midlet;
		appParams = new String[] {midlet.getAppProperty("MIDlet-Name")};
		String debug = midlet.getAppProperty("Debug-Mask");
		debugMask = debug == null ? 0 : Integer.parseInt(debug.trim());
		sound = new Sound();
		CanvasMIDP20 host = new CanvasMIDP20();
		canvas = host;
		host.setListener(this);
		Display.getDisplay(midlet).setCurrent(host);
		running = true;
		finished = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Debug flag n of the MIDlet property Debug-Mask (0: fps, 1: unlock all, 2 to 4: forced
	 * medal, 5: free memory, 8: overlay, 9: test link); all off without it.
	 */
	public final boolean isDebug(int flag) {
		return (debugMask >> flag & 1) != 0;
	}

	/**
	 * The MIDlet's pause: pauses a running ride as a hide of the canvas does, then the loop.
	 */
	public final void pause() {
		hideNotify();
		paused = true;
	}

	/**
	 * Ends the game: the loop stops, then the MIDlet is destroyed, unless the phone is
	 * destroying it already.
	 */
	public final void stop() {
		if (running && !destroying) {
			new Thread() {
				public void run() {
					while (!finished) {
						Thread.yield();
					}
					midlet.notifyDestroyed();
				}
			}.start();
		}
		running = false;
	}

	public void run() {
		try {
			init();
			long second = System.currentTimeMillis();
			int frames = 0;
			while (running) {
				long start = System.currentTimeMillis();
				if (!paused) {
					step();
					canvas.repaint();
					canvas.serviceRepaints();
					frames++;
				}
				long now = System.currentTimeMillis();
				frameTime = (int) (now - start);
				if (now - second >= 1000L) {
					fps = frames;
					frames = 0;
					second = now;
				}
				long wait = FRAME_MILLIS - frameTime;
				Thread.sleep(wait > 1 ? wait : 1);
			}
		} catch (Throwable e) {
			Log.logError(e);
			e.printStackTrace();
		} finally {
			shutdown();
			finished = true;
		}
	}

	/**
	 * One frame: keys in, the game's update, the sound's tick.
	 */
	public final synchronized void step() {
		pollKeys();
		handleKeys();
		update();
		endKeys();
		if (sound != null) {
			sound.update();
		}
	}

	public final void paint(Graphics g) {
		painter.bind(g);
		painter.reset();
		synchronized (this) {
			draw(painter);
		}
	}

	public void sizeChanged(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
		setScreenSize(width, height);
	}

	public final int getCanvasWidth() {
		return canvasWidth;
	}

	public final int getCanvasHeight() {
		return canvasHeight;
	}

	protected abstract void init();

	protected abstract void handleKeys();

	protected abstract void update();

	protected abstract void draw(Painter painter);

	public abstract void setScreenSize(int width, int height);

	/**
	 * Runs when the loop ends.
	 */
	public void shutdown() {
		if (sound != null) {
			sound.release();
			sound = null;
		}
	}
}
