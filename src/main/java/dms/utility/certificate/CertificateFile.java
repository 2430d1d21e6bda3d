/*
 * Builds a certificate's target path from a directory and a file name, and saves bytes there in
 * two steps. The bytes are first written to a file of the same name in the user's home directory.
 * That file is then moved to the target by running a cmd.exe move command. The command runs
 * directly when the OS name ends in "XP", and through tools/Elevate.exe otherwise. Both paths are
 * checked before they are placed inside the quoted command, and a non-zero exit code from the
 * command becomes an IOException.
 */
package dms.utility.certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateFile {
    private final String certificatePath;

    public CertificateFile(String certificatePath, String certificateName) {

        this.certificatePath = getFullPathName(certificatePath, certificateName);
    }

    public boolean exists() {
        return new File(certificatePath).exists();
    }

    public String getFullPathName(){
        return certificatePath;
    }

    /**
     * A null or empty directory becomes "." and a separator is added only when one is missing.
     * With a "\" separator, ("C:\certs", "a.p12") gives "C:\certs\a.p12" and (null, "a.p12") gives
     * ".\a.p12".
     */
    private static String getFullPathName(String certificatePath, String certificateName) {
        if (certificatePath == null || "".equals(certificatePath) ) {
            certificatePath = "."; // current directory
        }

        StringBuilder fullPathAndName = new StringBuilder(certificatePath);
        if (!certificatePath.endsWith(File.separator) ) {
            fullPathAndName.append(File.separator);
        }

        fullPathAndName.append(certificateName);
        return fullPathAndName.toString();
    }

    public void save( byte[] bytes) throws Exception {
        File file = new File(certificatePath);
        // get the users's home directory as we are going to place it here first
        String userPath = System.getProperty("user.home");
        if (!userPath.endsWith(File.separator)) {
            userPath += File.separator;
        }

        // create file name in user's home directory
        String fileName = file.getName(); // certificate name
        File userFile = new File(userPath + fileName);
        // Removes any copy left by an earlier run. createNewFile then makes an empty file for the
        // stream to write into.
        userFile.delete(); // clean up
        userFile.createNewFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(userFile);

            // write out our file to the user's home directory
            fos.write(bytes);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        // done writing now move to correct directory in a privileged way
        String osName = System.getProperty("os.name");
        // The source is the canonical path of the home-directory copy. The target is used as
        // given, so a relative target is resolved against the working directory that the child
        // process inherits.
        String sourcePath = requireQuotablePath(userFile.getCanonicalPath());
        String targetPath = requireQuotablePath(certificatePath);
        String command;
        // The XP branch runs the move directly, without going through the elevation tool.
        if (osName.endsWith("XP")) {
            command = String.format("cmd.exe /C move \"%s\" \"%s\"", sourcePath, targetPath);
        } else {
            // The inner quotes are escaped as \" so that the whole move command stays a single
            // quoted argument for cmd.exe. tools/Elevate.exe is found relative to the working
            // directory.
            command = String.format("tools/Elevate.exe -wait cmd.exe /C \"move \\\"%s\\\" \\\"%s\\\"\"", sourcePath, targetPath);
        }

        System.out.println("command = " + command);

        Process process = Runtime.getRuntime().exec(command);
        // waitFor blocks until the launched process exits, and any non-zero exit code is treated
        // as a failed move.
        if (process.waitFor() != 0) {
            throw new IOException("Could not move the certificate to " + targetPath);
        }
    }

    /**
     * Rejects double quotes and control characters (code below space). Either would end or corrupt
     * the quoted path in the move command line.
     */
    private static String requireQuotablePath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '"' || c < ' ') {
                throw new IllegalArgumentException("Invalid character in path: " + path);
            }
        }
        return path;
    }
}
