/*
 * Single callback through which download progress is reported as an integer.
 */
package dms.utility.updater;

public interface ManifestDownloaderProgressCallback {
	void setProgress(int progress);
}
