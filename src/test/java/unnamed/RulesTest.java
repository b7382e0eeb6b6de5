package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import support.Emulator;

/**
 * The rules the campaign rests on, on the shipped levels loaded through the menus: path cost and
 * reach, combat, trigger rules, and the objectives that win a level, end the campaign or lose it;
 * the unlocked levels after a restart, a level won in the enemy turn, the rules a level without any
 * keeps, and the first options save on a full handset. Where a rule is called directly the game is
 * paused first, as when the MIDlet is hidden.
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
		archer.defenseMin = archer.defenseMax = 0;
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

	@Test
	public void f_anEarlierLevelChosenAfterARestartKeepsTheLaterOnesUnlocked() {
		Emulator.restart();
		skipSplash();
		choose("Play", "Campaign", "New game");
		command("Yes");
		assertEquals(2, ((List) shown()).size());
		choose("The Mill Ford");
		enter();
		await(5);
		assertEquals(1, num("furthestLevel"));
	}

	@Test
	public void g_aListedUnitsRuleFiresWhicheverRuleTheFirstListedUnitBelongsTo() {
		hide();
		Unit hero = unit(1), archer = unit(3), footman = unit(10), enemy = unit(11);
		enemy.die();
		archer.die();
		archer.tileX = hero.tileX;
		archer.tileY = hero.tileY;
		// Rule 0 lists a living enemy, rule 1 a dead one: rule 1 fires.
		game.triggerUnits = new byte[][] { { 0, (byte) footman.id }, { 1, (byte) enemy.id } };
		assertEquals(1, fire(0x41, 0));
		// Rule 0 lists the dead archer, rule 1 the hero: only the hero stands alive in the area.
		game.triggerUnits = new byte[][] { { 0, (byte) archer.id }, { 1, (byte) hero.id } };
		assertEquals(1, fire(0x42, 0));
		assertEquals(1, fire(0x44, 0));
	}

	@Test
	public void h_aDeadUnitStandsInNoArea() {
		Unit hero = unit(1), sergeant = unit(2), archer = unit(3);
		// The dead archer lies on the hero's cell; the sergeant lives outside the area.
		sergeant.tileX = hero.tileX + 2;
		assertEquals(-1, fire(0x22, 2));
		set("goalType", 4);
		set("countNeeded", 2);
		set("areaX1", hero.tileX);
		set("areaY1", hero.tileY);
		set("areaX2", hero.tileX);
		set("areaY2", hero.tileY);
		call("checkWinCondition");
		assertEquals(-1, num("winState"));
		// Once the sergeant stands there too, every living unit does.
		sergeant.tileX = hero.tileX;
		sergeant.tileY = hero.tileY;
		archer.tileX = hero.tileX + 2;
		assertEquals(1, fire(0x12, 0));
	}

	@Test
	public void i_theEnemyTurnPaintsBeforeItsFirstUnitActs() {
		GameScreen screen = (GameScreen) Emulator.current();
		screen.repaintEnabled = false;
		Emulator.sleep(200);
		assertNotNull(((Image[]) get("images"))[2]);
		game.paused = false;
		game.phase = 9;
		set("actingUnit", null);
		game.paint(Image.createImage(128, 128).getGraphics());
		game.phase = 6;
		screen.repaintEnabled = true;
	}

	@Test
	public void j_aUnitsReachCountsItsCheapestCostOnEveryTerrain() throws Exception {
		byte[] costs = game.tileData[0], kept = costs.clone();
		Unit before = game.unitGrid[0][0];
		// A movement class whose last terrain is the cheapest.
		for (int i = 0; i < costs.length; i++)
			costs[i] = (byte) (i == costs.length - 1 ? 1 : 3);
		Unit unit = new Unit(game);
		unit.read(new ByteArrayInputStream(new byte[31]));
		assertEquals(1, unit.minCost);
		System.arraycopy(kept, 0, costs, 0, costs.length);
		game.unitGrid[0][0] = before;
	}

	@Test
	public void ja_aLevelWonAtTheEndOfTheEnemyTurnWithNoRuleToFireLoadsTheNext() {
		quit();
		choose("Play", "Campaign", "New game");
		command("Yes");
		choose("The Mill Ford");
		enter();
		pressUntil(6);
		hide();
		// Held until this turn, with every rule fired already.
		set("goalType", 6);
		set("turnLimit", 1);
		for (int r = 0; r < game.triggers.length; r++)
			game.triggers[r][8] = 1;
		keys(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
		await(5);
		assertEquals(1, num("selectedIndex"));
	}

	@Test
	public void k_aLevelWithoutRulesKeepsNoneOfTheLastLevels() {
		quit();
		choose("Play", "Two players", "New game", "Hill Duel");
		enter();
		await(1002);
		assertEquals(0, game.triggers.length);
	}

	@Test
	public void l_theFirstOptionsSaveOnAFullHandsetKeepsTheCampaignSave() throws Exception {
		quit();
		Emulator.fillStorage();
		choose("Options");
		command("Back");
		until(16, "screenState");
		assertEquals(Strategy2.getText(21), text());
		RecordStore.openRecordStore("ByteStorage1", false).closeRecordStore();
	}

	/** Two unfired rules of these flags and count, whose area is the hero's cell; the one that fires. */
	private static int fire(int flags, int count) {
		Unit hero = unit(1);
		byte[] rule = { (byte) flags, (byte) count, (byte) hero.tileX, (byte) hero.tileY, (byte) hero.tileX,
				(byte) hero.tileY, 0, 0, 0 };
		game.triggers = new byte[][] { rule.clone(), rule.clone() };
		call("checkTriggers");
		return game.triggeredRule;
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
