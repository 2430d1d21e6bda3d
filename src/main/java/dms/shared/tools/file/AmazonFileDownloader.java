package dms.shared.tools.file;

import dms.utility.updater.ManifestDownloaderProgressCallback;

/**
 * A FileDownloader whose root is the file host that holds the update files. The host is the
 * setting filehost.url.
 */
public class AmazonFileDownloader extends FileDownloader {

	public static final String FILE_HOST_URL = System.getProperty("filehost.url", "https://update-files.example/software/update");

	public AmazonFileDownloader(String targetFolder, ManifestDownloaderProgressCallback progressCallback) {
		super(FILE_HOST_URL, targetFolder, progressCallback);
	}
}
