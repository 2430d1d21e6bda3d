/*
 * Keeps two property stores, both read once by an eagerly created singleton: a per-user file under
 * the home directory and an application.properties file in the working directory. Per-user keys
 * are prefixed with the working-directory path, so several installs can share one user file. On
 * start-up, server URL and run-count entries in the user file are moved into the application file
 * when that file can be written. Every put rewrites the whole file through a "-tmp" copy. A server
 * URL missing at load is taken from that copy, and getServerUrl falls back further to the user
 * store.
 */
package dms.client.appsupport.authentication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class LocalProperty {

	private static final String PROPERTIES_FILE = "/lightspeed.properties";
	private static final String APPLICATION_PROPERTIES_FILE = "application.properties";

	private static final String SERVER_URL = "ServerUrl";
	private static final String USERNAME = "UserName";
	private static final String PASSWORD = "Password";
	private static final String STOREID = "StoreID";
	private static final String WORKSTATION = "Workstation";

	private String userPropertiesFile;
	private Properties userProperties;
	private Properties applicationProperties;
	/**
	 * Created when the class initializes, so an exception from the constructor, such as the
	 * IllegalStateException from moving properties, surfaces as ExceptionInInitializerError on
	 * first use.
	 */
	public static LocalProperty instance = new LocalProperty();
	private String installPath;

	public static LocalProperty getInstance(){
		return instance;
	}
	
	private LocalProperty() {
		String userHome = System.getProperties().getProperty("user.home", ".");
		userPropertiesFile = userHome + PROPERTIES_FILE;
		userProperties= loadProperties(userPropertiesFile);
		loadApplicationProperties();
		// new File(".").getAbsoluteFile() ends in "/.", so its parent is the working directory
		// itself.
		File file = new File(".").getAbsoluteFile().getParentFile();
		// Turns the path into a key prefix: backslashes become '/', colons are dropped and spaces
		// become '_'. For example, "C:\Apps\My Client" becomes "C/Apps/My_Client/".
		installPath = file.getAbsolutePath().replaceAll("\\\\", "/").replaceAll(":", "").replaceAll(" ", "_") + "/";
		// Must run after installPath is set and both stores are loaded, because the migration
		// matches keys against installPath.
		checkUserPropertiesForApplicationProperties();
	}

	private void checkUserPropertiesForApplicationProperties() {
		// Files.isWritable is false for a file that does not exist, so nothing is moved until
		// application.properties is present.
		boolean canWrite = checkForWritePermissions(APPLICATION_PROPERTIES_FILE);
		if(!canWrite){
			return;
		}

		boolean movedSome = false;
		// Iterates over a copy so entries can be removed from userProperties inside the loop.
		Set<Map.Entry<Object, Object>> entries = new HashSet<Map.Entry<Object, Object>>(userProperties.entrySet());
		for (Map.Entry<Object, Object> entry : entries) {
			// A key containing this install's prefixed server URL name is stored under the plain
			// ServerUrl key and removed from the user store.
			if(entry.getKey().toString().contains(installPath+SERVER_URL)){
				applicationProperties.put(SERVER_URL, entry.getValue());
				userProperties.remove(entry.getKey());
				movedSome = true;
			}
			// Matches RunCount under any prefix, so run counts of every install move. If several
			// match, the last one iterated wins, and HashSet order is not defined.
			if(entry.getKey().toString().contains("RunCount")){
				applicationProperties.put("RunCount", entry.getValue());
				userProperties.remove(entry.getKey());
				movedSome = true;
			}
		}

		// Both files are written only when something moved. The application file is saved first,
		// so a failure before the second save leaves the entries in both files rather than in
		// neither.
		if(movedSome){
			try {
				savePropertiesFile(applicationProperties, APPLICATION_PROPERTIES_FILE);
				savePropertiesFile(userProperties, userPropertiesFile);
			} catch (IOException e) {
				throw new IllegalStateException("Could not move properties from user properties to application properties", e);
			}
		}
	}

	private boolean checkForWritePermissions(String fileName) {
		return Files.isWritable(new File(fileName).toPath());
	}

	private void loadApplicationProperties() {
		applicationProperties = new Properties();
		try (FileInputStream inStream = new FileInputStream(APPLICATION_PROPERTIES_FILE)){
			applicationProperties.load(inStream);
		} catch (IOException e) {
			// A missing or unreadable file leaves the properties empty
		}
		String url = applicationProperties.getProperty(SERVER_URL);
		// A missing or empty URL falls back to the "-tmp" file that savePropertiesFile leaves
		// behind, which holds the last store written even when its copy to the main file did not
		// happen.
		if(url == null || url.isEmpty()){
			Properties backupProperties = loadProperties(APPLICATION_PROPERTIES_FILE+"-tmp");
			String backupUrl = backupProperties.getProperty(SERVER_URL);
			if(backupUrl != null && !backupUrl.isEmpty()){
				applicationProperties.setProperty(SERVER_URL, backupUrl);
			}
		}
	}

	private Properties loadProperties(String propertiesFile) {
		Properties properties = new Properties();
		try (FileInputStream inStream = new FileInputStream(propertiesFile)){
			properties.load(inStream);
		} catch (IOException e) {
			// A missing or unreadable file leaves the properties empty
		}
		return properties;
	}

	/**
	 * Returns the application ServerUrl. Through getApplicationProperty it falls back to the
	 * unprefixed user ServerUrl, and only if both are null or empty to the prefixed user key; the
	 * result is null when none is set.
	 */
	public String getServerUrl() {
		String url = getApplicationProperty(SERVER_URL, null);
		if(url == null || url.isEmpty()){
			url = getUserProperty(installPath + SERVER_URL, null);
		}
		return url;
	}

	/**
	 * Unlike the no-argument form, this never consults the prefixed user key, and a result equal
	 * to defaultValue can come from either store.
	 */
	public String getServerUrl(String defaultValue) {
		return getApplicationProperty(SERVER_URL, defaultValue);
	}
	
	public void setServerUrl(String serverUrl) throws IOException{
		// Blank input leaves the stored URL unchanged; a non-blank value is saved untrimmed.
		if(!serverUrl.trim().isEmpty()){
			putApplicationProperty(SERVER_URL, serverUrl);
		}
	}

	public String getStoreID() {
		return getUserProperty(installPath+STOREID, "");
	}

	public void setStoreID(String storeID) throws IOException {
		putUserProperty(installPath+STOREID, storeID);
	}

	public String getUserName() {
		return getUserProperty(installPath + USERNAME, "");
	}

	public String getPassword() {
		return getUserProperty(installPath + PASSWORD, "");
	}

	
	public void setUserName(String userName) throws IOException {
		putUserProperty(installPath+USERNAME, userName);
	}

	public String getWorkstation() {
		return getUserProperty(installPath+WORKSTATION, "");
	}
	
	public void setWorkstation(String workstation) throws IOException {
		putUserProperty(installPath+WORKSTATION, workstation);
	}

	public String getUserProperty(String propertyName, String defaultValue) {
		return userProperties.getProperty(propertyName, defaultValue);
	}

	public String getApplicationProperty(String propertyName, String defaultValue) {
		String value = applicationProperties.getProperty(propertyName, defaultValue);
		// A value equal to defaultValue counts as unset. With default "x", an application value of
		// "x" leads to a user lookup under the same unprefixed name, which returns "x" when the
		// user store lacks it.
		if(value == null || value.isEmpty() || value.equals(defaultValue)){
			value = getUserProperty(propertyName, defaultValue);
		}
		return value;
	}
	/**
	 * Each put rewrites the whole user file, so a failed save leaves the value in memory but not
	 * on disk.
	 */
	public void putUserProperty(String propertyName, String value) throws IOException {
		userProperties.put(propertyName, value);
		savePropertiesFile(userProperties, userPropertiesFile);
	}

	void putApplicationProperty(String propertyName, String value) throws IOException {
		applicationProperties.put(propertyName, value);
		savePropertiesFile(applicationProperties, APPLICATION_PROPERTIES_FILE);
	}

	private void savePropertiesFile(Properties props, String fileName) throws IOException {
		// The "-tmp" file is kept after the copy, and loadApplicationProperties reads it when the
		// main file lacks a server URL.
		String backupFile = fileName + "-tmp";

		// Saves the properties to the temp file and then does a copy to the main file
		try (FileOutputStream stream = new FileOutputStream(backupFile)) {
			props.store(stream, null);
		}

		try {
			Files.copy(new File(backupFile).toPath(), new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException copyException) {
			// If the copy fails, write the properties directly to the main file
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				props.store(stream, null);
			}
		}
	}

}
