/*
 * Collects log lines in memory with timestamps and echoes each one to standard output; add returns
 * the builder so calls can be chained.
 */
package dms.utility.updater;

/**
 * Simple logger class
 */
public class UpdateLogBuilder {

    private StringBuilder logContent = new StringBuilder();

    public UpdateLogBuilder add(String content) {
        // Each line begins with the current epoch time in milliseconds, followed by " -- ".
        this.logContent.append(System.currentTimeMillis()).append(" -- ").append(content).append("\n");
        System.out.println(content);
        return this;
    }

    public UpdateLogBuilder add(Number content) {
        return add(String.valueOf(content));
    }

    public String getLogContent() {
        return this.logContent.toString();
    }

    public int length() {
        return this.logContent.length();
    }
}
