package com.cisco.jasmin.impl.log;

/**
 * Messages above the enabled level are dropped, so callers can test isEnabled first and skip
 * building messages that would be discarded.
 */
public interface LogService {
	
	/**
	 * Returns if the specified level is enabled or not.
	 * @param level Description in LogLevels.
	 * @return true if level is enabled for any of the writers (console or file).
	 */
	public boolean isEnabled(int level);	
	
	/**
	 * Writes checking the current level and the writer level.
	 * The debug info don't depend on what logger is used. Only depends on jvm properties. 
	 * @param level logging level {LogLevels}. 
	 * @param msg message to write to the log file.
	 */
	public void write(int level, String msg);

	/**
	 * Write in the log checking the level configured for the jvm and the specified level.
	 * @param level logging level {LogLevels}. 
	 * @param format log message info.
	 * @param args arguments to log message.
	 */
	public void write(int level, String format, Object[] args);

	/**
	 * Write in the log checking the level configured for the jvm and the specified level.
	 * @param level logging level {LogLevels}. 
	 * @param msg message to write to the log file.
	 * @param t throwable to write to log along with message.
	 */
	public void write(int level, String msg, Throwable t);

}
