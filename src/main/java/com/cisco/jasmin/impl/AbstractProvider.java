/*
 * Tracks a provider's current state as the last ProviderEvent passed to setState, and sends each
 * new state to the registered ProviderListener objects through dispatchEvent, which subclasses
 * implement. The state starts as an out-of-service event with cause UNKNOWN, so getState reports
 * that id until setState is first called. The listener array object serves as one lock for both
 * the registrations and stateEvent, while dispatch runs outside that lock. A listener that is
 * newly added is sent the current state event at once.
 */
package com.cisco.jasmin.impl;

import com.cisco.jasmin.Provider;
import com.cisco.jasmin.ProviderListener;
import com.cisco.jasmin.events.ProviderEvent;
import com.cisco.jasmin.events.ProviderOutOfServiceEvent;

/** 
 * An abstract class that implements Provider interface.
 */
public abstract class AbstractProvider implements Provider
{
	/**
	 * Replaced only by setState, and its event id is what getState returns.
	 */
	private ProviderEvent stateEvent = new ProviderOutOfServiceEvent(this, ProviderOutOfServiceEvent.Cause.UNKNOWN, "Initializing");
	private final ProviderListenersArray providerListenersArray = new ProviderListenersArray();
	
	/** Creates a new instance of AbstractProvider */
	protected AbstractProvider()
	{
	}

	public int getState() 
	{
		return stateEvent.getId();
	}
	
	public boolean addListener(final ProviderListener listener)
	{			
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}
		
		ProviderEvent event = null;
		
		// Registration and the read of stateEvent share setState's lock, so a new listener either
		// lands in a later setState snapshot or reads the state that snapshot set, and no change
		// is skipped.
		synchronized (providerListenersArray)
		{
			final boolean success = providerListenersArray.addProviderListener(listener);
			if (!success)
			{
				return false;
			}
			
			event = stateEvent;
		}
		
		// Runs outside the lock, so listener code never runs while the monitor is held.
		dispatchEvent(listener, event);
		
		return true;	
	}			
	
	public boolean removeListener(final ProviderListener listener)
	{			
		if (listener == null)
		{
			throw new NullPointerException("illegal null listener");
		}
		
		return providerListenersArray.removeProviderListener(listener);
	}			

	/**
	 * Sets state event.
	 *
	 * @param event the event
	 * @return true if state has been changed and event dispatched
	 */
	protected boolean setState(final ProviderEvent event)
	{
		if (event == null)
		{
			throw new NullPointerException("illegal null event");
		}
				  
		if (event.getProvider() != this)
		{
			throw new IllegalArgumentException(
				"illegal event provider" + event.getProvider());
		}

		final ProviderListener[] listeners;
		synchronized (providerListenersArray)
		{
			// Uses ProviderEvent.equals, so an event equal to the current one is dropped, no
			// listener is called and the method returns false.
			if (event.equals(stateEvent))
			{
				return false;
			}

			stateEvent = event;
			listeners = providerListenersArray.getProviderListeners();
		}
		
		// The array is null, not empty, when no one is registered, but the state has still
		// changed.
		if (listeners == null)
		{
			return true;
		}
				
		for (int i = 0; i < listeners.length; ++i)
		{
			dispatchEvent(listeners[i], event);
		}

		return true;	
	}			
	
	protected abstract void dispatchEvent(ProviderListener listener, ProviderEvent event);
}
