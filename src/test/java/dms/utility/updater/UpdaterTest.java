/*
 * Runs the updater as a separate process against StandIns.Server, with the folders built by
 * server() and install(). It then checks the disk, the server's request log and the records of
 * launched commands. The tests cover a full update and the choice between the file host and the
 * server. They also cover an MD5 mismatch that ends with exit code 99, the copying of certificates
 * from cert, and netsh firewall rules under the Windows options.
 */
package dms.utility.updater;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;
import dms.StandIns.Server;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater run as its users run it, against the server stand-in. */
class UpdaterTest {

	@TempDir
	File dir;

	/**
	 * The served folder holds a file in a folder whose name has a space, an excluded setup file
	 * and two certificates under cert.
	 */
	private File server() throws Exception {
		File folder = new File(dir, "server");
		write(new File(folder, "a.txt"), "new");
		write(new File(folder, "sub/c d.txt"), "in a sub-folder");
		write(new File(folder, "lib/b.jar"), "v2");
		write(new File(folder, "triPOS_Setup_1.exe"), "excluded");
		write(new File(folder, "cert/" + Updater.SERVICE_CONNECT_CERT_NAME), "service connect");
		write(new File(folder, "cert/other.p12"), "other");
		return folder;
	}

	/**
	 * old.txt, which the server lacks, and lib/b.jar at v1 let one update test both removal and
	 * replacement.
	 */
	private File install() throws Exception {
		File folder = new File(dir, "install");
		write(new File(folder, "old.txt"), "gone from the server");
		write(new File(folder, "lib/b.jar"), "v1");
		return folder;
	}

	/**
	 * Returns the updater's exit code, passing the given JVM options and the server's address.
	 */
	private int update(Server server, File install, List<String> options) throws Exception {
		return StandIns.waitFor(StandIns.updater(install, new File(dir, "home"), server.records, options, "serveraddress", server.url()));
	}

	@Test
	void fullUpdateBringsTheFolderToTheManifestAndStartsTheApplication() throws Exception {
		File install = install();
		// The install's own copy of the excluded file must survive the update.
		write(new File(install, "triPOS_Setup_1.exe"), "the client's own");
		try (Server server = new Server(server(), new File(dir, "records"))) {
			assertEquals(0, update(server, install, List.of("-Dfilehost.url=http://localhost:" + server.fileHostPort)));

			assertEquals("new", read(new File(install, "a.txt")));
			assertEquals("in a sub-folder", read(new File(install, "sub/c d.txt")));
			assertEquals("v2", read(new File(install, "lib/b.jar")));
			assertFalse(new File(install, "old.txt").exists());
			assertEquals("the client's own", read(new File(install, "triPOS_Setup_1.exe")));
			assertTrue(read(new File(install, "manifest.txt")).contains("./sub/c d.txt"));
			// Colons are escaped as "\:", as java.util.Properties writes them, so the line reads
			// ServerUrl=http\://localhost\: followed by the port.
			assertTrue(read(new File(install, "application.properties")).contains("ServerUrl=http\\://localhost\\:" + server.port));
			assertTrue(read(new File(dir, "home/lightspeed.properties")).contains("ShowWhatsNew=true"));
			assertTrue(read(new File(server.records, "updatelog.txt")).contains("Downloading ./a.txt"));
			// With filehost.url set, a.txt is fetched from the file host.
			assertTrue(server.requests().contains("filehost GET /a.txt 200"));
			// The application is launched with skipupdate and the same server address.
			assertTrue(read(new File(server.records, "launcher.txt")).contains("with: skipupdate serveraddress " + server.url()));
		}
	}

	@Test
	void filesComeFromTheServerWhenItSaysSoOrWhenTheFileHostFails() throws Exception {
		// With this server property set, downloads must go to the server even though filehost.url
		// is given.
		try (Server server = new Server(server(), new File(dir, "records"), "-DupdateFromJBoss=true")) {
			assertEquals(0, update(server, install(), List.of("-Dfilehost.url=http://localhost:" + server.fileHostPort)));
			assertTrue(server.requests().contains("server GET /a.txt 200"));
			assertFalse(server.requests().contains("filehost"));
		}
		try (Server server = new Server(server(), new File(dir, "records2"))) {
			File install = new File(dir, "install2");
			install.mkdirs();
			// Nothing listens on a fresh free port, so the file host fails and the updater falls
			// back to the server.
			assertEquals(0, update(server, install, List.of("-Dfilehost.url=http://localhost:" + StandIns.freePort())));
			assertEquals("new", read(new File(install, "a.txt")));
			assertTrue(server.requests().contains("server GET /a.txt 200"));
		}
	}

	@Test
	void aFileWhoseBytesDoNotMatchTheManifestEndsTheUpdateWithAnError() throws Exception {
		File folder = server();
		// This entry follows the manifest layout: size, exclusion flag, MD5, path. The size 3
		// matches the 3 bytes of "new", but the sum does not, so the download fails verification.
		write(new File(folder, "manifest.txt"), String.format("%10d  %5b  %s  %s\n", 3, false, "0123456789abcdef0123456789abcdef", "./a.txt"));
		File install = install();
		write(new File(install, "a.txt"), "old");
		try (Server server = new Server(folder, new File(dir, "records"))) {
			Process updater = StandIns.updater(install, new File(dir, "home"), server.records, List.of(), "serveraddress", server.url());
			// The error dialog is closed by clicking fixed screen coordinates, after which the
			// updater exits with 99.
			StandIns.click("Error!", 372, 186);
			assertEquals(99, StandIns.waitFor(updater));
			// The download that failed verification is not put in place.
			assertEquals("old", read(new File(install, "a.txt")));
			assertTrue(read(new File(install, "Updater.log")).contains("ERROR! - Some files were not updated correctly."));
		}
	}

	@Test
	void certificatesShippedInCertAreCopiedIntoTheFolderThenTheWindowsStoreIsCalled() throws Exception {
		File install = install();
		try (Server server = new Server(server(), new File(dir, "records"))) {
			assertEquals(0, update(server, install, List.of()));
			assertEquals("other", read(new File(install, "other.p12")));
			// Both certificates from cert end up at the top of the install folder.
			assertEquals("service connect", read(new File(install, Updater.SERVICE_CONNECT_CERT_NAME)));
			String log = read(new File(install, "Updater.log"));
			assertTrue(log.contains("NativeApp command = tools\\NativeApp.exe InstallCert"));
			// Installing into the Windows key store is logged as failing here, and the update
			// still exits with 0.
			assertTrue(log.contains("Error installing certificate into the windows key store"));
		}
	}

	@Test
	void onWindowsTheFirewallRulesAreReplacedWithNetsh() throws Exception {
		try (Server server = new Server(server(), new File(dir, "records"))) {
			// The options from StandIns.onWindows are passed as JVM options, and the netsh
			// commands are recorded to netsh.txt.
			assertEquals(0, update(server, install(), StandIns.onWindows("Windows 10")));
			String netsh = read(new File(server.records, "netsh.txt"));
			// An existing rule for the Java binary is deleted, and inbound TCP and UDP allow rules
			// are then expected.
			assertTrue(netsh.contains("netsh advfirewall firewall delete rule name=Java(TM) Platform SE binary program="));
			assertTrue(netsh.contains("dir=in protocol=tcp action=allow"));
			assertTrue(netsh.contains("dir=in protocol=udp action=allow"));
		}
	}
}
