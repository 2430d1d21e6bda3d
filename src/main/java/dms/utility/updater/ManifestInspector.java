/*
 * Works out what an update must download and delete by comparing a server manifest, read from a
 * URL built from the server address, with a client manifest for the working directory. Callers
 * load both through loadServerManifest and getClientManifest. They may then call
 * prescanManifestEntries to total byte sizes and detect a JRE update, and compareManifests to
 * drive a ManifestListener for each new, changed or removed file. The jre.7z archive and excluded
 * entries are never passed on as ordinary updates. The client manifest changes in memory as
 * listener calls succeed and is written back by saveClientManifest.
 */
package dms.utility.updater;

import dms.shared.tools.file.Md5Sum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ManifestInspector {

    private Manifest serverManifest;
    private Manifest clientManifest;

    /**
     * Set only by prescanManifestEntries, when the java.version entry differs.
     */
    private boolean jreUpdate;
    /**
     * Byte totals summed from entry sizes during the prescan; getTotals returns their sum.
     */
    private long totalUpdates = 0L;
    private long totalDeletes = 0L;
    private ManifestEntry jreManifestEntry;
    
    private ManifestLogger log = new ManifestLogger();

    /**
     * When true, entries whose names contain "tempjre" are kept from deletion.
     */
    private boolean isRunningInJRETemp = false;

    ManifestInspector(boolean isRunningInJRETemp) {
        this.isRunningInJRETemp = isRunningInJRETemp;
    }

    /**
     * Scans the manifest entries ahead of time to total the sizes of updates and deletes,
     * and to find out whether the JRE needs to be updated.
     */
    public void prescanManifestEntries() {

        // This first pass only records the jre.7z entry, so the java.version check below can add
        // its size wherever it sorts.
        for (ManifestEntry serverEntry : this.serverManifest.getManifestEntries()) {
            if (serverEntry.getFileName().equals("./jre.7z")) {
                log.record("Setting JRE manifest entry to: " + serverEntry.getFileName());
                System.out.println("Setting JRE manifest entry to: " + serverEntry.getFileName());
                this.jreManifestEntry = serverEntry;
            }
        }

        Map<String, ManifestEntry> clientLookup = convertManifestToLookup(this.clientManifest);

        for (ManifestEntry serverEntry : this.serverManifest.getManifestEntries()) {
            // jre.7z is handled through jreManifestEntry and excluded entries are never updated,
            // so neither counts toward the totals.
            if (serverEntry.getFileName().equals("./jre.7z") || serverEntry.isExcludeFromUpdate()) {
            	continue;
            }
            
            ManifestEntry clientEntry = clientLookup.get(serverEntry.getFileName());

            // A file missing on the client or with a different MD5 counts as an update; this
            // comparison is case-sensitive, while compareManifests ignores case.
            if (clientEntry == null || (!serverEntry.getMd5().equals(clientEntry.getMd5()))) {

                this.totalUpdates += serverEntry.getSize();
                
                log.record("Prescan - adding file to update list: " + serverEntry.getFileName());
                System.out.println("Prescan - adding file to update list: " + serverEntry.getFileName());

                // A changed java.version means the JRE itself must be replaced, so the size of the
                // JRE archive is added on top.
                if (serverEntry.getFileName().contains("java.version")) {

                    // Without a client manifest entry, compare against the java.version file on disk
                    if (clientEntry == null) {
                        try {
                            String javaVersionMD5 = new Md5Sum().getSum("./java.version");

                            System.out.println("java.version md5 from client-side: " + javaVersionMD5
                                    + "; java.version md5 from server-side: " + serverEntry.getMd5());

                            // If the MD5s don't match, or something blew up, update it.
                            this.jreUpdate = !serverEntry.getMd5().equals(javaVersionMD5);

                        } catch (Exception e) {
                            System.out.println("Failed to check the MD5 sum for java.version: " + e.getMessage()
                                    + ". Defaulting to update the JRE (just to be safe).");
                            this.jreUpdate = true;
                        }
                    } else {
                        // A client entry exists here, and reaching this point already means its
                        // MD5 differs from the server's.
                        this.jreUpdate = true;
                    }

                    if (this.jreManifestEntry != null) {
                        this.totalUpdates += this.jreManifestEntry.getSize();
                    }
                }
            }
        }

        Map<String, ManifestEntry> serverLookup = convertManifestToLookup(this.serverManifest);

        // Client files absent from the server manifest count as deletions unless
        // isSafeToDeleteEntry protects them.
        for (ManifestEntry clientEntry : this.clientManifest.getManifestEntries()) {
            ManifestEntry serverEntry = serverLookup.get(clientEntry.getFileName());

            if ((serverEntry == null) && (isSafeToDeleteEntry(clientEntry))) {
                this.totalDeletes += clientEntry.getSize();
                
                log.record("Prescan - adding file to delete list: " + clientEntry.getFileName());
                System.out.println("Prescan - adding file to delete list: " + clientEntry.getFileName());
            }
        }
        
        // The logger's writer is flushed and closed here, which ends this inspector's log.
        log.finalize();
    }

    public boolean isJreUpdateNeeded() {
        return this.jreUpdate;
    }

    public long getTotals() {
        return this.totalUpdates + this.totalDeletes;
    }

    public long getTotalUpdates() {
        return this.totalUpdates;
    }

    public long getTotalDeletes() {
        return this.totalDeletes;
    }

    /**
     * Returns false if the listener set the error flag on any entry it handled. For each server
     * entry missing on the client, newFromServer runs, and a matching client entry is added only
     * if no error was flagged. For an MD5 mismatch, updateFromServer runs and the client entry
     * takes the server's size and MD5. Client entries with no server counterpart go to
     * deleteFromClient.
     */
    public boolean compareManifests(ManifestListener manifestListener) {
        boolean noProblems = true;
        Map<String, ManifestEntry> clientLookup = convertManifestToLookup(this.clientManifest);
        for (ManifestEntry serverEntry : this.serverManifest.getManifestEntries()) {
            System.out.println("About to process server manifest entry: " + serverEntry.getFileName());

            if (serverEntry.getFileName().equals("./jre.7z") || serverEntry.isExcludeFromUpdate()) {
            	continue;
            }
            
            ManifestEntry clientEntry = clientLookup.get(serverEntry.getFileName());

            if (clientEntry == null) {
                manifestListener.newFromServer(serverEntry);
                // The listener reports failure through the entry's error flag, so it has to set
                // that flag before returning.
                if (!serverEntry.isError()) {
                    clientEntry = new ManifestEntry(serverEntry.getSize(), serverEntry.getMd5(), serverEntry.getFileName());
                    this.clientManifest.addEntry(clientEntry);
                    System.out.println("Adding client entry: " + clientEntry.getFileName());
                } else {
                    noProblems = false;
                }
            } else if (!serverEntry.getMd5().equalsIgnoreCase(clientEntry.getMd5())) {
                manifestListener.updateFromServer(serverEntry);
                if (!serverEntry.isError()) {
                    clientEntry.update(serverEntry.getSize(), serverEntry.getMd5());
                    clientLookup.remove(clientEntry.getFileName());
                    System.out.println("Updating client entry: " + clientEntry.getFileName());
                } else {
                    noProblems = false;
                }
            }
        }

        // Deleted entries are collected first and removed after the loop, because removing from
        // the list while iterating it would throw ConcurrentModificationException. Entries are
        // removed even when their error flag is set.
        List<ManifestEntry> deleted = new ArrayList<>();
        Map<String, ManifestEntry> serverLookup = convertManifestToLookup(this.serverManifest);
        for (ManifestEntry clientEntry : this.clientManifest.getManifestEntries()) {
            ManifestEntry serverEntry = serverLookup.get(clientEntry.getFileName());

            if ((serverEntry == null) && (isSafeToDeleteEntry(clientEntry))) {
                manifestListener.deleteFromClient(clientEntry);
                deleted.add(clientEntry);
                if (clientEntry.isError()) {
                    noProblems = false;
                }
            }
        }

        for (ManifestEntry clientEntry : deleted) {
            this.clientManifest.getManifestEntries().remove(clientEntry);
        }
        return noProblems;
    }

    /**
     * While the updater runs from a temporary JRE, that JRE's files have to stay in place;
     * otherwise any entry may be deleted.
     */
    private boolean isSafeToDeleteEntry(ManifestEntry clientEntry) {
        if ((this.isRunningInJRETemp) && (clientEntry.getFileName().contains("tempjre"))) {
            System.out.println("Skipping delete - not ready to remove this yet: " + clientEntry.getFileName());
            return false;
        }
        return true;
    }

    /**
     * When two entries share a file name, the later one replaces the earlier one in the map.
     */
    private Map<String, ManifestEntry> convertManifestToLookup(Manifest manifest) {
        Map<String, ManifestEntry> lookup = new HashMap<>();
        for (ManifestEntry entry : manifest.getManifestEntries()) {
            lookup.put(entry.getFileName(), entry);
        }
        return lookup;
    }

    /**
     * Fetches "<serverUrl>/software/update/manifest.txt" and drops entries whose names could reach
     * outside the install directory. It throws IOException if no entries are left.
     */
    public void loadServerManifest(String serverUrl) throws IOException {
        String manifestUrl = serverUrl + "/software/update/manifest.txt";
        this.serverManifest = new Manifest(new URL(manifestUrl));

        Iterator<ManifestEntry> iterator = this.serverManifest.getManifestEntries().iterator();
        while (iterator.hasNext()) {
            ManifestEntry entry = iterator.next();
            if (!isWithinInstallDirectory(entry.getFileName())) {
                System.out.println("Ignoring server manifest entry outside the install directory: " + entry.getFileName());
                iterator.remove();
            }
        }

        // Do basic error checking on the manifest.txt file.
        // If it IS empty, throw an error.
        if (this.serverManifest.isEmpty()) {
            throw new IOException("Empty Server Manifest file at " + manifestUrl);
        }
    }

    /**
     * Rejects names that are empty, absolute or rooted, and names that normalize to a leading ".."
     * or to nothing. "./lib/a.jar" passes, while "../x", "./a/../../x" and "." fail.
     * Path.startsWith compares whole elements, so "..a/x" is allowed.
     */
    private boolean isWithinInstallDirectory(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            Path path = Paths.get(fileName);
            if (path.isAbsolute() || path.getRoot() != null) {
                return false;
            }
            Path normalized = path.normalize();
            return !normalized.startsWith("..") && !normalized.toString().isEmpty();
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Works on manifest.txt in the working directory. With skipCreate, the existing file is read,
     * after creating it empty if it is absent. Otherwise the file is deleted and rebuilt by
     * scanning the directory that contains it, then saved. An IOException is printed and leaves
     * clientManifest unchanged.
     */
    public void getClientManifest(boolean skipCreate) {
        try {
            File manifest = new File("manifest.txt");
            if (skipCreate) {
                if (!manifest.exists()) {
                    manifest.createNewFile();
                }
                this.clientManifest = new Manifest(manifest);
            } else {
                if (manifest.exists()) {
                    manifest.delete();
                }
                manifest = new File("manifest.txt");
                manifest.createNewFile();
                // Cuts the file name off the absolute path, leaving the parent directory as the
                // scan root.
                String manifestDir = manifest.getAbsolutePath().substring(0, manifest.getAbsolutePath().lastIndexOf(File.separator));
                this.clientManifest = new Manifest(manifest, new File(manifestDir));
                this.clientManifest.saveManifest();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void saveClientManifest() throws IOException {
    	this.clientManifest.saveManifest();
    }

    /**
     * Makes one entry's new data replace every client entry with that name.
     */
    public void replaceClientManifestEntry(ManifestEntry entry) {
        this.clientManifest.replaceEntry(entry);
    }

    public ManifestEntry getJreManifestEntry() {
        return this.jreManifestEntry;
    }
    
    /**
     * Logger class to assist failures / debugging
     */
    class ManifestLogger {
    	
    	/**
    	 * An absolute path, so it does not depend on the working directory.
    	 */
    	private final String LOG_FILE = "/temp/manifestscan.log";
    	private final File logFile = new File(LOG_FILE);
    	private boolean canWrite = true;
    	private FileWriter writer;
    	
    	/**
    	 * A newly created log file is opened for appending, but an existing one is truncated,
    	 * because only the first branch opens the FileWriter in append mode. If setup fails,
    	 * canWrite becomes false and record does nothing.
    	 */
    	public ManifestLogger() {
    		
    		if (!this.logFile.exists()) {
            	try {
            		if (this.logFile.getParentFile() != null) {
            			this.logFile.getParentFile().mkdirs();
            		}
            		this.logFile.createNewFile();
            		this.canWrite = this.logFile.canWrite();
        			writer = new FileWriter(this.logFile, true);
            	} catch (IOException e) {
            		this.canWrite = false;
            	}
            } else {
        		try {
        			this.canWrite = this.logFile.canWrite();
        			writer = new FileWriter(this.logFile);
        		} catch (IOException e) {
        			this.canWrite = false;
        		}
        	}
    		
    		File f = new File("/tmp/canwrite" + this.canWrite);
    		try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
    		// Each log session begins with a start-time line.
    		this.record("Started logging: " + dateFormatter.format(new Date(System.currentTimeMillis())));
    	}
    	
    	/**
    	 * Given a list of items, output them using the FileWriter. 
    	 * @param data: list of strings to output without adding extra lines between them.
    	 */
    	public void record(String... data) {
    		// Each string is written with no separator, and one line separator ends the call. A
    		// failed write is printed and the remaining strings are still tried.
    		if (this.canWrite) {
    			for (String s : data) {
            		try {
    					writer.write(s);
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
            	}
            	try {
    				writer.write(System.lineSeparator());
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	@Override
        public void finalize() {
    		if (this.canWrite) {
    			try {
            		writer.flush();
        			writer.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
    	}
    }
}
