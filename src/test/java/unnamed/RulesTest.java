package unnamed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

/**
 * The rules the campaign rests on, on the shipped levels loaded through the menus: path cost and
 * reach, combat, trigger rules, and the objectives that win a level, end the campaign or lose it.
 * Where a rule is called directly the game is paused first, as when the MIDlet is hidden.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	@BeforeClass
	public static void begin() {
		start();
		choose("Play", "Campaign", "New game", "The Mill Ford");
		enter();
		pressUntil(6);
	}

	@Test
	public void a_pathCostCountsEachEnteredCellButTheEnemysAndStopsAtImpassableTerrain() {
		hide();
		Unit hero = unit(1), archer = unit(3);
		// Two plain cells, then the forest at (5,4) that costs 2.
		game.findPath(hero, 5, 4);
		assertEquals(1, game.pathResult);
		assertEquals(3, game.pathLength);
		assertEquals(4, game.pathCost);
		// Five steps to the enemy footman, whose own cell is not paid for.
		game.findPath(hero, 7, 5);
		assertEquals(5, game.pathLength);
		assertEquals(4, game.pathCost);
		assertEquals(2, game.countReachable(hero, 2));
		int[] min = new int[2], max = new int[2];
		hero.getMoveRange(min, max, 4);
		assertEquals("0,1 6,9", min[0] + "," + min[1] + " " + max[0] + "," + max[1]);
		// The hill at (4,7): the hero's class climbs it, the archer's cannot.
		game.findPath(hero, 4, 7);
		assertEquals(1, game.pathResult);
		game.findPath(archer, 4, 7);
		assertEquals(2, game.pathResult);
		keys(SELECT);
	}

	@Test
	public void b_aRangedHitIsNotCounteredFromAfarButIsBesideAndVibratesOnlyWhenOn() {
		hide();
		Unit archer = unit(3), knight = unit(12);
		vibrations.removeAllElements();
		archer.attack(knight);
		assertTrue(knight.health < knight.maxHealth);
		assertEquals(archer.maxHealth, archer.health);
		assertEquals(1, vibrations.size());
		// Beside the archer, whose defence roll is made 0 so that the knight's counter lands.
		knight.tileX = 1;
		knight.tileY = 5;
		archer.targetTileX = archer.targetTileY = 0;
		Strategy2.vibrateFlags[0] = false;
		archer.attack(knight);
		assertTrue(archer.health < archer.maxHealth);
		assertEquals(1, vibrations.size());
		Strategy2.vibrateFlags[0] = true;
		knight.tileX = 8;
		knight.tileY = 4;
		keys(SELECT);
	}

	@Test
	public void c_anAreaRuleFiresOnceAndKillingEveryEnemyWinsAndLoadsTheNextLevel() {
		Unit hero = unit(1);
		moveTo(hero, 5, 5);
		await(1);
		assertEquals(1, game.triggeredRule);
		pressUntil(6);
		// Still inside the area: the rule has fired and stays quiet.
		moveTo(hero, 6, 5);
		await(6);
		assertEquals(6, hero.tileX);
		assertEquals(-1, game.triggeredRule);
		hide();
		for (int id = 10; id <= 12; id++)
			unit(id).die();
		keys(SELECT);
		moveTo(unit(2), 3, 6);
		// The rules for the sergeant, for two losses and for the last enemy follow in turn, each
		// message cut short by a key and the next key going on to the next rule's message.
		for (int rule = 2; rule <= 4; rule++) {
			await(1);
			assertEquals(rule, game.triggeredRule);
			assertEquals(Strategy2.getText(120 + rule), String.join("", (String[]) get("textLines")).trim());
			until(() -> game.textPosition > 0 || num("charIndex") >= 6);
			keys(SELECT, SELECT);
		}
		await(5);
		assertEquals(1, num("selectedIndex"));
		assertEquals(1, num("furthestLevel"));
		assertEquals(5, game.triggers.length);
	}

	@Test
	public void d_holdingOutThreeTurnsOnTheLastLevelEndsTheCampaign() {
		// The commander outlives the three enemy turns.
		unit(1).health = 100;
		for (int turn = 1; turn <= 3; turn++) {
			pressUntil(6);
			keys(LEFT_SOFT, LEFT_SOFT);
			await(turn < 3 ? 5 : -1);
		}
		until(4, "screenState");
	}

	@Test
	public void e_theCommandersDeathLosesTheLevel() {
		choose("Play", "Campaign", "Continue");
		enter();
		await(5);
		assertEquals(1, num("selectedIndex"));
		hide();
		unit(1).die();
		keys(SELECT);
		pressUntil(6);
		keys(LEFT_SOFT, LEFT_SOFT);
		await(1);
		assertEquals(4, game.triggeredRule);
		pressUntil(-1);
		until(4, "screenState");
	}

	/** Selects the unit and confirms a move to the cell, with the keys. */
	private static void moveTo(Unit unit, int x, int y) {
		cursorTo(unit.tileX, unit.tileY);
		if (game.selectedUnit != unit)
			keys(SELECT);
		cursorTo(x, y);
		keys(SELECT);
	}
}
