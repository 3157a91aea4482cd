package com.cisco.jasmin;

import com.cisco.jasmin.events.LineConfigurationChangedEvent;
import com.cisco.jasmin.events.LineIdleEvent;
import com.cisco.jasmin.events.LineInServiceEvent;
import com.cisco.jasmin.events.LineInUseEvent;
import com.cisco.jasmin.events.LineOutOfServiceEvent;

/**
 * This abstract class implements the com.cisco.jasmin.LineListener interface.
 * It defines a simple adapter class that provides a no-op (dummy method)
 * implementation of each of the line events defined in the
 * com.cisco.jasmin.LineListener interface.
 */

public abstract class LineAdapter implements LineListener {

	/**
	 * All five LineListener methods have no-op bodies here. A subclass can therefore override just
	 * the events it needs, even though the class is abstract.
	 */
	public LineAdapter() {
		// The adapter has no fields, so there is nothing to set up beyond Object's constructor.
		super();
	}


	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.LineListener#onLineInService(com.cisco.jasmin.events.LineInServiceEvent)
	 */
	public void onLineInService(LineInServiceEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.LineListener#onLineOutOfService(com.cisco.jasmin.events.LineOutOfServiceEvent)
	 */
	public void onLineOutOfService(LineOutOfServiceEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.LineListener#onLineIdle(com.cisco.jasmin.events.LineIdleEvent)
	 */
	public void onLineIdle(LineIdleEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.LineListener#onLineInUse(com.cisco.jasmin.events.LineInUseEvent)
	 */
	public void onLineInUse(LineInUseEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.LineListener#onLineConfigurationChanged(com.cisco.jasmin.events.LineConfigurationChangedEvent)
	 */
	public void onLineConfigurationChanged(LineConfigurationChangedEvent event) {

	}
}
