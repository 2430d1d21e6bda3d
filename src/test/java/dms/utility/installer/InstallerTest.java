/*
 * Runs the installer in a JVM of its own, driven by this class's main, and then checks the install
 * folder and the records. The child starts in the media folder with the jar and the test classes
 * on its classpath, and STUBS_RECORDS names the folder where launched commands are recorded. Its
 * main first declines the overwrite prompt, then accepts it, then reports the progress bar for as
 * long as the JVM runs. Finally, every process with "updateupdater askforserver" in its command
 * line is destroyed.
 */
package dms.utility.installer;

import static dms.StandIns.await;
import static dms.StandIns.find;
import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer run as its users run it, in a JVM of its own that main below drives. */
class InstallerTest {

	@TempDir
	File dir;

	@Test
	void theInstallAsksBeforeOverwritingCopiesTheMediaWithProgressAndStartsTheUpdater() throws Exception {
		File media = new File(dir, "media");
		StandIns.copyJar(media);
		StandIns.copyStub("jre/bin/javaw", media);
		StandIns.copyStub("tools/Elevate.exe", media);
		write(new File(media, "lib/x.jar"), "x");
		File install = new File(dir, "Program Files/Installed");
		write(new File(install, "old.txt"), "old");
		File records = new File(dir, "records");
		records.mkdirs();
		// The ':' path separator ties this command to a Unix-like platform, and user.home points
		// into the temporary folder so that home-folder writes stay inside it.
		ProcessBuilder builder = new ProcessBuilder("java", "-Duser.home=" + dir, "-cp", StandIns.JAR + ":" + StandIns.PROJECT + "/target/test-classes",
				InstallerTest.class.getName(), install.getPath(), new File(records, "report.txt").getPath()).directory(media);
		builder.environment().put("STUBS_RECORDS", records.getPath());
		try {
			assertEquals(0, StandIns.waitFor(builder.start()));
			String report = read(new File(records, "report.txt"));
			// This line shows that answering No left the existing folder untouched.
			assertTrue(report.contains("after No: old.txt kept\n"));
			assertTrue(report.contains("progress 100\n"));
			// After Yes, the earlier content of the install folder no longer exists.
			assertFalse(new File(install, "old.txt").exists());
			assertTrue(new File(install, "jre/bin/javaw").canExecute());
			assertEquals("x", read(new File(install, "lib/x.jar")));
			// The log must be written in the install folder, not in the media folder the child
			// started in.
			assertTrue(new File(install, "Installer.log").exists() && !new File(media, "Installer.log").exists());
			// The shortcut script must target the all-users desktop.
			assertTrue(read(new File(install, "tools/CreateShortcut.bat")).contains("/F:\"%ALLUSERSPROFILE%\\Desktop\\Lightspeed EVO.lnk\""));
			// The updater is launched from the installed JRE by absolute path, with IPv4
			// preferred.
			assertTrue(StandIns.awaitFile(new File(records, "javaw.txt"))
					.startsWith(install + "/jre/bin/javaw -Djava.net.preferIPv4Stack=true -jar updater.jar updateupdater askforserver"));
		} finally {
			// This runs even when an assertion fails, so the launched updater never outlives the
			// test.
			ProcessHandle.allProcesses().filter(process -> process.info().commandLine().orElse("").contains("updateupdater askforserver"))
					.forEach(ProcessHandle::destroy);
		}
	}

	/** Installs into args[0] as a user does, writing what it sees to args[1]. */
	public static void main(String[] args) throws Exception {
		FileWriter report = new FileWriter(args[1]);
		Installer.main(new String[0]);
		// The title is matched exactly, version included, so a new version string breaks this
		// wait.
		Window installer = await("LightspeedEVO Installer-Ver.20170613");
		click(installer, "...");
		Window location = await("Lightspeed Install Location");
		click(location, "...");
		Window chooserDialog = await("Lightspeed Installation Folder");
		// The chooser is driven on the event dispatch thread, and invokeLater returns at once, so
		// the loop below polls every 100 ms until the chooser closes.
		SwingUtilities.invokeLater(() -> {
			JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
			chooser.setSelectedFile(new File(args[0]));
			chooser.approveSelection();
		});
		while (chooserDialog.isShowing()) {
			Thread.sleep(100);
		}
		click(location, "OK");
		click(installer, "OK");
		click(await("Confirm Overwrite"), "No");
		// This one-second pause lets the installer act on No before old.txt is checked.
		Thread.sleep(1000);
		report.write("after No: old.txt " + (new File(args[0], "old.txt").exists() ? "kept" : "gone") + "\n");
		click(installer, "OK");
		click(await("Confirm Overwrite"), "Yes");
		// This clicks OK on an Error! window if one appears during the copy.
		StandIns.user("Error!", window -> click(window, "OK"));
		JProgressBar progress = find(installer, JProgressBar.class, null);
		// Starting from -1 makes sure the first value is written, even when it is 0.
		int shown = -1;
		// The loop never ends by itself, so the exit code 0 the test waits for must come from the
		// JVM being ended elsewhere. Each flush puts the new value on disk at once, since the
		// writer is never closed.
		while (true) {
			if (progress.getValue() != shown) {
				shown = progress.getValue();
				report.write("progress " + shown + "\n");
				report.flush();
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The click is posted to the event dispatch thread and returns before it runs, so callers wait
	 * for the next window or sleep.
	 */
	private static void click(Window window, String button) throws IOException {
		SwingUtilities.invokeLater(() -> find(window, JButton.class, button).doClick());
	}
}
