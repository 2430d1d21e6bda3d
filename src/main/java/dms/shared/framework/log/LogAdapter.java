/*
 * Wraps a java.util.logging Logger named after the given class. getAdapter builds a new wrapper on
 * each call, and error logs the message and throwable at SEVERE.
 */
package dms.shared.framework.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs for one class through java.util.logging.
 */
public class LogAdapter {

	private Logger logger;

	private LogAdapter(Class<?> type) {
		logger = Logger.getLogger(type.getName());
	}

	public static LogAdapter getAdapter(Class<?> type) {
		return new LogAdapter(type);
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
