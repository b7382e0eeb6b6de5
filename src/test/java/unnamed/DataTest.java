package unnamed;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

/**
 * The shipped data files, read by U's own loading path: the English texts, the two campaign levels
 * (the second unlocked by the cheat) and the second-set level, each started from the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataTest {
	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void a_firstLevelLoadsWithItsTextsAndRules() {
		choose("Play", "Campaign", "New game");
		assertEquals(1, ((List) shown()).size());
		choose("The Mill Ford");
		enter();
		await(5);
		assertLevel(3, 3, 6, 7);
		assertEquals("Play", Strategy2.getText(85));
		assertEquals("Hero", Strategy2.getText(109 + ((Unit) game.playerUnits.elementAt(0)).type));
		keys(SELECT);
		await(1);
		assertEquals(0, game.triggeredRule);
		assertEquals("The enemy holds the mill ford. Drive them out!", Strategy2.getText(119));
		keys(LEFT);
		assertEquals(Strategy2.getText(119), String.join("", (String[]) get("textLines")).trim());
	}

	@Test
	public void b_cheatInTheEndTurnMenuUnlocksTheSecondLevel() {
		pressUntil(6);
		keys('0');
		await(8);
		keys('0', '3', '2', '7', '4', '2', RIGHT_SOFT);
		assertTrue(game.cheatActivated);
		quit();
		choose("Play", "Campaign", "New game");
		command("Yes");
		assertEquals(2, ((List) shown()).size());
		choose("Hold the Castle");
		enter();
		await(5);
		assertLevel(3, 3, 5, 5);
		assertEquals(1, game.importantUnits.size());
		// Its intro is five lines long and the box shows four, up to line textPosition: typed out,
		// it ends on the last line, and Up and Down scroll a line at a time.
		keys(SELECT);
		await(1);
		until(() -> !game.dialogActive);
		assertEquals(5, ((String[]) get("textLines")).length);
		keys(UP);
		assertEquals(3, game.textPosition);
		keys(DOWN);
		assertEquals(4, game.textPosition);
		pressUntil(6);
		quit();
	}

	@Test
	public void c_secondSetLevelLoadsWithTwoHumanSides() {
		choose("Play", "Two players", "New game", "Hill Duel");
		enter();
		await(1002);
		assertLevel(2, 2, -1, -1);
		assertEquals(1, num("mapType"));
	}

	private static void assertLevel(int side0, int side1, int rules, int actions) {
		assertEquals(12, game.mapW);
		assertEquals(12, game.mapH);
		assertEquals(side0, game.unitCount);
		assertEquals(side1, game.enemyCount);
		if (rules >= 0) {
			assertEquals(rules, game.triggers.length);
			assertEquals(actions, game.triggerActions.length);
		}
	}
}
