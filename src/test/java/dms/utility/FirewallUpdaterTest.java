/*
 * Sets os.name to Windows XP and runs updateFirewall on the emptied working folder. It then reads
 * netsh.txt, which the netsh found on PATH writes there, expecting the program's rule to be
 * deleted and then added.
 */
package dms.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dms.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class FirewallUpdaterTest {

	@Test
	void onWindowsXpTheProgramIsRemovedAndAddedAgain() throws Exception {
		File cwd = StandIns.cleanWorkingFolder();
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows XP");
		try {
			new FirewallUpdater().updateFirewall(cwd.getPath());
		} finally {
			System.setProperty("os.name", os);
		}
		// The program is identified by the canonical path of jre/bin/javaw.exe under the working
		// folder, in lower case.
		String program = "program=" + new File(cwd, "jre/bin/javaw.exe").getCanonicalPath().toLowerCase();
		assertEquals(List.of("netsh firewall delete allowedprogram " + program,
				"netsh firewall add allowedprogram name=Java(TM) Platform SE binary " + program),
				Files.readAllLines(new File(cwd, "netsh.txt").toPath()));
	}
}
