/*
 * Exercises the English main menu on a handset started once before all tests, in name order. Each
 * test ends back on the main menu (screenState 4) so that the next test can choose from it. The
 * last test relies on the vibration option cleared by the first one, after a restart that keeps
 * the record stores.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import support.Emulator;
import ui.Screens;

/** The main menu: options, help, about and exit, each as a player reaches it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void a_optionsStoreVibrationOnLeaving() {
		choose("Options");
		List options = (List) shown();
		assertEquals("Vibration", options.getString(0));
		assertTrue(options.isSelected(0));
		// The select key toggles the highlighted row, which clears Vibration here.
		Emulator.key(SELECT);
		assertFalse(options.isSelected(0));
		command("Back");
		until(4, "screenState");
		// The flag reads false only after Back has left the options list.
		assertFalse(Strategy2.vibrateFlags[0]);
	}

	@Test
	public void b_helpPagesOpenThroughLoadingAndGoBack() {
		choose("Help");
		String[] pages = { "Strategy 2", "Portraits", "Units", "Credits" };
		String[] texts = { "Fulfil the task", "The enemy leader.", "Catapult: never moves", "Lucie Vesela" };
		int[] pictures = { 0, 4, 5, 0 };
		for (int p = 0; p < pages.length; p++) {
			choose(pages[p]);
			// A help page passes through loading state 14 before its form shows.
			until(14, "screenState");
			Form page = (Form) Emulator.waitFor(Form.class, 5000);
			assertEquals(pages[p], page.getTitle());
			assertTrue(text().replace('\n', ' ').contains(texts[p]));
			int images = 0;
			for (int i = 0; i < page.size(); i++)
				if (page.get(i) instanceof ImageItem)
					images++;
			assertEquals(pictures[p], images);
			command("Back");
			// Back returns to the help list, state 7, before the next page is chosen.
			until(7, "screenState");
		}
		command("Back");
		until(4, "screenState");
	}

	@Test
	public void c_aboutShowsYearNamesAndVersion() {
		choose("About");
		assertEquals("(c) 2005,\nStrategy2 developers\nStrategy 2\n1.0.0", text());
		command("Back");
		until(4, "screenState");
	}

	@Test
	public void d_exitEndsTheMidletAndTheOptionsAreBackAfterARestart() {
		Strategy2 ended = game;
		choose("Exit");
		assertNull(Screens.owner);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		Emulator.restart();
		skipSplash();
		// A new game object shows the MIDlet really started anew, and its Vibration row is still
		// cleared.
		assertTrue(game != ended);
		choose("Options");
		assertFalse(((List) shown()).isSelected(0));
	}
}
