import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import support.Emulator;

public class StartTest {
	@Test
	public void passesBothSplashScreensToTheMainMenu() {
		Emulator.start("Strategy2", 240, 320);
		Emulator.waitFor(GameLoop.class, 10000);
		assertEquals(1, Strategy2.state);
		long shown = System.currentTimeMillis();
		while (Strategy2.state == 1) Emulator.sleep(20);
		assertEquals(2, Strategy2.state);
		assertTrue(System.currentTimeMillis() - shown > 2000);
		assertTrue(Emulator.current() instanceof GameLoop);
		Emulator.waitFor(List.class, 6000);
		assertEquals(4, Strategy2.state);
	}
}
