package game;

import org.microemu.app.Headless;

import z.playw.sh.Mid;

/**
 * Starts the MIDlet in MicroEmulator's Headless, in this JVM, and presses keys as a player would.
 */
final class Driver {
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
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
				"--propertiesjad", "emulator/game.jad", "z.playw.sh.Mid"}));
		host.setDaemon(true);
		host.start();
		waitFor(() -> Mid.canvas != null && GameCanvas.running, 20000);
	}

	/** Waits for the splash and presses 5 until the main menu opens. */
	static void toMainMenu() {
		waitFor(() -> GameCanvas.screenState == 1, 20000);
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.menuId != 0 && System.currentTimeMillis() < end)
			press(KEY_5);
		waitFor(() -> GameCanvas.menuId == 0, 1000);
	}

	static void startToMainMenu() {
		start();
		toMainMenu();
	}

	static void waitFor(Condition condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	static void press(int keyCode) {
		hold(keyCode, 120);
	}

	static void hold(int keyCode, long millis) {
		Mid.canvas.keyPressed(keyCode);
		sleep(millis);
		Mid.canvas.keyReleased(keyCode);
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
