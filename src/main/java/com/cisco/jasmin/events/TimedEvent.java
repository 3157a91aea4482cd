/*
 * Stamps each event with its source and the wall-clock milliseconds at construction, readable
 * through the final getTime.
 */
package com.cisco.jasmin.events;

import java.util.EventObject;

public class TimedEvent extends EventObject{
	   static final long serialVersionUID = 8066612485848206186L;

	/**
	* Event creation time in milliseconds
	*/
	                protected final long time = System.currentTimeMillis();

	  /**
	   * The super call must come first, so a placeholder source is set before the throw.
	   */
	  protected TimedEvent(){ super("unknown"); throw new IllegalStateException("invalid constructor");  };

	public TimedEvent(Object source){ super(source); };
	   public final long getTime(){ return time; };
}
