/*
 * Parses launcher command-line words into typed settings and can turn those settings back into an
 * equivalent argument list. The constructor walks the array once and matches keywords without
 * regard to case. Three keywords take the following word as their value, log-level words are
 * stored as themselves, and anything else is skipped. Setters let callers adjust settings after
 * parsing. getParameters then emits keywords in a fixed order, so a new ParameterManager built
 * from its output ends up with the same values.
 */
package dms.client.application.main;

import java.util.ArrayList;
import java.util.Collection;

public class ParameterManager {

	private static final String SKIPUPDATE = "skipupdate";
	private static final String SERVERADDRESS = "serveraddress";
	private static final String ASKFORSERVER = "askforserver";
	private static final String RUNINTEMP = "runintemp";
	private static final String RUNINNEW = "runinnew";
	private static final String UPDATEUPDATER = "updateupdater";
	private static final String SKIN = "skin";
	private static final String UPDATEUPDATERMANIFEST = "updateupdatermanifest";
	private static final String MESSAGING_SERVER = "messagingserver";
	private boolean skipUpdate = false;
	private String serverAddress = null;
	private String messagingServer = null;
	private boolean askForServer = false;
	private String logLevel = null;
	private boolean runInTemp = false;
	private boolean runInNew = false;
	/**
	 * getParameters also treats "Default" as unset, comparing without case, so a skin of "default"
	 * is not passed on.
	 */
	private String skin = "Default";
	private boolean updateUpdater = false;
	private boolean updateUpdaterManifestEntries;

	public ParameterManager(String[] args) {
		// Later words override earlier ones for the same setting; for example
		// {"skin","Blue","skin","Red"} leaves skin as "Red".
		for (int i = 0; i < args.length; i++){
			if (args[i].equalsIgnoreCase(SKIPUPDATE)){
				skipUpdate = true;
			}
			else if (args[i].equalsIgnoreCase("FATAL") || args[i].equalsIgnoreCase("ERROR") || args[i].equalsIgnoreCase("WARN") || args[i].equalsIgnoreCase("INFO") || args[i].equalsIgnoreCase("DEBUG") ||args[i].equalsIgnoreCase("LOCAL")){
				logLevel = args[i];
			}
			else if (args[i].equalsIgnoreCase(SERVERADDRESS)){
				// A keyword in last position has no value to read, so it is ignored and the field
				// keeps its earlier value. Otherwise i is advanced past the consumed value so that
				// value is not read again as a keyword.
				if (i+1 < args.length){
					serverAddress = args[i+1];
					i++;
				}
			}else if (args[i].equalsIgnoreCase(ASKFORSERVER)){
				askForServer = true;
			}else if (args[i].equalsIgnoreCase(RUNINTEMP)){
				runInTemp = true;
			}else if (args[i].equalsIgnoreCase(RUNINNEW)){
				runInNew = true;
			}else if (args[i].equalsIgnoreCase(UPDATEUPDATER)){
				updateUpdater = true;
			} else if (args[i].equalsIgnoreCase(SKIN)) {
				// Same bounds rule as serveraddress: a trailing skin keyword leaves the skin
				// unchanged.
				if (i+1 < args.length) {
					i++;
					skin = args[i];
				}
			} else if (args[i].equalsIgnoreCase(UPDATEUPDATERMANIFEST)) {
				updateUpdaterManifestEntries = true;
			} else if (args[i].equalsIgnoreCase(MESSAGING_SERVER)) {
				// Same bounds rule as serveraddress: the value is consumed and skipped only when
				// one follows.
				if (i+1 < args.length) {
					messagingServer = args[i + 1];
					i++;
				}
			}
		}
	}

	@Override
	public String toString() {
		return "ParameterManager{" +
				"skipUpdate=" + skipUpdate +
				", serverAddress='" + serverAddress + '\'' +
				", askForServer=" + askForServer +
				", logLevel='" + logLevel + '\'' +
				", runInTemp=" + runInTemp +
				", runInNew=" + runInNew +
				", skin='" + skin + '\'' +
				", updateUpdater=" + updateUpdater +
				", updateUpdaterManifest=" + updateUpdaterManifestEntries +
				'}';
	}

	public boolean isSkipUpdate() {
		return skipUpdate;
	}

	public String getServerAddress() {
		return serverAddress;
	}
	
	public boolean isAskForServer() {
		return askForServer;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public boolean isRunInTemp() {
		return runInTemp;
	}

	public boolean isRunInNew() {
		return runInNew;
	}

	public boolean isUpdateUpdater() {
		return updateUpdater;
	}

	public void setUpdateUpdater(boolean updateUpdater) {
		this.updateUpdater = updateUpdater;
	}

	public void setAskForServer(boolean askForServer) {
		this.askForServer = askForServer;
	}

	public String getSkin() {
		return skin;
	}

	public Collection<? extends String> getParameters() {
		ArrayList<String> params = new ArrayList<String>();

		if (skipUpdate) {
			params.add(SKIPUPDATE);
		}

		if (askForServer) {
			params.add(ASKFORSERVER);
		}

		if (serverAddress != null) {
			params.add(SERVERADDRESS);
			params.add(serverAddress);
		}

		if (messagingServer != null) {
			params.add(MESSAGING_SERVER);
			params.add(messagingServer);
		}

		if (logLevel != null) {
			params.add(logLevel);
		}

		if (runInTemp) {
			params.add(RUNINTEMP);
		}

		if (runInNew) {
			params.add(RUNINNEW);
		}

		if (updateUpdater) {
			params.add(UPDATEUPDATER);
		}
		if (updateUpdaterManifestEntries) {
			params.add(UPDATEUPDATERMANIFEST);
		}
		if (!skin.equalsIgnoreCase("Default")) {
			params.add(SKIN);
			params.add(skin);
		}
		return params ;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * Clears runInNew whatever value is passed, so setRunInTemp(false) leaves both false. Through
	 * these setters at most one run mode stays true, though parsing alone can set both.
	 */
	public void setRunInTemp(boolean runInTemp) {
		this.runInTemp = runInTemp;
		this.runInNew = false;
	}

	public void setRunInNew(boolean runInNew) {
		this.runInNew = runInNew;
		this.runInTemp = false;
	}

	public boolean isUpdateUpdaterManifestEntries() {
		return updateUpdaterManifestEntries;
	}

	public void setUpdateUpdaterManifestEntries(boolean updateUpdaterManifestEntries) {
		this.updateUpdaterManifestEntries = updateUpdaterManifestEntries;
	}

	public String getMessagingServer() {
		return messagingServer;
	}
}
