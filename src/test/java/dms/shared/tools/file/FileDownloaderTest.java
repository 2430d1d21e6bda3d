/*
 * Exercises FileDownloader against the file host of the server started by StandIns.Server. It also
 * exercises MultipleURLsDownloader against a URLFileServer started by the test.
 */
package dms.shared.tools.file;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dms.StandIns.Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloaderTest {

	@TempDir
	File dir;

	@Test
	void aDownloadWhoseBytesDoNotMatchTheMd5IsRefusedAndTheOldFileKept() throws Exception {
		File folder = new File(dir, "server");
		// The served file holds "new", and md5 is its real sum.
		String md5 = new Md5Sum().getSum(write(new File(folder, "lib/a.jar"), "new").getPath());
		File target = new File(dir, "install");
		write(new File(target, "lib/a.jar"), "old");
		try (Server server = new Server(folder, new File(dir, "records"))) {
			FileDownloader fileHost = new FileDownloader("http://localhost:" + server.fileHostPort, target.getPath());
			// A checksum that is not the sum of "new" must make the download fail and leave "old"
			// in place.
			assertThrows(IOException.class, () -> fileHost.downloadFileWithMD5("./lib/a.jar", "0123456789abcdef0123456789abcdef"));
			assertEquals("old", read(new File(target, "lib/a.jar")));
			// A file the host does not hold must fail with IOException.
			assertThrows(IOException.class, () -> fileHost.downloadFile("./lib/missing.jar"));

			fileHost.downloadFileWithMD5("./lib/a.jar", md5);
			assertEquals("new", read(new File(target, "lib/a.jar")));
		}
	}

	@Test
	void aPeersFileServerOnAFreePortServesItsFilesThroughItsURLsWithProgress() throws Exception {
		write(new File(dir, "peer/docs/c d.txt"), "shared");
		URLFileServer peer = new URLFileServer(new File(dir, "peer").getPath(), 0);
		peer.start();
		try {
			List<Integer> progress = new ArrayList<>();
			// The space in "c d.txt" makes the file reachable only if the path is encoded in the
			// URL and decoded by the peer's server.
			new MultipleURLsDownloader("ipv4=" + peer.getIpv4URL(), new File(dir, "install").getPath(), progress::add).downloadFile("./docs/c d.txt");
			assertEquals("shared", read(new File(dir, "install/docs/c d.txt")));
			// The last reported progress must be 100; an empty list is taken as 0 and fails.
			assertEquals(100, progress.isEmpty() ? 0 : progress.get(progress.size() - 1));
		} finally {
			peer.stop();
		}
	}
}
