/*
 * Plays one game through its tests in name order, each relying on the state the one before left.
 * job02 starts from the splash screen, and job03 to job05 move the hero by placement and key
 * presses. job07 goes into the first dungeon and back, and last_ goes from level 0 into the final
 * battle and the ending. The secret sequences let one '*' press win that battle.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2-5 and 7 on level 0, in one game played in order, then the final battle that ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameHarness {
	@Test
	public void job02_newGameReachesTheFieldOfLevelZero() throws Exception {
		toTitle();
		newGame();
		assertEquals(0, game.currentLevel);
		assertEquals(1, game.heroes.size());
		assertEquals("the hero stands on the level's start", 34, game.player.tileX);
		assertEquals(24, game.player.tileY);
		assertEquals("the hero, the swordsman and the two enemies are out", 4, game.activeUnits.size());
	}

	@Test
	public void job03_walkingMovesTheHeroAndTheCameraUntilAWall() throws Exception {
		placeAt(34, 24);
		int cameraY = game.cameraY;
		// UP is pressed without a release, so the hero keeps walking until the wall stops it. hold
		// then keeps the key down another 600 and releases it.
		game.keyPressed(UP);
		await("the hero walks up to the wall at row 16", () -> game.player.tileY == 17);
		hold(UP, 600);
		assertEquals("the wall stops it", 17, game.player.tileY);
		assertEquals(34, game.player.tileX);
		assertEquals(1, game.blockedTiles[16][34]);
		// The centre of row 17 is 17 * 16 + 8 = 280 pixels.
		assertEquals("the hero stands in the middle of its tile", 17 * 16 + 8, game.player.pixelY);
		// The hero walked from row 24 to row 17, which is 112 pixels, and the camera must have
		// scrolled more than 100 of them.
		assertTrue("the camera follows", game.cameraY < cameraY - 100);
	}

	@Test
	public void job04_theStoryAreaRunsItsScript() throws Exception {
		// row 23: wandering enemies stay 3 tiles off, so no battle starts before the script
		placeAt(33, 23);
		press(LEFT);
		await("op 3 shows text page 0", () -> top() == game.storyPanel);
		assertEquals(0, game.storyPanel.page);
		assertEquals("the script runs", 9, game.state);
		confirm();
		// The first confirm lets the script go on: op 5 adds the swordsman before op 3 shows page
		// 82.
		await("op 5, then op 3 shows text page 82", () -> top() == game.storyPanel && game.storyPanel.page == 82);
		assertEquals("the swordsman joined the party", 1, ((Actor) game.heroes.elementAt(1)).type);
		confirm();
		await("the script ends on the field", () -> game.state == 5 && game.panelStack.isEmpty());
		assertEquals("op 8 turned the trigger off", 0, game.eventStates[100]);
	}

	@Test
	public void job05_aChestGivesItemsAndMoney() throws Exception {
		placeAt(34, 7);
		int money = game.money, items = game.items.size(), keyItems = game.keyItems.size();
		// UP stays pressed until the reward panel shows and is released afterwards.
		game.keyPressed(UP);
		await("two steps up the chest opens: the reward panel shows", () -> top() == game.rewardsPanel);
		game.keyReleased(UP);
		assertEquals(money + 200, game.money);
		assertEquals(items + 1, game.items.size());
		assertEquals(21, ((SaveRecord) game.items.lastElement()).id);
		assertEquals(keyItems + 1, game.keyItems.size());
		assertEquals(39, ((SaveRecord) game.keyItems.lastElement()).id);
		assertTrue("an opened chest is gone", game.pickups.isEmpty() && game.itemFlags[0] == 1);
		confirm();
		await("the panel closes", () -> game.panelStack.isEmpty());
	}

	@Test
	public void job07_theEntranceLeadsIntoAGeneratedDungeonAndItsExitBack() throws Exception {
		placeAt(9, 25);
		press(DOWN);
		await("the entrance shows text page 12", () -> top() == game.storyPanel && game.storyPanel.page == 12);
		confirm();
		await("dungeon -1 is entered", () -> game.currentLevel == -1 && game.state == 5 && game.panelStack.isEmpty());
		// levelSeeds[0] belongs to dungeon -1, the index MapRulesTest.generate computes as -level
		// - 1.
		assertTrue("its layout was generated from a seed", game.levelSeeds[0] != 0);
		// 41 is the field map's width, so a different width shows that the generated map was
		// loaded.
		assertNotEquals("it is not the field map", 41, game.mapWidth);
		// The arrival tile itself must be free floor.
		assertEquals(0, game.blockedTiles[game.player.tileY][game.player.tileX]);
		assertTrue("the exits are placed", game.triggerAreas.size() >= 2);
		// As in newGame, SOFT_RIGHT closes the level hint shown on arrival.
		press(SOFT_RIGHT);
		await("the hint closes", () -> game.stage == 0);
		press(DOWN);
		await("the exit under the arrival leads back to level 0", () -> game.currentLevel == 0 && game.state == 5);
		// The return uses level 0's second start at (22,5), not the (34,24) start of job02.
		assertEquals("at its second start", 22, game.player.tileX);
		assertEquals(5, game.player.tileY);
	}

	@Test
	public void last_theFinalBattleEndsWithTheEndingThenTheTitleMenu() throws Exception {
		// This is the hint shown after job07's return to level 0; it is closed first.
		await("the level's hint", () -> game.stage == 1);
		press(SOFT_RIGHT);
		// the '#' sequences 1 and 6: the grey mode, then '*' kills the enemies in battle
		press(POUND);
		type("44466677778" + "44433773");
		press(POUND);
		// the game's own level change (script op 11) into the last dungeon
		game.eventList.addElement(new int[] {999, 11, -12, 0});
		game.startEvent(999);
		await("the last dungeon is entered", () -> game.currentLevel == -12 && game.state == 5 && game.stage == 1);
		press(SOFT_RIGHT);
		Actor boss = game.findActorById(8);
		for (int k = 0; k < game.heroes.size(); k++) {
			// Each hero is placed three rows below the boss, where the next await expects the boss
			// to notice the party.
			game.placeSpriteAt((Actor) game.heroes.elementAt(k), boss.tileX, boss.tileY + 3);
			((Actor) game.heroes.elementAt(k)).updatePosition();
		}
		await("the boss notices the party: battle intro", () -> game.state == 101);
		confirm();
		await("the battle runs", () -> game.state == 104);
		closeHelp();
		await("an order is asked", () -> game.actionMenu != null && game.actionMenu.active);
		press(STAR);
		await("the boss falls, rises once on the swordsman's tile and falls: text page 80", () -> top() == game.storyPanel && game.storyPanel.page == 80);
		confirm();
		await("then the ending", () -> top() == game.endingPanel);
		// it takes keys after a second
		Thread.sleep(1200);
		press(FIRE);
		await("then the title menu", () -> top() == game.titleMenu);
	}
}
