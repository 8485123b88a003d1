package com.cyralix.logging.ide;

/***
 * Writes the IDE's log entries to standard error.
 */
public class LogManager {

	private static final LogManager instance = new LogManager();

	public static LogManager getInstance() {
		return instance;
	}

	public void logThrowable(String tag, Throwable throwable) {
		System.err.println(tag);
		throwable.printStackTrace();
	}
}
