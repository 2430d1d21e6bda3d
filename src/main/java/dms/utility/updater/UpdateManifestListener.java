/*
 * Brings local files in line with a server manifest: entries that are new or changed are
 * downloaded, removed entries are deleted, and excluded entries are fetched only on a manual
 * request. Each download first asks peers on the "UpdateGroup" peer channel for a client that
 * already holds the update. It then falls back to the server, either the server downloader
 * directly or the Amazon downloader with the server as backup. The receiver callback and the
 * download path share the subnetDownloader, downloading and wait flags. giveUp stops further peer
 * searches once one has failed.
 */
package dms.utility.updater;

import dms.client.framework.ui.InstallStatusWindow;
import dms.client.tools.ServerInfo;
import dms.client.tools.UpdateGroupMessage;
import dms.client.tools.UpdateGroupMessageType;
import dms.shared.tools.file.AmazonFileDownloader;
import dms.shared.tools.file.FileDeleter;
import dms.shared.tools.file.FileDownloader;
import dms.shared.tools.file.MultipleURLsDownloader;
import dms.shared.tools.network.p2p.PeerChannel;
import dms.shared.tools.network.p2p.PeerContext;
import dms.shared.tools.network.p2p.Receiver;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class UpdateManifestListener implements ManifestListener {

	/**
	 * Ten queries 500 ms apart give about five seconds of peer search, plus 5000 ms for each wait
	 * that a DOWNLOADING reply triggers.
	 */
	private static final int LOCAL_TRY_COUNT = 10;
	private static final int LOCAL_TRY_DELAY = 500;
	private static final long LOCAL_WAIT = 5000;
	private static final int CLIENT_TRY_DEPTH = 3;
	
	private String serverAddress;
	
	private FileDownloader serverDownloader;
	/**
	 * Set by the peer receiver callback and read by the download path, which also clears it when a
	 * peer download fails.
	 */
	private volatile FileDownloader subnetDownloader;
	private AmazonFileDownloader amazonDownloader;
	
	private FileDeleter deleter;
	
	private InstallStatusWindow statusWindow;
	
	private ManifestDownloaderProgressCallback progressCallback;
	
	private volatile boolean downloading = false;
	/**
	 * Raised by a DOWNLOADING reply and consumed by findClientUpdateServer, which lowers it before
	 * the search and after each wait.
	 */
	private volatile boolean wait = false;
	
	private Long serverID;
	private boolean updateFromJBoss = false;
	
	private PeerChannel channel;
	
	private boolean giveUp = false;
	private UpdateLogBuilder logContent;
	
	public UpdateManifestListener(String serverAddress, ManifestDownloaderProgressCallback progressCallback) {
		this(serverAddress, null, null, progressCallback);
	}
	
	public UpdateManifestListener(String serverAddress, InstallStatusWindow statusWindow, UpdateLogBuilder logContent) {
		this(serverAddress, statusWindow, logContent, null);
	}
	
	public UpdateManifestListener(String serverAddress, InstallStatusWindow statusWindow, UpdateLogBuilder logContent, ManifestDownloaderProgressCallback progressCallback) {
		this.serverAddress = serverAddress;
		this.statusWindow = statusWindow;
		this.logContent = logContent;
		
		// If getServerID throws, serverID becomes 0 and updateFromJBoss keeps false. With a server
		// ID of 0 no peer channel is created and doDownload skips the peer search.
		ServerInfo info = new ServerInfo();
		
		try {
			this.serverID = info.getServerID(serverAddress);
			updateFromJBoss = info.updateFromJBoss();
		} catch (Exception e) {
			System.out.println("Error getting server ID");
			e.printStackTrace();
			this.serverID = 0L;
		}
		
		this.log("Using Server ID: " + this.serverID);
		
		this.progressCallback = progressCallback;
		
		serverDownloader = new FileDownloader(serverAddress + "/software/update", ".", progressCallback);
		amazonDownloader = new AmazonFileDownloader(".", progressCallback);
		
		if (this.serverID != 0) {
			// only set up the peer channel when a server ID was found
			this.setupPeerChannel();
		}
		
		deleter = new FileDeleter();
	}
	
	private void setupPeerChannel() {
		try {
			this.channel = new PeerChannel("UpdateGroup");
			this.channel.addReceiver(new Receiver<UpdateGroupMessage>() {
				public void received(UpdateGroupMessage message, PeerContext meta) {
					// This node answers a FIND_CLIENT_UPDATE query only while it is downloading
					// from the server for the same server ID, and it replies only to the sender.
					switch (message.getType()) {
						case FIND_CLIENT_UPDATE:
							log("PeerChannel - FIND_CLIENT_UPDATE - for serverID: " + serverID);
							try {
								if (downloading && message.getData().equals(serverID)) {
									UpdateManifestListener.this.channel.sendMessage(meta.getSender(), new UpdateGroupMessage(UpdateGroupMessageType.DOWNLOADING, serverID));
									log("PeerChannel - FIND_CLIENT_UPDATE - this node is the downloader");
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						case CLIENT_UPDATE_AVAILABLE:
							log("PeerChannel - CLIENT_UPDATE_AVAILABLE - setting subnetDownloader if not set");
							// The first announced address wins, and later CLIENT_UPDATE_AVAILABLE
							// messages are ignored. The message data is cast to the String address
							// of the peer.
							if (subnetDownloader == null) {
								subnetDownloader = new MultipleURLsDownloader((String)message.getData(), ".", progressCallback);
								log("PeerChannel - CLIENT_UPDATE_AVAILABLE - subnetDownloader address set to: " + message.getData());
							}
							break;
						case DOWNLOADING:
							log("PeerChannel - DOWNLOADING - will establish wait if download server matches");
							if (message.getData().equals(serverID)) {
								wait = true;
								log("PeerChannel - DOWNLOADING - waiting for download to complete");
							}
						default:
							break;
					}
				}
			});
		} catch (Exception e) {
			// without a peer channel, never search for a local update
			this.giveUp = true;
			e.printStackTrace();
		}
	}

	public void newFromServer(ManifestEntry serverEntry) {
		this.download(serverEntry, false);
	}

	public void updateFromServer(ManifestEntry serverEntry) {
		this.download(serverEntry, false);
	}
	
	public void manualDownloadFromServer(String fileName) throws IOException {
		// get manifest
		String manifestUrl = serverAddress + "/software/update/" + "manifest.txt";
		Manifest serverManifest = new Manifest(new URL(manifestUrl));
		
		// find matching entry for fileName
		ManifestEntry toDownload = null;
		for (ManifestEntry manifestEntry : serverManifest.getManifestEntries()) {
			// Matching is by substring, so the first entry whose name contains fileName is chosen.
			// If none matches, nothing is downloaded.
			if (manifestEntry.getFileName().contains(fileName)) {
				toDownload = manifestEntry;
				break;
			}
		}
		
		// download it
		if (toDownload != null) {
			this.download(toDownload, true);
		}
	}
	
	private void download(ManifestEntry serverEntry, boolean allowExcludedDownload) {
		try {
			// Excluded entries are skipped for manifest-driven updates but still fetched by
			// manualDownloadFromServer, which passes true.
			if ((allowExcludedDownload == false) && serverEntry.isExcludeFromUpdate()) {
				// if allowExcludedDownload is false, do not try to download
				// and do not increment progress bar
				return;
			}
			this.doDownload(serverEntry, serverEntry.getMd5(), CLIENT_TRY_DEPTH);
			// The progress bar advances by the entry size only after a successful download. A
			// failure instead marks the entry with setError.
			if (statusWindow != null) {
				statusWindow.incrementProgressValue(serverEntry.getSize());
			}
		} catch (IOException e) {
			e.printStackTrace();
			serverEntry.setError(true);
		}
	}
	
	public void deleteFromClient(ManifestEntry clientEntry) {
		try {
			String message = "Deleting " + clientEntry.getFileName() + "...";
			System.out.println(message);
			File file = new File(clientEntry.getFileName());
			if (file.exists()) {
				deleter.delete(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doDownload(ManifestEntry serverEntry, String md5, int ttl) throws IOException {
		// The peer search runs at most until it fails once, because findClientUpdateServer sets
		// giveUp when no peer answers. A found peer is kept for all later entries.
		if (this.subnetDownloader == null && serverID != 0 && !giveUp) {
			// only try to find local update server if we don't already have one and a serverID was found
			this.findClientUpdateServer();
		}
		
		if (this.subnetDownloader != null) {
			try {
				splashMessage("Updating from another client...");
				log("Downloading " + serverEntry.getFileName() + " from peer...");
				this.subnetDownloader.downloadFileWithMD5(serverEntry.getFileName(), md5);
			} catch (IOException e) {
				log("Error getting file from other client: " + subnetDownloader.getRootUrl());
				e.printStackTrace();
				// Clearing the peer downloader and setting giveUp send this entry and every later
				// entry straight to the server.
				this.subnetDownloader = null;
				
				// stop searching for other peers once falling back to the server
				giveUp = true;
				
				log("Downloading " + serverEntry.getFileName() + " from server instead...");
				splashMessage("Updating from remote server...");
				downloadFromServer(serverEntry);
			}
		} else {
			// no peer to download from, so download off the update server directly.
			this.downloading = true;		// set downloading flag
			splashMessage("Updating from remote server...");
			downloadFromServer(serverEntry);
		}
	}
	
	private void findClientUpdateServer() throws IOException {
		splashMessage("Checking for local update...");
		
		System.out.println("\tChecking for local update...");
		try {
			wait = false;
			for (int i = 0; i < LOCAL_TRY_COUNT; ++i) {
				// A null recipient is passed for each query, while replies arrive through the
				// receiver set up in setupPeerChannel.
				this.channel.sendMessage(null, new UpdateGroupMessage(UpdateGroupMessageType.FIND_CLIENT_UPDATE, serverID));
				Thread.sleep(LOCAL_TRY_DELAY);
				if (subnetDownloader != null) {
					System.out.println("\tClient Updater Found at: " + subnetDownloader.getRootUrl());
					break;
				}
				if (wait) {
					splashMessage("Waiting for another client to finish downloading...");
					System.out.println("\tWaiting for another client to finish downloading...");
					Thread.sleep(LOCAL_WAIT);
					wait = false;
					// After the wait, i is reset so the tries start over. A peer that keeps
					// replying DOWNLOADING can therefore extend the search again and again.
					i = 0;
				}
			}
			if (subnetDownloader == null) {
				System.out.println("\tCouldn't find a local update.  Using server instead.");
				giveUp = true;
			}
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void downloadFromServer(ManifestEntry serverEntry) throws IOException {
		// updateFromJBoss comes from ServerInfo in the constructor and picks the download source
		// for every entry.
		if (this.updateFromJBoss) {
			doJBossServerDownload(serverEntry);
		} else {
			doAmazonDownload(serverEntry);
		}
	}
	
	private void doJBossServerDownload(ManifestEntry serverEntry) throws IOException {
		log("Downloading " + serverEntry.getFileName() + " from EVO server...");
		this.serverDownloader.downloadFileWithMD5(serverEntry.getFileName(), serverEntry.getMd5());
	}
	
	private void doAmazonDownload(ManifestEntry serverEntry) throws IOException {
		try {
			log("Downloading " + serverEntry.getFileName() + " from Amazon...");
			this.amazonDownloader.downloadFileWithMD5(serverEntry.getFileName(), serverEntry.getMd5());
		} catch (IOException ioe) {
			log("***ERROR*** Unable to get " + serverEntry.getFileName() + " from Amazon, requesting file from EVO server");
			this.doJBossServerDownload(serverEntry);
		}
	}
	
	private void log(String message) {
		// Messages are dropped when no log builder was given, as with the constructor that takes
		// only a progress callback.
		if (this.logContent != null) {
			this.logContent.add(message);
		}
	}
	
	private void splashMessage(String message) {
		if (statusWindow != null) {
			statusWindow.setMessage(message);
		}
	}
}
