/*
 * Checks that createDirectoriesAndGrantFullAccess creates each missing folder of a/b/c and sets
 * rwxrwxrwx on all three.
 */
package dms.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePermissionGranterTest {

	@TempDir
	File dir;

	@Test
	void theNewFoldersAreMadeAndEveryoneGetsFullAccessFromTheFirstNewOneDown() throws Exception {
		File deepest = new File(dir, "a/b/c");
		FilePermissionGranter.createDirectoriesAndGrantFullAccess(deepest.toPath());
		for (File folder : new File[] {new File(dir, "a"), new File(dir, "a/b"), deepest}) {
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.toPath())));
		}
		// The temporary folder existed beforehand, so it must keep its owner-only permissions.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
	}
}
