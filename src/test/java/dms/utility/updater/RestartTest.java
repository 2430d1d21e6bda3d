/*
 * Tests the updater's restart paths as separate processes, reading the launched commands from the
 * records folder. The first test serves the project jar and expects the updater to replace
 * updater.jar and relaunch with updateupdatermanifest, then update a.txt. The second serves jre.7z
 * with java.version 17 to an install at 11. It expects a runintemp restart from tempjre_1, then a
 * runinnew restart from jre, with no temp folders or unzip.bat left. The third runs runinnew twice
 * and expects regedit only on the first run.
 */
package dms.utility.updater;

import static dms.StandIns.awaitFile;
import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;
import dms.StandIns.Server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's restarts: its own update, the JRE swap and what runinnew does. */
class RestartTest {

	@TempDir
	File dir;

	/**
	 * Restarts run the JRE relative to the install folder, so each install gets a jre/bin/javaw.
	 */
	private File install() throws Exception {
		File install = new File(dir, "install");
		StandIns.copyStub("jre/bin/javaw", install);
		return install;
	}

	private Process updater(File install, File records, String... args) throws Exception {
		return StandIns.updater(install, new File(dir, "home"), records, List.of(), args);
	}

	@Test
	void theUpdaterUpdatesItselfThenRestartsToRefreshItsManifestEntriesAndUpdate() throws Exception {
		File folder = new File(dir, "server");
		StandIns.copyJar(folder);
		write(new File(folder, "updtr.exe"), "exe");
		write(new File(folder, "updtr.bat"), "bat");
		write(new File(folder, "a.txt"), "new");
		File install = install();
		try (Server server = new Server(folder, new File(dir, "records"))) {
			assertEquals(0, StandIns.waitFor(updater(install, server.records, "updateupdater", "serveraddress", server.url())));
			assertTrue(awaitFile(new File(server.records, "launcher.txt")).contains("updateupdatermanifest"));
			// The installed updater.jar must equal the served jar byte for byte.
			assertArrayEquals(Files.readAllBytes(StandIns.JAR.toPath()), Files.readAllBytes(new File(install, "updater.jar").toPath()));
			assertEquals("exe", read(new File(install, "updtr.exe")));
			// The restart uses the install's own JRE through a relative path.
			assertTrue(read(new File(server.records, "javaw.txt")).startsWith("./jre/bin/javaw "));
			assertTrue(read(new File(install, "Updater.log")).contains("Updating updater manifest entries"));
			assertEquals("new", read(new File(install, "a.txt")));
		}
	}

	@Test
	void aNewJavaVersionSwapsTheJreThroughTheNextTempJreFolder() throws Exception {
		File folder = new File(dir, "server");
		StandIns.copyStub("jre/bin/javaw", folder);
		write(new File(folder, "jre/release"), "new");
		// 7z must be on the PATH. The archive holds jre with bin/javaw and a release file reading
		// "new", and the jre folder is deleted afterwards so only the archive is served.
		assertEquals(0, new ProcessBuilder("7z", "a", "jre.7z", "jre").directory(folder).start().waitFor());
		new dms.shared.tools.file.FileDeleter().delete(new File(folder, "jre"));
		write(new File(folder, "java.version"), "17");
		StandIns.copyJar(folder);
		File install = install();
		StandIns.copyJar(install);
		write(new File(install, "java.version"), "11");
		// With the folder named by Updater.TEMP_JRE already present, the restart is expected under
		// tempjre_1.
		new File(install, Updater.TEMP_JRE).mkdirs();
		try (Server server = new Server(folder, new File(dir, "records"))) {
			assertEquals(0, StandIns.waitFor(updater(install, server.records, "serveraddress", server.url())));
			assertTrue(awaitFile(new File(server.records, "launcher.txt")).contains("runinnew"));
			List<String> restarts = Files.readAllLines(new File(server.records, "javaw.txt").toPath());
			// The first recorded launch runs from tempjre_1 with runintemp, and the second runs
			// from jre with runinnew.
			assertTrue(restarts.get(0).startsWith("./tempjre_1/bin/javaw ") && restarts.get(0).endsWith(" runintemp"));
			assertTrue(restarts.get(1).startsWith("./jre/bin/javaw ") && restarts.get(1).endsWith(" runinnew"));
			assertEquals("new", read(new File(install, "jre/release")));
			assertEquals("17", read(new File(install, "java.version")));
			assertFalse(new File(install, "tempjre").exists() || new File(install, "tempjre_1").exists() || new File(install, "unzip.bat").exists());
		}
	}

	@Test
	void runinnewRegistersThePrinterFormsOnlyWhenTheRegistryLacksThem() throws Exception {
		File install = install();
		// The .reg file uses CRLF line ends and declares one form key whose FormKeyword is 8.5x11.
		write(new File(install, "lightspeed_printer_forms.reg"), "Windows Registry Editor Version 5.00\r\n\r\n"
				+ "[HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Forms\\Lightspeed 8.5x11]\r\n\"FormKeyword\"=\"8.5x11\"\r\n");
		File records = new File(dir, "records");
		records.mkdirs();
		// The registry file starts empty and is shared by both runs, so the first run's import is
		// what the second run finds.
		File registry = write(new File(dir, "registry.txt"), "");
		for (int run = 0; run < 2; run++) {
			// runinnew is run directly with java -jar in the install folder, with no server
			// involved.
			ProcessBuilder builder = new ProcessBuilder("java", "-Duser.home=" + dir, "-jar", StandIns.JAR.getPath(), "runinnew").directory(install);
			builder.environment().put("STUBS_RECORDS", records.getPath());
			builder.environment().put("STUBS_REGISTRY", registry.getPath());
			assertEquals(0, StandIns.waitFor(builder.start()));
		}
		// Over two runs, regedit was called exactly once.
		assertEquals(List.of("regedit /s lightspeed_printer_forms.reg"), Files.readAllLines(new File(records, "regedit.txt").toPath()));
		assertTrue(read(registry).contains("Lightspeed 8.5x11|FormKeyword|REG_SZ|8.5x11"));
		// Each run still launches once, giving two launcher lines.
		assertEquals(2, read(new File(records, "launcher.txt")).split("\n").length);
	}
}
