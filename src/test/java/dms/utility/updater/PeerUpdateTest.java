/*
 * Runs updaters as separate processes against StandIns.Server, with a Peer process on PeerChannel
 * for the peer cases. One test shows that a second updater on a folder already in use exits
 * without updating, while an updater on another folder goes on. The other two start the server
 * with serverID 7 and a peer answering for ID 7. If the peer's a.txt matches the server's it is
 * used; if its MD5 differs, the file comes from the server instead.
 */
package dms.utility.updater;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;
import dms.StandIns.Server;
import dms.StandIns.Stub;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Updaters on one network, over PeerChannel in the test's private network namespace. */
class PeerUpdateTest {

	@TempDir
	File dir;

	/**
	 * The text given for a.txt decides whether a folder's copy matches the server's ("new") or not
	 * ("stale"), while lib/b.jar is always "v2".
	 */
	private File folder(String name, String a) throws Exception {
		File folder = new File(dir, name);
		write(new File(folder, "a.txt"), a);
		write(new File(folder, "lib/b.jar"), "v2");
		return folder;
	}

	/**
	 * Updates a new folder under the temporary folder, with filehost.url pointing at the server's
	 * file host, and returns the updater's exit code.
	 */
	private int update(Server server, String installName) throws Exception {
		File install = new File(dir, installName);
		install.mkdirs();
		return StandIns.waitFor(StandIns.updater(install, new File(dir, "home"), server.records,
				List.of("-Dfilehost.url=http://localhost:" + server.fileHostPort), "serveraddress", server.url()));
	}

	@Test
	void aSecondUpdaterOnTheSameFolderExitsWhileOneOnAnotherFolderGoesOn() throws Exception {
		File same = new File(dir, "same");
		same.mkdirs();
		File records = new File(dir, "records");
		records.mkdirs();
		// The first updater is started without a server address and stays running until finally
		// destroys it.
		Process first = StandIns.updater(same, new File(dir, "home"), records, List.of());
		try (Server server = new Server(folder("server", "new"), records)) {
			StandIns.click("Server Connection", 1, 1);
			Process second = StandIns.updater(same, new File(dir, "home"), records, List.of(), "serveraddress", server.url());
			assertEquals(0, StandIns.waitFor(second));
			// The second updater on the same folder must log this line and still exit with 0.
			assertTrue(read(new File(same, "Updater.log")).contains("Another instance was detected. This instance is exiting."));
			// This confirms that the second updater did not update the shared folder.
			assertFalse(read(new File(same, "a.txt")).equals("new"));

			// A folder nobody else holds updates normally from the same server.
			assertEquals(0, update(server, "other"));
			assertEquals("new", read(new File(dir, "other/a.txt")));
		} finally {
			first.destroy();
		}
	}

	@Test
	void filesComeFromAPeerThatHoldsTheUpdate() throws Exception {
		try (Server server = new Server(folder("server", "new"), new File(dir, "records"), "-DserverID=7");
				Stub peer = new Stub(List.of(), "Peer.java", folder("peer", "new").getPath(), "7")) {
			assertEquals(0, update(server, "install"));
			assertEquals("new", read(new File(dir, "install/a.txt")));
			assertTrue(read(new File(server.records, "updatelog.txt")).contains("Downloading ./a.txt from peer..."));
			// The server logged no request for a.txt, so the file came only from the peer.
			assertFalse(server.requests().contains("a.txt"));
		}
	}

	@Test
	void aFileThePeerRefusesForItsMd5IsTakenFromTheServer() throws Exception {
		try (Server server = new Server(folder("server", "new"), new File(dir, "records"), "-DserverID=7");
				Stub peer = new Stub(List.of(), "Peer.java", folder("peer", "stale").getPath(), "7")) {
			assertEquals(0, update(server, "install"));
			assertEquals("new", read(new File(dir, "install/a.txt")));
			// The peer's "stale" a.txt fails the MD5 check, so the updater logs the error and then
			// gets the file from the server with status 200.
			assertTrue(read(new File(server.records, "updatelog.txt")).contains("Error getting file from other client"));
			assertTrue(server.requests().contains("GET /a.txt 200"));
		}
	}
}
