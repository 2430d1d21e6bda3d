/*
 * Creates threads marked as daemon so they do not keep the JVM running once all non-daemon threads
 * end; every thread gets the same fixed name.
 */
package dms.shared.tools.thread;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

  @Override
  public Thread newThread(final Runnable runnable) {

    final Thread thread = new Thread(runnable);
    thread.setName("DaemonThreadFactory - new thread process");
    thread.setDaemon(true);

    return thread;
  }
}
