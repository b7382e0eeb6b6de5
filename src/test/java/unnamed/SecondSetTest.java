package unnamed;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static unnamed.Handset.*;

/**
 * The second set: two players on one handset take turns, the game is saved when the turn comes back
 * to the first, Continue resumes it, and the side left without units loses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecondSetTest {
	private static String saved;

	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void a_eachSideMovesInTurnAndTheCursorsSwap() {
		choose("Play", "Two players");
		assertEquals(1, ((List) shown()).size());
		choose("New game", "Hill Duel");
		enter();
		await(1002);
		assertEquals(0, num("turn"));
		keys(SELECT);
		move(2, 5, 3, 5);
		await(1003);
		keys(LEFT_SOFT);
		await(1005);
		keys(LEFT_SOFT);
		await(1002);
		// Side 1's banner, its cursor on its first unit.
		assertEquals(1, num("turn"));
		assertEquals(9, num("cursorX"));
		keys(SELECT);
		// # goes on from side 1's own unit under the cursor.
		String next = unit(11).tileX + "," + unit(11).tileY;
		keys('#');
		assertEquals(next, num("cursorX") + "," + num("cursorY"));
		cursorTo(9, 5);
		keys('#');
		assertEquals(next, num("cursorX") + "," + num("cursorY"));
		move(9, 5, 8, 5);
		await(1003);
		keys(LEFT_SOFT, LEFT_SOFT);
		await(1002);
		assertEquals(0, num("turn"));
		assertEquals(3, num("cursorX"));
		saved = unit(1).tileX + "," + unit(10).tileX + "," + num("bookmarkX");
		assertEquals("3,8,8", saved);
	}

	@Test
	public void b_continueResumesTheSavedGame() {
		quit();
		choose("Play", "Two players", "Continue");
		enter();
		await(1002);
		assertEquals(saved, unit(1).tileX + "," + unit(10).tileX + "," + num("bookmarkX"));
		quit();
	}

	@Test
	public void c_newGameOverTheSaveAsksFirstAndTheSideLeftWithoutUnitsLoses() {
		choose("Play", "Two players", "New game");
		command("Yes");
		choose("Hill Duel");
		enter();
		await(1002);
		hide();
		unit(10).die();
		unit(11).die();
		keys(SELECT, SELECT);
		vibrations.removeAllElements();
		move(2, 5, 3, 5);
		await(1007);
		assertEquals(0, num("winState"));
		assertEquals(Integer.valueOf(550), vibrations.lastElement());
		keys(SELECT);
		until(4, "screenState");
		choose("Play", "Two players");
		assertEquals(1, ((List) shown()).size());
	}

	private static void move(int x, int y, int toX, int toY) {
		cursorTo(x, y);
		keys(SELECT);
		cursorTo(toX, toY);
		keys(SELECT);
		await(1004);
	}
}
