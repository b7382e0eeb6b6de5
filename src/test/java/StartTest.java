/*
 * Drives the Strategy2 MIDlet in a headless 240x320 emulator through its splash screens and main
 * menu, in the Czech texts. The tests run in name order and share one running MIDlet, so each test
 * starts on the screen the previous one left behind. The first test starts the emulator, and the
 * last ends the MIDlet.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import support.Emulator;

/** D from its start through the main menu: options, help, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Play {
	@Test
	public void a_splashOneForItsTimeThenSplashTwoUntilAKey() {
		record();
		// The emulator starts on a daemon thread, so this call returns at once, and the next line
		// polls up to 10 s for the game screen.
		Emulator.start("Strategy2", 240, 320);
		Emulator.waitFor(GameLoop.class, 10000);
		assertEquals(1, Strategy2.state);
		// Timing starts once state 1 is seen, so the gap checked below covers the rest of the
		// first splash and never more than it.
		long shown = System.currentTimeMillis();
		while (Strategy2.state == 1) Emulator.sleep(20);
		assertEquals(2, Strategy2.state);
		assertTrue(System.currentTimeMillis() - shown > 2000);
		assertTrue(Emulator.current() instanceof GameLoop);
		// A key press and release take about 240 ms together, so the menu state is expected
		// without a further wait.
		Emulator.key(SELECT);
		assertEquals(4, Strategy2.state);
		assertEquals("Hrát|Nastavení|Nápověda|O hře|Konec", entries("Strategie 2"));
	}

	@Test
	public void b_optionsAreStoredWhenLeftAndDriveTheBacklight() throws Exception {
		printed();
		open("Nastavení");
		assertEquals("Podsvícení|Vibrace", entries("Nastavení"));
		List options = (List) Emulator.current();
		assertTrue(options.isSelected(0) && options.isSelected(1));
		// Both options start checked, and clearing the first one is stored only when Zpět leaves
		// the list.
		options.setSelectedIndex(0, false);
		Emulator.command("Zpět");
		assertTrue(printed().indexOf("DeviceControl: lights 0 at level 0") >= 0);
		// With false, the store must already exist, so this also checks that leaving the list
		// created it.
		RecordStore store = RecordStore.openRecordStore("BooleanStorage1", false);
		// Stored inverted: 1 is off.
		assertEquals("[1, 0]", java.util.Arrays.toString(store.getRecord(1)));
		store.closeRecordStore();
		open("Nastavení");
		entries("Nastavení");
		// The reopened list must show the stored values: the backlight is off and vibration is
		// still on.
		options = (List) Emulator.current();
		assertFalse(options.isSelected(0));
		assertTrue(options.isSelected(1));
		options.setSelectedIndex(0, true);
		Emulator.command("Zpět");
		assertTrue(printed().indexOf("DeviceControl: lights 0 at level 100") >= 0);
	}

	@Test
	public void c_helpPagesOpenFromTheHelpListAndBackLeadsHome() {
		open("Nápověda");
		assertEquals("Strategie 2|Portréty|Jednotky|Autoři", entries("Nápověda"));
		String[] pages = { "Strategie 2", "Portréty", "Jednotky", "Autoři" };
		// Items: the text; four portraits with their captions; frame 1 of the five unit sheets the
		// data has, with their texts; the credits.
		int[] items = { 1, 15, 20, 1 };
		String[] starts = { "Splň úkol každé mapy.", "Velitel.", "Pěšák: chodí", "Grafika, Jednotky: Lucie Veselá" };
		for (int p = 0; p < pages.length; p++) {
			open(pages[p]);
			Form page = form(pages[p]);
			assertEquals(items[p], page.size());
			// On a page with more than one item, such as Portréty with 15, its third item is
			// checked, and on a single-item page its only item is checked.
			assertTrue(((StringItem) page.get(items[p] > 1 ? 2 : 0)).getText().startsWith(starts[p]));
			// Indexes 1 and 2 are the portrait and unit pages, which both begin with a picture.
			if (p == 1 || p == 2) assertTrue(((ImageItem) page.get(0)).getImage() != null);
			Emulator.command("Zpět");
			entries("Nápověda");
		}
		Emulator.command("Zpět");
		entries("Strategie 2");
	}

	@Test
	public void d_aboutShowsTheYearTheTextsAndTheSuiteVersion() {
		open("O hře");
		Form about = form("O hře");
		assertEquals("(c) 2005,\nVývojáři Strategy2\nStrategie 2\n1.0.0", ((StringItem) about.get(0)).getText());
		Emulator.command("Zpět");
		entries("Strategie 2");
	}

	@Test
	public void e_exitEndsTheMidlet() {
		open("Konec");
		// The exit is polled for up to 5 s, and the assertion below fails if Strategy2 is still
		// the current MIDlet by then.
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() instanceof Strategy2 && System.currentTimeMillis() < end)
			Emulator.sleep(20);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Strategy2);
	}
}
