package dms.shared.tools.file;

import java.io.File;

/**
 * Told of each file that FileCopier copies, and of its bytes.
 */
public interface FileCopyListener {

	void update(File source, File destination);

	void updateSize(long size);
}
