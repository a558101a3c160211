package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless device (memory record stores)
 * and drives it by key masks, as the canvas would.
 */
final class GameHarness {
	static MissionCanvas game;

	static synchronized MissionCanvas start() throws Exception {
		if (game == null) {
			System.setProperty("java.awt.headless", "true");
			new Thread() {
				public void run() {
					Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "core.Tinlet"});
				}
			}.start();
			long end = System.currentTimeMillis() + 20000;
			while ((GameEngine.instance == null || ((MissionCanvas) GameEngine.instance).state < 4)
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			game = (MissionCanvas) GameEngine.instance;
		}
		return game;
	}

	static void press(int mask) throws InterruptedException {
		// between two frames, as a frame that polled the press before the release was set would hold the key on
		synchronized (game) {
			game.keysPressed |= mask;
			game.keysReleased |= mask;
		}
		Thread.sleep(250);
	}

	static boolean waitFor(MissionCanvas engine, int state, int screen, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (engine.state == state && (screen < 0 || engine.screenId == screen)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Moves the focus down to the item of the screen's list at index.
	 */
	static void focus(MissionCanvas engine, int index) throws InterruptedException {
		for (int i = 0; i < 20 && engine.getSelection() != index; i++) {
			press(4);
		}
	}

	/**
	 * Runs frames while the game stays in the state; returns the racer that rode them.
	 */
	static Racer run(MissionCanvas engine, int state) {
		Racer racer = engine.playerRacer;
		for (int i = 0; i < 20000 && engine.state == state; i++) {
			engine.step();
		}
		return racer;
	}

	/**
	 * Brings the game to the main menu: through the first start's screens, or by the quit action.
	 */
	static MissionCanvas toMainMenu() throws Exception {
		MissionCanvas engine = start();
		if (engine.state == 4) {
			press(16);
		}
		if (engine.state < 8) {
			waitFor(engine, 5, 4, 5000);
			press(1 << 17);
			waitFor(engine, 8, 6, 15000);
		}
		synchronized (engine) {
			engine.handleAction(39);
		}
		// a new screen takes keys from the frame after it shows
		Thread.sleep(150);
		return engine;
	}

	/**
	 * Starts the game again after its MIDlet was destroyed, as a new start of the phone would:
	 * a MIDlet that notified its own destroy gets no destroyApp, so its class still holds the
	 * old engine here, in the one JVM of the tests.
	 */
	static MissionCanvas startAgain() throws Exception {
		java.lang.reflect.Field engine = core.Tinlet.class.getDeclaredField("engine");
		engine.setAccessible(true);
		engine.set(null, null);
		GameEngine.instance = null;
		game = null;
		return toMainMenu();
	}

	/**
	 * Stops the game and starts a new engine on its MIDlet, without the stored options when
	 * firstRun is set.
	 */
	static MissionCanvas restart(boolean firstRun) throws Exception {
		// as the MIDlet's destroyApp stops it: the MIDlet stays for the next engine
		game.destroying = true;
		game.stop();
		long end = System.currentTimeMillis() + 5000;
		while (!game.finished && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (firstRun) {
			Resources.deleteStore(0);
		}
		MissionCanvas next = (MissionCanvas) EngineFactory.createEngine();
		next.attach(game.midlet);
		game = next;
		return next;
	}

	/**
	 * A pointer event through the phone's display, as a finger gives it: 1 press, 3 release.
	 */
	static void pointer(int type, int x, int y) {
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
		if (type == 1) {
			display.pointerPressed(x, y);
		} else {
			display.pointerReleased(x, y);
		}
	}

	/**
	 * Starts a live ride of the mission from the main menu and runs the game's frames, Up held
	 * and a trick at each take-off, until the ride ends; returns the player's racer.
	 */
	static Racer ride(int mission) throws Exception {
		MissionCanvas engine = toMainMenu();
		synchronized (engine) {
			engine.handleAction(Actions.make(28, mission));
			engine.handleAction(26);
			Racer racer = engine.playerRacer;
			engine.keysHeld |= 129;
			for (int i = 0, air = 0; i < 20000 && engine.state == 9; i++) {
				air = racer.getState() == 2 ? air + 1 : 0;
				int key = air == 1 ? 1040 : air == 3 ? 520 : 0;
				engine.keysPressed |= key;
				engine.keysReleased |= key;
				engine.step();
			}
			engine.keysHeld &= ~129;
			return racer;
		}
	}
}
