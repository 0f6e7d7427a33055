package unnamed;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless host and drives the
 * running GameScreen with key events, as a player would. Surefire gives each test class its own
 * JVM (see pom.xml), so every class starts from the splash screen.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35, STAR = 42;
	static GameScreen game;

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Container.GameMIDlet"});
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (GameContext.game == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		game = GameContext.game;
	}

	/** Waits until the condition holds, at most ms milliseconds; tells whether it held. */
	static boolean waitFor(Condition c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** One short press: long enough for one game frame (62 ms) to see it. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		Thread.sleep(140);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	static void hold(int key, long ms) throws InterruptedException {
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	static Animator top() {
		return game.entitiesList.isEmpty() ? null : (Animator) game.entitiesList.lastElement();
	}

	/** From the splash screen to the title menu. */
	static void toTitle() throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return game.state == 1 && game.lastTickTime > 0;
			}
		}, 10000);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return top() == game.loadPanel;
			}
		}, 10000);
	}
}
