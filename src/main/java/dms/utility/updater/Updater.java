package dms.utility.updater;

import dms.client.application.main.ParameterManager;
import dms.client.application.main.UpdateConnector;
import dms.client.appsupport.authentication.LocalProperty;
import dms.client.appsupport.authentication.ServerAddressDialog;
import dms.client.appsupport.authentication.ServerConnectParameters;
import dms.client.appsupport.authentication.UrlBuilder;
import dms.client.appsupport.communication.SSLCertificateConfigurator;
import dms.client.framework.ui.InstallStatusWindow;
import dms.client.tools.UpdateGroupMessage;
import dms.client.tools.UpdateGroupMessageType;
import dms.shared.tools.file.FileCopier;
import dms.shared.tools.file.FileDeleter;
import dms.shared.tools.file.FileDownloader;
import dms.shared.tools.file.Md5Sum;
import dms.shared.tools.network.p2p.PeerChannel;
import dms.shared.tools.network.p2p.PeerContext;
import dms.shared.tools.network.p2p.Receiver;
import dms.utility.FilePermissionGranter;
import dms.utility.certificate.CertificateWebService;
import dms.utility.installer.ErrorDialog;
import dms.utility.installer.IOHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Updates local files on the client to make sure they match the reference
 * version on the server.  
 */
public class Updater implements UpdateConnector {

	private final static String JRE_ROOT = "./jre/";
    public static final String TEMP_JRE = "tempjre";
	public static final String SERVICE_CONNECT_CERT_NAME = "EVO_Service_Connect_Client.p12"; // name of the file that will get installed to the windows key store
	private static final String SERVICE_CONNECT_CERT_PASSWORD = "CERT_PASSWORD_PLACEHOLDER"; // password used to access the certificate installed to the windows key store
	private InstallStatusWindow statusWindow;
	private String clientMachineID;								// the ID of this specific client machine (needed when connecting to the server to upload information about the update)
	private String serverAddress;								// the address of the Lightspeed server (needed when connecting to the server to upload information about the update)
	private UpdateLogBuilder logContent = new UpdateLogBuilder();	// stores information about what occurred during the update (needed when connecting to the server to upload information about the update)
	private long start;											// used while logging update information
	private static final String FORMS_REG_FILE_NAME = "lightspeed_printer_forms.reg";
	
	/**
	 * Performs the update
	 * @param parameterManager provides access to parameters passed to the updater
	 */
	public void doUpdate(ParameterManager parameterManager) {

		// update log file information				
		start = System.currentTimeMillis();
		System.out.println("Start tick: " + start);
		try {
			clientMachineID = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			clientMachineID = System.getProperty("user.name");
		}
		System.out.println("Client machine ID: " + clientMachineID);

		// for debugging show the user the classpath information
		System.out.println("Classpath information:");
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			System.out.println(entry);
		}
		
		System.out.println("Updating firewall rules...");
		statusWindow.setMessage("Updating firewall rules...");
		updateFirewall();
		System.out.println("Checking for other update instances...");
		statusWindow.setMessage("Checking for other update instances...");
		try {
			setSingleInstance();
		} catch (Exception e) {
			logContent.add("Unable to determine if other update instances are running on other machines: " + e.getMessage());
		}
		
		/*
		if the server address is a Service Connect URL we need to turn it into an actual Lightspeed URL
		*/
		if (parameterManager.getServerAddress() != null) {
			UrlBuilder ub = new UrlBuilder();
			String newUrl = ub.rewriteUrl(parameterManager.getServerAddress());
			if (ub.checkUrl(newUrl)){
				parameterManager.setServerAddress(newUrl);
				System.out.println("Rewrote URL: " + newUrl);
			} 
		}
			
		/*
		 * if set to run in new environment e.g. the original jre was moved to the temp dir and this is running from the jre in the new dir
		 * then delete the old temp jre folder and continue starting Lightspeed
		 */
		if (parameterManager.isRunInNew()) {

            System.out.println("Removing temporary JRE folder(s)...");
            statusWindow.setMessage("Removing temporary JRE folder(s)...");
            try {
                FileDeleter deleter = new FileDeleter();
                List<File> tempJREs = getTempJreRoots();

                for (File tempJRE : tempJREs) {
                    try {
                        deleter.delete(new File(getRootFolderPath(tempJRE.getName())));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

		    // register the Windows printer forms if they are missing from the registry
			if(needToAddRegistryKeys()) {
				addRegistryEntries();
			}
			
            // We have successfully completed the update restart the updated Lightspeed application.
			runApplication(parameterManager);
			return;
		}
		
		/*
		 * check to make sure the server address is valid before beginning the update process
		 * if the client does not tell us which server address to use figure it out for themselves
		 */
		System.out.println("Validating server address...");
		statusWindow.setMessage("Validating server address...");
		try {

			SSLCertificateConfigurator.configureCertificateManagement();  // go ahead and set up the certs now since we will need for Service Connect too
		} catch (Exception e1) {

			exitWithError("Unable to configure for SSL access.", null);
		}
		LocalProperty localProperty = LocalProperty.getInstance();
		String storedUrl = localProperty.getServerUrl();
		System.out.println("Passed URL: " + parameterManager.getServerAddress());
		System.out.println("Stored URL: " + storedUrl);
		String address = getCorrectServerUrl(parameterManager.getServerAddress(), storedUrl);
		System.out.println("Trying URL: " + address);
		// If the url is not working then we need to prompt the user for another valid url, keep doing this until the user quits, or gets it right.
		while (!checkUrl(address)) {

			address = askForServerUrl(address);
			System.out.println("Trying URL: " + address);
		}

		// Now that we have a valid url, set all our local variables so other methods have the same info.
		parameterManager.setServerAddress(address);
		this.serverAddress = address;
		System.out.println("Using URL: " + address);
			
		/*
		 * if the update requires Updater itself to be updated get the client up to date first
		 * otherwise start file by file update process
		 */
		if (parameterManager.isUpdateUpdater()) {

			statusWindow.setMessage("Updating updater...");
			logContent.add("Updater is out of date - downloading newer version");
			try {
				
				updateUpdaterFiles(address);
			} catch (IOException e1) {

				exitWithError("Unable to get updater files from the server!", e1);
			}
			System.out.println("Restarting updater...");
			statusWindow.setMessage("Restarting updater...");
			parameterManager.setUpdateUpdater(false);
            parameterManager.setUpdateUpdaterManifestEntries(true);
			restartUpdater(JRE_ROOT, parameterManager);			
			return;
		}
		else {
			File bcLib = new File("lib/bcprov-jdk15on-1.58.jar");
			if (!bcLib.exists()) { // if bouncy castle is not installed then try to download it
				FileDownloader downloader = new FileDownloader(
						serverAddress + "/software/update",
						".");
				try {
					downloader.downloadFile("./lib/bcprov-jdk15on-1.58.jar"); // the file may not be on the server, so this may fail
				} catch (IOException e) {
					System.out.println("Unable to download BC library.  Error: " + e.getMessage());
				}
				
			}
		}
		
		/*
		 *  get the latest update list from server
		 */
		System.out.println("Retrieving update list from server...");
		statusWindow.setMessage("Retrieving update list from server...");
		ManifestInspector inspector = new ManifestInspector(parameterManager.isRunInTemp());
		if (!loadManifests(inspector, false, address, parameterManager)) {

			exitWithError("Unable to load manifest files.", null);
		}

		/*
		 * if server address validated save it locally for future convenience of the user
		 */
		if (!address.equals(storedUrl)) {
			
			try {
				System.out.println("Saving local properties...");
				localProperty.setServerUrl(address);
				parameterManager.setServerAddress(address);
			} catch (Exception e) {

				exitWithError("Unable to save local properties.", e);
			}
		}
		
		/*
		 * If JRE needs to be updated, we have to copy it to a temporary location,
		 * restart the updater from that new temporary location, and delete the temporary
		 * location the next time the updater is run.
		 */
		if (!parameterManager.isRunInTemp() && inspector.isJreUpdateNeeded()) {

			try {
				statusWindow.setMessage("Copying JRE to temporary location...");
				logContent.add("JRE needs to be updated - copying to temporary location.");
                String tempJreRoot = getLatestTempJreRoot();
				copyJreToTempLocation(JRE_ROOT, tempJreRoot);
				System.out.println("Restarting updater...");
				statusWindow.setMessage("Restarting updater...");

				// After updating, we want the updater to run from the temporary location
				parameterManager.setRunInTemp(true);
				restartUpdater(tempJreRoot, parameterManager);
				return;
			} catch (Exception e) {

				exitWithError("Unable to copy JRE to temporary location.", e);
			}
		}

		/*
		 * start file by file update process
		 * if a single file update fails tell user update could not be completed
		 */
		long totals = inspector.getTotals();
		if (totals != 0) {

			System.out.println("Updating Lightspeed files...");
			statusWindow.setMessage("Updating Lightspeed files...");
			logContent.add("Updating files from server");
			statusWindow.setProgressRange(totals);
			statusWindow.setProgressVisible(true);
			UpdateManifestListener manifestListener = new UpdateManifestListener(localProperty.getServerUrl(), statusWindow, logContent);
            try {
                if (!inspector.compareManifests(manifestListener)) {
                    exitWithError("Some files were not updated correctly.", null);
                }
            } catch (IllegalStateException e) {
                exitWithError("File download issue", e);
            }
			statusWindow.setProgressVisible(false);
			
			/*
			 * Update JRE if necessary.  This must be done after we restart from the JRE in temp
			 * to ensure we don't crash while updating the JRE we are currently running from. 
			 */
			if (parameterManager.isRunInTemp()) {
				
				statusWindow.setMessage("Downloading Updated Java...");
				logContent.add("Updating JRE");
				manifestListener.updateFromServer(inspector.getJreManifestEntry());
				if (inspector.getJreManifestEntry().isError()) {

					exitWithError("Unable to retrieve updated version of Java", new IllegalStateException("Received error while downloading JRE; check updater.log for details"));
					
				}
				
				/*
				 *  The updater has been restarted from tempjre and is currently
				 *  running from there, now it's time to uncompress the downloaded
				 *  'jre.7z' and replace the currently installed one. 
				 */
				try {
					
					/*
					 *  A batch script deletes the jre directory (including sub-directories) and
					 *  uses a 7za.exe command to uncompress the downloaded 'jre.7z' archive into
					 *  the current working directory.
					 */
					// create an unzip.bat batch script to delete the jre and unzip the newly downloaded 'jre.7z'
					System.out.println("Creating unzip.bat to extract new JRE");
					String executable = "unzip.bat";
					File file = new File(executable);
					if (file.exists()) {
						
						file.delete(); // if unzip.bat already exists, delete it
						file = new File(executable);
					}
					file.createNewFile();
					FileWriter writer = new FileWriter(file);
					String dir = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator)); // working directory
					writer.write("cd " + dir + "\r\n"); //change into current working directory 
					writer.write("del /f /s /q /a jre\r\n"); // delete all jre content 
					writer.write("rmdir /s /q jre\r\n"); // delete the complete jre directory
					writer.write("if exist jre rd /s /q jre\r\n"); // delete the complete jre directory again in case the previous step fails
					writer.write("7za.exe x -y -o\"" + dir + "\" jre.7z\r\n"); // extract 'jre.7z' into the working directory
					writer.close();

					System.out.println("Unzip.bat created - will remove old jre and extract jre.7z");
					ProcessBuilder pb = new ProcessBuilder(executable);
					long unzipStart = System.currentTimeMillis();
					pb.redirectOutput(new File("process.output"));
					pb.redirectError(new File("process.error"));
					try {
						// start unzip.bat
						System.out.println("About to unzip stuff");
						Process unzipProcess = pb.start();
						unzipProcess.waitFor();
						System.out.println("Finished unzipping stuff");
						
						// delete the unzip.bat
						file.delete();
					} catch (InterruptedException e) {
						System.out.println("ERROR: unzip process interrupted before completion");
						e.printStackTrace();
					}
					long unzipEnd = System.currentTimeMillis();
					System.out.println("Unzip process completed in " + (unzipEnd - unzipStart) + " ms");
				} catch (IOException e) {
					
					e.printStackTrace();
					exitWithError("Unable to update Java", e);
				}
			}
			
			/*
			 * All files are updated, so mark them as updated and save the client manifest
			 */
			try {

				System.out.println("Updating client manifest...");
				statusWindow.setMessage("Updating client manifest...");
				inspector.saveClientManifest();
			} catch (IOException e) {

				exitWithError("Unable to save client manifest", e);
			}
			try {
				
				localProperty.putUserProperty("ShowWhatsNew", "true");
			}
			catch (IOException e) {
				
				System.out.println("Unable to set ShowWhatsNew flag!");
			}
		}

		processCertDirectory();

		/*
		 * If we copied to JRE to the temporary location and need to restart, we tell the updater to run 
		 * the newly updated Lightspeed application (after it restarts from the temporary location)
		 */
		if (parameterManager.isRunInTemp()) {
			System.out.println("Restarting updater...");
			statusWindow.setMessage("Restarting updater...");
            parameterManager.setRunInNew(true);
            restartUpdater(JRE_ROOT, parameterManager);
			return;

        /*
         * We have successfully completed the update restart the updated Lightspeed application.
         */
        } else {
            runApplication(parameterManager);
        }
	}

    private boolean needToAddRegistryKeys() {
        final String PRINTER_FORMS_REGISTRY_PATH = "\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Print\\Forms\\Lightspeed 8.5x11\"";
        final String PRINTER_FORMS_REGISTRY_KEY = "FormKeyword";

        try {

            ProcessBuilder pb = new ProcessBuilder("reg", "query", PRINTER_FORMS_REGISTRY_PATH, "/v", PRINTER_FORMS_REGISTRY_KEY);
            Process process = pb.start();

            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                process.destroy();
            }

            return !lines.stream().anyMatch(line -> line.contains(PRINTER_FORMS_REGISTRY_KEY));
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorDialog.showErrorMessage("Unable to determine Program Files directory", ex);
        }

        return true;
    }

    private void addRegistryEntries() {
        try {
            List<String> cmdAndArgs = Arrays.asList("cmd", "/c", "regedit /s " + FORMS_REG_FILE_NAME);
            ProcessBuilder pb = new ProcessBuilder(cmdAndArgs);
            Process p = pb.start();
            p.waitFor();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * If there is a cert folder then we will need to move these files from the cert folder to the same directory as the updater.
     * We will install the Service Connect Certificate to the Windows Certificate key store.
     *
     * If there is no cert folder then assume that we do not need to do anything
     */
    private void processCertDirectory(){

        File defaultDir = new File(".");
        final String defaultDirStr = defaultDir.getAbsolutePath();
        String defaultDirStr2 = defaultDirStr.substring(0, defaultDirStr.indexOf(File.separator + "."));
        final String certDirStr = defaultDirStr2 + File.separator + "cert";
        File certDir = new File(certDirStr);
        if (certDir.exists() && certDir.isDirectory()){

            System.out.println("Found cert folder");
            String fileNames[] = certDir.list();
            System.out.println(String.format("Found %d files in %s", fileNames.length, certDirStr));
            for (String fileName : fileNames){

                System.out.println("fileName=" + fileName);
                String fromFileName = certDirStr + File.separator + fileName;
                String toFileName = defaultDirStr2 + File.separator + fileName;
                System.out.println("fromFileName=" + fromFileName + " toFileName=" + toFileName);
                copyFile(fromFileName, toFileName);
                if (SERVICE_CONNECT_CERT_NAME.equalsIgnoreCase(fileName)){

                    // Lastly install the "Service Connect" certificate into the windows certificate key store
                    try{

                        installCertificateToWindowsCertStore(defaultDirStr2, SERVICE_CONNECT_CERT_NAME, SERVICE_CONNECT_CERT_PASSWORD); 
                        updateRegistryToNotNotifyForOneCert();
                    }catch (Exception e){

                        System.out.println("Error installing certificate into the windows key store: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * utility method for a 1-1 file copy.
     */
    private void copyFile(String fromFileName, String toFileName){

        File fromFile = new File(fromFileName);
        File toFile = new File(toFileName);
        try{

            Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch (Exception e){

            System.out.println("Unable to copy file: " + e.getMessage());
        }
    }

    /**
     * Installs the given certificate into the windows key store using NativeApp.
     * @param certificatePath directory containing the certificate
     * @param certificateName file name of the certificate
     * @param certificatePassword password of the certificate
     * @return The exit code of NativeApp
     * @throws Exception
     */
    private int installCertificateToWindowsCertStore(String certificatePath, String certificateName, String certificatePassword) throws Exception{

        String baseCommand = "tools\\NativeApp.exe InstallCert \"%s\\%s\" %s";
        String command = String.format(baseCommand, certificatePath, certificateName, certificatePassword);
        System.out.println("NativeApp command = " + String.format(baseCommand, certificatePath, certificateName, "****"));
        Process process = Runtime.getRuntime().exec(command);
        return process.waitFor();
    }

    /**
     * Runs NativeApp to update the registry so that Windows does not notify the user about the installed certificate.
     * @return The exit code of NativeApp
     * @throws Exception
     */
    private int updateRegistryToNotNotifyForOneCert() throws Exception{

        String baseCommand = "tools\\NativeApp.exe cert_reg_hack";
        System.out.println("NativeApp command = " + baseCommand);
        Process process = Runtime.getRuntime().exec(baseCommand);
        return process.waitFor();
    }

	/**
	 * Update firewall rules to allow Lightspeed clients to connect to a socket on
	 * the server.
	 * 
	 */
	private void updateFirewall() {
		
		String os = System.getProperty("os.name");
		switch (os) {
			case "Windows XP":
				updateFirewall_Windows_XP();
				sleep(3000);
				break;
			case "Windows 7":
			case "Windows 8":
			case "Windows 8.1":
			case "Windows 10":
				updateFirewall_Windows_7_8();
				sleep(3000);
				break;
			default:
				System.out.println("The install process cannot auto update the " + os + " firewall.  Firewall rules have not been updated.");
				break;
		}
	}
	
	private void sleep(int millis) {
		
		try {
			
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
	}
	
	private void updateFirewall_Windows_XP() {

		String jrePath = null;
		try {
			
			jrePath = new File("./jre/bin/javaw.exe").getCanonicalPath().toLowerCase();
		} catch (IOException e) {
			
			exitWithError("Unable to update firewall rules: " + e.getMessage(), e);
		}
		
		System.out.println("Updating firewall rules for " + jrePath);
		
		List<String> command = new ArrayList<String>();
		command.add("netsh");
		command.add("firewall");
		command.add("delete");
		command.add("allowedprogram");
		command.add("program=" + jrePath);
		try {
			
			runProcessAndGetResult(command);
		} catch (Exception e) {
			
			exitWithError("Unable to remove firewall rules: " + e.getMessage(), e);
		}
		
		command = new ArrayList<String>();
		command.add("netsh");
		command.add("firewall");
		command.add("add");
		command.add("allowedprogram");
		command.add("name=Java(TM) Platform SE binary");
		command.add("program=" + jrePath);
				
		try {
			
			runProcessAndGetResult(command);
		} catch (Exception e) {
			
			exitWithError("Unable to add firewall rules: " + e.getMessage(), e);
		}
		
	}

	private void updateFirewall_Windows_7_8() {

		String jrePath = null;
		try {
			
			jrePath = new File("./jre/bin/javaw.exe").getCanonicalPath().toLowerCase();
		} catch (IOException e) {
			
			exitWithError("Unable to update firewall rules: " + e.getMessage(), e);
		}
		System.out.println("Updating firewall rules for " + jrePath);
		List<String> command = new ArrayList<String>();
				
		command.add("netsh");
		command.add("advfirewall");
		command.add("firewall");
		command.add("delete");
		command.add("rule");
		command.add("name=Java(TM) Platform SE binary");			
		command.add("program=" + jrePath);
		
		try {
			
			runProcessAndGetResult(command);
		} catch (Exception e) {
			
			exitWithError("Unable to remove firewall rules: " + e.getMessage(), e);
		}
		
		command = new ArrayList<String>();
		
		command.add("netsh");
		command.add("advfirewall");
		command.add("firewall");
		command.add("add");
		command.add("rule");
		command.add("name=Java(TM) Platform SE binary");			
		command.add("program=" + jrePath);			
		command.add("dir=in");			
		command.add("protocol=tcp");			
		command.add("action=allow");			
		
		try {
			
			runProcessAndGetResult(command);
		} catch (Exception e) {
			
			exitWithError("Unable to add firewall rules: " + e.getMessage(), e);
		}			
		
		command = new ArrayList<String>();
		command.add("netsh");
		command.add("advfirewall");
		command.add("firewall");
		command.add("add");
		command.add("rule");
		command.add("name=Java(TM) Platform SE binary");				
		command.add("program=" + jrePath);							
		command.add("dir=in");			
		command.add("protocol=udp");			
		command.add("action=allow");

		try {
	
			runProcessAndGetResult(command);
		} catch (Exception e) {
	
			exitWithError("Unable to add firewall rules: " + e.getMessage(), e);
		}

	}
	
	private String runProcessAndGetResult(List<String> command) throws IOException, InterruptedException {

		System.out.println("Running process:");
		for (String s : command) {
			
			System.out.print(s + " ");
		}
		System.out.println();
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);
		pb.directory(new File("."));
		Process process = pb.start();
		process.waitFor();
		sleep(1000);
		StringBuffer result = new StringBuffer();
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

			String line = null;
			while ((line = reader.readLine()) != null) {
				
				result.append(line);
				result.append("\r\n");
			}
		}
		finally {
			
			process.destroy();
		}
		System.out.println("Result:");
		System.out.println(result);
		return result.toString();
	}

	/**
	 * Ensures that only one instance of the updater runs for the same
	 * install path and machine address. Everyone belongs to the 'UpdateGroup'
	 * and is notified of all instances.
	 * @throws InterruptedException 
	 * @throws IOException 
	 * 
	 */
	private void setSingleInstance() throws IOException, InterruptedException {

		String path = new File(".").getAbsolutePath() + "@" + InetAddress.getLocalHost().getHostAddress();
		
		PeerChannel channel = new PeerChannel("UpdateGroup");
		channel.addReceiver(new Receiver<UpdateGroupMessage>() {

			@Override
			public void received(UpdateGroupMessage message, PeerContext meta) {
				
				switch (message.getType()) {
				case GET_UPDATE_PATH:
					try {
						channel.sendMessage(meta.getSender(), new UpdateGroupMessage(UpdateGroupMessageType.POST_UPDATE_PATH, path));
					} catch (IOException e) {
						
						e.printStackTrace();
					}
					break;
				case POST_UPDATE_PATH:
					String otherPath = (String)message.getData();
					if (otherPath.equals(path)) {
						
						System.out.println("Another instance was detected. This instance is exiting.");
						System.exit(0);					
					}
					break;
				default:
					break;
				}				
			}
		});
		
		channel.sendMessage(null, new UpdateGroupMessage(UpdateGroupMessageType.GET_UPDATE_PATH));
		Thread.sleep(1000);
	}

	/**
	 * Load client and server manifests
	 * @param inspector
	 * @param createManifest
	 * @param serverAddress
	 * @return true if files loaded correctly, otherwise false
	 */
	private boolean loadManifests(ManifestInspector inspector, boolean createManifest, String serverAddress, ParameterManager parameterManager) {
		
		try {
			
			System.out.println("Loading server manifest...");
			inspector.loadServerManifest(serverAddress);
		} catch (IOException e) {
			
			System.out.println("Unable to load server manifest.");
			e.printStackTrace();
			return false;
		}
		
		System.out.println("Loading client manifest...");
		// If parameterManager is null, normal operation continues without the updater recovery check.
		if (parameterManager != null && parameterManager.isUpdateUpdaterManifestEntries()) {
		    System.out.println("Updating updater manifest entries");
            inspector.getClientManifest(true);

            Md5Sum sum = new Md5Sum();
            String filesToUpdate[] = {
                    "./updtr.exe",
                    "./updtr.bat",
                    "./updater.jar",
                    "./lib/bcprov-jdk15on-1.58.jar"
            };

            try {
                for (String fileToUpdate : filesToUpdate) {
                    File f = new File(fileToUpdate);
                    String md5 = sum.getSum(fileToUpdate);
                    ManifestEntry entry = new ManifestEntry(f.length(), md5, fileToUpdate);
                    inspector.replaceClientManifestEntry(entry);
                }
            } catch (IOException | NoSuchAlgorithmException e) {
                System.out.println("Unable to refresh manifest with updater information.  Message: " + e.getMessage());
            }
		} else {

            inspector.getClientManifest(createManifest);
        }

		System.out.println("Scanning manifests...");
		inspector.prescanManifestEntries();
		if (inspector.getTotalUpdates() > 0) {

			logContent.add("Update requires downloading " + inspector.getTotalUpdates() + " bytes");
		}
		
		if (inspector.getTotalDeletes() > 0) {

			logContent.add("Update will delete " + inspector.getTotalDeletes() + " local bytes");
		}
		return true;
	}

	/**
	 * Exits the updater and tells the user why using both message and exception
	 * @param message message to display to user
	 * @param throwable exception from the program that was caught
	 */
	private void exitWithError(String message, Throwable throwable) {
		
		setVisible(false);
		System.out.println("ERROR! - " + message);
		if (throwable != null) {
			
			throwable.printStackTrace();
		}
		ErrorDialog.showErrorMessage(message, throwable);
		System.exit(99);
	}
	
	/**
	 * Ask user for lightspeed server url (path and credentials)
	 * @param serverAddress URL of server to prompt user for
	 * @return URL of server user has entered
	 */
	private String askForServerUrl(String serverAddress) {
		
		ServerConnectParameters serverParameters = ServerAddressDialog.askForServerUrl(serverAddress, null);
		switch (serverParameters.type) {
			case CMF:
				return getAddressFromWebService(serverParameters);
			case URL:
				return serverParameters.url;
			default:
				exitWithError("Update aborted by user.", null);
				return null;
		}
	}
	
	/**
	 * Gets the Lightspeed server's address from Service Connect using the information the user gave
	 * @param serverParameters object that contains all necessary information to connect to Service Connect and get the Lightspeed server url
	 */
	private String getAddressFromWebService(ServerConnectParameters serverParameters) {
		
		try {
			
			String cmf = serverParameters.cmf;
			String password = serverParameters.password;
			String certificatePath = new File(".").getCanonicalPath();
			CertificateWebService webService = new CertificateWebService(cmf, password, certificatePath);
			webService.process(); // go and get Service Connect to identify the Lightspeed server url

			// wait a couple of seconds and then re-initialize the certificate management
			Thread.sleep(2000L);
			SSLCertificateConfigurator.configureCertificateManagement();

			return webService.getServerURL();
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Copies the JRE used by the updater to a temporary location, so that it
	 * does not have to be shut down while it is being updated
	 * 
	 * @param jreRoot String location of the installed JRE
	 * @param tempRoot String temporary location where JRE is to be copied
	 * @throws Exception when unable to copy JRE to temporary location
	 */
	private void copyJreToTempLocation(String jreRoot, String tempRoot) throws Exception {
		
		FileCopier copier = new FileCopier();
		File jre = new File(jreRoot);
		File tempJre = new File(tempRoot);
		if (tempJre.exists()) {

		    FileDeleter deleter = new FileDeleter();
			deleter.delete(tempJre);
		}
		tempJre.mkdirs();
		copier.copy(jre, tempJre);
	}
	
	/**
	 * Should be called only just before exiting the updater
	 * 
	 * Submits entire update log to the server.  Sending a POST request
	 * and including all parameters in the request (machine name/ID, start
	 * time, end time, and log content).
	 * 
	 * @param address server address (i.e. http://localhost:8080/Lightspeed)
	 * @param startTick time the updater was started
	 * @param endTick time the updater stopped running
	 * @param logContent information about what the update did
	 */
	private void submitUpdateLog(String address, long startTick, long endTick, String logContent) {
		
		try {
			
			if (address == null) { // if no server address was set, do not attempt to post update log details.
				
				return;
			}
			System.out.println("Uploading log content to server");
			
			String encodedLogContent = URLEncoder.encode(logContent, "UTF-8");
			// Add trailing slash if not added already
			if (!address.endsWith("/")) {
				address += "/";
			}
			URL url = new URL(address + "UpdateLogServlet/addLogEntry");
			System.out.println("Connecting to server endpoint: " + url);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
 
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			String params = "client=" + this.clientMachineID + 
					"&start=" + startTick +
					"&end=" + endTick +
					"&logData=" + encodedLogContent;
			 
			// Send post request
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();			
			
			int responseCode = connection.getResponseCode();
			System.out.println("Response Code: " + responseCode);
 
			BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			System.out.println("Response: " + response);
			connection.disconnect();
		} catch (Exception e) {

			System.out.println("Exception occurred while trying to submit update log: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens up a new instance of Updater after shutting down the current one,
	 * used when Updater updates its own files or the JRE.
	 * 
	 * @param jreRoot String location of the JRE with which to run
	 * @param parameterManager set of parameters that override the default start values
	 */
	private void restartUpdater(String jreRoot, ParameterManager parameterManager) {

		System.out.println("Update log content size: " + logContent.length());
		long end = System.currentTimeMillis();
		System.out.println("End tick: " + end);
		System.out.println("Duration: " + ((end - start) / 1000) + " s");
		if (logContent.length() > 0) { // do not perform this action if the log length is zero
			
			submitUpdateLog(serverAddress, start, end, logContent.getLogContent());
		}
		setVisible(false);
		if (parameterManager.isAskForServer()) { // reset this so the user does not have to re-enter the server address
			
			parameterManager.setAskForServer(false);
		}

		/*
		 *  Start the updater again with the JRE found at jreRoot.
		 */
		List<String> command = new ArrayList<String>();
		command.add(jreRoot + "bin/javaw");
        command.add("-Djava.net.preferIPv4Stack=true");
        command.add("-classpath");
        command.add("updater.jar;lib/bcprov-jdk15on-1.58.jar");
		command.add("dms.utility.updater.Updater");
		command.addAll(parameterManager.getParameters());
		
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			pb.directory(new File("."));
			pb.start();
		} catch (IOException e) {
			exitWithError("Unable to restart updater: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Runs Lightspeed after all updates are complete
	 */
	private void runApplication(ParameterManager parameterManager) {

        try {
            FilePermissionGranter.enableFullControlToUsersGroupForPath(new File(".").toPath());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("Unable to set file permissions during update: " + e.getMessage());
        }

		System.out.println("Loading Lightspeed...");
		statusWindow.setMessage("Loading Lightspeed...");
		logContent.add("Starting Lightspeed application");

		setVisible(false); // hide update window
		long end = System.currentTimeMillis();
		System.out.println("End tick: " + end);
		System.out.println("Duration: " + ((end - start) / 1000) + " s");
		System.out.println("Update log content size: " + logContent.length());
		if (logContent.length() > 0) { // do not perform this action if the log length is zero
					
			submitUpdateLog(serverAddress, start, end, logContent.getLogContent());
		}

		if (parameterManager.isAskForServer()) { // reset this so the user does not have to re-enter the server address
			
			parameterManager.setAskForServer(false);
		}
					
		List<String> command = new ArrayList<String>();
		command.add("Lightspeed.bat");
		command.add("skipupdate");
		command.addAll(parameterManager.getParameters());
		
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			pb.directory(new File("."));
			Process process = pb.start();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			exitWithError("Unable to restart application", e);
		}
	}

	@Override
	public boolean isUpdateNeeded(ParameterManager parameterManager) throws Exception {
		
		SSLCertificateConfigurator.configureCertificateManagement();
		
		String address = parameterManager.getServerAddress();
		if (parameterManager.isAskForServer()) {
			
			address = askForServerUrl(null);
		}
		LocalProperty localProperty = LocalProperty.getInstance();
		String storedUrl = localProperty.getServerUrl();
		address = getCorrectServerUrl(address, storedUrl);
		
		// If the url is not working then we need to prompt the user for another valid url, keep doing this until the user quits, or gets it right.
		while (!checkUrl(address)) {

			address = askForServerUrl(address);
		}

		/*
		 * if server address validated save it locally for future convenience of the user
		 */
		if (!address.equals(storedUrl)) {
			
			localProperty.setServerUrl(address);
			parameterManager.setServerAddress(address);
		}
		
		ManifestInspector inspector = new ManifestInspector(parameterManager.isRunInTemp());
		inspector.getClientManifest(false);
		
		if (!loadManifests(inspector, true, address, parameterManager)) {

			exitWithError("Unable to load manifest files.", null);
		}

		return inspector.getTotals() > 0;
	}

	private void updateUpdaterFiles(String serverAddress) throws IOException {

		FileDownloader downloader = new FileDownloader(
				serverAddress + "/software/update",
				".");
		downloader.downloadFile("updtr.exe");
		downloader.downloadFile("updtr.bat");
		downloader.downloadFile("updater.jar");
	}

	/**
	 * Verify the address points to a valid URL by trying to open a connection.
	 * @param address URL to test connection
	 *
	 * @return true if connection can be established, otherwise false
	 */
	private boolean checkUrl(String address) {
				
		URL url;
		try {
			
			url = new URL(address);
		} catch (MalformedURLException e) {
			
			System.out.println("URL Check Failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		try {
			
			URLConnection connection = url.openConnection(); 
			connection.connect();
		} catch (IOException e) {
			
			System.out.println("URL Check Failed: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private String getCorrectServerUrl(String serverUrl, String storedUrl) {

		String address = null;
		UrlBuilder ub = new UrlBuilder();
		if (serverUrl != null){
			try {
				address = ub.makeValid(serverUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (storedUrl != null) {
					try {
						address = ub.makeValid(storedUrl);
					} catch (MalformedURLException e2) {
						e2.printStackTrace();
						address = null;
					}
				}
			}
		} else if (storedUrl != null){
			try {
				address = ub.makeValid(storedUrl);
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				address = null;
			}
		}
		if (address == null) {
			// a refused certificate gives null too, and the caller asks again; Cancel exits in askForServerUrl
			address = askForServerUrl(null);
		}
		return address;
	}


	/**
	 * Start Updater
	 * @param args parameters passed to the updater
	 */
	public static void main(String args[]) throws FileNotFoundException {

		IOHandler.initialize("Updater");

		ParameterManager parameterManager = new ParameterManager(args);		

		System.out.print("Parameters: ");
		for (String arg : args) {

			System.out.print(arg);
			System.out.print(" ");
		}
		System.out.println();

		Updater updater = new Updater();
		updater.setVisible(true);

		// wait while the pause file exists
		File f = new File("c:/temp/pause");
		while (f.exists()) {

			try {

				Thread.sleep(5000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}

		updater.doUpdate(parameterManager);
		updater.setVisible(false);
		System.exit(0);
	}

	private synchronized void setVisible(boolean visibility) {
		
		if (statusWindow == null) {
			
			statusWindow = new InstallStatusWindow();
		}
		statusWindow.setVisible(visibility);
	}

    private String getLatestTempJreRoot() {
	    List<File> fileList = getTempJreRoots();
	    if (fileList != null && fileList.size() > 0) {
            File tempJre = fileList.get(fileList.size() - 1);
            if (tempJre != null) {
                String highestJreName = tempJre.getName();
                int currentJreIndex = 0;
                if (highestJreName.contains("_")) {
                    currentJreIndex = Integer.parseInt(highestJreName.split("_")[1]);
                }
                return getRootFolderPath(TEMP_JRE + "_" + (currentJreIndex + 1));
            }
        }

	    return getRootFolderPath(TEMP_JRE);
    }

    private List<File> getTempJreRoots() {
	    // lists the temporary JRE folders in the current directory, sorted by name
        File currentDirectory = new File(".");
        File[] files = currentDirectory.listFiles();
        if (files != null) {

            List<File> fileList = Arrays.stream(files)
                    .filter(x -> x != null && x.isDirectory() && x.getName().contains(TEMP_JRE))
                    .sorted()
                    .collect(Collectors.toList());
            return fileList == null ? new ArrayList<>() : fileList;
        }
        return new ArrayList<>();
    }

    private String getRootFolderPath(String folderName) {
        return "./" + folderName + "/";
    }
}
