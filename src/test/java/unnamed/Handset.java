package unnamed;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

import support.Emulator;
import ui.Screens;

/**
 * Plays U on its 128x128 handset as a player does: keys go through MicroEmulator to GameScreen, list
 * rows and soft-key commands through commandAction, and the game loop ticks on its own.
 */
final class Handset {
	static final int UP = -114, DOWN = -115, LEFT = -126, RIGHT = -127, SELECT = -122, LEFT_SOFT = -116,
			RIGHT_SOFT = -117;
	static Strategy2 game;
	/** The length of each vibration the game asked of the handset since the start. */
	static Vector vibrations;
	/** The screen the last row or command was chosen on; the next one shown is another. */
	private static Displayable acted;

	private Handset() {
	}

	/** Starts U on a fresh handset and skips the splash screens with a key. */
	static void start() {
		Emulator.start("unnamed.Strategy2", "unnamed/device/device.xml");
		skipSplash();
		vibrations = Emulator.vibrations();
	}

	static void skipSplash() {
		Emulator.waitFor(GameScreen.class, 10000);
		game = (Strategy2) Screens.owner;
		Emulator.key(SELECT);
		Emulator.waitFor(List.class, 5000);
		assertEquals(4, game.screenState);
	}

	/** Chooses each row in turn, waiting for the list that holds it. */
	static void choose(String... rows) {
		for (int r = 0; r < rows.length; r++) {
			long end = System.currentTimeMillis() + 10000;
			while (!holds(rows[r]) && System.currentTimeMillis() < end)
				Emulator.sleep(20);
			acted = Emulator.current();
			Emulator.choose(rows[r]);
		}
	}

	/** Waits for the screen the game last built to show, and returns it. */
	static Displayable shown() {
		long end = System.currentTimeMillis() + 10000;
		while ((Emulator.current() != get("currentDisplayable") || Emulator.current() == acted)
				&& System.currentTimeMillis() < end)
			Emulator.sleep(20);
		return Emulator.current();
	}

	static boolean holds(String row) {
		Displayable d = shown();
		if (!(d instanceof List))
			return false;
		for (int i = 0; i < ((List) d).size(); i++)
			if (((List) d).getString(i).equals(row))
				return true;
		return false;
	}

	/** Runs a command of the form now showing, as its soft key does. */
	static void command(String label) {
		acted = shown();
		Emulator.command(label);
	}

	/** The texts of the form now showing, one after another. */
	static String text() {
		Form form = (Form) shown();
		String s = "";
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				s += ((StringItem) form.get(i)).getText();
		return s;
	}

	/** Waits for the game screen of a level just chosen; it opens paused, and a key goes on. */
	static void enter() {
		until(12, "screenState");
		long end = System.currentTimeMillis() + 3000;
		while (!game.paused && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		Emulator.key(SELECT);
	}

	/** The right soft key opens the in-game menu, whose Yes quits to the main menu. */
	static void quit() {
		Emulator.key(RIGHT_SOFT);
		command("Yes");
		until(4, "screenState");
	}

	/** As the handset does when the MIDlet is hidden. */
	static void hide() {
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.sleep(150);
	}

	static void keys(int... codes) {
		for (int i = 0; i < codes.length; i++)
			Emulator.key(codes[i]);
	}

	/** Waits for the game phase; a key speeds up each enemy move on the way, as a player may. */
	static void await(int phase) {
		long end = System.currentTimeMillis() + 20000;
		while (game.phase != phase && System.currentTimeMillis() < end) {
			if (game.phase == 9 && !game.fastMode && num("effectCount") == 0)
				Emulator.key(SELECT);
			Emulator.sleep(20);
		}
		assertEquals(phase, game.phase);
	}

	/** Presses the select key until the game phase comes, as a player reading messages does. */
	static void pressUntil(int phase) {
		for (int i = 0; i < 40 && game.phase != phase; i++)
			Emulator.key(SELECT);
		assertEquals(phase, game.phase);
	}

	static void until(int value, String field) {
		until(() -> num(field) == value);
		assertEquals(value, num(field));
	}

	static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Emulator.sleep(10);
	}

	/** A field of the running game that the game keeps to itself. */
	static Object get(String field) {
		try {
			java.lang.reflect.Field f = Strategy2.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(String field, Object value) {
		try {
			java.lang.reflect.Field f = Strategy2.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(game, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs a step of the game that it keeps to itself, such as checkTriggers. */
	static Object call(String method) {
		try {
			java.lang.reflect.Method m = Strategy2.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(game);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int num(String field) {
		return ((Number) get(field)).intValue();
	}

	/** Moves the cursor to the cell with the arrow keys. */
	static void cursorTo(int x, int y) {
		for (int i = 0; i < 24 && (num("cursorX") != x || num("cursorY") != y); i++)
			Emulator.key(num("cursorX") != x ? (num("cursorX") < x ? RIGHT : LEFT) : num("cursorY") < y ? DOWN : UP);
		assertEquals(x + "," + y, num("cursorX") + "," + num("cursorY"));
	}

	/** The unit with this id, dead or alive. */
	static Unit unit(int id) {
		for (int i = 0; i < game.playerUnits.size() + game.enemyUnits.size(); i++) {
			Unit u = (Unit) (i < game.playerUnits.size() ? game.playerUnits.elementAt(i)
					: game.enemyUnits.elementAt(i - game.playerUnits.size()));
			if (u.id == id)
				return u;
		}
		return null;
	}
}
