/*
 * Saves a manifest of a temporary folder with Manifest(file, dir).saveManifest and reads it back
 * with Manifest(file). It checks the file names in order, their MD5 sums and their exclusion
 * flags. application.properties and everything under jre must be left out, while the setup
 * executable is listed but flagged as excluded from updates.
 */
package dms.utility.updater;

import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dms.shared.tools.file.Md5Sum;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {

	@TempDir
	File dir;

	@Test
	void aManifestMadeForAFolderIsReadBackWithItsSumsAndExclusionsAndWithoutIgnoredFiles() throws Exception {
		write(new File(dir, "lib/a.jar"), "a");
		write(new File(dir, "triPOS_Setup_3.exe"), "t");
		write(new File(dir, "application.properties"), "ignored");
		write(new File(dir, "jre/bin/java"), "ignored folder");
		File file = new File(dir, "manifest.txt");
		new Manifest(file, dir).saveManifest();

		List<ManifestEntry> entries = new Manifest(file).getManifestEntries();
		// Names are stored relative to the folder with a "./" prefix, and the list is compared in
		// order.
		assertEquals(List.of("./lib/a.jar", "./triPOS_Setup_3.exe"), entries.stream().map(ManifestEntry::getFileName).collect(Collectors.toList()));
		assertEquals(new Md5Sum().getSum(new File(dir, "lib/a.jar").getPath()), entries.get(0).getMd5());
		// A 128-bit MD5 written as hex takes 32 characters.
		assertEquals(32, entries.get(0).getMd5().length());
		// Only the setup executable carries the exclusion flag.
		assertEquals(List.of(false, true), entries.stream().map(ManifestEntry::isExcludeFromUpdate).collect(Collectors.toList()));
	}
}
