/*
 * Runs tasklist.exe from a tools folder under the working directory in verbose, no-header mode,
 * reads its text output line by line and cuts each non-empty line into fixed column ranges to fill
 * one ProcessInfo per process. getProcessList drives the read loop and hands each line to
 * getInfoFromLine, which calls getInfo once per column. killProcess runs taskkill with the pid
 * string taken from such a ProcessInfo and blocks until that command ends.
 */
package dms.shared.tools.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WindowsProcess {

  /**
   * Each start/end pair is passed to substring, so the start is inclusive and the end exclusive:
   * the image name is characters 0 to 24 and the pid 26 to 31, and the single index left between
   * ranges holds the separating space.
   */
  private static final int IMAGE_NAME_START_POSITION    = 0;
  private static final int PID_START_POSITION           = 26;
  private static final int SESSION_NAME_START_POSITION  = 33;
  private static final int SESSION_NUMBER_START_POSITION= 50;
  private static final int MEM_USAGE_START_POSITION     = 59;
  private static final int STATUS_START_POSITION        = 72;
  private static final int USER_NAME_START_POSITION     = 88;
  private static final int CPU_TIME_START_POSITION      = 139;
  private static final int WINDOW_TITLE_START_POSITION  = 152;
  private static final int IMAGE_NAME_END_POSITION      = 25;
  private static final int PID_END_POSITION             = 32;
  private static final int SESSION_NAME_END_POSITION    = 49;
  private static final int SESSION_NUMBER_END_POSITION  = 58;
  private static final int MEM_USAGE_END_POSITION       = 71;
  private static final int STATUS_END_POSITION          = 87;
  private static final int USER_NAME_END_POSITION       = 138;
  private static final int CPU_TIME_END_POSITION        = 151;
  private static final int WINDOW_TITLE_END_POSITION    = 224;

  public List<ProcessInfo> getProcessList() throws IOException {


    List<String> command = new ArrayList<>();
    command.add("tools/tasklist.exe");
    command.add("/V");
    command.add("/NH");

    List<ProcessInfo> list = new ArrayList<>();

    ProcessBuilder pb = new ProcessBuilder(command);
    // stderr is merged into stdout, so any error text from tasklist also arrives as lines and is
    // parsed like process rows.
    pb.redirectErrorStream(true);
    pb.directory(new File("."));

    final Process process = pb.start();

    final BufferedReader reader = new BufferedReader(
            new InputStreamReader(process.getInputStream()));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Only empty lines are skipped; any other line is parsed, and columns that start past its
        // end come back as null.
        if (line.length() > 0) {
          final ProcessInfo pi = getInfoFromLine(line);
          list.add(pi);
        }
      }
    } finally {
      // Closing in finally also ends tasklist if parsing throws partway through the output.
      reader.close();
      process.destroy();
    }

    return list;
  }

  // Parses one fixed-width line of "tasklist /V /NH" output
  private ProcessInfo getInfoFromLine(final String line) {
    final ProcessInfo pi = new ProcessInfo();

    pi.setImageName     (getInfo(line, IMAGE_NAME_START_POSITION,    IMAGE_NAME_END_POSITION));
    pi.setPid           (getInfo(line, PID_START_POSITION,    PID_END_POSITION));
    pi.setSessionName   (getInfo(line, SESSION_NAME_START_POSITION,    SESSION_NAME_END_POSITION));
    pi.setSessionNumber (getInfo(line, SESSION_NUMBER_START_POSITION,  SESSION_NUMBER_END_POSITION));
    pi.setMemUsage      (getInfo(line, MEM_USAGE_START_POSITION,    MEM_USAGE_END_POSITION));
    pi.setStatus        (getInfo(line, STATUS_START_POSITION,    STATUS_END_POSITION));
    pi.setUserName      (getInfo(line, USER_NAME_START_POSITION,    USER_NAME_END_POSITION));
    pi.setCpuTime       (getInfo(line, CPU_TIME_START_POSITION,    CPU_TIME_END_POSITION));
    pi.setWindowTitle   (getInfo(line, WINDOW_TITLE_START_POSITION,    WINDOW_TITLE_END_POSITION));

    return pi;
  }

  private String getInfo(final String line, final int startPosition, final int endPosition) {
    // A column starting at or past the end yields null, not an empty string; for a 60-character
    // line, memory usage is substring(59, 60) trimmed and status and every later column are null.
    if (startPosition >= line.length()) {
      return null;
    }
    int actualEndPosition = endPosition;
    // Clamping lets a short last column, such as a window title under 72 characters, be cut at the
    // line end instead of making substring throw.
    if (actualEndPosition > line.length()) {
      actualEndPosition = line.length();
    }
    return line.substring(startPosition, actualEndPosition).trim();
  }

  public void killProcess(final ProcessInfo processInfo) throws IOException, InterruptedException {

    List<String> command = new ArrayList<>();
    command.add("taskkill");
    command.add("/PID");
    command.add(processInfo.getPid());

    ProcessBuilder pb = new ProcessBuilder(command);
    pb.redirectErrorStream(true);
    pb.directory(new File("."));

    final Process process = pb.start();

    // waitFor blocks until taskkill exits; neither its exit code nor its output is inspected.
    process.waitFor();
    process.destroy();
  }
}
