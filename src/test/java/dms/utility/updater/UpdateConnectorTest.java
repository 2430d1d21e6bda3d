/*
 * Calls Updater.isUpdateNeeded and UpdateManifestListener.manualDownloadFromServer in the test's
 * own JVM, where both act on the folder that StandIns.cleanWorkingFolder returns. The first test
 * steps the working folder from lacking lib/a.jar, to holding the same bytes, to holding changed
 * bytes. The second fetches a file by a prefix of its name.
 */
package dms.utility.updater;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;
import dms.StandIns.Server;
import dms.client.application.main.ParameterManager;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's parts that the application calls in its own process, in the working folder. */
class UpdateConnectorTest {

	@TempDir
	File dir;

	@Test
	void anUpdateIsNeededWhenTheServerListsAFileThatTheFolderLacksOrHoldsChanged() throws Exception {
		File cwd = StandIns.cleanWorkingFolder();
		File folder = new File(dir, "server");
		write(new File(folder, "lib/a.jar"), "same");
		try (Server server = new Server(folder, new File(dir, "records"))) {
			ParameterManager parameters = new ParameterManager(new String[] {"serveraddress", server.url()});
			// A fresh Updater is made for each check; here the file is missing, so an update is
			// needed.
			assertTrue(new Updater().isUpdateNeeded(parameters));
			write(new File(cwd, "lib/a.jar"), "same");
			// Identical content means the update is no longer needed, while the change below makes
			// it needed again.
			assertFalse(new Updater().isUpdateNeeded(parameters));
			write(new File(cwd, "lib/a.jar"), "changed");
			assertTrue(new Updater().isUpdateNeeded(parameters));
		}
	}

	@Test
	void manualDownloadFetchesTheServersFileByPartOfItsNameExcludedOnesToo() throws Exception {
		File cwd = StandIns.cleanWorkingFolder();
		File folder = new File(dir, "server");
		write(new File(folder, "tools/triPOS_Setup_2.exe"), "excluded but asked for");
		try (Server server = new Server(folder, new File(dir, "records"))) {
			// The cast picks the constructor overload that takes a
			// ManifestDownloaderProgressCallback, and no callback is given.
			new UpdateManifestListener(server.url(), (ManifestDownloaderProgressCallback) null).manualDownloadFromServer("triPOS_Setup_");
			// The file lands under its relative path in the working folder.
			assertEquals("excluded but asked for", read(new File(cwd, "tools/triPOS_Setup_2.exe")));
		}
	}
}
