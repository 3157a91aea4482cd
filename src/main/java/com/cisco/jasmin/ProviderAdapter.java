package com.cisco.jasmin;

import com.cisco.jasmin.events.ProviderInServiceEvent;
import com.cisco.jasmin.events.ProviderOutOfServiceEvent;
import com.cisco.jasmin.events.ProviderShutdownEvent;

/**
 * This abstract class implements the com.cisco.jasmin.ProviderListener
 * interface. It defines a simple adapter class that provides a no-op (dummy
 * method) implementation of each of the provider events defined in the
 * com.cisco.jasmin.ProviderListener interface.
 */

public abstract class ProviderAdapter implements ProviderListener {

	/**
	 * All three ProviderListener methods are no-ops here, so a subclass overrides only the events
	 * it needs. There is no state to set up.
	 */
	public ProviderAdapter() {
		super();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.ProviderListener#onProviderInService(com.cisco.jasmin.events.ProviderInServiceEvent)
	 */
	public void onProviderInService(ProviderInServiceEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.ProviderListener#onProviderOutOfService(com.cisco.jasmin.events.ProviderOutOfServiceEvent)
	 */
	public void onProviderOutOfService(ProviderOutOfServiceEvent event) {

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.cisco.jasmin.ProviderListener#onProviderShutdown(com.cisco.jasmin.events.ProviderShutdownEvent)
	 */
	public void onProviderShutdown(ProviderShutdownEvent event) {

	}

}
