/*
 * Turns a manifest path into a URL under rootUrl and streams the response into a .part file beside
 * the target. It then checks the optional MD5 and moves the part file over the target. The md5 is
 * also sent as a request header. Progress goes to the callback as a percentage, but only while the
 * response states its length.
 */
package dms.shared.tools.file;

import dms.utility.updater.ManifestDownloaderProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches files named by their manifest path, such as "./lib/a.jar", from rootUrl + "/lib/a.jar"
 * and writes them at the same path under the target folder. With an md5 the received bytes must
 * match it, or the old file is left in place.
 */
public class FileDownloader {

	private String rootUrl;
	private String targetFolder;
	private ManifestDownloaderProgressCallback progressCallback;

	public FileDownloader(String rootUrl, String targetFolder) {
		this(rootUrl, targetFolder, null);
	}

	public FileDownloader(String rootUrl, String targetFolder, ManifestDownloaderProgressCallback progressCallback) {
		this.rootUrl = rootUrl;
		this.targetFolder = targetFolder;
		this.progressCallback = progressCallback;
	}

	public String getRootUrl() {
		return rootUrl;
	}

	public void downloadFile(String manifestFile) throws IOException {
		downloadFiles(manifestFile, null);
	}

	public void downloadFileWithMD5(String manifestFile, String md5checksum) throws IOException {
		downloadFiles(manifestFile, md5checksum);
	}

	protected void downloadFiles(String manifestFile, String md5checksum) throws IOException {
		// Strips one leading "./" or "/", so "./lib/a.jar" becomes "lib/a.jar", which serves as
		// both the URL path and the relative target path.
		String name = manifestFile.replaceFirst("^\\.?/", "");
		URLConnection connection;
		try {
			// The multi-argument URI constructor percent-encodes the path, so "docs/c d.txt" is
			// requested as "/docs/c%20d.txt".
			connection = new URL(rootUrl + new URI(null, null, "/" + name, null).getRawPath()).openConnection();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		if (md5checksum != null) {
			connection.setRequestProperty("md5", md5checksum);
		}
		File target = new File(targetFolder, name);
		// Writing to a sibling .part file leaves the current target untouched until the received
		// bytes have passed the checksum.
		File part = new File(target.getAbsolutePath() + ".part");
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mkdirs(part))) {
			long length = connection.getContentLengthLong();
			byte[] buffer = new byte[8192];
			long done = 0;
			int count;
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
				done += count;
				if (progressCallback != null && length > 0) {
					// The multiplication is done before the division in long arithmetic, so 4096
					// of 8192 bytes gives 50. An unknown length of -1 reports nothing.
					progressCallback.setProgress((int) (done * 100 / length));
				}
			}
		}
		try {
			// equalsIgnoreCase lets an upper-case checksum match the lower-case hex that Md5Sum
			// returns.
			if (md5checksum != null && !md5checksum.equalsIgnoreCase(new Md5Sum().getSum(part.getPath()))) {
				throw new IOException("MD5 of " + manifestFile + " from " + rootUrl + " does not match " + md5checksum);
			}
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			// Once the download has completed, the part file is removed whether the move happened,
			// the check failed, or MD5 was unavailable.
			part.delete();
		}
	}

	private static File mkdirs(File file) {
		// Going through the absolute file ensures that a bare relative name still has a parent
		// folder to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		return file;
	}
}
