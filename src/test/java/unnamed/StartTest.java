/*
 * Starts the game in the emulator and checks that screen state 1 lasts over two seconds before
 * state 2, and that a key press in state 2 brings up a menu list with state 4.
 */
package unnamed;

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import support.Emulator;
import ui.Screens;

public class StartTest {
	@Test
	public void passesSplash1InTimeAndSkipsSplash2WithAKey() {
		Emulator.start("unnamed.Strategy2", "unnamed/device/device.xml");
		Emulator.waitFor(GameScreen.class, 10000);
		Strategy2 game = (Strategy2) Screens.owner;
		assertEquals(1, game.screenState);
		// Timed from when state 1 is first seen, so the two-second check measures from there.
		long shown = System.currentTimeMillis();
		while (game.screenState == 1) Emulator.sleep(20);
		assertEquals(2, game.screenState);
		assertTrue(System.currentTimeMillis() - shown > 2000);
		assertTrue(Emulator.current() instanceof GameScreen);
		// A key skips the rest of splash 2.
		Emulator.key(-122);
		assertTrue(Emulator.current() instanceof List);
		assertEquals(4, game.screenState);
	}
}
