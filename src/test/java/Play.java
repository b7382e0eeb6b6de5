import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import static org.junit.Assert.assertEquals;

import support.Emulator;

/** What a player does in D, on the keys and commands of a 240x320 handset, and a look at its state. */
class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Everything D prints, which is where the DeviceControl stand-in tells of lights and vibration. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Starts D with its record stores in memory, and a key skips the splash screens. */
	static void start() {
		record();
		Emulator.start("Strategy2", 240, 320);
		skipSplash();
	}

	static void record() {
		System.setOut(new PrintStream(out, true));
	}

	static void skipSplash() {
		Emulator.waitFor(GameLoop.class, 15000);
		Emulator.key(SELECT);
		Emulator.waitFor(List.class, 5000);
	}

	/**
	 * Chooses each entry in turn, waiting for the list that holds it; a confirmation form on the
	 * way (a new game over a save) is answered Yes.
	 */
	static void open(String... entries) {
		for (int e = 0; e < entries.length; e++) {
			long end = System.currentTimeMillis() + 10000;
			while (!holds(entries[e]) && System.currentTimeMillis() < end) {
				if (Emulator.current() instanceof Form) Emulator.command("Ano");
				Emulator.sleep(20);
			}
			Emulator.choose(entries[e]);
		}
	}

	static boolean holds(String entry) {
		if (!(Emulator.current() instanceof List)) return false;
		List list = (List) Emulator.current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) return true;
		}
		return false;
	}

	/** The entries of the list shown once the screen of the given title is up. */
	static String entries(String title) {
		long end = System.currentTimeMillis() + 5000;
		while (!(Emulator.current() instanceof List && title.equals(Emulator.current().getTitle()))
				&& System.currentTimeMillis() < end)
			Emulator.sleep(20);
		List list = (List) Emulator.current();
		String s = "";
		for (int i = 0; i < list.size(); i++) s += (i > 0 ? "|" : "") + list.getString(i);
		return s;
	}

	/** The form of the given title once D takes its commands. */
	static Form form(String title) {
		long end = System.currentTimeMillis() + 5000;
		while (!(Emulator.current() instanceof Form && title.equals(Emulator.current().getTitle())
				&& get("currentDisplay") == Emulator.current()) && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		return (Form) Emulator.current();
	}

	static void await(int subState) {
		long end = System.currentTimeMillis() + 20000;
		while (Strategy2.subState != subState && System.currentTimeMillis() < end) Emulator.sleep(20);
		assertEquals(subState, Strategy2.subState);
	}

	/** Waits for the intro (5) of a level other than the one whose side-0 units are given. */
	static void awaitLevelAfter(java.util.Vector first) {
		long end = System.currentTimeMillis() + 15000;
		while ((Strategy2.playerUnits == first || Strategy2.subState != 5) && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		await(5);
	}

	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++) Emulator.key(codes[i]);
	}

	/** Select keys until the messages are done; each message shown is one of the rule that fired. */
	static void readMessages() {
		for (int i = 0; i < 20 && Strategy2.subState == 1; i++) {
			Emulator.key(SELECT);
			if (Strategy2.subState == 1)
				assertEquals(Strategy2.triggeredRule, Strategy2.triggerActions[num("triggerActionIndex")][0]);
		}
	}

	/** Ends the turn from the play phase and lets the enemy act, a key speeding up each move. */
	static void endTurn() {
		keys('0', LEFT_SOFT);
		while (Strategy2.subState == 8) Emulator.sleep(20);
		while (Strategy2.subState == 9) {
			if (Strategy2.skipAnimation) Emulator.sleep(20);
			else Emulator.key(SELECT);
		}
	}

	/** The right soft key opens the in-game menu, whose Yes quits to the main menu. */
	static void quit() {
		Emulator.key(RIGHT_SOFT);
		Emulator.waitFor(Form.class, 5000);
		Emulator.command("Ano");
		Emulator.waitFor(List.class, 5000);
	}

	static Unit unit(int side, int index) {
		return (Unit) (side == 0 ? Strategy2.playerUnits : Strategy2.enemyUnits).elementAt(index);
	}

	/** A field D keeps private, such as the cursor cell. */
	static Object get(String field) {
		try {
			Field f = Strategy2.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(String field, Object value) {
		try {
			Field f = Strategy2.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs a step of D that it keeps to itself, such as checkTriggers. */
	static Object call(String method) {
		try {
			java.lang.reflect.Method m = Strategy2.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int num(String field) {
		return ((Number) get(field)).intValue();
	}

	static String cursor() {
		return num("cursorX") + "," + num("cursorY");
	}

	/** Cells, hit points and life of every unit, and which rules have fired. */
	static String units() {
		String s = "";
		for (int side = 0; side < 2; side++) {
			for (int i = 0; i < (side == 0 ? Strategy2.unitCount : Strategy2.enemyCount); i++) {
				Unit u = unit(side, i);
				s += u.tileX + "," + u.tileY + ":" + u.hitPoints + (u.alive ? " " : "+ ");
			}
		}
		if (Strategy2.triggerRules != null) {
			for (int i = 0; i < Strategy2.triggerRules.length; i++) s += Strategy2.triggerRules[i][8];
		}
		return s;
	}

	/** What D printed since the last call. */
	static String printed() {
		String s = out.toString();
		out.reset();
		return s;
	}
}
