/*
 * Checks and widens Windows permissions so the Everyone group gets full control over a directory
 * tree. grantAllAccessToDirectoryAndChildren reads the directory's ACL and calls
 * enableFullControlToUsersGroupForPath only when no Everyone entry holds all five checked rights.
 * createDirectoriesAndGrantFullAccess finds the topmost missing directory before creating the
 * chain, then grants from that level down. The grant runs an external tool, a batch script on XP
 * or Vista and icacls otherwise, echoes its output and logs whether it exited with zero.
 */
package dms.utility;

import dms.utility.installer.ErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.Arrays;
import java.util.List;

public class FilePermissionGranter {

  /**
   * Attempts to grant full control to all users on each file in the directory and its children
   *
   * @param directory The path for which permissions will be granted
   */
  public static void grantAllAccessToDirectoryAndChildren(File directory) {
    Path currentDir = directory.toPath();

    // A missing path shows an error dialog and leaves ACLs untouched; any exception while reading
    // or changing them is printed and swallowed so the install goes on.
    if (Files.exists(currentDir)) {
      try {
        AclFileAttributeView view = Files.getFileAttributeView(currentDir, AclFileAttributeView.class);
        List<AclEntry> aclList = view.getAcl();

        // Count the entries that give the Everyone group the required permissions
        int sizeOfUsersAccessible = 0;

        for (AclEntry entry : aclList) {
          // The principal name is matched case-insensitively by prefix; an entry counts if it has
          // these five rights, whatever else it has, and one such entry is enough to skip the
          // reset.
          if (entry.principal().getName().toLowerCase().startsWith("builtin\\everyone")
                  && entry.permissions().contains(AclEntryPermission.READ_DATA)
                  && entry.permissions().contains(AclEntryPermission.WRITE_DATA)
                  && entry.permissions().contains(AclEntryPermission.APPEND_DATA)
                  && entry.permissions().contains(AclEntryPermission.EXECUTE)
                  && entry.permissions().contains(AclEntryPermission.DELETE)) ++sizeOfUsersAccessible;
        }

        if (sizeOfUsersAccessible < 1) {
          System.out.println(currentDir + " does not have the correct permissions for the users group. Resetting the permissions to full " +
                  "control for Everyone group.");
          enableFullControlToUsersGroupForPath(currentDir);
        } else {
          System.out.println(currentDir + " has all the correct permissions for the users group.");
        }
      } catch (Exception e) {
        System.out.println("Could not change file permissions for " + currentDir + " will try to continue install without it");
        e.printStackTrace();
      }
    } else {
      ErrorDialog.showErrorMessage("File does not exist", null);
    }
  }

  public static void createDirectoriesAndGrantFullAccess(Path dir) throws Exception {
    System.out.println("Creating directories for path " + dir + " and enabling full control to Users Group.");

    // This must run before createDirectories, since afterwards every level exists and it would
    // return dir itself; with C:/a existing and dir C:/a/b/c it returns C:/a/b, which the
    // recursive grant then covers along with c.
    Path firstNewPath = getFirstNewPath(dir);

    Files.createDirectories(dir);

    enableFullControlToUsersGroupForPath(firstNewPath);
  }

  public static void enableFullControlToUsersGroupForPath(Path path) throws IOException, InterruptedException {
    String[] command;

    String os = System.getProperty("os.name").toLowerCase();

    System.out.println("Granting full access to Users group for directory: " + path + " using parameters for OS: " + os);

    // The OS name is lower-cased, so "Windows XP" and "Windows Vista" match here and every other
    // name takes the icacls branch.
    if (os.contains("xp") || os.contains("vista")) {

      command = new String[]{"FULL_XCACLS.bat", path.toString()};

    } else {

      // /t recurses into existing files and subfolders, /c keeps going past errors, (OI)(CI) makes
      // the full-control (F) grant inherit to new files and folders, and /inheritance:e enables
      // inheritance on the path.
      command = new String[]{"icacls", path.toString(), "/c", "/t", "/grant", "Everyone:(OI)(CI)F", "/inheritance:e"};

    }

    System.out.println("Permissions command to execute: " + Arrays.toString(command) + ". Command results:");

    ProcessBuilder pb = new ProcessBuilder(command)
            .redirectErrorStream(true);

    Process process = pb.start();
    try {
      // Draining the output to its end before waitFor keeps the tool from blocking on a full pipe
      // while the parent waits.
      try (InputStreamReader isr = new InputStreamReader(process.getInputStream())) {
        try (BufferedReader reader = new BufferedReader(isr)) {
          String line;
          while ((line = reader.readLine()) != null) {
            System.out.println("   " + line);
          }
        }
      }
    } finally {
      // A nonzero exit code is only logged; no exception reaches the caller for a failed grant.
      if (process.waitFor() != 0) {
        System.out.println("An error occurred setting the permissions on directory " + path);
      } else {
        System.out.println("Successfully updated permissions.");
      }
      process.destroy();
    }
  }

  // Walks up to the topmost directory of the path that does not exist yet
  private static Path getFirstNewPath(Path dir) {
    // Stops at the first level whose parent exists or is missing from the path, or that already
    // exists itself.
    if (dir.getParent() == null || Files.exists(dir.getParent()) || Files.exists(dir)) {
      return dir;
    } else {
      return getFirstNewPath(dir.getParent());
    }
  }

  /**
   * Runs the check against one fixed test directory, printing any exception.
   */
  public static void main(String[] args) {

    try {
      grantAllAccessToDirectoryAndChildren(Paths.get("c:/temp/perm/test").toFile());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
