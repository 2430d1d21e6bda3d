/*
 * Streams the file through an MD5 MessageDigest in 8 KB chunks. It then writes each of the 16
 * digest bytes as two hex digits.
 */
package dms.shared.tools.file;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives a file's MD5 as 32 lower-case hex characters.
 */
public class Md5Sum {

	public String getSum(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				digest.update(buffer, 0, count);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps the leading zero and prints a negative byte as unsigned, so 10 gives "0a"
			// and -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
