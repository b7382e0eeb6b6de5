import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import support.Emulator;

/**
 * The rules D's levels rest on, called on the first campaign level while the game is paused: the
 * trigger rules that watch listed units or an area, objective 4, the rules a level without any
 * keeps, the enemy turn's picture, a unit's reach, a level won in the enemy turn; and the first
 * options save on a full handset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Play {
	@BeforeClass
	public static void begin() {
		start();
		open("Hrát", "Tažení", "Nová hra", "Brod u mlýna");
		await(5);
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	@Test
	public void a_aListedUnitsRuleFiresWhicheverRuleTheFirstListedUnitBelongsTo() {
		Unit hero = unit(0, 0), archer = unit(0, 2), foot = unit(1, 0), enemyArcher = unit(1, 1);
		enemyArcher.kill();
		archer.kill();
		archer.tileX = hero.tileX;
		archer.tileY = hero.tileY;
		// Rule 0 lists a living enemy, rule 1 a dead one: rule 1 fires.
		Strategy2.triggerTargets = new byte[][] { { 0, foot.id }, { 1, enemyArcher.id } };
		assertEquals(1, fire(0x41, 0));
		// Rule 0 lists the dead archer, rule 1 the hero: only the hero stands alive in the area.
		Strategy2.triggerTargets = new byte[][] { { 0, archer.id }, { 1, hero.id } };
		assertEquals(1, fire(0x42, 0));
		assertEquals(1, fire(0x44, 0));
	}

	@Test
	public void b_aDeadUnitStandsInNoArea() {
		Unit hero = unit(0, 0), soldier = unit(0, 1), archer = unit(0, 2);
		// The dead archer lies on the hero's cell; the soldier lives outside the area.
		soldier.tileX = (byte) (hero.tileX + 2);
		assertEquals(-1, fire(0x22, 2));
		set("victoryType", 4);
		set("minLeft", 2);
		set("areaX1", (int) hero.tileX);
		set("areaY1", (int) hero.tileY);
		set("areaX2", (int) hero.tileX);
		set("areaY2", (int) hero.tileY);
		call("computeTurnResult");
		assertEquals(-1, num("turnResult"));
		// Once the soldier stands there too, every living unit does.
		soldier.tileX = hero.tileX;
		soldier.tileY = hero.tileY;
		archer.tileX = (byte) (hero.tileX + 2);
		assertEquals(1, fire(0x12, 0));
	}

	@Test
	public void c_aLevelWithoutRulesKeepsNoneOfTheLastLevels() {
		quit();
		open("Hrát", "Dva hráči", "Nová hra", "Souboj na kopcích");
		await(1002);
		assertEquals(0, Strategy2.triggerRules.length);
	}

	@Test
	public void d_theEnemyTurnPaintsBeforeItsFirstUnitActs() {
		GameLoop loop = (GameLoop) Emulator.current();
		loop.rendering = false;
		Emulator.sleep(200);
		assertNotNull(((Image[]) get("images"))[2]);
		Strategy2.paused = false;
		Strategy2.subState = 9;
		set("currentUnit", null);
		Strategy2.paintState(Image.createImage(240, 320).getGraphics());
		Strategy2.subState = 1002;
		loop.rendering = true;
	}

	@Test
	public void e_aUnitsReachCountsItsCheapestCostOnEveryTerrain() {
		byte[] costs = Strategy2.terrainTypes[0], kept = costs.clone();
		Unit before = Strategy2.unitGrid[0][0];
		// A movement class whose last terrain is the cheapest.
		for (int i = 0; i < costs.length; i++) costs[i] = (byte) (i == costs.length - 1 ? 1 : 3);
		Unit unit = new Unit(null);
		unit.loadFrom(new ByteArrayInputStream(new byte[31]));
		assertEquals(1, unit.range);
		System.arraycopy(kept, 0, costs, 0, costs.length);
		Strategy2.unitGrid[0][0] = before;
	}

	@Test
	public void f_aLevelWonAtTheEndOfTheEnemyTurnWithNoRuleToFireLoadsTheNext() {
		quit();
		open("Hrát", "Tažení", "Nová hra", "Brod u mlýna");
		await(5);
		keys(SELECT);
		readMessages();
		await(6);
		// Held until this turn, with every rule fired already.
		set("victoryType", 6);
		set("requiredTurn", 1);
		for (int i = 0; i < Strategy2.triggerRules.length; i++) Strategy2.triggerRules[i][8] = 1;
		java.util.Vector first = Strategy2.playerUnits;
		endTurn();
		awaitLevelAfter(first);
		assertEquals(1, num("selectedIndex"));
	}

	@Test
	public void g_theFirstOptionsSaveOnAFullHandsetKeepsTheCampaignSave() throws Exception {
		quit();
		Emulator.fillStorage();
		open("Nastavení");
		entries("Nastavení");
		Emulator.command("Zpět");
		assertEquals(Strategy2.getText(21), ((StringItem) form("Chyba").get(0)).getText());
		RecordStore.openRecordStore("ByteStorage1", false).closeRecordStore();
	}

	/** Two unfired rules of these flags and count, whose area is the hero's cell; the one that fires. */
	private static int fire(int flags, int count) {
		Unit hero = unit(0, 0);
		byte[] rule = { (byte) flags, (byte) count, hero.tileX, hero.tileY, hero.tileX, hero.tileY, 0, 0, 0 };
		Strategy2.triggerRules = new byte[][] { rule.clone(), rule.clone() };
		call("checkTriggers");
		return Strategy2.triggeredRule;
	}
}
