package unnamed;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import support.Emulator;

/**
 * A record-store write that fails shows the error form, whose command returns to the main menu. The
 * stores are files here, and a directory stands where the options store's file has to be written.
 */
public class StoreErrorTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void aFailedWriteShowsTheErrorFormAndItsCommandReturnsToTheMenu() throws Exception {
		Emulator.startWithFiles("unnamed.Strategy2", "unnamed/device/device.xml", home.getRoot());
		skipSplash();
		choose("Options");
		command("Back");
		until(4, "screenState");
		File[] suites = new File(home.getRoot(), ".microemulator").listFiles(File::isDirectory);
		File store = new File(suites[0], "BooleanStorage1.rs");
		assertTrue(store.delete() && store.mkdir());
		choose("Options");
		command("Back");
		until(16, "screenState");
		assertEquals("Error", shown().getTitle());
		assertEquals("The game cannot be saved.", text());
		command("Back");
		until(4, "screenState");
	}
}
