package dms.shared.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Deletes a file, or a folder with all it holds.
 */
public class FileDeleter {

	public void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				delete(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}
}
