/*
 * Boots the emulator in a daemon thread, waits for the game to publish itself in GameContext.game,
 * and keeps it in a static field that every test uses. All later helpers act on that one running
 * instance from the test thread. Input goes through keyPressed and keyReleased with pauses sized
 * to the game's frame. Checks poll the game's fields until they hold or time out, and a failing
 * await reports a snapshot of what the game showed.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class in MicroEmulator's headless host and drives the
 * running GameScreen with key events, as a player would. Surefire gives each test class its own
 * JVM (see pom.xml), so every class starts from the splash screen.
 */
public abstract class GameHarness {
	/**
	 * The negative values are the key codes as the game receives them. 35 and 42 are the character
	 * codes of '#' and '*'.
	 */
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
		// A daemon thread does not keep the JVM alive after the tests end.
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms, for up to 20 s, until the game has started.
		while (GameContext.game == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		game = GameContext.game;
	}

	/** Waits until the condition holds, at most ms milliseconds; tells whether it held. */
	static boolean waitFor(Condition c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is tested before the deadline, so one that already holds returns true at
		// once, even with ms 0.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Waits up to 10 s for the condition and fails the test with the message if it never holds. */
	static void await(String what, Condition c) throws InterruptedException {
		assertTrue(what + " (" + snapshot() + ")", waitFor(c, 10000));
	}

	/** What the game shows: state, overlay, top panel id/page, level and hero tile. */
	static String snapshot() {
		Animator t = top();
		return "state " + game.state + ", stage " + game.stage + ", panel " + (t == null ? "none" : t.id + "/" + t.page) + ", level "
				+ game.currentLevel + (game.player == null ? "" : ", hero at " + game.player.tileX + "," + game.player.tileY);
	}

	/** One short press: long enough for one game frame (62 ms) to see it. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		// 140 ms down spans at least two 62 ms frames, and the 80 ms after the release lets a
		// frame see the key up before the next press.
		Thread.sleep(140);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	/** FIRE on a panel that just opened: pages and reward panels ignore it for their first frames. */
	static void confirm() throws InterruptedException {
		Thread.sleep(400);
		press(FIRE);
	}

	static void hold(int key, long ms) throws InterruptedException {
		game.keyPressed(key);
		Thread.sleep(ms);
		game.keyReleased(key);
		Thread.sleep(80);
	}

	/** Types digit keys (and '*'), one press each. */
	static void type(String keys) throws InterruptedException {
		for (int k = 0; k < keys.length(); k++) {
			// A char widens to its character code, so '4' is sent as key code 52.
			press(keys.charAt(k));
		}
	}

	static Animator top() {
		return game.panelStack.isEmpty() ? null : (Animator) game.panelStack.lastElement();
	}

	/** From the splash screen to the title menu. */
	static void toTitle() throws InterruptedException {
		// This uses waitFor, not await, so toTitle does not fail when the splash never reaches
		// state 1 with a tick; it waits out the time and presses FIRE anyway.
		waitFor(new Condition() {
			public boolean holds() {
				return game.state == 1 && game.lastTickTime > 0;
			}
		}, 10000);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return top() == game.titleMenu;
			}
		}, 10000);
	}

	/** Title menu, first entry: the field of level 0 under its one-time hint, which back closes. */
	static void newGame() throws InterruptedException {
		await("the title menu shows", () -> top() == game.titleMenu);
		press(FIRE);
		await("new game reaches the field with its hint", () -> game.state == 5 && game.panelStack.isEmpty() && game.stage == 1);
		press(SOFT_RIGHT);
		await("back closes the hint", () -> game.stage == 0);
	}

	/** Puts the party on a tile with the game's own placement, where walking there would be long. */
	static void placeAt(int col, int row) {
		game.placeSpriteAt(game.player, col, row);
		game.player.updatePosition();
	}

	/** Closes a one-time help page (Animator id 7) if one opens. */
	static void closeHelp() throws InterruptedException {
		if (waitFor(() -> top() == game.helpPanel, 500)) {
			confirm();
		}
	}

	/** The phone screen as the canvas last drew it (GameCanvas' own buffer), ARGB row by row. */
	static int[] screen(int[] size) throws Exception {
		// GameCanvas keeps its buffer in a private field, so reflection opens it. The pixel at (x,
		// y) is at index y * width + x.
		Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		Image img = (Image) f.get(game);
		size[0] = img.getWidth();
		size[1] = img.getHeight();
		int[] rgb = new int[size[0] * size[1]];
		img.getRGB(rgb, 0, size[0], 0, 0, size[0], size[1]);
		return rgb;
	}

	/** A record of the game's record stores, null when it cannot be read (no such store). */
	static byte[] record(String store, int id) {
		try {
			// With false the store is not created when it is missing. openRecordStore then throws,
			// and the catch returns null, as it does for any other failure.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getRecord(id);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
