package game;

import org.microemu.app.Headless;

import z.playw.sh.Mid;

/**
 * Starts the MIDlet in MicroEmulator's Headless, in this JVM, and presses keys as a player would.
 */
final class Driver {
	/**
	 * Key codes as the canvas receives them: arrows and soft keys are negative, digits are their
	 * characters.
	 */
	static final int UP = -1;
	static final int DOWN = -6;
	static final int LEFT = -2;
	static final int RIGHT = -5;
	static final int FIRE = -20;
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int KEY_5 = '5';

	interface Condition {
		boolean holds();
	}

	static void start() {
		// Runs the emulator on its own thread in this JVM, so tests read the game's statics
		// directly.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "emulator/game.jad", "z.playw.sh.Mid"}));
		// A daemon thread, so a hung emulator cannot keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		waitFor(() -> Mid.canvas != null && GameCanvas.running, 20000);
	}

	/** Waits for the splash and presses 5 until the main menu opens. */
	static void toMainMenu() {
		waitFor(() -> GameCanvas.screenState == 1, 20000);
		long end = System.currentTimeMillis() + 10000;
		// Bounded by 10 s; waitFor then fails if the menu never opened.
		while (GameCanvas.menuId != 0 && System.currentTimeMillis() < end)
			press(KEY_5);
		waitFor(() -> GameCanvas.menuId == 0, 1000);
	}

	static void startToMainMenu() {
		start();
		toMainMenu();
	}

	/** From the splash through level select into a level, with every level unlocked. */
	static void startLevel(int level) {
		startToMainMenu();
		// Set before level select opens, so every level can be picked.
		GameCanvas.unlockedLevels = 4;
		press(FIRE);
		waitFor(() -> GameCanvas.menuId == 7, 2000);
		for (int i = 0; i < level; i++)
			press(DOWN);
		press(FIRE);
		waitForPlay();
	}

	static void waitForPlay() {
		// Items on screen mean the level has loaded and been placed.
		waitFor(() -> GameCanvas.screenState == 2 && !GameCanvas.loading && GameCanvas.visibleItems != null
				&& GameCanvas.visibleItems.size() > 0, 10000);
	}

	/** The level's item of a state and mode (monsters: state 0). */
	static Monster item(int state, int mode) {
		for (Monster m : GameCanvas.levelItems)
			if (m.state == state && m.mode == mode)
				return m;
		throw new AssertionError("no such item");
	}

	static void waitFor(Condition condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Polls every 20 ms; the timeout is checked before each sleep.
			sleep(20);
		}
	}

	static void press(int keyCode) {
		hold(keyCode, 120);
	}

	/** Quick presses, as a player types. */
	static void type(String keys) {
		for (char c : keys.toCharArray()) {
			// 15 ms per edge, much quicker than press, for codes that need fast input.
			Mid.canvas.keyPressed(c);
			sleep(15);
			Mid.canvas.keyReleased(c);
			sleep(15);
		}
	}

	/** Holds a key until the condition holds. */
	static void walk(int keyCode, Condition until) {
		Mid.canvas.keyPressed(keyCode);
		// On timeout the key stays pressed.
		waitFor(until, 5000);
		Mid.canvas.keyReleased(keyCode);
		sleep(200);
	}

	static void hold(int keyCode, long millis) {
		Mid.canvas.keyPressed(keyCode);
		sleep(millis);
		Mid.canvas.keyReleased(keyCode);
		// The pause after release lets the game take in the key before the next step.
		sleep(200);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
