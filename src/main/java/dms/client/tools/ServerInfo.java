package dms.client.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Asks the server about itself: its ID (0 when it has none) and whether the update files come from
 * the server itself rather than from the file host. The server answers GET /ServerInfoServlet
 * with the properties serverID and updateFromJBoss.
 */
public class ServerInfo {

	private Properties info = new Properties();

	public Long getServerID(String serverAddress) throws IOException {
		try (InputStream in = new URL(serverAddress + "/ServerInfoServlet").openStream()) {
			info.load(in);
		}
		return Long.valueOf(info.getProperty("serverID", "0").trim());
	}

	public boolean updateFromJBoss() {
		return Boolean.parseBoolean(info.getProperty("updateFromJBoss", "false").trim());
	}
}
