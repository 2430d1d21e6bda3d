/*
 * Holds a list of file entries (size, MD5, exclusion flag, relative name) and reads it from a URL
 * or file, or builds it by walking a directory tree. Loading parses each fixed-column text line in
 * loadManifest. Building recurses through process, which drops ignored names, hashes each file
 * with Md5Sum and names it by findRelativePath. saveManifest writes the same column layout back,
 * so a saved file can be read again. The file field must be set by one of the two file-based
 * constructors before the no-argument saveManifest is called.
 */
package dms.utility.updater;

import dms.shared.tools.file.Md5Sum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Stack;

public class Manifest {

	/**
	 * Both reading constructors sort it by name after loading; the scanning constructor, addEntry
	 * and replaceEntry append without sorting.
	 */
	private final List<ManifestEntry> manifestEntries = new ArrayList<>();
	private File file;
	/**
	 * Root directory of a scan; findRelativePath stops climbing when it reaches it, so names come
	 * out relative to it.
	 */
	private File path;

	public int size() {
		return this.manifestEntries.size();
	}

	public boolean isEmpty() {
		return this.manifestEntries.isEmpty();
	}

	public Manifest(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		InputStream inputStream = connection.getInputStream();
		try (Scanner scanner = new Scanner(inputStream)) {
			loadManifest(scanner);
		}
		// Sorting uses ManifestEntry.compareTo, which compares file names.
		Collections.sort(this.manifestEntries);
	}

	public Manifest(File file) throws FileNotFoundException {
		this.file = file;
		try (Scanner scanner = new Scanner(file)) {
			loadManifest(scanner);
		}
		Collections.sort(this.manifestEntries);
	}

	public Manifest(File file, File path) {
		this.file = file;
		this.path = path;
		// Unlike the reading constructors, this one does not sort, so entries keep the order the
		// directory listings returned.
		createManifest(path);
	}

	private void createManifest(File path) {
		Md5Sum ms = new Md5Sum();
		File relativePath = new File(path, "");
		process(relativePath, ms);
	}

	public void saveManifest() throws IOException {
		try (OutputStream os = new FileOutputStream(this.file)) {
			for (ManifestEntry entry : this.manifestEntries) {
				// Each line is the long format that loadManifest reads: size right-aligned in 10
				// columns and the flag in 5, then MD5 and name, with two spaces between fields,
				// e.g. "      1234  false  <md5>  ./lib/a.jar".
				os.write(String.format("%10d  %5b  %s  %s\n", entry.getSize(), entry.isExcludeFromUpdate(),
						entry.getMd5(), entry.getFileName()).getBytes());
			}
		}
	}
	
	public void saveManifest(File file) throws IOException {
		try (OutputStream os = new FileOutputStream(file)) {
			for (ManifestEntry entry : this.manifestEntries) {
				os.write(String.format("%10d  %5b  %s  %s\n", entry.getSize(), entry.isExcludeFromUpdate(),
						entry.getMd5(), entry.getFileName()).getBytes());
			}
		}
	}

	private String[] ignoredFiles = new String[] { 
			"./manifest.txt",
			"./Installer.log",
			"./Updater.log",
			"./allow-cert.p12",
			"./EVO_Service_Connect_Client.p12",
			"./application.properties",
			"./application.properties-tmp",
			"./tools/log.txt",
			"./tools/properties.xml",
			"./process.error",
			"./process.output"
		};

	private String[] ignoredDirectories = new String[] { 
			"./jre/",
			"./tools/mercury/",
			"./logs/"
	};
	
	/**
	 * Depth-first walk that always descends into directories, because the skip checks apply only
	 * to files, so each file under an ignored directory is reached and then dropped. A file whose
	 * hash fails is printed and left out, and the walk goes on.
	 */
	private void process(File file, Md5Sum ms) {
		
		File[] entries = file.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory()) {
					process(entry, ms);
				} else {
					if (!skip(findRelativePath(entry)) && !skipDirectory(findRelativePath(entry))) {
						try {
							String sum = ms.getSum(entry.getAbsolutePath());

							String filename = findRelativePath(entry);

							// The three-argument constructor sets the exclusion flag from the name
							// itself.
							ManifestEntry me = new ManifestEntry(entry.length(), sum, filename);
							this.manifestEntries.add(me);

						} catch (NoSuchAlgorithmException | IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private boolean skip(String name) {
		for (String ignoredFile : ignoredFiles) {
			// Matches by suffix, so an entry like "./manifest.txt" matches the root file, whose
			// relative name is exactly that.
			if (name != null && name.endsWith(ignoredFile)) {
				System.out.println("Skipping manifest entry: " + name);
				return true;
			}
		}
		return false;
	}
	
	private boolean skipDirectory(String name) {
		for (String ignoredDir : ignoredDirectories) {
			// Matches by prefix: "./logs/app.log" starts with "./logs/" and is skipped.
			if (name != null && name.startsWith(ignoredDir)) {
				System.out.println("Skipping manifest entry: " + name);
				return true;
			}
		}
		return false;
	}

	/**
	 * Climbs parent links from the file up to the scan root, pushing each name, then pops them so
	 * the outermost name comes first: with root /opt/app, /opt/app/lib/a.jar gives "./lib/a.jar".
	 */
	private String findRelativePath(File entry) {
		Stack<String> stack = new Stack<>();
		File temp = entry;

		while (temp != null) {
			stack.push(temp.getName());
			temp = temp.getParentFile();

			if (temp.equals(this.path)) {
				break;
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(".");
		while (!stack.empty()) {
			sb.append("/").append(stack.pop());
		}

		return sb.toString();
	}

	private void loadManifest(Scanner scanner) {
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();

			long size;
			boolean exclude;
			String sum;
			String fileName;

			/** Lines with a true/false column are in the long format, the others in the short format **/
			if (line.startsWith("true", 13) || line.startsWith("false", 12)) {
				size = Long.parseLong(line.substring(0, 10).trim());
				exclude = Boolean.parseBoolean(line.substring(12, 17).trim());
				sum = line.substring(19, 51).trim();
				fileName = line.substring(53).trim();
			} else {
				size = Long.parseLong(line.substring(0, 10).trim());
				// Short-format lines carry no flag, so these entries are never excluded.
				exclude = false;
				sum = line.substring(12, 44).trim();
				fileName = line.substring(46).trim();
			}

			ManifestEntry me = new ManifestEntry(size, sum, fileName, exclude);
			this.manifestEntries.add(me);
		}
	}

	public List<ManifestEntry> getManifestEntries() {
		// Returns the live list, so callers such as the inspector remove entries from it directly.
		return this.manifestEntries;
	}

	public void addEntry(ManifestEntry manifestEntry) {
		this.manifestEntries.add(manifestEntry);
	}

	/**
	 * Removes every entry with the same name, duplicates included, and then appends the new one.
	 * This leaves exactly one entry for that name. The list is not re-sorted.
	 */
	public void replaceEntry(ManifestEntry manifestEntry) {
		List<ManifestEntry> entriesToRemove = new ArrayList<>();

		for (ManifestEntry entry : this.manifestEntries) {
			if (entry.getFileName().equals(manifestEntry.getFileName())) {
				entriesToRemove.add(entry);
				System.out.println("Removing manifest entry for " + entry.getFileName() + " with md5 " + entry.getMd5());
			}
		}

		this.manifestEntries.removeAll(entriesToRemove);
		this.manifestEntries.add(manifestEntry);
		System.out.println("Adding manifest entry for " + manifestEntry.getFileName() + " with md5 " + manifestEntry.getMd5());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (ManifestEntry entry : this.manifestEntries) {
			sb.append(String.format("fileName=%s\t\tside=%d\n", entry.getFileName(), entry.getSize()));
		}
		return sb.toString();
	}
}
