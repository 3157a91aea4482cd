/*
 * Writes timestamped log lines to up to two sinks, a console stream and a file, each with its own
 * level threshold read from a SmartProperties file at construction. Every write overload funnels
 * into the synchronized write(int, String). That method formats the line with time, prefix and a
 * marker for severe levels, then prints it to each sink whose threshold admits it. maxLevel, the
 * larger threshold, lets isEnabled and the formatting paths exit early.
 */
package com.cisco.jasmin.impl.log;

import com.cisco.jasmin.impl.util.SmartProperties;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TwoWritersLogServiceImpl 
	implements LogService {
	
	
	/**
	 * Formats day of month and time down to milliseconds; it is only used through buildMessage
	 * inside the synchronized write.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("dd HH:mm:ss.SSS");
	private String prefix = "";
	

	private PrintWriter consoleWriter = null;

	private int consoleLevel = -1;
	private PrintWriter fileWriter = null;
	private int fileLevel = -1;
	/** highest log level that is written */	
	private int maxLevel = -1;
	/**
	 * Holds the time of the previous write; a gap of more than 3000 ms adds an extra blank line to
	 * each sink so that bursts stay apart.
	 */
	private long lastWriteTime = System.currentTimeMillis();


	/**
	 {@inheritDoc}
	 */
	public boolean isEnabled(int level) {
		// Lower numbers are more severe, so a level is enabled at or below the highest sink
		// threshold; until the constructor sets the thresholds they are -1 and nothing is enabled.
		return level <= maxLevel;
	}

	/**
	 {@inheritDoc}
	 */
	public void write(int level, String msg, Object[] args) {
		// for better performance we check again the level
		if (level > maxLevel) {
			return;
		}
		
		// Builds the message followed by each argument and a space, with throwables giving their
		// stack trace; msg "X" with args {"a", null} becomes "X a  null ".
		StringBuffer sb = new StringBuffer(msg);

		if (args != null) {
			sb.append(' ');
			for(int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					if (args[i] instanceof Throwable) {
						Throwable t = (Throwable) args[i];
						StringWriter sw = new StringWriter();
						t.printStackTrace(new PrintWriter(sw));
						sb.append(sw.getBuffer().toString());
						
					} else {
						sb.append(args[i].toString());
					}
					sb.append(' ');
				} else {
					sb.append(" null ");
				}
			}
		}

		write(level, sb.toString());
	}
	/**
	  {@inheritDoc}
	*/
	public synchronized void write(int level, String msg) {
		String message = buildMessage(level, msg);
		if (message == null) {
			return;
		}
		long dt = System.currentTimeMillis() - lastWriteTime;

		if (level <= consoleLevel && consoleWriter != null) {
			consoleWriter.print(LINE_SEPARATOR);
			if (dt > 3000) {
				consoleWriter.print(LINE_SEPARATOR);
			}
			consoleWriter.print(message);
			consoleWriter.flush();
		}
		
		if (level <= fileLevel && fileWriter != null) {
			if (dt > 3000) {
				fileWriter.print(LINE_SEPARATOR);
			}

			fileWriter.print(LINE_SEPARATOR);
			fileWriter.println(message);
			fileWriter.flush();
		}
		// Adding dt instead of reading the clock again keeps the reference equal to the instant
		// used for the gap check.
		lastWriteTime += dt;
	}
	  
	/**
	  {@inheritDoc}
	*/
	public void write(int level, String msg, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));

		final String stackTrace = sw.getBuffer().toString();
		write(level, msg + LINE_SEPARATOR + stackTrace);
	}
	
	/*
	 * It's not part of LogService interface but is used internally.
	 */
	public void write(int level, Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));

		final String stackTrace = sw.getBuffer().toString();
		write(level, stackTrace);
	}
	

	private String buildMessage(int level, String msg) {		
		if (level > maxLevel) {
			return null;
		}

		Date currentTime = new Date();
		String d = formatter.format(currentTime);
		String levelMsg = getLevelMsg(level);
		
		return (prefix != null) ? (d + prefix + levelMsg + msg) : (d + levelMsg + msg); 
	}

	private String getLevelMsg(int level) {
		switch (level) {
		// Levels EMERG through WARNING (0 to 4) get the arrow marker so severe lines stand out;
		// every other level gets none.
		case BaseLogLevels.EMERG:
			return "--> ";
		case BaseLogLevels.ALERT:
			return "--> ";
		case BaseLogLevels.FATAL:
			return "--> ";
		case BaseLogLevels.ERROR:
			return "--> ";
		case BaseLogLevels.WARNING:
			return "--> ";
		default:
			return "";
		}
	}

	// constructors
	
	protected TwoWritersLogServiceImpl() {
		throw new IllegalStateException("invalid constructor");
	}

	public static String LINE_SEPARATOR = "\n";

	static {
		try {
			// If reading the property is refused, LINE_SEPARATOR keeps its initial value of "\n".
			LINE_SEPARATOR = System.getProperty("line.separator");
		} catch (SecurityException e) {
			// default is '\n'
		}
	}

	
	public TwoWritersLogServiceImpl(String prefix, String configFileName, String configPrefix) throws IOException {
		// With no config file every level stays -1 and nothing is ever written.
		if (configFileName == null) {
			System.err.println("configFileName == null");
			return;
		}

		if (prefix != null) {
			this.prefix = prefix;
		}
		
		SmartProperties config = new SmartProperties(configFileName);
		
		String console = config.getStringValue(configPrefix, "console");
		PrintStream stream = null;
		if ("out".equals(console)) {
			stream = System.out;
		} else if ("err".equals(console)) {
			stream = System.err;
		}
		
		if (stream != null) {
			consoleWriter = new PrintWriter(stream);
		}
		consoleLevel = config.getIntValue(configPrefix, "consoleLevel", -1);

		boolean append = config.getBooleanValue(configPrefix, "append", false);				
		String fileName = config.getStringValue(configPrefix, "fileName");
		if (fileName != null) {
			// "%t" in the file name is replaced by the current time in millis
			int i = fileName.indexOf("%t");
			// Only the first "%t" is replaced, so "run-%t.log" with a clock reading of 1000 ms
			// becomes "run-1000.log".
			if (i != -1) {
				fileName = fileName.substring(0, i) + Long.toString(System.currentTimeMillis())
					+ fileName.substring(i + 2, fileName.length());
			}
			fileWriter = new PrintWriter(new FileWriter(fileName, append));
			// fileLevel is only read when a file name is configured; without one it stays -1.
			fileLevel = config.getIntValue(configPrefix, "fileLevel", -1);
		}

		// For example, consoleLevel 6 and fileLevel 9 give maxLevel 9, so level 8 passes isEnabled
		// and reaches the file but not the console.
		maxLevel = Math.max(consoleLevel, fileLevel);
	}

}
