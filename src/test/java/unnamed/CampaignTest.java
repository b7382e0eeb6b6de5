package unnamed;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import support.Emulator;

/**
 * A campaign as a player plays it on the first level: new game, messages, a turn of moves and an
 * attack, the end-turn menu and the enemy turn, the in-game menu and pause, and Continue after
 * quitting and after restarting the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
	/** Units, hit points and fired rules when the second turn began and the game was saved. */
	private static String saved;

	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void a_newGameListsOnlyTheUnlockedLevelAndLoadsIt() {
		choose("Play", "Campaign");
		assertEquals(1, ((List) shown()).size());
		choose("New game");
		assertEquals(1, ((List) shown()).size());
		choose("The Mill Ford");
		enter();
		await(5);
		assertEquals(0, num("selectedIndex"));
	}

	@Test
	public void b_messagesTypeOutBesideTheirPortraitAndAKeyCompletesThem() {
		keys(SELECT);
		await(1);
		assertEquals(0, game.triggeredRule);
		assertEquals(29, num("iconIndex"));
		assertTrue(game.dialogActive);
		keys(LEFT);
		assertFalse(game.dialogActive);
		keys(LEFT);
		// The rule's second message, with the other portrait.
		assertEquals(32, num("iconIndex"));
		assertTrue(game.dialogActive);
		keys(LEFT, LEFT);
		await(6);
	}

	@Test
	public void c_cursorKeysSelectionPathCostAndMove() {
		Unit hero = unit(1);
		assertSame(hero, game.hoverUnit);
		// Arrows by one cell, the digits 1, 3, 7 and 9 diagonally as the column's parity gives.
		int[] keys = { RIGHT, '1', '3', '9', '7', DOWN, '4' };
		int[] cells = { 3, 5, 2, 4, 3, 4, 4, 4, 3, 5, 3, 6, 2, 6 };
		for (int k = 0; k < keys.length; k++) {
			keys(keys[k]);
			assertEquals(cells[2 * k], num("cursorX"));
			assertEquals(cells[2 * k + 1], num("cursorY"));
		}
		keys('#');
		assertSame(unit(3), game.hoverUnit);
		keys('*');
		assertFalse((Boolean) get("minimapOn"));
		keys('*');
		cursorTo(2, 5);
		keys(SELECT);
		assertSame(hero, game.selectedUnit);
		cursorTo(4, 5);
		assertTrue((Boolean) get("pathMode"));
		assertEquals(2, game.pathCost);
		// Too far: no path, so the cell is crossed out.
		cursorTo(7, 5);
		assertFalse((Boolean) get("pathMode"));
		cursorTo(4, 5);
		keys(SELECT);
		await(6);
		assertEquals(4, hero.tileX);
		assertEquals(2, hero.movePoints);
	}

	@Test
	public void d_endTurnMenuThenTheEnemyActsAndTheNextTurnIsSaved() {
		keys('0');
		await(8);
		keys(RIGHT_SOFT);
		await(6);
		keys(LEFT_SOFT);
		await(8);
		keys(LEFT_SOFT);
		await(9);
		until(() -> unit(10).moving);
		keys(SELECT);
		assertTrue(game.fastMode);
		await(5);
		assertEquals(2, num("turnCount"));
		saved = state();
		// The enemy footman went for the nearest of our units, the hero, and stands beside it.
		Unit hero = unit(1), footman = unit(10);
		assertTrue(game.isAdjacent(hero.tileX, hero.tileY, footman.tileX, footman.tileY));
		assertEquals(4, hero.movePoints);
	}

	@Test
	public void e_movingOntoAnEnemyAttacksIt() {
		keys(SELECT);
		await(6);
		Unit hero = unit(1), footman = unit(10);
		int health = footman.health;
		vibrations.removeAllElements();
		cursorTo(hero.tileX, hero.tileY);
		keys(SELECT);
		cursorTo(footman.tileX, footman.tileY);
		assertEquals(0, game.pathCost);
		keys(SELECT);
		until(() -> hero.movePoints == 0 && game.phase != 7);
		assertTrue(footman.health < health);
		assertEquals(0, hero.movePoints);
		assertFalse(vibrations.isEmpty());
		pressUntil(6);
	}

	@Test
	public void f_inGameMenuNoResumesAndHidingPauses() {
		int x = num("cursorX"), y = num("cursorY");
		keys(RIGHT_SOFT);
		assertEquals("Quit game", shown().getTitle());
		command("No");
		enter();
		await(6);
		assertEquals(x, num("cursorX"));
		assertEquals(y, num("cursorY"));
		hide();
		assertTrue(game.paused);
		keys(UP);
		assertFalse(game.paused);
		assertEquals(y, num("cursorY"));
		quit();
	}

	@Test
	public void g_continueResumesTheSavedTurnAfterQuittingAndAfterARestart() {
		for (int run = 0; run < 2; run++) {
			choose("Play", "Campaign", "Continue");
			enter();
			await(5);
			assertEquals(saved, state());
			quit();
			if (run == 0) {
				Emulator.restart();
				skipSplash();
			}
		}
	}

	@Test
	public void h_newGameOverASaveAsksFirst() {
		choose("Play", "Campaign", "New game");
		assertEquals("New game", shown().getTitle());
		command("No");
		choose("New game");
		command("Yes");
		assertEquals("Choose a map", shown().getTitle());
	}

	/** Where each unit stands, its hit points and life, and which rules have fired. */
	private static String state() {
		String s = "";
		for (int id = 1; id <= 12; id++)
			if (unit(id) != null)
				s += id + ":" + unit(id).tileX + "," + unit(id).tileY + "," + unit(id).health + "," + unit(id).alive + " ";
		for (int r = 0; r < game.triggers.length; r++)
			s += game.triggers[r][8];
		return s;
	}
}
