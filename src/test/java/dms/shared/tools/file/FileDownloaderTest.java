package dms.shared.tools.file;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dms.StandIns.Server;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloaderTest {

	@TempDir
	File dir;

	@Test
	void aDownloadWhoseBytesDoNotMatchTheMd5IsRefusedAndTheOldFileKept() throws Exception {
		File folder = new File(dir, "server");
		String md5 = new Md5Sum().getSum(write(new File(folder, "lib/a.jar"), "new").getPath());
		File target = new File(dir, "install");
		write(new File(target, "lib/a.jar"), "old");
		try (Server server = new Server(folder, new File(dir, "records"))) {
			FileDownloader fileHost = new FileDownloader("http://localhost:" + server.fileHostPort, target.getPath());
			assertThrows(IOException.class, () -> fileHost.downloadFileWithMD5("./lib/a.jar", "0123456789abcdef0123456789abcdef"));
			assertEquals("old", read(new File(target, "lib/a.jar")));
			assertThrows(IOException.class, () -> fileHost.downloadFile("./lib/missing.jar"));

			fileHost.downloadFileWithMD5("./lib/a.jar", md5);
			assertEquals("new", read(new File(target, "lib/a.jar")));
		}
	}
}
