/*
 * Drives the two-player mode through the emulator, with tests that run in name order on one shared
 * MIDlet, so each test starts from the screen and state the previous one left. The game state is
 * read through the substate waits (1002 to 1007), the cursor and the unit lists. The static saved
 * string carries the unit picture from the handover test into the resume test, which compares it
 * after Continue.
 */
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import support.Emulator;

/** The second set: two players take turns on one handset until one side has no units left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondSetTest extends Play {
	/** Units when the turn came back to the first side and the game was saved. */
	private static String saved;

	@BeforeClass
	public static void begin() {
		// Started once for the whole class: the later tests do not restart the game.
		start();
	}

	@Test
	public void a_newGameLoadsTheMapWithBothSidesHuman() {
		open("Hrát", "Dva hráči");
		assertEquals("Nová hra", entries("Dva hráči"));
		open("Nová hra");
		assertEquals("Souboj na kopcích", entries("Vyber mapu"));
		open("Souboj na kopcích");
		await(1002);
		assertEquals(0, num("currentTeam"));
		assertEquals("12x12 2:2", Strategy2.mapWidth + "x" + Strategy2.mapHeight + " " + Strategy2.playerUnits.size()
				+ ":" + Strategy2.enemyUnits.size());
	}

	@Test
	public void b_endTurnHandsOverAndSwapsTheCursorsThenSaves() {
		keys(SELECT);
		await(1003);
		assertEquals("2,5", cursor());
		// Two plain cells and the hill at 5,5, which costs 2.
		keys(SELECT, RIGHT, RIGHT, RIGHT);
		assertEquals(4, Strategy2.pathCost);
		keys(SELECT);
		await(1004);
		keys(SELECT);
		await(1003);
		// A single left soft key reaches substate 1005, and the right soft key returns to play
		// (1003) without ending the turn.
		keys(LEFT_SOFT);
		await(1005);
		keys(RIGHT_SOFT);
		await(1003);
		keys(LEFT_SOFT, LEFT_SOFT);
		await(1002);
		assertEquals(1, num("currentTeam"));
		// The second side starts at its own cursor, not where the first side's cursor was left.
		assertEquals("9,5", cursor());
		keys(SELECT);
		await(1003);
		// # goes on from the own unit under the cursor, whichever side moves.
		keys('#');
		assertEquals("9,6", cursor());
		keys(UP, '#');
		assertEquals("9,6", cursor());
		keys(SELECT, LEFT, SELECT);
		await(1004);
		keys(SELECT);
		await(1003);
		assertEquals(8, unit(1, 1).tileX);
		// No save exists yet: the store is written only when the turn comes back to the first
		// side.
		assertFalse(storeExists());
		keys(LEFT_SOFT, LEFT_SOFT);
		await(1002);
		assertEquals(0, num("currentTeam"));
		// 5,5 is where the first side's unit ended up (2,5 plus three steps right), so its cursor
		// was kept.
		assertEquals("5,5", cursor());
		assertEquals(3, num("turnNumber"));
		assertTrue(storeExists());
		saved = units();
	}

	@Test
	public void c_continueResumesTheSavedGameAndNewGameAsksFirst() {
		quit();
		open("Hrát", "Dva hráči");
		assertEquals("Pokračovat|Nová hra", entries("Dva hráči"));
		open("Nová hra");
		assertEquals("Uložená hra se ztratí.", ((StringItem) form("Nová hra").get(0)).getText());
		Emulator.command("Ne");
		open("Pokračovat");
		await(1002);
		assertEquals(0, num("currentTeam"));
		assertEquals(saved, units());
	}

	@Test
	public void d_theResultNamesTheWinnerVibratesAndDropsTheSave() {
		keys(SELECT);
		await(1003);
		// With both of the second side's units dead, the next move decides the game and leads to
		// the result screen (1007).
		unit(1, 0).kill();
		unit(1, 1).kill();
		printed();
		keys(SELECT, RIGHT, SELECT);
		await(1004);
		keys(SELECT);
		await(1007);
		assertEquals(0, num("turnResult"));
		assertEquals("Hráč 1", Strategy2.getText(105));
		assertTrue(printed().indexOf("DeviceControl: vibrate at 50 for 550 ms") >= 0);
		assertFalse(storeExists());
		keys(SELECT);
		entries("Strategie 2");
	}

	private static boolean storeExists() {
		try {
			// Opening without creating throws when the store is absent, which gives false.
			javax.microedition.rms.RecordStore.openRecordStore("ByteStorage2", false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
