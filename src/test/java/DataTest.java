import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

import support.Emulator;

/**
 * The shipped data files, read by D's own code: the Czech texts, the two campaign levels and the
 * second-set level, each started from the menus as a player would.
 */
public class DataTest {
	@BeforeClass
	public static void start() {
		Emulator.start("Strategy2", 240, 320);
		Emulator.waitFor(List.class, 15000);
	}

	@Test
	public void campaignLevelsLoadWithTheirTextsAndRules() {
		open("Hrát", "Tažení", "Nová hra");
		Vector before = Strategy2.playerUnits;
		open("Brod u mlýna");
		awaitBanner(before);
		assertLevel(3, 3, 6, 7);
		assertEquals("Hrdina", Strategy2.getText(109 + ((Unit) Strategy2.playerUnits.elementAt(0)).flags));
		Emulator.key(-5);
		await(1);
		// The intro rule fires first and types out its first message.
		assertEquals(0, Strategy2.triggeredRule);
		assertEquals("Nepřítel obsadil brod u mlýna. Vyžeňte ho odtud!", Strategy2.getText(119));
		for (int i = 0; i < 10 && Strategy2.subState != 6; i++) Emulator.key(-5);
		await(6);
		// The cheat in the end-turn menu unlocks the second level in the list.
		int[] keys = { 48, 48, 51, 50, 55, 52, 50, -7 };
		for (int i = 0; i < keys.length; i++) Emulator.key(keys[i]);
		quit();
		open("Hrát", "Tažení", "Nová hra");
		before = Strategy2.playerUnits;
		open("Obrana hradu");
		awaitBanner(before);
		assertLevel(3, 3, 5, 5);
		assertEquals(1, Strategy2.playerKeyUnits.size());
		quit();
	}

	@Test
	public void secondSetLevelLoadsWithTwoHumanSides() {
		open("Hrát", "Dva hráči", "Nová hra");
		open("Souboj na kopcích");
		await(1002);
		assertLevel(2, 2, -1, -1);
		quit();
	}

	private static void assertLevel(int side0, int side1, int rules, int actions) {
		assertEquals(12, Strategy2.mapWidth);
		assertEquals(12, Strategy2.mapHeight);
		assertEquals(side0, Strategy2.playerUnits.size());
		assertEquals(side1, Strategy2.enemyUnits.size());
		if (rules >= 0) {
			assertEquals(rules, Strategy2.triggerRules.length);
			assertEquals(actions, Strategy2.triggerActions.length);
		}
	}

	/**
	 * Chooses each entry in turn, waiting for the list that holds it; a confirmation form on the
	 * way (a new game over a save) is answered Yes.
	 */
	private static void open(String... entries) {
		for (int e = 0; e < entries.length; e++) {
			long end = System.currentTimeMillis() + 10000;
			while (!holds(entries[e]) && System.currentTimeMillis() < end) {
				if (Emulator.current() instanceof Form) Emulator.command("Ano");
				Emulator.sleep(20);
			}
			Emulator.choose(entries[e]);
		}
	}

	private static boolean holds(String entry) {
		if (!(Emulator.current() instanceof List)) return false;
		List list = (List) Emulator.current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) return true;
		}
		return false;
	}

	/** Waits for the "your turn" banner of a level loaded after `before`. */
	private static void awaitBanner(Vector before) {
		long end = System.currentTimeMillis() + 15000;
		while ((Strategy2.playerUnits == before || Strategy2.subState != 5) && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		await(5);
	}

	private static void await(int subState) {
		long end = System.currentTimeMillis() + 10000;
		while (Strategy2.subState != subState && System.currentTimeMillis() < end) Emulator.sleep(20);
		assertEquals(subState, Strategy2.subState);
	}

	/** The right soft key opens the in-game menu, whose Yes quits to the main menu. */
	private static void quit() {
		Emulator.key(-7);
		Emulator.waitFor(Form.class, 5000);
		Emulator.command("Ano");
		Emulator.waitFor(List.class, 5000);
	}
}
