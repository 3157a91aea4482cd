package com.cisco.jasmin.impl.log;

/**
 * Lower values are more severe. A writer outputs a message when its level is at or below the
 * writer's configured level, so a higher setting adds the more verbose levels.
 */
public interface BaseLogLevels {

	/**
	 * EMERGency = system is unusable.
	 */
	public static final int EMERG   = 0;		
	/**
	 * ALERT = Action must be taken immediately.
	 */
	public static final int ALERT   = 1;
	/**
	 * FATAL = fatal condition. corresponds LOG_CRIT.
	 */	
	public static final int FATAL   = 2;		
	/**
	 * ERROR = error conditions.
	 */
	public static final int ERROR   = 3;		
	/**
	 * WARNING= warning conditions.
	 */
	public static final int WARNING = 4;
	/**
	 * A very important but normal condition.
	 */		
	public static final int NOTIFY  = 5;		
	/**
	 * Usual messages not caused by error (such as "port open").
	 */
	public static final int INFO    = 6;
	/**
	 * Other information useful for debuging.
	 */			
	public static final int DEBUG   = 7;
	/**
	 * min systemlog lines/hour level
	 */		
	public static final int DEBUG1  = 8;
	/**
	 * messages for debuging, only useful for developers.
	 */
	public static final int DEBUG2  = 9;
	/**
	 * messages for debuging, only useful for developers.
	 */		
	public static final int DEBUG3  = 10;	
	/**
	 * messages for debuging, only useful for developers.
	 */
	public static final int DEBUG4  = 11;	
	/**
	 * messages for debuging, only useful for developers.
	 */
	public static final int DEBUG5  = 12;	
}
