import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import support.Emulator;

/**
 * The campaign as a player plays it: the first level from a new game, with the rules of paths and
 * combat on it, through messages, moves, the enemy turn, an attack, the in-game menu and pause;
 * then the objectives that lose a level, win it and win the campaign.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends Play {
	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void a_newGameListsOnlyTheUnlockedLevelAndLoadsIt() {
		open("Hrát", "Tažení");
		assertEquals("Nová hra", entries("Tažení"));
		open("Nová hra");
		assertEquals("Brod u mlýna", entries("Vyber mapu"));
		open("Brod u mlýna");
		await(5);
		assertLevel(3, 3, 6, 7);
		assertEquals("Hrdina", Strategy2.getText(109 + unit(0, 0).type));
	}

	@Test
	public void b_pathCostAndReachOnTheHexGrid() {
		Unit hero = unit(0, 0), archer = unit(0, 2);
		// Two plain cells and the forest at 5,4, which costs 2.
		Strategy2.findPath(hero, 5, 4);
		assertEquals(1, Strategy2.pathResult);
		assertEquals(3, Strategy2.pathLength);
		assertEquals(4, Strategy2.pathCost);
		// The enemy at 7,5: five steps, the last not paid for.
		Strategy2.findPath(hero, 7, 5);
		assertEquals(5, Strategy2.pathLength);
		assertEquals(4, Strategy2.pathCost);
		// Water stops everyone and the hill the archer's class; an own unit blocks a walker, not
		// an archer, which fires over it.
		Strategy2.findPath(hero, 10, 3);
		assertEquals(2, Strategy2.pathResult);
		assertTrue(Strategy2.canEnter(hero, 8, 2));
		assertFalse(Strategy2.canEnter(archer, 8, 2));
		assertFalse(Strategy2.canEnter(hero, 2, 6));
		assertTrue(Strategy2.canEnter(archer, 2, 6));
	}

	@Test
	public void c_combatWithAndWithoutCounterAttack() {
		Unit hero = unit(0, 0), soldier = unit(0, 1), archer = unit(1, 1), knight = unit(1, 2);
		knight.attack(soldier);
		assertTrue(soldier.hitPoints < 14);
		assertTrue(knight.hitPoints < 14);
		assertEquals(0, knight.actionPoints);
		// The archer shoots a walker from afar: no counter-attack.
		archer.attack(hero);
		assertTrue(hero.hitPoints < 20);
		assertEquals(8, archer.hitPoints);
	}

	@Test
	public void d_messagesTypeOutScrollAndGoOnByKey() {
		keys(SELECT);
		await(1);
		assertEquals(0, Strategy2.triggeredRule);
		assertEquals(21, num("portrait"));
		assertTrue(Strategy2.getText(119).startsWith("Nepřítel obsadil brod u mlýna."));
		// It types out a character a tick.
		int typed = Strategy2.lineIndex * 100 + num("charIndex");
		Emulator.sleep(300);
		assertTrue(Strategy2.lineIndex * 100 + num("charIndex") > typed);
		// The message is longer than its box: Down and Up scroll it by a line.
		assertTrue(((String[]) get("wrappedLines")).length > 4);
		keys(DOWN, DOWN);
		int down = Strategy2.lineIndex;
		keys(UP);
		assertEquals(down - 1, Strategy2.lineIndex);
		keys(SELECT);
		// The rule's second message, beside another portrait.
		assertEquals(24, num("portrait"));
		readMessages();
		await(6);
	}

	@Test
	public void e_cursorKeysSelectionPathCostAndMove() {
		Unit hero = unit(0, 0);
		assertEquals("2,5", cursor());
		// Arrows by one cell; the digits 1, 3, 9 and 7 diagonally, as the column's parity gives.
		int[] moves = { RIGHT, DOWN, LEFT, UP, '1', '3', '9', '7' };
		String[] cells = { "3,5", "3,6", "2,6", "2,5", "1,5", "2,4", "3,5", "2,5" };
		for (int i = 0; i < moves.length; i++) {
			keys(moves[i]);
			assertEquals(cells[i], cursor());
		}
		keys('*');
		assertFalse(((Boolean) get("showMinimap")).booleanValue());
		keys('*');
		assertTrue(((Boolean) get("showMinimap")).booleanValue());
		keys('#');
		assertEquals("2,6", cursor());
		keys('#');
		assertEquals("1,6", cursor());
		keys('#', SELECT);
		assertSame(hero, Strategy2.selectedUnit);
		keys(RIGHT, RIGHT, RIGHT, RIGHT);
		// Four plain cells cost 4 of the hero's 4 points: "4/4" at the cursor.
		assertTrue(((Boolean) get("placing")).booleanValue());
		assertEquals(4, Strategy2.pathCost);
		keys(RIGHT);
		// Out of reach: an X.
		assertFalse(((Boolean) get("placing")).booleanValue());
		keys(LEFT, SELECT);
		await(7);
		keys(SELECT);
		// Arrived inside the area of rule 1, which fires its message.
		await(1);
		assertEquals("6,5", hero.tileX + "," + hero.tileY);
		assertEquals(0, hero.actionPoints);
		assertEquals(1, Strategy2.triggeredRule);
		readMessages();
		await(6);
	}

	@Test
	public void f_endTurnMenuThenTheEnemyActsAndTheTurnIsSaved() throws Exception {
		printed();
		keys(LEFT_SOFT);
		await(8);
		keys(RIGHT_SOFT);
		await(6);
		endTurn();
		await(5);
		assertEquals(2, num("turnNumber"));
		// The foot soldier moved up to attack the hero, who hit back.
		assertTrue(unit(1, 0).hitPoints < 10);
		assertTrue(printed().indexOf("DeviceControl: vibrate") >= 0);
		RecordStore store = RecordStore.openRecordStore("ByteStorage1", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(24 + 7 * 6 + 6, save.length);
		assertEquals(2, save[11]);
		// The hero still stands in the area of rule 1, which has fired and stays quiet.
		keys(SELECT);
		await(6);
		assertEquals(-1, Strategy2.triggeredRule);
		assertEquals(1, Strategy2.triggerRules[1][8]);
	}

	@Test
	public void g_movingOntoAnEnemyAttacksIt() {
		Unit hero = unit(0, 0), foot = unit(1, 0);
		int hp = foot.hitPoints;
		assertEquals("6,5", cursor());
		keys(SELECT, RIGHT);
		// The enemy's own cell is not paid for.
		assertEquals(0, Strategy2.pathCost);
		keys(SELECT);
		long end = System.currentTimeMillis() + 10000;
		while ((Strategy2.subState == 7 || hero.actionPoints > 0) && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		assertEquals(0, hero.actionPoints);
		assertTrue(foot.hitPoints < hp);
		assertEquals(foot.hitPoints > 0, foot.alive);
		readMessages();
		await(6);
	}

	@Test
	public void h_inGameMenuNoResumesAndAHiddenGamePauses() {
		String before = cursor() + " " + units();
		keys(RIGHT_SOFT);
		assertEquals("Opravdu?", ((javax.microedition.lcdui.StringItem) form("Ukončit hru").get(0)).getText());
		Emulator.command("Ne");
		Emulator.waitFor(GameLoop.class, 5000);
		await(6);
		assertFalse(Strategy2.paused);
		assertEquals(before, cursor() + " " + units());
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(Strategy2.paused);
		keys(SELECT);
		assertFalse(Strategy2.paused);
		assertEquals(6, Strategy2.subState);
		assertEquals(before, cursor() + " " + units());
	}

	@Test
	public void i_theCommandersDeathLosesTheLevel() {
		unit(0, 0).kill();
		// Any move decides the level: the commander is dead. Its rule tells of it, then the menu.
		keys('#');
		assertEquals("2,6", cursor());
		keys(SELECT, RIGHT, SELECT);
		await(7);
		keys(SELECT);
		await(1);
		assertEquals(5, Strategy2.triggeredRule);
		readMessages();
		entries("Strategie 2");
	}

	@Test
	public void j_winningUnlocksAndLoadsTheNextLevelAndTheLastEndsTheCampaign() throws Exception {
		open("Hrát", "Tažení", "Nová hra", "Brod u mlýna");
		await(5);
		java.util.Vector first = Strategy2.playerUnits;
		keys(SELECT);
		readMessages();
		await(6);
		for (int i = 0; i < 3; i++) unit(1, i).kill();
		// Any move decides the level: every enemy is dead.
		keys(SELECT, RIGHT, SELECT);
		await(7);
		keys(SELECT);
		await(1);
		readMessages();
		awaitLevelAfter(first);
		assertLevel(3, 3, 5, 5);
		assertEquals(1, Strategy2.playerKeyUnits.size());
		RecordStore store = RecordStore.openRecordStore("ByteStorage1", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("1,1", save[0] + "," + save[2]);
		// Held until the end of the enemy's third turn: the campaign is won. The enemies are struck
		// off, so that their turns pass at once.
		for (int i = 0; i < 3; i++) unit(1, i).kill();
		keys(SELECT);
		readMessages();
		await(6);
		while (Strategy2.state == 12) {
			if (Strategy2.subState == 6) endTurn();
			else keys(SELECT);
		}
		entries("Strategie 2");
		assertEquals(3, num("turnNumber"));
		assertEquals(0, num("turnResult"));
		open("Hrát", "Tažení", "Nová hra");
		form("Nová hra");
		Emulator.command("Ano");
		assertEquals("Brod u mlýna|Obrana hradu", entries("Vyber mapu"));
	}

	private static void assertLevel(int side0, int side1, int rules, int actions) {
		assertEquals("12x12", Strategy2.mapWidth + "x" + Strategy2.mapHeight);
		assertEquals(side0, Strategy2.playerUnits.size());
		assertEquals(side1, Strategy2.enemyUnits.size());
		assertEquals(rules, Strategy2.triggerRules.length);
		assertEquals(actions, Strategy2.triggerActions.length);
	}

}
