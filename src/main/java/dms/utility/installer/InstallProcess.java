package dms.utility.installer;

import dms.shared.tools.file.FileCopier;
import dms.shared.tools.file.FileCopyListener;
import dms.shared.tools.file.FileDeleter;
import dms.utility.FilePermissionGranter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;

/**
 * A process that copies all the files in all subdirectories of the current
 * relative path to the install location.
 */
class InstallProcess extends SwingWorker {
    /**
     * Sizes are in bytes. currentSize is reset before copying and then changed only in process().
     */
    private long totalSize;
    private long currentSize;
    private String installPath;
    private String shortcutName;
    private boolean allUsers;
    private String serverAddress = null;
    protected InstallPanel installPanel;
    /**
     * These placeholders are written unexpanded into the batch file and are resolved by cmd when
     * it runs.
     */
    private static final String ALLUSERSPROFILE = "%ALLUSERSPROFILE%";
    private static final String USERPROFILE = "%USERPROFILE%";
    /**
     * Counts retries for one call of setupInstallLocation, which resets it.
     */
    private int createDirectoryAttempts = 0;

    /**
     * Sets the panel that should be updated by this process and assigns this
     * process to the given progress panel.
     *
     * @param installPanel the panel to use when the process needs to send
     *                     updates to the user
     */
    void setProcessPanel(InstallPanel installPanel) {
        this.installPanel = installPanel;
    }

    /**
     * Sets the absolute path where the files for the installer should be
     * copied to.
     */
    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * Sets the title of the shortcut that is created on the user's desktop when
     * the install is complete.
     *
     * @param shortcutName the shortcut name, any resolution must be done to the
     *                     name before calling this method
     */
    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }

    @Override
    protected Object doInBackground() throws Exception {
        publish("Cleaning up install folder...");
        // The install folder is deleted and recreated first. The log then lives in its parent
        // during the copy and moves into the install folder only after the copy.
        File installLocation = setupInstallLocation();
        // The source is the working directory, and everything below it is copied.
        File tempLocation = new File(".");

        // Get log file
        publish("Moving log file to root folder...");
        File file = new File(installPath);
        file = file.getParentFile();
        IOHandler.moveOutputTo(file.getAbsolutePath());

        // The total is measured before copying so that percentages have a fixed denominator.
        totalSize = getSizeInDir(tempLocation);
        currentSize = 0;
        FileCopier fc = new FileCopier(new FileCopyListener() {
            @Override
            public void update(File source, File destination) {
                System.out.println("Copying " + destination.getAbsolutePath());
            }

            @Override
            public void updateSize(long size) {
                // Sizes are published as Long and messages as String. process() tells them apart
                // by type.
                publish(size);
            }
        });
        publish("Copying files...");
        fc.copy(tempLocation, installLocation);

        // Get log file
        publish("Moving log file to install folder...");
        IOHandler.moveOutputTo(installPath);

        publish("Creating shortcut...");
        // Runs only after the copy because the shortcut batch file is written into the copied
        // tools folder.
        createShortcut(installLocation);
        publish("Loading updater...");
        runUpdater(installLocation);
        
        return null;
    }

    /**
     * Gets the number of bytes in the given directory path.
     *
     * @param path the path to add up all the files under the path
     * @return the number of bytes in the directory path, including all file
     * sizes in all subdirectories in the given path
     */
    private long getSizeInDir(File path) {
        long result = 0;
        File[] entries = path.listFiles();
        // listFiles() returns null for a non-directory or an unreadable one, which then counts as
        // 0 bytes.
        if(entries != null) {
            for(File entry : entries) {
                if(entry.isDirectory()) {
                    result += getSizeInDir(entry);
                } else {
                    result += entry.length();
                }
            }
        }
        return result;
    }

    /**
     * Creates the shortcut used for Lightspeed on the user's desktop.
     *
     * @param location the root install location
     */
    private void createShortcut(File location) {
        try {
            File file = new File(location + "/tools", "CreateShortcut.bat");
            String userEnv;
            if(allUsers) {
                userEnv = ALLUSERSPROFILE;
            } else {
                userEnv = USERPROFILE;
            }
            try (OutputStream output = new FileOutputStream(file)) {
                // "cd /d" switches drive and folder to the batch file's own folder, so
                // Shortcut.exe resolves there.
                output.write("cd /d %~dp0\r\n".getBytes());
                // Lines end in CRLF for cmd. The text is encoded with the platform default
                // charset.
                output.write(
                    ("start /B Shortcut.exe " +
                    "/F:\"" + userEnv + "\\Desktop\\" + shortcutName + ".lnk\" " +
                    "/A:C " +
                    "/T:\"" + installPath + "\\Lightspeed.bat\" " +
                    "/W:\"" + installPath + "\" " +
                    "/I:\"" + installPath + "\\ls.ico\" " +
                    "/R:7 " +
                    "/D:\"Lightspeed Dealer Management System\"\r\n")
                    .getBytes());
                output.flush();
            }

            ProcessBuilder pb = new ProcessBuilder(location + "/tools/CreateShortcut.bat");
            pb.directory(location);
            Process proc = pb.start();
            // Waits so the shortcut exists before the icon cache is refreshed.
            proc.waitFor();
            proc.destroy();
            
            //Cause file system to update icons
            try {
            	 pb = new ProcessBuilder("ie4uinit.exe", "-ClearIconCache");
                 pb.directory(location);
                 proc = pb.start();
                 proc.waitFor();
                 proc.destroy();
            }catch(Exception ex) {
            	ex.printStackTrace();
            }
            
           
        } catch (Exception e) {
        	e.printStackTrace();
            ErrorDialog.showErrorMessage("Unable to create shortcut", e);
        }
    }

    /**
     * Runs the update process which pulls all libraries for the application
     * from the update server and replaces all files with updated versions.
     *
     * @param location a reference to the root install location
     */
    private void runUpdater(File location) {
        List<String> command = new ArrayList<>();
        command.add(location + "/jre/bin/javaw");
        command.add("-Djava.net.preferIPv4Stack=true");
        command.add("-jar");
        command.add("updater.jar");
        command.add("updateupdater");
        // Without an address, the updater is told to ask the user for one.
        if (serverAddress == null) {
            command.add("askforserver");
        } else {
            command.add("serveraddress");
            command.add(serverAddress);
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.directory(location);
            // Don't need to wait for this because we'll be done.
            pb.start();
        } catch (IOException e) {
        	e.printStackTrace();
            ErrorDialog.showErrorMessage("Unable to run updater", e);
        }
    }

    /**
     * Gets the location where the files for the installer should be copied to.
     *
     * @return the location to copy the files to
     * @throws Exception if the install location cannot be written to
     */
    private File setupInstallLocation() throws Exception {
        System.out.println("Checking directory permissions...");
        publish("Checking directory permissions...");
        File file = new File(installPath);
        // An existing install folder is removed with all its contents before being created again.
        if(file.exists()) {
            FileDeleter fd = new FileDeleter();
            fd.delete(file);
        }

        System.out.println("Creating directories...");
        publish("Creating directories...");
        createDirectoryAttempts = 0;
        createDirectoriesAndGrantFullAccess(file.toPath());
        return file;
    }

    /**
     * Attempts to create the given path and all subdirectories in that path.
     *
     * @param path the path to create, if it is missing
     */
    private void createDirectoriesAndGrantFullAccess(Path path) throws Exception {
        try {
            FilePermissionGranter.createDirectoriesAndGrantFullAccess(path);
        } catch (AccessDeniedException e) {
            // Only AccessDeniedException is retried. There are up to 4 attempts with 3 s between
            // them, so at most about 9 s of waiting.
            if(createDirectoryAttempts >= 3) {
                throw e;
            }
            createDirectoryAttempts++;
            Thread.sleep(3000);
            createDirectoriesAndGrantFullAccess(path);
        }
    }

    @Override
    protected void process(List chunks) {
        super.process(chunks);
        
        String message = null;
        for (Object chunk : chunks) {
            if (chunk instanceof String) {
                message = (String)chunk;
            } else if (chunk instanceof Long) {
                currentSize += (Long)chunk;
            }
        }
        if (message != null) {
            System.out.println(message);
            installPanel.update(message);
        }
        if (totalSize > 0) {
            // Multiplying before dividing keeps integer precision. For example, 512 of 2048 bytes
            // gives 25. Using long keeps the product from overflowing on large installs.
            installPanel.update((int)((currentSize * 100) / totalSize));
        } else {
            installPanel.update(0);
        }
    }

    @Override
    protected void done() {
        try {
            // must get result because otherwise the doInBackground() won't
            // re-throw exceptions thrown from within the method
            get();
        } catch (CancellationException e) {
            // User cancelled the process.
        } catch (Exception e) {
        	e.printStackTrace();
            ErrorDialog.showErrorMessage("Unable to install Lightspeed", e);
        }
        
        try {
            // Permissions are granted even after a failed or cancelled install.
            FilePermissionGranter.enableFullControlToUsersGroupForPath(new File(installPath).toPath());
        } catch (Exception e) {
        	e.printStackTrace();
            ErrorDialog.showErrorMessage("Unable to set file permissions for install path", e);
        }
        // This closes the installer and exits the JVM, so it must come last.
        installPanel.done();
    }

    public void setAllUsers(boolean allUsers) {
        this.allUsers = allUsers;
    }
}
