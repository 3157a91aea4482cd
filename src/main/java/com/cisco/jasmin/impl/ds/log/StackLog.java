/*
 * Logging facade for stack messages, built like Log but with its own service array. Services
 * registered here receive only what is written through StackLog, such as the output LogAppender
 * forwards. Registration replaces the volatile array under a lock, while writers iterate a
 * snapshot without locking. isEnabled is true if any registered service enables the level. Both
 * public log overloads write at ERROR level.
 */
package com.cisco.jasmin.impl.ds.log;

import com.cisco.jasmin.impl.log.BaseLogLevels;
import com.cisco.jasmin.impl.log.LogService;

public abstract class StackLog implements BaseLogLevels
{
	static public String LINE_SEPARATOR = "\n";

	static
	{
		try { LINE_SEPARATOR = System.getProperty("line.separator"); }
		catch (java.lang.SecurityException ignore) { }
	}

	/**
	 * Replaced as a whole by addService and never modified in place, so readers need only the
	 * volatile read.
	 */
	private static volatile LogService[] services = new LogService[0];

	public static synchronized void addService(LogService service)
	{
		if (null == service)
			throw new NullPointerException("illegal null service");

		LogService[] ss = services;
		java.util.List<LogService> tmp = new java.util.ArrayList<LogService>(ss.length +1); 
		// Skips the same instance by identity, so re-registering a service moves it to the end
		// instead of adding it twice.
		for (int i=0; ((i < ss.length)); i++)
		{
			if (ss[i] == service) continue;
			tmp.add(ss[i]);
		}

		tmp.add(service);
		services = tmp.toArray(new LogService[tmp.size()]);
	}

	public static boolean isEnabled(int level)
	{
		boolean result = false;
		LogService[] ss = services;
		// Each service is asked because the OR does not short-circuit; with no services the result
		// stays false.
		for (int i=0; (i < ss.length); i++)
			result |= ss[i].isEnabled(level);

		return result;
	}

	public static void debug(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG, message);
	}

	public static void debug(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG, message, t);
	}

	public static void debug(String mnemonic, Object[] params)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG, mnemonic, params);
	}

	public static void debug1(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG1, message);
	}

	public static void debug1(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG1, message, t);
	}

	public static void debug2(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG2, message);
	}

	public static void debug2(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG2, message, t);
	}

	public static void debug3(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG3, message);
	}

	public static void debug3(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG3, message, t);
	}

	public static void debug4(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG4, message);
	}

	public static void debug4(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG4, message, t);
	}

	public static void debug5(String message)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG5, message);
	}

	public static void debug5(String message, Throwable t)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(DEBUG5, message, t);
	}

	public static void log(String mnemonic)
	{
		log(ERROR, mnemonic, null);
	}

	public static void log(String mnemonic, Object[] params)
	{
		log(ERROR, mnemonic, params);
	}

	/**
	 * Used by both public log overloads with ERROR; a null params array is passed through
	 * unchanged.
	 */
	private static void log(int level, String mnemonic, Object[] params)
	{
		LogService[] ss = services;
		for (int i=0; (i < ss.length); i++)
			ss[i].write(level, mnemonic, params);
	}

}
