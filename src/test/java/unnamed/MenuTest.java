/*
 * Plays a fresh game on the field by key presses through the '#' menu, the system menu, paid
 * saving with a reload, and a pause. The jobs run in name order on one shared game, and each
 * starts where the last one left it, so none can run alone or in another order. await waits for
 * what the game thread must do after a key; an assertion straight after a press checks something
 * that must already hold or stay unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8-11 on the field of a new game, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	@BeforeClass
	public static void onTheField() throws Exception {
		toTitle();
		newGame();
		// out of the enemies' reach (they hunt within 5 tiles of their wander area)
		placeAt(36, 20);
	}

	@Test
	public void job08_aSecretSequenceInTheHashMenuTogglesItsFlag() throws Exception {
		press(POUND);
		await("'#' opens the special-function menu", () -> top() == game.secretPanel);
		// The full sequence toggles secret flag 0, which is also kept in byte 0 of system record
		// 2; typed again in the still open panel, it flips the flag back.
		type("44466677778");
		await("sequence 1 turns its flag on", () -> game.secretFlags[0] == 1);
		assertEquals("and the system record keeps it", 1, record("system", 2)[0]);
		type("44466677778");
		await("typed again it turns it off", () -> game.secretFlags[0] == 0);
		// Without its last digit the sequence does nothing.
		type("4446667777");
		assertEquals("an unfinished sequence changes nothing", 0, game.secretFlags[0]);
		press(POUND);
		await("'#' closes the menu", () -> game.panelStack.isEmpty());
	}

	@Test
	public void job09_theSystemMenuOpensItsPanelsAndCloses() throws Exception {
		press(SOFT_RIGHT);
		await("back on the field opens the system menu", () -> top() == game.systemMenu);
		// Status is one entry below the top; back returns to the menu with its cursor kept, so
		// each further DOWN reaches the next entry: items, then options.
		press(DOWN);
		press(FIRE);
		await("status shows the hero", () -> top() == game.statusPanel && game.statusPanel.character == game.player);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		await("items list the party's items", () -> top() == game.itemsPanel && game.itemsPanel.selectedItem == game.items.elementAt(0));
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		// The second options entry toggles the help pages, kept in byte 3 of system record 1.
		press(DOWN);
		press(FIRE);
		await("options turn the help pages off", () -> game.messageData[3] == 0);
		assertEquals("in the system record", 0, record("system", 1)[3]);
		press(FIRE);
		await("and on again", () -> game.messageData[3] == 1);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		await("back closes the menu", () -> game.panelStack.isEmpty());
		int row = game.player.tileY;
		// The hero moving one row down shows that no panel still takes the keys.
		press(DOWN);
		await("the field runs again", () -> game.player.tileY == row + 1);
	}

	@Test
	public void job10_saveStaysLockedUntilPaidThenTheSlotLoadsBack() throws Exception {
		placeAt(36, 24);
		press(SOFT_RIGHT);
		// Four steps down reach the save entry.
		for (int k = 0; k < 4; k++) {
			press(DOWN);
		}
		press(FIRE);
		await("save asks to pay", () -> game.stage == 2);
		// The stub validator answers unpaid, so confirming keeps the prompt open.
		press(SOFT_LEFT);
		assertEquals("unpaid, the prompt stays", 2, game.stage);
		press(SOFT_RIGHT);
		await("back closes the prompt", () -> game.stage == 0);
		assertEquals("save is still locked", 1, game.messageData[4]);
		assertNull("no slot was written", record("0", 1));
		// Reset in finally so that a failed await cannot leave saving paid for the tests after it.
		Validator.setPaid(true);
		try {
			// The cursor is still on save: FIRE reopens the prompt, confirming unlocks saving, and
			// the next FIRE writes slot 1.
			press(FIRE);
			press(SOFT_LEFT);
			await("paid, save is unlocked", () -> game.messageData[4] == 0);
			press(FIRE);
			await("slot 1 is written", () -> record("0", 6) != null);
		} finally {
			Validator.setPaid(false);
		}
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(RIGHT);
		await("the party walks on after saving", () -> game.player.tileX == 37);
		press(SOFT_RIGHT);
		press(UP);
		press(FIRE);
		press(FIRE);
		await("back to the title", () -> top() == game.titleMenu);
		press(DOWN);
		// Cleared so the await sees the preview that continue writes, not one left from before.
		game.slotTexts[1] = null;
		press(FIRE);
		await("continue previews the slot's money", () -> ("" + game.money).equals(game.slotTexts[1]));
		press(FIRE);
		await("the slot is loaded", () -> game.state == 5 && game.panelStack.isEmpty() && game.stage == 1);
		assertEquals(0, game.currentLevel);
		assertEquals("the party stands where it was saved", 36, game.player.tileX);
		assertEquals(24, game.player.tileY);
		assertEquals("the slot's empty layout record loads as no choices, so a next save can write it", 0, game.layoutChoices.length);
		press(SOFT_RIGHT);
	}

	@Test
	public void job11_hidingShowsThePauseScreenAndAKeyResumes() throws Exception {
		Display display = Display.getDisplay(game.midlet);
		// Another screen hides the canvas, which pauses the game and sets volume to 0.
		display.setCurrent(new Form("来电"));
		await("hidden, the game pauses", () -> game.paused);
		assertEquals("the music is silenced", 0, game.volume);
		display.setCurrent(game);
		await("shown again", () -> game.isShown());
		long frame = game.frameNumber;
		Thread.sleep(300);
		assertEquals("no frame runs while paused", frame, game.frameNumber);
		int[] size = new int[2];
		int text = 0;
		// the game thread redraws the pause screen every frame: a capture between its black fill
		// and its text is taken again
		for (int tries = 0; tries < 5 && text <= 200; tries++) {
			// size[0] is the width, which gives each pixel's row; only rows 97 to 139 may be
			// non-black, and more than 200 such pixels count as the two text lines.
			int[] rgb = screen(size);
			text = 0;
			for (int k = 0; k < rgb.length; k++) {
				int y = k / size[0];
				int c = rgb[k] & 0xFFFFFF;
				assertTrue("the pause screen is black but for its text", c == 0 || y > 96 && y < 140);
				text += c != 0 ? 1 : 0;
			}
			Thread.sleep(20);
		}
		assertTrue("it shows its two lines", text > 200);
		int col = game.player.tileX;
		// Checked at once: the key clears the pause and restores volume from messageData[2], but
		// is not taken as a step.
		press(RIGHT);
		assertFalse("a key resumes", game.paused);
		assertEquals("and restores the music", game.messageData[2], game.volume);
		assertEquals("that key does not walk", col, game.player.tileX);
		await("frames run again", () -> game.frameNumber != frame);
	}
}
