/*
 * Adds Windows firewall rules for the bundled javaw.exe under a given install folder, choosing
 * netsh syntax from the exact os.name value. For XP it removes and re-adds the program in the
 * older allowed-program list; for 7, 8 and 8.1 it deletes rules matching name and program, then
 * adds inbound TCP and UDP allow rules. Any other OS name only prints a message. Every netsh call
 * goes through runProcessAndGetResult, which prints the command and its output, and each update is
 * followed by a three-second pause.
 */
package dms.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FirewallUpdater {

  public void updateFirewall(String locationOfProgram) throws IOException, InterruptedException {
    String os = System.getProperty("os.name");
    // The switch compares whole strings, so names such as "Windows 10" or "Windows Vista" fall to
    // the default branch.
    switch (os) {
      case "Windows XP":
        updateFirewall_Windows_XP(locationOfProgram);
        sleep(3000);
        break;
      case "Windows 7":
      case "Windows 8":
      case "Windows 8.1":
        updateFirewall_Windows_7_8(locationOfProgram);
        sleep(3000);
        break;
      default:
        System.out.println("The install process cannot auto update the " + os + " firewall.  Firewall rules have not been updated.");
    }
  }

  private void updateFirewall_Windows_XP(String locationOfProgram) throws IOException, InterruptedException {
    // Windows XP
    String jrePath = new File(locationOfProgram + "/jre/bin/javaw.exe").getCanonicalPath().toLowerCase();

    System.out.println("Updating firewall rules for " + jrePath);

    List<String> command = new ArrayList<>();
    command.add("netsh");
    command.add("firewall");
    command.add("delete");
    command.add("allowedprogram");
    command.add("program=" + jrePath);

    runProcessAndGetResult(command);

    command = new ArrayList<>();
    command.add("netsh");
    command.add("firewall");
    command.add("add");
    command.add("allowedprogram");
    command.add("name=Java(TM) Platform SE binary");
    command.add("program=" + jrePath);

    runProcessAndGetResult(command);
  }

  private void updateFirewall_Windows_7_8(String locationOfProgram) throws IOException, InterruptedException {
    // Windows 7 and Windows 8
    String jrePath = new File(locationOfProgram + "/jre/bin/javaw.exe").getCanonicalPath().toLowerCase();

    System.out.println("Updating firewall rules for " + jrePath);

    List<String> command = new ArrayList<>();
    command.add("netsh");
    command.add("advfirewall");
    command.add("firewall");
    // Deleting rules with this name and program first means running the update again leaves one
    // TCP and one UDP rule rather than adding duplicates.
    command.add("delete");
    command.add("rule");
    command.add("name=Java(TM) Platform SE binary");
    command.add("program=" + jrePath);

    runProcessAndGetResult(command);

    command = new ArrayList<>();

    command.add("netsh");
    command.add("advfirewall");
    command.add("firewall");
    command.add("add");
    command.add("rule");
    command.add("name=Java(TM) Platform SE binary");
    command.add("program=" + jrePath);
    // No port is given, so these two rules allow inbound TCP and, below, UDP traffic on any port
    // for this program only.
    command.add("dir=in");
    command.add("protocol=tcp");
    command.add("action=allow");

    runProcessAndGetResult(command);

    command = new ArrayList<>();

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

    runProcessAndGetResult(command);

  }

  private String runProcessAndGetResult(List<String> command) throws IOException, InterruptedException {

    System.out.println("Running process:");
    for (String arg : command) {
      System.out.print(arg + " ");
    }
    System.out.println();

    ProcessBuilder pb = new ProcessBuilder(command);
    pb.redirectErrorStream(true);
    pb.directory(new File("."));

    final Process process = pb.start();
    // The output is read only after netsh exits, and the exit code is discarded, so the printed
    // text is the only record of success.
    process.waitFor();
    StringBuffer result = new StringBuffer();


    try {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are joined with CRLF, so the returned text ends with one even for single-line
          // output; the callers shown ignore the returned value.
          result.append(line).append("\r\n");
        }
      }
    } finally {
      process.destroy();
    }

    System.out.println("Result:");
    System.out.println(result);
    return result.toString();
  }

  private void sleep(int millis) {
    try {
      // An interruption is printed and swallowed; catching it leaves the thread's interrupt flag
      // cleared.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}
