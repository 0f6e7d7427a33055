/*
 * Runs its tests in name order on one running game, each starting where the last ended. job06a
 * starts from the splash screen, job06b from the title menu that job06a left, and the rule test
 * from the field that job06b returned to. startBattle and defend are shared steps that bring the
 * game to the hero's first order and then give it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6: the two enemies of level 0 notice the party; a lost battle, then a new game and a won one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
	/** Walks up to the enemies at (27,24) and (26,22) and gets through the intro to the hero's first order. */
	static void startBattle() throws Exception {
		// Two tiles right of the enemy at (27,24).
		placeAt(29, 24);
		await("the enemies notice the party: battle intro", () -> game.state == 101);
		assertEquals("the hero and both enemies fight", 3, game.battleUnits.size());
		confirm();
		await("the battle runs", () -> game.state == 104);
		closeHelp();
		await("the hero's order is asked", () -> game.actionMenu != null && game.actionMenu.active && game.selectedUnit == game.player);
	}

	/** The hero's order: defend, the last entry of the root menu (RIGHT goes back to it). */
	static void defend() throws Exception {
		press(RIGHT);
		await("defend is chosen", () -> game.actionMenu.selected.kind == 2);
		press(FIRE);
		// A one-time help page may open on the first order and take the FIRE press, so it is
		// closed and FIRE is pressed again.
		if (top() == game.helpPanel) {
			closeHelp();
			press(FIRE);
		}
	}

	@Test
	public void job06a_aLostBattleShowsGameOverThenTheTitle() throws Exception {
		toTitle();
		newGame();
		startBattle();
		// the party is too strong to lose soon: one hit point left
		game.player.stats.values[0] = 1;
		defend();
		await("the computer's turn ends the battle: game over", () -> game.state == 102);
		confirm();
		await("a key returns to the title menu", () -> top() == game.titleMenu);
	}

	@Test
	public void job06b_anOrderAndAComputerTurnThenAWinGivesRewards() throws Exception {
		newGame();
		// the secret sequences 1 and 6: the grey mode, then '*' kills the enemies in battle
		press(POUND);
		type("44466677778" + "44433773");
		press(POUND);
		assertTrue(game.secretFlags[0] == 1 && game.secretFlags[5] == 1);
		startBattle();
		// HP is read before defending, so the enemies' attack on the computer's turn shows as a
		// drop.
		int hp = game.player.stats.values[0];
		defend();
		await("the computer's turn, then the hero's next order",
				() -> game.battleRound == 2 && game.actionMenu != null && game.actionMenu.active && game.selectedUnit == game.player);
		assertTrue("the enemies attacked", game.player.stats.values[0] < hp);
		press(STAR);
		await("the won battle shows its rewards", () -> game.state == 5 && top() == game.rewardsPanel);
		assertTrue("money", game.money > 0);
		assertTrue("experience", game.player.stats.values[7] > 0);
		confirm();
		await("back on the field", () -> game.panelStack.isEmpty());
	}

	@Test
	public void rule_aFallenUnitKeepsItsTileWhileTheBattleRuns() throws Exception {
		// These four presses must take the game from the field that job06b left back to the title
		// menu, which newGame waits for.
		press(SOFT_RIGHT);
		press(UP);
		press(FIRE);
		press(FIRE);
		newGame();
		startBattle();
		// the battle lists the heroes first: the hero, then the two enemies
		Actor fallen = (Actor) game.battleUnits.elementAt(1);
		fallen.stats.values[0] = 0;
		defend();
		await("it falls on the computer's turn, then the hero's next order",
				() -> fallen.dead && game.actionMenu != null && game.actionMenu.active && game.selectedUnit == game.player);
		for (int k = 0; k < game.battleUnits.size(); k++) {
			Actor u = (Actor) game.battleUnits.elementAt(k);
			assertFalse("no living unit stepped onto it", !u.dead && u.tileX == fallen.tileX && u.tileY == fallen.tileY);
		}
		// canPlace with a 1x1 footprint must refuse the fallen unit's tile while the battle still
		// runs.
		assertFalse("no unit can enter its tile", game.canPlace(fallen.tileX, fallen.tileY, 1, 1));
	}
}
