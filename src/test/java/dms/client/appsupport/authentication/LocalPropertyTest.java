/*
 * Builds LocalProperty through its private constructor, with user.home pointed at a temporary
 * folder. It checks that a ServerUrl stored in lightspeed.properties, under a key prefixed by the
 * install path, is returned. The value must also be written to application.properties in the
 * working folder and removed from the user file.
 */
package dms.client.appsupport.authentication;

import static dms.StandIns.read;
import static dms.StandIns.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dms.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPropertyTest {

	@TempDir
	File home;

	@Test
	void aServerUrlUnderTheInstallPathMovesFromTheUserFileIntoApplicationProperties() throws Exception {
		File cwd = StandIns.cleanWorkingFolder();
		// The prefix is the working folder path with colons removed and spaces turned into
		// underscores, so "/tmp/my app" gives "/tmp/my_app/".
		String installPath = cwd.getPath().replaceAll(":", "").replaceAll(" ", "_") + "/";
		Properties user = new Properties();
		user.setProperty(installPath + "ServerUrl", "http://moved:8080");
		try (FileOutputStream out = new FileOutputStream(new File(home, "lightspeed.properties"))) {
			user.store(out, null);
		}
		// Starting application.properties empty means the assertion below can only pass through
		// the moved value.
		write(new File(cwd, "application.properties"), "");
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			Constructor<LocalProperty> constructor = LocalProperty.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			LocalProperty localProperty = constructor.newInstance();

			assertEquals("http://moved:8080", localProperty.getServerUrl());
			// Properties.store escapes colons, hence the backslashes in the expected line.
			assertTrue(read(new File(cwd, "application.properties")).contains("ServerUrl=http\\://moved\\:8080"));
			assertFalse(read(new File(home, "lightspeed.properties")).contains("ServerUrl"));
		} finally {
			// user.home is restored so that later tests in the same JVM see the real home folder.
			System.setProperty("user.home", userHome);
		}
	}
}
