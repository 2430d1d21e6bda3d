/*
 * Walks the source tree depth first, creating each folder at the destination before copying its
 * children into it. Files are copied with Files.copy, replacing any existing target. An optional
 * listener hears of each file before it is copied and of its length afterwards.
 */
package dms.shared.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file onto a file, or a folder's contents into a folder, recursively, keeping each
 * file's attributes.
 */
public class FileCopier {

	private FileCopyListener listener;

	public FileCopier() {
	}

	public FileCopier(FileCopyListener listener) {
		this.listener = listener;
	}

	public void copy(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			destination.mkdirs();
			File[] children = source.listFiles();
			// listFiles gives null when a folder cannot be listed, so such a folder is created at
			// the destination but left empty.
			if (children != null) {
				for (File child : children) {
					copy(child, new File(destination, child.getName()));
				}
			}
			return;
		}
		if (listener != null) {
			listener.update(source, destination);
		}
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		if (listener != null) {
			listener.updateSize(source.length());
		}
	}
}
