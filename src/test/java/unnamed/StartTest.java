/*
 * Checks that launching the game reaches the title menu, with images[157] and shadowMaskData[0]
 * loaded on the way.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashThenLoadingThenTitleMenu() throws Exception {
		assertNotNull("the MIDlet built and started the game", game);
		toTitle();
		assertSame(game.titleMenu, top());
		assertNotNull("the loader loaded the startup images", game.images[157]);
		assertNotNull(game.shadowMaskData[0]);
	}
}
