import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import support.Emulator;

/**
 * D keeps its record stores in files, and a first JVM plays before the restart: it switches the
 * backlight and vibration off, starts the campaign, enters the cheat and ends a turn, which saves
 * the game. This JVM is the restarted MIDlet; at the end a write of its options fails.
 */
public class RestartTest extends Play {
	public static void main(String[] args) {
		try {
			Emulator.startWithFiles("Strategy2", 240, 320, new File(args[0]));
			skipSplash();
			open("Nastavení");
			entries("Nastavení");
			((List) Emulator.current()).setSelectedFlags(new boolean[2]);
			Emulator.command("Zpět");
			open("Hrát", "Tažení", "Nová hra", "Brod u mlýna");
			await(5);
			keys(SELECT);
			readMessages();
			await(6);
			keys('0', '0', '3', '2', '7', '4', '2', RIGHT_SOFT);
			endTurn();
			await(5);
			System.out.println("SAVED " + units());
		} finally {
			System.exit(0);
		}
	}

	@Test
	public void optionsTheCheatAndTheSavedTurnOutliveARestartAndAFailedWriteShowsTheError() throws Exception {
		File home = java.nio.file.Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "restart")
				.toFile();
		// The game asks for a garbage collection at every step; the first JVM ignores that, to be quick.
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:+DisableExplicitGC",
				"-cp", System.getProperty("java.class.path"), "RestartTest", home.getPath()).redirectErrorStream(true)
				.start();
		BufferedReader output = new BufferedReader(new InputStreamReader(first.getInputStream(), "UTF-8"));
		String saved = null, printed = "";
		for (String line; (line = output.readLine()) != null; printed += line + "\n") {
			if (line.startsWith("SAVED ")) saved = line.substring(6);
		}
		first.waitFor();
		assertNotNull(printed, saved);
		// The enemy's hits and the cheat did not vibrate: vibration was off.
		assertEquals(-1, printed.indexOf("vibrate"));

		record();
		Emulator.startWithFiles("Strategy2", 240, 320, home);
		skipSplash();
		// The stored backlight choice is applied at the start.
		assertTrue(printed().indexOf("DeviceControl: lights 0 at level 0") >= 0);
		open("Nastavení");
		entries("Nastavení");
		List options = (List) Emulator.current();
		assertFalse(options.isSelected(0) || options.isSelected(1));
		Emulator.command("Zpět");
		open("Hrát", "Tažení", "Nová hra");
		form("Nová hra");
		Emulator.command("Ano");
		// The cheat unlocked every level.
		assertEquals("Brod u mlýna|Obrana hradu", entries("Vyber mapu"));
		Emulator.command("Zpět");
		open("Tažení", "Pokračovat");
		await(5);
		assertEquals(2, num("turnNumber"));
		assertEquals(saved, units());

		// A folder where the options' file goes makes their write fail.
		File file = new File(home, ".microemulator/suite-null/BooleanStorage1.rs");
		assertTrue(file.delete() && file.mkdir());
		quit();
		open("Nastavení");
		entries("Nastavení");
		Emulator.command("Zpět");
		assertEquals("Hru nelze uložit.", ((StringItem) form("Chyba").get(0)).getText());
		Emulator.command("Zpět");
		entries("Strategie 2");
	}
}
