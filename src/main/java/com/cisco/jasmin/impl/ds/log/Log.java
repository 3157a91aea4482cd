/*
 * Static logging facade that fans each message out to every LogService registered through
 * addService. The services sit in a copy-on-write array. Each writer reads the volatile field once
 * into a local and iterates that snapshot, so writers take no lock and see either the old list or
 * the new one in full; only registration is synchronized. With no services registered, every write
 * does nothing and isEnabled returns false. All public log overloads write at ERROR level, while
 * the debugN methods write at their own levels.
 */
package com.cisco.jasmin.impl.ds.log;

import com.cisco.jasmin.impl.log.BaseLogLevels;
import com.cisco.jasmin.impl.log.LogService;

/**
 * Logging facade that forwards messages to all registered log services.
 */
public abstract class Log implements BaseLogLevels
{
  static public String LINE_SEPARATOR = "\n";

  static
  {
    // A SecurityException from the property lookup leaves the "\n" default in place instead of
    // failing class initialization.
    try { LINE_SEPARATOR = System.getProperty("line.separator"); }
    catch (java.lang.SecurityException ignore) { }
  }

  /**
   * Never modified in place; addService builds and assigns a whole new array, and volatile makes
   * that new array visible to the unsynchronized readers.
   */
  private static volatile LogService[] services = new LogService[0];  
 
  
  public static synchronized void addService(LogService service)
  {
    if (null == service)
      throw new NullPointerException("illegal null service");

    LogService[] ss = services;
    java.util.List<LogService> tmp = new java.util.ArrayList<LogService>(ss.length +1); 
    // Identity comparison drops an earlier registration of the same instance, so re-adding moves
    // it to the end instead of duplicating it: with [A, B], addService(A) yields [B, A].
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
    // The non-short-circuit OR asks every service, and a level counts as enabled if any one
    // service enables it.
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

  public static void log(String mnemonic, Throwable t)
  {
    // The Throwable goes to the services as the sole element of params, not through the write
    // overload that takes a Throwable.
    log(ERROR, mnemonic, new Object[] { t });
  }

  public static void log(String mnemonic, Object param, Throwable t)
  {
    log(ERROR, mnemonic, new Object[] { param, t });
  }

  /**
   * Shared by the public log overloads, all of which pass ERROR; a null params array is passed
   * through unchanged.
   */
  private static void log(int level, String mnemonic, Object[] params)
  {
    LogService[] ss = services;
    for (int i=0; (i < ss.length); i++)
      ss[i].write(level, mnemonic, params);
  }

}
